package de.brivoto.nahbar;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * Loescht alle Daten dieser Installation: direkt auf dem Geraet (now), per Fernbefehl (remote)
 * und beim Abmelden des Geraets (logoutDevice). Der Grund eines Fernbefehls wird fuer den
 * naechsten Start gemerkt (takeNotice).
 */
final class Shred {
    private static final String TAG = "Rangr";

    /** SharedPreferences-Dateien, die das Loeschen ueberstehen. */
    private static final List<String> KEEP = Arrays.asList("bye", "lang", "theme");

    private Shred() {}

    /** Gruende, die takeNotice liefern kann. */
    static final String NOTICE_GONE = "gone", NOTICE_REVOKED = "revoked";

    /** Laeuft gerade ein Fernbefehl? */
    private static volatile boolean remoteRunning;

    // --- Auf diesem Gerät ------------------------------------------------------

    static synchronized void now(Context app) {
        // Works on the application context, so callers may pass any context.
        final Context c = app.getApplicationContext();
        // 1. Schlüssel zuerst zerstören.
        Sec.destroyKeys();
        // 2. Netz- und Bluetooth-Kanäle anhalten, bevor gelöscht wird.
        try { NetEngine.get(c).stop(); NetEngine.get(c).forget(); }
        catch (RuntimeException e) { Log.w(TAG, "Netz nicht angehalten: " + e); }
        // A failure while stopping is only logged and does not stop the wipe.
        try { NearbyService.stop(c); BleEngine.get(c).stop(); }
        catch (RuntimeException e) { Log.w(TAG, "Bluetooth nicht angehalten: " + e); }
        // 3. Inhalte der Datenbank löschen, dann…
        try { Store.get(c).wipe(); } catch (RuntimeException ignored) {}
        // 4. … alle Verbindungen schließen und die Datenbanken löschen.
        Store.closeAll(c);
        // Connections are closed first so that the database files can be deleted.
        for (String db : c.databaseList()) c.deleteDatabase(db);
        // 5. Die Sperre abschalten.
        Lock.disable(c);
        // 6. Einstellungen leeren und löschen — bis auf die in KEEP.
        File[] prefs = new File(c.getApplicationInfo().dataDir, "shared_prefs").listFiles();
        // listFiles returns null if the folder is missing.
        if (prefs != null) for (File f : prefs) {
            final String name = f.getName();
            if (!name.endsWith(".xml")) continue;
            // Strips ".xml", e.g. "bye.xml" gives "bye".
            final String key = name.substring(0, name.length() - 4);
            // "bye" stays, so the logout queue survives this wipe and flushBye can still send it.
            if (KEEP.contains(key)) continue;
            // Cleared and committed before the file is deleted, so the in-memory copy of the
            // preferences is empty too.
            c.getSharedPreferences(key, Context.MODE_PRIVATE).edit().clear().commit();
            //noinspection ResultOfMethodCallIgnored
            f.delete();
        }
        // 7. Alle Dateien des App-Datenplatzes weg.
        clear(c.getFilesDir());
        clear(c.getCacheDir());
        clear(c.getNoBackupFilesDir());
        // Im externen Ordner bleibt nur das alte lokale Backup-Verzeichnis stehen.
        final File ext = c.getExternalFilesDir(null);
        final File legacy = BackupRunner.legacyLocalDir(c);
        // getExternalFilesDir returns null when external storage is unavailable.
        if (ext != null)
            clearExcept(ext, legacy);
        // 8. Vault vergessen, Schlüssel nochmals zerstören, Identität zurücksetzen.
        Vault.forget();
        Album.forget();
        Phish.forget();
        // The keys are destroyed a second time after all other steps have run.
        Sec.destroyKeys();
        Identity.reset(c);
        // 9. Noch sichtbare Mitteilungen entfernen, dann Bescheid geben.
        try {
            final NotificationManager nm =
                    c.getSystemService(NotificationManager.class);
            if (nm != null) nm.cancelAll();
        } catch (RuntimeException ignored) {}
        // Announced only after everything has been deleted.
        Bus.post();
    }

    /**
     * Löscht den Inhalt von dir, lässt aber keep und die Ordner auf dem Weg dorthin stehen.
     */
    private static void clearExcept(File dir, File keep) {
        // With keep null, the whole content of dir is deleted.
        final String keepPath = keep == null ? null : keep.getAbsolutePath();
        final File[] kids = dir.listFiles();
        if (kids == null) return;
        for (File f : kids) {
            final String path = f.getAbsolutePath();
            if (keepPath != null && path.equals(keepPath)) continue;      // der zu behaltende Ordner
            // Descends only into a folder that contains keep. The separator stops /ext/ab from
            // counting as a parent of /ext/a/b.
            if (keepPath != null && f.isDirectory()
                    && keepPath.startsWith(path + File.separator)) {      // darauf hinab
                clearExcept(f, keep);
                continue;
            }
            delete(f);
        }
    }

    private static void clear(File dir) {
        final File[] kids = dir == null ? null : dir.listFiles();
        if (kids != null) for (File f : kids) delete(f);
    }

    private static void delete(File f) {
        // listFiles is null for plain files, so only folders recurse, and children go before their
        // folder.
        final File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) delete(k);
        if (!f.delete() && f.exists()) Log.w(TAG, "Nicht gelöscht: " + f.getName());
    }

    // --- Fernbefehl (server-getrieben) -----------------------------------------

    static void remote(Context app, String notice) {
        // Ein laufender Fernbefehl genügt, weitere werden ignoriert.
        if (remoteRunning) return;
        // The flag is cleared in finally, so a failed wipe does not block later commands.
        remoteRunning = true;
        final Context c = app.getApplicationContext();
        // Auf dem Main-Thread löschen und den Grund für takeNotice merken.
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                // Wipe first, then store the notice, so it lands in the freshly emptied "app"
                // preferences.
                now(c);
                c.getSharedPreferences("app", Context.MODE_PRIVATE).edit()
                        .putString("shred_notice", notice)
                        .commit();  // nicht apply: sofort schreiben
            } finally { remoteRunning = false; }
            // Die App neu starten.
            try {
                // NEW_TASK is needed to start from an application context; CLEAR_TASK drops the
                // activities of the wiped state.
                c.startActivity(new Intent(c, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            } catch (RuntimeException ignored) {}
        });
    }

    /** Der gemerkte Grund des letzten Löschens — einmal lesen, dann entfernt.
     *  Ein gesetzter {@literal revoked_notice}-Merker ergibt {@link #NOTICE_REVOKED}. */
    static String takeNotice(Context app) {
        SharedPreferences p =
                app.getSharedPreferences("app", Context.MODE_PRIVATE);
        String reason = p.getString("shred_notice", null);
        // A set revoked flag wins over any stored reason.
        if (p.getBoolean("revoked_notice", false)) reason = NOTICE_REVOKED;
        if (reason == null) return null;
        // Both keys are removed, so the notice is reported only once.
        p.edit().remove("shred_notice").remove("revoked_notice").apply();
        return reason;
    }

    // --- Abmelden des Geräts --------------------------------------------------

    private static SharedPreferences bye(Context c) {
        return c.getSharedPreferences("bye", Context.MODE_PRIVATE);
    }

    /** Merkt die Abmeldung beim Server vor, löscht alles lokal und schickt sie dann ab. */
    static void logoutDevice(Context app) {
        final Context c = app.getApplicationContext();
        try {
            final JSONObject one = new JSONObject()
                    .put("id", Identity.get(c).id)
                    .put("dev", Devices.dev(c))
                    .put("s", Devices.bs(c));
            // Der Eintrag bleibt in der Warteschlange, bis flushBye ihn zugestellt hat.
            synchronized (Shred.class) {
                // The set returned by getStringSet must not be modified, so a copy is changed and
                // written back.
                Set<String> q = new HashSet<>(bye(c).getStringSet("q", new HashSet<>()));
                q.add(one.toString());
                bye(c).edit().putStringSet("q", q).commit();
            }
        } catch (Exception e) { Log.w(TAG, "Abmeldung nicht gemerkt: " + e); }
        // The entry is queued before the wipe; "bye" is in KEEP, so the queue survives it.
        now(c);
        flushByeLater(c);
    }

    /** Schickt offene Abmeldungen in einem eigenen Thread ab. */
    static void flushByeLater(Context app) {
        final Context c = app.getApplicationContext();
        if (bye(c).getStringSet("q", new HashSet<>()).isEmpty()) return;
        new Thread(() -> flushBye(c), "rangr-bye").start();
    }

    private static void flushBye(Context c) {
        // Iterates over a copy. Entries that fail stay queued for the next flushByeLater.
        for (String s : new HashSet<>(bye(c).getStringSet("q", new HashSet<>()))) {
            // ein Eintrag zählt erst als erledigt, wenn der Server die Abmeldung bestätigt;
            // ein leerer oder nicht-JSON-Eintrag fliegt weg
            boolean done;
            try {
                JSONObject one = new JSONObject(s);
                done = NetEngine.get(c).bye(one.optString("id"),
                        one.optString("dev"), one.optString("s"));
            } catch (Exception e) {
                // A JSON entry that failed to send is kept; only empty or non-JSON entries are
                // dropped.
                done = s.trim().isEmpty() || !s.startsWith("{");
            }
            if (done) synchronized (Shred.class) {
                // frisch lesen, damit gleichzeitig hinzugefügte Einträge erhalten bleiben
                Set<String> q = new HashSet<>(bye(c).getStringSet("q", new HashSet<>()));
                q.remove(s);
                bye(c).edit().putStringSet("q", q).commit();
            }
        }
    }
}
