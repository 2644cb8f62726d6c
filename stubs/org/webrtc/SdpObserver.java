// Stand-in für die WebRTC-Bibliothek (org.webrtc), die auf diesem Rechner nicht läuft: nur, was Direct.java aufruft.
package org.webrtc;

/** Ergebnis von createOffer/createAnswer und setLocal-/setRemoteDescription. */
public interface SdpObserver {
    void onCreateSuccess(SessionDescription sdp);
    void onSetSuccess();
    void onCreateFailure(String error);
    void onSetFailure(String error);
}
