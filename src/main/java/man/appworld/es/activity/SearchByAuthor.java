/*
 * Shows a paged list of manga by the author held in AppHelper.lastAuthor. onCreate builds a query
 * prefix ending in "&page=" and queues a PageLoader for page 1 on a single-thread executor. A
 * scroll listener queues the next page once the list reaches its bottom. Each PageLoader fetches
 * on the background thread, writes iPageCount straight onto the activity, and posts its results to
 * the UI thread. There showData appends them and clears loadingMore so the next page can be
 * requested.
 */
package man.appworld.es.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import man.appworld.AppHelper;
import man.appworld.R;
import man.appworld.ShadowVerticalSpaceItemDecorator;
import man.appworld.VerticalSpaceItemDecorator;
import man.appworld.es.adapter.MangaAdap;
import man.appworld.module.MangaInfo;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import app.core.AdManager;
import app.core.ChapterFetcher;
import app.core.MangaSpanishSource;
import app.core.MangaJsonStore;

/**
 * Author search screen. The author is read from AppHelper.lastAuthor and used in both the
 * title and the query. Result pages load one at a time on a background thread and are appended to
 * arrManga.
 */
public class SearchByAuthor extends AppCompatActivity
{
    private RecyclerView mangaListView;
    private MangaAdap mangaAdapter;
    private ArrayList<MangaInfo> arrManga;
    /**
     * iPage is the last page requested. iPageCount is how many pages are known to exist.
     * searchPage keeps it one ahead of iPage while pages return results, and sets it equal to
     * iPage once a page comes back empty. Scrolling asks for more only while iPageCount > iPage.
     */
    private int iPageCount = 1, iPage = 1;
    /**
     * Query prefix ending in "&page=". PageLoader receives it together with the page number as a
     * separate string.
     */
    private String strURL = "";
    /**
     * True from the moment a page is queued until showData runs. It stops the scroll listener from
     * queueing a second request meanwhile.
     */
    private boolean loadingMore;
    /**
     * One worker thread, so pages are fetched strictly in the order they were queued.
     */
    private Executor searchExecutor = Executors.newSingleThreadExecutor();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppHelper.applyThemeById(this, AppHelper.getInstance().getThemeIndex(this));
        
        // Initialize language/source if not set
        if(AppHelper.currentSourceCode == null){
            SharedPreferences prefs = this.getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
            String strSourceName=prefs.getString("MANGA-SOURCE", "" );
            strSourceName = strSourceName.toLowerCase();
            AppHelper.setLocale(getApplicationContext(), strSourceName);
            AppHelper.currentSourceCode = strSourceName;
        }
            
        setContentView(R.layout.fragment_search);
        try
        {
            // Any failure here is printed and ignored, leaving the default orientation.
            this.setRequestedOrientation(AppHelper.getInstance().getScreenOrientation(this));
        } catch (Throwable ignored) {
            ignored.printStackTrace();
        }
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        
        String strSearchTitle = AppHelper.getStringRes(R.string.author) + " "+ AppHelper.lastAuthor;
        actionBar.setTitle(strSearchTitle);
        // Page 1 is queued below, so loadingMore starts true to keep scrolling from requesting
        // another page first.
        iPage = 1;
        iPageCount = 1;
        loadingMore = true;
        mangaListView = findViewById(R.id.mangaList);
        arrManga = new ArrayList<>();

        ToolTipRelativeLayout toolTipRelativeLayout = findViewById(R.id.activity_main_tooltipRelativeLayout);
        mangaAdapter = new MangaAdap(SearchByAuthor.this, arrManga, -1, toolTipRelativeLayout);
        mangaListView.addOnScrollListener(new RecyclerView.OnScrollListener(){
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // canScrollVertically(1) is false at the bottom of the list. Example: page 1 came
                // back non-empty through the HTML path, so iPageCount = 2 > iPage = 1 and page 2
                // is queued. iPage is incremented before the string is built, so the loader
                // receives "2".
                if (!recyclerView.canScrollVertically(1) && !loadingMore && iPageCount > iPage)
                {
                    loadingMore = true;
                    iPage++;
                    searchExecutor.execute(new PageLoader(SearchByAuthor.this, strURL, String.valueOf(iPage)));
                }
            }
        });
        AdManager.attach(SearchByAuthor.this, mangaListView, mangaAdapter);
        mangaListView.setLayoutManager(new LinearLayoutManager(this));
        mangaListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(this, 0));
        mangaListView.addItemDecoration(new VerticalSpaceItemDecorator(2));
        // Uri.encode turns spaces into "%20", which are then replaced with "+". For example,
        // "Kentaro Miura" becomes "Kentaro+Miura".
        String strAuthorUrlFormat = Uri.encode(AppHelper.lastAuthor).replace("%20", "+");
        strURL = MangaSpanishSource.authorSearchUrl + strAuthorUrlFormat + "&page=";
        searchExecutor.execute(new PageLoader(SearchByAuthor.this, strURL, String.valueOf(iPage)));
    }

    @Override
    protected void onDestroy(){
        AdManager.detach(this);
        ((ExecutorService) searchExecutor).shutdown();
        super.onDestroy();
    }

    /**
     * Runs on the UI thread. An empty page sets iPageCount to iPage, which stops further scroll
     * loads, and shows a toast. Example: page 3 empty gives iPageCount = 3, so iPage >= iPageCount
     * and the adapter's isLoading flag is cleared. In every case the adapter is notified and
     * loadingMore is reset, allowing the next request.
     */
    private void showData(List<MangaInfo> mangaList) 
    {
        // Check if we found any new manga
        if(mangaList.isEmpty()){
            iPageCount = iPage; // No more pages
            if (getApplicationContext() != null) {
                Toast.makeText(getApplicationContext(), "No manga found!", Toast.LENGTH_SHORT).show();
            }
        }
        else
        {
            arrManga.addAll(mangaList);
        }
        
        // Check if we've reached the end of available pages
        if(iPage >= iPageCount){
            mangaAdapter.isLoading = false;
        }
        mangaAdapter.notifyDataSetChanged();
        loadingMore = false;
    }

    // /////////////////////////////////////////////////////////////////////////
    // ///////////////// <-- LOAD DATA -->/////////////////////////////
    // /////////////////////////////////////////////////////////////////////////
    private class PageLoader implements Runnable{
        private String[] urls;
        /**
         * A weak reference, so a queued task does not keep a destroyed activity alive. If a null
         * activity is passed, the reference stays null and run does nothing.
         */
        private WeakReference<SearchByAuthor> activityRef;

        private PageLoader(SearchByAuthor activity, String... urls) {
            if (activity != null) {
                this.activityRef = new WeakReference<>(activity);
            }
            this.urls = urls;
        }

        @Override
        public void run() {
            try{
                if (activityRef != null)
                {
                    // The activity is captured before the fetch. Results are posted only if it
                    // still exists at that point.
                    final SearchByAuthor activity = activityRef.get();
                    // urls holds the query prefix and the page number, e.g. {prefix, "2"}.
                    List<MangaInfo> results = searchPage(urls);
                    if (activity != null) {
                        activity.runOnUiThread(() -> {
                            showResults(activity, results);
                        });
                    }
                }
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }

        /**
         * When useHomeHost is set, the HTML endpoint is tried first: a non-empty list allows one
         * more page (iPageCount = iPage + 1) and an empty one ends paging. A failure or empty HTML
         * falls through to ChapterFetcher.
         */
        private List<MangaInfo> searchPage (String ...strings)
        {
            try
            {
                if(AppHelper.useHomeHost) {
                    // The prefix and page number are joined with ";" into a single value, e.g.
                    // "...&page=;2". Spaces are encoded, and the value is formatted into
                    // HOME_VIEW_URL with the source name and the activity's current iPage.
                    String strURL = AppHelper.joinStrings(";", strings);
                    strURL = AppHelper.urlEncodeSpaces(strURL);
                    String strHTML = AppHelper.fetchUrlWithTimeout(String.format(AppHelper.HOME_VIEW_URL, "MangaSpanish", strURL, activityRef.get().iPage), 20000);
                    if (strHTML != null && !strHTML.isEmpty()) {
                        List<MangaInfo> listManga = MangaJsonStore.parseMangaList(strHTML);
                        if (listManga.size() > 0) {
                            activityRef.get().iPageCount = activityRef.get().iPage + 1;
                        } else {
                            activityRef.get().iPageCount = activityRef.get().iPage;
                        }
                        return listManga;
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            // Fallback path. iPageCount is set to 100 so scrolling keeps requesting pages until
            // one comes back empty, at which point it drops to iPage. The parser also receives the
            // list already shown.
            activityRef.get().iPageCount = 100;
            List<MangaInfo> listManga = ChapterFetcher.parseListingPage(strings, activityRef.get().arrManga);
            if (listManga.size() == 0)
            {
                activityRef.get().iPageCount = activityRef.get().iPage;
            }
            return listManga;
        }

        /**
         * Called on the UI thread from run, so showData touches views on the right thread.
         */
        private static void showResults(SearchByAuthor searchByAuthor, List<MangaInfo> results) {
            searchByAuthor.showData(results);
        }
    }

    // /////////////////////////////////////////////////////////////////////////////////////
    // ///////////////////////////////// ACTION BAR ////////////////////////////////////////
    // /////////////////////////////////////////////////////////////////////////////////////

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {

        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.basic_menu, menu);
        return true;
    }

}
