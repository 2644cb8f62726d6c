/*
 * Holds the tables of moods and wishes and turns a stored mood object into display strings. The
 * object uses k for the mood, w for the wish and u for the expiry time in ms. clean checks
 * incoming objects; of, ofExt and emoji render them while honouring expiry and the intimate-wish
 * switch. pick shows a dialog whose two grids share one selection array, and its save button
 * writes that array to the identity with a fresh 24-hour expiry.
 */
package de.brivoto.nahbar;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/** Stimmung mit 24-Stunden-TTL. */
final class Mood {
    private Mood() {}

    /**
     * 24 hours in milliseconds, i.e. 86,400,000.
     */
    static final long TTL = 24L * 3600_000L;

    /** Intime Wünsche (18+) – die ersten vier Einträge von R_WISH. */
    private static boolean intimWish(String key) {
        if (key == null) return false;
        // Only the first four rows of R_WISH count as intimate; S_WISH carries its own rows for
        // the two general requests.
        for (int i = 0; i < 4; i++) if (R_WISH[i][0].equals(key)) return true;
        return false;
    }


    /**
     * Each row is {key, emoji, label}. The key is what gets stored, and the label is passed
     * through L.t when shown.
     */
    static final String[][] LIST = {
            {"froh", "\uD83D\uDE0A", "Gut drauf"}, {"verliebt", "\uD83E\uDD70", "Verliebt"},
            {"chill", "\uD83D\uDE0C", "Entspannt"}, {"party", "\uD83E\uDD73", "Party"},
            {"fest", "\uD83C\uDF84", "Festtagsstimmung"}, {"flirt", "\uD83D\uDE0F", "Flirty"},
            {"abenteuer", "\uD83E\uDD29", "Abenteuerlust"}, {"unterwegs", "\uD83D\uDEB6", "Unterwegs"},
            {"muede", "\uD83D\uDE34", "Müde"}, {"denk", "\uD83E\uDD14", "Nachdenklich"},
            {"traurig", "\uD83D\uDE14", "Traurig"}, {"deprimiert", "\uD83D\uDE1E", "Deprimiert"},
            {"stress", "\uD83D\uDE24", "Gestresst"}, {"krank", "\uD83E\uDD12", "Krank"},
            {"hunger", "\uD83D\uDE0B", "Hungrig"},
    };
    /** Intime Wünsche (18+) – nur wählbar, wenn die Identität 18+ ist. */
    private static final String[][] R_WISH = {
            {"aubergine", "\uD83C\uDF46", "Ich bin Top"},
            {"pfirsich", "\uD83C\uDF51", "Ich bin Bottom"},
            {"horny", "\uD83D\uDD25", "Ich bin horny"},
            {"tropfen", "\uD83D\uDCA6", "Ich will Sex"},
            {"nonudes", "\uD83D\uDE45", "Keine Nudes, bitte"},
            {"langsam", "\u2615", "Erst kennenlernen"},
    };
    /** Allgemeine Wünsche, gefolgt von den intimen. */
    private static final String[][] S_WISH = {
            {"quatschen", "\uD83D\uDCAC", "Einfach quatschen"},
            {"kaffee", "\u2615", "Auf einen Kaffee"},
            {"raus", "\uD83D\uDEB6", "Raus und was erleben"},
            {"date", "\uD83C\uDF39", "Lust auf ein Date"},
            {"nonudes", "\uD83D\uDE45", "Keine Nudes, bitte"},
            {"langsam", "\uD83D\uDC22", "Erst kennenlernen"},
            R_WISH[0], R_WISH[1], R_WISH[2], R_WISH[3],
    };
    /** Volle Wunsch-Liste (für Parsen/Anzeigen). */
    static final String[][] WISH = S_WISH;

    static JSONObject clean(JSONObject raw) {
        if (raw == null) return null;
        // Missing fields read as "" and 0, and the checks below reject both.
        String key = raw.optString("k", ""), wish = raw.optString("w", "");
        long until = raw.optLong("u", 0);
        long now = System.currentTimeMillis();
        // code checks only the key's shape, not whether it is in LIST or WISH, so unknown but
        // well-formed keys pass here and are dropped later by of.
        boolean hasKey = code(key), hasWish = code(wish);
        // The expiry must lie in the future and at most TTL plus one hour ahead: now + 25 h is
        // accepted, but one millisecond more is rejected.
        if (!(hasKey || hasWish) || until <= now || until > now + TTL + 3600_000L) return null;
        try {
            // Rebuilding the object keeps only u, k and w and drops every other field.
            JSONObject o = new JSONObject().put("u", until);
            if (hasKey) o.put("k", key);
            if (hasWish) o.put("w", wish);
            return o;
        } catch (Exception e) {
            return null;
        }
    }

    static String[] of(JSONObject raw) {
        // An expired or missing mood renders as nothing.
        if (raw == null || raw.optLong("u", 0) <= System.currentTimeMillis()) return null;
        String[] s = entry(LIST, raw.optString("k", ""));
        String[] w = entry(WISH, raw.optString("w", ""));
        // Intime Wünsche nur, wenn sie eingeschaltet sind.
        if (w != null && intimWish(w[0]) && !Traits.intimOn) w = null;
        if (s == null && w == null) return null;
        StringBuilder emoji = new StringBuilder(), line = new StringBuilder(),
                plain = new StringBuilder();
        // The mood comes first, then the wish, and a null entry is skipped, so a lone entry gets
        // no separator. Example: froh plus kaffee gives the line "<emoji> Gut drauf · <emoji> Auf
        // einen Kaffee" and the plain text "Gut drauf · Auf einen Kaffee" (before translation).
        for (String[] e : new String[][]{s, w}) {
            if (e == null) continue;
            emoji.append(e[1]);
            if (line.length() > 0) { line.append(" · "); plain.append(" · "); }
            line.append(e[1]).append(' ').append(L.t(e[2]));
            plain.append(L.t(e[2]));
        }
        // Index 0 holds the emojis alone, which emoji(Peer) returns.
        return new String[]{emoji.toString(), line.toString(), plain.toString()};
    }

    static String[] ofExt(String ext) {
        return of(Extras.parse(ext).optJSONObject("mo"));
    }

    /** Aktuelle Stimmung einer Person als Emoji (aus Ext). */
    static String emoji(Peer p) {
        String[] e = p == null ? null : ofExt(p.ext);
        return e != null ? e[0] : null;
    }

    static void pick(Activity a, Runnable done) {
        Identity id = Identity.get(a);
        JSONObject current = id.mood();
        // This two-slot selection is shared by both grids and the save handler: index 0 is the
        // mood key, index 1 the wish key, and null means none.
        String[] sel = {current == null ? null : current.optString("k", null),
                current == null ? null : current.optString("w", null)};
        // Keys that are no longer in the tables are cleared, so no tile shows them as selected and
        // saving does not write them back.
        if (entry(LIST, sel[0]) == null) sel[0] = null;
        if (entry(WISH, sel[1]) == null) sel[1] = null;

        LinearLayout col = Ui.column(a);
        int pad = Ui.dp(a, 16);
        col.setPadding(pad, Ui.dp(a, 4), pad, Ui.dp(a, 8));
        col.addView(Ui.text(a, L.t("Sichtbar für 24 Stunden"),
                13, Ui.TEXT2, Ui.REGULAR));

        grid(a, col, L.t("Wie fühlst du dich?"), LIST, sel, 0);
        // Intime Wünsche nur, wenn die eigene Identität 18+ ist.
        String[][] wishSet = WISH;
        // Without an 18+ identity the intimate wishes are left out of the grid, and a wish chosen
        // earlier is deselected so that saving drops it.
        if (!Traits.intim(a)) {
            List<String[]> sfw = new ArrayList<>();
            for (String[] w : WISH) if (!intimWish(w[0])) sfw.add(w);
            wishSet = sfw.toArray(new String[0][]);
            if (intimWish(sel[1])) sel[1] = null;
        }
        grid(a, col, L.t("Was ich heute will"), wishSet, sel, 1);

        ScrollView scroll = new ScrollView(a);
        scroll.addView(col);
        new AlertDialog.Builder(a).setView(scroll)
                .setPositiveButton(L.t("Speichern"), (d, w) -> {
                    // Saving always starts a new 24-hour window, even if nothing changed, and then
                    // notifies the BLE and network engines of the change.
                    id.setMood(sel[0], sel[1], System.currentTimeMillis() + TTL);
                    BleEngine.get(a).onProfileChanged();
                    NetEngine.get(a).kick();
                    if (done != null) done.run();
                })
                .setNegativeButton(L.t("Abbrechen"), null).show();
    }

    /** Eine Auswahlreihe (slot 0 = was ich fühle, 1 = was ich will); Einfachauswahl. */
    private static void grid(Activity a, LinearLayout col, String heading,
                             String[][] items, String[] sel, int slot) {
        col.addView(Ui.text(a, heading, 16, Ui.TEXT, Ui.BOLD),
                Ui.margins(Ui.lp(-2, -2), 0, Ui.dp(a, 14), 0, Ui.dp(a, 4)));
        GridLayout grid = new GridLayout(a);
        grid.setColumnCount(4);
        col.addView(grid, Ui.lp(-1, -2));
        // The last tile, index n-1, stands for no choice and maps to a null key.
        int n = items.length + 1; // +1 für „Keine Angabe"
        View[] tiles = new View[n];
        // refresh recolours every tile from sel[slot], so a click only needs to update the slot.
        Runnable refresh = () -> {
            for (int i = 0; i < n; i++) {
                String k = i < items.length ? items[i][0] : null;
                boolean on = k == null ? sel[slot] == null : k.equals(sel[slot]);
                tiles[i].setBackground(on
                        ? Ui.rounded(Ui.alpha(Ui.PETROL, 102), Ui.dp(a, 12)) : null);
            }
        };
        for (int i = 0; i < n; i++) {
            String k = i < items.length ? items[i][0] : null;
            LinearLayout tile = Ui.column(a);
            tile.setGravity(Gravity.CENTER);
            tile.setPadding(Ui.dp(a, 2), Ui.dp(a, 6), Ui.dp(a, 2), Ui.dp(a, 6));
            TextView emoji = Ui.text(a, k == null ? "⊘" : items[i][1], 26, Ui.TEXT, Ui.REGULAR);
            emoji.setGravity(Gravity.CENTER);
            tile.addView(emoji);
            TextView label = Ui.text(a, L.t(k == null ? "Keine Angabe" : items[i][2]),
                    11, Ui.TEXT2, Ui.MEDIUM);
            label.setGravity(Gravity.CENTER);
            label.setMaxLines(2);
            tile.addView(label);
            tile.setOnClickListener(v -> { sel[slot] = k; refresh.run(); });
            GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
            // A width of 0 with column weight 1 shares each row equally among the four columns.
            lp.width = 0;
            lp.height = GridLayout.LayoutParams.WRAP_CONTENT;
            lp.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f);
            grid.addView(tile, lp);
            tiles[i] = tile;
        }
        refresh.run();
    }

    private static String[] entry(String[][] table, String key) {
        // A null key never matches, because equals(null) is false.
        for (String[] e : table) if (e[0].equals(key)) return e;
        return null;
    }

    private static boolean code(String key) {
        // Two to ten lowercase ASCII letters; every key in the tables has this shape.
        return key != null && key.matches("[a-z]{2,10}");
    }
}
