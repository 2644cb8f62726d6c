/*
 * Serves an HTTP API from memory on the JDK's com.sun.net.httpserver. Each exchange's body is read
 * in full and wrapped in a Req, then handled while holding this server's monitor: paths under /v1/
 * go to api and all other paths go to outside.route; a thrown Bad becomes a JSON error carrying
 * its code, any other exception becomes 500, and a null result becomes 404. Inside api, a client
 * first gets a single-use nonce from POST /hello, which expires after five minutes, then signs
 * "nahbar-login-v1:" plus that nonce with a P-256 key for POST /login, which returns a bearer
 * token bound to one device. auth attaches the account and device when a token is sent, and
 * account, social and local then get the request in that order. GET /inbox long-polls with wait()
 * on the same monitor, and put and drop call notifyAll so that waiting polls wake when a packet is
 * queued or a device is removed.
 */
package standin;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in für den Server der App (Basis …/v1) und die Dienste draußen, die sie ruft: Termin- und
 * Lokal-Feed, Telegram-Bot-API, Konto-Verknüpfung. Ein kleiner HTTP-Server auf dem
 * com.sun.net.httpserver des JDK, alles im Speicher, ohne Android-Klassen. Die App wird per
 * Systemeigenschaft auf ihn gerichtet: nahbar.api (…/v1), nahbar.events (…/app/events.json),
 * nahbar.venues (…/app/venues.json), nahbar.telegram (…/telegram).
 * Start von Hand: {@code java -cp target/classes standin.Server 8080}.
 * Hier: Anmeldung, Konten, Profile und Fotos, Geräte, Postfach (/relay, /inbox) und was am Konto
 * hängt; Social.java: Leute untereinander; Local.java: Orte, Räume, Termine, Listen;
 * Outside.java: die Dienste draußen.
 */
public final class Server {
    static final long MIN = 60_000L, HOUR = 3_600_000L;
    private static final byte[] X509_P256 = unhex("3059301306072a8648ce3d020106082a8648ce3d030107034200");
    private static final SecureRandom RNG = new SecureRandom();
    private static final String[][] POSES = {
            {"daumen", "Daumen hoch neben dem Gesicht"}, {"peace", "Peace-Zeichen mit der linken Hand"},
            {"ohr", "Eine Hand ans Ohr legen"}, {"kinn", "Faust unters Kinn"}};

    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "standin-http");
        t.setDaemon(true);
        return t;
    });
    final Map<String, User> users = new HashMap<>();
    private final Map<String, Dev> tokens = new HashMap<>();
    private final Map<String, Long> nonces = new HashMap<>();
    private final Map<String, String> handles = new HashMap<>();
    private final Map<String, Object[]> backups = new HashMap<>();   // Slot → {Besitzer, Bytes, bis}
    final Map<String, Object[]> consents = new HashMap<>();  // Verknüpfung → {Konto, bis}
    private final Map<String, Integer> rtcStats = new HashMap<>();
    private final List<Object> crashes = new ArrayList<>();
    private Map<String, Object> release;
    private long seq;
    final Social social = new Social(this);
    final Local local = new Local(this);
    final Outside outside = new Outside(this);

    /** Ein Konto, angelegt beim ersten Anmelden mit seinem Schlüssel. */
    static final class User {
        final String id;
        final byte[] pub;
        Map<String, Object> profile;
        boolean visible = true, stealth, gone;
        Set<String> allow = new HashSet<>(), blocks = new HashSet<>();
        final Set<String> contacts = new HashSet<>(), friends = new HashSet<>(), asked = new HashSet<>();
        final Set<String> revoked = new HashSet<>();
        final Map<String, Dev> devs = new LinkedHashMap<>();
        byte[] photo, thumb, selfie;
        final TreeMap<Integer, byte[][]> photos = new TreeMap<>();
        final Map<String, TreeMap<Integer, byte[][]>> albums = new HashMap<>();
        Double lat, lon;
        long seen, locAt, poseAt;
        String locDev = "", handle = "", google, googleName, vstate = "none", vreason = "", pose;

        User(String id, byte[] pub) { this.id = id; this.pub = pub; }

        String name() { return profile == null ? "" : str(profile.get("n")); }
        boolean verified() { return vstate.equals("verified"); }
        boolean hasLoc() { return lat != null && System.currentTimeMillis() - locAt < 24 * HOUR; }
    }

    /** Ein Gerät eines Kontos mit seinem Postfach. */
    static final class Dev {
        final String id;
        final User user;
        String name = "", kind = "", bh = "";
        boolean mb;
        long seen;
        int polls;
        final ArrayDeque<Object[]> queue = new ArrayDeque<>();  // {Nummer, Paket}

        Dev(String id, User user) { this.id = id; this.user = user; }
    }

    /** Eine Anfrage: Methode, Pfadteile nach /v1, Abfrage, Körper, Konto und Gerät. */
    static final class Req {
        final String method, path, base;
        final String[] seg;
        final Map<String, String> q = new HashMap<>();
        final byte[] body;
        final Headers h;
        User me;
        Dev dev;
        private Map<String, Object> json;

        Req(HttpExchange x, byte[] body) {
            method = x.getRequestMethod();
            path = x.getRequestURI().getRawPath();
            h = x.getRequestHeaders();
            this.body = body;
            base = "http://" + h.getFirst("Host") + "/v1";
            seg = (path.startsWith("/v1/") ? path.substring(4) : path.substring(1)).split("/");
            String raw = x.getRequestURI().getRawQuery();
            if (raw != null) for (String kv : raw.split("&")) {
                int e = kv.indexOf('=');
                q.put(dec(e < 0 ? kv : kv.substring(0, e)), e < 0 ? "" : dec(kv.substring(e + 1)));
            }
        }

        private static String dec(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }

        /** "GET /profile/*": Methode und Pfadteile, * passt auf jeden Teil. */
        boolean is(String pattern) {
            String[] p = pattern.split(" ", 2), ps = p[1].substring(1).split("/");
            if (!p[0].equals(method) || ps.length != seg.length) return false;
            for (int k = 0; k < ps.length; k++) if (!ps[k].equals("*") && !ps[k].equals(seg[k])) return false;
            return true;
        }

        Map<String, Object> json() {
            if (json == null) {
                String s = new String(body, StandardCharsets.UTF_8).trim();
                Object o;
                try { o = s.isEmpty() ? new LinkedHashMap<>() : Json.parse(s); }
                catch (RuntimeException e) { throw new Bad(400, "JSON kaputt"); }
                if (!(o instanceof Map)) throw new Bad(400, "JSON-Objekt erwartet");
                json = map(o);
            }
            return json;
        }

        Object j(String k) { return json().get(k); }
        String s(String k) { return str(j(k)).trim(); }
        int qi(String k) { try { return Integer.parseInt(q.getOrDefault(k, "0")); } catch (NumberFormatException e) { return 0; } }
    }

    /** Antwort: Code, Körper, Typ und Kopfzeilen. */
    static final class Res {
        final int code;
        final byte[] body;
        final String type;
        final Map<String, String> hdr = new HashMap<>();

        Res(int code, byte[] body, String type) { this.code = code; this.body = body; this.type = type; }
    }

    /** Abbruch mit Code und Grund. */
    static final class Bad extends RuntimeException {
        final int code;
        Bad(int code, String msg) { super(msg); this.code = code; }
    }

    private Server(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(port), 0);
        http.setExecutor(pool);
        http.createContext("/", this::serve);
        release = readRelease();
        http.start();
    }

    /** Startet den Server; Port 0 = irgendein freier. */
    public static Server start(int port) {
        try { return new Server(port); } catch (IOException e) { throw new UncheckedIOException(e); }
    }

    public int port() { return http.getAddress().getPort(); }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) {
        Server s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Server-Stand-in: http://127.0.0.1:" + s.port() + "/v1 (Feeds unter /app, Telegram unter /telegram)");
    }

    private void serve(HttpExchange x) throws IOException {
        Res res;
        try (InputStream in = x.getRequestBody()) {
            Req r = new Req(x, in.readAllBytes());
            synchronized (this) {
                res = r.path.startsWith("/v1/") ? api(r) : outside.route(r);
            }
        } catch (Bad e) {
            res = err(e.code, e.getMessage());
        } catch (Exception e) {
            res = err(500, String.valueOf(e));
        }
        if (res == null) res = err(404, "unbekannt");
        res.hdr.forEach((k, v) -> x.getResponseHeaders().set(k, v));
        if (res.type != null) x.getResponseHeaders().set("Content-Type", res.type);
        boolean empty = res.body == null || res.body.length == 0;
        x.sendResponseHeaders(res.code, empty ? -1 : res.body.length);
        if (!empty) try (OutputStream o = x.getResponseBody()) { o.write(res.body); }
        x.close();
    }

    // --- Antworten und Helfer ----------------------------------------------------------

    static Res ok(Object json) { return new Res(200, Json.write(json).getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8"); }
    static Res err(int code, String why) {
        return new Res(code, Json.write(obj("error", why)).getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }
    static Res raw(byte[] b, String type) { return new Res(200, b, type); }
    static Res redirect(String to) { Res r = new Res(302, null, null); r.hdr.put("Location", to); return r; }

    /** Mit ETag; passt If-None-Match, kommt 304 ohne Körper. */
    static Res tagged(Req r, byte[] b, String type) {
        String tag = "\"" + hex(sha256(b)).substring(0, 20) + "\"";
        Res res = tag.equals(r.h.getFirst("If-None-Match")) ? new Res(304, null, null) : raw(b, type);
        res.hdr.put("ETag", tag);
        return res;
    }

    /** Objekt aus Schlüssel-Wert-Paaren; null-Werte bleiben weg. */
    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int k = 0; k + 1 < kv.length; k += 2) if (kv[k + 1] != null) m.put((String) kv[k], kv[k + 1]);
        return m;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Object o) { return o instanceof Map ? (Map<String, Object>) o : null; }
    @SuppressWarnings("unchecked")
    static List<Object> list(Object o) { return o instanceof List ? (List<Object>) o : new ArrayList<>(); }
    static String str(Object o) { return o == null ? "" : o instanceof Double ? Json.write(o) : o.toString(); }
    static double num(Object o, double def) { return o instanceof Number ? ((Number) o).doubleValue() : def; }
    static boolean yes(Object o) { return Boolean.TRUE.equals(o) || o instanceof Number && ((Number) o).intValue() != 0; }
    static List<String> strings(Object o) { List<String> l = new ArrayList<>(); for (Object v : list(o)) l.add(str(v)); return l; }

    static long now() { return System.currentTimeMillis(); }
    static String rnd(int bytes) { byte[] b = new byte[bytes]; RNG.nextBytes(b); return hex(b); }
    static int rndInt(int bound) { return RNG.nextInt(bound); }
    static String hex(byte[] b) { StringBuilder s = new StringBuilder(); for (byte x : b) s.append(String.format("%02x", x)); return s.toString(); }
    static byte[] unhex(String s) {
        byte[] r = new byte[s.length() / 2];
        for (int k = 0; k < r.length; k++) r[k] = (byte) Integer.parseInt(s.substring(2 * k, 2 * k + 2), 16);
        return r;
    }
    static byte[] sha256(byte[] b) {
        try { return MessageDigest.getInstance("SHA-256").digest(b); } catch (GeneralSecurityException e) { throw new IllegalStateException(e); }
    }
    static String sha8(byte[] b) { return hex(sha256(b)).substring(0, 8); }

    /** Abstand in Metern (Haversine). */
    static double dist(double lat1, double lon1, double lat2, double lon2) {
        double p = Math.toRadians(lat2 - lat1), l = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(p / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(l / 2), 2);
        return 6_371_000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** Lebendes Konto zu einer Kennung, sonst null. */
    User live(String id) { User u = users.get(id); return u == null || u.gone ? null : u; }

    boolean online(User u) {
        for (Dev d : u.devs.values()) if (d.polls > 0) return true;
        return now() - u.seen < 2 * MIN;
    }

    /** Steht t in der Nähe-Liste von v? Sichtbar, nicht versteckt, nicht blockiert. */
    static boolean listed(User v, User t) {
        return !t.blocks.contains(v.id) && !v.blocks.contains(t.id) && t.visible && (!t.stealth || t.allow.contains(v.id));
    }

    /** Darf v (null = ohne Anmeldung) Profil und Fotos von t sehen? */
    boolean sees(User v, User t) {
        if (v == t) return true;
        if (v != null && t.blocks.contains(v.id)) return false;
        if (t.visible && (!t.stealth || v != null && t.allow.contains(v.id))) return true;
        return v != null && (t.contacts.contains(v.id) || t.friends.contains(v.id) || local.together(v, t));
    }

    /** Der Stand der App-Ausgabe aus dem Manifest; POST /app setzt einen neuen. */
    private static Map<String, Object> readRelease() {
        try {
            String m = Files.readString(Path.of("src/main/AndroidManifest.xml"));
            Matcher vc = Pattern.compile("versionCode=\"(\\d+)\"").matcher(m), vn = Pattern.compile("versionName=\"([^\"]*)\"").matcher(m);
            if (vc.find() && vn.find()) return obj("vc", Long.parseLong(vc.group(1)), "vn", vn.group(1), "changes", new ArrayList<>());
        } catch (IOException ignored) { }
        return obj("vc", 0, "vn", "", "changes", new ArrayList<>());
    }

    // --- Die API unter /v1 ----------------------------------------------------------

    private Res api(Req r) throws Exception {
        if (r.is("POST /hello")) {
            String n = rnd(16);
            nonces.values().removeIf(t -> t < now());
            nonces.put(n, now() + 5 * MIN);
            return ok(obj("nonce", n));
        }
        if (r.is("POST /login")) return login(r);
        if (r.is("POST /bye")) return bye(r);
        if (r.is("GET /backup/*")) {
            Object[] b = backups.get(r.seg[1]);
            return b == null || (long) b[2] < now() ? err(404, "kein Paket") : raw((byte[]) b[1], "application/octet-stream");
        }
        if (r.is("GET /app")) return ok(release);
        if (r.is("POST /app")) { release = r.json(); return ok(release); }
        if (r.is("POST /crash")) {
            if (r.s("trace").isEmpty()) return err(400, "trace fehlt");
            crashes.add(r.json());
            return ok(obj());
        }
        if (r.is("GET /google/consent")) return outside.consent(r);
        Res x = local.open(r);
        if (x != null) return x;
        auth(r);
        if (r.is("GET /profile/*")) return profile(r, r.seg[1]);
        if (r.is("GET /photo/*")) return photo(r, r.seg[1]);
        if (r.is("GET /handle/*")) {
            User u = live(handles.getOrDefault(r.seg[1].toLowerCase(Locale.ROOT), ""));
            return u == null || !sees(r.me, u) ? err(404, "unbekannt") : ok(obj("id", u.id));
        }
        // Kein STUN/TURN hier: Host-Kandidaten reichen auf einer Maschine.
        if (r.is("GET /rtc")) return ok(obj("ice", new ArrayList<>()));
        if (r.me == null) return err(401, "nicht angemeldet");
        x = account(r);
        if (x == null) x = social.route(r);
        if (x == null) x = local.route(r);
        return x != null ? x : err(404, "unbekannt: " + r.method + " " + r.path);
    }

    /** Token prüfen, wenn eins mitkommt; ein falsches gibt 401. */
    private void auth(Req r) {
        String a = r.h.getFirst("Authorization");
        if (a == null) return;
        Dev d = tokens.get(a.replaceFirst("^Bearer ", ""));
        if (d == null || d.user.gone) throw new Bad(401, "nicht angemeldet");
        r.dev = d;
        r.me = d.user;
        d.seen = d.user.seen = now();
    }

    private Res login(Req r) {
        Long until = nonces.remove(r.s("nonce"));
        if (until == null || until < now()) return err(401, "Nonce unbekannt");
        byte[] pub;
        try {
            pub = Base64.getDecoder().decode(r.s("pub"));
            Signature v = Signature.getInstance("SHA256withECDSA");
            v.initVerify(KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(concat(X509_P256, pub))));
            v.update(("nahbar-login-v1:" + r.s("nonce")).getBytes(StandardCharsets.UTF_8));
            if (pub.length != 65 || !v.verify(Base64.getDecoder().decode(r.s("sig")))) return err(401, "Signatur falsch");
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return err(401, "Signatur falsch");
        }
        String id = hex(Arrays.copyOf(sha256(pub), 8)), dev = r.s("dev");
        if (!dev.matches("[0-9a-f]{16}")) return err(400, "Gerät fehlt");
        User u = users.get(id);
        if (u != null && u.gone) return err(410, "Konto gelöscht");
        if (u == null) users.put(id, u = new User(id, pub));
        if (u.revoked.contains(dev)) return err(403, "Gerät abgemeldet");
        Dev d = u.devs.get(dev);
        if (d == null) u.devs.put(dev, d = new Dev(dev, u));
        d.name = r.s("dn");
        d.kind = r.s("dk");
        d.bh = r.s("bh");
        d.seen = u.seen = now();
        String tok = rnd(24);
        tokens.put(tok, d);
        return ok(obj("id", id, "token", tok));
    }

    private Res bye(Req r) {
        User u = users.get(r.s("id"));
        Dev d = u == null ? null : u.devs.get(r.s("dev"));
        if (d == null) return ok(obj());
        if (!r.s("s").matches("[0-9a-f]{64}") || !hex(sha256(unhex(r.s("s")))).equals(d.bh)) return err(403, "Geheimnis falsch");
        drop(d, false);
        return ok(obj());
    }

    /** Gerät austragen; abgemeldet darf es sich nicht wieder anmelden. */
    private void drop(Dev d, boolean revoke) {
        d.user.devs.remove(d.id);
        tokens.values().removeIf(t -> t == d);
        if (revoke) d.user.revoked.add(d.id);
        if (d.user.locDev.equals(d.id)) d.user.locDev = "";
        notifyAll();
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    private Res profile(Req r, String id) {
        User u = users.get(id);
        if (u != null && u.gone) return err(410, "Konto gelöscht");
        if (u == null || u.profile == null || !sees(r.me, u)) return err(404, "kein Profil");
        Map<String, Object> p = new LinkedHashMap<>(u.profile);
        p.put("k", Base64.getEncoder().encodeToString(u.pub));
        p.put("p", u.photo != null ? 1 : 0);
        p.put("vf", u.verified() ? 1 : 0);
        p.put("sp", social.spam(u) ? 1 : 0);
        p.put("ec", social.ec(u, r.me));
        p.put("ps", photoList(u));
        List<Object> al = new ArrayList<>();
        for (Object o : list(u.profile.get("al"))) {
            Map<String, Object> a = new LinkedHashMap<>(map(o));
            List<Object> ph = new ArrayList<>();
            TreeMap<Integer, byte[][]> fotos = albumOpen(u, str(a.get("i"))) ? u.albums.get(str(a.get("i"))) : null;
            if (fotos != null) fotos.forEach((n, b) -> ph.add(obj("n", n, "h", sha8(b[0]))));
            a.put("ph", ph);
            al.add(a);
        }
        if (u.profile.containsKey("al")) p.put("al", al);
        return tagged(r, Json.write(obj("profile", p)).getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    private static boolean albumOpen(User u, String a) {
        for (Object o : list(u.profile == null ? null : u.profile.get("al")))
            if (a.equals(str(map(o).get("i"))) && yes(map(o).get("o"))) return true;
        return false;
    }

    private static List<Object> photoList(User u) {
        List<Object> ps = new ArrayList<>();
        u.photos.forEach((n, b) -> ps.add(obj("n", n, "h", sha8(b[0]))));
        return ps;
    }

    private Res photo(Req r, String id) {
        User u = users.get(id);
        if (u != null && u.gone) return err(410, "Konto gelöscht");
        if (u == null || !sees(r.me, u)) return err(404, "kein Foto");
        String a = r.q.get("a");
        int n = r.qi("n");
        byte[][] pic = a != null ? (albumOpen(u, a) && u.albums.containsKey(a) ? u.albums.get(a).get(n) : null)
                : n > 0 ? u.photos.get(n) : new byte[][]{u.photo, u.thumb};
        byte[] b = pic == null ? null : "1".equals(r.q.get("t")) && pic[1] != null ? pic[1] : pic[0];
        return b == null ? err(404, "kein Foto") : tagged(r, b, "image/jpeg");
    }

    private static byte[] jpeg(Req r) {
        if (r.body.length < 4 || (r.body[0] & 0xFF) != 0xFF || (r.body[1] & 0xFF) != 0xD8) throw new Bad(400, "kein JPEG");
        if (r.body.length > 8 << 20) throw new Bad(413, "zu groß");
        return r.body;
    }

    /** Alles, was am eigenen Konto und seinen Geräten hängt. */
    private Res account(Req r) throws InterruptedException {
        User u = r.me;
        if (r.is("PUT /me")) {
            if (map(r.j("profile")) == null) return err(400, "Profil fehlt");
            u.profile = map(r.j("profile"));
            u.visible = !Boolean.FALSE.equals(r.j("visible"));
            u.stealth = yes(r.j("stealth"));
            u.allow = new HashSet<>(strings(r.j("allow")));
            return ok(obj());
        }
        if (r.is("PUT /me/visible")) { u.visible = yes(r.j("visible")); return ok(obj()); }
        if (r.is("PUT /me/photo")) {
            if ("1".equals(r.q.get("t"))) u.thumb = jpeg(r);
            else { u.photo = jpeg(r); u.thumb = null; }
            return ok(obj());
        }
        if (r.is("DELETE /me/photo")) { u.photo = u.thumb = null; return ok(obj()); }
        if (r.is("PUT /blocks")) { u.blocks = new HashSet<>(strings(r.j("ids"))); return ok(obj()); }
        if (r.is("POST /me/location")) {
            // Nur das Standort-Gerät meldet, wenn eins gewählt ist.
            if (u.locDev.isEmpty() || u.locDev.equals(r.dev.id)) {
                u.lat = num(r.j("lat"), 0);
                u.lon = num(r.j("lon"), 0);
                u.locAt = now();
            }
            return ok(obj());
        }
        if (r.is("GET /nearby")) return nearby(u);
        if (r.is("POST /gone")) {
            List<Object> gone = new ArrayList<>();
            for (String id : strings(r.j("ids"))) if (users.containsKey(id) && users.get(id).gone) gone.add(id);
            return ok(obj("gone", gone));
        }
        if (r.is("GET /devices")) {
            List<Object> items = new ArrayList<>();
            for (Dev d : u.devs.values())
                items.add(obj("dev", d.id, "n", d.name, "k", d.kind, "me", d == r.dev ? 1 : 0, "on", d.polls > 0 ? 1 : 0,
                        "seen", d.seen, "mb", d.mb ? 1 : 0, "old", d.kind.isEmpty() ? 1 : 0));
            return ok(obj("items", items, "loc", u.locDev));
        }
        if (r.is("DELETE /devices/*")) {
            Dev d = u.devs.get(r.seg[1]);
            if (d == null) return err(404, "Gerät unbekannt");
            drop(d, true);
            return ok(obj());
        }
        if (r.is("PUT /devloc")) {
            String d = r.s("dev");
            if (!d.isEmpty() && !u.devs.containsKey(d)) return err(404, "Gerät unbekannt");
            u.locDev = d;
            return ok(obj());
        }
        if (r.is("POST /relay")) return relay(r);
        if (r.is("GET /inbox")) return inbox(r);
        if (r.is("GET /relay/*")) {
            for (Object[] e : r.dev.queue) if (String.valueOf(e[0]).equals(r.seg[1])) return raw((byte[]) e[1], "application/octet-stream");
            return err(404, "nicht da");
        }
        if (r.is("POST /rtcstat")) { rtcStats.merge(r.s("r") + "|" + r.s("w"), 1, Integer::sum); return ok(obj()); }
        if (r.is("POST /google/begin")) {
            String s = rnd(16);
            consents.put(s, new Object[]{u, now() + 10 * MIN});
            return ok(obj("url", r.base + "/google/consent?s=" + s));
        }
        if (r.is("GET /me/google")) return ok(obj("linked", u.google != null, "email", u.google, "name", u.googleName));
        if (r.is("DELETE /me/google")) { u.google = u.googleName = null; return ok(obj()); }
        if (r.is("GET /verify")) {
            // Die Prüfung: ein lesbares Selfie neben einem Profilfoto genügt dem Stand-in.
            if (u.vstate.equals("pending")) {
                u.vstate = u.photo != null ? "verified" : "rejected";
                u.vreason = u.photo != null ? "" : "Kein Profilfoto zum Vergleichen";
            }
            return ok(obj("state", u.vstate, "reason", u.vreason));
        }
        if (r.is("POST /verify/start")) {
            if (u.photo == null) return err(409, "Erst ein Profilfoto hochladen");
            String[] p = POSES[rndInt(POSES.length)];
            u.pose = p[0];
            u.poseAt = now();
            return ok(obj("pose", p[0], "text", p[1]));
        }
        if (r.is("PUT /verify")) {
            if (u.pose == null || !u.pose.equals(r.q.get("pose")) || now() - u.poseAt > 10 * MIN) return err(409, "Geste abgelaufen");
            u.selfie = jpeg(r);
            u.pose = null;
            u.vstate = "pending";
            u.vreason = "";
            return ok(obj());
        }
        if (r.is("DELETE /verify")) { u.vstate = "none"; u.vreason = ""; u.selfie = null; return ok(obj()); }
        if (r.is("GET /me/handle")) return ok(obj("h", u.handle));
        if (r.is("PUT /me/handle")) {
            String h = r.s("h");
            if (!h.isEmpty() && !h.matches("[A-Za-z][A-Za-z0-9_-]{2,23}")) return err(400, "Name nicht erlaubt");
            String key = h.toLowerCase(Locale.ROOT), owner = handles.get(key);
            if (owner != null && !owner.equals(u.id)) return err(409, "vergeben");
            handles.remove(u.handle.toLowerCase(Locale.ROOT));
            if (!h.isEmpty()) handles.put(key, u.id);
            u.handle = h;
            return ok(obj("h", h));
        }
        if (r.is("GET /me/photos")) return ok(obj("ps", photoList(u)));
        if (r.is("PUT /me/photos/*") || r.is("DELETE /me/photos/*")) {
            int n = Integer.parseInt(r.seg[2]);
            if (n < 1 || n > 5) return err(400, "Platz 1 bis 5");
            if (r.method.equals("DELETE")) u.photos.remove(n);
            else if ("1".equals(r.q.get("t")) && u.photos.containsKey(n)) u.photos.get(n)[1] = jpeg(r);
            else u.photos.put(n, new byte[][]{jpeg(r), null});
            return ok(obj("ps", photoList(u)));
        }
        if (r.is("PUT /me/albums/*/*") || r.is("DELETE /me/albums/*/*") || r.is("DELETE /me/albums/*")) {
            String a = r.seg[2];
            int n = r.seg.length > 3 ? Integer.parseInt(r.seg[3]) : 0;
            if (!a.matches("[0-9a-f]{8}") || r.seg.length > 3 && (n < 1 || n > 20)) return err(400, "Album oder Nummer falsch");
            TreeMap<Integer, byte[][]> al = u.albums.get(a);
            if (r.method.equals("PUT")) {
                if (al == null && u.albums.size() >= 10) return err(409, "zu viele Alben");
                if (al == null) u.albums.put(a, al = new TreeMap<>());
                if ("1".equals(r.q.get("t")) && al.containsKey(n)) al.get(n)[1] = jpeg(r);
                else al.put(n, new byte[][]{jpeg(r), null});
            } else if (n == 0) u.albums.remove(a);
            else if (al != null) al.remove(n);
            List<Object> list = new ArrayList<>();
            u.albums.forEach((id, f) -> {
                List<Object> ph = new ArrayList<>();
                f.forEach((k, b) -> ph.add(obj("n", k, "h", sha8(b[0]))));
                list.add(obj("i", id, "ph", ph));
            });
            return ok(obj("al", list));
        }
        if (r.is("PUT /backup/*")) {
            if (!r.seg[1].matches("[0-9a-f]{32}")) return err(400, "Fach falsch");
            if (r.body.length == 0 || r.body.length > 20 << 20) return err(413, "Größe falsch");
            Object[] b = backups.get(r.seg[1]);
            if (b != null && !b[0].equals(u.id) && (long) b[2] > now()) return err(409, "Fach belegt");
            backups.put(r.seg[1], new Object[]{u.id, r.body, now() + HOUR});
            return ok(obj());
        }
        if (r.is("DELETE /backup/*")) {
            Object[] b = backups.get(r.seg[1]);
            if (b == null) return err(404, "kein Paket");
            if (!b[0].equals(u.id)) return err(403, "nicht deins");
            backups.remove(r.seg[1]);
            return ok(obj());
        }
        if (r.is("POST /me/mailbox")) { r.dev.mb = yes(r.j("on")); return ok(obj()); }
        if (r.is("DELETE /me")) {
            u.gone = true;
            u.profile = null;
            u.photo = u.thumb = u.selfie = null;
            u.photos.clear();
            u.albums.clear();
            handles.remove(u.handle.toLowerCase(Locale.ROOT));
            for (Dev d : new ArrayList<>(u.devs.values())) drop(d, false);
            return ok(obj());
        }
        return null;
    }

    private Res nearby(User me) {
        List<Object[]> found = new ArrayList<>();
        if (me.hasLoc()) for (User u : users.values()) {
            if (u == me || u.gone || u.profile == null || !u.hasLoc() || !listed(me, u)) continue;
            found.add(new Object[]{dist(me.lat, me.lon, u.lat, u.lon), u});
        }
        found.sort((a, b) -> Double.compare((double) a[0], (double) b[0]));
        List<Object> items = new ArrayList<>();
        for (Object[] f : found.subList(0, Math.min(200, found.size()))) {
            User u = (User) f[1];
            items.add(obj("id", u.id, "d", Math.round((double) f[0]), "seen", u.seen, "online", online(u),
                    "rev", u.profile.get("r"), "g", u.google != null ? 1 : 0, "vf", u.verified() ? 1 : 0,
                    "sp", social.spam(u) ? 1 : 0));
        }
        return ok(obj("noLocation", !me.hasLoc(), "items", items));
    }

    private Res relay(Req r) {
        String to = r.q.getOrDefault("to", ""), dv = r.q.get("dev");
        if (r.body.length < 104 || r.body[0] != 1) return err(400, "kein Paket");
        if (r.body.length > 60 << 20) return err(413, "zu groß");
        if (dv != null) {
            // Spiegeln an ein eigenes Gerät.
            if (!to.equals(r.me.id)) return err(403, "nur an eigene Geräte");
            Dev d = r.me.devs.get(dv);
            if (d == null) return err(404, "Gerät unbekannt");
            if (d == r.dev) return err(400, "eigenes Gerät");
            put(d, r.body);
            return ok(obj());
        }
        User t = users.get(to);
        if (t == null) return err(404, "unbekannt");
        if (t.gone) return err(410, "Konto gelöscht");
        if (t == r.me) return err(400, "an sich selbst");
        if ("1".equals(r.q.get("live")) && t.devs.values().stream().noneMatch(d -> d.polls > 0)) return err(409, "nicht online");
        // Wer blockiert ist, merkt es nicht: angenommen, aber nicht zugestellt.
        if (t.blocks.contains(r.me.id)) return ok(obj());
        r.me.contacts.add(t.id);
        t.contacts.add(r.me.id);
        for (Dev d : t.devs.values()) put(d, r.body);
        return ok(obj());
    }

    private void put(Dev d, byte[] p) {
        d.queue.add(new Object[]{++seq, p});
        notifyAll();
    }

    /** Langes Warten auf Post; ack= quittiert alles bis zu dieser Nummer. */
    private Res inbox(Req r) throws InterruptedException {
        Dev d = r.dev;
        long ack;
        try { ack = Long.parseLong(r.q.getOrDefault("ack", "0")); } catch (NumberFormatException e) { ack = 0; }
        long a = ack;
        d.queue.removeIf(e -> (long) e[0] <= a);
        long end = now() + Math.min(85, Math.max(0, r.qi("wait"))) * 1000L;
        d.polls++;
        try {
            while (d.queue.isEmpty() && now() < end && d.user.devs.get(d.id) == d) wait(Math.max(1, end - now()));
        } finally {
            d.polls--;
        }
        List<Object> msgs = new ArrayList<>();
        for (Object[] e : d.queue) {
            if (msgs.size() >= 100) break;
            byte[] p = (byte[]) e[1];
            msgs.add(p.length <= 48 << 10 ? obj("id", e[0], "p", Base64.getEncoder().encodeToString(p)) : obj("id", e[0], "size", p.length));
        }
        return ok(obj("msgs", msgs));
    }
}
