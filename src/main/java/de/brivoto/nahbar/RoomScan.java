/*
 * Runs a 20-second proximity scan. Each device fetches a 32-bit token from the server and
 * repeatedly plays it as a sequence of tones between 18000 and 19800 Hz, while recording the
 * microphone and decoding the tokens of other devices. A worker thread drives the timing, the
 * beeps, the polling and the progress dialog. A second thread reads the microphone and feeds both
 * the Decoder and a 22-second float buffer used for a coarse audio fingerprint. Every 2 seconds
 * ask reports newly heard tokens to the server and adds a row for each profile returned; the
 * static running flag blocks a second scan while one is active.
 */
package de.brivoto.nahbar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * „Wer ist im Raum?“: Jedes Gerät spielt sein Server-Token als kurze Tonfolge
 * (18–19,8 kHz) ab und hört gleichzeitig mit. Gehörte Tokens, WLAN-Hashes und
 * ein grober Audio-Fingerabdruck gehen an den Server; die Treffer werden im
 * Dialog angezeigt.
 */
final class RoomScan {

    private static final int SAMPLE_RATE_HZ = 48_000;
    private static final int BASE_FREQ_HZ = 18_000;
    private static final int FREQ_STEP_HZ = 200;
    /**
     * 0.05 s at 48000 Hz gives 2400 samples per symbol; the Decoder's slot length is derived from
     * this.
     */
    private static final double SYMBOL_SECONDS = 0.05;   // 2400 Samples
    /**
     * Sync symbols 8 and 9 map to 19600 and 19800 Hz, above the data range 0–7 (18000–19400 Hz),
     * so the decoder rejects any data symbol that lands on a sync band.
     */
    private static final int SYNC_START_SYMBOL = 8;      // erstes Sync-Symbol
    private static final int SYNC_END_SYMBOL = 9;        // zweites Sync-Symbol
    /**
     * 14 symbols × 3 bits = 42 bits; only 40 carry the 4 token bytes plus the CRC byte, and the
     * last 2 bits are always zero.
     */
    private static final int PAYLOAD_SYMBOLS = 14;       // je 3 Bit: 32 Bit Token + CRC8
    /**
     * Scan length in seconds; also sets the progress bar maximum and the no-beep cutoff one second
     * before the end.
     */
    private static final int SECS = 20;
    /**
     * Request code passed to requestPermissions when the microphone permission is missing.
     */
    static final int REQ_MIC = 4712;

    /**
     * Written by the main thread in start and cleared by the worker thread, so it is volatile; the
     * recording loop also checks it.
     */
    private static volatile boolean running;

    private RoomScan() {}

    /** CRC8 (poly 0x07) über die übertragenen Datenbytes. */
    private static int crc(int[] bytes, int n) {
        // MSB-first CRC with initial value 0; masking with 0xff after each shift keeps c within
        // one byte.
        int c = 0;
        for (int i = 0; i < n; i++) {
            c ^= bytes[i];
            for (int bit = 0; bit < 8; bit++) {
                c = (((c & 0x80) != 0) ? ((c << 1) ^ 0x07) : (c << 1)) & 0xff;
            }
        }
        return c;
    }

    /** Symbolfolge: Sync 8 und 9, dann 14 Datensymbole (0-7, je 3 Bit) aus Token und CRC8. */
    private static int[] symbols(long token) {
        // The token is split big-endian into bytes 0–3, and byte 4 holds the CRC over those four
        // bytes.
        int[] bytes = new int[5];
        bytes[0] = (int) ((token >>> 24) & 0xff);
        bytes[1] = (int) ((token >>> 16) & 0xff);
        bytes[2] = (int) ((token >>> 8) & 0xff);
        bytes[3] = (int) (token & 0xff);
        bytes[4] = crc(bytes, 4);
        // The array holds 42 bits but the loop fills only 40, so the last symbol comes from
        // bits[39] alone and is always 0 or 4.
        int[] bits = new int[PAYLOAD_SYMBOLS * 3];
        for (int i = 0, k = 0; i < bytes.length; i++) {
            for (int b = 7; b >= 0; b--) {
                bits[k++] = (bytes[i] >> b) & 1;
            }
        }
        int[] out = new int[2 + PAYLOAD_SYMBOLS];
        out[0] = SYNC_START_SYMBOL;
        out[1] = SYNC_END_SYMBOL;
        for (int i = 0; i < PAYLOAD_SYMBOLS; i++) {
            // Three bits form one symbol, first bit highest; for example bits 1,0,1 give symbol 5,
            // which frame turns into 19000 Hz.
            out[i + 2] = (bits[i * 3] << 2) | (bits[i * 3 + 1] << 1) | bits[i * 3 + 2];
        }
        return out;
    }

    private static short[] frame(long token) {
        // symLen is 2400 samples and ramp is 288 samples (6 ms).
        int symLen = (int) Math.round(SAMPLE_RATE_HZ * SYMBOL_SECONDS);
        int ramp = (int) Math.round(SAMPLE_RATE_HZ * 0.006);
        int[] syms = symbols(token);
        // 16 symbols × 2400 samples = 38400 samples, i.e. 0.8 s of audio per frame.
        short[] pcm = new short[syms.length * symLen];
        for (int s = 0; s < syms.length; s++) {
            double freq = BASE_FREQ_HZ + FREQ_STEP_HZ * syms[s];
            double step = freq * (2.0 * Math.PI) / SAMPLE_RATE_HZ;
            for (int n = 0; n < symLen; n++) {
                double env = 1.0;
                // Raised-cosine fade over the first and last 288 samples of every symbol; the
                // phase restarts at zero for each symbol, and the envelope near zero at the edges
                // keeps that restart from causing a jump.
                if (n < ramp) { env = 0.5 - 0.5 * Math.cos(Math.PI * n / ramp); }
                else if (n >= symLen - ramp) { env = 0.5 - 0.5 * Math.cos(Math.PI * (symLen - n) / ramp); }
                // Peak amplitude is 0.35 of 16-bit full scale.
                double v = 0.35 * env * Math.sin(n * step);
                pcm[s * symLen + n] = (short) (int) (v * Short.MAX_VALUE);
            }
        }
        return pcm;
    }

    static void start(Activity act) {
        // A scan already in progress makes further calls no-ops.
        if (running) return;
        // Without microphone permission the request is made and this call returns without starting
        // a scan.
        if (act.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            act.requestPermissions(new String[]{android.Manifest.permission.RECORD_AUDIO}, REQ_MIC);
            return;
        }
        running = true;
        Handler ui = new Handler(Looper.getMainLooper());
        LinearLayout col = Ui.column(act);
        col.setPadding(Ui.dp(act, 22), Ui.dp(act, 4), Ui.dp(act, 22), 0);
        TextView title = Ui.text(act, L.t("Starte …"), 14, Ui.TEXT, Ui.MEDIUM);
        col.addView(title);
        ProgressBar prog = new ProgressBar(act, null, android.R.attr.progressBarStyleHorizontal);
        // 20 s in 250 ms steps gives a maximum of 80, matching prgVal computed in the main loop.
        prog.setMax(SECS * 1000 / 250);
        col.addView(prog, Ui.margins(Ui.lp(-1, -2), 0, Ui.dp(act, 8), 0, 0));
        LinearLayout list = Ui.column(act);
        col.addView(list, Ui.margins(Ui.lp(-1, -2), 0, Ui.dp(act, 8), 0, 0));
        TextView hint = Ui.text(act,
                L.t("Leg das Handy frei hin. Gefunden wird nur, wer gerade auch auf „Wer ist im Raum?“ getippt hat – wer dich so findet, sieht dein Profil 20 Minuten lang.")
                        + "\n"
                        + L.t("Dazu vergleicht Rangr die Umgebungsgeräusche als groben Fingerabdruck. Es wird nichts aufgenommen, gespeichert oder verschickt, woraus man etwas heraushören könnte."),
                12, Ui.TEXT3, Ui.REGULAR);
        hint.setLineSpacing(0, 1.2f);
        col.addView(hint, Ui.margins(Ui.lp(-1, -2), 0, Ui.dp(act, 10), 0, 0));
        android.widget.ScrollView scroll = new android.widget.ScrollView(act);
        scroll.addView(col);

        // One-element array so lambdas can set it; dismissing the dialog by any route sets it,
        // which ends both the main loop and the recording loop.
        final boolean[] stop = {false};
        final AlertDialog dlg = new AlertDialog.Builder(act)
                .setTitle("\uD83D\uDD0A " + L.t("Wer ist im Raum?"))
                .setView(scroll)
                .setNegativeButton(L.t("Fertig"), null)
                .create();
        dlg.setOnDismissListener(d -> stop[0] = true);
        dlg.show();

        // Written by the recording thread through the Decoder callback and read by ask on the
        // worker thread, hence synchronized; reported and shown are used only on the worker
        // thread.
        final Set<Long> heard = Collections.synchronizedSet(new LinkedHashSet<Long>());
        final Set<Long> reported = new LinkedHashSet<>();
        final Set<String> shown = new LinkedHashSet<>();
        final NetEngine ne = NetEngine.get(act);

        new Thread(() -> {
            // Server-Uhr mitlesen (Cristian) für den Messfenster-Start
            final double offsetMs;
            final long token;
            try {
                // Cristian-style offset: server time minus the request midpoint. For example, with
                // a=1000, b=1200 and now=5000, the offset is 5000 − 1100 = 3900 ms.
                long a = System.currentTimeMillis();
                JSONObject tok = ne.api("POST", "/room/token", null);
                long b = System.currentTimeMillis();
                // Masked to an unsigned 32-bit value so it can be compared with tokens the Decoder
                // rebuilds from four bytes.
                token = tok.getLong("t") & 0xffffffffL;
                offsetMs = tok.has("now") ? tok.getLong("now") - (a + b) / 2.0 : 0;
            } catch (Exception e) {
                // On failure only the title text changes; the dialog stays open until the user
                // closes it.
                ui.post(() -> title.setText(L.t("Hat nicht geklappt") + ": " + L.t("Keine Verbindung zum Server.")));
                running = false;
                return;
            }
            // minBuf is in bytes; the recorder buffer gets at least 2 × 16384 = 32768 bytes.
            int minBuf = AudioRecord.getMinBufferSize(SAMPLE_RATE_HZ,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_FLOAT);
            AudioRecord rec;
            try {
                // The UNPROCESSED source is tried first; if it fails to initialize, it is released
                // and VOICE_RECOGNITION is used with the same format.
                rec = new AudioRecord(MediaRecorder.AudioSource.UNPROCESSED,
                        SAMPLE_RATE_HZ, AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_FLOAT, Math.max(minBuf, 16384) * 2);
                if (rec.getState() != AudioRecord.STATE_INITIALIZED) {
                    rec.release();
                    rec = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, SAMPLE_RATE_HZ,
                            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_FLOAT,
                            Math.max(minBuf, 16384) * 2);
                }
            } catch (SecurityException e) {
                // A revoked permission ends the worker thread without changing the dialog.
                running = false;
                return;
            }
            final AudioRecord recorder = rec;
            short[] frame = frame(token);
            // Static mode keeps the whole 0.8 s frame in the track buffer, sized frame.length × 2
            // bytes for 16-bit samples, so each beep is only a replay.
            AudioTrack trk = new AudioTrack.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
                    .setAudioFormat(new AudioFormat.Builder()
                            .setSampleRate(SAMPLE_RATE_HZ)
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                    .setBufferSizeInBytes(frame.length * 2)
                    .setTransferMode(AudioTrack.MODE_STATIC).build();
            // Written once here; every later beep replays this data via reloadStaticData.
            trk.write(frame, 0, frame.length);

            Decoder dec = new Decoder(t -> {
                // The microphone also hears this device's own beeps, so its own token is filtered
                // out.
                if (t != token) heard.add(t);
            });

            // WLAN-Hashes hochladen
            List<String> hashes = Fp.wlanHashes(act);
            // WLAN hashes are uploaded once per scan; a network error is ignored and the scan
            // continues.
            if (!hashes.isEmpty()) {
                try {
                    ne.api("POST", "/room/wlan",
                            new JSONObject().put("h", new org.json.JSONArray(hashes)));
                } catch (Exception ignored) {}
            }
            // Audio-Fingerprint-Puffer (22 s)
            final int FP_MAX = SAMPLE_RATE_HZ * 22;
            // 22 s × 48000 = 1,056,000 floats for the fingerprint.
            final float[] fpAudio = new float[FP_MAX];
            // Array wrappers let the lambdas update these values; fpFill also serves as the lock
            // between the recorder thread and analyzeFp.
            final int[] fpFill = {0};
            final double[] fpStart = {0};
            Thread t = new Thread(() -> {
                float[] buf = new float[4096];
                recorder.startRecording();
                // Stops when the dialog is dismissed, after the main loop sets stop, or when
                // running is cleared.
                while (!stop[0] && running) {
                    int r = recorder.read(buf, 0, buf.length, AudioRecord.READ_BLOCKING);
                    if (r <= 0) continue;
                    // The Decoder receives every chunk, including those that no longer fit in the
                    // fingerprint buffer.
                    dec.push(buf, r);
                    synchronized (fpFill) {
                        if (fpFill[0] == 0) {
                            // Estimated server time of the first buffered sample: current time
                            // plus the clock offset, minus the chunk length. For r=4096 that is
                            // about 85.3 ms.
                            fpStart[0] = System.currentTimeMillis() + offsetMs - r * 1000.0 / SAMPLE_RATE_HZ;
                        }
                        // Once the buffer is full, room is 0 and no more samples are copied.
                        int room = FP_MAX - fpFill[0];
                        System.arraycopy(buf, 0, fpAudio, fpFill[0], Math.min(r, room));
                        fpFill[0] += Math.min(r, room);
                    }
                }
            }, "rangr-raum-hoeren");
            t.start();

            // Audio-Fingerprint berechnen und an den Server melden
            final Runnable analyzeFp = () -> {
                Fp.R fp;
                synchronized (fpFill) {
                    // Requires at least 6 s, i.e. 288000 samples, before a fingerprint is
                    // computed.
                    if (fpFill[0] < SAMPLE_RATE_HZ * 6) return;  // < 6 s → kein Fingerprint
                    fp = Fp.compute(fpAudio, fpFill[0], SAMPLE_RATE_HZ, fpStart[0]);
                }
                // Fingerprints with fewer than 40 values are not sent; upload errors are ignored.
                if (fp.v.length < 40) return;
                try {
                    ne.api("POST", "/room/fp", new JSONObject()
                            .put("k0", fp.k0)
                            .put("b", Fp.b64(fp.v)));
                } catch (Exception ignored) {}
            };

            long t0 = System.currentTimeMillis();
            // The first beep falls 200–699 ms after start; the random jitter varies the timing
            // from device to device.
            long nextBeep = t0 + 200 + (long) (Math.random() * 500);
            // 38400 samples at 48000 Hz give 800 ms.
            int beepMs = (int) (frame.length * 1000L / SAMPLE_RATE_HZ);
            long nextPoll = 0;
            boolean fpDone = false;
            while (!stop[0] && System.currentTimeMillis() - t0 < SECS * 1000L) {
                long now = System.currentTimeMillis();
                // No beep starts in the final second, so a frame is not cut off by the end of the
                // scan.
                if (now >= nextBeep && now < t0 + (SECS - 1) * 1000L) {
                    try { trk.stop(); trk.reloadStaticData(); trk.play(); } catch (Exception ignored) {}
                    // The next beep starts 1300–2299 ms after this one: 800 ms of play, 500 ms of
                    // pause and up to 999 ms of jitter.
                    nextBeep = now + beepMs + 500 + (long) (Math.random() * 1000);
                }
                // Fingerprint nach ~11 s analysieren (Puffer hat 22 s Platz)
                if (!fpDone && now - t0 > 11_000) { fpDone = true; analyzeFp.run(); }
                // nextPoll starts at 0, so the first poll happens immediately and then every 2 s.
                if (now >= nextPoll) {
                    nextPoll = now + 2000;
                    ask(ne, heard, reported, act, list, shown, ui, dlg);
                }
                // For example, 4500 ms elapsed gives 20 − 4 = 16 seconds left.
                final long secsLeft = SECS - (now - t0) / 1000;
                final int prgVal = (int) ((now - t0) / 250);
                ui.post(() -> {
                    title.setText("\uD83C\uDF99 " + L.t("Hört zu und sendet … noch {n} s").replace("{n}", String.valueOf(secsLeft)));
                    prog.setProgress(prgVal);
                });
                // The loop ticks about every 100 ms; an interrupt ends it early.
                try { Thread.sleep(100); } catch (InterruptedException e) { break; }
            }
            // Set here as well so the recording thread also exits when the scan ends by time
            // rather than by dismissal.
            stop[0] = true;
            // Waits up to 1 s for the recording thread before stopping and releasing the recorder
            // it reads from.
            try { t.join(1000); } catch (InterruptedException ignored) {}
            try { rec.stop(); } catch (Exception ignored) {}
            rec.release();
            trk.release();
            // Fingerprint mit dem vollen Puffer erneut melden
            analyzeFp.run();
            // Final report; ask returns -1 on a network error, and that shows the "nobody found"
            // text.
            final int matched = ask(ne, heard, reported, act, list, shown, ui, dlg);

            // Cleared before the final UI update, so a new scan can start right away.
            running = false;
            ui.post(() -> {
                prog.setProgress(prog.getMax());
                title.setText(matched > 0
                        ? "\u2705 " + L.t("{n} im selben Raum gefunden").replace("{n}", String.valueOf(matched))
                        : L.t("Niemand gefunden. Die anderen müssen gleichzeitig suchen – tippt am besten zusammen auf „Wer ist im Raum?“."));
            });
        }, "rangr-raum").start();
    }

    /** Meldet neu gehörte Tokens an den Server, aktualisiert die Liste. */
    private static int ask(NetEngine ne, Set<Long> heard, Set<Long> reported,
                           Activity act, LinearLayout list, Set<String> shown,
                           Handler ui, AlertDialog dlg) {
        List<Long> fresh = new ArrayList<>();
        // Iterating a synchronizedSet requires holding its lock, because the recording thread may
        // add tokens at the same moment.
        synchronized (heard) {
            for (Long t : heard) if (!reported.contains(t)) fresh.add(t);
        }
        // Tokens are marked as reported before the request, so each one is sent at most once,
        // whatever the outcome.
        reported.addAll(fresh);
        try {
            JSONArray items = null;
            // With nothing new, GET /room fetches the current match list instead of posting.
            if (fresh.isEmpty()) {
                JSONObject rep = ne.api("GET", "/room", null);
                items = rep.optJSONArray("items");
            } else {
                JSONObject body = new JSONObject().put("t", new org.json.JSONArray(fresh));
                JSONObject rep = ne.api("POST", "/room/heard", body);
                items = rep.optJSONArray("items");
            }
            int count = 0;
            // count includes every non-blocked item, even those already shown, so the return value
            // is the current number of matches rather than only new ones.
            for (int i = 0; items != null && i < items.length(); i++) {
                String id = items.optJSONObject(i).optString("id");
                Peer known = Store.get(act).peer(id);
                if (known != null && known.blocked) continue;
                count++;
                // shown ensures one row and one markMet call per id within this scan.
                if (shown.contains(id)) continue;
                shown.add(id);
                markMet(act, id);
                String name = Friends.nameOf(act, id);
                // Rows are created and added on the UI thread, since ask runs on the worker
                // thread.
                ui.post(() -> {
                    TextView row = Ui.text(act, "\uD83D\uDD0A  " + name + "  \u00b7  "
                            + L.t("im Raum"), 16, Ui.PETROL_LIGHT, Ui.MEDIUM);
                    row.setPadding(0, Ui.dp(act, 10), 0, Ui.dp(act, 10));
                    row.setOnClickListener(v -> {
                        // Dismissing sets stop, which ends the scan before the profile opens.
                        dlg.dismiss();
                        act.startActivity(new Intent(act, ProfileActivity.class).putExtra("id", id));
                    });
                    list.addView(row);
                });
            }
            return count;
        } catch (Exception e) {
            return -1;  // Netzfehler
        }
    }

    /** Als „schon mal getroffen“ merken (Zeitpunkt des ersten Treffens). */
    static void markMet(Context c, String id) {
        SharedPreferences sp = c.getSharedPreferences("roommet", Context.MODE_PRIVATE);
        // Only the first meeting time is stored; later calls leave it unchanged.
        if (!sp.contains(id)) sp.edit().putLong(id, System.currentTimeMillis()).apply();
    }
    static boolean met(Context c, String id) {
        // True once markMet has run for this id in this app's preferences.
        return c.getSharedPreferences("roommet", Context.MODE_PRIVATE).contains(id);
    }

    /**
     * Goertzel auf 10 Bändern (18000+200*k Hz), 240-Samples-Hops mit 1440er-Hann-Fenster.
     * Sucht die Sync-Symbole 8 und 9, liest dann 14 Datensymbole, prüft die CRC8
     * und meldet dasselbe Token höchstens alle 3 s.
     */
    static final class Decoder {
        /**
         * hop is 240 samples (5 ms), win is 1440 samples (30 ms), and slot is 2400 / 240 = 10 hops
         * per symbol.
         */
        private final int hop = (int) Math.round(SAMPLE_RATE_HZ * 0.005);
        private final int win = (int) Math.round(SAMPLE_RATE_HZ * 0.030);
        private final int slot = (int) Math.round(SAMPLE_RATE_HZ * SYMBOL_SECONDS / 240.0);
        /**
         * Hann weights and Goertzel coefficients are computed once in the constructor.
         */
        private final double[] hannTab = new double[win];
        private final double[] coeffTab = new double[10];
        private float[] buf = new float[0];
        /**
         * pos and next let hop positions stay absolute while buf holds only the unprocessed tail.
         */
        private long pos;            // absolute Sample-Pos von buf[0]
        private long next;           // nächste Hop-Nummer
        /**
         * One array of 10 band energies per hop, appended in time order.
         */
        private final List<double[]> hops = new ArrayList<>();
        private int cur;             // nächster Startindex in hops
        /**
         * Time of the last report for each token, used for the 3-second suppression.
         */
        private final Map<Long, Long> seen = new HashMap<>();
        private final On listener;

        Decoder(On listener) {
            this.listener = listener;
            for (int i = 0; i < win; i++) hannTab[i] = 0.5 - 0.5
                    * Math.cos(2 * Math.PI * i / (win - 1));
            for (int k = 0; k < 10; k++) {
                double freq = BASE_FREQ_HZ + FREQ_STEP_HZ * k;
                // Goertzel coefficient 2·cos(2πf/fs) for band k; for example, k=0 (18000 Hz) gives
                // 2·cos(135°) ≈ −1.414.
                coeffTab[k] = 2 * Math.cos(2 * Math.PI * freq / SAMPLE_RATE_HZ);
            }
        }

        void push(float[] in, int len) {
            // The new samples are appended to the leftover tail.
            float[] nb = new float[buf.length + len];
            System.arraycopy(buf, 0, nb, 0, buf.length);
            System.arraycopy(in, 0, nb, buf.length, len);
            buf = nb;
            // Computes every hop whose full window is available. For example, with pos=0 and 4096
            // samples, hops 0–11 fit (11·240 + 1440 = 4080 ≤ 4096).
            while (next * hop + win <= pos + buf.length) {
                int off = (int) (next * hop - pos);
                double[] e = new double[10];
                for (int k = 0; k < 10; k++) {
                    double c = coeffTab[k];
                    double v1 = 0, v2 = 0;
                    for (int i = 0; i < win; i++) {
                        double v0 = buf[off + i] * hannTab[i] + c * v1 - v2;
                        v2 = v1;
                        v1 = v0;
                    }
                    // Squared magnitude of band k over the windowed 1440 samples.
                    e[k] = v1 * v1 + v2 * v2 - c * v1 * v2;
                }
                hops.add(e);
                next++;
            }
            // Samples before the next hop's start are no longer needed. In the example above, 2880
            // are dropped, leaving 1216 with pos=2880.
            int drop = (int) (next * hop - pos);
            if (drop > 0) {
                float[] nb2 = new float[buf.length - drop];
                System.arraycopy(buf, drop, nb2, 0, nb2.length);
                buf = nb2;
                pos += drop;
            }
            scan();
        }

        /** Summierte Bandenergie der Hops 1–3 eines Symbols. */
        private double[] slotE(int offsetHops) {
            double[] sum = new double[10];
            // Uses hops 1–3 of a symbol, skipping hop 0 at the symbol start; their windows cover
            // samples 240–2160 of the 2400-sample symbol.
            for (int h = 1; h <= 3; h++) {
                double[] e = hops.get(offsetHops + h);
                for (int k = 0; k < 10; k++) sum[k] += e[k];
            }
            return sum;
        }

        private static double[] best(double[] e) {
            int bk = 0;
            // Strict comparison, so on a tie the lower band wins.
            for (int k = 0; k < 10; k++) if (e[k] > e[bk]) bk = k;
            int second = -1;
            for (int k = 0; k < 10; k++) {
                if (k == bk) continue;
                if (second < 0 || e[k] > e[second]) second = k;
            }
            // Returns the winning band and its energy ratio to the runner-up; 1e-12 prevents
            // division by zero.
            return new double[]{bk, e[bk] / (e[second] + 1e-12)};
        }

        private void scan() {
            int frameSlots = 2 + PAYLOAD_SYMBOLS;   // 2 Sync-Symbole + 14 Datensymbole
            // A full frame needs 16 × 10 = 160 hops from cur; each alignment is tried in turn, and
            // cur advances by one hop (5 ms) per attempt.
            while (hops.size() - cur >= slot * frameSlots) {
                int algn = cur++;
                // Startsync
                double[] a = best(slotE(algn));
                // Both sync symbols must win their band by at least a factor of 3.
                if ((int) a[0] != SYNC_START_SYMBOL || a[1] < 3.0) continue;
                double[] s2 = best(slotE(algn + slot));
                if ((int) s2[0] != SYNC_END_SYMBOL || s2[1] < 3.0) continue;
                // Datenzeichen
                int[] bits = new int[PAYLOAD_SYMBOLS * 3];
                boolean ok = true;
                for (int n = 0; ok && n < PAYLOAD_SYMBOLS; n++) {
                    double[] s = best(slotE(algn + (2 + n) * slot));
                    // Data symbols must fall in bands 0–7 with a ratio of at least 1.5; a sync
                    // band or a weak peak rejects this alignment.
                    ok = (int) s[0] <= 7 && !(s[1] < 1.5);
                    if (ok) {
                        int v = (int) s[0];
                        bits[n * 3] = (v >> 2) & 1;
                        bits[n * 3 + 1] = (v >> 1) & 1;
                        bits[n * 3 + 2] = v & 1;
                    }
                }
                if (!ok) continue;
                int[] bytes = new int[5];
                for (int i = 0; i < 5; i++) {
                    int v = 0;
                    // Rebuilds the bytes MSB first from bits 0–39; the two padding bits are
                    // ignored.
                    for (int b = 0; b < 8; b++) v = (v << 1) | bits[i * 8 + b];
                    bytes[i] = v;
                }
                if (crc(bytes, 4) != bytes[4]) continue;
                long token = ((long) bytes[0] << 24) | ((long) bytes[1] << 16)
                        | ((long) bytes[2] << 8) | bytes[3];
                long now = System.currentTimeMillis();
                Long last = seen.get(token);
                // The same token is reported at most once every 3 s, even though frames repeat
                // every 1.3–2.3 s.
                if (last != null && last > now - 3000) continue;
                seen.put(token, now);
                // Jumps to algn + 150, the last symbol of this frame, so the frame just decoded is
                // not searched again.
                cur = algn + frameSlots * slot - slot;   // bis vor das letzte Symbol weiterspringen
                listener.tok(token);
            }
            // Speicher begrenzen: alte Hops wegwerfen
            if (hops.size() > 2000) {
                int drop = hops.size() - 1000;
                hops.subList(0, drop).clear();
                cur = Math.max(0, cur - drop);
            }
        }

        /**
         * Callback invoked on the recording thread for each accepted token.
         */
        interface On {
            void tok(long token);
        }
    }
}
