/*
 * Shows a paged, scrollable list of manga from a listing URL built from the stored sort setting,
 * and loads each page off the UI thread. onCreateView builds the URL and queues a MangaLoader for
 * page 1 on a single-thread executor. Scrolling to the bottom queues the next page while iPage is
 * below iPageCount. Each loader tries the home host endpoint when enabled, otherwise scrapes the
 * listing HTML, updates iPageCount and hands the new, de-duplicated items to showData on the UI
 * thread, which clears loadingMore so another page may be requested.
 */
package man.appworld.tr.activity;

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
import man.appworld.R;
import man.appworld.tr.adapter.MangaAdap;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import app.core.MangaJsonStore;
import app.core.MangaSource;

import org.jsoup.internal.StringUtil;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class FragmentHome extends Fragment {


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Only when both lastMangaId and lastChapterId are empty is section 1 reported to the
        // activity, and the cast requires the host activity to be Main.
        if (AppHelper.lastMangaId.isEmpty() && AppHelper.lastChapterId.isEmpty())
            ((Main) activity).onSectionAttached(1);
    }

    private Activity mActivity;
    private RecyclerView mangaListView;
    private ArrayList<MangaInfo> arrManga;
    private MangaAdap mangaAdapter;
    /**
     * iPageCount is the highest page known to exist and iPage the last page requested;
     * onCreateView resets both to 1.
     */
    private int iPageCount = 1;
    private int iPage = 1;

    /**
     * True from the moment a page is requested until showData runs; while true the scroll listener
     * requests nothing.
     */
    private boolean loadingMore;
    /**
     * Set once in onCreateView and reused as the base URL for every later page.
     */
    private String strURL = "";
    /**
     * The listing URL whose empty page last cleared the cookies and recreated the activity, until a
     * page with items clears it, so the same empty page does not do it again.
     */
    private static String cookiesClearedFor = "";

    /**
     * A single thread runs loaders one at a time in submission order, so page 3 is fetched only
     * after page 2's fetch ends; onDestroy's cast to ExecutorService relies on this factory.
     */
    private Executor mainExecutor = Executors.newSingleThreadExecutor();

    public static FragmentHome newInstance() {
        return new FragmentHome();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_home, container, false);

        iPage = 1;
        iPageCount = 1;
        // Starts true so that scrolling before the first page arrives requests no extra page.
        loadingMore = true;
        mActivity = getActivity();
        // getActivity can be null here, so the app-wide current activity is used instead.
        if (mActivity == null)
            mActivity = AppHelper.getInstance().getCurrentActivity();

        mangaListView = rootView.findViewById(R.id.mangaList);
        arrManga = new ArrayList<>();
        ToolTipRelativeLayout toolTipRelativeLayout = rootView.findViewById(R.id.activity_main_tooltipRelativeLayout);

        mangaAdapter = new MangaAdap(mActivity, arrManga, -1, toolTipRelativeLayout);

        mangaListView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // canScrollVertically(1) is false once the list cannot move further down, that is,
                // at the bottom.
                boolean canScrollMore = recyclerView.canScrollVertically(1);

                if (!canScrollMore && !loadingMore) {
                    // Scrolled to bottom of list
                    if (iPageCount > iPage) {
                        loadingMore = true;
                        // For example, with iPage 1 and iPageCount 5, iPage becomes 2 and the
                        // loader is given the page string "2".
                        iPage++;
                        mainExecutor.execute(new MangaLoader(FragmentHome.this, strURL, String.valueOf(iPage)));
                    }
                }
            }
        });

        mangaListView.setAdapter(mangaAdapter);
        mangaListView.setLayoutManager(new LinearLayoutManager(getContext()));
        mangaListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 0));
        mangaListView.addItemDecoration(new VerticalSpaceItemDecorator(2));

        // Lấy cài đặt sắp xếp manga top
        SharedPreferences pref = mActivity.getSharedPreferences("MangaTurkishInfo", Context.MODE_PRIVATE);
        // With nothing stored, the sort name at index 2 is used.
        String strSortBy = pref.getString("MANGA_SORT", MangaSource.sortNames[2]);

        // A stored sort name that is not in sortNames is replaced by the index-2 default
        // and saved back.
        if (!AppHelper.arrayContainsIgnoreCase(MangaSource.sortNames, strSortBy)) {
            strSortBy = MangaSource.sortNames[2];
            pref.edit().putString("MANGA_SORT", MangaSource.sortNames[2]).apply();
        }

        // Sắp xếp theo tên thì mặc định chiều ngược lại
        if (strSortBy.equalsIgnoreCase(MangaSource.sortNames[0]))
            strURL = String.format(MangaSource.directoryUrlFormat, AppHelper.lastMangaId, AppHelper.lastChapterId) + String.format(MangaSource.sortingUrlFormat, strSortBy, "ASC");
        else
            strURL = String.format(MangaSource.directoryUrlFormat, AppHelper.lastMangaId, AppHelper.lastChapterId) + String.format(MangaSource.sortingUrlFormat, strSortBy, "DESC");

        // The first page uses the same URL and page string shape as later scroll-triggered pages.
        mainExecutor.execute(new MangaLoader(this, strURL, String.valueOf(iPage)));
        return rootView;
    }

    /**
     * Shutting down lets loaders already queued finish but accepts no new ones.
     */
    @Override
    public void onDestroy() {
        ((ExecutorService) mainExecutor).shutdown();
        super.onDestroy();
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
     * urls[0] is the listing URL and urls[1] the page number as text; results are posted through
     * the outer fragment's mActivity.
     */
    private class MangaLoader implements Runnable {

        private WeakReference<FragmentHome> home;
        private String[] urls;

        public MangaLoader(FragmentHome fragmentHome, String... strings) {
            if (fragmentHome != null) {
                // With a null fragment, home stays null and run returns at once without fetching.
                home = new WeakReference<>(fragmentHome);
            }
            urls = strings;
        }

        @Override
        public void run() {
            try {
                if (home == null)
                    return;

                FragmentHome fragmentHome = home.get();

                if (fragmentHome != null) {
                    // loadingMore is set on the UI thread before the network fetch starts.
                    fragmentHome.getActivity().runOnUiThread(() -> {
                        fragmentHome.loadingMore = true;
                    });
                }

                // The fetch runs on the executor thread; it returns a list, possibly empty, rather
                // than throwing.
                List<MangaInfo> mangaList = fetchMangaList(urls);
                // An empty list is still delivered, so showData clears loadingMore and refreshes
                // the adapter.
                if (fragmentHome != null && mActivity != null) {
                    mActivity.runOnUiThread(() -> {
                        showData(fragmentHome, mangaList);
                    });
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private void recreateActivity() {

            // Recreating the activity rebuilds its UI, which runs onCreateView again and starts
            // from page 1.
            home.get().mActivity.recreate();
        }

        private static void showData(FragmentHome fragmentHome, List<MangaInfo> mangaList) {
            fragmentHome.showData(mangaList);
        }

        /**
         * Tries the home host first; if it is disabled, returns nothing, or throws, the listing
         * page is scraped. Scraping stops at the first failure and returns the items read so far.
         */
        private List<MangaInfo> fetchMangaList(String... strings) {

            List<MangaInfo> arrTempManga;
            try {
                if (AppHelper.useHomeHost) {

                    // The listing URL and page string are joined with ";" and sent, with spaces
                    // encoded, to the home view URL together with the current page.
                    String strJson = AppHelper.joinStrings(";", strings);
                    strJson = AppHelper.urlEncodeSpaces(strJson);
                    String strHtml = AppHelper.fetchUrlWithTimeout(String.format(AppHelper.HOME_VIEW_URL, "MangaTurkish", strJson, home.get().iPage), 20000);

                    if (strHtml != null && !strHtml.isEmpty()) {

                        arrTempManga = MangaJsonStore.parseMangaList(strHtml);

                        // For example, page 3 with items sets iPageCount to 4 so scrolling may ask
                        // for page 4; an empty page 3 sets it to 3, which ends paging.
                        if (arrTempManga.size() > 0)
                            home.get().iPageCount = home.get().iPage + 1;
                        else
                            home.get().iPageCount = home.get().iPage;

                        return arrTempManga;
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

            arrTempManga = new ArrayList<>();
            List<String> favsList = AppHelper.getInstance().getPrefsHelper().getStringList("FAVORITES");
            List<String> blockList = AppHelper.getInstance().getPrefsHelper().getStringList("BLOCK");
            try {
                // For example, strURL followed by "2" gives the address of page 2.
                String strUrl = strings[0] + strings[1];

                Element docMangas = (new HtmlSource(strUrl)).getDocumentFromFetch();
                Elements listManga = docMangas.getElementsByClass("thumbnail");

                // When the plain fetch yields no thumbnails, the page is fetched again by the
                // route that waits for the given class attribute to appear.
                if (listManga.size() == 0) {
                    docMangas = (new HtmlSource(strUrl)).getDocumentForScript("class=\"thumbnail\"");
                    listManga = docMangas.getElementsByClass("thumbnail");
                }

                // Still empty: an empty list is returned. Cookies for the host URLs are cleared and
                // the activity is recreated, but only once for the same page, so a listing that
                // rightly holds nothing shows an empty list instead of recreating it for ever.
                if (listManga.size() == 0) {
                    if (!strUrl.equals(cookiesClearedFor)) {
                        cookiesClearedFor = strUrl;
                        AppHelper.clearCookiesForUrls(MangaSource.hostUrls);
                        // The activity can only be recreated on the UI thread, so the call is
                        // posted there.
                        home.get().mActivity.runOnUiThread(() -> {
                            recreateActivity();
                        });
                    }

                    return arrTempManga;
                }
                // A page with items resets the marker, so a later empty page may clear cookies
                // once more.
                cookiesClearedFor = "";

                int iCount;
                int sourceType = MangaSource.getSiteType(strUrl);
                String strHost = AppHelper.extractBaseUrl(strUrl, MangaSource.baseUrl);


                // Type 0 pages give the page count in pagination anchors; other types give it as
                // numbers in the first button of the first "row" element.
                if (sourceType == 0) {

                    // Get last page number
                    Elements listPaging = docMangas.getElementsByClass("pagination");
                    Element pagingCont = listPaging.first();

                    if (pagingCont != null) {
                        Elements listAnchor = pagingCont.getElementsByTag("a");

                        for (Element anchor : listAnchor) {

                            String title = anchor.text();
                            if (StringUtil.isNumeric(title)) {

                                iCount = Integer.parseInt(title);
                                // Only raises iPageCount: anchors "1", "2", "10" and "Next" lift
                                // it to 10, and "Next" is skipped as not numeric.
                                if (home.get().iPageCount < iCount)
                                    home.get().iPageCount = iCount;
                            }
                        }
                    }
                } else {

                    Elements listPaging = docMangas.getElementsByClass("row");

                    Element pagingCont = listPaging.first();
                    if (pagingCont != null) {

                        Element button = pagingCont.getElementsByTag("button").first();
                        if (button != null) {

                            // Each space-separated word that is all digits counts, and the largest
                            // one is kept if it is above the current count.
                            String[] arrString = button.text().split(" ");
                            for (String str : arrString) {

                                if (StringUtil.isNumeric(str)) {

                                    iCount = Integer.parseInt(str);
                                    if (home.get().iPageCount < iCount)
                                        home.get().iPageCount = iCount;
                                }
                            }
                        }
                    }
                }

                // Any failure while reading an item ends the list built so far
                for (Element eSpan : listManga) {
                    // Only span elements with class thumbnail are items; other tags carrying that
                    // class are skipped.
                    if (!eSpan.tagName().equalsIgnoreCase("span"))
                        continue;

                    Element cover = eSpan.getElementsByTag("img").first();
                    Element mediaBody = eSpan.getElementsByClass("media-body").first();

                    Element name = mediaBody.getElementsByTag("a").first();
                    Element chapter = mediaBody.getElementsByTag("small").first();
                    // Type 0 takes the views from the last span in media-body; other types replace
                    // it with the first span.
                    Element views = mediaBody.getElementsByTag("span").last();

                    if (sourceType != 0) {
                        views = mediaBody.getElementsByTag("span").first();
                    }

                    Element author = mediaBody.getElementsByTag("a").last();

                    String imgUrl = AppHelper.resolveUrl(strHost, cover.attr("src"));
                    String mangaName = name.ownText();
                    String mangaUrl = AppHelper.resolveUrl(strHost, name.attr("href"));
                    String mangaAuthor = author.getElementsByTag("a").first().ownText();
                    String mangaChapter = chapter.text().trim();
                    // Every non-digit is stripped, so "12.345 views" becomes "12345" before
                    // formatting.
                    String mangaViews = views.ownText().trim().replaceAll("[^\\d]", "");
                    // The note is the text after the last "/" of the href, for example "abc" from
                    // "/manga/abc"; non-zero types use the manga-slug attribute instead.
                    String mangaNote = name.attr("href").replaceAll(".*/", "");

                    if (sourceType != 0) {

                        mangaNote = eSpan.attr("manga-slug");
                    }

                    try {
                        // The pattern groups digits in threes with the default locale's separator,
                        // so 12345 becomes "12,345 views" where the separator is a comma.
                        DecimalFormat formatter = new DecimalFormat("#,###,###");
                        // If the digits cannot be parsed as a long, the exception is caught and
                        // the views stay as the bare digit string.
                        mangaViews = formatter.format(Long.valueOf(mangaViews)) + " views";
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    // Blocked titles are matched by exact name and never added.
                    if (blockList.contains(mangaName))
                        continue;

                    boolean bExist = false;

                    MangaInfo m = new MangaInfo();

                    m.name = mangaName;
                    m.link = mangaUrl;
                    m.imgLink = imgUrl;
                    m.author = mangaAuthor;
                    m.chapter = mangaChapter;
                    m.views = mangaViews;
                    m.note = mangaNote;
                    // Favourites are matched by exact name, as with the block list.
                    m.isFavorites = favsList.contains(mangaName);

                    // An item is dropped if its link is already shown or already in this batch, so
                    // overlapping pages add each link once.
                    for (MangaInfo manga : home.get().arrManga) {

                        if (manga.link.contentEquals(m.link)) {
                            bExist = true;
                            break;
                        }
                    }

                    if (!bExist) {

                        for (MangaInfo manga : arrTempManga) {

                            if (manga.link.contentEquals(m.link)) {
                                bExist = true;
                                break;
                            }
                        }
                    }

                    if (!bExist)
                        arrTempManga.add(m);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

            return arrTempManga;
        }

    }

    private void showData(List<MangaInfo> mangaList) {

        // The adapter's loading indicator goes off when the last known page is reached or the
        // batch has 8 or fewer items; page 2 of 5 with 20 items keeps it on.
        if (iPage >= iPageCount || mangaList.size() <= 8) {
            // bỏ hiệu ứng đang load
            mangaAdapter.isLoading = false;
        }

        // Cleared even for an empty batch so that scrolling to the bottom can request the next
        // page.
        loadingMore = false;

        if (!mangaList.isEmpty()) {
            arrManga.addAll(mangaList);
        }

        // The whole list is refreshed because new items are appended at the end.
        mangaAdapter.notifyDataSetChanged();
    }
}
