/*
 * Shows search results for the title in AppHelper.lastTitle as a scrolling list. It first pages
 * through the primary site, then queries the configured extra hosts in parallel. onCreateView
 * builds the adapter and queues a SiteSearchTask on a single-thread executor. Each scroll to the
 * bottom queues the next page while iPageCount exceeds iPage. Workers build lists off the UI
 * thread and post them to showData, which appends to arrManga, refreshes the adapter and, once the
 * last page is reached, resets paging and queues a MultiSiteSearchTask. iPage, iPageCount and
 * arrManga are shared by the UI thread and the worker threads.
 */
package man.appworld.it.activity;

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
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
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
import man.appworld.R;
import man.appworld.ShadowVerticalSpaceItemDecorator;
import man.appworld.VerticalSpaceItemDecorator;
import man.appworld.it.adapter.MangaAdap;
import man.appworld.module.MangaInfo;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import app.core.ChapterFetcher;
import app.core.MangaJsonStore;
import app.core.MangaItalianoSource;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.internal.StringUtil;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class FragmentSearch extends Fragment {
    
    /**
     * Rows behind the adapter. Workers read it to skip titles already shown, while only showData,
     * on the UI thread, appends to it.
     */
    private ArrayList<MangaInfo> arrManga;
    private MangaAdap mangaAdapter;
    
    /**
     * Highest page known to exist; the scroll listener loads more only while this exceeds iPage.
     * Workers set it to iPage + 1 when a page yields titles and to iPage when it yields none.
     * Example: page 2 returns ten titles, so it becomes 3 and a scroll loads page 3; page 3
     * returns none, so it stays 3 and showData sees 3 >= 3.
     */
    private int iPageCount = 1;
    /**
     * One-based page being fetched; the scroll listener increments it before queuing the fetch,
     * and showData resets it to 1 when paging ends.
     */
    private int iPage = 1;
    private String strURL = "";
    
    /**
     * A single worker thread, so page fetches and the multi-site search run one at a time, in the
     * order they were queued. The casts to ExecutorService in showData and onDestroy rely on this
     * factory's return type.
     */
    private Executor searchExecutor = Executors.newSingleThreadExecutor();
    
    /**
     * Captured in onCreateView, falling back to AppHelper's current activity; SiteSearchTask posts
     * its results through it.
     */
    private Activity mActivity;
    private RecyclerView mangaListView;
    /**
     * Set when a fetch is queued and cleared in showData, so repeated scroll events at the bottom
     * queue only one fetch. It starts true in onCreateView, which blocks scroll loading until the
     * first page arrives.
     */
    private boolean loadingMore;
    
    /**
     * Fetches one page of the primary site and hands it to showData with op 0, which may chain the
     * multi-site search.
     */
    private class SiteSearchTask implements Runnable {
        /**
         * Held weakly so a queued task does not keep the fragment alive; it stays null when the
         * constructor receives null.
         */
        private WeakReference<FragmentSearch> fragmentRef;
        private String[] urls;
        
        /**
         * urlsList is either a URL template plus a page-number string, or one complete URL,
         * depending on the homeTemplate branch that built it.
         */
        public SiteSearchTask(FragmentSearch fragment, String... urlsList) {
            if (fragment != null) {
                fragmentRef = new WeakReference<>(fragment);
            }
            urls = urlsList;
        }
        
        /**
         * Tries the home-host API first when useHomeHost is set, returning its parsed list as soon
         * as a non-empty response arrives. Otherwise it scrapes the site chosen by homeTemplate.
         * Errors in either stage are printed, and the method returns whatever was collected,
         * possibly an empty list. It also updates the fragment's iPageCount as a side effect.
         */
        private List<MangaInfo> fetchManga(String... params) {
            List<MangaInfo> items = new ArrayList<>();
            
            try {
                if (AppHelper.useHomeHost) {
                    // All params are joined with ";" and their spaces encoded into one search
                    // argument, formatted with the current page into the home view URL.
                    String searchParam = AppHelper.urlEncodeSpaces(AppHelper.joinStrings(";", params));
                    String apiUrl = String.format(AppHelper.HOME_VIEW_URL, "MangaItaliano", searchParam, fragmentRef.get().iPage);
                    // Waits at most 20000 ms; a null or empty response falls through to scraping.
                    String response = AppHelper.fetchUrlWithTimeout(apiUrl, 20000);
                    
                    if (response != null && !response.isEmpty()) {
                        List<MangaInfo> mangaList = MangaJsonStore.parseMangaList(response);
                        if (mangaList.size() > 0) {
                            fragmentRef.get().iPageCount = fragmentRef.get().iPage + 1;
                        } else {
                            fragmentRef.get().iPageCount = fragmentRef.get().iPage;
                        }
                        return mangaList;
                    }
                }
            } catch (Throwable err) {
                err.printStackTrace();
            }
            
            try {
                List<String> favorites = AppHelper.getInstance().getPrefsHelper().getStringList("FAVORITES");
                List<String> blockedList = AppHelper.getInstance().getPrefsHelper().getStringList("BLOCK");
                
                // Template "9" delegates parsing to ChapterFetcher, passing arrManga for
                // deduplication. iPageCount is set to 100 so paging continues until a page comes
                // back empty, which pins it to iPage.
                if(MangaItalianoSource.homeTemplate.equalsIgnoreCase("9")) {
                    fragmentRef.get().iPageCount = 100;
                    items = ChapterFetcher.parseListingPage(params, fragmentRef.get().arrManga);
                    if (items.size() == 0) {
                        fragmentRef.get().iPageCount = fragmentRef.get().iPage;
                    }
                }
                else if(MangaItalianoSource.homeTemplate.equalsIgnoreCase("0")) {
                    String title = Uri.encode(AppHelper.lastTitle);
                    // Placeholder order is title, lastChapterId (status), sortOrder (order),
                    // lastMangaId, then the page number from params[1]. It must match the five %s
                    // in the directory template.
                    String mangaUrl = String.format(params[0], title, AppHelper.lastChapterId, MangaItalianoSource.sortOrder,
                            AppHelper.lastMangaId, params[1]);
                    Document doc = new HtmlSource(mangaUrl)
                            .getDocumentFromFetch();
                    // iPageCount is raised to the largest numeric link text in the pagination bar;
                    // non-numeric links are skipped. Example: links "1", "2", "5" and an arrow
                    // with iPageCount 1 give 5. It is never lowered here.
                    Element paginationInfo = doc.body().getElementsByClass("pagination").first();
                    if(paginationInfo != null) {
                        Elements allLinks = paginationInfo.getElementsByTag("a");
                        for(Element link : allLinks) {
                            String pageNum = link.text();
                            if (StringUtil.isNumeric(pageNum)) {
                                int currentPage = Integer.parseInt(pageNum);
                                if(fragmentRef.get().iPageCount < currentPage) {
                                    fragmentRef.get().iPageCount = currentPage;
                                }
                            }
                        }
                    }
                    
                    // A page without this table or its tbody throws a NullPointerException, which
                    // the outer catch absorbs, so the method returns an empty list and showData
                    // ends paging.
                    Element mangaContainer = doc.getElementById("mangaList");
                    Element tbody = mangaContainer.getElementsByTag("tbody").first();
                    Elements rows = tbody.getElementsByTag("tr");
                    for(Element element: rows) {
                        // Each row has its own try, so a row with a missing cell or a non-numeric
                        // hit count is dropped without losing the others.
                        try {
                            Element title1 = element.getElementsByTag("a").first();
                            // The first anchor supplies the title and the last the latest chapter;
                            // a row with a single anchor uses it for both.
                            Element chapterLink = element.getElementsByTag("a").last();
                            Element chaptersLenList = element.getElementsByClass("chaptersLenList").first();
                            Element hitsList = element.getElementsByClass("hitsList").first();
                            Element date = element.getElementsByClass("date").first();
                            
                            String mangaTitle = title1.text();
                            String mangaLink = title1.attr("href");
                            // Relative links get the site host prepended
                            if (!mangaLink.startsWith("http")) {
                                mangaLink = "https://mangaeden.com" + mangaLink;
                            }
                            String latestChapter = AppHelper.getStringRes(R.string.ch) + ": " + chaptersLenList.text();
                            String chapterUrl = chapterLink.attr("href");
                            if (!chapterUrl.startsWith("http")) {
                                chapterUrl = "https://mangaeden.com" + chapterUrl;
                            }
                            // Groups digits with the Italian separator; for example, a hit count
                            // of "12345" becomes "12.345 views".
                            NumberFormat commaFormat = NumberFormat.getNumberInstance(Locale.ITALY);
                            String totalViews = commaFormat.format(Long.parseLong(hitsList .text().trim())) + " views";
                            String updatedDate = date==null ? "" : date.text();
                            // replaceAll treats its first argument as a regex and removes every
                            // "del " occurrence, then trims; a missing date cell gives an empty
                            // string.
                            updatedDate = updatedDate.replaceAll("del ", "").trim();
                            // The status string is chosen only by whether the title link's class
                            // is closedManga, compared ignoring case.
                            String mangaStatus = title1.className().equalsIgnoreCase("closedManga") ? AppHelper.getStringRes(R.string.not_completed_title) : AppHelper.getStringRes(R.string.completed_title);
                            // Blocked titles are matched exactly and case-sensitively, while the
                            // duplicate checks below ignore case.
                            if(!blockedList.contains(mangaTitle)) {
                                boolean bAlreadyAdded = false;
                                MangaInfo manga = new MangaInfo();
                                manga.name = mangaTitle;
                                manga.link = mangaLink;
                                manga.desc = "...";
                                manga.chapter = latestChapter;
                                manga.chapterLink = chapterUrl;
                                manga.updateDate = updatedDate;
                                manga.views = totalViews;
                                manga.status = mangaStatus;
                                if (favorites.contains(mangaTitle)) {
                                    manga.isFavorites = true;
                                } else {
                                    manga.isFavorites = false;
                                }
                                // Deduplicates first against rows already shown and then against
                                // this batch, case-insensitively, so the first occurrence of a
                                // title wins.
                                for (MangaInfo i : fragmentRef.get().arrManga){
                                    if (i.name.equalsIgnoreCase(manga.name)) {
                                        bAlreadyAdded = true;
                                        break;
                                    }
                                }
                                if(!bAlreadyAdded) {
                                    for (MangaInfo i : items){
                                        if (i.name.equalsIgnoreCase(manga.name)) {
                                            bAlreadyAdded = true;
                                            break;
                                        }
                                    }
                                    if(!bAlreadyAdded) {
                                        items.add(manga);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                else {
                    // A page with new titles lets the next one load; after the last page,
                    // showData sees iPage >= iPageCount, ends paging and starts the multi-site
                    // search. params[0] here is already a complete URL with the page built in.
                    String encodedTitle = AppHelper.escapeUrlChars(params[0]);
                    Document document = new HtmlSource(encodedTitle).getDocumentFromFetch();
                    Element cfe = document.getElementsByClass("comics-grid").first();
                    Elements entries = cfe.getElementsByClass("entry");
                    
                    for(Element element: entries) {
                        Element title1 = element.getElementsByClass("manga-title").first();
                        Element image1 = element.getElementsByTag("img").first();
                        Element genre = element.getElementsByClass("genres").first();
                        Element status = element.getElementsByClass("status").first();
                        Element author = element.getElementsByClass("author").first();
                        Element story = element.getElementsByClass("story").first();
                        // An entry without a title link is skipped; one without a cover keeps a
                        // blank cover.
                        if (title1 == null) continue;
                        String sTitle = AppHelper.getElementText(title1, "");
                        String mangaLink = title1.attr("href");
                        mangaLink = AppHelper.resolveUrl(MangaItalianoSource.mangaWorldBaseUrl, mangaLink);
                        String coverLink = image1 == null ? "" : image1.attr("src");
                        coverLink = AppHelper.resolveUrl(MangaItalianoSource.mangaWorldCdnUrl, coverLink);
                        // Strips everything up to and including the first colon, so "Label: a, b"
                        // becomes "a, b"; text without a colon is left unchanged. The story text
                        // below is treated the same way.
                        String sGenre = AppHelper.getElementText(genre, "").replaceFirst("[^:]*:", "").trim();
                        String sStatus = AppHelper.getElementText(status, "");
                        String sAuthor = AppHelper.getElementText(author, "");
                        String sStory = AppHelper.getElementText(story, "").replaceFirst("[^:]*:", "").trim();
                        boolean bAlreadyAdded = false;
                        MangaInfo manga = new MangaInfo();
                        manga.name = sTitle;
                        manga.link = mangaLink;
                        manga.imgLink = coverLink;
                        manga.genres = sGenre;
                        manga.status = sStatus;
                        manga.author = sAuthor;
                        manga.desc = sStory;
                        // This branch marks favorites but does not consult the block list, unlike
                        // the table branch above.
                        if (favorites.contains(sTitle)) {
                            manga.isFavorites = true;
                        } else {
                            manga.isFavorites = false;
                        }
                        for (MangaInfo i : fragmentRef.get().arrManga){
                            if (i.name.equalsIgnoreCase(manga.name)) {
                                bAlreadyAdded = true;
                                break;
                            }
                        }
                        if(!bAlreadyAdded) {
                            for (MangaInfo i : items){
                                if (i.name.equalsIgnoreCase(manga.name)) {
                                    bAlreadyAdded = true;
                                    break;
                                }
                            }
                            if(!bAlreadyAdded) {
                                items.add(manga);
                            }
                        }
                    }
                    fragmentRef.get().iPageCount = items.isEmpty() ? fragmentRef.get().iPage : fragmentRef.get().iPage + 1;
                }
            } catch (Throwable err) {
                err.printStackTrace();
            }
            
            return items;
        }
        
        /**
         * Runs on the executor thread and posts to the UI thread only while the fragment is still
         * reachable and mActivity is set; otherwise the results are dropped.
         */
        @Override
        public void run() {
            try {
                List<MangaInfo> resultList = fetchManga(urls);
                
                if (fragmentRef != null) {
                    FragmentSearch fragment = fragmentRef.get();
                    if (fragment != null && mActivity != null) {
                        mActivity.runOnUiThread(() -> showBrowseResults(fragment, resultList));
                    }
                }
            } catch (Throwable err) {
                err.printStackTrace();
            }
        }
        
        /**
         * op 0 marks primary-site results, so showData may queue the multi-site search once paging
         * ends.
         */
        private static void showBrowseResults(FragmentSearch fragment, List<MangaInfo> results) {
            fragment.showData(results, 0);
        }
    }
    
    /**
     * Queries every configured extra host in parallel and hands the merged list to showData with
     * op 1, which ends the search.
     */
    private class MultiSiteSearchTask implements Runnable {
        private WeakReference<FragmentSearch> fragmentRef;
        private String[] urls;
        
        public MultiSiteSearchTask(FragmentSearch fragment, String... urlsList) {
            if (fragment != null) {
                fragmentRef = new WeakReference<>(fragment);
            }
            urls = urlsList;
        }
        
        private List<MangaInfo> searchAll(String... params) {
            List<MangaInfo> items = new ArrayList<>();
            // Synchronized because workers put into it concurrently. Each site's list is keyed by
            // its host string, so two sites with the same host string overwrite each other.
            Map<String, List<MangaInfo>> results = Collections.synchronizedMap(new HashMap<>());
            
            // Core size CORE_POOL_SIZE, maximum QUEUE_SIZE. With an unbounded LinkedBlockingQueue,
            // jobs beyond the core threads wait in the queue rather than start extra threads.
            ThreadPoolExecutor pool = new ThreadPoolExecutor(
                    AppHelper.CORE_POOL_SIZE,
                    AppHelper.QUEUE_SIZE,
                    1L, TimeUnit.MINUTES,
                    new LinkedBlockingQueue<>());
            final List<Future<?>> futures = new ArrayList<>();
            
            // Index t must refer to the same site in hostList, hostTypes and hostSearchLinks,
            // and hostTypes must be at least as long as hostList. A blank search URL skips the
            // site. Types other than 3, 4, 5 and 9 are skipped. If hostSearchLinks is shorter, the
            // worker's read of that index throws and is caught, so that site adds nothing.
            for(int t=0; t<MangaItalianoSource.hostList.length; t++) {
                int type = MangaItalianoSource.hostTypes[t];
                if(MangaItalianoSource.hostSearchLinks.length > t && AppHelper.isBlank(MangaItalianoSource.hostSearchLinks[t])) {
                    continue;
                }
                if(type == 3) {
                    final int s = t;
                    futures.add(pool.submit(() -> parseListSite(s, results)));
                }
                else if(type == 4) {
                    final int s = t;
                    futures.add(pool.submit(() -> parseJsonSite(s, results)));
                }
                else if(type == 5) {
                    final int s = t;
                    futures.add(pool.submit(() -> parseTabSite(s, results)));
                }
                else if(type == 9) {
                    final int s = t;
                    futures.add(pool.submit(() -> searchDirectly(s, results)));
                }
            }
            try {
                // get blocks until each job ends. Workers catch their own errors, so a failed site
                // simply has no map entry. An interruption here skips the merge and returns an
                // empty list.
                for (Future<?> f : futures) {
                    f.get();
                }
                boolean done = false;
                while (!done) {
                    done = true;
                    for (Future<?> f : futures) {
                        done &= f.isDone();
                    }
                    if (!done) {
                        Thread.sleep(500);
                    }
                }
                // Merge per-site results in site order, skipping duplicate titles
                for(String s : MangaItalianoSource.hostList) {
                    // Hosts that were skipped or whose job failed have no entry and contribute
                    // nothing.
                    if(results.containsKey(s)) {
                        List<MangaInfo> list = results.get(s);
                        for(MangaInfo m : list) {
                            boolean bFound = false;
                            for(MangaInfo i : items) {
                                if (i.name.equalsIgnoreCase(m.name)) {
                                    bFound = true;
                                    break;
                                }
                            }
                            if(!bFound) {
                                items.add(m);
                            }
                        }
                    }
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
            // Runs after the merge or its failure, letting idle pool threads end.
            pool.shutdown();
            return items;
        }
        
        /**
         * Posts the title as the "search" form field and reads the first anchor of each "group"
         * entry, resolving links against the host. The host's list is stored only after every
         * entry parses, so any failure drops this whole site.
         */
        private void parseListSite(int i, Map<String, List<MangaInfo>> results) {
            try {
                List<String> favorites = AppHelper.getInstance().getPrefsHelper().getStringList("FAVORITES");
                List<String> blockList = AppHelper.getInstance().getPrefsHelper().getStringList("BLOCK");
                String host = MangaItalianoSource.hostList[i];
                String searchLink = MangaItalianoSource.hostSearchLinks[i];
                List<MangaInfo> siteItems = new ArrayList<>();
                Document document = Jsoup.connect(searchLink)
                        .data("search", AppHelper.lastTitle).post();
                Element cfe = document.getElementsByClass("list").first();
                Elements entries = cfe.getElementsByClass("group");
                for(Element element: entries) {
                    Element link = element.getElementsByTag("a").first();
                    MangaInfo item = new MangaInfo();
                    item.name = link.text().trim();
                    // Blocked titles are skipped before the duplicate checks.
                    if(blockList.contains(item.name)) {
                        continue;
                    }
                    item.link = link.attr("href");
                    item.link = AppHelper.resolveUrl(host, item.link);
                    if (favorites.contains(item.name)) {
                        item.isFavorites = true;
                    } else {
                        item.isFavorites = false;
                    }
                    boolean bAlreadyAdded = false;
                    // Deduplicates against rows already shown and within this site; duplicates
                    // across sites are removed later during the merge.
                    for(MangaInfo m : fragmentRef.get().arrManga) {
                        if (m.name.equalsIgnoreCase(item.name)) {
                            bAlreadyAdded = true;
                            break;
                        }
                    }
                    if(!bAlreadyAdded) {
                        for (MangaInfo m : siteItems) {
                            if (m.name.equalsIgnoreCase(item.name)) {
                                bAlreadyAdded = true;
                                break;
                            }
                        }
                        if (!bAlreadyAdded) {
                            siteItems.add(item);
                        }
                    }
                }
                
                results.put(host, siteItems);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        
        /**
         * Expects a JSON array of objects carrying "text" and "url". A non-array response or a
         * missing key throws, and the catch leaves this host without results.
         */
        private void parseJsonSite(int i, Map<String, List<MangaInfo>> results) {
            try {
                List<String> favorites = AppHelper.getInstance().getPrefsHelper().getStringList("FAVORITES");
                List<String> blockList = AppHelper.getInstance().getPrefsHelper().getStringList("BLOCK");
                String host = MangaItalianoSource.hostList[i];
                String searchLink = MangaItalianoSource.hostSearchLinks[i];
                List<MangaInfo> siteItems = new ArrayList<>();
                // The title is URL-encoded. The template must contain exactly one %s, for the
                // title.
                String url = String.format(searchLink, Uri.encode(AppHelper.lastTitle));
                String response = new HtmlSource(url).fetchHtmlDefault();
                JSONArray dataList = new JSONArray(response);
                for (int x=0; x < dataList.length(); x++) {
                    JSONObject data = (JSONObject) dataList.get(x);
                    MangaInfo item = new MangaInfo();
                    item.name = data.getString("text");
                    if(blockList.contains(item.name)) {
                        continue;
                    }
                    item.link = data.getString("url");
                    item.link = AppHelper.resolveUrl(host, item.link);
                    if (favorites.contains(item.name)) {
                        item.isFavorites = true;
                    } else {
                        item.isFavorites = false;
                    }
                    boolean bAlreadyAdded = false;
                    for(MangaInfo m : fragmentRef.get().arrManga) {
                        if (m.name.equalsIgnoreCase(item.name)) {
                            bAlreadyAdded = true;
                            break;
                        }
                    }
                    if(!bAlreadyAdded) {
                        for (MangaInfo m : siteItems) {
                            if (m.name.equalsIgnoreCase(item.name)) {
                                bAlreadyAdded = true;
                                break;
                            }
                        }
                        if (!bAlreadyAdded) {
                            siteItems.add(item);
                        }
                    }
                }
                
                results.put(host, siteItems);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        /**
         * Reads each item's post-title anchor from the tab-content block of the formatted search
         * page, with the same block, favorite and duplicate rules as parseListSite.
         */
        private void parseTabSite(int i, Map<String, List<MangaInfo>> results) {
            try {
                List<String> favorites = AppHelper.getInstance().getPrefsHelper().getStringList("FAVORITES");
                List<String> blockList = AppHelper.getInstance().getPrefsHelper().getStringList("BLOCK");
                String host = MangaItalianoSource.hostList[i];
                String searchLink = MangaItalianoSource.hostSearchLinks[i];
                List<MangaInfo> siteItems = new ArrayList<>();
                String url = String.format(searchLink, Uri.encode(AppHelper.lastTitle));
                Document document = new HtmlSource(url)
                        .getDocumentFromFetch();
                Element cfe = document.getElementsByClass("tab-content-wrap").first();
                Elements entries = cfe.getElementsByClass("c-tabs-item__content");
                for(Element element: entries) {
                    // An entry without a post-title element throws here, and because there is no
                    // per-entry try, the whole site is dropped.
                    Element link = element.getElementsByClass("post-title").first()
                            .getElementsByTag("a").first();
                    MangaInfo item = new MangaInfo();
                    item.name = link.text().trim();
                    if(blockList.contains(item.name)) {
                        continue;
                    }
                    item.link = link.attr("href");
                    item.link = AppHelper.resolveUrl(host, item.link);
                    if (favorites.contains(item.name)) {
                        item.isFavorites = true;
                    } else {
                        item.isFavorites = false;
                    }
                    boolean bAlreadyAdded = false;
                    for(MangaInfo m : fragmentRef.get().arrManga) {
                        if (m.name.equalsIgnoreCase(item.name)) {
                            bAlreadyAdded = true;
                            break;
                        }
                    }
                    if(!bAlreadyAdded) {
                        for (MangaInfo m : siteItems) {
                            if (m.name.equalsIgnoreCase(item.name)) {
                                bAlreadyAdded = true;
                                break;
                            }
                        }
                        if (!bAlreadyAdded) {
                            siteItems.add(item);
                        }
                    }
                }
                results.put(host, siteItems);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        
        /**
         * Delegates parsing to ChapterFetcher with a one-element URL array and arrManga for
         * deduplication, storing its list unchanged.
         */
        private void searchDirectly(int i, Map<String, List<MangaInfo>> results) {
            try {
                String host = MangaItalianoSource.hostList[i];
                String searchLink = MangaItalianoSource.hostSearchLinks[i];
                // The URL-encoded title is appended directly, so the configured search URL must
                // end where the query goes.
                searchLink = searchLink + Uri.encode(AppHelper.lastTitle);
                List<MangaInfo> siteItems = ChapterFetcher.parseListingPage(new String[]{searchLink},
                        fragmentRef.get().arrManga);
                results.put(host, siteItems);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        
        /**
         * Posts through getActivity() rather than mActivity; an exception from that call is caught
         * and printed, and the results are dropped.
         */
        @Override
        public void run() {
            try {
                List<MangaInfo> resultList = searchAll(urls);
                
                if (fragmentRef != null) {
                    FragmentSearch fragment = fragmentRef.get();
                    if (fragment != null) {
                        fragment.getActivity().runOnUiThread(() -> showSearchResults(fragment, resultList));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        /**
         * op 1 marks the final stage: showData clears the adapter's loading flag and may show the
         * empty-result toast.
         */
        private static void showSearchResults(FragmentSearch fragment, List<MangaInfo> results) {
            fragment.showData(results, 1);
        }
    }
    
    /**
     * Runs on the UI thread. An empty list forces iPageCount down to iPage, which ends paging.
     * Once iPage >= iPageCount, both are reset to 1, so the scroll listener stops loading.
     * Example: op 0 with iPage 3 and iPageCount 3 resets both to 1 and queues the multi-site
     * search.
     */
    private void showData(List<MangaInfo> dataList, int op) {
        if (dataList.isEmpty()) {
            iPageCount = iPage;
        } else {
            arrManga.addAll(dataList);
        }
        loadingMore = false;
        mangaAdapter.notifyDataSetChanged();
        
        if (iPage >= iPageCount) {
            iPage = 1;
            iPageCount = 1;
            
            // Checking isShutdown avoids a RejectedExecutionException when results arrive after
            // onDestroy has shut the executor down.
            if (op == 0 && !((ExecutorService) searchExecutor).isShutdown()) {
                searchExecutor.execute(new MultiSiteSearchTask(this));
            }
            
            if(op == 1) {
                mangaAdapter.isLoading = false;
                mangaAdapter.notifyDataSetChanged();
                // The toast appears only if neither stage added any row, since arrManga holds the
                // results of both.
                if (arrManga.size() == 0 && getContext() != null) {
                    Toast.makeText(getContext(), "No manga found!", Toast.LENGTH_LONG).show();
                }
            }
        }
    }
    
    /**
     * Inflates the list, resets paging state and wires the adapter and the bottom-of-list
     * listener. It then queues the first page using the same three homeTemplate branches that the
     * scroll listener uses.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search, container, false);
        iPage = 1;
        iPageCount = 1;
        loadingMore = true;
        mActivity = getActivity();
        if(mActivity == null) {
            mActivity = AppHelper.getInstance().getCurrentActivity();
        }
        mangaListView = view.findViewById(R.id.mangaList);
        arrManga = new ArrayList<>();
        ToolTipRelativeLayout toolTipLayout = view.findViewById(R.id.activity_main_tooltipRelativeLayout);
        // arrManga is passed in here; showData appends to it and then notifies this adapter.
        mangaAdapter = new MangaAdap(mActivity, arrManga, -1, toolTipLayout);
        mangaListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // canScrollVertically(1) being false means the list is at its bottom; this is
                // checked on every scroll state change.
                if (!recyclerView.canScrollVertically(1)) {
                    if (!loadingMore && iPageCount > iPage) {
                        loadingMore = true;
                        ++iPage;
                        
                        if(MangaItalianoSource.homeTemplate.equalsIgnoreCase("9")) {
                            // Uri.encode writes spaces as %20, which become "+"; for example, "one
                            // piece" becomes "one+piece". The URL ends in "&page=", and the page
                            // number travels as a separate parameter.
                            String searchTitle = Uri.encode(AppHelper.lastTitle).replace("%20", "+");
                            strURL = MangaItalianoSource.searchUrl + searchTitle + "&page=";
                            searchExecutor.execute(new SiteSearchTask(FragmentSearch.this, strURL, String.valueOf(iPage)));
                        }
                        else if(MangaItalianoSource.homeTemplate.equalsIgnoreCase("0")) {
                            // Directory template with five placeholders, filled in fetchManga in
                            // the order noted there.
                            strURL = "https://mangaeden.com/it/it-directory/?title=%s%s&order=%s%s&page=%s";
                            searchExecutor.execute(new SiteSearchTask(
                                    FragmentSearch.this, strURL, String.valueOf(iPage)));
                        }
                        else {
                            // The sort is reread from preferences each time, defaulting to
                            // sortOptions[1]. Here the arguments follow the order title,
                            // lastMangaId, lastChapterId, sort, page, which differs from the
                            // template-0 format, so each must match its own template.
                            SharedPreferences sharedPreferences = mActivity.getSharedPreferences("MangaItalianoInfo", Context.MODE_PRIVATE);
                            String mangaSort = sharedPreferences.getString("MANGA_SORT", MangaItalianoSource.sortOptions[1]);
                            strURL = String.format(MangaItalianoSource.mangaWorldSearchUrl, Uri.encode(AppHelper.lastTitle), AppHelper.lastMangaId, AppHelper.lastChapterId,
                                    mangaSort, iPage);
                            searchExecutor.execute(new SiteSearchTask(FragmentSearch.this, strURL));
                        }
                    }
                }
            }
        });
        
        mangaListView.setAdapter(mangaAdapter);
        mangaListView.setLayoutManager(new LinearLayoutManager(getContext()));
        mangaListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 0));
        mangaListView.addItemDecoration(new VerticalSpaceItemDecorator(2));
        
        SharedPreferences sharedPreferences = mActivity.getSharedPreferences("MangaItalianoInfo", Context.MODE_PRIVATE);
        // The first fetch uses iPage 1 and builds the same URLs as the scroll listener.
        if(MangaItalianoSource.homeTemplate.equalsIgnoreCase("9")) {
            String searchTitle = Uri.encode(AppHelper.lastTitle).replace("%20", "+");
            strURL = MangaItalianoSource.searchUrl + searchTitle + "&page=";
            searchExecutor.execute(new SiteSearchTask(FragmentSearch.this, strURL, String.valueOf(iPage)));
        }
        else if(MangaItalianoSource.homeTemplate.equalsIgnoreCase("0")) {
            // The sort order is stored globally from preferences, defaulting to
            // listSortCodes[3]. Later scroll fetches reuse it through the format call in
            // fetchManga.
            MangaItalianoSource.sortOrder = sharedPreferences.getString("MANGA_SORT", MangaItalianoSource.listSortCodes[3]);
            // The page travels as a separate parameter and fills the last placeholder in
            // fetchManga.
            strURL = "https://mangaeden.com/it/it-directory/?title=%s%s&order=%s%s&page=%s";
            searchExecutor.execute(new SiteSearchTask(FragmentSearch.this, strURL, String.valueOf(iPage)));
        }
        else {
            String mangaSort = sharedPreferences.getString("MANGA_SORT", MangaItalianoSource.sortOptions[1]);
            strURL = String.format(MangaItalianoSource.mangaWorldSearchUrl, Uri.encode(AppHelper.lastTitle), AppHelper.lastMangaId, AppHelper.lastChapterId,
                    mangaSort, iPage);
            searchExecutor.execute(new SiteSearchTask(FragmentSearch.this, strURL));
        }
        
        return view;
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
     * Stops new tasks from being accepted; a task already running is not interrupted and may still
     * post results.
     */
    @Override
    public void onDestroy() {
        ((ExecutorService) searchExecutor).shutdown();
        super.onDestroy();
    }
    
}
