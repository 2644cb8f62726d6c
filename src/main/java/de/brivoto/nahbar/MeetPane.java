/*
 * Builds the meeting screen in code. A chip row switches between three views: a filterable list of
 * dated events, venues grouped by city, and community events from the server. In rooms mode the
 * screen shows Bluetooth and room entry points and the active chat rooms instead. Each tab change
 * or refresh runs build, which empties the scroll body, forgets the old list views and, when
 * online, asks TRoom.active for message counts to redraw the current list. Chip listeners call
 * back into termsLocationClicked, termsTagClicked and venuesClicked, and the term list is drawn in
 * posted steps that the counter tGen can cancel.
 */
package de.brivoto.nahbar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reiter „Treffen" (Termine, Orte, Events der Community) und „Räume", in Code gebaut.
 * embedded: Teil der Hauptseite; sonst allein in EventsActivity, mit Kopfzeile und den Events
 * vorn. rooms: die Räume statt der Termine.
 */
public final class MeetPane {
    /**
     * Keys of the sub-tabs; subs lists them in the order the chips and their labels use.
     */
    private static final String TERMS = "terms", VENUES = "venues", EVENTS = "events";
    /**
     * Venue kinds that the saved ("star") view searches through.
     */
    private static final String[] KINDS = {"bar", "club", "sauna"};
    // Zeilen je Schritt und je Seite der Terminliste; Umkreis für „In der Nähe"
    private static final int STEP = 15, PAGE = 60, NEAR_KM = 300;

    private final Activity a;
    private final boolean rooms;
    private final String home;
    private final LinearLayout root, body;
    /**
     * Main-thread handler that runs the posted steps of the term list.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Filled only outside rooms mode, at the same indexes as subs; show styles them by index.
     */
    private final List<TextView> segs = new ArrayList<>();
    private final String[] subs = {TERMS, VENUES, EVENTS};
    /**
     * Current sub-tab; home is the one back() returns to.
     */
    private String sub;
    /**
     * May stay null without a location; the near chip and the distance filter check for that.
     */
    private Location loc;
    /**
     * Search field of the view now shown, or null; build clears it so back() never touches a field
     * from an earlier view.
     */
    private EditText search;
    // Raum-ID → Nachrichten der letzten 24 Stunden, aus TRoom.active
    private final Map<String, Integer> chats = new HashMap<>();
    /**
     * Last /events result; null until loadEvents has succeeded once, and showRooms uses it to name
     * event rooms.
     */
    private JSONArray events;

    // Termine: Filter, Liste, Stand der Schritte (tGen beendet veraltete Schritte)
    private String tQuery = "", tKind = "", tCat = "", tScope = "", tScopeLabel = "";
    private boolean tNear;
    /**
     * tRange holds one of the values in buildTerms' days array and goes to Prides.range. tGen is
     * raised by build and by each showTerms, so only the newest chain of steps draws.
     */
    private int tRange, tGen;
    private LinearLayout tList;
    private TextView tSum, tMore;
    private View tCats;
    /**
     * The filtered list from the last showTerms, handed to the map.
     */
    private List<Prides.P> tShown = new ArrayList<>();

    // Orte: {Sorte, Suche}; die Klicks lesen den Stand erst beim Antippen
    private final String[] vSel = {"bar", ""};
    /**
     * Upper bound of venue rows; a new search or kind resets it to PAGE, and each "more" tap adds
     * PAGE.
     */
    private int vLimit = PAGE;
    private LinearLayout vList, eList, rList;

    public MeetPane(Activity a, boolean embedded) { this(a, embedded, false); }

    public MeetPane(Activity a, boolean embedded, boolean rooms) {
        this.a = a;
        this.rooms = rooms;
        // Embedded, the pane starts on the terms tab; standalone, it starts on events.
        home = sub = embedded ? TERMS : EVENTS;
        root = Ui.column(a);
        if (!embedded) {
            LinearLayout top = Ui.row(a);
            top.setGravity(Gravity.CENTER_VERTICAL);
            top.setPadding(dp(8), dp(8), dp(12), dp(4));
            ImageView back = Ui.iconButton(a, R.drawable.ic_back, Ui.TEXT, 0, 44);
            back.setOnClickListener(v -> a.finish());
            top.addView(back);
            top.addView(Ui.text(a, "🎉 " + L.t("Events"), 20, Ui.TEXT, Ui.BOLD),
                    Ui.margins(Ui.lp(0, -2, 1), dp(6), 0, 0, 0));
            root.addView(top);
        }
        if (!rooms) {
            String[] labels = {"📅 " + L.t("Termine"), "📍 " + L.t("Orte"), "🎉 " + L.t("Events")};
            for (int i = 0; i < subs.length; i++) {
                String s = subs[i];
                // s is a fresh local in each pass, so every chip opens its own tab.
                segs.add(chip(labels[i], v -> show(s)));
                Ui.styleChip(segs.get(i), s.equals(sub));
            }
            root.addView(Prides.chipRow(a, segs), Ui.margins(Ui.lp(-1, -2), dp(14), dp(8), dp(14), dp(2)));
        }
        ScrollView sv = new ScrollView(a);
        body = Ui.column(a);
        body.setPadding(dp(14), dp(8), dp(14), dp(24));
        sv.addView(body);
        // Takes all height left below the header and chip row.
        root.addView(sv, Ui.lp(-1, 0, 1));
    }

    View view() { return root; }

    /** Standort holen und weitergeben, dann die sichtbare Ebene neu bauen (auch nach Simple.set). */
    void refresh() {
        loc = Safety.location(a);
        // Für den Umkreis-Hinweis und das Widget
        TermNotify.savePos(a, loc);
        // loc is read before build so that filtering and distances use the new position.
        build();
    }

    /** Zurück: erst die Suche leeren, dann zur ersten Ebene; true, wenn etwas zu war. */
    boolean back() {
        if (rooms) return false;
        // Clearing the text fires the field's watcher, which refilters the list.
        if (search != null && search.length() > 0) { search.setText(""); return true; }
        if (!sub.equals(home)) { show(home); return true; }
        return false;
    }

    private void show(String s) {
        // Only reachable when segs is filled, since back() returns early in rooms mode.
        sub = s;
        for (int i = 0; i < subs.length; i++) Ui.styleChip(segs.get(i), subs[i].equals(s));
        build();
    }

    private void build() {
        // Resetting the list fields makes late callbacks such as Prides.refresh or TRoom.active
        // find null and draw nothing into removed views; tGen++ stops term steps already posted.
        body.removeAllViews();
        search = null;
        tList = vList = eList = rList = null;
        tGen++;
        if (rooms) buildRooms();
        else if (TERMS.equals(sub)) buildTerms();
        else if (VENUES.equals(sub)) buildVenues();
        else buildEvents();
        // Offline, chats keeps its old counts and nothing is fetched.
        if (!Identity.get(a).online()) return;
        TRoom.active(a, items -> {
            chats.clear();
            for (int i = 0; items != null && i < items.length(); i++) {
                JSONObject o = items.optJSONObject(i);
                if (o != null) chats.put(o.optString("id"), o.optInt("n"));
            }
            // The events view is not redrawn here; its cards read chats only when they are built.
            if (rooms) showRooms(items);
            else if (TERMS.equals(sub)) showTerms();
            else if (VENUES.equals(sub)) showVenues();
        });
    }

    // ── Termine ─────────────────────────────────────────────────────────

    private void buildTerms() {
        // The hint shows until it is tapped once; the tap stores the flag and removes the hint at
        // once.
        if (!a.getSharedPreferences("ui", Context.MODE_PRIVATE).getBoolean("evTipSeen", false)) {
            TextView tip = Ui.text(a, "💡 " + L.t("Tippe auf einen Termin für Chatraum, Merken und Kalender. Lang drücken zeigt alle Details."),
                    13, Ui.TEXT2, Ui.REGULAR);
            tip.setBackground(Ui.rounded(Ui.alpha(Ui.PETROL_LIGHT, 36), dp(12)));
            tip.setPadding(dp(12), dp(8), dp(12), dp(8));
            tip.setOnClickListener(v -> {
                a.getSharedPreferences("ui", Context.MODE_PRIVATE).edit().putBoolean("evTipSeen", true).apply();
                body.removeView(tip);
            });
            body.addView(tip, Ui.margins(Ui.lp(-1, -2), 0, 0, 0, dp(8)));
        }
        body.addView(searchField(L.t("Stadt, Land oder Name suchen"), tQuery, s -> { tQuery = s; showTerms(); }));

        List<TextView> acts = new ArrayList<>();
        acts.add(chip("📅 " + L.t("Monat"), v -> Prides.month(a, loc, myCc(), tKind, tCat)));
        acts.add(chip("🗺️ " + L.t("Karte"), v -> TermMap.show(a, tShown, loc, this::chatsOf)));
        // The settings callback rewrites this chip's own label once the alert distance has
        // changed.
        acts.add(chip(alertLabel(), v -> TermNotify.settings(a, () -> ((TextView) v).setText(alertLabel()))));
        acts.add(chip("🔔 " + L.t("Abonnieren"), v -> Prides.subscribe(a, myCc())));
        // The suggestion form opens for the kind the list is filtered to.
        acts.add(chip("➕ " + L.t("Termin vorschlagen"), v -> Suggest.open(a, "fest".equals(tKind) ? "fest" : "pride")));
        body.addView(Prides.chipRow(a, acts), top(8));

        List<TextView> scope = new ArrayList<>();
        // Everywhere means no location, not near and no continent; scopeChip highlights the chip
        // whose near flag and continent equal the current filter.
        scope.add(scopeChip(null, false, "", "🌍 " + L.t("Überall")));
        scope.add(scopeChip(loc, true, "", "📍 " + L.t("In der Nähe")));
        for (String c : Prides.CONT_ORDER) scope.add(scopeChip(null, false, c, Prides.contName(c)));
        body.addView(Prides.chipRow(a, scope), top(8));

        List<TextView> kinds = new ArrayList<>();
        kinds.add(tagChip("kind", "", "", 0, L.t("Alle"), tKind.isEmpty()));
        kinds.add(tagChip("kind", "pride", "", 0, "🏳️‍🌈 " + L.t("Pride & CSD"), "pride".equals(tKind)));
        kinds.add(tagChip("kind", "fest", "", 0, "🎉 " + L.t("Festivals"), "fest".equals(tKind)));
        body.addView(Prides.chipRow(a, kinds), top(8));

        List<TextView> cats = new ArrayList<>();
        // The first chip, with an empty category, is the one termsTagClicked highlights when the
        // kind changes.
        cats.add(tagChip("cat", "fest", "", 0, L.t("Alle Festivals"), tCat.isEmpty()));
        for (String c : Prides.FEST_CATS) cats.add(tagChip("cat", "fest", c, 0, Prides.catName(c), c.equals(tCat)));
        tCats = Prides.chipRow(a, cats);
        tCats.setVisibility("fest".equals(tKind) ? View.VISIBLE : View.GONE);
        body.addView(tCats, top(8));

        List<TextView> range = new ArrayList<>();
        // Paired by index with names: 0 is all dates, -1 today, -2 the weekend, and 7 and 30 are
        // day counts.
        int[] days = {0, -1, -2, 7, 30};
        String[] names = {L.t("Alle Termine"), L.t("Heute"), L.t("Wochenende"), L.t("7 Tage"), L.t("30 Tage")};
        for (int i = 0; i < days.length; i++) range.add(tagChip("range", "", "", days[i], names[i], days[i] == tRange));
        body.addView(Prides.chipRow(a, range), top(8));

        tSum = head("");
        body.addView(tSum, top(12));
        tList = Ui.column(a);
        body.addView(tList);
        // Created once per build and moved by termsRun to the end of the list whenever more
        // entries remain.
        tMore = Ui.button(a, "", 1);
        body.addView(Ui.text(a, L.t("Termine von den Webseiten der Veranstalter, ohne Gewähr."), 11, Ui.TEXT3, Ui.REGULAR), top(14));
        showTerms();
        // Redraws only if this pane still shows the terms tab when the refreshed data arrives.
        Prides.refresh(a, () -> { if (!rooms && TERMS.equals(sub)) showTerms(); });
    }

    private TextView scopeChip(Location l, boolean near, String cont, String label) {
        TextView c = Ui.chip(a, label, near == tNear && cont.equals(tScope));
        c.setOnClickListener(new MeetPaneTermsLocationClick(this, l, near, cont, label));
        return c;
    }

    private TextView tagChip(String group, String kind, String cat, int range, String label, boolean on) {
        TextView c = Ui.chip(a, label, on);
        c.setOnClickListener(new MeetPaneTermsTagClick(this, group, kind, cat, range));
        return c;
    }

    /** Filtert die kommenden Termine (oder die Suchtreffer) und lässt sie schrittweise zeichnen. */
    private void showTerms() {
        if (tList == null) return;
        String q = tQuery.trim();
        // Without a query the upcoming entries are used, otherwise the search hits; only the
        // former get month headings below.
        List<Prides.P> src = q.isEmpty() ? Prides.upcoming(a, loc) : Prides.search(a, q);
        // search setzt die Entfernungen zurück, upcoming trägt sie wieder ein
        if (!q.isEmpty() && loc != null) Prides.upcoming(a, loc);
        String[] r = Prides.range(tRange);
        List<Prides.P> out = new ArrayList<>();
        for (Prides.P p : src) {
            if ("pride".equals(tKind) && Prides.isFest(p)) continue;
            if ("fest".equals(tKind) && (!Prides.isFest(p) || (!tCat.isEmpty() && !tCat.equals(p.cat)))) continue;
            if (r != null && !Prides.occursIn(p, r[0], r[1])) continue;
            // km < 0 means the distance is unknown, and such entries are dropped from the near
            // view.
            if (tNear && (p.km < 0 || p.km > NEAR_KM)) continue;
            if (!tScope.isEmpty() && !tScope.equals(Prides.cont(p.cc))) continue;
            out.add(p);
        }
        tShown = out;
        // Posts the first step: from 0, up to one PAGE, with month headings only when no query is
        // set. ++tGen marks every step posted earlier as outdated.
        ui.post(new MeetPaneTermsRunnable(this, tList, 0, out, "", q, PAGE, q.isEmpty(),
                "fest".equals(tKind) ? "fest" : "pride", true, L.t("Weitere Termine"), tMore, ++tGen, tSum));
    }

    /**
     * Ein Schritt der Terminliste: zeichnet ab from höchstens STEP Zeilen bis until, dann den
     * nächsten Schritt oder am Seitenende den Knopf „more". month ist die Monatsüberschrift der
     * letzten Zeile (heads: Überschriften an), query und kind dienen der leeren Liste, first leert
     * die Liste und schreibt die Zahl in sum. Ein Schritt einer älteren Liste (gen) tut nichts.
     */
    void termsRun(LinearLayout list, int from, List items, String month, String query, int until,
                  boolean heads, String kind, boolean first, String more, TextView moreView, int gen, TextView sum) {
        if (gen != tGen) return;
        if (first) {
            list.removeAllViews();
            // Written only by the first step, so the count covers all filtered entries and not
            // only the ones drawn.
            sum.setText(L.t("{0} Termine").replace("{0}", String.valueOf(items.size()))
                    + (tScopeLabel.isEmpty() ? "" : " · " + tScopeLabel));
            if (items.isEmpty()) {
                list.addView(note(query.isEmpty() ? L.t("Keine Termine für diese Auswahl.")
                        : L.t("Nichts gefunden zu „{0}“.").replace("{0}", query)), top(8));
                TextView s = Ui.button(a, "➕ " + L.t("Termin vorschlagen"), 1);
                s.setOnClickListener(v -> Suggest.open(a, kind));
                list.addView(s, top(10));
                return;
            }
        }
        // Example: 100 entries, until 60. Steps draw 0–14, 15–29 and so on up to 59; after that 40
        // remain, so the button reads "(40)". A tap draws them with a new until of 120.
        int max = Math.min(until, items.size()), end = Math.min(max, from + STEP);
        for (int i = from; i < end; i++) {
            Prides.P p = (Prides.P) items.get(i);
            // The first seven characters of the key are read as yyyy-MM, which monthName parses.
            String m = p.key.substring(0, 7);
            if (heads && !m.equals(month)) {
                list.addView(head(monthName(m)), top(12));
                // The month is handed on to the next step, so a heading is not repeated where two
                // steps meet.
                month = m;
            }
            list.addView(Prides.row(a, p, chatsOf(p)), top(6));
        }
        // Within a page the same until is kept; at the page end, until becomes end + PAGE for the
        // next tap.
        Runnable next = new MeetPaneTermsRunnable(this, list, end, items, month, query, end < max ? until : end + PAGE,
                heads, kind, false, more, moreView, gen, sum);
        // Posting instead of looping draws at most STEP rows per main-thread turn.
        if (end < max) { ui.post(next); return; }
        if (end < items.size()) {
            moreView.setText(more + " (" + (items.size() - end) + ")");
            // The tap runs the next step directly, so the first rows of the next page appear at
            // once.
            moreView.setOnClickListener(v -> { list.removeView(moreView); next.run(); });
            // The button may still hang at an earlier spot in this list or in a list from before,
            // so it is detached first.
            if (moreView.getParent() != null) ((ViewGroup) moreView.getParent()).removeView(moreView);
            list.addView(moreView, top(10));
        }
    }

    /** Bereich: „In der Nähe" (mit Standort) oder ein Kontinent; leer und nicht nah = überall. */
    void termsLocationClicked(Location l, boolean near, String cont, String label, View chip) {
        // Choosing near without a location only shows a hint; filter and selection stay as they
        // were.
        if (near && l == null) { Ui.toast(a, L.t("Erlaube den Standort, dann geht der Umkreis.")); return; }
        tNear = near;
        tScope = cont;
        // The label is kept only for a real restriction, so the count line mentions it.
        tScopeLabel = near || !cont.isEmpty() ? label : "";
        pick(chip);
        showTerms();
    }

    /** Filter-Chip; group sagt, was er setzt: "kind" (Pride/Festival), "cat" oder "range" (Prides.range). */
    void termsTagClicked(String group, String kind, String cat, int range, View chip) {
        if ("kind".equals(group)) {
            tKind = kind;
            tCat = "";
            tCats.setVisibility("fest".equals(kind) ? View.VISIBLE : View.GONE);
            // Reaches the first category chip through tCats' first child, so it relies on
            // Prides.chipRow keeping the chips in one inner ViewGroup.
            pick(((ViewGroup) ((ViewGroup) tCats).getChildAt(0)).getChildAt(0));
        } else if ("cat".equals(group)) tCat = cat;
        else tRange = range;
        pick(chip);
        showTerms();
    }

    int chatsOf(Prides.P p) {
        // Rooms without a count, or no counts loaded yet, give 0.
        Integer n = chats.isEmpty() ? null : chats.get(TRoom.prideId(p));
        return n == null ? 0 : n;
    }

    private String alertLabel() {
        int km = TermNotify.km(a);
        return "🔔 " + (km > 0 ? L.t("Hinweis bis {0} km").replace("{0}", String.valueOf(km)) : L.t("Hinweis in der Nähe"));
    }

    private static String myCc() {
        String cc = Locale.getDefault().getCountry();
        // Returns null when the default locale has no two-letter country.
        return cc.length() == 2 ? cc : null;
    }

    private static String monthName(String ym) {
        try {
            return new SimpleDateFormat("LLLL yyyy", L.locale()).format(new SimpleDateFormat("yyyy-MM", Locale.ROOT).parse(ym));
        } catch (Exception e) { return ym; }
    }

    // ── Orte ────────────────────────────────────────────────────────────

    private void buildVenues() {
        // Each keystroke stores the text in vSel[1] and restarts at the first page.
        body.addView(searchField(L.t("Stadt oder Name suchen"), vSel[1], s -> { vSel[1] = s; vLimit = PAGE; showVenues(); }));
        String[] keys = {"bar", "club", "sauna", "star"};
        String[] labels = {"🍸 " + L.t("Bars"), "🪩 " + L.t("Clubs"), "♨️ " + L.t("Saunen"), "★ " + L.t("Gemerkt")};
        List<TextView> kinds = new ArrayList<>();
        for (int i = 0; i < keys.length; i++) {
            TextView c = Ui.chip(a, labels[i], keys[i].equals(vSel[0]));
            // Chips with a kind change the sort; the button below passes no kind and the device
            // country, so it opens a suggestion.
            c.setOnClickListener(new MeetPaneVenuesClick(this, vSel, null, null, keys[i]));
            kinds.add(c);
        }
        body.addView(Prides.chipRow(a, kinds), top(8));
        vList = Ui.column(a);
        body.addView(vList, top(4));
        TextView tip = Ui.button(a, "➕ " + L.t("Lokal fehlt? Vorschlagen"), 1);
        tip.setOnClickListener(new MeetPaneVenuesClick(this, vSel, null, myCc(), null));
        body.addView(tip, top(14));
        String ver = Venues.version(a);
        body.addView(Ui.text(a, Venues.SOURCE + (ver.isEmpty() ? "" : " · " + L.t("Stand") + " " + ver), 11, Ui.TEXT3, Ui.REGULAR), top(10));
        showVenues();
        Venues.refresh(a, () -> { if (!rooms && VENUES.equals(sub)) showVenues(); });
    }

    /** Orte der Sorte (oder die gemerkten), passend zur Suche, nach Städten: die nächste zuerst. */
    private void showVenues() {
        if (vList == null) return;
        vList.removeAllViews();
        boolean stars = "star".equals(vSel[0]);
        // The query is normalised and split into words, which Venues.matches checks.
        String[] parts = Prides.norm(vSel[1]).trim().split("\\s+");
        List<Venues.V> list = new ArrayList<>();
        // The saved view goes through all three kinds and keeps only the starred venues.
        for (String k : stars ? KINDS : new String[]{vSel[0]})
            for (Venues.V v : Venues.of(a, k, loc))
                if ((!stars || Venues.starred(a, v)) && Venues.matches(v, parts)) list.add(v);
        Venues.sortByKm(list);
        Map<String, List<Venues.V>> cities = new LinkedHashMap<>();
        // Sorted by distance first; the LinkedHashMap keeps the first-seen order, so the nearest
        // city leads.
        for (Venues.V v : list) cities.computeIfAbsent(Venues.cityKey(v), k -> new ArrayList<>()).add(v);
        if (list.isEmpty())
            vList.addView(note(stars ? L.t("Noch nichts gemerkt. Tippe bei einem Ort auf „Merken“.") : L.t("Keine Orte gefunden.")), top(10));
        // n counts rows across cities. At n = vLimit no new city starts, and a started city stops
        // after its last allowed row.
        int n = 0;
        for (List<Venues.V> group : cities.values()) {
            if (n >= vLimit) break;
            Venues.V first = group.get(0);
            LinearLayout h = Ui.row(a);
            h.setGravity(Gravity.CENTER_VERTICAL);
            h.addView(Ui.text(a, Venues.flag(first.cc) + " " + Venues.cityTitle(first), 14, Ui.TEXT, Ui.BOLD), Ui.lp(0, -2, 1));
            // Lokal in dieser Stadt vorschlagen
            TextView add = Ui.text(a, "＋", 18, Ui.PETROL_LIGHT, Ui.BOLD);
            add.setPadding(dp(12), 0, dp(4), 0);
            add.setOnClickListener(new MeetPaneVenuesClick(this, vSel, first.city, first.cc, null));
            h.addView(add);
            vList.addView(h, top(14));
            for (Venues.V v : group) {
                if (n++ >= vLimit) break;
                Integer m = chats.isEmpty() ? null : chats.get(Venues.roomId(v));
                // In the saved view, showVenues is passed on so a change there redraws the list.
                vList.addView(Venues.row(a, v, m == null ? 0 : m, stars ? this::showVenues : null), top(6));
            }
        }
        // The button shows how many of all matching venues lie beyond vLimit.
        if (list.size() > vLimit) {
            TextView more = Ui.button(a, L.t("Weitere Orte") + " (" + (list.size() - vLimit) + ")", 1);
            more.setOnClickListener(v -> { vLimit += PAGE; showVenues(); });
            vList.addView(more, top(10));
        }
    }

    /** Sorten-Chip (kind) setzt sel[0]; ohne kind ein Vorschlag für ein fehlendes Lokal in city/cc. */
    void venuesClicked(String[] sel, String city, String cc, String kind, View v) {
        // In the saved view no kind is preset for the suggestion.
        if (kind == null) { VenueTip.missing(a, "star".equals(sel[0]) ? null : sel[0], city, cc); return; }
        sel[0] = kind;
        vLimit = PAGE;
        pick(v);
        showVenues();
    }

    // ── Events der Community ────────────────────────────────────────────

    private void buildEvents() {
        LinearLayout h = Ui.row(a);
        h.setGravity(Gravity.CENTER_VERTICAL);
        h.addView(Ui.text(a, L.t("Events in deiner Nähe"), 16, Ui.TEXT, Ui.BOLD), Ui.lp(0, -2, 1));
        h.addView(chip("📅 " + L.t("Kalender"), v -> CalSync.menu(a, this::refresh)));
        body.addView(h);
        LinearLayout list = eList = Ui.column(a);
        body.addView(list, top(4));
        // Offline, only a note is shown and nothing is loaded.
        if (!Identity.get(a).online()) { list.addView(note(L.t("Dafür muss der Online-Modus an sein.")), top(8)); return; }
        list.addView(note(L.t("Lädt …")), top(8));
        // The callbacks fill this build's list, captured locally, not the eList field.
        loadEvents(() -> {
            list.removeAllViews();
            if (events.length() == 0) list.addView(note(L.t("Gerade keine Events in deiner Nähe.")), top(8));
            for (int i = 0; i < events.length(); i++)
                if (events.optJSONObject(i) != null) list.addView(eventCard(events.optJSONObject(i)), top(8));
        }, () -> {
            list.removeAllViews();
            list.addView(note(L.t("Hat nicht geklappt – Internet an?")), top(8));
        });
    }

    /** GET /events nach events; danach zieht der Handy-Kalender nach (falls an). */
    private void loadEvents(Runnable then, Runnable fail) {
        Context c = a.getApplicationContext();
        // The first lambda does the network work; its result goes to the second, and an error goes
        // to the third, which runs fail only if one was given.
        Friends.bg(a, () -> {
            JSONArray items = NetEngine.get(c).api("GET", "/events", null).optJSONArray("items");
            CalSync.syncAll(c, items);
            // A missing items array becomes an empty one, so callers can read length.
            return items == null ? new JSONArray() : items;
        }, items -> { events = items; then.run(); }, e -> { if (fail != null) fail.run(); });
    }

    private View eventCard(JSONObject ev) {
        String id = ev.optString("id"), title = ev.optString("title");
        String when = Events.when(ev.optLong("start"), ev.optLong("end"));
        LinearLayout card = Ui.card(a);
        if (ev.optBoolean("mine")) card.addView(Ui.text(a, "✏️ " + L.t("Dein Event"), 12, Ui.PETROL_LIGHT, Ui.BOLD));
        card.addView(Ui.text(a, title, 16, Ui.TEXT, Ui.BOLD));
        card.addView(Ui.text(a, "📅 " + when, 14, Ui.PETROL_LIGHT, Ui.MEDIUM), top(4));
        String km = Venues.km(ev.optDouble("d", -1));
        card.addView(Ui.text(a, "📍 " + ev.optString("place") + (km.isEmpty() ? "" : " · " + km), 13, Ui.TEXT2, Ui.REGULAR), top(2));
        if (!ev.optString("descr").isEmpty()) card.addView(Ui.text(a, ev.optString("descr"), 14, Ui.TEXT, Ui.REGULAR), top(6));
        List<TextView> acts = new ArrayList<>();
        // go = 1 means the user has signed up; the chip starts highlighted in that case.
        boolean going = ev.optInt("go") == 1;
        TextView go = Ui.chip(a, goLabel(going), going);
        go.setOnClickListener(v -> rsvp(ev, go));
        acts.add(go);
        Integer n = chats.get(TRoom.eventId(id));
        acts.add(chip(L.t("💬 Chatraum") + (n == null || n == 0 ? "" : " (" + n + ")"),
                v -> TRoom.open(a, TRoom.eventId(id), title, when)));
        acts.add(chip("📅 " + L.t("Eintragen"), v -> CalSync.insertIntent(a, ev)));
        // isNull keeps a JSON null from turning into link text.
        String url = ev.isNull("url") ? "" : ev.optString("url");
        // Only http and https links get a website chip.
        if (url.startsWith("https://") || url.startsWith("http://")) acts.add(chip("🌐 " + L.t("Webseite"), v -> Links.open(a, url)));
        card.addView(Prides.chipRow(a, acts), top(8));
        return card;
    }

    private static String goLabel(boolean going) {
        return going ? "✓ " + L.t("Ich bin dabei") : "🙋 " + L.t("Dabei sein");
    }

    /** Zu- oder Absage beim Server, dann Erinnerung (Events.tick) und Handy-Kalender nachziehen. */
    private void rsvp(JSONObject ev, TextView chip) {
        // The new state is the opposite of the stored one.
        boolean go = ev.optInt("go") != 1;
        Context c = a.getApplicationContext();
        // Disabled while the request runs, so it cannot be sent twice.
        chip.setEnabled(false);
        Friends.bg(a, () -> {
            NetEngine.get(c).api("POST", "/event/" + ev.optString("id"), new JSONObject().put("go", go ? 1 : 0));
            // ev is changed in place, so the next tap flips back and rsvp reads the new state.
            ev.put("go", go ? 1 : 0);
            Events.remember(c, ev, go);
            if (go) CalSync.put(c, ev);
            else CalSync.remove(c, ev.optString("id"));
            return go;
        }, on -> {
            chip.setEnabled(true);
            chip.setText(goLabel(on));
            Ui.styleChip(chip, on);
            if (on) Ui.toast(a, L.t("Du bekommst kurz vor Beginn eine Erinnerung."));
        }, e -> {
            chip.setEnabled(true);
            Ui.toast(a, L.t("Hat nicht geklappt – Internet an?"));
        });
    }

    // ── Räume ───────────────────────────────────────────────────────────

    private void buildRooms() {
        int n = Rooms.present(a).size();
        body.addView(entry("💬 " + L.t("Orts-Raum"), n == 0
                ? L.t("Chat mit allen, die per Bluetooth in der Nähe sind. Gerade ist niemand in Reichweite.")
                : L.t("{n} in Bluetooth-Reichweite – schreib allen auf einmal.").replace("{n}", String.valueOf(n)),
                () -> a.startActivity(new Intent(a, RoomActivity.class))));
        // Simple mode gathers the three scan features behind a single entry.
        if (Simple.on(a)) {
            body.addView(entry("✨ " + L.t("Mehr Funktionen"),
                    L.t("Wer ist hier im Raum?, Anstoßen und Orte mit QR-Check-in"), () -> Simple.more(a)), top(8));
        } else {
            body.addView(entry("🔊 " + L.t("Wer ist hier im Raum?"),
                    L.t("Findet Leute im selben Raum über leise, hohe Töne."), () -> RoomScan.start(a)), top(8));
            body.addView(entry("🤜🤛 " + L.t("Anstoßen"),
                    L.t("Handys sanft aneinanderstoßen und euch gegenseitig finden."), () -> Bump.start(a)), top(8));
            body.addView(entry("📍 " + L.t("Orte mit QR-Check-in"),
                    L.t("Sehen, wer gerade an einem Ort eingecheckt ist."), () -> Places.list(a)), top(8));
        }
        body.addView(head(L.t("Aktive Chaträume")), top(18));
        rList = Ui.column(a);
        body.addView(rList, top(4));
        // A placeholder until TRoom.active calls showRooms from build.
        rList.addView(note(Identity.get(a).online() ? L.t("Lädt …") : L.t("Chaträume brauchen den Online-Modus")));
    }

    /** Aktive Räume; Namen aus Terminen, Orten und Events (die werden bei Bedarf nachgeladen). */
    private void showRooms(JSONArray items) {
        if (rList == null) return;
        rList.removeAllViews();
        if (items == null) { rList.addView(note(L.t("Der Chat ist gerade nicht erreichbar."))); return; }
        if (items.length() == 0)
            rList.addView(note(L.t("Gerade ist in keinem Chatraum etwas los. Jeder Termin und jeder Ort hat einen.")));
        // Room ID prefixes p, v and e tell which sources must be read for names; sources with no
        // room are skipped.
        boolean p = false, v = false, e = false;
        for (int i = 0; i < items.length(); i++) {
            String id = items.optJSONObject(i) == null ? "" : items.optJSONObject(i).optString("id");
            p |= id.startsWith("p"); v |= id.startsWith("v"); e |= id.startsWith("e");
        }
        Map<String, String[]> names = new HashMap<>();
        if (p) for (Prides.P x : Prides.all(a)) names.put(TRoom.prideId(x), new String[]{x.name, Prides.when(x) + " · " + x.city});
        if (v) for (Venues.V x : Venues.all(a)) names.put(Venues.roomId(x), new String[]{x.name, x.city});
        for (int i = 0; events != null && i < events.length(); i++) {
            JSONObject x = events.optJSONObject(i);
            if (x != null) names.put(TRoom.eventId(x.optString("id")),
                    new String[]{x.optString("title"), Events.when(x.optLong("start"), x.optLong("end"))});
        }
        for (int i = 0; i < items.length(); i++) {
            JSONObject o = items.optJSONObject(i);
            if (o == null) continue;
            String id = o.optString("id");
            String[] nm = names.get(id);
            // Rooms without a known name show a generic title and no detail.
            String name = nm == null ? L.t("Chatraum") : nm[0], about = nm == null ? "" : nm[1];
            int n = o.optInt("n");
            rList.addView(entry("💬 " + name, (about.isEmpty() ? "" : about + " · ")
                    + L.t(n == 1 ? "{n} Nachricht" : "{n} Nachrichten").replace("{n}", String.valueOf(n)),
                    () -> TRoom.open(a, id, name, about)), top(6));
        }
        // When event rooms exist but events are not loaded yet, they are loaded once and the list
        // is drawn again; a failure leaves the generic names.
        if (e && events == null) loadEvents(() -> showRooms(items), null);
    }

    private View entry(String title, String text, Runnable go) {
        LinearLayout card = Ui.column(a);
        card.setBackground(Ui.ripple(Ui.rounded(Ui.cardBg(), dp(16))));
        card.setPadding(dp(14), dp(12), dp(14), dp(12));
        card.addView(Ui.text(a, title, 16, Ui.TEXT, Ui.BOLD));
        card.addView(Ui.text(a, text, 13, Ui.TEXT2, Ui.REGULAR), top(2));
        card.setOnClickListener(x -> go.run());
        return card;
    }

    // ── Kleinteile ──────────────────────────────────────────────────────

    private EditText searchField(String hint, String text, Consumer<String> on) {
        EditText f = Ui.field(a, "🔎 " + hint, 60);
        // Set before the watcher is attached, so filling in the old query does not trigger a
        // refilter.
        f.setText(text);
        f.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int st, int c, int af) {}
            @Override public void onTextChanged(CharSequence s, int st, int b, int c) {}
            // Every change passes the full text on, so the list filters while typing.
            @Override public void afterTextChanged(Editable s) { on.accept(s.toString()); }
        });
        // Remembered so back() can clear it first.
        search = f;
        return f;
    }

    /** Hebt chip hervor und alle anderen Chips derselben Reihe ab. */
    private static void pick(View chip) {
        ViewGroup row = (ViewGroup) chip.getParent();
        for (int i = 0; i < row.getChildCount(); i++)
            if (row.getChildAt(i) instanceof TextView) Ui.styleChip((TextView) row.getChildAt(i), row.getChildAt(i) == chip);
    }

    private TextView chip(String label, View.OnClickListener l) {
        // Starts unselected; pick or styleChip set the state later.
        TextView c = Ui.chip(a, label, false);
        c.setOnClickListener(l);
        return c;
    }

    private TextView head(String s) { return Ui.text(a, s, 13, Ui.TEXT2, Ui.BOLD); }

    private TextView note(String s) { return Ui.text(a, s, 14, Ui.TEXT2, Ui.REGULAR); }

    private LinearLayout.LayoutParams top(int d) { return Ui.margins(Ui.lp(-1, -2), 0, dp(d), 0, 0); }

    private int dp(float v) { return Ui.dp(a, v); }
}
