/*
 * Runs a manga search and shows the results in a paged list that loads the next page when the user
 * scrolls to the bottom. onCreateView resets the page counters, binds an adapter to arrManga,
 * builds the first request URL from AppHelper's last search fields according to
 * MangaSiteScraper.homeTemplate, and submits a SearchTask to a single-thread executor. The task
 * tries a remote JSON index when AppHelper.useHomeHost is set and otherwise scrapes the site's
 * HTML, writing iPageCount on the fragment from the background thread. It then posts the page to
 * showData on the UI thread through mActivity. The scroll listener repeats the URL building for
 * the next page, and the loadingMore flag keeps at most one page request pending from it.
 */
package man.appworld.fr.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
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
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import man.appworld.AppHelper;
import man.appworld.HtmlSource;
import man.appworld.R;
import man.appworld.ShadowVerticalSpaceItemDecorator;
import man.appworld.VerticalSpaceItemDecorator;
import man.appworld.fr.adapter.MangaAdap;
import man.appworld.module.MangaInfo;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import app.core.ChapterFetcher;
import app.core.MangaJsonStore;
import app.core.MangaSiteScraper;

import org.jsoup.internal.StringUtil;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class FragmentSearch extends Fragment {

    /**
     * Used for preferences and for posting results to the UI thread; when getActivity() is null it
     * falls back to AppHelper's current activity.
     */
    private Activity mActivity;
    private RecyclerView mangaListView;
    private MangaAdap mangaAdapter;
    /**
     * iPage is the last page requested, starting at 1; iPageCount is the highest page believed to
     * exist. More pages are requested only while iPageCount > iPage. Example: the remote path
     * returns 20 items for page 1, so iPageCount becomes 2 and one scroll to the bottom asks for
     * page 2.
     */
    private int iPageCount = 1, iPage = 1;
    /**
     * The same list object is handed to the adapter, so showData appends to it in place. The
     * background fetch also reads it to skip links shown on earlier pages.
     */
    private ArrayList<MangaInfo> arrManga;
    /**
     * Set in onCreateView so scrolling cannot request page 2 before page 1 returns; cleared again
     * in showData once a result arrives.
     */
    private boolean loadingMore;
    /**
     * strURL holds the last request URL built; mSortOrder is the sort value read from the
     * "MANGA_SORT" preference.
     */
    private String strURL = "", mSortOrder = "", mFilter = "";
    /**
     * A single worker thread, so search tasks run one at a time in the order submitted; it is shut
     * down in onDestroy.
     */
    private Executor searchExecutor = Executors.newSingleThreadExecutor();

    public FragmentSearch() {
    }

    /**
     * Runs on the UI thread with one page's result and handles three cases: null for a failed
     * fetch, empty for the end of results, otherwise new items to append.
     */
    private void showData(List<MangaInfo> arrManga_) {
        mangaAdapter.isLoading = false;
        loadingMore = false;
        if (arrManga_ == null) {
            // The page failed to load; step back so the next scroll at the bottom requests it again.
            iPage--;
        } else if (arrManga_.isEmpty()) {
            // An empty page marks the end, so iPageCount = iPage stops the scroll listener from
            // asking for more. The toast appears only when nothing at all has been shown, meaning
            // the search had no results.
            iPageCount = iPage;
            if (getContext() != null && arrManga.size() == 0) {
                Toast.makeText(getContext(), "No manga found!", Toast.LENGTH_SHORT).show();
            }
        } else {
            arrManga.addAll(arrManga_);
        }
        // Notifies in every case so the adapter also redraws after isLoading was cleared above.
        mangaAdapter.notifyDataSetChanged();
    }

    /**
     * Fetches one page on the executor thread. It holds the fragment through a WeakReference;
     * params carries the URL and, for template "9", a page number.
     */
    private class SearchTask implements Runnable {
        private WeakReference<FragmentSearch> searchRef;
        private String[] params;

        /**
         * Forwards to showData; invoked from the runOnUiThread lambda in run().
         */
        private static void showResults(FragmentSearch search, List results) {
            search.showData(results);
        }

        /**
         * With a null fragment searchRef stays null and run() does nothing.
         */
        public SearchTask(FragmentSearch search, String ... param) {
            if (search != null)
                this.searchRef = new WeakReference<>(search);
            this.params = param;
        }

        /**
         * Returns the new, de-duplicated items of one page and updates the fragment's iPageCount
         * as a side effect. Any exception ends parsing and returns whatever was collected before
         * it, or null if nothing was collected.
         */
        private List<MangaInfo> fetchMangas(String ... param) {
            // Collects only this page's new items; the caller appends them to the fragment's list.
            List<MangaInfo> arrManga_ = new ArrayList<>();
            // Try the remote index first; fall back to scraping the site below
            try {
                if (AppHelper.useHomeHost) {
                    // All params are joined with ";" and spaces are encoded, then sent with
                    // "MangaFrench" and the current page. A null or empty response falls through
                    // to scraping; any other response is returned as parsed, even when it parses
                    // to nothing.
                    String encodedParam = AppHelper.urlEncodeSpaces(AppHelper.joinStrings(";", param));
                    String data = AppHelper.fetchUrlWithTimeout(String.format(AppHelper.HOME_VIEW_URL, "MangaFrench", encodedParam, searchRef.get().iPage), 20000);
                    if (data != null && !data.isEmpty()) {
                        List<MangaInfo> parsedMangas = MangaJsonStore.parseMangaList(data);
                        // A next page is assumed to exist exactly when this page had items.
                        if (parsedMangas.size() > 0) {
                            searchRef.get().iPageCount = searchRef.get().iPage + 1;
                        } else {
                            searchRef.get().iPageCount = searchRef.get().iPage;
                        }
                        return parsedMangas;
                    }
                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
            try {
                // The favorite and blocked name lists are read once per page and matched against
                // each scraped item.
                List<String> arrLocalFavorites = AppHelper.getInstance().getPrefsHelper().getStringList("FAVORITES");
                List<String> arrBlock = AppHelper.getInstance().getPrefsHelper().getStringList("BLOCK");
                // Template "9" hands parsing to ChapterFetcher with the fragment's list.
                // iPageCount is first set to 100 so paging continues until an empty page lowers it
                // to iPage.
                if (MangaSiteScraper.homeTemplate.equalsIgnoreCase("9")) {
                    searchRef.get().iPageCount = 100;
                    arrManga_ = ChapterFetcher.parseListingPage(param, searchRef.get().arrManga);
                    if (arrManga_.size() == 0) {
                        searchRef.get().iPageCount = searchRef.get().iPage;
                    }
                } else if (MangaSiteScraper.homeTemplate.equalsIgnoreCase("4")) {
                    // If the fetched page lacks any result block, the page is loaded again through
                    // getDocumentForScript, passing the class the parser needs.
                    Element doc = new HtmlSource(param[0]).getDocumentFromFetch();
                    if (doc.getElementsByAttributeValueContaining("class", "c-tabs-item__content").size() == 0) {
                        doc = new HtmlSource(param[0]).getDocumentForScript("c-tabs-item__content");
                    }
                    
                    // The page count is the largest numeric link text in the pager and only ever
                    // raises iPageCount. Example: links "1", "2", "7" and "»" give 7; the
                    // non-numeric link is skipped.
                    Element pagerElement = doc.getElementsByClass("wp-pagenavi").first();
                    if (pagerElement != null) {
                        Elements pagination = pagerElement.getElementsByTag("a");
                        for (Element pager : pagination) {
                            String strPage = pager.text().trim();
                            if (StringUtil.isNumeric(strPage)) {
                                int wPages = Integer.parseInt(strPage);
                                if (searchRef.get().iPageCount < wPages) {
                                    searchRef.get().iPageCount = wPages;
                                }
                            }
                        }
                    }
                    Elements items = doc.getElementsByClass("c-tabs-item__content");
                    for (int i = 0; i < items.size(); i++) {
                        Element mangaItem = items.get(i);
                        
                        // Each result block becomes one MangaInfo; the author, genre and status
                        // values sit in a summary-content child of their labelled wrapper.
                        Element cover = mangaItem.getElementsByTag("img").first();
                        Element title = mangaItem.getElementsByTag("a").first();
                        Element description = mangaItem.getElementsByClass("post-content_item mg_author").first();
                        if (description != null)
                            description = description.getElementsByClass("summary-content").first();
                        Element genres = mangaItem.getElementsByClass("post-content_item mg_genres").first();
                        if (genres != null)
                            genres = genres.getElementsByClass("summary-content").first();
                        Element type = mangaItem.getElementsByClass("post-content_item mg_status").first();
                        if (type != null)
                            type = type.getElementsByClass("summary-content").first();
                        Element rating = mangaItem.getElementsByClass("score font-meta total_votes").first();
                        Element chapter = mangaItem.getElementsByClass("font-meta chapter").first();
                        
                        Element updated = mangaItem.getElementsByClass("meta-item post-on").first();
                        
                        // The name is the title attribute of the block's first link and its href
                        // is resolved against scantradRootUrl; the cover prefers data-src and
                        // falls back to src.
                        String manga = AppHelper.getElementAttr(title, "title");
                        String mangaHref = AppHelper.getElementAttr(title, "href");
                        String mangaUrl = AppHelper.resolveUrl(MangaSiteScraper.scantradRootUrl, mangaHref);
                        String coverImg = AppHelper.getElementAttr(cover, "data-src");
                        if (coverImg.isEmpty())
                            coverImg = AppHelper.getElementAttr(cover, "src");
                        String thumbCover = AppHelper.resolveUrl(MangaSiteScraper.scantradRootUrl, coverImg);
                        
                        String mangaSnippet = AppHelper.getElementText(description, "");
                        String mangaGenres = AppHelper.getElementText(genres, "");
                        String mangaYear = AppHelper.getElementText(type, "");
                        // "/5" is appended even when the rating text is empty, which leaves just
                        // "/5".
                        String mangaRating = AppHelper.getElementText(rating, "") + "/5";
                        String mangaChapter = AppHelper.getElementText(chapter, "");
                        // Keeps only the text before the first space, so "3 days ago" becomes "3".
                        String mangaUpdated = AppHelper.getElementText(updated, "").replaceAll(" .*", "");
                        
                        // Blocked titles are matched exactly against the untrimmed name.
                        if (arrBlock.contains(manga))
                            continue;
                        
                        // The adult setting is read per item; when it is off, an item is dropped
                        // if its genre text contains any entry of adultGenres as a substring.
                        boolean isAdultContentAllowed = AppHelper.getInstance().isAdultContentEnabled(AppHelper.getInstance().getCurrentActivity());
                        if (!isAdultContentAllowed) {
                            boolean containsAdultGenre = false;
                            for (String adultGenre : MangaSiteScraper.adultGenres) {
                                if (mangaGenres.contains(adultGenre)) {
                                    containsAdultGenre = true;
                                    break;
                                }
                            }
                            if (containsAdultGenre) {
                                continue;
                            }
                        }
                        
                        MangaInfo mangaInfo = new MangaInfo();
                        mangaInfo.name = manga.trim();
                        mangaInfo.link = mangaUrl;
                        mangaInfo.imgLink = thumbCover;
                        mangaInfo.author = mangaSnippet;
                        mangaInfo.genres = mangaGenres;
                        mangaInfo.status = mangaYear;
                        mangaInfo.rate = mangaRating;
                        mangaInfo.chapter = mangaChapter;
                        mangaInfo.updateDate = mangaUpdated;
                        // Favorite status is an exact match on the untrimmed name, like the block
                        // check.
                        mangaInfo.isFavorites = arrLocalFavorites.contains(manga);
                        // De-duplicates by link: an item is skipped if its link is already in the
                        // fragment's list from earlier pages or earlier in this page.
                        boolean isAdded = false;
                        for (MangaInfo manga_ : searchRef.get().arrManga) {
                            if (manga_.link.contentEquals(mangaInfo.link)) {
                                isAdded = true;
                                break;
                            }
                        }
                        if (!isAdded) {
                            for (MangaInfo manga_ : arrManga_) {
                                if (manga_.link.contentEquals(mangaInfo.link)) {
                                    isAdded = true;
                                    break;
                                }
                            }
                            if (!isAdded) {
                                arrManga_.add(mangaInfo);
                            }
                        }
                    }
                } else {
                    // Default template: the URL already carries a zero-based page offset built by
                    // the caller.
                    String strURL = param[0];
                    Element doc = new HtmlSource(strURL).getDocumentFromFetch();
                    if (doc.getElementsByAttributeValueContaining("class", "mangas_content").size() == 0) {
                        doc = new HtmlSource(strURL).getDocumentForScript("mangas_content");
                    }
                    
                    // The page count comes from the paginator's data-max_limit attribute when
                    // numeric and, as above, only raises iPageCount.
                    Element pagerElement = doc.getElementsByClass("paginator").first();
                    if (pagerElement != null) {
                        String wPages = AppHelper.getElementAttr(pagerElement, "data-max_limit");
                        if (StringUtil.isNumeric(wPages)) {
                            int wPageCnt = Integer.parseInt(wPages);
                            if (searchRef.get().iPageCount < wPageCnt) {
                                searchRef.get().iPageCount = wPageCnt;
                            }
                        }
                    }
                    
                    // Items are the "manga" class elements inside the element with id
                    // mangas_content.
                    Elements arrMangas = doc.getElementById("mangas_content").getElementsByClass("manga");
                    for (Element el : arrMangas) {
                        Element cover = el.getElementsByTag("img").first();
                        Element title = el.getElementsByTag("a").first();
                        Element chapters = el.getElementsByClass("manga_header").first();
                        Element rating = el.getElementsByAttributeValue("data-icon", "avg_rate").first();
                        Element genres = el.getElementsByClass("component-manga-categories").first();
                        Element views = el.getElementsByAttributeValue("data-stats", "views").first();
                        Element description = el.getElementsByClass("manga_synopsis").first();
                        
                        // Here the name comes from the manga_header text rather than from the
                        // link.
                        String manga = AppHelper.getElementText(chapters, "");
                        
                        String mangaHref = AppHelper.getElementAttr(title, "href");
                        String mangaUrl = AppHelper.resolveUrl(MangaSiteScraper.mainReferer, mangaHref);
                        String coverImg = AppHelper.getElementAttr(cover, "data-src");
                        if (coverImg.isEmpty())
                            coverImg = AppHelper.getElementAttr(cover, "src");
                        
                        String thumbCover = AppHelper.resolveUrl(MangaSiteScraper.mainReferer, coverImg);
                        String mangaSnippet = AppHelper.getElementText(genres, "");
                        // Despite the variable names, this is the rating with "/10" appended, and
                        // it is stored in mangaInfo.rate below.
                        String mangaGenres = AppHelper.getElementText(rating, "") + "/10";
                        // Parentheses are stripped from the views text, so "(1.2k)" becomes
                        // "1.2k".
                        String mangaYear = AppHelper.getElementText(views, "").replaceAll("\\(|\\)", "");
                        String mangaChapter = AppHelper.getElementText(description, "");
                        
                        // Same exact-name block check as the other template; this branch has no
                        // adult-genre filter.
                        if (arrBlock.contains(manga))
                            continue;
                        
                        MangaInfo mangaInfo = new MangaInfo();
                        mangaInfo.name = manga.trim();
                        mangaInfo.link = mangaUrl;
                        mangaInfo.imgLink = thumbCover;
                        mangaInfo.genres = mangaSnippet;
                        mangaInfo.rate = mangaGenres;
                        mangaInfo.views = mangaYear;
                        mangaInfo.desc = mangaChapter;
                        mangaInfo.isFavorites = arrLocalFavorites.contains(manga);
                        // Same link-based de-duplication as the other template.
                        boolean isAdded = false;
                        for (MangaInfo manga_ : searchRef.get().arrManga) {
                            if (manga_.link.contentEquals(mangaInfo.link)) {
                                isAdded = true;
                                break;
                            }
                        }
                        if (!isAdded) {
                            for (MangaInfo manga_ : arrManga_) {
                                if (manga_.link.contentEquals(mangaInfo.link)) {
                                    isAdded = true;
                                    break;
                                }
                            }
                            if (!isAdded) {
                                arrManga_.add(mangaInfo);
                            }
                        }
                    }
                }
            } catch (Throwable throwable) {
                // Items parsed before a failure are still returned; null is returned only when
                // none were collected, which makes showData step back a page.
                throwable.printStackTrace();
                if (arrManga_.isEmpty()) {
                    return null;
                }
            }
            return arrManga_;
        }

        @Override
        public void run() {
            // fetchMangas catches its own failures, so this catch covers the rest of the task.
            // Results are posted only if the fragment is still reachable and mActivity is set.
            try {
                if (searchRef != null) {
                    FragmentSearch search = searchRef.get();
                    List arrManga = fetchMangas(params);
                    if (search != null && mActivity != null) {
                        mActivity.runOnUiThread(() -> showResults(search, arrManga));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static FragmentSearch newInstance() {
        return new FragmentSearch();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Each new view starts from page 1 with a fresh list and adapter, so earlier results are
        // not carried over.
        View view = inflater.inflate(R.layout.activity_search, container, false);
        iPage = 1;
        iPageCount = 1;
        loadingMore = true;
        mActivity = getActivity();
        if(mActivity==null){
            mActivity = AppHelper.getInstance().getCurrentActivity();
        }
        mangaListView = view.findViewById(R.id.lstDetail);
        arrManga = new ArrayList<>();
        ToolTipRelativeLayout toolTipRelativeLayout = view.findViewById(R.id.activity_main_tooltipRelativeLayout);
        mangaAdapter = new MangaAdap(mActivity, arrManga, -1, toolTipRelativeLayout);
        // Fires on scroll state changes; when the list cannot scroll further down, no request is
        // pending and iPageCount > iPage, it moves to the next page and submits a task.
        mangaListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView view, int scrollState) {
                if (!view.canScrollVertically(1) && !loadingMore && iPageCount > iPage) {
                    loadingMore = true;
                    iPage++;

                    // Sort preferences live in the "MangaFrenchInfo" shared preferences.
                    SharedPreferences mSharedPrefs = mActivity.getSharedPreferences("MangaFrenchInfo", Context.MODE_PRIVATE);
                    if(MangaSiteScraper.homeTemplate.equalsIgnoreCase("9")){
                        // The title is URL-encoded, so "one piece" becomes "one%20piece". The page
                        // number goes to the task as a separate parameter, not into the URL.
                        String query = AppHelper.urlEncodeSpaces(AppHelper.lastTitle);
                        // The URL ends in "&page=" and the page number travels as the task's
                        // second parameter.
                        strURL = MangaSiteScraper.ninemangaKeywordSearchUrl + query + "&page=";
                        searchExecutor.execute(new FragmentSearch.SearchTask(FragmentSearch.this, strURL, String.valueOf(iPage)));
                    }else if (MangaSiteScraper.homeTemplate.equalsIgnoreCase("4")) {
                        // Template "4" reuses the mSortOrder validated in onCreateView and puts
                        // iPage straight into the format.
                        strURL = String.format(Locale.getDefault(), MangaSiteScraper.scantradSearchFormat, iPage, AppHelper.escapeUrlChars(AppHelper.lastTitle), AppHelper.lastMangaId, AppHelper.urlEncodeSpaces(AppHelper.lastAuthor), AppHelper.lastChapterId, mSortOrder);
                        searchExecutor.execute(new FragmentSearch.SearchTask(FragmentSearch.this, strURL));
                    } else {
                        // The default template re-reads the sort preference for every page and
                        // passes iPage - 1 as the offset, so page 2 is sent as 1.
                        mSortOrder = mSharedPrefs.getString("MANGA_SORT", MangaSiteScraper.sortOrders[3]);
                        strURL = String.format(Locale.getDefault(), MangaSiteScraper.bentomangaListFormat, mSortOrder, iPage - 1);
                        // Each optional filter is appended only when non-blank: the title with URL
                        // characters escaped, the category and status with spaces encoded.
                        if (!AppHelper.isBlank(AppHelper.lastTitle)) {
                            strURL += MangaSiteScraper.searchParam + AppHelper.escapeUrlChars(AppHelper.lastTitle);
                        }
                        if (!AppHelper.isBlank(AppHelper.lastMangaId)) {
                            strURL += MangaSiteScraper.categoriesParam + AppHelper.urlEncodeSpaces(AppHelper.lastMangaId);
                        }
                        if (!AppHelper.isBlank(AppHelper.lastChapterId)) {
                            strURL += MangaSiteScraper.statusParam + AppHelper.urlEncodeSpaces(AppHelper.lastChapterId);
                        }
                        searchExecutor.execute(new FragmentSearch.SearchTask(FragmentSearch.this, strURL));
                    }
                }
            }
        });
        mangaListView.setAdapter(mangaAdapter);
        // Items are laid out vertically with a shadow decorator and a 2-unit spacing decorator.
        mangaListView.setLayoutManager(new LinearLayoutManager(getContext()));
        mangaListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 0));
        mangaListView.addItemDecoration(new VerticalSpaceItemDecorator(2));

        // The first request mirrors the scroll branches with iPage = 1 and loadingMore already
        // set.
        SharedPreferences mSharedPrefs = mActivity.getSharedPreferences("MangaFrenchInfo", Context.MODE_PRIVATE);
        if(MangaSiteScraper.homeTemplate.equalsIgnoreCase("9")){
            String query = AppHelper.urlEncodeSpaces(AppHelper.lastTitle);
            strURL = MangaSiteScraper.ninemangaKeywordSearchUrl + query + "&page=";
            searchExecutor.execute(new FragmentSearch.SearchTask(FragmentSearch.this, strURL, String.valueOf(iPage)));
        }else if (MangaSiteScraper.homeTemplate.equalsIgnoreCase("4")) {
            // A stored sort value not found in scantradSortOrders (ignoring case) is replaced by
            // entry 3 and written back to preferences.
            mSortOrder = mSharedPrefs.getString("MANGA_SORT", MangaSiteScraper.scantradSortOrders[3]);
            if (!AppHelper.arrayContainsIgnoreCase(MangaSiteScraper.scantradSortOrders, mSortOrder)) {
                mSortOrder = MangaSiteScraper.scantradSortOrders[3];
                mSharedPrefs.edit().putString("MANGA_SORT", MangaSiteScraper.scantradSortOrders[3]).apply();
            }
            strURL = String.format(Locale.getDefault(), MangaSiteScraper.scantradSearchFormat, iPage, AppHelper.escapeUrlChars(AppHelper.lastTitle), AppHelper.lastMangaId, AppHelper.urlEncodeSpaces(AppHelper.lastAuthor), AppHelper.lastChapterId, mSortOrder);
            searchExecutor.execute(new FragmentSearch.SearchTask(FragmentSearch.this, strURL));
        } else {
            mSortOrder = mSharedPrefs.getString("MANGA_SORT", MangaSiteScraper.sortOrders[3]);
            // Offset 0 for the first page, since iPage is 1 here.
            strURL = String.format(Locale.getDefault(), MangaSiteScraper.bentomangaListFormat, mSortOrder, iPage - 1);
            if (!AppHelper.isBlank(AppHelper.lastTitle)) {
                strURL += MangaSiteScraper.searchParam + AppHelper.escapeUrlChars(AppHelper.lastTitle);
            }
            if (!AppHelper.isBlank(AppHelper.lastMangaId)) {
                strURL += MangaSiteScraper.categoriesParam + AppHelper.urlEncodeSpaces(AppHelper.lastMangaId);
            }
            if (!AppHelper.isBlank(AppHelper.lastChapterId)) {
                strURL += MangaSiteScraper.statusParam + AppHelper.urlEncodeSpaces(AppHelper.lastChapterId);
            }
            searchExecutor.execute(new FragmentSearch.SearchTask(FragmentSearch.this, strURL));
        }
        return view;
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
