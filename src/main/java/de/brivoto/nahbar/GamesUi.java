/*
 * Builds the game screens: a fixed colour gradient per game id, the emoji badge drawn on it, a row
 * for a running match, and the bottom-sheet dialog where pick lists running matches with one peer
 * above tiles for the games Addons.games returns. Running matches are JSONObjects read by key: "a"
 * is the game id, "n" and "sym" are fallbacks used when no addon info exists, "p" is the peer, "s"
 * is passed to Games.open and Games.hide, and "dran" means it is the user's turn. A row tap calls
 * Games.open and a tile tap calls Games.invite; inside the dialog both dismiss it first. Every
 * method creates views, so calls belong on the UI thread.
 */
package de.brivoto.nahbar;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

import org.json.JSONObject;

/**
 * Spiele-Oberfläche: Farbverläufe je Spiel, Spielsymbole, laufende Partien und der Auswahlbogen.
 */
final class GamesUi {

    /**
     * Only static helpers; no instances.
     */
    private GamesUi() {}

    /** Fester Farbverlauf je Spiel (von -> nach). */
    static int[] colors(String game) {
        // Switching on a null String would throw, so null is handled like an empty name and falls
        // to the default branch.
        if (game == null) game = "";
        switch (game) {
            case "wahrheit-oder-pflicht": return new int[] { 0xFFDB2777, 0xFF9D174D };
            case "zwei-wahrheiten": return new int[] { 0xFF0D9488, 0xFF115E59 };
            case "wer-wuerde-eher": return new int[] { 0xFFF97316, 0xFFC2410C };
            case "codeknacker": return new int[] { 0xFFEAB308, 0xFFA16207 };
            case "dame": return new int[] { 0xFFEA580C, 0xFF9A3412 };
            case "schach": return new int[] { 0xFF6366F1, 0xFF3730A3 };
            case "muehle": return new int[] { 0xFFF59E0B, 0xFFB45309 };
            case "vier-gewinnt": return new int[] { 0xFF3B82F6, 0xFF1E40AF };
            case "fuenf-gewinnt": return new int[] { 0xFFA855F7, 0xFF6B21A8 };
            case "halma": return new int[] { 0xFF0EA5E9, 0xFF0369A1 };
            case "schiffe-versenken": return new int[] { 0xFF14B8A6, 0xFF0E7490 };
            case "go9": return new int[] { 0xFF64748B, 0xFF334155 };
            case "kaesekaestchen": return new int[] { 0xFFF43F5E, 0xFFBE123C };
            case "reversi": return new int[] { 0xFF22C55E, 0xFF15803D };
            case "backgammon": return new int[] { 0xFFB45309, 0xFF78350F };
            case "bavariacruise": return new int[] { 0xFF2563EB, 0xFF1E3A8A };
            default:
                // Unbekannte Spiele: stabile Farben nach dem Namen.
                int[][] palette = { { 0xFF8B5CF6, 0xFF6D28D9 }, { 0xFF14B8A6, 0xFF0F766E },
                        { 0xFF10B981, 0xFF047857 }, { 0xFFEC4899, 0xFFBE185D } };
                // For ids not listed above, one of four pairs is picked from the name's hash. The
                // same name always gets the same colours, and different unknown games may share a
                // pair.
                return palette[Math.abs(game.hashCode()) % palette.length];
        }
    }

    /** Das große Spielsymbol auf seiner Verlaufsfläche; {@code size} in Dp. */
    static TextView badge(Context c, String game, String symbol, int size) {
        // A null or empty symbol shows a game-controller emoji. The text size is 46% of the badge
        // size, e.g. 21.16 for size 46.
        TextView v = Ui.text(c, symbol == null || symbol.isEmpty() ? "\uD83C\uDFAE" : symbol,
                size * 0.46f, 0xFFFFFFFF, Ui.REGULAR);
        v.setGravity(Gravity.CENTER);
        v.setIncludeFontPadding(false); // sonst steht's Emoji rechnerisch nicht in der Mitte
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TL_BR, colors(game));
        // Corners round at 30% of the size, e.g. 13.8 dp for a 46 dp badge. The gradient runs
        // top-left to bottom-right.
        g.setCornerRadius(Ui.dp(c, size * 0.30f));
        v.setBackground(g);
        // The badge carries its own square LinearLayout params, so callers add it without passing
        // any.
        v.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(c, size), Ui.dp(c, size)));
        return v;
    }

    /** Kleine Statuspille (neutral oder Akzent). */
    static TextView pill(Context c, String text, boolean accent) {
        // The accent pill uses white text on the accent background. The neutral pill uses
        // secondary text on a soft rounded background.
        TextView v = Ui.text(c, text, 12, accent ? 0xFFFFFFFF : Ui.TEXT2, Ui.MEDIUM);
        v.setPadding(Ui.dp(c, 10), Ui.dp(c, 3), Ui.dp(c, 10), Ui.dp(c, 4));
        v.setBackground(accent ? Ui.accent(Ui.dp(c, 12))
                : Ui.rounded(Ui.soft(), Ui.dp(c, 12)));
        v.setSingleLine(true);
        return v;
    }

    /** Eine laufende Partie als Zeile; {@code withPeer} zeigt den Mitspieler im Titel. */
    static View runRow(Activity activity, JSONObject s, boolean withPeer, Runnable afterOpen) {
        Addons.Info info = Addons.get(activity, s.optString("a"));
        // Without installed addon info, the stored name is used; if that is missing too, the raw
        // game id is shown.
        String name = info == null ? s.optString("n", s.optString("a")) : info.name();
        String sym = info == null ? s.optString("sym", "\uD83C\uDFAE") : info.symbol;
        String peer = Games.peerName(activity, s.optString("p"));

        LinearLayout row = Ui.row(activity);
        row.setPadding(Ui.dp(activity, 12), Ui.dp(activity, 10), Ui.dp(activity, 6), Ui.dp(activity, 10));
        row.setBackground(Ui.ripple(Ui.rounded(Ui.cardBg(), Ui.dp(activity, 18))));
        row.setElevation(Ui.dp(activity, 1.5f));
        row.addView(badge(activity, s.optString("a"), sym, 46));

        LinearLayout texts = Ui.column(activity);
        TextView nameView = Ui.text(activity, withPeer ? name + " \u00B7 " + peer : name,
                16, Ui.TEXT, Ui.BOLD);
        nameView.setSingleLine(true);
        nameView.setEllipsize(TextUtils.TruncateAt.END);
        texts.addView(nameView);
        // A missing "dran" reads as false, so the pill then names the peer as the one to move.
        boolean myTurn = s.optBoolean("dran");
        LinearLayout pills = Ui.row(activity);
        pills.addView(pill(activity, myTurn ? L.t("Du bist dran")
                : L.t("{p} ist dran").replace("{p}", peer), myTurn));
        texts.addView(pills, Ui.margins(Ui.lp(-2, -2), 0, Ui.dp(activity, 5), 0, 0));
        row.addView(texts, Ui.margins(Ui.lp(0, -2, 1), Ui.dp(activity, 12), 0, Ui.dp(activity, 4), 0));

        TextView play = Ui.text(activity, "\u25B6", 14, 0xFFFFFFFF, Ui.BOLD);
        play.setGravity(Gravity.CENTER);
        play.setBackground(Ui.accent(Ui.dp(activity, 18)));
        row.addView(play, Ui.lp(Ui.dp(activity, 36), Ui.dp(activity, 36)));

        TextView hide = Ui.text(activity, "\u2715", 15, Ui.TEXT3, Ui.MEDIUM);
        hide.setGravity(Gravity.CENTER);
        hide.setContentDescription(L.t("Ausblenden"));
        hide.setBackground(Ui.ripple(null));
        // Hiding only removes this row from view and records the session via Games.hide. The toast
        // says it returns when the peer moves.
        hide.setOnClickListener(v -> {
            Games.hide(activity, s.optString("s"));
            row.setVisibility(View.GONE);
            Ui.toast(activity, L.t("Ausgeblendet \u2013 zieht {p}, ist das Spiel wieder da.")
                    .replace("{p}", peer));
        });
        row.addView(hide, Ui.margins(Ui.lp(Ui.dp(activity, 40), Ui.dp(activity, 40)),
                Ui.dp(activity, 4), 0, 0, 0));

        row.setOnClickListener(v -> {
            // afterOpen runs before the match opens; pick uses it to dismiss its dialog first.
            if (afterOpen != null) afterOpen.run();
            Games.open(activity, s.optString("s"));
        });
        Ui.pressable(row);
        return row;
    }

    /** Eine Spielkachel fürs Raster: Verlauf aus der eigenen Farbe, großes Symbol, Name, Beschreibung. */
    private static View tile(Activity activity, Addons.Info g, int width, Runnable onPick) {
        LinearLayout t = Ui.column(activity);
        t.setPadding(Ui.dp(activity, 14), Ui.dp(activity, 14), Ui.dp(activity, 14), Ui.dp(activity, 14));
        // The tile background reuses the game's badge colours with reduced alpha, plus a border in
        // the first colour.
        int[] c = colors(g.id);
        GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[] { Ui.alpha(c[0], 64), Ui.alpha(c[1], 26) });
        bg.setCornerRadius(Ui.dp(activity, 20));
        bg.setStroke(Ui.dp(activity, 1), Ui.alpha(c[0], 85));
        t.setBackground(Ui.ripple(bg));
        t.addView(badge(activity, g.id, g.symbol, 48));
        TextView name = Ui.text(activity, g.name(), 15.5f, Ui.TEXT, Ui.BOLD);
        name.setMaxLines(2);
        name.setEllipsize(TextUtils.TruncateAt.END);
        t.addView(name, Ui.margins(Ui.lp(-1, -2), 0, Ui.dp(activity, 10), 0, 0));
        // Nur den ersten Satz zeigen.
        String info = g.info();
        // Only the first sentence is shown. "Klassiker. Zwei Spieler." becomes "Klassiker."; text
        // without ". " is shown whole.
        int first = info.indexOf(". ");
        TextView infoView = Ui.text(activity, first > 0 ? info.substring(0, first + 1) : info,
                12.5f, Ui.TEXT2, Ui.REGULAR);
        infoView.setMaxLines(3);
        infoView.setEllipsize(TextUtils.TruncateAt.END);
        infoView.setLineSpacing(0, 1.1f);
        t.addView(infoView, Ui.margins(Ui.lp(-1, -2), 0, Ui.dp(activity, 3), 0, 0));
        t.setOnClickListener(v -> onPick.run());
        Ui.pressable(t);
        GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
        lp.width = width;
        lp.setMargins(Ui.dp(activity, 5), Ui.dp(activity, 5), Ui.dp(activity, 5), Ui.dp(activity, 5));
        // Filling vertically gives both tiles in a grid row the same height even when their texts
        // differ in length.
        lp.setGravity(Gravity.FILL_VERTICAL);
        t.setLayoutParams(lp);
        return t;
    }

    /**
     * Section heading with configurable top padding in dp, so the first section can sit further
     * from the title.
     */
    private static TextView head(Context c, String text, int topDp) {
        TextView h = Ui.text(c, text, 13, Ui.TEXT3, Ui.MEDIUM);
        h.setPadding(Ui.dp(c, 4), Ui.dp(c, topDp), 0, Ui.dp(c, 8));
        return h;
    }

    /**
     * Der Auswahlbogen: oben die laufenden Partien mit der Person, darunter die verfügbaren
     * Spiele als Kacheln mit Beschreibung.
     */
    static void pick(Activity activity, String peerId) {
        List<Addons.Info> games = Addons.games(activity);
        List<JSONObject> runningList = Games.running(activity, peerId);
        String who = Games.peerName(activity, peerId);

        Dialog d = new Dialog(activity);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = Ui.column(activity);
        ScrollView scroll = new ScrollView(activity);
        // Deckender Untergrund mit oben gerundeten Ecken.
        GradientDrawable sheet = new GradientDrawable();
        sheet.setColor(Ui.SURFACE);
        float r = Ui.dp(activity, 26);
        // Radii come as x/y pairs per corner starting top-left. Only the top-left and top-right
        // pairs are non-zero, so the bottom stays square against the screen edge.
        sheet.setCornerRadii(new float[]{ r, r, r, r, 0, 0, 0, 0 });
        scroll.setBackground(sheet);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        scroll.addView(root);
        int padH = Ui.dp(activity, 14);
        root.setPadding(padH, Ui.dp(activity, 10), padH, Ui.dp(activity, 18));
        // Edge-to-edge: der Sheet-Boden darf nicht hinter der Navigationsleiste hängen.
        scroll.setOnApplyWindowInsetsListener((v, insets) -> {
            // From API 30 the navigation-bar inset is read by type. Older versions use the
            // combined system-window bottom inset.
            int bottom = Build.VERSION.SDK_INT >= 30
                    ? insets.getInsets(WindowInsets.Type.navigationBars()).bottom
                    : insets.getSystemWindowInsetBottom();
            root.setPadding(padH, Ui.dp(activity, 10), padH, Ui.dp(activity, 18) + bottom);
            return insets;
        });

        // Griff oben am Bogen.
        View grabber = new View(activity);
        grabber.setBackground(Ui.rounded(Ui.LINE, Ui.dp(activity, 2)));
        // A 40×4 dp bar centred at the top of the sheet.
        LinearLayout.LayoutParams gp = Ui.lp(Ui.dp(activity, 40), Ui.dp(activity, 4));
        gp.gravity = Gravity.CENTER_HORIZONTAL;
        root.addView(grabber, gp);

        TextView title = Ui.text(activity, L.t("Was wollt ihr spielen?"), 21, Ui.TEXT, Ui.BOLD);
        title.setPadding(Ui.dp(activity, 4), Ui.dp(activity, 14), 0, 0);
        root.addView(title);
        TextView who2 = Ui.text(activity,
                "\uD83C\uDFAE " + L.t("Spielen mit {p}").replace("{p}", who),
                14, Ui.TEXT2, Ui.MEDIUM);
        who2.setPadding(Ui.dp(activity, 4), Ui.dp(activity, 2), 0, 0);
        root.addView(who2);

        if (!runningList.isEmpty()) {
            root.addView(head(activity, L.t("Laufende Spiele"), 18));
            for (JSONObject s : runningList) {
                // Only the first six running matches are listed; the rest are skipped.
                if (runningList.indexOf(s) >= 6) break; // höchstens sechs laufende Partien
                // Passing dismiss as afterOpen closes the sheet before the match opens.
                root.addView(runRow(activity, s, false, d::dismiss),
                        Ui.margins(Ui.lp(-1, -2), 0, 0, 0, Ui.dp(activity, 8)));
            }
        }

        if (games.isEmpty()) {
            // Hinweis, wenn keine Spiele vorhanden sind.
            LinearLayout none = Ui.card(activity);
            none.addView(Ui.text(activity, L.t("Noch keine Spiele"), 16, Ui.TEXT, Ui.BOLD));
            none.addView(Ui.text(activity, L.t("Spiele sind Addons. Lade sie im Browser herunter oder hole sie vom Handy einer Person in der Nähe."),
                    14, Ui.TEXT2, Ui.REGULAR), Ui.margins(Ui.lp(-1, -2), 0, Ui.dp(activity, 6), 0, 0));
            root.addView(none, Ui.margins(Ui.lp(-1, -2), 0, Ui.dp(activity, 16), 0, 0));
        } else {
            // The label and spacing depend on whether running matches are shown above: "Spiel
            // wählen" with 18 dp when none are shown, otherwise "Neues Spiel" with 12 dp.
            root.addView(head(activity, L.t(runningList.isEmpty() ? "Spiel wählen" : "Neues Spiel"),
                    runningList.isEmpty() ? 18 : 12));
            GridLayout grid = new GridLayout(activity);
            grid.setColumnCount(2);
            // Column width is the screen width minus both side paddings and the 20 dp of tile
            // margins (5 dp on each side of two tiles), halved. At density 3 on a 1080 px screen:
            // (1080 − 84 − 60) / 2 = 468 px.
            int colW = (activity.getResources().getDisplayMetrics().widthPixels - padH * 2 - Ui.dp(activity, 20)) / 2;
            for (Addons.Info g : games) {
                grid.addView(tile(activity, g, colW, () -> {
                    d.dismiss();
                    Games.invite(activity, peerId, g.id);
                }));
            }
            // Negative 5 dp side margins cancel the tiles' outer margins, so tile edges line up
            // with the title padding.
            root.addView(grid, Ui.margins(Ui.lp(-1, -2), -Ui.dp(activity, 5), 0, -Ui.dp(activity, 5), 0));
        }
        d.setContentView(scroll);
        Window w = d.getWindow();
        if (w != null) {
            // A transparent window background lets the sheet's rounded top corners show. The
            // window sits at the bottom and spans the full width.
            w.setBackgroundDrawableResource(android.R.color.transparent);
            w.setGravity(Gravity.BOTTOM);
            w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        d.show();
    }
}
