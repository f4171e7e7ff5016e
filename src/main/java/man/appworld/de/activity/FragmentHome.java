/*
 * Shows a paged manga listing. onCreateView picks the listing URL from the "MANGA_SORT"
 * preference, or from a link in AppHelper.lastMangaId, and queues page 1 on a single-thread
 * executor. A scroll listener queues the next page whenever the list reaches its bottom.
 * HomeLoader fetches a page as JSON from the home host or by parsing the listing page, updates
 * iPageCount to mark whether more pages remain, and posts the items to the UI thread for showData,
 * which appends them. loadingMore, iPage and iPageCount are shared by the listener, the loader and
 * showData to hold back a new page request while one is pending.
 */
package man.appworld.de.activity;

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
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.core.MangaDeutschSource;
import app.core.MangaJsonStore;
import app.core.ChapterFetcher;
import man.appworld.AppHelper;
import man.appworld.ShadowVerticalSpaceItemDecorator;
import man.appworld.VerticalSpaceItemDecorator;
import man.appworld.de.adapter.MangaAdap;
import man.appworld.module.MangaInfo;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

public class FragmentHome extends Fragment {
    private RecyclerView mangaListView;
    private MangaAdap mangaAdapter;
    private ArrayList<MangaInfo> arrManga;
    private Activity mActivity;
    private boolean loadingMore;
    private int iPageCount = 1;
    private int iPage = 1;
    private String strURL = "";

    private boolean isSortUpdated = false;
    private Executor mainExecutor = Executors.newSingleThreadExecutor();

    public FragmentHome() {
    }

    /**
     * Ends the adapter's loading state once the last known page is reached or a page brings 8 or
     * fewer items: with iPage 2 and iPageCount 100, 20 items keep it on, while 5 turn it off.
     * Clearing loadingMore re-enables the scroll listener.
     */
    private void showData(List<MangaInfo> results) {
        if (this.iPage >= this.iPageCount) {
            this.mangaAdapter.isLoading = false;
        } else if (results.size() <= 8) {
            this.mangaAdapter.isLoading = false;
        }
        this.loadingMore = false;
        if (!results.isEmpty()) {
            arrManga.addAll(results);
        }
        mangaAdapter.notifyDataSetChanged();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Reports section 1 to the Main host only when AppHelper records no last manga, page or
        // chapter.
        if (AppHelper.lastMangaId.isEmpty()
                && AppHelper.lastPageUrl.isEmpty()
                && AppHelper.lastChapterId.isEmpty()) {
            ((Main) activity).onSectionAttached(1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_home, container, false);
        // Each new view restarts at page 1; loadingMore starts true, so scrolling cannot request a
        // page before the first one arrives.
        this.iPage = 1;
        this.iPageCount = 1;
        this.loadingMore = true;
        this.mActivity = getActivity();
        // Falls back to AppHelper's current activity; mActivity is later used for prefs and for
        // posting results.
        if (this.mActivity == null) {
            this.mActivity = AppHelper.getInstance().getCurrentActivity();
        }

        this.mangaListView = rootView.findViewById(R.id.mangaList);
        this.arrManga = new ArrayList<>();
        ToolTipRelativeLayout toolTipRelativeLayout = rootView.findViewById(R.id.activity_main_tooltipRelativeLayout);
        mangaAdapter = new MangaAdap(mActivity, arrManga, -1, toolTipRelativeLayout);
        this.mangaListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView view, int scrollState) {
                // canScrollVertically(1) false means the bottom is reached; with iPage 1 and
                // iPageCount 100 and no load pending, page "2" is queued.
                if (!view.canScrollVertically(1) && !loadingMore && iPageCount > iPage) {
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

        SharedPreferences prefs = this.mActivity.getSharedPreferences("MangaDeutschInfo", Context.MODE_PRIVATE);
        // The stored URL must match a listUrls entry ignoring case; otherwise the first entry is
        // used and saved back over the stored value.
        this.strURL = prefs.getString("MANGA_SORT", MangaDeutschSource.listUrls[MangaDeutschSource.pageCounter]);
        if (!AppHelper.arrayContainsIgnoreCase(MangaDeutschSource.listUrls, this.strURL)) {
            this.strURL = MangaDeutschSource.listUrls[0];
            prefs.edit().putString("MANGA_SORT", this.strURL).apply();
        }
        // A recorded link starting with "http" overrides the listing URL for this view only and is
        // not written to prefs.
        if (AppHelper.lastMangaId.startsWith("http")) {
            this.strURL = AppHelper.lastMangaId;
        }
        mangaAdapter.showChapter = isSortUpdated;

        // The first page goes through the same executor as later pages, so pages load in the order
        // they were queued.
        mainExecutor.execute(new HomeLoader(this, this.strURL, String.valueOf(this.iPage)));
        return rootView;
    }

    public static FragmentHome newInstance() {
        return new FragmentHome();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mainExecutor instanceof ExecutorService) {
            ((ExecutorService) mainExecutor).shutdown();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    private class HomeLoader implements Runnable {
        private WeakReference<FragmentHome> fragmentRef;
        private String[] urls;

        public HomeLoader(FragmentHome fragment, String... objects) {
            if (fragment != null) {
                this.fragmentRef = new WeakReference<>(fragment);
            }
            this.urls = objects;
        }

        /**
         * When AppHelper.useHomeHost is set, the URL and page params are joined with ";", spaces
         * are encoded, and the result is formatted into HOME_VIEW_URL with iPage. A non-empty
         * reply sets iPageCount to iPage + 1 if it has items (page 3 allows page 4), or to iPage
         * if it has none, which ends paging.
         */
        private List<MangaInfo> fetchMangas(String... params) {
            try {
                // Optional JSON listing, used when enabled
                if (AppHelper.useHomeHost) {
                    String mangaName = AppHelper.joinStrings(";", params);
                    mangaName = AppHelper.urlEncodeSpaces(mangaName);
                    String url = String.format(AppHelper.HOME_VIEW_URL, "MangaDeutsch", mangaName, fragmentRef.get().iPage);
                    String json = AppHelper.fetchUrlWithTimeout(url, 20000);

                    if (json != null && !json.isEmpty()) {
                        // Parse JSON into MangaInfo list
                        List<MangaInfo> manga = MangaJsonStore.parseMangaList(json);
                        if (manga.size() > 0) {
                            fragmentRef.get().iPageCount = fragmentRef.get().iPage + 1;
                        } else {
                            fragmentRef.get().iPageCount = fragmentRef.get().iPage;
                        }
                        return manga;
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

            // Fall back to parsing the listing page
            fragmentRef.get().iPageCount = 100;
            // Reached when the host is off, its reply is null or empty, or anything threw;
            // iPageCount was just set to 100 as a ceiling, and an empty parsed page sets it to
            // iPage so scrolling stops.
            List<MangaInfo> manga = ChapterFetcher.parseListingPage(params, fragmentRef.get().arrManga);
            if (manga.size() == 0) {
                // No manga found on this page = end of list
                fragmentRef.get().iPageCount = fragmentRef.get().iPage;
            }
            return manga;
        }

        @Override
        public void run() {
            try {
                if (this.fragmentRef != null) {
                    FragmentHome fragment = this.fragmentRef.get();
                    if (fragment != null) {
                        // Sets loadingMore on the UI thread before fetching, so the scroll
                        // listener does not queue another page meanwhile.
                        fragment.getActivity().runOnUiThread(() -> HomeLoader.resetLoadingMore(fragment));
                    }
                    
                    List<MangaInfo> results = fetchMangas(this.urls);
                    
                    // mActivity belongs to the fragment that created this loader; the results are
                    // posted to its UI thread, where showData appends them.
                    if (fragment != null && mActivity != null) {
                        mActivity.runOnUiThread(() -> HomeLoader.deliverResult(fragment, results));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        private static void resetLoadingMore(FragmentHome fragment) {
            fragment.loadingMore = true;
        }

        private static void deliverResult(FragmentHome fragment, List<MangaInfo> results) {
            fragment.showData(results);
        }
    }
}
