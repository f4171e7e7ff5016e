/*
 * Runs a paged author search as its own screen. onCreate restores the source code and locale when
 * they are missing, applies theme and orientation, sets the action-bar title, hands the list and
 * adapter to AdManager and queues the first AuthorSearchTask on a single background thread; the
 * scroll listener queues each later page. Each task tries the home host's JSON first and falls
 * back to parsing the site's HTML, updating iPageCount on the activity from what it finds, then
 * posts the list to the UI thread, where showData appends it. In the HTML path the page limit
 * comes from the site's pager links, and the page number is added to the URL once more than one
 * page is known.
 */
package man.appworld.pt.activity;

import man.appworld.R;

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
import man.appworld.HtmlSource;
import man.appworld.ShadowVerticalSpaceItemDecorator;
import man.appworld.VerticalSpaceItemDecorator;
import man.appworld.module.MangaInfo;
import man.appworld.pt.adapter.MangaAdap;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import app.core.AdManager;
import app.core.MangaBrasilSource;
import app.core.MangaJsonStore;
import app.core.ChapterFetcher;

import org.jsoup.internal.StringUtil;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Lists titles by the author named in AppHelper.lastAuthor and pages them on scroll.
 */
public class SearchByAuthor extends AppCompatActivity {
    private RecyclerView mangaListView;
    /**
     * Each instance has its own list. onCreate starts it empty; the pages only append to it.
     */
    private ArrayList<MangaInfo> arrManga;
    private MangaAdap mangaAdapter;
    private boolean loadingMore;
    /**
     * iPage is the page last requested and iPageCount the limit; more pages are requested only
     * while iPageCount > iPage.
     */
    private int iPageCount = 1, iPage = 1;
    private String strURL = "";
    /**
     * One thread runs the tasks in the order queued, so pages load one after another.
     */
    private Executor searchExecutor = Executors.newSingleThreadExecutor();
    /**
     * Runs on the UI thread. An empty page pins the limit to the current page and shows the toast
     * even when earlier pages were listed.
     */
    private void showData(List<MangaInfo> newMangas) {
        if (newMangas.isEmpty()) {
            iPageCount = iPage;
            if(getApplicationContext() != null)
                Toast.makeText(getApplicationContext(), "No manga found!", Toast.LENGTH_SHORT).show();
        } else {
            arrManga.addAll(newMangas);
        }
        // The adapter's loading state is cleared only once the last known page has loaded, e.g.
        // iPage 2 with iPageCount 5 leaves it set.
        if (iPage >= iPageCount) mangaAdapter.isLoading = false;
        mangaAdapter.notifyDataSetChanged();
        loadingMore = false;
    }
    /**
     * Static and holding the activity only weakly, so a queued task does not keep a closed screen
     * alive.
     */
    private static class AuthorSearchTask implements Runnable {
        private WeakReference<SearchByAuthor> activityRef;
        private String[] params;
        private AuthorSearchTask(SearchByAuthor activity, String... searchParams) {
            if (activity != null) activityRef = new WeakReference<>(activity);
            params = searchParams;
        }

        /**
         * Errors in either stage are printed and swallowed; the JSON list is returned only for a
         * non-empty response, otherwise the site page is parsed, and the worst case is an empty
         * list.
         */
        private List<MangaInfo> fetchManga(String... searchParams) {
            try {
                if (AppHelper.useHomeHost) {
                    String convertedurl = AppHelper.urlEncodeSpaces(AppHelper.joinStrings(";", searchParams));
                    String url = String.format(AppHelper.HOME_VIEW_URL, "MangaBrasil", convertedurl, activityRef.get().iPage);
                    String strTemData = AppHelper.fetchUrlWithTimeout(url,20000);
                    if (strTemData != null && !strTemData.isEmpty()) {

                        List<MangaInfo> parsed = MangaJsonStore.parseMangaList(strTemData);
                        if (parsed.size() > 0) {
                            // A page with items opens one more page (iPage 2 gives 3); an empty
                            // page sets the limit to the current page.
                            activityRef.get().iPageCount = (activityRef.get().iPage + 1);
                        } else {
                            activityRef.get().iPageCount = activityRef.get().iPage;
                        }
                        return parsed;
                    }
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
            List<MangaInfo> newMangas = new ArrayList<>();
            try {
                List<String> favorites = AppHelper.getInstance().getPrefsHelper().getStringList("FAVORITES");
                List<String> blocked = AppHelper.getInstance().getPrefsHelper().getStringList("BLOCK");

                if (MangaBrasilSource.homeTemplate.equalsIgnoreCase("9")) {
                    // The limit is raised to 100 before parsing and pulled back to the current
                    // page when a listing page yields nothing.
                    activityRef.get().iPageCount = 100;
                    newMangas = ChapterFetcher.parseListingPage(searchParams, activityRef.get().arrManga);
                    if (newMangas.size() == 0) {
                        activityRef.get().iPageCount = activityRef.get().iPage;
                    }
                } else {
                    boolean isDupli = false;
                    String liUrl = searchParams[0];
                    // The page number is appended only once iPageCount is above 1. On the first
                    // load the URL is strURL alone, ending in "&page=" with no number; after a
                    // pager raised the limit to 5, page 2 fetches strURL followed by "2".
                    String searchUrl = liUrl + (activityRef.get().iPageCount > 1 ? searchParams[1] : "");
                    Element resultList, titleLink;
                    HtmlSource htmlSource = new HtmlSource(searchUrl);
                    Document doc = htmlSource.getDocumentFromFetch();
                    Element body = doc.body();

                    // Raise the page count to the highest numbered pager link
                    Element pager = body.getElementsByClass("pager-list-left").first();
                    if (pager != null) {
                        Elements pages = pager.getElementsByTag("a");
                        for (Element ele : pages) {
                            String strPage = ele.text();
                            // Only numeric link texts count, so links such as "Next" are ignored;
                            // links 1, 2, 3 raise a limit of 1 to 3, and the limit is never
                            // lowered here.
                            if (StringUtil.isNumeric(strPage)) {
                                int iVal = Integer.parseInt(strPage);
                                if (activityRef.get().iPageCount < iVal) {
                                    activityRef.get().iPageCount = iVal;
                                }
                            }
                        }
                    }
                    resultList = doc.getElementsByClass("line-list").first();
                    // Items are the li elements of the first line-list; if there is none, the
                    // throw is caught below and the page comes back empty.
                    Elements items = resultList.getElementsByTag("li");

                    for (Element item : items) {
                        Element coverImg = item.getElementsByTag("img").first();
                        titleLink = item
                                .getElementsByAttributeValueEnding("class", "item-title").first();

                        String mangaName = titleLink.text();
                        String linkUrl = titleLink.attr("href");
                        String strLink = AppHelper.resolveUrl(MangaBrasilSource.host, linkUrl);
                        String strImgLink = coverImg.attr("src");
                        // The cover is resolved against host, and no description is read in this
                        // path.
                        strImgLink = AppHelper.resolveUrl(MangaBrasilSource.host, strImgLink);
                        MangaInfo mangaInfo = new MangaInfo();
                        mangaInfo.name = mangaName;
                        mangaInfo.link = strLink;
                        mangaInfo.imgLink = strImgLink;
                        mangaInfo.isFavorites = favorites.contains(mangaName);

                        // Duplicates are checked by link, ignoring case, against the screen's list
                        // and then against this page.
                        for (MangaInfo existing : activityRef.get().arrManga)
                            if (existing.link.equalsIgnoreCase(mangaInfo.link)) {
                                isDupli = true;
                                break;
                            }

                        if (!isDupli) {
                            for (MangaInfo existing : newMangas)
                                if (existing.link.equalsIgnoreCase(mangaInfo.link)) {
                                    isDupli = true;
                                    break;
                                }

                        }

                        if (!isDupli) {
                            newMangas.add(mangaInfo);
                        }
                        // Reset for the next item, since the flag is declared outside the loop.
                        isDupli = false;
                    }
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
            return newMangas;
        }

        @Override
        public void run() {
            try {
                if (activityRef == null) return;

                // The fetch runs before the activity is looked up, so a result for a screen
                // already collected is discarded.
                List<MangaInfo> result = fetchManga(params);
                SearchByAuthor activity = activityRef.get();

                if (activity != null) {
                    activity.runOnUiThread(() -> deliverResults(activity, result));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private static void deliverResults(SearchByAuthor activity, List<MangaInfo> result) {
            activity.showData(result);
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When no source code is set, it is restored from the "MANGA-SOURCE" entry in "RootInfo",
        // lowercased (empty when missing), and passed to setLocale before being stored.
        AppHelper.applyThemeById(this, AppHelper.getInstance().getThemeIndex(this));
        if(AppHelper.currentSourceCode == null) {
            SharedPreferences settings = getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
            String tmpUserAgentOverride = settings.getString("MANGA-SOURCE","").toLowerCase();
            AppHelper.setLocale(getApplicationContext(),tmpUserAgentOverride);
            AppHelper.currentSourceCode = tmpUserAgentOverride;
        }
        setContentView(R.layout.frag_manga);
        try {
            // A failure to set the orientation is printed and ignored so the screen still opens.
            setRequestedOrientation(AppHelper.getInstance().getScreenOrientation(this));
        } catch (Throwable e) {
            e.printStackTrace();
        }
        ActionBar actionBar = this.getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        // The title joins the authors string and AppHelper.lastAuthor with one space.
        actionBar.setTitle(AppHelper.getStringRes(R.string.title_authors) + " " + AppHelper.lastAuthor);
        iPage = 1;
        iPageCount = 1;
        // Blocks scroll paging until the first result has been shown.
        loadingMore = true;

        arrManga = new ArrayList<>();
        mangaListView = findViewById(R.id.rv_manga);
        ToolTipRelativeLayout mToolTipFrameLayout = findViewById(R.id.activity_main_tooltipframelayout);
        mangaAdapter = new MangaAdap(this, arrManga, -1, mToolTipFrameLayout);
        mangaListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                if (!recyclerView.canScrollVertically(1)
                        && !loadingMore
                        && iPageCount > iPage) {
                    loadingMore = true;
                    iPage++;
                    if (MangaBrasilSource.homeTemplate.equalsIgnoreCase("9")) {
                        // Both branches queue the same task with strURL and the new page number.
                        searchExecutor.execute(new AuthorSearchTask(SearchByAuthor.this, strURL, String.valueOf(iPage)));

                    } else {
                        searchExecutor.execute(new AuthorSearchTask(SearchByAuthor.this, strURL, String.valueOf(iPage)));

                    }
                }
            }
        });
        // This is paired with AdManager.detach in onDestroy.
        AdManager.attach(SearchByAuthor.this, mangaListView, mangaAdapter);
        mangaListView.setLayoutManager(new LinearLayoutManager(this));
        mangaListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(this, 0));
        mangaListView.addItemDecoration(new VerticalSpaceItemDecorator(2));
        if (MangaBrasilSource.homeTemplate.equalsIgnoreCase("9")) {
            String searchString = Uri.encode(AppHelper.lastAuthor).replace("%20", "+");
            // Spaces encoded as %20 become "+", e.g. "John Smith" becomes "John+Smith"; the URL
            // ends in "&page=" and the page number is passed separately.
            strURL = MangaBrasilSource.ninemangaAuthorUrl + searchString + "&page=";
            searchExecutor.execute(new AuthorSearchTask(SearchByAuthor.this, strURL, String.valueOf(iPage)));

        } else {
            String searchString = Uri.encode(AppHelper.lastAuthor).replace("%20", "+");
            // The site's title list filtered by the name; the page number goes after "&page=".
            strURL = MangaBrasilSource.searchUrl + searchString + "&page=";
            searchExecutor.execute(new AuthorSearchTask(SearchByAuthor.this, strURL, String.valueOf(iPage)));

        }
    }
    @Override
    protected void onDestroy() {
        // Ads are detached before the executor is shut down; tasks already queued still run to the
        // end.
        AdManager.detach(SearchByAuthor.this);
        ((ExecutorService) searchExecutor).shutdown();
        super.onDestroy();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            // The action bar's up button behaves like the back button.
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.basic_menu, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }
}
