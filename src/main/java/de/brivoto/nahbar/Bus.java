/*
 * Coalesces change notifications: any number of post calls within 150 ms lead to one changed call
 * per registered listener on the main thread.
 */
package de.brivoto.nahbar;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Meldet Änderungen gebündelt auf dem Hauptfaden an alle registrierten Listener.
 */
final class Bus {
    private Bus() {}

    interface L { void changed(); }

    private static final Handler MAIN =
            new Handler(Looper.getMainLooper());
    /**
     * The copy-on-write list lets listeners be added or removed while a flush iterates over it.
     */
    private static final List<L> LISTENERS =
            new CopyOnWriteArrayList<>();
    private static boolean posted;

    static void add(L l) {
        // A listener that is already registered is not added again, so it is called once per
        // flush.
        if (!LISTENERS.contains(l)) LISTENERS.add(l);
    }

    static void remove(L l) { LISTENERS.remove(l); }

    static void post() {
        synchronized (Bus.class) {
            // posted is guarded by the class lock because post may come from any thread. It is
            // reset before the listeners run, so a post made inside a callback schedules a new
            // flush.
            if (posted) return;
            posted = true;
        }
        MAIN.postDelayed(() -> {
            synchronized (Bus.class) { posted = false; }
            for (L l : LISTENERS) l.changed();
        }, 150);
    }
}
