/*
 * Shows a manga list that is loaded once in the background and then filtered on the device as the
 * user types. onCreate sets up the list and queues a LoadTask on a single-thread executor. The
 * task shows a progress dialog, calls MangaSource.loadMangaList() off the UI thread and hands the
 * result to showData. The SearchView exists only after onCreateOptionsMenu runs. From then on,
 * onQueryTextChange rebuilds arrManga from AppHelper.mangaList, and the same list and adapter
 * serve both the load and the filter.
 */
package man.appworld.tr.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.SearchView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.core.MangaSource;

import man.appworld.AppHelper;
import man.appworld.R;
import man.appworld.ShadowVerticalSpaceItemDecorator;
import man.appworld.VerticalSpaceItemDecorator;
import man.appworld.module.MangaInfo;
import man.appworld.tr.adapter.SearchAdap;

public class Search extends AppCompatActivity implements SearchView.OnQueryTextListener {

    /**
     * The same list instance is handed to SearchAdap. It is cleared and refilled in place and then
     * followed by notifyDataSetChanged, so the adapter never needs a new list.
     */
    private ArrayList<MangaInfo> arrManga;
    /**
     * A single thread means tasks run one at a time in the order they were submitted.
     */
    private Executor searchExecutor = Executors.newSingleThreadExecutor();
    /**
     * Kept so that onDestroy can reach the progress dialog the task created.
     */
    private LoadTask loadTask;

    private RecyclerView mangaListView;
    private SearchView mSearchView;
    private SearchAdap searchAdapter;

    /**
     * Static, so it holds no implicit reference to the activity. It reaches the activity only
     * through a WeakReference, which can be cleared while the list is loading.
     */
    private static class LoadTask implements Runnable {

        /**
         * Written only on the UI thread by showProgress. It is read by finishLoading and by
         * onDestroy, and stays null if the progress step was skipped.
         */
        private ProgressDialog dialog;
        private WeakReference<Search> activityRef;

        public LoadTask(Search activity) {
            activityRef = new WeakReference<>(activity);
        }

        private void showProgress(Search activity) {
            dialog = ProgressDialog.show(
                activity,
                AppHelper.getStringRes(R.string.desc_loading),
                AppHelper.getStringRes(R.string.please_wait)
            );
        }

        private void finishLoading(Search activity, List<MangaInfo> data) {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            activity.showData(data);
        }

        /**
         * Returns null when the activity was collected, is finishing or is destroyed. Each posted
         * UI step calls it again, because the activity can close between the post and the run.
         */
        private Search liveActivity() {
            Search a = activityRef.get();
            return (a == null || a.isFinishing() || a.isDestroyed()) ? null : a;
        }

        @Override
        public void run() {
            Search activity = liveActivity();
            if (activity == null)
                return;
            // Both UI steps are posted from the same thread in order, so the dialog exists before
            // finishLoading checks it; the null check still covers a dialog that was never
            // created. No strong reference is held during the load, and a closed activity gets
            // neither step.
            activity.runOnUiThread(() -> {
                Search a = liveActivity();
                if (a != null) showProgress(a);
            });
            activity = null;
            List<MangaInfo> data = MangaSource.getInstance().loadMangaList();
            activity = liveActivity();
            if (activity == null)
                return;
            activity.runOnUiThread(() -> {
                Search a = liveActivity();
                if (a != null) finishLoading(a, data);
            });
        }

    }

    /**
     * Replaces the shown rows in place and clears the adapter's isLoading flag before the redraw.
     */
    private void showData(List<MangaInfo> arrMangaNew) {
        arrManga.clear();
        arrManga.addAll(arrMangaNew);
        searchAdapter.isLoading = false;
        searchAdapter.notifyDataSetChanged();
    }

    private void setupSearchView() {
        mSearchView.setIconifiedByDefault(false);
        mSearchView.setOnQueryTextListener(this);
        mSearchView.setOnQueryTextFocusChangeListener(
            (view, hasFocus) -> {
                // Hides the keyboard whenever the query field loses focus.
                if (!hasFocus) {
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
                }
            }
        );
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppHelper.applyThemeById(this, AppHelper.getInstance().getThemeIndex(this));
        // Locale and currentSourceCode are set only once per process, from the stored source; an
        // unset preference gives an empty, lowercased value.
        if (AppHelper.currentSourceCode == null) {
            String source = this.getSharedPreferences("RootInfo", MODE_PRIVATE)
                .getString("MANGA-SOURCE", "").toLowerCase();
            AppHelper.setLocale(getApplicationContext(), source);
            AppHelper.currentSourceCode = source;
        }
        setContentView(R.layout.search);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(AppHelper.getStringRes(R.string.search));
        mangaListView = findViewById(R.id.listView);
        arrManga = new ArrayList<>();
        searchAdapter = new SearchAdap(this, arrManga, -1);
        mangaListView.setAdapter(searchAdapter);
        mangaListView.setLayoutManager(new LinearLayoutManager(this));
        mangaListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(this, 0));
        mangaListView.addItemDecoration(new VerticalSpaceItemDecorator(2));
        loadTask = new LoadTask(this);
        searchExecutor.execute(loadTask);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search_menu, menu);
        MenuItem menuItem = menu.findItem(R.id.action_search);
        // The SearchView is only available once the menu is inflated, so its listeners are wired
        // here rather than in onCreate.
        mSearchView = (SearchView)menuItem.getActionView();
        mSearchView.setQueryHint(AppHelper.getStringRes(R.string.for_example_the_walking_dead));
        setupSearchView();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;

            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false lets SearchView run its default submit handling. Filtering has already
        // happened on every text change.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Lowercasing with a fixed English locale keeps the match independent of the device
        // locale. For example, "I" always becomes "i" rather than a dotless i. The names are
        // lowercased the same way, so "Walking" matches "walk".
        String query = newText.toLowerCase(new Locale("en"));
        arrManga.clear();
        // An empty query shows the whole of AppHelper.mangaList again.
        if (query.length() == 0) {
            arrManga.addAll(AppHelper.mangaList);
        } else {
            for (MangaInfo manga : AppHelper.mangaList) {
                final String name = manga.name.toLowerCase(new Locale("en"));
                if (name.contains(query))
                    arrManga.add(manga);
            }
        }
        searchAdapter.notifyDataSetChanged();
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws the rows when the screen returns to the foreground. A failure to apply the
        // orientation is printed and otherwise ignored.
        searchAdapter.notifyDataSetChanged();
        try {
            setRequestedOrientation(AppHelper.getInstance().getScreenOrientation(this));
        } catch (Throwable ignore) {
            ignore.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        // The dialog is dismissed while the window still exists. shutdown refuses new tasks but
        // does not stop a load already running. That load's later UI posts find no live activity
        // and do nothing.
        if (loadTask.dialog != null && loadTask.dialog.isShowing())
            loadTask.dialog.dismiss();
        ((ExecutorService) searchExecutor).shutdown();
        super.onDestroy();
    }

}
