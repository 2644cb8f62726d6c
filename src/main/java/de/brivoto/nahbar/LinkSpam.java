package de.brivoto.nahbar;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lokale Erkennung von Link-Spam in eingehenden Nachrichten. Auffaellige Absender werden
 * markiert, neue Link-Hashes werden an den Server gemeldet.
 */
final class LinkSpam {

    private static final Pattern URL = Pattern.compile(
            "(?i)\\b((?:https?://|www\\.)[^\\s<>\"']+|[a-z0-9-]+(?:\\.[a-z0-9-]+)*\\.(?:com|de|net|org|io|me|ly|link|xyz|top|site|online|app|info|biz|ru|cn|tk|gg|to|co|tv|cc|club|shop|live|vip)\\b(?:/[^\\s<>\"']*)?)");

    // Bekannte Plattform-Domains, deren Links nie als verdaechtig gelten.
    private static final String[] KNOWN = {
            "facebook.com", "fb.com", "fb.me", "m.facebook.com",
            "instagram.com", "instagr.am",
            "tiktok.com",
            "x.com", "twitter.com",
            "linkedin.com", "youtube.com", "youtu.be", "snapchat.com",
            "threads.net", "bsky.app", "xing.com", "pinterest.com",
            "spotify.com", "open.spotify.com",
            "range.contact", "romeo.com", "planetromeo.com", "grindr.com"
    };

    private LinkSpam() {}

    private static SharedPreferences prefs(Context ctx) { return ctx.getSharedPreferences("linkspam", Context.MODE_PRIVATE); }

    /** True fuer bekannte Plattform-Domains - werden nie gemeldet. */
    static boolean known(String host) {
        int slash = host.indexOf('/');
        String h = slash >= 0 ? host.substring(0, slash) : host;
        // The leading dot matches subdomains but not "notfacebook.com".
        for (String k : KNOWN) if (h.equals(k) || h.endsWith("." + k)) return true;
        return false;
    }

    /** Entfernt Verschleierungstricks, damit "h t t p s : / / beispiel . com" als Link greift
     *  (durch Leerzeichen getrennte Einzelzeichen, (dot)/[dot]/punkt statt .). Zusammengezogen
     *  werden nur Ketten aus mindestens drei einzelnen Zeichen. */
    static String unmask(String text) {
        String s = " " + text + " ";
        // "h t t p s : / / beispiel" -> durch Leerzeichen getrennte Einzelzeichen zusammenziehen
        java.util.regex.Matcher m = Pattern.compile(
                "(?<![\\p{L}\\d])(?:[\\p{L}\\d.:/][ ]){2,}[\\p{L}\\d.:/](?![\\p{L}\\d])").matcher(s);
        StringBuffer sb = new StringBuffer();
        while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(m.group().replace(" ", "")));
        m.appendTail(sb);
        String r = sb.toString();
        r = r.replaceAll("(?i)\\s*[\\(\\[\\{]\\s*(dot|punkt|\\.)\\s*[\\)\\]\\}]\\s*", ".");   // (dot) [dot] {punkt}
        r = r.replaceAll("(?i)\\s+(dot|punkt)\\s+", ".");                                      // "foo dot bar"
        // Requires a following letter or digit, so a sentence-ending " ." is kept.
        r = r.replaceAll("\\s+\\.\\s*(?=[a-zA-Z0-9])", ".");                                   // "beispiel .com" (kein Stopp)
        r = r.replaceAll("\\s*/\\s*", "/");                                                    // "https : / / x" -> aufbauen
        r = r.replaceAll("\\s*:\\s*/", ":/");
        return r;
    }

    /** Extrahierte, bereinigte Domains+Pfade ohne bekannte Plattform-Domains.
        Erkennt zusaetzlich Links, die erst nach dem Entschleiern sichtbar werden. */
    static List<String> urls(String text) {
        List<String> out = new ArrayList<>();
        for (String u : rawUrls(text)) if (!out.contains(u) && !known(u)) out.add(u);
        String dec = unmask(text);
        if (!dec.equals(text)) for (String u : rawUrls(dec)) if (!out.contains(u) && !known(u)) out.add(u);
        return out;
    }

    private static List<String> rawUrls(String text) {
        List<String> out = new ArrayList<>();
        Matcher m = URL.matcher(text);
        // At most 10 links per scanned text. Because urls() scans twice, it can return up to 20.
        while (m.find() && out.size() < 10) {
            String u = m.group(1).toLowerCase(Locale.ROOT)
                    .replaceFirst("^https?://", "").replaceFirst("^www\\.", "")
                    .replaceAll("[.,;:!?)]+$", "");
            while (u.endsWith("/")) u = u.substring(0, u.length() - 1);
            if (u.length() >= 4) out.add(u);
        }
        return out;
    }

    private static String hash(String domain) {
        // The prefix and the 32-hex truncation decide the stored keys in "u" and "r" and the
        // values sent to the server. Changing either orphans existing counts.
        byte[] h = Crypto.sha256(("rangr-link-v1:" + domain).getBytes(java.nio.charset.StandardCharsets.UTF_8));
        return Crypto.hex(h).substring(0, 32);
    }

    /**
     * Bewertet eine EINGEHENDE Nachricht. Markiert den Absender, wenn er gleich zu Beginn,
     * wiederholt denselben oder sehr viele Links schickt, und meldet dann neue Link-Hashes
     * an den Server.
     */
    static void onIncoming(Context ctx, String peerId, String text) {
        // Any failure, such as corrupt stored JSON, drops this message's update silently.
        try {
            SharedPreferences p = prefs(ctx);
            JSONObject st = new JSONObject(p.getString(peerId, "{}"));
            int n = st.optInt("n") + 1; st.put("n", n);
            List<String> urls = urls(text);
            // The count is still saved, so link-free openers move a sender past the start phase.
            if (urls.isEmpty()) { p.edit().putString(peerId, st.toString()).apply(); return; }
            long now = System.currentTimeMillis();
            JSONObject u = st.optJSONObject("u"); if (u == null) u = new JSONObject();
            boolean anyRepeat = false;
            // The list from urls() holds no duplicates, so c >= 2 means this sender already sent
            // that link in an earlier message.
            for (String s : urls) { String h = hash(s); int c = u.optInt(h) + 1; u.put(h, c); if (c >= 2) anyRepeat = true; }
            st.put("u", u);
            JSONArray ts = st.optJSONArray("t"); if (ts == null) ts = new JSONArray();
            JSONArray keep = new JSONArray();
            // Keeps only timestamps from the last 24 h (86,400,000 ms). With this message added,
            // five link messages within a day count as a flood.
            for (int i = 0; i < ts.length(); i++) if (now - ts.optLong(i) < 86_400_000L) keep.put(ts.optLong(i));
            keep.put(now); st.put("t", keep);
            // n counts every message, including those without links, so only links within the
            // first three messages trigger this.
            boolean startBurst = n <= 3;
            boolean flood = keep.length() >= 5;
            if (startBurst || anyRepeat || flood) {
                st.put("f", true);
                // If several conditions hold, a repeat wins over a flood, and a flood wins over a
                // start burst.
                String why = anyRepeat ? L.t("schickt denselben Link mehrfach")
                        : (flood ? L.t("schickt sehr viele Links")
                        : L.t("schickt gleich zu Beginn Links"));
                st.put("why", why);
                // noch nicht gemeldete Link-Hashes an den Server melden
                JSONArray r = st.optJSONArray("r"); if (r == null) r = new JSONArray();
                List<String> newHashes = new ArrayList<>();
                // Membership is tested on the serialized array text, which works because each hash
                // is 32 fixed hex characters. Keeping "r" means a hash is reported at most once
                // per sender.
                for (String d : urls) { String h = hash(d); if (!r.toString().contains(h)) { r.put(h); newHashes.add(h); } }
                st.put("r", r);
                if (!newHashes.isEmpty()) {
                    Vault.IO.execute(() -> NetEngine.get(ctx).reportLinks(peerId, newHashes));
                }
            }
            p.edit().putString(peerId, st.toString()).apply();
        } catch (Exception ignored) {}
    }

    /** Lokal markiert oder vom Server als Spam eingestuft. */
    static boolean suspect(Context ctx, String peerId) {
        return flagged(ctx, peerId) != null || NetEngine.get(ctx).isSpam(peerId);
    }

    static String flagged(Context ctx, String peerId) {
        try {
            JSONObject st = new JSONObject(prefs(ctx).getString(peerId, "{}"));
            if (st.optBoolean("f")) return st.optString("why", L.t("schickt auffällige Links"));
        } catch (Exception ignored) {}
        return null;
    }

    static void dismiss(Context ctx, String peerId) {
        try {
            JSONObject st = new JSONObject(prefs(ctx).getString(peerId, "{}"));
            // Only the flag is cleared. Counters, timestamps and reported hashes stay, so the next
            // qualifying link flags the sender again.
            st.put("f", false);
            prefs(ctx).edit().putString(peerId, st.toString()).apply();
        } catch (Exception ignored) {}
    }
}
