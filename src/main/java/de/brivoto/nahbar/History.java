/*
 * Sends chat history between devices as control messages queued on BleEngine. The asking side
 * records a want_ time and sends "hist-req" carrying a since timestamp; after markRestored, askAll
 * does this for recent conversations. The answering side, reached through onIncoming, filters its
 * text, sticker and action messages, sends them in numbered "hist" batches and adds a system note
 * to its own chat. The receiving side, in take, accepts batches only within a week of its own
 * request, checks and de-duplicates each entry by uid, stores it with the direction flipped, and
 * notifies the user on the last batch. The "hist" preferences hold the share switch, the askAll
 * flag and the per-contact want_ and done_ times.
 */
package de.brivoto.nahbar;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Verlauf auf Anfrage neu verteilen.
 *
 * Fragt ein frisches Gerät, schickt das Gerät des Kontakts zurück, was es
 * noch hat. Übertragen werden nur Texte, Sticker und Aktionen dieses
 * Kontakts; Stimme, Foto, Video und Dateien scheiden aus.
 */
final class History {
    private static final String PREFS_NAME = "hist";
    /**
     * Caps how many messages one answer sends; the newest are kept.
     */
    private static final int GIVE_N = 2000;
    /**
     * Texts longer than this are cut on both the sending and the receiving side.
     */
    private static final int TEXT_MAX = 2000;
    /**
     * Ten minutes in milliseconds between two answers to the same contact.
     */
    private static final long GIVE_COOLDOWN = 10L * 60L * 1000L;
    /** Wie lange eine eigene Anfrage gilt (eine Woche). */
    private static final long WANT_MS = 7L * 24 * 60 * 60 * 1000;
    /**
     * Counted in characters of the JSON entries, not in bytes on the wire.
     */
    private static final int BATCH_MAX = 12_000;
    /**
     * Matches both "hist-req" and "hist" payloads, but only when the text starts with exactly
     * this, with "t" as the first key and no leading whitespace.
     */
    private static final String HIST_PREFIX = "{\"t\":\"hist";

    private History() {}

    private static android.content.SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** Erkennt Verlaufs-Steuernachrichten am Anfang des JSON. */
    static boolean isJson(String s) {
        return s.startsWith(HIST_PREFIX);
    }

    static boolean share(Context c) {
        // Sharing is on until it is switched off.
        return prefs(c).getBoolean("share", true);
    }

    static void setShare(Context c, boolean on) {
        prefs(c).edit().putBoolean("share", on).apply();
    }

    /** Merkt vor, dass nach einer Wiederherstellung alle Kontakte gefragt werden. */
    static void markRestored(Context c) {
        prefs(c).edit().putLong("askAll", System.currentTimeMillis()).apply();
    }

    static boolean pending(Context c) {
        return prefs(c).getLong("askAll", 0L) > 0L;
    }

    // ── Kodierung ────────────────────────────────────────────────────────

    private static String kindCode(int kind) {
        if (kind == Msg.KIND_TEXT) return "t";
        if (kind == Msg.KIND_STICKER) return "s";
        if (kind == Msg.KIND_ACTION) return "a";
        return null;
    }

    /**
     * Unknown codes give -1, which take rejects.
     */
    private static int kindOf(String code) {
        if ("t".equals(code)) return Msg.KIND_TEXT;
        if ("s".equals(code)) return Msg.KIND_STICKER;
        if ("a".equals(code)) return Msg.KIND_ACTION;
        return -1;
    }

    /** Schickt eine Steuernachricht an den Kontakt. */
    private static void send(Context c, String id, JSONObject j) {
        BleEngine.get(c).queue(Msg.ctl(id, Crypto.hex(Crypto.random(8)), true,
                j.toString(), System.currentTimeMillis(), 0, false));
    }

    // ── Fragen ───────────────────────────────────────────────────────────

    /**
     * Fragt den Kontakt nach Verlauf, der neuer als die letzte eigene
     * übertragbare Nachricht ist; mit `all` nach dem ganzen Verlauf.
     */
    static void ask(Context c, String id, boolean all) {
        if (Group.isKey(id)) return;
        long since = 0L;
        // since becomes the newest time of any transferable, non-secret message in this chat in
        // either direction. With a last text at ts 1000, the other side returns only messages with
        // ts above 1000; with all set, since stays 0 and everything up to GIVE_N comes back.
        if (!all) for (Msg m : Store.get(c).messages(id)) {
            if (kindCode(m.kind) == null || m.secret()) continue;
            since = Math.max(since, m.ts);
        }
        // Recorded before sending so take accepts replies, which are checked against this time.
        prefs(c).edit().putLong("want_" + id, System.currentTimeMillis()).apply();
        try { send(c, id, new JSONObject().put("t", "hist-req").put("s", since)); }
        catch (Exception ignored) {}
    }

    /**
     * Fragt nach einer Wiederherstellung bis zu 150 Kontakte; Gruppen und
     * Blockierte werden übersprungen.
     */
    static void askAll(Context c) {
        // Cleared before the loop, so pending turns false even if the loop ends early.
        prefs(c).edit().remove("askAll").apply();
        int asked = 0;
        for (Msg m : Store.get(c).lastMessages()) {
            if (Group.isKey(m.peer)) continue;
            Peer p = Store.get(c).peer(m.peer);
            if (p != null && p.blocked) continue;
            ask(c, m.peer, false);
            // Only contacts actually asked count toward the limit; skipped groups and blocked
            // contacts do not.
            if (++asked >= 150) break;
        }
    }

    // ── Empfangen ────────────────────────────────────────────────────────

    static void onIncoming(Context c, String id, String s) {
        // Parse errors and any exception thrown by answer are swallowed.
        try {
            JSONObject j = new JSONObject(s);
            String t = j.optString("t");
            if ("hist-req".equals(t)) answer(c, id, j.optLong("s"));
            else if ("hist".equals(t)) take(c, id, j);
        } catch (Exception ignored) {}
    }

    private static void answer(Context c, String id, long since) throws Exception {
        if (!share(c)) return;
        Peer p = Store.get(c).peer(id);
        if (p == null || p.blocked) return;
        long now = System.currentTimeMillis();
        // A contact with no recorded done_ time reads as 0, so its first request always passes.
        if (now - prefs(c).getLong("done_" + id, 0L) < GIVE_COOLDOWN) return;

        List<Msg> out = new ArrayList<>();
        for (Msg m : Store.get(c).messages(id)) {
            if (kindCode(m.kind) == null || m.secret()) continue;
            // Strictly newer only, so the requester's own newest message is not sent back.
            if (m.ts <= since) continue;
            // Nur Einträge mit gültiger UID.
            if (m.uid == null || !m.uid.matches("[0-9a-f]{16}")) continue;
            // Eigene Nachrichten nur mit Zustand 1 oder 3.
            if (m.out && m.state != Msg.SENT && m.state != Msg.RECEIVED) continue;
            out.add(m);
        }
        if (out.isEmpty()) return;
        // Sorted oldest first, so the subList below keeps the newest. With 2500 matches, entries
        // 500 to 2499 are sent.
        Collections.sort(out, (a, b) -> Long.compare(a.ts, b.ts));
        // Höchstens die neuesten GIVE_N Einträge.
        if (out.size() > GIVE_N) out = out.subList(out.size() - GIVE_N, out.size());
        // Abklingzeit vor dem Senden vermerken.
        prefs(c).edit().putLong("done_" + id, now).apply();

        // ── Verpacken: Pakete von höchstens etwa BATCH_MAX Zeichen ──
        List<JSONArray> lanes = new ArrayList<>();
        JSONArray lane = new JSONArray();
        int bytes = 0;
        for (Msg m : out) {
            String tx = m.text == null ? "" : m.text;
            if (tx.length() > TEXT_MAX) tx = tx.substring(0, TEXT_MAX);
            JSONArray e = new JSONArray()
                    .put(m.uid).put(m.out ? 1 : 0).put(kindCode(m.kind))
                    .put(tx).put(m.ts);
            // The +1 counts the separating comma. A lane that is not empty is closed when the next
            // entry would push it past BATCH_MAX: at 11,900 characters a 150-character entry
            // starts a new lane. The first entry of a lane is always added, so one long entry can
            // exceed the limit.
            int b = e.toString().length() + 1;
            if (lane.length() > 0 && bytes + b > BATCH_MAX) {
                lanes.add(lane);
                lane = new JSONArray();
                bytes = 0;
            }
            lane.put(e);
            bytes += b;
        }
        if (lane.length() > 0) lanes.add(lane);

        // Each batch carries its index i and the total z; take uses i == z - 1 to spot the last
        // one.
        for (int i = 0; i < lanes.size(); i++) {
            send(c, id, new JSONObject().put("t", "hist")
                    .put("i", i).put("z", lanes.size()).put("m", lanes.get(i)));
        }
        // Adds a system note to the answering side's own chat with this contact, stored as
        // incoming and received and using the contact's title.
        Msg note = new Msg(id, Crypto.hex(Crypto.random(8)), false,
                "🔄 " + L.t("{n} hat das Konto wiederhergestellt – Rangr hat euren Verlauf von deinem Gerät zurückgeschickt (abschalten unter Ich → App und Konto).").replace("{n}", p.title()),
                now, Msg.RECEIVED);
        note.kind = Msg.KIND_SYSTEM;
        Store.get(c).addMsg(note);
        Bus.post();
    }

    private static void take(Context c, String id, JSONObject j) {
        // want_ is not cleared here, so every batch and every repeat answer within WANT_MS is
        // accepted.
        long wanted = prefs(c).getLong("want_" + id, 0L);
        if (wanted == 0) return;
        if (System.currentTimeMillis() - wanted > WANT_MS) return;
        JSONArray items = j.optJSONArray("m");
        if (items == null) return;

        Store store = Store.get(c);
        long now = System.currentTimeMillis();
        int added = 0;
        // At most 600 entries of one batch are looked at.
        for (int i = 0; i < items.length() && i < 600; i++) {
            JSONArray e = items.optJSONArray(i);
            if (e == null || e.length() < 5) continue;
            String uid = e.optString(0);
            // 1: beim Absender ausgehend.
            boolean out = e.optInt(1) == 1;
            int kind = kindOf(e.optString(2));
            String text = e.optString(3);
            long ts = e.optLong(4);

            // The uid must be 16 lowercase hex digits, the text must not be empty, and the time
            // must be positive and at most ten minutes ahead of this clock.
            if (kind < 0 || !uid.matches("[0-9a-f]{16}")) continue;
            if (text.isEmpty() || ts <= 0 || ts > now + 600000L) continue;
            if (kind == Msg.KIND_STICKER && !Stickers.valid(text)) continue;
            if (kind == Msg.KIND_ACTION && !Actions.valid(text)) continue;
            // Messages this chat already has under the same uid are skipped, so a batch that
            // arrives twice adds nothing new.
            if (store.byUid(id, uid) != null) continue;

            if (text.length() > TEXT_MAX) text = text.substring(0, TEXT_MAX);
            // The direction is flipped: what the sender sent arrives here as incoming with
            // RECEIVED, and what it received becomes our own sent message. A time slightly ahead
            // of this clock is clamped to now.
            Msg m = new Msg(id, uid, !out, text, Math.min(ts, now),
                    out ? Msg.RECEIVED : Msg.SENT);
            m.kind = kind;
            m.rv = true;
            if (store.addMsg(m) >= 0) added++;
        }
        if (added > 0) Bus.post();

        // Runs on the last batch even if that batch added nothing. When i and z are missing they
        // read as 0 and -1, so no notice is shown; the "hist_" + id tag gives one notice per
        // contact.
        if (j.optInt("i") == j.optInt("z") - 1) {
            Peer p = store.peer(id);
            String n = p != null ? p.title() : "";
            Notif.info(c, "hist_" + id, "🔄 " + L.t("Verlauf ist wieder da"),
                    L.t("Verlauf mit {n} ist wieder da.").replace("{n}", n),
                    new Intent(c, ChatActivity.class).putExtra("id", id), null);
        }
    }

}
