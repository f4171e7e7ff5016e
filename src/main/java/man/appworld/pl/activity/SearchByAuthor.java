/*
 * Lists manga by the author in AppHelper.lastAuthor, loading page by page as the user scrolls.
 * AuthorSearchTask runs on a single-thread executor. It first tries the home host's JSON view when
 * AppHelper.useHomeHost is set; otherwise it scrapes the mangadex author search with jsoup,
 * keeping only titles found in MangaPolishSource's list that are not blocked and not already
 * shown. Results reach showData on the UI thread, which appends them to arrManga for MangaAdap.
 * iPage, iPageCount and loadingMore are shared by the scroll listener, the task and showData.
 */
package man.appworld.pl.activity;

import android.content.Context;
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
import man.appworld.module.MangaInfo;
import man.appworld.pl.adapter.MangaAdap;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import app.core.AdManager;
import app.core.MangaPolishSource;
import app.core.MangaJsonStore;

import org.jsoup.internal.StringUtil;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class SearchByAuthor extends AppCompatActivity {

    private RecyclerView mangaListView;
    private ArrayList<MangaInfo> arrManga;
    private MangaAdap mangaAdapter;

    private Executor searchExecutor = Executors.newSingleThreadExecutor();
    /**
     * Set whenever a page is queued and cleared in showData, so the scroll listener does not queue
     * another page while one is loading.
     */
    private boolean loadingMore;
    /**
     * Highest page known to exist. fetchPage raises it from the pagination links or the home host
     * reply, and showData lowers it to iPage when a page comes back empty, which stops further
     * loading.
     */
    private int iPageCount = 1;
    private int iPage = 1;
    private String strURL = "";

    /**
     * Example: page 3 returning nothing sets iPageCount to 3 and shows a toast. Since 3 >= 3,
     * isLoading is cleared, and the scroll listener then requests no further pages.
     */
    private void showData(List<MangaInfo> manga) {
        if (manga.isEmpty()) {
            iPageCount = iPage;
            if (getApplicationContext() != null) {
                Toast.makeText(getApplicationContext(), "No manga found!", Toast.LENGTH_SHORT).show();
            }
        } else {
            arrManga.addAll(manga);
        }

        // The adapter's isLoading is cleared only when no later page is known.
        if (iPage >= iPageCount) {
            mangaAdapter.isLoading = false;
        }

        mangaAdapter.notifyDataSetChanged();
        loadingMore = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppHelper.applyThemeById(this, AppHelper.getInstance().getThemeIndex(this));

        if (AppHelper.currentSourceCode == null) {
            String source = getSharedPreferences("RootInfo", Context.MODE_PRIVATE)
                    .getString("MANGA-SOURCE", "").toLowerCase();
            AppHelper.setLocale(getApplicationContext(), source);
            AppHelper.currentSourceCode = source;
        }

        setContentView(R.layout.fragment_search);

        try {
            setRequestedOrientation(AppHelper.getInstance().getScreenOrientation(this));
        } catch (Throwable ex) {
            ex.printStackTrace();
        }

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(AppHelper.getStringRes(R.string.author) + " " + AppHelper.lastAuthor);

        // Paging is reset for a fresh search. loadingMore starts true because the first page is
        // queued below, and it must block scroll-triggered loads until that page arrives.
        iPage = 1;
        iPageCount = 1;
        loadingMore = true;

        mangaListView = findViewById(R.id.mangaList);
        arrManga = new ArrayList<>();
        ToolTipRelativeLayout toolTipRelativeLayout = findViewById(R.id.activity_main_tooltipRelativeLayout);
        mangaAdapter = new MangaAdap(this, arrManga, -1, toolTipRelativeLayout);

        mangaListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // canScrollVertically(1) being false means the list is at its bottom. Example:
                // page 1 found pagination links up to 4, so iPageCount 4 > iPage 1 and page 2 is
                // queued.
                if (!recyclerView.canScrollVertically(1) && !loadingMore && iPageCount > iPage) {
                    loadingMore = true;
                    // iPage is increased on the UI thread before the task is queued; the home host
                    // path reads it back from the activity when building its URL.
                    iPage++;
                    searchExecutor.execute(new AuthorSearchTask(SearchByAuthor.this, strURL, String.valueOf(iPage)));
                }
            }
        });

        AdManager.attach(this, mangaListView, mangaAdapter);

        mangaListView.setLayoutManager(new LinearLayoutManager(this));
        mangaListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(this, 0));
        mangaListView.addItemDecoration(new VerticalSpaceItemDecorator(2));

        // Passed as params[0]. The HTML path builds its own URL from lastAuthor and params[1].
        strURL = "https://mangadex.org/search?author=%s&p=%s";
        searchExecutor.execute(new AuthorSearchTask(this, strURL, String.valueOf(iPage)));
    }

    @Override
    protected void onDestroy() {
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
     * Fetches one page and hands it to showData. params holds the URL format and the page number
     * as a string: the home host path joins both, while the HTML path uses only params[1].
     */
    private static class AuthorSearchTask implements Runnable {
        private WeakReference<SearchByAuthor> activityRef;
        private String[] params;

        private AuthorSearchTask(SearchByAuthor activity, String... params) {
            // A null activity leaves activityRef null, and run then does nothing.
            if (activity != null) {
                this.activityRef = new WeakReference<>(activity);
            }
            this.params = params;
        }

        @Override
        public void run() {
            try {
                if (activityRef != null) {
                    // fetchPage blocks on the executor thread. If the activity has been collected
                    // by the time it returns, the result is dropped.
                    List<MangaInfo> data = fetchPage(params);
                    SearchByAuthor act = activityRef.get();
                    if (act != null) {
                        act.runOnUiThread(() -> showResults(act, data));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private List<MangaInfo> fetchPage(String... params) {
            try {
                // The params are joined with ';', spaces are encoded, and the request is sent with
                // the current page and a 20000 ms timeout. Any items set iPageCount to iPage + 1
                // so another page can be asked for; none set it to iPage. A null or empty reply,
                // or any throwable, falls through to the HTML scrape.
                if (AppHelper.useHomeHost) {
                    String secondary = AppHelper.urlEncodeSpaces(AppHelper.joinStrings(";", params));
                    String response = AppHelper.fetchUrlWithTimeout(
                            String.format(AppHelper.HOME_VIEW_URL, "MangaPolish", secondary, activityRef.get().iPage), 20000);
                    if (response != null && !response.isEmpty()) {
                        List<MangaInfo> parsed = MangaJsonStore.parseMangaList(response);
                        if (parsed.size() > 0) {
                            activityRef.get().iPageCount = activityRef.get().iPage + 1;
                        } else {
                            activityRef.get().iPageCount = activityRef.get().iPage;
                        }
                        return parsed;
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

            List<MangaInfo> fresh = new ArrayList<>();
            // Favorites and the block list are read again for every page, so changes made between
            // pages take effect.
            List<String> favorites = AppHelper.getInstance().getPrefsHelper().getStringList("FAVORITES");
            List<String> blockList = AppHelper.getInstance().getPrefsHelper().getStringList("BLOCK");

            try {
                // The author is trimmed, URI-encoded and escaped, and params[1] gives the page.
                // For example, author " Oda " on page "2" yields search?author=Oda&p=2.
                String urlFormat = String.format(new Locale("en"), "https://mangadex.org/search?author=%s&p=%s",
                        AppHelper.escapeUrlChars(Uri.encode(AppHelper.lastAuthor.trim())), params[1]);

                // Acts as an allowlist: entries whose exact title is not in this list are skipped
                // below.
                List<MangaInfo> sortedList = MangaPolishSource.getInstance().getMangaList();

                // Replace any existing language and login cookies with fixed values
                String existingCookie = !AppHelper.isBlank(AppHelper.cookieStore.get("https://mangadex.org"))
                        ? AppHelper.cookieStore.get("https://mangadex.org")
                        .replaceAll(";mangadex_display_lang=\\d", "")
                        .replaceAll(";mangadex_filter_langs=\\d", "")
                        .replaceAll(";mangadex_rememberme_token=\\w+", "")
                        : "";
                // Stripping the pairs first keeps them from piling up across requests. For
                // example, "a=1;mangadex_display_lang=2" becomes "a=1" before the fixed pairs are
                // appended.
                AppHelper.cookieStore.put("https://mangadex.org", existingCookie +
                        ";mangadex_display_lang=3;mangadex_filter_langs=3;" +
                        "mangadex_rememberme_token=YOUR_REMEMBERME_TOKEN");

                Document doc = new HtmlSource(urlFormat).getDocumentFromFetch();

                // If the host's cookie no longer holds the token after the fetch, the pairs are
                // appended again and the page is fetched once more. The second document is used
                // whatever it contains.
                if (!AppHelper.cookieStore.get("https://mangadex.org").contains("mangadex_rememberme_token")) {
                    AppHelper.cookieStore.put("https://mangadex.org", AppHelper.cookieStore.get("https://mangadex.org") + ";mangadex_display_lang=3;mangadex_filter_langs=3;" + "mangadex_rememberme_token=YOUR_REMEMBERME_TOKEN");
                    Document retryDoc = new HtmlSource(urlFormat).getDocumentFromFetch();
                    doc = retryDoc;
                }

                // Raises iPageCount to the largest numeric pagination label and never lowers it
                // here; non-numeric labels are ignored. Example: labels 1, 2, 3 with iPageCount 1
                // give 3.
                Element paginationDiv = doc.body().getElementsByClass("pagination").first();
                if (paginationDiv != null) {
                    Elements pageLinks = paginationDiv.getElementsByTag("a");
                    for (Element pageLink : pageLinks) {
                        String pageText = pageLink.text();
                        if (StringUtil.isNumeric(pageText)) {
                            int page = Integer.parseInt(pageText);
                            if (activityRef.get().iPageCount < page) {
                                activityRef.get().iPageCount = page;
                            }
                        }
                    }
                }

                Elements mangaEntries = doc.getElementsByClass("manga-entry");
                for (Element entry : mangaEntries) {
                    Element mangaTitleLink = entry.getElementsByClass("manga_title").first();
                    Element coverImg = entry.getElementsByTag("img").first();
                    Element ratingSpan = entry.getElementsByAttributeValueEnding("title", "votes").first();
                    Element viewsSpan = entry.getElementsByAttributeValueEnding("title", "Views").first();
                    Element descContainer = entry.getElementsByTag("div").last();

                    // An entry without a rating gets an empty one. If any other of these elements is
                    // missing, the exception is caught below. The rest of the page is then dropped,
                    // but entries collected so far are still returned.
                    String mangaTitle = mangaTitleLink.text().trim();
                    String mangaLink = AppHelper.resolveUrl("https://mangadex.org", mangaTitleLink.attr("href"));
                    String imgLink = AppHelper.resolveUrl("https://mangadex.org", coverImg.attr("src"));
                    String ratingVal = ratingSpan != null ? ratingSpan.text().trim() : "";
                    String viewsVal = viewsSpan.text().trim();
                    String descVal = descContainer.text().trim();

                    // Block-list matching is exact and case-sensitive on the trimmed title.
                    if (blockList.contains(mangaTitle)) continue;

                    boolean knownManga = false;
                    for (MangaInfo m : sortedList) {
                        if (m.name.contentEquals(mangaTitle)) {
                            knownManga = true;
                            break;
                        }
                    }
                    if (knownManga) {
                        MangaInfo info = new MangaInfo();
                        info.name = mangaTitle;
                        info.link = mangaLink;
                        info.imgLink = imgLink;
                        info.rate = ratingVal;
                        info.views = viewsVal;
                        info.desc = descVal;
                        info.isFavorites = favorites.contains(mangaTitle);

                        // Duplicates are found by link, first among rows already shown in arrManga
                        // and then among this page's earlier entries, so a title repeated across
                        // pages appears once.
                        boolean alreadyInList = false;
                        for (MangaInfo a : activityRef.get().arrManga) {
                            if (a.link.contentEquals(info.link)) { alreadyInList = true; break; }
                        }
                        if (alreadyInList) continue;

                        for (MangaInfo f : fresh) {
                            if (f.link.contentEquals(info.link)) { alreadyInList = true; break; }
                        }
                        if (!alreadyInList) fresh.add(info);
                    }
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
            // Empty when nothing matched or the scrape failed before the first entry; showData
            // then treats this page as the last.
            return fresh;
        }

        /**
         * Called on the UI thread through the runOnUiThread post in run.
         */
        private static void showResults(SearchByAuthor act, List<MangaInfo> data) {
            act.showData(data);
        }
    }
}
