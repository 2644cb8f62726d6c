/*
 * Arranges its visible children left to right in rows, with hGap between neighbours and vGap
 * between rows, and starts a new row when the next child would pass the available width. onMeasure
 * measures the children and calls flow without placing them to get the size. onLayout runs the
 * same flow with place set, so the positions follow the same wrapping as the measured size.
 * Children marked GONE take no space.
 */
package de.brivoto.nahbar;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/** Legt die Kinder zeilenweise nebeneinander und bricht um, wenn die Breite nicht reicht. */
final class FlowLayout extends ViewGroup {
    private final int hGap, vGap;

    FlowLayout(Context c, int hGap, int vGap) {
        super(c);
        this.hGap = hGap;
        this.vGap = vGap;
    }

    @Override protected void onMeasure(int wSpec, int hSpec) {
        // Ohne Breitenvorgabe wird alles eine einzige Zeile.
        boolean free = MeasureSpec.getMode(wSpec) == MeasureSpec.UNSPECIFIED;
        // Usable width inside the padding, never below 0.
        int max = free ? Integer.MAX_VALUE : Math.max(0, MeasureSpec.getSize(wSpec) - getPaddingLeft() - getPaddingRight());
        // Each child may be at most as wide as a row.
        int cw = free ? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED) : MeasureSpec.makeMeasureSpec(max, MeasureSpec.AT_MOST);
        int ch = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        for (int i = 0; i < getChildCount(); i++)
            if (getChildAt(i).getVisibility() != GONE) getChildAt(i).measure(cw, ch);
        int[] size = flow(max, false);
        setMeasuredDimension(resolveSize(size[0] + getPaddingLeft() + getPaddingRight(), wSpec),
                resolveSize(size[1] + getPaddingTop() + getPaddingBottom(), hSpec));
    }

    @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Only the width inside the padding matters here; the heights were fixed when the children
        // were measured.
        flow(r - l - getPaddingLeft() - getPaddingRight(), true);
    }

    /** Geht die Kinder zeilenweise durch (place = true setzt sie dabei); liefert {breiteste Zeile, Höhe}. */
    private int[] flow(int max, boolean place) {
        int x = 0, y = 0, rowH = 0, widest = 0, n = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            if (v.getVisibility() == GONE) continue;
            int w = v.getMeasuredWidth(), h = v.getMeasuredHeight();
            // Wraps only if the row already holds a child, so a child wider than max still gets a
            // row of its own. Example: max 100, hGap 8, widths 60 and 40: 60 + 8 + 40 = 108 > 100,
            // so the 40 starts the next row.
            if (n > 0 && x + hGap + w > max) { y += rowH + vGap; x = 0; rowH = 0; n = 0; }
            if (n++ > 0) x += hGap;
            if (place) v.layout(getPaddingLeft() + x, getPaddingTop() + y, getPaddingLeft() + x + w, getPaddingTop() + y + h);
            x += w;
            rowH = Math.max(rowH, h);
            widest = Math.max(widest, x);
        }
        // The height is the offset of the last row plus that row's tallest child; with no visible
        // child both values are 0.
        return new int[]{widest, y + rowH};
    }
}
