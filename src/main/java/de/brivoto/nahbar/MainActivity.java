package de.brivoto.nahbar;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;

/**
 * Main screen with six stacked pages selected by tab. As the Bus.L listener, changed() runs only
 * between onResume and onPause, because registration is tied to those two callbacks.
 */
public class MainActivity extends Activity implements Bus.L {

    private static final int REQ_PERM = 1;
    private static final int REQ_ONBOARD = 2;
    private static final int REQ_BT = 3;
    private static final int REQ_LOCK = 4;
    private static final int REQ_LOCK_VAULT = 5;
    private static final int REQ_TOUR = 6;
    static final String LAF_URL = "https://app-finder.example";

    static final String EXTRA_TAB = "tab";
    static final String EXTRA_ME = "me_sec";

    private Store store;
    private BleEngine eng;

    private LinearLayout banner;
    private TextView bannerText, bannerBtn, visPill, chatBadge, bellBadge, emptyTitle, chipVer;
    private TextView chipAll, chipFav, chipNew, chipMet, chipFilter;
    private TextView status, visBadge;
    private int nearView;
    private boolean newOnly, verOnly, metOnly, favOnly;
    private Runnable bannerAction;
    private ListView chatList;
    private GridView grid;
    private View nearbyEmpty, chatsEmpty;
    private TextView emptyText;

    private final View[] pages = new View[6];
    private MeetPane meetPane;
    private MeetPane roomsPane;
    private final FrameLayout[] navBoxes = new FrameLayout[6];
    private final List<TextView[]> meetSegs = new ArrayList<>();
    private final ImageView[] navIcons = new ImageView[6];
    private final TextView[] navLabels = new TextView[6];
    private final NearbyAdapter nearby = new NearbyAdapter();
    private final ChatsAdapter chats = new ChatsAdapter();
    private int tab;

    private Dialog peekDlg;
    private boolean showArchive;
    private TextView archRow, archHeadText;
    private LinearLayout meBox, visBox;
    private boolean askedPerms, askedLoc;
    private String meSec = "";

    private int dp(float f) {
        return Ui.dp(this, f);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Mailbox mode hands over and finishes before store and eng are set. The early return
        // keeps changed() and the other methods from running on null fields.
        if (Mailbox.on(this)) { // Postfach-Modus: nur der Postkasten
            startActivity(new Intent(this, MailboxActivity.class)); finish(); return;
        }
        Crashes.step("Start: Profil und Speicher");
        Identity.get(this).refreshAge();
        store = Store.get(this);
        eng = BleEngine.get(this);

        Crashes.step("Start: Oberfläche bauen");
        setContentView(build());
        Crashes.step("Start: Oberfläche steht");
        // A revoked or deleted account gets its dialog first. The tour and profile flow then
        // starts only when the dialog closes, and the tour is allowed even when the instance is
        // being restored.
        String notice = Shred.takeNotice(this);
        if ("revoked".equals(notice)) {
            new AlertDialog.Builder(this).setTitle(L.t("Abgemeldet"))
                    .setMessage(L.t("Dieses Gerät wurde von deinem Konto abgemeldet. Die Daten auf diesem Gerät sind gelöscht."))
                    .setPositiveButton("OK", null)
                    .setOnDismissListener(d -> firstRun(true)).show();
        } else if ("gone".equals(notice)) {
            new AlertDialog.Builder(this)
                    .setMessage(L.t("Dieses Konto wurde gelöscht."))
                    .setPositiveButton("OK", null)
                    .setOnDismissListener(d -> firstRun(true)).show();
        } else {
            // The tour is started only on a fresh launch, so recreating the activity does not push
            // it a second time.
            firstRun(bundle == null);
        }

        // meSec changes only when the extra is present; otherwise it keeps its empty default.
        if (getIntent().hasExtra(EXTRA_ME)) meSec = getIntent().getStringExtra(EXTRA_ME);
        int startTab = getIntent().getIntExtra(EXTRA_TAB, 0);
        selectTab(startTab);
        googleReturn(getIntent());

        // Pairing and share intents are handled only on a fresh launch, so recreate() does not
        // replay them. Share.open runs only when Pair.handle did not take the intent.
        if (bundle == null && !Pair.handle(this, getIntent())) {
            Share.open(this, getIntent());
        }

    }


    /**
     * Order matters: the tour comes first. If the tour is unseen and not allowed, nothing starts
     * here; profile creation then follows from the REQ_TOUR result instead.
     */
    private void firstRun(boolean allowTour) {
        // Erst die Tour, danach das Anlegen des Profils.
        if (!TourActivity.seen(this)) { if (allowTour) startActivityForResult(new Intent(this, TourActivity.class), REQ_TOUR); }
        else if (!Identity.get(this).onboarded()) {
            startActivityForResult(new Intent(this, EditProfileActivity.class)
                    .putExtra("first", true), REQ_ONBOARD);
        }
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Later calls to getIntent(), including after recreate(), see this intent instead of the
        // launch intent.
        setIntent(intent);
        if (intent.hasExtra(EXTRA_ME)) meSec = intent.getStringExtra(EXTRA_ME);
        // Unlike onCreate, a missing extra leaves the current tab alone rather than falling back
        // to tab 0.
        if (intent.hasExtra(EXTRA_TAB)) selectTab(intent.getIntExtra(EXTRA_TAB, 0));
        googleReturn(intent);
        if (!Pair.handle(this, intent)) Share.open(this, intent);
    }

    /** Google-Anmeldung: Rücksprung aus dem Browser über strangr://google. */
    private void googleReturn(Intent i) {
        Uri u = i == null ? null : i.getData();
        if (u == null || !"strangr".equals(u.getScheme())
                || !"google".equals(u.getHost())) return;
        // The data is cleared so the same return is not processed again when this intent is read
        // later.
        i.setData(null);
        String err = u.getQueryParameter("err");
        if (err != null) {
            // Only taken, unverified, cancel and expired get their own message; any other err
            // value gets the generic one.
            Ui.toast(this, L.t("taken".equals(err)
                    ? "Dieses Google-Konto ist schon mit einem anderen Rangr-Profil verknüpft."
                    : "unverified".equals(err)
                    ? "Die E-Mail-Adresse dieses Google-Kontos ist nicht bestätigt."
                    : "cancel".equals(err) ? "Google-Anmeldung abgebrochen."
                    : "expired".equals(err)
                    ? "Die Anmeldung hat zu lange gedauert – bitte noch mal versuchen."
                    : "Google-Anmeldung hat nicht geklappt. Bitte später noch mal versuchen."));
            return;
        }
        // The page switches before the check finishes, so the refreshMe() call that follows
        // updates the visible page.
        selectTab(2);
        new Thread(() -> {
            String e = null;
            // Any exception counts the same as a null result: the link is reported as not checked.
            try { e = NetEngine.get(this).googleRefresh(); } catch (Exception ignored) { }
            // This is an effectively final copy for the UI-thread lambda; fine and u below serve
            // the same purpose.
            String email = e;
            runOnUiThread(() -> {
                Ui.toast(this, L.t(email != null
                        ? "Mit Google bestätigt ✓"
                        : "Google-Verknüpfung konnte nicht geprüft werden"));
                refreshMe();
            });
        }, "rangr-google").start();
    }

    /** Google-Verknüpfung herstellen oder, wenn schon vorhanden, trennen. */
    private void googleClick() {
        NetEngine net = NetEngine.get(this);
        String email = net.googleEmail();
        // A non-null email means an account is already linked, so the tap offers to unlink it
        // instead of starting a new link.
        if (email != null) {
            new AlertDialog.Builder(this).setTitle(L.t("Google-Verknüpfung trennen?"))
                    .setMessage(L.t("Verknüpft mit ") + email
                            + L.t(". Nach dem Trennen verschwindet das Häkchen „mit Google bestätigt“ ")
                            + L.t("an deinem Profil, und wir löschen die gespeicherte Google-Kennung und E-Mail-Adresse."))
                    .setPositiveButton(L.t("Trennen"), (d, w) -> new Thread(() -> {
                        boolean ok = false;
                        try { net.googleUnlink(); ok = true; } catch (Exception ignored) { }
                        boolean fine = ok;
                        runOnUiThread(() -> {
                            Ui.toast(this, L.t(fine
                                    ? "Google-Verknüpfung getrennt"
                                    : "Server nicht erreichbar – bitte später noch mal"));
                            refreshMe();
                        });
                    }, "rangr-google").start())
                    .setNegativeButton(L.t("Abbrechen"), null).show();
            return;
        }
        new AlertDialog.Builder(this).setTitle(L.t("Mit Google bestätigen"))
                .setMessage(L.t("Du meldest dich im Browser bei Google an. Rangr bekommt dann deine Google-Kennung (nur als ")
                        + L.t("Hashwert gespeichert), deine E-Mail-Adresse und deinen Vornamen. Andere sehen nur das Häkchen ")
                        + L.t("„mit Google bestätigt“ – nie deine E-Mail. Trennen geht jederzeit."))
                .setPositiveButton(L.t("Weiter zu Google"), (d, w) -> new Thread(() -> {
                    String url = null;
                    try { url = net.googleBegin(); } catch (Exception ignored) { }
                    String u = url;
                    runOnUiThread(() -> {
                        // With no URL from the server the browser is not opened, and only the
                        // toast appears.
                        if (u == null) {
                            Ui.toast(this, L.t("Server nicht erreichbar – bitte später noch mal"));
                        } else openUrl(u);
                    });
                }, "rangr-google").start())
                .setNegativeButton(L.t("Abbrechen"), null).show();
    }

    /** Unterstützen: freiwilliger Betrag über Ko-fi. */
    private void supportDialog() {
        new AlertDialog.Builder(this).setTitle("☕ " + L.t("Unterstützen"))
                .setMessage(L.t("Rangr ist kostenlos und ohne Werbung. Wenn dir die App gefällt, "
                        + "kannst du die Entwicklung freiwillig mit einem Betrag deiner Wahl unterstützen. Du bekommst "
                        + "dafür nichts extra, alle Funktionen bleiben für alle frei. Die Zahlung läuft über Ko-fi. "
                        + "Das ist keine steuerlich absetzbare Spende."))
                .setPositiveButton(L.t("Zu Ko-fi"),
                        (d, w) -> openUrl("https://app-support.example/unterstuetzen"))
                .setNegativeButton(L.t("Abbrechen"), null).show();
    }



    /** LocalAppFinder einmalig empfehlen. */
    private void lafHintOnce() {
        SharedPreferences p = getSharedPreferences("app", MODE_PRIVATE);
        // The flag is written before the dialog shows, so the hint appears at most once even if
        // the dialog is dismissed or the activity dies. Hints.add keeps it reachable from the
        // bell.
        if (p.getBoolean("laf_hint", false)) return;
        p.edit().putBoolean("laf_hint", true).apply();
        String msg = "LocalAppFinder. " + L.t("Zeigt dir, welche Apps man in einem Land oder einer Stadt nutzt.");
        Hints.add(this, "laf", "🧳 " + L.t("Auch von uns"), msg, LAF_URL);
        new AlertDialog.Builder(this)
                .setTitle("🧳 " + L.t("Auch von uns"))
                .setMessage(msg)
                .setPositiveButton(L.t("Ansehen"), (d, w) -> openUrl(LAF_URL))
                .setNegativeButton(L.t("Später"), null).show();
    }

    private void openUrl(String url) { Links.view(this, url); }

    @Override
    protected void onResume() {
        super.onResume();
        Crashes.step("Hauptseite: fortsetzen");
        Bus.add(this);
        // Only the visible page is refreshed; the other pages refresh when their tab is selected.
        if (tab == 2) refreshMe();
        if (tab == 4) meetPane.refresh();
        if (tab == 5) roomsPane.refresh();
        // These tasks run on Vault.IO with the application context, so the work does not hold on
        // to this activity.
        if (History.pending(this))
            Vault.IO.execute(() -> History.askAll(getApplicationContext()));
        Vault.IO.execute(() -> Addons.builtin(getApplicationContext()));
        Addons.scan(this);
        changed();
        ensureRunning();
        if (Identity.get(this).online() && Identity.get(this).onboarded()) {
            // Exceptions from either refresh are swallowed, but Likes.sync still runs after a
            // failure.
            Vault.IO.execute(() -> { try { NetEngine.get(this).verifyRefresh(); NetEngine.get(this).handleRefresh(); } catch (Exception ignored) { } Likes.sync(this); });
        }
        Updater.check(this);
        Crashes.check(this);
        checkVisitors();
        if (tab == 3) refreshVisitors();
        BackupRunner.maybeAsk(this);
        Vault.IO.execute(() -> Hints.whatsNew(getApplicationContext()));
        Crashes.step("Hauptseite: fortgesetzt");
    }

    @Override
    protected void onPause() { super.onPause(); Bus.remove(this); }

    /**
     * The nearby and chat lists rebuild only while their tab is visible. The chat badge always
     * counts every unread message, and values above 99 are capped, so 150 shows as "99+".
     */
    @Override
    public void changed() {
        refreshHeader();
        refreshBell();
        refreshBanner();
        if (tab == 0) refreshNearby();
        if (tab == 1) refreshChats();
        int unread = store.totalUnread();
        chatBadge.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
        chatBadge.setText(unread > 99 ? "99+" : String.valueOf(unread));
    }

    /** Startet den Hintergrunddienst, sobald Profil und Erst-Tour bestehen und Rechte gegeben sind. */
    private void ensureRunning() {
        Crashes.step("Start: Rechte/Dienst prüfen");
        // Nothing starts before both the profile and the tour exist. The REQ_ONBOARD result and
        // the permission result call this method again.
        if (!Identity.get(this).onboarded() || !TourActivity.seen(this)) return;
        if (!Perms.ok(this) && !askedPerms) {
            // The flag lives only as long as this instance. After a refusal, later calls fall
            // through to the check below instead of asking again.
            askedPerms = true; // nur einmal nachfragen
            Crashes.step("Start: Rechte erfragt");
            requestPermissions(Perms.request(), REQ_PERM);
            return;
        }
        // Online mode alone is enough to start the service; with neither permissions nor online
        // mode, nothing starts.
        if (Perms.ok(this) || Identity.get(this).online()) {
            NearbyService.start(this);
            Keep.maybeAsk(this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] results) {
        super.onRequestPermissionsResult(code, perms, results);
        if (code == 41) { CalSync.permResult(this, results, meetPane::refresh); return; }
        if (code == 4711) {
            // When the permission is refused, WLAN direct is switched off again, so the setting
            // never stays on without the permission.
            if (!WifiMesh.permitted(this)) {
                WifiMesh.setSwitchedOn(this, false);
                Ui.toast(this, L.t("Ohne die Erlaubnis für Geräte in der Nähe geht WLAN direkt nicht."));
                changed();
            } else Ui.toast(this, L.t("Gespeichert"));
            return;
        }
        if (code == 4711) {
            if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) RoomScan.start(this);
            else Ui.toast(this, L.t("Ohne Mikrofon geht es nicht."));
            return;
        }
        // Every other code, including REQ_PERM, ends up here.
        NetEngine.get(this).locationPermChanged();
        ensureRunning();
        changed();
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // After a PIN is set, the activity is recreated. For the vault path, VaultActivity is
        // started first.
        if ((req == REQ_LOCK || req == REQ_LOCK_VAULT) && res == RESULT_OK) {
            // PIN gesetzt: bei vorhandenem Sensor zusätzlich Fingerabdruck anbieten.
            Runnable next = () -> {
                if (req == REQ_LOCK_VAULT) startActivity(new Intent(this, VaultActivity.class));
                recreate();
            };
            if (Lock.bioAvailable(this)) {
                new AlertDialog.Builder(this).setTitle(L.t("Auch mit Fingerabdruck?"))
                        .setMessage(L.t("Du kannst Rangr zusätzlich mit deinem Fingerabdruck entsperren. Die PIN geht immer."))
                        .setPositiveButton("Ja", (d, w) -> { Lock.setBio(this, true); next.run(); })
                        .setNegativeButton(L.t("Nur PIN"), (d, w) -> next.run())
                        .setCancelable(false).show();
            } else next.run();
            return;
        }
        if (req == REQ_TOUR) {
            // Nach der Tour geht es mit dem Profil weiter, falls noch keins da ist.
            if (!Identity.get(this).onboarded())
                startActivityForResult(new Intent(this, EditProfileActivity.class)
                        .putExtra("first", true), REQ_ONBOARD);
            return;
        }
        if (req == REQ_ONBOARD) {
            // Leaving first-time profile creation without finishing it closes this screen.
            if (!Identity.get(this).onboarded()) { finish(); return; } // Profil verlassen → Abbruch
            else ensureRunning();
        }
        changed();
    }

    private View build() {
        LinearLayout page = Ui.column(this);
        page.setBackgroundColor(Ui.BG);

        // Kopf: Marke + Sichtbarkeitstaste
        LinearLayout header = Ui.column(this);
        header.setPadding(dp(18), dp(10), dp(14), dp(4));
        LinearLayout row = Ui.row(this);
        row.addView(Ui.logo(this, 30));
        TextView brand = Ui.text(this, "Strangr", 26, Ui.TEXT, Ui.BOLD);
        brand.setPadding(dp(8), 0, 0, 0); brand.setLetterSpacing(-0.02f);
        row.addView(brand);
        // The weighted spacer pushes the bell and the visibility pill to the end of the row.
        row.addView(new View(this), Ui.lp(0, 1, 1.0F));
        // Glocke → Hinweise
        FrameLayout bell = new FrameLayout(this);
        bell.setBackground(Ui.ripple(null));
        bell.setContentDescription(L.t("Hinweise"));
        TextView bellIcon = Ui.text(this, "🔔", 19, Ui.TEXT, Ui.REGULAR);
        bellIcon.setGravity(Gravity.CENTER);
        bell.addView(bellIcon, new FrameLayout.LayoutParams(dp(40), dp(40), Gravity.CENTER));
        bellBadge = Ui.text(this, "", 10, Ui.BG, Ui.BOLD);
        bellBadge.setGravity(Gravity.CENTER); bellBadge.setMinWidth(dp(17));
        bellBadge.setPadding(dp(4), 0, dp(4), 0);
        bellBadge.setBackground(Ui.rounded(Ui.PETROL_LIGHT, dp(9)));
        bellBadge.setVisibility(View.GONE);
        // The badge sits in the top end corner, over the bell icon.
        bell.addView(bellBadge, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(17), Gravity.END | Gravity.TOP));
        bell.setOnClickListener(v -> { Hints.show(this); refreshBell(); });
        row.addView(bell, Ui.margins(new LinearLayout.LayoutParams(dp(44), dp(40)), 0, 0, dp(6), 0));
        visPill = Ui.text(this, "", 13, Ui.TEXT, Ui.MEDIUM);
        visPill.setPadding(dp(12), dp(7), dp(14), dp(7));
        visPill.setOnClickListener(v -> toggleVisible());
        row.addView(visPill);
        header.addView(row);
        status = Ui.text(this, "", 13, Ui.TEXT2, Ui.REGULAR);
        status.setPadding(dp(2), dp(4), 0, 0);
        header.addView(status);
        page.addView(header);

        // Banner
        banner = Ui.row(this);
        banner.setPadding(dp(16), dp(12), dp(10), dp(12));
        banner.setBackground(Ui.stroked(Ui.alpha(Ui.PETROL, 0x26),
                Ui.alpha(Ui.PETROL, 0x66), dp(1), dp(16)));
        bannerText = Ui.text(this, "", 14, Ui.TEXT, Ui.REGULAR);
        banner.addView(bannerText, Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0F));
        bannerBtn = Ui.text(this, "", 14, Ui.PETROL_LIGHT, Ui.BOLD);
        bannerBtn.setPadding(dp(12), dp(8), dp(12), dp(8));
        bannerBtn.setBackground(Ui.ripple(Ui.rounded(0, dp(12))));
        // bannerAction may be null, and a tap then does nothing.
        bannerBtn.setOnClickListener(v -> { if (bannerAction != null) bannerAction.run(); });
        banner.addView(bannerBtn);
        page.addView(banner, Ui.margins(Ui.lp(-1, -2), dp(14), dp(8), dp(14), dp(4)));

        // Seiten
        FrameLayout body = new FrameLayout(this);
        // Array indices are the tab numbers used by selectTab, onResume and changed(): 0 nearby, 1
        // chats, 2 me, 3 visitors, 4 meet, 5 rooms.
        pages[0] = buildNearby();
        pages[1] = buildChats();
        pages[2] = buildMe();
        pages[3] = buildVisitors();
        meetPane = new MeetPane(this, true); pages[4] = withMeetSwitch(meetPane.view());
        roomsPane = new MeetPane(this, true, true); pages[5] = withMeetSwitch(roomsPane.view());
        // All six pages are stacked in one FrameLayout, each one filling it.
        for (View p : pages)
            body.addView(p, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        // Height 0 with weight 1 gives the body all the space left between the banner and the
        // navigation bar.
        page.addView(body, Ui.lp(-1, 0, 1.0F));

        page.addView(buildNav());
        Ui.edgeToEdge(this, page);
        return page;
    }

}
