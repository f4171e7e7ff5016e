/*
 * Runs the manga search screen: onCreate sets up the list and queues a MangaLoadTask on a
 * single-thread executor, which loads the manga list in the background and calls showData on the
 * UI thread. Once onCreateOptionsMenu has built the search view, every change to the query
 * refilters AppHelper.mangaList in onQueryTextChange. Both paths refill the same arrManga list
 * that the adapter was given, then notify the adapter.
 */
package man.appworld.fr.activity;

import man.appworld.R;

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

import man.appworld.AppHelper;
import man.appworld.ShadowVerticalSpaceItemDecorator;
import man.appworld.VerticalSpaceItemDecorator;
import man.appworld.fr.adapter.SearchAdap;
import man.appworld.module.MangaInfo;

import app.core.MangaSiteScraper;

/**
 * Screen that handles search:
 * fetches the manga list off the UI thread ({@link MangaLoadTask}) and filters it as the user types.
 */
public class Search extends AppCompatActivity
        implements SearchView.OnQueryTextListener {

    /**
     * Backing list handed to the adapter in onCreate; it is cleared and refilled in place rather
     * than replaced, so the adapter keeps seeing it.
     */
    private ArrayList<MangaInfo> arrManga;
    private RecyclerView mangaListView;
    private SearchAdap searchAdapter;
    /**
     * Only set in onCreateOptionsMenu, so the focus and query listeners exist only after the menu
     * is built.
     */
    private SearchView mSearchView;
    /**
     * One worker thread, so queued load tasks run one at a time; shut down in onDestroy.
     */
    private Executor searchExecutor = Executors.newSingleThreadExecutor();

    /** drops the soft keyboard whenever query focus is moved away from the search view */
    private void setupSearchView() {
        // Keeps the query field expanded instead of collapsing it to an icon.
        this.mSearchView.setIconifiedByDefault(false);
        this.mSearchView.setOnQueryTextListener(this);
        this.mSearchView.setOnQueryTextFocusChangeListener((View v, boolean hasFocus) -> {

            // This reads the hasFocus argument of the query field. The keyboard is
            // hidden whenever the query field loses focus.
            if (!hasFocus) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(Search.this.mSearchView.getWindowToken(), 0);
            }
        });
    }

    //show search result in manga list
    private void showData(final List<MangaInfo> searchResult) {
        // Runs on the UI thread (posted by MangaLoadTask); the old contents are discarded, not
        // merged.
        arrManga.clear();
        arrManga.addAll(searchResult);
        this.searchAdapter.isLoading = false;
        this.searchAdapter.notifyDataSetChanged();
    }

    /** loads the manga list off the UI thread and pushes the result back on it */
    private static class MangaLoadTask implements Runnable {
        /**
         * A weak reference lets a finished activity be collected while the background load is
         * still running.
         */
        private WeakReference<Search> activityRef;
        private ProgressDialog progressDialog;

        public MangaLoadTask(Search context) {
            activityRef = new WeakReference<>(context);
        }

        /**
         * Returns the activity only while it is reachable, not finishing and not destroyed; every
         * UI step checks this first.
         */
        private Search liveActivity() {
            Search a = this.activityRef.get();
            return (a == null || a.isFinishing() || a.isDestroyed()) ? null : a;
        }

        private void showProgress(Search ctx) {
            this.progressDialog = ProgressDialog.show(ctx, AppHelper.getStringRes(R.string.msg_please_wait),
                    AppHelper.getStringRes(R.string.msg_loading_manga));
        }

        /**
         * The dialog is dismissed only if it was created and is still showing.
         */
        private void onMangaLoaded(final Search ctx, final List<MangaInfo> list) {
            if (this.progressDialog != null && this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
            }
            ctx.showData(list);
        }

        @Override
        public void run() {
            // Bails out before any work if the screen is already gone.
            Search ctx = liveActivity();
            if (ctx == null) return;
            // The progress dialog must be created on the UI thread, so it is posted; the activity
            // is checked again when the post runs.
            ctx.runOnUiThread(() -> {
                Search a = MangaLoadTask.this.liveActivity();
                if (a != null) MangaLoadTask.this.showProgress(a);
            });
            // Drops the strong reference before the blocking load so the activity can still be
            // collected while it runs.
            ctx = null;
            final List<MangaInfo> list = MangaSiteScraper.getInstance().loadMangaList();
            // The activity may have closed during the load, so it is looked up again before the
            // result is posted.
            ctx = liveActivity();
            if (ctx == null) return;
            ctx.runOnUiThread(() -> {
                Search a = MangaLoadTask.this.liveActivity();
                if (a != null) MangaLoadTask.this.onMangaLoaded(a, list);
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView so the inflated layout uses it.
        AppHelper.applyThemeById(this, AppHelper.getInstance().getThemeIndex(this));

        // Only the first screen that finds currentSourceCode unset applies the locale from the
        // saved source. If no source is saved, the value is an empty string.
        if (AppHelper.currentSourceCode == null) {
            String mangaSource = getSharedPreferences("RootInfo", Context.MODE_PRIVATE).getString("MANGA-SOURCE", "").toLowerCase();
            AppHelper.setLocale(getApplicationContext(), mangaSource);
            AppHelper.currentSourceCode = mangaSource;
        }

        setContentView(R.layout.search);

        //use Toolbar
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle(AppHelper.getStringRes(R.string.title_search));
        this.mangaListView = findViewById(R.id.listView);

        this.arrManga = new ArrayList<>();
        // Uses the same arrManga instance that showData and onQueryTextChange later refill.
        this.searchAdapter = new SearchAdap(Search.this, this.arrManga, -1); //adapter that show manga item

        //set dapter to list view
        this.mangaListView.setAdapter(this.searchAdapter);
        this.mangaListView.setLayoutManager(new LinearLayoutManager(this));
        this.mangaListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(this, 0));
        this.mangaListView.addItemDecoration(new VerticalSpaceItemDecorator(2));
        // The load runs only after the adapter is attached, so showData always has a list and
        // adapter to update.
        searchExecutor.execute(new MangaLoadTask(this));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        //create options menu in action bar
        getMenuInflater().inflate(R.menu.search_menu, menu);

        MenuItem searchItem = menu.findItem(R.id.action_search);
        this.mSearchView = (SearchView) searchItem.getActionView();
        this.mSearchView.setQueryHint(AppHelper.getStringRes(R.string.hint_search_manga));

        setupSearchView();

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            this.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit handling to the SearchView; filtering already happens on
        // each text change.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Lowercasing with a fixed English locale makes matching independent of the device locale,
        // for both the query and each name.
        String lcaseNewQuery = newText.toLowerCase(new Locale("en"));

        ArrayList<MangaInfo> filterdList = new ArrayList<>();

        // An empty query shows the whole AppHelper.mangaList.
        if (lcaseNewQuery.length() == 0) {
            filterdList.addAll(AppHelper.mangaList);
        } else {
            // Iterates over a snapshot, so the loop runs over its own list rather than
            // AppHelper.mangaList itself.
            ArrayList<MangaInfo> copy = new ArrayList(AppHelper.mangaList);
            for (MangaInfo item : copy) {
                String lcase = item.name.toLowerCase(new Locale("en"));
                // Case-insensitive substring match: the query "one" matches "One Piece" because
                // "one piece" contains "one"; entries equal to one already added are skipped.
                if (lcase.contains(lcaseNewQuery) && !filterdList.contains(item)) {
                    filterdList.add(item);
                }
            }
        }

        this.arrManga.clear();
        this.arrManga.addAll(filterdList);
        this.searchAdapter.notifyDataSetChanged();

        // Returns false, so the SearchView still applies its default handling.
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes rows in case the shown items changed while the screen was paused.
        this.searchAdapter.notifyDataSetChanged(); //notify about change in dataset
        // Orientation comes from AppHelper's setting; any failure is printed and the current
        // orientation is kept.
        try {
            setRequestedOrientation(AppHelper.getInstance().getScreenOrientation(this));
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * shutdown lets a running MangaLoadTask finish, but that task posts nothing once the activity
     * is destroyed.
     */
    @Override
    protected void onDestroy() {
        ((ExecutorService) searchExecutor).shutdown();
        super.onDestroy();
    }

}
