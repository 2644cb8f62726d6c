// Stand-in für die WebRTC-Bibliothek (org.webrtc), die auf diesem Rechner nicht läuft: nur, was Direct.java aufruft.
package org.webrtc;

/** Nur als Typ der Observer-Methoden: die Kandidaten stehen hier allein im SDP (kein Trickle-ICE). */
public class IceCandidate {}
