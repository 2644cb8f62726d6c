package de.brivoto.nahbar;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MainActivity extends Activity implements Bus.L {
    private Store store;

    // Chats
    private final ChatsAdapter chats = new ChatsAdapter();
    private boolean showArchive;
    private TextView archHeadText;
    private TextView archRow;

    private View chatsEmpty;

    // Me
    private LinearLayout meBox;
    private String meSec = "";

    /**
     * One chat-list entry. id is kept apart from p because p can be null.
     */
    private static final class Item {
        final String id;
        final Peer p;
        final int kind;
        final boolean online;
        final float dist;
        final long lastSeen;
        Item(String id, Peer peer, int kind, boolean online, float dist, long lastSeen) {
            this.id = id; this.p = peer; this.kind = kind;
            this.online = online; this.dist = dist; this.lastSeen = lastSeen;
        }
    }

    /**
     * Receives the picked day as a yyyymmdd int.
     */
    private interface DayCb { void on(int yyyymmdd); }

    /**
     * Days travel as yyyymmdd ints, year * 10000 + month * 100 + day, with a 1-based month.
     * DatePicker months are 0-based, so the month gets +1 going out and -1 coming in.
     */
    private void pickDay(int current, int minDay, DayCb cb) {
        DatePickerDialog dlg = new DatePickerDialog(this,
                (view, y, m, d) -> cb.on(y * 10000 + (m + 1) * 100 + d),
                current / 10000, (current / 100) % 100 - 1, current % 100);
        Calendar min = Calendar.getInstance();
        // The range starts at midnight of minDay so that minDay itself stays selectable.
        // Milliseconds keep whatever getInstance returned.
        min.set(minDay / 10000, (minDay / 100) % 100 - 1, minDay % 100, 0, 0, 0);
        dlg.getDatePicker().setMinDate(min.getTimeInMillis());
        // Hoechstens 60 Tage nach dem fruehesten Tag.
        min.add(Calendar.DAY_OF_MONTH, 60);
        // The same Calendar is reused, so the minimum must be read before add() moves it. add()
        // carries across month and year ends, so the maximum is always exactly 60 days after
        // minDay.
        dlg.getDatePicker().setMaxDate(min.getTimeInMillis());
        dlg.show();
    }

    // --- gemeinsame Bausteine -------------------------------------------

    private View navRow(String icon, String title, String sub, Runnable go) {
        LinearLayout r = Ui.row(this);
        r.setPadding(0, dp(10), 0, dp(6));
        r.setBackground(Ui.ripple(null));
        r.addView(Ui.text(this, icon, 20, Ui.TEXT, Ui.REGULAR),
                Ui.margins(Ui.lp(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT), 0, 0, dp(12), 0));
        LinearLayout txt = Ui.column(this);
        txt.addView(Ui.text(this, title, 16, Ui.TEXT, Ui.MEDIUM));
        TextView s = Ui.text(this, sub, 13, Ui.TEXT2, Ui.REGULAR);
        s.setLineSpacing(0, 1.15f);
        txt.addView(s, Ui.margins(Ui.lp(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT), 0, dp(2), 0, 0));
        // Weight 1 on the text column takes up the spare width, which keeps the chevron pinned to
        // the right edge.
        r.addView(txt, Ui.lp(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        r.addView(Ui.text(this, "›", 22, Ui.TEXT3, Ui.REGULAR),
                Ui.margins(Ui.lp(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT), dp(8), 0, 0, 0));
        r.setOnClickListener(v -> go.run());
        return r;
    }

    private void openPeer(Item it) {
        // p may be null, which is why Item carries the id separately. Only a peer with a loaded
        // profile opens ProfileActivity; otherwise a toast tells the user it is still loading.
        if (it.p != null && it.p.hasProfile()) {
            startActivity(new Intent(this, ProfileActivity.class).putExtra("id", it.id));
        } else {
            Ui.toast(this, L.t("Profil wird noch geladen …"));
        }
    }

    private void refreshChats() {
        List<Msg> out = new ArrayList<>();
        int archived = 0;
        // Left groups and blocked contacts are dropped before the archive count, so they never
        // count toward "Archiv (n)" or keep the archive row visible.
        for (Msg m : store.lastMessages()) {
            // Gruppen, aus denen man raus ist, nicht anzeigen.
            if (m.isGroup()) {
                if (store.groupOf(m.peer) == null) continue;
            } else {
                // Chats mit blockierten Kontakten ausblenden.
                Peer pp = store.peer(m.peer);
                if (pp != null && pp.blocked) continue;
            }
            boolean isArch = store.archived(m.peer);
            if (isArch) archived++;
            // One pass fills the current list and counts the archive, whichever list is shown.
            if (isArch != showArchive) continue;
            out.add(m);
        }
        // Archiv geleert: zurueck zur Chatliste.
        if (showArchive && archived == 0) { showArchive = false; refreshChats(); return; }
        chats.items = out;
        chats.notifyDataSetChanged();
        archHeadText.setVisibility(showArchive ? View.VISIBLE : View.GONE);
        archRow.setText(showArchive
                ? "‹ " + L.t("Zurück zu den Chats")
                : "🗄 " + L.t("Archiv") + " (" + archived + ")");
        // The row stays visible inside the archive even at zero, because it is also the way back.
        archRow.setVisibility(showArchive || archived > 0 ? View.VISIBLE : View.GONE);
        // The empty hint shows only when both lists are empty. With an empty main list but
        // archived chats, the archive row stands in for it.
        chatsEmpty.setVisibility(out.isEmpty() && archived == 0 ? View.VISIBLE : View.GONE);
    }

    // --- Reiter: Ich ----------------------------------------------------

    private void meOpen(String sec) {
        // refreshMe reads meSec, so it must be set first. Scrolling happens after the rebuild so
        // the new content starts at the top.
        meSec = sec;
        refreshMe();
        // Neuer Bildschirm faengt oben an, nicht an der alten Scrollposition.
        View p = (View) meBox.getParent();
        if (p != null) p.scrollTo(0, 0);
    }

    private void meHead(String title, String sub) {
        LinearLayout back = Ui.row(this);
        back.setGravity(Gravity.CENTER_VERTICAL);
        TextView b = Ui.button(this, "‹ " + L.t("Ich"), 1);
        // "" is the hub key, so the back button always returns to the hub.
        b.setOnClickListener(v -> meOpen(""));
        back.addView(b);
        back.addView(Ui.text(this, title, 22, Ui.TEXT, Ui.BOLD),
                Ui.margins(Ui.lp(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1), dp(12), 0, 0, 0));
        meBox.addView(back, Ui.margins(Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT), 0, dp(4), 0, 0));
        // A null sub means the header is the title row only.
        if (sub != null) {
            TextView tip = Ui.text(this, sub, 13, Ui.TEXT2, Ui.REGULAR);
            tip.setLineSpacing(0, 1.15f);
            meBox.addView(tip, Ui.margins(Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT), 0, dp(10), 0, 0));
        }
    }

    /**
     * The card is already added to meBox when returned, so callers fill it in place and cards
     * appear in call order. A null title means no label.
     */
    private LinearLayout meCard(String title) {
        LinearLayout c = Ui.card(this);
        if (title != null) c.addView(Ui.label(this, title));
        meBox.addView(c, Ui.margins(Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT), 0, dp(12), 0, 0));
        return c;
    }

    /** Fettes "An:" vor dem ersten Wert und, falls vorhanden, fettes "Aus:" vor dem zweiten. */
    private CharSequence onOff(String on, String off) {
        android.text.SpannableStringBuilder b = new android.text.SpannableStringBuilder();
        // Each span covers exactly the label text just appended. The following space and value
        // stay regular.
        int s = b.length();
        b.append(L.t("An:"));
        b.setSpan(new android.text.style.StyleSpan(Typeface.BOLD), s, b.length(), 0);
        b.append(" ").append(on);
        // With off null the result is a single "An:" line.
        if (off != null) {
            b.append("\n");
            int s2 = b.length();
            b.append(L.t("Aus:"));
            b.setSpan(new android.text.style.StyleSpan(Typeface.BOLD), s2, b.length(), 0);
            b.append(" ").append(off);
        }
        return b;
    }

    private void refreshMe() {
        Identity me = Identity.get(this);
        // Each section is rebuilt from scratch into meBox. Any unknown key, including "", falls
        // through to the hub.
        meBox.removeAllViews();
        switch (meSec) {
            case "profile": meProfile(me); break;
            case "vis": meVisibility(me); break;
            case "echt": meEcht(me); break;
            case "friends":
                meHead(L.t("Freunde"), null);
                meBox.addView(Friends.meCard(this),
                        Ui.margins(Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT), 0, dp(12), 0, 0));
                break;
            case "album": meAlbum(); break;
            case "app": meApp(me); break;
            default: meHub(me);
        }
    }

    private void meHub(Identity me) {
        TextView hd = Ui.text(this, L.t("Ich"), 26, Ui.TEXT, Ui.BOLD);
        meBox.addView(hd, Ui.margins(Ui.lp(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT), 0, dp(4), 0, 0));

        // Suche in den Einstellungen.
        meSearch();

        // Die eigene Karte: Foto, Stimmung, Vorschau. Antippen oeffnet das Profil.
        View.OnClickListener toProf = v -> startActivity(
                new Intent(this, ProfileActivity.class).putExtra("self", true));
        LinearLayout card = Ui.card(this);
        LinearLayout row = Ui.row(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        AvatarView av = new AvatarView(this);
        av.set(me.bitmap(), me.id, me.name(), false);
        av.setOnClickListener(toProf);
        row.addView(av, new LinearLayout.LayoutParams(dp(64), dp(64)));
        LinearLayout txt = Ui.column(this);
        // An age of 0 or less is left out together with its comma.
        TextView nm = Ui.text(this, me.name() + (me.age() > 0 ? ", " + me.age() : ""),
                19, Ui.TEXT, Ui.BOLD);
        nm.setSingleLine(); nm.setEllipsize(android.text.TextUtils.TruncateAt.END);
        txt.addView(nm);
        boolean vis = me.visible();
        String st = (vis ? "● " + L.t("Sichtbar") : "○ " + L.t("Unsichtbar"))
                + (me.stealth() ? " · 🥷 " + L.t("Tarnmodus") : "");
        txt.addView(Ui.text(this, st, 13, vis ? 0xFF34D399 : Ui.TEXT3, Ui.MEDIUM),
                Ui.margins(Ui.lp(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT), 0, dp(2), 0, 0));
        // Only "verified" and "pending" get their own text. Any other state reads as not yet
        // confirmed.
        String echt = NetEngine.get(this).myVerifyState();
        if ("verified".equals(echt))
            txt.addView(Ui.text(this, "✔ " + L.t("Echt bestätigt"), 13, 0xFF3B9BFF, Ui.MEDIUM));
        row.addView(txt, Ui.margins(Ui.lp(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1), dp(14), 0, dp(8), 0));
        TextView prev = Ui.button(this, "👁 " + L.t("Vorschau"), 1);
        prev.setOnClickListener(toProf);
        row.addView(prev);
        card.addView(row);
        String[] mood = Mood.of(me.mood());
        TextView mo = Ui.button(this,
                mood != null ? mood[0] + " " + mood[1] : "🙂 " + L.t("Wie fühlst du dich?"),
                1);
        // After a mood is picked, the whole screen is rebuilt so the card shows the new mood.
        mo.setOnClickListener(v -> Mood.pick(this, this::refreshMe));
        card.addView(mo, Ui.margins(Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT), 0, dp(12), 0, 0));
        meBox.addView(card, Ui.margins(Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT), 0, dp(12), 0, 0));

        // Wegweiser zu den Unterbildschirmen, gruppiert in einer Karte.
        LinearLayout g = meCard(null);
        g.addView(navRow("👤", L.t("Mein Profil"),
                L.t("Foto, Texte, Angaben, Fragen, Reise"),
                () -> meOpen("profile")));
        g.addView(divider());
        StringBuilder vs = new StringBuilder(vis
                ? L.t("Sichtbar") : L.t("Unsichtbar"));
        if (me.stealth()) vs.append(" · ").append(L.t("Tarnmodus"));
        if (me.onlyVerified()) vs.append(" · ").append(L.t("Nur Verifizierte"));
        if (!me.online()) vs.append(" · ").append(L.t("Nur Bluetooth"));
        g.addView(navRow("👁", L.t("Sichtbarkeit und Kontakt"),
                vs.toString(), () -> meOpen("vis")));
        g.addView(divider());
        g.addView(navRow("👥", L.t("Freunde"),
                L.t("Was Freunde über dich sagen"),
                () -> meOpen("friends")));
        g.addView(divider());
        g.addView(navRow("✔", L.t("Echtheit"),
                "verified".equals(echt) ? "✔ " + L.t("Echt bestätigt")
                : "pending".equals(echt) ? "⏳ " + L.t("Selfie wird geprüft")
                : L.t("Noch nicht bestätigt"),
                () -> meOpen("echt")));
        g.addView(divider());
        int albums = Album.albums(this).size();
        g.addView(navRow("🖼️", L.t("Alben"),
                (albums == 0 ? L.t("Offen oder nur auf Zeit freigeben")
                        : L.t("{x} Alben").replace("{x}", String.valueOf(albums)))
                + " · " + L.t("Tresor"),
                () -> meOpen("album")));
        g.addView(divider());
        g.addView(navRow("🛡", L.t("Sicherheit beim Treffen"),
                Safety.summary(this),
                () -> startActivity(new Intent(this, SafetyActivity.class))));
        g.addView(divider());
        int games = Addons.games(this).size();
        g.addView(navRow("🎮", L.t("Spiele"),
                games == 0 ? L.t("Schach, Mühle, Vier gewinnt, Schiffe versenken …")
                        : L.t("{x} Spiele").replace("{x}", String.valueOf(games)),
                () -> startActivity(new Intent(this, AddonsActivity.class))));
        g.addView(divider());
        // A timestamp of 0 means no backup has been recorded yet, which turns the subtitle into a
        // warning.
        long lastBackup = Backup.prefs(this).getLong("last_ts", 0);
        g.addView(navRow("⚙️", L.t("App und Konto"),
                lastBackup > 0 ? L.t("Sprache, Aussehen, Sperre, Sicherung")
                        : "⚠️ " + L.t("Noch keine Datensicherung"),
                () -> meOpen("app")));

        // Links zu den Rechtstexten.
        LinearLayout lrow = Ui.row(this);
        lrow.setGravity(Gravity.CENTER);
        String[][] links = {
                {L.t("Impressum"), "impressum.html"},
                {L.t("Datenschutz"), "datenschutz.html"},
                {L.t("Nutzungsbedingungen"), "nutzungsbedingungen.html"}};
        for (String[] l : links) {
            TextView t = Ui.text(this, l[0], 13, Ui.TEXT2, Ui.MEDIUM);
            t.setPadding(dp(8), dp(8), dp(8), dp(8));
            // Each click listener captures its own row array, so each link opens its own page.
            t.setOnClickListener(v -> openUrl("https://app.example/" + l[1]));
            lrow.addView(t);
        }
        meBox.addView(lrow, Ui.margins(Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT), 0, dp(12), 0, 0));
        String ver = "";
        // If the version lookup fails, ver stays "" and the footer shows no version.
        try { ver = getPackageManager().getPackageInfo(getPackageName(),0).versionName; }
        catch (Exception e) {}
        TextView foot = Ui.text(this, "Strangr " + ver + " · find your app.example", 12, Ui.TEXT3, Ui.REGULAR);
        foot.setGravity(Gravity.CENTER);
        meBox.addView(foot, Ui.margins(Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT), 0, dp(6), 0, 0));
    }

    /**
     * Suchindex der Einstellungen: je Eintrag {Titel, Bildschirm, Stichwoerter}.
     */
    private String[][] settingsIndex() {
        String profile = L.t("Mein Profil");
        String vis = L.t("Sichtbarkeit und Kontakt");
        String app = L.t("App und Konto");
        return new String[][] {
                {L.t("Wie fühlst du dich?"), "", L.t("Ich")},
                {L.t("Profil bearbeiten"), "profile", profile + " " + L.t("Foto, Texte, Angaben, Fragen")},
                {L.t("Weitere Fotos"), "profile", profile},
                {L.t("So sehen dich andere"), "profile", profile},
                {L.t("QR-Code teilen"), "profile", profile},
                {L.t("Gerade da"), "profile", profile},
                {L.t("Reise-Modus"), "profile", profile},
                {L.t("Addons und Spiele"), "addons",
                        L.t("Schach Mühle Vier gewinnt Schiffe versenken Spiele Addon")},
                {L.t("Sichtbar für andere"), "vis", vis},
                {L.t("Auch über das Internet"), "vis", vis},
                {L.t("🥷 Tarnmodus"), "vis", vis},
                {L.t("Begegnungen merken"), "vis", vis},
                {L.t("Bei Wiederbegegnung Bescheid geben"), "vis", vis},
                {L.t("Nur Verifizierte dürfen mir schreiben"), "vis", vis},
                {L.t("Fotos und Videos direkt senden"), "vis", vis},
                {L.t("IP-Adresse verbergen"), "vis", vis + " IP WebRTC"},
                {L.t("🧹 Möglichen Spam blockieren"), "vis", vis},
                {L.t("Blockierte Profile"), "vis", vis},
                {L.t("Freunde"), "friends", L.t("Was Freunde über dich sagen")},
                {L.t("Selfie-Verifizierung"), "echt", L.t("Echtheit")},
                {L.t("Mit Google bestätigen"), "echt", L.t("Echtheit")},
                {L.t("Alben"), "album", L.t("Privates Album") + " " + L.t("Offen oder nur auf Zeit freigeben")},
                {L.t("Neues Album"), "album", L.t("Alben")},
                {L.t("Wer schaut was an"), "album", L.t("Alben")},
                {L.t("Tresor"), "album", L.t("Alben")},
                {L.t("Sicherheit beim Treffen"), "safety", ""},
                {L.t("Sprache und Aussehen"), "app", app + " " + L.t("Sprache · Language")},
                {L.t("Farbthema"), "app", app},
                {L.t("Alle Funktionen zeigen"), "app", app + " " + L.t("Mehr Funktionen")},
                {L.t("Immer erreichbar ").trim(), "app", app},
                {L.t("Verlauf zurückgeben"), "app", app},
                {L.t("Hinweis in der Leiste ausblenden"), "app", app},
                {L.t("📡 Ohne Netz weiterreichen"), "app", app},
                {L.t("📡 Für andere mittragen"), "app", app},
                {L.t("App-Sperre"), "app", app},
                {L.t("Mit Fingerabdruck"), "app", app},
                {L.t("Datensicherung"), "app", app + " " + L.t("Sicherung") + " Google Drive Telegram"},
                {L.t("Rundgang noch mal ansehen"), "app", app},
                {L.t("Problem oder Profil melden"), "app", app},
                {L.t("Unterstützen"), "app", app + " Ko-fi"},
                {L.t("Auch von uns"), "app", app + " LocalAppFinder"},
                {L.t("Absturzberichte automatisch senden"), "app", app},
                {L.t("Rangr beenden"), "app", app},
                {L.t("Abmelden oder löschen"), "app", app}};
    }
}
