/*
 * Draws a person's avatar as a custom view, either as a centered circle sized by the layout or, in
 * hero mode, as a square as wide as the view. Callers pass the picture, stable id, name and online
 * flag through set, and an optional mood text through setMood; each change asks for a redraw.
 * onDraw hands the shape to Ui.drawAvatar along with both shared paints. It then paints overlays
 * on top: a bottom gradient in hero mode, or a presence dot and mood bubble in circle mode.
 */
package de.brivoto.nahbar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

/** A round avatar. In "hero" mode it becomes a full-width square profile area. */
final class AvatarView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final boolean hero;
    private final RectF bounds = new RectF();
    private Bitmap bmp;
    /**
     * Never null after set, because a null stable id becomes an empty string before it reaches
     * Ui.drawAvatar.
     */
    private String seed = "";
    private String name = "";
    private boolean online;
    private String mood;

    AvatarView(Context c, boolean hero) {
        super(c);
        this.hero = hero;
    }

    AvatarView(Context c) {
        this(c, false);
    }

    void set(Bitmap b, String stableId, String name, boolean online) {
        this.bmp = b;
        this.seed = stableId != null ? stableId : "";
        this.name = name;
        this.online = online;
        invalidate();
    }

    /** Show a mood badge on the avatar (small circular views only). */
    void setMood(String text) {
        // Null-aware equality, so repeating the same text (including null) skips the redraw;
        // passing null removes the badge.
        if (!(text == null ? mood == null : text.equals(mood))) {
            mood = text;
            invalidate();
        }
    }

    @Override
    protected void onMeasure(int wSpec, int hSpec) {
        if (hero) {
            int w = MeasureSpec.getSize(wSpec);
            // The height copies the width, so the hero area stays square whatever the height spec
            // allows.
            setMeasuredDimension(w, w);
        } else {
            super.onMeasure(wSpec, hSpec);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        if (hero) {
            bounds.set(0, 0, w, h);
            Ui.drawAvatar(canvas, bounds, 0, bmp, seed, name, paint, textPaint);
            // Fade the bottom into the app background
            paint.setShader(new LinearGradient(0, h * 0.6f, 0, h,
                    0x000A1B1E, Ui.BG, Shader.TileMode.CLAMP));
            canvas.drawRect(0, h * 0.6f, w, h, paint);
            // paint is reused by the next draw, so the gradient shader must not stay on it.
            paint.setShader(null);
        } else {
            float d = Math.min(w, h);
            // Centers a d-sized square in the view; for example, a 120x80 view gives d=80 and
            // bounds from (20,0) to (100,80).
            bounds.set((w - d) / 2, (h - d) / 2, (w + d) / 2, (h + d) / 2);
            // A corner radius of half the side makes the square a circle, where hero mode passes
            // 0.
            Ui.drawAvatar(canvas, bounds, d / 2, bmp, seed, name, paint, textPaint);
            if (online) {
                // Green presence dot with a background-colored ring
                float r = d * 0.13f;
                // The dot is inset 1.1 radii from the bottom-right corner, and the ring drawn
                // first is 0.04·d wider; for d=100 that gives r=13 and a ring of 17.
                float cx = bounds.right - r * 1.1f, cy = bounds.bottom - r * 1.1f;
                paint.setColor(Ui.BG);
                canvas.drawCircle(cx, cy, r + d * 0.04f, paint);
                paint.setColor(0xFF34D399);
                canvas.drawCircle(cx, cy, r, paint);
            }
            if (mood != null && !hero) {
                // mood bubble top-right
                float r = d * 0.19f;
                float cx = bounds.right - r * 0.9f, cy = bounds.top + r * 0.9f;
                paint.setColor(Ui.BG);
                canvas.drawCircle(cx, cy, r, paint);
                textPaint.setTextSize(r * 1.3f);
                textPaint.setTextAlign(Paint.Align.CENTER);
                android.graphics.Paint.FontMetrics fm = textPaint.getFontMetrics();
                // Moving the baseline by half of ascent plus descent centers the glyphs vertically
                // on cy.
                canvas.drawText(mood, cx, cy - (fm.ascent + fm.descent) / 2f, textPaint);
                // textPaint goes back to Ui.drawAvatar on the next draw, so its alignment is
                // restored.
                textPaint.setTextAlign(Paint.Align.LEFT);
            }
        }
    }
}
