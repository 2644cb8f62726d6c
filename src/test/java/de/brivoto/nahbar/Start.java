package de.brivoto.nahbar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Der Start der App, kein Test (in pom.xml ausgenommen): Robolectric legt die App über HostApp an,
 * MainActivity startet wie nach einem Tipp im Launcher, gestartete Seiten kommen nach vorn. Nach
 * ein paar Sekunden Hauptschleife wird der Bildschirm vorn nach target/start.png gemalt. Das System
 * ist deutsch (de), die Sprache der App, damit die erste Seite in einer Sprache erscheint.
 * Aufruf: mvn -B -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "de-w360dp-h780dp-xhdpi")
public class Start {

    @Test public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity front = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).setup().get();
        long end = System.currentTimeMillis() + 4000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) front = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();
            else Thread.sleep(50);
        }
        DisplayMetrics dm = front.getResources().getDisplayMetrics();
        View v = front.getWindow().getDecorView();
        v.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, dm.widthPixels, dm.heightPixels);
        Bitmap b = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        File f = new File("target/start.png");
        f.getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
        TextView big = biggest(v, null);
        System.out.println("Vorn: " + front.getClass().getSimpleName() + " · " + front.getTitle()
                + (big == null ? "" : " · " + big.getText()) + " → " + f);
    }

    /** Der größte sichtbare Text mit Buchstaben, bei gleicher Größe der erste. */
    private static TextView biggest(View v, TextView best) {
        if (v.getVisibility() != View.VISIBLE) return best;
        if (v instanceof TextView t && t.getText().toString().matches("(?s).*\\p{L}.*")
                && (best == null || t.getTextSize() > best.getTextSize())) best = t;
        if (v instanceof ViewGroup g) for (int i = 0; i < g.getChildCount(); i++) best = biggest(g.getChildAt(i), best);
        return best;
    }
}
