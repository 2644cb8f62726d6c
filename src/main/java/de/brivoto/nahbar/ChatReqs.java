/*
 * Runs the handshake that must succeed before two peers chat. request queues a "chatreq" message
 * over BLE and records the send time. On the other side, handle stores the request as a message
 * and notifies. accept and decline answer with "chatreq-ok" or "chatreq-no" control messages,
 * which handle processes back on the requester. All state lives in the "chatreq" preferences under
 * prefixed keys: "sent:" for the send time, "allow:" for this side's acceptance, "ok:" for the
 * peer's acceptance and "st:" for each request's state.
 */
package de.brivoto.nahbar;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/** Chat-Anfrage, bevor ein Chat entsteht: Anfrage, dann Annahme oder Ablehnung. */
final class ChatReqs {
    private ChatReqs() {}
    private static SharedPreferences prefs(Context x) { return x.getSharedPreferences("chatreq", 0); }

    static final int OPEN = 0, ACCEPTED = 1, DECLINED = 2;

    /**
     * A substring test that also matches "chatreq-ok" and "chatreq-no", since they share the
     * prefix.
     */
    static boolean isJson(String t) { return t.contains("\"t\":\"chatreq"); }

    static boolean acceptedBy(Context x, String peerId) {
        return prefs(x).getBoolean("ok:" + peerId, false);
    }

    static boolean allowed(Context x, String peerId) {
        return prefs(x).getBoolean("allow:" + peerId, false);
    }

    /**
     * Keyed by message uid; a request never answered reads as 0, which is OPEN.
     */
    static int state(Context x, Msg m) { return prefs(x).getInt("st:" + m.uid, 0); }
    /**
     * Returns "" when the message text is not valid JSON.
     */
    static String text(Msg m) { try { return new JSONObject(m.text).optString("m"); } catch (Exception e) { return ""; } }

    /**
     * Groups are never locked. A chat is locked only when the peer is known, its traits allow only
     * verified contacts, this user is unverified, the peer has not accepted, and nothing has been
     * received from it.
     */
    static boolean locked(Context x, String pid) {
        if (Group.isKey(pid)) return false;
        Peer p = Store.get(x).peer(pid);
        if (p == null || !Traits.onlyVerified(p.traits) || NetEngine.get(x).meVerified() || acceptedBy(x, pid))
            return false;
        return !Store.get(x).hasIncoming(pid);
    }

    static boolean pending(Context x, String pid) {
        long t = prefs(x).getLong("sent:" + pid, 0);
        // A sent request counts as pending for 24 hours (86400000 ms) unless it is accepted; a
        // "chatreq-no" removes "sent:" and ends it early.
        return t > 0 && System.currentTimeMillis() - t < 86400000L && !acceptedBy(x, pid);
    }

    private static String json(String t, String m) {
        try {
            JSONObject o = new JSONObject().put("t", t);
            if (m != null) o.put("m", m);
            return o.toString();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    static void request(Context x, String pid, String msg) {
        prefs(x).edit().putLong("sent:" + pid, System.currentTimeMillis()).apply();
        // The uid is 8 random bytes as hex, 16 characters.
        Msg req = new Msg(pid, Crypto.hex(Crypto.random(8)), true,
                json("chatreq", msg.trim()), System.currentTimeMillis(), Msg.PENDING);
        req.kind = Msg.KIND_CHATREQ;
        BleEngine.get(x).queue(req);
    }

    static void accept(Context x, Msg m) {
        prefs(x).edit().putBoolean("allow:" + m.peer, true).putInt("st:" + m.uid, ACCEPTED).apply();
        BleEngine.get(x).queue(Msg.ctl(m.peer, Crypto.hex(Crypto.random(8)), true,
                json("chatreq-ok", null), System.currentTimeMillis(), Msg.PENDING, false));
        Swaps.note(x, m.peer, L.t("Du hast die Anfrage angenommen – ihr könnt jetzt schreiben"));
    }

    static void decline(Context x, Msg m) {
        prefs(x).edit().putInt("st:" + m.uid, DECLINED).apply();
        BleEngine.get(x).queue(Msg.ctl(m.peer, Crypto.hex(Crypto.random(8)), true,
                json("chatreq-no", null), System.currentTimeMillis(), Msg.PENDING, false));
        Bus.post();
    }

    static void handle(Context x, String peerId, String uid, String raw) {
        JSONObject o; try { o = new JSONObject(raw); } catch (Exception e) { return; }
        Store st = Store.get(x);
        long ts = System.currentTimeMillis();
        Peer p = st.peer(peerId);
        String who = p != null ? p.displayName() : L.t("Jemand");
        switch (o.optString("t")) {
            case "chatreq": {
                String m = o.optString("m").trim();
                // Incoming request text is trimmed and capped at 300 characters.
                if (m.length() > 300) m = m.substring(0, 300);
                Msg entry = new Msg(peerId, uid, false, json("chatreq", m), ts, Msg.RECEIVED);
                entry.kind = Msg.KIND_CHATREQ;
                // A negative result from addMsg stops processing, so no unread count or
                // notification is produced.
                if (st.addMsg(entry) < 0) break;
                // If the peer's chat is open, the unread counter is not incremented and 0 is
                // passed.
                int unread = peerId.equals(ChatActivity.openPeer) ? 0 : st.addUnread(peerId);
                if (p != null) Notif.message(x, p, L.t("💬 Chat-Anfrage: ") + m, unread);
                Bus.post();
                break;
            }
            case "chatreq-ok":
                st.addMsg(Msg.ctl(peerId, uid, false, raw, ts, Msg.RECEIVED, false));
                // The acceptance is recorded even for an unknown peer; only the notification needs
                // a known Peer.
                prefs(x).edit().putBoolean("ok:" + peerId, true).apply();
                Swaps.note(x, peerId, who + L.t(" hat deine Anfrage angenommen – schreib los 👋"));
                if (p != null) Notif.message(x, p, L.t("✓ hat deine Chat-Anfrage angenommen"),
                        peerId.equals(ChatActivity.openPeer) ? 0 : st.addUnread(peerId));
                break;
            case "chatreq-no":
                st.addMsg(Msg.ctl(peerId, uid, false, raw, ts, Msg.RECEIVED, false));
                prefs(x).edit().remove("sent:" + peerId).apply();
                Swaps.note(x, peerId, who + L.t(" möchte gerade nicht schreiben"));
                break;
        }
    }
}
