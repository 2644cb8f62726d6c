/*
 * Manages up to five extra profile photos, each identified by a slot number and an 8-hex-digit
 * hash, plus an encrypted per-peer file cache of the images. clean normalises any manifest. mine
 * and setMine store your own manifest in shared preferences, and of reads a contact's manifest
 * from its ext. load serves images from the cache and fetches and caches them through NetEngine
 * when they are missing. prune deletes a peer's cache files whose names no longer match its
 * manifest.
 */
package de.brivoto.nahbar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Zusätzliche Profilbilder. Bis zu {@link #SLOTS} Bilder liegen fest in
 * Slots (n=1..SLOTS); das Manifest enthält nur Slot-Nummer und Hash.
 * Manifest-Format: {@code [{"n":2,"h":"12ab34cd"}, ...]} (Slot-Nummer + Hash).
 */
final class MorePhotos {
    private MorePhotos() {}

    private static final String PREFS = "photos";
    static final int SLOTS = 5; // max. Anzahl zusätzlicher Profilbilder

    static JSONArray clean(JSONArray raw) {
        JSONArray out = new JSONArray();
        if (raw == null) return out;
        // The output is ordered by slot, with at most one entry per slot. Example:
        // [{n:3,h:"zz"},{n:3,h:"0011aabb"},{n:9,...}] becomes [{n:3,h:"0011aabb"}], because the
        // invalid hash is skipped and slot 9 is out of range.
        for (int n = 1; n <= SLOTS; n++) {
            try {
                for (int i = 0; i < raw.length(); i++) {
                    JSONObject o = raw.optJSONObject(i);
                    if (o != null && o.optInt("n", 0) == n) {
                        String h = o.optString("h", "");
                        if (h.matches("[0-9a-f]{8}")) {
                            out.put(new JSONObject().put("n", n).put("h", h));
                            // The loop stops only after a valid hash, so a later valid entry for
                            // the same slot can still be used.
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                // A JSON failure ends the whole scan but keeps the slots already copied.
                break;
            }
        }
        return out;
    }

    /** Meine zusätzlichen Profilbilder. */
    static JSONArray mine(Context c) {
        try {
            // Stored text that fails to parse yields an empty manifest.
            return clean(new JSONArray(
                    c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("me", "[]")));
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    static void setMine(Context c, JSONArray manifest) {
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("me", clean(manifest).toString()).apply();
    }

    /** Manifest aus einem Kontakt-Ext ("ps"). */
    static JSONArray of(String ext) {
        return clean(Extras.parse(ext).optJSONArray("ps"));
    }

    private static File cacheFile(Context c, String peerKey, int n, String h) {
        // The name encodes peer, slot and hash, so a new hash for a slot means a different file.
        return new File(new File(c.getCacheDir(), "pp"), peerKey + "-" + n + "-" + h);
    }

    /** Ein zusätzliches Bild ablegen (verschlüsselt), alte Slot-Versionen dabei löschen. */
    static void put(Context c, String peerKey, int n, String h, byte[] png) {
        File f = cacheFile(c, peerKey, n, h);
        f.getParentFile().mkdirs();
        // Every cached version of this slot is removed before writing, including a file with the
        // target name.
        File[] olds = f.getParentFile().listFiles((d, name) ->
                name.startsWith(peerKey + "-" + n + "-"));
        if (olds != null) for (File old : olds) old.delete();
        try (FileOutputStream out = new FileOutputStream(f)) {
            // The image is stored as Base64 text encrypted by Sec.enc. Write errors are ignored,
            // and load deletes any cache file that later fails to decrypt or decode.
            out.write(Sec.enc(Base64.encodeToString(png, Base64.NO_WRAP))
                    .getBytes(StandardCharsets.US_ASCII));
        } catch (Exception ignored) {}
    }

    /** Ein zusätzliches Bild (aus dem Cache, sonst über NetEngine holen). */
    static Bitmap load(Context c, String peerKey, int n, String h) {
        File f = cacheFile(c, peerKey, n, h);
        if (f.exists()) {
            try (FileInputStream in = new FileInputStream(f)) {
                // A limit of 1 << 20 (1,048,576) is passed to Backup.readAll.
                String plain = Sec.dec(new String(Backup.readAll(in, 1 << 20),
                        StandardCharsets.US_ASCII));
                if (plain != null) {
                    byte[] b = Base64.decode(plain, Base64.NO_WRAP);
                    Bitmap bm = BitmapFactory.decodeByteArray(b, 0, b.length);
                    if (bm != null) return bm;
                }
            } catch (Exception ignored) {}
            // Any failure on the cache path deletes the file and falls through to the network
            // fetch.
            f.delete();
        }
        try {
            byte[] png = NetEngine.get(c).photoN(peerKey, n);
            // A response of three bytes or fewer is treated as no image.
            if (png != null && png.length > 3) {
                Bitmap bm = BitmapFactory.decodeByteArray(png, 0, png.length);
                // Only bytes that decode are cached; the result may still be null.
                if (bm != null) put(c, peerKey, n, h, png);
                return bm;
            }
        } catch (Exception ignored) {}
        return null;
    }

    /** Cache-Dateien entfernen, die nicht mehr im Manifest stehen. */
    static void prune(Context c, String peerKey, JSONArray manifest) {
        Set<String> keep = new HashSet<>();
        for (int i = 0; i < manifest.length(); i++) {
            JSONObject o = manifest.optJSONObject(i);
            // Names to keep are built the same way as in cacheFile, so they match exactly.
            if (o != null) keep.add(peerKey + "-" + o.optInt("n") + "-" + o.optString("h"));
        }
        File[] files = new File(c.getCacheDir(), "pp").listFiles((d, name) ->
                name.startsWith(peerKey + "-"));
        if (files == null) return;
        for (File f : files) if (!keep.contains(f.getName())) f.delete();
    }
}
