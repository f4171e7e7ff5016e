/*
 * Shows a paged list of manga by one author and fetches each further page on a single background
 * thread once the list is scrolled to its end. onCreate sets up the list and queues the first
 * request. The scroll listener queues each next request while loadingMore is false and iPage is
 * below iPageCount. Each MangaFetchTask holds the screen weakly and runs fetchMangas, which tries
 * the JSON service and otherwise scrapes one of three page layouts picked by
 * MangaItalianoSource.homeTemplate; it then posts the result to showData on the UI thread.
 * fetchMangas writes iPageCount and reads arrManga from the worker thread, so the paging counters
 * and the list are shared between the two threads.
 */
package man.appworld.it.activity;

import android.content.SharedPreferences;
import android.net.Uri;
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
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import man.appworld.AppHelper;
import man.appworld.HtmlSource;
import man.appworld.R;
import man.appworld.ShadowVerticalSpaceItemDecorator;
import man.appworld.VerticalSpaceItemDecorator;
import man.appworld.it.adapter.MangaAdap;
import man.appworld.module.MangaInfo;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import app.core.AdManager;
import app.core.MangaJsonStore;
import app.core.MangaItalianoSource;
import app.core.ChapterFetcher;

import org.jsoup.internal.StringUtil;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Lists the manga by the author held in AppHelper.lastAuthor and loads further result pages as
 * the list is scrolled to its end. Which site layout is used is chosen by
 * MangaItalianoSource.homeTemplate.
 */
public class SearchByAuthor extends AppCompatActivity {
    /**
     * Every manga shown so far. It is handed to the adapter once, and showData only appends to it
     * before notifying the adapter. Fetch tasks read it to drop titles that are already listed.
     */
    private ArrayList<MangaInfo> arrManga;
    /**
     * iPage is the last page requested and iPageCount is the page count known so far. The scroll
     * listener asks for another page only while iPageCount is greater than iPage. For example,
     * once page 1 from the JSON service returns items, iPageCount becomes 2, so reaching the
     * bottom requests page 2.
     */
    private int iPageCount = 1, iPage = 1;

    private RecyclerView mangaListView;
    private MangaAdap mangaAdapter;
    /**
     * True while a request is in flight, which keeps the scroll listener from queuing a second
     * one. Only showData clears it.
     */
    private boolean loadingMore;
    /**
     * Holds the last URL built for templates other than "0".
     */
    private String strURL = "";
    /**
     * A single thread runs the requests one at a time, in the order the scrolls queued them.
     */
    private Executor searchExecutor;

    /**
     * Each screen instance gets its own executor, which onDestroy shuts down.
     */
    public SearchByAuthor() {
        searchExecutor = Executors.newSingleThreadExecutor();
    }

    @Override
    protected void onDestroy() {
        // shutdown stops the executor from accepting new tasks, but tasks already submitted still
        // run. Such a task reaches the screen only through its weak reference.
        AdManager.detach(this);
        ((ExecutorService) searchExecutor).shutdown();
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView so that the inflated views use it.
        AppHelper.applyThemeById(this, AppHelper.getInstance().getThemeIndex(this));
        // Only on the first start of the process: the last chosen source, lowercased, sets both
        // the locale and AppHelper.currentSourceCode.
        if (AppHelper.currentSourceCode == null) {
            SharedPreferences savedPrefs = getSharedPreferences("RootInfo", MODE_PRIVATE);
            String lastSource = savedPrefs.getString("MANGA-SOURCE", "").toLowerCase();
            AppHelper.setLocale(getApplicationContext(), lastSource);
            AppHelper.currentSourceCode = lastSource;
        }
        setContentView(R.layout.author_search);
        // If the orientation cannot be set, the error is logged and the screen still opens.
        try {
            setRequestedOrientation(AppHelper.getInstance().getScreenOrientation(this));
        } catch (Throwable t) {
            t.printStackTrace();
        }
        ActionBar ab = getSupportActionBar();
        // The up arrow is handled as a back press in onOptionsItemSelected.
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle(AppHelper.getStringRes(R.string.select_author) + " " + AppHelper.lastAuthor);
        // loadingMore starts as true so that scrolling before the first page arrives cannot queue
        // page 2.
        iPageCount = iPage = 1;
        loadingMore = true;
        mangaListView = findViewById(R.id.recyclerViewManga);
        arrManga = new ArrayList();

        ToolTipRelativeLayout ttrl = findViewById(R.id.activity_main_tooltipRelativeLayout);
        mangaAdapter = new MangaAdap(SearchByAuthor.this, arrManga, -1, ttrl);
        mangaListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // canScrollVertically(1) is false only when the list cannot move further down.
                // Every scroll state change at the bottom comes here, and loadingMore is what
                // keeps repeated events from queuing duplicate requests.
                if (!recyclerView.canScrollVertically(1)) {
                    if (!loadingMore) {
                        // When iPageCount is not above iPage, no further page is expected and
                        // nothing is requested.
                        if (iPageCount <= iPage) {
                            // finished
                        } else {
                            loadingMore = true;
                            // iPage is raised before the request is sent. If the result is null,
                            // showData lowers it again so the same page can be retried.
                            iPage++;
                            SharedPreferences prefs = getSharedPreferences("MangaItalianoInfo", MODE_PRIVATE);
                            String authorQuery = AppHelper.lastAuthor;
                            // URL-encoded, spaces as '+', for the query string. Template "0" ignores this
                            // and Uri-encodes the raw name in fetchMangas.
                            authorQuery = Uri.encode(authorQuery).replace("%20", "+");
                            // The three templates send different arguments. "9" passes the base
                            // URL and the page number separately. "0" passes a format pattern plus
                            // the page number, which fetchMangas fills in. The other layouts pass
                            // one URL that is fully built here.
                            if (MangaItalianoSource.homeTemplate.equalsIgnoreCase("9")) {
                                strURL = MangaItalianoSource.authorSearchUrl + authorQuery + "&page=";
                                searchExecutor.execute(new MangaFetchTask(SearchByAuthor.this, strURL, String.valueOf(iPage)));
                            } else if (MangaItalianoSource.homeTemplate.equalsIgnoreCase("0")) {
                                String strPageUrl = "https://mangaeden.com/it/it-directory/?author=%s%s&order=%s%s&page=%s";
                                // The sort code is stored in a static field, and fetchMangas reads
                                // it on the worker thread when it fills in the "0" pattern.
                                MangaItalianoSource.sortOrder = prefs.getString("MANGA_SORT", MangaItalianoSource.listSortCodes[3]);
                                searchExecutor.execute(new MangaFetchTask(SearchByAuthor.this, strPageUrl, String.valueOf(iPage)));
                            } else {
                                String sortWay = prefs.getString("MANGA_SORT", MangaItalianoSource.sortOptions[1]);
                                // The format arguments are the encoded author, the saved sort
                                // option and the page number, in that order.
                                strURL = String.format(MangaItalianoSource.mangaWorldAuthorUrl, authorQuery, sortWay, iPage);
                                searchExecutor.execute(new MangaFetchTask(SearchByAuthor.this, strURL));
                            }
                        }
                    }
                }
            }
        });
        // Ads are attached to the list and adapter before the layout manager and decorations are
        // set.
        AdManager.attach(this, mangaListView, mangaAdapter);
        mangaListView.setLayoutManager(new LinearLayoutManager(this));
        mangaListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(this, 0));
        mangaListView.addItemDecoration(new VerticalSpaceItemDecorator(2));
        // The same request building as in the scroll listener, run here for page 1. A change to
        // one branch has to be made in both places.
        SharedPreferences prefs = getSharedPreferences("MangaItalianoInfo", MODE_PRIVATE);
        String authorQuery = AppHelper.lastAuthor;
        authorQuery = Uri.encode(authorQuery).replace("%20", "+");
        if (MangaItalianoSource.homeTemplate.equalsIgnoreCase("9")) {
            strURL = MangaItalianoSource.authorSearchUrl + authorQuery + "&page=";
            searchExecutor.execute(new MangaFetchTask(SearchByAuthor.this, strURL, String.valueOf(iPage)));
        } else if (MangaItalianoSource.homeTemplate.equalsIgnoreCase("0")) {
            String strPageUrl = "https://mangaeden.com/it/it-directory/?author=%s%s&order=%s%s&page=%s";
            MangaItalianoSource.sortOrder = prefs.getString("MANGA_SORT", MangaItalianoSource.listSortCodes[3]);
            searchExecutor.execute(new MangaFetchTask(SearchByAuthor.this, strPageUrl, String.valueOf(iPage)));
        } else {
            String sortWay = prefs.getString("MANGA_SORT", MangaItalianoSource.sortOptions[1]);
            strURL = String.format(MangaItalianoSource.mangaWorldAuthorUrl, authorQuery, sortWay, iPage);
            searchExecutor.execute(new MangaFetchTask(SearchByAuthor.this, strURL));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the basic menu for this screen.
        getMenuInflater().inflate(R.menu.basic_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The home (up) button behaves like the back key.
        if (menuItem.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Runs on the UI thread. A null list means the fetch failed, an empty list ends paging, and
     * any other list is appended.
     */
    private void showData(List<MangaInfo> arrMangaParsed) {
        if (arrMangaParsed == null) {
            // The page could not be fetched: iPage steps back so the next scroll asks for it again.
            if (iPage > 1) iPage--;
            if (getApplicationContext() != null)
                Toast.makeText(getApplicationContext(), "Failed to load manga!", Toast.LENGTH_SHORT).show();
        } else if (arrMangaParsed.isEmpty()) {
            // Setting iPageCount to iPage makes the scroll check fail, so no more pages are
            // requested.
            iPageCount = iPage; /* no more search loading */
            if (getApplicationContext() != null)
                Toast.makeText(getApplicationContext(), "No manga found!", Toast.LENGTH_SHORT).show();
        } else {
            arrManga.addAll(arrMangaParsed);
        }
        // isLoading is cleared only when no further page is expected. For example, if page 2 fails
        // while iPageCount is 3, iPage drops back to 1, which is below 3, so the flag stays set.
        if (iPage >= iPageCount)
            mangaAdapter.isLoading = false;
        mangaAdapter.notifyDataSetChanged();
        // Cleared last, after the counters are settled, so that the next scroll to the bottom can
        // queue a request.
        loadingMore = false;
    }

    /**
     * Declared static so the task holds no implicit reference to the screen, only the weak one.
     */
    private static class MangaFetchTask implements Runnable {
        private WeakReference<SearchByAuthor> authorRef;
        /**
         * Either one complete URL, or a base or pattern followed by the page number as text.
         */
        private String[] urls;

        private static void showResults(SearchByAuthor author, List<MangaInfo> arrMangaParsed) {
            author.showData(arrMangaParsed);
        }

        /**
         * With a null screen, authorRef stays null and run does nothing.
         */
        private MangaFetchTask(SearchByAuthor author, String... pUrls) {
            if (author != null) {
                authorRef = new WeakReference<>(author);
            }
            urls = pUrls;
        }

        @Override
        public void run() {
            try {
                if (authorRef != null) {
                    // The screen is read only after the fetch, so no strong reference keeps a
                    // closed screen alive meanwhile.
                    List<MangaInfo> arrMangaParsed = fetchMangas(urls);
                    // Returns null once the screen has been collected, and in that case the result
                    // is dropped.
                    SearchByAuthor author = authorRef.get();
                    if (author != null) {
                        // The result goes through runOnUiThread because the adapter and the views
                        // may only be touched on the main thread.
                        author.runOnUiThread(() -> SearchByAuthor.MangaFetchTask.showResults(author, arrMangaParsed));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Tries the JSON service first when useHomeHost is set and falls back to scraping the
         * site. Any failure is logged, and whatever was parsed up to that point is returned,
         * possibly an empty list.
         */
        private List<MangaInfo> fetchMangas(String... urls) {
            try {
                if (AppHelper.useHomeHost) {
                    // The URL parts are joined with ';' and their spaces are encoded. For example,
                    // a base URL and "2" become the base followed by ";2".
                    String pageUrl = AppHelper.urlEncodeSpaces(AppHelper.joinStrings(";", urls));
                    // The service call takes the source name, the joined URL and the screen's
                    // current iPage, with a 20000 ms timeout.
                    String strJsonBody = AppHelper.fetchUrlWithTimeout(String.format(AppHelper.HOME_VIEW_URL, "MangaItaliano", pageUrl, authorRef.get().iPage), 20000);
                    // A null or empty body, or any error thrown here, falls through to scraping
                    // the site directly.
                    if (strJsonBody != null && !strJsonBody.isEmpty()) {
                        List<MangaInfo> arrManga = MangaJsonStore.parseMangaList(strJsonBody);
                        // A page with items allows one more page, and an empty page ends paging.
                        if (arrManga.size() > 0) {
                            authorRef.get().iPageCount = authorRef.get().iPage + 1;
                        } else {
                            authorRef.get().iPageCount = authorRef.get().iPage;
                        }
                        return arrManga;
                    }
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
            List<MangaInfo> arrMangaParsed = new ArrayList<>();
            Document gridPage = null;
            try {
                // Saved favourite titles, used to mark matching entries by exact title.
                List<String> favManga = AppHelper.getInstance().getPrefsHelper().getStringList("FAVORITES");
                if (MangaItalianoSource.homeTemplate.equalsIgnoreCase("9")) {
                    // Template "9" sets iPageCount to 100 so that pages keep loading until one
                    // yields no manga. That page then pins the count to the current page.
                    authorRef.get().iPageCount = 100;
                    arrMangaParsed = ChapterFetcher.parseListingPage(urls, authorRef.get().arrManga);
                    if (arrMangaParsed.size() == 0) {
                        authorRef.get().iPageCount = authorRef.get().iPage;
                    }
                } else if (MangaItalianoSource.homeTemplate.equalsIgnoreCase("0")) {
                    // Here the raw author name is Uri-encoded, so spaces become %20 rather than
                    // '+'.
                    String authorQuery = AppHelper.lastAuthor;
                    authorQuery = Uri.encode(authorQuery);
                    // Fills the pattern with the author, an empty string, the sort code, another
                    // empty string and the page number. For example, page "2" ends the URL with
                    // page=2.
                    String strPageUrl = String.format(
                            urls[0],
                            authorQuery,
                            "",
                            MangaItalianoSource.sortOrder,
                            "",
                            urls[1]
                    );
                    HtmlSource htmlSource = new HtmlSource(strPageUrl);
                    Document document = htmlSource.getDocumentFromFetch();
                    // The largest numeric link text in the pagination block becomes iPageCount,
                    // and that value is never lowered here. For example, the links 1, 2, 3 and a
                    // next arrow give 3.
                    Element paginationHead = document.body().getElementsByClass("pagination").first();
                    if (paginationHead != null) {
                        Elements pageElement = paginationHead.getElementsByTag("a");
                        for (Element element : pageElement) {
                            String elemIntText = element.text();
                            if (StringUtil.isNumeric(elemIntText)) {
                                int iCurrentPageCount = Integer.parseInt(elemIntText);
                                if (authorRef.get().iPageCount < iCurrentPageCount) {
                                    authorRef.get().iPageCount = iCurrentPageCount;
                                }
                            }
                        }
                    }
                    // If the page has no mangaList element or no tbody, the call throws. The outer
                    // catch then returns the rows parsed so far, which is none, and showData
                    // treats that as the end of the list.
                    Element mainBody = document.getElementById("mangaList");
                    Elements mangaSoup = mainBody.getElementsByTag("tbody").first().getElementsByTag("tr");
                    for (Element manga : mangaSoup) {
                        // Each row has its own try, so one bad row, such as one whose hit count is
                        // not numeric, is skipped without losing the others.
                        try {
                            Element mangaTitleElement = manga.getElementsByTag("a").first();
                            // The row's last link is taken as its latest chapter link.
                            Element mangaChapterElement = manga.getElementsByTag("a").last();
                            Element mangaLengthElem = manga.getElementsByClass("chaptersLenList").first();
                            Element mangaViewsHits = manga.getElementsByClass("hitsList").first();
                            Element mangaDate = manga.getElementsByClass("date").first();
                            String title = mangaTitleElement.text();
                            String link = mangaTitleElement.attr("href");
                            // Relative links are made absolute by prefixing the site's host.
                            if (!link.startsWith("http:") && !link.startsWith("https:")) {
                                link = "https://mangaeden.com" + link;
                            }
                            String chapter = AppHelper.getStringRes(R.string.chapter) + ": " + mangaLengthElem.text();
                            String chapterLink = mangaChapterElement.attr("href");
                            if (!chapterLink.startsWith("http:") && !chapterLink.startsWith("https:")) {
                                chapterLink = "https://mangaeden.com" + chapterLink;
                            }
                            // The hit count is formatted with Italian grouping, so 12345 becomes
                            // "12.345 views".
                            String views = NumberFormat.getNumberInstance(Locale.ITALY).format(Long.parseLong(mangaViewsHits.text().trim())) + " views";
                            String desc = "...";
                            // A missing date element gives an empty date, and otherwise every "del
                            // " is removed.
                            String updateDate = mangaDate == null ? "" : mangaDate.text().replaceAll("del ", "").trim();
                            // A title link with the class closedManga marks the manga as
                            // completed, and any other class marks it as ongoing.
                            String status = mangaTitleElement.className().equalsIgnoreCase("closedManga") ?
                                    AppHelper.getStringRes(R.string.status_completed) :
                                    AppHelper.getStringRes(R.string.status_ongoing);
                            MangaInfo mangaInfo = new MangaInfo();
                            mangaInfo.name = title;
                            mangaInfo.link = link;
                            mangaInfo.desc = desc;
                            mangaInfo.chapter = chapter;
                            mangaInfo.chapterLink = chapterLink;
                            mangaInfo.updateDate = updateDate;
                            mangaInfo.views = views;
                            mangaInfo.status = status;
                            mangaInfo.isFavorites = favManga.contains(title);
                            // In this layout, duplicates are matched by link, both against the
                            // list already shown and against this page's results.
                            boolean isExistInMANGA = false;
                            for (MangaInfo singleManga : authorRef.get().arrManga) {
                                if (singleManga.link.contentEquals(mangaInfo.link)) {
                                    isExistInMANGA = true;
                                    break;
                                }
                            }
                            if (isExistInMANGA) {
                                continue;
                            }
                            boolean isExistInFILTERED = false;
                            for (MangaInfo singleManga : arrMangaParsed) {
                                if (singleManga.link.contentEquals(mangaInfo.link)) {
                                    isExistInFILTERED = true;
                                    break;
                                }
                            }
                            if (!isExistInFILTERED) {
                                arrMangaParsed.add(mangaInfo);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // grid listing template
                    String pageUrl = AppHelper.escapeUrlChars(urls[0]);
                    // A page without the "comics-grid" block throws, and the rest of the page is
                    // lost to the outer catch. An entry without a title link is skipped; one
                    // without a cover keeps a blank cover.
                    HtmlSource htmlSource = new HtmlSource(pageUrl);
                    gridPage = htmlSource.getDocumentFromFetch();
                    // Only the first comics-grid block on the page is read.
                    Element manga_head = gridPage.getElementsByClass("comics-grid").first();
                    Elements mangaSoup = manga_head.getElementsByClass("entry");
                    for (Element manga : mangaSoup) {
                        Element mangaTitle = manga.getElementsByClass("manga-title").first();
                        Element mangaImage = manga.getElementsByTag("img").first();
                        Element mangaGenres = manga.getElementsByClass("genres").first();
                        Element mangaType = manga.getElementsByClass("status").first();
                        Element mangaAuthor = manga.getElementsByClass("author").first();
                        Element mangaStoryline = manga.getElementsByClass("story").first();
                        if (mangaTitle == null) continue;
                        String title = AppHelper.getElementText(mangaTitle, "");
                        String link = mangaTitle.attr("href");
                        // Relative title and cover links are resolved against the site's base URL
                        // and its image host.
                        link = AppHelper.resolveUrl(MangaItalianoSource.mangaWorldBaseUrl, link);
                        String imgUrl = mangaImage == null ? "" : mangaImage.attr("src");
                        imgUrl = AppHelper.resolveUrl(MangaItalianoSource.mangaWorldCdnUrl, imgUrl);
                        String genres = AppHelper.getElementText(mangaGenres, "");
                        // Everything up to and including the first colon is removed, so "Generi:
                        // Azione, Drama" becomes "Azione, Drama".
                        genres = genres.replaceFirst("[^:]*:", "").trim();
                        String status = AppHelper.getElementText(mangaType, "");
                        String author = AppHelper.getElementText(mangaAuthor, "");
                        String description = AppHelper.getElementText(mangaStoryline, "");
                        description = description.replaceFirst("[^:]*:", "").trim();
                        // create new MangaInfo to fill it with the current manga found data.
                        MangaInfo mangaInfo = new MangaInfo();
                        mangaInfo.name = title;
                        mangaInfo.link = link;
                        mangaInfo.imgLink = imgUrl;
                        mangaInfo.genres = genres;
                        mangaInfo.status = status;
                        mangaInfo.author = author;
                        mangaInfo.desc = description;
                        mangaInfo.isFavorites = favManga.contains(title);
                        // In this layout, duplicates are matched by name, ignoring case, rather
                        // than by link.
                        boolean isExistInMANGA = false;
                        for (MangaInfo singleManga : authorRef.get().arrManga) {
                            if (singleManga.name.equalsIgnoreCase(mangaInfo.name)) {
                                isExistInMANGA = true;
                                break;
                            }
                        }
                        if (isExistInMANGA) {
                            continue;
                        }
                        boolean isExistInFILTERED = false;
                        for (MangaInfo singleManga : arrMangaParsed) {
                            if (singleManga.name.equalsIgnoreCase(mangaInfo.name)) {
                                isExistInFILTERED = true;
                                break;
                            }
                        }
                        if (isExistInFILTERED) {
                            continue;
                        }
                        arrMangaParsed.add(mangaInfo);
                    }
                    // A page with new titles lets the next one load.
                    authorRef.get().iPageCount = arrMangaParsed.isEmpty() ? authorRef.get().iPage : authorRef.get().iPage + 1;
                }
            } catch (Throwable t) {
                // For templates "9" and "0", an error returns whatever was parsed so far. An empty
                // result then ends paging in showData, while a null result is returned only for a
                // grid page that was never fetched.
                t.printStackTrace();
                // A grid page that could not be fetched is reported as null, not as the end of
                // the list.
                if (gridPage == null && !MangaItalianoSource.homeTemplate.equalsIgnoreCase("9") && !MangaItalianoSource.homeTemplate.equalsIgnoreCase("0"))
                    return null;
            }
            // Returns the new entries only, without the ones already shown, ready for showData to
            // append.
            return arrMangaParsed;
        }
    }
}
