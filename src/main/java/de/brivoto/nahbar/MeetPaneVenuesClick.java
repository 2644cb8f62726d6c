package de.brivoto.nahbar;

import android.view.View;

/**
 * Forwards to pane.venuesClicked; sel is stored as given, so later changes to its elements are
 * seen on click.
 */
public final class MeetPaneVenuesClick implements View.OnClickListener {
    public final MeetPane pane;

    public final String[] sel;

    public final String city;

    public final String cc;

    public final String kind;

    public MeetPaneVenuesClick(MeetPane pane, String[] sel, String city, String cc, String kind) {
        this.pane = pane;

        this.sel = sel;

        this.city = city;

        this.cc = cc;

        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        pane.venuesClicked(sel, city, cc, kind, view);
    }
}
