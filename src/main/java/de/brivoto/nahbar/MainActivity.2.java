package de.brivoto.nahbar;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;

/** Nearby / Chats / Me. */
public class MainActivity extends Activity implements Bus.L {

    /**
     * Indexed by tab number 0 to 5, not by position in the bar. Tab 5 never gets a bar button, so
     * its entries in navIcons, navBoxes and navLabels stay null.
     */
    private final View[] pages = new View[6];
    private final ImageView[] navIcons = new ImageView[6];
    private final FrameLayout[] navBoxes = new FrameLayout[6];
    private final TextView[] navLabels = new TextView[6];
    private int tab;

    private final NearbyAdapter nearby = new NearbyAdapter();
    private GridView grid;
    private final ChatsAdapter chats = new ChatsAdapter();
    private ListView chatList;
    private String meSec = "";

    private boolean showArchive;
    private TextView chipFav, chipVer, chipMet, chipAll, chipNew, chipFilter;
    private TextView bellBadge;
    private TextView chatBadge;
    private TextView visBadge;
    private View nearbyEmpty;
    private View chatsEmpty;
    private TextView emptyTitle, emptyText;
    private Dialog peekDlg;                   // long-press peek popup
    private int nearView;                     // Ansicht der Nähe-Liste, reihum 0 · 1 · 2
    private Store store;
    private MeetPane meetPane;

    // ── Nearby ────────────────────────────────────────────────────────────
    private View buildNearby() {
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
        // newOnly is set after setMode, so that call runs first and the flag stays raised.
        chipNew.setOnClickListener(v -> {
            setMode(false, false, false);
            newOnly = true;
            refreshNearby();
        });
        chipFilter = Ui.chip(this, L.t("⚙  Filter"), false);
        TextView roomChip = Ui.chip(this, L.t("💬  Raum"), false);
        Ui.chip(this, L.t("🎉  Events"), false)
                .setOnClickListener(v -> startActivity(new Intent(this, EventsActivity.class)));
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
        viewChip.setOnClickListener(v -> {
            // Cycles 0 → 1 → 2 → 0.
            nearView = (nearView + 1) % 3;
            // Stored under the same "ui" file and key that is read back when the tab is built, so
            // both places must stay in step.
            getSharedPreferences("ui", 0).edit().putInt("nearView", nearView).apply();
            viewChip.setText(viewLabel());
            applyNearView();
        });
        Ui.chip(this, "🔊  " + L.t("Wer ist im Raum?"), false)
                .setOnClickListener(v -> RoomScan.start(this));
        Ui.chip(this, "📍  " + L.t("Orte"), false).setOnClickListener(v -> Places.list(this));
        chips.setPadding(dp(14), dp(8), dp(8), dp(10));
        LinearLayout bar = Ui.row(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.addView(chipScroll, Ui.lp(0, -2, 1));
        bar.addView(viewChip, Ui.margins(Ui.lp(-2, -2), 0, 0, dp(14), dp(2)));
        root.addView(bar);
        FrameLayout body = new FrameLayout(this);
        grid = new GridView(this);
        grid.setNumColumns(3);
        grid.setHorizontalSpacing(dp(6));
        grid.setVerticalSpacing(dp(6));
        grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        grid.setPadding(dp(10), 0, dp(10), dp(14));
        // Lets the last row scroll up into the bottom padding instead of being cut off.
        grid.setClipToPadding(false);
        // A transparent selector hides the default press highlight on tiles.
        grid.setSelector(new ColorDrawable(0));
        grid.setVerticalScrollBarEnabled(false);
        grid.setAdapter(nearby);
        // Kachel 0 = eigenes Profil, danach die Leute in der Nähe
        grid.setOnItemClickListener((parent, v, pos, id) -> {
            // Cell 0 is the own profile, so person n sits at cell n + 1.
            if (pos == 0) {
                // A tap on the own tile's mood knob opens the mood picker instead of the profile.
                if (v instanceof TileView && ((TileView) v).moodKnobHit()) {
                    Mood.pick(this, this::refreshNearby);
                } else {
                    startActivity(new Intent(this, ProfileActivity.class).putExtra("self", true));
                }
            } else if (pos <= nearby.items.size()) {
                openPeer(nearby.items.get(pos - 1));
            }
        });
        grid.setOnItemLongClickListener((parent, v, pos, id) -> {
            if (pos == 0) {
                startActivity(new Intent(this, ProfileActivity.class).putExtra("self", true));
            } else if (pos <= nearby.items.size()) {
                peek(nearby.items.get(pos - 1));
            }
            // Returning true consumes the long press, so no item click follows it.
            return true;
        });
        // Loslassen schließt die Vorschau wieder
        grid.setOnTouchListener((v, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                // Read into a local so the dismiss and the null check act on the same dialog.
                Dialog dlg = peekDlg;
                if (dlg != null) {
                    dlg.dismiss();
                    peekDlg = null;
                    return true;
                }
            }
            return false;
        });
        // The saved view is restored before applyNearView, so the grid opens in the last chosen
        // layout.
        nearView = getSharedPreferences("ui", 0).getInt("nearView", 0);
        applyNearView();
        body.addView(grid, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout empty = Ui.column(this);
        empty.setGravity(Gravity.CENTER);
        empty.setPadding(dp(32), 0, dp(32), dp(40));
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
        FrameLayout root = new FrameLayout(this);
        Swipe.List list = new Swipe.List(this);
        // Wischen = Archivieren (oder zurückholen, wenn der Chat schon archiviert ist)
        list.act = new Swipe.Rows() {
            @Override
            public String icon(int i, int part) {
                // Header, footer and any part other than 0 get no swipe icon, since only Msg rows
                // can be archived.
                if (part > 0 || !(chatList.getItemAtPosition(i) instanceof Msg)) return null;
                // The icon shows the action the swipe will take: restore if archived, archive
                // otherwise.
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
                // arch is the state before the toggle, so true means the chat was just taken out
                // of the archive.
                Ui.toast(MainActivity.this, L.t(arch ? "Aus dem Archiv geholt" : "Archiviert"));
            }
        };
        chatList = list;
        chatList.setDivider(null);
        chatList.setSelector(new ColorDrawable(0));
        // ── Archiv-Ordnerzeile (Kopf + Fuß, klappt auf) ───────────────────
        LinearLayout head = Ui.column(this);
        archHeadText = Ui.text(this, "🗄 " + L.t("Archiviert"), 13, Ui.TEXT3, Ui.MEDIUM);
        archHeadText.setPadding(dp(16), dp(6), dp(16), dp(6));
        head.addView(archHeadText);
        // Header and footer are added before setAdapter, which older Android versions require.
        // They are also not selectable.
        chatList.addHeaderView(head, null, false);
        LinearLayout foot = Ui.column(this);
        archRow = Ui.text(this, "", 15, Ui.TEXT2, Ui.MEDIUM);
        archRow.setPadding(dp(16), dp(16), dp(16), dp(16));
        archRow.setBackground(Ui.ripple(null));
        // Toggles between the archive and the normal list, then jumps back to the top.
        archRow.setOnClickListener(v -> { showArchive = !showArchive; refreshChats(); chatList.setSelection(0); });
        foot.addView(archRow, Ui.lp(-1, -2));
        chatList.addFooterView(foot, null, false);
        chatList.setAdapter(chats);
        chatList.setPadding(0, dp(4), 0, dp(8));
        chatList.setClipToPadding(false);
        chatList.setOnItemClickListener((p, v, i, id) -> {
            Object it = p.getItemAtPosition(i);
            if (it instanceof Msg)
                startActivity(new Intent(MainActivity.this, ChatActivity.class).putExtra("id", ((Msg) it).peer));
        });
        chatList.setOnItemLongClickListener((p, v, i, id) -> {
            Object it = p.getItemAtPosition(i);
            // Returning false for header and footer leaves their long press unhandled.
            if (!(it instanceof Msg)) return false;
            String peer = ((Msg) it).peer;
            boolean arch = store.archived(peer);
            // arch is captured when the menu opens, and the chosen item flips exactly that state.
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
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, dp(52), Gravity.BOTTOM | Gravity.END);
        lp.setMargins(0, 0, dp(16), dp(16));
        root.addView(g, lp);
        // This replaces the padding set earlier. The bottom of 80 dp clears the 52 dp button plus
        // its 16 dp margin (68 dp), so the last row is not hidden behind it.
        chatList.setPadding(0, dp(4), 0, dp(80));
        return root;
    }

    private TextView archHeadText, archRow;
    private boolean newOnly;

    // Name abfragen, dann Leute wählen und die neue Gruppe öffnen
    private void newGroup() {
        EditText name = Ui.field(this, L.t("Name der Gruppe"), 40);
        LinearLayout box = Ui.column(this);
        box.setPadding(dp(20), dp(8), dp(20), 0);
        box.addView(name);
        box.addView(Ui.text(this,
                L.t("Danach wählst du, wen du einlädst. Erst wer annimmt, ist dabei und sieht die Nachrichten."),
                13, Ui.TEXT2, Ui.REGULAR), Ui.margins(Ui.lp(-1, -2), 0, dp(10), 0, 0));
        new AlertDialog.Builder(this).setTitle(L.t("Neue Gruppe")).setView(box)
                .setPositiveButton(L.t("Weiter"), (d, w) -> {
                    String typed = name.getText().toString().trim();
                    // An empty or whitespace-only name falls back to "Gruppe".
                    String title = typed.isEmpty() ? L.t("Gruppe") : typed;
                    // The group is only created once people have been picked. Cancelling the
                    // picker leaves nothing behind.
                    ChatActivity.pickPeople(this, null, people -> {
                        Group group = Groups.create(this, title, people);
                        startActivity(new Intent(this, ChatActivity.class).putExtra("id", group.key()));
                    });
                }).setNegativeButton(L.t("Abbrechen"), null).show();
    }

    // ── Me: Profil + Einstellungen ────────────────────────────────────────
    private LinearLayout meBox;
    private final List<TextView[]> meetSegs = new ArrayList<>();

    private View buildMe() {
        ScrollView sv = new ScrollView(this);
        sv.setVerticalScrollBarEnabled(false);
        meBox = Ui.column(this);
        meBox.setPadding(dp(14), dp(8), dp(14), dp(24));
        sv.addView(meBox);
        return sv;
    }

    // Event/Raum-Umschalter oben am „Treffen“-Tab (Tabs 4 und 5)
    private View withMeetSwitch(View content) {
        LinearLayout wrap = Ui.column(this);
        LinearLayout seg = Ui.row(this);
        seg.setPadding(dp(3), dp(3), dp(3), dp(3));
        seg.setBackground(Ui.stroked(Ui.SURFACE2, Ui.LINE, dp(1), dp(20)));
        TextView[] segs = new TextView[2];
        String[] lab = {"📅 " + L.t("Events"), "🏠 " + L.t("Räume")};
        for (int i = 0; i < 2; i++) {
            // Segment 0 leads to tab 4 and segment 1 to tab 5.
            int target = i + 4;
            TextView s = Ui.text(this, lab[i], 14, Ui.TEXT2, Ui.MEDIUM);
            s.setGravity(Gravity.CENTER);
            s.setPadding(0, dp(7), 0, dp(7));
            s.setOnClickListener(v -> selectTab(target));
            segs[i] = s;
            seg.addView(s, Ui.lp(0, -2, 1));
        }
        // Each call adds its own pair, so the list holds one pair per wrapped page.
        meetSegs.add(segs);
        wrap.addView(seg, Ui.margins(Ui.lp(-1, -2), dp(14), dp(6), dp(14), dp(2)));
        wrap.addView(content, Ui.lp(-1, 0, 1));
        return wrap;
    }

    // Liest den zuletzt gewählten Treffen-Unterreiter (4 Events, 5 Räume).
    private int lastMeet() { return getSharedPreferences("ui", 0).getInt("meetSub", 4) == 5 ? 5 : 4; }

    // Glocken-Badge = neue Meldungen.
    private void refreshBell() {
        // May run before the badge view exists.
        if (bellBadge == null) return;
        int n = Hints.unread(this);
        bellBadge.setVisibility(n > 0 ? View.VISIBLE : View.GONE);
        // Counts above 9 are capped for space, e.g. 12 shows as "9+".
        bellBadge.setText(n > 9 ? "9+" : String.valueOf(n));
    }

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
        for (int t : show) {
            LinearLayout b = Ui.column(this);
            b.setGravity(Gravity.CENTER);
            b.setPadding(0, dp(9), 0, dp(8));
            b.setBackground(Ui.ripple(null));
            b.setOnClickListener(v -> {
                // Cleared before selecting, so reopening the Ich tab never lands in a subsection.
                if (t == 2) meSec = "";                    // Ich-Tab startet immer in der Übersicht
                selectTab(t == 4 ? lastMeet() : t);
            });
            // Symbol zentriert in fester Box (Chats und Besucher mit Zähler-Badge)
            FrameLayout iconBox = new FrameLayout(this);
            navBoxes[t] = iconBox;
            navIcons[t] = Ui.icon(this, ico[t], Ui.TEXT3, 24);
            iconBox.addView(navIcons[t], new FrameLayout.LayoutParams(dp(24), dp(24), Gravity.CENTER));
            if (t == 1) {
                chatBadge = Ui.text(this, "", 10, Ui.BG, Ui.BOLD);
                chatBadge.setGravity(Gravity.CENTER); chatBadge.setMinWidth(dp(17));
                chatBadge.setPadding(dp(4), 0, dp(4), 0);
                chatBadge.setBackground(Ui.rounded(Ui.PETROL_LIGHT, dp(9)));
                chatBadge.setVisibility(View.GONE);
                // Pinned to the top-right corner of the fixed 50×30 dp icon box.
                iconBox.addView(chatBadge, new FrameLayout.LayoutParams(-2, dp(17),
                        Gravity.TOP | Gravity.END));
            }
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

    @Override public void onBackPressed() {
        // Back unwinds one level at a time: archive view, Ich subsection, Treffen sub-level, then
        // any tab other than 0 returns to Nearby. Only tab 0 leaves the activity.
        if (tab == 1 && showArchive) { showArchive = false; refreshChats(); return; }
        if (tab == 2 && !meSec.isEmpty()) { meOpen(""); return; }   // zurück zur Ich-Übersicht
        // Only tab 4 has a pane with its own back stack, so tab 5 goes straight to tab 0.
        if (tab == 4 && meetPane != null && meetPane.back()) return;   // Unter-Ebene zurück
        if (tab != 0 && pages != null) { selectTab(0); return; }
        super.onBackPressed();
    }

}
