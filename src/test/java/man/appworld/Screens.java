package man.appworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.core.AdManager;
import man.appworld.module.MangaInfo;

/** What the language job tests do alike on the app's screens (each source's Main, its sections and lists). */
public class Screens {
    public static void idle() {
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
    }

    /** Runs the main looper until the condition holds (background loads post their results to it). */
    public static void await(BooleanSupplier condition) {
        for (int i = 0; i < 1600; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out");
    }

    /** A tap on a list row, as a finger gives it (down and up on the row's centre). */
    public static void tapRow(RecyclerView list, int position) {
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        View row = list.getLayoutManager().findViewByPosition(position);
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** Binds row {@code position} into a holder that showed row {@code shown}, as the list does when it recycles one. */
    @SuppressWarnings("unchecked")
    public static void recycle(RecyclerView list, int shown, int position) {
        RecyclerView.Adapter adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(shown));
        adapter.bindViewHolder(holder, shown);
        adapter.bindViewHolder(holder, position);
    }

    /** The section Main shows (Home, Search, Favorites, ...). */
    public static Fragment section(FragmentActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** The list of the section on screen (Home, Search, Favorites, Follow use the same id). */
    public static RecyclerView sectionList(FragmentActivity main, int id) {
        return section(main).getView().findViewById(id);
    }

    public static RecyclerView drawer(FragmentActivity main) {
        return (RecyclerView) main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
    }

    public static MenuBuilder menuOf(Activity activity) {
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    public static void menuAction(Activity main, int id) {
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menuOf(main).findItem(id));
        idle();
    }

    /** The manga a list holds, once its load has finished. */
    @SuppressWarnings("unchecked")
    public static List<MangaInfo> listed(RecyclerView list) {
        try {
            java.lang.reflect.Field f = list.getAdapter().getClass().getDeclaredField("mangaList");
            f.setAccessible(true);
            return (List<MangaInfo>) f.get(list.getAdapter());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static List<String> shownTitles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (MangaInfo m : listed(list)) {
            titles.add(m.name);
        }
        return titles;
    }

    /** The names a list screen's adapter holds, read from a copy of its list. */
    public static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (MangaInfo m : new ArrayList<>(listed(list))) names.add(m.name);
        return names;
    }

    /** Starts the activity the given one started last, as the system would. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Signs in through the given button, the stand-in sign-in screen answering with the given account. */
    public static void signIn(Activity from, View button, String account) {
        System.setProperty("stub.account", account);
        try {
            button.performClick();
            Intent signIn = shadowOf(from).getNextStartedActivityForResult().intent;
            Activity hub = Robolectric.buildActivity(SignInHubActivity.class, signIn).setup().get();
            shadowOf(from).receiveResult(signIn, shadowOf(hub).getResultCode(), shadowOf(hub).getResultIntent());
        } finally {
            System.clearProperty("stub.account");
        }
    }

    /**
     * Scrolls the settings list's remove-ads row to the top (it stays on screen when signing in lays the list out
     * again), signs the account in through the button and gives the text the row then shows.
     */
    public static String removeAdsRowAfterSignIn(Activity from, View button, RecyclerView rows, int row, String account) {
        ((LinearLayoutManager) rows.getLayoutManager()).scrollToPositionWithOffset(row, 0);
        await(() -> rows.findViewHolderForAdapterPosition(row) != null);
        signIn(from, button, account);
        await(() -> AdManager.adsRemoved);
        await(() -> rows.findViewHolderForAdapterPosition(row) != null);
        String shown = ((TextView) rows.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.itemValue)).getText().toString();
        AdManager.adsRemoved = false;
        return shown;
    }

    /** The page a web view was last given. */
    public static String loaded(WebView web) {
        return shadowOf(web).getLastLoadDataWithBaseURL() == null ? "" : shadowOf(web).getLastLoadDataWithBaseURL().data;
    }
}
