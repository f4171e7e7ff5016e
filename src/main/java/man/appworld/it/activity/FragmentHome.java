/*
 * Shows a paged list of manga titles, fetched as JSON or scraped from one of several site layouts
 * chosen by MangaItalianoSource.homeTemplate. onCreateView builds the first page's URL from the
 * stored sort preference and the AppHelper.last* filters, then queues a MangaLoader on a
 * single-thread executor. Reaching the bottom of the list queues the next page while iPageCount is
 * above iPage. Each MangaLoader fetches on the worker thread and updates iPageCount as it goes. It
 * then posts showData to the UI thread, which appends to arrManga, the list the adapter displays,
 * and clears loadingMore so another load can start.
 */
package man.appworld.it.activity;

import man.appworld.R;

import android.app.Activity;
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
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import man.appworld.AppHelper;
import man.appworld.HtmlSource;
import man.appworld.ShadowVerticalSpaceItemDecorator;
import man.appworld.VerticalSpaceItemDecorator;
import man.appworld.it.adapter.MangaAdap;
import man.appworld.module.MangaInfo;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import app.core.MangaItalianoSource;
import app.core.ChapterFetcher;
import app.core.MangaJsonStore;

import org.jsoup.internal.StringUtil;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.select.Elements;

public class FragmentHome extends Fragment {

    /**
     * The same list instance is handed to MangaAdap, so adding to it and then notifying the
     * adapter is what makes new rows appear.
     */
    private ArrayList<MangaInfo> arrManga;
    private MangaAdap mangaAdapter;
    /**
     * True from the start of a load until showData runs; the scroll listener won't queue a page
     * while it is set.
     */
    private boolean loadingMore;
    private RecyclerView mangaListView;
    private Activity mActivity;
    /**
     * iPage is the last page requested; iPageCount is the highest page known to exist, so paging
     * continues only while iPageCount > iPage. Both start at 1 and are reset in onCreateView.
     */
    private int iPageCount = 1, iPage = 1;
    /**
     * Holds either a format string with page placeholders (templates "9" and "0") or a fully built
     * page URL (other templates).
     */
    private String strURL = "";
    /**
     * One worker thread, so page loads run one after another in queue order; onDestroy casts it to
     * ExecutorService to shut it down.
     */
    private Executor mainExecutor = Executors.newSingleThreadExecutor();

    /**
     * Runs on the UI thread. It switches off the adapter's loading indicator once the last known
     * page is reached or a batch has 8 items or fewer. For example, iPage 2, iPageCount 3 and 20
     * new items leave the indicator on, while 5 items switch it off. loadingMore is always cleared
     * here, even for an empty batch.
     */
    private void showData(List<MangaInfo> arrData) {
        if (iPage >= iPageCount || arrData.size() <= 8)
            mangaAdapter.isLoading = false;

        loadingMore = false;

        if (!arrData.isEmpty())
            arrManga.addAll(arrData);

        mangaAdapter.notifyDataSetChanged();
    }

    /**
     * Holds the fragment only through a WeakReference, so a queued load doesn't keep a destroyed
     * fragment reachable. A null fragment leaves homeRef null, and run then returns without doing
     * anything.
     */
    private static class MangaLoader implements Runnable {
        final private WeakReference<FragmentHome> homeRef;
        final private String[] urls;

        public MangaLoader(FragmentHome f, String... url) {
            if (f != null)
                this.homeRef = new WeakReference<>(f);
            else
                this.homeRef = null;

            this.urls = url;
        }

        /**
         * Returns only titles that are not already in the fragment's list or earlier in the same
         * batch. It also sets iPageCount on the worker thread before the UI thread sees the
         * result. Any Throwable is printed and whatever was collected so far is returned, so a
         * failed fetch yields an empty or partial batch rather than an exception.
         */
        private List<MangaInfo> fetchMangas(final String... strURLs) {
            final List<MangaInfo> arrData = new ArrayList<>();

            try {
                // When useHomeHost is set, it first asks the JSON endpoint for this page. A
                // non-empty list allows one more page, and an empty list ends paging. The parsed
                // list is returned as it is, with no duplicate or block filtering. An empty
                // response or any error falls through to scraping below.
                if (AppHelper.useHomeHost) {
                    String homeName = AppHelper.urlEncodeSpaces(AppHelper.joinStrings(";", strURLs));
                    String json = AppHelper.fetchUrlWithTimeout(
                            String.format(AppHelper.HOME_VIEW_URL, "MangaItaliano", homeName, homeRef.get().iPage), 20000);
                    if (json != null && !json.isEmpty()) {
                        List<MangaInfo> jsonList = MangaJsonStore.parseMangaList(json);
                        if (jsonList.size() > 0) {
                            homeRef.get().iPageCount = homeRef.get().iPage + 1;
                        } else {
                            homeRef.get().iPageCount = homeRef.get().iPage;
                        }
                        return jsonList;
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

            try {
                // Favorites mark items with isFavorites. Only the template "0" branch skips titles
                // found in the block list.
                List<String> FAVORITES_LIST = AppHelper.getInstance().getPrefsHelper().getStringList("FAVORITES");
                List<String> BLOCK_LIST = AppHelper.getInstance().getPrefsHelper().getStringList("BLOCK");

                // For template "9", parsing is handed to ChapterFetcher along with the existing
                // list. iPageCount is set to 100 to keep paging open, and an empty page closes it
                // by setting iPageCount back to iPage.
                if (MangaItalianoSource.homeTemplate.equalsIgnoreCase("9")) {
                    homeRef.get().iPageCount = 100;
                    List<MangaInfo> fallback = ChapterFetcher.parseListingPage(strURLs, homeRef.get().arrManga);
                    if (fallback.size() == 0) {
                        homeRef.get().iPageCount = homeRef.get().iPage;
                    }
                    return fallback;
                } else if (MangaItalianoSource.homeTemplate.equalsIgnoreCase("0")) {
                    // strURLs[0] is the five-placeholder directory format set in onCreateView. It
                    // is filled in order with the escaped lastTitle, lastChapterId, sortOrder,
                    // lastMangaId and the page number passed as strURLs[1].
                    final String URL_MANGAEDEN = String.format(strURLs[0],
                            AppHelper.escapeUrlChars(AppHelper.lastTitle),
                            AppHelper.lastChapterId,
                            MangaItalianoSource.sortOrder,
                            AppHelper.lastMangaId,
                            strURLs[1]);

                    final HtmlSource htmlSource = new HtmlSource(URL_MANGAEDEN);
                    Document doc = htmlSource.getDocumentFromFetch();

                    // iPageCount is raised to the largest numeric link in the pagination bar. For
                    // example, links "1 2 3 12 »" set it to 12 if it was lower, and the "»" link
                    // is skipped because it is not numeric.
                    Element pagination = doc.body().getElementsByClass("pagination").first();
                    if (pagination != null) {
                        Elements pageNumbers = pagination.getElementsByTag("a");
                        for (Element link : pageNumbers) {
                            String element = link.text();
                            if (StringUtil.isNumeric(element)) {
                                int pageCount = Integer.parseInt(element);
                                if (homeRef.get().iPageCount < pageCount) {
                                    homeRef.get().iPageCount = pageCount;
                                }
                            }
                        }
                    }

                    Element mangaList = doc.getElementById("mangaList");
                    Element tbodyElement = mangaList.getElementsByTag("tbody").first();

                    // Each table row is one title. A row that throws, such as one with a missing
                    // cell, is printed and skipped while the remaining rows are still read.
                    for (Element trElement : tbodyElement.getElementsByTag("tr")) {
                        try {
                            Element aMangaElement = trElement.getElementsByTag("a").first();
                            Node aChapterNode = trElement.getElementsByTag("a").last();
                            Element chaptersLenListElement = trElement.getElementsByClass("chaptersLenList").first();
                            Element hitsListElement = trElement.getElementsByClass("hitsList").first();
                            Element dateElement = trElement.getElementsByClass("date").first();

                            String mngTitle = aMangaElement.text();

                            String mngURL = aMangaElement.attr("href");
                            // Hrefs not starting with "http:" or "https:" get the site host prepended.
                            if (!mngURL.startsWith("http:") && !mngURL.startsWith("https:"))
                                mngURL = "https://mangaeden.com" + mngURL;

                            String chapters = AppHelper.getStringRes(R.string.mng_chapters) + ": " + chaptersLenListElement.text();

                            String chURL = aChapterNode.attr("href");
                            if (!chURL.startsWith("http:") && !chURL.startsWith("https:"))
                                chURL = "https://mangaeden.com" + chURL;

                            // The hit count is formatted with Italian digit grouping, so "12345"
                            // becomes "12.345 views". It is stored in the views field.
                            String mngLanguage = NumberFormat.getNumberInstance(Locale.ITALY).format(Long.parseLong(hitsListElement.text().trim())) + " views";

                            String mngDate = dateElement != null ? dateElement.text() : "";
                            // Every "del " is removed from the date text before trimming. A row
                            // with no date cell gives an empty date.
                            mngDate = mngDate.replaceAll("del ", "").trim();

                            // A title link whose class is "closedManga" is shown as completed, and
                            // any other class as ongoing.
                            String mngStatus = aMangaElement.className().equalsIgnoreCase("closedManga") ?
                                    AppHelper.getStringRes(R.string.mng_completed) :
                                    AppHelper.getStringRes(R.string.mng_ongoing);

                            boolean bBlocked = BLOCK_LIST.contains(mngTitle);
                            if (bBlocked)
                                continue;

                            MangaInfo item = new MangaInfo();
                            item.name = mngTitle;
                            item.link = mngURL;
                            item.desc = "...";
                            item.chapter = chapters;
                            item.chapterLink = chURL;
                            item.updateDate = mngDate;
                            item.views = mngLanguage;
                            item.status = mngStatus;
                            item.isFavorites = FAVORITES_LIST.contains(mngTitle);

                            // In this layout, duplicates are detected by exact link match, first
                            // against titles already shown and then against this batch.
                            boolean bFound = false;
                            for (MangaInfo mi : homeRef.get().arrManga) {
                                if (mi.link.contentEquals(item.link)) {
                                    bFound = true;
                                    break;
                                }
                            }

                            if (bFound) {
                                continue;
                            }

                            for (MangaInfo mi : arrData) {
                                if (mi.link.contentEquals(item.link)) {
                                    bFound = true;
                                    break;
                                }
                            }

                            if (bFound) {
                                continue;
                            }

                            arrData.add(item);
                        } catch (Exception ignored) {
                            ignored.printStackTrace();
                        }
                    }
                } else {
                    // Other templates scrape the comics-grid entries. A URL containing "/archive?"
                    // is parsed with a richer card layout that includes genres, author and story.
                    // Any other URL gives title, image, status and latest chapter.
                    String url = AppHelper.escapeUrlChars(strURLs[0]);

                    if (!url.contains("/archive?")) {
                        final HtmlSource htmlSource = new HtmlSource(url);
                        final Document doc = htmlSource.getDocumentFromFetch();

                        final Element content = doc.getElementsByClass("comics-grid").first();

                        for (Element div : content.getElementsByClass("entry")) {
                            final Element mngTitleElement = div.getElementsByClass("manga-title").first();
                            final Node imgElement = div.getElementsByTag("img").first();
                            final Element statusElement = div.getElementsByClass("status").first();
                            final Element lastBlock = div.getElementsByClass("d-flex flex-wrap flex-row").first();
                            // The latest-chapter link sits inside the flex-row block. If that
                            // block is missing, the chapter text becomes empty instead of failing.
                            final Element statusLastElement = lastBlock != null ? lastBlock.getElementsByTag("a").first() : null;

                            final String mngTitle = AppHelper.getElementText(mngTitleElement, "");
                            String mngURL = mngTitleElement.attr("href");
                            // Relative links are resolved against mangaWorldBaseUrl, and image
                            // sources against mangaWorldCdnUrl.
                            mngURL = AppHelper.resolveUrl(MangaItalianoSource.mangaWorldBaseUrl, mngURL);

                            String imgURL = imgElement == null ? "" : imgElement.attr("src");
                            imgURL = AppHelper.resolveUrl(MangaItalianoSource.mangaWorldCdnUrl, imgURL);
                            final String mngStatus = AppHelper.getElementText(statusElement, "");
                            final String mngLast = AppHelper.getElementText(statusLastElement, "");

                            MangaInfo item = new MangaInfo();
                            item.name = mngTitle;
                            item.link = mngURL;
                            item.imgLink = imgURL;
                            item.status = mngStatus;
                            item.chapter = mngLast;
                            item.isFavorites = FAVORITES_LIST.contains(mngTitle);

                            // In this layout, duplicates are found by case-insensitive title, so
                            // two links with the same title differing only in case count as one.
                            boolean bFound = false;
                            for (MangaInfo mi : homeRef.get().arrManga) {
                                if (mi.name.equalsIgnoreCase(item.name)) {
                                    bFound = true;
                                    break;
                                }
                            }

                            if (bFound) {
                                continue;
                            }

                            for (MangaInfo mi : arrData) {
                                if (mi.name.equalsIgnoreCase(item.name)) {
                                    bFound = true;
                                    break;
                                }
                            }

                            if (bFound) {
                                continue;
                            }

                            arrData.add(item);
                        }

                    } else {
                        final HtmlSource htmlSource = new HtmlSource(url);
                        final Document doc = htmlSource.getDocumentFromFetch();

                        final Element content = doc.getElementsByClass("comics-grid").first();

                        for (Element div : content.getElementsByClass("entry")) {
                            final Element mngTitleElement = div.getElementsByClass("manga-title").first();
                            final Node imgElement = div.getElementsByTag("img").first();
                            final Element genElement = div.getElementsByClass("genres").first();
                            final Element statusElement = div.getElementsByClass("status").first();
                            final Element authorElement = div.getElementsByClass("author").first();
                            final Element descElement = div.getElementsByClass("story").first();

                            final String mngTitle = AppHelper.getElementText(mngTitleElement, "");
                            String mngURL = mngTitleElement.attr("href");
                            mngURL = AppHelper.resolveUrl(MangaItalianoSource.mangaWorldBaseUrl, mngURL);

                            String imgURL = imgElement == null ? "" : imgElement.attr("src");
                            imgURL = AppHelper.resolveUrl(MangaItalianoSource.mangaWorldCdnUrl, imgURL);
                            // The label up to and including the first colon is stripped, so
                            // "Generi: Azione, Avventura" becomes "Azione, Avventura". The story
                            // text gets the same treatment.
                            final String mngGenere = AppHelper.getElementText(genElement, "").replaceFirst("[^:]*:", "").trim();
                            final String mngStatus = AppHelper.getElementText(statusElement, "");
                            final String mngAutore = AppHelper.getElementText(authorElement, "");
                            String testo = AppHelper.getElementText(descElement, "").replaceFirst("[^:]*:", "").trim();

                            MangaInfo item = new MangaInfo();
                            item.name = mngTitle;
                            item.link = mngURL;
                            item.imgLink = imgURL;
                            item.genres = mngGenere;
                            item.status = mngStatus;
                            item.author = mngAutore;
                            item.desc = testo;
                            item.isFavorites = FAVORITES_LIST.contains(mngTitle);

                            boolean bFound = false;
                            for (MangaInfo mi : homeRef.get().arrManga) {
                                if (mi.name.equalsIgnoreCase(item.name)) {
                                    bFound = true;
                                    break;
                                }
                            }

                            if (bFound) {
                                continue;
                            }

                            for (MangaInfo mi : arrData) {
                                if (mi.name.equalsIgnoreCase(item.name)) {
                                    bFound = true;
                                    break;
                                }
                            }

                            if (bFound) {
                                continue;
                            }

                            arrData.add(item);
                        }
                    }
                    // As with the overlay JSON: a page with new titles lets the next one load.
                    homeRef.get().iPageCount = arrData.isEmpty() ? homeRef.get().iPage : homeRef.get().iPage + 1;
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

            return arrData;
        }

        @Override
        public void run() {
            try {
                if (homeRef == null) {
                    return;
                }
                FragmentHome f = homeRef.get();

                if (f != null) {
                    // This goes through getActivity(), while the delivery below goes through the
                    // cached mActivity and is skipped when mActivity is null.
                    f.getActivity().runOnUiThread(() -> setLoading(f));
                }

                final List<MangaInfo> result = fetchMangas(urls);

                if (f != null && f.mActivity != null) {
                    f.mActivity.runOnUiThread(() -> deliverResults(f, result));
                }
            } catch (Exception ignored) {
                ignored.printStackTrace();
            }
        }

        private static void setLoading(FragmentHome f) {
            // Set the loading flag to true at the beginning
            f.loadingMore = true;
        }

        private static void deliverResults(FragmentHome f, List<MangaInfo> result) {
            f.showData(result);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (AppHelper.lastMangaId.isEmpty() && AppHelper.lastPageUrl.isEmpty() && AppHelper.lastChapterId.isEmpty()) {
            ((Main) activity).onSectionAttached(1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_home_main, container, false);

        // Paging is reset for each new view. loadingMore starts true so scrolling can't queue page
        // 2 before the first load's showData clears it.
        iPage = 1;
        iPageCount = 1;
        loadingMore = true;

        // If the fragment isn't attached yet, the activity that AppHelper reports as current is
        // used for preferences and the adapter.
        mActivity = this.getActivity();
        if (mActivity == null) {
            mActivity = AppHelper.getInstance().getCurrentActivity();
        }

        mangaListView = rootView.findViewById(R.id.list_manga);

        arrManga = new ArrayList<>();

        final ToolTipRelativeLayout toolTipRelativeLayout = rootView.findViewById(R.id.activity_main_tooltipRelativeLayout);

        mangaAdapter = new MangaAdap(mActivity, arrManga, -1, toolTipRelativeLayout);

        mangaListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                       // Fires when scrolling stops and the list can't move further down. For
                       // example, after a first page that returned titles, iPage 1 and iPageCount
                       // 2 give page 2, and iPage is incremented before the loader is built.
                       if (!recyclerView.canScrollVertically(1) && !loadingMore) {
                        if (iPageCount > iPage) {
                            loadingMore = true;
                            iPage++;
                            if (MangaItalianoSource.homeTemplate.equalsIgnoreCase("9")) {
                                mainExecutor.execute(new MangaLoader(FragmentHome.this, strURL, String.valueOf(iPage)));
                            } else if (MangaItalianoSource.homeTemplate.equalsIgnoreCase("0")) {
                                mainExecutor.execute(new MangaLoader(FragmentHome.this, strURL, String.valueOf(iPage)));
                            } else {
                                // The URL is rebuilt for the new page in the same way as in
                                // onCreateView. The plain page URL is used only for the default
                                // sort with no title, manga or chapter filter; otherwise the
                                // search URL is used.
                                final String strSort = mActivity.getSharedPreferences(
                                        "MangaItalianoInfo", 0).getString("MANGA_SORT", MangaItalianoSource.sortOptions[0]);
                                if (strSort.equalsIgnoreCase(MangaItalianoSource.sortOptions[0]) &&
                                        AppHelper.isBlank(AppHelper.lastTitle) && AppHelper.isBlank(AppHelper.lastMangaId) && AppHelper.isBlank(AppHelper.lastChapterId)) {
                                    strURL = String.format(MangaItalianoSource.mangaWorldPageUrl, iPage);
                                } else {
                                    strURL = String.format(MangaItalianoSource.mangaWorldSearchUrl,
                                            AppHelper.lastTitle, AppHelper.lastMangaId,
                                            AppHelper.lastChapterId,
                                            strSort, iPage);
                                }
                                mainExecutor.execute(new MangaLoader(FragmentHome.this, strURL));
                            }
                        }
                    }
                }
        });

        mangaListView.setAdapter(mangaAdapter);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(this.getContext());
        mangaListView.setLayoutManager(layoutManager);

        // Two decorators are stacked, one for the shadow and one adding vertical spacing between
        // rows.
        mangaListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(this.getContext(), 0));
        mangaListView.addItemDecoration(new VerticalSpaceItemDecorator(2));

        final SharedPreferences prefH = mActivity.getSharedPreferences(
                "MangaItalianoInfo", 0);

        // For template "9", the stored MANGA_SORT value is itself an index URL. A lastMangaId
        // starting with "http" replaces it so that a specific listing is loaded instead.
        if (MangaItalianoSource.homeTemplate.equalsIgnoreCase("9")) {
            // A stored sort not found in indexUrls is replaced by the first entry, and that entry
            // is saved.
            strURL = prefH.getString("MANGA_SORT", MangaItalianoSource.indexUrls[0]);
            // A stored sort not found in indexUrls is replaced by the first entry, and that entry
            // is saved.
            if (!AppHelper.arrayContainsIgnoreCase(MangaItalianoSource.indexUrls, strURL)) {
                strURL = MangaItalianoSource.indexUrls[0];
                prefH.edit().putString("MANGA_SORT", MangaItalianoSource.indexUrls[0]).apply();
            }

            String pageUrl = AppHelper.lastMangaId;
            if (pageUrl.startsWith("http")) {
                strURL = pageUrl;
            }
            mainExecutor.execute(new MangaLoader(FragmentHome.this, strURL, String.valueOf(iPage)));
        } else if (MangaItalianoSource.homeTemplate.equalsIgnoreCase("0")) {
            // The order defaults to listSortCodes[3]. An unknown stored order is reset to it and
            // saved.
            MangaItalianoSource.sortOrder = prefH.getString("MANGA_SORT", MangaItalianoSource.listSortCodes[3]);
            if (!AppHelper.arrayContainsIgnoreCase(MangaItalianoSource.listSortCodes, MangaItalianoSource.sortOrder)) {
                MangaItalianoSource.sortOrder = MangaItalianoSource.listSortCodes[3];
                prefH.edit().putString("MANGA_SORT", MangaItalianoSource.listSortCodes[3]).apply();
            }
            // The five placeholders are filled in fetchMangas: title, chapter id, order, manga id,
            // page.
            strURL = "https://mangaeden.com/it/it-directory/?title=%s%s&order=%s%s&page=%s";
            mainExecutor.execute(new MangaLoader(FragmentHome.this, strURL, String.valueOf(iPage)));
        } else {
            // The stored sort defaults to sortOptions[0], and the page number is written directly
            // into the URL, so later pages need a newly built URL.
            final String strSort = prefH.getString("MANGA_SORT", MangaItalianoSource.sortOptions[0]);
            if (strSort.equalsIgnoreCase(MangaItalianoSource.sortOptions[0]) &&
                    AppHelper.isBlank(AppHelper.lastTitle) && AppHelper.isBlank(AppHelper.lastMangaId) && AppHelper.isBlank(AppHelper.lastChapterId)) {
                strURL = String.format(MangaItalianoSource.mangaWorldPageUrl, iPage);
            } else {
                strURL = String.format(MangaItalianoSource.mangaWorldSearchUrl,
                        AppHelper.lastTitle, AppHelper.lastMangaId,
                        AppHelper.lastChapterId,
                        strSort, iPage);
            }
            mainExecutor.execute(new MangaLoader(FragmentHome.this, strURL));
        }

        return rootView;
    }

    /**
     * Takes no arguments; all inputs come from preferences and AppHelper's static fields.
     */
    public static FragmentHome newInstance() {
        return new FragmentHome();
    }

    @Override
    public void onDestroy() {
        // shutdown stops new loads from being accepted, while tasks already queued still run.
        // Those tasks reach the fragment only through its WeakReference.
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
