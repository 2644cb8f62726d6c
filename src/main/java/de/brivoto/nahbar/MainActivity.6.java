package de.brivoto.nahbar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class MainActivity extends Activity implements Bus.L {

    private BleEngine eng;
    private Store store;
    private LinearLayout meBox;

    private void meSearch() {
        EditText q = Ui.field(this, "🔎 " + L.t("Einstellung suchen …"), 40);
        q.setSingleLine(true);
        meBox.addView(q, Ui.margins(Ui.lp(-1, -2), 0, dp(10), 0, 0));
        final LinearLayout res = Ui.column(this);
        meBox.addView(res, Ui.lp(-1, -2));
        final String[][] idx = settingsIndex();
        q.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            // Runs on every edit. Old results are cleared first, so a query shorter than two
            // characters leaves the result area empty.
            @Override public void afterTextChanged(Editable s) {
                res.removeAllViews();
                // Lower-casing with Locale.ROOT keeps matching the same under every device
                // language, for example Turkish dotted and dotless i.
                String needle = s.toString().trim().toLowerCase(Locale.ROOT);
                if (needle.length() < 2) return;
                LinearLayout card = Ui.card(MainActivity.this);
                int shown = 0;
                // Each index entry is matched on e[0] plus e[2]. Only e[0] is shown as the row
                // title, and e[1] is the section id passed on to secName and goSetting.
                for (final String[] e : idx) {
                    if ((e[0] + " " + e[2]).toLowerCase(Locale.ROOT).contains(needle)) {
                        // A divider goes only between rows, never above the first one.
                        if (shown > 0) card.addView(divider());
                        card.addView(navRow("⚙️", e[0], secName(e[1]),
                                () -> goSetting(e[1], e[0])));
                        // Stops at eight matches, so a broad query such as "an" cannot flood the
                        // card.
                        if (++shown >= 8) break;
                    }
                }
                if (shown == 0) card.addView(Ui.text(MainActivity.this, L.t("Nichts gefunden."), 14, Ui.TEXT2, Ui.REGULAR));
                res.addView(card, Ui.margins(Ui.lp(-1, -2), 0, dp(8), 0, 0));
            }
        });
    }

    private String secName(String id) {
        // Any unknown section id is labelled with the general "Ich" heading.
        switch (id) { case "profile": return L.t("Mein Profil"); case "vis": return L.t("Sichtbarkeit und Kontakt");
            case "echt": return L.t("Echtheit"); case "safety": return L.t("Sicherheit beim Treffen");
            case "album": return L.t("Alben"); case "addons": return L.t("Addons und Spiele");
            case "friends": return L.t("Freunde"); case "app": return L.t("App und Konto");
            default: return L.t("Ich"); }
    }

    private void goSetting(String section, String title) {
        InputMethodManager imm =
                (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Closes the keyboard opened by the search field before leaving it.
        if (imm != null && getCurrentFocus() != null)
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        // Safety and addons are separate activities, so there is nothing in meBox to highlight for
        // them.
        if ("safety".equals(section)) { startActivity(new Intent(this, SafetyActivity.class)); return; }
        if ("addons".equals(section)) { startActivity(new Intent(this, AddonsActivity.class)); return; }
        meOpen(section);
        // The 120 ms delay gives the rows built by meOpen time to be laid out. Before layout,
        // getTop would return 0 and the scroll target would be wrong.
        meBox.postDelayed(() -> highlight(title), 120);
    }

    private void highlight(String title) {
        // An exact title match is tried first. A prefix match is only a fallback, for rows whose
        // label has extra text after the title.
        TextView tv = findText(meBox, title, true);
        if (tv == null) tv = findText(meBox, title, false);
        if (tv == null) return;
        View row = tv;
        // If the text sits two levels inside a LinearLayout other than meBox, that grandparent is
        // treated as the whole row, so the whole row gets highlighted.
        if (tv.getParent() instanceof View && ((View) tv.getParent()).getParent() instanceof LinearLayout
                && ((View) tv.getParent()).getParent() != meBox)
            row = (View) ((View) tv.getParent()).getParent();
        // Position of the row relative to meBox
        int y = 0; View v = row;
        // getTop is relative to the direct parent only, so offsets are summed up to meBox.
        while (v != null && v != meBox) {
            y += v.getTop();
            v = (v.getParent() instanceof View) ? (View) v.getParent() : null;
        }
        View sc = (View) meBox.getParent();
        if (sc instanceof ScrollView) {
            ((ScrollView) sc).smoothScrollTo(0, Math.max(0, y - dp(90)));
        }
        final View target = row;
        Drawable old = target.getBackground();
        // 0x59 alpha is 89 of 255, about 35 % opacity.
        target.setBackground(Ui.rounded(Ui.alpha(Ui.PETROL, 0x59), dp(12)));
        // The previous background, possibly null, is restored after 1.8 s.
        target.postDelayed(() -> target.setBackground(old), 1800);
    }

    /**
     * Depth-first search in child order that returns the first hit. EditText is skipped, so typed
     * input such as the search query never counts as a match.
     */
    private TextView findText(View v, String title, boolean strict) {
        if (v instanceof TextView && !(v instanceof EditText)) {
            String t = ((TextView) v).getText().toString().trim();
            if (strict ? t.equals(title) : t.startsWith(title)) return (TextView) v;
        }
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
        String nowTxt = Status.text(me.status());
        cTr.addView(navRow("📍", L.t("Gerade da"),
                nowTxt != null
                        ? nowTxt.replace("📍 ", "") + L.t(" · tippen zum Ändern")
                        : L.t("Zeig kurz, wo du gerade bist – z. B. „bis 22 Uhr im Biergarten“."),
                this::hereDialog));
        cTr.addView(divider());
        JSONObject tr = me.travelActive();
        cTr.addView(navRow("✈️", L.t("Reise-Modus"),
                tr != null ? Extras.travel("{\"tr\":" + tr + "}") + L.t(" · tippen zum Ändern") :
                        L.t("Leute an deinem Reiseziel sehen dich schon vorher (höchstens 60 Tage)."),
                this::travelDialog));
    }

    private void meVisibility(final Identity me) {
        meHead(L.t("Sichtbarkeit und Kontakt"), L.t("Wer dich findet, wer dein Profil sieht und wer dir schreiben darf."));
        LinearLayout c = meCard(L.t("Gesehen werden"));
        c.addView(switchRow(L.t("Sichtbar für andere"),
                onOff(L.t("Du erscheinst bei „In der Nähe“ und siehst, wer dich angeklickt hat."),
                        L.t("Niemand findet dich, du siehst aber weiter andere und kannst chatten. Besucher siehst du dann nicht.")),
                me.visible(), v -> { if (v != Identity.get(this).visible()) toggleVisible(); }));
        c.addView(divider());
        c.addView(switchRow(L.t("Auch über das Internet"),
                onOff(L.t("Du findest Leute in deiner Umgebung auch außerhalb der Bluetooth-Reichweite. Andere sehen nur eine gerundete Entfernung."),
                        L.t("Nur per Bluetooth – online ist dein Profil verborgen.")),
                me.online(), v -> {
                    // Returns early when the value is unchanged, which avoids a repeat engine
                    // restart and toast.
                    if (v == Identity.get(this).online()) return;
                    Identity.get(this).setOnline(v);
                    NetEngine.get(this).onlineChanged();
                    // Location permission is requested only when switching online on and it is
                    // missing.
                    if (v && !Perms.location(this)) requestPermissions(Perms.locationRequest(), 1);
                    if (v) NearbyService.start(this);
                    Ui.toast(this, L.t(v ? "Online-Modus an" : "Nur noch per Bluetooth – dein Profil ist online verborgen"));
                    Bus.post(); refreshMe();
                }));
        c.addView(divider());
        c.addView(switchRow(L.t("🥷 Tarnmodus"),
                onOff(L.t("Nur deine Favoriten sehen dich in der Nähe und können dein Profil öffnen."),
                        L.t("Alle in der Nähe sehen dich.")),
                me.stealth(), v -> {
                    me.setStealth(v);
                    eng.onProfileChanged();
                    NetEngine.get(this).kick();
                    Ui.toast(this, L.t(v ? "Tarnmodus an – nur Favoriten sehen dich" : "Tarnmodus aus"));
                }));
        c.addView(divider());
        c.addView(switchRow(L.t("Begegnungen merken"),
                onOff(L.t("Rangr merkt sich, wer per Bluetooth ganz nah war – wann und grob wo. Bleibt nur auf deinem Handy."),
                        L.t("Nichts wird gemerkt.")),
                me.encounterOn(), v -> { me.setFlag("enc_on", v);
                    // The flag is saved before asking. Choosing "Behalten" stops recording but
                    // keeps the stored encounters.
                    if (!v) new AlertDialog.Builder(this)
                            .setTitle(L.t("Gespeicherte Begegnungen löschen?"))
                            .setMessage(L.t("Ab jetzt merkt sich Rangr keine Begegnungen mehr. Sollen die bisherigen auch weg?"))
                            .setPositiveButton(L.t("Löschen"), (d, w) -> Encounters.forgetAll(this))
                            .setNegativeButton(L.t("Behalten"), null).show(); }));
        c.addView(divider());
        c.addView(switchRow(L.t("Bei Wiederbegegnung Bescheid geben"),
                onOff(L.t("Mitteilung ab der 3. Begegnung mit derselben Person – höchstens einmal am Tag."),
                        L.t("Keine Mitteilung.")),
                me.encounterNotify(), v -> me.setFlag("enc_notify", v)));
        LinearLayout c2 = meCard(L.t("Angeschrieben werden"));
        c2.addView(switchRow(L.t("Nur Verifizierte dürfen mir schreiben"),
                onOff(L.t("Direkt schreiben dürfen nur Leute mit Echtheits-Haken ✔, deine Favoriten und wer schon mit dir chattet. Alle anderen schicken erst eine Anfrage mit Begründung."),
                        L.t("Alle dürfen dir schreiben.")),
                me.onlyVerified(), v -> {
                    // Same guard as the online switch. Nothing is pushed to the engines if the
                    // value did not change.
                    if (v == Identity.get(this).onlyVerified()) return;
                    Identity.get(this).setOnlyVerified(v);
                    BleEngine.get(this).onProfileChanged();
                    NetEngine.get(this).kick();
                    Ui.toast(this, L.t(v ? "Nur noch Verifizierte können dir direkt schreiben" : "Alle können dir wieder schreiben"));
                }));
        c2.addView(divider());
        // The direct-send row is greyed out while the IP is hidden
        final View[] kidHolders = new View[1];
        kidHolders[0] = switchRow("⚡ " + L.t("Fotos und Videos direkt senden"), onOff(
                L.t("Seid ihr beide online, gehen Fotos und Videos direkt von Gerät zu Gerät – ohne Umweg über den Server. Nur mit Leuten, mit denen du schon hin und her schreibst, und mit Favoriten. Dabei sieht die andere Seite deine IP-Adresse (ungefährer Ort, Anbieter)."),
                L.t("Alles läuft über den Server – niemand sieht deine IP-Adresse.")),
                me.direct(), v -> {
                    Identity.get(this).setDirect(v);
                    // Turning direct sending off closes any open direct connections right away.
                    if (!v) Direct.closeAll();
                    Ui.toast(this, L.t("Gespeichert"));
                });
        c2.addView(kidHolders[0]);
        c2.addView(switchRow("🕶️ " + L.t("IP-Adresse verbergen"), L.t(
                "Alles läuft über den Rangr-Server, dein Gegenüber sieht deine IP-Adresse (grober Ort, Anbieter) nie. Der Server kann nichts lesen oder speichern. Empfohlen, wenn du nicht sicher weißt, wer hinter einem Profil steckt."),
                me.hideIp(), v -> {
                    Identity.get(this).setHideIp(v);
                    // Hiding the IP also closes open direct connections, because those expose the
                    // IP to the other side.
                    if (v) Direct.closeAll();
                    greyDirect(kidHolders[0], v);
                    Ui.toast(this, L.t("Gespeichert"));
                }));
        // Applies the greyed state once at build time to match the stored setting. After that, the
        // switch keeps it in sync.
        greyDirect(kidHolders[0], me.hideIp());
        c2.addView(divider());
        c2.addView(switchRow(L.t("🧹 Möglichen Spam blockieren"),
                onOff(L.t("Nachrichten von Profilen, die mit vielen Links auffallen, kommen nicht an. Favoriten sind ausgenommen."),
                        L.t("Alle Nachrichten kommen an.")),
                me.blockSpam(), v -> { Identity.get(this).setBlockSpam(v);
                    Ui.toast(this, L.t(v ? "Möglicher Spam wird jetzt blockiert" : "Spam-Blocker aus")); }));
        c2.addView(divider());
        final int nBlocked = store.blocked().size();
        c2.addView(navRow("⛔", L.t("Blockierte Profile"),
                nBlocked == 0 ? L.t("Niemand blockiert") : L.t("{n} blockiert").replace("{n}", String.valueOf(nBlocked)),
                this::showBlocked));
    }

    private void meEcht(final Identity me) {
        meHead(L.t("Echtheit"), L.t("Zeig anderen, dass hinter deinem Profil ein echter Mensch steckt."));
        LinearLayout c = meCard(null);
        final String vs = NetEngine.get(this).myVerifyState();
        boolean verified = "verified".equals(vs);
        // The state drives four texts: verified, pending, rejected, and anything else, which is
        // shown as not started.
        c.addView(navRow("✔", L.t(verified ? "Verifiziert ✔" : "Selfie-Verifizierung"),
                verified ? L.t("Du hast den blauen Haken – andere sehen, dass du echt bist.") :
                        ("pending".equals(vs) ? L.t("Dein Selfie wird gerade geprüft …") :
                        ("rejected".equals(vs) ? L.t("Letzter Versuch abgelehnt – tippen, um es nochmal zu probieren.") :
                        L.t("Mit einem Selfie zeigen, dass du echt bist, und den blauen Haken ✔ bekommen."))),
                () -> startActivity(new Intent(this, VerifyActivity.class))));
        c.addView(divider());
        // Google confirmation is offered only in online mode. Otherwise the row jumps to the
        // visibility section, where online mode is switched on.
        if (me.online()) {
            String ge = NetEngine.get(this).googleEmail();
            c.addView(navRow("G", L.t(ge != null ? "Mit Google bestätigt ✓" : "Mit Google bestätigen"),
                    ge != null ? ge + L.t(" · Tippen zum Trennen") :
                            L.t("Optional: zeigt anderen ein Häkchen an deinem Profil. Deine E-Mail sieht niemand."),
                    this::googleClick));
        } else {
            c.addView(navRow("G", L.t("Mit Google bestätigen"),
                    L.t("Geht nur mit „Auch über das Internet“ (unter Sichtbarkeit und Kontakt)."),
                    () -> meOpen("vis")));
        }
    }

    private void meAlbum() {
        meHead(L.t("Alben"), L.t("Offene sieht jeder, geschlossene nur, wem du sie freigibst."));
        LinearLayout c = meCard(null);
        List<JSONObject> als = Album.albums(this);
        for (final JSONObject a : als) {
            final int n = Album.count(a);
            // Link by album id
            final String albumId = a.optString("i");
            c.addView(navRow(Album.open(a) ? "🔓" : "🔒", Album.name(a),
                    L.t(Album.open(a) ? "Offen" : "Geschlossen") + " · " + n + " " + L.t(n == 1 ? "Foto" : "Fotos"),
                    () -> startActivity(new Intent(this, AlbumActivity.class).putExtra("a", albumId))));
            // A divider follows every album, so the "Neues Album" row is always separated from the
            // list.
            c.addView(divider());
        }
        c.addView(navRow("＋", L.t("Neues Album"),
                L.t(als.isEmpty() ? "Leg bis zu 10 Alben an." : "Alle Alben und „Wer schaut was an“"),
                () -> startActivity(new Intent(this, AlbumActivity.class))));
        c.addView(divider());
        c.addView(navRow("🗄", L.t("Tresor") + " (" + store.vaultItems().size() + ")",
                L.t("Verschlüsselte Fotos & Videos – aus Chats und aus deiner Galerie. Erscheinen in keiner Galerie."),
                this::openVault));
    }

}
