/*
 * Lists the manga in the DOWNLOAD preference list and lets the user remove them in edit mode.
 * Loading runs as LoadTask on a single background thread. It reads the names, keeps only manga
 * that MangaJsonStore flags if the filter is on, sorts them by the OTHER_SORT setting, and posts
 * the result to the UI thread. There showData copies it into arrManga, the list DownloadAdap was
 * built on, so that list is changed in place. Removal resets each chosen manga's saved record,
 * empties its storage folder, drops it from DOWNLOAD and reloads.
 */
package man.appworld.en.activity;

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
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import man.appworld.AppHelper;
import man.appworld.MyApplication;
import man.appworld.R;
import man.appworld.ShadowVerticalSpaceItemDecorator;
import man.appworld.VerticalSpaceItemDecorator;
import man.appworld.en.adapter.DownloadAdap;
import man.appworld.module.MangaInfo;

import app.core.MangaJsonStore;

import org.apache.commons.io.FileUtils;

public class FragmentDownload extends Fragment {

    private DownloadAdap downloadAdapter;
    private RecyclerView mangaListView;

    /**
     * Created in onCreateView; onResume reads its size, so the view must have been created first.
     */
    private ArrayList<MangaInfo> arrManga;

    /**
     * When true, loads keep only the manga that MangaJsonStore.isMangaFlagged reports. The
     * action_update_only item toggles it.
     */
    private boolean isShowUpdateOnly = false;

    /**
     * A single worker thread, so queued loads run one at a time in submission order and post their
     * results in that order. onDestroy shuts it down.
     */
    private Executor mainExecutor = Executors.newSingleThreadExecutor();

    private void showData(ArrayList<MangaInfo> data) {
        // Runs on the UI thread. Clearing and refilling keeps the adapter's reference to the same
        // list valid.
        arrManga.clear();
        arrManga.addAll(data);
        downloadAdapter.isLoading = false;
        downloadAdapter.notifyDataSetChanged();
    }

    private void showUpdateOnly() {
        // The old rows are cleared and drawn empty at once, before the filtered load finishes.
        arrManga.clear();
        downloadAdapter.cleanData();
        downloadAdapter.notifyDataSetChanged();
        mainExecutor.execute(new LoadTask(FragmentDownload.this));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((Main) activity).onSectionAttached(4);
    }

    public static FragmentDownload newInstance() {
        return new FragmentDownload();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_download, container, false);

        setHasOptionsMenu(true);

        mangaListView = rootView.findViewById(R.id.mangaList);

        arrManga = new ArrayList<>();

        downloadAdapter = new DownloadAdap(getActivity(), arrManga, -1);
        downloadAdapter.editMode = false;
        mangaListView.setAdapter(downloadAdapter);
        mangaListView.setLayoutManager(new LinearLayoutManager(this.getContext()));
        mangaListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(this.getContext(), 0));
        mangaListView.addItemDecoration(new VerticalSpaceItemDecorator(2));

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_update_only) {
            // XOR with true flips the flag on each tap. The icon is drawn fully opaque (255) when
            // the filter is on and faded (100) when it is off.
            isShowUpdateOnly ^= true;

            if (isShowUpdateOnly) {
                item.getIcon().setAlpha(255);
            } else {
                item.getIcon().setAlpha(100);
            }

            showUpdateOnly();
        }

        if (id == R.id.action_edit) {
            downloadAdapter.editMode = true;
        }
        if (id == R.id.action_cancel) {
            downloadAdapter.editMode = false;
        }

        if(id == R.id.action_remove) {

            List<String> arrMangaName = AppHelper.getInstance().getPrefs(getActivity()).getStringList("DOWNLOAD");

            // Each name picked in edit mode is passed to cancelTask, its saved record is reset,
            // its folder is emptied, and it is dropped from the DOWNLOAD list. That list is saved
            // once, after the loop.
            for (String name : downloadAdapter.editList) {
                AppHelper.getInstance().cancelTask(name);

                // When loadManga returns null, the reset is skipped, but the folder and the list
                // entry are still handled.
                MangaInfo manga = MangaJsonStore.loadManga(name);
                if (manga != null) {
                    manga.isDownloading = false;
                    for (MangaInfo.ChapterInfo chapter : manga.chapterList) {
                        chapter.downloadStatus = 0;
                        chapter.downloadNumber = 0;
                        chapter.imageList.clear();
                    }
                    manga.storage = "";
                    MangaJsonStore.saveManga(manga);
                }

                String path = AppHelper.storageRootPath + "/" + name;
                // Strips every run of characters other than word characters, the Cyrillic letters
                // а-я and А-Я, digits, underscore, slash, dot and hyphen; for example, My Manga!
                // becomes MyManga.
                path = path.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");

                File deleting = new File(path);

                // A name that strips to nothing would leave the path at the root folder itself, so
                // it is skipped. The separator appended to the root keeps a sibling folder such as
                // root2 from passing as inside root.
                if (!name.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "").isEmpty()) try {
                    // Empties the folder but keeps the folder itself. A missing folder throws, is
                    // logged, and the loop goes on. Only a folder inside the storage root is emptied.
                    if (deleting.getCanonicalPath().startsWith(new File(AppHelper.storageRootPath.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "")).getCanonicalPath() + File.separator))
                        FileUtils.cleanDirectory(deleting);
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }

                arrMangaName.remove(name);
            }
            AppHelper.getInstance().getPrefs(getActivity()).putStringList("DOWNLOAD", arrMangaName);

            AppHelper.getInstance().setKeepMenu(getContext(), true);

            // Leaving edit mode here too; the notifyDataSetChanged after this block runs for every
            // menu item, so edit, cancel, toggle and removal changes are all redrawn.
            downloadAdapter.editMode = false;
            mainExecutor.execute(new LoadTask(FragmentDownload.this));
        }

        downloadAdapter.notifyDataSetChanged();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu (Menu menu) {
        MenuItem mItemNewManga = menu.findItem(R.id.action_update_only);

        if(mItemNewManga != null) {
            // The filter icon follows the current filter state each time the menu is prepared.
            mItemNewManga.getIcon().setAlpha(isShowUpdateOnly ? 255 : 100);
        }

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume () {
        // An empty list means nothing has been shown yet, so a load is queued. A load that finds
        // no manga leaves the list empty, so the next resume loads again.
        if (arrManga.size() == 0) {
            mainExecutor.execute(new LoadTask(FragmentDownload.this));
        } else {
            downloadAdapter.notifyDataSetChanged();
        }

        super.onResume();
    }

    /**
     * shutdown lets an already queued load finish but accepts no new tasks. The cast holds because
     * the field is built by newSingleThreadExecutor.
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
    public void onDetach(){
        super.onDetach();
    }

    public void refreshData() {
        mainExecutor.execute(new LoadTask(FragmentDownload.this));
    }

    private class LoadTask implements Runnable {
        /**
         * Held weakly so that a queued task does not keep a destroyed fragment alive; run checks
         * it before posting.
         */
        private WeakReference<FragmentDownload> downloadRef;
        private String[] taskArgs;

        public LoadTask(FragmentDownload download, String... params) {
            if (download != null) downloadRef = new WeakReference<FragmentDownload>(download);
            taskArgs = params;
        }

        private ArrayList<MangaInfo> loadMangas(String... filter) {
            ArrayList<MangaInfo> result = new ArrayList<>();

            try {
                List<String> arrList = AppHelper.getInstance().getPrefsHelper().getStringList("DOWNLOAD");
                for (String manga : arrList) {
                    // Names longer than 150 characters are skipped. Each kept entry is a MangaInfo
                    // that carries only its name.
                    if (manga.length() > 150) continue;

                    MangaInfo manga2 = new MangaInfo();
                    manga2.name = manga;

                    // Reads the filter flag through the weak reference. If that reference has been
                    // cleared, the catch below returns the entries gathered so far, unsorted.
                    if (downloadRef.get().isShowUpdateOnly && !MangaJsonStore.isMangaFlagged(manga)) {
                        continue;
                    }

                    result.add(manga2);
                }

                final SharedPreferences prefs = MyApplication.getContext().getSharedPreferences("MangaOnlineInfo", Context.MODE_PRIVATE);
                // A value of 1 sorts by name and 2 by stored date. Any other value, including the
                // default 3, keeps the stored order, which AddDownload keeps with the latest
                // queued manga first.
                int sort = prefs.getInt("OTHER_SORT",3);

                if(sort==1) {
                    // String.compareTo is case-sensitive, so Zeta sorts before alpha.
                    Collections.sort(result, (lhs, rhs) -> lhs.name.compareTo(rhs.name));
                } else if(sort==2) {
                    // Taken once, so every entry without a parseable date gets the same time and
                    // compares equal to the others like it.
                    final Date now = new Date();
                    Collections.sort(result, new Comparator<MangaInfo>() {
                        @Override
                        public int compare(MangaInfo lhs, MangaInfo rhs) {
                            // The date is stored under "DATE-" + name in MangaOnlineInfo, as MMM
                            // dd, yyyy with default-locale month names. Newest comes first. A
                            // missing or unparseable date counts as now, so such entries sort
                            // ahead of past dates.
                            SimpleDateFormat dFormat = new SimpleDateFormat("MMM dd, yyyy");
                            String strLhs = prefs.getString("DATE-" + lhs.name,"");
                            String strRhs = prefs.getString("DATE-" + rhs.name,"");

                            Date dLhs, dRhs;

                            try {
                                dLhs = dFormat.parse(strLhs);
                            } catch (ParseException ex) {
                                dLhs = now;
                                ex.printStackTrace();
                            }

                            try {
                                dRhs = dFormat.parse(strRhs);
                            } catch (ParseException ex) {
                                dRhs = now;
                                ex.printStackTrace();
                            }
                            // Comparing right against left puts the newest first: Jan 02, 2020
                            // sorts before Jan 01, 2020.
                            return dRhs != null && dLhs != null ? dRhs.compareTo(dLhs) : 0;
                        }
                    });
                }

            } catch (Throwable ex) {
                ex.printStackTrace();
            }

            return result;
        }

        @Override
        public void run() {
            try {
                if (downloadRef == null) return;
                FragmentDownload download = downloadRef.get();

                // The load runs even when the fragment is gone; the null check afterwards only
                // decides whether the result is posted.
                ArrayList<MangaInfo> result = loadMangas(taskArgs);

                if (download == null) return;
                // Adapter updates must happen on the UI thread, so the result is handed over
                // through runOnUiThread.
                download.getActivity().runOnUiThread(() -> updateList(download, result));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        private static void updateList(FragmentDownload download, ArrayList<MangaInfo> result) {
            download.showData(result);
        }
    }
}
