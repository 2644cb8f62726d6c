/*
 * Moves pending messages of kind KIND_VIDEO or KIND_FILE over Wi-Fi to a contact that is heard
 * over BLE but not reachable through LanMesh. tick() runs on a dedicated handler thread, picks a
 * contact that has waited long enough, opens a local-only hotspot, and seals the hotspot's SSID,
 * passphrase, security type and a listening port into an offer that offerFor() returns only for
 * that contact. The receiving side decodes the offer in onBle(), requests that Wi-Fi network from
 * ConnectivityManager and dials the port. Both sides authenticate through LanAuth and hand the
 * socket to WifiLink. res and starting change only on the handler thread, while the accept thread
 * and the io executor share the volatile fields.
 */
package de.brivoto.nahbar;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.RouteInfo;
import android.net.wifi.SoftApConfiguration;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/*
 * Eigener Hotspot: wartet für einen per BLE erreichbaren kontakt eine nachricht
 * der arten 3 oder 11 länger als WAIT_MS, zieht dieses gerät einen lokalen
 * hotspot auf und schickt dem kontakt die zugangsdaten verschlüsselt per BLE.
 * der kontakt verbindet sich damit und baut über LanAuth einen WifiLink auf.
 */
final class HotspotLink {
    private static final long WAIT_MS = 180_000L;    // so lang muss ein kontakt warten; auch höchstalter eines angebots
    private static final long RETRY_MS = 15 * 60_000L; // sperrfrist je kontakt nach einem versuch
    private static final long IDLE_MS = 120_000L;    // hotspot ohne verkehr höchstens so lang offen
    private static final String TAG = "Rangr";

    static final byte KIND = 30;   // zweites byte eines angebots

    private static HotspotLink instance;

    /**
     * Lazily creates the single instance, keyed to the application context so no activity context
     * is retained; synchronized so that two first callers cannot build two handler threads.
     */
    static synchronized HotspotLink get(Context c) {
        if (instance == null) instance = new HotspotLink(c.getApplicationContext());
        return instance;
    }

    private final Context ctx;
    private final Handler handler;
    /**
     * Single thread, so the client-side connect and WifiLink work started in join() runs one
     * network at a time, off the handler thread.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();

    /**
     * Contact id to the time of the first tick in a row at which it qualified in candidate();
     * entries for contacts that stop qualifying are dropped, which restarts their wait.
     */
    private final Map<String, Long> firstSeen = new ConcurrentHashMap<>();
    /**
     * Contact id to the earliest time a new hotspot may be opened for it; written before the
     * hotspot starts, so a failed start also blocks retries for RETRY_MS.
     */
    private final Map<String, Long> nextTry = new ConcurrentHashMap<>();

    // link-zustand (res und starting werden auf dem handler geändert)
    private WifiManager.LocalOnlyHotspotReservation res;
    /**
     * True from the startLocalOnlyHotspot call until a callback arrives; it keeps tickNow() from
     * starting a second hotspot meanwhile.
     */
    private boolean starting;
    /**
     * Contact the current offer is for; offerFor() compares against it.
     */
    private volatile String target;
    private volatile ServerSocket server;
    /**
     * Finished offer bytes; null whenever no server socket is listening.
     */
    private volatile byte[] offer;
    /**
     * True while the accept thread runs a WifiLink; it blocks further connections and suspends the
     * idle timeout.
     */
    private volatile boolean session;
    /**
     * Time of the last start, accept or session end; drives the IDLE_MS check in tickNow().
     */
    private volatile long lastTraffic;

    /**
     * Guards join() so only one network request is open at a time; released by done, or directly
     * when setting up the request fails.
     */
    private final AtomicBoolean joining = new AtomicBoolean();

    /**
     * All posted work (tick, stop, join, hotspot callbacks) runs serially on one looper thread,
     * which is why res and starting need no locking.
     */
    private HotspotLink(Context c) {
        ctx = c;
        HandlerThread t = new HandlerThread("eigener-hotspot");
        t.start();
        handler = new Handler(t.getLooper());
    }

    // ==================================================================
    // hauptschleife
    // ==================================================================

    private boolean internet() {
        // True only if the active network reports the internet capability; with no
        // ConnectivityManager or no active network it is false.
        try {
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network net = cm == null ? null : cm.getActiveNetwork();
            NetworkCapabilities caps = net == null ? null : cm.getNetworkCapabilities(net);
            return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        } catch (RuntimeException e) { return true; // keine aussage = nicht starten
        }
    }

    // nur eingerichtet, ohne mailbox, mit wlan-mesh-erlaubnis und entweder eingeschaltetem
    // wlan-mesh oder ohne internet
    private boolean allowed() {
        // Example: onboarded, no mailbox, permitted, Wi-Fi mesh switched off and the phone on
        // mobile data gives false; the same phone with no active network gives true.
        return Identity.get(ctx).onboarded() && !Mailbox.on(ctx)
                && WifiMesh.permitted(ctx)
                && (WifiMesh.switchedOn(ctx) || !internet());
    }

    /**
     * Callers on any thread only post; the real work runs in tickNow() on the handler.
     */
    void tick() { handler.post(this::tickNow); }

    void stop() { handler.post(this::closeHotspot); }

    /**
     * While a hotspot is open or starting, a tick only checks for idleness and never picks a new
     * contact.
     */
    private void tickNow() {
        try {
            long now = System.currentTimeMillis();
            if (res != null || starting) {
                // Example: lastTraffic at 0 and no session; a tick at 121 s closes the hotspot,
                // while a tick at 119 s leaves it open.
                if (!session && now - lastTraffic > IDLE_MS) closeHotspot();
                return;
            }
            // Clearing firstSeen means that once conditions allow a hotspot again, every contact
            // must wait the full WAIT_MS anew.
            if (!allowed() || NetEngine.get(ctx).active()) { firstSeen.clear(); return; }
            String pid = candidate(now);
            if (pid != null) start(pid);
        } catch (RuntimeException e) {
            Log.w(TAG, "Eigener Hotspot: " + e.getMessage());
        }
    }

    // erster kontakt mit wartenden nachrichten der arten 3 oder 11, der seit WAIT_MS
    // gehört wird und dessen sperrfrist abgelaufen ist
    private String candidate(long now) {
        // Walks all contacts with pending messages; every one that qualifies gets its first-seen
        // time recorded, but only the first that qualifies and is due is returned.
        Store store = Store.get(ctx);
        BleEngine ble = BleEngine.get(ctx);
        Set<String> heard = new HashSet<>();
        String pick = null;
        for (String pid : store.pendingPeers()) {
            // Group keys and contacts without a public key or marked blocked cannot receive a
            // sealed offer.
            if (Group.isKey(pid)) continue;
            Peer p = store.peer(pid);
            if (p == null || p.pub == null || p.blocked) continue;
            if (!ble.isLive(pid)) continue;
            // A contact already reachable through LanMesh needs no hotspot.
            if (LanMesh.get(ctx).reachable(pid)) continue;
            boolean hasVideoOrFile = false;
            for (Msg m : store.pendingMsgs(pid)) {
                if (m.kind == Msg.KIND_VIDEO || m.kind == Msg.KIND_FILE) { hasVideoOrFile = true; break; }
            }
            if (!hasVideoOrFile) continue;
            heard.add(pid);
            Long first = firstSeen.get(pid);
            if (first == null) firstSeen.put(pid, first = now);
            Long next = nextTry.get(pid);
            // Example: first seen at 0 and nextTry null; at 170 s nothing is picked, at 181 s this
            // contact is picked. If nextTry is 900 s, it waits until after 900 s.
            if (pick == null && now - first > WAIT_MS && (next == null || now > next)) pick = pid;
        }
        // Forgets contacts not qualifying on this tick, so a contact that drops out of BLE range
        // briefly starts its wait over.
        firstSeen.keySet().retainAll(heard);
        return pick;
    }

    // ==================================================================
    // den link aufziehen und dem empfänger anbieten
    // ==================================================================

    private void start(String pid) {
        WifiManager wm = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
        if (wm == null) return;
        // The retry block is set before the outcome is known, so a hotspot that fails to start is
        // also not retried for 15 minutes.
        nextTry.put(pid, System.currentTimeMillis() + RETRY_MS);
        starting = true;
        target = pid;
        lastTraffic = System.currentTimeMillis();
        try {
            // Callbacks are delivered on handler, keeping the changes to res and starting on the
            // handler thread.
            wm.startLocalOnlyHotspot(new WifiManager.LocalOnlyHotspotCallback() {
                @Override public void onStarted(WifiManager.LocalOnlyHotspotReservation r) {
                    starting = false;
                    // inzwischen nicht mehr erlaubt? dann gleich wieder schließen
                    if (!allowed()) { r.close(); return; }
                    res = r;
                    lastTraffic = System.currentTimeMillis();
                    // If no offer can be built, the hotspot is closed at once rather than left
                    // open until the idle timeout.
                    if (!prepare(r, pid)) closeHotspot();
                }
                @Override public void onStopped() {
                    // The system ended the hotspot; the server goes too, which also clears the
                    // offer.
                    res = null;
                    starting = false;
                    closeServer();
                }
                @Override public void onFailed(int reason) {
                    starting = false;
                    Log.w(TAG, "Eigener Hotspot: nicht möglich (" + reason + ")");
                }
            }, handler);
        } catch (RuntimeException e) {
            starting = false;
            Log.w(TAG, "Eigener Hotspot: " + e.getMessage());
        }
    }

    /**
     * Reads the hotspot credentials, opens a listening socket on a free port, seals the
     * credentials for pid, starts the accept thread and asks BleEngine to send the offer. Returns
     * false on any missing value or failure.
     */
    private boolean prepare(WifiManager.LocalOnlyHotspotReservation r, String pid) {
        String ssid, pass, auth;
        try {
            if (Build.VERSION.SDK_INT >= 30) {
                SoftApConfiguration sc = r.getSoftApConfiguration();
                // From API 33 the WifiSsid form is preferred when present; otherwise the plain
                // SSID string is used.
                ssid = Build.VERSION.SDK_INT >= 33 && sc.getWifiSsid() != null
                        ? sc.getWifiSsid().toString() : sc.getSsid();
                pass = sc.getPassphrase();
                // The auth string must match what join() checks: SAE selects a WPA3 passphrase,
                // nopass selects none, anything else WPA2.
                auth = sc.getSecurityType() == SoftApConfiguration.SECURITY_TYPE_WPA3_SAE
                        ? "SAE" : sc.getSecurityType() == SoftApConfiguration.SECURITY_TYPE_OPEN
                        ? "nopass" : "WPA";
            } else {
                WifiConfiguration wc = r.getWifiConfiguration();
                if (wc == null) return false;
                ssid = wc.SSID;
                pass = wc.preSharedKey;
                auth = "WPA";
            }
        } catch (RuntimeException e) { return false; }
        // The legacy configuration may wrap SSID and key in double quotes; these are stripped so
        // the receiver gets the bare values.
        ssid = unquote(ssid);
        pass = unquote(pass);
        if (ssid == null || ssid.isEmpty()) return false;
        if (!"nopass".equals(auth) && (pass == null || pass.isEmpty())) return false;
        Peer peer = Store.get(ctx).peer(pid);
        if (peer == null || peer.pub == null) return false;

        try {
            // Port 0 lets the system choose a free port; that port is sent in the offer as field
            // o.
            ServerSocket ss = new ServerSocket(0);
            server = ss;
            Identity id = Identity.get(ctx);
            // Both sides derive the same key from their own private key and the other's public
            // key, as onBle() does with the reversed pair.
            byte[] key = Crypto.sessionKey(id.priv, peer.pub);
            byte[] inner = new JSONObject()
                    .put("s", ssid).put("a", auth)
                    .put("p", pass == null ? "" : pass)
                    .put("o", ss.getLocalPort()).put("t", System.currentTimeMillis())
                    .toString().getBytes(StandardCharsets.UTF_8);
            byte[] sealed = Crypto.seal(key, aad(pid), inner);
            // Layout version, KIND, sender public key, sealed JSON; onBle() takes the key from
            // byte 2 up to Proto.HEADER, so Proto.HEADER must equal 2 plus the public key length.
            offer = Crypto.concat(new byte[][]{new byte[]{Proto.VERSION, KIND}, id.pub, sealed});
            // Daemon thread, so an accept blocked on the socket does not keep the process alive;
            // it ends when closeServer() closes the socket.
            Thread t = new Thread(() -> acceptLoop(ss, pid), "hotspot-annehmen");
            t.setDaemon(true);
            t.start();
            BleEngine.get(ctx).sendHotspotOffer(pid);
            return true;
        } catch (Exception e) {
            closeServer();
            return false;
        }
    }

    // id des empfängers bindet das angebot an ihn
    private static byte[] aad(String pid) {
        // The sender passes the recipient's id and the recipient passes its own id, so an offer
        // sealed for one contact fails to open for any other.
        return (Brand.salt("rangr-hs:") + pid).getBytes(StandardCharsets.UTF_8);
    }

    private static String unquote(String s) {
        // Only a value both starting and ending with a quote and at least two characters long is
        // changed; a single quote character stays as is.
        if (s != null && s.length() >= 2 && s.startsWith("\"") && s.endsWith("\""))
            return s.substring(1, s.length() - 1);
        return s;
    }

    // angebot nur für das ziel, und nur solange der hotspot läuft
    byte[] offerFor(String pid) {
        // target is read once so the comparison and result use one value even if closeHotspot()
        // clears it concurrently.
        String w = target;
        return pid != null && pid.equals(w) && res != null ? offer : null;
    }

    // ==================================================================
    // verbindungen annehmen: nur lokale adressen, nur eine sitzung zugleich
    // und nur der kontakt, dem das angebot galt
    // ==================================================================

    private void acceptLoop(ServerSocket ss, String fromPid) {
        // Each accepted connection is handled inline, so while a WifiLink runs no further accept
        // happens; the loop ends when accept fails, such as after closeServer().
        while (!ss.isClosed()) {
            Socket s;
            try { s = ss.accept(); } catch (IOException e) { break; }
            // Extra connections that arrive while a session is running, or from non-local
            // addresses, are closed and the loop keeps accepting.
            if (!LanAuth.local(s.getInetAddress()) || session) { LanAuth.close(s); continue; }
            session = true;
            lastTraffic = System.currentTimeMillis();
            try {
                Peer peer = Store.get(ctx).peer(fromPid);
                // Only the contact the offer was for is passed as an allowed peer to LanAuth; a
                // null result means authentication failed and the socket is simply closed.
                Object[] au = peer == null ? null
                        : LanAuth.answer(Identity.get(ctx), Collections.singletonList(peer), s);
                if (au != null) new WifiLink(ctx, (Socket) au[0], (String) au[1], true).run();
            } catch (Exception e) {
                Log.w(TAG, "Eigener Hotspot (annehmen): " + e.getMessage());
            } finally {
                LanAuth.close(s);
                // Resetting lastTraffic at the end gives the contact a fresh IDLE_MS window to
                // reconnect before the hotspot closes.
                session = false;
                lastTraffic = System.currentTimeMillis();
            }
        }
    }

    private void closeServer() {
        // Fields are cleared before closing, so offerFor() stops returning the offer and the
        // accept loop sees a closed socket.
        ServerSocket ss = server;
        server = null;
        offer = null;
        if (ss != null) try { ss.close(); } catch (IOException ignored) {}
    }

    /**
     * Must run on the handler because it writes res and starting; stop() posts it for that reason.
     */
    private void closeHotspot() {
        closeServer();
        target = null;
        starting = false;
        WifiManager.LocalOnlyHotspotReservation r = res;
        if (r != null) {
            try { r.close(); } catch (RuntimeException ignored) {}
            res = null;
            Log.i(TAG, "Eigener Hotspot aus");
        }
    }

    // ==================================================================
    // angebot empfangen
    // ==================================================================

    // nur von bekannten, nicht blockierten schlüsseln; verbunden wird nur, wenn allowed()
    // auch hier zutrifft
    boolean onBle(byte[] body) {
        try {
            // false means the body is not a valid offer from a known key; true means it was opened
            // and handled, even if it was then ignored.
            if (body == null || body.length < 95) return false;
            if (body[0] != Proto.VERSION || body[1] != KIND) return false;
            byte[] pub = Arrays.copyOfRange(body, 2, Proto.HEADER);
            String pid = Crypto.hex(Crypto.nodeId(pub));
            Peer peer = Store.get(ctx).peer(pid);
            // The key must match the stored one byte for byte; a key whose node id matches but
            // whose bytes differ is rejected.
            if (peer == null || peer.pub == null || peer.blocked || !Arrays.equals(peer.pub, pub))
                return false; // nur schlüssel, die wir schon kennen
            Identity id = Identity.get(ctx);
            byte[] key = Crypto.sessionKey(id.priv, pub);
            // Opening throws if the body was not sealed for this device or was altered, which the
            // outer catch turns into false.
            byte[] plain = Crypto.open(key, aad(id.id), body, Proto.HEADER, body.length - Proto.HEADER);
            JSONObject o = new JSONObject(new String(plain, StandardCharsets.UTF_8));
            // Both too old and too far in the future are refused: an offer stamped 200 s ago or
            // 200 s ahead is ignored.
            if (Math.abs(System.currentTimeMillis() - o.optLong("t")) > WAIT_MS)
                return true; // zu altes angebot
            // The network specifier used in join() needs API 29, and this side must also meet
            // allowed() before connecting.
            if (Build.VERSION.SDK_INT < 29 || !allowed()) return true;
            String ssid = o.optString("s");
            String pass = o.optString("p");
            String auth = o.optString("a", "WPA");
            int port = o.optInt("o");
            if (ssid.isEmpty() || port <= 0 || port > 65535) return true;
            // The join runs on the handler thread, not on the BLE caller's thread.
            handler.post(() -> join(pid, ssid, pass, auth, port));
            return true;
        } catch (Exception e) { return false; }
    }

    private void join(String fromPid, String ssid, String pass, String auth, int port) {
        if (Build.VERSION.SDK_INT < 29) return;
        // A second offer arriving while a join is in progress is dropped.
        if (!joining.compareAndSet(false, true)) return;
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) { joining.set(false); return; }
        NetworkRequest req;
        try {
            WifiNetworkSpecifier.Builder b = new WifiNetworkSpecifier.Builder().setSsid(ssid);
            if ("SAE".equals(auth)) b.setWpa3Passphrase(pass);
            else if (!"nopass".equals(auth)) b.setWpa2Passphrase(pass);
            // The internet capability is removed because a local-only hotspot has none; the
            // request would otherwise not match it.
            req = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .setNetworkSpecifier(b.build())
                    .build();
        } catch (RuntimeException e) { joining.set(false); return; }

        final AtomicBoolean connected = new AtomicBoolean();
        // Array holder so the done runnable can unregister the callback that is created after it.
        final ConnectivityManager.NetworkCallback[] cb = new ConnectivityManager.NetworkCallback[1];
        Runnable done = () -> {
            try { cm.unregisterNetworkCallback(cb[0]); } catch (RuntimeException ignored) {}
            joining.set(false);
        };
        cb[0] = new ConnectivityManager.NetworkCallback() {
            @Override public void onAvailable(Network net) {
                // Only the first onAvailable starts the connect; repeated callbacks for the same
                // request are ignored.
                if (!connected.compareAndSet(false, true)) return;
                io.execute(() -> {
                    Socket s = null;
                    try {
                        // ab android 11 die dhcp-server-adresse, sonst das erste ipv4-gateway
                        InetAddress gw = gateway(cm.getLinkProperties(net));
                        Peer peer = Store.get(ctx).peer(fromPid);
                        if (gw == null || peer == null || peer.pub == null) return;
                        s = net.getSocketFactory().createSocket();
                        // The socket comes from the requested network's factory, so it goes over
                        // the hotspot link and not the default network; the connect gives up after
                        // 10 s.
                        s.connect(new InetSocketAddress(gw, port), 10_000);
                        Socket authed = LanAuth.call(Identity.get(ctx), peer, s);
                        if (authed != null) new WifiLink(ctx, authed, fromPid, true).run();
                    } catch (Exception e) {
                        Log.w(TAG, "Eigener Hotspot (verbinden): " + e.getMessage());
                    } finally {
                        LanAuth.close(s);
                        // done runs after the WifiLink ends, which releases the network request
                        // and allows the next join.
                        handler.post(done);
                    }
                });
            }
            @Override public void onUnavailable() { handler.post(done); }
            @Override public void onLost(Network net) {
                // Once connected, a loss is left to the io task, whose finally already posts done.
                if (!connected.get()) handler.post(done); // nie verbunden: anfrage beenden
            }
        };
        // If no matching network appears within 60 s, onUnavailable runs and releases the join.
        try { cm.requestNetwork(req, cb[0], handler, 60_000); }
        catch (RuntimeException e) { joining.set(false); }
    }

    /**
     * Finds the hotspot host address, where the accept side listens; it returns null if no address
     * is found, and the connect is then skipped.
     */
    private static InetAddress gateway(LinkProperties lp) {
        if (lp == null) return null;
        if (Build.VERSION.SDK_INT >= 30 && lp.getDhcpServerAddress() != null)
            return lp.getDhcpServerAddress();
        for (RouteInfo r : lp.getRoutes()) {
            InetAddress g = r.getGateway();
            // Only an IPv4 gateway that is not the wildcard address counts; routes without a
            // gateway give the wildcard and are skipped.
            if (g instanceof Inet4Address && !g.isAnyLocalAddress()) return g;
        }
        return null;
    }
}
