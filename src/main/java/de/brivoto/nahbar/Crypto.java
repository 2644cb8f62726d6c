/*
 * Provides key handling and authenticated encryption over P-256 and AES-GCM. Public keys travel as
 * 65-byte raw points: rawPub cuts them from the X.509 encoding, and pub rebuilds that encoding by
 * prepending a fixed prefix. sessionKey runs ECDH between an own private key and a peer's raw key
 * and hashes the secret with a label into a 32-byte key. seal and open use that key with a random
 * 12-byte IV carried in front of the ciphertext. nodeId, fingerprint and the hex helpers derive
 * short identifiers from the same raw keys.
 */
package de.brivoto.nahbar;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class Crypto {
    private Crypto() {}
    /**
     * Prefix that pub() prepends to a 65-byte raw point to form the X.509 encoding the KeyFactory
     * accepts.
     */
    private static final byte[] X509_P256 = unhex("3059301306072a8648ce3d020106082a8648ce3d030107034200");
    private static final SecureRandom RNG = new SecureRandom();

    static KeyPair generate() throws GeneralSecurityException {
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        g.initialize(new ECGenParameterSpec("secp256r1"), RNG);
        return g.generateKeyPair();
    }
    /**
     * Takes the last 65 bytes of the encoding, which for these keys is the uncompressed point
     * starting with 0x04 that pub() checks for.
     */
    static byte[] rawPub(PublicKey k) { byte[] e = k.getEncoded(); return Arrays.copyOfRange(e, e.length - 65, e.length); }
    static PublicKey pub(byte[] raw) throws GeneralSecurityException {
        // Null input, any length other than 65 and a first byte other than 0x04 are rejected
        // before parsing.
        if (raw == null || raw.length != 65 || raw[0] != 4) throw new InvalidKeyException(L.t("Schlüssel ungültig"));
        return KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(concat(X509_P256, raw)));
    }
    static PrivateKey priv(byte[] pkcs8) throws GeneralSecurityException {
        return KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
    }
    // Knoten-ID: die ersten 8 Bytes des SHA-256 über den öffentlichen Schlüssel.
    static byte[] nodeId(byte[] raw) {
        return Arrays.copyOf(sha256(raw), 8);
    }

    // Gemeinsamer Schlüssel: SHA-256 über Kennung und ECDH-Geheimnis.
    static byte[] sessionKey(PrivateKey own, byte[] peerRaw) throws GeneralSecurityException {
        KeyAgreement ka = KeyAgreement.getInstance("ECDH");
        ka.init(own);
        ka.doPhase(pub(peerRaw), true);
        // The label keeps this key apart from other uses of the same secret; SHA-256 yields 32
        // bytes, so seal and open run AES-256.
        return sha256(concat("nahbar-msg-v1".getBytes(StandardCharsets.UTF_8), ka.generateSecret()));
    }

    static byte[] seal(byte[] key, byte[] aad, byte[] plain) throws GeneralSecurityException {
        // Each call draws a fresh IV; GCM must never see the same IV twice under one key.
        byte[] iv = random(12);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        c.updateAAD(aad);
        // Output layout is IV(12) || ciphertext || 16-byte tag, so a 10-byte message becomes 38
        // bytes.
        return concat(iv, c.doFinal(plain));
    }
    static byte[] open(byte[] key, byte[] aad, byte[] data, int off, int len) throws GeneralSecurityException {
        // 28 bytes is IV plus tag, the size of a sealed empty message.
        if (len < 12 + 16) throw new GeneralSecurityException("Paket zu kurz");
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
            new GCMParameterSpec(128, data, off, 12));
        c.updateAAD(aad);
        // Throws if the key, aad or bytes differ from what seal used, since the tag covers all
        // three.
        return c.doFinal(data, off + 12, len - 12);
    }

    static byte[] random(int n) { byte[] b = new byte[n]; RNG.nextBytes(b); return b; }
    static byte[] sha256(byte[] in) { try { return MessageDigest.getInstance("SHA-256").digest(in); } catch (GeneralSecurityException e) { throw new IllegalStateException(e); } }
    static byte[] concat(byte[]... parts) {
        int n = 0; for (byte[] p : parts) n += p.length;
        byte[] out = new byte[n]; int off = 0;
        for (byte[] p : parts) { System.arraycopy(p, 0, out, off, p.length); off += p.length; }
        return out;
    }
    private static final char[] H = "0123456789abcdef".toCharArray();
    /**
     * Lower-case, high nibble first: byte 0xAB becomes "ab".
     */
    static String hex(byte[] b) { char[] r = new char[b.length * 2]; for (int i = 0; i < b.length; i++) { r[i*2] = H[(b[i] >> 4) & 15]; r[i*2+1] = H[b[i]&15]; } return new String(r); }
    /**
     * Expects an even-length hex string; a trailing odd character is ignored and non-hex input
     * throws NumberFormatException.
     */
    static byte[] unhex(String s) { byte[] r = new byte[s.length()/2]; for (int i=0;i<r.length;i++) r[i] = (byte) Integer.parseInt(s.substring(i*2,i*2+2), 16); return r; }
    static String fingerprint(byte[] raw) {
        // The first 10 hash bytes give 20 upper-case hex characters.
        String h = hex(Arrays.copyOf(sha256(raw), 10)).toUpperCase();
        StringBuilder sb = new StringBuilder();
        // These are grouped by four with single spaces, giving five groups.
        for (int i = 0; i < h.length(); i += 4) { if (sb.length() > 0) sb.append(' '); sb.append(h, i, i+4); }
        return sb.toString();
    }
}
