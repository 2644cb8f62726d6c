/*
 * Fills the home-screen widget with up to three upcoming events: starred ones first, then
 * unstarred events within the notification radius (100 km when that is off) that fall within the
 * next 14 days. The position and radius come from the same preferences TermNotify writes, and
 * TermNotify calls refresh after each star change and each job run. onUpdate only moves refresh to
 * a background thread. Each event is reduced to its next date via next(), which both filters it
 * and sorts it.
 */
package de.brivoto.nahbar;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Homescreen-Widget: die gemerkten (⭐) und nahen Termine mit Tag.
 * Gemerkte stehen oben.
 */
public class TermWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
        Context app = ctx.getApplicationContext();
        // refresh walks every event and computes distances, so it runs off the calling thread; the
        // application context is passed into the thread.
        new Thread(() -> refresh(app), "rangr-termwidget").start();
    }

    /** Nächster Tag des Termins ab heute, sonst null. */
    private static String next(Prides.P e, String today) {
        // With explicit days, the first one not before today wins, so the days are expected in
        // ascending order.
        if (e.days.length > 0) {
            for (String d : e.days) if (d.compareTo(today) >= 0) return d;
            return null;
        } else if (!e.start.isEmpty()) {
            String last = e.end.isEmpty() ? e.start : e.end;
            // An event that started earlier and ends today or later returns today. One that starts
            // in the future returns its start. One whose end, or its start if there is no end,
            // lies before today returns null.
            return last.compareTo(today) < 0 ? null : (e.start.compareTo(today) > 0 ? e.start : today);
        }
        return null;
    }

    static void refresh(Context ctx) {
        try {
            AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
            int[] ids = mgr.getAppWidgetIds(new ComponentName(ctx, TermWidget.class));
            // With no widget placed, the event scan is skipped entirely.
            if (ids == null || ids.length == 0) return;   // nichts eingebaut -> nichts rechnen

            SharedPreferences p = TermNotify.prefs(ctx);
            boolean hasPos = p.contains("lat");
            double lat = p.getFloat("lat", 0), lon = p.getFloat("lon", 0);
            // A radius of 0 means notifications are off; the widget still uses 100 km for its near
            // list.
            int km = TermNotify.km(ctx) > 0 ? TermNotify.km(ctx) : 100;
            String today = Prides.day(0), tomorrow = Prides.day(1), limit = Prides.day(14);

            List<Row> star = new ArrayList<>(), near = new ArrayList<>();
            for (Prides.P e : Prides.all(ctx)) {
                String n = next(e, today);
                if (n == null) continue;
                boolean saved = TermNotify.starred(ctx, e);
                double d = -1;
                // Coordinates of exactly 0/0 count as unknown, so d stays -1 and only a starred
                // event can still be listed.
                if (hasPos && (e.lat != 0 || e.lon != 0)) {
                    float[] r = new float[1];
                    Location.distanceBetween(lat, lon, e.lat, e.lon, r);
                    d = r[0] / 1000.0;
                }
                // Starred events bypass the distance check and the 14-day limit. The limit is a
                // plain string comparison on the day keys.
                if (!saved && (d < 0 || d > km || n.compareTo(limit) > 0)) continue;
                // The day key is cut at positions 5–6 and 8–9, so a next day such as the 3rd of
                // May shows as "03.05.".
                String tag = n.equals(today) ? L.t("Heute") : n.equals(tomorrow) ? L.t("Morgen")
                        : n.substring(8, 10) + "." + n.substring(5, 7) + ".";
                String line = (saved ? "⭐ " : "") + tag + " · " + e.name + " · " + e.city;
                (saved ? star : near).add(new Row(n, line));
            }
            // Both lists sort by the next-day string; events on the same day keep the order
            // returned by Prides.all.
            Collections.sort(star, (a, b) -> a.day.compareTo(b.day));
            Collections.sort(near, (a, b) -> a.day.compareTo(b.day));
            // Gemerkte oben, danach die nahen
            List<Row> rows = new ArrayList<>(star); rows.addAll(near);

            RemoteViews v = new RemoteViews(ctx.getPackageName(), R.layout.widget_term);
            int[] ln = {R.id.wt_1, R.id.wt_2, R.id.wt_3};
            v.setTextViewText(R.id.wt_title, "🎉 " + L.t("Termine in deiner Nähe"));
            // Slots without a row are set to an empty string, so text from an earlier update does
            // not linger.
            for (int i = 0; i < 3; i++) v.setTextViewText(ln[i], i < rows.size() ? rows.get(i).text : "");
            // With no rows, the message depends on whether a position has ever been saved.
            if (rows.isEmpty())
                v.setTextViewText(R.id.wt_1, hasPos ? L.t("In den nächsten 14 Tagen nichts in deiner Nähe.")
                        : L.t("Öffne einmal Events in Rangr, damit das Widget deinen Ort kennt."));
            v.setOnClickPendingIntent(R.id.wt_root, PendingIntent.getActivity(ctx, 78,
                    new Intent(ctx, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            // Every placed instance receives the same views.
            mgr.updateAppWidget(ids, v);
        } catch (RuntimeException ignored) {}
    }

    /**
     * Pairs the sort key, the next day, with the finished display line.
     */
    private static final class Row {
        final String day, text;
        Row(String d, String t) { day = d; text = t; }
    }
}
