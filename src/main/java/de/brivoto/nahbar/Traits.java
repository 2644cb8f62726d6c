/*
 * Defines the catalogue of profile fields, each a key with allowed option codes, display labels
 * and a selection limit, plus helpers that work on profile JSON objects keyed by those field keys.
 * Stored values are arrays of option codes, except "h" and "w", which are plain integers. clean()
 * filters incoming JSON down to known keys and codes, fits() decides whether two profiles are
 * compatible, and rows(), labels() and summary() turn stored codes back into display text. Every
 * lookup goes through field(), which searches ABOUT and then DESIRE, so a key must be unique
 * across both arrays.
 */
package de.brivoto.nahbar;

import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class Traits {
    private Traits() {}

    // Schluessel des Statur-Felds
    static final String BODY_AFTER = "k";

    // gemeinsame Auswahlliste (Schluessel = gespeicherter Code, Label = Anzeige)
    private static final String[][] TYPES = {
        {"bear", L.t("Bär")}, {"cub", L.t("Bärchen")}, {"otter", L.t("Otter")},
        {"daddy", L.t("Daddy")}, {"twink", L.t("Twink")},
        {"jock", L.t("Sportler")}, {"geek", L.t("Geek")}, {"rugged", L.t("Kerl")},
        {"clean", L.t("Gepflegt")}, {"leather", L.t("Leder")}, {"alt", L.t("Alternativ")},
        {"nerd", L.t("Nerd")}, {"femme", L.t("Feminin")}, {"butch", L.t("Maskulin")},
        {"queer", L.t("Queer")}, {"discreet", L.t("Diskret")},
    };

    private static final Field[] R_ABOUT = {
        new Field("g", L.t("Ich bin"), null, 1, new String[][]{{"m", L.t("Mann")}, {"f", L.t("Frau")}, {"nb", L.t("Nicht-binär")}, {"tm", L.t("Trans Mann")}, {"tf", L.t("Trans Frau")}, {"d", L.t("Divers")}}),
        new Field("s", L.t("Ich stehe auf"), L.t("bis zu 4"), 4, new String[][]{{"m", L.t("Männer")}, {"f", L.t("Frauen")}, {"nb", L.t("Nicht-binäre")}, {"t", L.t("Trans Menschen")}}),
        new Field("q", L.t("Ich suche"), L.t("bis zu 4"), 4, new String[][]{{"chat", L.t("Chat")}, {"friends", L.t("Freundschaft")}, {"dates", L.t("Dates")}, {"rel", L.t("Beziehung")}, {"now", L.t("Jetzt treffen")}, {"fun", L.t("Spaß")}, {"net", L.t("Netzwerken")}}),
        new Field("r", L.t("Beziehungsstatus"), null, 1, new String[][]{{"single", L.t("Single")}, {"taken", L.t("Vergeben")}, {"open", L.t("Offene Beziehung")}, {"married", L.t("Verheiratet")}, {"complicated", L.t("Kompliziert")}}),
        new Field("y", L.t("Mein Typ"), L.t("bis zu 3"), 3, TYPES),
        new Field(BODY_AFTER, L.t("Statur"), null, 1, new String[][]{{"slim", L.t("Schlank")}, {"avg", L.t("Normal")}, {"fit", L.t("Sportlich")}, {"muscle", L.t("Muskulös")}, {"stocky", L.t("Kräftig")}, {"large", L.t("Mollig")}}),
        new Field("z", L.t("Rauchen"), null, 1, new String[][]{{"no", L.t("Nichtraucher")}, {"some", L.t("Gelegentlich")}, {"yes", L.t("Raucher")}}),
    };
    /**
     * S_DESIRE reuses these Field instances directly, so any change here also changes the active
     * desire fields.
     */
    private static final Field[] R_DESIRE = {
        new Field("l", L.t("Ich mag (Typen)"), L.t("bis zu 5"), 5, TYPES),
        new Field("p", L.t("Rolle"), null, 1, new String[][]{{"top", L.t("Aktiv")}, {"vtop", L.t("Eher aktiv")}, {"vers", L.t("Flexibel")}, {"vbtm", L.t("Eher passiv")}, {"btm", L.t("Passiv")}, {"side", L.t("Side")}}),
        new Field("v", L.t("Vorlieben"), L.t("bis zu 6"), 6, new String[][]{{"cuddle", L.t("Kuscheln")}, {"kiss", L.t("Küssen")}, {"vanilla", L.t("Blümchen")}, {"oral", L.t("Oral")}, {"massage", L.t("Massage")}, {"toys", L.t("Toys")}, {"role", L.t("Rollenspiele")}, {"dom", L.t("Dominant")}, {"sub", L.t("Devot")}, {"bdsm", "BDSM"}, {"fetish", L.t("Fetisch")}, {"leather", L.t("Leder")}, {"sports", L.t("Sportswear")}, {"group", L.t("Gruppe")}, {"voyeur", L.t("Zuschauen")}}),
        new Field("x", L.t("Safer Sex"), L.t("bis zu 3"), 3, new String[][]{{"condom", L.t("Immer Kondom")}, {"prep", "PrEP"}, {"uu", L.t("Unter Nachweisgrenze (U=U)")}, {"talk", L.t("Nach Absprache")}, {"tested", L.t("Regelmäßig getestet")}}),
        new Field("t", L.t("Treffen"), L.t("bis zu 3"), 3, new String[][]{{"mine", L.t("Bei mir")}, {"yours", L.t("Bei dir")}, {"bar", "Bar/Café"}, {"out", L.t("Draußen")}, {"hotel", L.t("Hotel")}}),
    };

    /**
     * Reached through ABOUT, so this array decides which "about" keys clean() keeps and which rows
     * rows() can show.
     */
    private static final Field[] S_ABOUT = {
        new Field("g", L.t("Ich bin"), null, 1, new String[][]{{"m", L.t("Mann")}, {"f", L.t("Frau")}, {"nb", L.t("Nicht-binär")}, {"tm", L.t("Trans Mann")}, {"tf", L.t("Trans Frau")}, {"gq", L.t("Genderqueer")}, {"gf", L.t("Genderfluid")}, {"ag", L.t("Agender")}, {"ix", L.t("Intergeschlechtlich")}, {"d", L.t("Divers")}}),
        new Field("o", L.t("Orientierung"), L.t("bis zu 2 · nur wenn du magst"), 2, new String[][]{{"het", L.t("Hetero")}, {"gay", L.t("Schwul")}, {"les", L.t("Lesbisch")}, {"bi", L.t("Bisexuell")}, {"pan", L.t("Pansexuell")}, {"ace", L.t("Asexuell")}, {"demi", L.t("Demisexuell")}, {"aro", L.t("Aromantisch")}, {"queer", L.t("Queer")}, {"quest", L.t("Finde ich noch heraus")}}),
        new Field("s", L.t("Interesse an"), L.t("für Dates · bis zu 5"), 5, new String[][]{{"all", L.t("Alle")}, {"m", L.t("Männer")}, {"f", L.t("Frauen")}, {"nb", L.t("Nicht-binäre Menschen")}, {"t", L.t("Trans Menschen")}}),
        new Field("q", L.t("Ich suche"), L.t("bis zu 4"), 4, new String[][]{{"friends", L.t("Freundschaft")}, {"chat", L.t("Chat")}, {"act", L.t("Gemeinsam etwas unternehmen")}, {"dates", L.t("Dates")}, {"rel", L.t("Beziehung")}, {"net", L.t("Netzwerken")}, {"lang", L.t("Sprachaustausch")}, {"new", L.t("Neu in der Stadt")}}),
        new Field("r", L.t("Beziehungsstatus"), null, 1, new String[][]{{"single", L.t("Single")}, {"taken", L.t("Vergeben")}, {"open", L.t("Offene Beziehung")}, {"married", L.t("Verheiratet")}, {"complicated", L.t("Kompliziert")}}),
        new Field("k", L.t("Statur"), null, 1, new String[][]{{"slim", L.t("Schlank")}, {"avg", L.t("Normal")}, {"fit", L.t("Sportlich")}, {"muscle", L.t("Muskulös")}, {"stocky", L.t("Kräftig")}, {"large", L.t("Mollig")}}),
        new Field("z", L.t("Rauchen"), null, 1, new String[][]{{"no", L.t("Nichtraucher")}, {"some", L.t("Gelegentlich")}, {"yes", L.t("Raucher")}}),
    };
    /**
     * Its last five entries are the same objects as R_DESIRE's, not copies; only the "y" field is
     * defined here.
     */
    private static final Field[] S_DESIRE = {
        new Field("y", L.t("Mein Typ"), L.t("bis zu 3"), 3, TYPES),
        R_DESIRE[0], R_DESIRE[1], R_DESIRE[2], R_DESIRE[3], R_DESIRE[4],
    };

    /**
     * In-memory copy of the "intim" preference, refreshed by every call to intim() or setIntim();
     * it stays false until one of them runs.
     */
    static volatile boolean intimOn = false;
    static boolean intim(Context c) {
        // Reading also overwrites the cached flag, so each call resyncs intimOn with the stored
        // value, which defaults to false when unset.
        return intimOn = c.getSharedPreferences("ui", Context.MODE_PRIVATE).getBoolean("intim", false);
    }
    /**
     * The flag changes at once, while apply() writes the preference asynchronously.
     */
    static void setIntim(Context c, boolean on) { intimOn = on; c.getSharedPreferences("ui", Context.MODE_PRIVATE).edit().putBoolean("intim", on).apply(); }

    /** Die aktiven Felder. */
    static final Field[] ABOUT = S_ABOUT;
    static final Field[] DESIRE = S_DESIRE;
    /**
     * Removes every DESIRE key from the given object in place, leaving ABOUT keys, "h", "w" and
     * "m" untouched.
     */
    static void stripDesire(JSONObject o) { for (Field f : DESIRE) o.remove(f.key); }

    /** Passen zwei Steckbriefe zusammen? Nur wenn beide "dates"/"rel" suchen, muss
     *  jede Seite ein Geschlecht nennen, das die andere will. */
    static boolean fits(JSONObject me, JSONObject them) {
        // If either side lists neither "dates" nor "rel" under "q", the pair always fits, whatever
        // genders are involved.
        if (!dating(me) || !dating(them)) return true;     // chat/fun bleiben frei
        // The check must pass in both directions; one side liking the other is not enough.
        return likes(me, them) && likes(them, me);
    }
    private static boolean dating(JSONObject j) {
        // A missing or non-array "q" yields an empty list, which counts as not dating.
        List<String> q = codes(j, "q");
        return q.contains("dates") || q.contains("rel");
    }
    private static boolean likes(JSONObject a, JSONObject b) {
        List<String> want = codes(a, "s");
        List<String> g = codes(b, "g");
        // An empty wish list, a missing gender or "all" among the wishes makes the profile open to
        // everyone.
        if (want.isEmpty() || g.isEmpty() || want.contains("all")) return true; // nichts genannt oder alle => offen
        // Only the first gender code is compared; any later entries are ignored.
        String gen = g.get(0);
        for (String w : want) {
            // "m" covers both "m" and "tm"; for example, wishes ["m"] against gender ["tm"] return
            // true here.
            if (w.equals("m") && (gen.equals("m") || gen.equals("tm"))) return true;
            if (w.equals("f") && (gen.equals("f") || gen.equals("tf"))) return true;
            if (w.equals("t") && (gen.equals("tm") || gen.equals("tf"))) return true;
            // "nb" matches every gender code except m, f, tm and tf, so "gq", "d" and any other
            // code all count.
            if (w.equals("nb") && !gen.equals("m") && !gen.equals("f") && !gen.equals("tm") && !gen.equals("tf")) return true;
        }
        return false;
    }

    /**
     * Describes one selectable field: the storage key, a title and an optional hint for display,
     * the most codes that may be kept, and the option pairs.
     */
    static final class Field {
        /**
         * opts holds pairs of {stored code, display label}, and max caps how many codes clean()
         * keeps for this field.
         */
        final String key; final String title; final String hint; final int max; final String[][] opts;
        Field(String key, String title, String hint, int max, String[][] opts) {
            this.key = key; this.title = title; this.hint = hint; this.max = max; this.opts = opts;
        }
        /**
         * Linear search by code; the null result for an unknown code is also what clean() and
         * labels() use to reject it.
         */
        String label(String code) {
            for (String[] o : opts) if (o[0].equals(code)) return o[1];
            return null;
        }
    }

    /**
     * ABOUT is searched before DESIRE, so on a duplicate key the ABOUT field wins; unknown keys
     * give null.
     */
    static Field field(String key) {
        for (Field f : ABOUT) if (f.key.equals(key)) return f;
        for (Field f : DESIRE) if (f.key.equals(key)) return f;
        return null;
    }

    /** true, wenn die Traits den Verifizierungs-Marker "m":["v"] tragen. */
    static boolean onlyVerified(String traitsJson) {
        // parse() turns null, empty or invalid input into an empty object, so such input yields
        // false.
        JSONArray m = parse(traitsJson).optJSONArray("m");
        return m != null && "v".equals(m.optString(0));
    }

    /** Behaelt nur bekannte Schluessel und Optionen (hoechstens max je Feld);
     * Groesse und Gewicht nur in plausiblen Grenzen.
     */
    static JSONObject clean(JSONObject j) {
        // A new object is always built, so the caller's input is never modified.
        JSONObject o = new JSONObject();
        if (j == null) return o;
        try {
            Iterator<String> it = j.keys();
            while (it.hasNext()) {
                String k = it.next();
                if (k.equals("h") || k.equals("w")) {
                    // optInt gives 0 for a missing or non-numeric value, which falls below both
                    // lower bounds and is dropped.
                    int v = j.optInt(k, 0);
                    // Accepted ranges are inclusive: height 120 to 230, weight 35 to 250; for
                    // example, w = 30 is dropped and h = 230 is kept.
                    int lo = k.equals("h") ? 120 : 35, hi = k.equals("h") ? 230 : 250;
                    if (v >= lo && v <= hi) o.put(k, v);
                    continue;
                }
                if (k.equals("m")) {  // Verifizierungs-Marker: NUR dieser Exakt-Wert
                    JSONArray ml = j.optJSONArray(k);
                    // Only the first element is checked, and the output is always the
                    // single-element array ["v"], whatever else followed.
                    if (ml != null && "v".equals(ml.optString(0)))
                        o.put("m", new JSONArray().put("v"));
                    continue;
                }
                Field f = field(k);
                // Keys that are neither h, w, m nor a catalogued field are dropped.
                if (f == null) continue;
                JSONArray keep = new JSONArray();
                JSONArray arr = j.optJSONArray(k);
                // A plain string value is wrapped into a one-element array, so scalar input is
                // normalised to the array form that codes() expects.
                if (arr == null) arr = new JSONArray().put(j.optString(k, ""));
                // Unknown codes do not count toward the limit; for example, with max 3,
                // ["bear","x","cub","otter","geek"] keeps bear, cub and otter.
                for (int i = 0; i < arr.length() && keep.length() < f.max; i++) {
                    String code = arr.optString(i, "");
                    if (f.label(code) != null) keep.put(code);  // nur bekannte Codes
                }
                // Fields left without any valid code are omitted entirely rather than stored as
                // empty arrays.
                if (keep.length() > 0) o.put(k, keep);
            }
        } catch (Exception ignored) {}
        // Any exception is swallowed above, so the caller still gets whatever keys were copied
        // before it happened.
        return o;
    }

    /**
     * Never throws and never returns null: null, empty or malformed text all become an empty
     * object.
     */
    static JSONObject parse(String s) { try { return s == null || s.isEmpty() ? new JSONObject() : new JSONObject(s); } catch (Exception e) { return new JSONObject(); } }
    static List<String> codes(JSONObject j, String key) {
        // optJSONArray returns null when the value is missing or not an array, so a scalar string
        // yields an empty list here.
        List<String> r = new ArrayList<>(); JSONArray a = j.optJSONArray(key);
        if (a != null) for (int i = 0; i < a.length(); i++) r.add(a.optString(i));
        return r;
    }
    static String labels(JSONObject j, Field f) {
        List<String> r = new ArrayList<>();
        // Codes without a label are skipped, and an empty string results when nothing is known,
        // which rows() and summary() use as "not filled in".
        for (String c : codes(j, f.key)) { String l = f.label(c); if (l != null) r.add(l); }
        return String.join(" · ", r);
    }

    /** Zeilen (Titel, Werte) aus den ausgefuellten Feldern.
     * Groesse und Gewicht nur, wenn withBody gesetzt ist.
     */
    static List<String[]> rows(JSONObject j, Field[] which, boolean withBody) {
        List<String[]> out = new ArrayList<>();
        // Height and weight share one row placed before all field rows, and appear only if
        // positive.
        if (withBody) {
            List<String> b = new ArrayList<>();
            if (j.optInt("h", 0) > 0) b.add(j.optInt("h") + " cm");
            if (j.optInt("w", 0) > 0) b.add(j.optInt("w") + " kg");
            if (!b.isEmpty()) out.add(new String[]{L.t("Größe & Gewicht"), String.join(" · ", b)});
        }
        // Rows follow the order of the given array, and fields with no known codes produce no row.
        for (Field f : which) {
            String v = labels(j, f);
            if (!v.isEmpty()) out.add(new String[]{f.title, v});
        }
        return out;
    }

    /** Kurzzeile aus Geschlecht und Groesse. */
    static String summary(JSONObject j) {
        List<String> p = new ArrayList<>();
        // Uses the "g" field from ABOUT; a profile with gender ["m"] and h 180 gives the label for
        // "m", then " · 180 cm".
        String gen = labels(j, field("g"));
        if (!gen.isEmpty()) p.add(gen);
        if (j.optInt("h", 0) > 0) p.add(j.optInt("h") + " cm");
        return String.join(" · ", p);
    }
}
