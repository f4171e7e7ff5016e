/*
 * Shows search results for the title held in AppHelper.lastTitle as a scrolling list, loading one
 * page at a time on a single background thread. onCreateView resets the paging counters, builds
 * the adapter around arrManga and queues the first SearchTask; the scroll listener queues each
 * later page. Each task first asks the home host for JSON when AppHelper.useHomeHost is set, and
 * otherwise parses the site's HTML, then posts the list to the UI thread, where showData appends
 * it and clears the loading flags. The background fetch writes iPageCount on the fragment while
 * the UI thread reads it to decide whether to page further.
 */
package man.appworld.pt.activity;

import man.appworld.R;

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
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import man.appworld.AppHelper;
import man.appworld.HtmlSource;
import man.appworld.ShadowVerticalSpaceItemDecorator;
import man.appworld.VerticalSpaceItemDecorator;
import man.appworld.module.MangaInfo;
import man.appworld.pt.adapter.MangaAdap;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import app.core.MangaBrasilSource;
import app.core.MangaJsonStore;
import app.core.ChapterFetcher;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class FragmentSearch extends Fragment {
    private Activity mActivity;
    private ArrayList<MangaInfo> arrManga;
    private RecyclerView mangaListView;
    private MangaAdap mangaAdapter;
    private boolean loadingMore;
    /**
     * iPage is the page last requested and iPageCount the limit; the scroll listener asks for more
     * only while iPageCount > iPage. Example: a non-empty JSON page 1 sets iPageCount to 2, so one
     * scroll asks for page 2; if that page is empty, iPageCount becomes 2 and paging stops.
     */
    private int iPageCount = 1, iPage = 1;
    private String strURL = "";
    /**
     * A single thread runs the tasks one at a time in the order queued, so pages arrive in the
     * order they were requested.
     */
    private Executor searchExecutor = Executors.newSingleThreadExecutor();
    /**
     * Runs on the UI thread. An empty page pins iPageCount to iPage so no further page is
     * requested; the toast appears only when nothing has been listed yet, and is skipped once the
     * fragment has no context.
     */
    private void showData(List<MangaInfo> newMangas) {
        mangaAdapter.isLoading = false;
        loadingMore = false;
        if (newMangas.isEmpty()) {
            iPageCount = iPage;
            if(getContext() != null && arrManga.size() == 0)
                Toast.makeText(getContext(), "No manga found!", Toast.LENGTH_SHORT).show();
        } else {
            arrManga.addAll(newMangas);
        }
        mangaAdapter.notifyDataSetChanged();
    }
    private class SearchTask implements Runnable {
        private WeakReference<FragmentSearch> fragmentRef;
        private String[] params;
        public SearchTask(FragmentSearch fragment, String... searchParams) {
            if (fragment != null) fragmentRef = new WeakReference<>(fragment);
            params = searchParams;
        }

        /**
         * Two stages: the JSON result is returned only when the home host answers with a non-empty
         * body; an empty answer, or any throwable, falls through to parsing the site page. Errors
         * are printed and swallowed, so the worst case is an empty list, which showData treats as
         * the end of the results.
         */
        private List<MangaInfo> fetchManga(String... searchParams) {
            List<MangaInfo> newMangas = new ArrayList<>();
            try {
                String strTemData = null;
                if (AppHelper.useHomeHost) {
                    // All parameters are joined with ";" before spaces are encoded, e.g. strURL
                    // and "2" become "strURL;2", and the fragment's current iPage is passed
                    // separately to the format.
                    String convertedurl = AppHelper.urlEncodeSpaces(AppHelper.joinStrings(";", searchParams));
                    String url = String.format(AppHelper.HOME_VIEW_URL, "MangaBrasil", convertedurl, fragmentRef.get().iPage);
                    strTemData = AppHelper.fetchUrlWithTimeout(url,20000);
                    if (strTemData != null && !strTemData.isEmpty()) {

                        List<MangaInfo> parsedMangas = MangaJsonStore.parseMangaList(strTemData);
                        if (parsedMangas.size() > 0) {
                            // A page with items opens exactly one more page (iPage 3 gives
                            // iPageCount 4); an empty page sets the limit to the current page and
                            // ends paging.
                            fragmentRef.get().iPageCount = (fragmentRef.get().iPage + 1);
                        } else {
                            fragmentRef.get().iPageCount = fragmentRef.get().iPage;
                        }


                        return parsedMangas;
                    }
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
            try {
                List<String> favorites = AppHelper.getInstance().getPrefsHelper().getStringList("FAVORITES");
                List<String> blocked = AppHelper.getInstance().getPrefsHelper().getStringList("BLOCK");

                if (MangaBrasilSource.homeTemplate.equalsIgnoreCase("9")) {
                    // Here the limit is first raised to 100 so paging stays open, and pulled back
                    // to the current page as soon as a listing page yields nothing.
                    fragmentRef.get().iPageCount = 100;
                    newMangas = ChapterFetcher.parseListingPage(searchParams, fragmentRef.get().arrManga);
                    if (newMangas.size() == 0) {
                        fragmentRef.get().iPageCount = fragmentRef.get().iPage;
                    }
                } else {
                    boolean isDupli = false;
                    Element entryTitle;
                    // Only the first parameter is fetched; the page number is not used and
                    // iPageCount is left as it is, so from the start values of 1 and 1 the scroll
                    // listener asks for no second page.
                    String searchUrl = searchParams[0];
                    HtmlSource htmlSource = new HtmlSource(searchUrl);
                    Document doc = htmlSource.getDocumentFromFetch();
                    // If no element has class table-search, the next line throws; the throwable is
                    // caught below and the page comes back empty.
                    Element resultsTable = doc.getElementsByClass("table-search").first();
                    Elements rows = resultsTable.getElementsByTag("tr");

                    for (Element row : rows) {
                        Element coverImg = row.getElementsByTag("img").first();
                        entryTitle = row
                                .getElementsByClass("entry-title").first();
                        Element title = entryTitle.getElementsByTag("a").first();
                        // Rows with no link inside entry-title carry no entry and are skipped.
                        if (title == null) {
                            continue;
                        }
                        Element desc = row
                                .getElementsByClass("entry-content").first();
                        String mangaName = title.text();
                        String linkUrl = title.attr("href");
                        String strLink = AppHelper.resolveUrl(MangaBrasilSource.host, linkUrl);
                        String strDesc = desc.text().trim();
                        // The cover comes from the data-path attribute, falling back to src when
                        // that is blank; with no img at all the empty string is resolved against
                        // imageBase.
                        String strImgLink = coverImg == null ? "" : coverImg.attr("data-path");

                        if (AppHelper.isBlank(strImgLink) && coverImg != null) {
                            strImgLink = coverImg.attr("src");
                        }
                        strImgLink = AppHelper.resolveUrl(MangaBrasilSource.imageBase, strImgLink);

                        // Skip blacklisted manga
                        if (blocked.contains(mangaName)) {
                            continue;

                        }
                        MangaInfo mangaInfo = new MangaInfo();
                        mangaInfo.name = mangaName;
                        mangaInfo.link = strLink;
                        mangaInfo.desc = strDesc;
                        mangaInfo.imgLink = strImgLink;
                        mangaInfo.isFavorites = favorites.contains(mangaName);

                        // A row is dropped when its link matches, ignoring case, one already
                        // listed on screen or one already taken from this page.
                        for (MangaInfo existing : fragmentRef.get().arrManga)
                            if (existing.link.equalsIgnoreCase(mangaInfo.link)) {
                                isDupli = true;
                                break;
                            }

                        if (!isDupli) {
                            for (MangaInfo existing : newMangas)
                                if (existing.link.equalsIgnoreCase(mangaInfo.link)) {
                                    isDupli = true;
                                    break;
                                }

                        }
                        if (!isDupli) {
                            newMangas.add(mangaInfo);
                        }
                        // The flag lives outside the loop, so without this reset every row after
                        // the first duplicate would be dropped.
                        isDupli = false;
                    }
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
            return newMangas;
        }

        @Override
        public void run() {
            try {
                if (fragmentRef == null) return;

                // Taking a strong reference before the fetch keeps the fragment reachable for the
                // whole fetch; a null here means it was already collected and the result is
                // discarded.
                FragmentSearch fragment = fragmentRef.get();
                List<MangaInfo> result = fetchManga(params);

                if (fragment == null || mActivity == null) return;

                final FragmentSearch finalFragment = fragment;
                final List<MangaInfo> finalResult = result;

                // showData changes the adapter, so it is posted to the UI thread through the
                // activity saved in onCreateView.
                mActivity.runOnUiThread(() -> deliverResults(finalFragment, finalResult));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private static void deliverResults(FragmentSearch fragment, List<MangaInfo> result) {
            fragment.showData(result);
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_manga, container, false);
        iPage = 1;
        iPageCount = 1;
        // Set to true so the scroll listener queues nothing until the first result has been shown.
        loadingMore = true;
        mActivity = getActivity();
        // When the fragment is not yet attached, the current activity kept by AppHelper is used
        // for the adapter and for posting results.
        if (mActivity == null)
            mActivity = AppHelper.getInstance().getCurrentActivity();

        mangaListView = view.findViewById(R.id.rv_manga);
        arrManga = new ArrayList<MangaInfo>();

        ToolTipRelativeLayout mToolTipFrameLayout = view.findViewById(R.id.activity_main_tooltipframelayout);
        mangaAdapter = new MangaAdap(mActivity, arrManga, -1, mToolTipFrameLayout);
        mangaListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // canScrollVertically(1) is false once the list is at its bottom; iPage is raised
                // before the task is queued, so the task's fetch already sees the new page number.
                if (!recyclerView.canScrollVertically(1)
                        && !loadingMore
                        && iPageCount > iPage) {
                    loadingMore = true;
                    iPage++;
                    if (MangaBrasilSource.homeTemplate.equalsIgnoreCase("9")) {
                        // Uri.encode writes spaces as %20, which are then changed to "+", e.g.
                        // "one piece" becomes "one+piece"; the URL ends in "&page=" and the page
                        // number travels as the second parameter.
                        String searchString = Uri.encode(AppHelper.lastTitle).replace("%20", "+");
                        strURL = MangaBrasilSource.ninemangaWdSearch + searchString + "&page=";
                        searchExecutor.execute(new SearchTask(FragmentSearch.this,strURL,String.valueOf(iPage)));
                    } else {
                        // Other templates reuse strURL as built in onCreateView.
                        searchExecutor.execute(new SearchTask(FragmentSearch.this,strURL,String.valueOf(iPage)));
                    }
                }
            }
        });
        mangaListView.setAdapter(mangaAdapter);
        mangaListView.setLayoutManager(new LinearLayoutManager(getContext()));
        mangaListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 0));
        mangaListView.addItemDecoration(new VerticalSpaceItemDecorator(2));

        if (MangaBrasilSource.homeTemplate.equalsIgnoreCase("9")) {
            String searchString = Uri.encode(AppHelper.lastTitle).replace("%20", "+");
            strURL = MangaBrasilSource.ninemangaWdSearch + searchString + "&page=";
            searchExecutor.execute(new SearchTask(FragmentSearch.this, strURL, String.valueOf(iPage)));

        } else {
            String searchString = Uri.encode(AppHelper.lastTitle).replace("%20", "+");
            // For other templates the URL is findUrl followed by the terms, with no page suffix.
            strURL = MangaBrasilSource.findUrl + searchString;
            searchExecutor.execute(new SearchTask(FragmentSearch.this, strURL, String.valueOf(iPage)));

        }
        return view;
    }

    public static FragmentSearch newInstance() {
        return new FragmentSearch();
    }
    @Override
    public void onDestroy() {
        ((ExecutorService) searchExecutor).shutdown();
        super.onDestroy();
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
