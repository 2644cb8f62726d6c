package de.brivoto.nahbar;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.util.LruCache;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/** All server traffic: login, presence, own profile sync, nearby list, inbox and relay sending,
 *  blocks, own devices and location updates. */
final class NetEngine {
    private static final String TAG = "Rangr";

    // Server bases from Brand: a request moves on to the next one when a base fails
    // or reports itself passive.
    static final String BASE = "https://api.service.example/v1";
    static final String[] BASES = Brand.bases();
    private static volatile int baseIdx = 0;
    private static volatile long baseSince = 0;

    /** The base that services should currently talk to. */
    static String base() {
        // Prefer the primary again after 10 min.
        if (baseIdx != 0 && System.currentTimeMillis() - baseSince > 600000) baseIdx = 0;
        // Clamped so an index past the array still yields the last base.
        return BASES[Math.min(baseIdx, BASES.length - 1)];
    }

    static final int NS_OFF = 0, NS_CONNECTING = 1, NS_OK = 2, NS_ERROR = 3;

    /** Full-size photos are loaded on demand when opened. The last twelve viewed ones stay in RAM,
     *  so re-opening one only needs the 304 roundtrip instead of the whole download. */
    private final LruCache<String, byte[]> fullPhotos = new LruCache<>(12);

    /** ETags of the RAM cache above. */
    private final Map<String, String> fullTags = new ConcurrentHashMap<>();

    private static NetEngine inst;
    static synchronized NetEngine get(Context c) {
        if (inst == null) inst = new NetEngine(c.getApplicationContext());
        return inst;
    }

    private final Context ctx;
    private Thread mainThread, inboxThread, sendThread;
    // true from start() until stop()
    private volatile boolean enabled;
    private final Handler mainH = new Handler(Looper.getMainLooper());
    private final SharedPreferences sp;
    private final Object lock = new Object();
    private volatile boolean kicked;

    private volatile int status = NS_OFF;
    private volatile Map<String, Remote> nearby = Collections.emptyMap();
    private final Object sendLock = new Object();
    private boolean sendKicked;
    /** A peer with a failed relay delivery is retried no earlier than this time. */
    private final Map<String, Long> retryAt = new ConcurrentHashMap<>();
    private volatile boolean nearbyWanted = true;

    private volatile String token;
    private String syncedKey;
    private volatile boolean blocksDirty = true;
    private volatile boolean noLocation;
    private volatile Location loc;
    private final Set<String> wantProfile = ConcurrentHashMap.newKeySet();

    private volatile boolean foreground;
    private volatile boolean hiddenSent; // so we don't send "I am gone" over and over
    /** When and where the location was last reported. */
    private Location locSent;
    private long locSentAt;
    private volatile long lastNearby;

    private void setStatus(int s) {
        // An unchanged status posts nothing and leaves the notification alone.
        if (status == s) return;
        status = s;
        Bus.post();
        Notif.updateService(ctx, BleEngine.get(ctx).statusLine());
    }

    private NetEngine(Context c) {
        ctx = c;
        sp = c.getSharedPreferences("net", Context.MODE_PRIVATE);
    }

    /** Starts the network threads and the location updates; returns immediately. */
    void start() {
        synchronized (this) {
            // A second start() while running does nothing.
            if (enabled) return;
            enabled = true;
            token = null; // never use the token from the previous run
            syncedKey = null;
            blocksDirty = true;
            nearbyWanted = true;
            mainThread = new Thread(this::mainLoop, "nahbar-net");
            inboxThread = new Thread(this::inboxLoop, "nahbar-inbox");
            sendThread = new Thread(this::sendLoop, "nahbar-send");
            mainThread.start();
            inboxThread.start();
            sendThread.start();
        }
        // Outside the lock: startLocation only posts work to the main thread.
        startLocation();
    }

    /** Interrupts the threads, stops the location updates and clears the nearby list. */
    void stop() {
        final Thread m, i, s;
        synchronized (this) {
            if (!enabled) { return; }
            enabled = false;
            m = mainThread;
            i = inboxThread;
            s = sendThread;
            // The interrupts end waitKick, the sendLoop wait and the inbox sleeps. Each loop
            // returns on them.
            if (m != null) { m.interrupt(); }
            if (i != null) { i.interrupt(); }
            if (s != null) { s.interrupt(); }
            sendThread = null;
            inboxThread = null;
            mainThread = null;
        }
        stopLocation();
        nearby = Collections.emptyMap();
        // Written directly, so no notification update happens here.
        status = NS_OFF;
        Bus.post();
    }

    /** Sets the location rate; back in the foreground after 30s the nearby list is refreshed. */
    void setForeground(boolean fg) {
        foreground = fg;
        // Power saving only matters in the background.
        tuneLocation(!fg && Power.saving(ctx));
        // The list is refreshed only if the last load is more than 30 s old.
        if (fg && System.currentTimeMillis() - lastNearby > 30_000L) { nearbyWanted = true; kick(); }
    }

    /** Wakes the main and the send thread. */
    void kick() {
        synchronized (lock) { kicked = true; lock.notifyAll(); }
        kickSend();
    }

    private void kickSend() { synchronized (sendLock) { sendKicked = true; sendLock.notifyAll(); } }

    /** A contact showed activity — its retry delay is dropped and sending is tried again. */
    void peerActive(String id) {
        // Only a peer with a pending delay triggers a send kick. For any other peer, nothing
        // changes.
        if (retryAt.remove(id) != null) kickSend();
    }

    /** Pull to refresh: skips the nearby delay. */
    void refreshNow() { nearbyWanted = true; kick(); }

    void blocksChanged() { blocksDirty = true; kick(); }
    void onlineChanged() {
        if (Identity.get(ctx).online()) {
            syncedKey = null; nearbyWanted = true;
            startLocation();
        } else {
            stopLocation(); nearby = Collections.emptyMap(); Bus.post();
        }
        kick();
    }

    /** The location permission may come later: start the updates. */
    void locationPermChanged() { startLocation(); kick(); }

    int status() { return status; }
    boolean noLocation() { return noLocation; }

    /** Running, server reachable and online. */
    boolean active() {
        return enabled && status == NS_OK && Identity.get(ctx).online();
    }

    /** Public profile on request → 1 = the peer has a profile, 0 = none or deleted account, -1 = error. */
    int lookup(String id) {
        if (!active() || token == null) return -1;
        try {
            Resp r = getProfile(id);
            // 304 only comes when a stored profile with key and name exists, so the stored peer
            // decides.
            if (r.code == 304) {
                Peer p = Store.get(ctx).peer(id);
                return p != null && p.hasProfile() ? 1 : 0;
            }
            if (r.code == 404) return 0;
            // 410 marks the peer gone locally, then reports "no profile".
            if (r.code == 410) { markGone(id); return 0; }
            if (r.code != 200) return -1;
            JSONObject po = r.json().getJSONObject("profile");
            setVerified(id, po.optInt("vf") == 1);
            setSpam(id, po.optInt("sp") == 1);
            Profiles.apply(ctx, id, po, () -> getThumb(id));
            Bus.post();
            Peer p = Store.get(ctx).peer(id);
            return p != null && p.hasProfile() ? 1 : 0;
        } catch (Exception e) {
            Log.w(TAG, "lookup " + id, e);
            return -1;
        }
    }

    // --- Google link ------------------------------------------------------------------
    /** Authorized call with one transparent re-login: a stale stored token (401) is dropped
     *  and the call is repeated once. */
    private interface Job<T> { T run() throws Exception; }

    private <T> T authed(Job<T> j) throws Exception {
        ensureToken();
        try {
            return j.run();
        } catch (AuthError e) {
            dropToken();
            ensureToken();
            return j.run();
        }
    }

    /** Begin of account linking — the URL from the server. */
    String googleBegin() throws Exception {
        return authed(() -> call("POST", "/google/begin", new JSONObject()).getString("url"));
    }

    /** Ask the server for the link status and remember it locally → the linked address or null. */
    String googleRefresh() throws Exception {
        JSONObject r = authed(() -> call("GET", "/me/google", null));
        String mail = r.optBoolean("linked") ? r.optString("email", L.t("verknüpft")) : null;
        sp.edit().putString("google", mail).putString("google_name", r.optString("name", "")).apply();
        return mail;
    }

    /** Remove the link. */
    void googleUnlink() throws Exception {
        authed(() -> call("DELETE", "/me/google", null));
        sp.edit().remove("google").remove("google_name").apply();
    }

    /** The locally known Google address (null = no link) — no server round-trip. */
    String googleEmail() { return sp.getString("google", null); }

    // Spam flags of peers as reported by the server, kept locally.
    private Set<String> spamIds;

    synchronized boolean isSpam(String id) {
        // Loaded once from prefs into a copy, because the set returned by getStringSet must not be
        // modified.
        if (spamIds == null) spamIds = new HashSet<>(sp.getStringSet("spids", new HashSet<>()));
        return id != null && spamIds.contains(id);
    }

    synchronized void setSpam(String id, boolean on) {
        // Called only to make sure spamIds is loaded.
        isSpam(id);
        // Written only when the set actually changed. A fresh copy is stored, for the same reason
        // as above.
        if (on ? spamIds.add(id) : spamIds.remove(id))
            sp.edit().putStringSet("spids", new HashSet<>(spamIds)).apply();
    }

    /** Report links found for a contact to the server. Best effort, silent. */
    void reportLinks(String ownerId, java.util.List<String> urls) {
        if (!active() || urls.isEmpty()) return;
        try {
            JSONArray hs = new JSONArray();
            for (String u : urls) hs.put(u);
            authed(() -> call("POST", "/links/" + ownerId,
                    new JSONObject().put("h", hs)));
        } catch (Exception ignored) {}
    }

    // Peers marked as verified (vf) by the server, kept locally.
    private Set<String> verifiedIds;

    private synchronized Set<String> vids() {
        // Same loading rule as spamIds: a copy of the stored set.
        if (verifiedIds == null) verifiedIds = new HashSet<>(sp.getStringSet("vids", new HashSet<>()));
        return verifiedIds;
    }

    synchronized boolean isVerified(String id) { return id != null && vids().contains(id); }

    private synchronized void setVerified(String id, boolean on) {
        Set<String> s = vids();
        if (on ? s.add(id) : s.remove(id))
            sp.edit().putStringSet("vids", new HashSet<>(s)).apply();
    }

    // Own photo-check state as the server reports it: none/pending/verified/...
    String myVerifyState() { return sp.getString("vstate", "none"); }
    String myVerifyReason() { return sp.getString("vreason", ""); }
    boolean meVerified() { return "verified".equals(myVerifyState()); }

    String verifyRefresh() throws Exception {
        JSONObject r = authed(() -> call("GET", "/verify", null));
        String st = r.optString("state", "none");
        sp.edit().putString("vstate", st).putString("vreason", r.optString("reason", "")).apply();
        Bus.post();
        return st;
    }

    /** Start the photo check. */
    JSONObject verifyStart() throws Exception {
        return authed(() -> call("POST", "/verify/start", new JSONObject()));
    }

    /** Upload a photo for the given pose → HTTP code; 200 sets the local state to pending. */
    int verifyUpload(String pose, byte[] img) throws Exception {
        int code = authed(() -> {
            Resp r = request("PUT", "/verify?pose=" + pose, img, "image/jpeg", 60000);
            if (r.code == 401) throw new AuthError();
            return r.code;
        });
        if (code == 200)
            sp.edit().putString("vstate", "pending").putString("vreason", "").apply();
        return code;
    }

    /** My handle — without one this is "". */
    String myHandle() { return sp.getString("handle", ""); }

    /** Set/clear my handle → HTTP code, or -1 on error.
     *  Local storage only updates from the server's response. */
    int setHandle(String name) {
        try {
            byte[] body = new JSONObject().put("h", name).toString().getBytes(StandardCharsets.UTF_8);
            Resp r = authed(() -> {
                Resp resp = request("PUT", "/me/handle", body, "application/json", 20000);
                if (resp.code == 401) throw new AuthError();
                return resp;
            });
            // The stored handle comes from the server's answer, never from the requested name.
            if (r.code == 200) sp.edit().putString("handle", r.json().optString("h", "")).apply();
            return r.code;
        } catch (Exception e) { return -1; }
    }

    /** Send likes to set and to remove; null when inactive or on error. */
    JSONObject likes(JSONArray on, JSONArray off) {
        if (!active()) return null;
        try {
            return authed(() -> call("POST", "/likes", new JSONObject().put("on", on).put("off", off)));
        } catch (Exception e) { return null; }
    }

    /**
     * One nearby entry. When the server omits a field, loadNearby stores dist -1, rev -1 and seen
     * 0.
     */
    static final class Remote {
        final int dist;
        final long seen;
        final boolean online;
        final int rev;
        final boolean google;
        final boolean verified;
        Remote(int dist, long seen, boolean online, int rev, boolean google, boolean verified) {
            this.dist = dist; this.seen = seen; this.online = online; this.rev = rev; this.google = google; this.verified = verified;
        }
    }

    /** Erase my own account on the server → true when it is gone there. */
    boolean deleteAccount() {
        try {
            int code = authed(() -> {
                Resp r = request("DELETE", "/me", null, null, 20000);
                if (r.code == 401) throw new AuthError();
                return r.code;
            });
            // 410 = already gone — what matters (it doesn't exist on the server anymore) is achieved.
            return (code >= 200 && code < 300) || code == 410;
        } catch (AccountGone g) {
            return true;
        } catch (Exception e) {
            Log.w(TAG, "Konto nicht gelöscht: " + e.getMessage());
            return false;
        }
    }

    /** Goodbye call for an account and device, without login. Invalid arguments count as done. */
    boolean bye(String accountId, String deviceId, String secret) {
        // Ids must be 16 lowercase hex characters and the secret 64. Anything else returns true,
        // so callers don't keep retrying a call that cannot succeed.
        if (accountId == null || !accountId.matches("[0-9a-f]{16}") || deviceId == null || !deviceId.matches("[0-9a-f]{16}")
                || secret == null || !secret.matches("[0-9a-f]{64}")) return true;
        try {
            Resp r = request("POST", "/bye", new JSONObject().put("id", accountId).put("dev", deviceId).put("s", secret)
                    .toString().getBytes(StandardCharsets.UTF_8), "application/json", 15000, null);
            return r.code == 200;
        } catch (Exception e) { return false; }
    }

    /** Erase the local network state on logout (the server account stays). */
    void forget() {
        token = null; syncedKey = null; nearby = Collections.emptyMap(); wantProfile.clear();
        retryAt.clear();
        mirrorRetry.clear();
        goneAt = 0;
        // Set to null so both sets are read from prefs again on next use.
        synchronized (this) { verifiedIds = null; spamIds = null; }
    }

    /** Login with a key before it is stored → token, or null when offline/rejected.
     *  Throws AccountGone when the account was deleted. */
    String probeLogin(PrivateKey priv, byte[] pub, String dev) throws AccountGone {
        try {
            Resp rh = request("POST", "/hello", "{}".getBytes(StandardCharsets.UTF_8),
                    "application/json", 20000, null);
            if (rh.code != 200) return null;
            String nonce = rh.json().getString("nonce");
            Signature sg = Signature.getInstance("SHA256withECDSA");
            sg.initSign(priv);
            sg.update(("nahbar-login-v1:" + nonce).getBytes(StandardCharsets.UTF_8));
            Resp rr = request("POST", "/login",
                    new JSONObject().put("pub", Identity.b64(pub)).put("nonce", nonce)
                            .put("sig", Identity.b64(sg.sign())).put("dev", dev).put("dn", Devices.devName())
                            .put("dk", "a").put("bh", Devices.bh(ctx)).toString().getBytes(StandardCharsets.UTF_8),
                    "application/json", 20000, null);
            // AccountGone is an IOException. The catch below rethrows it, so the generic catch
            // can't swallow it.
            if (rr.code == 410) throw new AccountGone();
            if (rr.code != 200) return null;
            JSONObject o = rr.json();
            // The id in the answer must be the node id of this public key.
            if (!Crypto.hex(Crypto.nodeId(pub)).equals(o.optString("id"))) return null;
            String tok = o.optString("token", "");
            return tok.isEmpty() ? null : tok;
        } catch (AccountGone g) {
            throw g;
        } catch (Exception e) {
            Log.w(TAG, "Vorab-Anmeldung: " + e.getMessage());
            return null;
        }
    }

    /** Keep device id and secret first, THEN the token — and the token only when all three are given.
     *  Blocking commits. */
    static void keepLogin(Context ctx, String dev, String bs, String tok) {
        SharedPreferences sp = ctx.getSharedPreferences("net", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = sp.edit();
        if (dev != null) e.putString("dev", dev);
        if (bs != null) e.putString("bs", bs);
        // commit() blocks until the write is done, so device id and secret are on disk before the
        // token write below starts.
        e.commit();
        // A token is stored only together with device id and secret. An interruption between the
        // two commits leaves no token without them.
        if (tok != null && dev != null && bs != null) {
            sp.edit().putString("token", tok).putString("bh_ok", Devices.bh(ctx)).commit();
        }
    }

    /** Mark a peer's account as deleted. */
    void markGone(String id) {
        if (Store.get(ctx).setGone(id, System.currentTimeMillis())) {
            retryAt.remove(id); wantProfile.remove(id); Bus.post();
        }
    }

    /** Ask the server which of my chat contacts have been deleted. At most every six hours. */
    private static final long CGONE_EVERY = 6 * 3600_000L;
    private volatile long goneAt;

    private void checkGone() throws Exception {
        long now = System.currentTimeMillis();
        if (goneAt > 0 && now - goneAt < CGONE_EVERY) return;
        goneAt = now;
        List<String> ids = Store.get(ctx).chatPeers();
        try {
            int i = 0;
            while (i < ids.size()) {
                JSONArray a = new JSONArray();
                // Ids go out in batches of 500. For example, 1,200 contacts make three requests,
                // with 500, 500 and 200 ids.
                for (String id : ids.subList(i, Math.min(ids.size(), i + 500)))
                    a.put(id);
                Resp r = request("POST", "/gone", new JSONObject().put("ids", a)
                        .toString().getBytes(StandardCharsets.UTF_8), "application/json", 20000);
                if (r.code == 401) throw new AuthError();
                // Any other answer ends the pass. goneAt stays at now, so the next try waits the
                // full six hours.
                if (r.code != 200) return;
                JSONArray gone = r.json().optJSONArray("gone");
                if (gone != null) for (int j = 0; j < gone.length(); j++) {
                    String gid = gone.optString(j, "");
                    if (gid.matches("[0-9a-f]{16}")) markGone(gid);
                }
                i += 500;
            }
        } catch (AuthError e) {
            // Reset so the check runs again right after the main loop has logged in anew.
            goneAt = 0;
            throw e;
        } catch (Exception e) {
            // Try again in ten minutes.
            goneAt = now - 21_000_000L;
            Log.w(TAG, "Gelöschte Konten: " + e.getMessage());
        }
    }

    // --- Sync loops ---------------------------------------------------------------

    /** Wait up to ms for a trigger; true: continue running. */
    private boolean waitKick(long ms) {
        synchronized (lock) {
            // A kick that arrived before the wait skips it. The flag is cleared in every case, so
            // one kick ends only one wait.
            try { if (!kicked) lock.wait(ms); }
            catch (InterruptedException e) { return false; }
            finally { kicked = false; }
        }
        // Returns false on interrupt, or once stop() has cleared enabled.
        return enabled;
    }

    private void mainLoop() {
        long fails = 0;
        while (enabled) {
            Identity me = Identity.get(ctx);
            boolean authFail = false;
            try {
                if (!me.onboarded()) {
                    if (!waitKick(30_000)) return;
                    continue;
                }
                if (!me.online()) {
                    goHidden();
                    setStatus(NS_OFF);
                    if (!waitKick(300_000)) return;
                    continue;
                }
                // Online: the next hidden call goes out again.
                hiddenSent = false;
                if (status != NS_OK) setStatus(NS_CONNECTING);

                // Any step below may throw AuthError. The handler drops the token and the next
                // pass logs in again.
                ensureToken();
                // With the mailbox on, only mailbox, devices and deleted accounts are synced.
                if (Mailbox.on(ctx)) {
                    Mailbox.syncServer(ctx);
                    refreshDevices();
                    checkGone();
                    setStatus(NS_OK);
                    if (!waitKick(90_000)) return;
                    fails = 0;
                    continue;
                }
                syncProfile(me);
                // Album errors other than AuthError are only logged, so the rest of the round
                // still runs.
                try { Album.serverSync(ctx, this); }
                catch (AuthError ae) { throw ae; }
                catch (Exception e) { Log.w(TAG, "Alben: " + e.getMessage()); }
                refreshDevices();
                checkGone();
                if (blocksDirty) syncBlocks();
                syncLocation();
                Mailbox.syncServer(ctx);
                Phish.background(ctx);
                long now = System.currentTimeMillis();
                boolean powerSave = !foreground && Power.saving(ctx);
                tuneLocation(powerSave);
                // Nearby reload: every 45 s in the foreground, 5 min in the background, 15 min
                // when saving power. nearbyWanted skips the wait.
                long nearbyEvery = foreground ? 45_000L : (powerSave ? 15 * 60_000L : 5 * 60_000L);
                if (nearbyWanted || now - lastNearby >= nearbyEvery) loadNearby();
                fetchProfiles();
                NearbyWidget.update(ctx);
                Events.tick(ctx);
                setStatus(NS_OK);
                fails = 0;
                // Pause between rounds: 20 s in the foreground, 90 s in the background, 180 s when
                // saving power.
                long requestEvery = foreground ? 20_000L : (powerSave ? 180_000L : 90_000L);
                if (!waitKick(requestEvery)) return;
            } catch (AuthError ae) {
                authFail = true;
            } catch (Exception e) {
                if (!enabled) return;
                Log.w(TAG, "Server: " + e);
                setStatus(NS_ERROR);
                // Backoff is 5 s, 10 s, 20 s, 40 s, 80 s, then 120 s. It resets to 0 after a good
                // round.
                fails = Math.min(Math.max(5_000L, fails * 2), 120_000L);
                if (!waitKick(fails)) return;
                continue;
            }
            if (authFail) {
                dropToken();
                // After a dropped token, the next login waits at least 2 s, or the current error
                // backoff if that is longer.
                fails = Math.max(fails, 2_000L);
                if (!waitKick(fails)) return;
            }
        }
    }

    /** Once while offline: hidden on the server + empty nearby list. */
    private void goHidden() {
        if (hiddenSent) return;
        hiddenSent = true;
        nearby = Collections.emptyMap();
        // Cleared so the profile is uploaded again once back online.
        syncedKey = null; // profile is sent again next time
        try {
            // Falls back to the stored token, because after a restart no login may have happened
            // yet.
            String t = token != null ? token : sp.getString("token", null);
            if (t == null) return; // never logged in — no hidden call needed
            token = t;
            call("PUT", "/me/visible", new JSONObject().put("visible", false));
        } catch (Exception e) { hiddenSent = false; }
    }

    /**
     * Also marks blocks dirty and clears syncedKey, so after a new login profile and blocks are
     * sent again.
     */
    private void dropToken() { token = null; sp.edit().remove("token").apply(); syncedKey = null; blocksDirty = true; }

    private void ensureToken() throws Exception {
        if (token != null) return;
        // A stored token is reused only while the bh it was issued with still matches.
        String bh = Devices.bh(ctx);
        String saved = sp.getString("token", null);
        // bh_ok records the bh the token was issued for. When bh differs, the stored token is
        // ignored and a full login runs.
        if (saved != null && bh.equals(sp.getString("bh_ok", ""))) { token = saved; return; }
        Identity me = Identity.get(ctx);
        String nonce = call("POST", "/hello", new JSONObject()).getString("nonce");
        Signature sg = Signature.getInstance("SHA256withECDSA");
        sg.initSign(me.priv);
        sg.update(("nahbar-login-v1:" + nonce).getBytes(StandardCharsets.UTF_8));
        Resp r = request("POST", "/login", new JSONObject()
                .put("pub", Identity.b64(me.pub)).put("nonce", nonce)
                .put("sig", Identity.b64(sg.sign()))
                .put("dev", Devices.dev(ctx)).put("dn", Devices.devName()).put("dk", "a").put("bh", bh)
                .toString().getBytes(StandardCharsets.UTF_8), "application/json", 20000, null);
        // 403 with this text: our device was signed out on the server — clean up locally.
        if (r.code == 403 && new String(r.body, StandardCharsets.UTF_8).contains("abgemeldet")) {
            // The server signed this device out. Local cleanup runs before the error ends the
            // round.
            Devices.revoked(ctx);
            throw new java.io.IOException("Gerät abgemeldet");
        }
        // 410 = account deleted: wipe locally.
        if (r.code == 410) {
            // A 410 at login means the account was deleted. Local data is wiped before AccountGone
            // is thrown.
            Shred.remote(ctx, "gone");
            throw new AccountGone();
        }
        check(r);
        JSONObject o = r.json();
        // The server must confirm the id of our own key.
        if (!me.id.equals(o.optString("id"))) throw new java.io.IOException("Server meldet falsche Kennung");
        token = o.getString("token");
        // The token and its bh are saved together, so the check above can reuse them after a
        // restart.
        sp.edit().putString("token", token).putString("bh_ok", bh).apply();
    }

    /** The own account was deleted on the server. */
    static final class AccountGone extends IOException {
        AccountGone() { super(L.t("Dieses Konto wurde gelöscht und lässt sich nicht wiederherstellen. Leg ein neues Konto an.")); }
    }

    private void syncProfile(Identity me) throws Exception {
        JSONArray allow = new JSONArray();
        if (me.stealth()) {
            // Stealth: only non-blocked favorites, at most 500, sorted so syncedKey stays stable.
            List<String> c = new ArrayList<>();
            for (Peer p : Store.get(ctx).peers())
                if (p.fav && !p.blocked) c.add(p.id);
            java.util.Collections.sort(c);
            // Ids beyond the first 500 in sorted order are left out.
            for (String id : c) { if (allow.length() < 500) allow.put(id); }
        }
        me.refreshAge();
        // Album list only once albums are known.
        JSONArray al = Album.known(ctx) ? Album.profileList(ctx) : null;
        // A change of revision, visibility, stealth, allow list, id or album list gives a new key
        // and a new upload. Hashes of the JSON texts keep the key short.
        String key = me.rev() + "|" + me.visible() + "|" + me.stealth() + "|" + allow.toString().hashCode()
                + "|" + me.id + "|" + (al == null ? "-" : al.toString().hashCode());
        if (key.equals(syncedKey)) return;
        JSONObject profile = new JSONObject(new String(me.profileBytes(), StandardCharsets.UTF_8));
        profile.remove("k");
        profile.remove("p");
        if (al != null) profile.put("al", al);
        call("PUT", "/me", new JSONObject()
                .put("profile", profile).put("visible", me.visible()).put("stealth", me.stealth()).put("allow", allow));
        byte[] photo = me.photo();
        if (photo != null) {
            Resp r = request("PUT", "/me/photo", photo, "image/jpeg", 20000);
            check(r);
            // The small thumbnail goes along with the photo.
            putThumb("/me/photo", photo);
        } else {
            check(request("DELETE", "/me/photo", null, null, 15000));
        }
        // Set only after profile and photo went up. A failure in between makes the next round send
        // everything again.
        syncedKey = key;
        if (al != null) Album.profileSent(ctx);
        Devices.profileUploaded(ctx, me.rev());
        // Refresh the own photo-check state after each upload.
        if (!"none".equals(myVerifyState())) {
            try { verifyRefresh(); } catch (Exception ignored) {}
        }
    }

    private void syncBlocks() throws Exception {
        JSONArray ids = new JSONArray();
        for (Peer p : Store.get(ctx).blocked()) ids.put(p.id);
        call("PUT", "/blocks", new JSONObject().put("ids", ids));
        blocksDirty = false;
        nearbyWanted = true;
    }

    private void syncLocation() throws Exception {
        // In mailbox mode no location is ever reported.
        if (Mailbox.on(ctx)) return; // no location with the mailbox on
        Location l = loc;
        JSONObject travel = Identity.get(ctx).travelActive();
        // Active travel coordinates replace the device fix. They are reported with the current
        // time.
        if (travel != null && travel.has("lat")) {
            l = new Location("travel");
            l.setLatitude(travel.optDouble("lat"));
            l.setLongitude(travel.optDouble("lon"));
            l.setTime(System.currentTimeMillis());
        }
        if (l == null) return;
        long now = System.currentTimeMillis();
        // Only report after moving more than 60m or after 15 minutes.
        if (locSent != null && l.distanceTo(locSent) <= 60f && now - locSentAt < 15 * 60_000L) return;
        call("POST", "/me/location", new JSONObject().put("lat", l.getLatitude()).put("lon", l.getLongitude()));
        // The first report, or a jump of more than 250 m, also reloads the nearby list.
        if (locSent == null || l.distanceTo(locSent) > 250f) nearbyWanted = true;
        locSent = l;
        locSentAt = now;
    }

    private void loadNearby() throws Exception {
        JSONObject resp = call("GET", "/nearby", null);
        noLocation = resp.optBoolean("noLocation", false);
        JSONArray arr = resp.optJSONArray("items");
        Map<String, Remote> map = new HashMap<>();
        Store st = Store.get(ctx);
        String myId = Identity.get(ctx).id;
        if (arr != null) for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.getJSONObject(i);
            String id = o.optString("id");
            // Only 16-character ids are kept, and my own entry is dropped.
            if (id.length() != 16 || id.equals(myId)) continue;
            Remote remote = new Remote(o.optInt("d", -1), o.optLong("seen", 0), o.optBoolean("online"),
                    o.optInt("rev", -1), o.optInt("g") == 1, o.optInt("vf") == 1);
            map.put(id, remote);
            // Verified and spam flags are stored before the blocked check, so they stay current
            // for blocked peers too.
            setVerified(id, remote.verified);
            setSpam(id, o.optInt("sp") == 1);
            Peer p = st.peer(id);
            // Blocked peers stay in the map but get no near-mark and no profile fetch. statusPart
            // leaves them out of its count.
            if (p != null && p.blocked) continue;
            // Known contacts within 100m count as near.
            if (p != null && remote.dist > 0 && remote.dist <= 100) st.markNear(id);
            // A profile is wanted when it is unknown, has no key, or is at another revision than
            // the list reports.
            if (p == null || p.pub == null || p.rev != remote.rev) wantProfile.add(id);
        }
        // The map is replaced as a whole. Readers of nearby never see a half-filled list.
        nearby = map;
        lastNearby = System.currentTimeMillis();
        nearbyWanted = false;
        Bus.post();
        Notif.updateService(ctx, BleEngine.get(ctx).statusLine());
    }

    private void fetchProfiles() throws Exception {
        // At most 40 profiles per round.
        int done = 0;
        for (String id : new ArrayList<>(wantProfile)) {
            // done counts attempts, including 404, 304 and 410 answers. The 41st id waits for the
            // next round.
            if (!enabled || done++ >= 40) break;
            Resp r = getProfile(id);
            if (r.code == 401) throw new AuthError();
            // 404/304: nothing to load, don't retry either
            if (r.code == 404 || r.code == 304) { wantProfile.remove(id); continue; }
            if (r.code == 410) { wantProfile.remove(id); markGone(id); continue; }
            check(r);
            try {
                JSONObject po = r.json().getJSONObject("profile");
                setVerified(id, po.optInt("vf") == 1);
                setSpam(id, po.optInt("sp") == 1);
                Profiles.apply(ctx, id, po, () -> getThumb(id));
            } catch (java.io.IOException e) { throw e; }
            catch (Exception e) { Log.w(TAG, "Profil " + id + " verworfen: " + e.getMessage()); }
            wantProfile.remove(id);
        }
    }

    // --- Send / receive -------------------------------------------------------------

    private void sendLoop() {
        while (enabled) {
            try {
                Identity me = Identity.get(ctx);
                // Sending waits until the main loop holds a token and reports NS_OK.
                if (me.onboarded() && me.online() && token != null && status == NS_OK) {
                    flushPending(me);
                    Devices.maybeSendState(ctx);
                    Devices.maybeSendHistReq(ctx);
                    flushMirror(me);
                }
            } catch (AuthError ae) {
                dropToken(); kick();
            } catch (Exception e) { Log.w(TAG, "Senden: " + e); }
            synchronized (sendLock) {
                // Without a kick, the queue is retried every 15 s in the foreground and every 60 s
                // otherwise.
                try { if (!sendKicked) sendLock.wait(foreground ? 15_000L : 60_000L); }
                catch (InterruptedException e) { return; }
                sendKicked = false;
            }
        }
    }

    private void flushPending(Identity me) throws Exception {
        Store db = Store.get(ctx);
        long now = System.currentTimeMillis();
        for (String peerId : db.pendingPeers()) {
            if (!enabled) return;
            Long delay = retryAt.get(peerId);
            // A peer still inside its retry delay is skipped without touching its queue.
            if (delay != null && delay > now) continue;
            Peer peer = db.peer(peerId);
            if (peer == null || peer.blocked) continue;
            // Account deleted: its queued messages fail.
            if (peer.gone > 0) { db.failGone(peerId); Bus.post(); continue; }
            // No session key can be derived without the peer's public key. Its profile is
            // requested first, and the queue waits.
            if (peer.pub == null) { wantProfile.add(peerId); continue; }
            // One shared key per peer serves every message of this pass.
            byte[] shared = Crypto.sessionKey(me.priv, peer.pub);
            for (Msg m : db.pendingMsgs(peerId)) {
                if (m.state != Msg.PENDING && !m.isGroup()) continue; // only s=0 and group entries go out again
                byte[] out;
                // A packet whose file is missing can never be built. The message is marked failed
                // instead of holding up the queue.
                try { out = Outbox.packet(ctx, me, shared, peerId, m, Extras.padded(peer.ext)); }
                catch (FileNotFoundException e) { db.failed(m); Bus.post(); continue; }
                // Direct delivery first, else the server relay.
                if (Direct.trySend(ctx, this, me, shared, peerId, out)) {
                    db.delivered(m, peerId);
                    Devices.mirrorOut(ctx, m, peer.pub, out);
                    Bus.post();
                    continue;
                }
                // Large packets (photos) get a longer timeout.
                int timeout = 60000 + out.length / 50;
                Resp r = request("POST", "/relay?to=" + peerId, out, "application/octet-stream", timeout);
                if (r.code == 401) throw new AuthError();
                if (r.code != 200) {
                    // 410 means the peer's account was deleted. markGone also clears its retry
                    // delay and profile request.
                    if (r.code == 410) { markGone(peerId); break; } // queued ones can no longer be delivered
                    // 404: retry after ten minutes, anything else sooner.
                    retryAt.put(peerId, System.currentTimeMillis()
                            + (r.code == 404 ? 10 * 60_000L : (foreground ? 20_000L : 90_000L)));
                    // Messages to one peer must keep their order. After the first failed entry,
                    // the rest of this peer's queue waits for a later pass.
                    break; // keep order: don't deliver anything after a failed entry
                }
                db.delivered(m, peerId);
                Devices.mirrorOut(ctx, m, peer.pub, out);
                Bus.post();
            }
        }
    }

    // --- Own devices -----------------------------------------------------------------

    /** Retry time per own device after a failed mirror relay. */
    private final Map<String, Long> mirrorRetry = new ConcurrentHashMap<>();

    /** Send queued mirror entries now. */
    void kickMirror() { kickSend(); }

    void kickMirrorLater() {
        // Two delayed kicks, at 1.5 s and 10.5 s, give the send thread two further chances.
        mainH.postDelayed(this::kickSend, 1_500L);
        mainH.postDelayed(this::kickSend, 10_500L);
    }

    // Device list: pulled when wanted, otherwise every ten minutes.
    private static final long DEV_EVERY = 10 * 60_000L;
    private volatile boolean devicesWanted = true; // pulled once after start
    private volatile long devicesAt;

    /** The device list changed — the next pass pulls it. */
    void devicesChanged() { devicesWanted = true; kick(); }

    /** Load this contact's profile in the next round. */
    void want(String id) { wantProfile.add(id); }

    private void refreshDevices() throws Exception {
        long now = System.currentTimeMillis();
        // The device list is pulled when wanted or when ten minutes (600,000 ms) have passed.
        if (!devicesWanted && now - devicesAt < DEV_EVERY) return;
        try {
            Resp r = request("GET", "/devices", null, null, 20000);
            if (r.code == 401) throw new AuthError();
            if (r.code == 200 && Devices.saveList(ctx, r.json())) {
                Devices.announce(ctx);
                kickSend();
            }
            // A failed pull keeps devicesWanted and devicesAt, so the next round tries again.
            if (r.code == 200) {
                devicesAt = now;
                devicesWanted = false;
            }
        } catch (AuthError ae) { throw ae; }
        catch (Exception e) { Log.w(TAG, "Geräteliste: " + e.getMessage()); }
    }

    /** Device list from the server, right now. */
    JSONObject devicesNow() throws Exception {
        JSONObject o = api("GET", "/devices", null);
        if (Devices.saveList(ctx, o)) { Devices.announce(ctx); kickSend(); }
        devicesAt = System.currentTimeMillis();
        return o;
    }

    /** Sign out a single device. */
    void logoutDevice(String dev) throws Exception {
        api("DELETE", "/devices/" + dev, null);
        devicesWanted = true;
    }

    /** Which device reports the location. */
    void setLocDev(String device) throws Exception {
        api("PUT", "/devloc", new JSONObject().put("dev", device));
        Devices.setLocDev(ctx, device);
    }

    /** Send queued mirror entries to my other devices via the relay. */
    private void flushMirror(Identity me) throws Exception {
        Set<String> gone = new HashSet<>();
        for (Devices.Item it : Devices.queue(ctx)) {
            if (!enabled) return;
            byte[] cipher = null;
            // Iterates over a copy, because Devices.done is called on the same item inside the
            // loop.
            for (String dev : new ArrayList<>(it.to)) {
                // A device that answered 404 earlier in this pass is finished for every later
                // item, without another request.
                if (gone.contains(dev)) { Devices.done(it, dev); continue; }
                Long until = mirrorRetry.get(dev);
                if (until != null && until > System.currentTimeMillis()) continue;
                // The packet is loaded at most once per item and reused for every device it goes
                // to.
                if (cipher == null) {
                    try { cipher = Devices.load(it); }
                    catch (IOException fnf) { Devices.drop(it); break; }
                }
                Resp r = request("POST", "/relay?to=" + me.id + "&dev=" + dev, cipher,
                        "application/octet-stream", 60000 + cipher.length / 50);
                if (r.code == 401) throw new AuthError();
                // 400/403/413 will never succeed: the entry is done for this device.
                if (r.code == 200 || r.code == 400 || r.code == 403 || r.code == 413) {
                    Devices.done(it, dev);
                    if (r.code == 200 && Mailbox.on(ctx)) Mailbox.noteOut(ctx);
                    continue;
                }
                if (r.code == 404) {
                    // The server no longer knows the device: drop it and refresh the list.
                    gone.add(dev);
                    Devices.done(it, dev);
                    // The next main round pulls the device list again.
                    devicesWanted = true;
                    continue;
                }
                // Any other answer delays only this device. Other devices keep being served.
                mirrorRetry.put(dev, System.currentTimeMillis() + (foreground ? 30_000L : 90_000L));
            }
        }
    }

    /** Log in again with a fresh token. */
    void relogin() throws Exception { dropToken(); ensureToken(); devicesWanted = true; }

    /** Live packet through the relay → HTTP code, 0 on network error. */
    int relayLive(String to, byte[] pkt) {
        try {
            return request("POST", "/relay?live=1&to=" + to, pkt, "application/octet-stream", 15000).code;
        } catch (IOException e) { return 0; }
    }

    /** RTC configuration from the server, or null. */
    JSONObject rtcConfig() {
        try {
            Resp r = request("GET", "/rtc", null, null, 10000);
            if (r.code == 200) return r.json();
        } catch (Exception ignored) {}
        return null;
    }

    /** Report a direct-connection result in the background, silently. */
    void rtcStat(String result, String way) {
        new Thread(() -> {
            try {
                request("POST", "/rtcstat", new JSONObject().put("r", result).put("w", way == null ? "" : way)
                        .put("p", "a").toString().getBytes(StandardCharsets.UTF_8), "application/json", 10000);
            } catch (Exception ignored) {}
        }, "direkt-zahl").start();
    }

    void peerSeen(String id) { peerActive(id); }

    /** Long poll on the inbox; handled message ids are acknowledged with the next poll. */
    private void inboxLoop() {
        long ack = 0, fails = 0;
        while (enabled) {
            try {
                Identity me = Identity.get(ctx);
                // Without onboarding, online mode or a token, this loop only idles. Only the main
                // loop obtains the token.
                if (!me.onboarded() || !me.online() || token == null) { Thread.sleep(3000); continue; }
                // The server holds the poll for up to 85 s. The 100 s read timeout leaves 15 s of
                // margin, so a normal empty answer is not cut off as a timeout.
                Resp r = request("GET", "/inbox?wait=85" + (ack > 0 ? "&ack=" + ack : ""), null, null, 100000);
                // A rejected token is dropped and the main loop is kicked to log in again. This
                // loop itself only waits.
                if (r.code == 401) { dropToken(); kick(); Thread.sleep(3000); continue; }
                check(r);
                // A successful poll means the ack sent with it reached the server, so the counter
                // starts over. After a failed poll, ack is kept and goes out again with the next
                // one.
                ack = 0;
                JSONArray msgs = r.json().optJSONArray("msgs");
                if (msgs != null) for (int i = 0; i < msgs.length(); i++) {
                    JSONObject m = msgs.getJSONObject(i);
                    long id = m.optLong("id");
                    try {
                        byte[] pkt;
                        if (m.has("p")) {
                            pkt = Base64.decode(m.optString("p"), Base64.NO_WRAP);
                        } else {
                            // Larger packets are fetched separately, with a size-dependent timeout.
                            Resp x = request("GET", "/relay/" + id, null, null, 60000 + m.optInt("size") / 50);
                            // A packet that can't be fetched is acknowledged anyway, so it is not
                            // offered again with every poll.
                            if (x.code != 200) { ack = Math.max(ack, id); continue; }
                            pkt = x.body;
                        }
                        // The id is counted as handled before Inbox.handle runs. An entry whose
                        // handling then fails is still acknowledged.
                        ack = Math.max(ack, id);
                        String from = Inbox.handle(ctx, pkt);
                        if (from != null) {
                            peerActive(from);
                            Peer p = Store.get(ctx).peer(from);
                            if (p == null || !p.hasProfile()) { wantProfile.add(from); kick(); }
                        }
                    } catch (IOException e) {
                        // Network errors leave the loop body and go to the backoff below. Ids
                        // collected in ack so far go out with the next poll.
                        throw e;
                    } catch (Exception e) {
                        ack = Math.max(ack, id);
                        Log.w(TAG, "Nachricht vom Server verworfen: " + e.getMessage());
                    }
                }
                fails = 0;
            } catch (InterruptedException e) {
                return;
            } catch (Exception e) {
                if (!enabled) return;
                // Backoff per failure is 5 s, 10 s, 20 s, 40 s, 80 s, then capped at 120 s. A
                // successful poll resets it to 0.
                fails = Math.min(Math.max(5000L, fails * 2), 120000L);
                try { Thread.sleep(fails); } catch (InterruptedException ie) { return; }
            }
        }
    }

    /** Load my own profile from the server and apply it. Failures are only logged. */
    void pullOwnProfile() {
        Vault.IO.execute(() -> {
            try {
                Identity me = Identity.get(ctx);
                Resp r = authed(() -> {
                    Resp x = request("GET", "/profile/" + me.id, null, null, 20000);
                    if (x.code == 401) throw new AuthError();
                    return x;
                });
                if (r.code != 200) return;
                JSONObject po = r.json().getJSONObject("profile");
                byte[] photo = null;
                if (po.optInt("p", 0) == 1) {
                    Resp ph = request("GET", "/photo/" + me.id, null, null, 20000);
                    if (ph.code == 200) photo = ph.body;
                }
                me.applyRemote(po, photo);
                MorePhotos.setMine(ctx, po.optJSONArray("ps"));
                Devices.profileApplied(ctx, me.rev());
                BleEngine.get(ctx).onProfileChanged();
                Bus.post();
                kick();
            } catch (Exception e) { Log.w(TAG, "Eigenes Profil nicht übernommen: " + e.getMessage()); }
        });
    }

    /** Photo number n of a peer → bytes, or null. */
    byte[] photoN(String id, int n) throws Exception {
        Resp r = authed(() -> {
            Resp x = request("GET", "/photo/" + id + "?n=" + n, null, null, 20000);
            if (x.code == 401) throw new AuthError();
            return x;
        });
        return r.code == 200 ? r.body : null;
    }

    JSONArray myPhotos() throws Exception { return api("GET", "/me/photos", null).optJSONArray("ps"); }

    JSONArray putMyPhoto(int n, byte[] img) throws Exception {
        Resp r = authed(() -> {
            Resp x = request("PUT", "/me/photos/" + n, img, "image/jpeg", 30000);
            if (x.code == 401) throw new AuthError();
            return x;
        });
        check(r);
        // Thumbnail next to it.
        putThumb("/me/photos/" + n, img);
        return r.json().optJSONArray("ps");
    }

    /** Phish list bucket (2 hex chars), without login. null = bucket not available. */
    JSONObject phishBucket(String bucket) throws Exception {
        // Anything but two lowercase hex characters returns null without a request.
        if (!bucket.matches("[0-9a-f]{2}")) return null;
        java.net.HttpURLConnection c = (java.net.HttpURLConnection)
                new java.net.URL(base() + "/phish/b/" + bucket).openConnection();
        try {
            c.setConnectTimeout(15000);
            c.setReadTimeout(20000);
            // Redirects are not followed. Only the base's own 200 answer is read.
            c.setInstanceFollowRedirects(false);
            c.setRequestProperty("User-Agent", "Strangr");
            c.setRequestProperty("Accept", "application/json");
            if (c.getResponseCode() != 200) return null;
            try (java.io.InputStream in = c.getInputStream()) {
                // 1 << 20 = 1,048,576 bytes is passed as the read limit.
                byte[] b = Backup.readAll(in, 1 << 20);
                return new JSONObject(new String(b, StandardCharsets.UTF_8));
            }
        } finally { c.disconnect(); }
    }

    /** Tell the server whether the mailbox is on → true on success. */
    boolean mailboxSet(boolean on) {
        try {
            authed(() -> call("POST", "/me/mailbox", new JSONObject().put("on", on)));
            return true;
        } catch (Exception e) {
            Log.w(TAG, "Briefkasten melden: " + e.getMessage());
            return false;
        }
    }

    /** Report a phishing domain → true on a 2xx answer. */
    boolean phishReport(String domain) throws Exception {
        Resp r = authed(() -> {
            Resp x = request("POST", "/phish/report", new JSONObject().put("d", domain).toString()
                    .getBytes(StandardCharsets.UTF_8), "application/json", 20000);
            if (x.code == 401) throw new AuthError();
            return x;
        });
        return r.code >= 200 && r.code < 300;
    }

    /** Put photo n into an own album → the album list. 409 becomes an ApiError. */
    JSONArray albumPut(String album, int n, byte[] img) throws Exception {
        Resp r = authed(() -> {
            Resp x = request("PUT", "/me/albums/" + album + "/" + n, img, "image/jpeg", 30000);
            if (x.code == 401) throw new AuthError();
            return x;
        });
        // 409 is raised as an ApiError, so callers can tell it apart from other failures.
        if (r.code == 409) throw new ApiError(409, "409");
        check(r);
        putThumb("/me/albums/" + album + "/" + n, img);
        return r.json().optJSONArray("al");
    }

    /** Delete photo n of an album, or the whole album for n <= 0 → the album list. */
    JSONArray albumDel(String album, int n) throws Exception {
        // For n <= 0 the path has no photo number, which deletes the whole album.
        return api("DELETE", "/me/albums/" + album + (n > 0 ? "/" + n : ""), null).optJSONArray("al");
    }

    /** Photo n of a peer's album → bytes, or null. */
    byte[] albumPhoto(String id, String album, int n) throws Exception {
        Resp r = authed(() -> {
            Resp x = request("GET", "/photo/" + id + "?a=" + album + "&n=" + n, null, null, 20000);
            if (x.code == 401) throw new AuthError();
            return x;
        });
        return r.code == 200 ? r.body : null;
    }

    JSONArray delMyPhoto(int n) throws Exception { return api("DELETE", "/me/photos/" + n, null).optJSONArray("ps"); }

    /** Upload a backup package → HTTP code. */
    int putBackup(String slot, byte[] data) throws Exception {
        return authed(() -> {
            Resp r = request("PUT", "/backup/" + slot, data, "application/octet-stream", 60000);
            if (r.code == 401) throw new AuthError();
            return r.code;
        });
    }

    /** Backup package without login → bytes, null when there is none. */
    byte[] getBackup(String slot) throws IOException {
        Resp r = request("GET", "/backup/" + slot, null, null, 30000);
        if (r.code == 404) return null;
        if (r.code != 200) throw new IOException("HTTP " + r.code);
        return r.body;
    }

    /** Delete a backup package; failures are only logged. */
    void delBackup(String slot) {
        try {
            authed(() -> {
                if (request("DELETE", "/backup/" + slot, null, null, 15000).code == 401) throw new AuthError();
                return null;
            });
        } catch (Exception e) { Log.w(TAG, "Kopplungs-Paket nicht gelöscht: " + e.getMessage()); }
    }

    /** Report a contact with reason, text and optional messages. */
    void report(String peerId, String reason, String quote, JSONArray m) throws Exception {
        JSONObject b = new JSONObject().put("r", reason).put("t", quote);
        if (m != null) b.put("m", m);
        authed(() -> call("POST", "/report/" + peerId, b));
    }

    /** Load my handle from the server. */
    void handleRefresh() throws Exception {
        JSONObject r = authed(() -> call("GET", "/me/handle", null));
        sp.edit().putString("handle", r.optString("h", "")).apply();
    }

    /** Handle → peer id, or null. */
    String resolveHandle(String name) {
        try {
            Resp r = request("GET", "/handle/" + name, null, null, 15000);
            if (r.code != 200) return null;
            String id = r.json().optString("id");
            // Only a 16-character lowercase hex id is returned.
            return id.matches("[0-9a-f]{16}") ? id : null;
        } catch (Exception e) { return null; }
    }

    /** Authorized API call; throws when offline, 4xx answers become an ApiError. */
    JSONObject api(String method, String path, JSONObject body) throws Exception {
        // Offline throws before any login or request happens.
        if (!Identity.get(ctx).online()) throw new IOException("offline");
        return authed(() -> {
            Resp r = request(method, path, body == null ? null : body.toString().getBytes(StandardCharsets.UTF_8),
                    "application/json", 20000);
            if (r.code == 401) throw new AuthError();
            if (r.code >= 400 && r.code < 500) {
                // Body has the server's reason — keep it visible.
                String msg = L.t("Fehler ") + r.code;
                // If the body isn't JSON or has no "error", the generic text with the code stays.
                try { msg = r.json().optString("error", msg); } catch (Exception ignored) {}
                throw new ApiError(r.code, msg);
            }
            check(r);
            // An empty 2xx body becomes an empty object instead of a parse error.
            return r.body == null || r.body.length == 0 ? new JSONObject() : r.json();
        });
    }

    /** HTTP error with the server's reason as message. */
    static final class ApiError extends IOException {
        final int code;
        ApiError(int code, String msg) { super(msg); this.code = code; }
    }

    /** 401: not logged in. */
    static final class AuthError extends IOException {
        AuthError() { super(L.t("nicht angemeldet")); }
    }

    /** Stored peer, or its profile loaded from the server. 410 becomes an ApiError. */
    Peer loadPeer(String id) throws Exception {
        Peer p = Store.get(ctx).peer(id);
        // A stored peer with a key and a non-empty name is returned without a server call.
        if (p != null && p.pub != null && p.name != null && !p.name.isEmpty()) return p;
        Resp resp = authed(() -> {
            Resp r = getProfile(id);
            if (r.code == 401) throw new AuthError();
            return r;
        });
        // See lookup: 304 implies a stored profile with key and name.
        if (resp.code == 304) return Store.get(ctx).peer(id);
        if (resp.code == 410) { markGone(id); throw new ApiError(410, L.t("Gelöschtes Konto")); }
        check(resp);
        JSONObject po = resp.json().getJSONObject("profile");
        setVerified(id, po.optInt("vf") == 1);
        Profiles.apply(ctx, id, po, () -> getThumb(id));
        return Store.get(ctx).peer(id);
    }

    /** The "echt" part of a peer's profile, or null. */
    JSONObject echt(String peerId) throws Exception {
        return authed(() -> call("GET", "/profile/" + peerId, null)).getJSONObject("profile").optJSONObject("ec");
    }

    /** Set the "echt" vouch for a contact. */
    JSONObject vouch(String peerId, int v, boolean remember) throws Exception {
        return authed(() -> call("PUT", "/vouch/" + peerId, new JSONObject().put("v", v).put("n", remember ? 1 : 0)));
    }

    /** Withdraw the photo check. */
    void verifyWithdraw() throws Exception {
        authed(() -> call("DELETE", "/verify", null));
        sp.edit().putString("vstate", "none").apply();
    }

    Remote remote(String id) { return nearby.get(id); }
    List<String> nearbyIds() { return new ArrayList<>(nearby.keySet()); }

    /** Short status line; null when off or offline. */
    String statusPart() {
        if (!enabled || !Identity.get(ctx).online()) return null;
        switch (status) {
            case NS_OK:
                Store st = Store.get(ctx);
                int n = 0;
                for (Map.Entry<String, Remote> e : nearby.entrySet()) {
                    Peer p = st.peer(e.getKey());
                    // Only online entries of peers that aren't blocked count.
                    if (e.getValue().online && (p == null || !p.blocked)) n++;
                }
                return n == 0 ? "online" : n + " online";
            case NS_ERROR: return L.t("Server nicht erreichbar");
            default:       return L.t("verbindet …");
        }
    }

    // --- Location --------------------------------------------------------------------

    private volatile long locEvery = 120_000L;

    /** Location update interval: 2 min in the foreground, else 5 min, 15 min when saving power. */
    private long locWanted(boolean powerSave) {
        // The starting value of locEvery, 120,000 ms, equals the foreground interval.
        return foreground ? (2 * 60_000L) : (powerSave ? 15 * 60_000L : 5 * 60_000L);
    }

    private void tuneLocation(boolean powerSave) {
        long every = locWanted(powerSave);
        // An unchanged interval keeps the current registration.
        if (every == locEvery) return;
        locEvery = every;
        mainH.post(() -> {
            // Without a listener, updates are off. startLocation will use the new locEvery when
            // they start.
            if (ll == null) return;
            try { lm.removeUpdates(ll); } catch (RuntimeException ignored) {}
            ll = null;
            startLocation();
        });
    }

    private LocationManager lm;
    private LocationListener ll;

    @SuppressWarnings("MissingPermission")
    private void startLocation() {
        // No location updates with the mailbox on.
        if (Mailbox.on(ctx)) return;
        mainH.post(() -> {
            // Runs on the main thread, as stopLocation and tuneLocation do, so ll is only touched
            // there. ll != null prevents a second registration.
            if (ll != null || !enabled || !Perms.location(ctx) || !Identity.get(ctx).online()) return;
            lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
            if (lm == null) return;
            ll = new LocationListener() {
                public void onLocationChanged(Location l) { NetEngine.this.onLocation(l); }
                public void onStatusChanged(String p, int s, Bundle e) {}
                public void onProviderEnabled(String p) {}
                public void onProviderDisabled(String p) {}
            };
            // Fused provider where available, else network (or gps as the last resort); passive as well.
            List<String> use = new ArrayList<>();
            if (Build.VERSION.SDK_INT >= 31 && lm.hasProvider(LocationManager.FUSED_PROVIDER))
                use.add(LocationManager.FUSED_PROVIDER);
            else {
                if (lm.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) use.add(LocationManager.NETWORK_PROVIDER);
                if (use.isEmpty() && lm.getAllProviders().contains(LocationManager.GPS_PROVIDER)) use.add(LocationManager.GPS_PROVIDER);
            }
            if (lm.getAllProviders().contains(LocationManager.PASSIVE_PROVIDER)) use.add(LocationManager.PASSIVE_PROVIDER);
            try {
                // The newest last-known fix, if younger than 6h, is used right away.
                Location last = null;
                for (String p : lm.getAllProviders()) {
                    Location cand = lm.getLastKnownLocation(p);
                    if (cand != null && (last == null || cand.getTime() > last.getTime())) last = cand;
                }
                // 6 h = 21,600,000 ms. An older last-known fix is not used.
                if (last != null && System.currentTimeMillis() - last.getTime() < 6 * 3_600_000L) onLocation(last);
                for (String p : use) {
                    // Updates arrive at most every locEvery ms, and only after at least 50 m of
                    // movement.
                    lm.requestLocationUpdates(p, locEvery, 50f,
                            ll, Looper.getMainLooper());
                }
            } catch (SecurityException | IllegalArgumentException e) {
                Log.w(TAG, "Standort", e);
            }
        });
    }

    private void stopLocation() {
        mainH.post(() -> {
            if (ll != null && lm != null) { try { lm.removeUpdates(ll); } catch (RuntimeException ignored) {} }
            ll = null;
        });
    }

    Location lastLocation() { return loc; }

    private void onLocation(Location l) {
        if (l == null) return;
        Location cur = loc;
        // An older fix, such as a late last-known one, never replaces a newer one.
        if (cur != null && l.getTime() < cur.getTime()) return;
        // Later but much less precise within 5 minutes: do not override.
        if (cur != null && l.hasAccuracy() && cur.hasAccuracy() && l.getAccuracy() > cur.getAccuracy() * 3f
                && l.getTime() - cur.getTime() < 5 * 60_000L) return;
        loc = l;
        // Moved more than 60m since the last report: sync now.
        Location lr = locSent;
        // The kick makes the main loop run syncLocation now, instead of after its pause.
        if (lr == null || l.distanceTo(lr) > 60f) kick();
    }

    // --- HTTP core -----------------------------------------------------------------

    private JSONObject call(String method, String path, JSONObject body) throws Exception {
        Resp r = request(method, path,
                body == null ? null : body.toString().getBytes(StandardCharsets.UTF_8),
                body != null ? "application/json" : null, 20000);
        check(r);
        return r.json();
    }

    private static void check(Resp r) throws IOException {
        if (r.code == 401) throw new AuthError();
        if (r.code < 200 || r.code >= 300) throw new IOException("HTTP " + r.code);
    }

    private static final class Resp {
        final int code; final byte[] body; String etag;
        Resp(int c, byte[] b) { code = c; body = b; }
        JSONObject json() throws Exception { return new JSONObject(new String(body, StandardCharsets.UTF_8)); }
    }

    private Resp request(String method, String path, byte[] body, String typ, int timeout) throws IOException {
        return request(method, path, body, typ, timeout, token);
    }

    /** @param tok null = unauthorized (login calls). */
    private Resp request(String method, String path, byte[] body, String typ, int timeout, String tok) throws IOException {
        return request(method, path, body, typ, timeout, tok, null);
    }

    /** Tries the bases in turn, starting with the current one. A base answering 503 "passive" is skipped
     *  while another remains; a network error moves on as well. The base that answered sticks. */
    private Resp request(String method, String path, byte[] body, String typ, int timeout,
                         String tok, String etag) throws IOException {
        // Called for its side effect: once the ten-minute switch period is over, baseIdx goes back
        // to 0 before the loop starts.
        base();
        int start = baseIdx;
        IOException last = null;
        for (int i = 0; i < BASES.length; i++) {
            int idx = (start + i) % BASES.length;
            try {
                Resp r = requestAt(BASES[idx], method, path, body, typ, timeout, tok, etag);
                // Only a 503 whose body contains "passive":1 (after spaces are removed) moves on
                // to the next base. Other 503 answers are returned like any other answer.
                boolean passive = r.code == 503 && new String(r.body, StandardCharsets.UTF_8)
                        .replace(" ", "").contains("\"passive\":1");
                // The last base is used even when it is passive, so its 503 reaches the caller as
                // an answer rather than an exception.
                if (passive && i + 1 < BASES.length) {
                    last = new IOException("Server passiv");
                    continue;
                }
                // The switch time is recorded so that base() returns to the first base ten minutes
                // later.
                if (idx != baseIdx) { baseIdx = idx; baseSince = System.currentTimeMillis(); }
                return r;
            } catch (IOException e) {
                last = e;
            }
        }
        // Reached only when every base threw. The last network error is passed on.
        throw last;
    }

    private Resp requestAt(String root, String method, String path, byte[] body, String typ, int timeout,
                           String tok, String etag) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(root + path).openConnection();
        try {
            c.setRequestMethod(method);
            c.setConnectTimeout(15000);
            c.setReadTimeout(timeout);
            c.setUseCaches(false);
            c.setRequestProperty("User-Agent", "Strangr-Android/" + Crashes.version(ctx));
            c.setRequestProperty("Accept", "application/json");
            if (tok != null) c.setRequestProperty("Authorization", "Bearer " + tok);
            if (Mailbox.on(ctx)) c.setRequestProperty("X-Rangr-Mb", "1"); // mailbox mode
            if (etag != null) c.setRequestProperty("If-None-Match", etag);
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", typ);
                // Fixed-length mode sets Content-Length and streams the body without buffering it
                // again.
                c.setFixedLengthStreamingMode(body.length);
                try (OutputStream os = c.getOutputStream()) { os.write(body); }
            }
            int code = c.getResponseCode();
            // For codes of 400 and above the body comes from the error stream, so a server reason
            // in 4xx answers stays readable for api().
            InputStream is = code >= 400 ? c.getErrorStream() : c.getInputStream();
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            // getErrorStream() may be null for an error without a body. The body then stays empty.
            if (is != null) try (is) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = is.read(buf)) > 0) {
                    bo.write(buf, 0, n);
                    // Reading stops above 80 MiB (83,886,080 bytes) with an IOException. For
                    // request(), that counts as a network error and moves on to the next base.
                    if (bo.size() > 80 * 1024 * 1024) throw new IOException("Antwort zu groß");
                }
            }
            Resp r = new Resp(code, bo.toByteArray());
            r.etag = c.getHeaderField("ETag");
            return r;
        } finally {
            c.disconnect();
        }
    }

    // ETags of profiles and thumbnails, stored under a hashed key (SHA-256),
    // so the peer id does not stand in the prefs in plain text.
    private String etag(String key) {
        return ctx.getSharedPreferences("etag", Context.MODE_PRIVATE).getString(etagKey(key), null);
    }
    private void etag(String key, String tag) {
        SharedPreferences sp = ctx.getSharedPreferences("etag", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = sp.edit();
        // Over 3000 entries, everything is dropped. SharedPreferences performs clear() before the
        // puts of the same editor, so the new tag still lands.
        if (sp.getAll().size() > 3000) e.clear(); // too many entries: start over
        // An empty tag, or one over 200 characters, removes the entry. No If-None-Match then goes
        // out for that key.
        if (tag == null || tag.isEmpty() || tag.length() > 200) e.remove(etagKey(key));
        else e.putString(etagKey(key), tag);
        e.apply();
    }
    private static String etagKey(String key) {
        try {
            // The SHA-256 digest is 64 hex characters. The first 24 are the key. If hashing fails,
            // the plain key is used.
            return Crypto.hex(MessageDigest.getInstance("SHA-256")
                    .digest(("rangr-etag:" + key).getBytes(StandardCharsets.UTF_8))).substring(0, 24);
        } catch (Exception e) { return key; }
    }

    /** Fetch profile with ETag — 304 means nothing was changed. */
    private Resp getProfile(String id) throws IOException {
        // If-None-Match only when a stored profile with key and name exists.
        Peer cur = Store.get(ctx).peer(id);
        // An ETag is sent only when key and name are stored. A 304 then never leaves the peer
        // without profile data.
        String et = cur != null && cur.pub != null && cur.name != null ? etag("p:" + id) : null;
        Resp r = request("GET", "/profile/" + id, null, null, 20000, token, et);
        // The tag is stored only from a full 200 answer. A 304 keeps the old one.
        if (r.code == 200) etag("p:" + id, r.etag);
        return r;
    }

    /** Thumbnail from the server. */
    private byte[] getThumb(String id) throws IOException {
        Peer cur = Store.get(ctx).peer(id);
        byte[] stored = cur == null ? null : cur.photo;
        // The ETag is only sent together with the photo belonging to it.
        Resp r = request("GET", "/photo/" + id + "?t=1", null, null, 20000, token, stored != null ? etag("t:" + id) : null);
        // A 304 can only come back when an ETag was sent, and that only happens with stored photo
        // bytes, so stored is never null here.
        if (r.code == 304) return stored;
        if (r.code != 200) return null;
        etag("t:" + id, r.etag);
        return r.body;
    }

    /** Full-size photo with its own RAM cache and ETags → bytes, or null. */
    byte[] photoFull(String id) {
        try {
            byte[] cached = fullPhotos.get(id);
            Resp r = authed(() -> {
                Resp x = request("GET", "/photo/" + id, null, null, 20000, token,
                        cached != null ? fullTags.get(id) : null);
                if (x.code == 401) throw new AuthError();
                return x;
            });
            if (r.code == 304) return cached;
            if (r.code != 200 || r.body.length == 0) return null;
            fullPhotos.put(id, r.body);
            if (r.etag != null) fullTags.put(id, r.etag);
            return r.body;
        } catch (Exception e) { return null; }
    }

    /** Upload a small thumbnail next to a photo; failures are ignored. */
    private void putThumb(String path, byte[] img) {
        byte[] t = Photos.thumb(img);
        if (t == null) return;
        try { request("PUT", path + "?t=1", t, "image/jpeg", 20000); }
        catch (IOException ignored) {}
    }

}
