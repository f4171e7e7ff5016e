/*
 * Lists the manga whose names are in the DOWNLOAD string list, building the list on a single
 * background thread and handing it to DownloadAdap on the UI thread. LoadDataTask can limit the
 * list to manga flagged by MangaJsonStore and sorts it by the OTHER_SORT preference, then showData
 * refills the arrManga list that the adapter shares. Menu actions toggle the flagged-only filter
 * or switch the adapter's edit mode. The remove action resets each manga in the adapter's
 * editList, empties its storage folder and drops its name from DOWNLOAD before reloading.
 */
package man.appworld.ar.activity;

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
import man.appworld.ShadowVerticalSpaceItemDecorator;
import man.appworld.VerticalSpaceItemDecorator;
import man.appworld.ar.adapter.DownloadAdap;
import man.appworld.R;
import man.appworld.module.MangaInfo;
import man.appworld.module.MangaInfo.ChapterInfo;

import app.core.MangaJsonStore;

import org.apache.commons.io.FileUtils;

public class FragmentDownload extends Fragment {

    private RecyclerView mangaListView;

    private DownloadAdap downloadAdapter;
    private ArrayList<MangaInfo> arrManga;
    private boolean isShowUpdateOnly = false;

    //Multi-Thread
    private Executor mainExecutor = Executors.newSingleThreadExecutor();

    private static class LoadDataTask implements Runnable {

        //weak reference to prevent memory leak
        private WeakReference<FragmentDownload> contextRef;
        private String[] args;

        /**
         * A null fragment leaves contextRef null, and run then returns without loading.
         */
        public LoadDataTask(FragmentDownload context, String... parameters) {
            if (context != null)
                contextRef = new WeakReference<FragmentDownload>(context);
            args = parameters;
        }

        /**
         * Each entry becomes a MangaInfo that holds only its name, and no other manga data is
         * loaded here. Any error ends the work and returns the list as it stands.
         */
        private ArrayList<MangaInfo> loadMangaList(String... args) {
            ArrayList<MangaInfo> arrManga2 = new ArrayList<>();
            try {
                ArrayList<String> lines = AppHelper.getInstance().getPrefsHelper().getStringList("DOWNLOAD");
                for (String mangaName : lines) {
                    // prevent wrong record
                    if (mangaName.length() > 150) continue;

                    MangaInfo item = new MangaInfo();
                    item.name = mangaName;

                    //showing only updated manga
                    if (contextRef.get().isShowUpdateOnly && !MangaJsonStore.isMangaFlagged(mangaName))
                        continue;
                    arrManga2.add(item);
                }

                SharedPreferences sp = MyApplication.getContext().getSharedPreferences("MangaArabInfo", Context.MODE_PRIVATE);
                // OTHER_SORT picks the order. 1 sorts by name, and 2 sorts by a date stored under
                // "DATE-" + name in MangaArabInfo, newest first. Any other value, 3 by default,
                // keeps the DOWNLOAD order, which is most recently saved first.
                int mangaOrderType = sp.getInt("OTHER_SORT", 3);
                if (mangaOrderType == 1) {
                    // Uses plain String.compareTo, so names starting with an uppercase letter sort
                    // before lowercase ones.
                    Collections.sort(arrManga2, (a, b) -> compareByTitle(a, b));
                } else if (mangaOrderType == 2) {
                    final Date now = new Date();
                    java.util.Collections.sort(arrManga2, new java.util.Comparator<MangaInfo>() {
                        @Override
                        public int compare(MangaInfo a, MangaInfo b) {
                            // A stored date must match the "yyyy ,MMM dd" pattern, with month
                            // names parsed in the device's default locale. A missing or unparsable
                            // date counts as now, so that manga sorts among the newest.
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy ,MMM dd");
                            String str_a = sp.getString("DATE-" + a.name, "");
                            String str_b = sp.getString("DATE-" + b.name, "");
                            Date aDate;
                            try {
                                aDate = sdf.parse(str_a);
                            } catch (ParseException e) {
                                aDate = now;
                                e.printStackTrace();
                            }
                            Date bDate;
                            try {
                                bDate = sdf.parse(str_b);
                            } catch (ParseException e) {
                                bDate = now;
                                e.printStackTrace();
                            }
                            if (bDate == null || aDate == null) return 0;
                            // Comparing b to a, rather than a to b, puts later dates first.
                            return bDate.compareTo(aDate);
                        }
                    });
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

            return arrManga2;
        }

        @Override
        public void run() {
            try {
                // The fragment is read from the weak reference before loading. If it has already
                // been collected, the loaded list is dropped. Otherwise the list is posted to its
                // activity's UI thread.
                if (contextRef == null) return;

                final FragmentDownload fragmentDownload = contextRef.get();
                final ArrayList<MangaInfo> arrManga2 = loadMangaList(args);
                if (fragmentDownload != null) {
                    fragmentDownload.getActivity().runOnUiThread(() -> showDataOnUi(fragmentDownload, arrManga2));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        private static int compareByTitle(MangaInfo a, MangaInfo b) {
            return a.name.compareTo(b.name);
        }

        private static void showDataOnUi(FragmentDownload fragmentDownload, ArrayList<MangaInfo> arrManga2) {
            fragmentDownload.showData(arrManga2);
        }

    }

    private void showData(ArrayList<MangaInfo> arrManga2) {
        // arrManga is the list the adapter was constructed with, so it is refilled in place rather
        // than replaced. isLoading on the adapter is cleared only here.
        arrManga.clear();
        arrManga.addAll(arrManga2);
        downloadAdapter.isLoading = false;
        downloadAdapter.notifyDataSetChanged();
    }

    /**
     * Empties the list and the adapter at once, then queues a reload. The reload reads the new
     * isShowUpdateOnly value.
     */
    private void showUpdateOnly() {
        arrManga.clear();
        downloadAdapter.cleanData();
        downloadAdapter.notifyDataSetChanged();
        mainExecutor.execute(new LoadDataTask(FragmentDownload.this));
    }

    public static FragmentDownload newInstance() {
        return new FragmentDownload();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((Main) activity).onSectionAttached(4);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_downloadlist, container, false);
        setHasOptionsMenu(true);

        mangaListView = root.findViewById(R.id.listview_manga);

        arrManga = new ArrayList<>();
        downloadAdapter = new DownloadAdap(getActivity(), arrManga, -1);
		downloadAdapter.editMode = false;
        mangaListView.setAdapter(downloadAdapter);

        mangaListView.setLayoutManager(new LinearLayoutManager(getContext()));

        mangaListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 0));
        mangaListView.addItemDecoration(new VerticalSpaceItemDecorator(2));

        return root;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem menu_update_only = menu.findItem(R.id.action_update_only);
        // Alpha 255 marks the filter as on and 100 as off, the same values that are set when the
        // item is tapped.
        if (menu_update_only != null) menu_update_only.getIcon().setAlpha(isShowUpdateOnly ? 255 : 100);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_update_only) {
            isShowUpdateOnly = !isShowUpdateOnly;
            if (isShowUpdateOnly)
                item.getIcon().setAlpha(255);
            else item.getIcon().setAlpha(100);

            showUpdateOnly();
        }

        if (id == R.id.action_edit) {
            downloadAdapter.editMode = true;
        }
        if (id == R.id.action_cancel) {
            downloadAdapter.editMode = false;
        }
        if (id == R.id.action_remove) {
            ArrayList<String> lines = AppHelper.getInstance().getPrefs(getActivity()).getStringList("DOWNLOAD");
            // For each selected name, the download task is cancelled and the saved chapters are
            // reset to not downloaded with no images. The storage path is cleared, the folder is
            // emptied and the name is removed from DOWNLOAD.
            for (String mangaName : downloadAdapter.editList) {
                AppHelper.getInstance().cancelTask(mangaName);

                MangaInfo mangaInfo = MangaJsonStore.loadManga(mangaName);
                if (mangaInfo != null) {
                    mangaInfo.isDownloading = false;
                    for (ChapterInfo chapterInfo : mangaInfo.chapterList) {
                        chapterInfo.downloadStatus = 0;
                        chapterInfo.downloadNumber = 0;
                        chapterInfo.imageList.clear();
                    }
                    mangaInfo.storage = "";
                    MangaJsonStore.saveManga(mangaInfo);
                }

                // Strips from the whole path every character outside word characters, the listed
                // letter ranges, digits, underscore, slash, dot and hyphen.
                String rootPath = (AppHelper.storageRootPath + "/" + mangaName).replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                File dir = new File(rootPath);
                // A name that keeps nothing but / and . (an Arabic-only name keeps nothing) would
                // point at the storage root or above it, so its folder is left alone, as is any
                // folder outside the storage root.
                if (!mangaName.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_-]+", "").isEmpty()) try {
                    // Comparing canonical paths with a trailing separator accepts only folders
                    // strictly inside the storage root. cleanDirectory empties the folder but does
                    // not delete it.
                    if (dir.getCanonicalPath().startsWith(new File(AppHelper.storageRootPath).getCanonicalPath() + File.separator)) FileUtils.cleanDirectory(dir);
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
                lines.remove(mangaName);
            }
            // The list is written once after the loop, so all removals are saved together.
            AppHelper.getInstance().getPrefs(getActivity()).putStringList("DOWNLOAD", lines);
            AppHelper.getInstance().setKeepMenu(getContext(), true);
            downloadAdapter.editMode = false;
            // The reload is queued after DOWNLOAD is saved, and the single thread runs it after
            // any earlier reload.
            mainExecutor.execute(new LoadDataTask(FragmentDownload.this));
        }

        // Runs for every menu item, so switching edit mode also redraws the rows.
        downloadAdapter.notifyDataSetChanged();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        // Loads only when the list is empty, such as on first show. Otherwise the existing rows
        // are just redrawn.
        if (arrManga.size() == 0) {
            mainExecutor.execute(new LoadDataTask(FragmentDownload.this));
        } else downloadAdapter.notifyDataSetChanged();
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        ((ExecutorService) mainExecutor).shutdown();
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Queues a reload on the same thread, behind any reload that is already waiting.
     */
    public void refreshData() {
        mainExecutor.execute(new LoadDataTask(FragmentDownload.this));
    }
}
