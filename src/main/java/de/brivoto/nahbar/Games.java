/*
 * Runs two-player addon games between peers by exchanging small JSON control messages whose "t"
 * starts with "rg". Each session is a JSONObject keyed by its id "s" and stored with all others as
 * one string passed through Sec.enc in the "games" preferences; every change is read, edited and
 * written back whole through putSession, which stamps "ts" and posts to Bus. An invite (rgi) is
 * answered by accept (rga) or decline (rgn). Moves travel as rgm and are handed to an attached
 * Sink or queued. Missing or newer addons are pulled with rgq and arrive as base64 rgd chunks that
 * are joined in the cache directory and checked against their hash. Transient state lives in the
 * static concurrent maps, which are not persisted.
 */
package de.brivoto.nahbar;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import android.app.AlertDialog;

import org.json.JSONArray;
import org.json.JSONObject;

final class Games {
    private Games() {}

    /**
     * Raw bytes per transfer chunk before base64; together with MAX_CHUNKS a received addon can be
     * at most 9,000 × 2,500 = 22,500,000 bytes.
     */
    static final int CHUNK = 9_000;
    static final int MAX_CHUNKS = 2500;
    /**
     * Limit on the serialized length of one move object, checked both in send and when a move
     * arrives in onCtl.
     */
    static final int MAX_MSG = 2048;

    /**
     * The "games" preferences hold the session map under "s" and the offering switch under
     * "offer".
     */
    private static SharedPreferences prefs(Context c) { return c.getSharedPreferences("games", Context.MODE_PRIVATE); }

    /**
     * Pure prefix test on the raw text, so it matches only when "t" is the first key, written
     * without whitespace, and its value starts with "rg".
     */
    static boolean isJson(String j) { return j.startsWith("{\"t\":\"rg"); }

    /**
     * Returns a freshly parsed object on each call, so edits to it have no effect until saved; a
     * missing, undecodable or unparsable value yields an empty map.
     */
    static synchronized JSONObject sessions(Context c) {
        try { return new JSONObject(Sec.dec(prefs(c).getString("s", ""))); } catch (Exception e) { return new JSONObject(); }
    }

    /**
     * Prunes by "ts" ascending: with 43 sessions the 3 oldest are removed and 40 remain. Sessions
     * without "ts" sort as 0 and go first.
     */
    private static synchronized void saveSessions(Context c, JSONObject all) {
        List<String> keys = new ArrayList<>();
        for (java.util.Iterator<String> k = all.keys(); k.hasNext(); ) keys.add(k.next());
        // keep only the 40 most recently touched sessions
        if (keys.size() > 40) {
            keys.sort(java.util.Comparator.comparingLong(s -> all.optJSONObject(s).optLong("ts")));
            for (String s : keys.subList(0, keys.size() - 40)) all.remove(s);
        }
        // apply() writes asynchronously; later reads in this process see the in-memory value at
        // once.
        prefs(c).edit().putString("s", Sec.enc(all.toString())).apply();
    }

    /**
     * Returns a detached copy or null; callers must pass changes back through putSession.
     */
    static JSONObject session(Context c, String s) { return sessions(c).optJSONObject(s); }

    /**
     * Every save refreshes "ts", so any update counts as recent for pruning, for the 30-day window
     * in active and the 3-day window in pendingInvite.
     */
    private static synchronized void putSession(Context c, JSONObject s) {
        JSONObject all = sessions(c);
        try { s.put("ts", System.currentTimeMillis()); all.put(s.optString("s"), s); } catch (Exception ignored) {}
        saveSessions(c, all);
        Bus.post();
    }

    /**
     * Picks the newest invite received from this peer (rolle "b") that is still "neu", or "laedt"
     * with no live download for its hash, and that was touched within 3 days (259,200,000 ms).
     */
    static JSONObject pendingInvite(Context c, String peerId) {
        JSONObject all = sessions(c); JSONObject best = null;
        for (Iterator<String> it = all.keys(); it.hasNext(); ) {
            JSONObject s = all.optJSONObject(it.next());
            if (s == null || !peerId.equals(s.optString("p")) || !"b".equals(s.optString("rolle"))) continue;
            String st = s.optString("st");
            if (!("neu".equals(st) || ("laedt".equals(st) && !loading(s.optString("h"))))) continue;
            if (System.currentTimeMillis() - s.optLong("ts") > 3L * 86_400_000L) continue;
            if (best == null || s.optLong("ts") > best.optLong("ts")) best = s;
        }
        return best;
    }

    /**
     * Writes only for running, unfinished sessions and only when the flag really changes, so no
     * needless "ts" bump or Bus post.
     */
    static void setDran(Context c, String s, boolean dran) {
        JSONObject j = session(c, s);
        if (j == null || !"laeuft".equals(j.optString("st")) || j.optBoolean("fertig")
                || j.optBoolean("dran") == dran) return;
        try { j.put("dran", dran); } catch (Exception ignored) {}
        putSession(c, j);
    }

    /**
     * A null fertig keeps the stored flag and a negative r keeps the stored round. "dran" is
     * forced false once finished.
     */
    static synchronized void status(Context c, String s, boolean dran, Boolean fertig, int r) {
        JSONObject j = session(c, s);
        if (j == null || !"laeuft".equals(j.optString("st"))) return;
        boolean f = fertig == null ? j.optBoolean("fertig") : fertig;
        int rr = r < 0 ? j.optInt("r", 0) : r;
        boolean was = j.optBoolean("dran");
        boolean want = dran && !f;
        // Skips the write when nothing would change. Example: stored r=4, call with fertig=true
        // and r=3 saves fertig, fr=3 and keeps r at 4.
        if (was == want && j.optBoolean("fertig") == f && (!f || j.optInt("fr", -1) == rr) && rr <= j.optInt("r", 0)) return;
        // Math.max keeps the round from ever going down.
        try { j.put("dran", want).put("fertig", f).put("r", Math.max(rr, j.optInt("r", 0)));
            if (f) j.put("fr", rr); } catch (Exception ignored) {}
        putSession(c, j);
    }

    /**
     * Applies a move's round "r" to the session and returns true only when this move finishes the
     * game: kind "z" with x == 1 on a session not yet finished.
     */
    static synchronized boolean track(Context c, String s, JSONObject z, boolean eigen) {
        int zr = z == null ? -1 : z.optInt("r", -1);
        JSONObject j = session(c, s);
        // A null move or one without a round changes nothing, which also keeps the z.optString
        // below from seeing null.
        if (j == null || zr < 0) return false; boolean noch = false; boolean ch = false;
        String kind = z.optString("kk");
        try {
            int r = j.optInt("r", 0);
            if (zr > r) { j.put("r", zr); ch = true; }
            // A move past the finishing round reopens the game. Example: fertig with fr=5 and an
            // incoming r=6 clears fertig, and if it is itself a finishing move, fr becomes 6.
            if (j.optBoolean("fertig") && zr > j.optInt("fr", -1)) { j.put("fertig", false); ch = true; }
            // onCtl passes eigen=true for received moves and send passes false, so only a received
            // "z" or "runde" move clears the hide flag.
            if (eigen && j.optBoolean("weg") && ("z".equals(kind) || "runde".equals(kind))) { j.remove("weg"); ch = true; }
            if ("z".equals(kind) && z.optInt("x") == 1 && !j.optBoolean("fertig")) {
                j.put("fertig", true).put("fr", zr).put("dran", false); ch = true; noch = true;
            }
        } catch (Exception ignored) {}
        // Saves only on change, so duplicate or older moves do not refresh "ts".
        if (ch) putSession(c, j);
        return noch;
    }

    /**
     * The "weg" flag removes the session from active() and running() until track clears it.
     */
    static void hide(Context c, String s) {
        JSONObject j = session(c, s);
        if (j == null) return;
        try { j.put("weg", true); } catch (Exception ignored) {}
        putSession(c, j);
    }

    /**
     * Running, not finished, not hidden and touched within 30 days (2,592,000,000 ms).
     */
    static boolean active(JSONObject j) {
        return j != null && "laeuft".equals(j.optString("st")) && !j.optBoolean("fertig")
            && !j.optBoolean("weg")
            && System.currentTimeMillis() - j.optLong("ts") < 30L * 86_400_000L;
    }

    /**
     * A null peerId lists sessions of every peer; the result is sorted newest "ts" first.
     */
    static List<JSONObject> running(Context c, String peerId) {
        List<JSONObject> out = new ArrayList<>(); JSONObject all = sessions(c);
        for (java.util.Iterator<String> it = all.keys(); it.hasNext(); ) {
            JSONObject s = all.optJSONObject(it.next());
            if (peerId != null && (s == null || !peerId.equals(s.optString("p")))) continue;
            if (active(s)) out.add(s);
        }
        out.sort((x, y) -> Long.compare(y.optLong("ts"), x.optLong("ts")));
        return out;
    }

    /**
     * Every control object goes out through the BleEngine queue. At most once per minute, stored
     * control entries containing the "rg" marker and older than 30 minutes (1,800,000 ms) are
     * purged; lastPurge starts at 0, so the first call purges.
     */
    private static void ctl(Context c, String peerId, JSONObject o) {
        long now = System.currentTimeMillis();
        if (now - lastPurge > 60_000) { lastPurge = now; Store.get(c).purgeCtl("\"t\":\"rg", now - 1800_000); }
        // Each message gets a fresh random 8-byte hex id.
        Msg m = Msg.ctl(peerId, Crypto.hex(Crypto.random(8)), true, o.toString(), System.currentTimeMillis(), 0, false);
        BleEngine.get(c).queue(m);
    }
    private static long lastPurge;

    /**
     * Adds a local chat line of kind 6 for the peer; nothing is sent.
     */
    private static void info(Context c, String peerId, String text) {
        Msg m = new Msg(peerId, Crypto.hex(Crypto.random(8)), false, text, System.currentTimeMillis(), 3);
        m.kind = 6;
        Store.get(c).addMsg(m); Bus.post();
    }

    /**
     * Falls back to "?" for an unknown peer.
     */
    static String peerName(Context c, String peerId) {
        Peer p = Store.get(c).peer(peerId);
        return p == null ? "?" : p.displayName();
    }

    static void pick(android.app.Activity act, String peerId) { GamesUi.pick(act, peerId); }

    /**
     * The inviter's session (rolle "a") starts as "laeuft". Its seed is the session id plus 16
     * more hex characters, and the rgi message carries it so both sides share it. Any failure
     * returns before the view opens; an unknown addon does nothing.
     */
    static void invite(android.app.Activity act, String peerId, String addonId) {
        Addons.Info info = Addons.get(act, addonId); if (info == null) return;
        String s = Crypto.hex(Crypto.random(8));
        try {
            JSONObject sess = new JSONObject().put("s", s).put("a", info.id).put("p", peerId)
                .put("rolle", "a").put("st", "laeuft")
                .put("seed", s + Crypto.hex(Crypto.random(8))).put("vc", info.vc);
            putSession(act, sess);
            ctl(act, peerId, new JSONObject().put("t", "rgi").put("s", s)
                .put("a", info.id).put("vc", info.vc).put("h", info.hash).put("g", info.size)
                .put("n", info.name()).put("sym", info.symbol)
                .put("seed", sess.optString("seed")));
            info(act, peerId, "🎮 " + L.t("Du hast {p} zu „{n}“ eingeladen.")
                .replace("{p}", peerName(act, peerId)).replace("{n}", info.name()));
        } catch (Exception ignored) { return; }
        open(act, s);
    }

    /**
     * Android needs FLAG_ACTIVITY_NEW_TASK when an activity is started from a non-Activity
     * context.
     */
    static void open(Context ctx, String sessId) {
        Intent i = new Intent(ctx, AddonView.class).putExtra("s", sessId);
        if (!(ctx instanceof android.app.Activity)) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(i);
    }

    /**
     * laden is true when the addon is missing or the local vc is below the invite's. Size shows in
     * KB with a floor of 1: g=500 gives 1 KB, g=20480 gives 20 KB.
     */
    static void askInvite(android.app.Activity act, JSONObject inv) {
        String sid = inv.optString("s"), peer = inv.optString("p"), addon = inv.optString("a");
        String name = inv.optString("n", addon), an = peerName(act, peer);
        Addons.Info mine = Addons.get(act, addon);
        boolean laden = mine == null || mine.vc < inv.optInt("vc");
        long kb = Math.max(1, inv.optLong("g") / 1024);
        String text = laden
            ? L.t(mine == null
                    ? "Du hast „{n}“ noch nicht ({g}). Rangr kann es direkt von {p}s Handy holen. Rangr prüft die Unterschrift; nur echte Rangr-Addons laufen."
                    : "{p} hat eine neuere Version von „{n}“ ({g}). Rangr kann sie direkt von {p}s Handy holen und prüft die Unterschrift.")
                .replace("{n}", name).replace("{g}", kb + " KB").replace("{p}", an)
            : L.t("{p} möchte mit dir „{n}“ spielen.").replace("{p}", an).replace("{n}", name);
        // The neutral button only dismisses the dialog, leaving the session "neu" so pendingInvite
        // still finds it.
        new AlertDialog.Builder(act)
            .setTitle(inv.optString("sym", "🎮") + " " + name).setMessage(text)
            .setPositiveButton(L.t(laden ? "Laden und spielen" : "Spielen"), (d, w) -> accept(act, sid))
            .setNegativeButton(L.t("Nein danke"), (d, w) -> decline(act, sid))
            .setNeutralButton(L.t("Später"), null)
            .show();
    }

    /**
     * If the addon must be fetched, the session is marked "laedt" and its id is passed to request,
     * so onChunk calls accept again after a successful install. Otherwise it becomes "laeuft", rga
     * reports our vc and hash, and the view opens.
     */
    static void accept(Context c, String s) {
        JSONObject sess = session(c, s); if (sess == null) return;
        String peer = sess.optString("p"), addon = sess.optString("a");
        Addons.Info mine = Addons.get(c, addon);
        try {
            if (mine == null || mine.vc < sess.optInt("vc")) {
                sess.put("st", "laedt"); putSession(c, sess);
                request(c, peer, addon, sess.optString("h"), s);
                Ui.toast(c, L.t("Wird von {p} geholt …").replace("{p}", peerName(c, peer)));
                return;
            }
            sess.put("st", "laeuft"); putSession(c, sess);
            ctl(c, peer, new JSONObject().put("t", "rga").put("s", s).put("vc", mine.vc).put("h", mine.hash));
        } catch (Exception ignored) { return; }
        open(c, s);
    }

    /**
     * Marks the session "nein" locally and tells the peer with rgn; no view is opened.
     */
    static void decline(Context c, String s) {
        JSONObject sess = session(c, s); if (sess == null) return;
        try {
            sess.put("st", "nein"); putSession(c, sess);
            ctl(c, sess.optString("p"), new JSONObject().put("t", "rgn").put("s", s));
        } catch (Exception ignored) {}
    }

    /**
     * Receiver for incoming moves while a game view is attached.
     */
    interface Sink { void msg(JSONObject z); }
    /**
     * Session id to its attached sink; INBOX holds moves queued for sessions with no sink, and
     * both are changed together under the INBOX lock.
     */
    private static final Map<String, Sink> SINKS = new ConcurrentHashMap<>();
    private static final Map<String, List<JSONObject>> INBOX = new ConcurrentHashMap<>();
    /**
     * Per session {window start, count} for the send rate limit.
     */
    private static final Map<String, long[]> RATE = new ConcurrentHashMap<>();
    /**
     * Per session, the time of the last move notification.
     */
    private static final Map<String, Long> NOTIFIED = new ConcurrentHashMap<>();
    /**
     * Per hash {peer, addon id, session id or "", request time as text}.
     */
    private static final Map<String, String[]> WANT = new ConcurrentHashMap<>();
    /**
     * Per hash {chunk files present, total chunks}.
     */
    static final Map<String, int[]> PROGRESS = new ConcurrentHashMap<>();
    /**
     * Per "peer|hash", the last time this addon was sent.
     */
    private static final Map<String, Long> SENT = new ConcurrentHashMap<>();
    /**
     * Per "peer|hash", a time that lets onRequest serve that addon for 24 hours even with offering
     * off.
     */
    static final Map<String, Long> GIVEN = new ConcurrentHashMap<>();
    /**
     * Per peer {receipt time, JSONArray of offered addons}.
     */
    static final Map<String, Object[]> OFFERS = new ConcurrentHashMap<>();

    static void attach(Context c, String s, Sink sink) {
        List<JSONObject> q;
        synchronized (INBOX) {
            SINKS.put(s, sink);
            q = INBOX.remove(s);
            // The persisted queue is always cleared; it is used only when nothing is queued in
            // memory, since an in-memory queue is saved whole after every move.
            List<JSONObject> saved = inboxTake(c, s);
            if (q == null) q = saved;
        }
        // Delivery runs outside the lock; a move that arrives on another thread now goes straight
        // to the registered sink and can interleave with these queued ones.
        for (JSONObject z : q) sink.msg(z);
    }

    /**
     * Overwrites the whole saved queue for the session in "games_in".
     */
    private static void inboxSave(Context c, String s, List<JSONObject> q) {
        JSONArray a = new JSONArray();
        for (JSONObject z : q) a.put(z);
        c.getSharedPreferences("games_in", Context.MODE_PRIVATE).edit().putString(s, Sec.enc(a.toString())).apply();
    }

    /**
     * Removes the saved queue as it is read; non-object entries are skipped and an unreadable
     * value yields an empty list.
     */
    private static List<JSONObject> inboxTake(Context c, String s) {
        List<JSONObject> out = new ArrayList<>();
        SharedPreferences p = c.getSharedPreferences("games_in", Context.MODE_PRIVATE);
        String raw = p.getString(s, null);
        if (raw == null) return out;
        p.edit().remove(s).apply();
        try {
            JSONArray a = new JSONArray(Sec.dec(raw));
            for (int i = 0; i < a.length(); i++) if (a.optJSONObject(i) != null) out.add(a.optJSONObject(i));
        } catch (Exception ignored) {}
        return out;
    }

    /**
     * The two-argument remove drops the entry only if it still holds this sink, so a closing older
     * view does not detach a newer one.
     */
    static void detach(String s, Sink sink) { SINKS.remove(s, sink); }

    /**
     * Returns false for an unknown session, a null or oversized move, the rate limit or a JSON
     * failure.
     */
    static boolean send(Context c, String s, JSONObject z) {
        JSONObject o = session(c, s);
        if (o == null || z == null) return false;
        if (z.toString().length() > MAX_MSG) return false;
        // at most 20 messages per session and second
        long now = System.currentTimeMillis();
        long[] r = RATE.get(s);
        if (r == null) { r = new long[]{now, 0L}; RATE.put(s, r); }
        // The window restarts once more than 1000 ms have passed; the 21st message inside one
        // window is refused and still raises the count.
        if (now - r[0] > 1000L) { r[0] = now; r[1] = 0L; }
        if (++r[1] > 20L) return false;
        // The move's round and finish state are recorded before it goes out; the return value is
        // ignored here.
        track(c, s, z, false);
        try { ctl(c, o.optString("p"), new JSONObject().put("t", "rgm").put("s", s).put("d", z)); return true; }
        catch (Exception e) { return false; }
    }

    /**
     * Marks the session finished with its round unchanged and adds a local result line: "ich"
     * means we won, "gegner" the peer, anything else a draw. The extra text is cut to 12
     * characters.
     */
    static void ended(Context c, String s, JSONObject e) {
        JSONObject o = session(c, s);
        if (o == null || e == null) return;
        status(c, s, false, true, -1);
        Addons.Info info = Addons.get(c, o.optString("a"));
        String name = info == null ? o.optString("a") : info.name();
        String sieger = e.optString("sieger");
        String text = e.optString("text");
        if (text.length() > 12) text = text.substring(0, 12);
        String res = "ich".equals(sieger) ? L.t("Du hast gewonnen")
            : "gegner".equals(sieger) ? L.t("{p} hat gewonnen").replace("{p}", peerName(c, o.optString("p")))
            : L.t("Unentschieden");
        info(c, o.optString("p"), "🎮 " + name + ": " + res + (text.isEmpty() ? "" : " (" + text + ")"));
    }

    /**
     * Messages that fail to parse or come from a blocked peer are dropped. Any exception inside
     * the switch ends handling of that message silently.
     */
    static void onCtl(Context c, String peerId, String json) {
        JSONObject o;
        try { o = new JSONObject(json); } catch (Exception e) { return; }
        Peer peer = Store.get(c).peer(peerId);
        if (peer != null && peer.blocked) return;
        String t = o.optString("t"), s = o.optString("s");
        try {
            switch (t) {
                case "rgi": {
                    // Session ids must be 16 lowercase hex characters, as invite makes them. A
                    // known id is ignored, so a repeated invite cannot reset a session.
                    if (!s.matches("[0-9a-f]{16}") || session(c, s) != null) break;
                    String a = o.optString("a");
                    // Addon ids must be 3 to 32 characters of lowercase letters, digits or
                    // hyphens, not starting with a hyphen.
                    if (!a.matches("[a-z0-9][a-z0-9-]{2,31}")) return;
                    String n = o.optString("n", a);
                    if (n.length() > 60) n = n.substring(0, 60);
                    String sym = o.optString("sym", "🎮");
                    if (sym.length() > 8) sym = "🎮";
                    // Seed and hash are reduced to hex digits, the name is capped at 60
                    // characters, and a symbol over 8 characters falls back to the default.
                    putSession(c, new JSONObject().put("s", s).put("a", a).put("p", peerId).put("rolle", "b")
                        .put("st", "neu").put("seed", o.optString("seed", s).replaceAll("[^0-9a-f]", ""))
                        .put("vc", o.optInt("vc"))
                        .put("h", o.optString("h").replaceAll("[^0-9a-f]", ""))
                        .put("g", o.optLong("g")).put("n", n).put("sym", sym));
                    info(c, peerId, "🎮 " + L.t("{p} lädt dich zu „{n}“ ein. Öffne den Chat, um anzunehmen.")
                        .replace("{p}", peerName(c, peerId)).replace("{n}", n));
                    Notif.info(c, "rg" + s, sym + " " + L.t("{p} möchte spielen").replace("{p}", peerName(c, peerId)), n,
                        new Intent(c, ChatActivity.class).putExtra("id", peerId), peer != null ? peer.bitmap() : null);
                    break;
                }
                case "rga": {
                    JSONObject j = session(c, s);
                    // Only the inviting side of a session with this peer reacts. A newer peer
                    // version is requested without a session id, so its arrival does not call
                    // accept.
                    if (j == null || !peerId.equals(j.optString("p")) || !"a".equals(j.optString("rolle"))) return;
                    Addons.Info info = Addons.get(c, j.optString("a"));
                    if (info != null && o.optInt("vc") > info.vc) request(c, peerId, info.id, o.optString("h"), null);
                    Ui.toast(c, "🎮 " + L.t("{p} spielt mit!").replace("{p}", peerName(c, peerId)));
                    break;
                }
                case "rgn": {
                    JSONObject j = session(c, s);
                    // Any role may be declined, as long as the message comes from the session's
                    // peer.
                    if (j == null || !peerId.equals(j.optString("p"))) return;
                    j.put("st", "nein"); putSession(c, j);
                    info(c, peerId, "🎮 " + L.t("{p} möchte gerade nicht spielen.").replace("{p}", peerName(c, peerId)));
                    break;
                }
                case "rgm": {
                    JSONObject j = session(c, s), z = o.optJSONObject("d");
                    // Moves for unknown or declined sessions, from another peer or over MAX_MSG
                    // are dropped before track.
                    if (j == null || z == null || !peerId.equals(j.optString("p"))
                            || z.toString().length() > MAX_MSG || "nein".equals(j.optString("st"))) return;
                    boolean over = track(c, s, z, true);
                    Sink sink;
                    // without an open view, moves are queued and persisted until attach()
                    synchronized (INBOX) {
                        sink = SINKS.get(s);
                        if (sink == null) {
                            List<JSONObject> q = INBOX.get(s);
                            // When a queue is first created in memory, the persisted moves are
                            // merged in first, so moves saved before a restart keep their order.
                            if (q == null) { q = new ArrayList<>(); INBOX.put(s, q); q.addAll(inboxTake(c, s)); }
                            // Past 200 queued moves, new ones are dropped, but the queue is still
                            // saved.
                            if (q.size() < 200) q.add(z);
                            inboxSave(c, s, q);
                        }
                    }
                    if (sink != null) { sink.msg(z); return; }
                    String kk = z.optString("kk");
                    boolean zug = "z".equals(kk) || "runde".equals(kk);
                    // A received turn gives us the move unless it ended the game.
                    if (!over && zug) setDran(c, s, true);
                    if (!zug) break;
                    Long last = NOTIFIED.get(s);
                    // At most one notification per session per minute (60,000 ms). The time is
                    // stored before the "laeuft" check, so a skipped notification still starts the
                    // window.
                    if (last != null && System.currentTimeMillis() - last <= 60_000L) break;
                    NOTIFIED.put(s, System.currentTimeMillis());
                    Addons.Info info = Addons.get(c, j.optString("a"));
                    String name = info == null ? j.optString("n", "🎮") : info.name();
                    if (!"laeuft".equals(j.optString("st"))) return;
                    Notif.info(c, "rg" + s, "🎮 " + name,
                        L.t(over ? "{p} hat gezogen – die Partie ist vorbei." : "{p} hat gezogen – du bist dran.")
                            .replace("{p}", peerName(c, peerId)),
                        new Intent(c, AddonView.class).putExtra("s", s), peer == null ? null : peer.bitmap());
                    break;
                }
                case "rgq":
                    onRequest(c, peerId, o);
                    break;
                case "rgd":
                    onChunk(c, peerId, o);
                    break;
                case "rgo?": {
                    // The list of installed addons is answered only when offering is on, and
                    // nothing is sent when none are installed.
                    if (!offering(c)) return;
                    JSONArray l = new JSONArray();
                    for (Addons.Info info : Addons.installed(c))
                        l.put(new JSONObject().put("a", info.id).put("vc", info.vc).put("h", info.hash)
                            .put("g", info.size).put("n", info.name()).put("sym", info.symbol));
                    if (l.length() > 0) ctl(c, peerId, new JSONObject().put("t", "rgo").put("l", l));
                    break;
                }
                case "rgo": {
                    JSONArray l = o.optJSONArray("l");
                    // Lists over 40 entries are ignored; a valid list replaces the peer's earlier
                    // one.
                    if (l == null || l.length() > 40) return;
                    OFFERS.put(peerId, new Object[]{System.currentTimeMillis(), l});
                    Bus.post();
                    break;
                }
                default:
                    break;
            }
        } catch (Exception ignored) {}
    }

    /**
     * Offering defaults to on.
     */
    static boolean offering(Context c) { return prefs(c).getBoolean("offer", true); }

    static void setOffering(Context c, boolean on) { prefs(c).edit().putBoolean("offer", on).apply(); }

    /**
     * Only a 64-character lowercase hex hash is accepted. A new request for the same hash replaces
     * the earlier WANT entry, including its peer and session.
     */
    static void request(Context c, String peerId, String addonId, String hash, String sessId) {
        if (hash == null || !hash.matches("[0-9a-f]{64}")) return;
        WANT.put(hash, new String[]{peerId, addonId, sessId == null ? "" : sessId, String.valueOf(System.currentTimeMillis())});
        try { ctl(c, peerId, new JSONObject().put("t", "rgq").put("a", addonId).put("h", hash)); } catch (Exception ignored) {}
        Bus.post();
    }

    /**
     * A request counts as live for one hour (3,600,000 ms) after it was made.
     */
    static boolean loading(String hash) {
        String[] w = hash == null ? null : WANT.get(hash);
        return w != null && System.currentTimeMillis() - Long.parseLong(w[3]) < 3_600_000L;
    }

    /**
     * Drops expired transfers with their WANT entry and cached chunk files, then returns the live
     * map itself, not a copy.
     */
    static Map<String, int[]> progress(Context c) {
        for (String h : new java.util.ArrayList<>(PROGRESS.keySet())) {
            if (loading(h)) continue;
            PROGRESS.remove(h); WANT.remove(h);
            File d = new File(c.getCacheDir(), "addon-rx/" + h);
            File[] fs = d.listFiles(); if (fs != null) for (File f : fs) f.delete();
            d.delete();
        }
        return PROGRESS;
    }

    /**
     * Puts a session stuck in "laedt" back to "neu" so it can be accepted again; an empty id means
     * the request had no session.
     */
    private static void resetLoading(Context c, String s) {
        if (s == null || s.isEmpty()) return;
        JSONObject j = session(c, s);
        if (j == null || !"laedt".equals(j.optString("st"))) return;
        try { j.put("st", "neu"); } catch (Exception ignored) {}
        putSession(c, j);
    }

    /**
     * Serves when offering is on, or when GIVEN allows this peer and hash within 24 hours, or when
     * any session with the peer exists. The hash must match the installed addon.
     */
    private static void onRequest(Context c, String peerId, JSONObject o) throws Exception {
        Long given = GIVEN.get(peerId + "|" + o.optString("h"));
        boolean frei = given != null && System.currentTimeMillis() - given < 86_400_000L;
        if (!offering(c) && !frei && !hasSessionWith(c, peerId)) return;
        Addons.Info info = Addons.get(c, o.optString("a"));
        if (info == null || !info.hash.equals(o.optString("h"))) return;
        String key = peerId + "|" + info.hash;
        Long sent = SENT.get(key);
        // The same addon goes to the same peer at most once per 10 minutes (600,000 ms); the time
        // is recorded before the bytes are read.
        if (sent != null && System.currentTimeMillis() - sent < 600_000L) return;
        SENT.put(key, System.currentTimeMillis());
        byte[] b = Addons.bytes(c, info.id);
        if (b == null) return;
        // send the addon in base64 chunks of CHUNK bytes
        int n = (b.length + CHUNK - 1) / CHUNK;
        for (int i = 0; i < n; i++) {
            int off = i * CHUNK;
            ctl(c, peerId, new JSONObject().put("t", "rgd").put("a", info.id).put("h", info.hash).put("i", i).put("z", n)
                .put("b", Base64.encodeToString(b, off, Math.min(CHUNK, b.length - off), Base64.NO_WRAP)));
        }
    }

    /**
     * Any stored session counts, whatever its state.
     */
    private static boolean hasSessionWith(Context c, String peerId) {
        JSONObject all = sessions(c);
        for (Iterator<String> it = all.keys(); it.hasNext(); ) {
            JSONObject s = all.optJSONObject(it.next());
            if (s != null && peerId.equals(s.optString("p"))) return true;
        }
        return false;
    }

    /**
     * Chunks are taken only for a live request of this hash made to this same peer, with an index
     * inside 0..n-1 and at most CHUNK decoded bytes.
     */
    private static synchronized void onChunk(Context c, String peerId, JSONObject o) throws Exception {
        String h = o.optString("h");
        String[] w = WANT.get(h);
        if (w == null || !w[0].equals(peerId) || System.currentTimeMillis() - Long.parseLong(w[3]) > 3_600_000L) return;
        int i = o.optInt("i", -1), n = o.optInt("z", 0);
        if (n < 1 || n > MAX_CHUNKS || i < 0 || i >= n) return;
        byte[] b = Base64.decode(o.optString("b"), Base64.NO_WRAP);
        if (b.length > CHUNK) return;
        File d = new File(c.getCacheDir(), "addon-rx/" + h);
        d.mkdirs();
        // Each chunk is a file named by its index, so a repeated chunk overwrites its file and
        // does not raise the count.
        try (FileOutputStream out = new FileOutputStream(new File(d, String.valueOf(i)))) { out.write(b); }
        String[] have = d.list();
        int got = have == null ? 0 : have.length;
        PROGRESS.put(h, new int[]{got, n});
        Bus.post();
        if (got < n) return;
        // all chunks there: join them, clean up and verify the hash
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        // Joins the chunks in index order. The directory and the WANT and PROGRESS entries are
        // cleared before the hash check, so a corrupt result needs a fresh request.
        for (int k = 0; k < n; k++) all.write(Addons.read(new File(d, String.valueOf(k))));
        File[] fs = d.listFiles(); if (fs != null) for (File f : fs) f.delete();
        d.delete();
        PROGRESS.remove(h); WANT.remove(h);
        byte[] bytes = all.toByteArray();
        if (!Addons.sha(bytes).equals(h)) {
            Ui.toast(c, L.t("Die Datei kam beschädigt an."));
            resetLoading(c, w[2]);
            Bus.post();
            return;
        }
        try {
            Addons.announce(c, Addons.ingest(c, bytes));
            String sid = w[2];
            JSONObject j = sid.isEmpty() ? null : session(c, sid);
            // If the session that asked for the addon is still "laedt", accept runs again with the
            // addon now installed.
            if (j != null && "laedt".equals(j.optString("st"))) accept(c, sid);
        } catch (AddonCheck.Bad bad) {
            resetLoading(c, w[2]);
            // A rejected addon resets the session and posts a notification with the reason from
            // its code.
            Notif.info(c, "addon-bad", "🧩 " + w[1], Addons.why(bad.code), new Intent(c, AddonsActivity.class), null);
        }
        Bus.post();
    }

    /**
     * Skips blocked, keyless, gone and group entries. A peer counts as near when it is live on
     * BLE, LAN or Wi-Fi mesh, or was seen within 15 minutes (900,000 ms).
     */
    static List<Peer> nearPeers(Context c) {
        List<Peer> out = new ArrayList<>();
        long now = System.currentTimeMillis();
        BleEngine ble = BleEngine.get(c);
        for (Peer p : Store.get(c).peers()) {
            if (p.blocked || p.pub == null || p.gone > 0L || Group.isKey(p.id)) continue;
            if (ble.isLive(p.id) || LanMesh.get(c).has(p.id) || WifiMesh.get(c).has(p.id)
                    || now - p.near < 900_000L) out.add(p);
        }
        return out;
    }

    /**
     * Asks up to 30 near peers for their addon lists and returns how many queries were queued;
     * failed ones are not counted.
     */
    static int askNearby(Context c) {
        int n = 0;
        for (Peer p : nearPeers(c)) {
            try { ctl(c, p.id, new JSONObject().put("t", "rgo?")); n++; } catch (Exception ignored) {}
            if (n >= 30) break;
        }
        return n;
    }

    /**
     * Reports the first matching transport: Wi-Fi or LAN mesh, then BLE, then the network engine,
     * else "aus".
     */
    static String link(Context c, String peerId) {
        if (WifiMesh.get(c).has(peerId) || LanMesh.get(c).has(peerId)) return "wlan";
        if (BleEngine.get(c).isLive(peerId)) return "ble";
        if (NetEngine.get(c).active()) return "netz";
        return "aus";
    }
}
