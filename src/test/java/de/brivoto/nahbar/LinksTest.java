package de.brivoto.nahbar;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Die lokale Link-Prüfung, wie Nachrichten und der Öffnen-Dialog sie über Links.risk holen. */
@RunWith(RobolectricTestRunner.class)
public class LinksTest {

    @Test public void riskLevels() {
        assertEquals(0, Links.risk(null, "https://example.com/a").level);
        // Ohne Schema gilt https, nicht http.
        assertEquals(0, Links.risk(null, "www.example.de").level);
        assertEquals(2, Links.risk(null, "https://10.0.0.1/login").level);
        LinkRisk.Result creds = Links.risk(null, "https://paypal.com@evil.example/x");
        assertEquals(2, creds.level);
        assertEquals("evil.example", creds.host);
        assertEquals(3, Links.risk(null, "javascript:alert(1)").level);
    }
}
