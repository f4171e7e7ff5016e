/*
 * Shows a paged list of mangas that match an author name. onCreate builds the search URL from
 * AppHelper.lastAuthor and submits a ResultLoader for page 1 to a single-thread executor. Each
 * loader fetches one page off the UI thread and posts the list to showData, which appends it to
 * arrManga and refreshes the adapter. iPage, iPageCount and loadingMore are shared by the scroll
 * listener, the loader and showData, and fetchMangas writes iPageCount from the worker thread.
 * Because the executor has one thread, page requests run one at a time in the order they were
 * submitted.
 */
package man.appworld.vi.activity;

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
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.core.MangaVietSource;
import app.core.AdManager;
import app.core.MangaJsonStore;
import man.appworld.AppHelper;
import man.appworld.HtmlSource;
import man.appworld.ShadowVerticalSpaceItemDecorator;
import man.appworld.VerticalSpaceItemDecorator;
import man.appworld.module.MangaInfo;
import man.appworld.vi.adapter.MangaAdap;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import org.jsoup.internal.StringUtil;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Lists mangas by the author in AppHelper.lastAuthor, loading one page at a time as the user
 * reaches the bottom of the list.
 */
public class SearchByAuthor extends AppCompatActivity {

    private RecyclerView mangaListView;
    private MangaAdap mangaAdapter;
    private ArrayList<MangaInfo> arrManga;
    /**
     * Set to true in onCreate and before each page request, and cleared only by showData, so the
     * scroll listener cannot queue a second page while one is still pending.
     */
    private boolean loadingMore;
    /**
     * Highest page believed to exist. The JSON path sets it to iPage + 1 after a non-empty page.
     * The HTML path raises it from the paging links. An empty page lowers it to iPage.
     */
    private int iPageCount = 1;
    /**
     * Last page requested. The scroll listener increments it before a request, and showData steps
     * it back when a fetch fails.
     */
    private int iPage = 1;
    /**
     * Author search URL without the page number. fetchMangas appends the page number to it.
     */
    private String strURL = "";
    /**
     * A single worker, so fetches never overlap. It is shut down in onDestroy.
     */
    private Executor searchExecutor = Executors.newSingleThreadExecutor();

    /**
     * Runs on the UI thread. An empty page sets iPageCount to iPage, which stops the scroll
     * listener from asking for further pages. A null page could not be fetched: the page number
     * is stepped back so scrolling to the bottom asks for it again.
     */
    private void showData(List<MangaInfo> result) {

        if (result == null) {
            if (iPage > 1)
                iPage--;
            if (getApplicationContext() != null) {
                Toast.makeText(getApplicationContext(), "Failed to load manga!", Toast.LENGTH_SHORT).show();
            }
        } else if (result.isEmpty()) {
            iPageCount = iPage;
            if (getApplicationContext() != null) {
                Toast.makeText(getApplicationContext(), "No manga found!", Toast.LENGTH_SHORT).show();
            }
        } else {

            arrManga.addAll(result);

        }
        // Once no further page is known, the adapter's loading flag is cleared. For example, a
        // non-empty JSON page 1 sets iPageCount to 2, so the flag stays set. An empty page 2 then
        // sets iPageCount to 2 and clears it.
        if (iPage >= iPageCount) {
            mangaAdapter.isLoading = false;
        }
        mangaAdapter.notifyDataSetChanged();
        // Cleared last, so the scroll listener can ask for another page only after the new rows
        // have been notified.
        loadingMore = false;
    }

    /**
     * Holds the activity only weakly, so a queued or running fetch does not keep a destroyed
     * activity reachable. urls holds the search URL and the page number as text.
     */
    private static class ResultLoader implements Runnable {

        private WeakReference<SearchByAuthor> activityRef;
        private String[] urls;

        private ResultLoader(SearchByAuthor activity, String... params) {
            // activityRef stays null when no activity is given, and run then does nothing.
            if (activity != null) activityRef = new WeakReference<>(activity);
            this.urls = params;
        }

        /**
         * params are the search URL and the page number. The JSON endpoint is tried first. An
         * empty or null response, or any exception, falls through to scraping the HTML page. A
         * page that could not be fetched gives null.
         */
        private List<MangaInfo> fetchMangas(String... params) {

            try {
                if (AppHelper.useHomeHost) {
                    // The params are joined with ";" and their spaces are encoded to form the
                    // query. The page number placed in the URL comes from the activity's iPage,
                    // not from params[1].
                    String requestUrls = AppHelper.urlEncodeSpaces(AppHelper.joinStrings(";", params));
                    String response = AppHelper.fetchUrlWithTimeout(
                            String.format(AppHelper.HOME_VIEW_URL, "MangaViet", requestUrls, activityRef.get().iPage),
                            20000);
                    if (response != null && !response.isEmpty()) {
                        List<MangaInfo> arr = MangaJsonStore.parseMangaList(response);
                        // A non-empty list means one more page may exist. An empty list marks the
                        // current page as the last one.
                        if (arr.size() > 0) {
                            activityRef.get().iPageCount = activityRef.get().iPage + 1;
                        } else {
                            activityRef.get().iPageCount = activityRef.get().iPage;
                        }
                        return arr;
                    }
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
            }

            List<MangaInfo> arr = new ArrayList<>();
            // Favorites are matched by manga title, not by link.
            List<String> listFavorite = AppHelper.getInstance().getPrefsHelper().getStringList("FAVORITES");
            Document content = null;
            try {

                // The page number text is appended directly, so strURL must end where a page
                // number belongs, e.g. "...author=Ab+Cd&page=" followed by "2".
                String rawUrl = params[0] + params[1];
                String url = AppHelper.extractBaseUrl(rawUrl, MangaVietSource.baseUrl);
                HtmlSource newSource = new HtmlSource(rawUrl, url);
                content = newSource.getDocumentFromFetch();

                // get Page Total
                Element elePageTotal = content.body().getElementsByClass("paging-new").first();
                if (elePageTotal != null) {
                    // iPageCount only ever grows here. Each numeric link above the current count
                    // raises it, and non-numeric links are skipped. For example, links "1", "2",
                    // "3", ">" give 3.
                    Iterator<Element> iterator = elePageTotal.getElementsByTag("a").iterator();
                    while (iterator.hasNext()) {
                        String itemPage = iterator.next().text();
                        if (StringUtil.isNumeric(itemPage)) {
                            int tmpPage = Integer.parseInt(itemPage);
                            if (activityRef.get().iPageCount < tmpPage) {
                                activityRef.get().iPageCount = tmpPage;
                            }
                        }
                    }
                }

                // If there is no "list" element, first() is null and the outer catch returns the
                // still-empty list. showData then treats that as no results and stops paging. The
                // first child is dropped, and only "p" children are read as entries.
                ArrayList<Element> mangaList = content.getElementsByClass("list").first().children();

                mangaList.remove(0);

                for (Element mangaE : mangaList) {
                    if (!mangaE.tagName().toLowerCase().equals("p")) {
                        continue;
                    }
                    try {
                    // The first span's data-tiptip attribute names the tooltip element by id. The
                    // image and description come from that tooltip. The title and link come from
                    // the span's anchor. The second and third spans give the time and view texts.
                    Element elemantTip = content.getElementById(mangaE.getElementsByTag("span").first().attr("data-tiptip"));
                    Element elemantImg = elemantTip.getElementsByTag("img").first();
                    Element elemantInfo = mangaE.getElementsByTag("span").first().getElementsByTag("a").first();
                    Element elemantDesc = elemantTip.getElementsByTag("div").last();
                    Element elemantTrend = mangaE.getElementsByTag("span").get(1);
                    Element elemantView = mangaE.getElementsByTag("span").get(2);

                    String manga_title = elemantInfo.text();
                    String manga_url = MangaVietSource.baseUrl + elemantInfo.attr("href");
                    String manga_desc = elemantDesc.text();
                    String manga_time = AppHelper.getStringRes(R.string.last_time) + ": " + elemantTrend.text();
                    String manga_avatar = elemantImg.attr("src");
                    // Dots become commas, e.g. "1.234" gives "1,234 views".
                    String manga_view = elemantView.text().replace(".", ",") + " views";
                    String manga_id = elemantImg.id().replaceAll("tiptip-content-", "");

                    MangaInfo manga = new MangaInfo();
                    manga.name = manga_title;
                    manga.link = manga_url;
                    manga.desc = manga_desc;
                    manga.chapter = manga_time;
                    manga.imgLink = manga_avatar;
                    manga.views = manga_view;
                    manga.mangaId = manga_id;
                    manga.isFavorites = listFavorite.contains(manga_title);

                    // skip mangas already shown or already collected on this page
                    boolean bExist = false;
                    for (MangaInfo item : activityRef.get().arrManga) {
                        // Links are compared by content. If every entry on a page is already
                        // shown, the page returns empty, and showData then stops further paging.
                        if (item.link.contentEquals(manga.link)) {
                            bExist = true;
                            break;
                        }
                    }
                    if (!bExist) {

                        for (MangaInfo item : arr) {
                            if (item.link.contentEquals(manga.link)) {
                                bExist = true;
                                break;
                            }
                        }

                        if (!bExist) {
                            arr.add(manga);
                        }
                    }
                    } catch (Throwable ex) {
                        // An entry missing a part is skipped; the rest of the page is kept.
                        ex.printStackTrace();
                    }
                }

            } catch (Throwable ex) {
                ex.printStackTrace();
                // null is returned only when the document was never obtained. A failure after
                // parsing returns whatever was collected, which may be empty.
                if (content == null)
                    return null;
            }

            return arr;
        }

        @Override
        public void run() {
            try {
                // The activity is read once after the fetch. Results are posted only if it is
                // still reachable at that point.
                if (activityRef != null) {
                    List<MangaInfo> mangaList = fetchMangas(urls);
                    SearchByAuthor activity = activityRef.get();
                    if (activity != null) {
                        activity.runOnUiThread(() -> showResults(activity, mangaList));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private static void showResults(SearchByAuthor activity, List<MangaInfo> list) {
            activity.showData(list);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme is applied before setContentView so the inflated views use it.
        AppHelper.applyThemeById(this, AppHelper.getInstance().getThemeIndex(this));

        // The source name is read and the locale set only once per process. Later creations reuse
        // currentSourceCode.
        if (AppHelper.currentSourceCode == null) {
            SharedPreferences prfs = getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
            String siteName = prfs.getString("MANGA-SOURCE", "").toLowerCase();
            AppHelper.setLocale(getApplicationContext(), siteName);
            AppHelper.currentSourceCode = siteName;
        }


        setContentView(R.layout.activity_search_by_author);

        try {
            // A failure to set the orientation is only logged, and the screen still opens.
            setRequestedOrientation(AppHelper.getInstance().getScreenOrientation(this));
        } catch (Throwable ex) {
            ex.printStackTrace();
        }


        ActionBar supportActionBar = getSupportActionBar();
        supportActionBar.setDisplayHomeAsUpEnabled(true);
        supportActionBar.setTitle(AppHelper.getStringRes(R.string.wishlist_search_by_author) + " " + AppHelper.lastAuthor);

        iPage = 1;
        iPageCount = 1;
        // Stays true until page 1 reaches showData, which keeps the scroll listener from
        // requesting page 2 early.
        loadingMore = true;

        mangaListView = findViewById(R.id.lstManga);

        arrManga = new ArrayList<>();

        ToolTipRelativeLayout QuickConfig = findViewById(R.id.ttrLayout);

        mangaAdapter = new MangaAdap(this, arrManga, -1, QuickConfig);

        mangaListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {

                // canScrollVertically(1) is false once the list cannot move further down, i.e. at
                // the bottom.
                if (!recyclerView.canScrollVertically(1)) {
                    // For example, with iPage 1 and iPageCount 3, iPage becomes 2 and page "2" is
                    // queued.
                    if (!loadingMore && iPageCount > iPage) {
                        loadingMore = true;
                        iPage++;
                        searchExecutor.execute(new ResultLoader(SearchByAuthor.this, strURL, String.valueOf(iPage)));
                    }
                }

            }
        });


        // Paired with AdManager.detach in onDestroy.
        AdManager.attach(this, this.mangaListView, this.mangaAdapter);


        mangaListView.setLayoutManager(new LinearLayoutManager(this));
        mangaListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(this , 0));
        mangaListView.addItemDecoration(new VerticalSpaceItemDecorator(2));
        // Any "%20" produced for spaces is turned into "+", e.g. "Ab Cd" gives "Ab+Cd".
        String strQuery = AppHelper.urlEncodeSpaces(AppHelper.lastAuthor).replace("%20", "+");
        strURL = String.format(MangaVietSource.AUTHOR_SEARCH_URL,strQuery);

        searchExecutor.execute(new ResultLoader(SearchByAuthor.this, strURL, String.valueOf(iPage)));

    }

    @Override
    protected void onDestroy() {
        // shutdown stops new submissions but lets already queued loaders run. Their results are
        // posted only if the weak reference still resolves.
        AdManager.detach(this);
        ((ExecutorService) searchExecutor).shutdown();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow behaves like the back key.
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_copy_activity, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

}
