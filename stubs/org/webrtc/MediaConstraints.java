// Stand-in für die WebRTC-Bibliothek (org.webrtc), die auf diesem Rechner nicht läuft: nur, was Direct.java aufruft.
package org.webrtc;

/** Ohne Einträge: ein Datenkanal braucht keine Medien-Vorgaben. */
public class MediaConstraints {}
