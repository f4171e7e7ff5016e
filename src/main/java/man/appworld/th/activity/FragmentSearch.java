/*
 * Searches the manga site for the last entered title, page by page, and fills a RecyclerView with
 * the results. onCreateView builds the search URL and queues the first SearchPageTask on a
 * single-thread executor, so tasks run one at a time in the order they were submitted. Scrolling
 * to the bottom queues the next page while more pages are known. Each page task parses either a
 * JSON listing or the site's HTML, updates the shared iPage and iPageCount counters, and posts its
 * list to showData on the UI thread. When the last page arrives, showData resets the counters and
 * queues a SearchAllTask, whose result ends the search.
 */
package man.appworld.th.activity;

import man.appworld.R;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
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
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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
import man.appworld.module.MangaInfo;
import man.appworld.th.adapter.MangaAdap;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import app.core.MangaThaiSite;
import app.core.MangaJsonStore;

import org.jsoup.internal.StringUtil;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class FragmentSearch extends Fragment {

    /**
     * Falls back to AppHelper's current activity when getActivity() returns null; SearchPageTask
     * posts its results through this activity.
     */
    private Activity mActivity;

    private MangaAdap mangaAdapter;
    private ArrayList<MangaInfo> arrManga;
    /**
     * Highest page number known so far. Page tasks raise it from the site's pagination, or set it
     * to iPage when a page comes back empty, which stops further paging.
     */
    private int iPageCount = 1;
    /**
     * Page last requested; it starts at 1 and only the scroll listener advances it.
     */
    private int iPage = 1;

    private RecyclerView mangaListView;
    /**
     * True while a page task is in flight, so repeated scroll events can't queue the same page
     * twice; showData clears it.
     */
    private boolean loadingMore ;
    /**
     * Search URL without the page number; each page task receives the page number as its second
     * argument.
     */
    private String strURL="";
    /**
     * A single thread, so page tasks and the final combined search run strictly one after another;
     * onDestroy shuts it down.
     */
    private Executor searchExecutor = Executors.newSingleThreadExecutor();

    public FragmentSearch() {
        // Required empty public constructor
    }

    private void showData(List<MangaInfo> mangaList, int type) {
        // An empty page means there are no more results, so iPageCount is pinned to the current
        // page and the check below ends paging.
        if(mangaList.isEmpty()) iPageCount = iPage;
        else arrManga.addAll(mangaList);
        loadingMore = false;
        mangaAdapter.notifyDataSetChanged();

        // After the last page the counters go back to 1. A page task result (type 0) then starts
        // the combined search, whose result (type 1) ends the chain and clears the loading state.
        if (iPage >= iPageCount) {
            iPage = iPageCount = 1;
            if(type == 0 && !((ExecutorService) searchExecutor).isShutdown()) searchExecutor.execute(new SearchAllTask(this));
            if(type == 1) {
                mangaAdapter.isLoading = false;
                mangaAdapter.notifyDataSetChanged();

                // The toast appears only when no page produced any result and the fragment still
                // has a context.
                if(arrManga.size()==0 && getContext() !=null) Toast.makeText(getContext(), "No manga found!", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_list, container, false);

        iPage = 1;
        iPageCount = 1;
        // Starts true so the scroll listener stays idle until the first page has been shown.
        loadingMore = true;
        mActivity = getActivity();
        if(mActivity ==null) mActivity = AppHelper.getInstance().getCurrentActivity();

        mangaListView = view.findViewById(R.id.list);

        arrManga = new ArrayList<>();

        ToolTipRelativeLayout tipContainer = (ToolTipRelativeLayout)view.findViewById(R.id.activity_main_tooltipRelativeLayout);
        mangaAdapter = new MangaAdap(mActivity, arrManga, -1, tipContainer);

        mangaListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // canScrollVertically(1) is false only at the bottom of the list; with iPageCount
                // 3 and iPage 1, two such scrolls fetch pages 2 and 3.
                if (!recyclerView.canScrollVertically(1) && !loadingMore) {
                    if (iPageCount > iPage) {
                        loadingMore = true;
                        iPage++;
                        searchExecutor.execute(new SearchPageTask(FragmentSearch.this, strURL, String.valueOf(iPage)));
                    }
                }
            }
        });

        mangaListView.setAdapter(mangaAdapter);
        mangaListView.setLayoutManager(new LinearLayoutManager(getContext()));
        mangaListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 0));
        mangaListView.addItemDecoration(new VerticalSpaceItemDecorator(2));

        SharedPreferences preferences = getContext().getSharedPreferences("MangaThaiInfo", Context.MODE_PRIVATE);
        // The sort order comes from preferences and defaults to the fourth entry of sortOrders; it
        // is appended to the search path.
        String strSort= preferences.getString("MANGA_SORT", MangaThaiSite.sortOrders[3]);

        strURL = String.format(MangaThaiSite.searchUrlFormat, Uri.encode(AppHelper.lastTitle));
        strURL += String.format(MangaThaiSite.pathFormat, strSort);

        // Requests the first page; its result reaches showData with type 0.
        searchExecutor.execute(new SearchPageTask(this, strURL, String.valueOf(iPage)));

        return view;
    }

    public static FragmentSearch newInstance() {
        return new FragmentSearch();
    }

    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
    }
    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        ((ExecutorService) searchExecutor).shutdown();
        super.onDestroy();
    }

    /**
     * Background task that merges per-host result lists into one list and passes it to showData
     * with type 1, which clears the adapter's loading state.
     */
    private class SearchAllTask implements Runnable {

        /**
         * Held weakly so the fragment can be collected while the task waits; run skips delivery
         * once the reference is cleared.
         */
        private WeakReference<FragmentSearch> fragmentRef;
        private String[] queries;
        public SearchAllTask(FragmentSearch fragment, String ...s) {
            if(fragment!=null) fragmentRef = new WeakReference<>(fragment);
            queries = s;
        }

        /**
         * Waits on every future in futureList, then polls every 500 ms until all report done. It
         * then merges hsReturn in the order of MangaThaiSite.hosts and drops names already taken,
         * compared case-insensitively, so the earlier host's entry is kept. On any exception it
         * prints the trace and returns whatever was merged so far.
         */
        private List<MangaInfo> collectResults(String ... queries){
            Map<String, List<MangaInfo>> hsReturn = new HashMap<>();
            ThreadPoolExecutor executor = new ThreadPoolExecutor(AppHelper.CORE_POOL_SIZE, AppHelper.QUEUE_SIZE, 1L, TimeUnit.MINUTES, new LinkedBlockingQueue<Runnable>());
            List<Future<?>> futureList = new ArrayList<>();

            // No per-host search is submitted here, so futureList and hsReturn stay empty
            for (int i=0; i< MangaThaiSite.hosts.length; i++) {
                int template = MangaThaiSite.listTemplates[i];
            }

            List<MangaInfo> mangaList = new ArrayList<>();
            try {
                for(Future<?> f: futureList) f.get();
                boolean isAllDone = false;
                while(!isAllDone) {
                    isAllDone = true;
                    for(Future<?> f: futureList) isAllDone &= f.isDone();
                    if(!isAllDone) Thread.sleep(500);
                }

                for (String host : MangaThaiSite.hosts) {
                    if(hsReturn.containsKey(host)) {
                        for (MangaInfo mi : hsReturn.get(host)) {
                            boolean bExist = false;
                            for(MangaInfo m : mangaList)
                                if(m.name.equalsIgnoreCase(mi.name)) {
                                    bExist = true;
                                    break;
                                }
                            if(!bExist) mangaList.add(mi);
                        }
                    }
                }
            }catch (Throwable e) {
                e.printStackTrace();
            }

            return mangaList;
        }

        @Override
        public void run() {
            try {
                List<MangaInfo> mangaList = collectResults(queries);
                if(fragmentRef !=null) {
                    FragmentSearch fragment = fragmentRef.get();
                    if(fragment!=null) {
                        // The list is applied on the UI thread because showData changes the
                        // adapter and its data.
                        fragment.getActivity().runOnUiThread(() -> showResults(fragment, mangaList));
                    }
                }
            }catch (Exception e) {e.printStackTrace();}

        }
        private static void showResults(FragmentSearch fragment, List<MangaInfo> mangaList) {
            fragment.showData(mangaList, 1);
        }
    }

    private class SearchPageTask implements Runnable {

        private WeakReference<FragmentSearch> fragmentRef;
        private String[] queries;
        public SearchPageTask (FragmentSearch fragment, String ...s) {
            if(fragment!=null) fragmentRef = new WeakReference<>(fragment);
            queries = s;
        }

        /**
         * Tries the JSON home host first when useHomeHost is set. If that is off, throws, or
         * returns an empty response, it scrapes the HTML page at s[0]+s[1] instead.
         */
        private List<MangaInfo> fetchPage(String ...s) {
            try {
                if (AppHelper.useHomeHost) {
                    // s holds the base URL and the page number, so the query becomes "url;page"
                    // with its spaces encoded.
                    String urlString = AppHelper.joinStrings(";", s);
                    urlString = AppHelper.urlEncodeSpaces(urlString);
                    String response = AppHelper.fetchUrlWithTimeout(String.format(AppHelper.HOME_VIEW_URL, "MangaThai", urlString, fragmentRef.get().iPage), 20000);

                    if (response != null && !response.isEmpty()) {
                        List<MangaInfo> mangaInfoList;
                        mangaInfoList = MangaJsonStore.parseMangaList(response);
                        // A JSON listing gives no page count, so a non-empty page assumes one more
                        // page. At iPage 3 with results, iPageCount becomes 4; an empty page sets
                        // it to 3 and ends paging.
                        if(mangaInfoList.size()>0){
                            fragmentRef.get().iPageCount = fragmentRef.get().iPage + 1;
                        }else{
                            fragmentRef.get().iPageCount = fragmentRef.get().iPage ;
                        }

                        return mangaInfoList;
                    }
                }
            }catch (Throwable e) {
                e.printStackTrace();
            }
            List<MangaInfo> mangaList = new ArrayList<>();
            // Favorites set the isFavorites flag on matching titles, and titles on the block list
            // are skipped below.
            List<String> favorites = AppHelper.getInstance().getPrefsHelper().getStringList("FAVORITES");
            List<String> blockList = AppHelper.getInstance().getPrefsHelper().getStringList("BLOCK");
            try {

                // s[0] is the search URL and s[1] is the page number.
                String strURL = s[0]+s[1];
                HtmlSource source = new HtmlSource(strURL);
                Document doc = source.getDocumentFromFetch();


                Element eleBody = doc.body();
                Element scContent = eleBody.getElementById("sct_content");
                if (scContent != null) {
                    Element eleMain = scContent.getElementsByClass("pgg").first();
                    if(eleMain!=null){
                        Elements itemList = eleMain.getElementsByTag("li");

                        // Raises iPageCount to the largest numeric pagination entry, so entries
                        // "1", "2" and "5" give 5; non-numeric entries are ignored.
                        for (Element ele : itemList) {
                            String strLi = ele.text();
                            if (StringUtil.isNumeric(strLi)) {
                                int page = Integer.parseInt(strLi);
                                if (fragmentRef.get().iPageCount < page) {
                                    fragmentRef.get().iPageCount = page;
                                }
                            }
                        }
                    }
                }else{
                    // Without the pagination block the page count is unknown, so one more page is
                    // allowed; if that page is empty, showData then stops paging.
                    if (fragmentRef.get().iPageCount ==1){
                        fragmentRef.get().iPageCount++;
                    }
                }

                Elements mainSelectList = doc.getElementsByClass("nde");

                for (Element item : mainSelectList) {
                    try {
                    // Each "nde" element is one manga card, and the last link in it holds the
                    // title and URL. A missing part throws, and the catch below skips only that
                    // card.
                    Element img = item.getElementsByTag("img").first();
                    Element a = item.getElementsByTag("a").last();
                    Element span = item.getElementsByClass("vws").first();

                    String title = a.text();
                    String link = a.attr("href");
                    String cover = img.attr("src");

                    if(blockList.contains(title)) continue;

                    MangaInfo mi = new MangaInfo();
                    mi.name = title;
                    mi.link = link;
                    mi.imgLink = cover;
                    mi.genres = img.attr("alt");
                    // The greedy match keeps only the text after the last " - " in the alt text,
                    // so "Title - Action, Drama" gives "Action, Drama".
                    mi.genres = mi.genres.replaceAll(".* - ","");
                    String views = span.text().replaceAll("[^\\d]", "");
                    // Keeps digits only and regroups them, so a span of "12345 views" becomes
                    // "12,345 views". A span with no digits throws here; the catch below then skips
                    // only this item.
                    mi.views = new DecimalFormat("#,###,###").format(Long.valueOf(views)) + " views";
                    mi.desc = "";
                    mi.isFavorites = favorites.contains(title);

                    // Links are compared case-insensitively against both the shown list and this
                    // page's list, so a manga repeated across pages appears once.
                    boolean bExist = false;
                    for(MangaInfo m : fragmentRef.get().arrManga) {
                        if (m.link.equalsIgnoreCase(mi.link)) {
                            bExist = true;
                            break;
                        }
                    }
                    for(MangaInfo m : mangaList) {
                        if (m.link.equalsIgnoreCase(mi.link)) {
                            bExist = true;
                            break;
                        }
                    }
                    if(!bExist){
                        mangaList.add(mi);
                    }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }

            }catch (Throwable e) {
                // Cards parsed before a page-level failure are still returned.
                e.printStackTrace();
            }
            return mangaList;
        }

        @Override
        public void run() {
            try {
                List<MangaInfo>	mangaList= fetchPage(queries);

                if(fragmentRef !=null) {
                    FragmentSearch fragment = fragmentRef.get();
                    // Uses the activity captured in onCreateView, and skips delivery when the
                    // fragment has been collected.
                    if(fragment!=null && mActivity!=null) {
                        mActivity.runOnUiThread(()->showResults(fragment, mangaList));
                    }
                }
            }catch (Throwable e) {
                e.printStackTrace();
            }

        }
        private static void showResults(FragmentSearch fragment, List<MangaInfo> mangaList) {
            // Type 0 marks a page result, so showData may queue the combined search after the last
            // page.
            fragment.showData(mangaList, 0);
        }
    }
}
