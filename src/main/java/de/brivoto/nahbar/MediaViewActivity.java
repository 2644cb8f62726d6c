/*
 * Shows one stored picture full screen. onCreate builds the views, then loads, dates and decodes
 * the picture on Vault.IO and hands the bitmap to the UI thread, which fits it to the view. Pinch,
 * drag and double-tap change the shared scale, tx and ty fields, and every change goes through
 * apply(), which clamps the offsets and writes them into the image matrix. A single tap toggles
 * the top bar. The bar's delete button appears only when the once extra is false and removes the
 * file after a confirmation.
 */
package de.brivoto.nahbar;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Date;

/** Bild aus dem Tresor im Vollbild, mit Pinch-Zoom und „Löschen“. */
public class MediaViewActivity extends Activity {
  /**
   * EXTRA_FILE names the picture and is required. EXTRA_ONCE changes the header text and hides the
   * delete button.
   */
  static final String EXTRA_FILE = "file", EXTRA_ONCE = "once";

  private ImageView imageView;
  private Bitmap bitmap;
  private String file;
  /**
   * One matrix is reused for every transform. scale is the current zoom, and tx/ty are the screen
   * offsets of the bitmap's top-left corner. baseScale is the fit-to-view zoom, which pinch and
   * double-tap treat as the lower bound.
   */
  private final Matrix m = new Matrix();
  private float scale = 1f, tx, ty, baseScale = 1f;

  @Override protected void onCreate(Bundle saved) {
    super.onCreate(saved);
    // FLAG_SECURE keeps the window's content out of screenshots and the recent-apps preview.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    file = getIntent().getStringExtra(EXTRA_FILE);
    // Without a file name there is nothing to show, so the activity closes before building any
    // views.
    if (file == null) { finish(); return; }
    FrameLayout root = new FrameLayout(this);
    root.setBackgroundColor(Color.BLACK);
    imageView = new ImageView(this);
    // The MATRIX scale type makes the image draw only through the matrix that apply() sets.
    imageView.setScaleType(ImageView.ScaleType.MATRIX);
    root.addView(imageView, new FrameLayout.LayoutParams(-1, -1));
    ProgressBar spinner = new ProgressBar(this);
    root.addView(spinner, new FrameLayout.LayoutParams(dp(40), dp(40), Gravity.CENTER));

    // Kopfleiste – ein Tap aufs Bild blendet sie ein bzw. aus.
    LinearLayout bar = Ui.row(this);
    bar.setPadding(dp(8), dp(8), dp(12), dp(8));
    bar.setBackgroundColor(0x66000000);
    ImageView back = Ui.iconButton(this, R.drawable.ic_back, Color.WHITE, 0, 44);
    back.setOnClickListener(v -> finish());
    bar.addView(back);
    boolean once = getIntent().getBooleanExtra(EXTRA_ONCE, false);
    bar.addView(Ui.text(this,
        L.t(once ? "🔥 Einmalansicht – beim Schließen gelöscht" : "Verschlüsselt im Tresor"),
        14, 0xCCFFFFFF, Ui.MEDIUM),
        Ui.margins(Ui.lp(0, -2, 1f), dp(6), 0, 0, 0));
    ImageView delete = Ui.iconButton(this, R.drawable.ic_delete, Color.WHITE, 0, 44);
    delete.setOnClickListener(v -> confirmDelete());
    if (!once) bar.addView(delete);
    root.addView(bar, new FrameLayout.LayoutParams(-1, -2, Gravity.TOP));
    setContentView(root);
    Ui.edgeToEdge(this, root);

    TextView datenote = Ui.text(this, "", 12.5f, 0xE6FFFFFF, Ui.REGULAR);
    datenote.setPadding(dp(16), dp(10), dp(16), dp(14));
    datenote.setBackgroundColor(0x88000000);
    datenote.setVisibility(View.GONE);
    root.addView(datenote, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));

    // Any exception while loading or decoding leaves decoded null, which the UI step below turns
    // into a toast and finish().
    Vault.IO.execute(() -> {
      Bitmap decoded = null;
      Date taken = null;
      try {
        byte[] data = Vault.load(this, file);
        taken = Photos.readDate(data);
        decoded = Vault.decode(data, 2560);
      } catch (Exception ignored) {}
      Date takenFinal = taken;
      Bitmap bitmapFinal = decoded;
      runOnUiThread(() -> {
        spinner.setVisibility(View.GONE);
        // The date note is filled and shown even when decoding failed; takenFinal may then be
        // null.
        datenote.setText(Photos.dateNote(takenFinal));
        datenote.setVisibility(View.VISIBLE);
        if (bitmapFinal == null) { Ui.toast(this, L.t("Bild nicht lesbar")); finish(); return; }
        bitmap = bitmapFinal;
        imageView.setImageBitmap(bitmap);
        // post delays fit() until after layout, because fit() returns early while the view width
        // is still 0.
        imageView.post(this::fit);
      });
    });

    ScaleGestureDetector scaler = new ScaleGestureDetector(this,
        new ScaleGestureDetector.SimpleOnScaleGestureListener() {
          @Override public boolean onScale(ScaleGestureDetector d) {
            // Clamps the new zoom to between 1x and 6x the fit zoom. Example: baseScale 0.5, scale
            // 1 and factor 4 give min(3, 4) = 3.
            float ns = Math.max(baseScale, Math.min(baseScale * 6f, scale * d.getScaleFactor()));
            float f = ns / scale;
            // Keeps the image point under the fingers fixed. With focus x 100, tx 0 and f 2, tx
            // becomes 100 - 100*2 = -100, and (100 + 100) / (2s) equals the old 100 / s.
            tx = d.getFocusX() - (d.getFocusX() - tx) * f;
            ty = d.getFocusY() - (d.getFocusY() - ty) * f;
            scale = ns; apply(); return true;
          } });
    GestureDetector taps = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
      @Override public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
        // The 1% margin treats float noise around the fit zoom as unzoomed. Returning false leaves
        // the drag unused at the fitted size.
        if (scale <= baseScale * 1.01f) return false;
        tx -= dx; ty -= dy; apply(); return true;
      }
      @Override public boolean onDoubleTap(MotionEvent e) {
        // When zoomed in, a double tap returns to the fitted view. Otherwise it zooms to 2.5x the
        // fit zoom around the tap point, using the same focus formula as pinch.
        if (scale > baseScale * 1.01f) fit();
        else {
          float ns = baseScale * 2.5f, f = ns / scale;
          tx = e.getX() - (e.getX() - tx) * f;
          ty = e.getY() - (e.getY() - ty) * f;
          scale = ns; apply();
        }
        return true;
      }
      @Override public boolean onSingleTapConfirmed(MotionEvent e) {
        bar.setVisibility(bar.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        return true;
      } });
    // Both detectors see every event, and returning true claims the whole gesture stream for the
    // image view.
    imageView.setOnTouchListener((v, ev) -> { scaler.onTouchEvent(ev); taps.onTouchEvent(ev); return true; });
  }

  /**
   * Example: a 1080x1920 view and a 2160x1440 bitmap give min(0.5, 1.33) = 0.5. The bitmap is
   * drawn at 1080x720 with tx 0 and ty (1920 - 720) / 2 = 600.
   */
  private void fit() {
    if (bitmap == null || imageView.getWidth() == 0) return;
    float vw = imageView.getWidth(), vh = imageView.getHeight();
    scale = baseScale = Math.min(vw / bitmap.getWidth(), vh / bitmap.getHeight());
    tx = (vw - bitmap.getWidth() * scale) / 2f;
    ty = (vh - bitmap.getHeight() * scale) / 2f;
    apply();
  }

  private void apply() {
    if (bitmap == null) return;
    float vw = imageView.getWidth(), vh = imageView.getHeight();
    float w = bitmap.getWidth() * scale, h = bitmap.getHeight() * scale;
    // A side smaller than the view is centred; otherwise the offset stays in [vw - w, 0] so no gap
    // opens at an edge. Example: vw 1080, w 2160 and tx 50 give min(0, max(-1080, 50)) = 0.
    tx = w <= vw ? (vw - w) / 2f : Math.min(0, Math.max(vw - w, tx));
    ty = h <= vh ? (vh - h) / 2f : Math.min(0, Math.max(vh - h, ty));
    m.reset();
    // Scaling first and translating after means tx and ty are plain screen pixels, not scaled
    // ones.
    m.postScale(scale, scale);
    m.postTranslate(tx, ty);
    imageView.setImageMatrix(m);
  }

  private void confirmDelete() {
    new AlertDialog.Builder(this)
        .setTitle(L.t("Bild löschen?"))
        .setMessage(L.t("Das Bild wird endgültig aus dem Tresor gelöscht. Im Chat steht dann „Bild gelöscht“."))
        .setPositiveButton(L.t("Löschen"), (d, w) -> {
          Store.get(this).deleteVault(file);
          Bus.post();
          finish();
        })
        .setNegativeButton(L.t("Abbrechen"), null)
        .show();
  }

  private int dp(float v) { return Ui.dp(this, v); }
}
