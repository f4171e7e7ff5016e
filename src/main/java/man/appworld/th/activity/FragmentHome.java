/*
 * Shows a paged list of titles from the site, loading one page at a time on a single-thread
 * executor. onCreateView builds the listing URL from the saved search or the default list URL plus
 * the saved sort order, then queues page 1. The scroll listener queues the next page when the list
 * reaches its end, no load is running, and iPageCount exceeds iPage. HomeLoader tries a JSON
 * endpoint when AppHelper.useHomeHost is set, otherwise scrapes the HTML page, and updates
 * iPageCount as it goes. showData then appends the page on the UI thread. loadingMore is set
 * before each load and cleared in showData, so scrolling never queues a second page while one is
 * pending.
 */
package man.appworld.th.activity;

import man.appworld.R;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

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
import man.appworld.ShadowVerticalSpaceItemDecorator;
import man.appworld.VerticalSpaceItemDecorator;
import man.appworld.module.MangaInfo;
import man.appworld.th.adapter.MangaAdap;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import app.core.MangaJsonStore;
import app.core.MangaThaiSite;

import org.jsoup.internal.StringUtil;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class FragmentHome extends Fragment {

    private ArrayList<MangaInfo> arrManga;
    /**
     * Highest page known to exist. The scraper raises it from the pager labels and the JSON path
     * sets it to iPage + 1 or iPage. The scroll listener only loads more while it exceeds iPage.
     */
    private int iPageCount = 1;
    private int iPage = 1;
    private RecyclerView mangaListView;
    private MangaAdap mangaAdapter;
    private boolean loadingMore;
    /**
     * Listing URL without a page number; each loader receives it together with the page number as
     * text.
     */
    private String strURL = "";
    /**
     * Kept so the loader can post to the UI thread and recreate the activity from the executor
     * thread.
     */
    private Activity mActivity = null;
    private Executor mainExecutor = Executors.newSingleThreadExecutor();
    /**
     * The listing URL whose empty page last cleared the cookies and recreated the activity, until a
     * page with items clears it, so the same empty page does not do it again.
     */
    private static String cookiesClearedFor = "";

    /**
     * Appends instead of replacing, since each call carries one page. The adapter's loading flag
     * is cleared once the last known page is reached or a page brings 8 items or fewer. For
     * example, page 3 of 5 with 20 items keeps it set, while page 5 clears it.
     */
    private void showData(List<MangaInfo> values) {
        if (iPage >= iPageCount || values.size() <= 8)
            mangaAdapter.isLoading = false;
        loadingMore = false;
        if (!values.isEmpty())
            arrManga.addAll(values);

        mangaAdapter.notifyDataSetChanged();
    }

    private class HomeLoader implements Runnable {
        private WeakReference<FragmentHome> homeRef;
        private String[] queries;

        public HomeLoader(FragmentHome fragment, String... query) {
            if (fragment != null) {
                homeRef = new WeakReference<>(fragment);
            }
            this.queries = query;
        }

        /**
         * query[0] is the listing URL and query[1] the page number as text; returns the items of
         * that one page.
         */
        private List<MangaInfo> fetchPage(String... query) {

            try {
                if (AppHelper.useHomeHost) {
                    // The query parts are joined with ';' and spaces are encoded to form the
                    // endpoint. Any non-empty response is used even if it parses to no items. A
                    // null or empty response, or any throwable, falls through to scraping.
                    String endPoint = AppHelper.urlEncodeSpaces(AppHelper.joinStrings(";", query));
                    String url = String.format(AppHelper.HOME_VIEW_URL, "MangaThai", endPoint, homeRef.get().iPage);
                    String res = AppHelper.fetchUrlWithTimeout(url, 20000);

                    if (res != null && !res.isEmpty()) {

                        List<MangaInfo> arrManga = MangaJsonStore.parseMangaList(res);
                        // The JSON carries no page count, so a page with items allows exactly one
                        // more request and an empty page stops paging.
                        if (arrManga.size() > 0)
                            homeRef.get().iPageCount = homeRef.get().iPage + 1;
                        else
                            homeRef.get().iPageCount = homeRef.get().iPage;

                        return arrManga;
                    }
                }
            } catch (Throwable th) {
                th.printStackTrace();
            }

            MangaInfo mangaInfo;
            List<MangaInfo> arrManga = new ArrayList<MangaInfo>();
            Element doc;
            Element name;

            // Read once per page: FAVORITES marks rows and BLOCK names are left out.
            ArrayList<String> mangas = AppHelper.getInstance().getPrefsHelper().getStringList("FAVORITES");
            ArrayList<String> blocks = AppHelper.getInstance().getPrefsHelper().getStringList("BLOCK");

            try {
                // The page number text is appended directly: a listing URL plus "2" requests page
                // 2.
                String longURL = query[0] + query[1];
                // The first attempt looks for the title-block marker; if no blocks are found, the
                // page is fetched again through getDocumentFromFetch.
                doc = new HtmlSource(longURL).getDocumentForScript("class=\"nde\"");

                if (doc.getElementsByClass("nde").size() == 0) {
                    doc = new HtmlSource(longURL).getDocumentFromFetch();
                }

                // If there are still none, an empty list is returned. Cookies for
                // MangaThaiSite.hosts are cleared and the activity is recreated, but only once for
                // the same page, so a genre that rightly has no titles shows an empty list instead
                // of recreating it for ever.
                if (doc.getElementsByClass("nde").size() == 0) {
                    if (!longURL.equals(cookiesClearedFor)) {
                        cookiesClearedFor = longURL;
                        AppHelper.clearCookiesForUrls(MangaThaiSite.hosts);
                        homeRef.get().mActivity.runOnUiThread(() -> recreateActivity());
                    }
                    return arrManga;
                }
                // A page with items resets the marker, so a later empty result for that URL can
                // clear cookies again.
                cookiesClearedFor = "";

                Element sctContentEl = doc.getElementById("sct_content");

                if (sctContentEl != null) {
                    // Raises iPageCount to the largest numeric pager label and ignores labels that
                    // are not numbers. Labels 1, 2, 3 and 12 give 12, unless iPageCount is already
                    // higher.
                    Element pageGroupEl = sctContentEl.getElementsByClass("pgg").first();
                    if (pageGroupEl != null) {
                        Elements pageNumbers = pageGroupEl.getElementsByTag("li");
                        for (Element pageNum : pageNumbers) {
                            String pGs = pageNum.text();

                            if (StringUtil.isNumeric(pGs)) {
                                int pageCnt = Integer.parseInt(pGs);
                                if (homeRef.get().iPageCount < pageCnt)
                                    homeRef.get().iPageCount = pageCnt;
                            }
                        }
                    }
                }

                Elements elems = doc.getElementsByClass("nde");

                for (Element elem : elems) {
                    name = elem.getElementsByTag("img").first();
                    Element info = elem.getElementsByClass("ttl").first();
                    Element view = elem.getElementsByClass("vws").first();

                    String eName = info.text();
                    String eLink = info.attr("href");
                    String eImg = name.attr("src");

                    // Exact-name match; a blocked title is skipped before any row is built.
                    if (blocks.contains(eName)) continue;

                    mangaInfo = new MangaInfo();
                    mangaInfo.name = eName;
                    mangaInfo.link = eLink;
                    mangaInfo.imgLink = eImg;
                    // The greedy pattern removes everything through the last " - " in the alt
                    // text, so "A - B - C" becomes "C"; alt text without " - " is kept whole.
                    mangaInfo.genres = name.attr("alt").replaceAll(".* - ", "");

                    // Non-digits are stripped before formatting, so "12,345 views" becomes 12345
                    // and is shown as "12,345 views". If no digits remain, views stays unset.
                    String eView = AppHelper.getElementText(view, "").replaceAll("[^\\d]", "");
                    if (!AppHelper.isBlank(eView)) {
                        DecimalFormat myFormatter = new DecimalFormat("#,###,###");
                        String output = myFormatter.format(Long.valueOf(eView));
                        mangaInfo.views = output + " views";
                    }

                    // Marked by exact name match against the stored favorites.
                    mangaInfo.isFavorites = mangas.contains(eName);

                    arrManga.add(mangaInfo);
                }
            } catch (Throwable th) {
                // Any throwable ends parsing. Items added before it are still returned; an error
                // before the loop yields an empty list.
                th.printStackTrace();
            }

            return arrManga;
        }

        /**
         * Sets loadingMore on the UI thread before fetching, then posts the page to showData. The
         * mActivity used here is the field of the fragment that created this loader. If the
         * fragment was unreachable or mActivity is null, nothing is posted and loadingMore is not
         * cleared.
         */
        @Override
        public void run() {
            try {
                if (homeRef != null) {
                    FragmentHome fragment = homeRef.get();

                    if (fragment != null) {
                        fragment.getActivity().runOnUiThread(() -> setLoadingFlag(fragment));
                    }

                    final List<MangaInfo> values = fetchPage(queries);

                    if (fragment != null && mActivity != null) {
                        mActivity.runOnUiThread(() -> showResults(fragment, values));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Runs on the UI thread after the site cookies were cleared, so the activity is rebuilt
         * without them.
         */
        private void recreateActivity() {
            homeRef.get().mActivity.recreate();
        }

        private static void setLoadingFlag(FragmentHome fragment) {
            fragment.loadingMore = true;
        }

        private static void showResults(FragmentHome fragment, List<MangaInfo> values) {
            fragment.showData(values);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Reports section 1 to Main only when neither a search query nor a last page URL is
        // stored.
        if (AppHelper.lastSearchQuery.isEmpty() && AppHelper.lastPageUrl.isEmpty()) {
            ((Main) activity).onSectionAttached(1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.activity_home, container, false);

        // Paging restarts with each new view. loadingMore starts true, so the scroll listener
        // cannot queue a page before the first load reaches showData.
        iPage = 1;
        iPageCount = 1;
        loadingMore = true;

        mActivity = getActivity();

        if (mActivity == null) {
            // Falls back to the activity AppHelper tracks when the fragment has no activity yet.
            mActivity = AppHelper.getInstance().getCurrentActivity();
        }

        mangaListView = rootView.findViewById(R.id.gv_manga_main);
        arrManga = new ArrayList<MangaInfo>();
        ToolTipRelativeLayout relativeLayout = rootView.findViewById(R.id.activity_main_tooltipRelativeLayout);
        mangaAdapter = new MangaAdap(mActivity, arrManga, -1, relativeLayout);
        mangaListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // canScrollVertically(1) is false once the list cannot move further down. With
                // iPage 2, iPageCount 5 and no load running, iPage becomes 3 and page 3 is queued.
                if (!recyclerView.canScrollVertically(1) && !loadingMore && iPageCount > iPage) {
                    loadingMore = true;
                    iPage++;
                    mainExecutor.execute(new HomeLoader(FragmentHome.this, strURL, String.valueOf(iPage)));
                }
            }
        });

        mangaListView.setAdapter(mangaAdapter);
        mangaListView.setLayoutManager(new LinearLayoutManager(getContext()));
        mangaListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 0));
        mangaListView.addItemDecoration(new VerticalSpaceItemDecorator(2));

        strURL = MangaThaiSite.listUrl;

        // A stored search query replaces the default listing URL.
        if (!AppHelper.lastSearchQuery.isEmpty()) {
            strURL = AppHelper.lastSearchQuery;
        }

        SharedPreferences sPrefs = mActivity.getSharedPreferences("MangaThaiInfo", Context.MODE_PRIVATE);
        String sortType = sPrefs.getString("MANGA_SORT", MangaThaiSite.sortOrders[3]);

        // A stored sort value not found in sortOrders, compared ignoring case, is replaced by
        // sortOrders[3] and saved back.
        if (!AppHelper.arrayContainsIgnoreCase(MangaThaiSite.sortOrders, sortType)) {
            sortType = MangaThaiSite.sortOrders[3];
            sPrefs.edit().putString("MANGA_SORT", MangaThaiSite.sortOrders[3]).apply();
        }

        // The sort path is appended last, so strURL is complete before the first page is queued.
        strURL += String.format(MangaThaiSite.pathFormat, sortType);

        mainExecutor.execute(new HomeLoader(FragmentHome.this, strURL, String.valueOf(iPage)));

        return rootView;
    }

    public static FragmentHome newInstance() {
        return new FragmentHome();
    }

    @Override
    public void onDestroy() {
        // shutdown lets a queued page load finish but rejects any new one.
        super.onDestroy();
        ((ExecutorService) mainExecutor).shutdown();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
