/*
 * Shows a full-screen PIN pad in one of three modes chosen by intent extras: setting a new PIN
 * (entered twice), confirming the PIN for a caller that waits for a result, or the plain app
 * unlock. Each key tap edits the shared pin buffer, and the Dots view redraws from it. In both
 * non-setup modes a check runs from the fourth digit on through tryAuto, and submit handles the
 * two-step setup or a checked unlock with a waiting period. Every success ends in unlocked(),
 * which sets RESULT_OK and finishes, whether it came from a PIN or from the biometric prompt.
 */
package de.brivoto.nahbar;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Der eigene Sperrbildschirm als Vollbild-Activity: PIN-Eingabe, PIN-Neuanlage
 * und optional Entsperren per Biometrie.
 */
public class LockActivity extends Activity {

    static final String EXTRA_SETUP = "setup";
    static final String EXTRA_CONFIRM = "confirm";   // nur bestätigen, kein Erst-Setup

    private boolean setup;
    private boolean confirm;
    /**
     * Digits typed so far, read by submit, tryAuto and Dots.onDraw. The key handler caps it at 8
     * digits, and it is cleared after each wrong submit and after the first setup entry.
     */
    private final StringBuilder pin = new StringBuilder();
    /**
     * A null value means the first setup entry is still pending. A mismatch sets it back to null,
     * so setup starts over.
     */
    private String first;               // bei der PIN-Neuanlage: die erste Eingabe
    /**
     * Bound to the main looper, so the delayed biometric() call runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private TextView title;
    private TextView hint;
    private Dots dots;

    private int dp(float v) { return Ui.dp(this, v); }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Keine Bildschirmfotos und keine Vorschau in der Übersicht der letzten Apps.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
        // Without extras, setup and confirm both stay false, which gives the plain unlock mode.
        setup = getIntent().getBooleanExtra(EXTRA_SETUP, false);
        // Nur bestätigen: Anders als beim Erst-Setup ist Abbrechen hier möglich.
        confirm = !setup && getIntent().getBooleanExtra(EXTRA_CONFIRM, false);
        setContentView(build());
        // Biometrie kurz verzögert anbieten, sobald der Bildschirm steht.
        if (!setup && Lock.bio(this)) handler.postDelayed(this::biometric, 300);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Schon entsperrt: der Sperrbildschirm wird nicht mehr gebraucht.
        if (!setup && !confirm && Lock.unlocked) finish();
    }

    /** Ohne Einrichtungs-Zwang darf man hier wieder hinaus. */
    @Override
    public void onBackPressed() {
        // In plain unlock mode the task goes to the background instead of finishing, so the lock
        // screen is still there on return. Setup and confirm return RESULT_CANCELED to the caller.
        if (!setup && !confirm) moveTaskToBack(true);
        else { setResult(RESULT_CANCELED); finish(); }
    }

    /**
     * Builds the screen from top to bottom. The title, hint and dots are kept in fields because
     * submit and shake change them later.
     */
    private View build() {
        LinearLayout root = Ui.column(this);
        root.setBackgroundColor(Ui.BG);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(dp(24), dp(56), dp(24), dp(24));

        // Das Schloss-Symbol.
        FrameLayout disc = new FrameLayout(this);
        disc.setBackground(Ui.oval(Ui.alpha(Ui.PETROL, 34)));
        disc.addView(Ui.icon(this, R.drawable.ic_lock, Ui.PETROL_LIGHT, 30),
                new FrameLayout.LayoutParams(dp(30), dp(30), Gravity.CENTER));
        root.addView(disc, new LinearLayout.LayoutParams(dp(72), dp(72)));

        title = Ui.text(this, L.t(setup ? "Neue PIN festlegen" : "Rangr ist gesperrt"), 22, Ui.TEXT, Ui.BOLD);
        title.setGravity(Gravity.CENTER);
        // -2 is the WRAP_CONTENT value and -1 is MATCH_PARENT in Android layout params.
        root.addView(title, Ui.margins(Ui.lp(-2, -2), 0, dp(18), 0, 0));

        hint = Ui.text(this, L.t(setup ? "4 bis 8 Ziffern, dann ✓" : "PIN eingeben"), 14, Ui.TEXT2, Ui.REGULAR);
        hint.setGravity(Gravity.CENTER);
        root.addView(hint, Ui.margins(Ui.lp(-2, -2), 0, dp(6), 0, 0));

        dots = new Dots();
        root.addView(dots, Ui.margins(Ui.lp(-1, dp(28)), 0, dp(28), 0, dp(20)));

        // This weighted spacer takes the free height, which pushes the keypad and button toward
        // the bottom.
        root.addView(new View(this), Ui.lp(1, 0, 1));   // Polster nach unten-mitte

        String[][] keys = {{"1", "2", "3"}, {"4", "5", "6"}, {"7", "8", "9"},
                {Lock.bio(this) && !setup ? "bio" : "", "0", "⌫"}};
        for (String[] row : keys) {
            LinearLayout r = Ui.row(this);
            r.setGravity(Gravity.CENTER);
            for (String k : row) {
                // Each key is 76 dp square with 12 dp side margins and 6 dp vertical margins.
                r.addView(key(k), Ui.margins(Ui.lp(dp(76), dp(76)), dp(12), dp(6), dp(12), dp(6)));
            }
            root.addView(r);
        }

        // Bestätigen-Knopf.
        TextView go = Ui.button(this, L.t(setup ? "Weiter" : "Entsperren"), 0);
        go.setOnClickListener(v -> submit());
        root.addView(go, Ui.margins(Ui.lp(-1, -2), 0, dp(18), 0, 0));

        Ui.edgeToEdge(this, root);
        return root;
    }

    private View key(String k) {
        if (k.isEmpty()) return new View(this);   // Leerplatz statt Fingerabdruck-Taste
        FrameLayout cell = new FrameLayout(this);
        cell.setBackground(Ui.ripple(Ui.oval(Ui.SURFACE)));
        cell.setClickable(true);
        if (k.equals("bio")) {
            cell.addView(Ui.icon(this, R.drawable.ic_fingerprint, Ui.PETROL_LIGHT, 30),
                    new FrameLayout.LayoutParams(dp(30), dp(30), Gravity.CENTER));
            cell.setContentDescription(L.t("Fingerabdruck"));
            cell.setOnClickListener(v -> biometric());
        } else {
            TextView t = Ui.text(this, k, k.equals("⌫") ? 22 : 26, Ui.TEXT, Ui.MEDIUM);
            t.setGravity(Gravity.CENTER);
            cell.addView(t, new FrameLayout.LayoutParams(-1, -1));
            cell.setOnClickListener(v -> {
                v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                if (k.equals("⌫")) {
                    // Ab 4 Ziffern war die Eingabe schon geprüft und falsch: das Löschen zählt sie.
                    if (!setup && pin.length() >= 4) Lock.check(this, pin.toString());
                    // On an empty buffer delete does nothing.
                    if (pin.length() > 0) pin.setLength(pin.length() - 1);
                } else if (pin.length() < 8) {
                    pin.append(k);
                    // Ab der 4. Ziffer prüfen, ohne auf ✓ zu warten.
                    if (!setup && pin.length() >= 4) tryAuto();
                }
                // Dots reads pin directly, so each change needs a redraw.
                dots.invalidate();
            });
        }
        return cell;
    }

    /** Automatisches Prüfen, sobald mindestens 4 Ziffern eingegeben sind. */
    private void tryAuto() {
        // A failed auto-check clears nothing, shows no error and counts no failure by itself;
        // deleting a digit of the checked entry counts it. Only ✓ (submit) clears the digits and
        // reports a wrong PIN.
        if (Lock.waitMs(this) > 0) return;           // während der Wartezeit nicht prüfen
        // A wrong result leaves the digits in place, so typing continues. For example, if 1234
        // fails, the fifth digit triggers a check of 12345.
        if (Lock.check(this, pin.toString(), false)) unlocked();
    }

    private void submit() {
        String p = pin.toString();
        // Setup goes in two passes. The first valid entry is stored in first, and the second must
        // equal it before Lock.setPin is called.
        if (setup) {
            if (p.length() < 4) { shake(L.t("Mindestens 4 Ziffern")); return; }
            if (first == null) {
                first = p;
                pin.setLength(0);
                title.setText(L.t("PIN wiederholen"));
                hint.setText(L.t("Zur Sicherheit noch einmal"));
                hint.setTextColor(Ui.TEXT2);
                dots.invalidate();
            } else if (first.equals(p)) {
                Lock.setPin(this, p);
                setResult(RESULT_OK);
                finish();
            } else {
                // After a mismatch both entries are dropped and the screen goes back to the first
                // step.
                first = null;
                pin.setLength(0);
                title.setText(L.t("Neue PIN festlegen"));
                shake(L.t("Die PINs waren verschieden – bitte neu"));
            }
            return;
        }
        if (p.length() < 4) { shake(L.t("Mindestens 4 Ziffern")); return; }
        long wait = Lock.waitMs(this);
        // (wait + 999) / 1000 rounds milliseconds up to whole seconds: 1500 ms shows 2 s and 1000
        // ms shows 1 s.
        if (wait > 0) { pin.setLength(0); shake(L.t("Zu viele Versuche – warte ") + ((wait + 999) / 1000) + " s"); return; }
        if (Lock.check(this, p)) {
            unlocked();
        } else {
            pin.setLength(0);
            // The wait is read again because the failed check just made may have started a waiting
            // period.
            wait = Lock.waitMs(this);
            shake(wait > 0 ? L.t("Zu viele Versuche – warte ") + ((wait + 999) / 1000) + " s" : L.t("Falsche PIN"));
        }
    }

    /**
     * Shows the message in red and shakes the dots 12 dp right, 12 dp left and back to 0 over 180
     * ms, chaining each step in the previous step's end action.
     */
    private void shake(String msg) {
        hint.setText(msg);
        hint.setTextColor(0xFFF87171);
        dots.animate().translationX(dp(12)).setDuration(50)
                .withEndAction(() -> dots.animate().translationX(-dp(12)).setDuration(80)
                        .withEndAction(() -> dots.animate().translationX(0).setDuration(50).start()).start())
                .start();
        dots.invalidate();
    }

    /**
     * Used by tryAuto, submit and a successful biometric prompt.
     */
    private void unlocked() {
        setResult(RESULT_OK);
        finish();
        // Nur ausblenden, ohne eigene Einblend-Animation.
        overridePendingTransition(0, android.R.anim.fade_out);
    }

    /** Der Fingerabdruck öffnet den System-Prompt (BiometricPrompt). */
    private void biometric() {
        // BiometricPrompt needs API 28, so older devices return here and only the PIN works.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P || isFinishing()) return;
        BiometricPrompt.Builder b = new BiometricPrompt.Builder(this)
                .setTitle(L.t("Rangr entsperren"))
                // Nur zurück zur PIN.
                .setNegativeButton(L.t("PIN verwenden"), getMainExecutor(), (d, w) -> { });
        // setAllowedAuthenticators exists only from API 30. Below that the builder keeps its
        // default.
        if (Build.VERSION.SDK_INT >= 30)
            b.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK);   // schwache und starke Biometrie
        try {
            // Only success is handled, so errors or a rejected finger leave the PIN screen as it
            // is. The CancellationSignal is never cancelled here.
            b.build().authenticate(new CancellationSignal(), getMainExecutor(), new BiometricPrompt.AuthenticationCallback() {
                @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult r) {
                    // Lock is told first, then the screen closes with RESULT_OK.
                    Lock.onBiometricOk();
                    unlocked();
                }
            });
        } catch (RuntimeException ignored) {}  // kein Sensor / gesperrt → die PIN gilt
    }

    /** Punkte, die die eingegebenen Ziffern spiegeln (mindestens vier). */
    private final class Dots extends View {
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        Dots() { super(LockActivity.this); }

        @Override protected void onDraw(Canvas c) {
            // At least four circles are drawn. With 2 digits there are 4 circles and 2 filled;
            // with 6 digits there are 6 circles.
            int cells = Math.max(4, pin.length());
            float r = dp(7), gap = dp(14);
            // The row width is cells·2r + (cells−1)·gap. For 4 circles that is 4·14 + 3·14 = 98
            // dp. The first centre is placed one radius in from the left edge of that centred row.
            float w = cells * (r * 2) + (cells - 1) * gap;
            float x = (getWidth() - w) / 2 + r, y = getHeight() / 2f;
            for (int i = 0; i < cells; i++) {
                boolean on = i < pin.length();
                p.setStyle(on ? Paint.Style.FILL : Paint.Style.STROKE);
                p.setStrokeWidth(dp(1.5f));
                p.setColor(on ? Ui.PETROL_LIGHT : Ui.TEXT3);
                c.drawCircle(x, y, r, p);
                x += r * 2 + gap;
            }
        }
    }
}
