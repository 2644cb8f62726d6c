/*
 * Shows the device's mailbox role: connection state, received and forwarded activity, waiting
 * envelopes per sibling device, and the delete-after-forwarding switch. changed() rebuilds the
 * whole content on each resume and on each Bus notification while the screen is resumed. It reads
 * Mailbox, Devices and NetEngine. Turning the role off first goes through a dialog and then an
 * unlock step. The result arrives in onActivityResult, which calls turnOff to clear the role,
 * restart the normal engines and open MainActivity.
 */
package de.brivoto.nahbar;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

/**
 * Die Briefkasten-Ansicht: was das Gerät gerade tut, und wie viele Nachrichten
 * für jedes eigene Gerät warten.
 */
public class MailboxActivity extends Activity implements Bus.L {

    /**
     * The container inside the scroll view that changed() empties and refills each time.
     */
    private LinearLayout box;

    private int dp(float v) { return Ui.dp(this, v); }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        LinearLayout root = Ui.column(this);
        root.setBackgroundColor(Ui.BG);
        ScrollView sv = new ScrollView(this);
        box = Ui.column(this);
        box.setPadding(dp(20), dp(24), dp(20), dp(24));
        sv.addView(box);
        // Weight 1 with zero height lets the scroll view fill the space left in the column.
        root.addView(sv, Ui.lp(-1, 0, 1));
        Ui.edgeToEdge(this, root);
        setContentView(root);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Ist die Rolle aus, zurück zur normalen Ansicht.
        if (!Mailbox.on(this)) {
            startActivity(new android.content.Intent(this, MainActivity.class));
            finish();
            return;
        }
        // The listener is registered only while resumed and removed in onPause. The direct
        // changed() call makes the content current straight away.
        Bus.add(this);
        changed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Bus.remove(this);
    }

    /**
     * Back sends the task to the background instead of leaving the mailbox screen.
     */
    @Override
    public void onBackPressed() { moveTaskToBack(true); }

    @Override
    public void changed() {
        // Clearing first keeps repeated Bus notifications from stacking duplicate views.
        box.removeAllViews();

        TextView h = Ui.text(this, "📮 " + L.t("Rangr-Briefkasten"), 26, Ui.TEXT, Ui.BOLD);
        box.addView(h);

        boolean online = NetEngine.get(this).active();
        box.addView(Ui.text(this, (online ? "● " : "○ ")
                        + L.t(online ? "Angemeldet, holt Nachrichten ab" : "Gerade keine Verbindung zum Server"),
                15, online ? 0xFF34D399 : 0xFFF87171, Ui.MEDIUM),
                Ui.margins(Ui.lp(-2, -2), 0, dp(10), 0, 0));

        TextView info = Ui.text(this,
                L.t("Dieses Gerät sammelt Nachrichten, wenn deine anderen Geräte offline sind, und gibt sie verschlüsselt weiter. Es zeigt keine Inhalte, sendet nichts und meldet nie deinen Standort. Am besten am Ladegerät und im WLAN lassen."),
                14, Ui.TEXT2, Ui.REGULAR);
        info.setLineSpacing(0, 1.2f);
        box.addView(info, Ui.margins(Ui.lp(-1, -2), 0, dp(12), 0, 0));

        // Stand der Dinge
        LinearLayout stats = Ui.card(this);
        stats.addView(Ui.label(this, L.t("Stand")));
        long in = Mailbox.lastIn(this), out = Mailbox.lastOut(this);
        // A stored timestamp of 0 means nothing has arrived yet, so only the count is shown.
        stats.addView(row(L.t("Angenommen"), Mailbox.countIn(this) + (in > 0 ? " · " + L.t("zuletzt") + " " + Ui.ago(in) : "")));
        stats.addView(row(L.t("Zuletzt weitergegeben"), out > 0 ? Ui.ago(out) : L.t("noch nie")));
        // Wer wartet: Umschläge zählen nach Zielgerät.
        java.util.Map<String, Integer> waiting = new java.util.HashMap<>();
        // Each queued item adds 1 to every target device it lists. An item for devices A and B
        // counts once for each.
        for (Devices.Item it : Devices.queue(this))
            for (String to : it.to) waiting.merge(to, 1, Integer::sum);
        org.json.JSONArray list = Devices.items(this);
        java.util.List<String> sib = Devices.siblings(this);
        // Only entries whose dev is among the siblings get a row. A device with no queued items
        // shows 0, and a blank name gets a placeholder.
        for (int i = 0; i < list.length(); i++) {
            org.json.JSONObject o = list.optJSONObject(i);
            if (o == null || !sib.contains(o.optString("dev"))) continue;
            Integer n = waiting.get(o.optString("dev"));
            String name = o.optString("n", "").trim();
            if (name.isEmpty()) name = L.t("Unbekanntes Gerät");
            stats.addView(row(name, L.t("{n} warten").replace("{n}", String.valueOf(n == null ? 0 : n))));
        }
        box.addView(stats, Ui.margins(Ui.lp(-1, -2), 0, dp(16), 0, 0));

        // Nach der Weitergabe löschen (Standard an; aus = verschlüsselter
        // Sicherungsort).
        LinearLayout loop = Ui.card(this);
        LinearLayout loopRow = Ui.row(this);
        loopRow.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout loopTx = Ui.column(this);
        loopTx.addView(Ui.text(this, L.t("Nach Weitergabe löschen"), 16, Ui.TEXT, Ui.MEDIUM));
        loopTx.addView(Ui.text(this, L.t("An: gelöscht, sobald alle deine Geräte es haben. Aus: bleibt verschlüsselt hier als Sicherung."),
                13, Ui.TEXT2, Ui.REGULAR));
        loopRow.addView(loopTx, Ui.lp(0, -2, 1));
        Switch del = new Switch(this);
        Ui.tintSwitch(del);
        // The initial state is set before the listener is attached, so filling in the switch does
        // not write the preference back.
        del.setChecked(Mailbox.deleteAfter(this));
        del.setOnCheckedChangeListener((s, checked) -> Mailbox.setDeleteAfter(this, checked));
        loopRow.addView(del);
        loop.addView(loopRow);
        box.addView(loop, Ui.margins(Ui.lp(-1, -2), 0, dp(12), 0, 0));

        TextView off = Ui.button(this, L.t("Briefkasten ausschalten"), 1);
        off.setOnClickListener(v -> confirmOff());
        box.addView(off, Ui.margins(Ui.lp(-1, -2), 0, dp(18), 0, 0));
    }

    /**
     * Label on the left, taking the free width by weight; value on the right.
     */
    private LinearLayout row(String a, String c) {
        LinearLayout l = Ui.row(this);
        l.setPadding(0, dp(6), 0, dp(2));
        l.addView(Ui.text(this, a, 14, Ui.TEXT2, Ui.REGULAR), Ui.lp(0, -2, 1));
        l.addView(Ui.text(this, c, 14, Ui.TEXT, Ui.MEDIUM));
        return l;
    }

    /** Ausschalten erst nach Entsperren – mit der App-PIN oder, falls eingerichtet,
     *  mit der Gerätesperre. */
    private static final int REQ_UNLOCK = 41;

    /**
     * The order is: the app PIN through LockActivity in confirm mode if the app lock is on,
     * otherwise the secure device credential, and only if neither applies the role is switched off
     * directly.
     */
    private void unlockThenOff() {
        if (Lock.enabled(this)) {
            startActivityForResult(new android.content.Intent(this, LockActivity.class)
                    .putExtra(LockActivity.EXTRA_CONFIRM, true), REQ_UNLOCK);
            return;
        }
        android.app.KeyguardManager km =
                (android.app.KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        // If there is no secure keyguard or no intent is returned, gate stays null and the role is
        // switched off without a prompt.
        android.content.Intent gate = (km != null && km.isKeyguardSecure())
                ? km.createConfirmDeviceCredentialIntent(
                        L.t("Briefkasten ausschalten?"),
                        L.t("Zum Ausschalten bitte entsperren."))
                : null;
        if (gate != null) startActivityForResult(gate, REQ_UNLOCK);
        else turnOff();
    }

    @Override
    protected void onActivityResult(int req, int res, android.content.Intent data) {
        super.onActivityResult(req, res, data);
        // A cancelled or failed unlock leaves the role on.
        if (req == REQ_UNLOCK && res == RESULT_OK) turnOff();
    }

    private void turnOff() {
        // Saves the new state, marks it pending for the server and sends it from a background
        // thread.
        Mailbox.set(this, false);
        // Sofort wieder als gewöhnliches Gerät funken und zurück zur Hauptansicht.
        BleEngine.get(this).start();
        NetEngine.get(this).kick();
        startActivity(new android.content.Intent(this, MainActivity.class));
        finish();
    }

    private void confirmOff() {
        // The dialog comes before any unlock. Cancel only closes it.
        new AlertDialog.Builder(this)
                .setTitle(L.t("Briefkasten ausschalten?"))
                .setMessage(L.t("Danach ist das wieder ein normales Gerät mit deinem Konto. Willst du es nicht mehr nutzen, melde es danach unter „Angemeldete Geräte\u201c ab."))
                .setPositiveButton(L.t("Ausschalten"), (d, w) -> unlockThenOff())
                .setNegativeButton(L.t("Abbrechen"), null)
                .show();
    }
}
