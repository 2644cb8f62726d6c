/*
 * Picks the UI language from a stored preference or the system locale and loads its translation
 * table from a raw JSON resource. t and f then look strings up in that table, falling back to the
 * German source text. init must run first and again after each setPref. Until it succeeds, MAP is
 * null and CODE is "de". MAP and CODE are volatile, and the map is swapped in whole, so readers on
 * other threads see a complete table.
 */
package de.brivoto.nahbar;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/** Sprachauswahl: System oder gewählte Sprache; fehlende Zeichenketten erscheinen
 *  auf Deutsch. */
final class L {
    private L() {}

    /**
     * Pairs of language code and display name; system() accepts only codes in this list, and
     * name() looks up display names here.
     */
    static final String[][] LANGS = {
        {"de", "Deutsch"}, {"en", "English"}, {"fr", "Français"}, {"es", "Español"},
        {"it", "Italiano"}, {"pt", "Português"}, {"nl", "Nederlands"}, {"pl", "Polski"},
        {"cs", "Čeština"}, {"sk", "Slovenčina"}, {"sl", "Slovenščina"}, {"hr", "Hrvatski"},
        {"hu", "Magyar"}, {"ro", "Română"}, {"bg", "Български"}, {"el", "Ελληνικά"},
        {"sv", "Svenska"}, {"da", "Dansk"}, {"fi", "Suomi"}, {"et", "Eesti"},
        {"lv", "Latviešu"}, {"lt", "Lietuvių"}, {"mt", "Malti"}, {"ga", "Gaeilge"},
        {"nb", "Norsk"}, {"is", "Íslenska"}, {"uk", "Українська"}, {"ru", "Русский"},
        {"tr", "Türkçe"}, {"sr", "Srpski"}, {"sq", "Shqip"},
    };

    /**
     * A null map means German: the source strings serve as keys, so t returns them as they are,
     * apart from Brand.fix.
     */
    private static volatile Map<String, String> MAP;
    private static volatile String CODE = "de";

    /** Sprache festlegen und die passende Übersetzung laden. */
    static void init(Context app) {
        // State is reset to German first. A language whose resource is missing or unreadable then
        // falls back to English, and if English also fails, German stays with no map.
        String pref = pref(app);
        String want = pref.equals("auto") ? system() : pref;
        CODE = "de";
        MAP = null;
        if (want.equals("de")) return;
        if (load(app, want)) CODE = want;
        else if (load(app, "en")) CODE = "en";   // sonst Englisch
    }

    /** Bevorzugte Sprache des Systems, nur aus der unterstützten Liste. */
    private static String system() {
        // Any system language not in LANGS yields "en"; for example "nn" becomes "nb", which is
        // listed and returned.
        String l = Locale.getDefault().getLanguage();
        // Norwegisch („no“, „nn“) → „nb“
        if (l.equals("no") || l.equals("nn")) l = "nb";
        if (l.equals("bs") || l.equals("me")) l = "sr"; // Bosnisch/Montenegrinisch → Serbisch
        for (String[] lang : LANGS) if (lang[0].equals(l)) return l;
        return "en";
    }

    /** "auto" oder Sprachcode */
    static String pref(Context c) {
        return c.getSharedPreferences("lang", Context.MODE_PRIVATE).getString("lang", "auto");
    }

    static void setPref(Context c, String v) {
        // commit writes synchronously, so the choice is stored before the call returns; it takes
        // effect only at the next init.
        c.getSharedPreferences("lang", Context.MODE_PRIVATE).edit().putString("lang", v).commit();
    }

    static String code() { return CODE; }
    static String name(String code) {
        for (String[] l : LANGS) if (l[0].equals(code)) return l[1];
        // An unknown code comes back unchanged as its own display name.
        return code;
    }
    static Locale locale() { return new Locale(CODE); }

    static String t(String s) {
        Map<String, String> m = MAP;
        if (m == null || s == null) return Brand.fix(s);
        String t = m.get(s);
        // A missing translation returns the source string, so untranslated text appears in German.
        return Brand.fix(t != null ? t : s);
    }

    /** Übersetzen mit Zähler: "{n}" wird durch die Zahl ersetzt. */
    static String f(String s, long number) {
        // The placeholder is replaced after the lookup, so keys carry the literal "{n}".
        return t(s).replace("{n}", String.valueOf(number));
    }

    private static boolean load(Context app, String code) {
        // Looks for the raw resource named "l_" plus the code; an id of 0 means no such resource
        // exists.
        int id = app.getResources().getIdentifier("l_" + code, "raw", app.getPackageName());
        if (id == 0) return false;
        try (InputStream in = app.getResources().openRawResource(id)) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[16384];
            for (int n; (n = in.read(buf)) > 0; ) bos.write(buf, 0, n);
            JSONObject j = new JSONObject(new String(bos.toByteArray(), StandardCharsets.UTF_8));
            HashMap<String, String> m = new HashMap<>(j.length() * 2);
            Iterator<String> it = j.keys();
            while (it.hasNext()) {
                String k = it.next();
                m.put(k, j.optString(k, k));
            }
            // The map is published only once it is complete, so concurrent t calls never see a
            // half-filled table.
            MAP = m;
            return true;
        } catch (Exception e) {
            // On any read or parse error MAP is left as it was, and init tries its next fallback.
            return false;   // unlesbare Datei
        }
    }

}
