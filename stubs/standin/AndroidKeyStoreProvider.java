// Stand-in für den Schlüsselspeicher des Geräts: den JCA-Provider "AndroidKeyStore" von Android
// (KeyStore und AES-KeyGenerator mit KeyGenParameterSpec). Die Schlüssel liegen nur im Speicher
// dieser JVM. Angemeldet wird er vom Wirt (Tests, Start), nicht von der App.
package standin;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStoreProvider extends Provider {

    /** Die Schlüssel nach Alias, einer je Alias, für die ganze JVM. */
    static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

    public AndroidKeyStoreProvider() {
        super("AndroidKeyStore", "1.0", "Schlüsselspeicher im Speicher (Stand-in)");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", Gen.class.getName());
    }

    /** Erzeugt einen AES-Schlüssel und legt ihn unter dem Alias der Spec ab. */
    public static final class Gen extends KeyGeneratorSpi {
        private String alias;
        private int bits;

        @Override protected void engineInit(AlgorithmParameterSpec p, SecureRandom r)
                throws InvalidAlgorithmParameterException {
            if (!(p instanceof KeyGenParameterSpec))
                throw new InvalidAlgorithmParameterException("KeyGenParameterSpec nötig");
            KeyGenParameterSpec s = (KeyGenParameterSpec) p;
            // Only the alias and key size are read from the spec; the purposes, block modes,
            // paddings and user-authentication requirements that Android enforces when the key is
            // used are ignored here.
            alias = s.getKeystoreAlias();
            // Ohne setKeySize nimmt der Keystore 128 Bit.
            bits = s.getKeySize() > 0 ? s.getKeySize() : 128;
        }

        @Override protected void engineInit(SecureRandom r) {
            throw new UnsupportedOperationException("KeyGenParameterSpec nötig");
        }

        @Override protected void engineInit(int size, SecureRandom r) {
            throw new UnsupportedOperationException("KeyGenParameterSpec nötig");
        }

        @Override protected SecretKey engineGenerateKey() {
            if (alias == null) throw new IllegalStateException("nicht initialisiert");
            byte[] k = new byte[bits / 8];
            new SecureRandom().nextBytes(k);
            // The key bytes can be read through getEncoded here; keys in Android's keystore cannot
            // be exported, and getEncoded returns null for them.
            SecretKey key = new SecretKeySpec(k, "AES");
            KEYS.put(alias, key);
            return key;
        }
    }

    /** Der Speicher selbst: nur, was die App aufruft. */
    public static final class Store extends KeyStoreSpi {
        /** Es gibt keine Datei: load(null) findet alles schon im Speicher. */
        @Override public void engineLoad(InputStream in, char[] pw) {
            if (in != null) throw new UnsupportedOperationException("nur load(null)");
        }

        @Override public boolean engineContainsAlias(String a) { return KEYS.containsKey(a); }

        @Override public KeyStore.Entry engineGetEntry(String a, KeyStore.ProtectionParameter p) {
            SecretKey k = KEYS.get(a);
            return k == null ? null : new KeyStore.SecretKeyEntry(k);
        }

        @Override public void engineDeleteEntry(String a) { KEYS.remove(a); }

        @Override public Enumeration<String> engineAliases() {
            return Collections.enumeration(new ArrayList<>(KEYS.keySet()));
        }

        /**
         * These operations throw here, although Android's keystore supports getKey, size and the
         * entry checks.
         */
        @Override public Key engineGetKey(String a, char[] pw) { throw new UnsupportedOperationException(); }
        @Override public Certificate[] engineGetCertificateChain(String a) { throw new UnsupportedOperationException(); }
        @Override public Certificate engineGetCertificate(String a) { throw new UnsupportedOperationException(); }
        @Override public Date engineGetCreationDate(String a) { throw new UnsupportedOperationException(); }
        @Override public void engineSetKeyEntry(String a, Key k, char[] pw, Certificate[] c) { throw new UnsupportedOperationException(); }
        @Override public void engineSetKeyEntry(String a, byte[] k, Certificate[] c) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String a, Certificate c) { throw new UnsupportedOperationException(); }
        @Override public int engineSize() { throw new UnsupportedOperationException(); }
        @Override public boolean engineIsKeyEntry(String a) { throw new UnsupportedOperationException(); }
        @Override public boolean engineIsCertificateEntry(String a) { throw new UnsupportedOperationException(); }
        @Override public String engineGetCertificateAlias(Certificate c) { throw new UnsupportedOperationException(); }
        @Override public void engineStore(OutputStream out, char[] pw) { throw new UnsupportedOperationException(); }
    }
}
