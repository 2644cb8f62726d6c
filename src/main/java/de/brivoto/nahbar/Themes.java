/*
 * Holds the app's fixed table of colour themes and tracks which one is active. index resolves the
 * stored key to a table position once and caches it for the rest of the process. load copies that
 * theme's colours into Ui's static fields, and applyTo sets the matching Android style on an
 * activity. set chains these steps: it stores the key, updates the cache, reloads the colours and
 * recreates the activity so the new style and colours take effect.
 */
package de.brivoto.nahbar;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * Die Farbwelten der App. Gespeichert wird der Schlüssel des Themes,
 * nicht seine Position in der Liste.
 */
final class Themes {

    /**
     * c must hold at least ten colours in the order listed above ALL, because load reads indices 0
     * to 9. grad holds either two or five colours.
     */
    static final class T {
        final String key;
        final String name;
        final boolean dark;
        final int style;
        final int[] grad;
        final int[] c;
        T(String key, String name, boolean dark, int style, int[] grad, int... c) {
            this.key = key; this.name = name; this.dark = dark; this.style = style;
            this.grad = grad; this.c = c;
        }
    }

    /** bg, surface, surface2, line, petrol, petrolDark, petrolLight, text, text2, text3 */
    static final T[] ALL = {
        new T("petrol", L.t("Petrol"), true, R.style.Theme_Nahbar,
                gradient(0xFF0A8C99, 0xFF005E68),
                0xFF0A1B1E, 0xFF11282C, 0xFF183539, 0xFF22444A,
                0xFF00707C, 0xFF00545D, 0xFF5CC6D0,
                0xFFE8F3F4, 0xFFA3BFC3, 0xFF6B8A8F),
        new T("pride", L.t("Pride"), true, R.style.Theme_Nahbar_Pride,
                gradient(0xFFE4405F, 0xFFF08A24, 0xFF2FAE66, 0xFF3577F0, 0xFF8B46D9),
                0xFF0F0F14, 0xFF17171F, 0xFF21212C, 0xFF2E2E3B,
                0xFFE4405F, 0xFFC02A4A, 0xFFFF8FA6,
                0xFFF4F4F8, 0xFFB2B2C2, 0xFF757586),
        new T("ocean", L.t("Ozean"), true, R.style.Theme_Nahbar_Night,
                gradient(0xFF4F7CFF, 0xFF7A5CFF),
                0xFF0A0F1F, 0xFF121A30, 0xFF1A2442, 0xFF27345A,
                0xFF4F7CFF, 0xFF3A5FD9, 0xFF9DB6FF,
                0xFFEAF0FF, 0xFFA9B5D6, 0xFF6C7899),
        new T("flamingo", L.t("Flamingo"), true, R.style.Theme_Nahbar_Berry,
                gradient(0xFFE0457B, 0xFFFF7A59),
                0xFF170B14, 0xFF24111F, 0xFF311829, 0xFF46233B,
                0xFFE0457B, 0xFFB8305F, 0xFFFF8FB5,
                0xFFFFEEF4, 0xFFD8AFC1, 0xFF9A7184),
        new T("jade", L.t("Jade"), true, R.style.Theme_Nahbar_Forest,
                gradient(0xFF12A56C, 0xFF0E8C9E),
                0xFF08150F, 0xFF0F2119, 0xFF152D22, 0xFF1F4031,
                0xFF10A36B, 0xFF0B7F53, 0xFF5FE0A8,
                0xFFE6F7EF, 0xFFA0C9B6, 0xFF668F7D),
        new T("sunset", L.t("Sunset"), true, R.style.Theme_Nahbar_Sunset,
                gradient(0xFFF0612E, 0xFFE63A6E),
                0xFF1A0E0A, 0xFF281611, 0xFF351F17, 0xFF4A2D21,
                0xFFF0612E, 0xFFC94A1E, 0xFFFFA477,
                0xFFFFF1EA, 0xFFDDB8A6, 0xFF9C7868),
        new T("violet", L.t("Aubergine"), true, R.style.Theme_Nahbar_Violet,
                gradient(0xFF8B5CF6, 0xFFD946EF),
                0xFF120E1C, 0xFF1B1529, 0xFF241C37, 0xFF33294C,
                0xFF8B5CF6, 0xFF6D3FE0, 0xFFC4A8FF,
                0xFFF2EEFF, 0xFFB9AED6, 0xFF7D7399),
        new T("amoled", L.t("Schwarz"), true, R.style.Theme_Nahbar_Amoled,
                gradient(0xFF00A3B4, 0xFF0077A8),
                0xFF000000, 0xFF0E0E10, 0xFF1A1A1E, 0xFF26262B,
                0xFF00A3B4, 0xFF00808C, 0xFF5CD8E4,
                0xFFFFFFFF, 0xFFA8A8B0, 0xFF6E6E76),
        new T("light", L.t("Hell"), false, R.style.Theme_Nahbar_Light,
                gradient(0xFF0A98A6, 0xFF00707C),
                0xFFF5F7FA, 0xFFFFFFFF, 0xFFECF0F4, 0xFFDCE3EA,
                0xFF00808C, 0xFF006670, 0xFF00808C,
                0xFF0F1B1F, 0xFF4B5C62, 0xFF84949A),
        new T("rose", "Rosé", false, R.style.Theme_Nahbar_Rose,
                gradient(0xFFE0457B, 0xFFB8305F),
                0xFFFBF6F8, 0xFFFFFFFF, 0xFFF5EAEF, 0xFFEBDCE3,
                0xFFD0386E, 0xFFAA2756, 0xFFC4306A,
                0xFF231419, 0xFF6A5058, 0xFF9C8790),
    };

    /**
     * -1 means nothing has been read yet. After the first index call it stays set for the process
     * and is shared by every activity, so only set changes it afterwards.
     */
    private static int current = -1;

    private Themes() {}

    static int index(Context ctx) {
        if (current < 0) {
            SharedPreferences p = ctx.getSharedPreferences("theme", Context.MODE_PRIVATE);
            String key = p.getString("k", null);
            // A stored key that matches no entry falls back to position 0, the petrol theme.
            current = 0;
            if (key != null) {
                // The loop does not break early, so with duplicate keys the last match would win;
                // the table's keys are distinct.
                for (int i = 0; i < ALL.length; i++) if (ALL[i].key.equals(key)) current = i;
            } else {
                // Ohne gespeicherten Schlüssel gilt Sunset; der alte Index „i"
                // wird nicht ausgewertet.
                String[] old = {"petrol", "ocean", "flamingo", "jade", "sunset", "violet", "light"};
                p.getInt("i", 0);
                // Sunset sits at position 5 in ALL, so a fresh install starts on that theme.
                for (int i = 0; i < ALL.length; i++) if (ALL[i].key.equals("sunset")) current = i;
            }
        }
        return current;
    }

    static T get(Context ctx) { return ALL[index(ctx)]; }

    /** Spiegelt das aktive Thema in die Farbfelder aus Ui. */
    static void load(Context ctx) {
        T t = get(ctx);
        // The fields are filled in the same order as the colour list documented above ALL.
        Ui.BG = t.c[0];        Ui.SURFACE = t.c[1];
        Ui.SURFACE2 = t.c[2];  Ui.LINE = t.c[3];
        Ui.PETROL = t.c[4];    Ui.PETROL_DARK = t.c[5];
        Ui.PETROL_LIGHT = t.c[6];
        Ui.TEXT = t.c[7];      Ui.TEXT2 = t.c[8];
        Ui.TEXT3 = t.c[9];
        Ui.GRAD = t.grad;
        Ui.DARK = t.dark;
        // Petrol, Ozean und Schwarz bekommen einen eigenen Blau-Violett-Akzent
        boolean accentIsAction = "petrol".equals(t.key) || "ocean".equals(t.key) || "amoled".equals(t.key);
        // Those three themes get a fixed blue-violet gradient and a light accent colour. All other
        // themes reuse their own gradient and their petrolLight colour.
        Ui.ACCENT       = accentIsAction ? gradient(0xFF2563EB, 0xFF7C3AED) : t.grad;
        Ui.ACCENT_LIGHT = accentIsAction ? 0xFFA5B4FC : t.c[6];
    }

    static void applyTo(Activity a) { a.setTheme(get(a).style); }

    /** Setzt das Thema und lässt neu zeichnen. In der MainActivity wird
     *  danach Reiter 2 geöffnet. */
    static void set(Activity a, int idx) {
        // commit writes the key synchronously, so it is already persisted when recreate rebuilds
        // the activity. An idx outside ALL throws here before anything changes.
        a.getSharedPreferences("theme", Context.MODE_PRIVATE).edit().putString("k", ALL[idx].key).commit();
        current = idx;
        load(a);
        // The extra goes into the activity's current intent, which the recreated activity reads
        // again.
        if (a instanceof MainActivity) a.getIntent().putExtra("tab", 2);
        a.recreate();
    }

    /**
     * Ui.GRAD and Ui.ACCENT can therefore have a length of two or five, depending on the theme.
     */
    private static int[] gradient(int a, int b) { return new int[]{a, b}; }
    private static int[] gradient(int a, int b, int c, int d, int e) { return new int[]{a, b, c, d, e}; }
}
