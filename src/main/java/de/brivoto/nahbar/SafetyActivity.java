/*
 * Builds a single scrolling safety screen with an emergency button, a planned rescue call, a
 * trusted-person picker, a date check-in form and live location sharing, followed by a privacy
 * notice. All shown state is read from Safety and Store, and every button writes back through
 * them. The page is never patched in place. changed() empties it and builds every card again, and
 * it runs after each action, on each Bus notification and every 30 seconds while the screen is
 * resumed. Because of these rebuilds, the check-in form keeps its typed text and chosen duration
 * in fields so they survive each redraw.
 */
package de.brivoto.nahbar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SafetyActivity extends Activity implements Bus.L {

    private LinearLayout page;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself every 30000 ms, so the check-in time and live-share lines are redrawn twice a
     * minute. onPause removes it, so it only loops while the activity is resumed.
     */
    private final Runnable refresher = new Runnable() {
        @Override
        public void run() {
            changed(); // Countdown aktuell halten
            handler.postDelayed(this, 30000L);
        }
    };

    // Input of the check-in form, carried over when the page is rebuilt.
    private EditText infoField;
    /**
     * Holds the same one-element array the duration chips write to, so the next rebuild starts
     * with the last chosen index. It is null before the first form is built and after a check-in
     * starts.
     */
    private int[] durPick;

    private int dp(float value) {
        return Ui.dp(this, value);
    }

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // The root column holds the top bar with back button and title, then the scroller that
        // carries the rebuilt page.
        LinearLayout root = Ui.column(this);
        root.setBackgroundColor(Ui.BG);

        LinearLayout top = Ui.row(this);
        top.setPadding(dp(8), dp(8), dp(16), dp(8));
        top.setGravity(Gravity.CENTER_VERTICAL);
        ImageView back = Ui.iconButton(this, R.drawable.ic_back, Ui.TEXT, Color.TRANSPARENT, 44);
        back.setOnClickListener(v -> finish());
        top.addView(back);
        top.addView(Ui.text(this, L.t("🛡  Sicher beim Date"), 20, Ui.TEXT, Ui.BOLD),
            Ui.margins(Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1), dp(6), 0, 0, 0));
        root.addView(top);

        ScrollView scroller = new ScrollView(this);
        page = Ui.column(this);
        page.setPadding(dp(16), dp(4), dp(16), dp(24));
        scroller.addView(page);
        // A height of 0 with weight 1 makes the scroller take all the height left below the top
        // bar.
        root.addView(scroller, Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        Ui.edgeToEdge(this, root);
        setContentView(root);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Bus.add(this);
        // handler.post runs the refresher at once on the main looper. This first changed() call is
        // what fills the page, since onCreate leaves it empty.
        handler.post(refresher);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregistering and cancelling the pending refresher stops rebuilds while the screen is
        // not in front, until onResume starts both again.
        Bus.remove(this);
        handler.removeCallbacks(refresher);
    }

    @Override
    public void changed() {
        // Rebuilds from scratch, so every view and listener from the previous pass is dropped. The
        // card order follows the addView calls below.
        page.removeAllViews();
        page.addView(emergencyCard());

        LinearLayout callBox = Ui.card(this);
        callBox.addView(Ui.label(this, "📞 " + L.t("Rettungsanruf")));
        callBox.addView(hint(L.t("Dein Handy „klingelt“ zur gewählten Zeit mit einem echt aussehenden Anruf – "
            + "so kommst du höflich aus einem Date, das sich nicht gut anfühlt.")),
            Ui.margins(Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT), 0, dp(6), 0, 0));
        TextView planCall = Ui.button(this, "📞 " + L.t("Anruf planen"), 1);
        planCall.setOnClickListener(v -> FakeCall.dialog(this));
        callBox.addView(planCall, Ui.margins(Ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT), 0, dp(10), 0, 0));
        page.addView(callBox, gap());

        page.addView(trustedCard(), gap());
        page.addView(checkinCard(), gap());
        page.addView(shareCard(), gap());

        TextView privacy = Ui.text(this, L.t("Alles läuft Ende-zu-Ende-verschlüsselt über normale Rangr-Nachrichten. Der Rangr-Server sieht weder ")
            + L.t("deinen Standort noch die Nachrichten. Rangr ersetzt keinen Notruf – im Zweifel immer 110 oder 112 anrufen."),
            12, Ui.TEXT3, Ui.REGULAR);
        privacy.setLineSpacing(0, 1.2f);
        page.addView(privacy, Ui.margins(Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT), dp(4), dp(16), dp(4), 0));
    }

    /**
     * Returns a new params object on each call, full width with a 12 dp top margin, so each card
     * gets its own instance.
     */
    private LinearLayout.LayoutParams gap() {
        return Ui.margins(Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT), 0, dp(12), 0, 0);
    }

    private TextView hint(String text) {
        TextView t = Ui.text(this, text, 13, Ui.TEXT2, Ui.REGULAR);
        t.setLineSpacing(0, 1.2f);
        return t;
    }

    // ---- Notfall ----

    private View emergencyCard() {
        LinearLayout box = Ui.card(this);
        TextView alarm = Ui.text(this, "🆘  NOTFALL", 22, 0xFFFFFFFF, Ui.BOLD);
        alarm.setGravity(Gravity.CENTER);
        alarm.setPadding(0, dp(18), 0, dp(18));
        alarm.setBackground(Ui.rounded(0xFFF87171, dp(18)));
        // A short tap only shows a toast. The alarm fires solely on long press, and returning true
        // there consumes the press so this click listener does not also run.
        alarm.setOnClickListener(v -> Ui.toast(this, L.t("Zum Auslösen gedrückt halten")));
        alarm.setOnLongClickListener(v -> {
            v.performHapticFeedback(android.view.HapticFeedbackConstants.LONG_PRESS);
            triggerEmergency();
            return true;
        });
        box.addView(alarm);
        box.addView(hint(L.t("Gedrückt halten: Deine Vertrauensperson bekommt sofort eine Notfall-Nachricht mit deinem Standort und ")
            + L.t("sieht eine Stunde lang deinen Live-Standort. Danach kannst du direkt 110 oder 112 wählen.")),
            Ui.margins(Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT), 0, dp(10), 0, 0));
        return box;
    }

    private void triggerEmergency() {
        // notified decides the dialog text. When it is true, the message names the trusted person
        // from Safety.trusted.
        boolean notified = Safety.emergency(this);
        String tid = Safety.trusted(this);
        String info = notified
            ? Store.get(this).peer(tid).displayName() + L.t(" wurde alarmiert und sieht deinen Standort.")
            : L.t("Du hast noch keine Vertrauensperson – es wurde niemand benachrichtigt.");
        new AlertDialog.Builder(this)
            .setTitle(L.t("🆘 Notruf wählen?"))
            .setMessage(info)
            .setPositiveButton(L.t("110 Polizei"), (d, w) -> dial("110"))
            .setNeutralButton(L.t("112 Rettung"), (d, w) -> dial("112"))
            .setNegativeButton(L.t("Schließen"), null)
            .show();
        // Rebuilds the page behind the dialog that was just shown, so the cards reflect whatever
        // Safety.emergency changed.
        changed();
    }

    private void dial(String number) {
        try {
            // ACTION_DIAL only opens the dialer with the number filled in; the user still has to
            // place the call. If starting it throws, the toast asks the user to dial the number
            // themselves.
            startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number)));
        } catch (Exception e) {
            Ui.toast(this, L.t("Bitte direkt ") + number + L.t(" wählen"));
        }
    }

    // ---- Vertrauensperson ----

    private View trustedCard() {
        LinearLayout box = Ui.card(this);
        box.addView(Ui.label(this, L.t("Vertrauensperson")));
        // null means no trusted person has been chosen. That switches the hint text and the chip
        // label between "Auswählen" and "Ändern".
        String trusted = Safety.trusted(this);
        if (trusted == null) {
            box.addView(hint(L.t("Wähle jemanden aus deinen Rangr-Chats, der im Notfall oder beim verpassten Check-in benachrichtigt wird – ")
                + L.t("z. B. eine gute Freundin oder einen guten Freund, der ebenfalls Rangr nutzt.")),
                Ui.margins(Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT), 0, dp(8), 0, 0));
        } else {
            box.addView(Ui.text(this, "💚  " + Store.get(this).peer(trusted).displayName(), 17, Ui.TEXT, Ui.MEDIUM),
                Ui.margins(Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT), 0, dp(8), 0, 0));
            box.addView(hint(L.t("Wird bei Notfall und verpasstem Check-in benachrichtigt. Sag am besten vorher Bescheid 😉")));
        }
        TextView pick = Ui.chip(this, L.t(trusted == null ? "Auswählen" : "Ändern"), false);
        pick.setOnClickListener(v -> pickPerson(L.t("Vertrauensperson wählen"), id -> {
            Safety.setTrusted(this, id);
            changed();
        }));
        box.addView(pick, Ui.margins(Ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT), 0, dp(10), 0, 0));
        return box;
    }

    /**
     * Callback that receives the id of the peer chosen in pickPerson.
     */
    interface Picked { void on(String peerId); }

    /** Wählt eine Person aus den eigenen Chats (für Vertrauensperson / Teilen). */
    private void pickPerson(String title, Picked picked) {
        List<Peer> list = new ArrayList<>();
        for (Peer p : Store.get(this).peers()) {
            // Skips peers without pub, without a profile, or marked blocked. If none remain, only
            // a toast is shown.
            if (p.pub == null || !p.hasProfile() || p.blocked) continue;
            list.add(p);
        }
        // Favourites come first, then names in case-insensitive order. For example, favourites Zoe
        // and Ben plus non-favourite anna sort to Ben, Zoe, anna.
        Collections.sort(list, (a, b) -> a.fav != b.fav
            ? (a.fav ? -1 : 1) : a.displayName().compareToIgnoreCase(b.displayName()));
        if (list.isEmpty()) {
            Ui.toast(this, L.t("Noch niemand da – schreib erst mit jemandem in Rangr"));
            return;
        }
        String[] names = new String[list.size()];
        // names stays index-aligned with list, so the dialog's which index maps straight back to
        // list.get(which).id. Favourites get a star prefix only in the label.
        for (int i = 0; i < list.size(); i++) names[i] = (list.get(i).fav ? "★ " : "") + list.get(i).displayName();
        new AlertDialog.Builder(this).setTitle(title)
            .setItems(names, (d, which) -> picked.on(list.get(which).id))
            .setNegativeButton(L.t("Abbrechen"), null).show();
    }

    // ---- Date-Check-in ----

    private View checkinCard() {
        LinearLayout box = Ui.card(this);
        box.addView(Ui.label(this, "Date-Check-in"));
        // A positive value means a check-in is running, and the card shows its status and actions.
        // Otherwise it shows the setup form below.
        long until = Safety.checkinUntil(this);
        if (until > 0) {
            // Once alerted, the headline turns red, the end time is no longer shown, and the hint
            // explains that "Alles gut" sends the all-clear.
            boolean alerted = Safety.alerted(this);
            String info = Safety.checkinWith(this);
            box.addView(Ui.text(this, alerted ? L.t("⚠️  Vertrauensperson wurde benachrichtigt")
                : L.t("⏱  Läuft bis ") + Safety.hm(until) + L.t(" Uhr"), 17,
                alerted ? 0xFFF87171 : Ui.TEXT, Ui.MEDIUM),
                Ui.margins(Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT), 0, dp(8), 0, 0));
            if (!info.isEmpty()) box.addView(hint(L.t("Treffen: ") + info));
            box.addView(hint(alerted
                ? L.t("Tippe auf „Alles gut“, dann bekommt deine Vertrauensperson eine Entwarnung.")
                : L.t("Danach fragt Rangr, ob alles gut ist. Ohne Antwort innerhalb von 15 Minuten wird deine Vertrauensperson benachrichtigt.")),
                Ui.margins(Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT), 0, dp(4), 0, 0));
            LinearLayout row = Ui.row(this);
            TextView ok = Ui.button(this, L.t("✅ Alles gut"), 0);
            ok.setOnClickListener(v -> {
                Safety.endCheckin(this);
                Ui.toast(this, L.t("Schön, dass alles gut ist 💚"));
                changed();
            });
            row.addView(ok);
            TextView plus = Ui.button(this, L.t("+30 Min."), 1);
            plus.setOnClickListener(v -> {
                // Adds 30 minutes through Safety and redraws, so the new end time appears at once.
                Safety.extend(this, 30L);
                changed();
            });
            row.addView(plus, Ui.margins(Ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT), dp(8), 0, 0, 0));
            box.addView(row, Ui.margins(Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT), 0, dp(12), 0, 0));
            return box;
        }

        box.addView(hint(L.t("Du triffst jemanden zum ersten Mal? Stell einen Check-in. Meldest du dich danach nicht, bekommt deine ")
            + L.t("Vertrauensperson automatisch eine Nachricht mit deinem Standort.")),
            Ui.margins(Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT), 0, dp(8), 0, dp(10)));
        EditText info = Ui.field(this, L.t("Mit wem, wo? (optional – nur für deine Vertrauensperson)"), 80);
        // Copies the text from the field built in the previous pass and moves the cursor to its
        // end. Then infoField points at the new field, so the following rebuild copies from it in
        // turn.
        if (infoField != null) {
            info.setText(infoField.getText().toString());
            info.setSelection(info.length());
        }
        infoField = info;
        box.addView(info);

        // Durations in minutes. Chip labels divide by 60, so 60, 120, 180 and 240 read as 1 to 4
        // "Std.".
        long[] mins = {60, 120, 180, 240};
        // A one-element array so the click lambdas can change the choice. Unless an earlier choice
        // is carried over, index 1 preselects 120 minutes, which is "2 Std.".
        int[] pick = {durPick != null ? durPick[0] : 1};
        // Shares this array with durPick, so a choice made by tapping a chip is seen by the next
        // rebuild.
        durPick = pick;
        LinearLayout durRow = Ui.row(this);
        List<TextView> chips = new ArrayList<>();
        for (int i = 0; i < mins.length; i++) {
            TextView chip = Ui.chip(this, (mins[i] / 60) + L.t(" Std."), i == pick[0]);
            int idx = i;
            chip.setOnClickListener(v -> {
                pick[0] = idx;
                // Restyles every chip on each tap, so exactly one chip looks selected and it
                // matches pick[0].
                for (int j = 0; j < chips.size(); j++) Ui.styleChip(chips.get(j), j == idx);
            });
            chips.add(chip);
            durRow.addView(chip, Ui.margins(Ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT), 0, 0, dp(6), 0));
        }
        box.addView(durRow, Ui.margins(Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT), 0, dp(10), 0, 0));

        TextView start = Ui.button(this, L.t("Check-in starten"), 0);
        start.setOnClickListener(v -> {
            // Without a trusted person the start is refused with a toast. The form keeps its text
            // and chosen duration.
            if (Safety.trusted(this) == null) {
                Ui.toast(this, L.t("Wähle zuerst eine Vertrauensperson"));
                return;
            }
            // Passes the chosen minutes, for example pick[0] of 1 gives 120, along with the typed
            // meeting info.
            Safety.startCheckin(this, mins[pick[0]], info.getText().toString());
            infoField = null;
            // Clears both carry-overs so that the next time the form appears, it starts empty with
            // 2 hours preselected.
            durPick = null;
            Ui.toast(this, L.t("Check-in läuft – viel Spaß! 💚"));
            changed();
        });
        box.addView(start, Ui.margins(Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT), 0, dp(12), 0, 0));

        // Shown only on API level 31 and above and only while Safety.exactAllowed is false. The
        // settings action it opens exists from API 31.
        if (!Safety.exactAllowed(this) && android.os.Build.VERSION.SDK_INT >= 31) {
            TextView exactHint = Ui.text(this, L.t("Tipp: Erlaube „Wecker & Erinnerungen“, damit der Check-in auf die Minute genau kommt ›"),
                13, Ui.PETROL_LIGHT, Ui.MEDIUM);
            exactHint.setOnClickListener(v -> {
                // Opens the system page for this package's exact-alarm permission. If that throws,
                // the tap does nothing.
                try { startActivity(new Intent(android.provider.Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:" + getPackageName()))); }
                catch (Exception ignored) { }
            });
            box.addView(exactHint, Ui.margins(Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT), 0, dp(10), 0, 0));
        }
        return box;
    }

    // ---- Live-Teilen ----

    private View shareCard() {
        LinearLayout box = Ui.card(this);
        box.addView(Ui.label(this, L.t("Live-Standort teilen")));
        box.addView(hint(L.t("Für eine begrenzte Zeit mit genau einer Person – sie sieht alle 2 Minuten, wo du bist. Endet von selbst.")),
            Ui.margins(Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT), 0, dp(8), 0, 0));
        // Each entry holds a peer id at index 0 and, at index 1, a number string that is parsed
        // and passed to Safety.hm as the share's end time.
        for (String[] s : Safety.activeShares(this)) {
            // The peer may be missing from Store, in which case the line shows "?" instead of a
            // name.
            Peer p = Store.get(this).peer(s[0]);
            LinearLayout line = Ui.row(this);
            line.setPadding(0, dp(10), 0, dp(2));
            line.addView(Ui.text(this, "📡  " + (p == null ? "?" : p.displayName()) + L.t(" · bis ")
                + Safety.hm(Long.parseLong(s[1])), 15, Ui.TEXT, Ui.MEDIUM),
                Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            TextView stop = Ui.chip(this, L.t("Beenden"), false);
            stop.setOnClickListener(v -> {
                Safety.stopShare(this, s[0]);
                changed();
            });
            line.addView(stop);
            box.addView(line);
        }
        TextView add = Ui.chip(this, L.t("+ Standort teilen"), false);
        add.setOnClickListener(v -> pickPerson(L.t("Mit wem teilen?"), id -> {
            // dur (minutes) and durNames are index-aligned, so which 2 gives 60 and "1 Stunde".
            int[] dur = {15, 30, 60, 120, 240};
            String[] durNames = {L.t("15 Minuten"), L.t("30 Minuten"), L.t("1 Stunde"), L.t("2 Stunden"), L.t("4 Stunden")};
            new AlertDialog.Builder(this).setTitle(L.t("Wie lange?"))
                .setItems(durNames, (d, which) -> {
                    // If Perms.location returns false, a toast is shown and no share is started.
                    if (!Perms.location(this)) {
                        Ui.toast(this, L.t("Dafür braucht Rangr deinen Standort"));
                        return;
                    }
                    Safety.startShare(this, id, dur[which]);
                    // After starting the share, records a note for the same peer id that names the
                    // chosen duration, then redraws so the new share line appears.
                    Swaps.note(this, id, L.t("📡 Du teilst deinen Live-Standort für ") + durNames[which]);
                    changed();
                }).show();
        }));
        box.addView(add, Ui.margins(Ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT), 0, dp(10), 0, 0));
        return box;
    }
}
