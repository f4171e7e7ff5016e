/*
 * Shows a paged list of the latest manga and loads each page on one background thread.
 * onCreateView resets the paging state, builds the adapter over arrManga and submits the task for
 * page 1. After that, each scroll to the bottom submits the next page, but only when no request is
 * in flight and iPageCount says more pages exist. Each LatestMangaTask fetches on the worker
 * thread and writes iPageCount there. It then posts the list to the UI thread, where showData
 * appends it and may chain another page. iPage, iPageCount and loadingMore are shared by both
 * threads, and onDestroy shuts the executor down.
 */
package man.appworld.pl.activity;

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

import man.appworld.AppHelper;
import man.appworld.MyApplication;
import man.appworld.ShadowVerticalSpaceItemDecorator;
import man.appworld.VerticalSpaceItemDecorator;
import man.appworld.module.MangaInfo;
import man.appworld.pl.adapter.MangaAdap;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import app.core.MangaPolishSource;
import app.core.ChapterFetcher;
import app.core.MangaJsonStore;

public class FragmentHome extends Fragment {
    private ArrayList<MangaInfo> arrManga;
    private MangaAdap mangaAdapter;
    private RecyclerView mangaListView;
    private Activity mActivity;
    /**
     * A single worker runs the tasks one at a time, in the order they were submitted. showData and
     * onDestroy cast this field to ExecutorService.
     */
    private Executor mainExecutor = Executors.newSingleThreadExecutor();
    /**
     * iPage is the last page requested, and iPageCount is the highest page known to exist. A page
     * with items sets iPageCount to iPage + 1. For example, page 1 with items gives 2, so a scroll
     * to the bottom requests page 2. If the overlay host then returns page 2 empty, iPageCount
     * stays 2 and no more pages are requested.
     */
    private int iPageCount = 1;
    private int iPage = 1;
    private String strURL = "";
    /**
     * Blocks the scroll listener from submitting a second request. It is set before each submit
     * and cleared in showData.
     */
    private boolean loadingMore;

    public FragmentHome() {
    }

    /**
     * Runs on the UI thread through deliverList. An empty list adds nothing, but it still clears
     * loadingMore and refreshes the adapter.
     */
    private void showData(List<MangaInfo> data) {
        if (iPage >= iPageCount)
            mangaAdapter.isLoading = false;

        loadingMore = false;

        if (!data.isEmpty())
            arrManga.addAll(data);

        mangaAdapter.notifyDataSetChanged();
        // While the list is still short, fetch the next page right away
        if (arrManga.size() <= 10 && iPage < iPageCount && !((ExecutorService) mainExecutor).isShutdown()) {
            loadingMore = true;
            iPage++;
            mainExecutor.execute(new LatestMangaTask(this, strURL, String.valueOf(iPage)));
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Section 1 is reported only when no last manga, page or chapter id is stored. The cast
        // requires the host to be Main.
        if (AppHelper.lastMangaId.isEmpty() && AppHelper.lastPageUrl.isEmpty() && AppHelper.lastChapterId.isEmpty())
            ((Main) activity).onSectionAttached(1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.twotab_listing, container, false);

        // The state is reset each time the view is created. loadingMore starts as true because the
        // first request is submitted at the end of this method.
        iPage = 1;
        iPageCount = 1;
        loadingMore = true;
        mActivity = getActivity();
        if (mActivity == null)
            mActivity = AppHelper.getInstance().getCurrentActivity();
        mangaListView = rootView.findViewById(R.id.lv_fav);


        arrManga = new ArrayList<>();

        final ToolTipRelativeLayout toolTipRelativeLayout = rootView.findViewById(R.id.activity_main);

        mangaAdapter = new MangaAdap(mActivity, arrManga, -1, toolTipRelativeLayout);

        // canScrollVertically(1) returns false once the list cannot scroll further down, which
        // means the user is at the bottom.
        mangaListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                if((!recyclerView.canScrollVertically(1)) && !loadingMore && iPageCount > iPage){
                    loadingMore = true;
                    iPage++;
                    mainExecutor.execute(new LatestMangaTask(FragmentHome.this, strURL, String.valueOf(iPage)));
                }
            }
        });

        mangaListView.setAdapter(mangaAdapter);
        mangaListView.setLayoutManager(new LinearLayoutManager(getContext()));

        mangaListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 0));
        mangaListView.addItemDecoration(new VerticalSpaceItemDecorator(2));


        // The task receives this base string and the page number as its params. fetchManga joins
        // them with ";" only for the overlay URL, and the fallback search ignores them.
        strURL = "https://mangadex.org/titles/latest?page=";
        mainExecutor.execute(new LatestMangaTask(this, strURL, String.valueOf(iPage)));
        return rootView;
    }


    public static FragmentHome newInstance() {
        return new FragmentHome();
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
    public void onResume() {
        super.onResume();
    }

    /**
     * Holds the fragment only weakly, so a pending fetch does not keep a destroyed fragment in
     * memory.
     */
    private class LatestMangaTask implements Runnable {
        /**
         * Stays null when the task is given a null fragment, and run then does nothing.
         */
        private WeakReference<FragmentHome> homeRef;
        private String[] params;

        public LatestMangaTask(FragmentHome home, String... params) {
            if (home != null)
                homeRef = new WeakReference<>(home);
            this.params = params;
        }

        /**
         * When useHomeHost is on, this tries the overlay URL first. An exception, a null
         * response or an empty response falls through to the direct search. It updates the
         * fragment's iPageCount from the worker thread.
         */
        private List<MangaInfo> fetchManga(String... params) {
            try {
                if (AppHelper.useHomeHost) {
                    String joinedParams = AppHelper.joinStrings(";", params);
                    String encodedParams = AppHelper.urlEncodeSpaces(joinedParams);
                    String homeUrl = String.format(AppHelper.HOME_VIEW_URL, "MangaPolish", encodedParams, homeRef.get().iPage);
                    String result = AppHelper.fetchUrlWithTimeout(homeUrl, 20000);

                    if (result != null) {
                        if (!result.isEmpty()) {
                            List<MangaInfo> mangas = MangaJsonStore.parseMangaList(result);
                            // If the overlay returns items for page 3, iPageCount becomes 4. An
                            // empty list sets it to 3, which ends paging.
                            if (mangas.size() > 0)
                                homeRef.get().iPageCount = homeRef.get().iPage + 1;
                            else
                                homeRef.get().iPageCount = homeRef.get().iPage;
                            return mangas;
                        }
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

            // Also the only path when useHomeHost is off. With no saved choice, the sort order
            // defaults to sortOrders[2].
            SharedPreferences sharedPreferences = MyApplication.getContext().getSharedPreferences("MangaPolishInfo", Context.MODE_PRIVATE);
            String strSortOrder = sharedPreferences.getString("MANGA_SORT", MangaPolishSource.sortOrders[2]);
            // Searches with an empty list, the language "pl", the saved sort order and the current
            // page. An empty result leaves iPageCount unchanged.
            List<MangaInfo> mangas = ChapterFetcher.searchMangadex(new ArrayList<>(), "pl", strSortOrder, homeRef.get().iPage);
            if(mangas.size()>0)
                homeRef.get().iPageCount = homeRef.get().iPage+1;

            return mangas;
        }

        @Override
        public void run() {
            try {
                //Background work here
                if (homeRef != null) {
                    FragmentHome fragmentHome = homeRef.get();
                    // loadingMore is set on the UI thread before the fetch starts.
                    if(fragmentHome != null) fragmentHome.getActivity().runOnUiThread(() -> setLoading(fragmentHome));
                    List<MangaInfo> mangas = fetchManga(params);

                    // mActivity is read from the enclosing fragment instance, not from the one
                    // held in homeRef.
                    if (fragmentHome != null && mActivity != null){
                        //UI Thread work here
                        mActivity.runOnUiThread(() -> deliverList(fragmentHome, mangas));
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        private static void setLoading(FragmentHome fragmentHome){
            fragmentHome.loadingMore = true;
        }

        private static void deliverList(FragmentHome fragmentHome, List<MangaInfo> mangas){
            fragmentHome.showData(mangas);
        }
    }
}
