/*
 * Runs a device-pairing screen in two modes and provides static helpers that build a device-list
 * card. In add mode a fresh code is generated, a sealed package is uploaded under an id derived
 * from that code, and the code is shown as a QR image and as text. The package is deleted when the
 * device count rises, after ten minutes, or when the screen is destroyed. In join mode the screen
 * either fetches a code from the intent directly or shows its own code, polling every four seconds
 * and accepting manual entry. Once a package is opened and applied, the process restarts. The
 * finished, uploaded and importing flags are shared by all background callbacks and decide whether
 * a late result may still act.
 */
package de.brivoto.nahbar;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public class PairActivity extends Activity {

    /**
     * Selects the flow in onCreate; a missing extra falls back to MODE_ADD.
     */
    static final String EXTRA_MODE = "mode";
    /**
     * Read only in join mode and passed through Pair.clean; a missing or rejected value leads to
     * the screen showing its own code.
     */
    static final String EXTRA_CODE = "code";
    static final int MODE_ADD = 0;
    static final int MODE_JOIN = 1;

    private int dp(float v) { return Ui.dp(this, v); }

    /**
     * All delayed work (expire, watchDevices, poll, restartApp) is posted here, so a single
     * removeCallbacksAndMessages(null) cancels every pending step.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LinearLayout content;
    private TextView status;
    private int mode;
    /**
     * Set once in onCreate; poll measures its ten-minute limit from here, not from when a code
     * first appears.
     */
    private long started;
    /**
     * finished is set in onDestroy and checked by every UI callback from the IO thread. uploaded
     * is true only while the add-mode package is known to be on the server, and it is cleared on
     * each delete path. importing blocks a second take.
     */
    private boolean finished, uploaded, importing;
    /**
     * bid is always Pair.id(code) where both are set. On the direct-fetch path code stays null,
     * and fetch uses that to pick its status text.
     */
    private String code, bid;
    /**
     * -1 means there is no baseline yet; the first successful device count in watchDevices becomes
     * the baseline.
     */
    private int devCount = -1;

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        // FLAG_SECURE keeps the pairing code out of screenshots and recents, because whoever gets
        // the code gets the account.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
        mode = getIntent().getIntExtra(EXTRA_MODE, MODE_ADD);

        LinearLayout root = Ui.column(this);
        root.setBackgroundColor(Ui.BG);
        LinearLayout top = Ui.row(this);
        top.setPadding(dp(6), dp(8), dp(16), dp(8));
        ImageView back = Ui.iconButton(this, R.drawable.ic_back, Ui.TEXT, 0, 44);
        back.setOnClickListener(v -> finish());
        top.addView(back);
        top.addView(Ui.text(this, L.t(mode == MODE_ADD
                ? "Gerät hinzufügen" : "Konto von anderem Gerät übernehmen"),
                20, Ui.TEXT, Ui.BOLD),
                Ui.margins(Ui.lp(0, -2, 1), dp(6), 0, 0, 0));
        root.addView(top);

        ScrollView scroll = new ScrollView(this);
        content = Ui.column(this);
        content.setPadding(dp(20), dp(4), dp(20), dp(24));
        content.setGravity(android.view.Gravity.CENTER_HORIZONTAL);
        scroll.addView(content);
        root.addView(scroll, Ui.lp(-1, 0, 1));
        setContentView(root);
        Ui.edgeToEdge(this, root);

        // Created but not added here; each flow inserts it into content at its own position, and
        // expire re-adds it after clearing.
        status = Ui.text(this, "", 14, Ui.TEXT2, Ui.MEDIUM);
        status.setGravity(android.view.Gravity.CENTER);
        started = System.currentTimeMillis();
        if (mode == MODE_ADD) startAdd();
        else startJoin(getIntent().getStringExtra(EXTRA_CODE));
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // Set before anything else so IO callbacks that arrive later return without touching the
        // dead views.
        finished = true;
        // Stops any pending poll, expire or watchDevices loop.
        handler.removeCallbacksAndMessages(null);
        // Abgebrochen ohne Abholung: kein Paket auf dem Server liegen lassen.
        if (mode == MODE_ADD && uploaded) {
            String b = bid;
            NetEngine e = NetEngine.get(this);
            Vault.IO.execute(() -> e.delBackup(b));
            // Runs immediately on this thread, not after the queued delete, so it can happen
            // before the deletion completes.
            e.devicesChanged();
        }
    }

    private void setStatus(String s) { status.setText(s); }

    // ═════════════════════════════════ Anzeigeteile ══════════════════════════════════

    /** QR-Code mittig, danach der Code zum Abtippen. */
    private void showCode(char kind) {
        // The same pixel size is used for the bitmap and for the view, so the QR image is drawn
        // without scaling.
        int px = dp(240);
        ImageView qr = new ImageView(this);
        // The add flow passes 'g' and the join flow passes 's'; Pair.link combines that character
        // with the code.
        qr.setImageBitmap(QR.encode(Pair.link(kind, code)).bitmap(px));
        qr.setBackground(Ui.rounded(0xffffffff, dp(16)));
        qr.setClipToOutline(true);
        qr.setPadding(dp(6), dp(6), dp(6), dp(6));
        LinearLayout.LayoutParams lp = Ui.margins(new LinearLayout.LayoutParams(px, px),
                0, dp(12), 0, 0);
        lp.gravity = android.view.Gravity.CENTER_HORIZONTAL;
        content.addView(qr, lp);

        TextView c = Ui.text(this, Pair.pretty(code), 22, Ui.TEXT, Typeface.MONOSPACE);
        c.setGravity(android.view.Gravity.CENTER);
        c.setTextIsSelectable(true); // Code bleibt übernehmbar, falls der Scan nicht geklappt hat.
        content.addView(c, Ui.margins(Ui.lp(-1, -2), 0, dp(14), 0, 0));
    }

    /**
     * Appends a centred line of text below the current content. The returned view is not used by
     * any caller here.
     */
    private TextView hint(String s, int color) {
        TextView tv = Ui.text(this, s, 14, color, Ui.REGULAR);
        tv.setGravity(android.view.Gravity.CENTER);
        tv.setLineSpacing(0, 1.15f);
        content.addView(tv, Ui.margins(Ui.lp(-1, -2), 0, dp(12), 0, 0));
        return tv;
    }

    // ═══════════════════════════════════ ADD: altes Gerät ═══════════════════════════════════

    private void startAdd() {
        final NetEngine eng = NetEngine.get(this);
        // Returns before a code is generated, so nothing is uploaded when this check fails.
        if (!eng.active()) {
            Ui.toast(this, L.t("Dafür „Auch über das Internet“ einschalten"));
            finish();
            return;
        }
        content.addView(status, Ui.margins(Ui.lp(-1, -2), 0, dp(16), 0, 0));
        setStatus(L.t("Paket wird vorbereitet …"));

        code = Pair.newCode();
        // The joining device derives the same id from the scanned or typed code, as fetch does
        // with Pair.id(c).
        bid = Pair.id(code);
        Vault.IO.execute(() -> {
            int result = -1;
            // Building, sealing and uploading all run on the IO thread. Any exception leaves
            // result at -1, which is handled like any non-200 response.
            try { result = eng.putBackup(bid, Pair.seal(code, Pair.build(this))); }
            catch (Exception ignored) { }
            final int c = result;
            runOnUiThread(() -> {
                // If the screen closed during the upload, nothing is shown.
                if (finished) return;
                if (c != 200) {
                    setStatus(L.t("Hat nicht geklappt. Bitte noch mal versuchen."));
                    return;
                }
                // Set only after a 200 response, so onDestroy and expire try to delete only
                // packages known to exist.
                uploaded = true;
                setStatus("");
                content.removeView(status);
                showCode('g');
                hint(L.t("Scanne den Code mit dem neuen Gerät oder tippe ihn dort bei „Konto von anderem Gerät übernehmen“ ein."), Ui.TEXT2);
                hint("⚠️ " + L.t("Zeig den Code niemandem. Wer ihn scannt, hat dein Konto."), 0xFFf87171);
                hint(L.t("Der Code gilt 10 Minuten."), Ui.TEXT3);
                content.addView(status, Ui.margins(Ui.lp(-1, -2), 0, dp(12), 0, 0));
                // Ten minutes matches the hint shown above. The first device check runs after five
                // seconds and then reschedules itself.
                handler.postDelayed(this::expire, 10 * 60_000);
                handler.postDelayed(this::watchDevices, 5_000);
            });
        });
    }

    /**
     * Deletes the package if it is still up and reduces the screen to the status line. Clearing
     * uploaded also makes the next watchDevices call stop its loop.
     */
    private void expire() {
        if (finished) return;
        if (uploaded) {
            String b = bid;
            NetEngine e = NetEngine.get(this);
            Vault.IO.execute(() -> e.delBackup(b));
            uploaded = false;
        }
        content.removeAllViews();
        content.addView(status, Ui.margins(Ui.lp(-1, -2), 0, dp(16), 0, 0));
        setStatus(L.t("Zeit abgelaufen. Bitte noch mal starten."));
    }

    /** Steigt die Geräteanzahl, hat das neue Gerät übernommen – Paket sofort löschen, Sender fertig. */
    private void watchDevices() {
        // Compares device counts. The first successful count becomes devCount, and any later
        // higher count means the new device has signed in. For example, a baseline of 2 followed
        // by a count of 3 triggers success. A failed request leaves the count at -1, which neither
        // sets the baseline nor triggers success, so checking simply continues every five seconds.
        if (finished || !uploaded) return;
        final NetEngine eng = NetEngine.get(this);
        Vault.IO.execute(() -> {
            int n = -1;
            try {
                JSONObject r = eng.devicesNow();
                JSONArray items = r.optJSONArray("items");
                if (items != null) n = items.length();
            } catch (Exception ignored) { }
            final int count = n;
            runOnUiThread(() -> {
                if (finished || !uploaded) return;
                if (count >= 0 && devCount >= 0 && count > devCount) {
                    setStatus("✓ " + L.t("Neues Gerät ist angemeldet."));
                    // Cancels the pending expire, so it can neither overwrite the success status
                    // nor try a second delete.
                    handler.removeCallbacksAndMessages(null);
                    String b = bid;
                    Vault.IO.execute(() -> eng.delBackup(b));
                    uploaded = false;
                    return;
                }
                if (count >= 0 && devCount < 0) devCount = count;
                handler.postDelayed(this::watchDevices, 5_000);
            });
        });
    }

    // ═══════════════════════════════════ JOIN: neues Gerät ══════════════════════════════════

    private void startJoin(String raw) {
        // Taking over an account is allowed only on a device without its own account.
        if (Identity.get(this).onboarded()) {
            Ui.toast(this, L.t("Auf diesem Gerät ist schon ein Konto eingerichtet. Ein Konto übernehmen geht nur auf einem neuen Gerät."));
            finish();
            return;
        }
        // Pair.clean returns null for unusable input, as the toast at the manual entry shows. With
        // a valid code from a scan or a link, the screen skips showing its own code and fetches at
        // once.
        String code0 = Pair.clean(raw);
        if (code0 != null) {
            // Scan oder Link: sofort losholen.
            content.addView(status, Ui.margins(Ui.lp(-1, -2), 0, dp(16), 0, 0));
            fetch(code0, true);
            return;
        }
        // Here this device makes its own code, and poll looks for a package stored under that
        // code's id.
        code = Pair.newCode();
        bid = Pair.id(code);
        showCode('s');
        hint(L.t("Scanne diesen Code mit der Kamera deines anderen Geräts und bestätige dort."), Ui.TEXT2);
        content.addView(status, Ui.margins(Ui.lp(-1, -2), 0, dp(12), 0, 0));
        setStatus(L.t("Wartet auf dein anderes Gerät …"));

        // Auch von Hand eingehen lassen, falls keine Kamera da ist.
        LinearLayout card = Ui.card(this);
        card.addView(Ui.text(this, L.t("Oder gib den Code vom anderen Gerät ein:"), 14, Ui.TEXT2, Ui.MEDIUM));
        EditText in = Ui.field(this, "XXXX XXXX XXXX XXXX XXXX", 30);
        in.setSingleLine();
        in.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
                | android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        card.addView(in, Ui.margins(Ui.lp(-1, -2), 0, dp(8), 0, 0));
        TextView go = Ui.button(this, L.t("Übernehmen"), 0);
        // A typed code goes through the same cleaning as a scanned one. A bad code only shows a
        // toast and leaves polling running.
        go.setOnClickListener(v -> {
            String c = Pair.clean(in.getText().toString());
            if (c == null) {
                Ui.toast(this, L.t("Der Code stimmt nicht. Er hat 20 Zeichen."));
                return;
            }
            fetch(c, true);
        });
        card.addView(go, Ui.margins(Ui.lp(-1, -2), 0, dp(10), 0, 0));
        content.addView(card, Ui.margins(Ui.lp(-1, -2), 0, dp(18), 0, 0));

        // First poll after four seconds; each poll that finds nothing schedules the next.
        handler.postDelayed(this::poll, 4_000);
    }

    /** Fragt alle 4 Sekunden nach dem Paket des anderen Geräts, höchstens 10 Minuten lang. */
    private void poll() {
        // Stops once an import is running, so a package found through manual entry is not taken
        // twice. After timeout the loop is not rescheduled.
        if (finished || importing) return;
        if (System.currentTimeMillis() - started > 10 * 60_000) {
            setStatus(L.t("Zeit abgelaufen. Bitte noch mal starten."));
            return;
        }
        // code and bid are captured for the lambda so the values checked and taken stay paired.
        String c = code;
        String b = bid;
        NetEngine eng = NetEngine.get(this);
        Vault.IO.execute(() -> {
            byte[] data = null;
            // A thrown error and a missing package are treated the same: another poll follows four
            // seconds later.
            try { data = eng.getBackup(b); } catch (Exception ignored) { }
            final byte[] raw = data;
            runOnUiThread(() -> {
                if (finished || importing) return;
                if (raw != null) {
                    take(c, b, raw);
                    return;
                }
                handler.postDelayed(this::poll, 4_000);
            });
        });
    }

    /**
     * Looks up the package under the id derived from the given code. A thrown error and an empty
     * result get different messages.
     */
    private void fetch(String c, boolean manual) {
        if (importing) return;
        String b = Pair.id(c);
        setStatus(L.t("Konto wird übernommen …"));
        NetEngine eng = NetEngine.get(this);
        Vault.IO.execute(() -> {
            byte[] data = null;
            boolean err = false;
            try { data = eng.getBackup(b); } catch (Exception e) { err = true; }
            final byte[] raw = data;
            final boolean failed = err;
            runOnUiThread(() -> {
                if (finished || importing) return;
                if (raw == null) {
                    String msg = failed
                            ? L.t("Hat nicht geklappt. Bitte noch mal versuchen.")
                            : L.t("Zu diesem Code gibt es nichts (mehr). Lass dir auf dem anderen Gerät einen neuen zeigen.");
                    // With this device's own code on screen, polling is still running, so the
                    // status returns to waiting and only the toast reports the failure. On the
                    // direct path it shows the message itself.
                    setStatus(code != null ? L.t("Wartet auf dein anderes Gerät …") : msg);
                    Ui.toast(this, msg);
                    return;
                }
                take(c, b, raw);
            });
        });
    }

    private void take(String c, String b, byte[] sealed) {
        // Set before the handler is cleared, so a poll or fetch result that arrives meanwhile
        // returns early.
        importing = true; // verhindert eine doppelte Übernahme
        handler.removeCallbacksAndMessages(null);
        setStatus(L.t("Konto wird übernommen …"));
        Vault.IO.execute(() -> {
            JSONObject payload;
            // A failure to open the package resets importing so a new manual entry can retry.
            try { payload = Pair.open(c, sealed); }
            catch (Exception e) {
                runOnUiThread(() -> {
                    importing = false;
                    setStatus(L.t("Hat nicht geklappt. Bitte noch mal versuchen."));
                });
                return;
            }
            String error = null;
            boolean ok;
            try {
                // An AccountGone error keeps its message for the user. Any other exception is
                // logged and gets the generic text.
                Pair.apply(getApplicationContext(), payload, b);
                ok = true;
            } catch (NetEngine.AccountGone g) {
                error = g.getMessage();
                ok = false;
            } catch (Exception e) {
                android.util.Log.w("Rangr", "Konto nicht übernommen", e);
                ok = false;
            }
            final boolean good = ok;
            final String why = error;
            runOnUiThread(() -> {
                if (!good) {
                    importing = false;
                    if (why != null) {
                        setStatus(why);
                        new AlertDialog.Builder(this)
                                .setMessage(why)
                                .setPositiveButton("OK", null)
                                .show();
                    } else {
                        setStatus(L.t("Hat nicht geklappt. Bitte noch mal versuchen."));
                    }
                    return;
                }
                Ui.toast(this, L.t("Konto übernommen ✓"));
                // Die App startet mit den übernommenen Daten neu.
                handler.postDelayed(this::restartApp, 800);
            });
        });
    }

    /**
     * Schedules MainActivity through AlarmManager for 400 ms later, then closes every activity and
     * kills this process, so the app comes back up with the applied data. Without an AlarmManager
     * the process still dies and nothing relaunches it. FLAG_CANCEL_CURRENT replaces any earlier
     * pending intent with the same request code.
     */
    private void restartApp() {
        PendingIntent i = PendingIntent.getActivity(this, 992,
                new Intent(this, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = getSystemService(AlarmManager.class);
        if (am != null) am.set(AlarmManager.RTC, System.currentTimeMillis() + 400, i);
        finishAffinity();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    // ═══════════════════ Geräte-Karte (Liste, Standort, Abmelden) ═══════════════════

    /** Füllt eine Karte mit der Geräteliste und – bei Bedarf – dem Standort-Wahlschalter. */
    static void devicesCard(Activity a, LinearLayout card) {
        // Renders once right away, then again after devicesNow returns without an error. The
        // result of devicesNow is not used; the second render reads Devices.items again.
        render(a, card);
        NetEngine eng = NetEngine.get(a);
        if (!eng.active()) return;
        Vault.IO.execute(() -> {
            try { eng.devicesNow(); } catch (Exception e) { return; }
            a.runOnUiThread(() -> {
                // Skips the update if the activity is closing or the card has been detached in the
                // meantime.
                if (a.isFinishing() || card.getParent() == null) return;
                render(a, card);
            });
        });
    }

    /**
     * Any kind other than "a" or "w" gives an empty label, so render adds no separator before the
     * status text.
     */
    private static String kindLabel(String k) {
        if ("a".equals(k)) return L.t("Android-App");
        if ("w".equals(k)) return L.t("Web-App");
        return "";
    }

    /**
     * The old flag takes precedence over any name, and a name that is blank after trimming falls
     * back to the unknown-device text.
     */
    private static String devTitle(JSONObject d) {
        if (d.optInt("old") == 1) return L.t("Ältere App-Version");
        String n = d.optString("n", "").trim();
        return n.isEmpty() ? L.t("Unbekanntes Gerät") : n;
    }

    private static void render(Activity a, LinearLayout card) {
        // The card is rebuilt from scratch on each call, so repeated renders never duplicate rows.
        card.removeAllViews();
        card.addView(Ui.label(a, "📱 " + L.t("Angemeldete Geräte")));
        JSONArray items = Devices.items(a);
        String locDev = Devices.locDev(a);
        boolean active = NetEngine.get(a).active();
        int m = Ui.dp(a, 8);
        // Briefkästen und ältere App-Versionen ohne Gerätekennung stehen nicht zur Standortwahl.
        java.util.List<JSONObject> choices = new java.util.ArrayList<>();

        for (int i = 0; i < items.length(); i++) {
            JSONObject d = items.optJSONObject(i);
            if (d == null) continue;
            final boolean old = d.optInt("old") == 1;
            boolean me = d.optInt("me") == 1;
            String dev = d.optString("dev", "");
            // Only devices that have an id, are not old and are not mailboxes can become the
            // location source. For example, three devices of which one is a mailbox yield two
            // choices.
            if (!old && !dev.isEmpty() && !Mailbox.isMailboxDev(a, dev)) choices.add(d);
            LinearLayout row = Ui.row(a);
            row.setGravity(android.view.Gravity.CENTER_VERTICAL);
            row.setPadding(0, m, 0, m / 2);

            LinearLayout txt = Ui.column(a);
            // The pin appears only on a row whose id equals the chosen location device; an empty
            // locDev matches none.
            String locMark = (!old && !dev.isEmpty() && dev.equals(locDev)) ? " 📍" : "";
            // Eigenes Gerät: direkt; andere Geräte: über die hier bekannte Briefkasten-Kennung.
            boolean box = me ? Mailbox.on(a) : Mailbox.isMailboxDev(a, dev);
            String boxMark = box ? "  📮 " + L.t("Briefkasten") : "";
            txt.addView(Ui.text(a, devTitle(d) + locMark + boxMark, 16,
                    Ui.TEXT, Ui.MEDIUM));
            StringBuilder sb = new StringBuilder(kindLabel(d.optString("k", "")));
            String st;
            if (me) st = L.t("dieses Gerät");
            else if (d.optInt("on") == 1) st = L.t("gerade online");
            else st = d.optLong("seen", 0) > 0
                    ? (L.t("zuletzt aktiv") + " " + Ui.ago(d.optLong("seen")))
                    : "";
            // The separator is added only when a kind label precedes the status, so neither part
            // can leave a dangling dot.
            if (!st.isEmpty()) { if (sb.length() > 0) sb.append(" · "); sb.append(st); }
            txt.addView(Ui.text(a, sb.toString(), 13,
                    (me || d.optInt("on") == 1) ? 0xFF34d399 : Ui.TEXT2, Ui.REGULAR),
                    Ui.margins(Ui.lp(-2, -2), 0, Ui.dp(a, 2), 0, 0));
            row.addView(txt, Ui.lp(0, -2, 1));

            // There is no logout for this device itself, and none while the net engine is
            // inactive.
            if (!me && active) {
                TextView out = Ui.text(a, L.t("Abmelden"), 14,
                        0xFFf87171, Ui.MEDIUM);
                out.setPadding(Ui.dp(a, 12), m, 0, m);
                out.setOnClickListener(v ->
                        confirmLogout(a, card, old ? "alt" : dev, devTitle(d)));
                row.addView(out);
            }
            card.addView(row);
        }
        if (items.length() == 0)
            card.addView(Ui.text(a, L.t("Die Liste erscheint, sobald Rangr mit dem Server verbunden ist."),
                    13, Ui.TEXT2, Ui.REGULAR),
                    Ui.margins(Ui.lp(-1, -2), 0, m, 0, 0));

        // The picker appears only with at least two choices. Its label stays on automatic unless a
        // choice matches locDev.
        if (choices.size() >= 2 && active) {
            String cur = L.t("Automatisch");
            for (JSONObject c : choices)
                if (c.optString("dev").equals(locDev)) cur = devTitle(c);
            TextView loc = Ui.text(a, "📍 " + L.t("Standort kommt von") + ": " + cur + "  ▾",
                    14, Ui.PETROL_LIGHT, Ui.MEDIUM);
            loc.setPadding(0, m + m / 2, 0, m / 2);
            loc.setOnClickListener(v -> pickLoc(a, card, choices));
            card.addView(loc);
            card.addView(Ui.text(a, L.t("Automatisch: Es gilt der zuletzt gemeldete Standort."),
                    12, Ui.TEXT3, Ui.REGULAR));
        }

        // Dieses Gerät als Briefkasten – erst nach Bestätigung.
        if (active && Mailbox.possible(a) && !Mailbox.on(a)) {
            TextView btn = Ui.text(a, "📮 " + L.t("Dieses Gerät als Briefkasten"),
                    14, Ui.PETROL_LIGHT, Ui.MEDIUM);
            btn.setPadding(0, m + m / 2, 0, m / 2);
            btn.setOnClickListener(v -> new AlertDialog.Builder(a)
                    .setTitle("📮 " + L.t("Dieses Gerät als Briefkasten"))
                    .setMessage(L.t("Dieses Gerät sammelt dann Nachrichten, wenn deine anderen Geräte offline sind, und gibt sie verschlüsselt an sie weiter. Es zeigt keine Inhalte mehr, sendet nichts, ist nicht in der Umgebung sichtbar und meldet nie deinen Standort. Gut für ein altes Handy am Ladegerät und im WLAN."))
                    .setPositiveButton(L.t("Einschalten"), (d, w) -> {
                        // After the flag is set, the local radio paths are stopped, the net engine
                        // is kicked, and the task is replaced by MailboxActivity.
                        Mailbox.set(a, true);
                        BleEngine.get(a).stop();
                        Direct.closeAll();
                        NetEngine.get(a).kick();
                        a.startActivity(new Intent(a, MailboxActivity.class)
                                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK));
                        a.finish();
                    })
                    .setNegativeButton(L.t("Abbrechen"), null).show());
            card.addView(btn);
        }

        // Opens this activity in add mode. When inactive, the note below explains the requirement
        // and startAdd will close at once.
        TextView add = Ui.button(a, "＋ " + L.t("Gerät hinzufügen"), 1);
        add.setOnClickListener(v -> a.startActivity(new Intent(a, PairActivity.class)
                .putExtra(EXTRA_MODE, MODE_ADD)));
        card.addView(add, Ui.margins(Ui.lp(-1, -2), 0, Ui.dp(a, 12), 0, 0));
        if (!active)
            card.addView(Ui.text(a, L.t("Dafür „Auch über das Internet“ einschalten"),
                    12, Ui.TEXT3, Ui.REGULAR), Ui.margins(Ui.lp(-1, -2), 0, Ui.dp(a, 6), 0, 0));
    }

    /**
     * Index 0 is automatic and choice i sits at index i + 1. For example, with choices A and B and
     * locDev equal to B's id, checked becomes 2. If nothing matches, automatic stays selected.
     */
    private static void pickLoc(Activity a, LinearLayout card, java.util.List<JSONObject> choices) {
        String[] names = new String[choices.size() + 1];
        int checked = 0;
        String locDev = Devices.locDev(a);
        names[0] = L.t("Automatisch");
        for (int i = 0; i < choices.size(); i++) {
            JSONObject c = choices.get(i);
            names[i + 1] = devTitle(c) + (c.optInt("me") == 1 ? " (" + L.t("dieses Gerät") + ")" : "");
            if (c.optString("dev").equals(locDev)) checked = i + 1;
        }
        new AlertDialog.Builder(a)
                .setTitle("📍 " + L.t("Standort kommt von"))
                .setSingleChoiceItems(names, checked, (d, w) -> {
                    d.dismiss();
                    // Picking automatic sends an empty id to setLocDev.
                    String dev = w == 0 ? "" : choices.get(w - 1).optString("dev");
                    Vault.IO.execute(() -> {
                        boolean ok = false;
                        try { NetEngine.get(a).setLocDev(dev); ok = true; }
                        catch (Exception ignored) { }
                        final boolean good = ok;
                        a.runOnUiThread(() -> {
                            if (!good) Ui.toast(a, L.t("Server nicht erreichbar – bitte später noch mal"));
                            // Re-renders from local data whether or not the call succeeded, but
                            // without a refetch via devicesCard.
                            if (card.getParent() != null) render(a, card);
                        });
                    });
                })
                .setNegativeButton(L.t("Abbrechen"), null)
                .show();
    }

    /**
     * The name is inserted after translation, so the {n} placeholder must survive in every
     * translated text.
     */
    private static void confirmLogout(Activity a, LinearLayout card, String dev, String name) {
        new AlertDialog.Builder(a)
                .setTitle(L.t("Gerät abmelden?"))
                .setMessage(L.t("„{n}“ wird abgemeldet und bekommt keine Nachrichten mehr. Beim nächsten Start werden dort alle Daten gelöscht.").replace("{n}", name))
                .setPositiveButton(L.t("Abmelden"), (d, w) -> Vault.IO.execute(() -> {
                    boolean ok = false;
                    try { NetEngine.get(a).logoutDevice(dev); ok = true; }
                    catch (Exception ignored) { }
                    final boolean good = ok;
                    a.runOnUiThread(() -> {
                        Ui.toast(a, L.t(good ? "Gerät abgemeldet" : "Server nicht erreichbar – bitte später noch mal"));
                        // Unlike pickLoc, this calls devicesCard, so the list is refetched after a
                        // logout.
                        if (card.getParent() != null) devicesCard(a, card);
                    });
                }))
                .setNegativeButton(L.t("Abbrechen"), null)
                .show();
    }
}
