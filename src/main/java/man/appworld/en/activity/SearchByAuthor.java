/*
 * Shows the titles by AppHelper.lastAuthor, fetching each results page on a single background
 * thread and appending it to a RecyclerView. onCreate builds a URL prefix from the encoded author
 * name and queues the first PageLoader. The scroll listener queues the next page only when the
 * list cannot scroll further, no load is outstanding and iPageCount exceeds iPage. A PageLoader
 * fetches on the executor, writes iPageCount on the activity as it learns the page total, then
 * posts its list to showData on the UI thread. showData appends the list and clears loadingMore so
 * another page may be requested.
 */
package man.appworld.en.activity;

import android.os.Bundle;
import android.view.Menu;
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
import man.appworld.R;
import man.appworld.ShadowVerticalSpaceItemDecorator;
import man.appworld.VerticalSpaceItemDecorator;
import man.appworld.en.adapter.MangaAdap;
import man.appworld.module.MangaInfo;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import app.core.AdManager;
import app.core.MangaJsonStore;
import app.core.MangaEnglishSource;
import app.core.ChapterFetcher;

import org.jsoup.internal.StringUtil;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;

/**
 * Lists titles by the author named in AppHelper.lastAuthor, loading one results page at a time
 * as the list reaches its end.
 */
public class SearchByAuthor extends AppCompatActivity {

    /**
     * Highest page number known to exist. It starts at 1, fetchManga raises it from the pager
     * links, and it is pinned to iPage when a page comes back empty, which stops further paging.
     */
    private int iPageCount = 1;
    /**
     * Number of the page most recently requested. It is incremented before that page's loader is
     * queued, so fetchManga reads the page it is working on.
     */
    private int iPage = 1;
    /**
     * Search URL ending in "&page="; the loader receives the page number as a separate second
     * argument.
     */
    private String strURL = "";
    /**
     * Backing list shared with mangaAdapter. showData appends to it, and fetchManga reads it to
     * drop titles already shown.
     */
    private ArrayList<MangaInfo> arrManga;
    private RecyclerView mangaListView;
    private MangaAdap mangaAdapter;
    /**
     * True while a page request is outstanding, from queueing until showData runs, so the scroll
     * listener queues at most one load at a time.
     */
    private boolean loadingMore;
    /**
     * One worker thread, so page loads run in the order they were queued. onDestroy casts it to
     * ExecutorService to shut it down.
     */
    private Executor searchExecutor =
            Executors.newSingleThreadExecutor();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppHelper.applyThemeById(this, AppHelper.getInstance().getThemeIndex(this));
        // When no source has been chosen yet, the stored MANGA-SOURCE preference (lowercased, or
        // empty if absent) sets both the locale and the current source code.
        if (AppHelper.currentSourceCode == null)
        {
            String strCurrentSource = getSharedPreferences("RootInfo", MODE_PRIVATE).getString("MANGA-SOURCE", "").toLowerCase();
            AppHelper.setLocale(getApplicationContext(), strCurrentSource);
            AppHelper.currentSourceCode = strCurrentSource;
        }
        setContentView(R.layout.activity_search_manga);

        // A failure to look up or request the orientation is only logged, and the screen keeps its
        // default orientation.
        try {
            int iOrientation = AppHelper.getInstance().getScreenOrientation(this);
            setRequestedOrientation(iOrientation);
        } catch (Throwable ignored)
        {
            ignored.printStackTrace();
        }

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(AppHelper.getStringRes(R.string.title_by_author) + " " + AppHelper.lastAuthor);

        iPage = 1;
        iPageCount = 1;
        // Starts true because the first page is queued at the end of onCreate, so scrolling cannot
        // queue a second request before that page returns.
        loadingMore = true;
        mangaListView = findViewById(R.id.listView);
        arrManga = new ArrayList<>();
        ToolTipRelativeLayout toolTipRelativeLayout = findViewById(R.id.activity_main_tooltipRelativeLayout);
        mangaAdapter = new MangaAdap(this, arrManga, -1, toolTipRelativeLayout);
        mangaListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // Runs when scrolling changes state; canScrollVertically(1) being false means the
                // bottom has been reached. For example, with iPage 1 and iPageCount 3, page 2 is
                // queued, and loadingMore blocks repeats until showData clears it.
                if (!recyclerView.canScrollVertically(1) &&
                        !loadingMore &&
                        iPageCount > iPage) {
                    loadingMore = true;
                    iPage++;
                    searchExecutor.execute(new PageLoader(SearchByAuthor.this, strURL, String.valueOf(iPage)));
                }
            }
        });
        AdManager.attach(this, mangaListView, mangaAdapter);
        mangaListView.setLayoutManager(new LinearLayoutManager(this));
        mangaListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(this, 0));
        mangaListView.addItemDecoration(new VerticalSpaceItemDecorator(2));

        String strLastChapter = AppHelper.lastAuthor;
        // The name is URL-encoded with spaces as '+', and the page number is passed separately. For
        // author "Foo Bar", page 2 is fetched from searchAuthorUrl + "Foo+Bar&page=" + "2".
        strLastChapter = AppHelper.urlEncodeSpaces(strLastChapter).replace("%20", "+");
        strURL = MangaEnglishSource.searchAuthorUrl + strLastChapter + "&page=";
        // The first load passes the prefix and "1".
        searchExecutor.execute(new PageLoader(this, strURL, String.valueOf(iPage)));
    }

    @Override
    protected void onDestroy() {
        // shutdown lets a loader that is already running finish but rejects any later execute
        // calls.
        AdManager.detach(this);
        ((ExecutorService) searchExecutor).shutdown();
        super.onDestroy();
    }

    /**
     * Runs on the UI thread with one page's results. An empty page pins iPageCount to iPage, which
     * ends paging, and shows a toast; otherwise the titles are appended. loadingMore is cleared
     * last, so the next scroll to the bottom may request another page.
     */
    private void showData(List<MangaInfo> arrayList)
    {
        if (arrayList.isEmpty())
        {
            iPageCount = iPage;
            if (getApplicationContext() != null) Toast.makeText(getApplicationContext(), "No manga found!", Toast.LENGTH_SHORT).show();
        } else
        {
            arrManga.addAll(arrayList);
        }
        // For example, iPage 3 with iPageCount 3 means no pages remain, so the adapter's isLoading
        // flag is set false.
        if (iPage >= iPageCount) mangaAdapter.isLoading = false;
        mangaAdapter.notifyDataSetChanged();
        loadingMore = false;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow behaves like the back button.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main_setting, menu);
        return true;
    }

    /**
     * Loads one page. urls holds the URL prefix and the page number string. The activity is held
     * only through a WeakReference.
     */
    private static class PageLoader implements Runnable {
        private String[] urls;
        private WeakReference<SearchByAuthor> activityRef;

        /**
         * A null activity leaves activityRef null, and run then does nothing.
         */
        private PageLoader(SearchByAuthor activity, String... params) {
            if (activity != null) {
                activityRef = new WeakReference<>(activity);
            }
            urls = params;
        }

        @Override
        public void run() {
            try {
                WeakReference<SearchByAuthor> ref = activityRef;
                if (ref != null) {
                    List<MangaInfo> list = fetchManga(urls);
                    // The activity is read into a local only after the fetch, so a screen closed
                    // during the fetch is not kept alive by it.
                    SearchByAuthor activity = ref.get();
                    if (activity != null) {
                        // showData changes the adapter and its views, so the call is posted to the
                        // UI thread.
                        activity.runOnUiThread(() -> SearchByAuthor.PageLoader.showResults(activity, list));
                    }
                }
            } catch (Exception e) {
                // An exception that escapes the fetch is logged, and showData is not called for
                // this page.
                e.printStackTrace();
            }
        }

        private static void showResults(SearchByAuthor activity, List list) {
            activity.showData(list);
        }

        /**
         * When AppHelper.useHomeHost is set, tries the home-host JSON feed first and returns its
         * list if the response is non-empty. Otherwise it falls back to scraping. As a side effect
         * it updates the activity's iPageCount, which showData then reads.
         */
        private List<MangaInfo> fetchManga(String... urls) {
            List<MangaInfo> mangaList = new ArrayList<>();
            try {
                if (AppHelper.useHomeHost) {
                    // The prefix and page number are joined with ";" and space-encoded into a
                    // single name argument for the feed URL.
                    String mangaName = AppHelper.urlEncodeSpaces(AppHelper.joinStrings(";", urls));
                    String rawData = AppHelper.fetchUrlWithTimeout(String.format(AppHelper.HOME_VIEW_URL, "MangaOnline", mangaName, activityRef.get().iPage), 20000);
                    if (rawData != null && !rawData.isEmpty()) {
                        List<MangaInfo> list = MangaJsonStore.parseMangaList(rawData);
                        // The feed gives no page total, so a non-empty page assumes one more
                        // exists (iPage 2 gives iPageCount 3), and an empty page ends paging.
                        if (list.size() > 0) {
                            activityRef.get().iPageCount = activityRef.get().iPage + 1;
                        } else {
                            activityRef.get().iPageCount = activityRef.get().iPage;
                        }
                        return list;
                    }
                }
            } catch (Throwable ignored) {
                // A feed failure falls through to the scraping paths below, as does an empty
                // response.
                ignored.printStackTrace();
            }

            // Favorite names, used to flag each scraped title.
            ArrayList<String> listFav = AppHelper.getInstance().getPrefsHelper().getStringList("FAVORITES");

            try {
                if (MangaEnglishSource.mangadexMode) {
                    // In this mode the page total is unknown, so iPageCount is set to 100, and
                    // paging stops only when a page yields no titles.
                    activityRef.get().iPageCount = 100;
                    mangaList = ChapterFetcher.parseListingPage(urls, activityRef.get().arrManga);
                    if (mangaList.size() == 0)
                    {
                        activityRef.get().iPageCount = activityRef.get().iPage;
                    }
                } else {
                    // The page number is appended only when iPageCount is above 1. On the first
                    // load it is still 1, so the bare prefix ending in "&page=" is requested.
                    Document docPage = (new HtmlSource(urls[0] + (activityRef.get().iPageCount > 1 ? urls[1] : ""))).getDocumentFromFetch();
                    // Numeric pager links raise iPageCount to the largest page number shown; with
                    // links 1, 2, 5 and "Next", it becomes 5.
                    Element element =  docPage.body().getElementsByClass("pager-list-left").first();
                    if (element != null) {
                        for (Element elt : element.getElementsByTag("a")) {
                            if (StringUtil.isNumeric(elt.text())) {
                                int iTemp = Integer.parseInt(elt.text());
                                if (activityRef.get().iPageCount < iTemp) activityRef.get().iPageCount = iTemp;
                            }
                        }
                    }

                    // Each li in the first line-list element is one title. Its item-title element
                    // gives the name and link, and its first img, if any, gives the cover. If no
                    // line-list exists, the error is caught below and an empty list is returned.
                    element = docPage.getElementsByClass("line-list").first();
                    for (Element elt : element.getElementsByTag("li")) {

                        Node imgElement = elt.getElementsByTag("img").first();
                        Element titleElement = elt.getElementsByAttributeValueEnding("class", "item-title").first();
                        String name = titleElement.text();
                        String link = titleElement.attr("href");
                        // Relative links and image paths are resolved against SITE_URL; a title
                        // without an img starts from an empty src.
                        link = AppHelper.resolveUrl(MangaEnglishSource.SITE_URL, link);
                        String imgLink = imgElement == null ? "" : imgElement.attr("src");
                        imgLink = AppHelper.resolveUrl(MangaEnglishSource.SITE_URL, imgLink);

                        MangaInfo mangaInfo = new MangaInfo();
                        mangaInfo.name = name;
                        mangaInfo.link = link;
                        mangaInfo.imgLink = imgLink;

                        if (listFav.contains(mangaInfo.name)) mangaInfo.isFavorites = true;
                        else mangaInfo.isFavorites = false;

                        // A title is skipped if its link matches, ignoring case, one already shown
                        // in arrManga or one already taken from this page.
                        boolean canAdd = true;
                        for (MangaInfo m : activityRef.get().arrManga) {
                            if (m.link.equalsIgnoreCase(mangaInfo.link)) {
                                canAdd = false;
                                break;
                            }
                        }

                        if (canAdd) {
                            for (MangaInfo m : mangaList) {
                                if (m.link.equalsIgnoreCase(mangaInfo.link)) {
                                    canAdd = false;
                                    break;
                                }
                            }
                        }

                        if (canAdd) mangaList.add(mangaInfo);
                    }
                }

            } catch (Throwable ignored) {
                // Any parse failure is logged, and the titles gathered so far are returned.
                ignored.printStackTrace();
            }

            return mangaList;
        }
    }
}
