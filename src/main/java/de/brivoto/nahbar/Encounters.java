/*
 * Records encounters with peers in the SQLite table enc. Each contact report to seen either
 * extends the running encounter or, after a pause of at least GAP_MS, inserts a new row, with a
 * rounded location if a recent fix exists. An in-memory map of running encounters and a lazily
 * loaded set of met peers mirror the table, and forget and forgetAll clear both along with the
 * rows. resolvePlaces fills in place names through the Geocoder, and when and place turn an entry
 * into display text. From the third encounter on, seen may send a reminder, at most once per 20
 * hours per peer.
 */
package de.brivoto.nahbar;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Begegnungen mit Peers: wann, wie lange und ungefähr wo
 * (letzter bekannter Standort, auf zwei Nachkommastellen gerundet).
 */
final class Encounters {
    /** Mehr als so viel Pause zwischen zwei Kontakten = neue Begegnung. */
    static final long GAP_MS = 15 * 60 * 1000L;

    /**
     * One encounter. NaN in lat/lon means no location was known, and an empty place means no name
     * has been stored yet.
     */
    static final class Enc {
        long row;
        long start;
        long end;
        double lat = Double.NaN;
        double lon = Double.NaN;
        String place = "";
        /**
         * Compared with now in seen so that an extension reaches the database at most once per
         * minute.
         */
        long written; // Zeit des letzten DB-Schreibens (Drosselung)
    }

    /** peer -> laufende Begegnung (für Live-Verlängerung). */
    private static final Map<String, Enc> current = new HashMap<>();
    /**
     * Stays null until metPeers loads it from the table; seen and forget only touch it once it is
     * loaded.
     */
    private static Set<String> met; // Cache: Kontakte, denen ich begegnet bin

    private Encounters() {}

    static void create(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS enc ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " peer TEXT NOT NULL, start INTEGER, end_ts INTEGER,"
                + " lat REAL, lon REAL, place TEXT)");
        // Serves the per-peer queries in last and list, which filter by peer and sort by start
        // descending.
        db.execSQL("CREATE INDEX IF NOT EXISTS enc_peer ON enc(peer, start)");
    }

    private static SQLiteDatabase db(Context c) {
        return Store.get(c).getWritableDatabase();
    }

    /** Es ist gerade Kontakt zum Peer – Begegnung anlegen/verlängern (gedrosselt). */
    static synchronized void seen(Context c, String peer, long now) {
        Location loc = NetEngine.get(c).lastLocation();
        Enc live = current.get(peer);
        // The map is empty after a restart, so the newest stored row is used instead. A contact
        // within 15 minutes of its stored end then continues that row rather than creating a new
        // one.
        if (live == null) live = last(c, peer);
        SQLiteDatabase db = db(c);
        // GAP_MS is 15 × 60 × 1000 = 900,000 ms. If the last end was 14 minutes ago, the encounter
        // is extended; at 15 minutes or more, a new one starts.
        if (live == null || now - live.end >= GAP_MS) {
            // Neue Begegnung; GPS nur wenn letzter Fix < 30 Min alt (sonst unbekannt)
            Enc e = new Enc();
            e.written = e.end = e.start = now;
            if (fresh(loc, now)) {
                e.lat = round(loc.getLatitude());
                e.lon = round(loc.getLongitude());
            }
            ContentValues v = new ContentValues();
            v.put("peer", peer);
            v.put("start", e.start);
            v.put("end_ts", e.end);
            if (!Double.isNaN(e.lat)) {
                v.put("lat", e.lat);
                v.put("lon", e.lon);
            }
            // The returned row id is what later updates and place lookups address.
            e.row = db.insert("enc", null, v);
            current.put(peer, e);
            if (met != null) met.add(peer);
            // Ab der dritten Begegnung erinnern
            int n = count(c, peer);
            if (n >= 3) notifyRepeat(c, peer, n);
        } else {
            // max keeps the end from moving back if an older timestamp arrives late.
            live.end = Math.max(live.end, now);
            // Ohne Standort gestartet, jetzt Standort verfügbar → Ort nachtragen
            if (Double.isNaN(live.lat) && fresh(loc, now)) {
                live.lat = round(loc.getLatitude());
                live.lon = round(loc.getLongitude());
                // Zeroing written makes the check below pass, so the new coordinates are written
                // right away.
                live.written = 0; // Koordinaten sofort mitschreiben
            }
            // With a write at time t, a contact at t+45 s only updates memory, while one at t+61 s
            // writes. The stored end can therefore lag the in-memory end by up to a minute.
            if (now - live.written > 60_000L) { // höchstens 1×/Min verlängern
                ContentValues v = new ContentValues();
                v.put("end_ts", live.end);
                if (!Double.isNaN(live.lat)) {
                    v.put("lat", live.lat);
                    v.put("lon", live.lon);
                }
                db.update("enc", v, "_id=?", new String[]{String.valueOf(live.row)});
                live.written = now;
            }
            current.put(peer, live);
        }
    }

    /** Ein Fix zählt nur, wenn er jünger als 30 Minuten ist. */
    private static boolean fresh(Location loc, long now) {
        // 30 × 60,000 = 1,800,000 ms. A missing fix counts as not fresh.
        return loc != null && now - loc.getTime() < 30 * 60_000L;
    }

    /** Auf zwei Nachkommastellen runden. */
    private static double round(double v) {
        // For example, 52.5167 × 100 = 5251.67 rounds to 5252, which gives 52.52.
        return Math.round(v * 100.0) / 100.0; // ~1 km
    }

    private static Enc last(Context c, String peer) {
        try (Cursor cur = db(c).rawQuery("SELECT _id,start,end_ts,lat,lon,place FROM enc "
                + "WHERE peer=? ORDER BY start DESC LIMIT 1", new String[]{peer})) {
            // Returns null when the peer has no row yet.
            return cur.moveToFirst() ? read(cur) : null;
        }
    }

    private static Enc read(Cursor cur) {
        Enc e = new Enc();
        e.row = cur.getLong(0);
        e.start = cur.getLong(1);
        e.end = cur.getLong(2);
        // lat and lon are always written as a pair, so checking column 3 alone is enough.
        if (!cur.isNull(3)) {
            e.lat = cur.getDouble(3);
            e.lon = cur.getDouble(4);
        }
        e.place = cur.getString(5) == null ? "" : cur.getString(5);
        // Setting written to end means the next seen within the gap only writes once more than a
        // minute has passed since the stored end.
        e.written = e.end; // gespeicherter Stand, noch kein Re-Write nötig
        return e;
    }

    static synchronized List<Enc> list(Context c, String peer) {
        List<Enc> out = new ArrayList<>();
        // Returns only the 50 newest encounters, newest first.
        try (Cursor cur = db(c).rawQuery("SELECT _id,start,end_ts,lat,lon,place FROM enc "
                + "WHERE peer=? ORDER BY start DESC LIMIT 50", new String[]{peer})) {
            while (cur.moveToNext()) out.add(read(cur));
        }
        return out;
    }

    static synchronized int count(Context c, String peer) {
        try (Cursor cur = db(c).rawQuery("SELECT COUNT(*) FROM enc WHERE peer=?",
                new String[]{peer})) {
            return cur.moveToFirst() ? cur.getInt(0) : 0;
        }
    }

    static synchronized Set<String> metPeers(Context c) {
        if (met == null) {
            met = new HashSet<>();
            try (Cursor cur = db(c).rawQuery("SELECT DISTINCT peer FROM enc", null)) {
                while (cur.moveToNext()) met.add(cur.getString(0));
            }
        }
        // Returns a copy, so callers cannot change the cache.
        return new HashSet<>(met);
    }

    static synchronized void forget(Context c, String peer) {
        db(c).delete("enc", "peer=?", new String[]{peer});
        current.remove(peer);
        if (met != null) met.remove(peer);
    }

    static synchronized void forgetAll(Context c) {
        db(c).delete("enc", null, null);
        current.clear();
        // Resetting to null lets the next metPeers reload from the now empty table.
        met = null;
    }

    /** Löst Ortsnamen per Geocoder auf und speichert gefundene. */
    static void resolvePlaces(Context c, List<Enc> list) {
        // The method is not synchronized as a whole, so the Geocoder lookups, which can block, do
        // not hold the class lock; only the update below takes it.
        if (!Geocoder.isPresent()) return;
        Geocoder gc = new Geocoder(c, L.locale());
        Map<String, String> cache = new HashMap<>();
        for (Enc e : list) {
            if (!e.place.isEmpty() || Double.isNaN(e.lat)) continue;
            // Entries with identical rounded coordinates share one lookup per call.
            String key = e.lat + "," + e.lon;
            String place = cache.get(key);
            if (place == null) try {
                List<Address> res = gc.getFromLocation(e.lat, e.lon, 1);
                if (res != null && !res.isEmpty()) {
                    Address a = res.get(0);
                    String city = a.getLocality() != null ? a.getLocality() : a.getSubAdminArea();
                    String hood = a.getSubLocality();
                    // A neighbourhood and a city give "neighbourhood, city", a city alone gives
                    // the city, and neither gives "", which marks the entry as tried.
                    place = hood != null && city != null ? hood + ", " + city
                            : city != null ? city : "";
                }
            } catch (Exception ignored) {
                // Fehler → einfach kein Ortsname
            }
            // place stays null when the lookup threw or found nothing; the entry is left unchanged
            // so a later call can try again.
            if (place == null) continue; // ohne Ergebnis später erneut versuchen
            cache.put(key, place);
            e.place = place;
            // An empty name is set only in memory. This list skips it from now on, but entries
            // read again from the database will be looked up again.
            if (place.isEmpty()) continue; // leerer Ort wird nicht gespeichert
            ContentValues v = new ContentValues();
            v.put("place", place);
            synchronized (Encounters.class) {
                db(c).update("enc", v, "_id=?", new String[]{String.valueOf(e.row)});
            }
        }
    }

    // … Formatierungen ……………………………………………………………………………………………………………………………

    static String when(Enc e) {
        long now = System.currentTimeMillis();
        SimpleDateFormat day = new SimpleDateFormat("EEE, d. MMM", L.locale());
        // A fixed German locale with HH keeps the time in 24-hour form whatever the display
        // language.
        SimpleDateFormat time = new SimpleDateFormat("HH:mm", Locale.GERMANY); // 24 h durchsetzen
        String d = sameDay(e.start, now) ? L.t("Heute")
                : sameDay(e.start, now - 86_400_000L) ? L.t("Gestern")
                : day.format(new Date(e.start));
        // Integer division gives whole minutes: 95 gives "1 Std. 35 Min.", 120 gives "2 Std. "
        // with the trailing space trimmed, and under 2 gives "kurz".
        long min = (e.end - e.start) / 60_000;
        String dur = min < 2 ? L.t("kurz")
                : min < 60 ? min + L.t(" Min.")
                : (min / 60) + L.t(" Std. ")
                        + (min % 60 > 0 ? (min % 60) + L.t(" Min.") : "");
        return d + ", " + time.format(new Date(e.start)) + L.t(" Uhr · ") + dur.trim();
    }

    private static boolean sameDay(long a, long b) {
        // Compares calendar days in the default time zone through yyyyMMdd strings, so "yesterday"
        // is the day that contains now minus 24 hours.
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd", Locale.GERMANY);
        return f.format(new Date(a)).equals(f.format(new Date(b)));
    }

    static String place(Enc e) {
        if (!e.place.isEmpty()) return "📍 " + e.place;
        // Without a name, the rounded coordinates are shown with two decimals.
        if (!Double.isNaN(e.lat)) return L.t("📍 in der Nähe von ")
                + String.format(Locale.GERMANY, "%.2f, %.2f", e.lat, e.lon);
        return L.t("📍 Ort unbekannt (Standort war aus)");
    }

    private static void notifyRepeat(Context c, String peer, int n) {
        // Nur wenn Begegnungs-Erinnerungen eingeschaltet sind
        if (!Identity.get(c).encounterNotify()) return;
        Store db = Store.get(c);
        Peer p = db.peer(peer);
        // Unknown peers, blocked peers and peers without a profile get no reminder.
        if (p == null || p.blocked || !p.hasProfile()) return;
        SharedPreferences pr = c.getSharedPreferences("enc_notify", Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        // 20 × 3,600,000 = 72,000,000 ms. The time is stored before notifying, so the limit holds
        // even if sending the notification fails.
        if (now - pr.getLong(peer, 0) < 20 * 3600_000L) return; // höchstens alle 20 Std.
        pr.edit().putLong(peer, now).apply();
        android.content.Intent intent = new android.content.Intent(c, ProfileActivity.class)
                .putExtra("id", peer);
        boolean lock = Lock.enabled(c);
        // With the lock enabled, the title, name and picture are replaced so that nothing
        // identifies the peer.
        String name = lock ? L.t("Jemand") : p.displayName();
        Notif.info(c, "enc:" + peer, L.t(lock ? "Rangr" : "🤝 Wieder begegnet"),
                name + L.t(" und du – schon ") + n
                        + L.t("× begegnet. Vielleicht mal Hallo sagen?"), intent,
                lock ? null : p.bitmap());
    }
}
