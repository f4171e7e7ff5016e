/*
 * Shows the recently opened manga names stored in the RECENT preference list. They are loaded on
 * one background thread and posted back to the UI thread. onResume queues a RecentLoader when the
 * list is empty; the loader drops entries longer than 150 characters and, when the update-only
 * filter is on, keeps only names that MangaJsonStore reports as flagged. The options menu either
 * toggles that filter and reloads, or clears the stored list, and onDestroy shuts the executor
 * down.
 */
package man.appworld.ar.activity;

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
import man.appworld.R;
import man.appworld.ar.adapter.MangaAdap;
import man.appworld.module.MangaInfo;

import app.core.MangaJsonStore;

public class FragmentRecent extends Fragment {
	private ArrayList<MangaInfo> arrManga;
	private MangaAdap mangaAdapter;
	private RecyclerView mangaListView;
	private boolean isShowUpdateOnly = false;
	/**
	 * A single thread, so queued loads run one after another in the order they were queued.
	 */
	private Executor mainExecutor = Executors.newSingleThreadExecutor();
	public static FragmentRecent newInstance() {
		return new FragmentRecent();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		((Main) activity).onSectionAttached(5);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_recent,
				container, false);
		setHasOptionsMenu(true);
		mangaListView = rootView
				.findViewById(R.id.mangaList);

		arrManga = new ArrayList<MangaInfo>();
		mangaAdapter = new MangaAdap(getActivity(), arrManga,
				-1, null);
		mangaListView.setAdapter(mangaAdapter);
		mangaListView.setLayoutManager(new LinearLayoutManager(this.getContext()));
		mangaListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(this.getContext(), 0));
		mangaListView.addItemDecoration(new VerticalSpaceItemDecorator(2));
		return rootView;
	}
	private class RecentLoader implements Runnable {
		/**
		 * Held weakly; if the fragment is gone by the time run starts, nothing is shown.
		 */
		private WeakReference<FragmentRecent> fragmentRef;
		private String [] args;
		public RecentLoader(FragmentRecent fragment, String... strArg) {
			if (fragment != null) {
				this.fragmentRef = new WeakReference<>(fragment);
			}
			args=strArg;
		}
		/**
		 * Any exception ends the loop, and the rows gathered so far are returned.
		 */
		private ArrayList<MangaInfo> loadRecent(String... strArg) {
			ArrayList<MangaInfo> retData = new ArrayList<MangaInfo>();
			try {
				ArrayList<String> recent= AppHelper.getInstance().getPrefsHelper().getStringList("RECENT");
				for (String item : recent) {
					// Entries over 150 characters are skipped and never shown.
					if (item.length() > 150)
					{
						continue;
					}
					MangaInfo inf = new MangaInfo();
					inf.name = item;
					if (fragmentRef.get().isShowUpdateOnly && !MangaJsonStore.isMangaFlagged(item))
					{
						continue;
					}
					retData.add(inf);
				}
			} catch (Throwable ex) {
				ex.printStackTrace();
			}
			return retData;
		}

		@Override
		public void run() {
			try {
				if (fragmentRef != null) {
					final FragmentRecent fragment = fragmentRef.get();
					final ArrayList<MangaInfo> result = loadRecent(args);
					if (fragment != null) {
						// The result is handed to the UI thread, because adapter changes must
						// happen there.
						fragment.getActivity().runOnUiThread(() -> showOnUi(fragment, result));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		private static void showOnUi(FragmentRecent fragment, ArrayList<MangaInfo> result) {
			fragment.showData(result);
		}
	}
	/**
	 * Replaces the list contents and clears the adapter's loading flag before the refresh.
	 */
	private void showData(ArrayList<MangaInfo> result) {
		arrManga.clear();
		arrManga.addAll(result);
		mangaAdapter.isLoading=false;
		mangaAdapter.notifyDataSetChanged();
	}

	/**
	 * Empties the view at once, then queues a reload that applies the current filter.
	 */
	private void showUpdateOnly() {
		arrManga.clear();
		mangaAdapter.cleanData();
		mangaAdapter.notifyDataSetChanged();
		mainExecutor.execute(new RecentLoader(this));
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_update_only) {
			// Full alpha (255) marks the filter as on, and 100 marks it as off;
			// onPrepareOptionsMenu reapplies the same rule.
			isShowUpdateOnly = !isShowUpdateOnly;
			if (isShowUpdateOnly )
				item.getIcon().setAlpha(255);
			else
				item.getIcon().setAlpha(100);
			showUpdateOnly();
		}
		if (id == R.id.action_clear) {
			// Stores an empty list, so later loads find nothing until new entries are recorded.
			AppHelper.getInstance().getPrefs(getActivity()).putStringList("RECENT",new ArrayList<>());
			AppHelper.getInstance().setKeepMenu(getContext(),true);
			arrManga.clear();
			mangaAdapter.notifyDataSetChanged();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = menu.findItem(R.id.action_update_only);
		if (item != null){
			// Sets the icon alpha from the current filter state every time the menu is prepared.
			item.getIcon().setAlpha(isShowUpdateOnly ? 255 : 100);
		}
		super.onPrepareOptionsMenu(menu);
	}
	@Override
	public void onDestroy() {
		((ExecutorService) mainExecutor).shutdown();
		super.onDestroy();
	}

	@Override
	public void onResume() {
		// Reloads only when the list is empty, so returning to the screen keeps the rows already
		// shown, while a cleared list is loaded again.
		if(arrManga.size()==0)
			mainExecutor.execute(new RecentLoader(this));
		mangaAdapter.notifyDataSetChanged();
		super.onResume();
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
