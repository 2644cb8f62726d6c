/*
 * Places a text view and a smaller meta view so the meta sits right-aligned on the text's last
 * line when it fits there, and otherwise on its own row below. onMeasure picks the arrangement and
 * sizes the group. onLayout then pins the text top-left and the meta bottom-right, which puts the
 * meta beside the last line in one case and under the text in the other.
 */
package de.brivoto.nahbar;

import android.content.Context;
import android.text.Layout;
import android.view.ViewGroup;
import android.widget.TextView;

/** Positioniert die Meta-Zeile: direkt hinter dem Text, solange sie daneben Platz hat
 *  (rechtsbündig) – sonst in einer eigenen Zeile darunter. */
final class MetaLayout extends ViewGroup {
    final TextView text, meta;
    private final int gap;
    private boolean inline;

    MetaLayout(Context context, TextView text, TextView meta) {
        super(context);
        this.text = text;
        this.meta = meta;
        gap = Ui.dp(context, 8);
        addView(text);
        addView(meta);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // An unspecified width spec means there is no limit, so MAX_VALUE lets any arrangement
        // fit.
        int max = MeasureSpec.getMode(widthSpec) == MeasureSpec.UNSPECIFIED
                ? Integer.MAX_VALUE : MeasureSpec.getSize(widthSpec);
        // The meta is measured without constraints, so its natural width decides whether it fits
        // beside the text.
        meta.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int metaWidth = meta.getMeasuredWidth();
        int metaHeight = meta.getMeasuredHeight();

        // Without text the group is just the meta, clipped to the available width.
        if (text.getVisibility() == GONE) {
            inline = false;
            setMeasuredDimension(Math.min(max, metaWidth), metaHeight);
            return;
        }
        text.measure(MeasureSpec.makeMeasureSpec(max, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int textWidth = text.getMeasuredWidth(), textHeight = text.getMeasuredHeight();

        Layout l = text.getLayout();
        float lastLineWidth = l == null ? textWidth
                : l.getLineWidth(l.getLineCount() - 1) + text.getPaddingLeft() + text.getPaddingRight();
        // Rechtsbündig daneben verträgt keine RTL-Zeile (z. B. Hebräisch) –
        // dort lieber in eine eigene Zeile darunter.
        boolean rtlLastLine = l != null
                && l.getParagraphDirection(l.getLineCount() - 1) == Layout.DIR_RIGHT_TO_LEFT;
        inline = !rtlLastLine && lastLineWidth + gap + metaWidth <= max;
        if (inline) {
            // The group must hold both the widest text line and the last line plus the meta; with
            // the numbers above that is max(textWidth, 268).
            int w = Math.max(textWidth, (int) Math.ceil(lastLineWidth) + gap + metaWidth);
            int h = textHeight + (l != null && l.getLineCount() == 1 ? Ui.dp(getContext(), 2) : 0);
            setMeasuredDimension(Math.min(max, w), h);
        } else {
            setMeasuredDimension(Math.min(max, Math.max(textWidth, metaWidth)),
                    textHeight + metaHeight);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l, height = b - t;
        if (text.getVisibility() != GONE) {
            text.layout(0, 0, text.getMeasuredWidth(), text.getMeasuredHeight());
        }
        int metaWidth = meta.getMeasuredWidth();
        int metaHeight = meta.getMeasuredHeight();
        // The bottom-right anchor needs no branch, because the measured height already puts the
        // meta either on the last text line or in the extra row below.
        meta.layout(width - metaWidth, height - metaHeight, width, height);
    }
}
