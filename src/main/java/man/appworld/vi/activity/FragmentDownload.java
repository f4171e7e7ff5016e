package man.appworld.vi.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import man.appworld.AppHelper;
import man.appworld.MyApplication;
import man.appworld.R;
import man.appworld.ShadowVerticalSpaceItemDecorator;
import man.appworld.VerticalSpaceItemDecorator;
import man.appworld.module.MangaInfo;
import man.appworld.module.MangaInfo.ChapterInfo;
import man.appworld.vi.adapter.DownloadAdap;

import app.core.MangaJsonStore;

import org.apache.commons.io.FileUtils;

/**
 * The fragment to show downloaded content
 */
public class FragmentDownload extends Fragment
{
	// region Variables //
	private ArrayList<MangaInfo> arrManga;
	/**
	 * Wraps arrManga itself. showData refills that same list instead of replacing it.
	 */
	private DownloadAdap downloadAdapter;
	private RecyclerView mangaListView;
	private boolean isShowUpdateOnly = false;
	private Executor mainExecutor;
	// endregion

	// region Main Logic //
	public FragmentDownload()
	{
		// A single thread runs DataLoader jobs one at a time, so their results reach the UI in
		// submission order.
		mainExecutor = Executors.newSingleThreadExecutor();
	}
	// endregion

	// region Private Methods //
	private void showData(ArrayList<MangaInfo> arrManga)
	{
		this.arrManga.clear();
		this.arrManga.addAll(arrManga);

		// Show it on UI
		downloadAdapter.isLoading = false;
		downloadAdapter.notifyDataSetChanged();
	}

	/**
	 * Show manga that has updates
	 */
	private void showUpdateOnly()
	{
		// Clears the shown items before the filtered reload so stale entries do not stay visible.
		this.arrManga.clear();
		downloadAdapter.cleanData();
		downloadAdapter.notifyDataSetChanged();

		mainExecutor.execute(new DataLoader(this));
	}
	// endregion

	// region Public Methods //
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		((Main) activity).onSectionAttached(4);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final View rootView = inflater.inflate(R.layout.fragment_download, container, false);
		// set True for handling onCreateOptionsMenu and onOptionsItemSelected
		setHasOptionsMenu(true);

		// Next bind the controls value on the page
		mangaListView = rootView.findViewById(R.id.mangaList);
		this.arrManga = new ArrayList<MangaInfo>();
		this.downloadAdapter = new DownloadAdap(getActivity(), this.arrManga, -1);
        downloadAdapter.editMode = false;
			mangaListView.setAdapter(this.downloadAdapter);

		LinearLayoutManager layoutManger = new LinearLayoutManager(getContext());
		mangaListView.setLayoutManager(layoutManger);
		mangaListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 0));
		mangaListView.addItemDecoration(new VerticalSpaceItemDecorator(2));

		return rootView;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = menu.findItem(R.id.action_update_only);
		if (item!=null)
		{
			// Alpha ranges 0–255. 100 dims the icon and 255 shows it fully when the filter is on.
			item.getIcon().setAlpha(isShowUpdateOnly ? 255 : 100);
		}
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle action buttons
		int id = item.getItemId();
		if (id == R.id.action_update_only)
		{
			isShowUpdateOnly = !isShowUpdateOnly;
			if (isShowUpdateOnly) {
				item.getIcon().setAlpha(255);
			}
			else {
				item.getIcon().setAlpha(100);
			}
			showUpdateOnly();
		}

		if (id == R.id.action_edit)
			downloadAdapter.editMode = true;

		if (id == R.id.action_cancel)
			downloadAdapter.editMode = false;

		if (id == R.id.action_remove)
		{
			ArrayList<String> mangaStringList = AppHelper.getInstance().getPrefs(getActivity()).getStringList("DOWNLOAD");
			// For each selected id: cancel its tasks, reset its stored state, empty its folder,
			// and drop it from "DOWNLOAD".
			for (String mangaId : downloadAdapter.editList)
			{
				//Try to stop all background task executing on this manga id
				AppHelper.getInstance().cancelTask(mangaId);

				// Delete all the manga info
				MangaInfo manga = MangaJsonStore.loadManga(mangaId);
				if (manga != null)
				{
					manga.isDownloading = false;
					for (ChapterInfo ch : manga.chapterList)
					{
						ch.downloadStatus = 0;
						ch.downloadNumber = 0;
						ch.imageList.clear();
					}
					manga.storage = "";
					MangaJsonStore.saveManga(manga);
				}

				// Delete all the local file here
				String path = AppHelper.storageRootPath + "/" + mangaId;
				// Strips every character except ASCII word characters, Cyrillic, digits and _/.-,
				// including in the root. "root/My Manga!" becomes "root/MyManga".
				path = path.replaceAll("[^\\wа-яА-Я0-9_/.-]+", "");
				File dir = new File(path);
				// A name that keeps nothing but / and . would point at the storage root or above
				// it, so its folder is left alone.
				if (!mangaId.replaceAll("[^\\wа-яА-Я0-9_-]+", "").isEmpty()) try
				{
					// Delete it
					// Only a folder inside the storage root is emptied.
					if (dir.getCanonicalPath().startsWith(new File(AppHelper.storageRootPath.replaceAll("[^\\wа-яА-Я0-9_/.-]+", "")).getCanonicalPath() + File.separator))
						FileUtils.cleanDirectory(dir);
				}
				catch (Throwable ex)
				{
					ex.printStackTrace();
				}

				// Delete the item from the current list
				mangaStringList.remove(mangaId);
			}

			// Written once after the loop, so one failed id does not stop the others from being
			// removed.
			AppHelper.getInstance().getPrefs(getActivity()).putStringList("DOWNLOAD", mangaStringList);

			// Set the keep menu flag
			AppHelper.getInstance().setKeepMenu(getContext(), true);
			downloadAdapter.editMode = false;
			mainExecutor.execute(new DataLoader(this));
		}

		// Runs for every item, handled or not.
		downloadAdapter.notifyDataSetChanged();
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume()
	{
		// Only loads when empty. Otherwise it just redraws the existing data.
		if (arrManga.size() == 0)
		{
			mainExecutor.execute(new DataLoader(this));
		}
		else
		{
			downloadAdapter.notifyDataSetChanged();
		}
		super.onResume();
	}

	@Override
	public void onDestroy()
	{
		((ExecutorService) mainExecutor).shutdown();
		super.onDestroy();
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
	}

	/**
	 * Factory method to return the new instance of FragmentDownload
	 * @return
	 * 		The fragment instance
	 */
	public static FragmentDownload newInstance()
	{
		return new FragmentDownload();
	}

	/**
	 * Refresh this fragment data on the list view
	 */
	public void refreshData()
	{
		mainExecutor.execute(new DataLoader(this));
	}
	// endregion

	// region Private Class //
	/**
	 * Help to Load data in Async
	 */
	private class DataLoader implements Runnable
	{
		/**
		 * Weak reference, so a queued loader does not keep a destroyed fragment alive.
		 */
		private WeakReference<FragmentDownload> activityRef;
		private String[] args;

		public DataLoader(FragmentDownload activity, String... params)
		{
			if (activity != null)
			{
				activityRef = new WeakReference<FragmentDownload>(activity);
			}

			this.args = params;
		}

		/**
		 * Load item on background thread
		 */
		private ArrayList<MangaInfo> loadItems(String... params)
		{
			ArrayList<MangaInfo> items = new ArrayList<MangaInfo>();

			try
			{
				// Load all manga info
				ArrayList<String> arrStr = AppHelper.getInstance().getPrefsHelper().getStringList("DOWNLOAD");
				// Keeps "DOWNLOAD" order unless sorted below. Ids longer than 150 characters are
				// skipped.
				for (String s : arrStr)
				{
					// Skip overly long entries
					if (s.length() > 150)
						continue;

					MangaInfo manga = new MangaInfo();
					manga.name = s;
					// A cleared reference throws here. The catch then returns the items gathered
					// so far.
					if (!activityRef.get().isShowUpdateOnly)
						items.add(manga);
					else
					{
						// If this is update only => we must check the flag
						if (MangaJsonStore.isMangaFlagged(s))
							items.add(manga);
					}
				}

				//Check if the list should be sorted before display by name or by time
				final SharedPreferences prefs = MyApplication.getContext().getSharedPreferences("MangaVietInfo", Context.MODE_PRIVATE);
				// 1 sorts by name, 2 by stored date with newest first, and any other value keeps
				// list order. The default is 3.
				int nSorted = prefs.getInt("OTHER_SORT", 3);
				if (nSorted == 1)
				{
					Collections.sort(items, (a1, a2) -> compareByTitle(a1, a2));
				}
				else if (nSorted == 2)
				{
					final Date now = new Date();
					Collections.sort(items, new Comparator<MangaInfo>() {
						@Override
						public int compare(MangaInfo a1, MangaInfo a2)
						{
							// Dates are read from this prefs file under "DATE-" plus each name. A missing
							// or unparsable date counts as now, so those sort first.
							SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm");
							String strDate1 = prefs.getString("DATE-" + a1.name, "");
							String strDate2 = prefs.getString("DATE-" + a2.name, "");
							Date date1, date2;

							try {
								date1 = formatter.parse(strDate1);
							} catch (ParseException e) {
								date1 = now;
								e.printStackTrace();
							}

							try {
								date2 = formatter.parse(strDate2);
							} catch (ParseException e) {
								date2 = now;
								e.printStackTrace();
							}

							if ((date2 != null) && (date1 != null))
								return date2.compareTo(date1);
							else
								return 0;
						}
					});
				}
			}
			catch (Throwable tx)
			{
				tx.printStackTrace();
			}

			return items;
		}

		@Override
		public void run()
		{
			try
			{
				if (activityRef != null)
				{
					FragmentDownload activity = activityRef.get();
					ArrayList<MangaInfo> result = loadItems(args);

					if (activity != null)
					{
						// Posted to the UI thread because showData changes the adapter. A detached
						// fragment makes getActivity() null, which throws and is caught.
						activity.getActivity().runOnUiThread(() -> updateList(activity, result));
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		private static int compareByTitle(MangaInfo a1, MangaInfo a2)
		{
			// Compares the names the download list holds.
			return a1.name.compareTo(a2.name);
		}

		private static void updateList(FragmentDownload activity, ArrayList<MangaInfo> items)
		{
			activity.showData(items);
		}
	}
	// endregion
}
