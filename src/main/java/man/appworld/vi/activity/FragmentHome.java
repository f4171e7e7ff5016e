/*
 * Shows a paged list of manga in a RecyclerView, fetching each page on a single background thread
 * and appending the results on the UI thread. onCreateView builds the list URL from the selected
 * source and the stored sort preference, then queues a MangaLoadTask for page 1. A scroll listener
 * queues the next page when the list can no longer scroll down. Each task tries a home host first
 * when enabled; otherwise it scrapes HTML in one of two site layouts or calls
 * ChapterFetcher.searchMangadex, and it drops blocked titles and links already collected. The
 * scroll listener, the task and showData share loadingMore, iPage and iPageCount to avoid
 * overlapping loads and to know when paging ends.
 */
package man.appworld.vi.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import man.appworld.AppHelper;
import man.appworld.HtmlSource;
import man.appworld.ShadowVerticalSpaceItemDecorator;
import man.appworld.VerticalSpaceItemDecorator;
import man.appworld.module.MangaInfo;
import man.appworld.R;
import man.appworld.vi.adapter.MangaAdap;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import app.core.MangaVietSource;
import app.core.MangaJsonStore;
import app.core.ChapterFetcher;

import org.jsoup.internal.StringUtil;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.Elements;

public class FragmentHome extends Fragment {
    private Activity mActivity;
    private RecyclerView mangaListView;
    private MangaAdap mangaAdapter;
    private ArrayList<MangaInfo> arrManga;

    /**
     * True while a page load is queued or running. The scroll listener only queues a new page when
     * this is false, so a second request is not stacked on a pending one.
     */
    private boolean loadingMore;
    /**
     * Highest page number known to exist. It starts at 1 and only the task changes it: pager links
     * can raise it, and the JSON and MangaDex paths set it to iPage+1 when a page returns items.
     * Scrolling loads more only while it exceeds iPage.
     */
    private int iPageCount=1;
    private int iPage=1;
    /**
     * Built once in onCreateView and reused for every later page. The page number is passed to
     * MangaLoadTask as a separate argument.
     */
    private String strURL="";

    /**
     * Runs tasks one at a time in submission order, so two page fetches never run together. It is
     * shut down in onDestroy.
     */
    private Executor mainExecutor = Executors.newSingleThreadExecutor();

    public FragmentHome(){
    }

    /**
     * Runs on the UI thread via showResult. The adapter's loading state is switched off once the
     * last known page is reached or the batch has 8 or fewer items. For example, iPage 2 of
     * iPageCount 5 with 20 items keeps it on. The adapter is notified even when the batch is
     * empty.
     */
    private void showData(List<MangaInfo> searchList)
    {

        if(iPage>=iPageCount||searchList.size()<=8)
        {
            mangaAdapter.isLoading = false;
        }
        loadingMore = false;
        if(!searchList.isEmpty())
        {
            arrManga.addAll(searchList);
        }
        mangaAdapter.notifyDataSetChanged();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Section 1 is reported only when no search query or page URL is stored. The cast requires
        // the host activity to be Main.
        if (AppHelper.lastSearchQuery.isEmpty() && AppHelper.lastPageUrl.isEmpty()) {
            ((Main) activity).onSectionAttached(1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_main_top_list, container,
                false);
        // Paging state resets whenever the view is recreated. loadingMore starts true so that
        // scrolling before page 1 arrives cannot queue page 2.
        iPage=1;
        iPageCount=1;
        loadingMore = true;
        mActivity = getActivity();
        if(mActivity==null)
        {
            // getActivity can return null at this point. The fallback gives the adapter and the
            // preference lookups below a context.
            mActivity = AppHelper.getInstance().getCurrentActivity();
        }

        mangaListView  = rootView.findViewById(R.id.mangaListView);
        arrManga = new ArrayList<>();
        ToolTipRelativeLayout tipRootlayout = rootView.findViewById(R.id.activity_main);
        mangaAdapter = new MangaAdap(mActivity, arrManga, -1, tipRootlayout);

        // Load the next page when the list is scrolled to the bottom
        mangaListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // canScrollVertically(1) returning false means the bottom has been reached. iPage
                // is raised before the task is queued, so with iPage 1 and iPageCount 3 the task
                // receives "2".
                if(!recyclerView.canScrollVertically(1)) {
                    if (!loadingMore) {
                        if(iPageCount>iPage)
                        {
                            loadingMore = true;
                            iPage++;
                            mainExecutor.execute(new MangaLoadTask(FragmentHome.this, strURL, String.valueOf(iPage)));
                        }
                    }
                }

            }

        });
        mangaListView.setAdapter(mangaAdapter);
        mangaListView.setLayoutManager(new LinearLayoutManager(getContext()));


        mangaListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 0));
        mangaListView.addItemDecoration(new VerticalSpaceItemDecorator(2));


        // Get list of mangas
        if(MangaVietSource.sourceId.equalsIgnoreCase("0")){
            // Source "0" uses the home URL, or the category URL when lastMangaId is set. In both
            // cases the sort query from MANGA_SORT (default 5) is appended.
            strURL = MangaVietSource.homeUrl;
            if( !AppHelper.lastMangaId.isEmpty())
            {
                strURL = String.format(MangaVietSource.homeUrlByCategory, AppHelper.lastMangaId );
            }
            int iMangaSortId = mActivity.getSharedPreferences("MangaVietInfo", Context.MODE_PRIVATE).getInt("MANGA_SORT", 5);
            strURL += String.format(MangaVietSource.sortQueryFormat, iMangaSortId);
        }
        else if (!MangaVietSource.sourceId.equalsIgnoreCase("8"))
        {
            // The other HTML source uses MANGA_SORT (default 1) as an index into altSortKeys, so
            // the stored value must be within that array. Source "8" leaves strURL empty because
            // its fetch path ignores the URL.
            int iMangaSortId = mActivity.getSharedPreferences("MangaVietInfo", Context.MODE_PRIVATE).getInt("MANGA_SORT", 1);
            strURL = String.format(MangaVietSource.altListUrlFormat, AppHelper.lastMangaId, MangaVietSource.altSortKeys[iMangaSortId]);
        }
        mainExecutor.execute(new MangaLoadTask(FragmentHome.this, strURL, String.valueOf(iPage)));
        return rootView;
    }
    private class MangaLoadTask implements Runnable {
        /**
         * A weak reference lets a queued task avoid holding the fragment alive. It stays null when
         * the task is built with a null fragment, and run then does nothing.
         */
        private WeakReference<FragmentHome> homeRef;
        /**
         * Holds the URL pieces. The home-host path joins them with ";", while the HTML paths
         * concatenate them directly, so strURL followed by "2" becomes one URL.
         */
        private String[] urls;

        public MangaLoadTask(FragmentHome h, String... p_urls) {
            if (h != null) {
                //Define a new WeakReference
                homeRef = new WeakReference<FragmentHome>(h);
            }
            urls = p_urls;
        }
        private static void setLoading(FragmentHome fragment) {
            //Mark the fragment as loading
            fragment.loadingMore = true;
        }

        /**
         * Must run on the UI thread because showData touches the adapter.
         */
        private static void showResult(FragmentHome fragment, List<MangaInfo> searchList) {
            //Hand the loaded list to the fragment
            fragment.showData(searchList);
        }
        /**
         * Returns only the new items for the current page and never throws. Every failure is
         * logged and whatever was collected so far is returned, possibly an empty list. It reads
         * iPage and writes iPageCount on the fragment from the executor thread.
         */
        private List<MangaInfo> fetchManga(String... p_url)
        {
        List<MangaInfo> catalog = new ArrayList<>();

        try {
            // Spaces are encoded, and the request carries the source name and page with a
            // 20-second timeout. A non-empty reply is returned at once, skipping the block,
            // favorite and duplicate handling below. Any items set iPageCount to iPage+1, and none
            // set it equal to iPage, which stops scrolling. An empty or failed reply falls through
            // to the direct sources.
            if (AppHelper.useHomeHost) {
                String tmp = AppHelper.joinStrings(";", p_url);
                tmp = AppHelper.urlEncodeSpaces(tmp);

                String url = String.format(AppHelper.HOME_VIEW_URL, "MangaViet", tmp, homeRef.get().iPage);
                String result = AppHelper.fetchUrlWithTimeout(url, 20000);
                if (null != result && !result.isEmpty()) {

                    List<MangaInfo> list = MangaJsonStore.parseMangaList(result);
                    if (list.size() > 0) {
                        homeRef.get().iPageCount = homeRef.get().iPage + 1;
                    } else {
                        homeRef.get().iPageCount = homeRef.get().iPage;
                    }

                    return list;
                }

            }
        }
        catch (Throwable e){
            e.printStackTrace();
        }
        // Both lists are matched against the manga name, not the link.
        List<String> favorites = AppHelper.getInstance().getPrefsHelper().getStringList("FAVORITES");
        List<String> blockManga = AppHelper.getInstance().getPrefsHelper().getStringList("BLOCK");

        try {
            if(MangaVietSource.sourceId.equalsIgnoreCase("0"))
            {

            StringBuilder tmp = new StringBuilder();
            for(String s : p_url)
            {
                tmp.append(s);
            }

            String url = tmp.toString();
            String referer = AppHelper.extractBaseUrl(url, MangaVietSource.baseUrl);
            HtmlSource hs = new HtmlSource(url, referer);
            Document doc = hs.getDocumentFromFetch();
            //Get last page index
            Element pageIndexElm = doc.body().getElementsByClass("paging").first();
            if(null != pageIndexElm)
            {
                // Only numeric "page" labels count, and iPageCount is only ever raised. For
                // example, labels 1, 2, 3 and "Next" give 3.
                Elements pageElmLst = pageIndexElm.getElementsByClass("page");
                for ( Element pageElm : pageElmLst)
                {
                    String pageIndex =  pageElm.text();
                    if (StringUtil.isNumeric(pageIndex))
                    {
                        int iPageIndex = Integer.parseInt(pageIndex);
                        if (homeRef.get().iPageCount < iPageIndex)
                            homeRef.get().iPageCount = iPageIndex;
                    }
                }

            }


            //Get manga catalog
            Element mangaListElm = doc.getElementsByClass("list").first();
            // The first child is removed and only p children are read as entries. A missing list
            // element throws and is caught by the outer handler, which returns an empty catalog.
            ArrayList<Element> mangaElmLst = mangaListElm.children();
            mangaElmLst.remove(0);

            for ( Element mangaElm : mangaElmLst) {
                if( !mangaElm.tagName().toLowerCase().equals("p")) continue;
                try {
                Element mangaImageElm = null;
                Element mangaLinkElm = null;
                Element chapterElm = null;
                Element visitElm = null;

                // The first span's data-tiptip value is the id of a separate element elsewhere in
                // the page. That element supplies the cover image and the summary. The second and
                // third spans hold the chapter and the view count.
                String tiptipContentID = mangaElm.getElementsByTag("span").first().attr("data-tiptip");

                Element tiptipContentElm = doc.getElementById(tiptipContentID);

                mangaImageElm = tiptipContentElm.getElementsByTag("img").first();
                mangaLinkElm = mangaElm.getElementsByTag("span").first().getElementsByTag("a").first();
                chapterElm = mangaElm.getElementsByTag("span").get(1);
                visitElm  = mangaElm.getElementsByTag("span").get(2);

                String name = mangaLinkElm.text();
                String link =  mangaLinkElm.attr("href");
                link = AppHelper.resolveUrl(MangaVietSource.baseUrl, link);

                String summary =  tiptipContentElm.text();
                // Only the first occurrence of the title is removed from the summary.
                // Pattern.quote keeps characters such as "(" in the title from being read as
                // regex.
                summary = summary.replaceFirst(Pattern.quote(name), "");
                summary = summary.trim();

                String lastChapterName = AppHelper.getStringRes(R.string.chapter) +": "+ chapterElm.text();

                String image = mangaImageElm.attr("src");
                image = AppHelper.resolveUrl(MangaVietSource.baseUrl, image);

                String visit = visitElm.text();
                // Dots are stripped and the count is regrouped with commas, so "1.234.567" becomes
                // "1,234,567 views". Text that is not a number keeps its stripped form with "
                // views" appended.
                visit = visit.replace(".","");


                try{
                    DecimalFormat df = new DecimalFormat("#,###,###");
                    visit = df.format(Long.valueOf(visit)).concat(" views");
                }
                catch (Exception e)
                {
                    visit = visit.concat(" views");
                }
                // The id is the image element's id with every "tiptip-content-" occurrence
                // removed.
                String id = mangaImageElm.id().replaceAll("tiptip-content-", "");

                if(!blockManga.contains(name)) {
                    MangaInfo item = new MangaInfo();
                    item.name = name;
                    item.link = link;
                    item.desc = summary;
                    item.chapter = lastChapterName;
                    item.imgLink = image;
                    item.views = visit;
                    item.mangaId = id;

                    if (favorites.contains(name))
                        item.isFavorites = true;
                    else
                        item.isFavorites = false;


                    // Entries are deduplicated by link, first against items already displayed and
                    // then against this batch, so overlapping pages do not add repeats.
                    boolean alreadyListed = false;
                    //check existing manga in display list
                    for (Iterator<MangaInfo> itt = homeRef.get().arrManga.iterator(); itt.hasNext(); ) {
                        MangaInfo currentItem = itt.next();
                        if (currentItem.link.contentEquals(item.link)) {
                            alreadyListed = true;
                            break;
                        }
                    }
                    //check existing manga in new list
                    if (!alreadyListed) {
                        for (Iterator<MangaInfo> itt = catalog.iterator(); itt.hasNext(); ) {
                            MangaInfo currentItem = itt.next();
                            if (currentItem.link.contentEquals(item.link)) {
                                alreadyListed = true;
                                break;
                            }
                        }
                    }

                    if (!alreadyListed) {
                        catalog.add(item);
                    }
                }
                } catch (Throwable e) {
                    // An entry missing a part is skipped; the rest of the page is kept.
                    e.printStackTrace();
                }
            }
            }
            else if (MangaVietSource.sourceId.equalsIgnoreCase("8"))
            {
                // Passes language "vi", an empty query and the current page. Any results set
                // iPageCount to iPage+1, while an empty result leaves it unchanged.
                catalog =  ChapterFetcher.searchMangadex(catalog, "vi", "", homeRef.get().iPage);
                if (catalog.size() > 0) {
                    homeRef.get().iPageCount = homeRef.get().iPage + 1;
                }
            }
            else{
                String url = "";
                for(String s : p_url)
                {
                    url += s;
                }
            // The referer comes from altBaseUrl. Numeric PagerSSCCells labels raise iPageCount in
            // the same way as the other layout.
            String referer = AppHelper.extractBaseUrl(url, MangaVietSource.altBaseUrl);
            HtmlSource hs = new HtmlSource(url, referer);
            Document doc = hs.getDocumentFromFetch();
            //Get last page index
            Elements pageCellElms = doc.body().getElementsByClass("PagerSSCCells");
            for ( Element pageCell : pageCellElms)
            {
                String pageIndex =  pageCell.text();
                if (StringUtil.isNumeric(pageIndex))
                {
                    int iPageIndex = Integer.parseInt(pageIndex);
                    if (homeRef.get().iPageCount < iPageIndex)
                        homeRef.get().iPageCount = iPageIndex;
                }
            }

            //Get manga catalog
            Elements itemElms = doc.getElementsByClass("item");

            for ( Element itemElm : itemElms) {
                try {
                // Each item is parsed inside its own try, so an item missing a part, such as a
                // comic-item list or a text node, is skipped while the rest are kept.
                Element titleElm = itemElm.getElementsByClass("title").first();
                Element linkElm = itemElm.getElementsByTag("a").first();
                Element imageElm = itemElm.getElementsByTag("img").first();
                Element summaryElm = itemElm.getElementsByClass("box_text").first();
                Element chapterElm = itemElm.getElementsByClass("comic-item").first().getElementsByTag("li").first();
                Element visitElm = itemElm.getElementsByClass("pull-left").first();

                String name = AppHelper.getElementText(titleElm,"");
                String link = AppHelper.getElementAttr(linkElm, "href");
                link = AppHelper.resolveUrl(MangaVietSource.altBaseUrl, link);

                // data-original is preferred, and src is used when that is blank.
                String image = AppHelper.getElementAttr(imageElm, "data-original");
                if(AppHelper.isBlank(image))
                {
                    image = AppHelper.getElementAttr(imageElm, "src");
                }
                image = AppHelper.resolveUrl(MangaVietSource.altBaseUrl, image);

                String summary =  AppHelper.getElementText(summaryElm,"");
                String lastChapterName = AppHelper.getElementText(chapterElm.getElementsByTag("a").first(),"");
                String chapterDate = AppHelper.getElementText(chapterElm.getElementsByTag("i").first(),"");
                // The view count is the first text node of the pull-left element, used as-is
                // without the reformatting done for source "0".
                String visit = ((TextNode) visitElm.textNodes().get(0)).text();

                // The chapter's date text is converted with parseRelativeDate, using the dd/MM/yy
                // pattern.
                chapterDate = AppHelper.parseRelativeDate(chapterDate, "dd/MM/yy");


                if(!blockManga.contains(name))
                {
                MangaInfo item = new MangaInfo();
                item.name = name;
                item.link = link;
                item.desc = summary;
                item.chapter = lastChapterName;
                item.imgLink = image;
                item.views = visit;
                item.updateDate = chapterDate;

                if(favorites.contains(name))
                    item.isFavorites = true;
                else
                    item.isFavorites = false;


                boolean alreadyListed = false;
                //check existing manga in display list
                for (Iterator<MangaInfo> itt = homeRef.get().arrManga.iterator(); itt.hasNext(); ) {
                    MangaInfo currentItem = itt.next();
                    if (currentItem.link.contentEquals(item.link)) {
                        alreadyListed = true;
                        break;
                    }
                }
                //check existing manga in new list
                if(!alreadyListed) {
                    for (Iterator<MangaInfo> itt = catalog.iterator(); itt.hasNext(); ) {
                        MangaInfo currentItem = itt.next();
                        if (currentItem.link.contentEquals(item.link)) {
                            alreadyListed = true;
                            break;
                        }
                    }
                }

                if (!alreadyListed) {
                    catalog.add(item);
                }
            }
                } catch (Throwable e) {
                    e.printStackTrace();
                }

            }

                }

        } catch (Throwable e1) {
            e1.printStackTrace();
        }
            return catalog;
        }

        @Override
        public void run() {
            // Steps run in order: mark loading on the UI thread, fetch on the executor thread,
            // then post the list back. Any exception, including a null activity, is logged and no
            // result is shown.
            try {
                WeakReference<FragmentHome> weakReference = homeRef;
                if (weakReference != null) {
                    //Strong reference to the fragment only valid in this scope
                    FragmentHome h = weakReference.get();

                    if (h != null) {
                        h.getActivity().runOnUiThread(() -> setLoading(h));
                    }
                    //DO NOT update UI here, strong reference must only be used in this scope
                    List<MangaInfo> list = fetchManga(urls);

                    // mActivity is the field of the fragment that created this task. The result is
                    // posted only when that fragment is still reachable.
                    if (h != null && mActivity != null) {
                        mActivity.runOnUiThread(() -> showResult(h, list));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Takes no arguments. All state is set up in onCreateView.
     */
    public static FragmentHome newInstance() {
        return new FragmentHome();
    }

    /**
     * shutdown lets tasks that are already running or queued finish but rejects new ones, so the
     * scroll listener cannot submit after this.
     */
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
}
