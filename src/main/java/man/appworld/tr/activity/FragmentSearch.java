/*
 * Lists manga whose titles match the last search, loading them page by page on one background
 * thread and appending them to a RecyclerView. onCreateView builds the search URL from the title
 * and a stored sort choice, then queues the first SearchTask. Scrolling to the bottom queues the
 * next page, but only when no other request is pending. When AppHelper.useHomeHost is set, each
 * task first asks the home host and parses its reply with MangaJsonStore. Otherwise, or if that
 * fails or returns nothing, it scrapes the site's HTML, drops blocked titles and already listed
 * links, and passes the result to showData on the UI thread.
 */
package man.appworld.tr.activity;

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
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import man.appworld.AppHelper;
import man.appworld.HtmlSource;
import man.appworld.ShadowVerticalSpaceItemDecorator;
import man.appworld.VerticalSpaceItemDecorator;
import man.appworld.module.MangaInfo;
import man.appworld.R;
import man.appworld.tr.adapter.MangaAdap;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import app.core.MangaSource;
import app.core.MangaJsonStore;

import org.jsoup.internal.StringUtil;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class FragmentSearch extends Fragment {
    private Activity mActivity;
    /**
     * This is the highest page known to exist. The scroll listener asks for more only while it
     * exceeds iPage, and fetchManga raises or fixes it from each reply.
     */
    private int iPageCount = 1;
    private int iPage = 1;
    private ArrayList<MangaInfo> arrManga;
    private String strURL = "";
    private RecyclerView mangaListView;
    private MangaAdap mangaAdapter;
    /**
     * True while a page request is queued or running. It is set before the first request and
     * cleared in showData, so bottom-of-list scroll events during a fetch do not queue the same
     * page twice.
     */
    private boolean loadingMore;
    /**
     * With a single thread, pages are fetched one at a time in the order they were requested.
     */
    private Executor searchExecutor = Executors.newSingleThreadExecutor();

    public FragmentSearch() {
        // Required empty public constructor
    }

    /**
     * A null result means the fetch failed, and an empty list means there are no more pages. Only
     * a non-empty list is appended.
     */
    private void showData(final List<MangaInfo> result) {
        mangaAdapter.isLoading = false;
        loadingMore = false;
        if (result == null) {
            // A page that could not be fetched is stepped back, so scrolling to the bottom asks
            // for it again.
            if (iPage > 1)
                iPage--;
            if (getContext() != null)
                Toast.makeText(getContext(), "Failed to load manga!", Toast.LENGTH_SHORT).show();
        } else if (result.isEmpty()) {
            // Setting iPageCount equal to iPage makes the scroll listener's check iPageCount >
            // iPage false, so paging stops here.
            iPageCount = iPage;
            // The toast only appears when nothing at all has been listed. An empty later page ends
            // paging quietly.
            if (getContext() != null && arrManga.size() == 0)
                Toast.makeText(getContext(), "No manga found!", Toast.LENGTH_SHORT).show();
        } else {
            arrManga.addAll(result);
        }
        mangaAdapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search, container, false);

        // These are reset each time the view is built. loadingMore starts as true so that a scroll
        // event cannot queue a page before the first request returns.
        iPage = 1;
        iPageCount = 1;
        loadingMore = true;
        mActivity = getActivity();
        if (mActivity == null) mActivity = AppHelper.getInstance().getCurrentActivity();

        mangaListView = view.findViewById(R.id.mangaList);
        arrManga = new ArrayList<>();

        ToolTipRelativeLayout toolTipRelativeLayout = view.findViewById(R.id.activity_main_tooltipRelativeLayout);
        mangaAdapter = new MangaAdap(mActivity, arrManga, -1, toolTipRelativeLayout);
        mangaListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // Load the next page once the list reaches its bottom
                if (!recyclerView.canScrollVertically(1)) {
                    // For example, with iPage 1 and iPageCount 3, this moves iPage to 2 and
                    // requests page 2. When iPage reaches 3, the check fails until fetchManga
                    // raises iPageCount.
                    if (!loadingMore && iPageCount > iPage) {
                        loadingMore = true;
                        iPage++;
                        // The base URL and the page number go in as two separate arguments.
                        // fetchManga joins them with ";" for the home host and concatenates them
                        // for the site.
                        searchExecutor.execute(new SearchTask(FragmentSearch.this, strURL, String.valueOf(iPage)));
                    }
                }
            }
        });
        mangaListView.setAdapter(mangaAdapter);
        mangaListView.setLayoutManager(new LinearLayoutManager(getContext()));
        mangaListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 0));
        mangaListView.addItemDecoration(new VerticalSpaceItemDecorator(2));

        // MANGA_SORT fills the first placeholder of sortingUrlFormat, and the direction is always
        // DESC.
        SharedPreferences shared = mActivity.getSharedPreferences("MangaTurkishInfo", Context.MODE_PRIVATE);
        // The default is the last of the three sort names, as on the home list.
        final String sortType = shared.getString("MANGA_SORT", MangaSource.sortNames[2]);
        // The title is percent-encoded before it goes into the site URL format. The page number is
        // added later, in fetchManga.
        strURL = String.format(MangaSource.siteUrl, Uri.encode(AppHelper.lastTitle));
        strURL += String.format(MangaSource.sortingUrlFormat, sortType, "DESC");

        searchExecutor.execute(new SearchTask(this, strURL, String.valueOf(iPage)));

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

    @Override
    public void onDestroy() {
        ((ExecutorService) searchExecutor).shutdown();
        super.onDestroy();
    }

    private class SearchTask implements Runnable {
        private WeakReference<FragmentSearch> fragmentRef;
        private String[] urls;

        SearchTask(FragmentSearch searchFragment, String... _urls) {
            // If the fragment is null, fragmentRef stays null, and run then does nothing.
            if (searchFragment != null) fragmentRef = new WeakReference<>(searchFragment);
            urls = _urls;
        }

        private List<MangaInfo> fetchManga(String... urlInfo) {
            try {
                if (AppHelper.useHomeHost) {
                    String param = AppHelper.urlEncodeSpaces(AppHelper.joinStrings(";", urlInfo));
                    // The host URL is built from the fixed source name, the joined arguments with
                    // their spaces encoded, and the fragment's current iPage.
                    String url = String.format(AppHelper.HOME_VIEW_URL, "MangaTurkish", param, fragmentRef.get().iPage);
                    String html = AppHelper.fetchUrlWithTimeout(url, 20000);
                    // A null or empty reply falls through to scraping the site's HTML below.
                    if (html != null && !html.isEmpty()) {
                        List<MangaInfo> list = MangaJsonStore.parseMangaList(html);
                        // This reply has no page list, so a non-empty page assumes one more page
                        // exists, and an empty page ends paging.
                        if (list.size() > 0)
                            fragmentRef.get().iPageCount = fragmentRef.get().iPage + 1;
                        else
                            fragmentRef.get().iPageCount = fragmentRef.get().iPage;
                        return list;
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            List<MangaInfo> list = new ArrayList<>();
            List<String> arrFav = AppHelper.getInstance().getPrefsHelper().getStringList("FAVORITES");
            List<String> arrBlock = AppHelper.getInstance().getPrefsHelper().getStringList("BLOCK");
            Document document = null;
            try {
                // urlInfo[0] is the search URL and urlInfo[1] is the page number as text.
                String url = urlInfo[0] + urlInfo[1];
                document = new HtmlSource(url).getDocumentFromFetch();
                Element contentElem = document.body().getElementById("sct_content");
                if (contentElem != null) {
                    Element pgg = contentElem.getElementsByClass("pgg").first();
                    if (pgg != null) {
                        // Each numeric pager item can only raise iPageCount. For example, items
                        // "1", "2" and "5" leave it at 5.
                        for (Element li_elem : pgg.getElementsByTag("li")) {
                            String li_str = li_elem.text();
                            if (StringUtil.isNumeric(li_str)) {
                                int pageNumber = Integer.parseInt(li_str);
                                if (fragmentRef.get().iPageCount < pageNumber)
                                    fragmentRef.get().iPageCount = pageNumber;
                            }
                        }
                    }
                } else if (fragmentRef.get().iPageCount == 1)
                    fragmentRef.get().iPageCount++;
                Elements elements = document.getElementsByClass("nde");
                for (Element element : elements) {
                    Element img = element.getElementsByTag("img").first();
                    Element a = element.getElementsByTag("a").last();
                    Element vws = element.getElementsByClass("vws").first();
                    // An entry without a link is skipped; one without a cover keeps a blank one.
                    if (a == null)
                        continue;
                    String strName = a.text();
                    String strLink = a.attr("href");
                    String imageLink = img == null ? "" : img.attr("src");

                    // Names in the BLOCK list are matched exactly and left out.
                    if (arrBlock.contains(strName))
                        continue;
                    MangaInfo mMangaInfo = new MangaInfo();
                    mMangaInfo.name = strName;
                    mMangaInfo.link = strLink;
                    mMangaInfo.imgLink = imageLink;
                    // The greedy pattern removes everything up to the last " - " in the alt text,
                    // so "Name - A - Action" becomes "Action".
                    mMangaInfo.genres = img == null ? "" : img.attr("alt").replaceAll(".* - ", "");
                    // Only digits are kept, so "1.234 views" becomes 1234 and is shown as "1,234
                    // views". An entry with no digits is kept with an empty view count.
                    String strViews = vws.text().replaceAll("[^\\d]", "");
                    mMangaInfo.views = strViews.isEmpty() ? "" : new DecimalFormat("#,###,###").format(Long.valueOf(strViews)) + " views";
                    mMangaInfo.desc = "";
                    mMangaInfo.isFavorites = arrFav.contains(strName);
                    boolean duplicate = false;
                    // Duplicates are found by comparing links without regard to case, first
                    // against entries already shown and then against this page's own list.
                    for (MangaInfo mangaItem : fragmentRef.get().arrManga) {
                        if (mangaItem.link.equalsIgnoreCase(mMangaInfo.link)) {
                            duplicate = true;
                            break;
                        }
                    }
                    if (!duplicate)
                        for (MangaInfo mangaItem : list) {
                            if (mangaItem.link.equalsIgnoreCase(mMangaInfo.link)) {
                                duplicate = true;
                                break;
                            }
                        }
                    if (!duplicate)
                        list.add(mMangaInfo);
                }
            } catch (Throwable e) {
                e.printStackTrace();
                // Nothing fetched: null tells showData the page failed, not that results ended.
                if (document == null)
                    return null;
            }
            return list;
        }

        private static void updateUi(FragmentSearch searchFragment, List<MangaInfo> result) {
            // update UI
            searchFragment.showData(result);
        }

        @Override
        public void run() {
            try {
                if (fragmentRef != null) {
                    // This strong reference keeps the fragment reachable while the fetch runs, so
                    // the result can still be delivered.
                    FragmentSearch fragment = fragmentRef.get();
                    List<MangaInfo> result = fetchManga(urls);
                    if (fragment != null)
                        if (mActivity != null) {
                            // mActivity belongs to the enclosing fragment instance. The update is
                            // posted to the UI thread because showData changes the adapter and
                            // shows toasts.
                            mActivity.runOnUiThread(() -> updateUi(fragment, result));
                        }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
