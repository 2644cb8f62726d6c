/*
 * Reads packaged resources through their generated R ids. A Robolectric widget host inflates the
 * nearby widget layout and NearbyWidget.update fills it. The test then checks the count text, a
 * string resource and the bundled venue list.
 */
package de.brivoto.nahbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** Die gepackten Ressourcen über die Nummern aus R.java: Widget-Layout, Text und Rohdatei. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    @Test public void nearbyWidgetAndBundledVenues() {
        Context c = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(c));
        // createWidget registers an instance bound to this layout, so getViewFor(id) returns the
        // views that update pushes to it.
        int id = widgets.createWidget(NearbyWidget.class, R.layout.widget_nearby);
        NearbyWidget.update(c);
        TextView count = widgets.getViewFor(id).findViewById(R.id.w_count);
        assertEquals("Gerade niemand", count.getText().toString());
        assertEquals("Wer ist in der Nähe", c.getString(R.string.widget_desc));
        // Venues.of with the kind "bar" and null as the third argument must still return entries.
        assertFalse(Venues.of(c, "bar", null).isEmpty());
    }
}
