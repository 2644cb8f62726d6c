/*
 * Scores a link offline by parsing it by hand into scheme, authority, host and rest. It collects
 * short reason keys and takes the highest weight among them as the level. check is the entry point
 * that builds a Result; isIp, mixed and like are the host tests it uses, and weight maps each
 * reason to its level. The fixed sets hold shorteners, top-level endings, two-part suffixes,
 * brands and login words that the host is compared against.
 */
package de.brivoto.nahbar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** Lokale Einschätzung eines Links, ohne Netz. Stufen: 0 sauber, 1 Vorsicht,
 *  2 möglicher Betrug, 3 gesperrt. Die Gründe erklärt Links.reason. */
final class LinkRisk {
    private static final Set<String> SHORT = set("bit.ly", "tinyurl.com", "t.co", "goo.gl", "ow.ly",
            "is.gd", "cutt.ly", "rebrand.ly", "shorturl.at", "tiny.cc", "rb.gy", "t.ly", "s.id");
    private static final Set<String> TLD = set("xyz", "top", "tk", "ml", "ga", "cf", "gq", "zip", "mov",
            "click", "work", "rest", "cam", "lol", "country", "icu", "buzz");
    // Zweiteilige Endungen, unter denen erst die dritte Stufe die Domain ist.
    private static final Set<String> SUFFIX2 = set("co.uk", "org.uk", "ac.uk", "gov.uk", "com.au",
            "net.au", "co.nz", "co.jp", "com.br", "com.tr", "co.za", "com.cn", "com.mx", "co.in");
    private static final String[] BRANDS = {"paypal", "amazon", "apple", "icloud", "google",
            "microsoft", "netflix", "instagram", "facebook", "whatsapp", "telegram", "sparkasse",
            "volksbank", "dhl", "ebay", "klarna"};
    private static final String[] WORDS = {"login", "signin", "logon", "account", "konto",
            "passwort", "password", "verify", "verifiz", "anmeld"};

    private LinkRisk() {}

    /**
     * domain is the last two host labels, or three under a SUFFIX2 ending, and stays empty when
     * none could be derived; url is the rebuilt link and is empty for a blocked scheme.
     */
    static final class Result {
        final int level;
        final String domain, host, url;
        final List<String> reasons;

        Result(int level, String domain, String host, List<String> reasons, String url) {
            this.level = level;
            this.domain = domain;
            this.host = host;
            this.reasons = reasons;
            this.url = url;
        }
    }

    /** IPv4 (auch als eine Zahl geschrieben) oder IPv6. */
    static boolean isIp(String host) {
        return host.matches("\\d+(\\.\\d+){0,3}") || host.indexOf(':') >= 0;
    }

    static Result check(String url) {
        String u = Links.withScheme(url);
        List<String> why = new ArrayList<>();
        int c = u.indexOf(':');
        String scheme = u.substring(0, c).toLowerCase(Locale.ROOT);
        // Any scheme other than http and https stops here at level 3.
        if (!scheme.equals("http") && !scheme.equals("https")) {
            why.add("scheme");
            return new Result(3, "", "", why, "");
        }
        // Drops leading slashes and backslashes; the authority then ends at the first /, ?, # or
        // backslash.
        String rest = u.substring(c + 1).replaceFirst("^[/\\\\]*", "");
        int end = 0;
        while (end < rest.length() && "/?#\\".indexOf(rest.charAt(end)) < 0) end++;
        String auth = rest.substring(0, end), tail = rest.substring(end);
        // Takes the last @, so everything before it, including further @ signs, is removed as
        // credentials.
        int at = auth.lastIndexOf('@');
        if (at >= 0) {
            why.add("creds");
            auth = auth.substring(at + 1);
        }
        String host = auth, port = "";
        if (host.startsWith("[")) {
            int b = host.indexOf(']');
            port = b < 0 ? "" : host.substring(b + 1);
            host = host.substring(1, b < 0 ? host.length() : b);
        } else if (host.matches(".*:\\d*")) {
            port = host.substring(host.lastIndexOf(':'));
            host = host.substring(0, host.lastIndexOf(':'));
        }
        // Lower-cased, with one trailing dot dropped, so Example.COM. compares like example.com.
        host = host.toLowerCase(Locale.ROOT).replaceFirst("\\.$", "");
        String norm = scheme + "://" + (host.indexOf(':') >= 0 ? "[" + host + "]" : host) + port + tail;
        if (scheme.equals("http")) why.add("http");
        String domain = "";
        if (host.isEmpty()) why.add("nohost");
        else if (isIp(host)) why.add("ip");
        else if (!host.matches("[\\p{L}\\p{N}._-]+") || host.contains("..")) why.add("badhost");
        else {
            String[] labels = host.split("\\.");
            int n = labels.length;
            if (n < 2) why.add("nohost");
            else {
                // Example: shop.amazon.co.uk ends in co.uk, so k = 3, the domain is amazon.co.uk
                // and the name is amazon. paypal.com.evil.xyz has no listed suffix, so the domain
                // is evil.xyz and the name is evil.
                int k = n > 2 && SUFFIX2.contains(labels[n - 2] + "." + labels[n - 1]) ? 3 : 2;
                domain = String.join(".", Arrays.copyOfRange(labels, n - k, n));
                String name = labels[n - k];
                if (SHORT.contains(host) || SHORT.contains(domain)) why.add("short");
                if (host.contains("xn--")) why.add("puny");
                for (String l : labels) if (mixed(l)) { why.add("mixed"); break; }
                // Die Marke selbst (paypal.de, amazon.co.uk) ist unverdächtig.
                List<String> parts = Arrays.asList(host.split("[.-]"));
                // The host is split at dots and hyphens, so paypal.com.evil.xyz yields paypal as a
                // part and gets brand. The loop stops at the first hit, so at most one of brand
                // and lookalike is added.
                if (!Arrays.asList(BRANDS).contains(name)) for (String b : BRANDS) {
                    if (parts.contains(b)) { why.add("brand"); break; }
                    if (like(name, b)) { why.add("lookalike"); break; }
                }
                for (String w : WORDS) if (host.contains(w)) { why.add("words"); break; }
                if (TLD.contains(labels[n - 1])) why.add("tld");
                if (n > 5) why.add("deep");
            }
        }
        // A rebuilt url over 250 characters, or a rest holding http: or http%3a, also counts as
        // deep. The contains check avoids a second entry.
        if (norm.length() > 250 || tail.toLowerCase(Locale.ROOT).matches(".*https?(:|%3a).*")) {
            if (!why.contains("deep")) why.add("deep");
        }
        int level = 0;
        // Example: reasons http, brand and tld weigh 1, 2 and 1, so the level is 2; with no
        // reasons it stays 0.
        for (String r : why) level = Math.max(level, weight(r));
        return new Result(level, domain, host, why, norm);
    }

    private static int weight(String reason) {
        switch (reason) {
            case "badhost": case "scheme": return 3;
            case "ip": case "creds": case "puny": case "mixed": case "brand": case "lookalike": return 2;
            // All other reasons, such as http, short, words, tld, deep and nohost, weigh 1.
            default: return 1;
        }
    }

    /** Mehr als eine Schrift in einem Namensteil, z. B. kyrillisch und lateinisch. */
    private static boolean mixed(String label) {
        Character.UnicodeScript first = null;
        for (int i = 0; i < label.length(); ) {
            int cp = label.codePointAt(i);
            i += Character.charCount(cp);
            if (!Character.isLetter(cp)) continue;
            Character.UnicodeScript s = Character.UnicodeScript.of(cp);
            if (first == null) first = s;
            else if (s != first) return true;
        }
        return false;
    }

    /** Verwechselbar mit einer Marke: Ziffern statt Buchstaben oder ein Zeichen Unterschied. */
    private static boolean like(String name, String brand) {
        // paypa1 becomes paypal and arnazon becomes amazon, so both match exactly.
        String n = name.replace('0', 'o').replace('1', 'l').replace('3', 'e')
                .replace('5', 's').replace("rn", "m").replace("vv", "w");
        if (n.equals(brand)) return true;
        // The one-edit test runs only for brands of six or more letters and only when the lengths
        // differ by at most one.
        if (brand.length() < 6 || Math.abs(n.length() - brand.length()) > 1) return false;
        // Höchstens eine Einfügung, Löschung oder Ersetzung.
        int i = 0, j = 0, diff = 0;
        while (i < n.length() && j < brand.length()) {
            if (n.charAt(i) == brand.charAt(j)) { i++; j++; continue; }
            if (++diff > 1) return false;
            if (n.length() > brand.length()) i++;
            else if (n.length() < brand.length()) j++;
            else { i++; j++; }
        }
        // Characters left over at either end also count as edits. Example: netflx against netflix
        // mismatches at x/i, skips one letter on the longer side, then matches the rest, for a
        // total of 1, so the result is true.
        return diff + (n.length() - i) + (brand.length() - j) == 1;
    }

    private static Set<String> set(String... s) { return new HashSet<>(Arrays.asList(s)); }
}
