/*
 * Tests the screens around other people: viewing a profile and what can be done there, editing the
 * own profile, friends, mood and Bluetooth encounters. The local identity is Anna, set up by anna.
 * Each other person is an Acct created by acct, which puts a profile on the server with its own
 * key pair. The app then loads that person with NetEngine.loadPeer and opens ProfileActivity
 * through profile. After each test stopNet stops the network engine and waits for the friends
 * worker thread, so no request goes on into the next test.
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

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Leute: Profil ansehen und was man dort tut, Profil bearbeiten, Freunde, Stimmung und Begegnungen.
 * Die App spricht mit dem Server-Stand-in; die Gegenüber sind eigene Schlüsselpaare direkt über HTTP.
 */
@RunWith(RobolectricTestRunner.class)
public class PeopleTest {

    /**
     * The fields below are all taken from this application.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final Store st = Store.get(app);
    /**
     * Anna's own identity, read in many assertions and used by the like-token test.
     */
    private final Identity me = Identity.get(app);

    /**
     * Ben's profile JSON carries a bio, a tag, a relationship trait, a handle and an album, and
     * each of them must show up as a text on his page.
     */
    @Test public void profileShowsPhotosFactsEncounterFriendsAlbumAndScore() throws Exception {
        Acct ben = acct("Ben", new JSONObject().put("b", "Klettert gern").put("t", new JSONArray().put("Kaffee"))
                .put("x", new JSONObject().put("r", new JSONArray().put("single"))).put("s", new JSONObject().put("i", "ben.klettert"))
                .put("al", new JSONArray().put(new JSONObject().put("i", "0a0b0c0d").put("n", "Urlaub").put("o", 0).put("c", 3))));
        // One main photo and one extra photo, so the activity ends with one entry in "extra" and a
        // loaded "fullMain".
        ben.call("PUT", "/me/photo", jpeg(64, 64));
        ben.call("PUT", "/me/photos/1", jpeg(64, 64));
        NetEngine.get(app).loadPeer(ben.id);
        // Seen ten minutes ago gives "Zuletzt gesehen", and the single encounter gives "einmal
        // begegnet". Kaffee is a tag Anna has too, so it shows as shared.
        st.touch(ben.id, System.currentTimeMillis() - 600_000, 5);
        Encounters.seen(app, ben.id, System.currentTimeMillis());
        Activity a = profile(ben.id);
        until(() -> find(a, L.t("Noch keine Bewertungen")) != null);
        until(() -> ((List<?>) field(a, "extra")).size() == 1 && field(a, "fullMain") != null);
        for (String s : new String[]{"Klettert gern", L.t("🤝 Ihr mögt beide: ") + "Kaffee", L.t("Single"), "@ben.klettert", L.t("Zuletzt gesehen "),
                L.t("Ihr seid euch einmal begegnet"), "Urlaub", L.t("Ansehen anfragen"), L.t("➕ Freund hinzufügen")})
            assertNotNull(s, find(a, s));

        // The mood lasts an hour, so the own preview is built while it is still set.
        me.setMood("froh", null, System.currentTimeMillis() + 3_600_000L);
        Activity own = Robolectric.buildActivity(ProfileActivity.class, new Intent(app, ProfileActivity.class)
                .putExtra("self", true)).setup().get();
        assertNotNull(find(own, L.t("So sehen dich andere")));
        assertNotNull(find(own, "Anna"));
        tap(find(own, L.t("✏️ Profil bearbeiten")));
        assertEquals(EditProfileActivity.class.getName(), shadowOf(own).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * The profile action bar: favourite, like with a mutual match, wave, message, then a report
     * without evidence and finally a block.
     */
    @Test public void favouriteLikeMatchWaveMessageReportAndBlock() throws Exception {
        Acct ben = acct("Ben", new JSONObject());
        NetEngine net = online();
        net.loadPeer(ben.id);
        // The like token is the first 40 hex characters, 20 bytes, of SHA-256 over a fixed prefix
        // followed by the session key from Ben's private key and Anna's public key.
        String token = Crypto.hex(Crypto.sha256(Crypto.concat(new byte[][]{"rangr-like-v1:".getBytes(UTF_8),
                Crypto.sessionKey(ben.priv, me.pub)}))).substring(0, 40);
        String likes = new JSONObject().put("on", new JSONArray().put(token)).put("off", new JSONArray()).toString();
        // Ben likes Anna first, so her like through bar slot 2 makes the match mutual.
        ben.call("POST", "/likes", likes);
        Activity a = profile(ben.id);

        tap(bar(a, 0));
        assertTrue(st.peer(ben.id).fav);

        tap(bar(a, 2));
        button(AlertDialog.BUTTON_POSITIVE);
        until(() -> Likes.mutual(app, ben.id));
        // The same request returns "m" with the mutual tokens, and Ben's token must be among them.
        assertTrue(ben.json("POST", "/likes", likes).getJSONArray("m").toString().contains(token));
        until(() -> "💘".equals(((TextView) bar(a, 2)).getText().toString()));

        tap(bar(a, 3));
        // The wave dialog's first clickable group is the first wave choice. Sending it stores an
        // action message to Ben.
        tap(first(ShadowAlertDialog.getLatestDialog(), v -> v instanceof ViewGroup && v.hasOnClickListeners()));
        assertEquals(Msg.KIND_ACTION, last(ben.id).kind);

        tap(bar(a, 4));
        Intent chat = shadowOf(a).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(ben.id, chat.getStringExtra("id"));

        // Melden ohne Nachrichten und ohne Blockieren; dann blockieren.
        blockMenu(a, L.t("🚩  Melden"));
        AlertDialog box = ShadowAlertDialog.getLatestAlertDialog();
        tap(first(box, v -> v instanceof RadioButton && L.t("Belästigung").equals(((RadioButton) v).getText().toString())));
        tap(first(box, v -> v instanceof CheckBox && ((CheckBox) v).getText().toString().equals(L.t("Danach blockieren"))));
        button(AlertDialog.BUTTON_POSITIVE);
        until(() -> L.t("Danke! Wir prüfen die Meldung.").equals(ShadowToast.getTextOfLatestToast()));
        Map<?, ?> rep = lastReport();
        assertEquals(L.t("Belästigung"), rep.get("r"));
        // No evidence box was ticked, so the report has no "m" field, and without the block box
        // Ben stays unblocked.
        assertNull(rep.get("m"));
        assertFalse(st.peer(ben.id).blocked);

        // Ben must be able to read Anna's profile (200) before the block, so that the later 404
        // shows the block reached the server.
        until(() -> status(ben.token, "GET", "/profile/" + me.id, null) == 200);
        blockMenu(a, L.t("⛔  Blockieren"));
        button(AlertDialog.BUTTON_POSITIVE);
        assertTrue(st.peer(ben.id).blocked && a.isFinishing());
        until(() -> status(ben.token, "GET", "/profile/" + me.id, null) == 404);
    }

    /**
     * The authenticity vote only appears once the chat spans three days, and a report with
     * evidence sends the last 15 messages.
     */
    @Test public void voteOnlyAfterThreeDaysOfChatAndReportCarriesLastFifteen() throws Exception {
        Acct ben = acct("Ben", new JSONObject());
        NetEngine.get(app).loadPeer(ben.id);
        long now = System.currentTimeMillis();
        // Twenty messages, alternating direction, one minute apart, starting a day ago. "Zeile 19"
        // is the newest, at now minus 86,400,000 plus 1,140,000 ms.
        for (int i = 0; i < 20; i++) st.addMsg(new Msg(ben.id, hex(), i % 2 == 0, "Zeile " + i,
                now - 86_400_000L + i * 60_000L, Msg.RECEIVED));
        Activity early = profile(ben.id);
        until(() -> find(early, L.t("  seit mindestens ")) != null);
        // A history of about one day is too short for the vote button.
        assertNull(find(early, L.t("👍  Wirkt echt")));

        // One message four days old makes the history longer than three days.
        st.addMsg(new Msg(ben.id, hex(), false, "Hallo", now - 4 * 86_400_000L, Msg.RECEIVED));
        Activity a = profile(ben.id);
        until(() -> find(a, L.t("👍  Wirkt echt")) != null);
        tap(find(a, L.t("👍  Wirkt echt")));
        until(() -> find(a, L.t("1 hält es für echt")) != null);
        assertEquals(1, ben.json("GET", "/profile/" + ben.id, null).getJSONObject("profile").getJSONObject("ec").getInt("u"));
        // A second tap takes the vote back, and the count returns to "Noch keine Bewertungen".
        tap(find(a, L.t("👍  Wirkt echt")));
        until(() -> find(a, L.t("Noch keine Bewertungen")) != null);

        blockMenu(a, L.t("🚩  Melden"));
        AlertDialog box = ShadowAlertDialog.getLatestAlertDialog();
        tap(first(box, v -> v instanceof RadioButton && ((RadioButton) v).getText().toString().equals(L.t("Spam / Werbung"))));
        tap(first(box, v -> v instanceof CheckBox && ((CheckBox) v).getText().toString().equals(L.t("Letzte Nachrichten als Beweis mitschicken"))));
        button(AlertDialog.BUTTON_POSITIVE);
        until(() -> a.isFinishing());
        List<?> m = (List<?>) lastReport().get("m");
        // Of the 21 messages only the last 15 are sent, in time order, so "Zeile 19" is the last
        // of them.
        assertEquals(15, m.size());
        assertEquals("Zeile 19", ((Map<?, ?>) m.get(14)).get("t"));
        // This report finishes the profile page and blocks Ben.
        assertTrue(st.peer(ben.id).blocked);
    }

    /**
     * Edited fields, the main photo and extra photos are saved. Extra photos go to the server as
     * soon as they are picked or deleted, and the other fields when Speichern is tapped.
     */
    @Test public void editProfileSavesFieldsMainPhotoAndExtraPhotosOnServer() throws Exception {
        anna();
        Activity a = Robolectric.buildActivity(EditProfileActivity.class, new Intent(app, EditProfileActivity.class)).setup().get();
        input(a, L.t("Wie sollen dich andere nennen?")).setText("Annika");
        input(a, L.t("Ein, zwei Sätze über dich …")).setText("Tanzt Salsa");
        // The leading @ is stored without it, as the "annika.tanzt" check at the end shows.
        input(a, L.t("deinname (ohne @)")).setText("@annika.tanzt");
        tap(find(a, L.t("Musik")));
        tap(find(a, L.t("Single")));
        tap(find(a, L.t("＋ Frage auswählen")));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        input(a, L.t("Deine Antwort")).setText("Lange frühstücken");
        // Tapping the avatar starts the image picker, and pick answers that request.
        tap(first(a, v -> v instanceof AvatarView));
        pick(a);
        until(() -> field(a, "newPhoto") != null);

        // Before any extra photo, moreBox holds one child, the add tile. After one upload it holds
        // two.
        until(() -> ((ViewGroup) field(a, "moreBox")).getChildCount() == 1);
        tap(((ViewGroup) field(a, "moreBox")).getChildAt(0));
        pick(a);
        until(() -> MorePhotos.mine(app).length() == 1 && ((ViewGroup) field(a, "moreBox")).getChildCount() == 2);
        // Extra photo 1 can be fetched without a token once the upload is done.
        assertEquals(200, status(null, "GET", "/photo/" + me.id + "?n=1", null));
        tap(((ViewGroup) field(a, "moreBox")).getChildAt(0));
        // Tapping the photo tile and confirming deletes it from the device and the server, so the
        // fetch gets 404.
        button(AlertDialog.BUTTON_POSITIVE);
        until(() -> MorePhotos.mine(app).length() == 0);
        assertEquals(404, status(null, "GET", "/photo/" + me.id + "?n=1", null));

        tap(find(a, L.t("Speichern")));
        assertTrue(a.isFinishing());
        assertEquals("Annika", me.name());
        assertEquals("Tanzt Salsa", me.bio());
        // The new tag is added after Anna's existing Kaffee.
        assertEquals(List.of("Kaffee", L.t("Musik")), me.tagList());
        assertEquals("[\"single\"]", Traits.parse(me.traits()).optJSONArray("r").toString());
        assertEquals("Lange frühstücken", new JSONArray(me.prompts()).getJSONObject(0).getString("a"));
        assertEquals("annika.tanzt", new JSONObject(me.links()).getString("i"));
        assertNotNull(me.photo());
    }

    /**
     * Accepting a request on the own friends card, sending and then withdrawing a request to Cleo,
     * and ending the friendship with Ben each reach the server.
     */
    @Test public void friendsAcceptOnOwnCardAddWithdrawAndEndOnProfiles() throws Exception {
        Acct ben = acct("Ben", new JSONObject()), cleo = acct("Cleo", new JSONObject());
        NetEngine net = NetEngine.get(app);
        net.loadPeer(ben.id);
        net.loadPeer(cleo.id);
        ben.json("POST", "/friend/" + me.id, null);
        // Tab 2 opens the Ich page, which holds the own friends card.
        Activity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra("tab", 2)).setup().get();
        tap(find(main, L.t("Was Freunde über dich sagen")));
        until(() -> find(main, L.t("Anfragen")) != null);
        assertNotNull(find(main, "Ben"));
        tap(find(main, "✅ " + L.t("Annehmen")));
        until(() -> find(main, L.f("Deine Freunde ({n})", 1)) != null);
        assertTrue(ben.json("GET", "/friends", null).getJSONArray("friends").toString().contains(me.id));

        Activity c = profile(cleo.id);
        until(() -> find(c, L.t("➕ Freund hinzufügen")) != null);
        tap(find(c, L.t("➕ Freund hinzufügen")));
        until(() -> find(c, L.t("⏳ Angefragt")) != null);
        assertTrue(cleo.json("GET", "/friends", null).getJSONArray("incoming").toString().contains(me.id));
        tap(find(c, L.t("⏳ Angefragt")));
        button(AlertDialog.BUTTON_POSITIVE);
        until(() -> find(c, L.t("➕ Freund hinzufügen")) != null);
        // Withdrawing removes the request from Cleo's incoming list.
        assertEquals(0, cleo.json("GET", "/friends", null).getJSONArray("incoming").length());

        Activity b = profile(ben.id);
        until(() -> find(b, L.t("👥 Befreundet")) != null);
        tap(find(b, L.t("👥 Befreundet")));
        button(AlertDialog.BUTTON_POSITIVE);
        until(() -> find(b, L.t("➕ Freund hinzufügen")) != null);
        assertEquals(0, ben.json("GET", "/friends", null).getJSONArray("friends").length());
    }

    /**
     * A friend's answer about Ben, a rating of Ben and an introduction of Ben to Cleo are each
     * read back from the server.
     */
    @Test public void friendAnswerRatingAndIntroductionReachTheServer() throws Exception {
        Acct ben = acct("Ben", new JSONObject()), cleo = acct("Cleo", new JSONObject());
        NetEngine net = NetEngine.get(app);
        // Each person asks Anna and Anna asks back, which makes both of them friends before any
        // profile is opened.
        for (Acct f : new Acct[]{ben, cleo}) {
            net.loadPeer(f.id);
            f.json("POST", "/friend/" + me.id, null);
            net.api("POST", "/friend/" + f.id, null);
        }
        Activity b = profile(ben.id);
        until(() -> find(b, L.t("👥 Befreundet")) != null);

        tap(find(b, Friends.tn("Über {n} erzählen", "Ben")));
        dialogInput().setText("mutig, herzlich, laut");
        button(AlertDialog.BUTTON_POSITIVE);
        until(() -> ben.json("GET", "/fq/" + ben.id, null).getJSONArray("items").length() == 1);
        JSONObject answer = ben.json("GET", "/fq/" + ben.id, null).getJSONArray("items").getJSONObject(0);
        // Author, kind key and text are joined so that one assertion checks all three.
        assertEquals(me.id + "|w3|mutig, herzlich, laut", answer.getString("a") + "|" + answer.getString("k") + "|" + answer.getString("text"));

        until(() -> find(b, "⭐ " + L.t("Bewerten")) != null);
        tap(find(b, "⭐ " + L.t("Bewerten")));
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        // The first empty star is tapped and a trait label is chosen, giving a rating count of 1.
        tap(first(rate, v -> v instanceof TextView && "☆".contentEquals(((TextView) v).getText())));
        tap(first(rate, v -> v instanceof TextView && ((TextView) v).getText().toString().contains(L.t("Zuverlässig"))));
        button(AlertDialog.BUTTON_POSITIVE);
        until(() -> ben.json("GET", "/fq/" + ben.id, null).getJSONObject("rating").getInt("n") == 1);

        until(() -> find(b, "👬 " + L.t("Verkuppeln")) != null);
        tap(find(b, "👬 " + L.t("Verkuppeln")));
        until(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing() && dialogInput() != null);
        dialogInput().setText("Beide klettern");
        button(AlertDialog.BUTTON_POSITIVE);
        until(() -> cleo.json("GET", "/intros", null).getJSONArray("intros").length() == 1);
        JSONObject intro = cleo.json("GET", "/intros", null).getJSONArray("intros").getJSONObject(0);
        // Cleo receives the introduction naming Ben as the other person, together with the note.
        assertEquals(ben.id + "|Beide klettern", intro.getString("other") + "|" + intro.getString("note"));
    }

    /**
     * The mood picked on the own preview lasts Mood.TTL and is shown there at once.
     */
    @Test public void moodPickedInOwnPreviewShowsForADay() throws Exception {
        anna();
        Activity own = Robolectric.buildActivity(ProfileActivity.class, new Intent(app, ProfileActivity.class)
                .putExtra("self", true)).setup().get();
        tap(find(own, L.t("😊 Stimmung ändern")));
        tap(first(ShadowAlertDialog.getLatestAlertDialog(),
                v -> v instanceof TextView && L.t("Gut drauf").contentEquals(((TextView) v).getText())));
        button(AlertDialog.BUTTON_POSITIVE);
        assertEquals("froh", me.mood().getString("k"));
        // The expiry must be within 60,000 ms of now plus Mood.TTL.
        assertEquals(System.currentTimeMillis() + Mood.TTL, me.mood().getLong("u"), 60_000);
        assertNotNull(find(own, "\uD83D\uDE0A " + L.t("Gut drauf")));
    }

    /**
     * Two stored encounters plus a live Bluetooth sighting make three and post a notification.
     * Turning encounter memory off then deletes them all.
     */
    @Test public void bluetoothSightingIsThirdEncounterAndNotifiesThenForgetAll() throws Exception {
        anna();
        KeyPair kp = Crypto.generate();
        byte[] pub = Crypto.rawPub(kp.getPublic());
        String ben = id(kp);
        // The profile carries Ben's public key, so his advertisement can be matched to him. Its
        // "r" is the same 4 that is passed to advertise.
        Profiles.apply(app, ben, new JSONObject().put("k", Identity.b64(pub)).put("n", "Ben").put("a", 33).put("r", 4), null);
        long now = System.currentTimeMillis();
        // Encounters two hours and one hour ago, so the sighting becomes the third.
        Encounters.seen(app, ben, now - 7_200_000L);
        Encounters.seen(app, ben, now - 3_600_000L);

        shadowOf(app).grantPermissions(Perms.core());
        BluetoothAdapter ad = bluetooth(true);
        InApp.top = null;   // App im Hintergrund (Seiten früherer Tests bleiben sonst „oben“)
        BleEngine ble = BleEngine.get(app);
        ble.start();
        until(() -> !shadowOf(ad.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        advertise(ad.getRemoteDevice("AA:BB:CC:DD:EE:01"), pub, 4, -60);
        until(() -> ble.isLive(ben));
        // Moves the main-looper clock on four seconds after the sighting, and the test then waits
        // for the count to reach 3.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        until(() -> Encounters.count(app, ben) == 3);
        ble.stop();
        // The notification is posted with tag "enc:" plus Ben's id and id 7, and its text holds
        // the count.
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification("enc:" + ben, 7);
        assertTrue(n.extras.getString(Notification.EXTRA_TEXT).contains("3"));

        Activity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra("tab", 2)).setup().get();
        tap(find(main, L.t("Sichtbarkeit und Kontakt")));
        ((ViewGroup) find(main, L.t("Begegnungen merken")).getParent().getParent()).getChildAt(1).performClick();
        button(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, Encounters.count(app, ben));
        assertTrue(Encounters.metPeers(app).isEmpty());
    }

    // ── Hilfen ──

    @After public void stopNet() throws Exception {
        // Stops the network engine and waits up to 5 seconds for each thread with the friends
        // worker's name, so friend calls from this test are done before the next one starts.
        NetEngine.get(app).stop();
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals("rangr-friends")) t.join(5000);
    }

    /** Die eigene Identität: Anna, 30, mag Kaffee. */
    private void anna() {
        // The empty string and "{}" are saved as given. Anna has one tag, Kaffee, which the
        // shared-tag and tag-list checks rely on.
        me.save("Anna", 30, "", new ArrayList<>(List.of("Kaffee")), "{}", null, false);
        me.setBirthday("1994-05-01");
    }

    /** Ein Gegenüber mit Profil p (und Anna, falls noch nicht angelegt). */
    private Acct acct(String name, JSONObject p) throws Exception {
        // Sets Anna up only while her name is empty, so further peers do not overwrite her.
        if (me.name().isEmpty()) anna();
        Acct a = new Acct();
        // Every peer is 33, was created 30 × 86,400,000 ms ago, and has "r" set to 1. The name is
        // written into the caller's JSON object.
        a.json("PUT", "/me", new JSONObject().put("profile", p.put("n", name).put("a", 33)
                .put("c", System.currentTimeMillis() - 30 * 86_400_000L).put("r", 1)));
        return a;
    }

    private Activity profile(String id) {
        // Opens the page of another person by id. idle then runs the loading work queued during
        // setup.
        Activity a = Robolectric.buildActivity(ProfileActivity.class, new Intent(app, ProfileActivity.class).putExtra("id", id)).setup().get();
        idle();
        return a;
    }

    /** Antwort des Bildwählers: ein JPEG aus dem Cache. */
    private void pick(Activity a) throws Exception {
        // The picked image is a 64 × 64 JPEG written to the cache and returned as a file Uri to
        // the last activity started for a result.
        File f = new File(app.getCacheDir(), "wahl.jpg");
        Files.write(f.toPath(), jpeg(64, 64));
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(f)));
        idle();
    }

    private void blockMenu(Activity a, String label) {
        // Slot 1 of the action bar opens the menu with report and block, and item picks the entry
        // by label.
        tap(bar(a, 1));
        item(label);
    }

    /** Die Aktionsleiste: 0 Favorit, 1 Melden/Blockieren, 2 mögen, 3 winken, 4 Nachricht. */
    private static View bar(Activity a, int i) {
        // The Nachricht label's parent is the action bar, so index i picks a slot relative to it.
        return ((ViewGroup) first(a, v -> v instanceof TextView
                && L.t("Nachricht").equals(((TextView) v).getText().toString())).getParent()).getChildAt(i);
    }

    private static Map<?, ?> lastReport() {
        // The server keeps reports in order, and the newest one is the last entry.
        List<?> all = (List<?>) server("social", "reports");
        return (Map<?, ?>) all.get(all.size() - 1);
    }
}
