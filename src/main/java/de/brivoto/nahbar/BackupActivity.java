/*
 * Builds the backup settings screen and runs the backup actions from it: the backup password,
 * manual export and import, and daily automatic targets (a local copy, a chosen document, a
 * document tree and a Telegram bot). build() reads the current preferences and secrets and
 * recreates all cards, so handlers that change a setting write it, call BackupRunner.schedule and
 * then call build() again. Document pickers are started with startActivityForResult and come back
 * through onActivityResult, which branches on the request codes. Slow work (Telegram checks,
 * export with read-back, import peek, restore, run-now) runs on plain threads and reports back
 * with runOnUiThread, where dialogs close and the screen is rebuilt.
 */
package de.brivoto.nahbar;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/** Datensicherung: als Datei, automatisch (Handy, Datei, Ordner) und per Telegram-Bot. */
public class BackupActivity extends Activity {

    /**
     * Request codes for the four document pickers; onActivityResult branches on them, so each
     * value must stay distinct.
     */
    private static final int REQ_EXPORT = 1, REQ_IMPORT = 2, REQ_FOLDER = 3, REQ_FILE = 4;

    /**
     * Column inside the scroll view that build() empties and refills; it is assigned in onCreate
     * before build() runs, so build() cannot be called earlier.
     */
    private LinearLayout content;

    private int dp(float v) { return Ui.dp(this, v); }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // FLAG_SECURE keeps the window out of screenshots and the recent-apps preview while
        // Lock.enabled reports true.
        if (Lock.enabled(this)) getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        LinearLayout root = Ui.column(this);
        root.setBackgroundColor(Ui.BG);

        LinearLayout bar = Ui.row(this);
        bar.setPadding(dp(6), dp(8), dp(16), dp(8));
        ImageView back = Ui.iconButton(this, R.drawable.ic_back, Ui.TEXT, 0, 44);
        back.setOnClickListener(v -> finish());
        bar.addView(back);
        bar.addView(Ui.text(this, L.t("Datensicherung"), 20, Ui.TEXT, Ui.BOLD),
                Ui.margins(Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1), dp(6), 0, 0, 0));
        root.addView(bar);

        ScrollView scroll = new ScrollView(this);
        content = Ui.column(this);
        content.setPadding(dp(16), dp(4), dp(16), dp(24));
        scroll.addView(content);
        // Height 0 with weight 1 gives the scroll view all the height left below the top bar.
        root.addView(scroll, Ui.lp(-1, 0, 1));
        setContentView(root);
        Ui.edgeToEdge(this, root);
        // Called last, after content exists and the view tree is attached.
        build();
    }

    /**
     * Secondary explanatory text at size 13 with a 1.15 line-spacing multiplier; setupTelegram
     * also uses one of these as the place where it shows errors.
     */
    private TextView hint(String t) {
        TextView v = Ui.text(this, t, 13, Ui.TEXT2, Ui.REGULAR);
        v.setLineSpacing(0, 1.15f);
        return v;
    }

    /**
     * Each card fills the width and gets a 12dp gap above it; -1 and -2 equal the platform's
     * MATCH_PARENT and WRAP_CONTENT values.
     */
    private void addCard(LinearLayout card) {
        content.addView(card, Ui.margins(Ui.lp(-1, -2), 0, dp(12), 0, 0));
    }

    private void addButton(LinearLayout card, String label, int style, View.OnClickListener l) {
        TextView b = Ui.button(this, label, style);
        b.setOnClickListener(l);
        card.addView(b, Ui.margins(Ui.lp(-1, -2), 0, dp(10), 0, 0));
    }

    /**
     * The label and its hint take the remaining width on the left, and the switch sits at the
     * right. setChecked runs before the listener is attached, so setting the initial state does
     * not fire the listener.
     */
    private View switchRow(String label, String sub, boolean on, CompoundButton.OnCheckedChangeListener l) {
        LinearLayout r = Ui.row(this);
        r.setPadding(0, dp(10), 0, dp(4));
        LinearLayout text = Ui.column(this);
        text.addView(Ui.text(this, label, 16, Ui.TEXT, Ui.MEDIUM));
        text.addView(hint(sub), Ui.margins(Ui.lp(-2, -2), 0, dp(2), 0, 0));
        r.addView(text, Ui.lp(0, -2, 1));
        Switch sw = new Switch(this);
        Ui.tintSwitch(sw);
        sw.setChecked(on);
        sw.setOnCheckedChangeListener(l);
        r.addView(sw, Ui.margins(Ui.lp(-2, -2), dp(10), 0, 0, 0));
        return r;
    }

    /**
     * removeAllViews comes first so repeated calls replace the cards instead of stacking them. The
     * preferences object p is captured by several listeners below.
     */
    private void build() {
        content.removeAllViews();
        SharedPreferences p = Backup.prefs(this);
        // hasPw drives the password card labels and also forces the daily switch to show off while
        // no password exists.
        boolean hasPw = Backup.password(this) != null;

        // Kopfhinweis
        TextView intro = hint(L.t("Deine Chats liegen nur auf diesem Handy – nicht auf dem Server. Damit sie einen Handywechsel ")
                + L.t("oder Verlust überleben, sichere sie hier. Jede Sicherung ist mit deinem Sicherungspasswort verschlüsselt; ")
                + L.t("ohne dieses Passwort kann niemand sie öffnen – auch du nicht."));
        content.addView(intro, Ui.margins(Ui.lp(-1, -2), dp(4), dp(4), dp(4), 0));
        TextView hint = hint(L.t("Nachrichten liegen nie auf dem Server, auch nicht verschlüsselt. Ein neues Gerät holt sie vom alten, sonst kommen sie nur aus deiner Sicherung zurück."));
        content.addView(hint, Ui.margins(Ui.lp(-1, -2), dp(4), dp(8), dp(4), 0));

        // Letzte Sicherung
        String last = BackupRunner.statusLine(this);
        LinearLayout lastCard = Ui.card(this);
        lastCard.addView(Ui.label(this, L.t("Letzte Sicherung")));
        // Green-style colour only when a status line exists and does not begin with the warning
        // sign; a missing status shows a warning in normal text colour.
        TextView lastTxt = Ui.text(this,
                last == null ? "⚠️ " + L.t("Noch keine Sicherung. ") : last, 15,
                last != null && !last.startsWith("⚠️") ? Ui.PETROL_LIGHT : Ui.TEXT, Ui.MEDIUM);
        lastCard.addView(lastTxt, Ui.margins(Ui.lp(-2, -2), 0, dp(8), 0, 0));
        addCard(lastCard);

        // Passwort
        LinearLayout pwCard = Ui.card(this);
        pwCard.addView(Ui.label(this, L.t("Sicherungspasswort")));
        pwCard.addView(Ui.text(this, hasPw ? L.t("✓ Festgelegt") : L.t("Noch nicht festgelegt"), 16,
                hasPw ? Ui.PETROL_LIGHT : Ui.TEXT, Ui.MEDIUM),
                Ui.margins(Ui.lp(-2, -2), 0, dp(8), 0, 0));
        pwCard.addView(hint(L.t("Mindestens 8 Zeichen. Schreib es dir auf – es lässt sich nicht zurücksetzen.")),
                Ui.margins(Ui.lp(-2, -2), 0, dp(2), 0, 0));
        addButton(pwCard, L.t(hasPw ? "Passwort ändern" : "Passwort festlegen"), hasPw ? 1 : 0,
                v -> setPassword());
        pwCard.addView(switchRow(L.t("Fotos & Videos mitsichern"),
                L.t("Den kompletten Tresor einschließen. Macht die Sicherung größer."),
                Backup.withMedia(this), (b, v) -> p.edit().putBoolean("media", v).apply()));
        addCard(pwCard);

        // Manuell
        LinearLayout manual = Ui.card(this);
        manual.addView(Ui.label(this, L.t("Als Datei")));
        manual.addView(hint(L.t("Speichere die Sicherung irgendwo hin (Downloads, USB, Cloud) oder hol sie auf einem neuen Handy zurück.")),
                Ui.margins(Ui.lp(-2, -2), 0, dp(8), 0, 0));
        addButton(manual, L.t("Jetzt exportieren …"), 0, v -> {
            // Without a stored password needPassword opens the password dialog and returns false,
            // so the picker is not opened; the user taps export again after saving.
            if (!needPassword()) return;
            startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE).setType("application/octet-stream")
                    .putExtra(Intent.EXTRA_TITLE, Backup.fileName()), REQ_EXPORT);
        });
        addButton(manual, L.t("Sicherung importieren …"), 1, v ->
                startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), REQ_IMPORT));
        addCard(manual);

        // Automatisch
        LinearLayout auto = Ui.card(this);
        auto.addView(Ui.label(this, L.t("Automatisch (täglich)")));
        // Even if the "auto" preference is true, the switch shows off when no password is stored.
        boolean auOn = hasPw && BackupRunner.autoEnabled(this);
        auto.addView(switchRow(L.t("Tägliche Sicherung"),
                L.t("Einmal am Tag im Hintergrund – an alle Ziele unten."), auOn, (b, v) -> {
                    // Turning the switch on without a password resets it; setChecked(false) fires
                    // this listener again with v false, which writes auto=false and reschedules,
                    // so the preference ends up false.
                    if (v && !needPassword()) { b.setChecked(false); return; }
                    p.edit().putBoolean("auto", v).apply();
                    BackupRunner.schedule(this);
                    // The setting is saved even without a target; the user only gets a toast
                    // asking for a folder or Telegram.
                    if (v && !BackupRunner.hasTarget(this))
                        Ui.toast(this, L.t("Richte noch einen Ordner oder Telegram ein"));
                }));

        // The hint's "{p}" placeholder is replaced with the location from BackupRunner.localLabel.
        auto.addView(switchRow("📱  " + L.t("Kopie auf dem Handy"),
                L.t("In {p}, die letzten 3. Bleibt beim Abmelden oder Löschen von Rangr erhalten und ist nur mit deinem Sicherungspasswort lesbar.")
                .replace("{p}", BackupRunner.localLabel(this)), BackupRunner.localOn(this), (b, v) -> {
            p.edit().putBoolean("local", v).apply();
            BackupRunner.schedule(this);
        }));

        // Datei (Google Drive & Co. per Storage Access Framework)
        String fileLabel = BackupRunner.fileLabel(this);
        auto.addView(Ui.text(this, "☁  " + L.t("Datei in Google Drive oder anderem Speicher"), 16, Ui.TEXT, Ui.MEDIUM),
                Ui.margins(Ui.lp(-2, -2), 0, dp(14), 0, 0));
        auto.addView(hint(fileLabel == null
                ? L.t("Lege einmal eine Datei an, z. B. in Google Drive oder OneDrive. Rangr überschreibt sie jeden Tag mit der neuesten Sicherung.")
                : L.t("Ziel: ") + fileLabel), Ui.margins(Ui.lp(-2, -2), 0, dp(2), 0, 0));
        // A password is required first because onActivityResult starts a backup into the new file
        // right after it is picked.
        addButton(auto, L.t(fileLabel == null ? "Datei anlegen …" : "Andere Datei wählen …"), 1, v -> {
            if (!needPassword()) return;
            startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE).setType("application/octet-stream")
                    .putExtra(Intent.EXTRA_TITLE, "Strangr-Sicherung.nbk"), REQ_FILE);
        });
        // The remove link appears only when a document target exists; forget releases its
        // permission, then schedule and build return the section to its "create" state.
        if (fileLabel != null) {
            TextView rf = Ui.text(this, L.t("Datei entfernen"), 13, Ui.TEXT3, Ui.MEDIUM);
            rf.setPadding(0, dp(8), 0, 0);
            rf.setOnClickListener(v -> {
                forget(p, "file");
                BackupRunner.schedule(this);
                build();
            });
            auto.addView(rf);
        }

        // Ordner
        String folder = BackupRunner.folderLabel(this);
        auto.addView(Ui.text(this, L.t("📁  Ordner"), 16, Ui.TEXT, Ui.MEDIUM),
                Ui.margins(Ui.lp(-2, -2), 0, dp(14), 0, 0));
        auto.addView(hint(folder == null
                ? L.t("Z. B. ein Nextcloud-Ordner – in der Auswahl links die Nextcloud-App wählen. ")
                  + L.t("Die letzten 7 Sicherungen bleiben erhalten.")
                : L.t("Ziel: ") + folder), Ui.margins(Ui.lp(-2, -2), 0, dp(2), 0, 0));
        // The tree picker's result is stored as the folder target in the REQ_FOLDER branch of
        // onActivityResult.
        addButton(auto, L.t(folder == null ? "Ordner wählen …" : "Anderen Ordner wählen …"), 1, v ->
                startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQ_FOLDER));
        if (folder != null) {
            TextView rm = Ui.text(this, L.t("Ordner entfernen"), 13, Ui.TEXT3, Ui.MEDIUM);
            rm.setPadding(0, dp(8), 0, 0);
            rm.setOnClickListener(v -> {
                forget(p, "folder");
                BackupRunner.schedule(this);
                build();
            });
            auto.addView(rm);
        }

        // Telegram
        boolean tg = BackupRunner.hasTelegram(this);
        auto.addView(Ui.text(this, L.t("✈  Telegram-Bot"), 16, Ui.TEXT, Ui.MEDIUM),
                Ui.margins(Ui.lp(-2, -2), 0, dp(18), 0, 0));
        // When connected, the hint shows the saved chat id from the "tg_chat" preference.
        auto.addView(hint(tg
                ? L.t("Verbunden mit Chat ") + p.getString("tg_chat", "")
                  + L.t(". Sicherungen bis 50 MB; größere gehen dort ohne Fotos/Videos.")
                : L.t("Eigener Bot: bei @BotFather /newbot schicken, Token hier eintragen, dann deinem Bot /start schreiben.")),
                Ui.margins(Ui.lp(-2, -2), 0, dp(2), 0, 0));
        addButton(auto, L.t(tg ? "Telegram ändern …" : "Telegram einrichten …"), 1, v -> setupTelegram());
        if (tg) {
            TextView rm = Ui.text(this, L.t("Telegram entfernen"), 13, Ui.TEXT3, Ui.MEDIUM);
            rm.setPadding(0, dp(8), 0, 0);
            rm.setOnClickListener(v -> {
                // The token goes through the secret store and the chat id through plain
                // preferences, so removing Telegram clears each in its own store before
                // rescheduling and rebuilding.
                Backup.putSecret(this, "tg_token", null);
                p.edit().remove("tg_chat").apply();
                BackupRunner.schedule(this);
                build();
            });
            auto.addView(rm);
        }
        // The run-now button appears only when at least one target exists, and still asks for the
        // password before running.
        if (BackupRunner.hasTarget(this)) {
            addButton(auto, L.t("Jetzt sichern"), 0, v -> { if (needPassword()) runNow(); });
        }
        addCard(auto);
    }

    /**
     * Returns true when a password is stored. Otherwise it shows a toast, opens the password
     * dialog and returns false, so callers stop and the dialog's save later rebuilds the screen.
     */
    private boolean needPassword() {
        if (Backup.password(this) != null) return true;
        Ui.toast(this, L.t("Lege zuerst ein Sicherungspasswort fest"));
        setPassword();
        return false;
    }

    private EditText pwField(String hint) {
        EditText e = Ui.field(this, hint, 128);
        e.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        return e;
    }

    /**
     * Validation runs inside the dialog, which stays open until both fields pass.
     */
    private void setPassword() {
        LinearLayout col = Ui.column(this);
        col.setPadding(dp(20), dp(8), dp(20), 0);
        EditText a = pwField(L.t("Passwort (mind. 8 Zeichen)"));
        EditText r = pwField(L.t("Wiederholen"));
        col.addView(a, Ui.lp(-1, -2));
        col.addView(r, Ui.margins(Ui.lp(-1, -2), 0, dp(10), 0, 0));
        // The builder gets null listeners and the positive button's listener is replaced after
        // show(); the builder's own listener would close the dialog on every tap, even with
        // invalid input.
        AlertDialog d = new AlertDialog.Builder(this).setTitle(L.t("Sicherungspasswort")).setView(col)
                .setPositiveButton(L.t("Speichern"), null)
                .setNegativeButton(L.t("Abbrechen"), null).show();
        d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String pw = a.getText().toString();
            // A 7-character entry is rejected here, while an 8-character one like "abcd1234"
            // passes on to the repeat check.
            if (pw.length() < 8) { a.setError(L.t("Mindestens 8 Zeichen")); return; }
            if (!pw.equals(r.getText().toString())) { r.setError(L.t("Stimmt nicht überein")); return; }
            // Rescheduling after saving lets the automatic backups use the new password; build
            // then flips the card to the "set" state.
            Backup.putSecret(this, "pw", pw);
            BackupRunner.schedule(this);
            d.dismiss();
            Ui.toast(this, L.t("Passwort gespeichert"));
            build();
        });
    }

    /**
     * The same dialog serves first setup and changes; it is prefilled with the saved token and
     * chat id when present.
     */
    private void setupTelegram() {
        LinearLayout col = Ui.column(this);
        col.setPadding(dp(20), dp(8), dp(20), 0);
        EditText token = Ui.field(this, L.t("Bot-Token (123456:ABC…)"), 200);
        token.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        String saved = Backup.getSecret(this, "tg_token");
        if (saved != null) token.setText(saved);
        EditText chat = Ui.field(this, "Chat-ID", 40);
        chat.setText(Backup.prefs(this).getString("tg_chat", ""));
        col.addView(token, Ui.lp(-1, -2));
        col.addView(chat, Ui.margins(Ui.lp(-1, -2), 0, dp(10), 0, 0));
        TextView info = hint(L.t("Chat-ID leer lassen: Rangr sucht sie selbst – vorher deinem Bot in Telegram /start schreiben."));
        col.addView(info, Ui.margins(Ui.lp(-1, -2), 0, dp(8), 0, 0));
        AlertDialog d = new AlertDialog.Builder(this).setTitle("Telegram-Bot").setView(col)
                .setPositiveButton(L.t("Prüfen & speichern"), null)
                .setNegativeButton(L.t("Abbrechen"), null).show();
        d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String t = token.getText().toString().trim();
            String c = chat.getText().toString().trim();
            // The token must be digits, a colon, then at least 20 letters, digits, underscores or
            // hyphens; the hint's "123456:ABC" form fails because only three characters follow the
            // colon.
            if (!t.matches("\\d+:[A-Za-z0-9_-]{20,}")) {
                token.setError(L.t("Das sieht nicht nach einem Bot-Token aus")); return;
            }
            // The button stays disabled while the network check runs, which blocks duplicate
            // checks; both outcomes enable it again on the UI thread.
            v.setEnabled(false);
            new Thread(() -> {
                // foundChat starts as the typed chat id and is looked up from the bot only when
                // the field is empty.
                String err, foundChat = c, bot = null;
                try {
                    bot = BackupRunner.telegramBotName(t);
                    if (c.isEmpty()) foundChat = BackupRunner.telegramFindChat(t);
                    // A null lookup result becomes an error that names the bot; any exception from
                    // the calls becomes an error built from its message.
                    if (foundChat == null) err = L.t("Keine Nachricht an @") + bot
                            + L.t(" gefunden – schreib dem Bot /start und versuch es nochmal.");
                    else err = null;
                } catch (Exception e) { err = L.t("Telegram meldet: ") + e.getMessage(); }
                // Final copies of the thread's results so the UI-thread lambda can read them.
                String errF = err, chatF = foundChat, botF = bot;
                runOnUiThread(() -> {
                    v.setEnabled(true);
                    // On error the message replaces the info text and the dialog stays open for
                    // another try.
                    if (errF != null) { info.setText(errF); info.setTextColor(0xFFF87171); return; }
                    Backup.putSecret(this, "tg_token", t);
                    Backup.prefs(this).edit().putString("tg_chat", chatF).apply();
                    BackupRunner.schedule(this);
                    d.dismiss();
                    build();
                    // The confirmation message is sent on its own thread after the settings are
                    // saved; a failure there is ignored and does not undo the setup.
                    new Thread(() -> {
                        try { BackupRunner.telegramText(this,
                                L.t("✅ Rangr ist verbunden. Hier landen ab jetzt deine verschlüsselten Sicherungen.")); }
                        catch (Exception ignored) {}
                    }).start();
                    Ui.toast(this, L.t("Verbunden mit @") + botF);
                });
            }).start();
        });
    }

    /**
     * Non-cancelable progress dialog shown at once; callers must dismiss it on the UI thread when
     * their work ends.
     */
    private ProgressDialog busy(String msg) {
        ProgressDialog p = new ProgressDialog(this);
        p.setMessage(msg);
        p.setCancelable(false);
        p.show();
        return p;
    }

    /**
     * Runs every configured target through BackupRunner.runNow; its progress strings update the
     * dialog, and the returned summary or an exception message is shown in an alert before the
     * screen is rebuilt.
     */
    private void runNow() {
        ProgressDialog p = busy(L.t("Sicherung läuft …"));
        new Thread(() -> {
            String res;
            // The application context is passed to the backup work rather than the activity.
            try { res = BackupRunner.runNow(getApplicationContext(), s -> runOnUiThread(() -> p.setMessage(s))); }
            catch (Exception e) { res = e.getMessage(); }
            String r = res;
            runOnUiThread(() -> {
                p.dismiss();
                new AlertDialog.Builder(this).setMessage(r).setPositiveButton("OK", null).show();
                build();
            });
        }).start();
    }

    /** Removes a backup target; its URI is read first so its permission can still be released. A
     *  failed release is ignored because the entry is already gone. */
    private void forget(SharedPreferences p, String key) {
        String uri = p.getString(key, null);
        p.edit().remove(key).apply();
        if (uri != null) try {
            getContentResolver().releasePersistableUriPermission(Uri.parse(uri),
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } catch (Exception ignored) {}
    }

    @Override
    protected void onActivityResult(int req, int code, Intent data) {
        super.onActivityResult(req, code, data);
        // A cancelled picker or a result without a URI leaves all settings unchanged.
        if (code != RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        if (req == REQ_FILE) {
            // A persistable grant lets scheduled backups write to the file later; if taking it
            // fails, the URI is still stored.
            try { getContentResolver().takePersistableUriPermission(uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION); }
            catch (Exception ignored) {}
            Backup.prefs(this).edit().putString("file", uri.toString()).apply();
            BackupRunner.schedule(this);
            build();
            // A new document target gets an immediate backup, while a new folder only reschedules.
            runNow();
            return;
        }
        if (req == REQ_FOLDER) {
            try { getContentResolver().takePersistableUriPermission(uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION); }
            catch (Exception ignored) {}
            Backup.prefs(this).edit().putString("folder", uri.toString()).apply();
            BackupRunner.schedule(this);
            build();
            return;
        }
        // Export and import use the picked URI only for this session, so no persistable grant is
        // taken for them.
        if (req == REQ_EXPORT) export(uri);
        else if (req == REQ_IMPORT) askImportPassword(uri);
    }

    /** Schreibt die Sicherung in die vom Nutzer gewählte Datei und prüft sie danach. */
    private void export(Uri uri) {
        // The password is read once so the write and the read-back check both use the same value.
        ProgressDialog p = busy(L.t("Sicherung wird erstellt …"));
        new Thread(() -> {
            String err = null;
            String pw = Backup.password(this);
            // The stream is opened in "w" mode; a null stream is turned into an IOException so it
            // is handled like other failures.
            try (OutputStream out = getContentResolver().openOutputStream(uri, "w")) {
                if (out == null) throw new IOException(L.t("kein Zugriff"));
                Backup.write(getApplicationContext(), out, pw, Backup.withMedia(this),
                        s -> runOnUiThread(() -> p.setMessage(s)));
            } catch (Exception e) { err = e.getMessage(); }
            // The file is reopened and checked only after a successful write, so a write error is
            // never replaced by a check error.
            if (err == null) {
                try {
                    runOnUiThread(() -> p.setMessage(L.t("Sicherung wird geprüft …")));
                    try (InputStream in = getContentResolver().openInputStream(uri)) {
                        if (in == null) throw new IOException(L.t("kein Zugriff"));
                        Backup.verify(in, pw);
                    }
                } catch (Exception e) { err = e.getMessage(); }
            }
            // Exactly one list gets the "Datei" entry, and that outcome is recorded; a failed
            // check, for example, puts it in failList, which the status line on the rebuilt screen
            // reflects.
            List<String> okList = new ArrayList<>(), failList = new ArrayList<>();
            (err == null ? okList : failList).add(L.t("Datei"));
            BackupRunner.record(getApplicationContext(), okList, failList);
            String e = err;
            runOnUiThread(() -> {
                p.dismiss();
                Ui.toast(this, e == null ? L.t("Sicherung gespeichert")
                        : L.t("Fehler: ") + e);
                build();
            });
        }).start();
    }

    /**
     * Only the header is read with the typed password before anything is replaced; a full restore
     * waits for confirmRestore.
     */
    private void askImportPassword(Uri uri) {
        LinearLayout col = Ui.column(this);
        col.setPadding(dp(20), dp(8), dp(20), 0);
        EditText pw = pwField(L.t("Passwort der Sicherung"));
        col.addView(pw, Ui.lp(-1, -2));
        AlertDialog d = new AlertDialog.Builder(this).setTitle(L.t("Sicherung öffnen")).setView(col)
                .setPositiveButton(L.t("Weiter"), null)
                .setNegativeButton(L.t("Abbrechen"), null).show();
        d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String p = pw.getText().toString();
            v.setEnabled(false);
            new Thread(() -> {
                String err = null; JSONObject head = null;
                try (InputStream in = getContentResolver().openInputStream(uri)) {
                    // A wrong password gets its own message, and other failures show the exception
                    // message on the field.
                    head = Backup.peek(in, p);
                } catch (Backup.WrongPassword e) { err = L.t("Falsches Passwort"); }
                catch (Exception e) { err = e.getMessage(); }
                String errF = err; JSONObject headF = head;
                runOnUiThread(() -> {
                    v.setEnabled(true);
                    // On error the dialog stays open with the message on the password field.
                    if (errF != null) { pw.setError(errF); return; }
                    d.dismiss();
                    confirmRestore(uri, p, headF);
                });
            }).start();
        });
    }

    /**
     * The device id is compared with the backup's "id" field; when they differ, the message warns
     * that the current profile is replaced too.
     */
    private void confirmRestore(Uri uri, String pw, JSONObject head) {
        boolean sameDevice = Identity.get(this).id.equals(head.optString("id"));
        new AlertDialog.Builder(this)
                .setTitle(L.t("Wiederherstellen?"))
                .setMessage(L.t("Sicherung vom ") + Ui.when(head.optLong("ts"))
                        + L.t(head.optBoolean("media") ? " mit Fotos & Videos" : " ohne Fotos & Videos")
                        + L.t(".\n\nAlles, was jetzt in Rangr auf diesem Handy ist, wird ersetzt")
                        + (sameDevice ? "." : L.t(" – auch dein aktuelles Profil."))
                        + L.t(" Danach startet Rangr neu."))
                .setPositiveButton(L.t("Wiederherstellen"), (d, w) -> restore(uri, pw))
                .setNegativeButton(L.t("Abbrechen"), null).show();
    }

    /**
     * On failure an alert shows the exception message and nothing else happens. On success the
     * restore is marked and a non-cancelable alert's OK ends every activity and the process, so
     * the next launch starts from the restored data.
     */
    private void restore(Uri uri, String pw) {
        ProgressDialog p = busy(L.t("Wird wiederhergestellt …"));
        new Thread(() -> {
            String err = null;
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                Backup.restore(getApplicationContext(), in, pw, s -> runOnUiThread(() -> p.setMessage(s)));
                // Reached only if Backup.restore returns without throwing, so a failed restore is
                // never marked.
                History.markRestored(getApplicationContext());
            } catch (Exception e) { err = e.getMessage(); }
            String errF = err;
            runOnUiThread(() -> {
                p.dismiss();
                if (errF != null) {
                    new AlertDialog.Builder(this).setTitle(L.t("Fehlgeschlagen")).setMessage(errF)
                            .setPositiveButton("OK", null).show();
                    return;
                }
                new AlertDialog.Builder(this)
                        .setTitle(L.t("Wiederhergestellt"))
                        .setMessage(L.t("Rangr wird jetzt beendet. Öffne die App einfach wieder."))
                        .setCancelable(false)
                        .setPositiveButton("OK", (d, w) -> { finishAffinity(); System.exit(0); })
                        .show();
            });
        }).start();
    }
}
