/*
 * Holds the wire-format constants and the helpers that build packets and transfer blocks. packet
 * puts VERSION and a kind byte before the clear header and the sealed part, which Crypto.seal
 * produces from the chain key, the recipient-bound aad, and the sender id bytes followed by the
 * body. fragments cuts bytes into CHUNK-sized pieces, each with its own 14-byte header, while
 * dataResponse returns one CHUNK block on request, preceded by the block count. split and clipUtf8
 * cut text by its UTF-8 byte length without breaking code points.
 */
package de.brivoto.nahbar;

import android.os.ParcelUuid;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Framing und Konstanten des Nachrichtenprotokolls. */
final class Proto {
    private Proto() {}

    static final byte VERSION = 0x01;

    // Nachrichten-Kind (geschuetzter Teil)
    static final byte KIND_TEXT = 0x01;
    static final byte KIND_IMAGE = 0x02;
    static final byte KIND_VIDEO = 0x03;
    static final byte KIND_ACTION = 0x04;
    static final byte KIND_REPLY = 0x05;
    static final byte KIND_GROUP = 0x06;
    static final byte KIND_GCTL = 0x07;
    static final byte KIND_STICKER = 0x08;
    static final byte KIND_FRAG = 0x09;      // GATT-Fragment
    static final byte KIND_SECRET = 0x0A;
    static final byte KIND_AUDIO = 0x0B;     // Sprachnachricht
    static final byte KIND_TIMED = 0x15;
    static final byte KIND_FILE = 0x0D;      // Datei
    static final byte KIND_SYNC = 0x14;

    static final int SECRET_ONCE = 1;

    static final int BLOB_PROFILE = 0;
    static final int BLOB_PHOTO = 1;

    static final int HEADER = 67;
    static final int MAX_TEXT_BYTES = 380;
    static final int MAX_BLOB = 65536;
    static final int MAX_THUMB = 204800;
    static final int MAX_IMAGE = 327680;
    static final int MAX_VIDEO = 52428800;

    static final int CHUNK = 480;            // Nutzlast je Fragment

    static final ParcelUuid ADV_UUID = ParcelUuid.fromString("00005347-0000-1000-8000-00805f9b34fb");

    /**
     * Sealing and opening must build this same string from the recipient's hex id.
     */
    static byte[] aad(String toHex) { return ("nahbar-to:" + toHex).getBytes(StandardCharsets.UTF_8); }

    /** Textnachricht verschluesselt hinter dem Klartext-Header. */
    static byte[] message(byte[] clearHdr, byte[] chainKey, String toHex,
                          String fromHex, String body) throws GeneralSecurityException {
        return packet(clearHdr, chainKey, toHex, fromHex, KIND_TEXT,
                body.getBytes(StandardCharsets.UTF_8));
    }

    static byte[] packet(byte[] clearHdr, byte[] chainKey, String toHex,
                         String fromHex, byte kind, byte[] body)
            throws GeneralSecurityException {
        byte[] sealed = Crypto.seal(chainKey, aad(toHex),
                Crypto.concat(Crypto.unhex(fromHex), body));
        // Only the sealed part is encrypted; VERSION, kind and clearHdr stay readable in front of
        // it.
        return Crypto.concat(new byte[]{VERSION, kind}, clearHdr, sealed);
    }

    // --- GATT-Fragmente ---------------------------------------------------------

    /** Daten auf Fragmente aufteilen; Huelle je Fragment:
     *  VERSION | KIND_FRAG | msgId(8) | seq(2) | total(2) | <=480 B. */
    static List<byte[]> fragments(byte[] data) {
        List<byte[]> out = new ArrayList<>();
        // One random id is shared by every fragment of a single call so a receiver can group them.
        byte[] msgId = Crypto.random(8);
        // Ceiling division: 1000 bytes gives (1000+479)/480 = 3 fragments of 480, 480 and 40
        // bytes; empty data gives 0 and an empty list.
        int total = (data.length + CHUNK - 1) / CHUNK;
        for (int seq = 0; seq < total; seq++) {
            int from = seq * CHUNK, to = Math.min(data.length, from + CHUNK);
            byte[] f = new byte[2 + 8 + 4 + (to - from)];
            f[0] = VERSION; f[1] = KIND_FRAG;
            System.arraycopy(msgId, 0, f, 2, 8);
            // seq and total are each written as two big-endian bytes at offsets 10 and 12, with
            // the payload starting at 14, which is FRAG_HEADER.
            f[10] = (byte) (seq >> 8); f[11] = (byte) seq;
            f[12] = (byte) (total >> 8); f[13] = (byte) total;
            System.arraycopy(data, from, f, 14, to - from);
            out.add(f);
        }
        return out;
    }

    static final int FRAG_HEADER = 2 + 8 + 4;     // VERSION+KIND+msgId+seq+total
    static final int FRAG_DATA = CHUNK;

    static final UUID SVC = UUID.fromString("5347ab00-7f3c-4c8e-9a51-2b6d0c4e1a01");
    static final UUID CH_REQ = UUID.fromString("5347ab01-7f3c-4c8e-9a51-2b6d0c4e1a01");
    static final UUID CH_DATA = UUID.fromString("5347ab02-7f3c-4c8e-9a51-2b6d0c4e1a01");
    static final UUID CH_INBOX = UUID.fromString("5347ab03-7f3c-4c8e-9a51-2b6d0c4e1a01");

    /** Block idx der Daten mit vorangestellter Blockanzahl; {0, 0} bei leeren Daten oder ungueltigem idx. */
    static byte[] dataResponse(byte[] cipher, int idx) {
        // Null or empty input, and any idx outside 0..total-1, both return a count of 0 with no
        // data.
        if (cipher == null || cipher.length == 0) return new byte[]{0, 0};
        int total = (cipher.length + CHUNK - 1) / CHUNK;
        if (idx < 0 || idx >= total) return new byte[]{0, 0};
        int from = idx * CHUNK, to = Math.min(cipher.length, from + CHUNK);
        byte[] out = new byte[2 + (to - from)];
        // For example, a 1000-byte cipher with idx 2 gives total 3, bytes 960..999 and a 42-byte
        // answer.
        out[0] = (byte) (total >> 8); out[1] = (byte) total;
        System.arraycopy(cipher, from, out, 2, to - from);
        return out;
    }

    /** Text auf maxBytes UTF-8-Bytes kuerzen, ohne Codepunkte zu zerteilen (Emojis = 4 Bytes). */
    static byte[] clipUtf8(String s, int maxBytes) {
        // The first piece from split is kept, and empty input gives zero bytes; a first code point
        // longer than maxBytes is still returned whole.
        java.util.List<String> parts = split(s, maxBytes);
        return (parts.isEmpty() ? "" : parts.get(0)).getBytes(StandardCharsets.UTF_8);
    }

    /** Text an UTF-8-Grenzen in Teile ≤ maxBytes zerlegen. */
    static java.util.List<String> split(String s, int maxBytes) {
        java.util.List<String> out = new java.util.ArrayList<>();
        StringBuilder cur = new StringBuilder();
        int curBytes = 0;
        for (int i = 0; i < s.length(); ) {
            int cp = s.codePointAt(i);
            // UTF-8 length by code point range; since codePointAt joins surrogate pairs, an emoji
            // counts as 4 bytes.
            int cl = cp < 0x80 ? 1 : cp < 0x800 ? 2 : cp < 0x10000 ? 3 : 4;
            // A new piece starts only when the current one is non-empty. For example, with
            // maxBytes 5, "ab😀" gives "ab" (2 bytes) and then "😀", because 2+4 exceeds 5.
            if (curBytes + cl > maxBytes && cur.length() > 0) {
                out.add(cur.toString()); cur.setLength(0); curBytes = 0;
            }
            cur.appendCodePoint(cp);
            curBytes += cl;
            i += Character.charCount(cp);
        }
        if (cur.length() > 0) out.add(cur.toString());
        return out;
    }
}
