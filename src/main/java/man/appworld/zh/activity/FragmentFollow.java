/*
 * Shows the manga names stored under "FOLLOW" in a RecyclerView, with an update-only filter, a
 * sort order and removal of selected entries. The view is built around an empty list shared with a
 * MangaAdap in followMode. Resuming with no rows, toggling the filter or removing entries queues a
 * FollowLoader on one worker thread. The loader reads, filters and sorts the names, then hands
 * them to showData on the UI thread, which replaces the shared list's contents. The loader reads
 * isShowUpdateOnly, and onDestroy shuts the worker down.
 */
package man.appworld.zh.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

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
import man.appworld.zh.adapter.MangaAdap;

import app.core.MangaJsonStore;

@SuppressLint("StaticFieldLeak")
public class FragmentFollow extends Fragment {
	private RecyclerView mangaListView;
	public static FragmentFollow newInstance() {
		return new FragmentFollow();
	}

	private MangaAdap mangaAdapter;
	/**
	 * Handed to the adapter at creation and afterwards only cleared and refilled, so both sides
	 * keep working on one list object.
	 */
	private ArrayList<MangaInfo> arrManga;
	private boolean isShowUpdateOnly = false;
	/**
	 * A single worker runs loads strictly in the order they are queued.
	 */
	private Executor mainExecutor = Executors.newSingleThreadExecutor();
	@Override
	public void onAttach(@NonNull Activity activity) {
		super.onAttach(activity);
		// The host must be a Main; any other activity makes this cast throw ClassCastException.
		Main mainActivity = (Main) activity;
		mainActivity.onSectionAttached(3);
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {


		View rootView = inflater.inflate(R.layout.fragment_follow, container, false);

		setHasOptionsMenu(true);
		mangaListView = rootView.findViewById(R.id.mangaList);

		arrManga = new ArrayList<MangaInfo>();
		mangaAdapter = new MangaAdap(getActivity(), arrManga, -1,null);

		mangaAdapter.editMode = false;
		mangaAdapter.followMode = true;

		mangaListView.setAdapter(mangaAdapter);
		mangaListView.setLayoutManager(new LinearLayoutManager(this.getContext()));
		mangaListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(this.getContext(), 0));
		mangaListView.addItemDecoration(new VerticalSpaceItemDecorator(2));

		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

	}

	@Override
	public void onDetach() {
		super.onDetach();

	}

	@Override
	public void onResume() {


		// An empty list is the only trigger for loading here; with rows already present, resuming
		// just redraws.
		if(arrManga.size() == 0){
			mainExecutor.execute(new FollowLoader(this));
		}

		mangaAdapter.notifyDataSetChanged();
		super.onResume();
	}

	@Override
	public void onDestroy() {
		// The worker is stopped after the base call; the cast is valid because
		// newSingleThreadExecutor returns an ExecutorService.
		super.onDestroy();
		((ExecutorService) mainExecutor).shutdown();

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_update_only) {
			// Flipping with XOR alternates the filter; alpha 255 shows it active and 100 shows it
			// inactive, and the list is reloaded.
			isShowUpdateOnly ^= true;
			if (isShowUpdateOnly) {
				item.getIcon().setAlpha(255);

			} else {
				item.getIcon().setAlpha(100);
			}
			showUpdateOnly();
		}

		if (id == R.id.action_edit) {
			mangaAdapter.editMode = true;
		}
		if (id == R.id.action_cancel) {
			mangaAdapter.editMode = false;
		}

		// Drops each name in the adapter's editList from the stored FOLLOW list and saves it. The
		// rows are emptied before the reload is queued, so removed entries never show while it
		// runs.
		if (id == R.id.action_remove) {
			String key = "FOLLOW";
			ArrayList<String> arr = AppHelper.getInstance().getPrefs(getActivity()).getStringList(key);
			for (String s : mangaAdapter.editList) {
				arr.remove(s);
			}
			AppHelper.getInstance().getPrefs(getActivity()).putStringList(key, arr);

			AppHelper.getInstance().setKeepMenu(this.getContext(), true);
			mangaAdapter.editMode = false;
			mangaAdapter.followMode = true;
			arrManga.clear();
			mangaAdapter.cleanData();
			mangaAdapter.notifyDataSetChanged();
			mainExecutor.execute(new FollowLoader(this));
		}

		// Reached for every item, so the editMode set by edit or cancel is redrawn too.
		mangaAdapter.notifyDataSetChanged();
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Keeps the icon alpha in step with isShowUpdateOnly each time the menu is prepared.
		MenuItem item = menu.findItem(R.id.action_update_only);
		if (item != null) {
			item.getIcon().setAlpha(isShowUpdateOnly ? 255 : 100);
		}
		super.onPrepareOptionsMenu(menu);
	}

	/**
	 * UI-thread only; swaps in the loaded rows in place and turns off the adapter's isLoading
	 * flag.
	 */
	private void showData(ArrayList<MangaInfo> data) {
		arrManga.clear();
		arrManga.addAll(data);

		mangaAdapter.isLoading = false;
		mangaAdapter.notifyDataSetChanged();
	}


	private class FollowLoader implements Runnable {

		/**
		 * A weak reference, so a pending load cannot keep a destroyed fragment alive.
		 */
		private WeakReference<FragmentFollow> followRef;
		private String[] args;

		public FollowLoader(FragmentFollow Follow, String... params) {
			if (Follow != null) {
				followRef = new WeakReference<FragmentFollow>(Follow);
			}

			this.args = params;
		}

		private ArrayList<MangaInfo> loadFollows(String... args) {

			ArrayList<MangaInfo> pdList = new ArrayList<MangaInfo>();
			try {
				ArrayList<String> arr;
				arr = AppHelper.getInstance().getPrefsHelper().getStringList("FOLLOW");
				for (String mangaName : arr) {
					// Skips names over 150 characters; with the filter on, only names for which
					// MangaJsonStore.isMangaFlagged is true are kept.
					if (mangaName.length() > 150) { continue; }
					MangaInfo p = new MangaInfo();
					p.name = mangaName;
					if (followRef.get().isShowUpdateOnly == false) {
						pdList.add(p);

					} else {
						if (MangaJsonStore.isMangaFlagged(mangaName) == true) {
							pdList.add(p);
						}
					}

				}
				Context mContext = MyApplication.getContext();
				SharedPreferences prefs = mContext.getSharedPreferences("MangaChineseInfo", Context.MODE_PRIVATE);

				// 1: by name, 2: by stored timestamp (newest first), otherwise unsorted
				final int rank = prefs.getInt("OTHER_SORT", 3);
				switch (rank){
					case 1:
						// Plain String.compareTo, so it is case-sensitive: "Z" (90) sorts before
						// "a" (97).
						Collections.sort(pdList,(o1, o2) -> o1.name.compareTo(o2.name));
						break;
					case 2:
						// One current time for the whole sort keeps the comparator consistent.
						final Date now = new Date();
						Collections.sort(pdList,new Comparator<MangaInfo>() {
							@Override
							public int compare(MangaInfo o1, MangaInfo o2) {
								SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
								// Timestamps live in the same preferences, keyed by "DATE-" plus the manga name. A
								// missing or unparseable value becomes the current time, so that
								// entry sorts ahead of every stored time.
								String t1 = prefs.getString("DATE-" + o1.name,"");
								String t2 = prefs.getString("DATE-" + o2.name,"");

								Date d1;
								Date d2;

								try {
									d1 = sdf.parse(t1);
								} catch (ParseException e) {
									d1=now;
									e.printStackTrace();
								}
								try {
									d2 = sdf.parse(t2);
								} catch (ParseException e) {
									d2=now;
									e.printStackTrace();
								}
								if(d2!=null&&d1!=null)
								{
									// Descending by time: when o2 is earlier than o1 the result is
									// negative, so o1, the later entry, sorts first.
									return d2.compareTo(d1);
								}
								else return 0;
							}
						});

						break;
					case 3:
						break;

				}
			} catch (Throwable e) {
				// Any Throwable, such as a null followRef.get() once the fragment is gone, stops
				// the load and returns the partial, possibly unsorted list.
				e.printStackTrace();
			}

			return pdList;
		}

		@Override
		public void run() {

			/* This is executing on background thread */
			try {

				if (followRef != null) {
					FragmentFollow favorites = followRef.get();
					// The list is built on the worker thread; only a fragment still reachable when
					// the load started is given the result.
					final ArrayList<MangaInfo> pdList = loadFollows(args);
					if (favorites != null) {
						// The update is posted with runOnUiThread because the adapter must be
						// changed on the main thread.
						favorites.getActivity()
								.runOnUiThread(() -> updateView(favorites, pdList));
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		private static void updateView(FragmentFollow follows,
                                       ArrayList<MangaInfo> pdList) {
			follows.showData(pdList);
		}
	}

	/**
	 * Clears the rows and the adapter's data and redraws immediately, then queues a load that
	 * applies the current filter.
	 */
	private void showUpdateOnly() {
		arrManga.clear();
		mangaAdapter.cleanData();
		mangaAdapter.notifyDataSetChanged();
		mainExecutor.execute(new FollowLoader(this));
	}


}
