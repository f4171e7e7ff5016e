/*
 * Lists the manga names kept in the "DOWNLOAD" preference list. The user can filter them to
 * flagged ones, switch the adapter into edit mode, and remove the selected entries. Loading runs
 * in LoadTask on a single background thread: it reads the names, keeps only those MangaJsonStore
 * reports as flagged when the filter is on, sorts them by the stored sort setting, and posts the
 * result to the UI thread. There showData refills arrManga, the list the adapter was built with.
 * Removal resets each chosen manga's stored chapter state, empties its folder under the storage
 * root, drops it from the list and reloads. onDestroy shuts the executor down.
 */
package man.appworld.de.activity;

import man.appworld.R;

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

import app.core.MangaJsonStore;
import man.appworld.AppHelper;
import man.appworld.MyApplication;
import man.appworld.ShadowVerticalSpaceItemDecorator;
import man.appworld.VerticalSpaceItemDecorator;
import man.appworld.de.adapter.DownloadAdap;
import man.appworld.module.MangaInfo;

import org.apache.commons.io.FileUtils;

public class FragmentDownload extends Fragment {
    private RecyclerView mangaListView;
    private DownloadAdap downloadAdapter;
    /**
     * Created once in onCreateView and given to DownloadAdap. Afterwards it is only cleared and
     * refilled in place on the UI thread, so the adapter and this field keep pointing at the same
     * list.
     */
    private ArrayList<MangaInfo> arrManga;
    /**
     * Toggled from the menu on the UI thread and read by LoadTask on the background thread while
     * filtering.
     */
    private boolean isShowUpdateOnly = false;
    /**
     * One worker thread, so loads run one at a time in the order they are queued, and the last
     * result posted is the one left on screen.
     */
    private Executor mainExecutor= Executors.newSingleThreadExecutor();

    public FragmentDownload()
    {
    }

    private void showData(ArrayList<MangaInfo> data) {
        this.arrManga.clear();
        this.arrManga.addAll(data);
        // The adapter's loading flag is cleared only once real data has arrived.
        this.downloadAdapter.isLoading=false;
        this.downloadAdapter.notifyDataSetChanged();
    }

    private void showUpdateOnly()
    {
        // Empties the list at once, so old rows disappear while the filtered list loads.
        this.arrManga.clear();
        this.downloadAdapter.cleanData();
        this.downloadAdapter.notifyDataSetChanged();
        mainExecutor.execute(new LoadTask(FragmentDownload.this));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        ((Main) activity).onSectionAttached(4);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_download, container, false);
        setHasOptionsMenu(true);
        this.mangaListView = rootView.findViewById(R.id.mangaList);

        this.arrManga = new ArrayList<>();
        this.downloadAdapter = new DownloadAdap(getActivity(), arrManga, -1);
        this.downloadAdapter.editMode=false;
        this.mangaListView.setAdapter(this.downloadAdapter);
        this.mangaListView.setLayoutManager(new LinearLayoutManager(getContext()));
        this.mangaListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 0));
        this.mangaListView.addItemDecoration(new VerticalSpaceItemDecorator(2));

        return rootView;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.action_update_only);

        // Full opacity (255) marks the filter as on, and the dimmed value (100) marks it as off.
        if(menuItem!=null)
            menuItem.getIcon().setAlpha(isShowUpdateOnly ? 255 : 100);

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id=item.getItemId();

        if(id==R.id.action_update_only)
        {
            // The flag is flipped before showUpdateOnly queues the load, so LoadTask reads the new
            // value.
            isShowUpdateOnly=!isShowUpdateOnly;
            if(isShowUpdateOnly)
                item.getIcon().setAlpha(255);
            else
                item.getIcon().setAlpha(100);

            showUpdateOnly();
        }

        if(id==R.id.action_edit)
            downloadAdapter.editMode=true;

        if(id==R.id.action_cancel)
            downloadAdapter.editMode=false;

        if(id==R.id.action_remove)
        {
            ArrayList<String> listDownload=AppHelper.getInstance().getPrefs(getActivity()).getStringList("DOWNLOAD");
            for(String key:downloadAdapter.editList)
            {
                // Any running download for this key is stopped before its saved data is reset
                // below.
                AppHelper.getInstance().cancelTask(key);
                // A key with no stored manga skips the reset, but its folder is still cleaned and
                // its list entry still removed.
                MangaInfo manga=MangaJsonStore.loadManga(key);

                if(manga!=null) {
                    manga.isDownloading = false;
                    for (MangaInfo.ChapterInfo chapter : manga.chapterList) {
                        chapter.downloadStatus = 0;
                        chapter.downloadNumber = 0;
                        chapter.imageList.clear();
                    }

                    manga.storage = "";
                    MangaJsonStore.saveManga(manga);
                }

                String strOutputPath=AppHelper.storageRootPath+"/"+key;
                // Strips every run of characters other than ASCII letters, digits, underscore, the
                // Cyrillic letter ranges, '/', '.' and '-'. For example, a key part "One Piece!"
                // becomes "OnePiece".
                strOutputPath = strOutputPath.replaceAll("[^\\w\\u0430-\\u044f\\u0410-\\u042f0-9_/.-]+", "");

                File outputDir = new File(strOutputPath);
                try
                {
                    // Empties the folder but keeps it. A missing folder only logs an error. A key
                    // left with nothing but dots and slashes would name the storage root (or
                    // above), which is kept, as is any folder a "../" leads outside the root.
                    if (!key.replaceAll("[^\\w\\u0430-\\u044f\\u0410-\\u042f0-9_-]+", "").isEmpty() && outputDir.getCanonicalPath().startsWith(new File(AppHelper.storageRootPath.replaceAll("[^\\w\\u0430-\\u044f\\u0410-\\u042f0-9_/.-]+", "")).getCanonicalPath() + File.separator))
                        FileUtils.cleanDirectory(outputDir);
                }
                catch (Throwable e)
                {
                    e.printStackTrace();
                }

                // Runs even when cleaning threw, since that exception is caught above.
                listDownload.remove(key);
            }

            // Written once after the loop, with every selected key removed.
            AppHelper.getInstance().getPrefs(getActivity()).putStringList("DOWNLOAD", listDownload);
            AppHelper.getInstance().setKeepMenu(getContext(), true);

            downloadAdapter.editMode=false;
            mainExecutor.execute(new LoadTask(FragmentDownload.this));
        }
        // Runs for every menu item, so the editMode changes from edit and cancel redraw the rows
        // at once.
        downloadAdapter.notifyDataSetChanged();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume()
    {
        // Loads only while nothing is shown, so coming back keeps the current rows. An empty
        // download list triggers a new load on every resume.
        if(arrManga.size()==0)
            mainExecutor.execute(new LoadTask(this));
        else
           downloadAdapter.notifyDataSetChanged();
        super.onResume();
    }

    public static FragmentDownload newInstance() {
        FragmentDownload fragment = new FragmentDownload();

        return fragment;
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
     * Lets other code ask for a reload; it goes through the same single-thread executor as every
     * other load.
     */
    public void refreshData()
    {
        mainExecutor.execute(new LoadTask(this));
    }

    private static class LoadTask implements Runnable
    {
        /**
         * Weak, so a queued task does not keep a destroyed fragment alive. It stays null when the
         * task is built with a null fragment, and run then does nothing.
         */
        private WeakReference<FragmentDownload> downloadRef;
        private String[] params;

        public LoadTask(FragmentDownload downloadFragment, String... params)
        {
            if(downloadFragment!=null)
                this.downloadRef = new WeakReference<>(downloadFragment);

            this.params=params;
        }

        private ArrayList<MangaInfo> loadMangas(final String... params)
        {
            ArrayList<MangaInfo> arrFeatured=new ArrayList<>();
            try {
                AppHelper appHelper = AppHelper.getInstance();

                for (String key : appHelper.getPrefsHelper().getStringList("DOWNLOAD"))
                {
                    // Names longer than 150 characters are skipped.
                    if(key.length()>150) continue;

                    MangaInfo manga=new MangaInfo();
                    manga.name=key;

                    // If the fragment has been collected, get() returns null. The exception this
                    // throws is caught below, and the names gathered so far are returned unsorted.
                    if(downloadRef.get().isShowUpdateOnly) {
                        if (!MangaJsonStore.isMangaFlagged(key)) continue;
                    }

                    arrFeatured.add(manga);
                }

                SharedPreferences prefs = MyApplication.getContext().getSharedPreferences("MangaDeutschInfo", Context.MODE_PRIVATE);
                // The default 3 matches neither branch and keeps the stored order, which
                // AddDownload maintains as most recently queued first.
                int sortType =prefs.getInt("OTHER_SORT", 3);

                if (sortType == 1) {
                    // String.compareTo is case-sensitive, so "Zeta" sorts before "alpha".
                    Collections.sort(arrFeatured, (m1, m2) -> compareByTitle(m1, m2));
                }
                else if(sortType==2)
                {
                    // One current time for the whole sort keeps the comparator consistent.
                    final Date now = new Date();
                    Collections.sort(arrFeatured, new Comparator<MangaInfo>() {
                        @Override
                        public int compare(MangaInfo m1, MangaInfo m2) {
                            Date d1;
                            Date d2;
                            // A new formatter for each comparison. It parses with the default
                            // locale, so stored month names must be in that locale's form.
                            SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy");

                            // Dates are stored under "DATE-" + the manga name. A missing or unparseable date
                            // counts as now, so such entries sort first in this newest-first
                            // order.
                            String date1=prefs.getString("DATE-" + m1.name, "");
                            String date2=prefs.getString("DATE-" + m2.name, "");

                            try {
                                d1 = sdf.parse(date1);
                            } catch (ParseException e) {
                                d1 = now;
                                e.printStackTrace();
                            }

                            try {
                                d2 = sdf.parse(date2);
                            } catch (ParseException e) {
                                d2 = now;
                                e.printStackTrace();
                            }

                            // The arguments are swapped to sort newest first: when m1's date is
                            // later, d2.compareTo(d1) is negative and m1 comes first.
                            return (d2!=null && d1!=null) ? d2.compareTo(d1):0;
                        }
                    });
                }
            }
            catch (Throwable e)
            {
                e.printStackTrace();
            }

            return arrFeatured;
        }

        private static int compareByTitle(MangaInfo m1, MangaInfo m2) {
            return m1.name.compareTo(m2.name);
        }

        @Override
        public void run() {
            try {
                if(this.downloadRef!=null) {
                    // Taken before the slow load, so the null check below is made on the same
                    // fragment the load was run for.
                    FragmentDownload fragment = this.downloadRef.get();
                    final ArrayList<MangaInfo> _arr = this.loadMangas(this.params);

                    // getActivity() is called on the background thread. If the fragment is
                    // detached it returns null, the exception is caught below and the result is
                    // dropped.
                    if (fragment != null)
                        fragment.getActivity().runOnUiThread(() -> showOnUi(fragment, _arr));
                }

            } catch (Exception e)  {
                e.printStackTrace();
            }
        }

        /**
         * Runs on the UI thread and hands the list to showData, which copies its items into
         * arrManga.
         */
        private static void showOnUi(FragmentDownload downloadFragment, ArrayList<MangaInfo> data) {
            downloadFragment.showData(data);
        }
    }
}
