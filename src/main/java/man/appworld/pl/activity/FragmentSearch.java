/*
 * Shows a paged list of titles. The first page is requested as soon as the view is created, and
 * each further page when the user scrolls to the bottom. SearchLoader runs on a single background
 * executor: it first asks AppHelper's home host when that is enabled, and calls
 * ChapterFetcher.searchMangadex with the stored sort order otherwise, or when that request fails
 * or replies with nothing. It posts each page to showData on the UI thread, which appends it. The
 * fields iPage, iPageCount and loadingMore, shared by the scroll listener, the loader and
 * showData, decide whether another page may be requested.
 */
package man.appworld.pl.activity;

import android.app.Activity;
import android.content.Context;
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

import man.appworld.AppHelper;
import man.appworld.MyApplication;
import man.appworld.R;
import man.appworld.ShadowVerticalSpaceItemDecorator;
import man.appworld.VerticalSpaceItemDecorator;
import man.appworld.module.MangaInfo;
import man.appworld.pl.adapter.MangaAdap;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import app.core.MangaJsonStore;
import app.core.MangaPolishSource;
import app.core.ChapterFetcher;

public class FragmentSearch extends Fragment {
    private ArrayList<MangaInfo> arrManga;
    /**
     * True while a page request is outstanding; it stops the scroll listener from queuing another.
     */
    private boolean loadingMore;
    private Activity mActivity;
    private MangaAdap mangaAdapter;
    private RecyclerView mangaListView;
    /**
     * Paging bound: another page is requested only while iPageCount is greater than iPage. It is
     * set to iPage + 1 after a non-empty page and back to iPage after an empty one.
     */
    private int iPageCount = 1;
    /**
     * Page currently requested. It starts at 1 and rises by one for each scroll-triggered load.
     */
    private int iPage = 1;
    /**
     * Base query string reused for every later page; it is set in onCreateView.
     */
    private String strURL = "";
    private Executor searchExecutor = Executors.newSingleThreadExecutor();

    private class SearchLoader implements Runnable {
        private WeakReference<FragmentSearch> fragmentRef;
        private String[] queries;

        public SearchLoader(FragmentSearch fragmentSearch, String... strArr) {
            if (fragmentSearch != null) {
                this.fragmentRef = new WeakReference<>(fragmentSearch);
            }
            this.queries = strArr;
        }

        /**
         * The query strings (the base string and the page number) are joined by semicolons, their
         * spaces encoded, and filled into the home host format together with iPage. A non-empty
         * parsed list allows one more page. An empty parsed list stops paging and is returned
         * without trying the search below.
         */
        private List<MangaInfo> fetchMangaPage(String... strArr) {
            List<MangaInfo> parseMangaList;
            try {
                // Prefer the remote list; fall back to scraping on failure or empty reply
                if (AppHelper.useHomeHost) {
                    String fetchUrlWithTimeout = AppHelper.fetchUrlWithTimeout(
                            String.format(
                                    AppHelper.HOME_VIEW_URL,
                                    new Object[]{
                                            "MangaPolish",
                                            AppHelper.urlEncodeSpaces(
                                                    AppHelper.joinStrings(";", strArr)),
                                            Integer.valueOf(this.fragmentRef.get().iPage)
                                    }
                            ),
                            20000
                    );
                    if (fetchUrlWithTimeout != null) {
                        if (!fetchUrlWithTimeout.isEmpty()) {
                            parseMangaList = MangaJsonStore.parseMangaList(fetchUrlWithTimeout);
                            if (parseMangaList.size() > 0) {
                                this.fragmentRef.get().iPageCount =
                                        this.fragmentRef.get().iPage + 1;
                            } else {
                                this.fragmentRef.get().iPageCount =
                                        this.fragmentRef.get().iPage;
                            }
                            return parseMangaList;
                        }
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            // Fallback: a search with language "pl", the sort order stored under MANGA_SORT in
            // MangaPolishInfo (defaulting to the third entry of sortOrders), and the current page.
            // An empty result leaves iPageCount unchanged here; showData then sets it to iPage.
            parseMangaList = ChapterFetcher
                    .searchMangadex(
                            new ArrayList<>(),
                            "pl",
                            MyApplication.getContext()
                                    .getSharedPreferences("MangaPolishInfo", Context.MODE_PRIVATE)
                                    .getString("MANGA_SORT",
                                            MangaPolishSource.sortOrders[2]),
                            this.fragmentRef.get().iPage);
            if (parseMangaList.size() > 0) {
                this.fragmentRef.get().iPageCount =
                        this.fragmentRef.get().iPage + 1;
            }
            return parseMangaList;
        }

        @Override
        public void run() {
            try {
                if (this.fragmentRef != null) {
                    FragmentSearch fragmentSearch = this.fragmentRef.get();
                    List<MangaInfo> list = fetchMangaPage(this.queries);
                    // Posting goes through the outer fragment's mActivity. If either the weakly
                    // held fragment or mActivity is null, the fetched page is dropped.
                    if (!(fragmentSearch == null || FragmentSearch.this.mActivity == null)) {
                        FragmentSearch.this.mActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                SearchLoader.showResultOnUi(fragmentSearch, list);
                            }
                        });
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private static void showResultOnUi(FragmentSearch fragmentSearch, List<MangaInfo> list) {
            fragmentSearch.showData(list);
        }
    }

    /**
     * Runs on the UI thread and ends the outstanding request. Pages are appended, so the list
     * grows across scrolls. Example: if page 3 returns nothing, iPageCount becomes 3, the scroll
     * check 3 > 3 fails, and no page 4 is requested. The toast shows only when nothing was ever
     * listed.
     */
    private void showData(List<MangaInfo> list) {
        mangaAdapter.isLoading = false;
        this.loadingMore = false;
        if (list.isEmpty()) {
            this.iPageCount = this.iPage;
            if (getContext() != null && this.arrManga.size() == 0) {
                Toast.makeText(getContext(), "No manga found!", Toast.LENGTH_SHORT).show();
            }
        } else {
            this.arrManga.addAll(list);
        }

        this.mangaAdapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater,
                             ViewGroup viewGroup,
                             Bundle bundle) {
        View inflate = layoutInflater.inflate(R.layout.fragment_search, viewGroup, false);
        // Paging restarts from page 1 each time the view is created. loadingMore starts true, so
        // scrolling cannot request page 2 before the first page reaches showData.
        this.iPage = 1;
        this.iPageCount = 1;
        this.loadingMore = true;
        this.mActivity = getActivity();
        // Falls back to the activity AppHelper reports as current when the fragment has none yet;
        // the loader needs an activity to post its results.
        if (this.mActivity == null) {
            this.mActivity = AppHelper.getInstance().getCurrentActivity();
        }
        this.mangaListView = inflate.findViewById(R.id.mangaList);
        this.arrManga = new ArrayList<>();
        mangaAdapter = new MangaAdap(
                this.mActivity,
                this.arrManga,
                -1,
                (ToolTipRelativeLayout) inflate
                        .findViewById(R.id.activity_main_tooltipRelativeLayout)
        );
        this.mangaListView.addOnScrollListener(
                new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(@NonNull RecyclerView recyclerView,
                                                     int i) {
                        // Trace: after page 1 returns rows, iPageCount is 2. Once the list cannot
                        // scroll further down and no request is outstanding, iPage becomes 2 and a
                        // loader for page 2 is queued with the stored base string.
                        if (!recyclerView
                                .canScrollVertically(1) &&
                                !FragmentSearch.this.loadingMore &&
                                FragmentSearch.this.iPageCount >
                                        FragmentSearch.this.iPage) {
                            FragmentSearch.this.loadingMore = true;
                            FragmentSearch.this.iPage++;
                            FragmentSearch.this.searchExecutor
                                    .execute(new FragmentSearch.SearchLoader(
                                            FragmentSearch.this,
                                            FragmentSearch.this.strURL,
                                            String.valueOf(FragmentSearch.this.iPage))
                                    );

                        }
                    }
                }
        );
        this.mangaListView.setAdapter(mangaAdapter);
        this.mangaListView.setLayoutManager(
                new LinearLayoutManager(getContext()));
        this.mangaListView.addItemDecoration(
                new ShadowVerticalSpaceItemDecorator(getContext(), 0));
        this.mangaListView.addItemDecoration(new VerticalSpaceItemDecorator(2));
        // The stored base string feeds the later scroll-triggered loads, and the first page is
        // fetched right away.
        this.strURL = "https://mangadex.org/titles/latest?page=";
        this.searchExecutor.execute(
                new SearchLoader(
                        this,
                        "https://mangadex.org/titles/latest?page=",
                        String.valueOf(this.iPage)
                )
        );
        return inflate;
    }

    public static FragmentSearch newInstance() {
        return new FragmentSearch();
    }

    /**
     * Stops the executor from taking new loads; a load already running may still finish and post
     * to showData.
     */
    @Override
    public void onDestroy() {
        ((ExecutorService) searchExecutor).shutdown();
        super.onDestroy();
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
