/*
 * Shows a paged list of search results for AppHelper.lastTitle from the source selected by
 * MangaVietSource.sourceId. onCreateView builds the list and adapter, derives the search URL and
 * queues the first page on a single-thread executor. A scroll listener queues each later page once
 * the list reaches its bottom. Each SearchLoader fetches one page on the worker thread, from the
 * home host JSON endpoint when AppHelper.useHomeHost is set and otherwise by scraping HTML or
 * calling ChapterFetcher.searchMangadex, then posts the result to showData on the UI thread. The
 * worker and the UI thread share iPage, iPageCount, arrManga and loadingMore.
 */
package man.appworld.vi.activity;

import android.app.Activity;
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
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.core.MangaVietSource;
import app.core.MangaJsonStore;
import app.core.ChapterFetcher;
import man.appworld.AppHelper;
import man.appworld.HtmlSource;
import man.appworld.R;
import man.appworld.ShadowVerticalSpaceItemDecorator;
import man.appworld.VerticalSpaceItemDecorator;
import man.appworld.module.MangaInfo;
import man.appworld.vi.adapter.MangaAdap;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import org.jsoup.internal.StringUtil;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.Elements;

/** hien thi query */
public class FragmentSearch extends Fragment {
    /** so trang du lieu */
    private int	iPageCount = 1;
    /** page hien tai */
    private int	iPage = 1;
    /**
     * Search URL prefix; the loader appends the page number as text, so the full URL is strURL
     * plus a page string such as "2". It stays empty for source "8".
     */
    private String strURL = "";
    private RecyclerView mangaListView;
    private MangaAdap mangaAdapter;
    /**
     * Backing list handed to the adapter; showData appends to it on the UI thread, and the worker
     * reads it to skip links that are already shown.
     */
    private ArrayList<MangaInfo> arrManga;
    private Activity mActivity;

    /**
     * Guard that lets the scroll listener queue only one page at a time; it is set before a load
     * is queued and cleared in showData.
     */
    private boolean loadingMore;

    /**
     * A single worker thread runs page loads one at a time, in the order they were queued.
     */
    private Executor searchExecutor = Executors.newSingleThreadExecutor();
    public FragmentSearch() {}

    /**
     * An empty page marks the end of results by lowering iPageCount to iPage. Once iPage reaches
     * iPageCount, paging is reset to 1 and 1, which stops further scroll loads. Example: iPage 3
     * with an empty result gives iPageCount 3, then both become 1 and the adapter's loading flag
     * is cleared.
     */
    private void showData(List<MangaInfo> arrNewManga)
    {
        if (arrNewManga.isEmpty()){
            iPageCount = iPage;
        }
        else {
            arrManga.addAll(arrNewManga);
        }
        loadingMore = false;
        mangaAdapter.notifyDataSetChanged();

        if (iPage >= iPageCount){
            iPage = 1;
            iPageCount = 1;
            mangaAdapter.isLoading = false;
            mangaAdapter.notifyDataSetChanged();
            // The toast appears only when the whole search produced nothing, not just the last
            // page.
            if(arrManga.size() == 0 && this.getContext() != null) {
                Toast.makeText(this.getContext(), "No manga found!", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_search, container, false);
        // Paging restarts for each new view, and loadingMore is set so that scrolling cannot queue
        // a second load before the first page returns.
        iPage = 1;
        iPageCount = 1;
        loadingMore = true;
        mActivity = this.getActivity();
        // Falls back to the activity held by AppHelper when the fragment is not yet attached;
        // mActivity is later used to post results to the UI thread.
        if(mActivity == null) {
            mActivity = AppHelper.getInstance().getCurrentActivity();
        }
        mangaListView = v.findViewById(R.id.mangaList);
        arrManga = new ArrayList<>();
        ToolTipRelativeLayout toolTipRelativeLayout = v.findViewById(R.id.activity_main_tooltipRelativeLayout);
        mangaAdapter = new MangaAdap(mActivity, arrManga, -1, toolTipRelativeLayout);
        mangaListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // canScrollVertically(1) is false at the bottom of the list. Example: with iPage 1
                // and iPageCount 4, iPage becomes 2 and page "2" is queued.
                if (!recyclerView.canScrollVertically(1) && !loadingMore && iPageCount > iPage) {
                    loadingMore = true;
                    ++iPage;
                    searchExecutor.execute(new SearchLoader(FragmentSearch.this, strURL, String.valueOf(iPage)));
                }
            }
        });
        mangaListView.setAdapter(mangaAdapter);
        mangaListView.setLayoutManager(new LinearLayoutManager(this.getContext()));
        mangaListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(this.getContext(), 0));
        mangaListView.addItemDecoration(new VerticalSpaceItemDecorator(2));

        // For sourceId "8", strURL stays empty because that source is searched by page number alone.
        if (MangaVietSource.sourceId.equalsIgnoreCase("0")) {
            // The title has its spaces encoded by AppHelper.urlEncodeSpaces before it is put into
            // the source's search template.
            strURL = String.format(MangaVietSource.searchUrlSite0, AppHelper.urlEncodeSpaces(AppHelper.lastTitle));
        }
        else if (!MangaVietSource.sourceId.equalsIgnoreCase("8")){
            strURL = String.format(MangaVietSource.searchUrlDefault, AppHelper.urlEncodeSpaces(AppHelper.lastTitle));
        }
        // The first page is queued with iPage still at 1.
        searchExecutor.execute(new SearchLoader(FragmentSearch.this, strURL, String.valueOf(iPage)));
        return v;
    }

    public static FragmentSearch newInstance()
    {
        return new FragmentSearch();
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
    }

    @Override
    public void onDestroy()
    {
        ((ExecutorService) searchExecutor).shutdown();
        // Shutting down stops the worker thread once any queued loads have finished.
        super.onDestroy();
    }

    /**
     * Loads one page. It holds the fragment through a WeakReference, and urls carries the URL
     * prefix and the page number as strings.
     */
    private class SearchLoader implements Runnable {
        private WeakReference<FragmentSearch> searchRef;
        private String [] urls;
        public SearchLoader(FragmentSearch ref, String ... urls) {
            // With a null fragment, searchRef stays null and run does nothing.
            if (ref != null)
                searchRef = new WeakReference<>(ref);
            this.urls = urls;
        }

        /**
         * Returns only entries that are not already shown. As a side effect it updates the
         * fragment's iPageCount from the worker thread, and showData then reads that value.
         */
        private List<MangaInfo> fetchManga(String ... params) {
            try {
                if(AppHelper.useHomeHost) {
                    // The prefix and page are joined with ";" and sent to the home host together
                    // with the fragment's iPage.
                    String query = AppHelper.urlEncodeSpaces(AppHelper.joinStrings(";", params));
                    String urlUpdate = String.format(AppHelper.HOME_VIEW_URL, "MangaViet", query, searchRef.get().iPage);
                    String data = AppHelper.fetchUrlWithTimeout(urlUpdate, 20000);
                    if (data != null && !data.isEmpty()){
                        List<MangaInfo> arrOverlayResult = MangaJsonStore.parseMangaList(data);
                        // A non-empty page allows one more page to be requested. Example: iPage 2
                        // with 10 items sets iPageCount to 3, while an empty page sets it to 2,
                        // which ends paging in showData.
                        if (arrOverlayResult.size() > 0)
                            searchRef.get().iPageCount = searchRef.get().iPage + 1;
                        else
                            searchRef.get().iPageCount = searchRef.get().iPage;
                        // A null or empty response, or any exception, falls through to the
                        // site-specific path below.
                        return arrOverlayResult;
                    }
                }
            } catch (Throwable t) { t.printStackTrace(); }

            List<MangaInfo> arrResult = new ArrayList<>();
            // The favourite and block lists are matched against entry titles.
            final List<String> favorites = AppHelper.getInstance().getPrefsHelper().getStringList("FAVORITES");
            final List<String> arrBlock = AppHelper.getInstance().getPrefsHelper().getStringList("BLOCK");
            try {
                if (MangaVietSource.sourceId.equalsIgnoreCase("0")) {
                    // Example: strURL followed by "2" requests the second page.
                    String urlSearch = params[0] + params[1];
                    String baseUrl = AppHelper.extractBaseUrl(urlSearch, MangaVietSource.baseUrl);
                    HtmlSource source = new HtmlSource(urlSearch, baseUrl);
                    final Document doc = source.getDocumentFromFetch();
                    final Element paging = doc.body().getElementsByClass("paging-new").first();
                    // The largest numeric link in the pager raises iPageCount; this step never
                    // lowers it. Example: links "1 2 3 Next" give 3.
                    if (paging != null){
                        final Elements arrA = paging.getElementsByTag("a");
                        for (Element a : arrA) {
                            String page = a.text();
                            if (StringUtil.isNumeric(page)){
                                int nextPage = Integer.parseInt(page);
                                if (searchRef.get().iPageCount < nextPage)
                                    searchRef.get().iPageCount = nextPage;
                            }
                        }
                    }
                    // The first child of the first "list" element is dropped before the loop, and
                    // only p children are treated as entries.
                    ArrayList<Element> items = doc.getElementsByClass("list").first().children();
                    items.remove(0);
                    for (Element e : items) {
                        String tag = e.tagName().toLowerCase();
                        if(!tag.equals("p")) continue;
                        try {
                        // The span's data-tiptip attribute names the id of another element in the
                        // document, and that element holds the thumbnail and the summary.
                        Element dataDoc = doc.getElementById(e.getElementsByTag("span").first().attr("data-tiptip"));
                        Element eThumb = dataDoc.getElementsByTag("img").first();
                        Element eTitle = e.getElementsByTag("span").first().getElementsByTag("a").first();
                        Element eSummary = dataDoc.getElementsByTag("div").last();
                        // The second and third spans of the entry hold the recency text and the
                        // view count.
                        Element eRecently = e.getElementsByTag("span").get(1);
                        Element eViews = e.getElementsByTag("span").get(2);

                        String title = eTitle.text();
                        String href = MangaVietSource.baseUrl + eTitle.attr("href");
                        String summary = eSummary.text();
                        String recently =  AppHelper.getStringRes(R.string.recently) + ": " + eRecently.text();
                        String thumb = eThumb.attr("src");
                        // Dots in the view count become commas, so "1.234" shows as "1,234 views".
                        String views = eViews.text().replace(".",",") + " views";
                        // The manga id is the thumbnail element's id with the "tiptip-content-"
                        // prefix removed.
                        String dataId = eThumb.id().replaceAll("tiptip-content-", "");

                        // Blocked titles are dropped entirely; the others are flagged when their
                        // title is in the favourites list.
                        if (!arrBlock.contains(title)){
                            MangaInfo mangaInfo = new MangaInfo();
                            mangaInfo.name = title;
                            mangaInfo.link = href;
                            mangaInfo.desc = summary;
                            mangaInfo.chapter = recently;
                            mangaInfo.imgLink = thumb;
                            mangaInfo.views = views;
                            mangaInfo.mangaId = dataId;
                            mangaInfo.isFavorites = favorites.contains(title);

                            // A link is skipped if it is already listed or already in this page's
                            // results, compared without regard to case.
                            boolean hasSame = false;
                            for (MangaInfo manga0 : searchRef.get().arrManga){
                                if (manga0.link.equalsIgnoreCase(mangaInfo.link)){
                                    hasSame = true;
                                    break;
                                }
                            }
                            if (!hasSame){
                                for (MangaInfo manga0 : arrResult){
                                    if (manga0.link.equalsIgnoreCase(mangaInfo.link)){
                                        hasSame = true;
                                        break;
                                    }
                                }
                                if (!hasSame) arrResult.add(mangaInfo);
                            }
                        }
                        } catch (Throwable t) {
                            // An entry missing a part is skipped; the rest of the page is kept.
                            t.printStackTrace();
                        }
                    }
                }
                else if (MangaVietSource.sourceId.equalsIgnoreCase("8")){
                    // The MangaDex search is driven by iPage alone, with "vi" as the language. A
                    // non-empty page allows one more page; an empty one leaves iPageCount
                    // unchanged, and showData then ends paging.
                    arrResult = ChapterFetcher.searchMangadex(arrResult, "vi", "", searchRef.get().iPage);
                    if (arrResult.size() > 0) searchRef.get().iPageCount = searchRef.get().iPage + 1;
                }
                else {
                    String urlSearch = params[0] + params[1];
                    String baseUrl = AppHelper.extractBaseUrl(urlSearch, MangaVietSource.altBaseUrl);
                    HtmlSource source = new HtmlSource(urlSearch, baseUrl);
                    final Document doc = source.getDocumentFromFetch();
                    // Same pager rule as the other HTML source, but this source uses the
                    // "pagination" class.
                    final Element paging = doc.body().getElementsByClass("pagination").first();
                    if (paging != null){
                        final Elements arrA = paging.getElementsByTag("a");
                        for (Element a : arrA) {
                            String page = a.text();
                            if (StringUtil.isNumeric(page)){
                                int nextPage = Integer.parseInt(page);
                                if (searchRef.get().iPageCount < nextPage)
                                    searchRef.get().iPageCount = nextPage;
                            }
                        }
                    }

                    Element mangaList = doc.getElementsByClass("items").first();
                    for (Element e : mangaList.getElementsByClass("item")) {
                        try {
                        Element eTitle = e.getElementsByClass("title").first();
                        Element eHref = e.getElementsByTag("a").first();
                        Element eThumb = e.getElementsByTag("img").first();
                        Element eSummary = e.getElementsByClass("box_text").first();
                        // The first li of "comic-item" holds the latest chapter in its a element
                        // and the update time in its i element.
                        Element eRecently = e.getElementsByClass("comic-item").first().getElementsByTag("li").first();
                        Element eViews = e.getElementsByClass("pull-left").first();

                        String title = AppHelper.getElementText(eTitle, "");
                        String href = AppHelper.getElementAttr(eHref, "href");
                        href = AppHelper.resolveUrl(MangaVietSource.altBaseUrl, href);
                        // data-original is preferred, src is the fallback, and a relative result
                        // is resolved against altBaseUrl.
                        String thumb = AppHelper.getElementAttr(eThumb, "data-original");
                        if (AppHelper.isBlank(thumb))
                            thumb = AppHelper.getElementAttr(eThumb, "src");
                        thumb = AppHelper.resolveUrl(MangaVietSource.altBaseUrl, thumb);
                        String summary = AppHelper.getElementText(eSummary, "");
                        String recently = AppHelper.getElementText(eRecently.getElementsByTag("a").first(), "");
                        String updateTime = AppHelper.getElementText(eRecently.getElementsByTag("i").first(), "");
                        // Only the first text node of "pull-left" is used, which is the text that
                        // comes before any child element.
                        String views = ((TextNode)eViews.textNodes().get(0)).text();
                        // The update time text is turned into a date in "dd/MM/yy" form by
                        // AppHelper.parseRelativeDate.
                        updateTime = AppHelper.parseRelativeDate(updateTime, "dd/MM/yy");

                        if (!arrBlock.contains(title)){
                            MangaInfo mangaInfo = new MangaInfo();
                            mangaInfo.name = title;
                            mangaInfo.link = href;
                            mangaInfo.desc = summary;
                            mangaInfo.chapter = recently;
                            mangaInfo.imgLink = thumb;
                            mangaInfo.views = views;
                            mangaInfo.updateDate = updateTime;
                            mangaInfo.isFavorites = favorites.contains(title);

                            boolean hasSame = false;
                            for (MangaInfo manga0 : searchRef.get().arrManga){
                                // Here links must match exactly, including case, unlike the
                                // case-insensitive check in the other HTML branch.
                                if (manga0.link.contentEquals(mangaInfo.link)){
                                    hasSame = true;
                                    break;
                                }
                            }
                            if (!hasSame){
                                for (MangaInfo manga0 : arrResult){
                                    if (manga0.link.contentEquals(mangaInfo.link)){
                                        hasSame = true;
                                        break;
                                    }
                                }
                                if (!hasSame) arrResult.add(mangaInfo);
                            }
                        }
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }
                }

            } catch (Throwable t) { t.printStackTrace(); }
            // After an exception this returns whatever was collected so far, and an empty list
            // makes showData treat the search as finished.
            return arrResult;
        }

        @Override
        public void run() {
            try {
                if (searchRef != null) {
                    // The fragment is held strongly for the whole fetch, so the weak reference can
                    // still resolve inside fetchManga.
                    final FragmentSearch activity = searchRef.get();
                    final List<MangaInfo> result = fetchManga(urls);
                    // The result is only delivered when both the fragment and an activity are
                    // still available; otherwise it is dropped.
                    if (activity != null && mActivity != null) {
                        mActivity.runOnUiThread(() -> showResult(activity, result));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private static void showResult(@NonNull FragmentSearch activity,
                                       List<MangaInfo> result) {
            // Runs on the UI thread, so showData's changes to the list and the adapter happen on
            // the thread that owns the views.
            activity.showData(result);
        }
    }
}
