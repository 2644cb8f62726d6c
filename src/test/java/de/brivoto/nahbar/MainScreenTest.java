/*
 * Drives the main screen under Robolectric through its entry points: the app lock and its PIN
 * back-off, replaying the tour, the permission, location and Bluetooth banner, the bell's hint
 * list, deep links for pairing, profiles and account linking, checks on resume, and simple mode,
 * theme and language. Most tests first call onboard to get past first-run screens, then build
 * MainActivity through launch. They tap views found by their visible translated text and check the
 * intents, dialogs, toasts and preferences that result. State such as Lock.backgroundSince,
 * Lock.unlocked and preference files written by one step is read by the next, so the steps inside
 * a test depend on their order.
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
import android.app.AlarmManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewRootImpl;
import org.robolectric.shadow.api.Shadow;

/** Die Hauptseite über ihre Startpunkte: Sperre, Rundgang, Hinweisleiste, Glocke, Links, Fortsetzen, Sprache und Aussehen. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * The Robolectric application that every test and helper uses; the activities read the
     * preferences and permissions set through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test public void pinFromSettingsLocksOnReturnUnlocksAndTurnsOff() {
        onboard(true);
        ActivityController<MainActivity> c = launch(new Intent());
        appSection(c.get());
        toggle(c.get(), L.t("App-Sperre"));
        // Switching the lock on does not enable it directly. It starts LockActivity for a result
        // in setup mode, and that intent is reused to build the lock screen.
        ShadowActivity.IntentForResult setup = shadowOf(c.get()).getNextStartedActivityForResult();
        assertTrue(setup.intent.getBooleanExtra(LockActivity.EXTRA_SETUP, false));
        ActivityController<LockActivity> lc = Robolectric.buildActivity(LockActivity.class, setup.intent).setup();
        // The PIN is entered twice, the second time as confirmation. Only after both entries does
        // the lock screen finish and Lock report enabled.
        pin(lc.get(), "2580", "Weiter");
        pin(lc.get(), "2580", "Weiter");
        assertTrue(lc.get().isFinishing() && Lock.enabled(app));
        // Hands the lock screen's result code back to the main screen, as the system would, before
        // the lock activity is torn down.
        shadowOf(c.get()).receiveResult(setup.intent, shadowOf(lc.get()).getResultCode(), null);
        lc.pause().stop().destroy();
        idle();

        // Länger als die Gnadenfrist im Hintergrund: beim Zurückkommen liegt die Sperre davor.
        c.pause().stop();
        // Moving the background timestamp back by the grace period plus one second makes the
        // return count as late, without waiting in real time.
        Lock.backgroundSince -= Lock.GRACE_MS + 1000;
        drain();
        c.start().resume();
        // The lock screen is started through the application rather than the activity, so it is
        // read from the application's shadow.
        Intent lock = shadowOf(app).getNextStartedActivity();
        assertEquals(LockActivity.class.getName(), lock.getComponent().getClassName());
        LockActivity l = Robolectric.buildActivity(LockActivity.class, lock).setup().get();
        // A wrong PIN shows the error text and leaves the screen open with Lock.unlocked still
        // false.
        pin(l, "1111", "Entsperren");
        assertEquals(L.t("Falsche PIN"), exact(l, L.t("Falsche PIN")).getText().toString());
        assertFalse(l.isFinishing() || Lock.unlocked);
        // With a null button only the digits are tapped, so the correct four digits alone must
        // unlock.
        pin(l, "2580", null);
        assertTrue(l.isFinishing() && Lock.unlocked);

        appSection(c.get());
        toggle(c.get(), L.t("App-Sperre"));
        // Turning the lock off asks for confirmation first; only the positive button disables it.
        tap(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        assertFalse(Lock.enabled(app));
    }

    /** Am Tastenfeld zählt jede falsche PIN einmal, auch eine ohne ✓ wieder gelöschte; ab der fünften wird gewartet, dann je Fehlversuch doppelt so lang; was während der Wartezeit kommt, gilt nicht und bleibt nicht stehen. */
    @Test public void lockBacksOffFromFifthFailure() {
        // Setting the PIN directly skips the setup flow. Failures are counted under "fails" in the
        // "sperre" preferences, and the end of a wait is stored under "until".
        Lock.setPin(app, "1357");
        android.content.SharedPreferences sp = app.getSharedPreferences("sperre", 0);
        LockActivity l = Robolectric.buildActivity(LockActivity.class).setup().get();
        // Six wrong digits plus the unlock button make exactly one failure; the checks made while
        // typing add nothing.
        pin(l, "246802", "Entsperren");   // die Prüfungen beim Tippen zählen nicht mit
        assertEquals(1, sp.getInt("fails", -1));
        // Four wrong digits are checked once. Deleting one digit and then another adds nothing
        // more, so the count goes from 1 to 2.
        pin(l, "2468", "⌫");   // geprüft und wieder gelöscht: zählt einmal
        pin(l, "", "⌫");
        assertEquals(2, sp.getInt("fails", -1));
        // Two more failures bring the count to four. That is still below the threshold, so waitMs
        // stays 0.
        for (int i = 0; i < 2; i++) pin(l, "1111", "Entsperren");
        assertNotNull(exact(l, L.t("Falsche PIN")));
        assertEquals(0, Lock.waitMs(app));
        // The fifth failure starts a wait of 30 seconds; the check allows up to one second of
        // elapsed time.
        pin(l, "1111", "Entsperren");
        assertTrue(Lock.waitMs(app) > 29_000 && Lock.waitMs(app) <= 30_000);
        // Writing 0 to "until" ends the wait without sleeping; the failure count is kept.
        sp.edit().putLong("until", 0).commit();   // Wartezeit um
        // The sixth failure doubles the wait to about 60 seconds.
        pin(l, "1111", "Entsperren");
        assertTrue(Lock.waitMs(app) > 59_000);
        // Even the correct PIN, entered during the wait, does not unlock.
        pin(l, "1357", "Entsperren");
        assertFalse(l.isFinishing());
        sp.edit().putLong("until", 0).commit();
        // The digits typed during the wait were dropped, so these four alone fill the field.
        // Success also resets "fails" to 0.
        pin(l, "1357", null);   // das Feld ist leer: die vier Ziffern allein entsperren
        assertTrue(l.isFinishing());
        assertEquals(0, sp.getInt("fails", -1));
    }

    @Test public void tourAgainFromSettings() {
        onboard(true);
        MainActivity a = launch(new Intent()).get();
        appSection(a);
        drain();
        // Replaying the tour from settings starts TourActivity with EXTRA_AGAIN set to true.
        tap(exact(a, L.t("Rundgang noch mal ansehen")));
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(TourActivity.class.getName(), i.getComponent().getClassName());
        assertTrue(i.getBooleanExtra(TourActivity.EXTRA_AGAIN, false));
        TourActivity t = Robolectric.buildActivity(TourActivity.class, i).setup().get();
        // Taps Weiter until Fertig appears, at most 40 times. Each 400 ms idle lets delayed
        // main-thread work run before the next lookup.
        for (int k = 0; k < 40 && exact(t, L.t("Fertig")) == null; k++) {
            tap(exact(t, L.t("Weiter")));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        }
        tap(exact(t, L.t("Fertig")));
        // Finishing the tour also marks it as seen.
        assertTrue(t.isFinishing() && TourActivity.seen(app));
    }

    @Test public void bannerButtonsFixPermissionsLocationAndBluetooth() {
        onboard(false);
        ActivityController<MainActivity> c = launch(new Intent());
        MainActivity a = c.get();
        // Schon einmal gefragt (ensureRunning): ohne erneute Rückfrage bleibt die Seite der App in den Einstellungen.
        drain();
        // No rationale flag is set yet, so Erlauben opens the app's page in the system settings
        // instead of asking again.
        tap(exact(a, L.t("Erlauben")));
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        // Once the system reports a rationale for each core permission, the same button requests
        // Perms.request() directly.
        for (String p : Perms.core()) shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(p, true);
        tap(exact(a, L.t("Erlauben")));
        assertEquals(Arrays.asList(Perms.request()), Arrays.asList(shadowOf(a).getLastRequestedPermission().requestedPermissions));

        shadowOf(app).grantPermissions(Perms.core());
        // Granting the core permissions and delivering the result switches the banner to the
        // location hint. Its Erlauben then requests Perms.locationRequest().
        a.onRequestPermissionsResult(1, Perms.core(), new int[Perms.core().length]);
        assertNotNull(exact(a, L.t("Erlaube den Standort, dann siehst du auch Leute weiter weg – mit gerundeter Entfernung.")));
        tap(exact(a, L.t("Erlauben")));
        assertEquals(Arrays.asList(Perms.locationRequest()), Arrays.asList(shadowOf(a).getLastRequestedPermission().requestedPermissions));

        shadowOf(app).grantPermissions(Perms.locationRequest());
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(false);
        // With location permission granted but location turned off, the banner's Öffnen leads to
        // the location source settings.
        a.onRequestPermissionsResult(1, Perms.locationRequest(), new int[2]);
        drain();
        tap(exact(a, L.t("Öffnen")));
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(true);

        // Bluetooth aus: der Dienst startet die Funkteile, die Leiste bietet das Einschalten an.
        bluetooth(false);
        // Starting NearbyService with Bluetooth off makes the banner offer Einschalten. The test
        // waits for it because the banner does not update at once.
        Robolectric.buildService(NearbyService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        until(() -> exact(a, L.t("Einschalten")) != null);
        tap(exact(a, L.t("Einschalten")));
        ShadowActivity.IntentForResult bt = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, bt.intent.getAction());
        // The Bluetooth enable request is started for a result with request code 3.
        assertEquals(3, bt.requestCode);
    }

    @Test public void bellListsHintsAndRunsTheirActions() throws Exception {
        onboard(true);
        String peer = peer("Ann"), album = Album.create(app, "Urlaub").optString("i");
        // One hint per action kind: backup, chat with a peer, album, update, an https link and an
        // album request from a peer. The last argument to Hints.add is the action string.
        String[][] hints = {{"backup", "Sicherung fällig"}, {"chat:" + peer, "Album freigegeben"},
                {"alb:" + album, "Fotos angesehen"}, {"update", "Update da"}, {"https://app.example/hilfe", "Hilfe lesen"},
                {"albrq:" + peer + ":" + album, "Album-Anfrage"}};
        for (String[] h : hints) Hints.add(app, h[1], h[1], "", h[0]);
        MainActivity a = launch(new Intent()).get();
        // The bell shows the number of unread hints, six here. Confirming the opened list removes
        // that badge.
        assertNotNull(exact(a, "6"));
        tap(exact(a, "🔔"));
        assertNotNull(exact(dialog(), "● Update da"));
        tap(dialog().getButton(AlertDialog.BUTTON_POSITIVE));
        assertNull(exact(a, "6"));
        drain();
        // The expected result per hint, in the same order: the class name for the first three, the
        // started intent's data URI for the update and the link, and the dialog title for the
        // album request.
        String[] expect = {BackupActivity.class.getName(), ChatActivity.class.getName(), AlbumActivity.class.getName(),
                "https://app.example/download/app.apk", "https://app.example/hilfe",
                "🔐 " + L.t("{n} möchte dein Album „{a}“ ansehen").replace("{n}", "Ann").replace("{a}", "Urlaub")};
        for (int i = 0; i < hints.length; i++) {
            tap(exact(a, "🔔"));
            // Every row has its own Öffnen button. It is looked up within the parent of the row's
            // text, so the button of the right row is tapped.
            tap(exact(exact(dialog(), hints[i][1]).getParent(), L.t("Öffnen")));
            if (i == 4) {   // erst das Urteil über den Link
                until(() -> alert(L.t("Link öffnen?")) != null);
                tap(alert(L.t("Link öffnen?")).getButton(AlertDialog.BUTTON_POSITIVE));
            }
            // The album request only opens a dialog and starts no activity, so next() is skipped
            // there; it would wait for an intent that never comes.
            Intent n = i < 5 ? next() : null;
            assertEquals(expect[i], i < 3 ? n.getComponent().getClassName() : i < 5 ? n.getDataString()
                    : shadowOf(dialog()).getTitle().toString());
            if (i == 1) assertEquals(peer, n.getStringExtra("id"));
            if (i == 2) assertEquals(album, n.getStringExtra("a"));
        }
        tap(exact(a, "🔔"));
        // Erledigt removes just that one hint, leaving five; the neutral button then clears them
        // all.
        tap(exact(exact(dialog(), "Update da").getParent(), L.t("Erledigt")));
        assertEquals(5, Hints.all(app).length());
        tap(dialog().getButton(AlertDialog.BUTTON_NEUTRAL));
        assertEquals(0, Hints.all(app).length());
    }

    @Test public void pairingProfileAccountLinksAndNotificationExtras() throws Exception {
        onboard(true);
        String code = "ABCDEFGHJKLMNPQRSTUV";
        ActivityController<MainActivity> c = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("strangr://k#s" + code)));
        assertEquals(L.t("Dieses Gerät zu deinem Konto hinzufügen?"), shadowOf(dialog()).getTitle().toString());
        tap(dialog().getButton(AlertDialog.BUTTON_POSITIVE));
        until(() -> L.t("Gesendet. Auf dem anderen Gerät geht es gleich weiter.").equals(ShadowToast.getTextOfLatestToast()));
        // After sending, the server answers 200 for the backup path under the id that Pair.id
        // derives from the code.
        assertEquals(200, status(null, "GET", "/backup/" + Pair.id(code), null));

        String id = peer("Ann");
        drain();
        // A profile link with /u/ and a peer id starts ProfileActivity with that id in the "id"
        // extra.
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://profile-link.example/u/" + id)));
        Intent p = shadowOf(app).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), p.getComponent().getClassName());
        assertEquals(id, p.getStringExtra("id"));
        // Ein Link mit Link-Namen hat kein /u/ und öffnet das Profil ebenso.
        online();
        // Another account registers the handle BenB. The handle-only link then has to be resolved
        // over the network, so the start of the profile is awaited.
        Acct ben = Acct.other("Ben", new JSONObject());
        ben.call("PUT", "/me/handle", new JSONObject().put("h", "BenB"));
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://profile-link.example/BenB")));
        until(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(ben.id, shadowOf(app).getNextStartedActivity().getStringExtra("id"));

        // Zurück aus dem Browser: der Server hat die Verknüpfung, die App holt sie ab und zeigt „Ich“.
        HttpURLConnection h = (HttpURLConnection) new URL(NetEngine.get(app).googleBegin() + "&email=mika@example.org").openConnection();
        h.setInstanceFollowRedirects(false);
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(h.getHeaderField("Location"))));
        until(() -> L.t("Mit Google bestätigt ✓").equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("mika@example.org", NetEngine.get(app).googleEmail());
        assertNotNull(exact(c.get(), L.t("App und Konto")));
        // An err=taken return shows the toast saying this account is already linked to another
        // profile.
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("strangr://google?err=taken")));
        assertEquals(L.t("Dieses Google-Konto ist schon mit einem anderen Rangr-Profil verknüpft."), ShadowToast.getTextOfLatestToast());

        // The notification extras EXTRA_TAB 2 and EXTRA_ME "friends" open the friends sub-page of
        // Ich, seen from the back label and the missing App und Konto entry.
        c.newIntent(new Intent(app, MainActivity.class).putExtra(MainActivity.EXTRA_TAB, 2).putExtra(MainActivity.EXTRA_ME, "friends"));
        assertNotNull(exact(c.get(), "‹ " + L.t("Ich")));
        assertNull(exact(c.get(), L.t("App und Konto")));
    }

    @Test public void resumeChecksUpdateCrashVisitorsBackupAndNews() throws Exception {
        onboard(true);
        // A crash file in the files directory makes the next start offer a crash report;
        // confirming it deletes the file.
        File crash = new File(app.getFilesDir(), "crash.txt");
        Files.writeString(crash.toPath(), "Thread: main\njava.lang.IllegalStateException: kaputt");
        // With new_for at 2.13.0 the installed version counts as just updated. The test then waits
        // for a news hint named new-2.14.0.
        app.getSharedPreferences("hints", 0).edit().putString("new_for", "2.13.0").commit();   // eben aktualisiert
        // Sets first_seen to 25 hours ago; later in this test the backup question is expected on
        // resume.
        Backup.prefs(app).edit().putLong("first_seen", System.currentTimeMillis() - 25 * 3_600_000L).commit();
        Visits.fresh(app);   // angemeldet; dann öffnet ein anderes Konto das Profil
        // A visit from a freshly generated account makes the visitor badge show 1.
        http(login(Crypto.generate()), "POST", "/visit/" + Identity.get(app).id, "{}");
        // The server's current app info is saved and restored in finally. The test replaces it
        // with version code 87 and name 2.15.0 to trigger the update dialog.
        byte[] was = http(null, "GET", "/app", null);
        http(null, "POST", "/app", "{\"vc\":87,\"vn\":\"2.15.0\",\"changes\":[\"Schneller\"]}");
        try {
            ActivityController<MainActivity> c = launch(new Intent());
            until(() -> alert(L.t("🚀 Update verfügbar")) != null && alert(L.t("💥 Rangr ist abgestürzt")) != null
                    && exact(c.get(), "1") != null && Hints.all(app).toString().contains("new-2.14.0"));
            tap(alert(L.t("💥 Rangr ist abgestürzt")).getButton(AlertDialog.BUTTON_POSITIVE));
            until(() -> !crash.exists());
            drain();
            tap(alert(L.t("🚀 Update verfügbar")).getButton(AlertDialog.BUTTON_POSITIVE));
            assertEquals(Updater.DOWNLOAD, shadowOf(app).getNextStartedActivity().getDataString());
            // Accepting the update also stores a hint with the update action.
            assertTrue(Hints.all(app).toString().contains("\"a\":\"update\""));
            // Ohne Dialoge davor hat die Seite wieder den Fokus: beim nächsten Fortsetzen kommt die Frage nach der Sicherung.
            ((ShadowViewRootImpl) Shadow.extract(c.get().getWindow().getDecorView().getViewRootImpl())).callWindowFocusChanged(true);
            c.pause().resume();
            until(() -> alert(L.t("Sicherung einrichten?")) != null);
            tap(alert(L.t("Sicherung einrichten?")).getButton(AlertDialog.BUTTON_POSITIVE));
            assertEquals(BackupActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        } finally {
            // Restores the saved app info even if an assertion failed, so other tests see the
            // server unchanged.
            http(null, "POST", "/app", was);
        }
    }

    @Test public void simpleModeThemeAndLanguageFromSettings() {
        onboard(true);
        ActivityController<MainActivity> c = launch(new Intent());
        appSection(c.get());
        // Switching off Alle Funktionen zeigen turns simple mode on. The rooms tab then offers
        // Mehr Funktionen.
        toggle(c.get(), L.t("Alle Funktionen zeigen"));
        assertTrue(Simple.on(app));
        tap(exact(c.get(), L.t("Treffen")));
        tap(exact(c.get(), "🏠 " + L.t("Räume")));
        assertNotNull(exact(c.get(), "✨ " + L.t("Mehr Funktionen")));

        appSection(c.get());
        MainActivity old = c.get();
        // Picking theme 3 recreates the activity. c.get() then returns a new instance, Ui.BG takes
        // the theme's first colour, and the page comes back on Ich.
        tap(exact(old, Themes.ALL[3].name));
        idle();
        assertTrue(c.get() != old && Themes.index(app) == 3 && Ui.BG == Themes.ALL[3].c[0]);
        assertNotNull(exact(c.get(), L.t("App und Konto")));   // wieder auf „Ich“

        tap(exact(c.get(), L.t("App und Konto")));
        tap(exact(c.get(), "🌍  " + L.t("Automatisch") + " · " + L.name(L.code()) + "  ▾"));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);   // Français
        tap(dialog().getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals("fr", L.pref(app));
        // Choosing a language kills the process and schedules an alarm. The test reads the alarm's
        // saved intent and launches it as the restarted main screen.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        Intent again = shadowOf(shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation).getSavedIntent();
        // Der neue Prozess: App.onCreate liest die Sprache, die Hauptseite zeigt sie.
        L.init(app);
        MainActivity fr = launch(again).get();
        assertEquals("fr", L.code());
        assertNotNull(exact(fr, L.t("In der Nähe")));
    }

    // --- Hilfen ---

    /** Profil angelegt, Rundgang und Neuheiten dieser Ausgabe gesehen, Akku-Frage erledigt; mit oder ohne die Rechte. */
    private void onboard(boolean perms) {
        // Saves a profile, marks the tour seen, sets new_for to the installed version so no news
        // hint appears, and marks the battery question as asked. With perms set, Perms.request()
        // is also granted.
        Identity.get(app).save("Mika", 30, "", new ArrayList<>(), "{}", null, false);
        TourActivity.markSeen(app);
        app.getSharedPreferences("hints", 0).edit().putString("new_for", Backup.appVersion(app)).commit();
        app.getSharedPreferences("keep", 0).edit().putBoolean("asked", true).commit();
        if (perms) shadowOf(app).grantPermissions(Perms.request());
    }

    private ActivityController<MainActivity> launch(Intent i) {
        // Intents without a component are pointed at MainActivity, so view intents carrying a URI
        // can be launched as deep links.
        if (i.getComponent() == null) i.setClass(app, MainActivity.class);
        return Robolectric.buildActivity(MainActivity.class, i).setup();
    }

    /** Ich → App und Konto. */
    private static void appSection(Activity a) {
        tap(exact(a, L.t("Ich")));
        tap(exact(a, L.t("App und Konto")));
    }

    /** Ziffern auf dem Tastenfeld, dann (falls gegeben) der Knopf. */
    private static void pin(Activity a, String digits, String button) {
        // Each digit key is found by its visible text. The button label is translated through L.t
        // before the lookup.
        for (char d : digits.toCharArray()) tap(exact(a, String.valueOf(d)));
        if (button != null) tap(exact(a, L.t(button)));
    }

    /**
     * Only the most recent alert; use alert when several dialogs may be open at once.
     */
    private static AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }

    /** Der gezeigte Dialog mit diesem Titel. */
    private static AlertDialog alert(String title) {
        // Searches every shown dialog, not just the latest, because the update and crash alerts
        // can be open together. Returns null when no showing alert has that title.
        for (android.app.Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof AlertDialog ad && d.isShowing() && title.equals(String.valueOf(shadowOf(ad).getTitle()))) return ad;
        return null;
    }

    /** Die nächste gestartete Seite, auch wenn sie erst aus einem Hintergrundfaden kommt. */
    private Intent next() {
        // The one-element array carries the intent out of the lambda that until polls.
        Intent[] i = new Intent[1];
        until(() -> (i[0] = shadowOf(app).getNextStartedActivity()) != null);
        return i[0];
    }
}
