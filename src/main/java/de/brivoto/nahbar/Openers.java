package de.brivoto.nahbar;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Bis zu drei Vorschläge für die erste Nachricht an jemanden.
 *
 * Die Ideen kommen aus Status, gemeinsamen Vorlieben und den Extras des Gegenübers,
 * aus Aussagen der Freunde (vom Server) und aus Begegnungen. Reicht das nicht,
 * füllen allgemeine Fragen auf.
 */
final class Openers {
    private Openers() {
    }

    private static String clip(String s, int max) {
        s = s == null ? "" : s.trim();
        // Keeps at most max characters including the ellipsis. Example: max 40 and a 45-character
        // text give 39 characters plus "…".
        return s.length() > max ? s.substring(0, max - 1) + "…" : s;
    }

    /** Bis zu drei Opener-Vorschläge, ohne Doppelte. */
    static List<String> ideas(Context ctx, String peerId) {
        Store s = Store.get(ctx);
        Peer p = s.peer(peerId);
        List<String> out = new ArrayList<>();
        if (p == null) return out;
        String name = p.name == null ? "" : p.name;

        // Status des Gegenübers
        String st = p.status == null || p.status.isEmpty() ? null : Status.text(p.status);
        if (st != null && !st.trim().isEmpty())
            out.add(L.t("„{n}“ – klingt gut! Bin dabei, wann und wo? 😊").replace("{n}", clip(st, 40)));
        // Gemeinsame Vorlieben
        List<String> shared = Extras.common(Identity.get(ctx).tags(), p.tags);
        if (!shared.isEmpty())
            out.add(L.t("Hey {n}! Ich mag auch {t} – wie bist du dazu gekommen?")
                    .replace("{n}", name).replace("{t}", shared.get(0)));
        for (String[] pr : Extras.prompts(p.ext)) { // aus den Extras
            if (pr[1] != null && !pr[1].trim().isEmpty()) {
                out.add(L.t("Du schreibst „{n}“ – da muss ich nachfragen: erzähl mehr! 😄").replace("{n}", clip(pr[1], 50)));
                break;
            }
        }
        JSONObject tr = Extras.parse(p.ext).optJSONObject("tr"); // Bezug auf eine Reise
        if (tr != null && !tr.optString("c").isEmpty() && Extras.travel(p.ext) != null)
            out.add(L.t("Du bist bald in {n}? Was hast du dort vor?").replace("{n}", tr.optString("c")));
        // Aussagen der Freunde vom Server
        try {
            // Any failure, including no network or a missing "items" array, only drops this idea.
            JSONArray items = NetEngine.get(ctx).api("GET", "/fq/" + peerId, null).optJSONArray("items");
            for (int i = 0; items != null && i < items.length(); i++) {
                JSONObject it = items.optJSONObject(i);
                // Only items with st 1 qualify, and just the first of them is used.
                if (it != null && it.optInt("st") == 1) {
                    out.add(L.t("Deine Freunde sagen „{n}“ – stimmt das? 😏").replace("{n}", clip(it.optString("text"), 40)));
                    break;
                }
            }
        } catch (Exception ignored) {} // Server lieferte nichts: kein Vorschlag daraus.
        // Schon begegnet
        if (RoomScan.met(ctx, peerId) || Encounters.metPeers(ctx).contains(peerId)) {
            out.add(L.t("Hey {n}, wir sind uns neulich begegnet – hab mich nicht getraut, dich anzusprechen 🙈").replace("{n}", name));
        }
        // Mit allgemeinen Fragen auffüllen
        String[] fallbacks = {
                L.t("Hey {n}! Was war heute das Beste an deinem Tag?"),
                L.t("Hi {n} 👋 Kaffee oder Spaziergang – was ist dir lieber?"),
                L.t("Hey {n}! Wenn du heute Abend frei hättest – was würdest du machen?")
        };
        // Each pass adds one, so the loop ends at three. peerId must be non-empty for charAt(0).
        // Example: first char 'a' (97), one idea so far, i 0 gives index 98 % 3 = 2, and the next
        // pass gives 100 % 3 = 1.
        for (int i = 0; out.size() < 3; i++)
            // Rotierende Wahl, gleiches Gegenüber ergibt immer dasselbe
            out.add(fallbacks[(peerId.charAt(0) + i + out.size()) % fallbacks.length].replace("{n}", name));
        // Doppelte entfernen
        List<String> uniq = new ArrayList<>(new LinkedHashSet<>(out));
        return uniq.subList(0, Math.min(3, uniq.size()));
    }

}
