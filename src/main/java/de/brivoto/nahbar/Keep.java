/*
 * Asks the user to exempt the app from Android battery optimization and keeps two flags in the
 * private "keep" preferences: one recording that the prompt was offered, and a stopped flag.
 * maybeAsk is the automatic entry point. It checks the current exemption, the offered flag and
 * whether the identity is online before showing the explaining dialog. The dialog's positive
 * button hands over to request.
 */
package de.brivoto.nahbar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;

/** Ausnahme von der Akku-Optimierung, damit Android Rangr im Hintergrund nicht abwürgt. */
final class Keep {
    private Keep() {}

    private static android.content.SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("keep", Context.MODE_PRIVATE);
    }

    static boolean unrestricted(Context c) {
        PowerManager pm = c.getSystemService(PowerManager.class);
        // A missing PowerManager counts as restricted.
        return pm != null && pm.isIgnoringBatteryOptimizations(c.getPackageName());
    }

    static boolean stopped(Context c) {
        return prefs(c).getBoolean("stopped", false);
    }

    static void setStopped(Context c, boolean v) {
        // Writes only when the value changes, so repeated calls with the same value cause no
        // preference write.
        if (stopped(c) != v) prefs(c).edit().putBoolean("stopped", v).apply();
    }

    static void maybeAsk(Activity act) {
        if (unrestricted(act)) return;
        if (prefs(act).getBoolean("asked", false)) return;
        if (!Identity.get(act).online()) return;
        // The flag is stored before the dialog is shown, so the automatic prompt appears at most
        // once, even if the user picks the negative button; explain and request can still be
        // called directly.
        prefs(act).edit().putBoolean("asked", true).apply();
        explain(act);
    }

    static void explain(Activity act) {
        new android.app.AlertDialog.Builder(act)
            .setTitle(L.t("Immer erreichbar sein?"))
            .setMessage(L.t("Damit Nachrichten wie bei Telegram sofort ankommen – auch wenn Rangr zu ist und das Handy schläft – ")
                + L.t("sollte Android Rangr im Hintergrund nicht abwürgen.\n\n")
                + L.t("Das kostet kaum Akku: Rangr hält nur eine ruhende Verbindung offen, die erst aufwacht, wenn wirklich ")
                + L.t("etwas ankommt, und sucht im Hintergrund nur sparsam per Bluetooth.\n\n")
                + L.t("Im nächsten Fenster auf „Zulassen“ tippen."))
            .setPositiveButton(L.t("Weiter"), (d, w) -> request(act))
            .setNegativeButton(L.t("Später"), null)
            .show();
    }

    static void request(Activity act) {
        try {
            // The per-package request is tried first. If no activity handles it, the general
            // exemption list opens. If that also fails, only a toast with manual directions is
            // left.
            act.startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                .setData(Uri.parse("package:" + act.getPackageName())));
        } catch (RuntimeException e) {
            try {
                act.startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
            } catch (RuntimeException e2) {
                Ui.toast(act, L.t("Bitte in den Android-Einstellungen unter Akku → Rangr „Nicht eingeschränkt“ wählen"));
            }
        }
    }

}
