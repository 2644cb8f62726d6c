package de.brivoto.nahbar;

import android.view.View;

/**
 * Forwards to pane.venuesClicked; pair is stored as given, so later changes to its elements are
 * seen on click.
 */
public final class MeetPaneVenuesClick implements View.OnClickListener {
    public final MeetPane pane;

    public final String[] pair;

    public final String name;

    public final String address;

    public final String kind;

    public MeetPaneVenuesClick(MeetPane pane, String[] pair, String name, String address, String kind) {
        this.pane = pane;

        this.pair = pair;

        this.name = name;

        this.address = address;

        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        pane.venuesClicked(pair, name, address, kind, view);
    }
}
