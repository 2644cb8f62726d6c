/*
 * Checks small slips of the app, each through the path the app takes itself. The cases are: an
 * album photo keeps its EXIF capture date, granting the microphone opens the room-scan dialog,
 * shredding leaves no album, the own profile shows the mood emoji once, a chosen add-on folder
 * gets scanned once MainActivity starts, and asking nearby phones queues a request. All tests
 * share the Robolectric application context c. The nested Docs provider serves a one-file document
 * tree for the add-on case.
 */
package de.brivoto.nahbar;

import static de.brivoto.nahbar.Kit.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Kleine Ausrutscher der App, je durch den Weg, den die App selbst geht. */
@RunWith(RobolectricTestRunner.class)
public class SlipsTest {
    private final Context c = RuntimeEnvironment.getApplication();

    /**
     * Writes a 40×30 JPEG into the cache and stamps DateTimeOriginal on it. It then pushes the
     * file through Photos.chatJpeg into a new album. The date read back from the vault copy must
     * equal the stamped one, so the chat conversion has to carry that EXIF tag over.
     */
    @Test public void albumPhotoKeepsCaptureDate() throws Exception {
        File f = new File(c.getCacheDir(), "pick.jpg");
        try (FileOutputStream o = new FileOutputStream(f)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, o);
        }
        ExifInterface ex = new ExifInterface(f.getPath());
        ex.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, "2021:06:05 14:30:00");
        ex.saveAttributes();
        String id = Album.create(c, "Urlaub").optString("i");
        Album.addPhoto(c, id, Photos.chatJpeg(c, Uri.fromFile(f)));
        // The album was just created, so its first file is the photo added on the line above.
        java.util.Date d = Photos.readDate(Vault.load(c, Album.files(c, id).get(0)));
        // SimpleDateFormat parses in the JVM's default time zone, so both sides of the comparison
        // are taken as local time with the EXIF pattern.
        assertEquals(new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).parse("2021:06:05 14:30:00"), d);
        // A date in the past must be phrased relative to now, with the " (vor " part.
        assertTrue(Photos.dateNote(d).contains(" (vor "));
    }

    /**
     * Grants RECORD_AUDIO first, then calls onRequestPermissionsResult directly with
     * RoomScan.REQ_MIC, as the system would after the prompt. The newest alert dialog must carry
     * the localized room-scan title.
     */
    @Test public void microphoneGrantStartsRoomScan() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.onRequestPermissionsResult(RoomScan.REQ_MIC, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()
                .contains(L.t("Wer ist im Raum?")));
    }

    @Test public void shredLeavesNoOldAlbum() {
        Album.create(c, "Alt");
        Shred.now(c);
        assertTrue(Album.albums(c).isEmpty());
    }

    /**
     * The mood stays valid for one more hour, 3 600 000 ms from now. EXTRA_SELF opens the own
     * profile.
     */
    @Test public void profileShowsMoodEmojiOnce() {
        Identity.get(c).setMood("froh", null, System.currentTimeMillis() + 3_600_000L);
        Activity p = Robolectric.buildActivity(ProfileActivity.class, new Intent(c, ProfileActivity.class)
                .putExtra(ProfileActivity.EXTRA_SELF, true)).setup().get();
        String t = find(p, L.t("Gut drauf")).getText().toString();
        // Equal first and last index means the emoji occurs at most once. The next assert makes
        // sure it occurs, directly before the mood label.
        assertEquals(t.indexOf("\uD83D\uDE0A"), t.lastIndexOf("\uD83D\uDE0A"));
        assertTrue(t.contains("\uD83D\uDE0A " + L.t("Gut drauf")));
    }

    /**
     * Registers Docs under the authority test.docs and presses the folder button. It answers the
     * OPEN_DOCUMENT_TREE request with a tree URI on that authority, then starts MainActivity. The
     * test ends once the addons preferences list spiel.rgx under seen.
     */
    @Test public void chosenAddonFolderIsScannedOnResume() throws Exception {
        Robolectric.setupContentProvider(Docs.class, "test.docs");
        AddonsActivity a = Robolectric.buildActivity(AddonsActivity.class).setup().get();
        find(a, L.t("Ordner wählen …")).performClick();
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(DocumentsContract.buildTreeDocumentUri("test.docs", "root")));
        Robolectric.buildActivity(MainActivity.class).setup();
        until(() -> c.getSharedPreferences("addons", 0).getString("seen", "").contains("spiel.rgx"));
    }

    @Test public void askNearbySendsRequest() {
        Peer p = new Peer("0123456789abcdef");
        p.pub = new byte[32];
        // near is stamped with the current time; the key is just a 32-byte array.
        p.near = System.currentTimeMillis();
        Store.get(c).saveProfile(p);
        AddonsActivity a = Robolectric.buildActivity(AddonsActivity.class).setup().get();
        find(a, L.t("Handys in der Nähe fragen")).performClick();
        // The first pending message for that peer must be exactly the JSON {"t":"rgo?"}.
        assertEquals("{\"t\":\"rgo?\"}", Store.get(c).pendingMsgs(p.id).get(0).text);
    }

    /** Ein Ordner mit einer Spieldatei. */
    public static class Docs extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Whatever the URI or selection, each query yields this single row: document id
         * root/spiel.rgx, name spiel.rgx, then 5L and 1L. The values fill the requested columns by
         * position.
         */
        @Override public Cursor query(Uri u, String[] cols, String s, String[] a, String o) {
            MatrixCursor m = new MatrixCursor(cols);
            m.addRow(new Object[]{"root/spiel.rgx", "spiel.rgx", 5L, 1L});
            return m;
        }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }
}
