/*
 * Shows search results for the title in AppHelper.lastTitle in a RecyclerView, filled by two
 * passes that run one after another on a single-thread executor. The first pass, PageLoadTask,
 * loads one result page at a time, and each further page is requested when the list is scrolled to
 * its bottom. Every background task hands its list to showData on the UI thread. When showData
 * finds that the last page has been reached, it resets the page counters and starts
 * MultiSourceSearchTask. That task queries the configured sources in parallel, merges their
 * results without duplicate names and reports back with code 1. The paging fields and arrManga are
 * shared between the UI thread and these workers, and arrManga is the same list the adapter
 * displays.
 */
package man.appworld.es.activity;

import android.app.Activity;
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import man.appworld.AppHelper;
import man.appworld.HtmlSource;
import man.appworld.R;
import man.appworld.ShadowVerticalSpaceItemDecorator;
import man.appworld.VerticalSpaceItemDecorator;
import man.appworld.es.adapter.MangaAdap;
import man.appworld.module.MangaInfo;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import app.core.ChapterFetcher;
import app.core.MangaJsonStore;
import app.core.MangaSpanishSource;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class FragmentSearch extends Fragment {

    /**
     * Rows shown by the list. The adapter is built on this same instance, so appending to it and
     * notifying the adapter is how new rows appear. Workers also read it to drop names that are
     * already shown.
     */
    private ArrayList<MangaInfo> arrManga;
    /**
     * Upper bound for paging: scrolling asks for another page only while this is greater than
     * iPage. Workers set it to iPage + 1 after a home-host page with results, to iPage after an
     * empty page, and to 100 when the listing-page fallback is used.
     */
    private int iPageCount             = 1;
    /**
     * Number of the page last requested. It starts at 1 and is raised by one for each
     * scroll-triggered load.
     */
    private int iPage                  = 1;
    /**
     * Search address ending in "&page=", built once in onCreateView. The page number is passed
     * beside it as a separate string, not appended.
     */
    private String strURL              = "";
    private MangaAdap mangaAdapter ;
    private RecyclerView mangaListView;
    private Activity mActivity;
    /**
     * True while a page request is outstanding, so repeated scroll events at the bottom do not
     * queue the same page twice. showData clears it.
     */
    private boolean loadingMore;
    /**
     * Single-threaded, so page loads and the merged search run one at a time in the order they
     * were submitted.
     */
    private Executor searchExecutor = Executors.newSingleThreadExecutor();


    /**
     * Applies one batch of results on the UI thread, where iError tells which pass sent it: 0 for
     * a page load, 1 for the merged search. Example: page 1 returns rows and sets iPageCount to 2,
     * so nothing more happens. If page 2 then comes back empty, iPageCount becomes 2 and iPage
     * reaches it, so the counters reset to 1 and the merged search starts.
     */
    private void showData(List<MangaInfo> result, int iError)
    {
        // An empty batch marks the current page as the last one, even if a worker had set a higher
        // bound.
        if(result.isEmpty()) {
            iPageCount = iPage;
        }
        else {
            arrManga.addAll(result);
        }
        loadingMore = false;
        mangaAdapter.notifyDataSetChanged();
        // Reached once the last page is known. Resetting both counters to 1 also stops the scroll
        // listener from requesting more pages.
        if (iPage >= iPageCount) {
            iPageCount      = 1;
            iPage           = 1;
            // The page pass is finished, so the merged search over all sources starts next. It is
            // given no queries and reads the title from AppHelper itself.
            if(iError==0)
                searchExecutor.execute(new MultiSourceSearchTask(this));
            // The merged search (code 1) is the last pass: it hides the adapter's loading row and
            // shows a toast only when nothing at all was collected.
            if(iError==1) {
                mangaAdapter.isLoading = false;
                mangaAdapter.notifyDataSetChanged();
                if(arrManga.size()==0) {
                    if(getContext()!=null)
                        Toast.makeText(getContext(), "No manga found!", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Resets the paging state, wires the list and its scroll listener, builds the search address
     * and starts loading page 1. loadingMore starts as true, so the listener cannot request page 2
     * before page 1 has been shown.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_search, container, false);
        iPage = 1;
        iPageCount = 1;
        loadingMore = true;

        // Falls back to the app's current activity when the fragment has none yet. PageLoadTask
        // posts its results through this reference.
        mActivity = getActivity();
        if(mActivity==null)
            mActivity = AppHelper.getInstance().getCurrentActivity();

        mangaListView = rootView.findViewById(R.id.lstDetail);

            arrManga  = new ArrayList<>();
            ToolTipRelativeLayout tooltipFrame = rootView.findViewById(R.id.activity_main_tooltipRelativeLayout);

            mangaAdapter = new MangaAdap(mActivity, arrManga, -1, tooltipFrame);
            // Runs on each scroll state change. canScrollVertically(1) returning false means the
            // list is at its bottom. A new page is requested only if no load is pending and
            // iPageCount is above the current page.
            mangaListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                    if(!recyclerView.canScrollVertically(1) && !loadingMore) {
                        if (iPageCount > iPage) {
                            loadingMore = true;
                            iPage = iPage + 1;
                            searchExecutor.execute(new PageLoadTask(FragmentSearch.this, strURL, String.valueOf(iPage)));
                        }
                    }
                }
            });

            mangaListView.setAdapter(mangaAdapter);
        mangaListView.setLayoutManager(new LinearLayoutManager(getContext()));
        mangaListView.addItemDecoration( new ShadowVerticalSpaceItemDecorator (getContext(), 0));
        mangaListView.addItemDecoration(new VerticalSpaceItemDecorator(2));
        // Uri.encode writes a space as %20, which is then turned into "+", so "one piece" becomes
        // "one+piece".
        String query=Uri.encode(AppHelper.lastTitle).replaceAll("%20", "+");
        strURL = MangaSpanishSource.searchUrl + query + "&page=";
        // Page 1 loads in the background, and its result arrives through showData with code 0.
        searchExecutor.execute(new PageLoadTask(FragmentSearch.this, strURL, String.valueOf(iPage)));
        return rootView;
    }

    /**
     * Second pass: searches all usable sources at once and hands the merged list to showData with
     * code 1. It holds the fragment only weakly, so a running search does not keep a discarded
     * fragment in memory.
     */
    private class MultiSourceSearchTask implements  Runnable  {

        private WeakReference<FragmentSearch> searchRef;

        private String[] queries;

        public MultiSourceSearchTask(FragmentSearch ref,String... strNomComics) {

            if (ref != null) {
                this.searchRef = new WeakReference<FragmentSearch>(ref);
            }
            this.queries = strNomComics;
        }

        /**
         * Runs one search task per usable source on a temporary pool, waits for them, then merges
         * the per-source lists. Each task stores its list in the map under its host only when the
         * task gets through without error, so a failing source contributes nothing. An exception
         * while waiting or merging returns whatever was merged up to that point.
         */
        private List<MangaInfo> fetchAll(String... queries) {
            // Synchronized because several pool threads write to it at once. The pool's queue is
            // an unbounded LinkedBlockingQueue, so it never fills, and the pool therefore never
            // starts threads beyond its core size; extra tasks wait in the queue.
            Map<String, List<MangaInfo>> mangaInfoMap = Collections.synchronizedMap(new HashMap<>());
            // Create a thread pool with specified configuration
            ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(AppHelper.CORE_POOL_SIZE,
                    AppHelper.QUEUE_SIZE,
                    1,
                    TimeUnit.MINUTES,
                    new LinkedBlockingQueue<>());

            List<Future<?>> threadFutures = new ArrayList<>();
            // Submit a search task for each source whose link template is not blank:
            // type 4 sources are scraped from HTML, type 5 sources return JSON
            for(int i=0;i<MangaSpanishSource.hosts.length;i++) {
                // Type code per host: 4 selects HTML scraping and 5 the JSON request, while any
                // other value submits nothing. A blank template skips the host only when
                // linkTemplates has an entry at that index.
                int queryType = MangaSpanishSource.templateLengths[i];
                if((MangaSpanishSource.linkTemplates.length>i) &&
                    (AppHelper.isBlank(MangaSpanishSource.linkTemplates[i]) ))
                    continue;
                final int index = i;
                if(queryType ==4) {
                    threadFutures.add(
                            threadPoolExecutor.submit(
                                    ()-> scrapeHtml(index, mangaInfoMap)
                            )
                    );
                }
                else if(queryType == 5){
                    threadFutures.add(threadPoolExecutor.submit(
                            ()-> fetchJson(index, mangaInfoMap)
                    ));
                }
            }

            List<MangaInfo> returnMangaList = new ArrayList<>();

            try {
                // Wait for all tasks to finish
                for (Future<?> future : threadFutures) {
                    // get blocks until each task has ended. Both task bodies catch their own
                    // errors, so every task that failed has simply left no entry in the map.
                    future.get();
                }
                boolean tasksCompl = false;
                // Wait for all tasks to complete
                while (!tasksCompl) {
                    tasksCompl = true;
                    for (Future<?> future : threadFutures) {
                        tasksCompl &= future.isDone();
                    }

                    if (!tasksCompl) {
                        Thread.sleep(500);
                    }
                }
                // Merge the results of all sources in source order, skipping duplicate names
                for (String source : MangaSpanishSource.hosts) {
                    if (!mangaInfoMap.containsKey(source))
                        continue;
                    for (MangaInfo minfo : mangaInfoMap.get(source)) {
                        boolean isMatch = false;
                        for (MangaInfo iter : returnMangaList) {
                            if (((MangaInfo)iter).name.equalsIgnoreCase(minfo.name)) {
                                isMatch =true;
                                break;
                            }
                        }
                        if(!isMatch)
                            returnMangaList.add(minfo);
                    }
                }

            } catch (Throwable e) {
                e.printStackTrace();
            }
            // Reached on both the normal path and the exception path, so the pool's threads can
            // end once they are idle.
            threadPoolExecutor.shutdown();
            return returnMangaList;
        }

        /**
         * Fetches the host's search page as HTML and turns each result card into a MangaInfo. The
         * template is formatted with a fixed English locale, so the address does not depend on the
         * device's locale settings.
         */
        private void scrapeHtml(final int i, Map<String, List<MangaInfo>> mangaInfoMap) {
            try {
                List<String> arrFavorites = AppHelper.getInstance().getPrefsHelper().getStringList("FAVORITES");
                List<String> arrBLock = AppHelper.getInstance().getPrefsHelper().getStringList("BLOCK");
                String source = MangaSpanishSource.hosts[i];
                List<MangaInfo> currList = new ArrayList<>();

                String link="";
                String keyWords = AppHelper.escapeUrlChars(Uri.encode(AppHelper.lastTitle));
                String formatUrl = String.format(new Locale("en"), MangaSpanishSource.linkTemplates[i], keyWords);
                HtmlSource localHtmlSource = new HtmlSource(formatUrl);
                String htmlBody = localHtmlSource.getHtmlDefault();
                Document doc = Jsoup.parse(htmlBody);
                // Each result card has the class "element". Cards without an anchor are skipped.
                // The title, score and style elements are read without checks, so an exception
                // there skips only that card.
                Elements entries = doc.getElementsByClass("element");
                for (Element entry : entries) {
                    try {
                    Element linkElement = entry.getElementsByTag("a").first();
                    if (linkElement == null)
                        continue;
                    Element titleElement= linkElement.getElementsByClass("thumbnail-title").first();
                    Element ratingElement = linkElement.getElementsByClass("score").first();
                    Element mImg = linkElement.getElementsByTag("style").first();
                    String name = titleElement.text();
                    // The link and the image path are resolved against a fixed base address, not
                    // against the host being searched.
                    link = AppHelper.resolveUrl("https://lectortmo.com", linkElement.attr("href"));
                    String strP = ratingElement.text().trim();
                    // The image address is cut out of the card's style text by removing everything
                    // up to "url('" and everything from "');" onward.
                    String strImgLink = AppHelper.resolveUrl("https://lectortmo.com", mImg.html().replaceAll(".*[\\S\\s].*url\\('", "").replaceAll("'\\);.*[\\S\\s].*", ""));
                    // The block list is matched by exact, case-sensitive name, and only after the
                    // card has been fully parsed.
                    if (arrBLock.contains(name))
                        continue;

                    MangaInfo manga = new MangaInfo();
                    manga.name = name;
                    manga.link = link;
                    manga.imgLink = strImgLink;
                    manga.rate = strP;

                    // The favorite flag is also an exact, case-sensitive name match against the
                    // stored list.
                    manga.isFavorites = arrFavorites.contains(manga.name);

                    // A card is dropped if its name, ignoring case, is already in the fragment's
                    // shown list or earlier in this source's own list.
                    boolean bContinue = true;
                    for (MangaInfo mangaIn : searchRef.get().arrManga) {
                        if (mangaIn.name.equalsIgnoreCase(manga.name)) {
                            bContinue = false;
                            break;
                        }
                    }
                    if (bContinue) {
                        for (MangaInfo mangaIn : currList) {
                            if (mangaIn.name.equalsIgnoreCase(manga.name)) {
                                bContinue = false;
                                break;
                            }
                        }
                        if (bContinue)
                            currList.add(manga);
                    }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
                // Stored only after the whole page has been processed. A fetch or parse failure
                // above this line leaves no entry for this host.
                mangaInfoMap.put(source, currList);
            } catch (Throwable e) {
                e.printStackTrace();
             }
        }

        /**
         * Posts the raw title as form data to the host's endpoint and reads a JSON reply. The
         * template here is used as the address itself and is not formatted. Only page 1, with up
         * to 18 entries, is requested, and the text of the parsed response body is what gets read
         * as JSON.
         */
        private void fetchJson(final int i, Map<String, List<MangaInfo>> mangaInfoMap) {
            try {
                List<String> arrFavorites = AppHelper.getInstance().getPrefsHelper().getStringList("FAVORITES");
                List<String> arrBLock = AppHelper.getInstance().getPrefsHelper().getStringList("BLOCK");
                String source = MangaSpanishSource.hosts[i];
                List<MangaInfo> currList = new ArrayList<>();

                String keyWords = AppHelper.lastTitle;
                String jsonBody =
                        Jsoup.connect(MangaSpanishSource.linkTemplates[i])
                                .data("contentType", "manga")
                                .data("page", "1")
                                .data("perPage", "18")
                                .data("keywords", keyWords)
                                .data("retrieveCategories", "true")
                                .data("retrieveAuthors", "true")
                                .header("X-Requested-With", "XMLHttpRequest")
                                .header("Referer", source)
                                .ignoreContentType(true)
                                .post()
                                .body()
                                .text();

                // Entries are read without per-entry error handling. A missing key or a wrong type
                // in any one entry throws, and the whole source then stores nothing.
                JSONObject jsonBodyObj = new JSONObject(jsonBody);
                JSONArray entriesArray = jsonBodyObj.getJSONArray("contents");
                for (int j = 0; j < entriesArray.length(); j++) {
                    JSONObject jsonManga = entriesArray.getJSONObject(j);
                    MangaInfo manga = new MangaInfo();
                    manga.name = jsonManga.getString("name");
                    if (arrBLock.contains(manga.name))
                        continue;
                    // The link is built as manga/{id}/p/1/{slug} and the thumbnail as
                    // kumathumb.php?src={id}, and both are resolved against the host.
                    manga.mangaId = ""+jsonManga.getInt("id");
                    manga.link = AppHelper.resolveUrl(source, "manga/" + jsonManga.getInt("id") +"/p/1/" +jsonManga.getString("slug"));
                    manga.desc = jsonManga.getString("description");
                    String strImgLink = "kumathumb.php?src="+ jsonManga.getInt("id");
                    strImgLink = AppHelper.resolveUrl(source, strImgLink);
                    manga.imgLink = strImgLink;
                    // Each category name is followed by a space, so Action and Drama give "Action
                    // Drama ".
                    manga.genres = "";
                    JSONArray categories = jsonManga.getJSONArray("categories");
                    for(int k=0;k<categories.length();k++) {
                        JSONObject category = (JSONObject)categories.get(k);
                        manga.genres += category.getString("name") +" ";
                    }
                    // The favorite flag and the duplicate check follow the same rules as in
                    // scrapeHtml.
                    manga.isFavorites = arrFavorites.contains(manga.name);
                    boolean bContinue = true;
                    for(MangaInfo mangaIn: searchRef.get().arrManga) {
                        if (mangaIn.name.equalsIgnoreCase(manga.name)) {
                            bContinue=false;
                            break;
                        }
                    }
                    if(bContinue) {
                        for (MangaInfo mangaIn : currList) {
                            if (mangaIn.name.equalsIgnoreCase(manga.name)) {
                                bContinue = false;
                                break;
                            }
                        }
                        if(bContinue)
                            currList.add(manga);
                    }
                }
                mangaInfoMap.put(source, currList);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        /**
         * Occupies the fragment's single-thread executor until all sources have finished. The
         * merged list is posted to the UI thread through the fragment's own activity, and nothing
         * is posted if the fragment has been collected.
         */
        @Override
        public void run() {
            try {
                List<MangaInfo> mangaSet = fetchAll(this.queries);
                if (this.searchRef != null) {
                    FragmentSearch dprs = this.searchRef.get();
                    if (dprs != null) {
                        dprs.getActivity().runOnUiThread(() -> showResults(dprs, mangaSet));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Code 1 tells showData that this is the final pass, so it hides the loading row and may
         * show the empty-result toast.
         */
        private static void showResults(final FragmentSearch callback, final List<MangaInfo> result) {
            callback.showData(result, 1);
        }

    }

    /**
     * First pass: loads one numbered result page and reports it with code 0. Like the merged
     * search, it holds the fragment only weakly.
     */
    private class PageLoadTask implements Runnable {


        private WeakReference<FragmentSearch> searchRef;

        private String[] queries;

        public PageLoadTask(FragmentSearch ref, String... query) {

            if (ref != null) {
                this.searchRef = new WeakReference<FragmentSearch>(ref);
            }
            this.queries = query;
        }

        /**
         * In home-host mode, asks the home endpoint for the current page and, if the reply is
         * non-empty, parses it and returns. If home-host mode is off, the reply is empty or
         * anything throws, it falls back to the listing page.
         */
        private List<MangaInfo> loadPage(String... query) {
            List<MangaInfo> return_val = new ArrayList<>();

            try {
                String result = null;
                if (AppHelper.useHomeHost) {
                    // The URL and page strings are combined through joinStrings with ";", spaces
                    // are encoded, and the result goes into HOME_VIEW_URL together with the
                    // current page number.
                    String url = AppHelper.joinStrings(";", query);
                    url = AppHelper.urlEncodeSpaces(url);
                    String endpt = String.format(AppHelper.HOME_VIEW_URL,
                            "MangaSpanish", url, searchRef.get().iPage);

                    // 20000 is passed as the timeout argument, and a null or empty reply leads to
                    // the fallback below.
                    result = AppHelper.fetchUrlWithTimeout(endpt, 20000);
                    // On an empty response fall back to loading the listing page directly
                    if (result != null && !result.isEmpty()) {
                        // Parse the results.
                        return_val = MangaJsonStore.parseMangaList(result);
                        if (return_val.size() > 0) {
                            searchRef.get().iPageCount = searchRef.get().iPage + 1;
                        } else {
                            searchRef.get().iPageCount = searchRef.get().iPage;
                        }
                        return return_val;
                    }
                }

            } catch (Throwable e) {
                e.printStackTrace();
            }
            searchRef.get().iPageCount = 100; // lets further pages be requested while scrolling
            // The fallback parser also receives the list that is already shown. An empty result
            // marks the current page as the last, which makes showData start the merged search.
            return_val = ChapterFetcher.parseListingPage(query, searchRef.get().arrManga);
            if (return_val.size() == 0) {
                searchRef.get().iPageCount = searchRef.get().iPage;
            }
            return return_val;
        }


        @Override
        public void run() {
            // Results are posted through mActivity, and only while both it and the fragment still
            // exist.
            try {
                List<MangaInfo> mangaSet = loadPage(this.queries);
                if (this.searchRef != null) {
                    FragmentSearch dprs = this.searchRef.get();
                    if (dprs != null && mActivity != null) {
                        mActivity.runOnUiThread(()-> showDataAfterTask(dprs, mangaSet));
                    }
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }

        }

        /**
         * Code 0 lets showData start the merged search once this was the last page.
         */
        private static void showDataAfterTask(final FragmentSearch callback, final List<MangaInfo> result) {
            callback.showData(result, 0);
        }
    }

    /**
     * Returns a fresh fragment, and all search state is set up later in onCreateView.
     */
    public static FragmentSearch newInstance() {
        return new FragmentSearch();
    }

    /**
     * Android recreates fragments through a public no-argument constructor, so this one must stay
     * public and take no arguments.
     */
    public FragmentSearch() {

    }

    /**
     * Only passes the call on to the base class, and onDetach below does the same.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
