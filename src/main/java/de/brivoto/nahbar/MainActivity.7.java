package de.brivoto.nahbar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

public class MainActivity extends Activity implements Bus.L {
    private LinearLayout meBox;
    private MeetPane roomsPane;

    /**
     * Receives the switch's new state after each change.
     */
    interface Checked { void on(boolean on); }

    /**
     * Fills the app and account area of the profile screen with cards for language and look,
     * background operation, lock and backup, protection, and help. The stop and leave buttons are
     * then added directly to meBox below the cards.
     */
    private void meApp(Identity me) {
        meHead(L.t("App und Konto"), null);
        LinearLayout look = meCard(L.t("Sprache und Aussehen"));
        String pref = L.pref(this);
        TextView langBtn = Ui.chip(this, "\uD83C\uDF0D  "
                + (pref.equals("auto")
                ? L.t("Automatisch") + " \u00b7 " + L.name(L.code())
                : L.name(pref)) + "  \u25be", true);
        langBtn.setOnClickListener(v -> {
            // Labels are shifted by one behind the automatic entry. Each L.LANGS row is read as
            // code at [0] and label at [1].
            String[] labels = new String[L.LANGS.length + 1];
            labels[0] = "\uD83D\uDCF1 " + L.t("Automatisch (Handy-Sprache)");
            int current = 0;
            for (int i = 0; i < L.LANGS.length; i++) {
                labels[i + 1] = L.LANGS[i][1];
                if (L.LANGS[i][0].equals(pref)) current = i + 1;
            }
            // The lambdas below can only write to a final reference, so the selection is held in a
            // one-slot array until the positive button is pressed. current stays 0 when pref is
            // "auto" or matches no code in L.LANGS, so the automatic entry is preselected.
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
                        // Index 0 of the list is the automatic entry, so list position i maps to
                        // L.LANGS[i - 1]. For example, pick 3 stores L.LANGS[2][0], and pick 0
                        // stores "auto".
                        String newPref = pick[0] == 0 ? "auto"
                                : L.LANGS[pick[0] - 1][0];
                        // Confirming the language that is already stored does nothing, so the app
                        // restarts only on a real change.
                        if (newPref.equals(L.pref(this))) return;
                        L.setPref(this, newPref);
                        // Die neue Sprache greift nach einem Neustart der App.
                        Toast.makeText(this,
                                L.t("Rangr startet kurz neu \u2026"),
                                Toast.LENGTH_SHORT).show();
                        // The preference is written before the restart so that the restarted app
                        // reads the new value.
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
        int cur = Themes.index(this);
        for (int i = 0; i < Themes.ALL.length; i++) {
            Themes.T t = Themes.ALL[i];
            boolean sel = i == cur;
            LinearLayout card = Ui.column(this);
            card.setGravity(Gravity.CENTER_HORIZONTAL);
            LinearLayout swatch = Ui.column(this);
            swatch.setPadding(dp(8), dp(10), dp(8), dp(10));
            // The selected theme gets a thicker border in c[6], and the others get a thin one in
            // c[3]. Every theme's c must have at least seven entries.
            swatch.setBackground(Ui.stroked(t.c[0], sel ? t.c[6] : t.c[3],
                    dp(sel ? 2.5f : 1), dp(16)));
            View s1 = new View(this); s1.setBackground(Ui.rounded(t.c[2], dp(7)));
            swatch.addView(s1, Ui.lp(dp(46), dp(14)));
            View s2 = new View(this); s2.setBackground(Ui.rounded(t.c[2], dp(7)));
            swatch.addView(s2, Ui.margins(Ui.lp(dp(32), dp(14)), 0, dp(5), 0, 0));
            View s3 = new View(this);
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
            // Tapping the theme that is already active does nothing. Only a different index
            // reaches Themes.set.
            card.setOnClickListener(v -> { if (ti != Themes.index(this)) Themes.set(this, ti); });
            themeStrip.addView(card, Ui.margins(Ui.lp(dp(86), -2), 0, 0, dp(4), 0));
        }
        themeScroll.addView(themeStrip);
        look.addView(themeScroll);
        look.addView(divider());
        look.addView(switchRow(L.t("Alle Funktionen zeigen"),
                onOff(L.t("\u00dcbersetzer, Eisbrecher, Treffpunkt, Leuchtzeichen, Raum-Ton, Orte und Verkuppeln stehen direkt da."),
                        L.t("Diese seltenen Werkzeuge stehen gesammelt unter \u201eMehr Funktionen\u201c. Sicher beim Date, Rettungsanruf, Melden und Blockieren bleiben immer sichtbar.")),
                !Simple.on(this),
                on -> { Simple.set(this, !on); roomsPane.refresh(); }));

        LinearLayout bg = meCard(L.t("Im Hintergrund"));
        boolean unrestricted = Keep.unrestricted(this);
        bg.addView(navRow("\uD83D\uDD0B",
                L.t("Immer erreichbar ") + (unrestricted ? "\u2713" : ""),
                unrestricted
                        ? L.t("Rangr läuft dauerhaft im Hintergrund und startet nach einem Neustart von selbst – akkuschonend.")
                        : L.t("Tippen: Android soll Rangr im Hintergrund nicht abwürgen, damit Nachrichten sofort ankommen."),
                () -> {
                    // The state is checked again at tap time instead of reusing the build-time
                    // value, because it can change in the system settings while this screen is
                    // open.
                    if (Keep.unrestricted(this))
                        Ui.toast(this, L.t("Schon eingerichtet"));
                    else Keep.explain(this);
                }));
        bg.addView(divider());
        boolean shareOn = History.share(this);
        bg.addView(navRow("\uD83D\uDD04",
                L.t("Verlauf zurückgeben")
                        + " \u00b7 " + L.t(shareOn ? "an" : "aus"),
                shareOn
                        ? L.t("Stellt jemand sein Konto ohne aktuelle Sicherung wieder her, schickt Rangr euren gemeinsamen Verlauf von deinem Handy zurück – verschlüsselt, der Server reicht nur durch. Tippen zum Ausschalten.")
                        : L.t("Wer sein Konto wiederherstellt, bekommt von dir keinen Verlauf. Tippen zum Einschalten."),
                () -> {
                    // This toggles the stored value, not the captured shareOn, so repeated taps
                    // stay correct. refreshMe then rebuilds the row so its title and text match.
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
                    // The channel id has to match the id of the background notification channel.
                    // If the channel screen cannot be opened, the app-wide notification settings
                    // open instead.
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
        bg.addView(switchRow(L.t("\uD83D\uDCE1 Ohne Netz weiterreichen"),
                onOff(L.t("Ist das Netz weg (Festival, Keller), reichen andere Rangr-Handys deine kurzen Nachrichten per Bluetooth weiter – doppelt verschlüsselt, niemand sieht Absender, Empfänger oder Inhalt. Nach 6 Stunden verfallen sie.")
                        + (mesh[0] > 0 ? L.t(" Gerade unterwegs: ") + mesh[0] + "." : ""),
                        L.t("Ohne Netz bleiben deine Nachrichten liegen, bis du wieder Empfang hast.")),
                me.flag("relay_send", true),
                on -> me.setFlag("relay_send", on)));
        bg.addView(divider());
        bg.addView(switchRow(L.t("\uD83D\uDCE1 F\u00fcr andere mittragen"),
                onOff(L.t("Dein Handy trägt verschlüsselte Nachrichten anderer kurz weiter (höchstens 200, kaum Akku). Lesen kannst du sie nicht.")
                        + (mesh[1] > 0 ? L.t(" Gerade dabei: ") + mesh[1] + "." : ""),
                        L.t("Dein Handy hilft nicht mit.")),
                me.flag("relay_carry", true),
                on -> {
                    me.setFlag("relay_carry", on);
                    // Unlike relay_send, changing relay_carry also calls bumpRev.
                    me.bumpRev();
                }));
        bg.addView(divider());
        String wlanTitel = "\uD83D\uDCF6 " + L.t("Auch ohne Internet erreichbar (WLAN direkt)");
        if (!WifiMesh.supported(this)) {
            bg.addView(switchRowInfo(wlanTitel, L.t("Dein Handy kann WLAN direkt nicht.")));
        } else {
            // A negative neighbor count leaves the "in range" sentence out, while zero is still
            // shown.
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
                        // The choice is saved before asking for permissions, so it stays stored
                        // even if the request is denied. 4711 is the request code for this
                        // permission request.
                        WifiMesh.setSwitchedOn(this, on);
                        // Nur anfragen, wenn es etwas zu erlauben gibt.
                        if (on && !WifiMesh.permitted(this)) {
                            requestPermissions(WifiMesh.permissions(), 4711);
                        } else {
                            Ui.toast(this, L.t("Gespeichert"));
                        }
                    }));
        }
        PairActivity.devicesCard(this, meCard(null));

        LinearLayout lock = meCard(L.t("Sperre und Sicherung"));
        boolean lockOn = Lock.enabled(this);
        lock.addView(switchRow(L.t("App-Sperre"),
                onOff(L.t("Rangr fragt beim Öffnen nach deiner PIN. Keine Vorschau in der App-Übersicht, keine Screenshots, Mitteilungen ohne Inhalt."),
                        L.t("Jeder, der dein Handy entsperrt hat, kann Rangr öffnen.")),
                lockOn,
                on -> {
                    // Turning the lock on starts the PIN setup with request code 4. Turning it off
                    // asks first; cancelling or dismissing calls refreshMe so the switch shows the
                    // unchanged state, and confirming disables the lock and recreates the
                    // activity.
                    if (on) startActivityForResult(new Intent(this, LockActivity.class)
                            .putExtra("setup", true), 4);
                    else new AlertDialog.Builder(this)
                            .setTitle(L.t("App-Sperre ausschalten?"))
                            .setMessage(L.t("Dann kann jeder, der dein Handy entsperrt hat, Rangr und den Tresor öffnen."))
                            .setPositiveButton(L.t("Ausschalten"), (d, w) -> { Lock.disable(this); recreate(); })
                            .setNegativeButton(L.t("Abbrechen"), (d, w) -> refreshMe())
                            .setOnCancelListener(d -> refreshMe())
                            .show();
                }));
        // The fingerprint row only appears when the lock is on and the device offers biometrics.
        if (lockOn && Lock.bioAvailable(this)) {
            lock.addView(divider());
            lock.addView(switchRow(L.t("Mit Fingerabdruck"),
                    onOff(L.t("Statt der PIN auch per Fingerabdruck entsperren."),
                            L.t("Nur mit PIN.")),
                    Lock.bio(this), on -> Lock.setBio(this, on)));
        }
        lock.addView(divider());
        String lastBackup = BackupRunner.statusLine(this);
        lock.addView(navRow("\uD83D\uDCBE", L.t("Datensicherung"),
                (lastBackup != null ? lastBackup + "\n" : "\u26A0\uFE0F " + L.t("Noch keine Sicherung. "))
                        + L.t("Nachrichten liegen nie auf dem Server. Sichere sie aufs Handy, in Google Drive, einen Ordner oder an Telegram."),
                () -> startActivity(new Intent(this, BackupActivity.class))));

        LinearLayout safety = meCard(L.t("So schützt Rangr dich"));
        // The explanation depends on whether this identity is online; the offline text mentions
        // Bluetooth only.
        TextView st = Ui.text(this, me.online() ? L.t("Keine Werbung, kein Tracking. Chats sind Ende-zu-Ende-verschlüsselt – auch der Rangr-Server sieht nur ")
                + L.t("verschlüsselte Pakete. Dein Standort wird dort nur auf etwa 100 m gerundet gespeichert, andere sehen ")
                + L.t("nur eine gerundete Entfernung, nie deinen Ort.")
                : L.t("Kein Server, keine Werbung, kein Tracking. Profile und Nachrichten gehen nur per Bluetooth direkt an ")
                + L.t("Handys in deiner Nähe. Chats sind Ende-zu-Ende-verschlüsselt."), 14, Ui.TEXT2, Ui.REGULAR);
        st.setLineSpacing(0, 1.2f);
        safety.addView(st, Ui.margins(Ui.lp(-1, -2), 0, dp(10), 0, dp(12)));
        safety.addView(Ui.text(this, L.t("Dein Schlüssel-Fingerabdruck"), 13, Ui.TEXT3, Ui.MEDIUM));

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
                Crashes.mode(this) == 1,
                on -> Crashes.setMode(this, on ? 1 : 0)));

        // Beenden: Dienst stoppen, gestoppt merken und alle Activities schliessen.
        TextView stop = Ui.button(this, L.t("Rangr beenden"), 1);
        // Order matters here: stop the service, record the stopped state, then close every
        // activity of this task.
        stop.setOnClickListener(v -> { NearbyService.stop(this); Keep.setStopped(this, true); finishAffinity(); });
        meBox.addView(stop, Ui.margins(Ui.lp(-1, -2), 0, dp(18), 0, 0));

        TextView leave = Ui.button(this, L.t("Abmelden oder löschen"), 2);
        leave.setOnClickListener(v -> leaveDialog());
        meBox.addView(leave, Ui.margins(Ui.lp(-1, -2), 0, dp(10), 0, 0));
    }

    void mailReport(String text) {
        Ui.mailReport(this, text, null);
    }

    // Zeile ohne Schalter, fuer Funktionen, die das Geraet nicht kann.
    private View switchRowInfo(String title, CharSequence info) {
        LinearLayout row = Ui.column(this);
        row.setPadding(0, dp(10), 0, dp(6));
        // The title uses the secondary text color, unlike switchRow, to show that the feature is
        // unavailable.
        row.addView(Ui.text(this, title, 16, Ui.TEXT2, Ui.MEDIUM));
        TextView sub = Ui.text(this, info, 13, Ui.TEXT2, Ui.REGULAR);
        sub.setLineSpacing(0, 1.15f);
        row.addView(sub, Ui.margins(Ui.lp(-2, -2), 0, dp(2), 0, 0));
        return row;
    }

    /**
     * Builds a title and explanation with a switch on the right. The callback is attached after
     * setChecked, so the initial state never triggers it. Only user changes or later setChecked
     * calls do.
     */
    private View switchRow(String title, CharSequence info, boolean checkedNow, Checked checked) {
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
        toggle.setChecked(checkedNow);
        toggle.setOnCheckedChangeListener((button, isChecked) -> checked.on(isChecked));
        row.addView(toggle, Ui.margins(Ui.lp(-2, -2), dp(10), 0, 0, 0));
        return row;
    }

}
