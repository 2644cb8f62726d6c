package de.brivoto.nahbar;

import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * Runnable that calls pane.termsRun with the thirteen values captured at construction. List and
 * views are held by reference, so later changes to them are seen when it runs.
 */
public final class MeetPaneTermsRunnable implements Runnable {
    public final MeetPane pane;

    public final LinearLayout layout;

    public final int index;

    public final List items;

    public final String first;

    public final String second;

    public final int count;

    public final boolean flag;

    public final String third;

    public final boolean flag2;

    public final String label;

    public final TextView view;

    public final int position;

    public final TextView otherView;

    /**
     * Several parameters share a type, so swapped arguments still compile; keep the order
     * identical to termsRun.
     */
    public MeetPaneTermsRunnable(MeetPane pane, LinearLayout layout, int index, List items, String first, String second, int count, boolean flag, String third, boolean flag2, String label, TextView view, int position, TextView otherView) {
        this.pane = pane;

        this.layout = layout;

        this.index = index;

        this.items = items;

        this.first = first;

        this.second = second;

        this.count = count;

        this.flag = flag;

        this.third = third;

        this.flag2 = flag2;

        this.label = label;

        this.view = view;

        this.position = position;

        this.otherView = otherView;
    }

    @Override
    public final void run() {
        pane.termsRun(layout, index, items, first, second, count, flag, third, flag2, label, view, position, otherView);
    }
}
