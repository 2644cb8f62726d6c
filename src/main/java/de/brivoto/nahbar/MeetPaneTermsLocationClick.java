package de.brivoto.nahbar;

import android.location.Location;
import android.view.View;

/**
 * Click listener that passes its captured values and the clicked view to
 * pane.termsLocationClicked.
 */
public final class MeetPaneTermsLocationClick implements View.OnClickListener {
    public final MeetPane pane;

    public final Location location;

    public final boolean nearby;

    public final String id;

    public final String label;

    public MeetPaneTermsLocationClick(MeetPane pane, Location location, boolean nearby, String id, String label) {
        this.pane = pane;

        this.location = location;

        this.nearby = nearby;

        this.id = id;

        this.label = label;
    }

    @Override
    public final void onClick(View view) {
        pane.termsLocationClicked(location, nearby, id, label, view);
    }
}
