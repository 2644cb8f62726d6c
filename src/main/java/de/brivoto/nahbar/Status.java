package de.brivoto.nahbar;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Kurze Statusnotiz mit Ablaufzeit als JSON: "t" = Text (höchstens MAX Zeichen),
 * "u" = gültig bis (Millisekunden).
 */
final class Status {
    static final int MAX = 40;
    /**
     * 12 hours: 12 × 60 × 60 × 1000 = 43,200,000 ms.
     */
    static final long MAX_MS = 12L * 60 * 60 * 1000;

    private Status() {}

    /** Normiert oder {@code null}, wenn leer, abgelaufen oder zu weit in der Zukunft. */
    static JSONObject clean(JSONObject o) {
        if (o == null)
            return null;
        String text = o.optString("t", "").replace('\n', ' ').trim();
        long until = o.optLong("u", 0);
        long now = System.currentTimeMillis();
        // The upper limit allows one hour beyond MAX_MS, so an end up to 13 hours ahead passes. A
        // missing "u" reads as 0 and is always expired.
        if (text.isEmpty() || until <= now || until > now + MAX_MS + 60 * 60_000)
            return null;
        // Keeps the first 40 characters.
        if (text.length() > MAX)
            text = text.substring(0, MAX);
        try {
            return new JSONObject().put("t", text).put("u", until);
        } catch (Exception e) {
            return null;
        }
    }

    /** Aus dem gespeicherten Textfeld lesen. */
    static JSONObject parse(String jsonOrNull) {
        if (jsonOrNull == null || jsonOrNull.isEmpty())
            return null;
        try {
            return clean(new JSONObject(jsonOrNull));
        } catch (Exception e) {
            return null;
        }
    }

    /** Kurzform: „📍 bin in 10 Min da · bis 21:30". */
    static String text(String jsonOrNull) {
        JSONObject s = parse(jsonOrNull);
        if (s == null)
            return null;
        // Shown in the device's time zone, 24-hour format.
        String until = new SimpleDateFormat("HH:mm", Locale.GERMANY)
                .format(new Date(s.optLong("u")));
        return "📍 " + s.optString("t") + L.t(" · bis ") + until;
    }
}
