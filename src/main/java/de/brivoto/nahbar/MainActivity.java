/*
 * The app's main screen. build() assembles the whole view tree in code: a header, a status banner,
 * six stacked pages and a bottom navigation bar. selectTab shows one page and refreshes it.
 * changed(), called from that page logic and from the Bus registration made in onResume, repaints
 * the header, bell, banner and chat badge. Screen state lives in fields such as tab, nearView, the
 * filter flags, meSec and showArchive, and each refresh method reads it to rebuild its part.
 * Startup runs in a fixed order: the tour, then the first profile, then the permission prompt and
 * the background service. The steps are chained through onActivityResult.
 */
package de.brivoto.nahbar;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import org.json.JSONObject;


public class MainActivity extends Activity implements Bus.L {

    /**
     * Request codes for startActivityForResult and requestPermissions. onActivityResult branches
     * on the lock, tour and onboarding codes. onRequestPermissionsResult first checks CalSync.REQ,
     * WifiMesh.REQ_PERM and RoomScan.REQ_MIC, so a REQ_PERM that collided with one of those would
     * be routed to the wrong handler.
     */
    private static final int REQ_PERM = 1;
    private static final int REQ_ONBOARD = 2;
    private static final int REQ_BT = 3;
    private static final int REQ_LOCK = 4;
    private static final int REQ_LOCK_VAULT = 5;
    private static final int REQ_TOUR = 6;
    /**
     * lafHintOnce uses this one link for both the hint entry it stores and the dialog's button.
     */
    static final String LAF_URL = "https://app-finder.example";

    /**
     * Requested start page. selectTab clamps it into 0..5, so an out-of-range extra lands on the
     * first or last page instead of failing.
     */
    static final String EXTRA_TAB = "tab";
    /**
     * Sub-screen key for the "me" page, copied into meSec before selectTab so refreshMe renders
     * that section.
     */
    static final String EXTRA_ME = "me_sec";

    /**
     * Both are assigned in onCreate after the mailbox check, so they stay null when the activity
     * forwards to the mailbox and finishes.
     */
    private Store store;
    private BleEngine eng;

    private LinearLayout banner;
    private TextView bannerText, bannerBtn, visPill, chatBadge, bellBadge, emptyTitle, chipVer;
    private TextView chipAll, chipFav, chipNew, chipMet, chipFilter;
    private TextView status, visBadge;
    /** Ansicht der Nähe-Liste, reihum 0 · 1 · 2 (3 Spalten, 4 Spalten, Liste); see viewLabel and applyNearView. */
    private int nearView;
    /**
     * Nearby list modes. setMode clears newOnly and sets the other three as passed, so at most one
     * chip reads as selected. favOnly and metOnly also widen the third source in refreshNearby,
     * keeping older favourites or met people in the list.
     */
    private boolean newOnly, verOnly, metOnly, favOnly;
    /**
     * Replaced on every refreshBanner call. A null value makes the banner button do nothing, so a
     * stale action from an earlier banner state cannot run.
     */
    private Runnable bannerAction;
    private ListView chatList;
    private GridView grid;
    private View nearbyEmpty, chatsEmpty;
    private TextView emptyText;

    /**
     * Indexed by tab number 0..5 in the order build() creates them. selectTab makes exactly
     * pages[tab] visible.
     */
    private final View[] pages = new View[6];
    private MeetPane meetPane;
    private MeetPane roomsPane;
    /**
     * Only the indices listed in buildNav's show array are filled. Slot 5 stays null, so selectTab
     * skips it and lights slot 4 for tab 5 instead.
     */
    private final FrameLayout[] navBoxes = new FrameLayout[6];
    /**
     * One pair of segment buttons per withMeetSwitch call, one for each meet pane. selectTab
     * recolours every pair so both panes agree on the active sub-tab.
     */
    private final List<TextView[]> meetSegs = new ArrayList<>();
    private final ImageView[] navIcons = new ImageView[6];
    private final TextView[] navLabels = new TextView[6];
    /**
     * Holds the filtered, sorted nearby items. refreshNearby replaces its list and calls
     * notifyDataSetChanged.
     */
    private final NearbyAdapter nearby = new NearbyAdapter();
    private final ChatsAdapter chats = new ChatsAdapter();
    /**
     * Current page. Several refresh paths check it, so only the visible page's content is rebuilt.
     */
    private int tab;

    /**
     * Set by peek on a long-press. The grid's touch listener dismisses it and clears it when the
     * finger is lifted or the gesture is cancelled.
     */
    private Dialog peekDlg;
    /**
     * True while the chat list shows archived conversations. refreshChats resets it when no
     * archived chat is left, and the back key also resets it.
     */
    private boolean showArchive;
    private TextView archRow, archHeadText;
    private LinearLayout meBox, visBox;
    /**
     * Per-instance memory of whether a permission request was already made. The banner buttons use
     * it to choose between asking again and opening the app's system settings. recreate() resets
     * it.
     */
    private boolean askedPerms, askedLoc;
    /**
     * Empty string means the overview. refreshMe recognises "profile", "vis", "echt", "friends",
     * "album" and "app". Any other value falls back to the overview.
     */
    private String meSec = "";

    private int dp(float f) {
        return Ui.dp(this, f);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        // In mailbox mode the activity hands over to MailboxActivity and returns before store, eng
        // or any views exist, so nothing below may run.
        super.onCreate(bundle);
        if (Mailbox.on(this)) { // Postfach-Modus: nur der Postkasten
            startActivity(new Intent(this, MailboxActivity.class)); finish(); return;
        }
        Crashes.step("Start: Profil und Speicher");
        Identity.get(this).refreshAge();
        // These must be set before build() and before selectTab. selectTab ends in changed(),
        // which reads store.totalUnread() and eng.statusLine().
        store = Store.get(this);
        eng = BleEngine.get(this);

        Crashes.step("Start: Oberfläche bauen");
        // The full view tree has to exist before selectTab and changed() touch pages, badges and
        // the banner.
        setContentView(build());
        Crashes.step("Start: Oberfläche steht");
        // A pending notice is shown first. firstRun then runs only when its dialog is dismissed,
        // so the tour and profile setup never open underneath it.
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
            // The tour may start only on a fresh launch. On recreation (bundle present) firstRun
            // can still start profile setup but not the tour.
            firstRun(bundle == null);
        }

        // meSec is set before selectTab so that, with a start tab of 2, the first refreshMe
        // already shows the requested section.
        if (getIntent().hasExtra(EXTRA_ME)) meSec = getIntent().getStringExtra(EXTRA_ME);
        int startTab = getIntent().getIntExtra(EXTRA_TAB, 0);
        selectTab(startTab);
        googleReturn(getIntent());

        // Pairing and share links are handled only on a fresh create, not when the activity is
        // rebuilt with the same intent. If Pair.handle returns false, the intent goes to
        // Share.open.
        if (bundle == null && !Pair.handle(this, getIntent())) {
            Share.open(this, getIntent());
        }

    }


    /**
     * Runs the two first-run steps in order. While the tour is unseen, profile setup is not
     * considered at all, and when allowTour is false nothing starts. Once the tour is seen,
     * onboarding starts only if no profile exists yet. Its result comes back as REQ_ONBOARD.
     */
    private void firstRun(boolean allowTour) {
        // Erst die Tour, danach das Anlegen des Profils.
        if (!TourActivity.seen(this)) { if (allowTour) startActivityForResult(new Intent(this, TourActivity.class), REQ_TOUR); }
        else if (!Identity.get(this).onboarded()) {
            startActivityForResult(new Intent(this, EditProfileActivity.class)
                    .putExtra("first", true), REQ_ONBOARD);
        }
    }


    /**
     * Unlike onCreate, the page changes only when the new intent carries a tab extra. Pairing and
     * share handling run for every new intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so later getIntent() calls, such as a recreate, see it instead of
        // the launch intent.
        setIntent(intent);
        if (intent.hasExtra(EXTRA_ME)) meSec = intent.getStringExtra(EXTRA_ME);
        if (intent.hasExtra(EXTRA_TAB)) selectTab(intent.getIntExtra(EXTRA_TAB, 0));
        googleReturn(intent);
        if (!Pair.handle(this, intent)) Share.open(this, intent);
    }

    /** Google-Anmeldung: Rücksprung aus dem Browser über strangr://google. */
    private void googleReturn(Intent i) {
        // Reacts only to a URI with the app's own scheme and host "google". All other intents pass
        // through unchanged.
        Uri u = i == null ? null : i.getData();
        if (u == null || !"strangr".equals(u.getScheme())
                || !"google".equals(u.getHost())) return;
        // Clearing the data means a later recreate, which reads getIntent() again in onCreate,
        // does not process the same sign-in return twice.
        i.setData(null);
        String err = u.getQueryParameter("err");
        // An error parameter maps to one of four specific messages, or to a generic one for any
        // other value. No refresh happens after an error.
        if (err != null) {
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
        // Switches to the "me" page first so the result of the check appears where the linked
        // state is shown.
        selectTab(2);
        // The network check runs on its own thread. Any exception leaves the address null, which
        // selects the failure message. The toast and refreshMe are posted back to the UI thread.
        new Thread(() -> {
            String e = null;
            try { e = NetEngine.get(this).googleRefresh(); } catch (Exception ignored) { }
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
        // A non-null linked address means an account is already linked, so the click offers to
        // unlink. Otherwise it explains what linking shares and starts the flow.
        NetEngine net = NetEngine.get(this);
        String email = net.googleEmail();
        if (email != null) {
            new AlertDialog.Builder(this).setTitle(L.t("Google-Verknüpfung trennen?"))
                    .setMessage(L.t("Verknüpft mit ") + email
                            + L.t(". Nach dem Trennen verschwindet das Häkchen „mit Google bestätigt“ ")
                            + L.t("an deinem Profil, und wir löschen die gespeicherte Google-Kennung und E-Mail-Adresse."))
                    .setPositiveButton(L.t("Trennen"), (d, w) -> new Thread(() -> {
                        // ok becomes true only if googleUnlink returns without throwing. It is
                        // copied into an effectively final variable so the UI-thread lambda can
                        // read it.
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
                    // googleBegin supplies the address to open. A null result, whether returned or
                    // caused by an exception, shows the unreachable-server toast instead of
                    // opening anything.
                    String url = null;
                    try { url = net.googleBegin(); } catch (Exception ignored) { }
                    String u = url;
                    runOnUiThread(() -> {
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
        // The flag is written before the dialog is shown, so the suggestion appears at most once
        // per install even if the dialog is dismissed. The same text is also passed to Hints.add
        // with the link. travelDialog calls this after travel mode is switched on.
        SharedPreferences p = getSharedPreferences("app", MODE_PRIVATE);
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

    /**
     * Each return to the foreground re-registers for changes, refreshes the visible pane and
     * starts several background checks. It then runs ensureRunning, which may request permissions
     * or start the service.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Crashes.step("Hauptseite: fortsetzen");
        // Paired with Bus.remove in onPause, so changed() callbacks arrive only while the activity
        // is in the foreground.
        Bus.add(this);
        if (tab == 2) refreshMe();
        if (tab == 4) meetPane.refresh();
        if (tab == 5) roomsPane.refresh();
        // Background jobs get the application context, so the queued work does not keep this
        // activity alive.
        if (History.pending(this))
            Vault.IO.execute(() -> History.askAll(getApplicationContext()));
        Vault.IO.execute(() -> Addons.builtin(getApplicationContext()));
        Addons.scan(this);
        // changed() repaints the header, banner and badges for the current state before the
        // service and network checks run.
        changed();
        ensureRunning();
        // Server refreshes run only for an onboarded profile in online mode. A failure in either
        // refresh is swallowed, and Likes.sync still runs afterwards.
        if (Identity.get(this).online() && Identity.get(this).onboarded()) {
            Vault.IO.execute(() -> { try { NetEngine.get(this).verifyRefresh(); NetEngine.get(this).handleRefresh(); } catch (Exception ignored) { } Likes.sync(this); });
        }
        Updater.check(this);
        Crashes.check(this);
        // checkVisitors only updates the tab badge. The visitors list itself is rebuilt only when
        // that page is showing.
        checkVisitors();
        if (tab == 3) refreshVisitors();
        BackupRunner.maybeAsk(this);
        Vault.IO.execute(() -> Hints.whatsNew(getApplicationContext()));
        Crashes.step("Hauptseite: fortgesetzt");
    }

    /**
     * Unregistering here stops changed() from touching views while the activity is paused.
     */
    @Override
    protected void onPause() { super.onPause(); Bus.remove(this); }

    /**
     * Header, bell and banner are repainted on every call. The nearby and chat lists are rebuilt
     * only when their page is showing, since the others would rebuild them anyway when selected.
     */
    @Override
    public void changed() {
        refreshHeader();
        refreshBell();
        refreshBanner();
        if (tab == 0) refreshNearby();
        if (tab == 1) refreshChats();
        // Counts above 99 are shown as "99+". For example, 150 unread gives "99+", and 0 hides the
        // badge.
        int unread = store.totalUnread();
        chatBadge.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
        chatBadge.setText(unread > 99 ? "99+" : String.valueOf(unread));
    }

    /** Startet den Hintergrunddienst, sobald Profil und Erst-Tour bestehen und Rechte gegeben sind. */
    private void ensureRunning() {
        // Nothing starts before both the tour and the profile exist. This method runs again after
        // onboarding and after every permission result.
        Crashes.step("Start: Rechte/Dienst prüfen");
        if (!Identity.get(this).onboarded() || !TourActivity.seen(this)) return;
        // The askedPerms flag limits the automatic prompt to once per activity instance. Without
        // it, the permission result would call ensureRunning, which would prompt again in a loop
        // after a denial.
        if (!Perms.ok(this) && !askedPerms) {
            askedPerms = true; // nur einmal nachfragen
            Crashes.step("Start: Rechte erfragt");
            requestPermissions(Perms.request(), REQ_PERM);
            return;
        }
        // Online mode alone is enough to start the service, so network discovery can run even when
        // the Bluetooth permissions are missing.
        if (Perms.ok(this) || Identity.get(this).online()) {
            NearbyService.start(this);
            Keep.maybeAsk(this);
        }
    }

    /**
     * Results are routed by request code. The calendar, Wi-Fi and microphone requests each return
     * early, and everything else is treated as the core or location request.
     */
    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] results) {
        super.onRequestPermissionsResult(code, perms, results);
        // CalSync interprets its own result and refreshes the meet pane through the passed method
        // reference.
        if (code == CalSync.REQ) { CalSync.permResult(this, results, meetPane::refresh); return; }
        // A denied Wi-Fi permission switches the feature back off, so the stored setting never
        // claims Wi-Fi is on without permission. changed() then repaints.
        if (code == WifiMesh.REQ_PERM) {
            if (!WifiMesh.permitted(this)) {
                WifiMesh.setSwitchedOn(this, false);
                Ui.toast(this, L.t("Ohne die Erlaubnis für Geräte in der Nähe geht WLAN direkt nicht."));
                changed();
            } else Ui.toast(this, L.t("Gespeichert"));
            return;
        }
        if (code == RoomScan.REQ_MIC) {
            // The length check matters because an interrupted request can deliver an empty results
            // array. That case counts as a denial.
            if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) RoomScan.start(this);
            else Ui.toast(this, L.t("Ohne Mikrofon geht es nicht."));
            return;
        }
        // NetEngine is told that location access may have changed before the service start is
        // retried and the banner is repainted.
        NetEngine.get(this).locationPermChanged();
        ensureRunning();
        changed();
    }

    /**
     * Handles the ends of the PIN setup, tour and onboarding flows. Any other result, for example
     * the Bluetooth enable screen, just repaints through changed().
     */
    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // When the PIN setup coming from the vault succeeds, the vault opens first and the
        // activity then recreates itself underneath it. The recreate lets the new lock take
        // effect.
        if ((req == REQ_LOCK || req == REQ_LOCK_VAULT) && res == RESULT_OK) {
            // PIN gesetzt: bei vorhandenem Sensor zusätzlich Fingerabdruck anbieten.
            Runnable next = () -> {
                if (req == REQ_LOCK_VAULT) startActivity(new Intent(this, VaultActivity.class));
                recreate();
            };
            // The fingerprint question cannot be cancelled, so one of its two buttons always runs
            // the follow-up step.
            if (Lock.bioAvailable(this)) {
                new AlertDialog.Builder(this).setTitle(L.t("Auch mit Fingerabdruck?"))
                        .setMessage(L.t("Du kannst Rangr zusätzlich mit deinem Fingerabdruck entsperren. Die PIN geht immer."))
                        .setPositiveButton("Ja", (d, w) -> { Lock.setBio(this, true); next.run(); })
                        .setNegativeButton(L.t("Nur PIN"), (d, w) -> next.run())
                        .setCancelable(false).show();
            } else next.run();
            return;
        }
        // After the tour, profile setup starts only if no profile exists. A repeat viewing of the
        // tour with an existing profile changes nothing.
        if (req == REQ_TOUR) {
            // Nach der Tour geht es mit dem Profil weiter, falls noch keins da ist.
            if (!Identity.get(this).onboarded())
                startActivityForResult(new Intent(this, EditProfileActivity.class)
                        .putExtra("first", true), REQ_ONBOARD);
            return;
        }
        if (req == REQ_ONBOARD) {
            // Leaving first-time profile setup without finishing closes the main screen, since the
            // app cannot run without a profile.
            if (!Identity.get(this).onboarded()) { finish(); return; } // Profil verlassen → Abbruch
            else ensureRunning();
        }
        // Reached for onboarding success and for any unlisted request code, such as the Bluetooth
        // enable screen, so the banner reflects the new state.
        changed();
    }

    /**
     * Builds a vertical page: a header with the logo, bell and visibility pill; a status line; the
     * banner; a frame that stacks all six pages; and the navigation bar.
     */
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
        // A weighted empty view pushes the bell and visibility pill to the end of the header row.
        row.addView(new View(this), Ui.lp(0, 1, 1.0F));
        // Glocke → Hinweise
        FrameLayout bell = new FrameLayout(this);
        bell.setBackground(Ui.ripple(null));
        bell.setContentDescription(L.t("Hinweise"));
        TextView bellIcon = Ui.text(this, "🔔", 19, Ui.TEXT, Ui.REGULAR);
        bellIcon.setGravity(Gravity.CENTER);
        bell.addView(bellIcon, new FrameLayout.LayoutParams(dp(40), dp(40), Gravity.CENTER));
        // The bell badge sits in the top-end corner of the bell's frame and stays hidden until
        // refreshBell finds unread hints.
        bellBadge = Ui.text(this, "", 10, Ui.BG, Ui.BOLD);
        bellBadge.setGravity(Gravity.CENTER); bellBadge.setMinWidth(dp(17));
        bellBadge.setPadding(dp(4), 0, dp(4), 0);
        bellBadge.setBackground(Ui.rounded(Ui.PETROL_LIGHT, dp(9)));
        bellBadge.setVisibility(View.GONE);
        bell.addView(bellBadge, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(17), Gravity.END | Gravity.TOP));
        // The badge is recounted right after the hints are shown, so viewing them can clear it.
        bell.setOnClickListener(v -> { Hints.show(this); refreshBell(); });
        row.addView(bell, Ui.margins(new LinearLayout.LayoutParams(dp(44), dp(40)), 0, 0, dp(6), 0));
        visPill = Ui.text(this, "", 13, Ui.TEXT, Ui.MEDIUM);
        visPill.setPadding(dp(12), dp(7), dp(14), dp(7));
        // The pill shows the visibility state painted by refreshHeader. Tapping it goes through
        // toggleVisible, which may ask for confirmation first.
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
        // The click reads bannerAction at tap time, so it always runs the action chosen by the
        // latest refreshBanner.
        bannerBtn.setOnClickListener(v -> { if (bannerAction != null) bannerAction.run(); });
        banner.addView(bannerBtn);
        page.addView(banner, Ui.margins(Ui.lp(-1, -2), dp(14), dp(8), dp(14), dp(4)));

        // Seiten
        FrameLayout body = new FrameLayout(this);
        // The array index is the tab number: nearby, chats, me, visitors, events pane, rooms pane.
        // selectTab, buildNav and onBackPressed all rely on this numbering.
        pages[0] = buildNearby();
        pages[1] = buildChats();
        pages[2] = buildMe();
        pages[3] = buildVisitors();
        meetPane = new MeetPane(this, true); pages[4] = withMeetSwitch(meetPane.view());
        roomsPane = new MeetPane(this, true, true); pages[5] = withMeetSwitch(roomsPane.view());
        // All pages fill the same frame on top of each other. Only selectTab's visibility
        // switching decides which one is seen.
        for (View p : pages)
            body.addView(p, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        // Zero height with weight 1 lets the page frame take all space between the banner and the
        // navigation bar.
        page.addView(body, Ui.lp(-1, 0, 1.0F));

        // The navigation bar is built after the pages, and selectTab, called later, fills in the
        // highlight colours.
        page.addView(buildNav());
        Ui.edgeToEdge(this, page);
        return page;
    }


    // ── Nearby ────────────────────────────────────────────────────────────
    private View buildNearby() {
        // Builds a horizontally scrolling chip bar, a fixed view-mode chip beside it, and a grid.
        // An empty-state overlay with a radar animation lies over the grid.
        LinearLayout root = Ui.column(this);
        LinearLayout chips = Ui.row(this);
        chips.setPadding(dp(14), dp(8), dp(14), dp(10));
        HorizontalScrollView chipScroll = new HorizontalScrollView(this);
        chipScroll.setHorizontalScrollBarEnabled(false);
        chipScroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        chipScroll.addView(chips);
        chipAll = Ui.chip(this, L.t("Alle"), true);
        chipFav = Ui.chip(this, L.t("★  Favoriten"), false);
        chipVer = Ui.chip(this, L.t("✔  Verifiziert"), false);
        chipMet = Ui.chip(this, L.t("🤝  Begegnet"), false);
        chipNew = Ui.chip(this, L.t("🌱  Neu"), false);
        // setMode clears newOnly and already refreshes, so newOnly must be set afterwards and the
        // list refreshed again to apply it.
        chipNew.setOnClickListener(v -> {
            setMode(false, false, false);
            newOnly = true;
            refreshNearby();
        });
        chipFilter = Ui.chip(this, L.t("⚙  Filter"), false);
        TextView roomChip = Ui.chip(this, L.t("💬  Raum"), false);
        Ui.chip(this, L.t("🎉  Events"), false)
                .setOnClickListener(v -> startActivity(new Intent(this, EventsActivity.class)));
        // "All" clears every mode. The favourites, verified and met chips each select exactly one
        // mode.
        chipAll.setOnClickListener(v -> setMode(false, false, false));
        chipFav.setOnClickListener(v -> setMode(true, false, false));
        chipVer.setOnClickListener(v -> setMode(false, true, false));
        chipMet.setOnClickListener(v -> setMode(false, false, true));
        chipFilter.setOnClickListener(v -> filterDialog());
        roomChip.setOnClickListener(v -> startActivity(new Intent(this, RoomActivity.class)));
        chips.addView(chipAll);
        chips.addView(chipFav, Ui.margins(Ui.lp(-2, -2), dp(8), 0, 0, 0));
        chips.addView(chipVer, Ui.margins(Ui.lp(-2, -2), dp(8), 0, 0, 0));
        chips.addView(chipNew, Ui.margins(Ui.lp(-2, -2), dp(8), 0, 0, 0));
        chips.addView(chipMet, Ui.margins(Ui.lp(-2, -2), dp(8), 0, 0, 0));
        chips.addView(chipFilter, Ui.margins(Ui.lp(-2, -2), dp(8), 0, 0, 0));
        // Ansicht umschalten (reihum) und merken
        TextView viewChip = Ui.chip(this, viewLabel(), false);
        // Cycles 0, 1, 2, 0 (grid, compact, list) and saves the choice under "nearView" in the
        // "ui" preferences, so the next build restores it.
        viewChip.setOnClickListener(v -> {
            nearView = (nearView + 1) % 3;
            getSharedPreferences("ui", 0).edit().putInt("nearView", nearView).apply();
            viewChip.setText(viewLabel());
            applyNearView();
        });
        Ui.chip(this, "🔊  " + L.t("Wer ist im Raum?"), false)
                .setOnClickListener(v -> RoomScan.start(this));
        Ui.chip(this, "📍  " + L.t("Orte"), false).setOnClickListener(v -> Places.list(this));
        // Padding is set again with a smaller end value, because the view-mode chip now sits
        // directly after the scroll area.
        chips.setPadding(dp(14), dp(8), dp(8), dp(10));
        LinearLayout bar = Ui.row(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.addView(chipScroll, Ui.lp(0, -2, 1));
        // The view-mode chip is outside the scroll view, so it stays visible however far the chips
        // are scrolled.
        bar.addView(viewChip, Ui.margins(Ui.lp(-2, -2), 0, 0, dp(14), dp(2)));
        root.addView(bar);
        FrameLayout body = new FrameLayout(this);
        // The grid starts with three columns. applyNearView below sets the real column count from
        // the saved mode.
        grid = new GridView(this);
        grid.setNumColumns(3);
        grid.setHorizontalSpacing(dp(6));
        grid.setVerticalSpacing(dp(6));
        grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        grid.setPadding(dp(10), 0, dp(10), dp(14));
        grid.setClipToPadding(false);
        // A transparent selector removes the default highlight behind tiles and rows.
        grid.setSelector(new ColorDrawable(0));
        grid.setVerticalScrollBarEnabled(false);
        grid.setAdapter(nearby);
        // Kachel 0 = eigenes Profil, danach die Leute in der Nähe
        grid.setOnItemClickListener((parent, v, pos, id) -> {
            // Position 0 is always the own tile and position k shows items[k-1], matching
            // NearbyAdapter. On the own tile, a hit on the mood knob opens the mood picker; any
            // other spot opens the own profile.
            if (pos == 0) {
                if (v instanceof TileView && ((TileView) v).moodKnobHit()) {
                    Mood.pick(this, this::refreshNearby);
                } else {
                    startActivity(new Intent(this, ProfileActivity.class).putExtra("self", true));
                }
            } else if (pos <= nearby.items.size()) {
                openPeer(nearby.items.get(pos - 1));
            }
        });
        // A long-press on someone opens a full-screen photo preview. Returning true consumes the
        // press, so no ordinary click follows.
        grid.setOnItemLongClickListener((parent, v, pos, id) -> {
            if (pos == 0) {
                startActivity(new Intent(this, ProfileActivity.class).putExtra("self", true));
            } else if (pos <= nearby.items.size()) {
                peek(nearby.items.get(pos - 1));
            }
            // Returning true on both paths also keeps the own tile's long-press from triggering
            // its click.
            return true;
        });
        // Loslassen schließt die Vorschau wieder
        grid.setOnTouchListener((v, event) -> {
            // When the finger is lifted or the gesture is cancelled while a preview is open, the
            // preview is closed and the event consumed. Otherwise the event is left to the grid
            // for scrolling and clicks.
            if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                Dialog dlg = peekDlg;
                if (dlg != null) {
                    dlg.dismiss();
                    peekDlg = null;
                    return true;
                }
            }
            return false;
        });
        // The saved mode (default 0, the three-column grid) is read before the first
        // applyNearView, so the grid opens in the last chosen layout.
        nearView = getSharedPreferences("ui", 0).getInt("nearView", 0);
        viewChip.setText(viewLabel());
        applyNearView();
        body.addView(grid, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout empty = Ui.column(this);
        empty.setGravity(Gravity.CENTER);
        empty.setPadding(dp(32), 0, dp(32), dp(40));
        // The overlay covers the whole grid area. refreshNearby shows it when no one is listed and
        // moves its top down by one tile height so the own tile stays visible.
        empty.addView(new RadarView(this), new LinearLayout.LayoutParams(dp(230), dp(230)));
        emptyTitle = Ui.text(this, "", 18, Ui.TEXT, Ui.BOLD);
        emptyTitle.setGravity(Gravity.CENTER);
        empty.addView(emptyTitle, Ui.margins(Ui.lp(-2, -2), 0, dp(18), 0, dp(8)));
        emptyText = Ui.text(this, "", 14, Ui.TEXT2, Ui.REGULAR);
        emptyText.setGravity(Gravity.CENTER);
        emptyText.setLineSpacing(0, 1.2f);
        empty.addView(emptyText);
        body.addView(empty, new FrameLayout.LayoutParams(-1, -1));
        nearbyEmpty = empty;
        root.addView(body, Ui.lp(-1, 0, 1));
        return root;
    }

    // ── Chats ─────────────────────────────────────────────────────────────
    private View buildChats() {
        // The chat list lives in a frame together with an empty-state overlay and a floating
        // new-group button. Swiping a row archives it, or restores it if it is already archived.
        FrameLayout root = new FrameLayout(this);
        Swipe.List list = new Swipe.List(this);
        // Wischen = Archivieren (oder zurückholen, wenn der Chat schon archiviert ist)
        list.act = new Swipe.Rows() {
            // Only a conversation row's first action part gets an icon; header and footer rows get
            // null. The icon shows restore for archived chats and archive otherwise. Lookups go
            // through getItemAtPosition, which accounts for the header row's offset.
            @Override
            public String icon(int i, int part) {
                if (part > 0 || !(chatList.getItemAtPosition(i) instanceof Msg)) return null;
                return store.archived(((Msg) chatList.getItemAtPosition(i)).peer) ? "↩" : "🗄";
            }
            @Override
            public void run(int i, int part) {
                Object it = chatList.getItemAtPosition(i);
                if (!(it instanceof Msg)) return;
                String peer = ((Msg) it).peer;
                boolean arch = store.archived(peer);
                store.setArchived(peer, !arch);
                refreshChats();
                Ui.toast(MainActivity.this, L.t(arch ? "Aus dem Archiv geholt" : "Archiviert"));
            }
        };
        // From here on, the swipe list is used through the plain ListView field, which the row
        // callbacks above also read.
        chatList = list;
        chatList.setDivider(null);
        chatList.setSelector(new ColorDrawable(0));
        // ── Archiv-Ordnerzeile (Kopf + Fuß, klappt auf) ───────────────────
        LinearLayout head = Ui.column(this);
        archHeadText = Ui.text(this, "🗄 " + L.t("Archiviert"), 13, Ui.TEXT3, Ui.MEDIUM);
        archHeadText.setPadding(dp(16), dp(6), dp(16), dp(6));
        head.addView(archHeadText);
        // The header (the "archived" label) and the footer (the archive toggle row) are added as
        // non-selectable views before the adapter is set.
        chatList.addHeaderView(head, null, false);
        LinearLayout foot = Ui.column(this);
        archRow = Ui.text(this, "", 15, Ui.TEXT2, Ui.MEDIUM);
        archRow.setPadding(dp(16), dp(16), dp(16), dp(16));
        archRow.setBackground(Ui.ripple(null));
        // The footer row switches between the normal and the archived list, then jumps to the top
        // so the switched list starts at its first entry.
        archRow.setOnClickListener(v -> { showArchive = !showArchive; refreshChats(); chatList.setSelection(0); });
        foot.addView(archRow, Ui.lp(-1, -2));
        chatList.addFooterView(foot, null, false);
        chatList.setAdapter(chats);
        chatList.setPadding(0, dp(4), 0, dp(8));
        chatList.setClipToPadding(false);
        // Only conversation rows open a chat. The header and footer fall through because they are
        // not Msg items.
        chatList.setOnItemClickListener((p, v, i, id) -> {
            Object it = p.getItemAtPosition(i);
            if (it instanceof Msg)
                startActivity(new Intent(MainActivity.this, ChatActivity.class).putExtra("id", ((Msg) it).peer));
        });
        // A long-press offers the same archive toggle as the swipe, through a one-item dialog.
        // Non-conversation rows return false so the press is not consumed.
        chatList.setOnItemLongClickListener((p, v, i, id) -> {
            Object it = p.getItemAtPosition(i);
            if (!(it instanceof Msg)) return false;
            String peer = ((Msg) it).peer;
            boolean arch = store.archived(peer);
            new AlertDialog.Builder(this).setItems(new String[]{"🗄 " + L.t(arch ? "Aus dem Archiv holen" : "Archivieren")}, (d, w) -> {
                store.setArchived(peer, !arch); refreshChats();
            }).show();
            return true;
        });
        root.addView(chatList, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout empty = Ui.column(this);
        empty.setGravity(Gravity.CENTER);
        empty.setPadding(dp(40), 0, dp(40), dp(60));
        ImageView eico = Ui.icon(this, R.drawable.ic_chat, Ui.PETROL_LIGHT, 56);
        empty.addView(eico);
        TextView et = Ui.text(this, L.t("Noch keine Chats"), 18, Ui.TEXT, Ui.BOLD);
        et.setGravity(Gravity.CENTER); empty.addView(et, Ui.margins(Ui.lp(-2, -2), 0, dp(16), 0, dp(6)));
        TextView et2 = Ui.text(this, L.t("Tippe im Raster auf ein Profil und sag Hallo 👋"), 14, Ui.TEXT2, Ui.REGULAR);
        et2.setGravity(Gravity.CENTER); empty.addView(et2);
        root.addView(empty, new FrameLayout.LayoutParams(-1, -1));
        chatsEmpty = empty;
        // ── „Neue Gruppe“-Button unten rechts (über der Liste) ─────────────
        LinearLayout g = Ui.row(this);
        g.setGravity(Gravity.CENTER);
        g.setPadding(dp(18), 0, dp(20), 0);
        g.setBackground(Ui.ripple(Ui.rounded(Ui.PETROL, dp(26))));
        g.setElevation(dp(6));
        g.addView(Ui.text(this, L.t("👥  Neue Gruppe"), 15, 0xffffffff, Ui.BOLD));
        g.setOnClickListener(v -> newGroup());
        // The button is anchored bottom-end in the frame, 52dp tall with a 16dp margin, so it
        // floats over the list.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, dp(52), Gravity.BOTTOM | Gravity.END);
        lp.setMargins(0, 0, dp(16), dp(16));
        root.addView(g, lp);
        // The larger bottom padding (80dp) replaces the earlier one, so the last chat can scroll
        // clear of the 52dp button and its 16dp margin.
        chatList.setPadding(0, dp(4), 0, dp(80));
        return root;
    }


    // Name abfragen, dann Leute wählen und die neue Gruppe öffnen
    private void newGroup() {
        // Asks for a name, then lets the user pick members, then creates the group and opens its
        // chat by group.key().
        EditText name = Ui.field(this, L.t("Name der Gruppe"), 40);
        LinearLayout box = Ui.column(this);
        box.setPadding(dp(20), dp(8), dp(20), 0);
        box.addView(name);
        box.addView(Ui.text(this,
                L.t("Danach wählst du, wen du einlädst. Erst wer annimmt, ist dabei und sieht die Nachrichten."),
                13, Ui.TEXT2, Ui.REGULAR), Ui.margins(Ui.lp(-1, -2), 0, dp(10), 0, 0));
        new AlertDialog.Builder(this).setTitle(L.t("Neue Gruppe")).setView(box)
                .setPositiveButton(L.t("Weiter"), (d, w) -> {
                    // A blank or whitespace-only name falls back to the generic group title.
                    String typed = name.getText().toString().trim();
                    String title = typed.isEmpty() ? L.t("Gruppe") : typed;
                    // Groups.create runs only when the member picker delivers a selection, so
                    // backing out of the picker creates nothing.
                    ChatActivity.pickPeople(this, null, people -> {
                        Group group = Groups.create(this, title, people);
                        startActivity(new Intent(this, ChatActivity.class).putExtra("id", group.key()));
                    });
                }).setNegativeButton(L.t("Abbrechen"), null).show();
    }

    // ── Me: Profil + Einstellungen ────────────────────────────────────────

    private View buildMe() {
        // An empty scroll container whose content refreshMe rebuilds from scratch for the current
        // section.
        ScrollView sv = new ScrollView(this);
        sv.setVerticalScrollBarEnabled(false);
        meBox = Ui.column(this);
        meBox.setPadding(dp(14), dp(8), dp(14), dp(24));
        sv.addView(meBox);
        return sv;
    }

    // Event/Raum-Umschalter oben am „Treffen“-Tab (Tabs 4 und 5)
    private View withMeetSwitch(View content) {
        // The segment buttons sit above the pane content, which takes the remaining height with
        // weight 1.
        LinearLayout wrap = Ui.column(this);
        LinearLayout seg = Ui.row(this);
        seg.setPadding(dp(3), dp(3), dp(3), dp(3));
        seg.setBackground(Ui.stroked(Ui.SURFACE2, Ui.LINE, dp(1), dp(20)));
        TextView[] segs = new TextView[2];
        String[] lab = {"📅 " + L.t("Events"), "🏠 " + L.t("Räume")};
        // Segment i switches to tab i + 4, so the first button opens the events pane (4) and the
        // second the rooms pane (5).
        for (int i = 0; i < 2; i++) {
            int target = i + 4;
            TextView s = Ui.text(this, lab[i], 14, Ui.TEXT2, Ui.MEDIUM);
            s.setGravity(Gravity.CENTER);
            s.setPadding(0, dp(7), 0, dp(7));
            s.setOnClickListener(v -> selectTab(target));
            segs[i] = s;
            seg.addView(s, Ui.lp(0, -2, 1));
        }
        // Registered here so selectTab can recolour the segments in both meet pages whenever the
        // tab changes.
        meetSegs.add(segs);
        wrap.addView(seg, Ui.margins(Ui.lp(-1, -2), dp(14), dp(6), dp(14), dp(2)));
        wrap.addView(content, Ui.lp(-1, 0, 1));
        return wrap;
    }

    // Liest den zuletzt gewählten Treffen-Unterreiter (4 Events, 5 Räume).
    private int lastMeet() { return getSharedPreferences("ui", 0).getInt("meetSub", 4) == 5 ? 5 : 4; }

    // Glocken-Badge = neue Meldungen.
    private void refreshBell() {
        // The null check returns early when the badge view has not been created.
        if (bellBadge == null) return;
        int n = Hints.unread(this);
        bellBadge.setVisibility(n > 0 ? View.VISIBLE : View.GONE);
        // Counts above 9 are shown as "9+", so 12 unread hints read "9+".
        bellBadge.setText(n > 9 ? "9+" : String.valueOf(n));
    }

    /**
     * Builds one navigation button per entry in the show array. A button records its views in the
     * tab-indexed arrays, and its click runs selectTab.
     */
    private View buildNav() {
        LinearLayout wrap = Ui.column(this);
        View line = new View(this);
        line.setBackgroundColor(Ui.LINE);
        wrap.addView(line, Ui.lp(-1, 1));
        LinearLayout nav = Ui.row(this);
        nav.setBackgroundColor(Ui.SURFACE);
        String[] lab = {L.t("In der Nähe"), L.t("Chats"), L.t("Ich"), L.t("Besucher"), L.t("Treffen"), L.t("Räume")};
        int[] ico = {R.drawable.ic_nav_near, R.drawable.ic_nav_chat, R.drawable.ic_nav_me, R.drawable.ic_nav_eye, R.drawable.ic_nav_meet, R.drawable.ic_nav_rooms};
        // Reihenfolge in der Leiste: Nähe, Chats, Treffen, Besucher, Ich
        int[] show = {0, 1, 4, 3, 2};
        // Tab 5 is not in the show array. Rooms are reached through the meet button and the
        // segment switch, and selectTab lights the meet button for tab 5.
        for (int t : show) {
            LinearLayout b = Ui.column(this);
            b.setGravity(Gravity.CENTER);
            b.setPadding(0, dp(9), 0, dp(8));
            b.setBackground(Ui.ripple(null));
            b.setOnClickListener(v -> {
                if (t == 2) meSec = "";                    // Ich-Tab startet immer in der Übersicht
                // The meet button opens whichever sub-tab, events or rooms, was used last, as
                // stored by selectTab.
                selectTab(t == 4 ? lastMeet() : t);
            });
            // Symbol zentriert in fester Box (Chats und Besucher mit Zähler-Badge)
            FrameLayout iconBox = new FrameLayout(this);
            // Each box gets its highlight background from selectTab and holds the icon plus an
            // optional badge.
            navBoxes[t] = iconBox;
            navIcons[t] = Ui.icon(this, ico[t], Ui.TEXT3, 24);
            iconBox.addView(navIcons[t], new FrameLayout.LayoutParams(dp(24), dp(24), Gravity.CENTER));
            // Only the chats button gets a badge slot, filled by changed() with the unread count.
            if (t == 1) {
                chatBadge = Ui.text(this, "", 10, Ui.BG, Ui.BOLD);
                chatBadge.setGravity(Gravity.CENTER); chatBadge.setMinWidth(dp(17));
                chatBadge.setPadding(dp(4), 0, dp(4), 0);
                chatBadge.setBackground(Ui.rounded(Ui.PETROL_LIGHT, dp(9)));
                chatBadge.setVisibility(View.GONE);
                iconBox.addView(chatBadge, new FrameLayout.LayoutParams(-2, dp(17),
                        Gravity.TOP | Gravity.END));
            }
            // Only the visitors button gets this badge, painted by paintVisBadge.
            if (t == 3) {
                visBadge = Ui.text(this, "", 10, Ui.BG, Ui.BOLD);
                visBadge.setGravity(Gravity.CENTER); visBadge.setMinWidth(dp(17));
                visBadge.setPadding(dp(4), 0, dp(4), 0);
                visBadge.setBackground(Ui.rounded(Ui.PETROL_LIGHT, dp(9)));
                visBadge.setVisibility(View.GONE);
                iconBox.addView(visBadge, new FrameLayout.LayoutParams(-2, dp(17),
                        Gravity.TOP | Gravity.END));
            }
            b.addView(iconBox, new LinearLayout.LayoutParams(dp(50), dp(30)));
            navLabels[t] = Ui.text(this, lab[t], 10.5f, Ui.TEXT3, Ui.MEDIUM);
            navLabels[t].setSingleLine(true); navLabels[t].setEllipsize(TextUtils.TruncateAt.END); navLabels[t].setGravity(Gravity.CENTER);
            b.addView(navLabels[t], Ui.margins(Ui.lp(-2, -2), 0, dp(3), 0, 0));
            nav.addView(b, Ui.lp(0, -2, 1));
        }
        wrap.addView(nav);
        return wrap;
    }

    /**
     * Unwinds one level per press: archive view to chat list, a "me" sub-section to the overview,
     * an inner level of the events pane, any other page to the nearby page, and only from there
     * out of the app.
     */
    @Override public void onBackPressed() {
        // Leaving the archive view is handled here, before the generic page change, so back
        // returns to the chat list instead of the nearby page.
        if (tab == 1 && showArchive) { showArchive = false; refreshChats(); return; }
        if (tab == 2 && !meSec.isEmpty()) { meOpen(""); return; }   // zurück zur Ich-Übersicht
        // Only the events pane gets a chance to handle back. From the rooms pane, back goes
        // straight to the nearby page.
        if (tab == 4 && meetPane != null && meetPane.back()) return;   // Unter-Ebene zurück
        // Every page other than nearby goes back to nearby before the system back handling can
        // close the activity.
        if (tab != 0 && pages != null) { selectTab(0); return; }
        super.onBackPressed();
    }


    /**
     * Clamps the requested tab, saves the meet sub-tab, recolours the segments and navigation, and
     * shows one page. It refreshes that page's content and ends with changed().
     */
    private void selectTab(int t) {
        // Out-of-range values are clamped, for example 7 becomes 5 and -1 becomes 0, so pages[tab]
        // is always valid.
        this.tab = Math.max(0, Math.min(5, t));
        // The saved value is what lastMeet() returns when the meet navigation button is pressed.
        if (tab == 4 || tab == 5) getSharedPreferences("ui", 0).edit().putInt("meetSub", tab).apply();
        // Segment s is highlighted when tab equals s + 4. With tab 5, the rooms segment is
        // highlighted in both meet pages.
        for (TextView[] segs : meetSegs)
            for (int s = 0; s < 2; s++) {
                boolean on = tab == s + 4;
                segs[s].setTextColor(on ? 0xFFFFFFFF : Ui.TEXT2);
                segs[s].setTypeface(on ? Ui.BOLD : Ui.MEDIUM);
                segs[s].setBackground(on ? Ui.accent(dp(17)) : null);
            }
        // Every page except the selected one is set to GONE, so hidden pages take no layout space
        // in the shared frame.
        for (int i = 0; i < pages.length; i++) {
            pages[i].setVisibility(i == tab ? View.VISIBLE : View.GONE);
            // Slot 5 has no navigation button, so its arrays are null and only its page visibility
            // is set.
            if (navIcons[i] == null) continue;
            boolean on = i == tab || (i == 4 && tab == 5); // Treffen und Räume teilen sich einen Reiter
            int c = on ? (Ui.DARK ? Ui.ACCENT_LIGHT : Ui.PETROL_DARK) : Ui.TEXT3;
            navIcons[i].setImageTintList(ColorStateList.valueOf(c));
            navLabels[i].setTextColor(c);
            navLabels[i].setTypeface(on ? Ui.BOLD : Ui.MEDIUM);
            navBoxes[i].setBackground(on ? Ui.accentSoft(dp(16)) : null);
        }
        // The newly shown page's content is rebuilt so it reflects state changed while it was
        // hidden.
        if (tab == 2) refreshMe();
        if (tab == 3) refreshVisitors();
        if (tab == 4) meetPane.refresh();
        if (tab == 5) roomsPane.refresh();
        // changed() then repaints the shared parts and rebuilds the nearby or chat list if one of
        // those pages is now showing.
        changed();
    }

    @SuppressWarnings("deprecation")

    private View buildVisitors() {
        // An empty scroll container. refreshVisitors fills it through Visits.fill.
        ScrollView sv = new ScrollView(this);
        sv.setVerticalScrollBarEnabled(false);
        visBox = Ui.column(this);
        visBox.setPadding(dp(14), dp(8), dp(14), dp(24));
        sv.addView(visBox);
        return sv;
    }

    /**
     * The first callback passed to Visits.fill turns visibility on only when the user is currently
     * invisible, so it never hides a visible user. The second callback repaints the tab badge.
     */
    private void refreshVisitors() {
        // „Sichtbar werden" aus der Liste heraus schaltet die Sichtbarkeit ein.
        Visits.fill(this, visBox, () -> { if (!Identity.get(this).visible()) toggleVisible(); },
                this::paintVisBadge);
    }

    /** Zuletzt frisch verbuchte neue Besucher (nur wenn man sichtbar ist), auf dem Reiter. */
    private void paintVisBadge() {
        // The early return covers the case where the badge view is missing.
        if (visBadge == null) return;
        // Invisible users always see zero new visitors, matching the rule that invisible users get
        // no visitor list.
        int n = Identity.get(this).visible() ? Visits.lastFresh : 0;
        visBadge.setVisibility(n > 0 ? View.VISIBLE : View.GONE);
        visBadge.setText(n > 99 ? "99+" : String.valueOf(n));
    }

    /** Im Hintergrund nachsehen, ob neue Besucher warten, und das Abzeichen aktualisieren. */
    private void checkVisitors() {
        // Nothing is checked before onboarding. Otherwise Visits.fresh runs on a worker thread and
        // the badge is repainted on the UI thread.
        if (!Identity.get(this).onboarded()) return;
        new Thread(() -> {
            Visits.fresh(this);
            runOnUiThread(this::paintVisBadge);
        }, "rangr-visits").start();
    }

    /**
     * Repaints the visibility pill and the status line from the current identity and engine state.
     */
    private void refreshHeader() {
        boolean vis = Identity.get(this).visible();
        SpannableString dot0 = new SpannableString(L.t(vis ? "●  Sichtbar" : "○  Unsichtbar"));
        // Only the first character, the dot, is coloured: green when visible, the muted text
        // colour when invisible.
        dot0.setSpan(new ForegroundColorSpan(vis ? 0xFF34D399 : Ui.TEXT3), 0, 1, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        visPill.setText(dot0);
        visPill.setBackground(Ui.ripple(vis
                ? Ui.stroked(0x1F34D399, 0x5534D399, dp(1), dp(20))
                : Ui.stroked(Ui.SURFACE2, Ui.LINE, dp(1), dp(20))));
        // The status line comes straight from the Bluetooth engine on every repaint.
        status.setText(eng.statusLine());
    }

    /**
     * Going invisible with at least one recorded visitor needs confirmation. Any other change is
     * applied at once.
     */
    private void toggleVisible() {
        boolean next = !Identity.get(this).visible();
        // Unsichtbar werden löscht die Besucherliste; sonst könnte man unsichtbar
        // nachsehen, wer geklickt hat, und danach wieder sichtbar werden.
        if (!next && Visits.lastCount > 0) {
            // Cancelling or dismissing the dialog rebuilds the "me" page when it is showing, so
            // its switch returns to "visible". Confirming clears both visitor counters before the
            // change is applied.
            new AlertDialog.Builder(this)
                    .setTitle(L.t("Unsichtbar werden?"))
                    .setMessage(L.t("Solange du unsichtbar bist, siehst du nicht, wer dich angeklickt hat – und deine Klicks sieht auch niemand. Fair ist fair.")
                            + "\n\n" + L.t("Deine Besucherliste wird dabei gelöscht. Sonst könnte man erst nachsehen, wer geklickt hat, und dann unbemerkt zurückklicken."))
                    .setPositiveButton(L.t("Unsichtbar werden"), (d, w) -> {
                        Visits.lastCount = 0; Visits.lastFresh = 0; applyVisible(false);
                    })
                    .setNegativeButton(L.t("Abbrechen"), (d, w) -> { if (tab == 2) refreshMe(); })
                    .setOnCancelListener(d -> { if (tab == 2) refreshMe(); })
                    .show();
            return;
        }
        // Becoming visible, or hiding with no recorded visitors, skips the confirmation.
        applyVisible(next);
    }

    /** Sichtbarkeit wirklich setzen (nach ggf. bestätigtem Löschen der Besucherliste). */
    private void applyVisible(boolean next) {
        // The new state is stored first, then the engine is told the profile changed.
        Identity.get(this).setVisible(next);
        // The engine is notified right after the flag changes, and the toast and repaints follow.
        eng.onProfileChanged();
        Ui.toast(this, L.t(next ? "Du bist wieder sichtbar" : "Unsichtbar: Du siehst andere, aber niemand sieht dich"));
        changed();
        paintVisBadge(); // der Reiter muss die geleerte Liste sofort zeigen
        if (tab == 2) refreshMe();
        // Besucherliste kurz verzögert neu laden.
        if (tab == 3) visBox.postDelayed(this::refreshVisitors, 800);
    }

    /**
     * Picks at most one banner message. The first matching case wins, in this order: no profile,
     * missing permissions, Bluetooth off, location permission in online mode, location services
     * off, no Bluetooth LE, an advertising error, server error.
     */
    private void refreshBanner() {
        boolean complete = Identity.get(this).onboarded();
        String text = null, btn = null; Runnable onClick = null;
        // Before onboarding, text stays null, so the banner is hidden.
        if (!complete) {
            // Vor dem Onboarding kein Hinweis.
        } else if (!Perms.ok(this)) {
            text = L.t("Rangr braucht die Berechtigung „Geräte in der Nähe“, um andere per Bluetooth zu finden."); btn = L.t("Erlauben");
            onClick = () -> {
                // „Nicht mehr fragen“ gibt es hier nur nach einem bereits gesehenen Dialog;
                // erst dann bleibt nur das Systemfenster.
                boolean permanently = false;
                // The loop sets the flag when any core permission currently has a rationale to
                // show.
                for (String p : Perms.core()) permanently |= shouldShowRequestPermissionRationale(p);
                // With no rationale for any core permission and a request already made in this
                // session, the button opens the app's system settings page. In every other case it
                // requests the permissions again and records that it asked.
                if (!permanently && askedPerms) startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", getPackageName(), null)));
                else { askedPerms = true; requestPermissions(Perms.request(), REQ_PERM); }
            };
        } else if (eng.state() == BleEngine.ST_BT_OFF) {
            text = L.t("Bluetooth ist ausgeschaltet."); btn = L.t("Einschalten");
            // If launching the Bluetooth enable request throws, the button falls back to the
            // system Bluetooth settings.
            onClick = () -> { try { startActivityForResult(new Intent(android.bluetooth.BluetoothAdapter.ACTION_REQUEST_ENABLE), REQ_BT); } catch (RuntimeException e) { startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS)); } };
        } else if (Identity.get(this).online() && !Perms.location(this)) {
            text = L.t("Erlaube den Standort, dann siehst du auch Leute weiter weg – mit gerundeter Entfernung."); btn = L.t("Erlauben");
            onClick = () -> {
                // Same choice as for the core permissions, but for coarse location alone, tracked
                // with askedLoc.
                boolean permanently = shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION);
                if (!permanently && askedLoc) startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", getPackageName(), null)));
                else { askedLoc = true; requestPermissions(Perms.locationRequest(), REQ_PERM); }
            };
        } else if (Perms.locationOff(this) || (Identity.get(this).online() && Perms.locationServiceOff(this))) {
            // Ohne Ortungsdienst findet die Bluetooth-Suche niemanden; der Knopf öffnet
            // die Standorteinstellungen.
            text = Perms.locationOff(this)
                    ? L.t("Auf deinem Android muss der Standort an sein, damit die Bluetooth-Suche funktioniert.")
                    : L.t("Der Standort ist ausgeschaltet – ohne ihn gibt es keine Entfernungen über das Internet.");
            btn = L.t("Öffnen"); onClick = () -> startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        } else if (eng.state() == BleEngine.ST_UNSUPPORTED) {
            text = L.t("Dieses Gerät unterstützt kein Bluetooth LE.");
        } else if (eng.state() == BleEngine.ST_RUNNING && eng.advError() == 5) {
            // Der Scan läuft – nur das Sichtbar-Sein fehlt.
            text = L.t("Dein Handy kann sich nicht sichtbar machen. Du siehst andere, aber sie dich nicht.");
        } else if (Identity.get(this).online() && NetEngine.get(this).status() == NetEngine.NS_ERROR) {
            // Per Bluetooth läuft alles weiter; daher kein Knopf.
            text = L.t("Der Rangr-Server ist gerade nicht erreichbar. Per Bluetooth geht alles weiter.");
        }
        // A null text hides the whole banner. The text and button are only updated when there is
        // something to show.
        banner.setVisibility(text == null ? View.GONE : View.VISIBLE);
        if (text != null) {
            bannerText.setText(text);
            // Messages without an action, such as "no Bluetooth LE", hide the button entirely.
            bannerBtn.setText(btn != null ? btn : "");
            bannerBtn.setVisibility(btn != null ? View.VISIBLE : View.GONE);
        }
        // Assigned on every path, so a banner that lost its action also loses its old click
        // handler.
        bannerAction = onClick;
    }


    /**
     * Mode 0 is the grid, mode 1 compact and mode 2 the list. The icon and the word both follow
     * the same index.
     */
    private String viewLabel() { return (nearView == 0 ? "▦  " : nearView == 1 ? "▤  " : "☰  ") + L.t(nearView == 0 ? "Raster" : nearView == 1 ? "Kompakt" : "Liste"); }

    /**
     * grid is null until buildNearby has created it, and the call does nothing before then.
     */
    private void applyNearView() {
        if (grid == null) return;
        // Three columns in grid mode, four in compact mode, one in list mode.
        grid.setNumColumns(nearView == 0 ? 3 : nearView == 1 ? 4 : 1);
        grid.setVerticalSpacing(dp(nearView == 2 ? 2 : 6));
        // Setting the same adapter again makes the grid rebuild every item, which matters because
        // list mode uses row views and the other modes use tiles.
        grid.setAdapter(nearby);
    }

    // ---- Datenfluss -------------------------------------------------------


    /** Listenzeile: Avatar · Name · Status bzw. Bio · Entfernung rechts. */
    @SuppressWarnings("deprecation")
    private View listRow(Item it, View convertView) {
        // A recycled view is reused only if it is a row tagged "row". A tile left over from grid
        // mode fails the check and a new row is built.
        LinearLayout row = convertView instanceof LinearLayout && "row".equals(convertView.getTag()) ? (LinearLayout) convertView : null;
        // A new row gets fixed child ids (icon, text1, text2, summary) so the binding code below
        // can find them by id in any reused row.
        if (row == null) {
            row = Ui.row(this);
            row.setTag("row");
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(8), dp(8), dp(8), dp(8));
            row.setBackground(Ui.rounded(Ui.cardBg(), dp(16)));
            AvatarView av = new AvatarView(this); av.setId(android.R.id.icon);
            row.addView(av, Ui.margins(Ui.lp(dp(52), dp(52)), 0, 0, dp(12), 0));
            LinearLayout texts = Ui.column(this);
            TextView title = Ui.text(this, "", 16, Ui.TEXT, Ui.BOLD); title.setId(android.R.id.text1); title.setSingleLine(true); texts.addView(title);
            TextView sub = Ui.text(this, "", 13, Ui.TEXT2, Ui.REGULAR); sub.setId(android.R.id.text2); sub.setMaxLines(2); texts.addView(sub);
            row.addView(texts, Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            TextView dist = Ui.text(this, "", 12, Ui.TEXT3, Ui.MEDIUM); dist.setId(android.R.id.summary);
            row.addView(dist, Ui.margins(Ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT), dp(8), 0, 0, 0));
        }
        // A null item is the own entry at the top. It shows the own avatar and mood, and offers to
        // set a mood when none is set.
        if (it == null) { // Selbsteintrag ganz oben in der Liste
            Identity me = Identity.get(this);
            String[] ms = Mood.of(me.mood());
            AvatarView av = (AvatarView) row.findViewById(android.R.id.icon);
            av.set(me.bitmap(), me.id, me.name(), false); av.setMood(ms == null ? null : ms[0]);
            ((TextView) row.findViewById(android.R.id.text1)).setText(L.t("Du"));
            ((TextView) row.findViewById(android.R.id.text2)).setText(ms == null ? L.t("＋ Stimmung eintragen") : ms[2]);
            ((TextView) row.findViewById(android.R.id.summary)).setText("");
            return row;
        }
        // p is null when a nearby device is seen before its profile is known. The row then shows
        // "…" as the name and has no bitmap.
        Peer p = it.p; String title = p == null ? "…" : p.displayName();
        AvatarView av = (AvatarView) row.findViewById(android.R.id.icon);
        // The last argument is true for direct-range entries (kind 0) and for online network
        // entries, and false for the rest.
        av.set(p == null ? null : p.bitmap(), it.id, title, it.kind == 0 || it.online);
        av.setMood(Mood.emoji(p));
        // The verified mark is only considered when a profile is known.
        boolean verified = p != null && NetEngine.get(this).isVerified(it.id);
        ((TextView) row.findViewById(android.R.id.text1)).setText(
                title + (p != null && p.age > 0 ? ", " + p.age : "") + (verified ? " ✔" : ""));
        // Unterzeile: Status, sonst Bio. Davor ungelesene Nachrichten, Favorit, neu,
        // Geburtstag, gemeinsamer Raum – jeweils nur wenn zutreffend.
        String st = p != null && p.status != null && !p.status.isEmpty() ? Status.text(p.status) : null;
        // A non-blank status text takes the place of the bio in the sub-line.
        String bio = st != null && !st.trim().isEmpty() ? st : (p == null ? "" : p.bio);
        // Badges are joined with " · " and placed on a line above the bio. For example, 3 unread
        // and a favourite gives "💬 3 · ⭐ Favorit", then a newline and the bio. With no badges,
        // only the bio is shown.
        StringBuilder badge = new StringBuilder();
        if (p != null) {
            if (p.unread > 0) badge.append("💬 ").append(p.unread > 99 ? "99+" : String.valueOf(p.unread));
            if (p.fav) badge.append(badge.length() > 0 ? " · " : "").append("⭐ ").append(L.t("Favorit"));
            if (p.isNew()) badge.append(badge.length() > 0 ? " · " : "").append(L.t("Neu"));
            if (Extras.hasBirthday(p.ext)) badge.append(badge.length() > 0 ? " · " : "").append("🎂 ").append(L.t("Geburtstag"));
            if (RoomScan.met(this, it.id))
                badge.append(badge.length() > 0 ? " · " : "").append("🔁 ").append(L.t("Schon im selben Raum"));
        }
        ((TextView) row.findViewById(android.R.id.text2)).setText(badge.length() > 0
                ? (bio != null && !bio.trim().isEmpty() ? badge + "\n" + bio : badge.toString()) : bio);
        ((TextView) row.findViewById(android.R.id.summary)).setText(
                it.kind == 0 ? Ui.distance(it.dist) : it.kind == 1 ? Ui.km((int) it.dist) : Ui.ago(it.lastSeen));
        return row;
    }

    @SuppressWarnings("deprecation")
    private void peek(Item it) {
        // Only people with a known profile photo can be previewed. For anyone else the long-press
        // does nothing.
        if (it.p == null || it.p.bitmap() == null) return;
        grid.performHapticFeedback(android.view.HapticFeedbackConstants.LONG_PRESS);
        // A full-screen, title-less dialog shows only the photo, scaled to fit, on a nearly opaque
        // black background.
        Dialog d = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        ImageView img = new ImageView(this);
        img.setImageBitmap(it.p.bitmap());
        img.setScaleType(ImageView.ScaleType.FIT_CENTER);
        img.setBackgroundColor(0xEE000000);
        d.setContentView(img);
        d.show();
        // Stored so the grid's touch listener can close the preview when the finger is lifted.
        peekDlg = d;
    }

    /** Benachrichtigt, wenn jemand in der Nähe ist, mit dem man schon im selben Raum war (höchstens einmal am Tag je Person). */
    private void reseen(List<Item> items) {
        // Per-person timestamps of the last notification are kept in the "reseen" preferences,
        // keyed by peer id.
        SharedPreferences sp = getSharedPreferences("reseen", 0);
        long now = System.currentTimeMillis();
        for (Item it : items) {
            // Only people in direct Bluetooth range with a known profile, who were already met in
            // the same room, are considered.
            if (it.kind != 0 || it.p == null || !RoomScan.met(this, it.id)) continue;
            // At most one notification per person per 24 hours (86,400,000 ms). A notification 23
            // hours ago blocks a new one; one 25 hours ago allows it.
            if (now - sp.getLong(it.id, 0) < 24 * 3600_000L) continue;
            // The timestamp is written before notifying, so a refresh that runs again at once does
            // not send a second notification.
            sp.edit().putLong(it.id, now).apply();
            Notif.info(this, "reseen-" + it.id, "🔁 " + it.p.displayName(),
                    L.t("ist wieder in der Nähe – ihr wart schon mal im selben Raum."),
                    new Intent(this, ProfileActivity.class).putExtra("id", it.id), it.p.bitmap());
        }
    }


    private static final class Item {
        /**
         * Kind 0 is seen directly over Bluetooth, kind 1 comes from the server's nearby list, and
         * kind 2 is a stored contact seen recently. The sort order and the tile and row styles all
         * branch on this value.
         */
        final String id; final Peer p; final int kind; // 0 BLE, 1 Netz, 2 bekannt (offline)
        /**
         * For kind 0, dist is formatted with Ui.distance. For kind 1 it is cut to an int and
         * formatted with Ui.km. For kind 2 the display uses lastSeen instead.
         */
        final boolean online; final float dist; final long lastSeen;
        Item(String id, Peer p, int kind, boolean online, float dist, long lastSeen) {
            this.id = id; this.p = p; this.kind = kind; this.online = online;
            this.dist = dist; this.lastSeen = lastSeen;
        }
    }

    /**
     * Collects items from three sources, using a seen set so each id appears only once and earlier
     * sources win. It then applies the mode and filter chips, sorts, updates the adapter and
     * notifications, and sets up the empty state and chip styles.
     */
    private void refreshNearby() {
        long now = System.currentTimeMillis();
        NetEngine net = NetEngine.get(this);
        // items and seen are rebuilt from scratch on every call. No state carries over between
        // refreshes except the mode flags.
        List<Item> items = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        // 1) BLE-Live – direkt in Reichweite
        for (String id : eng.liveIds()) {
            // Entries with no live record, or not seen for at least BleEngine.liveMs(), are
            // skipped, so stale Bluetooth sightings drop out.
            BleEngine.Live l = eng.live(id);
            if (l == null || now - l.lastSeen >= BleEngine.liveMs()) continue;
            Peer p = store.peer(id);
            // blockiert → ignorieren
            if (p != null && p.blocked) continue;
            // auch ohne bekanntes Profil anzeigen
            items.add(new Item(id, p, 0, true, BleEngine.meters(l.rssi), l.lastSeen));
            // Marking the id here keeps the network and stored-contact sources from adding a
            // second entry for the same person.
            seen.add(id);
        }
        // 2) Netz-Nahbereich
        for (String id : net.nearbyIds()) {
            // Someone seen both directly and through the server keeps only the direct entry with
            // its live distance.
            if (seen.contains(id)) continue;
            NetEngine.Remote r = net.remote(id);
            Peer p = store.peer(id);
            // Network entries need both a remote record and a stored profile. Unlike direct
            // sightings, they are never shown without a profile.
            if (r == null || p == null) continue;
            // Blocked peers and peers without a full profile are dropped from the network source
            // as well.
            if (p.blocked || !p.hasProfile()) continue;
            items.add(new Item(id, p, 1, r.online, r.dist, r.seen));
            seen.add(id);
        }
        // 3) Bekannte Kontakte, die in den letzten 30 min gesehen wurden
        Set<String> metSet = metOnly ? Encounters.metPeers(this) : null;
        // The set of met people is loaded only when the met chip is active, and it is used both to
        // keep older contacts and to filter below.
        for (Peer p : store.peers()) {
            if (seen.contains(p.id)) continue;
            // Stored contacts need a profile and a non-zero lastSeen, so people never seen at all
            // are left out.
            if (p.blocked || !p.hasProfile() || p.lastSeen == 0) continue;
            // Favoriten und „schon mal begegnet“ bleiben sichtbar, auch wenn sie
            // länger nicht mehr gesehen wurden
            boolean keep = now - p.lastSeen <= 30 * 60_000L
                    || (favOnly && p.fav)
                    || (metSet != null && metSet.contains(p.id));
            // The recency limit is 30 minutes (1,800,000 ms). Favourites pass regardless only in
            // favourites mode, and met people only in met mode.
            if (!keep) continue;
            // Stored contacts are marked offline and keep their last recorded distance.
            items.add(new Item(p.id, p, 2, false, p.lastDist, p.lastSeen));
        }
        // Begegnungen-Chip: nur wem du schon mal begegnet bist
        if (metSet != null) {
            // In met mode, every source is narrowed to people in the met set, including those
            // currently in Bluetooth range.
            List<Item> met = new ArrayList<>();
            for (Item i : items) if (metSet.contains(i.id)) met.add(i);
            items = met;
        }
        // „Neu bei Rangr“
        if (newOnly) {
            // "New" mode keeps only people with a known profile whose isNew() is true. Entries
            // without a profile are removed.
            List<Item> nws = new ArrayList<>();
            for (Item i : items) if (i.p != null && i.p.isNew()) nws.add(i);
            items = nws;
        }
        // komfortabler Filter
        Filter fl = Filter.load(this);
        // The saved filter is applied only when active. Direct Bluetooth entries are always passed
        // to it as online.
        if (fl.active()) {
            List<Item> kept = new ArrayList<>();
            for (Item i : items) {
                // Each item is checked with its profile, kind, online state and distance, so the
                // filter can treat the kinds differently.
                if (fl.matches(i.p, i.kind, i.online || i.kind == 0, i.dist)) kept.add(i);
            }
            items = kept;
        }
        // Favoriten-Chip
        if (favOnly) {
            // The favourites check runs after the general filter. In favourites mode the third
            // source already let older favourites through.
            List<Item> favs = new ArrayList<>();
            for (Item i : items) if (i.p != null && i.p.fav) favs.add(i);
            items = favs;
        }
        // Verifiziert-Chip: nur Profile mit blauem Haken (Selfie bestanden)
        if (verOnly) {
            // The verified check asks NetEngine per id, so it also applies to entries without a
            // profile.
            List<Item> ver = new ArrayList<>();
            for (Item i : items) if (net.isVerified(i.id)) ver.add(i);
            items = ver;
        }
        // Sortierung: BLE vor „nur Netz“ vor „zuletzt gesehen“, innerhalb der
        // Gruppe nach Nähe
        Collections.sort(items, (a, b) -> {
            // Kind ascending puts direct sightings first, then network entries, then stored
            // contacts.
            if (a.kind != b.kind) return Integer.compare(a.kind, b.kind);
            // „Kürzlich gesehen“: die aktuellsten zuerst
            if (a.kind == 2) return Long.compare(b.lastSeen, a.lastSeen);
            // Netz bei gleicher Distanz: online zuerst
            if (a.kind == 1 && a.dist == b.dist && a.online != b.online)
                return a.online ? -1 : 1;
            // Within kinds 0 and 1, closer comes first. For example, two direct sightings at 3.0
            // and 1.5 sort as 1.5, then 3.0.
            return Float.compare(a.dist, b.dist);
        });
        // The adapter's list is replaced as a whole, and the grid is told to redraw.
        nearby.items = items;
        nearby.notifyDataSetChanged();
        // Notifications are checked against the final, filtered list, so a hidden person triggers
        // nothing.
        reseen(items);
        // shown counts only other people. The own tile is always there on top of this count.
        final int shown = items.size();

        // The overlay appears when no one else is listed, while the own tile at position 0 still
        // exists.
        nearbyEmpty.setVisibility(shown == 0 ? View.VISIBLE : View.GONE);
        // Same column counts as applyNearView, used to estimate one tile's height.
        int cols = nearView == 0 ? 3 : nearView == 1 ? 4 : 1;
        // Before the grid is laid out its width is 0, so the screen width is used instead.
        int gw = grid.getWidth() > 0 ? grid.getWidth()
                : getResources().getDisplayMetrics().widthPixels;
        int tile = nearView == 2 ? dp(72)
                : (gw - dp(20) - (cols - 1) * dp(6)) / cols;
        // The overlay's top padding equals one tile height, so its text starts below the own tile.
        // For example, with 1080px width and 3px per dp in mode 0: (1080 − 60 − 2 × 18) / 3 =
        // 328px.
        nearbyEmpty.setPadding(dp(32), tile, dp(32), dp(40));

        // The empty-state texts depend on whether online mode is on.
        boolean hasNet = Identity.get(this).online();
        // Each active mode has its own empty message, checked in the same order as the chips.
        if (newOnly) {
            emptyTitle.setText(L.t("Gerade niemand Neues"));
            emptyText.setText(L.t("Hier erscheinen alle, die Rangr seit höchstens 7 Tagen nutzen. Sag Hallo und heiß sie willkommen 🌱"));
        } else if (metOnly) {
            emptyTitle.setText(L.t("Noch keine Begegnungen"));
            emptyText.setText(L.t("Wart ihr euch per Bluetooth ganz nah, merkt sich Rangr wann und grob wo – nur auf deinem Handy. ") +
                    L.t("Hier findest du alle wieder, denen du schon mal begegnet bist."));
        } else if (!fl.active() || shown == 0) {
            // Filter text is set only when the filter is active and nothing matched. With an
            // active filter and results, the texts are left as they are, because the overlay is
            // hidden anyway.
            if (fl.active()) {
                emptyTitle.setText(L.t("Niemand passt zum Filter"));
                emptyText.setText(L.t("Lockere den Filter (⚙) – ") + fl.describe() + ".");
            } else if (verOnly) {
                emptyTitle.setText(L.t("Gerade niemand Verifiziertes"));
                emptyText.setText(L.t("Hier erscheinen Profile mit blauem Haken ✔ – Leute, die per Selfie bestätigt haben, dass sie echt sind."));
            } else if (favOnly) {
                emptyTitle.setText(L.t("Noch keine Favoriten"));
                emptyText.setText(L.t("Markiere Profile mit ★, dann findest du sie hier wieder – auch wenn sie gerade nicht in Reichweite sind."));
            } else if (hasNet && net.active() && net.noLocation()) {
                // Online mode with an active network engine but no known location gets its own
                // waiting message.
                emptyTitle.setText(L.t("Standort wird ermittelt …"));
                emptyText.setText(L.t("Sobald dein Standort bekannt ist, siehst du hier Leute in deiner Umgebung. Per Bluetooth auch ganz ohne Internet."));
            } else if (this.eng.state() == BleEngine.ST_RUNNING || net.active()) {
                emptyTitle.setText(L.t("Suche nach Leuten in der Nähe …"));
                emptyText.setText(hasNet
                        ? L.t("Hier erscheinen alle, die Rangr nutzen – direkt per Bluetooth und über das Internet aus deiner Umgebung.")
                        : L.t("Alle, die Rangr geöffnet haben, erscheinen hier – ganz ohne Internet. Im Flugzeug, im Zug, auf dem Festival."));
            } else {
                emptyTitle.setText(hasNet ? L.t("Keine Verbindung") : L.t("Bluetooth ist nicht aktiv"));
                emptyText.setText(L.t("Sobald Bluetooth läuft, siehst du hier alle in deiner Nähe, die Rangr nutzen."));
            }
        }
        // "All" is highlighted only when no mode is active. The filter chip's label shows whether
        // a saved filter is in effect.
        Ui.styleChip(chipAll, !favOnly && !verOnly && !metOnly && !newOnly);
        Ui.styleChip(chipNew, newOnly);
        Ui.styleChip(chipFav, favOnly);
        Ui.styleChip(chipVer, verOnly);
        Ui.styleChip(chipMet, metOnly);
        // The filter chip's highlight reflects the saved filter, not any dialog still open.
        Ui.styleChip(chipFilter, fl.active());
        chipFilter.setText(L.t(fl.active() ? "⚙  Filter an" : "⚙  Filter"));
    }

    /**
     * Selecting a mode always clears "new", and the three other flags are replaced as a group
     * before the list is rebuilt.
     */
    private void setMode(boolean favOnly, boolean verOnly, boolean metOnly) {
        this.newOnly = false;
        this.favOnly = favOnly;
        this.verOnly = verOnly;
        this.metOnly = metOnly;
        refreshNearby();
    }

    private void filterDialog() {
        // The dialog fields start from the saved filter. Nothing is saved until "apply" or "reset"
        // is tapped.
        Filter f = Filter.load(this);
        LinearLayout box = Ui.column(this);
        box.setPadding(dp(22), dp(8), dp(22), 0);
        box.addView(Ui.text(this, L.t("Alter"), 14, Ui.TEXT2, Ui.MEDIUM));
        LinearLayout ageRow = Ui.row(this);
        EditText ageMin = Ui.field(this, "von", 3);
        EditText ageMax = Ui.field(this, "bis", 3);
        ageMin.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        ageMax.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        // Age bounds of 0 are treated as unset and leave the fields empty.
        if (f.ageMin > 0) ageMin.setText(String.valueOf(f.ageMin));
        if (f.ageMax > 0) ageMax.setText(String.valueOf(f.ageMax));
        ageRow.addView(ageMin, Ui.lp(0, -2, 1));
        ageRow.addView(Ui.text(this, "  –  ", 16, Ui.TEXT2, Ui.REGULAR));
        ageRow.addView(ageMax, Ui.lp(0, -2, 1));
        box.addView(ageRow, Ui.margins(Ui.lp(-1, -2), 0, dp(6), 0, dp(14)));

        // gestaffelte Entfernung
        TextView kmLabel = Ui.text(this, "", 14, Ui.TEXT2, Ui.MEDIUM);
        box.addView(kmLabel);
        SeekBar km = new SeekBar(this);
        // The seek bar moves over indexes into Filter.KM_STEPS, not over kilometres directly.
        km.setMax(Filter.KM_STEPS.length - 1);
        int pos = 0;
        // The last step equal to the saved maxKm is selected. If none matches, the bar starts at
        // index 0.
        for (int i = 0; i < Filter.KM_STEPS.length; i++) if (Filter.KM_STEPS[i] == f.maxKm) pos = i;
        km.setProgress(pos);
        // A step value of 0 is shown as "distance doesn't matter". Any other value is shown as "up
        // to N km".
        Runnable upd = () -> {
            int k = Filter.KM_STEPS[km.getProgress()];
            kmLabel.setText(k == 0 ? L.t("Entfernung: egal") : L.t("Entfernung: bis ") + k + " km");
        };
        // Called once right away, so the label is correct before the user touches the bar.
        upd.run();
        // The label follows every progress change, including ones made by code.
        km.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar s, int p, boolean u) { upd.run(); }
            public void onStartTrackingTouch(SeekBar s) {}
            public void onStopTrackingTouch(SeekBar s) {}
        });
        box.addView(km, Ui.margins(Ui.lp(-1, -2), 0, dp(4), 0, dp(10)));

        // The online, photo and "fits me" switches start from the saved filter, and their states
        // are read only when "apply" is tapped.
        Switch onlySw = new Switch(this);
        onlySw.setText(L.t("Nur wer gerade online ist"));
        onlySw.setTextColor(Ui.TEXT);
        Ui.tintSwitch(onlySw);
        onlySw.setChecked(f.onlineOnly);
        box.addView(onlySw, Ui.margins(Ui.lp(-1, -2), 0, dp(6), 0, dp(6)));

        Switch phoSw = new Switch(this);
        phoSw.setText(L.t("Nur mit Profilfoto"));
        phoSw.setTextColor(Ui.TEXT);
        Ui.tintSwitch(phoSw);
        phoSw.setChecked(f.photoOnly);
        box.addView(phoSw, Ui.margins(Ui.lp(-1, -2), 0, dp(6), 0, dp(6)));

        Switch fitSw = new Switch(this);
        fitSw.setText(L.t("Nur wer zu mir passt"));
        fitSw.setTextColor(Ui.TEXT);
        Ui.tintSwitch(fitSw);
        fitSw.setChecked(f.fitsOnly);
        box.addView(fitSw, Ui.margins(Ui.lp(-1, -2), 0, dp(6), 0, 0));
        box.addView(Ui.text(this,
                        L.t("Wenn ihr beide Dates sucht: Geschlecht und „Interesse an“ müssen gegenseitig passen. Wer Freundschaft sucht, bleibt sichtbar."),
                        12, Ui.TEXT3, Ui.REGULAR),
                Ui.margins(Ui.lp(-1, -2), 0, dp(2), 0, dp(6)));
        box.addView(Ui.text(this, L.t("Per Bluetooth in Reichweite zählt immer als nah und online."), 12, Ui.TEXT3, Ui.REGULAR),
                Ui.margins(Ui.lp(-1, -2), 0, dp(6), 0, 0));

        new AlertDialog.Builder(this).setTitle(L.t("⚙ Filter"))
                .setView(box)
                .setPositiveButton(L.t("Anwenden"), (d, w) -> {
                    // A fresh Filter is built from all dialog fields and saved as a whole, so no
                    // old value survives.
                    Filter n = new Filter();
                    n.ageMin = Filter.num(ageMin.getText().toString());
                    n.ageMax = Filter.num(ageMax.getText().toString());
                    // The selected index is converted back into a kilometre value through the same
                    // step table.
                    n.maxKm = Filter.KM_STEPS[km.getProgress()];
                    n.onlineOnly = onlySw.isChecked();
                    n.photoOnly = phoSw.isChecked();
                    // The null check never fails here, since fitSw is always created above.
                    n.fitsOnly = fitSw != null && fitSw.isChecked();
                    n.save(this);
                    refreshNearby();
                })
                .setNeutralButton(L.t("Zurücksetzen"), (d, w) -> {
                    // "Reset" saves a default Filter, which the refresh then treats as whatever a
                    // new Filter reports for active().
                    new Filter().save(this);
                    refreshNearby();
                })
                .setNegativeButton(L.t("Abbrechen"), null).show();
    }

    /** „Gerade da“ – Freitext mit wählbarer Anzeigedauer. */
    private void hereDialog() {
        Identity id = Identity.get(this);
        // The stored status is parsed to prefill the text field and to decide whether a "remove"
        // button is offered.
        JSONObject cur = Status.parse(id.status());
        LinearLayout box = Ui.column(this);
        box.setPadding(dp(22), dp(8), dp(22), 0);
        TextView hint = Ui.text(this, L.t("Sag Leuten in der Nähe, wo du gerade bist – z. B. „Biergarten am See“. ") +
                L.t("Der Hinweis verschwindet von selbst."), 14, Ui.TEXT2, Ui.REGULAR);
        hint.setLineSpacing(0, 1.15f);
        box.addView(hint, Ui.margins(Ui.lp(-1, -2), 0, 0, 0, dp(10)));
        EditText field = Ui.field(this, L.t("Wo bist du gerade?"), 40);
        // The prefill uses the "t" key of the parsed status.
        if (cur != null) field.setText(cur.optString("t"));
        box.addView(field);
        // Choosable display durations in hours. The chip at index i offers hours[i].
        final long[] hours = {1, 2, 3, 5, 8};
        // A one-element array, so the chip click lambdas can change the selection. Index 1 (2
        // hours) is the default.
        final int[] sel = {1};
        LinearLayout row = Ui.row(this);
        List<TextView> chipViews = new ArrayList<>();
        for (int i = 0; i < hours.length; i++) {
            TextView c = Ui.chip(this, hours[i] + L.t(" Std."), i == sel[0]);
            final int idx = i;
            // Tapping a chip stores its index and restyles all chips, so exactly one looks
            // selected.
            c.setOnClickListener(v -> {
                sel[0] = idx;
                for (int j = 0; j < chipViews.size(); j++) {
                    Ui.styleChip(chipViews.get(j), j == idx);
                }
            });
            chipViews.add(c);
            row.addView(c, Ui.margins(Ui.lp(-2, -2), 0, 0, dp(6), 0));
        }
        HorizontalScrollView sv = new HorizontalScrollView(this);
        sv.setHorizontalScrollBarEnabled(false);
        sv.addView(row);
        box.addView(sv, Ui.margins(Ui.lp(-1, -2), 0, dp(12), 0, 0));

        AlertDialog.Builder b = new AlertDialog.Builder(this)
                .setTitle(L.t("📍 Gerade da")).setView(box)
                .setPositiveButton(L.t("Zeigen"), (d, w) -> {
                    String text = field.getText().toString().trim();
                    // An empty text saves nothing, and the dialog still closes.
                    if (text.isEmpty()) return;
                    // The expiry is now plus hours × 3,600,000 ms. For example, choosing 3 hours
                    // expires 10,800,000 ms from now.
                    id.setStatus(text, System.currentTimeMillis() + hours[sel[0]] * 3_600_000L);
                    // Both the network engine and the Bluetooth engine are notified so either path
                    // can spread the new status.
                    NetEngine.get(this).kick();
                    eng.onProfileChanged();
                    Ui.toast(this, L.t("Wird ") + hours[sel[0]] + L.t(" Std. lang angezeigt"));
                    refreshMe();
                })
                .setNegativeButton(L.t("Abbrechen"), null);
        // "Remove" is offered only when a status exists. It clears the text and sets the expiry to
        // 0.
        if (cur != null) b.setNeutralButton(L.t("Entfernen"), (d, w) -> {
            id.setStatus(null, 0);
            NetEngine.get(this).kick();
            eng.onProfileChanged();
            refreshMe();
        });
        b.show();
    }

    private void restartApp() {
        // The pending intent relaunches this activity in a fresh task. FLAG_IMMUTABLE is required
        // for pending intents on recent Android versions.
        PendingIntent pi = PendingIntent.getActivity(this, 991,
                new Intent(this, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The relaunch is scheduled 400 ms ahead, before the process is ended below.
        AlarmManager am = getSystemService(AlarmManager.class);
        if (am != null) {
            // The alarm fires once at the given wall-clock time and starts the pending intent.
            am.set(AlarmManager.RTC, System.currentTimeMillis() + 400, pi);
        }
        // All activities are closed and the process is killed, so a newly chosen language setting
        // is read by a fresh process when the alarm relaunches the app.
        finishAffinity();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    // ═════════════════════ Reise-Modus ═════════════════════
    private void travelDialog() {
        // Lets the user pick a destination city and a date range. The city is geocoded in the
        // background and the trip saved as JSON; "end" clears it.
        Identity id = Identity.get(this);
        // A non-null active trip prefills the city ("c") and dates ("f", "t") and turns the main
        // button into "save".
        JSONObject cur = id.travelActive();
        LinearLayout box = Ui.column(this);
        box.setPadding(dp(22), dp(8), dp(22), 0);
        TextView info = Ui.text(this,
                L.t("Über das Internet siehst du dann Leute am Reiseziel – und sie dich, mit dem Hinweis „✈️ Kommt nach …“. ") +
                L.t("Per Bluetooth findest du weiter alle direkt um dich herum. Nach dem letzten Reisetag endet der Modus von selbst."),
                13, Ui.TEXT2, Ui.REGULAR);
        info.setLineSpacing(0, 1.15f);
        box.addView(info);

        EditText city = Ui.field(this, L.t("Stadt, z. B. Berlin"), 40);
        city.setSingleLine();
        if (cur != null) city.setText(cur.optString("c"));
        box.addView(city, Ui.margins(Ui.lp(-1, -2), 0, dp(12), 0, 0));

        // Days are ints in year × 10000 + month × 100 + day form. The default range runs from
        // today to three days later.
        final int today = de.brivoto.nahbar.Extras.today();
        // One-element arrays let the date picker callbacks change the range after the dialog is
        // built.
        final int[] from = {cur != null ? cur.optInt("f") : today};
        final int[] to = {cur != null ? cur.optInt("t")
                : de.brivoto.nahbar.Extras.addDays(today, 3)};
        TextView period = Ui.chip(this, "", false);
        final Runnable[] updPeriod = new Runnable[1];
        updPeriod[0] = () -> period.setText("📅 " + de.brivoto.nahbar.Extras.fmtDay(from[0])
                + " – " + de.brivoto.nahbar.Extras.fmtDay(to[0]) + "  ✎");
        updPeriod[0].run();
        // The first picker sets the start day, earliest today. Its callback opens a second picker
        // for the end day, earliest the new start.
        period.setOnClickListener(v ->
                pickDay(from[0], de.brivoto.nahbar.Extras.today(), picked -> {
                    from[0] = picked;
                    // A start moved past the end also moves the end, so the range is never
                    // reversed while the second picker is open.
                    if (to[0] < picked) to[0] = picked;
                    // The period text is updated both after the start is picked and again after
                    // the end, so a cancelled second picker still shows the new start.
                    pickDay(to[0], picked, p2 -> { to[0] = p2; updPeriod[0].run(); });
                    updPeriod[0].run();
                }));
        box.addView(period, Ui.margins(Ui.lp(-2, -2), 0, dp(10), 0, 0));

        AlertDialog.Builder b = new AlertDialog.Builder(this)
                .setTitle(L.t("✈️ Reise-Modus")).setView(box)
                .setPositiveButton(L.t(cur != null ? "Speichern" : "Einschalten"), (d, w) -> {
                    // Runs of whitespace collapse to one space before trimming. For example, "
                    // New   York " becomes "New York".
                    String name = city.getText().toString().replaceAll("\\s+", " ").trim();
                    if (name.isEmpty()) {
                        Ui.toast(this, L.t("Bitte gib eine Stadt ein"));
                        return;
                    }
                    // The save is refused when the end day is already past or before the start,
                    // even if the pickers were bypassed by saved values.
                    if (to[0] < de.brivoto.nahbar.Extras.today() || to[0] < from[0]) {
                        Ui.toast(this, L.t("Der Zeitraum passt nicht"));
                        return;
                    }
                    Ui.toast(this, L.t("Suche ") + name + " …");
                    // Geocoding can block, so it runs on a worker thread. Results reach the screen
                    // through runOnUiThread.
                    new Thread(() -> {
                        try {
                            List<Address> hits = new Geocoder(this, L.locale())
                                    .getFromLocationName(name, 1);
                            // An empty lookup is turned into an exception so it takes the same
                            // "not found" path as a network error.
                            if (hits == null || hits.isEmpty()) throw new IOException(L.t("nicht gefunden"));
                            Address a = hits.get(0);
                            // The stored label prefers the geocoder's locality name and falls back
                            // to the typed text. It is clipped before saving.
                            String label = a.getLocality() != null ? a.getLocality() : name;
                            JSONObject t = new JSONObject()
                                    .put("c", Profiles.clip(label, 40))
                                    .put("lat", a.getLatitude())
                                    .put("lon", a.getLongitude())
                                    .put("f", from[0]).put("t", to[0]);
                            // The whole trip is saved as one JSON string, and the network engine
                            // is notified right after.
                            id.setTravel(t.toString());
                            NetEngine.get(this).kick();
                            runOnUiThread(() -> {
                                Ui.toast(this, L.t("✈️ Reise-Modus an: ") + label);
                                refreshMe();
                                // lafHintOnce runs only after a successful save and shows its
                                // suggestion at most once.
                                lafHintOnce();
                            });
                        } catch (Exception e) {
                            // Any failure, whether lookup, JSON or storage, shows the same message
                            // containing the typed name.
                            runOnUiThread(() -> Ui.toast(this, "„" + name + L.t("“ wurde nicht gefunden – Internet an? Probier es mit dem Stadtnamen.")));
                        }
                    }).start();
                })
                .setNegativeButton(L.t("Abbrechen"), null);
        if (cur != null) b.setNeutralButton(L.t("Beenden"), (d, w) -> {
            // Ending the trip stores an empty string in place of the JSON.
            id.setTravel("");
            NetEngine.get(this).kick();
            refreshMe();
            Ui.toast(this, L.t("Reise-Modus beendet"));
        });
        b.show();
    }

    // Chats


    // Me


    private interface DayCb { void on(int yyyymmdd); }

    private void pickDay(int current, int minDay, DayCb cb) {
        // The int day is split into year, month and day. The month is lowered by 1 for the picker,
        // whose months count from 0, and the callback adds it back. For year Y, month M, day D the
        // callback returns Y × 10000 + M × 100 + D.
        DatePickerDialog dlg = new DatePickerDialog(this,
                (view, y, m, d) -> cb.on(y * 10000 + (m + 1) * 100 + d),
                current / 10000, (current / 100) % 100 - 1, current % 100);
        // The earliest selectable day is minDay at midnight in the local calendar.
        Calendar min = Calendar.getInstance();
        // Same split as above, with the month moved to the Calendar's zero-based count.
        min.set(minDay / 10000, (minDay / 100) % 100 - 1, minDay % 100, 0, 0, 0);
        dlg.getDatePicker().setMinDate(min.getTimeInMillis());
        // Hoechstens 60 Tage nach dem fruehesten Tag.
        min.add(Calendar.DAY_OF_MONTH, 60);
        // The latest selectable day is 60 days after minDay. The same Calendar object is reused
        // after adding the days.
        dlg.getDatePicker().setMaxDate(min.getTimeInMillis());
        dlg.show();
    }

    // --- gemeinsame Bausteine -------------------------------------------

    private View navRow(String icon, String title, String sub, Runnable go) {
        // A tappable settings row: icon, then a title above a sub-line, then a chevron.
        // highlight() depends on this nesting: the title sits in a column that sits in the row.
        LinearLayout r = Ui.row(this);
        r.setPadding(0, dp(10), 0, dp(6));
        r.setBackground(Ui.ripple(null));
        r.addView(Ui.text(this, icon, 20, Ui.TEXT, Ui.REGULAR),
                Ui.margins(Ui.lp(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT), 0, 0, dp(12), 0));
        LinearLayout txt = Ui.column(this);
        txt.addView(Ui.text(this, title, 16, Ui.TEXT, Ui.MEDIUM));
        TextView s = Ui.text(this, sub, 13, Ui.TEXT2, Ui.REGULAR);
        s.setLineSpacing(0, 1.15f);
        txt.addView(s, Ui.margins(Ui.lp(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT), 0, dp(2), 0, 0));
        r.addView(txt, Ui.lp(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        r.addView(Ui.text(this, "›", 22, Ui.TEXT3, Ui.REGULAR),
                Ui.margins(Ui.lp(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT), dp(8), 0, 0, 0));
        // The whole row is the click target, not only the title.
        r.setOnClickListener(v -> go.run());
        return r;
    }

    private void openPeer(Item it) {
        // People whose profile has not arrived yet only get a toast instead of an empty profile
        // screen.
        if (it.p != null && it.p.hasProfile()) {
            startActivity(new Intent(this, ProfileActivity.class).putExtra("id", it.id));
        } else {
            Ui.toast(this, L.t("Profil wird noch geladen …"));
        }
    }

    private void refreshChats() {
        // Builds either the normal or the archived chat list, and counts archived chats for the
        // footer in the same pass.
        List<Msg> out = new ArrayList<>();
        int archived = 0;
        for (Msg m : store.lastMessages()) {
            // Gruppen, aus denen man raus ist, nicht anzeigen.
            if (m.isGroup()) {
                // Group chats whose group is no longer known to the store are skipped.
                if (store.groupOf(m.peer) == null) continue;
            } else {
                // Chats mit blockierten Kontakten ausblenden.
                Peer pp = store.peer(m.peer);
                // Direct chats with a blocked contact are skipped. A chat whose contact is unknown
                // stays visible.
                if (pp != null && pp.blocked) continue;
            }
            // The archived count includes every archived chat that survived the checks above,
            // whichever list is showing.
            boolean isArch = store.archived(m.peer);
            if (isArch) archived++;
            // Keeps only the chats that belong to the list being shown, normal or archived.
            if (isArch != showArchive) continue;
            out.add(m);
        }
        // Archiv geleert: zurueck zur Chatliste.
        if (showArchive && archived == 0) { showArchive = false; refreshChats(); return; }
        // The adapter's list is replaced and the list redrawn.
        chats.items = out;
        chats.notifyDataSetChanged();
        archHeadText.setVisibility(showArchive ? View.VISIBLE : View.GONE);
        // In the archive view the footer offers the way back. In the normal view it shows the
        // archive with its count, for example "Archiv (3)".
        archRow.setText(showArchive
                ? "‹ " + L.t("Zurück zu den Chats")
                : "🗄 " + L.t("Archiv") + " (" + archived + ")");
        // The footer is hidden only in the normal view when nothing is archived.
        archRow.setVisibility(showArchive || archived > 0 ? View.VISIBLE : View.GONE);
        // The empty state appears only when there are no chats at all, archived ones included.
        chatsEmpty.setVisibility(out.isEmpty() && archived == 0 ? View.VISIBLE : View.GONE);
    }

    // --- Reiter: Ich ----------------------------------------------------

    private void meOpen(String sec) {
        // Switches the "me" page to another section and rebuilds it at once.
        meSec = sec;
        refreshMe();
        // Neuer Bildschirm faengt oben an, nicht an der alten Scrollposition.
        View p = (View) meBox.getParent();
        // Scrolls the container back to the top so the new section does not open at the old scroll
        // position.
        if (p != null) p.scrollTo(0, 0);
    }

    private void meHead(String title, String sub) {
        // A section header row: a back button to the overview plus the title. An optional
        // explanatory line follows below.
        LinearLayout back = Ui.row(this);
        back.setGravity(Gravity.CENTER_VERTICAL);
        // The back button always returns to the overview, not to the previous section.
        TextView b = Ui.button(this, "‹ " + L.t("Ich"), 1);
        b.setOnClickListener(v -> meOpen(""));
        back.addView(b);
        back.addView(Ui.text(this, title, 22, Ui.TEXT, Ui.BOLD),
                Ui.margins(Ui.lp(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1), dp(12), 0, 0, 0));
        meBox.addView(back, Ui.margins(Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT), 0, dp(4), 0, 0));
        if (sub != null) {
            TextView tip = Ui.text(this, sub, 13, Ui.TEXT2, Ui.REGULAR);
            tip.setLineSpacing(0, 1.15f);
            meBox.addView(tip, Ui.margins(Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT), 0, dp(10), 0, 0));
        }
    }

    private LinearLayout meCard(String title) {
        // The card is added to meBox right away and returned for filling, so the order of meCard
        // calls is the order on screen.
        LinearLayout c = Ui.card(this);
        if (title != null) c.addView(Ui.label(this, title));
        // Each card gets 12dp of space above it.
        meBox.addView(c, Ui.margins(Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT), 0, dp(12), 0, 0));
        return c;
    }

    /** Fettes "An:" vor dem ersten Wert und, falls vorhanden, fettes "Aus:" vor dem zweiten. */
    private CharSequence onOff(String on, String off) {
        // Builds a text with a bold "An:" label before the first value and, if a second value is
        // given, a new line with a bold "Aus:" label before it.
        android.text.SpannableStringBuilder b = new android.text.SpannableStringBuilder();
        int s = b.length();
        b.append(L.t("An:"));
        // Only the label is bold. The value is appended after the span is set, so it stays normal.
        b.setSpan(new android.text.style.StyleSpan(Typeface.BOLD), s, b.length(), 0);
        b.append(" ").append(on);
        if (off != null) {
            b.append("\n");
            int s2 = b.length();
            b.append(L.t("Aus:"));
            b.setSpan(new android.text.style.StyleSpan(Typeface.BOLD), s2, b.length(), 0);
            b.append(" ").append(off);
        }
        return b;
    }

    private void refreshMe() {
        Identity me = Identity.get(this);
        // The section is always rebuilt from scratch. Switches therefore reflect the stored state
        // again after a cancelled change.
        meBox.removeAllViews();
        // Unknown section keys, including "", show the overview.
        switch (meSec) {
            case "profile": meProfile(me); break;
            case "vis": meVisibility(me); break;
            case "echt": meEcht(me); break;
            case "friends":
                meHead(L.t("Freunde"), null);
                meBox.addView(Friends.meCard(this),
                        Ui.margins(Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT), 0, dp(12), 0, 0));
                break;
            case "album": meAlbum(); break;
            case "app": meApp(me); break;
            // The overview is also what "safety" and "addons" would show, but goSetting starts
            // activities for those instead of coming here.
            default: meHub(me);
        }
    }

    private void meHub(Identity me) {
        // The overview: heading, settings search, own profile card, rows to the sub-sections,
        // legal links and a version line.
        TextView hd = Ui.text(this, L.t("Ich"), 26, Ui.TEXT, Ui.BOLD);
        meBox.addView(hd, Ui.margins(Ui.lp(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT), 0, dp(4), 0, 0));

        // Suche in den Einstellungen.
        meSearch();

        // Die eigene Karte: Foto, Stimmung, Vorschau. Antippen oeffnet das Profil.
        View.OnClickListener toProf = v -> startActivity(
                new Intent(this, ProfileActivity.class).putExtra("self", true));
        // The own card opens the own profile both from the avatar and from the preview button.
        LinearLayout card = Ui.card(this);
        LinearLayout row = Ui.row(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        AvatarView av = new AvatarView(this);
        // The own avatar is drawn with the online flag false.
        av.set(me.bitmap(), me.id, me.name(), false);
        av.setOnClickListener(toProf);
        row.addView(av, new LinearLayout.LayoutParams(dp(64), dp(64)));
        LinearLayout txt = Ui.column(this);
        TextView nm = Ui.text(this, me.name() + (me.age() > 0 ? ", " + me.age() : ""),
                19, Ui.TEXT, Ui.BOLD);
        nm.setSingleLine(); nm.setEllipsize(android.text.TextUtils.TruncateAt.END);
        txt.addView(nm);
        // The status text is green when visible and muted when invisible, with a stealth suffix
        // when stealth mode is on.
        boolean vis = me.visible();
        String st = (vis ? "● " + L.t("Sichtbar") : "○ " + L.t("Unsichtbar"))
                + (me.stealth() ? " · 🥷 " + L.t("Tarnmodus") : "");
        txt.addView(Ui.text(this, st, 13, vis ? 0xFF34D399 : Ui.TEXT3, Ui.MEDIUM),
                Ui.margins(Ui.lp(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT), 0, dp(2), 0, 0));
        // The verification state string drives both the badge on this card and the sub-line of the
        // authenticity row. The code checks "verified" and "pending" and treats every other value
        // as not confirmed.
        String echt = NetEngine.get(this).myVerifyState();
        if ("verified".equals(echt))
            txt.addView(Ui.text(this, "✔ " + L.t("Echt bestätigt"), 13, 0xFF3B9BFF, Ui.MEDIUM));
        row.addView(txt, Ui.margins(Ui.lp(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1), dp(14), 0, dp(8), 0));
        TextView prev = Ui.button(this, "👁 " + L.t("Vorschau"), 1);
        prev.setOnClickListener(toProf);
        row.addView(prev);
        card.addView(row);
        // With a mood set, the button shows its emoji and text (fields 0 and 2); otherwise it asks
        // how the user feels.
        String[] mood = Mood.of(me.mood());
        TextView mo = Ui.button(this,
                mood != null ? mood[0] + " " + mood[2] : "🙂 " + L.t("Wie fühlst du dich?"),
                1);
        // Picking a mood rebuilds the page so the new mood shows at once.
        mo.setOnClickListener(v -> Mood.pick(this, this::refreshMe));
        card.addView(mo, Ui.margins(Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT), 0, dp(12), 0, 0));
        meBox.addView(card, Ui.margins(Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT), 0, dp(12), 0, 0));

        // Wegweiser zu den Unterbildschirmen, gruppiert in einer Karte.
        LinearLayout g = meCard(null);
        // Each row's sub-line summarises that section's current state, so the overview doubles as
        // a status view.
        g.addView(navRow("👤", L.t("Mein Profil"),
                L.t("Foto, Texte, Angaben, Fragen, Reise"),
                () -> meOpen("profile")));
        g.addView(divider());
        // The visibility row's summary adds stealth, verified-only and Bluetooth-only notes when
        // they apply.
        StringBuilder vs = new StringBuilder(vis
                ? L.t("Sichtbar") : L.t("Unsichtbar"));
        if (me.stealth()) vs.append(" · ").append(L.t("Tarnmodus"));
        if (me.onlyVerified()) vs.append(" · ").append(L.t("Nur Verifizierte"));
        if (!me.online()) vs.append(" · ").append(L.t("Nur Bluetooth"));
        g.addView(navRow("👁", L.t("Sichtbarkeit und Kontakt"),
                vs.toString(), () -> meOpen("vis")));
        g.addView(divider());
        g.addView(navRow("👥", L.t("Freunde"),
                L.t("Was Freunde über dich sagen"),
                () -> meOpen("friends")));
        g.addView(divider());
        g.addView(navRow("✔", L.t("Echtheit"),
                "verified".equals(echt) ? "✔ " + L.t("Echt bestätigt")
                : "pending".equals(echt) ? "⏳ " + L.t("Selfie wird geprüft")
                : L.t("Noch nicht bestätigt"),
                () -> meOpen("echt")));
        g.addView(divider());
        // With no albums the sub-line explains what albums are; otherwise it shows their count.
        int albums = Album.albums(this).size();
        g.addView(navRow("🖼️", L.t("Alben"),
                (albums == 0 ? L.t("Offen oder nur auf Zeit freigeben")
                        : L.t("{x} Alben").replace("{x}", String.valueOf(albums)))
                + " · " + L.t("Tresor"),
                () -> meOpen("album")));
        g.addView(divider());
        g.addView(navRow("🛡", L.t("Sicherheit beim Treffen"),
                Safety.summary(this),
                () -> startActivity(new Intent(this, SafetyActivity.class))));
        g.addView(divider());
        int games = Addons.games(this).size();
        g.addView(navRow("🎮", L.t("Spiele"),
                games == 0 ? L.t("Schach, Mühle, Vier gewinnt, Schiffe versenken …")
                        : L.t("{x} Spiele").replace("{x}", String.valueOf(games)),
                () -> startActivity(new Intent(this, AddonsActivity.class))));
        g.addView(divider());
        // A last backup time of 0 means no backup was ever made, and the app row then shows a
        // warning instead of its usual sub-line.
        long lastBackup = Backup.prefs(this).getLong("last_ts", 0);
        g.addView(navRow("⚙️", L.t("App und Konto"),
                lastBackup > 0 ? L.t("Sprache, Aussehen, Sperre, Sicherung")
                        : "⚠️ " + L.t("Noch keine Datensicherung"),
                () -> meOpen("app")));

        // Links zu den Rechtstexten.
        LinearLayout lrow = Ui.row(this);
        lrow.setGravity(Gravity.CENTER);
        // Each pair is a label and a page name; the link opens the fixed base address with that
        // page name appended.
        String[][] links = {
                {L.t("Impressum"), "impressum.html"},
                {L.t("Datenschutz"), "datenschutz.html"},
                {L.t("Nutzungsbedingungen"), "nutzungsbedingungen.html"}};
        for (String[] l : links) {
            TextView t = Ui.text(this, l[0], 13, Ui.TEXT2, Ui.MEDIUM);
            t.setPadding(dp(8), dp(8), dp(8), dp(8));
            // Each lambda captures its own pair l, so every link opens its own page.
            t.setOnClickListener(v -> openUrl("https://app.example/" + l[1]));
            lrow.addView(t);
        }
        meBox.addView(lrow, Ui.margins(Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT), 0, dp(12), 0, 0));
        String ver = "";
        // If the version lookup fails, the footer shows the name without a version.
        try { ver = getPackageManager().getPackageInfo(getPackageName(),0).versionName; }
        catch (Exception e) {}
        TextView foot = Ui.text(this, "Strangr " + ver + " · find your app.example", 12, Ui.TEXT3, Ui.REGULAR);
        foot.setGravity(Gravity.CENTER);
        meBox.addView(foot, Ui.margins(Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT), 0, dp(6), 0, 0));
    }

    /**
     * Suchindex der Einstellungen: je Eintrag {Titel, Bildschirm, Stichwoerter}.
     */
    private String[][] settingsIndex() {
        // Each entry is {title, section key, extra search words}. The section keys match
        // refreshMe's cases plus "safety" and "addons", which goSetting opens as activities, and
        // "" for the overview.
        String profile = L.t("Mein Profil");
        String vis = L.t("Sichtbarkeit und Kontakt");
        String app = L.t("App und Konto");
        // Titles must read exactly like the row titles on screen, since highlight() searches the
        // rebuilt section for them. "Immer erreichbar" is trimmed because its row may add a check
        // mark, which the prefix search still matches.
        return new String[][] {
                {L.t("Wie fühlst du dich?"), "", L.t("Ich")},
                {L.t("Profil bearbeiten"), "profile", profile + " " + L.t("Foto, Texte, Angaben, Fragen")},
                {L.t("Weitere Fotos"), "profile", profile},
                {L.t("So sehen dich andere"), "profile", profile},
                {L.t("QR-Code teilen"), "profile", profile},
                {L.t("Gerade da"), "profile", profile},
                {L.t("Reise-Modus"), "profile", profile},
                {L.t("Addons und Spiele"), "addons",
                        L.t("Schach Mühle Vier gewinnt Schiffe versenken Spiele Addon")},
                {L.t("Sichtbar für andere"), "vis", vis},
                {L.t("Auch über das Internet"), "vis", vis},
                {L.t("🥷 Tarnmodus"), "vis", vis},
                {L.t("Begegnungen merken"), "vis", vis},
                {L.t("Bei Wiederbegegnung Bescheid geben"), "vis", vis},
                {L.t("Nur Verifizierte dürfen mir schreiben"), "vis", vis},
                {L.t("Fotos und Videos direkt senden"), "vis", vis},
                {L.t("IP-Adresse verbergen"), "vis", vis + " IP WebRTC"},
                {L.t("🧹 Möglichen Spam blockieren"), "vis", vis},
                {L.t("Blockierte Profile"), "vis", vis},
                {L.t("Freunde"), "friends", L.t("Was Freunde über dich sagen")},
                {L.t("Selfie-Verifizierung"), "echt", L.t("Echtheit")},
                {L.t("Mit Google bestätigen"), "echt", L.t("Echtheit")},
                {L.t("Alben"), "album", L.t("Privates Album") + " " + L.t("Offen oder nur auf Zeit freigeben")},
                {L.t("Neues Album"), "album", L.t("Alben")},
                {L.t("Wer schaut was an"), "album", L.t("Alben")},
                {L.t("Tresor"), "album", L.t("Alben")},
                {L.t("Sicherheit beim Treffen"), "safety", ""},
                {L.t("Sprache und Aussehen"), "app", app + " " + L.t("Sprache · Language")},
                {L.t("Farbthema"), "app", app},
                {L.t("Alle Funktionen zeigen"), "app", app + " " + L.t("Mehr Funktionen")},
                {L.t("Immer erreichbar ").trim(), "app", app},
                {L.t("Verlauf zurückgeben"), "app", app},
                {L.t("Hinweis in der Leiste ausblenden"), "app", app},
                {L.t("📡 Ohne Netz weiterreichen"), "app", app},
                {L.t("📡 Für andere mittragen"), "app", app},
                {L.t("App-Sperre"), "app", app},
                {L.t("Mit Fingerabdruck"), "app", app},
                {L.t("Datensicherung"), "app", app + " " + L.t("Sicherung") + " Google Drive Telegram"},
                {L.t("Rundgang noch mal ansehen"), "app", app},
                {L.t("Problem oder Profil melden"), "app", app},
                {L.t("Unterstützen"), "app", app + " Ko-fi"},
                {L.t("Auch von uns"), "app", app + " LocalAppFinder"},
                {L.t("Absturzberichte automatisch senden"), "app", app},
                {L.t("Rangr beenden"), "app", app},
                {L.t("Abmelden oder löschen"), "app", app}};
    }


    private void meSearch() {
        // The search field sits at the top of the overview. Its results card is rebuilt on every
        // text change.
        EditText q = Ui.field(this, "🔎 " + L.t("Einstellung suchen …"), 40);
        q.setSingleLine(true);
        meBox.addView(q, Ui.margins(Ui.lp(-1, -2), 0, dp(10), 0, 0));
        final LinearLayout res = Ui.column(this);
        meBox.addView(res, Ui.lp(-1, -2));
        // The index is built once per overview build, so its translated texts match the current
        // language.
        final String[][] idx = settingsIndex();
        q.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            // Old results are removed first, so an emptied or too-short query leaves no stale
            // rows.
            @Override public void afterTextChanged(Editable s) {
                res.removeAllViews();
                // Case-insensitive matching uses the root locale on both sides.
                String needle = s.toString().trim().toLowerCase(Locale.ROOT);
                // Queries shorter than two characters show nothing.
                if (needle.length() < 2) return;
                LinearLayout card = Ui.card(MainActivity.this);
                int shown = 0;
                for (final String[] e : idx) {
                    // A match may hit the title or the extra words. For example, "sicherung" finds
                    // "Datensicherung", and via its extra words other "app" entries as well.
                    if ((e[0] + " " + e[2]).toLowerCase(Locale.ROOT).contains(needle)) {
                        if (shown > 0) card.addView(divider());
                        card.addView(navRow("⚙️", e[0], secName(e[1]),
                                () -> goSetting(e[1], e[0])));
                        // The eighth match is still added, then the loop stops, so at most eight
                        // results are shown.
                        if (++shown >= 8) break;
                    }
                }
                // With no match, the card shows a "nothing found" text instead of staying empty.
                if (shown == 0) card.addView(Ui.text(MainActivity.this, L.t("Nichts gefunden."), 14, Ui.TEXT2, Ui.REGULAR));
                res.addView(card, Ui.margins(Ui.lp(-1, -2), 0, dp(8), 0, 0));
            }
        });
    }

    private String secName(String id) {
        // Turns a section key into the label shown under a search result. Unknown keys, including
        // "", read as the overview.
        switch (id) { case "profile": return L.t("Mein Profil"); case "vis": return L.t("Sichtbarkeit und Kontakt");
            case "echt": return L.t("Echtheit"); case "safety": return L.t("Sicherheit beim Treffen");
            case "album": return L.t("Alben"); case "addons": return L.t("Addons und Spiele");
            case "friends": return L.t("Freunde"); case "app": return L.t("App und Konto");
            default: return L.t("Ich"); }
    }

    private void goSetting(String section, String title) {
        // The keyboard is hidden first, so it does not cover the section that opens.
        InputMethodManager imm =
                (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null && getCurrentFocus() != null)
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        // These two sections are separate screens, so there is nothing to highlight there.
        if ("safety".equals(section)) { startActivity(new Intent(this, SafetyActivity.class)); return; }
        if ("addons".equals(section)) { startActivity(new Intent(this, AddonsActivity.class)); return; }
        // meOpen rebuilds the section and scrolls to the top before the highlight step runs.
        meOpen(section);
        // The short delay lets the rebuilt views be laid out. Before that their positions read as
        // 0 and the scroll target would be wrong.
        meBox.postDelayed(() -> highlight(title), 120);
    }

    private void highlight(String title) {
        // An exact title match is tried first, then a prefix match for titles with added state
        // such as a check mark.
        TextView tv = findText(meBox, title, true);
        if (tv == null) tv = findText(meBox, title, false);
        if (tv == null) return;
        View row = tv;
        // If the title sits in a column inside a row (as navRow and switchRow build it), the
        // highlight moves up to that row. A title placed directly in meBox is highlighted itself.
        if (tv.getParent() instanceof View && ((View) tv.getParent()).getParent() instanceof LinearLayout
                && ((View) tv.getParent()).getParent() != meBox)
            row = (View) ((View) tv.getParent()).getParent();
        // Position of the row relative to meBox
        int y = 0; View v = row;
        // The row's offset inside meBox is the sum of getTop() up the parent chain. For example, a
        // row 40px into a card that starts 600px down gives 640.
        while (v != null && v != meBox) {
            y += v.getTop();
            v = (v.getParent() instanceof View) ? (View) v.getParent() : null;
        }
        // The container scrolls so the row ends up 90dp below the top edge, and never to a
        // negative position.
        View sc = (View) meBox.getParent();
        if (sc instanceof ScrollView) {
            ((ScrollView) sc).smoothScrollTo(0, Math.max(0, y - dp(90)));
        }
        final View target = row;
        // The old background is kept and restored after 1.8 seconds, so the tint does not stay.
        Drawable old = target.getBackground();
        target.setBackground(Ui.rounded(Ui.alpha(Ui.PETROL, 0x59), dp(12)));
        target.postDelayed(() -> target.setBackground(old), 1800);
    }

    private TextView findText(View v, String title, boolean strict) {
        // Edit fields are skipped, so the search box, whose text is the query itself, never counts
        // as the found title.
        if (v instanceof TextView && !(v instanceof EditText)) {
            String t = ((TextView) v).getText().toString().trim();
            // Text is trimmed before comparing. strict needs equality; otherwise the view text
            // only has to start with the title.
            if (strict ? t.equals(title) : t.startsWith(title)) return (TextView) v;
        }
        // Depth-first search in child order, so the first matching view from the top wins.
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                TextView r = findText(g.getChildAt(i), title, strict);
                if (r != null) return r;
            }
        }
        return null;
    }

    private void meProfile(Identity me) {
        // The profile section: edit, preview and QR rows, then a "travelling" card with the status
        // and travel rows.
        meHead(L.t("Mein Profil"), L.t("So sehen dich andere. Hier änderst du Foto, Texte und Angaben."));
        LinearLayout c0 = meCard(null);
        c0.addView(navRow("✏️", L.t("Profil bearbeiten"),
                L.t("Foto, Texte, Angaben, Fragen"),
                () -> startActivity(new Intent(this, EditProfileActivity.class))));
        c0.addView(divider());
        c0.addView(navRow("👁", L.t("So sehen dich andere"),
                L.t("Dein Profil aus Sicht der anderen."),
                () -> startActivity(new Intent(this, ProfileActivity.class).putExtra("self", true))));
        c0.addView(divider());
        c0.addView(navRow("🔳", L.t("QR-Code teilen"),
                L.t("Andere scannen ihn und landen direkt auf deinem Profil."),
                () -> Share.show(this)));
        LinearLayout cTr = meCard(L.t("Unterwegs"));
        // With an active status, its text without the location prefix is shown plus a hint to tap
        // to change it.
        String nowTxt = Status.text(me.status());
        cTr.addView(navRow("📍", L.t("Gerade da"),
                nowTxt != null
                        ? nowTxt.replace("📍 ", "") + L.t(" · tippen zum Ändern")
                        : L.t("Zeig kurz, wo du gerade bist – z. B. „bis 22 Uhr im Biergarten“."),
                this::hereDialog));
        cTr.addView(divider());
        // An active trip is wrapped under the key "tr" before being passed to Extras.travel for
        // the summary text.
        JSONObject tr = me.travelActive();
        cTr.addView(navRow("✈️", L.t("Reise-Modus"),
                tr != null ? Extras.travel("{\"tr\":" + tr + "}") + L.t(" · tippen zum Ändern") :
                        L.t("Leute an deinem Reiseziel sehen dich schon vorher (höchstens 60 Tage)."),
                this::travelDialog));
    }

    private void meVisibility(final Identity me) {
        // Each switch below shows its current stored value, and most of their callbacks write
        // straight to the identity.
        meHead(L.t("Sichtbarkeit und Kontakt"), L.t("Wer dich findet, wer dein Profil sieht und wer dir schreiben darf."));
        LinearLayout c = meCard(L.t("Gesehen werden"));
        // The visibility switch goes through toggleVisible, which may ask first. Cancelling
        // rebuilds this page, putting the switch back.
        c.addView(switchRow(L.t("Sichtbar für andere"),
                onOff(L.t("Du erscheinst bei „In der Nähe“ und siehst, wer dich angeklickt hat."),
                        L.t("Niemand findet dich, du siehst aber weiter andere und kannst chatten. Besucher siehst du dann nicht.")),
                me.visible(), v -> { if (v != Identity.get(this).visible()) toggleVisible(); }));
        c.addView(divider());
        c.addView(switchRow(L.t("Auch über das Internet"),
                onOff(L.t("Du findest Leute in deiner Umgebung auch außerhalb der Bluetooth-Reichweite. Andere sehen nur eine gerundete Entfernung."),
                        L.t("Nur per Bluetooth – online ist dein Profil verborgen.")),
                me.online(), v -> {
                    // Calls where the switch already matches the stored value do nothing.
                    if (v == Identity.get(this).online()) return;
                    Identity.get(this).setOnline(v);
                    NetEngine.get(this).onlineChanged();
                    // Turning online on without location permission asks for it. The result comes
                    // back as REQ_PERM.
                    if (v && !Perms.location(this)) requestPermissions(Perms.locationRequest(), REQ_PERM);
                    // The service is started for online mode. Turning it off does not stop the
                    // service here.
                    if (v) NearbyService.start(this);
                    Ui.toast(this, L.t(v ? "Online-Modus an" : "Nur noch per Bluetooth – dein Profil ist online verborgen"));
                    // Bus.post lets other listeners react to the mode change, and refreshMe
                    // rebuilds the section.
                    Bus.post(); refreshMe();
                }));
        c.addView(divider());
        // Stealth mode is saved and both engines are notified on every toggle.
        c.addView(switchRow(L.t("🥷 Tarnmodus"),
                onOff(L.t("Nur deine Favoriten sehen dich in der Nähe und können dein Profil öffnen."),
                        L.t("Alle in der Nähe sehen dich.")),
                me.stealth(), v -> {
                    // Here the captured identity is written directly, without the no-change check
                    // the other switches use.
                    me.setStealth(v);
                    eng.onProfileChanged();
                    NetEngine.get(this).kick();
                    Ui.toast(this, L.t(v ? "Tarnmodus an – nur Favoriten sehen dich" : "Tarnmodus aus"));
                }));
        c.addView(divider());
        // Turning encounter memory off also asks whether stored encounters should be deleted.
        // "Keep" leaves them in place.
        c.addView(switchRow(L.t("Begegnungen merken"),
                onOff(L.t("Rangr merkt sich, wer per Bluetooth ganz nah war – wann und grob wo. Bleibt nur auf deinem Handy."),
                        L.t("Nichts wird gemerkt.")),
                me.encounterOn(), v -> { me.setFlag("enc_on", v);
                    // The flag is already stored before the question, so declining the deletion
                    // still turns recording off.
                    if (!v) new AlertDialog.Builder(this)
                            .setTitle(L.t("Gespeicherte Begegnungen löschen?"))
                            .setMessage(L.t("Ab jetzt merkt sich Rangr keine Begegnungen mehr. Sollen die bisherigen auch weg?"))
                            .setPositiveButton(L.t("Löschen"), (d, w) -> Encounters.forgetAll(this))
                            .setNegativeButton(L.t("Behalten"), null).show(); }));
        c.addView(divider());
        // This switch only saves its flag.
        c.addView(switchRow(L.t("Bei Wiederbegegnung Bescheid geben"),
                onOff(L.t("Mitteilung ab der 3. Begegnung mit derselben Person – höchstens einmal am Tag."),
                        L.t("Keine Mitteilung.")),
                me.encounterNotify(), v -> me.setFlag("enc_notify", v)));
        LinearLayout c2 = meCard(L.t("Angeschrieben werden"));
        // The verified-only setting is pushed to both engines, so peers learn about it through
        // Bluetooth and through the server.
        c2.addView(switchRow(L.t("Nur Verifizierte dürfen mir schreiben"),
                onOff(L.t("Direkt schreiben dürfen nur Leute mit Echtheits-Haken ✔, deine Favoriten und wer schon mit dir chattet. Alle anderen schicken erst eine Anfrage mit Begründung."),
                        L.t("Alle dürfen dir schreiben.")),
                me.onlyVerified(), v -> {
                    // As with the online switch, a value that matches the stored one is ignored.
                    if (v == Identity.get(this).onlyVerified()) return;
                    Identity.get(this).setOnlyVerified(v);
                    BleEngine.get(this).onProfileChanged();
                    NetEngine.get(this).kick();
                    Ui.toast(this, L.t(v ? "Nur noch Verifizierte können dir direkt schreiben" : "Alle können dir wieder schreiben"));
                }));
        c2.addView(divider());
        // The direct-send row is greyed out while the IP is hidden
        final View[] kidHolders = new View[1];
        // A one-element array lets the hide-IP callback, built later, reach this row and grey it
        // out.
        kidHolders[0] = switchRow("⚡ " + L.t("Fotos und Videos direkt senden"), onOff(
                L.t("Seid ihr beide online, gehen Fotos und Videos direkt von Gerät zu Gerät – ohne Umweg über den Server. Nur mit Leuten, mit denen du schon hin und her schreibst, und mit Favoriten. Dabei sieht die andere Seite deine IP-Adresse (ungefährer Ort, Anbieter)."),
                L.t("Alles läuft über den Server – niemand sieht deine IP-Adresse.")),
                me.direct(), v -> {
                    Identity.get(this).setDirect(v);
                    // Turning direct sending off also closes all open direct connections.
                    if (!v) Direct.closeAll();
                    Ui.toast(this, L.t("Gespeichert"));
                });
        c2.addView(kidHolders[0]);
        c2.addView(switchRow("🕶️ " + L.t("IP-Adresse verbergen"), L.t(
                "Alles läuft über den Rangr-Server, dein Gegenüber sieht deine IP-Adresse (grober Ort, Anbieter) nie. Der Server kann nichts lesen oder speichern. Empfohlen, wenn du nicht sicher weißt, wer hinter einem Profil steckt."),
                me.hideIp(), v -> {
                    Identity.get(this).setHideIp(v);
                    // Hiding the IP closes direct connections and disables the direct-send row,
                    // since the two settings exclude each other.
                    if (v) Direct.closeAll();
                    // The direct-send row is greyed or restored at once, without a page rebuild.
                    greyDirect(kidHolders[0], v);
                    Ui.toast(this, L.t("Gespeichert"));
                }));
        // The initial grey state follows the stored setting, so a rebuilt page shows the same
        // state.
        greyDirect(kidHolders[0], me.hideIp());
        c2.addView(divider());
        c2.addView(switchRow(L.t("🧹 Möglichen Spam blockieren"),
                onOff(L.t("Nachrichten von Profilen, die mit vielen Links auffallen, kommen nicht an. Favoriten sind ausgenommen."),
                        L.t("Alle Nachrichten kommen an.")),
                me.blockSpam(), v -> { Identity.get(this).setBlockSpam(v);
                    Ui.toast(this, L.t(v ? "Möglicher Spam wird jetzt blockiert" : "Spam-Blocker aus")); }));
        c2.addView(divider());
        // The blocked count is read once when the section is built, and showBlocked rebuilds the
        // page after each change.
        final int nBlocked = store.blocked().size();
        c2.addView(navRow("⛔", L.t("Blockierte Profile"),
                nBlocked == 0 ? L.t("Niemand blockiert") : L.t("{n} blockiert").replace("{n}", String.valueOf(nBlocked)),
                this::showBlocked));
    }

    private void meEcht(final Identity me) {
        meHead(L.t("Echtheit"), L.t("Zeig anderen, dass hinter deinem Profil ein echter Mensch steckt."));
        LinearLayout c = meCard(null);
        // One verification state string drives the row title and the sub-line: "verified",
        // "pending", "rejected" or anything else.
        final String vs = NetEngine.get(this).myVerifyState();
        boolean verified = "verified".equals(vs);
        c.addView(navRow("✔", L.t(verified ? "Verifiziert ✔" : "Selfie-Verifizierung"),
                verified ? L.t("Du hast den blauen Haken – andere sehen, dass du echt bist.") :
                        ("pending".equals(vs) ? L.t("Dein Selfie wird gerade geprüft …") :
                        ("rejected".equals(vs) ? L.t("Letzter Versuch abgelehnt – tippen, um es nochmal zu probieren.") :
                        L.t("Mit einem Selfie zeigen, dass du echt bist, und den blauen Haken ✔ bekommen."))),
                () -> startActivity(new Intent(this, VerifyActivity.class))));
        c.addView(divider());
        // Linking an account needs online mode. Offline, the row leads to the visibility section,
        // where online mode can be turned on.
        if (me.online()) {
            String ge = NetEngine.get(this).googleEmail();
            c.addView(navRow("G", L.t(ge != null ? "Mit Google bestätigt ✓" : "Mit Google bestätigen"),
                    ge != null ? ge + L.t(" · Tippen zum Trennen") :
                            L.t("Optional: zeigt anderen ein Häkchen an deinem Profil. Deine E-Mail sieht niemand."),
                    this::googleClick));
        } else {
            // Offline, this row only explains the requirement and opens the visibility section.
            c.addView(navRow("G", L.t("Mit Google bestätigen"),
                    L.t("Geht nur mit „Auch über das Internet“ (unter Sichtbarkeit und Kontakt)."),
                    () -> meOpen("vis")));
        }
    }

    private void meAlbum() {
        meHead(L.t("Alben"), L.t("Offene sieht jeder, geschlossene nur, wem du sie freigibst."));
        LinearLayout c = meCard(null);
        // One row per album, then a row to create one and a row to the vault.
        List<JSONObject> als = Album.albums(this);
        for (final JSONObject a : als) {
            // The sub-line uses singular or plural based on this photo count.
            final int n = Album.count(a);
            // Link by album id
            final String albumId = a.optString("i");
            // Each row opens AlbumActivity with the album's "i" id, captured per album.
            c.addView(navRow(Album.open(a) ? "🔓" : "🔒", Album.name(a),
                    L.t(Album.open(a) ? "Offen" : "Geschlossen") + " · " + n + " " + L.t(n == 1 ? "Foto" : "Fotos"),
                    () -> startActivity(new Intent(this, AlbumActivity.class).putExtra("a", albumId))));
            c.addView(divider());
        }
        c.addView(navRow("＋", L.t("Neues Album"),
                L.t(als.isEmpty() ? "Leg bis zu 10 Alben an." : "Alle Alben und „Wer schaut was an“"),
                () -> startActivity(new Intent(this, AlbumActivity.class))));
        c.addView(divider());
        // The vault row's title includes the number of stored vault items.
        c.addView(navRow("🗄", L.t("Tresor") + " (" + store.vaultItems().size() + ")",
                L.t("Verschlüsselte Fotos & Videos – aus Chats und aus deiner Galerie. Erscheinen in keiner Galerie."),
                this::openVault));
    }


    /**
     * Callback for switchRow with the new checked state.
     */
    interface Checked { void on(boolean on); }

    private void meApp(Identity me) {
        meHead(L.t("App und Konto"), null);
        LinearLayout look = meCard(L.t("Sprache und Aussehen"));
        // The stored language choice is "auto" or a language code from L.LANGS.
        String pref = L.pref(this);
        // With "auto" the chip shows the word for automatic plus the name of the current code;
        // otherwise it shows the chosen language's name.
        TextView langBtn = Ui.chip(this, "\uD83C\uDF0D  "
                + (pref.equals("auto")
                ? L.t("Automatisch") + " \u00b7 " + L.name(L.code())
                : L.name(pref)) + "  \u25be", true);
        langBtn.setOnClickListener(v -> {
            // Entry 0 of the choice list is "automatic" and entry i + 1 is L.LANGS[i], so the
            // indexes are shifted by one against the table.
            String[] labels = new String[L.LANGS.length + 1];
            labels[0] = "\uD83D\uDCF1 " + L.t("Automatisch (Handy-Sprache)");
            int current = 0;
            for (int i = 0; i < L.LANGS.length; i++) {
                labels[i + 1] = L.LANGS[i][1];
                // The current choice is preselected. A pref that matches no table entry leaves
                // "automatic" selected.
                if (L.LANGS[i][0].equals(pref)) current = i + 1;
            }
            // A one-element array holds the selection, so the list and the confirm button can
            // share it.
            final int[] pick = {current};
            // Titel mit Erklaerung ueber den Listeneintraegen.
            LinearLayout head = new LinearLayout(this);
            head.setOrientation(LinearLayout.VERTICAL);
            head.setPadding(dp(24), dp(20), dp(24), dp(4));
            TextView t1 = new TextView(this);
            t1.setText(L.t("Sprache \u00b7 Language"));
            t1.setTextSize(20);
            t1.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
            head.addView(t1);
            TextView t2 = new TextView(this);
            t2.setText(L.t(
                    "W\u00e4hle eine Sprache und tippe auf \u201eMit Sprachauswahl fortfahren\u201c. Rangr startet daf\u00fcr kurz neu."));
            t2.setTextSize(14);
            t2.setAlpha(0.75f);
            // Abstand vor der Liste.
            t2.setPadding(0, dp(6), 0, 0);
            head.addView(t2);
            new AlertDialog.Builder(this)
                    .setCustomTitle(head)
                    .setSingleChoiceItems(labels, pick[0], (d, which) -> pick[0] = which)
                    .setPositiveButton(L.t("Mit Sprachauswahl fortfahren"), (d, which) -> {
                        // The selection is mapped back: 0 gives "auto", and for example 3 gives
                        // L.LANGS[2][0].
                        String newPref = pick[0] == 0 ? "auto"
                                : L.LANGS[pick[0] - 1][0];
                        // Confirming the unchanged language does nothing, so the app is not
                        // restarted for no reason.
                        if (newPref.equals(L.pref(this))) return;
                        L.setPref(this, newPref);
                        // Die neue Sprache greift nach einem Neustart der App.
                        Toast.makeText(this,
                                L.t("Rangr startet kurz neu \u2026"),
                                Toast.LENGTH_SHORT).show();
                        // restartApp is called right after the toast.
                        restartApp();
                    })
                    .setNegativeButton(L.t("Abbrechen"), null)
                    .show();
        });
        look.addView(langBtn, Ui.margins(Ui.lp(-2, -2), 0, dp(10), 0, 0));
        look.addView(Ui.text(this, L.t("Farbthema"), 14, Ui.TEXT2, Ui.MEDIUM),
                Ui.margins(Ui.lp(-2, -2), 0, dp(14), 0, 0));
        HorizontalScrollView themeScroll = new HorizontalScrollView(this);
        themeScroll.setHorizontalScrollBarEnabled(false);
        LinearLayout themeStrip = Ui.row(this);
        themeStrip.setPadding(0, dp(8), 0, dp(4));
        // One preview card per theme, built from the theme's colour slots. The selected theme gets
        // a thicker border and a check mark.
        int cur = Themes.index(this);
        for (int i = 0; i < Themes.ALL.length; i++) {
            Themes.T t = Themes.ALL[i];
            boolean sel = i == cur;
            LinearLayout card = Ui.column(this);
            card.setGravity(Gravity.CENTER_HORIZONTAL);
            LinearLayout swatch = Ui.column(this);
            swatch.setPadding(dp(8), dp(10), dp(8), dp(10));
            // The border uses colour slot 6 when selected and slot 3 otherwise.
            swatch.setBackground(Ui.stroked(t.c[0], sel ? t.c[6] : t.c[3],
                    dp(sel ? 2.5f : 1), dp(16)));
            View s1 = new View(this); s1.setBackground(Ui.rounded(t.c[2], dp(7)));
            swatch.addView(s1, Ui.lp(dp(46), dp(14)));
            View s2 = new View(this); s2.setBackground(Ui.rounded(t.c[2], dp(7)));
            swatch.addView(s2, Ui.margins(Ui.lp(dp(32), dp(14)), 0, dp(5), 0, 0));
            View s3 = new View(this);
            // A one-colour gradient is given the same colour twice, so the drawable still has a
            // start and an end colour.
            GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                    t.grad.length == 1 ? new int[]{t.grad[0], t.grad[0]} : t.grad);
            g.setCornerRadius(dp(7)); s3.setBackground(g);
            LinearLayout.LayoutParams sgp = Ui.margins(Ui.lp(dp(50), dp(14)), 0, dp(5), 0, 0);
            sgp.gravity = Gravity.END; swatch.addView(s3, sgp);
            View dot = new View(this); dot.setBackground(Ui.rounded(t.c[6], dp(3)));
            swatch.addView(dot, Ui.margins(Ui.lp(dp(22), dp(6)), 0, dp(9), 0, 0));
            card.addView(swatch, new LinearLayout.LayoutParams(dp(78), dp(98)));
            card.addView(Ui.text(this, (sel ? "\u2713 " : "") + t.name, 12,
                    sel ? Ui.TEXT : Ui.TEXT2, sel ? Ui.BOLD : Ui.REGULAR),
                    Ui.margins(Ui.lp(-2, -2), 0, dp(7), 0, 0));
            final int ti = i;
            // Tapping the theme already in use does nothing. Only a different theme calls
            // Themes.set.
            card.setOnClickListener(v -> { if (ti != Themes.index(this)) Themes.set(this, ti); });
            themeStrip.addView(card, Ui.margins(Ui.lp(dp(86), -2), 0, 0, dp(4), 0));
        }
        themeScroll.addView(themeStrip);
        look.addView(themeScroll);
        look.addView(divider());
        // The switch shows the opposite of Simple.on: checked means all features are shown.
        // Toggling stores the inverse and refreshes the rooms pane, whose content depends on it.
        look.addView(switchRow(L.t("Alle Funktionen zeigen"),
                onOff(L.t("\u00dcbersetzer, Eisbrecher, Treffpunkt, Leuchtzeichen, Raum-Ton, Orte und Verkuppeln stehen direkt da."),
                        L.t("Diese seltenen Werkzeuge stehen gesammelt unter \u201eMehr Funktionen\u201c. Sicher beim Date, Rettungsanruf, Melden und Blockieren bleiben immer sichtbar.")),
                !Simple.on(this),
                on -> { Simple.set(this, !on); roomsPane.refresh(); }));

        LinearLayout bg = meCard(L.t("Im Hintergrund"));
        // The background row's title gets a check mark when Keep.unrestricted is true, which the
        // search highlight matches by prefix.
        boolean unrestricted = Keep.unrestricted(this);
        bg.addView(navRow("\uD83D\uDD0B",
                L.t("Immer erreichbar ") + (unrestricted ? "\u2713" : ""),
                unrestricted
                        ? L.t("Rangr läuft dauerhaft im Hintergrund und startet nach einem Neustart von selbst – akkuschonend.")
                        : L.t("Tippen: Android soll Rangr im Hintergrund nicht abwürgen, damit Nachrichten sofort ankommen."),
                () -> {
                    // The row only explains the setting when it is not yet in effect; otherwise it
                    // confirms with a toast.
                    if (Keep.unrestricted(this))
                        Ui.toast(this, L.t("Schon eingerichtet"));
                    else Keep.explain(this);
                }));
        bg.addView(divider());
        // Tapping flips the history-sharing setting and rebuilds the page, so the title's on/off
        // text updates.
        boolean shareOn = History.share(this);
        bg.addView(navRow("\uD83D\uDD04",
                L.t("Verlauf zurückgeben")
                        + " \u00b7 " + L.t(shareOn ? "an" : "aus"),
                shareOn
                        ? L.t("Stellt jemand sein Konto ohne aktuelle Sicherung wieder her, schickt Rangr euren gemeinsamen Verlauf von deinem Handy zurück – verschlüsselt, der Server reicht nur durch. Tippen zum Ausschalten.")
                        : L.t("Wer sein Konto wiederherstellt, bekommt von dir keinen Verlauf. Tippen zum Einschalten."),
                () -> {
                    // The toast reads the setting back after the write, so it reports the stored
                    // value.
                    History.setShare(this, !History.share(this));
                    Ui.toast(this, L.t(History.share(this)
                            ? "Verlauf zurückgeben: an" : "Verlauf zurückgeben: aus"));
                    refreshMe();
                }));
        // Oeffnet die Einstellungen des stillen Hintergrund-Kanals, sonst die
        // Mitteilungs-Einstellungen der App.
        bg.addView(divider());
        bg.addView(navRow("\uD83D\uDD15", L.t("Hinweis in der Leiste ausblenden"),
                L.t("Android zeigt dauerhaft \u201eRangr ist aktiv\u201c. Tippen, dann \u201eSuche im Hintergrund\u201c ausschalten \u2013 Rangr bleibt trotzdem erreichbar."),
                () -> {
                    // First tries the settings page of the "hintergrund_still" notification
                    // channel. If launching that throws, it opens the app's general notification
                    // settings.
                    try {
                        startActivity(new android.content.Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                                .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName())
                                .putExtra(Settings.EXTRA_CHANNEL_ID, "hintergrund_still"));
                    } catch (RuntimeException e) {
                        startActivity(new android.content.Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName()));
                    }
                }));
        bg.addView(divider());
        // mesh[0]: eigene Nachrichten unterwegs, mesh[1]: fuer andere mitgetragene.
        int[] mesh = Relay.counts(this);
        // The relay switches add the current counts from Relay.counts only when they are above
        // zero. Index 0 is own messages in transit, index 1 messages carried for others.
        bg.addView(switchRow(L.t("\uD83D\uDCE1 Ohne Netz weiterreichen"),
                onOff(L.t("Ist das Netz weg (Festival, Keller), reichen andere Rangr-Handys deine kurzen Nachrichten per Bluetooth weiter – doppelt verschlüsselt, niemand sieht Absender, Empfänger oder Inhalt. Nach 6 Stunden verfallen sie.")
                        + (mesh[0] > 0 ? L.t(" Gerade unterwegs: ") + mesh[0] + "." : ""),
                        L.t("Ohne Netz bleiben deine Nachrichten liegen, bis du wieder Empfang hast.")),
                me.flag("relay_send", true),
                on -> me.setFlag("relay_send", on)));
        bg.addView(divider());
        // Carrying for others defaults to on when the flag was never stored.
        bg.addView(switchRow(L.t("\uD83D\uDCE1 F\u00fcr andere mittragen"),
                onOff(L.t("Dein Handy trägt verschlüsselte Nachrichten anderer kurz weiter (höchstens 200, kaum Akku). Lesen kannst du sie nicht.")
                        + (mesh[1] > 0 ? L.t(" Gerade dabei: ") + mesh[1] + "." : ""),
                        L.t("Dein Handy hilft nicht mit.")),
                me.flag("relay_carry", true),
                on -> {
                    me.setFlag("relay_carry", on);
                    // Besides storing the flag, this toggle calls me.bumpRev() on the identity.
                    me.bumpRev();
                }));
        bg.addView(divider());
        String wlanTitel = "\uD83D\uDCF6 " + L.t("Auch ohne Internet erreichbar (WLAN direkt)");
        // Devices without Wi-Fi Direct get an info row without a switch.
        if (!WifiMesh.supported(this)) {
            bg.addView(switchRowInfo(wlanTitel, L.t("Dein Handy kann WLAN direkt nicht.")));
        } else {
            // A negative neighbour count leaves the "in range" part out of the text.
            int nachbarn = WifiMesh.get(this).activeNeighbors();
            bg.addView(switchRow(wlanTitel,
                    onOff(L.t("Rangr-Handys in der Nähe (etwa 100 m) tauschen Nachrichten, Fotos und Videos direkt per WLAN aus, ganz ohne Internet und ohne Server, und reichen verschlüsselte Nachrichten anderer weiter. Kostet mehr Akku. Wer in der Nähe ist, merkt, dass hier ein Rangr-Handy ist, auch mit „IP-Adresse verbergen“. Eine Internet-Adresse sieht dabei niemand.")
                            + L.t(" Das klappt auch im selben WLAN und über einen eigenen Hotspot, wenn es keinen anderen Weg gibt. Für den Hotspot fragt Android beim anderen Handy nach.")
                            + L.t(" In öffentlichen WLANs (Hotel, Café) sind Geräte oft voneinander abgeschirmt, dann finden sich die Handys dort nicht.")
                            + L.t(" Andere im selben WLAN sehen, dass ein Gerät einen Dienst anbietet, aber nicht, wer es ist.")
                            + (nachbarn >= 0 ? L.t(" Gerade in Reichweite: ") + nachbarn + "." : ""),
                            L.t("WLAN direkt springt nur an, wenn du kein Internet hast (wenn die Erlaubnis dafür da ist).")),
                    WifiMesh.switchedOn(this),
                    on -> {
                        // The setting is stored first. A later denial is switched back off in
                        // onRequestPermissionsResult.
                        WifiMesh.setSwitchedOn(this, on);
                        // Nur anfragen, wenn es etwas zu erlauben gibt.
                        if (on && !WifiMesh.permitted(this)) {
                            // Permissions are requested only when switching on and they are
                            // missing. Otherwise the toast confirms the save.
                            requestPermissions(WifiMesh.permissions(), WifiMesh.REQ_PERM);
                        } else {
                            Ui.toast(this, L.t("Gespeichert"));
                        }
                    }));
        }
        // PairActivity fills an untitled card that meCard has already placed in the page.
        PairActivity.devicesCard(this, meCard(null));

        LinearLayout lock = meCard(L.t("Sperre und Sicherung"));
        // Read once per build. The fingerprint switch below is offered only when the lock is on.
        boolean lockOn = Lock.enabled(this);
        lock.addView(switchRow(L.t("App-Sperre"),
                onOff(L.t("Rangr fragt beim Öffnen nach deiner PIN. Keine Vorschau in der App-Übersicht, keine Screenshots, Mitteilungen ohne Inhalt."),
                        L.t("Jeder, der dein Handy entsperrt hat, kann Rangr öffnen.")),
                lockOn,
                on -> {
                    // Turning the lock on starts the PIN setup with request code REQ_LOCK. Turning it off
                    // asks first; cancelling or dismissing calls refreshMe so the switch shows the
                    // unchanged state, and confirming disables the lock and recreates the
                    // activity.
                    if (on) startActivityForResult(new Intent(this, LockActivity.class)
                            .putExtra("setup", true), REQ_LOCK);
                    else new AlertDialog.Builder(this)
                            .setTitle(L.t("App-Sperre ausschalten?"))
                            .setMessage(L.t("Dann kann jeder, der dein Handy entsperrt hat, Rangr und den Tresor öffnen."))
                            .setPositiveButton(L.t("Ausschalten"), (d, w) -> { Lock.disable(this); recreate(); })
                            .setNegativeButton(L.t("Abbrechen"), (d, w) -> refreshMe())
                            .setOnCancelListener(d -> refreshMe())
                            .show();
                }));
        // The fingerprint option appears only with the app lock on and a usable sensor.
        if (lockOn && Lock.bioAvailable(this)) {
            lock.addView(divider());
            lock.addView(switchRow(L.t("Mit Fingerabdruck"),
                    onOff(L.t("Statt der PIN auch per Fingerabdruck entsperren."),
                            L.t("Nur mit PIN.")),
                    Lock.bio(this), on -> Lock.setBio(this, on)));
        }
        lock.addView(divider());
        // A null status line means no backup yet, which puts a warning before the explanation.
        String lastBackup = BackupRunner.statusLine(this);
        lock.addView(navRow("\uD83D\uDCBE", L.t("Datensicherung"),
                (lastBackup != null ? lastBackup + "\n" : "\u26A0\uFE0F " + L.t("Noch keine Sicherung. "))
                        + L.t("Nachrichten liegen nie auf dem Server. Sichere sie aufs Handy, in Google Drive, einen Ordner oder an Telegram."),
                () -> startActivity(new Intent(this, BackupActivity.class))));

        LinearLayout safety = meCard(L.t("So schützt Rangr dich"));
        // The protection text differs between online mode and Bluetooth-only mode.
        TextView st = Ui.text(this, me.online() ? L.t("Keine Werbung, kein Tracking. Chats sind Ende-zu-Ende-verschlüsselt – auch der Rangr-Server sieht nur ")
                + L.t("verschlüsselte Pakete. Dein Standort wird dort nur auf etwa 100 m gerundet gespeichert, andere sehen ")
                + L.t("nur eine gerundete Entfernung, nie deinen Ort.")
                : L.t("Kein Server, keine Werbung, kein Tracking. Profile und Nachrichten gehen nur per Bluetooth direkt an ")
                + L.t("Handys in deiner Nähe. Chats sind Ende-zu-Ende-verschlüsselt."), 14, Ui.TEXT2, Ui.REGULAR);
        st.setLineSpacing(0, 1.2f);
        safety.addView(st, Ui.margins(Ui.lp(-1, -2), 0, dp(10), 0, dp(12)));
        safety.addView(Ui.text(this, L.t("Dein Schlüssel-Fingerabdruck"), 13, Ui.TEXT3, Ui.MEDIUM));

        // Shows the fingerprint of the own public key in a monospace font, so it can be compared
        // character by character.
        safety.addView(Ui.text(this, Crypto.fingerprint(me.pub), 15, Ui.PETROL_LIGHT, Typeface.MONOSPACE),
                Ui.margins(Ui.lp(-2, -2), 0, dp(4), 0, 0));

        LinearLayout help = meCard(L.t("Hilfe"));
        help.addView(navRow("\uD83E\uDDED", L.t("Rundgang noch mal ansehen"),
                L.t("Die wichtigsten Funktionen in 1 Minute."),
                () -> startActivity(new Intent(this, TourActivity.class).putExtra("again", true))));
        help.addView(divider());
        help.addView(navRow("\u2709\uFE0F", L.t("Problem oder Profil melden"),
                "kontakt@mail.example", () -> mailReport(null)));
        help.addView(divider());
        help.addView(navRow("\u2615", L.t("Unterstützen"),
                L.t("Freiwillig. Alle Funktionen bleiben für alle frei."), this::supportDialog));
        help.addView(divider());
        help.addView(navRow("\uD83E\uDDF3", L.t("Auch von uns"),
                "LocalAppFinder. " + L.t("Zeigt dir, welche Apps man in einem Land oder einer Stadt nutzt."),
                () -> openUrl("https://apps.example")));
        help.addView(divider());
        help.addView(switchRow(L.t("Absturzberichte automatisch senden"),
                onOff(L.t("Stürzt Rangr ab, geht ein anonymer Bericht raus: nur Fehlerstelle, App-Version und Handymodell."), L.t("Rangr fragt jedes Mal.")),
                Crashes.mode(this) == Crashes.ALWAYS,
                on -> Crashes.setMode(this, on ? Crashes.ALWAYS : Crashes.ASK)));

        // Beenden: Dienst stoppen, gestoppt merken und alle Activities schliessen.
        TextView stop = Ui.button(this, L.t("Rangr beenden"), 1);
        stop.setOnClickListener(v -> { NearbyService.stop(this); Keep.setStopped(this, true); finishAffinity(); });
        meBox.addView(stop, Ui.margins(Ui.lp(-1, -2), 0, dp(18), 0, 0));

        // Opens the choice between logging out this device and deleting the account everywhere.
        TextView leave = Ui.button(this, L.t("Abmelden oder löschen"), 2);
        leave.setOnClickListener(v -> leaveDialog());
        meBox.addView(leave, Ui.margins(Ui.lp(-1, -2), 0, dp(10), 0, 0));
    }

    void mailReport(String text) {
        // Passes null for both the text and the last argument.
        Ui.mailReport(this, text, null);
    }

    // Zeile ohne Schalter, fuer Funktionen, die das Geraet nicht kann.
    private View switchRowInfo(String title, CharSequence info) {
        // Same spacing as switchRow, but with a muted title and no switch. Used for features the
        // device does not support.
        LinearLayout row = Ui.column(this);
        row.setPadding(0, dp(10), 0, dp(6));
        row.addView(Ui.text(this, title, 16, Ui.TEXT2, Ui.MEDIUM));
        TextView sub = Ui.text(this, info, 13, Ui.TEXT2, Ui.REGULAR);
        sub.setLineSpacing(0, 1.15f);
        row.addView(sub, Ui.margins(Ui.lp(-2, -2), 0, dp(2), 0, 0));
        return row;
    }

    private View switchRow(String title, CharSequence info, boolean checkedNow, Checked checked) {
        // Text column on the left with weight 1, switch on the right. greyDirect relies on the
        // switch being child 1 of the row.
        LinearLayout row = Ui.row(this);
        row.setPadding(0, dp(10), 0, dp(6));
        LinearLayout texts = Ui.column(this);
        texts.addView(Ui.text(this, title, 16, Ui.TEXT, Ui.MEDIUM));
        TextView sub = Ui.text(this, info, 13, Ui.TEXT2, Ui.REGULAR);
        sub.setLineSpacing(0, 1.15f);
        texts.addView(sub, Ui.margins(Ui.lp(-2, -2), 0, dp(2), 0, 0));
        row.addView(texts, Ui.lp(0, -2, 1.0f));
        Switch toggle = new Switch(this);
        Ui.tintSwitch(toggle);
        // The initial state is set before the listener is attached, so building the row never
        // fires the callback.
        toggle.setChecked(checkedNow);
        // Every user flip calls the callback. Callbacks that compare against the stored value
        // ignore flips that change nothing.
        toggle.setOnCheckedChangeListener((button, isChecked) -> checked.on(isChecked));
        row.addView(toggle, Ui.margins(Ui.lp(-2, -2), dp(10), 0, 0, 0));
        return row;
    }


    /** Graut einen Eintrag aus; ein Klick zeigt dann nur einen Hinweis zur verborgenen IP. */
    private void greyDirect(View tile, boolean grey) {
        // Dims the row to 45% and disables its switch (child 1 from switchRow), so a greyed row
        // cannot be toggled.
        tile.setAlpha(grey ? 0.45f : 1f);
        ((LinearLayout) tile).getChildAt(1).setEnabled(!grey);
        // Only a greyed row gets a click handler, which shows a hint. Restoring the row removes
        // the handler again.
        tile.setOnClickListener(grey
                ? v -> Ui.toast(this, L.t("Bei verborgener IP nicht möglich"))
                : null);
    }

    private View divider() {
        // A 1px line in the separator colour, with 8dp above and 4dp below.
        View v = new View(this);
        v.setBackgroundColor(Ui.LINE);
        v.setLayoutParams(Ui.margins(Ui.lp(-1, 1), 0, dp(8), 0, dp(4)));
        return v;
    }

    // ---------- Tresor ----------

    /** Tresor öffnen – ohne App-Sperre zuerst anbieten, eine PIN einzurichten. */
    private void openVault() {
        // Without an app lock, the user can set up a PIN first or open the vault anyway. After a
        // successful setup, onActivityResult opens the vault and recreates this activity.
        if (!Lock.enabled(this)) {
            new AlertDialog.Builder(this)
                    .setTitle(L.t("Tresor mit PIN schützen?"))
                    .setMessage(L.t("Die Bilder im Tresor sind verschlüsselt. Damit niemand sie in der App ansehen kann, ")
                            + L.t("der dein entsperrtes Handy in der Hand hat, richte am besten eine App-Sperre ein."))
                    .setPositiveButton(L.t("PIN einrichten"),
                            (d, w) -> startActivityForResult(
                                    new Intent(this, LockActivity.class).putExtra("setup", true), REQ_LOCK_VAULT))
                    .setNegativeButton(L.t("Trotzdem öffnen"),
                            (d, w) -> startActivity(new Intent(this, VaultActivity.class)))
                    .show();
            return;
        }
        startActivity(new Intent(this, VaultActivity.class));
    }

    // ---------- Blockierungen ----------

    /** Blockierte Kontakte anzeigen und einzeln aufheben. */
    private void showBlocked() {
        // Shows blocked contacts in a list. Tapping one unblocks that person and closes the
        // dialog.
        final List<Peer> blocked = store.blocked();
        if (blocked.isEmpty()) {
            Ui.toast(this, L.t("Du hast niemanden blockiert"));
            return;
        }
        String[] names = new String[blocked.size()];
        // Dialog positions map one-to-one onto the blocked list read when the dialog opened.
        for (int i = 0; i < names.length; i++) names[i] = blocked.get(i).displayName();
        new AlertDialog.Builder(this)
                .setTitle(L.t("Blockierung aufheben?"))
                .setItems(names, (d, w) -> {
                    // The index w picks from the list captured at dialog time, not from a fresh
                    // read.
                    store.setBlocked(blocked.get(w).id, false);
                    // The network engine and linked devices are told, then the page is rebuilt and
                    // other listeners are notified through Bus.post.
                    NetEngine.get(this).blocksChanged();
                    Devices.stateChanged(this);
                    Ui.toast(this, names[w] + L.t(" ist nicht mehr blockiert"));
                    refreshMe();
                    Bus.post();
                })
                .setNegativeButton(L.t("Schließen"), null)
                .show();
    }

    // ---------- Abmelden / Konto löschen ----------

    private void leaveDialog() {
        // Index 0 logs out only this device and index 1 deletes the account. Each leads to its own
        // confirmation.
        final String[] labels = {
                "📴 " + L.t("Nur dieses Gerät abmelden"),
                "🗑 " + L.t("Konto überall löschen"),
        };
        new AlertDialog.Builder(this).setTitle(L.t("Abmelden oder löschen"))
                .setItems(labels, (d, w) -> {
                    // The two options map by position: 0 logs out, any other index deletes.
                    if (w == 0) confirmLogoutDevice(); else confirmDeleteAccount();
                })
                .setNegativeButton(L.t("Abbrechen"), null).show();
    }

    private void confirmLogoutDevice() {
        // The explanation depends on whether other logged-in devices exist. A note about kept
        // backup files is added only when a backup password is set.
        boolean hasOtherDevices = !Devices.siblings(this).isEmpty();
        String reg = hasOtherDevices
                ? L.t("Rangr wird auf diesem Gerät sofort unlesbar gemacht und gelöscht. Dein Konto läuft auf deinen anderen Geräten weiter.")
                  + " " + L.t("Zurück kommst du, indem du dieses Gerät mit einem deiner angemeldeten Geräte koppelst oder deine Sicherungsdatei einliest.")
                : L.t("Rangr wird auf diesem Gerät sofort unlesbar gemacht und gelöscht. Dein Konto bleibt bestehen. Zurück kommst du nur mit deiner Sicherungsdatei und deinem Sicherungspasswort. Ohne sie ist es verloren und wird nach 180 Tagen ohne Nutzung gelöscht.");
        // {p} is replaced with the label of the local backup folder.
        String bak = Backup.password(this) != null
                ? "\n\n" + L.t("Deine Sicherungsdateien (auf dem Handy in {p}, in Google Drive oder deinem Ordner) werden nicht gelöscht. Ohne dein Sicherungspasswort kann sie niemand öffnen.").replace("{p}", BackupRunner.localLabel(this))
                : "";
        String sub = L.t("Deine Nachrichten kommen aus der Sicherungsdatei, von deinem anderen Gerät oder von deinen Gesprächspartnern zurück.");
        new AlertDialog.Builder(this)
                .setTitle(L.t("Nur dieses Gerät abmelden"))
                .setMessage(reg + "\n\n" + sub + bak)
                .setPositiveButton(L.t("Abmelden"), (d, w) -> {
                    // The local data is removed first, then the app starts over in a fresh task.
                    Shred.logoutDevice(this);
                    restartFresh();
                })
                .setNegativeButton(L.t("Abbrechen"), null).show();
    }

    private void confirmDeleteAccount() {
        // Two confirmations are needed before anything is deleted, because the deletion is final.
        new AlertDialog.Builder(this)
                .setTitle(L.t("Konto überall löschen"))
                .setMessage(L.t("Dein Konto wird auf dem Server und auf allen deinen Geräten gelöscht. Deine Kontakte sehen danach „Gelöschtes Konto“. Mit diesem Konto kannst du dich nie wieder anmelden, auch nicht mit einer Sicherung. Du fängst dann ganz neu an.")
                        + "\n\n" + L.t("Zum Löschen des Kontos brauchst du eine Internetverbindung."))
                .setPositiveButton(L.t("Konto überall löschen"), (d, w) -> {
                    // Zweite Bestätigung – dieser Schritt ist endgültig.
                    new AlertDialog.Builder(this)
                            .setTitle(L.t("Wirklich endgültig löschen?"))
                            .setPositiveButton(L.t("Endgültig löschen"), (d2, w2) -> deleteAccountNow())
                            .setNegativeButton(L.t("Abbrechen"), null).show();
                })
                .setNegativeButton(L.t("Abbrechen"), null).show();
    }

    private void deleteAccountNow() {
        // The server call runs on a named worker thread. A toast tells the user that deletion has
        // started.
        Ui.toast(this, L.t("Wird gelöscht …"));
        new Thread(() -> {
            // Only a successful server deletion leads to local changes.
            boolean ok = NetEngine.get(this).deleteAccount();
            // Ohne Erfolg beim Server wird lokal nichts gelöscht; der Nutzer kann es erneut versuchen.
            if (ok) NetEngine.get(this).stop();
            // On failure, the user sees the connection requirement and local data stays untouched,
            // so the deletion can be tried again.
            runOnUiThread(() -> {
                if (!ok) {
                    new AlertDialog.Builder(this)
                            .setTitle(L.t("Konto überall löschen"))
                            .setMessage(L.t("Zum Löschen des Kontos brauchst du eine Internetverbindung."))
                            .setPositiveButton("OK", null).show();
                    return;
                }
                // Local data is removed only after the server confirmed, then the app starts over.
                Shred.now(this);
                restartFresh();
            });
        }, "rangr-loeschen").start();
    }

    /** Alles neu starten – nach Abmelden oder Kontolöschung. */
    private void restartFresh() {
        // All activities are closed, then the main screen starts in a new, cleared task. onCreate
        // then runs the first-run flow from the beginning.
        finishAffinity();
        // The clear-task flag ensures no old activity remains below the restarted screen.
        startActivity(new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }


    /**
     * Position 0 is always the own entry and position k is items[k-1]. It renders tiles, or list
     * rows when nearView is 2.
     */
    private final class NearbyAdapter extends BaseAdapter {
        List<Item> items = new ArrayList<>();
        /**
         * One more than the list, for the own entry, so the count is at least 1 even with no one
         * nearby.
         */
        @Override public int getCount() { return items.size() + 1; }  // +1 = man selbst
        /**
         * Position 0 and positions past the end give null, and the views treat null as the own
         * entry.
         */
        @Override public Object getItem(int i) { return (i <= 0 || i > items.size()) ? null : items.get(i - 1); }
        @Override public long getItemId(int i) { return i; }

        @Override public View getView(int i, View v, ViewGroup p) {
            Item it = (Item) getItem(i);
            // List mode hands off to listRow, which handles both null (own entry) and people.
            if (nearView == 2) return listRow(it, v);

            // A recycled view is reused only if it is a tile. A row from list mode is replaced
            // with a new tile.
            TileView tile = v instanceof TileView ? (TileView) v : new TileView(MainActivity.this);
            // The own tile shows the own id, photo, name and mood. Without a mood it offers to set
            // one.
            if (it == null) {
                Identity me = Identity.get(MainActivity.this);
                String[] mood = Mood.of(me.mood());
                tile.bindSelf(me.id, me.bitmap(), me.name(),
                        mood == null ? L.t("＋ Stimmung eintragen") : mood[2],
                        mood == null ? null : mood[0]);
                return tile;
            }
            // Direct sightings get a fixed green accent, network entries get the accent colour
            // only when online, and stored contacts get none and the final flag true.
            if (it.kind == 0) {
                tile.bind(it.id, it.p, Ui.distance(it.dist), 0xFF34D399, false);
            } else if (it.kind == 1) {
                tile.bind(it.id, it.p, Ui.km((int) it.dist),
                        it.online ? Ui.PETROL_LIGHT : 0, false);
            } else {
                tile.bind(it.id, it.p, Ui.ago(it.lastSeen), 0, true);
            }
            return tile;
        }
    }


    /**
     * Caches a chat row's child views in the row's tag, so recycled rows skip the view lookups.
     */
    private static final class ChatHolder {
        AvatarView av;
        TextView name, time, preview, badge;
    }

    /**
     * Renders the prepared conversation list one row per chat. Groups and direct chats are shown
     * differently.
     */
    private final class ChatsAdapter extends BaseAdapter {
        List<Msg> items = new ArrayList<>();
        @Override public int getCount() { return items.size(); }
        @Override public Object getItem(int i) { return items.get(i); }
        @Override public long getItemId(int i) { return i; }

        @Override public View getView(int i, View v, ViewGroup p) {
            ChatHolder h;
            // A new row is built only when no recycled view is passed in. Its holder is stored in
            // the tag for later reuse.
            if (v == null) {
                h = new ChatHolder();
                LinearLayout row = Ui.row(MainActivity.this);
                v = row;
                row.setPadding(dp(16), dp(10), dp(16), dp(10));
                row.setBackground(Ui.ripple(null));

                h.av = new AvatarView(MainActivity.this);
                row.addView(h.av, new LinearLayout.LayoutParams(dp(54), dp(54)));

                LinearLayout col = Ui.column(MainActivity.this);
                LinearLayout top = Ui.row(MainActivity.this);
                h.name = Ui.text(MainActivity.this, "", 16, Ui.TEXT, Ui.BOLD);
                h.name.setSingleLine(); h.name.setEllipsize(TextUtils.TruncateAt.END);
                top.addView(h.name, Ui.lp(0, -2, 1f));
                h.time = Ui.text(MainActivity.this, "", 12, Ui.TEXT3, Ui.REGULAR);
                top.addView(h.time);
                col.addView(top);

                LinearLayout bot = Ui.row(MainActivity.this);
                h.preview = Ui.text(MainActivity.this, "", 14, Ui.TEXT2, Ui.REGULAR);
                h.preview.setSingleLine(); h.preview.setEllipsize(TextUtils.TruncateAt.END);
                bot.addView(h.preview, Ui.lp(0, -2, 1f));
                h.badge = Ui.text(MainActivity.this, "", 11, Ui.BG, Ui.BOLD);
                h.badge.setGravity(Gravity.CENTER);
                h.badge.setMinWidth(dp(20));
                h.badge.setPadding(dp(6), 0, dp(6), 0);
                h.badge.setBackground(Ui.rounded(Ui.PETROL_LIGHT, dp(10)));
                bot.addView(h.badge, Ui.margins(Ui.lp(-2, dp(20)), dp(8), 0, 0, 0));
                col.addView(bot, Ui.margins(Ui.lp(-1, -2), 0, dp(3), 0, 0));

                row.addView(col, Ui.margins(Ui.lp(0, -2, 1f), dp(14), 0, 0, 0));
                row.setTag(h);
            } else {
                // A recycled row brings its holder, so only the values are rebound.
                h = (ChatHolder) v.getTag();
            }

            // Each item is a conversation's latest message; its peer field is either a contact id
            // or a group key.
            Msg conv = items.get(i);
            if (conv.isGroup()) {
                // A group the store no longer knows still renders, with a generic name and no
                // unread count.
                Group g = store.groupOf(conv.peer);
                String label = g == null ? L.t("Gruppe") : g.name;
                h.av.set(null, conv.peer, label, false);
                h.av.setMood(null);
                h.name.setText("👥 " + label);
                h.time.setText(Ui.when(conv.ts));
                String sender = "";
                // System messages get no sender prefix. Own messages get a clock mark while
                // pending and "Du: " otherwise, and other people's messages get the member's name.
                if (conv.kind != Msg.KIND_SYSTEM) {
                    if (conv.out) sender = conv.state == Msg.PENDING ? "◷ " : "Du: ";
                    else if (conv.sender != null && g != null)
                        sender = g.nameOf(store, conv.sender) + ": ";
                }
                h.preview.setText(sender + conv.preview());
                // Group unread counts come from the group itself. An unknown group counts as 0.
                int unread = g == null ? 0 : g.unread;
                // An open invitation replaces the preview text and forces the badge to at least 1,
                // so it stands out like an unread message.
                if (g != null && g.state == Group.INVITED) {
                    h.preview.setText(L.t("Einladung offen – tippen zum Annehmen"));
                    unread = Math.max(unread, 1);
                }
                h.badge.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
                h.badge.setText(String.valueOf(unread));
                h.preview.setTextColor(unread > 0 ? Ui.TEXT : Ui.TEXT2);
                return v;
            }
            // Direct chats look up the contact. Unknown contacts get a placeholder name and no
            // photo.
            Peer peer = store.peer(conv.peer);
            String name = peer == null ? L.t("Unbekannt") : peer.displayName();
            // The avatar is marked as online when the Bluetooth engine currently sees this contact
            // live.
            h.av.set(peer == null ? null : peer.bitmap(), conv.peer, name,
                    eng.isLive(conv.peer));
            h.av.setMood(Mood.emoji(peer));

            // The title is the contact's title with a verified mark when NetEngine reports the
            // contact as verified.
            h.name.setText(Ui.checked(peer != null ? peer.title() : name,
                    NetEngine.get(MainActivity.this).isVerified(conv.peer)));
            h.time.setText(Ui.when(conv.ts));
            // Only own messages get a prefix: a clock while pending, "Du: " once no longer
            // pending.
            String lead = conv.out ? (conv.state == Msg.PENDING ? "◷ " : "Du: ") : "";
            h.preview.setText(lead + conv.preview());

            // The unread count comes from the contact record, and unread chats show their preview
            // in the stronger text colour.
            int unread = peer == null ? 0 : peer.unread;
            h.badge.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
            h.badge.setText(String.valueOf(unread));
            h.preview.setTextColor(unread > 0 ? Ui.TEXT : Ui.TEXT2);
            return v;
        }
    }
}
