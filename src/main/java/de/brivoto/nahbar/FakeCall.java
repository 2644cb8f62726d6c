/*
 * Lets the user schedule a fake incoming call that rings after a chosen delay. The delay dialog
 * stores the caller name and time under "name" and "at" in the "fakecall" preferences and arms an
 * alarm aimed at Receiver. When the alarm fires, ring clears "at", posts a call-category
 * notification whose full-screen intent opens Screen, and also tries to start Screen directly.
 * Screen rings and vibrates until the user declines, accepts or 45 seconds pass. NID ties these
 * together: it is the notification id and the alarm's request code, and NID + 1 is the screen's
 * request code, so cancel can undo both.
 */
package de.brivoto.nahbar;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Rettungsanruf: plant per Alarm einen vorgetäuschten eingehenden Anruf.
 * Zur gewählten Zeit kommen eine Vollbild-Notification und zusätzlich der
 * direkte Start des Anrufbildschirms; onCreate übernimmt Sperre, Ton und
 * Vibration.
 */
final class FakeCall {
    private FakeCall() {}

    static final String CH = "anruf";
    /**
     * Notification id shared by ring, cancel and Screen.onCreate; also the alarm PendingIntent's
     * request code, with NID + 1 used for the screen intent.
     */
    private static final int NID = 7301;

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("fakecall", Context.MODE_PRIVATE);
    }

    static void dialog(Activity a) {
        LinearLayout col = Ui.column(a);
        col.setPadding(Ui.dp(a, 22), Ui.dp(a, 4), Ui.dp(a, 22), 0);
        TextView i = Ui.text(a, L.t(
                "Dein Handy „klingelt“ zur gewählten Zeit mit einem echt aussehenden " +
                "Anruf – so kommst du höflich aus einem Date, das sich nicht gut " +
                "anfühlt.") + " " + L.t(
                "Klappt auch, wenn Rangr geschlossen ist."),
                13, Ui.TEXT2, Ui.REGULAR);
        i.setLineSpacing(0, 1.2f);
        col.addView(i);
        col.addView(Ui.text(a, L.t("Wer ruft an?"), 13,
                Ui.TEXT2, Ui.MEDIUM),
                Ui.margins(Ui.lp(-2, -2), 0, Ui.dp(a, 12), 0, 0));
        EditText name = Ui.field(a, "Mama", 24);
        // Prefills the caller name last passed to schedule, or "Mama" if none was stored yet.
        name.setText(prefs(a).getString("name", "Mama"));
        col.addView(name, Ui.margins(Ui.lp(-1, -2),
                0, Ui.dp(a, 4), 0, 0));
        col.addView(Ui.text(a, L.t("Wann?"), 13, Ui.TEXT2,
                Ui.MEDIUM), Ui.margins(Ui.lp(-2, -2),
                0, Ui.dp(a, 12), 0, 0));
        FlowLayout fl = new FlowLayout(a, Ui.dp(a, 6), Ui.dp(a, 6));
        col.addView(fl, Ui.margins(Ui.lp(-1, -2), 0, Ui.dp(a, 6), 0, 0));
        // A stored "at" counts as a planned call only while it lies in the future; ring removes it
        // once the call has gone off.
        long pending = prefs(a).getLong("at", 0);
        if (pending > System.currentTimeMillis())
            col.addView(Ui.text(a, "⏰ " + L.t("Anruf geplant um {n}")
                    .replace("{n}", Ui.clock(pending)), 14, 0xFFFBBF24, Ui.MEDIUM),
                    Ui.margins(Ui.lp(-2, -2), 0, Ui.dp(a, 12), 0, 0));
        AlertDialog.Builder b = new AlertDialog.Builder(a)
                .setTitle("📞 " + L.t("Rettungsanruf"))
                .setView(col).setNegativeButton(L.t("Abbrechen"), null);
        // Ein schon geplanter Anruf lässt sich hier absagen.
        if (pending > System.currentTimeMillis())
            b.setNeutralButton(L.t("Geplanten Anruf absagen"),
                    (d, w) -> {
                        cancel(a);
                        Ui.toast(a, L.t("Abgesagt"));
                    });
        // The dialog is shown before the chips are added so each chip's listener can capture d and
        // dismiss it.
        AlertDialog d = b.show();
        // 0,25 Min. = 15 Sekunden, nur zum Probieren.
        double[] mins = {.25, 1, 5, 10, 15, 30};
        for (double m : mins) {
            // Only the 0.25 entry is below 1, so it alone gets the test label; the others are cut
            // to whole minutes, e.g. 5.0 becomes "5".
            TextView c = Ui.chip(a, m < 1 ? L.t("15 Sek. (Test)") :
                    (int) m + " " + L.t("Min."), false);
            c.setOnClickListener(v -> {
                String n = name.getText().toString().trim();
                if (n.isEmpty()) n = "Mama";
                // Minutes become milliseconds: 0.25 × 60000 = 15000 ms, 10 × 60000 = 600000 ms.
                long at = System.currentTimeMillis() + (long) (m * 60000);
                schedule(a, n, at);
                d.dismiss();
                Ui.toast(a, "📞 " + L.t("Anruf kommt um {n}.")
                        .replace("{n}", Ui.clock(at)));
            });
            fl.addView(c);
        }
    }

    /**
     * Same request code and target on every call, so schedule and cancel address one
     * PendingIntent; FLAG_UPDATE_CURRENT lets a new schedule replace the pending alarm, so only
     * one call is ever queued.
     */
    private static PendingIntent alarmPi(Context c) {
        return PendingIntent.getBroadcast(c, NID,
                new Intent(c, Receiver.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    static void schedule(Context c, String name, long at) {
        // The name is saved before the alarm is set because ring reads it back from the
        // preferences, not from the intent.
        prefs(c).edit().putString("name", name).putLong("at", at).apply();
        AlarmManager am = c.getSystemService(AlarmManager.class);
        PendingIntent pi = alarmPi(c);
        // From API 31, an app that may not set exact alarms falls back to an inexact while-idle
        // alarm, which can fire later than the shown time; RTC_WAKEUP uses wall-clock time and
        // wakes the device.
        if (Build.VERSION.SDK_INT >= 31 && !am.canScheduleExactAlarms())
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
        else am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
    }

    /**
     * Removes "at" so the dialog stops offering to cancel, withdraws the alarm and removes any
     * call notification already shown.
     */
    static void cancel(Context c) {
        prefs(c).edit().remove("at").apply();
        c.getSystemService(AlarmManager.class).cancel(alarmPi(c));
        c.getSystemService(NotificationManager.class).cancel(NID);
    }

    /** Empfängt den geplanten Alarm und lässt es klingeln. */
    public static final class Receiver extends BroadcastReceiver {
        @Override public void onReceive(Context c, Intent i) {
            L.init(c);
            ring(c);
        }
    }

    static void ring(Context c) {
        String name = prefs(c).getString("name", "Mama");
        // Clearing "at" here marks the call as done even if the screen never opens.
        prefs(c).edit().remove("at").apply();
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        // The channel is silent and does not vibrate because Screen plays the ringtone and
        // vibration itself; recreating an existing channel id on later rings leaves its settings
        // as they are.
        NotificationChannel ch = new NotificationChannel(CH,
                L.t("Rettungsanruf"), NotificationManager.IMPORTANCE_HIGH);
        ch.setSound(null, null); ch.enableVibration(false);
        ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        nm.createNotificationChannel(ch);
        // FLAG_ACTIVITY_NEW_TASK is required because ring runs from a receiver context, not from
        // an activity.
        Intent si = new Intent(c, Screen.class).putExtra("n", name)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        PendingIntent full = PendingIntent.getActivity(c, NID + 1, si,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // CATEGORY_CALL plus the full-screen intent lets the system open Screen over the lock
        // screen; the fixed NID lets Screen and cancel remove this notification.
        nm.notify(NID, new Notification.Builder(c, CH)
                .setSmallIcon(R.drawable.ic_logo).setContentTitle(name)
                .setContentText(L.t("Eingehender Anruf"))
                .setCategory(Notification.CATEGORY_CALL)
                .setFullScreenIntent(full, true).setContentIntent(full)
                .setOngoing(true).setAutoCancel(true).build());
        // Zusätzlich direkt starten.
        try { c.startActivity(si); } catch (Exception e) {
            // Start verweigert: die fullScreen-Notification bleibt.
        }
    }

    public static final class Screen extends Activity {
        /**
         * Main-looper handler that runs both the call timer and the 45-second auto-finish.
         */
        private final Handler h = new Handler(Looper.getMainLooper());
        private TextView sub;
        /**
         * Wall-clock time the call was accepted; tick measures elapsed time from here.
         */
        private long start;
        private android.media.Ringtone tone;
        private android.os.Vibrator vib;

        @Override protected void onCreate(Bundle s) {
            super.onCreate(s);
            // setShowWhenLocked and setTurnScreenOn exist only from API 27; below that only
            // FLAG_KEEP_SCREEN_ON is applied.
            if (Build.VERSION.SDK_INT >= 27) {
                setShowWhenLocked(true); setTurnScreenOn(true);
            }
            getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // Once the call screen is visible the notification is no longer needed.
            getSystemService(NotificationManager.class).cancel(NID);
            String n = getIntent().getStringExtra("n");
            if (n == null || n.isEmpty()) n = "Mama";
            LinearLayout col = Ui.column(this);
            col.setBackground(new android.graphics.drawable.GradientDrawable(
                    android.graphics.drawable.GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{0xFF1C2B3A, 0xFF0A0F14}));
            col.setGravity(Gravity.CENTER_HORIZONTAL);
            col.setPadding(0, Ui.dp(this, 110), 0, Ui.dp(this, 70));
            // Avatar: erster Buchstabe des Namens.
            TextView av = Ui.text(this, n.substring(0, 1).toUpperCase(), 44, -1, Ui.MEDIUM);
            av.setGravity(Gravity.CENTER);
            av.setBackground(Ui.oval(0xFF5B6B7C));
            col.addView(av, Ui.lp(Ui.dp(this, 110), Ui.dp(this, 110)));
            TextView t = Ui.text(this, n, 34, -1, Ui.REGULAR);
            t.setGravity(Gravity.CENTER);
            col.addView(t, Ui.margins(Ui.lp(-2, -2), 0, Ui.dp(this, 22), 0, 0));
            col.addView(sub = Ui.text(this, L.t("Mobil"), 17, 0xCCFFFFFF,
                    Ui.REGULAR), Ui.margins(Ui.lp(-2, -2), 0, Ui.dp(this, 6), 0, 0));
            // Weight-1 spacer takes the leftover height and pushes the button row to the bottom.
            col.addView(new View(this), Ui.lp(1, 0, 1f));
            LinearLayout row = Ui.row(this);
            row.setGravity(Gravity.CENTER);
            TextView no = roundBtn(0xFFE5483B, L.t("Ablehnen"));
            TextView yes = roundBtn(0xFF34C759, L.t("Annehmen"));
            row.addView(no); row.addView(yes, Ui.margins((LinearLayout.LayoutParams) yes.getLayoutParams(), Ui.dp(this, 90), 0, 0, 0));
            col.addView(row);
            setContentView(col);
            // Declining just finishes; onDestroy then stops the ringtone, vibration and timers.
            no.setOnClickListener(v -> finish());
            // Accepting stops the alert, cancels the auto-finish, removes the accept button,
            // centres the decline button as a hang-up button and starts the call timer.
            yes.setOnClickListener(v -> {
                stopAlert();
                h.removeCallbacks(stopRing);
                ((LinearLayout) yes.getParent()).removeView(yes);
                ((LinearLayout.LayoutParams) no.getLayoutParams()).leftMargin = 0;
                no.setContentDescription(L.t("Auflegen"));
                start = System.currentTimeMillis();
                h.post(tick);
            });
            startAlert();
            // Unaccepted calls end themselves after 45000 ms.
            h.postDelayed(stopRing, 45000);
        }

        private final Runnable tick = new Runnable() { public void run() {
            // Whole seconds since acceptance, e.g. 75 s gives "01:15"; the runnable reposts itself
            // every second until onDestroy clears the handler.
            long d = (System.currentTimeMillis() - start) / 1000;
            sub.setText(String.format(java.util.Locale.ROOT, "%02d:%02d", d / 60, d % 60));
            h.postDelayed(this, 1000);
        }};
        private final Runnable stopRing = this::finish;

        private TextView roundBtn(int color, String name) {
            TextView b = Ui.text(this, "✆", 34, -1, Ui.BOLD);
            b.setGravity(Gravity.CENTER);
            b.setBackground(Ui.oval(color));
            b.setContentDescription(name);
            b.setLayoutParams(Ui.lp(Ui.dp(this, 76), Ui.dp(this, 76)));
            // The button in the decline colour is turned 135 degrees so its symbol differs from
            // the accept button.
            if (color == 0xFFE5483B) b.setRotation(135);
            return b;
        }

        /** Standard-Klingelton in Schleife und Vibrationsmuster starten. */
        private void startAlert() {
            // Any failure in looking up or playing the default ringtone is ignored, so the call
            // still shows and vibrates.
            try {
                tone = android.media.RingtoneManager.getRingtone(this,
                        android.media.RingtoneManager.getActualDefaultRingtoneUri(this,
                                android.media.RingtoneManager.TYPE_RINGTONE));
                if (tone != null) {
                    tone.setAudioAttributes(new android.media.AudioAttributes.Builder()
                            .setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                            .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build());
                    // Looping exists only from API 28; on older devices the ringtone plays once.
                    if (Build.VERSION.SDK_INT >= 28) tone.setLooping(true);
                    tone.play();
                }
            } catch (Exception ignored) {}
            vib = getSystemService(android.os.Vibrator.class);
            // Waveform {0, 800, 600} with repeat index 0 means no delay, 800 ms vibration, 600 ms
            // pause, repeated until cancelled.
            if (vib != null)
                vib.vibrate(android.os.VibrationEffect.createWaveform(
                        new long[]{0, 800, 600}, 0));
        }

        private void stopAlert() {
            try { if (tone != null) tone.stop(); } catch (Exception ignored) {}
            if (vib != null) vib.cancel();
        }

        /**
         * Removing every callback keeps tick and stopRing from running after the activity is gone.
         */
        @Override protected void onDestroy() { stopAlert(); h.removeCallbacksAndMessages(null); super.onDestroy(); }
    }
}
