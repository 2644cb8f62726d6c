/*
 * Runs process start-up: subsystems are initialised in a fixed sequence with Crashes.step markers
 * between groups, and a lifecycle callback tracks started activities. The count's transition from
 * 0 to 1 marks the app entering the foreground and from 1 to 0 leaving it, which switches the BLE
 * and network engines, the in-app messages and the lock. Per activity, the callback applies the
 * theme, sets FLAG_SECURE when the lock is enabled, and starts LockActivity on resume while
 * locked.
 */
package de.brivoto.nahbar;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

/** Prozessweite Startpunkte: Zähler für Hintergrundwechsel + Sperre. */
public class App extends Application {

    /**
     * Number of activities started and not yet stopped; switching pages starts the new one before
     * the old one stops, so the count stays above zero.
     */
    private int started;

    @Override public void onCreate() {
        super.onCreate();
        Crashes.step("App: Sicherheit");
        Sec.init(this);
        Phish.init(this);
        Crashes.step("App: Sprache");
        L.init(this);
        Traits.intim(this);
        Crashes.install(this);
        Crashes.step("App: Aussehen, Kanäle, Termine");
        Themes.load(this);
        Notif.channels(this);
        TermNotify.schedule(this);
        // Sicherungsplan im eigenen Thread, damit der Start nicht darauf wartet.
        new Thread(() -> BackupRunner.schedule(this, false), "rangr-sicherung-plan").start();
        Crashes.step("App: bereit");
        Shred.flushByeLater(this);

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override public void onActivityStarted(Activity a) {
                // Post-increment compares the old value, so only the first started activity
                // triggers the foreground work.
                if (started++ == 0) {
                    Crashes.foreground = true;
                    Crashes.step("Vordergrund: " + a.getClass().getSimpleName());
                    Lock.onForeground(a);
                    BleEngine.get(App.this).setForeground(true);
                    NetEngine.get(App.this).setForeground(true);
                    InApp.start(App.this);
                    // Veranstaltungen nur beim Wechsel in den Vordergrund holen, nicht je Seite
                    Venues.refresh(App.this, null);
                    Prides.refresh(App.this, null);
                    Crashes.step("Vordergrund: Dienste an");
                }
            }
            @Override public void onActivityStopped(Activity a) {
                // Pre-decrement compares the new value, so only the last stopped activity triggers
                // the background work.
                if (--started == 0) {
                    Crashes.foreground = false;
                    Lock.onBackground();
                    BleEngine.get(App.this).setForeground(false);
                    NetEngine.get(App.this).setForeground(false);
                    InApp.stop();
                }
            }
            @Override public void onActivityCreated(Activity a, Bundle s) {
                // Vor Android 10 gibt es onActivityPreCreated nicht, daher hier
                if (Build.VERSION.SDK_INT < 29) Themes.applyTo(a);
                // Bei aktiver Sperre keine Screenshots und keine Vorschau in der App-Übersicht
                if (Lock.enabled(a)) a.getWindow().addFlags(
                        android.view.WindowManager.LayoutParams.FLAG_SECURE);
            }
            @Override public void onActivityResumed(Activity a) {
                InApp.top = a;
                // The lock page itself is skipped, otherwise it would keep launching itself.
                if (a instanceof LockActivity) return;
                // Any other page resumed while the lock is enabled and not unlocked is covered by
                // the lock page.
                if (Lock.enabled(a) && !Lock.unlocked) {
                    a.startActivity(new Intent(a, LockActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
                }
            }
            @Override public void onActivityPaused(Activity a) {
                // Clears the reference only if it still points to this activity, so a page that
                // already became top is kept.
                if (InApp.top == a) InApp.top = null;
            }
            @Override public void onActivityPreCreated(Activity a, Bundle s) {
                // From Android 10 the theme is applied here, before the activity's own onCreate
                // runs.
                Themes.applyTo(a);
            }
            @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
            @Override public void onActivityDestroyed(Activity a) {}
        });
    }
}
