/*
 * Shows the recently opened manga names kept in the stored "RECENT" string list, optionally
 * narrowed to entries that MangaJsonStore reports as flagged. Loading runs on a single-thread
 * executor: LoadRecentTask builds MangaInfo items from the stored names and posts them to the UI
 * thread, where showData refills the list the adapter displays. The menu either toggles the filter
 * and reloads, or wipes the stored list. onCreateView must run before onResume or any menu action,
 * because it creates the list and adapter those methods use.
 */
package man.appworld.zh.activity;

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

import man.appworld.AppHelper;
import man.appworld.ShadowVerticalSpaceItemDecorator;
import man.appworld.VerticalSpaceItemDecorator;
import man.appworld.module.MangaInfo;
import man.appworld.zh.adapter.MangaAdap;

import app.core.MangaJsonStore;

public class FragmentRecent extends Fragment {
	private RecyclerView mangaListView;
	/**
	 * Same instance handed to the adapter, so it is changed in place and the adapter is notified
	 * afterwards.
	 */
	private ArrayList<MangaInfo> arrManga;

	private MangaAdap mangaAdapter;

	private boolean isShowUpdateOnly = false;

	private void showUpdateOnly() {
		// Emptying the list and adapter first makes old entries vanish while the reload reads the
		// new filter value.
		this.arrManga.clear();
		this.mangaAdapter.cleanData();
		this.mangaAdapter.notifyDataSetChanged();
		mainExecutor.execute(new LoadRecentTask(this, new String[0]));
	}

	private void showData(ArrayList<MangaInfo> listManga) {
		arrManga.clear();
		arrManga.addAll(listManga);
		// Runs on the UI thread; the loading state is cleared before the adapter redraws.
		mangaAdapter.isLoading = false;
		this.mangaAdapter.notifyDataSetChanged();
	}


	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		((Main) activity).onSectionAttached(5);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.frag_chaps_list, container, false);
		setHasOptionsMenu(true);
		mangaListView = rootView.findViewById(R.id.listviewChaps);
		arrManga = new ArrayList();
		mangaAdapter = new MangaAdap(getActivity(), arrManga, -1, null);
		mangaListView.setAdapter(mangaAdapter);
		mangaListView.setLayoutManager(new LinearLayoutManager(getContext()));
		mangaListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 0));

		mangaListView.addItemDecoration(new VerticalSpaceItemDecorator(2));
		return rootView;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == R.id.action_update_only) {
			isShowUpdateOnly = !isShowUpdateOnly;
			if (isShowUpdateOnly) {
				item.getIcon().setAlpha(255);
			} else {
				item.getIcon().setAlpha(100);
			}
			// Each tap reloads from storage, so the list always matches the current filter.
			showUpdateOnly();
		}
		if (itemId  == R.id.action_clear) {
			// Stores an empty list and empties the screen without scheduling a load.
			AppHelper.getInstance().getPrefs(getActivity()).putStringList("RECENT", new ArrayList<String>());
			AppHelper.getInstance().setKeepMenu(getContext(), true);
			arrManga.clear();
			mangaAdapter.notifyDataSetChanged();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		MenuItem shUpd = menu.findItem(R.id.action_update_only);
		if (shUpd != null) {
			// Alpha 255 shows the filter on, 100 off.
			shUpd.getIcon().setAlpha(isShowUpdateOnly ? 255 : 100);
		}
		super.onPrepareOptionsMenu(menu);
	}

	// Loads the recent list in the background and hands it back to the fragment on the UI thread
	private class LoadRecentTask implements Runnable {
		private String[] args;
		private WeakReference<FragmentRecent> recentRef;

		public LoadRecentTask(FragmentRecent fgnRecent, String... args) {
			// A null fragment leaves recentRef null, which run() treats as nothing to do.
			if (fgnRecent != null)
				recentRef = new WeakReference<>(fgnRecent);
			else
				recentRef = null;
			this.args = args;
		}

		private ArrayList<MangaInfo> loadRecentList(String... args) {
			ArrayList<MangaInfo> mangaList = new ArrayList<>();
			try {
				ArrayList<String> lsRec = AppHelper.getInstance().getPrefsHelper().getStringList("RECENT");
				for (String s : lsRec) {
					//ignore abnormal data
					if (s.length() > 150) {
						continue;
					}
					MangaInfo mangaInfo = new MangaInfo();
					mangaInfo.name = s;
					// The filter flag is read from the fragment while loading, once per entry.
					if (recentRef.get().isShowUpdateOnly) {
						if (MangaJsonStore.isMangaFlagged(s)) {
							mangaList.add(mangaInfo);
						}
					} else {
						mangaList.add(mangaInfo);
					}
				}
			} catch (Throwable e) {
				// On failure the entries collected so far are still returned.
				e.printStackTrace();
			}
			return mangaList;
		}

		@Override
		public void run() {
			try {
				if (recentRef == null) {
					return;
				}
				// Results are posted only if the fragment was still reachable when loading began.
				FragmentRecent btmPress = recentRef.get();
				ArrayList<MangaInfo> listManga = loadRecentList(args);
				if (btmPress != null)
					btmPress.getActivity().runOnUiThread(() -> applyResult(btmPress, listManga));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		private static void applyResult(FragmentRecent fgnRecent, ArrayList<MangaInfo> listManga) {
			fgnRecent.showData(listManga);
		}
	}
	public static FragmentRecent newInstance() {
		return new FragmentRecent();
	}
	@Override
	public void onResume() {
		// Loading only on an empty list keeps existing entries when returning, but an empty
		// filtered result reloads on every resume.
		if (arrManga.size() == 0) {
			mainExecutor.execute(new LoadRecentTask(this, new String[0]));
		}
		this.mangaAdapter.notifyDataSetChanged();
		super.onResume();
	}

	/**
	 * One worker thread, so loads run one at a time in the order they were queued.
	 */
	private Executor mainExecutor = Executors.newSingleThreadExecutor();
	@Override
	public void onDestroy() {
		super.onDestroy();
		((ExecutorService) mainExecutor).shutdown();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

}
