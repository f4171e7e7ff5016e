/*
 * Lists the manga names saved under "DOWNLOAD" and lets the user filter, edit and remove them.
 * MangaLoader runs on a single-thread executor: it builds a name-only MangaInfo for each entry,
 * optionally keeps only flagged ones, sorts by "OTHER_SORT", and passes the list to showData on
 * the UI thread. showData refills arrManga, the list DownloadAdap was built on. Removal cancels
 * each manga's task, resets and saves its download state, empties its folder, drops it from
 * "DOWNLOAD", then reloads. The executor shuts down in onDestroy.
 */
package man.appworld.it.activity;

import man.appworld.R;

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

import app.core.MangaJsonStore;
import man.appworld.AppHelper;
import man.appworld.MyApplication;
import man.appworld.ShadowVerticalSpaceItemDecorator;
import man.appworld.VerticalSpaceItemDecorator;
import man.appworld.it.adapter.DownloadAdap;
import man.appworld.module.MangaInfo;

import org.apache.commons.io.FileUtils;

public class FragmentDownload extends Fragment
{
	private RecyclerView mangaListView;
	/**
	 * The same list object that DownloadAdap holds. It is cleared and refilled in place, never
	 * replaced, so the adapter sees the changes.
	 */
	private ArrayList<MangaInfo> arrManga;
	private DownloadAdap downloadAdapter;
	/**
	 * A single thread runs loads one at a time, in the order they were queued.
	 */
	private Executor mainExecutor = Executors.newSingleThreadExecutor();
	/**
	 * Read by MangaLoader on the worker thread.
	 */
	private boolean isShowUpdateOnly = false;


	/**
	 * Runs on the UI thread, reached through pushData.
	 */
	private void showData(ArrayList<MangaInfo> listManga)
	{
		arrManga.clear();

		// 1. Add Manga Group to adapter
		arrManga.addAll(listManga);

		// 2. display Manga in listDownloads
		downloadAdapter.isLoading = false;
		downloadAdapter.notifyDataSetChanged();
	}

	private void showUpdateOnly()
	{
		arrManga.clear();
		downloadAdapter.cleanData();
		downloadAdapter.notifyDataSetChanged();

		// The list is emptied at once, and the filtered reload arrives later through showData.
		mainExecutor.execute(new MangaLoader(this));
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		((Main) activity).onSectionAttached(4);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.fragment_download, container, false);
		setHasOptionsMenu(true);

		mangaListView = rootView.findViewById(R.id.mangaList);

		arrManga = new ArrayList<>();

		downloadAdapter = new DownloadAdap(getActivity(), arrManga, -1);
		downloadAdapter.editMode = false;
		mangaListView.setAdapter(downloadAdapter);
		mangaListView.setLayoutManager(new LinearLayoutManager(getContext()));

		// add line
		mangaListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 0));
		mangaListView.addItemDecoration(new VerticalSpaceItemDecorator(2));

		return rootView;
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		((ExecutorService) mainExecutor).shutdown();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();

		if (id == R.id.action_update_only)
		{
			// Icon alpha 255 marks the filter as on and 100 as off. onPrepareOptionsMenu sets it
			// the same way.
			isShowUpdateOnly = !isShowUpdateOnly;

			if (isShowUpdateOnly)
			{
				item.getIcon().setAlpha(255);
			}
			else
			{
				item.getIcon().setAlpha(100);
			}
			showUpdateOnly();
		}
		if (id == R.id.action_edit)
		{
			// Edit and cancel only flip the flag. The notifyDataSetChanged call at the end of the
			// method redraws the list.
			downloadAdapter.editMode = true;
		}
		if (id == R.id.action_cancel)
		{
			downloadAdapter.editMode = false;
		}
		if (id == R.id.action_remove)
		{
			// 1. get root download
			ArrayList<String> arrDowload = AppHelper.getInstance().getPrefs(this.getActivity()).getStringList("DOWNLOAD");

			// 2. stop download & refresh views
			for (String mangaName : downloadAdapter.editList)
			{
				// stop download
				AppHelper.getInstance().cancelTask(mangaName);
				// reset download state of the saved manga
				MangaInfo mg = MangaJsonStore.loadManga(mangaName);
				// A name with no saved manga skips this reset but is still cleaned up and removed
				// from the list.
				if (mg != null)
				{
					mg.isDownloading = false;
					for (MangaInfo.ChapterInfo cp : mg.chapterList)
					{
						cp.downloadStatus = 0;
						cp.downloadNumber = 0;
						// Each chapter goes back to not downloaded, with no count and no image
						// list.
						cp.imageList.clear();
					}
					mg.storage = "";

					MangaJsonStore.saveManga(mg);
				}

				// 3. delete folder
				String folderPath = (AppHelper.storageRootPath + "/" + mangaName).replaceAll("[^\\w\u0430-\u044F\u0410-\u042F0-9_/.-]+", "");
				File folder = new File(folderPath);
				// A name that keeps nothing but / and . would point at the storage root or above.
				if (!mangaName.replaceAll("[^\\w\u0430-\u044F\u0410-\u042F0-9_-]+", "").isEmpty()) try
				{
					// Empties the folder but keeps the folder itself. A failure is swallowed, so
					// the name still leaves the list.
					// Only a folder inside the storage root is emptied: a name such as "a/../../b" keeps its dots
					// and slashes through the filter.
					if (folder.getCanonicalPath().startsWith(new File(AppHelper.storageRootPath.replaceAll("[^\\w\u0430-\u044F\u0410-\u042F0-9_/.-]+", "")).getCanonicalPath() + File.separator))
						FileUtils.cleanDirectory(folder);
				}
				catch (Throwable e)
				{
					e.printStackTrace();
				}

				// The name leaves the list whether or not its folder was cleaned. The list is
				// written back once, after the loop.
				arrDowload.remove(mangaName);
			}
			AppHelper.getInstance().getPrefs(this.getActivity()).putStringList("DOWNLOAD", arrDowload);
			// 4. refresh view
			AppHelper.getInstance().setKeepMenu(this.getContext(), true);
			downloadAdapter.editMode = false;

			// Queued after "DOWNLOAD" has been written, so the reload reads the shortened list.
			mainExecutor.execute(new MangaLoader(this));
		}

		// Runs for every item id, including ids this method does not handle.
		downloadAdapter.notifyDataSetChanged();

		return super.onOptionsItemSelected(item);
	}

	// Async load Mangalist
	private class MangaLoader implements Runnable
	{
		/**
		 * A weak reference lets a queued loader run without keeping the fragment alive. When the
		 * fragment is gone, run posts nothing.
		 */
		private WeakReference<FragmentDownload> activityRef;
		private String[] args;

		public MangaLoader(FragmentDownload activityRef, String... args)
		{
			if (activityRef != null)
			{
				this.activityRef = new WeakReference<>(activityRef);
			}
			this.args = args;
		}

		private ArrayList<MangaInfo> loadManga(String... infilter)
		{
			// Final list
			ArrayList<MangaInfo> listManga = new ArrayList<>();

			try
			{
				// Load collection list
				ArrayList<String> arrDowload = AppHelper.getInstance().getPrefsHelper().getStringList("DOWNLOAD");

				for (String colName : arrDowload)
				{
					// Names longer than 150 characters are left out of the list.
					if (colName.length() > 150)
						continue;

					MangaInfo mg = new MangaInfo();
					mg.name = colName;

					// ignore
					if (activityRef.get().isShowUpdateOnly && !MangaJsonStore.isMangaFlagged(colName))
						continue;

					// Each entry carries only its name. Nothing is loaded from MangaJsonStore
					// here.
					listManga.add(mg);
				}

				SharedPreferences prefs = MyApplication.getContext().getSharedPreferences("MangaItalianoInfo", Context.MODE_PRIVATE);
				// The default of 3, and any value other than 1 or 2, keeps the "DOWNLOAD" order.
				// Because AddDownload inserts at index 0, that order is most recently queued
				// first.
				int i_filter = prefs.getInt("OTHER_SORT", 3);
				if (i_filter == 1)
				{
					//1. Comparing object with respect to name
					Collections.sort(listManga, (MangaInfo a, MangaInfo b) ->
							a.name.compareTo(b.name));
				}
				else if (i_filter == 2)
				{
					//2. Compare with date
					final Date now = new Date();
					// Compares b to a, so a later stored date sorts before an earlier one. A new
					// formatter is built for every comparison.
					Collections.sort(listManga, new Comparator<MangaInfo>()
					{
						@Override
						public int compare(MangaInfo a, MangaInfo b)
						{

							// Dates are stored under "DATE-" plus the manga name in "MangaItalianoInfo" and
							// parsed in the default locale. A missing or unparsable date falls
							// back to the current time, so it sorts as newest.
							String pattern = "MMM dd, yyyy";
							SimpleDateFormat format = new SimpleDateFormat(pattern);
							String at = prefs.getString("DATE-" + a.name, "");
							String bt = prefs.getString("DATE-" + b.name, "");
							Date at_d = now;
							try
							{
								at_d = format.parse(at);
							}
							catch (ParseException e)
							{
								e.printStackTrace();
							}

							Date bt_d = now;
							try
							{
								bt_d = format.parse(bt);
							}
							catch (ParseException e)
							{
								e.printStackTrace();
							}

							if (bt_d != null && at_d != null)
								return bt_d.compareTo(at_d);

							return 0;
						}
					});
				}
			}
			catch (Throwable ex)
			{
				ex.printStackTrace();
			}
			return listManga;
		}

		@Override
		public void run()
		{
			try
			{
				if (activityRef != null)
				{
					FragmentDownload activity = activityRef.get();
					final ArrayList<MangaInfo> listManga = loadManga(args);
					// The list is built on the worker thread. Only the hand-off to showData runs
					// on the UI thread.
					if (activity != null)
						activity.getActivity().runOnUiThread(() -> pushData(activity, listManga));
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}

		private static void pushData(FragmentDownload activity, final ArrayList<MangaInfo> listManga)
		{
			activity.showData(listManga);
		}
	}

	@Override
	public void onResume()
	{
		// Loads only when the list is empty; otherwise it just redraws. An empty download list is
		// therefore reloaded on every resume.
		if (arrManga.size() == 0)
		{
			mainExecutor.execute(new MangaLoader(this));
		}
		else
		{
			downloadAdapter.notifyDataSetChanged();
		}

		super.onResume();
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		MenuItem setting = menu.findItem(R.id.action_update_only);
		if (setting != null)
		{
			// Uses the same alpha values as the toggle in onOptionsItemSelected, so the icon
			// matches the filter after the menu is rebuilt.
			setting.getIcon().setAlpha(isShowUpdateOnly ? 255 : 100);
		}
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
	}

	public static FragmentDownload newInstance()
	{
		return new FragmentDownload();
	}

	public void refreshData()
	{
		// Queues a full reload that uses the current filter and sort.
		mainExecutor.execute(new MangaLoader(this));
	}
}
