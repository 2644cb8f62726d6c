package de.brivoto.nahbar;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/** Foto-Tausch — Engine + Zustände.
 *  Foto anbieten, die Vorschau landet BEIM ANDEREN (verpixelt), erst wenn ihr BEIDE zustimmt,
 *  fließen die Originale. Ablehnen, solange noch nichts getauscht ist.
 *
 *  DATENSCHUTZ: die Vorschau ist keine Miniatur, sondern ein verpixeltes Bild von höchstens 10 px,
 *  berechnet auf dem eigenen Gerät.
 *
 *  Ablauf: swap(+Pixel) → swap-ready(+Pixel) → swap-go ⇄ Bilder.
 *  Alte Teilnehmer ("swap" ohne Pixelbild) werden als legacy geführt: swap → swap-ok ⇄ Bilder.
 *
 *  swaps-Store: Schlüssel = Swap-ID, Wert = JSON {st, peer, mine, myp?, theirs?, legacy?, out?}.
 *  Alte Zeilen {@code st|peerId|mineRef} werden beim Lesen übernommen. */
final class Swaps {
    private Swaps() {}

    /** Lebenszyklus: ANGEBOTEN → ready (Vorschau da, warten) → TAUSCH ⇄ oder abgelehnt/zurückgezogen. */
    static final int OFFERED = 0, DONE = 1, DECLINED = 2, CANCELLED = 3, READY = 4;

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("swaps", Context.MODE_PRIVATE);
    }

    /** JSON-Eintrag; {@code st|peerId|mineRef} ALT-Format wird geschluckt (lazy). */
    private static JSONObject entry(Context c, String id) {
        String raw = prefs(c).getString(id, null);
        if (raw == null) return null;
        try {
            if (raw.startsWith("{")) return new JSONObject(raw);
            String[] p = raw.split("\\|", -1);                 // alt: "st|peerId|mine"
            return new JSONObject().put("st", Integer.parseInt(p[0])).put("peer", p[1])
                    .put("mine", p[2]).put("legacy", true);
        } catch (Exception e) { return null; }
    }

    private static void put(Context c, String id, JSONObject o) {
        prefs(c).edit().putString(id, o.toString()).apply();
    }

    /** Statuswechsel; bei Ablehnen/Zurückziehen wird das eigene Originalbild gelöscht. */
    private static void setSt(Context c, String id, JSONObject o, int nst) {
        // Declining or cancelling deletes the own original and drops "mine". Later go or swap-go
        // then find nothing to release. The state is written even if this step throws.
        try { o.put("st", nst);
            if (nst == DECLINED || nst == CANCELLED) { String mine = o.optString("mine");
                if (!mine.isEmpty()) Vault.deleteFile(mine); o.remove("mine"); }
        } catch (Exception ignore) {}
        put(c, id, o);
    }

    // Swap-ID (16 Hex-Zeichen) aus dem JSON der Nachricht, sonst null.
    static String sid(Msg m) {
        // Only a 16-character lowercase hex id is accepted; anything else yields null.
        try { String s = new JSONObject(m.text).optString("s");
              return s.matches("[0-9a-f]{16}") ? s : null; } catch (Exception e) { return null; }
    }

    /**
     * An unknown or unreadable swap reports CANCELLED.
     */
    static int state(Context c, Msg m) { JSONObject o = sid(m) == null ? null : entry(c, sid(m)); return o != null ? o.optInt("st", CANCELLED) : CANCELLED; }
    static boolean legacy(Context c, Msg m) { JSONObject o = sid(m) == null ? null : entry(c, sid(m)); return o != null && o.optBoolean("legacy"); }

    // ───── Vorschaubilder (Cache der hochskalierten Pixelbilder) ─────
    private static final Map<String, Bitmap> PIX = new HashMap<>();

    /**
     * Shows the peer's preview if present, otherwise the own one.
     */
    static Bitmap preview(Context c, Msg m) {
        if (sid(m) == null) return null;
        JSONObject o = entry(c, sid(m));
        if (o == null) return null;
        String b64 = o.optString("theirs");
        if (b64.isEmpty()) b64 = o.optString("myp");
        if (b64.isEmpty()) return null;
        // Length and hash are part of the key, so a changed preview string gets its own cache
        // entry.
        String key = sid(m) + b64.length() + b64.hashCode();
        synchronized (PIX) { Bitmap b = PIX.get(key); if (b != null) return b; }
        try {
            byte[] raw = Base64.decode(b64, Base64.DEFAULT);
            BitmapFactory.Options bo = new BitmapFactory.Options();
            bo.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(raw, 0, raw.length, bo);
            // Anything larger than 32 px is refused before decoding, so only tiny pixel images are
            // ever enlarged.
            if (bo.outWidth <= 0 || bo.outHeight <= 0 || bo.outWidth > 32 || bo.outHeight > 32) return null;
            Bitmap small = BitmapFactory.decodeByteArray(raw, 0, raw.length);
            // Scaling by 24 without filtering keeps the blocks hard: 10 px becomes 240 px.
            if (small == null) return null;
            Bitmap up = Bitmap.createScaledBitmap(small, small.getWidth() * 24, small.getHeight() * 24, false);
            synchronized (PIX) { PIX.put(key, up); }
            return up;
        } catch (Exception ignore) { return null; }
    }

    /** PIXELN PASSIEREN HIER, AUF MEINEM GERÄT: hartes Zehn-Pixel-Bild, dann erst ins Gespräch. */
    private static String pixelate(byte[] img) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        // Decodes at 1/16 per side. With s scaling the longer side to 10, 1600x1200 decodes as
        // 100x75, and s = 0.1 gives 10x8 (7.5 rounds up). Math.max(1, …) keeps very thin images at
        // least 1 px.
        o.inSampleSize = 16;                                   // wir brauchen nie die großen Bilder
        Bitmap b = BitmapFactory.decodeByteArray(img, 0, img.length, o);
        // An undecodable image gives "", which json() omits. The receiver then treats the offer as
        // coming from an old participant.
        if (b == null) return "";
        int w = b.getWidth(), h = b.getHeight();
        float s = 10f / Math.max(w, h);
        Bitmap small = Bitmap.createScaledBitmap(b, Math.max(1, Math.round(w * s)), Math.max(1, Math.round(h * s)), true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        small.compress(Bitmap.CompressFormat.JPEG, 70, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    // ───── der Ablauf (Steuernachrichten) ─────
    static boolean isSwapJson(String t) { return t.contains("\"t\":\"swap"); }

    private static String json(String kind, String sid, String pix) {
        try { JSONObject o = new JSONObject().put("t", kind).put("s", sid);
            if (pix != null && !pix.isEmpty()) o.put("p", pix);
            return o.toString(); } catch (Exception e) { throw new IllegalStateException(e); }
    }

    private static void ctl(Context c, String to, String kind, String sid, String pix) {
        BleEngine.get(c).queue(Msg.ctl(to, Crypto.hex(Crypto.random(8)), true, json(kind, sid, pix),
                System.currentTimeMillis(), Msg.PENDING, false));
    }

    /**
     * Local only: the hint is stored in the chat and never sent.
     */
    static void note(Context c, String peer, String text) {                  // Statushinweis im Chat (kind 6)
        Msg m = new Msg(peer, Crypto.hex(Crypto.random(8)), false, text, System.currentTimeMillis(), Msg.RECEIVED);
        m.kind = Msg.KIND_SYSTEM; Store.get(c).addMsg(m); Bus.post();
    }

    /** Ab hier darf das ORIGINAL fließen: eigenes Foto an den Peer senden. */
    private static void release(Context c, String peer, String mine) {
        Store.get(c).addVault(mine, System.currentTimeMillis(), peer, true, Vault.ORIGIN_CHAT);
        BleEngine.get(c).sendImage(peer, mine);
    }

    private static String name(Context c, String peer) { Peer p = Store.get(c).peer(peer); return p == null ? L.t("Jemand") : p.displayName(); }

    /** Foto anbieten; PIXELBILD direkt mit ins Angebot codiert. */
    static void offer(Context c, String peer, byte[] img) throws Exception {
        // The original is kept locally; only the pixel preview travels with the offer. "out" marks
        // the offer as our own.
        String mine = Vault.save(c, img);
        String sid = Crypto.hex(Crypto.random(8));
        String myp = pixelate(img);
        put(c, sid, new JSONObject().put("st", OFFERED).put("peer", peer).put("mine", mine).put("myp", myp).put("out", true));
        Msg m = new Msg(peer, Crypto.hex(Crypto.random(8)), true, json("swap", sid, myp),
                System.currentTimeMillis(), Msg.PENDING);
        m.kind = Msg.KIND_SWAP; BleEngine.get(c).queue(m);
    }

    /** Angebot annehmen: mein Foto verpixelt bereitlegen; das Original fließt erst nach swap-go (Alt-Teilnehmer: sofort). */
    static void accept(Context c, Msg offer, byte[] img) throws Exception {
        // Only incoming offers that are still OFFERED can be accepted. For old participants the
        // original is sent at once; otherwise only the preview goes out, and the state becomes
        // READY.
        String sid = sid(offer); JSONObject s = sid == null ? null : entry(c, sid);
        if (s == null || offer.out || s.optInt("st") != OFFERED) return;
        String mine = Vault.save(c, img);
        if (s.optBoolean("legacy")) {                          // ALT-Teilnehmer: sofort tauschen
            s.put("mine", mine); setSt(c, sid, s, DONE); ctl(c, offer.peer, "swap-ok", sid, null);
            release(c, offer.peer, mine); note(c, offer.peer, L.t("Du hast dein Foto gezeigt – das andere kommt automatisch zurück 🔄"));
            return;
        }
        String myp = pixelate(img);
        s.put("mine", mine).put("myp", myp); setSt(c, sid, s, READY);
        ctl(c, offer.peer, "swap-ready", sid, myp);
        note(c, offer.peer, L.t("Dein Foto liegt bereit – ") + name(c, offer.peer) + L.t(" sieht nur eine verpixelte Vorschau. Getauscht wird erst, wenn ihr beide zugestimmt habt."));
    }

    /** Endgültig zustimmen: nur beim eigenen Angebot, wenn die Gegenseite bereitgelegt hat. */
    static void go(Context c, Msg ein) {
        // Only the offering side (out) can give final consent, only in READY, and only while its
        // original still exists.
        String sid = sid(ein); JSONObject s = sid == null ? null : entry(c, sid);
        if (s == null || !ein.out || s.optInt("st") != READY) return;
        String mine = s.optString("mine");
        if (mine.isEmpty() || !Vault.exists(c, mine)) return;  // eigenes Original fehlt
        setSt(c, sid, s, DONE); ctl(c, ein.peer, "swap-go", sid, null);
        release(c, ein.peer, mine); note(c, ein.peer, L.t("Ihr habt beide zugestimmt – die Fotos werden getauscht 🔄"));
    }

    /**
     * Applies in both OFFERED and READY; later states are left unchanged.
     */
    static void decline(Context c, Msg ein) {                   // bei Angebot UND bei ready
        String sid = sid(ein); JSONObject s = sid == null ? null : entry(c, sid);
        if (s == null) return;
        int st = s.optInt("st");
        if (st != OFFERED && st != READY) return;
        setSt(c, sid, s, DECLINED); ctl(c, ein.peer, "swap-no", sid, null); Bus.post();
    }

    static void cancel(Context c, Msg ausgehend) {
        String sid = sid(ausgehend); JSONObject s = sid == null ? null : entry(c, sid);
        if (s == null || !ausgehend.out) return;
        int st = s.optInt("st");
        if (st != OFFERED && st != READY) return;
        setSt(c, sid, s, CANCELLED); ctl(c, ausgehend.peer, "swap-cancel", sid, null); Bus.post();
    }

    /**
     * At most 4000 Base64 characters; anything else becomes "", which an incoming offer treats as
     * an old participant.
     */
    private static String cleanPix(String p) { return p == null || p.length() > 4000 || !p.matches("[A-Za-z0-9+/=]+") ? "" : p; }

    /**
     * Text that is not JSON, or has an invalid swap id, is ignored.
     */
    static void handle(Context c, String peer, String refId, String text) {
        JSONObject j; try { j = new JSONObject(text); } catch (Exception e) { return; }
        String t = j.optString("t"), sid = j.optString("s");
        if (!sid.matches("[0-9a-f]{16}")) return;
        Store st = Store.get(c); long now = System.currentTimeMillis();
        JSONObject s = entry(c, sid);
        Peer p = st.peer(peer); String name = p == null ? L.t("Jemand") : p.displayName();

        try {
            if (t.equals("swap")) {                                 // ANGEBOT kommt an — Pixelbild mit im Brief
                // An offer for an already known swap id is ignored.
                if (s != null) return;
                String theirs = cleanPix(j.optString("p", null));
                JSONObject ns = new JSONObject().put("st", OFFERED).put("peer", peer).put("theirs", theirs);
                if (theirs.isEmpty()) ns.put("legacy", true);       // ohne Vorschau → Alt-Teilnehmer
                put(c, sid, ns);
                Msg offer = new Msg(peer, refId, false, text, now, Msg.RECEIVED); offer.kind = Msg.KIND_SWAP;
                if (st.addMsg(offer) >= 0) {                        // Angebot als Chatzeile (kind 8)
                    // The unread count is not raised while this peer's chat is open.
                    int n = peer.equals(ChatActivity.openPeer) ? 0 : st.addUnread(peer);
                    if (p != null) Notif.message(c, p, L.t("🔄 möchte Fotos mit dir tauschen"), n);
                    Bus.post();
                }
                return;
            }
            // Steuernachrichten: anzeigen und Statuswechsel ausführen; keine Rückantwort
            st.addMsg(Msg.ctl(peer, refId, false, text, now, Msg.RECEIVED, false));
            // Only the peer recorded for this swap may change its state.
            if (s == null || !peer.equals(s.optString("peer"))) return;
            int mst = s.optInt("st");
            if (mst != OFFERED && mst != READY) return;             // nur offene Tausche
            String mine = s.optString("mine");
            switch (t) {
            case "swap-ready":                                      // Vorschaubild des anderen
                // Only valid while our side still has an open offer with a stored original.
                if (mst != OFFERED || mine.isEmpty()) return;
                s.put("theirs", cleanPix(j.optString("p", null))); setSt(c, sid, s, READY);
                int m = peer.equals(ChatActivity.openPeer) ? 0 : st.addUnread(peer);
                if (p != null) Notif.message(c, p, L.t("🔄 hat ein Foto zum Tauschen bereitgelegt"), m);
                note(c, peer, name + L.t(" hat ein Foto bereitgelegt – schau dir die Vorschau an und stimm zu, um zu tauschen.")); break;
            case "swap-go":                                         // endgültig — nur wenn ich bereitgelegt habe
                if (mine.isEmpty() || !Vault.exists(c, mine)) return;   // eigenes Original muss da sein
                // Only the accepting side (not out), in READY and not legacy, releases its
                // original on swap-go.
                if (mst != READY || s.optBoolean("out") || s.optBoolean("legacy")) return;
                setSt(c, sid, s, DONE); release(c, peer, mine); note(c, peer, L.t("Ihr habt beide zugestimmt – die Fotos werden getauscht 🔄")); break;
            case "swap-ok":                                         // Echo des alten Teilnehmers
                // Only on our own open offer that is not marked legacy.
                if (mst != OFFERED || s.optBoolean("legacy")) return;   // nur auf mein eigenes, offenes Angebot
                if (mine.isEmpty() || !Vault.exists(c, mine)) return;
                setSt(c, sid, s, DONE); release(c, peer, mine); note(c, peer, L.t("Ihr habt beide zugestimmt – die Fotos werden getauscht 🔄")); break;
            case "swap-no":
                setSt(c, sid, s, DECLINED); note(c, peer, name + L.t(" möchte gerade nicht tauschen – dein Foto wurde nicht gezeigt")); break;
            case "swap-cancel":
                setSt(c, sid, s, CANCELLED); note(c, peer, name + L.t(" hat die Tausch-Anfrage zurückgezogen – dein Foto wurde nicht gezeigt")); break;
            }
        } catch (Exception ignore) {}
    }
}
