/*
 * Shows short-lived notification cards that slide in at the top of the visible activity, and runs
 * a once-a-minute poll that decides when to show them. start() schedules TICK on the main looper.
 * Each tick starts a thread running pulse(), which queries three endpoints, compares the results
 * with state kept in the "inapp" preferences, and calls show() for anything new. show() checks
 * canShow() on the calling thread and posts build() to the main thread, which replaces any card
 * still held in current. No card appears while top is null.
 */
package de.brivoto.nahbar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Outline;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Alles, was innerhalb von RANGR "aufploppt", solange die App geöffnet ist — als Karte von
 * oben. InApp pollt dafür jede Minute (Besuche, Freundschaftsanfragen, Events in der Nähe)
 * und zeigt Neues als Karte.
 */
final class InApp {
    private InApp() {}

    /** Die gerade oberste, sichtbare Activity. */
    static volatile Activity top;
    /**
     * Application context set by start() and handed to pulse() on every tick, so polling never
     * holds on to an activity.
     */
    private static Context app;

    private static boolean running;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * The runnable reschedules itself every 60000 ms only while running is true. The network work
     * goes to a fresh thread so the main looper never blocks, and stop() ends the chain by
     * clearing running and removing the pending post.
     */
    private static final Runnable TICK = new Runnable() {
        @Override public void run() {
            if (!running) return;
            // pulse() is synchronized, so a new thread started while a slow earlier pulse is still
            // waiting on the network blocks until it finishes rather than running alongside it.
            new Thread(() -> pulse(app), "rangr-pulse").start();
            MAIN.postDelayed(this, 60000);
        }
    };

    /** Nur, wenn eine Activity sichtbar ist und keine Sperre davor liegt. */
    static boolean canShow() {
        Activity a = top;
        // The lock screen itself never gets a card, and while Lock is enabled cards appear only
        // once Lock.unlocked is set.
        return a != null && !a.isFinishing()
            && !(a instanceof LockActivity)
            && (!Lock.enabled(a) || Lock.unlocked);
    }

    /** Karte aufploppen lassen (auf dem Haupt-Thread). Gibt false zurück, wenn gerade keine
        Karte gezeigt werden kann. */
    static boolean show(String emoji, Bitmap avatar, String title, String body, Intent tap) {
        // top is read again on the main thread because the activity may have finished or changed
        // after this check. A true result therefore means the card was posted, not that it was
        // displayed.
        if (!canShow()) return false;
        MAIN.post(() -> {
            Activity a = top;
            if (a == null || a.isFinishing()) return;
            build(a, emoji, avatar, title, body, tap);
        });
        return true;
    }

    private static int dp(android.content.Context c, float v) {
        return Ui.dp(c, v);
    }

    private static void build(Activity a, String emoji, Bitmap avatar,
                              String title, String body, Intent tap) {
        ViewGroup root = (ViewGroup) a.getWindow().getDecorView();
        // Only one card exists at a time: a newer card removes the previous one at once, skipping
        // its exit animation.
        View old = current;
        if (old != null && old.getParent() != null) ((ViewGroup) old.getParent()).removeView(old);

        LinearLayout card = Ui.row(a);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setBackground(Ui.stroked(Ui.SURFACE2, Ui.LINE,
            dp(a, 1), dp(a, 18)));
        card.setElevation(dp(a, 10));
        card.setPadding(dp(a, 12), dp(a, 10), dp(a, 8), dp(a, 10));

        if (avatar != null) {
            ImageView iv = new ImageView(a);
            iv.setImageBitmap(avatar);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            iv.setOutlineProvider(new ViewOutlineProvider() {
                @Override public void getOutline(View v, Outline o) { o.setOval(0, 0, v.getWidth(), v.getHeight()); }
            });
            iv.setClipToOutline(true);
            card.addView(iv, Ui.lp(dp(a, 42), dp(a, 42)));
        } else {
            // Without an avatar, the emoji (a bell by default) sits on a petrol circle of the same
            // 42 dp size.
            TextView em = Ui.text(a, emoji == null ? "🔔" : emoji, 20, 0xffffffff, Ui.REGULAR);
            em.setGravity(Gravity.CENTER);
            em.setBackground(Ui.oval(Ui.PETROL));
            card.addView(em, Ui.lp(dp(a, 42), dp(a, 42)));
        }

        LinearLayout text = Ui.column(a);
        TextView t1 = Ui.text(a, title, 14.5f, Ui.TEXT, Ui.BOLD);
        t1.setSingleLine(true);
        t1.setEllipsize(TextUtils.TruncateAt.END);
        text.addView(t1);
        if (body != null && !body.isEmpty()) {
            TextView t2 = Ui.text(a, body, 13f, Ui.TEXT2, Ui.REGULAR);
            t2.setMaxLines(2);
            t2.setEllipsize(TextUtils.TruncateAt.END);
            text.addView(t2);
        }
        // Width 0 with weight 1 gives the text column all the space between icon and close button,
        // so long titles ellipsize instead of pushing the button off the card.
        card.addView(text, Ui.margins(Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1),
            dp(a, 12), 0, dp(a, 4), 0));

        TextView x = Ui.text(a, "✕", 15, Ui.TEXT3, Ui.REGULAR);
        x.setGravity(Gravity.CENTER);
        x.setContentDescription(L.t("Schließen"));
        card.addView(x, Ui.lp(dp(a, 32), dp(a, 32)));

        // The 26 dp fallback applies when the root has no insets yet. Otherwise the real top inset
        // is used, so the card sits 6 dp below the status bar.
        int statusH = dp(a, 26);
        if (root.getRootWindowInsets() != null)
            statusH = root.getRootWindowInsets().getSystemWindowInsetTop();

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.TOP);
        lp.setMargins(dp(a, 10), statusH + dp(a, 6), dp(a, 10), 0);
        // The card starts 160 dp above its place and fully transparent, then slides in over 220
        // ms; dismiss() animates back to the same offset.
        card.setTranslationY(-dp(a, 160));
        card.setAlpha(0f);
        root.addView(card, lp);
        current = card;
        card.animate().translationY(0).alpha(1f).setDuration(220).start();

        Runnable dismiss = () -> dismiss(card, a);
        // Auto-dismiss after five seconds. This can fire after a tap or swipe has already
        // dismissed the card, which dismiss() tolerates.
        card.postDelayed(dismiss, 5000);
        x.setOnClickListener(v -> dismiss.run());
        card.setOnClickListener(v -> {
            dismiss.run();
            if (tap != null) {
                // A failing start of the target activity is swallowed, so tapping a card cannot
                // crash the current screen.
                try { a.startActivity(tap); } catch (RuntimeException ignored) {}
            }
        });
        // nach oben wischen = wegschieben
        final float[] sy = new float[1];
        card.setOnTouchListener((v, e) -> {
            if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
                sy[0] = e.getRawY();
            } else if (e.getActionMasked() == MotionEvent.ACTION_MOVE) {
                // Math.min(0, …) lets the card follow the finger upward only; dragging down keeps
                // it in place.
                v.setTranslationY(Math.min(0, e.getRawY() - sy[0]));
            } else if (e.getActionMasked() == MotionEvent.ACTION_UP
                    && e.getRawY() - sy[0] < -dp(a, 24)) {
                dismiss.run();
                return true;
            } else if (e.getActionMasked() == MotionEvent.ACTION_UP
                    || e.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                v.animate().translationY(0).setDuration(120).start();
            }
            return false;
        });
        try { card.performHapticFeedback(HapticFeedbackConstants.CONFIRM); }
        catch (RuntimeException ignored) {}
    }

    private static View current;

    private static void dismiss(View card, Activity a) {
        // Returns early once the card is detached, so a second call from the timer, X or swipe
        // does nothing.
        if (card.getParent() == null) return;
        card.animate().translationY(-dp(a, 160)).alpha(0f).setDuration(180)
            .withEndAction(() -> {
                if (card.getParent() != null) ((ViewGroup) card.getParent()).removeView(card);
                // current is cleared only if no newer card has replaced this one in the meantime.
                if (current == card) current = null;
            }).start();
    }

    /** Startet den minütlichen Puls (erstmals nach 4 Sekunden). */
    static void start(Context c) {
        // The context is stored before the running check, so a repeated start() still refreshes
        // it.
        app = c.getApplicationContext();
        if (running) return;
        running = true;
        MAIN.postDelayed(TICK, 4000);
    }

    static void stop() {
        running = false;
        MAIN.removeCallbacks(TICK);
    }

    private static SharedPreferences sp(Context c) {
        return c.getSharedPreferences("inapp", Context.MODE_PRIVATE);
    }

    // ─── der Puls ───

    private static Intent main(Context c, int tab, String sub) {
        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward with the new extras
        // instead of stacking another one.
        Intent it = new Intent(c, MainActivity.class)
            .putExtra("tab", tab).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (sub != null) it.putExtra("me_sec", sub);
        return it;
    }

    static synchronized void pulse(Context c) {
        // Leaving here records nothing, so changes that arrive while cards cannot show are
        // reported on a later pulse.
        if (c == null || !canShow() || !Identity.get(c).onboarded()) return;
        NetEngine net = NetEngine.get(c);
        if (!net.active()) return;

        SharedPreferences p = sp(c);
        // On the first successful pass seeded is false. Every section then only records current
        // state, so existing visitors, requests and events do not flood the user with cards.
        boolean seeded = p.getBoolean("seeded", false);
        // All three sections write to this one editor, which is applied once at the end of the
        // pulse.
        SharedPreferences.Editor ed = p.edit();
        // Becomes false if any section throws; seeded is then not set on this pass.
        boolean ok = true;

        // 1) Wer hat mein Profil angesehen
        try {
            JSONObject v = net.api("GET", "/visits", null);
            JSONArray rows = v.optJSONArray("items");
            long seen = p.getLong("vis", 0);
            int fresh = 0; String who = null; long maxTs = seen;
            if (rows != null && !v.optBoolean("hidden")) {
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject r = rows.getJSONObject(i);
                    // A visit counts when nw is 1 and its ts is newer than the stored mark.
                    // Example: stored 100, new rows at 120 and 90 give fresh 1 and a new mark of
                    // 120. When hidden is set, no row counts and the old mark is written back.
                    if (r.optInt("nw") == 1 && r.optLong("ts") > seen) {
                        fresh++; if (who == null) who = r.optString("id");
                        maxTs = Math.max(maxTs, r.optLong("ts"));
                    }
                }
            }
            ed.putLong("vis", maxTs);
            if (seeded && fresh > 0) {
                // A name is looked up only for a single visitor; who is the first matching row.
                String nm = fresh == 1 ? Friends.nameOf(c, who) : null;
                show("👀", null,
                    fresh == 1 ? nm + " " + L.t("hat dein Profil angesehen")
                               : fresh + " " + L.t("neue Besucher auf deinem Profil"),
                    L.t("Tippen, um nachzusehen"), main(c, 3, null));
            }
        } catch (Exception e) { ok = false; }

        // 2) Freundschaftsanfragen
        try {
            JSONObject f = net.api("GET", "/friends", null);
            JSONArray in = f.optJSONArray("incoming");
            // The stored set is replaced by the current incoming set, so a request that disappears
            // and later returns counts as new again. Here who ends up as the last unknown id.
            Set<String> known = new HashSet<>(p.getStringSet("fr", new HashSet<>()));
            Set<String> nowSet = new HashSet<>();
            int n = 0; String who = null;
            for (int i = 0; in != null && i < in.length(); i++) {
                String id = in.getJSONObject(i).optString("id");
                nowSet.add(id);
                if (!known.contains(id)) { n++; who = id; }
            }
            ed.putStringSet("fr", nowSet);
            if (seeded && n > 0) {
                String nm = n == 1 ? (L.t("Freundschaftsanfrage von") + " " + Friends.nameOf(c, who))
                    : (n + " " + L.t("neue Freundschaftsanfragen"));
                show("👥", null, nm, L.t("Annehmen oder ablehnen unter „Ich → Freunde“"),
                    main(c, 2, "friends"));
            }
        } catch (Exception e) { ok = false; }

        // 3) Fremde Events in der Nähe (höchstens 30 entfernt)
        try {
            JSONObject ev = net.api("GET", "/events", null);
            JSONArray items = ev.optJSONArray("items");
            Set<String> known = new HashSet<>(p.getStringSet("ev", new HashSet<>()));
            Set<String> nowSet = new HashSet<>();
            int n = 0; JSONObject first = null;
            for (int i = 0; items != null && i < items.length(); i++) {
                JSONObject it = items.getJSONObject(i);
                String id = it.optString("id");
                nowSet.add(id);
                boolean mine = it.optBoolean("mine");
                // A missing distance defaults to 999 and is excluded. Own events never count, but
                // their ids are still recorded.
                boolean near = !mine && !(it.optDouble("d", 999) > 30);
                if (!known.contains(id) && near) {
                    n++; if (first == null) first = it;
                }
            }
            ed.putStringSet("ev", nowSet);
            // first is non-null exactly when n is at least 1; with one event the place is the
            // body, otherwise a generic hint is shown.
            if (seeded && first != null) {
                String title = n == 1
                    ? (L.t("Neues Event in der Nähe:") + " " + first.optString("title"))
                    : (n + " " + L.t("neue Events in deiner Nähe"));
                show("🎉", null, title,
                    n == 1 ? first.optString("place") : L.t("Tippen, um sie anzusehen"),
                    new Intent(c, EventsActivity.class));
            }
        } catch (Exception e) { ok = false; }

        // Set only once every section has recorded its state; afterwards a section that throws
        // keeps its earlier state and only shows cards for changes after this point.
        ed.putBoolean("seeded", seeded || ok).apply();
    }
}
