/*
 * Shows the names stored in the "RECENT" preference list, optionally only those MangaJsonStore
 * reports as flagged. A RecentLoader runs on a single background thread, builds the list and posts
 * it back through runOnUiThread to showData, which replaces the displayed entries. Loading starts
 * in onResume when the list is empty and again whenever the update-only toggle flips. The clear
 * action empties both the stored list and the shown one. The executor is shut down in onDestroy.
 */
package man.appworld.fr.activity;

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
import man.appworld.R;
import man.appworld.fr.adapter.MangaAdap;
import man.appworld.module.MangaInfo;

/**
 * Lists manga names from the "RECENT" preference list, optionally only those MangaJsonStore flags.
 */
public class FragmentRecent extends Fragment {

	/**
	 * Mutated in place rather than replaced, since this instance was passed to the adapter's
	 * constructor.
	 */
	private ArrayList<MangaInfo> arrManga;
	private RecyclerView mangaListView;
	private MangaAdap mangaAdapter;
	/**
	 * Single-threaded, so queued loads run one at a time in submission order.
	 */
	private Executor mainExecutor = Executors.newSingleThreadExecutor();

	private boolean isShowUpdateOnly = false;

	public FragmentRecent() {
	}

	private void showData(ArrayList<MangaInfo> arrayList) {
		this.arrManga.clear();
		this.arrManga.addAll(arrayList);
		mangaAdapter.isLoading = false;
		this.mangaAdapter.notifyDataSetChanged();
	}

	/**
	 * Empties the list at once so the old entries are not shown, then queues a reload that reads
	 * the new isShowUpdateOnly value.
	 */
	private void showUpdateOnly() {
		arrManga.clear();
		mangaAdapter.cleanData();
		mangaAdapter.notifyDataSetChanged();
		mainExecutor.execute(new RecentLoader(this));

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		((Main) activity).onSectionAttached(5);
	}

	@Override
	public View onCreateView(
			LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_recents, container, false);
		setHasOptionsMenu(true);
		mangaListView = rootView.findViewById(R.id.fav_GridView);
		arrManga = new ArrayList<MangaInfo>();
		mangaAdapter = new MangaAdap(getActivity(), arrManga, -1, null);
		mangaListView.setAdapter(mangaAdapter);
		mangaListView.setLayoutManager(new LinearLayoutManager(getContext()));
		mangaListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 0));
		mangaListView.addItemDecoration(new VerticalSpaceItemDecorator(2));

		return rootView;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_update_only) {
			// Flips the filter, dims or brightens the icon to match, and reloads the list under
			// the new mode.
			isShowUpdateOnly = !isShowUpdateOnly;
			if (isShowUpdateOnly) {
				item.getIcon().setAlpha(255);
			} else {
				item.getIcon().setAlpha(100);
			}
			showUpdateOnly();

		}
		if (id == R.id.action_clear) {
			ArrayList<String> list = new ArrayList<>();
			// Stores an empty list, so later loads return nothing until new entries are recorded.
			AppHelper.getInstance().getPrefs(getActivity()).putStringList("RECENT", list);
			AppHelper.getInstance().setKeepMenu(getContext(), true);
			arrManga.clear();
			mangaAdapter.notifyDataSetChanged();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.action_update_only);
		if (item != null) {
			// The toggle icon is bright while the filter is on and dimmed while off.
			item.getIcon().setAlpha(isShowUpdateOnly ? 255 : 100);
		}
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onResume() {
		// Loads only when nothing is shown, so returning to the fragment keeps the current list
		// without rereading preferences.
		if (arrManga.size() == 0) {
			mainExecutor.execute(new RecentLoader(this));
		}
		mangaAdapter.notifyDataSetChanged();
		super.onResume();


	}

	public static FragmentRecent newInstance() {
		return new FragmentRecent();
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
	public void onDetach() {
		super.onDetach();
	}

	private class RecentLoader implements Runnable {

		/**
		 * Held weakly so a queued load does not keep a destroyed fragment alive.
		 */
		private WeakReference<FragmentRecent> recentRef;
		private String[] args;

		public RecentLoader(FragmentRecent frg, String... args) {
			if (frg != null) {
				this.recentRef = new WeakReference<FragmentRecent>(frg);
			}
			this.args = args;
		}

		private ArrayList<MangaInfo> loadRecent(String... args) {
			ArrayList<MangaInfo> arrayList = new ArrayList<MangaInfo>();

			try {
				for (String name : AppHelper.getInstance().getPrefsHelper().getStringList("RECENT")) {
					// Names longer than 150 characters are skipped.
					if (name.length() > 150) {
						continue;
					}
					MangaInfo mi = new MangaInfo();
					mi.name = name;
					// Reads the filter flag from the worker thread at load time; any Throwable
					// ends the scan and returns the entries collected so far.
					if (recentRef.get().isShowUpdateOnly) {
						if (MangaJsonStore.isMangaFlagged(name)) {
							arrayList.add(mi);
						}
					} else {
						arrayList.add(mi);
					}

				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
			return arrayList;
		}

		@Override
		public void run() {
			try {
				if (recentRef != null) {
					// The fragment is resolved before loading; if it has been collected, the
					// result is discarded.
					final FragmentRecent frg = recentRef.get();
					final ArrayList<MangaInfo> recentList = loadRecent(this.args);
					if (frg != null) {
						// Results are applied on the UI thread. An exception here, such as when
						// the fragment has lost its activity, is logged and the result dropped.
						frg.getActivity().runOnUiThread(() -> {
							showRecentList(frg, recentList);
						});
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		private static void showRecentList(FragmentRecent frg, ArrayList<MangaInfo> recentList) {
			frg.showData(recentList);
		}
	}
}
