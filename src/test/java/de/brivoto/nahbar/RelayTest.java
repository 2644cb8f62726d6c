package de.brivoto.nahbar;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyPair;
import java.security.Signature;
import java.util.ArrayList;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Zwei Konten schreiben sich über den Server (/relay, /inbox): die App mit ihrer Anmeldung,
 * Outbox und Inbox; das Gegenüber mit eigenem Schlüssel direkt über HTTP.
 */
@RunWith(RobolectricTestRunner.class)
public class RelayTest {
    private String token;

    @Test public void textGoesThroughRelayAndInboxBothWays() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        Identity me = Identity.get(c);
        me.save("Anna", 30, "", new ArrayList<>(), "{}", null, false);

        // Ben: Schlüsselpaar, Anmeldung mit signierter Nonce, Profil hoch.
        KeyPair kp = Crypto.generate();
        byte[] pub = Crypto.rawPub(kp.getPublic());
        String ben = Crypto.hex(Crypto.nodeId(pub));
        String nonce = json(call("POST", "/hello", "{}".getBytes(UTF_8))).getString("nonce");
        Signature sg = Signature.getInstance("SHA256withECDSA");
        sg.initSign(kp.getPrivate());
        sg.update(("nahbar-login-v1:" + nonce).getBytes(UTF_8));
        token = json(call("POST", "/login", new JSONObject().put("pub", Identity.b64(pub)).put("nonce", nonce)
                .put("sig", Identity.b64(sg.sign())).put("dev", "00000000000000be").put("dk", "a").put("bh", "")
                .toString().getBytes(UTF_8))).getString("token");
        call("PUT", "/me", new JSONObject().put("visible", true).put("profile", new JSONObject().put("v", 1)
                .put("n", "Ben").put("a", 33).put("c", System.currentTimeMillis() - 86_400_000L).put("r", 1))
                .toString().getBytes(UTF_8));

        // Anna öffnet Bens Profil, geht online und schreibt ihm.
        NetEngine net = NetEngine.get(c);
        assertEquals("Ben", net.loadPeer(ben).name);
        net.start();
        for (int i = 0; i < 200 && net.status() != NetEngine.NS_OK; i++) Thread.sleep(100);
        assertEquals(NetEngine.NS_OK, net.status());
        BleEngine.get(c).send(ben, "Hallo Ben");
        byte[] pkt = null;
        for (int i = 0; pkt == null && i < 10; i++) {
            JSONArray msgs = json(call("GET", "/inbox?wait=3", null)).getJSONArray("msgs");
            if (msgs.length() > 0) pkt = Identity.unb64(msgs.getJSONObject(0).getString("p"));
        }
        assertNotNull(pkt);
        byte[] key = Crypto.sessionKey(kp.getPrivate(), me.pub);
        byte[] inner = Crypto.open(key, Proto.aad(ben), pkt, 67, pkt.length - 67);
        assertEquals("Hallo Ben", new String(inner, 8, inner.length - 8, UTF_8));

        // Ben antwortet; Annas Inbox legt die Nachricht ab.
        call("POST", "/relay?to=" + me.id, Proto.packet(pub, key, me.id, Crypto.hex(Crypto.random(8)),
                Proto.KIND_TEXT, "Hallo Anna".getBytes(UTF_8)));
        String got = null;
        for (int i = 0; got == null && i < 100; i++) {
            Thread.sleep(100);
            for (Msg m : Store.get(c).messages(ben)) if (!m.out) got = m.text;
        }
        net.stop();
        assertEquals("Hallo Anna", got);
    }

    private static JSONObject json(byte[] b) throws Exception { return new JSONObject(new String(b, UTF_8)); }

    private byte[] call(String method, String path, byte[] body) throws Exception {
        HttpURLConnection h = (HttpURLConnection) new URL(Brand.API + path).openConnection();
        h.setRequestMethod(method);
        if (token != null) h.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) {
            h.setDoOutput(true);
            h.getOutputStream().write(body);
        }
        assertEquals(path, 200, h.getResponseCode());
        try (InputStream in = h.getInputStream()) { return in.readAllBytes(); }
    }
}
