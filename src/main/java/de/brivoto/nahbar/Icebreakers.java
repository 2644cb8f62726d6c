/*
 * Holds a fixed list of conversation-starter questions and hands out a random selection of them,
 * keeping no state between calls.
 */
package de.brivoto.nahbar;

/** Feste Liste von Eisbrecher-Fragen. */
final class Icebreakers {
    /**
     * Each entry is the value L.t returned when the class was initialised; the array is built
     * once, and later calls reuse those strings.
     */
    static final String[] Q = {
        L.t("Was war heute das Beste an deinem Tag?"),
        L.t("Kaffee, Tee oder Mate – und warum?"),
        L.t("Welcher Ort hier in der Nähe ist dein Geheimtipp?"),
        L.t("Was hörst du gerade rauf und runter?"),
        L.t("Wenn du heute Abend frei hättest: Sofa oder raus?"),
        L.t("Welche Serie sollte ich unbedingt anfangen?"),
        L.t("Was bringt dich zuverlässig zum Lachen?"),
        L.t("Berge oder Meer?"),
        L.t("Was ist dein liebstes Essen, wenn es schnell gehen muss?"),
        L.t("Bist du eher Frühaufsteher oder Nachteule?"),
        L.t("Was würdest du machen, wenn du morgen einen Tag frei hättest?"),
        L.t("Welches Konzert oder Festival war dein bestes?"),
        L.t("Hast du ein Haustier – oder hättest du gern eins?"),
        L.t("Welche Reise steht als Nächstes auf deiner Liste?"),
        L.t("Was kannst du richtig gut, das kaum jemand weiß?"),
        L.t("Dein perfekter Sonntag in drei Worten?"),
        L.t("Was hat dich zuletzt richtig überrascht?"),
        L.t("Brunch oder Abendessen?"),
        L.t("Was ist dein Lieblingsplatz in der Stadt?"),
        L.t("Wenn du ein Emoji wärst, welches?"),
        L.t("Bist du eher spontan oder planst du gern?"),
        L.t("Welches Buch oder welcher Film hat dich zuletzt gepackt?"),
        L.t("Was isst du nie wieder?"),
        L.t("Hund oder Katze?"),
        L.t("Wofür würdest du nachts um drei aufstehen?"),
        L.t("Was ist dein Guilty-Pleasure-Song?"),
        L.t("Kochst du gern – und wenn ja, was am liebsten?"),
        L.t("Wie sieht für dich ein richtig gutes erstes Treffen aus?"),
        L.t("Was steht gerade ganz oben auf deiner Bucket-List?"),
        L.t("Welche kleine Sache macht dich sofort glücklich?"),
    };

    private Icebreakers() {}

    /** Bis zu n zufällige, verschiedene Fragen. */
    static java.util.List<String> pick(int n) {
        // The shuffle works on a copy, so the order of Q itself never changes.
        java.util.List<String> pool = new java.util.ArrayList<>();
        java.util.Collections.addAll(pool, Q);
        java.util.Collections.shuffle(pool);
        // Returns a view of the shuffled copy, so the entries come from distinct positions of Q.
        // For example, n=5 gives 5 of the 30, n=50 gives all 30 in random order, n=0 gives an
        // empty list, and a negative n makes subList throw.
        return pool.subList(0, Math.min(n, pool.size()));
    }
}
