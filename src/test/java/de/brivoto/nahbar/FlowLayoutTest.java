/*
 * Checks how FlowLayout places children in rows: a child that no longer fits beside the previous
 * ones starts a new row, and the measured height grows by rows.
 */
package de.brivoto.nahbar;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View.MeasureSpec;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Umbruch der FlowLayout-Zeilen: was nicht mehr passt, rutscht in die nächste Zeile. */
@RunWith(RobolectricTestRunner.class)
public class FlowLayoutTest {

    private static final int FREE = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

    @Test public void wrapsIntoRowsAndGrows() {
        Context c = RuntimeEnvironment.getApplication();
        // 10 is the gap within a row, so child 1 starts at 40 + 10 = 50; 6 is the gap between
        // rows, so row two starts at 20 + 6 = 26.
        FlowLayout f = new FlowLayout(c, 10, 6);
        for (int i = 0; i < 3; i++) f.addView(box(c, 40));
        layout(f, 100);
        assertEquals(50, f.getChildAt(1).getLeft());          // gleiche Zeile, eine Lücke dazwischen
        assertEquals(0, f.getChildAt(2).getLeft());           // 40+10+40+10+40 > 100
        assertEquals(26, f.getChildAt(2).getTop());
        // Two rows of height 20 with one gap: 20 + 6 + 20 = 46.
        assertEquals(46, f.getMeasuredHeight());

        f.addView(box(c, 90));                                 // neben dem dritten kein Platz mehr
        layout(f, 100);
        // 40 + 10 + 90 = 140 exceeds 100, so the new box opens a third row at 26 + 20 + 6 = 52,
        // and the height becomes 72.
        assertEquals(52, f.getChildAt(3).getTop());
        assertEquals(72, f.getMeasuredHeight());

        f.measure(FREE, FREE);                                 // ohne Breitenvorgabe: eine Zeile
        // Without a width limit every child fits in one row: four widths plus three gaps, with the
        // height of a single row.
        assertEquals(40 * 3 + 90 + 3 * 10, f.getMeasuredWidth());
        assertEquals(20, f.getMeasuredHeight());
    }

    private static void layout(FlowLayout f, int width) {
        f.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), FREE);
        f.layout(0, 0, f.getMeasuredWidth(), f.getMeasuredHeight());
    }

    private static TextView box(Context c, int w) {
        TextView t = new TextView(c);
        t.setWidth(w);
        t.setHeight(20);
        return t;
    }
}
