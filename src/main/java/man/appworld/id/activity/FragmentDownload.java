/*
 * Lists the mangas named in the DOWNLOAD preference list and lets the user filter, sort and remove
 * them. Loading runs as a LoadTask on a single-thread executor. The task reads the names, keeps
 * only flagged ones when update-only is on, sorts them by the OTHER_SORT preference and posts the
 * result to the UI thread. There, showData refills the list shared with DownloadAdap. Menu actions
 * toggle the filter, switch the adapter's edit mode, or remove the names in the adapter's
 * editList, then reload.
 */
package man.appworld.id.activity;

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

import man.appworld.MyApplication;
import man.appworld.R;
import man.appworld.ShadowVerticalSpaceItemDecorator;
import man.appworld.VerticalSpaceItemDecorator;
import man.appworld.AppHelper;
import man.appworld.id.adapter.DownloadAdap;
import man.appworld.module.MangaInfo;
import man.appworld.module.MangaInfo.ChapterInfo;

import app.core.MangaJsonStore;

import org.apache.commons.io.FileUtils;

public class FragmentDownload extends Fragment{

    private RecyclerView mangaListView;
    /**
     * The same list object is given to DownloadAdap, so showData changes it in place instead of
     * replacing it.
     */
    private ArrayList<MangaInfo> arrManga;
    private DownloadAdap downloadAdapter;

    private boolean isShowUpdateOnly = false;
    /**
     * One worker thread, so reloads run one at a time in the order queued. onDestroy shuts it
     * down, which is why the field is cast to ExecutorService there.
     */
    private Executor mainExecutor = Executors.newSingleThreadExecutor();

    @Override
    public void onAttach(Activity activity) {
        // The host activity must be a Main, since it is cast to one.
        super.onAttach(activity);

        ((Main) activity).onSectionAttached(4);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView =  inflater.inflate(R.layout.fragment_download, container, false);
        setHasOptionsMenu(true);

        mangaListView = rootView.findViewById(R.id.mangaList);

        arrManga = new  ArrayList<>();
        downloadAdapter = new DownloadAdap(getActivity(), arrManga, -1);
        // Starts in normal mode; action_edit and action_cancel switch it.
        downloadAdapter.editMode = false;

        mangaListView.setAdapter(downloadAdapter);
        mangaListView.setLayoutManager(new LinearLayoutManager(getContext()));

        // Add the shadow under the toolbar
        mangaListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 0));
        mangaListView.addItemDecoration(new VerticalSpaceItemDecorator(2));

        return rootView;
    }

    public static FragmentDownload newInstance() {
        return new FragmentDownload();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemid = item.getItemId();
        if (itemid == R.id.action_update_only) {
            // Full alpha marks the filter as on, and alpha 100 dims it as off.
            // onPrepareOptionsMenu applies the same rule when the menu is rebuilt.
            isShowUpdateOnly = !isShowUpdateOnly;
            if (isShowUpdateOnly)
                item.getIcon().setAlpha(255);
            else
                item.getIcon().setAlpha(100);

            // Reloads using the new flag, which LoadTask reads back from this fragment.
            showUpdateOnly();
        }

        if (itemid == R.id.action_edit) {
            downloadAdapter.editMode = true;
        }

        if (itemid == R.id.action_cancel) {
            downloadAdapter.editMode = false;
        }

        if (itemid == R.id.action_remove) {
            // Read once, edited for each removed name, and written back after the loop.
            List<String> mangaList = AppHelper.getInstance().getPrefs(getActivity())
                    .getStringList("DOWNLOAD");

            for (String name : downloadAdapter.editList) {
                // Cancels the task for this name before its saved data is reset.
                AppHelper.getInstance().cancelTask(name);

                MangaInfo mi = MangaJsonStore.loadManga(name);
                // A missing record is skipped. Otherwise every chapter returns to status 0 with no
                // download count or images, and storage is cleared before saving.
                if (mi != null) { // clear the downloading chapter
                    mi.isDownloading = false;
                    for (ChapterInfo c : mi.chapterList) {
                        c.downloadStatus = 0; // initialize
                        c.downloadNumber = 0;
                        c.imageList.clear();
                    }
                    mi.storage = "";
                    MangaJsonStore.saveManga(mi);
                }

                // clear the downloaded folder
                String mangaPath = (AppHelper.storageRootPath + "/" + name).replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                // The filter drops each run of characters outside word characters, the two listed
                // letter ranges, digits, _, /, . and -, so "One Piece!" becomes the folder
                // OnePiece. The root used in the check below is filtered the same way, so both
                // canonical paths are compared in the same form.
                File diskStorage = new File(mangaPath);
                // A name that keeps nothing but / and . would point at the storage root or above.
                if (!name.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_-]+", "").isEmpty()) try {
                    // Empties the folder but keeps it. A missing folder throws, the error is only
                    // logged, and the loop goes on.
                    // Only a folder inside the storage root is emptied: a name such as "a/../../b" keeps its dots
                    // and slashes through the filter.
                    if (diskStorage.getCanonicalPath().startsWith(new File(AppHelper.storageRootPath.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "")).getCanonicalPath() + File.separator))
                        FileUtils.cleanDirectory(diskStorage);
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
                // Runs whether or not the folder step threw, so the name leaves the list even when
                // cleanup failed.
                mangaList.remove(name);
            }

            AppHelper.getInstance().getPrefs(getActivity()).putStringList("DOWNLOAD",
                    mangaList);
            AppHelper.getInstance().setKeepMenu(getContext(), true);

            // Edit mode ends before the reload, so the refreshed rows appear in normal mode.
            downloadAdapter.editMode = false;
            // refresh the list
            mainExecutor.execute(new LoadTask(this));
        }

        // Runs for every item, so the edit and cancel mode changes are redrawn at once.
        downloadAdapter.notifyDataSetChanged();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        MenuItem menuItem = menu.findItem(R.id.action_update_only);
        // Keeps the icon's dimming in step with isShowUpdateOnly whenever the menu is prepared
        // again.
        if (menuItem != null)
            menuItem.getIcon().setAlpha(isShowUpdateOnly ? 255 : 100);

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {

        // Loads only while the list is empty, and later resumes just redraw. A load that returned
        // nothing is therefore tried again on each resume.
        if (arrManga.size() == 0) {
            mainExecutor.execute(new LoadTask(this));
        } else {
            downloadAdapter.notifyDataSetChanged();
        }
        super.onResume();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
    }

    @Override
    public void onDestroy()
    {
        // After shutdown the worker thread can end once any tasks already queued have run.
        super.onDestroy();
        ((ExecutorService) mainExecutor).shutdown();
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
    }

    private  void showData(ArrayList<MangaInfo> arrsSources) {

        // Replaced in place because the adapter holds this same list object.
        arrManga.clear();
        arrManga.addAll(arrsSources);

        // Clears the adapter's loading flag now that data has arrived.
        downloadAdapter.isLoading = false;
        downloadAdapter.notifyDataSetChanged();
    }

    private  void showUpdateOnly() {

        // The list and the adapter's data are emptied and redrawn first, so old rows vanish while
        // the filtered load runs.
        arrManga.clear();

        downloadAdapter.cleanData();
        downloadAdapter.notifyDataSetChanged();

        mainExecutor.execute(new LoadTask(this));
    }

    /**
     * Queues a reload behind any load already waiting on the executor.
     */
    public void refreshData() {

        mainExecutor.execute(new LoadTask(this));
    }

    private class LoadTask implements Runnable
    {
        /**
         * Weak, so a queued task does not keep a destroyed fragment in memory. It stays null only
         * if the constructor got null, and run then does nothing.
         */
        private  WeakReference<FragmentDownload> downloadRef;
        private String[] args;

        public  LoadTask(FragmentDownload fragmentDownload, String... args) {

            if (fragmentDownload != null) {
                downloadRef = new WeakReference<>(fragmentDownload);
            }

            this.args = args;
        }

        private ArrayList<MangaInfo> loadList(String... args) {

            ArrayList<MangaInfo> arrsSources = new ArrayList<>();
            try {
                List<String> mangaList = AppHelper.getInstance().getPrefsHelper()
                        .getStringList("DOWNLOAD");
                for (String s : mangaList) {
                    // Names longer than 150 characters are skipped.
                    if (s.length() > 150) continue;

                    // Each entry carries only the name; no other manga data is loaded here.
                    MangaInfo entries = new MangaInfo();
                    entries.name = s;
                    // Switch between all and only the updated mangas
                    if (!downloadRef.get().isShowUpdateOnly || MangaJsonStore.isMangaFlagged(s)) {
                        arrsSources.add(entries);
                    }
                }

                final SharedPreferences prefs = MyApplication.getContext().getSharedPreferences("MangaIndoInfo", Context.MODE_PRIVATE);
                // The default of 3 matches no case and keeps the DOWNLOAD order, where AddDownload
                // puts each newly queued manga at the head.
                int sortOrder = prefs.getInt("OTHER_SORT", 3);
                switch (sortOrder) {
                    case 1:
                        // Case-sensitive order from String.compareTo, so uppercase initials sort
                        // before lowercase ones.
                        Collections.sort(arrsSources, (left, right) -> left.name.compareTo(right.name));
                        break;
                    case 2:
                        final Date now = new Date();
                        // Newest first: each manga's date is read from the same preferences under
                        // its name. A missing or unparsable value counts as the current time,
                        // which places it with the newest entries.
                        Collections.sort(arrsSources, new Comparator<MangaInfo>() {
                            @Override
                            public int compare(MangaInfo left, MangaInfo right) {
                                Date date1 = null;
                                Date date2 = null;
                                // Built for each comparison with the default locale, so month
                                // abbreviations must match that locale to parse.
                                SimpleDateFormat listDate = new SimpleDateFormat("dd MMM. yyyy");
                                String leftDate = prefs.getString(left.name, "");
                                String rightDate = prefs.getString(right.name, "");
                                try {
                                    date1 = listDate.parse(leftDate);
                                } catch (ParseException e) {
                                    date1 = now;
                                    e.printStackTrace();
                                }
                                try {
                                    date2 = listDate.parse(rightDate);
                                } catch (ParseException e) {
                                    date2 = now;
                                    e.printStackTrace();
                                }
                                if (date2 != null && date1 != null) {
                                    return date2.compareTo(date1);
                                }
                                return 0;
                            }
                        });
                        break;
                    default:
                        break;
                }

            } catch (Throwable ex) {
                ex.printStackTrace();

            }
            // Any exception above still returns the entries collected so far.
            return arrsSources;
        }

        @Override
        public void run() {
            try {
                if (downloadRef == null) return;

                FragmentDownload downloadFrag = downloadRef.get();
                // Loading happens on the executor thread; only showData runs on the UI thread.
                ArrayList<MangaInfo> list = loadList(args);
                if (downloadFrag != null)
                {
                    // If the fragment is detached, getActivity() returns null. The exception is
                    // caught and logged, and no data is shown.
                    downloadFrag.getActivity().runOnUiThread( () -> showDataOnUi(downloadFrag, list) );
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        private void showDataOnUi(FragmentDownload downloadFrag, ArrayList<MangaInfo> data)
        {
            downloadFrag.showData(data);
        }
    }
}
