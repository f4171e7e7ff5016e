/*
 * Shows search results for the title held in AppHelper.lastTitle and adds more pages as the user
 * scrolls to the bottom of the list. onCreateView builds a paged search URL and queues
 * PageLoadTask. Each page reaches showData on the UI thread, and showData adds it to arrManga and
 * refreshes the adapter. When paging runs out, showData queues one SiteSearchTask, which sends an
 * advanced-search request to every host of type 3 in parallel and passes the merged results back
 * through showData. Page counters and the result list are shared between the UI thread and the
 * background tasks, and fetchPage writes iPageCount from the worker thread.
 */
package man.appworld.de.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import man.appworld.AppHelper;
import man.appworld.R;
import man.appworld.ShadowVerticalSpaceItemDecorator;
import man.appworld.VerticalSpaceItemDecorator;
import man.appworld.de.adapter.MangaAdap;
import man.appworld.module.MangaInfo;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import app.core.ChapterFetcher;
import app.core.MangaDeutschSource;
import app.core.MangaJsonStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;

public class FragmentSearch extends Fragment {
    private Activity mActivity;
    /**
     * Backs the adapter and is only ever appended to. The background tasks also read it to skip
     * titles that are already shown.
     */
    private ArrayList<MangaInfo> arrManga;

    private MangaAdap mangaAdapter;
    /**
     * Last page number believed to exist. fetchPage sets it, and the scroll listener only asks for
     * another page while it is greater than iPage.
     */
    private int iPageCount = 1;
    /**
     * Stops the scroll listener from queuing a second page while one is still loading. showData
     * clears it.
     */
    private boolean loadingMore;
    private int iPage = 1;
    /**
     * Search URL ending in "&page=". The page number itself travels as a separate query argument
     * to PageLoadTask.
     */
    private String strURL = "";
    private RecyclerView mangaListView;
    /**
     * Has a single thread, so page loads and the site search run one at a time in the order they
     * were submitted.
     */
    private Executor searchExecutor = Executors.newSingleThreadExecutor();

    /**
     * nResult is 0 for a listing page and 1 for the site-search batch. Example on the overlay
     * path: page 1 returns 20 items and iPageCount becomes 2. Scrolling loads page 2, which comes
     * back empty, so iPageCount becomes 2. Then iPage >= iPageCount, the counters reset and
     * SiteSearchTask is queued.
     */
    private void showData(List<MangaInfo> data, int nResult) {

        // An empty batch marks the current page as the last one.
        if (data.isEmpty()) {
            iPageCount = iPage;
        } else {
            arrManga.addAll(data);
        }

        loadingMore = false;

        mangaAdapter.notifyDataSetChanged();
        // Resetting both counters to 1 makes the scroll listener's iPageCount > iPage check fail,
        // so no more pages get queued.
        if (iPage >= iPageCount) {
            iPage = 1;
            iPageCount = 1;

            // Only a listing batch starts the site search. Its own result comes back with nResult
            // 1, so the chain ends after one round.
            if (nResult == 0) {//also query the sites that take the advanced search request
                searchExecutor.execute(new SiteSearchTask(this));
            }

            if (nResult != 0) {
                // The adapter's loading flag is cleared only after the site search, so it stays
                // set through both phases.
                mangaAdapter.isLoading = false;
                mangaAdapter.notifyDataSetChanged();



                // The toast appears only when neither the pages nor the site search added
                // anything.
                if (arrManga.size() == 0) {
                    if (getContext() != null)
                        Toast.makeText(getContext(), "No manga found!", Toast.LENGTH_LONG)
                                .show();
                }
            }
        }
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        iPage = 1;
        iPageCount = 1;
        // Set before the first page is queued, so scrolling before it arrives cannot request page
        // 2.
        loadingMore = true;

        mActivity = getActivity();

        // Falls back to the app's current activity when the fragment is not attached yet.
        if(mActivity == null) {
            mActivity = AppHelper.getInstance().getCurrentActivity();
        }
        mangaListView = view.findViewById(R.id.mangaList);
        arrManga = new ArrayList<>();
        ToolTipRelativeLayout toolTipRelativeLayout = view.findViewById(R.id.activity_main_tooltipRelativeLayout);
        mangaAdapter = new MangaAdap(mActivity, arrManga, -1, toolTipRelativeLayout);


        mangaListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // canScrollVertically(1) is false once the list is at its bottom. This is checked
                // only when the scroll state changes.
                if (!recyclerView.canScrollVertically(1) && !loadingMore && iPageCount > iPage) {

                    loadingMore = true;
                    iPage++;
                    // Increments iPage before queuing, so the task and the later showData both see
                    // the new page number.
                    searchExecutor.execute(new PageLoadTask(FragmentSearch.this, strURL, String.valueOf(iPage)));
                }
            }
        });

        mangaListView.setAdapter(mangaAdapter);
        mangaListView.setLayoutManager(new LinearLayoutManager(getContext()));
        mangaListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 0));
        mangaListView.addItemDecoration(new VerticalSpaceItemDecorator(2));


        // Java guarantees UTF-8 is supported, so the catch branch, which only swaps spaces for
        // '+', serves as a fallback.
        try {
            strURL = URLEncoder.encode(AppHelper.lastTitle, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            strURL = AppHelper.lastTitle.replaceAll(" ", "+");
        }

        strURL = MangaDeutschSource.searchUrl + strURL + "&page=";

        // Loads the first page, using iPage 1.
        searchExecutor.execute(new PageLoadTask(FragmentSearch.this, strURL, String.valueOf(iPage)));

        return view;
    }

    public  FragmentSearch() {
        // Required empty public constructor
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


    /**
     * Runs after paging ends. It searches each host of type 3 for AppHelper.lastTitle and hands
     * the merged list to showData with nResult 1.
     */
    private class SiteSearchTask implements Runnable {

        private String[] queries;
        /**
         * Weak, so a queued task does not keep the fragment alive.
         */
        private WeakReference<FragmentSearch> searchRef;

        public SiteSearchTask(FragmentSearch activity, String... query) {
            if (activity != null) {
                searchRef = new WeakReference<>(activity);
            }
            queries = query;
        }

        /**
         * Starts one searchSite job per host of type 3 on a fresh pool, waits for all of them,
         * then merges the per-host lists.
         */
        private List<MangaInfo> searchAll(String... query) {
            Map<String, List<MangaInfo>> result = new ConcurrentHashMap<>();
            // The queue is unbounded, so ThreadPoolExecutor never grows past its core size of
            // AppHelper.CORE_POOL_SIZE threads.
            ThreadPoolExecutor executor = new ThreadPoolExecutor(
                    AppHelper.CORE_POOL_SIZE,
                    AppHelper.QUEUE_SIZE,
                    1, TimeUnit.MINUTES,
                    new LinkedBlockingQueue<Runnable>());


            List<Future> futures = new ArrayList<>();

            for (int i = 0; i < MangaDeutschSource.hostNames.length; i++) {
                if(MangaDeutschSource.hostTypes[i] == 3) {
                    // An effectively final copy of i, which the lambda needs.
                    int j = i;
                    futures.add(executor.submit(() -> searchSite(j, result)));
                }
            }

            // Already submitted jobs still run to the end. The pool takes no new work, and its
            // threads stop once the queue drains.
            executor.shutdown();

            List<MangaInfo> data = new ArrayList<>();

            try {
                for(Future future : futures) {
                    // Blocks until each job ends. searchSite catches its own errors, so get
                    // normally returns, and the polling loop below then finishes on its first
                    // pass.
                    future.get();
                }

                boolean ready = false;
                while (!ready) {
                    ready = true;
                    for(Future future : futures) {
                        ready&=future.isDone();
                    }
                    if(!ready) {
                        Thread.sleep(500);
                    }
                }

                // merge the results in host order, skipping titles already added
                for (String hostName : MangaDeutschSource.hostNames) {

                    if (result.containsKey(hostName)) {
                        List<MangaInfo> mangaInfos = result.get(hostName);
                        for (MangaInfo mangaInfo : mangaInfos) {
                            boolean bExists = false;
                            // Compares names case-insensitively against what is already merged, so
                            // the host that comes first in hostNames wins. If host A gives
                            // "Naruto" and a later host gives "naruto", only A's entry is kept.
                            for (MangaInfo _mangaInfo : data) {
                                bExists = _mangaInfo.name.equalsIgnoreCase(mangaInfo.name);
                                if (bExists)
                                    break;
                            }

                            if (!bExists) {
                                data.add(mangaInfo);
                            }
                        }
                    }
                }
            }catch (Throwable throwable) {
                // Any failure here returns whatever was merged up to that point.
                throwable.printStackTrace();
            }

            return data;
        }


        /**
         * Posts a form-encoded advanced search to this host's link template. It expects a JSON
         * object whose "success" member holds one object per manga, and stores the kept entries
         * under the host name.
         */
        private void searchSite(int idx, Map<String, List<MangaInfo>> result) {
            try {
                // The favorite and blocked lists are read again for every host job.
                List<String> arrFav = AppHelper.getInstance().getPrefsHelper().getStringList("FAVORITES");
                List<String> arrBlk = AppHelper.getInstance().getPrefsHelper().getStringList("BLOCK");
                String hostName = MangaDeutschSource.hostNames[idx];
                // The body carries the encoded title, every genre filter set to 0 and the full
                // rating range from 0 to 5.
                String json = "action=advanced_search&parameter[q]=" + URLEncoder.encode(AppHelper.lastTitle, "UTF-8") + "&parameter[genre][1]=0&parameter[genre][2]=0&parameter[genre][12]=0&parameter[genre][28]=0&parameter[genre][46]=0&parameter[genre][29]=0&parameter[genre][30]=0&parameter[genre][3]=0&parameter[genre][7]=0&parameter[genre][44]=0&parameter[genre][13]=0&parameter[genre][32]=0&parameter[genre][47]=0&parameter[genre][23]=0&parameter[genre][33]=0&parameter[genre][34]=0&parameter[genre][35]=0&parameter[genre][36]=0&parameter[genre][25]=0&parameter[genre][26]=0&parameter[genre][37]=0&parameter[genre][5]=0&parameter[genre][24]=0&parameter[genre][11]=0&parameter[genre][38]=0&parameter[genre][49]=0&parameter[genre][39]=0&parameter[genre][43]=0&parameter[genre][6]=0&parameter[genre][27]=0&parameter[genre][10]=0&parameter[genre][48]=0&parameter[genre][42]=0&parameter[genre][4]=0&parameter[genre][31]=0&parameter[genre][14]=0&parameter[genre][16]=0&parameter[genre][40]=0&parameter[genre][15]=0&parameter[genre][9]=0&parameter[genre][41]=0&parameter[genre][45]=0&parameter[author]=&parameter[artist]=&parameter[min_rating]=0&parameter[max_rating]=5";

                List<MangaInfo> _data = new ArrayList<>();


                String value = Jsoup.connect(MangaDeutschSource.linkTemplates[idx])
                        .header("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
                        .header("X-Requested-With", "XMLHttpRequest")
                        .requestBody(json)
                        .ignoreContentType(true)
                        .post()
                        .body()
                        .text();


                // If the reply is not JSON or lacks "success", the outer catch ends this host's
                // job. Nothing is put into the map, so the merge skips this host.
                JSONObject root = new JSONObject(value);
                JSONObject successs = root.getJSONObject("success");
                Iterator<String> keyIterator = successs.keys();
                while (keyIterator.hasNext()) {
                    String key = keyIterator.next();
                    try {
                    JSONObject manga = successs.getJSONObject(key);

                    MangaInfo mangaInfo = new MangaInfo();
                    mangaInfo.name = manga.getString("manga_title");

                    // Blocked titles are dropped by an exact, case-sensitive name match.
                    if (arrBlk.contains(mangaInfo.name))
                        continue;

                    mangaInfo.link = manga.getString("link");
                    // Turns the returned link into a full URL against the host name.
                    mangaInfo.link = AppHelper.resolveUrl(hostName, mangaInfo.link);
                    // Strips the HTML from the description and keeps only its text.
                    mangaInfo.desc = Html.fromHtml(manga.getString("manga_description")).toString();
                    JSONArray cover = manga.getJSONArray("covers");
                    // An empty covers array or any missing field throws here. That skips only
                    // this entry; the host's other entries are still kept.
                    JSONObject coverObj = cover.getJSONObject(0);
                    mangaInfo.imgLink = coverObj.getString("img_name");

                    // Each genre is appended with a trailing space, so two genres give something
                    // like "Action Drama ".
                    mangaInfo.genres = "";
                    JSONArray genres = manga.getJSONArray("genres");

                    for (int genre_idx = 0; genre_idx < genres.length(); genre_idx++) {
                        JSONObject _genre = genres.getJSONObject(genre_idx);
                        mangaInfo.genres += _genre.getString("genre_name") + " ";
                    }

                    mangaInfo.isFavorites = arrFav.contains(mangaInfo.name);

                    boolean bExists = false;

                    // Runs on a pool thread. If the fragment has already been collected, get()
                    // returns null, and the exception that follows ends this host's job at the
                    // outer catch.
                    for (MangaInfo _mangaInfo : searchRef.get().arrManga) {
                        if (_mangaInfo.name.equalsIgnoreCase(mangaInfo.name)) {
                            bExists = true;
                            break;
                        }
                    }

                    // Also drops repeats within this host's own reply.
                    if (!bExists) {
                        for (MangaInfo _mangaInfo : _data) {
                            bExists = _mangaInfo.name.equalsIgnoreCase(mangaInfo.name);
                            if (bExists)
                                break;
                        }
                    }

                    if (!bExists) {
                        _data.add(mangaInfo);
                    }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Several jobs write to this map at once, which is why it is a ConcurrentHashMap.
                result.put(hostName, _data);
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }

        @Override
        public void run() {
            try {
                List<MangaInfo> data = searchAll(queries);
                if (searchRef != null) {
                    FragmentSearch activity = searchRef.get();
                    if (activity != null) {
                        // Moves to the UI thread, because showData touches the adapter.
                        activity.getActivity().runOnUiThread(() -> showResults(activity, data));
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        private void showResults(FragmentSearch home, List<MangaInfo> data) {
            home.showData(data, 1);
        }
    }

    /**
     * Loads one result page. Its queries are the search URL and the page number.
     */
    private class PageLoadTask implements Runnable {

        private String[] queries;
        private WeakReference<FragmentSearch> searchRef;

        public PageLoadTask(FragmentSearch activity, String... query) {
            if (activity != null) {
                searchRef = new WeakReference<>(activity);
            }
            queries = query;
        }

        /**
         * Tries the overlay endpoint first when useHomeHost is set. A null or empty response, or
         * any error, falls back to parsing the site's listing page.
         */
        private List<MangaInfo> fetchPage(String... query) {
            try {
                if (AppHelper.useHomeHost) {
                    String strURL = AppHelper.joinStrings(";", query);
                    strURL = AppHelper.urlEncodeSpaces(strURL);
                    // Times out after 20000 ms, which is 20 seconds.
                    String result = AppHelper.fetchUrlWithTimeout(String.format(AppHelper.HOME_VIEW_URL, "MangaDeutsch", strURL, searchRef.get().iPage), 20000);
                    if (result != null && !result.isEmpty()) {
                        List<MangaInfo> data = MangaJsonStore.parseMangaList(result);
                        // A page that is not empty suggests one more may exist, so the count is
                        // moved one page ahead. An empty page makes the count equal iPage, which
                        // ends paging in showData.
                        if(data.size() > 0) {
                            searchRef.get().iPageCount = searchRef.get().iPage + 1;
                        } else {
                            searchRef.get().iPageCount = searchRef.get().iPage;
                        }

                        return data;
                    }
                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }

            // fall back to parsing the site's listing page
            searchRef.get().iPageCount = 100;
            // Before this line, iPageCount is raised to 100 as a ceiling, so scrolling keeps
            // loading until a page comes back empty. The shown list is passed to the parser along
            // with the query.
            List<MangaInfo> data = ChapterFetcher.parseListingPage(query, searchRef.get().arrManga);

            // For example, if page 5 parses to nothing, iPageCount becomes 5, and showData then
            // resets the counters and starts the site search.
            if (data.size() == 0) {
                searchRef.get().iPageCount = searchRef.get().iPage;
            }
            return data;
        }

        @Override
        public void run() {
            try {
                List<MangaInfo> data = fetchPage(queries);
                if (searchRef != null) {
                    FragmentSearch activity = searchRef.get();
                    // Posts through the outer fragment's saved activity, which onCreateView fills
                    // in.
                    if (activity != null && mActivity != null) {
                        mActivity.runOnUiThread(() -> showPageResults(activity, data));
                    }
                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }

        /**
         * nResult 0 marks this as a listing page, so showData may go on to start the site search.
         */
        private void showPageResults(FragmentSearch home, List<MangaInfo> data) {
            home.showData(data, 0);
        }
    }

}
