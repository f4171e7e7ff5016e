/*
 * Lists manga that match the last searched title, one page at a time as the user scrolls.
 * onCreateView builds the list and its adapter, then composes a base URL from the stored sort
 * order, the last tag id and the encoded title, and queues the first SearchTask. Each SearchTask
 * fetches one page on a background thread and posts the batch to showData on the UI thread. The
 * fetch uses a JSON endpoint when the home-host flag is set, and scrapes HTML otherwise. The
 * scroll listener, the task thread and showData all share iPage, iPageCount and loadingMore; a new
 * page is asked for only while no fetch is pending and iPageCount is above iPage.
 */
package man.appworld.ar.activity;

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
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import man.appworld.AppHelper;
import man.appworld.HtmlSource;
import man.appworld.R;
import man.appworld.ShadowVerticalSpaceItemDecorator;
import man.appworld.VerticalSpaceItemDecorator;
import man.appworld.ar.adapter.MangaAdap;
import man.appworld.module.MangaInfo;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import app.core.MangaArabSource;
import app.core.MangaJsonStore;

import org.jsoup.internal.StringUtil;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.select.Elements;

public class FragmentSearch extends Fragment
{
    /**
     * Backs the adapter. Only showData adds to it, on the UI thread, while SearchTask reads it
     * from the worker thread to drop duplicates.
     */
    private ArrayList<MangaInfo> arrManga;
    private RecyclerView mangaListView;
    private Activity mActivity;
    private MangaAdap mangaAdapter;
    /**
     * Base URL without the page suffix, built once in onCreateView and reused for every later page
     * request.
     */
    private String strURL = "";
    /**
     * Set true before each fetch is queued and cleared in showData, so scroll events cannot queue
     * a second page while one is in flight.
     */
    private boolean loadingMore;
    /**
     * Highest page known to exist. It starts at 1, so no further page is asked for until a task
     * raises it from the pagination links or the JSON result.
     */
    private int iPageCount = 1;
    private int iPage = 1;
    /**
     * A single thread means page tasks run one after another, in the order they were queued.
     */
    private Executor searchExecutor = Executors.newSingleThreadExecutor();

    /**
     * Runs on the UI thread. An empty batch is taken as the end of results: iPageCount drops to
     * the current page, so the scroll listener stops asking for more. The toast shows only when
     * nothing at all has been listed. A null batch means the page could not be fetched: the page
     * number is stepped back so scrolling to the bottom asks for it again.
     */
    private void showData(List<MangaInfo> list)
    {
        // Both flags are cleared on every outcome, so a failed or empty page does not leave
        // scrolling blocked.
        mangaAdapter.isLoading = false;
        loadingMore = false;
        if (list == null)
        {
            // Example: a scroll asked for page 3, so iPage became 3; on failure it drops back to
            // 2, and the next scroll to the bottom raises it to 3 again while iPageCount is still
            // above 2.
            if (iPage > 1)
                iPage--;
            if (getContext() != null)
                Toast.makeText(getContext(), "Failed to load manga!", Toast.LENGTH_SHORT).show();
        }
        else if (list.isEmpty())
        {
            // Example: pages 1 to 3 were listed and page 4 comes back empty; iPageCount becomes 4,
            // equal to iPage, so the check iPageCount > iPage in the scroll listener fails from
            // then on.
            iPageCount = iPage;
            if (getContext() != null)
            {
                if (arrManga.size() == 0)
                    Toast.makeText(getContext(), "No manga found!", Toast.LENGTH_SHORT).show();
            }
        }
        else
            arrManga.addAll(list);

        // Runs for all three outcomes, so the adapter redraws after its loading flag changes even
        // when no rows were added.
        mangaAdapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.as_fragment_search, container, false);
        // Reset on each view creation, so a recreated view starts again from page 1 with a fresh
        // list.
        iPage = 1;
        iPageCount = 1;
        // Stays true while the first page is fetched, so scroll events before it arrives do not
        // queue another page.
        loadingMore = true;
        mActivity = getActivity();
        if (mActivity == null)
            mActivity = AppHelper.getInstance().getCurrentActivity();
        mangaListView = v.findViewById(R.id.mangaList);
        arrManga = new ArrayList<>();
        ToolTipRelativeLayout toolTipRelLayout = v.findViewById(R.id.activity_main_tooltipRelLayout);
        mangaAdapter = new MangaAdap(mActivity, arrManga, -1, toolTipRelLayout);

        mangaListView.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState)
            {
                // canScrollVertically(1) is false only when the list can move no further down,
                // that is, the last row is in view.
                if (!recyclerView.canScrollVertically(1))
                {
                    if (!loadingMore && iPageCount > iPage)
                    {
                        loadingMore = true;
                        // iPage is advanced before the task runs, because the JSON branch of
                        // loadManga reads iPage from the fragment to build its URL.
                        iPage++;
                        searchExecutor.execute(new SearchTask(FragmentSearch.this, strURL, String.format(MangaArabSource.pageFormat, iPage)));
                    }
                }
            }
        });

        mangaListView.setAdapter(mangaAdapter);
        mangaListView.setLayoutManager(new LinearLayoutManager(getContext()));
        mangaListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 0));
        mangaListView.addItemDecoration(new VerticalSpaceItemDecorator(2));


        // When no sort choice is stored, the fourth entry of sortOptions is used.
        final SharedPreferences prefs = getContext().getSharedPreferences("MangaArabInfo", Context.MODE_PRIVATE);
        String sortType = prefs.getString("MANGA_SORT", MangaArabSource.sortOptions[3]);
        strURL = MangaArabSource.orderUrlFormat;
        // A non-empty lastMangaId selects the tag-order format, filled with the id and the sort;
        // otherwise the plain order format takes only the sort. The encoded search suffix is
        // appended in both cases.
        if (!AppHelper.lastMangaId.isEmpty())
        {
            strURL = String.format(MangaArabSource.tagOrderUrlFormat, AppHelper.lastMangaId, sortType);
        }
        else
        {
            strURL = String.format(strURL, sortType);
        }

        String sSearchURL = String.format(MangaArabSource.searchUrlFormat, Uri.encode(AppHelper.lastTitle));
        strURL += sSearchURL;
        String sPageURL = String.format(MangaArabSource.pageFormat, iPage);
        // The page suffix is passed as a separate part: loadManga joins the parts with ";" for the
        // JSON URL and concatenates them for the HTML URL.
        searchExecutor.execute(new SearchTask(this, strURL, sPageURL));

        return v;
    }

    public static FragmentSearch newInstance()
    {
        return new FragmentSearch();
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
    }

    /**
     * shutdown accepts no new tasks but does not stop a running one. The cast depends on the field
     * still holding the executor from newSingleThreadExecutor.
     */
    @Override
    public void onDestroy()
    {
        ((ExecutorService) searchExecutor).shutdown();
        super.onDestroy();
    }

    /**
     * Fetches one page. The fragment is held through a WeakReference, so a pending task does not
     * keep it from being collected.
     */
    private class SearchTask implements java.lang.Runnable
    {
        private WeakReference<FragmentSearch> searchRef;
        private String[] urlParts;

        public SearchTask(FragmentSearch searchRef, String... part) {
            // With a null fragment, searchRef stays null and run does nothing.
            if (searchRef != null) {
                this.searchRef = new WeakReference<FragmentSearch>(searchRef);
            }
            this.urlParts = part;
        }

        /**
         * Returns null only when the HTML fetch fails before a document is obtained; otherwise it
         * returns the new, unblocked, non-duplicate entries, possibly none. As a side effect it
         * updates iPageCount from the worker thread.
         */
        private List<MangaInfo> loadManga(String... part)
        {
            List<MangaInfo> list = new ArrayList<>();
            try
            {
                // Try the JSON endpoint first; fall back to scraping the page below
                if (AppHelper.useHomeHost)
                {
                    // The parts are joined with ";", spaces are encoded, and the result is placed
                    // into the home-view URL together with the source name and the current page.
                    String fullUrl = AppHelper.joinStrings(";", part);
                    fullUrl = AppHelper.urlEncodeSpaces(fullUrl);
                    String finalUrl = String.format(AppHelper.HOME_VIEW_URL, "MangaArab", fullUrl,  this.searchRef.get().iPage);
                    String jsonResponse = AppHelper.fetchUrlWithTimeout (finalUrl, 20000);
                    if (jsonResponse != null && !jsonResponse.isEmpty()) {
                        List<MangaInfo> parsed = MangaJsonStore.parseMangaList(jsonResponse);
                        // The JSON gives no page total, so a non-empty result assumes one more
                        // page exists: iPage 2 with items gives iPageCount 3, and an empty result
                        // pins it to 2. A null or empty response, or any exception, falls through
                        // to HTML scraping.
                        if (parsed.size() > 0) {
                            this.searchRef.get().iPageCount = this.searchRef.get().iPage + 1;
                        } else {
                            this.searchRef.get().iPageCount = this.searchRef.get().iPage;
                        }
                        return parsed;
                    }
                }
            }
            catch (Throwable t)
            {
                t.printStackTrace();
            }

            // Both lists are read once per page and matched against the card's name.
            final List<String> favList = AppHelper.getInstance().getPrefsHelper().getStringList("FAVORITES");
            final List<String> blockList = AppHelper.getInstance().getPrefsHelper().getStringList("BLOCK");
            Document doc = null;
            try
            {
                String fullURL = part[0] + part[1];
                HtmlSource dataSource = new HtmlSource(fullURL);
                doc = dataSource.getDocumentFromFetch();
                // Only numeric link texts count, and iPageCount is only raised, never lowered. For
                // example, links "1 2 3 4 ›" give 4, and "›" is skipped.
                Element lastPageDiv = doc.body().getElementsByClass("pagination").first();
                if (lastPageDiv != null)
                {
                    Elements listPage = lastPageDiv.getElementsByTag("a");
                    for (Element ele : listPage)
                    {
                        String text = ele.text();
                        if (StringUtil.isNumeric(text))
                        {
                            int iPageNo = Integer.parseInt(text);
                            if (this.searchRef.get().iPageCount < iPageNo)
                                this.searchRef.get().iPageCount = iPageNo;
                        }
                    }
                }


                // If a card lacks any of these elements, the exception skips only that card.
                for (Element mangaDiv : doc.getElementsByClass("mangacontainer"))
                {
                    try
                    {
                    Element proDivTitle = mangaDiv.getElementsByClass("manga").first();
                    Node proDivImg = mangaDiv.getElementsByTag("img").first();
                    Element proDivView = mangaDiv.getElementsByClass("details").first();
                    // Views come from the first "details" element and chapters from the last; a
                    // card with only one such element gives both fields the same text.
                    Element proDivChapter = mangaDiv.getElementsByClass("details").last();

                    String sMangaName = proDivTitle.text().trim();
                    String sMangaLink = proDivTitle.attr("href");
                    String sMangaImg = proDivImg.attr("src");
                    String sMangaViews = proDivView.text().trim();
                    String sMangaChapters = proDivChapter.text().trim();


                    // Blocked names are skipped before a MangaInfo is built.
                    if (blockList.contains(sMangaName))
                        continue;

                    MangaInfo mngBud = new MangaInfo();
                    mngBud.name = sMangaName;
                    mngBud.link = sMangaLink;
                    mngBud.imgLink = sMangaImg;
                    mngBud.chapter = sMangaChapters;
                    mngBud.views = sMangaViews;
                    mngBud.isFavorites = favList.contains(sMangaName);

                    // Links are compared case-insensitively against rows already listed and
                    // against this batch. A page made only of repeats yields an empty batch, which
                    // showData then treats as the end of results.
                    boolean exits = false;
                    for (MangaInfo info : this.searchRef.get().arrManga)
                    {
                        if (info.link.equalsIgnoreCase(mngBud.link))
                        {
                            exits = true;
                            break;
                        }
                    }
                    if (!exits)
                    {
                        for (MangaInfo info : list)
                        {
                            if (info.link.equalsIgnoreCase(mngBud.link))
                            {
                                exits = true;
                                break;
                            }
                        }
                    }

                    if (!exits)
                        list.add(mngBud);
                    }
                    catch (Throwable t)
                    {
                        t.printStackTrace();
                    }
                }

            }
            catch (Throwable t)
            {
                t.printStackTrace();
                // If parsing fails after the document was fetched, the cards collected so far are
                // still returned; only a failed fetch yields null.
                if (doc == null)
                    return null;
            }
            return list;
        }

        @Override
        public void run()
        {
            try
            {
                if (this.searchRef != null)
                {
                    // The fragment is taken from the reference before the slow load, and the
                    // result is posted through the outer mActivity.
                    final FragmentSearch fav = this.searchRef.get();
                    final List<MangaInfo> data = loadManga(this.urlParts);
                    // If the fragment was collected or no activity is known, the loaded batch is
                    // dropped and showData never runs.
                    if (fav != null && mActivity != null)
                    {
                        mActivity.runOnUiThread(() -> deliverResult(fav, data));
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        private static void deliverResult(final FragmentSearch fav, final List<MangaInfo> data)
        {
            // Runs on the UI thread, where showData may safely touch the adapter and arrManga.
            fav.showData(data);
        }
    }

}
