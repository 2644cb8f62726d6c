package de.brivoto.nahbar;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

/**
 * Hinweise am Vortag für gemerkte Termine und für Termine im gewählten
 * Umkreis. Läuft als periodischer Job alle 6 Stunden.
 */
public class TermNotify extends JobService {

    /**
     * A fixed job id: schedule() looks up, skips or cancels the single periodic job by it, so the
     * value must not change.
     */
    private static final int JOB_ID = 4721;

    /**
     * All state for this feature lives in this one private file: km, lat/lon, stars and done.
     * TermWidget reads the same file.
     */
    static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences("termnotify", Context.MODE_PRIVATE);
    }

    /** km: 0 = Aus, sonst Radius in Kilometern. */
    static int km(Context ctx) { return prefs(ctx).getInt("km", 0); }

    /**
     * A null location keeps the last stored position. Once "lat" exists, check() and the widget
     * treat the position as known. Storing as float keeps about seven significant digits.
     */
    static void savePos(Context ctx, Location loc) {
        if (loc == null) return;
        prefs(ctx).edit().putFloat("lat", (float) loc.getLatitude()).putFloat("lon", (float) loc.getLongitude()).apply();
    }

    /** Schlüssel eines gemerkten Termins: Name + Land + erster Tag. */
    static String starKey(Prides.P e) { return e.name + "|" + e.cc + "|" + e.start; }

    /**
     * A missing set counts as empty, so nothing is starred before the first toggle.
     */
    static boolean starred(Context ctx, Prides.P e) {
        return prefs(ctx).getStringSet("stars", new HashSet<>()).contains(starKey(e));
    }

    static int starCount(Context ctx) {
        return prefs(ctx).getStringSet("stars", new HashSet<>()).size();
    }

    /** Merkt einen Termin oder nimmt ihn wieder heraus. Liefert den neuen Stand. */
    static boolean toggleStar(Activity act, Prides.P e) {
        // Work on a copy, because the set returned by getStringSet must not be modified in place.
        boolean on;
        synchronized (TermNotify.class) {
            Set<String> s = new HashSet<>(prefs(act).getStringSet("stars", new HashSet<>()));
            on = !s.remove(starKey(e));   // war gemerkt -> raus, sonst rein
            if (on) s.add(starKey(e));
            prefs(act).edit().putStringSet("stars", s).apply();
        }
        Devices.stateChanged(act);
        schedule(act);         // mit Stern allein läuft der Job auch ohne Radius
        TermWidget.refresh(act);    // das Widget zeigt gemerkte Termine oben
        if (on) {
            // Request code 7722 is only asked when starring. It is kept apart from 7721 in the
            // radius dialog.
            if (!canNotify(act))
                act.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 7722);
            Ui.toast(act, L.t("⭐ Gemerkt – du bekommst am Vortag eine Mitteilung."));
        } else {
            Ui.toast(act, L.t("Nicht mehr gemerkt"));
        }
        return on;
    }

    /**
     * Cancels the job when neither a radius nor any star is set, and otherwise creates it once. A
     * scheduler exception is dropped, leaving no job until the next call.
     */
    static void schedule(Context ctx) {
        JobScheduler js = ctx.getSystemService(JobScheduler.class);
        if (js == null) return;
        // Der Job läuft mit Alarm-Radius oder mit gemerkten Terminen.
        if (km(ctx) == 0 && starCount(ctx) == 0) { js.cancel(JOB_ID); return; }
        // Nur anlegen, wenn noch keiner geplant ist - sonst beginnt der
        // Rhythmus bei jedem Aufruf von vorne.
        if (js.getPendingJob(JOB_ID) != null) return;
        try {
            // 21,600,000 ms period with 7,200,000 ms flex, so each run falls in the last two hours
            // of a six-hour window. Persisted jobs survive a reboot.
            js.schedule(new JobInfo.Builder(JOB_ID, new ComponentName(ctx, TermNotify.class))
                    .setPeriodic(6 * 60 * 60_000L, 2 * 60 * 60_000L)   // alle 6 Std., 2 Std. Spielraum
                    .setPersisted(true)
                    .build());
        } catch (RuntimeException ignored) {}
    }

    static boolean canNotify(Context ctx) {
        // Below API 33 posting needs no runtime permission.
        return Build.VERSION.SDK_INT < 33
                || ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }

    /** Auswahl des Umkreises für Hinweise. */
    static void settings(Activity act, Runnable onChanged) {
        // vals and names must stay index-aligned. A stored km that is not in vals preselects
        // "Aus".
        int[] vals = {0, 50, 100, 300};
        String[] names = {L.t("Aus"), L.t("bis {0} km").replace("{0}", "50"), L.t("bis {0} km").replace("{0}", "100"), L.t("bis {0} km").replace("{0}", "300")};
        int sel = 0;
        for (int i = 0; i < vals.length; i++) if (vals[i] == km(act)) sel = i;
        new AlertDialog.Builder(act)
                .setTitle(L.t("🔔 Hinweis, wenn in der Nähe etwas beginnt"))
                .setSingleChoiceItems(names, sel, (d, which) -> {
                    // Save before schedule(), which reads km back from the preferences.
                    prefs(act).edit().putInt("km", vals[which]).apply();
                    schedule(act);
                    d.dismiss();
                    if (vals[which] > 0) {
                        // Mitteilungen erlauben, sonst kommt nie etwas an
                        if (!canNotify(act))
                            act.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 7721);
                        Ui.toast(act, L.t("Du bekommst einen Hinweis am Tag vorher, wenn im Umkreis von {0} km ein Termin beginnt.").replace("{0}", String.valueOf(vals[which])));
                    }
                    // Runs on every pick, including "Aus".
                    if (onChanged != null) onChanged.run();
                })
                .setNegativeButton(L.t("Abbrechen"), null)
                .show();
    }

    /** Einmal prüfen und evtl. benachrichtigen. */
    static void check(Context ctx) {
        SharedPreferences p = prefs(ctx);
        // Runs first, so the widget updates even when nothing is to be notified or permission is
        // missing.
        TermWidget.refresh(ctx);   // das Widget zieht mit, unabhängig vom Benachrichtigen
        int km = p.getInt("km", 0);
        Set<String> stars = p.getStringSet("stars", new HashSet<>());
        if (km == 0 && stars.isEmpty()) return;      // beides aus -> nichts zu tun
        if (!canNotify(ctx)) return;
        // The 0/0 defaults are never used for distances, because the radius part returns early
        // without "lat".
        double lat = p.getFloat("lat", 0), lon = p.getFloat("lon", 0);
        String today = Prides.day(0), tomorrow = Prides.day(1);
        // Vormittags auch Termine melden, die heute beginnen.
        boolean sameDay = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < 12;
        // Gemeldet wird pro Tag+Titel+Stadt; Einträge vor heute fallen weg.
        Set<String> done = new HashSet<>();
        // Keys start with the 10-character day from Prides.day. Entries before today and shorter
        // entries are dropped, so the set does not grow without bound.
        for (String d : p.getStringSet("done", new HashSet<>()))
            if (d.length() >= 10 && d.substring(0, 10).compareTo(today) >= 0) done.add(d);
        Set<String> keepStars = new HashSet<>();   // vergangene raus
        // 1) Gemerkte Termine: am Vortag erinnern, ohne Radiusfilter.
        for (Prides.P e : Prides.all(ctx)) {
            if (!stars.contains(starKey(e))) continue;
            // Last day is the last listed day, else end, else start. Stars of past events, and of
            // events no longer in Prides.all, are not kept.
            String last = e.days.length > 0 ? e.days[e.days.length - 1]
                    : (e.end.isEmpty() ? e.start : e.end);
            if (last.compareTo(today) >= 0) keepStars.add(starKey(e));
            // Events with listed days are announced the day before each of those days; others only
            // the day before they start.
            boolean tmr = Prides.occurs(e, tomorrow) && (e.days.length > 0 || Prides.startsOn(e, tomorrow));
            boolean tdy = !tmr && sameDay && Prides.startsOn(e, today);
            if (!tmr && !tdy) continue;
            String dayKey = tmr ? tomorrow : today;
            // Same key format as the radius part, so an event that is both starred and nearby is
            // announced once per day.
            String star = dayKey + "|" + e.name + "|" + e.city;
            if (done.contains(star)) continue;
            done.add(star);
            String when = tmr ? L.t("Morgen in {0} – du hast dir den Termin gemerkt.").replace("{0}", e.city)
                    : L.t("Heute in {0} – du hast dir den Termin gemerkt.").replace("{0}", e.city);
            // Math.abs of a remainder in -999..999 gives ids 7700 to 8699. Two keys can share an
            // id, and the later notification then replaces the earlier one.
            show(ctx, 7700 + Math.abs(star.hashCode() % 1000),
                    "⭐ " + e.name, when);
        }
        if (keepStars.size() != stars.size()) synchronized (TermNotify.class) {
            // Nur die vergangenen entfernen; inzwischen geänderte Sterne bleiben erhalten.
            Set<String> current = new HashSet<>(p.getStringSet("stars", new HashSet<>()));
            for (String s : stars) if (!keepStars.contains(s)) current.remove(s);
            p.edit().putStringSet("stars", current).apply();
        }
        // 2) Alarm „bis X km": ohne Radius oder Position endet es hier.
        if (km == 0 || !p.contains("lat")) { p.edit().putStringSet("done", done).apply(); return; }
        for (Prides.P e : Prides.all(ctx)) {
            boolean tmr = Prides.startsOn(e, tomorrow);
            // Heute: nur vormittags und nur, wenn der Termin heute beginnt
            boolean tdy = !tmr && sameDay && Prides.startsOn(e, today);
            if (!tmr && !tdy) continue;
            float[] r = new float[1];
            Location.distanceBetween(lat, lon, e.lat, e.lon, r);
            // The result is in metres. For example 52,600 m gives d = 52.6 and is shown as "53
            // km".
            double d = r[0] / 1000.0;
            if (d > km) continue;
            String dayKey = tmr ? tomorrow : today;
            String key = dayKey + "|" + e.name + "|" + e.city;
            if (done.contains(key)) continue;
            done.add(key);
            // unter 10 km nur als Größenordnung
            String dist = d < 10 ? L.t("unter 10 km") : Math.round(d) + " km";
            String body = tmr ? L.t("Beginnt morgen in {0}, {1} von dir.").replace("{0}", e.city).replace("{1}", dist) : L.t("Beginnt heute in {0}, {1} von dir.").replace("{0}", e.city).replace("{1}", dist);
            show(ctx, 7700 + Math.abs(key.hashCode() % 1000),
                    (Prides.isFest(e) ? Prides.festLabel(e) : "\ud83c\udff3\ufe0f\u200d\ud83c\udf08 Pride & CSD") + " · " + e.name, body);
        }
        p.edit().putStringSet("done", done).apply();
    }

    private static void show(Context ctx, int id, String title, String text) {
        // The id also serves as the request code. With FLAG_UPDATE_CURRENT, equal ids share one
        // PendingIntent.
        PendingIntent pi = PendingIntent.getActivity(ctx, id,
                new Intent(ctx, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification n = new Notification.Builder(ctx, Notif.CH_INFO)
                .setSmallIcon(R.drawable.ic_logo)
                .setColor(Ui.PETROL)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text))
                .setContentIntent(pi)
                .setAutoCancel(true)
                .build();
        // Ein Hintergrunddienst darf am Zustellen der Mitteilung nicht sterben.
        try { ctx.getSystemService(NotificationManager.class).notify(id, n); }
        catch (RuntimeException ignored) {}
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        // check() reads preferences and event data, so it runs off the main thread. Returning true
        // keeps the job open until jobFinished.
        new Thread(() -> {
            // Ein fehlerhafter Lauf darf die Meldungen nicht für immer beenden;
            // der nächste Lauf versucht es neu.
            try { check(getApplicationContext()); } catch (Exception ignored) {}
            // No reschedule request; the periodic rhythm brings the next run.
            jobFinished(params, false);
        }, "rangr-termine").start();
        return true;
    }

    /**
     * Asks for a reschedule. The worker thread itself is not interrupted.
     */
    @Override
    public boolean onStopJob(JobParameters params) { return true; }
}
