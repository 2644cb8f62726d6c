/*
 * Records voice messages in a modal dialog and plays stored ones back, one at a time. record
 * starts MediaRecorder on a cache file and runs a 250 ms tick on the main looper to update the
 * timer. Send, or reaching the limit, stops the recorder, checks duration and size, and passes the
 * bytes to Done; Discard stops and deletes the file. toggle loads the media from Vault on Vault.IO
 * into a cache file, then starts a MediaPlayer on the main thread. The static player and playing
 * hold the current playback, and Bus.post announces each change.
 */
package de.brivoto.nahbar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Locale;

/** Sprachnachricht aufnehmen und abspielen. Aufnahmen legen wir als AAC in
 *  MPEG_4 ab, höchstens 90 s. */
final class Voice {

    /** Aufnahme-Grenze. */
    static final int MAX_MS = 90_000;
    /** Größte zulässige Aufnahme in Bytes. */
    static final int MAX_BYTES = 310 * 1024;

    private Voice() {}

    /** "m:ss" → Millisekunden; unlesbare Eingabe → 0. */
    static int parse(String s) {
        // "1:05" → 65000. A missing colon, a null string or a non-number ends as 0.
        try {
            String[] p = s.split(":");
            return (Integer.parseInt(p[0].trim()) * 60 + Integer.parseInt(p[1].trim())) * 1000;
        } catch (Exception e) { return 0; }
    }

    static String fmt(int ms) {
        // Rounds to the nearest second, with at least 1 s. Examples: 0 → "0:01", 1499 → "0:01",
        // 59600 → "1:00". The fixed locale keeps the digits stable.
        int s = Math.max(1, (ms + 500) / 1000);
        return String.format(Locale.GERMANY, "%d:%02d", s / 60, s % 60);
    }

    /**
     * Receives the recorded file bytes and the duration, clamped to MAX_MS.
     */
    interface Done { void on(byte[] m4a, int durationMs); }

    /** Hält die Aufnahme am Leben, bis sie gesendet oder verworfen ist. */
    static void record(Activity act, Done done) {
        // The file name is fixed, so the old file is deleted first, before recording starts.
        File tmp = new File(act.getCacheDir(), "voice_rec.m4a");
        //noinspection ResultOfMethodCallIgnored
        tmp.delete();

        MediaRecorder rec;
        // rec is not definitely assigned inside the catch block, so made holds the same recorder
        // there for release.
        MediaRecorder made = null;
        try {
            // From Android S on, the recorder is built with the context constructor.
            rec = made = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? new MediaRecorder(act)
                    : new MediaRecorder();
            rec.setAudioSource(MediaRecorder.AudioSource.MIC);
            rec.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            rec.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            rec.setAudioChannels(1);
            rec.setAudioSamplingRate(22050);
            // Mono AAC at 20000 bit/s: 90 s of audio data is about 225000 bytes, under MAX_BYTES
            // (317440).
            rec.setAudioEncodingBitRate(20000);
            // The recorder stops writing by itself at the limit; the tick sends at the same limit.
            rec.setMaxDuration(MAX_MS);
            rec.setOutputFile(tmp.getAbsolutePath());
            rec.prepare();
            rec.start();
        } catch (Exception e) {
            // On failure no dialog is shown; only the toast appears.
            if (made != null) made.release();
            Ui.toast(act, L.t("Mikrofon lässt sich gerade nicht starten"));
            return;
        }
        long started = System.currentTimeMillis();
        // One-element arrays let the lambdas below change the flag and reach the dialog.
        final boolean[] stopped = {false};

        LinearLayout box = Ui.column(act);
        box.setGravity(Gravity.CENTER);
        box.setPadding(Ui.dp(act, 20), Ui.dp(act, 18), Ui.dp(act, 20), Ui.dp(act, 6));
        final TextView dot = Ui.text(act, "🔴", 34, Ui.TEXT, Ui.REGULAR);
        dot.setGravity(Gravity.CENTER);
        box.addView(dot);
        final TextView lbl = Ui.text(act, "0:00", 26, Ui.TEXT, Ui.BOLD);
        lbl.setGravity(Gravity.CENTER);
        box.addView(lbl);
        TextView cap = Ui.text(act, L.t("Höchstens ") + (MAX_MS / 1000) + L.t(" Sekunden"), 13, Ui.TEXT2, Ui.REGULAR);
        cap.setGravity(Gravity.CENTER);
        box.addView(cap);

        final Handler ui = new Handler(Looper.getMainLooper());
        final AlertDialog[] holder = new AlertDialog[1];
        // Stopp und Freigabe sind EIN Vorgang mit eigenem Guard, damit sie nur
        // einmal laufen, egal welcher Knopf zuerst kommt.
        final Runnable stop = () -> {
            if (stopped[0]) return;
            stopped[0] = true;
            // stop() can throw a RuntimeException, e.g. when nothing usable was recorded; it is
            // ignored so release still runs.
            try { rec.stop(); } catch (RuntimeException ignored) {}
            rec.release();
        };
        Runnable tick = new Runnable() {
            @Override public void run() {
                if (stopped[0]) return;
                long ms = System.currentTimeMillis() - started;
                lbl.setText(fmt((int) ms).replace("0:00", "0:01")); // ab Sekunde 1 zählen
                // Blinks the dot every 500 ms while the tick runs every 250 ms.
                dot.setAlpha(ms / 500 % 2 == 0 ? 1f : 0.3f);
                if (ms >= MAX_MS) {
                    // Grenze erreicht → automatisch senden.
                    if (holder[0] != null) holder[0].getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                    return;
                }
                // Reschedules until stop has run.
                ui.postDelayed(this, 250);
            }
        };
        // Not cancelable, so only Send or Discard closes it, and both run stop.
        holder[0] = new AlertDialog.Builder(act)
            .setTitle(L.t("🎤 Sprachnachricht"))
            .setView(box)
            .setCancelable(false)
            .setPositiveButton(L.t("Senden"), (d, w) -> {
                // Dauer VOR dem Freigeben lesen – stop() räumt auf.
                int ms = (int) Math.min(MAX_MS, System.currentTimeMillis() - started);
                // The duration is clamped to MAX_MS, e.g. 91200 ms → 90000.
                stop.run();
                // Recordings under 700 ms are rejected.
                if (ms < 700) {
                    Ui.toast(act, L.t("Zu kurz – zum Aufnehmen einfach sprechen und dann „Senden“"));
                    return;
                }
                try {
                    byte[] m4a = read(tmp);
                    //noinspection ResultOfMethodCallIgnored
                    tmp.delete();
                    // Fewer than 100 bytes counts as a failed recording, and more than MAX_BYTES
                    // is also rejected.
                    if (m4a.length < 100 || m4a.length > MAX_BYTES) {
                        Ui.toast(act, L.t("Aufnahme fehlgeschlagen"));
                        return;
                    }
                    done.on(m4a, ms);
                } catch (Exception e) {
                    Ui.toast(act, L.t("Aufnahme fehlgeschlagen"));
                }
            })
            .setNegativeButton(L.t("Verwerfen"), (d, w) -> { stop.run(); tmp.delete(); })
            .show();
        // The first tick runs right after the dialog is shown.
        ui.post(tick);
    }

    private static byte[] read(File f) throws Exception {
        // The array is sized from the file length; if the stream ends early, the rest stays zero.
        byte[] out = new byte[(int) f.length()];
        try (FileInputStream in = new FileInputStream(f)) {
            int off = 0;
            while (off < out.length) {
                int n = in.read(out, off, out.length - off);
                if (n < 0) break;
                off += n;
            }
        }
        return out;
    }

    // Wiedergabe

    static volatile String playing;  // message.uid der laufenden Wiedergabe
    /**
     * player is the active MediaPlayer or null. playing is volatile so other threads see the
     * current uid.
     */
    private static MediaPlayer player;
    /**
     * Bumped by each toggle that starts a load, so a load that finishes after a newer toggle is
     * dropped.
     */
    private static int request;

    /**
     * False while nothing plays, since playing is then null.
     */
    static boolean isPlaying(Msg m) { return m.uid.equals(playing); }

    static void toggle(Context ctx, Msg m) {
        // Tapping the playing message stops it; any other message first stops the current
        // playback.
        if (isPlaying(m)) { stop(ctx); return; }
        stop(ctx);
        if (m.media == null || !Vault.exists(ctx, m.media)) {
            Ui.toast(ctx, L.t("Sprachnachricht nicht mehr vorhanden")); return;
        }
        // Laden auf dem Vault-IO-Strang, Abspielen auf dem Haupt-Thread.
        final int req = ++request;
        // Vault data is written to a single cache file, which stop deletes.
        Vault.IO.execute(() -> {
            try {
                File out = new File(ctx.getCacheDir(), "voice_play.m4a");
                try (FileOutputStream o = new FileOutputStream(out)) {
                    o.write(Vault.load(ctx, m.media));
                }
                new Handler(Looper.getMainLooper()).post(() -> {
                    // Skips playback if another toggle started a load since this one.
                    if (req != request) return;
                    try {
                        MediaPlayer p = new MediaPlayer();
                        p.setDataSource(out.getAbsolutePath());
                        // At the end of the track, stop releases the player, clears the state and
                        // deletes the file.
                        p.setOnCompletionListener(mp -> stop(ctx));  // Ende → stoppen
                        p.prepare();
                        p.start();
                        // player and playing are set only after start succeeds, then listeners are
                        // notified.
                        player = p;
                        playing = m.uid;
                        Bus.post();
                    } catch (Exception e) {
                        Ui.toast(ctx, L.t("Abspielen nicht möglich"));
                    }
                });
            } catch (Exception e) {
                // Load failures are reported on the main thread.
                new Handler(Looper.getMainLooper()).post(() ->
                        Ui.toast(ctx, L.t("Abspielen nicht möglich")));
            }
        });
    }

    /**
     * Releases any player. The file is deleted and Bus notified only if something was playing, so
     * a repeat call does nothing.
     */
    static void stop(Context ctx) {
        if (player != null) {
            try { player.stop(); } catch (RuntimeException ignored) {}
            player.release(); player = null;
        }
        if (playing != null) {
            playing = null;
            new File(ctx.getCacheDir(), "voice_play.m4a").delete();
            Bus.post();
        }
    }
}
