/*
 * Stores installed addons as ".rgx" files in a private "addons" directory, and keeps a JSON index
 * of id, version, hash, symbol and localized texts in shared preferences. Both shown sources of
 * new addons, the APK assets in builtin and the user-chosen document folder in scan, pass through
 * ingest. Ingest runs AddonCheck.check, consults the catalog's block list, refuses downgrades and
 * same-version swaps, writes through a temp file and updates the index and the highest-seen
 * version. Readers such as installed, get and load skip entries whose file is missing or whose
 * version is blocked. Load keeps the last checked addon, and ingest and remove discard it.
 */
package de.brivoto.nahbar;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

// ── Addons: lokale Ablage mit Index, Kv-Speicher je Addon, Scan des Dateiordners,
//    mitgebrachte Spiele aus der APK und der Katalog mit seiner Sperrliste.
final class Addons {

    static final String WEB = "https://addons.example/addons/";
    /**
     * Caps the plain JSON string of one addon's key-value store at 524288 characters; kvPut
     * measures it before Sec.enc.
     */
    static final int KV_MAX = 512 * 1024;

    private Addons() {}

    /**
     * Creates the directory when it is absent, so callers can build paths inside it without
     * checking first.
     */
    private static File dir(Context c) {
        File d = new File(c.getFilesDir(), "addons");
        if (!d.isDirectory()) d.mkdirs();
        return d;
    }

    /**
     * This single preferences file holds the index, the "builtin" marker, the max_<id> entries,
     * the "tree" URI and the scan's "seen" map.
     */
    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("addons", Context.MODE_PRIVATE);
    }

    // Namen/Hinweise nach Sprache (aktuelle Sprache → en → de)
    static String text(JSONObject j, String fallback) {
        if (j == null) return fallback;
        // The keys are tried in this order, and an empty value counts as missing: with
        // {"en":"","de":"Karte"} and a first key other than en or de, the result is "Karte".
        String[] langs = {L.code(), "en", "de"};
        for (String l : langs)
            if (j.optString(l, "").length() > 0) return j.optString(l);
        return fallback;
    }

    // ── Index: was ist installiert, mit welchem Vertrauenseintrag ──
    private static JSONObject index(Context c) {
        // A missing or unparsable index becomes an empty object, so every addon then looks
        // uninstalled instead of the call failing.
        try { return new JSONObject(prefs(c).getString("index", "{}")); }
        catch (Exception e) { return new JSONObject(); }
    }

    // Mitgebrachte Spiele aus der APK einmal je App-Version einlesen;
    // "builtin" merkt die Version, für die das schon geschehen ist.
    private static boolean builtinRunning = false;
    /**
     * The flag stops the same thread from re-entering while the import runs, because a Java
     * monitor is reentrant and synchronized alone would let it back in.
     */
    static synchronized void builtin(Context c) {
        int vc = appVc(c);
        // Skips the import when it is already running or the stored marker equals the current
        // appVc.
        if (builtinRunning || prefs(c).getInt("builtin", 0) == vc) return;
        builtinRunning = true;
        try {
            try {
                String[] files = c.getAssets().list("spiele");
                Log.i("Rangr", "Spiele: "
                        + (files == null ? "null" : files.length) + " in der APK");
                // A null listing is treated as empty.
                for (String f : files != null ? files : new String[0]) {
                    if (!f.endsWith(".rgx")) continue;
                    try (InputStream in = c.getAssets().open("spiele/" + f)) {
                        // Each asset is capped at 21 MiB, and a failing file is only logged, so
                        // the remaining assets are still imported.
                        ingest(c, readAll(in, 21 * 1024 * 1024));
                    } catch (Throwable e) { Log.w("Rangr", "Spiel " + f + ": " + e); }
                }
                // The marker is written only when the listing had entries, so an empty or failed
                // listing is tried again on the next call. Rejections of single files, such as
                // "alt", still let the marker be set.
                if (files != null && files.length > 0)
                    prefs(c).edit().putInt("builtin", vc).apply();
            } catch (Throwable e) { Log.w("Rangr", "Spiele: " + e); }
        } finally {
            builtinRunning = false;
        }
    }

    // Installierte Addons, Namen nach Sprache sortiert
    static synchronized List<Info> installed(Context c) {
        // Runs the bundled import first, so bundled games appear on the first listing.
        builtin(c);
        List<Info> out = new ArrayList<>();
        JSONObject idx = index(c);
        Iterator<String> it = idx.keys();
        while (it.hasNext()) {
            JSONObject j = idx.optJSONObject(it.next());
            if (j == null) continue;
            Info i = Info.of(j);
            // Index entries whose file vanished or whose version is now blocked are hidden, but
            // they stay in the index.
            if (new File(dir(c), i.id + ".rgx").isFile()
                    && !blocked(c, i.id, i.vc)) out.add(i);
        }
        // Sorts by the localized name, ignoring case.
        Collections.sort(out, (a, b) -> a.name().compareToIgnoreCase(b.name()));
        return out;
    }

    // Ein installiertes Addon (oder null)
    static synchronized Info get(Context c, String id) {
        builtin(c);
        JSONObject j = index(c).optJSONObject(id);
        if (j == null) return null;
        if (!new File(dir(c), id + ".rgx").isFile()) return null;
        Info i = Info.of(j);
        return blocked(c, i.id, i.vc) ? null : i;
    }

    // Installierte Addons vom Typ "spiel"
    static List<Info> games(Context c) {
        List<Info> out = new ArrayList<>();
        // Matches the exact type string "spiel" and relies on installed for locking and filtering.
        for (Info i : installed(c)) if ("spiel".equals(i.typ)) out.add(i);
        return out;
    }

    // ── Bytes des installierten Addons ──
    static byte[] bytes(Context c, String id) {
        // Any read error yields null, which load reports as "fehlt".
        try { return read(new File(dir(c), id + ".rgx")); }
        catch (Exception e) { return null; }
    }

    // ── Geprüfte Form (das zuletzt geprüfte Addon bleibt im Speicher) ──
    private static AddonCheck.Addon cached = null;
    static synchronized AddonCheck.Addon load(Context c, String id) throws AddonCheck.Bad {
        byte[] raw = bytes(c, id);
        if (raw == null) throw new AddonCheck.Bad("fehlt");
        // The cache is reused only when id, size and hash all match, so a replaced file under the
        // same id is checked again. The file is still read and hashed on every call.
        if (cached != null && cached.id.equals(id)
                && cached.size == raw.length && cached.hash.equals(sha(raw)))
            return cached;
        AddonCheck.Addon a = AddonCheck.check(raw, appVc(c));
        // The id inside the package must equal the requested id, so a file stored under another
        // addon's name is rejected, as is a blocked version.
        if (!a.id.equals(id) || blocked(c, a.id, a.vc)) throw new AddonCheck.Bad("sperre");
        cached = a;
        return a;
    }

    static String sha(byte[] b) {
        // Hex of the SHA-256 digest; load compares it with the hash of the cached check.
        try { return AddonCheck.hex(MessageDigest.getInstance("SHA-256").digest(b)); }
        catch (Exception e) { return ""; }
    }

    // ── Einbau: prüfen, sperre beachten, Rückschritte meiden, atomar schreiben ──
    // Gibt die Info der Ablage zurück; wirft AddonCheck.Bad mit Code.
    static Info ingest(Context c, byte[] data) throws AddonCheck.Bad {
        // The signature and format check runs before taking the class lock, which covers only the
        // index read-modify-write and the file swap.
        AddonCheck.Addon a = AddonCheck.check(data, appVc(c));
        if (blocked(c, a.id, a.vc)) throw new AddonCheck.Bad("sperre");
        synchronized (Addons.class) {
            JSONObject idx = index(c);
            JSONObject old = idx.optJSONObject(a.id);
            File file = new File(dir(c), a.id + ".rgx");
            // The version comparison applies only when both the index entry and the file exist;
            // otherwise only the highest-seen check below applies.
            if (old != null && file.isFile()) {
                // With vc 5 installed: incoming 4 throws "alt", 5 with the same hash returns the
                // existing info without writing, 5 with another hash throws "anders", and 6
                // proceeds.
                if (a.vc < old.optInt("vc")) throw new AddonCheck.Bad("alt");
                if (a.vc == old.optInt("vc")) {
                    // Gleicher Stand: eine andere Datei darf den Platz nicht übernehmen
                    if (!a.hash.equals(old.optString("h"))) throw new AddonCheck.Bad("anders");
                    return Info.of(old);
                }
            }
            // Auch nach einer Löschung gilt: nie unter die höchste gesehene Version
            int seen = prefs(c).getInt("max_" + a.id, 0);
            if (a.vc < seen) throw new AddonCheck.Bad("alt");

            File tmp = new File(dir(c), a.id + ".rgx.tmp");
            try (FileOutputStream os = new FileOutputStream(tmp)) {
                os.write(data);
                // Syncing before the rename makes sure the renamed file holds the complete data.
                // If the rename fails, the previous file stays in place.
                os.getFD().sync();
            } catch (Exception e) {
                tmp.delete();
                throw new AddonCheck.Bad("speicher");
            }
            if (!tmp.renameTo(file)) {
                tmp.delete();
                throw new AddonCheck.Bad("speicher");
            }
            // Vertrauenseintrag fortschreiben
            Info i = new Info();
            i.id = a.id; i.vc = a.vc; i.vn = a.vn; i.typ = a.typ;
            i.hash = a.hash; i.size = a.size;
            // Falls back to the puzzle emoji when the manifest's symbol is missing or not a
            // string.
            Object sym = a.manifest.get("symbol");
            i.symbol = sym instanceof String ? (String) sym : "🧩";
            // Only string values of the manifest's name and info maps are kept.
            i.name = toJson(a.manifest.get("name"));
            i.info = toJson(a.manifest.get("info"));
            try {
                JSONObject j = i.json();
                idx.put(a.id, j);
            } catch (Exception e) { /* Manifest ist aus reinen Strings */ }
            // Index and highest-seen version are written in one edit, and Math.max keeps max_<id>
            // from ever decreasing.
            prefs(c).edit()
                    .putString("index", idx.toString())
                    .putInt("max_" + a.id, Math.max(seen, a.vc))
                    .apply();
            // Clearing the cache forces load to check the new file, and listeners are notified
            // after the index is updated.
            cached = null;
            Bus.post();
            return i;
        }
    }

    private static JSONObject toJson(Object m) {
        // Input that is not a Map gives an empty object, and entries with non-string values are
        // dropped. A non-string key throws inside the try and is skipped.
        JSONObject j = new JSONObject();
        if (m instanceof Map)
            for (Map.Entry<?, ?> e : ((Map<?, ?>) m).entrySet())
                if (e.getValue() instanceof String)
                    try { j.put((String) e.getKey(), e.getValue()); } catch (Exception ignored) {}
        return j;
    }

    // ── Löschen: Datei, Kv und Indexeintrag; die höchste gesehene Version bleibt ──
    static synchronized void remove(Context c, String id) {
        // File deletions ignore their results; max_<id> is not touched, so downgrade protection
        // outlives the removal.
        new File(dir(c), id + ".rgx").delete();
        new File(dir(c), "kv_" + id + ".json").delete();
        JSONObject idx = index(c);
        idx.remove(id);
        prefs(c).edit().putString("index", idx.toString()).apply();
        cached = null;
        Bus.post();
    }

    // ── Fehlercode → verständlicher Satz ──
    static String why(String code) {
        // Maps AddonCheck.Bad codes to user texts. Codes not listed, such as "speicher" or
        // "fehlt", get the generic sentence.
        switch (code) {
            case "hash": case "zip": case "dateien":
            case "manifest": case "pfad": case "count": case "dup":
                return L.t("Die Datei ist beschädigt oder verändert.");
            case "typ":
                return L.t("Diese Art Addon kann diese Rangr-Version nicht nutzen.");
            case "api": case "app":
                return L.t("Dieses Addon braucht eine neuere Rangr-Version. Bitte Rangr aktualisieren.");
            case "sig": case "key":
                return L.t("Die Unterschrift passt nicht. Das ist kein echtes Rangr-Addon oder es wurde verändert.");
            case "sperre":
                return L.t("Diese Version wurde gesperrt (zum Beispiel wegen eines Fehlers).");
            case "alt":
                return L.t("Du hast schon eine neuere Version dieses Addons.");
            case "anders":
                return L.t("Es gibt schon eine andere Datei mit derselben Version. Rangr behält die vorhandene.");
            case "size":
                return L.t("Die Datei ist zu groß.");
            default:
                return L.t("Das Addon konnte nicht abgelegt werden.");
        }
    }

    // ── Katalog (mit der App: res/raw) ──
    private static JSONObject catalog;
    static synchronized JSONObject catalog(Context c) {
        // Loaded once per process. A failed read caches an empty object, so until restart no
        // version counts as blocked and the catalog lists nothing.
        if (catalog != null) return catalog;
        try (InputStream in = c.getResources().openRawResource(R.raw.addons_katalog)) {
            catalog = new JSONObject(new String(readAll(in, 1024 * 1024), StandardCharsets.UTF_8));
        } catch (Exception e) {
            catalog = new JSONObject();
        }
        return catalog;
    }

    static List<JSONObject> catalogAddons(Context c) {
        List<JSONObject> out = new ArrayList<>();
        JSONArray a = catalog(c).optJSONArray("addons");
        // A missing array gives an empty list, and non-object entries are skipped.
        for (int i = 0; a != null && i < a.length(); i++)
            if (a.optJSONObject(i) != null) out.add(a.optJSONObject(i));
        return out;
    }

    // Sperrstand prüfen: gesperrt sind alle Versionen bis einschließlich bis_vc
    static boolean blocked(Context c, String id, int vc) {
        JSONArray s = catalog(c).optJSONArray("sperre");
        for (int i = 0; s != null && i < s.length(); i++) {
            JSONObject e = s.optJSONObject(i);
            if (e == null || !id.equals(e.optString("id"))) continue;
            // Without bis_vc the entry blocks every version. With {"id":"x","bis_vc":3}, vc 3 is
            // blocked and vc 4 is not, and any one matching entry is enough.
            if (vc <= e.optInt("bis_vc", Integer.MAX_VALUE)) return true;
        }
        return false;
    }

    // ── Kv: eine abgeschottete Truhe je Addon, als Einheit geschrieben ──
    static synchronized JSONObject kv(Context c, String id) {
        // Each call parses a new object, so changes made by callers reach the file only through
        // kvPut.
        try {
            File f = new File(dir(c), "kv_" + id + ".json");
            if (!f.isFile()) return new JSONObject();
            return new JSONObject(Sec.dec(new String(read(f), StandardCharsets.UTF_8)));
        } catch (Exception e) {
            return new JSONObject();  // unlesbar: die Spielwelt beginnt neu
        }
    }

    // Gibt false zurück, wenn der Deckel erreicht wäre (die Truhe bleibt unverändert)
    static synchronized boolean kvPut(Context c, String id, String k, Object v) {
        // Null keys and keys longer than 64 characters are refused before anything is read.
        if (k == null || k.length() > 64) return false;
        JSONObject data = kv(c, id);
        try {
            // A null value or JSONObject.NULL deletes the key instead of storing it.
            if (v == null || v == JSONObject.NULL) data.remove(k);
            else data.put(k, v);
            String json = data.toString();
            // When the limit is exceeded, nothing is written, so the stored data stays as it was.
            if (json.length() > KV_MAX) return false;
            byte[] out = Sec.enc(json)
                    .getBytes(StandardCharsets.UTF_8);
            // Writing a temp file and renaming it means a reader sees either the old store or the
            // new one in full. The rename result becomes the return value.
            File tmp = new File(dir(c), "kv_" + id + ".tmp");
            try (FileOutputStream fos = new FileOutputStream(tmp)) {
                fos.write(out);
            }
            return tmp.renameTo(new File(dir(c), "kv_" + id + ".json"));
        } catch (Exception e) {
            return false;
        }
    }

    // ── Dateiordner (vom Nutzer gewählter SAF-Ordner) ──
    static Uri folder(Context c) {
        String s = prefs(c).getString("tree", null);
        return s != null ? Uri.parse(s) : null;
    }

    static void setFolder(Context c, Uri tree) {
        // A failure to keep the permission is ignored and the URI is stored anyway. Removing
        // "seen" makes every file in the new folder count as new.
        try { c.getContentResolver().takePersistableUriPermission(tree,
                Intent.FLAG_GRANT_READ_URI_PERMISSION); } catch (Exception ignored) {}
        prefs(c).edit().putString("tree", tree.toString()).remove("seen").apply();
    }

    static void clearFolder(Context c) {
        Uri t = folder(c);
        // Releases the read permission before forgetting the folder and the seen map.
        if (t != null) try { c.getContentResolver().releasePersistableUriPermission(t,
                Intent.FLAG_GRANT_READ_URI_PERMISSION); } catch (Exception ignored) {}
        prefs(c).edit().remove("tree").remove("seen").apply();
    }

    // ── Ordnerlese, höchstens alle 20 Sekunden, im Hintergrund ──
    private static long lastScan = 0;
    static void scan(Context c) {
        Uri tree = folder(c);
        if (tree == null) return;
        long now = System.currentTimeMillis();
        // The throttle is checked and set on the calling thread before the worker starts, so calls
        // within 20 seconds of the last start return at once.
        if (now - lastScan < 20_000) return;
        lastScan = now;
        // The worker uses the application context rather than the caller's.
        Context app = c.getApplicationContext();
        new Thread(() -> {
            SharedPreferences p = prefs(app);
            JSONObject seen;
            try { seen = new JSONObject(p.getString("seen", "{}")); }
            catch (Exception e) { seen = new JSONObject(); }
            try {
                Uri docs = DocumentsContract.buildChildDocumentsUriUsingTree(
                        tree, DocumentsContract.getTreeDocumentId(tree));
                Cursor cur = app.getContentResolver().query(docs, new String[]{
                        DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                        DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                        DocumentsContract.Document.COLUMN_SIZE,
                        DocumentsContract.Document.COLUMN_LAST_MODIFIED}, null, null, null);
                int neu = 0;
                try {
                    // At most 50 new or changed files are handled per scan. Later ones are not
                    // recorded in seen, so later scans pick them up.
                    while (cur != null && cur.moveToNext() && neu < 50) {
                        String name = cur.getString(1);
                        if (name == null || !name.toLowerCase(Locale.ROOT).endsWith(".rgx")) continue;
                        long sz = cur.getLong(2), mt = cur.getLong(3);
                        // The key combines size, modification time and appVc, so a changed file or
                        // a new app version makes the file count as new, for example
                        // "2048:1000:86".
                        String key = sz + ":" + mt + ":" + appVc(app);
                        // Files over 21 MiB are skipped without being recorded, so they are only
                        // skipped again on each scan.
                        if (key.equals(seen.optString(name)) || sz > 21 * 1024 * 1024) continue;
                        // The file is recorded before it is read, so a file that fails is not
                        // retried until its size, time or appVc changes.
                        seen.put(name, key);
                        neu++;
                        try (InputStream in = app.getContentResolver().openInputStream(
                                DocumentsContract.buildDocumentUriUsingTree(tree, cur.getString(0)))) {
                            byte[] b = readAll(in, 21 * 1024 * 1024);
                            Info vorher = null;
                            // Looks up the installed entry for the package's id beforehand, which
                            // means check also runs here before ingest runs it again.
                            try { vorher = get(app, AddonCheck.check(b, appVc(app)).id); }
                            catch (Exception ignored) {}
                            Info i = ingest(app, b);
                            // Announces only a new id or a changed version. An identical
                            // re-import, where ingest returns the existing info, stays silent.
                            if (vorher == null || vorher.vc != i.vc) announce(app, i);
                        } catch (AddonCheck.Bad bad) {
                            // Rejections raise a notification that gives the reason through why
                            // and opens the addons screen. Other errors are dropped silently.
                            Notif.info(app, "addon-bad",
                                    "🧩 " + name, why(bad.code),
                                    new Intent(app, AddonsActivity.class), null);
                        } catch (Exception ignored) {}
                    }
                } finally { if (cur != null) cur.close(); }
            } catch (Exception ignored) {}
            // Gesehene Dateien merken, damit sie nicht erneut eingelesen werden
            p.edit().putString("seen", seen.toString()).apply();
        }, "addon-scan").start();
    }

    // ── Ankündigung: Android-Mitteilung, öffnet die Addon-Seite auf Tab 1 ──
    static void announce(Context c, Info i) {
        // Builds the title from the localized name and opens the addons screen with extra "tab"
        // set to 1.
        Notif.info(c, "addon-" + i.id, "🧩 " + L.t("Neues Addon: {n}").replace("{n}", i.name()),
                L.t("Liegt jetzt unter Ich › Addons und Spiele."),
                new Intent(c, AddonsActivity.class).putExtra("tab", 1), null);
    }

    // ── Ablage-Info ──
    static final class Info {
        /**
         * Mirror of one index entry; name and info hold per-language texts read through text.
         */
        String id, vn, typ, hash, symbol;
        int vc; long size;
        JSONObject name, info;
        String name() { return Addons.text(name, id); }
        String info() { return Addons.text(info, ""); }
        /**
         * The short keys "h", "g" and "sym" must match those read in of, or index entries lose
         * their hash, size or symbol.
         */
        JSONObject json() throws Exception {
            return new JSONObject()
                    .put("id", id).put("vc", vc).put("vn", vn).put("typ", typ)
                    .put("h", hash).put("g", size).put("sym", symbol != null ? symbol : "")
                    .put("name", name).put("info", info);
        }
        /**
         * Missing keys become "" or 0, and name and info become null, which makes name() fall back
         * to the id.
         */
        static Info of(JSONObject j) {
            Info i = new Info();
            i.id = j.optString("id"); i.vc = j.optInt("vc"); i.vn = j.optString("vn");
            i.typ = j.optString("typ"); i.hash = j.optString("h"); i.size = j.optLong("g");
            i.symbol = j.optString("sym");
            i.name = j.optJSONObject("name"); i.info = j.optJSONObject("info");
            return i;
        }
    }

    // ── Helfer ──
    static byte[] read(File f) throws IOException {
        try (InputStream in = new FileInputStream(f)) {
            // The cap comes from the file's reported length plus one, clamped to the int range.
            return readAll(in, (int) Math.min(Integer.MAX_VALUE, f.length() + 1));
        }
    }

    static byte[] readAll(InputStream in, int max) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[16384];
        int r;
        // Throws as soon as the running total passes max, while exactly max bytes is accepted. A
        // read of zero bytes also ends the loop.
        while ((r = in.read(buf)) > 0) {
            b.write(buf, 0, r);
            if (b.size() > max) throw new IOException("zu groß");
        }
        return b.toByteArray();
    }

    /**
     * Fixed value passed to AddonCheck.check, compared with the "builtin" marker and built into
     * the scan keys.
     */
    static int appVc(Context c) { return 86; }
}
