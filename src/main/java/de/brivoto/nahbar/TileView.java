package de.brivoto.nahbar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

/**
 * Quadratische Profil-Kachel: Avatar + Verlaufs-Scrim + Name/Alters-Zeile (mit Häkchen bei verifizierten
 * Peers) + zweite Zeile + Präsenzpunkt + Stimmungs-Pille + Offline-Schleier. Die eigene Kachel zeigt
 * oben rechts einen antippbaren Stimmungs-Knopf; der Tastpunkt des letzten ACTION_DOWN wird dafür
 * gemerkt und von moodKnobHit() ausgewertet.
 */
final class TileView extends View {
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final TextPaint tp = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final RectF r = new RectF();
    private final Path clip = new Path();
    private Peer peer;           // null = eigene Zelle oder Profil lädt noch
    private String id = "";      // Kennung des Peers bzw. der eigenen Zelle
    private String line2 = "";   // zweite Zeile (schon gebaut)
    private int dot;             // 0 = kein Punkt; sonst Präsenzfarbe
    private boolean live;        // false = offline, Kachel wird gedimmt
    private boolean self;
    private Bitmap selfBmp;
    private String selfStatus;   // Stimmung der eigenen Kachel; null = Plus im Knopf
    private String selfName;     // Name für den Avatar der eigenen Kachel
    private final float dp;
    private final float sp;
    private final float rad;
    // Tastpunkt des letzten ACTION_DOWN; -1 = keiner bzw. schon ausgewertet
    private float downX = -1, downY = -1;

    TileView(Context c) {
        super(c);
        dp = c.getResources().getDisplayMetrics().density;
        sp = c.getResources().getDisplayMetrics().scaledDensity;
        rad = 18 * dp;                          // Eckenradius
    }

    @Override public boolean dispatchTouchEvent(MotionEvent e) {
        // Record the position here, before listeners see the event, so a click handler can still
        // ask moodKnobHit() where the touch started.
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = e.getX();
            downY = e.getY();
        }
        return super.dispatchTouchEvent(e);
    }

    private float knobR() { return 14 * dp; }
    private float knobX() { return getWidth() - 8 * dp - knobR(); }
    private float knobY() { return 8 * dp + knobR(); }

    /** Lag der letzte Tastpunkt auf dem Stimmungs-Knopf der eigenen Kachel? Verbraucht den Tastpunkt. */
    boolean moodKnobHit() {
        // Peer tiles never report a hit, even though their knob position can be computed.
        if (!self || downX < 0) return false;
        float dx = downX - knobX(), dy = downY - knobY();
        // With knobR = 14dp, both terms are 22dp, so the hit circle reaches 8dp past the drawn
        // knob.
        float reach = Math.max(knobR() + 8 * dp, 22 * dp);   // großzügigere Trefferfläche als der Knopf
        // Reset before returning, so a second call without a new ACTION_DOWN returns false.
        downY = -1;
        downX = -1;
        return dx * dx + dy * dy <= reach * reach;
    }

    void bind(String id, Peer p, String line2, int dot, boolean offline) {
        this.id = id; peer = p; this.line2 = line2; this.dot = dot; live = !offline; self = false;
        selfBmp = null; selfStatus = null; selfName = null;
        setContentDescription(p == null ? L.t("Profil l\u00e4dt") : p.title());
        invalidate();
    }

    /** Eigene Zelle: null bei id/line2 wird zu leerer Zeichenkette. */
    void bindSelf(String id, Bitmap bmp, String name, String line2, String status) {
        this.id = id == null ? "" : id;
        peer = null; this.line2 = line2 == null ? "" : line2; dot = 0; live = true; self = true;
        selfBmp = bmp; selfStatus = status; selfName = name;
        setContentDescription(L.t("Du") + ", " + this.line2);
        invalidate();
    }

    @Override protected void onMeasure(int wSpec, int hSpec) {
        int w = MeasureSpec.getSize(wSpec);
        // The height spec is ignored, so the tile is always as tall as it is wide.
        setMeasuredDimension(w, w);             // quadratisch
    }

    @Override protected void onDraw(Canvas c) {
        int w = getWidth(), h = getHeight();
        r.set(0, 0, w, h);
        // A blank peer tile has no name, and the avatar gets a middle dot as its label.
        boolean blank = !self && (peer == null || !peer.hasProfile());
        String name = self ? L.t("Du") : (blank ? "" : peer.displayName());
        Ui.drawAvatar(c, r, rad, self ? selfBmp : (blank ? null : peer.bitmap()),
                id, self ? selfName : (blank ? "\u00b7" : name), p, tp);

        // Lesbarkeit: Verlaufs-Scrim von unten, in der Ecken-Kontur.
        clip.reset(); clip.addRoundRect(r, rad, rad, Path.Direction.CW);
        // The clip applies only to the scrim and the offline veil. The text and knob drawn after
        // restore() are not clipped.
        c.save(); c.clipPath(clip);
        p.setShader(new LinearGradient(0, h * .38f, 0, h,
                new int[] { 0x00000000, 0x8C0B0B0F, 0xE60B0B0F }, new float[] { 0f, .55f, 1f }, Shader.TileMode.CLAMP));
        c.drawRect(0, h * .38f, w, h, p);
        // A shader overrides the paint colour, so it must be cleared before p is used for plain
        // fills.
        p.setShader(null);
        if (!live) { p.setColor(0x800B0B0F); c.drawRect(r, p); }   // offline gedimmt
        c.restore();

        float pad = 9 * dp;
        tp.setTypeface(Ui.BOLD); tp.setTextSize(14 * sp); tp.setColor(0xFFFFFFFF);
        // Name, bei bekanntem Alter und nicht verschwundenem Peer mit Alter
        String head = self ? name : blank ? L.t("L\u00e4dt \u2026")
                : (peer.ageText().isEmpty() || peer.gone > 0 ? peer.displayName()
                   : peer.displayName() + ", " + peer.ageText());
        String shown = TextUtils.ellipsize(head, tp, w - pad * 2, TextUtils.TruncateAt.END).toString();
        c.drawText(shown, pad, h - pad - 16 * dp, tp);
        // Verifizierte Peers: Häkchen-Kreis direkt hinter dem Namen, höchstens bis zum rechten Rand
        if (!blank && !self && NetEngine.get(getContext()).isVerified(id)) {
            // Place the check circle 4dp after the shown text, then clamp it so its 6.5dp radius
            // stays inside the right padding.
            float cx = Math.min(tp.measureText(shown) + pad + 4 * dp + 6.5f * dp, w - pad - 6.5f * dp);
            float cy = h - pad - 16 * dp - 5 * dp;
            p.setColor(0xFF3B9BFF);
            c.drawCircle(cx, cy, 6.5f * dp, p);
            Paint vp = new Paint(Paint.ANTI_ALIAS_FLAG); vp.setColor(0xFFFFFFFF);
            vp.setStyle(Paint.Style.STROKE); vp.setStrokeWidth(1.8f * dp);
            vp.setStrokeCap(Paint.Cap.ROUND);
            Path hk = new Path();
            hk.moveTo(cx - 3 * dp, cy); hk.lineTo(cx - .8f * dp, cy + 2.4f * dp); hk.lineTo(cx + 3.2f * dp, cy - 2.4f * dp);
            c.drawPath(hk, vp);
        }

        // Präsenzpunkt: drei konzentrische Kreise in abnehmender Transparenz
        float tx;
        if (dot != 0) {
            p.setColor(Ui.alpha(dot, 64));
            c.drawCircle(pad + 3.5f * dp, h - pad - 4 * dp, 6.5f * dp, p);
            p.setColor(Ui.alpha(dot, 128));
            c.drawCircle(pad + 3.5f * dp, h - pad - 4 * dp, 5 * dp, p);
            p.setColor(dot);
            c.drawCircle(pad + 3.5f * dp, h - pad - 4 * dp, 3.5f * dp, p);
            // Dot center pad + 3.5dp plus the outer radius of 6.5dp ends at pad + 10dp. This
            // leaves a 2dp gap before the text.
            tx = pad + 12 * dp;
        } else {
            tx = pad;
        }
        tp.setTypeface(Ui.MEDIUM); tp.setTextSize(11.5f * sp);
        tp.setColor(live ? 0xE6FFFFFF : 0xB3FFFFFF);
        String label = TextUtils.ellipsize(line2, tp, w - tx - pad, TextUtils.TruncateAt.END).toString();
        c.drawText(label, tx, h - pad, tp);

        // Stimmungs-Pille über dem Namen
        String sym = (self || blank) ? null : Mood.emoji(peer);
        if (sym != null) {
            tp.setTypeface(Ui.REGULAR); tp.setTextSize(13 * dp); tp.setColor(0xFFFFFFFF);
            float bw = tp.measureText(sym), bh = 22 * dp;
            // The pill's top sits above the name baseline by the name's text size plus 24dp, so it
            // clears the name line.
            float bl = pad - 2 * dp, bt = h - pad - 16 * dp - 14 * sp - 24 * dp;
            RectF br = new RectF(bl, bt, bl + bw + 10 * dp, bt + bh);
            p.setColor(0x990B0B0F); c.drawRoundRect(br, 11 * dp, 11 * dp, p);
            Paint.FontMetrics fm = tp.getFontMetrics();
            // Subtracting the mean of ascent (negative) and descent puts the glyph's vertical
            // middle on the pill's center line.
            c.drawText(sym, bl + 5 * dp, br.centerY() - (fm.ascent + fm.descent) / 2, tp);
        }

        if (self) {
            // Stimmungs-Knopf oben rechts: eigene Stimmung (erstes Zeichen) oder ein Plus
            float gx = knobX(), gy = knobY(), gr = knobR();
            p.setColor(0xB30B0B0F); c.drawCircle(gx, gy, gr, p);
            Paint kp = new Paint(Paint.ANTI_ALIAS_FLAG);
            kp.setStyle(Paint.Style.STROKE); kp.setStrokeWidth(1.2f * dp); kp.setColor(0x59FFFFFF);
            c.drawCircle(gx, gy, gr - 0.6f * dp, kp);
            String mood = selfStatus == null ? "\uff0b" : selfStatus;
            tp.setTypeface(Ui.BOLD); tp.setColor(0xFFFFFFFF);
            // The plus sign is drawn larger than a mood character.
            tp.setTextSize((selfStatus == null ? 15 : 13) * dp);
            if (selfStatus != null && !mood.isEmpty()) {
                // Cut by code point, not by char, so an emoji made of a surrogate pair stays
                // whole. Only the first code point is kept, so an emoji built from several code
                // points shows just its first part. An empty status draws nothing.
                mood = mood.substring(0, mood.offsetByCodePoints(0, 1));
            }
            Paint.FontMetrics fm = tp.getFontMetrics();
            c.drawText(mood, gx - tp.measureText(mood) / 2, gy - (fm.ascent + fm.descent) / 2, tp);
        }
    }
}
