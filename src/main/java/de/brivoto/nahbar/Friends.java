/*
 * Builds the app's friends features: questions that friends answer about a person, star-and-tag
 * ratings, friend requests and introductions between two friends. Each server call goes through
 * bg, which does the network work on a new thread and delivers the result or error back on the UI
 * thread, where views and dialogs are built from the JSON replies. fillProfile and showProfile
 * render the section on another person's profile. meCard, loadMe and showMe render the user's own
 * inbox, which is cached in the static meCache for a minute. Actions that change data clear that
 * cache and then run a reload callback that refetches and redraws the affected container.
 */
package de.brivoto.nahbar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static helpers and the shared inbox cache, so it is never instantiated.
 */
final class Friends {
    private Friends() {}

    /** The question catalogue; {n} stands for the person's name. */
    static final String[][] FQS = {
        {"w3", "Beschreib {n} in drei Worten"},
        {"sup", "Die Superkraft von {n} ist …"},
        {"call", "Um 3 Uhr nachts würde ich {n} anrufen, weil …"},
        {"best", "Mein schönstes Erlebnis mit {n} …"},
        {"fun", "Mit {n} kann man stundenlang reden über …"},
        {"tip", "Bevor du {n} triffst, solltest du wissen …"},
        {"date", "Mit {n} solltest du unbedingt mal …"},
        {"green", "Die größte Green Flag an {n} …"},
    };

    /**
     * Scans FQS in order for the key and returns its template text, or null when the key is not in
     * the catalogue. showProfile and showMe use that null to drop answers to unknown questions
     * before item or replyDialog ever read the template.
     */
    private static String getQuestion(String key) {
        for (String[] q : FQS) if (q[0].equals(key)) return q[1];
        return null;
    }

    /**
     * Translates the template first and only then substitutes the name, so the translation lookup
     * sees the raw template with {n} still in it. Every occurrence is replaced, which matters for
     * templates that name the person twice.
     */
    static String tn(String question, String name) {
        return L.t(question).replace("{n}", name);
    }

    private static int toDp(Context context, float value) {
        return Ui.dp(context, value);
    }

    /** Runs work off the main thread and hands the result back on it. */
    interface Job<T> {
        /**
         * Work may throw any Exception. bg catches it and routes it to the error callback instead
         * of letting it end the thread silently.
         */
        T run() throws Exception;
    }

    interface Done<T> {
        void on(T value);
    }

    /**
     * Starts a fresh thread for each call, with no pool and no cancellation. The outcome is posted
     * back with runOnUiThread and dropped if the activity is finishing by then, so at most one of
     * ok or err runs and never on a closing screen. If err is null, a failure is ignored. Because
     * ok runs on the UI thread, callers build their views there.
     */
    static <T> void bg(Activity activity, Job<T> work, Done<T> ok, Done<Exception> err) {
        new Thread(() -> {
            T result = null; Exception failure = null;
            try { result = work.run(); } catch (Exception e) { failure = e; }
            // Copies the results into final locals because the lambda below can only capture
            // effectively final variables.
            final T value = result; final Exception problem = failure;
            activity.runOnUiThread(() -> {
                if (activity.isFinishing()) return;
                if (problem == null) ok.on(value);
                else if (err != null) err.on(problem);
            });
        }, "rangr-friends").start();
    }

    /**
     * Returns the HTTP status carried by NetEngine.ApiError and 0 for any other exception, which
     * failToast treats as a lost connection.
     */
    private static int code(Exception e) {
        return e instanceof NetEngine.ApiError ? ((NetEngine.ApiError) e).code : 0;
    }

    /**
     * Maps the status from code to a toast: 429 gives a retry-later notice, 403 a friends-only
     * notice, and 0 (any non-API exception, such as a network failure) a no-connection notice. Any
     * other status, such as 500, gives the generic failure text.
     */
    private static void failToast(Activity activity, Exception e) {
        int http = code(e);
        String msg;
        if (http == 429) msg = L.t("Zu oft – versuch es später.");
        else if (http == 403) msg = L.t("Nur unter Freunden möglich.");
        else if (http == 0) msg = L.t("Keine Verbindung zum Server.");
        else msg = L.t("Hat nicht geklappt");
        Ui.toast(activity, msg);
    }

    private static NetEngine net(Context context) {
        return NetEngine.get(context);
    }

    /** Display name for an id, asking the server if it isn't known locally; "?" if none. */
    static String nameOf(Context context, String id) {
        // The user's own id resolves from Identity with no lookup. Other ids go to the local Store
        // first and fall back to NetEngine.loadPeer only when the stored peer is missing or has an
        // empty name. Because it may hit the network, every shown caller runs it inside bg work.
        if (id.equals(Identity.get(context).id)) return Identity.get(context).name();
        Peer peer = Store.get(context).peer(id);
        if (peer == null || peer.name == null || peer.name.isEmpty()) {
            // Swallowing the error means an unreachable profile only yields "?" instead of failing
            // a whole batch of lookups in fillProfile, loadMe or introDialog.
            try { peer = net(context).loadPeer(id); } catch (Exception ignored) {}
        }
        return peer == null || peer.name == null || peer.name.isEmpty() ? "?" : peer.name;
    }

    static void openProfile(Activity activity, String id) {
        // Loads the peer before navigating, but the loaded value is not passed on, so the load
        // only gates the navigation. On failure a toast appears and ProfileActivity is never
        // started.
        bg(activity, () -> net(activity).loadPeer(id),
            ok -> activity.startActivity(new Intent(activity, ProfileActivity.class).putExtra("id", id)),
            err -> failToast(activity, err));
    }

    static void openChat(Activity activity, String id, String draft) {
        // Follows the same load-then-navigate pattern as openProfile. The optional draft travels
        // as the "draft" extra, and a null draft leaves that extra unset.
        bg(activity, () -> net(activity).loadPeer(id),
            ok -> {
            Intent intent = new Intent(activity, ChatActivity.class).putExtra("id", id);
            if (draft != null) intent.putExtra("draft", draft);
            activity.startActivity(intent);
        }, err -> failToast(activity, err));
    }

    /**
     * Secondary 13sp text with 1.2 line spacing, used for hints, bylines and placeholders
     * throughout.
     */
    private static TextView small(Context context, String text) {
        TextView view = Ui.text(context, text, 13, Ui.TEXT2, Ui.REGULAR);
        view.setLineSpacing(0, 1.2f);
        return view;
    }

    private static TextView head(Context context, String text) {
        return Ui.text(context, text, 15, Ui.TEXT, Ui.BOLD);
    }

    /**
     * Layout params that match the parent's width (-1), wrap the content's height (-2) and have
     * only a top margin, given in dp and converted through toDp.
     */
    private static LinearLayout.LayoutParams top(Context context, int topDp) {
        return Ui.margins(Ui.lp(-1, -2), 0, toDp(context, topDp), 0, 0);
    }

    /**
     * Wrapping container for chips and pills, with both spacing values set to 6dp.
     */
    private static FlowLayout flow(Context context) {
        return new FlowLayout(context, toDp(context, 6), toDp(context, 6));
    }

    private static TextView chip(Context context, String label, boolean primary, View.OnClickListener click) {
        TextView view = Ui.chip(context, label, primary);
        view.setOnClickListener(click);
        return view;
    }

    // ================================================================
    // Ratings
    // ================================================================

    static final String[][] FTAGS = {
        {"fun", "😂", "Lustig"},
        {"rel", "🤝", "Zuverlässig"},
        {"kind", "💛", "Herzlich"},
        {"ear", "👂", "Guter Zuhörer"},
        {"adv", "🧭", "Abenteuerlustig"},
        {"smart", "🧠", "Klug"},
        {"style", "✨", "Stilvoll"},
        {"cook", "🍳", "Kocht super"},
    };

    /**
     * Finds the tag row {key, emoji, German label} by key, or returns null for keys not in FTAGS,
     * which rating then skips.
     */
    private static String[] ftag(String key) {
        for (String[] t : FTAGS) if (t[0].equals(key)) return t;
        return null;
    }

    /**
     * Rounds half up to a whole number of filled stars out of five: 3.5 rounds to 4 and gives
     * ★★★★☆, while 3.4 gives ★★★☆☆. Values of 5 or more give five filled stars, and values below
     * 0.5 give none.
     */
    static String stars(double n) {
        int full = (int) Math.round(n);
        StringBuilder out = new StringBuilder();
        for (int i = 1; i <= 5; i++) out.append(i <= full ? '★' : '☆');
        return out.toString();
    }

    private static View rating(Context context, JSONObject rating) {
        // A missing rating object and an average of zero or less both render the same placeholder
        // hint instead of a card.
        if (rating == null || rating.optDouble("avg", 0) <= 0) {
            return small(context, "⭐ " + L.t("Noch zu wenige Bewertungen von Freunden (ab 2 sichtbar)."));
        }
        LinearLayout card = Ui.column(context);
        card.setBackground(Ui.rounded(Ui.SURFACE2, toDp(context, 12)));
        card.setPadding(toDp(context, 12), toDp(context, 10), toDp(context, 12), toDp(context, 10));
        // Shows the stars next to the average with one decimal in the app's locale. For example,
        // 4.25 shows ★★★★☆ and 4.3, or 4,3 under a comma-decimal locale.
        card.addView(Ui.text(context,
            stars(rating.optDouble("avg")) + "  " + String.format(L.locale(), "%.1f", rating.optDouble("avg")),
            17, 0xFFFBBF24, Ui.BOLD));
        card.addView(small(context,
            L.f("{n} Freunde haben bewertet", rating.optInt("n"))));

        // Maps tag keys to counts. Each count is shown on its pill and used for ordering.
        JSONObject tags = rating.optJSONObject("tags");
        if (tags != null && tags.length() > 0) {
            java.util.List<String[]> list = new ArrayList<>();      // label, count
            Iterator<String> keys = tags.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                String[] tag = ftag(key);
                if (tag != null) {
                    // Each pill keeps its display label and, separately, its count as a string so
                    // the sort below can compare counts.
                    list.add(new String[]{tag[1] + " " + L.t(tag[2])
                        + " · " + tags.optInt(key), String.valueOf(tags.optInt(key))});
                }
            }
            // Sorts by count, highest first: with fun at 3 and rel at 5, rel comes first. Ties
            // keep their key-iteration order because List.sort is stable.
            list.sort((a, b) -> Integer.parseInt(b[1]) - Integer.parseInt(a[1]));
            FlowLayout strip = flow(context);
            for (String[] pill : list) strip.addView(Ui.tag(context, pill[0]));
            card.addView(strip, top(context, 8));
        }
        return card;
    }

    // ================================================================
    // Answers
    // ================================================================

    private static View item(Activity activity, JSONObject answer, String subjectName,
                             Map<String, String> names, boolean mine, String subjectId, Runnable reload) {
        // Builds one answer card: the question line, the quoted text, the author byline with a
        // status marker, an optional reply and action chips. mine means the viewer is the subject
        // of the answer, as in the inbox, and switches between moderation chips and the chat chip.
        // subjectId is only read when mine is false, so inbox callers pass null.
        LinearLayout card = Ui.column(activity);
        card.setBackground(Ui.rounded(Ui.SURFACE2, toDp(activity, 12)));
        card.setPadding(toDp(activity, 12), toDp(activity, 10), toDp(activity, 12), toDp(activity, 10));

        String question = answer.optString("k");
        String text = answer.optString("text");
        String reply = answer.optString("reply", "");
        // st drives both the byline marker and the chips. 0 is marked as awaiting release, 2 as
        // hidden, and 1 gets no marker and counts as shown in the profile.
        int status = answer.optInt("st");

        // getQuestion cannot return null here because both callers only pass answers whose key is
        // in FQS.
        card.addView(Ui.text(activity, tn(getQuestion(question), subjectName), 12, Ui.TEXT3, Ui.MEDIUM));
        TextView quote = Ui.text(activity, "„" + text + "“", 15, Ui.TEXT, Ui.MEDIUM);
        quote.setLineSpacing(0, 1.2f);
        card.addView(quote, top(activity, 4));

        String author = answer.optString("a");
        // Authors missing from the pre-resolved names map show as "?" rather than being looked up
        // here, since this runs on the UI thread.
        String who = names.containsKey(author) ? names.get(author) : "?";
        String tag = status == 0 ? " · ⏳ " + L.t("wartet auf Freigabe")
            : status == 2 ? " · 🙈 " + L.t("verborgen") : "";
        card.addView(small(activity, "– " + who + tag), top(activity, 2));

        if (!reply.isEmpty()) {
            // In the inbox the reply is attributed to "Du"; on someone else's profile it is
            // attributed to that person's name.
            TextView said = small(activity, "↪ " + (mine ? L.t("Du") : subjectName) + ": " + reply);
            said.setTextColor(Ui.PETROL_LIGHT);
            card.addView(said, top(activity, 6));
        }

        FlowLayout actions = flow(activity);
        if (mine) {
            // Any status other than 1 offers release. Release and hide both go through moderate
            // with remove false and differ only in show.
            if (status != 1) actions.addView(chip(activity, "✅ " + L.t("Im Profil zeigen"), true,
                v -> moderate(activity, author, question, true, null, false, reload)));
            // The reply chip's label switches to editing once a reply exists.
            actions.addView(chip(activity, "💬 " + L.t(reply.isEmpty() ? "Antworten" : "Antwort ändern"), false,
                v -> replyDialog(activity, answer, reload)));
            // A shown answer can be hidden. An answer that is not shown, whether pending or
            // hidden, can instead be deleted after a confirmation dialog.
            if (status == 1) actions.addView(chip(activity, "🙈 " + L.t("Verbergen"), false,
                v -> moderate(activity, author, question, false, null, false, reload)));
            else actions.addView(chip(activity, "🗑", false, v ->
                new AlertDialog.Builder(activity)
                    .setMessage(L.t("Diese Antwort löschen?"))
                    .setPositiveButton(L.t("Löschen"),
                        (open, which) -> moderate(activity, author, question, false, null, true, reload))
                    .setNegativeButton(L.t("Abbrechen"), null).show()));
        } else if (!author.equals(Identity.get(activity).id)) {
            // Visitors other than the answer's author get a chat opener prefilled with a quote.
            // Text longer than 60 characters is cut to its first 57 plus an ellipsis, so 100
            // characters become 58. The viewer's own answers on another person's profile get no
            // chips at all.
            actions.addView(chip(activity, "💬 " + L.t("Darauf ansprechen"), false,
                v -> openChat(activity, subjectId,
                    L.t("Zu „{n}“: ").replace("{n}", text.length() > 60 ? text.substring(0, 57) + "…" : text))));
        }
        // The action row is added only when it has at least one chip, so an author's own card has
        // no empty gap.
        if (actions.getChildCount() > 0) card.addView(actions, top(activity, 8));
        return card;
    }

    /**
     * Sends one moderation request for the answer identified by author and question key to POST
     * /fqmod/<author>. With remove set, del is sent and show is ignored; otherwise show is sent.
     * reply is included only when it is non-null.
     */
    private static void moderate(Activity activity, String author, String question, boolean show, String reply, boolean remove, Runnable reload) {
        bg(activity, () -> {
            JSONObject body = new JSONObject().put("k", question);
            if (remove) body.put("del", true);
            else body.put("show", show);
            if (reply != null) body.put("reply", reply);
            return net(activity).api("POST", "/fqmod/" + author, body);
        }, ok -> {
            // Only saving a reply is confirmed with a toast; release, hide and delete just redraw.
            if (reply != null) Ui.toast(activity, L.t("Gespeichert"));
            // Clears the inbox cache so the next meCard fetches fresh data instead of showing the
            // old status for up to a minute.
            meCache = null;
            reload.run();
        }, err -> failToast(activity, err));
    }

    /**
     * Common padded column for dialog content, with an optional intro hint at the top.
     */
    private static LinearLayout dialogBox(Context context, String intro) {
        LinearLayout box = Ui.column(context);
        box.setPadding(toDp(context, 22), toDp(context, 6), toDp(context, 22), 0);
        if (intro != null) box.addView(small(context, intro));
        return box;
    }

    private static void replyDialog(Activity activity, JSONObject answer, Runnable reload) {
        // Uses "dich" as the name so the question reads as addressed to the viewer.
        LinearLayout box = dialogBox(activity, tn(getQuestion(answer.optString("k")), L.t("dich")));
        box.addView(Ui.text(activity, "„" + answer.optString("text") + "“", 15, Ui.TEXT, Ui.MEDIUM), top(activity, 6));
        // The field caps input at 240 characters and is prefilled with any existing reply so it
        // can be edited.
        EditText reply = Ui.field(activity, L.t("Deine Antwort, sichtbar in deinem Profil"), 240);
        reply.setText(answer.optString("reply", ""));
        box.addView(reply, top(activity, 10));
        // Saving also always releases the answer (show is true). The trimmed text is sent even
        // when empty, because moderate leaves reply out only when it is null.
        new AlertDialog.Builder(activity)
            .setTitle("💬 " + L.t("Antworten"))
            .setView(box)
            .setPositiveButton(L.t("Speichern und zeigen"), (open, which) ->
                moderate(activity, answer.optString("a"), answer.optString("k"), true,
                    reply.getText().toString().trim(), false, reload))
            .setNegativeButton(L.t("Abbrechen"), null).show();
    }

    private static void answerDialog(Activity activity, String peer, String name, JSONObject profile, Runnable reload) {
        // Collects the viewer's own earlier answers from the profile's items, keyed by question
        // key, so the dialog can mark answered questions and prefill their text.
        String self = Identity.get(activity).id;
        Map<String, String> mine = new HashMap<>();
        JSONArray items = profile.optJSONArray("items");
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject answer = items.optJSONObject(i);
            if (answer != null && self.equals(answer.optString("a"))) mine.put(answer.optString("k"), answer.optString("text"));
        }

        LinearLayout box = dialogBox(activity, tn(
            "{n} sieht deine Antwort zuerst allein und entscheidet, ob sie im Profil erscheint.", name));
        java.util.List<String> labels = new ArrayList<>();
        // open becomes the index of the first unanswered question. If every question is answered,
        // it stays -1 and the selection below falls back to 0.
        int open = -1;
        for (int i = 0; i < FQS.length; i++) {
            // Answered questions get a ✓ prefix. Labels stay in FQS order, so spinner positions
            // index FQS directly.
            labels.add((mine.containsKey(FQS[i][0]) ? "✓ " : "") + tn(FQS[i][1], name));
            if (open < 0 && !mine.containsKey(FQS[i][0])) open = i;
        }

        Spinner spinner = new Spinner(activity);
        spinner.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, labels));
        box.addView(spinner, top(activity, 10));

        EditText text = Ui.field(activity, "", 240);
        text.setMinLines(2);
        box.addView(text, top(activity, 8));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Prefills the editor with the viewer's existing answer to the chosen question, or
                // clears it, so switching questions never carries text over.
                String existing = mine.get(FQS[position][0]);
                text.setText(existing == null ? "" : existing);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        // Selecting the starting question lets the listener above fill the editor for it.
        spinner.setSelection(Math.max(open, 0));

        // Shared by the send and delete buttons. It sends PUT /fq/<peer> with the key of the
        // question selected when the work runs. An empty text is the delete case and is confirmed
        // with a deleted toast.
        Done<String> send = answer -> bg(activity,
            () -> net(activity).api("PUT", "/fq/" + peer,
                new JSONObject().put("k", FQS[spinner.getSelectedItemPosition()][0]).put("text", answer)),
            ok -> {
                Ui.toast(activity, answer.isEmpty() ? L.t("Gelöscht")
                    : tn("Abgeschickt – {n} entscheidet, ob es sichtbar wird.", name));
                reload.run();
            }, err -> failToast(activity, err));

        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
            .setTitle("\u270d\ufe0f " + tn("Über {n} erzählen", name))
            .setView(box)
            .setPositiveButton(L.t("Abschicken"), (open2, which) -> {
                // Blank input is ignored and the dialog simply closes, so the send button can
                // never delete an answer.
                String value = text.getText().toString().trim();
                if (!value.isEmpty()) send.on(value);
            })
            .setNegativeButton(L.t("Abbrechen"), null);
        // The delete button is offered only when the viewer has at least one answer on this
        // profile. It acts only if the currently selected question is one of them.
        if (!mine.isEmpty()) builder.setNeutralButton("🗑 " + L.t("Löschen"), (open2, which) -> {
            if (mine.containsKey(FQS[spinner.getSelectedItemPosition()][0])) send.on("");
        });
        builder.show();
    }

    private static void rateDialog(Activity activity, String peer, String name, JSONObject profile, Runnable reload) {
        // mine is the viewer's previous rating, if any, and presets the stars and tags.
        JSONObject mine = profile.optJSONObject("mine");
        // A one-element array so the click lambdas can change the star count; 0 means no stars
        // chosen yet.
        int[] stars = {mine == null ? 0 : mine.optInt("s")};
        // LinkedHashSet keeps tags unique and in selection order, which is the order in which they
        // are sent.
        Set<String> chosen = new LinkedHashSet<>();
        JSONArray tags = mine == null ? null : mine.optJSONArray("tags");
        for (int i = 0; tags != null && i < tags.length(); i++) chosen.add(tags.optString(i));

        LinearLayout box = dialogBox(activity, L.t(
            "Nur Freunde können bewerten. Sichtbar ist nur der Schnitt aller Freunde, sobald mindestens zwei bewertet haben – nie, wer was gegeben hat."));
        LinearLayout row = Ui.row(activity);
        row.setGravity(Gravity.CENTER);
        TextView[] glyphs = new TextView[5];
        // Repaints all five glyphs from stars[0]: with 3 chosen, indices 0 to 2 are filled and 3
        // to 4 are empty.
        Runnable paint = () -> {
            for (int i = 0; i < 5; i++) glyphs[i].setText(i < stars[0] ? "★" : "☆");
        };
        for (int i = 0; i < 5; i++) {
            final int value = i + 1;
            glyphs[i] = Ui.text(activity, "☆", 34, 0xFFFBBF24, Ui.REGULAR);
            glyphs[i].setPadding(toDp(activity, 6), 0, toDp(activity, 6), 0);
            // Tapping the glyph at index i sets the rating to i + 1, so ratings run from 1 to 5.
            glyphs[i].setOnClickListener(v -> { stars[0] = value; paint.run(); });
            row.addView(glyphs[i]);
        }
        // The first paint shows the preset rating before any tap.
        paint.run();
        box.addView(row, top(activity, 10));

        box.addView(Ui.text(activity, L.t("Was passt am besten? (bis zu {n})").replace("{n}", "3"),
            13, Ui.TEXT2, Ui.MEDIUM), top(activity, 10));
        FlowLayout tagStrip = flow(activity);
        for (String[] tag : FTAGS) {
            TextView chip = Ui.chip(activity, tag[1] + " " + L.t(tag[2]), chosen.contains(tag[0]));
            // Toggles a tag. Adding a fourth is refused with a toast, and the chip keeps its
            // unselected style because the handler returns before restyling.
            chip.setOnClickListener(v -> {
                if (chosen.contains(tag[0])) chosen.remove(tag[0]);
                else if (chosen.size() >= 3) { Ui.toast(activity, L.t("bis zu {n}").replace("{n}", "3")); return; }
                else chosen.add(tag[0]);
                Ui.styleChip(chip, chosen.contains(tag[0]));
            });
            tagStrip.addView(chip);
        }
        box.addView(tagStrip, top(activity, 8));

        // The positive button gets a null listener here and is rewired after show, because
        // getButton only returns the button once the dialog is shown. The custom listener replaces
        // the default auto-dismiss.
        AlertDialog dialog = new AlertDialog.Builder(activity)
            .setTitle("⭐ " + tn("{n} bewerten", name))
            .setView(box)
            .setPositiveButton(L.t("Speichern"), null)
            .setNegativeButton(L.t("Abbrechen"), null)
            .show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
            // Keeps the dialog open when no star is chosen, which the default auto-dismissing
            // handler could not do.
            if (stars[0] == 0) { Ui.toast(activity, L.t("Bitte Sterne wählen")); return; }
            dialog.dismiss();
            // Sends the star count and the chosen tags as a JSON array to PUT /rate/<peer>.
            bg(activity, () -> net(activity).api("PUT", "/rate/" + peer,
                new JSONObject().put("s", stars[0]).put("tags", new JSONArray(new ArrayList<>(chosen)))),
                ok -> { Ui.toast(activity, L.t("Danke!")); reload.run(); },
                err -> failToast(activity, err));
        });
    }

    /** Introduce another friend — both get a notice and must both agree. */
    static void introDialog(Activity activity, String peer, String name) {
        // Loads the friend list in the background and drops the person being introduced. Names are
        // resolved there too, because nameOf may hit the network. Each entry is {id, name}.
        bg(activity, () -> {
            JSONObject list = net(activity).api("GET", "/friends", null);
            JSONArray friends = list.optJSONArray("friends");
            java.util.List<String[]> others = new ArrayList<>();
            for (int i = 0; friends != null && i < friends.length(); i++) {
                String id = friends.optJSONObject(i).optString("id");
                if (!id.equals(peer)) others.add(new String[]{id, nameOf(activity, id)});
            }
            return others;
        }, others -> {
            // With no other friend there is no one to introduce, so only a toast appears.
            if (others.isEmpty()) {
                Ui.toast(activity, tn(
                    "Du brauchst mindestens noch einen weiteren Freund, um {n} jemandem vorzustellen.", name));
                return;
            }
            LinearLayout box = dialogBox(activity, tn(
                "Stell {n} einem anderen Freund vor. Beide bekommen deine Nachricht – erst wenn beide Ja sagen, können sie sich schreiben.", name));
            box.addView(Ui.text(activity, L.t("Mit wem?"), 13, Ui.TEXT2, Ui.MEDIUM), top(activity, 10));
            java.util.List<String> labels = new ArrayList<>();
            // Spinner labels are built in the same order as others, so the selected position
            // indexes others directly.
            for (String[] other : others) labels.add(other[1]);
            Spinner spinner = new Spinner(activity);
            spinner.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, labels));
            box.addView(spinner, top(activity, 4));
            box.addView(Ui.text(activity, L.t("Warum passt ihr zusammen?"), 13, Ui.TEXT2, Ui.MEDIUM), top(activity, 10));
            EditText note = Ui.field(activity, L.t("z. B. Ihr liebt beide Bergwandern und schlechte Wortwitze 😄"), 300);
            note.setMinLines(2);
            box.addView(note, top(activity, 4));
            new AlertDialog.Builder(activity)
                .setTitle("👬 " + tn("{n} verkuppeln", name))
                .setView(box)
                .setPositiveButton("👬 " + L.t("Vorstellen"), (open, which) ->
                    bg(activity, () -> net(activity).api("POST", "/intro",
                        new JSONObject().put("a", peer)
                            .put("b", others.get(spinner.getSelectedItemPosition())[0])
                            .put("note", note.getText().toString().trim())),
                        ok -> Ui.toast(activity, "👬 " + L.t("Vorgestellt! Jetzt sind die beiden dran.")),
                        err -> {
                            // 409 means the pair was already introduced and gets its own message;
                            // other failures use the shared mapping.
                            if (code(err) == 409) Ui.toast(activity, L.t("Die beiden wurden schon vorgestellt."));
                            else failToast(activity, err);
                        }))
                .setNegativeButton(L.t("Abbrechen"), null).show();
        }, err -> failToast(activity, err));
    }

    // ================================================================
    // On the other person's profile
    // ================================================================

    static void fillProfile(Activity activity, LinearLayout container, String peer, String name) {
        // Fetches the person's question profile and resolves each distinct author name off the UI
        // thread. Both are returned as a two-element array for showProfile. On failure the whole
        // section is hidden rather than showing an error.
        bg(activity, () -> {
            JSONObject profile = net(activity).api("GET", "/fq/" + peer, null);
            Map<String, String> names = new HashMap<>();
            JSONArray items = profile.optJSONArray("items");
            for (int i = 0; items != null && i < items.length(); i++) {
                String author = items.optJSONObject(i).optString("a");
                // The containsKey check avoids a second, possibly networked lookup for an author
                // with several answers.
                if (!names.containsKey(author)) names.put(author, nameOf(activity, author));
            }
            return new Object[]{profile, names};
        }, ok -> showProfile(activity, container, peer, name, (JSONObject) ok[0], (Map<String, String>) ok[1]),
            err -> container.setVisibility(View.GONE));
    }

    private static void showProfile(Activity activity, LinearLayout container, String peer, String name,
                                    JSONObject profile, Map<String, String> names) {
        // Clears and reshows the container so a reload replaces the old section. reload refetches
        // through fillProfile into this same container.
        container.removeAllViews();
        container.setVisibility(View.VISIBLE);
        Runnable reload = () -> fillProfile(activity, container, peer, name);
        String self = Identity.get(activity).id;
        // friend holds the relationship state: sent, incoming, friends or none, and a missing
        // field counts as none.
        String link = profile.optString("friend", "none");

        container.addView(Ui.label(activity, L.t("Freunde")));

        FlowLayout actions = flow(activity);
        // One chip shows the relationship state and acts on it. It is highlighted as the primary
        // action only when the viewer can send or accept a request.
        actions.addView(chip(activity, L.t(
                link.equals("sent") ? "⏳ Angefragt" : link.equals("incoming") ? "✅ Anfrage annehmen"
                    : link.equals("friends") ? "👥 Befreundet" : "➕ Freund hinzufügen"),
            link.equals("incoming") || link.equals("none"),
            v -> friendAct(activity, peer, link, name, reload)));
        // Writing, rating and introducing are offered only between friends.
        if (link.equals("friends")) {
            actions.addView(chip(activity, "\u270d\ufe0f " + tn("Über {n} erzählen", name), false,
                v -> answerDialog(activity, peer, name, profile, reload)));
            actions.addView(chip(activity,
                "⭐ " + L.t(profile.optJSONObject("mine") != null ? "Bewertung ändern" : "Bewerten"), false,
                v -> rateDialog(activity, peer, name, profile, reload)));
            // When Simple.on is true, the introduction action moves behind a Mehr Funktionen menu
            // with a single entry; otherwise it is a direct chip.
            if (!Simple.on(activity)) {
                actions.addView(chip(activity, "👬 " + L.t("Verkuppeln"), false,
                    v -> introDialog(activity, peer, name)));
            } else {
                actions.addView(chip(activity, "✨ " + L.t("Mehr Funktionen"), false,
                    v -> new AlertDialog.Builder(activity)
                        .setItems(new String[]{"👬 " + L.t("Verkuppeln")},
                            (open, which) -> introDialog(activity, peer, name))
                        .setNegativeButton(L.t("Abbrechen"), null).show()));
            }
        }
        container.addView(actions, top(activity, 10));

        java.util.List<JSONObject> answers = new ArrayList<>();
        JSONArray items = profile.optJSONArray("items");
        // Only answers to known questions are shown. Of those, only answers with status 1 or
        // written by the viewer appear, so viewers also see their own pending or hidden answers
        // here.
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item != null && getQuestion(item.optString("k")) != null
                && (item.optInt("st") == 1 || self.equals(item.optString("a")))) answers.add(item);
        }
        JSONObject rating = profile.optJSONObject("rating");
        // The heading and rating block appear when there is an answer or at least one rating. With
        // ratings present but an average of 0 or less, rating shows its placeholder.
        if (!answers.isEmpty() || (rating != null && rating.optInt("n") > 0)) {
            container.addView(head(activity, "👥 " + L.t("Was Freunde sagen")), top(activity, 14));
            container.addView(rating(activity, rating), top(activity, 8));
        }
        // mine is false here, so the cards offer the chat chip rather than moderation.
        for (JSONObject answer : answers) container.addView(item(activity, answer, name, names, false, peer, reload), top(activity, 8));
        // Friends with no visible answers get an invitation to write the first one.
        if (link.equals("friends") && answers.isEmpty()) container.addView(small(activity,
            tn("Erzähl als Erster, was du an {n} magst – {n} kann im Profil darauf antworten.", name)), top(activity, 10));
    }

    private static void friendAct(Activity activity, String peer, String link, String name, Runnable reload) {
        // Shared removal path for withdrawing a request and ending a friendship: DELETE
        // /friend/<peer>, then clear the inbox cache and reload.
        Runnable remove = () -> bg(activity, () -> net(activity).api("DELETE", "/friend/" + peer, null),
            ok -> { meCache = null; reload.run(); }, err -> failToast(activity, err));
        // None and incoming both send POST /friend/<peer>. The reply's st tells whether this made
        // the two friends or only sent a request.
        if (link.equals("none") || link.equals("incoming")) {
            bg(activity, () -> net(activity).api("POST", "/friend/" + peer, null), ok -> {
                Ui.toast(activity, "friends".equals(ok.optString("st"))
                    ? "👥 " + L.t("Ihr seid jetzt befreundet!") : L.t("Anfrage geschickt"));
                meCache = null;
                reload.run();
            }, err -> failToast(activity, err));
        } else if (link.equals("sent")) {
            new AlertDialog.Builder(activity).setMessage(L.t("Freundschaftsanfrage zurückziehen?"))
                .setPositiveButton(L.t("Zurückziehen"), (open, which) -> remove.run())
                .setNegativeButton(L.t("Abbrechen"), null).show();
        } else {
            // Any other state, which after the branches above is friends, asks before ending the
            // friendship, since the message warns that answers and ratings about each other are
            // deleted.
            new AlertDialog.Builder(activity).setMessage(tn(
                "Freundschaft mit {n} beenden? Eure Antworten und Bewertungen übereinander werden gelöscht.", name))
                .setPositiveButton(L.t("Beenden"), (open, which) -> remove.run())
                .setNegativeButton(L.t("Abbrechen"), null).show();
        }
    }

    // ================================================================
    // Your own inbox
    // ================================================================

    private static Object[] meCache;
    /**
     * meCache holds {friends, profile, intros, names} from loadMe, and meCacheTs holds its fetch
     * time in milliseconds. Being static, it is shared by every screen showing meCard and is reset
     * to null by each action that changes friend data.
     */
    private static long meCacheTs = 0;

    static View meCard(Activity activity) {
        LinearLayout card = Ui.card(activity);
        card.addView(Ui.label(activity, "👥 " + L.t("Freunde")));
        LinearLayout content = Ui.column(activity);
        card.addView(content);
        // Cached data younger than 60 000 ms is drawn at once. For example, data fetched 45 s ago
        // is reused, while at 61 s a fresh load starts behind a loading hint.
        if (meCache != null && System.currentTimeMillis() - meCacheTs < 60_000) {
            showMe(activity, content, meCache);
        } else {
            content.addView(small(activity, L.t("wird geladen …")), top(activity, 8));
            loadMe(activity, content);
        }
        return card;
    }

    private static void loadMe(Activity activity, LinearLayout container) {
        // Runs three GETs in sequence. If any of them throws, the whole load fails and the error
        // branch replaces the content with a message.
        bg(activity, () -> {
            NetEngine net = net(activity);
            String self = Identity.get(activity).id;
            JSONObject friends = net.api("GET", "/friends", null);
            JSONObject profile = net.api("GET", "/fq/" + self, null);
            JSONObject introList = net.api("GET", "/intros", null);
            Map<String, String> names = new HashMap<>();
            // Resolves names for every person in the friends, incoming and outgoing lists and for
            // every answer author, so showMe never has to look one up on the UI thread.
            for (String key : new String[]{"friends", "incoming", "outgoing"}) {
                JSONArray list = friends.optJSONArray(key);
                for (int i = 0; list != null && i < list.length(); i++) {
                    String id = list.optJSONObject(i).optString("id");
                    if (!names.containsKey(id)) names.put(id, nameOf(activity, id));
                }
            }
            JSONArray items = profile.optJSONArray("items");
            for (int i = 0; items != null && i < items.length(); i++) {
                String author = items.optJSONObject(i).optString("a");
                if (!names.containsKey(author)) names.put(author, nameOf(activity, author));
            }
            // showMe reads this array by position, so the order of its four entries must match
            // there.
            return new Object[]{friends, profile, introList, names};
        }, ok -> {
            // Only successful loads are cached, stamped with the time of success.
            meCache = ok;
            meCacheTs = System.currentTimeMillis();
            showMe(activity, container, ok);
        }, err -> {
            container.removeAllViews();
            container.addView(small(activity, L.t("Gerade nicht abrufbar (keine Verbindung zum Server)")), top(activity, 8));
        });
    }

    private static void showMe(Activity activity, LinearLayout box, Object[] data) {
        // Renders the inbox in a fixed order: explanation, incoming requests, introductions, new
        // answers, released or hidden answers, rating, friends and outgoing requests.
        box.removeAllViews();
        JSONObject friends = (JSONObject) data[0];
        JSONObject profile = (JSONObject) data[1];
        JSONObject intros = (JSONObject) data[2];
        Map<String, String> names = (Map<String, String>) data[3];
        // reload drops the cache and refetches into the same box, showing the loading hint
        // meanwhile. It is handed to every action below.
        Runnable reload = () -> { meCache = null; box.removeAllViews();
            box.addView(small(activity, L.t("wird geladen …")), top(activity, 8)); loadMe(activity, box); };
        String myName = Identity.get(activity).name();
        // Falls back to "dich" when the user has no name, so question templates still read
        // naturally.
        String name = myName == null || myName.isEmpty() ? L.t("dich") : myName;

        box.addView(small(activity, L.t(
            "Freunde können Fragen über dich beantworten und dich bewerten. Was sie schreiben, siehst du zuerst – im Profil erscheint es erst, wenn du es freigibst.")), top(activity, 6));

        // Requests
        JSONArray incoming = friends.optJSONArray("incoming");
        if (incoming != null && incoming.length() > 0) {
            box.addView(head(activity, L.t("Anfragen")), top(activity, 14));
            for (int i = 0; i < incoming.length(); i++) {
                String id = incoming.optJSONObject(i).optString("id");
                LinearLayout row = personRow(activity, id, names.get(id));
                // Each incoming request gets an accept chip (POST /friend/<id>) and a decline chip
                // (DELETE /friend/<id>) beside the name.
                row.addView(chip(activity, "✅ " + L.t("Annehmen"), true, v ->
                    bg(activity, () -> net(activity).api("POST", "/friend/" + id, null),
                        ok -> { Ui.toast(activity, "👥 " + L.t("Ihr seid jetzt befreundet!")); reload.run(); },
                        err -> failToast(activity, err))));
                row.addView(chip(activity, "✕", false, v ->
                    bg(activity, () -> net(activity).api("DELETE", "/friend/" + id, null),
                        ok -> reload.run(), err -> failToast(activity, err))), Ui.margins(Ui.lp(-2, -2), toDp(activity, 6), 0, 0, 0));
                box.addView(row, top(activity, 6));
            }
        }

        // Introductions
        intros(activity, box, intros, reload);

        // Own answers
        java.util.List<JSONObject> fresh = new ArrayList<>(), done = new ArrayList<>();
        JSONArray items = profile.optJSONArray("items");
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            // Splits answers by status: st 0 goes to the new list and any other status to the
            // collapsed list. Unknown question keys are dropped.
            if (item != null && getQuestion(item.optString("k")) != null) (item.optInt("st") == 0 ? fresh : done).add(item);
        }
        if (!fresh.isEmpty()) {
            box.addView(head(activity, "\u270d\ufe0f " + L.t("Neu über dich")), top(activity, 14));
            for (JSONObject item : fresh) box.addView(item(activity, item, name, names, true, null, reload), top(activity, 8));
        }
        if (!done.isEmpty()) {
            LinearLayout rest = Ui.column(activity);
            // Released and hidden answers start collapsed behind a toggle that shows their count.
            rest.setVisibility(View.GONE);
            for (JSONObject item : done) rest.addView(item(activity, item, name, names, true, null, reload), top(activity, 8));
            TextView toggle = Ui.text(activity, "▸ " + L.f("Freigegeben und verborgen ({n})", done.size()), 14, Ui.PETROL_LIGHT, Ui.MEDIUM);
            toggle.setPadding(0, toDp(activity, 6), 0, toDp(activity, 6));
            // Flips visibility and swaps the arrow between ▸ and ▾ to match.
            toggle.setOnClickListener(v -> {
                boolean open = rest.getVisibility() != View.VISIBLE;
                rest.setVisibility(open ? View.VISIBLE : View.GONE);
                toggle.setText((open ? "▾ " : "▸ ") + L.f("Freigegeben und verborgen ({n})", done.size()));
            });
            box.addView(toggle, top(activity, 10));
            box.addView(rest);
        }
        // The rating block is always added; without a usable rating it shows the placeholder hint.
        box.addView(rating(activity, profile.optJSONObject("rating")), top(activity, 12));

        // Friends
        JSONArray list = friends.optJSONArray("friends");
        if (list != null && list.length() > 0) {
            box.addView(head(activity, L.f("Deine Freunde ({n})", list.length())), top(activity, 14));
            for (int i = 0; i < list.length(); i++) {
                String id = list.optJSONObject(i).optString("id");
                box.addView(personRow(activity, id, names.get(id)), top(activity, 4));
            }
        } else {
            box.addView(small(activity, L.t("Noch keine Freunde. Öffne ein Profil und tipp auf „Freund hinzufügen“.")), top(activity, 12));
        }
        // Outgoing requests follow the friends list, marked as pending and without actions.
        JSONArray outgoing = friends.optJSONArray("outgoing");
        for (int i = 0; outgoing != null && i < outgoing.length(); i++) {
            String id = outgoing.optJSONObject(i).optString("id");
            LinearLayout row = personRow(activity, id, names.get(id));
            row.addView(Ui.text(activity, "⏳ " + L.t("angefragt"), 13, Ui.TEXT3, Ui.REGULAR));
            box.addView(row, top(activity, 4));
        }
    }

    /**
     * A row whose tappable name opens that person's profile. Names that could not be resolved show
     * as "?".
     */
    private static LinearLayout personRow(Activity activity, String id, String name) {
        LinearLayout row = Ui.row(activity); row.setGravity(Gravity.CENTER_VERTICAL);
        TextView label = Ui.text(activity, name == null ? "?" : name, 15, Ui.PETROL_LIGHT, Ui.MEDIUM);
        label.setPadding(0, toDp(activity, 6), 0, toDp(activity, 6));
        label.setOnClickListener(v -> openProfile(activity, id));
        // Width 0 with weight 1 makes the name take the remaining space, which pushes chips added
        // later to the right edge.
        row.addView(label, Ui.lp(0, -2, 1f));
        return row;
    }

    private static void intros(Activity activity, LinearLayout box, JSONObject introsResponse, Runnable reload) {
        // Accepts a null response and returns early when there are no introductions.
        JSONArray intros = introsResponse == null ? null : introsResponse.optJSONArray("intros");
        if (intros == null || intros.length() == 0) return;
        java.util.List<View> cards = new ArrayList<>();
        for (int i = 0; i < intros.length(); i++) {
            JSONObject intro = intros.optJSONObject(i);
            if (intro == null) continue;
            // Introductions the viewer made show as one summary line with an outcome derived from
            // oka and okb.
            if (intro.optBoolean("mine")) {
                // Both sides at 1 counts as both in, and either side at 2 as not a match. Anything
                // else is still open: oka 1 with okb 0 shows ⏳.
                String outcome = intro.optInt("oka") == 1 && intro.optInt("okb") == 1
                    ? "✅ " + L.t("beide dabei")
                    : (intro.optInt("oka") == 2 || intro.optInt("okb") == 2) ? L.t("hat nicht gepasst")
                    : "⏳";
                cards.add(small(activity, "👬 " + L.t("Du hast {n} vorgestellt")
                    .replace("{n}", intro.optString("na", "?") + " & " + intro.optString("nb", "?")) + " · " + outcome));
                continue;
            }
            // Introductions whose me value is 2 are skipped.
            if (intro.optInt("me") == 2) continue;
            JSONObject other = intro.optJSONObject("o");
            String otherName = other == null ? "…" : other.optString("n", "…");
            LinearLayout card = Ui.column(activity);
            card.setBackground(Ui.rounded(Ui.alpha(Ui.PETROL, 51), toDp(activity, 12)));
            card.setPadding(toDp(activity, 12), toDp(activity, 10), toDp(activity, 12), toDp(activity, 10));
            String who = intro.optString("nby", "");
            card.addView(Ui.text(activity, "👬 " + (who.isEmpty() ? L.t("Ein Freund") : who)
                + " " + L.t("möchte dir jemanden vorstellen:"), 14, Ui.TEXT, Ui.REGULAR));
            // The other person's a value is appended after a comma only when it is greater than
            // zero.
            card.addView(Ui.text(activity, otherName + (other != null && other.optInt("a") > 0 ? ", " + other.optInt("a") : ""),
                16, Ui.TEXT, Ui.BOLD), top(activity, 6));
            if (other != null && !other.optString("b", "").isEmpty()) card.addView(small(activity, other.optString("b")));
            if (!intro.optString("note", "").isEmpty()) {
                TextView why = small(activity, "„" + intro.optString("note") + "“"); why.setTextColor(Ui.PETROL_LIGHT);
                card.addView(why, top(activity, 6));
            }
            FlowLayout actions = flow(activity);
            String id = intro.optString("id"), otherId = intro.optString("other");
            // If them is true, the card offers a chat with the other person. If me is 1, the
            // viewer already said yes and waits. Otherwise the viewer can accept or decline.
            if (intro.optBoolean("them")) {
                actions.addView(chip(activity, "💬 " + L.t("Ihr seid beide dabei – schreiben"), true,
                    v -> openChat(activity, otherId, null)));
            } else if (intro.optInt("me") == 1) {
                actions.addView(small(activity, "⏳ " + L.t("Du bist dabei – wartet auf {n}").replace("{n}", otherName)));
            } else {
                actions.addView(chip(activity, "✅ " + L.t("Gern kennenlernen"), true, v -> answerIntro(activity, id, true, reload)));
                actions.addView(chip(activity, L.t("Lieber nicht"), false, v -> answerIntro(activity, id, false, reload)));
            }
            card.addView(actions, top(activity, 8));
            cards.add(card);
        }
        // Cards are collected first so the heading is added only when at least one card remains
        // after skipping.
        if (cards.isEmpty()) return;
        box.addView(head(activity, "👬 " + L.t("Vorstellungen")), top(activity, 14));
        for (View card : cards) box.addView(card, top(activity, 6));
    }

    /**
     * Posts the viewer's yes or no for one introduction. If the reply's both flag is set, a toast
     * announces the match, and the inbox reloads either way.
     */
    private static void answerIntro(Activity activity, String id, boolean accept, Runnable reload) {
        bg(activity, () -> net(activity).api("POST", "/intro/" + id, new JSONObject().put("ok", accept)),
            ok -> {
                if (ok.optBoolean("both")) Ui.toast(activity, "🎉 " + L.t("Ihr seid beide dabei – sag hallo!"));
                reload.run();
            }, err -> failToast(activity, err));
    }
}
