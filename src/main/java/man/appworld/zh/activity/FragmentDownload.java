/*
 * Shows the user's downloaded mangas, can filter them down to flagged ones, and removes selected
 * ones along with their files. The names come from the "DOWNLOAD" string list in app prefs. A
 * DownloadLoader runs on a single-thread executor: it builds, filters and sorts MangaInfo entries
 * off the UI thread, then posts them to showData, which refills the adapter's list. onResume, the
 * filter toggle, removal and refreshData all reload through this same executor, so loads run one
 * after another.
 */
package man.appworld.zh.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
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
import man.appworld.zh.adapter.DownloadAdap;

import app.core.MangaJsonStore;

import org.apache.commons.io.FileUtils;

public class FragmentDownload extends Fragment {
    private RecyclerView mangaListView;

    /**
     * The same list object given to DownloadAdap, so it is refilled in place and never replaced.
     */
    private ArrayList<MangaInfo> arrManga;
    private DownloadAdap downloadAdapter;

    /**
     * Read by DownloadLoader on the worker thread to decide whether to keep only flagged mangas.
     */
    private boolean isShowUpdateOnly = false;
    /**
     * One thread, so queued loads finish in the order they were submitted.
     */
    private Executor mainExecutor = Executors.newSingleThreadExecutor();

    /**
     * Changes the adapter's data, so it must run on the UI thread; DownloadLoader posts it there.
     */
    private void showData(ArrayList<MangaInfo> arr)
    {
        arrManga.clear();
        arrManga.addAll(arr);
        downloadAdapter.isLoading = false;

        downloadAdapter.notifyDataSetChanged();
    }

    /**
     * Empties the visible list at once, so the old entries disappear while the filtered reload
     * runs.
     */
    private void showUpdateOnly(){
        arrManga.clear();
        downloadAdapter.cleanData();
        downloadAdapter.notifyDataSetChanged();
        mainExecutor.execute(new DownloadLoader(this));
    }

    /**
     * Reports section 4 to the hosting Main activity.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        ((Main) activity).onSectionAttached(4);
    }

    public FragmentDownload() {
    }

    public static FragmentDownload newInstance(){
        return new FragmentDownload();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_download, container, false);

        setHasOptionsMenu(true);
        mangaListView = view.findViewById(R.id.mangaList);

        arrManga = new ArrayList<>();
        // -1 is passed to the adapter as is.
        downloadAdapter = new DownloadAdap(getActivity(), arrManga, -1);
        downloadAdapter.editMode = false;

        mangaListView.setAdapter(downloadAdapter);
        mangaListView.setLayoutManager(new LinearLayoutManager(getContext()));
        RecyclerView.ItemDecoration VerticalSpaceItemDecoration = new ShadowVerticalSpaceItemDecorator(getContext(), 0);
        mangaListView.addItemDecoration(VerticalSpaceItemDecoration);
        VerticalSpaceItemDecoration = new VerticalSpaceItemDecorator(2);
        mangaListView.addItemDecoration(VerticalSpaceItemDecoration);

        return view;

    }

    @Override
    public void onResume() {
        // Loads only when the list is empty, so rows already shown are just redrawn; an empty
        // download list therefore reloads on every resume.
        if(arrManga.size() == 0){
            mainExecutor.execute(new DownloadLoader(this));
        }else{
            downloadAdapter.notifyDataSetChanged();
        }
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // After shutdown, loads already queued still finish, but any later execute call is
        // rejected with an exception.
        super.onDestroy();
        ((ExecutorService) mainExecutor).shutdown();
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
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem searchItem = menu.findItem(R.id.action_update_only);
        if(searchItem != null) {
            final Drawable button = searchItem.getIcon();
            // Full opacity when the filter is on and 100 of 255 when it is off, matching the
            // toggle below.
            button.setAlpha(isShowUpdateOnly ? 255 : 100);
        }

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.action_update_only:
                isShowUpdateOnly = !isShowUpdateOnly;
                if(isShowUpdateOnly) {
                    item.getIcon().setAlpha(255);
                }else {
                    item.getIcon().setAlpha(100);
                }
                showUpdateOnly();
                break;
            case R.id.action_edit:
                downloadAdapter.editMode = true;
                break;
            case R.id.action_cancel:
                downloadAdapter.editMode = false;
                break;
            case R.id.action_remove:
                // For each selected name: cancels its task, resets the saved manga so no chapter
                // counts as downloaded and none has images, empties its folder, and drops the name
                // from the download list, which is saved once after the loop.
                ArrayList downs = AppHelper.getInstance().getPrefs(getActivity()).getStringList("DOWNLOAD");
                for(String removeItem : downloadAdapter.editList){
                    AppHelper.getInstance().cancelTask(removeItem);
                    MangaInfo manga = MangaJsonStore.loadManga(removeItem);
                    if(manga != null) {
                        manga.isDownloading = false;
                        for(MangaInfo.ChapterInfo chapter : manga.chapterList) {
                            chapter.downloadStatus = 0;
                            chapter.downloadNumber = 0;
                            chapter.imageList.clear();
                        }
                        manga.storage = "";
                        MangaJsonStore.saveManga(manga);
                    }

                    String dirName = AppHelper.storageRootPath + "/" + removeItem;
                    // Removes from the path every character outside a fixed set of letters, digits
                    // and '_', '/', '.', '-'.
                    dirName = dirName.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+","");
                    File dir = new File(dirName);
                    // With '/' and '.' also stripped, the name must keep at least one character,
                    // so a name made only of dots or slashes is never cleaned.
                    if (!removeItem.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_-]+", "").isEmpty()) try {
                        // Empties the folder but keeps it; a missing folder throws and is only
                        // logged.
                        // Only a folder inside the storage root is emptied.
                        if (dir.getCanonicalPath().startsWith(new File(AppHelper.storageRootPath.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "")).getCanonicalPath() + File.separator))
                            FileUtils.cleanDirectory(dir);
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }

                    downs.remove(removeItem);
                }
                AppHelper.getInstance().getPrefs(getActivity()).putStringList("DOWNLOAD", downs);
                AppHelper.getInstance().setKeepMenu(getContext(), true);
                downloadAdapter.editMode = false;
                // Reloads so the removed names disappear from the list.
                mainExecutor.execute(new DownloadLoader(this));
                break;
        }

        // Redraws after every menu action, so edit-mode switches show at once.
        downloadAdapter.notifyDataSetChanged();
        return super.onOptionsItemSelected(item);
    }

    public void refreshData(){
        mainExecutor.execute(new DownloadLoader(this));
    }

    /**
     * Static and holding the fragment only weakly, so a queued or running load does not keep a
     * destroyed fragment alive; if the fragment is gone, the result is dropped.
     */
    private static class DownloadLoader implements Runnable {
        private WeakReference<FragmentDownload> fragmentRef;
        private String[] extras;
        public DownloadLoader(FragmentDownload fragment, String... extra)
        {
            // With a null fragment, fragmentRef stays null and run does nothing.
            if(fragment != null)
                this.fragmentRef = new WeakReference<>(fragment);

            this.extras = extra;

        }

        private ArrayList<MangaInfo> loadMangaList(String... extra)
        {
            ArrayList<MangaInfo> mangaArr = new ArrayList<>();
            try{
                // Reads the same list through the app-wide prefs helper rather than through an
                // activity.
                ArrayList<String> downs = AppHelper.getInstance().getPrefsHelper().getStringList("DOWNLOAD");
                for (String search : downs){
                    // Names longer than 150 characters are skipped.
                    if(search.length() > 150)
                        continue;

                    // Each entry is a new MangaInfo with only its name set.
                    MangaInfo manga = new MangaInfo();
                    manga.name = search;

                    // In update-only mode, names that MangaJsonStore does not report as flagged
                    // are dropped.
                    if(fragmentRef.get().isShowUpdateOnly && !MangaJsonStore.isMangaFlagged(search))
                        continue;

                    mangaArr.add(manga);
                }

                final SharedPreferences prefs = MyApplication.getContext().getSharedPreferences("MangaChineseInfo", Context.MODE_PRIVATE);
                // 1 sorts by name and 2 by stored date; the default 3, and any other value, keep
                // the stored order, which AddDownload keeps with the latest first.
                int other_sort = prefs.getInt("OTHER_SORT", 3);

                switch (other_sort){
                    case 1: //A -> Z
                        Collections.sort(mangaArr, DownloadLoader::compareByName);
                        break;
                    case 2:
                        // One current time for the whole sort keeps the comparator consistent.
                        final Date now = new Date();
                        Collections.sort(mangaArr, new Comparator<MangaInfo>() {
                            @Override
                            public int compare(MangaInfo a1, MangaInfo a2) {
                                // Dates are read from these prefs under "DATE-" plus the manga name and parsed
                                // in the default locale, and the newest sorts first. A missing or
                                // unparsable date counts as the current time, so that manga sorts
                                // to the top.
                                SimpleDateFormat formatter = new SimpleDateFormat("MMM dd, yyyy");
                                String adds1 = prefs.getString("DATE-" + a1.name, "");
                                String adds2 = prefs.getString("DATE-" + a2.name, "");
                                Date date1 = null, date2 = null;
                                try {
                                    date1 = formatter.parse(adds1);
                                } catch (ParseException e) {
                                    date1 = now;
                                    e.printStackTrace();
                                }
                                try {
                                    date2 = formatter.parse(adds2);
                                } catch (ParseException e) {
                                    date2 = now;
                                    e.printStackTrace();
                                }
                                if (date2 != null && date1 != null)
                                    return date2.compareTo(date1);

                                return 0;
                            }
                        });
                        break;

                }

            }catch (Throwable ex){
                // Any error is printed, and the list as built up to that point is returned.
                ex.printStackTrace();
            }

            return mangaArr;
        }

        private static int compareByName(MangaInfo a1, MangaInfo a2) {
            // Case-sensitive comparison by UTF-16 code units, so "Zeta" sorts before "alpha".
            return a1.name.compareTo(a2.name);
        }

        private static void showList(FragmentDownload myObj, ArrayList<MangaInfo> result)
        {
            myObj.showData(result);
        }
        @Override
        public void run() {
            try {
                if (fragmentRef != null) {
                    //Do background task:

                    FragmentDownload myObj = fragmentRef.get();

                    // myObj holds a strong reference, so the fragment stays alive until this run
                    // ends.
                    ArrayList<MangaInfo> result = loadMangaList(extras);

                    // UI changes must happen on the main thread; getActivity() must still be
                    // non-null at this point.
                    if(myObj != null){
                        //Return result to UI Thread:
                        myObj.getActivity().runOnUiThread( () -> {
                            showList(myObj, result);
                        });
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
