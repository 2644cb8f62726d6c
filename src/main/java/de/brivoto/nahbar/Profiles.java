/*
 * Takes a received profile JSON for a node id and writes it into the local peer record. It first
 * checks that idHex equals the hex of Crypto.nodeId over the sent key "k" and that Crypto.pub
 * accepts that key, throwing before the store is touched if either fails. Every field is then
 * clipped or range-checked, nested objects pass through their clean methods, and the peer is saved
 * and announced on Bus twice: once with the text data, and again after the photo and revision are
 * set. Extras entries "ps" and "al" that are absent from the packet keep their stored values.
 */
package de.brivoto.nahbar;

import android.content.Context;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Übernimmt ein empfangenes Profil in die Kontaktdatenbank. Die Kennung muss
 * zum mitgeschickten Schlüssel passen, sonst wird nichts übernommen.
 */
final class Profiles {
    private Profiles() {}

    /** Liefert die Avatar-Bytes; null = kein Foto. */
    interface PhotoSource { byte[] load() throws Exception; }

    static void apply(Context ctx, String idHex, JSONObject p, PhotoSource photos)
            throws Exception {
        byte[] pub = Identity.unb64(p.getString("k"));
        if (!Crypto.hex(Crypto.nodeId(pub)).equals(idHex))
            throw new IOException("Kennung passt nicht zum Schlüssel");
        Crypto.pub(pub);                  // wirft bei ungültigem Schlüssel
        Store s = Store.get(ctx);
        Peer peer = s.ensurePeer(idHex);
        peer.name = clip(p.optString("n", "").trim(), 24);
        int a = p.optInt("a", 0);
        // Ages outside 18..120, including a missing value, are stored as 0.
        peer.age = (a < 18 || a > 120) ? 0 : a;
        int ad = p.optInt("ad", 0);       // 18 oder Zehnerdekade 20..90, nur ohne genaues Alter
        // ageDec is kept only when no exact age was stored and the value is 18 or a multiple of
        // ten from 20 to 90. For example, a=30 forces 0, a=0 with ad=40 keeps 40, and ad=45 or
        // ad=100 gives 0.
        peer.ageDec = peer.age != 0 || (ad != 18 && (ad < 20 || ad > 90 || ad % 10 != 0))
                ? 0 : ad;
        peer.bio = clip(p.optString("b", "").trim(), 200);
        JSONArray t = p.optJSONArray("t");
        List<String> tags = new ArrayList<>();
        // At most 8 tags are kept, and empty tags do not count toward that limit; commas become
        // spaces because the stored form joins the tags with commas.
        if (t != null) for (int i = 0; i < t.length() && tags.size() < 8; i++) {
            String tg = clip(t.optString(i, "").replace(",", " ").trim(), 24);
            if (!tg.isEmpty()) tags.add(tg);
        }
        peer.tags = String.join(",", tags);
        JSONObject tr = Traits.clean(p.optJSONObject("x"));
        peer.traits = tr.length() > 0 ? tr.toString() : "";
        JSONObject li = Links.clean(p.optJSONObject("s"));
        peer.links = li.length() > 0 ? li.toString() : "";
        JSONObject gz = Status.clean(p.optJSONObject("g"));
        peer.status = gz != null ? gz.toString() : "";
        // Erstellzeit nur übernehmen, wenn plausibel (nicht weiter als einen Tag in der Zukunft)
        long ce = p.optLong("c", 0);
        // The value must also exceed 1_700_000_000_000 ms; anything outside that range is stored
        // as 0.
        peer.created = ce > 1_700_000_000_000L && ce <= System.currentTimeMillis() + 86_400_000L ? ce : 0;
        // fehlen "ps" oder "al" im Paket, bleiben die bisherigen Einträge erhalten
        String oldExt = peer.ext;
        peer.ext = Extras.clean(p);
        // Extras.clean rebuilds ext from the packet alone, so without this step a packet lacking
        // "ps" would wipe the stored list.
        if (!p.has("ps")) {
            JSONArray kept = Extras.parse(oldExt).optJSONArray("ps");
            if (kept != null && kept.length() > 0) {
                JSONObject ext = Extras.parse(peer.ext);
                ext.put("ps", kept);
                peer.ext = ext.toString();
            }
        }
        if (!p.has("al")) {
            JSONArray kept = Extras.parse(oldExt).optJSONArray("al");
            if (kept != null && kept.length() > 0) {
                JSONObject ext = Extras.parse(peer.ext);
                ext.put("al", kept);
                peer.ext = ext.toString();
            }
        }
        peer.pub = pub;
        s.saveProfile(peer);
        Bus.post();
        Extras.maybeNotifyBirthday(ctx, peer);
        // Avatar: Foto ohne dekodierbares Bild = als gar keines
        boolean withPhoto = p.optInt("p", 0) == 1;
        byte[] photo = null;
        // photos.load is called only when "p" is 1; a null, empty or undecodable result removes
        // the avatar the same way as having no photo.
        if (withPhoto) {
            byte[] img = photos.load();
            if (img != null && img.length != 0
                    && BitmapFactory.decodeByteArray(img, 0, img.length) != null) photo = img;
        }
        peer.setPhoto(photo);
        // The revision is written only in the second save, after the photo, so both saves happen
        // before it is recorded.
        peer.rev = p.optInt("r", 0);
        s.saveProfile(peer);
        Bus.post();
    }

    /**
     * Counts UTF-16 chars, not code points, so a cut can fall inside a surrogate pair.
     */
    static String clip(String s, int max) {
        return s.length() > max ? s.substring(0, max) : s;
    }
}
