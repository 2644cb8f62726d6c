package standin;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import static standin.Server.HOUR;
import static standin.Server.MIN;
import static standin.Server.dist;
import static standin.Server.err;
import static standin.Server.map;
import static standin.Server.now;
import static standin.Server.num;
import static standin.Server.obj;
import static standin.Server.ok;
import static standin.Server.str;
import static standin.Server.strings;
import static standin.Server.yes;

/**
 * Teil des Server-Stand-ins (siehe Server.java) für Orte und Treffen: Orte mit Check-in, Themen-
 * Chaträume, „Wer ist im Raum?“ (Töne, WLAN, Klang-Fingerabdruck), Anstoßen, Treffpunkt in der
 * Mitte, Community-Events mit Kalender-Link, Vorschläge und Lokal-Tipps, die Phishing-Liste aus
 * gemeldeten Hosts und der Datei-Abgleich gegen eine Liste bekannter Schadsoftware.
 */
final class Local {
    /** SHA-256 und MD5 der EICAR-Testdatei, die jeder Virenscanner als Schadsoftware meldet. */
    private static final Set<String> BAD = Set.of(
            "275a021bbfb6489e54d471899f7db9d1663fc695ec2fe2a2c4538aabf651fd0f", "44d88612fea8a8f36de82e1278abb02f");
    private final Server s;
    private final Map<String, Map<String, Object>> places = new LinkedHashMap<>();
    private final Map<String, Map<String, Long>> checkins = new HashMap<>();   // Ort → Kennung → bis
    private final Map<String, List<Map<String, Object>>> rooms = new HashMap<>();
    private final Map<Long, Object[]> tokens = new HashMap<>();                // Raum-Token → {Kennung, bis}
    private final Map<String, Long> heard = new HashMap<>();                   // Paar → wann gehört
    private final Map<String, Object[]> wlan = new HashMap<>();                // Kennung → {Hashes, wann}
    private final Map<String, Object[]> prints = new HashMap<>();              // Kennung → {k0, Muster, wann}
    private final Map<String, long[]> bumps = new HashMap<>();                 // Kennung → {bereit bis, Stoß, gemeldet}
    private final Map<String, Object[]> hits = new HashMap<>();                // Kennung → {Gegenüber, wann}
    private final Map<String, Long> grants = new HashMap<>();                  // Paar → sichtbar bis
    private final Map<String, Long> meetAsk = new HashMap<>();                 // "von|an" → wann
    private final Map<String, Map<String, Object>> events = new LinkedHashMap<>();
    private final Map<String, String> cal = new HashMap<>();                   // Link-Token → Kennung
    private final List<Object> suggestions = new ArrayList<>(), tips = new ArrayList<>();
    private final Map<String, Set<String>> phish = new HashMap<>();            // Host → Melder

    Local(Server s) { this.s = s; }

    private static String pair(String a, String b) { return a.compareTo(b) < 0 ? a + "|" + b : b + "|" + a; }

    private Map<String, Long> here(String place) {
        Map<String, Long> c = checkins.computeIfAbsent(place, k -> new HashMap<>());
        c.values().removeIf(t -> t < now());
        return c;
    }

    /** Angestoßen (20 Minuten) oder gerade am selben Ort eingecheckt: sehen sich auch unsichtbar. */
    boolean together(Server.User a, Server.User b) {
        if (grants.getOrDefault(pair(a.id, b.id), 0L) > now()) return true;
        for (String p : places.keySet()) if (here(p).containsKey(a.id) && here(p).containsKey(b.id)) return true;
        return false;
    }

    static String phishHash(String host) {
        return Server.hex(Server.sha256(("rangr-phish-v1:" + host).getBytes(StandardCharsets.UTF_8))).substring(0, 16);
    }

    /** Ohne Anmeldung: Phishing-Eimer und der Kalender-Link. */
    Server.Res open(Server.Req r) {
        if (r.is("GET /phish/b/*")) {
            List<Object> h = new ArrayList<>();
            for (String host : phish.keySet()) if (phishHash(host).startsWith(r.seg[2])) h.add(phishHash(host));
            return r.seg[2].matches("[0-9a-f]{2}") ? ok(obj("h", h)) : err(404, "kein Eimer");
        }
        if (r.is("GET /cal/*")) {
            Server.User u = s.live(cal.getOrDefault(r.seg[1].replace(".ics", ""), ""));
            if (u == null) return err(404, "Link gibt es nicht (mehr)");
            SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.ROOT);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            StringBuilder b = new StringBuilder("BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//standin//nahbar//DE\r\n");
            for (Map<String, Object> e : events.values()) {
                if (!((Set<?>) e.get("_go")).contains(u.id)) continue;
                b.append("BEGIN:VEVENT\r\nUID:").append(e.get("id")).append("@standin\r\nDTSTART:")
                        .append(f.format(new Date((long) e.get("start")))).append("\r\nDTEND:").append(f.format(new Date((long) e.get("end"))))
                        .append("\r\nSUMMARY:").append(ics(e.get("title"))).append("\r\nLOCATION:").append(ics(e.get("place")))
                        .append("\r\nEND:VEVENT\r\n");
            }
            return Server.raw(b.append("END:VCALENDAR\r\n").toString().getBytes(StandardCharsets.UTF_8), "text/calendar; charset=utf-8");
        }
        return null;
    }

    private static String ics(Object o) {
        return str(o).replace("\\", "\\\\").replace(",", "\\,").replace(";", "\\;").replace("\n", "\\n");
    }

    Server.Res route(Server.Req r) {
        Server.User me = r.me;
        if (r.is("POST /phish/report")) {
            String h = r.s("d").toLowerCase(Locale.ROOT);
            if (h.contains("://")) h = String.valueOf(URI.create(h).getHost());
            h = h.replaceFirst("[/:?#].*$", "");
            if (!h.contains(".")) return err(400, "kein Host");
            phish.computeIfAbsent(h, k -> new HashSet<>()).add(me.id);
            return ok(obj());
        }
        if (r.is("POST /scan")) {
            List<Object> bad = new ArrayList<>();
            for (String h : strings(r.j("h"))) if (BAD.contains(h.toLowerCase(Locale.ROOT))) bad.add(h);
            for (String h : strings(r.j("m"))) if (BAD.contains(h.toLowerCase(Locale.ROOT))) bad.add(h);
            return ok(obj("n", BAD.size(), "bad", bad));
        }
        if (r.is("POST /suggest")) {
            if (r.s("name").isEmpty() || strings(r.j("dates")).isEmpty()) return err(400, "Name und Datum fehlen");
            if (!r.s("url").matches("https://\\S+\\.\\S+")) return err(400, "Link zum Veranstalter fehlt");
            suggestions.add(obj("from", me.id, "at", now(), "what", r.json()));
            return ok(obj());
        }
        if (r.is("POST /venuetip")) {
            boolean neu = r.s("typ").equals("neu");
            if (neu ? r.s("name").isEmpty() : r.s("vid").isEmpty()) return err(400, neu ? "Name fehlt" : "Welches Lokal?");
            tips.add(obj("from", me.id, "at", now(), "what", r.json()));
            return ok(obj());
        }
        if (r.is("GET /places")) {
            List<Object> items = new ArrayList<>();
            for (Map<String, Object> p : places.values())
                if (me.id.equals(p.get("by"))) items.add(obj("id", p.get("id"), "n", p.get("n"), "here", here((String) p.get("id")).size()));
            return ok(obj("items", items));
        }
        if (r.is("POST /places")) {
            String n = r.s("n");
            if (n.length() < 2 || n.length() > 40) return err(400, "Name 2 bis 40 Zeichen");
            String id = Server.rnd(8);
            places.put(id, obj("id", id, "by", me.id, "n", n));
            return ok(obj("id", id, "n", n));
        }
        if (r.is("GET /place/*") || r.is("POST /place/*") || r.is("DELETE /place/*")) {
            Map<String, Object> p = places.get(r.seg[1]);
            if (p == null) return err(404, "Ort gibt es nicht");
            Map<String, Long> c = here(r.seg[1]);
            if (r.method.equals("DELETE")) {
                if (!me.id.equals(p.get("by"))) return err(403, "nicht dein Ort");
                places.remove(r.seg[1]);
                checkins.remove(r.seg[1]);
                return ok(obj());
            }
            if (r.method.equals("POST")) {
                if (yes(r.j("on"))) c.put(me.id, now() + 2 * HOUR);
                else c.remove(me.id);
                return ok(obj("until", c.getOrDefault(me.id, 0L)));
            }
            List<Object> items = new ArrayList<>();
            if (c.containsKey(me.id)) for (String id : c.keySet()) {
                Server.User u = s.live(id);
                if (u != null && u != me && !u.blocks.contains(me.id) && !me.blocks.contains(id)) items.add(obj("id", id));
            }
            return ok(obj("n", p.get("n"), "items", items, "until", c.getOrDefault(me.id, 0L), "count", c.size(),
                    "own", me.id.equals(p.get("by")) ? 1 : 0));
        }
        if (r.is("GET /trooms")) {
            List<Object> items = new ArrayList<>();
            for (String id : rooms.keySet()) {
                List<Map<String, Object>> l = troom(id);
                if (!l.isEmpty()) items.add(obj("id", id, "n", l.size(), "t", l.get(l.size() - 1).get("t")));
            }
            return ok(obj("items", items));
        }
        if (r.is("GET /troom/*") || r.is("POST /troom/*")) return troom(r, r.seg[1]);
        if (r.is("POST /room/token")) {
            long t;
            do t = Long.parseLong(Server.rnd(4), 16); while (tokens.containsKey(t));
            tokens.values().removeIf(o -> (long) o[1] < now());
            tokens.put(t, new Object[]{me.id, now() + 10 * MIN});
            return ok(obj("t", t, "now", now()));
        }
        if (r.is("POST /room/heard")) {
            for (Object t : Server.list(r.j("t"))) {
                Object[] o = tokens.get((long) num(t, -1));
                if (o != null && !o[0].equals(me.id)) heard.put(pair(me.id, (String) o[0]), now());
            }
            return ok(obj("items", mates(me)));
        }
        if (r.is("GET /room")) return ok(obj("items", mates(me)));
        if (r.is("POST /room/wlan")) { wlan.put(me.id, new Object[]{new HashSet<>(strings(r.j("h"))), now()}); return ok(obj()); }
        if (r.is("POST /room/fp")) {
            byte[] b = Base64.getDecoder().decode(r.s("b"));
            int[] v = new int[b.length / 2];
            for (int k = 0; k < v.length; k++) v[k] = (b[2 * k] & 0xFF) << 8 | b[2 * k + 1] & 0xFF;
            prints.put(me.id, new Object[]{(long) num(r.j("k0"), 0), v, now()});
            return ok(obj());
        }
        if (r.is("POST /room/bump")) return bump(r, me);
        if (r.is("GET /room/bump")) {
            Object[] h = hits.get(me.id);
            return ok(obj("hit", h != null && now() - (long) h[1] < 30_000 ? obj("id", h[0]) : null));
        }
        if (r.is("POST /meet/*")) return meet(me, s.live(r.seg[1]));
        if (r.is("GET /events")) {
            List<Object> items = new ArrayList<>();
            events.values().removeIf(e -> (long) e.get("end") < now());
            for (Map<String, Object> e : events.values()) items.add(event(e, me));
            return ok(obj("items", items));
        }
        if (r.is("POST /events")) {
            long start = (long) num(r.j("start"), 0), end = (long) num(r.j("end"), start + 2 * HOUR);
            if (r.s("title").isEmpty() || start <= 0 || end < start) return err(400, "Titel und Zeit fehlen");
            String id = Server.rnd(8);
            Map<String, Object> e = obj("id", id, "by", me.id, "title", r.s("title"), "place", r.s("place"), "start", start,
                    "end", end, "descr", r.s("descr"), "url", r.s("url"), "lat", r.j("lat") != null ? r.j("lat") : me.lat,
                    "lon", r.j("lon") != null ? r.j("lon") : me.lon, "_go", new HashSet<String>());
            events.put(id, e);
            return ok(event(e, me));
        }
        if (r.is("POST /event/*") || r.is("DELETE /event/*")) {
            Map<String, Object> e = events.get(r.seg[1]);
            if (e == null) return err(404, "Event gibt es nicht");
            @SuppressWarnings("unchecked") Set<String> go = (Set<String>) e.get("_go");
            if (r.method.equals("POST")) {
                if (yes(r.j("go"))) go.add(me.id);
                else go.remove(me.id);
                return ok(event(e, me));
            }
            if (!me.id.equals(e.get("by"))) return err(403, "nicht dein Event");
            events.remove(r.seg[1]);
            return ok(obj());
        }
        if (r.is("GET /cal") || r.is("POST /cal") || r.is("DELETE /cal")) {
            String tok = null;
            for (Map.Entry<String, String> e : cal.entrySet()) if (e.getValue().equals(me.id)) tok = e.getKey();
            if (!r.method.equals("GET") && tok != null) cal.remove(tok);
            if (!r.method.equals("GET")) tok = null;
            if (r.method.equals("POST")) cal.put(tok = Server.rnd(16), me.id);
            String url = tok == null ? null : r.base + "/cal/" + tok + ".ics";
            return ok(obj("url", url, "webcal", url == null ? null : url.replaceFirst("^https?", "webcal")));
        }
        return null;
    }

    private Map<String, Object> event(Map<String, Object> e, Server.User me) {
        Set<?> go = (Set<?>) e.get("_go");
        Object d = me.hasLoc() && e.get("lat") != null
                ? Math.round(dist(me.lat, me.lon, num(e.get("lat"), 0), num(e.get("lon"), 0)) / 100) / 10.0 : null;
        return obj("id", e.get("id"), "title", e.get("title"), "place", e.get("place"), "start", e.get("start"), "end", e.get("end"),
                "descr", e.get("descr"), "url", e.get("url"), "go", go.contains(me.id) ? 1 : 0, "n", go.size(),
                "mine", me.id.equals(e.get("by")), "d", d);
    }

    /** Nachrichten der letzten 24 Stunden, ohne verborgene. */
    private List<Map<String, Object>> troom(String id) {
        List<Map<String, Object>> l = rooms.computeIfAbsent(id, k -> new ArrayList<>());
        l.removeIf(m -> (long) m.get("t") < now() - 24 * HOUR || s.live((String) m.get("u")) == null);
        List<Map<String, Object>> out = new ArrayList<>(l);
        out.removeIf(m -> ((Set<?>) m.get("_rep")).size() >= 3);
        return out;
    }

    private Map<String, Object> view(Map<String, Object> m, Server.User me) {
        return obj("id", m.get("id"), "u", m.get("u"), "n", s.users.get((String) m.get("u")).name(), "x", m.get("x"), "t", m.get("t"),
                "mine", me.id.equals(m.get("u")) ? 1 : null, "rep", ((Set<?>) m.get("_rep")).contains(me.id) ? 1 : null);
    }

    private Server.Res troom(Server.Req r, String id) {
        // Räume zu Prides (p), Lokalen (v) und Events (e) entstehen beim ersten Besuch.
        if (!id.matches("[pv][0-9a-f]{16}") && !(id.startsWith("e") && events.containsKey(id.substring(1)))) return err(404, "Raum gibt es nicht");
        Server.User me = r.me;
        List<Map<String, Object>> all = rooms.computeIfAbsent(id, k -> new ArrayList<>()), live = troom(id);
        if (r.method.equals("GET")) {
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> m : live) if (!me.blocks.contains((String) m.get("u"))) out.add(view(m, me));
            return ok(obj("msgs", out));
        }
        String x = r.s("x");
        if (r.json().containsKey("x")) {
            if (x.isEmpty() || x.length() > 500) return err(400, "Nachricht leer oder zu lang");
            Map<String, Object> m = obj("id", Server.rnd(8), "u", me.id, "x", x, "t", now(), "_rep", new HashSet<String>());
            all.add(m);
            return ok(obj("msg", view(m, me)));
        }
        String target = r.json().containsKey("del") ? r.s("del") : r.s("rep");
        for (Map<String, Object> m : all) {
            if (!m.get("id").equals(target)) continue;
            if (r.json().containsKey("del")) {
                if (!me.id.equals(m.get("u"))) return err(403, "nicht deine Nachricht");
                all.remove(m);
                return ok(obj());
            }
            @SuppressWarnings("unchecked") Set<String> rep = (Set<String>) m.get("_rep");
            rep.add(me.id);
            // Ab drei Meldungen verschwindet die Nachricht für alle.
            return ok(obj("hidden", rep.size() >= 3));
        }
        return err(404, "Nachricht gibt es nicht");
    }

    /** Wer ist mit mir im Raum: Ton gehört, dasselbe WLAN oder derselbe Klang (je 10 Minuten). */
    private List<Object> mates(Server.User me) {
        List<Object> items = new ArrayList<>();
        for (Server.User u : s.users.values()) {
            if (u == me || u.gone || u.blocks.contains(me.id) || me.blocks.contains(u.id)) continue;
            boolean ok = heard.getOrDefault(pair(me.id, u.id), 0L) > now() - 10 * MIN || sameWlan(me.id, u.id) || sameSound(me.id, u.id);
            if (ok) items.add(obj("id", u.id));
        }
        return items;
    }

    private boolean sameWlan(String a, String b) {
        Object[] x = wlan.get(a), y = wlan.get(b);
        if (x == null || y == null || (long) x[1] < now() - 10 * MIN || (long) y[1] < now() - 10 * MIN) return false;
        Set<?> p = (Set<?>) x[0], q = (Set<?>) y[0];
        int shared = 0;
        for (Object h : p) if (q.contains(h)) shared++;
        return shared > 0 && shared * 2 >= Math.min(p.size(), q.size());
    }

    /** Zwei Klang-Fingerabdrücke auf derselben 100-ms-Zeitachse: genug Schritte fast gleich. */
    private boolean sameSound(String a, String b) {
        Object[] x = prints.get(a), y = prints.get(b);
        if (x == null || y == null || (long) x[2] < now() - 10 * MIN || (long) y[2] < now() - 10 * MIN) return false;
        long ka = (long) x[0], kb = (long) y[0];
        int[] va = (int[]) x[1], vb = (int[]) y[1];
        int both = 0, same = 0;
        for (long k = Math.max(ka, kb); k < Math.min(ka + va.length, kb + vb.length); k++) {
            int p = va[(int) (k - ka)], q = vb[(int) (k - kb)];
            if (p == 0 || q == 0) continue;
            both++;
            if (Integer.bitCount(p ^ q) <= 3) same++;
        }
        return both >= 30 && same >= both * 0.7;
    }

    /** Zwei Stöße innerhalb von 1,5 Sekunden bei zwei bereiten Geräten sind ein Treffer. */
    private Server.Res bump(Server.Req r, Server.User me) {
        long[] b = bumps.computeIfAbsent(me.id, k -> new long[3]);
        if (r.json().containsKey("arm")) { b[0] = now() + 2 * MIN; return ok(obj()); }
        b[1] = now() - (long) num(r.j("ago"), 0);
        b[2] = now();
        List<String> cand = new ArrayList<>();
        bumps.forEach((id, o) -> {
            Server.User u = s.live(id);
            if (u != null && u != me && o[0] > now() && now() - o[2] < 10_000 && Math.abs(o[1] - b[1]) <= 1500
                    && !u.blocks.contains(me.id) && !me.blocks.contains(id)) cand.add(id);
        });
        if (cand.size() > 1) return ok(obj("amb", 1));
        if (cand.isEmpty()) return ok(obj());
        String o = cand.get(0);
        hits.put(me.id, new Object[]{o, now()});
        hits.put(o, new Object[]{me.id, now()});
        grants.put(pair(me.id, o), now() + 20 * MIN);
        b[2] = bumps.get(o)[2] = 0;
        return ok(obj("hit", obj("id", o)));
    }

    private Server.Res meet(Server.User me, Server.User p) {
        if (p == null || p == me || p.blocks.contains(me.id)) return err(404, "unbekannt");
        if (!me.hasLoc()) return ok(obj("state", "noloc", "me", false));
        meetAsk.put(me.id + "|" + p.id, now());
        // Erst wenn beide innerhalb einer halben Stunde gefragt haben, gibt es den Vorschlag.
        if (now() - meetAsk.getOrDefault(p.id + "|" + me.id, 0L) > 30 * MIN) return ok(obj("state", "wait"));
        if (!p.hasLoc()) return ok(obj("state", "noloc", "me", true));
        // Mitte auf etwa 500 m gerundet: keiner erfährt den genauen Standort des anderen.
        double step = 0.0045, lat = Math.round((me.lat + p.lat) / 2 / step) * step;
        double ls = step / Math.max(0.2, Math.cos(Math.toRadians(lat))), lon = Math.round((me.lon + p.lon) / 2 / ls) * ls;
        lat = Math.round(lat * 1e5) / 1e5;
        lon = Math.round(lon * 1e5) / 1e5;
        List<Object[]> near = new ArrayList<>();
        for (Object o : s.outside.venues()) {
            Map<String, Object> v = map(o);
            double d = dist(lat, lon, num(v.get("lat"), 0), num(v.get("lon"), 0));
            if (d <= 1500) near.add(new Object[]{d, v});
        }
        near.sort((x, y) -> Double.compare((double) x[0], (double) y[0]));
        List<Object> places = new ArrayList<>();
        for (Object[] n : near.subList(0, Math.min(8, near.size()))) {
            Map<String, Object> v = map(n[1]);
            places.add(obj("k", v.get("kind"), "n", v.get("name"), "d", Math.round((double) n[0]), "lat", v.get("lat"), "lon", v.get("lon")));
        }
        return ok(obj("state", "ok", "lat", lat, "lon", lon, "d", Math.round(dist(me.lat, me.lon, lat, lon) / 100) / 10.0, "places", places));
    }
}
