/*
 * Keeps a capped list of notices as a JSON array in private shared preferences under "list",
 * written through Sec.enc and read back through Sec.dec, with missing or unreadable data read as
 * an empty list. add, remove, markAllRead and the clear-all button each hold LOCK while they read
 * the list, change it and save it, and every save also calls Bus.post. show lists the stored
 * notices in a dialog with an optional open link and a done link on each, then marks them all
 * read. run carries out a notice's action string, and whatsNew adds a one-time notice when the
 * stored app version changes.
 */
package de.brivoto.nahbar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

final class Hints {
    /**
     * Guards each read-modify-write of the list so two writers cannot read the same list and
     * overwrite each other's change; unread and show read without it.
     */
    private static final Object LOCK = new Object();
    private static final int MAX = 30;

    private Hints() {}

    private static SharedPreferences sharedPrefs(Context context) {
        return context.getSharedPreferences("hints", Context.MODE_PRIVATE);
    }

    /**
     * Returns an empty array, never null, when nothing is stored, Sec.dec yields null, or the JSON
     * fails to parse.
     */
    static JSONArray all(Context context) {
        try {
            String raw = sharedPrefs(context).getString("list", null);
            String plain = raw == null ? null : Sec.dec(raw);
            return plain == null ? new JSONArray() : new JSONArray(plain);
        } catch (Exception unused) {
            return new JSONArray();
        }
    }

    private static void save(Context context, JSONArray list) {
        sharedPrefs(context).edit().putString("list", Sec.enc(list.toString())).apply();
        Bus.post();
    }

    /**
     * The new entry goes to index 0 and older entries are copied in order until MAX is reached.
     * With 30 stored notices and a new id, the new one plus the first 29 are kept and the last is
     * dropped. Re-adding an existing id moves it to the top, clears its read flag and renews its
     * time. A null action is stored as "" so show hides the open link.
     */
    static void add(Context context, String id, String title, String text, String action) {
        synchronized (LOCK) {
            try {
                JSONArray list = all(context);
                JSONArray fresh = new JSONArray();
                fresh.put(new JSONObject().put("id", id).put("t", title).put("x", text)
                        .put("a", action == null ? "" : action).put("at", System.currentTimeMillis()).put("r", false));
                for (int i = 0; i < list.length() && fresh.length() < MAX; i++) {
                    JSONObject item = list.optJSONObject(i);
                    // Skips null slots and any older entry with the same id, so ids stay unique in
                    // the list.
                    if (item != null && !id.equals(item.optString("id"))) fresh.put(item);
                }
                save(context, fresh);
            } catch (Exception ignored) {}
        }
    }

    static int unread(Context context) {
        JSONArray list = all(context);
        int count = 0;
        // An entry whose "r" flag is missing also counts as unread.
        for (int i = 0; i < list.length(); i++) if (!list.optJSONObject(i).optBoolean("r")) count++;
        return count;
    }

    /**
     * An id that is not in the list leaves it unchanged, but it is still saved and posted.
     */
    static void remove(Context context, String id) {
        synchronized (LOCK) {
            JSONArray list = all(context);
            JSONArray out = new JSONArray();
            for (int i = 0; i < list.length(); i++) if (!id.equals(list.optJSONObject(i).optString("id"))) out.put(list.optJSONObject(i));
            save(context, out);
        }
    }

    private static void markAllRead(Context context) {
        synchronized (LOCK) {
            JSONArray list = all(context);
            try {
                // Sets the flag on the parsed objects in place, so the same array is saved
                // afterwards.
                for (int i = 0; i < list.length(); i++) list.optJSONObject(i).put("r", true);
            } catch (Exception ignored) {}
            save(context, list);
        }
    }

    static void show(Activity activity) {
        JSONArray list = all(activity);
        int pad = Ui.dp(activity, 18);
        LinearLayout box = Ui.column(activity);
        box.setPadding(pad, Ui.dp(activity, 6), pad, Ui.dp(activity, 6));
        // One-slot array so the click handlers, built before the dialog exists, can reach it once
        // builder.show() fills it in.
        AlertDialog[] dialogRef = new AlertDialog[1];
        if (list.length() == 0) {
            box.addView(Ui.text(activity, L.t("Keine Hinweise."), 14, Ui.TEXT2, Ui.REGULAR));
        }
        for (int i = 0; i < list.length(); i++) {
            JSONObject hint = list.optJSONObject(i);
            LinearLayout row = Ui.column(activity);
            row.setPadding(0, Ui.dp(activity, 10), 0, Ui.dp(activity, 10));
            // The bullet shows the read state from before this dialog opened, because markAllRead
            // runs only after show.
            row.addView(Ui.text(activity, (hint.optBoolean("r") ? "" : "● ") + hint.optString("t"), 15, Ui.TEXT, Ui.BOLD));
            TextView body = Ui.text(activity, hint.optString("x"), 13, Ui.TEXT2, Ui.REGULAR);
            body.setLineSpacing(0, 1.15f);
            row.addView(body, Ui.margins(Ui.lp(-1, -2), 0, Ui.dp(activity, 3), 0, 0));
            row.addView(Ui.text(activity, Ui.when(hint.optLong("at")), 11, Ui.TEXT3, Ui.REGULAR), Ui.margins(Ui.lp(-2, -2), 0, Ui.dp(activity, 3), 0, 0));
            LinearLayout actionsRow = Ui.row(activity);
            String action = hint.optString("a", "");
            String id = hint.optString("id");
            if (!action.isEmpty()) {
                TextView open = Ui.text(activity, L.t("Öffnen"), 14, Ui.PETROL_LIGHT, Ui.BOLD);
                open.setPadding(0, Ui.dp(activity, 8), Ui.dp(activity, 18), Ui.dp(activity, 4));
                open.setOnClickListener(v -> {
                    if (dialogRef[0] != null) dialogRef[0].dismiss();
                    run(activity, action);
                });
                actionsRow.addView(open);
            }
            TextView done = Ui.text(activity, L.t("Erledigt"), 14, Ui.TEXT3, Ui.MEDIUM);
            done.setPadding(0, Ui.dp(activity, 8), 0, Ui.dp(activity, 4));
            // Removes the notice from storage and hides its row in place, without rebuilding the
            // dialog.
            done.setOnClickListener(v -> {
                remove(activity, id);
                row.setVisibility(View.GONE);
            });
            actionsRow.addView(done);
            row.addView(actionsRow);
            box.addView(row);
        }
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(box);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle("🔔 " + L.t("Hinweise"))
                .setView(scroll)
                .setPositiveButton("OK", null);
        // Offered only when there is something to clear; it saves an empty array under LOCK.
        if (list.length() > 0) builder.setNeutralButton(L.t("Alle löschen"), (dialog, which) -> {
            synchronized (LOCK) {
                save(activity, new JSONArray());
            }
        });
        dialogRef[0] = builder.show();
        markAllRead(activity);
    }

    /**
     * Matches the action by exact word or by prefix; an unknown action does nothing. For "albrq:"
     * the 16 characters after the prefix (indices 6 to 21) are the first argument, the character
     * at index 22 is skipped, and the rest from index 23 is the second argument.
     */
    private static void run(Activity activity, String action) {
        try {
            if ("backup".equals(action)) activity.startActivity(new Intent(activity, BackupActivity.class));
            else if ("update".equals(action)) Links.view(activity, "https://app.example/download/app.apk");
            else if (action.startsWith("https://")) Links.open(activity, action);
            else if (action.startsWith("chat:")) activity.startActivity(new Intent(activity, ChatActivity.class).putExtra("id", action.substring(5)));
            else if (action.startsWith("albrq:")) Album.decideDialog(activity, action.substring(6, 22), action.substring(23));
            else if (action.startsWith("alb:")) activity.startActivity(new Intent(activity, AlbumActivity.class).putExtra("a", action.substring(4)));
        } catch (Exception e) {
            // Shown for any exception from the branches above, including failed activity starts
            // and too-short album actions.
            Ui.toast(activity, L.t("Kein Browser gefunden"));
        }
    }

    /** Echte Neuheiten bei einem Versionswechsel als Hinweis (keine auf einer frischen Installation). */
    static void whatsNew(Context context) {
        String version = Backup.appVersion(context);
        SharedPreferences prefs = sharedPrefs(context);
        // Returns at once when this version was already seen.
        if (version.equals(prefs.getString("new_for", ""))) return;
        // True only when "new_for" has never been written.
        boolean first = !prefs.contains("new_for");
        // The version is stored before the checks below, so the notice is considered at most once
        // per version change.
        prefs.edit().putString("new_for", version).apply();
        if (first && !Identity.get(context).onboarded()) return;
        // Only this exact version string adds a notice; its id "new-2.14.0" makes a repeat add
        // replace the old copy instead of duplicating it.
        if (!"2.14.0".equals(version)) return;
        add(context, "new-2.14.0", "✨ " + L.t("Neu in Rangr") + " " + version,
                "😊 " + L.t("Wie fühlst du dich? Zeig 24 Stunden lang deine Stimmung.")
                + "\n🖼 " + L.t("Bis zu 5 weitere Profilfotos.")
                + "\n💾 " + L.t("Bessere Sicherung: täglich aufs Handy und in Google Drive, jede Sicherung wird geprüft.")
                + "\n🔔 " + L.t("Hinweise sammeln sich jetzt hier."), "");
    }
}
