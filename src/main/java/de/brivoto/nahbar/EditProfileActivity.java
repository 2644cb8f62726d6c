/*
 * Shows one scrolling profile form, built entirely in code, for both the first start (EXTRA_FIRST)
 * and later editing. onCreate loads the stored tags and a cleaned local copy of the traits, then
 * build() creates every view and keeps the editable ones in fields. Almost every change stays in
 * those fields (newPhoto, removePhoto, pendingBday, selTags, traits, qKeys) until save() passes
 * its checks and writes them to Identity. Extra photos are the exception: changeMore sends each
 * add or delete to NetEngine on a background thread straight away. Picked images return through
 * onActivityResult, are converted off the UI thread and handed back with runOnUiThread.
 */
package de.brivoto.nahbar;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Profil anlegen (erster Start) bzw. bearbeiten. */
public class EditProfileActivity extends Activity {

    /**
     * Intent extra read once in onCreate; true adds the intro, the account-transfer button and the
     * adult checkbox, and hides the extra-photo section.
     */
    static final String EXTRA_FIRST = "first";
    /**
     * Request codes that let onActivityResult tell the main profile photo (REQ_PICK) apart from an
     * extra photo (REQ_MORE).
     */
    private static final int REQ_PICK = 10;
    private static final int REQ_MORE = 11;

    private boolean first;
    private AvatarView avatar;
    private EditText name, bio;
    private TextView bioCount, bdayView, removeBtn;
    /**
     * Index i of this array matches ageMode value i: 0 exact, 1 approximate, 2 hidden.
     */
    private TextView[] modeChips = new TextView[3];
    private TextView modeHint;
    private CheckBox adult, bdayShow;
    private String pendingBday;          // nur gesetzt, solange noch nicht bestätigt gespeichert
    /**
     * Set to true only by the confirm button in save()'s birthday dialog, and reset by every new
     * pick, so a changed date is always confirmed again.
     */
    private boolean bdayConfirmed;
    private EditText height, weight, insta, web;
    private TextView[] qChips = new TextView[3];
    private EditText[] qAnswers = new EditText[3];
    private String[] qKeys = new String[3];      // null = Frage unbenutzt
    private LinearLayout moreBox;                // Streifen eigener Zusatzfotos
    /**
     * Objects with a slot number "n" and a value "h" that is passed to MorePhotos when loading or
     * caching the image; replaced wholesale after each server reply.
     */
    private JSONArray morePs = new JSONArray();
    /**
     * Indexed by the slot number n from morePs, not by list position.
     */
    private final Bitmap[] moreBmp = new Bitmap[6];
    /**
     * True while changeMore is running; only the add tile checks it and ignores taps meanwhile.
     */
    private boolean moreBusy;
    private JSONObject traits;           // lokale Kopie, gespeichert erst mit „Speichern“
    private Switch intimSw;
    private int ageMode;
    private byte[] newPhoto;             // gewählt, noch nicht gespeichert
    /**
     * Set by the remove button and cleared when a new photo arrives; save() only asks for removal
     * when no new photo is pending.
     */
    private boolean removePhoto;
    /**
     * Set once the user accepts losing verification, so the second pass through save() skips that
     * dialog.
     */
    private boolean photoOk;

    private static final int MAX_TAGS = 5;
    /**
     * Labels are built once when the class loads; selTags holds these label strings, so a stored
     * tag shows as selected only if it equals one of them.
     */
    private static final String[] TAGS = { L.t("Kaffee"), L.t("Reisen"), L.t("Sport"), L.t("Musik"),
            L.t("Gaming"), L.t("Kunst"), L.t("Natur"), L.t("Party"), L.t("Bücher"), L.t("Kochen"),
            L.t("Film & Serien"), L.t("Tiere"), L.t("Freundschaft"), L.t("Dates"), L.t("Netzwerken"), L.t("Plaudern") };
    /**
     * Insertion order is kept, and it is the order of the list handed to Identity.save.
     */
    private final Set<String> selTags = new LinkedHashSet<>();

    /**
     * Converts dp to pixels for this activity through Ui.dp.
     */
    private int dp(float v) { return Ui.dp(this, v); }

    /**
     * selTags and traits must be filled before build(), which reads them to style the chips;
     * refreshPhoto must come after it, because it uses avatar and removeBtn, which build()
     * creates.
     */
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        first = getIntent().getBooleanExtra(EXTRA_FIRST, false);
        selTags.addAll(Identity.get(this).tagList());
        traits = Traits.clean(Traits.parse(Identity.get(this).traits()));
        setContentView(build());
        refreshPhoto();
    }

    /**
     * Returns a column with the scrolling form (weight 1) on top and a fixed save button below it;
     * the fields assigned here are what save() later reads.
     */
    private View build() {
        Identity id = Identity.get(this);
        LinearLayout root = Ui.column(this);
        root.setBackgroundColor(Ui.BG);
        ScrollView sv = new ScrollView(this);
        sv.setVerticalScrollBarEnabled(false);
        sv.setFillViewport(true);
        LinearLayout body = Ui.column(this);
        body.setPadding(dp(22), dp(14), dp(22), dp(20));

        // First-start header; the edit header in the else branch has a back button instead.
        if (first) {
            LinearLayout top = Ui.row(this);
            top.addView(Ui.logo(this, 34));
            TextView tv = Ui.text(this, "Strangr", 28, Ui.TEXT, Ui.BOLD);
            tv.setPadding(dp(8), 0, 0, 0);
            top.addView(tv);
            body.addView(top, Ui.margins(Ui.lp(-2, -2), 0, dp(10), 0, 0));
            TextView intro = Ui.text(this,
                    L.t("Lerne Leute kennen, die gerade in deiner Nähe sind – direkt per Bluetooth, ")
                    + L.t("auch ohne Internet, oder über das Internet in deiner Umgebung. Ohne Werbung."),
                    15, Ui.TEXT2, Ui.REGULAR);
            intro.setLineSpacing(0, 1.2f);
            body.addView(intro, Ui.margins(Ui.lp(-1, -2), 0, dp(10), 0, dp(6)));
            TextView pairBtn = Ui.button(this, "📲 " + L.t("Konto von anderem Gerät übernehmen"), 1);
            // Opens PairActivity with mode 1; this activity stays open underneath it.
            pairBtn.setOnClickListener(v -> startActivity(new Intent(this, PairActivity.class)
                    .putExtra("mode", 1)));
            body.addView(pairBtn, Ui.margins(Ui.lp(-1, -2), 0, dp(4), 0, 0));
            TextView pairHint = Ui.text(this,
                    L.t("Du hast Rangr schon auf einem anderen Gerät? Dann nimm dein Konto mit: Profil, Chats und Favoriten."),
                    12, Ui.TEXT3, Ui.REGULAR);
            pairHint.setLineSpacing(0, 1.15f);
            body.addView(pairHint, Ui.margins(Ui.lp(-1, -2), 0, dp(6), 0, dp(6)));
        } else {
            LinearLayout top = Ui.row(this);
            ImageView back = Ui.iconButton(this, R.drawable.ic_back, Ui.TEXT, 0, 44);
            // Leaving here discards the unsaved form, because nothing except extra photos is
            // written before save().
            back.setOnClickListener(v -> finish());
            top.addView(back);
            top.addView(Ui.text(this, L.t("Profil bearbeiten"), 20, Ui.TEXT, Ui.BOLD),
                    Ui.margins(Ui.lp(-2, -2), dp(6), 0, 0, 0));
            // The negative top margin pulls the back row up into the body's top padding.
            body.addView(top, Ui.margins(Ui.lp(-1, -2), dp(-12), 0, 0, 0));
        }

        // Foto: große runde Vorschau mit Auswahl-Button
        FrameLayout photo = new FrameLayout(this);
        avatar = new AvatarView(this);
        photo.addView(avatar, new FrameLayout.LayoutParams(dp(128), dp(128)));
        FrameLayout edit = new FrameLayout(this);
        edit.setBackground(Ui.oval(Ui.PETROL));
        edit.addView(Ui.icon(this, R.drawable.ic_add_photo, 0xFFFFFFFF, 20),
                new FrameLayout.LayoutParams(dp(20), dp(20), Gravity.CENTER));
        photo.addView(edit, new FrameLayout.LayoutParams(dp(40), dp(40), Gravity.BOTTOM | Gravity.END));
        // The whole frame, preview and badge together, opens the picker.
        photo.setOnClickListener(v -> pickPhoto());
        LinearLayout.LayoutParams plp = Ui.margins(Ui.lp(dp(128), dp(128)), 0, dp(22), 0, 0);
        plp.gravity = Gravity.CENTER_HORIZONTAL;
        body.addView(photo, plp);

        removeBtn = Ui.text(this, L.t("Foto entfernen"), 13, Ui.TEXT3, Ui.MEDIUM);
        removeBtn.setPadding(dp(10), dp(8), dp(10), dp(4));
        // Only marks the removal and refreshes the preview; the stored photo is dropped in save(),
        // and only if no new photo was picked in the meantime.
        removeBtn.setOnClickListener(v -> { newPhoto = null; removePhoto = true; refreshPhoto(); });
        LinearLayout.LayoutParams rlp = Ui.lp(-2, -2);
        rlp.gravity = Gravity.CENTER_HORIZONTAL;
        body.addView(removeBtn, rlp);

        // Weitere Fotos – nur im Online-Modus und nicht beim ersten Start
        if (!first && id.online()) {
            body.addView(label(L.t("Weitere Fotos")));
            body.addView(Ui.text(this,
                    L.t("Bis zu 5 weitere Fotos, andere wischen in deinem Profil durch. Antippen zum Entfernen."),
                    12, Ui.TEXT3, Ui.REGULAR),
                    Ui.margins(Ui.lp(-1, -2), dp(4), 0, 0, dp(8)));
            HorizontalScrollView mScroll = new HorizontalScrollView(this);
            mScroll.setHorizontalScrollBarEnabled(false);
            moreBox = Ui.row(this);
            mScroll.addView(moreBox);
            body.addView(mScroll, Ui.lp(-1, -2));
            // Shows the cached list at once; loadMore then refreshes it from the server and fills
            // in the thumbnails.
            morePs = MorePhotos.mine(this);
            paintMore();
            loadMore();
        }

        body.addView(label(L.t("Name")));
        name = Ui.field(this, L.t("Wie sollen dich andere nennen?"), 24);
        name.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        name.setText(id.name());
        name.setSingleLine();
        body.addView(name);

        // Geburtstag – wird einmal fest eingetragen; solange keiner gespeichert ist,
        // kann man ihn noch wählen.
        body.addView(label(L.t("Geburtstag")));
        bdayView = Ui.text(this, "", 15, Ui.TEXT, Ui.MEDIUM);
        body.addView(bdayView);
        TextView bdayHint = Ui.text(this, "", 12, Ui.TEXT3, Ui.REGULAR);
        bdayHint.setPadding(0, dp(4), 0, 0);
        // With no stored birthday, a picker button is shown and the date line stays hidden until a
        // date is picked; once a birthday is stored, only the fixed text is shown and there is no
        // way to change it here.
        if (id.bday().isEmpty()) {
            TextView pick = Ui.button(this,
                    L.t("📅 Geburtstag auswählen"), 1);
            pick.setOnClickListener(v -> pickBirthday());
            body.addView(pick, Ui.lp(-2, -2));
            bdayView.setVisibility(View.GONE);
            bdayHint.setText(L.t("Wird einmal fest eingetragen – dein Alter rechnet Rangr dann jedes Jahr selbst aus. ")
                    + L.t("Der Geburtstag bleibt auf deinem Handy, andere sehen nur, was du unten auswählst."));
        } else {
            // Example: a stored "1990-05-17" is shown as "17.05.1990" followed by the age from
            // id.age().
            bdayView.setText("🎂 " + fmtDate(id.bday()) + " · " + id.age() + L.t(" Jahre"));
            bdayHint.setText(L.t("Fest eingetragen. Bei einem Tippfehler schreib an kontakt@app.example."));
        }
        body.addView(bdayHint);

        // Alter-Anzeige
        body.addView(label(L.t("Alter anzeigen")));
        ageMode = id.ageMode();
        LinearLayout modeRow = Ui.row(this);
        String[] modes = { L.t("Genau"), L.t("Ungefähr (z. B. 30+)"), L.t("Ausblenden") };
        for (int i = 0; i < 3; i++) {
            modeChips[i] = Ui.chip(this, modes[i], i == ageMode);
            // Copy of the loop index so the click lambda can capture it.
            final int idx = i;
            modeChips[i].setOnClickListener(v -> {
                ageMode = idx;
                // Restyles all three chips so that exactly the tapped one looks selected.
                for (int k = 0; k < 3; k++) Ui.styleChip(modeChips[k], k == idx);
                updateModeHint();
            });
            LinearLayout.LayoutParams clp = Ui.lp(-2, -2);
            clp.rightMargin = dp(8);
            modeRow.addView(modeChips[i], clp);
        }
        HorizontalScrollView msc = new HorizontalScrollView(this);
        msc.setHorizontalScrollBarEnabled(false);
        msc.addView(modeRow);
        body.addView(msc);
        modeHint = Ui.text(this, "", 12, Ui.TEXT3, Ui.REGULAR);
        modeHint.setPadding(0, dp(6), 0, 0);
        body.addView(modeHint);
        // Fills the hint for the starting mode; later it is refreshed by chip taps and by birthday
        // picks.
        updateModeHint();

        // Törtchen am Geburtstag zeigen
        bdayShow = new CheckBox(this);
        bdayShow.setText(L.t("🎂 An meinem Geburtstag ein Törtchen am Profil zeigen"));
        bdayShow.setTextColor(Ui.TEXT2);
        bdayShow.setChecked(id.bdayShow());
        body.addView(bdayShow, Ui.margins(Ui.lp(-1, -2), 0, dp(8), 0, 0));
        body.addView(Ui.text(this,
                L.t("Nur am Tag selbst, ohne Datum oder Jahr. Deine Chats und Favoriten bekommen einen Hinweis zum Gratulieren."),
                12, Ui.TEXT3, Ui.REGULAR));

        LinearLayout bioHead = Ui.row(this);
        // The label gets weight 1, which pushes the character counter to the right edge.
        bioHead.addView(label(L.t("Über mich")), Ui.lp(0, -2, 1));
        bioCount = Ui.text(this, "", 12, Ui.TEXT3, Ui.REGULAR);
        bioCount.setPadding(0, dp(18), 0, dp(8));
        bioHead.addView(bioCount);
        body.addView(bioHead);
        bio = Ui.field(this, L.t("Ein, zwei Sätze über dich …"), 160);
        bio.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        bio.setMinLines(3);
        bio.setGravity(Gravity.TOP | Gravity.START);
        bio.setText(id.bio());
        bio.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int c, int d) {}
            public void onTextChanged(CharSequence s, int a, int c, int d) {}
            public void afterTextChanged(Editable s) { bioCount.setText(s.length() + " / 160"); }
        });
        // The watcher only fires on changes, so the counter for the prefilled text is set here.
        bioCount.setText(bio.length() + " / 160");
        body.addView(bio);

        // Links – freiwillig
        JSONObject links = Links.parse(id.links());
        // Profil-Fragen – freiwillig, bis zu drei
        body.addView(label(L.t("Profil-Fragen · bis zu ") + "3"));
        TextView qHint = Ui.text(this,
                L.t("Ein guter Satz verrät mehr als zehn Fotos – und ist der perfekte Einstieg für ein Gespräch."),
                12, Ui.TEXT3, Ui.REGULAR);
        qHint.setPadding(dp(4), 0, 0, dp(8));
        body.addView(qHint);
        // Stored prompts are an array of {k, a}; at most the first three are used, and a key is
        // kept only if Extras.prompt knows it. qKeys has to be filled before any buildPrompt call,
        // because showPrompt reads the previous slot. Example: if entry 0 has an unknown key and
        // entry 1 a known one, slot 0 starts empty and slot 1 shows its answer. If the JSON does
        // not parse, three empty slots are built.
        JSONArray mine = null;
        try {
            mine = new JSONArray(id.prompts());
            for (int i = 0; i < mine.length() && i < 3; i++) {
                JSONObject o = mine.getJSONObject(i);
                if (Extras.prompt(o.optString("k")) != null) qKeys[i] = o.optString("k");
            }
            for (int i = 0; i < 3; i++)
                buildPrompt(body, i, i < mine.length() ? mine.getJSONObject(i).optString("a") : "");
        } catch (JSONException e) {
            for (int i = 0; i < 3; i++) buildPrompt(body, i, "");
        }

        body.addView(label(L.t("Instagram · freiwillig")));
        insta = Ui.field(this, L.t("deinname (ohne @)"), 60);
        insta.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        insta.setSingleLine();
        insta.setText(links.optString("i", ""));
        body.addView(insta);

        body.addView(label(L.t("Webseite oder anderes Profil · freiwillig")));
        web = Ui.field(this, L.t("z. B. linktr.ee/deinname"), 120);
        web.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        web.setSingleLine();
        web.setText(links.optString("w", ""));
        body.addView(web);

        body.addView(label(L.t("Interessen · bis zu ") + MAX_TAGS));
        FlowLayout flow = new FlowLayout(this, dp(8), dp(8));
        for (String tag : TAGS) {
            TextView chip = Ui.chip(this, tag, selTags.contains(tag));
            // Toggles the tag; with 5 already chosen, adding another only shows a toast and the
            // chip keeps its unselected style.
            chip.setOnClickListener(v -> {
                if (selTags.contains(tag)) selTags.remove(tag);
                else if (selTags.size() >= MAX_TAGS) {
                    Ui.toast(this, L.t("Höchstens ") + MAX_TAGS + L.t(" Interessen"));
                    return;
                } else selTags.add(tag);
                Ui.styleChip(chip, selTags.contains(tag));
            });
            flow.addView(chip);
        }
        body.addView(flow);

        body.addView(Ui.text(this, L.t("Mehr über dich"), 20, Ui.TEXT, Ui.BOLD),
                Ui.margins(Ui.lp(-2, -2), dp(4), dp(28), 0, 0));
        body.addView(Ui.text(this, L.t("Alles freiwillig. Leer gelassene Angaben erscheinen nicht in deinem Profil."),
                13, Ui.TEXT3, Ui.REGULAR), Ui.margins(Ui.lp(-1, -2), dp(4), dp(4), 0, 0));
        // Builds one chip group per field in Traits.ABOUT; the height and weight inputs are
        // inserted right after the group whose key is "k".
        for (Traits.Field f : Traits.ABOUT) {
            body.addView(traitChips(f));
            // Größe & Gewicht direkt nach dem Feld „k“
            if (f.key.equals("k")) {
                body.addView(label(L.t("Größe & Gewicht")));
                LinearLayout sizes = Ui.row(this);
                height = Ui.field(this, "cm", 3);
                height.setInputType(InputType.TYPE_CLASS_NUMBER);
                // Only positive stored values are prefilled, so an empty field means 0, which
                // save() treats as "not given".
                if (traits.optInt("h", 0) > 0) height.setText(String.valueOf(traits.optInt("h")));
                sizes.addView(height, Ui.lp(dp(110), -2));
                weight = Ui.field(this, "kg", 3);
                weight.setInputType(InputType.TYPE_CLASS_NUMBER);
                if (traits.optInt("w", 0) > 0) weight.setText(String.valueOf(traits.optInt("w")));
                sizes.addView(weight, Ui.margins(Ui.lp(dp(110), -2), dp(12), 0, 0, 0));
                body.addView(sizes);
            }
        }

        // Intim-Bereich, nur sichtbar wenn eingeschaltet
        body.addView(Ui.text(this, L.t("Intime Angaben"), 20, Ui.TEXT, Ui.BOLD),
                Ui.margins(Ui.lp(-2, -2), dp(4), dp(28), 0, 0));
        body.addView(Ui.text(this,
                L.t("Typ, Rolle, Vorlieben und Safer Sex – nur wenn du willst. Sichtbar nur für Leute, die das auch eingeschaltet haben."),
                13, Ui.TEXT3, Ui.REGULAR), Ui.margins(Ui.lp(-1, -2), dp(4), dp(4), 0, 0));
        LinearLayout intimBox = Ui.column(this);
        intimSw = new Switch(this);
        intimSw.setText(L.t("Intime Angaben einschalten"));
        intimSw.setTextColor(Ui.TEXT);
        Ui.tintSwitch(intimSw);
        intimSw.setChecked(Traits.intim(this));
        // The switch only hides or shows the box; chips inside keep editing traits, and save()
        // deletes the desire entries if it is off.
        intimSw.setOnCheckedChangeListener((v, on) -> intimBox.setVisibility(on ? View.VISIBLE : View.GONE));
        body.addView(intimSw, Ui.margins(Ui.lp(-1, -2), dp(4), dp(10), 0, dp(4)));
        // Sets the starting visibility, since the listener only reacts to later changes.
        intimBox.setVisibility(intimSw.isChecked() ? View.VISIBLE : View.GONE);
        for (Traits.Field f : Traits.DESIRE) intimBox.addView(traitChips(f));
        body.addView(intimBox);

        // adult exists only in first mode; save() reads it only when first is true.
        if (first) {
            adult = new CheckBox(this);
            adult.setText(L.t("Ich bin mindestens 18 Jahre alt und akzeptiere die Nutzungsbedingungen"));
            adult.setTextColor(Ui.TEXT);
            adult.setTextSize(15);
            adult.setButtonTintList(ColorStateList.valueOf(Ui.PETROL_LIGHT));
            body.addView(adult, Ui.margins(Ui.lp(-2, -2), dp(-6), dp(22), 0, 0));
            TextView legal = Ui.text(this, L.t("Nutzungsbedingungen und Datenschutz lesen ›"),
                    14, Ui.PETROL_LIGHT, Ui.MEDIUM);
            legal.setPadding(0, dp(6), 0, dp(6));
            legal.setOnClickListener(v -> Links.view(this, "https://app.example/nutzungsbedingungen.html"));
            body.addView(legal, Ui.margins(Ui.lp(-2, -2), dp(26), 0, 0, 0));
        }

        TextView privacy = Ui.text(this,
                L.t("Dein Profil sehen Rangr-Nutzer in deiner Nähe – per Bluetooth und, wenn der ")
                + L.t("Online-Modus an ist (Reiter „Ich“), über den Rangr-Server. Chats sind immer Ende-zu-Ende-verschlüsselt."),
                13, Ui.TEXT3, Ui.REGULAR);
        privacy.setLineSpacing(0, 1.2f);
        body.addView(privacy, Ui.margins(Ui.lp(-1, -2), 0, dp(18), 0, 0));

        sv.addView(body);
        // Height 0 with weight 1 lets the scroll area take all the space above the fixed bottom
        // bar.
        root.addView(sv, Ui.lp(-1, 0, 1));

        LinearLayout bottom = Ui.column(this);
        bottom.setPadding(dp(18), dp(10), dp(18), dp(14));
        TextView save = Ui.button(this, L.t(first ? "Los geht's" : "Speichern"), 0);
        save.setOnClickListener(v -> save());
        bottom.addView(save, Ui.lp(-1, -2));
        root.addView(bottom);
        Ui.edgeToEdge(this, root);
        return root;
    }

    /** Eine Gruppe Auswahl-Chips für ein Merkmal. */
    private View traitChips(Traits.Field f) {
        // The label shows "title · hint" when the field has a hint.
        LinearLayout box = Ui.column(this);
        box.addView(label(f.hint == null ? f.title : f.title + " · " + f.hint));
        FlowLayout line = new FlowLayout(this, dp(8), dp(8));
        // sel is read once, for the initial styling; each click reads the codes from traits again,
        // so the selection lives in traits and not in the chips.
        List<String> sel = Traits.codes(traits, f.key);
        List<TextView> chips = new ArrayList<>();
        for (String[] opt : f.opts) {
            TextView chip = Ui.chip(this, opt[1], sel.contains(opt[0]));
            chips.add(chip);
            chip.setOnClickListener(v -> {
                List<String> now = Traits.codes(traits, f.key);
                // Tapping a chosen code removes it; with max 1 the group acts like radio buttons
                // and the new code replaces the old one; otherwise adding past max is refused.
                // Example: max 3 with 3 chosen, a fourth tap only shows a toast.
                if (now.contains(opt[0])) now.remove(opt[0]);
                else if (f.max == 1) { now.clear(); now.add(opt[0]); }
                else if (now.size() >= f.max) {
                    Ui.toast(this, L.t("Höchstens ") + f.max + L.t(" bei „") + f.title + "“");
                    return;
                } else now.add(opt[0]);
                try {
                    // An empty selection removes the key, so traits never holds an empty array for
                    // a field.
                    if (now.isEmpty()) traits.remove(f.key);
                    else traits.put(f.key, new JSONArray(now));
                } catch (JSONException ignored) {}
                // All chips of the group are restyled, because a single-choice tap can also
                // deselect another chip.
                for (int i = 0; i < f.opts.length; i++)
                    Ui.styleChip(chips.get(i), now.contains(f.opts[i][0]));
            });
            line.addView(chip);
        }
        box.addView(line);
        return box;
    }

    /**
     * Returns 0 for empty or non-numeric input, which save() reads as "not given". Example: "175 "
     * gives 175, "" gives 0.
     */
    private static int num(EditText e) {
        try { return Integer.parseInt(e.getText().toString().trim()); } catch (NumberFormatException e1) { return 0; }
    }

    private TextView label(String s) {
        TextView t = Ui.label(this, s);
        // Extra top padding separates each labelled section from the one above it.
        t.setPadding(dp(4), dp(18), 0, dp(8));
        return t;
    }


    // ---------- weitere Fotos ----------

    private void loadMore() {
        // Runs off the UI thread: fetches the list from the server, cleans it and stores it as the
        // local copy; if anything fails, the stored copy is used instead.
        new Thread(() -> {
            JSONArray list;
            try {
                list = MorePhotos.clean(NetEngine.get(this).myPhotos());
                MorePhotos.setMine(this, list);
            } catch (Exception e) {
                list = MorePhotos.mine(this);       // aus dem Speicher, wenn die Leitung streikt
            }
            final JSONArray finalList = list;
            // The list is shown before any image has loaded, so the tiles appear empty at first.
            runOnUiThread(() -> { morePs = finalList; paintMore(); });
            String me = Identity.get(this).id;
            MorePhotos.prune(this, me, list);
            for (int i = 0; i < list.length(); i++) {
                JSONObject p = list.optJSONObject(i);
                int n = p.optInt("n");
                // Each bitmap is loaded by slot and "h" value and posted on its own, so the
                // thumbnails fill in one by one.
                Bitmap bmp = MorePhotos.load(this, me, n, p.optString("h"));
                runOnUiThread(() -> { moreBmp[n] = bmp; paintMore(); });
            }
        }).start();
    }

    private void paintMore() {
        // moreBox is null when the section was not built (first start or offline mode); then there
        // is nothing to draw.
        if (moreBox == null) return;
        // Rebuilds all tiles on every call from morePs and moreBmp.
        moreBox.removeAllViews();
        int side = dp(76);
        for (int i = 0; i < morePs.length(); i++) {
            int n = morePs.optJSONObject(i).optInt("n");
            ImageView iv = new ImageView(this);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            iv.setBackground(Ui.rounded(Ui.SURFACE, dp(12)));
            iv.setClipToOutline(true);
            // A tile whose bitmap has not arrived yet stays an empty rounded box.
            if (moreBmp[n] != null) iv.setImageBitmap(moreBmp[n]);
            // Tapping a tile asks for confirmation, then deletes that slot on the server through
            // changeMore.
            iv.setOnClickListener(v -> new AlertDialog.Builder(this)
                    .setTitle(L.t("Foto entfernen"))
                    .setPositiveButton(L.t("Entfernen"), (d, w) -> changeMore(n, null))
                    .setNegativeButton(L.t("Abbrechen"), null).show());
            moreBox.addView(iv, Ui.margins(Ui.lp(side, side), 0, 0, dp(8), 0));
        }
        // The add tile appears only while fewer than 5 extra photos exist.
        if (morePs.length() < 5) {
            FrameLayout add = new FrameLayout(this);
            add.setBackground(Ui.rounded(Ui.SURFACE, dp(12)));
            add.addView(Ui.icon(this, R.drawable.ic_add_photo, Ui.TEXT2, 26),
                    new FrameLayout.LayoutParams(dp(26), dp(26), Gravity.CENTER));
            add.setOnClickListener(v -> {
                if (moreBusy) return;
                // From API 33 on the system photo picker is used, otherwise a content chooser for
                // images; if no activity handles the first intent, the content chooser is started
                // instead.
                Intent it = Build.VERSION.SDK_INT >= 33
                        ? new Intent(MediaStore.ACTION_PICK_IMAGES)
                        : new Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
                            .addCategory(Intent.CATEGORY_OPENABLE);
                try {
                    startActivityForResult(it, REQ_MORE);
                } catch (ActivityNotFoundException e) {
                    startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
                            .addCategory(Intent.CATEGORY_OPENABLE), REQ_MORE);
                }
            });
            moreBox.addView(add, Ui.lp(side, side));
        }
    }

    /** n = die Stelle; jpeg = null entfernt das Foto, sonst wird es dort ersetzt. */
    private void changeMore(int n, byte[] jpeg) {
        // Set on the UI thread before the worker starts, and cleared in the UI callback on both
        // success and failure.
        moreBusy = true;
        Ui.toast(this, L.t(jpeg == null ? "Wird gelöscht …" : "Wird hochgeladen …"));
        new Thread(() -> {
            String err = null;
            JSONArray list = null;
            NetEngine eng = NetEngine.get(this);
            try {
                // The server answers with the new list, which replaces the stored copy; after an
                // upload, the jpeg is cached under the "h" value the server lists for that slot.
                list = MorePhotos.clean(jpeg == null ? eng.delMyPhoto(n) : eng.putMyPhoto(n, jpeg));
                MorePhotos.setMine(this, list);
                if (jpeg != null) {
                    for (int i = 0; i < list.length(); i++) {
                        JSONObject p = list.optJSONObject(i);
                        if (p.optInt("n") == n)
                            MorePhotos.put(this, Identity.get(this).id, n, p.optString("h"), jpeg);
                    }
                }
                // Runs only after a successful server call; a failure jumps straight to the catch
                // block.
                Identity.get(this).bumpRev();
                eng.kick();
            } catch (Exception e) {
                err = e.getMessage();
            }
            final String e2 = err;
            final JSONArray l2 = list;
            runOnUiThread(() -> {
                moreBusy = false;
                // On failure only a toast is shown; morePs and the thumbnails stay as they were.
                if (e2 != null) { Ui.toast(this, L.t("Hat nicht geklappt. Bitte noch mal versuchen.")); return; }
                morePs = l2;
                // The bitmap is decoded from the bytes already in memory instead of being loaded
                // again; a deletion clears the slot.
                moreBmp[n] = jpeg == null ? null
                        : BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
                paintMore();
            });
        }).start();
    }

    private void refreshPhoto() {
        Identity id = Identity.get(this);
        Bitmap bmp = null;
        // Preview priority: a newly picked photo, else the stored one unless it was marked for
        // removal, else none.
        if (newPhoto != null) bmp = BitmapFactory.decodeByteArray(newPhoto, 0, newPhoto.length);
        else if (!removePhoto) bmp = id.bitmap();
        // Uses the typed name if it is not blank, else the stored name, and "?" if both are empty.
        String nm = name != null && !name.getText().toString().trim().isEmpty()
                ? name.getText().toString() : id.name();
        avatar.set(bmp, id.id, nm.isEmpty() ? "?" : nm, false);
        // INVISIBLE instead of GONE keeps the space below the avatar, so the layout does not jump.
        removeBtn.setVisibility(bmp == null ? View.INVISIBLE : View.VISIBLE);
    }

    private void pickPhoto() {
        // The same intent choice and fallback as the add tile of the extra photos, but with
        // REQ_PICK.
        Intent i = Build.VERSION.SDK_INT >= 33
                ? new Intent(MediaStore.ACTION_PICK_IMAGES)
                : new Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
                    .addCategory(Intent.CATEGORY_OPENABLE);
        try {
            startActivityForResult(i, REQ_PICK);
        } catch (ActivityNotFoundException e) {
            // kein Foto-Picker vorhanden: auf die Dateiauswahl ausweichen
            startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
                    .addCategory(Intent.CATEGORY_OPENABLE), REQ_PICK);
        }
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Cancelled picks and results without a URI are ignored.
        if (res != RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        // The image is turned into a square jpeg off the UI thread; the free slot is then found on
        // the UI thread, where morePs is read. Example: slots 1, 2 and 4 used gives slot 3; if all
        // of 1–5 are taken, nothing is uploaded.
        if (req == REQ_MORE) {
            new Thread(() -> {
                try {
                    byte[] jpg = Photos.squareJpeg(this, uri);
                    runOnUiThread(() -> {
                        // erste freie Stelle
                        Set<Integer> used = new HashSet<>();
                        for (int i = 0; i < morePs.length(); i++) used.add(morePs.optJSONObject(i).optInt("n"));
                        for (int n = 1; n <= 5; n++) if (!used.contains(n)) { changeMore(n, jpg); return; }
                    });
                } catch (Exception e) {
                    runOnUiThread(() -> Ui.toast(this, L.t("Das Bild konnte nicht geladen werden")));
                }
            }).start();
            return;
        }
        if (req != REQ_PICK) return;
        // The profile photo is only held in newPhoto and previewed; it is stored by save().
        new Thread(() -> {
            try {
                byte[] jpg = Photos.squareJpeg(this, uri);
                runOnUiThread(() -> { newPhoto = jpg; removePhoto = false; refreshPhoto(); });
            } catch (Exception e) {
                runOnUiThread(() -> Ui.toast(this, L.t("Das Bild konnte nicht geladen werden")));
            }
        }).start();
    }

    // ---------- Profil-Fragen ----------

    /** Eine der drei Fragen: wählbares Etikett, dann das Antwortfeld. */
    private void buildPrompt(LinearLayout body, int i, String answer) {
        // The chip starts empty; showPrompt sets its text, style and visibility.
        qChips[i] = Ui.chip(this, "", false);
        qChips[i].setOnClickListener(v -> choosePrompt(i));
        body.addView(qChips[i], Ui.margins(Ui.lp(-2, -2), 0, i == 0 ? 0 : dp(12), 0, dp(6)));
        qAnswers[i] = Ui.field(this, L.t("Deine Antwort"), 150);
        qAnswers[i].setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        // An answer is shown only if its key was accepted, so answers to unknown prompts are
        // dropped.
        qAnswers[i].setText(qKeys[i] == null ? "" : answer);
        body.addView(qAnswers[i]);
        showPrompt(i);
    }

    private void showPrompt(int i) {
        // A slot is "open" once it has a key; only then is its answer field visible.
        boolean open = qKeys[i] != null;
        qChips[i].setText(open ? Extras.prompt(qKeys[i]) + "  ✎"
                : L.t("＋ Frage auswählen"));
        Ui.styleChip(qChips[i], open);
        qAnswers[i].setVisibility(open ? View.VISIBLE : View.GONE);
        // die nächste Frage erscheint erst, wenn die davor gewählt ist
        boolean previousDone = i == 0 || qKeys[i - 1] != null;
        // Example: with qKeys {k, null, null}, slot 0 is open, slot 1 shows "choose" and slot 2
        // stays hidden.
        qChips[i].setVisibility(open || previousDone ? View.VISIBLE : View.GONE);
    }

    private void choosePrompt(int i) {
        // Lists every prompt not used by another slot; the slot's own current key stays in the
        // list, so it can be chosen again.
        List<String> keys = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        for (String[] p : Extras.PROMPTS) {
            boolean taken = false;
            for (int j = 0; j < qKeys.length; j++)
                if (j != i && p[0].equals(qKeys[j])) taken = true;
            if (taken) continue;        // schon bei einer anderen Frage gewählt
            keys.add(p[0]);
            labels.add(p[1]);
        }
        // A null key paired with the "remove" label lets one list handle both choosing and
        // removing.
        if (qKeys[i] != null) { keys.add(null); labels.add(L.t("🗑 Frage entfernen")); }
        new AlertDialog.Builder(this)
                .setTitle(L.t("Frage auswählen"))
                .setItems(labels.toArray(new String[0]), (d, w) -> {
                    // w indexes the parallel keys and labels lists.
                    qKeys[i] = keys.get(w);
                    // Removing a prompt also clears its answer, so no text is left behind under a
                    // hidden field.
                    if (qKeys[i] == null) qAnswers[i].setText("");
                    // Every slot is refreshed, because a change here decides whether the next slot
                    // is visible.
                    for (int k = 0; k < qKeys.length; k++) showPrompt(k);
                    if (qKeys[i] != null) qAnswers[i].requestFocus();
                }).show();
    }

    /** Nur die ausgefüllten Antworten, in sichtbarer Reihenfolge. */
    private String promptsJson() {
        // Whitespace is collapsed, so "  Hi\n there " becomes "Hi there"; slots with no key or a
        // blank answer are skipped, so the saved list is compacted and loads back into the first
        // slots.
        JSONArray out = new JSONArray();
        try {
            for (int i = 0; i < qKeys.length; i++) {
                String a = qAnswers[i].getText().toString().replaceAll("\\s+", " ").trim();
                if (qKeys[i] != null && !a.isEmpty())
                    out.put(new JSONObject().put("k", qKeys[i]).put("a", a));
            }
        } catch (JSONException ignored) {}
        return out.toString();
    }

    /** Alter der Wahl: frisch getippt, vorher gespeichert, oder 0 (noch keins). */
    private int currentAge() {
        // A freshly picked date takes priority over the stored birthday; 0 means neither exists.
        Identity id = Identity.get(this);
        if (pendingBday != null) return Identity.ageFrom(pendingBday);
        return id.bday().isEmpty() ? 0 : id.age();
    }

    private void updateModeHint() {
        int age = currentAge();
        String who;
        // Example: with mode 0 and age 34, the hint shows „34“; without any birthday a general
        // phrase is shown instead.
        if (ageMode == 0) who = age > 0 ? "„" + age + "“" : L.t("dein genaues Alter");
        else if (ageMode == 1)
            who = age > 0 ? "„" + Identity.decade(age) + "+“" : L.t("nur das Jahrzehnt, z. B. „30+“");
        else who = L.t("kein Alter");
        modeHint.setText(L.t("Andere sehen: ") + who
                + (ageMode == 2 ? L.t(" – Altersfilter anderer zeigen dich dann nicht an.") : ""));
    }

    private static String fmtDate(String bday) {
        // Turns "yyyy-MM-dd" into "dd.MM.yyyy", for example "1990-05-17" into "17.05.1990";
        // strings of any other length are returned unchanged.
        return bday.length() == 10 ? bday.substring(8, 10) + "." + bday.substring(5, 7)
                + "." + bday.substring(0, 4) : bday;
    }

    private void pickBirthday() {
        // The picker opens on January 1 of the year 25 years back, or on the date already picked;
        // DatePicker months are 0-based, hence the -1.
        int y = Calendar.getInstance().get(Calendar.YEAR) - 25, mo = 0, d = 1;
        if (pendingBday != null) {
            y = Integer.parseInt(pendingBday.substring(0, 4));
            mo = Integer.parseInt(pendingBday.substring(5, 7)) - 1;
            d = Integer.parseInt(pendingBday.substring(8, 10));
        }
        DatePickerDialog dlg = new DatePickerDialog(this,
                (picker, y2, m2, d2) -> {
                    // The month from the picker is 0-based, so +1 gives the ISO month.
                    String iso = String.format(Locale.ROOT, "%04d-%02d-%02d", y2, m2 + 1, d2);
                    // Repeats the 18-year check against the same ageFrom rule that save() uses.
                    if (Identity.ageFrom(iso) < 18) {
                        Ui.toast(this, L.t("Rangr ist erst ab 18 Jahren"));
                        return;
                    }
                    pendingBday = iso;
                    // A new date needs a new confirmation in save().
                    bdayConfirmed = false;
                    bdayView.setText("🎂 " + fmtDate(iso) + " · " + Identity.ageFrom(iso) + L.t(" Jahre"));
                    bdayView.setVisibility(View.VISIBLE);
                    updateModeHint();
                }, y, mo, d);
        // Limits the picker to dates between 100 and 18 years back.
        Calendar max = Calendar.getInstance();
        max.add(Calendar.YEAR, -18);
        dlg.getDatePicker().setMaxDate(max.getTimeInMillis());
        Calendar min = Calendar.getInstance();
        min.add(Calendar.YEAR, -100);
        dlg.getDatePicker().setMinDate(min.getTimeInMillis());
        dlg.show();
    }

    private void save() {
        // Checks run in a fixed order and each failure returns early; the two dialogs below
        // re-enter save() so the checks run again from the start.
        String nm = name.getText().toString().trim();
        if (nm.isEmpty()) { name.setError(L.t("Bitte gib einen Namen ein")); name.requestFocus(); return; }
        int age = currentAge();
        // 0 comes from currentAge when neither a picked nor a stored birthday exists.
        if (age <= 0) {
            Ui.toast(this, L.t("Bitte trag deinen Geburtstag ein"));
            return;
        }
        if (age < 18) {
            Ui.toast(this, L.t("Rangr ist erst ab 18 Jahren"));
            return;
        }
        // The birthday is fixed for good once saved, so it is confirmed first; "yes" sets the flag
        // and calls save() again, "change" reopens the picker.
        if (pendingBday != null && !bdayConfirmed) {
            new AlertDialog.Builder(this)
                    .setTitle(L.t("Geburtstag fest eintragen?"))
                    .setMessage("🎂 " + fmtDate(pendingBday) + " (" + age + L.t(" Jahre)\n\nDer Geburtstag kann danach nicht mehr geändert werden. ")
                            + L.t("Ob andere dein Alter genau, ungefähr oder gar nicht sehen, kannst du jederzeit ändern."))
                    .setPositiveButton(L.t("Ja, stimmt"), (d, w) -> { bdayConfirmed = true; save(); })
                    .setNegativeButton(L.t("Ändern"), (d, w) -> pickBirthday())
                    .show();
            return;
        }
        if (first && !adult.isChecked()) {
            Ui.toast(this, L.t("Bitte bestätige, dass du volljährig bist und die Nutzungsbedingungen akzeptierst"));
            return;
        }
        // Collapses runs of blank lines into a single line break, for example "a\n\n\nb" becomes
        // "a\nb"; single line breaks are kept.
        String bioT = bio.getText().toString().trim().replaceAll("\\s*\\n\\s*\\n+", "\n");

        // Größe und Gewicht prüfen; 0 heißt nicht angegeben
        int h = num(height), wt = num(weight);
        // 0 means not given; otherwise height must be 120–230 and weight 35–250. Example: 175
        // passes, 100 is refused.
        if (h != 0 && (h < 120 || h > 230)) { height.setError(L.t("120–230 cm")); height.requestFocus(); return; }
        if (wt != 0 && (wt < 35 || wt > 250)) { weight.setError(L.t("35–250 kg")); weight.requestFocus(); return; }
        String ig = Links.normIg(insta.getText().toString());
        if (!ig.isEmpty() && !Links.validIg(ig)) {
            insta.setError(L.t("Nur Buchstaben, Ziffern, Punkt und _ (max. 30)")); insta.requestFocus(); return;
        }
        String wb = Links.normWeb(web.getText().toString());
        if (!wb.isEmpty() && !Links.validWeb(wb)) {
            web.setError(L.t("Bitte eine gültige Adresse, z. B. linktr.ee/name")); web.requestFocus(); return;
        }
        // Links are stored at this point, before the verification check below can still end this
        // call.
        try {
            JSONObject l = new JSONObject();
            if (!ig.isEmpty()) l.put("i", ig);
            if (!wb.isEmpty()) l.put("w", wb);
            Identity.get(this).setLinks(l.toString());
        } catch (JSONException ignored) {}
        try {
            // Old height and weight are always removed first, so a cleared field also clears the
            // stored value.
            traits.remove("h");
            traits.remove("w");
            if (h > 0) traits.put("h", h);
            if (wt > 0) traits.put("w", wt);
        } catch (JSONException ignored) {}
        if (intimSw != null) {
            // The intim setting is stored here as well, before the verification dialog.
            Traits.setIntim(this, intimSw.isChecked());
            if (!intimSw.isChecked()) Traits.stripDesire(traits);   // Vorlieben löschen, nicht nur ausblenden
        }

        // Ein neues oder entferntes Foto kostet eine bestehende oder laufende
        // Verifizierung – vorher nachfragen.
        boolean photoChange = newPhoto != null || (removePhoto && Identity.get(this).photo() != null);
        String vstate = NetEngine.get(this).myVerifyState();
        // The warning appears only if the verify state is "verified" or "pending", and at most
        // once, since photoOk stays true afterwards.
        if (photoChange && !photoOk && ("verified".equals(vstate) || "pending".equals(vstate))) {
            new AlertDialog.Builder(this)
                    .setTitle(L.t("Verifizierung geht verloren"))
                    .setMessage("verified".equals(vstate)
                            ? L.t("Dein Haken gilt für dein jetziges Profilfoto. Mit einem neuen Foto entfällt er – danach kannst du dich mit einem neuen Selfie wieder verifizieren.")
                            : L.t("Deine Verifizierung wird gerade mit deinem jetzigen Profilfoto geprüft. Mit einem neuen Foto musst du sie neu starten."))
                    .setPositiveButton(L.t("Trotzdem speichern"), (d, w) -> { photoOk = true; save(); })
                    .setNegativeButton(L.t("Abbrechen"), null).show();
            return;
        }

        // A birthday is written only when a new one was picked and confirmed.
        if (pendingBday != null) Identity.get(this).setBirthday(pendingBday);
        Identity.get(this).setAgeMode(ageMode);
        Identity.get(this).setBdayShow(bdayShow.isChecked());
        Identity.get(this).setPrompts(promptsJson());
        // The removal flag is passed only when no new photo replaces the old one; traits are
        // cleaned again before they are stored.
        Identity.get(this).save(nm, age, bioT, new ArrayList<>(selTags), Traits.clean(traits).toString(),
                newPhoto, removePhoto && newPhoto == null);
        BleEngine.get(this).onProfileChanged();
        // Only the first-start flow calls Simple.newAccount, after the profile has been saved.
        if (first) Simple.newAccount(this);
        setResult(RESULT_OK);
        finish();
    }
}
