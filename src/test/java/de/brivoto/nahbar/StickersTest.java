/*
 * Feeds two sealed sticker packets from one freshly generated key pair through Inbox.handle and
 * checks the stored chat. A known sticker id is kept and previews with its emoji. An unknown id is
 * stored as "?" and previews like Stickers.preview("?").
 */
package de.brivoto.nahbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Eingehende Sticker über Inbox: bekannte IDs bleiben, unbekannte werden zu "?". */
@RunWith(RobolectricTestRunner.class)
public class StickersTest {

    @Test public void incomingStickers() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        Identity me = Identity.get(c);
        KeyPair other = Crypto.generate();
        byte[] pub = Crypto.rawPub(other.getPublic());
        byte[] key = Crypto.sessionKey(other.getPrivate(), me.pub);
        String from = null;
        // Both packets come from the same sender key, so from ends as the chat id returned for the
        // last one, the one whose messages are read.
        for (String[] s : new String[][]{{"0000000000000001", "nt_1f308"}, {"0000000000000002", "baer_nope"}})
            from = Inbox.handle(c, Proto.packet(pub, key, me.id, s[0], Proto.KIND_STICKER,
                    s[1].getBytes(StandardCharsets.UTF_8)));
        List<Msg> got = Store.get(c).messages(from);
        assertEquals(2, got.size());
        assertEquals("nt_1f308", got.get(0).text);
        assertTrue(got.get(0).preview().startsWith("🌈"));
        assertEquals("?", got.get(1).text);
        assertEquals(Stickers.preview("?"), got.get(1).preview());
    }
}
