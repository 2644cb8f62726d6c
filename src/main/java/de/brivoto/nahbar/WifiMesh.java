/*
 * Finds nearby devices of the same app over Wi-Fi Aware (API 29 and up, when the feature exists)
 * or otherwise Wi-Fi Direct, and runs socket sessions with chosen neighbours through LanAuth and
 * WifiLink. A periodic tick on a private handler thread decides whether the radio part runs,
 * renews the own advertisement tag, wraps old pending messages as relay envelopes and starts at
 * most one connection attempt. Discovery callbacks resolve advertisement tags into entries of the
 * near map; connect then uses Aware messages or a Direct group, and the network or group callbacks
 * hand the socket session to a single-thread I/O executor. The busy flag lets only one session run
 * at a time, and done() sets each neighbour's next attempt time from the outcome.
 */
package de.brivoto.nahbar;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.TransportInfo;
import android.net.wifi.aware.AttachCallback;
import android.net.wifi.aware.DiscoverySession;
import android.net.wifi.aware.DiscoverySessionCallback;
import android.net.wifi.aware.PeerHandle;
import android.net.wifi.aware.PublishConfig;
import android.net.wifi.aware.PublishDiscoverySession;
import android.net.wifi.aware.SubscribeConfig;
import android.net.wifi.aware.SubscribeDiscoverySession;
import android.net.wifi.aware.WifiAwareManager;
import android.net.wifi.aware.WifiAwareNetworkInfo;
import android.net.wifi.aware.WifiAwareNetworkSpecifier;
import android.net.wifi.aware.WifiAwareSession;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceInfo;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceRequest;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Base64;
import android.util.Log;

import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * WLAN direkt: direkte Verbindung zu Nahbar-Geraeten in der Naehe, ueber Wi-Fi Aware
 * ab API 29, sonst ueber Wi-Fi Direct.
 */
final class WifiMesh {

    /**
     * Identity flag key that stores the user's switch; read by switchedOn and written by
     * setSwitchedOn.
     */
    static final String FLAG = "wifi_mesh";
    static final int REQ_PERM = 4711;

    /**
     * Four-byte prefix of every 40-byte Aware message; onAwareMessage drops anything that does not
     * start with it.
     */
    private static final byte[] MAGIC = {0x5A, 0x17, (byte) 0xC3, (byte) 0x9E};
    private static final byte M_ASK = 0x41;   // bittet den Partner, die Verbindung aufzubauen
    private static final byte M_CONNECT = 0x43;   // kuendigt den Aufbau mit Zufallswert an

    /**
     * Service name used for both the Aware publish and the Aware subscribe, so two devices only
     * find each other when both use this same value.
     */
    private static final String SERVICE = "nearby-share";
    /**
     * Port the Wi-Fi Direct group owner binds on its group address and the client connects to in
     * p2pSession.
     */
    private static final int P2P_PORT = 47_923;
    /**
     * DNS-SD type placed in the local service and used as the filter in the response listener.
     */
    private static final String P2P_TYPE = "_http._tcp";
    // so lange ungesehene Nachbarn werden vergessen
    private static final long FORGET_AFTER = 5 * 60_000;

    private static final String TAG = "Rangr";

    /**
     * Lazily created singleton, built from the application context in get.
     */
    private static WifiMesh inst;

    static synchronized WifiMesh get(Context c) {
        // Synchronized on the class, so racing first calls still create a single instance.
        if (inst == null) inst = new WifiMesh(c.getApplicationContext());
        return inst;
    }

    /**
     * ist dieser Partner gerade in Reichweite?
     */
    boolean has(String id) {
        // The 180 s window is shorter than FORGET_AFTER (300 s), so an entry last seen 200 s ago
        // is still in the map but reported as absent here.
        Near n = near.get(id);
        return n != null && System.currentTimeMillis() - n.seen < 180_000;
    }

    /**
     * Socket sessions block on connect, accept and reads, so they run here one after another
     * instead of on the handler thread that receives callbacks.
     */
    private final ExecutorService ioExecutor = Executors.newSingleThreadExecutor();
    // Ein Nachbar nach dem anderen
    private final AtomicBoolean busy = new AtomicBoolean();
    private final Context ctx;
    private final Handler handler;
    /**
     * Keyed by peer id, or by the provisional id the resolver returns; has() and activeNeighbors()
     * read it without posting to the handler thread.
     */
    private final Map<String, Near> near = new ConcurrentHashMap<>();
    /**
     * Own advertisement state: tickNow asks due() and republish calls renew() before adv() builds
     * the payload.
     */
    private final AdvTag.Own ownAdv = new AdvTag.Own();
    private PublishDiscoverySession pub;
    private SubscribeDiscoverySession sub;
    private BroadcastReceiver awareState;
    /**
     * Cached resolver together with the identity id it was built for; resolver() rebuilds it when
     * that id changes.
     */
    private AdvTag.Resolver resolver;
    private String resolverOwner;

    private WifiP2pManager p2p;
    private WifiP2pManager.Channel p2pCh;
    private BroadcastReceiver p2pState;
    private volatile String p2pPeer;          // Gegenueber des geplanten P2P Paares
    private boolean running;
    /**
     * Time of the last full tick pass, used to skip work for 5 s.
     */
    private long lastTick;
    /**
     * Time of the last Wi-Fi Direct service discovery; tickNow repeats discovery after 3 minutes.
     */
    private long lastP2pDiscover;

    private WifiMesh(Context c) {
        ctx = c;
        // All ticks, start/stop, Aware callbacks, network callbacks and P2P listeners run on this
        // looper, so most mutable fields are only touched from one thread.
        HandlerThread t = new HandlerThread("wlan-direkt");
        t.start();
        handler = new Handler(t.getLooper());
    }

    static boolean awareSupported(Context c) {
        // API 29 is required as well, because the Aware network specifier and WifiAwareNetworkInfo
        // used below need it.
        return Build.VERSION.SDK_INT >= 29
                && c.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WIFI_AWARE);
    }

    static boolean directSupported(Context c) {
        return c.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WIFI_DIRECT);
    }

    static boolean supported(Context c) {
        return awareSupported(c) || directSupported(c);
    }

    static boolean permitted(Context c) {
        // True only when every permission from permissions() is granted.
        for (String p : permissions())
            if (c.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) return false;
        return true;
    }

    static String[] permissions() {
        // From API 33 the nearby-Wi-Fi permission is enough; older versions need fine location for
        // Wi-Fi scanning.
        if (Build.VERSION.SDK_INT >= 33)
            return new String[]{Manifest.permission.NEARBY_WIFI_DEVICES};
        return new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
    }

    /**
     * Schalterstellung
     */
    static boolean switchedOn(Context c) {
        return Identity.get(c).flag(FLAG, false);
    }

    static void setSwitchedOn(Context c, boolean on) {
        // The flag is stored first, then a tick is posted right away and LanMesh also ticks, so
        // both transports re-evaluate the new setting.
        Identity.get(c).setFlag(FLAG, on);
        get(c).handler.post(get(c)::tickNow);
        LanMesh.get(c).tick();
    }

    /**
     * True only for an active network with the validated capability; a missing manager or no
     * active network gives false, while a RuntimeException gives true, so a failed check counts as
     * online and does not start the mesh by itself.
     */
    private boolean internet() {
        try {
            ConnectivityManager cm = (ConnectivityManager)
                    ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network n = cm == null ? null : cm.getActiveNetwork();
            NetworkCapabilities caps = n == null ? null : cm.getNetworkCapabilities(n);
            return caps != null && caps.hasCapability(
                    NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        } catch (RuntimeException e) {
            return true;
        }
    }

    /**
     * Die Voraussetzungen.
     */
    private boolean shouldRun() {
        Identity id = Identity.get(ctx);
        // Every condition must hold; the switch forces the mesh on, and without it the mesh runs
        // automatically only while no validated internet is available.
        return id.onboarded() && !Mailbox.on(ctx) && supported(ctx) && permitted(ctx)
                && (switchedOn(ctx) || !internet());
    }

    int activeNeighbors() {
        // -1 tells callers the mesh is off, as distinct from running with zero neighbours in
        // range.
        if (!running) return -1;
        long now = System.currentTimeMillis();
        int n = 0;
        for (Near x : near.values()) if (now - x.seen < 180_000) n++;
        return n;
    }

    void tick() {
        handler.post(this::tickNow);
    }

    void stop() {
        handler.post(this::stopNow);
    }

    private void tickNow() {
        // Start and stop are decided on every call; the remaining work below runs at most once
        // every 5 s.
        boolean want = shouldRun();
        if (want && !running) startNow();
        else if (!want && running) stopNow();
        if (!running) return;

        long now = System.currentTimeMillis();
        // Example: full passes at t=0 s and t=3 s; the second returns here after only the
        // start/stop check, the next full pass comes at t=5 s or later.
        if (now - lastTick < 5_000) return;
        lastTick = now;

        if (ownAdv.due(now)) republish();
        resolver().prune(now);
        try {
            // Relay wrapping failures are logged and do not stop the neighbour loop below.
            wrapOwnWide();
        } catch (Exception e) {
            Log.w(TAG, "WLAN direkt: Kette " + e.getMessage());
        }

        // Direct discovery is refreshed every 3 minutes, and only while no Aware session exists.
        if (aware == null && p2p != null
                && now - lastP2pDiscover > 3 * 60_000) p2pDiscover();

        // An entry unseen for longer than FORGET_AFTER is removed. has() and activeNeighbors()
        // already treat it as absent after 180 s.
        for (Iterator<Near> it = near.values().iterator(); it.hasNext(); ) {
            Near x = it.next();
            if (now - x.seen > FORGET_AFTER) {
                it.remove();
                continue;
            }
            // nextTry is moved 60 s ahead before connect, because connect may do nothing (no
            // handle yet) and then no done() call resets it; a later done() overrides this value.
            if (now >= x.nextTry && !busy.get() && wants(x)) {
                x.nextTry = now + 60_000;
                connect(x);
                // nur eine Verbindung pro Takt
                return;
            }
        }
    }

    /**
     * running is set before the start calls, so onAttached and the state receiver see the mesh as
     * on.
     */
    private void startNow() {
        running = true;
        if (awareSupported(ctx)) startAware();
        else if (directSupported(ctx)) startP2p();
        // The log label repeats the choice made above: Aware when supported, otherwise Direct.
        Log.i(TAG, "WLAN direkt an (" + (awareSupported(ctx) ? "Wi-Fi Aware" : "Wi-Fi Direct") + ")");
    }

    private void stopNow() {
        // stopNow is posted from tick and stop, so a second call is a no-op.
        if (!running) return;
        running = false;
        stopAware();
        stopP2p();
        // Neighbours are dropped on stop and must be discovered again after the next start.
        near.clear();
        Log.i(TAG, "WLAN direkt aus");
    }

    /**
     * lohnt eine Verbindung zu diesem Nachbarn?
     */
    private boolean wants(Near n) {
        // Checks run in order: legacy or not allowed or blocked never connect; an unknown contact,
        // a missing key or a changed rev always does; then pending messages, relay traffic for
        // this id, and in carry mode a refresh after 5 minutes without success.
        Store st = Store.get(ctx);
        if (n.legacy) return false;
        if (!allowed(n)) return false;
        Peer c = st.peer(n.id);
        if (c != null && c.blocked) return false;
        if (c == null || c.pub == null || c.rev != n.rev) return true;
        if (!st.pendingMsgs(n.id).isEmpty()) return true;
        if (Relay.hasFor(ctx, n.id, 524335)) return true;
        return Relay.enabledCarry(ctx)
                && System.currentTimeMillis() - n.lastOk > 5 * 60_000;
    }

    /**
     * verpackt eigene ausstehende Nachrichten an nicht erreichbare Kontakte als Relay-Umschlaege
     */
    private void wrapOwnWide() throws Exception {
        // Runs only when relay sending is on and NetEngine is not active.
        if (!Relay.enabledSend(ctx) || NetEngine.get(ctx).active()) return;
        Store st = Store.get(ctx);
        Identity id = Identity.get(ctx);
        long now = System.currentTimeMillis();
        for (String cid : st.pendingPeers()) {
            // Group keys and contacts currently in range are skipped; the rest need a stored,
            // unblocked contact with a public key.
            if (Group.isKey(cid) || near.containsKey(cid)) continue;
            Peer c = st.peer(cid);
            if (c == null || c.pub == null || c.blocked) continue;
            byte[] key = null;
            for (Msg m : st.pendingMsgs(cid)) {
                // Only kinds 1 and 10, at least 60 s old and not yet wrapped, become envelopes.
                if (m.kind != 1 && m.kind != 10) continue;
                if (now - m.ts < 60_000) continue;
                if (Relay.hasOwn(ctx, m.uid)) continue;
                // The session key is derived once per contact and only when a first message
                // qualifies.
                if (key == null) key = Crypto.sessionKey(id.priv, c.pub);
                byte[] pkt;
                try {
                    pkt = Outbox.packet(ctx, id, key, cid, m);
                } catch (FileNotFoundException e) {
                    continue;
                }
                Relay.wrapOwn(ctx, cid, c.pub, m, pkt, Relay.MAX_INNER_WIDE);
            }
        }
    }

    /**
     * Creates the entry on first sight and always overwrites rev and seen with the latest values.
     */
    private Near seen(String id, int rev) {
        Near n = near.get(id);
        if (n == null) {
            n = new Near(id);
            near.put(id, n);
        }
        n.rev = rev;
        n.seen = System.currentTimeMillis();
        return n;
    }

    /**
     * Payload built from the advertisement key of the own public key, the own rev and the current
     * time.
     */
    private byte[] adv() {
        Identity id = Identity.get(ctx);
        return ownAdv.payload(AdvTag.advKey(id.pub), id.rev(),
                System.currentTimeMillis());
    }

    private AdvTag.Resolver resolver() {
        Identity id = Identity.get(ctx);
        // A new resolver is built when none exists yet or the identity id differs from the one it
        // was made for.
        if (resolver == null || !id.id.equals(resolverOwner)) {
            resolver = new AdvTag.Resolver(id.id, id.pub);
            resolverOwner = id.id;
        }
        return resolver;
    }

    private AdvTag.Keys keys() {
        // Returns a supplier that builds the list of (id, public key) pairs for stored contacts
        // with a key each time the resolver calls it.
        return () -> {
            List<Map.Entry<String, byte[]>> out = new ArrayList<>();
            for (Peer c : Store.get(ctx).peers())
                if (c.pub != null) out.add(new AbstractMap.SimpleEntry<>(c.id, c.pub));
            return out;
        };
    }

    private Near fromAdv(byte[] blob) {
        // Null is returned for tags that do not resolve and for the device's own tag.
        AdvTag.Hit h = resolver().resolve(blob, System.currentTimeMillis(), keys());
        if (h == null || h.self) return null;
        Near n = seen(h.id, h.rev);
        // The raw tag is kept because iStart, awareSend and learned read bytes from it later.
        n.adv = blob;
        n.provisional = h.provisional;
        n.legacy = h.legacy;
        return n;
    }

    private void republish() {
        // renew comes first so that adv() below returns the new payload for both transports.
        ownAdv.renew(System.currentTimeMillis());
        // A failing update is ignored; the session may already be gone, and the next attach
        // publishes again.
        if (pub != null) try {
            pub.updatePublish(new PublishConfig.Builder().setServiceName(SERVICE)
                    .setServiceSpecificInfo(adv()).setPublishType(PublishConfig.PUBLISH_TYPE_UNSOLICITED).build());
        } catch (RuntimeException ignored) {
        }
        if (p2p != null && p2pCh != null) try {
            // Direct has no update call, so the local service is cleared and added again with the
            // new tag.
            p2p.clearLocalServices(p2pCh, null);
            p2p.addLocalService(p2pCh, p2pService(), null);
        } catch (RuntimeException ignored) {
        }
    }

    private WifiP2pDnsSdServiceInfo p2pService() {
        Map<String, String> txt = new HashMap<>();
        // TXT key "a" carries the Base64 tag; the DNS-SD response listener in startP2p decodes the
        // same key.
        txt.put("a", Base64.encodeToString(adv(), Base64.NO_WRAP));
        return WifiP2pDnsSdServiceInfo.newInstance("web", P2P_TYPE, txt);
    }

    /**
     * wer von beiden beginnt die Verbindung?
     */
    private boolean iStart(Near n) {
        // Both sides compare the same two values in opposite order, so with distinct values
        // exactly one side gets true; equal values, a missing own value or a peer tag shorter than
        // 19 bytes give false.
        byte[] own = ownAdv.r();
        return own != null && n.adv != null && n.adv.length >= 19
                && AdvTag.hex(own).compareTo(AdvTag.hex(AdvTag.r(n.adv))) < 0;
    }

    private boolean allowed(Near n) {
        // A call mode of 0 means neither calling nor answering is allowed for this neighbour.
        return AdvTag.callMode(contact(n) != null, visible()) != 0;
    }

    private Peer contact(Near n) {
        // Only a confirmed neighbour counts: provisional and legacy entries, unknown ids, contacts
        // without a key and blocked contacts give null.
        if (n == null || n.provisional || n.legacy) return null;
        Peer c = Store.get(ctx).peer(n.id);
        return (c != null && c.pub != null && !c.blocked) ? c : null;
    }

    private boolean visible() {
        Identity id = Identity.get(ctx);
        return id.visible() && !id.stealth();
    }

    /**
     * ein vorlaeufig erkannter Nachbar ist als Kontakt bestaetigt: Eintrag unter dessen Id fuehren
     */
    private void learned(Near n, String pid) {
        // Runs only for provisional entries with a known peer id; the work is posted because link
        // calls this from the I/O thread.
        if (n == null || !n.provisional || pid == null) return;
        handler.post(() -> {
            Peer c = Store.get(ctx).peer(pid);
            if (c == null || c.pub == null || n.adv == null) return;
            // When the resolver refuses to learn the tag, the provisional entry stays as it is.
            if (!resolver().learn(n.adv, pid, c.pub, System.currentTimeMillis())) return;
            near.remove(n.id);
            Near real = near.get(pid);
            if (real == null) {
                real = new Near(pid);
                near.put(pid, real);
            }
            real.adv = n.adv;
            real.rev = c.rev;
            // Timing fields are merged by taking the later value, so a recent failure's back-off
            // is kept on the real entry.
            real.seen = Math.max(real.seen, n.seen);
            real.lastOk = Math.max(real.lastOk, n.lastOk);
            real.nextTry = Math.max(real.nextTry, n.nextTry);
            // Handles already present on the real entry win over those of the provisional one.
            if (real.subHandle == null) real.subHandle = n.subHandle;
            if (real.pubHandle == null) real.pubHandle = n.pubHandle;
            if (real.p2pDev == null) real.p2pDev = n.p2pDev;
        });
    }

    private void connect(Near n) {
        // With Aware, the starting side sets up the data path itself; the other side sends M_ASK
        // so that the partner starts. Direct connects from either side.
        if (aware != null) {
            if (iStart(n) && n.subHandle != null) awareInitiate(n);
            else if (n.subHandle != null && sub != null)
                awareSend(sub, n.subHandle, M_ASK, null, n);
        } else if (p2p != null && n.p2pDev != null) {
            p2pConnect(n);
        }
    }

    /**
     * Ergebnis eines Verbindungsversuchs; Fehlschlaege verlaengern die Pause.
     */
    private void done(Near n, boolean ok) {
        // Success retries after 20 s; failure counts up to 5 and waits 60 s shifted by at most 3.
        // Example: fails 1 gives 120 s, fails 2 gives 240 s, fails 3 to 5 give 480 s.
        long now = System.currentTimeMillis();
        if (ok) {
            n.fails = 0;
            n.lastOk = now;
            n.nextTry = now + 20_000;
        } else {
            n.fails = Math.min(n.fails + 1, 5);
            n.nextTry = now + (60_000L << Math.min(n.fails, 3));
        }
    }

    // ================================================================ Wi-Fi Aware ================================================================

    private WifiAwareSession aware;

    /**
     * The receiver is registered once and reattaches or drops the session when Aware availability
     * changes; without it only the initial attach happens.
     */
    private void startAware() {
        WifiAwareManager mgr = (WifiAwareManager) ctx.getSystemService(Context.WIFI_AWARE_SERVICE);
        if (mgr == null) return;
        if (awareState == null) {
            awareState = new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent i) {
                    handler.post(() -> {
                        if (!running) return;
                        WifiAwareManager m = (WifiAwareManager)
                                ctx.getSystemService(Context.WIFI_AWARE_SERVICE);
                        if (m == null || !m.isAvailable()) dropAware();
                        else if (aware == null) attach(m);
                    });
                }
            };
            try {
                ctx.registerReceiver(awareState, new IntentFilter(
                        WifiAwareManager.ACTION_WIFI_AWARE_STATE_CHANGED));
            } catch (RuntimeException ignored) {
                awareState = null;
            }
        }
        if (mgr.isAvailable()) attach(mgr);
    }

    private void attach(WifiAwareManager mgr) {
        try {
            mgr.attach(new AttachCallback() {
                @Override
                public void onAttached(WifiAwareSession s) {
                    // A session that arrives after stopNow is closed at once instead of being
                    // kept.
                    if (!running) {
                        s.close();
                        return;
                    }
                    aware = s;
                    publishAndSubscribe();
                }

                @Override
                public void onAttachFailed() {
                    Log.w(TAG, "WLAN direkt: Wi-Fi Aware nicht verf\u00fcgbar");
                }
            }, handler);
        } catch (SecurityException e) {
            Log.w(TAG, "WLAN direkt: Erlaubnis fehlt");
        }
    }

    /**
     * Publishes the tag unsolicited and subscribes passively: discoveries arrive on the subscribe
     * session and give subHandle, incoming messages arrive on the publish session and give
     * pubHandle.
     */
    private void publishAndSubscribe() {
        try {
            aware.publish(new PublishConfig.Builder().setServiceName(SERVICE)
                    .setServiceSpecificInfo(adv())
                    .setPublishType(PublishConfig.PUBLISH_TYPE_UNSOLICITED).build(),
                    new DiscoverySessionCallback() {
                        @Override
                        public void onPublishStarted(PublishDiscoverySession s) {
                            pub = s;
                        }

                        @Override
                        public void onMessageReceived(PeerHandle from, byte[] message) {
                            onAwareMessage(from, message);
                        }

                        @Override
                        public void onSessionTerminated() {
                            pub = null;
                        }
                    }, handler);
            aware.subscribe(new SubscribeConfig.Builder().setServiceName(SERVICE)
                            .setSubscribeType(SubscribeConfig.SUBSCRIBE_TYPE_PASSIVE).build(),
                    new DiscoverySessionCallback() {
                        @Override
                        public void onSubscribeStarted(SubscribeDiscoverySession s) {
                            sub = s;
                        }

                        @Override
                        public void onServiceDiscovered(PeerHandle peer, byte[] info,
                                                        List<byte[]> matches) {
                            // Each discovery refreshes the neighbour's seen time and stores the
                            // handle used for sending and initiating.
                            Near n = fromAdv(info);
                            if (n != null) n.subHandle = peer;
                        }

                        @Override
                        public void onSessionTerminated() {
                            sub = null;
                        }
                    }, handler);
        } catch (SecurityException e) {
            Log.w(TAG, "WLAN direkt: Erlaubnis fehlt");
        }
    }

    void onProfileChanged() {
        // Posted to the handler, so the republish runs on the same thread as ticks and callbacks.
        handler.post(() -> {
            if (running) republish();
        });
    }

    /**
     * Closes publish, subscribe and attach sessions and clears the fields; the state receiver
     * stays registered.
     */
    private void dropAware() {
        if (pub != null) pub.close();
        if (sub != null) sub.close();
        if (aware != null) aware.close();
        pub = null;
        sub = null;
        aware = null;
    }

    private void stopAware() {
        dropAware();
        if (awareState != null) {
            try {
                // Unregistering a receiver that was never registered throws, which is ignored
                // here.
                ctx.unregisterReceiver(awareState);
            } catch (RuntimeException ignored) {
            }
            awareState = null;
        }
    }

    /**
     * Nachricht: Magic, Befehl, eigenes Tag, Zufallswert, Teil des Partner-Tags
     */
    private byte[] awareSend(DiscoverySession s, PeerHandle h, byte cmd, byte[] rnd, Near n) {
        // Layout: bytes 0-3 magic, 4 command, 5-23 the first 19 bytes of the own tag, 24-31 random
        // value or zeros, 32-39 bytes 1-8 of the partner tag or zeros.
        byte[] m = new byte[40];
        System.arraycopy(MAGIC, 0, m, 0, 4);
        m[4] = cmd;
        System.arraycopy(adv(), 0, m, 5, 19);
        if (rnd != null) System.arraycopy(rnd, 0, m, 24, 8);
        if (n != null && n.adv != null && n.adv.length >= 19) {
            System.arraycopy(n.adv, 1, m, 32, 8);
        }
        try {
            // The message id is the low 31 bits of nanoTime, which keeps it non-negative.
            s.sendMessage(h, (int) (System.nanoTime() & 0x7fffffff), m);
        } catch (RuntimeException ignored) {
        }
        // The built message is returned so the initiator derives the passphrase from exactly what
        // it sent.
        return m;
    }

    private void onAwareMessage(PeerHandle from, byte[] m) {
        // Messages must be exactly 40 bytes with the magic prefix, and the embedded tag must start
        // with 2.
        if (m == null || m.length != 40) return;
        if (m[0] != MAGIC[0] || m[1] != MAGIC[1] || m[2] != MAGIC[2] || m[3] != MAGIC[3]) return;
        byte[] propTag = Arrays.copyOfRange(m, 5, 24);
        if (propTag[0] != 2) return;
        Near n = fromAdv(propTag);
        if (n == null) return;
        // Records the publish-side handle, which awareRespond needs to answer this neighbour.
        n.pubHandle = from;
        if (m[4] == M_ASK) {
            // An M_ASK resets the back-off, so the next tick may retry this neighbour at once if
            // this side is not the starter now.
            n.nextTry = 0;
            if (!busy.get() && n.subHandle != null && iStart(n)) awareInitiate(n);
        } else if (m[4] == M_CONNECT) {
            awareRespond(n, psk(m));
        }
    }

    private static String psk(byte[] m) {
        // Both sides hash the same inputs from the same 40 bytes: bytes 6-13 (bytes 1-8 of the
        // sender's tag) and bytes 24-39 (random value and partner tag part), after the salt.
        byte[] rnd = Arrays.copyOfRange(m, 24, m.length);
        byte[] s = Crypto.concat(Brand.salt("rangr-wlan-v2|").getBytes(StandardCharsets.UTF_8),
                Arrays.copyOfRange(m, 6, 14), rnd);
        // WPA2-Passwort: 32 Zeichen aus dem SHA-256
        return android.util.Base64.encodeToString(Crypto.sha256(s),
                android.util.Base64.NO_PADDING | android.util.Base64.NO_WRAP).substring(0, 32);
    }

    private void awareInitiate(Near n) {
        // The subscribe side initiates; it needs a subscribe session, a handle, permission by call
        // mode and a free busy flag.
        if (Build.VERSION.SDK_INT < 29 || sub == null || n.subHandle == null
                || !allowed(n) || !busy.compareAndSet(false, true)) return;
        byte[] rnd = Crypto.random(8);
        // The passphrase is derived from the message just sent, so it matches what awareRespond
        // computes from the received copy.
        byte[] msg = awareSend(sub, n.subHandle, M_CONNECT, rnd, n);
        WifiAwareNetworkSpecifier spec = new WifiAwareNetworkSpecifier.Builder(
                sub, n.subHandle).setPskPassphrase(psk(msg)).build();
        requestAware(n, spec, null);
    }

    private void awareRespond(Near n, String psk) {
        // The publish side responds; any missing precondition leaves busy untouched, and the
        // initiator's request then ends by timeout.
        if (Build.VERSION.SDK_INT < 29 || pub == null || n.pubHandle == null
                || !allowed(n) || !busy.compareAndSet(false, true)) return;
        ServerSocket ss;
        try {
            // Port 0 picks a free port; accept gives up after 30 s.
            ss = new ServerSocket(0);
            ss.setSoTimeout(30_000);
        } catch (IOException e) {
            busy.set(false);
            return;
        }
        WifiAwareNetworkSpecifier spec = new WifiAwareNetworkSpecifier.Builder(
                pub, n.pubHandle).setPskPassphrase(psk).setPort(ss.getLocalPort())
                .setTransportProtocol(6).build();
        requestAware(n, spec, ss);
    }

    /**
     * Requests the Aware data path; a socket session starts once on capabilities, and the finish
     * step always unregisters, closes the server socket and frees busy.
     */
    private void requestAware(Near n, WifiAwareNetworkSpecifier spec, ServerSocket server) {
        ConnectivityManager cm = (ConnectivityManager)
                ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkRequest req = new NetworkRequest.Builder().addTransportType(
                NetworkCapabilities.TRANSPORT_WIFI_AWARE)
                .setNetworkSpecifier(spec).build();
        // Guards against a second session when capabilities change more than once on the same
        // network.
        AtomicBoolean used = new AtomicBoolean();
        // Array holder so that finish can unregister the callback created after it.
        ConnectivityManager.NetworkCallback[] cb = new ConnectivityManager.NetworkCallback[1];
        Runnable finish = () -> {
            try {
                cm.unregisterNetworkCallback(cb[0]);
            } catch (RuntimeException ignored) {
            }
            closeQuietly(server);
            busy.set(false);
        };
        cb[0] = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onCapabilitiesChanged(Network net, NetworkCapabilities caps) {
                // Responder branch: waits for the incoming socket on the server socket.
                if (server != null) {
                    // Annehmen nur von link-lokalen Adressen auf der Aware-Schnittstelle
                    LinkProperties lp = cm.getLinkProperties(net);
                    String ifname = lp == null ? null : lp.getInterfaceName();
                    if (ifname == null || !used.compareAndSet(false, true)) return;
                    ioExecutor.execute(() -> {
                        boolean ok = false;
                        try (Socket s = server.accept()) {
                            InetAddress peer = s.getInetAddress();
                            NetworkInterface here = NetworkInterface.getByInetAddress(s.getLocalAddress());
                            // The session runs only for a link-local IPv6 peer whose local address
                            // belongs to the Aware interface; any other socket is closed with ok
                            // false.
                            if (peer instanceof Inet6Address && peer.isLinkLocalAddress()
                                    && here != null && ifname.equals(here.getName()))
                                ok = link(s, n, false);
                        } catch (Exception e) {
                            Log.w(TAG, "WLAN direkt (annehmen): " + e.getMessage());
                        }
                        boolean done = ok;
                        // done is posted before finish, so the back-off is set before busy is
                        // freed.
                        handler.post(() -> done(n, done));
                        handler.post(finish);
                    });
                    return;
                }
                // Initiator branch: connects to the peer address and port carried in the transport
                // info.
                TransportInfo ti = caps.getTransportInfo();
                if (!(ti instanceof WifiAwareNetworkInfo)) return;
                Inet6Address peer = ((WifiAwareNetworkInfo) ti).getPeerIpv6Addr();
                int port = ((WifiAwareNetworkInfo) ti).getPort();
                if (peer == null || port <= 0 || !used.compareAndSet(false, true)) return;
                ioExecutor.execute(() -> {
                    boolean ok = false;
                    try (Socket s = net.getSocketFactory().createSocket()) {
                        // 10 s connect timeout on a socket bound to the Aware network.
                        s.connect(new java.net.InetSocketAddress(peer, port), 10_000);
                        ok = link(s, n, true);
                    } catch (Exception e) {
                        Log.w(TAG, "WLAN direkt (verbinden): " + e.getMessage());
                    }
                    boolean done = ok;
                    handler.post(() -> done(n, done));
                    handler.post(finish);
                });
            }

            @Override
            public void onUnavailable() {
                // Raised when the request's 30 s timeout passes without a network.
                handler.post(() -> done(n, false));
                handler.post(finish);
            }

            @Override
            public void onLost(Network net) {
                // Once a session has started, its I/O task posts done and finish itself, so a loss
                // then is ignored.
                if (used.get()) return;
                handler.post(() -> done(n, false));
                handler.post(finish);
            }
        };
        try {
            // The 30 s timeout makes onUnavailable fire if no data path forms.
            cm.requestNetwork(req, cb[0], handler, 30_000);
        } catch (RuntimeException e) {
            Log.w(TAG, "WLAN direkt: " + e.getMessage());
            closeQuietly(server);
            busy.set(false);
        }
    }

    /**
     * fromMe chooses the calling role; otherwise this side answers and reads the partner's first
     * bytes to pick the mode.
     */
    private boolean link(Socket s, Near n, boolean fromMe) throws Exception {
        Identity id = Identity.get(ctx);
        if (fromMe) {
            Peer c = contact(n);
            int mode = AdvTag.callMode(c != null, visible());
            // Mode 0 refuses, mode 2 authenticates with LanAuth first, any other mode runs a
            // WifiLink without a known peer id.
            if (mode == 0) return false;
            if (mode == 2) {
                Socket secure = LanAuth.call(id, c, s);
                if (secure == null) return false;
                return new WifiLink(ctx, secure, c.id, true).run();
            }
            WifiLink wl = new WifiLink(ctx, s, null);
            boolean ran = wl.run();
            // After an unauthenticated link, the peer id reported by WifiLink may confirm a
            // provisional neighbour.
            learned(n, wl.peer());
            return ran;
        }
        // The 6-byte opening must arrive within 15 s.
        s.setSoTimeout(15_000);
        byte[] head = new byte[6];
        new DataInputStream(s.getInputStream()).readFully(head);
        // The six bytes already consumed are handed to LanAuth.prefixed together with the socket
        // for the handshake that follows.
        Socket fixed = LanAuth.prefixed(s, head);
        // The answer mode depends on the opening bytes and on whether this device is visible.
        int mode = AdvTag.answerMode(AdvTag.plainHello(head), visible());
        if (mode == 0) return false;
        if (mode == 2) {
            Object[] got = LanAuth.answer(id, Store.get(ctx).peers(), fixed);
            if (got == null) return false;
            String pid = (String) got[1];
            // The authenticated peer id confirms a provisional neighbour.
            learned(n, pid);
            return new WifiLink(ctx, (Socket) got[0], pid, true).run();
        }
        WifiLink wl = new WifiLink(ctx, fixed, null);
        boolean ran = wl.run();
        learned(n, wl.peer());
        return ran;
    }

    private static void closeQuietly(ServerSocket s) {
        // Accepts null so callers without a server socket can use it too.
        if (s == null) return;
        try {
            s.close();
        } catch (IOException ignored) {
        }
    }

    // ================================================================ Wi-Fi Direct ===============================================================
    // Wi-Fi Direct: Das Tag steht im Bonjour-Text ("a").

    private void startP2p() {
        // The channel uses the handler's looper, so DNS-SD responses arrive on the handler thread.
        p2p = (WifiP2pManager) ctx.getSystemService(Context.WIFI_P2P_SERVICE);
        if (p2p == null) return;
        try {
            p2pCh = p2p.initialize(ctx, handler.getLooper(), null);
            p2p.addLocalService(p2pCh, p2pService(), null);
            p2p.setDnsSdResponseListeners(p2pCh, null,
                    (type, data, dev) -> {
                        // Ignores other service types and missing TXT data; a bad or missing "a"
                        // value throws and is skipped.
                        if (type == null || !type.contains(P2P_TYPE) || data == null) return;
                        try {
                            Near n = fromAdv(Base64.decode(data.get("a"), Base64.DEFAULT));
                            if (n != null) n.p2pDev = dev;
                        } catch (RuntimeException ignored) {
                        }
                    });
            // The empty DNS-SD request asks for all services; filtering happens in the listener
            // above.
            p2p.addServiceRequest(p2pCh, WifiP2pDnsSdServiceRequest.newInstance(), null);
        } catch (SecurityException e) {
            Log.w(TAG, "WLAN direkt: Erlaubnis fehlt");
            return;
        }
        p2pState = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                // Only connection changes are handled, each by querying the group info on the
                // handler thread.
                if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(i.getAction()))
                    handler.post(() -> onP2pConnection());
            }
        };
        try {
            ctx.registerReceiver(p2pState, new IntentFilter(
                    WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION));
        } catch (RuntimeException e) {
            p2pState = null;
        }
        // First discovery right after start; tickNow repeats it every 3 minutes.
        p2pDiscover();
    }

    private void p2pDiscover() {
        if (p2p == null || p2pCh == null) return;
        lastP2pDiscover = System.currentTimeMillis();
        try {
            p2p.discoverServices(p2pCh, null);
        } catch (SecurityException ignored) {
        }
    }

    private void p2pConnect(Near n) {
        // Busy is claimed here and released by p2pEnd.
        if (!busy.compareAndSet(false, true)) return;
        WifiP2pConfig cfg = new WifiP2pConfig();
        cfg.deviceAddress = n.p2pDev.deviceAddress;
        // The starting side asks for the lowest group-owner intent (0) and the other side for the
        // highest (15).
        cfg.groupOwnerIntent = iStart(n) ? 0 : 15;
        // Marks the planned partner so onP2pConnection and the timeout know which entry belongs to
        // the group.
        p2pPeer = n.id;
        try {
            p2p.connect(p2pCh, cfg, new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {
                    // kommt keine Gruppe zustande, nach 45 s aufgeben
                    handler.postDelayed(() -> {
                        // Gives up only if the attempt for this same peer is still pending after
                        // 45 s.
                        if (busy.get() && n.id.equals(p2pPeer)) p2pEnd(n, false);
                    }, 45_000);
                }

                @Override
                public void onFailure(int reason) {
                    p2pEnd(n, false);
                }
            });
        } catch (SecurityException e) {
            p2pEnd(n, false);
        }
    }

    private void onP2pConnection() {
        if (p2p == null) return;
        p2p.requestConnectionInfo(p2pCh, info -> {
            // Only formed groups with an owner address start a session.
            if (info == null || !info.groupFormed || info.groupOwnerAddress == null) return;
            String peerId = p2pPeer;
            Near n = peerId == null ? null : near.get(peerId);
            // Without a planned partner the group came from the other side, so busy must be
            // claimed here; with one, p2pConnect already holds it.
            if (n == null && !busy.compareAndSet(false, true)) return;
            p2pPeer = null;
            ioExecutor.execute(() -> p2pSession(info, n));
        });
    }

    /**
     * The client connects to the owner's address on P2P_PORT within 15 s; the owner binds that
     * address and accepts within 30 s.
     */
    private void p2pSession(WifiP2pInfo info, Near n) {
        boolean ok = false;
        try {
            if (!info.isGroupOwner) {
                try (Socket s = new Socket()) {
                    s.connect(new InetSocketAddress(info.groupOwnerAddress, P2P_PORT), 15_000);
                    // The side with a planned neighbour entry calls; the side without one answers.
                    ok = link(s, n, n != null);
                }
            } else {
                try (ServerSocket ss = new ServerSocket()) {
                    ss.setSoTimeout(30_000);
                    ss.bind(new InetSocketAddress(info.groupOwnerAddress, P2P_PORT));
                    try (Socket s = ss.accept()) {
                        ok = link(s, n, n != null);
                    }
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "WLAN direkt (Wi-Fi Direct): " + e.getMessage());
        }
        boolean done = ok;
        // Result handling runs on the handler thread, where p2pEnd removes the group and frees
        // busy.
        handler.post(() -> p2pEnd(n, done));
    }

    private void p2pEnd(Near n, boolean ok) {
        // A session without a neighbour entry has no back-off to update.
        if (n != null) done(n, ok);
        p2pPeer = null;
        try {
            // The group is removed after each session, whatever its result.
            if (p2p != null) p2p.removeGroup(p2pCh, null);
        } catch (RuntimeException ignored) {
        }
        busy.set(false);
    }

    private void stopP2p() {
        if (p2p != null && p2pCh != null) try {
            p2p.clearLocalServices(p2pCh, null);
            p2p.clearServiceRequests(p2pCh, null);
            p2p.removeGroup(p2pCh, null);
        } catch (RuntimeException ignored) {
        }
        if (p2pState != null) {
            try {
                ctx.unregisterReceiver(p2pState);
            } catch (RuntimeException ignored) {
            }
            p2pState = null;
        }
        // Channel close exists only from API 27; before that the channel is just dropped.
        if (p2pCh != null && Build.VERSION.SDK_INT >= 27) p2pCh.close();
        p2pCh = null;
        p2p = null;
    }

    /**
     * Per-neighbour state: seen, lastOk and nextTry are wall-clock milliseconds, fails ranges 0 to
     * 5, and handles or the Direct device are filled in by discovery.
     */
    private static final class Near {
        final String id;
        byte[] adv;
        boolean provisional, legacy;
        int rev;
        PeerHandle subHandle, pubHandle;    // Wi-Fi Aware
        WifiP2pDevice p2pDev;                     // Wi-Fi Direct
        long seen, lastOk, nextTry;
        int fails;

        Near(String id) {
            this.id = id;
        }
    }
}
