/*
 * Runs the app's Bluetooth LE presence and delivery layer as one shared instance. It advertises a
 * rotating tag, scans for other devices' tags and resolves them into known peer ids or provisional
 * tokens. The results are kept in a live map with a smoothed signal strength. A periodic tick on a
 * private HandlerThread prunes that map, updates the store, switches the power-saving scan bursts
 * on and off and drives relaying. Neighbour work (profile fetch, message flush, relay, hotspot
 * offer) goes into a deduplicated priority queue that a separate worker thread drains over client
 * GATT links. A GATT server answers chunked profile reads and accepts inbox writes, and start()
 * must run before any of this is active.
 */
package de.brivoto.nahbar;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

/**
 * Bluetooth-LE-Schicht: Advertising, Scan, GATT-Server und Aufträge an Nachbarn in Reichweite.
 */
final class BleEngine {

    /**
     * Radio states. setState reports only real changes, and only startRadio sets ST_RUNNING.
     */
    static final int ST_OFF = 0, ST_NO_PERM = 1, ST_BT_OFF = 2, ST_UNSUPPORTED = 3, ST_RUNNING = 4;
    /** wie lange ein Nachbar als "in der Nähe" gilt, ohne dass sich sein Funksignal zeigt */
    static final long LIVE_MS = 35_000;
    /**
     * Window used in power-saving mode, where scans run only in short bursts, so a neighbour is
     * not dropped between bursts.
     */
    static final long LIVE_SAVE_MS = 80_000;

    /** Im Akku-Sparmodus gilt ein Nachbar länger als in Reichweite. */
    static long liveMs() { return saving ? LIVE_SAVE_MS : LIVE_MS; }

    static boolean saving() { return saving; }

    static final long KEEP_MS = 30 * 60_000;

    private static final String TAG = "Rangr";

    /** Auftrag an den Arbeiter. Kleinere Sorte zuerst, sonst in Reihenfolge des Eintreffens. */
    private static final class Job implements Comparable<Job> {
        /**
         * Kind numbers double as priorities: compareTo orders by kind first, so a queued FLUSH is
         * always taken before any FETCH, RELAY or HOTSPOT job.
         */
        static final int FLUSH = 0, FETCH = 1, RELAY = 2, HOTSPOT = 3;
        /**
         * One counter shared by all jobs, so seq gives arrival order across the whole process;
         * e.g. two FETCH jobs with seq 5 and 9 run as 5 then 9.
         */
        private static final AtomicLong SEQ = new AtomicLong();
        final int kind;
        final String peer;
        final long seq = SEQ.incrementAndGet();
        Job(int kind, String peer) { this.kind = kind; this.peer = peer; }
        /**
         * Deduplication key, e.g. FETCH for peer "ab" gives "1:ab"; while that key sits in the
         * queued set a second identical job is not added.
         */
        String key() { return kind + ":" + peer; }
        @Override public int compareTo(Job o) {
            // Equal kinds fall back to seq, so jobs of one kind run first in, first out.
            return kind != o.kind ? Integer.compare(kind, o.kind) : Long.compare(seq, o.seq);
        }
    }

    /** Ein Nachbar in Reichweite mit seinem aktuellen Funkzustand. */
    static final class Live {
        /** Funksignal. Der Scanner schreibt, andere Threads lesen: darum flüchtig. */
        volatile float rssi = Float.NaN;
        /**
         * Last device seen advertising this tag; the worker connects to it and idForAddress
         * matches incoming server connections against it.
         */
        volatile BluetoothDevice device;
        /**
         * Set by onAdv. Compared with liveMs() to decide "in range" and with 180 s in the tick to
         * drop the entry.
         */
        volatile long lastSeen;
        /** Ankündigungsdaten, solange der Eintrag vorläufig ist */
        volatile byte[] adv;
        /** Profilrevision aus der Ankündigung */
        volatile int advRev = -1;
        /** ab wann das Profil wieder abgeholt werden darf */
        long fetchAfter;
        /** ab wann Nachrichten wieder zugestellt werden dürfen */
        long flushAfter;
        /** ab wann ihm wieder Fremdpost übergeben werden darf */
        long relayAfter;
        /**
         * Consecutive job failures, capped at 8 and reset to 0 after any successful job; the
         * worker multiplies it by 3 s for the back-off.
         */
        int fails;
    }

    /**
     * Created lazily in get() under the class lock.
     */
    private static BleEngine instance;
    /** Akku-Sparmodus, vom Takt gesetzt */
    private static volatile boolean saving;

    /**
     * Always the application context, as set by get().
     */
    private final Context ctx;
    private final BluetoothManager btManager;
    /**
     * All posted work (tick, scan results, radio and foreground changes) runs serially on this
     * thread's looper.
     */
    private final HandlerThread thread;
    private final Handler handler;

    /**
     * Volatile because state() and statusLine() read it from other threads while the handler
     * thread writes it.
     */
    private volatile int state = ST_OFF;
    private volatile BluetoothGattServer server;
    private volatile boolean advertising;
    /**
     * 0 after a successful start, otherwise the advertiser's error code, or -1 when
     * startAdvertising threw.
     */
    private volatile int advError;

    /**
     * Keyed by resolved peer id, or by a provisional token until fetch and rekey replace it. The
     * handler thread writes it; the worker and server callbacks read it concurrently.
     */
    private final Map<String, Live> live = new ConcurrentHashMap<>();
    /** Ankündigungen, die wir noch nicht einem gespeicherten Peer zuordnen konnten */
    private final Set<String> provisionalIds = ConcurrentHashMap.newKeySet();
    /** Zuordnung von Ankündigungen, für die aktuelle Identität angelegt */
    private final AdvTag.Resolver resolver() {
        // Rebuilds the resolver whenever the local identity id differs from the one it was built
        // for, so tags learned under another identity are not reused.
        Identity id = Identity.get(ctx);
        if (resolver == null || !id.id.equals(resolverOwner)) {
            resolver = new AdvTag.Resolver(id.id, id.pub);
            resolverOwner = id.id;
        }
        return resolver;
    }
    private final AdvTag.Own ownAdv = new AdvTag.Own();
    private AdvTag.Resolver resolver;
    private String resolverOwner;
    /**
     * Each call returns a supplier that reads the stored peers at the moment it is invoked; peers
     * without a public key are left out.
     */
    private AdvTag.Keys keys() {
        return () -> {
            List<Map.Entry<String, byte[]>> out = new ArrayList<>();
            for (Peer p : Store.get(ctx).peers()) if (p.pub != null)
                out.add(new AbstractMap.SimpleEntry<>(p.id, p.pub));
            return out;
        };
    }
    /** Aufträge an den GATT-Arbeiter */
    private final PriorityBlockingQueue<Job> jobs = new PriorityBlockingQueue<>();
    /**
     * Holds the key of every job waiting in the queue. The worker removes a key when it takes the
     * job, so the same job can be queued again while the previous one is still running.
     */
    private final Set<String> queued = ConcurrentHashMap.newKeySet();
    /**
     * The loop exits once this field no longer points at its own thread, so a stop followed by a
     * start retires the old worker even if it is still inside a poll.
     */
    private volatile Thread worker;
    private volatile boolean workerRun;
    /**
     * Touched only from the worker thread, through linkTo and closeLink.
     */
    private GattLink link;

    /** eigenes Profil und Foto, zwischengespeichert für Leseanfragen am GATT-Server */
    private byte[] blobProfile, blobPhoto;
    /**
     * Revision of the cached blobs; stop and onProfileChanged set it to -1 to invalidate the
     * cache, under the object lock that blob() also takes.
     */
    private int blobRev = -1;
    private String blobOwner;

    /**
     * Per device address: {blob kind, chunk index} from the last write to CH_REQ. Subsequent
     * CH_DATA reads by that device serve that chunk.
     */
    private final Map<String, int[]> dataReq = new ConcurrentHashMap<>();
    /**
     * Negotiated MTU per address; reads fall back to 23 when none was reported.
     */
    private final Map<String, Integer> mtus = new ConcurrentHashMap<>();
    /**
     * Prepared-write buffers keyed "address|characteristic-uuid", limited to 4096 bytes each and
     * emptied by onExecuteWrite or a disconnect.
     */
    private final Map<String, ByteArrayOutputStream> prepared = new ConcurrentHashMap<>();

    private ScanCallback scanCb;
    private AdvertiseCallback advCb;
    /**
     * Handler-thread flags: enabled between start and stop, receiverOn guards double registration,
     * pendingFg is the last requested foreground value.
     */
    private boolean enabled, foreground, receiverOn, pendingFg;
    private long lastPersist;

    /**
     * Debounced foreground switch, run 1.5 s after the last setForeground. If the value ended
     * where it started, nothing happens. Entering the foreground ends saving mode and cancels a
     * pending burst stop. Scan and advertising restart so they pick up the new low-latency or
     * low-power modes.
     */
    private final Runnable applyFg = () -> {
        if (foreground == pendingFg) return;
        foreground = pendingFg;
        if (foreground) { saving = false; cancelBurst(); }
        if (state == ST_RUNNING) { startScan(); startAdvertising(); }
    };

    /**
     * onReceive runs outside the handler thread; the state is read there and the work is reposted,
     * so radio changes are serialised with scanning and the tick.
     */
    private final BroadcastReceiver btReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context c, Intent intent) {
            int btState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
            handler.post(() -> {
                // Bluetooth came back on: the server, scan and advertising are rebuilt if the
                // engine is enabled.
                if (btState == BluetoothAdapter.STATE_ON) startRadio();
                else if (btState == BluetoothAdapter.STATE_TURNING_OFF || btState == BluetoothAdapter.STATE_OFF) {
                    stopRadio();
                    // Reported only while enabled, so the ST_OFF set by stop() is not overwritten.
                    if (enabled) setState(ST_BT_OFF);
                }
            });
        }
    };

    /**
     * Ends a 15 s scan burst, but only if the engine is still enabled, in saving mode and in the
     * background.
     */
    private final Runnable burstStop = () -> { if (saving && !foreground && enabled) stopScan(); };

    /** Periodischer Takt: Nachbarn pflegen, Aufträge anstoßen, Status aktualisieren. */
    private final Runnable tick = new Runnable() {
        // Steps are in order: prune and update live entries, queue jobs, rotate the advert, adjust
        // saving mode, persist, relay, tick the other transports, update the notification, then
        // reschedule itself.
        @Override public void run() {
            if (!enabled) return;
            long now = System.currentTimeMillis();
            Store st = Store.get(ctx);
            boolean encounterOn = Identity.get(ctx).encounterOn();
            Iterator<Map.Entry<String, Live>> it = live.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, Live> e = it.next();
                Live l = e.getValue();
                // Three minutes without a sighting removes the neighbour entirely, including its
                // provisional token.
                if (now - l.lastSeen > 180_000) {
                    it.remove();
                    provisionalIds.remove(e.getKey());
                    continue;
                }
                // A provisional key is a token, not a peer id, so it is not written to the store.
                // It still gets a job so the profile can be fetched and the token resolved.
                if (provisionalIds.contains(e.getKey())) {
                    if (now - l.lastSeen < liveMs()) maybeEnqueue(e.getKey(), l);
                    continue;
                }
                // Known entries are written to the store on every tick while they remain in the
                // map, even after they leave the live window.
                st.touch(e.getKey(), l.lastSeen, meters(l.rssi));
                if (now - l.lastSeen < liveMs()) {
                    maybeEnqueue(e.getKey(), l);
                    Peer p = st.peer(e.getKey());
                    // Encounters are only recorded for stored, unblocked peers and when the
                    // feature is on. A runtime failure there is swallowed so the rest of the tick
                    // still runs.
                    if (p != null && !p.blocked && encounterOn) {
                        try { Encounters.seen(ctx, e.getKey(), l.lastSeen); } catch (RuntimeException ignored) {}
                    }
                }
            }
            // Keeps the provisional set a subset of the live map's keys.
            provisionalIds.retainAll(live.keySet());
            resolver().prune(now);
            // Restarting advertising calls newAdv, which renews and rebuilds the payload when the
            // own tag is due.
            if (state == ST_RUNNING && advCb != null && ownAdv.due(now)) startAdvertising();
            // Saving mode applies only in the background and only when Power reports saving.
            boolean save = !foreground && Power.saving(ctx);
            if (save != saving) {
                saving = save;
                // Leaving saving mode restarts a continuous scan, because burstStop may have
                // stopped the last one.
                if (!save && state == ST_RUNNING) startScan();
            }
            // Im Sparmodus nur kurze Scan-Stöße
            if (saving && state == ST_RUNNING) {
                // Each tick starts a scan and schedules its stop 15 s later. With the 60 s saving
                // period this scans about 15 s per minute.
                startScan();
                handler.removeCallbacks(burstStop);
                handler.postDelayed(burstStop, 15_000);
            }
            // Sightings are persisted on every foreground tick, otherwise at most every two
            // minutes.
            if (foreground || now - lastPersist >= 120_000) {
                st.persistSeen();
                lastPersist = now;
            }
            relayTick();
            WifiMesh.get(ctx).tick();
            LanMesh.get(ctx).tick();
            HotspotLink.get(ctx).tick();
            try { Safety.tick(ctx); } catch (RuntimeException ignored) {}
            Notif.updateService(ctx, statusLine());
            Bus.post();
            // Next tick after 10 s in the foreground, 60 s in saving mode and 30 s otherwise.
            handler.postDelayed(this, foreground ? 10_000 : saving ? 60_000 : 30_000);
        }
    };

    private void cancelBurst() {
        handler.removeCallbacks(burstStop);
    }

    private BleEngine(Context c) {
        ctx = c;
        btManager = (BluetoothManager) c.getSystemService(Context.BLUETOOTH_SERVICE);
        thread = new HandlerThread("nahbar-ble");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    /**
     * Keeps the application context, so the singleton holds no reference to an Activity.
     */
    static synchronized BleEngine get(Context c) {
        if (instance == null) instance = new BleEngine(c.getApplicationContext());
        return instance;
    }

    /** Startet Funk, Arbeiter und Takt; im Postfach-Modus wird stattdessen gestoppt. */
    void start() {
        // In mailbox mode a start request turns everything off instead.
        if (Mailbox.on(ctx)) { stop(); return; }
        handler.post(() -> {
            // Only the first start registers the receiver, launches the worker and schedules the
            // first tick 3 s later. Repeated calls just retry startRadio, e.g. after a permission
            // was granted.
            if (!enabled) {
                enabled = true;
                registerReceiver();
                startWorker();
                handler.removeCallbacks(tick);
                handler.postDelayed(tick, 3_000);
            }
            startRadio();
        });
    }

    /** Alles anhalten. Profil und Nachrichten bleiben, die Liste der Nachbarn wird geleert. */
    void stop() {
        // The other transports are stopped right away on the calling thread; the BLE teardown is
        // posted to the handler thread.
        WifiMesh.get(ctx).stop();
        LanMesh.get(ctx).stop();
        HotspotLink.get(ctx).stop();
        handler.post(() -> {
            enabled = false;
            handler.removeCallbacks(tick);
            handler.removeCallbacks(burstStop);
            // Sightings are saved before the live map is cleared, and a failure does not prevent
            // the teardown.
            try { Store.get(ctx).persistSeen(); } catch (RuntimeException ignored) {}
            stopRadio();
            stopWorker();
            unregisterReceiver();
            synchronized (BleEngine.this) { blobRev = -1; blobOwner = null; }
            live.clear();
            setState(ST_OFF);
        });
    }

    /** Vordergrund-Wechsel, leicht verzögert angewandt. Den Sparmodus setzt der Takt. */
    void setForeground(boolean fg) {
        // Only records the request; applyFg applies it after 1.5 s, and each new call restarts
        // that delay.
        handler.post(() -> {
            pendingFg = fg;
            handler.removeCallbacks(applyFg);
            handler.postDelayed(applyFg, 1500);
        });
    }

    /** Die eigene Visitenkarte hat sich geändert: andere Kontakte sollen das mitbekommen. */
    void onProfileChanged() {
        // Invalidating the blob cache makes the next read serve the new profile. Re-advertising
        // puts the new revision into the tag, and neighbours whose stored revision differs then
        // fetch again.
        WifiMesh.get(ctx).onProfileChanged();
        handler.post(() -> {
            synchronized (BleEngine.this) { blobRev = -1; }
            if (state == ST_RUNNING) startAdvertising();
            Bus.post();
        });
        NetEngine.get(ctx).kick();
    }

    int state() { return state; }
    boolean advertising() { return advertising; }
    int advError() { return advError; }

    Live live(String peerId) { return live.get(peerId); }
    List<String> liveIds() { return new ArrayList<>(live.keySet()); }

    /**
     * True only for an entry seen within the current live window; the entry may still exist for up
     * to three minutes after that.
     */
    boolean isLive(String peerId) {
        Live l = live.get(peerId);
        return l != null && System.currentTimeMillis() - l.lastSeen < liveMs();
    }

    /** Grobe Entfernung in Metern aus dem Funksignal, oder -1. */
    float distance(String peerId) {
        Live l = live.get(peerId);
        return l == null ? -1 : meters(l.rssi);
    }

    /**
     * Counts unknown and provisional entries too; only entries whose stored peer is blocked are
     * excluded.
     */
    int liveCount() {
        long now = System.currentTimeMillis();
        Store st = Store.get(ctx);
        int n = 0;
        for (Map.Entry<String, Live> e : live.entrySet()) {
            Peer p = st.peer(e.getKey());
            if (now - e.getValue().lastSeen < liveMs() && (p == null || !p.blocked)) n++;
        }
        return n;
    }

    /**
     * Log-distance estimate assuming -60 dBm at 1 m and a path-loss exponent of 2.2. E.g. rssi -82
     * gives 10^((-60+82)/22) = 10 m, rssi -60 gives 1 m, and NaN gives -1.
     */
    static float meters(float rssi) {
        if (Float.isNaN(rssi)) return -1;
        double n = 2.2, measured = -60, d0 = 1.0;
        return (float) (d0 * Math.pow(10, (measured - rssi) / (10 * n)));
    }

    // ==== Senden ====

    void queue(Msg m) {
        // Stores the message, wakes the network engine and, for kinds sent over BLE, nudges live
        // recipients to flush.
        Store st = Store.get(ctx);
        List<String> targets = new ArrayList<>();
        if (m.isGroup()) {
            Group g = st.groupOf(m.peer);
            if (g != null)
                targets.addAll(g.others(Identity.get(ctx).id));
            // Gruppe ohne andere Mitglieder: Nachricht gleich als fehlgeschlagen markieren
            if (targets.isEmpty()) m.state = Msg.FAILED;
            // Per-member outgoing entries are added only when the insert returned a row and there
            // are targets.
            long row = st.addMsg(m);
            if (row >= 0 && !targets.isEmpty()) st.addGroupOut(m, targets);
        } else { targets.add(m.peer); st.addMsg(m); }
        Bus.post();
        NetEngine.get(ctx).kick();
        // Video and file messages are never sent over BLE, so no flush is triggered for them.
        if (m.kind == Msg.KIND_VIDEO || m.kind == Msg.KIND_FILE) return;
        // Clearing flushAfter lets a fresh message bypass the failure back-off for every recipient
        // currently in the map.
        handler.post(() -> {
            for (String peerId : targets) {
                Live l = live.get(peerId);
                if (l == null) continue;
                l.flushAfter = 0;
                maybeEnqueue(peerId, l);
            }
        });
    }

    /**
     * 8 random bytes as hex, giving a 16-character uid.
     */
    private static String newUid() { return Crypto.hex(Crypto.random(8)); }

    void sendImage(String peerId, String path) {
        queue(Msg.image(peerId, newUid(), true, path, System.currentTimeMillis(), 0));
    }

    void sendAudio(String peerId, String path, String caption) {
        queue(Msg.media(Msg.KIND_AUDIO, peerId, newUid(), true, path, caption, System.currentTimeMillis(), 0));
    }

    void sendFile(String peerId, String path, String name) {
        queue(Msg.media(Msg.KIND_FILE, peerId, newUid(), true, path, name, System.currentTimeMillis(), 0));
    }

    void sendVideo(String peerId, String path, String caption) {
        queue(Msg.media(Msg.KIND_VIDEO, peerId, newUid(), true, path, caption, System.currentTimeMillis(), 0));
    }

    /** Medien mit Flags und optionaler Ablaufzeit in Sekunden. */
    void sendSecret(String peerId, int kind, String path, String caption, int flags, int ttl) {
        // ttl is in seconds and the multiplication is done in long; e.g. ttl 30 sets expires to
        // now + 30000 ms.
        long now = System.currentTimeMillis();
        Msg m = Msg.media(kind, peerId, newUid(), true, path, caption, now, 0);
        m.flags = flags;
        m.ttl = ttl;
        if (ttl > 0) m.expires = now + ttl * 1000L;
        queue(m);
    }

    /** Wie sendSecret, gibt aber die uid der Nachricht zurück. */
    String sendSecretUid(String peerId, int kind, String path, String caption, int flags, int ttl) {
        // Same steps as sendSecret, with the uid returned so the caller can track the message.
        long now = System.currentTimeMillis();
        Msg m = Msg.media(kind, peerId, newUid(), true, path, caption, now, 0);
        m.flags = flags;
        m.ttl = ttl;
        if (ttl > 0) m.expires = now + ttl * 1000L;
        queue(m);
        return m.uid;
    }

    void sendAction(String peerId, String verb) {
        queue(Msg.action(peerId, newUid(), true, verb, System.currentTimeMillis(), 0));
    }

    void sendSticker(String peerId, String uri) {
        queue(Msg.sticker(peerId, newUid(), true, uri, System.currentTimeMillis(), 0));
    }

    void send(String peerId, String text) { send(peerId, text, null); }

    void send(String peerId, String text, Msg replyTo) {
        // Trimmed text is split by Proto.MAX_TEXT_BYTES and each chunk becomes its own message
        // with its own uid. If the text splits into three chunks, three messages are queued and
        // only the first carries the reply reference.
        List<String> chunks = Proto.split(text.trim(), Proto.MAX_TEXT_BYTES);
        boolean first = true;
        for (String c : chunks) {
            Msg m = new Msg(peerId, newUid(), true, c, System.currentTimeMillis(), 0);
            if (first && replyTo != null) {
                m.replyRef = replyTo.uid;
                // The quoted author is our own id for an outgoing message, otherwise the group
                // sender if set, else the conversation peer.
                m.replyAuthor = replyTo.out ? Identity.get(ctx).id
                        : (replyTo.sender != null ? replyTo.sender : replyTo.peer);
                m.replyText = Profiles.clip(replyTo.preview(), 80);
            }
            queue(m);
            first = false;
        }
    }

    /** Antwort auf eine zitierte Nachricht, die nur über uid, Autor und Text bekannt ist. */
    void sendQuote(String peerId, String text, String quotedUid, String authorId, String quoted) {
        // Builds a throwaway incoming Msg that only carries uid, author and text for send(); it is
        // not stored. out=false and sender=authorId make the author come out as authorId.
        Msg origin = new Msg(authorId, quotedUid, false, quoted, System.currentTimeMillis(), Msg.RECEIVED);
        origin.sender = authorId;
        send(peerId, text, origin);
    }

    // ==== Status für den Vordergrund ====

    String statusLine() {
        // Non-running states return early with the network part appended; the paused state returns
        // without it.
        String net = NetEngine.get(ctx).statusPart();
        String tail = net == null ? "" : " · " + net;
        switch (state) {
            case ST_RUNNING: break;
            case ST_BT_OFF: return L.t("Bluetooth ist aus") + tail;
            case ST_NO_PERM: return L.t("Bluetooth: Berechtigung fehlt") + tail;
            case ST_UNSUPPORTED: return L.t("Kein Bluetooth LE") + tail;
            default: return L.t("Pausiert");
        }
        int n = liveCount();
        String near = n == 0 ? L.t("niemand in Reichweite")
                : n == 1 ? L.t("1 in Reichweite")
                : n + L.t(" in Reichweite");
        String front;
        // The label goes by the first match: invisible, stealth, advertising, then advert error.
        // With none of them only the neighbour count and network part are shown, and then the
        // saving hint is omitted too.
        if (!Identity.get(ctx).visible()) front = L.t("Unsichtbar");
        else if (Identity.get(ctx).stealth()) front = L.t("Tarnmodus");
        else if (advertising) front = L.t("Sichtbar");
        else if (advError != 0) front = L.t("Nur Empfang");
        else return near + tail;
        return front + " · " + near + tail + (saving ? " · " + L.t("Akku-Sparen") : "");
    }

    // ==== Radio ====

    private void registerReceiver() {
        // API 33 and later require an explicit export flag for runtime receivers; this one is
        // registered not exported.
        if (receiverOn) return;
        IntentFilter f = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        int flags = Build.VERSION.SDK_INT >= 33 ? Context.RECEIVER_NOT_EXPORTED : 0;
        if (Build.VERSION.SDK_INT >= 33) ctx.registerReceiver(btReceiver, f, flags);
        else ctx.registerReceiver(btReceiver, f);
        receiverOn = true;
    }

    private void unregisterReceiver() {
        if (!receiverOn) return;
        // An unregister failure is ignored, and the flag is cleared either way.
        try { ctx.unregisterReceiver(btReceiver); } catch (RuntimeException ignored) {}
        receiverOn = false;
    }

    /**
     * Each real change is broadcast on the bus and written to the service notification.
     */
    private void setState(int s) {
        if (state == s) return;
        state = s;
        Bus.post();
        Notif.updateService(ctx, statusLine());
    }

    private BluetoothAdapter adapter() {
        return btManager == null ? null : btManager.getAdapter();
    }

    /**
     * Checks run in order: permissions, LE support and adapter, then Bluetooth on. ST_RUNNING is
     * set before openServer because its retry and startAdvertising both require that state.
     */
    private void startRadio() {
        if (!enabled) return;
        if (!Perms.ok(ctx)) { setState(ST_NO_PERM); return; }
        BluetoothAdapter ad = adapter();
        if (ad == null || !ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            setState(ST_UNSUPPORTED);
            return;
        }
        try {
            if (!ad.isEnabled()) { setState(ST_BT_OFF); return; }
            // Already running with a server: nothing to restart.
            if (state == ST_RUNNING && server != null) return;
            setState(ST_RUNNING);
            openServer();
            startScan();
        } catch (SecurityException e) {
            Log.w(TAG, "Berechtigung", e);
            stopRadio();
            setState(ST_NO_PERM);
        }
    }

    /**
     * Server connections end here, so per-connection read, MTU and prepared-write state is
     * discarded too.
     */
    private void stopRadio() {
        stopAdvertising();
        stopScan();
        BluetoothGattServer s = server;
        server = null;
        if (s != null) {
            try { s.clearServices(); s.close(); } catch (RuntimeException ignored) {}
        }
        advertising = false;
        dataReq.clear();
        mtus.clear();
        prepared.clear();
    }

    // ==== Server ====

    private void openServer() {
        // When no server can be opened, it retries every 5 s while still enabled and running.
        if (server != null) return;
        BluetoothGattServer s = btManager.openGattServer(ctx, serverCb);
        if (s == null) {
            Log.w(TAG, "GATT-Server nicht verfügbar, neuer Versuch");
            handler.postDelayed(() -> {
                if (enabled && state == ST_RUNNING && server == null) openServer();
            }, 5_000);
            return;
        }
        BluetoothGattService svc = new BluetoothGattService(Proto.SVC, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        svc.addCharacteristic(new BluetoothGattCharacteristic(Proto.CH_REQ,
                BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        svc.addCharacteristic(new BluetoothGattCharacteristic(Proto.CH_DATA,
                BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ));
        svc.addCharacteristic(new BluetoothGattCharacteristic(Proto.CH_INBOX,
                BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        // Assigned before addService so that onServiceAdded, which starts advertising, finds a
        // server.
        server = s;
        s.addService(svc);       // Antwort kommt in onServiceAdded
    }

    // ==== Advertising ====

    private void startAdvertising() {
        // Always stops the previous advert first, so at most one advertise callback is active.
        stopAdvertising();
        if (!enabled || state != ST_RUNNING || server == null) return;
        Identity id = Identity.get(ctx);
        // Invisible or stealth: no advert at all, but scanning and the server keep running.
        if (!id.visible() || id.stealth()) {
            advertising = false;
            Bus.post();
            Notif.updateService(ctx, statusLine());
            return;
        }
        BluetoothAdapter ad = adapter();
        BluetoothLeAdvertiser adv = ad == null ? null : ad.getBluetoothLeAdvertiser();
        // No advertiser on this adapter is reported as the unsupported-feature error, which
        // statusLine shows as receive-only.
        if (adv == null) {
            advError = AdvertiseCallback.ADVERTISE_FAILED_FEATURE_UNSUPPORTED;
            Bus.post();
            return;
        }
        // Im Vordergrund schnell, im Hintergrund sparsam.
        AdvertiseSettings settings = new AdvertiseSettings.Builder()
                .setAdvertiseMode(foreground ? AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY
                        : AdvertiseSettings.ADVERTISE_MODE_LOW_POWER)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                .setConnectable(true)
                .setTimeout(0)
                .build();
        // Carries no device name or TX power: only the service UUID and the tag from newAdv as its
        // service data.
        AdvertiseData data = new AdvertiseData.Builder()
                .setIncludeDeviceName(false)
                .setIncludeTxPowerLevel(false)
                .addServiceUuid(Proto.ADV_UUID)
                .addServiceData(Proto.ADV_UUID, newAdv(id))
                .build();
        // Stored before starting so stopAdvertising can cancel this exact callback later.
        advCb = new AdvertiseCallback() {
            @Override public void onStartSuccess(AdvertiseSettings s) {
                advertising = true;
                advError = 0;
                Bus.post();
                Notif.updateService(ctx, statusLine());
            }
            @Override public void onStartFailure(int errorCode) {
                Log.w(TAG, "Advertising fehlgeschlagen: " + errorCode);
                advertising = false;
                advError = errorCode;
                Bus.post();
                Notif.updateService(ctx, statusLine());
            }
        };
        try { adv.startAdvertising(settings, data, advCb); }
        catch (RuntimeException e) { Log.w(TAG, "startAdvertising", e); advError = -1; }
    }

    /**
     * Renews the own tag state for the current time, then encodes the advert key derived from our
     * public key together with the profile revision.
     */
    private byte[] newAdv(Identity id) {
        long now = System.currentTimeMillis();
        ownAdv.renew(now);
        return ownAdv.payload(AdvTag.advKey(id.pub), id.rev(), now);
    }

    /**
     * The callback field is cleared first, so repeated calls stop the advertiser only once.
     */
    private void stopAdvertising() {
        AdvertiseCallback cb = advCb;
        advCb = null;
        advertising = false;
        if (cb == null) return;
        BluetoothAdapter ad = adapter();
        try {
            BluetoothLeAdvertiser adv = ad == null ? null : ad.getBluetoothLeAdvertiser();
            if (adv != null) adv.stopAdvertising(cb);
        } catch (RuntimeException ignored) {}
    }

    // ==== Scanner ====

    private void startScan() {
        // Restarting replaces the previous scan so mode changes take effect. Only adverts with the
        // app's service UUID pass the filter.
        stopScan();
        BluetoothAdapter ad = adapter();
        BluetoothLeScanner scanner = ad == null ? null : ad.getBluetoothLeScanner();
        if (scanner == null) return;
        ScanFilter filter = new ScanFilter.Builder().setServiceUuid(Proto.ADV_UUID).build();
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(foreground ? ScanSettings.SCAN_MODE_LOW_LATENCY : ScanSettings.SCAN_MODE_LOW_POWER)
                .build();
        scanCb = new ScanCallback() {
            // Results are posted to the handler thread, so onAdv never runs concurrently with the
            // tick or with itself.
            @Override public void onScanResult(int callbackType, ScanResult res) { handler.post(() -> onAdv(res)); }
            @Override public void onBatchScanResults(List<ScanResult> results) {
                for (ScanResult r : results) handler.post(() -> onAdv(r));
            }
            @Override public void onScanFailed(int errorCode) { Log.w(TAG, "Scan fehlgeschlagen: " + errorCode); }
        };
        try { scanner.startScan(Collections.singletonList(filter), settings, scanCb); }
        catch (RuntimeException e) { Log.w(TAG, "startScan", e); }
    }

    private void stopScan() {
        ScanCallback cb = scanCb;
        scanCb = null;
        if (cb == null) return;
        BluetoothAdapter ad = adapter();
        try {
            BluetoothLeScanner scanner = ad == null ? null : ad.getBluetoothLeScanner();
            if (scanner != null) scanner.stopScan(cb);
        } catch (RuntimeException ignored) {}
    }

    /**
     * Resolves a scanned tag to a peer or provisional token, updates or creates its live entry and
     * may queue work. Our own and unresolvable tags are ignored.
     */
    private void onAdv(ScanResult res) {
        if (!enabled) return;
        ScanRecord rec = res.getScanRecord();
        if (rec == null) return;
        byte[] tag = rec.getServiceData(Proto.ADV_UUID);
        long now = System.currentTimeMillis();
        AdvTag.Hit hit = resolver().resolve(tag, now, keys());
        if (hit == null || hit.self) return;
        String peerId = hit.id;
        Live l = live.get(peerId);
        // Fresh means never seen, or unseen for longer than the live window; a fresh sighting
        // resets the signal average and always refreshes the UI.
        boolean fresh = l == null || now - l.lastSeen > liveMs();
        if (l == null) { l = new Live(); live.put(peerId, l); }
        if (hit.provisional) provisionalIds.add(peerId);
        // The raw tag is kept only for provisional entries; fetch needs it to check that the
        // profile's key matches the advert.
        l.adv = hit.provisional ? tag : null;
        // The distance band is taken from the old signal before the update, so a band change can
        // be detected.
        String band = Ui.distance(meters(l.rssi));
        float r = res.getRssi();
        // Gleitmittel, damit die Entfernung nicht hüpft; frisches Signal beginnt neu
        l.rssi = (Float.isNaN(l.rssi) || fresh) ? r : l.rssi * 0.8f + r * 0.2f;
        l.device = res.getDevice();
        l.lastSeen = now;
        l.advRev = hit.rev;
        Peer p = Store.get(ctx).peer(peerId);
        // Blocked peers are still tracked in the map, but no jobs are queued and no UI refresh is
        // posted.
        if (p != null && p.blocked) return;      // blockierte Kontakte: keine Aufträge
        maybeEnqueue(peerId, l);
        // Oberfläche nur bei neuem Nachbarn oder geänderter Entfernungsstufe auffrischen
        if (fresh || !band.equals(Ui.distance(meters(l.rssi)))) Bus.post();
    }

    /**
     * A profile fetch wins over a flush: it is chosen when the peer is unknown, has no key or
     * advertises another revision, and runs only after fetchAfter. Otherwise a flush is queued if
     * BLE messages are pending and flushAfter has passed.
     */
    private void maybeEnqueue(String peerId, Live l) {
        Store st = Store.get(ctx);
        Peer p = st.peer(peerId);
        if (p != null && p.blocked) return;
        long now = System.currentTimeMillis();
        // Profil abholen, wenn der Kontakt unbekannt ist oder seine Revision sich geändert hat
        if (p == null || p.pub == null || p.rev != l.advRev) {
            if (now >= l.fetchAfter) enqueue(Job.FETCH, peerId);
        } else if (now >= l.flushAfter && st.hasPendingBle(peerId)) {
            enqueue(Job.FLUSH, peerId);
        }
    }

    /**
     * The key check makes repeated calls for the same kind and peer add one job.
     */
    private void enqueue(int kind, String peerId) {
        Job j = new Job(kind, peerId);
        if (queued.add(j.key())) jobs.add(j);
    }

    // ==== Auftragsarbeiter ====

    private void startWorker() {
        // Only one worker runs at a time; a second start is ignored while one exists.
        if (worker != null) return;
        workerRun = true;
        worker = new Thread(this::workerLoop, "nahbar-gatt");
        worker.start();
    }

    /**
     * Interrupting ends the blocking poll. Queue and key set are cleared together so no stale keys
     * block future jobs.
     */
    private void stopWorker() {
        workerRun = false;
        Thread t = worker;
        worker = null;
        if (t != null) t.interrupt();
        jobs.clear();
        queued.clear();
    }

    /**
     * Waits up to 6 s for a job; an idle poll closes the open link so connections are not held.
     */
    private void workerLoop() {
        while (workerRun && worker == Thread.currentThread()) {
            Job job;
            try { job = jobs.poll(6, TimeUnit.SECONDS); }
            catch (InterruptedException e) { break; }
            if (job == null) {
                // nichts zu tun: Verbindung lösen
                closeLink();
                continue;
            }
            queued.remove(job.key());
            Live l = live.get(job.peer);
            // Jobs for entries that vanished, have no device or left the live window are dropped
            // silently.
            if (l == null || l.device == null) continue;
            if (System.currentTimeMillis() - l.lastSeen > liveMs()) continue;
            try {
                // Consecutive jobs for the same device reuse one connection.
                GattLink gl = linkTo(l.device);
                if (job.kind == Job.FETCH) {
                    fetch(gl, job.peer);
                } else if (job.kind == Job.RELAY) {
                    pushRelay(gl, job.peer);
                } else if (job.kind == Job.HOTSPOT) {
                    pushHotspot(gl, job.peer);
                } else {
                    flush(gl, job.peer);
                }
                l.fails = 0;
                // After a successful fetch the peer may now be known, so pending messages are
                // flushed right away.
                if (job.kind == Job.FETCH && Store.get(ctx).hasPendingBle(job.peer)) enqueue(Job.FLUSH, job.peer);
            } catch (Exception e) {
                Log.w(TAG, "Auftrag " + job.key() + " fehlgeschlagen: " + e.getMessage());
                closeLink();
                // Back-off grows 3 s per failure: 1 failure gives 3 s, 8 or more give 24 s. Failed
                // relays wait a fixed 10 minutes, while flush and hotspot failures both use
                // flushAfter.
                l.fails = Math.min(l.fails + 1, 8);
                long wait = 3000L * l.fails;          // Wartezeit wächst mit den Fehlschlägen
                if (job.kind == Job.FETCH) l.fetchAfter = System.currentTimeMillis() + wait;
                else if (job.kind == Job.RELAY) l.relayAfter = System.currentTimeMillis() + 600_000;
                else l.flushAfter = System.currentTimeMillis() + wait;
            }
        }
        closeLink();
    }

    /**
     * Reuses the current link only if it is connected to the same address; otherwise it closes it
     * and opens a new one, which may throw.
     */
    private GattLink linkTo(BluetoothDevice d) throws IOException {
        if (link != null && link.isConnected() && link.address.equals(d.getAddress())) return link;
        closeLink();
        link = GattLink.open(ctx, d);
        return link;
    }

    private void closeLink() {
        GattLink l = link;
        link = null;
        if (l != null) l.close();
    }

    /**
     * Chunked read: write {kind, index high, index low} to CH_REQ, then read CH_DATA. The reply's
     * first two bytes hold the big-endian chunk count and the rest is payload. Since total starts
     * at 1, at least one request is made. A reply of {0,0} ends the loop with an empty blob, and a
     * count of 3 requests indices 0, 1 and 2. More than 137 chunks is rejected.
     */
    private byte[] fetchBlob(GattLink gl, int what) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int index = 0, total = 1;
        while (index < total) {
            gl.write(Proto.CH_REQ, new byte[] {(byte) what, (byte) (index >> 8), (byte) index});
            byte[] reply = gl.read(Proto.CH_DATA);
            if (reply.length < 2) throw new IOException("Antwort zu kurz");
            total = ((reply[0] & 0xff) << 8) | (reply[1] & 0xff);
            if (total > 137) throw new IOException("zu groß");
            out.write(reply, 2, reply.length - 2);
            index++;
        }
        return out.toByteArray();
    }

    /**
     * The profile JSON is fetched first, and the photo only if Profiles.apply asks for it through
     * the supplier.
     */
    private void fetch(GattLink gl, String peerId) throws Exception {
        byte[] profile = fetchBlob(gl, Proto.BLOB_PROFILE);
        JSONObject json = new JSONObject(new String(profile, StandardCharsets.UTF_8));
        if (!provisionalIds.contains(peerId)) {
            // bereits zugeordneter Kontakt
            Profiles.apply(ctx, peerId, json, () -> fetchBlob(gl, Proto.BLOB_PHOTO));
            return;
        }
        // Vorläufiger Eintrag: der Schlüssel im Profil muss zur Ankündigung passen.
        Live l = live.get(peerId);
        byte[] adv = l == null ? null : l.adv;
        // The public key sent in the profile determines the real node id. It must differ from our
        // own id, and its advert key must match the stored tag, or the fetch fails and backs off.
        byte[] pub = Identity.unb64(json.getString("k"));
        String id = Crypto.hex(Crypto.nodeId(pub));
        if (adv == null || id.equals(Identity.get(ctx).id)
                || AdvTag.mask(AdvTag.advKey(pub), adv) < 0)
            throw new IOException("Profil passt nicht zur Ankündigung");
        Peer given = Store.get(ctx).peer(id);
        boolean blocked = given != null && given.blocked;
        // A blocked peer's profile is not applied, but the token is still resolved to its real id.
        if (!blocked) Profiles.apply(ctx, id, json, () -> fetchBlob(gl, Proto.BLOB_PHOTO));
        // Posted because the live map and the provisional set are rearranged on the handler
        // thread.
        handler.post(() -> rekey(peerId, id, adv, pub));
    }

    /** Überträgt einen vorläufigen Eintrag auf die nun bekannte Kennung. */
    private void rekey(String token, String id, byte[] tag, byte[] pub) {
        // Teaching the resolver this tag lets later adverts resolve directly to the real id. The
        // token's entry moves to the id unless an entry there was seen more recently.
        long now = System.currentTimeMillis();
        resolver().learn(tag, id, pub, now);
        provisionalIds.remove(token);
        Live anon = live.remove(token);
        if (anon == null) return;
        anon.adv = null;
        AdvTag.Hit again = resolver().resolve(tag, now, null);
        // Resolving without a key list uses only what the resolver has learned, to recover the
        // advertised revision; -1 makes maybeEnqueue fetch again.
        anon.advRev = again == null ? -1 : again.rev;
        Live old = live.get(id);
        if (old == null || old.lastSeen <= anon.lastSeen) live.put(id, anon);
        Bus.post();
    }

    /**
     * One session key covers the whole batch. A message is marked delivered only after all its
     * writes succeed; if a write throws, it and all later ones stay pending.
     */
    private void flush(GattLink gl, String peerId) throws Exception {
        Store st = Store.get(ctx);
        Peer p = st.peer(peerId);
        if (p == null || p.pub == null) throw new IOException("Schlüssel unbekannt");
        Identity id = Identity.get(ctx);
        byte[] shared = Crypto.sessionKey(id.priv, p.pub);
        for (Msg m : st.pendingMsgs(peerId)) {
            if (m.kind == Msg.KIND_VIDEO || m.kind == Msg.KIND_FILE) continue;  // nicht über BLE
            byte[] pkt;
            // A message whose file is missing is marked failed and skipped, and the batch
            // continues.
            try { pkt = Outbox.packet(ctx, id, shared, peerId, m); }
            catch (FileNotFoundException file) { st.failed(m); continue; }
            // große Pakete in Fragmenten schreiben
            if (pkt.length <= 500) {
                // Packets up to 500 bytes go as one write; larger ones are split by
                // Proto.fragments into several inbox writes.
                gl.write(Proto.CH_INBOX, pkt);
            } else for (byte[] part : Proto.fragments(pkt))
                gl.write(Proto.CH_INBOX, part);
            st.delivered(m, peerId);
            Devices.mirrorOut(ctx, m, p.pub, pkt);
            Bus.post();
        }
    }

    /** Übergibt dem Nachbarn die für ihn vorgesehene Fremdpost. */
    private void pushRelay(GattLink gl, String peerId) throws Exception {
        // Each packet is marked given to this neighbour once written; after the loop, the next
        // relay to them waits two minutes.
        for (Map.Entry<String, byte[]> e : Relay.forNeighbor(ctx, peerId).entrySet()) {
            byte[] pkt = e.getValue();
            if (pkt.length <= 500) gl.write(Proto.CH_INBOX, pkt);
            else for (byte[] part : Proto.fragments(pkt)) gl.write(Proto.CH_INBOX, part);
            Relay.given(ctx, e.getKey(), peerId);
        }
        Live l = live.get(peerId);
        if (l != null) l.relayAfter = System.currentTimeMillis() + 120_000;
    }

    /** Schreibt ein vorhandenes Hotspot-Angebot an den Nachbarn. */
    private void pushHotspot(GattLink gl, String peerId) throws Exception {
        // A null offer means there is nothing for this neighbour, and the job succeeds without
        // writing.
        byte[] pkt = HotspotLink.get(ctx).offerFor(peerId);
        if (pkt == null) return;
        if (pkt.length <= 500) gl.write(Proto.CH_INBOX, pkt);
        else for (byte[] part : Proto.fragments(pkt)) gl.write(Proto.CH_INBOX, part);
    }

    /** Stellt ein Hotspot-Angebot für den Nachbarn in die Warteschlange. */
    void sendHotspotOffer(String peerId) {
        // Posted to the handler thread so the job is queued from the same thread as the other
        // enqueue calls in this class.
        handler.post(() -> enqueue(Job.HOTSPOT, peerId));
    }

    /**
     * Weiterreichen über Dritte: eigene liegengebliebene Post einpacken und
     * Nachbarn, die Fremdpost annehmen, mit den passenden Paketen versorgen.
     */
    private void relayTick() {
        // Any exception only logs, so a relay problem never stops the tick that calls this.
        try {
        long now = System.currentTimeMillis();
        Store st = Store.get(ctx);
        Identity id = Identity.get(ctx);
        // 1) Eigene Post, die seit mindestens einer Minute aussteht, für Weiterreicher einpacken,
        //    solange keine Netzverbindung aktiv ist.
        if (Relay.enabledSend(ctx) && !NetEngine.get(ctx).active())
            for (String peerId : st.pendingPeers()) {
            // Group keys and peers in range are skipped; live peers get direct delivery instead.
            if (Group.isKey(peerId) || isLive(peerId)) continue;     // in Reichweite: direkt zustellen
            Peer p = st.peer(peerId);
            if (p == null || p.pub == null || p.blocked) continue;
            byte[] shared = null;
            for (Msg m : st.pendingMsgs(peerId)) {
                // Only suitable messages at least a minute old, and not already wrapped, are
                // wrapped; the session key is derived at most once per peer.
                if (!Relay.suitable(m) || now - m.ts < 60_000 || Relay.hasOwn(ctx, m.uid)) continue;
                if (shared == null) shared = Crypto.sessionKey(id.priv, p.pub);
                Relay.wrapOwn(ctx, peerId, p.pub, m, Outbox.packet(ctx, id, shared, peerId, m));
            }
        }
        // 2) Nachbarn in Reichweite, die Fremdpost annehmen, bekommen ihre Pakete.
        for (Map.Entry<String, Live> e : live.entrySet()) {
            // Only stored, unblocked neighbours in the live window whose profile extras set "mr",
            // and whose relay cooldown has passed, are considered. Without packets for them, they
            // are checked again after one minute.
            Live l = e.getValue();
            if (now - l.lastSeen > liveMs() || now < l.relayAfter) continue;
            Peer p = st.peer(e.getKey());
            if (p == null || p.pub == null || p.blocked) continue;
            if (!Extras.parse(p.ext).optBoolean("mr")) continue;
            if (Relay.hasFor(ctx, e.getKey()))
                enqueue(Job.RELAY, e.getKey());
            else l.relayAfter = now + 60_000;
        }
        } catch (Exception e) { Log.w(TAG, "Kette: " + e.getMessage()); }
    }

    /** Rückwärts von der Adresse des Geräts zur Kennung des Kontakts. */
    private String idForAddress(String addr) {
        // Linear search over live entries by device address; a provisional match gives null, so
        // unresolved senders stay anonymous.
        for (Map.Entry<String, Live> e : live.entrySet()) {
            BluetoothDevice d = e.getValue().device;
            if (d != null && addr.equals(d.getAddress()))
                return provisionalIds.contains(e.getKey()) ? null : e.getKey();
        }
        return null;
    }

    // ==== Server-Callback ====

    private final BluetoothGattServerCallback serverCb = new BluetoothGattServerCallback() {
        // Advertising starts only once the service is registered, so a connecting neighbour finds
        // the characteristics.
        @Override public void onServiceAdded(int status, BluetoothGattService service) {
            handler.post(() -> {
                if (status == BluetoothGatt.GATT_SUCCESS) startAdvertising();
                else Log.w(TAG, "Dienst nicht angelegt: " + status);
            });
        }

        // A disconnect drops that device's pending read request, MTU and any unfinished prepared
        // writes.
        @Override public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                String a = device.getAddress();
                dataReq.remove(a);
                mtus.remove(a);
                prepared.keySet().removeIf(k -> k.startsWith(a + "|"));
            }
        }

        @Override public void onMtuChanged(BluetoothDevice device, int mtu) {
            mtus.put(device.getAddress(), mtu);
        }

        // Only CH_DATA returns data. Each response is capped at MTU - 1 bytes starting at offset,
        // so with the default 23 a 50-byte reply goes out as 22, 22 and 6 bytes.
        @Override public void onCharacteristicReadRequest(BluetoothDevice device, int requestId,
                                                          int offset, BluetoothGattCharacteristic ch) {
            byte[] data = Proto.CH_DATA.equals(ch.getUuid()) ? dataFor(device.getAddress()) : new byte[0];
            if (offset > data.length) { respond(device, requestId, BluetoothGatt.GATT_INVALID_OFFSET, offset, null); return; }
            Integer mtu = mtus.get(device.getAddress());
            int max = (mtu == null ? 23 : mtu) - 1;
            byte[] part = Arrays.copyOfRange(data, offset, Math.min(data.length, offset + max));
            respond(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, part);
        }

        // A prepared write must continue exactly where the buffer ends and stay within 4096 bytes,
        // or it is refused with an invalid offset. Plain writes are handled at once.
        @Override public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId,
                BluetoothGattCharacteristic ch, boolean preparedWrite, boolean responseNeeded,
                int offset, byte[] value) {
            if (preparedWrite) {
                String key = device.getAddress() + "|" + ch.getUuid();
                ByteArrayOutputStream buf = prepared.get(key);
                if (buf == null) { buf = new ByteArrayOutputStream(); prepared.put(key, buf); }
                if (offset != buf.size() || buf.size() + value.length > 4096) {
                    if (responseNeeded) respond(device, requestId, BluetoothGatt.GATT_INVALID_OFFSET, offset, null);
                    return;
                }
                buf.write(value, 0, value.length);
                if (responseNeeded) respond(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value);
                return;
            }
            boolean ok = handleWrite(device, ch.getUuid(), value);
            if (responseNeeded) respond(device, requestId,
                    ok ? BluetoothGatt.GATT_SUCCESS : BluetoothGatt.GATT_FAILURE, 0, null);
        }

        // Every buffer of this device is removed; on execute each is handled and the status is the
        // AND of all results, while cancel simply discards them.
        @Override public void onExecuteWrite(BluetoothDevice device, int requestId, boolean execute) {
            String prefix = device.getAddress() + "|";
            boolean ok = true;
            for (Map.Entry<String, ByteArrayOutputStream> e : prepared.entrySet()) {
                if (!e.getKey().startsWith(prefix)) continue;
                prepared.remove(e.getKey());
                if (execute) {
                    UUID uuid = UUID.fromString(e.getKey().substring(prefix.length()));
                    ok &= handleWrite(device, uuid, e.getValue().toByteArray());
                }
            }
            respond(device, requestId, ok ? BluetoothGatt.GATT_SUCCESS : BluetoothGatt.GATT_FAILURE, 0, null);
        }
    };

    // ==== Eigenes Profil für Leseanfragen ====

    private synchronized byte[] blob(int what) {
        // Synchronized because server callbacks read it while stop and onProfileChanged reset the
        // revision; it reloads on a new revision or identity.
        Identity id = Identity.get(ctx);
        if (blobRev != id.rev() || !id.id.equals(blobOwner)) {
            blobProfile = id.profileBytes();
            blobPhoto = id.photo();
            blobRev = id.rev();
            blobOwner = id.id;
        }
        return what == Proto.BLOB_PROFILE ? blobProfile : (what == Proto.BLOB_PHOTO ? blobPhoto : null);
    }

    /**
     * Without a prior CH_REQ write, or while invisible or in stealth, {0,0} is returned, which
     * fetchBlob reads as zero chunks and so an empty blob.
     */
    private byte[] dataFor(String addr) {
        int[] req = dataReq.get(addr);
        if (req == null) return new byte[] {0, 0};      // ohne vorherige Anfrage keine Daten
        Identity id = Identity.get(ctx);
        if (!id.visible() || id.stealth()) return new byte[] {0, 0};
        return Proto.dataResponse(blob(req[0]), req[1]);
    }

    /** Schreibzugriff eines verbundenen Geräts auf eine unserer Charakteristiken. */
    private boolean handleWrite(BluetoothDevice dev, UUID uuid, byte[] value) {
        // A request needs three bytes: blob kind, then the chunk index as big-endian; e.g. {k,
        // 0x01, 0x02} stores kind k and chunk 258.
        if (Proto.CH_REQ.equals(uuid)) {
            if (value == null || value.length < 3) return false;
            dataReq.put(dev.getAddress(), new int[] {value[0] & 0xff, ((value[1] & 0xff) << 8) | (value[2] & 0xff)});
            return true;
        }
        if (Proto.CH_INBOX.equals(uuid)) {
            try {
                // fragmentierte Pakete erst zusammensetzen
                if (value != null && value.length > 2 && value[0] == Proto.VERSION && value[1] == Proto.KIND_FRAG) {
                    // A fragment is reassembled first; null means more parts are needed, and that
                    // write is still acknowledged.
                    byte[] pkt = Inbox.fragment(dev.getAddress(), value);
                    return pkt == null || onInbox(dev, pkt);
                }
                return onInbox(dev, value);
            } catch (Exception e) {
                Log.w(TAG, "Nachricht verworfen: " + e.getMessage());
                return false;
            }
        }
        return false;
    }

    /**
     * Dispatches on the second byte: relay packets go to Relay with the sender's id or null,
     * hotspot offers to HotspotLink, and everything else to the inbox. A handled inbox packet from
     * a live neighbour re-checks whether we have something to send back.
     */
    private boolean onInbox(BluetoothDevice dev, byte[] packet) throws Exception {
        // Fremdpost zum Weiterreichen
        if (packet != null && packet.length > 2 && packet[1] == Relay.KIND)
            return Relay.accept(ctx, idForAddress(dev.getAddress()), packet);
        // Hotspot-Angebote abzweigen, bevor der Eingangskorb sie bekommt
        if (packet != null && packet.length > 2 && packet[1] == HotspotLink.KIND)
            return HotspotLink.get(ctx).onBle(packet);
        String peerId = Inbox.handle(ctx, packet);
        if (peerId == null) return false;
        Live l = live.get(peerId);
        if (l != null) handler.post(() -> maybeEnqueue(peerId, l));
        return true;
    }

    /**
     * After the server was closed, responses are dropped; send errors are only logged.
     */
    private void respond(BluetoothDevice device, int requestId, int status, int offset, byte[] value) {
        BluetoothGattServer s = server;
        if (s == null) return;
        try { s.sendResponse(device, requestId, status, offset, value); }
        catch (RuntimeException e) { Log.w(TAG, "sendResponse", e); }
    }

}
