/*
 * Keeps a direct link to contacts over the local Wi-Fi. The device advertises itself through
 * DNS-SD under a name made of a random part plus an HMAC tag from its own public key, and it
 * browses for names whose tag matches a stored contact. tick() is the entry point: it starts or
 * stops everything depending on conditions, renews the name, runs discovery in short bursts, drops
 * stale sightings and picks at most one contact per tick to resolve and connect. Control state
 * changes on one handler thread. Outgoing and incoming sockets run on a small pool, are
 * authenticated by LanAuth and handed to WifiLink, and each outcome feeds a per-contact backoff
 * record.
 */
package de.brivoto.nahbar;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Interne WLAN-Vermittlung: Die Geräte melden und finden sich per mDNS
 * innerhalb des WLAN und erkennen sich am Tag im Dienstnamen.
 *
 * Gedrosselt: kurz suchen, früh abbrechen, nur verbinden wenn etwas
 * ansteht, fehlgeschlagenes ruht länger.
 */
final class LanMesh {

    /**
     * Registration and discovery both use this type, so contacts are told apart only by the
     * service name.
     */
    static final String TYPE = "_http._tcp";
    private static final String TAG = "Rangr";
    /**
     * Discovery starts once SEARCH_EVERY has passed since searchAt and is stopped by the first
     * tick after SEARCH_FOR. For example, a search started at t=0 stops at about 30 s and restarts
     * after 120 s.
     */
    private static final long SEARCH_EVERY = 120_000;
    private static final long SEARCH_FOR = 30_000;
    /**
     * Each register() draws a new random part, so the advertised name changes at least this often.
     */
    private static final long ROTATE_MS = 15 * 60_000; // neuer Name in Abständen
    private static final long FORGET_AFTER = 300_000; // so lange ungesehen, dann vergessen

    private static LanMesh inst;

    /**
     * Holds the application context so the singleton does not keep an Activity alive.
     */
    static synchronized LanMesh get(Context c) {
        if (inst == null) inst = new LanMesh(c.getApplicationContext());
        return inst;
    }

    /** Ist ein Mitglied hier vor Ort (soeben gesehen)? */
    boolean has(String id) {
        // Unlike reachable(), this ignores whether the mesh is running and how often connecting
        // failed; it only needs a sighting within the last 180 s.
        Near n = near.get(id);
        return n != null && System.currentTimeMillis() - n.seen < 180_000;
    }

    private final Context ctx;
    private final Handler h;
    /**
     * Outgoing connects and served incoming links share these two threads, and each WifiLink run
     * occupies one for its whole length.
     */
    private final ExecutorService io = Executors.newFixedThreadPool(2);
    /**
     * At most one outgoing resolve-or-connect may be in flight. It is set in resolveAndConnect and
     * cleared through the handler once that attempt ends.
     */
    private final AtomicBoolean busy = new AtomicBoolean();
    private WifiManager.MulticastLock lock;
    private final Map<String, Near> near = new ConcurrentHashMap<>();

    /**
     * Changed only on the handler thread.
     */
    private boolean running, resolving;
    /**
     * Written by register() and again by the registration callback if the service name comes back
     * changed; found() reads it to skip our own advertisement.
     */
    private volatile String myName;
    private long regAt, searchAt, lastTick;
    private NsdManager nsd;
    private NsdManager.RegistrationListener reg;
    private NsdManager.DiscoveryListener disc;
    private ServerSocket server;

    private LanMesh(Context c) {
        ctx = c;
        // The dedicated looper serializes every state change posted through h.
        HandlerThread t = new HandlerThread("wlan-intern");
        t.start();
        h = new Handler(t.getLooper());
    }

    /**
     * Die WLAN-Verbindung unter allen Netzen finden – nicht nur
     * das Standard-Netz.
     */
    private Network wifiNetwork() {
        // Returns the first network with Wi-Fi transport even when it is not the default, or null
        // if there is none or the lookup throws.
        try {
            ConnectivityManager cm = (ConnectivityManager)
                    ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return null;
            for (Network n : cm.getAllNetworks()) {
                NetworkCapabilities nc = cm.getNetworkCapabilities(n);
                if (nc != null && nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
                    return n;
            }
        } catch (RuntimeException ignored) {}
        return null;
    }

    // Hat das aktive Netz geprüftes Internet? Im Zweifel (Fehler) ja.
    private boolean internet() {
        // A missing active network or missing capabilities count as no internet, which lets
        // shouldRun() start the mesh.
        try {
            ConnectivityManager cm = (ConnectivityManager)
                    ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network n = cm == null ? null : cm.getActiveNetwork();
            NetworkCapabilities c = n == null ? null : cm.getNetworkCapabilities(n);
            return c != null && c.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        } catch (RuntimeException e) { return true; }
    }

    /**
     * Evaluated on every tick, so a change in any condition starts or stops the mesh on the next
     * tick.
     */
    private boolean shouldRun() {
        // nur mit WLAN und ohne Postfach – und wenn eingeschaltet
        // oder kein Internet da ist
        return Identity.get(ctx).onboarded()
                && !Mailbox.on(ctx)
                && wifiNetwork() != null
                && (WifiMesh.switchedOn(ctx) || !internet());
    }

    /** Gerade ein Mitglied sichtbar und nicht wiederholt gescheitert? */
    boolean reachable(String id) {
        Near n = near.get(id);
        // Two consecutive failures make a contact unreachable until a successful link in done()
        // resets fails.
        return running && n != null
                && System.currentTimeMillis() - n.seen < 180_000
                && n.fails < 2;
    }

    // === Steuerung (alles auf einem Faden) ===

    void tick() { h.post(this::tickNow); }
    /**
     * Both post to the handler, so they may be called from any thread.
     */
    void stop() { h.post(this::stopNow); }

    private void tickNow() {
        try {
        boolean want = shouldRun();
        if (want && !running) startNow();
        else if (!want && running) stopNow();
        if (!running) return;

        long now = System.currentTimeMillis();
        // startNow() and stopNow() above run on every tick; only the periodic work below is
        // throttled to once every 5 s.
        if (now - lastTick < 5_000) return; // Türen nicht einrennen
        lastTick = now;

        // den eigenen Namen regelmäßig erneuern
        if (now - regAt > ROTATE_MS) register();

        // lange genug gesucht? Ergebnisse bleiben, Suche geht aus
        if (disc == null && now - searchAt > SEARCH_EVERY) startSearch();
        else if (disc != null && now - searchAt > SEARCH_FOR) stopSearch();

        // älteres vergessen, dann ein Mitglied das gerade dran ist
        for (Iterator<Near> it = near.values().iterator(); it.hasNext(); ) {
            // The iterator of a ConcurrentHashMap view supports remove while values are read.
            Near n = it.next();
            if (now - n.seen > FORGET_AFTER) { it.remove(); continue; }
            if (now >= n.nextTry && !busy.get() && !resolving && wants(n)) {
                // Pushes the next attempt 60 s out before starting, so a resolve that never
                // reports back is not retried sooner; done() overwrites this later.
                n.nextTry = now + 60_000;
                resolveAndConnect(n);
                // Only one attempt starts per tick, and entries after this one are not checked for
                // expiry until a later tick.
                return; // eins nach dem anderen
            }
        }
        } catch (RuntimeException e) {
            // Catches the exception so a failing tick does not end the handler thread.
            Log.w(TAG, "WLAN intern: " + e.getMessage());
        }
    }

    // === Start / Stopp ===

    private void startNow() {
        nsd = (NsdManager) ctx.getSystemService(Context.NSD_SERVICE);
        if (nsd == null) return;
        // Port 0 lets the system pick a free port. On failure running stays false, so the next
        // tick tries again.
        try { server = new ServerSocket(0); }
        catch (IOException e) { return; }
        running = true;
        // The loop is tied to this particular socket, so it ends when that socket closes, even if
        // server is replaced later.
        final ServerSocket mine = server;
        Thread t = new Thread(() -> acceptLoop(mine), "wlan-intern-annehmen");
        t.setDaemon(true);
        t.start();
        register();
        // Because startNow() runs before the throttle check, discovery may begin within this same
        // tick.
        searchAt = 0; // sofort nach Nahen schauen
        Log.i(TAG, "WLAN intern an");
    }

    private void stopNow() {
        if (!running) return;
        running = false;
        stopSearch();
        unregister();
        try { if (server != null) server.close(); } catch (IOException ignored) {}
        server = null;
        // Clearing the sightings drops all backoff state, so after a restart every contact starts
        // with zero failures.
        near.clear();
        // A pending timeout or resolve callback then sees resolving false and does nothing, so
        // busy is released here instead. A connect already running on the pool still clears busy
        // itself when it finishes.
        if (resolving) busy.set(false);
        resolving = false;
        Log.i(TAG, "WLAN intern aus");
    }

    // === Ob sich das Verbinden lohnt ===

    private boolean wants(Near n) {
        Store s = Store.get(ctx);
        Peer p = s.peer(n.id);
        // A contact without a public key, or a blocked one, is never contacted, whatever is
        // pending.
        if (p == null || p.pub == null || p.blocked) return false;
        // etwas wartet
        if (!s.pendingMsgs(n.id).isEmpty()) return true;
        // Weitergereichtes für diesen Kontakt
        if (Relay.hasFor(ctx, n.id, 524335)) return true;
        // Weitertragen: höchstens alle fünf Minuten
        return Relay.enabledCarry(ctx)
                && System.currentTimeMillis() - n.lastOk > 5 * 60_000;
    }

    /**
     * Success waits 20 s. A failure waits 60 s × 2^min(fails,3), with fails capped at 5: 120 s
     * after the first, 240 s after the second and 480 s from the third on.
     */
    private void done(Near n, boolean ok) {
        long now = System.currentTimeMillis();
        if (ok) { n.fails = 0; n.lastOk = now; n.nextTry = now + 20_000; }
        else { n.fails = Math.min(n.fails + 1, 5); n.nextTry = now + 60_000 * (1L << Math.min(n.fails, 3)); }
    }

    // === Dienstname: Zufallsteil plus HMAC-Tag, an dem Kontakte uns erkennen ===

    private static String name(byte[] shortId, byte[] tagKey) {
        // Produces 16 hex characters for the 8-byte random part followed by 16 for the first 8
        // HMAC bytes, which is the 32-character shape found() accepts.
        return Crypto.hex(shortId) + Crypto.hex(Arrays.copyOf(LanAuth.hmac(tagKey, new byte[][]{shortId}), 8));
    }

    private void register() {
        // Drops the previous registration, so only one name is advertised at a time.
        unregister();
        // Set before the early return, so a missing NsdManager or socket does not trigger a retry
        // on every tick.
        regAt = System.currentTimeMillis();
        if (nsd == null || server == null) return;
        Identity me = Identity.get(ctx);
        String n = name(Crypto.random(8), LanAuth.tagKey(me.pub));
        NsdServiceInfo si = new NsdServiceInfo();
        si.setServiceName(n);
        si.setServiceType(TYPE);
        si.setPort(server.getLocalPort());
        myName = n;
        NsdManager.RegistrationListener l = new NsdManager.RegistrationListener() {
            @Override public void onServiceRegistered(NsdServiceInfo info) { myName = info.getServiceName(); }
            @Override public void onRegistrationFailed(NsdServiceInfo i, int code) { Log.w(TAG, "WLAN intern: Anmeldung fehlgeschlagen " + code); }
            @Override public void onServiceUnregistered(NsdServiceInfo i) {}
            @Override public void onUnregistrationFailed(NsdServiceInfo i, int c) {}
        };
        reg = l;
        // If registering throws, reg is cleared so unregister() does not try to remove it.
        try { nsd.registerService(si, NsdManager.PROTOCOL_DNS_SD, l); }
        catch (RuntimeException e) { reg = null; }
    }

    private void unregister() {
        if (nsd != null && reg != null) try { nsd.unregisterService(reg); } catch (RuntimeException ignored) {}
        reg = null;
    }

    // === Suche ===

    private void startSearch() {
        if (nsd == null) return;
        searchAt = System.currentTimeMillis();
        try {
            WifiManager wm = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
            // Receiving multicast DNS replies needs this lock. It is not reference-counted, so the
            // single release in releaseLock() frees it.
            if (wm != null && lock == null) {
                lock = wm.createMulticastLock("wlan-intern");
                lock.setReferenceCounted(false);
                lock.acquire();
            }
        } catch (RuntimeException e) { lock = null; }

        NsdManager.DiscoveryListener l = new NsdManager.DiscoveryListener() {
            @Override public void onStartDiscoveryFailed(String t, int c) {
                // Callbacks arrive off the handler thread, so state changes are posted back to h.
                h.post(() -> { disc = null; releaseLock(); });
            }
            @Override public void onStopDiscoveryFailed(String t, int c) {}
            @Override public void onDiscoveryStarted(String t) {}
            @Override public void onDiscoveryStopped(String t) {}
            @Override public void onServiceLost(NsdServiceInfo info) {}
            @Override public void onServiceFound(final NsdServiceInfo info) {
                h.post(() -> found(info));
            }
        };
        disc = l;
        try { nsd.discoverServices(TYPE, NsdManager.PROTOCOL_DNS_SD, l); }
        catch (RuntimeException e) { disc = null; releaseLock(); }
    }

    private void stopSearch() {
        if (nsd != null && disc != null) try { nsd.stopServiceDiscovery(disc); } catch (RuntimeException ignored) {}
        disc = null;
        releaseLock();
    }

    private void releaseLock() {
        try { if (lock != null && lock.isHeld()) lock.release(); } catch (RuntimeException ignored) {}
        lock = null;
    }

    private void found(NsdServiceInfo info) {
        if (!running || info == null) return;
        String nm = info.getServiceName();
        // Skips our own advertisement and any name that is not exactly 32 lowercase hex
        // characters.
        if (nm == null || nm.equals(myName) || !nm.matches("[0-9a-f]{32}")) return;
        byte[] shortId = Crypto.unhex(nm.substring(0, 16));
        String tag = nm.substring(16);
        // Recomputes each contact's expected tag for the random part, so the work grows with the
        // number of contacts; the first match wins.
        for (Peer p : Store.get(ctx).peers()) {
            if (p.pub == null || p.blocked) continue;
            byte[] exp = Arrays.copyOf(LanAuth.hmac(LanAuth.tagKey(p.pub), new byte[][]{shortId}), 8);
            if (!Crypto.hex(exp).equals(tag)) continue;
            Near n = near.get(p.id);
            if (n == null) { n = new Near(p.id); near.put(p.id, n); }
            // A newly seen contact, or one advertising a new name, becomes due at once instead of
            // waiting out its backoff.
            if (n.svc == null || !nm.equals(n.svc.getServiceName())) n.nextTry = 0;
            n.svc = info;
            n.seen = System.currentTimeMillis();
            return;
        }
    }

    // === Auflösen, dann verbinden – eines nach dem anderen ===

    private void resolveAndConnect(final Near n) {
        // compareAndSet lets only one attempt proceed even if called twice.
        if (nsd == null || n.svc == null || !busy.compareAndSet(false, true)) return;
        resolving = true;
        // Whichever of timeout, failure or success runs first clears resolving; the others then
        // return without calling done() a second time.
        final Runnable timeout = () -> {
            if (!resolving) return;
            resolving = false;
            busy.set(false);
            done(n, false);
        };
        h.postDelayed(timeout, 15_000);
        try {
            nsd.resolveService(n.svc, new NsdManager.ResolveListener() {
                @Override public void onResolveFailed(NsdServiceInfo info, int code) {
                    h.post(() -> {
                        if (!resolving) return;
                        h.removeCallbacks(timeout);
                        resolving = false;
                        busy.set(false);
                        done(n, false);
                    });
                }
                @Override public void onServiceResolved(NsdServiceInfo info) {
                    h.post(() -> {
                        if (!resolving) return;
                        h.removeCallbacks(timeout);
                        resolving = false;
                        InetAddress host = info.getHost();
                        int port = info.getPort();
                        // Addresses that LanAuth.local rejects are treated like a failed resolve.
                        if (host == null || port <= 0 || !LanAuth.local(host)) {
                            busy.set(false);
                            done(n, false);
                            return;
                        }
                        // The Wi-Fi network is looked up on the handler before the blocking
                        // connect moves to the pool.
                        final Network wifi = wifiNetwork();
                        io.execute(() -> connect(n, wifi, host, port));
                    });
                }
            });
        } catch (RuntimeException e) {
            // A throwing resolveService records no failure, so only the 60 s nextTry set in
            // tickNow delays the next attempt.
            h.removeCallbacks(timeout);
            resolving = false;
            busy.set(false);
        }
    }

    private void connect(Near n, Network wifi, InetAddress host, int port) {
        boolean ok = false;
        Socket s = null;
        try {
            Store st = Store.get(ctx);
            Peer p = st.peer(n.id);
            if (p != null && p.pub != null && !p.blocked) {
                // über das WLAN binden – sonst reden wir doch noch über fremdes Netz
                s = (wifi != null) ? wifi.getSocketFactory().createSocket() : new Socket();
                s.connect(new InetSocketAddress(host, port), 10_000);
                Identity me = Identity.get(ctx);
                // A null result means the handshake failed; ok stays false and done() records a
                // failure.
                Socket authed = LanAuth.call(me, p, s);
                if (authed != null) {
                    ok = new WifiLink(ctx, authed, n.id, true).run();
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "WLAN intern (verbinden): " + e.getMessage());
        } finally {
            // The raw socket is closed in all cases, including after WifiLink has finished with
            // the authenticated one.
            LanAuth.close(s);
        }
        final boolean result = ok;
        // The outcome is recorded and busy released on the handler, keeping Near updates on one
        // thread.
        h.post(() -> { done(n, result); busy.set(false); });
    }

    // === Annehmen ===

    private void acceptLoop(ServerSocket mine) {
        // stopNow() closes the socket, accept() then throws, and the loop returns.
        while (!mine.isClosed()) {
            final Socket s;
            try { s = mine.accept(); }
            catch (IOException e) { return; }
            if (!LanAuth.local(s.getInetAddress())) { LanAuth.close(s); continue; }
            // If the pool refuses the task, the accepted socket is closed here so it is not
            // leaked.
            try { io.execute(() -> serve(s)); }
            catch (RuntimeException e) { LanAuth.close(s); }
        }
    }

    private void serve(Socket s) {
        try {
            List<Peer> peers = Store.get(ctx).peers();
            // Returns null on failure; otherwise element 0 is the authenticated socket and element
            // 1 is the contact id.
            Object[] auth = LanAuth.answer(Identity.get(ctx), peers, s);
            if (auth == null) return;
            String peerId = (String) auth[1];
            boolean ok = new WifiLink(ctx, (Socket) auth[0], peerId, true).run();
            Near n = near.get(peerId);
            // Only a successful incoming link updates an existing sighting, so failed incoming
            // links never count against a contact.
            if (n != null && ok) h.post(() -> done(n, true));
        } catch (Exception e) {
            Log.w(TAG, "WLAN intern (annehmen): " + e.getMessage());
        } finally {
            LanAuth.close(s);
        }
    }

    /**
     * Per-contact record of the last service seen, when it was seen, when it may next be tried,
     * the time of its last success and its failure count.
     */
    private static final class Near {
        final String id;
        NsdServiceInfo svc;
        long nextTry, seen, lastOk;
        int fails;
        Near(String id) { this.id = id; }
    }
}
