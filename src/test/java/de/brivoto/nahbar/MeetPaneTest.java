/*
 * Exercises the Treffen and rooms tabs under Robolectric: the dates list and its search, server
 * feeds replacing the bundled dates and venues, starring a date and its notification the day
 * before, venue filters by kind, signing up for an event, and the rooms pane in normal and simple
 * mode. Most tests open EventsActivity through events(), switch sub-tabs by tapping their labels
 * and check views by their text. cache() writes a feed file into the files directory. hold()
 * stores the current time as the feed's "checked" value, so no fetch replaces the data the test
 * placed there.
 */
package de.brivoto.nahbar;

import static de.brivoto.nahbar.Kit.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Reiter Treffen und Räume: Termine, Merken, Orte, Zusage, Räume. */
@RunWith(RobolectricTestRunner.class)
public class MeetPaneTest {

    /**
     * The Robolectric application whose preferences and files directory the feeds and caches use.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void datesListBundledAndSearchNarrows() {
        // Keeps the date feed from fetching, so the list shows the bundled dates.
        hold("prides");
        Activity act = events();
        tap(exact(act, "📅 " + L.t("Termine")));
        idle();
        List<Prides.P> up = Prides.upcoming(act, null);
        assertTrue("mitgelieferte Termine", up.size() > 1);
        Prides.P first = up.get(0), other = null;
        String[] q = Prides.norm(first.city).split("\\s+");
        // Among the first 15 upcoming dates, finds one that does not match the words of the first
        // date's normalised city. The search can then show that it narrows the list.
        for (Prides.P p : up.subList(0, Math.min(15, up.size()))) if (!Prides.matches(p, q)) { other = p; break; }
        assertNotNull(other);
        assertNotNull(exact(act, first.name));
        assertNotNull(exact(act, other.name));
        // Typing the first date's city into the input keeps the first date and hides the other
        // one.
        input(act, null).setText(first.city);
        idle();
        assertNotNull(exact(act, first.name));
        assertEquals(null, exact(act, other.name));
    }

    /** Die Feeds des Servers ersetzen die mitgelieferten Termine und Orte; der nächste Abruf schickt den ETag und bekommt 304. */
    @Test
    public void feedsReplaceBundledThenAnswerNotModified() throws Exception {
        // Names of the bundled dates and ids of the bundled venues. Entries outside this set can
        // only come from the server feed.
        Set<String> shipped = new HashSet<>();
        for (Prides.P p : Prides.all(app)) shipped.add(p.name);
        for (Venues.V v : Venues.all(app)) shipped.add(v.id);
        Activity act = events();
        tap(exact(act, "📅 " + L.t("Termine")));
        until(() -> Prides.all(app).size() > 50);
        // Picks a date that is not bundled, so its appearance in the list proves the feed data is
        // shown.
        Prides.P date = Prides.upcoming(act, null).stream().filter(p -> !shipped.contains(p.name)).findFirst().get();
        until(() -> exact(act, date.name) != null);
        File cached = new File(app.getFilesDir(), "prides.json");
        // Backdates the cached file and clears "checked" to force another fetch. An unchanged
        // modification time afterwards shows the file was not rewritten.
        cached.setLastModified(1000);
        app.getSharedPreferences("prides", Context.MODE_PRIVATE).edit().putLong("checked", 0).commit();
        Prides.refresh(app, null);
        until(() -> app.getSharedPreferences("prides", Context.MODE_PRIVATE).getLong("checked", 0) > 0);
        assertEquals(1000, cached.lastModified());

        tap(exact(act, "📍 " + L.t("Orte")));
        until(() -> Venues.all(app).size() > 100);
        Venues.V bar = Venues.all(app).stream().filter(v -> "bar".equals(v.kind) && !shipped.contains(v.id)).findFirst().get();
        until(() -> exact(act, bar.name) != null);
        // got starts at 9 so the wait can tell when the callback has run; 0 is the result expected
        // for the unchanged feed.
        int[] got = {9};
        Venues.refresh(app, true, null, r -> got[0] = r);
        until(() -> got[0] != 9);
        assertEquals(0, got[0]);
    }

    @Test
    public void starredDateNotifiesTheDayBefore() throws Exception {
        String tomorrow = Prides.day(1);
        // A one-item feed with a date starting tomorrow, held so no fetch replaces it;
        // notification permission is granted so a notification can be posted.
        cache("prides.json", "{\"updated\":\"~\",\"items\":[{\"name\":\"Teststadt Pride\",\"city\":\"Teststadt\","
                + "\"cc\":\"DE\",\"start\":\"" + tomorrow + "\",\"lat\":52.5,\"lon\":13.4}]}");
        hold("prides");
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Activity act = events();
        tap(exact(act, "📅 " + L.t("Termine")));
        idle();
        tap(exact(act, "Teststadt Pride"));
        tap(exact(act, "⭐ " + L.t("Merken")));
        // The check runs directly, and a notification titled with a star and the date's name must
        // be among all those posted.
        TermNotify.check(app);
        boolean told = false;
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications())
            told |= "⭐ Teststadt Pride".equals(n.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(told);
    }

    @Test
    public void venuesFilterByKind() throws Exception {
        // One bar and one club in the same city. Bars are shown by default, and tapping Clubs
        // switches the list to clubs only.
        cache("venues.json", "{\"v\":\"~\",\"items\":["
                + "{\"id\":\"b1\",\"name\":\"Testbar\",\"kind\":\"bar\",\"city\":\"Teststadt\",\"cc\":\"DE\",\"lat\":52.5,\"lon\":13.4},"
                + "{\"id\":\"c1\",\"name\":\"Testclub\",\"kind\":\"club\",\"city\":\"Teststadt\",\"cc\":\"DE\",\"lat\":52.6,\"lon\":13.4}]}");
        hold("venues");
        Activity act = events();
        tap(exact(act, "📍 " + L.t("Orte")));
        idle();
        assertNotNull(exact(act, "Testbar"));
        assertEquals(null, exact(act, "Testclub"));
        tap(exact(act, "🪩 " + L.t("Clubs")));
        assertNotNull(exact(act, "Testclub"));
        assertEquals(null, exact(act, "Testbar"));
    }

    @Test
    public void rsvpStoresEventForTick() throws Exception {
        // Creates an event through the API that starts in ten minutes and lasts two hours. Signing
        // up stores its id under "going".
        long start = System.currentTimeMillis() + 10 * 60_000L;
        String id = NetEngine.get(app).api("POST", "/events", new org.json.JSONObject().put("title", "Testtreffen")
                .put("place", "Teststadt").put("start", start).put("end", start + 7_200_000L)).getString("id");
        Activity act = events();
        until(() -> exact(act, "🙋 " + L.t("Dabei sein")) != null);
        tap(exact(act, "🙋 " + L.t("Dabei sein")));
        until(() -> exact(act, "✓ " + L.t("Ich bin dabei")) != null);
        assertTrue(Events.prefs(app).getString("going", "").contains(id));
        // Die App ist vorn: die Erinnerung kommt als Karte in der App
        Events.tick(app);
        idle();
        assertNotNull(first(act, v -> v instanceof TextView && ((TextView) v).getText().toString().startsWith("🎉 Testtreffen")));
    }

    @Test
    public void roomsPaneOpensRoomAndSimpleModeOffersMore() {
        // The "tab" extra 5 opens the rooms pane on the main screen.
        Activity act = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("tab", 5)).setup().get();
        idle();
        drain();   // Tour und Co.
        tap(exact(act, "💬 " + L.t("Orts-Raum")));
        assertEquals(RoomActivity.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
        assertNotNull(exact(act, "🔊 " + L.t("Wer ist hier im Raum?")));

        // In simple mode the question about who is in the room is hidden, and Mehr Funktionen
        // opens a dialog listing three items.
        Simple.set(act, true);
        Activity simple = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("tab", 5)).setup().get();
        idle();
        assertEquals(null, exact(simple, "🔊 " + L.t("Wer ist hier im Raum?")));
        tap(exact(simple, "✨ " + L.t("Mehr Funktionen")));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        assertEquals(3, d.getListView().getAdapter().getCount());
    }

    // ── Hilfen ──

    private Activity events() {
        // Builds EventsActivity, then idles the main looper so posted work has run before any
        // lookup.
        Activity act = Robolectric.buildActivity(EventsActivity.class).setup().get();
        idle();
        return act;
    }

    /** Kein Abruf des Feeds in den nächsten zehn Minuten: die Daten im Test bleiben stehen. */
    private void hold(String prefs) {
        app.getSharedPreferences(prefs, Context.MODE_PRIVATE).edit().putLong("checked", System.currentTimeMillis()).commit();
    }

    private void cache(String name, String json) throws Exception {
        // Overwrites the named cache file with the JSON in UTF-8; the feed code reads this file as
        // its current data.
        Files.write(new File(app.getFilesDir(), name).toPath(), json.getBytes(StandardCharsets.UTF_8));
    }
}
