/*
 * Shows a scrolling list of manga titles that loads one page at a time on a single background
 * thread. onCreateView builds the start URL from the saved sort order, a last search query or a
 * last manga link, then queues a MangaLoadTask, and reaching the bottom of the list queues the
 * next page. Each task first tries the home host's JSON listing, and if that is off, empty or
 * throws, it scrapes the site's HTML listing instead. Results go back to the UI thread and are
 * appended in showData. The fields iPage, iPageCount and loadingMore are shared by the UI thread
 * and the worker and decide when another page may be requested.
 */
package man.appworld.ru.activity;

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

import app.core.MangaRussianSource;
import app.core.ChapterFetcher;
import app.core.MangaJsonStore;
import man.appworld.AppHelper;
import man.appworld.HtmlSource;
import man.appworld.ShadowVerticalSpaceItemDecorator;
import man.appworld.VerticalSpaceItemDecorator;
import man.appworld.module.MangaInfo;
import man.appworld.R;
import man.appworld.ru.adapter.MangaAdap;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import org.jsoup.internal.StringUtil;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class FragmentHome extends Fragment {
    private Activity mActivity;


    /**
     * Backing list handed to the adapter; the worker also reads it to skip titles already shown.
     */
    private ArrayList<MangaInfo> arrManga;


    private RecyclerView mangaListView;
    /**
     * Highest page known to exist; the scroll listener requests more only while this exceeds
     * iPage.
     */
    private int iPageCount = 1;
    private int iPage = 1;
    private String strURL = "";


    /**
     * One thread, so page loads run one at a time in the order queued; onDestroy casts this to
     * ExecutorService to shut it down.
     */
    private Executor mainExecutor = Executors.newSingleThreadExecutor();
    /**
     * Keeps the scroll listener from queuing a second page while one is in flight; it is set
     * before queuing and cleared only in showData.
     */
    private boolean loadingMore;
    private MangaAdap mangaAdapter;

    /**
     * Runs on the UI thread with one fetched page and appends it to the shared list.
     */
    private void showData(List<MangaInfo> mangaInfos)
    {
        // Clears the adapter's isLoading flag at the last page or on a short page, e.g. iPage 3
        // with iPageCount 3, or a page of 8 or fewer titles.
        if (iPage >= iPageCount || mangaInfos.size() <= 8) {
            mangaAdapter.isLoading = false;
        }

        // Clearing this lets the next scroll to the bottom request another page.
        loadingMore=false;

        if (!mangaInfos.isEmpty()) {

            arrManga.addAll(mangaInfos);
        }


        // The adapter holds arrManga itself, so a refresh is enough to show the appended items.
        mangaAdapter.notifyDataSetChanged();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
       {
           // Reports section 1 only when no search query, manga id, chapter id or page URL is
           // remembered; the cast assumes the host is Main.
           if (AppHelper.lastSearchQuery.isEmpty()&&AppHelper.lastMangaId.isEmpty()&&AppHelper.lastChapterId.isEmpty()&&AppHelper.lastPageUrl.isEmpty())
              ((Main) activity).onSectionAttached(1);
        }


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        View rootView = inflater.inflate(R.layout.fragment_main, container, false);
        // Paging state is reset on every new view, and loadingMore starts true so no scroll can
        // queue a page before the first one arrives.
        iPage = 1;

        iPageCount = 1;
        loadingMore=true;
        mActivity = getActivity();
        // Falls back to the helper's current activity when the fragment is not attached yet.
        if (mActivity == null)
            mActivity = AppHelper.getInstance().getCurrentActivity();

        mangaListView = rootView.findViewById(R.id.mangaListView);
        // A fresh list per view, so items from an earlier view are not carried over.
        arrManga = new ArrayList<>();
        ToolTipRelativeLayout mToolTipFrameLayout = rootView.findViewById(R.id.activity_main_tooltipRl_main);


        mangaAdapter = new MangaAdap(mActivity, arrManga, -1,mToolTipFrameLayout);

        mangaListView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int dx) {

                // canScrollVertically(1) is false once the list cannot move further down, i.e. the
                // bottom is reached.
                if (!recyclerView.canScrollVertically(1) && !loadingMore) {
                    if (iPageCount > iPage) {
                        loadingMore = true;
                        iPage += 1;
                        if (MangaRussianSource.siteId.equalsIgnoreCase("9"))
                          mainExecutor.execute(new MangaLoadTask(FragmentHome.this, strURL, String.valueOf(iPage)));
                        else
                            mainExecutor.execute(new MangaLoadTask(FragmentHome.this, strURL, String.valueOf(iPage)));
                    }
                }
            }
        });


        mangaListView.setAdapter(mangaAdapter);


        mangaListView.setLayoutManager(new LinearLayoutManager(getContext()));
        mangaListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(),0));
        mangaListView.addItemDecoration(new VerticalSpaceItemDecorator(2));

        SharedPreferences prefs = mActivity.getSharedPreferences("MangaRussianInfo", Context.MODE_PRIVATE);

        // Site "9" uses altSortOrders: a stored value not in that list is replaced by the first
        // entry and saved back, and a remembered http link overrides it.
        if (MangaRussianSource.siteId.equalsIgnoreCase("9")) {
            strURL = prefs.getString("MANGA_SORT", MangaRussianSource.altSortOrders[0]);
            if (!AppHelper.arrayContainsIgnoreCase(MangaRussianSource.altSortOrders, strURL)) {
                strURL = MangaRussianSource.altSortOrders[0];
                prefs.edit().putString("MANGA_SORT", MangaRussianSource.altSortOrders[0]).apply();
            }
            if (AppHelper.lastMangaId.startsWith("http"))
                strURL = AppHelper.lastMangaId;

            mainExecutor.execute(new MangaLoadTask(FragmentHome.this,strURL,String.valueOf(iPage)));
        }
        else
        {
            // Other sites default to the second sort order, and the sort string is appended to
            // either the last search query or listBaseUrl.
            String[] strFilter = MangaRussianSource.sortOrders;
            strURL = prefs.getString("MANGA_SORT", strFilter[1]);
            if (!AppHelper.arrayContainsIgnoreCase(strFilter, strURL)) {
                strURL = strFilter[1];
                prefs.edit().putString("MANGA_SORT", strFilter[1]).apply();
            }


            if (!AppHelper.lastSearchQuery.isEmpty())
                strURL=AppHelper.lastSearchQuery+strURL;
            else
               strURL=MangaRussianSource.listBaseUrl+strURL;

            mainExecutor.execute(new MangaLoadTask(FragmentHome.this,strURL,String.valueOf(iPage)));
        }


        return rootView;

    }


    public static FragmentHome newInstance() {
        return new FragmentHome();
    }

    /**
     * Shutdown stops new tasks from being accepted; a fetch already running still finishes.
     */
    @Override
    public void onDestroy() {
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

    /**
     * urls[0] is the listing URL and urls[1] the page number as text.
     */
    private class MangaLoadTask implements Runnable {
        private WeakReference<FragmentHome> homeRef;
        private String[] urls;

        public MangaLoadTask(FragmentHome home, String... url) {
            // With a null fragment homeRef stays null and run does nothing.
            if (home !=null)
            {
                homeRef = new WeakReference<>(home);
            }
          urls = url;
        }

        /**
         * Returns the new titles for one page and updates the fragment's iPageCount as a side
         * effect.
         */
        private List< MangaInfo> fetchManga(String... url)
        {
            List< MangaInfo>  mangaInfos=new ArrayList<>();
            try {
                if (AppHelper.useHomeHost) {
                    // Joins the arguments with ";", encodes spaces and asks HOME_VIEW_URL for
                    // source, query and current page, passing 20000 as the timeout.
                    String query=AppHelper.joinStrings(";",url);
                    query = AppHelper.urlEncodeSpaces(query);
                    String response = AppHelper.fetchUrlWithTimeout(String.format(AppHelper.HOME_VIEW_URL,"MangaRussian",query,homeRef.get().iPage),20000);
                    if (response != null && !response.isEmpty()) {
                        List<MangaInfo> parsed = MangaJsonStore.parseMangaList(response);

                        // The JSON gives no page total, so a non-empty page allows one more: iPage
                        // 2 with results sets iPageCount to 3, an empty page caps it at 2.
                        if (parsed.size() > 0)
                            homeRef.get().iPageCount = homeRef.get().iPage + 1;
                        else
                            homeRef.get().iPageCount =homeRef.get().iPage;
                        return parsed;
                    }
                }
            }
            catch (Throwable ex)
            {
                // Any failure here falls through to scraping the site directly.
                ex.printStackTrace();
            }

            // Titles are matched by exact name: favorites mark items, blocked ones are dropped.
            List<String> favorites = AppHelper.getInstance().getPrefsHelper().getStringList("FAVORITES");
            List<String> blocked = AppHelper.getInstance().getPrefsHelper().getStringList("BLOCK");

            try {
                if (MangaRussianSource.siteId.equalsIgnoreCase("9")) {
                    // Site "9" assumes up to 100 pages until a page comes back empty, which then
                    // caps the count at the current page.
                    homeRef.get().iPageCount =100;
                    mangaInfos=ChapterFetcher.parseListingPage(url, homeRef.get().arrManga);
                    if (mangaInfos.size()==0)
                        homeRef.get().iPageCount =homeRef.get().iPage;
                    return mangaInfos;
                }
                // 70 titles are requested per page
                int iPos = (Integer.parseInt(url[1]) - 1) * 70;
               String strUrlReq = url[0] + "&offset=" + iPos + "&max=70";


                Element doc = new HtmlSource(strUrlReq).getDocumentFromFetch();

                // Without the "tiles row" block the page is fetched again through
                // getDocumentForScript, waiting for that class.
                if (doc.getElementsByClass("tiles row").size() == 0) {
                    doc = new HtmlSource(strUrlReq).getDocumentForScript("tiles row");
                }

                // If the block is still missing, site cookies are cleared, the activity is
                // recreated on the UI thread and an empty list is returned.
                if (doc.getElementsByClass("tiles row").size() == 0) {
                    AppHelper.clearCookiesForUrls(MangaRussianSource.cookieUrls);
                    homeRef.get().mActivity.runOnUiThread(MangaLoadTask.this::recreateActivity);
                    return mangaInfos;
                }

                // The largest numeric pagination link raises iPageCount; it is never lowered here.
                Element pagination = doc.getElementsByClass("pagination").first();

                if (pagination != null) {
                    Elements aLink = pagination.getElementsByTag("a");
                    for (Element item : aLink) {
                        String pagenum = item.text();

                        if (StringUtil.isNumeric(pagenum)) {
                            int num = Integer.parseInt(pagenum);
                            if (homeRef.get().iPageCount < num)
                                homeRef.get().iPageCount = num;
                        }
                    }

                }

                Element tilesDiv = doc.getElementsByClass("tiles row").first();


                // Each tile is an element whose class starts with "tile col-".
                Elements trList = tilesDiv.getElementsByAttributeValueStarting("class", "tile col-");


                for (Element link : trList) {
                    // The title link is required; if any part is missing the exception ends the
                    // loop in the outer catch, and titles gathered so far are still returned.
                    Element subLinks = link.getElementsByClass("desc").first().getElementsByTag("h3").first().getElementsByTag("a").first();
                    Element subLinks2 = link.getElementsByTag("h4").first();
                    String mangaTitle = subLinks.text();
                    String mangaSubTitle = subLinks2 ==null?"": subLinks2.text();

                    String mangaLink = subLinks.attr("href");
                    mangaLink = AppHelper.resolveUrl(MangaRussianSource.baseUrl, mangaLink);
                    String mangaImg = "";
                    try {
                        // Optional fields each have their own try, so a missing one just stays an
                        // empty string.
                        mangaImg = link.getElementsByTag("img").first().attr("data-original");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    mangaImg = AppHelper.resolveUrl(MangaRussianSource.imageBaseUrl, mangaImg);


                    String mangaViews = "";
                    String mangaRate = "";
                    try {
                        mangaViews = link.getElementsByClass("small").first().ownText();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        // Keeps the rating text before the first space, e.g. a title of "8.5 of
                        // 10" gives "8.5".
                        mangaRate = link.getElementsByClass("rating").first().attr("title").trim().replaceAll(" .*", "");

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    String mangaDesc = "";
                    try {
                        mangaDesc = AppHelper.getElementText(link.getElementsByClass("tile-info").first(), "");

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (blocked.contains(mangaTitle))
                          continue;

                    MangaInfo mMangaInfo = new MangaInfo();
                    mMangaInfo.name = mangaTitle;

                    mMangaInfo.nameEn = mangaSubTitle;
                    mMangaInfo.link = mangaLink;
                    mMangaInfo.chapter = "";
                    mMangaInfo.desc =mangaDesc;
                    mMangaInfo.imgLink = mangaImg;
                    String mangaRating = mangaRate + "/10";
                    mMangaInfo.views = mangaViews;


                    try {
                        // Numeric views get grouping separators in the default locale, e.g.
                        // "1234567" becomes "1,234,567"; non-numeric text stays as scraped.
                        mMangaInfo.views =  new DecimalFormat("#,###,###").format(Long.valueOf(mangaViews));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    mMangaInfo.isFavorites = favorites.contains(mangaTitle);

                    // A title is added only if its link is neither already displayed nor already
                    // in this page's results.
                    boolean found = false;
                    for (MangaInfo item : homeRef.get().arrManga) {
                        if (item.link.contentEquals(mMangaInfo.link)) {
                            found = true;
                            break;
                        }

                    }


                    if (!found) {
                        for (MangaInfo item : mangaInfos) {
                            if (item.link.contentEquals(mMangaInfo.link)) {
                                found = true;
                                break;
                            }

                        }
                        if (!found) mangaInfos.add(mMangaInfo);
                    }


                }
            }
            catch (Throwable e)
            {
                e.printStackTrace();
            }

            return mangaInfos;
        }

        /**
         * Marks loading on the UI thread, fetches on this worker, then posts the page to showData
         * through the enclosing fragment's activity; if the fragment was collected or has no
         * activity, the page is dropped.
         */
        @Override
        public void run() {


            try {
                if (homeRef != null) {
                    final FragmentHome home = homeRef.get();
                    if (home != null) {
                    home.getActivity().runOnUiThread(() -> resetLoading(home));
                    }
                    List<MangaInfo> mangaInfos = fetchManga(urls);


                    if (home != null && mActivity != null) {

                        mActivity.runOnUiThread(() -> {
                            showResults(home, mangaInfos);
                        });


                    }
                }
            } catch (Exception e) {
                e.printStackTrace();

            }
        }

        /**
         * Recreating the activity builds a new fragment and view, restarting the load after
         * cookies were cleared.
         */
        private void recreateActivity()
        {
            homeRef.get().mActivity.recreate();
        }

        /**
         * Reasserts the in-flight flag on the UI thread before the fetch starts.
         */
        private static void resetLoading(FragmentHome home)
        {
            home.loadingMore = true;
        }

        /**
         * Hands the page to showData, which must run on the UI thread because it changes the
         * adapter's list.
         */
        private static void showResults(FragmentHome home,List<MangaInfo> mangaInfos)
        {
            home.showData(mangaInfos);
        }
    }

}
