/*
 * Checks that both home-screen widgets render and that their clickable views start the right
 * activity. Widgets are created through the shadow AppWidgetManager, and each tap pulls the next
 * started activity from the shadow application, so each click must be followed by exactly one
 * lookup.
 */
package com.example.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.lang.reflect.Field;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the real manager; createWidgets on it calls the provider's update and keeps the
     * views it set.
     */
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

    private Intent tap(View widget, int id) {
        widget.findViewById(id).performClick();
        // Removes the intent from the started-activity queue, so a later tap sees only its own
        // click.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void randomHadithWidgetShowsAHadithAndTapSearchesIt() throws Exception {
        // HADITHS is private, so it is read by reflection to check the shown text comes from that
        // array.
        Field field = RandomHadithWidget.class.getDeclaredField("HADITHS");
        field.setAccessible(true);
        View widget = widgets.getViewFor(widgets.createWidgets(RandomHadithWidget.class, R.layout.widget_random_hadith, 1)[0]);
        String shown = ((TextView) widget.findViewById(R.id.widget_text)).getText().toString();
        assertTrue(shown, Arrays.asList((String[]) field.get(null)).contains(shown));

        // Both the text and the title must open MainActivity searching for the shown text.
        for (int id : new int[] {R.id.widget_text, R.id.widget_title}) {
            Intent started = tap(widget, id);
            assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
            assertEquals(shown, started.getStringExtra("SEARCH_QUERY"));
        }
    }

    @Test
    public void supportWidgetOpensTheSupportPage() {
        View widget = widgets.getViewFor(widgets.createWidgets(SupportWidget.class, R.layout.widget_support, 1)[0]);
        // Both the text and the root view must open the support page in a viewer.
        for (int id : new int[] {R.id.widget_text, R.id.widget_root}) {
            Intent started = tap(widget, id);
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals("https://support.example", started.getDataString());
        }
    }
}
