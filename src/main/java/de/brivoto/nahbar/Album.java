/*
 * Keeps all photo-album state in one JSON object that state() loads lazily from the "album"
 * preferences, or builds from older keys through migrate(), caches in st and guards with LOCK;
 * save() writes it back. Editing methods change the cached objects, then profileChanged() saves,
 * bumps the profile revision and kicks NetEngine; serverSync() later uploads open albums while the
 * "dirty" flag is set. Grants send one secret copy per photo over BleEngine, followed by an
 * "alb-ok" control packet. onIncoming() applies the peer's control packets to the got, rq, irq and
 * vw maps. View reports are batched in memory and flushed after a delay, and restore() replaces
 * the stored state and clears the cache so the next access reloads it.
 */
package de.brivoto.nahbar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fotoalben: eigene Alben, Freigaben an Kontakte und erhaltene Freigaben.
 *
 * Wo was liegt:
 *   PREF "album", ein JSON in "d":
 *     al   [{i, n, o, s, fotos:[{p, f, sf, h}]}]  meine Alben
 *     sh   { "<albumId>|<peerHex>": {u, p, until, at, n, x} } ausgehende Freigaben
 *     vw   { "<albumId>|<peerHex>": {uid: ts} } Gesehen-Quittungen
 *     vh   Zeitpunkt der letzten Quittungs-Mitteilung je Freigabe
 *     got  { "<peerHex>|<albumId>": {n, until, u, at, st} } erhaltene Freigaben
 *     rq   { "<peerHex>|<albumId>": {at, st} } ausgehende Anfragen
 *     irq  { "<peerHex>|<albumId>": {at, open} } eingehende Anfragen
 *     srv  { "<albumId>": {nummer: hash} } Stand der offenen Alben auf dem Server
 *     seen { "<peerHex>|<uid>": ts } Replay-Schutz der Steuerpakete
 */
final class Album {
    private static final String TAG = "Rangr";
    /** Freigabedauer in Sekunden */
    static final int[] TTLS = {3600, 86400, 604800, 2592000};
    /**
     * TTL_NAMES[i] labels TTLS[i]. decideDialog builds its list from both arrays with the same
     * index and hands TTLS[w] to grant, so the two arrays must keep the same length and order.
     */
    static final String[] TTL_NAMES = {L.t("1 Stunde"), L.t("24 Stunden"),
            L.t("7 Tage"), L.t("30 Tage")};

    /**
     * MAX_ALBUMS limits create(), clean() and restore(). MAX_PHOTOS limits addPhoto(), clean() and
     * restore(), and it also bounds the slot numbers that loadOpen() accepts and serverSync()
     * deletes on the server.
     */
    static final int MAX_ALBUMS = 10, MAX_PHOTOS = 20;
    /** Höchstzahl der Fotos in allen offenen Alben zusammen */
    static final int MAX_OPEN_TOTAL = 40;
    /** Höchstlänge eines Albumnamens */
    static final int MAX_NAME = 40;

    /**
     * Guards st and every object reached through it. albums(), share() and got() return the stored
     * objects themselves, so an edit to them changes the cached state and is written on the next
     * save().
     */
    private static final Object LOCK = new Object();
    /**
     * Null until the first state() call, and again after forget() or restore(), which makes the
     * next access read the preferences again.
     */
    private static JSONObject st;
    /** Ein Lesefehler sperrt das Speichern, damit der leere Zustand die Alben nicht überschreibt */
    private static boolean readFail;
    /**
     * Runs the delayed flushViews() calls on the main looper.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /** Zuletzt gemeldete Betrachtung je Kontakt und Foto */
    private static final Map<String, Long> SENT_VIEW = new HashMap<>();
    /** Gesammelte, noch nicht gemeldete Betrachtungen je Kontakt und Album */
    private static final Map<String, Set<String>> PENDING_VIEW = new LinkedHashMap<>();

    private Album() {}

    static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences("album", 0);
    }

    /**
     * Returns the cache when loaded. Otherwise it passes "d" through Sec.dec: a null or empty
     * result gives an empty object, and a missing "d" runs migrate(). Every missing section is
     * then added, so callers can use optJSONObject("sh") and the rest without null checks.
     */
    private static JSONObject state(Context ctx) {
        synchronized (LOCK) {
            if (st != null) return st;
            SharedPreferences p = prefs(ctx);
            String d = p.getString("d", null);
            try {
                if (d != null) {
                    String json = Sec.dec(d);
                    st = (json == null || json.isEmpty()) ? new JSONObject()
                            : new JSONObject(json);
                } else st = migrate(ctx, p);
            } catch (Exception e) {
                // Ein unlesbarer Block wird nicht überschrieben
                readFail = d != null;
                st = new JSONObject();
            }
            for (String k : new String[]{"sh", "vw", "vh", "got", "rq", "irq", "srv", "seen"})
                if (st.optJSONObject(k) == null) put(st, k, new JSONObject());
            if (st.optJSONArray("al") == null) put(st, "al", new JSONArray());
            return st;
        }
    }

    /**
     * Does nothing before the first load or after a read failure. apply() writes asynchronously,
     * and Bus.post() runs after LOCK is released.
     */
    private static void save(Context ctx) {
        synchronized (LOCK) {
            if (st == null || readFail) return;
            prefs(ctx).edit().putString("d", Sec.enc(st.toString())).apply();
        }
        Bus.post();
    }

    /**
     * Swallows JSONException, for example for a non-finite double, so that callers can chain edits
     * without try blocks.
     */
    private static void put(JSONObject o, String k, Object v) {
        try { o.put(k, v); } catch (Exception ignore) {}
    }

    /**
     * Album ids use 4 random bytes and photo and control ids use 8. The checks elsewhere expect 8
     * and 16 lowercase hex characters.
     */
    private static String newId(int bytes) {
        return Crypto.hex(Crypto.random(bytes));
    }

    // --- Migration --------------------------------------------------------

    /**
     * Übernimmt die alten Einträge ("files", "share:…") in das neue Format.
     */
    private static JSONObject migrate(Context ctx, SharedPreferences p) throws Exception {
        // Converts the old "files" list and "share:<peer>" keys into one album. The old keys are
        // removed and "d" is written in the same edit, so this runs only once. A malformed "files"
        // value throws out to state().
        JSONObject s = new JSONObject();
        JSONArray al = new JSONArray();
        JSONObject sh = new JSONObject();
        // Nur Fotos, die es noch gibt
        List<String> pics = new ArrayList<>();
        JSONArray old = new JSONArray(p.getString("files", "[]"));
        for (int i = 0; i < old.length(); ) {
            if (Vault.exists(ctx, old.getString(i))) pics.add(old.getString(i));
            i += 1;
        }
        List<String> shareKeys = new ArrayList<>();
        for (String k : p.getAll().keySet())
            if (k.startsWith("share:")) shareKeys.add(k);
        // An album is created only if a photo still exists or an old share key is present. The
        // album is neither open nor shown ("o" and "s" are 0).
        if (!pics.isEmpty() || !shareKeys.isEmpty()) {
            String id = newId(4);
            JSONArray fotos = new JSONArray();
            for (String f : pics) fotos.put(new JSONObject().put("p", newId(8)).put("f", f));
            String name = L.t("Privat");
            al.put(new JSONObject().put("i", id).put("n", name).put("o", 0).put("s", 0)
                    .put("fotos", fotos));
            // Die alten Freigaben bleiben innerhalb ihrer Frist erhalten
            for (String k : shareKeys) {
                JSONObject o;
                try {
                    o = new JSONObject(p.getString(k, "{}"));
                } catch (Exception e) {
                    continue;
                }
                // Expired old shares are dropped. A kept share gets an empty "p" list, so
                // viewersOf() and quoteBitmap() find no photo for its uids.
                if (o.optLong("until") > System.currentTimeMillis())
                    put(sh, id + "|" + k.substring(6), new JSONObject()
                            .put("u", o.optJSONArray("u")).put("until", o.optLong("until"))
                            .put("at", System.currentTimeMillis())
                            .put("n", name).put("p", new JSONArray()));
            }
        }
        put(s, "al", al);
        put(s, "sh", sh);
        SharedPreferences.Editor ed = p.edit().remove("files");
        for (String k : shareKeys) ed.remove(k);
        ed.putString("d", Sec.enc(s.toString())).apply();
        return s;
    }

    // --- Alben auslesen ---------------------------------------------------

    static List<JSONObject> albums(Context ctx) {
        // The list is a copy made under LOCK, but its elements are the live album objects.
        List<JSONObject> out = new ArrayList<>();
        synchronized (LOCK) {
            JSONArray a = state(ctx).optJSONArray("al");
            for (int i = 0; i < a.length(); i++)
                if (a.optJSONObject(i) != null) out.add(a.optJSONObject(i));
        }
        return out;
    }

    /**
     * Linear search over albums(). A null id or an unknown id gives null.
     */
    static JSONObject album(Context ctx, String id) {
        if (id == null) return null;
        for (JSONObject a : albums(ctx)) if (id.equals(a.optString("i"))) return a;
        return null;
    }

    static boolean open(JSONObject a) {
        return a != null && a.optInt("o") == 1;
    }

    /**
     * The empty fallback array is not attached to the album, so writing to it stores nothing. That
     * is why addPhoto() creates and puts its own array.
     */
    static JSONArray fotos(JSONObject a) {
        JSONArray f = a == null ? null : a.optJSONArray("fotos");
        return f != null ? f : new JSONArray();
    }

    static int count(JSONObject a) { return fotos(a).length(); }
    static String name(JSONObject a) { return a != null ? a.optString("n", "") : ""; }

    /** Dateinamen eines Albums, ohne die Fotos, die es nicht mehr gibt */
    static List<String> files(Context ctx, String id) {
        List<String> out = new ArrayList<>();
        JSONArray f = fotos(album(ctx, id));
        for (int i = 0; i < f.length(); i++) {
            String n = f.optJSONObject(i).optString("f");
            if (Vault.exists(ctx, n)) out.add(n);
        }
        return out;
    }

    static int totalPhotos(Context ctx) {
        int n = 0;
        for (JSONObject a : albums(ctx)) n += count(a);
        return n;
    }

    /**
     * Counts only albums with "o" == 1. setOpen() and addPhoto() check this sum against
     * MAX_OPEN_TOTAL.
     */
    static int openPhotos(Context ctx) {
        int n = 0;
        for (JSONObject a : albums(ctx)) if (open(a)) n += count(a);
        return n;
    }

    // --- Pflege der eigenen Alben ----------------------------------------

    static String cleanName(String n) {
        // Collapses runs of CR, LF and tab into one space and trims. For example, "a\t\tb\n"
        // becomes "a b". Text over 40 characters is cut and trimmed again, so the result can be
        // shorter than 40. Null gives "".
        String s = n == null ? "" : n.replaceAll("[\\r\\n\\t]+", " ").trim();
        if (s.length() > MAX_NAME) s = s.substring(0, MAX_NAME).trim();
        return s;
    }

    /**
     * Speichert, meldet eine neue Profil-Revision und stößt das Netz an. Mit
     * album=true steht ein Abgleich mit dem Server an.
     */
    private static void profileChanged(Context ctx, boolean album) {
        // The flag is set before save(), so it is stored in the same write.
        synchronized (LOCK) { if (album) put(state(ctx), "dirty", true); }
        save(ctx);
        Identity.get(ctx).bumpRev();
        NetEngine.get(ctx).kick();
    }

    /**
     * Returns null for a blank name or when MAX_ALBUMS albums already exist. A closed album needs
     * no server copy, so no sync is requested.
     */
    static JSONObject create(Context ctx, String name) {
        String n = cleanName(name);
        if (n.isEmpty()) return null;
        JSONObject a;
        synchronized (LOCK) {
            JSONArray al = state(ctx).optJSONArray("al");
            if (al.length() >= MAX_ALBUMS) return null;
            a = new JSONObject();
            put(a, "i", newId(4));
            put(a, "n", n);
            put(a, "o", 0);
            put(a, "s", 1); // ein neues Album ist sichtbar, aber nicht offen
            put(a, "fotos", new JSONArray());
            al.put(a);
        }
        profileChanged(ctx, false);
        return a;
    }

    static void rename(Context ctx, String id, String name) {
        String n = cleanName(name);
        if (n.isEmpty()) return;
        synchronized (LOCK) {
            JSONObject a = album(ctx, id);
            if (a == null) return;
            put(a, "n", n);
        }
        profileChanged(ctx, false);
    }

    /** Öffnet oder schließt ein Album; false, wenn es nicht geht. */
    static boolean setOpen(Context ctx, String id, boolean open) {
        synchronized (LOCK) {
            JSONObject a = album(ctx, id);
            if (a == null) return false;
            if (open) {
                // Alle offenen Alben zusammen höchstens MAX_OPEN_TOTAL Fotos
                int would = openPhotos(ctx) - (open(a) ? count(a) : 0) + count(a);
                if (would > MAX_OPEN_TOTAL) return false;
            }
            put(a, "o", open ? 1 : 0);
            // An open album is always shown, which setShown() keeps true.
            if (open) put(a, "s", 1);
        }
        // Bestehende Einzelfreigaben enden beim Öffnen
        if (open)
            for (String p : sharePeers(ctx, id)) revoke(ctx, p, id, false);
        // Requested on closing as well, so serverSync() deletes the album's server copy once it is
        // no longer open.
        profileChanged(ctx, true);
        return true;
    }

    /** Ein offenes Album lässt sich nicht ausblenden. */
    static void setShown(Context ctx, String id, boolean shown) {
        synchronized (LOCK) {
            JSONObject a = album(ctx, id);
            // Reads as a == null || (open(a) && !shown): hiding an open album is ignored, while
            // showing always works.
            if (a == null || open(a) && !shown) return;
            put(a, "s", shown ? 1 : 0);
        }
        profileChanged(ctx, false);
    }

    static void delete(Context ctx, String id) {
        // Erst die Freigaben zurückholen, solange das Album noch besteht
        for (String p : sharePeers(ctx, id)) revoke(ctx, p, id, true);
        List<String> dead = new ArrayList<>();
        synchronized (LOCK) {
            JSONArray al = state(ctx).optJSONArray("al");
            JSONArray keep = new JSONArray();
            for (int i = 0; i < al.length(); i++) {
                JSONObject a = al.optJSONObject(i);
                if (a == null) continue;
                if (id.equals(a.optString("i"))) {
                    JSONArray f = fotos(a);
                    for (int j = 0; j < f.length(); j++) {
                        // Both the original file and the cached small version are deleted. An "sf"
                        // that was never set reads as "" and is skipped by the delete loop.
                        dead.add(f.optJSONObject(j).optString("f"));
                        dead.add(f.optJSONObject(j).optString("sf"));
                    }
                } else keep.put(a);
            }
            put(state(ctx), "al", keep);
        }
        for (String n : dead) if (!n.isEmpty()) Vault.deleteFile(n);
        // Passes true, so a deleted open album is also removed from the server.
        profileChanged(ctx, true);
    }

    static void addPhoto(Context ctx, String id, byte[] jpeg) throws Exception {
        JSONObject a = album(ctx, id);
        if (a == null) throw new IllegalStateException("kein Album");
        // The checks run outside LOCK and throw IllegalStateException. A full open album set
        // rejects new photos even if this album has fewer than MAX_PHOTOS.
        if (count(a) >= MAX_PHOTOS) throw new IllegalStateException("voll");
        if (open(a) && openPhotos(ctx) >= MAX_OPEN_TOTAL) throw new IllegalStateException("voll");
        String f = Vault.save(ctx, jpeg);
        synchronized (LOCK) {
            JSONObject p = new JSONObject().put("p", newId(8)).put("f", f);
            JSONArray fotos = a.optJSONArray("fotos");
            if (fotos == null) { fotos = new JSONArray(); a.put("fotos", fotos); }
            fotos.put(p);
        }
        // A sync is requested only for an open album, because only those are on the server.
        profileChanged(ctx, open(a));
    }

    /**
     * photoId must not be null. Later photos move up one position, and for an open album
     * serverSync() re-uploads every slot whose hash changed and deletes the last slot.
     */
    static void removePhoto(Context ctx, String albumId, String photoId) {
        JSONObject a = album(ctx, albumId);
        if (a == null) return;
        List<String> dead = new ArrayList<>();
        synchronized (LOCK) {
            JSONArray f = fotos(a);
            JSONArray keep = new JSONArray();
            for (int i = 0; i < f.length(); i++) {
                JSONObject p = f.optJSONObject(i);
                if (photoId.equals(p.optString("p"))) {
                    dead.add(p.optString("f"));
                    dead.add(p.optString("sf"));
                } else keep.put(p);
            }
            put(a, "fotos", keep);
        }
        for (String n : dead) if (!n.isEmpty()) Vault.deleteFile(n);
        profileChanged(ctx, open(a));
    }

    /** Tauscht ein Foto mit dem, das dir Stellen weiter steht */
    static void move(Context ctx, String id, String pid, int dir) {
        JSONObject a = album(ctx, id);
        if (a == null) return;
        synchronized (LOCK) {
            JSONArray fotos = fotos(a);
            List<JSONObject> l = new ArrayList<>();
            int idx = -1;
            for (int i = 0; i < fotos.length(); i++) {
                l.add(fotos.optJSONObject(i));
                if (pid.equals(fotos.optJSONObject(i).optString("p"))) idx = i;
            }
            int j = idx + dir;
            if (idx < 0 || j < 0 || j >= l.size()) return;
            JSONObject tmp = l.get(idx);
            l.set(idx, l.get(j));
            l.set(j, tmp);
            put(a, "fotos", new JSONArray(l));
        }
        profileChanged(ctx, open(a));
    }

    // --- Ankündigung an mein Profil ---------------------------------------

    static boolean known(Context ctx) {
        synchronized (LOCK) {
            return state(ctx).optJSONArray("al").length() > 0
                    || state(ctx).optBoolean("sent");
        }
    }

    static void profileSent(Context ctx) {
        synchronized (LOCK) {
            // The return leaves the method, so save() runs only when the flag is first set.
            if (state(ctx).optBoolean("sent")) return; // nur das erste Mal vermerken
            put(state(ctx), "sent", true);
        }
        save(ctx);
    }

    /**
     * Sichtbare und offene Alben für das eigene Profil, ohne Fotos.
     */
    static JSONArray profileList(Context ctx) {
        JSONArray out = new JSONArray();
        for (JSONObject a : albums(ctx)) {
            // Hidden closed albums are left out. Each entry carries only id, name, open flag and
            // count, with no photo list.
            if (a.optInt("s") != 1 && !open(a)) continue;
            try {
                out.put(new JSONObject().put("i", a.optString("i")).put("n", name(a))
                        .put("o", open(a) ? 1 : 0).put("c", count(a)));
            } catch (Exception ignore) {}
        }
        return out;
    }

    /** Prüfsumme für den Abgleich mit dem Server */
    static String sha8(byte[] b) {
        return Crypto.hex(Crypto.sha256(b)).substring(0, 8);
    }

    /**
     * Verkleinerte Fassung eines Fotos (höchstens 64 KiB), einmal berechnet
     * und unter "sf" gemerkt.
     */
    private static byte[] small(Context ctx, JSONObject p) throws Exception {
        String sf = p.optString("sf", "");
        if (!sf.isEmpty() && Vault.exists(ctx, sf)) return Vault.load(ctx, sf);
        Bitmap bmp = Vault.decode(Vault.load(ctx, p.optString("f")), 1280);
        if (bmp == null) throw new IllegalStateException("Bild nicht lesbar");
        byte[] out = null;
        for (int px : new int[]{960, 720, 560, 400}) {
            out = Photos.jpegOf(bmp, px, 64 * 1024);
            if (out.length <= 64 * 1024) break;
        }
        String name = Vault.save(ctx, out);
        synchronized (LOCK) {
            put(p, "sf", name);
            put(p, "h", sha8(out));
        }
        save(ctx);
        return out;
    }

    /**
     * Gleicht meine offenen Alben mit dem Server ab: geänderte Fotos gehen
     * hoch, überzählige Nummern werden gelöscht.
     */
    static void serverSync(Context ctx, NetEngine net) throws Exception {
        // Does nothing unless a change set "dirty".
        synchronized (LOCK) { if (!state(ctx).optBoolean("dirty")) return; }
        // srv merkt je Album die Hashes der hochgeladenen Fotos (Nummer -> Hash)
        JSONObject srv;
        // srv maps each album id to {slot: hash}, where the slot is the photo's 1-based position
        // in the album.
        synchronized (LOCK) { srv = state(ctx).optJSONObject("srv"); }
        Set<String> wanted = new HashSet<>();
        boolean allOk = true, changed = false;
        for (JSONObject a : albums(ctx)) {
            if (!open(a)) continue;
            String id = a.optString("i");
            wanted.add(id);
            JSONObject have = srv.optJSONObject(id);
            if (have == null) have = new JSONObject();
            // Either the stored record or a fresh one; it is put back into srv after the loop
            // body, which attaches a new album's record.
            final JSONObject live = have;
            try {
                JSONArray fotos = fotos(a);
                for (int i = 0; i < fotos.length(); i++) {
                    JSONObject p = fotos.optJSONObject(i);
                    byte[] small = small(ctx, p);
                    String h = p.optString("h", sha8(small));
                    // Example: the third photo uses slot "3" and is skipped if live holds the same
                    // hash there. After a move() the two swapped slots hold different hashes, so
                    // both are uploaded again.
                    String n = String.valueOf(i + 1);
                    if (h.equals(live.optString(n))) continue; // schon hochgeladen
                    net.albumPut(id, i + 1, small);
                    synchronized (LOCK) { put(live, n, h); }
                    changed = true;
                }
                // Überzählige Nummern erst sammeln, dann löschen
                List<String> extra = new ArrayList<>();
                Iterator<String> keys = live.keys();
                while (keys.hasNext()) {
                    String k = keys.next();
                    int n; try { n = Integer.parseInt(k); } catch (NumberFormatException e) { n = 0; }
                    // Example: an album that shrank from 5 to 3 photos leaves "4" and "5" here. A
                    // non-numeric key parses to 0 and counts as extra.
                    if (n < 1 || n > fotos.length()) extra.add(k);
                }
                for (String k : extra) {
                    int n; try { n = Integer.parseInt(k); } catch (NumberFormatException e) { n = 0; }
                    // Only slots from 1 to MAX_PHOTOS are deleted on the server. Other keys are
                    // just dropped from the record.
                    if (n >= 1 && n <= MAX_PHOTOS) net.albumDel(id, n);
                    synchronized (LOCK) { live.remove(k); }
                    changed = true;
                }
            } catch (NetEngine.ApiError e) {
                allOk = false;
                Log.w(TAG, "Album " + id + ": " + e.getMessage());
            }
            // Jedes Album merkt sich seinen Stand, auch wenn ein anderes scheitert
            synchronized (LOCK) { put(srv, id, live); }
        }
        // Albums that are now closed or deleted are deleted on the server as a whole; their record
        // goes once the server took it.
        List<String> dead = new ArrayList<>();
        synchronized (LOCK) {
            Iterator<String> it = srv.keys();
            while (it.hasNext()) {
                String k = it.next();
                // Ids in srv that are not open now belong to closed or deleted albums.
                if (!wanted.contains(k)) dead.add(k);
            }
        }
        for (String k : dead) {
            // Slot 0 deletes the album as a whole. The record stays on failure, so the next run
            // tries again.
            try { net.albumDel(k, 0); synchronized (LOCK) { srv.remove(k); } }
            catch (NetEngine.ApiError e) { allOk = false; Log.w(TAG, "Album " + k + ": " + e.getMessage()); }
        }
        synchronized (LOCK) {
            // "dirty" stays set after any failure, so the next serverSync call repeats the work;
            // slots already uploaded are skipped by their hash.
            if (allOk) put(state(ctx), "dirty", false);
        }
        save(ctx);
        // The revision changes only if something was uploaded or removed.
        if (changed) Identity.get(ctx).bumpRev();
    }

    // --- Alben eines Kontakts ---------------------------------------------

    /** Alben aus dem Profil eines Kontakts, bereinigt */
    static JSONArray ofExt(String ext) {
        // Reads "al" from the profile extras that Extras.parse returns and passes it through
        // clean().
        return clean(Extras.parse(ext).optJSONArray("al"));
    }

    /**
     * id must not be null. The entry returned is the cleaned copy, not the contact's raw data.
     */
    static JSONObject ofExt(String ext, String id) {
        JSONArray a = ofExt(ext);
        for (int i = 0; i < a.length(); i++)
            if (id.equals(a.optJSONObject(i).optString("i"))) return a.optJSONObject(i);
        return null;
    }

    /**
     * Bereinigt eine fremde Albenliste: gültige Kennungen, Grenzen für Anzahl
     * und Namen, Fotonummern nur bei offenen Alben.
     */
    static JSONArray clean(JSONArray in) {
        JSONArray out = new JSONArray();
        if (in == null) return out;
        Set<String> ids = new HashSet<>();
        for (int i = 0; i < in.length() && out.length() < MAX_ALBUMS; i++) {
            JSONObject a = in.optJSONObject(i);
            if (a == null) continue;
            String id = a.optString("i", "");
            if (!id.matches("[0-9a-f]{8}") || !ids.add(id)) continue;
            int c = Math.max(0, Math.min(MAX_PHOTOS, a.optInt("c", 0)));
            try {
                JSONObject o = new JSONObject().put("i", id)
                        .put("n", cleanName(a.optString("n", ""))).put("o", a.optInt("o") == 1 ? 1 : 0)
                        .put("c", c);
                JSONArray ph = a.optJSONArray("ph");
                if (ph != null && a.optInt("o") == 1) {
                    JSONArray keep = new JSONArray();
                    for (int j = 0; j < ph.length() && keep.length() < MAX_PHOTOS; j++) {
                        JSONObject p = ph.optJSONObject(j);
                        if (p == null) continue;
                        int n = p.optInt("n", 0);
                        String h = p.optString("h", "");
                        if (n < 1 || n > MAX_PHOTOS || !h.matches("[0-9a-f]{8}")) continue;
                        keep.put(new JSONObject().put("n", n).put("h", h));
                    }
                    put(o, "ph", keep);
                }
                out.put(o);
            } catch (Exception ignore) {}
        }
        return out;
    }

    /**
     * Cache-Datei für ein Foto aus einem fremden offenen Album. Der Hash im
     * Namen macht ein geändertes Foto zu einer neuen Datei.
     */
    private static File cacheFile(Context ctx, String peer, String id, int n, String h) {
        // Stored under cacheDir/alb and named peer-album-slot-hash. A photo with a new hash gets a
        // new name, so an old entry is no longer looked up.
        return new File(new File(ctx.getCacheDir(), "alb"), peer + "-" + id + "-" + n + "-" + h);
    }

    /**
     * Ein Foto aus einem offenen Album: das eigene aus dem Tresor, ein fremdes
     * aus dem Cache oder vom Server.
     */
    static byte[] loadOpen(Context ctx, String peer, String id, int n, String h) {
        // For my own id, slot n is read from the vault by position without any hash check. For
        // others, peer, hash and slot are validated first.
        if (peer == null || id == null || !id.matches("[0-9a-f]{8}")) return null;
        if (peer.equals(Identity.get(ctx).id)) {
            JSONArray f = fotos(album(ctx, id));
            if (n < 1 || n > f.length()) return null;
            try { return Vault.load(ctx, f.optJSONObject(n - 1).optString("f")); }
            catch (Exception e) { return null; }
        }
        if (!peer.matches("[0-9a-f]{16}") || h == null || !h.matches("[0-9a-f]{8}")
                || n < 1 || n > MAX_PHOTOS) return null;
        File f = cacheFile(ctx, peer, id, n, h);
        if (f.exists()) {
            try (FileInputStream in = new FileInputStream(f)) {
                // At most 1 MiB is read, passed through Sec.dec and Base64-decoded. A failure or
                // an empty result deletes the file and falls through to the server fetch.
                String b64 = Sec.dec(new String(Backup.readAll(in, 1_048_576), StandardCharsets.US_ASCII));
                if (b64 != null && !b64.isEmpty()) return Base64.decode(b64, Base64.NO_WRAP);
            } catch (Exception ignore) {}
            f.delete(); // unlesbar, neu holen
        }
        try {
            byte[] jpg = NetEngine.get(ctx).albumPhoto(peer, id, n);
            // Nur annehmen, was wie ein JPEG beginnt
            if (jpg != null && jpg.length >= 4 && (jpg[0] & 0xFF) == 0xFF) {
                f.getParentFile().mkdirs();
                try (FileOutputStream out = new FileOutputStream(f)) {
                    out.write(Sec.enc(Base64.encodeToString(jpg, Base64.NO_WRAP)).getBytes(StandardCharsets.US_ASCII));
                }
                return jpg;
            }
        } catch (Exception ignore) {}
        return null;
    }

    /** Kennung eines Fotos in einem offenen Album, abgeleitet aus Album und Hash */
    static String pidOpen(String id, String h) {
        // Both sides can derive the same 16-hex id from album id and hash: the first 8 bytes of
        // SHA-256 over the prefixed string. quoteBitmap() uses this to match a quoted uid to a
        // photo in an open album.
        return Crypto.hex(Arrays.copyOf(Crypto.sha256(("rangr-alb-v1:" + id + ":" + h)
                .getBytes(StandardCharsets.UTF_8)), 8));
    }

    // --- Freigaben an Kontakte --------------------------------------------

    private static JSONObject shares(Context ctx) {
        // Returns the stored map; callers hold LOCK while they iterate it.
        return state(ctx).optJSONObject("sh");
    }

    /** Die laufende Freigabe eines Albums an einen Kontakt, sonst null */
    static JSONObject share(Context ctx, String id, String peer) {
        synchronized (LOCK) {
            JSONObject sh = shares(ctx).optJSONObject(id + "|" + peer);
            // A share counts while it is not marked "x" and until is not yet passed. The stored
            // object itself is returned.
            if (sh != null && !sh.optBoolean("x") && sh.optLong("until") >= System.currentTimeMillis())
                return sh;
            return null;
        }
    }

    /** Kontakte mit laufender Freigabe dieses Albums */
    static List<String> sharePeers(Context ctx, String id) {
        List<String> out = new ArrayList<>();
        synchronized (LOCK) {
            Iterator<String> it = shares(ctx).keys();
            while (it.hasNext()) {
                String k = it.next();
                // Album ids have a fixed length of 8, so the prefix "id|" cannot match a different
                // album.
                if (!k.startsWith(id + "|")) continue;
                String peer = k.substring(id.length() + 1);
                if (share(ctx, id, peer) != null) out.add(peer);
            }
        }
        return out;
    }

    /** Alben mit laufender Freigabe an diesen Kontakt */
    static List<String> sharedWith(Context ctx, String peer) {
        List<String> out = new ArrayList<>();
        synchronized (LOCK) {
            Iterator<String> it = shares(ctx).keys();
            while (it.hasNext()) {
                String k = it.next();
                int i = k.indexOf('|');
                if (i >= 0 && k.substring(i + 1).equals(peer)
                        && share(ctx, k.substring(0, i), peer) != null)
                    out.add(k.substring(0, i));
            }
        }
        return out;
    }

    private static void sendCtl(Context ctx, String peer, JSONObject j) {
        // Each packet gets a fresh 16-hex id and the current time. The arguments true, 0 and false
        // are passed through to Msg.ctl unchanged.
        BleEngine.get(ctx).queue(Msg.ctl(peer, newId(8), true, j.toString(),
                System.currentTimeMillis(), 0, false));
    }

    static String ttlLabel(int s) {
        // Integer division: 86400 gives "1" plus " Tag", 604800 gives "7" plus " Tage", and 3600
        // gives "1" plus " Std.". A value of 5400 shows as 1 hour.
        return s >= 86400 ? (s / 86400) + L.t(s == 86400 ? " Tag" : " Tage")
                : (s / 3600) + L.t(" Std.");
    }

    /** Gibt ein Album für ttl Sekunden frei; liefert die Anzahl der Fotos. */
    static int grant(Context ctx, String peer, String id, int ttl) throws Exception {
        JSONObject a = album(ctx, id);
        if (a == null || open(a)) return 0;
        JSONArray f = fotos(a);
        if (f.length() == 0) return 0;
        // Eine laufende Freigabe wird ersetzt
        revoke(ctx, peer, id, false);
        BleEngine be = BleEngine.get(ctx);
        // Erst die Nachricht, dann die Bilder
        be.send(peer, L.t("🔐 Ich habe dir mein Album „{a}“ freigegeben: {x} Fotos für {d}. Ich kann die Freigabe jederzeit beenden.")
                .replace("{a}", name(a)).replace("{x}", String.valueOf(f.length()))
                .replace("{d}", ttlLabel(ttl)));
        // Je Foto eine eigene geheime Kopie
        JSONArray uids = new JSONArray(), pids = new JSONArray();
        for (int i = 0; i < f.length(); i++) {
            JSONObject p = f.optJSONObject(i);
            // Each share sends a fresh vault copy of the photo. uids[i] and pids[i] refer to the
            // same photo, which viewersOf() and quoteBitmap() rely on.
            uids.put(be.sendSecretUid(peer, 1, Vault.save(ctx, Vault.load(ctx, p.optString("f"))), "", 0, ttl));
            pids.put(p.optString("p"));
        }
        // Example: a ttl of 86400 gives now plus 86,400,000 ms. The long multiplication matters
        // because 2592000 × 1000 exceeds the int range.
        long until = System.currentTimeMillis() + ttl * 1000L;
        sendCtl(ctx, peer, new JSONObject().put("t", "alb-ok").put("a", id)
                .put("n", name(a)).put("until", until).put("u", uids));
        synchronized (LOCK) {
            shares(ctx).put(id + "|" + peer, new JSONObject().put("u", uids).put("p", pids)
                    .put("until", until).put("at", System.currentTimeMillis()).put("n", name(a)));
            // Alte Quittungen gelten nicht für die neue Freigabe
            state(ctx).optJSONObject("vw").remove(id + "|" + peer);
            // Eine offene Anfrage ist damit beantwortet
            JSONObject iq = state(ctx).optJSONObject("irq").optJSONObject(peer + "|" + id);
            if (iq != null) put(iq, "open", false);
        }
        save(ctx);
        Hints.remove(ctx, "albrq-" + peer + id);
        return f.length();
    }

    /** Lehnt eine Anfrage ab. */
    static void decline(Context ctx, String peer, String id) {
        // Any exception is ignored. The request is then closed, saved and its hint removed, even
        // if sending failed.
        try {
            sendCtl(ctx, peer, new JSONObject().put("t", "alb-no").put("a", id));
            synchronized (LOCK) {
                JSONObject iq = state(ctx).optJSONObject("irq").optJSONObject(peer + "|" + id);
                if (iq != null) put(iq, "open", false);
            }
        } catch (Exception ignore) {}
        save(ctx);
        Hints.remove(ctx, "albrq-" + peer + id);
    }

    /**
     * Beendet eine Freigabe: widerruft die geheimen Kopien beim Kontakt, mit
     * tell auch per Nachricht.
     */
    static void revoke(Context ctx, String peer, String id, boolean tell) {
        // The running share is read before it is marked ended, because share() ignores entries
        // marked "x". An expired entry is still marked, but nothing is sent for it.
        JSONObject sh = share(ctx, id, peer);
        synchronized (LOCK) {
            JSONObject man = shares(ctx).optJSONObject(id + "|" + peer);
            if (man != null) put(man, "x", true); // als beendet markieren
        }
        save(ctx);
        if (sh == null) return;
        JSONArray uids = sh.optJSONArray("u");
        if (uids == null || uids.length() == 0) return;
        List<String> all = new ArrayList<>();
        for (int i = 0; i < uids.length(); i++) all.add(uids.optString(i));
        // Revokes my copies of these secrets for this peer. The peer's copies disappear through
        // the "alb-x" packet that follows.
        Store.get(ctx).revokeSecrets(peer, all, true);
        try {
            sendCtl(ctx, peer, new JSONObject().put("t", "alb-x").put("u", uids).put("a", id));
            if (tell) BleEngine.get(ctx).send(peer, L.t("🔐 Ich habe die Freigabe meines Albums „{a}“ beendet.")
                    .replace("{a}", sh.optString("n")));
        } catch (Exception ignore) {}
        Bus.post();
    }

    // --- Gesehen-Quittungen
    static JSONObject views(Context ctx, String id, String peer) {
        synchronized (LOCK) {
            JSONObject m = state(ctx).optJSONObject("vw").optJSONObject(id + "|" + peer);
            // The fallback object is not stored in "vw"; writes to it are lost.
            return m != null ? m : new JSONObject();
        }
    }

    /** Namen der Kontakte, die dieses Foto gesehen haben */
    static List<String> viewersOf(Context ctx, String id, String pid) {
        List<String> out = new ArrayList<>();
        for (String peer : sharePeers(ctx, id)) {
            JSONObject sh = share(ctx, id, peer);
            if (sh == null) continue;
            JSONArray uids = sh.optJSONArray("u"), pids = sh.optJSONArray("p");
            JSONObject seen = views(ctx, id, peer);
            // Checks each photo slot of the share for this pid. A peer is listed once for each
            // matching slot whose uid they reported as seen.
            for (int i = 0; pids != null && uids != null && i < pids.length() && i < uids.length(); i++)
                if (pid.equals(pids.optString(i)) && seen.has(uids.optString(i))) {
                    Peer p = Store.get(ctx).peer(peer);
                    out.add(p == null ? L.t("Jemand") : p.title());
                }
        }
        return out;
    }

    // --- Anfragen an mich
    /** Offene Anfragen dieses Kontakts aus den letzten 7 Tagen */
    static List<String> pendingRequests(Context ctx, String peer) {
        List<String> out = new ArrayList<>();
        synchronized (LOCK) {
            JSONObject irq = state(ctx).optJSONObject("irq");
            Iterator<String> it = irq.keys();
            while (it.hasNext()) {
                String k = it.next();
                JSONObject iq = irq.optJSONObject(k);
                if (iq == null || !iq.optBoolean("open") || !k.startsWith(peer + "|")) continue;
                // Requests older than 7 days are kept but not listed. DAY is a compile-time
                // constant, so using it before its declaration works.
                if (System.currentTimeMillis() - iq.optLong("at") > 7 * DAY) continue;
                String id = k.substring(peer.length() + 1);
                // Requests for albums deleted since are hidden.
                if (album(ctx, id) != null) out.add(id);
            }
        }
        return out;
    }

    /**
     * Fragt, ob eine Anfrage angenommen (mit Dauer) oder abgelehnt wird.
     */
    static void decideDialog(Activity act, String peer, String id) {
        JSONObject a = album(act, id);
        if (a == null) { Ui.toast(act, L.t("Das Album gibt es nicht mehr")); return; }
        Peer p = Store.get(act).peer(peer);
        String pname = p == null ? L.t("Jemand") : p.title();
        // One entry per TTLS value, and the last entry declines. The click index w therefore maps
        // to TTLS[w] or to decline.
        String[] items = new String[TTLS.length + 1];
        for (int i = 0; i < TTLS.length; i++) items[i] = L.t("Freigeben") + " · " + TTL_NAMES[i];
        items[TTLS.length] = L.t("Ablehnen");
        new AlertDialog.Builder(act)
                .setTitle("🔐 " + L.t("{n} möchte dein Album „{a}“ ansehen").replace("{n}", pname).replace("{a}", name(a)))
                .setItems(items, (d, w) -> {
                    if (w == TTLS.length) {
                        decline(act, peer, id);
                        Ui.toast(act, L.t("Abgelehnt"));
                        return;
                    }
                    // Uses the album object read when the dialog opened. grant() checks again and
                    // returns 0 for an album that is empty by then.
                    if (count(a) == 0) { Ui.toast(act, L.t("Das Album ist noch leer")); return; }
                    // grant() copies files and queues messages, so it runs on Vault.IO, and the
                    // toasts go back to the UI thread.
                    Vault.IO.execute(() -> {
                        try { grant(act, peer, id, TTLS[w]);
                            act.runOnUiThread(() -> Ui.toast(act, L.t("Album freigegeben")));
                        } catch (Exception e) {
                            act.runOnUiThread(() -> Ui.toast(act, L.t("Das Album konnte nicht freigegeben werden")));
                        }
                    });
                })
                .setNegativeButton(L.t("Später"), null).show();
    }

    // --- Freigabe, die ich erhalten habe
    static JSONObject got(Context ctx, String peer, String id) {
        synchronized (LOCK) {
            // Returns the stored object or null. Whether it is still valid is up to gotValid().
            return state(ctx).optJSONObject("got").optJSONObject(peer + "|" + id);
        }
    }

    static boolean gotValid(JSONObject e) {
        // Requires status "ok" and an until strictly in the future. A revoked ("x") or expired
        // entry fails.
        return e != null && "ok".equals(e.optString("st"))
                && e.optLong("until") > System.currentTimeMillis();
    }

    // --- Meine ausgehenden Anfragen ---------------------------------------

    static String reqState(Context ctx, String peer, String id) {
        synchronized (LOCK) {
            JSONObject rq = state(ctx).optJSONObject("rq").optJSONObject(peer + "|" + id);
            if (rq == null) return "";
            // A refusal reports "no" regardless of its age.
            if ("no".equals(rq.optString("st"))) return "no";
            // Nach 24 Stunden ohne Antwort darf noch einmal gefragt werden
            return System.currentTimeMillis() - rq.optLong("at") < DAY
                    ? "sent" : "";
        }
    }

    /**
     * Between them, the two checks refuse any request made in the last 24 hours, answered or not.
     * The note is cut to 40 characters by cleanName().
     */
    static boolean request(Context ctx, String peer, String id, String note) {
        synchronized (LOCK) {
            JSONObject prev = state(ctx).optJSONObject("rq").optJSONObject(peer + "|" + id);
            if (prev != null && !"no".equals(prev.optString("st"))
                    && System.currentTimeMillis() - prev.optLong("at") < DAY)
                return false; // max. einmal am Tag
            // Auch nach einem Nein erst nach 24 Stunden wieder
            if (prev != null && System.currentTimeMillis() - prev.optLong("at") < DAY)
                return false;
            try {
                state(ctx).optJSONObject("rq").put(peer + "|" + id,
                        new JSONObject().put("at", System.currentTimeMillis()).put("st", "sent"));
                sendCtl(ctx, peer, new JSONObject().put("t", "alb-rq").put("a", id)
                        .put("n", cleanName(note)));
            } catch (Exception e) { return false; }
        }
        save(ctx);
        return true;
    }

    // --- Betrachtungen ----------------------------------------------------
    // Je Foto höchstens alle 30 Minuten gemeldet, nach 3 Sekunden gesammelt
    // verschickt.
    private static final long DAY = 86400000L;
    static void viewed(Context ctx, String peer, String id, String pid) {
        // The delayed task holds the application context, not the caller's.
        Context a = ctx.getApplicationContext();
        synchronized (PENDING_VIEW) {
            long now = System.currentTimeMillis();
            Long sent = SENT_VIEW.get(peer + "|" + pid);
            // Example: a second view of the same photo 10 minutes later is dropped; after 31
            // minutes it is reported again.
            if (sent != null && now - sent < 30 * 60_000L) return;
            SENT_VIEW.put(peer + "|" + pid, now);
            String key = peer + "|" + id;
            Set<String> p = PENDING_VIEW.get(key);
            boolean first = p == null;
            if (first) { p = new HashSet<>(); PENDING_VIEW.put(key, p); }
            // At most 50 photo ids are held per batch. The first view for a peer and album
            // schedules a single flush 3 seconds later.
            if (p.size() < 50) p.add(pid);
            if (first) MAIN.postDelayed(() -> flushViews(a, key), 3000);
        }
    }

    private static void flushViews(Context ctx, String key) {
        Set<String> pending;
        // Removing the set under the monitor means views that arrive after the flush start a new
        // batch and a new timer.
        synchronized (PENDING_VIEW) { pending = PENDING_VIEW.remove(key); }
        if (pending == null || pending.isEmpty()) return;
        int i = key.indexOf('|');
        try {
            JSONArray u = new JSONArray();
            for (String s : pending) u.put(s);
            // The key splits at the first '|' into peer and album id. The photo ids are sent under
            // "u".
            sendCtl(ctx, key.substring(0, i), new JSONObject().put("t", "alb-v")
                    .put("a", key.substring(i + 1)).put("u", u));
        } catch (Exception ignore) {}
    }

    // --- Empfang --------------------------------------------------------

    /** Erkennt ein Album-Steuerpaket */
    static boolean isJson(String info) {
        // Matches only the compact form with no spaces around the colon.
        return info.contains("\"t\":\"alb-");
    }

    /**
     * Replay-Schutz: true, wenn dieses Kommando des Kontakts schon verarbeitet
     * wurde. Merkt sich höchstens 500 Einträge, ältere als 30 Tage fallen weg.
     */
    static boolean seenBefore(Context ctx, String peer, String uid) {
        // Ids that are not 16 hex characters are not tracked and never count as repeats.
        if (!uid.matches("[0-9a-f]{16}")) return false;
        long now = System.currentTimeMillis();
        synchronized (LOCK) {
            JSONObject seen = state(ctx).optJSONObject("seen");
            String key = peer + "|" + uid;
            if (seen.has(key)) return true;
            // When 500 entries are reached, entries older than 30 days are removed. If 500 remain,
            // the single oldest goes, so the map holds at most 500 after the new key is added.
            if (seen.length() >= 500) { // Obergrenze der Einträge
                String oldest = null; long oldTs = Long.MAX_VALUE;
                Iterator<String> it = seen.keys();
                while (it.hasNext()) {
                    String k = it.next(); long ts = seen.optLong(k);
                    if (now - ts > 30 * DAY) { it.remove(); continue; }
                    if (ts < oldTs) { oldTs = ts; oldest = k; }
                }
                if (seen.length() >= 500 && oldest != null) seen.remove(oldest);
            }
            put(seen, key, now);
        }
        // Every new id is saved at once, so the protection survives a restart.
        save(ctx);
        return false;
    }

    private static List<String> uids(JSONArray a) {
        // Returns null for a missing list, more than 50 entries, or any entry that is not 16 hex
        // characters. One bad entry rejects the whole list.
        if (a == null || a.length() > 50) return null;
        List<String> out = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) {
            String u = a.optString(i, "");
            if (!u.matches("[0-9a-f]{16}")) return null;
            out.add(u);
        }
        return out;
    }

    /** Ohne Kennung, also ohne Replay-Schutz */
    static void onIncoming(Context ctx, String peer, String info) {
        onIncoming(ctx, peer, null, info);
    }

    static void onIncoming(Context ctx, String peer, String uid, String info) {
        if (uid != null && seenBefore(ctx, peer, uid)) return;
        try {
            JSONObject j = new JSONObject(info);
            String t = j.optString("t");
            String id = j.optString("a", "");
            // Die Album-Kennung hat 8 Hex-Zeichen
            if (j.has("a") && !id.matches("[0-9a-f]{8}")) return;
            String n = j.optString("n", "");
            // Names longer than 80 characters reject the whole packet. Stored names are cut to 40
            // later.
            if (n.length() > 80) return;
            Peer p = Store.get(ctx).peer(peer);
            String pn = p != null && !p.title().isEmpty() ? p.title() : L.t("Jemand");
            long now = System.currentTimeMillis();
            switch (t) {
                // Accepted only for an existing album that is closed and shown, and only once per
                // peer, album and day. A chat entry is added only for a known peer; the hint and
                // the notification are added regardless.
                case "alb-rq": { // Anfrage an eines meiner Alben
                    if (!j.has("a")) return;
                    JSONObject a = album(ctx, id);
                    if (a == null || open(a) || a.optInt("s") != 1) return;
                    synchronized (LOCK) {
                        JSONObject irq = state(ctx).optJSONObject("irq");
                        JSONObject prev = irq.optJSONObject(peer + "|" + id);
                        // Höchstens eine Anfrage je Album und Tag
                        if (prev != null && now - prev.optLong("at") < DAY) return;
                        irq.put(peer + "|" + id, new JSONObject().put("at", now).put("open", true));
                    }
                    save(ctx);
                    String msg = L.t("{n} möchte dein Album „{a}“ ansehen").replace("{n}", pn).replace("{a}", name(a));
                    if (p != null) {
                        Msg sys = new Msg(peer, newId(8), false, "🔐 " + msg, now, 3);
                        sys.kind = 6;
                        Store.get(ctx).addMsg(sys);
                    }
                    Hints.add(ctx, "albrq-" + peer + id, "🔐 " + msg,
                            L.t("Tippen zum Freigeben oder Ablehnen"),
                            "albrq:" + peer + ":" + id);
                    Notif.info(ctx, "albrq_" + peer + id, L.t("Rangr"),
                            L.t("Neue Anfrage"),
                            new Intent(ctx, ChatActivity.class).putExtra("id", peer), null);
                    break;
                }
                case "alb-ok": {
                    List<String> uids = uids(j.optJSONArray("u"));
                    if (!j.has("a") || uids == null) return;
                    // Example: an until 40 days ahead is cut to now plus 31 days. An until in the
                    // past drops the packet.
                    long until = Math.min(j.optLong("until"), now + 31L * DAY); // obere Grenze
                    if (until <= now) return;
                    // Schon angekommene Nachrichten müssen vom Absender stammen
                    for (Iterator<String> it = uids.iterator(); it.hasNext(); ) {
                        Msg m = Store.get(ctx).byUid(peer, it.next());
                        if (m != null && !Album.fromSender(m, peer)) it.remove();
                    }
                    if (uids.isEmpty()) return;
                    synchronized (LOCK) {
                        // Replaces any earlier grant of this album from this peer.
                        state(ctx).optJSONObject("got").put(peer + "|" + id,
                                new JSONObject().put("n", cleanName(n)).put("until", until)
                                        .put("u", new JSONArray(uids)).put("at", now).put("st", "ok"));
                        // Meine Anfrage ist damit beantwortet
                        state(ctx).optJSONObject("rq").remove(peer + "|" + id);
                    }
                    save(ctx);
                    Hints.add(ctx, "albok-" + peer + id, "🔐 " + L.t("{n} hat dir das Album „{a}“ freigegeben")
                            .replace("{n}", pn).replace("{a}", cleanName(n)),
                            L.t("bis") + " " + Ui.when(until), "chat:" + peer);
                    break;
                }
                case "alb-no": {
                    if (!j.has("a")) return;
                    synchronized (LOCK) {
                        JSONObject rq = state(ctx).optJSONObject("rq").optJSONObject(peer + "|" + id);
                        // An "alb-no" without a matching request of mine is ignored.
                        if (rq == null) return; // nicht angefragt
                        put(rq, "st", "no");
                    }
                    save(ctx);
                    break;
                }
                case "alb-x": {
                    List<String> uids = uids(j.optJSONArray("u"));
                    if (uids == null) return;
                    // Die geheimen Kopien verschwinden, ohne Nachricht
                    Store.get(ctx).revokeSecrets(peer, uids, false);
                    synchronized (LOCK) {
                        JSONObject got = state(ctx).optJSONObject("got");
                        Iterator<String> it = got.keys();
                        while (it.hasNext()) {
                            String k = it.next();
                            if (!k.startsWith(peer + "|")) continue;
                            // A got entry is marked ended when its album id matches or any of its
                            // uids appears in the packet. Without "a", only uid overlap counts.
                            boolean hit = j.has("a") && k.equals(peer + "|" + id);
                            JSONArray gu = got.optJSONObject(k).optJSONArray("u");
                            for (int i = 0; !hit && gu != null && i < gu.length(); i++)
                                if (uids.contains(gu.optString(i))) hit = true;
                            if (hit) put(got.optJSONObject(k), "st", "x");
                        }
                    }
                    save(ctx);
                    break;
                }
                case "alb-v": {
                    List<String> uids = uids(j.optJSONArray("u"));
                    if (!j.has("a") || uids == null) return;
                    JSONObject sh = share(ctx, id, peer);
                    // Reports for a share that has ended or expired are ignored.
                    if (sh == null) return; // keine laufende Freigabe
                    JSONArray su = sh.optJSONArray("u");
                    Set<String> mine = new HashSet<>();
                    for (int i = 0; su != null && i < su.length(); i++) mine.add(su.optString(i));
                    int total;
                    boolean due;
                    synchronized (LOCK) {
                        JSONObject vw = state(ctx).optJSONObject("vw");
                        JSONObject m = vw.optJSONObject(id + "|" + peer);
                        if (m == null) { m = new JSONObject(); put(vw, id + "|" + peer, m); }
                        // Only uids that belong to this share are recorded, each with the time of
                        // the report.
                        for (String u : uids) if (mine.contains(u)) put(m, u, now);
                        // total counts the distinct uids reported since the share was granted,
                        // because grant() clears "vw".
                        total = m.length();
                        // Höchstens eine Mitteilung je Stunde und Freigabe
                        JSONObject vh = state(ctx).optJSONObject("vh");
                        String hk = id + "|" + peer;
                        // Example: a report 40 minutes after the last hint is not due; after 61
                        // minutes it is, and "vh" is stamped even when total is 0.
                        due = now - vh.optLong(hk, 0) >= 3_600_000L;
                        if (due) put(vh, hk, now);
                    }
                    save(ctx);
                    if (due && total > 0)
                        Hints.add(ctx, "albv-" + peer + id, "👀 " + L.t("{n} hat {x} Fotos aus „{a}“ angesehen")
                                        .replace("{n}", pn).replace("{x}", String.valueOf(total)).replace("{a}", sh.optString("n")),
                                "", "alb:" + id);
                    break;
                }
                default:
                    break;
            }
            // Reached only through the break statements; the early returns skip it.
            Bus.post(); // sofort aktualisieren
        } catch (Exception e) { Log.w(TAG, "Album-Paket: " + e); }
    }

    static boolean fromSender(Msg m, String peer) {
        // Requires an incoming message that is secret and whose peer matches the sender.
        return m != null && !m.out && m.secret() && peer.equals(m.peer);
    }

    // --- Verlauf, Karten --------------------------------------------------

    /** Karte für eine Freigabe im Chatverlauf */
    static final class Card {
        final String a, name;
        final int count;
        final long until;
        final boolean out, ended;
        Card(String a, String name, int count, long until, boolean out, boolean ended) {
            this.a = a; this.name = name; this.count = count; this.until = until;
            this.out = out; this.ended = ended;
        }
        String text() {
            if (ended) return "🔐 " + L.t("Album „{a}“: Freigabe beendet").replace("{a}", name);
            // Example: 3 photos show "3" with the plural word and the end time from
            // Ui.when(until).
            return "🔐 " + L.t("Album „{a}“").replace("{a}", name) + " · " + count + " "
                    + L.t(count == 1 ? "Foto" : "Fotos") + " · " + L.t("bis") + " " + Ui.when(until);
        }
    }

    /**
     * Karten der Freigaben mit diesem Kontakt, je Nachrichten-Kennung.
     * Erhaltene zählen nur, wenn die Nachricht wirklich vom Absender stammt.
     */
    static Map<String, Card> cards(Context ctx, String peer) {
        Map<String, Card> out = new HashMap<>(), theirs = new HashMap<>();
        long now = System.currentTimeMillis();
        try { cards2(ctx, peer, now, out, theirs); }
        catch (RuntimeException e) { return out; }
        for (Map.Entry<String, Card> e2 : theirs.entrySet())
            if (fromSender(Store.get(ctx).byUid(peer, e2.getKey()), peer))
                out.put(e2.getKey(), e2.getValue());
        return out;
    }

    /**
     * Indexes each card by every uid of its grant. A later grant with the same uid overwrites the
     * earlier card.
     */
    private static void cards2(Context ctx, String peer, long now,
                               Map<String, Card> out, Map<String, Card> theirs) {
        synchronized (LOCK) {
            // Erhaltene Freigaben
            JSONObject got = state(ctx).optJSONObject("got");
            Iterator<String> it = got.keys();
            while (it.hasNext()) {
                String k = it.next();
                if (!k.startsWith(peer + "|")) continue;
                JSONObject e = got.optJSONObject(k);
                JSONArray uids = e.optJSONArray("u");
                if (uids == null) continue;
                // A received grant counts as ended once its status is not "ok" or its until has
                // passed.
                boolean off = !"ok".equals(e.optString("st")) || e.optLong("until") < now;
                Card c = new Card(k.substring(peer.length() + 1), e.optString("n"), uids.length(),
                        e.optLong("until"), false, off);
                for (int i = 0; i < uids.length(); i++) theirs.put(uids.optString(i), c);
            }
            // Eigene Freigaben an diesen Kontakt
            JSONObject sh = shares(ctx);
            it = sh.keys();
            while (it.hasNext()) {
                String k = it.next();
                int i = k.indexOf('|');
                if (i < 0 || !k.substring(i + 1).equals(peer)) continue;
                JSONObject o = sh.optJSONObject(k);
                JSONArray uids = o.optJSONArray("u");
                if (uids == null) continue;
                boolean off = o.optBoolean("x") || o.optLong("until") < now;
                Card c = new Card(k.substring(0, i), o.optString("n"), uids.length(),
                        o.optLong("until"), true, off);
                for (int j = 0; j < uids.length(); j++) out.put(uids.optString(j), c);
            }
        }
    }

    /**
     * Vorschaubild für ein zitiertes Albumfoto, sonst null.
     */
    static Bitmap quoteBitmap(Context ctx, String peer, String uid, String sender) {
        // Group chats never get a preview. For my own photos it first looks up the share that sent
        // this uid, then my open albums by pidOpen(). For the peer's photos the sender must be
        // that peer, and it tries a received grant first, then the peer's open albums. Any
        // exception gives null.
        if (uid == null || sender == null || Group.isKey(peer)) return null;
        String me = Identity.get(ctx).id;
        int px = Ui.dp(ctx, 44.0F);
        try {
            if (sender.equals(me)) { // eigenes Foto
                String f = null;
                synchronized (LOCK) {
                    JSONObject sh = shares(ctx);
                    Iterator<String> it = sh.keys();
                    while (it.hasNext() && f == null) {
                        String k = it.next();
                        // Shares of every album to this peer are searched. The photo id at the
                        // same index as the uid leads to the file.
                        if (!k.endsWith("|" + peer)) continue;
                        JSONObject o = sh.optJSONObject(k);
                        JSONArray uids = o.optJSONArray("u"), pids = o.optJSONArray("p");
                        for (int i = 0; uids != null && pids != null
                                && i < uids.length() && i < pids.length(); i++)
                            if (uid.equals(uids.optString(i)))
                                f = fileOfPid(ctx, k.substring(0, k.indexOf('|')),
                                        pids.optString(i));
                    }
                }
                if (f != null) return Vault.thumb(ctx, f, px);
                // Sonst ein Foto aus einem meiner offenen Alben
                for (JSONObject a : albums(ctx)) {
                    if (!open(a)) continue;
                    JSONArray fotos = fotos(a);
                    for (int i = 0; i < fotos.length(); i++) {
                        String h = fotos.optJSONObject(i).optString("h", "");
                        if (!h.isEmpty() && uid.equals(pidOpen(a.optString("i"), h)))
                            return Vault.thumb(ctx, fotos.optJSONObject(i).optString("f"), px);
                    }
                }
                return null;
            }
            if (!sender.equals(peer)) return null;
            // Foto aus einer erhaltenen Freigabe?
            boolean gotIt = false;
            synchronized (LOCK) {
                JSONObject got = state(ctx).optJSONObject("got");
                Iterator<String> it = got.keys();
                while (it.hasNext() && !gotIt) {
                    String k = it.next();
                    if (!k.startsWith(peer + "|")) continue;
                    JSONArray gu = got.optJSONObject(k).optJSONArray("u");
                    for (int i = 0; gu != null && i < gu.length(); i++)
                        if (uid.equals(gu.optString(i))) gotIt = true;
                }
            }
            if (gotIt) {
                Msg m = Store.get(ctx).byUid(peer, uid);
                // Only an incoming secret from this peer that is not gone and whose media file
                // still exists gives a preview.
                if (!Album.fromSender(m, peer) || m.gone != 0 || m.media == null
                        || !Vault.exists(ctx, m.media)) return null;
                return Vault.thumb(ctx, m.media, px);
            }
            // Sonst ein Foto aus einem offenen Album des Kontakts
            Peer p = Store.get(ctx).peer(peer);
            JSONArray al = ofExt(p == null ? null : p.ext);
            for (int i = 0; i < al.length(); i++) {
                JSONObject a = al.optJSONObject(i);
                JSONArray ph = a.optJSONArray("ph");
                for (int j = 0; ph != null && j < ph.length(); j++) {
                    JSONObject p2 = ph.optJSONObject(j);
                    if (uid.equals(pidOpen(a.optString("i"), p2.optString("h")))) {
                        // May fetch from the server when the photo is not cached.
                        byte[] jpg = loadOpen(ctx, peer, a.optString("i"), p2.optInt("n"),
                                p2.optString("h"));
                        return jpg != null ? Vault.decode(jpg, px) : null;
                    }
                }
            }
        } catch (Exception ignore) {}
        return null;
    }

    /**
     * Dateiname eines Fotos in meinem Album, wenn es die Datei noch gibt.
     */
    private static String fileOfPid(Context ctx, String id, String pid) {
        // Returns null for an unknown album or photo, or when the file was deleted.
        JSONArray f = fotos(album(ctx, id));
        for (int i = 0; i < f.length(); i++)
            if (pid.equals(f.optJSONObject(i).optString("p"))) {
                String n = f.optJSONObject(i).optString("f");
                return Vault.exists(ctx, n) ? n : null;
            }
        return null;
    }

    // --- Sicherung --------------------------------------------------------

    /** Alle Alben mit ihren Fotos als JSON, Fotos Base64-kodiert */
    static byte[] exportBackup(Context ctx) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        OutputStreamWriter w = new OutputStreamWriter(b, StandardCharsets.UTF_8);
        w.write("[");
        boolean first = true;
        for (JSONObject a : albums(ctx)) {
            if (!first) w.write(",");
            first = false;
            JSONObject o = new JSONObject().put("i", a.optString("i")).put("n", name(a))
                    .put("o", open(a) ? 1 : 0).put("s", a.optInt("s"));
            // Fotos werden direkt in den Strom geschrieben
            String head = o.toString();
            w.write(head.substring(0, head.length() - 1) + ",\"fotos\":[");
            JSONArray fotos = fotos(a);
            boolean fp = true;
            for (int i = 0; i < fotos.length(); i++) {
                String f = fotos.optJSONObject(i).optString("f"); byte[] raw;
                if (!Vault.exists(ctx, f)) continue;
                try { raw = Vault.load(ctx, f); } catch (FileNotFoundException e) { continue; }
                if (!fp) w.write(",");
                fp = false;
                // The photo id is exported as "pid", which restore() reads back.
                w.write("{\"pid\":\"" + fotos.optJSONObject(i).optString("p") + "\",\"b64\":\"");
                w.write(Base64.encodeToString(raw, Base64.NO_WRAP)); w.write("\"}");
            }
            w.write("]}");
        }
        w.write("]"); w.flush();
        return b.toByteArray();
    }

    /**
     * Stellt die Alben aus einer Sicherung wieder her und ersetzt den ganzen
     * bisherigen Zustand.
     */
    static void restore(Context ctx, JSONArray in) {
        try {
            JSONArray al = new JSONArray();
            Set<String> ids = new HashSet<>();
            for (int i = 0; in != null && i < in.length() && al.length() < MAX_ALBUMS; i++) {
                JSONObject a = in.optJSONObject(i);
                if (a == null) continue;
                String id = a.optString("i", "");
                if (!id.matches("[0-9a-f]{8}") || !ids.add(id)) continue;
                JSONArray fotos = a.optJSONArray("fotos"), keep = new JSONArray();
                for (int j = 0; fotos != null && j < fotos.length() && keep.length() < MAX_PHOTOS; j++) {
                    JSONObject p = fotos.optJSONObject(j);
                    if (p == null) continue;
                    String pid = p.optString("pid", "");
                    if (!pid.matches("[0-9a-f]{16}")) pid = newId(8);
                    byte[] jpg; try { jpg = Base64.decode(p.optString("b64", ""), Base64.DEFAULT); }
                    catch (IllegalArgumentException e) { continue; }
                    // Höchstens 2 MiB, und es muss wie ein JPEG beginnen
                    if (jpg.length >= 4 && jpg.length <= 2 * 1024 * 1024
                            && (jpg[0] & 0xFF) == 0xFF)
                        keep.put(new JSONObject().put("p", pid).put("f", Vault.save(ctx, jpg)));
                }
                boolean open = a.optInt("o") == 1;
                al.put(new JSONObject().put("i", id).put("n", cleanName(a.optString("n", "")))
                        .put("o", open ? 1 : 0).put("s", open || a.optInt("s") == 1 ? 1 : 0).put("fotos", keep));
            }
            // The new state holds only the albums. "dirty" makes serverSync() upload the open
            // albums again, and "sent" is set when any album exists.
            JSONObject s = new JSONObject().put("al", al).put("dirty", true)
                    .put("sent", al.length() > 0);
            synchronized (LOCK) {
                // clear() drops every other key, including shares, grants, requests and replay
                // records. commit() finishes before st is reset, so the next state() reads this
                // block and adds the empty sections.
                prefs(ctx).edit().clear().putString("d", Sec.enc(s.toString()))
                        .commit();
                st = null; readFail = false;
            }
        } catch (Exception e) { Log.w(TAG, "Alben nicht wiederhergestellt: " + e); }
    }

    // --- Alte Textzeilen --------------------------------------------------
    /**
     * Erkennt eine alte Textzeile zu einer Freigabe: beginnt mit dem Schloss
     * und liegt höchstens zwei Minuten neben einer Freigabe dieses Kontakts.
     */
    static boolean legacyLine(Context ctx, Msg m) {
        // Only plain text messages starting with the lock sign count, and never in a group.
        if (m.kind != 0 || m.text == null || !m.text.startsWith("🔐") || Group.isKey(m.peer))
            return false;
        synchronized (LOCK) {
            // Outgoing lines are compared with my shares to this peer, incoming lines with the
            // grants from this peer.
            JSONObject map = m.out ? shares(ctx) : state(ctx).optJSONObject("got");
            Iterator<String> it = map.keys();
            while (it.hasNext()) {
                String k = it.next();
                if (m.out ? !k.endsWith("|" + m.peer) : !k.startsWith(m.peer + "|")) continue;
                JSONObject o = map.optJSONObject(k);
                // Example: a grant stored at time t matches a message at t + 90 s; at t + 3 min it
                // does not.
                if (Math.abs(o.optLong("at") - m.ts) < 120_000) return true;
            }
        }
        return false;
    }

    /** Verwirft den geladenen Zustand; er wird beim nächsten Zugriff neu gelesen */
    static void forget() { synchronized (LOCK) { st = null; } }
}
