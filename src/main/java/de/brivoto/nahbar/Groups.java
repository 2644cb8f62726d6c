package de.brivoto.nahbar;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/** Gruppenlogik: Anlegen, Einladen, Beitreten, Austreten. Der Admin ist wahr, alle folgen. */
final class Groups {

    private Groups() {
    }

    /** Neue Gruppe anlegen und direkt Einladungen verschicken – Absender ist der Admin. */
    static Group create(Context c, String name, List<String> invitees) {
        Identity id = Identity.get(c);
        Store store = Store.get(c);
        Group g = new Group(Crypto.hex(Crypto.random(8)));
        g.name = Profiles.clip(name.trim(), 40);
        g.admin = id.id;
        g.state = Group.MEMBER;
        g.created = System.currentTimeMillis();
        g.members.put(id.id, new String[]{Identity.b64(id.pub), id.name()});
        store.saveGroup(g);
        system(c, g, L.t("Du hast die Gruppe „") + g.name + L.t("“ erstellt"));
        invite(c, g, invitees);
        return g;
    }

    /** Noch Nicht-Mitgliedern die Einladung schicken. */
    static void invite(Context c, Group g, List<String> ids) {
        Store store = Store.get(c);
        // Pending invites also take up places, e.g. 3 members + 2 invited leaves room for 15.
        int room = Group.MAX_MEMBERS - g.members.size() - g.invited.size();
        List<String> names = new ArrayList<>();
        for (String peer : ids) {
            if (room <= 0) break;
            if (g.members.containsKey(peer)) continue;
            // An already invited peer is not listed twice but receives the invitation again.
            if (!g.invited.contains(peer)) g.invited.add(peer);
            room--;
            send(c, peer, ctl("invite", g).toString(), true);
            Peer p = store.peer(peer);
            names.add(p == null ? L.t("Jemand") : p.displayName());
        }
        store.saveGroup(g);
        if (!names.isEmpty()) system(c, g, L.t("Eingeladen: ") + String.join(", ", names)
                + L.t(" – sie müssen die Einladung annehmen"));
    }

    /** Einladung annehmen und dem Admin Bescheid geben. */
    static void accept(Context c, Group g) {
        g.state = Group.JOINING;
        Store.get(c).saveGroup(g);
        send(c, g.admin, ctl("accept", g).toString(), false);
        system(c, g, L.t("Du hast die Einladung angenommen – gleich bist du dabei"));
    }

    static void decline(Context c, Group g) {
        g.state = Group.DECLINED;
        Store.get(c).saveGroup(g);
        send(c, g.admin, ctl("decline", g).toString(), false);
        Bus.post();
    }

    static void leave(Context c, Group g) {
        Identity id = Identity.get(c);
        Store store = Store.get(c);
        List<String> others = g.others(id.id);
        // A leaving admin with others left hands the role to the first remaining member in roster
        // order. That member then receives a roster naming it in "a".
        if (g.isAdmin(id.id) && !others.isEmpty()) {
            // Der Admin scheidet aus dem Roster aus, eine neue Liste geht raus – so erfahren die
            // anderen Mitglieder, wer ab jetzt der Admin ist.
            g.members.remove(id.id);
            // Receivers still hold the old admin as sender check, so they accept this roster and
            // take over the new admin from "a".
            g.admin = others.get(0);
            String roster = ctl("members", g).toString();
            for (String m : others) send(c, m, roster, false);
        } else {
            // A lone member sends nothing and just marks the group LEFT.
            String leaveCtl = ctl("leave", g).toString();
            for (String m : others) send(c, m, leaveCtl, false);
            g.members.remove(id.id);
        }
        g.invited.clear();
        g.state = Group.LEFT;
        store.saveGroup(g);
        system(c, g, L.t("Du hast die Gruppe verlassen"));
    }

    // --- Admin-Aktionen ----------------------------------------------------------------------

    static void remove(Context c, Group g, String peerId) {
        Store store = Store.get(c);
        // The name is resolved before removal, since nameOf falls back to the roster entry.
        String who = g.nameOf(store, peerId);
        g.members.remove(peerId);
        g.invited.remove(peerId);
        store.saveGroup(g);
        String roster = ctl("members", g).toString();
        for (String m : g.others(Identity.get(c).id)) send(c, m, roster, false);
        // The removed peer also receives the new roster; not finding itself there, it switches to
        // LEFT.
        send(c, peerId, roster, false);
        system(c, g, who + L.t(" wurde entfernt"));
    }

    static void rename(Context c, Group g, String name) {
        g.name = Profiles.clip(name.trim(), 40);
        Store.get(c).saveGroup(g);
        // Der Name kommt mit jeder Mitgliederliste mit – eine zuzustellen reicht.
        broadcastRoster(c, g);
        system(c, g, L.t("Gruppenname: „") + g.name + "“");
    }

    private static void broadcastRoster(Context c, Group g) {
        String roster = ctl("members", g).toString();
        for (String m : g.others(Identity.get(c).id)) send(c, m, roster, false);
    }

    // --- eingehende Steuernachrichten --------------------------------------------------------

    /** Verarbeitet eine eingehende Gruppen-Steuernachricht. */
    static void handle(Context c, String from, String id, String body) {
        JSONObject o;
        try {
            o = new JSONObject(body);
        } catch (Exception e) {
            return;
        }
        String type = o.optString("t");
        String gid = o.optString("g");
        // Only 16 lowercase hex characters are accepted as a group id.
        if (!gid.matches("[0-9a-f]{16}")) return;
        Identity me = Identity.get(c);
        Store store = Store.get(c);
        Group g = store.group(gid);
        Peer p = store.peer(from);
        String fromName = p == null ? L.t("Jemand") : p.displayName();
        long now = System.currentTimeMillis();
        switch (type) {
            case "invite": {
                // An invitation is accepted only from the sender it names as admin.
                if (!from.equals(o.optString("a"))) return;   // Einladungen kommen vom wahren Admin
                // Ignored while already in or joining. LEFT, DECLINED and INVITED groups are
                // overwritten, so a re-invite works.
                if (g != null && (g.state == Group.MEMBER || g.state == Group.JOINING)) return;
                if (g == null) {
                    g = new Group(gid);
                    g.created = now;
                }
                g.name = Profiles.clip(o.optString("n", L.t("Gruppe")).trim(), 40);
                g.admin = from;
                g.setRoster(o.optJSONArray("m"));
                g.state = Group.INVITED;
                store.saveGroup(g);
                // Shown as a visible message; no notification if addMsg returns a negative value
                // or the sender is unknown.
                if (store.addMsg(Msg.ctl(from, id, false, body, now, Msg.RECEIVED, true)) < 0 || p == null) break;
                // The unread count is not raised while the sender's chat is open.
                int unread = from.equals(ChatActivity.openPeer) ? 0 : store.addUnread(from);
                Notif.message(c, p, L.t("📨 lädt dich in die Gruppe „") + g.name + L.t("“ ein"), unread);
                break;
            }
            case "accept": {
                // Stored hidden before any check, so rejected control messages are recorded too.
                hidden(store, from, id, body, now);
                if (g == null || !g.isAdmin(me.id) || !g.active()) return;
                // Only a pending invitee whose public key is known can join, and only while under
                // MAX_MEMBERS. The invite is used up even when the join fails afterwards.
                if (!g.invited.remove(from) || p == null || p.pub == null || g.members.size() >= Group.MAX_MEMBERS)
                    return;
                g.members.put(from, new String[]{Identity.b64(p.pub), p.displayName()});
                store.saveGroup(g);
                broadcastRoster(c, g);
                system(c, g, fromName + L.t(" ist beigetreten"));
                break;
            }
            case "decline": {
                hidden(store, from, id, body, now);
                if (g == null || !g.isAdmin(me.id) || !g.invited.remove(from)) return;
                store.saveGroup(g);
                system(c, g, fromName + L.t(" hat die Einladung abgelehnt"));
                break;
            }
            case "leave": {
                hidden(store, from, id, body, now);
                if (g == null || g.members.remove(from) == null) return;
                store.saveGroup(g);
                system(c, g, fromName + L.t(" hat die Gruppe verlassen"));
                // Only the admin passes the shrunken roster on to the rest.
                if (g.isAdmin(me.id) && g.active()) broadcastRoster(c, g);   // die anderen wissen lassen
                break;
            }
            case "members": {
                hidden(store, from, id, body, now);
                // Rosters are taken only from the current admin and only while a member or
                // joining.
                if (g == null || !from.equals(g.admin)) return;              // nur vom Admin
                if (g.state != Group.MEMBER && g.state != Group.JOINING) return;
                Set<String> before = new HashSet<>(g.members.keySet());
                String oldName = g.name;
                g.setRoster(o.optJSONArray("m"));
                g.name = Profiles.clip(o.optString("n", g.name).trim(), 40);
                // A new admin is adopted only if it appears in the new roster.
                String adm = o.optString("a", from);
                if (g.members.containsKey(adm)) g.admin = adm;
                // Mitglieder, die wir noch nicht kennen, mit ihrem Schlüssel anlegen.
                for (Map.Entry<String, String[]> m : g.members.entrySet()) {
                    // Unknown members are created from roster data. An existing key or profile
                    // name is never overwritten.
                    if (m.getKey().equals(me.id)) continue;
                    Peer mp = store.ensurePeer(m.getKey());
                    if (mp.pub == null || !mp.hasProfile()) {
                        if (mp.pub == null) mp.pub = Identity.unb64(m.getValue()[0]);
                        if (!mp.hasProfile()) mp.name = m.getValue()[1];
                        store.saveProfile(mp);
                    }
                }
                if (!g.members.containsKey(me.id)) {
                    g.state = Group.LEFT;
                    store.saveGroup(g);
                    system(c, g, L.t("Du bist nicht mehr in dieser Gruppe"));
                    break;
                }
                boolean wasJoining = g.state == Group.JOINING;
                g.state = Group.MEMBER;
                store.saveGroup(g);
                // The first roster after joining gives one welcome line instead of listing every
                // member as new.
                if (wasJoining) {
                    system(c, g, L.t("Du bist jetzt dabei – sag Hallo 👋"));
                    break;
                }
                // Änderungen einzeln melden
                for (String m : g.members.keySet())
                    if (!before.contains(m) && !m.equals(me.id))
                        system(c, g, g.nameOf(store, m) + L.t(" ist beigetreten"));
                for (String m : before)
                    if (!g.members.containsKey(m))
                        system(c, g, g.nameOf(store, m) + L.t(" ist nicht mehr dabei"));
                if (!oldName.equals(g.name))
                    system(c, g, L.t("Gruppenname: „") + g.name + "“");
                break;
            }
            default:
                break;
        }
        // Reached only after break; every early return skips the refresh.
        Bus.post();
    }

    private static void hidden(Store store, String from, String id, String body, long now) {
        store.addMsg(Msg.ctl(from, id, false, body, now, Msg.RECEIVED, false));
    }

    // --- ausgehend ---------------------------------------------------------------------------

    private static JSONObject ctl(String type, Group g) {
        try {
            JSONObject o = new JSONObject().put("t", type).put("g", g.id).put("n", g.name).put("a", g.admin);
            // Only these two types carry the member list.
            if (type.equals("invite") || type.equals("members"))   // nur diese zwei tragen die Liste
                o.put("m", g.rosterJson());
            return o;
        } catch (Exception e) {
            // Only JSON building can fail here, so the exception is rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    private static void send(Context c, String peerId, String body, boolean invite) {
        BleEngine.get(c).queue(Msg.ctl(peerId, Crypto.hex(Crypto.random(8)), true, body,
                System.currentTimeMillis(), Msg.PENDING, invite));
    }

    static void system(Context c, Group g, String text) {
        Msg m = new Msg(g.key(), Crypto.hex(Crypto.random(8)), false, text, System.currentTimeMillis(),
                Msg.RECEIVED);
        m.kind = Msg.KIND_SYSTEM;
        Store.get(c).addMsg(m);
        Bus.post();
    }

    // --- Hilfen für die Oberfläche -----------------------------------------------------------

    static String inviteName(String body) {
        try {
            return new JSONObject(body).optString("n", L.t("Gruppe"));
        } catch (Exception e) {
            return L.t("Gruppe");
        }
    }

    static String inviteId(String body) {
        try {
            return new JSONObject(body).optString("g", "");
        } catch (Exception e) {
            return "";
        }
    }

    /** Wer kommt ins Einlade-Menü: Favoriten und Gesprächspartner, Favoriten zuerst, dann nach Name. */
    static List<Peer> candidates(Context c, Group g) {
        Store store = Store.get(c);
        String me = Identity.get(c).id;
        Set<String> recent = new HashSet<>();
        for (Msg m : store.lastMessages()) recent.add(m.peer);
        List<Peer> out = new ArrayList<>();
        for (Peer p : store.peers()) {
            if (p.blocked || p.pub == null || !p.hasProfile() || p.id.equals(me)) continue;
            if (g != null && (g.members.containsKey(p.id) || g.invited.contains(p.id))) continue;
            if (p.fav || recent.contains(p.id)) out.add(p);
        }
        // Favourites come first, then by display name ignoring case.
        out.sort((a, b) -> a.fav != b.fav ? (a.fav ? -1 : 1)
                : a.displayName().compareToIgnoreCase(b.displayName()));
        return out;
    }
}
