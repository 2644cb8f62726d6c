/*
 * Shows one contact's profile, or the user's own profile as others would see it, and lets the user
 * act on it. onCreate builds every view once with build(). changed() then fills those views from
 * peer(), and the Bus calls changed() while the activity is between onResume and onPause. Several
 * background loads feed back through runOnUiThread: full-size main photo, extra photos, album
 * covers, place names and the authenticity score. Own-profile mode leaves out the action bar, the
 * encounter and friends cards and the vote controls, so the fields for those stay null and later
 * code checks them before use.
 */
package de.brivoto.nahbar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Profilansicht eines Kontakts.
 *
 * Eigenes Profil (EXTRA_SELF): die Karte zeigt das, was andere sehen –
 * ohne Nachrichtenleiste und ohne Melden/Blockieren, stattdessen Stimmung ändern
 * und „Profil bearbeiten“. changed() zieht Änderungen sofort nach.
 */
public class ProfileActivity extends Activity implements Bus.L {
    /**
     * Intent extra keys. When EXTRA_SELF is true, onCreate ignores EXTRA_ID and takes the id from
     * Identity instead.
     */
    static final String EXTRA_ID = "id";
    static final String EXTRA_SELF = "self";
    private String id;
    private boolean self;
    private AvatarView hero;
    private TextView name, summary, statusText, hereText, travelText, commonText, newText, bio, fp;
    private View bioCard, dot;
    private FlowLayout tags;
    private LinearLayout aboutCard, aboutRows, desireCard, desireRows;
    private LinearLayout linksCard, linksBox;
    private TextView likeBtn;
    private LinearLayout albumsCard, albumsRow, promptsCard, echtCard, echtBtns, encCard, encBox, photoDots;
    /**
     * Key of the album list last drawn by fillAlbums. An equal key on the next call skips the
     * rebuild.
     */
    private String albKey;
    /**
     * Set when fillEnc starts a background place lookup. While it is true, fillEnc starts no
     * further lookup.
     */
    private boolean encResolving;
    /**
     * Number of encounters last drawn by fillEnc. changed() compares it with Encounters.count to
     * decide on a redraw, and -1 forces one.
     */
    private int encShown = -1;
    private TextView echtScore, echtInfo, echtRule, upBtn, downBtn;
    private View echtFill, echtRest;
    /**
     * The user's own vote as the server last reported it: 1 for "looks real", -1 for doubt, 0 for
     * none. vote() and the chip styling in showEcht read it.
     */
    private int myVote;
    /**
     * True while a vouch request is in flight. vote() returns early while it is set, and showEcht
     * starts no second near-weight resend.
     */
    private boolean voting;
    private ImageView favBtn;
    /**
     * Full-resolution main photo for the Peer revision stored in fullRev. loadFull clears it as
     * soon as the revision changes.
     */
    private Bitmap fullMain;
    /**
     * JSON text of the extra-photo list last handled by loadExtra. A background result is used
     * only if this still matches the list it was loaded for.
     */
    private String psKey = "";
    /**
     * Revision whose full photo was last requested; -1 before any request.
     */
    private int fullRev = -1;
    /**
     * Extra photos in display order. photoIdx 0 is the main photo and photoIdx i shows extra.get(i
     * - 1).
     */
    private final List<Bitmap> extra = new ArrayList<>();
    private int photoIdx;
    /**
     * Reads the mode, resolves the id, and finishes at once when nothing can be shown. Only then
     * does it build the views and start the single score fetch. A visit is recorded only for other
     * people's profiles.
     */
    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        self = getIntent().getBooleanExtra(EXTRA_SELF, false);
        id = self ? Identity.get(this).id : getIntent().getStringExtra(EXTRA_ID);
        // build() dereferences peer() for the friends card, so an unknown contact has to end the
        // activity before any view is built.
        if (id == null || peer() == null) { finish(); return; }
        setContentView(build());
        loadEcht();
        if (!self) Visits.visit(this, id);
    }
    /**
     * Registers with the Bus only while visible. The changed() call on resume picks up edits made
     * elsewhere, for example after returning from EditProfileActivity.
     */
    @Override protected void onResume() { super.onResume(); Bus.add(this); changed(); }
    @Override protected void onPause() { super.onPause(); Bus.remove(this); }
    /**
     * For other profiles this reads the stored Peer. For the own profile it builds a new Peer from
     * Identity on every call, so nothing written to the returned object is kept between calls.
     */
    private Peer peer() {
        if (!self) return Store.get(this).peer(id);
        Identity me = Identity.get(this);
        Peer p = new Peer(me.id);
        p.name = me.name(); p.age = me.shownAge(); p.ageDec = me.shownDecade(); p.bio = me.bio();
        p.tags = me.tags(); p.traits = me.traits(); p.links = me.links(); p.status = me.status();
        p.created = me.created(); p.ext = me.extJson(); p.pub = me.pub; p.setPhoto(me.photo());
        return p;
    }
    /**
     * Creates the whole view tree with empty content; changed() fills it later. Layout sizes use
     * -1 and -2 for MATCH_PARENT and WRAP_CONTENT. The own-profile branch returns early with a
     * header instead of the action bar. In that case favBtn, likeBtn, encCard and friendsCard are
     * never created, which is why changed() null-checks them.
     */
    private View build() {
        LinearLayout root = Ui.column(this); root.setBackgroundColor(Ui.BG);
        ScrollView sc = new ScrollView(this); sc.setVerticalScrollBarEnabled(false);
        LinearLayout col = Ui.column(this);
        FrameLayout heroFrame = new FrameLayout(this);
        heroFrame.addView(hero = new AvatarView(this, true), new FrameLayout.LayoutParams(-1, -2));
        // Back button overlays the top-left corner of the hero photo inside the same FrameLayout.
        ImageView back = Ui.iconButton(this, R.drawable.ic_back, 0xFFFFFFFF, 0x80061214, 44);
        back.setOnClickListener(v -> finish());
        FrameLayout.LayoutParams bl = new FrameLayout.LayoutParams(dp(44), dp(44)); bl.setMargins(dp(12),dp(12),0,0);
        heroFrame.addView(back, bl);
        // Zusatzfotos blättern: Tippen links/rechts oder Wischen; Punkte unten zeigen, dass es mehr gibt.
        photoDots = Ui.row(this); photoDots.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams pl = new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM);
        pl.setMargins(0, 0, 0, dp(14));
        heroFrame.addView(photoDots, pl);
        // Photo paging gestures on the hero image. onDown returns false when there are no extra
        // photos, so the detector does not claim the touch and taps and flings do nothing.
        GestureDetector gd = new GestureDetector(this,
                new GestureDetector.SimpleOnGestureListener() {
                    @Override public boolean onDown(MotionEvent e) { return !extra.isEmpty(); }
                    @Override public boolean onSingleTapUp(MotionEvent e) {
                        // A tap on the left third goes back one photo and any other tap goes
                        // forward. For example, with a width of 900 a tap at x = 250 is below 300,
                        // so it goes back.
                        showPhoto(e.getX() < hero.getWidth()/3f ? photoIdx-1 : photoIdx+1);
                        return true;
                    }
                    @Override public boolean onFling(MotionEvent a, MotionEvent b, float vx, float vy) {
                        // A fling that is more vertical than horizontal returns false and so is
                        // not consumed. A left fling (vx < 0) moves forward and a right fling
                        // moves back.
                        if (Math.abs(vx) < Math.abs(vy)) return false;
                        showPhoto(vx < 0 ? photoIdx+1 : photoIdx-1);
                        return true;
                    }
                });
        // The touch listener returns the detector's result, so the hero consumes touches only when
        // the detector handles them.
        hero.setOnTouchListener((v, e) -> gd.onTouchEvent(e));
        col.addView(heroFrame);
        LinearLayout info = Ui.column(this); info.setPadding(dp(20),0,dp(20),dp(24));
        name = Ui.text(this,"",28,Ui.TEXT,Ui.BOLD);
        info.addView(name);
        summary = Ui.text(this,"",15,Ui.PETROL_LIGHT,Ui.MEDIUM);
        info.addView(summary, Ui.margins(Ui.lp(-2,-2),0,dp(2),0,0));
        LinearLayout statusRow = Ui.row(this);
        dot = new View(this); dot.setBackground(Ui.oval(0xFF34D399));
        statusRow.addView(dot, Ui.margins(Ui.lp(dp(8),dp(8)),0,0,dp(8),0));
        statusText = Ui.text(this,"",14,Ui.TEXT2,Ui.REGULAR);
        statusRow.addView(statusText);
        info.addView(statusRow, Ui.margins(Ui.lp(-2,-2),0,dp(6),0,0));
        // „Hier ist“ + Reiseangabe als Badges darunter.
        hereText = Ui.text(this, "", 14, Ui.TEXT, Ui.MEDIUM); hereText.setBackground(Ui.rounded(Ui.alpha(Ui.PETROL, 85), dp(14)));
        hereText.setPadding(dp(12), dp(7), dp(12), dp(7)); hereText.setVisibility(View.GONE);
        info.addView(hereText, Ui.margins(Ui.lp(-2,-2),0,dp(10),0,0));
        travelText = Ui.text(this, "", 14, Ui.TEXT, Ui.MEDIUM); travelText.setBackground(Ui.rounded(Ui.alpha(0xFF2D6BFF, 64), dp(14)));
        travelText.setPadding(dp(12), dp(7), dp(12), dp(7)); travelText.setVisibility(View.GONE);
        info.addView(travelText, Ui.margins(Ui.lp(-2,-2),0,dp(10),0,0));
        // Gemeinsame Interessen – bei dir selbst bleibt es aus.
        commonText = Ui.text(this, "", 14, Ui.TEXT, Ui.REGULAR); commonText.setBackground(Ui.rounded(Ui.alpha(0xFF34D399, 42), dp(14)));
        commonText.setPadding(dp(12), dp(7), dp(12), dp(7)); commonText.setVisibility(View.GONE);
        info.addView(commonText, Ui.margins(Ui.lp(-2,-2),0,dp(10),0,0));
        // „Neu bei Rangr“-Hinweis für neue Profile.
        newText = Ui.text(this, "", 14, Ui.TEXT, Ui.REGULAR);
        newText.setBackground(Ui.rounded(Ui.alpha(0xFFFBBF24, 51), dp(14)));
        newText.setPadding(dp(12), dp(8), dp(12), dp(8));
        newText.setLineSpacing(0, 1.15f);
        newText.setVisibility(View.GONE);
        info.addView(newText, Ui.margins(Ui.lp(-1, -2), 0, dp(10), 0, 0));
        // Fixed 18dp spacer between the badges and the cards below.
        info.addView(new View(this), Ui.lp(1, dp(18)));
        // The text is fixed. changed() shows the note only on other profiles that Phish has
        // flagged.
        phishNote = Ui.text(this, "⚠️ " + L.t("Hat dir einen gesperrten Betrugslink geschickt"), 14, Ui.TEXT, Ui.MEDIUM);
        phishNote.setPadding(dp(14), dp(10), dp(14), dp(10));
        phishNote.setBackground(Ui.rounded(Ui.alpha(0xFFF87171, 51), dp(12)));
        phishNote.setVisibility(View.GONE);
        info.addView(phishNote, Ui.margins(Ui.lp(-1, -2), 0, 0, 0, dp(12)));
        albumsCard = Ui.card(this); albumsCard.addView(Ui.label(this, L.t("Alben")));
        HorizontalScrollView avs = new HorizontalScrollView(this);
        avs.setHorizontalScrollBarEnabled(false); albumsRow = Ui.row(this); avs.addView(albumsRow);
        albumsCard.addView(avs, Ui.margins(Ui.lp(-1, -2), 0, dp(10), 0, 0));
        albumsCard.setVisibility(View.GONE);
        info.addView(albumsCard, Ui.margins(Ui.lp(-1, -2), 0, 0, 0, dp(12)));
        LinearLayout bioCardV = Ui.card(this); bioCardV.addView(Ui.label(this, L.t("Über mich")));
        bio = Ui.text(this,"",15,Ui.TEXT,Ui.REGULAR); bio.setLineSpacing(0,1.2f); bioCardV.addView(bio, Ui.margins(Ui.lp(-1,-2),0,dp(8),0,0));
        info.addView(bioCardV, Ui.margins(Ui.lp(-1,-2),0,0,0,dp(12)));
        bioCard = bioCardV;
        // Fragen mit kurzen Antworten, gefüllt in changed().
        promptsCard = Ui.card(this); info.addView(promptsCard, Ui.margins(Ui.lp(-1,-2),0,0,0,dp(12)));
        LinearLayout tg = Ui.card(this); tg.addView(Ui.label(this, L.t("Interessen")));
        tags = new FlowLayout(this, dp(6), dp(6)); tg.addView(tags, Ui.margins(Ui.lp(-1,-2),0,dp(10),0,0));
        // Kept in a field so that changed() can hide the card when there are no tags.
        info.addView(tg, Ui.margins(Ui.lp(-1,-2),0,0,0,dp(12))); tagsCard = tg;
        aboutCard = Ui.card(this); aboutCard.addView(Ui.label(this, L.t("Mehr über mich")));
        aboutRows = Ui.column(this); aboutCard.addView(aboutRows);
        info.addView(aboutCard, Ui.margins(Ui.lp(-1,-2),0,0,0,dp(12)));
        desireCard = Ui.card(this); desireCard.addView(Ui.label(this, L.t("Vorlieben")));
        desireRows = Ui.column(this); desireCard.addView(desireRows);
        info.addView(desireCard, Ui.margins(Ui.lp(-1,-2),0,0,0,dp(12)));
        linksCard = Ui.card(this); linksCard.addView(Ui.label(this, L.t("Links")));
        linksBox = Ui.column(this); linksCard.addView(linksBox);
        info.addView(linksCard, Ui.margins(Ui.lp(-1,-2),0,0,0,dp(12)));
        // Begegnungen: wann und grob wo ihr euch nah wart.
        if (!self) {
            encCard = Ui.card(this); encCard.addView(Ui.label(this, L.t("🤝 Wir sind uns begegnet")));
            encBox = Ui.column(this); encCard.addView(encBox);
            info.addView(encCard, Ui.margins(Ui.lp(-1,-2),0,0,0,dp(12)));
        }
        if (!self) {
            friendsCard = Ui.card(this); friendsCard.setVisibility(View.GONE);
            info.addView(friendsCard, Ui.margins(Ui.lp(-1,-2),0,0,0,dp(12)));
            // Passes "?" when the peer has no name. For other profiles each peer() call here is a
            // separate Store lookup.
            Friends.fillProfile(this, friendsCard, id, peer().name != null && !peer().name.isEmpty() ? peer().name : "?");
        }
        // Echtheit: Stimmen anderer, nach Treffen und von Verifizierten doppelt gewichtet.
        info.addView(buildEcht(), Ui.margins(Ui.lp(-1, -2), 0, 0, 0, dp(12)));
        fp = Ui.text(this,"",12,Ui.TEXT3,Ui.REGULAR); fp.setLineSpacing(0,1.2f);
        info.addView(fp, Ui.margins(Ui.lp(-1,-2),dp(4),dp(4),0,0));
        // The scroll view gets height 0 with weight 1, so it takes all space left by the header or
        // the action bar.
        col.addView(info); sc.addView(col); root.addView(sc, Ui.lp(-1,0,1));
        if (self) {
            // „So sehen dich andere“ + Aktionen direkt oben.
            LinearLayout footer = Ui.column(this);
            footer.setPadding(dp(16), dp(12), dp(16), dp(12));
            footer.setBackgroundColor(Ui.SURFACE);
            footer.addView(Ui.text(this, "👁  " + L.t("So sehen dich andere"), 17, Ui.TEXT, Ui.BOLD));
            LinearLayout srow = Ui.row(this);
            TextView mood = Ui.button(this, L.t("😊 Stimmung ändern"), 1);
            mood.setOnClickListener(v -> Mood.pick(this, this::changed));
            srow.addView(mood, Ui.margins(Ui.lp(0, -2, 1), 0, 0, dp(8), 0));
            TextView pr = Ui.button(this, L.t("✏️ Profil bearbeiten"), 0);
            pr.setOnClickListener(v -> startActivity(new Intent(this, EditProfileActivity.class)));
            srow.addView(pr, Ui.lp(0, -2, 1));
            footer.addView(srow, Ui.margins(Ui.lp(-1, -2), 0, dp(10), 0, 0));
            // Inserting at index 0 places the own-profile header above the scroll view rather than
            // below it.
            root.addView(footer, 0);
            Ui.edgeToEdge(this, root);
            return root;
        }
        // Aktionsleiste: Favorit, Melden/Blockieren, heimlich mögen, winken, Nachricht.
        LinearLayout actions = Ui.row(this); actions.setPadding(dp(14),dp(10),dp(14),dp(12));
        actions.setBackgroundColor(Ui.SURFACE);
        favBtn = Ui.iconButton(this, R.drawable.ic_star, Ui.TEXT2, Ui.SURFACE2, 48);
        favBtn.setOnClickListener(v -> toggleFav()); actions.addView(favBtn);
        ImageView blk = Ui.iconButton(this, R.drawable.ic_block, Ui.TEXT2, Ui.SURFACE2, 48);
        blk.setOnClickListener(v -> new AlertDialog.Builder(this)
            .setItems(new String[]{ L.t("🚩  Melden"), L.t("⛔  Blockieren")}, (d,i) -> { if (i==0) reportDialog(); else confirmBlock(); }).show());
        actions.addView(blk, Ui.margins(Ui.lp(dp(48),dp(48)),dp(8),0,0,0));
        likeBtn = Ui.button(this, "🤍", 1); likeBtn.setPadding(dp(14), dp(11), dp(14), dp(11));
        likeBtn.setTextSize(18);
        likeBtn.setOnClickListener(v -> toggleLike());
        actions.addView(likeBtn, Ui.margins(Ui.lp(-2, -2), dp(8), 0, 0, 0));
        TextView wv = Ui.button(this, "👋", 1); wv.setPadding(dp(16),dp(11),dp(16),dp(11));
        wv.setTextSize(18); wv.setOnClickListener(v -> wave());
        actions.addView(wv, Ui.margins(Ui.lp(-2,-2),dp(8),0,0,0));
        TextView chat = Ui.button(this, L.t("Nachricht"), 0);
        chat.setOnClickListener(v -> startActivity(new Intent(this, ChatActivity.class).putExtra("id", id)));
        actions.addView(chat, Ui.margins(Ui.lp(0,-2,1),dp(8),0,0,0));
        root.addView(actions); Ui.edgeToEdge(this, root); return root;
    }
    /**
     * Converts a dp value to pixels for this activity.
     */
    private int dp(float v) { return Ui.dp(this, v); }
    /** Wechselt die gezeigte Fläche: 0 = Hauptfoto, 1… = Zusatzfotos; der Index läuft ringsum. */
    private void showPhoto(int idx) {
        Peer p = peer(); if (p == null) return;
        int total = 1 + extra.size();
        idx = ((idx % total) + total) % total;
        photoIdx = idx;
        // The full-resolution photo is used only while the peer still has a preview bitmap;
        // otherwise the preview, possibly null, is passed on.
        hero.set(idx == 0 ? (fullMain != null && p.bitmap() != null ? fullMain : p.bitmap())
                : extra.get(idx - 1), id, p.displayName(), false);
        photoDots.removeAllViews();
        // With a single photo the dot row stays empty.
        if (total < 2) return;
        for (int i = 0; i < total; i++) {
            View d = new View(this);
            d.setBackground(Ui.oval(i == photoIdx ? 0xFFFFFFFF : 0x80FFFFFF));
            photoDots.addView(d, Ui.margins(Ui.lp(dp(7), dp(7)), dp(3), 0, dp(3), 0));
        }
    }
    /** Vollauflösung zusätzlich zur Vorschau laden und das Hauptfoto dann scharf zeichnen. */
    private void loadFull(Peer p) {
        if (p.rev != fullRev) fullMain = null;
        if (self || p.rev == fullRev || p.bitmap() == null) return;
        if (!Identity.get(this).online()) return;
        // fullRev is set before the thread starts, so repeated changed() calls for the same
        // revision start no second download.
        fullRev = p.rev;
        new Thread(() -> {
            byte[] raw = NetEngine.get(this).photoFull(id);
            Bitmap b = raw == null ? null : BitmapFactory.decodeByteArray(raw, 0, raw.length);
            // A failed download or decode leaves the preview in place.
            if (b == null) return;
            runOnUiThread(() -> {
                // The activity may have closed while the download ran.
                if (isFinishing()) return;
                fullMain = b;
                showPhoto(photoIdx);
            });
        }, "vollfoto").start();
    }

    /** Zusatzfotos nachladen, sobald sich ihre Liste geändert hat. */
    private void loadExtra(Peer p) {
        JSONArray want = self ? MorePhotos.mine(this) : MorePhotos.of(p.ext);
        String key = want.toString();
        if (key.equals(psKey)) return;
        psKey = key;
        // An empty list clears the shown extras and resets paging to the main photo.
        if (want.length() == 0) { extra.clear(); photoIdx = 0; return; }
        if (!Identity.get(this).online()) return;
        new Thread(() -> {
            List<Bitmap> got = new ArrayList<>();
            for (int i = 0; i < want.length(); i++) {
                JSONObject it = want.optJSONObject(i);
                // Each entry gives its "n" and "h" to MorePhotos.load. Photos that fail to load
                // are left out, so extra can be shorter than the wanted list.
                Bitmap b = MorePhotos.load(this, id, it.optInt("n"), it.optString("h"));
                if (b != null) got.add(b);
            }
            // Pruning against the current list happens only for other people's photos.
            if (!self) MorePhotos.prune(this, id, want);
            runOnUiThread(() -> {
                // The result is dropped if a newer list replaced this one while loading, or if the
                // activity is closing.
                if (!key.equals(psKey) || isFinishing()) return;
                extra.clear(); extra.addAll(got); showPhoto(photoIdx);
            });
        }).start();
    }

    /**
     * Bus callback, also called directly after local actions. It redraws every section from a
     * fresh peer(). The background loads are started first; showPhoto then redraws the current
     * index with whatever is already present, and finished loads redraw again.
     */
    @Override public void changed() {
        Peer p = peer(); if (p == null) return;
        boolean live = BleEngine.get(this).isLive(id);
        loadExtra(p);
        loadFull(p);
        showPhoto(photoIdx);
        // Häkchen nur bei Verifizierung: bei dir selbst die eigene, sonst die vom Server bestätigte.
        NetEngine en = NetEngine.get(this);
        // The title gets a check mark from the own verification state or from the server-confirmed
        // state of the peer.
        CharSequence title = Ui.checked(p.title(), self ? en.meVerified() : en.isVerified(id));
        if (p.isNew()) {
            SpannableStringBuilder sb = new SpannableStringBuilder(title).append("  NEU");
            title = sb;
            // n marks the start of "NEU", so the two spaces before it stay unstyled. For example,
            // "Anna" plus "  NEU" has length 9, so the spans cover 6 to 9.
            int n = sb.length() - 3;
            sb.setSpan(new ForegroundColorSpan(0xFFFBBF24), n, sb.length(), 0);
            sb.setSpan(new RelativeSizeSpan(0.5f), n, sb.length(), 0);
            sb.setSpan(new StyleSpan(Typeface.BOLD), n, sb.length(), 0);
        }
        // Stimmung klein hinter dem Namen.
        String[] mood = Mood.ofExt(p.ext);
        if (mood != null) {
            // The title is wrapped in a new SpannableStringBuilder, which keeps spans already set,
            // so the casts below hold.
            title = new SpannableStringBuilder(title).append("  " + mood[0] + " " + mood[2]);
            // a is the start of mood[0] in the appended "  " + mood[0] + " " + mood[2]; the extra
            // -1 is the single space between them. Title "Anna" (4), mood[0] of 2 chars and
            // mood[2] "gut" (3) give length 12 and a = 12 - 2 - 3 - 1 = 6, so both leading spaces
            // stay unstyled.
            int a = title.length() - mood[0].length() - mood[2].length() - 1;
            ((SpannableStringBuilder) title).setSpan(new RelativeSizeSpan(0.55f), a, title.length(), 0);
            ((SpannableStringBuilder) title).setSpan(new ForegroundColorSpan(Ui.TEXT2), a, title.length(), 0);
        }
        name.setText(title);
        if (newText != null) {
            newText.setVisibility(p.isNew() ? View.VISIBLE : View.GONE);
            // The day number is whole days since created plus one, and at least 1. For example, 30
            // hours after creation gives 108,000,000 / 86,400,000 = 1, plus 1, so day 2.
            newText.setText(self
                ? L.t("🌱 Du bist neu bei Rangr – andere sehen 7 Tage lang ein „NEU“ an deinem Profil.")
                : L.t("🌱 Neu bei Rangr – seit ") + Math.max(1, (System.currentTimeMillis() - p.created) / 86_400_000L + 1)
                    + L.t(". Tag dabei. Sag Hallo und heiß ") + p.displayName() + L.t(" willkommen!"));
        }
        if (likeBtn != null) {
            boolean known = Likes.liked(this, id), both = Likes.mutual(this, id);
            // Mutual interest beats a one-sided like, and a one-sided like beats none.
            likeBtn.setText(both ? "💘" : known ? "💗" : "🤍");
        }
        // Präsenz-Punkt: bei Live-Sichtung oder wenn die Präsenz eine eigene Farbe hat.
        Object[] pp = Ui.presence(this, id);
        boolean showDot = live || (pp != null && (Integer) pp[1] != Ui.TEXT2);
        dot.setVisibility(showDot ? View.VISIBLE : View.GONE);
        if (showDot) dot.setBackground(Ui.oval(live ? 0xFF34D399 : Ui.PETROL_LIGHT));
        statusText.setText(pp != null ? (String) pp[0] : p.lastSeen > 0 ? L.t("Zuletzt gesehen ") + Ui.ago(p.lastSeen) : L.t("Gerade nicht in Reichweite"));
        String now = p.nowStatus();
        hereText.setVisibility(now != null ? View.VISIBLE : View.GONE);
        if (now != null) hereText.setText(now);
        // This has to run after the presence code, because on the own profile it overwrites both
        // the dot and the status text with the own visibility state.
        if (self) {
            // Eigenes Profil: Punkt und Text nach Sichtbarkeit
            Identity me = Identity.get(this);
            dot.setVisibility(View.VISIBLE);
            dot.setBackground(Ui.oval(me.visible() ? 0xFF34D399 : 0xFFF87171));
            statusText.setText(me.visible() ? L.t("Online · andere sehen hier deine Entfernung") : L.t("Du bist gerade unsichtbar – niemand sieht dieses Profil"));
        }
        String travel = Extras.travel(p.ext);
        travelText.setVisibility(travel != null ? View.VISIBLE : View.GONE);
        if (travel != null) travelText.setText(travel);
        // The own profile never shows shared interests because the list is empty there.
        List<String> common = self ? new ArrayList<>()
            : Extras.common(Identity.get(this).tags(), p.tags);
        commonText.setVisibility(common.isEmpty() ? View.GONE : View.VISIBLE);
        if (!common.isEmpty()) commonText.setText(L.t("🤝 Ihr mögt beide: ") + String.join(", ", common));
        promptsCard.removeAllViews();
        // Each prompt is a question and answer pair. The first question gets no top margin because
        // the card has no children yet.
        for (String[] pr : Extras.prompts(p.ext)) {
            promptsCard.addView(Ui.text(this, pr[0], 13, Ui.TEXT2, Ui.MEDIUM),
                Ui.margins(Ui.lp(-1, -2), 0, promptsCard.getChildCount() == 0 ? 0 : dp(14), 0, 0));
            TextView a = Ui.text(this, pr[1], 17, Ui.TEXT, Ui.MEDIUM);
            a.setLineSpacing(0, 1.2f);
            promptsCard.addView(a, Ui.margins(Ui.lp(-1, -2), 0, dp(4), 0, 0));
        }
        promptsCard.setVisibility(promptsCard.getChildCount() == 0 ? View.GONE : View.VISIBLE);
        bioCard.setVisibility(p.bio==null||p.bio.isEmpty()?View.GONE:View.VISIBLE); bio.setText(p.bio);
        tags.removeAllViews(); for (String t : p.tagList()) tags.addView(Ui.tag(this,t));
        tagsCard.setVisibility(tags.getChildCount()==0?View.GONE:View.VISIBLE);
        // The traits are parsed once and used for the summary line and both row cards.
        JSONObject tr = Traits.parse(p.traits); String s = Traits.summary(tr);
        summary.setText(s); summary.setVisibility(s.isEmpty()?View.GONE:View.VISIBLE);
        // Vorlieben nur, wenn der Intim-Bereich aktiv ist.
        fillRows(aboutCard, aboutRows, Traits.rows(tr, Traits.ABOUT, true));
        // Passing an empty list makes fillRows hide the preferences card when the intimate section
        // is off.
        fillRows(desireCard, desireRows, Traits.intim(this) ? Traits.rows(tr, Traits.DESIRE, false) : new ArrayList<>());
        fillLinks(Links.parse(p.links));
        fillAlbums(p);
        phishNote.setVisibility(!self && Phish.flagged(this, id) ? View.VISIBLE : View.GONE);
        // Remote data is read only for other profiles.
        NetEngine.Remote rm = self ? null : NetEngine.get(this).remote(id);
        // Google: bei dir selbst das eigene Konto, sonst die Angabe der Gegenstelle.
        boolean gOk = self ? NetEngine.get(this).googleEmail() != null : (rm != null && rm.google);
        boolean verified = self ? NetEngine.get(this).meVerified() : NetEngine.get(this).isVerified(id);
        boolean only = self ? Identity.get(this).onlyVerified() : Traits.onlyVerified(p.traits);
        // Footnote lines are added only for flags that hold. The key fingerprint comes last,
        // without a trailing newline.
        fp.setText((verified ? L.t("✔ Per Selfie verifiziert\n") : "")
            + (only ? L.t("🔒 Schreiben nur für Verifizierte (sonst mit Anfrage)\n") : "")
            + (gOk ? L.t("✓ Mit Google bestätigt\n") : "")
            + (p.pub != null ? L.t("Schlüssel-Fingerabdruck\n") + Crypto.fingerprint(p.pub) : ""));
        if (favBtn != null) favBtn.setImageTintList(ColorStateList.valueOf(p.fav ? 0xFFFBBF24 : Ui.TEXT2));
        // The encounter card is redrawn only when the count changed; the redraw collapses it back
        // to the first three entries.
        if (encCard != null && Encounters.count(this, id) != encShown) fillEnc(false);
    }

    /** Heimlich mögen: gegenseitig wird sichtbar, einseitig bleibt stumm. */
    private void toggleLike() {
        boolean on = !Likes.liked(this, id);
        if (on && !Identity.get(this).online()) {
            Ui.toast(this, L.t("Gegenseitiges Interesse braucht den Online-Modus"));
            return;
        }
        // The "explained" flag is saved before the dialog appears, so it is not shown again even
        // if the user cancels it.
        if (on && !getSharedPreferences("likes", 0).getBoolean("explained", false)) {
            getSharedPreferences("likes", 0).edit().putBoolean("explained", true).apply();
            new AlertDialog.Builder(this)
                .setTitle(L.t("💗 Heimlich mögen"))
                .setMessage(L.t("Niemand erfährt davon – außer ihr mögt euch beide. Dann bekommt ihr gleichzeitig Bescheid: ")
                    + L.t("💘 Gegenseitiges Interesse!\n\nDer Server sieht dabei nur ein verschlüsseltes Kennzeichen, nicht wen du magst."))
                .setPositiveButton(L.t("Mögen"), (d, w) -> { Likes.set(this, id, true); Ui.toast(this, L.t("Heimlich gemocht 💗")); })
                .setNegativeButton(L.t("Abbrechen"), null).show();
            return;
        }
        Likes.set(this, id, on);
        Ui.toast(this, L.t(on ? "Heimlich gemocht 💗 – du erfährst es, wenn es gegenseitig ist" : "Nicht mehr gemocht"));
    }
    /** Begegnungen: wann und grob wo; ohne all nur die ersten drei. */
    private void fillEnc(boolean all) {
        List<Encounters.Enc> list = Encounters.list(this, id);
        encShown = list.size();
        encBox.removeAllViews();
        if (list.isEmpty()) {
            TextView none = Ui.text(this,
                L.t("Noch keine Begegnung. Wart ihr euch mal per Bluetooth ganz nah – im Café, in der Bahn, ")
                + L.t("auf dem Festival –, steht hier wann und grob wo. Das bleibt nur auf deinem Handy."),
                13, Ui.TEXT2, Ui.REGULAR);
            none.setLineSpacing(0, 1.2f);
            encBox.addView(none, Ui.margins(Ui.lp(-1, -2), 0, dp(8), 0, 0)); return;
        }
        // Examples: 1 encounter reads "once", 7 reads "7×", and 60 adds "(or more)" because the
        // count is at least 50.
        encBox.addView(Ui.text(this, list.size() == 1 ? L.t("Ihr seid euch einmal begegnet")
            : L.t("Ihr seid euch ") + list.size() + L.t("× begegnet") + (list.size() >= 50 ? L.t(" (oder öfter)") : ""), 15, Ui.TEXT, Ui.MEDIUM),
            Ui.margins(Ui.lp(-1, -2), 0, dp(8), 0, dp(4)));
        int shown = all ? list.size() : Math.min(3, list.size());
        for (int i = 0; i < shown; i++) {
            Encounters.Enc e = list.get(i);
            LinearLayout line = Ui.column(this);
            line.setPadding(0, dp(8), 0, dp(2));
            line.addView(Ui.text(this, Encounters.when(e), 14, Ui.TEXT, Ui.REGULAR));
            line.addView(Ui.text(this, Encounters.place(e), 13, Ui.TEXT2, Ui.REGULAR));
            encBox.addView(line);
        }
        LinearLayout act = Ui.row(this);
        if (!all && list.size() > 3) {
            TextView more = Ui.chip(this, L.t("Alle ") + list.size() + L.t(" zeigen"), false);
            more.setOnClickListener(v -> fillEnc(true));
            act.addView(more, Ui.margins(Ui.lp(-2, -2), 0, 0, dp(8), 0));
        }
        TextView forget = Ui.chip(this, L.t("Vergessen"), false);
        forget.setOnClickListener(v -> new AlertDialog.Builder(this)
            .setTitle(L.t("Begegnungen vergessen?"))
            .setMessage(L.t("Alle gespeicherten Begegnungen mit dieser Person werden von deinem Handy gelöscht."))
            .setPositiveButton(L.t("Vergessen"), (d, w) -> { Encounters.forget(this, id); fillEnc(false); })
            .setNegativeButton(L.t("Abbrechen"), null).show());
        act.addView(forget);
        encBox.addView(act, Ui.margins(Ui.lp(-1, -2), 0, dp(10), 0, 0));
        // Fehlende Ortsnamen für Begegnungen mit Koordinaten im Hintergrund nachschlagen
        boolean unresolved = false;
        for (Encounters.Enc e : list) if (e.place.isEmpty() && !Double.isNaN(e.lat)) unresolved = true;
        if (unresolved && !encResolving) {
            encResolving = true;
            Vault.IO.execute(() -> {
                Encounters.resolvePlaces(this, list);
                runOnUiThread(() -> { encShown = -1; if (!isFinishing()) fillEnc(all); });
            });
        }
    }

    /** Alben als Reihe: eigene öffnen den Editor, offene die Galerie, geschlossene brauchen eine Anfrage. */
    private void fillAlbums(Peer p) {
        JSONArray al;
        if (self) {
            al = new JSONArray();
            for (JSONObject a : Album.albums(this)) {
                // Own albums are listed only when "s" equals 1 or the album is open.
                if (a.optInt("s") != 1 && !Album.open(a)) continue;
                // If building an entry throws, al.put is skipped and that album is left out.
                try { al.put(new JSONObject().put("i", a.optString("i")).put("n", Album.name(a))
                    .put("o", Album.open(a) ? 1 : 0).put("c", Album.count(a))); } catch (JSONException ignored) {}
            }
        } else al = Album.ofExt(p.ext);
        // Anfrage- und Freigabestand gehören zum Schlüssel, damit Änderungen neu zeichnen
        StringBuilder key = new StringBuilder(al.toString());
        if (!self) for (int i = 0; i < al.length(); i++) {
            String ai = al.optJSONObject(i).optString("i");
            // Request state and grant validity are appended per album, so a changed answer redraws
            // even when the album list is the same. For example, a pending request without a grant
            // appends "|sentfalse".
            key.append('|').append(Album.reqState(this, id, ai)).append(Album.gotValid(Album.got(this, id, ai)));
        }
        if (key.toString().equals(albKey)) return;
        albKey = key.toString();
        albumsRow.removeAllViews();
        albumsCard.setVisibility(al.length() == 0 ? View.GONE : View.VISIBLE);
        // 112dp is used for the cover, the name and the count width, and also as the decode width
        // for the cover image.
        int w = dp(112);
        for (int i = 0; i < al.length(); i++) {
            JSONObject a = al.optJSONObject(i);
            String aid = a.optString("i"), aname = a.optString("n");
            // optInt returns 0 when the key is missing, so an entry without "o" counts as closed.
            boolean open = a.optInt("o") == 1; int count = a.optInt("c");
            LinearLayout cell = Ui.column(this); cell.setGravity(Gravity.CENTER_HORIZONTAL);
            FrameLayout cover = new FrameLayout(this); cover.setBackground(Ui.rounded(Ui.SURFACE2, dp(12)));
            cover.setClipToOutline(true);
            TextView sil = Ui.text(this, open ? "🖼️" : "🔒", 30, Ui.TEXT, Ui.REGULAR);
            sil.setGravity(Gravity.CENTER);
            cover.addView(sil, new FrameLayout.LayoutParams(-1, -1));
            cell.addView(cover, Ui.lp(w, w));
            TextView tn = Ui.text(this, aname, 13.5f, Ui.TEXT, Ui.MEDIUM); tn.setSingleLine(); tn.setEllipsize(TextUtils.TruncateAt.END);
            cell.addView(tn, Ui.margins(Ui.lp(w, -2), 0, dp(4), 0, 0));
            cell.addView(Ui.text(this, count + " " + L.t(count == 1 ? "Foto" : "Fotos"), 12, Ui.TEXT3, Ui.REGULAR), Ui.lp(w, -2));
            if (self) {
                cell.setOnClickListener(v -> startActivity(new Intent(this, AlbumActivity.class).putExtra("a", aid)));
            } else if (open) {
                // offen: erstes Foto als Cover nachladen
                JSONArray photos = a.optJSONArray("ph");
                if (photos != null && photos.length() > 0 && Identity.get(this).online()) {
                    int n0 = photos.optJSONObject(0).optInt("n"); String h0 = photos.optJSONObject(0).optString("h");
                    Vault.IO.execute(() -> {
                        byte[] raw = Album.loadOpen(this, id, aid, n0, h0);
                        Bitmap bmp = raw == null ? null : Vault.decode(raw, w);
                        // The cover image is added after the icon, so it is drawn on top of it. A
                        // failed load leaves the icon visible.
                        if (bmp != null) runOnUiThread(() -> {
                            ImageView iv = new ImageView(this);
                            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            iv.setImageBitmap(bmp);
                            cover.addView(iv, new FrameLayout.LayoutParams(-1, -1));
                        });
                    });
                }
                cell.setOnClickListener(v -> startActivity(new Intent(this, GalleryActivity.class)
                    .putExtra("mode", "open")
                    .putExtra("owner", id).putExtra("a", aid)));
            } else {
                boolean gv = Album.gotValid(Album.got(this, id, aid)); String rs = Album.reqState(this, id, aid);
                // Label choice: a valid grant reads "view", a state of "no" reads "not shared",
                // "sent" reads "request sent", and any other state reads "request to view". Only a
                // valid grant or an empty state gets the highlight color.
                TextView act = Ui.text(this, gv ? L.t("Ansehen") : !"sent".equals(rs) ? L.t(
                    "no".equals(rs) ? "Nicht freigegeben" : "Ansehen anfragen") : L.t("Anfrage gesendet"), 12.5f,
                    gv || rs.isEmpty() ? Ui.PETROL_LIGHT : Ui.TEXT3, Ui.MEDIUM);
                cell.addView(act, Ui.margins(Ui.lp(w, -2), 0, dp(2), 0, 0));
                // The click handler reads the grant and request state again at tap time instead of
                // the values captured while drawing, since either may have changed.
                cell.setOnClickListener(v -> {
                    if (Album.gotValid(Album.got(this, id, aid)))
                        startActivity(new Intent(this, GalleryActivity.class)
                            .putExtra("mode", "got")
                            .putExtra("owner", id).putExtra("a", aid));
                    else if (!Album.reqState(this, id, aid).isEmpty()) Ui.toast(this,
                        "no".equals(Album.reqState(this, id, aid)) ? L.t("Nicht freigegeben") : L.t("Anfrage gesendet"));
                    else if (Album.request(this, id, aid, aname)) { Ui.toast(this, L.t("Anfrage gesendet")); changed(); }
                });
            }
            LinearLayout.LayoutParams lp = Ui.lp(-2, -2); lp.rightMargin = dp(10);
            albumsRow.addView(cell, lp);
        }
    }

    /** Instagram und Webseite als antippbare Zeilen. */
    private void fillLinks(JSONObject dataLinks) {
        linksBox.removeAllViews();
        String ig = dataLinks.optString("i", ""), web = dataLinks.optString("w", "");
        if (!ig.isEmpty()) linksBox.addView(linkRow("📷", L.t("Instagram"), "@" + ig, Links.igUrl(ig)));
        if (!web.isEmpty()) linksBox.addView(linkRow("🔗", L.t("Webseite"), Links.pretty(web), web));
        linksCard.setVisibility(linksBox.getChildCount() == 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * One tappable row: icon, a label-and-value column that takes the remaining width, and an
     * arrow. A tap hands the url to Links.open.
     */
    private View linkRow(String icon, String label, String shown, String url) {
        LinearLayout r = Ui.row(this); r.setPadding(0, dp(10), 0, dp(4));
        r.addView(Ui.text(this, icon, 20, Ui.TEXT, Ui.REGULAR), Ui.margins(Ui.lp(-2, -2), 0, 0, dp(12), 0));
        LinearLayout col = Ui.column(this);
        col.addView(Ui.text(this, label, 12, Ui.TEXT3, Ui.MEDIUM));
        col.addView(Ui.text(this, shown, 15, Ui.PETROL_LIGHT, Ui.MEDIUM));
        r.addView(col, Ui.lp(0, -2, 1));
        r.addView(Ui.text(this, "↗", 18, Ui.TEXT3, Ui.REGULAR));
        r.setOnClickListener(v -> Links.open(this, url));
        return r;
    }

    /**
     * Builds the authenticity card with a "…" placeholder until loadEcht's result arrives. Vote
     * chips and the rule box exist only on other profiles, so upBtn stays null on the own profile
     * and showEcht checks for that.
     */
    private View buildEcht() {
        echtCard = Ui.card(this);
        echtCard.addView(Ui.label(this, L.t("Echtheit")));
        LinearLayout srow = Ui.row(this);
        srow.setGravity(Gravity.CENTER_VERTICAL);
        echtScore = Ui.text(this, "…", 30, Ui.TEXT, Ui.BOLD);
        srow.addView(echtScore, Ui.margins(Ui.lp(-2, -2), 0, 0, dp(14), 0));
        LinearLayout stack = Ui.column(this);
        stack.addView(Ui.text(this, self ? L.t("Dein Echtheits-Score") : "Echtheits-Score", 14, Ui.TEXT, Ui.MEDIUM));
        echtInfo = Ui.text(this, L.t("wird geladen …"), 13, Ui.TEXT2, Ui.REGULAR);
        stack.addView(echtInfo);
        srow.addView(stack, Ui.lp(0, -2, 1));
        echtCard.addView(srow, Ui.margins(Ui.lp(-1, -2), 0, dp(8), 0, 0));
        // Anteilsleiste: gefüllt nach Score
        LinearLayout bar = Ui.row(this);
        bar.setBackground(Ui.rounded(Ui.SURFACE2, dp(4)));
        bar.setClipToOutline(true);
        echtFill = new View(this); echtRest = new View(this);
        // The two weights always add up to 100, so setBar can use the score percentage directly as
        // the fill weight.
        bar.addView(echtFill, Ui.lp(0, -1, 50)); bar.addView(echtRest, Ui.lp(0, -1, 50));
        echtCard.addView(bar, Ui.margins(Ui.lp(-1, dp(8)), 0, dp(12), 0, 0));
        if (!self) {
            echtCard.addView(Ui.text(this, L.t(
                "Wirkt das Profil echt auf dich? Fotos, Infos und Chat passen zusammen?"), 13, Ui.TEXT2, Ui.REGULAR),
                Ui.margins(Ui.lp(-1, -2), 0, dp(14), 0, 0));
            LinearLayout btns = Ui.row(this);
            upBtn = Ui.chip(this, L.t("👍  Wirkt echt"), false);
            downBtn = Ui.chip(this, L.t("🤔  Zweifel"), false);
            upBtn.setOnClickListener(v -> vote(1));
            downBtn.setOnClickListener(v -> vote(-1));
            btns.addView(upBtn); btns.addView(downBtn, Ui.margins(Ui.lp(-2, -2), dp(8), 0, 0, 0));
            echtCard.addView(btns, Ui.margins(Ui.lp(-1, -2), 0, dp(10), 0, 0)); echtBtns = btns;
            // Regel bzw. Hinweis zum Nah-Gewicht
            echtRule = Ui.text(this, "", 13, Ui.TEXT2, Ui.REGULAR);
            echtRule.setLineSpacing(0, 1.25f);
            echtRule.setBackground(Ui.rounded(Ui.SURFACE2, dp(12)));
            echtRule.setPadding(dp(12), dp(10), dp(12), dp(10));
            echtCard.addView(echtRule, Ui.margins(Ui.lp(-1, -2), 0, dp(10), 0, 0));
        }
        echtCard.addView(Ui.text(this, self ? L.t(
            "Andere bewerten, ob dein Profil echt wirkt. Selfie-Verifizierung hebt den Score.")
            : L.t("Deine Stimme ist anonym. Stimmen nach einem persönlichen Treffen und von verifizierten Profilen zählen doppelt."),
            12, Ui.TEXT3, Ui.REGULAR),
            Ui.margins(Ui.lp(-1, -2), 0, dp(10), 0, 0));
        return echtCard;
    }

    /** Echtheits-Bewertung vom Server holen; bei Fehler zeigt showEcht(null) „nicht abrufbar“. */
    private void loadEcht() {
        new Thread(() -> {
            JSONObject e = null;
            try { e = NetEngine.get(this).echt(id); } catch (Exception ignored) {}
            final JSONObject res = e;
            runOnUiThread(() -> showEcht(res));
        }).start();
    }

    /**
     * Applies a server reply: "u" and "d" vote counts, "s" score (default 50), "me" own vote, "un"
     * votes from people who met, "sp" spam flag, "mn" whether the own vote carries near weight. A
     * null reply shows a dash, an empty bar and disabled buttons.
     */
    private void showEcht(JSONObject e) {
        if (isFinishing() || echtCard == null) return;
        if (e == null) {
            echtScore.setText("–");
            echtInfo.setText(L.t("Gerade nicht abrufbar (keine Verbindung zum Server)"));
            setBar(0, Ui.TEXT3);
            if (upBtn != null) { upBtn.setEnabled(false); downBtn.setEnabled(false); }
            return;
        }
        int up = e.optInt("u"), down = e.optInt("d"), score = e.optInt("s", 50);
        myVote = e.optInt("me");
        boolean verified = self ? NetEngine.get(this).meVerified() : NetEngine.get(this).isVerified(id);
        // For example, a score of 80 takes the first color, 60 the second and 40 the third.
        int col = score >= 75 ? 0xFF34D399 : score >= 50 ? 0xFFFBBF24 : 0xFFF87171;
        // With no votes and no verification, no score number is shown even if the server sent one.
        if (up + down == 0 && !verified) {
            echtScore.setText("–");
            echtScore.setTextColor(Ui.TEXT2);
            echtInfo.setText(L.t("Noch keine Bewertungen"));
            setBar(0, col);
        } else {
            echtScore.setText(score + " %");
            echtScore.setTextColor(col);
            int meet = e.optInt("un");
            // For example, u = 3, d = 1, un = 1 gives "3 … · 1 Zweifel" and then a second line
            // saying one of them met the person.
            String info = up + down == 0 ? L.t("Noch keine Bewertungen")
                : (up == 1 ? L.t("1 hält es für echt") : up + L.t(" halten es für echt"))
                + (down > 0 ? " · " + down + L.t(" Zweifel") : "")
                + (meet > 0 ? "\n📍 " + (meet == 1 ? L.t("1 davon hat") : meet + L.t(" davon haben")) + L.t(" die Person persönlich getroffen") : "");
            if (verified) info += L.t("\n✔ Selfie-Verifizierung zählt mit");
            if (e.optInt("sp") == 1) info += L.t("\n⚠ Möglicher Spam – hat mehreren Leuten dieselben Links geschickt");
            if (!self) NetEngine.get(this).setSpam(id, e.optInt("sp") == 1);
            echtInfo.setText(info);
            setBar(score, col);
        }
        if (upBtn != null) {
            upBtn.setEnabled(true); downBtn.setEnabled(true);
            Ui.styleChip(upBtn, myVote == 1);
            Ui.styleChip(downBtn, myVote == -1);
            // The vote chips are visible when the rule is met or a vote already exists, so an
            // existing vote can still be withdrawn.
            String rule = vouchBlocker();
            boolean open = rule == null || myVote != 0;
            echtBtns.setVisibility(open ? View.VISIBLE : View.GONE);
            echtRule.setVisibility(rule != null ? View.VISIBLE : View.GONE);
            echtRule.setVisibility(View.VISIBLE);
            echtRule.setText(rule == null ? nearNote() : rule);
            // Nah-Gewicht nachziehen, sobald ihr euch nah wart, die Stimme es aber noch nicht trägt
            if (myVote != 0 && e.optInt("mn") == 0 && metNear() && !voting) {
                voting = true; int keep = myVote;
                new Thread(() -> {
                    JSONObject v2 = null;
                    try { v2 = NetEngine.get(this).vouch(id, keep, true); } catch (Exception ignored) {}
                    JSONObject res = v2;
                    runOnUiThread(() -> { voting = false; if (res != null) showEcht(res); });
                }).start();
            }
        }
    }

    /** Schon mal per Bluetooth ganz nah gewesen */
    private boolean metNear() {
        Peer pp = Store.get(this).peer(id);
        return pp != null && pp.near > 0;
    }

    /**
     * Sets the fill weight to score and the rest to 100 - score, so a score of 30 splits 30:70.
     * requestLayout makes the new weights take effect.
     */
    private void setBar(int score, int col) {
        echtFill.setBackgroundColor(col);
        ((LinearLayout.LayoutParams) echtFill.getLayoutParams()).weight = score;
        ((LinearLayout.LayoutParams) echtRest.getLayoutParams()).weight = 100 - score;
        echtFill.requestLayout();
    }

    /** Bewerten erst nach mindestens so vielen Nachrichten je Seite und so vielen Tagen im Chat. */
    static final int VOUCH_MSGS = 10, VOUCH_DAYS = 3;

    /** Die Regel lesbar erklärt – null, wenn sie erfüllt ist */
    private String vouchBlocker() {
        long[] cs = Store.get(this).chatStats(id);
        boolean byMsgs = cs[0] >= VOUCH_MSGS && cs[1] >= VOUCH_MSGS;
        // 3 days is 259,200,000 ms, and a start time of 0 fails the rule.
        boolean byTime = cs[2] > 0 && System.currentTimeMillis() - cs[2] >= VOUCH_DAYS * 86_400_000L;
        if (byMsgs && byTime) return null;
        return L.t("Bewerten kannst du erst, wenn ihr länger geschrieben habt:\n")
            + (byMsgs ? "✓" : "○") + L.t("  jeweils mindestens ") + VOUCH_MSGS + L.t(" Nachrichten (") + cs[0] + " / " + cs[1] + ")\n"
            + (byTime ? "✓" : "○") + L.t("  seit mindestens ") + VOUCH_DAYS + L.t(" Tagen im Chat\n")
            + (metNear() ? "✓" : "○") + L.t("  schon mal ganz nah gewesen – optional, deine Stimme zählt dann doppelt");
    }

    /** Hinweis, ob die eigene Stimme doppelt zählt */
    private String nearNote() {
        return metNear()
            ? L.t("📍 Ihr wart schon mal ganz nah – deine Stimme zählt doppelt.")
            : L.t("Ihr wart euch noch nicht ganz nah – trefft ihr euch, zählt deine Stimme doppelt.");
    }

    /**
     * Sends a vote on a background thread. A new vote is blocked by the rule only when no vote
     * exists yet, so changing or withdrawing an existing vote is always allowed. The thank-you
     * toast appears only for a non-zero vote.
     */
    private void vote(int dir) {
        if (voting) return;
        int newVote = myVote == dir ? 0 : dir; // nochmal tippen nimmt zurück
        if (newVote != 0 && myVote == 0 && vouchBlocker() != null) {
            Ui.toast(this, L.t("Bewerten geht erst, wenn ihr euch näher kennt"));
            return;
        }
        // voting is set on the UI thread before the request and cleared in the UI callback. The
        // near state is captured now so the toast matches what was sent.
        voting = true; boolean near = metNear();
        new Thread(() -> {
            JSONObject e = null;
            try { e = NetEngine.get(this).vouch(id, newVote, near); } catch (Exception ignored) {}
            JSONObject res = e;
            runOnUiThread(() -> {
                voting = false;
                if (res == null) { Ui.toast(this, L.t("Bewerten gerade nicht möglich – keine Verbindung")); return; }
                showEcht(res);
                if (newVote != 0) Ui.toast(this, L.t(newVote == 1 ? "Danke! Du findest das Profil echt" : "Danke für den Hinweis") + (near ? L.t(" · zählt doppelt") : ""));
            });
        }).start();
    }

    /**
     * Adds a label and value text for each row and hides the card when there are no rows.
     */
    private void fillRows(LinearLayout card, LinearLayout box, List<String[]> rows) {
        box.removeAllViews();
        for (String[] r : rows) {
            box.addView(Ui.text(this, r[0], 12, Ui.TEXT3, Ui.MEDIUM), Ui.margins(Ui.lp(-2, -2), 0, dp(10), 0, 0));
            TextView v = Ui.text(this, r[1], 15, Ui.TEXT, Ui.REGULAR); v.setLineSpacing(0, 1.15f);
            box.addView(v, Ui.margins(Ui.lp(-1, -2), 0, dp(2), 0, 0));
        }
        card.setVisibility(rows.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Flips the stored favourite flag, tells Devices, kicks NetEngine in stealth mode, and informs
     * other Bus listeners. It then redraws directly so the star tint changes at once.
     */
    private void toggleFav() {
        Store s = Store.get(this); boolean on = !s.peer(id).fav;
        s.setFav(id, on); Devices.stateChanged(this);
        if (Identity.get(this).stealth()) NetEngine.get(this).kick();
        Ui.toast(this, L.t(on ? "Zu Favoriten hinzugefügt" : "Aus Favoriten entfernt"));
        Bus.post(); changed();
    }
    /**
     * If the chat request is locked, opening the chat replaces the wave. Otherwise the chosen
     * action goes out through BleEngine, and the toast says it is queued when the peer is not live
     * and the net path is inactive or has no remote entry.
     */
    private void wave() {
        if (ChatReqs.locked(this, id)) {
            startActivity(new Intent(this, ChatActivity.class).putExtra("id", id));
            return;
        }
        Peer peer = Store.get(this).peer(id);
        Actions.pick(this, peer == null ? null : peer.displayName(), a -> {
            BleEngine ble = BleEngine.get(this);
            ble.sendAction(id, a.code);
            Ui.toast(this, !ble.isLive(id) && (!NetEngine.get(this).active() || NetEngine.get(this).remote(id) == null)
                ? L.t("Wird zugestellt, sobald ihr erreichbar seid") : a.emoji + " gesendet");
        });
    }
    /**
     * Views assigned in build() and updated in changed().
     */
    private TextView phishNote;
    private View tagsCard;
    private LinearLayout friendsCard;
    /** Meldedialog: Grund, optionale Notiz, optional die letzten Nachrichten als Beweis, danach optional blockieren. */
    private void reportDialog() {
        Peer peer = Store.get(this).peer(id);
        String[] reasons = {"Fake-Profil", L.t("Spam / Werbung"), L.t("Belästigung"), L.t("Wirkt minderjährig"), L.t("Rechtswidrige Inhalte"), L.t("Sonstiges") };
        // A one-element array, so the lambda can update the chosen index; -1 means none chosen
        // yet.
        int[] chosen = { -1 };
        LinearLayout box = Ui.column(this); box.setPadding(dp(22), dp(6), dp(22), 0);
        RadioGroup g = new RadioGroup(this);
        for (int i = 0; i < reasons.length; i++) {
            RadioButton rb = new RadioButton(this);
            // Radio ids are 1000 + index, and the listener subtracts 1000 again. For example, id
            // 1003 selects reasons[3].
            rb.setText(reasons[i]); rb.setTextColor(Ui.TEXT); rb.setId(1000 + i);
            rb.setButtonTintList(ColorStateList.valueOf(Ui.PETROL_LIGHT));
            g.addView(rb);
        }
        g.setOnCheckedChangeListener((gr, checkedId) -> chosen[0] = checkedId - 1000);
        box.addView(g);
        EditText note = Ui.field(this, L.t("Was ist passiert? (optional)"), 600);
        note.setMinLines(2); box.addView(note, Ui.margins(Ui.lp(-1,-2),0,dp(8),0,0));
        long[] cs = Store.get(this).chatStats(id);
        CheckBox proof = new CheckBox(this);
        proof.setText(L.t("Letzte Nachrichten als Beweis mitschicken"));
        proof.setTextColor(Ui.TEXT);
        proof.setButtonTintList(ColorStateList.valueOf(Ui.PETROL_LIGHT));
        proof.setChecked(false);
        // The evidence option appears only when the chat holds messages from either side.
        if (cs[0] + cs[1] > 0) box.addView(proof, Ui.margins(Ui.lp(-1,-2),0,dp(8),0,0));
        CheckBox blockToo = new CheckBox(this);
        blockToo.setText(L.t("Danach blockieren")); blockToo.setTextColor(Ui.TEXT);
        blockToo.setButtonTintList(ColorStateList.valueOf(Ui.PETROL_LIGHT));
        blockToo.setChecked(true); // Standard: nach dem Melden blockieren
        box.addView(blockToo);
        TextView warn = Ui.text(this, L.t("Nachrichten sind Ende-zu-Ende-verschlüsselt – nur wenn du den Haken setzt, schickt dein Handy die letzten ")
            + L.t("15 Nachrichten dieses Chats mit, damit wir die Meldung prüfen können. Fotos und Videos bleiben auf deinem Handy."), 12, Ui.TEXT3, Ui.REGULAR);
        warn.setLineSpacing(0, 1.15f);
        box.addView(warn, Ui.margins(Ui.lp(-1,-2),0,dp(6),0,0));
        ScrollView sc = new ScrollView(this); sc.addView(box);
        AlertDialog dlg = new AlertDialog.Builder(this)
            .setTitle("🚩 " + peer.displayName() + " melden")
            .setView(sc).setPositiveButton(L.t("Melden"), null)
            .setNegativeButton(L.t("Abbrechen"), null).show();
        // The click listener is replaced after show(), so a missing reason only shows a toast
        // while the dialog stays open.
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            if (chosen[0] < 0) { Ui.toast(this, L.t("Bitte einen Grund wählen")); return; }
            // Offline: Meldung per Mail statt über den Server
            if (!Identity.get(this).online()) { dlg.dismiss(); Ui.mailReport(this, id, peer.displayName()); return; }
            JSONArray evidence = null;
            if (proof.isChecked()) {
                evidence = new JSONArray();
                List<Msg> all = Store.get(this).messages(id);
                // Takes the last 15 messages; system messages in that range are skipped, not
                // replaced. For example, with 40 messages it reads indexes 25 to 39.
                for (int i = Math.max(0, all.size() - 15); i < all.size(); i++) {
                    Msg m = all.get(i); if (m.kind == Msg.KIND_SYSTEM) continue;
                    // Text messages send their text and other kinds send their preview; "o" marks
                    // outgoing messages.
                    try { evidence.put(new JSONObject().put("o", m.out ? 1 : 0)
                        .put("ts", m.ts).put("t", m.kind == Msg.KIND_TEXT ? m.text : m.preview())); }
                    catch (JSONException ignored) {}
                }
            }
            final JSONArray ev = evidence;
            // Inputs are read before dismiss() so the thread works with fixed values.
            final String rs = reasons[chosen[0]], nt = note.getText().toString().trim();
            final boolean alsoBlock = blockToo.isChecked();
            dlg.dismiss();
            new Thread(() -> {
                boolean ok;
                try { NetEngine.get(this).report(id, rs, nt, ev); ok = true; }
                catch (Exception e) { ok = false; }
                final boolean done = ok;
                runOnUiThread(() -> {
                    Ui.toast(this, done ? L.t("Danke! Wir prüfen die Meldung.") : L.t("Senden fehlgeschlagen – bitte später nochmal"));
                    // Blocking happens only after a successful send, using the same steps as
                    // confirmBlock, then the activity closes.
                    if (done && alsoBlock) {
                        Store.get(this).setBlocked(id, true); NetEngine.get(this).blocksChanged();
                        Devices.stateChanged(this);
                        Notif.cancel(this, id);
                        Bus.post(); finish();
                    }
                });
            }).start();
        });
    }

    /** Blockieren – der Dialog erklärt vorher, was passiert. */
    private void confirmBlock() {
        Peer peer = Store.get(this).peer(id);
        new AlertDialog.Builder(this)
            .setTitle(peer.displayName() + " blockieren?")
            .setMessage(L.t("Du siehst dieses Profil nicht mehr und bekommst keine Nachrichten mehr davon. ")
                + L.t("Aufheben kannst du das unter „Ich“.\n\nVerstößt das Profil gegen Regeln oder Gesetze? ")
                + L.t("Dann melde es uns zusätzlich – wir prüfen jede Meldung."))
            .setPositiveButton(L.t("Blockieren"), (d, which) -> {
                Store.get(this).setBlocked(id, true); NetEngine.get(this).blocksChanged();
                Devices.stateChanged(this);
                Notif.cancel(this, id);
                Bus.post(); finish(); })
            .setNeutralButton(L.t("Melden"), (d, which) -> reportDialog())
            .setNegativeButton(L.t("Abbrechen"), null).show();
    }
}
