/*
 * Shows the encrypted vault as a three-column grid and lets the user import photos and videos into
 * it. While the activity is resumed it is registered with Bus, and each changed() call reloads the
 * item list from Store. A tap opens the item in VideoActivity or MediaViewActivity, and a long
 * press deletes it after the user confirms. Imports go through the system document picker. The
 * picked files are encrypted one after another on Vault.IO, then results are reported on the UI
 * thread, where the user is offered deletion of the originals. Grid tiles load thumbnails from
 * Vault's cache, or else in the background.
 */
package de.brivoto.nahbar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/** Der Tresor: verschlüsselte Fotos und Videos, die in keiner Galerie auftauchen. */
public class VaultActivity extends Activity implements Bus.L {

    /**
     * Request code that lets onActivityResult recognise the picker result and ignore all others.
     */
    private static final int REQ_IMPORT = 1;
    /**
     * The grid's click listeners look up this adapter's item list by position, and changed()
     * replaces that list as a whole.
     */
    private final Adapter adapter = new Adapter();
    /**
     * Empty-state panel, shown only when the vault holds zero items.
     */
    private View empty;
    private TextView count;

    private int dp(float f) {
        return Ui.dp(this, f);
    }

    /**
     * Builds the whole view tree in code: top bar, info card, then a FrameLayout that stacks grid,
     * empty state and button. No data is loaded here, because the first fill comes from changed()
     * in onResume.
     */
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Keine Screenshots und keine Vorschau des Tresors.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

        LinearLayout root = Ui.column(this);
        root.setBackgroundColor(Ui.BG);

        // Top bar
        LinearLayout top = Ui.row(this);
        top.setPadding(dp(6), dp(8), dp(16), dp(8));
        ImageView back = Ui.iconButton(this, R.drawable.ic_back, Ui.TEXT, 0, 44);
        back.setOnClickListener(v -> finish());
        top.addView(back);
        LinearLayout titles = Ui.column(this);
        titles.addView(Ui.text(this, L.t("Tresor"), 20, Ui.TEXT, Ui.BOLD));
        count = Ui.text(this, "", 12, Ui.TEXT2, Ui.REGULAR);
        titles.addView(count);
        top.addView(titles, Ui.margins(Ui.lp(0, -2, 1f), dp(6), 0, 0, 0));
        root.addView(top);

        // Info card
        LinearLayout info = Ui.row(this);
        info.setPadding(dp(14), dp(10), dp(14), dp(10));
        info.setBackground(Ui.rounded(Ui.SURFACE, dp(14)));
        info.addView(Ui.icon(this, R.drawable.ic_vault, Ui.PETROL_LIGHT, 22));
        TextView it = Ui.text(this, L.t("Fotos und Videos hier sind mit einem Schlüssel aus dem Sicherheitschip deines Handys ") +
                L.t("verschlüsselt und tauchen in keiner Galerie auf."), 13, Ui.TEXT2, Ui.REGULAR);
        it.setLineSpacing(0, 1.15f);
        info.addView(it, Ui.margins(Ui.lp(0, -2, 1f), dp(12), 0, 0, 0));
        root.addView(info, Ui.margins(Ui.lp(-1, -2), dp(14), 0, dp(14), dp(10)));

        // Grid
        FrameLayout body = new FrameLayout(this);
        GridView grid = new GridView(this);
        grid.setNumColumns(3);
        grid.setHorizontalSpacing(dp(4));
        grid.setVerticalSpacing(dp(4));
        // The large bottom padding, with clipToPadding off, lets the last row scroll clear of the
        // floating import button instead of staying hidden under it.
        grid.setPadding(dp(14), 0, dp(14), dp(90));
        grid.setClipToPadding(false);
        // A transparent selector removes the default highlight drawn on tapped cells.
        grid.setSelector(new ColorDrawable(0));
        grid.setAdapter(adapter);
        grid.setOnItemClickListener((p, v, pos, id) -> {
            // The viewer is chosen from the file name alone, and the vault file name travels as
            // the "file" extra.
            String file = adapter.items.get(pos).file;
            startActivity(new Intent(this, Vault.isVideo(file) ? VideoActivity.class : MediaViewActivity.class)
                    .putExtra("file", file));
        });
        grid.setOnItemLongClickListener((p, v, pos, id) -> {
            final Store.VaultItem it2 = adapter.items.get(pos);
            new AlertDialog.Builder(this)
                    .setTitle(L.t("Löschen?"))
                    .setMessage(L.t("Die Datei wird endgültig aus dem Tresor gelöscht."))
                    .setPositiveButton(L.t("Löschen"), (d, w) -> {
                        // After the delete, Bus.post() is what makes the grid and counter refresh;
                        // nothing here updates the adapter directly.
                        Store.get(this).deleteVault(it2.file);
                        Bus.post();
                    })
                    .setNegativeButton(L.t("Abbrechen"), null).show();
            // Returning true consumes the long press, so the item click does not also fire.
            return true;
        });
        body.addView(grid);

        // Empty state
        LinearLayout empt = Ui.column(this);
        empt.setGravity(Gravity.CENTER);
        empt.setPadding(dp(40), 0, dp(40), dp(80));
        empt.addView(Ui.icon(this, R.drawable.ic_vault, Ui.TEXT3, 56));
        empt.addView(Ui.text(this, L.t("Noch leer"), 18, Ui.TEXT, Ui.BOLD), Ui.margins(Ui.lp(-2, -2), 0, dp(14), 0, 0));
        TextView eh = Ui.text(this, L.t("Fotos und Videos aus deinen Chats landen automatisch hier. Du kannst auch welche aus der ") +
                L.t("Galerie hineinlegen."), 14, Ui.TEXT2, Ui.REGULAR);
        eh.setGravity(Gravity.CENTER);
        empt.addView(eh, Ui.margins(Ui.lp(-2, -2), 0, dp(6), 0, 0));
        empty = empt;
        // MATCH_PARENT in both directions, so the empty state covers the grid area. changed()
        // toggles its visibility.
        body.addView(empt, new FrameLayout.LayoutParams(-1, -1));

        // FAB
        TextView fab = Ui.button(this, L.t("+  Aus der Galerie"), 0);
        fab.setOnClickListener(v -> pick());
        FrameLayout.LayoutParams fp = new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        fp.bottomMargin = dp(20);
        body.addView(fab, fp);
        // Elevation gives the button a shadow over the grid beneath it.
        fab.setElevation(dp(6));
        root.addView(body, Ui.lp(-1, 0, 1f));

        setContentView(root);
        Ui.edgeToEdge(this, root);
    }

    /**
     * Registering and refreshing in onResume picks up changes made while paused. Unregistering in
     * onPause stops updates from reaching an inactive screen.
     */
    @Override protected void onResume() { super.onResume(); Bus.add(this); changed(); }
    @Override protected void onPause() { super.onPause(); Bus.remove(this); }

    /**
     * Reloads the full list each time. The counter uses the singular text only for exactly one
     * item, so 0 shows "0 Fotos & Videos · verschlüsselt" and 7 shows "7 Fotos & Videos ·
     * verschlüsselt".
     */
    @Override public void changed() {
        adapter.items = Store.get(this).vaultItems();
        adapter.notifyDataSetChanged();
        int n = adapter.items.size();
        empty.setVisibility(n == 0 ? View.VISIBLE : View.GONE);
        count.setText(n == 1 ? L.t("1 Datei · verschlüsselt") :
                n + L.t(" Fotos & Videos · verschlüsselt"));
    }

    /**
     * Opens the document picker for any type, narrowed by EXTRA_MIME_TYPES to images and videos,
     * with multiple selection allowed. If no app can handle the intent, the RuntimeException
     * becomes a toast.
     */
    private void pick() {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*")
                .putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"})
                .addCategory(Intent.CATEGORY_OPENABLE)
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        try { startActivityForResult(i, REQ_IMPORT); }
        catch (RuntimeException e) { Ui.toast(this, L.t("Keine Bildauswahl verfügbar")); }
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Ignores other requests, cancelled picks and empty results.
        if (req != REQ_IMPORT || res != RESULT_OK || data == null) return;
        List<Uri> uris = new ArrayList<>();
        // A multi-selection arrives as ClipData. Only when that is absent is the single getData()
        // URI used.
        ClipData clip = data.getClipData();
        if (clip != null) for (int i = 0; i < clip.getItemCount(); i++) uris.add(clip.getItemAt(i).getUri());
        else if (data.getData() != null) uris.add(data.getData());
        if (uris.isEmpty()) return;
        Ui.toast(this, uris.size() == 1 ? L.t("Wird verschlüsselt …") :
                uris.size() + L.t(" Dateien werden verschlüsselt …"));
        // Ein Import nach dem andern – nur eine Datei liegt je im Speicher.
        Vault.IO.execute(() -> {
            // ok collects successful URIs. If 3 files are picked and 1 fails, the failure toast
            // says 1 and only the 2 imported originals are offered for deletion.
            List<Uri> ok = new ArrayList<>();
            for (Uri uri : uris) {
                String type = getContentResolver().getType(uri);
                // The content resolver's MIME type decides the path, and a null type falls through
                // to the image branch.
                if (type != null && type.startsWith("video/")) {
                    try {
                        // Videos werden vorbereitet (MP4 und Vorschaubild) und dann verschlüsselt abgelegt.
                        Videos.Prepared p = Videos.prepare(this, uri);
                        Vault.addVideo(this, p.mp4, p.thumb, null, true, Vault.ORIGIN_IMPORT);
                        ok.add(uri);
                    } catch (Throwable t) {
                        Log.w("Rangr", L.t("Video-Import fehlgeschlagen: ") + t);
                    }
                    // Skips the image branch whether the video import succeeded or failed; a
                    // failed video is simply left out of ok.
                    continue;
                }
                // Bilder bis 25 MB einlesen und verschlüsselt ablegen.
                try (java.io.InputStream in = getContentResolver().openInputStream(uri)) {
                    // A null stream is skipped without a log, and it still counts as a failure in
                    // the final toast.
                    if (in == null) continue;
                    ByteArrayOutputStream buf = new ByteArrayOutputStream();
                    byte[] tmp = new byte[65536];
                    int r;
                    // Reads in 64 KiB chunks and checks the size after each write, so the buffer
                    // can pass Vault.MAX_IMPORT by up to one chunk before the IOException aborts
                    // this file.
                    while ((r = in.read(tmp)) > 0) {
                        buf.write(tmp, 0, r);
                        if (buf.size() > Vault.MAX_IMPORT) throw new java.io.IOException(L.t("zu groß"));
                    }
                    Vault.add(this, buf.toByteArray(), null, true, Vault.ORIGIN_IMPORT);
                    ok.add(uri);
                } catch (Exception e) { Log.w("Rangr", L.t("Import fehlgeschlagen: ") + e.getMessage()); }
            }
            // Toasts and dialogs need the UI thread. Bus.post() here refreshes the grid with the
            // new items.
            runOnUiThread(() -> {
                Bus.post();
                if (ok.size() < uris.size())
                    Ui.toast(this, (uris.size() - ok.size()) + L.t(" Datei(en) konnten nicht übernommen werden (Videos bis 50 MB)"));
                if (!ok.isEmpty()) askDeleteOriginals(ok);
            });
        });
    }

    /** Fragt, ob die Originale gelöscht werden sollen – sonst liegen sie weiter in der Galerie. */
    private void askDeleteOriginals(final List<Uri> uris) {
        new AlertDialog.Builder(this)
                .setTitle(L.t(uris.size() == 1 ? "Original löschen?" : "Originale löschen?"))
                .setMessage(L.t("Die Dateien liegen jetzt verschlüsselt im Tresor. Sollen die Originale aus der Galerie ") +
                        L.t("gelöscht werden, damit sie dort niemand sieht?"))
                .setPositiveButton(L.t("Löschen"), (d, w) -> {
                    int gone = 0;
                    for (Uri uri : uris) try {
                        if (android.provider.DocumentsContract.deleteDocument(getContentResolver(), uri)) gone++;
                    } catch (Exception ignored) {}
                    Ui.toast(this, gone == uris.size() ? L.t("Originale gelöscht")
                            : gone + " von " + uris.size() + L.t(" gelöscht – den Rest bitte in der Galerie löschen"));
                })
                .setNegativeButton(L.t("Behalten"), null).show();
    }

    /**
     * Item ids are simply positions. Views are recycled whenever the convert view is already a
     * SquareImage.
     */
    private final class Adapter extends BaseAdapter {
        List<Store.VaultItem> items = new ArrayList<>();
        @Override public int getCount() { return items.size(); }
        @Override public Object getItem(int p) { return items.get(p); }
        @Override public long getItemId(int p) { return p; }
        @Override public View getView(int pos, View c, ViewGroup parent) {
            SquareImage iv = c instanceof SquareImage ? (SquareImage) c : new SquareImage();
            iv.bind(items.get(pos).file);
            return iv;
        }
    }

    /**
     * Square, rounded thumbnail tile that also draws a play marker for videos.
     */
    private final class SquareImage extends ImageView {
        String file;
        private final android.graphics.Paint p = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        SquareImage() {
            super(VaultActivity.this);
            setScaleType(ScaleType.CENTER_CROP);
            setBackground(Ui.rounded(Ui.SURFACE, dp(6)));
            // Clipping to the outline makes the bitmap follow the rounded background's corners.
            setClipToOutline(true);
        }
        void bind(String f) {
            file = f;
            // One fixed 160 dp size is used both for the cache lookup and for the background load.
            final int s = dp(160);
            Bitmap cached = Vault.cachedThumb(f, s);
            // Setting the cached bitmap, which may be null, clears the image left over from a
            // recycled tile before any async load.
            setImageBitmap(cached);
            if (cached == null) Vault.IO.execute(() -> {
                Bitmap b = Vault.thumb(VaultActivity.this, f, s);
                // By the time the thumbnail is ready, a recycled tile may have been rebound to
                // another file. Comparing with the current file keeps a late result from
                // overwriting it.
                post(() -> { if (f.equals(file)) setImageBitmap(b); });
            });
        }
        @Override protected void onDraw(Canvas c) {
            super.onDraw(c);
            if (!Vault.isVideo(file)) return;
            // Play-Symbol im Kreis, damit Videos von Fotos zu unterscheiden sind.
            float cx = getWidth() / 2f, cy = getHeight() / 2f, r = dp(18);
            p.setColor(0x88000000);
            c.drawCircle(cx, cy, r, p);
            p.setColor(0xFFFFFFFF);
            android.graphics.Path tri = new android.graphics.Path();
            tri.moveTo(cx - r * 0.35f, cy - r * 0.5f);
            tri.lineTo(cx + r * 0.55f, cy);
            tri.lineTo(cx - r * 0.35f, cy + r * 0.5f);
            tri.close();
            c.drawPath(tri, p);
        }
        /**
         * Measuring with the width spec for both axes, then forcing the height to the width, keeps
         * each cell square at the column width.
         */
        @Override protected void onMeasure(int w, int h) { super.onMeasure(w, w); setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth()); }
    }
}
