/*
 * Shows a paged list of manga and loads each page on one background thread. onCreateView resets
 * the paging state, builds the adapter over arrManga, picks the first query from the stored sort
 * setting and AppHelper.lastMangaId, and submits a MangaLoader for page 1. The loader sets
 * loadingMore on the UI thread and fetches entries. It tries the home-host JSON endpoint first,
 * then either ChapterFetcher or an HTML scrape of the listing page, and adjusts iPageCount along
 * the way. showData then appends the entries on the UI thread. The scroll listener asks for the
 * next page only when the list is at its bottom, no load is running and iPageCount exceeds iPage.
 */
package man.appworld.en.activity;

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
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import man.appworld.AppHelper;
import man.appworld.HtmlSource;
import man.appworld.R;
import man.appworld.ShadowVerticalSpaceItemDecorator;
import man.appworld.VerticalSpaceItemDecorator;
import man.appworld.en.adapter.MangaAdap;
import man.appworld.module.MangaInfo;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import app.core.MangaJsonStore;
import app.core.MangaEnglishSource;
import app.core.ChapterFetcher;

import org.jsoup.internal.StringUtil;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class FragmentHome extends Fragment {

    private RecyclerView mangaListView;
    private ArrayList<MangaInfo> arrManga;
    private MangaAdap mangaAdapter;
    private Activity mActivity;
    private String strURL;
    /**
     * iPage is the last page requested and iPageCount the highest page known to exist; paging
     * continues while iPageCount > iPage.
     */
    private int iPageCount = 1, iPage = 1;
    /**
     * Set while a load is pending so the scroll listener cannot queue a second one.
     */
    private boolean loadingMore;
    /**
     * A single-thread executor, so loads run one at a time in the order they were submitted.
     */
    private Executor mainExecutor;


    public FragmentHome() {
        strURL = "";
        // One executor per instance; onDestroy shuts it down.
        mainExecutor = Executors.newSingleThreadExecutor();
    }

    /**
     * Runs on the UI thread after each load, and clears loadingMore in both branches. The
     * adapter's isLoading stays set only when more pages are expected and this page had more than
     * 8 entries. Example: iPage 2, iPageCount 3 and 20 entries keep it set, while 5 entries clear
     * it.
     */
    private void showData(List<MangaInfo> listManga) {
        if (iPage < iPageCount && listManga.size() > 8)
            loadingMore = false;

        else{

            mangaAdapter.isLoading = false;
            loadingMore = false;
        }

        if (!listManga.isEmpty())
            arrManga.addAll(listManga);
        mangaAdapter.notifyDataSetChanged();
    }

    /**
     * Holds the fragment weakly. urls is [query, page number], and the loader passes it to both
     * fetch paths.
     */
    private class MangaLoader implements Runnable
    {
        private WeakReference<FragmentHome> homeRef;
	    private String[] urls;

	    public MangaLoader(FragmentHome home, String... param1)
	    {
	        if(null != home)
	            homeRef = new WeakReference<FragmentHome>(home);
		    urls = param1;
	    }

	    /**
	     * Returns only new entries. It writes iPageCount on the fragment from the worker thread,
	     * before showData reads it.
	     */
	    private List<MangaInfo> fetchList(String... param1)
	    {
	        List<MangaInfo> arList = new ArrayList<>();
	        /*----------------------------------------- Loading from the reader overlay URL  -----------------------------------------*/
	        try
	        {
	            // The home-host path joins the parameters with ";" and encodes spaces, and
	            // requests the page with a timeout value of 20000. Any non-empty response is
	            // returned, even one that parses to an empty list, and then the fallback below is
	            // skipped.
	            if(AppHelper.useHomeHost)
	            {
	            	String param = AppHelper.joinStrings(";", param1);
		            param = AppHelper.urlEncodeSpaces(param);
	                String strJSON =
			                AppHelper.fetchUrlWithTimeout(String.format(AppHelper.HOME_VIEW_URL, "MangaOnline", param, homeRef.get().iPage), 20000);

	                if(strJSON != null && !strJSON.isEmpty())
	                { List<MangaInfo> jsonList = MangaJsonStore.parseMangaList(strJSON);
		                // Results raise iPageCount one past the current page so scrolling can
		                // request the next one. For example, page 3 with results gives 4. No
		                // results pin it to iPage, which stops paging.
		                if(jsonList.size() > 0) { homeRef.get().iPageCount = homeRef.get().iPage + 1; /* Increase the page count artificially since there are results */ }
		                else { homeRef.get().iPageCount = homeRef.get().iPage; }
	                    // Reader overlay update is complete
	                    return(jsonList);
	                }
	            }
	        }
	        catch(Throwable th)
	        {
	            // A failure here falls through to the fallback paths below.
	            th.printStackTrace();
	        }
	        /*-----------------------------------------------------------------------------------------------------------------------*/

	        /* If we are here, the above reader overlay refresh is not configured, failed or returned nothing. */
	        try
	        {   // Mangadex source
				if(MangaEnglishSource.mangadexMode) {
					// 100 acts as a ceiling for mangadex paging; an empty page lowers it to the
					// current page.
					homeRef.get().iPageCount = 100;
					arList = ChapterFetcher.parseListingPage(param1, homeRef.get().arrManga);
					if(arList.size()==0)
					{
						homeRef.get().iPageCount = homeRef.get().iPage;
					}
				} else
				{   // Otherwise parse the category listing webpage
					List<String> store = AppHelper.getInstance().getPrefsHelper().getStringList("FAVORITES");
					List<String> blockList = AppHelper.getInstance().getPrefsHelper().getStringList("BLOCK");
					String strURL = param1[0];
					// A non-numeric page throws; the outer catch then returns the empty list.
					int page = Integer.valueOf(param1[1]);
					if (page > 1)
					{
						// Pages after the first insert "<page>.html" before the query string.
						// Example: ".../list/?s=x" for page 2 becomes ".../list/2.html?s=x", and
						// ".../list/" becomes ".../list/2.html". A "?" at index 0 is treated as
						// absent.
						if (strURL.indexOf("?") > 0)
							strURL = strURL.substring(0, strURL.indexOf("?")) + param1[1] + ".html" + strURL.substring(strURL.indexOf("?"));
						else
							strURL = param1[0] + param1[1] + ".html";
					}
					Document doc = new HtmlSource(strURL).getDocumentFromFetch();
					Element pager = doc.body().getElementsByClass("pager-list").first();
					// iPageCount rises to the largest numeric link text in the pager and is never
					// lowered here.
					if (pager != null)
					{
						Elements totalpages = pager.getElementsByTag("a");
						Iterator<Element> itr = totalpages.iterator();
						while (itr.hasNext())
						{
							Element pager_element = itr.next();
							String page_no = pager_element.text();
							if (StringUtil.isNumeric(page_no))
							{
								int current_page_no = Integer.parseInt(page_no);
								if (homeRef.get().iPageCount < current_page_no)
								{
									homeRef.get().iPageCount = current_page_no;
								}
							}
						}
					}
					// Select the div tags from the category list
					Elements div_tags = doc.getElementsByClass("line-list").first().getElementsByTag("ul").first().children();
					// If there is no line-list or ul, the throw reaches the outer catch and the
					// page yields nothing.
					for (Element current : div_tags)
					{
						try
						{
						Elements imgs = current.getElementsByTag("img");
						Elements titles = current.getElementsByAttributeValueContaining("class", "-title");
						Elements desc = current.getElementsByClass("item-score");
						Elements sublink = current.getElementsByAttributeValueContaining("class", "-subtitle");
						// Entries without a title are skipped. A missing score, subtitle link or
						// image throws instead, which skips only that entry.
						if (titles.first() == null)
						{
							continue;
						}
						Element links = titles.first().getElementsByTag("a").first();

						String name, link, desc_str, sub_str, sublinks, imglink;
						name = links.text();
						link = links.attr("href");
						link = AppHelper.resolveUrl(MangaEnglishSource.SITE_URL, link);
						// The score gets a "/5" suffix, so "4.5" becomes "4.5/5".
						desc_str = desc.first().text().trim() + "/5";
						sub_str = sublink.first().getElementsByTag("a").first().text();
						sublinks = sublink.first().getElementsByTag("a").first().attr("href");
						sublinks = AppHelper.resolveUrl(MangaEnglishSource.SITE_URL, sublinks);
						imglink = imgs.first().attr("src");
						imglink = AppHelper.resolveUrl(MangaEnglishSource.SITE_URL, imglink);
						// Blocked names are checked only after every field is read.
						if (blockList.contains(name))
						{
							continue;
						}

						MangaInfo manga = new MangaInfo();
						manga.name = name;
						manga.link = link;
						manga.desc = "";
						manga.rate = desc_str;
						manga.chapter = sub_str;
						manga.chapterLink = sublinks;
						manga.imgLink = imglink;

						// Favorites and blocked names both match on the displayed name, not on the
						// link.
						manga.isFavorites = store.contains(name);
						// An entry is added only if its link is in neither the shown list nor this
						// batch, so items repeated across pages appear once.
						boolean updateTheList = true;
						for (MangaInfo pojo : homeRef.get().arrManga)
						{
							if (pojo.link.contentEquals(manga.link))
							{
								updateTheList = false;
								break;
							}
						}
						if (updateTheList)
						{
							for (MangaInfo pojo : arList)
							{
								if (pojo.link.contentEquals(manga.link))
								{
									updateTheList = false;
									break;
								}
							}
							if (updateTheList)
							{
								arList.add(manga);
							}
						}
						}
						catch (Throwable th)
						{
							th.printStackTrace();
						}
					}
				}
	        }
	        catch(Throwable th)
	        {
	            // In the HTML path, entries parsed before a failure are still returned.
	            th.printStackTrace();
	        }
	        /*-----------------------------------------------------------------------------------------------------------------------*/

	        return(arList);
	    }

	    @Override
	    public void run()
	    {
	        try
	        {
	            // If the fragment has been collected, nothing is fetched or shown.
	            if(null != homeRef)
	            {
	                FragmentHome home = homeRef.get();
		            /* Set the flag to prevent duplicate load attempts */
	                if (null != home)
	                    home.getActivity().runOnUiThread(()-> { home.loadingMore = true; });
		            // fetchList runs on the executor thread, and the result is posted back to the
		            // UI thread for showData.
		            List<MangaInfo> manga_info = fetchList(urls);
		            if (null != home && null != FragmentHome.this.mActivity)
			            FragmentHome.this.mActivity.runOnUiThread(()-> { home.showData(manga_info); });
	            }
	        }
	        catch(Exception e) { e.printStackTrace(); }
	    }
    }

    /**
     * Creates the fragment with an empty query; onCreateView chooses the real one.
     */
    public static FragmentHome newInstance() {
        return new FragmentHome();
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(
                R.layout.fragment_home, container, false);

        // Initialize variables
        iPage = 1;
        // Reset on each view creation. loadingMore starts true so scrolling cannot start a load
        // before page 1 returns.
        iPageCount = 1;
        loadingMore = true;
        mActivity = getActivity();

        if (mActivity == null)
            mActivity = AppHelper.getInstance().getCurrentActivity();

        mangaListView = rootView.findViewById(R.id.mangaList);
        // A new list shared with the adapter; showData appends to it and notifies.
        arrManga = new ArrayList<MangaInfo>();
        ToolTipRelativeLayout toolTipRelativeLayout = rootView.findViewById(R.id.activity_main_tooltipRelativeLayout);
        mangaAdapter = new MangaAdap(mActivity, arrManga, -1, toolTipRelativeLayout);

        // Load-more shall be triggered only when we reach the bottom of the list
        mangaListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // canScrollVertically(1) is false once the list cannot move further down.
                if (!recyclerView.canScrollVertically(1)) {
                    if (!loadingMore && iPageCount > iPage) {
                        loadingMore = true;
                        // iPage is incremented before submission, so the loader requests the new
                        // page.
                        iPage = iPage + 1;
                        mainExecutor.execute(new MangaLoader(FragmentHome.this, strURL, String.valueOf(iPage)));
                    }
                }
            }
        });
        mangaListView.setAdapter(mangaAdapter);
        mangaListView.setLayoutManager(new LinearLayoutManager(getContext()));
        mangaListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 0));
        mangaListView.addItemDecoration(new VerticalSpaceItemDecorator(2));

        // Set sort ordering configured by the  user for the initial query
        SharedPreferences settings = mActivity.getSharedPreferences("MangaOnlineInfo", Context.MODE_PRIVATE);
        if(MangaEnglishSource.mangadexMode)
        {
            // Defaults to the first mangadex sort; a stored value not in the list is replaced and
            // saved.
            String sort = settings.getString("MANGA_SORT", MangaEnglishSource.MANGADEX_SORTS[0]);
            if (!AppHelper.arrayContainsIgnoreCase(MangaEnglishSource.MANGADEX_SORTS, sort)) {
                sort = MangaEnglishSource.MANGADEX_SORTS[0];
                settings.edit().putString("MANGA_SORT", MangaEnglishSource.MANGADEX_SORTS[0]).apply();
            }
            strURL = sort;
            // A full URL in lastMangaId replaces the sort as the query
            if(AppHelper.lastMangaId.startsWith("http"))
                strURL = AppHelper.lastMangaId;
            mainExecutor.execute(new MangaLoader(FragmentHome.this, strURL, String.valueOf(iPage)));
        }
        else
        {
            // The other source defaults to SORT_KEYS[1] and resets a stored key that is not
            // recognized.
            String sort = settings.getString("MANGA_SORT", MangaEnglishSource.SORT_KEYS[1]);
            if(!AppHelper.arrayContainsIgnoreCase(MangaEnglishSource.SORT_KEYS, sort))
            {
                sort = MangaEnglishSource.SORT_KEYS[1];
                settings.edit().putString("MANGA_SORT", MangaEnglishSource.SORT_KEYS[1]).apply(); //Bad key, reset
            }
            // The listing URL is BASE_URL, then lastMangaId, then the sort key.
            strURL = MangaEnglishSource.BASE_URL + AppHelper.lastMangaId + sort;
            mainExecutor.execute(new MangaLoader(FragmentHome.this, strURL, String.valueOf(iPage)));
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Main is told section 1 is shown only when no manga, page or chapter is pending. The cast
        // throws if the host is not Main.
        if (AppHelper.lastMangaId.isEmpty() && AppHelper.lastPageUrl.isEmpty() && AppHelper.lastChapterId.isEmpty()) {
            ((Main) activity).onSectionAttached(1);
        }
    }
}
