package de.brivoto.nahbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Der Chat, gestartet wie aus der App (Extra "id" und Co.), und jede Arbeit, die nur dort beginnt. */
@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Store st = Store.get(app);

    @Test public void openClearsUnreadAndMarksChatOpenUntilPaused() throws Exception {
        String p = peer("Ann");
        st.addUnread(p);
        ActivityController<ChatActivity> c = Robolectric.buildActivity(ChatActivity.class, intent(p)).setup();
        assertEquals(0, st.peer(p).unread);
        assertEquals(p, ChatActivity.openPeer);
        c.pause();
        assertNull(ChatActivity.openPeer);
    }

    @Test public void textReplyAndAlbumQuoteAreQueued() throws Exception {
        String p = peer("Ann");
        Activity a = start(intent(p).putExtra("draft", "Schönes Foto").putExtra("qref", "00112233aabbccdd")
                .putExtra("qauthor", p).putExtra("qtext", "🖼️ Urlaub 1/3"));
        tap(desc(a, "Senden"));
        Msg q = last(p);
        assertEquals("Schönes Foto", q.text);
        assertEquals("00112233aabbccdd", q.replyRef);
        assertEquals(Msg.PENDING, q.state);
        assertTrue(st.pendingMsgs(p).stream().anyMatch(m -> m.uid.equals(q.uid)));

        Msg in = incoming(p, "Wie war dein Tag?");
        idle();
        find(a, "Wie war dein Tag?").performLongClick();
        item("↩ Antworten");
        type(a, "Gut!");
        tap(desc(a, "Senden"));
        assertEquals(in.uid, last(p).replyRef);
        assertEquals("Wie war dein Tag?", last(p).replyText);
    }

    @Test public void stickerAndGestureSend() throws Exception {
        String p = peer("Ann");
        Activity a = start(intent(p));
        tap(desc(a, "Sticker"));
        View dv = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        tap(first(dv, v -> v instanceof ImageView && v.getContentDescription() != null));
        assertEquals(Msg.KIND_STICKER, last(p).kind);
        assertTrue(Stickers.valid(last(p).text));

        tap(find(a, "＋"));
        item("👋 Geste");
        dv = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        tap(first(dv, v -> v.hasOnClickListeners() && v instanceof ViewGroup));
        assertEquals(Msg.KIND_ACTION, last(p).kind);
        assertTrue(Actions.valid(last(p).text));
    }

    @Test public void viewOnceGoneAfterViewingAndTimedGoneAtExpiry() throws Exception {
        String p = peer("Ann");
        Msg once = Msg.image(p, hex(), false, Vault.save(app, new byte[]{1, 2, 3}), now(), Msg.RECEIVED);
        once.flags = 1;
        st.addMsg(once);
        Msg timed = incoming(p, "gleich weg");
        Msg t2 = Msg.image(p, hex(), false, Vault.save(app, new byte[]{4}), now(), Msg.RECEIVED);
        t2.ttl = 5;
        t2.expires = now() + 5000;
        st.addMsg(t2);
        ActivityController<ChatActivity> c = Robolectric.buildActivity(ChatActivity.class, intent(p)).setup();
        idle();
        tap(find(c.get(), "🔥 Einmal-Foto\nAntippen zum Ansehen – danach ist es weg"));
        Intent v = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(MediaViewActivity.class.getName(), v.getComponent().getClassName());
        assertTrue(v.getBooleanExtra("once", false));
        c.pause().resume();
        Msg after = st.byUid(p, once.uid);
        assertEquals(1, after.gone);
        assertNull(after.media);
        assertFalse(Vault.exists(app, once.media));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(2, st.byUid(p, t2.uid).gone);
        assertEquals(0, st.byUid(p, timed.uid).gone);
    }

    @Test public void pickedPhotoIsSentAndOfferedForSwap() throws Exception {
        String p = peer("Ann");
        Activity a = start(intent(p));
        Uri jpg = jpeg();
        tap(find(a, "＋"));
        item("📷 Foto oder Video");
        pickResult(a, jpg);
        until(() -> last(p) != null && last(p).kind == Msg.KIND_IMAGE);
        assertTrue(Vault.exists(app, last(p).media));

        tap(find(a, "＋"));
        item("🔄 Fotos tauschen");
        pickResult(a, jpg);
        until(() -> last(p).kind == Msg.KIND_SWAP);
        Msg offer = last(p);
        assertEquals(Swaps.OFFERED, Swaps.state(app, offer));
        idle();
        tap(find(a, "Zurückziehen"));
        assertEquals(Swaps.CANCELLED, Swaps.state(app, offer));
    }

    @Test public void voiceAsksForMicrophoneThenSendsDuration() throws Exception {
        String p = peer("Ann");
        Activity a = start(intent(p));
        tap(desc(a, "Sprachnachricht"));
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        a.onRequestPermissionsResult(shadowOf(a).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{0});
        Files.write(new File(a.getCacheDir(), "voice_rec.m4a").toPath(), new byte[400]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> last(p) != null);
        assertEquals(Msg.KIND_AUDIO, last(p).kind);
        assertEquals("0:02", last(p).text);
    }

    @Test public void fileIsCheckedSentAndSaved() throws Exception {
        String p = peer("Ann");
        Activity a = start(intent(p));
        File src = new File(app.getCacheDir(), "notiz.txt");
        Files.write(src.toPath(), "Hallo Datei".getBytes(StandardCharsets.UTF_8));
        tap(find(a, "＋"));
        item("📄 Datei");
        pickResult(a, Uri.fromFile(src));
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> last(p) != null);
        assertEquals(Msg.KIND_FILE, last(p).kind);

        File dest = new File(app.getCacheDir(), "gespeichert.txt");
        ShadowAlertDialog.reset();
        tap(find(a, "📄 notiz.txt\n11 B"));
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        pickResult(a, Uri.fromFile(dest));
        until(dest::exists);
        until(() -> dest.length() == 11);
        assertEquals("Hallo Datei", new String(Files.readAllBytes(dest.toPath()), StandardCharsets.UTF_8));
    }

    @Test public void lockedChatSendsRequestAndIncomingRequestIsAccepted() throws Exception {
        String p = peer("Vera");
        Peer vp = st.peer(p);
        vp.traits = "{\"m\":[\"v\"]}";
        st.saveProfile(vp);
        Activity a = start(intent(p));
        assertFalse(desc(a, "Sprachnachricht").isShown());
        type(a, "Hallo Vera");
        tap(find(a, "Anfrage senden"));
        assertEquals(Msg.KIND_CHATREQ, last(p).kind);
        assertTrue(ChatReqs.pending(app, p));

        String q = peer("Quinn");
        ChatReqs.handle(app, q, hex(), "{\"t\":\"chatreq\",\"m\":\"Hi!\"}");
        Activity b = start(intent(q));
        tap(find(b, "Annehmen"));
        assertTrue(ChatReqs.allowed(app, q));
    }

    @Test public void inviteRowAcceptsGroupAndAdminRenamesLeavesDeletes() throws Exception {
        String admin = peer("Ada");
        String gid = "0123456789abcdef";
        Groups.handle(app, admin, hex(), new JSONObject().put("t", "invite").put("g", gid).put("n", "Lauf")
                .put("a", admin).toString());
        Activity a = start(intent(admin));
        tap(find(a, "Annehmen"));
        assertEquals(Group.JOINING, st.group(gid).state);
        assertEquals("g" + gid, shadowOf(a).getNextStartedActivity().getStringExtra("id"));

        Group g = Groups.create(app, "Kochen", new ArrayList<>());
        Activity c = start(intent(g.key()));
        tap(desc(c, "⋯"));
        item("✏️ Umbenennen");
        firstEdit(ShadowAlertDialog.getLatestAlertDialog()).setText("Backen");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Backen", st.group(g.id).name);
        tap(desc(c, "⋯"));
        item("🚪 Gruppe verlassen");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(Group.LEFT, st.group(g.id).state);
        idle();
        tap(find(c, "Gruppe löschen"));
        assertNull(st.group(g.id));
        assertTrue(c.isFinishing());
    }

    @Test public void pickPeopleHandsOnlyConfirmedIdsToGroupsCreate() throws Exception {
        String p = peer("Ann");
        incoming(p, "Hi");
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        List<Group> made = new ArrayList<>();
        ChatActivity.pickPeople(a, null, ids -> made.add(Groups.create(a, "Runde", ids)));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(made.isEmpty());
        ChatActivity.pickPeople(a, null, ids -> made.add(Groups.create(a, "Runde", ids)));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        d.getListView().performItemClick(d.getListView().getChildAt(0), 0, 0);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(List.of(p), made.get(0).invited);
    }

    @Test public void wifiExtraOpensShareDialog() throws Exception {
        String p = peer("Ann");
        start(intent(p).putExtra("wifi", "WIFI:T:WPA;S:Zuhause;P:geheim123;;"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(Msg.KIND_WIFI, last(p).kind);
        assertEquals("Zuhause", WifiShare.name(last(p)));
    }

    @Test public void menuAsksHistoryLightsBeaconAndDeletes() throws Exception {
        String p = peer("Ann");
        incoming(p, "alt");
        Activity a = start(intent(p));
        tap(desc(a, "⋯"));
        item("📜 Verlauf anfragen");
        assertTrue(last(p).text.contains("hist-req"));
        tap(desc(a, "⋯"));
        item("🔦 Leuchtzeichen");
        assertTrue(last(p).text.startsWith("🔦"));
        ShadowDialog.getLatestDialog().dismiss();
        find(a, "alt").performLongClick();
        item("🗑 Löschen");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(st.messages(p).stream().anyMatch(m -> m.text.equals("alt")));
        tap(desc(a, "⋯"));
        item("🗑 Chat löschen");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(st.messages(p).isEmpty());
        assertTrue(a.isFinishing());
    }

    @Test public void albumSharedViaPlusShowsCardAndEnds() throws Exception {
        String p = peer("Ann");
        JSONObject al = Album.create(app, "Urlaub");
        Album.addPhoto(app, al.optString("i"), Files.readAllBytes(new File(jpeg().getPath()).toPath()));
        Activity a = start(intent(p));
        tap(find(a, "＋"));
        item("🔐 Album freigeben");
        item("🔐 „Urlaub“ freigeben");
        item(Album.TTL_NAMES[0]);
        until(() -> !Album.sharedWith(app, p).isEmpty());
        until(() -> starts(a, "🔐 Album „Urlaub“ · 1 Foto") != null);
        tap(find(a, "＋"));
        item("🔐 Album freigeben");
        item("⏹ Freigabe „Urlaub“ beenden");
        assertTrue(Album.sharedWith(app, p).isEmpty());
    }

    @Test public void bannersSpamLiveLocationAndGameInvite() throws Exception {
        String p = peer("Ann");
        app.getSharedPreferences("linkspam", 0).edit().putString(p, "{\"f\":true,\"why\":\"schickt Links\"}").commit();
        app.getSharedPreferences("liveloc", 0).edit().putString(p, new JSONObject().put("lat", 52.5).put("lon", 13.4)
                .put("until", now() + 600000).toString()).commit();
        Games.onCtl(app, p, new JSONObject().put("t", "rgi").put("s", "00112233445566aa").put("a", "schach")
                .put("n", "Schach").toString());
        Activity a = start(intent(p));
        tap(find(a, "Ist in Ordnung"));
        assertNull(LinkSpam.flagged(app, p));
        tap(starts(a, "📍"));
        assertEquals("geo", shadowOf(a).getNextStartedActivity().getData().getScheme());
        tap(starts(a, "🎮 Einladung zu „Schach“"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals("nein", Games.session(app, "00112233445566aa").optString("st"));
    }

    @Test public void emptyChatIdeasAndHiddenAnswerFitsOneMessage() throws Exception {
        String p = peer("Ann");
        Activity a = start(intent(p));
        TextView idea = starts(a, "🎲 ");
        tap(idea);
        assertEquals(idea.getText().toString().substring(3), text(a).getText().toString());
        tap(find(a, "🎲 Verdecktes Eisbrecher-Spiel"));
        firstEdit(ShadowAlertDialog.getLatestAlertDialog()).setText("ä".repeat(140));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(1, st.messages(p).size());
        assertTrue(IbGame.is(last(p)));
    }

    // ── Hilfen ──

    /** Ein Kontakt, wie Profiles.apply ihn ablegt. */
    private String peer(String name) throws Exception {
        byte[] pub = Crypto.rawPub(Crypto.generate().getPublic());
        String id = Crypto.hex(Crypto.nodeId(pub));
        Profiles.apply(app, id, new JSONObject().put("k", Identity.b64(pub)).put("n", name), null);
        return id;
    }

    private Intent intent(String id) { return new Intent(app, ChatActivity.class).putExtra("id", id); }

    private static Activity start(Intent i) {
        Activity a = Robolectric.buildActivity(ChatActivity.class, i).setup().get();
        idle();
        return a;
    }

    private Msg incoming(String peer, String text) {
        Msg m = new Msg(peer, hex(), false, text, now(), Msg.RECEIVED);
        st.addMsg(m);
        return m;
    }

    private Msg last(String id) {
        List<Msg> ms = st.messages(id);
        return ms.isEmpty() ? null : ms.get(ms.size() - 1);
    }

    private Uri jpeg() throws Exception {
        File f = new File(app.getCacheDir(), "bild.jpg");
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", f);
        return Uri.fromFile(f);
    }

    private static void pickResult(Activity a, Uri u) {
        Intent req = shadowOf(a).getNextStartedActivity();
        shadowOf(a).receiveResult(req, Activity.RESULT_OK, new Intent().setData(u));
        idle();
    }

    private static void type(Activity a, String s) { text(a).setText(s); }

    private static EditText text(Activity a) {
        return (EditText) first(a.getWindow().getDecorView(), v -> v instanceof EditText && v.isShown());
    }

    private static EditText firstEdit(AlertDialog d) {
        return (EditText) first(d.getWindow().getDecorView(), v -> v instanceof EditText);
    }

    /** Tippt den Eintrag mit diesem Text in der zuletzt gezeigten Auswahl. */
    private static void item(String label) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < d.getListView().getAdapter().getCount(); i++)
            if (label.equals(String.valueOf(d.getListView().getAdapter().getItem(i)))) {
                shadowOf(d).clickOnItem(i);
                idle();
                return;
            }
        throw new AssertionError("kein Eintrag " + label);
    }

    private static String hex() { return Crypto.hex(Crypto.random(8)); }

    private static long now() { return System.currentTimeMillis(); }

    private static TextView find(Activity act, String text) {
        return (TextView) first(act.getWindow().getDecorView(),
                v -> v instanceof TextView && !(v instanceof EditText) && v.isShown() && text.contentEquals(((TextView) v).getText()));
    }

    private static TextView starts(Activity act, String text) {
        return (TextView) first(act.getWindow().getDecorView(), v -> v instanceof TextView && !(v instanceof EditText)
                && v.isShown() && ((TextView) v).getText().toString().startsWith(text));
    }

    private static View desc(Activity act, String d) {
        return first(act.getWindow().getDecorView(), v -> d.contentEquals(String.valueOf(v.getContentDescription())));
    }

    interface Match { boolean ok(View v); }

    private static View first(View v, Match t) {
        if (t.ok(v)) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = first(((ViewGroup) v).getChildAt(i), t);
                if (f != null) return f;
            }
        return null;
    }

    private static void tap(View v) {
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        idle();
    }

    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    private static void until(BooleanSupplier ok) throws InterruptedException {
        for (int i = 0; i < 250 && !ok.getAsBoolean(); i++) { idle(); Thread.sleep(20); }
        idle();
    }
}
