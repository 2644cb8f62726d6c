/*
 * Lists the runtime permissions the app requests and checks them against the system. core() is the
 * minimal set that ok() requires, and request() adds location and notification extras for the
 * prompt. The location helpers test location grants and whether the system location service is
 * off, with checks that depend on the SDK level.
 */
package de.brivoto.nahbar;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

/** Zentrale Prüfung der benötigten Berechtigungen. */
final class Perms {

    private Perms() {}

    /**
     * From SDK 31 the core set is the three Bluetooth scan, advertise and connect permissions;
     * older versions use fine location as the only core permission.
     */
    static String[] core() {
        if (Build.VERSION.SDK_INT >= 31) {
            return new String[] {
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_ADVERTISE,
                    Manifest.permission.BLUETOOTH_CONNECT
            };
        }
        return new String[] { Manifest.permission.ACCESS_FINE_LOCATION };
    }

    /**
     * Builds the core set plus extras. On SDK 31+ both location permissions are appended; below 31
     * fine location is already in core, so only coarse is added. Notifications join on SDK 33+.
     */
    static String[] request() {
        List<String> list = new ArrayList<>();
        for (String p : core()) list.add(p);

        if (Build.VERSION.SDK_INT >= 31) {
            list.add(Manifest.permission.ACCESS_FINE_LOCATION);
            list.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        } else {
            list.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        if (Build.VERSION.SDK_INT >= 33) {
            list.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        return list.toArray(new String[0]);
    }

    /**
     * True only when every core permission is granted; location on SDK 31+ and notifications are
     * not required here.
     */
    static boolean ok(Context c) {
        for (String p : core()) {
            if (c.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) return false;
        }
        return true;
    }

    /** Grobe oder feine Standortgenehmigung vorhanden. */
    static boolean location(Context c) {
        return c.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || c.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /** Standortgenehmigungen, separat anfragbar. */
    static String[] locationRequest() {
        return new String[] {
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
        };
    }

    /** Standortdienst im System ausgeschaltet. */
    static boolean locationServiceOff(Context c) {
        LocationManager lm =
                (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
        // A missing LocationManager counts as not switched off.
        if (lm == null) return false;
        // Before SDK 28 the service counts as off only when both GPS and network providers are
        // disabled.
        if (Build.VERSION.SDK_INT >= 28) return !lm.isLocationEnabled();
        return !lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                && !lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /** Standortdienst aus, nur vor Android 12 (SDK 31) geprüft. */
    static boolean locationOff(Context c) {
        // From SDK 31 this always reports false, matching core(), which no longer includes
        // location there.
        if (Build.VERSION.SDK_INT >= 31) return false;
        LocationManager lm =
                (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) return false;
        if (Build.VERSION.SDK_INT >= 28) return !lm.isLocationEnabled();
        return !lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                && !lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }
}
