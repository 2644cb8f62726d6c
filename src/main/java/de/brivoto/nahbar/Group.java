package de.brivoto.nahbar;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Eine Gruppe: Mitglieder, Einladungen und Zustand. */
final class Group {

    /**
     * Order of states: INVITED → JOINING → MEMBER, with LEFT or DECLINED as end states. Only
     * MEMBER counts as active.
     */
    static final int INVITED = 0;   // Einladung liegt vor, noch nicht angenommen
    static final int JOINING = 1;   // angenommen, wartet auf die erste Mitgliederliste
    static final int MEMBER = 2;    // dabei
    static final int LEFT = 3;      // freiwillig verlassen oder entfernt
    static final int DECLINED = 4;  // Einladung abgelehnt

    static final int MAX_MEMBERS = 20;

    final String id;
    String name = "";
    String admin = "";
    int state;
    long created;
    int unread;
    /** Mitglieder inkl. Admin: Peer-Id → {Schlüssel-Base64, Name}. */
    final Map<String, String[]> members = new LinkedHashMap<>();
    /** Vom Admin Eingeladene, die noch nicht angenommen haben. */
    final List<String> invited = new ArrayList<>();

    Group(String id) {
        this.id = id;
    }

    String key() {
        return "g" + id;
    }

    static boolean isKey(String k) {
        // Matches key() only for 16-character ids, such as the ids Groups.handle accepts, e.g. "g"
        // + 16 hex = 17 characters.
        return k != null && k.length() == 17 && k.charAt(0) == 'g';
    }

    boolean isAdmin(String selfPeerId) {
        return admin.equals(selfPeerId);
    }

    boolean active() {
        return state == MEMBER;
    }

    /** Alle Mitglieder außer mir. */
    List<String> others(String selfId) {
        List<String> r = new ArrayList<>();
        for (String m : members.keySet()) if (!m.equals(selfId)) r.add(m);
        return r;
    }

    /** Anzeigename eines Mitglieds: Profil vor Roster-Angabe vor "Jemand". */
    String nameOf(Store store, String peerId) {
        Peer p = store.peer(peerId);
        // The profile name wins, and so does the stored name once the peer is gone; the roster
        // name is only a fallback.
        if (p != null && (p.hasProfile() || p.gone > 0)) return p.displayName();
        String[] m = members.get(peerId);
        if (m != null && m[1] != null && !m[1].isEmpty()) return m[1];
        return L.t("Jemand");
    }

    JSONArray rosterJson() {
        JSONArray a = new JSONArray();
        try {
            for (Map.Entry<String, String[]> e : members.entrySet())
                a.put(new JSONObject().put("i", e.getKey()).put("k", e.getValue()[0])
                        .put("n", e.getValue()[1]));
        } catch (Exception ignored) {
        }
        return a;
    }

    void setRoster(JSONArray a) {
        // The roster is replaced, not merged; a null array leaves it empty.
        members.clear();
        if (a == null) return;
        // At most MAX_MEMBERS entries are taken. Rejected entries do not count, and entries beyond
        // 20 valid ones are dropped.
        for (int i = 0; i < a.length() && members.size() < MAX_MEMBERS; i++) {
            JSONObject o = a.optJSONObject(i);
            if (o == null) continue;
            String mid = o.optString("i");
            String ks = o.optString("k");
            try {
                byte[] pub = Identity.unb64(ks);
                // The id must equal the node id derived from the key. Undecodable keys, and keys
                // Crypto.pub rejects with an exception, skip the entry.
                if (!Crypto.hex(Crypto.nodeId(pub)).equals(mid)) continue; // Id muss zum Schlüssel passen
                Crypto.pub(pub);
            } catch (Exception e) {
                continue;
            }
            // The name is trimmed and clipped to 24 characters.
            members.put(mid, new String[]{ks, Profiles.clip(o.optString("n", "").trim(), 24)});
        }
    }

    /** "Du, Ann, Bob …" für die Kopfzeile. */
    String membersLine(Store store, String selfId) {
        List<String> parts = new ArrayList<>();
        if (members.containsKey(selfId)) parts.add("Du");
        for (String m : members.keySet()) if (!m.equals(selfId)) parts.add(nameOf(store, m));
        return String.join(", ", parts);
    }
}
