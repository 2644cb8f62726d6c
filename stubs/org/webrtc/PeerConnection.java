// Stand-in für die WebRTC-Bibliothek (org.webrtc), die auf diesem Rechner nicht läuft: nur, was Direct.java aufruft.
package org.webrtc;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Verbindung zweier Enden auf diesem Rechner. Das Angebot trägt als Kandidat einen TCP-Port auf
 * der Loopback-Adresse (tcptype passive), die Antwort einen aktiven Kandidaten; die antwortende
 * Seite verbindet sich und weist sich mit beiden ice-ufrag aus (wie ICE mit "remote:lokal").
 * Rückrufe kommen auf Hintergrundfäden.
 */
public class PeerConnection {

    /**
     * These enums hold only the states this stub reports; the library's versions also have values
     * such as NEW, CHECKING and DISCONNECTED, as well as the PRANSWER signaling states.
     */
    public enum SdpSemantics { UNIFIED_PLAN }
    public enum ContinualGatheringPolicy { GATHER_ONCE }
    public enum IceGatheringState { GATHERING, COMPLETE }
    public enum IceConnectionState { CONNECTED, FAILED }
    public enum SignalingState { HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, STABLE }
    public enum PeerConnectionState { CONNECTED, FAILED, CLOSED }

    public static class IceServer {
        private final List<String> urls;
        private final String username, password;

        private IceServer(List<String> urls, String username, String password) {
            this.urls = urls;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(List<String> urls) { return new Builder(urls); }

        public static class Builder {
            private final List<String> urls;
            private String username = "", password = "";

            private Builder(List<String> urls) { this.urls = urls; }

            public Builder setUsername(String u) { username = u; return this; }
            public Builder setPassword(String p) { password = p; return this; }
            public IceServer createIceServer() { return new IceServer(urls, username, password); }
        }
    }

    public static class RTCConfiguration {
        public final List<IceServer> iceServers;
        public SdpSemantics sdpSemantics;
        public ContinualGatheringPolicy continualGatheringPolicy;

        public RTCConfiguration(List<IceServer> iceServers) { this.iceServers = iceServers; }
    }

    public interface Observer {
        void onSignalingChange(SignalingState state);
        void onIceConnectionChange(IceConnectionState state);
        void onConnectionChange(PeerConnectionState state);
        void onIceGatheringChange(IceGatheringState state);
        void onIceCandidate(IceCandidate candidate);
        void onIceCandidatesRemoved(IceCandidate[] candidates);
        void onAddStream(MediaStream stream);
        void onRemoveStream(MediaStream stream);
        void onDataChannel(DataChannel channel);
        void onRenegotiationNeeded();
        void onAddTrack(RtpReceiver receiver, MediaStream[] streams);
    }

    private final Observer obs;
    /** Ein Faden für SDP-Arbeit und ihre Rückrufe, in Aufrufreihenfolge. */
    private final ExecutorService sig = Executors.newSingleThreadExecutor(r -> daemon(r, "rtc-signal"));
    private final String ufrag = hex(4);
    private final CountDownLatch remoteSet = new CountDownLatch(1);
    private volatile SessionDescription local, remote;
    private volatile DataChannel dc;
    private volatile ServerSocket server;
    private volatile boolean disposed;

    PeerConnection(Observer obs) { this.obs = obs; }

    /** Nur die anbietende Seite legt den Kanal an; die andere bekommt ihn über onDataChannel. */
    public DataChannel createDataChannel(String label, DataChannel.Init init) {
        // Label and init are ignored here, and the channel stays local until link opens it; in the
        // library they set the channel's label, ordering and retransmission behaviour.
        return dc = new DataChannel();
    }

    public void createOffer(SdpObserver o, MediaConstraints c) {
        // The constraints are ignored, and the generated SDP carries no ice-pwd or DTLS
        // fingerprint line, unlike the descriptions the library creates.
        sig.execute(() -> o.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp())));
    }

    public void createAnswer(SdpObserver o, MediaConstraints c) {
        sig.execute(() -> {
            if (remote == null) o.onCreateFailure("kein Angebot gesetzt");
            else o.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp()));
        });
    }

    /** Setzt die eigene Beschreibung und sammelt den Kandidaten: Angebot lauscht, Antwort verbindet. */
    public void setLocalDescription(SdpObserver o, SessionDescription d) {
        sig.execute(() -> {
            boolean offer = d.type == SessionDescription.Type.OFFER;
            String cand;
            if (offer) {
                try {
                    server = new ServerSocket(0, 4, InetAddress.getLoopbackAddress());
                } catch (IOException e) {
                    o.onSetFailure(e.toString());
                    return;
                }
                cand = server.getInetAddress().getHostAddress() + " " + server.getLocalPort() + " typ host tcptype passive";
            } else if (remote == null) {
                o.onSetFailure("kein Angebot gesetzt");
                return;
            } else {
                // Aktive TCP-Kandidaten nennen Port 9 (RFC 6544).
                cand = InetAddress.getLoopbackAddress().getHostAddress() + " 9 typ host tcptype active";
            }
            local = d;
            o.onSetSuccess();
            obs.onSignalingChange(offer ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.STABLE);
            obs.onIceGatheringChange(IceGatheringState.GATHERING);
            // The candidate is folded into the stored local description and onIceCandidate is
            // never called, whereas the library reports each gathered candidate through
            // onIceCandidate.
            local = new SessionDescription(d.type, d.description + "a=candidate:1 1 tcp 1518280447 " + cand + "\r\n");
            obs.onIceGatheringChange(IceGatheringState.COMPLETE);
            daemon(offer ? this::accept : this::connect, "rtc-link").start();
        });
    }

    public void setRemoteDescription(SdpObserver o, SessionDescription d) {
        sig.execute(() -> {
            boolean offer = d.type == SessionDescription.Type.OFFER;
            // An offer without a passive TCP candidate is refused here; the library also accepts
            // offers whose candidates arrive later by trickle ICE.
            if (field(d.description, "a=ice-ufrag:") == null || offer && passive(d.description) == null) {
                o.onSetFailure("SDP ohne ice-ufrag oder TCP-Kandidat");
                return;
            }
            remote = d;
            o.onSetSuccess();
            obs.onSignalingChange(offer ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.STABLE);
            remoteSet.countDown();
        });
    }

    public SessionDescription getLocalDescription() { return local; }

    public void dispose() {
        if (disposed) return;
        disposed = true;
        remoteSet.countDown();
        try { if (server != null) server.close(); } catch (IOException ignored) {}
        if (dc != null) dc.close();
        sig.shutdown();
        obs.onConnectionChange(PeerConnectionState.CLOSED);
    }

    /** Anbietende Seite: nimmt die Verbindung, deren Kennung zu Angebot und Antwort passt. */
    private void accept() {
        try (ServerSocket ss = server) {
            while (!disposed) {
                Socket s = ss.accept();
                try {
                    s.setSoTimeout(10_000);
                    DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
                    String hello = in.readUTF();
                    // Die Antwort kann nach der Verbindung eintreffen.
                    remoteSet.await(30, TimeUnit.SECONDS);
                    if (!disposed && remote != null
                        && hello.equals(ufrag + ":" + field(remote.description, "a=ice-ufrag:"))) {
                        s.setSoTimeout(0);
                        ss.close();
                        link(s, in);
                        return;
                    }
                } catch (Exception ignored) {}
                s.close();
            }
        } catch (IOException ignored) {} // von dispose geschlossen
    }

    /** Antwortende Seite: verbindet sich mit dem Kandidaten des Angebots. */
    private void connect() {
        String[] c = passive(remote.description);
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(c[0], Integer.parseInt(c[1])), 5000);
            // Instead of STUN connectivity checks authenticated with the ICE password, the
            // answering side identifies itself only by sending the joined ufrag pair as one UTF
            // string.
            new DataOutputStream(s.getOutputStream())
                .writeUTF(field(remote.description, "a=ice-ufrag:") + ":" + ufrag);
            link(s, new DataInputStream(new BufferedInputStream(s.getInputStream())));
        } catch (IOException e) {
            try { s.close(); } catch (IOException ignored) {}
            if (!disposed) failed();
        }
    }

    /** Kanal öffnen, melden und lesen, bis die Leitung endet. */
    private void link(Socket s, DataInputStream in) throws IOException {
        DataChannel d = dc;
        boolean announce = d == null;
        if (announce) dc = d = new DataChannel();
        // Frames then travel as plain TCP over loopback, with no DTLS encryption or SCTP, unlike
        // the library's data channels.
        if (disposed || !d.open(s)) { s.close(); return; }
        obs.onIceConnectionChange(IceConnectionState.CONNECTED);
        obs.onConnectionChange(PeerConnectionState.CONNECTED);
        if (announce) obs.onDataChannel(d);
        if (d.read(in) && !disposed) failed();
    }

    private void failed() {
        obs.onIceConnectionChange(IceConnectionState.FAILED);
        obs.onConnectionChange(PeerConnectionState.FAILED);
    }

    private String sdp() {
        return "v=0\r\no=- " + hex(8) + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
            + "m=application 9 TCP/DTLS/SCTP webrtc-datachannel\r\nc=IN IP4 0.0.0.0\r\n"
            + "a=ice-ufrag:" + ufrag + "\r\na=mid:0\r\n";
    }

    /** Adresse und Port des lauschenden Kandidaten, oder null. */
    private static String[] passive(String sdp) {
        for (String l : sdp.split("\r?\n")) {
            String[] w = l.trim().split(" ");
            if (l.startsWith("a=candidate:") && w.length > 5 && l.contains("tcptype passive"))
                return new String[]{w[4], w[5]};
        }
        return null;
    }

    private static String field(String sdp, String key) {
        for (String l : sdp.split("\r?\n")) if (l.startsWith(key)) return l.substring(key.length()).trim();
        return null;
    }

    private static String hex(int n) {
        byte[] b = new byte[n];
        new SecureRandom().nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }
}
