/*
 * Holds the user's display filter and decides whether a peer passes it. Settings load from and
 * save to the "filter" preferences; zero or false means a criterion is off. Own traits are parsed
 * only when "fits me" is on, and matches compares them with each peer's traits.
 */
package de.brivoto.nahbar;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Anzeigefilter: Alter, Entfernung, online, Foto und „passt zu mir“,
 * gespeichert in den Einstellungen „filter“.
 */
final class Filter {
    int ageMin, ageMax, maxKm;   // 0 = egal
    boolean onlineOnly, photoOnly, fitsOnly;

    // Der eigene Steckbrief, um daraus „zu mir passt“ zu rechnen
    private JSONObject myTraits = new JSONObject();

    static final int[] KM_STEPS = {0, 1, 2, 5, 10, 25, 50, 100};

    static Filter load(Context c) {
        SharedPreferences p = c.getSharedPreferences("filter", Context.MODE_PRIVATE);
        Filter f = new Filter();
        f.ageMin = p.getInt("amin", 0); f.ageMax = p.getInt("amax", 0);
        f.maxKm = p.getInt("km", 0);
        f.onlineOnly = p.getBoolean("online", false);
        f.photoOnly = p.getBoolean("photo", false);
        f.fitsOnly = p.getBoolean("fits", false);
        // Traits are parsed only when needed; otherwise myTraits stays an empty object.
        if (f.fitsOnly) f.myTraits = Traits.parse(Identity.get(c).traits());
        return f;
    }

    void save(Context c) {
        // Swaps a reversed range only when both bounds are set, e.g. 40 and 25 become 25 and 40.
        if (ageMin > 0 && ageMax > 0 && ageMin > ageMax) {
            int t = ageMin; ageMin = ageMax; ageMax = t;
        }
        c.getSharedPreferences("filter", Context.MODE_PRIVATE).edit()
                .putInt("amin", ageMin).putInt("amax", ageMax)
                .putInt("km", maxKm).putBoolean("online", onlineOnly)
                .putBoolean("photo", photoOnly).putBoolean("fits", fitsOnly)
                .apply();
    }

    /** 18–120, sonst 0 (egal). */
    static int num(String s) {
        // Trimmed input outside 18–120 or not a number yields 0, which turns that bound off.
        try { int y = Integer.parseInt(s.trim());
            return y >= 18 && y <= 120 ? y : 0;
        } catch (NumberFormatException e) { return 0; }
    }

    boolean active() {
        return ageMin > 0 || ageMax > 0 || maxKm > 0
                || onlineOnly || photoOnly || fitsOnly;
    }

    /** Ohne Peer passt es nur, wenn kein Filter aktiv ist. */
    boolean matches(Peer p, int d, boolean online, float meters) {
        if (p == null) return !active();
        // Alter: genaue Angabe, sonst die Altersstufe als Spanne.
        if (ageMin > 0 || ageMax > 0) {
            int lo, hi;
            if (p.age > 0) { lo = hi = p.age; }
            else if (p.ageDec > 0) { lo = p.ageDec; hi = p.ageDec == 18 ? 19 : p.ageDec + 9; }
            else return false;  // keine Angabe → kann nicht in die Regel fallen
            // The peer passes if its span overlaps the filter range: span 30–39 passes a minimum
            // of 35 but fails a maximum of 25.
            if (ageMin > 0 && hi < ageMin) return false;
            if (ageMax > 0 && lo > ageMax) return false;
        }
        // With d equal to 0 the distance rule is skipped; otherwise a negative distance or one
        // beyond maxKm × 1000 metres fails.
        if (maxKm > 0 && d != 0 && (meters < 0 || meters > maxKm * 1000f)) return false;
        if (onlineOnly && !online) return false;
        if (photoOnly && p.photo == null) return false;
        if (fitsOnly && !Traits.fits(myTraits, Traits.parse(p.traits))) return false;
        return true;
    }

    /** Kurzbeschreibung der aktiven Filter. */
    String describe() {
        List<String> parts = new ArrayList<>();
        if (ageMin > 0 || ageMax > 0)
            parts.add(L.t("Alter ") + (ageMin > 0 ? ageMin : 18) + "–"
                    + (ageMax > 0 ? ageMax : 99));
        if (maxKm > 0) parts.add("bis " + maxKm + " km");
        if (onlineOnly) parts.add(L.t("nur online"));
        if (photoOnly) parts.add(L.t("nur mit Foto"));
        if (fitsOnly) parts.add(L.t("nur wer zu mir passt"));
        return String.join(", ", parts);
    }
}
