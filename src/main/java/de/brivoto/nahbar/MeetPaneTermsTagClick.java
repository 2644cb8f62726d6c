package de.brivoto.nahbar;

import android.view.View;

/**
 * Click listener that passes its captured strings, code and the clicked view to
 * pane.termsTagClicked.
 */
public final class MeetPaneTermsTagClick implements View.OnClickListener {
    public final MeetPane pane;

    public final String first;

    public final String second;

    public final String third;

    public final int code;

    public MeetPaneTermsTagClick(MeetPane pane, String first, String second, String third, int code) {
        this.pane = pane;

        this.first = first;

        this.second = second;

        this.third = third;

        this.code = code;
    }

    @Override
    public final void onClick(View view) {
        pane.termsTagClicked(first, second, third, code, view);
    }
}
