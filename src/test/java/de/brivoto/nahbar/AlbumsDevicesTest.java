package de.brivoto.nahbar;

import static java.nio.charset.StandardCharsets.UTF_8;
import static de.brivoto.nahbar.Kit.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

/** Alben (J17), eigene Geräte (J19) und Konto-Übernahme (J20), gestartet wie aus der App, gegen den Server-Stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AlbumsDevicesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After public void stopNet() { NetEngine.get(app).stop(); }

    /** J17: anlegen, umbenennen, Fotos dazu, ordnen, entfernen; offen auf den Server, geschlossen wieder weg; löschen. */
    @Test public void ownAlbumIsFilledOpenedOnServerClosedAndDeleted() throws Exception {
        NetEngine net = online();
        String me = Identity.get(app).id;
        Activity a = Robolectric.buildActivity(AlbumActivity.class, new Intent(app, AlbumActivity.class)).setup().get();
        tap(find(a, L.t("Neues Album")));
        name("Urlaub");
        String id = Album.albums(app).get(0).optString("i");
        tap(find(a, L.t("Name ändern")));
        name("Sommer");
        assertEquals("Sommer", Album.name(Album.album(app, id)));
        tap(find(a, L.t("＋ Foto hinzufügen (")));
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        ClipData cd = ClipData.newRawUri("", jpeg(1));
        cd.addItem(new ClipData.Item(jpeg(2)));
        cd.addItem(new ClipData.Item(jpeg(3)));
        Intent got = new Intent();
        got.setClipData(cd);
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, got);
        until(() -> Album.count(Album.album(app, id)) == 3);
        List<String> p = pids(id);
        tap(cells(a).get(0));
        item("→ " + L.t("Nach hinten"));
        tap(cells(a).get(2));
        item(L.t("Entfernen"));
        button(AlertDialog.BUTTON_POSITIVE);
        assertEquals(List.of(p.get(1), p.get(0)), pids(id));

        ((Switch) first(a, v -> v instanceof Switch)).setChecked(true);
        button(AlertDialog.BUTTON_POSITIVE);
        until(() -> onServer(net, id) == 2);
        assertEquals(200, status(null, "GET", "/photo/" + me + "?a=" + id + "&n=2", null));
        ((Switch) first(a, v -> v instanceof Switch)).setChecked(false);
        button(AlertDialog.BUTTON_POSITIVE);
        until(() -> onServer(net, id) == 0);
        assertEquals(404, status(null, "GET", "/photo/" + me + "?a=" + id + "&n=2", null));
        tap(find(a, L.t("Album löschen")));
        button(AlertDialog.BUTTON_POSITIVE);
        assertTrue(Album.albums(app).isEmpty());
    }

    /** J17: Anfrage übers Glöckchen freigeben (decideDialog → grant), Quittung zählt; eine andere ablehnen. */
    @Test public void viewRequestIsGrantedFromBellViewCountedOtherDeclined() throws Exception {
        onboard();
        String pia = peer("Pia"), quinn = peer("Quinn");
        String id = Album.create(app, "Privat").optString("i");
        Album.addPhoto(app, id, jpegBytes(1));
        Album.addPhoto(app, id, jpegBytes(2));
        Album.onIncoming(app, pia, hex(), "{\"t\":\"alb-rq\",\"a\":\"" + id + "\"}");
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(desc(main, L.t("Hinweise")));
        tap(find(find(ShadowAlertDialog.getLatestAlertDialog(), "Pia").getParent(), L.t("Öffnen")));
        item(L.t("Freigeben") + " · " + Album.TTL_NAMES[1]);
        until(() -> Album.sharedWith(app, pia).contains(id));
        assertTrue(pending(pia).contains("\"t\":\"alb-ok\"") && !Hints.all(app).toString().contains("albrq-" + pia));
        String uid = Album.share(app, id, pia).getJSONArray("u").getString(0);
        Album.onIncoming(app, pia, hex(), "{\"t\":\"alb-v\",\"a\":\"" + id + "\",\"u\":[\"" + uid + "\"]}");
        assertEquals(List.of("Pia"), Album.viewersOf(app, id, pids(id).get(0)));
        assertTrue(Hints.all(app).toString().contains("albv-" + pia + id));

        Album.onIncoming(app, quinn, hex(), "{\"t\":\"alb-rq\",\"a\":\"" + id + "\"}");
        Album.decideDialog(main, quinn, id);
        item(L.t("Ablehnen"));
        assertTrue(pending(quinn).contains("\"t\":\"alb-no\"") && Album.pendingRequests(app, quinn).isEmpty());
    }

    /** J17: im Profil eines Kontakts das offene Album vom Server blättern, das geschlossene anfragen, nach Freigabe ansehen (Quittung). */
    @Test public void peerAlbumsBrowsedOpenAndAfterGrant() throws Exception {
        onboard();
        Acct ben = ben("[{\"i\":\"0badcafe\",\"n\":\"Strand\",\"o\":1,\"c\":1},{\"i\":\"5ec12e70\",\"n\":\"Nah\",\"o\":0,\"c\":1}]");
        ben.call("PUT", "/me/albums/0badcafe/1", jpegBytes(4));
        NetEngine.get(app).loadPeer(ben.id);
        Activity prof = Robolectric.buildActivity(ProfileActivity.class, new Intent(app, ProfileActivity.class)
                .putExtra(ProfileActivity.EXTRA_ID, ben.id)).setup().get();
        tap(find(prof, "Strand"));
        Activity open = next(prof);
        until(() -> ((ImageView) first(open, v -> v instanceof ImageView i && i.getScaleType() == ImageView.ScaleType.FIT_CENTER))
                .getDrawable() != null);
        assertNotNull(find(open, "1 / 1"));

        tap(find(prof, "Nah"));
        assertTrue(pending(ben.id).contains("\"t\":\"alb-rq\""));
        // Bens Freigabe kommt an, wie Inbox sie ablegt: die geheime Kopie, dann das Steuerpaket.
        Msg m = Msg.image(ben.id, hex(), false, Vault.save(app, jpegBytes(5)), System.currentTimeMillis(), Msg.RECEIVED);
        m.ttl = 3600;
        Store.get(app).addMsg(m);
        Album.onIncoming(app, ben.id, hex(), new JSONObject().put("t", "alb-ok").put("a", "5ec12e70").put("n", "Nah")
                .put("until", System.currentTimeMillis() + 3_600_000L).put("u", new JSONArray().put(m.uid)).toString());
        idle();
        tap(find(prof, "Nah"));
        assertNotNull(find(next(prof), "1 / 1"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(pending(ben.id).contains("\"t\":\"alb-v\""));
    }

    /** J19: Gerätekarte listet, wählt das Standort-Gerät, meldet eins ab; Nachrichten und Stand gehen ans Tablet; Briefkasten. */
    @Test public void devicesCardLocatesLogsOutMirrorsAndTurnsMailbox() throws Exception {
        onboard();
        Identity me = Identity.get(app);
        Acct tab = new Acct(me.priv, me.pub, "00000000000000b2", "Tablet");
        Acct old = new Acct(me.priv, me.pub, "00000000000000c3", "Altes Handy");
        Acct ben = ben("[]");
        Store.get(app).setFav(NetEngine.get(app).loadPeer(ben.id).id, true);
        online();
        Activity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)
                .putExtra(MainActivity.EXTRA_TAB, 2).putExtra(MainActivity.EXTRA_ME, "app")).setup().get();
        until(() -> find(main, "Altes Handy") != null);

        tap(find(main, L.t("Standort kommt von")));
        item("Tablet");
        until(() -> tab.dev.equals(Devices.locDev(app)));
        assertEquals(tab.dev, new JSONObject(tab.call("GET", "/devices", null)).getString("loc"));
        tap(find(find(main, "Altes Handy").getParent().getParent(), L.t("Abmelden")));
        button(AlertDialog.BUTTON_POSITIVE);
        until(() -> status(old.token, "GET", "/devices", null) == 401);

        BleEngine.get(app).send(ben.id, "Hallo Ben");
        ben.send("Hallo Anna");
        // Beim Tablet: gespiegelt Eingang (1), Ausgang (2) und Stand (3) mit dem Favoriten.
        Set<Integer> subs = new HashSet<>();
        long ack = 0;
        for (int i = 0; i < 15 && subs.size() < 3; i++) {
            JSONArray msgs = new JSONObject(tab.call("GET", "/inbox?wait=2&ack=" + ack, null)).getJSONArray("msgs");
            for (int k = 0; k < msgs.length(); k++) {
                ack = msgs.getJSONObject(k).getLong("id");
                byte[] pkt = Identity.unb64(msgs.getJSONObject(k).getString("p"));
                if (pkt[1] != 20) continue;
                byte[] in = Crypto.open(Crypto.sessionKey(me.priv, me.pub), Proto.aad(me.id), pkt, 67, pkt.length - 67);
                subs.add((int) in[8]);
                if (in[8] == 3) assertTrue(new String(in, 17, in.length - 17, UTF_8).contains(ben.id));
            }
        }
        assertEquals(Set.of(1, 2, 3), subs);

        tap(find(main, L.t("Dieses Gerät als Briefkasten")));
        button(AlertDialog.BUTTON_POSITIVE);
        assertEquals(MailboxActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        until(() -> tab.call("GET", "/devices", null).contains("\"mb\":1"));
        assertNotNull(find(Robolectric.buildActivity(MailboxActivity.class).setup().get(), "Tablet"));
    }

    /** J20: altes Gerät legt das versiegelte Paket ab; nach dem Löschen aller Daten übernimmt das "neue" Gerät mit dem Code. */
    @Test public void accountMovesToNewDeviceThroughSealedSlot() throws Exception {
        onboard();
        Acct ben = ben("[]");
        NetEngine net = online();
        String oldId = Identity.get(app).id, blocked = hex();
        Store.get(app).setFav(net.loadPeer(ben.id).id, true);
        Store.get(app).setBlocked(blocked, true);
        Activity add = Robolectric.buildActivity(PairActivity.class, new Intent(app, PairActivity.class)
                .putExtra(PairActivity.EXTRA_MODE, PairActivity.MODE_ADD)).setup().get();
        Predicate<View> isCode = v -> v instanceof TextView t && t.getText().toString().matches("[0-9A-Z]{4}( [0-9A-Z]{4}){4}");
        until(() -> first(add, isCode) != null);
        String code = Pair.clean(((TextView) first(add, isCode)).getText().toString()), slot = Pair.id(code);
        assertNotNull(net.getBackup(slot));

        Shred.now(app);
        assertNotEquals(oldId, Identity.get(app).id);
        Activity fresh = Robolectric.buildActivity(EditProfileActivity.class, new Intent(app, EditProfileActivity.class)
                .putExtra("first", true)).setup().get();
        tap(find(fresh, L.t("Konto von anderem Gerät übernehmen")));
        Activity join = next(fresh);
        ((EditText) first(join, v -> v instanceof EditText)).setText(Pair.pretty(code));
        tap(find(join, L.t("Übernehmen")));
        until(() -> ShadowProcess.wasKilled(Process.myPid()));
        Identity me = Identity.get(app);
        assertTrue(me.id.equals(oldId) && me.onboarded() && "Anna".equals(me.name()));
        assertTrue(Store.get(app).peer(ben.id).fav && Store.get(app).peer(ben.id).pub != null && Store.get(app).peer(blocked).blocked);
        assertNull(net.getBackup(slot));
        assertEquals(2, NetEngine.get(app).devicesNow().getJSONArray("items").length());
    }

    // ── Hilfen ──

    private void onboard() {
        anna();
        TourActivity.markSeen(app);
    }

    /** Ben, ein anderes Konto, mit dieser Albenliste im Profil. */
    private static Acct ben(String albums) throws Exception { return Acct.other("Ben", new JSONObject().put("al", new JSONArray(albums))); }

    /** Fotos des Albums auf dem Server: jede Antwort auf /me/albums nennt, was er hält. */
    private static int onServer(NetEngine net, String id) throws Exception {
        JSONArray al = net.albumDel("00000000", 1);
        for (int i = 0; i < al.length(); i++)
            if (id.equals(al.getJSONObject(i).getString("i"))) return al.getJSONObject(i).getJSONArray("ph").length();
        return 0;
    }

    private List<String> pids(String id) {
        List<String> l = new ArrayList<>();
        JSONArray f = Album.fotos(Album.album(app, id));
        for (int i = 0; i < f.length(); i++) l.add(f.optJSONObject(i).optString("p"));
        return l;
    }

    private static List<View> cells(Activity a) {
        return all(a, v -> v instanceof ImageView i && i.getScaleType() == ImageView.ScaleType.CENTER_CROP);
    }

    private String pending(String peer) {
        StringBuilder s = new StringBuilder();
        for (Msg m : Store.get(app).pendingMsgs(peer)) s.append(m.text);
        return s.toString();
    }

    private Uri jpeg(int n) throws Exception {
        File f = new File(app.getCacheDir(), n + ".jpg");
        Files.write(f.toPath(), jpegBytes(n));
        return Uri.fromFile(f);
    }

    private static byte[] jpegBytes(int n) throws Exception {
        BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        img.setRGB(0, 0, n);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", o);
        return o.toByteArray();
    }

    /** Die zuletzt gestartete Seite, aufgebaut. */
    private static Activity next(Activity from) throws Exception {
        Intent i = shadowOf(from).getNextStartedActivity();
        Activity a = Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i).setup().get();
        idle();
        return a;
    }

    private static void name(String n) {
        dialogInput().setText(n);
        button(AlertDialog.BUTTON_POSITIVE);
    }
}
