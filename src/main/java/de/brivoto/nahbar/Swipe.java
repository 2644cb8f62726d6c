/*
 * Detects horizontal swipes in two forms. Pager judges a whole gesture on a page and reports one
 * fast sideways fling as a page change. List takes over a ListView row once a drag is clearly
 * sideways, lets the row follow the finger, and runs a per-row action when the drag passes a
 * threshold. List asks a Rows implementation whether an action exists and runs it through the same
 * interface. It shows progress with Hint, a Drawable added to the list's own view overlay. Pager
 * must receive the ACTION_DOWN before the ACTION_UP it judges, because DOWN records the start that
 * UP is compared against.
 */
package de.brivoto.nahbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

/**
 * Horizontales Wischen: seitenweise über einem ganzen Fenster (Pager) und zeilenweise
 * in einer Liste (List). In der Liste zeigt eine kreisförmige Hinweismarke die Aktion,
 * wächst mit dem Wisch und rastet über der Schwelle ein.
 */
final class Swipe {
    /**
     * Holder for the nested types only; never instantiated.
     */
    private Swipe() {}

    /**
     * Views mit diesem Tag wischen selbst zur Seite; eine dort begonnene Geste
     * wechselt keine Seite.
     */
    static final String NO_PAGE = "noPage";

    /**
     * Keeps only the start of the current gesture, and each ACTION_DOWN overwrites all four start
     * fields.
     */
    static final class Pager {
        private final View page;

        interface Go { void go(int dir); }
        /**
         * Called with 1 when the finger moved left (smaller x) and -1 when it moved right.
         */
        private final Go go;

        /**
         * Start position in raw screen coordinates, start time in event-time milliseconds, and
         * whether this gesture may not change pages.
         */
        private float x0, y0; private long t0; private boolean skip;

        Pager(View page, Go go) { this.page = page; this.go = go; }

        /** true = ein Seitenwechsel wurde ausgelöst. */
        boolean feed(MotionEvent e) {
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    x0 = e.getRawX(); y0 = e.getRawY(); t0 = e.getEventTime();
                    // Raw coordinates are needed because startsOnSideways compares them with
                    // getLocationOnScreen. A start on a sideways view bars paging for the whole
                    // gesture.
                    skip = startsOnSideways(page, x0, y0);
                    return false;
                case MotionEvent.ACTION_POINTER_DOWN:
                    // skip stays set until the next ACTION_DOWN, so lifting the extra finger does
                    // not allow a page change again.
                    skip = true; // zweiter Finger: kein Wischen
                    return false;
                case MotionEvent.ACTION_UP: {
                    if (skip) return false;
                    float dx = e.getRawX() - x0, dy = e.getRawY() - y0;
                    // All three must hold: more than Ui.dp(90) sideways, horizontal distance over
                    // 2.2 times the vertical, and under 700 ms since DOWN. Example: dx = -300, dy
                    // = 100 passes the ratio (300 > 220), but dy = 150 fails it (300 < 330).
                    if (Math.abs(dx) > Ui.dp(page.getContext(), 90)
                            && Math.abs(dx) > Math.abs(dy) * 2.2f
                            && e.getEventTime() - t0 < 700) {
                        page.performHapticFeedback(android.view.HapticFeedbackConstants.VIRTUAL_KEY);
                        // A negative dx (finger moved left) asks for direction 1; a positive dx
                        // asks for -1.
                        go.go(dx < 0 ? 1 : -1);
                        return true;
                    }
                    return false;
                }
                default:
                    return false;
            }
        }

        /** Steht der Startpunkt auf etwas, das selbst zur Seite wischt (Scrollreihe, Eingabefeld, NO_PAGE)? */
        private static boolean startsOnSideways(View v, float rx, float ry) {
            // Views that are not VISIBLE are pruned together with their children, so hidden
            // scrollers never block paging.
            if (v.getVisibility() != android.view.View.VISIBLE) return false;
            int[] pos = new int[2];
            v.getLocationOnScreen(pos);
            // Hit test against the on-screen rectangle with inclusive edges; a view not under the
            // point is pruned along with its whole subtree.
            if (rx < pos[0] || ry < pos[1]
                    || rx > pos[0] + v.getWidth() || ry > pos[1] + v.getHeight()) return false;
            if (v instanceof android.widget.HorizontalScrollView
                    || v instanceof android.widget.EditText
                    || NO_PAGE.equals(v.getTag())) return true;
            // Depth-first search; one matching descendant under the point is enough.
            if (v instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) v;
                for (int i = 0; i < g.getChildCount(); i++) {
                    if (startsOnSideways(g.getChildAt(i), rx, ry)) return true;
                }
            }
            return false;
        }
    }

    /** Die Hinweismarke am Rand der gewischten Zeile. */
    private static final class Hint extends Drawable {
        /**
         * bg fills the circle and fg draws the icon text, centred horizontally on the circle.
         */
        private final android.graphics.Paint bg = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        private final android.graphics.Paint fg = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);

        private final View host;
        private String icon = "";
        /**
         * on records whether the drawable is currently in the host overlay. armed means the drag
         * is past the threshold. p is the drag progress from 0 to 1.
         */
        private boolean on, armed;
        private float p;

        Hint(View host) {
            this.host = host;
            fg.setTextAlign(android.graphics.Paint.Align.CENTER);
            fg.setColor(android.graphics.Color.WHITE);
            fg.setTextSize(Ui.dp(host.getContext(), 18));
        }

        /** Setzt die Marke mittig an den Zeilenrand, von dem aus gewischt wird. */
        void show(View row, int dir, String icon) {
            this.icon = icon;
            int dm = Ui.dp(host.getContext(), 17);
            int y = row.getTop() + row.getHeight() / 2;
            // dir > 0 is a drag to the right, so the marker sits near the left edge that the row
            // uncovers; a leftward drag puts it near the right edge. The bounds form a square
            // Ui.dp(17) on each side of that point.
            int x = dir > 0 ? row.getLeft() + Ui.dp(host.getContext(), 30)
                    : row.getRight() - Ui.dp(host.getContext(), 30);
            setBounds(x - dm, y - dm, x + dm, y + dm);
            // The on flag stops the drawable from being added to the overlay twice if show runs
            // again before hide.
            if (!on) host.getOverlay().add(this);
            // Progress 0 makes draw paint nothing until the first move reports progress.
            on = true; progress(0, false);
        }

        void progress(float f, boolean armed) {
            this.p = f; this.armed = armed;
            // Both are invalidated because an overlay drawable is redrawn together with its host.
            invalidateSelf(); host.invalidate();
        }

        void hide() {
            if (on) host.getOverlay().remove(this);
            on = false; host.invalidate();
        }

        @Override public void draw(Canvas c) {
            if (!on || p <= 0) return;
            // Scale grows linearly from 0.55 at no progress to 1.0 at full. Example: p = 0.5 gives
            // s = 0.775, so the radius is 0.775 times half the bounds width.
            float s = 0.55f + 0.45f * p;
            float cx = getBounds().exactCenterX(), cy = getBounds().exactCenterY();
            float r = getBounds().width() / 2f * s;
            // Opacity reaches full at p of about 0.77 (1 / 1.3) and stays there.
            float a = Math.min(1, p * 1.3f);
            bg.setColor(armed ? Ui.PETROL : Ui.alpha(Ui.TEXT3, 102));
            // Scales the colour's own alpha, so the unarmed colour with alpha 102 fades in from 0
            // up to 102, not to 255.
            bg.setAlpha((int) (android.graphics.Color.alpha(bg.getColor()) * a));
            c.drawCircle(cx, cy, r, bg);
            fg.setAlpha((int) (255 * a));
            fg.setTextSize(Ui.dp(host.getContext(), 17) * s);
            // Moving the baseline by half of ascent plus descent centres the glyph vertically on
            // cy.
            c.drawText(icon, cx, cy - (fg.descent() + fg.ascent()) / 2f, fg);
        }
        /**
         * Outside alpha and colour filters are ignored, because draw sets its own alpha from
         * progress.
         */
        @Override public void setAlpha(int a) {}
        @Override public void setColorFilter(ColorFilter f) {}
        @Override public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
    }

    /**
     * pos is the adapter position and dir is 1 for a drag to the right, -1 for a drag to the left.
     */
    interface Rows {
        /** Liefert das Symbol der Wischaktion, oder null wenn in diese Richtung nichts geht. */
        String icon(int pos, int dir);
        /**
         * Called only on ACTION_UP while armed, never on ACTION_CANCEL.
         */
        void run(int pos, int dir);
    }

    /** Liste mit Wischaktionen pro Zeile: vertikale Gesten bleiben Scrollen; wird die Geste
     *  klar horizontal, folgt die Zeile dem Finger, und wer über die Schwelle zieht,
     *  löst die Aktion aus. */
    static final class List extends ListView {
        /**
         * slop is the system touch slop in pixels. th is the finger distance that arms the action,
         * and max caps how far the row moves on screen.
         */
        private final int slop; private final float th, max;
        private final Hint hint;
        /**
         * While null, dispatchTouchEvent behaves exactly like a plain ListView.
         */
        Rows act;

        /**
         * Per-gesture state, reset on each ACTION_DOWN. drag means the row follows the finger;
         * never means this gesture has been left to normal scrolling.
         */
        private int pos = -1, dir;
        private float x0, y0, dx;
        private boolean drag, armed, never;
        private android.view.View row;

        List(Context c) {
            super(c);
            slop = android.view.ViewConfiguration.get(c).getScaledTouchSlop();
            th = Ui.dp(c, 72); max = Ui.dp(c, 110);
            hint = new Hint(this);
        }

        @Override public boolean dispatchTouchEvent(MotionEvent e) {
            if (act == null) return super.dispatchTouchEvent(e);
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    x0 = e.getX(); y0 = e.getY(); dx = 0;
                    drag = armed = false; never = false;
                    // pointToPosition returns an adapter position, while getChildAt takes an index
                    // among visible children, hence the subtraction.
                    pos = pointToPosition((int) x0, (int) y0);
                    row = pos == -1 ? null : getChildAt(pos - getFirstVisiblePosition());
                    break;
                case MotionEvent.ACTION_MOVE:
                    // With no row under the start point, or once the gesture is given up, moves
                    // pass straight through to ListView.
                    if (row == null || never) break;
                    float mx = e.getX() - x0, my = e.getY() - y0;
                    if (!drag) {
                        // gewinnt der Senkrechte, bleibt das Scrollen allein
                        if (Math.abs(my) > slop * 1.5f && Math.abs(my) > Math.abs(mx)) {
                            never = true; break;
                        }
                        // Wischen braucht eine klare Richtung zur Seite
                        if (Math.abs(mx) < slop * 2 || Math.abs(mx) < Math.abs(my) * 1.6f) break;
                        // Example with a slop of 16: mx = 40, my = 20 starts a drag (40 ≥ 32 and
                        // 40 ≥ 32). mx = 40, my = 30 waits for more movement, because 40 < 48.
                        dir = mx > 0 ? 1 : -1;
                        String ic = act.icon(pos, dir);
                        // A null icon means there is no action in this direction, so the gesture
                        // is left to scrolling for good.
                        if (ic == null) { never = true; break; }
                        drag = true;
                        hint.show(row, dir, ic);
                        // Stops ancestors, such as a paging container, from taking the gesture
                        // while the row is dragged.
                        if (getParent() != null)
                            getParent().requestDisallowInterceptTouchEvent(true);
                        // A copied CANCEL makes ListView drop its own press, long-press and scroll
                        // tracking for this gesture; the real event is then consumed below.
                        MotionEvent stop = MotionEvent.obtain(e); stop.setAction(MotionEvent.ACTION_CANCEL);
                        super.dispatchTouchEvent(stop); stop.recycle();
                    }
                    // Movement back past the start clamps to 0, so once the direction is chosen
                    // the row never slides the other way.
                    dx = dir > 0 ? Math.max(0, mx) : Math.min(0, mx);
                    // hinter der Schwelle gedämpft, höchstens max
                    float r = Math.abs(dx), over = Math.signum(dx)
                            * Math.min(max, r < th ? r : th + (r - th) * 0.35f);
                    // Example with th = 72 and max = 110: a drag of 100 moves the row 72 + 28 ×
                    // 0.35 = 81.8, and the 110 cap is reached at a drag of about 181.
                    row.setTranslationX(over);
                    // Arming compares the finger distance dx, not the damped translation.
                    boolean now = Math.abs(dx) >= th;
                    // Feedback fires only on the change into armed. Dragging back below th disarms
                    // silently, and crossing th again fires again.
                    if (now != armed) {
                        armed = now;
                        if (armed) row.performHapticFeedback(android.view
                                .HapticFeedbackConstants.VIRTUAL_KEY);
                    }
                    // Progress saturates at 1 once th is reached.
                    hint.progress(Math.min(1, Math.abs(dx) / th), armed);
                    // Consumed, so ListView never sees moves during a row drag.
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (drag) {
                        drag = false;
                        android.view.View v = row;
                        // The local v keeps the end action tied to this row even if a new gesture
                        // replaces row before the animation ends.
                        v.animate().translationX(0).setDuration(160)
                                .withEndAction(() -> v.setTranslationX(0)).start();
                        hint.hide();
                        // A CANCEL only springs the row back; the action needs a real UP while
                        // armed.
                        if (armed && e.getActionMasked() == MotionEvent.ACTION_UP)
                            act.run(pos, dir);
                        return true;
                    }
                    break;
                // A second finger during an active drag is ignored; before a drag it hands the
                // gesture to scrolling.
                case MotionEvent.ACTION_POINTER_DOWN:
                    // Zweifinger-Geste: nicht einmischen
                    if (!drag) never = true;
                    break;
                default:
                    // Other actions during an active drag are swallowed.
                    if (drag) return true;
                    break;
            }
            // Everything not consumed, including DOWN, still reaches ListView, so taps, long
            // presses and scrolling work as usual.
            return super.dispatchTouchEvent(e);
        }

    }

}
