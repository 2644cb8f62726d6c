/*
 * Runs the date check-in, the emergency alert and live location sharing, keeping their state in
 * the "safety" preferences and driving them from alarms, the periodic tick() and the broadcast
 * Receiver. startCheckin or extend stores an end time and schedules a due alarm at that time and a
 * grace alarm 15 minutes later. onDue posts an ongoing question with OK and +30 actions; onGrace
 * sends the trusted peer an alert with the current location and starts sharing with them. Outgoing
 * sharing keeps a JSON map from peer id to expiry plus a per-peer "sent:" timestamp, while
 * incoming positions pass through onLoc into the separate "liveloc" preferences that in() reads
 * back.
 */
package de.brivoto.nahbar;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Icon;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Sicherheits-Funktionen: Date-Check-in mit Eskalation an die Vertrauensperson,
 * Notfall-Knopf und Live-Standort-Teilen.
 */
final class Safety {

    private Safety() {}

    /**
     * 900,000 ms; the grace alarm fires at end + this value and tick() uses the same offset. The
     * texts in onDue state the 15 minutes as literal text, so they do not follow a change here.
     */
    static final long GRACE_MS = 15 * 60 * 1000L;        // 15 Min nach Ablauf ohne Rückmeldung → Vertrauensperson wird benachrichtigt
    /**
     * shareTick sends a peer a new position only when at least 120,000 ms have passed since that
     * peer's "sent:" timestamp.
     */
    static final long SHARE_EVERY_MS = 2 * 60 * 1000L;   // Standort-Intervall beim Teilen
    /**
     * The due question and the alerted notice share this id, so posting one replaces the other and
     * cancelNotif removes whichever is shown.
     */
    private static final int NOTIF_CI = 4711;

    /**
     * Each action string is also the source of its alarm request code in alarmIntent, so every
     * action has one PendingIntent that schedule replaces and cancel can find.
     */
    static final String ACT_DUE = "de.brivoto.nahbar.CI_DUE";
    static final String ACT_GRACE = "de.brivoto.nahbar.CI_GRACE";
    static final String ACT_OK = "de.brivoto.nahbar.CI_OK";
    static final String ACT_PLUS = "de.brivoto.nahbar.CI_PLUS";

    // ---- Einstellungen -------------------------------------------------------------

    static SharedPreferences prefs(Context ctx) {
        // One file holds the trusted id, the check-in keys ci_until, ci_with, ci_alerted and
        // ci_asked, the "shares" map and the "sent:<peer>" timestamps.
        return ctx.getSharedPreferences("safety", Context.MODE_PRIVATE);
    }

    /**
     * Returns the stored id only while that peer exists, has a pub value and is not blocked;
     * otherwise it returns null even though the key stays stored, and every sender here then acts
     * as if no trusted person were set.
     */
    static String trusted(Context ctx) {
        String id = prefs(ctx).getString("trusted", null);
        Peer p = id == null ? null : Store.get(ctx).peer(id);
        return (p != null && p.pub != null && !p.blocked) ? id : null;
    }

    /**
     * Passing null removes the key, as SharedPreferences defines for putString.
     */
    static void setTrusted(Context ctx, String peerId) {
        prefs(ctx).edit().putString("trusted", peerId).apply();
    }

    // ---- Date-Check-in ---------------------------------------------------------------

    static String summary(Context ctx) {
        // A stored end time takes precedence, and the check-in counts as running even after that
        // time has passed, until endCheckin removes the key.
        long until = checkinUntil(ctx);
        if (until > 0) return L.t("Check-in läuft bis ") + hm(until) + L.t(" – tippen zum Beenden");
        String tid = trusted(ctx);
        // peer(tid) cannot be null here, because trusted() already returned this id only for an
        // existing peer.
        return tid == null
            ? L.t("Vertrauensperson, Date-Check-in, Live-Standort und Notfall-Knopf.")
            : L.t("Vertrauensperson: ") + Store.get(ctx).peer(tid).displayName() + L.t(" · Check-in & Notfall bereit");
    }

    static String hm(long t) {
        // 24-hour hours and minutes in the device's default time zone, e.g. "21:05".
        return new SimpleDateFormat("HH:mm", Locale.GERMANY).format(new Date(t));
    }

    /**
     * 0 means no check-in is running; endCheckin removes the key so this default comes back.
     */
    static long checkinUntil(Context ctx) { return prefs(ctx).getLong("ci_until", 0); }
    static String checkinWith(Context ctx) { return prefs(ctx).getString("ci_with", ""); }
    static boolean alerted(Context ctx) { return prefs(ctx).getBoolean("ci_alerted", false); }

    static void startCheckin(Context ctx, long minutes, String treffen) {
        // Example: 90 minutes adds 5,400,000 ms to the current time.
        long end = System.currentTimeMillis() + minutes * 60_000L;
        // ci_alerted is reset so a new check-in can alert again; a null meeting note is stored as
        // an empty string.
        prefs(ctx).edit().putLong("ci_until", end).putString("ci_with", treffen == null ? "" : treffen.trim())
            .putBoolean("ci_alerted", false).apply();
        // Rescheduling an action reuses the same PendingIntent, so earlier due and grace alarms
        // are replaced rather than added.
        schedule(ctx, end, ACT_DUE);
        schedule(ctx, end + GRACE_MS, ACT_GRACE);
        Bus.post();
    }

    static void extend(Context ctx, long minutes) {
        // Extends from the later of now and the current end. With an end of 20:00, +30 at 19:50
        // gives 20:30, but +30 at 20:10 gives 20:40.
        long base = Math.max(System.currentTimeMillis(), checkinUntil(ctx));
        long end = base + minutes * 60_000L;
        prefs(ctx).edit().putLong("ci_until", end).putBoolean("ci_alerted", false).apply();
        // Also clears ci_asked, so the new end time can show the question again.
        cancelNotif(ctx);
        schedule(ctx, end, ACT_DUE);
        schedule(ctx, end + GRACE_MS, ACT_GRACE);
        Bus.post();
    }

    static void endCheckin(Context ctx) {
        // Read before the keys are removed, because removal makes alerted() return false.
        boolean wasAlerted = alerted(ctx);
        prefs(ctx).edit().remove("ci_until").remove("ci_with").remove("ci_alerted").apply();
        cancel(ctx, ACT_DUE);
        cancel(ctx, ACT_GRACE);
        cancelNotif(ctx);
        String trusted = trusted(ctx);
        // The all-clear goes only when an alert was sent earlier, and it also ends the live share
        // that alert started.
        if (wasAlerted && trusted != null) {
            // Entwarnung an die bereits benachrichtigte Vertrauensperson
            BleEngine.get(ctx).send(trusted, L.t("✅ Entwarnung: Mir geht es gut. Danke, dass du da bist!"));
            stopShare(ctx, trusted);
        }
        Bus.post();
    }

    // ---- Wecker-Plumbing ------------------------------------------------------------

    private static PendingIntent alarmIntent(Context ctx, String action) {
        // Same action gives the same request code and intent, so FLAG_UPDATE_CURRENT updates one
        // entry instead of creating another.
        return PendingIntent.getBroadcast(ctx, action.hashCode(),
            new Intent(ctx, Receiver.class).setAction(action),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * RTC_WAKEUP uses wall-clock time and wakes the device. An inexact alarm may fire late, and
     * tick() covers that gap.
     */
    private static void schedule(Context ctx, long at, String action) {
        AlarmManager am = ctx.getSystemService(AlarmManager.class);
        PendingIntent pi = alarmIntent(ctx, action);
        try {
            // exakt nur wenn der Nutzer es erlaubt hat, sonst ungenau
            if (Build.VERSION.SDK_INT >= 31 && !am.canScheduleExactAlarms()) {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
            } else {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
            }
        } catch (SecurityException e) {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
        }
    }

    private static void cancel(Context ctx, String action) {
        ctx.getSystemService(AlarmManager.class).cancel(alarmIntent(ctx, action));
    }

    static boolean exactAllowed(Context ctx) {
        // Below API 31 exact alarms need no user permission, so this is always true there.
        return Build.VERSION.SDK_INT < 31 || ctx.getSystemService(AlarmManager.class).canScheduleExactAlarms();
    }

    /** Lückennetz, falls Wecker ausbleiben: prüft Ablauf und Nachfrist und treibt das Standort-Teilen an. */
    static void tick(Context ctx) {
        long until = checkinUntil(ctx);
        long now = System.currentTimeMillis();
        if (until > 0) {
            // Grace is checked first: after a long sleep with end 20:00 and now 20:20 the alert
            // goes out at once without asking, whereas at 20:05 only the question is posted, once,
            // guarded by ci_asked.
            if (now >= until + GRACE_MS && !alerted(ctx)) onGrace(ctx);
            else if (now >= until && !prefs(ctx).getBoolean("ci_asked", false) && !alerted(ctx)) onDue(ctx);
        }
        // Runs whether or not a check-in is active, since shares can also come from the emergency
        // button.
        shareTick(ctx);
    }

    private static void onDue(Context ctx) {
        // ci_asked stops tick() from reposting the question; the Receiver's due path does not
        // check it.
        prefs(ctx).edit().putBoolean("ci_asked", true).apply();
        // Fixed request codes 11, 12 and 13 keep the OK, +30 and open intents separate from each
        // other.
        PendingIntent ok = PendingIntent.getBroadcast(ctx, 11,
            new Intent(ctx, Receiver.class).setAction(ACT_OK), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent plus = PendingIntent.getBroadcast(ctx, 12,
            new Intent(ctx, Receiver.class).setAction(ACT_PLUS), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent open = PendingIntent.getActivity(ctx, 13,
            new Intent(ctx, SafetyActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        String tid = trusted(ctx);
        String trustedName = tid == null ? L.t("deine Vertrauensperson") : Store.get(ctx).peer(tid).displayName();
        // Ongoing, so the user cannot swipe it away and must answer through OK, +30 or the screen
        // it opens.
        Notification n = new Notification.Builder(ctx, "sicherheit")
            .setSmallIcon(R.drawable.ic_logo)
            .setColor(Ui.PETROL)
            .setContentTitle(L.t("🛡 Alles gut bei dir?"))
            .setContentText(L.t("Dein Date-Check-in ist abgelaufen. Meldest du dich nicht in 15 Min., wird ") + trustedName + L.t(" benachrichtigt."))
            .setStyle(new Notification.BigTextStyle().bigText(L.t("Dein Date-Check-in ist abgelaufen. Meldest du dich nicht innerhalb von ") + L.t("15 Minuten, bekommt ") + trustedName + L.t(" automatisch eine Nachricht mit deinem Standort.")))
            .setCategory(Notification.CATEGORY_ALARM)
            .setOngoing(true)
            .setContentIntent(open)
            .addAction(new Notification.Action.Builder(Icon.createWithResource(ctx, R.drawable.ic_logo), L.t("✅ Alles gut"), ok).build())
            .addAction(new Notification.Action.Builder(Icon.createWithResource(ctx, R.drawable.ic_logo), L.t("+30 Min."), plus).build())
            .build();
        // Posting failures are swallowed; ci_asked stays set either way.
        try { ctx.getSystemService(NotificationManager.class).notify(NOTIF_CI, n); } catch (RuntimeException ignored) {}
    }

    private static void onGrace(Context ctx) {
        // Returns early without a running check-in or when an alert already went out, so repeated
        // alarms and ticks send only once.
        if (checkinUntil(ctx) == 0 || alerted(ctx)) return;
        // Set before sending so a second call made meanwhile sees it; reset below when nothing was
        // sent, so a later tick tries again.
        prefs(ctx).edit().putBoolean("ci_alerted", true).apply();
        String treffen = checkinWith(ctx);
        // Includes the planned end time and, if one was given, the meeting note.
        boolean sent = alert(ctx, L.t("⚠️ Rangr-Check-in: Ich habe mich nach meinem Date nicht zurückgemeldet (geplant bis ")
            + hm(checkinUntil(ctx)) + ")." + (treffen.isEmpty() ? "" : L.t("\nTreffen: ") + treffen) + L.t("\nBitte versuch mich zu erreichen."));
        // alert() returns false only without a valid trusted peer; the check-in then keeps running
        // and tick() retries.
        if (!sent) {
            prefs(ctx).edit().putBoolean("ci_alerted", false).apply();
            return;
        }
        // Hinweis an den Nutzer, dass die Vertrauensperson benachrichtigt wurde
        cancelNotif(ctx);
        Notification n = new Notification.Builder(ctx, "sicherheit")
            .setSmallIcon(R.drawable.ic_logo)
            .setColor(0xFFF87171)
            .setContentTitle(L.t("🛡 Vertrauensperson benachrichtigt"))
            .setContentText(L.t("Alles gut? Öffne Rangr und tippe auf „Alles gut“ – dann geht eine Entwarnung raus."))
            .setContentIntent(PendingIntent.getActivity(ctx, 13,
                new Intent(ctx, SafetyActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
            .build();
        try { ctx.getSystemService(NotificationManager.class).notify(NOTIF_CI, n); } catch (RuntimeException ignored) {}
        Bus.post();
    }

    private static void cancelNotif(Context ctx) {
        prefs(ctx).edit().remove("ci_asked").apply();
        ctx.getSystemService(NotificationManager.class).cancel(NOTIF_CI);
    }

    // ---- Nachrichten an die Vertrauensperson ----------------------------------------------

    /** Schickt <text> (+ Standort, falls bekannt) an die Vertrauensperson und startet das Live-Teilen. */
    static boolean alert(Context ctx, String text) {
        // Without a valid trusted peer nothing is sent and no sharing starts.
        String tid = trusted(ctx);
        if (tid == null) return false;
        Location loc = location(ctx);
        // Appends a map link when any location is known, otherwise a note that the position is
        // unknown.
        String body = text + (loc != null
            ? L.t("\n📍 Standort: ") + mapsUrl(loc.getLatitude(), loc.getLongitude())
            : L.t("\n📍 Standort gerade unbekannt"));
        BleEngine.get(ctx).send(tid, body);
        // Shares for 60 minutes; startShare keeps a later expiry that already exists.
        startShare(ctx, tid, 60);
        return true;
    }

    static boolean emergency(Context ctx) {
        return alert(ctx, L.t("🆘 NOTFALL – ich habe in Rangr den Notfall-Knopf gedrückt. Bitte melde dich sofort oder ruf Hilfe!"));
    }

    static String mapsUrl(double lat, double lon) {
        // Locale.US forces a decimal point. Five decimals turn 52.520008 into 52.52001.
        return String.format(Locale.US, "https://maps.google.com/?q=%.5f,%.5f", lat, lon);
    }

    // ---- Standort ---------------------------------------------------------------------------

    private static volatile Location fresh;
    private static long freshAsked;

    private static void requestFresh(Context ctx) {
        long now = System.currentTimeMillis();
        // At most one request per 60 s, only on API 30 or later where getCurrentLocation exists,
        // and only with location permission.
        if (now - freshAsked < 60_000 || Build.VERSION.SDK_INT < 30 || !Perms.location(ctx)) return;
        freshAsked = now;
        try {
            LocationManager lm = ctx.getSystemService(LocationManager.class);
            String provider = lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
            // The result arrives later, so the current tick uses older data and later ticks pick
            // up the fresh fix.
            lm.getCurrentLocation(provider, null, ctx.getMainExecutor(), loc -> { if (loc != null) fresh = loc; });
        } catch (RuntimeException ignored) {
            // kein Provider / kein Fix – dann bleibt der zuletzt bekannte Standort
        }
    }

    /** Bester Standort: der neueste aus NetEngine, frischer Abfrage und letzten bekannten Fixes. */
    static Location location(Context ctx) {
        // Keeps whichever candidate has the newest getTime(); returns null if no source has any
        // fix.
        Location best = NetEngine.get(ctx).lastLocation();
        Location f = fresh;
        if (f != null && (best == null || f.getTime() > best.getTime())) best = f;
        try {
            LocationManager lm = ctx.getSystemService(LocationManager.class);
            for (String p : lm.getProviders(true)) {
                Location l = lm.getLastKnownLocation(p);
                if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
            }
        } catch (SecurityException | IllegalArgumentException ignored) {}
        return best;
    }

    // ---- Live-Standort teilen (pro Freund, Ablaufzeit) -----------------------------------------

    private static JSONObject shares(Context ctx) {
        // A missing or unparsable value yields an empty map, so every share is then treated as
        // ended.
        try { return new JSONObject(prefs(ctx).getString("shares", "{}")); } catch (Exception e) { return new JSONObject(); }
    }

    /** Aktuell aktive Teilenden: Liste von {peerId, untilMs}. */
    static List<String[]> activeShares(Context ctx) {
        List<String[]> out = new ArrayList<>();
        JSONObject s = shares(ctx);
        long now = System.currentTimeMillis();
        Iterator<String> it = s.keys();
        while (it.hasNext()) {
            String id = it.next();
            // optLong gives 0 for missing or non-numeric values, so only future expiries are
            // listed; expired entries stay stored until shareTick removes them.
            if (s.optLong(id) > now) out.add(new String[]{id, String.valueOf(s.optLong(id))});
        }
        return out;
    }

    static void startShare(Context ctx, String peerId, int minutes) {
        try {
            JSONObject s = shares(ctx);
            // A longer running share wins: an existing expiry 90 minutes away survives a new
            // 60-minute request.
            long until = Math.max(s.optLong(peerId), System.currentTimeMillis() + minutes * 60_000L);
            s.put(peerId, until);
            // Resetting "sent:" to 0 makes the next shareTick send to this peer at once.
            prefs(ctx).edit().putString("shares", s.toString()).putLong("sent:" + peerId, 0).apply();
        } catch (Exception ignored) {}
        shareTick(ctx);   // sofort erster Standort
        Bus.post();
    }

    static void stopShare(Context ctx, String peerId) {
        JSONObject s = shares(ctx);
        // Only peers in the map get the end message; the update is posted either way.
        if (s.has(peerId)) {
            s.remove(peerId);
            prefs(ctx).edit().putString("shares", s.toString()).apply();
            sendLoc(ctx, peerId, null, 0);   // Beenden mitteilen
        }
        Bus.post();
    }

    private static void shareTick(Context ctx) {
        JSONObject s = shares(ctx);
        // With no shares it returns before requestFresh, so no location is requested.
        if (s.length() == 0) return;
        long now = System.currentTimeMillis();
        requestFresh(ctx);
        Location loc = null;
        boolean changed = false;
        Iterator<String> it = s.keys();
        while (it.hasNext()) {
            String id = it.next();
            long until = s.optLong(id);
            // Expired entries are dropped without an end message; the receiver's own stored expiry
            // ends the share there.
            if (until <= now) {
                it.remove();
                changed = true;
                continue;
            }
            if (now - prefs(ctx).getLong("sent:" + id, 0) < SHARE_EVERY_MS) continue;
            // The location is looked up at most once per tick and reused for every peer due.
            if (loc == null) loc = location(ctx);
            // Without any fix the peer is skipped and its "sent:" stays old, so the next tick
            // tries again.
            if (loc == null) continue;
            sendLoc(ctx, id, loc, until);
            prefs(ctx).edit().putLong("sent:" + id, now).apply();
        }
        if (changed) prefs(ctx).edit().putString("shares", s.toString()).apply();
        // Called with the location marker and a cutoff one hour back.
        Store.get(ctx).purgeCtl("\"t\":\"loc\"", now - 60 * 60_000L);  // verbrauchte Positionen nicht ewig anhäufen
    }

    private static void sendLoc(Context ctx, String peerId, Location loc, long until) {
        try {
            JSONObject body = new JSONObject().put("t", "loc");
            if (loc != null) {
                // Rounding to five decimals: 48.1371234 becomes 4813712.34, rounds to 4813712 and
                // ends as 48.13712. acc is -1 when the fix has no accuracy.
                body.put("lat", Math.round(loc.getLatitude() * 1e5) / 1e5)
                    .put("lon", Math.round(loc.getLongitude() * 1e5) / 1e5)
                    .put("acc", loc.hasAccuracy() ? Math.round(loc.getAccuracy()) : -1)
                    .put("ts", loc.getTime())
                    .put("until", until);
            } else {
                // onLoc treats any expiry not after now as the end of sharing.
                body.put("until", 0);   // Teilen beendet
            }
            BleEngine.get(ctx).queue(Msg.ctl(peerId, Crypto.hex(Crypto.random(8)), true, body.toString(),
                System.currentTimeMillis(), Msg.PENDING, false));
        } catch (Exception ignored) {}
    }

    // ---- Empfang eines geteilten Standorts ------------------------------------------------------

    static boolean isLocJson(String payload) {
        // Matches only the compact form without spaces that JSONObject.toString produces.
        return payload.contains("\"t\":\"loc\"");   // schneller Vorabtest; Details prüft onLoc
    }

    static void onLoc(Context ctx, String peerId, String msgId, String payload) {
        try {
            JSONObject body = new JSONObject(payload);
            Store st = Store.get(ctx);
            long now = System.currentTimeMillis();
            // empfangene Standort-Nachricht als Kontrollnachricht ablegen
            st.addMsg(Msg.ctl(peerId, msgId, false, "{\"t\":\"loc\"}", now, Msg.RECEIVED, false));
            SharedPreferences lp = ctx.getSharedPreferences("liveloc", Context.MODE_PRIVATE);
            // Read before writing, so only the first valid position of a share triggers the note
            // and push.
            JSONObject had = in(ctx, peerId);   // vor dem Ändern: hatte der schon ein (gültiges) Teilen offen?
            // A missing until gives 0 and ends the share; a sender asking for 10 hours is cut to
            // now plus 3 hours.
            long until = Math.min(body.optLong("until"), now + 3 * 60 * 60_000L);  // Ablaufzeit gedeckelt auf 3 Std.
            Peer p = st.peer(peerId);
            String name = p == null ? L.t("Jemand") : p.displayName();
            if (until <= now) {
                lp.edit().remove(peerId).apply();   // Teilen beendet
                if (had != null) Swaps.note(ctx, peerId, "📍 " + name + L.t(" teilt den Live-Standort nicht mehr"));
            } else {
                double lat = body.optDouble("lat"), lon = body.optDouble("lon");
                // Invalid coordinates are dropped silently; the stub was already stored, and the
                // purge and update below are skipped.
                if (Double.isNaN(lat) || Double.isNaN(lon) || Math.abs(lat) > 90 || Math.abs(lon) > 180) return;
                JSONObject loc = new JSONObject()
                    .put("lat", lat).put("lon", lon)
                    .put("acc", body.optInt("acc", -1))
                    .put("ts", Math.min(body.optLong("ts", now), now))
                    .put("until", until);
                lp.edit().putString(peerId, loc.toString()).apply();
                if (had == null) {  // neue Freigabe: Hinweis-Zeile + Push
                    Swaps.note(ctx, peerId, "📍 " + name + L.t(" teilt den Live-Standort mit dir bis ") + hm(until) + L.t(" – oben im Chat antippen"));
                    if (p != null) {
                        String ptxt = L.t("📍 teilt den Live-Standort mit dir bis ") + hm(until);
                        // The unread count is not raised while this peer's chat is open.
                        int unread = peerId.equals(ChatActivity.openPeer) ? 0 : st.addUnread(peerId);
                        Notif.message(ctx, p, ptxt, unread);
                    }
                }
            }
            st.purgeCtl("\"t\":\"loc\"", now - 60 * 60_000L);
            Bus.post();
        } catch (Exception ignored) {}
    }

    /** Aktuelle, noch gültige geteilte Position von peerId oder null. */
    static JSONObject in(Context ctx, String peerId) {
        try {
            String s = ctx.getSharedPreferences("liveloc", Context.MODE_PRIVATE).getString(peerId, null);
            if (s == null) return null;
            JSONObject o = new JSONObject(s);
            // Expired entries come back as null but are not removed.
            return o.optLong("until") > System.currentTimeMillis() ? o : null;
        } catch (Exception e) { return null; }
    }

    // ---- Wecker-Empfänger -----------------------------------------------------------------------

    public static final class Receiver extends BroadcastReceiver {
        @Override public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();
            if (action == null) return;
            switch (action) {
                case ACT_DUE:
                    // Ignored once the check-in has ended or an alert has gone out.
                    if (checkinUntil(ctx) > 0 && !alerted(ctx)) onDue(ctx);
                    break;
                case ACT_GRACE:
                    // onGrace repeats its own guards.
                    if (checkinUntil(ctx) > 0) onGrace(ctx);
                    break;
                case ACT_OK:
                    // OK from the notification ends the check-in and sends the all-clear if an
                    // alert had gone out.
                    endCheckin(ctx);
                    Ui.toast(ctx, L.t("Schön, dass alles gut ist 💚"));
                    break;
                case ACT_PLUS:
                    // +30 counts from the later of now and the old end, as extend does.
                    extend(ctx, 30);
                    Ui.toast(ctx, L.t("Check-in um 30 Minuten verlängert"));
                    break;
            }
        }
    }
}
