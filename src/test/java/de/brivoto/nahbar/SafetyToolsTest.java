package de.brivoto.nahbar;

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
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

/** Sicherheit und Werkzeuge (J34–J41), je vom Einstieg aus, den die App selbst nimmt. */
@RunWith(RobolectricTestRunner.class)
public class SafetyToolsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Store st = Store.get(app);

    @Test public void safetyTrustedCheckinShareEmergencyAndFakeCall() throws Exception {
        String ann = peer("Ann");
        System.out.println("T44 " + System.currentTimeMillis());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        System.out.println("T45 " + System.currentTimeMillis());
        Location here = new Location(LocationManager.GPS_PROVIDER);
        System.out.println("T46 " + System.currentTimeMillis());
        here.setLatitude(52.52);
        System.out.println("T47 " + System.currentTimeMillis());
        here.setLongitude(13.40);
        System.out.println("T48 " + System.currentTimeMillis());
        here.setTime(System.currentTimeMillis());
        System.out.println("T49 " + System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(here);
        System.out.println("T50 " + System.currentTimeMillis());
        Activity a = Robolectric.buildActivity(SafetyActivity.class, new Intent(app, SafetyActivity.class)).setup().get();
        System.out.println("T51 " + System.currentTimeMillis());
        idle();
        System.out.println("T52 " + System.currentTimeMillis());
        tap(find(a, L.t("Auswählen")));
        System.out.println("T53 " + System.currentTimeMillis());
        item("Ann");
        System.out.println("T54 " + System.currentTimeMillis());
        assertEquals(ann, Safety.trusted(app));
        System.out.println("T55 " + System.currentTimeMillis());

        // Check-in: Wecker am Ende, Frage mit „+30 Min.“, nach der Nachfrist Alarm, dann Entwarnung.
        tap(find(a, L.t("Check-in starten")));
        System.out.println("T58 " + System.currentTimeMillis());
        long until = Safety.checkinUntil(app);
        System.out.println("T59 " + System.currentTimeMillis());
        assertTrue(until > System.currentTimeMillis());
        System.out.println("T60 " + System.currentTimeMillis());
        fire(Safety.ACT_DUE);
        System.out.println("T61 " + System.currentTimeMillis());
        Notification ask = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        System.out.println("T62 " + System.currentTimeMillis());
        ask.actions[1].actionIntent.send();
        System.out.println("T63 " + System.currentTimeMillis());
        idle();
        System.out.println("T64 " + System.currentTimeMillis());
        assertEquals(until + 30 * 60_000L, Safety.checkinUntil(app), 5000);
        System.out.println("T65 " + System.currentTimeMillis());
        fire(Safety.ACT_GRACE);
        System.out.println("T66 " + System.currentTimeMillis());
        assertTrue(Safety.alerted(app) && sent(ann, L.t("Bitte versuch mich zu erreichen.")));
        System.out.println("T67 " + System.currentTimeMillis());
        tap(find(a, L.t("✅ Alles gut")));
        System.out.println("T68 " + System.currentTimeMillis());
        assertTrue(Safety.checkinUntil(app) == 0 && sent(ann, L.t("✅ Entwarnung: Mir geht es gut. Danke, dass du da bist!")));
        System.out.println("T69 " + System.currentTimeMillis());

        // Live-Standort teilen: erste Position geht gleich raus, „Beenden“ sagt es ab.
        tap(find(a, L.t("+ Standort teilen")));
        System.out.println("T72 " + System.currentTimeMillis());
        item("Ann");
        System.out.println("T73 " + System.currentTimeMillis());
        item(L.t("1 Stunde"));
        System.out.println("T74 " + System.currentTimeMillis());
        assertEquals(ann, Safety.activeShares(app).get(0)[0]);
        System.out.println("T75 " + System.currentTimeMillis());
        assertTrue(st.pendingMsgs(ann).stream().anyMatch(m -> m.text.contains("\"lat\":52.52")));
        System.out.println("T76 " + System.currentTimeMillis());
        tap(find(a, L.t("Beenden")));
        System.out.println("T77 " + System.currentTimeMillis());
        assertTrue(Safety.activeShares(app).isEmpty());
        System.out.println("T78 " + System.currentTimeMillis());

        // Notfall: langes Drücken alarmiert, teilt eine Stunde und bietet 110/112 an.
        View sos = find(a, "NOTFALL");
        System.out.println("T81 " + System.currentTimeMillis());
        sos.performLongClick();
        System.out.println("T82 " + System.currentTimeMillis());
        idle();
        System.out.println("T83 " + System.currentTimeMillis());
        assertTrue(sent(ann, "maps.google.com/?q=52.52000,13.40000"));
        System.out.println("T84 " + System.currentTimeMillis());
        assertEquals(1, Safety.activeShares(app).size());
        System.out.println("T85 " + System.currentTimeMillis());
        button(AlertDialog.BUTTON_POSITIVE);
        System.out.println("T86 " + System.currentTimeMillis());
        assertEquals("tel:110", shadowOf(a).getNextStartedActivity().getDataString());
        System.out.println("T87 " + System.currentTimeMillis());

        // Rettungsanruf: der Test-Chip plant den Wecker, der Empfänger lässt den Anruf-Bildschirm klingeln.
        tap(find(a, L.t("Anruf planen")));
        System.out.println("T90 " + System.currentTimeMillis());
        tap(find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), L.t("15 Sek. (Test)")));
        System.out.println("T91 " + System.currentTimeMillis());
        ShadowAlarmManager.ScheduledAlarm call = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        System.out.println("T92 " + System.currentTimeMillis());
        call.operation.send();
        System.out.println("T93 " + System.currentTimeMillis());
        idle();
        System.out.println("T94 " + System.currentTimeMillis());
        Intent ring = shadowOf(app).getNextStartedActivity();
        System.out.println("T95 " + System.currentTimeMillis());
        assertEquals(FakeCall.Screen.class.getName(), ring.getComponent().getClassName());
        System.out.println("T96 " + System.currentTimeMillis());
        Activity screen = Robolectric.buildActivity(FakeCall.Screen.class, ring).setup().get();
        System.out.println("T97 " + System.currentTimeMillis());
        tap(desc(screen, L.t("Annehmen")));
        System.out.println("T98 " + System.currentTimeMillis());
        assertNull(desc(screen, L.t("Annehmen")));
        System.out.println("T99 " + System.currentTimeMillis());
        tap(desc(screen, L.t("Auflegen")));
        System.out.println("T100 " + System.currentTimeMillis());
        assertTrue(screen.isFinishing());
        System.out.println("T101 " + System.currentTimeMillis());
    }

    // ── Hilfen ──

    /** Ein Kontakt, wie Profiles.apply ihn ablegt. */
    private String peer(String name) throws Exception {
        byte[] pub = Crypto.rawPub(Crypto.generate().getPublic());
        String id = Crypto.hex(Crypto.nodeId(pub));
        Profiles.apply(app, id, new JSONObject().put("k", Identity.b64(pub)).put("n", name), null);
        return id;
    }

    private boolean sent(String peer, String part) {
        return st.messages(peer).stream().anyMatch(m -> m.out && m.text.contains(part));
    }

    /** Löst den geplanten Wecker mit dieser Aktion aus, wie AlarmManager es täte. */
    private void fire(String action) throws Exception {
        for (ShadowAlarmManager.ScheduledAlarm s : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms())
            if (action.equals(shadowOf(s.operation).getSavedIntent().getAction())) {
                s.operation.send();
                idle();
                return;
            }
        throw new AssertionError("kein Wecker " + action);
    }

    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    private static void until(BooleanSupplier ok) throws InterruptedException {
        for (int i = 0; i < 200 && !ok.getAsBoolean(); i++) { Thread.sleep(50); idle(); }
        assertTrue(ok.getAsBoolean());
    }

    /** Tippt den Eintrag mit diesem Text in der zuletzt gezeigten Auswahl. */
    private static void item(String label) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < d.getListView().getAdapter().getCount(); i++)
            if (String.valueOf(d.getListView().getAdapter().getItem(i)).contains(label)) {
                shadowOf(d).clickOnItem(i);
                idle();
                return;
            }
        throw new AssertionError("kein Eintrag " + label);
    }

    private static void button(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        idle();
    }

    private static TextView find(Activity a, String text) { return find(a.getWindow().getDecorView(), text); }

    private static TextView find(View root, String text) {
        TextView t = (TextView) first(root, v -> v instanceof TextView && v.isShown()
                && ((TextView) v).getText().toString().contains(text));
        assertNotNull(text, t);
        return t;
    }

    private static View desc(Activity a, String d) {
        return first(a.getWindow().getDecorView(), v -> d.contentEquals(String.valueOf(v.getContentDescription())));
    }

    private static View first(View v, Predicate<View> t) {
        if (t.test(v)) return v;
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
}
