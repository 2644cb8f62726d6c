package de.brivoto.nahbar;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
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
import android.os.SystemClock;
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
import org.robolectric.shadows.ShadowDialog;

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
        String pose = json(http(b, "POST", "/verify/start", new JSONObject())).getString("pose");
        http(b, "PUT", "/verify?pose=" + pose, jpeg());
        http(b, "GET", "/verify", null);
        http(b, "POST", "/me/location", new JSONObject().put("lat", 52.5227).put("lon", 13.405));
        // Carl: bekannt und gleich per Funk in Reichweite; Dora: vor 10 Minuten gesehen, Favoritin.
        KeyPair carl = Crypto.generate();
        String carlId = peer(carl, "Carl", 40), doraId = peer(Crypto.generate(), "Dora", 25);
        st.touch(doraId, System.currentTimeMillis() - 600_000L, 40f);
        st.setFav(doraId, true);

        MainActivity a = launch().get();
        Robolectric.buildService(NearbyService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(52.52);
        here.setLongitude(13.405);
        here.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(here);
        until(() -> BleEngine.get(app).state() == BleEngine.ST_RUNNING);
        byte[] tag = AdvTag.build(AdvTag.advKey(Crypto.rawPub(carl.getPublic())), AdvTag.random8(), st.peer(carlId).rev);
        byte[] rec = ByteBuffer.allocate(4 + tag.length).put((byte) (3 + tag.length)).put((byte) 0x16).put((byte) 0x47)
                .put((byte) 0x53).put(tag).array();
        BluetoothAdapter ad = app.getSystemService(BluetoothManager.class).getAdapter();
        for (ScanCallback cb : shadowOf(ad.getBluetoothLeScanner()).getScanCallbacks())
            cb.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(ad.getRemoteDevice("00:11:22:33:44:55"),
                    ScanRecord.parseFromBytes(rec), -60, 0));

        // Eigene Kachel: der Stimmungsknopf oben rechts öffnet Mood.pick, sonst das eigene Profil.
        GridView grid = first(a.getWindow().getDecorView(), GridView.class::isInstance);
        View own = grid.getChildAt(0);
        float dp = a.getResources().getDisplayMetrics().density;
        own.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, own.getWidth() - 22 * dp, 22 * dp, 0));
        grid.performItemClick(own, 0, 0);
        tap(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), L.t("Gut drauf")));
        button(AlertDialog.BUTTON_POSITIVE);
        assertEquals("froh", Identity.get(app).mood().optString("k"));
        grid.performItemClick(own, 0, 0);
        assertTrue(shadowOf(app).getNextStartedActivity().getBooleanExtra("self", false));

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
        first(ShadowDialog.getLatestDialog().getWindow().getDecorView(), v -> v instanceof EditText && !age.add((EditText) v));
        age.get(0).setText("30");
        age.get(1).setText("35");
        button(AlertDialog.BUTTON_POSITIVE);
        assertEquals(30, Filter.load(app).ageMin);
        assertEquals(List.of("Ben, 33 ✔"), names(grid));
        assertNotNull(find(a, L.t("⚙  Filter an")));

        // Gedrückt halten zeigt Bens Foto groß, Loslassen schließt es.
        View row = grid.getChildAt(1);
        row.performLongClick();
        Dialog peek = ShadowDialog.getLatestDialog();
        assertTrue(peek.isShowing());
        grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        assertFalse(peek.isShowing());
        grid.performItemClick(row, 1, 1);
        assertEquals(benId, shadowOf(app).getNextStartedActivity().getStringExtra("id"));
        NetEngine.get(app).stop();
        BleEngine.get(app).stop();
    }

    // ── Hilfen ──

    /** Profil angelegt, Rundgang gesehen, Rechte da, Bluetooth an. */
    private void onboard() {
        Identity.get(app).save("Anna", 30, "", new ArrayList<>(), "{}", null, false);
        TourActivity.markSeen(app);
        app.getSharedPreferences("keep", 0).edit().putBoolean("asked", true).commit();
        shadowOf(app).grantPermissions(Perms.request());
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    }

    private ActivityController<MainActivity> launch() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class)).setup();
        idle();
        return c;
    }

    /** Ein Kontakt mit Schlüssel, Namen und Alter, wie nach einem abgeholten Profil. */
    private String peer(KeyPair k, String name, int age) throws Exception {
        String id = Crypto.hex(Crypto.nodeId(Crypto.rawPub(k.getPublic())));
        Profiles.apply(app, id, new JSONObject().put("k", Identity.b64(Crypto.rawPub(k.getPublic()))).put("n", name)
                .put("a", age), null);
        return id;
    }

    /** Namen der Listenzeilen hinter der eigenen. */
    private static List<String> names(GridView grid) {
        List<String> out = new ArrayList<>();
        for (int i = 1; i < grid.getAdapter().getCount(); i++)
            out.add(((TextView) grid.getAdapter().getView(i, null, grid).findViewById(android.R.id.text1)).getText().toString());
        return out;
    }

    private String login(KeyPair k) throws Exception {
        String nonce = json(http(null, "POST", "/hello", new JSONObject())).getString("nonce");
        Signature sg = Signature.getInstance("SHA256withECDSA");
        sg.initSign(k.getPrivate());
        sg.update(("nahbar-login-v1:" + nonce).getBytes(UTF_8));
        return json(http(null, "POST", "/login", new JSONObject().put("pub", Identity.b64(Crypto.rawPub(k.getPublic())))
                .put("nonce", nonce).put("sig", Identity.b64(sg.sign())).put("dev", Crypto.hex(Crypto.random(8)))
                .put("dk", "a").put("bh", ""))).getString("token");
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

    private static JSONObject json(byte[] b) throws Exception { return new JSONObject(new String(b, UTF_8)); }

    private static byte[] jpeg() throws Exception {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB), "jpg", o);
        return o.toByteArray();
    }

    private static void button(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        idle();
    }

    private static void idle() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); }

    private static void until(BooleanSupplier ok) throws InterruptedException {
        for (int i = 0; i < 300 && !ok.getAsBoolean(); i++) { idle(); Thread.sleep(30); }
        assertTrue(ok.getAsBoolean());
    }

    /** Tippt die Ansicht oder den nächsten Vorfahren, der auf Tippen hört. */
    private static void tap(View v) {
        assertNotNull(v);
        while (!v.hasOnClickListeners() && v.getParent() instanceof View p) v = p;
        v.performClick();
        idle();
    }

    private static TextView find(android.app.Activity a, String text) { return find(a.getWindow().getDecorView(), text); }

    private static TextView find(View root, String text) {
        return first(root, v -> v instanceof TextView t && v.isShown() && text.equals(t.getText().toString()));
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
