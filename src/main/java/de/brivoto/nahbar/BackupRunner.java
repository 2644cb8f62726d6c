/*
 * Runs encrypted backups as scheduled jobs and on demand, and reports how they went. schedule
 * registers a daily reminder job and, when a password and at least one target exist, a daily
 * backup job. onStartJob tells the two apart by job id and runs either remindCheck or runNow on a
 * background thread. runNow writes and verifies the backup once in a cache file, then copies it to
 * phone storage, a chosen file, a chosen folder and a Telegram chat in that order, and each target
 * can fail without stopping the others. record stores the results in shared preferences, where
 * statusLine, remindCheck and maybeAsk read them back.
 */
package de.brivoto.nahbar;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Verschlüsselte Sicherung, automatisch. Ziele: Handy, Datei,
 *  Ordner und Telegram-Chat. Handy, Datei und Ordner werden nach
 *  dem Schreiben zurückgelesen und geprüft. */
public class BackupRunner extends JobService {

    /**
     * Two job ids share this service: onStartJob runs the reminder only when the id equals
     * CHECK_ID, and any other id runs a backup.
     */
    private static final int JOB_ID = 4711;
    private static final int CHECK_ID = 4712;
    /**
     * One week in milliseconds, 7 × 24 × 3600 × 1000 = 604,800,000, used for the stale warning and
     * for spacing reminders.
     */
    private static final long WEEK = 7L * 24 * 3600 * 1000;
    /**
     * The folder target keeps the KEEP highest-sorting backup names and phone storage keeps
     * KEEP_LOCAL; the rest are deleted.
     */
    private static final int KEEP = 7;
    private static final int KEEP_LOCAL = 3;

    static final String FILE_NAME = "Strangr-Sicherung.nbk";
    /**
     * Pruning considers only names that start with this prefix and end in .nbk. Locale.ROOT keeps
     * the lowercasing independent of the device language.
     */
    static final String PREFIX = "Strangr".toLowerCase(Locale.ROOT) + "-sicherung-";
    /**
     * 49 × 1024 × 1024 = 51,380,224 bytes. A larger file is never uploaded, and runNow tries a
     * copy without media first when media was included.
     */
    static final int TELEGRAM_MAX = 49 * 1024 * 1024;
    /** Nur eine einzige Sicherung gleichzeitig. */
    private static final Object RUN = new Object();

    /**
     * Both settings default to true when never stored, so phone storage counts as a target on a
     * fresh install.
     */
    static boolean autoEnabled(Context c) { return Backup.prefs(c).getBoolean("auto", true); }
    static boolean localOn(Context c) { return Backup.prefs(c).getBoolean("local", true); }

    /**
     * Shorthand that always lets a pending daily job be replaced.
     */
    static void schedule(Context c) {
        schedule(c, true);
    }

    /** Plant die tägliche Erinnerungsprüfung und, falls eingerichtet,
     *  die tägliche Sicherung im JobScheduler. */
    static void schedule(Context c, boolean includeDaily) {
        // Without a scheduler nothing is planned, not even the reminder.
        JobScheduler js = c.getSystemService(JobScheduler.class);
        if (js == null) return;
        // Die Erinnerung darf auch ohne eingerichtete Sicherung laufen
        if (js.getPendingJob(CHECK_ID) == null) try {
            // The reminder is scheduled only when none is pending, so repeated calls do not
            // restart its period. Scheduling errors are ignored.
            js.schedule(new JobInfo.Builder(CHECK_ID, new ComponentName(c, BackupRunner.class))
                .setPeriodic(24 * 3600 * 1000L, 6 * 3600 * 1000L)
                .setPersisted(true)
                .build());
        } catch (RuntimeException ignored) { }
        // With auto off, no password or no target, any existing daily job is cancelled, and a
        // later schedule call is needed to bring it back.
        if (!autoEnabled(c) || Backup.password(c) == null || !hasTarget(c)) {
            js.cancel(JOB_ID);
            return;
        }
        // With includeDaily false a pending backup job is left alone; otherwise it is scheduled
        // again under the same id, which replaces it.
        if (!includeDaily && js.getPendingJob(JOB_ID) != null) return;
        // Runs about once a day within a six-hour flex window, survives reboots through
        // setPersisted and waits until the battery is not low.
        JobInfo.Builder b = new JobInfo.Builder(JOB_ID, new ComponentName(c, BackupRunner.class))
            .setPeriodic(24 * 3600 * 1000L,
                6 * 3600 * 1000L) // Flex
            .setPersisted(true)
            .setRequiresBatteryNotLow(true);
        // Only a Telegram target needs a network, so without one the job may run offline.
        if (hasTelegram(c)) b.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        // If scheduling with the network constraint throws, a second attempt drops the constraint;
        // an exception from that attempt leaves schedule.
        try {
            js.schedule(b.build());
        } catch (RuntimeException e) {
            // Erneut versuchen, diesmal ohne Netzbedingung
            js.schedule(b.setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE).build());
        }
    }

    /**
     * True when at least one of the four targets is set up; phone storage counts whenever local is
     * on, which is the default.
     */
    static boolean hasTarget(Context c) {
        return localOn(c) || hasFolder(c) || hasFile(c) || hasTelegram(c);
    }

    static boolean hasFolder(Context c) {
        return Backup.prefs(c).getString("folder", null) != null;
    }

    static boolean hasFile(Context c) {
        return Backup.prefs(c).getString("file", null) != null;
    }

    /**
     * Telegram counts only with both a stored token and a non-empty chat id.
     */
    static boolean hasTelegram(Context c) {
        return Backup.getSecret(c, "tg_token") != null
            && !Backup.prefs(c).getString("tg_chat", "").isEmpty();
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        boolean check = params.getJobId() == CHECK_ID;
        // The work runs on its own thread because onStartJob is called on the main thread;
        // returning true tells the scheduler the job keeps running until jobFinished.
        new Thread(() -> {
            try {
                if (check) remindCheck(getApplicationContext());
                else runNow(getApplicationContext(), null);
            } catch (Exception ignored) { }
            // Nothing is retried here: jobFinished is called with false whatever the outcome, and
            // exceptions are dropped.
            jobFinished(params, false);
        }, "nahbar-backup").start();
        return true;
    }

    /** Die eine Stelle, die eine Sicherung ausführt: einmal
     *  verschlüsseln, dann an alle Ziele. Reihenfolge: Handy, Datei,
     *  Ordner, Telegram. Alles Gelungene wird festgehalten, das
     *  Gescheiterte benannt. */
    static String runNow(Context c, Backup.Progress p) throws Exception {
    // Holding RUN also keeps two runs from writing the shared cache file sicherung.nbk at the same
    // time.
    synchronized (RUN) {
        String pass = Backup.password(c);
        if (pass == null) throw new IOException(L.t("Lege zuerst ein Sicherungspasswort fest"));
        boolean media = Backup.withMedia(c);
        // One temporary file serves every target, and it is deleted on every exit path below.
        File tmp = new File(c.getCacheDir(), "sicherung.nbk");
        List<String> ok = new ArrayList<>();
        List<String> fail = new ArrayList<>();
        try {
            if (p != null) p.on(L.t("Sicherung wird erstellt …"));
            // The backup is encrypted once and read back for verification before any target gets
            // it; a failure here skips all targets.
            try (OutputStream out = new FileOutputStream(tmp)) {
                Backup.write(c, out, pass, media, p);
            }
            if (p != null) p.on(L.t("Sicherung wird geprüft …"));
            try (InputStream in = new FileInputStream(tmp)) {
                Backup.verify(in, pass);
            }
            // Every target uses this one name for the run.
            String name = Backup.fileName();

            // Each target has its own try: on failure its label goes to fail and the next target
            // still runs.
            if (localOn(c)) try {
                if (p != null) p.on(L.t("Auf dem Handy speichern …"));
                toLocal(c, tmp, name, pass);
                ok.add(L.t("Handy"));
            } catch (Exception e) { fail.add(L.t("Handy")); }

            if (hasFile(c)) try {
                if (p != null) p.on(L.t("In Datei speichern …"));
                toFile(c, Uri.parse(Backup.prefs(c).getString("file", "")), tmp, pass);
                ok.add(L.t("Datei"));
            } catch (Exception e) { fail.add(L.t("Datei")); }

            if (hasFolder(c)) try {
                if (p != null) p.on(L.t("In Ordner speichern …"));
                toFolder(c, Uri.parse(Backup.prefs(c).getString("folder", "")), tmp,
                    name, pass);
                ok.add(L.t("Ordner"));
            } catch (Exception e) { fail.add(L.t("Ordner")); }

            if (hasTelegram(c)) try {
                if (p != null) p.on(L.t("An Telegram senden …"));
                File toSend = tmp;
                File mini = null;
                // Example: with media included, a 60 MB backup exceeds TELEGRAM_MAX, so a second
                // backup without media is written and verified in mini and sent instead. Without
                // media the large file goes to telegramSend, which rejects it.
                if (tmp.length() > TELEGRAM_MAX && media) {
                    mini = new File(c.getCacheDir(), "sicherung-klein.nbk");
                    try (OutputStream out = new FileOutputStream(mini)) {
                        Backup.write(c, out, pass, false, null);
                    }
                    try (InputStream in = new FileInputStream(mini)) {
                        Backup.verify(in, pass);
                    }
                    toSend = mini;
                }
                try {
                    // Die kleine Fassung ohne Fotos/Videos trägt einen eigenen Begleittext
                    telegramSend(c, toSend, name, toSend == tmp ? "Strangr-Sicherung"
                        : L.t("Rangr-Sicherung (ohne Fotos/Videos – zu groß für Telegram)"));
                } finally {
                    // The smaller copy is removed whether or not the upload worked.
                    if (mini != null) mini.delete();
                }
                ok.add(L.t("Telegram"));
            } catch (Exception e) { fail.add(L.t("Telegram")); }
        } catch (Exception e) {
            // Only failures while writing or verifying the shared file reach here, because target
            // errors are caught above. With no target tried, the general label marks the run as
            // failed, then the outcome is recorded and the exception rethrown.
            tmp.delete();
            if (ok.isEmpty() && fail.isEmpty()) fail.add(L.t("Sicherung"));
            record(c, ok, fail);
            throw e;
        } catch (Error e) {
            // Errors such as OutOfMemoryError only remove the temporary file, and nothing is
            // recorded.
            tmp.delete();
            throw e;
        }
        tmp.delete();
        record(c, ok, fail);
        // The status line is rebuilt from what record just stored, and if every attempted target
        // failed it becomes the exception message.
        String s = statusLine(c);
        // Kein einziges Ziel gelungen: laut scheitern statt "ok für nichts"
        if (ok.isEmpty() && !fail.isEmpty()) throw new IOException(s);
        // With no target configured both lists are empty, so the call returns normally.
        return s;
    }
    }

    /** Hält Gelungenes und Gescheitertes fest; "ok_ts" springt nur,
     *  wenn mindestens ein Ziel gelungen ist. */
    static void record(Context c, List<String> ok, List<String> fail) {
        // All keys share one timestamp. last_ts and st_at move on every call, but ok_ts only with
        // a success, so a run where everything failed keeps the time of the last success.
        long now = System.currentTimeMillis();
        SharedPreferences.Editor e = Backup.prefs(c).edit()
            .putLong("last_ts", now)
            .putLong("st_at", now)
            .putString("st_ok", String.join(", ", ok))
            .putString("st_fail", String.join(", ", fail));
        if (!ok.isEmpty()) e.putLong("ok_ts", now);
        // apply writes asynchronously, but the in-memory preferences already hold the new values
        // when Bus.post runs.
        e.apply();
        Bus.post();
    }

    /** Das eine, was "Zuletzt …" erzählt – für den Verlauf und die
     *  Leiste der Hauptseite. */
    static String statusLine(Context c) {
        SharedPreferences p = Backup.prefs(c);
        long at = p.getLong("st_at", 0);
        // When st_at is missing, the line falls back to last_ts and the stored last_result text,
        // and it returns null if neither timestamp exists.
        if (at == 0) {
            long ts = p.getLong("last_ts", 0);
            if (ts == 0) return null;
            return L.t("Zuletzt ") + Ui.when(ts) + " · " + p.getString("last_result", "");
        }
        String ok = p.getString("st_ok", "");
        String fail = p.getString("st_fail", "");
        // Länger als eine Woche ohne gelungene Sicherung gilt als Warnung
        long okAt = p.getLong("ok_ts", 0);
        // Example: an ok_ts of 0 (no success ever) makes now − 0 exceed WEEK, so the line warns; a
        // success eight days ago with only failures since also warns.
        boolean stale = System.currentTimeMillis() - okAt > WEEK;
        // A warning sign when the latest run had no success or the last success is over a week
        // old, otherwise a check mark.
        StringBuilder sb = new StringBuilder(ok.isEmpty() || stale ? "⚠️ " : "✓ ");
        sb.append(Ui.when(at));
        if (!ok.isEmpty()) sb.append(" · ").append(L.t("Geprüft und gesichert: ")).append(ok);
        if (!fail.isEmpty()) sb.append(" · ").append(L.t("Fehlgeschlagen: ")).append(fail);
        return sb.toString();
    }

    /** Ablage vor Android 10: im App-eigenen Download-Ordner. */
    static File legacyLocalDir(Context c) {
        // getExternalFilesDir can return null when shared storage is unavailable, and callers
        // treat null as no storage.
        File base = c.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        return base == null ? null : new File(base, "Strangr");
    }

    /** Wo das Handy sichert, als lesbarer Pfad. */
    static String localLabel(Context c) {
        // From API 29 the phone copy goes through MediaStore Downloads, so a fixed label stands in
        // for a file path.
        if (Build.VERSION.SDK_INT >= 29) return "Downloads/Rangr";
        File d = legacyLocalDir(c);
        return d == null ? "Android/data" : d.getPath();
    }

    private static void toLocal(Context c, File tmp, String name, String pass) throws Exception {
        // From API 29 a MediaStore entry is created; IS_PENDING 1 hides it from other apps until
        // writing is done.
        if (Build.VERSION.SDK_INT >= 29) {
            ContentResolver cr = c.getContentResolver();
            ContentValues v = new ContentValues();
            v.put(MediaStore.Downloads.DISPLAY_NAME, name);
            v.put(MediaStore.Downloads.MIME_TYPE, "application/octet-stream");
            v.put(MediaStore.Downloads.RELATIVE_PATH,
                Environment.DIRECTORY_DOWNLOADS + "/Strangr");
            v.put(MediaStore.Downloads.IS_PENDING, 1);
            Uri uri = cr.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, v);
            if (uri == null) throw new IOException("Datei konnte nicht angelegt werden");
            try {
                try (OutputStream out = cr.openOutputStream(uri, "w")) {
                    if (out == null) throw new IOException("kein Zugriff");
                    copy(tmp, out);
                }
                // After clear, only IS_PENDING 0 is sent in the update, which publishes the
                // finished file.
                v.clear();
                v.put(MediaStore.Downloads.IS_PENDING, 0);
                cr.update(uri, v, null, null);
                // Reading back through the resolver checks what was actually stored, not the cache
                // file.
                try (InputStream in = cr.openInputStream(uri)) {
                    if (in == null) throw new IOException("kein Zugriff");
                    Backup.verify(in, pass);
                }
            } catch (Exception e) {
                // Nicht bestätigt ist nicht gesichert: angelegte Datei wieder entfernen
                try { cr.delete(uri, null, null); } catch (RuntimeException ignored) { }
                throw e;
            }
            // Pruning runs only after a verified write, so a failed run never deletes older
            // copies.
            pruneLocal(c);
            return;
        }
        // Before API 29 a plain file in the app's external Downloads directory is used, with
        // pruning done right here.
        File dir = legacyLocalDir(c);
        if (dir == null) throw new IOException("kein Speicher");
        dir.mkdirs();
        File target = new File(dir, name);
        try (OutputStream out = new FileOutputStream(target)) {
            copy(tmp, out);
        }
        try (InputStream in = new FileInputStream(target)) {
            Backup.verify(in, pass);
        } catch (Exception e) {
            target.delete();
            throw e;
        }
        // Keeps the KEEP_LOCAL highest names in descending order; for example, five matching files
        // lose the two at indices 3 and 4.
        File[] old = dir.listFiles((d, n) -> n.startsWith(PREFIX) && n.endsWith(".nbk"));
        if (old != null && old.length > KEEP_LOCAL) {
            Arrays.sort(old, (a, b) -> b.getName().compareTo(a.getName()));
            for (int i = KEEP_LOCAL; i < old.length; i++) old[i].delete();
        }
    }

    /** Nur die neuesten drei lokalen Sicherungen behalten. */
    private static void pruneLocal(Context c) {
        if (Build.VERSION.SDK_INT < 29) return;
        // Any error ends pruning silently, since the new backup has already been verified.
        try {
            ContentResolver cr = c.getContentResolver();
            List<String[]> os = new ArrayList<>();
            // Selects entries whose relative path starts with the backup subfolder of Downloads
            // and whose name starts with PREFIX, with % as the LIKE wildcard.
            try (Cursor cur = cr.query(MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                    new String[] { MediaStore.Downloads._ID,
                        MediaStore.Downloads.DISPLAY_NAME },
                    MediaStore.Downloads.RELATIVE_PATH + " LIKE ? AND "
                        + MediaStore.Downloads.DISPLAY_NAME + " LIKE ?",
                    new String[] { Environment.DIRECTORY_DOWNLOADS + "/Strangr%",
                        PREFIX + "%" }, null)) {
                while (cur != null && cur.moveToNext()) {
                    // Stores pairs of display name and row id, so the list can be sorted by name
                    // and the rows deleted by id.
                    os.add(new String[] { cur.getString(1), String.valueOf(cur.getLong(0)) });
                }
            }
            // Sorted by name in descending order, so every entry from index KEEP_LOCAL on is
            // deleted.
            Collections.sort(os, (a, b) -> b[0].compareTo(a[0]));
            for (int i = KEEP_LOCAL; i < os.size(); i++) {
                cr.delete(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                    Long.parseLong(os.get(i)[1])), null, null);
            }
        } catch (Exception ignored) { }
    }

    /**
     * Overwrites the single document the user picked, in place, then verifies it by reading it
     * back.
     */
    private static void toFile(Context c, Uri uri, File tmp, String pass) throws Exception {
        ContentResolver cr = c.getContentResolver();
        // "wt" kürzt die Datei; nicht jeder Anbieter kennt den Modus
        OutputStream out = null;
        // The "wt" mode is tried first; if it throws or yields null, plain "w" is used, and a null
        // from that means no access.
        try {
            out = cr.openOutputStream(uri, "wt");
        } catch (Exception ignored) { }
        if (out == null) out = cr.openOutputStream(uri, "w");
        if (out == null) throw new IOException("kein Zugriff");
        // The stream is closed before reading back, so all written data is flushed when it is
        // verified.
        try (OutputStream o = out) {
            copy(tmp, o);
        }
        try (InputStream in = cr.openInputStream(uri)) {
            if (in == null) throw new IOException("kein Zugriff");
            Backup.verify(in, pass);
        }
    }

    /**
     * Asks the provider for the document's display name; a missing name or any error falls back to
     * FILE_NAME.
     */
    static String fileLabel(Context c) {
        String f = Backup.prefs(c).getString("file", null);
        if (f == null) return null;
        try (Cursor cur = c.getContentResolver().query(Uri.parse(f),
                new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null)) {
            if (cur != null && cur.moveToFirst() && cur.getString(0) != null) {
                return cur.getString(0);
            }
        } catch (Exception ignored) { }
        return FILE_NAME;
    }

    /**
     * Copies in 64 KiB chunks until read returns no more bytes. The caller owns out and closes it.
     */
    private static void copy(File src, OutputStream out) throws IOException {
        try (InputStream in = new FileInputStream(src)) {
            byte[] b = new byte[65536];
            for (int n; (n = in.read(b)) > 0;) out.write(b, 0, n);
        }
    }

    /** Erinnert höchstens einmal pro Woche, wenn es Chats gibt und seit
     *  einer Woche keine Sicherung gelungen ist. */
    static void remindCheck(Context c) {
        // Nothing happens before onboarding or while there are no chats.
        if (!Identity.get(c).onboarded() || !Store.get(c).hasChats()) return;
        SharedPreferences p = Backup.prefs(c);
        long now = System.currentTimeMillis();
        // chats_since is set once, the first time chats are seen here or in maybeAsk.
        if (p.getLong("chats_since", 0) == 0) {
            p.edit().putLong("chats_since", now).apply(); // erste Sichtung: Frist beginnt heute
        }
        // Frist: letzte gelungene Sicherung oder, falls später, der Tag der ersten Chats
        long since = Math.max(p.getLong("ok_ts", 0), p.getLong("chats_since", now));
        // Example: ok_ts three days ago and chats_since ten days ago give since = three days ago,
        // so no reminder yet.
        if (now - since < WEEK) return;
        if (now - p.getLong("remind_ts", 0) < WEEK) return; // höchstens einmal pro Woche
        // remind_ts is stored before the hint and notification go out, so even a failed
        // notification counts toward the weekly limit.
        p.edit().putLong("remind_ts", now).apply();
        String titel = L.t("Zeit für eine Sicherung");
        String text = L.t("Seit 7 Tagen keine Sicherung. Deine Nachrichten liegen nur auf deinen Geräten, nie auf dem Server. Tippe hier, um sie zu sichern.");
        Hints.add(c, "backup", titel, text, "backup");
        Notif.info(c, "backup", titel, text, new Intent(c, BackupActivity.class), null);
    }

    /** Spätestens nach 24 Stunden (oder sobald ein Gespräch da ist)
     *  einmal fragen, ob gesichert werden soll. */
    static void maybeAsk(Activity a) {
        SharedPreferences p = Backup.prefs(a);
        // Once asked is true this method returns at once.
        if (p.getBoolean("asked", false)) return;
        if (!Identity.get(a).onboarded() || !TourActivity.seen(a)) return;
        long now = System.currentTimeMillis();
        // first_seen starts the 24-hour grace period on the first call after onboarding and the
        // tour.
        long since = p.getLong("first_seen", 0);
        if (since == 0) {
            p.edit().putLong("first_seen", now).apply();
            since = now;
        }
        boolean hasChats = Store.get(a).hasChats();
        if (hasChats && p.getLong("chats_since", 0) == 0) {
            p.edit().putLong("chats_since", now).apply();
        }
        // Example: first_seen 10 hours ago and no chats means not due yet; any chat makes it due
        // at once.
        boolean due = hasChats || now - since >= 24 * 3600 * 1000L;
        if (!due) return;
        // Kurz warten, dann erst fragen
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // After the 1.5 s delay the activity may be closing or covered; then nothing is
            // marked, and a later call tries again.
            if (a.isFinishing() || !a.hasWindowFocus()) return;
            if (p.getBoolean("asked", false)) return;
            // asked is set before the password check, so a user who already has a password is
            // never asked later either.
            p.edit().putBoolean("asked", true).apply();
            if (Backup.password(a) != null) return;
            new AlertDialog.Builder(a)
                .setTitle(L.t("Sicherung einrichten?"))
                .setMessage(L.t("Deine Nachrichten liegen nie auf dem Server, nur auf deinen Geräten. Geht dein Handy verloren, sind sie ohne Sicherung weg.")
                    + "\n\n" + L.t("Rangr kann sie täglich verschlüsselt sichern: auf dem Handy und in Google Drive oder einem Ordner deiner Wahl."))
                .setPositiveButton(L.t("Einrichten"),
                    (d, w) -> a.startActivity(new Intent(a, BackupActivity.class)))
                .setNegativeButton(L.t("Später"), null)
                .show();
        }, 1500);
    }

    private static void toFolder(Context c, Uri folder, File tmp, String name, String pass)
            throws Exception {
        // Turns the granted tree into the document URI of its root, so the new file is created
        // inside it.
        Uri dir = DocumentsContract.buildDocumentUriUsingTree(folder,
            DocumentsContract.getTreeDocumentId(folder));
        Uri doc = DocumentsContract.createDocument(c.getContentResolver(), dir,
            "application/octet-stream", name);
        // A null document from the provider counts as failure, and no read-back or pruning
        // happens.
        if (doc == null) throw new IOException("Datei konnte nicht angelegt werden");
        try (OutputStream out = c.getContentResolver().openOutputStream(doc, "w")) {
            if (out == null) throw new IOException("kein Zugriff");
            copy(tmp, out);
        }
        try (InputStream in = c.getContentResolver().openInputStream(doc)) {
            if (in == null) throw new IOException("kein Zugriff");
            Backup.verify(in, pass);
        }
        // Pruning follows only a verified write, and the folder keeps KEEP backups.
        prune(c, folder);
    }

    private static void prune(Context c, Uri folder) {
        try {
            // Lists the root's children, keeps names with PREFIX and .nbk, sorts them by name in
            // descending order and deletes from index KEEP on; for example, nine matches lose the
            // last two. Any error stops pruning silently.
            Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(folder,
                DocumentsContract.getTreeDocumentId(folder));
            List<String[]> os = new ArrayList<>();
            try (Cursor cur = c.getContentResolver().query(children,
                    new String[] { DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                        DocumentsContract.Document.COLUMN_DISPLAY_NAME }, null, null, null)) {
                while (cur != null && cur.moveToNext()) {
                    String n = cur.getString(1);
                    if (n != null && n.startsWith(PREFIX) && n.endsWith(".nbk")) {
                        os.add(new String[] { n, cur.getString(0) });
                    }
                }
            }
            Collections.sort(os, (a, b) -> b[0].compareTo(a[0]));
            for (int i = KEEP; i < os.size(); i++) {
                DocumentsContract.deleteDocument(c.getContentResolver(),
                    DocumentsContract.buildDocumentUriUsingTree(folder, os.get(i)[1]));
            }
        } catch (Exception ignored) { }
    }

    static String folderLabel(Context c) {
        String f = Backup.prefs(c).getString("folder", null);
        if (f == null) return null;
        try {
            // The label is the part of the tree id after the last colon; for example, vol:Backups
            // yields Backups, and an empty remainder means the root.
            String id = DocumentsContract.getTreeDocumentId(Uri.parse(f));
            int i = id.lastIndexOf(':');
            id = i >= 0 ? id.substring(i + 1) : id;
            return id.isEmpty() ? L.t("Hauptordner") : id;
        } catch (Exception e) {
            return L.t("Ordner");
        }
    }

    /** Basis der Bot-API; die Einstellung nahbar.telegram richtet sie auf einen anderen Server. */
    static final String TG = System.getProperty("nahbar.telegram", "https://api.telegram.org");

    /**
     * Builds a Bot API URL from the stored token; without a token the call fails before any
     * network access.
     */
    private static String api(Context c, String method) throws IOException {
        String token = Backup.getSecret(c, "tg_token");
        if (token == null) throw new IOException("kein Bot-Token");
        return TG + "/bot" + token + "/" + method;
    }

    /**
     * Takes the token directly, so it can be used before a token is stored.
     */
    static String api(String token, String method) {
        return TG + "/bot" + token + "/" + method;
    }

    private static JSONObject getJson(String u) throws Exception {
        // GET with a 15 s connect and 30 s read timeout. The body of an error status is read too
        // and passed to Backup.readAll with a 4 MiB limit; a reply without ok true becomes an
        // IOException carrying the description or the HTTP code.
        HttpURLConnection conn = (HttpURLConnection) new URL(u).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(30000);
        try {
            int code = conn.getResponseCode();
            InputStream is = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            String body = is == null ? "{}" : new String(
                Backup.readAll(is, 4 * 1024 * 1024), StandardCharsets.UTF_8);
            JSONObject j = new JSONObject(body);
            if (!j.optBoolean("ok")) {
                throw new IOException(j.optString("description", "HTTP " + code));
            }
            return j;
        } finally {
            conn.disconnect();
        }
    }

    static String telegramBotName(String token) throws Exception {
        return getJson(api(token, "getMe")).getJSONObject("result").optString("username");
    }

    /** Holt die Chat-Nummer aus der jüngsten Nachricht an den Bot. */
    static String telegramFindChat(String token) throws Exception {
        // Walks updates from the end, so the newest message or channel post with a chat wins;
        // returns null when none has one.
        JSONArray upd = getJson(api(token, "getUpdates")).getJSONArray("result");
        for (int i = upd.length() - 1; i >= 0; i--) {
            JSONObject u = upd.getJSONObject(i);
            JSONObject msg = u.optJSONObject("message");
            if (msg == null) msg = u.optJSONObject("channel_post");
            if (msg != null && msg.optJSONObject("chat") != null) {
                return String.valueOf(msg.getJSONObject("chat").getLong("id"));
            }
        }
        return null;
    }

    static void telegramText(Context c, String text) throws Exception {
        String chat = Backup.prefs(c).getString("tg_chat", "");
        // Chat id and text go as URL-encoded UTF-8 query parameters on a GET.
        getJson(api(c, "sendMessage")
            + "?chat_id=" + URLEncoder.encode(chat, "UTF-8")
            + "&text=" + URLEncoder.encode(text, "UTF-8"));
    }

    /** Sendet die Datei als multipart; der Body wird direkt aus der
     *  Datei gestreamt. */
    private static void telegramSend(Context c, File f, String name, String caption)
            throws Exception {
        // Checked again here because a backup without media can still exceed the limit.
        if (f.length() > TELEGRAM_MAX) {
            throw new IOException("zu groß für Telegram (max. 50 MB)");
        }
        String chat = Backup.prefs(c).getString("tg_chat", "");
        // A random boundary makes it unlikely that the file bytes contain it.
        String boundary = "----nahbar" + Crypto.hex(Crypto.random(8));
        // Chat id and caption are plain form fields before the file part. The file part header
        // ends with a blank line, after which the raw bytes follow.
        byte[] head = ("--" + boundary + "\r\n"
            + "Content-Disposition: form-data; name=\"chat_id\"\r\n\r\n" + chat + "\r\n"
            + "--" + boundary + "\r\n"
            + "Content-Disposition: form-data; name=\"caption\"\r\n\r\n" + caption + "\r\n"
            + "--" + boundary + "\r\n"
            + "Content-Disposition: form-data; name=\"document\"; filename=\"" + name + "\"\r\n"
            + "Content-Type: application/octet-stream\r\n\r\n")
            .getBytes(StandardCharsets.UTF_8);
        byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);

        HttpURLConnection conn = (HttpURLConnection) new URL(api(c, "sendDocument")).openConnection();
        conn.setConnectTimeout(15000);
        // The five-minute read timeout leaves time for the reply after a large upload.
        conn.setReadTimeout(300000);
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        // Exact body length lets the file stream without buffering: for example, a 300-byte head,
        // a 10,000,000-byte file and a 40-byte tail give 10,000,340. The file must not change size
        // while sending.
        conn.setFixedLengthStreamingMode(head.length + f.length() + tail.length);
        try {
            try (OutputStream out = conn.getOutputStream();
                    InputStream in = new FileInputStream(f)) {
                out.write(head);
                byte[] b = new byte[65536];
                for (int r; (r = in.read(b)) > 0;) out.write(b, 0, r);
                out.write(tail);
            }
            // The reply is handled as in getJson, but with a 1 MiB read limit.
            int code = conn.getResponseCode();
            InputStream is = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            JSONObject j = new JSONObject(is == null ? "{}" : new String(
                Backup.readAll(is, 1024 * 1024), StandardCharsets.UTF_8));
            if (!j.optBoolean("ok")) {
                throw new IOException(j.optString("description", "HTTP " + code));
            }
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Returning true asks the scheduler to reschedule a stopped job; the worker thread is not
     * interrupted and keeps running.
     */
    @Override public boolean onStopJob(JobParameters params) { return true; }
}
