/*
 * Lists the manga of one author page by page, appending each page to the list as the user scrolls
 * to the bottom. onCreate builds a search URL from AppHelper.lastAuthor and queues a PageLoadTask
 * for page 1 on a single-thread executor. Each task fetches a page off the UI thread, either as
 * JSON through the home host or by scraping HTML, and updates iPageCount on the activity directly.
 * It then posts the list to showData on the UI thread, which appends the results and clears
 * loadingMore. The scroll listener queues the next page only when loadingMore is false and
 * iPageCount is above iPage.
 */
package man.appworld.tr.activity;

import man.appworld.R;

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
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.core.AdManager;
import app.core.MangaSource;
import app.core.MangaJsonStore;

import man.appworld.AppHelper;
import man.appworld.HtmlSource;
import man.appworld.ShadowVerticalSpaceItemDecorator;
import man.appworld.VerticalSpaceItemDecorator;
import man.appworld.module.MangaInfo;
import man.appworld.tr.adapter.MangaAdap;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import org.jsoup.internal.StringUtil;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Shows paged search results for the author name held in AppHelper.lastAuthor, loading the
 * next page when the list is scrolled to the bottom.
 */
public class SearchByAuthor extends AppCompatActivity {

    /**
     * Number of the page most recently requested, starting at 1.
     */
    private int iPage = 1;
    /**
     * Highest page known to exist. loadPage changes it from the background thread, and showData
     * reads it on the UI thread.
     */
    private int iPageCount = 1;

    /**
     * URL prefix ending in "&Sayfa=". The page number is appended to it as the second URL part.
     */
    private String strURL = "";
    private ArrayList<MangaInfo> arrManga;
    private Executor searchExecutor = Executors.newSingleThreadExecutor();
    /**
     * Blocks overlapping page requests. It is set true in onCreate so that scrolling cannot queue
     * page 2 before page 1 has arrived.
     */
    private boolean loadingMore;
    private RecyclerView mangaListView;
    private MangaAdap mangaAdapter;

    private void showData(List<MangaInfo> itemList) {
        // An empty page marks the end by setting iPageCount to iPage, so scrolling requests
        // nothing more. A null page could not be fetched: the page number is stepped back so
        // scrolling to the bottom asks for it again.
        if (itemList == null) {
            if (iPage > 1)
                iPage--;
            if (getApplicationContext() != null) {
                Toast.makeText(getApplicationContext(), "Failed to load manga!", Toast.LENGTH_SHORT).show();
            }
        } else if (itemList.isEmpty()) {
            iPageCount = iPage;
            if (getApplicationContext() != null) {
                Toast.makeText(getApplicationContext(), "No manga found!", Toast.LENGTH_SHORT).show();
            }
        } else {
            arrManga.addAll(itemList);
        }
        // For example, iPage 3 with iPageCount 3 clears isLoading. With iPageCount 5 the flag
        // stays set, because pages 4 and 5 are still to come.
        if (iPage >= iPageCount) {
            mangaAdapter.isLoading = false;
        }
        mangaAdapter.notifyDataSetChanged();
        // Reset even after a failed page, so that the next scroll to the bottom can request that
        // page again.
        loadingMore = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppHelper.applyThemeById(this, AppHelper.getInstance().getThemeIndex(this));
        if (AppHelper.currentSourceCode == null) {
            String source = this.getSharedPreferences("RootInfo", MODE_PRIVATE)
                .getString("MANGA-SOURCE", "").toLowerCase();
            AppHelper.setLocale(getApplicationContext(), source);
            AppHelper.currentSourceCode = source;
        }
        setContentView(R.layout.manga_page);
        try {
            setRequestedOrientation(AppHelper.getInstance().getScreenOrientation(this));
        } catch (Throwable ignore) {
            ignore.printStackTrace();
        }
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(AppHelper.getStringRes(R.string.manga_from_author) + " " + AppHelper.lastAuthor);
        iPage = 1;
        iPageCount = 1;
        loadingMore = true;
        mangaListView = findViewById(R.id.list_manga);
        arrManga = new ArrayList<>();
        ToolTipRelativeLayout rootLayout = findViewById(R.id.activity_root_view);
        mangaAdapter = new MangaAdap(this, arrManga, -1, rootLayout);
        mangaListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // canScrollVertically(1) is false only when the list is at its bottom. A new page
                // is queued only if no load is running and a higher page is known to exist.
                if (!recyclerView.canScrollVertically(1)) {
                    if (!loadingMore) {
                        if (iPageCount > iPage) {
                            loadingMore = true;
                            iPage++;
                            searchExecutor.execute(
                                new PageLoadTask(
                                    SearchByAuthor.this,
                                    new String[]{ strURL, String.valueOf(iPage) }
                                )
                            );
                        }
                    }
                }
            }
        });
        AdManager.attach(this, mangaListView, mangaAdapter);
        mangaListView.setLayoutManager(new LinearLayoutManager(this));
        mangaListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(this, 0));
        mangaListView.addItemDecoration(new VerticalSpaceItemDecorator(2));

        // Any "%20" produced by urlEncodeSpaces becomes "+". The page number is then appended, so
        // page 2 is fetched from strURL followed by "2".
        final String strSearch = AppHelper.urlEncodeSpaces(AppHelper.lastAuthor).replace("%20", "+");
        strURL = MangaSource.authorSearchUrl + strSearch + "&Sayfa=";
        searchExecutor.execute(
            new PageLoadTask(
                this,
                new String[]{ strURL, String.valueOf(iPage) }
            )
        );
    }

    @Override
    protected void onDestroy() {
        // Detached before the executor is shut down. A page load that is already running still
        // finishes and may post to showData.
        AdManager.detach(this);
        ((ExecutorService) searchExecutor).shutdown();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            onBackPressed();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.manga_menu, menu);
        return true;
    }

    private static class PageLoadTask implements Runnable {

        private WeakReference<SearchByAuthor> activityRef;
        /**
         * Two parts: the URL prefix and the page number as text.
         */
        private String[] urlParts;

        /**
         * Tries the useHomeHost route first and falls back to scraping the HTML page. A page that
         * could not be fetched returns null; any later failure yields an empty or partial list,
         * and an empty one ends paging in showData.
         */
        private List<MangaInfo> loadPage(String... urlParts) {
            try {
                // Joins the URL parts with ";", encodes spaces and formats them into HOME_VIEW_URL
                // together with the current iPage. A null or empty reply, or any exception, falls
                // through to scraping the HTML.
                if (AppHelper.useHomeHost) {
                    final String baseUrl = AppHelper.joinStrings(";", urlParts);
                    final String encodedUrl = AppHelper.urlEncodeSpaces(baseUrl);
                    final String homeUrl = String.format(AppHelper.HOME_VIEW_URL, "MangaTurkish", encodedUrl, activityRef.get().iPage);
                    final String result = AppHelper.fetchUrlWithTimeout(homeUrl, 20000);
                    if (result != null && !result.isEmpty()) {
                        final List<MangaInfo> list = MangaJsonStore.parseMangaList(result);
                        // Any result from this route allows one more page. For example, iPage 3
                        // returning 20 items sets iPageCount to 4, while an empty list sets it to
                        // 3 and ends paging.
                        if (list.size() > 0) {
                            activityRef.get().iPageCount = activityRef.get().iPage + 1;
                        } else {
                            activityRef.get().iPageCount = activityRef.get().iPage;
                        }
                        return list;
                    }
                }
            } catch (Throwable ignore) {
                ignore.printStackTrace();
            }
            // The favorites list is read once per page and then matched against every entry on it.
            List<MangaInfo> arrMangaNew = new ArrayList<>();
            final List<String> mangaListFavorites = AppHelper.getInstance().getPrefsHelper().getStringList("FAVORITES");
            Element doc = null;
            try {
                String urlFull = urlParts[0] + urlParts[1];
                doc = new HtmlSource(urlFull).getDocumentFromFetch();
                // iPageCount is raised to the largest numeric pagination link. For example, links
                // "1", "2", "5" and "Next" raise it to 5 if it was lower, and non-numeric text is
                // skipped.
                Element elePage = doc.getElementsByClass("pagination").first();
                if (elePage != null) {
                    Elements elePageList = elePage.getElementsByTag("a");
                    for (Element item : elePageList) {
                        final String text = item.text();
                        if (StringUtil.isNumeric(text)) {
                            final int iVal = Integer.parseInt(text);
                            if (activityRef.get().iPageCount < iVal) {
                                activityRef.get().iPageCount = iVal;
                            }
                        }
                    }
                }
                final Elements elements = doc.getElementsByClass("thumbnail");
                for (Element item : elements) {
                    // Only span elements with the thumbnail class are treated as result entries.
                    // Other elements with that class are skipped.
                    if (!item.tagName().equalsIgnoreCase("span")) {
                        continue;
                    }
                    final Element eleIMG = item.getElementsByTag("img").first();
                    final Element eleBody = item.getElementsByClass("media-body").first();
                    // Inside media-body, the first link gives the name and href, and the last link
                    // gives the chapter. The small tag gives the genres and the last span gives
                    // the view count.
                    final Element eleName = eleBody.getElementsByTag("a").first();
                    final Element eleInfo = eleBody.getElementsByTag("small").first();
                    final Element eleViews = eleBody.getElementsByTag("span").last();
                    final Element eleChapter = eleBody.getElementsByTag("a").last();
                    final String name = eleName.ownText();
                    String link = eleName.attr("href");
                    // Relative links and image paths are made absolute by prefixing
                    // MangaSource.baseUrl.
                    if (!link.startsWith("http"))
                        link = MangaSource.baseUrl + link;
                    String imgLink = eleIMG.attr("src");
                    if (!imgLink.startsWith("http"))
                        imgLink = MangaSource.baseUrl + imgLink;
                    final String chapter = eleChapter.getElementsByTag("a").first().ownText();
                    final String genres = eleInfo.text().trim();
                    // Keeps digits only, e.g. "12,345" becomes "12345", then "12,345 views", with
                    // the grouping separator taken from the default locale. A value with no digits
                    // is kept as an empty view count.
                    String strViews = eleViews.ownText().trim().replaceAll("[^\\d]", "");
                    strViews = strViews.isEmpty() ? "" : new DecimalFormat("#,###,###").format(Long.valueOf(strViews)) + " views";
                    // Keeps what follows the last slash of the href, so "/manga/abc" becomes
                    // "abc".
                    final String note = eleName.attr("href").replaceAll(".*/", "");
                    MangaInfo manga = new MangaInfo();
                    manga.name = name;
                    manga.link = link;
                    manga.imgLink = imgLink;
                    manga.chapter = chapter;
                    manga.genres = genres;
                    manga.views = strViews;
                    manga.note = note;
                    // An entry counts as a favorite when its name matches a stored favorite
                    // exactly.
                    boolean isFavorites = mangaListFavorites.contains(name);
                    manga.isFavorites = isFavorites;
                    // Skip entries already shown or already collected from this page
                    boolean isFound = false;
                    // Duplicates are detected by comparing link text. The activity's list is read
                    // here from the background thread.
                    for (MangaInfo itemM : activityRef.get().arrManga) {
                        if (itemM.link.contentEquals(manga.link)) {
                            isFound = true;
                            break;
                        }
                    }
                    if (!isFound) {
                        for (MangaInfo item_ : arrMangaNew) {
                            if (item_.link.contentEquals(manga.link)) {
                                isFound = true;
                                break;
                            }
                        }
                        if (!isFound) {
                            arrMangaNew.add(manga);
                        }
                    }
                }
            } catch (Throwable ignore) {
                ignore.printStackTrace();
                if (doc == null)
                    return null;
            }
            return arrMangaNew;
        }

        @Override
        public void run() {
            // The page is loaded before the activity is looked up. A collected activity therefore
            // gets no UI post, and an exception is only printed.
            try {
                if (activityRef != null) {
                    final List<MangaInfo> results = loadPage(urlParts);
                    final SearchByAuthor activity = activityRef.get();
                    if (activity != null) {
                        activity.runOnUiThread(
                            () -> showResults(activity, results)
                        );
                    }
                }
            } catch (Exception ignore) {
                ignore.printStackTrace();
            }
        }

        /**
         * With a null activity, activityRef stays null and run does nothing.
         */
        private PageLoadTask(SearchByAuthor activity, String... params) {
            if (activity != null) {
                this.activityRef = new WeakReference<>(activity);
            }
            this.urlParts = params;
        }

        /**
         * Runs on the UI thread through runOnUiThread, so showData can touch the adapter.
         */
        private static void showResults(SearchByAuthor activity, List<MangaInfo> results) {
            activity.showData(results);
        }

    }

}
