package de.brivoto.nahbar;

import android.view.View;

/**
 * Click listener that passes its captured strings, range and the clicked view to
 * pane.termsTagClicked.
 */
public final class MeetPaneTermsTagClick implements View.OnClickListener {
    public final MeetPane pane;

    public final String group;

    public final String kind;

    public final String cat;

    public final int range;

    public MeetPaneTermsTagClick(MeetPane pane, String group, String kind, String cat, int range) {
        this.pane = pane;

        this.group = group;

        this.kind = kind;

        this.cat = cat;

        this.range = range;
    }

    @Override
    public final void onClick(View view) {
        pane.termsTagClicked(group, kind, cat, range, view);
    }
}
