// Stand-in für die WebRTC-Bibliothek (org.webrtc), die auf diesem Rechner nicht läuft: nur, was Direct.java aufruft.
package org.webrtc;

import android.content.Context;

/** Keine native Bibliothek zu laden: die Verbindungen laufen über TCP auf 127.0.0.1. */
public class PeerConnectionFactory {

    public static void initialize(InitializationOptions options) {}

    public static Builder builder() { return new Builder(); }

    /** Die ICE-Server bleiben ungenutzt: auf dem eigenen Rechner braucht es weder STUN noch TURN. */
    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration cfg,
                                               PeerConnection.Observer observer) {
        return new PeerConnection(observer);
    }

    public static class Builder {
        public PeerConnectionFactory createPeerConnectionFactory() { return new PeerConnectionFactory(); }
    }

    public static class InitializationOptions {
        public static Builder builder(Context context) { return new Builder(); }

        public static class Builder {
            public InitializationOptions createInitializationOptions() { return new InitializationOptions(); }
        }
    }
}
