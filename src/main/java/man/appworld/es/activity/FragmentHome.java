/*
 * Shows a paged manga listing and fetches the next page when the list is scrolled to its end. The
 * listing URL comes from the "MANGA_SORT" preference, checked against MangaSpanishSource.listUrls,
 * unless AppHelper.lastMangaId holds an http address. Each page is fetched by a MangaPageLoadTask
 * on one background thread. The task tries the JSON endpoint first and falls back to
 * ChapterFetcher.parseListingPage, setting iPageCount so the scroll listener knows whether another
 * page exists. Results are appended by showData on the UI thread. loadingMore is set for each
 * request and cleared in showData, so only one page request is pending at a time.
 */
package man.appworld.es.activity;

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

import app.core.ChapterFetcher;
import app.core.MangaSpanishSource;
import app.core.MangaJsonStore;
import man.appworld.AppHelper;
import man.appworld.ShadowVerticalSpaceItemDecorator;
import man.appworld.VerticalSpaceItemDecorator;
import man.appworld.R;
import man.appworld.es.adapter.MangaAdap;
import man.appworld.module.MangaInfo;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

public class FragmentHome extends Fragment {

    private RecyclerView mangaListView = null;
    private MangaAdap mangaAdapter;
    private ArrayList<MangaInfo> arrManga;
    /**
     * Highest page the scroll listener may request. fetchPage sets it to iPage + 1 after a
     * non-empty JSON page and to iPage after an empty one. While the fallback parser returns
     * items, it is 100.
     */
    private int iPageCount = 1;
    /**
     * Current page, reset to 1 in onCreateView and incremented only by the scroll listener.
     */
    private int iPage = 1;
    /**
     * Starts true in onCreateView, so scrolling cannot request page 2 before page 1 has arrived.
     */
    private boolean loadingMore;
    /**
     * Listing URL for every page of this view, chosen once in onCreateView.
     */
    private String strURL = "";
    private Activity mActivity = null;
    private boolean isSortUpdated = false;
    private Executor mainExecutor = Executors.newSingleThreadExecutor();

    public static FragmentHome newInstance() {
        return new FragmentHome();
    }

    /**
     * Appends, since each call brings one more page. Example: JSON page 1 with 20 items sets
     * iPageCount 2; 1 >= 2 is false and 20 > 8, so isLoading is untouched. An empty page 2 then
     * sets iPageCount 2, and 2 >= 2 clears it.
     */
    private void showData(final List<MangaInfo> data) {

        if (iPage >= iPageCount || data.size() <= 8) {
            this.mangaAdapter.isLoading = false;
        }

        this.loadingMore = false;
        if (!data.isEmpty())
            this.arrManga.addAll(data);

        this.mangaAdapter.notifyDataSetChanged();
    }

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
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Reports section 1 only when no last manga, page or chapter id is pending.
        if (AppHelper.lastMangaId.isEmpty()
                && AppHelper.lastPageUrl.isEmpty()
                && AppHelper.lastChapterId.isEmpty()) {
            ((Main) activity).onSectionAttached(1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_home,
                container, false);

        // A recreated view starts again from page 1 with an empty list.
        iPage = 1;
        iPageCount = 1;
        this.loadingMore = true;
        mActivity = getActivity();
        // Falls back to the activity AppHelper tracks; mActivity is later used to post results to
        // the UI thread.
        if (mActivity == null) {
            mActivity = AppHelper.getInstance().getCurrentActivity();
        }
        this.mangaListView = rootView.findViewById(R.id.mangaList);

        this.arrManga = new ArrayList<>();
        ToolTipRelativeLayout rl = rootView.findViewById(R.id.activity_main_tooltipRelativeLayout);
        this.mangaAdapter = new MangaAdap(mActivity, arrManga, -1, rl);
        this.mangaListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // canScrollVertically(1) is false at the bottom. Example: with iPage 1 and
                // iPageCount 2, reaching the end sets loadingMore, makes iPage 2 and queues page
                // 2. With both at 2, nothing is queued.
                if (!recyclerView.canScrollVertically(1)
                        && !loadingMore) {
                    if (iPageCount > iPage) {
                        loadingMore = true;
                        iPage++;
                        mainExecutor.execute(new MangaPageLoadTask(FragmentHome.this, strURL, String.valueOf(iPage)));
                    }
                }
            }
        });
        this.mangaListView.setAdapter(this.mangaAdapter);
        this.mangaListView.setLayoutManager(new LinearLayoutManager(getContext()));
        this.mangaListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 0));
        this.mangaListView.addItemDecoration(new VerticalSpaceItemDecorator(2));
        SharedPreferences stPrefSort = mActivity.getSharedPreferences("MangaSpanishInfo", Context.MODE_PRIVATE);
        strURL = stPrefSort.getString("MANGA_SORT", MangaSpanishSource.listUrls[MangaSpanishSource.defaultPage]);
        // An unknown stored value falls back to the defaultPage entry for this load, and that
        // entry is what gets saved.
        if(!AppHelper.arrayContainsIgnoreCase(MangaSpanishSource.listUrls, strURL)){
            strURL = MangaSpanishSource.listUrls[MangaSpanishSource.defaultPage];
            stPrefSort.edit().putString("MANGA_SORT", MangaSpanishSource.listUrls[MangaSpanishSource.defaultPage]).apply();
        }
        // An http lastMangaId replaces the sort URL for this view and its later pages, but is not
        // saved to MANGA_SORT.
        if(AppHelper.lastMangaId.startsWith("http")) {
            strURL = AppHelper.lastMangaId;
        }

        // Queues page 1; loadingMore is already true, so the listener waits for it.
        mainExecutor.execute(new MangaPageLoadTask(FragmentHome.this, strURL, String.valueOf(iPage)));

        return rootView;
    }

    private class MangaPageLoadTask implements Runnable {
        private WeakReference<FragmentHome> fragmentRef;
        private  String[] params;

        public MangaPageLoadTask(FragmentHome fragment, String... aParams) {
            if (fragment != null) {
                this.fragmentRef = new WeakReference<>(fragment);
            }
            this.params = aParams;
        }

        /**
         * Runs on the worker thread and sets the fragment's iPageCount as a side effect. The
         * params, URL then page number, are joined with ';', spaces are encoded, and the result is
         * formatted into HOME_VIEW_URL with the source name and the current page.
         */
        private List<MangaInfo> fetchPage(String... aParams) {
            try {
                if (AppHelper.useHomeHost) {
                    String strMangaURL = AppHelper.urlEncodeSpaces(AppHelper
                            .joinStrings(";", aParams));
                    String strMangaJSON = AppHelper.fetchUrlWithTimeout(
                            String.format(AppHelper.HOME_VIEW_URL, "MangaSpanish", strMangaURL,
                                    fragmentRef.get().iPage), 20000);
                    if (strMangaJSON != null && !strMangaJSON.isEmpty()) {
                        List<MangaInfo> strMangaList = MangaJsonStore.parseMangaList(strMangaJSON);
                        // A non-empty page allows one more request; an empty one makes iPageCount
                        // equal iPage and stops paging.
                        if (strMangaList.size() > 0) {
                            fragmentRef.get().iPageCount = fragmentRef.get().iPage + 1;
                        } else {
                            fragmentRef.get().iPageCount = fragmentRef.get().iPage;
                        }
                        return strMangaList;
                    }
                }
            } catch (Throwable tr) {
                tr.printStackTrace();
            }
            // Fallback when the JSON listing is unavailable or empty
            fragmentRef.get().iPageCount = 100;
            // Receives the URL and page together with the rows already shown.
            List<MangaInfo> strMangaList = ChapterFetcher.parseListingPage(aParams, fragmentRef.get().arrManga);
            if (strMangaList.size() == 0) {
                fragmentRef.get().iPageCount = fragmentRef.get().iPage;
            }

            return strMangaList;
        }

        @Override
        public void run() {
            try {
                if (fragmentRef != null) {
                    final FragmentHome fragment = fragmentRef.get();
                    if (fragment != null) {
                        // loadingMore is set on the UI thread, the thread that reads it in the
                        // scroll listener, before the fetch starts.
                        fragment.getActivity().runOnUiThread(() -> setLoadingMore(fragment));
                    }
                    final List<MangaInfo> result = fetchPage(params);

                    if (fragment != null && mActivity!=null) {
                        // Results go through mActivity, the activity resolved in onCreateView, not
                        // through a fresh getActivity() call.
                        mActivity.runOnUiThread(() -> showResults(fragment, result));
                    }
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        }

        private static void setLoadingMore(FragmentHome fragment) {
            fragment.loadingMore = true;
        }

        private static void showResults(FragmentHome fragment, List<MangaInfo> result) {
            fragment.showData(result);
        }
    }

    @Override
    public void onResume(){
        super.onResume();
    }
}
