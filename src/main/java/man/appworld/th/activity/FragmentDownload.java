/*
 * Lists the manga named in the "DOWNLOAD" preference list and lets the user remove them with their
 * downloaded files. Loading runs on one background thread. MangaLoader reads the names, optionally
 * keeps only those MangaJsonStore flags, sorts them by a stored preference and posts the result to
 * the UI thread. There, showData refills arrManga for DownloadAdap. The menu toggles the
 * flagged-only filter and edit mode. Removing the entries in the adapter's editList cancels their
 * tasks, resets and saves their metadata, empties their folders and drops their names, then
 * reloads. The executor is shut down when the fragment is destroyed.
 */
package man.appworld.th.activity;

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
import man.appworld.ShadowVerticalSpaceItemDecorator;
import man.appworld.VerticalSpaceItemDecorator;
import man.appworld.module.MangaInfo;
import man.appworld.R;
import man.appworld.th.adapter.DownloadAdap;

import app.core.MangaJsonStore;

import org.apache.commons.io.FileUtils;

public class FragmentDownload extends Fragment{


    private RecyclerView mangaListView;
    private DownloadAdap downloadAdapter;
    /**
     * The list the adapter was created with. showData changes its contents rather than replacing
     * the field.
     */
    private ArrayList<MangaInfo> arrManga;
    private boolean isShowUpdateOnly = false;

    /**
     * Despite the name, this is a single background thread. Loads run one at a time in submission
     * order, so the last one queued is what stays on screen.
     */
    private Executor mainExecutor = Executors.newSingleThreadExecutor();

    public FragmentDownload(){

    }

    @Override
    public void onAttach(Activity activity)
    {
        // The host must be a Main, or the cast throws.
        super.onAttach(activity);
        ((Main) activity).onSectionAttached(4);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_download, container, false);

        setHasOptionsMenu(true);

        mangaListView = rootView.findViewById(R.id.mangaList);

        // A new empty list is made with each view, so the next onResume starts a load.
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

        if (id == R.id.action_update_only)
        {
            // Full alpha marks the filter as on and 100 of 255 marks it as off.
            // onPrepareOptionsMenu restores the same alpha when the menu is rebuilt.
            isShowUpdateOnly = !isShowUpdateOnly; //reverse
            if (isShowUpdateOnly)
                item.getIcon().setAlpha(255);
            else
                item.getIcon().setAlpha(100);

            showUpdateOnly();
        }
        if (id == R.id.action_edit)
            downloadAdapter.editMode = true;

        if (id == R.id.action_cancel)
            downloadAdapter.editMode = false;

        if (id == R.id.action_remove)
        {
            ArrayList<String> arrMangas = AppHelper.getInstance().getPrefs(getActivity()).getStringList("DOWNLOAD");

            // For each selected name, the task is cancelled before its metadata is reset and its
            // files are deleted.
            for(String mangaName : downloadAdapter.editList)
            {
                AppHelper.getInstance().cancelTask(mangaName);

                // A name with no stored metadata skips the reset, but its folder is still emptied
                // and its entry removed.
                MangaInfo mangaInfo = MangaJsonStore.loadManga(mangaName);
                if(mangaInfo != null) {
                    mangaInfo.isDownloading = false;
                    for (MangaInfo.ChapterInfo chap_item : mangaInfo.chapterList) {

                        //reset status of all chapters
                        chap_item.downloadStatus = 0;
                        chap_item.downloadNumber = 0;
                        chap_item.imageList.clear();
                    }
                    mangaInfo.storage = "";
                    //save manga metadata
                    MangaJsonStore.saveManga(mangaInfo);
                }

                //Local path to downloaded manga
                String downloadPath = (AppHelper.storageRootPath + "/" + mangaName).replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                File path        = new File(downloadPath);

                try
                {
                    // cleanDirectory deletes the contents but keeps the folder. A failure, such as
                    // a missing folder, is only logged, and the loop goes on to the next manga. A
                    // name stripped to nothing (or to only / and .) would name the storage root or
                    // above it, so no folder is emptied for it, nor for one a "../" leads outside the root.
                    if (!mangaName.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_-]+", "").isEmpty() && path.getCanonicalPath().startsWith(new File(AppHelper.storageRootPath.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "")).getCanonicalPath() + File.separator))
                        FileUtils.cleanDirectory(path);
                }
                catch (Throwable ex)
                {
                    ex.printStackTrace();
                }

                //remove out manga list
                arrMangas.remove(mangaName);
            }

            // The shortened list is written once, after the loop. ArrayList.remove dropped only
            // the first matching entry for each name.
            AppHelper.getInstance().getPrefs(getActivity()).putStringList("DOWNLOAD", arrMangas);
            AppHelper.getInstance().setKeepMenu(getContext(), true);

            downloadAdapter.editMode = false;
            mainExecutor.execute(new MangaLoader(this));

        }

        // This runs for every menu item, so edit-mode changes show at once.
        downloadAdapter.notifyDataSetChanged();

        return super.onOptionsItemSelected(item);
    }

    private void showUpdateOnly()
    {
        // The list and the adapter are emptied first, so the screen is blank until the filtered
        // load arrives.
        arrManga.clear();
        downloadAdapter.cleanData();
        downloadAdapter.notifyDataSetChanged();

        mainExecutor.execute(new MangaLoader(this));
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        MenuItem m = menu.findItem(R.id.action_update_only);
        if(m != null)
            m.getIcon().setAlpha(isShowUpdateOnly ? 255 : 100);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {

        // An empty list, including an empty load result, starts a fresh load on every resume.
        // Otherwise the rows are only redrawn.
        if(arrManga.size() == 0) {
            mainExecutor.execute(new MangaLoader(this));
        }
        else
        {
            downloadAdapter.notifyDataSetChanged();
        }

        super.onResume();
    }

    public static FragmentDownload newInstance() {

        return new FragmentDownload();
    }

    public void refreshData()
    {
        mainExecutor.execute(new MangaLoader(this));

    }

    /**
     * Static, with a weak reference, so a queued or running load does not keep a destroyed
     * fragment alive. If built with a null fragment, the reference stays null and run does
     * nothing.
     */
    private static class MangaLoader implements Runnable {
        private WeakReference<FragmentDownload> fragmentRef;

        private String[] args;

        public MangaLoader(FragmentDownload fragment, String... args)
        {
            if(fragment != null)
            {
                fragmentRef = new WeakReference<FragmentDownload>(fragment);
            }

            this.args = args;
        }

        private ArrayList<MangaInfo> loadMangaList(String... group_id)
        {
            ArrayList<MangaInfo> arrMangas = new ArrayList<>();

            try
            {


                ArrayList<String> all_mangas = AppHelper.getInstance().getPrefsHelper().getStringList("DOWNLOAD");

                for(String mangaName : all_mangas)
                {
                    //exclude
                    if(mangaName.length() > 150 ) continue;

                    // Only the name is filled in; no metadata is read here.
                    MangaInfo mangaItem = new MangaInfo();
                    mangaItem.name = mangaName;

                    // If the weak reference has been cleared, the exception is caught below and
                    // the names gathered so far are returned unsorted.
                    if(this.fragmentRef.get().isShowUpdateOnly)
                    {
                        if(!MangaJsonStore.isMangaFlagged(mangaName))
                            continue;
                    }


                    arrMangas.add(mangaItem);
                }


                /* Sort list manga */
                SharedPreferences prefs = MyApplication.getContext().getSharedPreferences("MangaThaiInfo", Context.MODE_PRIVATE);
                // The default 3, like any value other than 1 or 2, keeps the stored order.
                // AddDownload puts the latest download first in that order.
                int sort_type = prefs.getInt("OTHER_SORT", 3);
                if (sort_type == 2) { //Sort by saved date, newest first
                    // One current time for the whole sort keeps the comparison consistent.
                    final Date now = new Date();
                    Collections.sort(arrMangas, new Comparator<MangaInfo>() {
                        @Override
                        public int compare(MangaInfo m2, MangaInfo m1) {
                            // The parameters are swapped, so later dates sort first. Dates are
                            // stored in preferences under each manga name in "MMM dd, yyyy" form
                            // and parsed with the default locale's month names.
                            SimpleDateFormat sd = new SimpleDateFormat("MMM dd, yyyy");
                            String date1 = prefs.getString(m1.name, "");
                            String date2 = prefs.getString(m2.name, "");
                            Date dt1;

                            try {
                                dt1 = sd.parse(date1);

                            } catch (ParseException e1) {
                                // A missing or unparseable date counts as the current moment, so
                                // that entry sorts ahead of every entry with a past date.
                                dt1 = now;
                                e1.printStackTrace();
                            }

                            Date dt2;

                            try {
                                dt2 = sd.parse(date2);

                            } catch (ParseException e2) {
                                dt2 = now;
                                e2.printStackTrace();

                            }

                            if ((dt1 == null) || (dt2 == null)) {
                                return 0;
                            }

                            return dt1.compareTo(dt2);
                        }
                    });
                }
                else if (sort_type == 1) { //Sort by id
                    // String.compareTo is case-sensitive, so "Zeta" sorts before "alpha".
                    Collections.sort(arrMangas, (m1, m2) -> m1.name.compareTo(m2.name));
                }
            }
            catch (Throwable ex)
            {
                ex.printStackTrace();
            }


            return arrMangas;
        }

        @Override
        public void run() {

            try {

                // A null reference means the loader was built without a fragment, and nothing is
                // loaded.
                if (this.fragmentRef != null) {
                    FragmentDownload fragment = this.fragmentRef.get();

                    ArrayList<MangaInfo> arrManga = MangaLoader.this.loadMangaList(this.args);

                    // The adapter is updated on the UI thread. If the fragment has lost its
                    // activity, getActivity() returns null and the exception is only logged.
                    if(fragment != null)
                        fragment.getActivity().runOnUiThread(() -> MangaLoader.showDataOnUi(fragment, arrManga));

                }

            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        private static void showDataOnUi(FragmentDownload pFragment, ArrayList<MangaInfo> arrManga) {

            pFragment.showData(arrManga);

        }

    }

    private void showData(ArrayList<MangaInfo> arrDownloads)
    {


        arrManga.clear();
        arrManga.addAll(arrDownloads);
        // Tells the adapter that loading has finished before the rows are redrawn.
        downloadAdapter.isLoading = false;
        downloadAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }

    @Override
    public void onDestroy() {
        // After the shutdown below, loads already queued still run, but any later execute throws
        // RejectedExecutionException.
        super.onDestroy();
        ((ExecutorService) mainExecutor).shutdown();

    }

    @Override
    public void onDetach() {
        super.onDetach();


    }
}
