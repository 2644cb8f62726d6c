package de.brivoto.nahbar;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.PowerManager;

/** Akku-Spar-Erkennung — was Energie spart, macht die App sparsam. */
final class Power {
    private Power() {}

    static final int LOW_PERCENT = 20;     // ab hier sparen
    private static long at;
    private static boolean cached;

    /** Spar-Modus aktiv? true bei Systemsparmodus oder Akku ≤ 20 % ohne Ladegerät.
     *  Gecachtes Ergebnis für 60 s (BATTERY_CHANGED-Broadcast mit null empfangen). */
    static synchronized boolean saving(Context ctx) {
        // elapsedRealtime is unaffected by wall-clock changes, so a clock change cannot stretch or
        // skip the 60 s window.
        long now = android.os.SystemClock.elapsedRealtime();
        // at == 0 marks the first call, which always queries the system.
        if (at != 0 && now - at < 60_000L) return cached;
        // Stamped before the query, so a failed query is also cached for 60 s.
        at = now;
        boolean on = false;
        try {
            PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            if (pm != null && pm.isPowerSaveMode()) on = true;
            else {
                // With a null receiver nothing is registered; only the last battery intent is
                // returned.
                Intent bat = ctx.getApplicationContext().registerReceiver(null,
                        new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                if (bat != null) {
                    int level = bat.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                    int scale = bat.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                    int plugged = bat.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
                    // Counts only when unplugged and the level is known. Level 40 of scale 200 is
                    // 20 % and counts as low. max(1, scale) avoids division by zero.
                    on = plugged == 0 && level >= 0 && level * 100 / Math.max(1, scale) <= LOW_PERCENT;
                }
            }
        } catch (RuntimeException ignored) { /* defekte Systemdienste – dann nicht sparen */ }
        cached = on;
        return on;
    }
}
