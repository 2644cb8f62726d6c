/*
 * Holds a fixed catalog of twelve gestures and the helpers that look them up by code, render their
 * preview text and let the user choose one. Lookup is a linear scan of ALL, so valid and preview
 * both depend on get and return a fallback for unknown codes. pick builds a three-column grid of
 * buttons from ALL inside an AlertDialog; tapping a button dismisses the dialog and then hands the
 * chosen Action to the caller's Picked callback.
 */
package de.brivoto.nahbar;

import android.app.AlertDialog;
import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Der Gesten-Katalog: 12 kurze Botschaften, die per Antippen ausgewählt werden.
 */
final class Actions {

    /**
     * Callback for pick; it runs on the tapped button's click after the dialog has been dismissed.
     */
    interface Picked { void on(Action a); }

    /** Ein Aktions-Code, Emoji und wie er gesendet (outText) bzw. empfangen (inText) wird. */
    static final class Action {
        /**
         * Key used by get, valid and preview; must be unique within ALL, since get returns the
         * first match.
         */
        final String code;
        final String emoji;
        final String label;
        /** Vorschau für den Sender. */
        final String outText;
        /** Vorschau für den Empfänger. */
        final String inText;
        Action(String code, String emoji, String label, String outText, String inText) {
            this.code = code; this.emoji = emoji; this.label = label;
            this.outText = outText; this.inText = inText;
        }
    }

    /**
     * Array order is display order in pick: twelve entries fill four rows of three.
     */
    static final Action[] ALL = {
        new Action("wave", "👋", L.t("Winken"), L.t("Du hast gewunken"), L.t("hat dir gewunken")),
        new Action("wink", "😉", L.t("Zwinkern"), L.t("Du hast gezwinkert"), L.t("hat dir zugezwinkert")),
        new Action("smile", "😊", L.t("Lächeln"), L.t("Du hast gelächelt"), L.t("lächelt dich an")),
        new Action("fire", "🔥", L.t("Heiß"), L.t("Du findest das Profil heiß"), L.t("findet dich heiß")),
        new Action("crush", "😍", L.t("Schwärmen"), L.t("Du schwärmst"), L.t("schwärmt für dich")),
        new Action("coffee", "☕", L.t("Kaffee?"), L.t("Du hast auf einen Kaffee eingeladen"), L.t("lädt dich auf einen Kaffee ein")),
        new Action("drink", "🍻", L.t("Drink?"), L.t("Du hast auf einen Drink eingeladen"), L.t("fragt: Auf einen Drink?")),
        new Action("walk", "🚶", L.t("Spaziergang?"), L.t("Du hast einen Spaziergang vorgeschlagen"), L.t("fragt: Lust auf einen Spaziergang?")),
        new Action("food", "🍕", L.t("Essen?"), L.t("Du hast zum Essen eingeladen"), L.t("fragt: Gehen wir was essen?")),
        new Action("hi5", "🙌", L.t("High five"), L.t("Du hast abgeklatscht"), L.t("klatscht mit dir ab")),
        new Action("nearby", "📍", L.t("Bin in der Nähe"), L.t("Du bist in der Nähe"), L.t("ist gerade in deiner Nähe")),
        new Action("later", "⏳", L.t("Später?"), L.t("Du hast „später“ vorgeschlagen"), L.t("meldet sich später – passt das?")),
    };

    private Actions() {}

    /**
     * Linear scan; returns null for an unknown code and also for null, because equals(null) is
     * false.
     */
    static Action get(String code) {
        for (Action a : ALL) if (a.code.equals(code)) return a;
        return null;
    }

    /** Ist der Code eine bekannte Geste? */
    static boolean valid(String code) { return get(code) != null; }

    /** Vorschautext einer Geste, ausgehend oder eingehend. */
    static String preview(String code, boolean outgoing) {
        Action a = get(code);
        // Unknown codes still produce a readable preview instead of failing.
        if (a == null) return L.t("✨ Geste");
        // Example: preview("wave", true) yields the wave emoji, a space and "Du hast gewunken";
        // with false it uses the inText "hat dir gewunken".
        return a.emoji + " " + (outgoing ? a.outText : a.inText);
    }

    /** Öffnet das Auswahlfeld mit allen Gesten; {@code target} wird in der Überschrift genannt. */
    static void pick(Context ctx, String target, Picked then) {
        int pad = Ui.dp(ctx, 8f);
        LinearLayout col = Ui.column(ctx);
        col.setPadding(pad * 2, pad, pad * 2, pad);
        // One-element holder: the click lambdas need a final reference, but the dialog exists only
        // after every button has been built.
        final AlertDialog[] dlg = new AlertDialog[1];
        LinearLayout row = null;
        for (int i = 0; i < ALL.length; i++) {
            // Starts a new row at indices 0, 3, 6 and 9, so row is never null when a button is
            // added below.
            if (i % 3 == 0) {
                row = Ui.row(ctx);
                // Rows after the first get a top gap of pad; the first row has none.
                col.addView(row, Ui.margins(Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT), 0, i == 0 ? 0 : pad, 0, 0));
            }
            final Action a = ALL[i];
            LinearLayout btn = Ui.column(ctx);
            btn.setGravity(Gravity.CENTER_HORIZONTAL);
            btn.setPadding(pad / 2, pad + pad / 2, pad / 2, pad);
            btn.setBackground(Ui.ripple(Ui.rounded(Ui.SURFACE2, pad * 2)));
            TextView emoji = Ui.text(ctx, a.emoji, 30f, Ui.TEXT, Ui.REGULAR);
            emoji.setGravity(Gravity.CENTER);
            btn.addView(emoji, Ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            TextView lbl = Ui.text(ctx, a.label, 12.5f, Ui.TEXT2, Ui.MEDIUM);
            lbl.setGravity(Gravity.CENTER);
            lbl.setSingleLine(true);
            btn.addView(lbl, Ui.margins(Ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT), 0, pad / 2, 0, 0));
            btn.setOnClickListener(v -> {
                // The null check covers a click that arrives before show() has returned and filled
                // the holder.
                if (dlg[0] != null) dlg[0].dismiss();
                then.on(a);
            });
            // Width 0 with weight 1 gives each of the three buttons equal width; only columns 1
            // and 2 get a left gap.
            row.addView(btn, Ui.margins(Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f), i % 3 == 0 ? 0 : pad, 0, 0, 0));
        }
        // The title names the target when one is given; the negative button simply closes the
        // dialog without calling then.
        dlg[0] = new AlertDialog.Builder(ctx)
            .setTitle(target == null ? L.t("Geste senden") : (L.t("Geste an ") + target))
            .setView(col)
            .setNegativeButton(L.t("Abbrechen"), null)
            .show();
    }
}
