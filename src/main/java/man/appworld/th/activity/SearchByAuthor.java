/*
 * Lists the manga of the author held in lastAuthor, loading one page of results at a time into a
 * scrolling list. onCreate builds a base URL from the author name and the saved sort order, then
 * queues page 1 on a single-thread executor. Each SearchTask fetches its page in the background,
 * from the home-view JSON endpoint or by scraping the site's HTML, and updates iPageCount on the
 * activity. It then posts the entries to showData on the UI thread, which appends them. Reaching
 * the bottom of the list queues the next page, but only while loadingMore is clear and iPageCount
 * is above iPage.
 */
package man.appworld.th.activity;

import static man.appworld.AppHelper.applyThemeById;
import static man.appworld.AppHelper.fetchUrlWithTimeout;
import static man.appworld.AppHelper.getInstance;
import static man.appworld.AppHelper.getStringRes;
import static man.appworld.AppHelper.joinStrings;
import static man.appworld.AppHelper.lastAuthor;
import static man.appworld.AppHelper.useHomeHost;
import static man.appworld.AppHelper.setLocale;
import static man.appworld.AppHelper.urlEncodeSpaces;
import static man.appworld.AppHelper.currentSourceCode;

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
import java.text.DecimalFormat;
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
import man.appworld.th.adapter.MangaAdap;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import app.core.AdManager;
import app.core.MangaThaiSite;
import app.core.MangaJsonStore;

import org.jsoup.internal.StringUtil;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.select.Elements;

/**
 * Lists the manga of one author, named by lastAuthor, fetching one page at a time and
 * appending each page to arrManga.
 */
public class SearchByAuthor extends AppCompatActivity {
    /**
     * iPage is the last page requested and iPageCount the highest page known to exist. Another
     * page is queued only while iPageCount > iPage.
     */
    private int iPage = 1;
    private int iPageCount = 1;
    private ArrayList<MangaInfo> arrManga;
    private RecyclerView mangaListView;
    private MangaAdap mangaAdapter;

    /**
     * True from the moment a page is queued until showData handles it. While it is set, the scroll
     * listener ignores reaching the bottom, so only one page is in flight at a time.
     */
    private boolean loadingMore = false;
    private String strURL = "";

    /**
     * With one thread, page tasks run one after another in the order they were queued. onDestroy
     * shuts this executor down.
     */
    private Executor searchExecutor = Executors.newSingleThreadExecutor();

    /**
     * Runs on the UI thread. An empty page marks the current page as the last one (iPageCount =
     * iPage), so scrolling requests nothing more. The toast appears for any empty page, including
     * one emptied by a failed scrape.
     */
    private void showData(List<MangaInfo> mangaList) {
        if(mangaList.isEmpty()){
            iPageCount = iPage;
            if(getApplicationContext() != null)
                Toast.makeText(getApplicationContext(), "No manga found!", Toast.LENGTH_SHORT).show();
        }
        else{
            arrManga.addAll(mangaList);
        }

        // Once no further page is expected, the adapter's isLoading flag is cleared. The whole
        // list is then refreshed.
        if (iPage >= iPageCount) mangaAdapter.isLoading = false;
        mangaAdapter.notifyDataSetChanged();
        // Cleared last, so the next bottom-of-list scroll can queue a page only after this one is
        // shown.
        loadingMore = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView, so the inflated layout picks it up.
        applyThemeById(this, getInstance().getThemeIndex(this));
        String temp;
        // Runs only while currentSourceCode is unset. The stored source is lowercased, applied as
        // the locale, and cached there, so later creates skip the lookup.
        if (currentSourceCode == null) {
            SharedPreferences prefs = getSharedPreferences("RootInfo", MODE_PRIVATE);
            temp = prefs.getString("MANGA-SOURCE", "").toLowerCase();
            setLocale(getApplicationContext(), temp);
            currentSourceCode = temp;
        }
        setContentView(R.layout.fragment_search);
        // If the orientation cannot be read or applied, the error is logged and the activity keeps
        // its default orientation.
        try {
            int iScreenOrientation = getInstance().getScreenOrientation(this);
            setRequestedOrientation(iScreenOrientation);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getStringRes(R.string.author) + " " + lastAuthor);

        // Paging restarts at page 1. loadingMore is set so scroll events before the first result
        // cannot queue page 2.
        iPageCount = iPage = 1;
        loadingMore = true;
        mangaListView = findViewById(R.id.mangaList);
        arrManga = new ArrayList<>();
        ToolTipRelativeLayout toolTipRelativeLayout = ((ToolTipRelativeLayout) findViewById(R.id.activity_main_tooltipRelativeLayout));
        mangaAdapter = new MangaAdap(this, arrManga, -1, toolTipRelativeLayout);
        mangaListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // canScrollVertically(1) is false once the list cannot move further down, meaning
                // its bottom is showing.
                if (!recyclerView.canScrollVertically(1) && !loadingMore) {
                    if(iPageCount > iPage) {
                        loadingMore = true;
                        iPage++;
                        // strURL is read when the listener fires, so it uses the value assigned
                        // later in onCreate.
                        searchExecutor.execute(new SearchTask(SearchByAuthor.this, strURL, String.valueOf(iPage)));
                    }
                }
            }
        });

        AdManager.attach(this, mangaListView, mangaAdapter);

        mangaListView.setLayoutManager(new LinearLayoutManager(this));
        mangaListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(this, 0));
        mangaListView.addItemDecoration(new VerticalSpaceItemDecorator(2));

        SharedPreferences prefs = getSharedPreferences("MangaThaiInfo", MODE_PRIVATE);

        // Falls back to sortOrders[3] when no sort order has been stored.
        String sortOrder = prefs.getString("MANGA_SORT", MangaThaiSite.sortOrders[3]);
        String name = lastAuthor;
        // The author name is lowercased and its spaces become hyphens, for example "Some Name"
        // gives "some-name". Uri.encode then escapes any remaining characters that are not
        // URL-safe. SearchTask later appends the page number directly to strURL.
        name = Uri.encode(name.toLowerCase().replaceAll(" ", "-"));
        strURL = String.format(MangaThaiSite.authorUrlFormat, name);
        strURL += String.format(MangaThaiSite.pathFormat, sortOrder);

        // Queues page 1. Later pages come only from the scroll listener.
        searchExecutor.execute(new SearchTask(this, strURL, String.valueOf(iPage)));
    }

    @Override
    protected void onDestroy() {
        // After shutdown the executor accepts no new tasks. Tasks already queued still run, and
        // each posts its result only if its weak reference still resolves.
        AdManager.detach(this);
        ((ExecutorService) searchExecutor).shutdown();

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.basic_menu, menu);
        return true;
    }

    /**
     * Holds the activity through a weak reference, so a queued or running fetch does not keep a
     * closed screen alive. params holds the base URL and the page number as a string.
     */
    private static class SearchTask implements Runnable {
        private WeakReference<SearchByAuthor> activityRef;
        private String[] params;

        /**
         * Invoked through runOnUiThread, so showData always runs on the UI thread.
         */
        private static void showResult(SearchByAuthor activity, List<MangaInfo> data) {
            activity.showData(data);
        }

        /**
         * When useHomeHost is set, the home-view endpoint is tried first. A non-empty response
         * is returned as-is, and it allows one more page only if it held entries. A null or empty
         * response, or an exception, falls through to scraping the site.
         */
        private List<MangaInfo> fetchManga(String... params) {
            try{
                if(useHomeHost){
                    // The parameters are joined with ";" (for example base URL + ";2"), and their
                    // spaces are encoded. The result fills HOME_VIEW_URL together with the source
                    // name and the current page.
                    String query = urlEncodeSpaces(joinStrings(";", params));
                    String strLink = String.format(AppHelper.HOME_VIEW_URL, "MangaThai", query, activityRef.get().iPage);
                    // Waits up to 20000 ms for the response.
                    String result = fetchUrlWithTimeout(strLink, 20000);
                    if(result != null && !result.isEmpty()) {
                        List<MangaInfo> parsed = MangaJsonStore.parseMangaList(result);
                        if(parsed.size() > 0)
                            activityRef.get().iPageCount = activityRef.get().iPage + 1;
                        else
                            activityRef.get().iPageCount = activityRef.get().iPage;
                        return parsed;
                    }
                }
            } catch(Throwable t){
                t.printStackTrace();
            }
            List<MangaInfo> newData = new ArrayList<>();
            // Favorites are read once per page and used to flag entries by name.
            List<String> arrFavorites = AppHelper.getInstance().getPrefsHelper().getStringList("FAVORITES");
            try {
                // The page URL is the base URL with the page number appended, for example base +
                // "2".
                String strURL = params[0] + params[1];
                Document document = new HtmlSource(strURL).getDocumentFromFetch();
                // Pagination links sit under sct_content, in the items of the first "pgg" element.
                Element elCountList = document.body().getElementById("sct_content");
                if (elCountList != null) {
                    Element elTempLink = elCountList.getElementsByClass("pgg").first();
                    if (elTempLink != null) {
                        Elements elPageList = elTempLink.getElementsByTag("li");
                        // Each numeric item can raise iPageCount but never lower it. For example,
                        // items "1", "2", "3" and "Next" leave iPageCount at 3.
                        for (Element el : elPageList) {
                            String mPage = el.text();
                            if(StringUtil.isNumeric(mPage)) {
                                int temp = Integer.parseInt(mPage);
                                if(activityRef.get().iPageCount < temp) activityRef.get().iPageCount = temp;
                            }
                        }
                    }
                } else if (activityRef.get().iPageCount == 1) {
                    // With no pagination block on the page, one more page is still allowed while
                    // the count is 1. If that next page comes back empty, showData ends paging.
                    activityRef.get().iPageCount += 1;
                }
                // Each "nde" element is one entry. Its first img supplies the cover and the alt
                // text, its last link supplies the name and URL, and its first "vws" element
                // supplies the view text.
                Elements elList = document.getElementsByClass("nde");
                for (Element el : elList) {
                    Node elImg = el.getElementsByTag("img").first();
                    Element elName = el.getElementsByTag("a").last();
                    Element elVws = el.getElementsByClass("vws").first();
                    String name = elName.text();
                    String link = elName.attr("href");
                    String img = elImg.attr("src");
                    MangaInfo newManga = new MangaInfo();
                    newManga.name = name;
                    newManga.link = link;
                    newManga.imgLink = img;
                    // The greedy pattern removes everything up to the last " - ", so "Title -
                    // Action - Comedy" gives "Comedy". Alt text without " - " is kept whole.
                    newManga.genres = elImg.attr("alt").replaceAll(".* - ", "");
                    // "1,234 views" becomes "1234", which is formatted back as "1,234 views". Text
                    // with no digits is kept as an empty view count.
                    String strViews = elVws.text().replaceAll("[^\\d]", "");
                    DecimalFormat formatter = new DecimalFormat("#,###,###");
                    // A digit run too long for a long makes Long.valueOf throw. The outer catch
                    // then returns only the entries collected before that one.
                    newManga.views = strViews.isEmpty() ? "" : formatter.format(Long.valueOf (strViews)) + " views";
                    newManga.desc = "";
                    // An entry is flagged as a favorite when its exact name appears in the
                    // FAVORITES list.
                    newManga.isFavorites = arrFavorites.contains(name);

                    // An entry is skipped when its link already appears in the list shown on
                    // screen or earlier on this same page.
                    boolean isExists = false;
                    for (MangaInfo mangaInfo : activityRef.get().arrManga) if (mangaInfo.link.contentEquals(newManga.link)) isExists = true;
                    if(!isExists) {
                        for (MangaInfo mangaInfo : newData) {
                            if (mangaInfo.link.contentEquals(newManga.link)) {
                                isExists = true;
                                break;
                            }
                        }
                    }
                    if(!isExists) newData.add(newManga);
                }
            } catch (Throwable throwable) {
                // Any failure here, whether in the fetch or from an entry missing an expected
                // element, ends the page early. The entries gathered so far are returned, possibly
                // none.
                throwable.printStackTrace();
            }
            return newData;
        }

        @Override
        public void run() {
            try {
                // activityRef is null only when the task was built with a null activity, and then
                // nothing is fetched.
                if(activityRef != null){
                    // The activity is read only after the fetch, so a screen closed during the fetch
                    // is not kept alive by it. If it has been collected, nothing is posted.
                    final List<MangaInfo> data = fetchManga(params);
                    final SearchByAuthor activity = activityRef.get();
                    if(activity != null) activity.runOnUiThread(() -> showResult(activity, data));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private SearchTask(SearchByAuthor activity, String Url, String page){
            // A null activity leaves activityRef null, which makes run do nothing.
            if(activity != null) activityRef = new WeakReference<>(activity);
            params = new String[]{Url, page};
        }
    }

}
