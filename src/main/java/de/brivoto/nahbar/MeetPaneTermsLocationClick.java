/*
 * Click listener that stores a pane and four values at construction and, on each click, passes
 * them with the clicked view to pane.termsLocationClicked.
 */
package de.brivoto.nahbar;

import android.location.Location;
import android.view.View;

public final class MeetPaneTermsLocationClick implements View.OnClickListener {
    public final MeetPane pane;

    public final Location location;

    public final boolean nearby;

    public final String cont;

    public final String label;

    public MeetPaneTermsLocationClick(MeetPane pane, Location location, boolean nearby, String cont, String label) {
        this.pane = pane;

        this.location = location;

        this.nearby = nearby;

        this.cont = cont;

        this.label = label;
    }

    @Override
    public final void onClick(View view) {
        pane.termsLocationClicked(location, nearby, cont, label, view);
    }
}
