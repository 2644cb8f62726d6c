package de.brivoto.nahbar;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Collections;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Verschlüsselt Werte für die lokale Speicherung.
 *
 *   1. Der AES-256/GCM-Generalschlüssel liegt im AndroidKeyStore, wo möglich
 *      mit StrongBox, sonst im TEE.
 *   2. Damit ist der eigentliche Datenschlüssel verschlüsselt in den
 *      SharedPreferences abgelegt. Entpackt wird er im Speicher gehalten und
 *      für alle Werte benutzt.
 */
final class Sec {

    private static final String TAG = "Rangr";
    private static final String PREFS = "sec";

    /** Alias des Generalschlüssels im Keystore. */
    static final String MK = "rangr_mk";

    /** Unter diesem Namen liegt der verschlüsselte Datenschlüssel. */
    private static final String dataKeyPref = "dk";

    /** Kennzeichnung verschlüsselter Werte, direkt in die Daten geschrieben. */
    private static final String prefix = "e1:";

    /** Zusatzdaten (AAD) beim Verschlüsseln des Datenschlüssels. */
    private static final byte[] dataKeyAad = "rangr-dk-v1".getBytes(StandardCharsets.US_ASCII);

    private static volatile Context app;
    private static final SecureRandom random = new SecureRandom();

    /** Der entpackte Datenschlüssel, sobald er einmal gelesen oder angelegt ist. */
    private static volatile SecretKey dataKey;

    private Sec() { }

    static void init(Context c) {
        if (app == null && c != null) app = c.getApplicationContext();
    }

    // ---- Schlüssel im Keystore ----

    private static KeyStore keyStore() throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        return ks;
    }

    /** Holt den Generalschlüssel. Legt ihn an, wenn er fehlt und angelegt werden
     *  darf.
     *
     *  null heißt: Schlüssel nicht vorhanden und nicht angelegt. */
    private static SecretKey master(boolean createIfNeeded) throws Exception {
        KeyStore ks = keyStore();
        if (ks.containsAlias(MK)) {
            return ((KeyStore.SecretKeyEntry) ks.getEntry(MK, null)).getSecretKey();
        }
        if (!createIfNeeded) return null;
        // StrongBox, wenn vorhanden. Fehlt er, genügt der TEE im normalen Keystore.
        if (Build.VERSION.SDK_INT >= 28) {
            try { return gen(true); } catch (Exception ex) { Log.i(TAG, "Kein StrongBox, Schlüssel im TEE: " + ex); }
        }
        return gen(false);
    }

    private static SecretKey gen(boolean strongBox) throws Exception {
        KeyGenParameterSpec.Builder b = new KeyGenParameterSpec.Builder(MK,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256);
        if (strongBox && Build.VERSION.SDK_INT >= 28) b.setIsStrongBoxBacked(true);
        KeyGenerator kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        kg.init(b.build());
        return kg.generateKey();
    }

    // ---- Datenschlüssel ----

    private static synchronized SecretKey getDataKey() throws Exception {
        SecretKey cached = Sec.dataKey;
        if (cached != null) return cached;
        // init must be called before the first enc or dec. Only the application context is kept,
        // so no Activity is held.
        if (app == null) throw new IllegalStateException("Sec.init fehlt");
        SharedPreferences p = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);

        Exception last = null;
        String stored = p.getString(dataKeyPref, null);
        if (stored != null) {
            // Der bestehende Datenschlüssel bekommt mehrere kurze Anläufe. Ist der
            // Generalschlüssel da, darf ein Fehler beim Entpacken ihn nicht gegen
            // einen neuen ersetzen.
            int attempt = 0;
            boolean masterFound = false;
            while (attempt < 3) {
                try {
                    SecretKey sk = master(false);
                    if (sk != null) {
                        masterFound = true;
                        byte[] existing = Base64.decode(stored, Base64.NO_WRAP);
                        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
                        // The stored blob is a 12-byte IV followed by the ciphertext with its
                        // 128-bit tag. The AAD must match the value used when the blob was
                        // written.
                        c.init(Cipher.DECRYPT_MODE, sk, new GCMParameterSpec(128, existing, 0, 12));
                        c.updateAAD(dataKeyAad);
                        Sec.dataKey = new SecretKeySpec(c.doFinal(existing, 12, existing.length - 12), "AES");
                        return Sec.dataKey;
                    }
                } catch (Exception e) {
                    last = e;
                    Log.w(TAG, "Datenschlüssel nicht entpackt: " + e);
                    try {
                        Thread.sleep(150L);
                        attempt++;
                        continue;
                    } catch (InterruptedException ignored) { }
                }
                break;
            }
            // The master key exists but could not unwrap the data key. Throwing keeps the stored
            // key instead of overwriting it, so the data stays readable on a later try.
            if (masterFound) {
                throw new IllegalStateException("Datenschlüssel gerade nicht lesbar",
                    last);
            }
        }

        byte[] raw = new byte[32];
        random.nextBytes(raw);
        SecretKey master = master(true);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, master);
        c.updateAAD(dataKeyAad);
        // The keystore picks the IV for this master key. The unwrap path reads the first 12 bytes
        // as the IV, so the blob must start with it.
        byte[] blob = Crypto.concat(new byte[][]{ c.getIV(), c.doFinal(raw) });
        // commit writes synchronously, so the new wrapped key is on disk before any value is
        // encrypted with it.
        p.edit().putString(dataKeyPref, Base64.encodeToString(blob, Base64.NO_WRAP)).commit();
        Sec.dataKey = new SecretKeySpec(raw, "AES");
        return Sec.dataKey;
    }

    // ---- Klartext ----

    /** Verschlüsselt einen Wert für die Speicherung. Bei einem Fehler wird
     *  geworfen: Der Wert darf dann nicht im Klartext landen. */
    static String enc(String value) {
        // null and "" are returned unencrypted. dec passes them through because they lack the
        // prefix.
        if (value == null || value.isEmpty()) return value;
        try {
            byte[] iv = new byte[12];
            random.nextBytes(iv);
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, getDataKey(), new GCMParameterSpec(128, iv));
            byte[] body = c.doFinal(value.getBytes(StandardCharsets.UTF_8));
            // Layout is "e1:" + Base64(iv[12] ‖ ciphertext ‖ tag[16]). For example, "hi" gives 12
            // + 2 + 16 = 30 bytes, which is 40 Base64 characters, so 43 characters in all.
            return prefix + Base64.encodeToString(Crypto.concat(new byte[][]{iv, body}),
                Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException("Verschlüsseln fehlgeschlagen", e);
        }
    }

    /** Öffnet einen verschlüsselten Wert. null heißt: Wert nicht zu öffnen.
     *  Ist der Datenschlüssel gerade nicht verfügbar, wird geworfen. */
    private static String open(String stored) {
        SecretKey dk;
        try {
            dk = getDataKey();
        } catch (Exception e) {
            throw new IllegalStateException("Gerätespeicher gerade nicht lesbar", e);
        }
        try {
            byte[] blob = Base64.decode(stored.substring(prefix.length()), Base64.NO_WRAP);
            // 28 bytes is the smallest valid blob, an IV plus a tag. Anything shorter counts as
            // unreadable and returns null, not an exception.
            if (blob.length < 12 + 16) return null;
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.DECRYPT_MODE, dk, new GCMParameterSpec(128, blob, 0, 12));
            return new String(c.doFinal(blob, 12, blob.length - 12), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /** Liest einen Wert. Endgültig unlesbar heißt hier 'leer', nicht Exception.
     *  Vorübergehend nicht lesbar wirft. */
    static String dec(String value) {
        if (value == null || !value.startsWith(prefix)) return value;
        String clear = open(value);
        // Values without the prefix are returned as they are. Prefixed values that cannot be
        // opened become "", while a missing data key still throws from open.
        return clear != null ? clear : "";
    }

    /** Prüft, ob ein String verschlüsselt und noch zu öffnen ist. */
    static boolean isEnc(String value) {
        // Can throw through open when the data key is not available at the moment.
        return value != null && value.startsWith(prefix) && open(value) != null;
    }

    /** Löscht alle Schlüssel im Keystore, einschließlich des Generalschlüssels,
     *  damit Gespeichertes nicht mehr zu öffnen ist. */
    static synchronized void destroyKeys() {
        // The cache is cleared first. The next getDataKey finds no master key and creates a fresh
        // data key, so earlier values then decode to "".
        dataKey = null;
        try {
            KeyStore ks = keyStore();
            for (String a : Collections.list(ks.aliases())) {
                try { ks.deleteEntry(a); } catch (Exception e) {
                Log.w(TAG, "Schlüssel " + a + " nicht gelöscht: " + e); }
            }
            if (ks.containsAlias(MK)) ks.deleteEntry(MK);
        } catch (Exception e) {
            Log.w(TAG, "Keystore nicht geleert: " + e);
        }
    }
}
