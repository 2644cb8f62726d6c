/*
 * Keeps contacts, messages, groups, vault entries and archive marks in one SQLite database and
 * mirrors the small tables in in-memory maps. The maps are filled once by load() during
 * construction and are then updated together with the database by each writing method. Callers
 * reach the process-wide instance through get(), and every non-static method except the private
 * helpers is synchronized on it, so map and table changes do not interleave. Open deliveries are
 * counted per contact or member in one map: direct messages in the pending state, plus one gout
 * row per group message and member still waiting. Message text and quotes pass through Sec.enc on
 * write and Sec.dec on read, and snapshot() exports a copy with those columns decoded.
 */
package de.brivoto.nahbar;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Store extends SQLiteOpenHelper {

    /**
     * Shared instance, created on first get() and reset to null by closeAll() so the next get()
     * reopens the database and reloads all caches.
     */
    private static Store inst;

    /**
     * Keeps only the application context, so the long-lived instance holds no shorter-lived
     * context such as an activity.
     */
    static synchronized Store get(Context c) {
        if (inst == null) inst = new Store(c.getApplicationContext());
        return inst;
    }

    /**
     * Contacts by id, mirroring the peers table. Callers get the live objects, so field changes
     * show up in the cache at once but reach the database only through the matching save or set
     * method.
     */
    private final Map<String, Peer> peers = new HashMap<>();
    /**
     * Open deliveries per contact or group member. Entries whose count would fall to zero or below
     * are removed, so containsKey means at least one open delivery.
     */
    private final Map<String, Integer> pending = new HashMap<>();
    /**
     * Ids whose seen, distance or near fields changed only in memory. persistSeen() writes them in
     * one transaction.
     */
    private final Set<String> dirtySeen = new HashSet<>();
    /**
     * Groups by group id. Message rows use the group's chat key, which groupOf() maps back by
     * dropping its first character.
     */
    private final Map<String, Group> groups = new HashMap<>();
    /**
     * Chat key mapped to archive time, mirroring the arch table.
     */
    private final java.util.Map<String, Long> archived = new java.util.HashMap<>();

    private Store(Context c) {
        // The version passed here must equal the last step handled in onUpgrade(). Raising it runs
        // each step whose number exceeds the stored version.
        super(c, "nahbar.db", null, 11);
        // Must run before load(). Its first getWritableDatabase() can run the version 10
        // migration, and that migration calls Sec.enc.
        Sec.init(c);
        // Opening the database here also runs onCreate or onUpgrade before the caches are read.
        load();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Creates the version 1 schema only, then replays every upgrade step, so a fresh install
        // and an upgraded install end with the same columns and tables.
        db.execSQL("CREATE TABLE peers (id TEXT PRIMARY KEY, name TEXT, age INTEGER DEFAULT 0, "
                + "bio TEXT, tags TEXT, pub BLOB, photo BLOB, rev INTEGER DEFAULT -1, "
                + "last_seen INTEGER DEFAULT 0, last_dist REAL DEFAULT -1, "
                + "fav INTEGER DEFAULT 0, blocked INTEGER DEFAULT 0, unread INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE msgs (_id INTEGER PRIMARY KEY AUTOINCREMENT, peer TEXT NOT NULL, "
                + "uid TEXT NOT NULL, outgoing INTEGER, body TEXT, ts INTEGER, state INTEGER)");
        // addMsg() relies on this index to detect duplicates. The same uid may exist once incoming
        // and once outgoing per chat.
        db.execSQL("CREATE UNIQUE INDEX msgs_uid ON msgs(peer, uid, outgoing)");
        // Supports the per-chat lookups and the ordering by row id.
        db.execSQL("CREATE INDEX msgs_peer ON msgs(peer, _id)");
        onUpgrade(db, 1, 11);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int o, int n) {
        if (o < 2) {
            db.execSQL("ALTER TABLE msgs ADD COLUMN kind INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE msgs ADD COLUMN media TEXT");
            // Keyed by file name; addVault() replaces an existing entry for the same file.
            db.execSQL("CREATE TABLE vault (file TEXT PRIMARY KEY, ts INTEGER, "
                    + "peer TEXT, outgoing INTEGER DEFAULT 0, origin INTEGER DEFAULT 0)");
        }
        if (o < 3) {
            db.execSQL("ALTER TABLE peers ADD COLUMN traits TEXT");
        }
        if (o < 4) {
            db.execSQL("ALTER TABLE msgs ADD COLUMN sender TEXT");
            db.execSQL("ALTER TABLE msgs ADD COLUMN reply_ref TEXT");
            db.execSQL("ALTER TABLE msgs ADD COLUMN reply_author TEXT");
            db.execSQL("ALTER TABLE msgs ADD COLUMN reply_text TEXT");
            // One row per group message and member still to be reached. The composite key stops a
            // member being recorded twice for the same message.
            db.execSQL("CREATE TABLE gout (msg INTEGER NOT NULL, "
                    + "member TEXT NOT NULL, PRIMARY KEY (msg, member))");
            // members and invited hold JSON array text, written by saveGroup() and parsed in
            // load().
            db.execSQL("CREATE TABLE grp (id TEXT PRIMARY KEY, name TEXT, "
                    + "admin TEXT, members TEXT, invited TEXT, state INTEGER DEFAULT 0, "
                    + "unread INTEGER DEFAULT 0, created INTEGER)");
        }
        if (o < 5) {
            db.execSQL("ALTER TABLE peers ADD COLUMN links TEXT");
            db.execSQL("ALTER TABLE msgs ADD COLUMN flags INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE msgs ADD COLUMN ttl INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE msgs ADD COLUMN expires INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE msgs ADD COLUMN gone INTEGER DEFAULT 0");
        }
        if (o < 6) {
            db.execSQL("ALTER TABLE peers ADD COLUMN near INTEGER DEFAULT 0");
        }
        if (o < 7) {
            db.execSQL("ALTER TABLE peers ADD COLUMN status TEXT");
            db.execSQL("ALTER TABLE peers ADD COLUMN created INTEGER DEFAULT 0");
            // The table layout belongs to Encounters and is created only by its own method.
            Encounters.create(db);
        }
        if (o < 8) {
            db.execSQL("ALTER TABLE peers ADD COLUMN ext TEXT");
            // The relay table created here is the one delivered() deletes from.
            Relay.create(db);
        }
        if (o < 9) {
            db.execSQL("ALTER TABLE msgs ADD COLUMN tz TEXT");
        }
        if (o < 10) {
            db.execSQL("ALTER TABLE peers ADD COLUMN gone INTEGER DEFAULT 0");
            db.execSQL("CREATE TABLE arch (k TEXT PRIMARY KEY, at INTEGER)");
            // Runs after the schema changes, so rows written in plaintext before this version are
            // encrypted once.
            encryptAll(db);
        }
        // addMsg() writes this column only when m.rv is true; other rows keep the default 0.
        if (o < 11)
            db.execSQL("ALTER TABLE msgs ADD COLUMN rv INTEGER DEFAULT 0");
    }

    /**
     * Verschlüsselt Nachrichtentexte und Antwort-Zitate, die noch im Klartext in der
     * Datenbank stehen. Gibt die Anzahl geänderter Zeilen zurück.
     */
    private static int encryptAll(SQLiteDatabase db) {
        // Counts only rows that were actually rewritten.
        int n = 0;
        // The whole pass is one transaction. If an exception skips setTransactionSuccessful(),
        // endTransaction() rolls back every update.
        db.beginTransaction();
        try (android.database.Cursor c = db.rawQuery(
                "SELECT _id, body, reply_text FROM msgs WHERE (body IS NOT NULL AND body<>'') "
                        + "OR (reply_text IS NOT NULL AND reply_text<>'')", null)) {
            while (c.moveToNext()) {
                String body = c.getString(1), quote = c.getString(2);
                android.content.ContentValues cv = new android.content.ContentValues();
                // Sec.isEnc guards against double encryption, so running this again changes
                // nothing. Example: body "hi" in plaintext and an encrypted quote puts only body,
                // and n rises by 1.
                if (body != null && !body.isEmpty() && !Sec.isEnc(body))
                    cv.put("body", Sec.enc(body));
                if (quote != null && !quote.isEmpty() && !Sec.isEnc(quote))
                    cv.put("reply_text", Sec.enc(quote));
                // Rows whose values are all already encrypted are skipped and not counted.
                if (cv.size() == 0)
                    continue;
                db.update("msgs", cv, "_id=?", new String[] {String.valueOf(c.getLong(0))});
                n++;
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return n;
    }

    /** Migration vorhandener Nachrichten in die datenbankseitige Verschlüsselung. Gibt die Anzahl zurück. */
    synchronized int encryptLegacy() {
        // Same migration as the version 10 step, run on demand against the open database.
        return encryptAll(getWritableDatabase());
    }

    private synchronized void load() {
        // Writable rather than readable, so a pending create or upgrade runs on this first open.
        SQLiteDatabase db = getWritableDatabase();
        try (Cursor c = db.rawQuery("SELECT id,name,age,bio,tags,pub,photo,rev," +
                "last_seen,last_dist,fav,blocked,unread,traits,links,near,status,created,ext," +
                "gone FROM peers", null)) {
            while (c.moveToNext()) {
                Peer p = new Peer(c.getString(0));
                p.name = c.getString(1);
                int age = c.getInt(2);
                // The age column packs two fields. A positive value is the age, and a negative
                // value stores ageDec. Example: -25 gives age 0 and ageDec 25, while 30 gives age
                // 30 and ageDec 0. saveProfile() writes the reverse.
                p.age = Math.max(0, age);
                p.ageDec = age < 0 ? -age : 0;
                // Null text columns become empty strings, so callers never see null for these
                // fields.
                p.bio = nz(c.getString(3));
                p.tags = nz(c.getString(4));
                p.pub = c.getBlob(5);
                p.photo = c.getBlob(6);
                p.rev = c.getInt(7);
                p.lastSeen = c.getLong(8);
                p.lastDist = c.getFloat(9);
                p.fav = c.getInt(10) != 0;
                p.blocked = c.getInt(11) != 0;
                p.unread = c.getInt(12);
                p.traits = nz(c.getString(13));
                p.links = nz(c.getString(14));
                p.near = c.getLong(15);
                p.status = nz(c.getString(16));
                p.created = c.getLong(17);
                p.ext = nz(c.getString(18));
                p.gone = c.getLong(19);
                peers.put(p.id, p);
            }
        }
        // Seeds direct counts with rows in state 0. Chat keys starting with g are excluded;
        // exportMsgs() uses the same filter for direct chats only.
        try (Cursor c = db.rawQuery("SELECT peer, COUNT(*) FROM msgs "
                + "WHERE state=0 AND peer NOT LIKE 'g%' GROUP BY peer", null)) {
            while (c.moveToNext())
                pending.put(c.getString(0), c.getInt(1));
        }
        // Adds one per open group delivery on top of the direct counts. A member with 2 pending
        // direct messages and 3 gout rows ends at 5.
        try (Cursor c = db.rawQuery("SELECT member, COUNT(*) FROM gout GROUP BY member", null)) {
            while (c.moveToNext())
                bumpPending(c.getString(0), c.getInt(1));
        }
        try (Cursor c = db.rawQuery("SELECT id,name,admin,members,invited,state,"
                + "unread,created FROM grp", null)) {
            while (c.moveToNext()) {
                Group g = new Group(c.getString(0));
                g.name = nz(c.getString(1));
                g.admin = nz(c.getString(2));
                // Empty or null columns parse as an empty array. A JSON error stops parsing for
                // this group only, keeping what was added before it. Bad members text also skips
                // invited.
                try {
                    g.setRoster(new org.json.JSONArray(
                            nz(c.getString(3)).isEmpty() ? "[]" : c.getString(3)));
                    org.json.JSONArray inv = new org.json.JSONArray(
                            nz(c.getString(4)).isEmpty() ? "[]" : c.getString(4));
                    for (int i = 0; i < inv.length(); i++)
                        g.invited.add(inv.getString(i));
                } catch (org.json.JSONException ignored) {
                }
                g.state = c.getInt(5);
                g.unread = c.getInt(6);
                g.created = c.getLong(7);
                groups.put(g.id, g);
            }
        }
        try (Cursor c = db.rawQuery("SELECT k, at FROM arch", null))
        {
            while (c.moveToNext())
                archived.put(c.getString(0), c.getLong(1));
        }
    }

    /**
     * Maps null to the empty string for the text columns loaded above.
     */
    private static String nz(String s) {
        return s == null ? "" : s;
    }

    // --- Kontakte ---

    synchronized Peer peer(String id) {
        // Cache lookup only, with no database read; returns null for unknown ids.
        return peers.get(id);
    }

    synchronized List<Peer> peers() {
        // A new list, so callers can iterate while the store changes. The Peer objects inside are
        // still shared.
        return new ArrayList<>(peers.values());
    }

    /** Legt den Kontakt an, falls er noch fehlt */
    synchronized Peer ensurePeer(String id) {
        // Adds a row holding only the id and otherwise column defaults. CONFLICT_IGNORE keeps an
        // existing row untouched when the cache lacks the id.
        Peer p = peers.get(id);
        if (p == null) {
            p = new Peer(id);
            ContentValues cv = new ContentValues();
            cv.put("id", id);
            getWritableDatabase().insertWithOnConflict("peers", null, cv,
                    SQLiteDatabase.CONFLICT_IGNORE);
            peers.put(id, p);
        }
        return p;
    }

    /**
     * Writes only profile columns. Seen data, fav, blocked, unread, near and gone keep their
     * stored values.
     */
    synchronized void saveProfile(Peer p) {
        ContentValues cv = new ContentValues();
        cv.put("name", p.name);
        // Reverses the packing in load(): age 0 with ageDec 25 stores -25. If both are 0 the
        // column gets 0.
        cv.put("age", p.age > 0 ? p.age : -p.ageDec);
        cv.put("bio", p.bio);
        cv.put("tags", p.tags);
        cv.put("traits", p.traits);
        cv.put("links", p.links);
        cv.put("status", p.status);
        cv.put("created", p.created);
        cv.put("ext", p.ext);
        cv.put("pub", p.pub);
        cv.put("photo", p.photo);
        cv.put("rev", p.rev);
        SQLiteDatabase db = getWritableDatabase();
        // Update first and insert only when no row matched. This creates the row for contacts
        // never passed through ensurePeer().
        if (db.update("peers", cv, "id=?", new String[] {p.id}) == 0) {
            cv.put("id", p.id);
            db.insert("peers", null, cv);
        }
        // The passed object replaces any cached one, so earlier references to the old object go
        // stale.
        peers.put(p.id, p);
    }

    /** Begegnung merken, gesammelt geschrieben (persistSeen) */
    synchronized void touch(String id, long now, float dist) {
        // Unknown ids are ignored rather than created.
        Peer p = peers.get(id);
        if (p == null)
            return;
        p.lastSeen = now;
        // A negative distance keeps the last known one, while the time fields always advance.
        if (dist >= 0)
            p.lastDist = dist;
        p.near = now;
        dirtySeen.add(id);
    }

    /** Nur „gerade in der Nähe" auffrischen, die letzte volle Begegnung bleibt. */
    synchronized void markNear(String id) {
        Peer p = peers.get(id);
        if (p == null)
            return;
        // Uses the wall clock rather than a passed time, and leaves lastSeen and lastDist alone.
        p.near = System.currentTimeMillis();
        dirtySeen.add(id);
    }

    /**
     * [ausgehende Nachrichten, eingehende Nachrichten, erster Kontakt] — aus der
     * Nachrichtentabelle gezählt.
     */
    synchronized long[] chatStats(String id) {
        // SUM over a comparison counts the rows where it holds. When no row matches the kinds
        // listed, MIN(ts) is null and the zero array is returned. Example: 3 outgoing and 2
        // incoming rows, earliest ts 1000, gives [3, 2, 1000].
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT SUM(outgoing=1), SUM(outgoing=0), MIN(ts) FROM msgs "
                        + "WHERE peer=? AND kind IN (0,1,3,2,7,10,11)", new String[] {id})) {
            if (c.moveToFirst() && !c.isNull(2))
                return new long[] {c.getLong(0), c.getLong(1), c.getLong(2)};
        }
        return new long[] {0, 0, 0};
    }

    synchronized void persistSeen() {
        // Returns at once when nothing changed, with no transaction opened.
        if (dirtySeen.isEmpty())
            return;
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (String id : dirtySeen) {
                Peer p = peers.get(id);
                // Contacts removed from the cache since they were marked are skipped.
                if (p == null)
                    continue;
                ContentValues cv = new ContentValues();
                cv.put("last_seen", p.lastSeen);
                cv.put("last_dist", p.lastDist);
                cv.put("near", p.near);
                db.update("peers", cv, "id=?", new String[] {id});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Reached only after commit. If an update throws, the ids stay dirty and are written on
        // the next call.
        dirtySeen.clear();
    }

    /**
     * Not synchronized itself; every caller in this class is. Updates an existing row only.
     */
    private void setInt(String id, String col, int v) {
        ContentValues cv = new ContentValues();
        cv.put(col, v);
        getWritableDatabase().update("peers", cv, "id=?", new String[] {id});
    }

    synchronized void setFav(String id, boolean fav) {
        // ensurePeer() runs first so the row exists; otherwise the update would match nothing and
        // the flag would live only in memory.
        ensurePeer(id).fav = fav;
        setInt(id, "fav", fav ? 1 : 0);
    }

    synchronized void setBlocked(String id, boolean b) {
        ensurePeer(id).blocked = b;
        setInt(id, "blocked", b ? 1 : 0);
    }

    /**
     * Returns the new count after storing it.
     */
    synchronized int addUnread(String id) {
        Peer p = ensurePeer(id);
        p.unread++;
        setInt(id, "unread", p.unread);
        return p.unread;
    }

    synchronized void clearUnread(String id) {
        Peer p = peers.get(id);
        // Unknown contacts or a count already at zero cause no database write.
        if (p == null || p.unread == 0)
            return;
        p.unread = 0;
        setInt(id, "unread", 0);
    }

    /** Ungelesene aller nicht blockierten Kontakte und aller Gruppen */
    synchronized int totalUnread() {
        // Blocked contacts add nothing; group counts are always included.
        int n = 0;
        for (Peer p : peers.values())
            if (!p.blocked)
                n += p.unread;
        for (Group g : groups.values())
            n += g.unread;
        return n;
    }

    synchronized List<Peer> blocked() {
        List<Peer> out = new ArrayList<>();
        for (Peer p : peers.values())
            if (p.blocked)
                out.add(p);
        return out;
    }

    // --- Ehemalige Kontakte ---

    /** Markiert eine Person als ehemaligen Kontakt. Idempotent — gibt true zurueck, wenn es ein neuer
     *  Uebergang war. */
    synchronized boolean setGone(String id, long when) {
        Peer p = peers.get(id);
        // Returns false for unknown contacts or ones already marked, so the first time stays
        // stored.
        if (p == null || p.gone > 0)
            return false;
        p.gone = when;
        ContentValues cv = new ContentValues();
        cv.put("gone", when);
        getWritableDatabase().update("peers", cv, "id=?", new String[] {id});
        // noch ausstehende Zustellungen an ihn verwerfen
        failGone(id);
        return true;
    }

    /** Ausstehende Direktnachrichten an diesen Kontakt schlagen fehl, offene Gruppenzustellungen
     *  an ihn entfallen. */
    synchronized void failGone(String id) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues fail = new ContentValues();
        fail.put("state", Msg.FAILED); // FAILED
        // Direct messages still pending become failed in the database only. In-memory Msg objects
        // keep their old state.
        db.update("msgs", fail, "peer=? AND state=?", new String[] {id, String.valueOf(Msg.PENDING)});
        // Collects this member's open group messages before their rows are deleted, so they can be
        // re-checked below.
        List<Long> hit = new ArrayList<>();
        try (Cursor c = db.rawQuery("SELECT msg FROM gout WHERE member=?", new String[] {id}))
        {
            while (c.moveToNext())
                hit.add(c.getLong(0));
        }
        db.delete("gout", "member=?", new String[] {id});
        // Drops the whole count for this id, covering both direct and group deliveries.
        pending.remove(id);
        // Gruppennachrichten ohne weiteres offenes Mitglied gelten als zugestellt
        for (long msg : hit)
            try (Cursor c = db.rawQuery("SELECT 1 FROM gout WHERE msg=? LIMIT 1",
                    new String[] {String.valueOf(msg)}))
            {
                // Example: a message open for A and B keeps B's row after failGone(A) and stays
                // pending. Had A been the only one left, it becomes sent.
                if (!c.moveToFirst()) {
                    ContentValues v = new ContentValues();
                    v.put("state", Msg.SENT);
                    db.update("msgs", v, "_id=? AND state=?", new String[] {String.valueOf(msg),
                            String.valueOf(Msg.PENDING)});
                }
            }
    }

    /** Direktchats (16-stellige Hex-IDs), ohne ehemalige Kontakte */
    synchronized List<String> chatPeers() {
        List<String> dm = new ArrayList<>();
        try (Cursor c = getReadableDatabase()
                .rawQuery("SELECT DISTINCT peer FROM msgs WHERE peer NOT LIKE 'g%'", null)) {
            while (c.moveToNext()) {
                String id = c.getString(0);
                Peer p = id == null ? null : peers.get(id);
                // Only exact 16-character lowercase hex keys count. Ids missing from the cache are
                // kept; ids marked gone are left out.
                if (id != null && id.matches("[0-9a-f]{16}") && (p == null || p.gone == 0))
                    dm.add(id);
            }
        }
        return dm;
    }

    // --- Archiv ---

    synchronized boolean archived(String id) {
        return archived.containsKey(id);
    }

    /** Archiviert einen Chat oder holt ihn zurück; rein lokal */
    synchronized void setArchived(String id, boolean on) {
        // No-op when the mark already matches, so no write and no change to the stored time.
        if (on == archived.containsKey(id))
            return;
        SQLiteDatabase db = getWritableDatabase();
        if (on) {
            long at = System.currentTimeMillis();
            ContentValues cv = new ContentValues();
            cv.put("k", id);
            cv.put("at", at);
            // REPLACE also covers a row left in the table while the cache lacked it.
            db.insertWithOnConflict("arch", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
            archived.put(id, at);
        } else {
            db.delete("arch", "k=?", new String[] {id});
            archived.remove(id);
        }
    }

    // --- Gruppen ---

    synchronized Group group(String id) {
        return groups.get(id);
    }

    synchronized Group groupOf(String peer) {
        // Maps a chat key to its group by dropping the first character; non-group keys give null.
        return Group.isKey(peer) ? groups.get(peer.substring(1)) : null;
    }

    synchronized List<Group> groups() {
        return new ArrayList<>(groups.values());
    }

    /**
     * Rewrites the full row each time. Roster and invites are stored as JSON text, and the cache
     * entry is replaced by the passed object.
     */
    synchronized void saveGroup(Group g) {
        ContentValues cv = new ContentValues();
        cv.put("id", g.id);
        cv.put("name", g.name);
        cv.put("admin", g.admin);
        cv.put("members", g.rosterJson().toString());
        cv.put("invited", new org.json.JSONArray(g.invited).toString());
        cv.put("state", g.state);
        cv.put("unread", g.unread);
        cv.put("created", g.created);
        getWritableDatabase().insertWithOnConflict("grp", null, cv,
                SQLiteDatabase.CONFLICT_REPLACE);
        groups.put(g.id, g);
    }

    synchronized int addGroupUnread(Group g) {
        // Saves the whole group row to persist one counter.
        g.unread++;
        saveGroup(g);
        return g.unread;
    }

    synchronized void clearGroupUnread(Group g) {
        if (g == null || g.unread == 0)
            return;
        g.unread = 0;
        saveGroup(g);
    }

    synchronized void deleteGroup(Group g) {
        // Runs before the group row is removed, so the chat's messages and open deliveries are
        // cleared, with their counts lowered, while g.key() still finds them.
        deleteChat(g.key());
        getWritableDatabase().delete("grp", "id=?", new String[] {g.id});
        groups.remove(g.id);
    }

    /** ausgehende Gruppennachricht merken: eine pending-Zeile je (Nachricht, Mitglied) */
    synchronized void addGroupOut(Msg m, List<String> members) {
        SQLiteDatabase db = getWritableDatabase();
        for (String mid : members) {
            ContentValues cv = new ContentValues();
            cv.put("msg", m.rowId);
            cv.put("member", mid);
            if (db.insertWithOnConflict("gout", null, cv, SQLiteDatabase.CONFLICT_IGNORE) != -1)
                bumpPending(mid, 1);
        }
    }

    /** Zustellung vermerken; bei Gruppen erst, wenn kein Mitglied mehr aussteht */
    synchronized void delivered(Msg m, String member) {
        // Direct messages move straight to sent, and any relay row keyed by their uid goes with
        // them.
        if (!m.isGroup()) {
            setState(m, Msg.SENT);
            // zugehörigen Relay-Eintrag entfernen
            getWritableDatabase().delete("relay", "own=?", new String[] {m.uid});
            return;
        }
        SQLiteDatabase db = getWritableDatabase();
        // Lowers the count only when a row was deleted, so a repeated confirmation from the same
        // member has no effect.
        if (db.delete("gout", "msg=? AND member=?",
                new String[] {String.valueOf(m.rowId), member}) > 0)
            bumpPending(member, -1);
        try (Cursor c = db.rawQuery("SELECT 1 FROM gout WHERE msg=? LIMIT 1",
                new String[] {String.valueOf(m.rowId)})) {
            // The message becomes sent only once no gout row remains; setState() leaves group
            // counts alone.
            if (!c.moveToFirst())
                setState(m, Msg.SENT); // alle Mitglieder erreicht
        }
    }

    synchronized void failed(Msg m) {
        // Group failure drops every open member row, lowering each member's count, before the
        // state change.
        if (m.isGroup())
            dropGroupOut("msg=?", new String[] {String.valueOf(m.rowId)});
        setState(m, Msg.FAILED);
    }

    /** Offene Gruppenzustellungen eines Mitglieds für diese Gruppe verwerfen */
    synchronized void dropGroupOutFor(Group g, String member) {
        // The subquery limits the drop to messages in this group's chat, leaving the member's
        // other groups untouched.
        dropGroupOut("member=? AND msg IN (SELECT _id FROM msgs WHERE peer=?)",
                new String[] {member, g.key()});
    }

    /**
     * The where fragment is pasted into SQL and must take its values through args. Rows are
     * counted before the delete that uses the same condition, since afterwards nothing would
     * remain to count.
     */
    private void dropGroupOut(String where, String[] args) {
        SQLiteDatabase db = getWritableDatabase();
        try (Cursor c = db.rawQuery("SELECT member FROM gout WHERE " + where, args)) {
            while (c.moveToNext())
                bumpPending(c.getString(0), -1);
        }
        db.delete("gout", where, args);
    }

    // --- Nachrichten ---

    /** <em>Achtung!</em>
     * <p>Gibt {@code -1} wenn die Nachricht schon vorhanden war
     *    (eindeutiger Index). */
    synchronized long addMsg(Msg m) {
        // On success the new row id goes into m.rowId. On a duplicate nothing else happens and
        // m.rowId stays as it was.
        ContentValues cv = new ContentValues();
        cv.put("peer", m.peer);
        cv.put("uid", m.uid);
        cv.put("outgoing", m.out ? 1 : 0);
        // Text and quote are stored only in encoded form; query() decodes them.
        cv.put("body", Sec.enc(m.text));
        cv.put("ts", m.ts);
        cv.put("state", m.state);
        cv.put("kind", m.kind);
        cv.put("media", m.media);
        cv.put("sender", m.sender);
        cv.put("reply_ref", m.replyRef);
        cv.put("reply_author", m.replyAuthor);
        cv.put("reply_text", Sec.enc(m.replyText));
        cv.put("flags", m.flags);
        cv.put("ttl", m.ttl);
        cv.put("expires", m.expires);
        cv.put("tz", m.tz);
        if (m.rv)
            cv.put("rv", 1);
        SQLiteDatabase db = getWritableDatabase();
        long id = db.insertWithOnConflict("msgs", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
        if (id != -1) {
            m.rowId = id;
            // Only direct pending messages are counted here; group deliveries are counted by
            // addGroupOut().
            if (m.state == Msg.PENDING && !m.isGroup()) // Gruppen zählen über die gout-Tabelle
                bumpPending(m.peer, 1);
            // Eingehende Nachrichten (außer Art 5 und 6) holen den Chat aus dem Archiv,
            // nicht aber bei ehemaligen Kontakten
            if (!m.out && m.kind != Msg.KIND_GCTL && m.kind != Msg.KIND_SYSTEM && archived.containsKey(m.peer)) {
                // Group messages always leave the archive. Direct ones do so unless the contact is
                // unknown-free and marked gone.
                Peer ap = m.isGroup() ? null : peers.get(m.peer);
                if (ap == null || ap.gone == 0)
                    setArchived(m.peer, false);
            }
        }
        return id;
    }

    synchronized void setState(Msg m, int state) {
        // Same state means no write and no count change.
        if (m.state == state)
            return;
        ContentValues cv = new ContentValues();
        cv.put("state", state);
        getWritableDatabase().update("msgs", cv, "_id=?", new String[] {String.valueOf(m.rowId)});
        if (!m.isGroup()) {
            // Uses the old state held in m, so m must match the row. Example: pending to sent
            // lowers the count by 1, and sent to pending raises it by 1.
            if (m.state == Msg.PENDING)
                bumpPending(m.peer, -1);
            if (state == Msg.PENDING)
                bumpPending(m.peer, 1);
        }
        m.state = state;
    }

    synchronized void deleteMsg(Msg m) {
        // Open deliveries are dropped first so member counts fall before the message row
        // disappears.
        if (m.isGroup())
            dropGroupOut("msg=?", new String[] {String.valueOf(m.rowId)});
        getWritableDatabase().delete("msgs", "_id=?", new String[] {String.valueOf(m.rowId)});
        // The vault entry and its file are removed with the message.
        if (m.media != null)
            deleteVault(m.media);
        if (m.state == Msg.PENDING && !m.isGroup())
            bumpPending(m.peer, -1);
    }

    synchronized void deleteChat(String peerId) {
        // Must run before the msgs delete, since the subquery finds the group's messages through
        // msgs rows that would be gone afterwards.
        if (Group.isKey(peerId))
            dropGroupOut("msg IN (SELECT _id FROM msgs WHERE peer=?)",
                    new String[] {peerId});
        getWritableDatabase().delete("msgs", "peer=?", new String[] {peerId});
        pending.remove(peerId);
        // clearUnread() reads the contact cache only, so a group's unread count is not touched
        // here.
        clearUnread(peerId);
        setArchived(peerId, false);
    }

    /**
     * Counts never go below zero in the map. Example: an entry of 1 with d = -1 is removed, and a
     * missing entry with d = -1 stays missing.
     */
    private void bumpPending(String peer, int d) {
        Integer c = pending.get(peer);
        int v = (c == null ? 0 : c) + d;
        if (v <= 0)
            pending.remove(peer);
        else
            pending.put(peer, v);
    }

    synchronized boolean hasPending(String peerId) {
        return pending.containsKey(peerId);
    }

    /** Gibt es für diesen Kontakt Ausstehendes, das nicht von Art 3 oder 11 ist? */
    synchronized boolean hasPendingBle(String peerId) {
        // Checks the map first, skipping both queries when nothing is open.
        if (!pending.containsKey(peerId))
            return false;
        // First looks for direct pending messages of any kind other than video or file.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT 1 FROM msgs WHERE peer=? "
                        + "AND state=? AND kind NOT IN (?,?) LIMIT 1",
                new String[] {peerId, String.valueOf(Msg.PENDING),
                        String.valueOf(Msg.KIND_VIDEO), String.valueOf(Msg.KIND_FILE)}))
        {
            if (c.moveToFirst())
                return true;
        }
        // Then looks for open group deliveries to this member, excluding the same two kinds.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT 1 FROM gout "
                        + "JOIN msgs ON msgs._id=gout.msg WHERE gout.member=? "
                        + "AND msgs.kind NOT IN (?,?) LIMIT 1",
                new String[] {peerId, String.valueOf(Msg.KIND_VIDEO), String.valueOf(Msg.KIND_FILE)}))
        {
            return c.moveToFirst();
        }
    }

    synchronized List<String> pendingPeers() {
        // A copy of the keys, so callers can iterate while counts change.
        return new ArrayList<>(pending.keySet());
    }

    synchronized int pendingCount(String peerId) {
        Integer c = pending.get(peerId);
        return c == null ? 0 : c;
    }

    /**
     * where and order are pasted into SQL, and callers append LIMIT to order. Column indexes below
     * follow the select list, so both must change together.
     */
    private List<Msg> query(String where, String[] args, String order) {
        List<Msg> list = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT _id,peer,uid,outgoing," +
                        "body,ts,state,kind,media,sender,reply_ref,reply_author,reply_text," +
                        "flags,ttl,expires,gone,tz,rv FROM msgs WHERE "
                        + where + " ORDER BY " + order, args)) {
            while (c.moveToNext()) {
                Msg m = new Msg(c.getString(1), c.getString(2), c.getInt(3) != 0,
                        Sec.dec(c.getString(4)), c.getLong(5), c.getInt(6));
                m.rowId = c.getLong(0);
                m.kind = c.getInt(7);
                m.media = c.getString(8);
                m.sender = c.getString(9);
                m.replyRef = c.getString(10);
                m.replyAuthor = c.getString(11);
                m.replyText = Sec.dec(c.getString(12));
                m.flags = c.getInt(13);
                m.ttl = c.getInt(14);
                m.expires = c.getLong(15);
                m.gone = c.getInt(16);
                m.tz = c.getString(17);
                m.rv = c.getInt(18) != 0;
                list.add(m);
            }
        }
        return list;
    }

    /** {@code true}, wenn im Chat eine eingehende Nachricht außer der Arten 5, 6 und 9 steht. */
    synchronized boolean hasIncoming(String peerId) {
        // Excludes the kinds listed; everything else that arrived counts.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT 1 FROM msgs WHERE peer=? "
                + "AND outgoing=0 AND kind NOT IN (5,6,9) LIMIT 1", new String[] {peerId}))
        {
            return c.moveToFirst();
        }
    }

    /** {@code true}, wenn im Chat eine ausgehende Nachricht außer der Arten 5, 6 und 9 steht. */
    synchronized boolean hasOutgoing(String peerId) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT 1 FROM msgs WHERE peer=? "
                + "AND outgoing=1 AND kind NOT IN (5,6,9) LIMIT 1", new String[] {peerId}))
        {
            return c.moveToFirst();
        }
    }

    /** Löscht Nachrichten der Art 5 vor {@code before}, deren Text {@code tag} enthält; eigene nur,
     *  wenn sie nicht mehr ausstehen. */
    synchronized void purgeCtl(String tag, long before) {
        // Bodies are stored encoded, so the tag cannot be matched in SQL. Candidate rows are
        // decoded and matched here, then deleted one by one.
        SQLiteDatabase db = getWritableDatabase();
        List<String> hit = new ArrayList<>();
        try (Cursor c = db.rawQuery("SELECT _id, body FROM msgs WHERE kind=? AND ts<? "
                        + "AND (outgoing=0 OR state<>?)",
                new String[] {String.valueOf(Msg.KIND_GCTL), String.valueOf(before),
                        String.valueOf(Msg.PENDING)})) {
            while (c.moveToNext()) {
                String body = Sec.dec(c.getString(1));
                if (body != null && body.contains(tag))
                    hit.add(String.valueOf(c.getLong(0)));
            }
        }
        for (String id : hit)
            db.delete("msgs", "_id=?", new String[] {id});
    }

    synchronized boolean hasMsg(String peerId, String uid) {
        // Incoming only; hasOutMsg() checks the outgoing row with the same uid.
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT 1 FROM msgs WHERE peer=? AND uid=? AND outgoing=0",
                new String[] {peerId, uid})) {
            return c.moveToFirst();
        }
    }

    synchronized boolean hasOutMsg(String peerId, String uid) {
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT 1 FROM msgs WHERE peer=? AND uid=? AND outgoing=1",
                new String[] {peerId, uid})) {
            return c.moveToFirst();
        }
    }

    /**
     * Newest first, and a limit of zero or below becomes 1.
     */
    synchronized List<Msg> exportMsgs(int limit) {
        // nur Direktchats ohne Einmal-, Lebensdauer- oder vernichtete Nachrichten
        return query("peer NOT LIKE 'g%' AND kind IN (0,2,7) "
                + "AND flags=0 AND ttl=0 AND gone=0", null, "ts DESC, _id DESC LIMIT "
                + Math.max(1, limit));
    }

    /** Verlauf ohne Einmal-, Lebensdauer- und vernichtete Nachrichten und ohne ausstehende oder
     *  fehlgeschlagene eigene. */
    synchronized List<Msg> histMsgs(int limit) {
        // Also drops own messages in state 0 or 2; the limit has the same lower bound of 1.
        return query("kind IN (0,2,7,9,6) AND flags=0 AND ttl=0 AND gone=0 "
                        + "AND NOT (outgoing=1 AND state IN (0,2))", null,
                "ts DESC, _id DESC LIMIT " + Math.max(1, limit));
    }

    /** Nachrichten der Art 12, neueste zuerst, höchstens 300. */
    synchronized List<Msg> wifiMsgs() {
        // Newest first, capped at 300 rows.
        return query("kind=12 AND gone=0", null, "ts DESC, _id DESC LIMIT 300");
    }

    /** Gibt es irgendeine Nachricht außer der Arten 5 und 6? */
    synchronized boolean hasChats() {
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT 1 FROM msgs WHERE kind NOT IN (5,6) LIMIT 1", null))
        {
            return c.moveToFirst();
        }
    }

    synchronized List<Msg> messages(String peerId) {
        // Oldest first, with row id breaking ties between equal timestamps.
        return query("peer=? AND kind<>5", new String[] {peerId}, "ts, _id");
    }

    /** Ausstehendes in einem Direktchat UND den unzugestellten Anteil in seinen Gruppen */
    synchronized List<Msg> pendingMsgs(String peerId) {
        // Combines direct pending rows for this id with group messages still waiting on this
        // member, ordered by row id.
        return query("(peer=? AND state=0) OR _id IN "
                        + "(SELECT msg FROM gout WHERE member=?)",
                new String[] {peerId, peerId}, "_id");
    }

    synchronized List<Msg> lastMessages() {
        // Relies on SQLite taking the bare _id from the row holding MAX(ts) in each peer group,
        // which gives one latest message per chat.
        return query("_id IN (SELECT _id FROM (SELECT _id, peer, MAX(ts) "
                        + "FROM msgs WHERE kind<>5 GROUP BY peer))",
                null, "ts DESC, _id DESC");
    }

    /** Eine einzelne Nachricht nach Kontakt und uid */
    synchronized Msg byUid(String peerId, String uid) {
        // May return either direction when both share the uid; the lower row id wins.
        List<Msg> ms = query("peer=? AND uid=?", new String[] {peerId, uid}, "_id LIMIT 1");
        return ms.isEmpty() ? null : ms.get(0);
    }

    /**
     * Read-only copy of one vault row, built by vaultItems().
     */
    static final class VaultItem {
        final String file;
        final long ts;
        final String peer;
        final boolean out;
        final int origin;

        VaultItem(String file, long ts, String peer, boolean out, int origin) {
            this.file = file;
            this.ts = ts;
            this.peer = peer;
            this.out = out;
            this.origin = origin;
        }
    }

    /** Vault-Eintrag speichern oder ersetzen */
    synchronized void addVault(String file, long ts, String peer, boolean out, int origin) {
        // REPLACE keyed by file name, so a second call for the same file overwrites ts, peer,
        // direction and origin.
        ContentValues cv = new ContentValues();
        cv.put("file", file);
        cv.put("ts", ts);
        cv.put("peer", peer);
        cv.put("outgoing", out ? 1 : 0);
        cv.put("origin", origin);
        getWritableDatabase().insertWithOnConflict("vault", null, cv,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    synchronized List<VaultItem> vaultItems() {
        List<VaultItem> list = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT file,ts,peer,outgoing,origin"
                + " FROM vault ORDER BY ts DESC", null)) {
            while (c.moveToNext())
                list.add(new VaultItem(c.getString(0), c.getLong(1), c.getString(2),
                        c.getInt(3) != 0, c.getInt(4)));
        }
        return list;
    }

    /** Nachricht als geöffnet markieren (gone=1) */
    synchronized void markOpened(Msg m) {
        // Writes the same value to the row and to m, keeping them consistent.
        ContentValues cv = new ContentValues();
        cv.put("gone", 1);
        getWritableDatabase().update("msgs", cv, "_id=?", new String[] {String.valueOf(m.rowId)});
        m.gone = 1;
    }

    /**
     * Abgelaufene Nachrichten und zugestellte eigene Einmal-Nachrichten als vernichtet markieren
     * und die Vault-Dateien vernichteter Nachrichten löschen. Gibt true zurück, wenn sich etwas
     * geändert hat.
     */
    synchronized boolean purgeSecrets() {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues lapsed = new ContentValues();
        lapsed.put("gone", 2); // Zeit abgelaufen
        // First marks expired rows with 2 against the current time.
        int n = db.update("msgs", lapsed,
                "expires>0 AND expires<? AND gone=0", new String[] {String.valueOf(System.currentTimeMillis())});
        // zugestellte eigene Einmal-Nachrichten
        ContentValues once = new ContentValues();
        once.put("gone", 1);
        // Then marks own messages with flag bit 1 that reached state 1.
        n += db.update("msgs", once,
                "outgoing=1 AND (flags & 1)<>0 AND state=1 AND gone=0", null);
        // Dateizeiger vernichteter Nachrichten entfernen und die Dateien löschen
        java.util.List<String> dropped = new java.util.ArrayList<>();
        // Collects media names of all marked rows, including rows marked earlier.
        try (Cursor c = db.rawQuery(
                "SELECT media FROM msgs WHERE gone>0 AND media IS NOT NULL", null)) {
            while (c.moveToNext())
                dropped.add(c.getString(0));
        }
        if (!dropped.isEmpty()) {
            ContentValues clear = new ContentValues();
            clear.putNull("media");
            // Clearing media means later calls do not pick up the same files again.
            db.update("msgs", clear, "gone>0 AND media IS NOT NULL", null);
            for (String file : dropped)
                deleteVault(file);
        }
        // True when any row was marked or any file dropped.
        return n > 0 || !dropped.isEmpty();
    }

    /**
     * Einmal- und Lebensdauernachrichten mit den angegebenen uids als vernichtet markieren und
     * anschließend bereinigen.
     */
    synchronized void revokeSecrets(String peer, java.util.List<String> uids, boolean out) {
        // An empty list returns early and skips the purge.
        if (uids.isEmpty())
            return;
        SQLiteDatabase db = getWritableDatabase();
        ContentValues v = new ContentValues();
        v.put("gone", 2);
        for (String uid : uids) {
            // Only rows with flags, ttl or expires set are marked, so plain messages with a
            // matching uid stay.
            db.update("msgs", v, "peer=? AND uid=? AND outgoing=? "
                            + "AND (flags<>0 OR ttl>0 OR expires>0)",
                    new String[] {peer, uid, out ? "1" : "0"});
        }
        // Removes the files of the rows just marked.
        purgeSecrets();
    }

    /** frühester Zeitpunkt, an dem noch etwas vernichtet werden muss */
    synchronized long nextExpiry() {
        // Only rows not yet marked count; the value tells when purgeSecrets() next has work.
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT MIN(expires) FROM msgs WHERE expires>0 AND gone=0", null)) {
            return c.moveToFirst() ? c.getLong(0) : 0;
        }
    }

    synchronized void deleteVault(String file) {
        // Removes the table row first, then the file through Vault.
        getWritableDatabase().delete("vault", "file=?", new String[] {file});
        Vault.deleteFile(file);
    }

    // --- Sicherungsabzug ---

    /**
     * Kopie der Datenbank als Bytes, in der die Nachrichtentexte entschlüsselt sind. Die Kopie
     * entsteht in einer temporären Datei, die danach wieder gelöscht wird.
     */
    synchronized byte[] snapshot() throws IOException {
        // Checkpointing first moves committed WAL content into the main file, so copying that file
        // alone captures it. Failures are ignored and the copy proceeds.
        SQLiteDatabase db = getWritableDatabase();
        try (Cursor c = db.rawQuery("PRAGMA wal_checkpoint(TRUNCATE)", null)) {
            c.moveToFirst();
        } catch (RuntimeException ignored) {
        }
        // The copy lives next to the database. The finally block deletes it and its side files
        // whether the export succeeds or throws.
        File tmp = new File(db.getPath() + "-export");
        try {
            try (InputStream in = new FileInputStream(db.getPath());
                 OutputStream out = new FileOutputStream(tmp)) {
                byte[] buf = new byte[64 * 1024];
                for (int n; (n = in.read(buf)) > 0; )
                    out.write(buf, 0, n);
            }
            // in der Kopie die verschlüsselten Texte entschlüsseln
            SQLiteDatabase exp = SQLiteDatabase.openDatabase(tmp.getPath(), null, 0);
            try {
                exp.beginTransaction();
                try {
                    try (android.database.Cursor ec = exp.rawQuery(
                            "SELECT _id, body, reply_text FROM msgs "
                                    + "WHERE body LIKE 'e1:%' OR reply_text LIKE 'e1:%'", null)) {
                        while (ec.moveToNext()) {
                            android.content.ContentValues cv = new android.content.ContentValues();
                            cv.put("body", Sec.dec(ec.getString(1)));
                            cv.put("reply_text", Sec.dec(ec.getString(2)));
                            exp.update("msgs", cv, "_id=?",
                                    new String[] {String.valueOf(ec.getLong(0))});
                        }
                    }
                    exp.setTransactionSuccessful();
                } finally {
                    exp.endTransaction();
                }
                // Folds the copy's own WAL back into its file before the bytes are read.
                try (android.database.Cursor rc = exp.rawQuery("PRAGMA wal_checkpoint(TRUNCATE)", null)) {
                    rc.moveToFirst();
                } catch (RuntimeException ignored) {
                }
            } finally {
                // Closed before reading, so all changes are in the file.
                exp.close();
            }
            try (InputStream in = new FileInputStream(tmp)) {
                return Backup.readAll(in, Integer.MAX_VALUE);
            }
        } finally {
            tmp.delete();
            new File(tmp.getPath() + "-journal").delete();
            new File(tmp.getPath() + "-wal").delete();
            new File(tmp.getPath() + "-shm").delete();
        }
    }

    /** Schließt die gemeinsame Instanz; der nächste Zugriff öffnet sie neu. */
    static synchronized void closeAll(Context c) {
        if (inst != null) {
            // Closing the helper here means the next get() builds a new instance and reloads every
            // cache.
            inst.close();
            inst = null;
        }
    }

    /** Vault-Einträge entfernen, deren Datei nicht mehr vorhanden ist. */
    synchronized void dropMissingVault(Context c) {
        // Works on a list read beforehand, so deleting rows does not disturb the iteration.
        for (VaultItem v : vaultItems())
            if (!Vault.exists(c, v.file))
                getWritableDatabase().delete("vault", "file=?", new String[] {v.file});
    }

    synchronized void wipe() {
        // Only the listed tables are emptied. The caches are cleared afterwards so memory matches
        // the empty tables.
        SQLiteDatabase db = getWritableDatabase();
        db.delete("vault", null, null);
        db.delete("msgs", null, null);
        db.delete("peers", null, null);
        db.delete("gout", null, null);
        db.delete("grp", null, null);
        db.delete("enc", null, null);
        db.delete("arch", null, null);
        groups.clear();
        archived.clear();
        peers.clear();
        pending.clear();
        dirtySeen.clear();
    }
}
