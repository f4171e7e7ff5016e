/*
 * Shows a paged manga listing fetched from the source site and appends the next page as the user
 * scrolls to the bottom. onCreateView validates the saved sort option, formats the page-1 URL and
 * queues a HomeLoader. The scroll listener queues the next page only when the list is at the
 * bottom, no load is running and iPage is below iPageCount. HomeLoader sets loadingMore on the UI
 * thread, then fetchPage tries the JSON endpoint when useHomeHost is set and otherwise parses the
 * HTML page, raising iPageCount as it goes. showData then appends the new items. iPage,
 * iPageCount, loadingMore and arrManga are shared between the UI thread and the loader thread.
 */
package man.appworld.id.activity;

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
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.core.MangaIndoSource;
import app.core.MangaJsonStore;
import man.appworld.AppHelper;
import man.appworld.HtmlSource;
import man.appworld.ShadowVerticalSpaceItemDecorator;
import man.appworld.VerticalSpaceItemDecorator;
import man.appworld.id.adapter.MangaAdap;
import man.appworld.module.MangaInfo;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import org.jsoup.internal.StringUtil;
import org.jsoup.nodes.Element;

public class FragmentHome extends Fragment {
    /**
     * Falls back to AppHelper's current activity when getActivity() is null. HomeLoader uses it to
     * post results and to recreate the activity.
     */
    private Activity mActivity;
    private RecyclerView mangaListView;
    private MangaAdap mangaAdapter;
    private ArrayList<MangaInfo> arrManga;

    private Executor mainExecutor = Executors.newSingleThreadExecutor();
    /**
     * Page numbers are 1-based. iPageCount is the highest page known to exist and only grows
     * during one parse.
     */
    private int iPage = 1;
    private int iPageCount = 1;
    /**
     * While true, the scroll listener will not queue another page. It is set before each load and
     * cleared in showData.
     */
    private boolean loadingMore;

    /**
     * Holds the last URL formatted; HomeLoader receives its own copy in the array.
     */
    private String strURL = "";
    /**
     * The listing URL whose empty page last cleared the cookies and recreated the activity, until a
     * page with items clears it, so the same empty page does not do it again.
     */
    private static String cookiesClearedFor = "";

    /**
     * Turns off the adapter's loading state on the last known page or when a page brings 8 or
     * fewer items. For example, page 2 of 5 with 20 items keeps it on, but 6 items turn it off.
     * loadingMore is cleared even for an empty page, so a later scroll can try again.
     */
    private void showData(List<MangaInfo> tmpManga) {
        if (iPage >= iPageCount || tmpManga.size() <= 8) {
            mangaAdapter.isLoading = false;
        }
        loadingMore = false;
        if (!tmpManga.isEmpty()) {
            arrManga.addAll(tmpManga);
        }
        mangaAdapter.notifyDataSetChanged();
    }

    public static FragmentHome newInstance() {
        return new FragmentHome();
    }

    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Reports section 1 only when lastChapterId, lastMangaId and lastPageUrl are all blank.
        if (AppHelper.isBlank(AppHelper.lastChapterId) && AppHelper.isBlank(AppHelper.lastMangaId) && AppHelper.isBlank(AppHelper.lastPageUrl)) {
            ((Main) activity).onSectionAttached(1);
        }
    }

    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle bundle) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        // Paging restarts at 1 for each new view. loadingMore starts true so scrolling cannot
        // queue page 2 before page 1 arrives.
        this.iPage = 1;
        this.iPageCount = 1;
        this.loadingMore = true;
        this.mActivity = getActivity();
        // Fall back to the current activity when getActivity() returns null.
        if (mActivity == null) {
            mActivity = AppHelper.getInstance().getCurrentActivity();
        }

        mangaListView = view.findViewById(R.id.mangaList);
        arrManga = new ArrayList<>();

        ToolTipRelativeLayout mTooltipFrameLayout = view.findViewById(R.id.activity_main_tooltipRelativeLayout);
        this.mangaAdapter = new MangaAdap(mActivity, arrManga, -1, mTooltipFrameLayout);

        mangaListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int i) {
                // canScrollVertically(1) being false means the list is at its bottom. With iPage 1
                // and iPageCount 3, this queues page 2.
                if (!recyclerView.canScrollVertically(1) && !FragmentHome.this.loadingMore && iPageCount > iPage) {
                    loadingMore = true;
                    iPage++;

                    // Reads MANGA_SORT without checking it, relying on onCreateView having already
                    // stored a valid value.
                    SharedPreferences prefs = getActivity().getSharedPreferences("MangaIndoInfo", Context.MODE_PRIVATE);
                    String sortBy = prefs.getString("MANGA_SORT", MangaIndoSource.sortOptions[1]);
                    // The arguments fill searchUrlFormat in order: page, an empty string,
                    // lastChapterId, lastPageUrl, lastMangaId and sort.
                    strURL = String.format(Locale.ENGLISH, MangaIndoSource.searchUrlFormat, iPage, "", AppHelper.lastChapterId, AppHelper.lastPageUrl, AppHelper.lastMangaId, sortBy);

                    mainExecutor.execute(new FragmentHome.HomeLoader(FragmentHome.this, new String[]{strURL}));
                }
            }
        });

        mangaListView.setAdapter(mangaAdapter);
        mangaListView.setLayoutManager(new LinearLayoutManager(getContext()));
        mangaListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 0));
        mangaListView.addItemDecoration(new VerticalSpaceItemDecorator(2));

        // read the saved sort option, resetting it to the default when unknown
        SharedPreferences prefs = getActivity().getSharedPreferences("MangaIndoInfo", Context.MODE_PRIVATE);
        String defSortOpt = MangaIndoSource.sortOptions[1];
        String sortBy = prefs.getString("MANGA_SORT", defSortOpt);
        // The check ignores case. An unknown saved value is replaced by the default and written
        // back, so later reads see a valid option.
        boolean hasValue = AppHelper.arrayContainsIgnoreCase(MangaIndoSource.sortOptions, sortBy);
        if(!hasValue) {
            sortBy = defSortOpt;
            prefs.edit().putString("MANGA_SORT", defSortOpt).apply();
        }

        strURL = String.format(Locale.ENGLISH, MangaIndoSource.searchUrlFormat,iPage, "", AppHelper.lastChapterId, AppHelper.lastPageUrl, AppHelper.lastMangaId, sortBy);
        // Queues page 1; the scroll listener queues every later page.
        mainExecutor.execute(new FragmentHome.HomeLoader(this, new String[]{strURL}));

        return view;
    }

    public void onDestroy() {
        super.onDestroy();
        ((ExecutorService) mainExecutor).shutdown();
    }

    public void onDestroyView() {
        super.onDestroyView();
    }

    public void onResume() {
        super.onResume();
    }

    /**
     * Holds the fragment weakly, so a slow fetch does not keep a destroyed fragment in memory.
     */
    private class HomeLoader implements Runnable {
        private WeakReference<FragmentHome> fragmentRef;
        private String[] urls;

        public HomeLoader(FragmentHome fragmentHome, String... strArr) {
            if (fragmentHome != null) {
                this.fragmentRef = new WeakReference(fragmentHome);
            }
            this.urls = strArr;
        }

        @Override
        public void run() {
            try {
                if (fragmentRef != null) {

                    final FragmentHome fragment = fragmentRef.get();
                    if (fragment != null) {
                        // Sets loadingMore on the UI thread before the network fetch starts. The
                        // result is later posted through mActivity instead.
                        fragment.getActivity().runOnUiThread(() -> markLoading(fragment));
                    }

                    final List<MangaInfo> list = fetchPage(this.urls);
                    // The result is dropped if the fragment was collected before the load began or
                    // if no activity was found.
                    if (fragment != null && mActivity != null) {
                        mActivity.runOnUiThread(() -> showOnUi(fragment, list));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Restarts the activity after cookies are cleared, so the listing is requested again.
         */
        private void recreateActivity() {
            fragmentRef.get().mActivity.recreate();
        }

        /**
         * When useHomeHost is set, the JSON endpoint is tried first. A null or empty response,
         * or any exception, falls through to parsing the HTML page.
         */
        private List<MangaInfo> fetchPage(String... strArr) {
            try {
                if(AppHelper.useHomeHost) {
                    // All URLs are joined with ";" and their spaces encoded, then placed into
                    // HOME_VIEW_URL together with "MangaIndo" and the current page. 20000 is
                    // passed as the timeout.
                    String url = AppHelper.joinStrings(";", strArr);
                    url = AppHelper.urlEncodeSpaces(url);
                    String json = AppHelper.fetchUrlWithTimeout(String.format(AppHelper.HOME_VIEW_URL, "MangaIndo", url, fragmentRef.get().iPage), 20000);

                    if (json != null && !json.isEmpty()) {
                        List<MangaInfo> list = MangaJsonStore.parseMangaList(json);
                        // The JSON reply carries no page count. A non-empty page sets iPageCount
                        // to iPage+1 so one more scroll is allowed, and an empty one sets it equal
                        // to iPage, which stops paging. Page 3 with items gives 4.
                        if(list.size() > 0)
                            fragmentRef.get().iPageCount = fragmentRef.get().iPage+1;
                        else
                            fragmentRef.get().iPageCount = fragmentRef.get().iPage;

                        return list;
                    }
                }
            } catch (Throwable throwable2) {
                throwable2.printStackTrace();
            }

            // parse the HTML page
            List<MangaInfo> list = new ArrayList();
            // Favorites and the block list are read once per fetch; they mark favorites and skip
            // blocked names.
            List<String> favorites = AppHelper.getInstance().getPrefsHelper().getStringList("FAVORITES");
            List<String> blockList = AppHelper.getInstance().getPrefsHelper().getStringList("BLOCK");

            try {
                Element doc = new HtmlSource(strArr[0]).getDocumentFromFetch();

                // When the fetched document has no list items, the page is loaded again through
                // getDocumentForScript, looking for the same class.
                if(doc.getElementsByClass("list-update_item").size() == 0)
                    doc = new HtmlSource(strArr[0]).getDocumentForScript("list-update_item");

                // If there are still no items, an empty list is returned. Cookies for the site
                // hosts are cleared and the activity is recreated, but only once for the same page,
                // so a filter that rightly finds nothing shows an empty list instead of
                // recreating it for ever.
                if(doc.getElementsByClass("list-update_item").size() == 0) {
                    if (!strArr[0].equals(cookiesClearedFor)) {
                        cookiesClearedFor = strArr[0];
                        AppHelper.clearCookiesForUrls(MangaIndoSource.hosts);
                        fragmentRef.get().mActivity.runOnUiThread(() -> recreateActivity());
                    }
                    return list;
                }
                // A page with items resets the marker, so a later empty result for any URL can
                // clear cookies again.
                cookiesClearedFor = "";

                // Raises iPageCount to the largest numeric link in the pagination block and never
                // lowers it. Links whose text is not all digits, such as "Next", are ignored.
                Element pagingLines = doc.getElementsByClass("pagination").first();
                if(pagingLines != null) {
                    for (Element p : pagingLines.getElementsByTag("a")) {

                        String textString = p.text();
                        if(StringUtil.isNumeric(textString)) {
                            int num = Integer.parseInt(textString);
                            if(fragmentRef.get().iPageCount < num)
                                fragmentRef.get().iPageCount = num;
                        }
                    }
                }

                // List
                for(Element div: doc.getElementsByClass("list-update_item")) {
                    Element title = div.getElementsByClass("title").first();
                    Element thumb = div.getElementsByTag("a").first();
                    Element cover = div.getElementsByTag("img").first();
                    Element ratingBlock = div.getElementsByClass("rating").first();
                    // The score is looked up only when a rating block exists; otherwise it stays
                    // null and gives empty text.
                    Element coverRating = ratingBlock != null ? ratingBlock.getElementsByClass("numscore").first() : null;
                    Element chapter = div.getElementsByClass("chapter").first();

                    String Name = AppHelper.getElementText(title, "");
                    String Link = AppHelper.getElementAttr(thumb, "href");
                    String srcImage = AppHelper.getElementAttr(cover, "src");
                    srcImage = AppHelper.resolveUrl(MangaIndoSource.baseUrl, srcImage);

                    String scoreText = AppHelper.getElementText(coverRating, "");
                    // The score text gets "/10" appended; a missing score leaves just "/10".
                    String rating = scoreText + "/10";

                    String chapterValue = AppHelper.getElementText(chapter, "");

                    // Items with an empty title are skipped, and so are names on the block list.
                    if(!Name.isEmpty()) {
                        if(blockList.contains(Name))
                            continue;

                        MangaInfo mangaInfo = new MangaInfo();
                        mangaInfo.name = Name;
                        mangaInfo.link = Link;
                        mangaInfo.imgLink = srcImage;
                        mangaInfo.author = "";
                        mangaInfo.rate = rating;
                        mangaInfo.chapter = chapterValue;
                        // The chapter text is stored both as chapter and as note.
                        mangaInfo.note = chapterValue;
                        mangaInfo.isFavorites = favorites.contains(Name);

                        // Duplicates are matched by link, first against rows already shown and
                        // then against this page. Only the first occurrence is kept.
                        boolean found = false;
                        for (MangaInfo manga : fragmentRef.get().arrManga) {
                            if (manga.link.contentEquals(mangaInfo.link)) {
                                found = true;
                                break;
                            }
                        }

                        if (!found) {
                            for (MangaInfo manga : list) {
                                if (manga.link.contentEquals(mangaInfo.link)) {
                                    found = true;
                                    break;
                                }
                            }

                            if (!found)
                                list.add(mangaInfo);
                        }
                    }
                }
            } catch (Throwable throwable3) {
                // A parse failure returns whatever items were collected before it.
                throwable3.printStackTrace();
            }
            return list;
        }

        /**
         * Posted to the UI thread before the fetch so the scroll listener sees the load in
         * progress.
         */
        private static void markLoading(FragmentHome fragmentHome) {
            fragmentHome.loadingMore = true;
        }

        /**
         * Posted to the UI thread because showData changes arrManga and the adapter.
         */
        private static void showOnUi(FragmentHome fragmentHome, List list) {
            fragmentHome.showData(list);
        }
    }
}
