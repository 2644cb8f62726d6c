package de.brivoto.nahbar;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity implements Bus.L {

    private BleEngine eng;

    private int tab = 0;
    private final View[] pages = new View[6];
    private final ImageView[] navIcons = new ImageView[6];
    private final FrameLayout[] navBoxes = new FrameLayout[6];
    private final TextView[] navLabels = new TextView[6];
    private final java.util.List<TextView[]> meetSegs = new java.util.ArrayList<>();
    private boolean askedPerms, askedLoc;
    /**
     * This selects the Nearby layout; see viewLabel and applyNearView.
     */
    private int nearView;

    private MeetPane meetPane, roomsPane;

    private TextView status;
    private LinearLayout visBox;
    private TextView visBadge, visPill;
    private GridView grid;
    private final NearbyAdapter nearby = new NearbyAdapter();
    private LinearLayout banner;
    private TextView bannerText, bannerBtn;
    private Runnable bannerAction;
    private Dialog peekDlg;

    private void selectTab(int t) {
        // Out-of-range values are clamped to 0..5, matching the six pages.
        this.tab = Math.max(0, Math.min(5, t));
        // Only 4 and 5 are stored as "meetSub", so the last chosen sub-page can be restored.
        if (tab == 4 || tab == 5) getSharedPreferences("ui", 0).edit().putInt("meetSub", tab).apply();
        for (TextView[] segs : meetSegs)
            for (int s = 0; s < 2; s++) {
                // Segment 0 stands for tab 4 and segment 1 for tab 5. Every segment pair in
                // meetSegs is kept in the same state.
                boolean on = tab == s + 4;
                segs[s].setTextColor(on ? 0xFFFFFFFF : Ui.TEXT2);
                segs[s].setTypeface(on ? Ui.BOLD : Ui.MEDIUM);
                segs[s].setBackground(on ? Ui.accent(dp(17)) : null);
            }
        for (int i = 0; i < pages.length; i++) {
            pages[i].setVisibility(i == tab ? View.VISIBLE : View.GONE);
            // A page without a nav icon is only shown or hidden here.
            if (navIcons[i] == null) continue;
            boolean on = i == tab || (i == 4 && tab == 5); // Treffen und Räume teilen sich einen Reiter
            int c = on ? (Ui.DARK ? Ui.ACCENT_LIGHT : Ui.PETROL_DARK) : Ui.TEXT3;
            navIcons[i].setImageTintList(ColorStateList.valueOf(c));
            navLabels[i].setTextColor(c);
            navLabels[i].setTypeface(on ? Ui.BOLD : Ui.MEDIUM);
            navBoxes[i].setBackground(on ? Ui.accentSoft(dp(16)) : null);
        }
        if (tab == 2) refreshMe();
        if (tab == 3) refreshVisitors();
        if (tab == 4) meetPane.refresh();
        if (tab == 5) roomsPane.refresh();
        changed();
    }

    @SuppressWarnings("deprecation")

    private View buildVisitors() {
        ScrollView sv = new ScrollView(this);
        sv.setVerticalScrollBarEnabled(false);
        visBox = Ui.column(this);
        visBox.setPadding(dp(14), dp(8), dp(14), dp(24));
        sv.addView(visBox);
        return sv;
    }

    private void refreshVisitors() {
        // „Sichtbar werden" aus der Liste heraus schaltet die Sichtbarkeit ein.
        Visits.fill(this, visBox, () -> { if (!Identity.get(this).visible()) toggleVisible(); },
                this::paintVisBadge);
    }

    /** Zuletzt frisch verbuchte neue Besucher (nur wenn man sichtbar ist), auf dem Reiter. */
    private void paintVisBadge() {
        if (visBadge == null) return;
        // While invisible the badge stays hidden even if lastFresh holds a count.
        int n = Identity.get(this).visible() ? Visits.lastFresh : 0;
        visBadge.setVisibility(n > 0 ? View.VISIBLE : View.GONE);
        // Counts above 99 show as "99+"; zero hides the badge.
        visBadge.setText(n > 99 ? "99+" : String.valueOf(n));
    }

    /** Im Hintergrund nachsehen, ob neue Besucher warten, und das Abzeichen aktualisieren. */
    private void checkVisitors() {
        if (!Identity.get(this).onboarded()) return;
        // Visits.fresh runs off the UI thread; only the repaint goes back to it.
        new Thread(() -> {
            Visits.fresh(this);
            runOnUiThread(this::paintVisBadge);
        }, "rangr-visits").start();
    }

    private void refreshHeader() {
        boolean vis = Identity.get(this).visible();
        SpannableString dot0 = new SpannableString(L.t(vis ? "●  Sichtbar" : "○  Unsichtbar"));
        // The span covers only the first character, the dot, giving it green or grey.
        dot0.setSpan(new ForegroundColorSpan(vis ? 0xFF34D399 : Ui.TEXT3), 0, 1, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        visPill.setText(dot0);
        visPill.setBackground(Ui.ripple(vis
                ? Ui.stroked(0x1F34D399, 0x5534D399, dp(1), dp(20))
                : Ui.stroked(Ui.SURFACE2, Ui.LINE, dp(1), dp(20))));
        status.setText(eng.statusLine());
    }

    private void toggleVisible() {
        boolean next = !Identity.get(this).visible();
        // Unsichtbar werden löscht die Besucherliste; sonst könnte man unsichtbar
        // nachsehen, wer geklickt hat, und danach wieder sichtbar werden.
        if (!next && Visits.lastCount > 0) {
            // Cancelling and dismissing both leave visibility as it was; tab 2 is redrawn only
            // while it is shown.
            new AlertDialog.Builder(this)
                    .setTitle(L.t("Unsichtbar werden?"))
                    .setMessage(L.t("Solange du unsichtbar bist, siehst du nicht, wer dich angeklickt hat – und deine Klicks sieht auch niemand. Fair ist fair.")
                            + "\n\n" + L.t("Deine Besucherliste wird dabei gelöscht. Sonst könnte man erst nachsehen, wer geklickt hat, und dann unbemerkt zurückklicken."))
                    .setPositiveButton(L.t("Unsichtbar werden"), (d, w) -> {
                        // The counters are cleared before applyVisible, so its paintVisBadge call
                        // already hides the badge.
                        Visits.lastCount = 0; Visits.lastFresh = 0; applyVisible(false);
                    })
                    .setNegativeButton(L.t("Abbrechen"), (d, w) -> { if (tab == 2) refreshMe(); })
                    .setOnCancelListener(d -> { if (tab == 2) refreshMe(); })
                    .show();
            return;
        }
        applyVisible(next);
    }

    /** Sichtbarkeit wirklich setzen (nach ggf. bestätigtem Löschen der Besucherliste). */
    private void applyVisible(boolean next) {
        Identity.get(this).setVisible(next);
        // The engine is told only after the stored flag has changed.
        eng.onProfileChanged();
        Ui.toast(this, L.t(next ? "Du bist wieder sichtbar" : "Unsichtbar: Du siehst andere, aber niemand sieht dich"));
        changed();
        // This runs after setVisible, so it reads the new visibility.
        paintVisBadge(); // der Reiter muss die geleerte Liste sofort zeigen
        if (tab == 2) refreshMe();
        // Besucherliste kurz verzögert neu laden.
        if (tab == 3) visBox.postDelayed(this::refreshVisitors, 800);
    }

    /**
     * The branches are ordered by priority; only the first matching problem is shown.
     */
    private void refreshBanner() {
        boolean complete = Identity.get(this).onboarded();
        String text = null, btn = null; Runnable onClick = null;
        if (!complete) {
            // Vor dem Onboarding kein Hinweis.
        } else if (!Perms.ok(this)) {
            text = L.t("Rangr braucht die Berechtigung „Geräte in der Nähe“, um andere per Bluetooth zu finden."); btn = L.t("Erlauben");
            onClick = () -> {
                // „Nicht mehr fragen“ gibt es hier nur nach einem bereits gesehenen Dialog;
                // erst dann bleibt nur das Systemfenster.
                boolean permanently = false;
                // shouldShowRequestPermissionRationale is true only after a denial that may still
                // be asked again, so this is true if any core permission can still get the system
                // dialog.
                for (String p : Perms.core()) permanently |= shouldShowRequestPermissionRationale(p);
                // The first tap always requests. Once a request has been made and no core
                // permission offers a rationale any more, the dialog will not return, so the tap
                // opens this app's system settings page instead.
                if (!permanently && askedPerms) startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", getPackageName(), null)));
                else { askedPerms = true; requestPermissions(Perms.request(), 1); }
            };
        } else if (eng.state() == 2) {
            text = L.t("Bluetooth ist ausgeschaltet."); btn = L.t("Einschalten");
            // If the enable request throws a RuntimeException, the Bluetooth settings screen opens
            // instead.
            onClick = () -> { try { startActivityForResult(new Intent(android.bluetooth.BluetoothAdapter.ACTION_REQUEST_ENABLE), 3); } catch (RuntimeException e) { startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS)); } };
        } else if (Identity.get(this).online() && !Perms.location(this)) {
            text = L.t("Erlaube den Standort, dann siehst du auch Leute weiter weg – mit gerundeter Entfernung."); btn = L.t("Erlauben");
            onClick = () -> {
                // Same rule as for the core permissions, for coarse location on its own.
                boolean permanently = shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION);
                if (!permanently && askedLoc) startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", getPackageName(), null)));
                else { askedLoc = true; requestPermissions(Perms.locationRequest(), 1); }
            };
        } else if (Perms.locationOff(this) || (Identity.get(this).online() && Perms.locationServiceOff(this))) {
            // Ohne Ortungsdienst findet die Bluetooth-Suche niemanden; der Knopf öffnet
            // die Standorteinstellungen.
            text = Perms.locationOff(this)
                    ? L.t("Auf deinem Android muss der Standort an sein, damit die Bluetooth-Suche funktioniert.")
                    : L.t("Der Standort ist ausgeschaltet – ohne ihn gibt es keine Entfernungen über das Internet.");
            btn = L.t("Öffnen"); onClick = () -> startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        } else if (eng.state() == 3) {
            text = L.t("Dieses Gerät unterstützt kein Bluetooth LE.");
        } else if (eng.state() == 4 && eng.advError() == 5) {
            // Der Scan läuft – nur das Sichtbar-Sein fehlt.
            text = L.t("Dein Handy kann sich nicht sichtbar machen. Du siehst andere, aber sie dich nicht.");
        } else if (Identity.get(this).online() && NetEngine.get(this).status() == 3) {
            // Per Bluetooth läuft alles weiter; daher kein Knopf.
            text = L.t("Der Rangr-Server ist gerade nicht erreichbar. Per Bluetooth geht alles weiter.");
        }
        // With no text the banner is hidden and its other views are left as they were.
        banner.setVisibility(text == null ? View.GONE : View.VISIBLE);
        if (text != null) {
            bannerText.setText(text);
            bannerBtn.setText(btn != null ? btn : "");
            bannerBtn.setVisibility(btn != null ? View.VISIBLE : View.GONE);
        }
        // This is set on every call, so it is null whenever the current banner has no button.
        bannerAction = onClick;
    }


    /**
     * 0 means grid, 1 means compact, and any other value means list.
     */
    private String viewLabel() { return (nearView == 0 ? "▦  " : nearView == 1 ? "▤  " : "☰  ") + L.t(nearView == 0 ? "Raster" : nearView == 1 ? "Kompakt" : "Liste"); }

    private void applyNearView() {
        if (grid == null) return;
        // Grid uses 3 columns, compact uses 4, and list uses 1 with tighter 2 dp spacing.
        grid.setNumColumns(nearView == 0 ? 3 : nearView == 1 ? 4 : 1);
        grid.setVerticalSpacing(dp(nearView == 2 ? 2 : 6));
        // Setting the adapter again makes every cell rebuild for the new layout.
        grid.setAdapter(nearby);
    }

    // ---- Datenfluss -------------------------------------------------------

    /** Ein Eintrag der Nahbar-Liste. */
    private static final class Item {
        /**
         * kind decides the distance column: dist is read for kinds 0 and 1, lastSeen for the rest.
         */
        final String id; final Peer p; final int kind; final boolean online; final float dist; final long lastSeen;
        Item(String i, Peer peer, int k, boolean o, float d, long ls) { id = i; p = peer; kind = k; online = o; dist = d; lastSeen = ls; }
    }


    /** Listenzeile: Avatar · Name · Status bzw. Bio · Entfernung rechts. */
    @SuppressWarnings("deprecation")
    private View listRow(Item it, View convertView) {
        // A recycled view is reused only if it carries the "row" tag. Anything else gets a fresh
        // row.
        LinearLayout row = convertView instanceof LinearLayout && "row".equals(convertView.getTag()) ? (LinearLayout) convertView : null;
        if (row == null) {
            row = Ui.row(this);
            row.setTag("row");
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(8), dp(8), dp(8), dp(8));
            row.setBackground(Ui.rounded(Ui.cardBg(), dp(16)));
            AvatarView av = new AvatarView(this); av.setId(android.R.id.icon);
            row.addView(av, Ui.margins(Ui.lp(dp(52), dp(52)), 0, 0, dp(12), 0));
            LinearLayout texts = Ui.column(this);
            TextView title = Ui.text(this, "", 16, Ui.TEXT, Ui.BOLD); title.setId(android.R.id.text1); title.setSingleLine(true); texts.addView(title);
            TextView sub = Ui.text(this, "", 13, Ui.TEXT2, Ui.REGULAR); sub.setId(android.R.id.text2); sub.setMaxLines(2); texts.addView(sub);
            row.addView(texts, Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            TextView dist = Ui.text(this, "", 12, Ui.TEXT3, Ui.MEDIUM); dist.setId(android.R.id.summary);
            row.addView(dist, Ui.margins(Ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT), dp(8), 0, 0, 0));
        }
        // A null item marks the user's own entry.
        if (it == null) { // Selbsteintrag ganz oben in der Liste
            Identity me = Identity.get(this);
            String[] ms = Mood.of(me.mood());
            AvatarView av = (AvatarView) row.findViewById(android.R.id.icon);
            av.set(me.bitmap(), me.id, me.name(), false); av.setMood(ms == null ? null : ms[0]);
            ((TextView) row.findViewById(android.R.id.text1)).setText(L.t("Du"));
            ((TextView) row.findViewById(android.R.id.text2)).setText(ms == null ? L.t("＋ Stimmung eintragen") : ms[2]);
            ((TextView) row.findViewById(android.R.id.summary)).setText("");
            return row;
        }
        // The peer can still be unknown. Then "…" stands in for the name and there is no picture.
        Peer p = it.p; String title = p == null ? "…" : p.displayName();
        AvatarView av = (AvatarView) row.findViewById(android.R.id.icon);
        // The last argument is true for kind 0 entries and for online ones.
        av.set(p == null ? null : p.bitmap(), it.id, title, it.kind == 0 || it.online);
        av.setMood(Mood.emoji(p));
        boolean verified = p != null && NetEngine.get(this).isVerified(it.id);
        ((TextView) row.findViewById(android.R.id.text1)).setText(
                title + (p != null && p.age > 0 ? ", " + p.age : "") + (verified ? " ✔" : ""));
        // Unterzeile: Status, sonst Bio. Davor ungelesene Nachrichten, Favorit, neu,
        // Geburtstag, gemeinsamer Raum – jeweils nur wenn zutreffend.
        String st = p != null && p.status != null && !p.status.isEmpty() ? Status.text(p.status) : null;
        // A status is shown only if it yields non-blank text; otherwise the bio is used.
        String bio = st != null && !st.trim().isEmpty() ? st : (p == null ? "" : p.bio);
        StringBuilder badge = new StringBuilder();
        if (p != null) {
            // Badges are joined with " · ", and unread counts above 99 show as "99+".
            if (p.unread > 0) badge.append("💬 ").append(p.unread > 99 ? "99+" : String.valueOf(p.unread));
            if (p.fav) badge.append(badge.length() > 0 ? " · " : "").append("⭐ ").append(L.t("Favorit"));
            if (p.isNew()) badge.append(badge.length() > 0 ? " · " : "").append(L.t("Neu"));
            if (Extras.hasBirthday(p.ext)) badge.append(badge.length() > 0 ? " · " : "").append("🎂 ").append(L.t("Geburtstag"));
            if (RoomScan.met(this, it.id))
                badge.append(badge.length() > 0 ? " · " : "").append("🔁 ").append(L.t("Schon im selben Raum"));
        }
        ((TextView) row.findViewById(android.R.id.text2)).setText(badge.length() > 0
                ? (bio != null && !bio.trim().isEmpty() ? badge + "\n" + bio : badge.toString()) : bio);
        ((TextView) row.findViewById(android.R.id.summary)).setText(
                it.kind == 0 ? Ui.distance(it.dist) : it.kind == 1 ? Ui.km((int) it.dist) : Ui.ago(it.lastSeen));
        return row;
    }

    @SuppressWarnings("deprecation")
    private void peek(Item it) {
        // Without a loaded picture there is nothing to show, so a long press does nothing.
        if (it.p == null || it.p.bitmap() == null) return;
        grid.performHapticFeedback(android.view.HapticFeedbackConstants.LONG_PRESS);
        Dialog d = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        ImageView img = new ImageView(this);
        img.setImageBitmap(it.p.bitmap());
        img.setScaleType(ImageView.ScaleType.FIT_CENTER);
        img.setBackgroundColor(0xEE000000);
        d.setContentView(img);
        d.show();
        // The open dialog is kept in peekDlg.
        peekDlg = d;
    }

    /** Benachrichtigt, wenn jemand in der Nähe ist, mit dem man schon im selben Raum war (höchstens einmal am Tag je Person). */
    private void reseen(List<Item> items) {
        SharedPreferences sp = getSharedPreferences("reseen", 0);
        long now = System.currentTimeMillis();
        for (Item it : items) {
            // Only entries with kind 0 and a known peer who shared a room are considered.
            if (it.kind != 0 || it.p == null || !RoomScan.met(this, it.id)) continue;
            // Each person triggers at most one notification per 24 hours (86,400,000 ms). A
            // missing key reads as 0, so a first meeting always passes.
            if (now - sp.getLong(it.id, 0) < 24 * 3600_000L) continue;
            // The timestamp is stored before notifying, so a failing notification still counts for
            // that day.
            sp.edit().putLong(it.id, now).apply();
            Notif.info(this, "reseen-" + it.id, "🔁 " + it.p.displayName(),
                    L.t("ist wieder in der Nähe – ihr wart schon mal im selben Raum."),
                    new Intent(this, ProfileActivity.class).putExtra("id", it.id), it.p.bitmap());
        }
    }

}
