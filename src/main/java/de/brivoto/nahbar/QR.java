package de.brivoto.nahbar;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.EnumMap;
import java.util.Map;

/** QR-Code eines Textes (UTF-8, Fehlerkorrektur M), schwarz auf weiß. */
final class QR {
    private final BitMatrix m;

    private QR(BitMatrix m) { this.m = m; }

    static QR encode(String text) {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
        hints.put(EncodeHintType.MARGIN, 2);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        try {
            return new QR(new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0, hints));
        } catch (WriterException e) {
            // Nur bei zu langem Text.
            throw new IllegalArgumentException(e);
        }
    }

    /** px × px Pixel; die Module werden auf ganze Pixel verteilt. */
    Bitmap bitmap(int px) {
        int n = m.getWidth();
        int[] pixels = new int[px * px];
        for (int y = 0; y < px; y++)
            for (int x = 0; x < px; x++)
                pixels[y * px + x] = m.get(x * n / px, y * n / px) ? 0xFF000000 : 0xFFFFFFFF;
        Bitmap b = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888);
        b.setPixels(pixels, 0, px, 0, 0, px, px);
        return b;
    }
}
