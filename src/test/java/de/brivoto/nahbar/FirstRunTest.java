/*
 * Walks a fresh install through its first launch of MainActivity. Each screen MainActivity starts
 * is taken from the shadow app's queue of started activities with opened(), built on its own,
 * finished through its buttons, and its result fed back with receiveResult, which moves
 * MainActivity to the next step: tour, profile, permission request, then NearbyService. The
 * service is built with a simulated GPS fix, and the test waits on NetEngine until it reports a
 * login at the server started by HostApp. A second launch must then start nothing.
 */
package de.brivoto.nahbar;

import static de.brivoto.nahbar.Kit.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import java.util.Arrays;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Erster Start wie ein neuer Nutzer: Rundgang, Profil, Rechte, Dienst, Anmeldung am Server; dann der zweite Start. */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test public void tourProfileAndPermissionsLeadToMainScreenAndLogin() throws Exception {
        Activity main = launch();
        Intent tourIntent = opened(TourActivity.class);
        Activity tour = Robolectric.buildActivity(TourActivity.class, tourIntent).setup().get();
        tap(exact(tour, L.t("Überspringen")));
        assertTrue(tour.isFinishing());
        shadowOf(main).receiveResult(tourIntent, Activity.RESULT_OK, null);

        Intent editIntent = opened(EditProfileActivity.class);
        assertTrue(editIntent.getBooleanExtra("first", false));
        Activity edit = Robolectric.buildActivity(EditProfileActivity.class, editIntent).setup().get();
        input(edit, L.t("Wie sollen dich andere nennen?")).setText("Mika");
        tap(exact(edit, L.t("📅 Geburtstag auswählen")));
        DatePickerDialog dp = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // January 1st, thirty years back, is already past or today on any day of the current year,
        // so age() is 30 whatever the date.
        dp.updateDate(Calendar.getInstance().get(Calendar.YEAR) - 30, 0, 1);
        tap(dp.getButton(DialogInterface.BUTTON_POSITIVE));
        tap(exact(edit, L.t("Ich bin mindestens 18 Jahre alt und akzeptiere die Nutzungsbedingungen")));
        tap(exact(edit, L.t("Los geht's")));
        // Los geht's first asks for confirmation; the profile screen finishes only after its
        // positive button.
        tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(edit.isFinishing());
        assertEquals(30, Identity.get(app).age());
        shadowOf(main).receiveResult(editIntent, Activity.RESULT_OK, null);

        ShadowActivity.PermissionsRequest pr = shadowOf(main).getLastRequestedPermission();
        assertTrue(Arrays.asList(pr.requestedPermissions).containsAll(Arrays.asList(Perms.core())));
        // The permission request is also recorded as a started activity; taking it here keeps the
        // queue empty for the check on the second launch.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(app).getNextStartedActivity().getAction());
        shadowOf(app).grantPermissions(pr.requestedPermissions);
        int[] granted = new int[pr.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        // Every requested permission answered PERMISSION_GRANTED, delivered by hand since no
        // system dialog runs.
        main.onRequestPermissionsResult(pr.requestCode, pr.requestedPermissions, granted);

        Intent svc = shadowOf(app).getNextStartedService();
        assertEquals(NearbyService.class.getName(), svc.getComponent().getClassName());
        // The fix is placed before the service is created so location is already known when it
        // starts.
        place(LocationManager.GPS_PROVIDER, 52.52, 13.40);
        ServiceController<NearbyService> service = Robolectric.buildService(NearbyService.class, svc).create().startCommand(0, 1);
        NetEngine net = NetEngine.get(app);
        // Polls both conditions because login and the location upload finish on their own
        // schedule.
        until(() -> net.status() == NetEngine.NS_OK && !net.noLocation());
        // Angemeldet: der Server hat die Kennung aus dem Schlüssel bestätigt und ein Token gegeben;
        // mit Profil und Standort dort steht die App in /nearby der anderen.
        assertEquals(NetEngine.NS_OK, net.status());
        assertNotNull(app.getSharedPreferences("net", 0).getString("token", null));
        assertFalse(net.noLocation());
        assertFalse(main.isFinishing());
        assertNotNull(exact(main, L.t("In der Nähe")));

        // Zweiter Start: gleich die Hauptseite, kein Rundgang, kein Profil.
        Activity again = launch();
        assertFalse(again.isFinishing());
        // Null shows no tour or profile screen was started, which holds only because every earlier
        // start was taken out of the queue.
        assertNull(shadowOf(app).getNextStartedActivity());
        service.destroy();
    }

    /**
     * Builds MainActivity from a MAIN and LAUNCHER intent, as the home screen would start it.
     */
    private Activity launch() {
        return Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity.class)).setup().get();
    }
}
