/*
 * Renders the profile-link share dialog in a plain Robolectric activity and pulls the bitmap out
 * of the dialog's image view. It decodes that bitmap with the ZXing QR reader and checks that the
 * text equals Share.myLink for the same activity.
 */
package de.brivoto.nahbar;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

/** Der QR-Code im Profil-Link-Dialog lässt sich wieder lesen und enthält genau den Link. */
@RunWith(RobolectricTestRunner.class)
public class QRTest {

    @Test public void shareQrDecodesToLink() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        Share.show(a);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The QR image is looked up as child 0 of the dialog's root view group, so a layout that
        // puts another view first makes this cast fail.
        ImageView qr = (ImageView) ((ViewGroup) shadowOf(d).getView()).getChildAt(0);
        Bitmap b = ((BitmapDrawable) qr.getDrawable()).getBitmap();
        int[] px = new int[b.getWidth() * b.getHeight()];
        // Pixels are copied row by row with the stride set to the width, so px holds width times
        // height entries. A 200 by 200 bitmap, for example, gives 40000 entries, which is the
        // count RGBLuminanceSource expects.
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(b.getWidth(), b.getHeight(), px)))).getText();
        assertEquals(Share.myLink(a), text);
    }
}
