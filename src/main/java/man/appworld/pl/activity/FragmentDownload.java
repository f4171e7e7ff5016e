/*
 * Shows the manga names stored under the "DOWNLOAD" preference list, with a menu to filter to
 * flagged entries, enter edit mode and remove selected entries. Loading runs as a DownloadLoadTask
 * on a single-thread executor. The task reads, filters and sorts the names off the UI thread, then
 * posts them to showData, which refills arrManga, the list the adapter draws. Removing an entry
 * resets that manga's saved chapter state, empties its storage folder, drops it from the
 * preference list and queues a reload. onCreateView creates arrManga and the adapter, so it must
 * run before onResume or any menu handler.
 */
package man.appworld.pl.activity;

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
import man.appworld.R;
import man.appworld.ShadowVerticalSpaceItemDecorator;
import man.appworld.VerticalSpaceItemDecorator;
import man.appworld.module.MangaInfo;
import man.appworld.module.MangaInfo.ChapterInfo;
import man.appworld.pl.adapter.DownloadAdap;

import app.core.MangaJsonStore;

import org.apache.commons.io.FileUtils;

public class FragmentDownload extends Fragment {

    /**
     * Flipped by the update-only menu item on the UI thread and read by the load task on the
     * executor thread.
     */
    private boolean isShowUpdateOnly = false;

    private DownloadAdap downloadAdapter;
    /**
     * The adapter holds this same list object, so it is refilled in place rather than replaced; it
     * stays null until onCreateView.
     */
    private ArrayList<MangaInfo> arrManga;

    private RecyclerView mangaListView;

    /**
     * One worker thread, so queued loads run one after another in submission order; after the
     * shutdown in onDestroy, further submissions are rejected.
     */
    private Executor mainExecutor = Executors.newSingleThreadExecutor();

    /**
     * Runs on the UI thread with a finished result; clearing isLoading before the notify lets the
     * adapter draw the rows.
     */
    private void showData(ArrayList<MangaInfo> arrData) {
        arrManga.clear();
        arrManga.addAll(arrData);
        downloadAdapter.isLoading = false;
        downloadAdapter.notifyDataSetChanged();
    }

    /**
     * Empties the visible rows first so stale entries vanish at once, then queues a load that
     * reads the newly toggled flag.
     */
    private void showUpdateOnly() {
        arrManga.clear();
        downloadAdapter.cleanData();
        downloadAdapter.notifyDataSetChanged();

        mainExecutor.execute(new DownloadLoadTask(this));
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        // The host must be a Main; any other activity makes the cast below throw
        // ClassCastException.
        super.onAttach(activity);
        ((Main) activity).onSectionAttached(4);
    }

    @SuppressLint("ResourceType")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_downloadlist, container, false);

        // enable action bar item
        setHasOptionsMenu(true);

        mangaListView = rootView.findViewById(R.id.listview_manga);

        // The list and adapter are rebuilt each time the view is created, and the adapter keeps a
        // reference to this list.
        arrManga = new ArrayList<>();
        downloadAdapter = new DownloadAdap(getActivity(), arrManga, -1);
        downloadAdapter.editMode = false;
        mangaListView.setAdapter(downloadAdapter);

        mangaListView.setLayoutManager(new LinearLayoutManager(getContext()));
        mangaListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 0));
        mangaListView.addItemDecoration(new VerticalSpaceItemDecorator(2));

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The ids are tested with separate ifs, and the adapter is redrawn after them whichever
        // item was chosen.
        if (id == R.id.action_update_only) {
            isShowUpdateOnly = !isShowUpdateOnly;
            // Alpha 255 marks the filter as on and 100 as off; onPrepareOptionsMenu reapplies the
            // same mapping when the menu is rebuilt.
            if (isShowUpdateOnly)
                item.getIcon().setAlpha(255);
            else
                item.getIcon().setAlpha(100);
            showUpdateOnly();
        }

        if (id == R.id.action_edit) {
            downloadAdapter.editMode = true;
        }

        if (id == R.id.action_cancel) {
            downloadAdapter.editMode = false;
        }

        if (id == R.id.action_remove) {
            // The stored list is read once, edited in memory for every selected name, and written
            // back once after the loop.
            ArrayList<String> downloads = AppHelper.getInstance().getPrefs(FragmentDownload.this.getActivity()).getStringList("DOWNLOAD");
            for (String tmpMangaName : downloadAdapter.editList) {
                AppHelper.getInstance().cancelTask(tmpMangaName);
                // When stored data exists, the download flag is cleared, every chapter loses its
                // status, count and images, the storage path is blanked, and the result is saved
                // back.
                final MangaInfo tmpInfo = MangaJsonStore.loadManga(tmpMangaName);
                if (tmpInfo != null) {
                    tmpInfo.isDownloading = false;
                    for (ChapterInfo chapter : tmpInfo.chapterList) {
                        chapter.downloadStatus = 0;
                        chapter.downloadNumber = 0;
                        chapter.imageList.clear();
                    }
                    tmpInfo.storage = "";
                    MangaJsonStore.saveManga(tmpInfo);
                }

                // The filter runs over the whole path, root included, and keeps only ASCII word
                // characters, Cyrillic letters, digits, slashes, dots and hyphens. For the name
                // "One Piece!", the folder becomes the root plus "/OnePiece".
                File tmpDirPart = new File((AppHelper.storageRootPath
                        + "/" + tmpMangaName).replaceAll("[^\\w\u0430-\u044F\u0410-\u042F0-9_/.-]+", ""));
                // This stricter filter also drops slashes and dots, so a name like "../" reduces
                // to nothing and the cleanup is skipped.
                if (!tmpMangaName.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_-]+", "").isEmpty()) try {
                    // Empties the folder but keeps the folder itself, only below the storage root.
                    // Any failure is logged, and the loop moves on to the next name.
                    if (tmpDirPart.getCanonicalPath().startsWith(new File(AppHelper.storageRootPath).getCanonicalPath() + File.separator)) FileUtils.cleanDirectory(tmpDirPart);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                // ArrayList.remove drops only the first equal entry, so a duplicated name leaves
                // one copy behind.
                downloads.remove(tmpMangaName);
            }
            AppHelper.getInstance().getPrefs(FragmentDownload.this.getActivity()).putStringList("DOWNLOAD", downloads);
            AppHelper.getInstance().setKeepMenu(getContext(), true);
            downloadAdapter.editMode = false;

            mainExecutor.execute(new DownloadLoadTask(this));
        }

        downloadAdapter.notifyDataSetChanged();

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.action_update_only);
        if (menuItem != null)
            menuItem.getIcon().setAlpha(isShowUpdateOnly ? 255 : 100);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        // An empty list, whether never loaded or loaded with no names, queues a fresh load;
        // otherwise the current rows are just redrawn.
        if (arrManga.size() == 0)
            mainExecutor.execute(new DownloadLoadTask(this));
        else
            downloadAdapter.notifyDataSetChanged();

        super.onResume();
    }

    /**
     * Returns a new instance of this fragment.
     */
    public static FragmentDownload newInstance() {
        return new FragmentDownload();
    }

    public FragmentDownload() {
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

    /**
     * Lets other code force a reload; it goes through the same single-thread queue as every other
     * load.
     */
    public void refreshData() {
        mainExecutor.execute(new DownloadLoadTask(this));
    }

    /**
     * Holds the fragment through a WeakReference and does all preference and store reads on the
     * executor thread. It touches views only through the posted showData call.
     */
    private class DownloadLoadTask implements Runnable {

        private WeakReference<FragmentDownload> fragmentRef;
        private String[] params;

        public DownloadLoadTask(FragmentDownload fragment, String... params) {
            if (fragment != null)
                fragmentRef = new WeakReference<>(fragment);
            this.params = params;
        }

        /**
         * Returns one MangaInfo per kept name, with only the name set. Any Throwable while reading
         * or sorting is logged, and the items gathered so far are returned, possibly unsorted.
         */
        private ArrayList<MangaInfo> loadItems(String... params) {
            ArrayList<MangaInfo> ret = new ArrayList<>();
            try {
                ArrayList<String> arrTemp = AppHelper.getInstance().getPrefsHelper().getStringList("DOWNLOAD");
                for (String temp : arrTemp) {
                    if (temp.length() > 150) {
                        // skip overly long entries
                        continue;
                    }
                    MangaInfo cInfo = new MangaInfo();
                    cInfo.name = temp;
                    if (fragmentRef.get().isShowUpdateOnly && !MangaJsonStore.isMangaFlagged(temp))
                        continue;
                    ret.add(cInfo);
                }
                final SharedPreferences pref = MyApplication.getContext().getSharedPreferences("MangaPolishInfo", Context.MODE_PRIVATE);
                // A missing setting defaults to 3, which keeps the stored order; any value other
                // than 1 or 2 also leaves the list unsorted.
                final int inmode = pref.getInt("OTHER_SORT", 3);
                switch (inmode) {
                    case 1: // sort by name
                        // String.compareTo orders by UTF-16 code unit, so it is case-sensitive:
                        // "Zeta" sorts before "alpha".
                        Collections.sort(ret, (source1, source2) -> source1.name.compareTo(source2.name));
                        break;
                    case 2: // sort by update date
                        Collections.sort(ret, new Comparator<MangaInfo>() {
                            // Captured once per sort, so every entry without a usable date gets
                            // the same time, and those entries compare equal to each other.
                            final Date now = new Date();
                            @Override
                            public int compare(MangaInfo source1, MangaInfo source2) {
                                SimpleDateFormat mangaUpdateFormat = new SimpleDateFormat("dd/MM/yy, HH:mm");
                                String timeStr1 = pref.getString(source1.name, "");
                                String timeStr2 = pref.getString(source2.name, "");
                                Date time1 = new Date();
                                Date time2 = new Date();
                                try {
                                    time1 = mangaUpdateFormat.parse(timeStr1);
                                } catch (ParseException e1) {
                                    // A missing key yields "", which fails to parse. That entry
                                    // then takes the sort's start time and lands ahead of entries
                                    // with earlier stored dates.
                                    time1 = now;
                                    e1.printStackTrace();
                                }
                                try {
                                    time2 = mangaUpdateFormat.parse(timeStr2);
                                } catch (ParseException e1) {
                                    time2 = now;
                                    e1.printStackTrace();
                                }

                                if (time2 == null || time1 == null)
                                    return 0;
                                // The arguments are reversed so the newest comes first: "05/03/21,
                                // 14:30" sorts ahead of "01/02/20, 09:00".
                                return time2.compareTo(time1);
                            }
                        });
                        break;
                    case 3: // no sort
                        break;
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            return ret;
        }

        @Override
        public void run() {
            try {
                if (fragmentRef != null)
                {
                    // The strong local reference keeps the fragment reachable for the whole load,
                    // so the fragmentRef.get() calls inside loadItems see the same object.
                    FragmentDownload threadFragment = fragmentRef.get(); // Save local copy
                    ArrayList<MangaInfo> loadedList = loadItems(params);

                    // If the fragment has detached, getActivity() returns null and this call
                    // throws; the catch logs it, and nothing is shown.
                    if (threadFragment != null)
                        threadFragment.getActivity().runOnUiThread(() -> threadFragment.showData(loadedList));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
