/*
 * Shows a paged, scrollable list of manga on the home screen and fetches each page off the UI
 * thread. onCreateView picks the start URL from a saved "MANGA_SORT" preference, a pending search
 * or a pending manga link, then queues a MangaLoader on a single-thread executor. MangaLoader
 * first asks a JSON home host, falls back to scraping the site's HTML, drops blocked and duplicate
 * entries, and posts the batch to showData on the UI thread. The loadingMore flag and the
 * iPage/iPageCount pair are shared by the scroll listener, the loader and showData, and decide
 * whether another page may be requested.
 */
package man.appworld.pt.activity;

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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import man.appworld.AppHelper;
import man.appworld.HtmlSource;
import man.appworld.ShadowVerticalSpaceItemDecorator;
import man.appworld.VerticalSpaceItemDecorator;
import man.appworld.module.MangaInfo;
import man.appworld.R;
import man.appworld.pt.adapter.MangaAdap;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import app.core.MangaBrasilSource;
import app.core.MangaJsonStore;
import app.core.ChapterFetcher;

import org.jsoup.internal.StringUtil;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.select.Elements;

public class FragmentHome extends Fragment {
    private RecyclerView mangaListView;
    private MangaAdap mangaAdapter;
    /**
     * Backing list handed to the adapter; showData appends to it on the UI thread, while
     * fetchItems reads it from the worker thread to skip links already shown.
     */
    private ArrayList<MangaInfo> arrManga;

    /**
     * True while a page request is in flight, so the scroll listener cannot queue a second one;
     * showData clears it.
     */
    private boolean loadingMore;
    /**
     * iPage is the last page requested and iPageCount the highest page known to exist; another
     * page is requested only while iPageCount > iPage.
     */
    private int iPageCount = 1,iPage = 1;
    private String strURL = "";
    /**
     * A single thread runs page loads one at a time in submission order; onDestroy casts it back
     * to ExecutorService to shut it down.
     */
    private Executor mainExecutor = Executors.newSingleThreadExecutor();
    private void showData(List<MangaInfo> manga_list) {
                // Clears the adapter's isLoading flag once the last known page is reached or the
                // batch holds 8 or fewer items, so a batch of 8 ends it even when iPageCount is
                // larger.
                if (iPage >= iPageCount || manga_list.size() <= 8)
                    mangaAdapter.isLoading = false;

                // Clearing this lets the scroll listener ask for the next page.
                loadingMore = false;
                if (!manga_list.isEmpty()) {
                    arrManga.addAll(manga_list);
                }
                // On homeTemplate "0", a non-default sort with no search is treated as a single page:
                // pinning iPageCount to iPage stops the scroll listener from asking for more.
                if(MangaBrasilSource.homeTemplate.equalsIgnoreCase("0") && !strURL.equals(MangaBrasilSource.listUrls[0])) if(AppHelper.lastSearchQuery.isEmpty()) iPageCount = iPage;
                // Refreshes the whole list, even when the batch was empty.
                mangaAdapter.notifyDataSetChanged();
    }

    private Activity mActivity;

    /**
     * Returns a new instance of this fragment.
     */
    public static FragmentHome newInstance() {
        return new FragmentHome();
    }

    public FragmentHome() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
       // Reports section 1 to the host only when AppHelper has no pending search, manga, chapter
       // or page; the cast requires the host activity to be Main.
       if(AppHelper.lastSearchQuery.isEmpty() && AppHelper.lastMangaId.isEmpty() && AppHelper.lastChapterId.isEmpty() && AppHelper.lastPageUrl.isEmpty())  ((Main) activity).onSectionAttached(1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_main, container, false);
        // Paging restarts at page 1 on every view creation, and loadingMore starts true so the
        // scroll listener stays idle until the first load is shown.
        iPageCount = iPage = 1;
        loadingMore = true;
        mActivity = getActivity();
        if (mActivity == null) {
            // Falls back to AppHelper's current activity when the fragment has none.
            mActivity = AppHelper.getInstance().getCurrentActivity();
        }
        mangaListView = rootView.findViewById(R.id.mangaListView);
        // A fresh list per view, so the adapter and the duplicate checks start empty.
        arrManga = new ArrayList<>();
        ToolTipRelativeLayout mToolTipFrameLayout = rootView.findViewById(R.id.activity_main_tooltipRl_main);
        mangaAdapter = new MangaAdap(mActivity, arrManga, -1,mToolTipFrameLayout);
        mangaListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // Fires when scrolling stops with nothing further below, no load running and more
                // pages known; with iPage 1 and iPageCount 3, iPage becomes 2 and the loader
                // receives "2".
                if(!recyclerView.canScrollVertically(1) && !loadingMore && (iPageCount > iPage)) {
                    loadingMore = true;
                    iPage++;
                    if (MangaBrasilSource.homeTemplate.equalsIgnoreCase("9"))
                        mainExecutor.execute( new MangaLoader( FragmentHome.this, strURL, String.valueOf(iPage) ));
                    else
                        mainExecutor.execute( new MangaLoader( FragmentHome.this, strURL, String.valueOf(iPage) ));
                }
            }

        });
        mangaListView.setAdapter(mangaAdapter);
        mangaListView.setLayoutManager(new LinearLayoutManager(getContext()));
        mangaListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 0));
        mangaListView.addItemDecoration(new VerticalSpaceItemDecorator(2));
        // The "MangaBrasilInfo" preferences hold the chosen sort URL under "MANGA_SORT".
        SharedPreferences prefs = mActivity.getSharedPreferences("MangaBrasilInfo", Context.MODE_PRIVATE);
        if (MangaBrasilSource.homeTemplate.equalsIgnoreCase("9") ){
            strURL = prefs.getString( "MANGA_SORT", MangaBrasilSource.ninemangaListUrls[0]);
            // A saved sort that is not in the template's URL list (compared case-insensitively) is
            // replaced by the first entry, and that entry is saved back.
            if (!AppHelper.arrayContainsIgnoreCase(MangaBrasilSource.ninemangaListUrls, strURL)) {
                strURL = MangaBrasilSource.ninemangaListUrls[0];
                prefs.edit().putString("MANGA_SORT", MangaBrasilSource.ninemangaListUrls[0]).apply();
            }
            // A pending manga id that is an http link replaces the sort URL for template "9".
            if(AppHelper.lastMangaId.startsWith("http")) strURL = AppHelper.lastMangaId;
            mainExecutor.execute( new MangaLoader( FragmentHome.this, strURL, String.valueOf(iPage) ));
        }else {
            strURL = prefs.getString( "MANGA_SORT", MangaBrasilSource.listUrls[0]);
            if (!AppHelper.arrayContainsIgnoreCase(MangaBrasilSource.listUrls, strURL)) {
                strURL = MangaBrasilSource.listUrls[0];
                prefs.edit().putString("MANGA_SORT", MangaBrasilSource.listUrls[0]).apply();
            }

            // A pending search overrides the sort URL with a URL resolved from mangasUrl and the
            // query.
            if (!AppHelper.lastSearchQuery.isEmpty()) {
                strURL = AppHelper.resolveUrl(MangaBrasilSource.mangasUrl, AppHelper.lastSearchQuery);
            }
            mainExecutor.execute( new MangaLoader( FragmentHome.this, strURL, String.valueOf(iPage) ));
        }
        return rootView;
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
     * Takes the list URL as urls[0] and the page number as a decimal string in urls[1], and holds
     * the fragment only weakly.
     */
    private class MangaLoader implements Runnable {
        private WeakReference<FragmentHome> homeRef;
        private String urls[];

        public MangaLoader(FragmentHome activity, String... urls){
            if( activity != null ) {
                this.homeRef = new WeakReference<FragmentHome>( activity );
            }

            this.urls = urls;
        }

        /**
         * Flags loading on the UI thread, fetches on the executor thread, then posts the result
         * through the outer fragment's mActivity; nothing is fetched when no fragment was given.
         */
        public void run(){
             try {
                 WeakReference<FragmentHome> homeRef = this.homeRef;
                 if (homeRef != null) {
                     final FragmentHome home = homeRef.get();
                     if (home != null) home.getActivity().runOnUiThread(() -> startLoading(home));
                     List<MangaInfo> result = fetchItems(urls);
                     if (home != null &&  mActivity!= null) {
                         // The result is shown only if the fragment was still reachable when the
                         // load began and mActivity is set.
                         mActivity.runOnUiThread(() -> showItems(home, result));
                     }
                 }
            } catch (Exception e) {
                 // Exceptions are only logged.
                 e.printStackTrace();
            }
        }

        private static void startLoading(FragmentHome activity){
            activity.loadingMore = true;
        }

        private static void showItems(FragmentHome activity, List<MangaInfo> result){
            activity.showData(result);
        }

        /**
         * Works in two stages: the JSON home host when enabled, then HTML scraping, which also
         * runs when the first stage returns nothing or throws.
         */
        private List<MangaInfo> fetchItems(String... urls) {
            List<MangaInfo> result = new ArrayList<>();
             try {
                 if(AppHelper.useHomeHost){
                     // The URLs are joined with ";" and their spaces encoded to form the key,
                     // which goes into HOME_VIEW_URL with the site name and current page under a
                     // 20000 ms timeout.
                     String sKey = AppHelper.urlEncodeSpaces(AppHelper.joinStrings(";",urls));
                     String results = AppHelper.fetchUrlWithTimeout(String.format(AppHelper.HOME_VIEW_URL,"MangaBrasil",sKey,homeRef.get().iPage), 20000);
                     if(results != null && !results.isEmpty()){
                         List<MangaInfo> parsed = MangaJsonStore.parseMangaList(results);
                         // Any parsed items set iPageCount to iPage+1, allowing exactly one more
                         // request; an empty parse pins it to iPage and ends paging.
                         if(parsed.size()>0)
                             homeRef.get().iPageCount = homeRef.get().iPage+1;
                         else
                             homeRef.get().iPageCount = homeRef.get().iPage;
                         return parsed;
                     }
                 }
             }catch(Throwable e){
                 e.printStackTrace();
             }
             try {
            // Favorites mark matching entries; the block list removes entries whose name matches
            // exactly.
            List<String> favorites = AppHelper.getInstance().getPrefsHelper().getStringList("FAVORITES");
            List<String> block = AppHelper.getInstance().getPrefsHelper().getStringList("BLOCK");
            Document doc;
            if (MangaBrasilSource.homeTemplate.equalsIgnoreCase("9")){
                // Template "9" allows up to 100 pages, and an empty listing pins iPageCount to
                // iPage to stop paging.
                homeRef.get().iPageCount = 100;
                result = ChapterFetcher.parseListingPage(urls, homeRef.get().arrManga);
                if( result.size() == 0) {
                    homeRef.get().iPageCount = homeRef.get().iPage;
                }
                return result;
            }
            String sURL = urls[0];
            // The page suffix from MangaBrasilSource.pagePathFormat goes between the path and the query
            // string, so "list?order=1" becomes "list" + suffix + "?order=1". A URL with a query
            // gets the suffix even for page 1. A '?' at index 0 counts as no query.
            if(sURL.indexOf("?") > 0) sURL = sURL.substring(0, sURL.indexOf("?")) + String.format(new Locale("en"), MangaBrasilSource.pagePathFormat, Integer.valueOf(urls[1]))+sURL.substring(sURL.indexOf("?"));
            else{
                // Without a query, page 1 keeps the bare URL and later pages append the formatted
                // page suffix.
                int ipage = Integer.valueOf(urls[1]);
                sURL = ipage>1?urls[0] + String.format(new Locale("en"), MangaBrasilSource.pagePathFormat, ipage):urls[0];
            }
            doc = new HtmlSource(sURL).getDocumentFromFetch();
            // Numeric anchor texts in the pagination bar raise iPageCount to the highest number
            // seen and never lower it; links "2", "3" and "Next" give 3.
            Element pType = doc.body().getElementsByClass("wp-pagenavi").first();
            if(pType != null){
                List<Element> pageList = pType.getElementsByTag("a");
                for(Element p : pageList){
                    String numIndex = p.text();
                    if(StringUtil.isNumeric(numIndex)){
                        int iIndex = Integer.parseInt(numIndex);
                        if(homeRef.get().iPageCount < iIndex) homeRef.get().iPageCount = iIndex;
                    }
                }
            }
             // Release pages list entries under the "dados" element; if that element is absent,
             // the page is fetched again through getDocumentForScript with "wp-pagenavi" and the
             // page count is read again.
             if (sURL.contains("lancamentos")) {
                if(doc.getElementById("dados") == null) {
                    doc = new HtmlSource(sURL).getDocumentForScript("wp-pagenavi");
                    pType = doc.body().getElementsByClass("wp-pagenavi").first();
                    if (pType != null) {
                        List<Element> pageList = pType.getElementsByTag("a");
                        for (Element p : pageList) {
                            String numIndex = p.text();
                            if (StringUtil.isNumeric(numIndex)) {
                                int iIndex = Integer.parseInt(numIndex);
                                if (homeRef.get().iPageCount < iIndex) homeRef.get().iPageCount = iIndex;
                            }
                        }
                    }
                }
                 // If "dados" is still missing, the resulting exception is caught below and the
                 // empty result is returned.
                 Element hDivList = doc.getElementById("dados");
                 for (Element div : hDivList.children()) {
                     Node img = div.getElementsByTag("img").first();
                     Element a = div.getElementsByClass("title-1").first().getElementsByTag("a").first();
                     String mangaName = a.text();
                     String chapUrl = AppHelper.resolveUrl(MangaBrasilSource.host,a.attr("href"));
                     // The image comes from data-path, else src, resolved against imageBase.
                     String imgLink = img.attr("data-path");
                     if (AppHelper.isBlank(imgLink)) imgLink = img.attr("src");
                     imgLink = AppHelper.resolveUrl(MangaBrasilSource.imageBase, imgLink);
                     // Defaults to today in dd/MM/yyyy; a date element whose trimmed text is
                     // longer than 8 characters replaces it with only that text's digits and
                     // slashes.
                     String updateDate = new SimpleDateFormat("dd/MM/yyyy").format(new Date());
                     Element date = div.getElementsByClass("muted pull-left").first();
                     if(date != null && date.text().trim().length()>8) updateDate = date.text().replaceAll("[^\\d\\/]+", "").trim();
                     boolean isBlock = false;
                     // Names in emptyArray are skipped with a case-insensitive match; the user's
                     // block list uses an exact match.
                     for(String b : MangaBrasilSource.emptyArray){
                         if(b.equalsIgnoreCase(mangaName)) {
                             isBlock = true;
                             break;
                         }
                     }
                     if (!isBlock && !block.contains(mangaName)) {
                         MangaInfo mangaInfo = new MangaInfo();
                         mangaInfo.name = mangaName;
                         mangaInfo.link = chapUrl;
                         mangaInfo.desc = "";
                         mangaInfo.imgLink = imgLink;
                         mangaInfo.updateDate = updateDate;
                         mangaInfo.isFavorites = favorites.contains(mangaName);
                         // Links are checked against both the shown list and this batch, so a page
                         // that repeats earlier entries adds nothing twice.
                         boolean hasinList = false;
                         for(MangaInfo existing: homeRef.get().arrManga){
                             if(existing.link.contentEquals(mangaInfo.link)) {
                                 hasinList = true;
                                 break;
                             }
                         }
                         if(!hasinList){
                             for(MangaInfo existing: result){
                                 if(existing.link.contentEquals(mangaInfo.link)) {
                                     hasinList = true;
                                     break;
                                 }
                             }
                             if(!hasinList) result.add(mangaInfo);
                         }
                     }
                 }
             } else {
                 Element hDivList = doc;
                 // Other pages use "manga-block w-row" blocks: name and link come from the first
                 // h3 anchor, status from the block's last anchor and views from "text-block-3".
                 Elements elements = hDivList.getElementsByClass("manga-block w-row");
                 for (Element div : elements) {
                     Node img = div.getElementsByTag("img").first();
                     Element a = div.getElementsByTag("h3").first().getElementsByTag("a").first();
                     Element views = div.getElementsByClass("text-block-3").first();
                     // The text of the block's last anchor becomes the status field.
                     Element mangaTipo = div.getElementsByTag("a").last();
                     String mangaName = a.text();
                     String mangaUrl = AppHelper.resolveUrl(MangaBrasilSource.host,a.attr("href"));
                     String mangaTypeS = mangaTipo.text();
                     String imgLink = img.attr("data-path");
                     if (AppHelper.isBlank(imgLink)) imgLink = img.attr("src");
                     imgLink = AppHelper.resolveUrl(MangaBrasilSource.imageBase, imgLink);
                     // The view count is kept as the element's raw text.
                     String mangaView = views.text();
                     boolean isBlock = false;
                     for(String b : MangaBrasilSource.emptyArray){
                         if(b.equalsIgnoreCase(mangaName)) {
                             isBlock = true;
                             break;
                         }
                     }
                     if (!isBlock && !block.contains(mangaName)) {
                         MangaInfo mangaInfo = new MangaInfo();
                         mangaInfo.name = mangaName;
                         mangaInfo.link = mangaUrl;
                         mangaInfo.desc = "";
                         mangaInfo.genres = "";
                         mangaInfo.status = mangaTypeS;
                         mangaInfo.imgLink = imgLink;
                         mangaInfo.views = mangaView;
                         mangaInfo.isFavorites = favorites.contains(mangaName);
                         boolean hasinList = false;
                         for(MangaInfo existing: homeRef.get().arrManga){
                             if(existing.link.contentEquals(mangaInfo.link)) {
                                 hasinList = true;
                                 break;
                             }
                         }
                         if(!hasinList){
                             for(MangaInfo existing: result){
                                 if(existing.link.contentEquals(mangaInfo.link)) {
                                     hasinList = true;
                                     break;
                                 }
                             }
                             if(!hasinList) result.add(mangaInfo);
                         }
                     }
                 }
             }
             }catch(Throwable e){
                 e.printStackTrace();
             }
             // On a failure partway through parsing, the items collected before it are still
             // returned.
             return result;
         }
    }
}
