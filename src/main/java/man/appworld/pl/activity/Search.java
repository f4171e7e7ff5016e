/*
 * Shows a searchable manga list in an activity. On creation, a single-thread executor runs
 * LoadMangaTask, which fetches the list from MangaPolishSource off the UI thread. The task posts a
 * progress dialog and then the results back to the UI thread. showData copies the fetched items
 * into arrManga, the list SearchAdap renders. Typing in the action-bar SearchView rebuilds
 * arrManga from AppHelper.mangaList by case-insensitive substring match. The task holds the
 * activity only weakly and checks that it is still live before every UI step, and onDestroy shuts
 * the executor down.
 */
package man.appworld.pl.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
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
import man.appworld.R;
import man.appworld.ShadowVerticalSpaceItemDecorator;
import man.appworld.VerticalSpaceItemDecorator;
import man.appworld.module.MangaInfo;
import man.appworld.pl.adapter.SearchAdap;

import app.core.MangaPolishSource;

public class Search extends AppCompatActivity implements SearchView.OnQueryTextListener {

    private RecyclerView mangaListView;
    private ArrayList<MangaInfo> arrManga;
    private SearchAdap searchAdapter;
    private SearchView mSearchView;
    /**
     * One thread, so loads run one at a time in submission order. After shutdown in onDestroy, a
     * running task may finish but no new work is accepted.
     */
    private Executor searchExecutor = Executors.newSingleThreadExecutor();

    /**
     * Holds the activity through a WeakReference so a pending fetch does not keep a closed
     * activity in memory. progressDialog is created in showProgress and dismissed in showResults,
     * both on the UI thread.
     */
    private static class LoadMangaTask implements Runnable {
        private WeakReference<Search> activityRef;
        private ProgressDialog progressDialog;

        public LoadMangaTask(Search activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        private Search liveActivity() {
            Search a = activityRef.get();
            // Treats a finishing or destroyed activity like a collected one, so neither the dialog
            // nor the list update reaches an activity that is going away.
            return (a == null || a.isFinishing() || a.isDestroyed()) ? null : a;
        }

        @Override
        public void run() {
            Search activity = liveActivity();
            if (activity == null) return;

            // Both UI updates are posted from the same worker thread, so they run in order: the
            // dialog is shown before the results replace it. No strong reference to the activity
            // is held while the fetch runs.
            activity.runOnUiThread(() -> {
                Search a = liveActivity();
                if (a != null) showProgress(a);
            });
            activity = null;

            List<MangaInfo> data = MangaPolishSource.getInstance().getMangaList();

            activity = liveActivity();
            if (activity == null) return;
            activity.runOnUiThread(() -> {
                Search a = liveActivity();
                if (a != null) showResults(a, data);
            });
        }

        private void showProgress(Search activity) {
            progressDialog = ProgressDialog.show(
                    activity, AppHelper.getStringRes(R.string.desc_loading), AppHelper.getStringRes(R.string.please_wait));
        }

        private void showResults(Search activity, List<MangaInfo> data) {
            // If the activity was gone when showProgress ran, progressDialog is still null and
            // dismiss is skipped.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            activity.showData(data);
        }
    }

    private void setupSearchView() {
        // Shows the query field expanded instead of collapsed to an icon.
        mSearchView.setIconifiedByDefault(false);
        mSearchView.setOnQueryTextListener(this);
        mSearchView.setOnQueryTextFocusChangeListener((view, focused) -> {
            // Hides the keyboard whenever the query field loses focus.
            if (!focused) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
            }
        });
    }

    private void showData(List<MangaInfo> manga) {
        arrManga.clear();
        arrManga.addAll(manga);
        searchAdapter.isLoading = false;
        searchAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppHelper.applyThemeById(this, AppHelper.getInstance().getThemeIndex(this));

        // Rebuilds the static source code from the RootInfo preferences when it is unset and
        // applies the matching locale. For example, a stored "PL" becomes "pl", and a missing key
        // gives an empty string.
        if (AppHelper.currentSourceCode == null) {
            String source = getSharedPreferences("RootInfo", Context.MODE_PRIVATE)
                    .getString("MANGA-SOURCE", "").toLowerCase();
            AppHelper.setLocale(getApplicationContext(), source);
            AppHelper.currentSourceCode = source;
        }

        setContentView(R.layout.activity_search);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(AppHelper.getStringRes(R.string.title_search));

        mangaListView = findViewById(R.id.lstDetail);
        arrManga = new ArrayList<>();
        searchAdapter = new SearchAdap(this, arrManga, -1);

        mangaListView.setAdapter(searchAdapter);
        mangaListView.setLayoutManager(new LinearLayoutManager(this));
        mangaListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(this, 0));
        mangaListView.addItemDecoration(new VerticalSpaceItemDecorator(2));

        // Queued only after the adapter and list are set up, because showData writes into arrManga
        // and searchAdapter.
        searchExecutor.execute(new LoadMangaTask(this));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search, menu);

        MenuItem searchItem = menu.findItem(R.id.action_search);
        mSearchView = (SearchView) searchItem.getActionView();
        mSearchView.setQueryHint(AppHelper.getStringRes(R.string.hint_search_manga));
        setupSearchView();

        return true;
    }

    @Override
    public boolean onQueryTextChange(String queryTxt) {
        // Both the query and the names are lowercased with an English locale, so matching does not
        // depend on the device locale. For example, the query "One" matches "One Piece" and also
        // "Someone".
        String queryLc = queryTxt.toLowerCase(new Locale("en"));

        arrManga.clear();

        // An empty query restores the whole AppHelper.mangaList.
        if (queryLc.length() == 0) {
            arrManga.addAll(AppHelper.mangaList);
        } else {
            for (MangaInfo manga : AppHelper.mangaList) {
                String name = manga.name.toLowerCase(new Locale("en"));
                if (name.contains(queryLc)) {
                    arrManga.add(manga);
                }
            }
        }

        searchAdapter.notifyDataSetChanged();
        // Returning false leaves the SearchView to do its default handling.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String queryTxt) {
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebinds all rows each time the activity comes back to the foreground.
        searchAdapter.notifyDataSetChanged();
        // Any failure from the orientation lookup is printed and ignored, so resuming still
        // completes.
        try {
            setRequestedOrientation(AppHelper.getInstance().getScreenOrientation(this));
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Once the executor is shut down, a LoadMangaTask still in flight finishes its fetch, but
     * liveActivity then reports the destroyed activity and both UI posts are skipped.
     */
    @Override
    protected void onDestroy() {
        ((ExecutorService) searchExecutor).shutdown();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The action-bar home arrow behaves like the back button.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
