/*
 * Stores, forwards and opens encrypted envelopes that neighbours carry for third parties. Outgoing
 * messages are sealed with AES-GCM under a key derived from the local identity and the recipient's
 * public key, then queued in the relay table. Incoming envelopes pass a quick header check in
 * accept and are then handled one at a time on a background executor. There, each is either
 * matched by its 12-byte tag to a known peer, decrypted and passed to Inbox, or stored for
 * carrying. forNeighbor and given later choose which stored envelopes go to which neighbour and
 * record who already has each one. Most public entry points are static synchronized, so they share
 * the Relay.class lock with the blocks in process.
 */
package de.brivoto.nahbar;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Store-carry-forward: Pakete, die Nachbarn für Dritte mittragen.
 * Das Innere ist mit einem Schlüssel aus Sender und Empfänger per
 * AES-GCM verschlüsselt; nur der Empfänger erkennt sein Paket am Tag
 * und kann es öffnen. Tragende Peers sehen nur einen opaken Umschlag.
 *
 * Umschlag: Version(1) Art(1) Hops(1) Ablauf-Minute(4) Nonce(12) Tag(12) Chiffrat.
 */
final class Relay {

    // ── Kapselungen ────────────────────────────────────────────────
    /** Länge des Umschlag-Kopfs vor dem Chiffrat. */
    static final int HDR = 31;
    /**
     * Second header byte; accept rejects any envelope whose byte 1 differs, and aad binds it into
     * the GCM tag.
     */
    static final byte KIND = 0x0C;

    /** Verarbeitet empfangene Umschläge nacheinander im Hintergrund. */
    private static final java.util.concurrent.ExecutorService IO
            = java.util.concurrent.Executors.newSingleThreadExecutor();

    /**
     * A new envelope expires this long after wrapping; accept also uses it as the upper bound for
     * a plausible expiry.
     */
    static final long TTL_MS   = 6L * 3600_000L;      // max 6 Std tragen
    static final int  MAX_HOPS = 4;
    static final long WAIT_MS  = 60_000L;
    /* Größte innere Nutzlast: über BLE bzw. über das Internet. */
    static final int MAX_INNER      = 1200;
    /**
     * Upper bound on inner payload when accept is called with wide set.
     */
    static final int MAX_INNER_WIDE = 512 * 1024;
    /** Größter Umschlag, der über BLE weitergegeben wird. */
    static final int MAX_ENV_BLE   = MAX_INNER + 47;

    /**
     * Cap on stored foreign rows (own IS NULL); process stops storing once this many exist.
     */
    static final int MAX_STORE     = 200;

    /** Höchstzahl fremder Pakete, die pro Nachbar und Stunde angenommen werden. */
    static final int  MAX_PER_NEIGHBOR_HOUR = 30;
    /**
     * Keyed by neighbour id, or "?" for null; value[0] is the window start in ms and value[1] is
     * the count in that window.
     */
    private static final Map<String, long[]> RATE = new HashMap<>();   // nb→{start,count}
    /** Höchstzahl gespeicherter großer fremder Pakete. */
    static final int MAX_STORE_WIDE = 30;

    private Relay() {}

    /**
     * Columns of relay: id is the hex nonce, env the full envelope, exp the expiry in ms, own the
     * uid of a local message or NULL for foreign ones, got a comma list of node ids that already
     * hold it, and ts the insert time used for ordering.
     */
    static void create( SQLiteDatabase d )
    {
        // own = eigene auszuliefernde Nachricht (sonst NULL)
        d.execSQL(
            "CREATE TABLE IF NOT EXISTS relay (" +
                "id TEXT PRIMARY KEY, env BLOB, exp INTEGER, " +
                "own TEXT, got TEXT DEFAULT '', ts INTEGER)");
        // Bereits gesehene Umschläge, damit sie nicht erneut verarbeitet werden
        d.execSQL(
                "CREATE TABLE IF NOT EXISTS relay_seen (id TEXT PRIMARY KEY, exp INTEGER)");
    }

    /**
     * Every query here runs on the shared writable database from Store.
     */
    private static SQLiteDatabase db( Context ctx )
            { return Store.get( ctx ).getWritableDatabase(); }

    // ── Nachbar-Schlüssel ────────────────────────────────────────────

    private static final Map<String, byte[][]> KEYS = new HashMap<>();

    /** {mac, enc}-Schlüssel je Peer, zwischengespeichert. */
    private static synchronized byte[][] keys( Context ctx, String nb, byte[] pub )
            throws GeneralSecurityException
    {
        // The cache is keyed only by node id, so once an entry exists the pub argument is not read
        // again for that id.
        byte[][] k = KEYS.get( nb );
        if( k != null ) return k;
        byte[] secret = Crypto.sessionKey(
                Identity.get( ctx ).priv, pub );
        // A fixed label is hashed together with the shared secret to give a base value, which
        // keeps these keys apart from other uses of the same secret.
        byte[] base = Crypto.sha256( Crypto.concat(
                "rangr-relay-v1".getBytes(), secret ) );
        // Index 0 is the HMAC key used by tag and index 1 is the AES key, made by hashing the base
        // with the byte 1 or the byte 2 appended.
        k = new byte[][] {
                Crypto.sha256( Crypto.concat( base, new byte[] { 1 } ) ),
                Crypto.sha256( Crypto.concat( base, new byte[] { 2 } ) ) };
        KEYS.put( nb, k );
        return k;
    }

    /**
     * The recipient marker is the first 12 bytes of HMAC-SHA256 over the nonce. Only holders of
     * the pair key can compute it, so a carrier cannot tell who the envelope is for.
     */
    private static byte[] tag( byte[] mac, byte[] nonce )
            throws GeneralSecurityException
    {
        Mac m = Mac.getInstance( "HmacSHA256" );
        m.init( new SecretKeySpec( mac, "HmacSHA256" ) );
        byte[] d = m.doFinal( nonce );
        byte[] t = new byte[ 12 ];
        System.arraycopy( d, 0, t, 0, t.length );
        return t;
    }

    /**
     * Additional authenticated data is version 1, KIND and the 4-byte expiry minute. Changing the
     * expiry therefore breaks decryption, while the hop byte stays outside and carriers may raise
     * it.
     */
    private static byte[] aad( int expMin )
    {
        return ByteBuffer.allocate( 6 )
                .put( (byte) 1 ).put( KIND ).putInt( expMin ).array();
    }

    // ── Regeln ────────────────────────────────────────────────────

    static boolean enabledSend( Context ctx )
        { return Identity.get( ctx ).flag( "relay_send", true ); }
    static boolean enabledCarry( Context ctx )
        { return Identity.get( ctx ).flag( "relay_carry", true ); }

    /** Nachrichtenarten, die über BLE mitgetragen werden dürfen. */
    static boolean suitable( Msg m )
    {
        return m.kind == Msg.KIND_TEXT || m.kind == Msg.KIND_ACTION
                || m.kind == Msg.KIND_STICKER;
    }

    /** Liegt für diese Nachricht schon ein eigenes Paket bereit? */
    static synchronized boolean hasOwn( Context ctx, String uid )
    {
         // Only the presence of a row is checked; the cursor is closed by try-with-resources.
         try( android.database.Cursor c = db( ctx ).rawQuery(
                 "SELECT 1 FROM relay WHERE own=?",
                 new String[] { uid } ) )
        {
            return c.moveToFirst();
        }
    }

    /** Wie suitable, zusätzlich Arten, die nur über das Internet mitgetragen werden. */
    static boolean suitableWide( Msg m )
    {
        return suitable(m) || m.kind == Msg.KIND_IMAGE
                || m.kind == Msg.KIND_AUDIO;
    }

    static synchronized void wrapOwn( Context ctx, String targetNodeId,
                                      byte[] targetPub, Msg finalMsg,
                                      byte[] innerBytes ) throws GeneralSecurityException
    {
        // The BLE-sized default: payloads over MAX_INNER (1200 bytes) are silently not queued.
        wrapOwn( ctx, targetNodeId, targetPub, finalMsg, innerBytes,
                MAX_INNER );
    }

    /** Verpackt eine eigene Nachricht für den Empfänger, bis zur gegebenen Größe. */
    static synchronized void wrapOwn( Context ctx, String targetNodeId,
                                      byte[] targetPub, Msg finalMsg,
                                      byte[] innerBytes, int max ) throws GeneralSecurityException
    {
        // Oversized payloads and messages that already have a queued envelope return without
        // error, so callers get no signal that nothing was queued.
        if( innerBytes.length > max )
            return;
        if( hasOwn( ctx, finalMsg.uid ) )
            return;
        byte[][] k = keys( ctx, targetNodeId, targetPub );
        // A fresh random nonce is both the GCM IV and the row id, so every envelope has its own
        // id.
        byte[] nonce = Crypto.random( 12 );
        // The expiry is stored in whole minutes, rounded down. For example, now plus TTL of
        // 21,630,000 ms gives minute 360, whose expiry of 21,600,000 ms is never later than now +
        // TTL_MS.
        int expMin = (int)( ( System.currentTimeMillis() + TTL_MS ) / 60_000L );
        Cipher c = Cipher.getInstance( "AES/GCM/NoPadding" );
        c.init( Cipher.ENCRYPT_MODE, new SecretKeySpec( k[1], "AES" ),
                new GCMParameterSpec( 128, nonce ) );
        c.updateAAD( aad( expMin ) );
        byte[] ct = c.doFinal( innerBytes );
        // Header layout: version 1, KIND, hop count 0, expiry minute, nonce, tag, then ciphertext
        // with its 16-byte GCM tag. 1+1+1+4+12+12 gives the 31 bytes of HDR.
        byte[] env = ByteBuffer.allocate( HDR + ct.length )
                .put( (byte) 1 ).put( KIND ).put( (byte) 0 )
                .putInt( expMin ).put( nonce ).put( tag( k[0], nonce ) ).put( ct )
                .array();

        ContentValues cv = new ContentValues();
        cv.put( "id", Crypto.hex( nonce ) );
        cv.put( "env", env );
        cv.put( "exp", (long) expMin * 60_000L );
        cv.put( "own", finalMsg.uid );
        cv.put( "ts", System.currentTimeMillis() );
        db( ctx ).insertWithOnConflict( "relay", null, cv,
                SQLiteDatabase.CONFLICT_IGNORE );
        // Marking our own nonce as seen makes process drop the envelope if a neighbour hands it
        // back.
        seen( ctx, Crypto.hex( nonce ), (long) expMin * 60_000L );
    }

    // ── Annahme fremder Umschläge ─────────────────────────────────

    static boolean accept( Context ctx, String fromNodeId, byte[] env )
    {
        return accept( ctx, fromNodeId, env, false );
    }


    /**
     * „true" heißt: Format erkannt. Die eigentliche Prüfung läuft
     * im Hintergrund.
     */
    static boolean accept(Context ctx, String fromNodeId, byte[] env, boolean wide) {
        // Arrays below this length are rejected before the header is read.
        if (env == null || env.length < 67)
            return false;
        // Kopf + GCM-Tag über der inneren Nutzlast
        int obergrenze = ( wide ? MAX_INNER_WIDE : MAX_INNER ) + HDR + 16;

        // The upper limit is the payload cap plus HDR plus the 16-byte GCM tag. The narrow limit
        // is 1200+31+16 = 1247, which equals MAX_ENV_BLE.
        if( env.length > obergrenze || env[0] != 1
                || env[1] != KIND )
            return false;
        // Masking reads the hop byte as unsigned, 0..255.
        int hops = env[2] & 0xFF;
        int expMin = ByteBuffer.wrap( env, 3, 4 ).getInt();
        long exp = (long) expMin * 60_000L;
        long now = System.currentTimeMillis();

        // Envelopes that have expired, claim an expiry more than TTL plus a 5-minute slack ahead,
        // or exceed MAX_HOPS are dropped here. They still return true because the format was
        // recognised.
        if( exp < now || exp > now + TTL_MS + 5 * 60_000L
                || hops > MAX_HOPS )
        {
            return true;
        }

        // The copy decouples the queued task from later changes to the caller's array; process
        // also writes the hop byte into it.
        byte[] copy = env.clone();
        // The single-thread executor handles envelopes one at a time, in order of arrival.
        IO.execute( () -> process( ctx, fromNodeId, copy, hops, expMin, wide ) );
        return true;
    }

    /** Prüft, ob der Umschlag für mich ist; sonst wird er zum Weitertragen gespeichert. */
    private static void process( Context ctx, String fromNodeId,
                                 byte[] env, int hops, int expMin, boolean wide )
    {
        try
        {
            byte[] nonce = new byte[ 12 ];
            byte[] tag = new byte[ 12 ];
            // Nonce and tag are read from their fixed header offsets 7 and 19.
            System.arraycopy( env, 7, nonce, 0, 12 );
            System.arraycopy( env, 7 + 12, tag, 0, 12 );

            String rid = Crypto.hex( nonce );
            // Checking and recording the id under the class lock prevents a second copy of the
            // same envelope from being processed. The lock also orders this with wrapOwn.
            synchronized( Relay.class )
            {
                if( isSeen( ctx, rid ) )
                    return;
                seen( ctx, rid, (long) expMin * 60_000L );
            }
            long exp = (long) expMin * 60_000L;

            // 1) Ist der Umschlag für mich? Tag gegen jeden bekannten Peer prüfen.
            for( Peer p : Store.get( ctx ).peers() )
            {
                // Peers without a public key cannot yield a key pair, and blocked peers are never
                // matched, so their envelopes fall through to carrying.
                if( p.pub == null || p.blocked )
                    continue;
                byte[][] k = keys( ctx, p.id, p.pub );
                // The constant-time comparison avoids leaking how many tag bytes matched. A
                // mismatch just moves on to the next peer.
                if( !MessageDigest.isEqual( tag( k[0], nonce ), tag ) )
                    continue;

                Cipher c = Cipher.getInstance( "AES/GCM/NoPadding" );
                c.init( Cipher.DECRYPT_MODE, new SecretKeySpec( k[1], "AES" ),
                        new GCMParameterSpec( 128, nonce ) );
                c.updateAAD( aad( expMin ) );
                // A tampered ciphertext or AAD makes doFinal throw; the outer catch then drops the
                // envelope silently.
                byte[] inner = c.doFinal( env, HDR,
                        env.length - HDR );
                // The inner payload needs a type byte at index 1 and a 65-byte key at offsets
                // 2..66.
                if( inner.length < 2 + 65 )
                    return;
                // Der innere Absender muss der Peer sein, dessen Schlüssel passt.
                String from = Crypto.hex( Crypto.nodeId(
                        Arrays.copyOfRange( inner, 2, 2 + 65 ) ) );
                // A decrypted envelope whose embedded sender key does not hash to this peer's id
                // is discarded, not carried.
                if( !from.equals( p.id ) )
                    return;

                byte typ = inner[1];
                boolean eigen = typ == Proto.KIND_TEXT || typ == Proto.KIND_ACTION
                        || typ == Proto.KIND_STICKER || typ == Proto.KIND_REPLY
                        || typ == Proto.KIND_GCTL || typ == Proto.KIND_TIMED;
                boolean gross = typ == Proto.KIND_IMAGE || typ == Proto.KIND_AUDIO
                        || typ == Proto.KIND_SECRET;
                // Small message kinds are always delivered; image, audio and secret kinds only
                // when the envelope came over the wide path.
                if( !eigen && !( wide && gross ) )
                    return;
                Inbox.handle( ctx, inner );
                // The first peer whose tag matches ends the search, whether or not delivery
                // happened.
                return;
            }

            // 2) Nicht für mich: speichern und weitertragen
            if( !enabledCarry( ctx ) || hops + 1 > MAX_HOPS || !rateOk( fromNodeId ) )
            {
                return;
            }

            // Reaching here needs carrying enabled, a hop left, and the neighbour's hourly quota.
            // rateOk is only called, and only counts, when the first two pass.
            synchronized( Relay.class )
            {
                SQLiteDatabase d = db( ctx );
                long now = System.currentTimeMillis();

                // Expired rows are purged first so they do not count toward the caps below.
                d.delete( "relay", "exp<?",
                        new String[] { String.valueOf( now ) } );

                try( android.database.Cursor c = d.rawQuery(
                        "SELECT COUNT(*) FROM relay WHERE own IS NULL", null ) )
                {
                    // With MAX_STORE (200) foreign rows already stored, the envelope is dropped;
                    // own rows do not count.
                    if( c.moveToFirst() && c.getInt( 0 ) >= MAX_STORE )
                        return;
                }
                // Envelopes too large for BLE have their own tighter cap of MAX_STORE_WIDE (30)
                // stored rows.
                if( env.length > MAX_ENV_BLE )
                {
                    try( android.database.Cursor c = d.rawQuery(
                            "SELECT COUNT(*) FROM relay WHERE own IS NULL AND length(env)>?",
                            new String[] { String.valueOf( MAX_ENV_BLE ) } ) )
                    {
                        if( c.moveToFirst() && c.getInt( 0 ) >= MAX_STORE_WIDE )
                            return;
                    }
                }

                // The hop count is raised before storing, so the next carrier sees hops+1. An
                // envelope arriving with hops 3 is stored as 4 and then dropped by the next
                // receiver.
                env[2] = (byte) ( hops + 1 );
                ContentValues cv = new ContentValues();
                cv.put( "id", rid );
                cv.put( "env", env );
                cv.put( "exp", exp );
                // Recording the sender in got keeps forNeighbor from sending it straight back.
                cv.put( "got", fromNodeId == null ? "" : fromNodeId );
                cv.put( "ts", now );
                d.insertWithOnConflict( "relay", null, cv,
                        SQLiteDatabase.CONFLICT_IGNORE );
            }
        }
        catch( Exception ignored) {}
    }

    /** Begrenzt angenommene fremde Pakete je Nachbar und Stunde. */
    private static synchronized boolean rateOk( String fromNodeId )
    {
        // A null sender shares one quota under the "?" key.
        String key = fromNodeId != null ? fromNodeId : "?";
        long now = System.currentTimeMillis();
        long[] r = RATE.get( key );
        // A new window opens when none exists or the current one is over an hour old, and that
        // first packet counts as 1.
        if( r == null || now - r[0] > 3_600_000L )
        {
            RATE.put( key, new long[] { now, 1 } );
            return true;
        }
        // Within a window the count rises even for rejected packets. The 30th is accepted and the
        // 31st and later return false until the window resets.
        r[1]++;
        return r[1] <= MAX_PER_NEIGHBOR_HOUR;
    }

    /**
     * Returns true when relay_seen holds the id.
     */
    private static boolean isSeen( Context ctx, String id )
    {
         try( android.database.Cursor c = db( ctx ).rawQuery(
                 "SELECT 1 FROM relay_seen WHERE id=?",
                 new String[] { id } ) )
        {
            return c.moveToFirst();
        }
    }

    private static void seen( Context ctx, String id, long exp )
    {
        ContentValues cv = new ContentValues();
        cv.put( "id", id );
        // Seen entries are kept one hour past the envelope's expiry before forNeighbor purges
        // them.
        cv.put( "exp", exp + 3_600_000L );
        db( ctx ).insertWithOnConflict( "relay_seen", null, cv,
                SQLiteDatabase.CONFLICT_IGNORE );
    }

    // ── An Nachbarn weitergeben ─────────────────────────────────────

    static synchronized Map<String, byte[]> forNeighbor( Context ctx,
                                                         String nodeId )
    {
        // The default size limit is MAX_ENV_BLE, so only BLE-sized envelopes are offered.
        return forNeighbor( ctx, nodeId, MAX_ENV_BLE );
    }

    /** Pakete bis zur Größe nlimit, die dieser Nachbar noch nicht hat. */
    static synchronized Map<String, byte[]> forNeighbor( Context ctx,
                                                         String nodeId, int nlimit )
    {
        // The returned map goes from row id to envelope bytes and includes both own and foreign
        // rows.
        Map<String, byte[]> out = new HashMap<>();
        SQLiteDatabase d = db( ctx );
        long now = System.currentTimeMillis();
        // Both tables are purged of expired rows on each call, which is the only place relay_seen
        // is cleaned.
        d.delete( "relay", "exp<?",
                new String[] { String.valueOf( now ) } );
        d.delete( "relay_seen", "exp<?",
                new String[] { String.valueOf( now ) } );
        // Up to 400 rows within the size limit are read, oldest insert first.
        try( android.database.Cursor c = d.rawQuery(
                "SELECT id, env, got FROM relay WHERE length(env)<=? " +
                        "ORDER BY ts LIMIT 400",
                new String[] { String.valueOf( nlimit ) } ) )
        {
            // At most 60 envelopes are returned per call.
            while( c.moveToNext() && out.size() < 60 )
            {
                // Nicht an Knoten, die das Paket schon haben oder es geschickt haben
                String got = c.getString( 2 );
                // Wrapping in commas matches whole ids only: for got "a,b", node "b" matches ",b,"
                // and is skipped, while node "ab" does not match.
                if( got != null && ( "," + got + "," ).contains( "," + nodeId + "," ) )
                    continue;
                out.put( c.getString( 0 ), c.getBlob( 1 ) );
            }
        }
        return out;
    }

    /**
     * Runs the full selection, including its purges, just to test for emptiness.
     */
    static synchronized boolean hasFor( Context ctx, String nodeId )
            { return !forNeighbor( ctx, nodeId ).isEmpty(); }
    static synchronized boolean hasFor( Context ctx, String nodeId, int nlimit )
            { return !forNeighbor( ctx, nodeId, nlimit ).isEmpty(); }

    /** Vermerkt, dass ein Nachbar das Paket erhalten hat. */
    static synchronized void given( Context ctx, String pid, String nodeId )
    {
        SQLiteDatabase d = db( ctx );
        String got = null;
        try( android.database.Cursor c = d.rawQuery(
                "SELECT got FROM relay WHERE id=?",
                new String[] { pid } ) )
        {
            // Unknown ids are ignored, for example rows already purged.
            if( !c.moveToFirst() )
                return;
            got = c.getString( 0 );
        }
        ContentValues cv = new ContentValues();
        // An empty or null list becomes the node id; otherwise the id is appended after a comma,
        // so "a" becomes "a,b".
        cv.put( "got", got == null || got.isEmpty() ? nodeId
                : got + ',' + nodeId );
        d.update( "relay", cv, "id=?", new String[] { pid } );
    }

    /** Eigene Nachricht wurde zugestellt: ihr Paket wird entfernt. */
    static synchronized void ownDelivered( Context ctx, String uid )
    {
        // Deletes every row tied to this uid; foreign rows have own NULL and never match.
        db( ctx ).delete( "relay", "own=?",
                new String[] { uid } );
    }

    /** Anzahl eigener und fremder nicht abgelaufener Pakete. */
    static synchronized int[] counts( Context ctx )
    {
        // Only rows not yet expired are counted. Index 0 holds own packets and index 1 foreign
        // ones.
        try( android.database.Cursor c = db( ctx ).rawQuery(
                        "SELECT SUM(own IS NOT NULL), SUM(own IS NULL) FROM relay WHERE exp>?",
                        new String[] { String.valueOf( System.currentTimeMillis() ) } ) )
                {
                    return c.moveToFirst() ? new int[] { c.getInt( 0 ), c.getInt( 1 ) }
                    : new int[] { 0, 0 };
                }
            }

    /**
     * Returns the map's keys as a new list.
     */
    static List<String> ids( Map<String, byte[]> m )
            { return new java.util.ArrayList<>( m.keySet() ); }
}
