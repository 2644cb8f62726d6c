/*
 * Validates a raw addon package in one pass and returns a populated Addon or throws Bad with a
 * short code naming the failed check. check first walks ZIP local headers into a name-to-bytes
 * map, then removes the manifest and its signature and parses the manifest with the embedded Json
 * reader. It verifies the signature against a key from KEYS, reads typed fields through str and
 * num, and confirms that every remaining file has an allowed path (okPath) and a SHA-256 hash
 * matching the manifest. Size limits depend on the declared typ.
 */
package de.brivoto.nahbar;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Prüft ein .nahbar-Paket: ZIP gut geformt (nur ungepackte Einträge), ein freigegebener
 * Signierschlüssel, die ECDSA-Signatur über das Manifest, der Hash jeder Datei, strenge Pfade
 * und Größengrenzen.
 */
public final class AddonCheck {
    private AddonCheck() {}

    /**
     * The code is the only detail exposed; wrapped exceptions are replaced by a code, not chained.
     */
    public static final class Bad extends Exception {
        public final String code;
        Bad(String code) { super(code); this.code = code; }
    }

    /** Freigegebene öffentliche Schlüssel, fest eingebaut. */
    public static final java.util.Map<String, String> KEYS = new java.util.HashMap<>();
    static {
        // The manifest's "key" field selects an entry here by id; an unlisted id fails with "key".
        KEYS.put("a1", "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEs7DwXO6+dJyKfs6IpgDLj1HACjJOyVd7QNINd93jrTr9rvUt5KXYJ4j+Iq05O0iaQHuBZvt2fqmVGiQSkGSQQA==");
    }

    /**
     * Highest addon API this app accepts; a manifest with a larger api is rejected.
     */
    public static final int API = 1;
    /**
     * Caps on the summed file bytes, chosen by typ: "spiel" uses MAX_SPIEL, "daten" uses
     * MAX_DATEN.
     */
    public static final long MAX_SPIEL = 2 * 1024 * 1024L;
    public static final long MAX_DATEN = 20 * 1024 * 1024L;
    /**
     * Counts content files only; manifest.json and manifest.sig come on top.
     */
    public static final int MAX_FILES = 200;
    /**
     * One to four lowercase segments joined by "/", each starting with a letter or digit and at
     * most 64 characters long.
     */
    private static final java.util.regex.Pattern PATH =
        java.util.regex.Pattern.compile("^[a-z0-9][a-z0-9._-]{0,63}(/[a-z0-9][a-z0-9._-]{0,63}){0,3}$");
    /**
     * Ids are 3 to 32 characters: lowercase letters, digits and hyphens, not starting with a
     * hyphen.
     */
    private static final java.util.regex.Pattern ID =
        java.util.regex.Pattern.compile("^[a-z0-9][a-z0-9-]{2,31}$");
    private static final String[] EXT = {"html", "css", "js", "json", "webp", "png", "svg", "wasm", "txt", "woff2"};

    public static final class Addon {
        public String id;
        public int vc;
        public String vn;
        public String typ;
        public int appMin;
        public int api;
        /**
         * Lowercase hex SHA-256 of the whole package bytes, not of a single file.
         */
        public String hash;
        public Map<String, Object> manifest;
        public String einstieg;
        public final Map<String, byte[]> files = new LinkedHashMap<>();
        /**
         * Raw package length, whereas the size limits are checked against the sum of file
         * contents.
         */
        public long size;
    }

    public static Addon check(byte[] data, int appVc) throws Bad {
        // Thirty bytes is the fixed length of one ZIP local header, so anything shorter cannot
        // hold an entry.
        if (data == null || data.length < 30 || data.length > 22_020_096L) throw new Bad("size");
        Map<String, byte[]> files = new LinkedHashMap<>();
        int pos = 0;
        // Lokale Einträge, bis zum Zentralverzeichnis.
        while (pos + 30 <= data.length && u32(data, pos) == 0x04034b50L) {
            int flags = u16(data, pos + 6);
            int method = u16(data, pos + 8);
            long csize = u32(data, pos + 18);
            long usize = u32(data, pos + 22);
            int nlen = u16(data, pos + 26);
            int xlen = u16(data, pos + 28);
            // Rejects encrypted entries (bit 0), entries using a trailing data descriptor (bit 3)
            // and any compression, so the stored bytes are the file itself.
            if ((flags & 0x9) != 0 || method != 0 || csize != usize) throw new Bad("zip");
            // Computed as long so that large header values cannot overflow int before the bounds
            // check.
            long dataStart = (long) pos + 30 + nlen + xlen;
            long dataEnd = dataStart + csize;
            if (dataEnd > data.length) throw new Bad("zip");
            String name = new String(data, pos + 30, nlen, java.nio.charset.StandardCharsets.UTF_8);
            // A repeated entry name would otherwise overwrite earlier content.
            if (files.containsKey(name)) throw new Bad("dup");
            // Dateien plus Manifest und Signatur.
            if (files.size() >= MAX_FILES + 2) throw new Bad("count");
            byte[] payload = new byte[(int) csize];
            System.arraycopy(data, (int) dataStart, payload, 0, (int) csize);
            files.put(name, payload);
            pos = (int) dataEnd;
        }
        // After the entries, only the end of the data or a central directory header signature is
        // accepted.
        if (pos != data.length && !(pos + 4 <= data.length && u32(data, pos) == 0x02014b50L)) throw new Bad("zip");

        byte[] manifestBytes = files.remove(MANIFEST);
        byte[] sig = files.remove("manifest.sig");
        if (manifestBytes == null || sig == null) throw new Bad("manifest");
        Object parsed;
        try {
            // Any parser exception, including malformed escapes, becomes "manifest".
            parsed = new Json(new String(manifestBytes, java.nio.charset.StandardCharsets.UTF_8)).value();
        } catch (Exception e) { throw new Bad("manifest"); }
        if (!(parsed instanceof Map)) throw new Bad("manifest");
        Map<String, Object> m = cast(parsed);
        // A missing or non-numeric fmt comes back from num as -1, which fails here.
        if (num(m.get("fmt")) != 1) throw new Bad("fmt");

        String keyB64 = KEYS.get(str(m.get("key")));
        if (keyB64 == null) throw new Bad("key");
        try {
            java.security.PublicKey pub = java.security.KeyFactory.getInstance("EC")
                .generatePublic(new java.security.spec.X509EncodedKeySpec(Base64.getDecoder().decode(keyB64)));
            java.security.Signature s = java.security.Signature.getInstance("SHA256withECDSA");
            s.initVerify(pub);
            s.update(manifestBytes);
            // The signature covers the exact manifest bytes; its file list then binds every file
            // hash.
            if (!s.verify(sig)) throw new Bad("sig");
        } catch (Bad e) { throw e; } catch (Exception e) { throw new Bad("sig"); }

        Addon addon = new Addon();
        addon.manifest = m;
        addon.id = str(m.get("id"));
        addon.vc = (int) num(m.get("vc"));
        addon.vn = str(m.get("vn"));
        addon.typ = str(m.get("typ"));
        addon.appMin = (int) num(m.get("app_min"));
        addon.api = (int) num(m.get("api"));
        addon.einstieg = str(m.get("einstieg"));
        // Missing numeric fields read as -1, so an absent vc fails here, while an absent app_min
        // or api reads as -1 and passes the checks below.
        if (addon.id == null || !ID.matcher(addon.id).matches() || addon.vc < 1 || addon.vn == null) throw new Bad("id");
        if (!"spiel".equals(addon.typ) && !"daten".equals(addon.typ)) throw new Bad("typ");
        if (addon.api > API) throw new Bad("api");
        if (addon.appMin > appVc) throw new Bad("app");

        Object declared = m.get("dateien");
        // The declared file count must equal the actual count, so no extra or missing files slip
        // through.
        if (!(declared instanceof Map) || ((Map<?, ?>) declared).size() != files.size() || files.size() > MAX_FILES)
            throw new Bad("dateien");

        long total = 0;
        try {
            // digest() resets the instance, so a single MessageDigest serves every file and then
            // the whole package.
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            for (Map.Entry<String, byte[]> f : files.entrySet()) {
                if (!okPath(f.getKey())) throw new Bad("pfad");
                Object want = ((Map<?, ?>) declared).get(f.getKey());
                // Manifest hashes must be lowercase hex, the form hex produces.
                if (!(want instanceof String) || !hex(sha.digest(f.getValue())).equals(want)) throw new Bad("hash");
                total += f.getValue().length;
                addon.files.put(f.getKey(), f.getValue());
            }
            addon.hash = hex(sha.digest(data));
        } catch (Bad b) { throw b; } catch (Exception e) { throw new Bad("hash"); }
        if (total > ("spiel".equals(addon.typ) ? MAX_SPIEL : MAX_DATEN)) throw new Bad("size");
        // groesse must equal the summed content bytes exactly; a missing value reads as -1 and
        // always fails.
        if (num(m.get("groesse")) != total) throw new Bad("size");
        addon.size = data.length;
        // Ein Spiel braucht eine vorhandene HTML-Einstiegsdatei.
        if ("spiel".equals(addon.typ) && (addon.einstieg == null || !addon.einstieg.endsWith(".html")
            || !addon.files.containsKey(addon.einstieg))) throw new Bad("einstieg");
        return addon;
    }

    /**
     * Pattern match, no "..", and an extension from EXT; for example "img/logo.png" passes, while
     * "Logo.png" or "run.sh" fail.
     */
    static boolean okPath(String path) {
        if (path == null || !PATH.matcher(path).matches() || path.contains("..")) return false;
        int dot = path.lastIndexOf('.');
        if (dot < 0) return false;
        String ext = path.substring(dot + 1);
        for (String e : EXT) if (e.equals(ext)) return true;
        return false;
    }

    /** Text aus einem lokalisierten Feld: gewünschte Sprache, dann en, dann de, sonst leer. */
    public static String text(Map<String, Object> manifest, String field, String lang) {
        // A plain string field is returned as is, whatever lang is requested.
        Object v = manifest.get(field);
        if (v instanceof String) return (String) v;
        if (v instanceof Map) {
            Map<?, ?> m = (Map<?, ?>) v;
            for (String k : new String[]{lang, "en", "de"}) {
                Object t = m.get(k);
                if (t instanceof String) return (String) t;
            }
        }
        return "";
    }

    private static final String MANIFEST = "manifest.json";
    static String str(Object o) { return o instanceof String ? (String) o : null; }
    @SuppressWarnings("unchecked") private static Map<String, Object> cast(Object o) { return (Map<String, Object>) o; }
    /**
     * Integral doubles such as 5.0 become 5; fractions, strings and missing values all map to -1.
     */
    static long num(Object o) {
        if (o instanceof Long) return (Long) o;
        if (o instanceof Double) { double d = (Double) o; return d == Math.floor(d) ? (long) d : -1; }
        return -1;
    }

    /**
     * Little-endian, as ZIP headers store it.
     */
    static int u16(byte[] d, int at) { return (d[at] & 0xFF) | ((d[at + 1] & 0xFF) << 8); }
    static long u32(byte[] d, int at) { return (u16(d, at) | ((long) u16(d, at + 2) << 16)); }
    /**
     * Lowercase, two digits per byte, including a leading zero: byte 0x0a yields "0a".
     */
    public static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (byte x : b) { sb.append(Character.forDigit((x >> 4) & 0xF, 16)); sb.append(Character.forDigit(x & 0xF, 16)); }
        return sb.toString();
    }

    /** Winziger JSON-Leser. Zu tiefe Verschachtelung oder zwei gleiche
     * Schlüssel sind ein harter Fehler. */
    public static final class Json {
        private final String s;
        private int p;
        private int depth;
        public Json(String s) { this.s = s; }
        /**
         * Trailing non-whitespace after the top-level value is an error.
         */
        public Object value() { Object v = val(); ws(); if (p != s.length()) throw new IllegalArgumentException("trailing"); return v; }

        private void ws() { while (p < s.length() && " \t\r\n".indexOf(s.charAt(p)) >= 0) p++; }
        private Object val() {
            ws();
            if (p >= s.length()) throw new IllegalArgumentException("eof");
            char c = s.charAt(p);
            if (c == '{') {
                // Objects and arrays share one counter; a seventeenth nesting level fails with
                // "deep".
                if (++depth > 16) throw new IllegalArgumentException("deep");
                p++;
                Map<String, Object> m = new LinkedHashMap<>();
                ws();
                if (peek('}')) { p++; depth--; return m; }
                while (true) {
                    ws();
                    String k = string(); ws(); expect(':');
                    if (m.containsKey(k)) throw new IllegalArgumentException("dupkey");
                    m.put(k, val()); ws();
                    if (peek(',')) { p++; continue; }
                    break;
                }
                expect('}'); depth--; return m;
            }
            if (c == '[') {
                if (++depth > 16) throw new IllegalArgumentException("deep");
                p++;
                List<Object> a = new ArrayList<>();
                ws();
                if (peek(']')) { p++; depth--; return a; }
                while (true) { a.add(val()); ws(); if (peek(',')) { p++; continue; } break; }
                expect(']'); depth--; return a;
            }
            if (c == '"') return string();
            if (s.startsWith("true", p)) { p += 4; return Boolean.TRUE; }
            if (s.startsWith("false", p)) { p += 5; return Boolean.FALSE; }
            if (s.startsWith("null", p)) { p += 4; return null; }
            // Zahl: bis 15 Ziffern ganzzahlig als Long, sonst als Double.
            int start = p;
            while (p < s.length() && "+-0123456789.eE".indexOf(s.charAt(p)) >= 0) p++;
            String num = s.substring(start, p);
            if (num.isEmpty()) throw new IllegalArgumentException("bad");
            // Up to 15 digits with an optional minus sign parse as Long; "1.0", "+5" or "1e3" go
            // through parseDouble and later num.
            if (num.matches("-?\\d{1,15}")) return Long.parseLong(num);
            return Double.parseDouble(num);
        }
        private boolean peek(char c) { return p < s.length() && s.charAt(p) == c; }
        private void expect(char c) { if (!peek(c)) throw new IllegalArgumentException("expect " + c); p++; }
        private String string() {
            expect('"');
            StringBuilder b = new StringBuilder();
            while (p < s.length()) {
                char c = s.charAt(p++);
                if (c == '"') return b.toString();
                if (c == '\\') {
                    char e = s.charAt(p++);
                    switch (e) {
                        case '"': b.append('"'); break;
                        case '\\': b.append('\\'); break;
                        case '/': b.append('/'); break;
                        case 'n': b.append('\n'); break;
                        case 't': b.append('\t'); break;
                        case 'r': b.append('\r'); break;
                        case 'b': b.append('\b'); break;
                        case 'f': b.append('\f'); break;
                        case 'u':
                            // Reads exactly four hex digits; a short or invalid sequence throws,
                            // and check turns that into "manifest".
                            b.append((char) Integer.parseInt(s.substring(p, p + 4), 16));
                            p += 4;
                            break;
                        // Unknown escapes keep the character, so "\q" becomes "q".
                        default: b.append(e);
                    }
                } else {
                    // Unmaskierte Steuerzeichen sind in Zeichenketten nicht erlaubt.
                    if (c < 0x20) throw new IllegalArgumentException("ctl");
                    b.append(c);
                }
            }
            throw new IllegalArgumentException("eof");
        }
    }
}
