/*
 * Runs one TCP session with a directly reachable device. The two sides trade HELLO frames, swap
 * profiles if needed, then send pending message packets and carried envelopes, and finally an END
 * marker. Every frame is a type byte, a four-byte length and a body. A reader thread passes
 * incoming frames to onFrame while run() sends from the calling thread. Both threads share
 * volatile flags, the hello latch and the unacked map, and the session counts as successful only
 * after the peer sent END and every packet was acknowledged.
 */
package de.brivoto.nahbar;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Direkt per WLAN verbundene Geräte tauschen über TCP Profil, Nachrichten-Pakete
 * und fremde Umschläge aus.
 */
final class WifiLink {
    private static final String TAG = "Rangr";

    static final byte T_HELLO = 1, T_PREQ = 2, T_PROFILE = 3, T_PHOTO = 4,
            T_PKT = 5, T_RELAY = 6, T_ACK = 7, T_END = 8;
    /** größter zulässiger Rahmen. */
    static final int MAX_FRAME = 51 * 1024 * 1024;
    /**
     * Serves both as the socket read timeout and as the idle limit of the final wait loop in
     * run().
     */
    private static final long IDLE_MS = 45_000;

    private final Context ctx;
    private final Socket sock;
    /**
     * Null accepts any peer id; otherwise HELLO must carry exactly this id.
     */
    private final String expect; // bei Verbindungsaufbau: erwartete Kennung
    /**
     * When true, a profile request is answered with the real profile even if the identity is not
     * visible or is in stealth mode.
     */
    private final boolean proven; // Gegenüber ist per Eröffnungs-Nachweis ausgewiesen

    WifiLink(Context c, Socket s, String expectId, boolean proven) {
        ctx = c; sock = s; expect = expectId; this.proven = proven;
    }
    WifiLink(Context c, Socket s, String expectId) { this(c, s, expectId, false); }

    String peer() { return peer; }

    private volatile String peer;
    private volatile int peerRev = -1;
    private volatile boolean peerCarries;
    private volatile boolean peerEnd;
    private volatile boolean failed;
    private volatile boolean profileWanted;
    private volatile boolean profileDone;
    private volatile byte[] profileRaw;
    private volatile long lastActivity = System.currentTimeMillis();
    /**
     * Released by a valid HELLO, a rejected HELLO or a reader failure, so run() waits at most 15
     * seconds.
     */
    private final CountDownLatch hello = new CountDownLatch(1);
    /**
     * An entry is added before its T_PKT is sent and removed by any T_ACK carrying that id, so
     * run() keeps waiting while the map is non-empty.
     */
    private final Map<Integer, Object[]> unacked = new ConcurrentHashMap<>(); // id -> {Msg,paket}
    private DataOutputStream out;
    /**
     * Incremented under the object lock, so the first packet id is 1.
     */
    private int seq;

    /** Verbindung rückstandslos beenden: Eignes senden, Fremdes annehmen, dann Adieu. */
    boolean run() throws Exception {
        sock.setSoTimeout((int) IDLE_MS);
        sock.setTcpNoDelay(true);
        out = new DataOutputStream(new BufferedOutputStream(sock.getOutputStream(), 65536));
        DataInputStream in = new DataInputStream(new BufferedInputStream(sock.getInputStream(), 65536));
        // The reader starts before HELLO is sent so that the peer's HELLO and replies are consumed
        // while this side is still sending.
        Thread reader = new Thread(() -> readLoop(in), "wlan-lesen");
        reader.start();

        Identity me = Identity.get(ctx);
        send(T_HELLO, new JSONObject().put("i", me.id).put("r", me.rev())
                .put("mr", Relay.enabledCarry(ctx) ? 1 : 0).toString().getBytes(StandardCharsets.UTF_8));
        // The latch also opens on failure, so `peer` must be checked as well as the timeout.
        if (!hello.await(15, TimeUnit.SECONDS) || failed || peer == null) {
            sock.close(); return false;
        }
        String pid = peer;
        Store store = Store.get(ctx);
        Peer p = store.peer(pid);
        if (p != null && p.blocked) { sock.close(); return false; }

        // Unbekanntes oder geändertes Profil einmal austauschen
        profileWanted = p == null || p.pub == null || p.rev != peerRev;
        if (profileWanted) send(T_PREQ, new byte[0]);

        Peer pp = store.peer(pid);
        // Without the peer's public key no session key exists, so no messages go out in this
        // session.
        if (pp != null && pp.pub != null) {
            byte[] key = Crypto.sessionKey(me.priv, pp.pub);
            for (Msg m : store.pendingMsgs(pid)) {
                if (failed) break;
                byte[] packet;
                try { packet = Outbox.packet(ctx, me, key, pid, m); }
                catch (FileNotFoundException missing) { store.failed(m); continue; }
                int id;
                synchronized (this) { id = ++seq; }
                // The entry is stored before sending so that a fast ACK handled by the reader
                // thread already finds it.
                unacked.put(id, new Object[]{m, packet});
                // Layout: big-endian id, then the packet, e.g. id 258 gives the prefix 00 00 01
                // 02.
                byte[] body = new byte[4 + packet.length];
                body[0] = (byte) (id >>> 24); body[1] = (byte) (id >>> 16);
                body[2] = (byte) (id >>> 8); body[3] = (byte) id;
                System.arraycopy(packet, 0, body, 4, packet.length);
                send(T_PKT, body);
            }
        }
        // fremde Umschläge — wenn eine der beiden Seiten mitträgt
        if (peerCarries || Relay.enabledCarry(ctx)) {
            for (Map.Entry<String, byte[]> e : Relay.forNeighbor(ctx, pid, 512 * 1024 + 47).entrySet()) {
                if (failed) break;
                send(T_RELAY, e.getValue());
                // The hand-over is recorded only after send() returned without an exception.
                Relay.given(ctx, e.getKey(), pid);
            }
        }
        send(T_END, new byte[0]); // „mehr kommt nicht mehr“

        // Keeps waiting until the peer sent END, all packets are acknowledged and any requested
        // profile has arrived, unless the link failed or stayed silent longer than IDLE_MS.
        while (!failed && (!peerEnd || (!unacked.isEmpty() || profileWanted && !profileDone))) {
            if (System.currentTimeMillis() - lastActivity > IDLE_MS) break;
            Thread.sleep(100);
        }
        // The profile exchange does not count toward the result; only END and complete
        // acknowledgement do.
        boolean ok = !failed && peerEnd && unacked.isEmpty();
        try { sock.close(); } catch (IOException ignored) {}
        reader.join(2000);
        return ok;
    }

    /**
     * Synchronized because the reader thread also sends frames (ACK, PROFILE, PHOTO), and frames
     * must not interleave.
     */
    private synchronized void send(byte type, byte[] body) throws IOException {
        out.writeByte(type);
        out.writeInt(body.length);
        out.write(body);
        out.flush();
        lastActivity = System.currentTimeMillis();
    }

    private void readLoop(DataInputStream in) {
        try {
            for (;;) {
                byte type = in.readByte();
                int len = in.readInt();
                if (len < 0 || len > MAX_FRAME) throw new IOException("Rahmen zu groß");
                byte[] body = new byte[len];
                in.readFully(body);
                lastActivity = System.currentTimeMillis();
                onFrame(type, body);
            }
        } catch (Exception ignored) {
            // Closing the socket in run() makes the read throw; after the peer's END this counts
            // as a normal close, not a failure.
            if (!peerEnd) failed = true;
            hello.countDown();
        }
    }

    private void onFrame(byte type, byte[] body) throws Exception {
        if (type == T_HELLO) {
            // Only the first HELLO counts; later ones are ignored.
            if (peer != null) return;
            JSONObject o = new JSONObject(new String(body, StandardCharsets.UTF_8));
            String pid = o.optString("i", "");
            // The id must be exactly 16 lowercase hex characters, must not equal this device's own
            // id, and must match `expect` if one is set.
            if (!pid.matches("[0-9a-f]{16}") || pid.equals(Identity.get(ctx).id)
                    || expect != null && !expect.equals(pid)) {
                failed = true; hello.countDown();
                throw new IOException("falsche Kennung");
            }
            peerRev = o.optInt("r", -1);
            peerCarries = o.optInt("mr") == 1;
            peer = pid;
            hello.countDown();
            return;
        }
        // Any other frame before a valid HELLO ends the session.
        if (peer == null) throw new IOException("ohne HELLO");
        switch (type) {
            case T_PREQ: {
                Identity me = Identity.get(ctx);
                if (proven || me.visible() && !me.stealth()) {
                    send(T_PROFILE, me.profileBytes());
                    byte[] ph = me.photo();
                    send(T_PHOTO, ph == null ? new byte[0] : ph);
                } else {
                    send(T_PROFILE, new byte[0]);
                    send(T_PHOTO, new byte[0]);
                }
                break;
            }
            case T_PROFILE:
                // A profile over 64 KiB is dropped, and the following PHOTO then applies nothing
                // unless an earlier profile was kept.
                if (body.length <= 64 * 1024) profileRaw = body;
                break;
            case T_PHOTO:
                if (profileRaw != null) {
                    try {
                        JSONObject prof = new JSONObject(new String(profileRaw, StandardCharsets.UTF_8));
                        // An empty or oversized photo is passed on as absent.
                        byte[] ph = body.length > 0 && body.length <= 64 * 1024 ? body : null;
                        Profiles.apply(ctx, peer, prof, () -> ph);
                        Bus.post();
                    } catch (Exception e) { Log.w(TAG, "WLAN direkt: Profil verworfen: " + e.getMessage()); }
                }
                // Set even when the profile was discarded, so run()'s wait can end.
                profileDone = true;
                break;
            case T_PKT: {
                if (body.length < 5) break;
                boolean ok;
                // The first four bytes are the packet id; the ACK echoes them, followed by 1 if
                // Inbox.handle returned non-null and 0 otherwise.
                try { ok = Inbox.handle(ctx, Arrays.copyOfRange(body, 4, body.length)) != null; }
                catch (Exception e) { ok = false; }
                send(T_ACK, new byte[]{body[0], body[1], body[2], body[3], (byte) (ok ? 1 : 0)});
                break;
            }
            case T_ACK: {
                if (body.length < 5) break;
                int id = ((body[0] & 0xff) << 24) | ((body[1] & 0xff) << 16)
                        | ((body[2] & 0xff) << 8) | (body[3] & 0xff);
                // A negative ACK also removes the entry, but the message is not marked delivered.
                Object[] sent = unacked.remove(id);
                if (sent != null && body[4] == 1) {
                    Msg m = (Msg) sent[0];
                    Store store = Store.get(ctx);
                    store.delivered(m, peer);
                    Relay.ownDelivered(ctx, m.uid);
                    Peer pp = store.peer(peer);
                    // The stored packet from sending is reused for mirroring, so nothing has to be
                    // rebuilt.
                    if (pp != null && pp.pub != null) Devices.mirrorOut(ctx, m, pp.pub, (byte[]) sent[1]);
                    Bus.post();
                }
                break;
            }
            case T_RELAY:
                Relay.accept(ctx, peer, body, true);
                break;
            case T_END:
                // After this, a closed connection no longer sets `failed` in readLoop.
                peerEnd = true;
                break;
        }
    }
}
