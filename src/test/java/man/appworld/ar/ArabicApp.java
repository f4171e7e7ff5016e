package man.appworld.ar;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.core.MangaArabSource;
import app.core.MangaJsonStore;
import man.appworld.AppHelper;
import man.appworld.module.MangaInfo;

/** What the Arabic job tests share: the start Root gives Main, waiting, and reading lists. */
final class ArabicApp {
    private ArabicApp() {
    }

    /** Root's part: the source picked is AR, its preferences and remote config are loaded. */
    static Context start() {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("RootInfo", 0).edit().putString("MANGA-SOURCE", "AR").commit();
        // A returning reader: the drawer does not open by itself.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("navigation_drawer_learned", true).commit();
        // A device with free storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(context.getExternalFilesDirs(null)[0], 100000, 50000, 50000);
        AppHelper.getInstance().reloadPreferences(context);
        AppHelper.getInstance().loadMangaSourceData();
        AppHelper.lastMangaId = "";
        AppHelper.lastTitle = "";
        AppHelper.currentManga = null;
        return context;
    }

    /** Runs the main looper until the condition holds (background work posts back to it). */
    static void waitUntil(String what, BooleanSupplier condition) {
        for (int i = 0; ; i++) {
            // The clock moves on too, for animations (the drawer) and delayed posts.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return;
            assertTrue("timed out waiting for " + what, i < 1500);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lays the list out and returns the text of the given view in each row that has it. */
    static List<String> texts(RecyclerView list, int textId) {
        List<String> texts = new ArrayList<>();
        // Between a section's commit and its view, there is no list yet.
        if (list == null) return texts;
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(textId);
            if (text != null && text.getVisibility() == View.VISIBLE) texts.add(text.getText().toString());
        }
        return texts;
    }

    /** The row whose text view shows the given text (after texts() laid the list out). */
    static View row(RecyclerView list, int textId, String text) {
        texts(list, textId);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView view = list.getChildAt(i).findViewById(textId);
            if (view != null && view.getText().toString().equals(text)) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + text + " in " + texts(list, textId));
    }

    /** The reader reaches the end of the list: it settles there, which asks the screen for more. */
    static void scrollToEnd(RecyclerView list) {
        texts(list, 0);
        list.smoothScrollBy(0, 1);
        list.stopScroll();
    }

    /** A manga as the site shows it, read through the source and stored, as Detail leaves it. */
    static MangaInfo stored(String id, String title) {
        MangaInfo manga = new MangaInfo();
        manga.name = title;
        MangaArabSource.getInstance().updateManga(title, manga, MangaArabSource.hostUrl + "/" + id + "/");
        MangaJsonStore.saveManga(manga);
        return manga;
    }
}
