/*
 * Shows either the album overview or one album's detail page in a single scrolling column, chosen
 * by albumId, and redraws that whole column through build() on create, on resume, on Bus change
 * events and after each edit. The overview lists a card per album, an add button while under the
 * album limit, and, when a closed album has shares, one viewing card per share. The detail page
 * holds the open and profile switches, a three-column thumbnail grid, a photo picker button, the
 * share cards for closed albums and deletion. Picked images come back in onActivityResult, are
 * converted and stored on Vault.IO, and the page is rebuilt on the UI thread.
 */
package de.brivoto.nahbar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Alben mit bis zu 20 Fotos, offen oder geschlossen. Bei geschlossenen Alben zeigt die Seite,
 * wem sie freigegeben sind und wer welche Fotos angesehen hat.
 */
public class AlbumActivity extends Activity implements Bus.L {

    /**
     * Intent extra carrying the album id to open directly; without it the page starts on the
     * overview.
     */
    static final String EXTRA_A = "a";

    /**
     * Request code that onActivityResult checks to recognise the photo picker result.
     */
    private static final int REQ_PICK = 1;

    private static final int MATCH = ViewGroup.LayoutParams.MATCH_PARENT;
    private static final int WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;

    /**
     * Column inside the scroll view that build() empties and refills on every redraw.
     */
    private LinearLayout box;
    private TextView title;
    /**
     * Selects what build() shows: null means the overview, otherwise the detail page of that
     * album.
     */
    private String albumId;

    private int dp(float v) { return Ui.dp(this, v); }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Screenshots and task-switcher previews are blocked for this whole page, for open and
        // closed albums alike.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
        albumId = getIntent().getStringExtra(EXTRA_A);
        LinearLayout root = Ui.column(this);
        root.setBackgroundColor(Ui.BG);

        LinearLayout head = Ui.row(this);
        head.setPadding(dp(8), dp(8), dp(16), dp(8));
        head.setGravity(Gravity.CENTER_VERTICAL);
        ImageView back = Ui.iconButton(this, R.drawable.ic_back, Ui.TEXT, 0, 44);
        back.setOnClickListener(v -> finish());
        head.addView(back);
        title = Ui.text(this, "", 20, Ui.TEXT, Ui.BOLD);
        title.setSingleLine();
        title.setEllipsize(android.text.TextUtils.TruncateAt.END);
        // Zero width with weight 1 gives the title all space left beside the back button, so long
        // names get ellipsized.
        head.addView(title, Ui.margins(Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1), dp(6), 0, 0, 0));
        root.addView(head);

        ScrollView s = new ScrollView(this);
        box = Ui.column(this);
        box.setPadding(dp(16), dp(4), dp(16), dp(24));
        s.addView(box);
        // Zero height with weight 1 makes the scroll view fill everything below the header.
        root.addView(s, Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        Ui.edgeToEdge(this, root);
        setContentView(root);
        // onResume builds again right after this, so the first display is built twice.
        build();
    }

    /**
     * The Bus listener is registered only while the page is in front; changed() then redraws on
     * every notification, and onPause removes it so a hidden page stays untouched.
     */
    @Override protected void onResume() { super.onResume(); Bus.add(this); build(); }
    @Override protected void onPause() { super.onPause(); Bus.remove(this); }
    @Override public void changed() { build(); }

    private void build() {
        box.removeAllViews();
        // An album deleted elsewhere while its page is shown falls back to the overview instead of
        // handing null to buildAlbum.
        if (albumId != null && Album.album(this, albumId) == null) albumId = null;
        if (albumId == null) buildList(); else buildAlbum(Album.album(this, albumId));
    }

    private TextView para(String s, float size, int color) {
        TextView t = Ui.text(this, s, size, color, Ui.REGULAR);
        t.setLineSpacing(0, 1.2f);
        return t;
    }

    // ----- Übersicht -----------------------------------------------------------------------------------------------

    private void buildList() {
        title.setText("🖼️  " + L.t("Alben"));
        box.addView(para(L.t(
                "Leg bis zu 10 Alben an. Offene sieht jeder, der dein Profil sieht. Geschlossene sieht "
                        + "nur, wem du sie auf Zeit freigibst, und du siehst, wer was angeschaut hat."),
                14, Ui.TEXT2), Ui.margins(Ui.lp(MATCH, WRAP), 0, 0, 0, dp(14)));

        // Each card's click switches this same activity into detail mode; the back arrow in the
        // header still finishes the whole activity.
        List<JSONObject> all = Album.albums(this);
        for (JSONObject a : all) {
            LinearLayout card = Ui.card(this);
            String id = a.optString("i");
            int n = Album.count(a);
            int watchers = Album.sharePeers(this, id).size();
            TextView t = Ui.text(this, (Album.open(a) ? "🔓 " : "🔒 ") + Album.name(a),
                    16, Ui.TEXT, Ui.BOLD);
            card.addView(t);
            // The subtitle is built from pieces, e.g. a closed album with 1 photo, "s" not 1 and 2
            // share peers reads "Geschlossen · 1 Foto · nicht im Profil · 2 Freigaben"; the
            // profile note appears only for closed albums.
            card.addView(Ui.text(this, L.t(Album.open(a) ? "Offen" : "Geschlossen")
                            + " · " + n + " " + L.t(n == 1 ? "Foto" : "Fotos")
                            + (a.optInt("s") == 1 || Album.open(a) ? "" : " · " + L.t("nicht im Profil"))
                            + (watchers > 0 ? " · " + L.t("{x} Freigaben").replace("{x}",
                                    String.valueOf(watchers)) : ""),
                    13, Ui.TEXT2, Ui.REGULAR), Ui.margins(Ui.lp(MATCH, WRAP), 0, dp(2), 0, 0));
            card.setOnClickListener(v -> { albumId = id; build(); });
            box.addView(card, Ui.margins(Ui.lp(MATCH, WRAP), 0, 0, 0, dp(10)));
        }
        // The add button is hidden at the limit; nameDialog still handles Album.create returning
        // null.
        if (all.size() < Album.MAX_ALBUMS) {
            TextView add = Ui.button(this, "＋ " + L.t("Neues Album"), !all.isEmpty() ? 1 : 0);
            add.setOnClickListener(v -> nameDialog(null));
            box.addView(add, Ui.margins(Ui.lp(MATCH, WRAP), 0, dp(4), 0, 0));
        }
        // The viewing section appears only if at least one closed album has a share peer; open
        // albums are never listed there.
        boolean shared = false;
        for (JSONObject a : all) {
            if (!Album.open(a) && !Album.sharePeers(this, a.optString("i")).isEmpty()) shared = true;
        }
        if (shared) {
            box.addView(Ui.label(this, L.t("Wer schaut was an")),
                    Ui.margins(Ui.lp(MATCH, WRAP), 0, dp(20), 0, dp(6)));
            // label is true here so each card names its album, since cards of several albums are
            // mixed.
            for (JSONObject a : all) if (!Album.open(a)) watchers(a, true);
        }
        hint();
    }

    private void hint() {
        box.addView(para(L.t(
                "Bitte nur eigene Fotos. Screenshots sind in geschlossenen Alben gesperrt, ein zweites "
                        + "Handy kann aber immer abfotografieren. Teile nur, was du teilen möchtest."),
                12, Ui.TEXT3), Ui.margins(Ui.lp(MATCH, WRAP), 0, dp(16), 0, 0));
    }

    /**
     * A null argument creates a new album, otherwise the given album is renamed.
     */
    private void nameDialog(JSONObject existing) {
        EditText e = Ui.field(this, L.t("Name des Albums"), 40);
        if (existing != null) {
            e.setText(Album.name(existing));
            e.setSelection(e.getText().length());
        }
        LinearLayout w = Ui.column(this);
        w.setPadding(dp(22), dp(8), dp(22), 0);
        w.addView(e);
        new AlertDialog.Builder(this)
                .setTitle(L.t(existing == null ? "Neues Album" : "Name ändern"))
                .setView(w)
                .setPositiveButton(L.t("Speichern"), (d, x) -> {
                    String n = e.getText().toString();
                    // A name that cleanName reduces to empty closes the dialog without saving
                    // anything.
                    if (Album.cleanName(n).isEmpty()) return;
                    if (existing == null) {
                        // On success the page jumps straight into the new album's detail view; a
                        // null result is shown as the album limit.
                        JSONObject a = Album.create(this, n);
                        if (a == null) Ui.toast(this, L.t("Höchstens 10 Alben"));
                        else albumId = a.optString("i");
                    } else {
                        Album.rename(this, existing.optString("i"), n);
                    }
                    build();
                })
                .setNegativeButton(L.t("Abbrechen"), null).show();
    }

    // ----- Detail --------------------------------------------------------------------------------------------------

    private void buildAlbum(JSONObject a) {
        boolean open = Album.open(a);
        title.setText((open ? "🔓 " : "🔒 ") + Album.name(a));

        LinearLayout nav = Ui.row(this);
        TextView up = Ui.text(this, "‹ " + L.t("Alle Alben"), 14,
                Ui.PETROL_LIGHT, Ui.MEDIUM);
        up.setOnClickListener(v -> { albumId = null; build(); });
        nav.addView(up, Ui.lp(0, WRAP, 1));
        TextView ren = Ui.text(this, "✏️ " + L.t("Name ändern"), 14,
                Ui.PETROL_LIGHT, Ui.MEDIUM);
        ren.setOnClickListener(v -> nameDialog(a));
        nav.addView(ren);
        box.addView(nav, Ui.margins(Ui.lp(MATCH, WRAP), 0, 0, 0, dp(12)));

        LinearLayout settings = Ui.card(this);
        Switch openSwitch = switchRow(settings, L.t("Offen (alle sehen die Fotos)"), open);
        Switch shownSwitch = switchRow(settings, L.t("Im Profil zeigen"),
                open || a.optInt("s") == 1);
        shownSwitch.setEnabled(!open);
        openSwitch.setOnCheckedChangeListener((b, on) -> {
            // The stored album is re-read here instead of using the captured one, so a toggle that
            // already matches the saved state opens no dialog.
            if (on == Album.open(Album.album(this, albumId))) return;
            new AlertDialog.Builder(this)
                    .setTitle(L.t(on ? "Album öffnen?" : "Album schließen?"))
                    .setMessage(L.t(on
                            ? "Alle, die dein Profil sehen, sehen dann diese Fotos. Sie werden dafür auf den "
                            + "Server geladen."
                            : "Die Fotos werden vom Server gelöscht und liegen nur noch auf deinem Handy."))
                    .setPositiveButton(L.t(on ? "Öffnen" : "Schließen"), (d, x) -> {
                        // A false result is reported as the limit for photos in open albums.
                        if (!Album.setOpen(this, albumId, on))
                            Ui.toast(this, L.t("Höchstens 40 Fotos in offenen Alben"));
                        build();
                    })
                    .setNegativeButton(L.t("Abbrechen"), (d, x) -> build())
                    .setOnCancelListener(d -> build()).show();
        });
        // This switch saves immediately, with no confirmation and no redraw.
        shownSwitch.setOnCheckedChangeListener((b, on) -> Album.setShown(this, albumId, on));
        settings.addView(Ui.text(this, open
                        ? L.t("Die Fotos liegen verkleinert auf dem Server.")
                        : L.t("Die Fotos liegen nur auf deinem Handy. Im Profil stehen "
                        + "höchstens Name und Anzahl."), 12, Ui.TEXT3, Ui.REGULAR),
                Ui.margins(Ui.lp(MATCH, WRAP), 0, dp(6), 0, 0));
        box.addView(settings, Ui.margins(Ui.lp(MATCH, WRAP), 0, 0, 0, dp(14)));

        JSONArray fotos = Album.fotos(a);
        int cols = 3;
        // Screen width minus the column's 16dp padding on both sides and the two 8dp gaps, split
        // into three cells; e.g. 1080px at density 3: (1080 − 96 − 48) / 3 = 312px per cell.
        int cell = (getResources().getDisplayMetrics().widthPixels - dp(32) - dp(16)) / cols;
        LinearLayout row = null;
        for (int i = 0; i < fotos.length(); i++) {
            // A new row starts at every third photo; i = 0 always lands here, so row is set before
            // its first use.
            if (i % cols == 0) {
                row = Ui.row(this);
                box.addView(row, Ui.margins(Ui.lp(MATCH, WRAP), 0, 0, 0, dp(8)));
            }
            String file = fotos.optJSONObject(i).optString("f");
            String pid = fotos.optJSONObject(i).optString("p");
            ImageView iv = new ImageView(this);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            iv.setBackground(Ui.rounded(Ui.SURFACE2, dp(10)));
            iv.setClipToOutline(true);
            // Thumbnails are decoded off the main thread at size 360, and the bitmap is handed
            // back to the view through post.
            Vault.IO.execute(() -> {
                Bitmap bm = Vault.thumb(this, file, 360);
                iv.post(() -> iv.setImageBitmap(bm));
            });
            // Position and count are captured for the menu, which uses them to decide which move
            // directions to offer.
            final int pos = i;
            final int n = fotos.length();
            iv.setOnClickListener(v -> photoMenu(a, pid, pos, n));
            LinearLayout.LayoutParams lp = Ui.lp(cell, cell);
            // Every cell except the last in a row gets an 8dp right gap, matching the 16dp
            // subtracted for cell width.
            if (i % cols != cols - 1) lp.rightMargin = dp(8);
            row.addView(iv, lp);
        }
        if (fotos.length() < Album.MAX_PHOTOS) {
            TextView add = Ui.button(this, L.t("＋ Foto hinzufügen (")
                            + fotos.length() + "/20)",
                    fotos.length() == 0 ? 0 : 1);
            // Multiple selection is allowed; the chosen images arrive in onActivityResult under
            // REQ_PICK.
            add.setOnClickListener(v -> startActivityForResult(
                    Intent.createChooser(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
                            .addCategory(Intent.CATEGORY_OPENABLE)
                            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true),
                            L.t("Fotos auswählen")), REQ_PICK));
            box.addView(add, Ui.margins(Ui.lp(MATCH, WRAP), 0, dp(10), 0, 0));
        }

        if (!open) {
            box.addView(Ui.label(this, L.t("Wer schaut was an")),
                    Ui.margins(Ui.lp(MATCH, WRAP), 0, dp(20), 0, dp(6)));
            // watchers returns false when the album has no share peers, and the sharing hint is
            // shown instead.
            if (!watchers(a, false)) {
                box.addView(para(L.t("Noch niemandem freigegeben. Freigeben geht im Chat über "
                        + "＋ oder wenn jemand anfragt."), 13, Ui.TEXT3));
            }
        }

        TextView del = Ui.text(this, "🗑️ " + L.t("Album löschen"), 15,
                -495247, Ui.MEDIUM);
        del.setPadding(0, dp(22), 0, dp(4));
        del.setOnClickListener(v -> new AlertDialog.Builder(this)
                .setTitle(L.t("Album „{a}“ löschen?").replace("{a}", Album.name(a)))
                .setMessage(L.t(
                        "Die Fotos werden auf diesem Handy gelöscht, laufende Freigaben enden. Das "
                                + "lässt sich nicht rückgängig machen."))
                .setPositiveButton(L.t("Löschen"), (d, x) -> {
                    // After deleting, albumId is cleared so the redraw shows the overview.
                    Album.delete(this, a.optString("i"));
                    albumId = null;
                    build();
                })
                .setNegativeButton(L.t("Abbrechen"), null).show());
        box.addView(del);
        hint();
    }

    /**
     * Adds a labelled switch row to the card and returns the switch with its initial state set but
     * no listener, so callers attach listeners afterwards and the initial value fires nothing.
     */
    private Switch switchRow(LinearLayout card, String label, boolean value) {
        LinearLayout row = Ui.row(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(Ui.text(this, label, 15, Ui.TEXT, Ui.MEDIUM),
                Ui.lp(0, WRAP, 1));
        Switch sw = new Switch(this);
        Ui.tintSwitch(sw);
        sw.setChecked(value);
        row.addView(sw);
        card.addView(row, Ui.margins(Ui.lp(MATCH, WRAP), 0, dp(2), 0, dp(2)));
        return sw;
    }

    /** Aktionsmenü eines Fotos: Ansehen, Reihenfolge, wer hat es angesehen, Entfernen. */
    private void photoMenu(JSONObject a, String pid, int pos, int n) {
        boolean open = Album.open(a);
        List<String> items = new ArrayList<>();
        List<Runnable> acts = new ArrayList<>();
        items.add(L.t("Ansehen"));
        // Opens the gallery in own mode at this photo's position.
        acts.add(() -> startActivity(new Intent(this, GalleryActivity.class)
                .putExtra("mode", "own")
                .putExtra("a", a.optString("i"))
                .putExtra("pos", pos)));
        // Viewer lists exist only for closed albums.
        if (!open) {
            items.add(L.t("Wer hat es angesehen?"));
            acts.add(() -> {
                List<String> who = Album.viewersOf(this, a.optString("i"), pid);
                new AlertDialog.Builder(this)
                        .setTitle(L.t("Wer hat es angesehen?"))
                        .setMessage(who.isEmpty()
                                ? L.t("Noch niemand") : TextUtils.join("\n", who))
                        .setPositiveButton("Ok", null).show();
            });
        }
        // The first photo gets no forward move and the last no backward move; with a single photo
        // neither appears.
        if (pos > 0) {
            items.add("← " + L.t("Nach vorne"));
            acts.add(() -> Album.move(this, a.optString("i"), pid, -1));
        }
        if (pos < n - 1) {
            items.add("→ " + L.t("Nach hinten"));
            acts.add(() -> Album.move(this, a.optString("i"), pid, 1));
        }
        items.add(L.t("Entfernen"));
        acts.add(() -> new AlertDialog.Builder(this)
                .setTitle(L.t("Foto aus dem Album entfernen?"))
                .setMessage(L.t(open
                        ? "Das Foto wird auch vom Server gelöscht."
                        : "Bereits freigegebene Kopien verschwinden mit dem Ende der Freigabe."))
                .setPositiveButton(L.t("Entfernen"),
                        (d, x) -> Album.removePhoto(this, a.optString("i"), pid))
                .setNegativeButton(L.t("Abbrechen"), null).show());
        new AlertDialog.Builder(this)
                .setItems(items.toArray(new String[0]), (d, w) -> acts.get(w).run()).show();
    }

    /** Wer hat was angesehen. Liefert, ob das Album jemandem freigegeben ist. */
    private boolean watchers(JSONObject a, boolean label) {
        String id = a.optString("i");
        List<String> peers = Album.sharePeers(this, id);
        for (String pk : peers) {
            JSONObject s = Album.share(this, id, pk);
            if (s == null) continue;
            Peer p = Store.get(this).peer(pk);
            JSONArray users = s.optJSONArray("u");
            JSONObject views = Album.views(this, id, pk);
            // last becomes the largest timestamp among the values of views, or stays 0 when there
            // are none.
            long last = 0;
            Iterator<String> it = views.keys();
            while (it.hasNext()) last = Math.max(last, views.optLong(it.next()));
            LinearLayout card = Ui.card(this);
            card.addView(Ui.text(this,
                    (p == null ? L.t("Jemand") : p.displayName())
                            + (label ? " · " + Album.name(a) : ""),
                    15, Ui.TEXT, Ui.BOLD));
            card.addView(Ui.text(this,
                    L.t("freigegeben bis {d}").replace("{d}", Ui.when(s.optLong("until"))) + "\n"
                    + L.t("{x} von {y} angesehen")
                            .replace("{x}", String.valueOf(views.length()))
                            .replace("{y}", String.valueOf(users == null ? 0 : users.length()))
                    + (last > 0 ? " · " + L.t("zuletzt {t}").replace("{t}", Ui.ago(last)) : ""),
                    13, Ui.TEXT2, Ui.REGULAR), Ui.margins(Ui.lp(MATCH, WRAP), 0, dp(2), 0, 0));
            TextView stop = Ui.text(this, L.t("Freigabe beenden"), 14,
                    -495247, Ui.MEDIUM);
            stop.setPadding(0, dp(8), 0, 0);
            stop.setOnClickListener(v -> new AlertDialog.Builder(this)
                    .setTitle(L.t("Freigabe beenden?"))
                    .setMessage(L.t("Die Fotos werden dann auf beiden Handys gelöscht."))
                    .setPositiveButton(L.t("Freigabe beenden"), (d, x) -> {
                        // Ends the share and redraws so the card disappears.
                        Album.revoke(this, pk, id, true);
                        build();
                    })
                    .setNegativeButton(L.t("Abbrechen"), null).show());
            card.addView(stop);
            box.addView(card, Ui.margins(Ui.lp(MATCH, WRAP), 0, 0, 0, dp(8)));
        }
        return !peers.isEmpty();
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Ignores other requests, cancelled picks, empty results and the case where the page has
        // left album mode meanwhile.
        if (req != REQ_PICK || res != RESULT_OK || data == null || albumId == null) return;
        List<Uri> uris = new ArrayList<>();
        // Multi-selection delivers ClipData, a single pick only getData.
        if (data.getClipData() != null) {
            for (int i = 0; i < data.getClipData().getItemCount(); i++)
                uris.add(data.getClipData().getItemAt(i).getUri());
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        Ui.toast(this, L.t("Wird hinzugefügt …"));
        // The album id is copied so the background work stores into the album chosen at pick time
        // even if albumId changes meanwhile.
        String id = albumId;
        Vault.IO.execute(() -> {
            boolean full = false;
            int done = 0;
            for (Uri u : uris) {
                try {
                    // IllegalStateException is taken as a full album and stops the loop; any other
                    // failure skips just that image.
                    Album.addPhoto(this, id, Photos.chatJpeg(this, u));
                    done++;
                } catch (IllegalStateException e) { full = true; break; }
                catch (Exception ignored) { /* ein kaputtes Bild */ }
            }
            final boolean fullF = full;
            final int doneF = done;
            runOnUiThread(() -> {
                // A full album takes precedence; the failure toast shows only when nothing at all
                // was added, so partial failures pass silently.
                if (fullF) Ui.toast(this, L.t("Das Album ist voll"));
                else if (doneF == 0) Ui.toast(this, L.t("Das Foto konnte nicht hinzugefügt werden"));
                build();
            });
        });
    }
}
