/*
 * Shows a paged list of manga matching AppHelper.lastTitle inside a fragment. onCreateView builds
 * the search URL and queues a SearchTask on a single-thread executor. The task's fetchManga tries
 * the overlay endpoint, then scrapes the site, and posts the list to the UI thread, where showData
 * appends it to arrManga and refreshes the adapter. iPage, iPageCount, loadingMore and arrManga
 * are shared between the UI thread and the task. Reaching the bottom of the list queues the next
 * page only while iPageCount is above iPage and no earlier request is still pending.
 */
package man.appworld.ru.activity;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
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

import app.core.MangaRussianSource;
import app.core.ChapterFetcher;
import app.core.MangaJsonStore;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.select.Elements;

public class FragmentSearch extends Fragment {
    /**
     * Activity used to post results back to the UI thread. It is set in onCreateView from
     * getActivity(), or from AppHelper's current activity when the fragment has none yet.
     */
    private Activity mActivity;

    /**
     * Backing list shared with mangaAdapter. showData appends each fetched page to it, and the
     * scraper reads it to drop names already shown.
     */
    private ArrayList<MangaInfo> arrManga;
    private RecyclerView mangaListView;
    private MangaAdap mangaAdapter;
    /**
     * True from the moment a page request is queued until showData handles its result. It keeps
     * the scroll listener from queueing a second request for the same page.
     */
    private boolean loadingMore;
    /**
     * Upper bound for paging, since the scroll listener loads more only while iPageCount > iPage.
     * fetchManga raises it (to iPage + 1 on a non-empty overlay page, or to 100 on site "9"), and
     * an empty page brings it back to iPage, which stops paging.
     */
    private int iPageCount = 1;
    /**
     * One-based number of the page last requested. It is reset to 1 in onCreateView and
     * incremented by the scroll listener.
     */
    private int iPage = 1;

    /**
     * Base search URL built in onCreateView. For site "9" it ends in "&page=", and the page number
     * is passed to the task as a separate argument.
     */
    private String strURL = "";

    /**
     * A single thread, so page requests run one at a time in the order they were queued. It is
     * shut down in onDestroy.
     */
    private Executor searchExecutor = Executors.newSingleThreadExecutor();

    /**
     * Runs on the UI thread. An empty page ends paging by setting iPageCount to iPage: after page
     * 3 comes back empty, 3 > 3 is false, so the scroll listener stops. The toast shows only when
     * nothing has been loaded at all.
     */
    private void showData(List<MangaInfo> mangaArray) {
        mangaAdapter.isLoading = false;
        loadingMore = false;
        if (mangaArray.isEmpty()) {
            iPageCount = iPage;
            if (getContext() != null && arrManga.size() == 0) {
                Toast.makeText(getContext(), "No manga found!", Toast.LENGTH_SHORT).show();
            }
        } else {
            arrManga.addAll(mangaArray);
        }

        // Reached on both branches, so the adapter also redraws after its isLoading flag is
        // cleared.
        mangaAdapter.notifyDataSetChanged();
    }

    /**
     * Static and holding the fragment weakly, so a task waiting in the queue does not on its own
     * keep a destroyed fragment in memory. urls holds the base URL and the page number as strings.
     */
    private static class SearchTask implements Runnable {
        private WeakReference<FragmentSearch> searchRef;
        private String[] urls;

        /**
         * A null fragment leaves searchRef null, and run then does nothing.
         */
        public SearchTask(FragmentSearch fragment, String... params) {
            if (fragment != null) {
                searchRef = new WeakReference<>(fragment);
            }
            urls = params;
        }

        /**
         * Tries the overlay endpoint first when AppHelper.useHomeHost is set, and returns
         * straight away on any non-empty response. Otherwise, or on any exception, it falls
         * through to scraping the site. It returns an empty list instead of throwing.
         */
        private List<MangaInfo> fetchManga(String... urls) {
            List<MangaInfo> mangaArray = new ArrayList<>();
            try {
                if (AppHelper.useHomeHost) {
                    // The arguments are joined with ";", so ("…&page=", "2") becomes "…&page=;2".
                    // The result is space-encoded and placed into HOME_VIEW_URL together with the
                    // source name and the current page.
                    String query = AppHelper.joinStrings(";", urls);
                    query = AppHelper.urlEncodeSpaces(query);
                    String urlShowManga = String.format(AppHelper.HOME_VIEW_URL, "MangaRussian", query, searchRef.get().iPage);
                    String mainPage = AppHelper.fetchUrlWithTimeout(urlShowManga, 20000);

                    if (mainPage != null && !mainPage.isEmpty()) {
                        List<MangaInfo> tmpList = MangaJsonStore.parseMangaList(mainPage);
                        if (tmpList.size() > 0) {
                            // A non-empty overlay page allows one more request: with iPage = 2,
                            // iPageCount becomes 3. An empty list sets it equal to iPage, which
                            // stops paging. The field is written from this background thread.
                            searchRef.get().iPageCount = (searchRef.get().iPage + 1);
                        } else {
                            searchRef.get().iPageCount = searchRef.get().iPage;
                        }

                        return tmpList;
                    }
                }
            } catch (Throwable ignore) {
                ignore.printStackTrace();
            }

            try {
                // Both lists are read on every call. Names in blockList are skipped, and names in
                // favoritesList mark isFavorites.
                List<String> favoritesList = AppHelper.getInstance().getPrefsHelper().getStringList("FAVORITES");
                List<String> blockList = AppHelper.getInstance().getPrefsHelper().getStringList("BLOCK");

                String baseUrl = MangaRussianSource.baseUrl;
                // Site "9" hands the URL parts and the shown list to ChapterFetcher. iPageCount is
                // set to 100, so the scroll listener keeps asking for pages until one comes back
                // empty, which resets it to iPage.
                if (MangaRussianSource.siteId.equalsIgnoreCase("9")) {
                    searchRef.get().iPageCount = 100;
                    mangaArray = ChapterFetcher.parseListingPage(urls, searchRef.get().arrManga);
                    if (mangaArray.size() == 0) {
                        searchRef.get().iPageCount = searchRef.get().iPage;
                    }
                } else {
                    // Standard search logic
                    String url = urls[0];
                    // Only urls[0] is fetched on this path, and the page-number argument is not
                    // read.
                    HtmlSource htmlSrc = new HtmlSource(url);

                    Document doc = htmlSrc.getDocumentFromFetch();
                    Elements tiles = doc.getElementsByClass("tiles row");
                    // When the fetched page has no tile container, the document is requested again
                    // through getDocumentForScript with the same class name.
                    if (tiles.size() == 0) {
                        doc = new HtmlSource(url).getDocumentForScript("tiles row");
                    }

                    // If neither document has the container, first() returns null and the loop
                    // throws. The outer catch then returns an empty list.
                    tiles = doc.body().getElementsByClass("tiles row");
                    // If a tile lacks its desc link or tile-info block, only that tile is skipped
                    // by the catch at the end of the loop body.
                    for (Element element : tiles.first().getElementsByAttributeValueStarting("class", "tile col-")) {
                        try {
                        Element eMangaInfoHref = element.getElementsByClass("desc").first().getElementsByTag("a").first();
                        Element eMangaTile = element.getElementsByTag("h4").first();
                        Node eCoverImg = element.getElementsByTag("img").first();

                        Element eAuthorEl = element.getElementsByClass("tile-info").first().getElementsByClass("person-link").first();
                        Elements eGenres = element.getElementsByClass("tile-info").first().getElementsByClass("element-link");
                        Element eLastViewed = element.getElementsByClass("tile-info").first().getElementsByClass("small").first();

                        String name = eMangaInfoHref.text();
                        String nameOriginal = (eMangaTile != null ? eMangaTile.text() : "");
                        String views = "";
                        // A tile is kept only when it has both a views line and an author link;
                        // any other tile is skipped without a log. The views text has its label
                        // removed.
                        if (eLastViewed != null && eAuthorEl != null) {
                            views = eLastViewed.text().replace("Просмотров:", "").trim();
                            String authorName = eAuthorEl.text().trim();
                            String genres = "";
                            for (Element elGenre : eGenres) {
                                // Genre names are joined with a trailing space each, so two genres
                                // A and B give "A B ".
                                genres = genres + elGenre.text().trim() + " ";
                            }

                            String link = eMangaInfoHref.attr("href");
                            // Relative links get baseUrl prepended, so "/x" becomes baseUrl +
                            // "/x".
                            if (!link.startsWith("http")) {
                                link = baseUrl + link;
                            }
                            String image = "";
                            try {
                                image = eCoverImg.attr("data-original");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // Blocked titles are matched by exact, case-sensitive name.
                            if (blockList.contains(name))
                                continue;

                            MangaInfo mangaInfo = new MangaInfo();
                            mangaInfo.name = name;
                            mangaInfo.nameEn = nameOriginal;
                            mangaInfo.link = link;
                            mangaInfo.desc = "";
                            mangaInfo.genres = genres;
                            mangaInfo.author = authorName;
                            mangaInfo.imgLink = image;
                            mangaInfo.views = views;
                            try {
                                // Groups the digits, so "1234567" gives 1,234,567 with an English
                                // locale's separator. A non-numeric value such as "1.2k" throws,
                                // and the raw text is kept.
                                mangaInfo.views = new DecimalFormat("#,###,###").format(Long.valueOf(views));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            mangaInfo.isFavorites = favoritesList.contains(name);

                            // Drops a title whose name, ignoring case, is already in the shown
                            // list or appears earlier in this page.
                            boolean bExists = false;
                            for (MangaInfo info : searchRef.get().arrManga) {
                                if (info.name.equalsIgnoreCase(mangaInfo.name)) {
                                    bExists = true;
                                    break;
                                }
                            }

                            if (!bExists) {
                                for (MangaInfo info : mangaArray) {
                                    if (info.name.equalsIgnoreCase(mangaInfo.name)) {
                                        bExists = true;
                                        break;
                                    }
                                }

                                if (!bExists) {
                                    mangaArray.add(mangaInfo);
                                }
                            }
                        }
                        } catch (Throwable e) {
                            e.printStackTrace();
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
            // The fragment is held strongly from before the fetch until the result is posted.
            // fetchManga catches its own errors and returns a list, and the results are dropped if
            // the fragment or its activity is gone.
            try {
                if (searchRef != null) {
                    FragmentSearch fragment = searchRef.get();
                    List<MangaInfo> results = fetchManga(urls);

                    if (fragment != null && fragment.mActivity != null) {
                        Activity mainActivity = fragment.mActivity;
                        // showData touches the adapter, so it has to run on the UI thread.
                        mainActivity.runOnUiThread(() -> showResults(fragment, results));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private static void showResults(FragmentSearch fragment, List<MangaInfo> results) {
            fragment.showData(results);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list, container, false);

        // Reset here so a recreated view starts again from page 1. loadingMore stays true until
        // the first result arrives, so scrolling cannot queue page 2 early.
        iPage = 1;
        iPageCount = 1;
        loadingMore = true;

        mActivity = getActivity();
        if (mActivity == null)
            mActivity = AppHelper.getInstance().getCurrentActivity();

        mangaListView = view.findViewById(R.id.list);
        // A new list is created for each view, so earlier results are not carried over.
        arrManga = new ArrayList<>();

        ToolTipRelativeLayout toolTipRelativeLayout = view.findViewById(R.id.activity_main_tooltipRelativeLayout);
        mangaAdapter = new MangaAdap(mActivity, arrManga, -1, toolTipRelativeLayout);

        mangaListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // canScrollVertically(1) returns false once the list cannot scroll further down.
                if (!recyclerView.canScrollVertically(1)) { // Check if we reached the end of the list
                    // For example, after a non-empty overlay page 1, iPageCount is 2 and iPage is
                    // 1, so iPage becomes 2 and page 2 is queued.
                    if (!loadingMore && iPageCount > iPage) {
                        loadingMore = true;
                        iPage++;
                        // Site "9" rebuilds strURL from AppHelper.lastTitle for every page. Other
                        // sites reuse the strURL built in onCreateView.
                        if (MangaRussianSource.siteId.equalsIgnoreCase("9")) {
                            String encodedTitle = Uri.encode(AppHelper.lastTitle).replace("%20", "+");
                            strURL = MangaRussianSource.searchUrl + encodedTitle + "&page=";
                            searchExecutor.execute(new SearchTask(FragmentSearch.this, strURL, String.valueOf(iPage)));
                        } else {
                            searchExecutor.execute(new SearchTask(FragmentSearch.this, strURL, String.valueOf(iPage)));
                        }
                    }
                }
            }
        });
        mangaListView.setAdapter(mangaAdapter);
        mangaListView.setLayoutManager(new LinearLayoutManager(getContext()));
        mangaListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 0));
        mangaListView.addItemDecoration(new VerticalSpaceItemDecorator(2));

        // Requests page 1. The title is URL-encoded with spaces as "+", so "one piece" becomes
        // "one+piece" and "a&b" becomes "a%26b". Site "9" uses
        // searchUrl with "&page=", and other sites use listUrl.
        if (MangaRussianSource.siteId.equalsIgnoreCase("9")) {
            String encodedTitle = Uri.encode(AppHelper.lastTitle).replace("%20", "+");
            strURL = MangaRussianSource.searchUrl + encodedTitle + "&page=";
            searchExecutor.execute(new SearchTask(this, strURL, String.valueOf(iPage)));
        } else {
            String encodedTitle = Uri.encode(AppHelper.lastTitle).replace("%20", "+");
            strURL = MangaRussianSource.listUrl + encodedTitle;
            searchExecutor.execute(new SearchTask(this, strURL, String.valueOf(iPage)));
        }

        return view;
    }

    public static FragmentSearch newInstance() {
        return new FragmentSearch();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Shutting down lets tasks that are already queued finish, but new submissions are rejected.
     */
    @Override
    public void onDestroy() {
        ((ExecutorService) searchExecutor).shutdown();
        super.onDestroy();
    }
}
