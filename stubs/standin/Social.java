package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static standin.Server.err;
import static standin.Server.now;
import static standin.Server.num;
import static standin.Server.obj;
import static standin.Server.ok;
import static standin.Server.strings;
import static standin.Server.yes;

/**
 * Teil des Server-Stand-ins (siehe Server.java) für das, was Leute untereinander tun: Freunde und
 * Anfragen, Antworten über Freunde (/fq), Bewertungen, Vorstellungen, Besuche, Likes über ihre
 * Token, Echtheits-Stimmen, Meldungen und Link-Spam.
 */
final class Social {
    private final Server s;
    private final Map<String, List<Map<String, Object>>> answers = new HashMap<>();        // über wen → {a,k,text,st,reply}
    private final Map<String, Map<String, Map<String, Object>>> ratings = new HashMap<>(); // über wen → von wem → {s,tags}
    private final List<Map<String, Object>> intros = new ArrayList<>();
    private final Map<String, Map<String, long[]>> visits = new HashMap<>();              // wer → Besucher → {Zeit, Anzahl}
    private final Map<String, Long> visitsSeen = new HashMap<>();
    private final Map<String, Set<String>> likes = new HashMap<>();                       // Token → Kennungen
    private final Map<String, Map<String, int[]>> votes = new HashMap<>();                // über wen → von wem → {Stimme, nah}
    private final Map<String, Map<String, Set<String>>> links = new HashMap<>();          // Absender → Link-Hash → Melder
    private final List<Object> reports = new ArrayList<>();

    Social(Server s) { this.s = s; }

    /** Als Spam gilt, wer mehreren Leuten denselben Link geschickt hat. */
    boolean spam(Server.User u) {
        for (Set<String> by : links.getOrDefault(u.id, Map.of()).values()) if (by.size() >= 2) return true;
        return false;
    }

    /** Echtheit: Stimmen nach einem Treffen und von verifizierten Profilen zählen doppelt. */
    Map<String, Object> ec(Server.User t, Server.User viewer) {
        int up = 0, down = 0, un = 0;
        double wu = t.verified() ? 2 : 0, wd = 0;
        Map<String, int[]> vs = votes.getOrDefault(t.id, Map.of());
        for (Map.Entry<String, int[]> e : vs.entrySet()) {
            Server.User v = s.live(e.getKey());
            if (v == null) continue;
            double w = 1 + e.getValue()[1] + (v.verified() ? 1 : 0);
            if (e.getValue()[0] > 0) { up++; wu += w; un += e.getValue()[1]; }
            else { down++; wd += w; }
        }
        int[] mine = viewer == null ? null : vs.get(viewer.id);
        return obj("u", up, "d", down, "s", Math.round(100 * (wu + 1) / (wu + wd + 2)), "me", mine == null ? 0 : mine[0],
                "un", un, "sp", spam(t) ? 1 : 0, "mn", mine == null ? 0 : mine[1]);
    }

    private static String rel(Server.User me, Server.User u) {
        return me.friends.contains(u.id) ? "friends" : me.asked.contains(u.id) ? "sent" : u.asked.contains(me.id) ? "incoming" : "none";
    }

    private static Object prof(Server.User u, String k) { return u.profile == null ? null : u.profile.get(k); }

    private String name(String id) { Server.User u = s.users.get(id); return u == null ? "" : u.name(); }

    Server.Res route(Server.Req r) {
        Server.User me = r.me;
        if (r.is("GET /friends")) {
            List<Object> fr = new ArrayList<>(), in = new ArrayList<>(), out = new ArrayList<>();
            for (Server.User u : s.users.values()) {
                if (u.gone || u == me) continue;
                String rel = rel(me, u);
                (rel.equals("friends") ? fr : rel.equals("incoming") ? in : rel.equals("sent") ? out : new ArrayList<>()).add(obj("id", u.id));
            }
            return ok(obj("friends", fr, "incoming", in, "outgoing", out));
        }
        if (r.is("GET /intros")) {
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> i : intros) {
                String a = (String) i.get("a"), b = (String) i.get("b");
                if (me.id.equals(i.get("by"))) {
                    out.add(obj("id", i.get("id"), "mine", true, "oka", i.get("oka"), "okb", i.get("okb"), "na", name(a), "nb", name(b)));
                } else if (me.id.equals(a) || me.id.equals(b)) {
                    Server.User o = s.live(me.id.equals(a) ? b : a);
                    if (o == null) continue;
                    Object mine = i.get(me.id.equals(a) ? "oka" : "okb"), theirs = i.get(me.id.equals(a) ? "okb" : "oka");
                    out.add(obj("id", i.get("id"), "mine", false, "me", mine, "note", i.get("note"), "nby", name((String) i.get("by")),
                            "o", obj("n", o.name(), "a", prof(o, "a"), "b", prof(o, "b")), "other", o.id,
                            "them", mine.equals(1) && theirs.equals(1)));
                }
            }
            return ok(obj("intros", out));
        }
        if (r.is("POST /intro")) {
            String a = r.s("a"), b = r.s("b");
            if (a.equals(b) || !me.friends.contains(a) || !me.friends.contains(b)) return err(403, "Nur zwei eigene Freunde");
            for (Map<String, Object> i : intros)
                if (i.get("a").equals(a) && i.get("b").equals(b) || i.get("a").equals(b) && i.get("b").equals(a)) return err(409, "schon vorgestellt");
            intros.add(obj("id", Server.rnd(8), "by", me.id, "a", a, "b", b, "note", r.s("note"), "oka", 0, "okb", 0));
            return ok(obj());
        }
        if (r.is("POST /intro/*")) {
            for (Map<String, Object> i : intros) {
                if (!i.get("id").equals(r.seg[1]) || !me.id.equals(i.get("a")) && !me.id.equals(i.get("b"))) continue;
                i.put(me.id.equals(i.get("a")) ? "oka" : "okb", yes(r.j("ok")) ? 1 : 2);
                boolean both = i.get("oka").equals(1) && i.get("okb").equals(1);
                Server.User a = s.live((String) i.get("a")), b = s.live((String) i.get("b"));
                // Beide dabei: Profile füreinander offen, sie können sich schreiben.
                if (both && a != null && b != null) { a.contacts.add(b.id); b.contacts.add(a.id); }
                return ok(obj("both", both));
            }
            return err(404, "keine Vorstellung");
        }
        if (r.is("POST /likes")) {
            for (String t : strings(r.j("off"))) if (likes.containsKey(t)) likes.get(t).remove(me.id);
            List<Object> m = new ArrayList<>();
            // Ein Token bilden nur die zwei, die sich den Sitzungsschlüssel teilen.
            for (String t : strings(r.j("on"))) {
                if (!t.matches("[0-9a-f]{40}")) continue;
                Set<String> by = likes.computeIfAbsent(t, k -> new HashSet<>());
                by.add(me.id);
                if (by.size() > 1) m.add(t);
            }
            return ok(obj("m", m));
        }
        if (r.is("GET /visits")) {
            if (!me.visible) return ok(obj("hidden", true, "items", new ArrayList<>(), "fresh", 0));
            long seen = visitsSeen.getOrDefault(me.id, 0L);
            List<Map.Entry<String, long[]>> vs = new ArrayList<>(visits.getOrDefault(me.id, Map.of()).entrySet());
            vs.removeIf(e -> e.getValue()[0] < now() - 7 * 24 * Server.HOUR || s.live(e.getKey()) == null || me.blocks.contains(e.getKey()));
            vs.sort((a, b) -> Long.compare(b.getValue()[0], a.getValue()[0]));
            List<Object> items = new ArrayList<>();
            int fresh = 0;
            for (Map.Entry<String, long[]> e : vs) {
                boolean nw = e.getValue()[0] > seen;
                if (nw) fresh++;
                items.add(obj("id", e.getKey(), "n", e.getValue()[1], "ts", e.getValue()[0], "nw", nw ? 1 : 0));
            }
            return ok(obj("hidden", false, "items", items, "fresh", fresh));
        }
        if (r.is("PUT /visits")) {
            if (yes(r.j("seen"))) visitsSeen.put(me.id, now());
            return ok(obj());
        }
        if (r.seg.length != 2) return null;
        Server.User u = s.live(r.seg[1]);
        // Ab hier geht es um eine andere Person: r.seg[1].
        if (r.is("POST /report/*")) {
            if (s.users.get(r.seg[1]) == null) return err(404, "unbekannt");
            if (r.s("r").isEmpty()) return err(400, "Grund fehlt");
            reports.add(obj("from", me.id, "about", r.seg[1], "r", r.s("r"), "t", r.s("t"), "m", r.j("m"), "ts", now()));
            return ok(obj());
        }
        if (r.is("POST /links/*")) {
            Map<String, Set<String>> h = links.computeIfAbsent(r.seg[1], k -> new HashMap<>());
            for (String x : strings(r.j("h"))) if (x.matches("[0-9a-f]{32}")) h.computeIfAbsent(x, k -> new HashSet<>()).add(me.id);
            return ok(obj());
        }
        if (!r.is("GET /fq/*") && !r.is("PUT /fq/*") && !r.is("POST /fqmod/*") && !r.is("PUT /rate/*")
                && !r.is("POST /friend/*") && !r.is("DELETE /friend/*") && !r.is("POST /visit/*") && !r.is("PUT /vouch/*")) return null;
        if (u == null || u == me && !r.is("GET /fq/*") || !r.method.equals("DELETE") && !s.sees(me, u)) return err(404, "unbekannt");
        if (r.is("GET /fq/*")) {
            List<Object> items = new ArrayList<>();
            for (Map<String, Object> it : answers.getOrDefault(u.id, List.of()))
                if (u == me || it.get("st").equals(1) || me.id.equals(it.get("a"))) items.add(it);
            Map<String, Map<String, Object>> rs = ratings.getOrDefault(u.id, Map.of());
            double sum = 0;
            Map<String, Object> tags = new LinkedHashMap<>();
            for (Map<String, Object> x : rs.values()) {
                sum += num(x.get("s"), 0);
                for (String t : strings(x.get("tags"))) tags.merge(t, 1, (p, q) -> (int) p + 1);
            }
            // Erst ab zwei Bewertungen gibt es einen Schnitt.
            boolean shown = rs.size() >= 2;
            return ok(obj("friend", rel(me, u), "items", items, "mine", rs.get(me.id),
                    "rating", obj("avg", shown ? sum / rs.size() : 0, "n", rs.size(), "tags", shown ? tags : obj())));
        }
        if (r.is("POST /friend/*")) {
            if (me.blocks.contains(u.id)) return err(403, "blockiert");
            if (u.asked.remove(me.id)) { me.friends.add(u.id); u.friends.add(me.id); }
            else if (!me.friends.contains(u.id)) me.asked.add(u.id);
            return ok(obj("st", rel(me, u)));
        }
        if (r.is("DELETE /friend/*")) {
            me.friends.remove(u.id); u.friends.remove(me.id); me.asked.remove(u.id); u.asked.remove(me.id);
            // Mit der Freundschaft gehen die Antworten und Bewertungen übereinander.
            answers.getOrDefault(u.id, new ArrayList<>()).removeIf(it -> me.id.equals(it.get("a")));
            answers.getOrDefault(me.id, new ArrayList<>()).removeIf(it -> u.id.equals(it.get("a")));
            ratings.getOrDefault(u.id, new HashMap<>()).remove(me.id);
            ratings.getOrDefault(me.id, new HashMap<>()).remove(u.id);
            return ok(obj());
        }
        if (r.is("POST /visit/*")) {
            // Wer unsichtbar ist, hinterlässt keine Spur.
            if (me.visible) {
                long[] v = visits.computeIfAbsent(u.id, k -> new HashMap<>()).computeIfAbsent(me.id, k -> new long[2]);
                v[0] = now();
                v[1]++;
            }
            return ok(obj());
        }
        if (r.is("PUT /vouch/*")) {
            int v = (int) num(r.j("v"), 0);
            if (v < -1 || v > 1) return err(400, "Stimme -1, 0 oder 1");
            Map<String, int[]> vs = votes.computeIfAbsent(u.id, k -> new HashMap<>());
            if (v == 0) vs.remove(me.id);
            else vs.put(me.id, new int[]{v, yes(r.j("n")) ? 1 : 0});
            return ok(ec(u, me));
        }
        if (r.is("POST /fqmod/*")) {
            // Ich entscheide über eine Antwort, die u über mich geschrieben hat.
            for (Map<String, Object> it : answers.getOrDefault(me.id, List.of())) {
                if (!u.id.equals(it.get("a")) || !r.s("k").equals(it.get("k"))) continue;
                if (yes(r.j("del"))) answers.get(me.id).remove(it);
                else {
                    if (r.json().containsKey("show")) it.put("st", yes(r.j("show")) ? 1 : 2);
                    if (r.json().containsKey("reply")) it.put("reply", r.s("reply"));
                }
                return ok(obj());
            }
            return err(404, "keine Antwort");
        }
        if (!me.friends.contains(u.id)) return err(403, "Nur unter Freunden");
        if (r.is("PUT /fq/*")) {
            String k = r.s("k"), text = r.s("text");
            if (k.isEmpty() || text.length() > 240) return err(400, "Frage oder Text falsch");
            List<Map<String, Object>> l = answers.computeIfAbsent(u.id, x -> new ArrayList<>());
            l.removeIf(it -> me.id.equals(it.get("a")) && k.equals(it.get("k")));
            // Neu oder geändert: wartet wieder auf Freigabe.
            if (!text.isEmpty()) l.add(obj("a", me.id, "k", k, "text", text, "st", 0, "reply", ""));
            return ok(obj());
        }
        int st = (int) num(r.j("s"), 0);
        List<String> tags = strings(r.j("tags"));
        if (st < 0 || st > 5 || tags.size() > 3) return err(400, "Sterne 1 bis 5, höchstens 3 Merkmale");
        Map<String, Map<String, Object>> rs = ratings.computeIfAbsent(u.id, x -> new HashMap<>());
        if (st == 0) rs.remove(me.id);
        else rs.put(me.id, obj("s", st, "tags", tags));
        return ok(obj());
    }
}
