/*
 * Runnable that fixes a pane and thirteen arguments at construction and passes them unchanged to
 * pane.termsRun whenever run() is called. It can therefore be posted or executed later with the
 * values captured at creation.
 */
package de.brivoto.nahbar;

import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public final class MeetPaneTermsRunnable implements Runnable {
    public final MeetPane pane;

    public final LinearLayout list;

    public final int from;

    /**
     * The raw List is stored by reference, so changes made to it after construction are visible
     * when run() executes.
     */
    public final List items;

    public final String month;

    public final String query;

    public final int until;

    public final boolean heads;

    public final String kind;

    public final boolean first;

    public final String more;

    public final TextView moreView;

    public final int gen;

    public final TextView sum;

    public MeetPaneTermsRunnable(MeetPane pane, LinearLayout list, int from, List items, String month, String query, int until, boolean heads, String kind, boolean first, String more, TextView moreView, int gen, TextView sum) {
        this.pane = pane;

        this.list = list;

        this.from = from;

        this.items = items;

        this.month = month;

        this.query = query;

        this.until = until;

        this.heads = heads;

        this.kind = kind;

        this.first = first;

        this.more = more;

        this.moreView = moreView;

        this.gen = gen;

        this.sum = sum;
    }

    @Override
    public final void run() {
        pane.termsRun(list, from, items, month, query, until, heads, kind, first, more, moreView, gen, sum);
    }
}
