/*
 * Lists the titles in the FOLLOW string list and lets the user remove selected titles from it.
 * Work is queued on a single-thread executor: LoadFollowTask collects name-only MangaInfo entries,
 * filters them to flagged titles when the update-only toggle is on, orders them by the OTHER_SORT
 * preference and hands the result to showData on the UI thread. The adapter runs in followMode,
 * set in onCreateView and again after each removal. The executor lives from the constructor until
 * onDestroy shuts it down.
 */
package man.appworld.ru.activity;

import man.appworld.R;

import android.app.Activity;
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
import java.util.Comparator;
import java.util.Date;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import man.appworld.AppHelper;
import man.appworld.MyApplication;
import man.appworld.ShadowVerticalSpaceItemDecorator;
import man.appworld.VerticalSpaceItemDecorator;
import man.appworld.module.MangaInfo;
import man.appworld.ru.adapter.MangaAdap;

import app.core.MangaJsonStore;

public class FragmentFollow extends Fragment {
    private MangaAdap adapter;
    private RecyclerView rv;
    /**
     * Same list object the adapter was built with, so it is only ever cleared and refilled.
     */
    private ArrayList<MangaInfo> arrManga;
    private Executor myExecutor;
	/**
	 * The UI thread toggles it; the worker thread reads it once per title while building a load.
	 */
	private boolean showOnlyUpdated = false;
	
	/**
	 * Reached only through applyData on the UI thread; replaces all rows and clears the adapter's
	 * isLoading flag.
	 */
	private void showData(ArrayList<MangaInfo> data) {
		arrManga.clear();
		arrManga.addAll(data);
		adapter.isLoading = false;
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Clearing and redrawing before the reload keeps the rows from the previous filter state off
	 * screen while the new set loads.
	 */
	private void showUpdateOnly() {
		arrManga.clear();
		adapter.cleanData();
		adapter.notifyDataSetChanged();
        myExecutor.execute(new LoadFollowTask(this));
	}
	
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((Main) activity).onSectionAttached(3);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_follow, container, false);
        setHasOptionsMenu(true);

		rv = view.findViewById(R.id.mangaList);
		arrManga = new ArrayList<MangaInfo>();
		adapter = new MangaAdap(getActivity(), arrManga, -1, null);
		adapter.editMode = false;
		adapter.followMode = true;
		rv.setAdapter(adapter);
        rv.setLayoutManager(new LinearLayoutManager(getContext()));
        rv.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 0));
        rv.addItemDecoration(new VerticalSpaceItemDecorator(2));

		return view;
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Only one branch can match an id; the final redraw runs for every item, carrying editMode
		// changes to the rows.
		if (id == R.id.action_update_only) {
			showOnlyUpdated = !showOnlyUpdated;
			if (showOnlyUpdated == true) {
				// Full alpha shows the filter on and 100 shows it off; onPrepareOptionsMenu
				// repeats this when the menu is rebuilt.
				item.getIcon().setAlpha(255);
			} else {
				item.getIcon().setAlpha(100);
			}
			showUpdateOnly();
		}
		if(id == R.id.action_edit) {
			adapter.editMode = true;
		}
		if(id == R.id.action_cancel) {
			adapter.editMode = false;
		}
		if(id == R.id.action_remove) {
			// Each selected name is dropped once from FOLLOW (first match only), then the list is
			// written back in one step.
			ArrayList<String> followList = AppHelper.getInstance().getPrefs(getActivity()).getStringList("FOLLOW");
			for(String mName : adapter.editList) {
				followList.remove(mName);
			}
			AppHelper.getInstance().getPrefs(getActivity()).putStringList("FOLLOW", followList);
			AppHelper.getInstance().setKeepMenu(getContext(), true);
			adapter.editMode = false;
			adapter.followMode = true;
			// The list is emptied before reloading, so the screen stays blank rather than showing
			// removed titles until the load finishes.
			arrManga.clear();
			adapter.cleanData();
			adapter.notifyDataSetChanged();
			myExecutor.execute(new LoadFollowTask(this));
		}
		adapter.notifyDataSetChanged();
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.action_update_only);
		if(item != null) {
			item.getIcon().setAlpha(showOnlyUpdated ? 255 : 100);
		}
		super.onPrepareOptionsMenu(menu);
	}

    @Override
    public void onResume() {
        // Loads only when the list is empty; the redraw below always runs.
        if (arrManga.size() == 0) {
            myExecutor.execute(new LoadFollowTask(this));
        }
		adapter.notifyDataSetChanged();
        super.onResume();
    }

    public static FragmentFollow newInstance() {
        return new FragmentFollow();
    }

    @Override
    public void onDestroy() {
        // Once shut down, the executor still finishes an already queued load but rejects new ones,
        // so any execute call afterwards throws RejectedExecutionException.
        super.onDestroy();
        ((ExecutorService) myExecutor).shutdown();
		
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    public FragmentFollow() {
        // One thread means queued loads never overlap, and the last one queued decides what ends
        // up shown.
        myExecutor = Executors.newSingleThreadExecutor();
    }
	
	private class LoadFollowTask implements Runnable {
		private WeakReference<FragmentFollow> fragmentReference;
		private String[] params;

		public LoadFollowTask(FragmentFollow fragment, String... params) {
			if (fragment != null)
				fragmentReference = new WeakReference<>(fragment);
			this.params = params;
		}

		private ArrayList<MangaInfo> doInBackground(String... params) {
			ArrayList<MangaInfo> data = new ArrayList<>();
			try {
				// Titles over 150 characters are skipped, and with the filter on, titles
				// MangaJsonStore does not flag are skipped too.
				for (String mangaName : AppHelper.getInstance().getPrefsHelper().getStringList("FOLLOW")) {
					if (mangaName.length() > 150) continue;
					MangaInfo manga = new MangaInfo();
					manga.name = mangaName;
					if (fragmentReference.get().showOnlyUpdated) {
						if(!MangaJsonStore.isMangaFlagged(mangaName)) continue;
					}
					data.add(manga);
				}
				final SharedPreferences prefs = MyApplication.getContext().getSharedPreferences("MangaRussianInfo", android.content.Context.MODE_PRIVATE);
				// Only values 1 (name) and 2 (saved date) sort; the default 3 keeps the stored
				// order.
				int sortType = prefs.getInt("OTHER_SORT", 3);
				if (sortType == 1) {
					Collections.sort(data, (lhs, rhs) -> lhs.name.compareTo(rhs.name));
				} else if (sortType == 2) {
					// One current time for the whole sort keeps the comparison consistent.
					final Date now = new Date();
					Collections.sort(data, new Comparator<MangaInfo>() {
						@Override
						public int compare(MangaInfo lhs, MangaInfo rhs) {
							// The date for each title is stored under its name and parsed with the
							// default locale; a missing or malformed value is taken as now.
							SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMM dd, yyyy");
							String lhsDateString = prefs.getString(lhs.name, "");
							String rhsDateString = prefs.getString(rhs.name, "");

							Date lhsDate = null;
							try {
								lhsDate = simpleDateFormat.parse(lhsDateString);
							} catch (ParseException e) {
								lhsDate = now;
								e.printStackTrace();
							}
							Date rhsDate = null;
							try {
								rhsDate = simpleDateFormat.parse(rhsDateString);
							} catch (ParseException e) {
								rhsDate = now;
								e.printStackTrace();
							}
							if (rhsDate != null && lhsDate != null) {
								// Arguments are swapped so later dates come first: a title saved a
								// year ago sorts above one saved two years ago.
								return rhsDate.compareTo(lhsDate);
							}
							return 0;
						}
					});
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
			// Any error in reading or sorting is caught above, and the entries gathered so far are
			// returned anyway.
			return data;
		}

		@Override
		public void run() {
			final FragmentFollow fragment;
			try {
				if (fragmentReference != null) {
					// The fragment is fetched before the work, and the result is sent to the UI
					// thread only if it was still reachable.
					fragment = fragmentReference.get();
					ArrayList<MangaInfo> data = doInBackground(params);
					if (fragment != null) {
						fragment.getActivity().runOnUiThread(()->applyData(fragment, data));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		private static void applyData(FragmentFollow fragment, ArrayList<MangaInfo> res) {
			fragment.showData(res);
		}
	}

}
