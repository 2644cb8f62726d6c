package de.brivoto.nahbar;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Ortsgebundener Raum: Wer hier in der Nähe ist, kann lesen und mitschreiben.
 *
 * Eine Zeile geht an alle *aktuell live erkannten* Peers mit bekanntem
 * Schlüssel. Wer gerade nicht in der Nähe ist, verpasst den Raum.
 *
 * Gedeckelt auf 40 Empfänger je Nachricht.
 */
final class Rooms {

    private Rooms() {}

    static final int MAX_TARGETS = 40;

    /** Aufbewahrungsdauer der Zeilen: nach zwei Stunden ist Schluss. */
    static final long KEEP_MS = 2L * 60L * 60L * 1000L;

    /** Der Raum ist gerade vor dem Bildschirm: keine Benachrichtigung. */
    static volatile boolean open;

    static final class Line {
        String from;
        String name;
        String text;
        String rid;       // Dedup-Schlüssel
        long ts;
        boolean mine;
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences("room", Context.MODE_PRIVATE);
    }

    static boolean isJson(String j) {
        // This is a plain substring match, so it relies on compact JSON without spaces.
        return j.contains("\"t\":\"room\"");
    }

    // ── Wer zählt als anwesend ────────────────────────────────────────────

    /** Aktuell live gesehene Peers mit bekanntem Schlüssel, höchstens {@link #MAX_TARGETS}. */
    static List<String> present(Context ctx) {
        BleEngine eng = BleEngine.get(ctx);
        long now = System.currentTimeMillis();
        List<String> out = new ArrayList<>();
        for (String id : eng.liveIds()) {
            BleEngine.Live lv = eng.live(id);
            Peer p = Store.get(ctx).peer(id);
            // A peer seen exactly liveMs ago already counts as absent.
            if (lv == null || now - lv.lastSeen >= BleEngine.liveMs()) continue;
            if (p == null || p.pub == null || p.blocked) continue;
            out.add(id);
            // The cap applies after filtering, so the order of liveIds decides who is left out.
            if (out.size() >= MAX_TARGETS) break;
        }
        return out;
    }

    // ── Zeilen des Postfachs ──────────────────────────────────────────────

    static synchronized List<Line> lines(Context ctx) {
        // Synchronized together with add, so read-modify-write on "lines" does not interleave.
        List<Line> out = new ArrayList<>();
        long now = System.currentTimeMillis();
        try {
            JSONArray arr = new JSONArray(prefs(ctx).getString("lines", "[]"));
            JSONArray keep = new JSONArray();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                // A missing ts reads as 0, so the line counts as expired.
                if (now - o.optLong("ts") > KEEP_MS) continue;
                // geblockten Absendern nichts mehr anzeigen
                Peer p = Store.get(ctx).peer(o.optString("f"));
                if (p != null && p.blocked) continue;
                keep.put(o);
                Line l = new Line();
                l.from = o.optString("f"); l.name = o.optString("n");
                l.text = o.optString("m"); l.rid = o.optString("r");
                l.ts = o.optLong("ts"); l.mine = o.optBoolean("me");
                out.add(l);
            }
            // Writes back only if something was pruned.
            if (keep.length() != arr.length())
                prefs(ctx).edit().putString("lines", keep.toString()).apply();
        } catch (Exception ignored) {}
        return out;
    }

    private static synchronized boolean add(Context ctx, JSONObject o) {
        try {
            JSONArray arr = new JSONArray(prefs(ctx).getString("lines", "[]"));
            String rid = o.optString("r");
            for (int i = 0; i < arr.length(); i++)
                if (arr.getJSONObject(i).optString("r").equals(rid)) return false;   // Doppel
            arr.put(o);
            while (arr.length() > 200) arr.remove(0);   // harte Grenze gegen Anschwellen
            prefs(ctx).edit().putString("lines", arr.toString()).apply();
            return true;
        } catch (Exception e) { return false; }
    }

    // ── Senden ────────────────────────────────────────────────────────────

    /** Schickt eine Zeile an alle gerade Anwesenden. Liefert die Zahl der Empfänger. */
    static int send(Context ctx, String text) {
        String t = text.trim();
        if (t.isEmpty()) return 0;
        if (t.length() > 500) t = t.substring(0, 500); // Raum, kein Roman
        List<String> targets = present(ctx);
        // One rid is shared by every copy, and each queued message gets its own random id.
        String rid = Crypto.hex(Crypto.random(8));
        Identity me = Identity.get(ctx);
        long now = System.currentTimeMillis();
        try {
            JSONObject body = new JSONObject().put("t", "room").put("m", t).put("r", rid);
            for (String id : targets) {
                BleEngine.get(ctx).queue(Msg.ctl(id, Crypto.hex(Crypto.random(8)),
                        true, body.toString(), now, 0, false));
            }
            // The own line is stored even with zero recipients.
            add(ctx, new JSONObject().put("f", me.id).put("n", me.name()).put("m", t)
                    .put("r", rid).put("ts", now).put("me", true));
        } catch (Exception ignored) {}
        Store.get(ctx).purgeCtl("\"t\":\"room\"", now - KEEP_MS);
        Bus.post();
        return targets.size();
    }

    // ── Empfang ───────────────────────────────────────────────────────────

    static void onIncoming(Context ctx, String from, String uid, String json) {
        try {
            JSONObject o = new JSONObject(json);
            long now = System.currentTimeMillis();
            // Eingang als Steuernachricht vermerken
            Store.get(ctx).addMsg(Msg.ctl(from, uid, false, "{\"t\":\"room\"}", now, 3, false));

            String text = o.optString("m").trim();
            String rid = o.optString("r");
            // Only an rid of exactly 16 lowercase hex characters passes. Empty text or any other
            // rid ends here, after the control entry above is already stored.
            if (text.isEmpty() || !rid.matches("[0-9a-f]{16}")) return;   // Muster prüfen
            if (text.length() > 500) text = text.substring(0, 500);

            Peer p = Store.get(ctx).peer(from);
            // The stored key is the sender's first 8 characters plus the 16-character rid, so the
            // same rid from two senders stays distinct. A sender id shorter than 8 characters
            // throws, and the line is dropped silently.
            JSONObject line = new JSONObject().put("f", from)
                    .put("n", p != null ? p.displayName() : L.t("Jemand"))
                    .put("m", text)
                    // global: Absender + rid, doppelt Gehörtes fällt damit weg
                    .put("r", from.substring(0, 8) + rid).put("ts", now);

            // Returns false on a duplicate or on a storage error. Either way there is no purge, no
            // bus post and no notification.
            if (!add(ctx, line)) return;   // schon gehört
            Store.get(ctx).purgeCtl("\"t\":\"room\"", now - KEEP_MS);
            Bus.post();

            // Benachrichtigung, höchstens alle zehn Minuten
            SharedPreferences sp = prefs(ctx);
            // Skipping here does not touch "notified", so the ten-minute window starts only with a
            // shown notification.
            if (open || !Identity.get(ctx).flag("room_notify", true)) return;
            // The window is 600000 ms. With no stored timestamp the default 0 lets the first
            // notification through.
            if (now - sp.getLong("notified", 0) <= 10 * 60 * 1000) return;
            sp.edit().putLong("notified", now).apply();
            boolean priv = Lock.enabled(ctx);
            Notif.info(ctx, "room", L.t("💬 Orts-Raum"),
                    priv ? L.t("Neue Nachricht von jemandem in der Nähe")
                         : line.optString("n") + ": " + text,
                    new Intent(ctx, RoomActivity.class), null);
        } catch (Exception ignored) {}
    }

    /** Leert das Postfach des Raums. */
    static void clear(Context ctx) {
        prefs(ctx).edit().remove("lines").apply();
        Bus.post();
    }
}
