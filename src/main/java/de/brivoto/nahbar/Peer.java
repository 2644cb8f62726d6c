package de.brivoto.nahbar;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Bekannter Kontakt samt Profildaten.
 */
final class Peer {

    /** Dauer, in der ein frischer Kontakt als neu gilt. */
    static final long NEW_MS = java.util.concurrent.TimeUnit.DAYS.toMillis(7);

    final String id;
    String name;

    int age;

    /** Mindestalter, angezeigt als „n+“, wenn {@code age} fehlt. */
    int ageDec;

    String bio = "";
    String tags = "";

    String traits = "";

    String links = "";

    /** Aktueller Status. */
    String status = "";

    /** Erweiterungen, z. B. für den Geburtstagshinweis im Titel. */
    String ext = "";

    byte[] pub;

    /** Bytes des Profilbilds. */
    byte[] photo;

    /** Profilversion, -1 = unbekannt. */
    int rev = -1;

    int unread;
    boolean blocked;

    /** Zeitpunkt der Kontolöschung; > 0 = Konto gelöscht, Anzeigename tritt zurück. */
    long gone;

    long created;

    long lastSeen;

    boolean fav;

    long near;

    /** Letzte bekannte Distanz. -1 = unbekannt. */
    float lastDist = -1f;

    private Bitmap bmp;

    private boolean bmpTried;

    Peer(String id) { this.id = id; }

    /** Neu entdeckt, im Fenster seit der {@link #created}-Zeit. */
    boolean isNew() {
        // A created value of 0 means unknown and never counts as new. A created value ahead of the
        // clock gives a negative difference and is not new either. Otherwise the window is 7 days.
        long d = System.currentTimeMillis() - created;
        return created > 0 && d >= 0 && d < NEW_MS;
    }

    String nowStatus() {
        return Status.text(status);
    }

    /** Hat der Fremde je ein Profil hinterlegt? */
    boolean hasProfile() {
        return name != null && !name.isEmpty();
    }

    String displayName() {
        // Deletion outranks any stored name.
        if (gone > 0) return L.t("Gelöschtes Konto");
        return hasProfile() ? name : L.t("Unbekannt");
    }

    /** Vollständiger Anzeigetitel samt Altersangabe. */
    String title() {
        // Deleted accounts show neither an age nor the birthday mark.
        if (gone > 0) return displayName();
        String a = ageText();
        String t = a.isEmpty() ? displayName() : displayName() + ", " + a;
        if (Extras.hasBirthday(ext)) t += " " + "🎂";
        return t;
    }

    String ageText() {
        // Exact age wins over minimum age, so age 0 with ageDec 18 gives "18+". Both at 0 gives an
        // empty string.
        if (age > 0) return String.valueOf(age);
        if (ageDec > 0) return ageDec + "+";
        return "";
    }

    synchronized Bitmap bitmap() {
        // Deleted accounts show no picture, but the cached decode is kept.
        if (gone > 0) return null;
        // Decoding runs once per photo. A failed decode stays null until setPhoto resets the flag.
        if (!bmpTried) {
            bmpTried = true;
            bmp = photo != null
                    ? BitmapFactory.decodeByteArray(photo, 0, photo.length)
                    : null;
        }
        return bmp;
    }

    synchronized void setPhoto(byte[] bytes) {
        this.photo = bytes;
        // Clearing both fields makes the next bitmap() call decode the new bytes.
        this.bmp = null;
        this.bmpTried = false;
    }

    List<String> tagList() {
        return splitTags(tags);
    }

    static List<String> splitTags(String s) {
        List<String> out = new ArrayList<>();
        if (s == null) return out;
        // For example, "a, ,b ," yields [a, b], and null yields an empty list.
        for (String t : s.split(",")) {
            t = t.trim();
            if (!t.isEmpty()) out.add(t);
        }
        return out;
    }
}
