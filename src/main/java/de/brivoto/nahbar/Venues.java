package de.brivoto.nahbar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.IntConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Orte (Saunen, Clubs, Bars) aus dem OpenStreetMap-Feed, mit mitgelieferter
 * Liste als Rückfall, Lesezeichen und der Zeile für die Ortsliste.
 */
final class Venues {

    static final String FEED = System.getProperty("nahbar.venues", "https://app-server.example/app/venues.json");
    // Ein Abruf höchstens alle zehn Minuten, immer mit ETag.
    static final long MIN_GAP = 600000;
    // Quellenhinweis, den die Lizenz bei der Nutzung verlangt.
    static final String SOURCE = "© OpenStreetMap-Mitwirkende (ODbL)";

    // Ein Ort: so viele Stellen des Ausgangsdatensatzes, wie die Suche braucht.
    static final class V {
        String id = "";
        String name = "";
        String kind = "";
        String city = "";
        String alt = "";       // weitere Ortsnamen
        String cc = "";        // Ländercode
        String web = "";
        String hours = "";
        String addr = "";
        String who = "";       // "gay", "lesbian" oder "" für alle
        double lat, lon;
        double km = -1;        // Entfernung zum Standort, -1 = unbekannt
    }

    private static String ver = "";              // v der geladenen Liste
    private static List<V> all;                  // geladener Bestand
    private static Set<String> stars;           // Lesezeichen (Ort-IDs)
    private static boolean checking;            // Prüfung läuft gerade
    private static final List<Runnable> waitChanged = new ArrayList<>(); // wenn etwas ankam
    private static final List<IntConsumer> waitDone = new ArrayList<>(); // nach jedem Versuch

    private Venues() {
    }

    private static File cache(Context c) {
        return new File(c.getFilesDir(), "venues.json");
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[16384];
        int n;
        while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
        return bos.toByteArray();
    }

    static void refresh(Context ctx, Runnable onChanged) {
        refresh(ctx, false, onChanged, null);
    }

    // Prüft höchstens alle zehn Minuten (ETag) auf einen neuen Bestand;
    // force=true umgeht den 10-Minuten-Abstand. onChanged läuft nur bei neuem
    // Stand, onDone nach jedem Versuch mit: 1 neuer Stand · 0 unverändert ·
    // -1 Fehler · -2 zu früh, kein Abruf.
    static void refresh(Context ctx, boolean force, Runnable onChanged, IntConsumer onDone) {
        // The application context is used because the thread may outlive the calling activity.
        final Context c = ctx.getApplicationContext();
        final SharedPreferences p = c.getSharedPreferences("venues", Context.MODE_PRIVATE);
        final Handler h = new Handler(Looper.getMainLooper());
        final long now = System.currentTimeMillis();
        boolean start = false;
        synchronized (Venues.class) {
            // If the check is skipped as too early, onChanged stays queued and only runs after a
            // later fetch that brings a new list.
            if (onChanged != null) waitChanged.add(onChanged);
            if (onDone != null) waitDone.add(onDone);
            if (!checking) {
                // MIN_GAP is in milliseconds: 600000 ms is ten minutes. While a check runs, new
                // callers are only queued and get the result of that check.
                if (force || now - p.getLong("checked", 0) >= MIN_GAP) {
                    checking = true;
                    start = true;
                } else if (onDone != null) {
                    // Ohne Abruf kommt der Bescheid sofort (Aufruf wartet sonst ewig).
                    waitDone.remove(onDone);
                    // Posted to the main looper, like every other result, so onDone always runs on
                    // the main thread.
                    h.post(() -> onDone.accept(-2));
                }
            }
        }
        if (!start) return;
        new Thread(() -> {
            int code = -1;
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(FEED).openConnection();
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(30000);
                String etag = p.getString("etag", "");
                // Der ETag gilt nur mit der Datei, die er gesehen hat.
                if (!etag.isEmpty() && cache(c).exists())
                    conn.setRequestProperty("If-None-Match", etag);
                int rc = conn.getResponseCode();
                // Any status other than 200 or 304 reports -1.
                int result = rc == 304 ? 0 : -1;
                if (rc == 200) {
                    byte[] body;
                    try (InputStream in = conn.getInputStream()) { body = readAll(in); }
                    result = 0;
                    // Zu kurze Listen werden verworfen; Datei und ETag bleiben.
                    if (parse(body, null).size() > 100) {
                        String shipped;
                        // Captured before the file is replaced and all is cleared. It is null when
                        // nothing was loaded yet, which makes any accepted download count as new.
                        synchronized (Venues.class) { shipped = all == null ? null : ver; }
                        // The body goes to a side file first and is then renamed over venues.json,
                        // so all() never reads a half-written cache. If the rename fails, ETag and
                        // loaded list stay as they were and the result stays 0.
                        File neu = new File(c.getFilesDir(), "venues.json.neu");
                        try (FileOutputStream out = new FileOutputStream(neu)) {
                            out.write(body);
                        }
                        if (neu.renameTo(cache(c))) {
                            p.edit().putString("etag",
                                    conn.getHeaderField("ETag") == null
                                            ? "" : conn.getHeaderField("ETag")).apply();
                            // Bestand beim nächsten Zugriff neu laden.
                            synchronized (Venues.class) { all = null; }
                            // Derselbe Stand wie der schon geladene (ohne ETag) gilt nicht als neu.
                            result = shipped == null || !etag.isEmpty()
                                    || !verOf(body).equals(shipped) ? 1 : 0;
                        }
                    }
                }
                // "checked" is stored only on 200 or 304. After a network error or another status
                // the next call fetches again without waiting.
                if (rc == 200 || rc == 304)
                    p.edit().putLong("checked", now).apply();
                conn.disconnect();
                code = result;
            } catch (Exception e) {
                // kein Netz, Zeitlimit oder abgebrochen - Bescheid -1
            }
            final List<Runnable> fire;
            final List<IntConsumer> done;
            // Callbacks are copied and cleared under the lock. Callers arriving after this point
            // wait for the next check, and the callbacks run outside the lock.
            synchronized (Venues.class) {
                checking = false;
                fire = new ArrayList<>(waitChanged);
                done = new ArrayList<>(waitDone);
                waitChanged.clear();
                waitDone.clear();
            }
            final int outcome = code;
            h.post(() -> {
                if (outcome == 1) for (Runnable r : fire) {
                    try { r.run(); } catch (Exception e) { /* View evtl. weg */ }
                }
                for (IntConsumer d : done) {
                    try { d.accept(outcome); } catch (Exception e) { /* View evtl. weg */ }
                }
            });
        }).start();
    }

    // Welcher Stand gerade gilt.
    static synchronized String version(Context ctx) {
        all(ctx); // Versionsnummer festlegen, falls noch nie geladen wurde
        return ver;
    }

    // Liest das Kürzel v aus dem rohen Anfang (4096 Bytes) des Bestands,
    // ohne die ganze Liste zu parsen.
    private static String verOf(byte[] raw) {
        if (raw == null) return "";
        // Only the first 4096 bytes are decoded. A "v" key placed later in the file yields "".
        String head = new String(raw, 0, Math.min(raw.length, 4096), StandardCharsets.UTF_8);
        Matcher m = Pattern.compile("\"v\"\\s*:\\s*\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : "";
    }

    // Der Bestand: die geladene Datei oder die mitgelieferte Liste, je nachdem
    // welche das neuere Kürzel trägt; ist die gewählte leer, gilt die andere.
    static synchronized List<V> all(Context ctx) {
        if (all != null) return all;
        byte[] priv = null, bundled = null;
        File cached = cache(ctx);
        if (cached.exists()) try (InputStream in = new FileInputStream(cached)) {
            priv = readAll(in);
        } catch (Exception e) { /* Rest genügt */ }
        try (InputStream in = ctx.getResources().openRawResource(R.raw.venues)) {
            bundled = readAll(in);
        } catch (Exception e) { /* Rest genügt */ }
        String vPriv = verOf(priv), vBund = verOf(bundled);
        // Versions are compared as plain strings, so "10" sorts before "9". An empty bundled v
        // never wins over an existing cache.
        boolean bundledPreferred = priv == null || (!vBund.isEmpty() && vBund.compareTo(vPriv) > 0);
        byte[] bytes = bundledPreferred ? bundled : priv;
        String[] bytesV = new String[1];
        List<V> result = parse(bytes, bytesV);
        if (result.isEmpty()) {
            // The first parse may already have set the version of the rejected list. It must not
            // be reported for the fallback.
            bytesV[0] = null;
            bytes = bundledPreferred ? priv : bundled;
            result = parse(bytes, bytesV);
        }
        ver = bytesV[0] == null ? "" : bytesV[0];
        mergeCities(result);
        // The same V objects are handed to every caller until the list is cleared.
        return all = result;
    }

    // Führt verschiedene Fassungen desselben Ortsnamens je Land zusammen: die
    // Fassung mit den meisten Einträgen hält den Namen, alle anderen kommen
    // in "alt", damit die Suche unter jeder davon findet.
    private static void mergeCities(List<V> list) {
        if (list == null || list.isEmpty()) return;
        // Je Ländercode und Fassung: Anzahl und Summe der Koordinaten.
        Map<String, Map<String, double[]>> grid = new HashMap<>();
        for (V v : list) {
            if (v.city.isEmpty()) continue;
            Map<String, double[]> names = grid.get(v.cc);
            if (names == null) grid.put(v.cc, names = new HashMap<>());
            double[] agg = names.get(v.city);
            if (agg == null) names.put(v.city, agg = new double[3]);
            agg[0]++;
            agg[1] += v.lat;
            agg[2] += v.lon;
        }
        // Fassungen ziehen zusammen, wenn die normalisierte Schreibweise ohne
        // Sonderzeichen übereinstimmt oder die Mittelpunkte weniger als 2,5 km
        // auseinanderliegen.
        Map<String, String> alias = new HashMap<>();
        for (Map.Entry<String, Map<String, double[]>> cc : grid.entrySet()) {
            List<String> names = new ArrayList<>(cc.getValue().keySet());
            int m = names.size();
            if (m < 2) continue;
            Collections.sort(names); // deterministische Ergebnisse je Ladung
            String[] nn = new String[m];
            double[] la = new double[m], lo = new double[m], cnt = new double[m];
            int[] par = new int[m];
            for (int i = 0; i < m; i++) {
                double[] agg = cc.getValue().get(names.get(i));
                // Runs of anything but letters and digits are removed, so "St. Pauli" and "St
                // Pauli" end up equal.
                nn[i] = Prides.norm(names.get(i)).replaceAll("[^\\p{L}\\p{N}]+", "");
                cnt[i] = agg[0];
                la[i] = agg[1] / agg[0];
                lo[i] = agg[2] / agg[0];
                par[i] = i;
            }
            for (int i = 0; i < m; i++) for (int j = i + 1; j < m; j++) {
                // Empty normalized names never merge by spelling, only by distance.
                boolean same = !nn[i].isEmpty() && nn[i].equals(nn[j]);
                // Cheap pre-check: 0.03° of latitude is about 3.3 km, more than the 2.5 km limit,
                // so such pairs cannot pass the distance test.
                if (!same && Math.abs(la[i] - la[j]) > 0.03) continue;
                if (!same) {
                    // Flat approximation, scaled by the Earth radius of 6371 km. Longitude is
                    // shrunk by the cosine of the mean latitude.
                    double mlat = Math.toRadians((la[i] + la[j]) / 2);
                    double dx = Math.toRadians(lo[j] - lo[i]) * Math.cos(mlat);
                    double dy = Math.toRadians(la[j] - la[i]);
                    if (Math.sqrt(dx * dx + dy * dy) * 6371 >= 2.5) continue;
                }
                int a = find(par, i), b = find(par, j);
                if (a != b) par[b] = a;
            }
            Map<Integer, Integer> best = new HashMap<>();
            for (int i = 0; i < m; i++) {
                int root = find(par, i);
                Integer b = best.get(root);
                // The strict > keeps the earliest name in sorted order on equal counts. For
                // example "Koeln" with 3 entries and "Köln" with 5 yields "Köln".
                if (b == null || cnt[i] > cnt[b]) best.put(root, i);
            }
            for (int i = 0; i < m; i++) {
                int keep = best.get(find(par, i));
                if (keep != i) alias.put(cc.getKey() + "|" + names.get(i), names.get(keep));
            }
        }
        if (alias.isEmpty()) return;
        for (V v : list) {
            String city = alias.get(v.cc + "|" + v.city);
            if (city == null) continue;
            // Die alte Fassung bleibt über alt auffindbar.
            if (!(" " + v.alt + " ").contains(" " + v.city + " "))
                v.alt = (v.alt.isEmpty() ? "" : v.alt + " ") + v.city;
            v.city = city;
        }
    }

    // Wurzel im Union-Find, mit Pfadhalbierung
    private static int find(int[] par, int i) {
        while (par[i] != i) { par[i] = par[par[i]]; i = par[i]; }
        return i;
    }

    private static List<V> parse(byte[] raw, String[] versionOut) {
        List<V> out = new ArrayList<>();
        if (raw == null) return out;
        try {
            JSONObject root = new JSONObject(new String(raw, StandardCharsets.UTF_8));
            // The version is read before the items, so a list that breaks while its items are read
            // still reports its v.
            if (versionOut != null) versionOut[0] = root.optString("v", "");
            JSONArray items = root.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject o = items.getJSONObject(i);
                V v = new V();
                v.id = o.optString("id");
                v.name = o.optString("name");
                v.kind = o.optString("kind");
                v.city = o.optString("city");
                v.alt = o.optString("alt");
                v.cc = o.optString("cc");
                v.web = o.optString("web");
                v.hours = o.optString("hours");
                v.addr = o.optString("addr");
                v.who = o.optString("who");
                v.lat = o.optDouble("lat", 0);
                v.lon = o.optDouble("lon", 0);
                // Entries without name or id are dropped, and so are entries at exactly 0,0, which
                // is also what missing coordinates become.
                if (v.name.isEmpty() || v.id.isEmpty() || (v.lat == 0 && v.lon == 0)) continue;
                out.add(v);
            }
        } catch (Exception e) { /* kaputter Stand: bis dahin Gelesenes gilt */ }
        return out;
    }

    // Orte einer Sorte, mit Entfernung zum Standort (falls bekannt)
    static List<V> of(Context ctx, String kind, Location from) {
        List<V> out = new ArrayList<>();
        for (V v : all(ctx)) {
            if (!kind.equals(v.kind)) continue;
            if (from != null) {
                float[] res = new float[1];
                Location.distanceBetween(from.getLatitude(), from.getLongitude(),
                        v.lat, v.lon, res);
                // The km values are written on the shared cached objects, so the last call wins.
                // distanceBetween gives metres: 2450 m becomes 2.45 km.
                v.km = res[0] / 1000.0;
            } else {
                v.km = -1;
            }
            out.add(v);
        }
        return out;
    }

    // Chat-ID je Ort: aus der Ort-ID, damit der Raum gleich bleibt
    static String roomId(V v) {
        // The chat room is named "v" plus the first 16 hex digits of the SHA-256 of the id. It
        // stays the same as long as the id does.
        return "v" + Crypto.hex(Crypto.sha256(v.id.getBytes(StandardCharsets.UTF_8)))
                .substring(0, 16);
    }

    // Passt der Ort zur Suche? Jedes Wort muss irgendwo stimmen - auch der Ländername
    static boolean matches(V v, String[] parts) {
        String hay = Prides.norm(v.name + " " + v.city + " " + v.alt + " " + v.addr + " "
                + v.cc + " " + Prides.country(v.cc));
        // Each part is compared against the normalized text as given. Empty parts are ignored.
        for (String p : parts)
            if (!p.isEmpty() && !hay.contains(p)) return false;
        return true;
    }

   // Entfernung als Text; leer, wenn unbekannt
   static String km(double km) {
        if (km < 0) return "";
        if (km < 1) return L.t("unter 1 km");
        // For example 0.4 gives "unter 1 km", 3.26 gives "3,3 km" (German comma), and 12.6 gives
        // "13 km".
        if (km < 10) return String.format(Locale.GERMAN, "%.1f km", km);
        return Math.round(km) + " km";
    }

    private static String whoLabel(V v) {
        switch (v.who) {
            case "gay": return L.t("Schwul");
            case "lesbian": return L.t("Lesbisch");
            default: return ""; // gemischt oder nicht erfasst
        }
    }

    // Lesezeichen (lokal in SharedPreferences), im Speicher zwischengehalten.
    private static synchronized Set<String> stars(Context ctx) {
       if (stars == null) {
           Set<String> stored = ctx.getSharedPreferences("venues",
                  Context.MODE_PRIVATE).getStringSet("stars", null);
           // A copy, because the set returned by getStringSet must not be modified.
           stars = stored == null ? new HashSet<String>()
                   : new HashSet<>(stored);
       }
       return stars;
    }
    static synchronized boolean starred(Context ctx, V v) {
        return stars(ctx).contains(v.id);
    }
    // Kippt das Lesezeichen; liefert, ob der Ort danach gemerkt ist.
    static synchronized boolean toggleStar(Context ctx, V v) {
        Set<String> ids = stars(ctx);
        // remove returns true if the id was present. In that case the star is now off and the
        // method returns false.
        boolean on = !ids.remove(v.id);
        if (on) ids.add(v.id);
        ctx.getSharedPreferences("venues", Context.MODE_PRIVATE).edit()
               .putStringSet("stars", new HashSet<>(ids)).apply();
        return on;
    }

    // Länderflagge aus dem Ländercode (zwei Regional-Indikatoren); ungültige
    // Codes ergeben den Erdball.
    static String flag(String cc) {
        if (cc == null || cc.length() != 2) return "🌐";
        StringBuilder f = new StringBuilder();
        for (int i = 0; i < 2; i++) {
            char c = Character.toUpperCase(cc.charAt(i));
            if (c < 'A' || c > 'Z') return "🌐";
            // 127397 is the regional indicator A (U+1F1E6) minus 'A'. For example "de" gives
            // U+1F1E9 U+1F1EA.
            f.appendCodePoint(c + 127397);
        }
        return f.toString();
    }

    // Gleicher Name in zwei Ländern (London) bleibt zwei Überschriften
    static String cityKey(V v) {
        return v.cc + "|" + v.city;
    }
    static String cityTitle(V v) {
        return v.city + (v.cc.isEmpty() ? "" : ", " + Prides.country(v.cc));
    }

    private static View iconBox(Activity act, V v) {
        LinearLayout box = Ui.column(act);
        box.setGravity(Gravity.CENTER);
        box.setBackground(Ui.rounded(Ui.alpha(Ui.PETROL_LIGHT, 36),
                Ui.dp(act, 10)));
        String icon = "sauna".equals(v.kind) ? "♨️"
                : "club".equals(v.kind) ? "🪩" : "🍸"; // sonst Bar
        TextView t = Ui.text(act, icon, 18, Ui.TEXT, Ui.REGULAR);
        t.setGravity(Gravity.CENTER);
        box.addView(t);
        box.setPadding(0, Ui.dp(act, 7), 0, Ui.dp(act, 7));
        return box;
    }

    // Ort-Zeile: Kachel (Symbol, Name, Ort, Entfernung) klappt beim Antippen
    // Adresse, Öffnungszeiten, Chatraum, Route, Webseite und Lesezeichen auf.
    // onFavChange (darf null sein) läuft nach jedem Umschalten des Lesezeichens.
    static View row(Activity act, V v, int msgs, Runnable onFavChange) {
        String mark = whoLabel(v);
        String sub = v.city + (v.km >= 0 ? " · " + km(v.km) : "")
                + (mark.isEmpty() ? "" : " · " + mark);
        // For example 3 messages with a star give "💬 3  ★". The two spaces appear only when both
        // parts are present.
        String tag = (msgs > 0 ? "💬 " + msgs : "") + (starred(act, v) ? (msgs > 0 ? "  " : "") + "★" : "");
        return Prides.fold(act, "v|" + v.id, iconBox(act, v), v.name, sub, tag, exp -> {
            exp.addView(Ui.text(act, "📍 " + (v.addr.isEmpty() ? "" : v.addr + ", ")
                            + v.city + (v.cc.isEmpty() ? "" : ", " + Prides.country(v.cc)),
                    13, Ui.TEXT2, Ui.REGULAR));
            if (!v.hours.isEmpty())
                exp.addView(Ui.text(act, "🕒 " + v.hours.replace("; ", "\n     "),
                                13, Ui.TEXT2, Ui.REGULAR),
                        Ui.margins(Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT), 0, Ui.dp(act, 3), 0, 0));
            List<TextView> acts = new ArrayList<>();
            TextView chat = Ui.chip(act,
                    L.t("💬 Chatraum") + (msgs > 0 ? " (" + msgs + ")" : ""), msgs > 0);
            chat.setOnClickListener(x ->
                    TRoom.open(act, Venues.roomId(v), v.name, v.city));
            acts.add(chat);
            TextView route = Ui.chip(act, "🧭 " + L.t("Route"), false);
            route.setOnClickListener(x -> {
               // The venue name is URI-encoded because it sits inside the geo query label.
               Uri geo = Uri.parse("geo:" + v.lat + "," + v.lon
                       + "?q=" + v.lat + "," + v.lon + "(" + Uri.encode(v.name) + ")");
                // Without a map app, startActivity throws, and the user gets a toast instead.
                try {
                     act.startActivity(new Intent(Intent.ACTION_VIEW, geo));
                } catch (Exception e) {
                     Ui.toast(act, L.t("Keine Karten-App gefunden"));
                }
            });
           acts.add(route);
            // Only http and https addresses get a website chip.
            if (v.web.startsWith("https://") || v.web.startsWith("http://")) {
                TextView web = Ui.chip(act, "🌐 " + L.t("Webseite"), false);
                web.setOnClickListener(x -> Links.open(act, v.web));
                acts.add(web);
            }
            boolean faved = starred(act, v);
            TextView fav = Ui.chip(act,
                   faved ? L.t("★ Gemerkt") : L.t("⭐ Merken"), faved);
            fav.setOnClickListener(x -> {
                boolean on = toggleStar(act, v);
                fav.setText(on ? L.t("★ Gemerkt") : L.t("⭐ Merken"));
                Ui.styleChip(fav, on);
                if (onFavChange != null) onFavChange.run();
            });
            acts.add(fav);
            TextView wrong = Ui.chip(act, L.t("⚠️ Stimmt etwas nicht?"), false);
            wrong.setOnClickListener(x -> VenueTip.wrong(act, v));
            acts.add(wrong);
            exp.addView(Prides.chipRow(act, acts),
                    Ui.margins(Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT), 0, Ui.dp(act, 8), 0, Ui.dp(act, 2)));
        }, null);
    }

    // Orte ohne Entfernung hinten
    static void sortByKm(List<V> list) {
        // An unknown distance counts as 1e9 km, so those venues sort last while keeping their
        // order among each other.
        Collections.sort(list, (a, b) -> Double.compare(
                a.km < 0 ? 1e9 : a.km, b.km < 0 ? 1e9 : b.km));
    }
}
