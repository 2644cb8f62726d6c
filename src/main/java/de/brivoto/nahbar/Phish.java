/*
 * Keeps a local blocklist of 8-byte host hash prefixes, split into 256 buckets by the first hash
 * byte. Buckets come from NetEngine, are filtered and sorted by parse, and are then held in memory
 * and in encrypted files until they expire after KEEP. cached answers offline for the chain of
 * host suffixes, lookup fetches missing buckets mixed with random decoys, and background refills
 * gaps under network and battery gates. Separately it stores per-sender warning flags in
 * preferences, which onIncoming sets when a message links to a listed host, and it sends user
 * reports under a daily counter. Until init has stored a context, bucket() finds nothing.
 */
package de.brivoto.nahbar;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lokale Sperrliste für Phishing-Links. Buckets liegen verschlüsselt auf der
 * Platte und in einem kleinen RAM-Cache. Der Bucket-Index ist das erste
 * Hashbyte; fehlende Buckets werden zusammen mit zufälligen
 * Täuschungs-Buckets abgerufen.
 */
final class Phish {

    private static final String TAG = "Rangr";

    /** Verworfen nach 24 h. */
    private static final long KEEP = 86_400_000L;

    private static final String DIR = "phish";
    private static final String PREFS = "phish";

    /**
     * Decoy buckets fetched per needed bucket; for example, 2 missing buckets lead to 6 decoys and
     * 8 fetches in total.
     */
    private static final int DECOYS = 3;

    /**
     * Minimum gap of 10 minutes between background runs that pass their gates.
     */
    private static final long BG_EVERY = 600_000L;
    private static final int BG_PER_RUN = 16;

    private static final SecureRandom RND = new SecureRandom();

    /** RAM-Cache: Bucket → {Abrufzeit, sortierte Hashes}. */
    private static final Map<Integer, Object[]> BUCKETS = new HashMap<>();

    /**
     * Application context, set once by init and used by file() and the preference access.
     */
    private static volatile Context app;
    /**
     * Time of the last background run that passed all gates; zero until the first one.
     */
    private static long bgAt;
    /**
     * Decoded warning flags, loaded lazily by flags() and dropped by forget().
     */
    private static JSONObject flags;

    private Phish() {}

    private static SharedPreferences sp(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Keeps the first non-null context as an application context; later calls change nothing.
     */
    static void init(Context c) {
        if (app == null && c != null) app = c.getApplicationContext();
    }

    /** Hash-Präfix (64 Bit). */
    static byte[] hash(String host) {
        // SHA-256 over a fixed prefix plus the lowercased host, cut to 8 bytes; byte 0 selects the
        // bucket.
        byte[] h = Crypto.sha256(("rangr-phish-v1:"
                + host.toLowerCase(Locale.ROOT))
                .getBytes(StandardCharsets.UTF_8));
        return Arrays.copyOf(h, 8);
    }

    /**
     * Hashkette vom Host bis zur Basisdomain, höchstens 6 Glieder.
     * Die Basisdomain bleibt am Ende enthalten.
     */
    static List<String> chain(String host, String domain) {
        // Example: host "a.b.example.com" with domain "example.com" yields a.b.example.com,
        // b.example.com, example.com, then stops on equality. With a null or empty domain only the
        // host itself is returned.
        List<String> out = new ArrayList<>();
        if (host == null || host.isEmpty()) return out;
        String cur = host.toLowerCase(Locale.ROOT);
        while (out.size() < 6) {
            out.add(cur);
            if (domain == null || domain.isEmpty() || cur.equals(domain)) break;
            int dot = cur.indexOf('.');
            if (dot < 0) break;
            cur = cur.substring(dot + 1);
            // Stops once the remainder is shorter than the domain, so a domain that is not a
            // suffix of the host ends the walk early.
            if (cur.length() < domain.length()) break;
        }
        return out;
    }

    /**
     * Each bucket is stored as a file named by its two-digit lowercase hex index inside the
     * "phish" folder.
     */
    private static File file(int b) {
        return new File(new File(app.getFilesDir(), DIR),
                String.format(Locale.ROOT, "%02x", b));
    }

    /**
     * Memory first, otherwise reads at most 4 MiB from the file, decrypts it and expects
     * "<millis>:<base64>" with a length that is a multiple of 8. Any failure yields null, which
     * callers treat as an unknown bucket.
     */
    private static synchronized byte[] bucket(int b) {
        if (app == null) return null;
        Object[] e = BUCKETS.get(b);
        if (e == null) {
            File f = file(b);
            if (!f.exists()) return null;
            try (FileInputStream in = new FileInputStream(f)) {
                String dec = Sec.dec(new String(
                        Backup.readAll(in, 4 << 20), StandardCharsets.US_ASCII));
                if (dec == null) return null;
                int colon = dec.indexOf(':');
                if (colon < 0) return null;
                byte[] bytes = Base64.decode(dec.substring(colon + 1), Base64.NO_WRAP);
                if (bytes.length % 8 != 0) return null;
                e = new Object[]{Long.parseLong(dec.substring(0, colon)), bytes};
                BUCKETS.put(b, e);
            } catch (Exception ex) {
                return null;
            }
        }
        // Expired entries return null but stay in the map until store replaces them; the same
        // check covers freshly read files.
        if (System.currentTimeMillis() - (long) e[0] > KEEP) return null;
        return (byte[]) e[1];
    }

    /**
     * Updates memory before writing, so the bucket stays usable for the session even if the file
     * write fails. It writes to a .tmp file and renames it; if the rename fails the temp file is
     * deleted and the old file is kept.
     */
    private static synchronized void store(int b, byte[] hashes) {
        long t = System.currentTimeMillis();
        BUCKETS.put(b, new Object[]{t, hashes});
        try {
            File f = file(b);
            File tmp = new File(f.getPath() + ".tmp");
            f.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                out.write(Sec.enc(t + ":" + Base64.encodeToString(hashes, Base64.NO_WRAP))
                        .getBytes(StandardCharsets.US_ASCII));
            }
            if (!tmp.renameTo(f)) tmp.delete();
        } catch (Exception e) {
            Log.w(TAG, "Sperrliste speichern: " + e.getMessage());
        }
    }

    /**
     * Unsigned byte-by-byte comparison of 8 bytes at an offset; it must match the order parse
     * sorts by, or binary search misses entries.
     */
    private static int cmp(byte[] list, int at, byte[] h) {
        for (int i = 0; i < 8; i++) {
            int a = list[at + i] & 0xFF, c = h[i] & 0xFF;
            if (a != c) return a < c ? -1 : 1;
        }
        return 0;
    }

    /** Binärsuche in einem sortierten Bucket. */
    static boolean contains(byte[] list, byte[] h) {
        // The list holds length/8 entries and must be sorted by cmp; an empty list gives hi = -1
        // and returns false at once.
        int lo = 0, hi = list.length / 8 - 1;
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1, c = cmp(list, mid * 8, h);
            if (c == 0) return true;
            if (c < 0) lo = mid + 1;
            else hi = mid - 1;
        }
        return false;
    }

    /**
     * Liest die Antwort als Base64-Blob oder als Liste von Hex-Hashes.
     * Behalten werden nur Hashes dieses Buckets, sortiert.
     */
    static byte[] parse(JSONObject resp, int bucket) {
        // Accepts two formats: a Base64 string under "h", or a hex array looked up under several
        // keys.
        String bk = String.format(Locale.ROOT, "%02x", bucket);
        Object eObj = resp.opt("h");
        if (eObj instanceof String) {
            byte[] all;
            try {
                // Decodes with DEFAULT, so line breaks in the blob are tolerated, unlike the
                // NO_WRAP form used on disk.
                all = Base64.decode((String) eObj, Base64.DEFAULT);
            } catch (IllegalArgumentException e) {
                return null;
            }
            if (all.length % 8 != 0) return null;
            List<byte[]> keep = new ArrayList<>();
            for (int i = 0; i < all.length; i += 8) {
                // Drops hashes whose first byte belongs to a different bucket, so a response
                // cannot fill other buckets.
                if ((all[i] & 0xFF) == bucket) {
                    byte[] h = new byte[8];
                    System.arraycopy(all, i, h, 0, 8);
                    keep.add(h);
                }
            }
            Collections.sort(keep, (a, b) -> cmp(a, 0, b));
            byte[] sorted = new byte[keep.size() * 8];
            for (int i = 0; i < keep.size(); i++) {
                System.arraycopy(keep.get(i), 0, sorted, i * 8, 8);
            }
            return sorted;
        }
        // The first non-null array wins, in this order: "h", "e", "p"[bucket], "b"[bucket], then
        // the top-level bucket key.
        JSONArray arr = resp.optJSONArray("h");
        if (arr == null) arr = resp.optJSONArray("e");
        if (arr == null && resp.optJSONObject("p") != null) arr = resp.optJSONObject("p").optJSONArray(bk);
        if (arr == null && resp.optJSONObject("b") != null) arr = resp.optJSONObject("b").optJSONArray(bk);
        if (arr == null) arr = resp.optJSONArray(bk);
        if (arr == null) return null;
        List<byte[]> keep = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            String hex = arr.optString(i, "").toLowerCase(Locale.ROOT);
            // Entries that are not exactly 16 hex characters are skipped silently.
            if (!hex.matches("[0-9a-f]{16}")) continue;
            byte[] h = new byte[8];
            for (int z = 0; z < 8; z++) {
                h[z] = (byte) Integer.parseInt(hex.substring(z * 2, z * 2 + 2), 16);
            }
            if ((h[0] & 0xFF) == bucket) keep.add(h);
        }
        Collections.sort(keep, (a, b) -> cmp(a, 0, b));
        byte[] sorted = new byte[keep.size() * 8];
        for (int i = 0; i < keep.size(); i++) {
            System.arraycopy(keep.get(i), 0, sorted, i * 8, 8);
        }
        // An empty result is a zero-length array, not null, so it is stored and marks the bucket
        // as known to be empty.
        return sorted;
    }

    /**
     * Stores only on a usable parse; a null response, an unparsable body or an exception returns
     * false and leaves the cache as it was.
     */
    private static boolean fetch(Context c, int bucket) {
        try {
            JSONObject r = NetEngine.get(c).phishBucket(
                    String.format(Locale.ROOT, "%02x", bucket));
            byte[] p = r != null ? parse(r, bucket) : null;
            if (p == null) return false;
            store(bucket, p);
            return true;
        } catch (Exception e) {
            Log.w(TAG, "Sperrliste: " + e.getMessage());
            return false;
        }
    }

    /**
     * Sofortige Prüfung ohne Netzwerk.
     * Ein Treffer gilt sofort. Ein sicheres Nein nur, wenn für die gesamte
     * Hashkette gültige Buckets vorliegen; sonst null.
     */
    static Boolean cached(String host, String domain) {
        List<String> chain = chain(host, domain);
        // An empty or null host counts as not listed.
        if (chain.isEmpty()) return false;
        boolean sure = true;
        for (String candidate : chain) {
            byte[] h = hash(candidate);
            byte[] list = bucket(h[0] & 0xFF);
            if (list == null) {
                sure = false;
                continue;
            }
            if (contains(list, h)) return true;
        }
        // Example: if two of three chain buckets are valid and clean and the third is missing, the
        // result is null; if all three are valid and clean, it is false.
        return sure ? false : null;
    }

    static boolean listed(String host, String domain) {
        // An unknown result counts as not listed.
        return Boolean.TRUE.equals(cached(host, domain));
    }

    /**
     * Prüft zuerst den Cache. Fehlende Buckets werden zusammen mit
     * Täuschungs-Buckets in zufälliger Reihenfolge geladen.
     */
    static Boolean lookup(Context c, String host, String domain) {
        init(c);
        Boolean direct = cached(host, domain);
        if (direct != null) return direct;

        // Insertion-ordered set, because several chain entries can share a bucket.
        Set<Integer> need = new LinkedHashSet<>();
        for (String candidate : chain(host, domain)) {
            byte[] h = hash(candidate);
            if (bucket(h[0] & 0xFF) == null) need.add(h[0] & 0xFF);
        }
        List<Integer> plan = new ArrayList<>(need);
        Set<Integer> used = new HashSet<>(need);
        // d grows only when a new bucket is drawn, and the cap of 256 used buckets ends the loop
        // once every bucket is taken.
        for (int d = 0; d < need.size() * DECOYS && used.size() < 256; ) {
            int b = RND.nextInt(256);
            if (used.add(b)) {
                plan.add(b);
                d++;
            }
        }
        // Shuffling mixes needed and decoy buckets in the fetch order.
        Collections.shuffle(plan, RND);

        boolean complete = true;
        for (int b : plan) {
            // Failed decoys do not matter; only a failed needed bucket makes the answer
            // incomplete.
            if (!fetch(c, b) && need.contains(b)) complete = false;
        }
        Boolean result = cached(host, domain);
        // If every needed fetch succeeded but cached still cannot decide, the answer is false;
        // otherwise it stays null.
        return result != null ? result : (complete ? false : null);
    }

    /**
     * Lädt fehlende Buckets im Hintergrund nach, höchstens {@link #BG_PER_RUN}
     * je Lauf. Nur ohne Volumentarif oder beim Laden; im Mailboxbetrieb nie.
     */
    static void background(Context c) {
        init(c);
        long now = System.currentTimeMillis();
        // Gates: 10 minutes since the last passing run, no mailbox mode, and then an unmetered
        // network or charging. bgAt is set only once all of these pass.
        if (now - bgAt < BG_EVERY || Mailbox.on(c)) return;
        if (!wifi(c) && !charging(c)) return;
        bgAt = now;
        List<Integer> plan = new ArrayList<>();
        // Expired buckets count as missing too, so they are refreshed here.
        for (int b = 0; b < 256; b++) {
            if (bucket(b) == null) plan.add(b);
        }
        Collections.shuffle(plan, RND);
        int done = 0;
        for (int b : plan) {
            // At most 16 fetches, since done is checked before it is incremented; the run ends at
            // the first failed fetch.
            if (done++ >= BG_PER_RUN || !fetch(c, b)) return;
        }
    }

    private static boolean wifi(Context c) {
        try {
            ConnectivityManager cm = c.getSystemService(ConnectivityManager.class);
            // Counts as true for any active network that is not metered; any exception gives
            // false.
            NetworkCapabilities nc = cm.getNetworkCapabilities(cm.getActiveNetwork());
            return nc != null && nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean charging(Context c) {
        try {
            BatteryManager bm = c.getSystemService(BatteryManager.class);
            return bm != null && bm.isCharging();
        } catch (Exception e) {
            return false;
        }
    }

    // ---- Lokale Warnhinweise ---------------------------------------------

    private static synchronized JSONObject flags() {
        // Starts empty and replaces that with the decrypted "fl" preference; on any read or parse
        // failure the empty object stays.
        if (flags == null) {
            flags = new JSONObject();
            try {
                String raw = app == null ? null : sp(app).getString("fl", null);
                String dec = raw != null ? Sec.dec(raw) : null;
                if (dec != null && !dec.isEmpty()) flags = new JSONObject(dec);
            } catch (Exception ignored) {
            }
        }
        return flags;
    }

    static void flag(Context c, String id) {
        init(c);
        if (id == null || id.isEmpty()) return;
        synchronized (Phish.class) {
            // Keeps the first flag time. A repeat returns inside the lock, so nothing is written
            // and no Bus event is posted.
            if (flags().has(id)) return;
            try {
                flags().put(id, System.currentTimeMillis());
            } catch (Exception ignored) {
            }
            // Rewrites the whole encrypted flag object on each new flag.
            sp(app).edit().putString("fl", Sec.enc(flags().toString())).apply();
        }
        Bus.post();
    }

    static synchronized boolean flagged(Context c, String id) {
        init(c);
        return id != null && flags().has(id);
    }

    /** Beim Vergessen des Kontos. */
    static synchronized void forget() {
        // Clears memory only; bucket files, the stored flags, app and bgAt are left as they are.
        BUCKETS.clear();
        flags = null;
    }

    // ---- Empfang ---------------------------------------------------------

    /**
     * Prüft die Links einer eingehenden Nachricht gegen die lokale
     * Sperrliste und markiert den Absender bei einem Treffer.
     */
    static void onIncoming(Context c, String senderId, String text) {
        init(c);
        // Skipped in mailbox mode; uses only the offline cache, never the network.
        if (text == null || senderId == null || Mailbox.on(c)) return;
        for (int[] span : Links.find(text)) {
            LinkRisk.Result r = LinkRisk.check(
                    Links.withScheme(text.substring(span[0], span[1])));
            // Empty hosts and IP addresses are skipped; the first listed link flags the sender and
            // ends the scan.
            if (!r.host.isEmpty() && !LinkRisk.isIp(r.host)
                    && listed(r.host, r.domain)) {
                flag(c, senderId);
                return;
            }
        }
    }

    // ---- Meldungen -------------------------------------------------------

    /**
     * Meldet einen Link an den Server. Höchstens 20 Meldungen pro Tag;
     * der lokale Zähler ist keine verlässliche Gegenmaßnahme.
     */
    static void report(Context c, final String url) {
        SharedPreferences sp = sp(c);
        String day = new SimpleDateFormat("yyyyMMdd",
                Locale.ROOT).format(new Date());
        // The day key uses the device's default time zone; a new day restarts the count at 0.
        boolean newDay = !day.equals(sp.getString("rday", ""));
        int n = newDay ? 0 : sp.getInt("rn", 0);
        if (n >= 20) {
            Ui.toast(c, L.t("Heute hast du schon genug gemeldet. Danke!"));
            return;
        }
        // The count rises before sending, so failed reports also use up the daily limit.
        sp.edit().putString("rday", day).putInt("rn", n + 1).apply();
        // Sends on the Vault.IO executor and posts the result toast back to the main thread; an
        // exception counts as failure.
        Vault.IO.execute(() -> {
            boolean ok = false;
            try {
                ok = NetEngine.get(c).phishReport(url);
            } catch (Exception e) {
            }
            final boolean done = ok;
            new Handler(Looper.getMainLooper()).post(() ->
                    Ui.toast(c, L.t(done
                            ? "Danke! Die Seite wird gepr\u00fcft."
                            : "Hat nicht geklappt. Bitte noch mal versuchen.")));
        });
    }
}
