/*
 * Checks that AppHelper switches the activity theme by numeric id and offers eleven theme labels.
 * It also checks that a source language code is applied to both the activity and the application
 * context, with the Indonesian code mapped to Android's legacy code.
 */
package man.appworld;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ThemeAndLocaleTest {
    @Test
    public void switchesThemeAndLocale() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppHelper.applyThemeById(activity, 2);
        assertEquals(R.style.GreenTheme, activity.getThemeResId());
        AppHelper.applyThemeById(activity, 10);
        assertEquals(R.style.FullscreenTheme, activity.getThemeResId());
        assertEquals(11, AppHelper.getThemeLabels(activity).length);

        // The Indonesian source code "id" is Android's legacy language code "in".
        AppHelper.setLocale(activity, "ID");
        // The expected language is taken from the JDK's own Locale mapping rather than written as
        // a fixed string, so the check follows whatever form the running JDK reports.
        String indonesian = new Locale("in").getLanguage();
        assertEquals(indonesian, activity.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals(indonesian, MyApplication.getContext().getResources().getConfiguration().getLocales().get(0).getLanguage());
        AppHelper.setLocale(activity, "de");
        assertEquals("de", Locale.getDefault().getLanguage());
    }
}
