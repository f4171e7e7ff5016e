/*
 * Lists the manga names from the DOWNLOAD preference list as the main screen's download section,
 * index 4. Loading runs on one background thread through MangaLoader. MangaLoader reads the list,
 * can keep only manga that MangaJsonStore flags, sorts by the OTHER_SORT preference and posts the
 * result to showData on the UI thread. showData refills arrManga, which the DownloadAdap shares.
 * Menu actions toggle that flagged-only filter, switch the adapter's edit mode, or remove the
 * selected entries by resetting their saved chapter state, emptying their storage folders and
 * dropping them from the list before a reload.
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

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import man.appworld.AppHelper;
import man.appworld.MyApplication;
import man.appworld.R;
import man.appworld.ShadowVerticalSpaceItemDecorator;
import man.appworld.VerticalSpaceItemDecorator;
import man.appworld.es.adapter.DownloadAdap;
import man.appworld.module.MangaInfo;

import app.core.MangaJsonStore;

import org.apache.commons.io.FileUtils;

public class FragmentDownload extends Fragment {
	private DownloadAdap downloadAdapter;
	private RecyclerView mangaListView;
	private ArrayList<MangaInfo> arrManga;
	private boolean isShowUpdateOnly = false;
	/**
	 * A single thread runs loaders one at a time in the order they were submitted, so a later
	 * reload's result is posted after an earlier one's.
	 */
	private Executor mainExecutor = Executors.newSingleThreadExecutor();

	@SuppressWarnings("unused")
	public static FragmentDownload newInstance() {
		return new FragmentDownload();
	}

	public FragmentDownload() {
	}

	/**
	 * shutdown lets a running or queued loader finish but refuses new ones; the cast holds because
	 * the field is created by newSingleThreadExecutor.
	 */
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
		((Main) activity).onSectionAttached(4);
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_download,
				container, false);
		setHasOptionsMenu(true);
		mangaListView = rootView
				.findViewById(R.id.mangaList);
		arrManga = new ArrayList<MangaInfo>();
		// The adapter holds arrManga itself, so showData's in-place clear and addAll is what the
		// list displays.
		downloadAdapter = new DownloadAdap(getActivity(), arrManga, -1);
		downloadAdapter.editMode = false;
		mangaListView.setAdapter(downloadAdapter);
		mangaListView.setLayoutManager(new LinearLayoutManager(getContext()));
		mangaListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 0));
		mangaListView.addItemDecoration(new VerticalSpaceItemDecorator(2));
		return rootView;
	}

	@Override
	public void onResume() {
		// The first resume loads data; later resumes only redraw, unless the last load produced an
		// empty list, which reloads again.
		if (arrManga.size() == 0) {
			mainExecutor.execute(new MangaLoader(this));
		} else {
			downloadAdapter.notifyDataSetChanged();
		}
		super.onResume();
	}

	public void refreshData() {
		mainExecutor.execute(new MangaLoader(this));

	}

	private static class MangaLoader implements Runnable {
		/**
		 * Held weakly so a queued loader does not keep a destroyed fragment alive; if constructed
		 * with a null fragment it stays null and run does nothing.
		 */
		private WeakReference<FragmentDownload> mangaRef;
		private String[] extras;

		public MangaLoader(FragmentDownload fragment, String... extras) {
			if (fragment != null)
				mangaRef = new WeakReference<>(fragment);
			this.extras = extras;
		}

		private ArrayList<MangaInfo> loadDownloads(String... extras) {
			ArrayList<MangaInfo> filterList = new ArrayList<>();
			try {
				ArrayList<String> downloadList = AppHelper.getInstance().getPrefsHelper().getStringList("DOWNLOAD");
				for (String downloadDir : downloadList) {
					// Names longer than 150 characters are skipped.
					if (downloadDir.length() > 150)
						continue;
					MangaInfo manga = new MangaInfo();
					manga.name = downloadDir;
					// If the fragment has already been collected, the resulting
					// NullPointerException is caught below and the names gathered so far are
					// returned.
					if (mangaRef.get().isShowUpdateOnly && !MangaJsonStore.isMangaFlagged(downloadDir)) {
						continue;
					}
					filterList.add(manga);
				}
				SharedPreferences prefs = MyApplication.getContext().getSharedPreferences("MangaSpanishInfo", Context.MODE_PRIVATE);
				// The default is 3, and only 1 (title) and 2 (date) sort; any other value keeps
				// stored order, which AddDownload writes most recently queued first.
				int sort = prefs.getInt("OTHER_SORT", 3);
				switch (sort) {
					case 1:
						// String.compareTo is case-sensitive, so "Zeta" sorts before "alpha".
						Collections.sort(filterList, (manga1, manga2) -> compareByTitle(manga1, manga2));
						break;
					case 2:
						Collections.sort(filterList, (manga1, manga2) -> compareByDate(prefs, manga1, manga2));
						break;
				}
			} catch (Throwable er) {
				er.printStackTrace();
			}
			return filterList;
		}

		private static int compareByTitle(MangaInfo lhs, MangaInfo rhs) {
			return lhs.name.compareTo(rhs.name);
		}

		// Newest first; unparsable dates count as the newest
		private static int compareByDate(SharedPreferences prefs, MangaInfo lhs, MangaInfo rhs) {
			// Dates are stored under "DATE-" plus the manga name; strings longer than 12 characters use the
			// full timestamp pattern and shorter ones use the month-name pattern
			SimpleDateFormat src_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// Both formats are created for each comparison; a value of exactly 12 characters takes
			// the month-name pattern.
			SimpleDateFormat old_format = new SimpleDateFormat("MMM dd, yyyy");
			Date date1, date2;
			String strDate1 = prefs.getString("DATE-" + lhs.name, "");
			String strDate2 = prefs.getString("DATE-" + rhs.name, "");
			try {
				if (strDate1.length() > 12) {
					date1 = src_format.parse(strDate1);
				} else {
					date1 = old_format.parse(strDate1);
				}
			} catch (ParseException e) {
				// A missing entry reads as "" and fails to parse, so it gets the maximum date and
				// sorts ahead of every dated manga.
				date1 = new Date(Long.MAX_VALUE);
				e.printStackTrace();
			}
			try {
				if (strDate2.length() > 12) {
					date2 = src_format.parse(strDate2);
				} else {
					date2 = old_format.parse(strDate2);
				}
			} catch (ParseException e) {
				date2 = new Date(Long.MAX_VALUE);
				e.printStackTrace();
			}
			// parse either returns a date or throws, so this check only guards against a null
			// result.
			if (date2 == null || date1 == null)
				return 0;
			// Comparing date2 to date1 reverses the natural order, giving newest first.
			return date2.compareTo(date1);
		}

		@Override
		public void run() {
			try {
				if (mangaRef != null) {
					// The fragment is held strongly for the whole load; if it is detached by the
					// time the result is ready, getActivity() is null and the exception is caught
					// below, dropping the result.
					FragmentDownload fragment = mangaRef.get();
					final ArrayList<MangaInfo> filterList = loadDownloads(extras);
					if (fragment != null)
						fragment.getActivity().runOnUiThread(() -> showResult(fragment, filterList));
				}
			} catch (Exception er) {
				er.printStackTrace();
			}
		}

		private static void showResult(FragmentDownload fragment, ArrayList<MangaInfo> filterList) {
			fragment.showData(filterList);
		}
	}


	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.action_update_only);
		if (item != null) {
			// Alpha 255 marks the flagged-only filter as on and 100 as off, matching the toggle
			// below.
			item.getIcon().setAlpha(isShowUpdateOnly ? 255 : 100);
		}
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_update_only) {
			isShowUpdateOnly = !isShowUpdateOnly;

			if (isShowUpdateOnly == true) {
				item.getIcon().setAlpha(255);
			} else {
				item.getIcon().setAlpha(100);
			}
			// The filter change empties the list first, then reloads with the new setting.
			showUpdateOnly();
		}
		if (id == R.id.action_edit) {
			downloadAdapter.editMode = true;
		}
		if (id == R.id.action_cancel) {
			downloadAdapter.editMode = false;
		}
		if (id == R.id.action_remove) {
			// The list is read once, each removed name is taken out, and it is written back once
			// after the loop.
			ArrayList<String> downloadList = AppHelper.getInstance().getPrefs(getActivity()).getStringList("DOWNLOAD");
			for (String downloadDir : downloadAdapter.editList) {
				// Any running task for the manga is cancelled before its saved state is reset.
				AppHelper.getInstance().cancelTask(downloadDir);
				MangaInfo manga = MangaJsonStore.loadManga(downloadDir);
				if (manga != null) {
					manga.isDownloading = false;
					for (MangaInfo.ChapterInfo chapter : manga.chapterList) {
						// Each chapter goes back to status 0 with no images; once saved, status 2
						// no longer protects these chapters in AddDownload.
						chapter.downloadStatus = 0;
						chapter.downloadNumber = 0;
						chapter.imageList.clear();
					}
					manga.storage = "";
					MangaJsonStore.saveManga(manga);
				}
				// Strip characters that are not allowed in the folder path
				String folderPath = AppHelper.storageRootPath + "/" + downloadDir;
				// Keeps only ASCII letters, digits, underscore, Cyrillic letters, slash, dot and
				// hyphen, e.g. "One Piece!" becomes "OnePiece".
				folderPath = folderPath.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
				File folder = new File(folderPath);
				// A name that strips to nothing would point at the storage root itself, so it is
				// skipped.
				if (!downloadDir.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "").isEmpty()) try {
					// Only the folder's contents are removed; a missing folder throws, and that is
					// caught so the rest of the selection is still processed
					// Only a folder inside the storage root is emptied, so a name with ".." leads nowhere else.
					if (folder.getCanonicalPath().startsWith(new File(AppHelper.storageRootPath).getCanonicalPath() + File.separator))
						FileUtils.cleanDirectory(folder);
				} catch (Throwable ex) {
					ex.printStackTrace();
				}
				// The name leaves the list even when the folder cleanup failed.
				downloadList.remove(downloadDir);
			}
			AppHelper.getInstance().getPrefs(getActivity()).putStringList("DOWNLOAD", downloadList);
			AppHelper.getInstance().setKeepMenu(getContext(), true);
			downloadAdapter.editMode = false;
			mainExecutor.execute(new MangaLoader(this));
		}
		// Runs for every menu item, so edit-mode toggles redraw right away.
		downloadAdapter.notifyDataSetChanged();
		return super.onOptionsItemSelected(item);
	}

	private void showUpdateOnly() {
		arrManga.clear();
		downloadAdapter.cleanData();
		downloadAdapter.notifyDataSetChanged();
		mainExecutor.execute(new MangaLoader(this));
	}

	private void showData(ArrayList<MangaInfo> filterList) {
		arrManga.clear();
		arrManga.addAll(filterList);
		// The adapter's loading flag is cleared once results arrive, even when the list is empty.
		downloadAdapter.isLoading = false;
		downloadAdapter.notifyDataSetChanged();
	}
}
