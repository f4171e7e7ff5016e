package man.appworld.zh.activity;

import android.content.SharedPreferences;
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
import man.appworld.R;
import man.appworld.ShadowVerticalSpaceItemDecorator;
import man.appworld.VerticalSpaceItemDecorator;
import man.appworld.module.MangaInfo;
import man.appworld.zh.adapter.MangaAdap;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import app.core.AdManager;
import app.core.MangaJsonStore;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Shows search results for the term held in AppHelper.lastAuthor. Pages are fetched one at a
 * time in the background and appended to arrManga.
 */
public class SearchByAuthor extends AppCompatActivity {

    private ArrayList<MangaInfo> arrManga;
    private RecyclerView mangaListView;
    private int iPageCount, iPage;
    private String strURL;
    private Executor searchExecutor;
    private MangaAdap mangaAdapter;
    private boolean loadingMore;

    public SearchByAuthor() {
        super();
        iPageCount = iPage = 1;
        strURL = "";
        // A single-thread executor runs page requests in the order they were submitted, so two
        // pages are never fetched at once.
        searchExecutor = Executors.newSingleThreadExecutor();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppHelper.applyThemeById(this, AppHelper.getInstance().getThemeIndex(this));//切换主题色
        // This runs only while currentSourceCode is still null. After the first pass it holds the
        // lowercased MANGA-SOURCE value, so later launches skip the locale setup.
        if (AppHelper.currentSourceCode == null) {
            SharedPreferences rootInfo = getSharedPreferences("RootInfo", MODE_PRIVATE);
            String strLang = rootInfo.getString("MANGA-SOURCE", "" /* default value */);
            strLang = strLang.toLowerCase();
            AppHelper.setLocale(getApplicationContext(), strLang);
            AppHelper.currentSourceCode = strLang;
        }
        setContentView(R.layout.activity_search_by_author);
        try { setRequestedOrientation(AppHelper.getInstance().getScreenOrientation(this)); } catch (Throwable e) { e.printStackTrace(); }

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);//打开返回键
        actionBar.setTitle(AppHelper.getStringRes(R.string.menu_search_view) + " " + AppHelper.lastAuthor);

        iPage = 1;
        iPageCount = 1;
        // This starts true so the scroll listener cannot queue page 2 before showData has handled
        // page 1.
        loadingMore = true;


        mangaListView = findViewById(R.id.lstManga);
        arrManga = new ArrayList<MangaInfo>();
        ToolTipRelativeLayout mTooltipFrameLayout = findViewById(R.id.ttrLayout);
        mangaAdapter = new MangaAdap(this, arrManga, -1, mTooltipFrameLayout);
        mangaListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // canScrollVertically(1) is false only when the list is at its bottom edge. A
                // request is made only when nothing is pending and more pages are known.
                if (!recyclerView.canScrollVertically(1)) {
                    if (!loadingMore && iPageCount > iPage) {
                        // This is set before the task is submitted, so repeated scroll-state
                        // callbacks during a pending request do not queue the same page twice.
                        loadingMore = true;
                        iPage++;
                        searchExecutor.execute(new SearchTask(SearchByAuthor.this, strURL, String.valueOf(iPage)));
                    }
                }
            }
        });
        AdManager.attach(SearchByAuthor.this, mangaListView, mangaAdapter);
        mangaListView.setLayoutManager(new LinearLayoutManager(this));
        mangaListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(this, 0));
        mangaListView.addItemDecoration(new VerticalSpaceItemDecorator(2));//change MARGIN here!
        // The URL ends in "page=" and SearchTask appends the page number as urls[1]. For page 2 it
        // ends in "...&page=2".
        strURL = String.format("http://en.dm5.com/search?title=%s&language=1&t=0&ft=0&time=0&by=0&page=", AppHelper.urlEncodeSpaces(AppHelper.lastAuthor));
        searchExecutor.execute(new SearchTask(SearchByAuthor.this, strURL, String.valueOf(iPage)));
    }

    @Override
    protected void onDestroy() {
        AdManager.detach(this);
        ((ExecutorService) searchExecutor).shutdown();
        super.onDestroy();
    }

    /**
     * This runs on the UI thread. An empty batch marks the current page as the last one, which
     * stops the scroll listener. A null batch could not be fetched: iPage steps back so the next
     * scroll to the end asks for it again. loadingMore is cleared on every call, so an empty or
     * failed fetch also unblocks further scrolling.
     */
    private void showData(List<MangaInfo> arrLatestManga) {
        if(arrLatestManga == null) {
            if (iPage > 1) iPage--;
            if(getApplicationContext() != null)
                Toast.makeText(getApplicationContext(), "Failed to load manga!", Toast.LENGTH_SHORT).show();
        }else if(arrLatestManga.isEmpty()) {
            iPageCount = iPage; // no more pages
            if(getApplicationContext() != null)
                Toast.makeText(getApplicationContext(), "No manga found!", Toast.LENGTH_SHORT).show();
        }else{
            arrManga.addAll(arrLatestManga);
        }
        // The adapter's loading flag is cleared only once the last known page has been shown.
        if(iPage >= iPageCount) mangaAdapter.isLoading = false;//done!
        mangaAdapter.notifyDataSetChanged();
        loadingMore = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar home/up action goes back.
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
        // Inflate the menu items for use in the action bar
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.basic_menu, menu);
        return true;
    }

    /**
     * The activity is held weakly, so a task still queued after the activity is gone does not keep
     * it alive. urls[0] is the base URL and urls[1] is the page number.
     */
    private static class SearchTask implements Runnable {
        private String[] urls;
        private SearchTask(SearchByAuthor activity, String... urls) {
            if (activity != null) {
                activityRef = new WeakReference<SearchByAuthor>(activity);
            }
            this.urls = urls;
        }

        @Override
        public void run() {
            try {
                if ( activityRef != null) {
                    // The activity is taken only after the fetch, so a closed screen is not kept
                    // alive while the fetch runs. Results are published only if it is still alive.
                    final List<MangaInfo> arrLatestManga = fetchMangas(urls);
                    SearchByAuthor activity = activityRef.get();

                    if (activity != null) {
                        // showData changes the adapter and views, so it has to run on the UI
                        // thread.
                        activity.runOnUiThread(() -> publishResults(activity, arrLatestManga));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private WeakReference<SearchByAuthor> activityRef;
        private static void publishResults(SearchByAuthor activity, List<MangaInfo> result) {
            activity.showData(result);
        }

        /**
         * When useHomeHost is set, the JSON endpoint is tried first. A null or empty response,
         * or any exception, falls through to scraping the HTML page. Either path updates
         * iPageCount on the activity from this background thread.
         */
        private List<MangaInfo> fetchMangas(String... urls) {
            if(AppHelper.useHomeHost)
            {
                try {
                    // The URL parts are joined with ";" to form the key. For {"...page=", "2"} the
                    // key is "...page=;2", with spaces encoded.
                    String strMangaKeyX = AppHelper.urlEncodeSpaces(AppHelper.joinStrings(";", urls));
                    String strURL = String.format(AppHelper.HOME_VIEW_URL,"MangaChinese", strMangaKeyX, activityRef.get().iPage);

                    int iReadTimeout = 20000;
                    String strHTML = AppHelper.fetchUrlWithTimeout(strURL, iReadTimeout);
                    if(strHTML != null) {
                        if (!strHTML.isEmpty()) {
                            List<MangaInfo> arrLatestManga = MangaJsonStore.parseMangaList(strHTML);
                            // A non-empty batch assumes one more page exists. With iPage 3,
                            // iPageCount becomes 4; an empty batch leaves it at 3.
                            if (arrLatestManga.size() > 0) {
                                activityRef.get().iPageCount = activityRef.get().iPage + 1;
                            } else {
                                activityRef.get().iPageCount = activityRef.get().iPage;
                            }
                            // Entries already shown or repeated in this batch are skipped; only an
                            // empty response or an exception reaches the HTML path.
                            List<MangaInfo> fresh = new ArrayList<>();
                            for (MangaInfo m : arrLatestManga) {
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
                }catch (Throwable ex)
                {
                    ex.printStackTrace();
                }
            }
            List<MangaInfo> arrLatestManga = new ArrayList<>();
            List<String> favoriteItems = AppHelper.getInstance().getPrefs(AppHelper.getInstance().getCurrentActivity()).getStringList("FAVORITES");
            Document docMain = null;
            try {
                docMain = new HtmlSource(urls[0] + urls[1])
                        .getDocumentFromFetch();
                //get the maximum pageCount
                Element tags = docMain.body();
                // The largest numeric link text in the pagination raises iPageCount. Non-numeric
                // links fail to parse and are skipped, and iPageCount is never lowered here.
                Element docPagination = tags.getElementsByAttributeValueStarting("class", "page-pagination").first();
                if (docPagination != null) {
                    Elements pageTags = docPagination.getElementsByTag("a");
                    for (Element pageTag : pageTags) {
                        try {
                            int pc = Integer.parseInt(pageTag.text());
                            if (pc > activityRef.get().iPageCount) {
                                activityRef.get().iPageCount = pc;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                //Fetch featured manga
                Element tagFeaturedUrl = tags.getElementsByClass("mt70").first();
                // If any inner element of the featured block is missing, the block is skipped and
                // the mh-items below are still read; the same holds for each mh-item.
                if (tagFeaturedUrl != null) {
                    try {

                    Element tagFeaturedUrla = tagFeaturedUrl.getElementsByTag("a").first();

                    Element tagFeaturedCover_ = tagFeaturedUrl.getElementsByClass("cover").first();
                    Element tagFeaturedCover = tagFeaturedCover_.getElementsByTag("img").first();

                    Element tagFeaturedTitle_ = tagFeaturedUrl.getElementsByClass("title").first();
                    Element tagFeaturedTitle = tagFeaturedTitle_.getElementsByTag("span").first();

                    Element tagFeaturedSubTitle = tagFeaturedUrl.getElementsByClass("subtitle").first();

                    Element tagFeaturedContent = tagFeaturedUrl.getElementsByClass("content").first();

                    Element tagFeaturedChapter_ = tagFeaturedUrl.getElementsByClass("bottom").first();
                    Element tagFeaturedChapter = tagFeaturedChapter_.getElementsByClass("btn-2").first();

                    MangaInfo m = new MangaInfo();
                    m.name = tagFeaturedUrla.attr("title");
                    m.link = tagFeaturedUrla.attr("href");
                    // Relative links are resolved against the site root.
                    if(!m.link.startsWith("http"))
                        m.link = AppHelper.resolveUrl("http://en.dm5.com", m.link);
                    m.desc = tagFeaturedContent.text().trim();
                    m.chapter = tagFeaturedChapter.attr("title");
                    m.imgLink = tagFeaturedCover.attr("src");
                    // rating is the number of active stars in the title
                    m.rate = String.valueOf(tagFeaturedTitle.getElementsByClass("star active").size());
                    // This strips the fixed label prefix from the author text.
                    m.author = tagFeaturedSubTitle.text().trim().replace("\u4f5c\u8005\uff1a", "");
                    if (favoriteItems.contains(m.name)) { m.isFavorites = true; }
                    arrLatestManga.add(m);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }

                //get manga items class="mh-item"
                Elements tagMangaList = docMain.getElementsByClass("mh-item");
                for(Element tagItem : tagMangaList) {
                    try {
                    Element tagItemTitle = tagItem.getElementsByTag("a").first();
                    // An entry without a link is skipped; one without a cover keeps a blank cover.
                    if (tagItemTitle == null) continue;

                    Element tagItemCover = tagItem.getElementsByAttributeValueStarting("class", "mh-cover").first();

                    Element tagItemRate_ = tagItem.getElementsByClass("zl").first();
                    Element tagItemRate = tagItemRate_.getElementsByTag("span").last();

                    Element tagItemAuthor = tagItem.getElementsByClass("author").first();
                    Element tagItemDescription = tagItem.getElementsByClass("desc").first();
                    Element tagItemNewChapter_ = tagItem.getElementsByClass("chapter").first();
                    Element tagItemNewChapter = tagItemNewChapter_.getElementsByTag("a").first();

                    MangaInfo manga = new MangaInfo();
                    manga.name = tagItemTitle.attr("title");
                    manga.link = tagItemTitle.attr("href");
                    if(!manga.link.startsWith("http"))
                        manga.link = AppHelper.resolveUrl("http://en.dm5.com", manga.link);
                    manga.desc = tagItemDescription.text().trim();
                    manga.chapter = tagItemNewChapter.attr("title");
                    // cover url is taken from the background-image style
                    manga.imgLink = tagItemCover == null ? "" : tagItemCover.attr("style").replaceAll(".*http", "http").replaceAll("\\).*", "");
                    // The rating is the class suffix after "star-". For example, "icon star-4"
                    // gives "4".
                    manga.rate = tagItemRate.attr("class").replaceAll(".*star-", "");
                    manga.author = tagItemAuthor.text().trim().replace("\u4f5c\u8005\uff1a", "");
                    if(favoriteItems.contains(manga.name)) { manga.isFavorites = true; }

                    // Skip mangas that are already listed
                    boolean added = false;
                    for(MangaInfo mango : activityRef.get().arrManga){
                        if(mango.link.contentEquals(manga.link)){
                            added = true;
                            break;
                        }
                    }
                    if(!added){
                        for(MangaInfo mango : arrLatestManga){
                            if(mango.link.contentEquals(manga.link)){
                                added = true;
                                break;
                            }
                        }
                        if(!added) arrLatestManga.add(manga);
                    }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }catch (Throwable e){
                e.printStackTrace();
                // Nothing could be fetched: null tells showData it was a failure, not the end.
                if (docMain == null) return null;
            }
            return arrLatestManga;
        }
    }
}
