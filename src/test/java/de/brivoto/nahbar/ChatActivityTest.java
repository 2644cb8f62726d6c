/*
 * Drives ChatActivity under Robolectric the way the app opens it, with the contact or group key in
 * the id extra and optional extras such as draft, quote or wifi text, and checks the outcome in
 * the shared Store and in the feature helpers. Each test creates a fresh contact through Kit.peer,
 * starts the screen with start(), and acts on views found by their visible text or content
 * description. Incoming messages are written straight into the Store and announced with Bus.post,
 * then the main looper is advanced so an open chat shows them. Work that finishes off the main
 * thread is awaited with until(), and the @After hook waits once more so nothing from one test
 * spills into the next.
 */
package de.brivoto.nahbar;

import static de.brivoto.nahbar.Kit.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Der Chat, gestartet wie aus der App (Extra "id" und Co.), und die Arbeiten, die nur dort beginnen. */
@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The Store the activity writes to, so tests seed contacts and messages here and assert on it
     * afterwards.
     */
    private final Store st = Store.get(app);

    /**
     * Keeps the controller so the screen can be paused later: opening must zero the unread count
     * set by addUnread and publish the contact in the static openPeer, and pausing must clear it.
     */
    @Test public void openClearsUnreadAndMarksChatOpenUntilPaused() throws Exception {
        String p = peer("Ann");
        st.addUnread(p);
        ActivityController<ChatActivity> c = Robolectric.buildActivity(ChatActivity.class, intent(p)).setup();
        assertEquals(0, st.peer(p).unread);
        assertEquals(p, ChatActivity.openPeer);
        c.pause();
        assertNull(ChatActivity.openPeer);
    }

    @Test public void albumQuoteAndReplyAreQueued() throws Exception {
        String p = peer("Ann");
        // The draft extra fills the input and the q extras attach a quote, here an album photo
        // caption, so the sent message must carry qref as its replyRef.
        Activity a = start(intent(p).putExtra("draft", "Schön").putExtra("qref", "00112233aabbccdd")
                .putExtra("qauthor", p).putExtra("qtext", "🖼️ Urlaub 1/3"));
        tap(desc(a, "Senden"));
        Msg q = last(p);
        assertEquals("Schön", q.text);
        assertEquals("00112233aabbccdd", q.replyRef);
        // The sent message must sit in the outgoing queue under the uid it was stored with, still
        // in state PENDING.
        assertTrue(st.pendingMsgs(p).stream().anyMatch(m -> m.uid.equals(q.uid) && m.state == Msg.PENDING));
        Msg in = incoming(p, "Wie war dein Tag?");
        // A long press opens the message menu; choosing reply makes the next sent message point at
        // the incoming message's uid.
        hold(find(a, "Wie war dein Tag?"));
        item("↩ Antworten");
        input(a, null).setText("Gut!");
        tap(desc(a, "Senden"));
        assertEquals(in.uid, last(p).replyRef);
    }

    @Test public void stickerAndGestureSend() throws Exception {
        String p = peer("Ann");
        Activity a = start(intent(p));
        tap(desc(a, "Sticker"));
        // The sticker sheet is the latest dialog, and its first image view with a content
        // description is taken as the sticker to send.
        tap(first(ShadowDialog.getLatestDialog(), v -> v instanceof ImageView && v.getContentDescription() != null));
        assertTrue(last(p).kind == Msg.KIND_STICKER && Stickers.valid(last(p).text));
        tap(find(a, "＋"));
        item("👋 Geste");
        // In the gesture sheet the first clickable group is taken as one gesture; Actions.valid
        // then checks the text that was sent.
        tap(first(ShadowDialog.getLatestDialog(), v -> v instanceof ViewGroup && v.hasOnClickListeners()));
        assertTrue(last(p).kind == Msg.KIND_ACTION && Actions.valid(last(p).text));
    }

    @Test public void viewOnceGoneAfterViewingAndTimedGoneAtExpiry() throws Exception {
        String p = peer("Ann");
        Msg once = media(p, 0);
        // media(p, 0) stores a view-once photo without expiry; tapping its placeholder must start
        // the viewer with the once flag, and after the pause and resume the photo must read gone 1
        // with its vault file removed.
        ActivityController<ChatActivity> c = Robolectric.buildActivity(ChatActivity.class, intent(p)).setup();
        tap(find(c.get(), "Antippen zum Ansehen"));
        assertTrue(shadowOf(c.get()).getNextStartedActivity().getBooleanExtra("once", false));
        c.pause().resume();
        assertEquals(1, st.byUid(p, once.uid).gone);
        assertFalse(Vault.exists(app, once.media));
        // Kommt bei offenem Chat an und läuft gleich ab: der Wecker vernichtet es ohne neues onResume.
        Msg keep = incoming(p, "bleibt"), timed = media(p, System.currentTimeMillis() + 300);
        // expires is wall-clock time, so the real clock has to pass it: 300 ms deadline plus
        // margin gives the 400 ms sleep.
        Thread.sleep(400);
        // A second of main-looper time lets the screen's own timer run; the expired photo must
        // read gone 2 while the text stored with it stays 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(2, st.byUid(p, timed.uid).gone);
        assertEquals(0, st.byUid(p, keep.uid).gone);
    }

    @Test public void pickedPhotoIsSentAndOfferedForSwap() throws Exception {
        String p = peer("Ann");
        Activity a = start(intent(p));
        // The plus menu starts the system picker, pick answers it with a 64 × 48 JPEG, and until
        // waits because the photo is stored in the background.
        plus(a, "📷 Foto oder Video");
        pick(a, photo());
        until(() -> last(p) != null && last(p).kind == Msg.KIND_IMAGE);
        assertTrue(Vault.exists(app, last(p).media));
        plus(a, "🔄 Fotos tauschen");
        pick(a, photo());
        // The swap entry plus a second pick yields a KIND_SWAP offer, which the Zurückziehen
        // button on its card must withdraw.
        until(() -> last(p).kind == Msg.KIND_SWAP);
        Msg offer = last(p);
        tap(find(a, "Zurückziehen"));
        assertEquals(Swaps.CANCELLED, Swaps.state(app, offer));
    }

    @Test public void voiceAsksForMicrophoneThenSendsDuration() throws Exception {
        String p = peer("Ann");
        Activity a = start(intent(p));
        tap(desc(a, "Sprachnachricht"));
        // The first tap only asks for the microphone; the permission is then granted in the shadow
        // app and the result delivered by hand, 0 being PERMISSION_GRANTED.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        a.onRequestPermissionsResult(shadowOf(a).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{0});
        // Writes 400 bytes to voice_rec.m4a in the activity's cache before the recording is
        // stopped.
        Files.write(new File(a.getCacheDir(), "voice_rec.m4a").toPath(), new byte[400]);
        // Real time has to pass before the positive button ends the recording: the check accepts
        // only 0:01 to 0:09, so a 0:00 duration fails.
        Thread.sleep(800);
        button(AlertDialog.BUTTON_POSITIVE);
        until(() -> last(p) != null);
        assertTrue(last(p).kind == Msg.KIND_AUDIO && last(p).text.matches("0:0[1-9]"));
    }

    @Test public void fileIsCheckedSentAndSaved() throws Exception {
        String p = peer("Ann");
        Activity a = start(intent(p));
        File src = new File(app.getCacheDir(), "notiz.txt"), dest = new File(app.getCacheDir(), "kopie.txt");
        // Eleven ASCII characters, so the saved copy is complete once dest reaches exactly 11
        // bytes.
        Files.writeString(src.toPath(), "Hallo Datei");
        plus(a, "📄 Datei");
        pick(a, Uri.fromFile(src));
        // Picking the file first shows a confirmation dialog; the message is sent only after its
        // positive button.
        until(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing());
        button(AlertDialog.BUTTON_POSITIVE);
        until(() -> last(p) != null);
        assertEquals(Msg.KIND_FILE, last(p).kind);
        // Without the reset the earlier confirmation dialog would still count as the latest, and
        // the next until would pass at once.
        ShadowAlertDialog.reset();
        // Tapping the file card asks where to save; its positive button starts the system picker,
        // answered with dest, and the copy is written in the background.
        tap(find(a, "notiz.txt"));
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        button(AlertDialog.BUTTON_POSITIVE);
        pick(a, Uri.fromFile(dest));
        until(() -> dest.length() == 11);
        assertEquals("Hallo Datei", Files.readString(dest.toPath()));
    }

    @Test public void lockedChatSendsRequestAndIncomingRequestIsAccepted() throws Exception {
        String p = peer("Vera");
        // These traits on the contact's profile put the chat into request mode: the voice button
        // is hidden and sending goes through the Anfrage senden button.
        st.peer(p).traits = "{\"m\":[\"v\"]}";
        st.saveProfile(st.peer(p));
        Activity a = start(intent(p));
        assertFalse(desc(a, "Sprachnachricht").isShown());
        input(a, null).setText("Hallo Vera");
        tap(find(a, "Anfrage senden"));
        assertTrue(last(p).kind == Msg.KIND_CHATREQ && ChatReqs.pending(app, p));
        String q = peer("Quinn");
        // An incoming chat request from a second contact, in the JSON form ChatReqs.handle takes,
        // makes an Annehmen button appear in that chat.
        ChatReqs.handle(app, q, hex(), "{\"t\":\"chatreq\",\"m\":\"Hi!\"}");
        tap(find(start(intent(q)), "Annehmen"));
        assertTrue(ChatReqs.allowed(app, q));
    }

    @Test public void inviteRowAcceptsGroupAndAdminAloneSendsFailedRenamesLeavesDeletes() throws Exception {
        String admin = peer("Ada"), gid = "0123456789abcdef";
        // The invite arrives as a control message from admin; admin's chat shows it as a row whose
        // Annehmen button moves the group to JOINING and opens its chat under g plus the group id.
        Groups.handle(app, admin, hex(), new JSONObject().put("t", "invite").put("g", gid).put("n", "Lauf")
                .put("a", admin).toString());
        Activity a = start(intent(admin));
        tap(find(a, "Annehmen"));
        assertEquals(Group.JOINING, st.group(gid).state);
        assertEquals("g" + gid, shadowOf(a).getNextStartedActivity().getStringExtra("id"));
        // A group with no invitees: sending in it must end FAILED, while renaming and leaving
        // still change the stored group.
        Group g = Groups.create(app, "Kochen", new ArrayList<>());
        Activity c = start(intent(g.key()));
        input(c, null).setText("Jemand da?");
        tap(desc(c, "Senden"));
        assertEquals(Msg.FAILED, last(g.key()).state);
        menu(c, "✏️ Umbenennen");
        dialogInput().setText("Backen");
        button(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Backen", st.group(g.id).name);
        menu(c, "🚪 Gruppe verlassen");
        button(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Group.LEFT, st.group(g.id).state);
        // After leaving, the chat offers a delete button that removes the group from the Store and
        // finishes the screen.
        tap(find(c, "Gruppe löschen"));
        assertTrue(st.group(g.id) == null && c.isFinishing());
    }

    @Test public void pickPeopleHandsOnlyConfirmedIdsToGroupsCreate() throws Exception {
        String p = peer("Ann");
        // Gives Ann a chat so she is the first entry of the picker.
        incoming(p, "Hi");
        // pickPeople is static and only needs some activity to host its dialog.
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        List<Group> made = new ArrayList<>();
        ChatActivity.People create = ids -> made.add(Groups.create(a, "Runde", ids));
        ChatActivity.pickPeople(a, null, create);
        // Cancel, and confirm with nobody ticked, must both skip the callback; only a ticked entry
        // reaches it, with that contact's id.
        button(AlertDialog.BUTTON_NEGATIVE);
        ChatActivity.pickPeople(a, null, create);
        button(AlertDialog.BUTTON_POSITIVE);   // niemand angehakt
        assertTrue(made.isEmpty());
        ChatActivity.pickPeople(a, null, create);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        button(AlertDialog.BUTTON_POSITIVE);
        assertEquals(List.of(p), made.get(0).invited);
    }

    @Test public void wifiExtraOpensShareDialog() throws Exception {
        String p = peer("Ann");
        // The wifi extra opens a share dialog; its positive button sends the network, whose name
        // WifiShare.name reads back from the message.
        start(intent(p).putExtra("wifi", "WIFI:T:WPA;S:Zuhause;P:geheim123;;"));
        button(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Zuhause", WifiShare.name(last(p)));
        // Text vor dem Präfix, auch mit „ß“, verschiebt die Felder nicht.
        start(intent(p).putExtra("wifi", "Straße: WIFI:S:Laden;T:WPA;P:geheim123;;"));
        button(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Laden", WifiShare.name(last(p)));
    }

    @Test public void menuAsksHistoryLightsBeaconAndDeletes() throws Exception {
        String p = peer("Ann");
        incoming(p, "alte Zeile");
        Activity a = start(intent(p));
        menu(a, "📜 Verlauf anfragen");
        // The history request must go out as a queued message whose text contains hist-req.
        assertTrue(st.pendingMsgs(p).stream().anyMatch(m -> m.text.contains("hist-req")));
        menu(a, "🔦 Leuchtzeichen");
        assertTrue(last(p).text.startsWith("🔦"));
        // Closes the dialog the beacon leaves open before the long press on the old line.
        ShadowDialog.getLatestDialog().dismiss();
        hold(find(a, "alte Zeile"));
        item("🗑 Löschen");
        // Deleting one message and then the whole chat both ask for confirmation; the chat delete
        // must empty the Store and finish the screen.
        button(AlertDialog.BUTTON_POSITIVE);
        assertFalse(st.messages(p).stream().anyMatch(m -> m.text.equals("alte Zeile")));
        menu(a, "🗑 Chat löschen");
        button(AlertDialog.BUTTON_POSITIVE);
        assertTrue(st.messages(p).isEmpty() && a.isFinishing());
    }

    @Test public void albumSharedViaPlusShowsCardAndEnds() throws Exception {
        String p = peer("Ann");
        // Album.create returns the album as JSON with its id under i; one photo added here makes
        // the card read 1 Foto.
        Album.addPhoto(app, Album.create(app, "Urlaub").optString("i"), new byte[]{(byte) 0xFF, (byte) 0xD8, 1});
        Activity a = start(intent(p));
        plus(a, "🔐 Album freigeben");
        item("🔐 „Urlaub“ freigeben");
        // The first entry of TTL_NAMES is chosen as the share duration.
        item(Album.TTL_NAMES[0]);
        until(() -> find(a, "🔐 Album „Urlaub“ · 1 Foto") != null);
        plus(a, "🔐 Album freigeben");
        // Once shared, the same plus entry offers ending the share, which must leave sharedWith
        // empty for the contact.
        item("⏹ Freigabe „Urlaub“ beenden");
        assertTrue(Album.sharedWith(app, p).isEmpty());
    }

    @Test public void bannersSpamLiveLocationAndGameInvite() throws Exception {
        String p = peer("Ann");
        // Seeds the banners straight in preferences: a link-spam flag with a reason, and a live
        // location valid for 600000 ms, ten minutes.
        app.getSharedPreferences("linkspam", 0).edit().putString(p, "{\"f\":true,\"why\":\"schickt Links\"}").commit();
        app.getSharedPreferences("liveloc", 0).edit().putString(p, new JSONObject().put("lat", 52.5).put("lon", 13.4)
                .put("until", System.currentTimeMillis() + 600000).toString()).commit();
        // A game invite of type rgi for session 00112233445566aa, followed by a move of type rgm
        // for the same session.
        Games.onCtl(app, p, new JSONObject().put("t", "rgi").put("s", "00112233445566aa").put("a", "schach")
                .put("n", "Schach").toString());
        // Ein Zug, während keine Spielansicht offen ist, kommt beim Öffnen genau einmal an.
        Games.onCtl(app, p, new JSONObject().put("t", "rgm").put("s", "00112233445566aa")
                .put("d", new JSONObject().put("kk", "z")).toString());
        List<JSONObject> moves = new ArrayList<>();
        // attach must hand over the move queued while no game view was open, so the list holds
        // exactly one.
        Games.attach(app, "00112233445566aa", moves::add);
        assertEquals(1, moves.size());
        Activity a = start(intent(p));
        // Each banner is then tapped: accepting the links clears the flag, the pin opens a geo
        // address, and refusing the game invite must store st as nein.
        tap(find(a, "Ist in Ordnung"));
        assertNull(LinkSpam.flagged(app, p));
        tap(find(a, "📍"));
        assertEquals("geo", shadowOf(a).getNextStartedActivity().getData().getScheme());
        tap(find(a, "Einladung zu „Schach“"));
        button(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("nein", Games.session(app, "00112233445566aa").optString("st"));
    }

    @Test public void emptyChatIdeasAndHiddenAnswerFitsOneMessage() throws Exception {
        String p = peer("Ann");
        Activity a = start(intent(p));
        // With no messages the chat offers ideas starting with the die and a space; tapping one
        // copies its text into the input without that prefix, three chars because the die emoji
        // takes two UTF-16 units.
        TextView idea = find(a, "🎲 ");
        tap(idea);
        assertEquals(idea.getText().toString().substring(3), input(a, null).getText().toString());
        tap(find(a, "🎲 Verdecktes Eisbrecher-Spiel"));
        // 140 copies of ä are sent as the hidden answer; the chat must still hold a single
        // message, recognised by IbGame.is.
        dialogInput().setText("ä".repeat(140));
        button(AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, st.messages(p).size());
        assertTrue(IbGame.is(last(p)));
    }

    // ── Hilfen ──

    /** Hintergrundarbeit (Vault.IO, Friends.bg) endet noch in diesem Test, samt ihren Meldungen. */
    @After public void drain() throws Exception {
        // Waits up to 5 s for each thread named rangr-friends to end.
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals("rangr-friends")) t.join(5000);
        // Each task counts down and then waits for the other, so the test thread passes only once
        // Vault.IO has started both, capped at 5 s; idle() then runs what background work posted
        // to the main thread.
        CountDownLatch both = new CountDownLatch(2);
        for (int i = 0; i < 2; i++) Vault.IO.execute(() -> {
            both.countDown();
            try { both.await(5, TimeUnit.SECONDS); } catch (InterruptedException ignored) { }
        });
        both.await(5, TimeUnit.SECONDS);
        idle();
    }

    /**
     * Opens the chat the way the app does, by the contact or group key in the id extra.
     */
    private Intent intent(String id) { return new Intent(app, ChatActivity.class).putExtra("id", id); }

    private static Activity start(Intent i) {
        Activity a = Robolectric.buildActivity(ChatActivity.class, i).setup().get();
        idle();
        return a;
    }

    /**
     * A received text under a random 16-hex-digit uid; Bus.post and idle() let an open chat show
     * it.
     */
    private Msg incoming(String peer, String text) {
        Msg m = new Msg(peer, hex(), false, text, System.currentTimeMillis(), Msg.RECEIVED);
        st.addMsg(m);
        Bus.post();
        idle();
        return m;
    }

    /** Empfangenes Foto: Einmal-Ansicht ohne Ablauf, sonst mit Ablaufzeit. */
    private Msg media(String peer, long expires) throws Exception {
        // One byte stored in the vault; the returned reference kept in m.media is what
        // Vault.exists checks later.
        Msg m = Msg.image(peer, hex(), false, Vault.save(app, new byte[]{1}), System.currentTimeMillis(), Msg.RECEIVED);
        m.flags = expires == 0 ? 1 : 0;
        m.ttl = expires == 0 ? 0 : 1;
        m.expires = expires;
        st.addMsg(m);
        Bus.post();
        idle();
        return m;
    }

    private Uri photo() throws Exception {
        // Same cache file on every call, so each pick hands over a fresh 64 × 48 JPEG written over
        // the last.
        File f = new File(app.getCacheDir(), "bild.jpg");
        Files.write(f.toPath(), jpeg(64, 48));
        return Uri.fromFile(f);
    }

    /**
     * The plus button opens a list dialog of attachment actions, from which item picks one by
     * label.
     */
    private static void plus(Activity a, String label) { tap(find(a, "＋")); item(label); }

    private static void menu(Activity a, String label) { tap(desc(a, "⋯")); item(label); }

    /**
     * Climbs from the given view to the nearest long-clickable ancestor, since the text itself may
     * not take long presses.
     */
    private static void hold(View v) {
        while (!v.isLongClickable()) v = (View) v.getParent();
        v.performLongClick();
        idle();
    }
}
