/*
 * Shows the manga names stored in the "FAVORITES" preference list and lets the user remove some of
 * them. Each load runs as a FavoritesLoadTask on one background thread. The task reads the list,
 * keeps only the names MangaJsonStore flags while the update-only toggle is on, and sorts by the
 * "OTHER_SORT" setting. It then posts the result to the UI thread, where showData refills
 * arrManga, the list given to the adapter at creation. A load starts from onResume when nothing is
 * shown, when the toggle changes, and after a removal.
 */
package man.appworld.es.activity;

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

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.core.MangaJsonStore;
import man.appworld.AppHelper;
import man.appworld.MyApplication;
import man.appworld.ShadowVerticalSpaceItemDecorator;
import man.appworld.VerticalSpaceItemDecorator;
import man.appworld.R;
import man.appworld.es.adapter.MangaAdap;
import man.appworld.module.MangaInfo;

public class FragmentFavorites extends Fragment {
	
	private RecyclerView mangaListView = null;
	private MangaAdap mangaAdapter;
	/**
	 * Passed to the adapter's constructor in onCreateView and afterwards only cleared and
	 * refilled, never reassigned.
	 */
	private ArrayList<MangaInfo> arrManga;
	public static FragmentFavorites newInstance() {
        return new FragmentFavorites();
	}

	/**
	 * Read by the background task when it runs, and mirrored in the menu icon's alpha: 255
	 * (opaque) when on, 100 (dimmed) when off.
	 */
	private boolean isShowUpdateOnly = false;
	/**
	 * A single worker thread, so loads run one at a time in the order they were queued, and the
	 * last one queued is the last to reach showData.
	 */
	private Executor mainExecutor = Executors.newSingleThreadExecutor();

	/**
	 * Called on the UI thread with a finished load. It replaces the contents rather than
	 * appending, so a reload after a toggle or a removal never duplicates rows.
	 */
	private void showData(final ArrayList<MangaInfo> data) {
		this.arrManga.clear();
		this.arrManga.addAll(data);
		this.mangaAdapter.isLoading = false;
		this.mangaAdapter.notifyDataSetChanged();
	}


	/**
	 * Empties the shown list and the adapter's own data before queuing the load, so stale rows
	 * vanish while it runs. isShowUpdateOnly must already hold the new value, because the task
	 * reads it only when it runs.
	 */
	private void showUpdateOnly() {
		this.arrManga.clear();
		this.mangaAdapter.cleanData();
		this.mangaAdapter.notifyDataSetChanged();
		mainExecutor.execute(new FavoritesLoadTask(this));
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
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		((Main) activity).onSectionAttached(2);
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_favorites,
				container, false);
		setHasOptionsMenu(true);
		this.mangaListView = rootView.findViewById(R.id.mangaList);

		// Created here, before onResume reads its size.
		this.arrManga = new ArrayList<MangaInfo>();
		this.mangaAdapter = new MangaAdap(getActivity(), arrManga, -1, null);
		this.mangaAdapter.editMode = false;
		this.mangaAdapter.favoriteMode = true;
		this.mangaListView.setAdapter(this.mangaAdapter);
		this.mangaListView.setLayoutManager(new LinearLayoutManager(getContext()));
		this.mangaListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 0));
		this.mangaListView.addItemDecoration(new VerticalSpaceItemDecorator(2));

		return rootView;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int iMenuItem = item.getItemId();
		// The ids are tested with separate ifs rather than else-ifs, but they are distinct, so at
		// most one branch runs for a given item.
		if (iMenuItem == R.id.action_update_only){
			isShowUpdateOnly = !isShowUpdateOnly;
			if(isShowUpdateOnly){
				item.getIcon().setAlpha(255);
			} else {
				item.getIcon().setAlpha(100);
			}
			showUpdateOnly();
		}

		if (iMenuItem == R.id.action_edit) {
			this.mangaAdapter.editMode = true;
		}
		if (iMenuItem == R.id.action_cancel) {
			this.mangaAdapter.editMode = false;
		}
		// Drops every id checked in the adapter's editList from the stored list, saves it, leaves
		// edit mode and reloads. ArrayList.remove(Object) deletes only the first match, so a name
		// stored twice remains once.
		if (iMenuItem == R.id.action_remove) {
			ArrayList<String> arrCache = AppHelper.getInstance()
					.getPrefs(getActivity()).getStringList("FAVORITES");
			for (String strMangaId : this.mangaAdapter.editList) {
				arrCache.remove(strMangaId);
			}

			AppHelper.getInstance().getPrefs(getActivity())
					.putStringList("FAVORITES", arrCache);
			AppHelper.getInstance().setKeepMenu(getContext(), true);
			this.mangaAdapter.editMode = false;
			this.mangaAdapter.favoriteMode = true;
			mainExecutor.execute(new FavoritesLoadTask(this));
		}
		// Runs for every menu item, so edit and cancel also redraw the rows under the new
		// editMode.
		this.mangaAdapter.notifyDataSetChanged();
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Reapplies the toggle's alpha from the field each time the menu is prepared, so a rebuilt
		// menu matches the current filter. findItem returns null when the menu lacks the item.
		MenuItem itemUpdate = menu.findItem(R.id.action_update_only);
		if(itemUpdate != null) {
			itemUpdate.getIcon().setAlpha(isShowUpdateOnly ? 255 : 100);
		}
		super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onResume() {
		// Loads only when nothing is shown yet, so returning to this screen keeps the current rows
		// without rereading preferences. An empty favorites list is simply reread on each resume.
		if (this.arrManga.size() == 0) {
			mainExecutor.execute(new FavoritesLoadTask(this));
		}
		this.mangaAdapter.notifyDataSetChanged();

		super.onResume();
	}

	/**
	 * Builds the sorted list off the main thread and hands it to showData. A null fragment at
	 * construction leaves fragmentRef null, and run then does nothing.
	 */
	private class FavoritesLoadTask implements Runnable {
		private WeakReference<FragmentFavorites> fragmentRef;
		private String[] params;

		public FavoritesLoadTask(FragmentFavorites fragment, String... aParams) {
			if (fragment != null) {
				this.fragmentRef = new WeakReference<>(fragment);
			}
			this.params = aParams;
		}

		private ArrayList<MangaInfo> loadFavorites(String... aParams) {
			ArrayList<MangaInfo> resultList = new ArrayList<>();
			try {
					ArrayList<String> arrFav = AppHelper.getInstance().getPrefsHelper()
							.getStringList("FAVORITES");
					for (String strFav : arrFav) {
						if (strFav.length() > 150) {
							continue;
						}
						MangaInfo item = new MangaInfo();
						item.name = strFav;
						// If the fragment has already been collected, get() returns null here. The
						// resulting exception is caught below, and run drops the result.
						if(fragmentRef.get().isShowUpdateOnly && !MangaJsonStore.isMangaFlagged(strFav)){
							continue;
						}
						resultList.add(item);
					}

					// Sort
					SharedPreferences prefs = MyApplication.getContext().getSharedPreferences("MangaSpanishInfo", Context.MODE_PRIVATE);
					// 1 sorts by name, 2 by the date saved under "DATE-" + name, newest first. Any other value,
					// including the default 3, keeps the stored order.
					int iSort = prefs.getInt("OTHER_SORT", 3);
					if(iSort == 1) {//name
						Collections.sort(resultList, (a, b) -> a.name.compareTo(b.name));
					} else if(iSort == 2){ //date
						// Stored values longer than 12 characters are read with the full timestamp
						// pattern and shorter ones with the month-name pattern. A missing key
						// yields the empty string, which fails to parse and counts as now, so
						// undated names sort ahead of every name dated in the past.
						SimpleDateFormat sdfReverse = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy");
						final Date now = new Date();
						Collections.sort(resultList, (a, b) -> {
							String dateA = prefs.getString("DATE-" + a.name,"");
							String dateB = prefs.getString("DATE-" + b.name,"");
							Date convertedDateA;
							Date convertedDateB;
							try {
								convertedDateA = (dateA.length()>12) ? sdfReverse.parse(dateA) : sdf.parse(dateA);
							} catch (ParseException e) {
								convertedDateA = now;
								e.printStackTrace();
							}
							try {
								convertedDateB = (dateB.length()>12) ? sdfReverse.parse(dateB) : sdf.parse(dateB);
							} catch (ParseException e) {
								convertedDateB = now;
								e.printStackTrace();
							}
							if(!(convertedDateB==null || convertedDateA==null)){
								return convertedDateB.compareTo(convertedDateA);
							}
							return 0;
						});
					}
			} catch (Throwable tr){
				// Any failure while reading or sorting still returns what was collected so far,
				// possibly unsorted, instead of ending the task.
				tr.printStackTrace();
			}
			return resultList;
		}

		@Override
		public void run() {
			try {
				if(fragmentRef!=null) {
					final FragmentFavorites fragment = fragmentRef.get();
					final ArrayList<MangaInfo> result = loadFavorites(params);

					if (fragment != null) {
						// getActivity() is null once the fragment is detached; the exception is
						// then caught below and the result is not shown.
						fragment.getActivity().runOnUiThread(() -> updateFragment(fragment, result));
					}
				}
			} catch (Exception e){
				e.printStackTrace();
			}
		}

		private void updateFragment(final FragmentFavorites fragment, final ArrayList<MangaInfo> result) {
			fragment.showData(result);
		}
	}
}
