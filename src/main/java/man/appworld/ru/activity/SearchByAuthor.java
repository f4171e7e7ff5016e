/*
 * Lists the works of one author on a screen of its own. onCreate applies the theme, locale and
 * orientation, reads the author page URL from the "AuthorLink" extra, sets up the list, and queues
 * one AuthorSearchTask on a single-thread executor. The task tries the overlay endpoint, or else
 * scrapes the author page once, then posts the list to showData on the UI thread. showData appends
 * the list to arrManga and refreshes the adapter. Only one task is queued in this class.
 */
package man.appworld.ru.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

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
import man.appworld.ru.adapter.MangaAdap;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import app.core.AdManager;
import app.core.MangaRussianSource;
import app.core.MangaJsonStore;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;

public class SearchByAuthor extends AppCompatActivity {

    /**
     * Shared with mangaAdapter. The scraper also reads it to skip links already shown.
     */
    private ArrayList<MangaInfo> arrManga;
    private RecyclerView mangaListView;
    private MangaAdap mangaAdapter;
    private boolean loadingMore;

    /**
     * Compared with iPage in showData to decide whether to clear the adapter's loading state. Only
     * the overlay path writes it, and it always sets it to iPage.
     */
    private int iPageCount = 1;
    private int iPage = 1;

    /**
     * Author page URL taken from the "AuthorLink" intent extra.
     */
    private String strURL = "";

    private Executor searchExecutor = Executors.newSingleThreadExecutor();

    /**
     * Runs on the UI thread. The toast appears for every empty result.
     */
    private void showData(List<MangaInfo> mangaArray) {
        if (mangaArray.isEmpty()) {
            iPageCount = iPage;
            if (getApplicationContext() != null)
                Toast.makeText(getApplicationContext(), "No manga found!", Toast.LENGTH_SHORT).show();
        } else {
            arrManga.addAll(mangaArray);
        }

        // Only the overlay path changes iPageCount. After a scraped or overlay result both values
        // are 1, so the loading indicator is cleared.
        if (iPage >= iPageCount) {
            mangaAdapter.isLoading = false;
        }

        mangaAdapter.notifyDataSetChanged();

        loadingMore = false;
    }

    /**
     * Holds the activity weakly, so the queued task does not keep a closed screen alive. urls
     * carries the single author URL.
     */
    private static class AuthorSearchTask implements Runnable {
        private WeakReference<SearchByAuthor> searchRef;
        private String[] urls;

        private AuthorSearchTask(SearchByAuthor activity, String... params) {
            if (activity != null) {
                searchRef = new WeakReference<>(activity);
            }
            urls = params;
        }

        /**
         * Tries the overlay first: a non-empty response is parsed and returned, with iPageCount
         * set to iPage either way. Otherwise the author page is scraped, and an empty or partial
         * list is returned instead of an exception.
         */
        private List<MangaInfo> fetchManga(String... urls) {
            List<MangaInfo> mangaArray = new ArrayList<>();

            try {
                if (AppHelper.useHomeHost) {
                    String query = AppHelper.joinStrings(";", urls);
                    query = AppHelper.urlEncodeSpaces(query);
                    String urlShowManga = String.format(AppHelper.HOME_VIEW_URL, "MangaRussian", query, searchRef.get().iPage);
                    String mainPage = AppHelper.fetchUrlWithTimeout(urlShowManga, 20000);

                    if (mainPage != null && !mainPage.isEmpty()) {
                        List<MangaInfo> tmpList = MangaJsonStore.parseMangaList(mainPage);
                        if (tmpList.size() > 0) {
                            searchRef.get().iPageCount = searchRef.get().iPage;
                        } else {
                            searchRef.get().iPageCount = searchRef.get().iPage;
                        }

                        return tmpList;
                    }
                }
            } catch (Throwable ignore) {
                ignore.printStackTrace();
            }

            // Names in FAVORITES mark isFavorites. This path does not consult a block list.
            List<String> favoritesList = AppHelper.getInstance().getPrefsHelper().getStringList("FAVORITES");

            try {
                String baseUrl = MangaRussianSource.baseUrl;

                String url = urls[0];
                HtmlSource htmlSrc = new HtmlSource(url);

                Document doc = htmlSrc.getDocumentFromFetch();
                // Only the first tile container is read. If there is none, els is null and the
                // outer catch returns an empty list.
                Element els = doc.getElementsByClass("tiles row").first();
                // A tile without a desc link throws out of the loop to the outer catch. The tiles
                // parsed before it are still returned, but the remaining tiles are lost.
                for (Element element : els.getElementsByAttributeValueStarting("class", "tile col-sm-6")) {
                    Element eMangaInfoHref = element.getElementsByClass("desc").first().getElementsByTag("a").first();
                    Element eMangaTile = element.getElementsByTag("h4").first();

                    String name = eMangaInfoHref.text();
                    String nameEn = eMangaTile != null ? eMangaTile.text() : "";
                    String views = "";

                    String link = eMangaInfoHref.attr("href");
                    if (!link.startsWith("http")) {
                        link = baseUrl + link;
                    }

                    String image = "";
                    try {
                        Node eCoverImg = element.getElementsByTag("img").first();
                        image = eCoverImg.attr("data-original");
                    } catch (Exception ee) {
                        ee.printStackTrace();
                    }

                    try {
                        // ownText takes only the element's own text, not its children's. A tile
                        // without a "small" element leaves views empty.
                        views = element.getElementsByClass("small").first().ownText();
                    } catch (Exception ee) {
                        ee.printStackTrace();
                    }

                    MangaInfo mangaInfo = new MangaInfo();
                    mangaInfo.name = name;
                    mangaInfo.nameEn = nameEn;
                    mangaInfo.link = link;
                    mangaInfo.desc = "";
                    mangaInfo.genres = "";
                    mangaInfo.imgLink = image;
                    mangaInfo.views = views;
                    try {
                        // Groups the digits, so "45000" gives 45,000 with an English locale's
                        // separator. An empty or non-numeric value throws, and the raw text stays.
                        mangaInfo.views = new DecimalFormat("#,###,###").format(Long.valueOf(views));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    mangaInfo.isFavorites = favoritesList.contains(name);

                    // Duplicates are found by exact, case-sensitive link, checked against both the
                    // shown list and this batch.
                    boolean bExists = false;
                    for (MangaInfo info : searchRef.get().arrManga) {
                        if (info.link.contentEquals(mangaInfo.link)) {
                            bExists = true;
                            break;
                        }
                    }
                    if (!bExists) {
                        for (MangaInfo info : mangaArray) {
                            if (info.link.contentEquals(mangaInfo.link)) {
                                bExists = true;
                                break;
                            }
                        }

                        if (!bExists) {
                            mangaArray.add(mangaInfo);
                        }
                    }
                }
            } catch (Throwable ignore) {
                ignore.printStackTrace();
            }

            return mangaArray;
        }

        @Override
        public void run() {
            try {
                if (searchRef != null) {
                    List<MangaInfo> results = fetchManga(urls);
                    SearchByAuthor activity = searchRef.get();

                    // The activity is read only after the fetch, so a screen closed during it is
                    // not kept alive. If the activity has been collected, the results are dropped.
                    if (activity != null) {
                        activity.runOnUiThread(() -> showResults(activity, results));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private static void showResults(SearchByAuthor activity, List<MangaInfo> results) {
            activity.showData(results);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme is applied before setContentView so the inflated views use it.
        // currentSourceCode is filled once from "MANGA-SOURCE", lowercased, and the same value
        // sets the locale.
        AppHelper.applyThemeById(this, AppHelper.getInstance().getThemeIndex(this));
        if (AppHelper.currentSourceCode == null) {
            SharedPreferences prefs = getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
            String strMangaType = prefs.getString("MANGA-SOURCE", "").toLowerCase();

            AppHelper.setLocale(getApplicationContext(), strMangaType);
            AppHelper.currentSourceCode = strMangaType;
        }
        setContentView(R.layout.fragment_list);

        try {
            // If the orientation lookup fails, the error is logged and the requested orientation
            // is left unchanged.
            setRequestedOrientation(AppHelper.getInstance().getScreenOrientation(SearchByAuthor.this));
        } catch (Throwable th2) {
            th2.printStackTrace();
        }

        // getStringExtra returns null when the intent has no such extra, and that value is then
        // passed as the task's only URL.
        strURL = getIntent().getStringExtra("AuthorLink");

        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);

        // The title is the "works" string followed by AppHelper.lastAuthor.
        String strOther = AppHelper.getStringRes(R.string.works) + " " + AppHelper.lastAuthor;
        ab.setTitle(strOther);

        // Stays true until showData clears it when the single result arrives.
        loadingMore = true;
        mangaListView = findViewById(R.id.list);
        arrManga = new ArrayList<>();

        ToolTipRelativeLayout toolTipRelativeLayout = findViewById(R.id.activity_main_tooltipRelativeLayout);
        mangaAdapter = new MangaAdap(this, arrManga, -1, toolTipRelativeLayout);

        // The list and adapter are handed to AdManager, and the activity is detached from it again
        // in onDestroy.
        AdManager.attach(this, mangaListView, mangaAdapter);

        mangaListView.setLayoutManager(new LinearLayoutManager(this));
        mangaListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(this, 0));
        mangaListView.addItemDecoration(new VerticalSpaceItemDecorator(2));

        // Queues the only fetch for this screen, which runs off the UI thread.
        searchExecutor.execute(new AuthorSearchTask(this, strURL));
    }

    /**
     * Shutting down lets an already-queued task finish, and that task posts its results only if
     * the activity is still reachable.
     */
    @Override
    protected void onDestroy() {
        ((ExecutorService) searchExecutor).shutdown();
        AdManager.detach(this);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow in the action bar behaves like Back. Any other item falls through to the
        // superclass.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else {
            // Handle your other action bar items...
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Inflates the main_filter menu into the action bar.
        inflater.inflate(R.menu.main_filter, menu);
        return true;
    }
}
