/*
 * Lists manga by AppHelper.lastAuthor, one page at a time. onCreate builds the first request URL
 * for the active site template and queues an AuthorPageTask on a single-thread executor. The task
 * fetches and parses the page in the background, from a JSON endpoint when AppHelper.useHomeHost
 * is set, otherwise by scraping HTML in one of three template layouts. It posts the result to
 * showData on the UI thread. Scrolling to the bottom queues the next page while iPage < iPageCount
 * and no load is running. The task reads and writes the activity's iPage, iPageCount and arrManga.
 */
package man.appworld.fr.activity;

import man.appworld.R;

import android.content.Context;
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

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import man.appworld.AppHelper;
import man.appworld.HtmlSource;
import man.appworld.ShadowVerticalSpaceItemDecorator;
import man.appworld.VerticalSpaceItemDecorator;
import man.appworld.fr.adapter.MangaAdap;
import man.appworld.module.MangaInfo;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import app.core.AdManager;
import app.core.MangaJsonStore;
import app.core.MangaSiteScraper;
import app.core.ChapterFetcher;

import org.jsoup.internal.StringUtil;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Screen that lists manga by a given author/artist:
 * fetches the author results off the UI thread ({@link AuthorPageTask})
 * and loads further pages as the list is scrolled.
 */
public class SearchByAuthor extends AppCompatActivity {

    /**
     * iPage is the page most recently requested; iPageCount is the highest page known to exist.
     * Paging stops once iPage reaches iPageCount.
     */
    private int iPageCount = 1, iPage = 1;
    /**
     * strURL holds the request URL for the current page; mSortOrder is only set for template "4".
     */
    private String strURL = "", mSortOrder = "", mFilter = "";
    private ArrayList<MangaInfo> arrManga;
    private RecyclerView mangaListView;
    private MangaAdap mangaAdapter;
    /**
     * True from the moment a request is queued until showData runs, so a second request is not
     * queued in between.
     */
    private boolean loadingMore;
    /**
     * One worker thread, so page requests run in the order they were queued; onDestroy calls
     * shutdownNow on it.
     */
    private Executor searchExecutor = Executors.newSingleThreadExecutor();

    //show search result in manga list
    private void showData(final List<MangaInfo> searchResult) {
        // A failed fetch gives null: the page is requested again on the next scroll.
        if (searchResult == null) {
            // Rolls the page counter back so the next bottom scroll asks for the same page; e.g.
            // with iPage 2 and iPageCount 5, a failure puts iPage at 1 and the next scroll
            // requests page 2 again.
            this.iPage--;
            this.loadingMore = false;
            return;
        }
        if (searchResult.isEmpty()) {
            // An empty page marks the end: with iPageCount equal to iPage, the scroll listener
            // stops queueing requests.
            this.iPageCount = this.iPage;
            if (getApplicationContext() != null)
                Toast.makeText(getApplicationContext(), "No manga found!", Toast.LENGTH_SHORT).show();
        } else {
            this.arrManga.addAll(searchResult);
        }
        // Clears the adapter's isLoading flag only when no further page is expected.
        if (this.iPage >= this.iPageCount) {
            this.mangaAdapter.isLoading = false;
        }
        this.mangaAdapter.notifyDataSetChanged();
        // Cleared last so a new request can be queued only after this page is applied.
        this.loadingMore = false;
    }

    /** fetches the manga listed by the author off the UI thread (see {@link #showData(List)}) */
    private static class AuthorPageTask implements Runnable {
        private String[] urls;
        /**
         * Only set when a non-null activity is passed, and run checks it before doing anything.
         */
        private WeakReference<SearchByAuthor> activityRef;

        private AuthorPageTask(SearchByAuthor context, String... urls) {
            // With a null activity the reference stays null, and run then skips the fetch
            // entirely.
            if (context != null) {
                this.activityRef = new WeakReference<SearchByAuthor>(context);
            }
            this.urls = urls;
        }

        /** fetches a single page worth of results; runs off the UI thread */
        private List<MangaInfo> fetchPage(String... pageUrls) {
            try {
                // When useHomeHost is set, the JSON endpoint is tried first. A null or empty
                // response, or any throw, falls through to HTML scraping below.
                if (AppHelper.useHomeHost) {
                    // Every entry of pageUrls (the URL and the page number) is joined with ";",
                    // and spaces are encoded, to form one query parameter.
                    String encodedParams = AppHelper.urlEncodeSpaces(AppHelper.joinStrings(";", pageUrls));
                    String authorUrl = String.format(AppHelper.HOME_VIEW_URL, "MangaFrench", encodedParams, this.activityRef.get().iPage);
                    // 20000 is passed as the fetch timeout.
                    String response = AppHelper.fetchUrlWithTimeout(authorUrl, 20000);
                    if (response != null && !response.isEmpty()) {
                        List<MangaInfo> results = MangaJsonStore.parseMangaList(response);
                        // A non-empty page allows exactly one more page: with iPage 3 and 10
                        // results, iPageCount becomes 4, so the next bottom scroll requests page
                        // 4; an empty page stops paging.
                        if (results.size() > 0) {
                            this.activityRef.get().iPageCount = this.activityRef.get().iPage + 1;
                        } else {
                            this.activityRef.get().iPageCount = this.activityRef.get().iPage;
                        }
                        return results;
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            // Stays empty if nothing is found, and showData treats an empty list as the end of
            // results. A throw while scraping before anything was collected returns null instead.
            List<MangaInfo> arrManga = new ArrayList<>();
            try {
                List<String> favoriteList = AppHelper.getInstance().getPrefsHelper().getStringList("FAVORITES");
                List<String> blockList = AppHelper.getInstance().getPrefsHelper().getStringList("BLOCK");
                // Template "9" uses ChapterFetcher.parseListingPage; template "4" and every other
                // value are scraped here with different selectors.
                if (MangaSiteScraper.homeTemplate.equalsIgnoreCase("9")) {
                    // No page count is read from the page, so 100 serves as the upper bound until
                    // an empty page sets iPageCount to the current page.
                    this.activityRef.get().iPageCount = 100;
                    // The activity's current list is passed along with both request strings.
                    arrManga = ChapterFetcher.parseListingPage(pageUrls, this.activityRef.get().arrManga);
                    if (arrManga.size() == 0) {
                        this.activityRef.get().iPageCount = this.activityRef.get().iPage;
                    }
                    return arrManga;
                } else if (MangaSiteScraper.homeTemplate.equalsIgnoreCase("4")) {
                    final String docUrl = pageUrls[0];
                    final HtmlSource source = new HtmlSource(docUrl);
                    Element doc = source.getDocumentFromFetch();

                    // If the fetched page lacks the result markup, it is fetched again with
                    // getDocumentForScript, keyed on the same class name.
                    if (doc.getElementsByAttributeValueContaining("class", "c-tabs-item__content").size() == 0) {
                        doc = new HtmlSource(docUrl).getDocumentForScript("c-tabs-item__content");
                    }

                    // Page links whose text is numeric can only raise iPageCount, never lower it;
                    // e.g. links "1 2 7" with iPageCount 1 give 7.
                    Element navDiv = doc.getElementsByClass("wp-pagenavi").first();
                    if (navDiv != null) {
                        Elements pageNos = navDiv.getElementsByTag("a");
                        for (Element page : pageNos) {
                            String pageNo = page.text().trim();
                            if (StringUtil.isNumeric(pageNo)) {
                                int pNo = Integer.parseInt(pageNo);
                                if (this.activityRef.get().iPageCount < pNo) {
                                    this.activityRef.get().iPageCount = pNo;
                                }
                            }
                        }
                    }
                    // Each result card gives one entry; author, genre and status read the inner
                    // summary-content element, and a missing one gives empty text.
                    for (Element mList : doc.getElementsByClass("c-tabs-item__content")) {
                        Element thumbnail = mList.getElementsByTag("img").first();
                        Element mangaTitle = mList.getElementsByTag("a").first();
                        Element author = mList.getElementsByClass("post-content_item mg_author").first();
                        if (author != null) {
                            author = author.getElementsByClass("summary-content").first();
                        }
                        Element genre = mList.getElementsByClass("post-content_item mg_genres").first();
                        if (genre != null) {
                            genre = genre.getElementsByClass("summary-content").first();
                        }
                        Element status = mList.getElementsByClass("post-content_item mg_status").first();
                        if (status != null) {
                            status = status.getElementsByClass("summary-content").first();
                        }
                        Element rating = mList.getElementsByClass("score font-meta total_votes").first();

                        Element chapter = mList.getElementsByClass("font-meta chapter").first();
                        Element relDate = mList.getElementsByClass("meta-item post-on").first();

                        // Title and link both come from the first anchor in the card; the link is
                        // resolved against scantradRootUrl.
                        String title = AppHelper.getElementAttr(mangaTitle, "title");
                        String murl = AppHelper.getElementAttr(mangaTitle, "href");
                        String url = AppHelper.resolveUrl(MangaSiteScraper.scantradRootUrl, murl);
                        // data-src is preferred and src is the fallback when data-src is empty.
                        String imageUrl = AppHelper.getElementAttr(thumbnail, "data-src");
                        if (imageUrl.isEmpty()) {
                            imageUrl = AppHelper.getElementAttr(thumbnail, "src");
                        }
                        imageUrl = AppHelper.resolveUrl(MangaSiteScraper.scantradRootUrl, imageUrl);

                        String authorText = AppHelper.getElementText(author, "");
                        String genreText = AppHelper.getElementText(genre, "");
                        String statusText = AppHelper.getElementText(status, "");
                        // The site score is shown out of 5, e.g. "4.2" becomes "4.2/5"; a missing
                        // score gives "/5".
                        String ratingText = AppHelper.getElementText(rating, "") + "/5";
                        String chapterText = AppHelper.getElementText(chapter, "");
                        String dateText = AppHelper.getElementText(relDate, "");
                        // Keeps only the text before the first space, e.g. "3 days ago" becomes
                        // "3".
                        dateText = dateText.replaceAll(" .*", "");

                        // Blocked titles are matched by exact title text, before favorite status
                        // is checked.
                        if (blockList.contains(title))
                            continue;
                        // When adult content is off, a card is skipped if its genre text contains
                        // any term in MangaSiteScraper.adultGenres.
                        if (!AppHelper.getInstance().isAdultContentEnabled(AppHelper.getInstance().getCurrentActivity())) {
                            boolean isAdult = false;
                            for (String term : MangaSiteScraper.adultGenres) {
                                if (genreText.contains(term)) {
                                    isAdult = true;
                                    break;
                                }
                            }
                            if (isAdult)
                                continue;
                        }

                        MangaInfo info = new MangaInfo();
                        info.name = title.trim();
                        info.link = url;
                        info.imgLink = imageUrl;
                        info.author = authorText;
                        info.genres = genreText;
                        info.status = statusText;
                        info.rate = ratingText;
                        info.chapter = chapterText;
                        info.updateDate = dateText;
                        // Favorites are matched by exact title text, before the trim applied to
                        // name.
                        info.isFavorites = favoriteList.contains(title);

                        // Duplicates are detected by link, first against entries already shown,
                        // then against this page's entries; only the first card with a given link
                        // is kept.
                        boolean dupManga = false;
                        for (MangaInfo existing : this.activityRef.get().arrManga) {
                            if (existing.link.contentEquals(info.link)) {
                                dupManga = true;
                                break;
                            }
                        }
                        if (!dupManga) {
                            for (MangaInfo existing : arrManga) {
                                if (existing.link.contentEquals(info.link)) {
                                    dupManga = true;
                                    break;
                                }
                            }
                            if (!dupManga)
                                arrManga.add(info);
                        }
                    }
                } else {
                    final String docUrl = pageUrls[0];
                    final HtmlSource source = new HtmlSource(docUrl);
                    Element doc = source.getDocumentFromFetch();

                    // Same refetch fallback as the branch above, keyed on the title class used by
                    // this layout.
                    if (doc.getElementsByAttributeValueContaining("class", "div-manga_cover-title").size() == 0) {
                        doc = new HtmlSource(docUrl).getDocumentForScript("div-manga_cover-title");
                    }

                    // This layout gives the last page in the paginator's data-max_limit attribute;
                    // like above, it can only raise iPageCount.
                    Element navDiv = doc.getElementsByClass("paginator").first();
                    if (navDiv != null) {
                        String maxPage = AppHelper.getElementAttr(navDiv, "data-max_limit");
                        if (StringUtil.isNumeric(maxPage)) {
                            int pNo = Integer.parseInt(maxPage);
                            if (this.activityRef.get().iPageCount < pNo) {
                                this.activityRef.get().iPageCount = pNo;
                            }
                        }
                    }

                    // This layout has no author, status or date fields and no adult-genre check;
                    // links and images resolve against mainReferer.
                    for (Element mList : doc.getElementsByClass("div-manga")) {
                        Element thumbnail = mList.getElementsByTag("img").first();
                        Element mangaTitle = mList.getElementsByTag("a").first();
                        Element chapter = mList.getElementsByClass("div-manga_cover-title").first();
                        Element rating = mList.getElementById("avg_rate");
                        Element genre = mList.getElementsByClass("component-manga-categories").first();
                        Element novels = mList.getElementById("component-countviews");
                        Element description = mList.getElementsByClass("div-manga_datas-synopsis").first();

                        // The title is the text of the div-manga_cover-title element.
                        String title = AppHelper.getElementText(chapter, "");
                        String murl = AppHelper.getElementAttr(mangaTitle, "href");
                        String url = AppHelper.resolveUrl(MangaSiteScraper.mainReferer, murl);
                        String imageUrl = AppHelper.getElementAttr(thumbnail, "data-src");
                        if (imageUrl.isEmpty()) {
                            imageUrl = AppHelper.getElementAttr(thumbnail, "src");
                        }
                        imageUrl = AppHelper.resolveUrl(MangaSiteScraper.mainReferer, imageUrl);

                        String genreText = AppHelper.getElementText(genre, "");
                        // This site's score is shown out of 10, e.g. "8" becomes "8/10".
                        String ratingText = AppHelper.getElementText(rating, "") + "/10";
                        String novelCount = AppHelper.getElementText(novels, "");
                        String synopsis = AppHelper.getElementText(description, "");

                        // Blocked titles are skipped here too, by exact title text.
                        if (blockList.contains(title))
                            continue;

                        MangaInfo info = new MangaInfo();
                        info.name = title.trim();
                        info.link = url;
                        info.imgLink = imageUrl;
                        info.genres = genreText;
                        info.rate = ratingText;
                        info.views = novelCount;
                        info.desc = synopsis;
                        info.isFavorites = favoriteList.contains(title);

                        // Same link-based duplicate check as the branch above.
                        boolean dupManga = false;
                        for (MangaInfo existing : this.activityRef.get().arrManga) {
                            if (existing.link.contentEquals(info.link)) {
                                dupManga = true;
                                break;
                            }
                        }
                        if (!dupManga) {
                            for (MangaInfo existing : arrManga) {
                                if (existing.link.contentEquals(info.link)) {
                                    dupManga = true;
                                    break;
                                }
                            }
                            if (!dupManga)
                                arrManga.add(info);
                        }
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
                // null makes showData retry the same page; if some entries were already parsed
                // before the throw, those are returned as the page instead.
                if (arrManga.isEmpty()) {
                    return null;
                }
            }
            return arrManga;
        }

        @Override
        public void run() {
            try {
                // The fetch runs on the executor thread; only showData is posted to the UI thread.
                if (this.activityRef != null) {
                    // The activity is read once after the fetch. Results are posted only if it
                    // is still reachable at that point.
                    final List<MangaInfo> searchResult = fetchPage(this.urls);
                    SearchByAuthor context = this.activityRef.get();
                    if (context != null) {
                        context.runOnUiThread(() -> SearchByAuthor.AuthorPageTask.this.showData(context, searchResult));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Static so it reaches the activity only through the argument the task resolved from its
         * weak reference.
         */
        private static void showData(final SearchByAuthor ctx, final List<MangaInfo> authered) {
            ctx.showData(authered);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView so the inflated layout uses it.
        AppHelper.applyThemeById(this, AppHelper.getInstance().getThemeIndex(this));

        // Only the first screen that finds currentSourceCode unset applies the locale from the
        // saved source.
        if (AppHelper.currentSourceCode == null) {
            String mangaSource = getSharedPreferences("RootInfo", Context.MODE_PRIVATE).getString("MANGA-SOURCE", "").toLowerCase();
            AppHelper.setLocale(getApplicationContext(), mangaSource);
            AppHelper.currentSourceCode = mangaSource;
        }

        setContentView(R.layout.search_by_author);

        try {
            setRequestedOrientation(AppHelper.getInstance().getScreenOrientation(this));
        } catch (Throwable e) {
            e.printStackTrace();
        }

        //use Toolbar
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        // The title shows AppHelper.lastAuthor, which the request URLs below also use as the
        // author term.
        ab.setTitle(AppHelper.getStringRes(R.string.title_author_archive) + ' ' + AppHelper.lastAuthor);
        // Every visit starts from page 1 with one page assumed; the fetch raises iPageCount when
        // more pages exist.
        this.iPage = this.iPageCount = 1;
        // Set before the first request is queued so a scroll during the initial load starts no
        // second request.
        this.loadingMore = true;
        this.mangaListView = findViewById(R.id.mangaListView);

        this.arrManga = new ArrayList<>();
        ToolTipRelativeLayout mRelativeLayout = findViewById(R.id.activity_main_tooltipRelativeLayout);

        this.mangaAdapter = new MangaAdap(SearchByAuthor.this, this.arrManga, -1, mRelativeLayout); //adapter that show manga item

        // load the next page once the list is scrolled to the bottom
        this.mangaListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // canScrollVertically(1) is false once the list is at its bottom edge, which is
                // when the next page is wanted.
                if (!recyclerView.canScrollVertically(1)) {
                    // E.g. with iPage 1 and iPageCount 3 this queues page 2; once iPage reaches
                    // iPageCount nothing is queued.
                    if (!SearchByAuthor.this.loadingMore && SearchByAuthor.this.iPageCount > SearchByAuthor.this.iPage) {
                        SearchByAuthor.this.loadingMore = true;
                        SearchByAuthor.this.iPage++;
                        // For template "9", strURL is not rebuilt; it keeps the "&page=" URL from
                        // onCreate, and only the page number sent beside it changes.
                        if (!MangaSiteScraper.homeTemplate.equalsIgnoreCase("9")) {
                            if (MangaSiteScraper.homeTemplate.equalsIgnoreCase("4")) {
                                SearchByAuthor.this.strURL = String.format(Locale.getDefault(), MangaSiteScraper.scantradSearchFormat, SearchByAuthor.this.iPage, AppHelper.escapeUrlChars(AppHelper.lastTitle), AppHelper.lastMangaId, AppHelper.urlEncodeSpaces(AppHelper.lastAuthor), AppHelper.lastChapterId, SearchByAuthor.this.mSortOrder);
                            } else {
                                SearchByAuthor.this.strURL = String.format(Locale.getDefault(), MangaSiteScraper.bentomangaArtistFormat, AppHelper.lastAuthor, SearchByAuthor.this.iPage);
                            }
                        }
                        // The task receives {url, page}. The HTML paths read only the first
                        // element, while the useHomeHost path joins both with ";".
                        searchExecutor.execute(new SearchByAuthor.AuthorPageTask(SearchByAuthor.this, new String[]{SearchByAuthor.this.strURL, String.valueOf(SearchByAuthor.this.iPage)}));
                    }
                }
            }
        });
        // Hooks the ad manager to this list and adapter; onDestroy detaches it.
        AdManager.attach(this, this.mangaListView, this.mangaAdapter);
        this.mangaListView.setLayoutManager(new LinearLayoutManager(this));
        this.mangaListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(this, 0));
        this.mangaListView.addItemDecoration(new VerticalSpaceItemDecorator(2));

        // Holds the stored sort order used by template "4".
        SharedPreferences prefs = getSharedPreferences("MangaFrenchInfo", Context.MODE_PRIVATE);
        if (MangaSiteScraper.homeTemplate.equalsIgnoreCase("9")) {
            // The author term is URL-encoded for the query string.
            final String QRY_TERM = AppHelper.urlEncodeSpaces(AppHelper.lastAuthor);
            // The URL ends with "&page=" and no number; the page number is sent as the second
            // request string.
            SearchByAuthor.this.strURL = MangaSiteScraper.ninemangaAuthorSearchUrl + QRY_TERM + "&page=";
        } else if (MangaSiteScraper.homeTemplate.equalsIgnoreCase("4")) {
            // Default sort order is scantradSortOrders[3]. A stored value not in
            // scantradSortOrders (case-insensitive) is replaced by that default, which is also
            // written back so later visits read a valid value.
            this.mSortOrder = prefs.getString("MANGA_SORT", MangaSiteScraper.scantradSortOrders[3]);
            if (!AppHelper.arrayContainsIgnoreCase(MangaSiteScraper.scantradSortOrders, this.mSortOrder)) {
                this.mSortOrder = MangaSiteScraper.scantradSortOrders[3];
                prefs.edit().putString("MANGA_SORT", MangaSiteScraper.scantradSortOrders[3]).apply();
            }
            this.strURL = String.format(Locale.getDefault(), MangaSiteScraper.scantradSearchFormat, SearchByAuthor.this.iPage, AppHelper.escapeUrlChars(AppHelper.lastTitle), AppHelper.lastMangaId, AppHelper.urlEncodeSpaces(AppHelper.lastAuthor), AppHelper.lastChapterId, this.mSortOrder);
        } else {
            this.strURL = String.format(Locale.getDefault(), MangaSiteScraper.bentomangaArtistFormat, AppHelper.lastAuthor, this.iPage);
        }
        // First page request; further pages are queued by the scroll listener.
        searchExecutor.execute(new SearchByAuthor.AuthorPageTask(SearchByAuthor.this, new String[]{SearchByAuthor.this.strURL, String.valueOf(SearchByAuthor.this.iPage)}));
    }

    /**
     * shutdownNow interrupts a fetch in progress, and run posts results only if the activity is
     * still reachable afterwards.
     */
    @Override
    protected void onDestroy() {
        AdManager.detach(this);
        ((ExecutorService) searchExecutor).shutdownNow();
        super.onDestroy();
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
    public boolean onCreateOptionsMenu(Menu menu) {
        //create options menu in action bar
        getMenuInflater().inflate(R.menu.author_menu, menu);
        // The menu comes from author_menu; only the home button is handled in
        // onOptionsItemSelected.
        return true;
    }

}
