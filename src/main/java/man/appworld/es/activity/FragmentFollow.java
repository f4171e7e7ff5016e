/*
 * Shows the manga names stored in the "FOLLOW" preference list and lets the user remove some of
 * them. Each load runs as a FollowLoadTask on one background thread. The task reads the list,
 * skips names over 150 characters, and keeps only those MangaJsonStore flags while the update-only
 * toggle is on. It sorts by the "OTHER_SORT" setting and posts the result to showData on the UI
 * thread. showData refills arrManga, the list handed to the adapter in onCreateView. Loads start
 * from onResume when nothing is shown, from the toggle, and after a removal.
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

public class FragmentFollow extends Fragment {

	/**
	 * Given to the adapter's constructor and afterwards only cleared and refilled, never
	 * reassigned.
	 */
	private ArrayList<MangaInfo> arrManga;
	private RecyclerView mangaListView = null;
	private MangaAdap mangaAdapter;

	public static FragmentFollow newInstance() {
		return new FragmentFollow();
	}

	/**
	 * When true, loads keep only names MangaJsonStore.isMangaFlagged accepts. The task reads it
	 * through its fragment reference when it runs.
	 */
	private boolean isShowUpdateOnly = false;
	/**
	 * One worker thread, so queued loads run in order, one at a time.
	 */
	private Executor mainExecutor = Executors.newSingleThreadExecutor();

	/**
	 * Runs on the UI thread with a finished load. It replaces the shown rows instead of adding to
	 * them, so repeated loads never duplicate entries.
	 */
	private void showData(final ArrayList<MangaInfo> data) {
		this.arrManga.clear();
		this.arrManga.addAll(data);
		this.mangaAdapter.isLoading = false;
		this.mangaAdapter.notifyDataSetChanged();
	}


	/**
	 * Clears the rows first so the old, unfiltered names disappear at once. The new toggle value
	 * must be set before this call, because the queued task reads it later.
	 */
	private void showUpdateOnly() {
		this.arrManga.clear();
		this.mangaAdapter.cleanData();
		this.mangaAdapter.notifyDataSetChanged();
		mainExecutor.execute(new FollowLoadTask(this));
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
		((Main) activity).onSectionAttached(3);
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_follow, container, false);
		setHasOptionsMenu(true);
		this.mangaListView = rootView.findViewById(R.id.mangaList);

		// Must exist before onResume, which checks its size.
		this.arrManga = new ArrayList<>();
		this.mangaAdapter = new MangaAdap(getActivity(), arrManga, -1, null);
		this.mangaAdapter.editMode = false;
		this.mangaAdapter.followMode = true;
		this.mangaListView.setAdapter(this.mangaAdapter);
		this.mangaListView.setLayoutManager(new LinearLayoutManager(getContext()));
		this.mangaListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 0));
		this.mangaListView.addItemDecoration(new VerticalSpaceItemDecorator(2));

		return rootView;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int iMenuItem = item.getItemId();

		// Flips the filter, sets the icon alpha (255 on, 100 off) and reloads. The other ids are
		// separate ifs but distinct values, so only one branch applies.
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
		// Removes every id checked in editList from the stored list and saves it. Unlike the
		// toggle branch, it then empties the rows itself before reloading, so removed names vanish
		// immediately. ArrayList.remove(Object) drops only the first copy of a duplicated name.
		if (iMenuItem == R.id.action_remove) {
			ArrayList<String> arrCache = AppHelper.getInstance()
					.getPrefs(getActivity()).getStringList("FOLLOW");
			for (String strMangaId : this.mangaAdapter.editList) {
				arrCache.remove(strMangaId);
			}

			AppHelper.getInstance().getPrefs(getActivity())
					.putStringList("FOLLOW", arrCache);
			AppHelper.getInstance().setKeepMenu(getContext(), true);
			this.mangaAdapter.editMode = false;
			this.mangaAdapter.followMode = true;
			this.arrManga.clear();
			this.mangaAdapter.cleanData();
			this.mangaAdapter.notifyDataSetChanged();
			mainExecutor.execute(new FollowLoadTask(this));
		}
		// Applies to every item, so entering or leaving edit mode redraws the rows.
		this.mangaAdapter.notifyDataSetChanged();
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Keeps the toggle icon consistent with isShowUpdateOnly whenever the menu is prepared. A
		// menu without that item gives null and is left alone.
		MenuItem itemUpdate = menu.findItem(R.id.action_update_only);
		if(itemUpdate != null) {
			itemUpdate.getIcon().setAlpha(isShowUpdateOnly ? 255 : 100);
		}
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onResume() {
		// Reloads only when the list is empty, so coming back to this screen keeps what is shown;
		// an empty FOLLOW list is reread each time.
		if (this.arrManga.size() == 0) {
			mainExecutor.execute(new FollowLoadTask(this));
		}
		this.mangaAdapter.notifyDataSetChanged();
		super.onResume();
	}

	/**
	 * Loads and sorts off the main thread, then posts the list to showData. If constructed with a
	 * null fragment, fragmentRef stays null and run skips everything.
	 */
	private class FollowLoadTask implements Runnable {
		private WeakReference<FragmentFollow> fragmentRef;
		private String[] params;

		public FollowLoadTask(FragmentFollow fragment, String... aParams) {
			if (fragment != null) {
				this.fragmentRef = new WeakReference<>(fragment);
			}
			this.params = aParams;
		}

		private ArrayList<MangaInfo> loadFollows(String... aParams) {
			ArrayList<MangaInfo> resultList = new ArrayList<>();
			try {
					ArrayList<String> arrFav = AppHelper.getInstance().getPrefsHelper()
							.getStringList("FOLLOW");
					for (String strFav : arrFav) {
						if (strFav.length() > 150) {
							continue;
						}
						MangaInfo item = new MangaInfo();
						item.name = strFav;
						// A fragment already collected makes get() null. The exception lands in
						// the catch below, and run shows nothing.
						if(fragmentRef.get().isShowUpdateOnly
								&& !MangaJsonStore.isMangaFlagged(strFav)){
							continue;
						}
						resultList.add(item);
					}
					// Sort
					SharedPreferences prefs = MyApplication.getContext().getSharedPreferences("MangaSpanishInfo", Context.MODE_PRIVATE);
					// 1 sorts by name, 2 by the date saved under "DATE-" + name, newest first. Any
					// other value, including the default 3, leaves the stored order.
					int iSort = prefs.getInt("OTHER_SORT", 3);
					if(iSort == 1) {//name
						Collections.sort(resultList, (a, b) -> a.name.compareTo(b.name));
					} else if(iSort == 2){ //date
						// Values over 12 characters use the full timestamp pattern and shorter
						// ones the month-name pattern. An unset key gives the empty string, which
						// fails to parse and is treated as now, placing undated names before all
						// names with past dates.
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
					// A failure during reading or sorting returns the names gathered so far,
					// possibly unsorted.
					tr.printStackTrace();
			}
			return resultList;
		}

		@Override
		public void run() {
			try {
				if(fragmentRef!=null) {
					final FragmentFollow fragment = fragmentRef.get();
					final ArrayList<MangaInfo> result = loadFollows(params);

					if (fragment != null) {
						// Once the fragment is detached, getActivity() is null, and the exception
						// is caught below.
						fragment.getActivity().runOnUiThread(() -> updateFragment(fragment, result));
					}
				}
			} catch (Exception e){
				e.printStackTrace();
			}
		}

		private void updateFragment(final FragmentFollow fragment, final ArrayList<MangaInfo> result) {
			fragment.showData(result);
		}
	}
}
