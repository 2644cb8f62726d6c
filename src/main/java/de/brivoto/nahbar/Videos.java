/*
 * Loads a video from a content URI into memory, optionally through a shrunk copy from VideoShrink,
 * and extracts its duration and a JPEG preview frame. prepare decides between the shrunk copy and
 * the original by comparing durations. read copies the bytes under the Proto.MAX_VIDEO cap, then
 * hands them to MediaMetadataRetriever through the Bytes data source. formatDuration and
 * parseDuration convert between milliseconds and "m:ss" text.
 */
package de.brivoto.nahbar;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaDataSource;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/** Video lesen, Dauer und Vorschaubild holen. */
final class Videos {

    private Videos() {}

    /**
     * Result of read: the whole file bytes, the preview frame, and the duration, which is 0 when
     * the container reports none.
     */
    static final class Prepared {
        byte[] mp4;
        byte[] thumb; // JPEG
        int durationMs;
    }

    /**
     * Thrown by read as soon as the collected bytes pass Proto.MAX_VIDEO; being an IOException, it
     * travels through the same handlers as other read failures.
     */
    static final class TooBig extends IOException {
        TooBig() { super(L.t("zu groß")); }
    }

    /** Video vorbereiten, auf Wunsch verkleinert. Die verkleinerte Fassung
     *  wird nur genommen, wenn ihre Dauer zum Original passt (Abweichung
     *  höchstens max(1,5 s, 5 %)) oder die Originaldauer unbekannt ist;
     *  sonst oder bei einem Fehler wird das Original gelesen. */
    static Prepared prepare(Context ctx, Uri uri) throws Exception {
        return prepare(ctx, uri, false);
    }

    static Prepared prepare(Context ctx, Uri uri, boolean shrink) throws Exception {
        File re = shrink ? VideoShrink.shrink(ctx, uri) : null;
        // The shrunk file is deleted in every case once tried, since read has already copied its
        // bytes. Example: original 60000 ms gives a tolerance of max(1500, 3000) = 3000, so a
        // shrunk copy of 57000 to 63000 ms is taken; for 10000 ms the 1500 ms floor applies.
        if (re != null) try {
            Prepared p = read(ctx, Uri.fromFile(re));
            int od = durationMs(ctx, uri);
            if (od <= 0 || Math.abs(p.durationMs - od) <= Math.max(1500, od / 20)) return p;
        } catch (Exception ignored) {
            // Fallback auf das Original unten
        } finally { re.delete(); }
        // Reached without shrinking, when shrink gave null, on a duration mismatch, or after any
        // exception with the shrunk copy, TooBig included.
        return read(ctx, uri);
    }

    private static Prepared read(Context ctx, Uri uri) throws Exception {
        Prepared out = new Prepared();
        try (InputStream in = ctx.getContentResolver().openInputStream(uri)) {
            if (in == null) throw new IOException("nicht lesbar");
            ByteArrayOutputStream bos = new ByteArrayOutputStream(1 << 20);
            byte[] buf = new byte[65536];
            // The limit is checked after each write, so the buffer may pass MAX_VIDEO by up to one
            // 64 KiB chunk before TooBig is thrown.
            for (int n; (n = in.read(buf)) > 0; ) {
                bos.write(buf, 0, n);
                if (bos.size() > Proto.MAX_VIDEO) throw new TooBig();
            }
            out.mp4 = bos.toByteArray();
        }
        MediaMetadataRetriever r = new MediaMetadataRetriever();
        try {
            // Reading from the in-memory copy means the URI is not opened a second time.
            r.setDataSource(new Bytes(out.mp4));
            String d = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // A non-numeric duration string throws NumberFormatException, which leaves read.
            out.durationMs = d == null ? 0 : Integer.parseInt(d);
            // Vorschaubild bei der halben Dauer, höchstens nach 1 s.
            long at = Math.min(1_000_000L, out.durationMs * 500L);
            // The time is in microseconds: half the duration, capped at 1 s. Example: 1200 ms
            // gives 600000 µs; an unknown duration of 0 asks for the first frame.
            Bitmap frame = r.getFrameAtTime(at, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            if (frame == null) throw new IOException("kein Bild im Video");
            out.thumb = Photos.jpegOf(frame, 640, 120 * 1024);
        } finally {
            // Errors from release are swallowed so they cannot hide the result or an earlier
            // exception.
            try { r.release(); } catch (Exception ignored) {}
        }
        return out;
    }

    /** Dauer einer URI, ohne die Bytes ganz zu laden. 0 = unbekannt. */
    private static int durationMs(Context ctx, Uri uri) {
        // Any failure yields 0, which prepare treats as an unknown duration and so accepts the
        // shrunk copy.
        MediaMetadataRetriever r = new MediaMetadataRetriever();
        try {
            r.setDataSource(ctx, uri);
            String d = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return d == null ? 0 : Integer.parseInt(d);
        } catch (Exception e) {
            return 0;
        } finally {
            try { r.release(); } catch (Exception ignored) {}
        }
    }

    /** Dauer-Anzeige ("0:42"). */
    static String formatDuration(int ms) {
        // Seconds are truncated, and negatives become 0. Example: 61999 ms → 61 s → "1:01".
        int s = Math.max(0, ms / 1000);
        return (s / 60) + ":" + (s % 60 < 10 ? "0" : "") + (s % 60);
    }

    /** "m:ss" → Millisekunden; unlesbare Eingabe → 0. */
    static int parseDuration(String s) {
        try {
            // "1:30" gives 90000. A missing colon, a null string or a non-number throws and ends
            // as 0.
            String[] p = s.split(":");
            int sec = Integer.parseInt(p[0].trim()) * 60 + Integer.parseInt(p[1].trim());
            return sec * 1000;
        } catch (Exception e) { return 0; }
    }

    /** Liefert ein Byte-Array als MediaDataSource. */
    static final class Bytes extends MediaDataSource {
        private byte[] d;
        Bytes(byte[] d) { this.d = d; }
        @Override public synchronized int readAt(long pos, byte[] buf, int off, int len) {
            if (d == null || pos >= d.length) return -1;
            // n is limited to the bytes left after pos. The int cast is valid because pos <
            // d.length.
            int n = (int) Math.min(len, d.length - pos);
            System.arraycopy(d, (int) pos, buf, off, n);
            return n;
        }
        @Override public synchronized long getSize() { return d == null ? 0 : d.length; }
        @Override public synchronized void close() { d = null; }
    }
}
