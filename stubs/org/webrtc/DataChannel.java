// Stand-in für die WebRTC-Bibliothek (org.webrtc), die auf diesem Rechner nicht läuft: nur, was Direct.java aufruft.
package org.webrtc;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;

/**
 * Datenkanal über eine TCP-Verbindung. Jeder Buffer geht als ein Rahmen:
 * Länge (4 Byte), binär (1 Byte), Daten.
 */
public class DataChannel {

    public enum State { CONNECTING, OPEN, CLOSED }

    public static class Init {}

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    public interface Observer {
        void onBufferedAmountChange(long previousAmount);
        void onStateChange();
        void onMessage(Buffer buffer);
    }

    private volatile State state = State.CONNECTING;
    private volatile Observer observer;
    private volatile Socket sock;
    private DataOutputStream out;

    public void registerObserver(Observer o) { observer = o; }

    public void unregisterObserver() { observer = null; }

    public State state() { return state; }

    /** send schreibt gleich in die Verbindung, es bleibt nichts gepuffert. */
    public long bufferedAmount() { return 0; }

    public boolean send(Buffer b) {
        if (state != State.OPEN) return false;
        ByteBuffer d = b.data.duplicate();
        byte[] a = new byte[d.remaining()];
        d.get(a);
        try {
            synchronized (out) {
                out.writeInt(a.length);
                out.writeBoolean(b.binary);
                out.write(a);
                out.flush();
            }
            return true;
        } catch (IOException e) {
            close();
            return false;
        }
    }

    public void close() {
        synchronized (this) {
            if (state == State.CLOSED) return;
            state = State.CLOSED;
        }
        try { if (sock != null) sock.close(); } catch (IOException ignored) {}
        Observer o = observer;
        if (o != null) o.onStateChange();
    }

    public void dispose() {
        observer = null;
        close();
    }

    /** Nimmt die verbundene Leitung; false, wenn der Kanal schon geschlossen ist. */
    boolean open(Socket s) throws IOException {
        out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
        synchronized (this) {
            if (state == State.CLOSED) { s.close(); return false; }
            sock = s;
            state = State.OPEN;
        }
        Observer o = observer;
        if (o != null) o.onStateChange();
        return true;
    }

    /** Liest Rahmen bis zum Ende der Leitung; true, wenn sie nicht von hier geschlossen wurde. */
    boolean read(DataInputStream in) {
        try {
            while (true) {
                int n = in.readInt();
                boolean bin = in.readBoolean();
                byte[] a = new byte[n];
                in.readFully(a);
                Observer o = observer;
                if (o != null) o.onMessage(new Buffer(ByteBuffer.wrap(a), bin));
            }
        } catch (Exception e) {
            boolean lost = state != State.CLOSED;
            close();
            return lost;
        }
    }
}
