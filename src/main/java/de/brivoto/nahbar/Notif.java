/*
 * Creates the app's four notification channels and posts the service, chat, group and hint
 * notifications into them. The foreground service posts service(...) when it starts. After that,
 * updateService redraws it only when the status text changes and also refreshes the widget, while
 * resetService clears that cache. Chat and group notifications share one tag and are keyed by the
 * hash of the peer or group key, so a newer one replaces the older and cancel removes it. message,
 * group and info first check mailbox mode and the in-app banner, and with the lock enabled they
 * hide names, text and photos.
 */
package de.brivoto.nahbar;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;

/** Benachrichtigungskanäle und Benachrichtigungen. */
final class Notif {
    static final String CH_MSG = "nachrichten";
    /** Immer still – Anzeige fuer den laufenden Dienst, kein Ton, keine Badge. */
    static final String CH_SVC = "hintergrund_still";
    /** Hinweise: Begegnungen, gegenseitiges Interesse und Ähnliches. */
    static final String CH_INFO = "hinweise";
    /** Sicherheit: Date-Check-in, Notfall und geteilter Live-Standort. */
    static final String CH_SAFE = "sicherheit";
    /**
     * Serves as both notification tag and category, so a chat notification is found again by this
     * tag plus the key hash.
     */
    private static final String TAG_MSG = "msg";

    private Notif() {
    }

    /**
     * Creating a channel that already exists leaves the user's settings for it untouched, so this
     * can run at every start. Channels must exist before anything is posted to them.
     */
    static void channels(Context ctx) {
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        NotificationChannel chMsg = new NotificationChannel(CH_MSG,
                L.t("Nachrichten"), NotificationManager.IMPORTANCE_HIGH);
        chMsg.setDescription(L.t("Neue Nachrichten von Leuten in deiner Nähe"));
        chMsg.enableLights(true);
        chMsg.setLightColor(Ui.PETROL_LIGHT);
        chMsg.enableVibration(true);
        // alter Dienstkanal
        try {
            // Removes the channel id "hintergrund"; any failure is ignored so the setup continues.
            nm.deleteNotificationChannel("hintergrund");
        } catch (RuntimeException ignored) {
        }

        NotificationChannel chSvc = new NotificationChannel(CH_SVC,
                L.t("Suche im Hintergrund"), NotificationManager.IMPORTANCE_MIN);
        chSvc.setDescription(L.t("Zeigt an, dass Rangr per Bluetooth aktiv ist – darf ausgeschaltet werden, Rangr läuft trotzdem weiter"));
        chSvc.setShowBadge(false);
        // Sound and vibration are switched off on top of minimal importance, so the service notice
        // stays silent.
        chSvc.setSound(null, null);
        chSvc.enableVibration(false);

        nm.createNotificationChannel(chMsg);
        nm.createNotificationChannel(chSvc);
        NotificationChannel chInfo = new NotificationChannel(CH_INFO,
                L.t("Hinweise"), NotificationManager.IMPORTANCE_DEFAULT);
        chInfo.setDescription(L.t("Begegnungen, gegenseitiges Interesse und Ähnliches"));
        nm.createNotificationChannel(chInfo);
        // Sicherheitshinweise sollen auch bei "Nicht stören" durchkommen.
        NotificationChannel chSafe = new NotificationChannel(CH_SAFE,
                L.t("Sicherheit"), NotificationManager.IMPORTANCE_HIGH);
        chSafe.setDescription(L.t("Date-Check-in, Notfall und geteilter Live-Standort"));
        chSafe.enableVibration(true);
        // Asks for safety notices to pass through Do Not Disturb.
        chSafe.setBypassDnd(true);
        nm.createNotificationChannel(chSafe);
    }

    /**
     * The same id is used for startForeground and for the later notify calls, so an update
     * replaces the foreground notice instead of adding one. It is also the request code of the
     * stop intent.
     */
    static final int SVC_ID = 1;

    /**
     * Dauerhafte Benachrichtigung des Dienstes, mit Knopf zum Beenden.
     * Im Briefkastenmodus steht dort nur der Briefkasten-Hinweis.
     */
    static Notification service(Context ctx, String status) {
        // In mailbox mode the shown text is fixed, while updateService still compares the raw
        // status passed in.
        if (Mailbox.on(ctx)) status = "📮 " + L.t("Rangr-Briefkasten aktiv");
        PendingIntent open = PendingIntent.getActivity(ctx, 0,
                new Intent(ctx, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // The stop button sends ACTION_STOP to NearbyService, whose onStartCommand removes the
        // foreground notice, stops the service and returns START_NOT_STICKY.
        PendingIntent stop = PendingIntent.getService(ctx, SVC_ID,
                new Intent(ctx, NearbyService.class).setAction(NearbyService.ACTION_STOP),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        return new Notification.Builder(ctx, CH_SVC)
                .setSmallIcon(R.drawable.ic_logo)
                .setColor(Ui.PETROL)
                .setContentTitle(L.t("Rangr ist aktiv"))
                .setContentText(status)
                .setOngoing(true)
                .setShowWhen(false)
                .setContentIntent(open)
                .addAction(new Notification.Action.Builder(
                        Icon.createWithResource(ctx, R.drawable.ic_block),
                        L.t("Beenden"), stop).build())
                .build();
    }

    // Zuletzt angezeigter Status der Dienst-Benachrichtigung
    private static String lastSvc;

    /**
     * NearbyService calls this after starting, so the next updateService posts even if the status
     * matches the last one drawn.
     */
    static synchronized void resetService() {
        lastSvc = null;
    }
    /** Nur neu zeichnen, wenn sich der Status geändert hat. */
    static synchronized void updateService(Context ctx, String status) {
        // The widget and the event tick run on every call, even when the service is stopped or the
        // status is unchanged.
        NearbyWidget.update(ctx); // Kachel mitziehen
        Events.tick(ctx);
        // Posts only while the service runs and only for a new status.
        if (!NearbyService.running || status.equals(lastSvc)) return;
        lastSvc = status;
        try {
            ctx.getSystemService(NotificationManager.class).notify(SVC_ID, service(ctx, status));
        } catch (RuntimeException ignored) {
        }
    }

    /** Eine Nachricht. Inhalt wird nur angezeigt, wenn die Sperre aus ist. */
    static void message(Context ctx, Peer p, String preview, int count) {
        // Im Briefkastenmodus keine Benachrichtigungen.
        if (Mailbox.on(ctx)) return;
        // Chat ist gerade offen: keine Benachrichtigung.
        if (p.id.equals(ChatActivity.openPeer)) return;
        Intent open = new Intent(ctx, MainActivity.class).putExtra("tab", 1);
        Intent chat = new Intent(ctx, ChatActivity.class).putExtra("id", p.id);
        // Liste → Chat, damit "zurück" nicht direkt aus der App führt
        if (InApp.show("💬", p.bitmap(), p.displayName(), preview,
                new Intent(ctx, ChatActivity.class).putExtra("id", p.id))) {
            return; // Nutzer sieht es direkt – nichts in die Leiste schreiben
        }
        // The back stack holds the main screen on the chats tab and then the chat, so pressing
        // back leads to the list. The request code, taken from the peer hash, keeps each chat's
        // PendingIntent separate, and FLAG_UPDATE_CURRENT refreshes its extras.
        PendingIntent pi = TaskStackBuilder.create(ctx).addNextIntent(open)
                .addNextIntent(chat).getPendingIntent(p.id.hashCode(),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // Sperre aktiv: weder Name noch Inhalt, auf dem Sperrbildschirm gar nichts.
        boolean dezent = Lock.enabled(ctx);
        String safeTitle = dezent ? L.t("Rangr") : p.displayName();
        // With the lock on and a count of 3 the text becomes "3 neue Nachrichten"; a count of 1
        // gives "Neue Nachricht".
        String bodyText = dezent
                ? (count > 1 ? count + L.t(" neue Nachrichten") : L.t("Neue Nachricht"))
                : preview;
        Notification.Builder b = new Notification.Builder(ctx, CH_MSG)
                .setSmallIcon(R.drawable.ic_logo)
                .setColor(Ui.PETROL)
                .setContentTitle(safeTitle)
                .setContentText(bodyText)
                .setVisibility(dezent ? Notification.VISIBILITY_SECRET : Notification.VISIBILITY_PRIVATE)
                .setStyle(new Notification.BigTextStyle().bigText(bodyText))
                .setCategory(TAG_MSG)
                .setAutoCancel(true)
                .setContentIntent(pi);
        // The count goes into the subtext only without the lock, because under the lock the body
        // already states it.
        if (count > 1 && !dezent) b.setSubText(count + L.t(" neue Nachrichten"));
        if (count > 1) b.setNumber(count);
        // No avatar is shown under the lock.
        Bitmap pic = dezent ? null : p.bitmap();
        if (pic != null) b.setLargeIcon(pic);
        // Pro Chat eine Benachrichtigung, die ersetzt wird.
        try {
        // Tag plus peer hash identify the chat's notification, so a newer message replaces it;
        // posting failures are swallowed.
        ctx.getSystemService(NotificationManager.class)
                .notify(TAG_MSG, p.id.hashCode(), b.build());
        } catch (RuntimeException ignored) {}
    }

    static void group(Context ctx, Group g, String author, String preview, int count) {
        // Mirrors message, but keyed by g.key() and with the sender placed before the preview.
        if (Mailbox.on(ctx)) return; // wie bei message()
        // Analog zu message(): wer diese Gruppe offen hat, braucht keinen Ton/Banner dazu.
        if (g.key().equals(ChatActivity.openPeer)) return;
        Intent open = new Intent(ctx, MainActivity.class).putExtra("tab", 1);
        Intent chat = new Intent(ctx, ChatActivity.class).putExtra("id", g.key());
        // In-App-Banner zuerst
        if (InApp.show("👥", null, g.name, author + ": " + preview,
                new Intent(ctx, ChatActivity.class).putExtra("id", g.key()))) return;
        PendingIntent pi = TaskStackBuilder.create(ctx)
                .addNextIntent(open).addNextIntent(chat)
                .getPendingIntent(g.key().hashCode(),
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        boolean dezent = Lock.enabled(ctx);
        String safeTitle = dezent ? L.t("Rangr") : g.name;
        // Bei aktiver Sperre weder Absender noch Inhalt.
        String bodyText = dezent
                ? (count > 1 ? count + L.t(" neue Nachrichten") : L.t("Neue Nachricht"))
                : author + ": " + preview;
        Notification.Builder b = new Notification.Builder(ctx, CH_MSG)
                .setSmallIcon(R.drawable.ic_logo)
                .setColor(Ui.PETROL)
                .setContentTitle(safeTitle)
                .setContentText(bodyText)
                .setVisibility(dezent ? Notification.VISIBILITY_SECRET : Notification.VISIBILITY_PRIVATE)
                .setStyle(new Notification.BigTextStyle().bigText(bodyText))
                .setCategory(TAG_MSG)
                .setAutoCancel(true)
                .setContentIntent(pi);
        // Unlike message, this sets no subtext and no large icon.
        if (count > 1) b.setNumber(count);
        try {
        ctx.getSystemService(NotificationManager.class)
                .notify(TAG_MSG, g.key().hashCode(), b.build());
        } catch (RuntimeException ignored) {}
    }

    /** Hinweis im Kanal "hinweise". */
    static void info(Context ctx, String tag, String title, String msg, Intent open, Bitmap pic) {
        // Im Briefkastenmodus keine Benachrichtigungen.
        if (Mailbox.on(ctx)) return;
        // In-App zuerst, ehe die Leiste greift
        if (InApp.show(null, pic, title, msg, new Intent(open))) return;
        // The request code, from the tag hash, separates the PendingIntents of different hint
        // tags. addFlags changes open itself, which is why the banner was given a copy.
        PendingIntent pi = PendingIntent.getActivity(ctx, tag.hashCode(),
                open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        boolean dezent = Lock.enabled(ctx);
        String safeTitle = dezent ? L.t("Rangr") : title;
        String bodyText = dezent ? L.t("Neuer Hinweis") : msg;
        Notification.Builder b = new Notification.Builder(ctx, CH_INFO)
                .setSmallIcon(R.drawable.ic_logo)
                .setColor(Ui.PETROL)
                .setContentTitle(safeTitle)
                .setContentText(bodyText)
                .setVisibility(dezent ? Notification.VISIBILITY_SECRET : Notification.VISIBILITY_PRIVATE)
                .setStyle(new Notification.BigTextStyle().bigText(bodyText))
                .setAutoCancel(true)
                .setContentIntent(pi);
        // The photo is dropped under the lock, so only the neutral title and "Neuer Hinweis"
        // remain.
        if (dezent) pic = null; // bei aktiver Sperre kein Foto
        if (pic != null) b.setLargeIcon(pic);
        try {
        // A fixed id under the tag means a new hint with the same tag replaces the old one, while
        // different tags stay side by side.
        ctx.getSystemService(NotificationManager.class).notify(tag, 7, b.build());
        } catch (RuntimeException ignored) {}
    }

    /** Räumt die Benachrichtigung eines Chats weg. */
    static void cancel(Context ctx, String peerId) {
        // Uses the same tag and key hash as message and group, so a peer id, or a group key,
        // removes that chat's notification.
        ctx.getSystemService(NotificationManager.class).cancel(TAG_MSG, peerId.hashCode());
    }
}
