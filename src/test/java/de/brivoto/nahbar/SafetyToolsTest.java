/*
 * Drives the safety and tool features end to end under Robolectric, starting each flow from the
 * screen, alarm, job, broadcast or intent the app uses. The steps run through the Kit helpers
 * (find, tap, item, until, idle, online). State is then checked in Store, Safety, Backup, Vault,
 * Phish and the server records. The app and st fields tie every assertion to the one application
 * the screens run in. Before each test the main-looper step is set to zero, so time moves only
 * where bus or pulse advance it. After each test the network engine is stopped.
 */
package de.brivoto.nahbar;

import static java.nio.charset.StandardCharsets.UTF_8;
import static de.brivoto.nahbar.Kit.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.PersistableBundle;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.security.Signature;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

/** Sicherheit und Werkzeuge (J34–J41), je vom Einstieg aus, den die App selbst nimmt. */
@RunWith(RobolectricTestRunner.class)
public class SafetyToolsTest {

    /**
     * st is fetched from this same application, so the assertions read the Store that the
     * activities and receivers write through Store.get(app).
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final Store st = Store.get(app);

    @Test public void safetyTrustedCheckinShareEmergencyAndFakeCall() throws Exception {
        String ann = peer("Ann");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Location permission and a GPS fix at 52.52, 13.40 are set up before the screen is built.
        // The shared position and the emergency map link checked below carry exactly these
        // coordinates.
        place(LocationManager.GPS_PROVIDER, 52.52, 13.40);
        Activity a = Robolectric.buildActivity(SafetyActivity.class, new Intent(app, SafetyActivity.class)).setup().get();
        idle();
        tap(find(a, L.t("Auswählen")));
        item("Ann");
        // Picking Ann in the list opened by "Auswählen" makes her the contact that Safety.trusted
        // returns.
        assertEquals(ann, Safety.trusted(app));

        // Check-in: Eingaben überstehen den Neuaufbau der Seite; Wecker am Ende, Frage mit „+30 Min.“,
        // nach der Nachfrist Alarm, dann Entwarnung.
        ((EditText) first(a, EditText.class::isInstance)).setText("Café am Markt");
        // The three-hour chip sets the deadline. The assertion below expects now plus 180 minutes,
        // that is 180 × 60000 = 10,800,000 ms, within 5 seconds of tolerance.
        tap(find(a, "3" + L.t(" Std.")));
        ((SafetyActivity) a).changed();
        tap(find(a, L.t("Check-in starten")));
        long until = Safety.checkinUntil(app);
        assertEquals(System.currentTimeMillis() + 180 * 60_000L, until, 5000);
        assertEquals("Café am Markt", Safety.checkinWith(app));
        // fire sends the scheduled alarm whose intent action is ACT_DUE. The due question then
        // shows up as the first posted notification.
        fire(Safety.ACT_DUE);
        Notification ask = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        // actions[1] is the notification's second button. The next assertion shows that it pushes
        // the deadline back by 30 × 60000 = 1,800,000 ms.
        ask.actions[1].actionIntent.send();
        idle();
        assertEquals(until + 30 * 60_000L, Safety.checkinUntil(app), 5000);
        fire(Safety.ACT_GRACE);
        // After the grace alarm fires, the alerted flag is set and the request to get in touch has
        // to be among Ann's outgoing messages.
        assertTrue(Safety.alerted(app) && sent(ann, L.t("Bitte versuch mich zu erreichen.")));
        tap(find(a, L.t("✅ Alles gut")));
        // The all-clear resets checkinUntil to exactly 0 and sends the all-clear text to the same
        // contact.
        assertTrue(Safety.checkinUntil(app) == 0 && sent(ann, L.t("✅ Entwarnung: Mir geht es gut. Danke, dass du da bist!")));

        // Live-Standort teilen: erste Position geht gleich raus, „Beenden“ sagt es ab.
        tap(find(a, L.t("+ Standort teilen")));
        // The share first asks for the contact and then for the duration, in this order.
        item("Ann");
        item(L.t("1 Stunde"));
        assertEquals(ann, Safety.activeShares(app).get(0)[0]);
        // The first position is checked in pendingMsgs, not in messages. It sits queued for Ann as
        // text containing "lat":52.52.
        assertTrue(st.pendingMsgs(ann).stream().anyMatch(m -> m.text.contains("\"lat\":52.52")));
        tap(find(a, L.t("Beenden")));
        assertTrue(Safety.activeShares(app).isEmpty());

        // Notfall: langes Drücken alarmiert, teilt eine Stunde und bietet 110/112 an.
        View sos = find(a, "NOTFALL");
        // The emergency reacts to a long press. The effects are checked only after idle has run
        // the posted work.
        sos.performLongClick();
        idle();
        // The map link formats both coordinates with five decimals, so 52.52 appears as 52.52000.
        assertTrue(sent(ann, "maps.google.com/?q=52.52000,13.40000"));
        // The earlier share was ended, so the one active share is the one the emergency started.
        assertEquals(1, Safety.activeShares(app).size());
        button(AlertDialog.BUTTON_POSITIVE);
        // The positive button of the emergency dialog starts a dial intent whose data is tel:110.
        assertEquals("tel:110", shadowOf(a).getNextStartedActivity().getDataString());

        // Rettungsanruf: der Test-Chip plant den Wecker, der Empfänger lässt den Anruf-Bildschirm klingeln.
        tap(find(a, L.t("Anruf planen")));
        // The test chip in the scheduling dialog picks the short delay. getNextScheduledAlarm then
        // holds the pending intent, which is sent by hand instead of waiting.
        tap(find(ShadowAlertDialog.getLatestAlertDialog(), L.t("15 Sek. (Test)")));
        ShadowAlarmManager.ScheduledAlarm call = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        call.operation.send();
        idle();
        Intent ring = shadowOf(app).getNextStartedActivity();
        // The alarm's receiver must start FakeCall.Screen. That screen is then built from the very
        // intent it received.
        assertEquals(FakeCall.Screen.class.getName(), ring.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(FakeCall.Screen.class, ring).setup().get();
        tap(desc(screen, L.t("Annehmen")));
        // Once the call is answered, the answer control is gone from the view tree, so desc finds
        // nothing.
        assertNull(desc(screen, L.t("Annehmen")));
        tap(desc(screen, L.t("Auflegen")));
        assertTrue(screen.isFinishing());

        // Ist die Vertrauensperson inzwischen blockiert, geht nichts raus und niemand gilt als benachrichtigt.
        tap(find(a, L.t("Check-in starten")));
        // A new check-in is started before Ann is blocked, so that a grace alarm exists to fire.
        // With the contact blocked, alerted stays false.
        st.setBlocked(ann, true);
        fire(Safety.ACT_GRACE);
        assertFalse(Safety.alerted(app));
    }

    @Test public void phishingListAndLinkSpamSender() throws Exception {
        online();
        Acct m = Acct.other("Mallory", new JSONObject());
        String mal = m.id;
        // Mallory first reports one domain to the server's list. The message that follows then
        // carries two links: one listed, one not.
        m.call("POST", "/phish/report", new JSONObject().put("d", "login-sparkasse.example"));
        relay(m, "Hier einloggen: https://login-sparkasse.example/konto oder https://gewinn-jetzt.example/");
        // until waits for the relayed message to reach the Store before the link checks run.
        until(() -> !st.messages(mal).isEmpty());
        // Links gleich in der ersten Nachricht: Absender markiert, Link-Hashes an POST /links gemeldet.
        assertNotNull(LinkSpam.flagged(app, mal));
        // The server's links record for this sender must end up with exactly two entries, one for
        // each link in the message.
        until(() -> server("social", "links", mal) instanceof Map && ((Map<?, ?>) server("social", "links", mal)).size() == 2);
        // Zwei Sätze ohne Leerzeichen nach dem Punkt sind kein Link.
        Acct b = Acct.other("Ben", new JSONObject());
        relay(b, "Bis gleich.Dein Ben");
        until(() -> !st.messages(b.id).isEmpty());
        // Ben's message holds a dot with no space after it, and the sender must not be flagged for
        // it.
        assertNull(LinkSpam.flagged(app, b.id));

        Activity chat = Robolectric.buildActivity(ChatActivity.class, new Intent(app, ChatActivity.class).putExtra("id", mal)).setup().get();
        idle();
        // Unbekannte Seite: Eimer geholt, nicht gelistet, „Als Betrug melden“ geht an POST /phish/report.
        tap(find(chat, "gewinn-jetzt.example"));
        item("gewinn-jetzt.example");
        tap(shown(L.t("Als Betrug melden")));
        // The lookup path uses the first two hex characters of the domain hash. Once the report
        // has arrived, that bucket must contain the full hash.
        String h = Crypto.hex(Phish.hash("gewinn-jetzt.example"));
        until(() -> m.call("GET", "/phish/b/" + h.substring(0, 2), null).contains(h));
        // The negative button closes the report dialog before the listed link is opened.
        button(AlertDialog.BUTTON_NEGATIVE);
        // Gelistete Seite: gesperrt, Absender als Betrugsprofil markiert, „Nur blockieren“.
        tap(find(chat, "login-sparkasse.example"));
        item("login-sparkasse.example");
        shown(L.t("Gesperrt"));
        // The listed domain marks the sender through Phish.flagged. The negative button is the
        // block-only choice, which leaves the peer blocked in the Store.
        assertTrue(Phish.flagged(app, mal));
        button(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(st.peer(mal).blocked);
    }

    @Test public void backupPasswordTargetsDailyJobExportRestoreAndBoot() throws Exception {
        online();
        String ann = peer("Ann");
        // A message is written before any backup, so that the import further down can prove it
        // brings the chat back.
        BleEngine.get(app).send(ann, "vor der Sicherung");
        // Docs serves both the media authority and the test document tree. Downloads and folder
        // targets therefore end up as plain files under the cache.
        Robolectric.setupContentProvider(Docs.class, "media");
        Robolectric.setupContentProvider(Docs.class, "test.docs");
        // Erinnerung: Chats seit acht Tagen, nie gesichert.
        Backup.prefs(app).edit().putLong("chats_since", System.currentTimeMillis() - 8 * 86_400_000L).commit();
        job(4712);
        until(() -> Hints.all(app).toString().contains("backup"));

        Activity a = Robolectric.buildActivity(BackupActivity.class, new Intent(app, BackupActivity.class)).setup().get();
        password(a, "kurz");
        // The short password is refused, so nothing is stored. The dialog shown afterwards is
        // dismissed before the second attempt.
        assertNull(Backup.password(app));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        password(a, "geheim123");
        assertEquals("geheim123", Backup.password(app));

        // Telegram: ohne /start an den Bot findet sich kein Chat, danach schon.
        tap(find(a, L.t("Telegram einrichten …")));
        dialogInput().setText("123456:ABCDEFGHIJKLMNOPQRSTUVWX");
        button(AlertDialog.BUTTON_POSITIVE);
        shown(L.t("gefunden – schreib dem Bot /start und versuch es nochmal."));
        // Opening the /start URL on BackupRunner.TG acts as the user writing /start to the bot.
        // The second press on the positive button then finds the chat.
        new URL(BackupRunner.TG + "/start/nahbar_123456_bot").openStream().close();
        button(AlertDialog.BUTTON_POSITIVE);
        until(() -> BackupRunner.hasTelegram(app));

        tap(find(a, L.t("Ordner wählen …")));
        // pick answers the picker that the tap started. Here it is a tree under the test.docs
        // authority, which becomes the folder target.
        pick(a, DocumentsContract.buildTreeDocumentUri("test.docs", "root"));
        File cloud = new File(app.getCacheDir(), "cloud.nbk");
        tap(find(a, L.t("Datei anlegen …")));
        // Here it is a plain file URI, which becomes the single-file target.
        pick(a, Uri.fromFile(cloud));
        String all = String.join(", ", L.t("Handy"), L.t("Datei"), L.t("Ordner"), L.t("Telegram"));
        // st_ok lists the targets of the last run joined by ", " in this fixed order. All four
        // must have succeeded for the string to match.
        until(() -> all.equals(Backup.prefs(app).getString("st_ok", "")));
        // Der tägliche Lauf über den JobScheduler geht an dieselben Ziele.
        assertNotNull(app.getSystemService(JobScheduler.class).getPendingJob(4711));
        // st_ok is cleared first, so the wait below can only pass on what job 4711 writes.
        Backup.prefs(app).edit().remove("st_ok").commit();
        job(4711);
        until(() -> all.equals(Backup.prefs(app).getString("st_ok", "")));
        // The file the job wrote must verify with the chosen password and carry this device's
        // identity id.
        try (InputStream in = new FileInputStream(cloud)) { assertEquals(Identity.get(app).id, Backup.verify(in, "geheim123").getString("id")); }

        // Export in eine Datei, Chat weg, Import mit falschem und richtigem Passwort holt ihn zurück.
        File out = new File(app.getCacheDir(), "export.nbk");
        tap(find(a, L.t("Jetzt exportieren …")));
        pick(a, Uri.fromFile(out));
        // An export writes only to the chosen file, so st_ok then names just the file target.
        until(() -> Backup.prefs(app).getString("st_ok", "").equals(L.t("Datei")));
        st.deleteChat(ann);
        tap(find(a, L.t("Sicherung importieren …")));
        pick(a, Uri.fromFile(out));
        EditText pw = dialogInput();
        pw.setText("geheim12");
        button(AlertDialog.BUTTON_POSITIVE);
        // The wrong password, with the last digit missing, leaves the dialog open and puts an
        // error on the field.
        until(() -> pw.getError() != null);
        pw.setText("geheim123");
        button(AlertDialog.BUTTON_POSITIVE);
        // substring(3) drops the first three characters of the translated warning. The match
        // therefore does not depend on how that text begins.
        shown(L.t("Alles, was jetzt in Rangr auf diesem Handy ist, wird ersetzt").substring(3));
        button(AlertDialog.BUTTON_POSITIVE);
        shown(L.t("Rangr wird jetzt beendet. Öffne die App einfach wieder."));
        // After the restore, the Store must hold the deleted chat again, including the message
        // written at the start.
        assertTrue(Store.get(app).messages(ann).stream().anyMatch(m -> m.text.equals("vor der Sicherung")));

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        // The boot broadcast must lead to NearbyService being started.
        assertEquals(NearbyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test public void inAppCardsForVisitorFriendEventAndNotificationInBackground() throws Exception {
        NetEngine net = online();
        // The app's own position is posted close to the event created below at 52.51, 13.36.
        net.api("POST", "/me/location", new JSONObject().put("lat", 52.52).put("lon", 13.40));
        String me = Identity.get(app).id;
        Acct m = Acct.other("Mallory", new JSONObject());
        String mal = m.id;
        // Clearing a pulse left running from an earlier test keeps the card timing under this
        // test's control.
        InApp.stop();  // der Puls eines früheren Tests in dieser JVM
        ActivityController<SafetyActivity> c = Robolectric.buildActivity(SafetyActivity.class).setup();
        Activity a = c.get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // No server event is created until the inapp preferences hold seeded set to true.
        until(() -> app.getSharedPreferences("inapp", 0).getBoolean("seeded", false));
        m.call("POST", "/visit/" + me, new JSONObject());
        tap(pulse(a, L.t("hat dein Profil angesehen")));
        // The visitor card opens a screen with the int extra tab set to 3.
        assertEquals(3, shadowOf(a).getNextStartedActivity().getIntExtra("tab", 0));
        m.call("POST", "/friend/" + me, new JSONObject());
        pulse(a, L.t("Freundschaftsanfrage von") + " Mallory");
        m.call("POST", "/events", new JSONObject().put("title", "Picknick").put("place", "Tiergarten").put("lat", 52.51).put("lon", 13.36)
                .put("start", System.currentTimeMillis() + 3_600_000L));
        pulse(a, L.t("Neues Event in der Nähe:") + " Picknick");

        // Im Hintergrund: keine Karte, eine Benachrichtigung, die in den Chat führt.
        c.pause().stop();
        relay(m, "Bist du noch da?");
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        until(() -> !shadowOf(nm).getAllNotifications().isEmpty());
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Mallory", n.extras.getString(Notification.EXTRA_TITLE));
        // The second intent saved in the content intent must carry the sender's id, so that the
        // notification leads into that chat.
        assertEquals(mal, shadowOf(n.contentIntent).getSavedIntents()[1].getStringExtra("id"));
    }

    @Test public void selfieVerificationThroughCameraFileAndServer() throws Exception {
        // A 64 by 48 JPEG is saved as the profile photo. until then waits for the server's user
        // record to hold a photo before verification starts.
        Identity.get(app).save("Anna", 30, "", new ArrayList<>(), "{}", jpeg(64, 48), false);
        online();
        String me = Identity.get(app).id;
        until(() -> server("users", me, "photo") != null);
        ActivityController<VerifyActivity> c = Robolectric.buildActivity(VerifyActivity.class, new Intent(app, VerifyActivity.class)).setup();
        Activity a = c.get();
        tap(find(a, L.t("Los geht's")));
        tap(await(a, L.t("Selfie aufnehmen")));
        // Die Kamera-App schreibt ihr Foto in die übergebene Adresse des SelfieProviders; derweil
        // baut das System die Seite neu auf.
        Intent cam = shadowOf(a).getNextStartedActivity();
        // The activity is recreated between launching the camera and getting its result, so the
        // pending capture has to outlive recreation.
        a = c.recreate().get();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.getAction());
        // A 1600 by 1200 JPEG is written through the content resolver into the EXTRA_OUTPUT URI
        // the camera intent carries.
        try (OutputStream o = app.getContentResolver().openOutputStream(cam.getParcelableExtra(MediaStore.EXTRA_OUTPUT), "w")) {
            ImageIO.write(new BufferedImage(1600, 1200, BufferedImage.TYPE_INT_RGB), "jpg", o);
        }
        shadowOf(a).receiveResult(cam, Activity.RESULT_OK, null);
        TextView send = await(a, L.t("Zur Prüfung senden"));
        // By the time the send button shows, the file behind SelfieProvider must already be gone
        // from disk.
        assertFalse(SelfieProvider.file(app).exists());
        tap(send);
        until(() -> "pending".equals(NetEngine.get(app).myVerifyState()));
        // Der Stand-in prüft (Selfie neben Profilfoto); die Seite holt das Ergebnis beim Öffnen.
        await(Robolectric.buildActivity(VerifyActivity.class, new Intent(app, VerifyActivity.class)).setup().get(),
                L.t("Du bist verifiziert"));
        // Zurückziehen (von der Seite, die noch „Wird geprüft“ zeigt) löscht das Selfie am Server.
        tap(find(a, L.t("Anfrage zurückziehen")));
        until(() -> server("users", me, "selfie") == null && "none".equals(NetEngine.get(app).myVerifyState()));
    }

    @Test public void vaultImportViewAndDelete() throws Exception {
        File pic = new File(app.getCacheDir(), "urlaub.jpg");
        Files.write(pic.toPath(), jpeg(64, 48));
        // A video is added directly through Vault.addVideo with two small byte arrays, next to the
        // image imported through the screen.
        String vid = Vault.addVideo(app, new byte[]{0, 0, 0, 24}, new byte[]{(byte) 0xFF, (byte) 0xD8}, null, false, 0);
        Activity a = Robolectric.buildActivity(VaultActivity.class, new Intent(app, VaultActivity.class)).setup().get();
        tap(find(a, L.t("+  Aus der Galerie")));
        Intent gallery = shadowOf(a).getNextStartedActivity();
        Intent picked = new Intent();
        // The gallery result arrives as ClipData with an empty label and a file URI, not as the
        // intent's data.
        picked.setClipData(ClipData.newRawUri("", Uri.fromFile(pic)));
        shadowOf(a).receiveResult(gallery, Activity.RESULT_OK, picked);
        shown(L.t("Original löschen?"));
        button(AlertDialog.BUTTON_NEGATIVE);
        // Declining to delete the original leaves the picked file in place.
        assertTrue(pic.exists());
        // The imported image is expected at index 0 of vaultItems. The check below confirms it is
        // not the video.
        String img = st.vaultItems().get(0).file;
        assertTrue(Vault.isVideo(vid) && !Vault.isVideo(img));

        // Ansehen: das Bild öffnet MediaViewActivity, das Video VideoActivity; beide löschen.
        bus();
        GridView grid = (GridView) first(a, v -> v instanceof GridView);
        assertEquals(2, grid.getCount());
        // Position 0 holds the image, so clicking it must start MediaViewActivity.
        grid.performItemClick(null, 0, 0);
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(MediaViewActivity.class.getName(), view.getComponent().getClassName());
        Activity photo = Robolectric.buildActivity(MediaViewActivity.class, view).setup().get();
        until(() -> ((ImageView) first(photo, v -> v instanceof ImageView)).getDrawable() != null);
        // The last clickable ImageView in the viewer is taken as the delete control, and the
        // positive button confirms the deletion.
        tap(last(photo, v -> v instanceof ImageView && v.hasOnClickListeners()));
        button(AlertDialog.BUTTON_POSITIVE);
        assertTrue(photo.isFinishing() && !Vault.exists(app, img));
        bus();
        // After the image is gone and bus has run, the video moves to position 0.
        grid.performItemClick(null, 0, 0);
        Activity video = Robolectric.buildActivity(VideoActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        tap(last(video, v -> v instanceof ImageView && v.hasOnClickListeners()));
        button(AlertDialog.BUTTON_POSITIVE);
        assertTrue(video.isFinishing() && st.vaultItems().isEmpty());
        bus();
        // Once the last item is deleted and bus has run, the grid shows no items.
        assertEquals(0, grid.getCount());
    }

    @Test public void addonSignedForAnotherKeyIsRefusedAndCannotBePlayed() throws Exception {
        // Ein sauberes Paket, aber mit einem eigenen Schlüssel statt dem eingebauten „a1“ signiert.
        byte[] html = "<!doctype html><title>Spiel</title>".getBytes(UTF_8);
        // The manifest names key a1 and lists the one file with its size and SHA-256 hex.
        // Everything matches except the signing key.
        byte[] manifest = new JSONObject().put("fmt", 1).put("key", "a1").put("id", "falsches-spiel").put("vc", 1).put("vn", "1")
                .put("typ", "spiel").put("einstieg", "index.html").put("groesse", html.length)
                .put("dateien", new JSONObject().put("index.html", AddonCheck.hex(Crypto.sha256(html)))).toString().getBytes(UTF_8);
        Signature sg = Signature.getInstance("SHA256withECDSA");
        // A freshly generated key signs the manifest bytes, not the key that a1 names.
        sg.initSign(Crypto.generate().getPrivate());
        sg.update(manifest);
        File rgx = new File(app.getCacheDir(), "spiel.rgx");
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(rgx))) {
            stored(z, "manifest.json", manifest);
            stored(z, "manifest.sig", sg.sign());
            stored(z, "index.html", html);
        }
        Activity a = Robolectric.buildActivity(AddonsActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(rgx))
                .setClass(app, AddonsActivity.class)).setup().get();
        // Opening the file with ACTION_VIEW shows the signature rejection text. Nothing gets
        // installed and no play button appears.
        shown(Addons.why("sig"));
        assertTrue(Addons.installed(app).isEmpty());
        assertNull(find(a, L.t("Spielen")));
        // Eine Einladung zu diesem Spiel lässt sich nicht spielen: AddonView schließt sofort.
        String p = peer("Ann");
        // An invite control message for the unknown addon id still creates a session under session
        // id 00112233445566aa.
        Games.onCtl(app, p, new JSONObject().put("t", "rgi").put("s", "00112233445566aa").put("a", "falsches-spiel")
                .put("n", "Falsches Spiel").toString());
        assertNotNull(Games.session(app, "00112233445566aa"));
        Games.open(a, "00112233445566aa");
        Intent play = shadowOf(a).getNextStartedActivity();
        // The AddonView built from the play intent is already finishing right after setup.
        assertTrue(Robolectric.buildActivity(AddonView.class, play).setup().get().isFinishing());
    }

    // ── Hilfen ──

    /** Die Uhr des Hauptfadens rückt nur, wo der Test es sagt (bus, pulse): das Wiederherstellen verträgt keine Wecker nebenher. */
    @Before public void stillClock() { Kit.step = Duration.ZERO; }

    /**
     * Stopping the network engine after each test keeps its connection from running on into the
     * next test.
     */
    @After public void offline() { NetEngine.get(app).stop(); }

    /** Das zweite Konto schreibt der App über den Server (/relay); die App kennt sein Profil. */
    private void relay(Acct from, String text) throws Exception {
        // loadPeer fetches the sender's profile before the message goes out, so the message
        // arrives from a known peer.
        NetEngine.get(app).loadPeer(from.id);
        from.send(text);
    }

    /** Legt im Passwort-Dialog zweimal dasselbe Passwort fest. */
    private static void password(Activity a, String pw) {
        tap(find(a, L.t("Passwort festlegen")));
        // Each first call finds the first EditText that is still empty. The first fill therefore
        // goes into the first field and the second into the next one.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) first(d, v -> v instanceof EditText && ((EditText) v).length() == 0)).setText(pw);
        ((EditText) first(d, v -> v instanceof EditText && ((EditText) v).length() == 0)).setText(pw);
        button(AlertDialog.BUTTON_POSITIVE);
    }

    /** Lässt BackupRunner den Auftrag laufen, wie der JobScheduler es tut. */
    private void job(int id) {
        // A JobParameters is built by hand with the given id, empty bundles and null or false for
        // everything else, then passed to onStartJob.
        Robolectric.buildService(BackupRunner.class).create().get().onStartJob(new JobParameters(null, null, id,
                new PersistableBundle(), new Bundle(), null, 0, false, false, false, null, null, null));
    }

    /** Steht für MediaStore (Downloads) und einen Dokumenten-Anbieter mit Ordner: Dateien im Cache. */
    public static class Docs extends ContentProvider {
        /**
         * Each authority gets its own folder, docs-<authority>, under the cache, and the URI's
         * last segment is the file name. mkdirs runs on every call, so the folder exists before a
         * file is opened or listed.
         */
        private File file(Uri u) {
            File d = new File(getContext().getCacheDir(), "docs-" + u.getAuthority());
            d.mkdirs();
            return new File(d, u.getLastPathSegment());
        }
        @Override public boolean onCreate() { return true; }
        /**
         * insert creates no file. It only appends the display name to the URI, and the file
         * appears once openFile opens it for writing.
         */
        @Override public Uri insert(Uri u, ContentValues v) { return u.buildUpon().appendPath(v.getAsString("_display_name")).build(); }
        @Override public Bundle call(String method, String arg, Bundle in) {
            Uri parent = in.getParcelable("uri");
            Bundle out = new Bundle();
            // call answers a document-create request by building a document URI under the passed
            // tree, named by the display name.
            out.putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(parent, in.getString("_display_name")));
            return out;
        }
        @Override public ParcelFileDescriptor openFile(Uri u, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(file(u), ParcelFileDescriptor.parseMode(mode));
        }
        @Override public Cursor query(Uri u, String[] cols, String s, String[] a, String o) {
            MatrixCursor m = new MatrixCursor(cols);
            // query lists every file in the folder and puts the name into two columns of each row,
            // so cols must name exactly two columns.
            for (String n : file(u).getParentFile().list()) m.addRow(new Object[]{n, n});
            return m;
        }
        @Override public String getType(Uri u) { return null; }
        /**
         * delete returns 1 when the file was removed and 0 otherwise. update reports one changed
         * row without doing anything.
         */
        @Override public int delete(Uri u, String s, String[] a) { return file(u).delete() ? 1 : 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 1; }
    }

    /** Eine Minute weiter: der nächste Puls zeigt diese Karte oben in der Seite. */
    private static TextView pulse(Activity a, String card) {
        // Sixty seconds of main-looper time reach the next pulse, which then puts the card on the
        // screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        return await(a, card);
    }

    private static void stored(ZipOutputStream z, String name, byte[] b) throws Exception {
        ZipEntry e = new ZipEntry(name);
        CRC32 crc = new CRC32();
        crc.update(b);
        // STORED entries need their size and CRC set before putNextEntry, otherwise
        // ZipOutputStream refuses them.
        e.setMethod(ZipEntry.STORED);
        e.setSize(b.length);
        e.setCrc(crc.getValue());
        z.putNextEntry(e);
        z.write(b);
        z.closeEntry();
    }

    private boolean sent(String peer, String part) {
        // Only outgoing messages count, and part only has to appear somewhere in the text.
        return st.messages(peer).stream().anyMatch(m -> m.out && m.text.contains(part));
    }

    /** Löst den geplanten Wecker mit dieser Aktion aus, wie AlarmManager es täte. */
    private void fire(String action) throws Exception {
        // Only the first scheduled alarm whose saved intent has this action is sent. If none
        // matches, the test fails.
        for (ShadowAlarmManager.ScheduledAlarm s : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms())
            if (action.equals(shadowOf(s.operation).getSavedIntent().getAction())) {
                s.operation.send();
                idle();
                return;
            }
        throw new AssertionError("kein Wecker " + action);
    }

    /** Wartet, bis der zuletzt gezeigte Dialog diesen Text zeigt. */
    private static TextView shown(String text) {
        // find runs twice: once inside until to wait, and once more to return the view.
        until(() -> find(ShadowAlertDialog.getLatestAlertDialog(), text) != null);
        return find(ShadowAlertDialog.getLatestAlertDialog(), text);
    }

    /** Wartet, bis die Seite diesen Text zeigt (Hintergrundarbeit). */
    private static TextView await(Activity a, String text) {
        until(() -> find(a, text) != null);
        return find(a, text);
    }

    private static View last(Activity a, Predicate<View> t) {
        List<View> l = all(a, t);
        // When no view matches, the list is empty and get(-1) throws.
        return l.get(l.size() - 1);
    }
}
