/*
 * Shows a home-screen widget that counts nearby people. update merges live Bluetooth sightings and
 * online remotes into one id set, builds a headline and a subline, and pushes both to every placed
 * instance of the widget. onUpdate forces a redraw by clearing the cached text.
 */
package de.brivoto.nahbar;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import java.util.HashSet;
import java.util.Set;

/** Startbildschirm-Kachel: wer gerade in der Nähe ist, ohne die App zu öffnen. */
public class NearbyWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
        // Clearing the cache makes the unchanged-text check fail, so an update triggered by the
        // system always repaints.
        lastText = "";
        update(ctx);
    }

    // Nur bei geändertem Text neu malen, sonst höchstens alle 30 Minuten.
    private static String lastText = "";
    /**
     * Starts at zero, so the first call passes the 30-minute check whatever the text is.
     */
    private static long lastUpdate;

    static void update(Context ctx) {
        try {
            AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
            int[] ids = mgr.getAppWidgetIds(new ComponentName(ctx, NearbyWidget.class));
            // With no widget placed there is nothing to compute.
            if (ids == null || ids.length == 0) return;

            long now = System.currentTimeMillis();
            Store store = Store.get(ctx);
            // Wer per Bluetooth und online in der Nähe ist, zählt nur einmal;
            // blockierte Leute zählen nicht.
            BleEngine ble = BleEngine.get(ctx);
            Set<String> nearbyIds = new HashSet<>();
            int bleCount = 0;
            for (String id : ble.liveIds()) {
                BleEngine.Live l = ble.live(id);
                // Unknown live entries and sightings older than the live window are skipped.
                if (l == null || now - l.lastSeen >= BleEngine.liveMs()) continue;
                Peer p = store.peer(id);
                if (p != null && p.blocked) continue;
                // The set counts each Bluetooth id once, and bleCount grows only for new ids.
                if (nearbyIds.add(id)) bleCount++;
            }
            NetEngine net = NetEngine.get(ctx);
            for (String id : net.nearbyIds()) {
                NetEngine.Remote r = net.remote(id);
                Peer p = store.peer(id);
                // An online remote counts only with a stored, unblocked peer that has a profile.
                // Ids already counted over Bluetooth are absorbed by the set. Example: two
                // Bluetooth ids, one of them also online, plus one id that is only online gives
                // nearby 3 with bleCount 2.
                if (r != null && r.online && p != null && !p.blocked && p.hasProfile())
                    nearbyIds.add(id);
            }
            int nearby = nearbyIds.size();
            String big = nearby == 0 ? L.t("Gerade niemand")
                    : nearby + L.t(" in der Nähe");
            String smalltext;
            if (nearby == 0) {
                smalltext = L.t("Rangr schaut weiter für dich");
            } else if (bleCount > 0) {
                smalltext = bleCount + L.t(" davon per Bluetooth ganz nah");
            } else {
                smalltext = L.t("online in deiner Umgebung");
            }
            String cur = big + "|" + smalltext;
            // Skips only when the combined text is unchanged and was drawn under 30 minutes ago,
            // so a changed count redraws at once.
            if (cur.equals(lastText) && now - lastUpdate < 30 * 60_000L) return;
            lastText = cur;
            lastUpdate = now;

            RemoteViews v = new RemoteViews(ctx.getPackageName(), R.layout.widget_nearby);
            v.setTextViewText(R.id.w_count, big);
            v.setTextViewText(R.id.w_sub, smalltext);
            Intent open = new Intent(ctx, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent pi = PendingIntent.getActivity(ctx, 77, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // Tapping the widget root opens the main screen in a new task.
            v.setOnClickPendingIntent(R.id.w_root, pi);
            mgr.updateAppWidget(ids, v);
        } catch (RuntimeException ignored) {
        }
    }
}
