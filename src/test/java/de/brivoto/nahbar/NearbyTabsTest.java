package de.brivoto.nahbar;

import static java.nio.charset.StandardCharsets.UTF_8;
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
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.security.KeyPair;
import java.security.Signature;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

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

    private final Application app = RuntimeEnvironment.getApplication();
    private final Store st = Store.get(app);
    private int code;

    @Test public void nearbyShowsRadioServerAndStoredPeopleWithViewsChipsFilterPeekAndOwnTile() throws Exception {
        onboard();
        // Ben über den Server: 300 m weg, mit Foto, per Selfie bestätigt, seit gestern dabei.
        KeyPair ben = Crypto.generate();
        String b = login(ben), benId = Crypto.hex(Crypto.nodeId(Crypto.rawPub(ben.getPublic())));
        http(b, "PUT", "/me", new JSONObject().put("profile", new JSONObject().put("n", "Ben").put("a", 33).put("r", 1)
                .put("c", System.currentTimeMillis() - 86_400_000L)));
        http(b, "PUT", "/me/photo", jpeg());
        http(b, "PUT", "/verify?pose=" + new JSONObject(new String(http(b, "POST", "/verify/start", "{}"), UTF_8))
                .getString("pose"), jpeg());
        http(b, "GET", "/verify", null);
        http(b, "POST", "/me/location", new JSONObject().put("lat", 52.5227).put("lon", 13.405));
        // Carl: bekannt und gleich per Funk in Reichweite; Dora: vor 10 Minuten gesehen, Favoritin.
        KeyPair carl = Crypto.generate();
        String carlId = peer(carl, "Carl", 40), doraId = peer(Crypto.generate(), "Dora", 25);
        st.touch(doraId, System.currentTimeMillis() - 600_000L, 40f);
        st.setFav(doraId, true);

        MainActivity a = launch().get();
        service();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(52.52);
        here.setLongitude(13.405);
        here.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(here);
        byte[] tag = AdvTag.build(AdvTag.advKey(Crypto.rawPub(carl.getPublic())), AdvTag.random8(), st.peer(carlId).rev);
        byte[] rec = ByteBuffer.allocate(4 + tag.length).put((byte) (3 + tag.length)).put((byte) 0x16).put((byte) 0x47)
                .put((byte) 0x53).put(tag).array();
        BluetoothAdapter ad = app.getSystemService(BluetoothManager.class).getAdapter();
        until(() -> !shadowOf(ad.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        for (ScanCallback cb : shadowOf(ad.getBluetoothLeScanner()).getScanCallbacks())
            cb.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(ad.getRemoteDevice("00:11:22:33:44:55"),
                    ScanRecord.parseFromBytes(rec), -60, 0));

        // Eigene Kachel: der Stimmungsknopf oben rechts öffnet Mood.pick, sonst das eigene Profil.
        GridView grid = first(a.getWindow().getDecorView(), GridView.class::isInstance);
        View own = grid.getChildAt(0);
        float dp = a.getResources().getDisplayMetrics().density;
        own.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, own.getWidth() - 22 * dp, 22 * dp, 0));
        grid.performItemClick(own, 0, 0);
        tap(find(dialog(), L.t("Gut drauf")));
        button(AlertDialog.BUTTON_POSITIVE);
        assertEquals("froh", Identity.get(app).mood().optString("k"));
        grid.performItemClick(own, 0, 0);
        assertTrue(opened(ProfileActivity.class).getBooleanExtra("self", false));

        // Raster → Kompakt → Liste, gemerkt; Funk vor Server vor gespeichert.
        tap(find(a, "▦  " + L.t("Raster")));
        assertEquals(4, grid.getNumColumns());
        tap(find(a, "▤  " + L.t("Kompakt")));
        assertEquals(1, grid.getNumColumns());
        assertEquals(2, app.getSharedPreferences("ui", 0).getInt("nearView", 0));
        until(() -> names(grid).equals(List.of("Carl, 40", "Ben, 33 ✔", "Dora, 25")));

        tap(find(a, L.t("★  Favoriten")));
        assertEquals(List.of("Dora, 25"), names(grid));
        tap(find(a, L.t("✔  Verifiziert")));
        assertEquals(List.of("Ben, 33 ✔"), names(grid));
        tap(find(a, L.t("🌱  Neu")));
        assertEquals(List.of("Ben, 33 ✔"), names(grid));
        until(() -> Encounters.metPeers(app).contains(carlId));
        tap(find(a, L.t("🤝  Begegnet")));
        assertEquals(List.of("Carl, 40"), names(grid));
        tap(find(a, L.t("Alle")));

        // Filter: Alter 30–35 lässt nur Ben; gespeichert, der Chip zeigt es an.
        tap(find(a, L.t("⚙  Filter")));
        List<EditText> age = new ArrayList<>();
        first(dialog(), v -> v instanceof EditText && !age.add((EditText) v));
        age.get(0).setText("30");
        age.get(1).setText("35");
        button(AlertDialog.BUTTON_POSITIVE);
        assertEquals(30, Filter.load(app).ageMin);
        assertEquals(List.of("Ben, 33 ✔"), names(grid));
        assertNotNull(find(a, L.t("⚙  Filter an")));

        // Gedrückt halten zeigt Bens Foto groß, Loslassen schließt es; Tippen öffnet sein Profil.
        View row = grid.getChildAt(1);
        row.performLongClick();
        Dialog peek = ShadowDialog.getLatestDialog();
        assertTrue(peek.isShowing());
        grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        assertFalse(peek.isShowing());
        grid.performItemClick(row, 1, 1);
        assertEquals(benId, opened(ProfileActivity.class).getStringExtra("id"));
        NetEngine.get(app).stop();
        BleEngine.get(app).stop();
    }

    @Test public void chatsOpenArchiveByHoldAndSwipeCountUnreadAndStartGroup() throws Exception {
        onboard();
        String ann = peer(Crypto.generate(), "Ann", 0), bo = peer(Crypto.generate(), "Bo", 0);
        incoming(ann, "Hallo");
        MainActivity a = launch().get();
        TextView chats = nav(a, L.t("Chats"));
        assertEquals("1", badge(chats));
        tap(chats);
        incoming(bo, "Hi");
        assertEquals("2", badge(chats));
        ListView list = first(a.getWindow().getDecorView(), ListView.class::isInstance);
        View row = row(list, "Ann");
        list.performItemClick(row, list.getPositionForView(row), 0);
        assertEquals(ann, opened(ChatActivity.class).getStringExtra("id"));
        // Blockierte fallen aus Liste und Zähler.
        st.setBlocked(bo, true);
        Bus.post();
        idle();
        assertNull(row(list, "Bo"));
        assertEquals("1", badge(chats));

        // Halten → archivieren, die Archivzeile zählt mit; im Archiv holt Wischen nach links zurück.
        row(list, "Ann").performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        assertTrue(st.archived(ann));
        assertNull(row(list, "Ann"));
        tap(find(a, "🗄 " + L.t("Archiv") + " (1)"));
        View arch = row(list, "Ann");
        float x = list.getWidth() - 10, y = arch.getTop() + arch.getHeight() / 2f, dp = a.getResources().getDisplayMetrics().density;
        for (float[] e : new float[][]{{MotionEvent.ACTION_DOWN, 0}, {MotionEvent.ACTION_MOVE, 30}, {MotionEvent.ACTION_MOVE, 120},
                {MotionEvent.ACTION_UP, 120}})
            list.dispatchTouchEvent(MotionEvent.obtain(0, 0, (int) e[0], x - e[1] * dp, y, 0));
        idle();
        assertFalse(st.archived(ann));
        assertNotNull(row(list, "Ann"));

        // Neue Gruppe: Name, Leute wählen, dann öffnet sich ihr Chat.
        tap(find(a, L.t("👥  Neue Gruppe")));
        ((EditText) first(dialog(), EditText.class::isInstance)).setText("Lauftreff");
        button(AlertDialog.BUTTON_POSITIVE);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        button(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Lauftreff", st.group(opened(ChatActivity.class).getStringExtra("id").substring(1)).name);
    }

    @Test public void visitorsBadgeAndListThenPillHidesAndSwitchShowsAgain() throws Exception {
        onboard();
        ActivityController<MainActivity> c = launch();
        MainActivity a = c.get();
        service();
        // Das System meldet den GATT-Dienst angelegt: die App wirbt per Funk, solange sie sichtbar ist.
        BleEngine ble = BleEngine.get(app);
        until(() -> ReflectionHelpers.getField(ble, "server") != null);
        shadowOf((BluetoothGattServer) ReflectionHelpers.getField(ble, "server")).getGattServerCallback()
                .onServiceAdded(BluetoothGatt.GATT_SUCCESS, null);
        ShadowBluetoothLeAdvertiser adv = shadowOf(app.getSystemService(BluetoothManager.class).getAdapter().getBluetoothLeAdvertiser());
        until(() -> adv.getAdvertisementRequestCount() == 1 && token() != null);
        String b = login(Crypto.generate());
        http(b, "PUT", "/me", new JSONObject().put("profile", new JSONObject().put("n", "Ben").put("r", 1)));
        http(b, "POST", "/visit/" + Identity.get(app).id, null);
        c.pause().resume();
        TextView visitors = nav(a, L.t("Besucher"));
        until(() -> "1".equals(badge(visitors)));
        tap(visitors);
        until(() -> find(a, "Ben") != null);
        assertNull(badge(visitors));

        // Unsichtbar per Pille: Abbrechen lässt alles, Bestätigen verbirgt und beendet die Werbung.
        tap(find(a, L.t("●  Sichtbar")));
        button(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(Identity.get(app).visible());
        tap(find(a, L.t("●  Sichtbar")));
        button(AlertDialog.BUTTON_POSITIVE);
        assertFalse(Identity.get(app).visible());
        assertNotNull(find(a, L.t("○  Unsichtbar")));
        until(() -> adv.getAdvertisementRequestCount() == 0 && find(a, "○  " + L.t("Du bist unsichtbar")) != null);

        // Der Schalter unter Ich macht wieder sichtbar, ohne Rückfrage.
        tap(nav(a, L.t("Ich")));
        tap(find(a, L.t("Sichtbarkeit und Kontakt")));
        toggle(a, L.t("Sichtbar für andere"));
        assertTrue(Identity.get(app).visible());
        until(() -> adv.getAdvertisementRequestCount() == 1);
        NetEngine.get(app).stop();
        ble.stop();
    }

    @Test public void meSearchJumpsToRowAndProfileSectionSetsStatusEndsTravelShowsLink() throws Exception {
        onboard();
        Identity me = Identity.get(app);
        me.setTravel(new JSONObject().put("c", "Berlin").put("f", Extras.today()).put("t", Extras.addDays(Extras.today(), 2)).toString());
        MainActivity a = launch().get();
        tap(nav(a, L.t("Ich")));
        ((EditText) first(a.getWindow().getDecorView(), v -> v instanceof EditText && v.isShown())).setText(L.t("🥷 Tarnmodus"));
        tap(find(a, L.t("🥷 Tarnmodus")));
        assertNotNull(find(a, L.t("Sichtbarkeit und Kontakt")));
        assertNotNull(row(find(a, L.t("🥷 Tarnmodus"))).getBackground());

        tap(find(a, "‹ " + L.t("Ich")));
        tap(find(a, L.t("Mein Profil")));
        tap(find(a, L.t("Profil bearbeiten")));
        opened(EditProfileActivity.class);
        tap(find(a, L.t("So sehen dich andere")));
        assertTrue(opened(ProfileActivity.class).getBooleanExtra("self", false));
        tap(find(a, L.t("QR-Code teilen")));
        assertNotNull(find(dialog(), Share.myLink(a).replace("https://", "")));
        ShadowDialog.getLatestDialog().dismiss();

        tap(find(a, L.t("Gerade da")));
        View box = dialog();
        ((EditText) first(box, EditText.class::isInstance)).setText("Biergarten am See");
        tap(find(box, "3" + L.t(" Std.")));
        button(AlertDialog.BUTTON_POSITIVE);
        JSONObject now = Status.parse(me.status());
        assertEquals("Biergarten am See", now.getString("t"));
        assertEquals(System.currentTimeMillis() + 3 * 3_600_000L, now.getLong("u"), 60_000);

        // Die laufende Reise lässt sich beenden (eine neue Stadt schlägt der Geocoder des Systems nach).
        tap(find(a, L.t("Reise-Modus")));
        button(AlertDialog.BUTTON_NEUTRAL);
        assertNull(me.travelActive());
    }

    @Test public void visibilityAndContactSwitchesTakeEffect() throws Exception {
        onboard();
        String eve = peer(Crypto.generate(), "Eve", 0);
        Encounters.seen(app, eve, System.currentTimeMillis());
        st.setBlocked(eve, true);
        MainActivity a = launch().get();
        tap(nav(a, L.t("Ich")));
        tap(find(a, L.t("Sichtbarkeit und Kontakt")));
        Identity me = Identity.get(app);
        toggle(a, L.t("Auch über das Internet"));
        assertFalse(me.online());
        toggle(a, L.t("🥷 Tarnmodus"));
        assertTrue(me.stealth());
        toggle(a, L.t("Begegnungen merken"));
        button(AlertDialog.BUTTON_POSITIVE);
        assertTrue(!me.encounterOn() && Encounters.metPeers(app).isEmpty());
        toggle(a, L.t("Nur Verifizierte dürfen mir schreiben"));
        assertTrue(me.onlyVerified());
        toggle(a, "🕶️ " + L.t("IP-Adresse verbergen"));
        assertTrue(me.hideIp());
        assertFalse(((ViewGroup) row(find(a, "⚡ " + L.t("Fotos und Videos direkt senden")))).getChildAt(1).isEnabled());
        toggle(a, L.t("🧹 Möglichen Spam blockieren"));
        assertTrue(me.blockSpam());
        tap(find(a, L.t("Blockierte Profile")));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        assertFalse(st.peer(eve).blocked);
    }

    @Test public void verificationFriendsAlbumsVaultAndAppRowsLeadOn() throws Exception {
        onboard();
        MainActivity a = launch().get();
        until(() -> token() != null);
        String b = login(Crypto.generate());
        http(b, "PUT", "/me", new JSONObject().put("profile", new JSONObject().put("n", "Ben").put("r", 1)));
        http(b, "POST", "/friend/" + Identity.get(app).id, null);
        tap(nav(a, L.t("Ich")));

        tap(find(a, L.t("Echtheit")));
        tap(find(a, L.t("Selfie-Verifizierung")));
        opened(VerifyActivity.class);
        tap(find(a, L.t("Mit Google bestätigen")));
        button(AlertDialog.BUTTON_POSITIVE);
        Intent[] web = new Intent[1];
        until(() -> (web[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertTrue(web[0].getDataString().startsWith(Brand.API + "/google/consent?s="));

        tap(find(a, "‹ " + L.t("Ich")));
        tap(find(a, L.t("Freunde")));
        until(() -> find(a, "Ben") != null);
        assertNotNull(find(a, L.t("Anfragen")));

        tap(find(a, "‹ " + L.t("Ich")));
        tap(find(a, L.t("Alben")));
        tap(find(a, L.t("Neues Album")));
        opened(AlbumActivity.class);
        tap(find(a, L.t("Tresor") + " (0)"));
        button(AlertDialog.BUTTON_NEGATIVE);
        opened(VaultActivity.class);

        tap(find(a, "‹ " + L.t("Ich")));
        tap(find(a, L.t("App und Konto")));
        int rev = Identity.get(app).rev();
        toggle(a, L.t("📡 Für andere mittragen"));
        assertFalse(Identity.get(app).flag("relay_carry", true));
        assertEquals(rev + 1, Identity.get(app).rev());
        boolean share = History.share(app);
        tap(find(a, L.t("Verlauf zurückgeben") + " · " + L.t(share ? "an" : "aus")));
        assertEquals(!share, History.share(app));
        tap(find(a, L.t("Rangr beenden")));
        assertTrue(Keep.stopped(app) && a.isFinishing());
    }

    @Test public void deleteAccountThenLogOutTheNextDevice() throws Exception {
        onboard();
        ActivityController<MainActivity> c = launch();
        until(() -> token() != null);
        String me = Identity.get(app).id, b = login(Crypto.generate());
        leave(c.get(), 1);
        button(AlertDialog.BUTTON_POSITIVE);
        button(AlertDialog.BUTTON_POSITIVE);
        until(() -> !Identity.get(app).onboarded());
        assertEquals(410, get(b, "/profile/" + me));
        assertTrue((opened(MainActivity.class).getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        c.pause().stop().destroy();

        // Neues Konto auf diesem Gerät, dann nur das Gerät abmelden: der Server kennt es danach nicht mehr.
        onboard();
        c = launch();
        until(() -> token() != null);
        String tok = token();
        leave(c.get(), 0);
        button(AlertDialog.BUTTON_POSITIVE);
        assertFalse(Identity.get(app).onboarded());
        until(() -> app.getSharedPreferences("bye", 0).getStringSet("q", Set.of()).isEmpty());
        assertEquals(401, get(tok, "/visits"));
    }

    // ── Hilfen ──

    /** Profil angelegt, Rundgang gesehen, Rechte da, Bluetooth an. */
    private void onboard() {
        Identity.get(app).save("Anna", 30, "", new ArrayList<>(), "{}", null, false);
        TourActivity.markSeen(app);
        app.getSharedPreferences("keep", 0).edit().putBoolean("asked", true).commit();
        shadowOf(app).grantPermissions(Perms.request());
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
    }

    private ActivityController<MainActivity> launch() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class)).setup();
        idle();
        return c;
    }

    /** Der Dienst, den die Hauptseite angefordert hat, läuft an. */
    private void service() {
        Robolectric.buildService(NearbyService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    }

    private Intent opened(Class<?> c) {
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(c.getName(), i.getComponent().getClassName());
        return i;
    }

    private String token() { return app.getSharedPreferences("net", 0).getString("token", null); }

    /** Ich → App und Konto → Abmelden oder löschen → Eintrag. */
    private static void leave(MainActivity a, int item) {
        tap(nav(a, L.t("Ich")));
        tap(find(a, L.t("App und Konto")));
        tap(find(a, L.t("Abmelden oder löschen")));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idle();
    }

    /** Ein Kontakt mit Schlüssel, Namen und Alter, wie nach einem abgeholten Profil. */
    private String peer(KeyPair k, String name, int age) throws Exception {
        String id = Crypto.hex(Crypto.nodeId(Crypto.rawPub(k.getPublic())));
        Profiles.apply(app, id, new JSONObject().put("k", Identity.b64(Crypto.rawPub(k.getPublic()))).put("n", name)
                .put("a", age > 0 ? age : null), null);
        return id;
    }

    private void incoming(String peer, String text) {
        st.addMsg(new Msg(peer, Crypto.hex(Crypto.random(8)), false, text, System.currentTimeMillis(), Msg.RECEIVED));
        st.addUnread(peer);
        Bus.post();
        idle();
    }

    /** Namen der Listenzeilen hinter der eigenen. */
    private static List<String> names(GridView grid) {
        List<String> out = new ArrayList<>();
        for (int i = 1; i < grid.getAdapter().getCount(); i++)
            out.add(((TextView) grid.getAdapter().getView(i, null, grid).findViewById(android.R.id.text1)).getText().toString());
        return out;
    }

    /** Die Zeile der Liste, in der dieser Name steht. */
    private static View row(ListView list, String name) {
        View v = find(list, name);
        while (v != null && v.getParent() != list) v = (View) v.getParent();
        return v;
    }

    /** Beschriftung in der Leiste unten. */
    private static TextView nav(Activity a, String label) {
        ViewGroup page = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        return find(page.getChildAt(page.getChildCount() - 1), label);
    }

    /** Zahl am Symbol über der Beschriftung, null wenn keine steht. */
    private static String badge(TextView label) {
        View b = ((ViewGroup) ((ViewGroup) label.getParent()).getChildAt(0)).getChildAt(1);
        return b.getVisibility() == View.VISIBLE ? ((TextView) b).getText().toString() : null;
    }

    /** Die Schalterzeile um diesen Titel. */
    private static View row(View title) {
        View v = title;
        while (!(v instanceof ViewGroup g && g.getChildAt(g.getChildCount() - 1) instanceof Switch)) v = (View) v.getParent();
        return v;
    }

    private static void toggle(Activity a, String title) {
        ViewGroup r = (ViewGroup) row(find(a, title));
        ((Switch) r.getChildAt(r.getChildCount() - 1)).toggle();
        idle();
    }

    /** Anmeldung wie die App: Nonce holen, signieren, Token zurück. */
    private String login(KeyPair k) throws Exception {
        String nonce = new JSONObject(new String(http(null, "POST", "/hello", "{}"), UTF_8)).getString("nonce");
        Signature sg = Signature.getInstance("SHA256withECDSA");
        sg.initSign(k.getPrivate());
        sg.update(("nahbar-login-v1:" + nonce).getBytes(UTF_8));
        return new JSONObject(new String(http(null, "POST", "/login", new JSONObject().put("pub", Identity.b64(Crypto.rawPub(
                k.getPublic()))).put("nonce", nonce).put("sig", Identity.b64(sg.sign())).put("dev", Crypto.hex(Crypto.random(8)))
                .put("dk", "a").put("bh", "")), UTF_8)).getString("token");
    }

    private byte[] http(String token, String method, String path, Object body) throws Exception {
        HttpURLConnection h = (HttpURLConnection) new URL(Brand.API + path).openConnection();
        h.setRequestMethod(method);
        if (token != null) h.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) {
            h.setDoOutput(true);
            h.getOutputStream().write(body instanceof byte[] ? (byte[]) body : body.toString().getBytes(UTF_8));
        }
        code = h.getResponseCode();
        try (InputStream in = code < 400 ? h.getInputStream() : h.getErrorStream()) { return in.readAllBytes(); }
    }

    private int get(String token, String path) throws Exception {
        http(token, "GET", path, null);
        return code;
    }

    private static byte[] jpeg() throws Exception {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB), "jpg", o);
        return o.toByteArray();
    }

    private static View dialog() { return ShadowDialog.getLatestDialog().getWindow().getDecorView(); }

    private static void button(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        idle();
    }

    /** Hauptschleife samt gebündelter Bus-Meldung (150 ms). */
    private static void idle() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); }

    private static void until(BooleanSupplier ok) throws InterruptedException {
        boolean done = false;
        for (int i = 0; i < 300 && !(done = ok.getAsBoolean()); i++) { idle(); Thread.sleep(30); }
        assertTrue(done);
    }

    /** Tippt die Ansicht oder den nächsten Vorfahren, der auf Tippen hört. */
    private static void tap(View v) {
        assertNotNull(v);
        while (!v.hasOnClickListeners() && v.getParent() instanceof View p) v = p;
        v.performClick();
        idle();
    }

    private static TextView find(Activity a, String text) { return find(a.getWindow().getDecorView(), text); }

    private static TextView find(View root, String text) {
        return first(root, v -> v instanceof TextView t && !(v instanceof EditText) && v.isShown() && text.equals(t.getText().toString()));
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T first(View v, Predicate<View> t) {
        if (t.test(v)) return (T) v;
        if (v instanceof ViewGroup g) for (int i = 0; i < g.getChildCount(); i++) {
            T f = first(g.getChildAt(i), t);
            if (f != null) return f;
        }
        return null;
    }
}
