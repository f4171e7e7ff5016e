package man.appworld;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

/**
 * The README's run command (not a test: the normal test run does not pick it up). It starts the
 * program in its host, Robolectric, against the stand-in server: Root, then a tap on the source
 * given by -Dsource (AR by default), then that source's Main. It prints what the two screens show
 * and saves each as a PNG under target/. The host's WebView reads pages as the job tests' does
 * (PageLoadingWebView), for the screens that read a page through a hidden WebView.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageLoadingWebView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {
    @ClassRule
    public static final StandInServerRule SERVER = new StandInServerRule();

    @Test
    public void run() throws Exception {
        String source = System.getProperty("source", "AR").toUpperCase();
        int position = Arrays.asList(RootJobsTest.CODES).indexOf(source);
        assertTrue("unknown source " + source + ", one of " + Arrays.toString(RootJobsTest.CODES), position >= 0);
        // A device with its storage mounted, which the reader has allowed the app to use.
        Application app = RuntimeEnvironment.getApplication();
        // The native graphics runtime looks up its java.nio classes on its first buffer call, which
        // fails on a worker thread (a cover being decoded) and aborts the JVM: make that call here.
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        Root root = Robolectric.buildActivity(Root.class).setup().visible().get();
        ListView list = root.findViewById(R.id.List_Root_Manga);
        System.out.println("== Root");
        for (String row : RootJobsTest.rows(list, R.id.txtTitle, R.id.txtIcon, R.id.txtCount)) System.out.println(row);
        screenshot(root, "target/root.png");

        System.out.println("== tap " + source);
        Intent intent = RootJobsTest.tap(root, list, position);
        AppCompatActivity main = (AppCompatActivity) Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().visible().get();
        RootJobsTest.await("the Home list", () -> first(main.findViewById(R.id.container), RunApp::showsManga) != null);
        // The drawer opens by itself on the first start; the reader closes it.
        ((DrawerLayout) first(main.getWindow().getDecorView(), view -> view instanceof DrawerLayout)).closeDrawer(GravityCompat.START, false);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== " + intent.getComponent().getClassName() + ": " + main.getSupportActionBar().getTitle());
        RecyclerView home = (RecyclerView) first(main.findViewById(R.id.container), RunApp::showsManga);
        for (int i = 0; i < home.getAdapter().getItemCount(); i++) {
            List<String> texts = texts(row(home, i));
            if (!texts.isEmpty()) System.out.println(String.join(" | ", texts));
        }
        screenshot(main, "target/home-" + source.toLowerCase() + ".png");
    }

    /** A list with a row that shows a manga's title. */
    static boolean showsManga(View view) {
        if (!(view instanceof RecyclerView) || ((RecyclerView) view).getAdapter() == null) return false;
        for (int i = 0; i < ((RecyclerView) view).getAdapter().getItemCount(); i++) {
            TextView title = row((RecyclerView) view, i).findViewById(R.id.txtManga);
            if (title != null && title.getText().length() > 0) return true;
        }
        return false;
    }

    /** The first view of the tree, breadth first, that matches. */
    static View first(View root, Predicate<View> match) {
        List<View> views = new ArrayList<>(Arrays.asList(root));
        for (int i = 0; i < views.size(); i++) {
            View view = views.get(i);
            if (match.test(view)) return view;
            for (int j = 0; view instanceof ViewGroup && j < ((ViewGroup) view).getChildCount(); j++) views.add(((ViewGroup) view).getChildAt(j));
        }
        return null;
    }

    /** A row as the list's adapter binds it. */
    @SuppressWarnings("unchecked")
    static View row(RecyclerView list, int position) {
        RecyclerView.Adapter adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    /** The texts a row shows. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return texts;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return texts;
    }

    static void screenshot(Activity activity, String file) throws Exception {
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("(screenshot " + file + ", " + screen.getWidth() + "x" + screen.getHeight() + ")");
    }
}
