package de.brivoto.nahbar;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import java.util.HashSet;

/** Hält BLE und Internet am Leben, auch wenn die App im Hintergrund ist. */
public class NearbyService extends Service {
    /**
     * The stop button in the service notification sends this action to onStartCommand, which
     * checks for it first.
     */
    static final String ACTION_STOP = "de.brivoto.nahbar.STOP";
    /**
     * Volatile because other code (Notif.updateService) reads it outside the service callbacks. It
     * becomes true only after startForeground succeeded and false in onDestroy.
     */
    static volatile boolean running;

    /**
     * Startet den Dienst. Scheitert der Start mit einer Ausnahme, wird sie protokolliert
     * und abgefangen, statt die App abstürzen zu lassen.
     */
    static void start(Context ctx) {
        Crashes.step("Dienst: starten");
        // The stopped mark in Keep is cleared before starting, so an explicit start overrides an
        // earlier stop.
        Keep.setStopped(ctx, false);
        try {
            ctx.startForegroundService(new Intent(ctx, NearbyService.class));
        } catch (RuntimeException e) {
            Log.w("Rangr", "Dienst nicht gestartet", e);
            Crashes.step("Dienst nicht gestartet: " + e);
        }
    }

    static void stop(Context ctx) {
        ctx.stopService(new Intent(ctx, NearbyService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is null when the system restarts a sticky service, hence the null check
        // before reading the action.
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
            // Bewusstes Ausschalten: nicht von selbst neu starten.
            return START_NOT_STICKY;
        }
        Crashes.step("Dienst: onStartCommand");
        try {
            // startForegroundService obliges the service to call startForeground promptly, so this
            // is done before any engine starts.
            Notification n = Notif.service(this, L.t("Startet …"));
            // Ab Android 10 mit Dienstart starten.
            if (Build.VERSION.SDK_INT >= 29) {
                startTyped(n);
            } else {
                startForeground(Notif.SVC_ID, n);
            }
        } catch (RuntimeException e) {
            Log.w("Rangr", "startForeground", e);
            Crashes.step("Dienst: kein Vordergrund " + e);
            // Ohne Vordergrund soll der Dienst nicht weiterlaufen.
            stopSelf();
            return START_NOT_STICKY;
        }
        Crashes.step("Dienst läuft");
        running = true;
        // Clears the remembered status so the first updateService after a (re)start really redraws
        // instead of matching the old text.
        Notif.resetService(); // nach Neustart neu zeichnen
        BleEngine ble = BleEngine.get(this);
        ble.start();
        NetEngine.get(this).start();
        Notif.updateService(this, ble.statusLine());
        // START_STICKY: nach Beenden durch das System wieder starten.
        return START_STICKY;
    }

    /**
     * Startet im Vordergrund mit passender Dienstart. Lehnt Android eine Art ab, werden
     * der Reihe nach schwächere Kombinationen probiert; scheitern alle, fliegt die letzte
     * Ausnahme weiter.
     */
    private void startTyped(Notification n) {
        int type = Perms.ok(this) ? ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE : 0;
        // Standort nur mit Standortrecht und wenn online
        if (Perms.location(this) && Identity.get(this).online()) type |= ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION;
        // Online: Art 512 dazu
        if (Identity.get(this).online()) type |= 512;
        // Immer mindestens eine Art.
        if (type == 0) type = ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE;
        // Entries may repeat or be zero, for example without permissions and offline the first two
        // are equal. The loop skips those.
        int[] tries = {type,
                // ohne Standort
                type & ~ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION,
                // nur Art 512
                512,
                // nur verbundenes Gerät
                ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE};
        RuntimeException last = null;
        HashSet<Integer> seen = new HashSet<>();
        for (int t : tries) {
            if (t == 0 || !seen.add(t)) continue;
            try {
                startForeground(Notif.SVC_ID, n, t);
                if (last != null) {
                    Crashes.step("Dienst: Art " + t + " statt " + type);
                }
                return;
            } catch (RuntimeException e) {
                last = e;
                Log.w("Rangr", "startForeground mit Typ " + t, e);
                Crashes.step("Dienst: Art " + t + " abgelehnt: " + e);
            }
        }
        // At least one entry is non-zero, so at least one attempt ran and last is set here.
        throw last;
    }

    @Override
    public void onDestroy() {
        // Cleared before the engines stop so status updates during shutdown no longer post the
        // service notification.
        running = false;
        BleEngine.get(this).stop();
        NetEngine.get(this).stop();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
