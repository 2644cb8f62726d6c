package de.brivoto.nahbar;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Gegenseitige Likes.
 *
 * Der Server sieht nur Token, die beide Seiten aus ihrem gemeinsamen
 * Session-Key bilden; gemeldet wird nur gegenseitiges Interesse.
 */
final class Likes {

    private Likes() {}

    private static final String PREFS = "likes";

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Das Token für einen Kontakt – bilden kann es nur, wer
     * unseren Session-Key teilt.
     */
    static String token(Context c, String id) {
        Peer p = Store.get(c).peer(id);
        if (p == null || p.pub == null) return null;
        try {
            byte[] k = Crypto.sessionKey(Identity.get(c).priv, p.pub);
            byte[] h = Crypto.sha256(Crypto.concat(new byte[][]{
                    "rangr-like-v1:".getBytes(StandardCharsets.UTF_8), k}));
            // 40 hex characters, i.e. the first 20 bytes of SHA-256 over the prefix plus the
            // session key.
            return Crypto.hex(h).substring(0, 40);
        } catch (Exception e) { return null; }
    }

    static boolean liked(Context c, String id) {
        return prefs(c).getBoolean("l:" + id, false);
    }

    /** Haben wir ein gegenseitiges Match mit diesem Kontakt? */
    static boolean mutual(Context c, String id) {
        return prefs(c).getBoolean("m:" + id, false);
    }

    static void set(Context c, String id, boolean on) {
        SharedPreferences.Editor e = prefs(c).edit()
                .putBoolean("l:" + id, on)
                // Merker: wir haben diese Änderung noch nicht gemeldet
                .putBoolean("d:" + id, true);
        if (!on) e.remove("m:" + id); // zurückgezogen: kein Match mehr
        e.apply();
        // The network sync runs on the vault executor, not the caller's thread.
        Vault.IO.execute(() -> sync(c));
        Bus.post();
    }

    /**
     * Likes mit dem Server abgleichen.
     *
     * Gemeldet werden nur Token, nie die Kennungen selbst.
     * Wiederholen schadet nicht.
     */
    static synchronized void sync(Context c) {
        NetEngine eng = NetEngine.get(c);
        if (!eng.active()) return;
        SharedPreferences p = prefs(c);
        try {
            // zu gebende und zurückzuziehende Likes (als Token)
            JSONArray give = new JSONArray();
            JSONArray rem = new JSONArray();
            Set<String> consume = new HashSet<>(); // Kennungen mit ungemeldeter Änderung
            // Token → Kennung, um die Treffer zurückzuübersetzen
            JSONObject tok2id = new JSONObject();
            for (String key : p.getAll().keySet()) {
                if (!key.startsWith("l:")) continue;
                String id = key.substring(2);
                String t = token(c, id);
                if (t == null) continue;
                tok2id.put(t, id);
                // Only entries whose token could be built lose their flag. The rest stay pending.
                if (p.getBoolean("d:" + id, false)) consume.add(id);
                // Every current like is sent on each sync. A withdrawal is sent only while its
                // change is still unreported.
                if (p.getBoolean(key, false)) give.put(t);
                else if (p.getBoolean("d:" + id, false)) rem.put(t); // zurückgezogen melden
            }
            if (give.length() == 0 && rem.length() == 0) return; // nichts zu melden

            JSONObject res = eng.likes(give, rem);
            // A failed request leaves the `d:` flags in place, so the next sync reports again.
            if (res == null) return;
            // gemeldet – den Merker für die übergebenen Likes löschen
            SharedPreferences.Editor ed = p.edit();
            for (String id : consume) ed.remove("d:" + id);
            // die gegenseitigen Treffer merken
            JSONArray m = res.optJSONArray("m");
            if (m != null) {
                for (int i = 0; i < m.length(); i++) {
                    String id = tok2id.optString(m.optString(i), null);
                    // lokaler Anstoß genau einmal je Treffer
                    if (id != null && !p.getBoolean("m:" + id, false)) {
                        ed.putBoolean("m:" + id, true);
                        onMatch(c, id);
                    }
                }
            }
            // The flags are written only after all matches are handled. `onMatch` runs before the
            // `m:` flags are stored.
            ed.apply();
            Bus.post();
        } catch (Exception ignored) {}
    }

    /** Ein frisches gegenseitiges Match: Hinweis im Chat und Benachrichtigung. */
    private static void onMatch(Context ctx, String id) {
        Peer p = Store.get(ctx).peer(id);
        if (p == null || p.blocked) return;

        Swaps.note(ctx, id, L.t("💘 Gegenseitiges Interesse! Ihr mögt euch beide – trau dich 😉"));
        // bei aktiver Sperre: keine Namen, kein Bild, nur neutral
        boolean stealth = Lock.enabled(ctx);
        Notif.info(ctx, "like:" + id,
                L.t(stealth ? "Rangr" : "💘 Gegenseitiges Interesse"),
                stealth ? L.t("Jemand mag dich auch!") : p.displayName() + L.t(" mag dich auch! Schreib doch mal."),
                new Intent(ctx, ChatActivity.class).putExtra("id", id),
                stealth ? null : p.bitmap());
    }
}
