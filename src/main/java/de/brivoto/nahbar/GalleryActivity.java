/*
 * Shows one album's photos full screen, one at a time, in a mode taken from the intent: the user's
 * own album, a received album, or an open album from a peer's profile. onCreate checks the extras,
 * load fills the item list and decides whether screenshots are blocked, build lays out the screen
 * once, and show renders the photo at pos. step moves pos from taps and swipes. Decoding runs on
 * Vault.IO, and a counter discards results that arrive after a newer photo was requested. Outside
 * the own mode, reaction chips and a quote button refer to the current item's ref.
 */
package de.brivoto.nahbar;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GalleryActivity extends Activity {

    /**
     * Values for EXTRA_MODE. load tests only MODE_OWN and MODE_OPEN, so any other non-null mode
     * takes the received-album path.
     */
    static final String EXTRA_MODE = "mode", MODE_OWN = "own", MODE_GOT = "got", MODE_OPEN = "open";
    static final String EXTRA_OWNER = "owner", EXTRA_A = "a", EXTRA_POS = "pos";

    /**
     * One reaction chip per label; react receives the same transformed text that the chip
     * displays.
     */
    private static final String[] REACTIONS = { "\uD83D\uDE0D Wundersch\u00F6n", "\uD83D\uDD25 Hei\u00DF",
            "\u2764\uFE0F Gef\u00E4llt mir sehr", "\uD83D\uDC4F Toll" };

    /**
     * Photos from the vault (own and received albums) carry file. Open-album photos carry number
     * and hash instead, and show uses file being null to choose the loader. ref is what reactions
     * and quotes point to; own photos never get one.
     */
    private static final class Item {
        String file, hash;
        int number;
        String ref;
    }

    private final List<Item> items = new ArrayList<>();
    private String mode, owner, albumId, albumName = "";
    /**
     * pos is the index into items. loadSeq grows by one per show call and tags each background
     * decode.
     */
    private int pos, loadSeq;
    private ImageView img;
    private TextView count, empty;

    private int dp(float v) { return Ui.dp(this, v); }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        mode = getIntent().getStringExtra(EXTRA_MODE);
        owner = getIntent().getStringExtra(EXTRA_OWNER);
        albumId = getIntent().getStringExtra(EXTRA_A);
        pos = getIntent().getIntExtra(EXTRA_POS, 0);
        String me = Identity.get(this).id;
        // Bad extras end the activity before any layout. The album id must be exactly 8 lowercase
        // hex digits.
        if (mode == null || albumId == null || !albumId.matches("[0-9a-f]{8}")) { finish(); return; }
        // In own mode the owner extra is ignored and replaced by the local identity, so the
        // 16-hex-digit check below applies to that id.
        if (MODE_OWN.equals(mode)) owner = me;
        if (owner == null || !owner.matches("[0-9a-f]{16}")) { finish(); return; }
        // Nicht offene Alben oder aktive Sperre: Bildschirmschutz an.
        if (load() || Lock.enabled(this)) getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
        // Runs after load because the title needs albumName and build adds the reaction row only
        // if items is non-empty at that moment.
        setContentView(build());
        show();
    }

    /** @return true, wenn das Album nicht offen ist und der Bildschirm geschützt werden soll. */
    private boolean load() {
        // Cleared first so a repeated call rebuilds the list rather than appending.
        items.clear();
        if (MODE_OWN.equals(mode)) {
            JSONObject album = Album.album(this, albumId);
            albumName = Album.name(album);
            JSONArray arr = Album.fotos(album);
            for (int i = 0; i < arr.length(); i++) {
                Item it = new Item();
                it.file = arr.optJSONObject(i).optString("f");
                // Entries whose vault file is missing are dropped, so the counter only counts
                // photos that can be loaded.
                if (Vault.exists(this, it.file)) items.add(it);
            }
            // An own album is screen-protected unless Album.open reports it as open.
            return !Album.open(album);
        }
        if (MODE_OPEN.equals(mode)) {
            Peer peer = Store.get(this).peer(owner);
            // An unknown peer passes null to Album.ofExt; if that yields no album, the name stays
            // empty and the list stays empty.
            JSONObject album = Album.ofExt(peer == null ? null : peer.ext, albumId);
            albumName = album != null ? album.optString("n") : "";
            JSONArray arr = album == null ? null : album.optJSONArray("ph");
            // A missing "ph" array leaves the list empty, and show then reports an empty album.
            for (int j = 0; arr != null && j < arr.length(); j++) {
                Item it = new Item();
                it.number = arr.optJSONObject(j).optInt("n");
                it.hash = arr.optJSONObject(j).optString("h");
                it.ref = Album.pidOpen(albumId, it.hash);
                items.add(it);
            }
            // Open albums are never screen-protected.
            return false;
        }
        JSONObject album = Album.got(this, owner, albumId);
        albumName = album != null ? album.optString("n") : "";
        // An invalid share still returns true, so the screen stays protected while show displays
        // the ended-share message for the empty list.
        if (!Album.gotValid(album)) return true;
        JSONArray ph = album.optJSONArray("u");
        for (int j = 0; ph != null && j < ph.length(); j++) {
            Msg m = Store.get(this).byUid(owner, ph.optString(j));
            // A uid becomes an item only if its message is from the album owner, is not marked
            // gone, and has a media file that still exists in the vault.
            if (Album.fromSender(m, owner) && m.gone == 0 && m.media != null && Vault.exists(this, m.media)) {
                Item it = new Item();
                it.file = m.media;
                it.ref = m.uid;
                items.add(it);
            }
        }
        // Received albums are always screen-protected.
        return true;
    }

    private View build() {
        LinearLayout root = Ui.column(this);
        root.setBackgroundColor(0xFF000000);
        LinearLayout top = Ui.row(this);
        top.setPadding(dp(8), dp(8), dp(16), dp(8));
        top.setGravity(Gravity.CENTER_VERTICAL);
        ImageView back = Ui.iconButton(this, R.drawable.ic_back, 0xFFFFFFFF, Color.TRANSPARENT, 44);
        back.setOnClickListener(v -> finish());
        top.addView(back);
        TextView title = Ui.text(this, (MODE_OPEN.equals(mode) ? "" : "\uD83D\uDD10 ") + albumName,
                17, 0xFFFFFFFF, Ui.BOLD);
        title.setSingleLine();
        title.setEllipsize(TextUtils.TruncateAt.END);
        top.addView(title, Ui.margins(Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1), dp(6), 0, dp(8), 0));
        count = Ui.text(this, "", 15, 0xCCFFFFFF, Ui.MEDIUM);
        top.addView(count);
        root.addView(top);

        // Foto + leere Meldung; Wischen/Tippen blättert.
        FrameLayout mid = new FrameLayout(this);
        img = new ImageView(this);
        img.setScaleType(ImageView.ScaleType.FIT_CENTER);
        mid.addView(img, new FrameLayout.LayoutParams(-1, -1));
        empty = Ui.text(this, "", 15, 0xCCFFFFFF, Ui.REGULAR);
        empty.setGravity(Gravity.CENTER);
        empty.setPadding(dp(32), 0, dp(32), 0);
        mid.addView(empty, new FrameLayout.LayoutParams(-1, -1));
        GestureDetector gd = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            // Returning true for the down event keeps the touch listener receiving the rest of the
            // gesture, so taps and flings are detected.
            @Override public boolean onDown(MotionEvent e) { return true; }
            @Override public boolean onSingleTapUp(MotionEvent e) {
                // A tap on the right half moves forward and the left half moves back. For example,
                // with an image 1000 px wide, a tap at x = 700 steps +1.
                step(e.getX() > img.getWidth() / 2f ? 1 : -1);
                return true;
            }
            @Override public boolean onFling(MotionEvent down, MotionEvent e, float vx, float vy) {
                // Mostly vertical flings are left unhandled. A leftward swipe (negative vx) moves
                // to the next photo.
                if (down == null || Math.abs(vx) < Math.abs(vy)) return false;
                step(vx < 0 ? 1 : -1);
                return true;
            }
        });
        mid.setOnTouchListener((v, ev) -> gd.onTouchEvent(ev));
        root.addView(mid, Ui.lp(-1, 0, 1));

        // Reaktionen + Zitieren (nicht bei eigenen Alben).
        if (!MODE_OWN.equals(mode) && !items.isEmpty()) {
            HorizontalScrollView hs = new HorizontalScrollView(this);
            hs.setHorizontalScrollBarEnabled(false);
            LinearLayout row = Ui.row(this);
            row.setPadding(dp(12), dp(8), dp(12), dp(4));
            for (String r : REACTIONS) {
                TextView chip = Ui.chip(this, L.t(r), false);
                chip.setOnClickListener(v -> react(L.t(r)));
                row.addView(chip, Ui.margins(Ui.lp(-2, -2), 0, 0, dp(8), 0));
            }
            hs.addView(row);
            root.addView(hs);
            TextView quote = Ui.button(this, "\uD83D\uDCAC " + L.t("Zitieren"), 1);
            quote.setOnClickListener(v -> quote());
            root.addView(quote, Ui.margins(Ui.lp(-1, -2), dp(16), dp(6), dp(16), dp(12)));
        }
        // Hinweis bei offenen Alben.
        if (MODE_OPEN.equals(mode)) {
            TextView open = Ui.text(this,
                    L.t("Offenes Album: alle, die das Profil sehen, sehen diese Fotos."),
                    12, 0x99FFFFFF, Ui.REGULAR);
            open.setPadding(dp(16), 0, dp(16), dp(10));
            root.addView(open);
        }
        Ui.edgeToEdge(this, root);
        return root;
    }

    private void step(int dir) {
        int np = pos + dir;
        // No wrap-around: at the first or last photo a step past the edge is ignored.
        if (np < 0 || np >= items.size()) return;
        pos = np;
        show();
    }

    private void show() {
        if (items.isEmpty()) {
            count.setText("");
            img.setImageBitmap(null);
            empty.setText(L.t(MODE_GOT.equals(mode)
                    ? "Die Freigabe ist beendet" : "Das Album ist leer"));
            empty.setVisibility(View.VISIBLE);
            return;
        }
        empty.setVisibility(View.GONE);
        // The intent position may be out of range, so it is clamped. For example, pos 7 with 3
        // items shows index 2 as "3 / 3".
        pos = Math.max(0, Math.min(items.size() - 1, pos));
        count.setText((pos + 1) + " / " + items.size());
        Item it = items.get(pos);
        final int seq = ++loadSeq;
        img.setImageBitmap(null);
        // Decode size is the longer screen side, capped at 2048. A 1080×2400 screen gives 2048 and
        // a 720×1280 screen gives 1280.
        int target = Math.max(getResources().getDisplayMetrics().widthPixels,
                getResources().getDisplayMetrics().heightPixels);
        Vault.IO.execute(() -> {
            Bitmap bmp = null;
            try {
                byte[] jpg = it.file != null ? Vault.load(this, it.file)
                        : Album.loadOpen(this, owner, albumId, it.number, it.hash);
                // Any load or decode exception leaves bmp null, which the UI step turns into the
                // load-error message.
                if (jpg != null) bmp = Vault.decode(jpg, Math.min(target, 2048));
            } catch (Exception ignored) {
            }
            final Bitmap result = bmp;
            runOnUiThread(() -> {
                // Results for an older request, or arriving while the activity finishes, are
                // discarded so they cannot overwrite the current photo.
                if (seq != loadSeq || isFinishing()) return;
                img.setImageBitmap(result);
                if (result == null) {
                    empty.setText(L.t("Das Foto konnte nicht geladen werden"));
                    empty.setVisibility(View.VISIBLE);
                }
            });
        });
        // Empfangene Fotos als angesehen melden.
        if (MODE_GOT.equals(mode) && it.ref != null) Album.viewed(this, owner, albumId, it.ref);
    }

    private String excerpt() {
        // Short text for quotes, e.g. album "Urlaub" at index 2 of 5 gives the frame emoji
        // followed by "Urlaub 3/5".
        return "\uD83D\uDDBC\uFE0F " + albumName + " " + (pos + 1) + "/" + items.size();
    }

    private void react(String r) {
        if (items.isEmpty()) return;
        Item it = items.get(pos);
        // Items without a ref (own photos) cannot be reacted to or quoted, so nothing is sent.
        if (it.ref == null) return;
        // The album owner is both recipient and quoted author, and the reference is the current
        // item's ref.
        BleEngine.get(this).sendQuote(owner, r, it.ref, owner, excerpt());
        Ui.toast(this, L.t("Gesendet"));
    }

    private void quote() {
        if (items.isEmpty()) return;
        Item it = items.get(pos);
        if (it.ref == null) return;
        // Opens the chat with the owner and passes the quote reference, author and excerpt as
        // extras instead of sending anything here.
        startActivity(new Intent(this, ChatActivity.class)
                .putExtra("id", owner)
                .putExtra("qref", it.ref)
                .putExtra("qauthor", owner)
                .putExtra("qtext", excerpt()));
    }
}
