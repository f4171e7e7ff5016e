/*
 * Searches for AppHelper.lastTitle in two stages and shows the results in a RecyclerView.
 * PageSearchLoader fetches one page at a time: from the home host when AppHelper.useHomeHost is
 * set, and otherwise through ChapterFetcher in mangadexMode or by scraping the site's HTML.
 * Further pages load as the user scrolls to the bottom. When showData sees that paging has ended,
 * it resets the page counters and queues SourcesSearchLoader, which queries the other sources in
 * parallel and merges their results. Both loaders share one single-thread executor and post back
 * to the UI thread, and iPage, iPageCount and loadingMore decide when each stage starts.
 */
package man.appworld.en.activity;

import man.appworld.R;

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

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import man.appworld.AppHelper;
import man.appworld.HtmlSource;
import man.appworld.ShadowVerticalSpaceItemDecorator;
import man.appworld.VerticalSpaceItemDecorator;
import man.appworld.en.adapter.MangaAdap;
import man.appworld.module.MangaInfo;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import app.core.MangaJsonStore;
import app.core.MangaEnglishSource;
import app.core.ChapterFetcher;

import org.jsoup.internal.StringUtil;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;

public class FragmentSearch extends Fragment{

    private RecyclerView mangaListView;
    private MangaAdap mangaAdapter;
    private ArrayList<MangaInfo> arrManga;
    /**
     * iPageCount is the number of pages believed to exist and iPage the page last requested; the
     * scroll listener loads more only while iPageCount > iPage.
     */
    private int iPageCount = 1;
    private int iPage = 1;
    private Activity mActivity;
    private String strURL = "";
    /**
     * One thread, so page loads and the sources search run strictly one after another.
     */
    private Executor searchExecutor = Executors.newSingleThreadExecutor();
    /**
     * True while a page load is outstanding, so the scroll listener cannot queue a second load
     * before showData clears it.
     */
    private boolean loadingMore;

    /**
     * preference 0 comes from page loads, and once paging ends it starts the source search. The
     * source search passes -1, which ends the search: the loading row goes and an empty result
     * says so.
     */
    private void showData(List<MangaInfo> listManga, int preference) {
        // An empty page means there are no more pages; e.g. iPage 3 with nothing returned sets
        // iPageCount to 3, and the check below ends paging.
        if (listManga.isEmpty()) {
            iPageCount = iPage;
        } else {
            arrManga.addAll(listManga);
        }
        loadingMore = false;
        mangaAdapter.notifyDataSetChanged();

        // Paging is over, e.g. iPage 2 and iPageCount 2. Resetting both to 1 stops the scroll
        // listener, which needs iPageCount > iPage, from loading anything more.
        if (iPage >= iPageCount) {
            iPage = 1;
            iPageCount = 1;
            // search done..
            if (preference == 0 && !((ExecutorService) searchExecutor).isShutdown()) {
                // Reached only while the executor is still running, so page results that arrive
                // after onDestroy start no new work.
                searchExecutor.execute(new SourcesSearchLoader(this));
            }

            if (preference < 0) {
                mangaAdapter.isLoading = false;
                mangaAdapter.notifyDataSetChanged();
                // The toast shows only after the final stage, when neither stage found anything,
                // and only while the fragment has a context.
                if (arrManga.size() == 0) {
                    if (getContext() != null) {
                        Toast.makeText(getContext(), "No manga found!", Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    private class PageSearchLoader implements Runnable {

        /**
         * Null when constructed with a null fragment; searchPage dereferences it directly, and the
         * resulting exceptions are caught there.
         */
        private WeakReference<FragmentSearch> searchRef;
        private String[] queries;

        public PageSearchLoader(FragmentSearch fragment, String... queries) {
            if (fragment != null) {
                this.searchRef = new WeakReference<>(fragment);
            }
            this.queries = queries;
        }

        /**
         * Runs on the worker thread and reads and writes the fragment's iPage, iPageCount and
         * arrManga through the weak reference. It returns one page of results and leaves
         * iPageCount set so that showData can tell whether another page exists.
         */
        private List<MangaInfo> searchPage(String... queries) {
            List<MangaInfo> arrManga = new ArrayList<>();
            try {
                // The home host is tried first. A non-empty response returns at once, while a null
                // or empty response or an exception falls through to the site path below.
                if (AppHelper.useHomeHost) {

                    String urlEncodedQuery = AppHelper.joinStrings(";", queries);
                    urlEncodedQuery = AppHelper.urlEncodeSpaces(urlEncodedQuery);
                    String response = AppHelper.fetchUrlWithTimeout(String.format(AppHelper.HOME_VIEW_URL, "MangaOnline",
                            urlEncodedQuery, Integer.valueOf(searchRef.get().iPage)), 20000);
                    if (response != null && !response.isEmpty()) {
                        List<MangaInfo> pageResults = MangaJsonStore.parseMangaList(response);
                        // Any results make one more page available; e.g. iPage 1 with 12 results
                        // sets iPageCount to 2, while an empty page sets it to iPage and ends
                        // paging.
                        if (pageResults.size() > 0) {
                            searchRef.get().iPageCount = searchRef.get().iPage + 1;
                        } else {
                            searchRef.get().iPageCount = searchRef.get().iPage;
                        }
                        return pageResults;
                    }
                }
            } catch (Throwable ignored) {
                ignored.printStackTrace();
            }

            try {
                if (MangaEnglishSource.mangadexMode) {
                    // Allows up to 100 pages until a page comes back empty, which pins iPageCount
                    // to iPage.
                    searchRef.get().iPageCount = 100;
                    arrManga = ChapterFetcher.parseListingPage(queries, searchRef.get().arrManga);
                    if (arrManga.size() == 0) {
                        searchRef.get().iPageCount = searchRef.get().iPage;
                    }
                } else {
                    List<String> favorites = AppHelper.getInstance().getPrefsHelper().getStringList("FAVORITES");
                    List<String> blocked = AppHelper.getInstance().getPrefsHelper().getStringList("BLOCK");
                    // The page number is appended only when iPageCount is above 1. On the first
                    // site load iPageCount is 1, so queries[0], which ends in "&page=", is fetched
                    // as is.
                    String pageUrl = queries[0] + (searchRef.get().iPageCount > 1 ? queries[1] : "");
                    Document document = new HtmlSource(pageUrl).getDocumentFromFetch();

                    // read the highest page number from the pager
                    Element pager = document.body().getElementsByClass("pager-list-left").first();
                    // Only ever raises iPageCount; e.g. pager links 1, 2, 3 and Next give 3, and
                    // non-numeric link text is ignored.
                    if (pager != null) {
                        for (Element pageLink : pager.getElementsByTag("a")) {
                            String pageText = pageLink.text();
                            if (StringUtil.isNumeric(pageText)) {
                                int pageNumber = Integer.parseInt(pageText);
                                if (searchRef.get().iPageCount < pageNumber) {
                                    searchRef.get().iPageCount = pageNumber;
                                }
                            }
                        }
                    }

                    // If the page has no "line-list" element or no ul inside it, first() returns
                    // null and the exception that follows is caught below, leaving this page
                    // empty.
                    for (Element item : document.getElementsByClass("line-list").first().getElementsByTag("ul")
                            .first().children()) {
                        Node cover = item.getElementsByTag("img").first();
                        Element titleBlock = item.getElementsByAttributeValueContaining("class", "-title").first();
                        // Items without a title block or a title link are skipped; a missing cover
                        // gives an empty src, which is still resolved against SITE_URL.
                        if (titleBlock == null) {
                            continue;
                        }
                        Element titleLink = titleBlock.getElementsByTag("a").first();
                        if (titleLink == null) {
                            continue;
                        }
                        String title = titleLink.text();
                        String href = titleLink.attr("href");
                        String mangaUrl = AppHelper.resolveUrl(MangaEnglishSource.SITE_URL, href);
                        String coverSrc = cover == null ? "" : cover.attr("src");
                        String coverUrl = AppHelper.resolveUrl(MangaEnglishSource.SITE_URL, coverSrc);
                        // Blocked titles are matched by exact title text.
                        if (blocked.contains(title)) {
                            continue;
                        }
                        MangaInfo info = new MangaInfo();
                        info.name = title;
                        info.link = mangaUrl;
                        info.imgLink = coverUrl;
                        info.isFavorites = favorites.contains(title);

                        // skip entries already shown or already found on this page
                        boolean alreadyExists = false;
                        // Links are compared ignoring case, against both the results already shown
                        // and those taken from this page.
                        for (MangaInfo existing : searchRef.get().arrManga) {
                            if (existing.link.equalsIgnoreCase(info.link)) {
                                alreadyExists = true;
                                break;
                            }
                        }
                        if (!alreadyExists) {
                            for (MangaInfo existing : arrManga) {
                                if (existing.link.equalsIgnoreCase(info.link)) {
                                    alreadyExists = true;
                                    break;
                                }
                            }
                        }
                        if (!alreadyExists) {
                            arrManga.add(info);
                        }
                    }
                }

            } catch (Throwable ignored) {
                ignored.printStackTrace();
            }
            // Also reached after an exception, returning whatever was collected before it.
            return arrManga;
        }

        @Override
        public void run() {
            try {
                List<MangaInfo> listManga = searchPage(queries);
                if (searchRef != null) {
                    FragmentSearch fragment = searchRef.get();
                    if (fragment != null) {
                        // Posts through mActivity, which was captured in onCreateView; nothing is
                        // shown if it is null.
                        if (mActivity != null) {
                            mActivity.runOnUiThread(() -> showPageResults(fragment, listManga));
                        }
                    }
                }
            } catch (Throwable ignored) {
                ignored.printStackTrace();

            }
        }

        private static void showPageResults(FragmentSearch fragment, List<MangaInfo> searchResults) {
            // 0 marks a page result, so showData may go on to queue the sources search.
            fragment.showData(searchResults, 0);
        }
    }

    private class SourcesSearchLoader implements Runnable {

        private WeakReference<FragmentSearch> searchRef;
        private String[] queries;


        public SourcesSearchLoader(FragmentSearch fragment, String... queries) {
            if (fragment != null) {
                this.searchRef = new WeakReference<>(fragment);
            }
            this.queries = queries;
        }

        /**
         * Ignores its queries and searches every eligible source for AppHelper.lastTitle,
         * returning one list merged across sources.
         */
        private List<MangaInfo> searchAllSources(String... queries) {
            Map<String, List<MangaInfo>> resultHolder = new ConcurrentHashMap<>();
            // Because the LinkedBlockingQueue is unbounded, at most CORE_POOL_SIZE searches run at
            // once and the rest wait in the queue; idle threads end after one minute.
            ThreadPoolExecutor threadExecutor = new ThreadPoolExecutor(
                    AppHelper.CORE_POOL_SIZE, AppHelper.QUEUE_SIZE, 1,
                    TimeUnit.MINUTES, new LinkedBlockingQueue<>());

            List<Future<?>> futures = new ArrayList<Future<?>>();

            // Sources with a blank search path are skipped, but only when sourcePaths has an entry
            // at that index. Of the rest, only sources whose id is 9 are submitted.
            for (int i = 0; i < MangaEnglishSource.sourceNames.length; i++) {

                int sourceIndex = i;
                int sourceId = MangaEnglishSource.sourceIds[i];
                // skip sources whose search path is blank
                if (MangaEnglishSource.sourcePaths.length > sourceIndex && AppHelper.isBlank(MangaEnglishSource.sourcePaths[sourceIndex])) {
                    continue;
                }
                if (sourceId == 9) {
                    Future<?> future = threadExecutor.submit(() -> fetchSource(sourceIndex, resultHolder));
                    futures.add(future);
                }
            }
            // shutdown refuses new tasks but lets the submitted searches finish, so the pool's
            // threads end once they are done.
            threadExecutor.shutdown();
            List<MangaInfo> mergedResults = new ArrayList<>();
            try {
                // Wait for all threads to finish
                for (Future<?> future : futures)
                    future.get();

                boolean allDone = false;
                while (!allDone) {
                    allDone = true;
                    for (Future<?> future : futures)
                        allDone &= future.isDone();
                    if (!allDone)
                        Thread.sleep(500);
                }

                // Merging walks sourceNames in order, not in completion order. If sources A and B
                // both return "Title", A's entry is kept. Sources that failed never stored a list,
                // and containsKey skips them.
                for (String source : MangaEnglishSource.sourceNames) {
                    List<MangaInfo> sourceResults = resultHolder.get(source);
                    if (resultHolder.containsKey(source)) {
                        for (MangaInfo result : sourceResults) {
                            boolean alreadyExists = false;
                            for (MangaInfo existing : mergedResults) {
                                // Duplicates are matched by name ignoring case, while page results
                                // are compared by link.
                                if (existing.name.equalsIgnoreCase(result.name)) {
                                    alreadyExists = true;
                                    break;
                                }
                            }
                            if (!alreadyExists) {
                                mergedResults.add(result);
                            }
                        }
                    }
                }
            } catch (Throwable ignored) {
                // On any failure the list merged so far is returned.
                ignored.printStackTrace();
            }
            return mergedResults;
        }

        /**
         * Builds the URL from the source's path and AppHelper.lastTitle with its spaces encoded,
         * then stores the parsed list under the source's name. ConcurrentHashMap lets pool threads
         * store results at the same time. It rejects a null list, and that exception, like any
         * other, is caught here, so the source is left out of the merge.
         */
        private void fetchSource(int sourceIndex, Map<String, List<MangaInfo>> tempMap) {
            try {
                String sourceSearchUrl = MangaEnglishSource.sourcePaths[sourceIndex] +
                        AppHelper.urlEncodeSpaces(AppHelper.lastTitle);
                String[] urlsToScrape = {sourceSearchUrl};
                List<MangaInfo> listManga = ChapterFetcher.parseListingPage(urlsToScrape, searchRef.get().arrManga);
                tempMap.put(MangaEnglishSource.sourceNames[sourceIndex], listManga);
            } catch (Throwable ignored) {
                ignored.printStackTrace();
            }
        }

        @Override
        public void run() {
            try {
                List<MangaInfo> listManga = searchAllSources(queries);
                if (searchRef != null) {
                    FragmentSearch fragment = searchRef.get();
                    if (fragment != null) {
                        fragment.getActivity().runOnUiThread(() -> showResults(fragment, listManga));
                    }
                }

            } catch (Exception ignored) {
                ignored.printStackTrace();
            }
        }

        private static void showResults(FragmentSearch fragment, List<MangaInfo> searchResults) {
            // Passes -1: the last pass, so showData hides the loading row and starts no other search.
            fragment.showData(searchResults, -1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_search, container, false);
        // Both counters are reset so that each new view starts from page 1.
        iPage = 1;
        iPageCount = 1;

        mActivity = getActivity();
        if (mActivity == null) {
            // Falls back to AppHelper's current activity when getActivity returns null, because
            // PageSearchLoader posts its results through mActivity.
            mActivity = AppHelper.getInstance().getCurrentActivity();
        }

        // Set before the first load is queued, so scrolling before that load returns does not
        // request page 2.
        loadingMore = true;

        mangaListView = rootView.findViewById(R.id.lstDetail);
        arrManga = new ArrayList<>();

        ToolTipRelativeLayout toolTipRelativeLayout = rootView.findViewById(R.id.activity_main_tooltipRelativeLayout);

        mangaAdapter = new MangaAdap(mActivity, arrManga, -1, toolTipRelativeLayout);
        mangaListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // canScrollVertically(1) is false at the bottom of the list; e.g. iPage 1 and
                // iPageCount 2 moves to page 2 and queues strURL with "2".
                if (!recyclerView.canScrollVertically(1) && !loadingMore && iPageCount > iPage) {
                    loadingMore = true;
                    iPage++;
                    searchExecutor.execute(new PageSearchLoader(FragmentSearch.this, strURL, String.valueOf(iPage)));
                }
            }
        });
        mangaListView.setAdapter(mangaAdapter);
        mangaListView.setLayoutManager(new LinearLayoutManager(getContext()));
        mangaListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 0));
        mangaListView.addItemDecoration(new VerticalSpaceItemDecorator(2));

        String urlEncodedQuery = AppHelper.lastTitle;
        //URL encode query
        try {
            // Form-encodes the query as UTF-8, which turns spaces into '+'; the catch applies the
            // same change to spaces only.
            urlEncodedQuery = URLEncoder.encode(urlEncodedQuery, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            urlEncodedQuery = urlEncodedQuery.replaceAll(" ", "+");
        }

        if (MangaEnglishSource.mangadexMode) {
            // strURL ends with "&page=" so that PageSearchLoader can append the page number passed
            // as queries[1].
            strURL = MangaEnglishSource.mangadexBase + urlEncodedQuery + "&page=";
        } else {
            strURL = MangaEnglishSource.siteBase + urlEncodedQuery + "&page=";
        }

        searchExecutor.execute(new PageSearchLoader(this, strURL, String.valueOf(iPage)));
        return rootView;
    }

    @Override
    public void onDestroy() {
        ((ExecutorService) searchExecutor).shutdown();
        super.onDestroy();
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
}
