/*
 * Runs a three-message mutual authentication over an already connected socket and, on success,
 * wraps it so that all later bytes are AES-CTR encrypted. call sends a nonce, a 16-byte tag keyed
 * by its own public key, and an HMAC under the pairwise session key. answer matches the tag
 * against the contact list, checks the HMAC, replies with its own nonce and proof, then waits for
 * the caller's final confirmation. Both sides then derive per-direction keys and counters from the
 * session key and both nonces inside Sealed. Prefixed replays bytes already read from a socket,
 * and local classifies addresses as private.
 */
package de.brivoto.nahbar;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** Gegenseitige Echtheitsprüfung einer LAN-Verbindung: HMAC über Nonces und die
 *  Identitäten beider Seiten. Danach wird die Verbindung mit AES-CTR verschlüsselt.
 *  Unbekannte oder gesperrte Kontakte werden abgewiesen. */
final class LanAuth {
    private LanAuth() {}

    /**
     * Read timeout for each handshake step; it stays set on the socket afterwards unless changed
     * through the returned wrapper.
     */
    private static final int STEP_MS = 10_000;

    static byte[] tagKey(byte[] identityPub) { return AdvTag.tagKey(identityPub); }

    static byte[] hmac(byte[] key, byte[]... parts) { return AdvTag.hmac(key, parts); }

    /** Anrufende Seite: sendet Nonce, Tag und Nachweis, prüft die Antwort und bestätigt
     *  sie. Rückgabe: verschlüsselte Verbindung oder null. */
    static Socket call(Identity self, Peer peer, Socket s) {
        // The framing assumes a 32-byte HMAC: the caller sends 16 + 16 + 32 = 64 bytes and expects
        // 16 + 32 = 48 back, matching the buffers in answer. Both MACs place the caller's id
        // before the callee's; answer mirrors this with p.id before self.id.
        try {
            s.setSoTimeout(STEP_MS);
            byte[] k = Crypto.sessionKey(self.priv, peer.pub);
            byte[] ni = Crypto.random(16);
            // The tag depends only on the caller's public key and the fresh nonce, so the callee
            // can find the contact before deriving any session key.
            byte[] tag = java.util.Arrays.copyOf(
                    hmac(tagKey(self.pub), toUtf8("t"), ni), 16);
            OutputStream out = s.getOutputStream();
            out.write(Crypto.concat(ni, tag, hmac(k,
                    toUtf8("i1"), ni, toUtf8(self.id), toUtf8(peer.id))));
            out.flush();

            DataInputStream in = new DataInputStream(s.getInputStream());
            byte[] resp = new byte[48];
            in.readFully(resp);
            byte[] nr = java.util.Arrays.copyOf(resp, 16);
            // The responder's proof also covers the caller's fresh nonce, so a reply recorded for
            // an earlier nonce fails this constant-time comparison.
            if (!java.security.MessageDigest.isEqual(
                    hmac(k, toUtf8("r1"), ni, nr,
                            toUtf8(self.id), toUtf8(peer.id)),
                    java.util.Arrays.copyOfRange(resp, 16, 48)))
                throw new java.io.IOException("Nachweis falsch");
            // This final MAC shows the responder that the caller saw its new nonce; without it, a
            // replayed first message would look like a live caller.
            out.write(hmac(k, toUtf8("i2"), ni, nr));
            out.flush();
            return new Sealed(s, k, ni, nr, true);
        } catch (Exception e) {
            // Any failure, including a timeout or a short read, closes the raw socket and yields
            // null.
            close(s);
            return null;
        }
    }

    /** Gerufene Seite: sucht den Kontakt über den Tag und prüft dessen Nachweis.
     *  Rückgabe: {Verbindung, Kontakt-ID} oder null. */
    static Object[] answer(Identity self, List<Peer> peers, Socket s) {
        try {
            s.setSoTimeout(STEP_MS);
            DataInputStream in = new DataInputStream(s.getInputStream());
            byte[] init = new byte[64];
            in.readFully(init);
            byte[] ni = java.util.Arrays.copyOf(init, 16);
            byte[] tagA = java.util.Arrays.copyOfRange(init, 16, 32);
            byte[] macA = java.util.Arrays.copyOfRange(init, 32, 64);
            for (Peer p : peers) {
                // Peers without a key, and blocked peers, are never matched, so their connections
                // end with close and null.
                if (p.pub == null || p.blocked) continue;
                if (!java.security.MessageDigest.isEqual(tagA,
                        java.util.Arrays.copyOf(hmac(tagKey(p.pub), toUtf8("t"), ni), 16)))
                    continue;
                // The tag alone can match by chance, so the full MAC under this contact's session
                // key decides.
                byte[] k = Crypto.sessionKey(self.priv, p.pub);
                if (!java.security.MessageDigest.isEqual(macA, hmac(k,
                        toUtf8("i1"), ni, toUtf8(p.id), toUtf8(self.id))))
                    continue;
                byte[] nr = Crypto.random(16);
                OutputStream out = s.getOutputStream();
                out.write(Crypto.concat(nr, hmac(k,
                        toUtf8("r1"), ni, nr, toUtf8(p.id), toUtf8(self.id))));
                out.flush();
                byte[] macB = new byte[32];
                in.readFully(macB);
                // A wrong confirmation stops the search instead of trying other peers, because
                // this contact's nonce and proof have already been sent.
                if (!java.security.MessageDigest.isEqual(macB,
                        hmac(k, toUtf8("i2"), ni, nr)))
                    break;
                return new Object[]{new Sealed(s, k, ni, nr, false), p.id};
            }
        } catch (Exception ignored) { }
        // Reached when no peer matches, when the confirmation fails, or when any step throws.
        close(s);
        return null;
    }

    /** Socket, dessen Eingabe zuerst die schon gelesenen Bytes liefert. */
    static Socket prefixed(Socket s, byte[] first) throws IOException {
        // The given bytes are read before anything else from the socket's input; output goes
        // straight to the wrapped socket.
        return new Prefixed(s, first);
    }

    static void close(Socket s) {
        // Null is accepted and close errors are ignored, so this can run in any cleanup path.
        if (s != null) try { s.close(); } catch (IOException ignored) { }
    }

    /** AES im Zählermodus; jede Richtung braucht einen eigenen Schlüssel und Zählstand. */
    private static final class Ctr {
        /**
         * Each keystream block is the AES-ECB encryption of the 16-byte counter; pos starting at
         * 16 forces a fresh block on the first byte.
         */
        private final javax.crypto.Cipher aes;
        private final byte[] counter = new byte[16];
        private final byte[] keystream = new byte[16];
        private int pos = 16;

        Ctr(byte[] key, byte[] iv) throws java.security.GeneralSecurityException {
            aes = javax.crypto.Cipher.getInstance("AES/ECB/NoPadding");
            aes.init(javax.crypto.Cipher.ENCRYPT_MODE,
                    new javax.crypto.spec.SecretKeySpec(key, "AES"));
            System.arraycopy(iv, 0, counter, 0, 16);
        }

        void apply(byte[] data, int off, int len) {
            for (int j = 0; j < len; j++) {
                if (pos == 16) {
                    try {
                        aes.doFinal(counter, 0, 16, keystream, 0);
                    } catch (java.security.GeneralSecurityException e) {
                        throw new IllegalStateException(e);
                    }
                    // Increments the counter as a big-endian number, carrying from the last byte:
                    // …00 ff becomes …01 00, and all 0xff wraps to zero.
                    int i = 15;
                    while (i >= 0 && ++counter[i] == 0) i--;
                    pos = 0;
                }
                // Encryption and decryption are the same XOR, done in place on the given array.
                data[off + j] ^= keystream[pos++];
            }
        }
    }

    /** Hüllt einen Socket so, dass alle weiteren Bytes verschlüsselt durchgehen. */
    private static final class Sealed extends Socket {
        private Sealed(Socket s, byte[] k, byte[] ni, byte[] nr, boolean caller)
                throws Exception {
            this.sock = s;
            // Each directional key and IV comes from its own label over both nonces; each IV takes
            // the first 16 bytes of its HMAC.
            byte[] kIr = hmac(k, toUtf8("k-ir"), ni, nr);
            byte[] kRi = hmac(k, toUtf8("k-ri"), ni, nr);
            byte[] ivIr = java.util.Arrays.copyOf(
                    hmac(k, toUtf8("v-ir"), ni, nr), 16);
            byte[] ivRi = java.util.Arrays.copyOf(
                    hmac(k, toUtf8("v-ri"), ni, nr), 16);
            // The caller sends with the ir pair and reads with the ri pair, and the callee does
            // the reverse, so each side's sender matches the other side's receiver.
            Ctr rx = caller ? new Ctr(kRi, ivRi) : new Ctr(kIr, ivIr);
            Ctr tx = caller ? new Ctr(kIr, ivIr) : new Ctr(kRi, ivRi);
            sin = new java.io.FilterInputStream(s.getInputStream()) {
                @Override public int read() throws IOException {
                    byte[] b = new byte[1];
                    // A read that returns zero or fewer bytes is reported as end of stream.
                    return read(b, 0, 1) <= 0 ? -1 : b[0] & 0xff;
                }
                @Override public int read(byte[] b, int off, int len) throws IOException {
                    int n = super.read(b, off, len);
                    // Only bytes actually read are decrypted, keeping rx in step with the bytes
                    // received.
                    if (n > 0) rx.apply(b, off, n);
                    return n;
                }
                @Override public long skip(long n) { return 0; }   // Überspringen würde den
                // Schlüsselstrom aus dem Takt bringen
            };
            sout = new java.io.FilterOutputStream(s.getOutputStream()) {
                @Override public void write(int b) throws IOException {
                    // Single bytes go through the array path, so every byte passes tx exactly
                    // once.
                    write(new byte[]{(byte) b}, 0, 1);
                }
                @Override public void write(byte[] b, int off, int len) throws IOException {
                    // The copy leaves the caller's buffer unchanged. Writing to the wrapped stream
                    // directly avoids FilterOutputStream's per-byte write path.
                    byte[] enc = java.util.Arrays.copyOfRange(b, off, off + len);
                    tx.apply(enc, 0, len);
                    out.write(enc);
                }
            };
        }

        private final java.io.InputStream sin;
        private final java.io.OutputStream sout;

        /**
         * Only the methods overridden here reach the wrapped socket; all others act on this
         * unconnected base Socket.
         */
        @Override public java.io.InputStream getInputStream() { return sin; }
        @Override public java.io.OutputStream getOutputStream() { return sout; }
        @Override public void setSoTimeout(int timeout) throws SocketException {
            sock.setSoTimeout(timeout);
        }
        @Override public void setTcpNoDelay(boolean on) throws SocketException {
            sock.setTcpNoDelay(on);
        }
        @Override public InetAddress getInetAddress() { return sock.getInetAddress(); }
        @Override public InetAddress getLocalAddress() { return sock.getLocalAddress(); }
        @Override public boolean isConnected() { return sock.isConnected(); }
        @Override public boolean isClosed() { return sock.isClosed(); }
        @Override public synchronized void close() throws IOException { sock.close(); }

        private final Socket sock;
    }

    private static final class Prefixed extends Socket {
        Prefixed(Socket s, byte[] first) throws IOException {
            this.s = s;
            // The prefix is read to its end before any byte comes from the socket.
            sin = new java.io.SequenceInputStream(
                    new java.io.ByteArrayInputStream(first), s.getInputStream());
        }
        private final Socket s;
        private final java.io.InputStream sin;

        @Override public java.io.InputStream getInputStream() { return sin; }
        @Override public java.io.OutputStream getOutputStream() throws IOException {
            return s.getOutputStream();
        }
        @Override public void setSoTimeout(int t) throws SocketException {
            s.setSoTimeout(t);
        }
        @Override public void setTcpNoDelay(boolean on) throws SocketException {
            s.setTcpNoDelay(on);
        }
        @Override public InetAddress getInetAddress() { return s.getInetAddress(); }
        @Override public InetAddress getLocalAddress() { return s.getLocalAddress(); }
        @Override public boolean isConnected() { return s.isConnected(); }
        @Override public boolean isClosed() { return s.isClosed(); }
        @Override public synchronized void close() throws IOException { s.close(); }
    }

    private static byte[] toUtf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /** Private, Link-Local- oder ULA-Adresse. */
    static boolean local(InetAddress a) {
        // Null is not local. Site-local covers the IPv4 private ranges and IPv6 fec0::/10.
        if (a == null) return false;
        if (a.isSiteLocalAddress() || a.isLinkLocalAddress()) return true;
        // Masking the first byte with 0xfe matches fc00::/7: 0xfd & 0xfe = 0xfc passes, while 0xfe
        // & 0xfe = 0xfe fails. IPv4 addresses have 4 bytes and fail this test.
        byte[] b = a.getAddress();
        // fc/fd-Präfix: ULA
        return b.length == 16 && (b[0] & 0xfe) == 0xfc;
    }
}
