package de.brivoto.nahbar;

import java.lang.reflect.Field;
import java.security.Security;

/**
 * Der Wirt der Tests und des Starts (Robolectric statt eines Geräts): meldet den Schlüsselspeicher
 * aus stubs/ an, startet den Server-Stand-in und richtet die App per Einstellung auf ihn aus, bevor
 * App.onCreate läuft. Robolectric legt je Test eine neue App an, die Klassen bleiben aber geladen:
 * darum werden die Einzelstücke der App vorher geleert.
 */
public class HostApp extends App {

    static standin.Server server;

    @Override public void onCreate() {
        host();
        for (String f : new String[]{"Store.inst", "Identity.instance", "BleEngine.instance",
                "NetEngine.inst", "WifiMesh.inst", "LanMesh.inst", "HotspotLink.instance",
                "Sec.dataKey", "Album.st", "Phish.flags", "Venues.all", "Venues.stars",
                "Prides.all", "Encounters.met", "Friends.meCache", "L.MAP", "Lock.unlocked",
                "Vault.dir", "Bus.posted", "InApp.running", "InApp.top"}) {
            reset(f);
        }
        set("Themes.current", -1);
        set("Devices.lastStateSent", 0L);
        super.onCreate();
    }

    /** Einmal je JVM: Schlüsselspeicher und Server, dann die Adressen als Systemeigenschaften. */
    static synchronized void host() {
        if (server != null) return;
        Security.addProvider(new standin.AndroidKeyStoreProvider());
        server = standin.Server.start(0);
        String base = "http://127.0.0.1:" + server.port();
        System.setProperty("nahbar.api", base + "/v1");
        System.setProperty("nahbar.events", base + "/app/events.json");
        System.setProperty("nahbar.venues", base + "/app/venues.json");
        System.setProperty("nahbar.telegram", base + "/telegram");
    }

    private static void reset(String f) { set(f, null); }

    private static void set(String f, Object v) {
        try {
            String[] p = f.split("\\.");
            Field fd = Class.forName("de.brivoto.nahbar." + p[0]).getDeclaredField(p[1]);
            fd.setAccessible(true);
            if (v == null && fd.getType() == boolean.class) v = false;
            fd.set(null, v);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(f, e);
        }
    }
}
