package de.brivoto.nahbar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Startet den NearbyService nach dem Booten. */
public class BootReceiver extends BroadcastReceiver {
	@Override public void onReceive(Context c, Intent i) {
		// Stays off when Keep reports a stop or onboarding is unfinished.
		if (Keep.stopped(c)) return;
		Identity id = Identity.get(c);
		if (!id.onboarded()) return;
		// Ohne Berechtigungen nur starten, wenn das Konto online ist.
		if (!Perms.ok(c) && !id.online()) return;
		NearbyService.start(c);
	}
}
