/*
 * Guides the user through identity verification as a series of screens, each drawn by clearing and
 * refilling the single scrolling column box. showState picks a status page from the current
 * verification state, start asks the server for a gesture and showPose shows it. camera hands
 * capture to an external camera app that writes into the SelfieProvider file, onActivityResult
 * shrinks that photo, showPreview displays it and upload sends it together with the gesture. The
 * verify calls and the shrinking run on Vault.IO, and their results come back through
 * runOnUiThread before any view is touched. The fields pose and selfie record how far the flow has
 * got: showState clears both, and pose survives recreation through the saved instance state.
 */
package de.brivoto.nahbar;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.json.JSONObject;

/**
 * Verifizierungs-Seite.
 *
 * Ablauf: Der Server wählt eine zufällige Geste, der Nutzer nimmt mit der
 * Kamera ein Selfie auf, auf dem er sie zeigt. Das Foto liegt nur kurz im
 * Cache (SelfieProvider), wird auf höchstens 1280 px verkleinert und ohne
 * EXIF neu kodiert, als Vorschau gezeigt und erst dann hochgeladen.
 */
public class VerifyActivity extends Activity {

    /**
     * Request code that onActivityResult checks so it only reacts to the camera capture started in
     * camera().
     */
    private static final int REQ_CAM = 1;

    /**
     * Content column that every screen clears and refills; badge, title, para and button append to
     * it in the order they are called.
     */
    private LinearLayout box;
    /**
     * Gesture id from the server, set only while a gesture or preview is on screen;
     * onActivityResult drops camera results while it is null, and upload sends it with the photo.
     */
    private String pose;
    private String poseText;
    /**
     * Re-encoded JPEG shown in the preview and sent by upload; set only in showPreview and cleared
     * by showState.
     */
    private byte[] selfie;

    private int dp(float v) { return Ui.dp(this, v); }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout root = Ui.column(this);
        root.setBackgroundColor(Ui.BG);

        // Kopfzeile
        LinearLayout top = Ui.row(this);
        top.setPadding(dp(6), dp(8), dp(16), dp(8));
        ImageView back = Ui.iconButton(this, R.drawable.ic_back, Ui.TEXT, 0, 44);
        back.setOnClickListener(v -> finish());
        top.addView(back);
        top.addView(Ui.text(this, L.t("Verifizierung"), 18,
                 Ui.TEXT,  Ui.BOLD),
                Ui.margins(Ui.lp(-2, -2), dp(8), 0, 0, 0));
        root.addView(top);

        ScrollView sv = new ScrollView(this);
        box = Ui.column(this);
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        box.setPadding(dp(24), dp(12), dp(24), dp(32));
        sv.addView(box);
        root.addView(sv, Ui.lp(-1, 0, 1));
        Ui.edgeToEdge(this, root);
        setContentView(root);

        showState();
        // If the activity was recreated while a gesture was active (for example while the camera
        // app was in front), the saved pose is shown again. This refills the pose field so the
        // camera result that arrives afterwards is still accepted.
        if (b != null && b.getString("pose") != null)
            showPose(b.getString("pose"), b.getString("poseText"));
        // Status vom Server nachziehen
        Vault.IO.execute(() -> {
            try {
                // Refreshes the verification state from the server in the background; any failure
                // is swallowed and the page already drawn from the current state stays.
                NetEngine.get(this).verifyRefresh();
                // Redraws only when neither a gesture nor a preview is showing, so a refresh that
                // finishes late cannot wipe out a capture in progress.
                runOnUiThread(() -> { if (pose == null && selfie == null) showState(); });
            } catch (Exception ignored) {}
        });
    }

    /**
     * Draws a 96 dp circle with the symbol at 40 centred inside it; the FrameLayout with
     * Gravity.CENTER keeps the symbol in the middle of the circle.
     */
    private void badge(String symbol, int color) {
        FrameLayout c = new FrameLayout(this);
        c.setBackground(Ui.oval(Ui.alpha(color, 0x2A)));
        c.addView(Ui.text(this, symbol, 40, color,  Ui.BOLD),
                new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
        box.addView(c, Ui.margins(new LinearLayout.LayoutParams(dp(96), dp(96)),
                0, dp(16), 0, dp(18)));
    }

    private void title(String t) {
        TextView tv = Ui.text(this, t, 22, Ui.TEXT, Ui.BOLD);
        tv.setGravity(Gravity.CENTER);
        box.addView(tv, Ui.margins(Ui.lp(-1, -2), 0, 0, 0, dp(10)));
    }

    private void para(String t) {
        TextView tv = Ui.text(this, t, 15, Ui.TEXT2, Ui.REGULAR);
        tv.setGravity(Gravity.CENTER);
        tv.setLineSpacing(0, 1.2f);
        box.addView(tv, Ui.margins(Ui.lp(-1, -2), 0, 0, 0, dp(12)));
    }

    private TextView button(String label, int style, View.OnClickListener l) {
        TextView b = Ui.button(this, label, style);
        b.setOnClickListener(l);
        box.addView(b, Ui.margins(Ui.lp(-1, -2), 0, dp(10), 0, 0));
        return b;
    }

    // ---------------------------------------------------------------- Flow

    private void showState() {
        // Every status page starts from an empty column and drops any gesture or selfie, which
        // cancels a running capture flow.
        box.removeAllViews();
        pose = null; selfie = null;
        NetEngine net = NetEngine.get(this);
        // Only "verified", "pending" and "rejected" are told apart; any other value, including
        // null, since equals is called on the literal, leads to the intro page.
        String st = net.myVerifyState();

        if ("verified".equals(st)) {
            badge("✔", 0xFF3B9BFF);
            title(L.t("Du bist verifiziert"));
            para(L.t("Neben deinem Namen steht der blaue Haken. "
                    + "Andere sehen: Das bist wirklich du.\n\n")
                    + L.t("Änderst du dein Profilfoto, musst du "
                    + "dich neu verifizieren."));
            button(L.t("Fertig"), 0, v -> finish());
        } else if ("pending".equals(st)) {
            badge("⏳", Ui.PETROL_LIGHT);
            title(L.t("Wird geprüft"));
            para(L.t("Dein Selfie liegt zur Prüfung bereit. Das "
                    + "dauert meist nicht lange – danach siehst du hier den Haken.\n\n")
                    + L.t("Das Selfie wird nach der "
                    + "Prüfung sofort gelöscht."));
            button("OK", 0, v -> finish());
            button(L.t("Anfrage zurückziehen"), 1, v ->
                Vault.IO.execute(() -> {
                    // A failed withdraw is ignored; showState redraws either way, so the page
                    // shows whatever state myVerifyState reports afterwards.
                    try { net.verifyWithdraw(); } catch (Exception ignored) {}
                    runOnUiThread(this::showState);
                }));
        } else {
            badge("✔", 0xFF3B9BFF);
            title(L.t("Zeig, dass du echt bist"));
            if ("rejected".equals(st)) {
                String why = net.myVerifyReason();
                // The rejection reason is appended after a colon only when it is non-empty.
                TextView r = Ui.text(this, L.t("Letzter Versuch abgelehnt")
                        + (why.isEmpty() ? "" : ": " + why), 14, 0xFFF87171,
                         Ui.MEDIUM);
                r.setGravity(Gravity.CENTER);
                box.addView(r, Ui.margins(Ui.lp(-1, -2), 0, 0, 0, dp(12)));
            }
            para(L.t("So geht's:\n1. Du bekommst eine zufällige Geste.\n"
                    + "2. Du machst ein Selfie, auf dem du sie zeigst.\n")
                    + L.t("3. Ein Mensch vergleicht es mit deinem "
                    + "Profilfoto.\n4. Danach hast du den blauen Haken ✔."));
            para(L.t("Dein Selfie ist für niemanden sonst sichtbar "
                    + "und wird nach der Prüfung gelöscht. ")
                    + L.t("Mit „Los geht's“ willigst du ein, dass es "
                    + "dafür kurz auf unserem Server liegt."));
            button(L.t("Los geht's"), 0, v -> start());
            button(L.t("Später"), 1, v -> finish());
        }
    }

    private void start() {
        Identity id = Identity.get(this);
        // Preconditions are checked in order: a profile photo must exist, then the online mode and
        // the network engine must be active, otherwise a hint is shown and nothing is sent.
        if (id.photo() == null) { Ui.toast(this, L.t("Lege zuerst ein Profilfoto von dir an – damit wird das Selfie verglichen")); return; }
        if (!id.online() || !NetEngine.get(this).active()) {
            Ui.toast(this, L.t("Dafür braucht es „Auch über das Internet“ unter „Ich“")); return;
        }
        Ui.toast(this, L.t("Geste wird ausgewählt …"));
        Vault.IO.execute(() -> {
            try {
                JSONObject j = NetEngine.get(this).verifyStart();
                // The server reply supplies the gesture id under "pose" and its display text under
                // "text"; optString yields an empty string for missing keys.
                runOnUiThread(() -> showPose(j.optString("pose"), j.optString("text")));
            } catch (Exception e) {
                runOnUiThread(() -> Ui.toast(this,
                        String.valueOf(e.getMessage()).contains("409")
                        ? L.t("Dein Profilfoto ist noch nicht hochgeladen – kurz warten und nochmal versuchen")
                        : L.t("Keine Verbindung – bitte später nochmal")));
            }
        });
    }

    /** Zeigt die vom Server gewählte Geste und bietet die Kamera an. */
    private void showPose(String pose, String poseText) {
        // Storing pose here is what lets onActivityResult accept the capture and
        // onSaveInstanceState keep the gesture across recreation.
        this.pose = pose; this.poseText = poseText;
        box.removeAllViews();
        badge("📸", Ui.PETROL_LIGHT);
        title(L.t("Deine Geste"));
        TextView pt = Ui.text(this, poseText, 20, Ui.TEXT, Ui.BOLD);
        pt.setGravity(Gravity.CENTER);
        pt.setPadding(dp(18), dp(18), dp(18), dp(18));
        pt.setBackground(Ui.stroked(Ui.SURFACE, Ui.PETROL_LIGHT, dp(1.5f), dp(18)));
        box.addView(pt, Ui.margins(Ui.lp(-1, -2), 0, dp(4), 0, dp(14)));
        para(L.t("Mach ein Selfie mit der Frontkamera, auf dem dein Gesicht gut zu sehen ist und du genau diese Geste zeigst. ")
                + L.t("Die Geste gilt 15 Minuten."));
        button(L.t("Selfie aufnehmen"), 0, v -> camera());
        // Cancelling goes back through showState, which clears pose so a late camera result is
        // ignored.
        button(L.t("Abbrechen"), 1, v -> showState());
    }

    private void camera() {
        // Removing the previous file before each capture means a camera app that reports success
        // without writing leaves no file, and shrink then fails instead of sending an old photo.
        SelfieProvider.file(this).delete();     // ganz frisch
        Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, SelfieProvider.URI)
                .putExtra("android.intent.extras.CAMERA_FACING", 1)      // Frontkamera (Vorschlag)
                .putExtra("android.intent.extras.LENS_FACING_FRONT", 1)
                .putExtra("android.intent.extra.USE_FRONT_CAMERA", true)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // Putting the output URI into the ClipData makes the read and write grant flags apply to
        // it for the camera app.
        i.setClipData(ClipData.newRawUri("selfie", SelfieProvider.URI));
        // A missing camera app surfaces as a RuntimeException from startActivityForResult and is
        // turned into a toast.
        try { startActivityForResult(i, REQ_CAM); }
        catch (RuntimeException e) { Ui.toast(this, L.t("Keine Kamera-App gefunden")); }
    }

    @Override protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // A null pose is stored as null, so onCreate's check skips showPose after recreation.
        out.putString("pose", pose);
        out.putString("poseText", poseText);
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Ignores other requests, cancelled captures and results that arrive when no gesture is
        // active.
        if (req != REQ_CAM || res != RESULT_OK || pose == null) return;
        File f = SelfieProvider.file(this);
        Vault.IO.execute(() -> {
            try {
                byte[] jpg = shrink(f);                 // -> 1280px, ohne EXIF
                // The camera file is deleted only after shrink has produced the new bytes; if
                // shrink throws, the toast is shown and no preview appears.
                f.delete();                             // Kamera-Datei weg
                runOnUiThread(() -> showPreview(jpg));
            } catch (Exception e) {
                runOnUiThread(() -> Ui.toast(this, L.t("Das Foto konnte nicht gelesen werden – bitte nochmal")));
            }
        });
    }

    /** Skaliert auf max. 1280 px und kodiert neu (ohne EXIF). */
    private static byte[] shrink(File f) throws Exception {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(f.getPath(), o);
        // A missing or undecodable file leaves outWidth at zero or below, so this throws and the
        // caller shows the retry toast.
        if (o.outWidth <= 0) throw new IllegalStateException("leer");
        int sample = 1;
        while (Math.max(o.outWidth, o.outHeight) / (sample * 2) >= 1280) sample *= 2;
        BitmapFactory.Options o2 = new BitmapFactory.Options();
        o2.inSampleSize = sample;
        Bitmap src = BitmapFactory.decodeFile(f.getPath(), o2);

        // Continuing the example, 1280/2000 = 0.64 scales 2000x1500 to 1280x960; an image of
        // 1000x800 gives 1.28, and since only scales below 1 are applied it is never enlarged.
        float scale = 1280f / Math.max(src.getWidth(), src.getHeight());
        Matrix m = new Matrix();
        if (scale < 1f) m.postScale(scale, scale);
        // EXIF-Drehung direkt in die Pixel übernehmen, da das neue JPEG
        // kein EXIF mehr trägt.
        ExifInterface ex = new ExifInterface(f.getPath());
        // Only the three pure rotations are applied to the matrix; any other orientation value,
        // including the mirrored ones, leaves the pixels unrotated.
        int rot = ex.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL);
        if (rot == ExifInterface.ORIENTATION_ROTATE_90)  m.postRotate(90);
        else if (rot == ExifInterface.ORIENTATION_ROTATE_180) m.postRotate(180);
        else if (rot == ExifInterface.ORIENTATION_ROTATE_270) m.postRotate(270);
        // The matrix scales and rotates in one pass; filter true smooths the pixels when scaling.
        Bitmap bm = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), m, true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The JPEG is built from bitmap pixels at quality 85, so none of the camera file's
        // metadata is carried over.
        bm.compress(Bitmap.CompressFormat.JPEG, 85, out);
        return out.toByteArray();
    }

    private void showPreview(byte[] jpg) {
        selfie = jpg;
        box.removeAllViews();
        title(L.t("Passt das?"));
        TextView pz = Ui.text(this, L.t("Geste: ") + poseText, 14, Ui.TEXT2, Ui.MEDIUM);
        pz.setGravity(Gravity.CENTER);
        box.addView(pz, Ui.margins(Ui.lp(-1, -2), 0, 0, 0, dp(12)));

        ImageView iv = new ImageView(this);
        // The preview decodes exactly the bytes that upload will send.
        iv.setImageBitmap(BitmapFactory.decodeByteArray(jpg, 0, jpg.length));
        iv.setAdjustViewBounds(true);
        iv.setBackground(Ui.rounded(Ui.SURFACE, dp(18)));
        iv.setClipToOutline(true);
        box.addView(iv, Ui.lp(-1, -2));

        // The button is created without a listener and given one afterwards, so the listener can
        // refer to the button itself to disable it.
        TextView go = button(L.t("Zur Prüfung senden"), 0, null);
        go.setOnClickListener(v -> upload(go));
        button(L.t("Neu aufnehmen"), 1, v -> camera());
    }

    private void upload(TextView go) {
        // Disabling the button blocks a second send while the upload runs.
        go.setEnabled(false); go.setText(L.t("Wird gesendet …"));
        byte[] jpg = selfie;
        // Gesture and photo are copied into locals before the background task, so a later
        // showState clearing the fields cannot change what is sent.
        String pose = this.pose;
        Vault.IO.execute(() -> {
            int st;
            try { st = NetEngine.get(this).verifyUpload(pose, jpg); }
            catch (Exception e) { st = -1; }
            final int result = st;
            runOnUiThread(() -> {
                if (result == 200) {
                    Ui.toast(this, L.t("Gesendet – wird geprüft"));
                    Bus.post();
                    showState();
                } else if (result == 409) {
                    Ui.toast(this, L.t("Die Geste ist abgelaufen – du bekommst eine neue"));
                    // A 409 means the gesture expired; start fetches a new one and shows it, so
                    // the user has to take the selfie again.
                    start();
                } else {
                    Ui.toast(this, L.t("Senden fehlgeschlagen – bitte nochmal"));
                    // On other failures the button is re-enabled with its label restored, so the
                    // same selfie can be sent again.
                    go.setEnabled(true); go.setText(L.t("Zur Prüfung senden"));
                }
            });
        });
    }
}
