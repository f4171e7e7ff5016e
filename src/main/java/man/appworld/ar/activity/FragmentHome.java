/*
 * Shows a paged, remote manga listing and appends each new page as the user scrolls to the bottom.
 * onCreateView builds the list URL from the "MANGA_SORT" preference, or from AppHelper.lastMangaId
 * when one is set, and queues HomeLoader for page 1. HomeLoader first tries a JSON endpoint when
 * AppHelper.useHomeHost is set, otherwise or on failure it scrapes the HTML page with jsoup. The
 * page count comes from pagination links, and entries are dropped when hidden or already listed.
 * iPage, iPageCount and loadingMore are shared: the loader writes iPageCount on its thread, and
 * the scroll listener reads it to decide whether to request more.
 */
package man.appworld.ar.activity;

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
import man.appworld.HtmlSource;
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

public class FragmentHome extends Fragment {

    private Activity mActivity;
    /**
     * Highest page known to exist. The JSON path sets it to iPage + 1 after a non-empty page, or
     * to iPage after an empty one; the HTML path only raises it, to the largest numeric pagination
     * link.
     */
    private int iPageCount = 1;
    private int iPage = 1;
    private RecyclerView mangaListView;
    private ArrayList<MangaInfo> arrManga;
    private MangaAdap mangaAdapter;
    /**
     * True while a page request is pending: set in onCreateView and by the scroll listener and
     * loader, cleared in showData. It stops the scroll listener from queuing a second request.
     */
    private boolean loadingMore;

    /**
     * Base list URL without page suffix; each loader call receives it as params[0] and the
     * formatted page string as params[1].
     */
    private String strURL = "";

    private Executor mainExecutor;

    public FragmentHome() {
        mainExecutor = Executors.newSingleThreadExecutor();
    }

    /**
     * Appends rather than replaces. isLoading is cleared once the last known page is reached or a
     * batch has 8 or fewer items. For example, iPage 2 of 5 with 20 items leaves it set, while 6
     * items clears it.
     */
    private void showData(List<MangaInfo> newData) {
        if (this.iPage >= this.iPageCount || newData.size() <= 8) {
            this.mangaAdapter.isLoading =  false;
        }
        loadingMore = false;

        if (!newData.isEmpty())
            arrManga.addAll(newData);

        this.mangaAdapter.notifyDataSetChanged();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The section is reported only when no last manga, page or chapter id is recorded.
        if (AppHelper.lastMangaId.isEmpty() && AppHelper.lastPageUrl.isEmpty() && AppHelper.lastChapterId.isEmpty())
            ((Main) activity).onSectionAttached(1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup
            container, Bundle savedInstanceState) {
        View view;
        view = inflater.inflate(R.layout.fragment_home, container, false);

        this.iPage = 1;
        this.iPageCount = 1;
        // Set before the first request so scrolling cannot ask for page 2 until page 1 has been
        // shown.
        this.loadingMore = true;
        mActivity = getActivity();

        // Falls back to AppHelper's current activity when the fragment has none yet; mActivity is
        // later used to post loader results.
        if (mActivity == null)
            mActivity = AppHelper.getInstance().getCurrentActivity();

        mangaListView =  view.findViewById(R.id.mangaList);

        this.arrManga = new ArrayList<>();
        ToolTipRelativeLayout toolTipRelativeLayout = view.findViewById(R.id.activity_main_tooltipRelativeLayout);
        this.mangaAdapter = new MangaAdap(mActivity, arrManga, -1, toolTipRelativeLayout);

        mangaListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // canScrollVertically(1) is false at the bottom of the list. For example, with
                // iPage 1 and iPageCount 3, iPage becomes 2 and the page 2 suffix is queued.
                if (!recyclerView.canScrollVertically(1) && !loadingMore && iPageCount > iPage) {
                    loadingMore = true;
                    iPage++;
                    final String format = String.format(MangaArabSource.pageFormat, iPage);
                    mainExecutor.execute(new HomeLoader(FragmentHome.this, strURL, format));
                }
            }
        });

        mangaListView.setAdapter(mangaAdapter);
        mangaListView.setLayoutManager(new LinearLayoutManager(getContext()));
        mangaListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(FragmentHome.this.getContext(), 0));
        mangaListView.addItemDecoration(new VerticalSpaceItemDecorator(2));

        final SharedPreferences prefs = mActivity.getSharedPreferences("MangaArabInfo", Context.MODE_PRIVATE);
        String[] sortList = MangaArabSource.sortOptions;
        // An unknown stored sort, compared ignoring case, is replaced by sortList[3] and written
        // back, so later launches start from a valid value.
        String sortingOrder = prefs.getString("MANGA_SORT", sortList[3]);

        if (!AppHelper.arrayContainsIgnoreCase(sortList, sortingOrder)) {
            sortingOrder = sortList[3];
            prefs.edit().putString("MANGA_SORT", sortList[3]).apply();
        }

        this.strURL = MangaArabSource.orderUrlFormat;

        // With a last manga id the tag URL is filled with that id and the sort; otherwise the sort
        // goes into the general order URL.
        if (!AppHelper.lastMangaId.isEmpty())
            this.strURL = String.format(MangaArabSource.tagOrderUrlFormat, AppHelper.lastMangaId, sortingOrder);
        else
            this.strURL = String.format(strURL, sortingOrder);

        final String format = String.format(MangaArabSource.pageFormat, iPage);
        mainExecutor.execute(new HomeLoader(this, strURL, format));

        return view;
    }

    @Override
    public void onResume() {

        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Queued loaders may still finish after shutdown, but no new page requests are accepted.
        if (mainExecutor instanceof ExecutorService)
            ((ExecutorService) mainExecutor).shutdown();

        super.onDestroy();
    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();
    }

    public static FragmentHome newInstance() {
        return new FragmentHome();
    }

    /**
     * Inner class, so besides its weak fragment reference it also reaches the outer mActivity used
     * to post results.
     */
    private class HomeLoader implements Runnable {

        private WeakReference<FragmentHome> fragmentRef;
        String[] params;

        public HomeLoader(FragmentHome fragmentManager, String... args) {
            if (null != fragmentManager)
                fragmentRef = new WeakReference<>(fragmentManager);
            params = args;
        }

        /**
         * Returns the JSON result directly when the home host gives a non-empty response;
         * otherwise it falls through to HTML scraping. Errors in either stage are printed, and the
         * list collected so far is returned.
         */
        private List<MangaInfo> loadManga(String...params) {
            List<MangaInfo> mangaList = new ArrayList<>();

            try {
                if (AppHelper.useHomeHost) {
                    String urlPaths = AppHelper.urlEncodeSpaces(AppHelper.joinStrings(";", params));
                    // The page parts are joined with ";" and spaces encoded, then combined with
                    // the source name and the current iPage; 20000 is passed as the fetch timeout.
                    String url = AppHelper.fetchUrlWithTimeout(String.format(AppHelper.HOME_VIEW_URL, "MangaArab", urlPaths, fragmentRef.get().iPage), 20000);

                    if (url != null && !url.isEmpty()) {
                        List<MangaInfo> parsedList = MangaJsonStore.parseMangaList(url);

                        // The JSON gives no page count, so another page is assumed whenever this
                        // one had items. Page 3 with 10 items sets iPageCount to 4, and an empty
                        // page stops paging.
                        if (parsedList.size() > 0)
                            fragmentRef.get().iPageCount = fragmentRef.get().iPage + 1;
                        else
                            fragmentRef.get().iPageCount = fragmentRef.get().iPage;

                        return parsedList;
                    }
                }
            } catch (Throwable ex){
                ex.printStackTrace();
            }

            // Favorites set isFavorites on each entry; names in "BLOCK" are left out.
            final List<String> favoritesList =AppHelper.getInstance().getPrefsHelper().getStringList("FAVORITES");
            final List<String> hideItems = AppHelper.getInstance().getPrefsHelper().getStringList("BLOCK");

            try {
                String url = params[0] + params[1];

                Document doc = new HtmlSource(url).getDocumentFromFetch();
                Element pages = doc.body().getElementsByClass("pagination").first();
                if (pages != null) {
                    Elements nav = pages.getElementsByTag("a");

                    // Non-numeric link texts are skipped, and links "1 2 3 12" raise iPageCount to
                    // 12; it is never lowered here.
                    for (Element page : nav){
                        String text = page.text();
                        if (StringUtil.isNumeric(text)) {
                            int pages_i = Integer.parseInt(text);
                            if(fragmentRef.get().iPageCount < pages_i)
                                fragmentRef.get().iPageCount = pages_i;
                        }
                    }
                }

                Elements mangaItemList = doc.getElementsByClass("mangacontainer");
                for (final Element mangaItem : mangaItemList) {
                    try {
                    Element item = mangaItem.getElementsByClass("manga").first();
                    Node itemImg = mangaItem.getElementsByTag("img").first();
                    final Element itemDes = mangaItem.getElementsByClass("details").first();
                    // Description and latest chapter come from the first and last "details"
                    // element, which are the same element when a container has only one.
                    final Element itemChapt = mangaItem.getElementsByClass("details").last();

                    // A container missing any of these elements throws, and the catch below skips
                    // only that container.
                    final String name = item.text().trim();
                    final String link = item.attr("href");
                    final String imgLink = itemImg.attr("src");
                    final String desc =  itemDes.text().trim();
                    final String latestChapter =  itemChapt.text().trim();

                    // Hidden entries are matched by exact name.
                    if (hideItems.contains(name))
                        continue;

                    MangaInfo mangaInfo  = new MangaInfo();
                    mangaInfo.name = name;
                    mangaInfo.link = link;
                    mangaInfo.imgLink = imgLink;
                    mangaInfo.chapter = latestChapter;
                    mangaInfo.desc = desc;
                    mangaInfo.isFavorites = favoritesList.contains(name);

                    // skip entries already shown or already collected from this page
                    boolean exists = false;
                    // Entries are deduplicated by link against rows already shown, read from the
                    // worker thread, and then against this batch, so a link that repeats on one
                    // page is added once.
                    for (MangaInfo currentManga : fragmentRef.get().arrManga) {
                        if (currentManga.link.contentEquals(mangaInfo.link)) {
                            exists = true;
                            break;
                        }
                    }

                    if (!exists) {
                        boolean exists2 = false;
                        for (MangaInfo newManga : mangaList) {
                            if (newManga.link.contentEquals(mangaInfo.link)) {
                                exists2 = true;
                                break;
                            }
                        }
                        if (!exists2)
                            mangaList.add(mangaInfo);
                    }
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }
                }

            } catch (Throwable ex){
                ex.printStackTrace();
            }

            return mangaList;
        }

        /**
         * Runs on the UI thread, so the flag is also set for the first load, which does not pass
         * through the scroll listener.
         */
        private static void setLoadingMore(FragmentHome fragment) {
            fragment.loadingMore = true;
        }

        private static void showResults(final FragmentHome fragment, List<MangaInfo> mangaList) {
            fragment.showData(mangaList);
        }

        @Override
        public void run() {
            try {
                if (null != fragmentRef) {

                    FragmentHome fragment = fragmentRef.get();
                    if (fragment != null) {
                        fragment.getActivity().runOnUiThread(() -> setLoadingMore(fragment));
                    }

                    final List<MangaInfo> mangaList = loadManga(params);
                    // Results go through the mActivity captured in onCreateView, and only while
                    // the fragment reference was still live at the start of run.
                    if (fragment != null && mActivity != null) {
                        mActivity.runOnUiThread(() -> showResults(fragment, mangaList));
                    }
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }


}
