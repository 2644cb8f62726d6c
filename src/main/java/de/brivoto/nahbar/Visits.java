/*
 * Handles profile visits through the server: visit reports a view of someone else's profile, and
 * fresh polls the number of unseen visits into the static counters. fill puts up a header and a
 * loading hint, fetches /visits and resolves names in the background, then show rebuilds
 * everything below the header. When the user or the server marks the profile hidden, show displays
 * an invisibility card and zeroes the counters. Otherwise it lists the visitors and, if any were
 * new, tells the server they were seen.
 */
package de.brivoto.nahbar;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Profilbesucher: wer hat dich angeklickt (GET/PUT /visits). */
final class Visits {

    // Zuletzt gezählte Besucher und die Zahl neuer Besuche.
    static int lastCount;
    /**
     * Written by fresh and by show. show sets lastFresh to 0 once the list is shown, and both
     * counters to 0 while hidden.
     */
    static int lastFresh;

    private Visits() {}

    /** Meldet den Besuch eines fremden Profils im Hintergrund; das eigene zählt nicht. */
    static void visit(Context ctx, String peerId) {
        // A null id or the user's own id is not reported.
        if (peerId == null || peerId.equals(Identity.get(ctx).id)) return;
        // Fire-and-forget: errors are dropped and nothing is retried.
        new Thread(() -> {
            try {
                NetEngine.get(ctx).api("POST", "/visit/" + peerId, null);
            } catch (Exception ignored) {}
        }, "rangr-visit").start();
    }

    /** Fragt still die Besuche ab und liefert die Zahl neuer. Ohne Verbindung
     *  bleibt der bisherige Wert. */
    static int fresh(Context ctx) {
        try {
            // If this call or parsing fails, both counters keep their old values, and the old
            // lastFresh is returned.
            JSONObject v = NetEngine.get(ctx).api("GET", "/visits", null);
            JSONArray items = v.optJSONArray("items");
            // A response without an items array counts as 0 visitors.
            lastCount = items == null ? 0 : items.length();
            lastFresh = v.optInt("fresh");
        } catch (Exception ignored) { /* bisherige Werte bleiben */ }
        return lastFresh;
    }

    /** Füllt den Bereich mit Kopf und Besucherliste; die Namen werden im Hintergrund aufgelöst. */
    static void fill(Activity act, LinearLayout content, Runnable onMakeVisible,
                     Runnable onChange) {
        // The header becomes child 0, which show keeps when it clears the rest.
        content.removeAllViews();
        content.addView(Ui.text(act, "👀 " + L.t("Wer hat dich angeklickt"), 20, 
                Ui.TEXT, Ui.BOLD));
        final TextView hint = small(act, L.t("wird geladen …"));
        // The hint stays until show removes everything after the header or the error callback
        // removes it.
        content.addView(hint, Ui.margins(Ui.lp(-1, -2), 0, dp(act, 10), 0, 0));

        // The first lambda only fetches and resolves names. Views are built only in the result and
        // error callbacks.
        Friends.bg(act, () -> {
            JSONObject v = NetEngine.get(act).api("GET", "/visits", null);
            // Nur Daten sammeln – Views nicht vom Hintergrund-Thread anfassen.
            List<String> names = new ArrayList<>();
            JSONArray items = v.optJSONArray("items");
            // names is index-aligned with items; show reads names.get(i) for row i, so the order
            // must match.
            for (int i = 0; items != null && i < items.length(); i++)
                names.add(Friends.nameOf(act, items.optJSONObject(i).optString("id")));
            return new Object[]{v, names};
        }, result -> {
            JSONObject v = (JSONObject) result[0];
            @SuppressWarnings("unchecked")
            List<String> names = (List<String>) result[1];
            show(act, content, v, names, onMakeVisible, onChange);
        }, err -> {
            // Only the hint is replaced; the header stays.
            content.removeView(hint);
            content.addView(small(act, L.t("Gerade nicht abrufbar (keine Verbindung zum Server)")),
                Ui.margins(Ui.lp(-1, -2), 0, dp(act, 10), 0, 0));
        });
    }

    private static void show(Activity act, LinearLayout content, JSONObject v,
                             List<String> names, Runnable onMakeVisible, Runnable onChange) {
        // Alles nach dem Kopf raus (Lade-Hinweis oder eine ältere Antwort).
        while (content.getChildCount() > 1) content.removeViewAt(1);

        // Hidden if the server says so or the user's own identity is not visible.
        boolean hidden = v.optBoolean("hidden")
                || !Identity.get(act).visible();
        if (hidden) {
            lastCount = 0; lastFresh = 0;
            LinearLayout card = Ui.card(act);
            card.addView(Ui.text(act, "○  " + L.t("Du bist unsichtbar"), 16, 
                    Ui.TEXT, Ui.BOLD));
            card.addView(Ui.text(act, L.t("Solange du unsichtbar bist, siehst du nicht, wer dich angeklickt hat – und deine Klicks sieht auch niemand. Fair ist fair."), 
                    14, Ui.TEXT2, Ui.REGULAR), Ui.margins(Ui.lp(-1, -2), 0, dp(act, 6), 0, 0));
            TextView on = Ui.text(act, L.t("Sichtbar werden"), 15, 
                    Ui.PETROL_LIGHT, Ui.BOLD);
            on.setPadding(0, dp(act, 12), 0, dp(act, 4));
            // The card only calls onMakeVisible; changing the visibility is left to the caller.
            on.setOnClickListener(x -> onMakeVisible.run());
            card.addView(on);
            content.addView(card, Ui.margins(Ui.lp(-1, -2), 0, dp(act, 12), 0, 0));
            return;
        }

        JSONArray items = v.optJSONArray("items");
        lastCount = items == null ? 0 : items.length();
        // Cleared before onChange runs, so listeners already see no new visits.
        lastFresh = 0; // angesehen
        // onChange may be null; onMakeVisible is only invoked on tap.
        if (onChange != null) onChange.run();
        if (items == null || items.length() == 0) {
            content.addView(small(act, L.t("In den letzten 7 Tagen hat noch niemand dein Profil geöffnet.")),
                Ui.margins(Ui.lp(-1, -2), 0, dp(act, 12), 0, 0));
            return;
        }
        LinearLayout card = Ui.card(act);
        for (int i = 0; i < items.length(); i++) {
            JSONObject it = items.optJSONObject(i);
            final String id = it.optString("id");
            LinearLayout line = Ui.row(act);
            line.setGravity(Gravity.CENTER_VERTICAL);
            line.setPadding(0, dp(act, 8), 0, dp(act, 8));
            line.setBackground(Ui.ripple(null));
            AvatarView av = new AvatarView(act);
            Peer pp = Store.get(act).peer(id);
            // A cached peer bitmap is used when Store knows the id; otherwise null is passed with
            // the id and name.
            av.set(pp == null ? null : pp.bitmap(), id, names.get(i), false);
            line.addView(av, Ui.margins(Ui.lp(dp(act, 46), dp(act, 46)), 0, 0, dp(act, 12), 0));
            LinearLayout mid = Ui.column(act);
            mid.addView(Ui.text(act, names.get(i), 16, Ui.TEXT, Ui.MEDIUM));
            // A missing count defaults to 1, and only counts above 1 add a suffix, e.g. n = 3 → "
            // · 3× angeklickt" after the time.
            int n = it.optInt("n", 1);
            mid.addView(small(act, Ui.ago(it.optLong("ts"))
                + (n > 1 ? " · " + L.t("{n}× angeklickt").replace("{n}", String.valueOf(n)) : "")));
            line.addView(mid, Ui.lp(0, -2, 1));
            // A per-entry nw of 1 adds the "neu" badge.
            if (it.optInt("nw") == 1)
                line.addView(Ui.text(act, L.t("neu"), 12, Ui.PETROL_LIGHT, Ui.BOLD));
            // id is captured per row, so each row opens its own profile.
            line.setOnClickListener(x -> Friends.openProfile(act, id));
            card.addView(line);
        }
        content.addView(card, Ui.margins(Ui.lp(-1, -2), 0, dp(act, 12), 0, 0));
        content.addView(small(act, L.t("Die letzten 7 Tage.")),
            Ui.margins(Ui.lp(-1, -2), 0, dp(act, 8), 0, 0));

        // Neue Besuche als gesehen melden.
        if (v.optInt("fresh") > 0)
            new Thread(() -> {
                // Sent only when the response had fresh visits, on a new thread with errors
                // ignored; lastFresh has already been zeroed locally whatever the PUT result.
                try { NetEngine.get(act).api("PUT", "/visits",
                    new JSONObject().put("seen", true)); } catch (Exception ignored) {}
            }, "rangr-visit").start();
    }

    /**
     * Small secondary text used for hints and subtitles.
     */
    private static TextView small(Context c, String s) {
        return Ui.text(c, s, 13, Ui.TEXT3, Ui.REGULAR);
    }

    private static int dp(Context c, float v) { return Ui.dp(c, v); }
}
