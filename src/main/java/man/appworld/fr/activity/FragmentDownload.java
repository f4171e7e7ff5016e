/*
 * Lists the manga named in the DOWNLOAD preference list and lets the user filter, sort and remove
 * them. LoadTask runs on a single-thread executor: it builds name-only MangaInfo entries, drops
 * names over 150 characters, keeps only flagged manga when the update-only filter is on, sorts by
 * the OTHER_SORT preference and posts the result to the UI thread, where showData refills
 * arrManga. Menu actions switch the filter and DownloadAdap's edit mode; removal resets each
 * selected manga's stored record, empties its download folder, drops it from DOWNLOAD and reloads.
 * Loads run one after another in the order queued, and onDestroy shuts the executor down.
 */
package man.appworld.fr.activity;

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
import man.appworld.fr.adapter.DownloadAdap;
import man.appworld.module.MangaInfo;

import app.core.MangaJsonStore;

import org.apache.commons.io.FileUtils;

public class FragmentDownload extends Fragment {

    /**
     * Created in onCreateView and handed to DownloadAdap; showData and showUpdateOnly clear and
     * refill this same list rather than assigning a new one.
     */
    private ArrayList<MangaInfo> arrManga;
    private RecyclerView mangaListView;
    private DownloadAdap downloadAdapter;
    /**
     * Read by LoadTask.loadManga on the executor thread when deciding which names to keep.
     */
    private boolean isShowUpdateOnly = false;

    /**
     * A single worker runs queued loads one at a time, so two loads never build lists at once and
     * their results are posted in queue order.
     */
    private Executor mainExecutor = Executors.newSingleThreadExecutor();

    private void showData(ArrayList<MangaInfo> arrManga){
        this.arrManga.clear();
        this.arrManga.addAll(arrManga);

        // Runs on the UI thread, posted by LoadTask.run; the adapter's loading flag is cleared
        // before the redraw.
        downloadAdapter.isLoading = false;
        downloadAdapter.notifyDataSetChanged();
    }

    public void refreshData(){
        mainExecutor.execute(new LoadTask(FragmentDownload.this));
    }

    private void showUpdateOnly(){
        this.arrManga.clear();
        // The list and the adapter's own data are emptied and redrawn first, so the old rows
        // vanish while the filtered load runs.
        downloadAdapter.cleanData();
        downloadAdapter.notifyDataSetChanged();

        mainExecutor.execute(new LoadTask(FragmentDownload.this));
    }

    @Override
    public void onAttach(Activity activity) {
        // The host activity must be Main, or the cast below throws ClassCastException.
        super.onAttach(activity);
        ((Main) activity).onSectionAttached(4);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.layout_content_main_bookshelf, container, false);
        setHasOptionsMenu(true);

        mangaListView = rootView.findViewById(R.id.mangaListView);
        arrManga = new ArrayList<>();
        // Edit mode starts off until the edit menu item turns it on.
        downloadAdapter = new DownloadAdap(getActivity(), arrManga, -1);
        downloadAdapter.editMode = false;
        mangaListView.setAdapter(downloadAdapter);
        mangaListView.setLayoutManager(new LinearLayoutManager(getContext()));
        mangaListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 0));
        mangaListView.addItemDecoration(new VerticalSpaceItemDecorator(2));

        return rootView;
    }

    public static FragmentDownload newInstance() {

        return new FragmentDownload();
    }

    @Override
    public void onDetach() {
        super.onDetach();

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // newSingleThreadExecutor returns an ExecutorService, so this check passes; shutdown lets
        // running and queued loads finish but rejects new ones, and the executor is never replaced
        // afterwards.
        if (mainExecutor instanceof ExecutorService) {
            ((ExecutorService) mainExecutor).shutdown();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_update_only){
            // Alpha 255 marks the filter as on and 100 as off. onPrepareOptionsMenu sets it the
            // same way.
            isShowUpdateOnly = isShowUpdateOnly == true ? false : true;

            if(isShowUpdateOnly){
                item.getIcon().setAlpha(255);
            }else{
                item.getIcon().setAlpha(100);
            }

            // Reloads from scratch with the new filter value.
            showUpdateOnly();
        }

        if (id == R.id.action_edit){
            // Only flips the adapter's mode; the notifyDataSetChanged after these checks redraws
            // the rows.
            downloadAdapter.editMode = true;
        }
        if(id == R.id.action_cancel){
            downloadAdapter.editMode = false;
        }
        if(id == R.id.action_remove){
            // Read once before the loop and written back once after it, so every removed name goes
            // out in a single save.
            ArrayList<String> listManga = AppHelper.getInstance().getPrefs(getActivity()).getStringList("DOWNLOAD");

            for(String mangaName : downloadAdapter.editList){
                // Asks AppHelper to cancel any task under this name before the stored record and
                // folder are reset.
                AppHelper.getInstance().cancelTask(mangaName);

                MangaInfo mangaInfo = MangaJsonStore.loadManga(mangaName);
                // A name with no stored record skips the reset but still has its folder cleaned
                // and its list entry removed.
                if(mangaInfo != null){
                    mangaInfo.isDownloading = false;
                    for(MangaInfo.ChapterInfo chapterInfo : mangaInfo.chapterList){
                        chapterInfo.downloadStatus = 0;
                        chapterInfo.downloadNumber = 0;
                        chapterInfo.imageList.clear();
                    }
                    mangaInfo.storage = "";
                    MangaJsonStore.saveManga(mangaInfo);
                }

                // Strips every character outside ASCII word characters, the basic Cyrillic
                // letters, digits, underscore, slash, dot and hyphen. Example: root + "/One
                // Piece!" becomes root + "/OnePiece", and "Héros" loses the é, since \w matches
                // ASCII only by default.
                String bookDownloadPath = (AppHelper.storageRootPath + "/" + mangaName).replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                File file = new File(bookDownloadPath);
                // A name with no letter or digit left would reach the storage root (or above), so
                // it is not cleaned.
                if (!mangaName.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_-]+", "").isEmpty()) try {
                    // Empties the directory but keeps it. A missing folder throws and is only
                    // logged, and the name is still removed from the list.
                    // Only a folder inside the storage root is emptied: a name such as "a/../../b" keeps its dots
                    // and slashes through the filter.
                    if (file.getCanonicalPath().startsWith(new File(AppHelper.storageRootPath.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "")).getCanonicalPath() + File.separator))
                        FileUtils.cleanDirectory(file);
                } catch (Throwable e) {
                    e.printStackTrace();
                }

                // remove(Object) drops only the first matching entry.
                listManga.remove(mangaName);
            }

            AppHelper.getInstance().getPrefs(getActivity()).putStringList("DOWNLOAD", listManga);
            AppHelper.getInstance().setKeepMenu(getContext(), true);

            downloadAdapter.editMode = false;

            // Queued after the list is written back, on the same executor, so the reload sees the
            // shortened DOWNLOAD list.
            mainExecutor.execute(new LoadTask(FragmentDownload.this));
        }

        // Runs for every item, so edit and cancel show on screen at once; the method still returns
        // the superclass result rather than true.
        downloadAdapter.notifyDataSetChanged();

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu){
        MenuItem menuItem = menu.findItem(R.id.action_update_only);
        if (menuItem != null) {
            // Skipped when the current menu has no update-only item; otherwise the icon alpha is
            // set again each time the menu is prepared.
            menuItem.getIcon().setAlpha(isShowUpdateOnly ? 255 : 100);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume(){
        // An empty list means a first display or an empty result, and either triggers a load;
        // otherwise rows are only redrawn.
        if(arrManga.size() == 0){
            mainExecutor.execute(new LoadTask(FragmentDownload.this));
        }else{
            downloadAdapter.notifyDataSetChanged();
        }

        super.onResume();
    }

    private class LoadTask implements Runnable{
        private String [] args;
        private WeakReference<FragmentDownload> fragmentRef;

        /**
         * With a null fragment, fragmentRef stays null and run does nothing.
         */
        public LoadTask(FragmentDownload download, String ... args){
            if(download != null){
                fragmentRef = new WeakReference<FragmentDownload>(download);
            }
            this.args = args;
        }

        private ArrayList<MangaInfo> loadManga(String ... args){
            ArrayList<MangaInfo> arrManga = new ArrayList<>();
            try {
                ArrayList<String> listManga = AppHelper.getInstance().getPrefsHelper().getStringList("DOWNLOAD");

                for(String s : listManga){
                    // Names longer than 150 characters are left out entirely.
                    if(s.length() > 150) continue;
                    MangaInfo mangaInfo = new MangaInfo();
                    mangaInfo.name = s;

                    // When run found the fragment gone, get() is null here and the exception lands
                    // in the catch below; otherwise run's own strong reference keeps it set for
                    // the whole load.
                    if(fragmentRef.get().isShowUpdateOnly == true && MangaJsonStore.isMangaFlagged(s) == false){
                        continue;
                    }
                    arrManga.add(mangaInfo);
                }

                final SharedPreferences prefs2 = MyApplication.getContext().getSharedPreferences("MangaFrenchInfo", Context.MODE_PRIVATE);
                // 1 sorts by name, 2 by saved date, and any other value, including the default 3,
                // keeps the DOWNLOAD list order.
                int sort = prefs2.getInt("OTHER_SORT", 3);
                switch (sort){
                    case 1:
                        // String.compareTo orders by UTF-16 code units, so uppercase comes before
                        // lowercase: "Zeta" sorts ahead of "alpha".
                        Collections.sort(arrManga, (m1, m2) -> {
                            return compareByName(m1, m2);
                        });

                        break;
                    case 2:
                        final Date now = new Date();
                        Collections.sort(arrManga, new Comparator<MangaInfo>() {
                            @Override
                            public int compare(MangaInfo o1, MangaInfo o2) {
                                Date date1, date2;
                                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy, HH:mm");
                                // Each manga's date text is stored in MangaFrenchInfo under the
                                // manga's own name, in the dd/MM/yy, HH:mm pattern.
                                String data1 = prefs2.getString(o1.name, "");
                                String data2 = prefs2.getString(o2.name, "");

                                try {
                                    date1 = sdf.parse(data1);
                                } catch (ParseException e1) {
                                    // Text that does not parse counts as the current time, which
                                    // puts that manga ahead of every manga with a past date.
                                    date1 = now;
                                    e1.printStackTrace();
                                }

                                try {
                                    date2 = sdf.parse(data2);
                                } catch (ParseException e1) {
                                    date2 = now;
                                    e1.printStackTrace();
                                }

                                if (date2 != null && date1 != null) {
                                    // The reversed comparison puts the newest date first;
                                    // Collections.sort is stable, so equal dates keep their
                                    // DOWNLOAD order.
                                    return date2.compareTo(date1);
                                } else {
                                    return 0;
                                }
                            }
                        });
                        break;
                }
            }catch(Throwable ex){
                // Any failure is logged and whatever was gathered so far is returned, unsorted if
                // the failure came before the sort.
                ex.printStackTrace();
            }

            return arrManga;
        }

        private static int compareByName(MangaInfo o1, MangaInfo o2) {
            return o1.name.compareTo(o2.name);
        }

        private static void showData2(FragmentDownload download, ArrayList<MangaInfo> arrManga){
            download.showData(arrManga);
        }

        @Override
        public void run() {
            try{
                if(fragmentRef != null) {
                    // Taken before the load so the fragment stays reachable for the whole run.
                    FragmentDownload download = fragmentRef.get();
                    ArrayList<MangaInfo> arrManga = loadManga(args);

                    if (download != null) {
                        // The list is built on the executor thread and handed to showData on the
                        // UI thread. If the fragment is detached, getActivity() is null, the
                        // exception is caught below and the result is dropped.
                        download.getActivity().runOnUiThread(() -> showData2(download, arrManga));
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

}
