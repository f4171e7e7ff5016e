/*
 * Shows a paged list of manga for the tag in AppHelper.lastSearchQuery and the saved sort value,
 * and loads further pages when the user reaches the bottom. onCreateView resets the paging state,
 * builds the request URL and queues the first MangaLoader on a single-thread executor; the scroll
 * listener queues the later pages. Each MangaLoader fetches on that executor thread, from
 * AppHelper.HOME_VIEW_URL when useHomeHost is set or else from the site's JSON endpoint. It then
 * posts the list to the UI thread, where showData appends it. iPage, iPageCount and loadingMore
 * are shared by the listener, the loader and showData, and the single worker thread runs loads one
 * at a time in the order they were queued.
 */
package man.appworld.zh.activity;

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
import man.appworld.R;
import man.appworld.ShadowVerticalSpaceItemDecorator;
import man.appworld.VerticalSpaceItemDecorator;
import man.appworld.module.MangaInfo;
import man.appworld.zh.adapter.MangaAdap;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import app.core.MangaChineseSource;
import app.core.MangaJsonStore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;

public class FragmentHome extends Fragment {

    /**
     * Number of pages the last reply allows. The scroll listener asks for another page only while
     * this exceeds iPage, and fetchManga sets it from each reply.
     */
    private int iPageCount = 1;
    /**
     * 1-based index of the newest page requested, sent as the pageindex value.
     */
    private int iPage = 1;
    /**
     * Request URL with everything except the page number. Loaders receive it together with the
     * page string and join the two.
     */
    private String strURL = "";
    private RecyclerView mangaListView;
    private ArrayList<MangaInfo> arrManga;
    private MangaAdap mangaAdapter;
    /**
     * True while a page is being fetched, so a second bottom-of-list event cannot queue the same
     * page again; showData clears it.
     */
    private boolean loadingMore;
    private Activity mActivity;
    /**
     * One worker thread, so page loads never overlap and run in the order they were queued.
     */
    private Executor mainExecutor = Executors.newSingleThreadExecutor();

    public static FragmentHome newInstance() {
        return new FragmentHome();
    }

    @Override
    public void onDestroy() {
        // shutdown stops the executor from accepting new loads, while a load already queued still
        // runs.
        super.onDestroy();
        ((ExecutorService) mainExecutor).shutdown();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);
        // Reports section 1 to the host only when no tag query is set or the query is "0". The
        // cast requires the host to be Main.
        if (AppHelper.lastSearchQuery.isEmpty() || AppHelper.lastSearchQuery.equalsIgnoreCase("0"))
            ((Main) activity).onSectionAttached(1);

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_main_manga, container, false);

        // Paging restarts whenever the view is recreated. loadingMore starts true so that
        // scrolling cannot queue a page before the first one returns.
        iPage = 1;
        iPageCount = 1;
        loadingMore = true;

        mActivity = getActivity();
        // mActivity is what the loader later posts results through, so it falls back to the
        // helper's current activity when the fragment has none yet.
        if (mActivity == null)
            mActivity = AppHelper.getInstance().getCurrentActivity();

        mangaListView = rootView.findViewById(R.id.mangaList);

        arrManga = new ArrayList<>();

        ToolTipRelativeLayout mainLayout = rootView.findViewById(R.id.activity_main_manga_content);
        mangaAdapter = new MangaAdap(mActivity, arrManga, -1, mainLayout);

        mangaListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // canScrollVertically(1) is false once the list cannot move further down. With
                // iPage 1 and iPageCount 3, reaching the bottom sets iPage to 2 and queues page
                // "2"; at iPage 3 nothing more is requested.
                if (!recyclerView.canScrollVertically(1) && !loadingMore && iPageCount > iPage) {
                    loadingMore = true;
                    iPage++;
                    mainExecutor.execute(new MangaLoader(FragmentHome.this, strURL, String.valueOf(iPage)));
                }
            }
        });

        mangaListView.setAdapter(mangaAdapter);
        mangaListView.setLayoutManager(new LinearLayoutManager(getContext()));
        mangaListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 0));
        mangaListView.addItemDecoration(new VerticalSpaceItemDecorator(2));

        SharedPreferences infoPref = MyApplication.getContext().getSharedPreferences("MangaChineseInfo", Context.MODE_PRIVATE);
        // The value stored under MANGA_SORT, held here in userAgent, becomes the sort parameter. A
        // missing or unknown value is replaced by the first entry of adultTypeIds and written
        // back, so later reads agree.
        String userAgent = infoPref.getString("MANGA_SORT", MangaChineseSource.adultTypeIds[0]);

        if (!AppHelper.arrayContainsIgnoreCase(MangaChineseSource.adultTypeIds, userAgent)) {

            userAgent = MangaChineseSource.adultTypeIds[0];
            infoPref.edit().putString("MANGA_SORT", MangaChineseSource.adultTypeIds[0]).apply();

        }

        // The URL ends with an empty pageindex parameter, and MangaLoader appends the page number
        // string to it.
        strURL = String.format("http://en.dm5.com/dm5.ashx?tagid=%s&areaid=0&sort=%s&status=0&usergroup=0&pay=-1&char=&action=getclasscomics&pagesize=100&pageindex=", AppHelper.lastSearchQuery, userAgent);

        mainExecutor.execute(new MangaLoader(this, strURL, String.valueOf(iPage)));

        return rootView;
    }

    private void showData(List<MangaInfo> result) {

        // A null page could not be fetched: iPage steps back so the next scroll to the bottom
        // asks for it again.
        if (result == null) {
            if (iPage > 1) iPage--;
            result = new ArrayList<>();
        }
        // The adapter's isLoading flag is cleared on the last page or when a page brings 8 or
        // fewer items. For example, a page of 5 items clears it even when iPageCount allows more
        // pages.
        if (iPage >= iPageCount || result.size() <= 8)
            mangaAdapter.isLoading = false;

        loadingMore = false;

        // Items are appended rather than replacing the list, so each page adds to what is already
        // shown.
        if (!result.isEmpty())
            arrManga.addAll(result);

        mangaAdapter.notifyDataSetChanged();

    }


    @Override
    public void onResume() {
        super.onResume();
    }


    /**
     * Background job for one page. It sets loadingMore on the UI thread, fetches, then hands the
     * result to showData on the UI thread. The fragment is held weakly, and nothing is posted to
     * it once it has been collected.
     */
    private class MangaLoader implements Runnable {

        private WeakReference<FragmentHome> homeRef;
        private String[] urls;

        /**
         * urlsp is expected to hold the base URL and then the page number; fetchManga uses the
         * first two entries.
         */
        public MangaLoader(FragmentHome mainCategory, String... urlsp) {
            if (mainCategory != null) {
                homeRef = new WeakReference<>(mainCategory);
            }

            urls = urlsp;
        }


        /**
         * Tries the overlay endpoint first when useHomeHost is set; any non-empty reply from it
         * is returned, even one that parses to no items. An exception or an empty reply falls
         * through to the direct request. The result is null when the direct request fails.
         */
        private List<MangaInfo> fetchManga(String... urls) {

            try {

                if (AppHelper.useHomeHost) {
                    // The URL pieces are joined with ";" and their spaces encoded, then they fill
                    // HOME_VIEW_URL together with the source name and the current page.
                    String params = AppHelper.joinStrings(";", urls);
                    params = AppHelper.urlEncodeSpaces(params);
                    String url = String.format(AppHelper.HOME_VIEW_URL, "MangaChinese", params, homeRef.get().iPage);
                    String string = AppHelper.fetchUrlWithTimeout(url, 20000);

                    if (string != null && !string.isEmpty()) {
                        List<MangaInfo> mangasList;
                        mangasList = MangaJsonStore.parseMangaList(string);

                        // This reply carries no page count, so one more page is allowed whenever
                        // this page had items, and an empty page ends paging.
                        if (mangasList.size() > 0)
                            homeRef.get().iPageCount = homeRef.get().iPage + 1;
                        else
                            homeRef.get().iPageCount = homeRef.get().iPage;

                        return mangasList;

                    }
                }

            } catch (Throwable ex) {
                ex.printStackTrace();
            }

            // Fall back to querying the site's JSON endpoint directly
            List<MangaInfo> mangaList = new ArrayList<>();
            // The favorites and blocked lists hold titles, so the matching below is by exact
            // Title.
            List<String> favsList = AppHelper.getInstance().getPrefsHelper().getStringList("FAVORITES");
            List<String> blockList = AppHelper.getInstance().getPrefsHelper().getStringList("BLOCK");

            String json = null;
            try {
                json = Jsoup.connect(urls[0] + urls[1]).userAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/81.0.4044.138 Safari/537.36").ignoreContentType(true).get().body().text();
                JSONObject jObject = new JSONObject(json);
                // iPageCount takes the reply's Count value before any item is read.
                homeRef.get().iPageCount = jObject.getInt("Count");
                JSONArray jArray = jObject.getJSONArray("UpdateComicItems");

                for (int i = 0; i < jArray.length(); i++) {
                    JSONObject jDetail = (JSONObject) jArray.get(i);
                    String Title = jDetail.getString("Title");
                    String DetailsURL = jDetail.getString("UrlKey");
                    String ShowLastPartName = jDetail.getString("ShowLastPartName");
                    String LastPartUrl = jDetail.getString("LastPartUrl");
                    String ShowConver = jDetail.getString("ShowConver");
                    String Content = jDetail.getString("Content");
                    String Star = String.valueOf(jDetail.getInt("Star"));
                    String LastUpdateTime = jDetail.getString("LastUpdateTime");
                    String ShowReads = jDetail.getString("ShowReads");
                    JSONArray Author = jDetail.getJSONArray("Author");
                    // JSONArray.join quotes string elements, so the quotes are stripped
                    // afterwards: ["A","B"] joins to "\"A\" \"B\"" and becomes "A B".
                    String Artist = Author.join(" ").replaceAll("\"", "");
                    DetailsURL = AppHelper.resolveUrl("http://en.dm5.com", DetailsURL);
                    LastPartUrl = AppHelper.resolveUrl("http://en.dm5.com", LastPartUrl);
                    // Status is chosen from the same Star value as the rating: 0 gives the ongoing
                    // string and any other value gives the completed string.
                    String status = jDetail.getInt("Star") == 0 ? AppHelper.getStringRes(R.string.status_ongoing) : AppHelper.getStringRes(R.string.status_completed);

                    if (!blockList.contains(Title)) {

                        MangaInfo m = new MangaInfo();
                        m.name = Title;
                        m.link = DetailsURL;
                        m.desc = Content;
                        m.updateDate = LastUpdateTime;
                        m.views = ShowReads;
                        m.chapter = ShowLastPartName;
                        m.chapterLink = LastPartUrl;
                        m.imgLink = ShowConver;
                        m.rate = Star;
                        m.author = Artist;
                        m.status = status;
                        m.isFavorites = favsList.contains(Title);

                        // Skip entries already shown or already collected in this batch
                        boolean inMain = false;
                        // Links are compared first with the items the fragment already shows and
                        // then with this batch, so a title repeated across pages or within one
                        // reply appears only once.
                        for (MangaInfo mangai : homeRef.get().arrManga) {
                            if (mangai.link.contentEquals(m.link)) {
                                inMain = true;
                                break;
                            }
                        }

                        if (!inMain) {

                            boolean isDup = false;
                            for (MangaInfo mangai : mangaList) {
                                if (mangai.link.contentEquals(m.link)) {
                                    isDup = true;
                                    break;
                                }
                            }

                            if (!isDup)
                                mangaList.add(m);
                        }
                    }

                }

            } catch (Throwable throwable) {
                throwable.printStackTrace();
                // Nothing could be fetched: null tells showData it was a failure, not the end.
                if (json == null) return null;
            }

            return mangaList;
        }

        @Override
        public void run() {

            try {

                if (homeRef != null) {
                    // home is null once the fragment has been collected; then neither the loading
                    // flag nor the result reaches it.
                    final FragmentHome home = homeRef.get();

                    if (home != null)
                        home.getActivity().runOnUiThread(() -> setLoading(home));

                    final List<MangaInfo> mangas = fetchManga(urls);

                    // The result is posted through the outer fragment's mActivity, which
                    // onCreateView captured.
                    if (home != null && mActivity != null)
                        mActivity.runOnUiThread(() -> showResult(home, mangas));

                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }

        private void setLoading(@NonNull FragmentHome home) {
            home.loadingMore = true;
        }

        private void showResult(@NonNull FragmentHome home, List<MangaInfo> mangas) {
            home.showData(mangas);
        }

    }

}
