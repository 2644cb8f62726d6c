/*
 * Sends large packets straight to a neighbour over a WebRTC data channel, with offer and answer
 * carried as control packets over the relay. trySend checks settings, peer and block times, then
 * reuses the open session in SESS or calls connect, which sends an offer and blocks on a PEND
 * latch until onSignal hands over the reply. On the other side onSignal queues answer on the ANS
 * thread. Each Sess frames a message as a JSON header, binary chunks and an "ok"/"no" text reply,
 * and reassembles incoming ones in an Rx for deliver on WORK. The reaper thread and TIMER close
 * stalled or idle sessions, and FREE disposes native objects under each session's write lock.
 */
package de.brivoto.nahbar;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/**
 * Direktverbindung per WebRTC-Datenkanal zu Nachbarn. Angebot und Antwort
 * gehen über das Relay.
 */
final class Direct {

    /** Kleinere Nachrichten gehen nur über eine schon offene Leitung. */
    static final int MIN = 65536;
    /**
     * Largest announced incoming length onText accepts: 52 MiB, which is 54,525,952 bytes.
     */
    private static final int MAX = 52 * 1024 * 1024;
    /** Größe der Häppchen je Datenkanal-Nachricht. */
    private static final int CHUNK = 16 * 1024;

    private static final String TAG = "Direct";
    /** Leerlauf, nach dem eine Leitung abgebaut wird. */
    private static final long IDLE_MS = 60_000;
    /**
     * Ten-minute block after a failed attempt, stored in OFF as an absolute expiry time.
     */
    private static final long OFF_MS = 600_000;
    /** Sperrzeiten je Nachbar nach einem fehlgeschlagenen Versuch. */
    private static final Map<String, Long> OFF = new ConcurrentHashMap<>();

    /**
     * The current open session per peer. onStateChange puts a session here when its channel opens,
     * and close removes it only while it is still the mapped one.
     */
    private static final Map<String, Sess> SESS = new ConcurrentHashMap<>();
    /** Offene Angebote: Latch, Antwort, Nachbar. */
    private static final Map<String, Object[]> PEND = new ConcurrentHashMap<>();
    /**
     * Runs deliver for complete received packets one at a time and in order, off the data-channel
     * callback.
     */
    private static final ExecutorService WORK =
        java.util.concurrent.Executors.newSingleThreadExecutor(
            r -> new Thread(r, "direkt"));
    /**
     * Builds answers to incoming offers one after another, since answer blocks for seconds on SDP
     * callbacks.
     */
    private static final ExecutorService ANS =
        java.util.concurrent.Executors.newSingleThreadExecutor(
            r -> new Thread(r, "direkt-antwort"));
    /** Gibt die nativen Objekte geschlossener Leitungen frei, ohne andere
     *  Fäden zu blockieren. */
    private static final ExecutorService FREE =
        java.util.concurrent.Executors.newSingleThreadExecutor(
            r -> new Thread(r, "direkt-frei"));
    /** Offene Verbindungsversuche. */
    private static final Set<String> OPENING =
        Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    /** Alle nicht geschlossenen Leitungen. */
    private static final Set<Sess> ALL =
        Collections.newSetFromMap(new ConcurrentHashMap<Sess, Boolean>());
    /** Grund des letzten Fehlschlags, für die Statistik. */
    private static volatile String why = "err";

    /** Schließt angenommene Leitungen, die nicht aufgehen. */
    private static final java.util.concurrent.ScheduledExecutorService TIMER =
        java.util.concurrent.Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "direkt-zeit");
            // Daemon thread, so a pending 15-second check does not keep the process alive.
            t.setDaemon(true);
            return t;
        });
    /**
     * Created lazily by factory(Context). broken records a failed initialisation so later calls
     * return null without retrying.
     */
    private static PeerConnectionFactory factory;
    private static boolean broken;
    /**
     * Started at most once, together with the first successful factory.
     */
    private static Thread reaper;

    /**
     * No instances; all state is static.
     */
    private Direct() {}

    /** Kurzkennung der ICE-Kandidatenarten im SDP (m, 6, p, c, g), ohne
     *  Adressen. */
    static String cand(String sdp) {
        // The TreeSet sorts and de-duplicates the letters, so the result is stable. For example,
        // one mDNS and two global candidates give "gm".
        java.util.TreeSet<Character> k = new java.util.TreeSet<>();
        if (sdp != null) for (String l : sdp.split("\n")) {
            if (!l.startsWith("a=candidate:")) continue;
            String[] w = l.trim().split(" ");
            String a = w.length > 4 ? w[4] : "";
            if (a.endsWith(".local"))                   k.add('m');
            else if (a.contains(":"))                   k.add('6');
            else if (a.matches("^(10\\.|192\\.168\\.|172\\.(1[6-9]|2\\d|3[01])\\.).*")) k.add('p');
            else if (a.matches("^100\\.(6[4-9]|[7-9]\\d|1[01]\\d|12[0-7])\\..*"))      k.add('c');
            else if (!a.isEmpty())                      k.add('g');
        }
        StringBuilder s = new StringBuilder();
        for (char c : k) s.append(c);
        // "x" stands for an SDP without any candidate line.
        return s.length() == 0 ? "x" : s.toString();
    }

    /**
     * Synchronized so that concurrent connect and answer calls initialise the library only once.
     */
    private static synchronized PeerConnectionFactory factory(Context ctx) {
        if (factory != null || broken) return factory;
        try {
            // The library must be initialised before the factory builder is used; any Throwable
            // from either step marks WebRTC as unavailable.
            PeerConnectionFactory.initialize(PeerConnectionFactory
                .InitializationOptions.builder(ctx.getApplicationContext())
                .createInitializationOptions());
            factory = PeerConnectionFactory.builder().createPeerConnectionFactory();
        } catch (Throwable t) {
            broken = true; // nicht nochmal versuchen
            Log.w(TAG, "WebRTC nicht verfügbar: " + t);
        }
        // Aufräumfaden einmal starten.
        if (factory != null && reaper == null) {
            reaper = new Thread(Direct::reap, "direkt-aufraeumen");
            reaper.setDaemon(true);
            reaper.start();
        }
        return factory;
    }

    /** Prüft alle 15 Sekunden die Leitungen und schließt hängende oder
     *  untätige. */
    private static void reap() {
        // Runs until the thread is interrupted.
        while (true) {
            try { Thread.sleep(15_000); }
            catch (InterruptedException e) { return; }
            long now = System.currentTimeMillis();
            // ALL is a concurrent set, so close() removing entries during this loop is tolerated.
            for (Sess g : ALL) {
                boolean idle;
                synchronized (g.waiting) {
                    // Idle means no sender waits for an acknowledgement and no message is half
                    // received. It is read under the waiting lock because sendOnce adds and
                    // removes entries there.
                    idle = g.waiting.isEmpty() && g.rx == null;
                }
                // Halb empfangene Nachricht, seit 30 Sekunden nichts mehr.
                if (g.rx != null && now - g.last > 30_000) { g.close(); continue; }
                // For example, a line last used 61 seconds ago with nothing pending is closed
                // here.
                if (idle && now - g.last > IDLE_MS) { g.close(); continue; }
                // Untätige Leitung, die nicht mehr die aktuelle des Nachbarn ist.
                if (idle && SESS.get(g.peer) != g
                    && now - g.last > 20_000) g.close();
            }
        }
    }

    /**
     * ice and iceAt cache the last server list and the time it was fetched.
     */
    private static List<PeerConnection.IceServer> ice;
    private static long iceAt;

    /** ICE-Server vom Dienst, zwischengespeichert. */
    private static List<PeerConnection.IceServer> ice(NetEngine engine) {
        // Leere Liste zehn Minuten, sonst sechs Stunden behalten.
        if (ice != null && System.currentTimeMillis() - iceAt
            < (ice.isEmpty() ? 600_000 : 6L * 3600_000)) return ice;
        // If the service gives no configuration, the previous list is returned even when stale.
        // Without one, an empty list is returned uncached, so the next call asks again.
        List<PeerConnection.IceServer> out = new ArrayList<>();
        JSONObject c = engine.rtcConfig();
        if (c == null) return ice != null ? ice : out;
        // Expected shape: {"ice":[{"urls": string or array, "username": ..., "credential": ...}]};
        // entries that are not objects are skipped.
        JSONArray a = c.optJSONArray("ice");
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject e = a.optJSONObject(i);
            if (e == null) continue;
            Object u = e.opt("urls");
            List<String> urls = new ArrayList<>();
            if (u instanceof JSONArray) {
                for (int j = 0; j < ((JSONArray) u).length(); j++)
                    urls.add(((JSONArray) u).optString(j));
            } else if (u instanceof String) {
                urls.add((String) u);
            }
            // An entry without any URL adds no server.
            if (urls.isEmpty()) continue;
            PeerConnection.IceServer.Builder b =
                PeerConnection.IceServer.builder(urls);
            // The credential is only read when a username is present.
            if (e.has("username"))
                b.setUsername(e.optString("username"))
                 .setPassword(e.optString("credential"));
            out.add(b.createIceServer());
        }
        // An empty result is cached too, but then only for ten minutes.
        ice = out;
        iceAt = System.currentTimeMillis();
        return out;
    }

    /** In den Einstellungen an, IP nicht verborgen und die Absturzsperre nicht
     *  ausgelöst. */
    static boolean enabled(Context ctx) {
        // All three must hold: direct mode on in the settings, IP not hidden, and fewer than three
        // unfinished attempts for this version.
        return Identity.get(ctx).direct() && !Identity.get(ctx).hideIp()
            && !guardTripped(ctx);
    }

    // Absturzsperre: Jeder Verbindungsversuch zählt je Paketversion hoch und
    // nach dem Versuch wieder herunter. Bleiben drei Versuche ohne Ende (der
    // Prozess ist dabei gestorben), bleibt Direkt für diese Version aus.
    private static boolean guardTripped(Context c) {
        // The guard trips once the counter for the current version reaches 3.
        return c.getSharedPreferences("direct", Context.MODE_PRIVATE)
            .getInt(guardKey(c), 0) >= 3;
    }
    /** Je Paketversion ein eigener Zähler. */
    private static String guardKey(Context c) {
        // A new package version reads a fresh key, so the guard resets after an update.
        return "open_" + Crashes.version(c);
    }
    /**
     * Synchronized with guardEnd, so their read-modify-write steps on the counter do not
     * interleave.
     */
    private static synchronized void guardBegin(Context c) {
        SharedPreferences p = c.getSharedPreferences("direct", Context.MODE_PRIVATE);
        // commit: der Zähler muss geschrieben sein, bevor es abstürzen kann
        p.edit().putInt(guardKey(c), p.getInt(guardKey(c), 0) + 1)
            .commit();
    }
    /** Ab drei bleibt der Zähler stehen. */
    private static synchronized void guardEnd(Context c) {
        SharedPreferences p = c.getSharedPreferences("direct", Context.MODE_PRIVATE);
        int n = p.getInt(guardKey(c), 0);
        // Example: 2 becomes 1, but 3 stays 3, so a tripped guard stays tripped for this version.
        if (n > 0 && n < 3) p.edit()
            .putInt(guardKey(c), n - 1).apply();
    }

    /**
     * Direkt nur zu Nachbarn, die nicht gesperrt sind: Favoriten, oder mit
     * Nachrichten in beide Richtungen.
     */
    static boolean peerOk(Context c, String peer) {
        Store s = Store.get(c);
        Peer p = s.peer(peer);
        // Unknown, blocked or keyless peers are refused before the favourite check.
        if (p == null || p.blocked || p.pub == null) return false;
        if (p.fav) return true;
        // Non-favourites need stored messages in both directions.
        return s.hasOutgoing(peer) && s.hasIncoming(peer);
    }

    /** WLAN oder ein nicht getaktetes Netz. */
    private static boolean wifi(Context c) {
        // Any failure while querying the network counts as not Wi-Fi.
        try {
            ConnectivityManager cm = (ConnectivityManager)
                c.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkCapabilities n =
                cm.getNetworkCapabilities(cm.getActiveNetwork());
            return n != null && (n.hasTransport(NetworkCapabilities
                .TRANSPORT_WIFI) || n.hasCapability(NetworkCapabilities
                .NET_CAPABILITY_NOT_METERED));
        } catch (Exception e) { return false; }
    }

    /** Ist die Leitung offen? */
    private static boolean open(Sess g) {
        if (g == null) return false;
        // The read lock keeps FREE from disposing dc while state() is queried.
        g.rw.readLock().lock();
        try { return !g.closed && g.dc != null
            && g.dc.state() == DataChannel.State.OPEN; }
        finally { g.rw.readLock()
            .unlock(); }
    }

    /**
     * Zustellung über eine Direktleitung. Bei «false» nimmt der Aufrufer
     * einen anderen Weg.
     */
    static boolean trySend(Context c, NetEngine engine, Identity id,
                           byte[] key, String peer, byte[] data) {
        Sess g = SESS.get(peer);
        // Only an open session counts as reusable. A closed or half-built one leads to a new
        // connect.
        boolean reuse = open(g);
        // Kleine Nachrichten nur über eine schon offene Leitung.
        if (!reuse && data.length < MIN) return false;
        if (!enabled(c) || !peerOk(c, peer)) return false;
        // Neue Leitung nicht während der Sperrzeit und im Energiesparmodus
        // nur im WLAN.
        if (!reuse) {
            // OFF holds an absolute expiry time; an expired entry simply no longer blocks.
            Long off = OFF.get(peer);
            if (off != null && off > System.currentTimeMillis()) return false;
            if (Power.saving(c) && !wifi(c)) return false;
        }
        try {
            // Reset before connect, which sets it when the relay answers 409.
            offline = false;
            if (!reuse) {
                // The counter is raised before the native work and lowered in finally. If the
                // process dies inside connect, it stays raised and counts toward the guard.
                guardBegin(c);
                try { g = connect(c, engine, id, key, peer); }
                finally { guardEnd(c); }
            }
            // A peer that is not online is not put on the block list.
            if (g == null && offline) return false; // Nachbar nicht online
            if (g == null) {
                // A failed setup blocks new lines to this peer for ten minutes and reports the
                // reason connect left in why.
                OFF.put(peer, System.currentTimeMillis() + OFF_MS);
                engine.rtcStat("fail", why);
                return false;
            }
            // closed is read once, so the result and the statistics agree even if the session
            // closes during send.
            boolean closed = g.closed;
            boolean ok = !closed && g.send(data);
            // A session that was already closed gives false without a statistic or a block.
            if (closed) return false;
            // Statistics only for large messages; a reused line may also carry small ones.
            if (data.length >= MIN) engine.rtcStat(ok ? "ok" : "fail",
                "send");
            // A failed send also blocks new lines for ten minutes; send has already closed the
            // session.
            if (!ok) OFF.put(peer, System.currentTimeMillis() + OFF_MS);
            return ok;
        } catch (Throwable t) {
            Log.w(TAG, "Direkt-Senden: " + t);
            // Unexpected errors block the peer just like a failed setup.
            OFF.put(peer, System.currentTimeMillis() + OFF_MS);
            return false;
        }
    }

    /** Das Relay meldete den Nachbarn als nicht online. */
    private static volatile boolean offline;

    /** Eine Leitung aufbauen: Angebot über das Relay, auf Antwort und Öffnen
     *  warten. Bei gleichzeitigem Aufbau von beiden Seiten wird die Leitung
     *  der Gegenseite übernommen. */
    private static Sess connect(Context c, NetEngine engine, Identity id,
                                byte[] key, String peer) throws Exception {
        // why is reset per attempt and set to a short code in the catch below.
        why = "err";
        PeerConnectionFactory f = factory(c);
        if (f == null) { why = "lib"; return null; }
        // 16 hex characters from 8 random bytes, the format onSignal checks for.
        String sid = Crypto.hex(Crypto.random(8));
        List<PeerConnection.IceServer> ice = ice(engine);
        Sess g = new Sess(c, peer, sid);
        // Latch, Antwort, Nachbar.
        Object[] pend = new Object[]{ new CountDownLatch(1), null, peer };
        // Registered before the offer is sent, so an answer that comes back quickly still finds
        // its waiter.
        PEND.put(sid, pend);
        // OPENING lets answer detect that both sides are building a line to each other at the same
        // time.
        OPENING.add(peer);
        // Held while pc and dc are used, and released around each long wait. Every path leaves it
        // locked once for the unlock in finally.
        g.rw.readLock().lock();
        try {
            if (!g.create(f, ice, true))
                throw new Exception("pc");
            SessionDescription sdp = g.describe(true);
            if (sdp == null)
                throw new Exception("sdp");
            // Signal envelope: t marks rtc, o the kind, s the session id, sdp the offer text.
            JSONObject env = new JSONObject().put("t", "rtc").put("o", "offer")
                .put("s", sid).put("sdp", sdp.description);
            // relayLive returns a status: 409 means the peer is not online, and any other value
            // except 200 counts as a signalling failure.
            int st = engine.relayLive(peer, Proto.packet(id.pub, key, peer,
                Crypto.hex(Crypto.random(8)), Proto.KIND_GCTL,
                env.toString().getBytes(StandardCharsets.UTF_8)));
            if (st == 409) { offline = true; throw new Exception("nicht online"); }
            if (st != 200) throw new Exception("sig");
            // Up to seven seconds for onSignal to store the reply and release the latch.
            if (!((CountDownLatch) pend[0]).await(7, TimeUnit.SECONDS))
                throw new Exception("noans");
            JSONObject ans = (JSONObject) pend[1];
            if (ans == null) throw new Exception("noans");
            // answer refuses with "glare" on the side whose id compares smaller while it is
            // opening itself, so that side's own offer wins. Here the loop waits up to 45 × 200 ms
            // = 9 s for that line to open.
            if ("no".equals(ans.optString("o")) && "glare".equals(ans.optString("w"))) {
                // Die Gegenseite baut selbst auf: bis zu neun Sekunden auf
                // deren Leitung warten.
                g.rw.readLock().unlock();
                try {
                    for (int i = 0; i < 45; i++) {
                        Sess got = SESS.get(peer);
                        // Only a different session that is open counts; g itself is still in SESS
                        // only if it has opened.
                        if (got != g && open(got)) {
                            OPENING.remove(peer);
                            // The own half-built session is dropped and the peer's line returned
                            // in its place.
                            g.close();
                            PEND.remove(sid);
                            return got;
                        }
                        Thread.sleep(200);
                    }
                    throw new Exception("glare");
                } finally { g.rw.readLock().lock(); }
            }
            // The peer's reason is kept only if it is 1 to 8 lowercase letters. For example,
            // {"o":"no","w":"busy"} becomes "no-busy".
            if ("no".equals(ans.optString("o")))
                throw new Exception("no-" + (ans.optString("w").matches("[a-z]{1,8}")
                    ? ans.optString("w") : "x"));
            // Anything but an answer with a non-empty SDP is rejected as "bad".
            if (!"answer".equals(ans.optString("o")) || ans.optString("sdp").isEmpty())
                throw new Exception("bad");
            if (!g.setRemote(new SessionDescription(SessionDescription.Type.ANSWER,
                ans.optString("sdp"))))
                throw new Exception("sdp");
            // Beim Warten aufs Öffnen die Sperre nicht halten.
            g.rw.readLock().unlock();
            boolean up;
            // Nine seconds for onStateChange to report the channel open; close also releases this
            // latch.
            try { up = g.opened.await(9, TimeUnit.SECONDS); }
            finally { g.rw.readLock().lock();
            }
            // A missing or closed channel after the wait counts as a failed connection, reported
            // by candidate kinds. Example: "ice-lgp-rgm" fits the 24-character limit of the reason
            // pattern below.
            if (!up || g.closed || g.dc == null || g.dc.state()
                != DataChannel.State.OPEN)
                // Nur die Kandidatenarten beider Seiten für die Statistik.
                throw new Exception("ice-l" + Direct.cand(sdp.description)
                    + "-r" + Direct.cand(ans.optString("sdp")));
            // On success the pending entry and the opening mark are cleared, but the session stays
            // registered in SESS and ALL.
            PEND.remove(sid);
            OPENING.remove(peer);
            return g;
        } catch (Throwable t) {
            Log.i(TAG, "Direkt nicht möglich: " + t.getMessage());
            // Nur kurze Kennungen als Grund übernehmen.
            String w = String.valueOf(t.getMessage());
            // Messages that do not match become "err". For example, "nicht online" contains a
            // space and is reported as "err".
            why = w.matches("[a-z0-9-]{1,24}") ? w : "err";
            // close also releases latches and queues the native objects for disposal.
            g.close();
            PEND.remove(sid);
            OPENING.remove(peer);
            return null;
        } finally {
            // Balances the lock taken before the try on every path.
            g.rw.readLock()
                .unlock();
        }
    }

    /** Das SDP enthält nur Datenkanäle. */
    static boolean dataOnly(String sdp) {
        // An SDP without m= lines gives false, and so does any media line other than application.
        boolean app = false;
        for (String l : sdp.split("\n")) {
            if (l.startsWith("m=")) {
                if (!l.startsWith("m=application")) return false;
                app = true;
            }
        }
        return app;
    }

    /** Ist die Nachricht ein Signal für Direktleitungen? */
    static boolean isJson(String msg) {
        // A quick text test that expects the compact form "t":"rtc" without spaces.
        return msg.startsWith("{") && msg.contains("\"t\":\"rtc\"");
    }

    /** Angebote beantworten, Antworten an den wartenden Aufbau weiterreichen. */
    static void onSignal(Context c, String peer, String msg) {
        JSONObject m;
        // Unparsable signals are dropped silently.
        try { m = new JSONObject(msg); }
        catch (Exception e) { return; }
        String s = m.optString("s"), o = m.optString("o");
        // The session id must be exactly 16 lowercase hex characters.
        if (!s.matches("[0-9a-f]{16}")) return;
        if ("answer".equals(o) || "no".equals(o)) {
            Object[] p = PEND.get(s);
            // A reply is only accepted from the peer the offer went to. p[1] is set before
            // countDown, so the waiting connect sees it after await returns.
            if (p != null && peer.equals(p[2])) {
                p[1] = m;
                ((CountDownLatch) p[0]).countDown();
            }
            return;
        }
        if ("offer".equals(o)) {
            // Nur kurze Angebote mit Datenkanälen annehmen.
            if (m.optString("sdp").length() > 12000
                || !dataOnly(m.optString("sdp"))) return;
            Context app = c.getApplicationContext();
            // Answering blocks on SDP callbacks, so it runs on the ANS thread.
            ANS.execute(() -> answer(app, peer, s, m.optString("sdp")));
        }
    }

    private static void answer(Context c, String peer, String sid, String offerSdp) {
        NetEngine engine = NetEngine.get(c);
        Identity id = Identity.get(c);
        Peer p = Store.get(c).peer(peer);
        // Without a stored public key no reply can be sealed, so the offer goes unanswered.
        if (p == null || p.pub == null) return;
        byte[] key;
        // The reply packet is keyed from our private key and the peer's public key.
        try { key = Crypto.sessionKey(id.priv, p.pub); }
        catch (Throwable t) {
            Log.w(TAG, "Direkt-Antwort: " + t);
            return;
        }
        Sess g = null;
        String sdp = null, refuse = null;
        boolean slot = false; // guardBegin ohne guardEnd
        try {
            // Checks run in order, and the first refusal's code is sent back as w.
            if (!enabled(c)) refuse = "off";
            else if (!peerOk(c, peer)) refuse = "peer";
            // Bauen beide Seiten gleichzeitig auf, weicht die kleinere Kennung.
            else if (OPENING.contains(peer) && id.id.compareTo(peer) < 0) refuse = "glare";
            // Höchstens zwei Leitungen je Nachbar.
            if (refuse == null) {
                // Counts this peer's unclosed sessions; at two or more the offer is refused as
                // "busy".
                int n = 0;
                for (Sess x : ALL) if (x.peer.equals(peer) && !x.closed) n++;
                if (n >= 2) refuse = "busy";
            }
            if (refuse == null) {
                // slot records that the guard counter was raised and still needs guardEnd.
                guardBegin(c);
                slot = true;
                Context app = c.getApplicationContext();
                PeerConnectionFactory f = factory(c);
                if (f == null) refuse = "lib";
                else {
                    List<PeerConnection.IceServer> ice = ice(engine);
                    g = new Sess(app, peer, sid);
                    // Same lock discipline as connect while pc is used.
                    g.rw.readLock().lock();
                    try {
                        // The answerer creates no channel itself; the offerer's channel arrives
                        // through onDataChannel.
                        if (g.create(f, ice, false)
                            && g.setRemote(new SessionDescription(
                            SessionDescription.Type.OFFER, offerSdp))) {
                            SessionDescription ans = g.describe(false);
                            if (ans != null) sdp = ans.description;
                        }
                    } finally {
                        g.rw.readLock().unlock();
                    }
                }
            }
            // The counter is lowered before the relay send, and slot is cleared so finally does
            // not lower it twice.
            if (slot) guardEnd(c);
            slot = false;
            // A reply is sent whether an answer was built or not. A refusal carries its reason,
            // and a failed build without one carries "sdp".
            JSONObject env = new JSONObject().put("t", "rtc")
                .put("o", sdp != null ? "answer" : "no").put("s", sid);
            if (sdp != null) env.put("sdp", sdp);
            else env.put("w", refuse != null ? refuse : "sdp");
            int st = engine.relayLive(peer, Proto.packet(id.pub, key, peer,
                Crypto.hex(Crypto.random(8)), Proto.KIND_GCTL,
                env.toString().getBytes(StandardCharsets.UTF_8)));
            // Ohne Antwort oder nicht zugestellt: Leitung gleich schließen,
            // sonst nach 15 Sekunden, falls sie nicht aufgegangen ist.
            if (g != null && (sdp == null || st != 200))
                g.close();
            else if (g != null) {
                // Effectively final copy for the lambda.
                Sess f = g;
                // If the offerer never opens the channel, the accepted session is closed after 15
                // seconds.
                TIMER.schedule(() -> { if (!open(f)) f.close(); },
                    15, TimeUnit.SECONDS);
            }
        } catch (Throwable t) {
            Log.w(TAG, "Direkt-Antwort: " + t);
            if (g != null)
                g.close();
        } finally {
            // Only reached with slot set when an exception hit between guardBegin and the guardEnd
            // above.
            if (slot) guardEnd(c);
        }
    }

    static void closeAll() {
        // close removes each session from ALL during this loop, which the concurrent set
        // tolerates.
        for (Sess g : ALL) g.close();
    }

    // ═════════════════════════════════════════════════════════════════

    /** Eine Nachricht im Empfang. */
    private static final class Rx {
        /**
         * id is the sender's message number, buf has the announced length, and at is the next free
         * index.
         */
        final int id;
        final byte[] buf;
        int at;

        Rx(int id, int n) {
            this.id = id;
            this.buf = new byte[n];
        }
    }

    /**
     * One connection to a peer with one data channel. It serves as observer for both, handles
     * sending with acknowledgement, and reassembles and delivers incoming messages.
     */
    private static final class Sess implements PeerConnection.Observer,
        DataChannel.Observer {

        final String peer;
        final String sid;
        final Context ctx;
        /**
         * Released when the channel opens or when the session closes, so connect's wait ends
         * either way.
         */
        final CountDownLatch opened = new CountDownLatch(1);
        /**
         * Released once ICE gathering completes; describe waits on it for at most 1.5 s.
         */
        final CountDownLatch gathered = new CountDownLatch(1);
        /**
         * Message number → {latch, result} for sends awaiting "ok"/"no"; guarded by
         * synchronized(waiting).
         */
        final java.util.Map<Integer, Object[]> waiting = new HashMap<>();
        /** Lesen: Benutzung von pc und dc. Schreiben: Freigabe beim
         *  Schließen. */
        final ReentrantReadWriteLock rw = new ReentrantReadWriteLock();
        PeerConnection pc;
        volatile DataChannel dc;
        /**
         * Only incremented under the waiting lock, so numbers start at 1 and stay unique per
         * session.
         */
        int seq;
        /**
         * Last activity time, used by the reaper for its 20, 30 and 60 second limits.
         */
        volatile long last = System.currentTimeMillis();
        volatile boolean closed;
        /**
         * The message currently being received; null between messages or after an error.
         */
        volatile Rx rx;

        Sess(Context c, String peer, String sid) {
            this.ctx = c.getApplicationContext();
            this.peer = peer;
            this.sid = sid;
            // Registered at once, so the reaper and the busy count in answer see the session
            // before it opens.
            ALL.add(this);
        }

        boolean create(PeerConnectionFactory f,
                       List<PeerConnection.IceServer> ice, boolean offerer) {
            PeerConnection.RTCConfiguration cfg =
                new PeerConnection.RTCConfiguration(ice);
            // Gathering once means every candidate must be in the description; describe waits for
            // that.
            cfg.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
            cfg.continualGatheringPolicy =
                PeerConnection.ContinualGatheringPolicy.GATHER_ONCE;
            pc = f.createPeerConnection(cfg, this);
            if (pc == null) return false;
            // Only the offerer creates the channel.
            if (offerer) wire(pc.createDataChannel("rangr",
                new DataChannel.Init()));
            return true;
        }

        void wire(DataChannel d) {
            this.dc = d;
            d.registerObserver(this);
            // Also handles a channel that is already open when the observer is registered, so the
            // open state is still recorded.
            if (d.state() == DataChannel.State.OPEN) onStateChange();
        }

        /** Angebot oder Antwort erzeugen, lokal setzen und bis zu anderthalb
         *  Sekunden auf die Kandidaten warten. */
        SessionDescription describe(boolean offer) throws InterruptedException {
            // A one-element array and a latch carry the result of the asynchronous callback back
            // to this thread.
            SessionDescription[] out = new SessionDescription[1];
            CountDownLatch l = new CountDownLatch(1);
            Sdp o = new Sdp() {
                @Override
                public void onCreateSuccess(SessionDescription d) {
                    out[0] = d;
                    l.countDown();
                }

                @Override
                public void onCreateFailure(String e) {
                    l.countDown();
                }
            };
            if (offer) pc.createOffer(o, new MediaConstraints());
            else pc.createAnswer(o, new MediaConstraints());
            // Up to five seconds for the offer or answer to be created; a failure callback leaves
            // out[0] null.
            if (!l.await(5, TimeUnit.SECONDS) || out[0] == null) return null;
            if (!setLocal(out[0])) return null;
            // Candidates are not sent separately, so they must be in the description. The wait
            // result is ignored and whatever has gathered after 1.5 s is used.
            gathered.await(1500, TimeUnit.MILLISECONDS);
            // The local description is returned instead of out[0] because it includes the
            // candidates gathered so far.
            return pc.getLocalDescription();
        }

        private boolean setLocal(SessionDescription d) throws InterruptedException {
            boolean[] ok = {false};
            CountDownLatch l = new CountDownLatch(1);
            pc.setLocalDescription(new Sdp() {
                @Override
                public void onSetSuccess() {
                    ok[0] = true;
                    l.countDown();
                }

                @Override
                public void onSetFailure(String e) {
                    l.countDown();
                }
            }, d);
            // True only if the callback came within five seconds and reported success.
            return l.await(5, TimeUnit.SECONDS) && ok[0];
        }

        boolean setRemote(SessionDescription d) throws InterruptedException {
            boolean[] ok = {false};
            CountDownLatch l = new CountDownLatch(1);
            pc.setRemoteDescription(new Sdp() {
                @Override
                public void onSetSuccess() {
                    ok[0] = true;
                    l.countDown();
                }

                @Override
                public void onSetFailure(String e) {
                    Log.i(TAG, "Gegenseite: " + e);
                    l.countDown();
                }
            }, d);
            return l.await(5, TimeUnit.SECONDS) && ok[0];
        }

        /**
         * The read lock keeps FREE from disposing pc and dc while chunks are sent.
         */
        boolean send(byte[] data) throws InterruptedException {
            rw.readLock().lock();
            try {
                return sendOnce(data);
            } finally {
                rw.readLock().unlock();
            }
        }

        /** Kopf mit Nummer und Länge, dann die Häppchen, dann auf «ok» der
         *  Gegenseite warten. */
        private boolean sendOnce(byte[] data) throws InterruptedException {
            // dc is read once into a local, so close cannot swap it mid-send.
            DataChannel d = dc;
            if (closed || d == null) return false;
            // p[1] becomes TRUE only when the peer answers "ok" for this number.
            Object[] p = new Object[]{new CountDownLatch(1), Boolean.FALSE};
            int n;
            synchronized (waiting) {
                waiting.put(n = ++seq, p);
            }
            try {
                // Text header, for example {"h":3,"n":100000} for message 3 of 100,000 bytes.
                if (!text(d, "{\"h\":" + n + ",\"n\":" + data.length + "}"))
                    return fail(n);
                for (int off = 0; off < data.length; ) {
                    long t = System.currentTimeMillis();
                    long b = -1;
                    // Über 1 MiB im Puffer warten; steht er acht Sekunden
                    // still, aufgeben.
                    while (d.bufferedAmount() > 1 << 20) {
                        long now = d.bufferedAmount();
                        if (now != b) { b = now; t = System.currentTimeMillis(); }
                        else if (System.currentTimeMillis() - t > 8000) return fail(n);
                        if (closed || d.state() != DataChannel.State.OPEN) return fail(n);
                        Thread.sleep(20);
                    }
                    // Example: 100,000 bytes go out as six chunks of 16,384 bytes and one of
                    // 1,696.
                    int len = Math.min(CHUNK, data.length - off);
                    if (!d.send(new DataChannel.Buffer(ByteBuffer.wrap(
                        Arrays.copyOfRange(data, off, off + len)), true)))
                        return fail(n);
                    last = System.currentTimeMillis();
                    // Adding a full CHUNK after the last short chunk moves off past the end and
                    // ends the loop.
                    off += CHUNK;
                }
                // Puffer leerlaufen lassen.
                long t = System.currentTimeMillis();
                long b = -1;
                // Waits until everything has left the buffer, with the same eight-second stall
                // rule.
                while (d.bufferedAmount() > 0 && !closed) {
                    long now = d.bufferedAmount();
                    if (now != b) {
                        b = now;
                        t = System.currentTimeMillis();
                    } else if (System.currentTimeMillis() - t > 8000)
                        return fail(n);
                    Thread.sleep(50);
                }
                // Wartezeit wächst mit der Größe: 20 Sekunden plus eine je MiB.
                boolean ok = ((CountDownLatch) p[0]).await(data.length < MIN ? 5
                    : data.length / (1 << 20) + 20, TimeUnit.SECONDS)
                    && Boolean.TRUE.equals(p[1]);
                last = System.currentTimeMillis();
                // A missing or negative acknowledgement closes the whole session.
                if (!ok)
                    close();
                return ok;
            } finally {
                // Removed on every path, so the reaper sees the session as idle again.
                synchronized (waiting) {
                    waiting.remove(n);
                }
            }
        }

        /**
         * Any send failure closes the session, which also releases other waiting senders.
         */
        private boolean fail(int n) {
            close();
            return false;
        }

        /**
         * The false flag sends a text frame; the receiver tells headers and acks apart from chunks
         * by buffer.binary.
         */
        private static boolean text(DataChannel d, String s) {
            return d.send(new DataChannel.Buffer(ByteBuffer.wrap(
                s.getBytes(StandardCharsets.UTF_8)), false));
        }

        void close() {
            synchronized (this) {
                // The flag is set under this monitor, so only the first caller goes on with the
                // teardown.
                if (closed) return;
                closed = true;
            }
            synchronized (waiting) {
                // Releases every waiting sender; their result stays FALSE, so they report failure.
                for (Object[] e : waiting.values())
                    ((CountDownLatch) e[0]).countDown();
            }
            // The two-argument remove leaves a newer session for the same peer in place.
            Direct.SESS.remove(peer, this);
            Direct.ALL.remove(this);
            rx = null;
            // Ends connect's wait for the channel to open.
            opened.countDown();
            // Freigabe erst, wenn kein Sender mehr die Leitung benutzt.
            FREE.execute(() -> {
                // The write lock waits until no sender, reply or open() check holds the read lock
                // before disposing.
                rw.writeLock().lock();
                PeerConnection p = pc;
                DataChannel d = dc;
                if (d != null)
                    try {
                        d.unregisterObserver();
                        d.close();
                        d.dispose();
                    } catch (Throwable ignored) {}
                if (p != null)
                    try {
                        p.dispose();
                    } catch (Throwable ignored) {}
                rw.writeLock().unlock();
            });
        }

        @Override
        public void onStateChange() {
            try {
                DataChannel d = dc;
                if (d == null || closed)
                    return;
                DataChannel.State st = d.state();
                // An opened channel becomes the peer's current session and replaces any older one
                // in SESS.
                if (st == DataChannel.State.OPEN) {
                    last = System.currentTimeMillis();
                    Direct.SESS.put(peer, this);
                    opened.countDown();
                } else if (st == DataChannel.State.CLOSED) {
                    // A closed channel ends the session.
                    close();
                }
            } catch (Throwable e) {
                Log.w(TAG, "Direkt-Zustand: " + e);
            }
        }

        @Override
        public void onMessage(DataChannel.Buffer buffer) {
            try {
                onMessage0(buffer);
            } catch (Throwable e) {
                Log.w(TAG, "Direkt-Empfang: " + e);
                // Any receive error drops the partial message and closes the session.
                rx = null;
                close();
            }
        }

        private void onMessage0(DataChannel.Buffer buffer) {
            last = System.currentTimeMillis();
            ByteBuffer b = buffer.data;
            // Text frames are headers or acknowledgements; binary frames are chunks.
            if (!buffer.binary) {
                byte[] t = new byte[b.remaining()];
                b.get(t);
                onText(new String(t, StandardCharsets.UTF_8));
                return;
            }
            Rx r = rx;
            // Chunks arriving without an accepted header are ignored.
            if (r == null)
                return;
            int n = b.remaining();
            // More bytes than announced: the message is refused with "no".
            if (r.at + n > r.buf.length) {
                // Mehr als angekündigt.
                rx = null;
                reply("no", r.id);
                return;
            }
            b.get(r.buf, r.at, n);
            r.at += n;
            // Not complete yet; the next chunk continues at r.at.
            if (r.at < r.buf.length)
                return;
            rx = null;
            // rx is cleared before delivery so the next header can start a new message.
            WORK.execute(() -> deliver(r));
        }

        private void onText(String msg) {
            try {
                JSONObject m = new JSONObject(msg);
                if (m.has("h")) {
                    int len = m.optInt("n");
                    Runtime rt = Runtime.getRuntime();
                    // Estimated free heap: maximum heap minus the part currently in use.
                    long free = rt.maxMemory() - (rt.totalMemory() - rt.freeMemory());
                    // Nur annehmen, was passt und im Speicher doppelt Platz
                    // hat, plus 16 MiB Reserve.
                    if (len <= 0 || len > MAX || free <= (long) len * 2 + (16 << 20)) {
                        reply("no", m.optInt("h"));
                        return;
                    }
                    // A new header replaces any half-received message.
                    rx = new Rx(m.optInt("h"), len);
                    return;
                }
                // Acks look like {"ok":n} or {"no":n}. A frame without either yields 0, which no
                // send number uses.
                int n = m.optInt(m.has("ok") ? "ok" : "no");
                Object[] p;
                synchronized (waiting) {
                    p = waiting.get(n);
                }
                if (p != null) {
                    // Set before countDown, so the waiting sender reads the result after await
                    // returns.
                    p[1] = m.has("ok");
                    ((CountDownLatch) p[0]).countDown();
                }
            } catch (Exception ignored) {}
        }

        private void deliver(Rx r) {
            boolean ok = false;
            try {
                byte[] data = r.buf;
                // Nur Pakete annehmen, deren Absenderschlüssel zu diesem
                // Nachbarn gehört.
                if (data.length > Proto.HEADER && data[0] == Proto.VERSION
                    && peer.equals(Crypto.hex(Crypto.nodeId(
                    Arrays.copyOfRange(data, 2, Proto.HEADER))))) {
                    // Inbox.handle returns the sender it decoded; success requires that sender to
                    // be this peer.
                    String from = Inbox.handle(ctx, data);
                    ok = peer.equals(from);
                    if (ok)
                        NetEngine.get(ctx).peerSeen(from);
                }
            } catch (Throwable t) {
                Log.w(TAG, "Direkt-Paket: " + t);
            }
            // A reply is sent after every delivery attempt, "ok" only on success.
            reply(ok ? "ok" : "no", r.id);
        }

        private void reply(String kind, int n) {
            // tryLock: while disposal holds the write lock, no reply is attempted.
            if (!rw.readLock().tryLock()) return;
            try {
                DataChannel d = dc;
                if (d != null && !closed)
                    text(d, "{\"" + kind + "\":" + n + "}");
            } catch (Throwable ignored) {}
            rw.readLock().unlock();
        }

        @Override public void onAddStream(MediaStream s) {}
        @Override public void onRemoveStream(MediaStream s) {}
        @Override public void onDataChannel(DataChannel c) {
            try {
                // Only the first channel is kept; later ones or channels on a closed session are
                // disposed.
                if (dc != null || closed) { c.dispose(); return; } // nur ein Kanal
                wire(c);
            } catch (Throwable t) {
                Log.w(TAG, "Direkt-Kanal: " + t);
            }
        }
        @Override public void onIceGatheringChange(PeerConnection.IceGatheringState s) {
            // Releases describe's wait once gathering is complete.
            if (s == PeerConnection.IceGatheringState.COMPLETE)
                gathered.countDown();
        }
        @Override public void onBufferedAmountChange(long prev) {}
        @Override public void onIceCandidate(IceCandidate c) {}
        @Override public void onIceCandidatesRemoved(IceCandidate[] c) {}
        @Override public void onIceConnectionChange(PeerConnection.IceConnectionState st) {}
        @Override public void onSignalingChange(PeerConnection.SignalingState st) {}
        @Override public void onAddTrack(RtpReceiver r, MediaStream[] s) {}
        @Override public void onConnectionChange(PeerConnection.PeerConnectionState st) {
            // A failed or closed peer connection ends the session.
            if (st == PeerConnection.PeerConnectionState.FAILED
                || st == PeerConnection.PeerConnectionState.CLOSED)
                close();
        }
        @Override public void onRenegotiationNeeded() {}
    }

    /** SdpObserver mit leeren Rückrufen. */
    private abstract static class Sdp implements SdpObserver {
        @Override public void onCreateSuccess(SessionDescription d) {}
        @Override public void onSetSuccess() {}
        @Override public void onCreateFailure(String e) {}
        @Override public void onSetFailure(String e) {}
    }
}
