/*
 * Lists the manga names stored under the "RECENT" preference, one row per name. A RecentLoader
 * reads the list on a single-thread executor, optionally keeps only the names MangaJsonStore
 * flags, and hands the result back on the UI thread to showData. showData then replaces the
 * adapter's backing list. Loads start from onResume when the list is empty and from the
 * update-only toggle, while the clear action empties the stored list. The executor is shut down in
 * onDestroy.
 */
package man.appworld.de.activity;

import man.appworld.R;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.core.MangaJsonStore;
import man.appworld.AppHelper;
import man.appworld.ShadowVerticalSpaceItemDecorator;
import man.appworld.VerticalSpaceItemDecorator;
import man.appworld.de.adapter.MangaAdap;
import man.appworld.module.MangaInfo;

public class FragmentRecent extends Fragment
{
	private ArrayList<MangaInfo> arrManga;
	private MangaAdap mangaAdapter;
	private RecyclerView mangaListView;

	/**
	 * The loader reads this filter on its worker thread, through its weak reference.
	 */
	private boolean isShowUpdateOnly = false;
	private Executor mainExecutor = Executors.newSingleThreadExecutor();

	public FragmentRecent()
	{
	}

	private void showData(ArrayList<MangaInfo> data)
	{
		// Replaces rather than appends, so a repeated load never duplicates rows. Clearing
		// isLoading lets the adapter leave its loading state.
		arrManga.clear();

		arrManga.addAll(data);
		mangaAdapter.isLoading = false;
		mangaAdapter.notifyDataSetChanged();
	}

	private void showUpdateOnly()
	{
		// Empties the screen before reloading, so stale rows do not show under the new filter.
		arrManga.clear();
		mangaAdapter.cleanData();
		mangaAdapter.notifyDataSetChanged();

		mainExecutor.execute(new RecentLoader(FragmentRecent.this));
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		((Main) activity).onSectionAttached(5);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.fragment_follow, container, false);
		setHasOptionsMenu(true);

		mangaListView = rootView.findViewById(R.id.mangaList);

		arrManga = new ArrayList<MangaInfo>();
		// arrManga is handed to the adapter, so the in-place changes showData makes are what the
		// list displays.
		mangaAdapter = new MangaAdap(getActivity(), arrManga, -1, null);
		mangaListView.setAdapter(mangaAdapter);
		mangaListView.setLayoutManager(new LinearLayoutManager(getContext()));

		mangaListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 0));
		mangaListView.addItemDecoration(new VerticalSpaceItemDecorator(2));

		return rootView;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		if (id == R.id.action_update_only)
		{
			// Full opacity marks the filter as on and alpha 100 as off. onPrepareOptionsMenu
			// reapplies this whenever the menu is rebuilt.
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

		if (id == R.id.action_clear)
		{
			// Stores an empty list so the clear lasts across restarts, then empties the screen.
			AppHelper.getInstance().getPrefs(getActivity()).putStringList("RECENT", new ArrayList<String>());
			AppHelper.getInstance().setKeepMenu(getContext(), true);

			arrManga.clear();
			mangaAdapter.notifyDataSetChanged();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = menu.findItem(R.id.action_update_only);
		if (item != null)
		{
			item.getIcon().setAlpha(isShowUpdateOnly ? 255 : 100);
		}

		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onResume()
	{
		// Loads only when nothing is shown yet, so returning to the screen keeps the existing
		// rows.
		if (arrManga.size() == 0)
		{
			mainExecutor.execute(new FragmentRecent.RecentLoader(FragmentRecent.this));
		}

		mangaAdapter.notifyDataSetChanged();

		super.onResume();
	}

	public static FragmentRecent newInstance()
	{
		return new FragmentRecent();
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

	private class RecentLoader implements Runnable
	{
		/**
		 * Weak, so a pending load does not keep a destroyed fragment alive. If the fragment passed
		 * in is null, the loader does nothing.
		 */
		private WeakReference<FragmentRecent> fragmentRef;
		private String[] extraArgs;

		public RecentLoader(FragmentRecent fragment, String... args)
		{
			if (fragment != null)
			{
				fragmentRef = new WeakReference<FragmentRecent>(fragment);
			}

			extraArgs = args;
		}

		/**
		 * Builds one MangaInfo per stored name. Any exception ends the scan and returns what was
		 * gathered so far.
		 */
		private ArrayList<MangaInfo> loadRecentItems(String... args)
		{
			ArrayList<MangaInfo> result = new ArrayList<MangaInfo>();

			try
			{
				ArrayList<String> recent = AppHelper.getInstance().getPrefsHelper().getStringList("RECENT");
				MangaInfo manga;

				for (String s : recent)
				{
					// Overlong entries are skipped
					if (s.length() > 150)
					{
						continue;
					}

					manga = new MangaInfo();
					manga.name = s;

					// Reads the fragment's current filter again for each entry.
					if (fragmentRef.get().isShowUpdateOnly)
					{
						if (!MangaJsonStore.isMangaFlagged(s))
						{
							continue;
						}
					}

					result.add(manga);
				}
			}
			catch (Throwable e)
			{
				e.printStackTrace();
			}

			return result;
		}

		@Override
		public void run()
		{
			try
			{
				// Data is delivered only if the fragment is still reachable. It is posted to the
				// UI thread because showData changes the adapter and the views.
				if (fragmentRef != null)
				{
					FragmentRecent fragment = fragmentRef.get();
					ArrayList<MangaInfo> data = null;

					data = loadRecentItems(extraArgs);

					if (fragment != null)
					{
						Activity activity = fragment.getActivity();
						ArrayList<MangaInfo> _data = data;

						activity.runOnUiThread(()
								-> deliverData(fragment, _data));
					}
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}

		private static void deliverData(FragmentRecent fragment, ArrayList<MangaInfo> data)
		{
			fragment.showData(data);
		}
	}
}
