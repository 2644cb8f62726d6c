/*
 * Draws an animated radar with three faint fixed rings, three pulses growing outward and a logo in
 * a dark disc at the center. onDraw works out each frame from the uptime elapsed since
 * construction. While the view is shown, it asks for the next frame, so the animation keeps
 * running with no outside driver.
 */
package de.brivoto.nahbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.View;

/** Radarkreise mit farbigen Impulsen + Nahbar-Logo in der Mitte. */
final class RadarView extends View {
    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float dp;
    // Farben für Ringe und Impulse
    private static final int[] ringColors = {
            0xFFFF5C8A, 0xFFFF8C5A, 0xFFFFD166, 0xFFFFB35C, 0xFFFF7A70, 0xFFE8609A
    };
    private int shaderH = -1;
    private final Drawable logo;

    RadarView(Context c) {
        super(c);
        dp = c.getResources().getDisplayMetrics().density;
        ring.setStyle(Paint.Style.STROKE);
        logo = c.getDrawable(R.drawable.ic_logo_rainbow);
    }

    /**
     * Reference time for the pulse phase, taken when the view is constructed.
     */
    private final long start = SystemClock.uptimeMillis();

    @Override protected void onDraw(Canvas cv) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        // Inset by 2dp so the outer strokes are not clipped at the view edge.
        float max = Math.min(cx, cy) - 2 * dp;
        long ms = SystemClock.uptimeMillis() - start;
        // statische 3 Ringe
        ring.setShader(null); ring.setStrokeWidth(dp);
        for (int i = 0; i < 3; i++) {
            ring.setColor(ringColors[i == 0 ? 3 : (i == 1 ? 2 : 0)]);
            ring.setAlpha(80); cv.drawCircle(cx, cy, max * (i + 1) / 3f, ring);
        }
        // 3 Impulse nach außen
        for (int i = 0; i < 3; i++) {
            long d = 2700;
            // Each pulse is shifted by 900 ms. For example, ms=1000 and i=1 gives elapsed=1900,
            // t≈0.70, alpha=50 and radius≈0.76·max.
            long elapsed = ms + i * (d / 3);
            float t = (elapsed % d) / (float) d;
            float a = 1f - t;
            // elapsed/d counts completed cycles, so each pulse moves to another of the six colors
            // every cycle.
            ring.setColor(ringColors[(int) ((elapsed / d * 3 + i) % ringColors.length)]);
            ring.setAlpha((int) (170 * a)); ring.setStrokeWidth(dp * (2.2f * a + 0.6f));
            cv.drawCircle(cx, cy, max * (0.2f + 0.8f * t), ring);
        }
        // Logo in der Mitte
        fill.setColor(0x33FFFFFF); cv.drawCircle(cx, cy, max * 0.27f, fill);
        fill.setColor(0xFF0B2B30); cv.drawCircle(cx, cy, max * 0.22f, fill);
        int lr = (int)(max * 0.17f);
        logo.setBounds((int)cx-lr,(int)cy-lr,(int)cx+lr,(int)cy+lr);
        logo.draw(cv);
        // Rescheduling only while shown stops the redraw loop when the view is hidden.
        if (isShown()) postInvalidateOnAnimation();
    }
}
