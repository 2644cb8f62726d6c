package de.brivoto.nahbar;

import java.lang.reflect.Field;
import java.security.Security;

/**
 * Der Wirt der Tests und des Starts (Robolectric statt eines Geräts): meldet den Schlüsselspeicher
 * aus stubs/ an, startet den Server-Stand-in und richtet die App per Einstellung auf ihn aus, bevor
 * App.onCreate läuft. Robolectric legt je Test eine neue App an, die Klassen bleiben aber geladen:
 * darum werden die Einzelstücke der App vorher geleert oder neu gebunden.
 */
public class HostApp extends App {

    static standin.Server server;

    @Override public void onCreate() {
        host();
        for (String f : new String[]{"Sec.dataKey", "Album.st", "Phish.flags", "Venues.all", "Venues.stars",
                "Prides.all", "Encounters.met", "Friends.meCache", "L.MAP", "Lock.unlocked",
                "Vault.dir", "Bus.posted", "InApp.running", "InApp.top"}) {
            set(f, null);
        }
        set("Themes.current", -1);
        set("Devices.lastStateSent", 0L);
        for (String f : new String[]{"NetEngine.inst", "BleEngine.instance", "WifiMesh.inst", "LanMesh.inst",
                "HotspotLink.instance", "Store.inst", "Identity.instance"}) {
            bind(f);
        }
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

    /**
     * Hält das Einzelstück des vorigen Tests an und bindet gleich ein neues an diese App, unter der
     * Sperre seines get(): ein Faden des vorigen Tests, der dazwischen get() riefe, bekäme sonst
     * eins mit dem alten Kontext (alter Speicher, altes Konto).
     */
    private void bind(String f) {
        try {
            Field fd = field(f);
            Class<?> c = fd.getDeclaringClass();
            synchronized (c) {
                Object old = fd.get(null);
                if (old != null && !(old instanceof Store) && !(old instanceof Identity)) {
                    c.getDeclaredMethod("stop").invoke(old);
                }
                fd.set(null, null);
                c.getDeclaredMethod("get", android.content.Context.class).invoke(null, this);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(f, e);
        }
    }

    private static void set(String f, Object v) {
        try {
            Field fd = field(f);
            if (v == null && fd.getType() == boolean.class) v = false;
            fd.set(null, v);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(f, e);
        }
    }

    private static Field field(String f) throws ReflectiveOperationException {
        String[] p = f.split("\\.");
        Field fd = Class.forName("de.brivoto.nahbar." + p[0]).getDeclaredField(p[1]);
        fd.setAccessible(true);
        return fd;
    }
}
