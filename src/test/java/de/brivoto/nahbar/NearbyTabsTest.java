/*
 * Drives the main screen's tabs (nearby grid, chats, visitors with the visibility pill, and the
 * Ich page) through Robolectric, the way a user taps them. Each test first prepares a local
 * identity with onboard, then opens MainActivity with launch and taps labels built with L.t, so
 * assertions follow the current translation. Other people are either fresh key pairs that call the
 * server through login and http, or entries written straight into Store with peer. Results are
 * checked against Store, Identity, shared preferences and server status codes. Tests that start
 * the nearby service stop NetEngine and BleEngine at their end.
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
import android.app.Dialog;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.location.LocationManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.security.KeyPair;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Die Reiter der Hauptseite, wie man sie antippt: In der Nähe, Chats, Besucher mit Sichtbarkeit, Ich. */
@RunWith(RobolectricTestRunner.class)
public class NearbyTabsTest {

    /**
     * Robolectric's application, shared by every helper that reads preferences, grants permissions
     * or inspects started activities and services.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Local store used both to seed peers and messages and to check flags such as favourite,
     * blocked and archived.
     */
    private final Store st = Store.get(app);

    /**
     * People come from three sources: Carl over Bluetooth, Ben through the server's location
     * search, and Dora only from the store. The grid must list them in that order.
     */
    @Test public void nearbyShowsRadioServerAndStoredPeopleWithViewsChipsFilterPeekAndOwnTile() throws Exception {
        onboard();
        // Ben über den Server: 300 m weg, mit Foto, per Selfie bestätigt, seit gestern dabei.
        KeyPair ben = Crypto.generate();
        // b is Ben's session string and goes first in every http call made as Ben; benId is later
        // compared with the id handed to ProfileActivity.
        String b = login(ben), benId = id(ben);
        // The creation time is now minus 86,400,000 ms (one day), so Ben is the only person kept
        // by the 🌱 Neu filter further down.
        http(b, "PUT", "/me", new JSONObject().put("profile", new JSONObject().put("n", "Ben").put("a", 33).put("r", 1)
                .put("c", System.currentTimeMillis() - 86_400_000L)));
        http(b, "PUT", "/me/photo", jpeg(48, 48));
        // The pose string from /verify/start goes into the photo upload's query, and the GET
        // afterwards lets the app show Ben as verified, which is the ✔ in "Ben, 33 ✔".
        http(b, "PUT", "/verify?pose=" + json(b, "POST", "/verify/start", "{}").getString("pose"), jpeg(48, 48));
        http(b, "GET", "/verify", null);
        // The 0.0027 degrees of latitude between this point and the own position of 52.52 set at
        // the place call are about 300 m.
        http(b, "POST", "/me/location", new JSONObject().put("lat", 52.5227).put("lon", 13.405));
        // Carl: bekannt und gleich per Funk in Reichweite; Dora: vor 10 Minuten gesehen, Favoritin.
        KeyPair carl = Crypto.generate();
        String carlId = peer(carl, "Carl", 40), doraId = peer(Crypto.generate(), "Dora", 25);
        // The timestamp is now minus 600,000 ms, ten minutes ago, so Dora counts as a stored
        // sighting and not as someone live over Bluetooth.
        st.touch(doraId, System.currentTimeMillis() - 600_000L, 40f);
        st.setFav(doraId, true);

        MainActivity a = launch().get();
        service();
        place(LocationManager.GPS_PROVIDER, 52.52, 13.405);
        // The advertisement can only be delivered once the app has registered a scan callback, so
        // the test waits for that before calling advertise.
        until(() -> !shadowOf(adapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        // Carl's advertised revision is read from the store so that it matches what the app
        // already knows about him.
        advertise(adapter().getRemoteDevice("00:11:22:33:44:55"), Crypto.rawPub(carl.getPublic()), st.peer(carlId).rev, -60);

        // Eigene Kachel: der Stimmungsknopf oben rechts öffnet Mood.pick, sonst das eigene Profil.
        GridView grid = first(a, GridView.class::isInstance);
        View own = grid.getChildAt(0);
        float dp = a.getResources().getDisplayMetrics().density;
        // The touch-down 22 dp from the top and right edges of the own tile hits the mood button,
        // so the item click that follows leads to the mood picker and not to the profile.
        own.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, own.getWidth() - 22 * dp, 22 * dp, 0));
        grid.performItemClick(own, 0, 0);
        tap(exact(dialog(), L.t("Gut drauf")));
        button(AlertDialog.BUTTON_POSITIVE);
        // "froh" is the key stored for the "Gut drauf" mood.
        assertEquals("froh", Identity.get(app).mood().optString("k"));
        grid.performItemClick(own, 0, 0);
        assertTrue(opened(ProfileActivity.class).getBooleanExtra("self", false));

        // Raster → Kompakt → Liste, gemerkt; Funk vor Server vor gespeichert.
        tap(exact(a, "▦  " + L.t("Raster")));
        assertEquals(4, grid.getNumColumns());
        tap(exact(a, "▤  " + L.t("Kompakt")));
        assertEquals(1, grid.getNumColumns());
        assertEquals(2, app.getSharedPreferences("ui", 0).getInt("nearView", 0));
        // names skips the own tile at position 0, so this is the full list of others.
        until(() -> names(grid).equals(List.of("Carl, 40", "Ben, 33 ✔", "Dora, 25")));

        tap(exact(a, L.t("★  Favoriten")));
        assertEquals(List.of("Dora, 25"), names(grid));
        tap(exact(a, L.t("✔  Verifiziert")));
        assertEquals(List.of("Ben, 33 ✔"), names(grid));
        tap(exact(a, L.t("🌱  Neu")));
        assertEquals(List.of("Ben, 33 ✔"), names(grid));
        // The encounter with Carl is recorded after his sighting and not at once, so the test
        // waits for it before using the 🤝 Begegnet filter.
        until(() -> Encounters.metPeers(app).contains(carlId));
        tap(exact(a, L.t("🤝  Begegnet")));
        assertEquals(List.of("Carl, 40"), names(grid));
        tap(exact(a, L.t("Alle")));

        // Filter: Alter 30–35 lässt nur Ben; gespeichert, der Chip zeigt es an.
        tap(exact(a, L.t("⚙  Filter")));
        List<EditText> age = new ArrayList<>();
        // add always returns true, so the negated predicate never matches and first visits the
        // whole dialog. age then holds all text fields in order, the first two being minimum and
        // maximum age.
        first(dialog(), v -> v instanceof EditText && !age.add((EditText) v));
        age.get(0).setText("30");
        age.get(1).setText("35");
        button(AlertDialog.BUTTON_POSITIVE);
        assertEquals(30, Filter.load(app).ageMin);
        // Carl is 40 and Dora 25, so only Ben at 33 is inside the range 30 to 35.
        assertEquals(List.of("Ben, 33 ✔"), names(grid));
        assertNotNull(exact(a, L.t("⚙  Filter an")));

        // Gedrückt halten zeigt Bens Foto groß, Loslassen schließt es; Tippen öffnet sein Profil.
        View row = grid.getChildAt(1);
        row.performLongClick();
        // A long press opens a full-size preview dialog, which is then the latest dialog.
        Dialog peek = ShadowDialog.getLatestDialog();
        assertTrue(peek.isShowing());
        // The release is sent to the grid and not to the dialog, and it still closes the preview.
        grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        assertFalse(peek.isShowing());
        // Position 1 is Ben, because the own tile holds position 0 and the filter leaves only him.
        grid.performItemClick(row, 1, 1);
        assertEquals(benId, opened(ProfileActivity.class).getStringExtra("id"));
        // Nach einem Neustart nennt der Chip die gemerkte Ansicht.
        assertNotNull(exact(launch().get(), "☰  " + L.t("Liste")));
        // Both engines are started by this test, so it stops them before the next test runs.
        NetEngine.get(app).stop();
        BleEngine.get(app).stop();
    }

    /**
     * Unread counts on the Chats label, opening a chat, archiving by long press, restoring from
     * the archive by swiping left, and creating a group.
     */
    @Test public void chatsOpenArchiveByHoldAndSwipeCountUnreadAndStartGroup() throws Exception {
        onboard();
        String ann = peer(Crypto.generate(), "Ann", 0), bo = peer(Crypto.generate(), "Bo", 0);
        // incoming stores a received message and marks the chat unread, so the badge counts one
        // conversation.
        incoming(ann, "Hallo");
        MainActivity a = launch().get();
        TextView chats = nav(a, L.t("Chats"));
        assertEquals("1", badge(chats));
        tap(chats);
        // Bo's message arrives while the Chats tab is open and still raises the badge to 2.
        incoming(bo, "Hi");
        assertEquals("2", badge(chats));
        ListView list = first(a, ListView.class::isInstance);
        View row = row(list, "Ann");
        list.performItemClick(row, list.getPositionForView(row), 0);
        assertEquals(ann, opened(ChatActivity.class).getStringExtra("id"));
        // Blockierte fallen aus Liste und Zähler.
        st.setBlocked(bo, true);
        // The list and the badge only rebuild after an event on Bus has been handled, so the block
        // change is posted and the main looper is run.
        Bus.post();
        idle();
        assertNull(row(list, "Bo"));
        assertEquals("1", badge(chats));

        // Halten → archivieren, die Archivzeile zählt mit; im Archiv holt Wischen nach links zurück.
        row(list, "Ann").performLongClick();
        // Item 0 of the long-press menu archives the chat.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        assertTrue(st.archived(ann));
        assertNull(row(list, "Ann"));
        // The archive row shows in brackets how many chats are archived, here 1.
        tap(exact(a, "🗄 " + L.t("Archiv") + " (1)"));
        View arch = row(list, "Ann");
        // The swipe starts 10 px from the right edge, halfway down Ann's row. Its events sit at x,
        // x − 30 dp and twice at x − 120 dp, so the row travels 120 dp to the left.
        float x = list.getWidth() - 10, y = arch.getTop() + arch.getHeight() / 2f, dp = a.getResources().getDisplayMetrics().density;
        for (float[] e : new float[][]{{MotionEvent.ACTION_DOWN, 0}, {MotionEvent.ACTION_MOVE, 30}, {MotionEvent.ACTION_MOVE, 120},
                {MotionEvent.ACTION_UP, 120}})
            list.dispatchTouchEvent(MotionEvent.obtain(0, 0, (int) e[0], x - e[1] * dp, y, 0));
        idle();
        assertFalse(st.archived(ann));
        assertNotNull(row(list, "Ann"));

        // Neue Gruppe: Name, Leute wählen, dann öffnet sich ihr Chat.
        tap(exact(a, L.t("👥  Neue Gruppe")));
        ((EditText) first(dialog(), EditText.class::isInstance)).setText("Lauftreff");
        button(AlertDialog.BUTTON_POSITIVE);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        button(AlertDialog.BUTTON_POSITIVE);
        // The chat id has one leading character before the group id, and substring(1) removes it
        // to look the group up.
        assertEquals("Lauftreff", st.group(opened(ChatActivity.class).getStringExtra("id").substring(1)).name);
    }

    /**
     * A server visit raises the Besucher badge, opening the tab clears it, and the visibility pill
     * or the switch on the Ich page turns Bluetooth advertising off and on again.
     */
    @Test public void visitorsBadgeAndListThenPillHidesAndSwitchShowsAgain() throws Exception {
        onboard();
        ActivityController<MainActivity> c = launch();
        MainActivity a = c.get();
        service();
        // Das System meldet den GATT-Dienst angelegt: die App wirbt per Funk, solange sie sichtbar ist.
        BleEngine ble = BleEngine.get(app);
        // BleEngine keeps its GATT server in a private field. The test reads it by reflection and
        // waits until it exists.
        until(() -> ReflectionHelpers.getField(ble, "server") != null);
        // The test reports the service as added with GATT_SUCCESS itself, and only after that does
        // the app begin to advertise.
        shadowOf((BluetoothGattServer) ReflectionHelpers.getField(ble, "server")).getGattServerCallback()
                .onServiceAdded(BluetoothGatt.GATT_SUCCESS, null);
        ShadowBluetoothLeAdvertiser adv = shadowOf(app.getSystemService(BluetoothManager.class).getAdapter().getBluetoothLeAdvertiser());
        // token() must be set too, because the visit posted next can only be fetched once the app
        // has logged in.
        until(() -> adv.getAdvertisementRequestCount() == 1 && token() != null);
        String b = login(Crypto.generate());
        http(b, "PUT", "/me", new JSONObject().put("profile", new JSONObject().put("n", "Ben").put("r", 1)));
        http(b, "POST", "/visit/" + Identity.get(app).id, null);
        // Pausing and resuming makes the activity fetch visits again, which shows the badge.
        c.pause().resume();
        TextView visitors = nav(a, L.t("Besucher"));
        until(() -> "1".equals(badge(visitors)));
        tap(visitors);
        until(() -> exact(a, "Ben") != null);
        // Opening the Besucher tab clears the badge.
        assertNull(badge(visitors));

        // Unsichtbar per Pille: Abbrechen lässt alles, Bestätigen verbirgt und beendet die Werbung.
        tap(exact(a, L.t("●  Sichtbar")));
        // Cancelling the confirmation leaves visibility unchanged, so a second tap on the pill is
        // needed.
        button(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(Identity.get(app).visible());
        tap(exact(a, L.t("●  Sichtbar")));
        button(AlertDialog.BUTTON_POSITIVE);
        assertFalse(Identity.get(app).visible());
        assertNotNull(exact(a, L.t("○  Unsichtbar")));
        // Once invisible, the advertisement count falls to 0 and the visitors page shows the
        // invisible notice.
        until(() -> adv.getAdvertisementRequestCount() == 0 && exact(a, "○  " + L.t("Du bist unsichtbar")) != null);

        // Der Schalter unter Ich macht wieder sichtbar, ohne Rückfrage.
        tap(nav(a, L.t("Ich")));
        tap(exact(a, L.t("Sichtbarkeit und Kontakt")));
        // From the switch there is no confirmation dialog, and advertising starts again.
        toggle(a, L.t("Sichtbar für andere"));
        assertTrue(Identity.get(app).visible());
        until(() -> adv.getAdvertisementRequestCount() == 1);
        NetEngine.get(app).stop();
        ble.stop();
    }

    /**
     * Searching on the Ich page jumps to and highlights a setting. The profile section leads to
     * editing, the own preview, the QR link and a status, and a running trip can be ended.
     */
    @Test public void meSearchJumpsToRowAndProfileSectionSetsStatusEndsTravelShowsLink() throws Exception {
        onboard();
        Identity me = Identity.get(app);
        // The trip runs from today to today plus two days, so travelActive is set until it is
        // ended.
        me.setTravel(new JSONObject().put("c", "Berlin").put("f", Extras.today()).put("t", Extras.addDays(Extras.today(), 2)).toString());
        MainActivity a = launch().get();
        tap(nav(a, L.t("Ich")));
        // input with null returns the search field, which is filled with the setting's own label.
        input(a, null).setText(L.t("🥷 Tarnmodus"));
        tap(exact(a, L.t("🥷 Tarnmodus")));
        assertNotNull(exact(a, L.t("Sichtbarkeit und Kontakt")));
        // The hit is marked by a background on the row that holds the switch.
        assertNotNull(switchRow(exact(a, L.t("🥷 Tarnmodus"))).getBackground());

        tap(exact(a, "‹ " + L.t("Ich")));
        tap(exact(a, L.t("Mein Profil")));
        tap(exact(a, L.t("Profil bearbeiten")));
        opened(EditProfileActivity.class);
        tap(exact(a, L.t("So sehen dich andere")));
        assertTrue(opened(ProfileActivity.class).getBooleanExtra("self", false));
        tap(exact(a, L.t("QR-Code teilen")));
        assertNotNull(exact(dialog(), Share.myLink(a).replace("https://", "")));
        ShadowDialog.getLatestDialog().dismiss();

        tap(exact(a, L.t("Gerade da")));
        View box = dialog();
        ((EditText) first(box, EditText.class::isInstance)).setText("Biergarten am See");
        // The "3 Std." choice sets the status to expire after 3 hours.
        tap(exact(box, "3" + L.t(" Std.")));
        button(AlertDialog.BUTTON_POSITIVE);
        JSONObject now = Status.parse(me.status());
        assertEquals("Biergarten am See", now.getString("t"));
        // "u" must be within 60,000 ms of now plus 3 × 3,600,000 = 10,800,000 ms.
        assertEquals(System.currentTimeMillis() + 3 * 3_600_000L, now.getLong("u"), 60_000);

        // Die laufende Reise lässt sich beenden (eine neue Stadt schlägt der Geocoder des Systems nach).
        tap(exact(a, L.t("Reise-Modus")));
        // The neutral button ends the running trip, so travelActive becomes null.
        button(AlertDialog.BUTTON_NEUTRAL);
        assertNull(me.travelActive());
    }

    /**
     * Each switch on the "Sichtbarkeit und Kontakt" page writes its flag to Identity, and the
     * blocked list lets a profile be unblocked.
     */
    @Test public void visibilityAndContactSwitchesTakeEffect() throws Exception {
        onboard();
        String eve = peer(Crypto.generate(), "Eve", 0);
        // Eve is both a recorded encounter and blocked, so turning encounters off must empty
        // metPeers, and the blocked list has her as item 0.
        Encounters.seen(app, eve, System.currentTimeMillis());
        st.setBlocked(eve, true);
        MainActivity a = launch().get();
        tap(nav(a, L.t("Ich")));
        tap(exact(a, L.t("Sichtbarkeit und Kontakt")));
        Identity me = Identity.get(app);
        // This switch starts on, so one toggle turns online off.
        toggle(a, L.t("Auch über das Internet"));
        assertFalse(me.online());
        toggle(a, L.t("🥷 Tarnmodus"));
        assertTrue(me.stealth());
        toggle(a, L.t("Begegnungen merken"));
        // Turning encounter memory off asks first, and confirming also deletes every stored
        // encounter.
        button(AlertDialog.BUTTON_POSITIVE);
        assertTrue(!me.encounterOn() && Encounters.metPeers(app).isEmpty());
        toggle(a, L.t("Nur Verifizierte dürfen mir schreiben"));
        assertTrue(me.onlyVerified());
        toggle(a, "🕶️ " + L.t("IP-Adresse verbergen"));
        assertTrue(me.hideIp());
        // With the IP hidden, the direct-send switch is greyed out. It is the second child of its
        // row.
        assertFalse(switchRow(exact(a, "⚡ " + L.t("Fotos und Videos direkt senden"))).getChildAt(1).isEnabled());
        toggle(a, L.t("🧹 Möglichen Spam blockieren"));
        assertTrue(me.blockSpam());
        tap(exact(a, L.t("Blockierte Profile")));
        // Tapping item 0 of the blocked list unblocks Eve.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        assertFalse(st.peer(eve).blocked);
    }

    /**
     * Each row on the Ich page leads on: verification into VerifyActivity and the web consent
     * page, friends with a pending request, albums and the vault, and the app settings.
     */
    @Test public void verificationFriendsAlbumsVaultAndAppRowsLeadOn() throws Exception {
        onboard();
        MainActivity a = launch().get();
        until(() -> token() != null);
        String b = login(Crypto.generate());
        http(b, "PUT", "/me", new JSONObject().put("profile", new JSONObject().put("n", "Ben").put("r", 1)));
        // A friend request from Ben, so the friends page shows him under Anfragen.
        http(b, "POST", "/friend/" + Identity.get(app).id, null);
        tap(nav(a, L.t("Ich")));

        tap(exact(a, L.t("Echtheit")));
        tap(exact(a, L.t("Selfie-Verifizierung")));
        opened(VerifyActivity.class);
        tap(exact(a, L.t("Mit Google bestätigen")));
        button(AlertDialog.BUTTON_POSITIVE);
        // The lambda cannot assign a local variable, so a one-element array carries the started
        // intent out of it.
        Intent[] web = new Intent[1];
        until(() -> (web[0] = shadowOf(app).getNextStartedActivity()) != null);
        // The browser is sent to the consent path under Brand.API, with a query parameter
        // following "s=".
        assertTrue(web[0].getDataString().startsWith(Brand.API + "/google/consent?s="));

        tap(exact(a, "‹ " + L.t("Ich")));
        tap(exact(a, L.t("Freunde")));
        until(() -> exact(a, "Ben") != null);
        assertNotNull(exact(a, L.t("Anfragen")));

        tap(exact(a, "‹ " + L.t("Ich")));
        tap(exact(a, L.t("Alben")));
        tap(exact(a, L.t("Neues Album")));
        opened(AlbumActivity.class);
        tap(exact(a, L.t("Tresor") + " (0)"));
        // With 0 items the vault row shows a dialog, and its negative button still opens
        // VaultActivity.
        button(AlertDialog.BUTTON_NEGATIVE);
        opened(VaultActivity.class);

        tap(exact(a, "‹ " + L.t("Ich")));
        tap(exact(a, L.t("App und Konto")));
        int rev = Identity.get(app).rev();
        toggle(a, L.t("📡 Für andere mittragen"));
        assertFalse(Identity.get(app).flag("relay_carry", true));
        // Toggling a profile flag raises the profile revision by exactly one.
        assertEquals(rev + 1, Identity.get(app).rev());
        boolean share = History.share(app);
        tap(exact(a, L.t("Verlauf zurückgeben") + " · " + L.t(share ? "an" : "aus")));
        assertEquals(!share, History.share(app));
        tap(exact(a, L.t("Rangr beenden")));
        // Ending the app stops the service and finishes MainActivity.
        assertTrue(Keep.stopped(app) && a.isFinishing());
    }

    /**
     * Deleting the account makes the server answer 410 for the old profile and restarts
     * MainActivity in a cleared task. Logging out only the device makes the old token get 401.
     */
    @Test public void deleteAccountThenLogOutTheNextDevice() throws Exception {
        onboard();
        ActivityController<MainActivity> c = launch();
        until(() -> token() != null);
        String me = Identity.get(app).id, b = login(Crypto.generate());
        // Item 1 of the leave menu deletes the account, and it needs two confirmations.
        leave(c.get(), 1);
        button(AlertDialog.BUTTON_POSITIVE);
        button(AlertDialog.BUTTON_POSITIVE);
        until(() -> !Identity.get(app).onboarded());
        assertEquals(410, status(b, "GET", "/profile/" + me, null));
        // The restart has to clear the task, so the check masks the flags with
        // FLAG_ACTIVITY_CLEAR_TASK.
        assertTrue((opened(MainActivity.class).getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // The old activity is torn down before a new account is set up on the same device.
        c.pause().stop().destroy();

        // Neues Konto auf diesem Gerät, dann nur das Gerät abmelden: der Server kennt es danach nicht mehr.
        onboard();
        c = launch();
        until(() -> token() != null);
        String tok = token();
        // Item 0 only logs this device out and needs one confirmation.
        leave(c.get(), 0);
        button(AlertDialog.BUTTON_POSITIVE);
        assertFalse(Identity.get(app).onboarded());
        // The logout request waits in preference set "q" of "bye" until it reaches the server.
        // Once that set is empty, the server has dropped the token.
        until(() -> app.getSharedPreferences("bye", 0).getStringSet("q", Set.of()).isEmpty());
        assertEquals(401, status(tok, "GET", "/visits", null));
    }

    // ── Hilfen ──

    /** Profil angelegt, Rundgang gesehen, Rechte da, Bluetooth an. */
    private void onboard() {
        // Ends with a stored profile, the tour marked as seen, the keep question marked as asked,
        // the requested permissions granted and Bluetooth on, so MainActivity opens its tabs with
        // no prompt.
        anna();
        TourActivity.markSeen(app);
        app.getSharedPreferences("keep", 0).edit().putBoolean("asked", true).commit();
        shadowOf(app).grantPermissions(Perms.request());
        bluetooth(true);
    }

    private ActivityController<MainActivity> launch() {
        // setup takes the activity through create, start and resume, and idle then runs the
        // main-looper work queued on the way.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class)).setup();
        idle();
        return c;
    }

    /** Der Dienst, den die Hauptseite angefordert hat, läuft an. */
    private void service() {
        // Uses the service intent that MainActivity queued, so it may only be called after launch.
        Robolectric.buildService(NearbyService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    }

    /**
     * Returns null until the app has stored its server token, and several tests wait on that.
     */
    private String token() { return app.getSharedPreferences("net", 0).getString("token", null); }

    /** Ich → App und Konto → Abmelden oder löschen → Eintrag. */
    private static void leave(MainActivity a, int item) {
        tap(nav(a, L.t("Ich")));
        tap(exact(a, L.t("App und Konto")));
        tap(exact(a, L.t("Abmelden oder löschen")));
        // item picks the entry in the "Abmelden oder löschen" list. The test then runs the looper
        // so the choice is carried out.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idle();
    }

    private void incoming(String peer, String text) {
        // The message gets a fresh hex id and the current time, so each call stores a separate
        // message.
        st.addMsg(new Msg(peer, hex(), false, text, System.currentTimeMillis(), Msg.RECEIVED));
        st.addUnread(peer);
        // Posting on Bus and idling lets open screens update their lists and badges.
        Bus.post();
        idle();
    }

    /** Namen der Listenzeilen hinter der eigenen. */
    private static List<String> names(GridView grid) {
        List<String> out = new ArrayList<>();
        // Starts at index 1 to leave out the own tile, and builds each row view from the adapter
        // with no view to reuse.
        for (int i = 1; i < grid.getAdapter().getCount(); i++)
            out.add(((TextView) grid.getAdapter().getView(i, null, grid).findViewById(android.R.id.text1)).getText().toString());
        return out;
    }

    /** Die Zeile der Liste, in der dieser Name steht. */
    private static View row(ListView list, String name) {
        View v = exact(list, name);
        while (v != null && v.getParent() != list) v = (View) v.getParent();
        return v;
    }

    /** Beschriftung in der Leiste unten. */
    private static TextView nav(Activity a, String label) {
        // The first child of the content view is the page root, and its last child is the bottom
        // navigation bar.
        ViewGroup page = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        return exact(page.getChildAt(page.getChildCount() - 1), label);
    }

    /** Zahl am Symbol über der Beschriftung, null wenn keine steht. */
    private static String badge(TextView label) {
        // The label's sibling at index 0 is the icon container, and its second child is the badge
        // text.
        View b = ((ViewGroup) ((ViewGroup) label.getParent()).getChildAt(0)).getChildAt(1);
        return b.getVisibility() == View.VISIBLE ? ((TextView) b).getText().toString() : null;
    }

    /**
     * The decor view of the most recent dialog, so text inside it can be searched like a page.
     */
    private static View dialog() { return ShadowDialog.getLatestDialog().getWindow().getDecorView(); }
}
