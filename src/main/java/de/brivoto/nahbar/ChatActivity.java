/*
 * Runs the chat screen for one person or one group: onCreate builds every view in code, and
 * changed() rebuilds the header, banners, lock panel and the whole message list from Store. While
 * the screen is resumed it records itself in openPeer, clears unread counts and the notification,
 * listens on the Bus and keeps a main-thread timer (sweep/arm) that purges expired and opened
 * secret media. Input from the composer, pickers and dialogs goes to BleEngine or feature helpers
 * such as Swaps, Album, Files, Groups and IbGame, and heavy media work runs on Vault.IO with
 * toasts posted back to the UI thread. Reply state lives either in replyTo or in the
 * qref/qauthor/qtext triple. The fields secretFlags, secretTtl and swapMsg carry choices made
 * before a picker opens over to onActivityResult, which reads them.
 */
package de.brivoto.nahbar;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Der Chat mit einer Person oder einer Gruppe. Extra "id" = Peer-Id oder Gruppenschlüssel
 * ("g"+Id); dazu optional "draft" (Text vorbelegen), "qref"/"qauthor"/"qtext" (Zitat eines
 * Albumfotos) und "wifi" (WLAN-Text zum Teilen). Alle Arbeit machen die Fachklassen.
 */
public class ChatActivity extends Activity implements Bus.L {

    /** Id bzw. Gruppenschlüssel des sichtbaren Chats, sonst null. */
    static volatile String openPeer;

    /** Rückruf der Personenauswahl: die gewählten Peer-Ids. */
    interface People { void on(List<String> ids); }

    /**
     * Each code must stay distinct, because onActivityResult and onRequestPermissionsResult tell
     * results apart only by these values. REQ_MIC is used for the permission request, not for an
     * activity result.
     */
    private static final int REQ_MEDIA = 51, REQ_SECRET = 52, REQ_FILE = 53, REQ_SAVE = 54,
            REQ_SWAP = 55, REQ_SWAP_OK = 56, REQ_MIC = 57;
    /**
     * Eisbrecher-Antworten reisen mit Frage und Marker in einer Nachricht (380 Bytes); mehr als
     * etwa 150 Bytes Antwort zerreißen den Marker.
     */
    private static final int IB_MAX = 150;

    /**
     * Peer id, or a group key when Group.isKey accepts it. It is read once in onCreate and stays
     * fixed for the activity's lifetime.
     */
    private String id;
    private boolean group;
    private Store store;
    /**
     * Own identity id. who() uses it to label own messages as "Du", and the admin checks in menu()
     * and members() test it.
     */
    private String me;
    private AvatarView avatar;
    private TextView title, sub;
    /**
     * banners and box are emptied and refilled on every changed(). lockBox replaces the composer
     * while the chat is locked, and replyBar stays hidden until showReply().
     */
    private LinearLayout banners, box, composer, lockBox, replyBar;
    private ScrollView sv;
    private EditText input;
    private ImageView send, mic;
    /** Antwort-Ziel oder zitiertes Albumfoto (qref/qauthor/qtext), höchstens eins davon. */
    private Msg replyTo;
    private String qref, qauthor, qtext;
    /** Auswahl für das nächste Einmal-/Timer-Medium bzw. das Tauschangebot, das angenommen wird. */
    private int secretFlags, secretTtl;
    private Msg swapMsg;
    /**
     * Filled lazily by ideas(). A null openers means no suggestions have been requested yet, which
     * keeps a redraw from starting a second background lookup.
     */
    private List<String> openers, ice;
    /**
     * Message count at the last jump to the bottom. -1 never equals a real count, so the first
     * draw after resume always scrolls to the end.
     */
    private int shown = -1;
    /**
     * Bound to the main looper, so sweep() runs on the UI thread like changed() and the click
     * handlers.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single stored Runnable, so removeCallbacks in arm() and onPause can cancel exactly the
     * post made earlier. A new lambda on each call would not match it.
     */
    private final Runnable sweeper = this::sweep;

    private int dp(float v) { return Ui.dp(this, v); }

    /**
     * Reads the intent, then builds the layout from top to bottom: header, banners, scrolling
     * history, reply bar, composer and lock box. Texts and the list are filled later by changed()
     * from onResume.
     */
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        id = getIntent().getStringExtra("id");
        // finish() only schedules the close, so the return keeps the rest of onCreate from running
        // with a null id.
        if (id == null) { finish(); return; }
        group = Group.isKey(id);
        store = Store.get(this);
        me = Identity.get(this).id;
        LinearLayout page = Ui.column(this);
        page.setBackgroundColor(Ui.BG);

        // ---- Kopfzeile: Foto und Name (→ Profil bzw. Mitglieder), ⋯ ----
        LinearLayout top = Ui.row(this);
        top.setPadding(dp(6), dp(6), dp(6), dp(6));
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setBackgroundColor(Ui.SURFACE);
        ImageView back = Ui.iconButton(this, R.drawable.ic_back, Ui.TEXT, 0, 44);
        back.setOnClickListener(v -> finish());
        top.addView(back);
        LinearLayout head = Ui.row(this);
        head.setGravity(Gravity.CENTER_VERTICAL);
        avatar = new AvatarView(this);
        head.addView(avatar, new LinearLayout.LayoutParams(dp(40), dp(40)));
        LinearLayout titles = Ui.column(this);
        title = Ui.text(this, "", 17, Ui.TEXT, Ui.BOLD);
        title.setSingleLine();
        title.setEllipsize(TextUtils.TruncateAt.END);
        titles.addView(title);
        sub = Ui.text(this, "", 12.5f, Ui.TEXT2, Ui.REGULAR);
        sub.setSingleLine();
        sub.setEllipsize(TextUtils.TruncateAt.END);
        titles.addView(sub);
        // Margins are added to the triple Ui.lp(0, -2, 1), the same one used for the input and the
        // reply text. Here the title column shares its row with the fixed-size avatar, back and ⋯
        // buttons, and long names are cut off with an ellipsis.
        head.addView(titles, Ui.margins(Ui.lp(0, -2, 1), dp(10), 0, 0, 0));
        // A group header opens the member list; a person header opens that person's profile.
        head.setOnClickListener(v -> {
            if (group) members();
            else startActivity(new Intent(this, ProfileActivity.class).putExtra("id", id));
        });
        top.addView(head, Ui.lp(0, -2, 1));
        ImageView more = Ui.iconButton(this, R.drawable.ic_more, Ui.TEXT, 0, 44);
        more.setContentDescription("⋯");
        more.setOnClickListener(v -> menu());
        top.addView(more);
        page.addView(top);

        // ---- Hinweise (Live-Standort, Spam, Einladungen …) und Verlauf ----
        banners = Ui.column(this);
        page.addView(banners);
        sv = new ScrollView(this);
        box = Ui.column(this);
        box.setPadding(dp(12), dp(6), dp(12), dp(12));
        sv.addView(box);
        // The history takes the height left between the header and banners above and the input
        // area below.
        page.addView(sv, Ui.lp(-1, 0, 1));

        // ---- Eingabe ----
        replyBar = Ui.row(this);
        replyBar.setGravity(Gravity.CENTER_VERTICAL);
        replyBar.setPadding(dp(14), dp(6), dp(8), dp(2));
        replyBar.setBackgroundColor(Ui.SURFACE);
        replyBar.setVisibility(View.GONE);
        page.addView(replyBar);
        composer = Ui.row(this);
        composer.setGravity(Gravity.CENTER_VERTICAL);
        composer.setPadding(dp(6), dp(6), dp(8), dp(8));
        composer.setBackgroundColor(Ui.SURFACE);
        TextView plus = Ui.text(this, "＋", 26, Ui.PETROL_LIGHT, Ui.REGULAR);
        plus.setPadding(dp(8), 0, dp(6), 0);
        plus.setOnClickListener(v -> attach());
        composer.addView(plus);
        ImageView stick = Ui.iconButton(this, R.drawable.ic_sticker, Ui.TEXT2, 0, 40);
        stick.setContentDescription(L.t("Sticker"));
        stick.setOnClickListener(v -> stickers());
        composer.addView(stick);
        // The message field. Its content decides whether send or mic is visible, and send() reads
        // it.
        input = Ui.field(this, L.t("Nachricht …"), 2000);
        Ui.incognito(input);
        input.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                | android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        input.setMaxLines(5);
        composer.addView(input, Ui.margins(Ui.lp(0, -2, 1), dp(4), 0, dp(6), 0));
        mic = Ui.iconButton(this, R.drawable.ic_mic, Ui.TEXT, Ui.SURFACE2, 44);
        mic.setContentDescription(L.t("Sprachnachricht"));
        mic.setOnClickListener(v -> voice());
        composer.addView(mic);
        send = Ui.iconButton(this, R.drawable.ic_send, 0xFFFFFFFF, Ui.PETROL, 44);
        send.setContentDescription(L.t("Senden"));
        send.setOnClickListener(v -> send());
        // Send starts hidden because the field starts empty. The watcher below then swaps send and
        // mic. A draft set later in onCreate also fires the watcher, so a prefilled chat shows
        // send at once.
        send.setVisibility(View.GONE);
        composer.addView(send);
        // Leeres Feld: Mikrofon, sonst Senden.
        input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int c, int d) {}
            @Override public void onTextChanged(CharSequence s, int a, int c, int d) {}
            @Override public void afterTextChanged(Editable s) {
                // Whitespace-only text counts as empty, which matches send() trimming the text.
                // The send button therefore never shows for input that send() would drop.
                boolean empty = s.toString().trim().isEmpty();
                send.setVisibility(empty ? View.GONE : View.VISIBLE);
                mic.setVisibility(empty ? View.VISIBLE : View.GONE);
            }
        });
        page.addView(composer);
        lockBox = Ui.column(this);
        lockBox.setPadding(dp(14), dp(10), dp(14), dp(12));
        lockBox.setBackgroundColor(Ui.SURFACE);
        page.addView(lockBox);

        Ui.edgeToEdge(this, page);
        setContentView(page);

        // A prefilled draft puts the cursor at its end so typing continues after it.
        String draft = getIntent().getStringExtra("draft");
        if (draft != null) { input.setText(draft); input.setSelection(input.length()); }
        qref = getIntent().getStringExtra("qref");
        qauthor = getIntent().getStringExtra("qauthor");
        qtext = getIntent().getStringExtra("qtext");
        // A photo quote needs both qref and qauthor. Otherwise qref is cleared, so send() falls
        // back to a normal message. A missing qtext is allowed, because showReply() shows null
        // text as empty.
        if (qref != null && qauthor != null)
            showReply(who(qauthor), qtext, Album.quoteBitmap(this, id, qref, qauthor));
        else qref = null;
        String wifi = getIntent().getStringExtra("wifi");
        // The bundle b is null only on a fresh start. When the activity is recreated, for example
        // after rotation, the WLAN dialog is not offered again.
        if (wifi != null && b == null) WifiShare.sendDialog(this, id, wifi);
    }

    /**
     * The order matters. The chat is marked open and unread state and the notification are cleared
     * before the redraw. shown is reset so the list lands at the end, and sweep() purges expired
     * items before changed() draws them.
     */
    @Override protected void onResume() {
        super.onResume();
        openPeer = id;
        if (group) store.clearGroupUnread(store.groupOf(id));
        else store.clearUnread(id);
        Notif.cancel(this, id);
        Bus.add(this);
        shown = -1;
        sweep();
        changed();
    }

    /**
     * Undoes onResume: the chat no longer counts as open, Bus updates stop, voice playback stops,
     * and no purge timer fires while the screen is hidden.
     */
    @Override protected void onPause() {
        super.onPause();
        openPeer = null;
        Bus.remove(this);
        Voice.stop(this);
        handler.removeCallbacks(sweeper);
    }

    /** Abgelaufenes und Geöffnetes vernichten und zum nächsten Ablauf wieder nachsehen. */
    private void sweep() {
        // A purge that removed something is announced on the Bus. Either way, arm() then sets the
        // next wake-up.
        if (store.purgeSecrets()) Bus.post();
        arm();
    }

    /**
     * Cancels any pending sweep and schedules the next one for the store's next expiry. A value of
     * 0 or less means nothing is pending. Example: an expiry 10,000 ms from now runs sweep after
     * 10,300 ms, and one already past runs it after 300 ms, so the sweep always comes a little
     * after the expiry moment.
     */
    private void arm() {
        handler.removeCallbacks(sweeper);
        long next = store.nextExpiry();
        if (next > 0) handler.postDelayed(sweeper, Math.max(0, next - System.currentTimeMillis()) + 300);
    }

    /**
     * Full redraw for each Bus notification and after local actions. Everything shown is rebuilt
     * from Store, so no view state other than the input, the reply bar and shown survives.
     */
    @Override public void changed() {
        // Neue Nachrichten mit Ablaufzeit: Wecker neu stellen (vernichtet wird nur in sweep).
        arm();
        Group g = store.groupOf(id);
        // p stays null in group chats, and every later use of p checks group or null first.
        Peer p = group ? null : store.peer(id);
        String name = group ? (g == null ? L.t("Gruppe") : g.name) : p == null ? L.t("Unbekannt") : p.title();
        // The live flag is only asked of BleEngine for person chats. Groups always pass false.
        avatar.set(p == null ? null : p.bitmap(), id, name, !group && BleEngine.get(this).isLive(id));
        title.setText(group ? "👥 " + name : name);
        // Ui.presence returns an array whose first element is the status line, or null. The status
        // line then goes into sub below.
        Object[] pr = group ? null : Ui.presence(this, id);
        sub.setText(group ? (g == null ? "" : g.membersLine(store, me)) : pr == null ? "" : (String) pr[0]);
        // An empty subtitle is removed from the layout instead of leaving a blank second line
        // under the name.
        sub.setVisibility(sub.length() == 0 ? View.GONE : View.VISIBLE);

        banners(g);
        boolean locked = !group && ChatReqs.locked(this, id);
        // The composer shows only if the chat is not locked and, for groups, the group is known
        // and active. Invited, joining or left groups get no input.
        composer.setVisibility(!locked && (!group || g != null && g.active()) ? View.VISIBLE : View.GONE);
        // When the composer is hidden, a pending reply or photo quote is dropped so it cannot be
        // sent later once input reappears.
        if (composer.getVisibility() != View.VISIBLE) clearReply();
        lockBox.removeAllViews();
        lockBox.setVisibility(locked ? View.VISIBLE : View.GONE);
        if (locked) lockPanel(p.displayName());

        box.removeAllViews();
        List<Msg> ms = store.messages(id);
        // Album cards exist only in person chats. The map is keyed by message uid, so several
        // photo messages of one share all lead to the same card.
        Map<String, Album.Card> cards = group ? new HashMap<>() : Album.cards(this, id);
        // Tracks cards already placed. Each share appears once, at the position of its first
        // message in the list.
        Set<Album.Card> seen = new HashSet<>();
        for (Msg m : ms) {
            Album.Card c = cards.get(m.uid);
            // Fotos einer Albumfreigabe erscheinen als eine Karte; die alte Textzeile dazu nicht.
            if (c != null) { if (seen.add(c)) box.addView(albumCard(c), gap(8)); continue; }
            if (Album.legacyLine(this, m)) continue;
            if (m.kind == Msg.KIND_SYSTEM) {
                TextView t = Ui.text(this, m.text, 12.5f, Ui.TEXT3, Ui.REGULAR);
                t.setGravity(Gravity.CENTER);
                box.addView(t, gap(10));
                continue;
            }
            box.addView(row(m, g), gap(6));
        }
        // Opening ideas appear only in an empty person chat that is not locked.
        if (ms.isEmpty() && !group && !locked) box.addView(ideas(), gap(16));
        // Nur bei neuen Zeilen nach unten; sonst bleibt die Leseposition.
        if (ms.size() != shown) { shown = ms.size(); Ui.scrollEnd(sv); }
    }

    /**
     * Layout for list rows and stacked items: full width, natural height, with a top margin of the
     * given dp.
     */
    private LinearLayout.LayoutParams gap(int top) {
        return Ui.margins(Ui.lp(-1, -2), 0, dp(top), 0, 0);
    }

    // ---- Hinweise über dem Verlauf ----

    private void banners(Group g) {
        banners.removeAllViews();
        if (group) {
            if (g == null) return;
            // The explicit Runnable casts are needed because the buttons travel through Object
            // varargs, and a lambda needs a functional target type.
            if (g.state == Group.INVITED)
                banner("📨 " + L.t("Du bist in diese Gruppe eingeladen"), null,
                        L.t("Annehmen"), (Runnable) () -> Groups.accept(this, g),
                        L.t("Ablehnen"), (Runnable) () -> Groups.decline(this, g));
            else if (g.state == Group.JOINING)
                banner("⏳ " + L.t("Angenommen – gleich bist du dabei"), null);
            else if (!g.active())
                banner(L.t("Du bist nicht mehr in dieser Gruppe"), null,
                        L.t("Gruppe löschen"), (Runnable) this::deleteGroup);
            return;
        }
        // Geteilter Live-Standort: „oben im Chat antippen“ öffnet die Karte.
        JSONObject loc = Safety.in(this, id);
        if (loc != null) banner("📍 " + L.t("Live-Standort bis ") + Safety.hm(loc.optLong("until"))
                + " – " + L.t("antippen für die Karte"), () -> {
            // Coordinates are read from the captured JSON when tapped, not refreshed from Safety.
            double lat = loc.optDouble("lat"), lon = loc.optDouble("lon");
            try {
                // The geo URI asks the map app to drop a pin labelled with the chat title, which
                // is URI-encoded. Any failure to start an app, including none installed, ends in
                // the toast.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + lat + "," + lon
                        + "?q=" + lat + "," + lon + "(" + Uri.encode(title.getText().toString()) + ")")));
            } catch (Exception e) { Ui.toast(this, L.t("Keine Karten-App gefunden")); }
        });
        String why = LinkSpam.flagged(this, id);
        // Blocking also closes the chat. Dismissing redraws so the banner disappears.
        if (why != null) banner("⚠️ " + why, null,
                L.t("Blockieren"), (Runnable) () -> { Links.block(this, id); finish(); },
                L.t("Ist in Ordnung"), (Runnable) () -> { LinkSpam.dismiss(this, id); changed(); });
        JSONObject inv = Games.pendingInvite(this, id);
        // The game name falls back from "n" to "a", and the symbol defaults to 🎮.
        if (inv != null) banner(inv.optString("sym", "🎮") + " " + L.t("Einladung zu „{n}“ – antippen")
                .replace("{n}", inv.optString("n", inv.optString("a"))), () -> Games.askInvite(this, inv));
        // One banner for each pending album-view request. Tapping it opens the decision dialog for
        // that album.
        for (String a : Album.pendingRequests(this, id))
            banner("🔐 " + L.t("Möchte dein Album „{a}“ ansehen – antippen").replace("{a}",
                    Album.name(Album.album(this, a))), () -> Album.decideDialog(this, id, a));
    }

    /** Hinweiszeile; tap (oder null) für die ganze Zeile, danach Paare aus Knopftext und Runnable. */
    private void banner(String text, Runnable tap, Object... buttons) {
        LinearLayout b = Ui.column(this);
        b.setPadding(dp(14), dp(10), dp(14), dp(10));
        b.setBackground(Ui.ripple(Ui.rounded(Ui.SURFACE2, dp(12))));
        TextView t = Ui.text(this, text, 13.5f, Ui.TEXT, Ui.MEDIUM);
        b.addView(t);
        if (tap != null) b.setOnClickListener(v -> tap.run());
        if (buttons.length > 0) b.addView(buttons(buttons), gap(8));
        banners.addView(b, Ui.margins(Ui.lp(-1, -2), dp(10), dp(8), dp(10), 0));
    }

    /**
     * Steps through pairs two at a time; the bound i + 1 < length drops an unpaired last element.
     * Example: four arguments give buttons at i = 0 and i = 2. The first button uses style 0 and
     * later ones style 1, with an 8 dp gap.
     */
    private LinearLayout buttons(Object... pairs) {
        LinearLayout r = Ui.row(this);
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            Runnable run = (Runnable) pairs[i + 1];
            TextView bt = Ui.button(this, (String) pairs[i], i == 0 ? 0 : 1);
            bt.setTextSize(13.5f);
            bt.setPadding(dp(14), dp(7), dp(14), dp(7));
            bt.setOnClickListener(v -> run.run());
            r.addView(bt, Ui.margins(Ui.lp(-2, -2), i == 0 ? 0 : dp(8), 0, 0, 0));
        }
        return r;
    }

    /** Gesperrter Chat (nur Verifizierte): statt der Eingabe die Chat-Anfrage. */
    private void lockPanel(String name) {
        boolean pending = ChatReqs.pending(this, id);
        TextView t = Ui.text(this, pending
                ? "⏳ " + L.t("Chat-Anfrage gesendet – {n} entscheidet, ob ihr schreibt.").replace("{n}", name)
                : "🔒 " + L.t("{n} schreibt nur mit verifizierten Leuten. Schick eine kurze Chat-Anfrage:").replace("{n}", name),
                13.5f, Ui.TEXT2, Ui.REGULAR);
        lockBox.addView(t);
        if (pending) return;
        EditText f = Ui.field(this, L.t("Hallo! …"), 300);
        lockBox.addView(f, gap(8));
        TextView go = Ui.button(this, L.t("Anfrage senden"), 0);
        go.setOnClickListener(v -> {
            if (f.getText().toString().trim().isEmpty()) return;
            ChatReqs.request(this, id, f.getText().toString());
            changed();
        });
        lockBox.addView(go, gap(8));
    }

    // ---- Nachrichten ----

    private View row(Msg m, Group g) {
        LinearLayout b = Ui.column(this);
        b.setPadding(dp(12), dp(8), dp(12), dp(7));
        // Live stickers stand alone without a bubble. A sticker that is gone shows a text notice
        // instead, which gets the usual bubble.
        boolean plain = m.kind == Msg.KIND_STICKER && m.gone == 0;
        if (!plain) b.setBackground(Ui.rounded(m.out ? Ui.PETROL : Ui.SURFACE2, dp(16)));
        int fg = m.out ? 0xFFFFFFFF : Ui.TEXT;
        // Sender names appear only on incoming group messages that carry a sender.
        if (g != null && !m.out && m.sender != null)
            b.addView(Ui.text(this, g.nameOf(store, m.sender), 12.5f, Ui.PETROL_LIGHT, Ui.BOLD));
        if (m.replyText != null) b.addView(quote(m, fg), Ui.margins(Ui.lp(-1, -2), 0, dp(2), 0, dp(4)));
        content(b, m, fg);
        String meta = Ui.clock(m.ts);
        // The expiry clock is prefixed only while the message still exists and has both a ttl and
        // an expiry set.
        if (m.ttl > 0 && m.gone == 0 && m.expires > 0) meta = "⏱ " + Ui.clock(m.expires) + "  " + meta;
        // Own messages show ◷ while pending, ⚠ on failure and ✓ for any other state.
        if (m.out) meta += m.state == Msg.PENDING ? "  ◷" : m.state == Msg.FAILED ? "  ⚠" : "  ✓";
        TextView t = Ui.text(this, meta, 11, m.out ? 0xB3FFFFFF : Ui.TEXT3, Ui.REGULAR);
        // Without a coloured bubble, the translucent white used on own messages would not stand
        // out, so plain stickers use the normal secondary colour.
        if (plain) t.setTextColor(Ui.TEXT3);
        t.setGravity(Gravity.END);
        b.addView(t, Ui.lp(-1, -2));
        View.OnLongClickListener lc = v -> { msgMenu(m); return true; };
        b.setOnLongClickListener(lc);
        // Clickable direct children, such as images or link text, would take the long press
        // themselves, so they get the same menu listener. Views nested deeper inside a child are
        // not covered.
        for (int i = 0; i < b.getChildCount(); i++) if (b.getChildAt(i).isClickable()) b.getChildAt(i).setOnLongClickListener(lc);

        LinearLayout wrap = Ui.row(this);
        wrap.setGravity(m.out ? Gravity.END : Gravity.START);
        LinearLayout.LayoutParams lp = Ui.lp(-2, -2);
        // A 48 dp margin on the opposite side keeps bubbles from spanning the full width and makes
        // the direction visible.
        lp.setMargins(m.out ? dp(48) : 0, 0, m.out ? 0 : dp(48), 0);
        b.setMinimumWidth(dp(90));
        wrap.addView(b, lp);
        return wrap;
    }

    /** Zitat über einer Antwort, mit Vorschaubild, wenn es ein Albumfoto ist. */
    private View quote(Msg m, int fg) {
        LinearLayout q = Ui.row(this);
        q.setPadding(dp(8), dp(5), dp(8), dp(5));
        q.setBackground(Ui.rounded(Ui.alpha(0xFF000000, 0x33), dp(8)));
        Bitmap bm = Album.quoteBitmap(this, m.peer, m.replyRef, m.replyAuthor);
        if (bm != null) {
            ImageView iv = new ImageView(this);
            iv.setImageBitmap(bm);
            q.addView(iv, Ui.margins(new LinearLayout.LayoutParams(dp(44), dp(44)), 0, 0, dp(8), 0));
        }
        q.addView(Ui.text(this, (m.replyAuthor == null ? "" : who(m.replyAuthor) + "\n") + m.replyText,
                12.5f, Ui.alpha(fg, 0xCC), Ui.REGULAR));
        return q;
    }

    /**
     * Fills the bubble body by message kind. Vanished messages are handled first: gone == 1 is a
     * once-view that was delivered or opened, and any other non-zero value means it expired.
     */
    private void content(LinearLayout b, Msg m, int fg) {
        if (m.gone != 0) {
            b.addView(Ui.text(this, m.gone == 1 ? "🔥 " + L.t(m.out ? "Zugestellt – nicht mehr da" : "Geöffnet – nicht mehr da")
                    : "⏱ " + L.t("Abgelaufen – nicht mehr da"), 14, Ui.alpha(fg, 0xB3), Ui.REGULAR));
            return;
        }
        switch (m.kind) {
            case Msg.KIND_IMAGE:
            case Msg.KIND_VIDEO: {
                // Once-view media and media without a file show as text only. The "tap to view"
                // hint appears only on incoming once-view media that still has a file, and only
                // incoming items react to taps.
                if (m.once() || m.media == null) {
                    TextView t = Ui.text(this, m.preview() + (m.once() && !m.out && m.media != null
                            ? "\n" + L.t("Antippen zum Ansehen – danach ist es weg") : ""), 15, fg, Ui.MEDIUM);
                    if (!m.out) t.setOnClickListener(v -> openMedia(m));
                    b.addView(t);
                    return;
                }
                ImageView iv = new ImageView(this);
                iv.setAdjustViewBounds(true);
                iv.setMaxWidth(dp(220));
                iv.setMaxHeight(dp(260));
                iv.setMinimumWidth(dp(120));
                iv.setMinimumHeight(dp(90));
                // The thumbnail may arrive later from a background decode, which is why minimum
                // sizes keep the empty image visible meanwhile.
                thumb(iv, m.media);
                iv.setOnClickListener(v -> openMedia(m));
                b.addView(iv);
                if (m.kind == Msg.KIND_VIDEO) b.addView(Ui.text(this, "▶ " + m.text, 13, fg, Ui.MEDIUM));
                return;
            }
            case Msg.KIND_AUDIO: {
                TextView t = Ui.text(this, (Voice.isPlaying(m) ? "⏸  " : "▶  ") + "🎤 " + m.text, 15, fg, Ui.MEDIUM);
                t.setOnClickListener(v -> Voice.toggle(this, m));
                b.addView(t);
                return;
            }
            case Msg.KIND_FILE: {
                TextView t = Ui.text(this, Files.icon(Files.name(m)) + " " + Files.name(m) + "\n"
                        + Files.size(Files.bytes(m)), 14.5f, fg, Ui.MEDIUM);
                // For incoming files the sender's name is passed to Files.open, and null for own
                // files. REQ_SAVE routes a later save-location result back to Files.saveTo.
                t.setOnClickListener(v -> Files.open(this, m, m.out ? null : who(m.sender != null ? m.sender : m.peer), REQ_SAVE));
                b.addView(t);
                return;
            }
            case Msg.KIND_STICKER: {
                Bitmap bm = Stickers.bitmap(this, m.text);
                // If no bitmap exists for the sticker id, its text preview is shown instead.
                if (bm == null) { b.addView(Ui.text(this, Stickers.preview(m.text), 15, Ui.TEXT, Ui.REGULAR)); return; }
                ImageView iv = new ImageView(this);
                iv.setImageBitmap(bm);
                b.addView(iv, new LinearLayout.LayoutParams(dp(120), dp(120)));
                return;
            }
            case Msg.KIND_ACTION:
                b.addView(Ui.text(this, Actions.preview(m.text, m.out), 17, fg, Ui.MEDIUM));
                return;
            case Msg.KIND_GINVITE: {
                b.addView(Ui.text(this, m.preview(), 14.5f, fg, Ui.MEDIUM));
                // Invite buttons show only on incoming invites whose group the store knows.
                // Accepting also opens the group chat. An already active group opens on a tap of
                // the bubble.
                Group ig = store.group(Groups.inviteId(m.text));
                if (m.out || ig == null) return;
                if (ig.state == Group.INVITED)
                    b.addView(buttons(L.t("Annehmen"), (Runnable) () -> {
                        Groups.accept(this, ig);
                        startActivity(new Intent(this, ChatActivity.class).putExtra("id", ig.key()));
                    }, L.t("Ablehnen"), (Runnable) () -> Groups.decline(this, ig)), gap(6));
                else if (ig.active()) b.setOnClickListener(v ->
                        startActivity(new Intent(this, ChatActivity.class).putExtra("id", ig.key())));
                return;
            }
            case Msg.KIND_CHATREQ: {
                b.addView(Ui.text(this, "💬 " + L.t(m.out ? "Deine Chat-Anfrage" : "Chat-Anfrage") + "\n"
                        + ChatReqs.text(m), 14.5f, fg, Ui.REGULAR));
                // Incoming requests show accept/decline buttons only while OPEN. Any other state
                // shows as accepted or, otherwise, declined. Own requests show no state.
                int st = ChatReqs.state(this, m);
                if (!m.out && st == ChatReqs.OPEN)
                    b.addView(buttons(L.t("Annehmen"), (Runnable) () -> ChatReqs.accept(this, m),
                            L.t("Ablehnen"), (Runnable) () -> ChatReqs.decline(this, m)), gap(6));
                else if (!m.out)
                    b.addView(Ui.text(this, st == ChatReqs.ACCEPTED ? "✓ " + L.t("Angenommen") : L.t("Abgelehnt"),
                            12.5f, Ui.TEXT3, Ui.REGULAR));
                return;
            }
            case Msg.KIND_SWAP:
                swap(b, m, fg);
                return;
            case Msg.KIND_WIFI: {
                TextView t = Ui.text(this, WifiShare.card(m), 14.5f, fg, Ui.REGULAR);
                t.setOnClickListener(v -> WifiShare.open(this, m));
                b.addView(t);
                return;
            }
            default:
                // Icebreaker messages are recognised before plain text. canAnswer returns a
                // question index, or a negative value when this message cannot be answered here.
                if (IbGame.is(m)) {
                    TextView t = Ui.text(this, IbGame.render(this, m), 14.5f, fg, Ui.REGULAR);
                    int q = IbGame.canAnswer(this, m);
                    if (q >= 0) t.setOnClickListener(v -> ibAnswer(q));
                    b.addView(t);
                    return;
                }
                // Links are highlighted in white on own bubbles and light petrol on others. Tap
                // handling is added only when the text holds a link, and the sender is passed only
                // for incoming messages.
                TextView t = Ui.text(this, Links.decorate(m.text, m.text, m.out ? 0xFFFFFFFF : Ui.PETROL_LIGHT),
                        15, fg, Ui.REGULAR);
                if (!Links.find(m.text).isEmpty()) t.setOnClickListener(v -> Links.openFromText(this, m.text,
                        m.out ? null : m.sender != null ? m.sender : m.peer));
                b.addView(t);
        }
    }

    /** Fototausch: erst Pixelbilder, getauscht wird erst, wenn beide zugestimmt haben. */
    private void swap(LinearLayout b, Msg m, int fg) {
        // st indexes the states array directly, so the Swaps state values must cover 0 to 4 in the
        // array's order.
        int st = Swaps.state(this, m);
        Bitmap pix = Swaps.preview(this, m);
        // The pixelated preview disappears once the swap is DONE.
        if (pix != null && st != Swaps.DONE) {
            ImageView iv = new ImageView(this);
            iv.setImageBitmap(pix);
            b.addView(iv, new LinearLayout.LayoutParams(dp(120), dp(120)));
        }
        String[] states = {L.t("wartet auf Antwort"), L.t("getauscht"), L.t("abgelehnt"),
                L.t("zurückgezogen"), L.t("Vorschau liegt bereit")};
        // Zeile und Knöpfe so breit, wie sie brauchen: sonst gibt das 120-dp-Bild die Breite vor.
        b.addView(Ui.text(this, L.t(m.out ? "🔄 Dein Tauschangebot" : "🔄 Fototausch") + " · " + states[st]
                + (Swaps.legacy(this, m) ? " · " + L.t("ohne Vorschau") : ""), 14.5f, fg, Ui.MEDIUM), Ui.lp(-2, -2));
        LinearLayout.LayoutParams at = Ui.margins(Ui.lp(-2, -2), 0, dp(6), 0, 0);
        // The buttons depend on the side and the state. The offerer can swap or withdraw when
        // READY, and withdraw while OFFERED. The receiver picks a photo or declines while OFFERED,
        // and can back out when READY.
        if (m.out && st == Swaps.READY)
            b.addView(buttons(L.t("Tauschen"), (Runnable) () -> Swaps.go(this, m),
                    L.t("Zurückziehen"), (Runnable) () -> Swaps.cancel(this, m)), at);
        else if (m.out && st == Swaps.OFFERED)
            b.addView(buttons(L.t("Zurückziehen"), (Runnable) () -> Swaps.cancel(this, m)), at);
        else if (!m.out && st == Swaps.OFFERED)
            b.addView(buttons(L.t("Mein Foto wählen"), (Runnable) () -> { swapMsg = m; pick(REQ_SWAP_OK, "image/*"); },
                    L.t("Ablehnen"), (Runnable) () -> Swaps.decline(this, m)), at);
        else if (!m.out && st == Swaps.READY)
            b.addView(buttons(L.t("Doch nicht"), (Runnable) () -> Swaps.decline(this, m)), at);
    }

    /**
     * Ended shares are greyed and inert. A received share opens the gallery in "got" mode for this
     * owner and album. An own share offers to end it.
     */
    private View albumCard(Album.Card c) {
        TextView t = Ui.text(this, c.text(), 13.5f, c.ended ? Ui.TEXT3 : Ui.TEXT, Ui.MEDIUM);
        t.setPadding(dp(14), dp(10), dp(14), dp(10));
        t.setBackground(Ui.ripple(Ui.stroked(Ui.SURFACE, Ui.LINE, dp(1), dp(14))));
        if (!c.ended) t.setOnClickListener(v -> {
            if (!c.out) startActivity(new Intent(this, GalleryActivity.class).putExtra("mode", "got")
                    .putExtra("owner", id).putExtra("a", c.a));
            else new AlertDialog.Builder(this).setTitle(c.text())
                    .setPositiveButton(L.t("Freigabe beenden"), (d, w) -> Album.revoke(this, id, c.a, true))
                    .setNegativeButton(L.t("Abbrechen"), null).show();
        });
        return t;
    }

    /** Vorschläge für den ersten Satz und die Eisbrecher. */
    private View ideas() {
        LinearLayout c = Ui.card(this);
        c.addView(Ui.label(this, "💡 " + L.t("Ideen für den Anfang")));
        // Runs only on the first call. Two icebreakers are drawn at once, and the openers load in
        // the background. Until the callback stores the list and redraws, the card shows only the
        // 🎲 entries.
        if (openers == null) {
            openers = new ArrayList<>();
            ice = new ArrayList<>();
            for (String q : Icebreakers.pick(2)) ice.add("🎲 " + q);
            Friends.bg(this, () -> Openers.ideas(this, id), l -> { openers = l; changed(); }, null);
        }
        List<String> all = new ArrayList<>(openers);
        all.addAll(ice);
        for (String s : all) {
            TextView t = Ui.chip(this, s, false);
            t.setGravity(Gravity.START);
            // Tapping an idea fills the input without the 🎲 prefix and puts the cursor at the end.
            t.setOnClickListener(v -> { input.setText(s.replace("🎲 ", "")); input.setSelection(input.length()); });
            c.addView(t, gap(6));
        }
        TextView ib = Ui.button(this, "🎲 " + L.t("Verdecktes Eisbrecher-Spiel"), 1);
        ib.setOnClickListener(v -> ibStart());
        c.addView(ib, gap(10));
        return c;
    }

    /**
     * Resolves a display name: own id gives "Du", group chats ask the group, and person chats use
     * the stored peer or "Jemand" when unknown. A null id gives an empty string.
     */
    private String who(String peerId) {
        if (peerId == null) return "";
        if (peerId.equals(me)) return L.t("Du");
        Group g = store.groupOf(id);
        if (g != null) return g.nameOf(store, peerId);
        Peer p = store.peer(peerId);
        return p == null ? L.t("Jemand") : p.displayName();
    }

    /**
     * A cached thumbnail at 220 dp is set at once. Otherwise it is decoded on Vault.IO and set on
     * the UI thread, and a null result leaves the view empty.
     */
    private void thumb(ImageView iv, String file) {
        int px = dp(220);
        Bitmap hit = Vault.cachedThumb(file, px);
        if (hit != null) { iv.setImageBitmap(hit); return; }
        Vault.IO.execute(() -> {
            Bitmap t = Vault.thumb(this, file, px);
            if (t != null) runOnUiThread(() -> iv.setImageBitmap(t));
        });
    }

    /** Öffnet Foto oder Video; eine Einmal-Ansicht gilt ab hier als geöffnet und wird bei der Rückkehr vernichtet. */
    private void openMedia(Msg m) {
        if (m.media == null) return;
        // Only incoming once-view media is marked opened. EXTRA_ONCE lets the image viewer know it
        // is a single view.
        if (m.once() && !m.out) store.markOpened(m);
        startActivity(m.kind == Msg.KIND_VIDEO
                ? new Intent(this, VideoActivity.class).putExtra(VideoActivity.EXTRA_FILE, m.media)
                : new Intent(this, MediaViewActivity.class).putExtra(MediaViewActivity.EXTRA_FILE, m.media)
                        .putExtra(MediaViewActivity.EXTRA_ONCE, m.once()));
    }

    /**
     * items and runs are parallel lists, so each label must be added together with its action.
     * choose() runs the action at the tapped index.
     */
    private void msgMenu(Msg m) {
        List<String> items = new ArrayList<>();
        List<Runnable> runs = new ArrayList<>();
        if (m.quotable() && m.gone == 0 && composer.getVisibility() == View.VISIBLE) {
            items.add("↩ " + L.t("Antworten"));
            // Setting a reply clears qref, keeping only one of reply target and photo quote
            // active. Own messages are attributed to me, others to the sender or, failing that,
            // the peer.
            runs.add(() -> { replyTo = m; qref = null; showReply(who(m.out ? me : m.sender != null ? m.sender : m.peer), m.preview(), null); });
        }
        // Copy and translate appear only for plain text that is not an icebreaker message.
        if (m.kind == Msg.KIND_TEXT && !IbGame.is(m)) {
            items.add("📋 " + L.t("Kopieren"));
            runs.add(() -> {
                getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("text", m.text));
                Ui.toast(this, L.t("Kopiert"));
            });
            items.add("🌐 " + L.t("Übersetzen"));
            runs.add(() -> translate(m.text));
        }
        items.add("🗑 " + L.t("Löschen"));
        runs.add(() -> new AlertDialog.Builder(this).setTitle(L.t("Nachricht löschen?"))
                .setMessage(L.t("Nur auf diesem Handy."))
                .setPositiveButton(L.t("Löschen"), (d, w) -> { store.deleteMsg(m); changed(); })
                .setNegativeButton(L.t("Abbrechen"), null).show());
        choose(null, items, runs);
    }

    /**
     * head may be null, which shows the list without a title.
     */
    private void choose(String head, List<String> items, List<Runnable> runs) {
        new AlertDialog.Builder(this).setTitle(head)
                .setItems(items.toArray(new String[0]), (d, w) -> runs.get(w).run()).show();
    }

    /** Übersetzt auf dem Gerät (LocalAi); ein Fehler wird so gezeigt, wie er kommt. */
    private void translate(String text) {
        JSONObject a = new JSONObject();
        try {
            // putOpt skips a null detected language, so "from" is simply left out. A JSON failure
            // here is ignored, and translation starts with whatever was set.
            a.put("text", text).put("to", LocalAi.myLang()).putOpt("from", LocalAi.detect(this, text));
        } catch (Exception ignored) {}
        Ui.toast(this, L.t("Wird übersetzt …"));
        LocalAi.tr(this, "translate", a, new LocalAi.Cb() {
            @Override public void prog(long loaded, long total) {}
            @Override public void done(boolean ok, Object value, String err) {
                // The result can arrive after the user has left, so no dialog is shown on a
                // finishing activity.
                if (isFinishing()) return;
                new AlertDialog.Builder(ChatActivity.this).setTitle("🌐 " + L.t("Übersetzung"))
                        .setMessage(ok ? String.valueOf(value) : L.t("Übersetzen geht gerade nicht") + ": " + err)
                        .setPositiveButton("Ok", null).show();
            }
        });
    }

    // ---- Eingabe und Senden ----

    private void showReply(String who, String text, Bitmap thumb) {
        replyBar.removeAllViews();
        if (thumb != null) {
            ImageView iv = new ImageView(this);
            iv.setImageBitmap(thumb);
            replyBar.addView(iv, Ui.margins(new LinearLayout.LayoutParams(dp(44), dp(44)), 0, 0, dp(8), 0));
        }
        TextView t = Ui.text(this, "↩ " + who + "\n" + (text == null ? "" : text), 13, Ui.TEXT2, Ui.REGULAR);
        t.setMaxLines(2);
        t.setEllipsize(TextUtils.TruncateAt.END);
        replyBar.addView(t, Ui.lp(0, -2, 1));
        TextView x = Ui.text(this, "✕", 18, Ui.TEXT2, Ui.REGULAR);
        x.setPadding(dp(12), dp(6), dp(8), dp(6));
        x.setOnClickListener(v -> clearReply());
        replyBar.addView(x);
        replyBar.setVisibility(View.VISIBLE);
        input.requestFocus();
    }

    /**
     * Clears both kinds of reply state together, which keeps replyTo and qref from lingering after
     * a send or a cancel.
     */
    private void clearReply() {
        replyTo = null;
        qref = null;
        replyBar.setVisibility(View.GONE);
    }

    /**
     * Sends the trimmed text as a photo quote when qref is set, otherwise as a message that may
     * reply to replyTo. Clearing the field makes the watcher show the mic again.
     */
    private void send() {
        String t = input.getText().toString().trim();
        if (t.isEmpty()) return;
        BleEngine be = BleEngine.get(this);
        if (qref != null) be.sendQuote(id, t, qref, qauthor, qtext);
        else be.send(id, t, replyTo);
        input.setText("");
        clearReply();
    }

    /** Das ＋: alles, was außer Text in den Chat kann. */
    private void attach() {
        List<String> items = new ArrayList<>();
        List<Runnable> runs = new ArrayList<>();
        items.add("📷 " + L.t("Foto oder Video"));
        runs.add(() -> pick(REQ_MEDIA, "image/*", "video/*"));
        items.add("🔥 " + L.t("Einmal-Foto oder -Video"));
        // Once-view sets the ONCE flag with ttl 0. The timed option sets flags 0 and the ttl
        // chosen from Album.TTLS, at the same index as the tapped Album.TTL_NAMES entry. Both go
        // through REQ_SECRET, and onActivityResult reads them.
        runs.add(() -> { secretFlags = Proto.SECRET_ONCE; secretTtl = 0; pick(REQ_SECRET, "image/*", "video/*"); });
        items.add("⏱ " + L.t("Foto oder Video mit Ablaufzeit"));
        runs.add(() -> new AlertDialog.Builder(this).setTitle(L.t("Wie lange sichtbar?"))
                .setItems(Album.TTL_NAMES, (d, w) -> {
                    secretFlags = 0;
                    secretTtl = Album.TTLS[w];
                    pick(REQ_SECRET, "image/*", "video/*");
                }).show());
        items.add("📄 " + L.t("Datei"));
        runs.add(() -> {
            try {
                // Files use ACTION_OPEN_DOCUMENT with any type. Media go through pick(), which
                // uses ACTION_GET_CONTENT.
                startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), REQ_FILE);
            } catch (Exception e) { Ui.toast(this, L.t("Keine App zur Dateiauswahl gefunden")); }
        });
        items.add("👋 " + L.t("Geste"));
        runs.add(() -> Actions.pick(this, title.getText().toString(),
                a -> BleEngine.get(this).sendAction(id, a.code)));
        // Photo swaps, WLAN sharing and album shares are offered only in person chats.
        if (!group) {
            items.add("🔄 " + L.t("Fotos tauschen"));
            runs.add(() -> pick(REQ_SWAP, "image/*"));
            items.add("📶 " + L.t("WLAN teilen"));
            runs.add(() -> WifiShare.sendDialog(this, id, null));
            items.add("🔐 " + L.t("Album freigeben"));
            runs.add(this::albumShare);
        }
        choose(null, items, runs);
    }

    private void pick(int req, String... types) {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE)
                .setType(types.length == 1 ? types[0] : "*/*");
        if (types.length > 1) i.putExtra(Intent.EXTRA_MIME_TYPES, types);
        try { startActivityForResult(i, req); }
        catch (Exception e) { Ui.toast(this, L.t("Keine App zur Auswahl gefunden")); }
    }

    /** Eigene private Alben für eine Zeit freigeben oder laufende Freigaben beenden. */
    private void albumShare() {
        List<String> items = new ArrayList<>();
        List<Runnable> runs = new ArrayList<>();
        for (JSONObject a : Album.albums(this)) {
            if (Album.open(a) || Album.count(a) == 0) continue;
            String aid = a.optString("i");
            items.add("🔐 " + L.t("„{a}“ freigeben").replace("{a}", Album.name(a)));
            runs.add(() -> new AlertDialog.Builder(this).setTitle(L.t("Wie lange?"))
                    .setItems(Album.TTL_NAMES, (d, w) -> Vault.IO.execute(() -> {
                        String msg;
                        try { msg = Album.grant(this, id, aid, Album.TTLS[w]) > 0 ? "Album freigegeben" : "Das Album ist noch leer"; }
                        catch (Exception e) { msg = "Das Album konnte nicht freigegeben werden"; }
                        // msg is assigned in both try and catch, so it is not effectively final.
                        // The copy fm is what the lambda can capture.
                        String fm = msg;
                        runOnUiThread(() -> Ui.toast(this, L.t(fm)));
                    })).show());
        }
        // Running shares with this peer, listed so they can be ended from the same menu.
        for (String aid : Album.sharedWith(this, id)) {
            items.add("⏹ " + L.t("Freigabe „{a}“ beenden").replace("{a}", Album.name(Album.album(this, aid))));
            runs.add(() -> Album.revoke(this, id, aid, true));
        }
        // With nothing to grant or revoke, only a toast is shown and no dialog opens.
        if (items.isEmpty()) { Ui.toast(this, L.t("Du hast noch kein privates Album mit Fotos")); return; }
        choose(L.t("Album freigeben"), items, runs);
    }

    /**
     * One chip per non-empty pack. The first such pack's chip starts selected, because chips is
     * still empty then, and its grid is drawn before the dialog shows. A tap restyles every chip
     * and redraws the grid.
     */
    private void stickers() {
        LinearLayout col = Ui.column(this);
        col.setPadding(dp(12), dp(12), dp(12), 0);
        LinearLayout tabs = Ui.row(this);
        HorizontalScrollView hs = new HorizontalScrollView(this);
        hs.addView(tabs);
        col.addView(hs);
        LinearLayout grid = Ui.column(this);
        ScrollView gs = new ScrollView(this);
        gs.addView(grid);
        col.addView(gs, Ui.margins(Ui.lp(-1, dp(300)), 0, dp(8), 0, 0));
        AlertDialog d = new AlertDialog.Builder(this).setView(col)
                .setNegativeButton(L.t("Abbrechen"), null).create();
        List<TextView> chips = new ArrayList<>();
        for (String pack : Stickers.PACKS) {
            List<String> ids = Stickers.pack(pack);
            if (ids.isEmpty()) continue;
            TextView c = Ui.chip(this, Stickers.emoji(ids.get(0)), chips.isEmpty());
            c.setOnClickListener(v -> {
                for (TextView o : chips) Ui.styleChip(o, o == c);
                stickerGrid(grid, ids, d);
            });
            tabs.addView(c, Ui.margins(Ui.lp(-2, -2), 0, 0, dp(6), 0));
            if (chips.isEmpty()) stickerGrid(grid, ids, d);
            chips.add(c);
        }
        d.show();
    }

    /**
     * Lays stickers out four per row. Picking one sends it and closes the dialog. The final loop
     * pads a short last row with empty cells, so the stickers keep the same width.
     */
    private void stickerGrid(LinearLayout grid, List<String> ids, AlertDialog d) {
        grid.removeAllViews();
        LinearLayout r = null;
        for (int i = 0; i < ids.size(); i++) {
            if (i % 4 == 0) { r = Ui.row(this); grid.addView(r); }
            String sid = ids.get(i);
            ImageView iv = new ImageView(this);
            iv.setImageBitmap(Stickers.bitmap(this, sid));
            iv.setContentDescription(sid);
            iv.setPadding(dp(4), dp(4), dp(4), dp(4));
            iv.setBackground(Ui.ripple(null));
            iv.setOnClickListener(v -> { BleEngine.get(this).sendSticker(id, sid); d.dismiss(); });
            r.addView(iv, Ui.lp(0, dp(72), 1));
        }
        // Example: 10 stickers give 10 % 4 = 2, so i runs 2 and 3 and adds two fillers. A multiple
        // of 4 gives 0 and adds none.
        for (int i = ids.size() % 4; i > 0 && i < 4; i++) r.addView(new View(this), Ui.lp(0, dp(72), 1));
    }

    /**
     * Without the microphone permission it only asks. A grant then calls voice() again from
     * onRequestPermissionsResult. The recording's bytes are saved and sent on Vault.IO, with its
     * length formatted by Voice.fmt.
     */
    private void voice() {
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQ_MIC);
            return;
        }
        Voice.record(this, (m4a, ms) -> Vault.IO.execute(() -> {
            try { BleEngine.get(this).sendAudio(id, Vault.save(this, m4a), Voice.fmt(ms)); }
            catch (Exception e) { runOnUiThread(() -> Ui.toast(this, L.t("Hat nicht geklappt"))); }
        }));
    }

    @Override public void onRequestPermissionsResult(int code, String[] perms, int[] results) {
        super.onRequestPermissionsResult(code, perms, results);
        if (code != REQ_MIC) return;
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) voice();
        else Ui.toast(this, L.t("Ohne Mikrofon keine Sprachnachricht"));
    }

    /**
     * data is null or the result not OK on cancel, which makes u null. REQ_SAVE is handled before
     * the null check so that Files.saveTo also sees a cancel.
     */
    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        Uri u = res == RESULT_OK && data != null ? data.getData() : null;
        // Auch ein Abbruch geht an saveTo, damit die gemerkte Datei vergessen wird.
        if (req == REQ_SAVE) { Files.saveTo(this, u); return; }
        if (u == null) return;
        if (req == REQ_FILE) { Files.sendFlow(this, id, u); return; }
        if (req != REQ_MEDIA && req != REQ_SECRET && req != REQ_SWAP && req != REQ_SWAP_OK) return;
        // String.valueOf turns a null MIME type into the text "null", which then counts as not
        // video.
        boolean video = String.valueOf(getContentResolver().getType(u)).startsWith("video/");
        // The choices are copied before the background task, so a later picker or tap that changes
        // the fields cannot alter this send.
        int flags = secretFlags, ttl = secretTtl;
        Msg offer = swapMsg;
        Ui.toast(this, L.t("Wird vorbereitet …"));
        Vault.IO.execute(() -> {
            try {
                BleEngine be = BleEngine.get(this);
                // Only plain and secret media take the video path. Other requests treat the
                // content as a photo and convert it with Photos.chatJpeg.
                if (video && (req == REQ_MEDIA || req == REQ_SECRET)) {
                    Videos.Prepared p = Videos.prepare(this, u, true);
                    String dur = Videos.formatDuration(p.durationMs);
                    if (req == REQ_SECRET) be.sendSecret(id, Msg.KIND_VIDEO, Vault.saveVideo(this, p.mp4, p.thumb), dur, flags, ttl);
                    else be.sendVideo(id, Vault.addVideo(this, p.mp4, p.thumb, id, true, 0), dur);
                    return;
                }
                byte[] jpg = Photos.chatJpeg(this, u);
                if (req == REQ_MEDIA) be.sendImage(id, Vault.add(this, jpg, id, true, 0));
                else if (req == REQ_SECRET) be.sendSecret(id, Msg.KIND_IMAGE, Vault.save(this, jpg), "", flags, ttl);
                else if (req == REQ_SWAP) Swaps.offer(this, id, jpg);
                else Swaps.accept(this, offer, jpg);
            } catch (Videos.TooBig e) {
                runOnUiThread(() -> Ui.toast(this, L.t("Video zu groß (höchstens 50 MB).")));
            } catch (Exception e) {
                runOnUiThread(() -> Ui.toast(this, L.t("Hat nicht geklappt")));
            }
        });
    }

    // ---- Eisbrecher-Spiel ----

    private void ibStart() {
        // A negative index means every question has already been played in this chat.
        int q = IbGame.pick(this, id);
        if (q < 0) { Ui.toast(this, L.t("Ihr habt schon alle Fragen gespielt 🎉")); return; }
        ibAnswer(q);
    }

    /**
     * The field is capped at IB_MAX characters, then clipUtf8 cuts the answer to IB_MAX bytes,
     * since one character can take several bytes. Example: 150 umlauts are 300 bytes in UTF-8 and
     * are clipped to fit. A blank answer closes the dialog without sending.
     */
    private void ibAnswer(int q) {
        EditText f = Ui.field(this, L.t("Deine Antwort (bleibt verdeckt)"), IB_MAX);
        LinearLayout w = Ui.column(this);
        w.setPadding(dp(20), dp(8), dp(20), 0);
        w.addView(f);
        new AlertDialog.Builder(this).setTitle("🎲 " + L.t(IbGame.Q[q])).setView(w)
                .setPositiveButton(L.t("Verdeckt senden"), (d, x) -> {
                    String t = f.getText().toString().trim();
                    if (t.isEmpty()) return;
                    try { IbGame.answer(this, id, q, new String(Proto.clipUtf8(t, IB_MAX), StandardCharsets.UTF_8)); }
                    catch (Exception e) { Ui.toast(this, L.t("Hat nicht geklappt")); }
                })
                .setNegativeButton(L.t("Abbrechen"), null).show();
    }

    // ---- ⋯ ----

    private void menu() {
        List<String> items = new ArrayList<>();
        List<Runnable> runs = new ArrayList<>();
        Group g = store.groupOf(id);
        if (group) {
            if (g == null) return;
            boolean admin = g.isAdmin(me) && g.active();
            items.add("👥 " + L.t("Mitglieder"));
            runs.add(this::members);
            if (admin) {
                items.add("➕ " + L.t("Leute einladen"));
                runs.add(() -> pickPeople(this, g, ids -> Groups.invite(this, g, ids)));
                items.add("✏️ " + L.t("Umbenennen"));
                runs.add(() -> {
                    EditText f = Ui.field(this, L.t("Name der Gruppe"), 40);
                    f.setText(g.name);
                    new AlertDialog.Builder(this).setTitle(L.t("Umbenennen")).setView(f)
                            .setPositiveButton("Ok", (d, w) -> {
                                // A blank name is ignored, and the group keeps its old name.
                                if (!f.getText().toString().trim().isEmpty()) Groups.rename(this, g, f.getText().toString());
                            }).setNegativeButton(L.t("Abbrechen"), null).show();
                });
            }
            if (g.active()) {
                items.add("🚪 " + L.t("Gruppe verlassen"));
                runs.add(() -> new AlertDialog.Builder(this).setTitle(L.t("Gruppe verlassen?"))
                        .setPositiveButton(L.t("Verlassen"), (d, w) -> Groups.leave(this, g))
                        .setNegativeButton(L.t("Abbrechen"), null).show());
            } else {
                items.add("🗑 " + L.t("Gruppe löschen"));
                runs.add(this::deleteGroup);
            }
        } else {
            items.add("📍 " + L.t("Treffpunkt in der Mitte"));
            runs.add(() -> Meet.flow(this, id));
            items.add("🔦 " + L.t("Leuchtzeichen"));
            runs.add(() -> Meet.beacon(this, id));
            items.add("🎮 " + L.t("Spielen"));
            runs.add(() -> Games.pick(this, id));
            items.add("🎲 " + L.t("Verdecktes Eisbrecher-Spiel"));
            runs.add(this::ibStart);
            items.add("📜 " + L.t("Verlauf anfragen"));
            runs.add(() -> { History.ask(this, id, false); Ui.toast(this, L.t("Gefragt")); });
        }
        // The group is non-null here, because the group branch returned earlier when it was
        // missing. Inactive groups get "delete group" instead of "delete chat".
        if (!group || g.active()) {
            items.add("🗑 " + L.t("Chat löschen"));
            runs.add(() -> new AlertDialog.Builder(this).setTitle(L.t("Chat löschen?"))
                    .setMessage(L.t("Alle Nachrichten dieses Chats verschwinden von diesem Handy."))
                    .setPositiveButton(L.t("Löschen"), (d, w) -> { store.deleteChat(id); Bus.post(); finish(); })
                    .setNegativeButton(L.t("Abbrechen"), null).show());
        }
        choose(null, items, runs);
    }

    /**
     * Deletes the stored group if present, announces the change on the Bus and closes the chat in
     * every case.
     */
    private void deleteGroup() {
        Group g = store.groupOf(id);
        if (g != null) store.deleteGroup(g);
        Bus.post();
        finish();
    }

    /** Mitgliederliste; der Admin kann von hier jemanden entfernen. */
    private void members() {
        Group g = store.groupOf(id);
        if (g == null) return;
        // Names list the members first and then the invited people. The tapped index maps back the
        // same way. Example: with 3 members and 2 invitees, w = 4 gives invited[1].
        List<String> ids = new ArrayList<>(g.members.keySet());
        List<String> names = new ArrayList<>();
        for (String m : ids)
            names.add(who(m) + (m.equals(g.admin) ? " · " + L.t("Admin") : ""));
        for (String m : g.invited) names.add(who(m) + " · " + L.t("eingeladen"));
        boolean admin = g.isAdmin(me) && g.active();
        new AlertDialog.Builder(this).setTitle("👥 " + g.name)
                .setItems(names.toArray(new String[0]), (d, w) -> {
                    String pid = w < ids.size() ? ids.get(w) : g.invited.get(w - ids.size());
                    // The own entry does nothing. Non-admins go straight to the profile, and
                    // admins choose between profile and removal.
                    if (pid.equals(me)) return;
                    if (!admin) { startActivity(new Intent(this, ProfileActivity.class).putExtra("id", pid)); return; }
                    new AlertDialog.Builder(this).setTitle(who(pid))
                            .setItems(new String[]{L.t("Profil ansehen"), L.t("Aus der Gruppe entfernen")}, (d2, w2) -> {
                                if (w2 == 0) startActivity(new Intent(this, ProfileActivity.class).putExtra("id", pid));
                                else Groups.remove(this, g, pid);
                            }).show();
                })
                .setPositiveButton("Ok", null).show();
    }

    /** Mehrfachauswahl aus Groups.candidates; cb bekommt die Peer-Ids, nur beim Bestätigen mit mindestens einer Person. */
    static void pickPeople(Activity a, Group g, People cb) {
        List<Peer> cands = Groups.candidates(a, g);
        if (cands.isEmpty()) {
            Ui.toast(a, L.t("Noch niemand zum Einladen – schreib erst mit Leuten oder merk dir Favoriten"));
            return;
        }
        String[] names = new String[cands.size()];
        boolean[] on = new boolean[names.length];
        for (int i = 0; i < names.length; i++) names[i] = cands.get(i).title();
        new AlertDialog.Builder(a).setTitle(L.t("Wen einladen?"))
                .setMultiChoiceItems(names, on, (d, i, c) -> on[i] = c)
                .setPositiveButton(L.t("Einladen"), (d, w) -> {
                    List<String> ids = new ArrayList<>();
                    for (int i = 0; i < on.length; i++) if (on[i]) ids.add(cands.get(i).id);
                    if (!ids.isEmpty()) cb.on(ids);
                })
                .setNegativeButton(L.t("Abbrechen"), null).show();
    }
}
