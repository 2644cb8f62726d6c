/*
 * Builds and resolves short advertisement frames that name a contact. Version 1 frames carry an
 * 8-byte id and a 16-bit revision in clear. Version 2 frames carry a random 8-byte nonce, the
 * first 8 bytes of an HMAC of that nonce under a key derived from the owner's public key, and the
 * revision XORed with the next two HMAC bytes. Own holds the local nonce and replaces it once it
 * is ROTATE_MS old; Resolver tests the own key and then each known contact key against a received
 * frame, caches the outcome per nonce and reports it as a Hit.
 */
package de.brivoto.nahbar;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class AdvTag {
    /** V1-Rahmen: Version, 8 Byte Kennung, 2 Byte Umlaufzahl. */
    static final int LEN_V1 = 11;
    /** V2-Rahmen: Version, 8 Byte Zufallsanteil, 8 Byte HMAC, 2 Byte verdeckte Umlaufzahl. */
    static final int LEN_V2 = 19;
    /**
     * Minimum length plainHello needs before it reads index 5: a version byte, a 4-byte big-endian
     * length and the first content byte.
     */
    static final int HEAD = 6;
    /** Lebensdauer eines eigenen Zufallsanteils. */
    static final long ROTATE_MS = 900_000L;

    // Verbindungsstufen
    static final int LINK_NONE = 0, LINK_PLAIN = 1, LINK_AUTH = 2;
    static final byte V1 = 1, V2 = 2;

    private AdvTag() {}

    /** Kennzeichen-Schlüssel, aus dem öffentlichen Schlüssel abgeleitet und domain-getrennt. */
    static byte[] tagKey(byte[] pub) {
        try {
            // The domain string is hashed before the public key, so the result differs from a
            // plain SHA-256 of the key.
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(Brand.salt("rangr-lan-tag-v1|").getBytes(StandardCharsets.UTF_8));
            return md.digest(pub);
        } catch (GeneralSecurityException e) { throw new IllegalStateException(e); }
    }

    /**
     * Parts are fed in order, so hmac(k, a, b) equals an HMAC of a followed by b; any crypto
     * failure becomes an unchecked IllegalStateException.
     */
    static byte[] hmac(byte[] key, byte[]... parts) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            for (byte[] p : parts) mac.update(p);
            return mac.doFinal();
        } catch (GeneralSecurityException e) { throw new IllegalStateException(e); }
    }

    /** Öffentlicher Schlüssel → Merkmals-Schlüssel mit eigenem Kontext. */
    static byte[] advKey(byte[] pub) {
        byte[] tk = tagKey(pub);
        // A second HMAC step keyed with the tag key gives the advertisement its own key, separate
        // from the tag key itself.
        return hmac(tk, Brand.salt("rangr-adv-v2").getBytes(StandardCharsets.UTF_8));
    }

    /** Baut einen V2-Rahmen: HMAC über den Zufallsanteil, Umlaufzahl damit verdeckt. */
    static byte[] build(byte[] key, byte[] nonce8, int rev) {
        // Layout: byte 0 is the version, bytes 1 to 8 the nonce, 9 to 16 HMAC bytes 0 to 7, and 17
        // to 18 the revision XOR HMAC bytes 8 to 9; rev 0x0102 with m[8]=0xAA and m[9]=0x55 gives
        // 0xAB and 0x57, and only the low 16 bits of rev are kept.
        byte[] m = hmac(key, nonce8);
        byte[] f = new byte[LEN_V2];
        f[0] = V2;
        System.arraycopy(nonce8, 0, f, 1, 8);
        System.arraycopy(m, 0, f, 9, 8);
        f[17] = (byte) (m[8] ^ (rev >> 8));
        f[18] = (byte) (m[9] ^ rev);
        return f;
    }

    /** Zufallsanteil eines Rahmens. */
    static byte[] r(byte[] f) { return Arrays.copyOfRange(f, 1, 9); }

    /** Passt die Nutzlast zum Schlüssel unter diesem Zufallsanteil? Liefert die Maske der
     *  Umlaufzahl, sonst -1. */
    static int mask(byte[] key, byte[] frame) {
        byte[] want = r(frame);
        byte[] m = hmac(key, want);
        // A key passes only if all 8 stored HMAC bytes match; the returned mask is HMAC bytes 8
        // and 9 as an unsigned value from 0 to 65535, so it never collides with -1.
        for (int i = 0; i < 8; i++) if (m[i] != frame[9 + i]) return -1;
        return ((m[8] & 0xFF) << 8) | (m[9] & 0xFF);
    }

    /** Verdeckte Umlaufzahl eines Rahmens. */
    static int obfRev(byte[] frame) {
        // XOR with the mask recovers the revision: 0xAB57 ^ 0xAA55 = 0x0102.
        return ((frame[17] & 0xFF) << 8) | (frame[18] & 0xFF);
    }

    /** Sieht der Wert wie ein Klartext-Hallo aus (Version 1, Länge 2..4096, beginnt mit '{')? */
    static boolean plainHello(byte[] v) {
        if (v == null || v.length < HEAD || v[0] != 1 || v[5] != '{') return false;
        // Bytes 1 to 4 form an unsigned big-endian length; using long keeps values of 2^31 and
        // above from turning negative.
        long len = ((v[1] & 0xFFL) << 24) | ((v[2] & 0xFFL) << 16)
                | ((v[3] & 0xFFL) << 8) | (v[4] & 0xFFL);
        return len >= 2 && len <= 4096;
    }

    private static final SecureRandom RNG = new SecureRandom();

    static byte[] random8() { byte[] b = new byte[8]; RNG.nextBytes(b); return b; }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (byte x : b) {
            // Masking the shifted nibble handles negative bytes, so (byte) 0xAB becomes "ab" with
            // lowercase digits.
            sb.append(Character.forDigit((x >> 4) & 0xF, 16));
            sb.append(Character.forDigit(x & 0xF, 16));
        }
        return sb.toString();
    }

    /** Verbindungsstufe beim Antworten. */
    static int answerMode(boolean plainHello, boolean visible) {
        // A frame that is not a plain hello is answered at the authenticated level; a plain hello
        // gets a plain link only while visible, and no link otherwise.
        if (!plainHello) return LINK_AUTH;
        return visible ? LINK_PLAIN : LINK_NONE;
    }

    /** Verbindungsstufe beim Anrufen. */
    static int callMode(boolean knownContact, boolean visible) {
        if (knownContact) return LINK_AUTH;
        return visible ? LINK_PLAIN : LINK_NONE;
    }

    /** Eigener Zufallsanteil, der nach ROTATE_MS erneuert wird. */
    static final class Own {
        private long at;
        private byte[] r;

        synchronized void renew(long now) {
            r = random8();
            at = now;
        }

        synchronized boolean due(long now) {
            // due only reports whether a new nonce is needed; payload renews it itself, so a nonce
            // is reused for at most 900 000 ms (15 minutes) after it is made.
            return r == null || now - at >= ROTATE_MS;
        }

        synchronized byte[] payload(byte[] key, int rev, long now) {
            if (r == null || now - at >= ROTATE_MS) renew(now);
            return build(key, r, rev);
        }

        synchronized byte[] r() {
            // Returns a clone, so callers cannot change the nonce used by later payloads.
            byte[] copy = r;
            return copy == null ? null : copy.clone();
        }
    }

    /**
     * Ordnet V2-Rahmen über die bekannten Schlüssel den Kontakten zu und merkt sich Treffer
     * (HIT_MS) und Fehlschläge (MISS_MS) je Zufallsanteil.
     */
    static final class Resolver {
        static final long HIT_MS = 30 * 60_000L;
        static final long MISS_MS = 60_000L;

        private final String myId;
        private final byte[] myKey;
        /**
         * cache is keyed by the hex nonce of a received frame; keyOf stores derived advertisement
         * keys by contact id.
         */
        private final Map<String, Entry> cache = new HashMap<>();
        private final Map<String, byte[]> keyOf = new HashMap<>();

        private static final class Entry {
            /**
             * A null id marks a miss; self marks a frame built with our own key.
             */
            String id; int mask; long at; boolean self;
        }

        Resolver(String myId, byte[] myPub) { this.myId = myId; this.myKey = advKey(myPub); }

        private byte[] key(String id, byte[] pub) {
            byte[] k = keyOf.get(id);
            // Deriving a key costs a hash and an HMAC, so each contact's key is kept after its
            // first use.
            if (k == null) keyOf.put(id, k = advKey(pub));
            return k;
        }

        /** v1: Nutzlast tragen. v2: der Sendung ihren Halter entlocken. null: nicht unseres. */
        Hit resolve(byte[] f, long now, Keys keys) {
            if (f == null || f.length < 1) return null;
            // V1 frames need no key: bytes 1 to 8 become the hex id, bytes 9 to 10 the revision,
            // and the Hit is flagged legacy.
            if (f[0] == V1) {
                if (f.length < LEN_V1) return null;
                String id = hex(Arrays.copyOfRange(f, 1, 9));
                int rev = ((f[9] & 0xFF) << 8) | (f[10] & 0xFF);
                return new Hit(id, rev, id.equals(myId), false, true);
            }
            if (f[0] != V2 || f.length < LEN_V2) return null;
            String nk = hex(r(f));
            Entry e = cache.get(nk);
            // Cached misses expire after MISS_MS, and hits, including our own, after HIT_MS; a
            // miss 90 s old is checked again, while a hit 20 minutes old is reused.
            if (e != null && now - e.at > (e.id == null ? MISS_MS : HIT_MS)) e = null;
            if (e == null) {
                e = new Entry(); e.at = now;
                // Our own key is tried first; after that, contacts are tried in the order keys
                // returns them, skipping null keys and our own id, and the first match wins.
                int mask = mask(myKey, f);
                if (mask >= 0) { e.self = true; e.id = myId; e.mask = mask; }
                else if (keys != null) for (Map.Entry<String, byte[]> km : keys.pubs()) {
                    if (km.getValue() == null || km.getKey().equals(myId)) continue;
                    int rk = mask(key(km.getKey(), km.getValue()), f);
                    if (rk >= 0) { e.id = km.getKey(); e.mask = rk; break; }
                }
                // Misses are cached too, so an unmatched frame is not tested against every key
                // again until MISS_MS has passed.
                cache.put(nk, e);
            }
            if (e.self) return new Hit(myId, -1, true, false, false);
            // An unmatched frame is reported as provisional, with its nonce hex as the id, so
            // repeats of the same frame resolve to the same id.
            if (e.id == null) return new Hit(nk, -1, false, true, false);
            // For a matched contact, the revision is unmasked with the mask cached for this nonce.
            return new Hit(e.id, obfRev(f) ^ e.mask, false, false, false);
        }

        /** Lernt den Schlüssel eines Kontakts, wenn der Rahmen dazu passt. Meldet Erfolg. */
        boolean learn(byte[] f, String id, byte[] pub, long now) {
            // Rejects anything that is not a full V2 frame before deriving the key.
            if (f == null || f.length < LEN_V2 || f[0] != V2) return false;
            byte[] k = advKey(pub);
            int mask = mask(k, f);
            if (mask < 0) return false;
            // A successful match stores the key and replaces any cached miss for this nonce, so
            // the next resolve of the frame returns this contact.
            keyOf.put(id, k);
            Entry e = new Entry();
            e.id = id; e.mask = mask; e.at = now;
            cache.put(hex(r(f)), e);
            return true;
        }

        /** Verwirft Einträge, die älter als HIT_MS sind, und begrenzt die Schlüsselablage. */
        void prune(long now) {
            Iterator<Entry> it = cache.values().iterator();
            while (it.hasNext()) if (now - it.next().at > HIT_MS) it.remove();
            if (keyOf.size() > 5000) keyOf.clear(); // Schlüssel werden bei Bedarf neu hergeleitet
        }
    }

    interface Keys { Iterable<Map.Entry<String, byte[]>> pubs(); }

    static final class Hit {
        /**
         * rev is -1 for our own frames and for unmatched V2 frames; provisional marks unmatched
         * frames, and legacy marks V1 frames.
         */
        final String id; final int rev; final boolean self, provisional, legacy;
        Hit(String id, int rev, boolean self, boolean provisional, boolean legacy) {
            this.id = id; this.rev = rev; this.self = self; this.provisional = provisional;
            this.legacy = legacy;
        }
    }
}
