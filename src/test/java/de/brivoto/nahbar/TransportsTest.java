/*
 * Drives the app's packet transports end to end inside Robolectric. These are a server round
 * through NearbyService and NetEngine, a WebRTC data channel for a large photo, relay envelopes
 * carried for others, Bluetooth LE advertising, scanning and GATT serving, a hotspot offer
 * received over BLE, Wi-Fi Aware sessions and LAN service discovery. The other devices are played
 * with generated key pairs and the Kit helpers; the system is played by driving Robolectric
 * shadows and their callbacks by hand. The private helpers at the end build what another device
 * would send, such as relay envelopes under keys derived from the session key, and NSD names
 * tagged with an HMAC of a public key.
 */
package de.brivoto.nahbar;

import static java.nio.charset.StandardCharsets.UTF_8;
import static de.brivoto.nahbar.Kit.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.aware.WifiAwareManager;
import android.os.Binder;
import android.os.Looper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.lang.reflect.Proxy;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowWifiAwareManager;
import org.webrtc.DataChannel;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/**
 * Die Wege der Pakete: Server-Runde (NetEngine), Direktleitung, Weitertragen, Bluetooth LE,
 * WLAN direkt, WLAN intern und eigener Hotspot. Wo nur Robolectrics Schatten das Gerät sind,
 * geht der Test bis dorthin.
 */
@RunWith(RobolectricTestRunner.class)
public class TransportsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Store of the application, used to seed peers and messages and to check the results.
     */
    private final Store st = Store.get(app);

    /**
     * Sets up three other accounts on the server. ben reports a position, carl writes to the own
     * identity and then deletes his account, and dora is blocked locally. The own key then logs in
     * under a second device id, and NearbyService runs a round after a fused location fix.
     */
    @Test public void serverRoundSyncsProfileLocationNearbyBlocksGoneAndDevices() throws Exception {
        Identity me = Identity.get(app);
        byte[] photo = jpeg(64);
        me.save("Anna", 30, "", new ArrayList<>(), "{}", photo, false);
        KeyPair ben = Crypto.generate(), carl = Crypto.generate(), dora = Crypto.generate();
        String b = login(ben.getPrivate(), Crypto.rawPub(ben.getPublic()), "00000000000000be", null);
        String c = login(carl.getPrivate(), Crypto.rawPub(carl.getPublic()), "00000000000000ca", null);
        String d = login(dora.getPrivate(), Crypto.rawPub(dora.getPublic()), "00000000000000d0", null);
        String annaId = me.id, benId = id(ben), carlId = id(carl), doraId = id(dora);
        // Ben steht 300 m nördlich; Carl schrieb Anna und löschte dann sein Konto; Dora ist blockiert.
        http(b, "PUT", "/me", new JSONObject().put("profile", new JSONObject().put("n", "Ben").put("r", 1)));
        // Against the own fix at 52.52 with the same longitude, 52.5227 is 0.0027° of latitude
        // further north. At about 111 km per degree that gives roughly 300 m, which the distance
        // assert checks.
        http(b, "POST", "/me/location", new JSONObject().put("lat", 52.5227).put("lon", 13.405));
        http(d, "PUT", "/me", new JSONObject().put("profile", new JSONObject().put("n", "Dora").put("r", 1)));
        st.ensurePeer(carlId);
        st.addMsg(new Msg(carlId, hex(), false, "Hallo", System.currentTimeMillis(), Msg.RECEIVED));
        http(c, "DELETE", "/me", null);
        st.setBlocked(doraId, true);
        // The final assert expects Devices.siblings to contain this device id.
        login(me.priv, me.pub, "00000000000000a2", null);

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ServiceController<NearbyService> svc = Robolectric.buildService(NearbyService.class).create().startCommand(0, 1);
        NetEngine net = NetEngine.get(app);
        // Lets work the service posted at start run before the location fix is placed.
        shadowOf(Looper.getMainLooper()).idle();
        place(LocationManager.FUSED_PROVIDER, 52.52, 13.405);
        // Waits for two results of the round: ben is known through NetEngine, and carl's gone time
        // is set.
        until(() -> net.remote(benId) != null && st.peer(carlId).gone > 0);
        int dist = net.remote(benId).dist;
        // The distance is read while the service still runs; destroy comes after.
        svc.destroy();

        // 300 m with a tolerance of 5 m either way.
        assertEquals(300, dist, 5);
        JSONObject seen = json(b, "GET", "/profile/" + annaId, null).getJSONObject("profile");
        assertEquals("Anna", seen.getString("n"));
        assertArrayEquals(photo, http(b, "GET", "/photo/" + annaId, null));
        // ben can read the own profile, while the blocked dora gets 404 for the same path.
        assertEquals(404, status(d, "GET", "/profile/" + annaId, null));
        assertTrue(Devices.siblings(app).contains("00000000000000a2"));
    }

    /**
     * Sends a photo to a favourite contact while online. The app offers a WebRTC channel through
     * the server's live relay, and the test answers as ben. The photo then comes in chunks over
     * the data channel.
     */
    @Test public void largePhotoGoesOverDirectLine() throws Exception {
        Identity me = anna();
        KeyPair ben = Crypto.generate();
        byte[] benPub = Crypto.rawPub(ben.getPublic());
        String benId = id(ben), b = login(ben.getPrivate(), benPub, "00000000000000be", null);
        http(b, "PUT", "/me", new JSONObject().put("profile", new JSONObject().put("n", "Ben").put("r", 1)));
        NetEngine net = NetEngine.get(app);
        net.loadPeer(benId);
        st.setFav(benId, true);
        online();

        // Ben wartet im Postfach; Anna schickt ein Foto über 64 KiB, das Angebot kommt über /relay?live=1.
        byte[] key = Crypto.sessionKey(ben.getPrivate(), me.pub), photo = jpeg(360);
        // Long-polls ben's inbox with wait=20 until at least one message is there, then returns
        // the first one's payload decoded from base64.
        FutureTask<byte[]> offer = new FutureTask<>(() -> {
            JSONArray msgs;
            do msgs = json(b, "GET", "/inbox?wait=20", null).getJSONArray("msgs");
            while (msgs.length() == 0);
            return Identity.unb64(msgs.getJSONObject(0).getString("p"));
        });
        new Thread(offer).start();
        // Gives the poll time to be waiting before the photo is sent.
        Thread.sleep(300);
        BleEngine.get(app).sendImage(benId, Vault.add(app, photo, benId, true, 0));
        // The offer is sealed to ben, so ben's session key opens it. Its JSON carries o, the sdp
        // and a value s that the answer must echo.
        JSONObject sig = new JSONObject(new String(unseal(key, benId, offer.get(20, TimeUnit.SECONDS)), UTF_8));
        assertEquals("offer", sig.getString("o"));

        // Ben antwortet mit dem Stand-in von org.webrtc und nimmt den Kanal an.
        BlockingQueue<Object> got = new LinkedBlockingQueue<>();
        // Holds the channel the app opens, so the test can send the ok back on it.
        DataChannel[] dc = new DataChannel[1];
        // got collects in this order: the created answer, the COMPLETE gathering state, then each
        // channel message. The polls below take them in that order.
        PeerConnection pc = new PeerConnectionFactory().createPeerConnection(new PeerConnection.RTCConfiguration(new ArrayList<>()),
                hook(PeerConnection.Observer.class, (m, a) -> {
                    if (m.equals("onDataChannel")) (dc[0] = (DataChannel) a[0]).registerObserver(hook(DataChannel.Observer.class,
                            (n, x) -> { if (n.equals("onMessage")) got.add(x[0]); }));
                    if (m.equals("onIceGatheringChange") && a[0] == PeerConnection.IceGatheringState.COMPLETE) got.add(a[0]);
                }));
        SdpObserver so = hook(SdpObserver.class, (m, a) -> { if (m.equals("onCreateSuccess")) got.add(a[0]); });
        pc.setRemoteDescription(so, new SessionDescription(SessionDescription.Type.OFFER, sig.getString("sdp")));
        pc.createAnswer(so, new MediaConstraints());
        // The first poll takes the answer from onCreateSuccess and sets it as local description.
        pc.setLocalDescription(so, (SessionDescription) got.poll(5, TimeUnit.SECONDS));
        // Waits for ICE gathering to complete before the local description is read for the answer.
        got.poll(5, TimeUnit.SECONDS);
        // The answer packet uses kind byte 7 as given. It carries t=rtc, o=answer, the echoed s
        // and ben's full sdp.
        byte[] ans = packet(ben.getPrivate(), benPub, (byte) 7, new JSONObject().put("t", "rtc")
                .put("o", "answer").put("s", sig.getString("s")).put("sdp", pc.getLocalDescription().description).toString().getBytes(UTF_8));
        int code = status(b, "POST", "/relay?live=1&to=" + me.id, ans);
        // A 409 is retried every 200 ms, at most 30 more times, about six seconds. Any other code
        // ends the loop and must be 200.
        for (int i = 0; code == 409 && i < 30; i++, Thread.sleep(200)) code = status(b, "POST", "/relay?live=1&to=" + me.id, ans);
        assertEquals(200, code);

        // Kopf, Häppchen, dann «ok»: das ganze Paket kam über die Leitung.
        JSONObject head = new JSONObject(text((DataChannel.Buffer) got.poll(10, TimeUnit.SECONDS)));
        ByteArrayOutputStream pkt = new ByteArrayOutputStream();
        while (pkt.size() < head.getInt("n")) pkt.write(bytes((DataChannel.Buffer) got.poll(5, TimeUnit.SECONDS)));
        // After the ok the wait below expects the pending list for ben to become empty.
        dc[0].send(new DataChannel.Buffer(ByteBuffer.wrap(("{\"ok\":" + head.getInt("h") + "}").getBytes(UTF_8)), false));
        // The reassembled packet must have 2 as its second byte and unseal to exactly the photo
        // bytes.
        assertEquals(2, pkt.toByteArray()[1]);
        assertArrayEquals(photo, unseal(key, benId, pkt.toByteArray()));
        until(() -> st.pendingMsgs(benId).isEmpty());
        net.stop();
        pc.dispose();
    }

    /**
     * Runs without a server. A text pending for two minutes gets wrapped into a relay envelope for
     * ben by the BLE tick. A foreign envelope handed over by carl is kept but not offered back to
     * carl, and an envelope sealed to the own key is opened into the chat with ben.
     */
    @Test public void relayWrapsOwnMailCarriesForeignAndOpensMine() throws Exception {
        Identity me = anna();
        KeyPair ben = Crypto.generate(), dora = Crypto.generate();
        String benId = peer(ben, "Ben", 0), carlId = peer(Crypto.generate(), "Carl", 0);
        // Annas Text an Ben wartet seit zwei Minuten; ohne Server packt der BLE-Takt ihn für Weiterträger ein.
        st.addMsg(new Msg(benId, hex(), true, "Hallo Ben", System.currentTimeMillis() - 120_000, Msg.PENDING));
        BleEngine.get(app).start();
        // The first count reaching 1 marks the own wrapped envelope.
        until(() -> Relay.counts(app)[0] == 1);
        byte[] key = Crypto.sessionKey(ben.getPrivate(), me.pub);
        // Takes the first envelope offered for carl to carry. unwrap opens it with ben's private
        // key and the own public key, and the inner packet unseals to the text.
        byte[] own = unwrap(ben.getPrivate(), me.pub, Relay.forNeighbor(app, carlId).values().iterator().next());
        assertEquals("Hallo Ben", new String(unseal(key, benId, own), UTF_8));

        // Carl reicht einen Umschlag von Ben an Dora weiter: Anna trägt ihn, gibt ihn aber Carl nicht zurück.
        assertTrue(Relay.accept(app, carlId, envelope(ben.getPrivate(), Crypto.rawPub(dora.getPublic()), Crypto.random(100))));
        until(() -> Relay.counts(app)[1] == 1);
        // carl still gets only the own envelope, since the foreign one came from him. dora gets
        // two.
        assertEquals(1, Relay.forNeighbor(app, carlId).size());
        assertEquals(2, Relay.forNeighbor(app, id(dora)).size());

        // Bens Umschlag an Anna, über Carl: Anna öffnet ihn, der Text landet im Chat mit Ben.
        Relay.accept(app, carlId, envelope(ben.getPrivate(), me.pub, packet(ben.getPrivate(), Crypto.rawPub(ben.getPublic()),
                Proto.KIND_TEXT, "Über Carl".getBytes(UTF_8))));
        until(() -> st.messages(benId).stream().anyMatch(m -> !m.out && "Über Carl".equals(m.text)));
        BleEngine.get(app).stop();
    }

    @Test public void bleAdvertisesFindsContactDeliversAndServesGatt() throws Exception {
        Identity me = anna();
        KeyPair ben = Crypto.generate();
        byte[] benPub = Crypto.rawPub(ben.getPublic());
        String benId = peer(ben, "Ben", 0);
        BluetoothGattServer server = bleUp();
        BluetoothGattServerCallback gatt = shadowOf(server).getGattServerCallback();
        // Das System meldet den Dienst angelegt: die App wirbt mit ihrem AdvTag, den ein Kontakt auflöst.
        gatt.onServiceAdded(BluetoothGatt.GATT_SUCCESS, null);
        ShadowBluetoothLeAdvertiser adv = shadowOf(adapter().getBluetoothLeAdvertiser());
        until(() -> adv.getLastAdvertisingData() != null);
        // A resolver set up as ben reads the advertised service data at the current time, against
        // a contact list holding only the own id and key. The hit must name the own id and the
        // current rev.
        AdvTag.Hit hit = new AdvTag.Resolver(benId, benPub).resolve(adv.getLastAdvertisingData().getServiceData().get(Proto.ADV_UUID),
                System.currentTimeMillis(), () -> List.of(Map.entry(me.id, me.pub)));
        assertEquals(me.id, hit.id);
        assertEquals(me.rev(), hit.rev);

        // Bens Werbung im Scan: die App erkennt den Kontakt an seinem Tag, verbindet sich mit seinem
        // GATT-Server (der Test spielt Bens Gerät) und schreibt ihm die wartende Nachricht.
        Msg wait = new Msg(benId, hex(), true, "Bis gleich", System.currentTimeMillis(), Msg.PENDING);
        st.addMsg(wait);
        BluetoothDevice dev = adapter().getRemoteDevice("00:11:22:33:44:55");
        BluetoothGattService svc = new BluetoothGattService(Proto.SVC, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID u : new UUID[]{Proto.CH_REQ, Proto.CH_DATA, Proto.CH_INBOX}) svc.addCharacteristic(new BluetoothGattCharacteristic(u,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_READ, 0));
        BluetoothGatt[] client = new BluetoothGatt[1];
        // Plays ben's device. On connect it adds a service with REQ, DATA and INBOX
        // characteristics, each readable and writable, keeps the BluetoothGatt in client and
        // connects it.
        shadowOf(dev).setGattConnectionInterceptor(g -> { shadowOf(client[0] = g).addDiscoverableService(svc); g.connect(); });
        // Feeds a scan of dev advertising ben's key and stored rev at an RSSI of -70.
        advertise(dev, benPub, st.peer(benId).rev, -70);
        // Waits until ben counts as live and the pending message is SENT.
        until(() -> BleEngine.get(app).isLive(benId) && st.byUid(benId, wait.uid).state == Msg.SENT);
        byte[] key = Crypto.sessionKey(ben.getPrivate(), me.pub);
        // The latest bytes written to ben's GATT must unseal with ben's session key to the pending
        // text.
        assertEquals("Bis gleich", new String(unseal(key, benId, shadowOf(client[0]).getLatestWrittenBytes()), UTF_8));

        // Ben schreibt ins Postfach und liest Annas Profil über den GATT-Server.
        gatt.onCharacteristicWriteRequest(dev, 1, ch(Proto.CH_INBOX), false, false, 0, packet(ben.getPrivate(), benPub,
                Proto.KIND_TEXT, "Hallo per Funk".getBytes(UTF_8)));
        assertTrue(st.messages(benId).stream().anyMatch(m -> !m.out && "Hallo per Funk".equals(m.text)));
        // Raises the MTU to 517, writes a three-byte request to REQ, then reads DATA. The last
        // response carries two bytes before a JSON whose k is the own public key in base64.
        gatt.onMtuChanged(dev, 517);
        gatt.onCharacteristicWriteRequest(dev, 2, ch(Proto.CH_REQ), false, false, 0, new byte[3]);
        gatt.onCharacteristicReadRequest(dev, 3, 0, ch(Proto.CH_DATA));
        List<byte[]> rs = shadowOf(server).getResponses();
        byte[] r = rs.get(rs.size() - 1);
        assertEquals(Identity.b64(me.pub), new JSONObject(new String(r, 2, r.length - 2, UTF_8)).getString("k"));
        BleEngine.get(app).stop();
    }

    @Test public void hotspotOfferOverBleJoinsAndDialsTheOfferedPort() throws Exception {
        Identity me = anna();
        me.setFlag(WifiMesh.FLAG, true);
        shadowOf(app).grantPermissions(Manifest.permission.NEARBY_WIFI_DEVICES);
        KeyPair ben = Crypto.generate();
        byte[] benPub = Crypto.rawPub(ben.getPublic());
        peer(ben, "Ben", 0);
        BluetoothGattServerCallback gatt = shadowOf(bleUp()).getGattServerCallback();
        // Ben hat einen Hotspot aufgezogen und schreibt das versiegelte Angebot per BLE.
        ServerSocket hs = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        byte[] offer = Crypto.seal(Crypto.sessionKey(ben.getPrivate(), me.pub), (Brand.salt("rangr-hs:") + me.id).getBytes(UTF_8),
                new JSONObject().put("s", "DIRECT-Ben").put("a", "WPA").put("p", "geheim123").put("o", hs.getLocalPort())
                        .put("t", System.currentTimeMillis()).toString().getBytes(UTF_8));
        gatt.onCharacteristicWriteRequest(adapter().getRemoteDevice("00:11:22:33:44:55"), 1, ch(Proto.CH_INBOX), false, false, 0,
                Crypto.concat(new byte[]{1, HotspotLink.KIND}, benPub, offer));
        // Anna fragt das WLAN an; das System meldet es verfügbar, mit Ben als DHCP-Server.
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // Waits until the app has registered a network callback for its request.
        until(() -> !shadowOf(cm).getNetworkCallbacks().isEmpty());
        Network net = ShadowNetwork.newInstance(42);
        LinkProperties lp = new LinkProperties();
        // The DHCP server address is loopback, where hs listens on the offered port.
        lp.setDhcpServerAddress((Inet4Address) InetAddress.getByName("127.0.0.1"));
        shadowOf(cm).setLinkProperties(net, lp);
        shadowOf(cm).getNetworkCallbacks().iterator().next().onAvailable(net);
        // Makes accept fail after 10 s instead of hanging if the app never dials.
        hs.setSoTimeout(10_000);
        // The try closes both the server socket and the accepted socket.
        try (hs; Socket s = hs.accept()) {
            // The 32-byte hello is a 16-byte nonce followed by 16 bytes. Those must equal the
            // first 16 bytes of an HMAC over "t" and that nonce, keyed from the own public key.
            byte[] hello = new DataInputStream(s.getInputStream()).readNBytes(32);
            assertArrayEquals(Arrays.copyOf(LanAuth.hmac(LanAuth.tagKey(me.pub), "t".getBytes(UTF_8), Arrays.copyOf(hello, 16)), 16),
                    Arrays.copyOfRange(hello, 16, 32));
        }
        BleEngine.get(app).stop();
    }

    /**
     * Gives the Aware shadow a session plus a publish and a subscribe session, switches the mesh
     * on and waits until both private session fields are set. No peer has been found yet, so
     * activeNeighbors is 0.
     */
    @Test public void wifiAwareSwitchAttachesPublishesAndSubscribes() throws Exception {
        anna();
        shadowOf(app).grantPermissions(Manifest.permission.NEARBY_WIFI_DEVICES);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WIFI_AWARE, true);
        WifiAwareManager wam = app.getSystemService(WifiAwareManager.class);
        ShadowWifiAwareManager sw = shadowOf(wam);
        sw.setAvailable(true);
        sw.setWifiAwareSession(ShadowWifiAwareManager.newWifiAwareSession(wam, new Binder(), 1));
        sw.setDiscoverySessionToPublish(ShadowWifiAwareManager.newPublishDiscoverySession(wam, 1, 1));
        sw.setDiscoverySessionToSubscribe(ShadowWifiAwareManager.newSubscribeDiscoverySession(wam, 1, 2));
        WifiMesh mesh = WifiMesh.get(app);
        WifiMesh.setSwitchedOn(app, true);
        until(() -> field(mesh, "pub") != null && field(mesh, "sub") != null);
        assertEquals(0, mesh.activeNeighbors());
        mesh.stop();
    }

    @Test public void lanMeshRegistersTaggedNameAndRecognisesContact() throws Exception {
        Identity me = anna();
        KeyPair ben = Crypto.generate();
        String benId = peer(ben, "Ben", 0);
        LanMesh lan = LanMesh.get(app);
        // Switching the Wi-Fi mesh on must also start LAN discovery for LanMesh.TYPE.
        WifiMesh.setSwitchedOn(app, true);
        NsdManager nsd = app.getSystemService(NsdManager.class);
        until(() -> shadowOf(nsd).getDiscoveryListeners(LanMesh.TYPE) != null);
        // Der angemeldete Name trägt Annas Tag: ein Kontakt erkennt sie daran.
        String mine = (String) field(lan, "myName");
        // The first 16 hex chars of the registered name are its random part. Recomputing the tag
        // from them with the own key must give the whole name back.
        assertEquals(lanName(me.pub, Crypto.unhex(mine.substring(0, 16))), mine);
        // Bens Dienst im Netz: die App ordnet ihn dem Kontakt zu.
        NsdServiceInfo si = new NsdServiceInfo();
        si.setServiceName(lanName(Crypto.rawPub(ben.getPublic()), Crypto.random(8)));
        si.setServiceType(LanMesh.TYPE);
        // Reports ben's tagged service as found; the app must then map it to benId.
        shadowOf(nsd).getDiscoveryListeners(LanMesh.TYPE).get(0).onServiceFound(si);
        until(() -> lan.has(benId));
        lan.stop();
    }

    // ---- Helfer ----

    /** NSD-Name wie auf einem anderen Gerät: Zufallsteil und HMAC-Tag aus dem Schlüssel. */
    private static String lanName(byte[] pub, byte[] r8) {
        // Eight random bytes as 16 hex chars, then the first 8 bytes of an HMAC over them under a
        // key from pub as 16 more, 32 chars in all.
        return Crypto.hex(r8) + Crypto.hex(Arrays.copyOf(LanAuth.hmac(LanAuth.tagKey(pub), r8), 8));
    }

    /** Bluetooth an und erlaubt, BleEngine gestartet: zurück ihr GATT-Server, an dem der Test das System spielt. */
    private BluetoothGattServer bleUp() throws Exception {
        // Grants the three Bluetooth permissions, turns the adapter on and starts BleEngine. It
        // returns once the engine runs and has a GATT server.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE,
                Manifest.permission.BLUETOOTH_CONNECT);
        bluetooth(true);
        BleEngine ble = BleEngine.get(app);
        ble.start();
        until(() -> ble.state() == BleEngine.ST_RUNNING && field(ble, "server") != null);
        return (BluetoothGattServer) field(ble, "server");
    }

    /**
     * A bare characteristic with just the UUID, no properties or permissions.
     */
    private static BluetoothGattCharacteristic ch(UUID u) { return new BluetoothGattCharacteristic(u, 0, 0); }

    /** Umschlag zum Weitertragen, wie ihn ein anderes Gerät packt: von {@code from} an {@code to}. */
    private static byte[] envelope(PrivateKey from, byte[] to, byte[] inner) throws Exception {
        // The layout is a 31-byte header, then the ciphertext. The header holds byte 1,
        // Relay.KIND, a 0 byte, the 4-byte expiry, the 12-byte nonce and 12 bytes of an HMAC of
        // the nonce under the first relay key, so 1+1+1+4+12+12 = 31.
        byte[][] k = relayKeys(from, to);
        byte[] nonce = Crypto.random(12);
        // The expiry is in minutes, an hour ahead. For example, 1 000 000 000 000 ms plus 3 600
        // 000 gives 1 000 003 600 000 ms, and divided by 60 000 that is 16 666 726, well within an
        // int.
        int exp = (int) ((System.currentTimeMillis() + 3_600_000L) / 60_000L);
        // AES-GCM under the second key appends a 16-byte tag, so ct is 16 bytes longer than inner.
        byte[] ct = gcm(Cipher.ENCRYPT_MODE, k[1], nonce, exp).doFinal(inner);
        return ByteBuffer.allocate(31 + ct.length).put((byte) 1).put(Relay.KIND).put((byte) 0).putInt(exp)
                .put(nonce).put(Arrays.copyOf(AdvTag.hmac(k[0], nonce), 12)).put(ct).array();
    }

    private static byte[] unwrap(PrivateKey own, byte[] from, byte[] env) throws Exception {
        // Takes the nonce from bytes 7 to 18 and the expiry from bytes 3 to 6, then decrypts from
        // byte 31 on, all per the envelope layout.
        return gcm(Cipher.DECRYPT_MODE, relayKeys(own, from)[1], Arrays.copyOfRange(env, 7, 19), ByteBuffer.wrap(env, 3, 4).getInt())
                .doFinal(env, 31, env.length - 31);
    }

    private static Cipher gcm(int mode, byte[] key, byte[] nonce, int exp) throws Exception {
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
        // The associated data is 6 bytes: byte 1, Relay.KIND and the expiry. A changed expiry in
        // the header therefore fails decryption, while the 0 byte at offset 2 is not covered.
        c.updateAAD(ByteBuffer.allocate(6).put((byte) 1).put(Relay.KIND).putInt(exp).array());
        return c;
    }

    private static byte[][] relayKeys(PrivateKey own, byte[] peer) throws Exception {
        // base is SHA-256 over a fixed label followed by the session key. The two 32-byte keys are
        // SHA-256 of base plus 1 for the nonce tag and of base plus 2 for AES-GCM, so the cipher
        // runs as AES-256.
        byte[] base = Crypto.sha256(Crypto.concat("rangr-relay-v1".getBytes(UTF_8), Crypto.sessionKey(own, peer)));
        return new byte[][]{Crypto.sha256(Crypto.concat(base, new byte[]{1})), Crypto.sha256(Crypto.concat(base, new byte[]{2}))};
    }

    /** Ein JPEG aus Rauschen, Kantenlänge n. */
    private static byte[] jpeg(int n) throws Exception {
        BufferedImage img = new BufferedImage(n, n, BufferedImage.TYPE_INT_RGB);
        // A random colour per pixel leaves JPEG little to compress, so the file grows with n×n.
        for (int i = 0; i < n * n; i++) img.setRGB(i % n, i / n, (int) (Math.random() * 0xFFFFFF));
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", o);
        return o.toByteArray();
    }

    /** Ein Beobachter, dessen Rückrufe mit Namen und Argumenten an f gehen. */
    private static <T> T hook(Class<T> c, BiConsumer<String, Object[]> f) {
        // Each call, whatever the method, goes to f with its name and arguments, and null is
        // returned.
        return c.cast(Proxy.newProxyInstance(c.getClassLoader(), new Class<?>[]{c}, (p, m, a) -> { f.accept(m.getName(), a); return null; }));
    }

    private static byte[] bytes(DataChannel.Buffer b) {
        // Drains the remaining bytes and moves the buffer's position to its end, so a second call
        // on the same buffer yields an empty array.
        byte[] a = new byte[b.data.remaining()];
        b.data.get(a);
        return a;
    }

    private static String text(DataChannel.Buffer b) { return new String(bytes(b), UTF_8); }
}
