/*
 * Draws an on-device map of events as a fullscreen dialog, with no map service involved. The land
 * outline is read once from a raw JSON resource of longitude/latitude rings, projected with the
 * Mercator functions `ux`/`uy` into a 1000-unit path, and cached in a static field. `show` keeps
 * only events that have coordinates and builds a header, a coloured legend, a `MapView` and a
 * credit line. `MapView` keeps `scale` and `offsetX`/`offsetY` as shared state, so a screen
 * position is `offset + projected * scale`. Gestures and the initial view change that state, and a
 * tap passes the events under the finger to a `Pick` callback, which opens one event card or a
 * chooser.
 */
package de.brivoto.nahbar;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * Eingebaute Karte mit den Terminen als Punkten — auf dem Gerät,
 * ohne Kartendienst. Der Umriss stammt aus den Natural-Earth-Daten
 * (gemeinfrei) und liegt als Rohressource bei.
 *
 * Bedienung: zwei Finger zoomen, ziehen verschiebt, Tippen auf einen Punkt
 * zeigt den Termin — gibt es mehrere an einer Stelle, wird gewählt.
 */
final class TermMap {

    private TermMap() {}

    /**
     * Cached outline shared by every map view; the synchronized `land` method fills it on first
     * use.
     */
    private static Path land;

    /** Slippy-Map-Projektion: x und y in 0..1 (Nordpol oben). */
    static double ux(double lon) {
        // Maps longitude linearly to 0..1, so -180 gives 0, 0 gives 0.5 and 180 gives 1.
        return (lon + 180.0) / 360.0;
    }

    static double uy(double lat) {
        // Clamping to ±85° keeps `tan` and `1/cos` finite near the poles. Latitude 0 gives `log(1)
        // = 0` and so y = 0.5, and northern latitudes give smaller y, which puts north at the top.
        double clamped = Math.max(-85.0, Math.min(85.0, lat));
        double m = clamped * Math.PI / 180.0;
        return (1.0 - Math.log(Math.tan(m) + 1.0 / Math.cos(m)) / Math.PI) / 2.0;
    }

    @SuppressWarnings("CharsetObjectCanBeUsed")
    private static synchronized Path land(Context context) {
        // Once it has been built, the path is returned as is, even if it is empty or partial after
        // a failed read, so the resource is read at most once.
        if (land != null) return land;
        Path path = new Path();
        try (InputStream in = context.getResources().openRawResource(R.raw.land);
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buf = new byte[16384];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            // The resource is a JSON array of rings, and each ring is a flat array of longitude,
            // latitude pairs.
            JSONArray rings = new JSONArray(new String(out.toByteArray(), "UTF-8"));
            for (int r = 0; r < rings.length(); r++) {
                JSONArray ring = rings.getJSONArray(r);
                // Steps through the ring in pairs, and `i + 1 < length` drops any trailing
                // unpaired value.
                for (int i = 0; i + 1 < ring.length(); i += 2) {
                    // Scaling by 1000 puts the path in 0..1000 units; `onDraw` scales it back by
                    // `scale / 1000`.
                    float x = (float) (ux(ring.getDouble(i)) * 1000.0);
                    float y = (float) (uy(ring.getDouble(i + 1)) * 1000.0);
                    // The first pair of each ring starts a new subpath, so separate land masses
                    // are not joined by lines.
                    if (i == 0) path.moveTo(x, y); else path.lineTo(x, y);
                }
                path.close();
            }
        } catch (Exception ignored) {
            // Karte ohne Umriss ist immer noch eine Karte.
        }
        land = path;
        return land;
    }

    /** Punktfarbe je Kategorie des Termins. */
    static int color(Prides.P e) {
        // Events that are not festivals get the Pride colour, and festivals are coloured by `cat`.
        // These colours match the legend colours set in `show`.
        if (!Prides.isFest(e)) return Ui.PETROL_LIGHT;
        if ("xmas".equals(e.cat)) return 0xFFEF4444;
        if ("nye".equals(e.cat)) return 0xFFA78BFA;
        if ("carn".equals(e.cat)) return 0xFFF472B6;
        return 0xFFFBBF24;
    }

    /** Zahl, die die Terminkarte zu einem Termin anzeigt. */
    interface Chats { int of(Prides.P e); }

    /** Tippen auf einen Punkt: die Treffer an dieser Stelle. */
    interface Pick { void on(List<Prides.P> hits); }

    /**
     * Die Karte als Vollbild-Dialog. Termine ohne Koordinaten fallen vorher
     * heraus.
     */
    static void show(Activity activity, List<Prides.P> events, Location here, Chats chats) {
        List<Prides.P> plotted = new ArrayList<>();
        // A position of exactly (0, 0) counts as "no coordinates", so such an event is left off
        // the map.
        for (Prides.P e : events) if (e.lat != 0 || e.lon != 0) plotted.add(e);

        Dialog dialog = new Dialog(activity, android.R.style.Theme_DeviceDefault_NoActionBar);
        LinearLayout root = Ui.column(activity);
        root.setBackgroundColor(Ui.BG);

        LinearLayout head = Ui.row(activity);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setPadding(Ui.dp(activity, 16), Ui.dp(activity, 12),
                Ui.dp(activity, 12), Ui.dp(activity, 6));
        // Uses a separate singular title for exactly one event and a `{0}` placeholder otherwise.
        TextView title = Ui.text(activity,
                plotted.size() == 1 ? L.t("🗺️ 1 Termin auf der Karte")
                        : L.t("🗺️ {0} Termine auf der Karte").replace("{0}", String.valueOf(plotted.size())),
                17, Ui.TEXT, Ui.BOLD);
        head.addView(title, Ui.lp(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        TextView close = Ui.chip(activity, L.t("Schließen"), true);
        close.setOnClickListener(v -> dialog.dismiss());
        head.addView(close);
        root.addView(head);

        TextView legend = Ui.text(activity,
                "●  Pride & CSD     ●  " + L.t("Festival") + "     ●  " + L.t("Weihnachtsmarkt")
                        + "     ●  " + L.t("Silvester") + "     ●  " + L.t("Karneval"),
                12, Ui.TEXT2, Ui.REGULAR);
        // Colours each `●` in the legend in turn, in the same order as the labels: Pride,
        // festival, Christmas market, New Year's Eve, carnival. The loop stops early if the text
        // has fewer dots than colours.
        SpannableString dots = new SpannableString(legend.getText());
        String s = legend.getText().toString();
        int[] cols = {Ui.PETROL_LIGHT, 0xFFFBBF24, 0xFFEF4444, 0xFFA78BFA, 0xFFF472B6};
        int at = 0;
        for (int col : cols) {
            at = s.indexOf('\u25CF', at);
            if (at < 0) break;
            dots.setSpan(new ForegroundColorSpan(col), at, at + 1, 0);
            at++;
        }
        legend.setText(dots);
        legend.setPadding(Ui.dp(activity, 16), 0, Ui.dp(activity, 16), Ui.dp(activity, 8));
        root.addView(legend);

        // A tap on a single event opens its card directly. Several hits give a list of "name ·
        // city" entries, and choosing one opens that event's card.
        MapView map = new MapView(activity, plotted, here, hits -> {
            if (hits.size() == 1) { one(activity, hits.get(0), chats); return; }
            String[] items = new String[hits.size()];
            for (int i = 0; i < items.length; i++)
                items[i] = hits.get(i).name + " \u00B7 " + hits.get(i).city;
            new AlertDialog.Builder(activity)
                    .setTitle(L.t("{0} Termine").replace("{0}", String.valueOf(hits.size())))
                    .setItems(items, (d, which) -> one(activity, hits.get(which), chats))
                    .setNegativeButton(L.t("Schließen"), null)
                    .show();
        });
        // A height of 0 with weight 1 lets the map fill whatever space the header, legend and
        // credit leave.
        root.addView(map, new LinearLayout.LayoutParams(-1, 0, 1));

        TextView credit = Ui.text(activity,
                L.t("Mit zwei Fingern zoomen. Kartenumrisse: Natural Earth (gemeinfrei)."),
                11, Ui.TEXT3, Ui.REGULAR);
        credit.setPadding(Ui.dp(activity, 16), Ui.dp(activity, 6),
                Ui.dp(activity, 16), Ui.dp(activity, 10));
        root.addView(credit);

        dialog.setContentView(root);
        // -1 is MATCH_PARENT, so the window is stretched to full screen with the app background.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Ui.BG));
            dialog.getWindow().setLayout(-1, -1);
        }
        dialog.show();
    }

    private static void one(Activity activity, Prides.P e, Chats chats) {
        ScrollView sv = new ScrollView(activity);
        LinearLayout col = Ui.column(activity);
        col.setPadding(Ui.dp(activity, 12), Ui.dp(activity, 12),
                Ui.dp(activity, 12), 0);
        // With no `Chats` supplied, the card is given 0 as its number.
        col.addView(Prides.card(activity, e, chats != null ? chats.of(e) : 0));
        sv.addView(col);
        new AlertDialog.Builder(activity).setView(sv)
                .setPositiveButton(L.t("Schließen"), null).show();
    }

    /** Die Zeichenfläche: Umriss, Punkte und der eigene Standort. */
    static final class MapView extends View {
        private final List<Prides.P> pts;
        private final Location here;
        private final Pick pick;
        private final Path landPath;
        /**
         * Projected 0..1 positions, computed once and indexed in parallel with `pts`, so taps and
         * drawing need no recomputation.
         */
        private final double[] projX, projY;
        private final Paint landPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final float radius;
        private final ScaleGestureDetector scaleDetector;
        private final GestureDetector gestureDetector;
        /**
         * A `scale` of 0 marks a view that has not yet been laid out; `onSizeChanged` sets the
         * initial view only while it is 0.
         */
        private double scale = 0, offsetX, offsetY;   // Pixel je projizierter Einheit (0..1)

        MapView(Context context, List<Prides.P> pts, Location here, Pick pick) {
            super(context);
            this.pts = pts;
            this.here = here;
            this.pick = pick;
            this.landPath = land(context);
            this.projX = new double[pts.size()];
            this.projY = new double[pts.size()];
            for (int i = 0; i < pts.size(); i++) {
                projX[i] = ux(pts.get(i).lon);
                projY[i] = uy(pts.get(i).lat);
            }
            landPaint.setStyle(Paint.Style.FILL);
            landPaint.setColor(Ui.LINE);
            ring.setStyle(Paint.Style.STROKE);
            this.radius = Ui.dp(context, 6);
            ring.setStrokeWidth(Ui.dp(context, 2));
            scaleDetector = new ScaleGestureDetector(context,
                    new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                        @Override public boolean onScale(ScaleGestureDetector d) {
                            zoom(d.getScaleFactor(), d.getFocusX(), d.getFocusY());
                            return true;
                        }
                    });
            gestureDetector = new GestureDetector(context,
                    new GestureDetector.SimpleOnGestureListener() {
                        // Returning true from `onDown` is what lets the detector go on to report
                        // scrolls and taps.
                        @Override public boolean onDown(MotionEvent e) { return true; }
                        @Override public boolean onScroll(MotionEvent e1, MotionEvent e2,
                                                          float dx, float dy) {
                            // Scroll distances are the old position minus the new one, so
                            // subtracting them moves the map with the finger.
                            offsetX -= dx;
                            offsetY -= dy;
                            clamp();
                            invalidate();
                            return true;
                        }
                        @Override public boolean onDoubleTap(MotionEvent e) {
                            zoom(2.0, e.getX(), e.getY());
                            return true;
                        }
                        @Override public boolean onSingleTapConfirmed(MotionEvent e) {
                            tap(e.getX(), e.getY());
                            return true;
                        }
                    });
        }

        @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
            // Runs only for the first non-zero size; later size changes keep the user's zoom and
            // pan.
            if (scale > 0 || w == 0 || h == 0) return;
            // Startausschnitt: alle Termine. Gibt es bei bekanntem Standort
            // Termine bis 1000 km, nur diese; der Standort selbst kommt dazu.
            boolean nearby = false;
            // Zooms to nearby events only when the location is known and at least one event has a
            // `km` value from 0 to 1000. Events with a negative `km` never count as nearby.
            for (Prides.P e : pts)
                if (here != null && e.km >= 0 && e.km <= 1000) { nearby = true; break; }
            double minX = 1, maxX = 0, minY = 1, maxY = 0;
            for (int i = 0; i < projX.length; i++) {
                if (nearby && ((pts.get(i).km < 0 || pts.get(i).km > 1000))) continue;
                minX = Math.min(minX, projX[i]); maxX = Math.max(maxX, projX[i]);
                minY = Math.min(minY, projY[i]); maxY = Math.max(maxY, projY[i]);
            }
            if (here != null) {
                double hx = ux(here.getLongitude()), hy = uy(here.getLatitude());
                minX = Math.min(minX, hx); maxX = Math.max(maxX, hx);
                minY = Math.min(minY, hy); maxY = Math.max(maxY, hy);
            }
            // The bounds start inverted, so with no events and no location `maxX < minX` holds,
            // and the view falls back to the full width and the middle latitudes.
            if (maxX < minX) { minX = 0; maxX = 1; minY = 0.2; maxY = 0.8; }
            // A minimum span of 0.01 prevents division by zero when all points coincide.
            double dx = Math.max(maxX - minX, 0.01), dy = Math.max(maxY - minY, 0.01);
            // Fits the bounding box into 80% of the view. For example, w=1000, h=2000, dx=0.02,
            // dy=0.01 gives min(40000, 160000) = 40000. That is then held between w and w*2000.
            scale = Math.min(w * 0.8 / dx, h * 0.8 / dy);
            // With `scale` at least `w`, the projected world (width 1) is always at least as wide
            // as the view, which `clamp` depends on.
            scale = Math.max(scale, w);                    // nicht kleiner als die Fläche selbst
            scale = Math.min(scale, w * 2000.0);           // feste Obergrenze
            // Centres the bounding box in the view.
            offsetX = w / 2.0 - (minX + maxX) / 2.0 * scale;
            offsetY = h / 2.0 - (minY + maxY) / 2.0 * scale;
            clamp();
        }

        private void zoom(double factor, float fx, float fy) {
            // Zoom is bounded from the view width up to 4000 times the width, a wider range than
            // the initial cap.
            double next = Math.max(getWidth(), Math.min(scale * factor, getWidth() * 4000.0));
            double k = next / scale;
            // Keeps the point under the focus fixed. For example, with fx=100, offsetX=0 and k=2,
            // offsetX becomes -100, and the content formerly at 100 is again drawn at 100.
            offsetX = fx - (fx - offsetX) * k;
            offsetY = fy - (fy - offsetY) * k;
            scale = next;
            clamp();
            invalidate();
        }

        private void clamp() {
            // Nicht ins Leere wischen: Kartenbild bleibt im Bild.
            int w = getWidth(), h = getHeight();
            // Because `scale >= w`, this holds the map edges outside the view horizontally.
            offsetX = Math.min(0, Math.max(w - scale, offsetX));
            // If the map is taller than the view it is clamped like x; otherwise it is centred
            // vertically.
            offsetY = scale >= h ? Math.min(0, Math.max(h - scale, offsetY)) : (h - scale) / 2.0;
        }

        private void tap(float x, float y) {
            // The tap radius is 2.5 times the dot radius. Comparing squared distances avoids a
            // square root, and every event within reach is collected, so overlapping dots all
            // count as hits.
            float hit = radius * 2.5f;
            List<Prides.P> hits = new ArrayList<>();
            for (int i = 0; i < projX.length; i++) {
                double px = offsetX + projX[i] * scale, py = offsetY + projY[i] * scale;
                if ((px - x) * (px - x) + (py - y) * (py - y) <= hit * hit) hits.add(pts.get(i));
            }
            if (!hits.isEmpty()) pick.on(hits);
        }

        @Override public boolean onTouchEvent(MotionEvent event) {
            scaleDetector.onTouchEvent(event);
            // While a pinch is in progress the gesture detector is skipped, so a two-finger zoom
            // does not also pan or count as a tap.
            if (!scaleDetector.isInProgress()) gestureDetector.onTouchEvent(event);
            return true;
        }

        @Override protected void onDraw(Canvas canvas) {
            canvas.drawColor(Ui.BG);
            canvas.save();
            canvas.translate((float) offsetX, (float) offsetY);
            // The path is in 0..1000 units, so dividing `scale` by 1000 turns it into pixels at
            // the same positions as the dots.
            canvas.scale((float) (scale / 1000.0), (float) (scale / 1000.0));
            canvas.drawPath(landPath, landPaint);
            canvas.restore();

            String today = Prides.day(0);
            // Sets the outline colour to the background on every draw, because the location marker
            // below changes it to white.
            ring.setColor(Ui.BG);
            for (int i = 0; i < projX.length; i++) {
                float px = (float) (offsetX + projX[i] * scale);
                float py = (float) (offsetY + projY[i] * scale);
                // Skips dots lying wholly off screen, with one radius of margin so partly visible
                // dots are still drawn.
                if (px < -radius || py < -radius || px > getWidth() + radius || py > getHeight() + radius) continue;
                Prides.P e = pts.get(i);
                dot.setColor(color(e));
                canvas.drawCircle(px, py, radius, dot);
                canvas.drawCircle(px, py, radius, ring);
                // Events taking place today get an extra green ring; `today` is computed once per
                // draw.
                if (Prides.occurs(e, today)) {
                    Paint live = new Paint(Paint.ANTI_ALIAS_FLAG);
                    live.setStyle(Paint.Style.STROKE);
                    live.setStrokeWidth(radius / 2f);
                    live.setColor(0xFF34D399);
                    canvas.drawCircle(px, py, radius * 1.7f, live);
                }
            }
            // The own location is drawn last, so it stays on top of any event dots.
            if (here != null) {
                float px = (float) (offsetX + ux(here.getLongitude()) * scale);
                float py = (float) (offsetY + uy(here.getLatitude()) * scale);
                dot.setColor(0xFF3B82F6);
                canvas.drawCircle(px, py, radius * 0.9f, dot);
                ring.setColor(0xFFFFFFFF);
                canvas.drawCircle(px, py, radius * 0.9f, ring);
            }
        }
    }
}
