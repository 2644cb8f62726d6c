package de.brivoto.nahbar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.content.Context;
import java.io.File;
import java.nio.file.Files;
import javax.crypto.AEADBadTagException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Der Tresor verschlüsselt mit dem Schlüssel aus dem Keystore; nach wipe ist nichts mehr zu öffnen. */
@RunWith(RobolectricTestRunner.class)
public class VaultTest {

    @Test public void savesEncryptedReadsBackAndWipeDropsTheKey() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        byte[] plain = "Bild vom Badesee".getBytes("UTF-8");
        String name = Vault.save(c, plain);
        assertArrayEquals(plain, Vault.load(c, name));
        File f = new File(new File(c.getFilesDir(), "tresor"), name);
        byte[] enc = Files.readAllBytes(f.toPath());
        assertFalse(new String(enc, "ISO-8859-1").contains("Badesee"));

        // Die alte Datei zurückgelegt: mit dem neuen Schlüssel nicht zu öffnen.
        Vault.wipe(c);
        Files.write(f.toPath(), enc);
        try {
            Vault.load(c, name);
            fail("nach wipe lesbar");
        } catch (AEADBadTagException expected) {}
        assertArrayEquals(plain, Vault.load(c, Vault.save(c, plain)));
    }
}
