/*
 * Shows a list of manga and filters it as the user types. onCreate builds a SearchAdap over
 * arrManga and hands a SearchLoadTask to a single-thread executor. The task shows a progress
 * dialog on the UI thread, loads the list off that thread, then posts the result to showData. Each
 * query change then rebuilds arrManga from AppHelper.mangaList. arrManga is only changed in place
 * and followed by notifyDataSetChanged, because the adapter was built over that same object.
 */
package man.appworld.id.activity;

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
import man.appworld.id.adapter.SearchAdap;
import man.appworld.module.MangaInfo;

import app.core.MangaIndoSource;

/**
 * Lists manga and filters them as the user types. The initial list comes from MangaIndoSource on a
 * background thread, while filtering reads AppHelper.mangaList.
 */
public class Search extends AppCompatActivity implements SearchView.OnQueryTextListener {


    /**
     * The same ArrayList object is handed to SearchAdap in onCreate, so showData and
     * onQueryTextChange clear and refill it instead of assigning a new list.
     */
    private ArrayList<MangaInfo> arrManga;
    private SearchAdap searchAdapter;
    private RecyclerView mangaListView;
    private SearchView mSearchView;
    /**
     * A single thread runs submitted tasks one after another; onDestroy shuts it down.
     */
    private Executor searchExecutor = Executors.newSingleThreadExecutor();


    /**
     * Must run only after onCreateOptionsMenu has assigned mSearchView. Registering this activity
     * as the listener sends every keystroke to onQueryTextChange; losing focus hides the soft
     * keyboard.
     */
    private void setupSearchView() {
        mSearchView.setIconifiedByDefault(false);
        mSearchView.setOnQueryTextListener(this);
        mSearchView.setOnQueryTextFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
            }
        });
    }

    /**
     * Holds the activity only through a WeakReference, so a closed screen can be collected while
     * the blocking load runs.
     */
    private static class SearchLoadTask implements Runnable {
        private WeakReference<Search> activityRef;
        /**
         * Written in showProgress and read in onLoaded, and both run on the UI thread.
         */
        private ProgressDialog progressDialog;

        public SearchLoadTask(Search activity) {
            activityRef = new WeakReference<>(activity);
        }

        private void showProgress(Search search) {
            progressDialog = ProgressDialog.show(
                    search,
                    AppHelper.getStringRes(R.string.desc_loading),
                    AppHelper.getStringRes(R.string.fetching_documents)
            );
        }

        private void onLoaded(Search search, List<MangaInfo> mangaList) {
            // The field stays null if the activity was not live when the first post ran, so
            // dismiss is skipped in that case.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            search.showData(mangaList);
        }

        private Search liveActivity() {
            Search a = activityRef.get();
            // Called again inside every posted runnable, because the activity can finish between
            // the post and its execution.
            return (a == null || a.isFinishing() || a.isDestroyed()) ? null : a;
        }

        @Override
        public void run() {
            Search search = liveActivity();
            // The activity was already collected or closed, so nothing is loaded or shown.
            if (search == null) return;

            // The dialog must be created on the UI thread. Both posts run there in order, so the
            // dialog always exists before onLoaded checks it. No strong reference is held during
            // the load, and a closed activity gets neither post.
            search.runOnUiThread(() -> {
                Search a = liveActivity();
                if (a != null) showProgress(a);
            });
            search = null;

            // Blocking call that runs on the executor thread, never on the UI thread.
            List<MangaInfo> mangaList = MangaIndoSource.getInstance().loadMangaList();

            // Checked again because the activity may have closed during the load.
            search = liveActivity();
            if (search == null) return;
            search.runOnUiThread(() -> {
                Search a = liveActivity();
                if (a != null) onLoaded(a, mangaList);
            });
        }
    }

    private void showData(List<MangaInfo> docs) {
        arrManga.clear();
        arrManga.addAll(docs);
        // Clears the adapter's isLoading flag before the rows are rebound.
        searchAdapter.isLoading = false;
        this.searchAdapter.notifyDataSetChanged();
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppHelper.applyThemeById(this, AppHelper.getInstance().getThemeIndex(this));
        // The source code is read from preferences and lowercased only when none is set yet; the
        // locale is set from that same value.
        if (AppHelper.currentSourceCode == null) {
            String mangaSrc = getSharedPreferences("RootInfo", Context.MODE_PRIVATE).getString("MANGA-SOURCE", "").toLowerCase();
            AppHelper.setLocale(getApplicationContext(), mangaSrc);
            AppHelper.currentSourceCode = mangaSrc;
        }

        setContentView(R.layout.activity_search);
        ActionBar bar = getSupportActionBar();
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setTitle(AppHelper.getStringRes(R.string.search));

        mangaListView = findViewById(R.id.lstDetail);
        arrManga = new ArrayList<>();
        searchAdapter = new SearchAdap(this, arrManga, -1);
        mangaListView.setAdapter(searchAdapter);
        mangaListView.setLayoutManager(new LinearLayoutManager(this));
        mangaListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(this, 0));
        mangaListView.addItemDecoration(new VerticalSpaceItemDecorator(2));

        // Starts the initial load; the list stays empty until the task posts back.
        searchExecutor.execute(new SearchLoadTask(this));
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search, menu);

        MenuItem searchItem = menu.findItem(R.id.action_search);
        mSearchView = (SearchView) searchItem.getActionView();
        mSearchView.setQueryHint(AppHelper.getStringRes(R.string.hint_search_manga));
        setupSearchView();

        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // Any item id other than this one goes to the default handling; this id acts as back
        // navigation.
        if (item.getItemId() != 16908332) {
            return super.onOptionsItemSelected(item);
        }
        onBackPressed();
        return true;
    }

    public boolean onQueryTextSubmit(String query) {
        // Returns false, so SearchView applies its default submit action; filtering has already
        // happened on each change.
        return false;
    }

    /**
     * Lowercasing with an English locale gives the same case mapping on every device. For example,
     * "NIG" becomes "nig" and matches a name "Night Road", which lowercases to "night road". An
     * empty query copies the whole list.
     */
    public boolean onQueryTextChange(String newText) {
        newText = newText.toLowerCase(new Locale("en"));
        ArrayList<MangaInfo> newList = new ArrayList<>();
        if (newText.length() == 0) {
            newList.addAll(AppHelper.mangaList);
        } else {
            newText = newText.toLowerCase(new Locale("en"));
            // Iterates over a copy of AppHelper.mangaList, so a change to that shared list during
            // the loop does not disturb the iteration.
            for (MangaInfo name : new ArrayList<>(AppHelper.mangaList)) {
                // The contains check drops an entry that was already added, as judged by
                // MangaInfo.equals.
                if (name.name.toLowerCase(new Locale("en")).contains(newText) && !newList.contains(name)) {
                    newList.add(name);
                }
            }
        }
        arrManga.clear();
        arrManga.addAll(newList);
        this.searchAdapter.notifyDataSetChanged();
        return false;
    }

    protected void onResume() {
        super.onResume();
        // Rebinds the rows every time the activity returns to the foreground.
        searchAdapter.notifyDataSetChanged();
        try {
            // Any failure while applying the stored orientation is logged and ignored.
            setRequestedOrientation(AppHelper.getInstance().getScreenOrientation(this));
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * shutdown lets a running task finish but accepts no new ones; the task's liveActivity checks
     * keep it from touching the closed screen.
     */
    protected void onDestroy() {
        super.onDestroy();
        ((ExecutorService) searchExecutor).shutdown();
    }

}
