package de.brivoto.nahbar;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Die Rolle „Briefkasten": ein Gerät desselben Kontos, das Nachrichten für die
 * anderen eigenen Geräte annimmt und weitergibt.
 */
final class Mailbox {

    private Mailbox() {}

    private static SharedPreferences p(Context c) {
        return c.getSharedPreferences("mailbox", Context.MODE_PRIVATE);
    }

    /**
     * A null context counts as off.
     */
    static boolean on(Context c) { return c != null && p(c).getBoolean("on", false); }

    /** Schaltet die Rolle lokal um und merkt sich, dass der Server den neuen
     *  Zustand noch erfahren muss. */
    static void set(Context c, boolean on) {
        // commit() writes before returning, so the pending flag is stored before the background
        // thread reads it.
        p(c).edit().putBoolean("on", on).putBoolean("pend", true).commit();
        // Eigene Seite JETZT anzeigen, ohne auf den Server zu warten.
        Devices.stateChanged(c);
        // Den Server sofort im Hintergrund benachrichtigen.
        Context app = c.getApplicationContext();
        new Thread(() -> syncServer(app), "briefkasten").start();
    }

    /** Meldet einen noch ausstehenden Zustand an den Server. */
    static synchronized void syncServer(Context c) {
        if (!p(c).getBoolean("pend", false)) return;
        boolean as = on(c);
        // Erst als erledigt markieren, wenn der Server bestätigt hat und der
        // Zustand inzwischen nicht erneut umgeschaltet wurde.
        if (NetEngine.get(c).mailboxSet(as) && as == on(c))
            p(c).edit().putBoolean("pend", false).apply();
    }

    /** Nach der Weitergabe löschen (Standard an). Aus bedeutet: der Briefkasten
     *  bleibt verschlüsselter Sicherungsort. */
    static boolean deleteAfter(Context c) { return p(c).getBoolean("del", true); }
    static void setDeleteAfter(Context c, boolean v) {
        p(c).edit().putBoolean("del", v).apply();
    }

    /** Gibt es überhaupt ein zweites Gerät, das betreut werden könnte? */
    static boolean possible(Context c) {
        return !Devices.siblings(c).isEmpty();
    }

    // — Was der Briefkasten gerade tut (für die Ansicht) —

    static void noteIn(Context c) {
        SharedPreferences sp = p(c);
        sp.edit().putInt("in", sp.getInt("in", 0) + 1)
                 .putLong("in_at", System.currentTimeMillis()).apply();
        Bus.post();
    }

    static void noteOut(Context c) {
        SharedPreferences sp = p(c);
        sp.edit().putInt("out", sp.getInt("out", 0) + 1)
                 .putLong("out_at", System.currentTimeMillis()).apply();
        Bus.post();
    }

    /**
     * 0 means nothing has been recorded yet.
     */
    static long lastIn(Context c) { return p(c).getLong("in_at", 0); }
    static long lastOut(Context c) { return p(c).getLong("out_at", 0); }
    static int countIn(Context c) { return p(c).getInt("in", 0); }

    /** Merken, welche eigenen Geräte die Briefkasten-Rolle tragen. */
    static void markSibling(Context c, String dev, boolean isMailbox) {
        // Only IDs of exactly 16 lowercase hex characters are stored. Anything else is ignored.
        if (dev == null || !dev.matches("[0-9a-f]{16}")) return;
        // Work on a copy, because the set returned by getStringSet must not be modified.
        java.util.Set<String> s = new java.util.HashSet<>(
                p(c).getStringSet("devs", new java.util.HashSet<>()));
        // Write only if the add or remove actually changed the set.
        if (isMailbox ? s.add(dev) : s.remove(dev))
            p(c).edit().putStringSet("devs", s).apply();
    }

    static boolean isMailboxDev(Context c, String dev) {
        return dev != null && p(c).getStringSet("devs", new java.util.HashSet<>())
                .contains(dev);
    }
}
