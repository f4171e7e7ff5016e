/*
 * Shows a paged list of manga search results and loads more pages as the user scrolls to the
 * bottom. onCreateView builds the list and adapter and queues the first page on a single-thread
 * executor, and the scroll listener queues each later page. Each SearchTask fetches one page, as
 * JSON from the home host when that is enabled and otherwise by parsing an HTML page, then posts
 * the result to showData on the UI thread, which appends it and updates paging. iPage, iPageCount,
 * loadingMore and arrManga are shared: the task writes iPageCount and reads arrManga from the
 * background thread.
 */
package man.appworld.id.activity;

import android.app.Activity;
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
import man.appworld.id.adapter.MangaAdap;
import man.appworld.module.MangaInfo;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import app.core.MangaJsonStore;

import org.jsoup.internal.StringUtil;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.select.Elements;

public class FragmentSearch extends Fragment {
	private Activity mActivity;
	private ArrayList<MangaInfo> arrManga;
	private MangaAdap mangaAdapter;
	private RecyclerView mangaListView;
	/**
	 * iPage is the last page requested; iPageCount is the highest page known to exist, and loading
	 * stops once iPage reaches it.
	 */
	private int iPageCount = 1, iPage = 1;
	private String strURL = "";
	private boolean loadingMore;
	/**
	 * One worker thread, so page fetches run one at a time in the order they were queued.
	 */
	private Executor searchExecutor = Executors.newSingleThreadExecutor();

	/**
	 * Runs on the UI thread. Clearing loadingMore here is what lets the scroll listener ask for
	 * the next page.
	 */
	private void showData(List<MangaInfo> data) {
		mangaAdapter.isLoading = false;
		loadingMore = false;
		if (data == null) {
			// The page could not be fetched: iPage steps back so the next scroll asks for it
			// again.
			if (iPage > 1)
				iPage--;
			if (getContext() != null)
				Toast.makeText(getContext(), "Failed to load manga!", Toast.LENGTH_SHORT).show();
		} else if (data.isEmpty()) {
			// Setting iPageCount to iPage ends paging, since the scroll listener needs iPageCount
			// > iPage; for example, an empty page 3 leaves both at 3.
			iPageCount = iPage;
			// The message appears only when nothing has been shown at all, not when a later page
			// is empty.
			if (getContext() != null && arrManga.size() == 0)
				Toast.makeText(getContext(), "No manga found!", Toast.LENGTH_SHORT).show();
		} else {
			arrManga.addAll(data);
		}

		// Called on all three paths, so the adapter redraws with its isLoading flag cleared.
		mangaAdapter.notifyDataSetChanged();

	}

	/**
	 * Fetches one page off the UI thread. It reads and writes the fragment's paging fields through
	 * the weak reference.
	 */
	private class SearchTask implements Runnable {

		private WeakReference<FragmentSearch> searchRef;
		private String[] keywords;

		/**
		 * With a null fragment, searchRef stays null and run does nothing.
		 */
		public SearchTask(FragmentSearch fragmentSearch, String... keywords) {
			if (fragmentSearch != null)
				searchRef = new WeakReference<>(fragmentSearch);

			this.keywords = keywords;
		}

		private static void showResultsOnUi(FragmentSearch fragmentSearch, List<MangaInfo> data) {
			fragmentSearch.showData(data);

		}

		@Override
		public void run() {
			try {
				if (searchRef != null) {
					FragmentSearch fragmentSearch = searchRef.get();
					List<MangaInfo> data = fetchMangaList(keywords);

					// Results are dropped if the fragment has been collected or no activity was
					// found.
					if (fragmentSearch != null && mActivity != null) {
						mActivity.runOnUiThread(() -> showResultsOnUi(fragmentSearch, data));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		private List<MangaInfo> fetchMangaList(String... keywords) {
			try {
				if (AppHelper.useHomeHost) {
					String keyword = AppHelper.urlEncodeSpaces(AppHelper.joinStrings(";", keywords));
					// The page number comes from the fragment's iPage, which the caller has
					// already advanced.
					String body = AppHelper.fetchUrlWithTimeout(String.format(AppHelper.HOME_VIEW_URL, "MangaIndo", keyword, searchRef.get().iPage), 20000);
					if (body != null && !body.isEmpty()) {
						List<MangaInfo> list = MangaJsonStore.parseMangaList(body);
						// JSON gives no page total, so a non-empty page assumes one more follows:
						// page 2 with results sets iPageCount to 3.
						if (list.size() > 0)
							searchRef.get().iPageCount = searchRef.get().iPage + 1;
						else
							searchRef.get().iPageCount = searchRef.get().iPage;
						return list;
					}
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
			// Reached when the home host is off, returns an empty body or throws.
			List<MangaInfo> arr = new ArrayList<>();
			List<String> itemsFav = AppHelper.getInstance().getPrefsHelper().getStringList("FAVORITES");
			List<String> itemsBlock = AppHelper.getInstance().getPrefsHelper().getStringList("BLOCK");
			Document doc = null;
			try {
				// The page number is appended directly to the base URL.
				String url = keywords[0] + keywords[1];
				HtmlSource htmlSource = new HtmlSource(url);
				doc = htmlSource.getDocumentFromFetch();

				Element content = doc.body().getElementById("sct_content");
				if (content != null) {
					// Pagination set first
					Elements pageList = content.getElementsByClass("pgg");
					if (pageList != null) {
						Element element = pageList.first();
						if (element != null) {
							Elements temp = element.getElementsByTag("li");
							for (Element ele : temp) {
								String value = ele.text();
								// Only numeric items count, and the largest is kept: items 1, 2, 3
								// and an arrow raise iPageCount to 3 if it was lower.
								if (StringUtil.isNumeric(value)) {
									int num = Integer.parseInt(value);
									if (searchRef.get().iPageCount < num)
										searchRef.get().iPageCount = num;
								}
							}
						}
					}
				} else {
					// Without the content block, one more page is still allowed.
					if (searchRef.get().iPageCount == 1)
						searchRef.get().iPageCount++;
				}

				Elements manga = doc.getElementsByClass("node");
				for (Element ele : manga) {
					Elements tags = ele.getElementsByTag("a");
					Element link = tags.first();
					// An entry without a link is skipped; one without a cover keeps a blank cover.
					if (link == null)
						continue;
					Node img = link.getElementsByTag("img").first();
					String title = link.attr("title");
					String hLink = link.attr("href");
					String iLink = img == null ? "" : img.attr("src");
					// Blocked titles are skipped by exact title match, the same key used for
					// favourites.
					if (itemsBlock.contains(title))
						continue;
					MangaInfo newinfo = new MangaInfo();
					newinfo.name = title;
					newinfo.link = hLink;
					newinfo.imgLink = iLink;
					newinfo.desc = "";
					newinfo.genres = "";
					newinfo.views = "";
					// The link's rel attribute is kept in note with an mng= prefix.
					newinfo.note = "mng=" + link.attr("rel");
					newinfo.isFavorites = itemsFav.contains(title);
					boolean isFound = false;
					// Entries already shown, or already taken from this page, are dropped by
					// case-insensitive link match.
					for (MangaInfo info : searchRef.get().arrManga) {
						if (info.link.equalsIgnoreCase(newinfo.link)) {
							isFound = true;
							break;
						}
					}
					if (!isFound) {
						for (MangaInfo info : arr) {
							if (info.link.equalsIgnoreCase(newinfo.link)) {
								isFound = true;
								break;
							}
						}
					}
					if (!isFound)
						arr.add(newinfo);
				}

			} catch (Throwable e) {
				e.printStackTrace();
				// A page that could not be fetched is reported as null, not as the end of the list.
				if (doc == null)
					return null;
			}
			// On a parse failure, whatever was parsed so far is returned. An empty result then
			// stops paging in showData.
			return arr;
		}

	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
							 @Nullable Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_search, container, false);
		iPage = 1;
		iPageCount = 1;
		// Set before the first fetch so scrolling cannot queue a second load until showData clears
		// it.
		loadingMore = true;
		mActivity = getActivity();
		if (mActivity == null)
			mActivity = AppHelper.getInstance().getCurrentActivity();

		mangaListView = root.findViewById(R.id.mangaList);
		arrManga = new ArrayList<>();
		ToolTipRelativeLayout mToolTipFrameLayout = root.findViewById(R.id.activity_main_tooltipRelativeLayout);
		mangaAdapter = new MangaAdap(mActivity, arrManga, -1, mToolTipFrameLayout);

		mangaListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
				// Loads only at the bottom of the list, with no load in flight and more pages
				// known: iPage 2 with iPageCount 5 queues page 3.
				if (!recyclerView.canScrollVertically(1) && !loadingMore && iPageCount > iPage) {
					loadingMore = true;
					iPage++;
					searchExecutor.execute(new SearchTask(FragmentSearch.this, strURL, String.valueOf(iPage)));
				}
			}

		});

		mangaListView.setAdapter(mangaAdapter);
		mangaListView.setLayoutManager(new LinearLayoutManager(getContext()));
		mangaListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 0));
		mangaListView.addItemDecoration(new VerticalSpaceItemDecorator(2));
		mActivity.getSharedPreferences("MangaIndoInfo", Activity.MODE_PRIVATE);
		// Initial load of page 1; its result arrives later through showData.
		searchExecutor.execute(new SearchTask(FragmentSearch.this, strURL, String.valueOf(iPage)));
		return root;
	}

	public FragmentSearch() {
		// Required empty public constructor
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
}
