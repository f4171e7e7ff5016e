/*
 * Lists the manga queued for download, taken from the "DOWNLOAD" string list in preferences.
 * DataLoader runs on a single-thread executor: it builds and sorts the list, then posts it to the
 * UI thread, where showData refills arrManga in place. That list object is shared with
 * DownloadAdap. Menu actions toggle an update-only filter, switch the adapter's edit mode, or
 * remove the selected manga. Removal resets their stored chapters, empties their folders, drops
 * their names from "DOWNLOAD" and reloads. onDestroy shuts the executor down, so a load submitted
 * after that is rejected with RejectedExecutionException.
 */
package man.appworld.pt.activity;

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
import man.appworld.R;
import man.appworld.ShadowVerticalSpaceItemDecorator;
import man.appworld.VerticalSpaceItemDecorator;
import man.appworld.module.MangaInfo;
import man.appworld.module.MangaInfo.ChapterInfo;
import man.appworld.pt.adapter.DownloadAdap;

import org.apache.commons.io.FileUtils;

public class FragmentDownload extends Fragment {

    private RecyclerView mangaListView;
    private ArrayList<MangaInfo> arrManga;
    private DownloadAdap downloadAdapter;
    private boolean isShowUpdateOnly = false;

    /**
     * Single thread, so loads run one at a time in the order they were submitted.
     */
    private Executor mainExecutor = Executors.newSingleThreadExecutor();

    /**
     * Must run on the UI thread. It changes the adapter's own list object instead of assigning a
     * new one, and clears isLoading before refreshing.
     */
    private void showData(final ArrayList<MangaInfo> results) {
        arrManga.clear();
        arrManga.addAll(results);
        downloadAdapter.isLoading = false;
        downloadAdapter.notifyDataSetChanged();
    }

    /**
     * Clears the rows at once so the old list vanishes while the filtered load runs.
     */
    private void showUpdateOnly() {
        arrManga.clear();
        downloadAdapter.cleanData();
        downloadAdapter.notifyDataSetChanged();
        mainExecutor.execute(new DataLoader(this));
    }

    private static class DataLoader implements Runnable {

        /**
         * Weak, so a queued load does not keep a destroyed fragment alive. It stays null when the
         * constructor gets null, and then run does nothing.
         */
        private WeakReference<FragmentDownload> downloadRef;
        private String[] args;

        private static int compareByName(MangaInfo x, MangaInfo y) {
            return x.name.compareTo(y.name);
        }

        private static void showList(FragmentDownload ref, ArrayList<MangaInfo> results) {
            ref.showData(results);
        }

        public DataLoader(FragmentDownload ref, String... params) {

            if (ref != null) {
                downloadRef = new WeakReference<>(ref);
            }

            args = params;
        }

        /**
         * Each MangaInfo carries only its name; the other fields keep their defaults.
         */
        private ArrayList<MangaInfo> loadItems(String... args) {

            ArrayList<MangaInfo> mangas = new ArrayList<>();

            try {
                ArrayList<String> listManga = AppHelper.getInstance().getPrefsHelper().getStringList("DOWNLOAD");

                for (String mangaName : listManga) {

                    // Names longer than 150 characters are skipped.
                    if (mangaName.length() > 150) continue;

                    MangaInfo m = new MangaInfo();
                    m.name = mangaName;

                    // In update-only mode, a manga is kept only when MangaJsonStore reports it as
                    // flagged.
                    if (downloadRef.get().isShowUpdateOnly && MangaJsonStore.isMangaFlagged(m.name) == false) {
                        continue;
                    }
                    mangas.add(m);
                }

                SharedPreferences pref = MyApplication.getContext().getSharedPreferences("MangaBrasilInfo", Context.MODE_PRIVATE);
                // Only values 1 (by name) and 2 (by date) sort. The default 3, or any other value,
                // keeps the stored order, where AddDownload puts the most recently confirmed manga
                // first.
                int other_sort = pref.getInt("OTHER_SORT", 3);

                switch (other_sort) {
                    case 1:
                        // Plain String.compareTo, so it is case-sensitive by character code:
                        // "Zeta" sorts before "alpha".
                        Collections.sort(mangas, (mi1, mi2) -> compareByName(mi1, mi2));
                        break;
                    case 2:
                        // newest stored date first
                        Collections.sort(mangas, new Comparator<MangaInfo>() {
                            final Date now = new Date();
                            @Override
                            public int compare(MangaInfo mi1, MangaInfo mi2) {

                                // Each date is tried as "MMM dd, yyyy", using the default locale's
                                // month names, and then as "dd/MM/yyyy". A missing or unparsable
                                // date counts as now, so it sorts ahead of real past dates.
                                // Example: "Mar 05, 2020" against "" gives now against 2020, so
                                // the undated manga comes first.
                                SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy");
                                SimpleDateFormat sdf2 = new SimpleDateFormat("dd/MM/yyyy");

                                String s1 = pref.getString("DATE-" + mi1.name, "");
                                String s2 = pref.getString("DATE-" + mi2.name, "");

                                Date date1;
                                Date date2;

                                try {
                                    date1 = sdf.parse(s1);
                                } catch (ParseException e) {
                                    try {
                                        date1 = sdf2.parse(s1);
                                    } catch (ParseException e2) {
                                        date1 = now;
                                        e.printStackTrace();
                                    }
                                }

                                try {
                                    date2 = sdf.parse(s2);
                                } catch (ParseException e) {
                                    try {
                                        date2 = sdf2.parse(s2);
                                    } catch (ParseException e2) {
                                        date2 = now;
                                        e.printStackTrace();
                                    }
                                }

                                if (date2 == null || date1 == null)
                                    return 0;

                                // Arguments are reversed to give descending order: a later date1
                                // returns a negative value and sorts first.
                                return date2.compareTo(date1);
                            }
                        });
                        break;
                }

            } catch (Throwable ex) {
                ex.printStackTrace();
            }

            return mangas;
        }

        @Override
        public void run() {

            try {

                if (downloadRef != null) {
                    FragmentDownload ref = downloadRef.get();
                    ArrayList<MangaInfo> results = loadItems(args);

                    if (ref != null) {
                        // The result is shown through the fragment's activity on its UI thread.
                        ref.getActivity().runOnUiThread(() -> showList(ref, results));
                    }

                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }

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

        mangaListView = rootView.findViewById(R.id.mangaList);

        // The same list object is passed to the adapter and later refilled by showData; -1 is the
        // adapter's third argument.
        arrManga = new ArrayList<MangaInfo>();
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

        int itemId = item.getItemId();
        if (itemId == R.id.action_update_only) {
            // Full alpha (255) marks the filter as on and 100 as off; onPrepareOptionsMenu
            // restores this state after the menu is rebuilt.
            boolean z = !isShowUpdateOnly;
            isShowUpdateOnly = z;
            if (z) {
                item.getIcon().setAlpha(255);
            } else {
                item.getIcon().setAlpha(100);
            }

            showUpdateOnly();
        }

        if (itemId == R.id.action_edit) {
            downloadAdapter.editMode = true;
        }

        if (itemId == R.id.action_cancel) {
            downloadAdapter.editMode = false;
        }

        if (itemId == R.id.action_remove) {

            // The saved list is read once, and each removed name is taken out of it before it is
            // written back below.
            ArrayList<String> listManga = AppHelper.getInstance().getPrefs(getActivity()).getStringList("DOWNLOAD");

            for (String mangaName : downloadAdapter.editList) {
                // Stops any running task for the manga, then resets each stored chapter to status
                // 0 with no images and clears storage.
                AppHelper.getInstance().cancelTask(mangaName);
                MangaInfo m = MangaJsonStore.loadManga(mangaName);

                if (m != null) {
                    m.isDownloading = false;
                    for (ChapterInfo ch : m.chapterList) {
                        ch.downloadStatus = 0;
                        ch.downloadNumber = 0;
                        ch.imageList.clear();
                    }
                    m.storage = "";

                    MangaJsonStore.saveManga(m);
                }

                // Strips every character except word characters, digits, Cyrillic letters,
                // underscore, slash, dot and hyphen. Example: root + "/One Piece!" keeps
                // "/OnePiece".
                String path = AppHelper.storageRootPath + "/" + mangaName;
                path = path.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");

                File dirPath = new File(path);
                // Skipped when the name has no allowed character left. Slash and dot are not
                // allowed here, so "../" gives an empty name and the root folder itself is never
                // targeted.
                if (!mangaName.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_-]+", "").isEmpty()) try {
                    // Empties the folder but leaves the folder itself. Failures, such as a missing
                    // folder, are only logged.
                    // Only a folder inside the storage root is emptied.
                    if (dirPath.getCanonicalPath().startsWith(new File(AppHelper.storageRootPath.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "")).getCanonicalPath() + File.separator))
                        FileUtils.cleanDirectory(dirPath);
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }

                // The name leaves the download list even if its folder could not be emptied.
                listManga.remove(mangaName);
            }

            AppHelper.getInstance().getPrefs(getActivity()).putStringList("DOWNLOAD", listManga);
            AppHelper.getInstance().setKeepMenu(getContext(), true);
            downloadAdapter.editMode = false;
            mainExecutor.execute(new DataLoader(this));
        }

        // Runs for every menu item, including ones not handled above.
        downloadAdapter.notifyDataSetChanged();

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem itemFilter = menu.findItem(R.id.action_update_only);
        if (itemFilter != null)
            itemFilter.getIcon().setAlpha(isShowUpdateOnly ? 255 : 100);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        // Loads only when the list is empty; otherwise it just redraws the rows already held. An
        // empty filtered result therefore reloads on every resume.
        if (arrManga.size() == 0) {
            mainExecutor.execute(new DataLoader(this));
        } else {
            downloadAdapter.notifyDataSetChanged();
        }

        super.onResume();
    }

    public static FragmentDownload newInstance() {
        return new FragmentDownload();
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
     * Queues a full reload on the same executor, after any load already pending.
     */
    public void refreshData() {
        mainExecutor.execute(new DataLoader(this));
    }

}
