/*
 * Opens a dialog that pairs two phones by a simultaneous bump, detected by the motion sensor or a
 * button tap, and writes a URI to NFC stickers. start builds the dialog and arms the server every
 * 90 seconds. Each accepted bump becomes a background POST to /room/bump, followed by up to five
 * GET polls, and the result returns to the UI thread as a tappable profile entry. Single-element
 * arrays hold the flags that the sensor listener, worker threads and dismiss listener share.
 * nfcWrite turns on reader mode under a dialog and writes or formats the first tag it sees.
 */
package de.brivoto.nahbar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.function.LongConsumer;

import org.json.JSONObject;

/**
 * Anstossen: Zwei Handys finden sich ueber einen gleichzeitigen Stoss, den der
 * Bewegungssensor erkennt, oder ueber einen gleichzeitigen Tipp auf den Knopf.
 * Dazu das Beschreiben von NFC-Aufklebern.
 */
final class Bump {
    private Bump() {}

    /**
     * A sample counts as a bump when the length of its acceleration vector, with gravity removed,
     * is above this value.
     */
    private static final float LIMIT = 13f; // m/s² ueber der Ruhebeschleunigung

    static void start(Activity act) {
        Handler ui = new Handler(Looper.getMainLooper());
        NetEngine io = NetEngine.get(act);
        LinearLayout body = Ui.column(act);
        int p = Ui.dp(act, 22);
        body.setPadding(p, Ui.dp(act, 4), p, 0);
        TextView intro = Ui.text(act, L.t("Haltet eure Handys gut fest und stoßt "
                        + "sie sanft aneinander. Wer das im selben Moment macht, findet sich – auch zwischen iPhone und Android."),
                14, Ui.TEXT, Ui.REGULAR);
        intro.setLineSpacing(0, 1.2f);
        body.addView(intro);
        TextView status = Ui.text(act, L.t("Starte …"), 15, Ui.TEXT,
                Ui.MEDIUM);
        body.addView(status, Ui.margins(Ui.lp(-1, -2), 0, Ui.dp(act, 12), 0, 0));
        LinearLayout found = Ui.column(act);
        body.addView(found, Ui.margins(Ui.lp(-1, -2), 0, Ui.dp(act, 6), 0, 0));
        TextView tap = Ui.button(act, "👆 " + L.t("Ohne Sensor: beide gleichzeitig "
                        + "hier tippen"), 1);
        body.addView(tap, Ui.margins(Ui.lp(-1, -2), 0, Ui.dp(act, 12), 0, 0));
        body.addView(Ui.text(act, L.t("Wer dich so findet, sieht dein Profil 20 "
                        + "Minuten lang, auch wenn du unsichtbar bist."),
                12, Ui.TEXT3, Ui.REGULAR), Ui.margins(Ui.lp(-1, -2), 0, Ui.dp(act, 10), 0, 0));
        ScrollView sv = new ScrollView(act);
        sv.addView(body);
        AlertDialog dlg = new AlertDialog.Builder(act)
                .setTitle("🤜🤛 " + L.t("Anstoßen")).setView(sv)
                .setNegativeButton(L.t("Fertig"), null).create();
        // Single-element arrays let the lambdas below change these values: gone becomes true on
        // dismiss, open blocks a second lookup while one is running, and lastBump holds the time
        // of the last accepted bump.
        boolean[] gone = {false};
        boolean[] open = {false};
        long[] lastBump = {0};
        // Arms on a background thread to keep network I/O off the main thread, then reschedules
        // itself every 90 seconds until dismissal. Errors are ignored, so one failed call does not
        // end the cycle.
        Runnable rearm = new Runnable() {
            @Override public void run() {
                if (gone[0]) return;
                // Regelmaessig erneut als bereit melden.
                new Thread(() -> {
                    try { io.api("POST", "/room/bump", new JSONObject().put("arm", 1)); }
                    catch (Exception ignored) {}
                }, "rangr-anstossen-bereit").start();
                ui.postDelayed(this, 90_000);
            }
        };
        // Both the sensor path and the tap listener call this on the UI thread, so the checks and
        // updates of open and lastBump do not race.
        LongConsumer bumped = ts -> {
            // Bumps within 1500 ms of the last accepted one are dropped, so one shake that crosses
            // LIMIT several times starts a single lookup. For example, a bump accepted at 10000
            // makes one at 11200 ignored, while one at 11600 is accepted.
            if (gone[0] || open[0] || ts - lastBump[0] < 1500) return;
            lastBump[0] = ts; open[0] = true;
            try { Vibrator v = act.getSystemService(Vibrator.class);
                if (v != null) v.vibrate(VibrationEffect.createOneShot(60, -1));
            } catch (Exception ignored) {}
            status.setText("💥 " + L.t("Stoß erkannt – suche …"));
            new Thread(() -> {
                String text; JSONObject hit = null;
                try {
                    // ago tells the server how many milliseconds passed between the bump and this
                    // request, which covers thread start and queueing.
                    JSONObject r = io.api("POST", "/room/bump",
                            new JSONObject().put("ago", System.currentTimeMillis() - ts));
                    // When amb is 1 the user is asked to retry and no polling happens.
                    if (r.optInt("amb") == 1)
                        text = L.t("Mehrere haben gleichzeitig angestoßen. Versucht es noch einmal.");
                    else {
                        hit = r.optJSONObject("hit");
                        // Polls up to five more times, 700 ms apart (about 3.5 s), and stops early
                        // on a hit or once the dialog is gone.
                        for (int i = 0; hit == null && i < 5 && !gone[0]; i++) {
                            Thread.sleep(700);
                            hit = io.api("GET", "/room/bump", null).optJSONObject("hit");
                        }
                        text = hit != null ? "✅ " + L.t("Gefunden!")
                                : L.t("Niemand gefunden. Stoßt noch einmal an – "
                                + "beide müssen „Anstoßen“ offen haben.");
                    }
                } catch (Exception e) {
                    text = L.t("Hat nicht geklappt") + ": " + e.getMessage();
                }
                // The id is taken from the hit, recorded with markMet and resolved to a name while
                // still on the worker thread, before the UI post.
                String id = hit == null ? null : hit.optString("id", null);
                if (id != null) RoomScan.markMet(act, id);
                String name = id == null ? null : Friends.nameOf(act, id);
                final String msg = text, fid = id, fname = name;
                ui.post(() -> {
                    // open is cleared even after dismissal so the flag never stays set; only the
                    // view updates are skipped.
                    open[0] = false;
                    if (gone[0]) return;
                    status.setText(msg);
                    // Without a match only the status changes, and any earlier entry stays in the
                    // list.
                    if (fid == null) return;
                    // A new match replaces the earlier entry; tapping it closes the dialog before
                    // opening the profile.
                    found.removeAllViews();
                    TextView person = Ui.text(act, "🤝  " + fname, 17,
                            Ui.PETROL_LIGHT, Ui.MEDIUM);
                    person.setPadding(0, Ui.dp(act, 10), 0, Ui.dp(act, 10));
                    person.setOnClickListener(v -> {
                        dlg.dismiss();
                        act.startActivity(new Intent(act, ProfileActivity.class)
                                .putExtra("id", fid));
                    });
                    found.addView(person);
                });
            }, "rangr-anstossen").start();
        };
        SensorManager sm = act.getSystemService(SensorManager.class);
        Sensor lin = sm == null ? null : sm.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
        Sensor acc = sm == null ? null : sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // grav holds a low-pass estimate of gravity for the raw accelerometer; grav0 seeds it from
        // the first sample so the filter does not start at zero.
        float[] grav = new float[3]; boolean[] grav0 = {false};
        SensorEventListener al = new SensorEventListener() {
            @Override public void onSensorChanged(SensorEvent e) {
                float x = e.values[0], y = e.values[1], z = e.values[2];
                // Only raw accelerometer values still contain gravity; linear-acceleration values
                // are used as delivered.
                if (e.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                    if (!grav0[0]) { grav[0] = x; grav[1] = y; grav[2] = z; grav0[0] = true; }
                    // Each sample moves the estimate 10% toward the reading. With an estimate of
                    // 9.8 and a reading of 30 it becomes 11.82, which leaves 18.18 on that axis,
                    // above LIMIT.
                    grav[0] = 0.9f * grav[0] + 0.1f * x;
                    grav[1] = 0.9f * grav[1] + 0.1f * y;
                    grav[2] = 0.9f * grav[2] + 0.1f * z;
                    x -= grav[0]; y -= grav[1]; z -= grav[2];
                }
                if (Math.sqrt(x * x + y * y + z * z) > LIMIT) {
                    long ts = System.currentTimeMillis();
                    // The timestamp is taken here but bumped runs through the ui handler, like the
                    // tap path.
                    ui.post(() -> bumped.accept(ts));
                }
            }
            @Override public void onAccuracyChanged(Sensor s, int a) {}
        };
        // Prefers the linear-acceleration sensor and falls back to the raw accelerometer.
        Sensor use = lin != null ? lin : acc;
        tap.setOnClickListener(v -> bumped.accept(System.currentTimeMillis()));
        // Dismissal stops rearm rescheduling and sensor delivery; gone also makes running threads,
        // polls and posted bumps end early.
        dlg.setOnDismissListener(d -> {
            gone[0] = true; ui.removeCallbacks(rearm);
            if (sm != null) sm.unregisterListener(al);
        });
        dlg.show();
        // Arms immediately after show; rearm then keeps repeating itself.
        rearm.run();
        // When no sensor exists or registration fails, the status points to the tap button, which
        // works in both cases.
        if (use != null && sm.registerListener(al, use, SensorManager.SENSOR_DELAY_GAME)) {
            status.setText("🤜 " + L.t("Bereit. Jetzt anstoßen!"));
        } else {
            status.setText(L.t("Kein Bewegungssensor erlaubt – tippt "
                    + "stattdessen beide gleichzeitig auf den Knopf."));
        }
    }

    /** NFC: Beschreibt einen Aufkleber mit der uebergebenen Adresse. */
    static void nfcWrite(Activity act, String uri) {
        // Without an adapter only a toast appears. When NFC is off, a dialog offers the system NFC
        // settings and nothing is written.
        NfcAdapter na = NfcAdapter.getDefaultAdapter(act);
        if (na == null) { Ui.toast(act, L.t("Dieses Handy hat kein NFC.")); return; }
        if (!na.isEnabled()) {
            new AlertDialog.Builder(act)
                    .setMessage(L.t("NFC ist ausgeschaltet. Schalte es in den "
                            + "Einstellungen ein und versuche es dann noch einmal."))
                    .setPositiveButton(L.t("Einstellungen"),
                            (d, w) -> act.startActivity(new Intent(Settings.ACTION_NFC_SETTINGS)))
                    .setNegativeButton(L.t("Abbrechen"), null).show();
            return;
        }
        AlertDialog dlg = new AlertDialog.Builder(act)
                .setTitle("📲 " + L.t("Auf NFC-Aufkleber schreiben"))
                .setMessage(L.t("Halte den Aufkleber jetzt hinten ans Handy …"))
                .setNegativeButton(L.t("Abbrechen"), null).create();
        // Reader mode ends whenever the dialog closes, whether by cancel or after a write; errors
        // here are ignored.
        dlg.setOnDismissListener(d -> {
            try { na.disableReaderMode(act); } catch (Exception ignored) {}
        });
        dlg.show();
        // The message holds a single URI record, built once and written to whichever tag is
        // presented.
        NdefMessage msg = new NdefMessage(NdefRecord.createUri(uri));
        na.enableReaderMode(act, tag -> {
            String result;
            try {
                // A formatted tag is checked for write access and for a maximum size that fits the
                // encoded message before writing; close runs even when a write throws.
                Ndef ndef = Ndef.get(tag);
                if (ndef != null) {
                    ndef.connect();
                    try {
                        if (!ndef.isWritable()) result = L.t("Der Aufkleber ist schreibgeschützt.");
                        else if (ndef.getMaxSize() < msg.toByteArray().length)
                            result = L.t("Der Aufkleber ist zu klein.");
                        else { ndef.writeNdefMessage(msg); result = null; }
                    } finally { ndef.close(); }
                } else {
                    // An unformatted tag is formatted and filled with the message in one step.
                    NdefFormatable fmt = NdefFormatable.get(tag);
                    if (fmt == null) result = L.t("Dieser Aufkleber lässt sich nicht beschreiben.");
                    else { fmt.connect(); try { fmt.format(msg); } finally { fmt.close(); } result = null; }
                }
            } catch (Exception e) {
                result = L.t("Hat nicht geklappt") + ": " + e.getMessage();
            }
            // result stays null only when a write or format succeeded.
            String fin = result == null ? "✅ " + L.t("Aufkleber beschrieben") : result;
            // The tag callback is not on the UI thread, so dismissing and the toast are posted to
            // it; dismissing also ends reader mode.
            act.runOnUiThread(() -> { dlg.dismiss(); Ui.toast(act, fin); });
        }, NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B
                | NfcAdapter.FLAG_READER_NFC_F | NfcAdapter.FLAG_READER_NFC_V, null);
    }
}
