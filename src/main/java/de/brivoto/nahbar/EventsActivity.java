/*
 * Shows a MeetPane as the whole screen, refreshes it on each resume and lets it handle back
 * presses first. Permission results are routed here: the calendar request goes to CalSync with a
 * refresh callback, and the microphone request either starts RoomScan or shows a toast.
 */
package de.brivoto.nahbar;

import android.content.pm.PackageManager;
import android.os.Bundle;

public class EventsActivity extends android.app.Activity {
	private MeetPane pane;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pane = new MeetPane(this, false);
		pane.view().setBackgroundColor(Ui.BG);
		Ui.edgeToEdge(this, pane.view());
		setContentView(pane.view());
	}

	@Override
	protected void onResume() {
		super.onResume();
		pane.refresh();
	}

	@Override
	public void onBackPressed() {
		// The activity closes only when the pane is missing or reports that it did not handle
		// back.
		if (pane == null || !pane.back()) super.onBackPressed();
	}

	@Override
	public void onRequestPermissionsResult(int code, String[] perms, int[] results) {
		super.onRequestPermissionsResult(code, perms, results);
		if (code == CalSync.REQ) CalSync.permResult(this, results, pane::refresh);
		else if (code == RoomScan.REQ_MIC) {
			// An empty result array, as from a cancelled request, counts as a denial.
			if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) RoomScan.start(this);
			else Ui.toast(this, L.t("Ohne Mikrofon geht es nicht."));
		}
	}
}
