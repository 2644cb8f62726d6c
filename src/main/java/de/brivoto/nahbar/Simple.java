package de.brivoto.nahbar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * Der einfache Modus, gespeichert in den "ui"-Einstellungen. Weitere Funktionen gibt es über
 * „Mehr …".
 */
final class Simple {
    private Simple() {}

    private static SharedPreferences sp(Context c) {
        return c.getSharedPreferences("ui", Context.MODE_PRIVATE);
    }

    /** An? Ohne Eintrag: aus. */
    static boolean on(Context c) { return sp(c).getBoolean("simple", false); }

    /**
     * apply writes in the background, but on() sees the new value at once.
     */
    static void set(Context c, boolean on) { sp(c).edit().putBoolean("simple", on).apply(); }

    /** Neues Konto: einfachen Modus vorbelegen, eine bestehende Wahl bleibt. */
    static void newAccount(Context c) { if (!sp(c).contains("simple")) set(c, true); }

    /** „Mehr …": weitere Funktionen zur Auswahl. */
    static void more(Activity a) {
        // The order of items must match the indices checked below.
        final String[] items = {
                "🔊  " + L.t("Wer ist hier im Raum?"),
                "🤜🤛  " + L.t("Anstoßen"),
                "📍  " + L.t("Orte mit QR-Check-in"),
        };
        new AlertDialog.Builder(a)
                .setTitle("✨ " + L.t("Mehr Funktionen"))
                .setItems(items, (d, which) -> {
                    // Any index other than 0 or 1 opens the places list.
                    if (which == 0) RoomScan.start(a);
                    else if (which == 1) Bump.start(a);
                    else Places.list(a);
                })
                .setNegativeButton(L.t("Abbrechen"), null)
                .show();
    }
}
