/*
 * Runs a swipeable feature tour of full-screen pages, each an emoji, a title and a body text, and
 * records in shared preferences that the tour has been seen. The page table is built once when the
 * class loads: the default pages are copied, four of them are swapped out by their emoji, and an
 * extra page is inserted after the welcome. onCreate builds the whole view tree in code. Buttons,
 * flings and Back all call go, which fades the current page out and then calls show to fill in the
 * new page, restyle the progress dots and fade it back in. Skip, the last page's button and Back
 * on the first page all end in done, which marks the tour seen and finishes with RESULT_OK.
 */
package de.brivoto.nahbar;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Swipeable feature tour. Shown until marked as seen, or again when started with EXTRA_AGAIN.
 */
public class TourActivity extends Activity {

    /**
     * A missing extra reads as false, so the last page then picks its wording from the onboarded
     * check alone; the extra changes nothing before the last page.
     */
    static final String EXTRA_AGAIN = "again";
    private static final String PREFS = "app";
    /**
     * seen and markSeen share this key, so a different key value makes seen() report false again
     * for every install until markSeen writes the new key.
     */
    private static final String KEY = "tour_v25";

    // Each page: { big emoji, title, text }
    private static final String[][] R_PAGES = {
            {"👋", L.t("Willkommen bei Rangr"),
                    L.t("Lerne Menschen kennen, die gerade wirklich in deiner Nähe sind. ")
                            + L.t("Ohne Werbung, ohne Tracking, ohne Algorithmus, der dir etwas verkaufen will.")},
            {"💚", L.t("Warum es Rangr gibt"),
                    L.t("„Ich habe Rangr gegründet, weil ich es leid war, dass große Konzerne unsere Community mit teuren Abos und endloser Werbung abspeisen. Dabei sollte es um etwas ganz Einfaches gehen: einander näherzukommen. Auch mal dem Menschen eine Chance zu geben, der zufällig ein paar Meter weiter steht – für ein Date, eine Freundschaft oder einfach, um zusammen zu lachen. Genau dafür gibt es Rangr.“")
                            + "\n\n" + L.t("– Alex, Gründer")},
            {"📡", L.t("Direkt per Bluetooth"),
                    L.t("Rangr findet Leute in Funkreichweite – etwa 30 bis 80 Meter – sogar ganz ohne Internet. ")
                            + L.t("Im Zug, im Flugzeug, auf dem Festival. Im Raster siehst du, wer gerade da ist.")},
            {"🌍", L.t("Und auf Wunsch übers Internet"),
                    L.t("Mit „Auch über das Internet“ siehst du zusätzlich Leute weiter weg. ")
                            + L.t("Dein genauer Standort verlässt nie das Handy – andere sehen nur eine gerundete Entfernung.")},
            {"🔐", L.t("Deine Chats gehören dir"),
                    L.t("Jede Nachricht ist Ende-zu-Ende-verschlüsselt und wird nur auf den Handys gespeichert, die miteinander schreiben. ")
                            + L.t("Der Server reicht sie nur weiter und speichert nichts – nicht mal kurz auf der Platte.")
                            + " " + L.t("Sind beide online, gehen Fotos und Videos sogar direkt von Gerät zu Gerät – ohne Umweg über den Server, der nur die Verbindung vermittelt.")},
            {"💾", L.t("Deine Nachrichten liegen nur bei dir"),
                    L.t("Sie liegen nie auf dem Server, auch nicht verschlüsselt. Sichere sie deshalb selbst, zum Beispiel täglich nach Google Drive oder aufs Handy. Ein neues Gerät holt sie direkt vom alten.")},
            {"🤝", L.t("Wir sind uns begegnet"),
                    L.t("Wart ihr euch per Bluetooth ganz nah – im Café, in der Bahn, auf dem Festival? ")
                            + L.t("Rangr merkt sich wann und grob wo, nur auf deinem Handy. Im Profil siehst du eure Begegnungen, ")
                            + L.t("unter „🤝 Begegnet“ findest du alle wieder. Ab der dritten Begegnung sagt Rangr Bescheid.")},
            {"💬", L.t("Orts-Raum & Gerade da"),
                    L.t("Im Orts-Raum schreibst du mit allen, die gerade in Bluetooth-Reichweite sind – ")
                            + L.t("verschwindet nach 2 Stunden. Mit „Gerade da“ zeigst du kurz, wo du bist, z. B. „bis 22 Uhr im Biergarten“. ")
                            + L.t("Neu dabei? Dann trägst du 7 Tage lang ein 🌱 NEU – und unter „Neu“ findest du alle Neulinge.")},
            {"💘", L.t("Heimlich mögen"),
                    L.t("Tippe auf 🤍 und niemand erfährt es – außer ihr mögt euch beide. Dann bekommt ihr gleichzeitig ")
                            + L.t("Bescheid. Für den ersten Satz gibt es Eisbrecher-Fragen, und statt zu tippen kannst du auch eine ")
                            + L.t("Sprachnachricht schicken. Mit ⚙ Filter siehst du nur, wer zu dir passt.")},
            {"😉", L.t("Mehr als Worte"),
                    L.t("Winken, zwinkern, auf einen Kaffee einladen: Mit einer Geste brichst du das Eis. ")
                            + L.t("Fotos, Videos, Sticker und Gruppenchats – alles verschlüsselt. Fotos und Videos auf Wunsch nur zur Einmalansicht oder mit Ablaufzeit.")},
            {"✔️", L.t("Echt oder nicht?"),
                    L.t("Mit einem Selfie verifizierst du dein Profil und bekommst den blauen Haken. ")
                            + L.t("Andere bewerten, ob ein Profil echt wirkt – daraus entsteht ein Echtheits-Score. ")
                            + L.t("Auf Wunsch dürfen dir nur Verifizierte schreiben, alle anderen schicken erst eine Anfrage.")},
            {"🔄", L.t("Fairer Fototausch"),
                    L.t("„Ich zeig dir meins, wenn du mir deins zeigst“: Ihr seht erst nur eine winzige, ")
                            + L.t("verpixelte Vorschau. Die echten Fotos gehen erst raus, wenn ihr beide zugestimmt habt. ")
                            + L.t("Das vermutliche Aufnahmedatum aus den Bilddaten wird angezeigt – mit Hinweis, dass es verändert sein kann.")},
            {"🔗", L.t("Dein Link"),
                    L.t("Teile dein Profil per QR-Code oder als Link wie link.example/DeinName. ")
                            + L.t("Instagram oder eine eigene Seite kannst du im Profil verlinken. Neue Versionen meldet Rangr beim Start.")},
            {"🛡", L.t("Sicher beim Date"),
                    L.t("Wähle eine Vertrauensperson und stell einen Date-Check-in: Meldest du dich danach nicht, ")
                            + L.t("bekommt sie automatisch deinen Standort. Live-Standort auf Zeit, Notfall-Knopf, Melden mit Beweis – und im ")
                            + L.t("🥷 Tarnmodus sehen dich nur deine Favoriten. Alles unter „Ich → Unterwegs“.") + " "
                            + L.t("Mit „IP-Adresse verbergen“ läuft alles über den Server, und niemand sieht deine IP-Adresse.")},
            {"🎉", L.t("Events & Reise-Modus"),
                    L.t("CSD, Party oder Stammtisch: Unter 🎉 Events siehst du, was in der Nähe los ist und wer hingeht. ")
                            + L.t("Vor Ort öffnet sich der Event-Raum. Mit dem ✈️ Reise-Modus bist du schon vor der Reise in der Zielstadt sichtbar – kostenlos.")},
            {"🔐", L.t("Alben, Fragen & Gemeinsamkeiten"),
                    L.t("Leg bis zu 10 Alben an. Offene sieht jeder, der dein Profil sieht. Geschlossene sieht nur, wem du sie auf Zeit freigibst, und du siehst, wer was angeschaut hat. ")
                            + L.t("Bis zu drei Profil-Fragen zeigen, wer du bist, und Rangr verrät, was ihr gemeinsam mögt. Am Geburtstag gibt's ein 🎂.")},
            {"📶", L.t("Weiterreichen ohne Netz"),
                    L.t("Kein Empfang auf dem Festival? Andere Rangr-Handys reichen kurze Nachrichten per Bluetooth weiter – doppelt verschlüsselt. ")
                            + L.t("Wer weiterreicht, sieht weder von wem noch an wen noch was. Abschalten kannst du das unter „Ich → Unterwegs“.")},
            {"🗝️", L.t("Sperre, Tresor & Sicherung"),
                    L.t("Schütze Rangr mit PIN oder Fingerabdruck. Private Fotos und Videos liegen im ")
                            + L.t("verschlüsselten Tresor statt in der Galerie. Sicherungen gehen auf Wunsch täglich in deine Nextcloud ")
                            + L.t("oder an deinen eigenen Telegram-Bot. Mit einer Sicherung kommst du nach dem Abmelden zurück, aber nicht mehr, wenn du dein Konto überall gelöscht hast.")},
            {"🔒", L.t("Verschlüsselt, auch auf dem Gerät"),
                    L.t("Deine Chats, Fotos, Videos und dein Kontoschlüssel liegen auch auf dem Handy verschlüsselt. Der Schlüssel dazu steckt im Sicherheitschip deines Handys. Dein Konto kann auf mehreren Geräten laufen. ")
                            + L.t("„Nur dieses Gerät abmelden“ vernichtet den Schlüssel sofort, auch ohne Internet. „Konto überall löschen“ ist endgültig: Deine Kontakte sehen dann „Gelöschtes Konto“, und du fängst ganz neu an. Beides findest du unter „Ich → App und Konto“ bei „Abmelden oder löschen“.")},
            {"🌍", L.t("In deiner Sprache"),
                    L.t("Rangr spricht 31 europäische Sprachen – automatisch die deines Handys. Umstellen kannst du das jederzeit unter „Ich → Sprache“. ")
                            + L.t("Und auf dem Startbildschirm zeigt dir das Widget, wie viele gerade in der Nähe sind.")},
            {"✨", L.t("Los geht's"), ""},
    };

    // The Strangr variant of the pages, computed once.
    private static final String[][] PAGES = strangrPages();

    /**
     * Returns false when the key was never written, for example on a fresh install.
     */
    static boolean seen(Context c) {
        return c.getSharedPreferences(PREFS, MODE_PRIVATE).getBoolean(KEY, false);
    }

    static void markSeen(Context c) {
        // apply() writes to disk in the background but updates the in-memory preferences at once,
        // so seen() called right after this already returns true.
        c.getSharedPreferences(PREFS, MODE_PRIVATE).edit().putBoolean(KEY, true).apply();
    }

    /** The tour pages for Strangr: some pages get other texts, and a second page follows the welcome. */
    private static String[][] strangrPages() {
        List<String[]> pages = new ArrayList<>();
        // Reads R_PAGES while PAGES is being initialised; this works only because R_PAGES is
        // declared above PAGES, since static fields initialise in textual order and R_PAGES would
        // still be null otherwise.
        for (String[] p : R_PAGES) {
            // The string switch compares with equals on the emoji, so a case replaces every page
            // with that emoji; 🔐 and 🌍 each appear twice but have no case, so both copies pass
            // through unchanged.
            switch (p[0]) {
                case "👋":
                    pages.add(new String[]{"👋", L.t("Willkommen bei Strangr"),
                            L.t("Aus Fremden werden Freunde, Dates oder einfach gute Gespräche – mit Menschen, die gerade wirklich in deiner Nähe sind. ")
                                    + L.t("Ohne Werbung, ohne Tracking, ohne Algorithmus, der dir etwas verkaufen will.")});
                    // The extra page follows the welcome directly, so each later page sits one
                    // index further on than in R_PAGES: 21 default pages become 22.
                    pages.add(new String[]{"🤗", L.t("Für alle"),
                            L.t("Egal, wer du bist und wen du liebst: Strangr ist für alle Menschen – jedes Geschlecht, jede Orientierung. ")
                                    + L.t("Du entscheidest, was du angibst und ob du Freundschaft, Dates oder einfach Austausch suchst. ")
                                    + L.t("Intime Angaben gibt es nur, wenn du sie selbst einschaltest – und sehen können sie nur Leute, die sie auch eingeschaltet haben.")});
                    break;
                case "💚":
                    pages.add(new String[]{"💚", L.t("Warum es Strangr gibt"),
                            L.t("„Ich habe Strangr gegründet, weil ich es leid war, dass große Konzerne mit teuren Abos und endloser Werbung daran verdienen, dass Menschen einander kennenlernen wollen. Dabei sollte es um etwas ganz Einfaches gehen: einander näherzukommen. Auch mal dem Menschen eine Chance zu geben, der zufällig ein paar Meter weiter steht – für ein Date, eine Freundschaft oder einfach, um zusammen zu lachen. Genau dafür gibt es Strangr.“")
                                    + "\n\n" + L.t("– Alex, Gründer")});
                    break;
                case "🎉":
                    pages.add(new String[]{"🎉", L.t("Events & Reise-Modus"),
                            L.t("Spieleabend, Party oder Stammtisch: Unter 🎉 Events siehst du, was in der Nähe los ist und wer hingeht. ")
                                    + L.t("Vor Ort öffnet sich der Event-Raum. Mit dem ✈️ Reise-Modus bist du schon vor der Reise in der Zielstadt sichtbar – kostenlos.")});
                    break;
                case "🔄":
                    pages.add(new String[]{"🔄", L.t("Fairer Fototausch"),
                            L.t("Fotos tauschen, aber fair: Ihr seht erst nur eine winzige, verpixelte Vorschau. Die echten Fotos gehen erst raus, wenn ihr beide zugestimmt habt. ")
                                    + L.t("Das vermutliche Aufnahmedatum aus den Bilddaten wird angezeigt – mit Hinweis, dass es verändert sein kann.")});
                    break;
                // Pages without a case are added as the same array objects held in R_PAGES.
                default:
                    pages.add(p);
            }
        }
        // The zero-length array only supplies the element type; toArray allocates one of the right
        // size.
        return pages.toArray(new String[0][]);
    }

    /**
     * again is fixed in onCreate; page is the index into PAGES that is on screen and is changed
     * only in show.
     */
    private boolean again;
    private int page;
    private LinearLayout pageBox;
    private TextView emoji;
    private TextView title, text, next, skip;
    private LinearLayout dots;
    private GradientDrawable badge;

    /**
     * Delegates to Ui.dp with this activity as the context.
     */
    private int dp(float v) { return Ui.dp(this, v); }

    @SuppressLint("ClickableViewAccessibility")
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Read once here; show consults it only when it fills the last page.
        again = getIntent().getBooleanExtra(EXTRA_AGAIN, false);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Ui.BG);

        LinearLayout col = Ui.column(this);
        col.setPadding(dp(28), dp(12), dp(28), dp(24));

        // Skip (top right)
        LinearLayout top = Ui.row(this);
        top.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        skip = Ui.text(this, L.t("Überspringen"), 15, Ui.TEXT2, Ui.MEDIUM);
        skip.setPadding(dp(14), dp(12), dp(6), dp(12));
        // Skipping counts as finishing: the tour is marked seen and never shows its last page.
        skip.setOnClickListener(v -> done());
        top.addView(skip);
        col.addView(top, Ui.lp(-1, -2));

        // The animated content block
        pageBox = Ui.column(this);
        pageBox.setGravity(Gravity.CENTER);

        // Gradient icon badge
        FrameLayout badgeView = new FrameLayout(this);
        // Oval gradient running from the top-left corner to the bottom-right; the emoji TextView
        // fills it.
        badge = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{Ui.PETROL_LIGHT, Ui.PETROL});
        badge.setShape(GradientDrawable.OVAL);
        badgeView.setBackground(badge);
        TextView em = Ui.text(this, "", 64, 0xFFFFFFFF, Ui.REGULAR);
        em.setGravity(Gravity.CENTER);
        emoji = em;
        // Both -1 values are MATCH_PARENT, so the emoji is centred over the whole badge.
        badgeView.addView(em, new FrameLayout.LayoutParams(-1, -1));
        pageBox.addView(badgeView, Ui.lp(dp(168), dp(168)));

        title = Ui.text(this, "", 26, Ui.TEXT, Ui.BOLD);
        title.setGravity(Gravity.CENTER);
        pageBox.addView(title, Ui.margins(Ui.lp(-1, -2), 0, dp(36), 0, 0));

        text = Ui.text(this, "", 16, Ui.TEXT2, Ui.REGULAR);
        text.setGravity(Gravity.CENTER);
        text.setLineSpacing(0, 1.25f);
        pageBox.addView(text, Ui.margins(Ui.lp(-1, -2), 0, dp(14), 0, 0));

        col.addView(pageBox, Ui.lp(-1, 0, 1f));

        // Progress dots
        dots = Ui.row(this);
        dots.setGravity(Gravity.CENTER);
        // One dot per page, 22 in all; they get no background here because show styles all of them
        // on every page change.
        for (int i = 0; i < PAGES.length; i++) {
            View d = new View(this);
            dots.addView(d, Ui.margins(Ui.lp(dp(8), dp(8)), dp(4), 0, dp(4), 0));
        }
        col.addView(dots, Ui.margins(Ui.lp(-1, -2), 0, 0, 0, dp(20)));

        next = Ui.button(this, L.t("Weiter"), 0);
        // On the last page this asks for PAGES.length, which go treats as finishing rather than as
        // a page.
        next.setOnClickListener(v -> go(page + 1));
        col.addView(next, Ui.lp(-1, -2));

        root.addView(col, new FrameLayout.LayoutParams(-1, -1));
        setContentView(root);
        Ui.edgeToEdge(this, root);

        // Swipe between pages
        final GestureDetector gd = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            // Returning true on the down event makes the detector count the gesture, and since the
            // touch listener returns this result, pageBox goes on receiving the move and up events
            // that a fling needs.
            @Override public boolean onDown(MotionEvent e) { return true; }
            @Override public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                // Rejects flings that have no start event, are more vertical than horizontal, or
                // cover less than dp(40) horizontally, so scrolling or small wobbles do not turn
                // pages.
                if (e1 == null || Math.abs(vx) < Math.abs(vy)
                        || Math.abs(e2.getX() - e1.getX()) < dp(40)) return false;
                // A negative vx is a leftward fling and goes forward, for example vx -900 with vy
                // 100 over a long enough drag calls go(page + 1); a rightward fling on page 0 asks
                // for -1, which go ignores.
                go(vx < 0 ? page + 1 : page - 1);
                return true;
            }
        });
        // Only pageBox listens, so swipes that start on the dots, the button or the skip row do
        // not turn pages.
        pageBox.setOnTouchListener((v, ev) -> gd.onTouchEvent(ev));

        // Direction 0 shows the first page at once, with no slide or fade.
        show(0, 0);
    }

    private void go(int target) {
        // Checked before the lower bound, so moving past the last page, for example to 22 from
        // index 21, finishes the tour.
        if (target >= PAGES.length) { done(); return; }
        // Negative targets and the current page are ignored; page changes only when show runs at
        // the end of the fade-out, so during the 140 ms out-animation it still holds the old
        // index.
        if (target < 0 || target == page) return;
        // Forward moves slide the page out to the left and the new one in from the right; backward
        // moves do the reverse.
        final int dir = target > page ? 1 : -1;
        // Slide out, switch, slide in
        pageBox.animate().alpha(0f).translationX(-dir * dp(40)).setDuration(140)
                .withEndAction(() -> show(target, dir)).start();
    }

    private void show(int p, int dir) {
        // Set first, so the button, Back and fling handlers work from the new index once this page
        // is shown.
        page = p;
        String[] pg = PAGES[p];
        // The last page ignores its stored text and shows one of two fixed messages, chosen by the
        // same test as the button label below.
        boolean last = p == PAGES.length - 1;
        emoji.setText(pg[0]);
        title.setText(pg[1]);
        // The last page tells what comes next: creating the profile if not onboarded yet
        // and not shown again, otherwise just a farewell.
        text.setText(last
                ? (again || Identity.get(this).onboarded()
                        ? L.t("Das war's schon. Viel Freude mit Rangr – und bei echten Begegnungen!")
                        : L.t("Als Nächstes legst du dein Profil an – nur so viel, wie du von dir zeigen magst. ")
                        + L.t("Danach fragt Rangr nach Bluetooth und Standort, damit es Leute in der Nähe finden kann."))
                : pg[2]);
        // Uses the same again-or-onboarded test as the message above, so the label on the last
        // page always matches the message; earlier pages get the plain forward label.
        next.setText(L.t(last
                ? (again || Identity.get(this).onboarded()
                   ? "Fertig" : "Profil anlegen")
                : "Weiter"));
        // INVISIBLE rather than GONE keeps the skip row's height, so the layout does not jump on
        // the last page.
        skip.setVisibility(last ? View.INVISIBLE : View.VISIBLE);

        for (int i = 0; i < dots.getChildCount(); i++) {
            View d = dots.getChildAt(i);
            d.setBackground(Ui.oval(i == p ? Ui.PETROL_LIGHT : Ui.LINE));
            // Active dot a little wider
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) d.getLayoutParams();
            // The current dot is widened from 8 to 22 and all others go back to 8. The cast holds
            // because the dots are children of a LinearLayout, and setLayoutParams below asks for
            // a new layout pass after the width change.
            lp.width = dp(i == p ? 22 : 8);
            d.setBackground(Ui.rounded(i == p ? Ui.PETROL_LIGHT : Ui.LINE, dp(4)));
            d.setLayoutParams(lp);
        }
        // Slide in from the direction we'd come from
        pageBox.setTranslationX(dir * dp(40));
        // Animated changes start fully transparent and offset dp(40) toward the side named by dir;
        // the first page starts fully opaque.
        pageBox.setAlpha(dir == 0 ? 1f : 0f);
        // A duration of 0 for the first page lands on the final state at once; later pages slide
        // and fade in over 180 ms.
        pageBox.animate().alpha(1f).translationX(0).setDuration(dir == 0 ? 0 : 180).start();
    }

    private void done() {
        // Every way out of the tour passes through here, so after any exit seen() returns true.
        markSeen(this);
        setResult(RESULT_OK);
        finish();
    }

    @Override public void onBackPressed() {
        // Back walks one page backwards with the same animation and, on the first page, leaves the
        // tour as if it were finished or skipped.
        if (page > 0) go(page - 1); else done();
    }
}
