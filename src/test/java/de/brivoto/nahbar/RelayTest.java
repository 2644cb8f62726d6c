package de.brivoto.nahbar;

import static java.nio.charset.StandardCharsets.UTF_8;
import static de.brivoto.nahbar.Kit.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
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
    @Test public void textGoesThroughRelayAndInboxBothWays() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        Identity me = anna();

        // Ben: Schlüsselpaar, Anmeldung mit signierter Nonce, Profil hoch.
        Acct ben = Acct.other("Ben", new JSONObject());

        // Anna öffnet Bens Profil, geht online und schreibt ihm.
        NetEngine net = NetEngine.get(c);
        assertEquals("Ben", net.loadPeer(ben.id).name);
        online();
        BleEngine.get(c).send(ben.id, "Hallo Ben");
        byte[] pkt = null;
        for (int i = 0; pkt == null && i < 10; i++) {
            JSONArray msgs = ben.json("GET", "/inbox?wait=3", null).getJSONArray("msgs");
            if (msgs.length() > 0) pkt = Identity.unb64(msgs.getJSONObject(0).getString("p"));
        }
        assertNotNull(pkt);
        assertEquals("Hallo Ben", new String(unseal(Crypto.sessionKey(ben.priv, me.pub), ben.id, pkt), UTF_8));

        // Ben antwortet; Annas Inbox legt die Nachricht ab.
        ben.send("Hallo Anna");
        until(() -> Store.get(c).messages(ben.id).stream().anyMatch(m -> !m.out));
        net.stop();
        String got = null;
        for (Msg m : Store.get(c).messages(ben.id)) if (!m.out) got = m.text;
        assertEquals("Hallo Anna", got);
    }
}
