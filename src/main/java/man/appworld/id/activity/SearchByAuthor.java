/*
 * Lists manga by one author, one page at a time. onCreate builds a page URL from
 * MangaIndoSource.searchUrlFormat, the encoded author and the stored sort option, then hands a
 * PageLoadTask to a single-thread executor. Scrolling to the bottom raises iPage and submits the
 * next page. The task gets entries either from a remote JSON index or by scraping the page HTML.
 * It drops blocked titles and links already shown, then posts the result to showData on the UI
 * thread. The task and the UI thread share iPage, iPageCount and arrManga, and loadingMore keeps
 * at most one scroll request in flight.
 */
package man.appworld.id.activity;

import android.app.Activity;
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
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import man.appworld.AppHelper;
import man.appworld.HtmlSource;
import man.appworld.R;
import man.appworld.ShadowVerticalSpaceItemDecorator;
import man.appworld.VerticalSpaceItemDecorator;
import man.appworld.id.adapter.MangaAdap;
import man.appworld.module.MangaInfo;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import app.core.AdManager;
import app.core.MangaIndoSource;
import app.core.MangaJsonStore;

import org.jsoup.internal.StringUtil;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class SearchByAuthor extends AppCompatActivity {

    /**
     * iPage is the last page requested and iPageCount is the highest page known to exist; the
     * scroll listener loads more only while iPageCount > iPage.
     */
    private int iPage = 1, iPageCount = 1;
    private String strURL = "";
    /**
     * Set true before a request is submitted and cleared only at the end of showData.
     */
    private boolean loadingMore;
    private ArrayList<MangaInfo> arrManga;
    private MangaAdap mangaAdapter;
    private RecyclerView mangaListView;
    private Executor searchExecutor = Executors.newSingleThreadExecutor();
    private Activity mActivity;

    /**
     * Runs on the executor thread and reaches the activity only through a WeakReference.
     */
    private static class PageLoadTask implements Runnable {
        /**
         * Passed unchanged to fetchPage as its params.
         */
        private String[] urls;
        private WeakReference<SearchByAuthor> activityRef;

        /**
         * When useHomeHost is set, the remote index is tried first with a 20-second timeout. Any
         * error or empty response falls through to scraping the page HTML at params[0].
         */
        private List<MangaInfo> fetchPage(String... params) {
            try {
                if (AppHelper.useHomeHost) {
                    // All params are joined with ";"; with the single URL passed here, the keyword
                    // is that URL alone.
                    String keyword = AppHelper.joinStrings(";", params);
                    // The response text, fetched with a 20000 ms timeout, is handed to
                    // MangaJsonStore.parseMangaList.
                    String url = AppHelper.fetchUrlWithTimeout(String.format(AppHelper.HOME_VIEW_URL, "MangaIndo", AppHelper.urlEncodeSpaces(keyword), activityRef.get().iPage), 20000);
                    if (url != null && !url.isEmpty()) {
                        List<MangaInfo> mangaList = MangaJsonStore.parseMangaList(url);
                        // Any results suggest one more page. For example, iPage 3 sets iPageCount
                        // to 4, while an empty result sets it to 3, which stops further scroll
                        // loads.
                        if (mangaList.size() > 0) {
                            activityRef.get().iPageCount = activityRef.get().iPage + 1;
                        } else {
                            activityRef.get().iPageCount = activityRef.get().iPage;
                        }
                        // Keeps only links that are neither shown already nor collected earlier
                        // from this response. An empty list here ends paging in showData.
                        List<MangaInfo> fresh = new ArrayList<>();
                        for (MangaInfo m : mangaList) {
                            boolean seen = false;
                            for (MangaInfo m1 : activityRef.get().arrManga)
                                if (m1.link.contentEquals(m.link)) { seen = true; break; }
                            for (MangaInfo m1 : fresh)
                                if (!seen && m1.link.contentEquals(m.link)) { seen = true; break; }
                            if (!seen) fresh.add(m);
                        }
                        return fresh;
                    }
                }
            } catch (Throwable th) {
                th.printStackTrace();
            }
            // Reached when the remote index is off, throws, or returns an empty body. Favorites
            // and blocked entries are matched by title.
            List<MangaInfo> docs = new ArrayList<>();
            List<String> favoriteList = AppHelper.getInstance().getPrefsHelper().getStringList("FAVORITES");
            List<String> blockList = AppHelper.getInstance().getPrefsHelper().getStringList("BLOCK");
            Element doc = null;
            try {
                String url = params[0];
                // On the first page the URL loses any "page/1/" segment, so the base listing is
                // requested.
                if (activityRef.get().iPage == 1) {
                    url = params[0].replace("page/1/", "");
                }
                HtmlSource mSource  = new HtmlSource(url);
                doc = mSource.getDocumentFromFetch();

                // Numeric link texts raise iPageCount to the highest number seen and never lower
                // it. With links 1, 2, 5 and Next, iPageCount becomes 5 unless it is already
                // higher; Next fails isNumeric and is skipped.
                Element pagi = doc.getElementsByClass("pagination").first();
                if (pagi != null) {
                    Elements elsPage = pagi.getElementsByTag("a");
                    for (Element elPage : elsPage){
                        String npage = elPage.text();
                        if(StringUtil.isNumeric(npage)){
                            int pagenum =  Integer.parseInt(npage);
                            if (activityRef.get().iPageCount < pagenum){
                                activityRef.get().iPageCount = pagenum;
                            }
                        }
                    }
                }

                // Each "utao" element is one entry. If a sub-element is absent, the exception is
                // caught below, and because doc is set, the entries collected so far are returned.
                Elements content = doc.getElementsByClass("utao");

                for (Element e : content) {

                    Element elImg = e.getElementsByTag("a").first();

                    Element divImg = e.getElementsByTag("img").first();

                    Element divAuthor = e.getElementsByClass("ath").first();

                    Element divGenre = e.getElementsByClass("gee").first();

                    Element divTxt = e.getElementsByClass("boxttx").first();

                    Element elTxt = divTxt.getElementsByTag("a").first();

                    Element divDate = e.getElementsByClass("date").first();

                    String title = elImg .attr("title").trim();
                    String mangaLink = elImg .attr("href");
                    String imageUrl = divImg.attr("src");

                    String author = divAuthor.text().trim();
                    String genres = divGenre.text().trim();

                    String chapters = elTxt.text().trim();
                    String updateDate = divDate.text().trim();

                    // Blocked titles are skipped before any MangaInfo is built.
                    if (!blockList.contains(title)) {
                        boolean inList;
                        MangaInfo newManga = new MangaInfo();
                        newManga.isFavorites = favoriteList.contains(title);
                        newManga.name = title;
                        newManga.link = mangaLink;
                        newManga.imgLink = imageUrl;
                        newManga.desc = "";
                        newManga.genres = genres;
                        newManga.author = author;
                        newManga.updateDate = updateDate;
                        newManga.chapter = chapters;
                        newManga.note = chapters;
                        // Skip entries already shown or already collected from this page
                        Iterator<MangaInfo> it = activityRef.get().arrManga.iterator();
                        // inList is reset on each pass, so it stays true only when the loop breaks
                        // on a matching link.
                        while (true) {
                            inList = false;
                            if (!it.hasNext()) break;
                            if (it.next().link.contentEquals(newManga.link)) {
                                inList = true;
                                break;
                            }
                        }
                        if (!inList) {
                            // Checked second, against entries already taken from this same page.
                            for (MangaInfo inf : docs) {
                                if (inf.link.contentEquals(newManga.link)) {
                                    inList = true;
                                    break;
                                }
                            }
                            if (!inList) {
                                docs.add(newManga);
                            }
                        }
                    }
                }
            } catch (Throwable th2) {
                th2.printStackTrace();
                // A page that could not be fetched is reported as null, not as the end of the list.
                if (doc == null)
                    return null;
            }
            return docs;
        }

        @Override
        public void run() {
            // fetchPage may return null, and that null is posted unchanged so showData can tell a
            // failed fetch from an empty page.
            try {
                // activityRef is null only when the task was built with a null host.
                if (activityRef != null) {
                    List<MangaInfo> docs = fetchPage(urls);
                    SearchByAuthor host = activityRef.get();
                    if (host != null) {
                        host.runOnUiThread(()-> showResults(host,docs));
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        private PageLoadTask(SearchByAuthor host, String... params) {
            if (host != null) {
                activityRef = new WeakReference<>(host);
            }
            urls = params;
        }

        private void showResults(SearchByAuthor host,List<MangaInfo> docs) {
            host.showData(docs);
        }
    }

    /**
     * There are three outcomes. A null result steps iPage back, so a failed page 2 returns iPage
     * to 1 and the next scroll asks for page 2 again. An empty result sets iPageCount to iPage,
     * which stops paging. Otherwise the entries are appended. loadingMore is cleared in every
     * case.
     */
    private void showData(List<MangaInfo> docs) {
        if (docs == null) {
            // The page could not be fetched: iPage steps back so the next scroll asks for it again.
            if (iPage > 1) iPage--;
            if (getApplicationContext() != null) {
                Toast.makeText(getApplicationContext(), "Failed to load manga!", Toast.LENGTH_SHORT).show();
            }
        } else if (docs.isEmpty()) {
            iPageCount = iPage;
            if (getApplicationContext() != null) {
                Toast.makeText(getApplicationContext(), "No manga found!", Toast.LENGTH_SHORT).show();
            }
        } else {
            arrManga.addAll(docs);
        }
        // The adapter's isLoading flag is cleared only once the last known page has been reached.
        if (iPage >= iPageCount) {
            mangaAdapter.isLoading = false;
        }
        mangaAdapter.notifyDataSetChanged();
        loadingMore = false;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppHelper.applyThemeById(this, AppHelper.getInstance().getThemeIndex(this));
        // The same source setup as the search screen runs only when no source code is set yet.
        if (AppHelper.currentSourceCode == null) {
            String mangaSrc = getSharedPreferences("RootInfo", Context.MODE_PRIVATE).getString("MANGA-SOURCE", "").toLowerCase();
            AppHelper.setLocale(getApplicationContext(), mangaSrc);
            AppHelper.currentSourceCode = mangaSrc;
        }
        setContentView(R.layout.activity_similiar);
        try {
            setRequestedOrientation(AppHelper.getInstance().getScreenOrientation(this));
        } catch (Throwable th) {
            th.printStackTrace();
        }
        ActionBar bar = getSupportActionBar();
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setTitle(AppHelper.getStringRes(R.string.author) + " " + AppHelper.lastAuthor);
        // loadingMore starts true so the scroll listener cannot start a second request before the
        // first page arrives.
        iPage = 1;
        iPageCount = 1;
        loadingMore = true;
        mActivity = this;

        mangaListView = findViewById(R.id.activity_list_manga);
        arrManga = new ArrayList<>();
        ToolTipRelativeLayout toolTipRelativeLayout = findViewById(R.id.tooltipLayout);
        mangaAdapter = new MangaAdap(this, arrManga,-1,toolTipRelativeLayout);
        mangaListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // canScrollVertically(1) is false only when the list is at its bottom edge.
                if (!recyclerView.canScrollVertically(1) && !loadingMore && iPageCount > iPage) {
                    loadingMore = true;


                    // iPage is raised before the URL is built; showData steps it back if that page
                    // fails.
                    iPage += 1;

                    // The name is URL-encoded; for example, "ab cd" becomes "ab%20cd".
                    String keyword = AppHelper.urlEncodeSpaces(AppHelper.lastAuthor);

                    SharedPreferences sharedPreferences = getSharedPreferences("MangaIndoInfo", Context.MODE_PRIVATE);
                    // The sort value is read from preferences on each request and defaults to
                    // sortOptions[1].
                    String sortStr = sharedPreferences.getString("MANGA_SORT", MangaIndoSource.sortOptions[1]);

                    // Locale.ENGLISH keeps the formatted page number in ASCII digits whatever the
                    // device locale.
                    strURL = String.format(Locale.ENGLISH, MangaIndoSource.searchUrlFormat, iPage, keyword, AppHelper.lastChapterId, AppHelper.lastPageUrl, AppHelper.lastMangaId, sortStr);

                    searchExecutor.execute(new PageLoadTask(SearchByAuthor.this, strURL));
                }
            }

        });
        // Attached here and detached in onDestroy with the same activity.
        AdManager.attach(this,mangaListView,mangaAdapter);

        mangaListView.setLayoutManager(new LinearLayoutManager(this));
        mangaListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(this, 0));
        mangaListView.addItemDecoration(new VerticalSpaceItemDecorator(2));

        // The first request uses the same format as later pages, with iPage still set to 1.
        String keyword = AppHelper.urlEncodeSpaces(AppHelper.lastAuthor);

        SharedPreferences sharedPreferences = getSharedPreferences("MangaIndoInfo", Context.MODE_PRIVATE);
        String sortStr = sharedPreferences.getString("MANGA_SORT", MangaIndoSource.sortOptions[1]);

        strURL = String.format(Locale.ENGLISH, MangaIndoSource.searchUrlFormat, iPage, keyword, AppHelper.lastChapterId, AppHelper.lastPageUrl, AppHelper.lastMangaId, sortStr);
        searchExecutor.execute(new PageLoadTask(SearchByAuthor.this, strURL));
    }

    /**
     * shutdown stops new requests; a task already running still finishes and posts to the activity
     * if the activity is still referenced.
     */
    protected void onDestroy() {
        AdManager.detach(this);
        ((ExecutorService) searchExecutor).shutdown();
        super.onDestroy();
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

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.layout_meunu, menu);
        return true;
    }
}
