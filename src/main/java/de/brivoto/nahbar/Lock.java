package de.brivoto.nahbar;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.biometrics.BiometricManager;
import android.os.Build;

import java.security.MessageDigest;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Sperrwort (PIN) und Biometrie, in eigenem Speicher ("sperre").
 */
final class Lock {

    private static final int ITER = 30_000;

    /** 30 s Gnadenfrist im Hintergrund, danach neu entsperren. */
    static final long GRACE_MS = 30_000;

    /**
     * Volatile because these are read and written from more than one thread.
     */
    static volatile boolean unlocked;
    static volatile long backgroundSince;

    private Lock() {}

    private static SharedPreferences prefs(Context c) {
        return c.getApplicationContext().getSharedPreferences("sperre", Context.MODE_PRIVATE);
    }

    static boolean enabled(Context c) {
        return prefs(c).getString("hash", null) != null;
    }

    static boolean bio(Context c) {
        return enabled(c) && prefs(c).getBoolean("bio", false) && bioAvailable(c);
    }
    static void setBio(Context c, boolean on) {
        prefs(c).edit().putBoolean("bio", on).apply();
    }

    /** Biometrie erst ab Android 10; ab Android 11 genügt schwache Biometrie. */
    static boolean bioAvailable(Context c) {
        // canAuthenticate() returns 0 on success on both API levels.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return false;
        BiometricManager mg = c.getSystemService(BiometricManager.class);
        if (mg == null) return false;
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                ? mg.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) == 0
                : mg.canAuthenticate() == 0;
    }

    /** Sicherung einschalten (anfangs oder nachträglich). */
    static void setPin(Context c, String pin) {
        byte[] salt = Crypto.random(16);
        prefs(c).edit()
                .putString("salt", Crypto.hex(salt))
                .putString("hash", Crypto.hex(hash(pin, salt)))
                .putInt("fails", 0).putLong("until", 0)
                // Commit: Sperre, die vergisst, sperrt aus.
                .commit();
        unlocked = true;
    }

    static void disable(Context c) {
        // This also clears the biometrics switch and the failure counters.
        prefs(c).edit().clear().commit();
        unlocked = true;
    }

    /** Millisekunden bis zum nächsten erlaubten Versuch. */
    static long waitMs(Context c) {
        return Math.max(0, prefs(c).getLong("until", 0) - System.currentTimeMillis());
    }

    /** Sperrwort prüfen. Ab dem fünften Fehlversuch muss man warten:
        30 s, je weiterem Fehlversuch verdoppelt, höchstens 16 min. */
    static boolean check(Context c, String pin) { return check(c, pin, true); }

    /** Wie check; mit count false zählt ein Fehlschlag nicht (automatisches Prüfen beim Tippen). */
    static boolean check(Context c, String pin, boolean count) {
        SharedPreferences p = prefs(c);
        String saltHex = p.getString("salt", null);
        String hashHex = p.getString("hash", null);
        // With no stored salt or hash there is no lock, so any input passes.
        if (saltHex == null || hashHex == null) return true; // keine Sicherung
        // A locked-out wait rejects even the correct PIN, and it does not count as another
        // failure.
        if (waitMs(c) > 0 || pin == null || pin.isEmpty()) return false;
        // The byte comparison takes the same time whether or not the arrays match.
        boolean ok = MessageDigest.isEqual(hash(pin, Crypto.unhex(saltHex)),
                Crypto.unhex(hashHex));
        if (ok) {
            p.edit().putInt("fails", 0).putLong("until", 0).apply();
            unlocked = true;
        } else if (count) {
            int f = p.getInt("fails", 0) + 1;
            // fails 5 → 30 s, 6 → 60 s, 9 → 480 s. From 10 on, the cap of 2^5 gives 30 s × 32 =
            // 960 s = 16 min.
            long until = f >= 5 ? System.currentTimeMillis()
                    + 30_000L * (1L << Math.min(5, f - 5)) : 0;
            p.edit().putInt("fails", f).putLong("until", until).apply();
        }
        return ok;
    }

    static void onBiometricOk() {
        unlocked = true;
    }

    private static byte[] hash(String pin, byte[] salt) {
        try {
            // PBKDF2 with ITER rounds and 256-bit output. Changing either makes every stored hash
            // stop matching.
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                    .generateSecret(new PBEKeySpec(pin.toCharArray(), salt, ITER, 256))
                    .getEncoded();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    // ---------- Lebensgefühl ----------

    /** Beim Zurückkommen in den Vordergrund: nach der Gnadenfrist wieder sperren. */
    static void onForeground(Context c) {
        if (!enabled(c)) { unlocked = true; return; }     // keine Sicherung → offen
        // A value of 0 means the app never went to the background, so it stays unlocked.
        if (backgroundSince > 0
                && System.currentTimeMillis() - backgroundSince > GRACE_MS)
            unlocked = false;                             // zu lange liegen → wieder zu
    }

    /** Merkt sich, seit wann die App im Hintergrund ist. */
    static void onBackground() {
        backgroundSince = System.currentTimeMillis();
    }
}
