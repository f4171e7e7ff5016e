/*
 * Runs a manga title search and shows the results in a scrolling list. onCreateView builds the
 * list and queues a PageSearch for page 1 of the main site. Each worker posts its batch back to
 * showData on the UI thread, which appends results and tracks iPage and iPageCount. Once the last
 * known page is in, showData queues one MultiSourceSearch, which queries further sources in
 * parallel and merges them. Both workers share the fragment's single-thread executor, so they run
 * one after another, and both skip titles already held in arrManga.
 */
package man.appworld.zh.activity;

import man.appworld.R;

import android.app.Activity;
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
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import app.core.MangaChineseSource;
import app.core.MangaJsonStore;
import man.appworld.AppHelper;
import man.appworld.HtmlSource;
import man.appworld.ShadowVerticalSpaceItemDecorator;
import man.appworld.VerticalSpaceItemDecorator;
import man.appworld.module.MangaInfo;
import man.appworld.zh.adapter.MangaAdap;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.select.Elements;

public class FragmentSearch extends Fragment
{

	private MangaAdap mangaAdapter ;
	private ArrayList<MangaInfo> arrManga;
	private RecyclerView mangaListView;
	/**
	 * True while a page request is in flight. The scroll listener checks it, so reaching the
	 * bottom again does not queue the same page twice.
	 */
	private boolean loadingMore;
	/**
	 * Number of pages known to exist. Only the JSON path of PageSearch raises it, to iPage + 1
	 * after a non-empty page. The HTML path leaves it at 1, so after page 1 showData moves
	 * straight on to the multi-source search.
	 */
	private int iPageCount = 1;
	private int iPage = 1;
	private Activity mActivity;
	/**
	 * A single worker thread, so PageSearch and MultiSourceSearch run in the order they are queued
	 * and never overlap. onDestroy shuts it down.
	 */
	private Executor searchExecutor = Executors.newSingleThreadExecutor();
	/**
	 * Search URL ending in "page=". PageSearch appends the page number to it, so page 2 gives
	 * "...&page=2".
	 */
	private String strURL = "";
	
	/**
	 * Every result batch is handled here on the UI thread. type 0 comes from PageSearch and type 1
	 * from MultiSourceSearch. An empty batch means no further pages, so iPageCount is pulled down
	 * to the current page. A null batch could not be fetched: iPage steps back so the next scroll
	 * to the bottom requests it again.
	 */
	private void showData(List<MangaInfo> arrTmp, int type)
	{
		if (arrTmp == null)
		{
			// Page 1 is never decremented, so iPage stays at least 1.
			if (iPage > 1) iPage--;
		}
		else if (arrTmp.isEmpty())
		{
			iPageCount = iPage;
		}
		else
		{
			arrManga.addAll(arrTmp);
		}
		loadingMore = false;
		mangaAdapter.notifyDataSetChanged();
		// Reached once the last known page has arrived. The counters are reset so the multi-source
		// results are not treated as another page. Example: on the HTML path iPage is 1 and
		// iPageCount is 1, so 1 >= 1 and the multi-source search is queued right after the first
		// page.
		if (iPage >= iPageCount)
		{
			iPage = 1;
			iPageCount = 1;
			// searchExecutor was built by newSingleThreadExecutor, so the cast holds. The
			// isShutdown check skips queueing when the fragment was destroyed before the batch
			// arrived, since execute on a shut-down executor rejects the task.
			if (type == 0 && !((ExecutorService) searchExecutor).isShutdown())
			{
				searchExecutor.execute(new MultiSourceSearch(this));
			}
			// The multi-source search (type 1) is the last step: it ends the loading state and
			// reports when nothing at all was found.
			if(type == 1)
			{
				mangaAdapter.isLoading = false;
				mangaAdapter.notifyDataSetChanged();
				if(arrManga.size() == 0 && getContext() != null)
				{
					Toast.makeText(getContext(), "No manga found!", Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_search, container, false);
		// The counters are reset each time the view is built. loadingMore starts true so scroll
		// events during the first fetch queue nothing.
		iPage = 1;
		iPageCount = 1;
		loadingMore = true;
		mActivity = getActivity();
		// getActivity is null while the fragment is not attached. The app-wide current activity is
		// used instead, so workers can still post to the UI thread.
		if (mActivity == null)
		{
			mActivity = AppHelper.getInstance().getCurrentActivity();
		}

		mangaListView = view.findViewById(R.id.mangaList);
		arrManga = new ArrayList<>();
		ToolTipRelativeLayout toolTipRelativeLayout = view.findViewById(R.id.activity_main_tooltipRelativeLayout);
		mangaAdapter = new MangaAdap(mActivity, arrManga, -1, toolTipRelativeLayout);
		mangaListView.addOnScrollListener(new RecyclerView.OnScrollListener()
		{
			@Override
			public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState)
			{
				if (!recyclerView.canScrollVertically(1))
				{// Loading more items at bottom
					if (!loadingMore)
					{
						// More pages exist only after the JSON path has raised iPageCount. iPage
						// is incremented before the task is queued because the JSON path reads the
						// page number from this field.
						if (iPageCount > iPage)
						{
							loadingMore = true;
							iPage++;
							searchExecutor.execute(new PageSearch(FragmentSearch.this, strURL, String.valueOf(iPage)));
						}
					}
				}
			}
		});
		mangaListView.setAdapter(mangaAdapter);
		mangaListView.setLayoutManager(new LinearLayoutManager(getContext()));
		mangaListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 0));
		mangaListView.addItemDecoration(new VerticalSpaceItemDecorator(2));
		// The title has its spaces URL-encoded, and the URL ends with "page=" for PageSearch to
		// complete.
		strURL = String.format("http://en.dm5.com/search?title=%s&language=1&t=0&ft=0&time=0&by=0&page=", AppHelper.urlEncodeSpaces(AppHelper.lastTitle));
		searchExecutor.execute( new PageSearch(this, strURL, String.valueOf(iPage)));
		return view;
	}
	/**
	 * Queries every configured extra source at once and hands one merged list to showData as type
	 * 1. It is queued with no query strings; the parse methods take the title from
	 * AppHelper.lastTitle.
	 */
	private class MultiSourceSearch implements Runnable
	{
		/**
		 * A weak reference lets the fragment be collected while the search runs, and run checks it
		 * for null before posting.
		 */
		private WeakReference<FragmentSearch> searchRef;
		private String[] queries;

		public MultiSourceSearch(FragmentSearch fragment, String... query)
		{
			if (fragment != null)
			{
				searchRef = new WeakReference<>(fragment);
			}
			queries = query;
		}
		/**
		 * Returns the merged results, which may be empty. Any error while waiting or merging is
		 * printed, and whatever was merged up to that point is returned.
		 */
		private List<MangaInfo> searchAll(String... query){
			Map<String, List<MangaInfo>> buffer = new ConcurrentHashMap<>();
			// Each source runs in this private pool. With an unbounded LinkedBlockingQueue the
			// pool keeps to CORE_POOL_SIZE threads and queues the remaining tasks, because
			// ThreadPoolExecutor adds threads beyond the core size only when the queue is full.
			ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(
					AppHelper.CORE_POOL_SIZE,		// Initial pool size
					AppHelper.QUEUE_SIZE,	// Max pool size
					1,
					TimeUnit.MINUTES,
					new LinkedBlockingQueue<>() );

			List<Future<?>> futures = new ArrayList<>();
			// Each index is one source. rating[idx] names it and keys its results,
			// templateIndexes[idx] picks the parser (1 book-result, 2 list_mh, 3 tab-con), and
			// searchUrls[idx] is its URL. A source with a blank URL is skipped, and any other
			// template value queues nothing.
			for(int idx = 0; idx < MangaChineseSource.rating.length; idx++) {
				int searchType = MangaChineseSource.templateIndexes[idx];
				if((MangaChineseSource.searchUrls.length > idx) && AppHelper.isBlank(MangaChineseSource.searchUrls[idx])) {
					continue;
				}
				if(searchType == 1) {
					// The loop index is copied into an effectively final variable for the lambda.
					// It is passed as the parser's searchType argument.
					int finalIdx = idx;
					futures.add(threadPoolExecutor.submit( () -> {
						parseBookResults(finalIdx, buffer);
					}));
				} else if(searchType == 2) {
					int finalIdx = idx;
					futures.add(threadPoolExecutor.submit( () -> {
						parseListResults(finalIdx, buffer);
					}));
				} else if(searchType == 3) {
					int finalIdx = idx;
					futures.add(threadPoolExecutor.submit( () -> {
						parseTabResults(finalIdx, buffer);
					}));
				}
			}
			boolean isFinished = false;
			List<MangaInfo> searchResults = new ArrayList<>();
			try {
				for(Future<?> f : futures) {
					// get blocks until each source finishes. The parsers catch their own errors,
					// so a failing source still completes, just without a buffer entry.
					f.get();
				}

				while(!isFinished) {
					isFinished = true;
					for(Future<?> f2 : futures) {
						isFinished &= f2.isDone();
					}
					if(!isFinished) {
						Thread.sleep(500);
					}
				}
				// 按指定顺序添加到 searchResults
				for(String ratingKey : MangaChineseSource.rating) {
					// Sources are merged in rating order, not in the order they finished. A title
					// whose name matches an earlier one, ignoring case, is dropped, so the earlier
					// source wins. Example: if the first and third sources both return the same
					// title, only the first source's entry is kept.
					if(buffer.containsKey(ratingKey)) {
						for(MangaInfo mangaInfo : buffer.get(ratingKey)) {
							boolean isExist = false;
							for(MangaInfo m : searchResults) {
								if(m.name.equalsIgnoreCase(mangaInfo.name)) {
									isExist = true;
									break;
								}
							}
							if(!isExist) {
								searchResults.add(mangaInfo);
							}
						}
					}
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
			// Reached after both success and caught errors, so the pool's threads can end once
			// idle.
			threadPoolExecutor.shutdown();
			return searchResults;
		}
		/**
		 * Each parse method builds its whole list before a single put at the end. A missing root
		 * throws and drops that source entirely; an entry missing an element is skipped alone.
		 */
		private void parseBookResults(int searchType, Map<String, List<MangaInfo>> buffer) {
			try {
				List<String> arrFavorite = AppHelper.getInstance().getPrefsHelper().getStringList("FAVORITES");
				List<String> arrBlock = AppHelper.getInstance().getPrefsHelper().getStringList("BLOCK");
				// searchType holds the source index from searchAll, not a template number, and
				// selects both the rating key and the URL.
				String ratingKey = MangaChineseSource.rating[searchType];
				List<MangaInfo> tempArr = new ArrayList<>();
				// The source URL is a format string, and the space-encoded title is substituted
				// into it.
				String newSearchURL = String.format(new Locale("en"), MangaChineseSource.searchUrls[searchType], AppHelper.urlEncodeSpaces(AppHelper.lastTitle));
				Document document = new HtmlSource(newSearchURL).getDocumentFromFetch();
				Element elementRoot = document.getElementsByClass("book-result").first();
				Elements elementsItems = elementRoot.getElementsByTag("li");
				for (Element e : elementsItems) {
					try {
					Node nodeA = e.getElementsByClass("bcover").first();
					Element elementSapn = e.getElementsByClass("score-avg").first();
					Node nodeImg = e.getElementsByTag("img").first();
					Element elementStatus = e.getElementsByClass("tags status").first();
					Element elementInfo = e.getElementsByClass("book-detail").first();
					ArrayList<Element> elementsDD = elementInfo.getElementsByTag("dd");

					String name = nodeA.attr("title").trim();
					String link = nodeA.attr("href");
					String imgLink = AppHelper.resolveUrl(ratingKey, nodeImg.attr("src"));
					link = AppHelper.resolveUrl(ratingKey, link);
					String genres = "";
					String authors = "";
					String desc = "";
					// The rating is the first child of score-avg with "/10" appended, so "8.5"
					// becomes "8.5/10".
					String rate = elementSapn.child(0).text() + "/10";
					// Each dd child is a labelled line. The greedy ".*：" removes everything up to
					// the last full-width colon, so a line "作者：X" yields "X".
					for (Element elementDD: elementsDD) {
						for (Element elementP: elementDD.children()) {
							String text = elementP.text().trim();
							if (text.startsWith("类型："))
								genres = text.replaceAll(".*：", "").trim();
							if (text.startsWith("作者："))
								authors = text.replaceAll(".*：", "").trim();
							if (text.startsWith("简介："))
								desc = text.replaceAll(".*：", "").replace("[详情]", "").trim();
						}
					}
					String status = "";
					String time = "";
					String chapters = "";
					// Status, update time and latest chapter are read only when the tag holds at
					// least two spans; otherwise they stay empty.
					if(elementStatus != null && elementStatus.getElementsByTag("span").size() > 1) {
						status = elementStatus.getElementsByTag("span").first().text();
						time = elementStatus.getElementsByTag("span").get(1).text();
						chapters = elementStatus.getElementsByTag("a").first().text();
					}
					// Blocked titles are dropped after parsing, so they never reach tempArr.
					if (arrBlock.contains(name))
						continue;
					MangaInfo item = new MangaInfo();
					item.name = name;
					item.link = link;
					item.imgLink = imgLink;
					item.author = authors;
					item.genres = genres;
					item.status = status;
					item.desc = desc;
					item.rate = rate;
					item.chapter = chapters;
					item.updateDate = time;
					item.isFavorites = arrFavorite.contains(name);
					boolean isExist = false;
					// Duplicates are matched by name, ignoring case, first against titles already
					// listed in the fragment and then against this source's own list.
					for (int j = 0; j < searchRef.get().arrManga.size(); j++) {
						MangaInfo tmpItem = searchRef.get().arrManga.get(j);
						if (tmpItem.name.equalsIgnoreCase(item.name)) {
							isExist = true;
							break;
						}
					}
					if (!isExist) {
						for (MangaInfo tmpItem : tempArr) {
							if (tmpItem.name.equalsIgnoreCase(item.name)) {
								isExist = true;
								break;
							}
						}
						if (!isExist)
							tempArr.add(item);
					}
					} catch (Throwable t) {
						t.printStackTrace();
					}
				}
				buffer.put(ratingKey, tempArr);
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}

		private void parseListResults(int searchType, Map<String, List<MangaInfo>> buffer) {
			try {
				List<String> arrFavorite = AppHelper.getInstance().getPrefsHelper().getStringList("FAVORITES");
				List<String> arrBlock = AppHelper.getInstance().getPrefsHelper().getStringList("BLOCK");
				String ratingKey = MangaChineseSource.rating[searchType];
				List<MangaInfo> tempArr = new ArrayList<>();
				String newSearchURL = String.format(new Locale("en"), MangaChineseSource.searchUrls[searchType], AppHelper.urlEncodeSpaces(AppHelper.lastTitle));
				Document document = new HtmlSource(newSearchURL).getDocumentFromFetch();
				Element elementRoot = document.getElementsByClass("list_mh").first();
				// Each ul under the list_mh block is one entry. Genres come from the biaoqian tag
				// and the description from info, each with any label up to the last full-width
				// colon removed.
				Elements elementsItems = elementRoot.getElementsByTag("ul");
				for (Element e : elementsItems) {
					try {
					Node nodeA = e.getElementsByClass("title").first().getElementsByTag("a").first();
					Node nodeImg = e.getElementsByTag("img").first();
					Element elementBiaoqian = e.getElementsByClass("biaoqian").first();
					Element elementInfo = e.getElementsByClass("info").first();

					String name = nodeA.attr("title").trim();
					String link = nodeA.attr("href");
					String imgLink = AppHelper.resolveUrl(ratingKey, nodeImg.attr("src"));
					link = AppHelper.resolveUrl(ratingKey, link);
					String genres = elementBiaoqian.text().replaceAll(".*：", "").trim();
					String desc = elementInfo.text().replaceAll(".*：", "").trim();
					if (arrBlock.contains(name))
						continue;
					MangaInfo item = new MangaInfo();
					item.name = name;
					item.link = link;
					item.imgLink = imgLink;
					item.genres = genres;
					item.desc = desc;
					item.isFavorites = arrFavorite.contains(name);
					boolean isExist = false;
					for (int j = 0; j < searchRef.get().arrManga.size(); j++) {
						MangaInfo tmpItem = searchRef.get().arrManga.get(j);
						if (tmpItem.name.equalsIgnoreCase(item.name)) {
							isExist = true;
							break;
						}
					}
					if (!isExist) {
						for (MangaInfo tmpItem : tempArr) {
							if (tmpItem.name.equalsIgnoreCase(item.name)) {
								isExist = true;
								break;
							}
						}
						if (!isExist)
							tempArr.add(item);
					}
					} catch (Throwable t) {
						t.printStackTrace();
					}
				}
				buffer.put(ratingKey, tempArr);
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}

		private void parseTabResults(int searchType, Map<String, List<MangaInfo>> buffer) {
			try {
				List<String> arrFavorite = AppHelper.getInstance().getPrefsHelper().getStringList("FAVORITES");
				List<String> arrBlock = AppHelper.getInstance().getPrefsHelper().getStringList("BLOCK");
				String ratingKey = MangaChineseSource.rating[searchType];
				List<MangaInfo> tempArr = new ArrayList<>();
				// The URL is used as is, because this source takes the title as a POSTed keywords
				// form field rather than in the URL.
				String newSearchURL = MangaChineseSource.searchUrls[searchType];
				// A desktop browser User-Agent is sent. ignoreHttpErrors makes jsoup return the
				// body of an error status instead of throwing, so that body is still parsed. If it
				// lacks the expected block, the root lookup throws and the source is dropped.
				Document document = Jsoup.connect(newSearchURL)
						.header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/81.0.4044.138 Safari/537.36")
						.data("keywords", AppHelper.lastTitle)
						.ignoreHttpErrors(true)
						.post();
				Element elementRoot = document.getElementsByClass("tab-con autoHeight").first();
				Elements elementsItems = elementRoot.getElementsByTag("li");
				for (Element e : elementsItems) {
					try {
					Node nodeA = e.getElementsByTag("a").first();
					Node nodeImg = e.getElementsByTag("img").first();
					Element elementAuth = e.getElementsByClass("auth").first();
					Element elementNewPage = e.getElementsByClass("newPage").first();

					String name = nodeA.attr("title").trim();
					String link = nodeA.attr("href");
					String imgLink = AppHelper.resolveUrl(ratingKey, nodeImg.attr("src"));
					link = AppHelper.resolveUrl(ratingKey, link);
					String author = elementAuth.text().trim();
					// The latest chapter text has its "最新：" label removed.
					String chapter = elementNewPage.text().replace("最新：", "").trim();
					if (arrBlock.contains(name))
						continue;
					MangaInfo item = new MangaInfo();
					item.name = name;
					item.link = link;
					item.imgLink = imgLink;
					item.author = author;
					item.chapter = chapter;
					item.isFavorites = arrFavorite.contains(name);
					boolean isExist = false;
					for (int j = 0; j < searchRef.get().arrManga.size(); j++) {
						MangaInfo tmpItem = searchRef.get().arrManga.get(j);
						if (tmpItem.name.equalsIgnoreCase(item.name)) {
							isExist = true;
							break;
						}
					}
					if (!isExist) {
						for (MangaInfo tmpItem : tempArr) {
							if (tmpItem.name.equalsIgnoreCase(item.name)) {
								isExist = true;
								break;
							}
						}
						if (!isExist)
							tempArr.add(item);
					}
					} catch (Throwable t) {
						t.printStackTrace();
					}
				}
				buffer.put(ratingKey, tempArr);
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
		/**
		 * Runs the merge on the executor thread and posts the list to showData as type 1, unless
		 * the fragment has already been collected.
		 */
		public void run()
		{
			try {
				final List<MangaInfo> arrTmp = searchAll(queries);
				if (searchRef != null)
				{
					FragmentSearch fragmentSearch = searchRef.get();
					if (fragmentSearch != null)
					{
						// Posts through getActivity, whereas PageSearch posts through the
						// fragment's mActivity.
						fragmentSearch.getActivity().runOnUiThread(()->{
							fragmentSearch.showData(arrTmp, 1);
						});
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	/**
	 * Fetches one page of the main search: first from the JSON endpoint when useHomeHost is set,
	 * otherwise by scraping HTML.
	 */
	private class PageSearch implements Runnable
	{
		private WeakReference<FragmentSearch> searchRef;
		private String[] queries;
		public PageSearch(FragmentSearch fragment, String... query)
		{
			if (fragment != null)
			{
				searchRef = new WeakReference<>(fragment);
			}
			queries = query;
		}
		/**
		 * query holds the base URL and the page number as a string. The result is a batch, an
		 * empty list when no more results exist, or null when the HTML page could not be fetched
		 * at all.
		 */
		private List<MangaInfo> fetchPage(String... query)
		{
			try {
				// When useHomeHost is set, the JSON endpoint is tried first. A null or empty
				// response, or any error, falls through to HTML scraping below.
				if(AppHelper.useHomeHost) {
					// The JSON request receives the query strings joined with ";" and
					// space-encoded, plus the current iPage.
					String titleName = AppHelper.joinStrings(";", query);
					titleName = AppHelper.urlEncodeSpaces(titleName);
					String strURL2 = String.format(AppHelper.HOME_VIEW_URL, "MangaChinese", titleName, searchRef.get().iPage);
					String result = AppHelper.fetchUrlWithTimeout(strURL2, 20000);
					if (result != null && !result.isEmpty()) {
						List<MangaInfo> tempArr = MangaJsonStore.parseMangaList(result);
						// A page with results promises one more. Example: page 3 with results sets
						// iPageCount to 4, so scrolling fetches page 4. An empty page caps
						// iPageCount at iPage.
						if (tempArr.size() > 0) {
							searchRef.get().iPageCount = searchRef.get().iPage + 1;
						} else {
							searchRef.get().iPageCount = searchRef.get().iPage;
						}
						return tempArr;
					}
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
			List<MangaInfo> tempArr = new ArrayList<>();

			List<String> arrFavorite = AppHelper.getInstance().getPrefsHelper().getStringList("FAVORITES");
			List<String> arrBlock = AppHelper.getInstance().getPrefsHelper().getStringList("BLOCK");

			Document doc = null;
			try {
				// The page number is appended to the base URL, for example query[0] + "2".
				String titleName = query[0] + query[1];
				doc = new HtmlSource(titleName).getDocumentFromFetch();
				// The mt70 block holds a single highlighted result. If page 1 lacks it, an empty
				// list is returned at once and the mh-item list is not read, so showData ends
				// paging.
				Element element = doc.body().getElementsByClass("mt70").first();
				if(element == null && searchRef.get().iPage == 1) {
					return tempArr;
				}
				if (element != null)
				{
					// A missing part of the highlighted entry drops just that entry, and the
					// mh-item list below is still read.
					try {
					Node nodeA = element.getElementsByTag("a").first();
					Element divElement = element.getElementsByClass("cover").first();
					Element imgElement = divElement.getElementsByTag("img").first();
					Element divTitle = element.getElementsByClass("title").first();
					Element spanElement = divTitle.getElementsByTag("span").first();
					Element pSummary = element.getElementsByClass("subtitle").first();
					Element pContent = element.getElementsByClass("content").first();
					Element divQuick = element.getElementsByClass("bottom").first();
					Element aQuick = divQuick.getElementsByClass("btn-2").first();
					Element divComic = element.getElementsByClass("tip").first();
					ArrayList<Element> arrComic = divComic.getElementsByClass("block");

					String tmpName = nodeA.attr("title");
					String tmpLink = nodeA.attr("href");
					if (!tmpLink.startsWith("http"))
						tmpLink = AppHelper.resolveUrl("http://en.dm5.com", tmpLink);
					String tmpLastC = aQuick.attr("title");
					String tmpImgLink = imgElement.attr("src");
					String tmpDesc = pContent.text().trim();
					String tmpAuthors = pSummary.text().trim().replace("作者：", "");
					// The score text loses its "分" suffix and gets "/10", so "9.2分" becomes
					// "9.2/10".
					String tmpRate = spanElement.getElementsByClass("score").text().replace("分", "") + "/10";
					String tmpStatus = "";
					String tmpGenres = "";
					String tmpViews = "";

					// Block lines are recognised by their leading label: 状态 for status, 题材 for
					// genres, 战力： for views.
					for (Element el : arrComic)
					{
						String tmpEl = el.text().trim() ;
						if (tmpEl.startsWith("状态"))
						{
							tmpStatus = tmpEl.replaceAll("状态", "").trim() ;
						}
						if(tmpEl.startsWith("题材"))
						{
							tmpGenres = tmpEl.replaceAll("题材", "").trim() ;
						}
						if (tmpEl.startsWith("战力："))
						{
							tmpViews = tmpEl.replaceAll(".*：", "").trim() ;
						}
					}
					// The highlighted entry is checked only against the block list, not against
					// arrManga.
					if (!arrBlock.contains(tmpName)) {
						MangaInfo item = new MangaInfo() ;
						item.name = tmpName ;
						item.link = tmpLink ;
						item.desc = tmpDesc ;
						item.chapter = tmpLastC ;
						item.imgLink = tmpImgLink ;
						item.rate = tmpRate ;
						item.author = tmpAuthors ;
						item.status = tmpStatus ;
						item.genres = tmpGenres ;
						item.views = tmpViews;
						item.isFavorites = arrFavorite.contains(tmpName) ;
						tempArr.add(item) ;
					}
					} catch (Throwable t) {
						t.printStackTrace();
					}
				}
				// Each mh-item is one result card. An error inside a card skips only that card.
				Elements elMangas = doc.getElementsByClass("mh-item") ;
	            for (Element e : elMangas) {
		            try {
		            Node nodeA = e.getElementsByTag("a").first() ;
		            // An entry without a link is skipped; one without a cover keeps a blank cover.
		            if (nodeA == null) continue;
		            Node nodeImg = e.getElementsByAttributeValueStarting("class", "mh-cover").first();
		            Element divZLItem = e.getElementsByClass("zl").first() ;
		            Element spanZL = divZLItem.getElementsByTag("span").last() ;
		            Element pAuth = e.getElementsByClass("author").first();
		            Element pDesc = e.getElementsByClass("desc").first();
		            Element divQuick = e.getElementsByClass("chapter").first();
		            Element aQuick = divQuick.getElementsByTag("a").first();

		            String tmpName = nodeA.attr("title") ;
		            String tmpLink = nodeA.attr("href") ;
					if (!tmpLink.startsWith("http"))
						tmpLink = AppHelper.resolveUrl("http://en.dm5.com", tmpLink);
		            String tmpLastC = aQuick.attr("title");
		            String tmpImgLink = nodeImg == null ? "" : nodeImg.attr("style").replaceAll(".*http", "http").replaceAll("\\).*", "");
		            String tmpDesc = pDesc.text().trim() ;
		            String tmpAuthors = pAuth.text().trim().replace("作者：", "");
		            // The rating is the class suffix after "star-" on the last span, so class
		            // "star star-4" gives "4".
		            String tmpRate = spanZL.attr("class").replaceAll(".*star-", "") ;
		            if (arrBlock.contains(tmpName)) {
						continue;
			        }
					MangaInfo item = new MangaInfo() ;
					item.name = tmpName ;
					item.link = tmpLink ;
					item.desc = tmpDesc ;
					item.chapter = tmpLastC ;
					item.imgLink = tmpImgLink ;
					item.rate = tmpRate ;
					item.author = tmpAuthors ;
					item.isFavorites = arrFavorite.contains(tmpName) ;
					// Skip entries already shown or already collected from this page
					boolean isExist = false ;
					for (int j = 0; j < searchRef.get().arrManga.size(); j++)
					{
						MangaInfo tmpItem = searchRef.get().arrManga.get(j) ;
						// Matching here is by link, ignoring case, whereas the multi-source
						// parsers match by name.
						if (tmpItem.link.equalsIgnoreCase(item.link))
						{
							isExist = true;
							break ;
						}
					}
					if (!isExist) {
						for(MangaInfo tmpItem : tempArr) {
							if(tmpItem.link.equalsIgnoreCase(item.link)) {
								isExist = true;
								break;
							}
						}
						if(!isExist) {
							tempArr.add(item) ;
						}
					}
		            } catch (Throwable t) {
		                t.printStackTrace();
		            }
	            }
			}
			catch(Throwable t)
			{
				t.printStackTrace();
				// Nothing could be fetched: null tells showData it was a failure, not the end.
				if (doc == null) return null;
			}
			// If the document had loaded before an error, the entries collected up to that point
			// are returned.
			return tempArr;
		}
		/**
		 * Posts through the fragment's mActivity, set in onCreateView, and calls showData with
		 * type 0.
		 */
		public void run()
		{
			try
			{
				final List<MangaInfo> arrTmp = fetchPage(queries);

				if (searchRef != null)
				{
					FragmentSearch fragmentSearch = searchRef.get();
					if (fragmentSearch != null && mActivity != null)
					{
						mActivity.runOnUiThread(()->{
							fragmentSearch.showData(arrTmp, 0);
						});
					}
				}
			}
			catch (Throwable t)
			{
				t.printStackTrace();
			}
		}
	}
	
	/**
	 * After shutdown the executor accepts no new tasks, but tasks already queued still run.
	 * showData checks isShutdown before it queues the multi-source search.
	 */
	@Override
	public void onDestroy()
	{
		((ExecutorService) searchExecutor).shutdown();
		super.onDestroy();
	}

	/**
	 * No title is passed here; onCreateView reads it from AppHelper.lastTitle when the view is
	 * built.
	 */
	public static FragmentSearch newInstance()
	{
		return new FragmentSearch();
	}
	@Override
	public void onAttach(Activity mActivity)
	{
		super.onAttach(mActivity);
	}
	@Override
	public void onDetach()
	{
		super.onDetach();
	}

}
