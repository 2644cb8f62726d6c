/*
 * Loads Pride and festival dates from a cached copy of the network feed or from a bundled raw
 * resource, and keeps the parsed list in a static field. It also builds the Android views that
 * show these dates. refresh checks the feed at most every ten minutes on a background executor.
 * When the feed has a new edition, refresh replaces the cache file and clears the parsed list so
 * the next all() call parses again. All date logic compares ISO "yyyy-MM-dd" strings as text, and
 * a non-empty days list takes precedence over start and end. The month dialog keeps its filters
 * and its shown month in static fields, so each redraw reads the state that the last tap left
 * behind.
 */
package de.brivoto.nahbar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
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
import java.text.DateFormatSymbols;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

// Pride und Festivals: der Feed plus der mitgelieferte Stand, alles
// offline lesbar. Die Termine haben keine Uhrzeit.
final class Prides {

    /**
     * A system property can override the feed address. The value is read once, when the class is
     * initialised.
     */
    static final String FEED = System.getProperty("nahbar.events", "https://events.example/app/events.json");

    // Schluessel der aufgeklappten Zeilen
    static final Set<String> OPEN = new HashSet<>();

    /**
     * One feed entry. parse fills every field except km, which upcoming overwrites on each call.
     * Because the parsed objects are shared through the cached list, km holds whatever distance
     * the most recent upcoming call computed.
     */
    static final class P {
        String name;
        String city;
        /**
         * Two-letter country code. cont, country and the month dialog's country filter all use it.
         */
        String cc;
        String start;   // YYYY-MM-DD
        String end;     // YYYY-MM-DD, leer oder gleich start bei Eintagesveranstaltungen
        String url;
        String last;    // letzter bekannter Termin, die Jahreszahl zaehlt fuer sortKey
        String alt = ""; // Alternativnamen fuer die Suche
        int month;      // 1 bis 12, wenn noch kein Tag feststeht
        double lat;
        double lon;
        /**
         * Set once in parse through sortKey. For entries with days it depends on today's date, and
         * it is not recomputed until the list is parsed again.
         */
        String key;     // Sortierhilfe: echtes Datum oder Monatsmitte
        String type = ""; // "fest" fuer Festivals, sonst Pride
        String cat = "";  // einer von FEST_CATS
        // Einzelne Tage, sortiert. Leer heisst: zusammenhaengend
        // von start bis end.
        String[] days = new String[0];
        // Entfernung in km, -1 ohne Standort
        double km = -1;
    }

    /**
     * catName has a translated name for each of these. Any other value gives an empty name.
     */
    static final String[] FEST_CATS = {"party", "xmas", "nye", "carn", "circuit", "bear", "fetish", "lesbian", "ski"};

    // Festival statt Pride
    static boolean isFest(P p) { return "fest".equals(p.type); }

    // Name der Kategorie, sonst leer.
    static String catName(String cat) {
        // An unknown or empty category falls through the switch and returns "".
        switch (cat) {
            case "xmas":    return L.t("Weihnachtsmarkt");
            case "nye":     return L.t("Silvester");
            case "carn":    return L.t("Karneval");
            case "circuit": return L.t("Circuit-Party");
            case "bear":    return L.t("Bear Week");
            case "fetish":  return L.t("Fetisch & Leder");
            case "lesbian": return L.t("Lesben-Festival");
            case "ski":     return L.t("Ski-Woche");
            case "party":   return L.t("Partyreihe");
        }
        return "";
    }

    /**
     * xmas, nye and carn get their own emoji without the word "Festival". party shows its category
     * name behind a disco ball. Any other category is appended to "Festival": "bear" gives "🎉
     * Festival · Bear Week", and an unknown one gives just "🎉 Festival".
     */
    static String festLabel(P p) {
        // Beschriftung nach der Kategorie aus dem Feed
        if ("xmas".equals(p.cat))    return "🎄 " + L.t("Weihnachtsmarkt");
        if ("nye".equals(p.cat))     return "🎆 " + L.t("Silvester");
        if ("carn".equals(p.cat))    return "🎭 " + L.t("Karneval");
        String c = catName(p.cat);
        if ("party".equals(p.cat))
            return "🪩 " + c;
        return "🎉 " + L.t("Festival") + (c.isEmpty() ? "" : " · " + c);
    }

    /**
     * Callbacks queued while a feed check runs. They are guarded by the Prides.class monitor and
     * drained once when that check ends.
     */
    private final static List<Runnable> waitChanged = new ArrayList<>();

    /**
     * Local copy of the last accepted feed body. Only refresh writes it, and only through an
     * atomic rename.
     */
    private static File cache(Context c) { return new File(c.getFilesDir(), "prides.json"); }

    /**
     * Reads the stream in 16 KB chunks until read stops returning bytes, and keeps the whole
     * content in memory.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        byte[] b = new byte[16384];
        int n;
        while ((n = in.read(b)) > 0) o.write(b, 0, n);
        return o.toByteArray();
    }

    /**
     * True while a background check is in flight. It is read and written only under the
     * Prides.class monitor.
     */
    private static boolean checking = false;

    // Prueft hoechstens alle zehn Minuten, ob der Feed eine neuere
    // Ausgabe hat, und laedt sie nur dann; bei 304 bleibt der gemerkte
    // Stand. whenChanged laeuft nur nach einer neuen Ausgabe.
    static void refresh(Context c, Runnable whenChanged) {
        // The application context is used so the background task does not hold on to the calling
        // Activity.
        c = c.getApplicationContext();
        SharedPreferences sp = c.getSharedPreferences("prides", Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        synchronized (Prides.class) {
            // A check is already running, so no second request starts. The callback is queued and
            // fires only if that running check brings a new edition.
            if (checking) { if (whenChanged != null) waitChanged.add(whenChanged); return; }
            long last = sp.getLong("checked", 0);
            // Throttle. If the last successful check was under ten minutes ago, return without
            // queueing the callback: last at 10:00 and now at 10:05 returns, now at 10:11 goes on.
            // The now >= last part lets a clock set back before the stored time trigger a check at
            // once.
            if (now - last < 10 * 60 * 1000 && now >= last) return;
            // The flag and the queue are set under the same lock, so a parallel caller sees
            // checking before it could start its own request.
            checking = true;
            if (whenChanged != null) waitChanged.add(whenChanged);
        }
        final Context ctx = c;
        // The network and file work run on Vault.IO, off the calling thread.
        Vault.IO.execute(() -> {
            boolean changed = false;
            HttpURLConnection con = null;
            try {
                con = (HttpURLConnection) new URL(FEED).openConnection();
                con.setConnectTimeout(10000);
                con.setReadTimeout(20000);
                String etag = sp.getString("etag", "");
                // The stored ETag is sent only while the cache file exists. Otherwise a 304 answer
                // would leave nothing local to read.
                if (!etag.isEmpty() && cache(ctx).exists())
                    con.setRequestProperty("If-None-Match", etag);
                int code = con.getResponseCode();
                if (code == 200) {
                    byte[] data;
                    try (InputStream in = con.getInputStream()) { data = readAll(in); }
                    // A 200 body replaces the cache only if it parses into more than 50 entries. A
                    // smaller or unparsable body is dropped, and the old copy stays.
                    if (parse(data).size() > 50) {
                        // The body goes to a side file first and is then renamed onto prides.json,
                        // so all() never reads a half-written file.
                        File f = new File(ctx.getFilesDir(), "prides.json.neu");
                        try (FileOutputStream out = new FileOutputStream(f)) { out.write(data); }
                        if (f.renameTo(cache(ctx))) {
                            // The new ETag is stored only after the rename succeeded, so it always
                            // matches the cached body.
                            sp.edit().putString("etag", con.getHeaderField("ETag") == null ? "" : con.getHeaderField("ETag")).apply();
                            // Clearing the list under the same lock that all() holds makes the
                            // next all() call parse the new file.
                            synchronized (Prides.class) { all = null; }
                            changed = true;
                        }
                    }
                }
                // The check time is stored on 200 and 304 only. Network errors and other status
                // codes leave it unchanged, so the next refresh tries again at once. A 200 body
                // that was rejected still counts as checked.
                if (code == 200 || code == 304)
                    sp.edit().putLong("checked", now).apply();
            } catch (Exception ignored) {
                // Netz weg, der gemerkte Stand bleibt funktionsfaehig
            } finally {
                if (con != null) con.disconnect();
            }
            final List<Runnable> run;
            synchronized (Prides.class) {
                checking = false;
                // The queue is copied and cleared under the lock, and the callbacks run outside
                // it, so a callback that calls refresh again cannot deadlock.
                run = new ArrayList<>(waitChanged);
                waitChanged.clear();
            }
            // Callbacks are posted to the main looper only when the cache was actually replaced.
            // Otherwise they are dropped. Each one is wrapped so that one throwing callback does
            // not stop the rest.
            if (changed && !run.isEmpty())
                new Handler(Looper.getMainLooper()).post(() -> {
                    for (Runnable r : run) try { r.run(); } catch (Exception ignored) { }
                });
        });
    }

    // Ausgabekennung ("updated" oder "v") aus dem Dateikopf
    private static String verOf(byte[] data) {
        // Only the first 4096 bytes are decoded. The first "updated" or "v" key with a string
        // value is taken.
        if (data == null) return "";
        String head = new String(data, 0, Math.min(data.length, 4096),
            StandardCharsets.UTF_8);
        Matcher m = Pattern
            .compile("\"(?:updated|v)\"\\s*:\\s*\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : "";
    }

    /**
     * Parsed list. Null means it must be built again from the files. all() sets it and refresh
     * clears it.
     */
    private static List<P> all;

    // Gemerkter und mitgelieferter Stand: der neuere gewinnt,
    // ist er leer, gilt der andere.
    static synchronized List<P> all(Context c) {
        // Every caller gets the same list instance until refresh clears the field.
        if (all != null) return all;
        File f = cache(c);
        byte[] cached = null;
        if (f.exists()) try (InputStream in = new FileInputStream(f)) { cached = readAll(in); }
            catch (Exception ignored) { }
        byte[] bundled = null;
        try (InputStream in = c.getResources().openRawResource(R.raw.strangr_events)) { bundled = readAll(in); }
            catch (Exception ignored) { }
        String cv = verOf(cached), bv = verOf(bundled);
        // The bundled copy wins when there is no cache, or when its edition string sorts after the
        // cached one in text order: bundled "4" beats cached "3". A bundled copy without an
        // edition never beats an existing cache.
        boolean useBundled = cached == null || (!bv.isEmpty() && bv.compareTo(cv) > 0);
        List<P> out = parse(useBundled ? bundled : cached);
        // If the chosen copy is empty or unreadable, the other copy is parsed instead. If both
        // fail, the list stays empty.
        if (out.isEmpty()) out = parse(useBundled ? cached : bundled);
        all = out;
        return all;
    }

    /**
     * Any exception ends the loop early, and the entries parsed up to that point are still
     * returned.
     */
    private static List<P> parse(byte[] data) {
        List<P> out = new ArrayList<>();
        if (data == null) return out;
        try {
            JSONArray items = new JSONObject(new String(data, "UTF-8")).getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject o = items.getJSONObject(i);
                P p = new P();
                p.name = o.optString("name");
                p.city = o.optString("city");
                p.cc = o.optString("cc");
                p.start = o.optString("start", "");
                p.end = o.optString("end", "");
                // Any date that is not exactly ten characters becomes "". Later comparisons and
                // substring(0, 7) therefore only ever see "" or a full date.
                if (p.start.length() != 10) p.start = "";
                if (p.end.length() != 10) p.end = "";
                p.url = o.optString("url", "");
                p.last = o.optString("last", "");
                p.lat = o.optDouble("lat", 0);
                p.lon = o.optDouble("lon", 0);
                p.month = o.optInt("month", 0);
                p.type = o.optString("type", "");
                p.cat = o.optString("cat", "");
                JSONArray alt = o.optJSONArray("alt");
                if (alt != null) {
                    StringBuilder ab = new StringBuilder();
                    // Alternative names are joined with spaces. They are used only to build the
                    // search text in matches.
                    for (int k = 0; k < alt.length(); k++) ab.append(alt.optString(k)).append(' ');
                    p.alt = ab.toString();
                }
                JSONArray da = o.optJSONArray("days");
                if (da != null) {
                    List<String> ds = new ArrayList<>();
                    for (int k = 0; k < da.length(); k++) {
                        String s = da.optString(k);
                        // Only ten-character days are kept. Sorting them as strings gives
                        // chronological order because the fixed-width ISO form sorts the same way
                        // as the dates.
                        if (s.length() == 10) ds.add(s);
                    }
                    Collections.sort(ds);
                    p.days = ds.toArray(new String[0]);
                    // Zeitraum: erster bis letzter Tag
                    if (p.days.length > 0) { p.start = p.days[0]; p.end = p.days[p.days.length - 1]; }
                }
                // An entry is dropped if it has no name, or if it has neither a date nor a month
                // from 1 to 12.
                if (p.name.isEmpty() || (p.start.isEmpty() && (p.month < 1 || p.month > 12))) continue;
                // The key is computed last, after days may have replaced start and end.
                p.key = sortKey(p);
                out.add(p);
            }
        } catch (Exception ignored) { }
        return out;
    }

    private static String today() {
        // Today's date in the device time zone. Locale.ROOT keeps the digits ASCII so the result
        // compares correctly with feed dates.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date());
    }

    // Datum YYYY-MM-DD, offset Tage ab heute
    static String day(int offset) {
        // Calendar.add rolls over month and year boundaries, so an offset of 1 on the last day of
        // the year gives the first day of the next year.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, offset);
        return new SimpleDateFormat("yyyy-MM-DD".replace("DD", "dd"), Locale.ROOT).format(c.getTime());
    }

    // Laeuft der Termin an diesem Tag? Mit days zaehlen nur diese Tage,
    // sonst start bis end.
    static boolean occurs(P p, String iso) {
        // Entries that only have a month never fall on a concrete day.
        if (p.start.isEmpty()) return false;
        if (p.days.length > 0) {
            for (String d : p.days) if (d.equals(iso)) return true;
            return false;
        }
        // Continuous span, inclusive at both ends, with an empty end meaning a single day. A span
        // from day 01 to day 03 includes day 02. The text comparison works because all the strings
        // are ISO dates.
        return p.start.compareTo(iso) <= 0
            && (p.end.isEmpty() ? p.start : p.end).compareTo(iso) >= 0;
    }

    // Laeuft der Termin an einem Tag zwischen from und to?
    static boolean occursIn(P p, String from, String to) {
        if (p.start.isEmpty()) return false;
        if (p.days.length > 0) {
            for (String d : p.days) if (d.compareTo(from) >= 0 && d.compareTo(to) <= 0) return true;
            return false;
        }
        // Overlap test. True when the event's span starts no later than to and ends no earlier
        // than from.
        return p.start.compareTo(to) <= 0
            && (p.end.isEmpty() ? p.start : p.end).compareTo(from) >= 0;
    }

    static boolean startsOn(P p, String iso) {
        // With a days list, every listed day counts as a start. Otherwise only the start date
        // does.
        return p.days.length > 0 ? occurs(p, iso) : p.start.equals(iso);
    }

    // Bereich ab heute: 0 keiner, -1 heute, -2 Wochenende,
    // sonst die naechsten until Tage
    static String[] range(int until) {
        // Returns a from/to pair of ISO dates, as occursIn expects, or null when no range is
        // chosen.
        if (until == 0) return null;
        if (until == -1) return new String[]{ day(0), day(0) };   // heute
        if (until == -2) {                                        // Wochenende, Freitag bis Sonntag
            int dow = Calendar.getInstance().get(Calendar.DAY_OF_WEEK); // 1 So .. 7 Sa
            // Monday to Thursday point ahead to Friday, and Friday to Sunday start today. On a
            // Wednesday (4): fr = 6 − 4 = 2 and sonn = 8 − 4 = 4. On a Saturday (7): 0 and 1. On a
            // Sunday: 0 and 0.
            int fr = dow == Calendar.SATURDAY || dow == Calendar.SUNDAY ? 0 : Calendar.FRIDAY - dow;
            int sonn = dow == Calendar.SUNDAY ? 0 : 8 - dow;
            return new String[]{ day(fr), day(sonn) };
        }
        return new String[]{ day(0), day(until) };
    }

    // Kleiner Aktuell-Zeiger fuer eine Karte: Laeuft es heute oder
    // findet es morgen statt?
    static String badge(P p) {
        if (occurs(p, day(0))) {
            // The "running now" wording is used only for a continuous span longer than one day.
            // Entries with days, or a single day, say "today" instead.
            boolean mehrtaegig = p.days.length == 0 && !p.end.isEmpty() && !p.end.equals(p.start);
            return "🟢 " + L.t(mehrtaegig ? "Läuft gerade" : "Heute");
        }
        if (occurs(p, day(1))) return "🔜 " + L.t("Morgen");
        return "";
    }

    // Die kommenden Tage eines Termins mit days, hoechstens max,
    // der Rest als "+n weitere".
    static String daysText(P p, int max) {
        Locale L2 = L.locale();
        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat(
            DateFormat.getBestDateTimePattern(L2, "EEEdMMM"), L2);
        String now = today();
        StringBuilder sb = new StringBuilder();
        int n = 0, hidden = 0;
        for (String d : p.days) {
            // Past days are skipped and are not counted in hidden either. With six upcoming days
            // and max 4, the text shows four dates followed by "+2 weitere".
            if (d.compareTo(now) < 0) continue;         // vergangene Tage zaehlen nicht
            if (n >= max) { hidden++; continue; }
            // Uses the ISO-to-Date overload further down. Days that cannot be parsed are left out
            // silently.
            Date dt = parse(d);
            if (dt == null) continue;
            if (n > 0) sb.append(" · ");
            sb.append(f.format(dt));
            n++;
        }
        if (hidden > 0)
            sb.append(" · ").append(L.t("+{0} weitere").replace("{0}", String.valueOf(hidden)));
        return sb.toString();
    }

    // Sortierschluessel: der naechste Tag aus days, sonst start, sonst
    // die Monatsmitte im erwarteten Jahr
    static String sortKey(P p) {
        // Sortiert wird nach dem kommenden Tag, nicht nach dem ersten.
        if (p.days.length > 0) {
            // The first listed day that is not before today. If all days are past, the last one is
            // used, so a finished entry sorts by its final day.
            String now = today();
            for (String d : p.days) if (d.compareTo(now) >= 0) return d;
            return p.days[p.days.length - 1];
        }
        if (!p.start.isEmpty()) return p.start;
        // Month-only entries get the 15th of that month. The year is next year if the last known
        // occurrence is already this year or later, or if the month has passed. In June (6): month
        // 3 gives next year; month 9 with a last occurrence from an earlier year gives this year;
        // month 9 last seen this year gives next year.
        Calendar cal = Calendar.getInstance();
        int y = cal.get(Calendar.YEAR);
        int m = cal.get(Calendar.MONTH) + 1;
        int last = 0;
        // A missing or non-numeric year in last leaves 0, so only the month decides.
        try { if (p.last.length() >= 4) last = Integer.parseInt(p.last.substring(0, 4)); } catch (Exception ignored) { }
        int ty = (last >= y || p.month < m) ? y + 1 : y;
        return String.format(Locale.ROOT, "%04d-%02d-15", ty, p.month);
    }

    // Kommende Termine nach Datum, mit Standort samt Entfernung.
    static List<P> upcoming(Activity a, Location loc) {
        // Calls all(), so it may parse the files the first time. It writes km into the shared
        // entry objects.
        String today = today();
        List<P> out = new ArrayList<>();
        for (P p : all(a)) {
            if (p.start.isEmpty()) continue;  // ohne festes Datum nicht
            // Laufende mehrtaegige Veranstaltungen hoeren nicht am
            // Starttag auf
            String last = p.end.isEmpty() ? p.start : p.end;
            // Comparing the end rather than the start keeps multi-day events that are already
            // running.
            if (last.compareTo(today) < 0) continue;
            if (loc != null) {
                float[] d = new float[1];
                Location.distanceBetween(loc.getLatitude(), loc.getLongitude(), p.lat, p.lon, d);
                // distanceBetween returns metres, which are stored here as kilometres.
                p.km = d[0] / 1000.0;
            } else p.km = -1;
            out.add(p);
        }
        // Sorted by the precomputed key, which puts listed-day entries at their next coming day.
        Collections.sort(out, (x, y) -> x.key.compareTo(y.key));
        return out;
    }

    private static Date parse(String iso) {
        // Returns null for anything SimpleDateFormat cannot parse. The parsed midnight is in the
        // device time zone.
        try { return new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).parse(iso); }
        catch (Exception e) { return null; }
    }

    // Zeitraum als "Datum – Datum", ein einzelner Tag mit Wochentag
    static String when(P p) {
        java.util.Locale L2 = L.locale();
        // No fixed date: key holds the mid-month guess, so the text shows the month and year.
        if (p.start.isEmpty()) {
            // Nur der erwartete Monat ist bekannt
            Date d = parse(p.key);
            return d == null ? L.t("Datum noch nicht bekannt")
                : L.t("voraussichtlich {0}, Termin noch offen")
                    .replace("{0}", new java.text.SimpleDateFormat("LLLL yyyy", L2).format(d));
        }
        // Mit days die einzelnen Tage
        if (p.days.length > 0) return daysText(p, 4);
        java.text.DateFormat df = java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM, L2);
        Date s = parse(p.start);
        // A start that cannot be parsed is shown as the raw string.
        if (s == null) return p.start;
        // An empty end, or one equal to the start, is shown as a single day with its weekday.
        Date e = p.end.isEmpty() || p.end.equals(p.start) ? null : parse(p.end);
        if (e == null) return new java.text.SimpleDateFormat("EE", L2).format(s) + ", " + df.format(s);
        return df.format(s) + " – " + df.format(e);
    }

    static String country(String cc) {
        // Country name in the app language. If that fails, the raw code is shown.
        try { return new Locale("", cc).getDisplayCountry(L.locale()); }
        catch (Exception e) { return cc; }
    }

    /**
     * With n = 0 the chat chip has no count and is not highlighted.
     */
    static View card(Activity a, P p) { return card(a, p, 0); }

    // Karte eines Termins; n ist die Zahl fuer den Chatraum-Chip
    static View card(Activity a, P p, int n) {
        LinearLayout card = Ui.card(a);
        String bd = badge(p);
        if (!bd.isEmpty())
            card.addView(Ui.text(a, bd, 12, bd.startsWith("🟢") ? 0xFF34D399 : 0xFFFBBF24, Ui.BOLD),
                Ui.margins(Ui.lp(-1, -2), 0, 0, 0, Ui.dp(a, 2)));
        if (isFest(p))
            card.addView(Ui.text(a, festLabel(p), 12, Ui.PETROL_LIGHT, Ui.BOLD),
                Ui.margins(Ui.lp(-1, -2), 0, 0, 0, Ui.dp(a, 2)));
        card.addView(Ui.text(a, p.name, 16, Ui.TEXT, Ui.BOLD));
        card.addView(Ui.text(a, "📅 " + when(p), 14,
                p.start.isEmpty() ? Ui.TEXT3 : Ui.PETROL_LIGHT, Ui.MEDIUM),
            Ui.margins(Ui.lp(-1, -2), 0, Ui.dp(a, 4), 0, 0));
        String place = "📍 " + p.city + ", " + country(p.cc);
        // With a known distance, anything under 10 km is shown as text and the rest is rounded:
        // 123.6 becomes "124 km". A km of −1 shows only the place.
        card.addView(Ui.text(a, p.km >= 0
                ? place + "  ·  " + (p.km < 10 ? L.t("unter 10 km") : Math.round(p.km) + " km") : place,
                13, Ui.TEXT2, Ui.REGULAR),
            Ui.margins(Ui.lp(-1, -2), 0, Ui.dp(a, 2), 0, 0));
        if (p.url.startsWith("https://") || p.url.startsWith("http://")) {
            String host = Uri.parse(p.url).getHost();
            TextView site = Ui.text(a, "🌐 " + L.t("Homepage") + ": "
                + (host == null ? p.url : host.replaceFirst("^www\\.", "")), 13, Ui.PETROL_LIGHT, Ui.MEDIUM);
            site.setOnClickListener(v -> Links.open(a, p.url));
            card.addView(site, Ui.margins(Ui.lp(-1, -2), 0, Ui.dp(a, 4), 0, 0));
        }
        LinearLayout chips = Ui.row(a);
        TextView room = Ui.chip(a, L.t("💬 Chatraum") + (n > 0 ? " (" + n + ")" : ""), n > 0);
        // The chat room is chosen by TRoom.prideId, and the date text and city go along as the
        // room's subtitle.
        room.setOnClickListener(v -> TRoom.open(a, TRoom.prideId(p), p.name, when(p) + " · " + p.city));
        chips.addView(room, Ui.margins(Ui.lp(-2, -2), 0, 0, Ui.dp(a, 8), 0));
        // Remembering needs a fixed date. The chip label is refreshed from the state that
        // toggleStar returns.
        if (!p.start.isEmpty()) {
            boolean starred = TermNotify.starred(a, p);
            TextView remind = Ui.chip(a, (starred ? "★ " : "⭐ ") + L.t(starred ? "Gemerkt" : "Merken"), starred);
            remind.setOnClickListener(v -> {
                boolean nx = TermNotify.toggleStar(a, p);
                remind.setText((nx ? "★ " : "⭐ ") + L.t(nx ? "Gemerkt" : "Merken"));
                Ui.styleChip(remind, nx);
            });
            chips.addView(remind, Ui.lp(-2, -2));
        }
        card.addView(chips, Ui.margins(Ui.lp(-2, -2), 0, Ui.dp(a, 8), 0, 0));
        // Tapping anywhere else on the card opens the detail dialog.
        card.setOnClickListener(v -> detail(a, p));
        return card;
    }

    // Kontinente in Anzeigereihenfolge, dazu die Laendercodes je
    // Kontinent, paarweise aneinandergereiht.
    static final String[] CONT_ORDER = {"EU", "AS", "NA", "SA", "AF", "OC"};
    /**
     * The string at position k belongs to CONT_ORDER[k] and is read in two-character steps.
     */
    private static final String[] CONT_CC = {
        "ADALATAXBABEBGBYCHCZDEDKEEESFIFOFRGBGGGIGRHRHUIEIMISITJELILTLULVMCMDMEMKMTNLNOPLPTRORSRUSESISJSKSMUAXK",
        "AEAFAMAZBDBHBNBTCCCNCXCYGEHKIDILINIQIRJOJPKGKHKRKWKZLALBLKMMMNMOMVMYNPOMPHPKPSQASASGSYTHTJTLTMTRTWUZVNYE",
        "AGAIAWBBBLBMBQBSBZCACRCUCWDMDOGDGLGPGTHNHTJMKNKYLCMFMQMSMXNIPAPMPRSVSXTCTTUSVCVGVI",
        "ARBOBRCLCOECFKGFGYPEPYSRUYVE",
        "AOBFBIBJBWCDCFCGCICMCVDJDZEGEHERETGAGHGMGNGQGWKEKMLRLSLYMAMGMLMRMUMWMZNANENGRERWSCSDSHSLSNSOSSSTSZTDTGTNTZUGYTZAZMZW",
        "AQASAUCKFJFMGUKIMHMPNCNFNRNUNZPFPGPWSBTOTVVUWFWS"
    };
    static String cont(String cc) {
        // Anything other than exactly two characters, including null, has no continent.
        if (cc == null || cc.length() != 2) return "";
        for (int k = 0; k < CONT_CC.length; k++)
            for (int i = 0; i + 1 < CONT_CC[k].length(); i += 2)
                if (CONT_CC[k].regionMatches(i, cc, 0, 2)) return CONT_ORDER[k];
        return "";
    }

    static String contName(String code) {
        switch (code) {
            case "EU": return L.t("Europa");
            case "AS": return L.t("Asien");
            case "AF": return L.t("Afrika");
            case "NA": return L.t("Nordamerika");
            case "SA": return L.t("Südamerika");
            case "OC": return L.t("Ozeanien");
        }
        // An unknown code is returned unchanged.
        return code;
    }

    // Suchindex, normiert (Umlaute geklappt, Akzente weg), damit
    // "koeln" "köln" trifft
    static boolean matches(P p, String[] s) {
        // Builds the search text on every call. It includes the country in the app language, in
        // English and in German, so any of those spellings hits.
        Locale dummy = new Locale("", p.cc);
        String hay = norm(p.name + " " + p.city + " " + p.alt + " " + p.cc + " "
            + country(p.cc) + " " + dummy.getDisplayCountry(Locale.ENGLISH) + " "
            + dummy.getDisplayCountry(Locale.GERMAN));
        // Every non-empty term must appear as a substring, so the terms are combined with AND. The
        // caller must pass terms that already went through norm.
        for (String w : s) if (!w.isEmpty() && !hay.contains(w)) return false;
        return true;
    }

    static String norm(String s) {
        // A null input is treated as "".
        s = s == null ? "" : s.toLowerCase(Locale.ROOT);
        // Decomposes the text and removes combining marks, so "é" becomes "e" and "ö" becomes "o".
        s = Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{Mn}+", "");
        s = s.replace("ß", "ss");
        // Folds ae, oe and ue to the plain vowel. Both "Köln" and "Koeln" become "koln", and
        // because the query and the search text go through the same steps, they match.
        return s.replaceAll("([aou])e", "$1");
    }

    static List<P> search(Activity a, String query) {
        String[] s = norm(query).trim().split("\\s+");
        List<P> out = new ArrayList<>();
        // A blank query splits into one empty term, which gives an empty result.
        if (s.length == 0 || s[0].isEmpty()) return out;
        // Only entries with a fixed date that has not ended are searched, because upcoming filters
        // the rest out.
        for (P p : upcoming(a, null)) if (matches(p, s)) out.add(p);
        return out;
    }

    /**
     * Base of the subscription files. feed appends the file name.
     */
    private static final String CAL = "https://calendar.example/kalender/";

    // Abo-Adresse: ohne Land alle Termine, mit Land nur dieses Land,
    // "FEST" steht fuer die Festivals
    static String feed(String cc) {
        if ("FEST".equals(cc)) return CAL + "festivals.ics";
        // null means worldwide. Any other code goes into the file name unchanged.
        return cc == null ? CAL + "pride.ics" : CAL + cc + ".ics";
    }

    // Abo-Dialog: weltweit, nur das eigene Land oder die Festivals
    static void subscribe(Activity a, String myCc) {
        // The negative button always offers the festivals. Without an own country, the positive
        // button is worldwide. With one, the positive button is that country and the neutral
        // button is worldwide.
        AlertDialog.Builder b = new AlertDialog.Builder(a)
            .setTitle(L.t("🔔 Kalender abonnieren"))
            .setMessage(L.t("Im Abo stehen alle Termine mit festem Datum. Neue Termine kommen von selbst dazu, dein Kalender holt sie etwa einmal am Tag."))
            .setNegativeButton(L.t("🎉 Festivals"), (d, w) -> subscribeTo(a, "FEST"));
        if (myCc == null) {
            b.setPositiveButton(L.t("🌍 Weltweit"), (d, w) -> subscribeTo(a, null));
        } else {
            b.setPositiveButton(L.t("Nur {0}").replace("{0}", country(myCc)),
                (d, w) -> subscribeTo(a, myCc));
            b.setNeutralButton(L.t("🌍 Weltweit"), (d, w) -> subscribeTo(a, null));
        }
        b.show();
    }

    private static void subscribeTo(Activity a, String cc) {
        String url = feed(cc);
        // The webcal scheme makes calendar apps treat the link as a subscription. The copied text
        // stays on https.
        String sub = url.replaceFirst("https://", "webcal://");
        final String[] opts = {
            L.t("Google Kalender"), L.t("Andere Kalender-App"), L.t("Link kopieren")
        };
        new AlertDialog.Builder(a)
            .setTitle(L.t("🔔 Kalender abonnieren"))
            .setItems(opts, (d, w) -> {
                // The branches follow the order of opts: 0 opens a web calendar with the encoded
                // webcal link, 1 hands the link to any app, and 2 copies it.
                if (w == 0) {
                    // cid mit der webcal-Adresse
                    Links.open(a, "https://calendar.google.com/calendar/r?cid=" + Uri.encode(sub));
                } else if (w == 1) {
                    // If no app handles webcal, the https link is copied instead and a toast says
                    // so.
                    try { a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(sub))); }
                    catch (Exception e) {
                        copy(a, url);
                        Ui.toast(a, L.t("Keine Kalender-App gefunden. Der Link ist kopiert."));
                    }
                } else {
                    copy(a, url);
                    Ui.toast(a, L.t("Link kopiert"));
                }
            })
            .setNegativeButton(L.t("Abbrechen"), null)
            .show();
    }

    private static void copy(Activity a, String url) {
        ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE))
            .setPrimaryClip(ClipData.newPlainText("Kalender", url));
    }

    // Monatsansicht im Dialog, Wischen blaettert den Monat.
    private static String fMode = "";
    /**
     * Country for the "land" mode. The current month() call sets it.
     */
    private static String fCc;
    /**
     * Radius for "umkreis". It starts at 300, which is one of the chip values.
     */
    private static int fKm = 300;
    /**
     * Always points at the first day of the shown month, so adding months never skips one, as it
     * could starting from the 31st.
     */
    private static final Calendar fMonth = Calendar.getInstance();
    private static String fDay = "";   // leer = kein Tag gewaehlt
    static void month(Activity a, Location loc, String cc) { month(a, loc, cc, "", ""); }
    // kind: "pride", "fest" oder leer fuer alles; cat filtert die Festivals
    private static String fKind = "", fCat = "";
    /**
     * The place mode is kept from the last opening. It is reset only when it is unset, or when it
     * was "land" and no country is given now.
     */
    static void month(Activity a, Location loc, String cc, String kind, String cat) {
        fKind = kind == null ? "" : kind;
        fCat = cat == null ? "" : cat;
        if (fMode.isEmpty() || ("land".equals(fMode) && cc == null))
            fMode = cc == null ? "welt" : "land";
        fCc = cc;
        fDay = "";
        // The dialog always opens on the current month with no day selected.
        fMonth.setTime(new Date());
        fMonth.set(Calendar.DAY_OF_MONTH, 1);
        LinearLayout page = Ui.column(a);
        page.setPadding(Ui.dp(a, 16), Ui.dp(a, 6), Ui.dp(a, 16), 0);
        // A swipe moves the month by dir and redraws the same page view inside the open dialog.
        ScrollView s = new SwipeScroll(a, dir -> {
            fMonth.add(Calendar.MONTH, dir);
            fDay = "";
            drawMonth(a, page, loc);
        });
        s.addView(page);
        new AlertDialog.Builder(a)
            .setTitle(("fest".equals(fKind) ? "🎉 " : "🏳️‍🌈 ") + L.t("📅 Monatsansicht"))
            .setView(s)
            .setPositiveButton(L.t("Schließen"), null)
            .setNeutralButton(L.t("🔔 Abonnieren"),
                (d, w) -> subscribe(a, "land".equals(fMode) ? fCc : null))
            .show();
        // Fills the page after show. Every later change goes through drawMonth again.
        drawMonth(a, page, loc);
    }

    private static boolean match(P p, Location loc) {
        // The kind filter runs first. For "fest" a non-empty fCat must also match the category.
        if ("pride".equals(fKind) && isFest(p)) return false;
        if ("fest".equals(fKind) && (!isFest(p) || (!fCat.isEmpty() && !fCat.equals(p.cat)))) return false;
        if ("land".equals(fMode)) return p.cc.equals(fCc);
        // Radius mode needs a location and a km value that upcoming has just set.
        if ("umkreis".equals(fMode))
            return loc != null && p.km >= 0 && p.km <= fKm;
        return true;
    }

    private static boolean onDay(P p, String iso) {
        return occurs(p, iso);
    }

    private static void drawMonth(Activity a, LinearLayout page, Location loc) {
        // Rebuilds the whole page from scratch on every call, so the static fields are the only
        // state between taps.
        page.removeAllViews();
        String today = today();

        List<P> pool = new ArrayList<>();
        // The pool comes from upcoming, so events that have already ended never appear, even when
        // browsing back to past months.
        for (P p : upcoming(a, loc)) if (match(p, loc)) pool.add(p);

        HorizontalScrollView row0 = new HorizontalScrollView(a);
        row0.setHorizontalScrollBarEnabled(false);
        LinearLayout row = Ui.row(a);
        row0.addView(row);
        List<String[]> modes = new ArrayList<>();      // {wert, beschriftung}
        if (fCc != null) modes.add(new String[]{"land", country(fCc)});
        modes.add(new String[]{"welt", L.t("🌍 Weltweit")});
        modes.add(new String[]{"umkreis", L.t("📍 Umkreis")});
        for (String[] m : modes) {
            TextView c = Ui.chip(a, m[1], m[0].equals(fMode));
            // Each lambda captures its own m, so each chip sets the mode it shows.
            c.setOnClickListener(v -> { fMode = m[0]; fDay = ""; drawMonth(a, page, loc); });
            row.addView(c, Ui.margins(
                Ui.lp(-2, -2), 0, 0, Ui.dp(a, 8), 0));
        }
        page.addView(row0);

        if ("umkreis".equals(fMode)) {
            LinearLayout row2 = Ui.row(a);
            // Radius choices in km. The chip equal to fKm is highlighted.
            for (int km : new int[]{50, 100, 300, 1000}) {
                TextView c = Ui.chip(a, km + " km", km == fKm);
                c.setOnClickListener(v -> { fKm = km; fDay = ""; drawMonth(a, page, loc); });
                row2.addView(c, Ui.margins(
                    Ui.lp(-2, -2), 0, 0, Ui.dp(a, 8), 0));
            }
            page.addView(row2, Ui.margins(
                Ui.lp(-1, -2), 0, Ui.dp(a, 8), 0, 0));
            if (loc == null) page.addView(Ui.text(a,
                L.t("Erlaube den Standort, dann geht der Umkreis."),
                13, Ui.TEXT3, Ui.REGULAR),
                Ui.margins(Ui.lp(-1, -2), 0, Ui.dp(a, 6), 0, 0));
        }

        LinearLayout nav = Ui.row(a);
        nav.setGravity(Gravity.CENTER_VERTICAL);
        TextView prev = Ui.chip(a, "‹", false);
        TextView next = Ui.chip(a, "›", false);
        prev.setOnClickListener(v -> { fMonth.add(Calendar.MONTH, -1); fDay = ""; drawMonth(a, page, loc); });
        next.setOnClickListener(v -> { fMonth.add(Calendar.MONTH, 1); fDay = ""; drawMonth(a, page, loc); });
        SimpleDateFormat mf = new SimpleDateFormat("LLLL yyyy", L.locale());
        TextView title = Ui.text(a, mf.format(fMonth.getTime()), 16, Ui.TEXT, Ui.BOLD);
        title.setGravity(Gravity.CENTER);
        nav.addView(prev);
        nav.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        nav.addView(next);
        page.addView(nav, Ui.margins(
            Ui.lp(-1, -2), 0, Ui.dp(a, 12), 0, Ui.dp(a, 2)));
        TextView hint = Ui.text(a, L.t("Nach links oder rechts wischen für den nächsten Monat"),
            11, Ui.TEXT3, Ui.REGULAR);
        hint.setGravity(Gravity.CENTER);
        page.addView(hint, Ui.margins(Ui.lp(-1, -2), 0, 0, 0, Ui.dp(a, 6)));

        // Termine, die den gezeigten Monat beruehren
        String mks = new SimpleDateFormat("yyyy-MM", Locale.ROOT).format(fMonth.getTime());
        List<P> month = new ArrayList<>();
        for (P p : pool) {
            if (p.start.isEmpty()) continue;
            if (p.start.substring(0, 7).compareTo(mks) <= 0
                && (p.end.isEmpty() ? p.start : p.end).substring(0, 7).compareTo(mks) >= 0)
                month.add(p);
        }

        // Kopfzeile mit den Wochentagen ab dem ersten Tag der Woche
        int first = Calendar.getInstance(L.locale()).getFirstDayOfWeek();
        String[] wd = new DateFormatSymbols(L.locale()).getShortWeekdays();
        LinearLayout head = Ui.row(a);
        for (int i = 0; i < 7; i++) {
            // getShortWeekdays is indexed from 1, and index 0 is empty. With first = 2 (Monday), i
            // = 0 gives wd[2] and i = 6 gives wd[1], which is Sunday.
            TextView h = Ui.text(a, wd[1 + (first - 1 + i) % 7], 11, Ui.TEXT3, Ui.MEDIUM);
            h.setGravity(Gravity.CENTER);
            head.addView(h, new LinearLayout.LayoutParams(0, -2, 1));
        }
        page.addView(head);

        // Tageszellen Woche fuer Woche, Punkte zeigen die Zahl der Termine
        Calendar g = (Calendar) fMonth.clone();
        // Blank cells before day 1. A month that starts on a Wednesday (4) with weeks starting
        // Monday (2) gets lead = 2.
        int lead = (g.get(Calendar.DAY_OF_WEEK) - first + 7) % 7;
        int nDays = g.getActualMaximum(Calendar.DAY_OF_MONTH);
        // Rounds up to whole weeks: 2 blank cells plus 31 days is 33, so 35 cells make five rows.
        int cells = ((lead + nDays + 6) / 7) * 7;
        LinearLayout week = null;
        for (int i = 0; i < cells; i++) {
            if (i % 7 == 0) {
                week = Ui.row(a);
                page.addView(week, Ui.margins(
                    Ui.lp(-1, -2), 0, Ui.dp(a, 3), 0, 0));
            }
            // Cells before day 1 or after the last day get no number.
            int day = i - lead + 1;
            TextView cell = Ui.text(a, day < 1 || day > nDays ? "" : String.valueOf(day),
                14, Ui.TEXT2, Ui.REGULAR);
            cell.setGravity(Gravity.CENTER);
            cell.setPadding(0, Ui.dp(a, 7), 0, Ui.dp(a, 7));
            if (day >= 1 && day <= nDays) {
                String iso = mks + String.format(Locale.ROOT, "-%02d", day);
                int n = 0;
                // Counts the month's events on this day. The dot shows the count only when there
                // is more than one event.
                for (P p : month) if (onDay(p, iso)) n++;
                if (n > 0) {
                    boolean sel = iso.equals(fDay);
                    cell.setText(day + "\n●" + (n > 1 ? n : ""));
                    cell.setTypeface(Ui.BOLD);
                    cell.setTextColor(sel ? Color.WHITE : Ui.TEXT);
                    cell.setBackground(Ui.rounded(
                        sel ? Ui.PETROL : Ui.alpha(Ui.PETROL_LIGHT, 51),
                        Ui.dp(a, 10)));
                    cell.setOnClickListener(v -> {
                        // Tapping the selected day again clears the selection and shows the whole
                        // month again.
                        fDay = fDay.equals(iso) ? "" : iso;
                        drawMonth(a, page, loc);
                    });
                } else if (iso.equals(today))
                    cell.setBackground(Ui.stroked(0, Ui.LINE, Ui.dp(a, 1), Ui.dp(a, 10)));
            }
            week.addView(cell, Ui.margins(
                new LinearLayout.LayoutParams(0, -2, 1), Ui.dp(a, 2), 0, Ui.dp(a, 2), 0));
        }

        List<P> day = new ArrayList<>();
        for (P p : month) {
            // With a selected day, only that day's events are listed. Otherwise all events of the
            // month are.
            if (!fDay.isEmpty() && !onDay(p, fDay)) continue;
            day.add(p);
        }
        if (day.isEmpty()) page.addView(Ui.text(a,
            L.t("In diesem Monat steht noch kein fester Termin."),
            13, Ui.TEXT3, Ui.REGULAR),
            Ui.margins(Ui.lp(-1, -2), 0, Ui.dp(a, 10), 0, 0));
        for (P p : day) {
            page.addView(card(a, p), Ui.margins(
                Ui.lp(-1, -2), 0, Ui.dp(a, 10), 0, 0));
        }
        // Empty spacer at the bottom so the last card does not touch the dialog's buttons.
        page.addView(new View(a), Ui.lp(-1, Ui.dp(a, 12)));
    }

    /**
     * dir is +1 for the next month and −1 for the previous one.
     */
    interface Swipe { void go(int dir); }

    // ScrollView, die waagerechtes Wischen als Blaettern meldet:
    // +1 nach links, -1 nach rechts.
    static final class SwipeScroll extends ScrollView {
        private final GestureDetector det;
        SwipeScroll(Activity a, Swipe on) {
            super(a);
            float min = Ui.dp(a, 60);
            det = new GestureDetector(a, new GestureDetector.SimpleOnGestureListener() {
                @Override public boolean onFling(MotionEvent e1, MotionEvent e2,
                                                 float vx, float vy) {
                    // e1 can be null when the gesture's down event was not delivered to the
                    // detector.
                    if (e1 == null) return false;
                    float dx = e2.getX() - e1.getX(), dy = e2.getY() - e1.getY();
                    // Needs at least 60 dp of horizontal travel, and 1.5 times more horizontal
                    // than vertical movement. dx = −100 and dy = 50 passes (100 ≥ 75) and goes to
                    // the next month.
                    if (Math.abs(dx) < min || Math.abs(dx) < Math.abs(dy) * 1.5f) return false;
                    on.go(dx < 0 ? +1 : -1);
                    return true;
                }
            });
        }
        @Override public boolean dispatchTouchEvent(MotionEvent ev) {
            // The detector sees every event before the ScrollView does, so vertical scrolling
            // keeps working alongside swipes.
            det.onTouchEvent(ev);
            return super.dispatchTouchEvent(ev);   // nichts schlucken
        }
    }

    // Aufklappbare Zeile: der Inhalt wird erst beim ersten Aufklappen
    // gebaut, welche Zeilen offen sind, merkt OPEN.
    static LinearLayout fold(Activity a, String key, View avatar, String name,
                              String meta, String right, Consumer<LinearLayout> fill,
                              Runnable details) {
        // The row's open state lives in OPEN under key, so a rebuilt row opens the way it was
        // left.
        LinearLayout card = Ui.column(a);
        card.setBackground(Ui.ripple(Ui.rounded(Ui.cardBg(), Ui.dp(a, 16))));
        card.setPadding(Ui.dp(a, 10), Ui.dp(a, 9), Ui.dp(a, 12), Ui.dp(a, 9));

        LinearLayout top = Ui.row(a);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.addView(avatar, Ui.lp(Ui.dp(a, 46), -2));
        LinearLayout col = Ui.column(a);
        TextView n = Ui.text(a, name, 15, Ui.TEXT, Ui.BOLD);
        n.setSingleLine(true);
        n.setEllipsize(TextUtils.TruncateAt.END);
        col.addView(n);
        TextView m = Ui.text(a, meta, 12, Ui.TEXT2, Ui.REGULAR);
        m.setSingleLine(true);
        m.setEllipsize(TextUtils.TruncateAt.END);
        col.addView(m, Ui.margins(Ui.lp(-1, -2), 0, Ui.dp(a, 1), 0, 0));
        top.addView(col, Ui.margins(
            Ui.lp(0, -2, 1), Ui.dp(a, 10), 0, Ui.dp(a, 6), 0));
        if (right != null && !right.isEmpty())
            top.addView(Ui.text(a, right, 12, Ui.TEXT2, Ui.MEDIUM));
        // Pfeil, der sich beim Aufklappen nach unten dreht
        boolean open0 = OPEN.contains(key);
        TextView arrow = Ui.text(a, "›", 20, Ui.TEXT3, Ui.MEDIUM);
        arrow.setRotation(open0 ? 90 : 0);
        arrow.setPadding(Ui.dp(a, 8), 0, Ui.dp(a, 2), 0);
        top.addView(arrow);
        card.addView(top);

        LinearLayout body = Ui.column(a);
        body.setPadding(Ui.dp(a, 56), Ui.dp(a, 4), 0, Ui.dp(a, 2));
        card.addView(body, Ui.lp(-1, -2));

        // fill runs at most once per view, on the first opening. Closing only hides the built
        // children.
        boolean[] done = {false};
        Runnable apply = () -> {
            boolean open = OPEN.contains(key);
            if (open && !done[0]) { fill.accept(body); done[0] = true; }
            body.setVisibility(open ? View.VISIBLE : View.GONE);
            arrow.animate().rotation(open ? 90 : 0).setDuration(150).start();
            n.setSingleLine(!open);
        };
        apply.run();
        card.setOnClickListener(v -> {
            // remove returns false when the key was absent, in which case it is added. This
            // toggles the open state.
            if (!OPEN.remove(key)) OPEN.add(key);
            // Any tap records evTipSeen in the "ui" preferences.
            a.getSharedPreferences("ui", Context.MODE_PRIVATE)
                .edit().putBoolean("evTipSeen", true).apply();
            apply.run();
        });
        // Langer Klick oeffnet die Details
        if (details != null) card.setOnLongClickListener(v -> {
            v.performHapticFeedback(android.view.HapticFeedbackConstants.LONG_PRESS);
            details.run();
            return true;
        });
        return card;
    }

    // Chips in einer Reihe, waagerecht wischbar, wenn sie nicht passen.
    static View chipRow(Activity a, List<TextView> chips) {
        // Each chip gets 8 dp of space on its right.
        LinearLayout row = Ui.row(a);
        for (TextView c : chips)
            row.addView(c, Ui.margins(Ui.lp(-2, -2), 0, 0, Ui.dp(a, 8), 0));
        HorizontalScrollView s = new HorizontalScrollView(a);
        s.setHorizontalScrollBarEnabled(false);
        s.addView(row);
        return s;
    }

    // Tagblock: der Tag gross, der Monat klein darunter; now hebt ihn
    // gruen hervor.
    static View dateBox(Activity a, Date d, String month, boolean now) {
        LinearLayout box = Ui.column(a);
        box.setGravity(Gravity.CENTER);
        box.setBackground(Ui.rounded(now ? Ui.alpha(0xFF34D399, 46)
            : Ui.alpha(Ui.PETROL_LIGHT, 36), Ui.dp(a, 10)));
        Locale L2 = L.locale();
        // Without a date, the day shows "?" and the given month text is used.
        TextView day = Ui.text(a, d == null ? "?" : new SimpleDateFormat("d", L2).format(d),
            17, now ? 0xFF34D399 : Ui.PETROL_LIGHT, Ui.BOLD);
        day.setGravity(Gravity.CENTER);
        if (d == null && month == null) month = "";
        String m = d == null ? month : new SimpleDateFormat("LLL", L2).format(d);   // kurzer Monatsname
        // Dots are removed, the text is cut to four characters and upper-cased: "Sept." becomes
        // "SEPT".
        String trimmed = m.replace(".", "");
        TextView mon = Ui.text(a, (trimmed.length() > 4 ? trimmed.substring(0, 4) : trimmed).toUpperCase(L2),
            10, Ui.TEXT2, Ui.BOLD);
        mon.setGravity(Gravity.CENTER);
        box.addView(day);
        box.addView(mon);
        box.setPadding(0, Ui.dp(a, 4), 0, Ui.dp(a, 4));
        box.setMinimumWidth(Ui.dp(a, 46));
        return box;
    }

    // Aufklappbare Zeile eines Termins; n ist die Zahl fuer den
    // Chatraum-Chip.
    static View row(Activity a, P p, int n) {
        String bd = badge(p);
        boolean lauft = bd.startsWith("🟢");
        // Month-only entries get a null date plus the short month name of their mid-month key. If
        // the key cannot be parsed, the current month is used.
        View av = dateBox(a, p.start.isEmpty() ? null : parse(p.key),
            p.start.isEmpty() ? new SimpleDateFormat("LLL", L.locale())
                .format(parse(p.key) == null ? new Date() : parse(p.key)) : null, lauft);
        String meta = (bd.isEmpty() ? "" : bd + " · ") + p.city
            + (p.km >= 0 ? " · " + (p.km < 10 ? L.t("unter 10 km") : Math.round(p.km) + " km") : "");
        boolean erinnert = TermNotify.starred(a, p);
        String icons = (n > 0 ? "💬 " + n : "") + (erinnert ? (n > 0 ? "  " : "") + "★" : "");
        // Open state is stored under name and key. Because the key of an entry with days moves to
        // its next coming day, that open state does not carry over once a listed day has passed.
        return fold(a, "p|" + p.name + "|" + p.key, av, p.name, meta, icons, col -> {
            if (isFest(p))
                col.addView(Ui.text(a, festLabel(p), 12, Ui.PETROL_LIGHT, Ui.BOLD));
            col.addView(Ui.text(a, "📅 " + (p.days.length > 0 ? daysText(p, 6) : when(p)),
                13, p.start.isEmpty() ? Ui.TEXT3 : Ui.PETROL_LIGHT, Ui.MEDIUM),
                Ui.margins(Ui.lp(-1, -2), 0, Ui.dp(a, 2), 0, 0));
            col.addView(Ui.text(a, "📍 " + p.city + ", " + country(p.cc),
                13, Ui.TEXT2, Ui.REGULAR),
                Ui.margins(Ui.lp(-1, -2), 0, Ui.dp(a, 2), 0, 0));
            List<TextView> chips = new ArrayList<>();
            TextView room = Ui.chip(a, L.t("💬 Chatraum")
                + (n > 0 ? " (" + n + ")" : ""), n > 0);
            room.setOnClickListener(v -> TRoom.open(a, TRoom.prideId(p), p.name, when(p) + " · " + p.city));
            chips.add(room);
            if (!p.start.isEmpty()) {
                // The star state is read when the row is first opened. After that, the label
                // follows what toggleStar returns.
                TextView remind = Ui.chip(a,
                    (TermNotify.starred(a, p) ? "★ " : "⭐ ") + L.t(TermNotify.starred(a, p) ? "Gemerkt" : "Merken"),
                    TermNotify.starred(a, p));
                remind.setOnClickListener(v -> {
                    boolean nx = TermNotify.toggleStar(a, p);
                    remind.setText((nx ? "★ " : "⭐ ") + L.t(nx ? "Gemerkt" : "Merken"));
                    Ui.styleChip(remind, nx);
                });
                chips.add(remind);
                TextView cal = Ui.chip(a, L.t("📅 Kalender"), false);
                cal.setOnClickListener(v -> toCalendar(a, p));
                chips.add(cal);
            }
            if (p.url.startsWith("https://") || p.url.startsWith("http://")) {
                TextView site = Ui.chip(a, "🌐 " + L.t("Webseite"), false);
                site.setOnClickListener(v -> Links.open(a, p.url));
                chips.add(site);
            }
            col.addView(chipRow(a, chips),
                Ui.margins(Ui.lp(-1, -2), 0, Ui.dp(a, 8), 0, Ui.dp(a, 2)));
        }, () -> detail(a, p));
    }

    // Details als Dialog; Merken und Kalender nur bei festem Datum.
    static void detail(Activity a, P p) {
        AlertDialog.Builder b = new AlertDialog.Builder(a)
            .setTitle("🏳️‍🌈 " + p.name)
            .setMessage((p.days.length > 0 ? daysText(p, 99) : when(p)) + "\n"
                + p.city + ", " + country(p.cc) + "\n\n"
                + L.t("Termine von den Webseiten der Veranstalter, ohne Gewähr."))
            .setPositiveButton(p.start.isEmpty() ? L.t("Schließen")
                : (TermNotify.starred(a, p) ? "★ " + L.t("Nicht mehr merken") : "⭐ " + L.t("Merken")),
                p.start.isEmpty() ? null : (d, w) -> TermNotify.toggleStar(a, p));
        if (p.url.startsWith("https://") || p.url.startsWith("http://"))
            b.setNeutralButton(L.t("Webseite"), (d, w) -> Links.open(a, p.url));
        if (!p.start.isEmpty())
            b.setNegativeButton(L.t("📅 Kalender"), (d, w) -> toCalendar(a, p));
        b.show();
    }

    /**
     * All-day entry from midnight UTC of the first day to midnight after the last day. A one-day
     * event spans exactly 24 hours. For entries with days, only the next coming day (key) is
     * inserted.
     */
    private static void toCalendar(Activity a, P p) {
        try {
            SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
            iso.setTimeZone(TimeZone.getTimeZone("UTC"));
            // Mit days nur der kommende Tag (key)
            String s0 = p.days.length > 0 ? p.key : p.start;
            String e0 = p.days.length > 0 ? p.key : (p.end.isEmpty() ? p.start : p.end);
            long s = iso.parse(s0).getTime();
            long e = iso.parse(e0).getTime() + 24 * 3600 * 1000;
            Intent i = new Intent(Intent.ACTION_INSERT)
                .setData(CalendarContract.Events.CONTENT_URI)
                .putExtra(CalendarContract.Events.TITLE, p.name)
                .putExtra(CalendarContract.Events.EVENT_LOCATION, p.city + ", " + country(p.cc))
                .putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, true)
                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, s)
                .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, e);
            // Any URL starting with "http" goes into the event description.
            if (p.url.startsWith("http")) i.putExtra(CalendarContract.Events.DESCRIPTION, p.url);
            a.startActivity(i);
        } catch (Exception e) { Ui.toast(a, L.t("Keine Kalender-App gefunden")); }
    }
}
