package de.brivoto.nahbar;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Decrypts and files one incoming mesh frame into the matching thread. */
final class Inbox {

    /** Pending multi-frame chunk sets, keyed by sender + message id. */
    private static final Map<String, Parts> PARTS = new HashMap<>();

    /** In-flight reassembly for one fragmented message. */
    private static final class Parts {
        /**
         * The number of distinct indexes filled so far.
         */
        int have;
        final long started = System.currentTimeMillis();
        final byte[][] parts;
        Parts(int count) { parts = new byte[count][]; }
    }

    private Inbox() {}

    /**
     * Decrypt a frame and file the message. With the mailbox on, frames from
     * others are mirrored to the linked devices; only mailbox control
     * messages are acted on here, and ordinary messages are filed only when
     * they are not secret media and "delete after fetch" is off.
     *
     * @return the sender's id, or null when the frame is not for this node.
     */
    static String handle(Context ctx, byte[] frame) throws Exception {
        // Sync frames (type 20) and short or unknown frames take the normal path.
        if (!Mailbox.on(ctx) || frame == null || frame.length < 104
                || frame[0] != Proto.VERSION || frame[1] == Proto.KIND_SYNC) {
            return handle(ctx, frame, null, true, 0L);
        }
        String from = Crypto.hex(Crypto.nodeId(Arrays.copyOfRange(frame, 2, 67)));
        if (from.equals(Identity.get(ctx).id)) {                       // own frame
            return handle(ctx, frame, null, true, 0L);
        }
        // This decrypts only to classify the frame; the full path in the private handle decrypts
        // it again.
        byte[] inner = peek(ctx, frame);
        boolean secret = secretMedia(inner);
        if (secret) Devices.mirrorInOne(ctx, frame, System.currentTimeMillis());
        else Devices.mirrorIn(ctx, frame, System.currentTimeMillis());
        Mailbox.noteIn(ctx);
        if (inner != null && inner[0] == Proto.KIND_GCTL) {
            try { mailboxCtl(ctx, from, inner); } catch (Exception ignored) {}
        } else if (!secret && !Mailbox.deleteAfter(ctx)) {
            // mirror is false because the frame was already mirrored above.
            try { handle(ctx, frame, null, false, 0L); } catch (Exception ignored) {}
        }
        return from;
    }

    /** Decrypt an incoming DM frame and return its type byte followed by the body. */
    private static byte[] peek(Context ctx, byte[] frame) {
        try {
            Identity id = Identity.get(ctx);
            byte[] key = Crypto.sessionKey(id.priv, Arrays.copyOfRange(frame, 2, 67));
            byte[] inner = Crypto.open(key, Proto.aad(id.id), frame,
                    Proto.HEADER, frame.length - Proto.HEADER);
            if (inner.length < 8) return null;
            byte type = frame[1];
            // For padded frames, the unwrapped content already starts with the real type byte.
            if (type == 25) return Pad.unwrap(inner, 8);
            // The output is one type byte plus the body after the 8 id bytes. A 20-byte inner
            // gives a 13-byte core.
            byte[] core = new byte[inner.length - 7];
            core[0] = type;
            System.arraycopy(inner, 8, core, 1, inner.length - 8);
            return core;
        } catch (Exception e) {
            return null;
        }
    }

    /** True when the content is secret-timer media (or cannot be told apart from it). */
    static boolean secretMedia(byte[] core) {
        // A frame that cannot be opened is treated as secret media, so it goes through mirrorInOne
        // rather than mirrorIn.
        if (core == null || core.length < 1) return true;      // undecryptable: still protect
        byte t = core[0];
        if (t == Proto.KIND_SECRET) return true;
        if (t == Proto.KIND_GROUP) {
            // The core drops the 8 id bytes, so core[9] is inner[16], the kind after the 8-byte
            // group id.
            return core.length < 10 || core[9] == Proto.KIND_SECRET;
        }
        if (t != Proto.KIND_TIMED) return false;
        if (core.length < 11) return true;
        int thumbLen = core[9] & 0xFF;
        // The kind sits after the length-prefixed zone name, at core[10 + thumbLen] (inner[17 +
        // tl] in handle).
        return core.length < 11 + thumbLen
                || core[10 + thumbLen] == Proto.KIND_SECRET; // torn: still protect
    }

    /** A mailbox control message: {@code alb-x} JSON naming revoked offer ids. */
    private static void mailboxCtl(Context ctx, String from, byte[] inner)
            throws Exception {
        // One type byte plus up to 16000 bytes of JSON.
        if (inner.length < 2 || inner.length > 16001) return;
        String json = new String(inner, 1, inner.length - 1, StandardCharsets.UTF_8);
        if (!Album.isJson(json)) return;
        JSONObject o = new JSONObject(json);
        if (!"alb-x".equals(o.optString("t"))) return;
        JSONArray a = o.optJSONArray("u");
        List<String> ids = new ArrayList<>();
        // At most 50 ids, each 16 lowercase hex digits; others are skipped.
        for (int i = 0; a != null && i < a.length() && i < 50; i++) {
            if (a.optString(i).matches("[0-9a-f]{16}")) ids.add(a.optString(i));
        }
        if (!ids.isEmpty()) Store.get(ctx).revokeSecrets(from, ids, false);
    }

    /**
     * {@code syncPub} is set for a relayed self-sync copy of a message I sent:
     * the session is then opened with the recipient's public key.
     * {@code offset} > 0 is the original send time of a synced frame.
     */
    private static String handle(Context ctx, byte[] frame, byte[] syncPub, boolean mirror,
                                 long offset) throws Exception {
        String tz = null;
        if (frame == null || frame.length < 104) return null;
        byte type = frame[1];
        if (frame[0] != Proto.VERSION) return null;     // unknown protocol version

        Identity id = Identity.get(ctx);
        byte[] fromPub = Arrays.copyOfRange(frame, 2, 67);
        String senderFromAd = Crypto.hex(Crypto.nodeId(fromPub));

        boolean synced = syncPub != null;
        if (type == Proto.KIND_SYNC
                || (type == 25 && !synced && senderFromAd.equals(id.id))) {
            // Own-origin sync frames are unsealed with my own key.
            if (!synced && mirror && senderFromAd.equals(id.id)) return sync(ctx, id, frame);
            return null;
        }
        if (!content(type) && type != Proto.KIND_GROUP && type != Proto.KIND_GCTL
                && type != Proto.KIND_TIMED && type != 25) {
            return null;                                // unknown content type
        }

        String fromId;
        if (synced) {
            // A synced copy must carry this node's own key in the header. Its 65-byte syncPub then
            // names the chat partner.
            if (!senderFromAd.equals(id.id) || syncPub.length != 65) return null;
            fromId = Crypto.hex(Crypto.nodeId(syncPub));
        } else {
            fromId = senderFromAd;
            if (fromId.equals(id.id)) return null;   // stranger claims the own id
        }
        Store st = Store.get(ctx);
        Peer sender = st.peer(fromId);
        // Returning fromId rather than null still reports the frame as addressed to this node.
        if (sender != null && sender.blocked) return fromId;       // drop silently

        byte[] key = Crypto.sessionKey(id.priv, synced ? syncPub : fromPub);
        // The AAD names the frame's recipient. A synced copy was sealed to the peer, so it uses
        // fromId, which here is that peer's id.
        byte[] inner = Crypto.open(key, Proto.aad(synced ? fromId : id.id),
                frame, Proto.HEADER, frame.length - Proto.HEADER);
        if (inner.length < 9) return null;
        if (type == 25) {                               // padded frame
            byte[] real = Pad.unwrap(inner, 8);
            if (real == null) return null;
            type = real[0];
            if (!content(type) && type != Proto.KIND_GROUP && type != Proto.KIND_GCTL
                    && type != Proto.KIND_TIMED) return null;
            // Rebuild the unpadded inner: 8 id bytes, then the real body.
            byte[] core = new byte[real.length + 7];
            System.arraycopy(inner, 0, core, 0, 8);
            System.arraycopy(real, 1, core, 8, real.length - 1);
            inner = core;
        }
        String msgId = Crypto.hex(Arrays.copyOf(inner, 8));
        long now = System.currentTimeMillis();
        long when = offset > 0 ? Math.min(offset, now) : now;

        // Zoned sender: carries the sender's time zone and signed send time
        // ahead of the actual content type.
        byte kind;
        int pos;
        if (type == Proto.KIND_TIMED) {
            // The minimum is 8 id + 8 time + 1 zone length + kind + one body byte. With tl = 13,
            // kind is at 30 and the length must be at least 32.
            if (inner.length < 19) return null;
            long signed = ByteBuffer.wrap(inner, 8, 8).getLong();
            int tl = inner[16] & 0xff;
            if (inner.length < 19 + tl) return null;
            String cand = new String(inner, 17, tl, StandardCharsets.UTF_8);
            // An invalid zone name is dropped, but the message is still filed.
            tz = Extras.validZone(cand) ? cand : null;
            kind = inner[17 + tl];
            pos = 18 + tl;
            if (!content(kind) || kind == Proto.KIND_GROUP || kind == Proto.KIND_GCTL) return null;
            // A signed time is used only when positive and never later than now.
            if (signed > 0) when = Math.min(now, signed);
        } else {
            kind = type;
            pos = 8;
        }

        // Group messages name their group first; a frame from a non-member,
        // or for a group no longer active here, is dropped.
        Group group = null;
        if (kind == Proto.KIND_GROUP) {
            // The minimum is 8 id + 8 group id + kind + one body byte.
            if (inner.length < 18) return null;          // group + at least one byte
            group = st.group(Crypto.hex(Arrays.copyOfRange(inner, 8, 16)));
            kind = inner[16];
            if (kind == Proto.KIND_GROUP || kind == Proto.KIND_GCTL || !content(kind)) return null;
            if (group == null || !group.active()
                    || (!synced && !group.members.containsKey(fromId))) return fromId;
            pos = 17;
        }
        String chatKey = group != null ? group.key() : fromId;

        // Remember a first-seen key.
        Peer senderPeer = st.ensurePeer(fromId);
        if (senderPeer.pub == null) {
            senderPeer.pub = synced ? syncPub : fromPub;
            st.saveProfile(senderPeer);
        }

        // Control JSON: routed to the feature it belongs to, never filed as text.
        if (kind == Proto.KIND_GCTL) {
            if (synced) {
                String json = new String(inner, pos, inner.length - pos, StandardCharsets.UTF_8);
                if (group == null && json.length() <= 16000 && WifiShare.isJson(json)) {
                    if (!st.hasOutMsg(chatKey, msgId)) {
                        WifiShare.store(ctx, fromId, msgId, json, true, when);
                    }
                    return fromId;
                }
                return null;
            }
            // With the mailbox on, control messages are only acted on in the public handle's
            // mailboxCtl.
            if (Mailbox.on(ctx)) return fromId;
            if (st.hasMsg(fromId, msgId)) return fromId;
            String json = new String(inner, pos, inner.length - pos, StandardCharsets.UTF_8);
            if (json.length() > 16000) return null;
            // Chat requests are handled before allowed(), so a sender not yet allowed can still
            // send one. Game JSON is excluded because it goes to Games below.
            if (ChatReqs.isJson(json) && !Games.isJson(json)) {
                ChatReqs.handle(ctx, fromId, msgId, json);
                if (mirror) Devices.mirrorIn(ctx, frame, now);
                return fromId;
            }
            if (!allowed(ctx, fromId)) return fromId;
            // The first matching feature wins. Groups.handle takes whatever no earlier check
            // claims.
            if (Games.isJson(json)) {
                Games.onCtl(ctx, fromId, json);
            } else if (Direct.isJson(json)) {
                Direct.onSignal(ctx, fromId, json);
            } else if (Safety.isLocJson(json)) {
                Safety.onLoc(ctx, fromId, msgId, json);
            } else if (Album.isJson(json)) {
                Album.onIncoming(ctx, fromId, msgId, json);
            } else if (Rooms.isJson(json)) {
                Rooms.onIncoming(ctx, fromId, msgId, json);
            } else if (Swaps.isSwapJson(json)) {
                Swaps.handle(ctx, fromId, msgId, json);
            } else if (History.isJson(json)) {
                History.onIncoming(ctx, fromId, json);
            } else if (WifiShare.isJson(json)) {
                WifiShare.store(ctx, fromId, msgId, json, false, when);
                if (mirror) Devices.mirrorIn(ctx, frame, now);
            } else {
                Groups.handle(ctx, fromId, msgId, json);
                if (mirror) Devices.mirrorIn(ctx, frame, now);
            }
            return fromId;
        }

        // Secret-timer wrapper: view-once flag + ttl in seconds, then an image or video.
        int flags = 0, ttl = 0;
        boolean wrapped = kind == Proto.KIND_SECRET;
        if (kind == Proto.KIND_SECRET) {
            if (synced) return null;
            // The wrapper needs 1 flag byte, a 4-byte ttl, a kind byte and at least one payload
            // byte.
            if (inner.length < pos + 7) return null;
            flags = inner[pos] & 1;
            ttl = ByteBuffer.wrap(inner, pos + 1, 4).getInt();
            // The ttl is capped at 30 days in seconds. Anything out of range means no timer.
            if (ttl < 0 || ttl > 2592000) ttl = 0;
            kind = inner[pos + 5];
            pos += 6;
            if (kind != Proto.KIND_IMAGE && kind != Proto.KIND_VIDEO) return null;
        }
        // Secret-timer content is kept out of the vault and not mirrored.
        boolean deliverNow = flags != 0 || ttl > 0 || wrapped;

        // Synced copies are checked against outgoing messages, others against received ones.
        boolean dup = synced ? st.hasOutMsg(chatKey, msgId) : st.hasMsg(chatKey, msgId);
        if (dup) return fromId;                      // replay: do not refile

        // Group senders skip this check; membership was checked above.
        if (!synced && group == null && !allowed(ctx, fromId)) return fromId;

        boolean image = kind == Proto.KIND_IMAGE;
        boolean video = kind == Proto.KIND_VIDEO;
        boolean voice = kind == Proto.KIND_AUDIO;
        boolean file = kind == Proto.KIND_FILE;

        // Reply header: 8 ref + 8 author + length-prefixed quoted text.
        String replyText = null, replyAuthor = null, replyRef = null;
        if (kind == Proto.KIND_REPLY) {
            // The minimum is 8 ref + 8 author + 1 length byte + 1 byte.
            if (inner.length < pos + 18) return null;
            replyRef = Crypto.hex(Arrays.copyOfRange(inner, pos, pos + 8));
            replyAuthor = Crypto.hex(Arrays.copyOfRange(inner, pos + 8, pos + 16));
            int rl = inner[pos + 16] & 0xff;
            if (pos + 17 + rl > inner.length) return null;
            replyText = new String(inner, pos + 17, rl, StandardCharsets.UTF_8);
            pos += rl + 17;
        }

        String preview;
        if (!image && !video && !voice && !file) {
            preview = new String(inner, pos, inner.length - pos, StandardCharsets.UTF_8).trim();
            if (preview.isEmpty()) return null;
        } else {
            preview = "";
        }
        if (kind == Proto.KIND_ACTION && (preview.length() > 20 || !Actions.valid(preview))) preview = "?";
        if (kind == Proto.KIND_STICKER && !Stickers.valid(preview)) preview = "?";

        String ref = null;
        if (image) {
            byte[] img = Arrays.copyOfRange(inner, pos, inner.length);
            // Images are at most 324 KiB and must start with the JPEG marker.
            if (img.length > 331776 || !looksLikeImage(img)) return null;
            ref = deliverNow ? Vault.save(ctx, img)
                    : Vault.add(ctx, img, chatKey, synced, 0);
        }
        if (video) {
            // Layout: thumb length, JPEG thumb, duration, MP4.
            ByteBuffer vb = ByteBuffer.wrap(inner, pos, inner.length - pos);
            int thumbLen = vb.getInt();
            // This leaves at least 4 bytes after the thumb for the duration int.
            if (thumbLen <= 0 || thumbLen > Proto.MAX_THUMB || thumbLen > vb.remaining() - 4) return null;
            byte[] thumb = new byte[thumbLen];
            vb.get(thumb);
            if (!looksLikeImage(thumb)) return null;
            int durMs = vb.getInt();
            int mp4Len = vb.remaining();
            byte[] mp4 = new byte[mp4Len];
            vb.get(mp4);
            // The video is 64 bytes to 50 MiB.
            if (mp4Len < 64 || mp4Len > Proto.MAX_VIDEO) return null;
            ref = deliverNow
                    ? Vault.saveVideo(ctx, mp4, thumb)
                    : Vault.addVideo(ctx, mp4, thumb, chatKey, synced, 0);
            preview = Videos.formatDuration(durMs);
        }
        if (voice) {
            // Duration ahead of the audio bytes.
            if (inner.length - pos < 104 || inner.length - pos > 317444) return null;
            ByteBuffer vb = ByteBuffer.wrap(inner, pos, inner.length - pos);
            int ms = Math.max(0, Math.min(95000, vb.getInt()));
            byte[] mp4 = new byte[vb.remaining()];
            vb.get(mp4);
            // Voice and files always go to Vault.save, whatever deliverNow says.
            ref = Vault.save(ctx, mp4);
            preview = Voice.fmt(ms);
        }
        if (file) {
            Object[] f = Files.parse(inner, pos);
            if (f == null) return null;
            byte[] data = (byte[]) f[2];
            ref = Vault.save(ctx, data);
            preview = Files.meta((String) f[0], (String) f[1], data.length);
        }

        Msg m;
        if (file) {
            m = Msg.media(Msg.KIND_FILE, chatKey, msgId, synced, ref, preview, when, synced ? Msg.SENT : Msg.RECEIVED);
        } else if (voice) {
            m = Msg.media(Msg.KIND_AUDIO, chatKey, msgId, synced, ref, preview, when, synced ? Msg.SENT : Msg.RECEIVED);
        } else if (image) {
            m = Msg.image(chatKey, msgId, synced, ref, when, synced ? Msg.SENT : Msg.RECEIVED);
        } else if (video) {
            m = Msg.media(Msg.KIND_VIDEO, chatKey, msgId, synced, ref, preview, when, synced ? Msg.SENT : Msg.RECEIVED);
        } else if (kind == Proto.KIND_ACTION) {
            m = Msg.action(chatKey, msgId, synced, preview, when, synced ? Msg.SENT : Msg.RECEIVED);
        } else if (kind == Proto.KIND_STICKER) {
            m = Msg.sticker(chatKey, msgId, synced, preview, when, synced ? Msg.SENT : Msg.RECEIVED);
        } else {
            m = new Msg(chatKey, msgId, synced, preview, when, synced ? Msg.SENT : Msg.RECEIVED);
        }
        if (group != null && !synced) m.sender = fromId;
        m.flags = flags;
        m.ttl = ttl;
        // The expiry counts from arrival, not from the send time.
        if (ttl > 0) m.expires = ttl * 1000L + now;
        m.replyRef = replyRef;
        m.replyAuthor = replyAuthor;
        m.replyText = replyText;
        if (!synced) m.tz = tz;
        if (synced) {
            // Synced copies skip spam checks, unread counts and notifications.
            if (st.addMsg(m) >= 0) Bus.post();   // sender is this identity
            return fromId;
        }
        // Link-spam tracking covers direct text only; the phishing check also covers groups.
        if (group == null && m.kind == Msg.KIND_TEXT) {
            LinkSpam.onIncoming(ctx, fromId, preview);
        }
        if (m.kind == Msg.KIND_TEXT) {
            Phish.onIncoming(ctx, fromId, preview);
        }
        // A negative result from addMsg means nothing was stored, so nothing is posted.
        if (st.addMsg(m) >= 0) {
            // Secret-timer content is never mirrored.
            if (mirror && !deliverNow) Devices.mirrorIn(ctx, frame, now);
            if (group == null && m.kind == Msg.KIND_TEXT && IbGame.is(m)) {
                IbGame.ingest(ctx, m);
            }
            if (group != null) {
                // With the chat open, the unread counter is not raised and 0 is shown.
                int n = chatKey.equals(ChatActivity.openPeer) ? 0
                        : st.addGroupUnread(group);
                Notif.group(ctx, group, senderPeer.displayName(), m.preview(), n);
            } else {
                int n = fromId.equals(ChatActivity.openPeer) ? 0 : st.addUnread(fromId);
                Notif.message(ctx, senderPeer, m.preview(), n);
            }
            Bus.post();
        }
        return fromId;
    }

    /** Unseal a self-sync frame (my own key both ways) and route it by op. */
    private static String sync(Context ctx, Identity id, byte[] frame) throws Exception {
        // Both ends are this identity, so the key pairs my private key with my own public key.
        byte[] key = Crypto.sessionKey(id.priv, id.pub);
        byte[] inner = Crypto.open(key, Proto.aad(id.id), frame, Proto.HEADER, frame.length - Proto.HEADER);
        if (frame[1] == 25) {
            byte[] real = Pad.unwrap(inner, 8);
            // Only padded frames whose real type is 20 are accepted.
            if (real == null || real[0] != Proto.KIND_SYNC || inner.length < 8) return null;
            byte[] core = new byte[real.length + 7];
            System.arraycopy(inner, 0, core, 0, 8);
            System.arraycopy(real, 1, core, 8, real.length - 1);
            inner = core;
        }
        // The minimum is 8 id + 1 op + 8-byte time.
        if (inner.length < 17) return null;
        int op = inner[8] & 0xff;
        long when = ByteBuffer.wrap(inner, 9, 8).getLong();
        long now = System.currentTimeMillis();
        if (when <= 0 || when > now) when = now;     // a clock ahead is clamped
        byte[] body = Arrays.copyOfRange(inner, 17, inner.length);
        switch (op) {
            case 1:
                return handle(ctx, body, null, false, when);
            case 2:
                // Recipient public key, then my outgoing frame to them.
                if (body.length < 132) return null;
                return handle(ctx, Arrays.copyOfRange(body, 65, body.length),
                        Arrays.copyOf(body, 65), false, when);
            case 3:
                Devices.applyState(ctx, new JSONObject(new String(body, StandardCharsets.UTF_8)));
                return null;
            case 4:
                // With delete-after-fetch on, history requests are ignored.
                if (Mailbox.on(ctx) && Mailbox.deleteAfter(ctx)) return null;
                Devices.onHistReq(ctx, new JSONObject(new String(body, StandardCharsets.UTF_8)));
                return null;
            case 5:
                Devices.onHist(ctx, new JSONObject(new String(body, StandardCharsets.UTF_8)));
                return null;
            default:
                return null;
        }
    }

    /**
     * Whether a sender may reach this node: suspected link spammers are
     * refused (unless a favorite) when spam blocking is on; in verified-only
     * mode the sender must be verified, an accepted chat request, a favorite,
     * or someone I already wrote to.
     */
    static boolean allowed(Context ctx, String fromId) {
        Store s = Store.get(ctx);
        Peer p = s.peer(fromId);
        boolean fav = p != null && p.fav;
        // The spam refusal applies whether or not verified-only mode is on. Favorites are exempt.
        if (Identity.get(ctx).blockSpam() && !fav && LinkSpam.suspect(ctx, fromId)) return false;
        if (!Identity.get(ctx).onlyVerified()) return true;
        if (NetEngine.get(ctx).isVerified(fromId) || ChatReqs.allowed(ctx, fromId)) return true;
        Peer again = s.peer(fromId);
        if (again != null && again.fav) return true;
        return s.hasOutgoing(fromId);
    }

    /** JPEG marker check. */
    private static boolean looksLikeImage(byte[] data) {
        // This checks only the JPEG start-of-image bytes.
        return data.length > 4 && (data[0] & 0xFF) == 0xFF
                && (data[1] & 0xFF) == 0xD8;
    }

    /**
     * Reassemble one chunk of a fragmented message. Bytes 2-10 name the
     * message, 10-12 the part index and 12-14 the part count; the data
     * follows. Returns the completed body once every part has arrived, else
     * null. In-flight sets expire after 3 min and the set count is bounded.
     */
    static synchronized byte[] fragment(String key, byte[] part) {
        if (part == null || part.length <= 14) return null;
        // The index is big-endian across two bytes: bytes 0x00 0x02 give 2.
        int idx = ((part[10] & 0xff) << 8) | (part[11] & 0xff);
        int total = ((part[12] & 0xff) << 8) | (part[13] & 0xff);
        // At most 703 parts; the index must fall below the count.
        if (total == 0 || total > 703 || idx >= total) return null;
        // Sweep expired sets; if still over cap, drop them all.
        long now = System.currentTimeMillis();
        Iterator<Parts> it = PARTS.values().iterator();
        while (it.hasNext()) if (now - it.next().started > 180_000) it.remove();
        // Clearing happens before the insert, so up to 17 sets can exist.
        if (PARTS.size() > 16) PARTS.clear();

        String setKey = key + "|" + Crypto.hex(Arrays.copyOfRange(part, 2, 10));
        Parts p = PARTS.get(setKey);
        // A differing part count replaces the set and discards the parts received so far.
        if (p == null || p.parts.length != total) { p = new Parts(total); PARTS.put(setKey, p); }
        // A repeated index is ignored and not counted twice.
        if (p.parts[idx] == null) { p.parts[idx] = Arrays.copyOfRange(part, 14, part.length); p.have++; }
        if (p.have < total) return null;

        PARTS.remove(setKey);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Parts are joined in index order, whatever order they arrived in.
        for (byte[] b : p.parts) out.write(b, 0, b.length);
        return out.toByteArray();
    }

    /** Content types that may be filed as a message. */
    private static boolean content(byte type) {
        return (type >= 1 && type <= 8) || type == Proto.KIND_SECRET || type == Proto.KIND_AUDIO
                || type == Proto.KIND_FILE;
    }

}
