/*
 * Runs a hidden-answer question game between two chat peers, keeping one JSON state object per
 * peer and question index in the private preferences file "ib". answer encrypts the local reply
 * with a fresh AES-GCM key and sends it inside an RQ1 marker, while ingest records the peer's RQ1
 * ciphertext and RK1 key from incoming messages. Whichever event first gives a state both "mine"
 * and "their" sends this side's key, guarded by keySent. A state holding both "their" and
 * "theirKey" is decrypted into theirAns. render and canAnswer only read that state, and preview
 * looks at the message text alone.
 */
package de.brivoto.nahbar;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/** Verdecktes Eisbrecher-Spiel per 1:1. Beide antworten unabhängig (chiffriert),
 *  erst nach beiderseitigem Antworten wird der Schlüssel getauscht und alles auf
 *  beiden Geräten aufgedeckt. Marker fliegen unsichtbar mit. */
final class IbGame {
    /**
     * Question indices carried in markers point into this array; the marker pattern allows up to
     * three digits, so canAnswer and render check an index against Q.length before using it.
     */
    static final String[] Q = {
        "Was war das Schönste an deiner Woche?", "Wohin würdest du morgen spontan reisen?",
        "Was ist dein liebstes Essen um 3 Uhr nachts?", "Welches Lied hörst du gerade rauf und runter?",
        "Was kannst du richtig gut, was kaum jemand weiß?", "Berge oder Meer?",
        "Was ist dein perfekter Sonntag?", "Welcher Film bringt dich immer zum Lachen?",
        "Was würdest du mit einer Million machen?", "Wer ist dein heimlicher Promi-Schwarm?",
        "Was war dein peinlichster Moment?", "Kaffee, Tee oder Bier?",
        "Was steht ganz oben auf deiner Löffelliste?", "Was ist dein Lieblingsort in deiner Stadt?",
        "Welche Superkraft hättest du gern?", "Was macht dich sofort gute Laune?",
        "Hund oder Katze?", "Was war das letzte, worüber du laut gelacht hast?",
        "Welches Hobby würdest du gern anfangen?", "Wie sieht für dich ein perfektes erstes Date aus?",
        "Welches Emoji beschreibt dich am besten?", "Frühaufsteher oder Nachteule?",
        "Was ist dein Guilty Pleasure?", "Welche Serie hast du zuletzt durchgesuchtet?",
        "Wo warst du zuletzt richtig glücklich?", "Was würdest du deinem 16-jährigen Ich sagen?",
        "Was ist dir bei einem Menschen am wichtigsten?", "Welcher Geruch erinnert dich an Kindheit?",
        "Was ist das Mutigste, was du je getan hast?", "Was möchtest du dieses Jahr unbedingt noch erleben?",
    };
    /** unsichtbare Marker: RQ1|idx|meine_Daten bzw. RK1|idx|schlüssel */
    static final java.util.regex.Pattern RE =
        java.util.regex.Pattern.compile("\u2063(RQ1|RK1)\\|(\\d{1,3})\\|([A-Za-z0-9+/=_-]{10,700})\u2063");

    private IbGame() {}
    /**
     * All game state lives in this one private preferences file, with entries keyed "peer|index".
     */
    private static SharedPreferences sp(Context c) { return c.getSharedPreferences("ib", Context.MODE_PRIVATE); }
    /**
     * A missing entry yields "{}" and unparsable JSON yields a fresh empty object, so callers
     * always get a usable object and a first-time question starts empty.
     */
    private static JSONObject get(Context c, String key) {
        try { return new JSONObject(sp(c).getString(key, "{}")); } catch (Exception e) { return new JSONObject(); }
    }
    /**
     * apply() writes to disk in the background, but later reads through the same SharedPreferences
     * see the new value at once.
     */
    private static void put(Context c, String key, JSONObject o) { sp(c).edit().putString(key, o.toString()).apply(); }

    /**
     * The cheap indexOf check on the delimiter runs before the regex; ingest filters out group
     * messages separately.
     */
    static boolean is(Msg m) {
        return m.kind == Msg.KIND_TEXT && m.text != null && m.text.indexOf('\u2063') >= 0 && RE.matcher(m.text).find();
    }
    /**
     * Maps the URL-safe characters '-' and '_' back to '+' and '/' first, so payloads in either
     * Base64 alphabet decode alike, matching the payload class the marker pattern admits.
     */
    private static byte[] unb64(String s) { return Base64.decode(s.replace('-', '+').replace('_', '/'), Base64.DEFAULT); }
    private static String b64(byte[] b) { return Base64.encodeToString(b, Base64.NO_WRAP); }
    /**
     * Expects the layout built by answer: a 12-byte nonce followed by ciphertext with its 128-bit
     * tag. Any failure, such as a wrong key, altered bytes or bad Base64, returns null instead of
     * throwing.
     */
    private static String open(String keyB64, String meineB64) {
        try {
            byte[] m = unb64(meineB64);
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(unb64(keyB64), "AES"),
                new GCMParameterSpec(128, m, 0, 12));
            return new String(c.doFinal(m, 12, m.length - 12), java.nio.charset.StandardCharsets.UTF_8);
        } catch (Exception e) { return null; }
    }

    /** Eingehende Pakete verarbeiten (RQ1 = eine Antwort, RK1 = Schlüssel). */
    static void ingest(Context ctx, Msg m) {
        // Group messages and texts without a marker are ignored, so game state only ever exists
        // per one-to-one peer.
        if (m.isGroup() || !is(m)) return;
        java.util.regex.Matcher mm = RE.matcher(m.text);
        if (!mm.find()) return;
        String key = m.peer + "|" + mm.group(2); // pro Partner & Frage
        JSONObject st = get(ctx, key);
        try {
            // q is set on every call but is only persisted when something below changed or a key
            // is sent.
            st.put("q", Integer.parseInt(mm.group(2)));
            boolean changed = false;
            // Only incoming packets count, so the echo of our own sent RQ1 never fills "their"; a
            // repeated identical payload leaves changed false and skips the write.
            if (mm.group(1).equals("RQ1") && !m.out && !mm.group(3).equals(st.optString("their"))) {
                st.put("their", mm.group(3)); changed = true; // ihre Antwort (verschlüsselt)
            }
            if (mm.group(1).equals("RK1") && !m.out && !mm.group(3).equals(st.optString("theirKey"))) {
                st.put("theirKey", mm.group(3)); changed = true; // ihr Schlüssel → entschlüsseln
            }
            // Decryption runs at most once per question. On failure theirAns stays absent and is
            // retried on the next ingest. changed is still set, so the received fields are saved.
            if (st.has("their") && st.has("theirKey") && !st.has("theirAns")) {
                String a = open(st.getString("theirKey"), st.getString("their"));
                if (a != null) st.put("theirAns", a);
                changed = true;
            }
            // beide geantwortet → Schlüssel tauschen (einmal), damit dort auch aufgedeckt wird
            if (st.has("mine") && st.has("their") && !st.optBoolean("keySent")) {
                // keySent is stored before sending, so a later ingest of a repeated packet finds
                // it set and does not send the key again; the early return skips the final put
                // because this one already saved st.
                st.put("keySent", true); put(ctx, key, st);
                BleEngine.get(ctx).send(m.peer, "\uD83D\uDD13 " + L.t("Antwort aufgedeckt")
                    + "\u2063RK1|" + st.getInt("q") + "|" + st.getString("myKey") + "\u2063");
                return;
            }
            if (changed) put(ctx, key, st);
        } catch (Exception ignored) {}
    }

    /** Eine noch unbeantwortete Frage zufällig wählen, -1 wenn alle durch sind. */
    static int pick(Context ctx, String peer) {
        // A question counts as used once any state exists for peer|i, including state that ingest
        // saved for an incoming packet, so questions the peer already asked are not picked again.
        List<Integer> left = new ArrayList<>();
        for (int i = 0; i < Q.length; i++) {
            if (!sp(ctx).contains(peer + "|" + i)) left.add(i);
        }
        // Example: with 28 of 30 indices stored, left holds 2 and Math.random() * 2 truncates to 0
        // or 1.
        return left.isEmpty() ? -1 : left.get((int) (Math.random() * left.size()));
    }

    /** Eigene Antwort chiffrieren, als RQ1-Paket senden und speichern. */
    static void answer(Context ctx, String peer, int idx, String text) throws Exception {
        // idx must be a valid index into Q, because Q[idx] is read for the outgoing text.
        String key = peer + "|" + idx;
        JSONObject st = get(ctx, key);
        // A fresh 16-byte AES key and 12-byte GCM nonce for every answer mean a revealed key opens
        // only this one answer.
        byte[] k = Crypto.random(16), n = Crypto.random(12);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "AES"), new GCMParameterSpec(128, n));
        byte[] ct = c.doFinal(text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        // Packs the nonce first and the ciphertext after it, the layout that open splits at byte
        // 12.
        byte[] mine = new byte[12 + ct.length];
        System.arraycopy(n, 0, mine, 0, 12);
        System.arraycopy(ct, 0, mine, 12, ct.length);
        // The plaintext is kept locally as myAns for render; only the ciphertext is sent until the
        // key follows.
        st.put("q", idx).put("mine", b64(mine)).put("myKey", b64(k)).put("myAns", text);
        put(ctx, key, st);
        BleEngine.get(ctx).send(peer, "\uD83C\uDFB2 " + L.t(Q[idx])
            + "\n\uD83D\uDD12 " + L.t("Antwort verdeckt – antworte in Rangr, um sie aufzudecken.") + "\u2063RQ1|" + idx + "|" + st.getString("mine") + "\u2063");
        // wenn ihre Antwort schon da war → Schlüssel direkt nachschieben
        if (st.has("their") && !st.optBoolean("keySent")) {
            // Mirrors the branch in ingest: when the peer's answer arrived first, answering
            // completes the pair here, so each side sends its own key at most once from whichever
            // path first sees both answers.
            st.put("keySent", true); put(ctx, key, st);
            BleEngine.get(ctx).send(peer, "\uD83D\uDD13 " + L.t("Antwort aufgedeckt")
                + "\u2063RK1|" + idx + "|" + st.getString("myKey") + "\u2063");
        }
    }

    /** Vorschau-Text: zeigt nichts von der Frage. */
    static String preview(Msg m) {
        // Decides from the raw text alone: any RK1 marker gives the reveal label and everything
        // else the generic label, so neither the question nor an answer appears.
        return (m.text.contains("\u2063RK1") ? "\uD83D\uDD13 " + L.t("Antwort aufgedeckt") : "\uD83C\uDFB2 " + L.t("Eisbrecher-Frage"));
    }

    /** Index einer noch unbeantworteten Eisbrecher-Frage, sonst -1. */
    static int canAnswer(Context ctx, Msg m) {
        // Own messages, key packets and texts without a game marker are never answerable.
        if (m.out || !is(m) || m.text.contains("\u2063RK1")) return -1;
        java.util.regex.Matcher mm = RE.matcher(m.text);
        if (!mm.find()) return -1;
        int idx = Integer.parseInt(mm.group(2));
        // Indices beyond this Q and questions that already hold "mine" return -1; for example, an
        // incoming RQ1 for index 5 with no stored "mine" returns 5.
        return idx >= Q.length || get(ctx, m.peer + "|" + mm.group(2)).has("mine") ? -1 : idx;
    }

    /** So erscheint das Spiel im Chat (Frage/Antwort erst nach beiderseitigem Antworten). */
    static String render(Context ctx, Msg m) {
        java.util.regex.Matcher mm = RE.matcher(m.text);
        if (!mm.find()) return m.text;
        if (mm.group(1).equals("RK1")) // Aufdeck-Schlüssel → System-Status
            return "\uD83D\uDD13 " + L.t(m.out ? "Du hast deine Antwort aufgedeckt" : "Antwort aufgedeckt");
        int idx = Integer.parseInt(mm.group(2));
        JSONObject st = get(ctx, m.peer + "|" + idx);
        // An index outside Q shows "?" in place of the question.
        String head = "\uD83C\uDFB2 " + L.t("Eisbrecher-Frage") + "\n"
            + (idx < Q.length ? L.t(Q[idx]) : "?") + "\n\n";
        // For our own RQ1 the last line moves from waiting, to their ciphertext present but no key
        // yet, to the decrypted reply.
        if (m.out) { // meine Antwort
            String my = head + L.t("Du:") + " " + st.optString("myAns", "…") + "\n";
            return my + (st.has("theirAns") ? "\uD83D\uDCAC " + st.optString("theirAns")
                : st.has("their") ? "\uD83D\uDD13 " + L.t("Wird gleich aufgedeckt …")
                : "\uD83D\uDD12 " + L.t("Wartet auf die andere Antwort"));
        }
        if (st.has("theirAns")) // ihre Antwort (beide aufgedeckt)
            return head + "\uD83D\uDCAC " + st.optString("theirAns")
                + (st.has("myAns") ? "\n" + L.t("Du:") + " " + st.optString("myAns") : "");
        if (st.has("mine")) // du hast geantwortet, warte auf sie
            return head + "\uD83D\uDD12 " + L.t("Wird aufgedeckt, sobald die Antwort ankommt …");
        return head + "\uD83D\uDD12 " + L.t("Antwort verdeckt") + "\n\uD83D\uDC49 "
            + L.t("Auch antworten & aufdecken"); // noch unbeantwortet
    }
}
