/*
 * Collects diagnostics from crashes and hangs and uploads them only with the user's consent.
 * install() keeps the previous run's step trail and hang captures under "-vorher" names, starts
 * the step recorder and the main-thread watchdog, and chains an uncaught-exception handler that
 * writes a cleaned, capped trace to crash.txt. On a later start, check() first turns
 * system-reported exits from the previous run into crash.txt on a background executor. Back on the
 * UI thread, checkNow() drops, sends or asks about that file according to the stored mode. send()
 * posts the file as JSON and deletes it only on a 2xx or 400 reply, so other failures leave it for
 * the next check.
 */
package de.brivoto.nahbar;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// Absturzbericht mit Einwilligung. Drei Stufen: rückfragen / immer senden / nie.
// „Senden" schickt die gekappte Absturzdatei an /crash.
final class Crashes {
    /**
     * Values stored under the "mode" preference; ASK is the default when nothing was stored, so a
     * pending report leads to the dialog until the user picks another mode.
     */
    static final int ASK = 0, ALWAYS = 1, NEVER = 2;
    private Crashes() {}

    /**
     * Single pending-report slot: a new uncaught crash overwrites it, and collectExits does
     * nothing while it exists.
     */
    private static File file(Context c) { return new File(c.getFilesDir(), "crash.txt"); }
    static SharedPreferences prefs(Context c) { return c.getSharedPreferences("crash", 0); }
    static int mode(Context c) { return prefs(c).getInt("mode", ASK); }
    static void setMode(Context c, int m) { prefs(c).edit().putInt("mode", m).apply(); }
    /**
     * Cached version name, where "?" means not yet determined; ver() returns the cache without a
     * context and can still yield "?" before install().
     */
    private static String version = "?";
    static String ver() { return version; }

    /**
     * If the package lookup throws, the field keeps "?" and the next call tries again.
     */
    static String version(Context c) {
        if ("?".equals(version)) {
            try { version = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName; }
            catch (Exception ignored) {}
        }
        return version;
    }

    // Schrittspur + Wächter: die letzten Schritte werden mitgeschrieben, und ein
    // Wächter-Faden hält fest, wenn der Haupt-Thread stockt. Beim nächsten Start
    // fließt beides in den Bericht über einen Hänger ein.
    private static final ArrayDeque<String> STEPS = new ArrayDeque<>();
    /**
     * Uptime at class load; step() timestamps count from here, and the watchdog uses it to measure
     * its first two minutes.
     */
    private static final long T0 = SystemClock.uptimeMillis();
    /**
     * Set by install(); until then step() keeps lines only in memory and the watchdog writes no
     * captures.
     */
    private static volatile File stepsFile, hangFile;
    /**
     * A single daemon thread, so file writes from step() run in submission order and do not keep
     * the process alive.
     */
    private static final ExecutorService W = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "rangr-schritte"); t.setDaemon(true); return t;
    });

    static void install(Context ctx) {
        // The crash handler captures this application context, which outlives any activity.
        Context c0 = ctx.getApplicationContext();
        version(c0); // einmal ermitteln, step() liest das Feld
        File steps = new File(c0.getFilesDir(), "steps.txt");
        File hang = new File(c0.getFilesDir(), "hang.txt");
        // The previous run's files are kept under -vorher names so collectExits can attach them to
        // a hang report from that run.
        steps.renameTo(new File(c0.getFilesDir(), "steps-vorher.txt"));
        // Without a fresh hang file, the old hang-vorher.txt is deleted so a stale capture from an
        // older run is not attached.
        if (hang.exists()) hang.renameTo(new File(c0.getFilesDir(), "hang-vorher.txt"));
        else new File(c0.getFilesDir(), "hang-vorher.txt").delete();
        // These must be set before the first step() so that the start line already reaches disk.
        stepsFile = steps; hangFile = hang;
        step("App-Start " + version + " · Android " + android.os.Build.VERSION.SDK_INT);
        watchdog();
        Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
        // Runs on the dying thread and writes synchronously: the cleaned trace, capped at 7500
        // characters and prefixed with the thread name, replaces crash.txt.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            try {
                StringWriter sw = new StringWriter();
                e.printStackTrace(new PrintWriter(sw));
                String s = clean(sw.toString());
                if (s.length() > 7500) s = s.substring(0, 7500);
                try (FileOutputStream out = new FileOutputStream(file(c0))) {
                    out.write(("Thread: " + t.getName() + "\n" + s).getBytes(StandardCharsets.UTF_8));
                }
            } catch (Throwable ignored) {}
            // Errors while writing are swallowed so that delegation to the previous handler, and
            // with it the usual crash handling, still happens.
            if (prev != null) prev.uncaughtException(t, e);
        });
    }

    // App im Vordergrund? Sonst ruht der Wächter nach den ersten zwei Minuten.
    static volatile boolean foreground;

    static void step(String what) {
        // Example: 12345 ms after T0 on the main thread gives "+12.3s [main] what"; Locale.ROOT
        // keeps the decimal point a dot.
        long ms = SystemClock.uptimeMillis() - T0;
        String line = String.format(Locale.ROOT, "+%.1fs [%s] %s", ms / 1000.,
                Thread.currentThread().getName(), what);
        if (line.length() > 300) line = line.substring(0, 300);
        String snap;
        synchronized (STEPS) {
            // Keeps a ring of the last 40 lines. The snapshot is joined inside the lock, so a
            // concurrent step() cannot change the deque while it is read. The whole file is
            // rewritten with that snapshot.
            STEPS.addLast(line); while (STEPS.size() > 40) STEPS.removeFirst();
            snap = String.join("\n", STEPS);
        }
        File f = stepsFile;
        // The write is handed to W so that callers, including the main thread, do not wait for
        // disk.
        if (f != null) W.execute(() -> write(f, snap));
    }

    private static void write(File f, String s) {
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(s.getBytes(StandardCharsets.UTF_8));
        } catch (Throwable ignored) {}
    }

    private static String read(File f) {
        try (java.io.FileInputStream in = new java.io.FileInputStream(f)) {
            // Reads at most 12000 bytes; a missing or unreadable file yields "", which callers
            // treat as no content.
            int n = (int) Math.min(f.length(), 12000);
            byte[] b = new byte[n];
            int off = 0;
            // A read may return fewer bytes than asked, so it loops until n bytes have arrived or
            // the stream ends.
            while (off < n) { int r = in.read(b, off, n - off); if (r <= 0) break; off += r; }
            return new String(b, 0, off, StandardCharsets.UTF_8);
        } catch (Throwable e) { return ""; }
    }

    // Wächter: alle Sekunde ein Puls auf dem Haupt-Thread – bleibt der über 3 s aus,
    // wird der Stapel des Haupt-Threads festgehalten (bis zu drei Aufnahmen, jede
    // weitere erst 2,5 s später).
    private static void watchdog() {
        // The beat is posted to the main looper and only stamps last[0] when the main thread
        // actually runs it, so the time since that stamp is how long the main thread has been
        // blocked.
        final android.os.Handler ui = new android.os.Handler(android.os.Looper.getMainLooper());
        final Thread main = android.os.Looper.getMainLooper().getThread();
        Thread w = new Thread(() -> {
            // A one-element array lets the lambda update the captured value.
            long[] last = {SystemClock.uptimeMillis()};
            Runnable beat = () -> last[0] = SystemClock.uptimeMillis();
            while (true) {
                // k counts captures in the current stall and restarts at 0 once the main thread
                // answers again.
                int k = 0;
                while (true) {
                    // In the background after 120 s the loop only sleeps; resetting last[0]
                    // afterwards keeps the time asleep from counting as a stall.
                    if (!foreground && SystemClock.uptimeMillis() - T0 > 120000) {
                        // Im Hintergrund nach den ersten zwei Minuten nur ruhen.
                        try { Thread.sleep(5000); } catch (InterruptedException e) { return; }
                        last[0] = SystemClock.uptimeMillis(); break;
                    }
                    ui.post(beat);
                    try { Thread.sleep(1000); } catch (InterruptedException e) { return; }
                    // stuck includes the 1 s sleep, so a responsive main thread shows roughly 1000
                    // ms.
                    long stuck = SystemClock.uptimeMillis() - last[0];
                    if (stuck < 3000) break;
                    // Capture thresholds come from 3000 + 2500 × k: the first capture is at 3000
                    // ms, the second at 5500 and the third at 8000. A longer stall gets no more
                    // captures.
                    if (k < 3 && (k <= 0 || stuck >= 3000 + 2500L * k)) {
                        k++;
                        StringBuilder sb = new StringBuilder("Haupt-Thread hängt seit ")
                                .append(stuck / 1000).append(" s (Aufnahme ").append(k).append("):\n");
                        for (StackTraceElement e : main.getStackTrace())
                            sb.append("  at ").append(e).append('\n');
                        File h = hangFile;
                        // From the second capture on, the earlier content is read back and
                        // appended to, so the file holds every capture of this stall; the first
                        // capture replaces whatever was there.
                        if (h != null) write(h, clean((k > 1 ? read(h) + "\n" : "") + sb));
                    }
                }
            }
        }, "rangr-waechter");
        w.setDaemon(true);
        w.setPriority(Thread.MAX_PRIORITY);
        w.start();
    }

    static String clean(String s) {
        return s
            .replaceAll("[0-9a-fA-F]{16,}", "…")
            .replaceAll("[A-Za-z0-9+/=]{40,}", "…")
            .replaceAll("/storage/emulated/0/[^\\s:)]*", "/storage/…")
            .replaceAll("content://[^\\s)]*", "content://…");
    }

    // Erst die vom System gemeldeten Abbrüche in die Absturzdatei übernehmen
    // (im Hintergrund), dann vom UI aus nachfragen.
    static void check(Activity a) {
        Context c = a.getApplicationContext();
        // Exits are collected off the UI thread; the dialog step then returns to the UI thread and
        // is skipped if the activity is finishing or destroyed.
        Vault.IO.execute(() -> {
            try { collectExits(c); } catch (Throwable ignored) {}
            a.runOnUiThread(() -> {
                if (!a.isFinishing() && !a.isDestroyed()) checkNow(a);
            });
        });
    }

    private static void collectExits(Context c) throws Exception {
        // ApplicationExitInfo needs API 30; an existing crash.txt is left as it is so that a
        // pending report is not replaced.
        if (android.os.Build.VERSION.SDK_INT < 30 || file(c).exists()) return;
        android.app.ActivityManager am = (android.app.ActivityManager)
                c.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) return;
        String txt = null;
        List<android.app.ApplicationExitInfo> exits = am.getHistoricalProcessExitReasons(null, 0, 8);
        long latest = prefs(c).getLong("exitTs", 0);
        // Exits at or before the last processed timestamp or the last app update are skipped, so
        // no exit is reported twice and none from before an update is reported.
        long seen = Math.max(latest, c.getPackageManager().getPackageInfo(
                c.getPackageName(), 0).lastUpdateTime);
        for (android.app.ApplicationExitInfo e : exits) {
            // latest advances over every record, skipped ones included, and is stored even when no
            // report results.
            latest = Math.max(latest, e.getTimestamp());
            // Only the first qualifying record in list order becomes the report.
            if (e.getTimestamp() <= seen || txt != null) continue;
            // Smaller importance values mean more visible, so anything up to a foreground service
            // counts as visible.
            boolean vis = e.getImportance()
                    <= android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE;
            String r;
            switch (e.getReason()) {
                case android.app.ApplicationExitInfo.REASON_ANR:
                    r = "Hänger (App reagiert nicht)"; break;
                case android.app.ApplicationExitInfo.REASON_CRASH_NATIVE:
                    r = "Absturz im nativen Code"; break;
                case android.app.ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE:
                    r = "Vom System beendet: zu viel Akku/CPU"; break;
                case android.app.ApplicationExitInfo.REASON_LOW_MEMORY:
                    // Speichermangel nur melden, wenn die App sichtbar war.
                    if (vis) { r = "Vom System beendet: Speichermangel"; break; }
                    continue;
                default: continue;
            }
            StringBuilder sb = new StringBuilder("Grund: ").append(r)
                    .append("\nZustand: ").append(vis ? "sichtbar/Vordergrund-Dienst" : "Hintergrund")
                    .append(" · Speicher ").append(e.getPss() / 1024).append(" MB\n");
            String d = e.getDescription();
            if (d != null && !d.isEmpty()) sb.append("Hinweis: ").append(d).append('\n');
            if (e.getReason() == android.app.ApplicationExitInfo.REASON_ANR) {
                // Wächter-Aufnahmen und Schrittspur des letzten Laufs beilegen.
                String hg = read(new File(c.getFilesDir(), "hang-vorher.txt"));
                // An empty read means the watchdog stored no capture in the previous run, since
                // install() removed older ones.
                sb.append(hg.isEmpty() ? "Wächter: Haupt-Thread hing nicht länger als 3 s\n" : hg + "\n");
                String steps = read(new File(c.getFilesDir(), "steps-vorher.txt"));
                if (!steps.isEmpty()) sb.append("Letzte Schritte:\n").append(steps).append('\n');
                sb.append(mainThread(e)).append('\n');
            }
            txt = clean(sb.toString());
            // Same 7500-character cap as the uncaught-exception path.
            if (txt.length() > 7500) txt = txt.substring(0, 7500);
        }
        prefs(c).edit().putLong("exitTs", latest).apply();
        // crash.txt is written only if a record qualified.
        if (txt != null) try (FileOutputStream out = new FileOutputStream(file(c))) {
            out.write(txt.getBytes(StandardCharsets.UTF_8));
        }
    }

    // Nur der Abschnitt des "main"-Threads aus dem ANR-Protokoll, gekappt auf 6000 Zeichen.
    private static String mainThread(android.app.ApplicationExitInfo e) {
        try (InputStream in = e.getTraceInputStream()) {
            // A null trace stream is reported as a placeholder line instead of failing.
            if (in == null) return "(kein Hänger-Protokoll vom System)";
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[16384];
            int n;
            while ((n = in.read(buf)) > 0 && bo.size() < 2_000_000) bo.write(buf, 0, n);
            String all = bo.toString("UTF-8");
            // Thread sections start with the quoted thread name; without a "main" section, the
            // first 6000 characters are returned instead.
            int i = all.indexOf("\"main\"");
            if (i < 0) return all.isEmpty() ? "(Hänger-Protokoll leer)"
                    : "Protokoll-Anfang:\n" + all.substring(0, Math.min(all.length(), 6000));
            int j = all.indexOf("\n\n", i);
            // The section ends at the next blank line, capped at 6000 characters: with i = 100 and
            // the blank line at 9000, the result is characters 100 to 6100.
            return all.substring(i, Math.min(j < 0 ? all.length() : j, i + 6000));
        } catch (Exception ex) { return ""; }
    }

    private static void checkNow(Activity a) {
        File f = file(a);
        if (!f.exists()) return;
        int m = mode(a);
        // NEVER drops the report unseen.
        if (m == NEVER) { f.delete(); return; }
        // ALWAYS sends without asking.
        if (m == ALWAYS) { Vault.IO.execute(() -> send(a.getApplicationContext())); return; }
        // In ASK mode, every outcome other than a send choice deletes the report, including
        // dismissing the dialog.
        new android.app.AlertDialog.Builder(a)
            .setTitle(L.t("💥 Rangr ist abgestürzt"))
            .setMessage(L.t("Entschuldige! Darf Rangr einen anonymen Absturzbericht schicken? "
                + "Er enthält nur die Fehlerstelle im Programm, ")
                + L.t("die App-Version, das Handymodell und die Android-Version – "
                + "keine Kennung, kein Profil, keine Nachrichten."))
            .setPositiveButton(L.t("Senden"), (d, w) ->
                Vault.IO.execute(() -> send(a.getApplicationContext())))
            .setNeutralButton(L.t("Immer senden"), (d, w) -> {
                // The choice persists, so later reports are sent without the dialog.
                setMode(a, ALWAYS);
                Vault.IO.execute(() -> send(a.getApplicationContext()));
            })
            .setNegativeButton(L.t("Nein"), (d, w) -> f.delete())
            .setOnCancelListener(d -> f.delete())
            .show();
    }

    private static void send(Context c) {
        File f = file(c);
        try {
            // At most 8000 bytes of the file are sent as the trace.
            byte[] buf = new byte[(int) Math.min(f.length(), 8000)];
            try (FileInputStream in = new FileInputStream(f)) {
                int off = 0;
                while (off < buf.length) { int n = in.read(buf, off, buf.length - off); if (n < 0) break; off += n; }
            }
            // The payload fields are trace, v for the app version, d for manufacturer and model,
            // and s for the SDK level.
            org.json.JSONObject j = new org.json.JSONObject()
                .put("trace", new String(buf, StandardCharsets.UTF_8))
                .put("v", version(c)).put("d", android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL)
                .put("s", android.os.Build.VERSION.SDK_INT);
            HttpURLConnection conn = (HttpURLConnection) new java.net.URL(NetEngine.base() + "/crash").openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("User-Agent", "Rangr-Android/" + version(c));
            try (OutputStream out = conn.getOutputStream()) {
                out.write(j.toString().getBytes(StandardCharsets.UTF_8));
            }
            // A 2xx or a 400 reply removes the file, so a report the server rejects is not resent;
            // other codes or exceptions keep it for the next check().
            if (conn.getResponseCode() / 100 == 2 || conn.getResponseCode() == 400) f.delete();
            conn.disconnect();
        } catch (Exception ignored) {}
    }
}
