/*
 * Offers two dialogs that send venue hints to the server: one suggests a new venue, the other
 * reports a problem with a listed one. Each returns with a toast when online mode is off, then
 * builds its form in a scrolling column. The positive button's handler is installed in
 * onShowListener, so failed validation keeps the dialog open. Both hand a JSONObject to send,
 * which POSTs it to /venuetip off the UI thread. The helpers label, field and privacy build the
 * shared form parts.
 */
package de.brivoto.nahbar;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;

/** Hinweise zu Lokalen: neue vorschlagen oder Fehler melden. Geprüft wird von Hand. */
final class VenueTip {
    /**
     * Only static members, so no instances.
     */
    private VenueTip() {}

    /** Ein Lokal vorschlagen. */
    static void missing(final Activity ctx, String preKind, String preStadt, final String cc) {
        if (!Identity.get(ctx).online()) {
            Ui.toast(ctx, L.t("Dafür muss der Online-Modus an sein.")); return;
        }
        final int pad = Ui.dp(ctx, 20);
        LinearLayout box = Ui.column(ctx); box.setPadding(pad, Ui.dp(ctx, 8), pad, 0);

        box.addView(label(ctx, L.t("Art")));
        // kinds and labels are parallel by index, and the spinner position maps back into kinds
        // when sending.
        final String[] kinds = {"bar", "club", "sauna", "party"};
        final String[] labels = {L.t("Bar"), L.t("Club"), L.t("Sauna"), L.t("Partyreihe")};
        final Spinner spinner = new Spinner(ctx);
        spinner.setAdapter(new ArrayAdapter<>(ctx, android.R.layout.simple_spinner_dropdown_item, labels));
        for (int i = 0; i < kinds.length; i++) if (kinds[i].equals(preKind)) spinner.setSelection(i);
        box.addView(spinner);

        final android.widget.EditText name = field(ctx, box, L.t("Name des Lokals"), 100);
        final android.widget.EditText stadt = field(ctx, box, L.t("Stadt"), 60);
        if (preStadt != null) stadt.setText(preStadt);
        final android.widget.EditText strasse = field(ctx, box, L.t("Adresse (Straße, Hausnummer)"), 150);
        final android.widget.EditText web = field(ctx, box, L.t("Webseite (falls bekannt)"), 300); web.setInputType(0x00000011);
        final android.widget.EditText note = field(ctx, box, L.t("Hinweis (optional)"), 500);

        box.addView(privacy(ctx), Ui.margins(Ui.lp(-1, -2), 0, Ui.dp(ctx, 8), 0, Ui.dp(ctx, 8)));

        ScrollView scroll = new ScrollView(ctx); scroll.addView(box);
        // The positive button gets a null listener here and its real handler after showing. A
        // builder listener would always dismiss the dialog, even when validation fails.
        final AlertDialog d = new AlertDialog.Builder(ctx).setTitle("📝 " + L.t("Lokal vorschlagen"))
                .setView(scroll).setPositiveButton(L.t("Senden"), null).setNegativeButton(L.t("Abbrechen"), null).create();
        d.setOnShowListener(x -> d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            final String n = name.getText().toString().trim(), s = stadt.getText().toString().trim();
            final String st = strasse.getText().toString().trim(), w = web.getText().toString().trim();
            // After trimming, name and city need at least 2 characters each, so "X" is rejected;
            // then either an address or a website must be given.
            if (n.length() < 2 || s.length() < 2) { Ui.toast(ctx, L.t("Bitte Name und Stadt angeben")); return; }
            if (st.isEmpty() && w.isEmpty()) { Ui.toast(ctx, L.t("Bitte Adresse oder Webseite angeben")); return; }
            try {
                JSONObject p = new JSONObject().put("typ", "neu").put("name", n)
                        .put("kind", kinds[spinner.getSelectedItemPosition()]).put("city", s)
                        .put("cc", cc == null ? "" : cc).put("addr", st).put("web", w)
                        .put("note", note.getText().toString().trim());
                send(ctx, d, v, p, L.t("Danke! Wir prüfen den Hinweis und nehmen das Lokal dann in die Liste auf."));
            } catch (Exception ignored) {}
        }));
        d.show();
        // Set after show() so the on-screen keyboard resizes the dialog instead of covering the
        // lower fields.
        if (d.getWindow() != null) d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    /** Einen Fehler zu einem Lokal melden. */
    static void wrong(final Activity ctx, final Venues.V v) {
        if (!Identity.get(ctx).online()) { Ui.toast(ctx, L.t("Dafür muss der Online-Modus an sein.")); return; }
        final int pad = Ui.dp(ctx, 20);
        LinearLayout box = Ui.column(ctx); box.setPadding(pad, Ui.dp(ctx, 8), pad, 0);
        box.addView(Ui.text(ctx, v.name + (v.city.isEmpty() ? "" : " · " + v.city), 14, Ui.TEXT2, Ui.MEDIUM));

        // gruende holds the reason keys that are sent, and texte holds the matching labels, by
        // index.
        String[] gruende = {"zu", "nicht", "party", "falsch"};
        String[] texte = {L.t("Geschlossen"), L.t("Kein queeres Lokal"),
                L.t("Partyreihe ohne festen Ort"), L.t("Angaben falsch")};
        final RadioGroup grupe = new RadioGroup(ctx); grupe.setOrientation(RadioGroup.VERTICAL);
        for (int i = 0; i < gruende.length; i++) {
            // Button ids are 1000 + index, so subtracting 1000 from the checked id recovers the
            // reason. For example, "Angaben falsch" has id 1003, which maps to "falsch".
            RadioButton b = new RadioButton(ctx); b.setId(1000 + i); b.setText(texte[i]);
            b.setTextColor(Ui.TEXT); b.setTextSize(15); grupe.addView(b);
        }
        box.addView(grupe, Ui.margins(Ui.lp(-1, -2), 0, Ui.dp(ctx, 6), 0, 0));
        final android.widget.EditText note = field(ctx, box, L.t("Hinweis (optional)"), 500);
        box.addView(privacy(ctx), Ui.margins(Ui.lp(-1, -2), 0, Ui.dp(ctx, 8), 0, Ui.dp(ctx, 8)));

        ScrollView scroll = new ScrollView(ctx); scroll.addView(box);
        final AlertDialog d = new AlertDialog.Builder(ctx).setTitle("⚠️ " + L.t("Was stimmt nicht?"))
                .setView(scroll).setPositiveButton(L.t("Senden"), null).setNegativeButton(L.t("Abbrechen"), null).create();
        d.setOnShowListener(x -> {
            // Senden stays disabled until a reason is checked; a checked id of -1 means none.
            d.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            grupe.setOnCheckedChangeListener((g, id) -> d.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(id != -1));
            d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(p -> {
                int i = grupe.getCheckedRadioButtonId() - 1000;
                if (i < 0 || i >= gruende.length) return;
                try {
                    JSONObject j = new JSONObject().put("typ", "fehler").put("vid", v.id)
                            .put("reason", gruende[i]).put("name", v.name).put("kind", v.kind)
                            .put("city", v.city).put("cc", v.cc).put("note", note.getText().toString().trim());
                    send(ctx, d, p, j, L.t("Danke! Wir prüfen den Hinweis."));
                } catch (Exception ignored) {}
            });
        });
        d.show();
        if (d.getWindow() != null) d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    /**
     * Disables the tapped button so the same hint is not sent twice while the request runs. On
     * success it dismisses and shows ok. On failure it shows the ApiError message if there is one,
     * otherwise a generic text, and re-enables the button.
     */
    private static void send(final Activity ctx, final AlertDialog d, final View btn, final JSONObject body, final String ok) {
        btn.setEnabled(false);
        new Thread(() -> {
            try {
                NetEngine.get(ctx).api("POST", "/venuetip", body);
                ctx.runOnUiThread(() -> { d.dismiss(); Ui.toast(ctx, ok); });
            } catch (Exception e) {
                final String m = e instanceof NetEngine.ApiError && e.getMessage() != null ? e.getMessage()
                        : L.t("Hat nicht geklappt – Internet an?");
                ctx.runOnUiThread(() -> { btn.setEnabled(true); Ui.toast(ctx, m); });
            }
        }).start();
    }

    private static TextView privacy(Activity ctx) {
        TextView tv = Ui.text(ctx, L.t("Hinweise werden von Hand geprüft. Gespeichert wird nur, was du hier einträgst – nach der Prüfung höchstens 90 Tage."), 12, Ui.TEXT3, Ui.REGULAR);
        tv.setLineSpacing(0, 1.12f);
        return tv;
    }

    private static TextView label(Activity ctx, String s) {
        TextView tv = Ui.text(ctx, s, 12, Ui.TEXT3, Ui.BOLD);
        tv.setPadding(0, Ui.dp(ctx, 12), 0, Ui.dp(ctx, 4));
        return tv;
    }

    private static android.widget.EditText field(Activity ctx, LinearLayout box, String hint, int max) {
        box.addView(label(ctx, hint));
        android.widget.EditText et = Ui.field(ctx, "", max);
        // Limits up to 300 give single-line fields, so the 500-character note wraps over several
        // lines.
        et.setSingleLine(max <= 300);
        box.addView(et, Ui.lp(-1, -2));
        return et;
    }
}
