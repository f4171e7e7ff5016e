/*
 * Shows the titles in the saved DOWNLOAD string list in a RecyclerView and lets the user delete
 * selected downloads, both their stored chapter state and their folder contents. Loading runs on a
 * single-thread executor: LoadDownloadTask reads the list, optionally keeps only titles
 * MangaJsonStore flags, sorts by the OTHER_SORT preference, and posts the result to the UI thread,
 * where showData swaps it into arrDownload, the list the adapter was built over. The update-only
 * toggle, the remove action and an empty list on resume all reload through that same task. The
 * executor is made in the constructor and shut down in onDestroy, so loads can only be queued
 * between the two.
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
import man.appworld.ShadowVerticalSpaceItemDecorator;
import man.appworld.VerticalSpaceItemDecorator;
import man.appworld.module.MangaInfo;
import man.appworld.ru.adapter.DownloadAdap;

import app.core.MangaJsonStore;

import org.apache.commons.io.FileUtils;

public class FragmentDownload extends Fragment {
    private DownloadAdap adapter;
    private RecyclerView rv;
    /**
     * Backing list handed to the adapter in onCreateView; it is cleared and refilled in place, so
     * the adapter keeps seeing the same list object.
     */
    private ArrayList<MangaInfo> arrDownload;
    private Executor loadExecutor;
	/**
	 * Flipped on the UI thread by the menu toggle and read from the worker thread in
	 * doInBackground, which checks it once per title.
	 */
	private boolean showOnlyUpdated = false;
	
	/**
	 * Runs on the UI thread through applyData; replaces all rows at once and clears the adapter's
	 * isLoading flag before redrawing.
	 */
	private void showData(ArrayList<MangaInfo> data) {
		arrDownload.clear();
		arrDownload.addAll(data);
		adapter.isLoading = false;
		adapter.notifyDataSetChanged();
	}

	/**
	 * Empties the list and redraws before queuing the reload, so the rows from the previous filter
	 * state are not shown while the new set loads.
	 */
	private void showUpdateOnly() {
		arrDownload.clear();
		adapter.cleanData();
		adapter.notifyDataSetChanged();
        loadExecutor.execute(new LoadDownloadTask(this));
	}
	
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((Main) activity).onSectionAttached(4);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_download, container, false);
        setHasOptionsMenu(true);

		rv = view.findViewById(R.id.mangaList);
		arrDownload = new ArrayList<MangaInfo>();
		adapter = new DownloadAdap(getActivity(), arrDownload, -1);
		adapter.editMode = false;
		rv.setAdapter(adapter);
        rv.setLayoutManager(new LinearLayoutManager(getContext()));
        rv.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 0));
        rv.addItemDecoration(new VerticalSpaceItemDecorator(2));

		return view;
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Each branch tests one id, so at most one runs; the notifyDataSetChanged after them
		// redraws for every item, which is how an editMode change reaches the rows.
		if (id == R.id.action_update_only) {
			showOnlyUpdated = !showOnlyUpdated;
			if (showOnlyUpdated == true) {
				// Full alpha marks the filter as on and alpha 100 dims it as off;
				// onPrepareOptionsMenu applies the same values whenever the menu is rebuilt.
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
			// The DOWNLOAD list is read once, edited in memory for each selected title and written
			// back once after the loop.
			ArrayList<String> downloadList = AppHelper.getInstance().getPrefs(getActivity()).getStringList("DOWNLOAD");
			for(String mName : adapter.editList) {
				// Each selected title has its task cancelled first, then its stored record reset
				// so every chapter reads as not downloaded and storage is empty.
				AppHelper.getInstance().cancelTask(mName);
				MangaInfo manga = MangaJsonStore.loadManga(mName);
				if (manga != null) {
					manga.isDownloading = false;
					for (MangaInfo.ChapterInfo chapInfo : manga.chapterList) {
						chapInfo.downloadStatus = 0;
						chapInfo.downloadNumber = 0;
						chapInfo.imageList.clear();
					}
					manga.storage = "";
					MangaJsonStore.saveManga(manga);
				}
				String path = AppHelper.storageRootPath + "/" + mName;
				// Characters outside the allowed class are removed, so a title "a b" maps to the
				// folder "<root>/ab".
				path = path.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
				File dir = new File(path);
				// A name stripped to nothing (or to only / and .) would name the storage root or
				// above it, so no folder is emptied for it.
				if (!mName.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_-]+", "").isEmpty()) try {
					// Deletes the folder's contents but keeps the folder. Catching the throw from
					// a missing folder lets the loop go on with the other titles.
					// Only a folder inside the storage root is emptied, so a name with ".." leads nowhere else.
					if (dir.getCanonicalPath().startsWith(new File(AppHelper.storageRootPath).getCanonicalPath() + File.separator))
						FileUtils.cleanDirectory(dir);
				} catch (Throwable e) {
					e.printStackTrace();
				}
				// ArrayList.remove drops only the first matching entry, so a title stored twice
				// keeps one copy.
				downloadList.remove(mName);
			}
			AppHelper.getInstance().getPrefs(getActivity()).putStringList("DOWNLOAD", downloadList);
			AppHelper.getInstance().setKeepMenu(getContext(), true);
			adapter.editMode = false;
			// Reloads from the updated list; the removed rows stay on screen until that load's
			// showData replaces them.
			loadExecutor.execute(new LoadDownloadTask(this));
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
        // Loads only when the list is empty, as on the first resume after onCreateView; otherwise
        // keeps the current rows and just redraws them.
        if (arrDownload.size() == 0) {
            loadExecutor.execute(new LoadDownloadTask(this));
        } else {
            adapter.notifyDataSetChanged();
        }
        super.onResume();
    }

    public static FragmentDownload newInstance() {
        return new FragmentDownload();
    }

    @Override
    public void onDestroy() {
        // shutdown lets an already queued load finish but rejects new ones; since the executor is
        // made only in the constructor, any later execute on this instance throws
        // RejectedExecutionException.
        super.onDestroy();
        ((ExecutorService) loadExecutor).shutdown();
		
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    public FragmentDownload() {
        // One worker thread runs loads one at a time in the order queued, so the last queued
        // load's result is the one left on screen.
        loadExecutor = Executors.newSingleThreadExecutor();
    }
	
	private class LoadDownloadTask implements Runnable {
		private WeakReference<FragmentDownload> fragmentReference;
		private String[] params;

		public LoadDownloadTask(FragmentDownload fragment, String... params) {
			if (fragment != null)
				fragmentReference = new WeakReference<>(fragment);
			this.params = params;
		}

		private ArrayList<MangaInfo> doInBackground(String... params) {
			ArrayList<MangaInfo> data = new ArrayList<>();
			try {
				// Builds one MangaInfo per stored title with only its name set; names longer than
				// 150 characters are skipped.
				for (String mangaName : AppHelper.getInstance().getPrefsHelper().getStringList("DOWNLOAD")) {
					if (mangaName.length() > 150) continue;
					MangaInfo manga = new MangaInfo();
					manga.name = mangaName;
					if (fragmentReference.get().showOnlyUpdated) {
						if(!MangaJsonStore.isMangaFlagged(mangaName)) continue;
					}
					data.add(manga);
				}

				// Сортировка по настройке: 1 — по имени, 2 — по сохранённой дате
				final SharedPreferences prefs = MyApplication.getContext().getSharedPreferences("MangaRussianInfo", android.content.Context.MODE_PRIVATE);
				// With the default 3, or any value other than 1 or 2, no sort is done and titles
				// keep their stored order.
				int sortType = prefs.getInt("OTHER_SORT", 3);
				if (sortType == 1) {
					// Plain String.compareTo orders by UTF-16 code unit and is case-sensitive, so
					// "B" sorts before "a".
					Collections.sort(data, (lhs, rhs) -> lhs.name.compareTo(rhs.name));
				} else if (sortType == 2) {
					// One current time for the whole sort keeps the comparison consistent.
					final Date now = new Date();
					Collections.sort(data, new Comparator<MangaInfo>() {
						@Override
						public int compare(MangaInfo lhs, MangaInfo rhs) {
							// Dates are looked up in SharedPreferences under the title's own name
							// and parsed with the default locale's month names; a missing value
							// gives "" and fails to parse.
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
								// Reversed arguments put later dates first: a title dated a year
								// ago sorts above one dated two years ago, and a title without a
								// valid date counts as dated now.
								return rhsDate.compareTo(lhsDate);
							}
							return 0;
						}
					});
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
			// Any failure while reading or sorting lands in the catch above, and whatever was
			// collected so far is still returned, possibly unsorted.
			return data;
		}

		@Override
		public void run() {
			final FragmentDownload fragment;
			try {
				if (fragmentReference != null) {
					// The fragment is taken before the work and the result is posted only if it
					// was still reachable; showData then runs on the UI thread.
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

		private static void applyData(FragmentDownload fragment, ArrayList<MangaInfo> res) {
			fragment.showData(res);
		}
	}

}
