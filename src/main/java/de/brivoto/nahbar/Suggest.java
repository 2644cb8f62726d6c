/*
 * Builds a dialog for suggesting an event: name, city, kind, one or more evenings, the organiser's
 * link and an optional note. The dialog then posts these as JSON to "/suggest". open stops with a
 * toast unless online mode is on. label and field stack labelled inputs in one column inside a
 * ScrollView. Chosen dates live in a list that the date picker fills and a refresh runnable sorts
 * and shows. The send button checks the input on the UI thread, then does the request on a new
 * thread and reports back through runOnUiThread.
 */
package de.brivoto.nahbar;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.text.InputType;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Termin vorschlagen: Dialog mit Name, Stadt, Art, Daten und Link; der Vorschlag geht per POST an den Server. */
final class Suggest {
    private Suggest() {}

    /**
     * defKind preselects the spinner entry whose code equals it; a null or unknown value leaves
     * the first entry selected.
     */
    static void open(Activity act, final String defKind) {
        if (!Identity.get(act).online()) {
            Ui.toast(act, L.t("Dafür muss der Online-Modus an sein."));
            return;
        }
        int pad = Ui.dp(act, 20);
        LinearLayout col = Ui.column(act);
        col.setPadding(pad, Ui.dp(act, 8), pad, 0);

        TextView intro = Ui.text(act, L.t("Fehlt ein Termin? Schick ihn uns. Wir prüfen ihn auf der Seite des Veranstalters und tragen ihn dann für alle ein."),
                13, Ui.TEXT2, Ui.REGULAR);
        intro.setLineSpacing(0, 1.12f); col.addView(intro);

        final EditText name = field(act, col, L.t("Name der Veranstaltung"), 100);
        final EditText city = field(act, col, L.t("Stadt"), 60);

        col.addView(label(act, L.t("Art")));
        // kinds and kindNames are parallel arrays: the spinner position indexes kinds to pick the
        // "kind" value sent, so both must keep the same order and length.
        final String[] kinds = {"pride", "party", "fest", "xmas", "nye", "carn", "other"};
        final String[] kindNames = {L.t("Pride / CSD"), L.t("🎉 Party"), L.t("Festival"),
                L.t("Weihnachtsmarkt"), L.t("Silvester"), L.t("Karneval"), L.t("Anderes")};
        final Spinner spin = new Spinner(act);
        spin.setAdapter(new ArrayAdapter<>(act, android.R.layout.simple_spinner_dropdown_item, kindNames));
        for (int i = 0; i < kinds.length; i++) if (kinds[i].equals(defKind)) spin.setSelection(i);
        col.addView(spin);

        col.addView(label(act, L.t("Datum")));
        final List<String> dates = new ArrayList<>();
        final TextView dateText = Ui.text(act, "", 14, Ui.TEXT, Ui.MEDIUM);
        final TextView addDate = Ui.chip(act, "＋ " + L.t("Datum wählen"), false);
        final Runnable refresh = () -> {
            // The entries are zero-padded yyyy-MM-dd strings, so plain string sorting puts them in
            // calendar order.
            Collections.sort(dates);
            dateText.setText(dates.isEmpty() ? "" : TextUtils.join(", ", dates));
            addDate.setText("＋ " + L.t(dates.isEmpty() ? "Datum wählen" : "Weiteren Abend hinzufügen"));
        };
        addDate.setOnClickListener(v -> {
            java.util.Calendar now = java.util.Calendar.getInstance();
            new DatePickerDialog(act, (dp2, y, m, d) -> {
                // DatePickerDialog months are zero-based, so m = 0 becomes "01". Locale.ROOT keeps
                // the digits ASCII whatever the device language.
                String iso = String.format(Locale.ROOT, "%04d-%02d-%02d", y, m + 1, d);
                // Picking the same day twice adds nothing, and the list stops growing at 20 dates.
                if (!dates.contains(iso) && dates.size() < 20) dates.add(iso);
                refresh.run();
            }, now.get(java.util.Calendar.YEAR), now.get(java.util.Calendar.MONTH), now.get(java.util.Calendar.DAY_OF_MONTH)).show();
        });
        col.addView(dateText); col.addView(addDate, Ui.margins(Ui.lp(-2, -2), 0, Ui.dp(act, 6), 0, 0));

        final EditText url = field(act, col, L.t("Link zur Seite des Veranstalters"), 300);
        url.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI); url.setText("https://");
        final EditText note = field(act, col, L.t("Anmerkung (freiwillig)"), 500);

        col.addView(Ui.text(act, L.t("Bitte nur Termine mit eigener Webseite oder Ticketseite – Instagram allein reicht leider nicht."),
                12, Ui.TEXT3, Ui.REGULAR), Ui.margins(Ui.lp(-1, -2), 0, Ui.dp(act, 8), 0, Ui.dp(act, 8)));

        ScrollView scroll = new ScrollView(act); scroll.addView(col);
        AlertDialog d = new AlertDialog.Builder(act).setTitle("📝 " + L.t("Termin vorschlagen"))
                .setView(scroll).setPositiveButton(L.t("Vorschlag senden"), null)
                .setNegativeButton(L.t("Abbrechen"), null).create();
        // The click handler is replaced after the dialog shows, so a failed check returns without
        // the dialog closing itself.
        d.setOnShowListener(x -> d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String n = name.getText().toString().trim(), c = city.getText().toString().trim();
            String u = url.getText().toString().trim();
            if (n.length() < 3 || c.length() < 2) { Ui.toast(act, L.t("Name und Stadt fehlen")); return; }
            if (dates.isEmpty()) { Ui.toast(act, L.t("Datum fehlt")); return; }
            if (!u.matches("^https://\\S+\\.\\S+$")) {
                Ui.toast(act, L.t("Bitte einen Link zur Seite des Veranstalters (https://…) angeben")); return; }
            // Disabling the button blocks a second submission while the request runs; only the
            // failure path enables it again.
            v.setEnabled(false);
            new Thread(() -> {
                try {
                    JSONObject o = new JSONObject().put("name", n).put("city", c)
                            .put("kind", kinds[spin.getSelectedItemPosition()])
                            .put("dates", new JSONArray(dates)).put("url", u)
                            .put("note", note.getText().toString().trim());
                    NetEngine.get(act).api("POST", "/suggest", o);
                    act.runOnUiThread(() -> { d.dismiss(); Ui.toast(act, "🙏 " + L.t("Danke! Wir schauen uns den Termin an.")); });
                } catch (Exception e) {
                    // Server errors of type ApiError show their own message; any other exception,
                    // or one without a message, shows the generic connection hint.
                    final String msg = e instanceof NetEngine.ApiError && e.getMessage() != null ? e.getMessage()
                            : L.t("Hat nicht geklappt – Internet an?");
                    act.runOnUiThread(() -> { v.setEnabled(true); Ui.toast(act, msg); });
                }
            }).start();
        }));
        d.show();
        // Resizing the window for the soft keyboard lets the scroll view keep the focused field
        // reachable.
        if (d.getWindow() != null) d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    private static TextView label(Activity a, String s) {
        TextView t = Ui.text(a, s, 12, Ui.TEXT3, Ui.BOLD); t.setPadding(0, Ui.dp(a, 12), 0, Ui.dp(a, 4)); return t; }

    private static EditText field(Activity a, LinearLayout col, String hint, int max) {
        col.addView(label(a, hint));
        EditText e = Ui.field(a, "", max);
        // Fields allowing up to 300 characters stay single-line; only the 500-character note may
        // wrap.
        e.setSingleLine(max <= 300);
        col.addView(e, Ui.lp(-1, -2));
        return e;
    }
}
