package de.brivoto.nahbar;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.Signature;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Gemeinsame Handgriffe der Tests: Ansichten finden und tippen, warten, Kontakte, zweite Konten am Server-Stand-in. */
final class Kit {

    private Kit() { }

    private static Application app() { return RuntimeEnvironment.getApplication(); }

    // ── Hauptschleife ──

    /** So weit rückt die Uhr des Hauptfadens je idle() vor; 200 ms tragen die gebündelte Bus-Meldung (150 ms) aus. */
    static Duration step = Duration.ofMillis(200);

    /** Läuft den Hauptfaden leer, bis step weiter. */
    static void idle() { shadowOf(Looper.getMainLooper()).idleFor(step); }

    /** 200 ms weiter, auch bei stehender Uhr (step 0). */
    static void bus() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); }

    interface Cond { boolean ok() throws Exception; }

    /** Wartet bis zu 25 s auf Hintergrundarbeit, der Hauptfaden läuft mit; ein Fehler beim Prüfen zählt als noch nicht. */
    static void until(Cond c) {
        for (long end = System.currentTimeMillis() + 25_000; !holds(c); ) {
            if (System.currentTimeMillis() > end) throw new AssertionError("Zeit abgelaufen");
            idle();
            try { Thread.sleep(30); } catch (InterruptedException e) { throw new IllegalStateException(e); }
        }
        idle();
    }

    private static boolean holds(Cond c) {
        try { return c.ok(); } catch (Exception e) { return false; }
    }

    /** Vergisst die bisher gestarteten Seiten (Rundgang und Co.). */
    static void drain() { while (shadowOf(app()).getNextStartedActivity() != null) { } }

    /** Die nächste gestartete Seite, die von dieser Klasse sein muss. */
    static Intent opened(Class<?> c) {
        Intent i = shadowOf(app()).getNextStartedActivity();
        assertEquals(c.getName(), i.getComponent().getClassName());
        return i;
    }

    // ── Ansichten ──

    /** Die Wurzel der Ansichten einer Seite oder eines Dialogs. */
    private static View root(Object where) {
        return where instanceof Activity a ? a.getWindow().getDecorView()
                : where instanceof Dialog d ? d.getWindow().getDecorView() : (View) where;
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T first(Object where, Predicate<View> t) {
        View v = root(where);
        if (t.test(v)) return (T) v;
        if (v instanceof ViewGroup g) for (int i = 0; i < g.getChildCount(); i++) {
            T f = first(g.getChildAt(i), t);
            if (f != null) return f;
        }
        return null;
    }

    static List<View> all(Object where, Predicate<View> t) {
        List<View> out = new ArrayList<>();
        first(where, v -> t.test(v) && !out.add(v));
        return out;
    }

    /** Die sichtbare Textansicht (kein Eingabefeld) mit genau diesem Text, sonst null. */
    static TextView exact(Object where, String text) {
        return first(where, v -> v instanceof TextView t && !(v instanceof EditText) && v.isShown() && text.equals(t.getText().toString()));
    }

    /** Wie exact, sonst die erste, deren Text ihn enthält. */
    static TextView find(Object where, String text) {
        TextView t = exact(where, text);
        return t != null ? t : first(where, v -> v instanceof TextView s && !(v instanceof EditText) && v.isShown()
                && s.getText().toString().contains(text));
    }

    static View desc(Object where, String d) {
        return first(where, v -> d.contentEquals(String.valueOf(v.getContentDescription())));
    }

    /** Das sichtbare Eingabefeld mit diesem Hinweis (null: das erste). */
    static EditText input(Object where, String hint) {
        return first(where, v -> v instanceof EditText e && v.isShown() && (hint == null || hint.equals(String.valueOf(e.getHint()))));
    }

    /** Das Eingabefeld im zuletzt gezeigten Dialog. */
    static EditText dialogInput() { return first(ShadowAlertDialog.getLatestAlertDialog(), EditText.class::isInstance); }

    /** Tippt die Ansicht oder den nächsten Vorfahren, der auf Tippen hört. */
    static void tap(View v) {
        assertNotNull(v);
        while (!v.hasOnClickListeners() && !(v instanceof CompoundButton) && v.getParent() instanceof View p) v = p;
        v.performClick();
        idle();
    }

    /** Tippt den Eintrag mit diesem Text in der zuletzt gezeigten Auswahl (sonst den ersten, der ihn enthält). */
    static void item(String label) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        int n = d.getListView().getAdapter().getCount();
        for (int pass = 0; pass < 2; pass++)
            for (int i = 0; i < n; i++) {
                String s = String.valueOf(d.getListView().getAdapter().getItem(i));
                if (pass == 0 ? label.equals(s) : s.contains(label)) {
                    shadowOf(d).clickOnItem(i);
                    idle();
                    return;
                }
            }
        throw new AssertionError("kein Eintrag " + label);
    }

    static void button(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        idle();
    }

    /** Die Schalterzeile um diesen Titel. */
    static ViewGroup switchRow(View title) {
        View v = title;
        while (!(v instanceof ViewGroup g && g.getChildAt(g.getChildCount() - 1) instanceof Switch)) v = (View) v.getParent();
        return (ViewGroup) v;
    }

    /** Tippt den Schalter der Zeile mit diesem Titel um. */
    static void toggle(Object where, String title) {
        ViewGroup r = switchRow(exact(where, title));
        ((Switch) r.getChildAt(r.getChildCount() - 1)).toggle();
        idle();
    }

    /** Die Dateiauswahl des Systems antwortet mit dieser Adresse. */
    static void pick(Activity a, Uri u) {
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(u));
        idle();
    }

    // ── Daten und Gerät ──

    static String hex() { return Crypto.hex(Crypto.random(8)); }

    static String id(KeyPair k) { return Crypto.hex(Crypto.nodeId(Crypto.rawPub(k.getPublic()))); }

    /** Die eigene Identität: Anna, 30. */
    static Identity anna() {
        Identity me = Identity.get(app());
        me.save("Anna", 30, "", new ArrayList<>(), "{}", null, false);
        return me;
    }

    /** Angelegt (sonst als Anna), angemeldet, die Netz-Schleifen laufen. */
    static NetEngine online() {
        if (!Identity.get(app()).onboarded()) {
            anna();
            TourActivity.markSeen(app());
        }
        NetEngine net = NetEngine.get(app());
        net.start();
        until(() -> net.status() == NetEngine.NS_OK);
        return net;
    }

    /** Ein Kontakt mit Schlüssel, Namen (und Alter, wenn über 0), wie Profiles.apply ihn nach einem abgeholten Profil ablegt. */
    static String peer(KeyPair k, String name, int age) throws Exception {
        Profiles.apply(app(), id(k), new JSONObject().put("k", Identity.b64(Crypto.rawPub(k.getPublic()))).put("n", name)
                .put("a", age > 0 ? age : null), null);
        return id(k);
    }

    static String peer(String name) throws Exception { return peer(Crypto.generate(), name, 0); }

    /** Die letzte Nachricht im Chat, sonst null. */
    static Msg last(String id) {
        List<Msg> ms = Store.get(app()).messages(id);
        return ms.isEmpty() ? null : ms.get(ms.size() - 1);
    }

    /** Ein Paket an mich, versiegelt mit dem Schlüssel des Gegenübers. */
    static byte[] packet(PrivateKey from, byte[] fromPub, byte kind, byte[] body) throws Exception {
        Identity me = Identity.get(app());
        return Proto.packet(fromPub, Crypto.sessionKey(from, me.pub), me.id, hex(), kind, body);
    }

    /** Inhalt eines Pakets an {@code to}, ohne die Nachrichtenkennung. */
    static byte[] unseal(byte[] key, String to, byte[] pkt) throws Exception {
        byte[] inner = Crypto.open(key, Proto.aad(to), pkt, 67, pkt.length - 67);
        return Arrays.copyOfRange(inner, 8, inner.length);
    }

    /** Ein schwarzes JPEG w × h. */
    static byte[] jpeg(int w, int h) throws Exception {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", o);
        return o.toByteArray();
    }

    static Object field(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) { throw new IllegalStateException(e); }
    }

    /** Ein Feld im Speicher des Server-Stand-ins, z. B. server("users", id, "photo"); Schlüssel gehen in Maps; sonst null. */
    static Object server(String... path) {
        Object o = HostApp.server;
        try {
            for (String k : path) o = o instanceof Map<?, ?> m ? m.get(k) : field(o, k);
        } catch (RuntimeException e) { return null; }
        return o;
    }

    /** Das System meldet diese Position. */
    static void place(String provider, double lat, double lon) {
        Location here = new Location(provider);
        here.setLatitude(lat);
        here.setLongitude(lon);
        here.setTime(System.currentTimeMillis());
        shadowOf(app().getSystemService(LocationManager.class)).simulateLocation(here);
    }

    static BluetoothAdapter adapter() { return app().getSystemService(BluetoothManager.class).getAdapter(); }

    /** Das Gerät kann Bluetooth LE, der Funk ist an oder aus. */
    static BluetoothAdapter bluetooth(boolean on) {
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(adapter()).setEnabled(on);
        return adapter();
    }

    /** Ein Gerät wirbt mit dem Tag dieses Schlüssels: jeder laufende Scan bekommt es gemeldet. */
    static void advertise(BluetoothDevice dev, byte[] pub, int rev, int rssi) {
        byte[] tag = AdvTag.build(AdvTag.advKey(pub), AdvTag.random8(), rev);
        byte[] rec = ByteBuffer.allocate(4 + tag.length).put((byte) (3 + tag.length)).put((byte) 0x16).put((byte) 0x47)
                .put((byte) 0x53).put(tag).array();
        for (ScanCallback cb : shadowOf(adapter().getBluetoothLeScanner()).getScanCallbacks())
            cb.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(dev, ScanRecord.parseFromBytes(rec), rssi, 0));
    }

    // ── Server-Stand-in direkt über HTTP ──

    /** Anfrage; Körper byte[] oder Text/JSON; token null = ohne Anmeldung. */
    private static HttpURLConnection connect(String token, String method, String path, Object body) throws Exception {
        HttpURLConnection h = (HttpURLConnection) new URL(Brand.API + path).openConnection();
        h.setRequestMethod(method);
        if (token != null) h.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) {
            h.setDoOutput(true);
            h.getOutputStream().write(body instanceof byte[] b ? b : body.toString().getBytes(UTF_8));
        }
        return h;
    }

    static int status(String token, String method, String path, Object body) throws Exception {
        return connect(token, method, path, body).getResponseCode();
    }

    /** Die Antwort, die 200 sein muss. */
    static byte[] http(String token, String method, String path, Object body) throws Exception {
        HttpURLConnection h = connect(token, method, path, body);
        assertEquals(method + " " + path, 200, h.getResponseCode());
        try (InputStream in = h.getInputStream()) { return in.readAllBytes(); }
    }

    static JSONObject json(String token, String method, String path, Object body) throws Exception {
        return new JSONObject(new String(http(token, method, path, body), UTF_8));
    }

    /** Anmeldung wie die App: Nonce holen, signieren, Token zurück. */
    static String login(PrivateKey k, byte[] pub, String dev, String name) throws Exception {
        String nonce = json(null, "POST", "/hello", "{}").getString("nonce");
        Signature sg = Signature.getInstance("SHA256withECDSA");
        sg.initSign(k);
        sg.update(("nahbar-login-v1:" + nonce).getBytes(UTF_8));
        return json(null, "POST", "/login", new JSONObject().put("pub", Identity.b64(pub)).put("nonce", nonce)
                .put("sig", Identity.b64(sg.sign())).put("dev", dev).put("dn", name).put("dk", "a").put("bh", "")).getString("token");
    }

    static String login(KeyPair k) throws Exception { return login(k.getPrivate(), Crypto.rawPub(k.getPublic()), hex(), null); }

    /** Ein Konto oder ein Gerät am Server-Stand-in, direkt über HTTP angemeldet. */
    static final class Acct {
        final PrivateKey priv;
        final byte[] pub;
        final String id, dev, token;

        Acct(PrivateKey priv, byte[] pub, String dev, String name) throws Exception {
            this.priv = priv;
            this.pub = pub;
            this.dev = dev;
            id = Crypto.hex(Crypto.nodeId(pub));
            token = login(priv, pub, dev, name);
        }

        /** Mit eigenem, neuem Schlüssel. */
        Acct() throws Exception { this(Crypto.generate()); }

        private Acct(KeyPair kp) throws Exception { this(kp.getPrivate(), Crypto.rawPub(kp.getPublic()), hex(), null); }

        /** Ein anderes Konto, sichtbar, mit Profil p: Name, 33, seit gestern dabei. */
        static Acct other(String name, JSONObject p) throws Exception {
            Acct a = new Acct();
            a.call("PUT", "/me", new JSONObject().put("visible", true).put("profile", p.put("v", 1).put("n", name).put("a", 33)
                    .put("c", System.currentTimeMillis() - 86_400_000L).put("r", 1)));
            return a;
        }

        String call(String method, String path, Object body) throws Exception {
            return new String(http(token, method, path, body), UTF_8);
        }

        JSONObject json(String method, String path, Object body) throws Exception { return Kit.json(token, method, path, body); }

        /** Schreibt mir über den Server (/relay). */
        void send(String text) throws Exception {
            call("POST", "/relay?to=" + Identity.get(app()).id, packet(priv, pub, Proto.KIND_TEXT, text.getBytes(UTF_8)));
        }
    }
}
