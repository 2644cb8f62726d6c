package de.brivoto.nahbar;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/* Spiegel auf die eigenen Geraete: empfangene und verschickte Nachrichten,
 * der Stand (Favoriten, Sperren, Sterne) und der Verlauf fuer neue Geraete.
 * Ausstehende Pakete liegen auf der Platte (mirror/), je Paket eine Datei
 * mit dem Paket und eine mit der Liste der Empfaenger. */
final class Devices {
    private Devices() {}

    static final int SUB_IN = 1;       // Spiegel: wir haben es ausgepackt.
    static final int SUB_OUT = 2;      // Spiegel: wir haben es gerade verschickt.
    static final int SUB_STATE = 3;    // Stand: Favoriten, Sperren, Sterne.
    static final int SUB_HISTREQ = 4;  // Ein frisches Geraet will, was wir haben.
    static final int SUB_HIST = 5;     // ...und bekommt es in Paketen.

    private static final String TAG = "Rangr";

    private static final long KEEP_HIST = 86_400_000L;
    private static final int HIST_MAX = 5000;
    private static final int HIST_BATCH = 400;

    private static final long KEEP = 14L * 86_400_000L;
    /* Wer so lange nicht gesehen wurde, zaehlt nicht mehr zu den Geschwistern. */
    private static final long ALIVE = 30L * 86_400_000L;
    private static final Object QLOCK = new Object();

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("mirror", Context.MODE_PRIVATE);
    }

    /* Eine zufaellige Kennung fuer dieses Geraet, 8 Bytes als Hex. */
    static synchronized String dev(Context c) {
        SharedPreferences p = c.getSharedPreferences("net", Context.MODE_PRIVATE);
        String d = p.getString("dev", null);
        if (d == null || !d.matches("[0-9a-f]{16}")) {
            d = Crypto.hex(Crypto.random(8));
            p.edit().putString("dev", d).commit();
        }
        return d;
    }

    /* Menschenlesbarer Geraetename: Hersteller und Modell, doppelte Nennung
     * gestrichen (so wird aus MANUFACTURER "samsung" + MODEL "Galaxy S24" ein
     * "Samsung Galaxy S24"). Taugt das nichts, bleibt "Android". */
    static String devName() {
        String maker = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.trim();
        String model = Build.MODEL == null ? "" : Build.MODEL.trim();
        String name = model;
        if (!maker.isEmpty() && !model.toLowerCase(java.util.Locale.ROOT)
                .startsWith(maker.toLowerCase(java.util.Locale.ROOT)))
            name = Character.toUpperCase(maker.charAt(0)) + maker.substring(1) + " "
                    + model;
        /* Steuerzeichen und Spitzklammern raus, dann auf 40 Zeichen schneiden. */
        name = name.replaceAll("[\\u0000-\\u001f<>]", "").trim();
        if (name.isEmpty())
            name = "Android";
        return name.length() > 40 ? name.substring(0, 40) : name;
    }

    /* Alles vergessen: Einstellungen und die Warteschlange der eigenen Geraete. */
    static void wipe(Context c) {
        prefs(c).edit().clear().commit();
        synchronized (QLOCK) {
            File d = dir(c);
            File[] f = d.listFiles();
            if (f != null)
                for (File x : f)
                    x.delete();
        }
        lastStateSent = 0;
    }

    static void revoked(Context c) {
        Shred.remote(c, "revoked");
    }

    /* Zufaelliges Geheimnis (32 Bytes als Hex), verschluesselt abgelegt. */
    static synchronized String bs(Context c) {
        SharedPreferences p = c.getSharedPreferences("net", Context.MODE_PRIVATE);
        String s = p.getString("bs", null);
        if (s != null)
            s = Sec.dec(s);
        if (s == null || !s.matches("[0-9a-f]{64}")) {
            s = Crypto.hex(Crypto.random(32));
            p.edit().putString("bs", Sec.enc(s)).commit();
        }
        return s;
    }

    /* SHA-256 des Geheimnisses, als Hex. */
    static String bh(Context c) {
        return Crypto.hex(Crypto.sha256(Crypto.unhex(bs(c))));
    }

    /* Die zuletzt gespeicherte Geraeteliste. */
    static JSONArray items(Context c) {
        try {
            return new JSONArray(prefs(c).getString("list", "[]"));
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    static String locDev(Context c) {
        return prefs(c).getString("loc", "");
    }

    static void setLocDev(Context c, String dev) {
        prefs(c).edit().putString("loc", dev != null ? dev : "").apply();
    }

    /* Die anderen Geraete aus der Liste, die innerhalb von ALIVE gesehen wurden. */
    static List<String> siblings(JSONArray a) {
        List<String> out = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (int i = 0; i < a.length(); i++) {
            JSONObject it = a.optJSONObject(i);
            if (it == null || it.optInt("me") == 1)
                continue;
            String dev = it.optString("dev", "");
            if (!dev.matches("[0-9a-f]{16}"))
                continue;
            if (it.optLong("seen", 0) <= now - ALIVE)
                continue;
            if (!out.contains(dev))
                out.add(dev);
        }
        return out;
    }

    static List<String> siblings(Context c) {
        return siblings(items(c));
    }

    /* Merkt sich die Liste - und meldet, ob ein Geraet dazugekommen ist. */
    static boolean saveList(Context c, JSONObject reply) {
        JSONArray is = reply.optJSONArray("items");
        if (is == null)
            return false;
        SharedPreferences p = prefs(c);
        java.util.Set<String> had = p.getStringSet("known", new java.util.HashSet<String>());
        List<String> now = siblings(is);
        boolean added = false;
        for (String d : now)
            if (!had.contains(d))
                added = true;
        p.edit().putString("list", is.toString())
                .putLong("list_at", System.currentTimeMillis())
                .putString("loc", reply.optString("loc", ""))
                .putStringSet("known", new java.util.HashSet<>(now))
                .apply();
        return added;
    }

    /* Wir haben etwas ausgepackt; t ist die Empfangszeit. */
    static void mirrorIn(Context c, byte[] raw, long t) {
        enqueue(c, SUB_IN, t, raw);
    }

    /* Wie mirrorIn, aber nur an ein einziges Geraet (siehe oneDevice). */
    static void mirrorInOne(Context c, byte[] raw, long t) {
        String only = oneDevice(c);
        if (only != null)
            enqueue(c, SUB_IN, t, raw, Collections.singletonList(only), false);
    }

    /* Das Geraet dieses Ortes, sonst das zuletzt gesehene - Briefkastengeraete
     * ausgenommen. */
    static String oneDevice(Context c) {
        JSONArray a = items(c);
        List<String> sib = siblings(a);
        String here = locDev(c);
        if (sib.contains(here) && !Mailbox.isMailboxDev(c, here))
            return here;
        String best = null;
        long bestSeen = -1;
        for (int i = 0; i < a.length(); i++) {
            JSONObject it = a.optJSONObject(i);
            if (it == null)
                continue;
            String dev = it.optString("dev", "");
            if (!sib.contains(dev) || Mailbox.isMailboxDev(c, dev)
                    || it.optInt("mb") == 1)
                continue;
            long seen = it.optLong("seen", 0);
            if (seen > bestSeen) {
                bestSeen = seen;
                best = dev;
            }
        }
        return best;
    }

    /* Merkt sich, welche Geraete ausgepolsterte Pakete verstehen. */
    static void markPadded(Context c, String dev, boolean on) {
        if (dev == null || !dev.matches("[0-9a-f]{16}"))
            return;
        java.util.Set<String> s = new java.util.HashSet<>(
                prefs(c).getStringSet("pd", new java.util.HashSet<String>()));
        if (on ? s.add(dev) : s.remove(dev))
            prefs(c).edit().putStringSet("pd", s).apply();
    }

    static boolean padded(Context c, String dev) {
        return prefs(c).getStringSet("pd", new java.util.HashSet<String>()).contains(dev);
    }

    /* Wir schicken etwas ab. */
    static void mirrorOut(Context c, Msg m, byte[] od, byte[] raw) {
        if (od == null || od.length != 65)
            return;
        /* Nur die Arten 0-3, 7 und 10-12 werden gespiegelt. */
        if (m.flags != 0 || m.ttl > 0
                || m.kind != Msg.KIND_TEXT && m.kind != Msg.KIND_IMAGE && m.kind != Msg.KIND_ACTION && m.kind != Msg.KIND_VIDEO && m.kind != Msg.KIND_STICKER
                && (m.kind < Msg.KIND_AUDIO || m.kind > Msg.KIND_WIFI))
            return;
        /* Gruppennachrichten nur einmal je uid. */
        if (m.isGroup() && !firstGroupCopy(c, m.uid))
            return;
        enqueue(c, SUB_OUT, m.ts, Crypto.concat(od, raw));
    }

    private static boolean firstGroupCopy(Context c, String uid) {
        synchronized (QLOCK) {
            SharedPreferences p = prefs(c);
            java.util.Set<String> seen = new java.util.HashSet<>(
                    p.getStringSet("gout", new java.util.HashSet<String>()));
            if (seen.contains(uid))
                return false;
            /* Ueber 500 Eintraege: die alten vergessen. */
            if (seen.size() > 500)
                seen.clear();
            seen.add(uid);
            p.edit().putStringSet("gout", seen).apply();
            return true;
        }
    }

    private static void enqueue(Context c, int sub, long t, byte[] body) {
        enqueue(c, sub, t, body, siblings(c), false);
    }

    /* Legt ein Spiegelpaket auf die Platte. "shortLived" haelt den Eintrag nur
     * 24 Stunden statt 14 Tage. */
    private static void enqueue(Context c, int sub, long t, byte[] body,
            java.util.List<String> to, boolean shortLived) {
        if (to.isEmpty())
            return;
        try {
            Identity id = Identity.get(c);
            byte[] sk = Crypto.sessionKey(id.priv, id.pub);
            ByteBuffer b = ByteBuffer.allocate(9 + body.length);
            b.put((byte) sub).putLong(t).put(body);
            /* Ausgepolstert nur, wenn alle Empfaenger das verstehen. */
            byte[] pkt;
            boolean allPd = true;
            for (String d : to)
                if (!padded(c, d))
                    allPd = false;
            if (allPd)
                pkt = Proto.packet(id.pub, sk, id.id, Crypto.hex(Crypto.random(8)),
                        (byte) 25, Pad.wrap((byte) 20, b.array()));
            else
                pkt = Proto.packet(id.pub, sk, id.id, Crypto.hex(Crypto.random(8)),
                        (byte) 20, b.array());

            synchronized (QLOCK) {
                File d = dir(c);
                d.mkdirs();
                String tag = System.currentTimeMillis() + "-"
                        + Crypto.hex(Crypto.random(4)) + (shortLived ? "s" : "");
                write(new File(d, tag + ".pkt"), pkt);
                write(new File(d, tag + ".dev"),
                        String.join("\n", to).getBytes(StandardCharsets.UTF_8));
            }
            NetEngine.get(c).kickMirror();
        } catch (Exception e) {
            Log.w(TAG, "Spiegel-Paket nicht angelegt: " + e);
        }
    }

    private static File dir(Context c) {
        return new File(c.getFilesDir(), "mirror");
    }

    /* Die ausstehenden Pakete; Abgelaufenes und verwaiste Reste werden dabei
     * geloescht. */
    static List<Item> queue(Context c) {
        List<Item> out = new ArrayList<>();
        synchronized (QLOCK) {
            File d = dir(c);
            File[] fs = d.listFiles();
            if (fs == null)
                return out;
            Arrays.sort(fs);    // Schreib-Reihenfolge
            long now = System.currentTimeMillis();
            for (File f : fs) {
                String n = f.getName();
                int dot = n.lastIndexOf('.');
                int dash = n.indexOf('-');
                long at;
                try {
                    at = Long.parseLong(n.substring(0, dash));
                } catch (RuntimeException e) {
                    f.delete();
                    continue;
                }
                String tag = n.substring(0, dot);
                File pkt = new File(f.getParentFile(), tag + ".pkt");
                File devs = new File(f.getParentFile(), tag + ".dev");
                long maxAge = tag.endsWith("s") ? KEEP_HIST : KEEP;
                if (now - at > maxAge) {
                    f.delete();
                    continue;
                }
                if (n.endsWith(".pkt")) {
                    /* Paket ohne Empfaengerliste, aelter als eine Minute: verwaist. */
                    if (!devs.exists() && now - at > 60_000)
                        f.delete();
                    continue;
                }
                if (!pkt.exists()) {
                    f.delete();
                    continue;
                }
                List<String> to = new ArrayList<>();
                try {
                    for (String x : new String(read(devs), StandardCharsets.UTF_8).split("\n"))
                        if (x.matches("[0-9a-f]{16}"))
                            to.add(x);
                } catch (IOException unlesbar) {
                    /* Unlesbare Liste: gilt als leer. */
                }
                if (to.isEmpty()) {
                    pkt.delete();
                    devs.delete();
                    continue;
                }
                out.add(new Item(pkt, devs, to));
            }
            return out;
        }
    }

    static byte[] load(Item it) throws IOException {
        return read(it.pkt);
    }

    /* Zugestellt an dev: aus der Restliste streichen, bei leerer Liste loeschen. */
    static void done(Item it, String dev) {
        synchronized (QLOCK) {
            it.to.remove(dev);
            if (it.to.isEmpty()) {
                it.pkt.delete();
                it.devs.delete();
                return;
            }
            try {
                write(it.devs, String.join("\n", it.to)
                        .getBytes(StandardCharsets.UTF_8));
            } catch (IOException ignored) {
            }
        }
    }

    static void drop(Item it) {
        synchronized (QLOCK) {
            it.pkt.delete();
            it.devs.delete();
        }
    }

    private static void write(File f, byte[] b) throws IOException {
        /* Erst in eine Zwischendatei, dann umbenennen: keine halb geschriebenen
         * Dateien. */
        File tmp = new File(f.getPath() + ".tmp");
        try (FileOutputStream o = new FileOutputStream(tmp)) {
            o.write(b);
        }
        if (tmp.renameTo(f))
            return;
        f.delete();
        if (!tmp.renameTo(f))
            throw new IOException("nicht gespeichert");
    }

    private static byte[] read(File f) throws IOException {
        try (FileInputStream in = new FileInputStream(f)) {
            return Backup.readAll(in, Integer.MAX_VALUE);
        }
    }

    private static final String T_HISTREQ = "histreq_at"; // long: "hol mich nach", noch zu senden
    private static final String T_HIST_DONE = "hist_done"; // Set<dev>: denen haben wir schon geantwortet

    static void wantHistory(Context c) {
        SharedPreferences p = prefs(c);
        p.edit().putLong(T_HISTREQ, System.currentTimeMillis()).commit();
    }

    /* Schickt eine vorgemerkte Verlaufsbitte; nach sieben Tagen verfaellt sie. */
    static void maybeSendHistReq(Context c) {
        SharedPreferences p = prefs(c);
        long at = p.getLong(T_HISTREQ, 0);
        if (at == 0)
            return;
        if (System.currentTimeMillis() - at > 604_800_000L) {
            p.edit().remove(T_HISTREQ).apply();
            return;
        }
        List<String> sib = siblings(c);
        if (sib.isEmpty())
            return;
        try {
            byte[] body = new JSONObject().put("dev", dev(c)).toString()
                    .getBytes(StandardCharsets.UTF_8);
            p.edit().remove(T_HISTREQ).commit();
            enqueue(c, SUB_HISTREQ, System.currentTimeMillis(), body, sib, true);
        } catch (Exception e) {
            Log.w(TAG, "HISTREQ nicht angelegt: " + e);
        }
    }

    /* Beantwortet eine Verlaufsbitte einmal je Geraet: die Nachrichten in Paketen
     * zu HIST_BATCH. */
    static void onHistReq(Context c, JSONObject it) {
        String dev = it.optString("dev", "");
        if (!dev.matches("[0-9a-f]{16}") || dev.equals(dev(c)))
            return;
        synchronized (QLOCK) {
            java.util.Set<String> done = new java.util.HashSet<>(
                    prefs(c).getStringSet(T_HIST_DONE, new java.util.HashSet<String>()));
            if (!done.add(dev))
                return;
            prefs(c).edit().putStringSet(T_HIST_DONE, done).commit();
        }
        Vault.IO.execute(() -> {
            try {
                List<Msg> list = Store.get(c).histMsgs(HIST_MAX);
                JSONArray part = new JSONArray();
                List<JSONArray> parts = new ArrayList<>();
                for (Msg m : list) {
                    JSONObject j = Pair.msgJson(m);
                    if (j == null)
                        continue;
                    part.put(j);
                    if (part.length() == HIST_BATCH) {
                        parts.add(part);
                        part = new JSONArray();
                    }
                }
                if (part.length() > 0 || parts.isEmpty())
                    parts.add(part);    // auch ein leerer Verlauf wird beantwortet
                List<String> to = new ArrayList<>();
                to.add(dev);
                long now = System.currentTimeMillis();
                for (int i = 0; i < parts.size(); i++) {
                    JSONObject o = new JSONObject().put("msgs", parts.get(i))
                            .put("more", i < parts.size() - 1);
                    enqueue(c, SUB_HIST, now,
                            o.toString().getBytes(StandardCharsets.UTF_8),
                            new ArrayList<>(to), true);
                }
            } catch (Exception e) {
                Log.w(TAG, "HIST nicht angelegt: " + e);
            }
        });
    }

    static void onHist(Context c, JSONObject it) {
        if (Pair.importMsgs(c, it.optJSONArray("msgs"), 800) > 0)
            Bus.post();
    }

    private static final String T_STATE_AT = "state_at";     // long: ms seit Epoche
    private static final String T_STATE_DIRTY = "state_dirty"; // boolean
    private static final String T_PROF = "state_prof";      // boolean: Profil mitmelden
    private static volatile long lastStateSent;

    static long stateAt(Context c) {
        return prefs(c).getLong(T_STATE_AT, 0);
    }

    static void setStateAt(Context c, long at) {
        prefs(c).edit().putLong(T_STATE_AT, at).apply();
    }

    static void stateChanged(Context c) {
        stateChanged(c, false);
    }

    static void stateChanged(Context c, boolean withProfile) {
        SharedPreferences.Editor e = prefs(c).edit()
                .putLong(T_STATE_AT, System.currentTimeMillis())
                .putBoolean(T_STATE_DIRTY, true);
        if (withProfile)
            e.putBoolean(T_PROF, true);
        e.apply();
        NetEngine.get(c).kickMirrorLater();
    }

    /* Den Stand erneut schicken, ohne seine Zeit zu aendern. */
    static void announce(Context c) {
        SharedPreferences.Editor e = prefs(c).edit()
                .putBoolean(T_STATE_DIRTY, true);
        if (stateAt(c) == 0)
            e.putLong(T_STATE_AT, System.currentTimeMillis());
        e.apply();
    }

    static void maybeSendState(Context c) {
        SharedPreferences p = prefs(c);
        if (!p.getBoolean(T_STATE_DIRTY, false))
            return;
        long now = System.currentTimeMillis();
        /* Hoechstens ein Stand alle zehn Sekunden. */
        if (now - lastStateSent < 10_000)
            return;
        boolean withProfile = p.getBoolean(T_PROF, false);
        p.edit().putBoolean(T_STATE_DIRTY, false).putBoolean(T_PROF, false).commit();
        if (siblings(c).isEmpty())
            return;
        lastStateSent = now;
        try {
            Store st = Store.get(c);
            JSONArray fav = new JSONArray();
            JSONArray blk = new JSONArray();
            for (Peer x : st.peers()) {
                if (x.fav)
                    fav.put(x.id);
                if (x.blocked)
                    blk.put(x.id);
            }
            JSONArray stars = new JSONArray();
            for (String s : TermNotify.prefs(c).getStringSet("stars",
                    new java.util.HashSet<String>()))
                stars.put(s);
            JSONObject o = new JSONObject()
                    .put("at", stateAt(c)).put("fav", fav).put("blk", blk)
                    .put("stars", stars);
            if (withProfile) {
                o.put("prof", 1);
            }
            /* Als Briefkasten keinen Stand, nur die Kennung. */
            if (Mailbox.on(c))
                o = new JSONObject().put("at", 0);
            o.put("dev", dev(c)).put("mb", Mailbox.on(c) ? 1 : 0);
            o.put("pd", 1);    // wir verstehen ausgepolsterte Pakete
            enqueue(c, SUB_STATE, now, o.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            Log.w(TAG, "Stand nicht verschickt: " + e);
        }
    }

    /* Beim ersten Mal nur merken, sonst bei neuer Revision den Stand melden. */
    static void profileUploaded(Context c, int rev) {
        SharedPreferences p = prefs(c);
        boolean first = !p.contains("prof_rev");
        if (!first && p.getInt("prof_rev", 0) == rev)
            return;
        p.edit().putInt("prof_rev", rev).apply();
        if (!first)
            stateChanged(c, true);
    }

    static void profileApplied(Context c, int rev) {
        prefs(c).edit().putInt("prof_rev", rev).apply();
    }

    /* Gueltige Kennungen aus dem Feld, ohne die eigene, hoechstens 5000. */
    private static Set<String> ids(JSONArray a, String me) {
        Set<String> out = new HashSet<>();
        if (a == null)
            return out;
        for (int i = 0; i < a.length() && out.size() < 5000; i++) {
            String id = a.optString(i, "");
            if (id.matches("[0-9a-f]{16}") && !id.equals(me))
                out.add(id);
        }
        return out;
    }

    /* Uebernimmt den Stand eines anderen Geraets, wenn er neuer ist als unserer. */
    static void applyState(Context c, JSONObject o) {
        NetEngine net = NetEngine.get(c);
        if (o.has("dev"))
            Mailbox.markSibling(c, o.optString("dev"), o.optInt("mb") == 1);
        if (o.has("dev"))
            markPadded(c, o.optString("dev"), o.optInt("pd") == 1);
        if (o.optInt("prof") == 1)
            net.pullOwnProfile();
        long at = o.optLong("at", 0);
        if (at <= stateAt(c))
            return;
        setStateAt(c, at);
        String me = Identity.get(c).id;
        Store st = Store.get(c);
        if (o.has("fav")) {
            Set<String> fav = ids(o.optJSONArray("fav"), me);
            boolean changed = false;
            for (Peer x : st.peers()) {
                if (x.fav && !fav.contains(x.id)) {
                    st.setFav(x.id, false);
                    changed = true;
                }
            }
            for (String id : fav) {
                Peer x = st.peer(id);
                if (x != null && x.fav)
                    continue;
                st.setFav(id, true);
                if (x == null || x.pub == null)
                    net.want(id);
                changed = true;
            }
            if (changed && Identity.get(c).stealth())
                net.kick();
        }
        if (o.has("blk")) {
            Set<String> blk = ids(o.optJSONArray("blk"), me);
            boolean changed = false;
            for (Peer x : st.peers()) {
                if (x.blocked && !blk.contains(x.id)) {
                    st.setBlocked(x.id, false);
                    changed = true;
                }
            }
            for (String id : blk) {
                Peer x = st.peer(id);
                if (x != null && x.blocked)
                    continue;
                st.setBlocked(id, true);
                changed = true;
            }
            if (changed)
                net.blocksChanged();
        }
        JSONArray stars = o.optJSONArray("stars");
        if (stars != null) {
            Set<String> set = new HashSet<>();
            for (int i = 0; i < stars.length() && set.size() < 2000; i++) {
                String s = stars.optString(i, "");
                if (s.length() <= 200 && s.split("\\|", -1).length == 3)
                    set.add(s);
            }
            TermNotify.prefs(c).edit().putStringSet("stars", set).apply();
            TermNotify.schedule(c);
            TermWidget.refresh(c);
        }
        Bus.post();
    }

    /* Ein ausstehendes Paket: Paketdatei, Empfaengerdatei und Restliste. */
    static final class Item {
        final File pkt;
        final File devs;
        final List<String> to;

        Item(File pkt, File devs, List<String> to) {
            this.pkt = pkt;
            this.devs = devs;
            this.to = to;
        }
    }
}
