/*
 * Builds a screen that lists running games, installed game add-ons with a play button, games
 * offered by nearby phones and a game-folder picker, and takes in game files handed over through
 * VIEW or SEND intents. onCreate lays out a fixed header and an empty scrolling column (box),
 * which rebuild clears and refills on resume and on every Bus notification while the screen is in
 * the foreground. Incoming files are read on a background thread, and the result is shown in a
 * dialog back on the UI thread, followed by another rebuild. Choosing an opponent goes through
 * pickPeer, whose callback sends the invitation.
 */
package de.brivoto.nahbar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Zeigt laufende und abgelegte Spiele und nimmt Spieldateien an,
 * die aus einem anderen Programm hierher geteilt oder geöffnet werden.
 */
public class AddonsActivity extends Activity implements Bus.L {
    static final String EXTRA_TAB = "tab";
    /**
     * Request code for the folder picker started in rebuild; onActivityResult acts only on results
     * that carry this code.
     */
    private static final int REQ_FOLDER = 1;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout root = Ui.column(this);
        root.setBackgroundColor(Ui.BG);

        // Kopf: Zurück-Knopf und Titel
        LinearLayout top = Ui.row(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(dp(16), dp(14), dp(16), dp(6));
        TextView back = Ui.button(this, "‹ " + L.t("Ich"), 1);
        back.setOnClickListener(v -> finish());
        top.addView(back);
        TextView title = Ui.text(this, "🎮 " + L.t("Spiele"), 20, Ui.TEXT, Ui.BOLD);
        top.addView(title, Ui.margins(Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1), dp(12), 0, 0, 0));
        root.addView(top);

        ScrollView sc = new ScrollView(this);
        box = Ui.column(this);
        box.setPadding(dp(16), dp(4), dp(16), dp(32));
        sc.addView(box);
        // Zero height with weight 1 lets the scroll area take all the height left under the
        // header.
        root.addView(sc, Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        Ui.edgeToEdge(this, root);
        setContentView(root);

        // Handles a file that came with the intent that created the screen; intents delivered to
        // an already running instance arrive through onNewIntent instead.
        handleIncoming(getIntent());
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent pointing at the newest intent rather than at the one that
        // created the activity.
        setIntent(intent);
        handleIncoming(intent);
    }

    @Override protected void onResume() {
        super.onResume();
        // Listening only between onResume and onPause keeps rebuild from running while the screen
        // is hidden, and the immediate changed() picks up anything that happened while it was
        // paused.
        Bus.add(this);
        changed();
    }

    @Override protected void onPause() {
        super.onPause();
        Bus.remove(this);
    }

    @Override public void changed() {
        rebuild();
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Addons.setFolder nimmt die dauerhafte Leseerlaubnis; gelesen wird der Ordner in
        // MainActivity.onResume (Addons.scan).
        if (req == REQ_FOLDER && res == RESULT_OK && data != null && data.getData() != null) {
            Addons.setFolder(this, data.getData());
            // Rebuilding shows the chosen folder's name and the options to replace or remove it.
            changed();
        }
    }

    // ---------------------------------------------------------------- Datei

    private void handleIncoming(Intent intent) {
        if (intent == null) return;
        Uri data = null;
        // VIEW bringt die Datei direkt mit; SEND hält sie in einem Extra-Stream
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            data = intent.getData();
        } else if (Intent.ACTION_SEND.equals(intent.getAction())) {
            data = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        }
        // Other actions, and a VIEW or SEND that carries no URI, are ignored.
        if (data == null) return;
        ingestUri(data);
    }

    /** Liest einen Inhalts-URI ein; ungültige bekommen eine Erklärung statt Dateikram. */
    private void ingestUri(Uri uri) {
        // Opening, reading and checking the content run on a separate thread named addon-in, so
        // the UI thread is not blocked.
        new Thread(() -> {
            String result;
            // Try-with-resources closes the stream even when reading or the add-on check throws.
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                byte[] raw = Addons.readAll(in, 22020096);
                Addons.Info info = Addons.ingest(this, raw);
                result = "🎮 " + L.t("„{n}“ ist abgelegt und bereit.")
                        .replace("{n}", info.name());
            } catch (AddonCheck.Bad b) {          // verständliche Erklärung
                // AddonCheck.Bad carries a code that Addons.why turns into a message; any other
                // failure, including errors while opening or reading, gets the generic text.
                result = "⚠️ " + Addons.why(b.code);
            } catch (Exception e) {
                result = "⚠️ " + L.t("Die Datei konnte nicht gelesen werden.");
            }
            final String msg = result;
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()) return;   // Dialog an totem Fenster schlägt fehl
                new AlertDialog.Builder(this).setMessage(msg)
                        .setPositiveButton(L.t("OK"), null).show();
                // Rebuilding makes a newly stored game appear in the list.
                changed();
            });
        }, "addon-in").start();
    }

    private LinearLayout box;

    private void rebuild() {
        // Everything under the header is recreated on each call, so no view from an earlier pass
        // survives.
        box.removeAllViews();

        // Laufende Spiele, ruhig ueber den Ablageort gestellt (hoechstens 8)
        List<Addons.Info> installed = Addons.games(this);
        int shown = 0;
        // Each entry's "a" names its add-on; entries whose add-on is no longer installed are
        // skipped without being counted.
        for (JSONObject g : Games.running(this, null)) {
            if (Addons.get(this, g.optString("a")) == null) continue;   // Spiel weg (geloescht)
            // The post-increment adds the section label only before the first row that is shown.
            if (shown++ == 0) box.addView(label(L.t("Laufende Spiele")));
            // Trace: matches 1 to 8 are added with shown at 1 to 8, and the ninth match raises
            // shown to 9 and stops the loop, so at most eight rows appear.
            if (shown > 8) break;
            box.addView(GamesUi.runRow(this, g, true, null), Ui.margins(Ui.lp(-1, -2), 0, dp(8), 0, 0));
        }

        // Abgelegte Addons: dezente Zeilen; eine Aktion ("Spielen") ist der klare Reiz
        if (!installed.isEmpty()) box.addView(label(
                L.t(shown > 0 ? "Neues Spiel" : "Spiel wählen")));
        for (final Addons.Info i : installed) {
            LinearLayout card = Ui.card(this);
            box.addView(card, Ui.margins(Ui.lp(-1, -2), 0, dp(10), 0, 0));
            LinearLayout row = Ui.row(this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            // Falls back to the controller emoji when the add-on has no symbol or an empty one.
            row.addView(GamesUi.badge(this, i.id,
                    (i.symbol != null && !i.symbol.isEmpty()) ? i.symbol : "🎮", 52));
            LinearLayout info = Ui.column(this);
            info.addView(Ui.text(this, i.name(), 17, Ui.TEXT, Ui.BOLD));
            if (!i.info().isEmpty()) {
                TextView desc = Ui.text(this, i.info(), 13, Ui.TEXT2, Ui.REGULAR);
                desc.setLineSpacing(0, 1.12f);
                info.addView(desc, Ui.margins(Ui.lp(-1, -2), 0, dp(2), 0, 0));
            }
            row.addView(info, Ui.margins(Ui.lp(0, -2, 1), dp(12), 0, dp(8), 0));
            TextView play = Ui.button(this, "🎮 " + L.t("Spielen"), 0);
            // The listener captures this card's add-on, so whichever peer is picked is invited to
            // this game.
            play.setOnClickListener(v -> pickPeer(L.t("Mit wem spielen?"),
                    peer -> Games.invite(this, peer.id, i.id)));
            row.addView(play);
            card.addView(row);
        }

        // In der Nähe: fragen, welche Spiele andere haben, und angebotene laden
        box.addView(label(L.t("In der Nähe")));
        LinearLayout near = Ui.card(this);
        box.addView(near, Ui.margins(Ui.lp(-1, -2), 0, dp(10), 0, 0));
        TextView ask = Ui.button(this, "📡 " + L.t("Handys in der Nähe fragen"), 1);
        ask.setOnClickListener(v -> {
            // askNearby returns how many phones were asked; zero selects the toast saying nobody
            // is nearby.
            int n = Games.askNearby(this);
            Ui.toast(this, n > 0 ? L.f("{n} Handys gefragt", n) : L.t("Gerade ist niemand in der Nähe."));
        });
        near.addView(ask);
        // Progress pairs are keyed by the same "h" value that the offer rows below look up.
        Map<String, int[]> prog = Games.progress(this);
        Set<String> listed = new HashSet<>();
        for (Map.Entry<String, Object[]> e : Games.OFFERS.entrySet()) {
            // Each OFFERS value holds the peer's game list at index 1, and the entry key is the
            // peer id used for the name line and for the download request.
            JSONArray l = (JSONArray) e.getValue()[1];
            for (int k = 0; k < l.length(); k++) {
                JSONObject g = l.optJSONObject(k);
                // listed removes duplicates by "h" across all peers, so a game offered by several
                // phones appears once, credited to the first peer iterated.
                if (g == null || !listed.add(g.optString("h"))) continue;
                Addons.Info have = Addons.get(this, g.optString("a"));
                // An offer is hidden when the installed copy's vc is equal or higher; for example,
                // installed vc 3 hides offers with vc 3 or lower but shows vc 4.
                if (have != null && have.vc >= g.optInt("vc")) continue;   // schon da
                LinearLayout row = Ui.row(this);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.addView(GamesUi.badge(this, g.optString("a"), g.optString("sym", "🎮"), 40));
                LinearLayout info = Ui.column(this);
                info.addView(Ui.text(this, g.optString("n"), 15, Ui.TEXT, Ui.BOLD));
                info.addView(Ui.text(this, L.t("von ") + Games.peerName(this, e.getKey()), 13, Ui.TEXT2, Ui.REGULAR));
                row.addView(info, Ui.margins(Ui.lp(0, -2, 1), dp(12), 0, dp(8), 0));
                int[] pr = prog.get(g.optString("h"));
                // A progress pair or a running load replaces the Laden button, so this row cannot
                // request the game again; 30 of 120 shows "25 %", and with no numbers an ellipsis
                // is shown.
                if (pr != null || Games.loading(g.optString("h"))) {
                    row.addView(Ui.text(this, "⏳ " + (pr == null ? "…" : pr[0] * 100 / pr[1] + " %"),
                            13, Ui.TEXT2, Ui.MEDIUM));
                } else {
                    TextView load = Ui.button(this, L.t("Laden"), 0);
                    load.setOnClickListener(v -> Games.request(this, e.getKey(), g.optString("a"),
                            g.optString("h"), null));
                    row.addView(load);
                }
                near.addView(row, Ui.margins(Ui.lp(-1, -2), 0, dp(10), 0, 0));
            }
        }
        LinearLayout offer = Ui.row(this);
        offer.setGravity(Gravity.CENTER_VERTICAL);
        offer.addView(Ui.text(this, L.t("Eigene Spiele anbieten"), 15, Ui.TEXT, Ui.MEDIUM), Ui.lp(0, -2, 1));
        Switch sw = new Switch(this);
        Ui.tintSwitch(sw);
        sw.setChecked(Games.offering(this));
        // The listener is attached after setChecked, so restoring the stored state does not call
        // setOffering.
        sw.setOnCheckedChangeListener((b, on) -> Games.setOffering(this, on));
        offer.addView(sw);
        near.addView(offer, Ui.margins(Ui.lp(-1, -2), 0, dp(12), 0, 0));

        // Ordner, aus dem neue Spieldateien (.rgx) abgelegt werden
        LinearLayout fc = Ui.card(this);
        box.addView(fc, Ui.margins(Ui.lp(-1, -2), 0, dp(16), 0, 0));
        Uri tree = Addons.folder(this);
        fc.addView(Ui.text(this, "📁 " + L.t("Spiele-Ordner"), 15, Ui.TEXT, Ui.MEDIUM));
        // Without a folder an explanation is shown; otherwise the last path segment of the tree
        // URI is shown.
        fc.addView(Ui.text(this, tree == null
                ? L.t("Neue Spieldateien aus einem Ordner werden beim Öffnen der App abgelegt.")
                : tree.getLastPathSegment(), 13, Ui.TEXT2, Ui.REGULAR));
        TextView pick = Ui.button(this, L.t(tree == null ? "Ordner wählen …" : "Anderen Ordner wählen …"), 1);
        pick.setOnClickListener(v -> startActivityForResult(
                new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQ_FOLDER));
        fc.addView(pick, Ui.margins(Ui.lp(-2, -2), 0, dp(8), 0, 0));
        if (tree != null) {
            TextView rm = Ui.text(this, L.t("Ordner entfernen"), 13, Ui.TEXT3, Ui.MEDIUM);
            rm.setPadding(0, dp(8), 0, 0);
            // Clearing the folder and rebuilding brings back the explanation and the "Ordner
            // wählen" button.
            rm.setOnClickListener(v -> { Addons.clearFolder(this); changed(); });
            fc.addView(rm);
        }

        // Sicherheitshinweis: losgeloester Text, ruhig gesetzt
        TextView note = Ui.text(this, L.t(
                "Alle Spiele sind schon in Rangr – nichts zu laden. "
                + "Sie laufen abgeschottet: ohne Internet, ohne Zugriff "
                + "auf deine Chats, Fotos oder deinen Standort."),
                13, Ui.TEXT3, Ui.REGULAR);
        note.setLineSpacing(0, 1.15f);
        box.addView(note, Ui.margins(Ui.lp(-1, -2), dp(4), dp(16), dp(4), 0));
    }

    /** Abschnittsüberschrift mit Innenabstand. */
    private TextView label(String s) {
        TextView t = Ui.label(this, s);
        t.setPadding(dp(4), dp(14), 0, dp(2));
        return t;
    }

    /** Rückruf für den gewählten Mitspieler. */
    interface PeerCb { void pick(Peer p); }

    /**
     * Waehlt EINEN Mitspieler: zuerst, wer gerade in der Naehe ist, dann Kontakte aus den
     * letzten Unterhaltungen (ohne Gruppen, Blockierte und Entfernte, hoechstens 40).
     * Markiert wird, wer gerade in der Naehe ist.
     */
    private void pickPeer(String title, PeerCb cb) {
        // Insertion order puts nearby peers first, followed by recent chat partners in the order
        // lastMessages returns them.
        Map<String, Peer> who = new LinkedHashMap<>();
        for (Peer p : Games.nearPeers(this)) who.put(p.id, p);                      // in der Naehe zuerst
        Store st = Store.get(this);
        for (Msg m : st.lastMessages()) {                                            // dann: letzte Unterhaltungen
            // The cap of 40 is checked before each message, so nearby peers alone can exceed it,
            // but conversation partners are added only while fewer than 40 are listed.
            if (who.size() >= 40) break;
            if (Group.isKey(m.peer) || who.containsKey(m.peer)) continue;           // keine feste Gruppe (deren Schluessel)
            Peer pr = st.peer(m.peer);
            // Only stored peers that are not blocked, have a public key and have a gone value of 0
            // qualify.
            if (pr != null && !pr.blocked && pr.pub != null && pr.gone == 0) who.put(pr.id, pr);
        }
        // The list is fixed here, so the dialog's item index maps to the same peer that was
        // displayed.
        List<Peer> peers = new ArrayList<>(who.values());                            // stabil fuer den Klick
        if (peers.isEmpty()) {
            Ui.toast(this, L.t("Schreib zuerst jemandem oder triff jemanden in der Nähe."));
            return;
        }
        String[] names = new String[peers.size()];
        // nearPeers is read again to mark nearby entries with a pin.
        Set<String> near = new HashSet<>(); for (Peer n : Games.nearPeers(this)) near.add(n.id);
        for (int i = 0; i < peers.size(); i++)
            names[i] = peers.get(i).displayName() + (near.contains(peers.get(i).id) ? "  📍" : "");
        new AlertDialog.Builder(this).setTitle(title)
                .setItems(names, (d, which) -> cb.pick(peers.get(which)))
                .setNegativeButton(L.t("Abbrechen"), null).show();
    }

    /**
     * Converts density-independent pixels to pixels for this activity's display.
     */
    private int dp(float dp) { return Ui.dp(this, dp); }
}
