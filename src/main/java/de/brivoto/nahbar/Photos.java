/*
 * Turns images from a content Uri or from bytes into size-limited JPEGs, and reads or writes their
 * capture time. Chat images and profile photos take the same path: a bounds-only decode checks
 * that the source is an image, a power-of-two sampled decode keeps memory low, the EXIF
 * orientation is applied through a Matrix together with the final scale, and the JPEG quality is
 * lowered step by step until a byte limit is met. Recompressing drops the metadata, so chatJpeg
 * reads the original capture time with takenDate and writes it back with withDate. readDate and
 * dateNote later parse that time and phrase it. The Uri is opened again for each pass, so it must
 * be readable more than once.
 */
package de.brivoto.nahbar;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.regex.Pattern;

/** JPEG-Helfer fuer Profilfoto und Chatbilder: Downscaling, EXIF-Rotation und
 *  Anpassen an Dateigrenzen. */
final class Photos {

    /** Kantenlaenge des quadratischen Profilfotos in Pixeln. */
    static final int SIZE = 216;

    private Photos() {}

    /** Vorschaubild: hoechstens 160 px Kante und 12 KB, sonst null. */
    static byte[] thumb(byte[] full) {
        // A null or undecodable input gives null instead of an exception.
        Bitmap bmp = full == null ? null
                : BitmapFactory.decodeByteArray(full, 0, full.length);
        if (bmp == null) return null;
        byte[] t = jpegOf(bmp, 160, 12288);
        // jpegOf returns its quality-30 result even if that is still over the cap, so this second
        // check is what enforces the 12 KB limit.
        return t.length <= 12288 ? t : null;
    }

    /** Skaliert auf hoechstens side px Kante und senkt die JPEG-Qualitaet in 10er-Schritten
     * von 80 bis 30, bis das Ergebnis hoechstens cap Bytes gross ist. */
    static byte[] jpegOf(Bitmap bmp, int side, int cap) {
        // The longer edge decides the scale, so the aspect ratio is kept and images are never
        // enlarged; for example 800x600 with side 160 gives s = 0.2 and a 160x120 result.
        float s = Math.min(1f, side / (float) Math.max(bmp.getWidth(), bmp.getHeight()));
        if (s < 1f) bmp = Bitmap.createScaledBitmap(bmp,
                Math.round(bmp.getWidth() * s), Math.round(bmp.getHeight() * s), true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int q = 80; ; q -= 10) {
            out.reset();
            bmp.compress(Bitmap.CompressFormat.JPEG, q, out);
            // Quality 30 is the floor: at that step the bytes are returned whatever their size, so
            // the cap is a target, not a guarantee.
            if (out.size() <= cap || q <= 30) return out.toByteArray();
        }
    }

    /** Chat-Bild: auf hoechstens 1600 px Kante verkleinert, nach EXIF gedreht und mit
     * dem Aufnahmedatum des Originals versehen. */
    static byte[] chatJpeg(Context ctx, Uri uri) throws IOException {
        ContentResolver cr = ctx.getContentResolver();
        BitmapFactory.Options o = new BitmapFactory.Options();
        // This first pass reads only the dimensions and allocates no pixels; the sizes drive the
        // sampling in the private chatJpeg.
        o.inJustDecodeBounds = true;
        try (InputStream in = cr.openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, o);
        }
        // A stream that is not a decodable image leaves outWidth or outHeight at zero or below,
        // and that is turned into an IOException here.
        if (o.outWidth <= 0 || o.outHeight <= 0) {
            throw new IOException("Kein Bild");
        }
        byte[] jpg = chatJpeg(ctx, uri, o.outWidth, o.outHeight, 1600);
        // Aufnahmedatum vom Original uebernehmen, beim Neukodieren geht es sonst verloren.
        String when = takenDate(ctx, uri);
        return when != null ? withDate(jpg, when) : jpg;
    }

    /** Aufnahme-Zeitpunkt: EXIF DateTimeOriginal/DateTime, Galeriezeit als Ersatz.
     *  Null wenn unbekannt. */
    static String takenDate(Context ctx, Uri uri) {
        try (InputStream in = ctx.getContentResolver().openInputStream(uri)) {
            ExifInterface ex = new ExifInterface(in);
            for (String tag : new String[] {
                    ExifInterface.TAG_DATETIME_ORIGINAL, ExifInterface.TAG_DATETIME }) {
                String v = ex.getAttribute(tag);
                // Only values in the exact EXIF layout are accepted, and values starting with
                // "0000" are skipped as empty placeholders, so DateTime is tried when
                // DateTimeOriginal is missing or blank.
                if (v != null && EXIF_DATE.matcher(v.trim()).matches()
                        && !v.startsWith("0000")) {
                    return v.trim();
                }
            }
        } catch (IOException | RuntimeException ignored) {
        }
        // The fallback asks the content provider for DATE_TAKEN. A Uri that does not support this
        // column ends up in the RuntimeException catch or gives no usable row, and then null is
        // returned.
        try (android.database.Cursor c = ctx.getContentResolver().query(uri,
                new String[] { android.provider.MediaStore.Images.Media.DATE_TAKEN },
                null, null, null)) {
            if (c != null && c.moveToFirst() && !c.isNull(0)) {
                long ms = c.getLong(0);
                if (ms > 0) {
                    // DATE_TAKEN is in epoch milliseconds. It is formatted in the device's default
                    // time zone into the same layout as EXIF, so withDate accepts it.
                    return new java.text.SimpleDateFormat(
                            "yyyy:MM:dd HH:mm:ss", Locale.US).format(new java.util.Date(ms));
                }
            }
        } catch (RuntimeException ignored) {
        }
        return null;
    }

    /** Traegt ein EXIF-DateTimeOriginal in ein JPEG ein: minimales APP1-Segment direkt
     * nach dem SOI, die Bilddaten selbst bleiben unveraendert. */
    static byte[] withDate(byte[] jpg, String when) {
        // Anything that does not start with the JPEG SOI marker FF D8 is returned untouched.
        if (jpg.length < 4 || (jpg[0] & 0xFF) != 0xFF || (jpg[1] & 0xFF) != 0xD8) {
            return jpg;
        }
        // "yyyy:MM:dd HH:mm:ss" + NUL = 20 Bytes, ab Offset 44 (hinter dem Exif-IFD)
        if (!EXIF_DATE.matcher(when).matches()) return jpg;
        java.nio.ByteBuffer tiff = java.nio.ByteBuffer.allocate(64);
        tiff.put(new byte[] {'M', 'M', 0, 0x2A});   // TIFF big-endian, IFD0 ab 8
        tiff.putInt(8);
        tiff.putShort((short) 1);                 // ein Eintrag in IFD0
        tiff.putShort((short) 0x8769);            // ExifIFDPointer
        // Entry type 4 (LONG), count 1, value 26: IFD0 takes 2 count bytes + 12 entry bytes + 4
        // next-IFD bytes from offset 8, so the Exif IFD starts at 8 + 18 = 26.
        tiff.putShort((short) 4).putInt(1).putInt(26);
        tiff.putInt(0);                           // kein weiteres IFD
        tiff.putShort((short) 1);                 // ein Eintrag im Exif-IFD
        tiff.putShort((short) 0x9003);            // DateTimeOriginal
        // Type 2 (ASCII), 20 bytes, stored at offset 44, because the Exif IFD likewise takes 18
        // bytes from 26.
        tiff.putShort((short) 2).putInt(20).putInt(44);
        tiff.putInt(0);
        tiff.put(when.getBytes(java.nio.charset.StandardCharsets.US_ASCII)).put((byte) 0);
        ByteArrayOutputStream out = new ByteArrayOutputStream(jpg.length + 80);
        out.write(0xFF); out.write(0xD8);          // SOI
        out.write(0xFF); out.write(0xE1);          // APP1
        // A JPEG segment length counts its own two length bytes, plus the six-byte "Exif\0\0"
        // header and the 64-byte TIFF block, which gives 72.
        int len = 2 + 6 + 64;
        out.write(len >> 8); out.write(len & 0xFF);
        out.write(new byte[] {'E', 'x', 'i', 'f', 0, 0}, 0, 6);
        out.write(tiff.array(), 0, 64);
        out.write(jpg, 2, jpg.length - 2);         // Rest des Bildes ab hinter dem SOI
        return out.toByteArray();
    }

    /** Aufnahmedatum (EXIF DateTimeOriginal) aus Bilddaten; null wenn keines
     * existiert (Screenshots, bearbeitete Bilder). */
    static java.util.Date readDate(byte[] jpg) {
        try {
            String ts = new ExifInterface(
                    new java.io.ByteArrayInputStream(jpg)).getAttribute("DateTimeOriginal");
            if (ts != null && EXIF_DATE.matcher(ts.trim()).matches()) {
                return new java.text.SimpleDateFormat(
                        "yyyy:MM:dd HH:mm:ss", Locale.US).parse(ts.trim());
            }
        } catch (Exception ignored) {}
        return null;
    }

    /**
     * Checks only the digit layout, not whether the values are valid, and is shared by takenDate,
     * withDate and readDate.
     */
    private static final Pattern EXIF_DATE = Pattern.compile("\\d{4}:\\d{2}:\\d{2} \\d{2}:\\d{2}:\\d{2}");

    /** Einheitliche Hinweiszeile zum Aufnahmedatum. */
    static String dateNote(java.util.Date d) {
        if (d == null) {
            return L.t("📅 Kein Aufnahmedatum in den Bilddaten (z. B. Screenshot, bearbeitet oder entfernt)");
        }
        String when = java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.MEDIUM,
                java.text.DateFormat.SHORT, L.locale()).format(d);
        // Whole days, rounded down; a date in the future gives zero or a negative value and so
        // falls into "heute".
        long days = (System.currentTimeMillis() - d.getTime()) / 86_400_000L;
        // Ranges by worked value: 45 days gives "vor 45 Tagen", 400 gives 400/30 = 13 months, and
        // 800 gives 800/365 = 2 years.
        String ago = days < 1 ? L.t(" (heute)")
                : days < 2 ? L.t(" (gestern)")
                        : days < 60 ? L.t(" (vor ") + days + L.t(" Tagen)")
                        : days < 730 ? L.t(" (vor ") + days / 30 + L.t(" Monaten)")
                        : L.t(" (vor ") + days / 365 + L.t(" Jahren)");
        return L.t("📅 Vermutlich aufgenommen am ") + when + ago
                + L.t("\nLaut Bilddaten – die können verändert oder falsch sein.");
    }

    /** Bildkante auf hoechstens edge px, bis ~320 KB; sonst mit kleinerer Kante erneut. */
    private static byte[] chatJpeg(Context ctx, Uri uri, int w, int h, int edge)
            throws IOException {
        ContentResolver cr = ctx.getContentResolver();
        int sample = 1;
        while (Math.max(w, h) / (sample * 2) >= edge) sample *= 2;
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inSampleSize = sample;
        Bitmap bmp;
        try (InputStream in = cr.openInputStream(uri)) {
            bmp = BitmapFactory.decodeStream(in, null, o);
        }
        if (bmp == null) {
            throw new IOException("Bild nicht lesbar");
        }
        int rot = rotation(ctx, uri);
        float s = Math.min(1f, edge / (float) Math.max(bmp.getWidth(), bmp.getHeight()));
        android.graphics.Matrix m = new android.graphics.Matrix();
        m.postScale(s, s);
        // Scaling comes before rotation in the Matrix, and createBitmap sizes its result to the
        // transformed bounds, so a 90 or 270 degree turn swaps width and height.
        m.postRotate(rot);
        bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int[] qualities = {85, 75, 65, 55, 45};
        for (int i = 0; i < 5; i++) {
            int q = qualities[i];
            out.reset();
            bmp.compress(Bitmap.CompressFormat.JPEG, q, out);
            if (out.size() <= 320 * 1024) return out.toByteArray();
        }
        // Retries shrink the edge to two thirds: 1600, 1066, 710, 473. After the 473 attempt
        // fails, the method gives up here. Each retry decodes the Uri again from scratch.
        if (edge <= 700) {
            throw new IOException("Bild zu groß");
        }
        return chatJpeg(ctx, uri, w, h, edge * 2 / 3);
    }

    private static int rotation(Context ctx, Uri uri) {
        try (InputStream in = ctx.getContentResolver().openInputStream(uri)) {
            int o = new ExifInterface(in).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            // Mirrored and transposed orientations are not in this mapping, so they get no
            // rotation.
            return o == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                    : o == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                            : o == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
        } catch (IOException | RuntimeException e) {
            return 0;   // EXIF nicht lesbar: nicht drehen
        }
    }

    /** Image -> quadratic SIZE*SIZE Miniatur -> JPEG. */
    static byte[] squareJpeg(Context ctx, Uri uri) throws IOException {
        ContentResolver cr = ctx.getContentResolver();
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        try (InputStream in = cr.openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, o);
        }
        if (o.outWidth <= 0 || o.outHeight <= 0) {
            throw new IOException("Kein Bild");
        }
        int sample = 1;
        while (Math.min(o.outWidth, o.outHeight) / (sample * 2) >= SIZE) sample *= 2;
        BitmapFactory.Options o2 = new BitmapFactory.Options();
        o2.inSampleSize = sample;
        Bitmap bmp;
        try (InputStream in = cr.openInputStream(uri)) {
            bmp = BitmapFactory.decodeStream(in, null, o2);
        }
        if (bmp == null) {
            throw new IOException("Bild nicht lesbar");
        }
        int rot = 0;
        try (InputStream in = cr.openInputStream(uri)) {
            int orientation = new ExifInterface(in).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            rot = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                    : orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                            : orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
        } catch (IOException | RuntimeException ignored) {
            // EXIF nicht lesbar: Bild ungedreht lassen
        }
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        int side = Math.min(w, h);
        android.graphics.Matrix m = new android.graphics.Matrix();
        // Smaller sources get a scale above 1 and are enlarged up to SIZE; in the 375x250 example
        // the scale is 216/250 = 0.864.
        float scale = (float) SIZE / side;
        m.postScale(scale, scale);
        m.postRotate(rot);
        // The centered square is cut from the longer side; for 375x250 that is offset (375 - 250)
        // / 2 = 62 on x and 0 on y.
        Bitmap sq = Bitmap.createBitmap(bmp, (w - side) / 2, (h - side) / 2,
                side, side, m, true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        sq.compress(Bitmap.CompressFormat.JPEG, 72, out);
        // A single fallback to quality 55 if the file is over 14000 bytes; that result is returned
        // even if it is still larger.
        if (out.size() > 14000) {
            out.reset();
            sq.compress(Bitmap.CompressFormat.JPEG, 55, out);
        }
        return out.toByteArray();
    }
}
