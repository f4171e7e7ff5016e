/*
 * Shows, page by page, the manga found for the author in AppHelper.lastAuthor. onCreate builds the
 * search URL prefix strURL and queues page 1 on a single-thread executor. Each SearchTask fetches
 * a page off the UI thread, then hands the list to showData on the UI thread, which appends it to
 * arrManga and refreshes the adapter. The scroll listener queues the next page only when the list
 * cannot scroll further down, no load is pending and iPageCount is above iPage. loadingMore is set
 * before each page is queued and cleared in showData, while SearchTask rewrites iPageCount to say
 * whether another page may follow.
 */
package man.appworld.de.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import man.appworld.AppHelper;
import man.appworld.R;
import man.appworld.ShadowVerticalSpaceItemDecorator;
import man.appworld.VerticalSpaceItemDecorator;
import man.appworld.de.adapter.MangaAdap;
import man.appworld.module.MangaInfo;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import app.core.AdManager;
import app.core.MangaJsonStore;
import app.core.ChapterFetcher;
import app.core.MangaDeutschSource;

/**
 * Lists the manga of the author named by AppHelper.lastAuthor, one result page at a time, and
 * fetches the next page when the list is scrolled to its end.
 */
public class SearchByAuthor extends AppCompatActivity {
    /**
     * Single-thread executor, so page fetches run one after another in the order queued; it is
     * shut down in onDestroy.
     */
    private Executor searchExecutor;
    private ArrayList<MangaInfo> arrManga;
    private RecyclerView mangaListView;
    /**
     * Page limit as last set by SearchTask or showData; scrolling asks for another page only while
     * this is above iPage.
     */
    private int iPageCount = 1;
    /**
     * Number of the page last requested; SearchTask reads it to build the home-host URL and to set
     * iPageCount.
     */
    private int iPage = 1;
    /**
     * Search URL up to and including '&page=', set once in onCreate and reused for every page
     * request.
     */
    private String strURL = "";
    /**
     * True from the moment a page is queued until showData runs, so the scroll listener cannot
     * queue a second page meanwhile.
     */
    private boolean loadingMore;

    private MangaAdap mangaAdapter;

    /**
     * Runs on the UI thread with one fetched page. An empty page pins iPageCount to iPage, which
     * stops further requests, and shows a toast; otherwise the items are appended to the list the
     * adapter shares. The adapter's isLoading flag is cleared once iPage has reached iPageCount,
     * e.g. iPage 3 and iPageCount 3 after an empty page.
     */
    private void showData(List<MangaInfo> result) {
        if (result.isEmpty()) {
            iPageCount = iPage;
            if (getApplicationContext() != null) {
                Toast.makeText(getApplicationContext(), "No manga found!", Toast.LENGTH_SHORT)
                        .show();
            }
        } else arrManga.addAll(result);
        if (iPage >= iPageCount) mangaAdapter.isLoading = false;
        mangaAdapter.notifyDataSetChanged();
        loadingMore = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before anything is queued, since both the scroll listener and the first request
        // below use it.
        searchExecutor = Executors.newSingleThreadExecutor();
        AppHelper.applyThemeById(this, AppHelper.getInstance().getThemeIndex(this));

        // Done only while currentSourceCode is still null. The stored source defaults to "", so
        // toLowerCase never sees null.
        if (AppHelper.currentSourceCode == null) {
            SharedPreferences shareSettings = getSharedPreferences("RootInfo", MODE_PRIVATE);
            String source = shareSettings.getString("MANGA-SOURCE", "").toLowerCase();
            AppHelper.setLocale(getApplicationContext(), source);
            AppHelper.currentSourceCode = source;
        }

        setContentView(R.layout.fragment_search);
        try {
            // A failure to set the orientation is only logged, so the screen still opens.
            setRequestedOrientation(AppHelper.getInstance().getScreenOrientation(this));
        } catch (Throwable e) {
            e.printStackTrace();
        }
        ActionBar actionBar = getSupportActionBar();
        //Set the actionBar title and the back arrow icon button.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(AppHelper.getStringRes(R.string.author) + " " + AppHelper.lastAuthor);

        iPage = 1;
        iPageCount = 1;

        // Set before page 1 is queued, so a scroll event before it arrives cannot queue page 2.
        loadingMore = true;
        mangaListView = findViewById(R.id.mangaList);
        arrManga = new ArrayList<>();

        ToolTipRelativeLayout helpLayout = findViewById(R.id.activity_main_tooltipRelativeLayout);

        // The adapter is given arrManga itself, so showData only has to append and notify.
        mangaAdapter = new MangaAdap(this, arrManga, -1, helpLayout);
        mangaListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // canScrollVertically(1) is false once the list is at its bottom. E.g. with iPage
                // 1 and iPageCount 2, page 2 is queued and iPage becomes 2.
                if (!recyclerView.canScrollVertically(1) && !loadingMore && iPageCount > iPage) {
                    loadingMore = true;
                    iPage++;
                    searchExecutor.execute(new SearchTask(SearchByAuthor.this, strURL, String.valueOf(iPage)));
                }
            }
        });

        AdManager.attach(this, mangaListView, mangaAdapter);
        mangaListView.setLayoutManager(new LinearLayoutManager(this));
        mangaListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(this, 0));
        mangaListView.addItemDecoration(new VerticalSpaceItemDecorator(2));

        // The name is URL-encoded, so spaces become '+', e.g. "Ann Lee" gives "Ann+Lee". The page
        // number is not appended here; it is passed to the task as a separate query.
        String author;
        try {
            author = URLEncoder.encode(AppHelper.lastAuthor, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Fallback used only if UTF-8 encoding throws; it replaces spaces and leaves every
            // other character as it is.
            author = AppHelper.lastAuthor.replaceAll(" ", "+");
        }
        strURL = MangaDeutschSource.authorSearchUrl + author + "&page=";
        searchExecutor.execute(new SearchTask(this, strURL, String.valueOf(iPage)));
    }


    @Override
    protected void onDestroy() {
        AdManager.detach(this);
        // shutdown accepts no new tasks but lets a queued one run; that task holds the activity
        // only weakly.
        if (searchExecutor instanceof ExecutorService) {
            ((ExecutorService) searchExecutor).shutdown();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                //Method that will be called, when the actionBar back arrow button is pressed.
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.basic_menu, menu);
        return true;
    }

    /**
     * Fetches one page on the executor thread. queries holds the URL prefix and the page number as
     * text, in that order.
     */
    private static class SearchTask implements Runnable {
        /**
         * Weak, so a pending task does not keep a destroyed activity reachable; it stays null only
         * if the task was built with a null activity, and then run does nothing.
         */
        private WeakReference<SearchByAuthor> activityRef;
        private String[] queries;

        private SearchTask(SearchByAuthor activity, String... queries) {
            if (activity != null) {
                activityRef = new WeakReference<>(activity);
            }
            this.queries = queries;
        }

        @Override
        public void run() {
            try {
                if (activityRef != null) {
                    SearchByAuthor activity = activityRef.get();
                    // The activity is read before the fetch; the result is posted back only if the
                    // activity was still reachable at that point.
                    List<MangaInfo> result = fetchResults(queries);
                    if (activity != null) {
                        // showData changes the adapter and views, so it is posted to the UI
                        // thread.
                        activity.runOnUiThread(() -> showResults(activity, result));
                    }
                }
            } catch (Exception e) {
                // Any failure during the fetch is only logged, and nothing is shown.
                e.printStackTrace();
            }
        }

        private static void showResults(SearchByAuthor activity, List<MangaInfo> result) {
            activity.showData(result);
        }

        /**
         * Fetches one page of search results.
         */
        private List<MangaInfo> fetchResults(String... args) {
            try {
                // With useHomeHost, the query parts are joined with ';', e.g. {url, "2"} gives
                // "url;2". That text and the current page fill HOME_VIEW_URL, which is fetched
                // with a 20000 ms timeout.
                if(AppHelper.useHomeHost) {
                    String params = AppHelper.urlEncodeSpaces(AppHelper.joinStrings(";", args));
                    String url = String.format(AppHelper.HOME_VIEW_URL, "MangaDeutsch", params, activityRef.get().iPage);
                    String rawData = AppHelper.fetchUrlWithTimeout(url, 20000);
                    if (rawData != null && !rawData.isEmpty()) {
                        List<MangaInfo> result = MangaJsonStore.parseMangaList(rawData);
                        // A non-empty page allows one more page, e.g. iPage 2 sets iPageCount to
                        // 3; an empty page sets it to iPage and paging stops.
                        if (result.size() > 0) {
                            activityRef.get().iPageCount = activityRef.get().iPage + 1;
                        } else {
                            activityRef.get().iPageCount = activityRef.get().iPage;
                        }
                        return result;
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            // Reached when the home host is off, its reply is null or empty, or it threw.
            // iPageCount 100 keeps paging open until the listing parser returns an empty page,
            // which sets it back to iPage.
            activityRef.get().iPageCount = 100;
            List<MangaInfo> result = ChapterFetcher.parseListingPage(args, activityRef.get().arrManga);
            if(result.size()==0) {
                activityRef.get().iPageCount = activityRef.get().iPage;
            }
            return result;
        }
    }
}
