/*
 * Mirrors events the user has joined into the phone calendar, but only while an opt-in switch is
 * on and both calendar permissions are granted; it also offers a subscription link from the
 * server. syncAll walks an event array and sends joined events (go == 1) to put and all others to
 * remove. put updates the calendar row remembered under "ev_<id>" in the "calsync" preferences, or
 * inserts a new row and records its id. The same preference file holds the "on" flag, so remove
 * and removeAll work purely from those keys. Turning the switch on may first need a permission
 * request, whose result must be passed back to permResult.
 */
package de.brivoto.nahbar;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import java.util.TimeZone;

import org.json.JSONObject;

/** Zusagen werden automatisch als Termin in den Handy-Kalender gelegt — aber ausschließlich, wenn der Nutzer das AN macht.
 *  Kommt eine neue Version dazu, zieht der Termin nach; beim Absagen verschwindet er wieder. */
final class CalSync {
    private CalSync() {}
    private static final String P = "calsync";
    /**
     * Request code for the calendar permission request made in menu; the host activity must route
     * the matching result to permResult.
     */
    static final int REQ = 41;

    private static SharedPreferences prefs(Context x) { return x.getSharedPreferences(P, 0); }

    static boolean granted(Context x) {
        return x.checkSelfPermission(Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED
                && x.checkSelfPermission(Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Both the stored switch and the current permissions must hold, so revoking permission in
     * system settings stops syncing without clearing the flag.
     */
    static boolean on(Context x) { return prefs(x).getBoolean("on", false) && granted(x); }

    /** einzelnes Event über die Kalender-App eintragen */
    static void insertIntent(Activity a, JSONObject ev) {
        // Needs no calendar permission because the calendar app does the insert; missing keys
        // become "" for text and 0 for times.
        Intent i = new Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI)
                .putExtra(CalendarContract.Events.TITLE, ev.optString("title"))
                .putExtra(CalendarContract.Events.EVENT_LOCATION, ev.optString("place"))
                .putExtra(CalendarContract.Events.DESCRIPTION, descr(ev))
                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, ev.optLong("start"))
                .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, ev.optLong("end"));
        // startActivity throws when no installed app handles ACTION_INSERT, which is reported as a
        // toast instead.
        try { a.startActivity(i); } catch (Exception e) { Ui.toast(a, L.t("Keine Kalender-App gefunden")); }
    }

    /**
     * Joins the optional description, a blank line, the optional url with a newline, and a fixed
     * app line; e.g. descr "Snacks" and a null url give "Snacks\n\n" followed by the fixed line.
     */
    private static String descr(JSONObject ev) {
        String d = ev.optString("descr", "");
        // isNull is checked first so a JSON null url adds nothing.
        String urlVal = ev.isNull("url") ? "" : ev.optString("url", "");
        return (d.isEmpty() ? "" : d + "\n\n") + (urlVal.isEmpty() ? "" : urlVal + "\n")
                + "Strangr: https://app.example/app/#events";
    }

    /**
     * Looks only at visible calendars with contributor access or higher; returns the first primary
     * one, otherwise the first row, and -1 when there is none or the query throws.
     */
    private static long calendarId(Context x) {
        long fallback = -1;
        try (Cursor c = x.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI,
                new String[]{CalendarContract.Calendars._ID, CalendarContract.Calendars.IS_PRIMARY},
                CalendarContract.Calendars.VISIBLE + "=1 AND " + CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL
                        + ">=" + CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR, null, null)) {
            // The cursor can be null when the provider is unavailable, which yields the -1
            // fallback.
            while (c != null && c.moveToNext()) {
                if (fallback < 0) fallback = c.getLong(0);
                if (c.getInt(1) == 1) return c.getLong(0);
            }
        } catch (RuntimeException e) { }
        return fallback;
    }

    /**
     * Synchronized together with remove, so the lookup and write of an "ev_" mapping cannot
     * interleave between threads.
     */
    static synchronized void put(Context x, JSONObject ev) {
        if (!on(x)) return;
        String id = ev.optString("id");
        // Events with no id cannot be mapped, and events that have already ended are not added.
        if (id.isEmpty() || ev.optLong("end") < System.currentTimeMillis()) return;
        try {
            ContentValues cv = new ContentValues();
            cv.put(CalendarContract.Events.DTSTART, ev.optLong("start"));
            cv.put(CalendarContract.Events.DTEND, ev.optLong("end"));
            cv.put(CalendarContract.Events.TITLE, ev.optString("title"));
            cv.put(CalendarContract.Events.EVENT_LOCATION, ev.optString("place"));
            cv.put(CalendarContract.Events.DESCRIPTION, descr(ev));
            // The calendar provider requires an event timezone when inserting, so the device
            // default is always set.
            cv.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
            long got = prefs(x).getLong("ev_" + id, -1);
            if (got > 0) {
                // Update returns 0 rows when the user has deleted the entry; it then falls through
                // to a fresh insert, which overwrites the stale mapping.
                if (x.getContentResolver().update(ContentUris.withAppendedId(
                        CalendarContract.Events.CONTENT_URI, got), cv, null, null) > 0) return;
            }
            long cal = calendarId(x);
            // Without a writable calendar nothing is stored, so a later put tries again.
            if (cal < 0) return;
            cv.put(CalendarContract.Events.CALENDAR_ID, cal);
            Uri u = x.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, cv);
            // The mapping is written only after a successful insert, using the row id parsed from
            // the returned URI.
            if (u != null) prefs(x).edit().putLong("ev_" + id, ContentUris.parseId(u)).apply();
        } catch (RuntimeException e) { }
    }

    /**
     * Does not check the switch, which lets removeAll clean up after it has been turned off.
     */
    static synchronized void remove(Context x, String id) {
        long got = prefs(x).getLong("ev_" + id, -1);
        if (got <= 0) return;
        // The mapping is dropped before the permission check, so without permission the key is
        // forgotten while the calendar row stays.
        prefs(x).edit().remove("ev_" + id).apply();
        if (!granted(x)) return;
        try {
            x.getContentResolver().delete(ContentUris.withAppendedId(
                    CalendarContract.Events.CONTENT_URI, got), null, null);
        } catch (RuntimeException ignored) {}
    }

    /** bei Zusage rein, sonst raus */
    static void syncAll(Context x, org.json.JSONArray evs) {
        // When syncing is off, the whole pass is skipped and calendar rows are neither added nor
        // removed.
        if (evs == null || !on(x)) return;
        for (int k = 0; k < evs.length(); k++) {
            JSONObject ev = evs.optJSONObject(k);
            if (ev == null) continue;
            // Every event not marked go == 1 is removed, including declined ones and those with no
            // go field.
            if (ev.optInt("go") == 1) put(x, ev);
            else remove(x, ev.optString("id"));
        }
    }

    /** alles aufräumen (wenn der Schalter ausgemacht wird) */
    private static void removeAll(Context x) {
        // The keys are copied first because remove edits the same preferences during the loop;
        // substring(3) strips "ev_" to recover the event id.
        for (String k : new java.util.ArrayList<>(prefs(x).getAll().keySet()))
            if (k.startsWith("ev_")) remove(x, k.substring(3));
    }

    static void menu(Activity a, Runnable reload) {
        // The state is read once when the menu opens, and the click handler acts on that snapshot.
        boolean on = on(a);
        String[] items = {
                on ? "✓  " + L.t("Automatisch im Handy-Kalender (an) – ausschalten")
                        : "📅  " + L.t("Zugesagte Events automatisch in den Handy-Kalender"),
                "🔗  " + L.t("Kalender-Link für andere Geräte (Google, Outlook, iPhone)")};
        new AlertDialog.Builder(a).setTitle(L.t("📅 Kalender"))
                .setItems(items, (d, which) -> {
                    if (which == 0) {
                        if (on) {
                            prefs(a).edit().putBoolean("on", false).apply();
                            // Cleanup runs on the IO executor with the application context, which
                            // outlives the activity.
                            Vault.IO.execute(() -> removeAll(a.getApplicationContext()));
                            Ui.toast(a, L.t("Aus – Rangr-Termine werden aus dem Kalender entfernt."));
                        } else if (granted(a)) enable(a, reload);
                        else a.requestPermissions(new String[]{Manifest.permission.READ_CALENDAR,
                                Manifest.permission.WRITE_CALENDAR}, REQ);
                    } else link(a, false);
                })
                .setNegativeButton(L.t("Schließen"), null).show();
    }

    private static void enable(Activity a, Runnable reload) {
        prefs(a).edit().putBoolean("on", true).apply();
        Ui.toast(a, L.t("An – Events, bei denen du dabei bist, stehen jetzt in deinem Kalender."));
        // reload lets the caller run a sync so that events already joined appear right away.
        if (reload != null) reload.run();
    }

    static void permResult(Activity a, int[] res, Runnable reload) {
        // An empty result array, as with a cancelled request, counts as denied.
        boolean ok = res.length > 0; for (int r : res) ok &= r == PackageManager.PERMISSION_GRANTED;
        if (ok) enable(a, reload);
        else Ui.toast(a, L.t("Ohne Kalender-Zugriff geht es nicht – einzelne Events kannst du trotzdem eintragen."));
    }

    // --- Kalender-Abo per Link ---

    private static void link(Activity a, boolean fresh) {
        // Needs online mode because the link comes from the server.
        Identity me = Identity.get(a);
        if (!me.online()) { Ui.toast(a, L.t("Dafür muss der Online-Modus an sein.")); return; }
        new Thread(() -> {
            try {
                // fresh forces a POST for a new link; otherwise a GET fetches the current one, and
                // a null url triggers a POST to create one.
                JSONObject r = NetEngine.get(a).api(fresh ? "POST" : "GET", "/cal", null);
                if (r.isNull("url")) r = NetEngine.get(a).api("POST", "/cal", null);
                // Final copy so the UI-thread lambda can capture the response.
                JSONObject res = r;
                a.runOnUiThread(() -> showLink(a, res.optString("url"), res.optString("webcal")));
            } catch (Exception e) {
                a.runOnUiThread(() -> Ui.toast(a, L.t("Hat nicht geklappt – Internet an?")));
            }
        }).start();
    }

    private static void showLink(Activity a, String url, String webcal) {
        // Item order matters: the click handler maps indices 0 to 4 to share, copy, subscribe,
        // regenerate and end.
        String[] items = {"📤  " + L.t("Link teilen"), "📋  " + L.t("Link kopieren"),
                "🗓️  " + L.t("In Google Kalender abonnieren"),
                "🔁  " + L.t("Neuen Link erzeugen (alter geht dann nicht mehr)"),
                "✕  " + L.t("Kalender-Abo beenden")};
        new AlertDialog.Builder(a).setTitle(L.t("🔗 Kalender-Link"))
                .setMessage(L.t("Diesen Link kannst du in jeder Kalender-App abonnieren. Er enthält nur Events, bei denen du dabei bist. Wer ihn kennt, sieht sie – gib ihn nicht weiter.") + "\n\n" + url)
                .setItems(items, (d, w) -> {
                    if (w == 0) try {
                        a.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND)
                                .setType("text/plain").putExtra(Intent.EXTRA_TEXT, url),
                                L.t("Link teilen")));
                    } catch (Exception ignored) {}
                    else if (w == 1) {
                        android.content.ClipboardManager cm = (android.content.ClipboardManager)
                                a.getSystemService(Context.CLIPBOARD_SERVICE);
                        if (cm != null) cm.setPrimaryClip(android.content.ClipData.newPlainText("Rangr", url));
                        Ui.toast(a, L.t("Kopiert"));
                    } else if (w == 2) {
                        // The webcal address is URL-encoded into the cid query parameter.
                        Links.view(a, "https://calendar.google.com/calendar/r?cid="
                                + android.net.Uri.encode(webcal));
                    } else if (w == 3) link(a, true);
                    else new Thread(() -> {
                        try {
                            NetEngine.get(a).api("DELETE", "/cal", null);
                            a.runOnUiThread(() -> Ui.toast(a, L.t("Kalender-Abo beendet.")));
                        } catch (Exception e) {
                            a.runOnUiThread(() -> Ui.toast(a, L.t("Hat nicht geklappt – Internet an?")));
                        }
                    }).start();
                })
                .setNegativeButton(L.t("Schließen"), null).show();
    }
}
