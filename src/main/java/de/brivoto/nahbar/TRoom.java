/*
 * Builds and runs a full-screen chat room dialog backed by the endpoint /troom/<id>, and adds
 * helpers that derive room ids and list active rooms. open builds the views, then a ticker on the
 * main looper starts a background GET every 5000 ms. Each GET result replaces the shared list have
 * and is repainted from it. Sending, deleting and reporting go through call, which POSTs a small
 * JSON body on a new thread and then shows the reply or a toast on the UI thread. Dismissing the
 * dialog clears open[0] and removes the ticker, so results still arriving are dropped.
 */
package de.brivoto.nahbar;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Chaträume zu Prides und Veranstaltungen. Solange der Raum offen ist, wird er alle
 * fünf Sekunden neu geladen; Nachrichten verschwinden nach 24 Stunden.
 */
final class TRoom {
    /**
     * Holder for static helpers only.
     */
    private TRoom() {}

    /** Raumkennung aus Name, Land und Beginn des Prides (gekürzter SHA-256). */
    static String prideId(Prides.P p) {
        // A missing start becomes an empty string, so prides with the same name and country and no
        // start get the same id.
        String s = p.name + "|" + p.cc + "|" + (p.start == null ? "" : p.start);
        // Keeps the first 16 characters of the encoded digest after the p prefix.
        return "p" + Crypto.hex(Crypto.sha256(s.getBytes(
                java.nio.charset.StandardCharsets.UTF_8))).substring(0, 16);
    }

    /**
     * The e and p prefixes keep event rooms and pride rooms in separate id spaces.
     */
    static String eventId(String id) { return "e" + id; }

    static void open(Activity act, String id, String name, String about) {
        // When offline the method returns before any view is built.
        if (!Identity.get(act).online()) {
            Ui.toast(act, L.t("Chaträume brauchen den Online-Modus"));
            return;
        }
        int pad = Ui.dp(act, 6);
        LinearLayout root = Ui.column(act);
        root.setPadding(Ui.dp(act, 16), pad, Ui.dp(act, 16), 0);
        if (about != null && !about.isEmpty())
            root.addView(Ui.text(act, about, 13, Ui.TEXT2, Ui.REGULAR));
        TextView intro = Ui.text(act, L.t(
                "Nachrichten verschwinden nach 24 Stunden von selbst. Bitte respektvoll bleiben: "
                        + "keine Beleidigungen, keine Werbung, keine Daten anderer Personen. "
                        + "Unpassendes kannst du melden."), 12, Ui.TEXT3, Ui.REGULAR);
        intro.setLineSpacing(0, 1.12f);
        root.addView(intro, Ui.margins(Ui.lp(-1, -2), 0, pad, 0, pad));

        LinearLayout msgs = Ui.column(act);
        ScrollView scroll = new ScrollView(act);
        scroll.addView(msgs);
        // Zero height with weight 1 lets the scroll area take all the space between the intro and
        // the send row.
        root.addView(scroll, Ui.lp(-1, 0, 1));

        LinearLayout send = Ui.row(act);
        send.setGravity(android.view.Gravity.BOTTOM);
        EditText box = Ui.field(act, L.t(
                "Nachricht an alle in diesem Raum"), 500);
        box.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                | android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        box.setMaxLines(4); Ui.incognito(box);
        // The length filter holds the 500 character limit for pasted text as well as typed text.
        box.setFilters(new InputFilter[] { new InputFilter.LengthFilter(500) });
        send.addView(box, Ui.lp(0, -2, 1));
        TextView go = Ui.button(act, L.t("Senden"), 0);
        send.addView(go, Ui.margins(Ui.lp(-2, -2), Ui.dp(act, 8), 0, 0, 0));
        root.addView(send, Ui.margins(Ui.lp(-1, -2), 0, Ui.dp(act, 8),
                0, Ui.dp(act, 8)));

        Handler ui = new Handler(Looper.getMainLooper());
        // One-element arrays let the lambdas below change these flags; they are read and written
        // only on the main thread.
        final boolean[] open = { true }, firstPaint = { true }, noNet = { false };
        // Current messages in the order the server returns them. Each load replaces the list, and
        // send, delete and report edit it in place.
        final java.util.List<JSONObject> have = new ArrayList<>();
        // paint is assigned after load is created, so load reaches it through this holder.
        final Runnable[] paint = new Runnable[1];
        Runnable load = new Runnable() { @Override public void run() {
            new Thread(() -> {
                try {
                    // Each tick runs on a fresh thread; its result is applied only if the dialog
                    // is still open when it reaches the UI thread.
                    JSONObject r = NetEngine.get(act).api("GET", "/troom/" + id, null);
                    JSONArray list = r.optJSONArray("msgs");
                    ui.post(() -> {
                        if (!open[0]) return;
                        noNet[0] = false;
                        // A successful load resets the failure flag, so the next outage is
                        // reported again.
                        have.clear();
                        for (int i = 0; list != null && i < list.length(); i++)
                            if (list.optJSONObject(i) != null)
                                have.add(list.optJSONObject(i));
                        paint[0].run();
                    });
                } catch (NetEngine.ApiError e) {
                    // wir fragen immer wieder selbst nach, darum melden wir einen
                    // Ausfall nur einmal, bis es wieder klappt
                    ui.post(() -> {
                        if (!open[0]) return;
                        // A 404 replaces the list with a notice and clears open, which stops the
                        // ticker at its next run.
                        if (e.code == 404) {
                            msgs.removeAllViews();
                            msgs.addView(Ui.text(act, L.t(
                                    "Diesen Chatraum gibt es nicht mehr."), 14, Ui.TEXT2, Ui.REGULAR));
                            open[0] = false;
                        } else if (!noNet[0]) {
                            noNet[0] = true;
                            Ui.toast(act, L.t("Der Chat ist gerade nicht erreichbar."));
                        }
                    });
                } catch (Exception e) {
                    // Any other failure gets the same single toast as a non-404 API error.
                    ui.post(() -> {
                        if (open[0] && !noNet[0]) {
                            noNet[0] = true;
                            Ui.toast(act, L.t("Der Chat ist gerade nicht erreichbar."));
                        }
                    });
                }
            }).start();
        }};
        paint[0] = () -> {
            // Checked before the views are rebuilt: a user already at the bottom is kept at the
            // end, otherwise the scroll position is left alone.
            boolean bottom = !scroll.canScrollVertically(1);
            msgs.removeAllViews();
            if (have.isEmpty()) msgs.addView(Ui.text(act, L.t(
                    "Noch keine Nachrichten in den letzten 24 Stunden. Schreib die erste!"),
                    14, Ui.TEXT2, Ui.REGULAR),
                    Ui.margins(Ui.lp(-1, -2), 0, Ui.dp(act, 12),
                            0, Ui.dp(act, 12)));
            java.text.DateFormat tf = java.text.DateFormat.getTimeInstance(
                    java.text.DateFormat.SHORT, L.locale());
            java.text.SimpleDateFormat dayFmt = new java.text.SimpleDateFormat("EE", L.locale());
            // Locale.ROOT keeps the day key independent of the user's locale. A message from today
            // shows only the time; one from another day gets a short weekday before it.
            java.text.SimpleDateFormat keyFmt = new java.text.SimpleDateFormat("yyyyMMdd", Locale.ROOT);
            String today = keyFmt.format(new Date());
            for (JSONObject o : have) {
                boolean mine = o.optInt("mine") == 1;
                // Jede Nachricht eine eigene Karte; eigene sind getönt und nach rechts eingerückt
                LinearLayout bub = Ui.column(act);
                bub.setBackground(Ui.stroked(mine ? Ui.alpha(Ui.PETROL_LIGHT, 51)
                        : Ui.SURFACE, Ui.LINE, Ui.dp(act, 1), Ui.dp(act, 14)));
                bub.setPadding(Ui.dp(act, 12), Ui.dp(act, 7),
                        Ui.dp(act, 12), Ui.dp(act, 8));

                // Kopf: Name, Zeit und Löschen (eigene) bzw. Melden (fremde)
                LinearLayout head = Ui.row(act);
                head.setGravity(android.view.Gravity.CENTER_VERTICAL);
                java.util.Date when = new java.util.Date(o.optLong("t"));
                String stamp = (keyFmt.format(when).equals(today) ? "" : dayFmt.format(when) + " ")
                        + tf.format(when);
                TextView who = Ui.text(act, o.optString("n"), 13, Ui.TEXT, Ui.BOLD);
                // Tippen auf einen fremden Namen öffnet dessen Profil, sofern es sich gerade laden lässt
                final String authorId = o.optString("u");
                // loadPeer runs on a new thread. An exception and a null result both end in the
                // not-visible toast.
                if (!mine) who.setOnClickListener(v2 -> new Thread(() -> {
                    Peer found = null;
                    try { found = NetEngine.get(act).loadPeer(authorId); }
                    catch (Exception ignored) {}
                    final boolean known = found != null;
                    act.runOnUiThread(() -> {
                        if (known) act.startActivity(new android.content.Intent(
                                act, ProfileActivity.class).putExtra("id", authorId));
                        else Ui.toast(act, L.t(
                                "Dieses Profil ist gerade nicht sichtbar."));
                    });
                }).start());
                head.addView(who);
                head.addView(Ui.text(act, "  " + stamp, 12, Ui.TEXT3, Ui.REGULAR),
                        Ui.lp(0, -2, 1));
                // Server id of the message, sent with delete requests.
                final String mid = o.optString("id");
                if (mine) {
                    // eigene Nachrichten lassen sich löschen
                    TextView del = Ui.text(act, L.t("Löschen"),
                            12, Ui.PETROL_LIGHT, Ui.BOLD);
                    del.setOnClickListener(v -> new android.app.AlertDialog.Builder(act)
                            .setMessage(L.t("Deine Nachricht löschen?"))
                            .setPositiveButton(L.t("Löschen"), (dd, w) ->
                                    call(act, id, json("del", mid), r -> {
                                        // Removes this same JSONObject instance. If a load has
                                        // replaced have in the meantime, nothing is removed and
                                        // the next load shows the server state.
                                        have.remove(o); paint[0].run();
                                    })).setNegativeButton(L.t("Abbrechen"), null).show());
                    del.setPadding(Ui.dp(act, 8), Ui.dp(act, 4), 0, Ui.dp(act, 4));
                    head.addView(del);
                } else {
                    boolean reported = o.optInt("rep") == 1;
                    TextView rep = Ui.text(act, L.t(
                            reported ? "Gemeldet" : "Melden"), 12,
                            reported ? Ui.TEXT3 : Ui.PETROL_LIGHT, Ui.BOLD);
                    // Messages already reported get a grey label with no click handler.
                    if (!reported) {
                        rep.setOnClickListener(v -> report(act, id, o, paint[0], have));
                    }
                    rep.setPadding(Ui.dp(act, 8), Ui.dp(act, 4), 0, Ui.dp(act, 4));
                    head.addView(rep);
                }
                bub.addView(head);

                String text = o.optString("x");
                TextView bt = Ui.text(act, Links.decorate(text, text,
                        Ui.PETROL_LIGHT), 15, Ui.TEXT, Ui.REGULAR);
                // Text with links opens them on tap; text without links becomes selectable
                // instead.
                if (!Links.find(text).isEmpty())
                    bt.setOnClickListener(v -> Links.openFromText(act, text, null));
                else bt.setTextIsSelectable(true);
                bub.addView(bt, Ui.margins(Ui.lp(-1, -2), 0, Ui.dp(act, 2), 0, 0));

                // Own messages are indented Ui.dp(34) on the left, and others by the same amount
                // on the right.
                msgs.addView(bub, Ui.margins(Ui.lp(-1, -2),
                        mine ? Ui.dp(act, 34) : 0, Ui.dp(act, 3),
                        mine ? 0 : Ui.dp(act, 34), Ui.dp(act, 3)));
            }
            // firstPaint is true only for the first paint, so the first load jumps to the newest
            // message.
            if (bottom || firstPaint[0]) Ui.scrollEnd(scroll);
            firstPaint[0] = false;
        };
        go.setOnClickListener(v -> {
            String text = box.getText().toString().trim();
            // The isEnabled check ignores taps while a send is in flight. The button is enabled
            // again on success, and through the fail callback on failure.
            if (text.isEmpty() || !go.isEnabled()) return;
            go.setEnabled(false);
            call(act, id, json("x", text), r -> {
                go.setEnabled(true);
                box.setText("");
                JSONObject mine = r.optJSONObject("msg");
                // The returned message is added locally, so it appears before the next poll.
                if (mine != null) have.add(mine);
                paint[0].run();
                Ui.scrollEnd(scroll);
            }, () -> go.setEnabled(true));
        });
        // Placeholder until the first load paints.
        msgs.addView(Ui.text(act, L.t("Lädt …"), 14, Ui.TEXT3, Ui.REGULAR));
        // Reposts itself only while open. Each run starts one load without waiting for the
        // previous one to finish.
        Runnable ticker = new Runnable() { @Override public void run() {
            if (!open[0]) return;
            load.run();
            ui.postDelayed(this, 5000);
        }};
        Dialog dlg = Ui.fullDialog(act, "💬 " + name, root);
        // Dismissing stops the ticker and makes loads still running drop their results.
        dlg.setOnDismissListener(d -> { open[0] = false; ui.removeCallbacks(ticker); });
        // Wird die Liste niedriger (Tastatur geht auf), während man tippt, bleibt das Ende sichtbar.
        final int[] lastH = { 0 };
        scroll.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            int h = scroll.getHeight();
            // A lastH of 0 means there was no earlier layout, so the first layout only records the
            // height.
            if (lastH[0] != 0 && h < lastH[0] && box.hasFocus())
                Ui.scrollEnd(scroll);
            lastH[0] = h;
        });
        dlg.show();
        // The first tick loads at once, right after the dialog is shown.
        ticker.run();
    }

    /**
     * Sends the message id with the chosen reason text. On success it marks the message reported
     * locally, removes it if the reply says hidden, and repaints.
     */
    private static void report(Activity act, String id, JSONObject msg,
                               Runnable paint, java.util.List<JSONObject> have) {
        String[] reasons = new String[] {
                L.t("Beleidigend oder hasserfüllt"), L.t("Werbung"),
                L.t("Gefälscht oder Spam"),
                L.t("Gefährlich oder illegal"), L.t("Anderes") };
        new AlertDialog.Builder(act)
                .setTitle(L.t("Nachricht melden – warum?"))
                .setItems(reasons, (d, w) -> {
                    JSONObject body = json("rep", msg.optString("id"));
                    // If the reason cannot be added, the report is sent without it.
                    try { body.put("r", reasons[w]); } catch (Exception ignored) {}
                    call(act, id, body, r -> {
                        try { msg.put("rep", 1); } catch (Exception ignored) {}
                        if (r.optBoolean("hidden")) have.remove(msg);
                        paint.run();
                        Ui.toast(act, L.t("Danke – wir sehen uns das an."));
                    });
                })
                .setNegativeButton(L.t("Abbrechen"), null).show();
    }

    /** Einzeiliges JSONObject { key: val }. */
    private static JSONObject json(String key, String val) {
        // On a JSON error it returns an empty object, so the request still goes out without the
        // key.
        try { return new JSONObject().put(key, val); } catch (Exception e) { return new JSONObject(); }
    }

    private interface Done { void on(JSONObject r); }

    /**
     * Without a fail callback, a failure only shows the toast.
     */
    private static void call(Activity act, String id, JSONObject body, Done ok) {
        call(act, id, body, ok, null);
    }

    /**
     * Runs the POST on a new thread and returns to the UI thread for either ok or fail. Any
     * exception skips ok.
     */
    private static void call(Activity act, String id, JSONObject body, Done ok, Runnable fail) {
        new Thread(() -> {
            try {
                JSONObject r = NetEngine.get(act).api("POST", "/troom/" + id, body);
                act.runOnUiThread(() -> ok.on(r));
            } catch (Exception e) {
                // A server error message is shown as is; any other failure, or an ApiError without
                // a message, shows the generic connectivity hint.
                String why = e instanceof NetEngine.ApiError && e.getMessage() != null
                        ? e.getMessage() : L.t("Hat nicht geklappt – Internet an?");
                act.runOnUiThread(() -> {
                    Ui.toast(act, why);
                    if (fail != null) fail.run();
                });
            }
        }).start();
    }

    /** Liste der aktiven Räume; null = nicht erreichbar. */
    interface Items { void on(JSONArray items); }

    /** Lädt die aktiven Räume im Hintergrund und meldet sie auf dem UI-Thread. */
    static void active(Activity act, Items ok) {
        // Any failure, and a reply without items, both pass null to ok.
        new Thread(() -> {
            JSONArray items = null;
            try { items = NetEngine.get(act).api("GET", "/trooms", null).optJSONArray("items"); }
            catch (Exception ignored) {}
            final JSONArray got = items;
            act.runOnUiThread(() -> ok.on(got));
        }).start();
    }
}
