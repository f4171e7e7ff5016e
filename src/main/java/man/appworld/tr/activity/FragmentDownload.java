/*
 * Lists the manga saved in the "DOWNLOAD" preference list and lets the user filter, edit and
 * remove them. Loading runs as DownloadLoader on a single-thread executor. It builds MangaInfo
 * entries that carry only a name, optionally keeps just the flagged ones, and sorts them by the
 * OTHER_SORT setting. It then posts the result to the UI thread, where showData refills the list
 * shown by DownloadAdap. The remove action resets each selected manga's stored data, empties its
 * folder, drops it from the list and reloads. isShowUpdateOnly is state shared by the menu and the
 * loader.
 */
package man.appworld.tr.activity;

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
import man.appworld.tr.adapter.DownloadAdap;

import app.core.MangaJsonStore;

import org.apache.commons.io.FileUtils;

public class FragmentDownload extends Fragment {

    private RecyclerView mangaListView;
    private ArrayList<MangaInfo> arrManga;
    private DownloadAdap downloadAdapter;
    /**
     * When true, the loader keeps only manga that MangaJsonStore.isMangaFlagged accepts.
     */
    private boolean isShowUpdateOnly = false;
    /**
     * With one worker thread, queued loads run one after another, and their results are posted to
     * the UI in request order.
     */
    private Executor mainExecutor = Executors.newSingleThreadExecutor();

    /**
     * Runs on the UI thread. It refills arrManga in place, the list the adapter was created with,
     * and clears the adapter's loading flag.
     */
    private void showData(ArrayList<MangaInfo> response) {
        arrManga.clear();
        arrManga.addAll(response);

        downloadAdapter.isLoading = false;
        downloadAdapter.notifyDataSetChanged();
    }

    /**
     * Shows an empty list at once, then reloads with the new filter value.
     */
    private void showUpdateOnly() {
        arrManga.clear();
        downloadAdapter.cleanData();
        downloadAdapter.notifyDataSetChanged();
        mainExecutor.execute(new DownloadLoader(FragmentDownload.this));
    }

    @Override
    public void onAttach(Activity activity) {
        // Reports section number 4 to the host. The cast fails unless the host is Main.
        super.onAttach(activity);
        ((Main) activity).onSectionAttached(4);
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

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_download, container, false);
        setHasOptionsMenu(true);

        mangaListView = rootView.findViewById(R.id.mangaList);
        arrManga = new ArrayList<>();
        downloadAdapter = new DownloadAdap(getActivity(), arrManga, -1);
        // The list starts outside edit mode. The edit and cancel menu items switch it.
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
            // Full alpha marks the filter as on and 100 as off. onPrepareOptionsMenu sets the
            // icon the same way.
            isShowUpdateOnly = !isShowUpdateOnly;
            if (isShowUpdateOnly) {
                item.getIcon().setAlpha(255);
            } else {
                item.getIcon().setAlpha(100);
            }
            showUpdateOnly();
        }
        // Edit and cancel only flip the adapter flag. The notify call at the end redraws the rows
        // in the new mode.
        if (itemId == R.id.action_edit) {
            downloadAdapter.editMode = true;
        }
        if (itemId == R.id.action_cancel) {
            downloadAdapter.editMode = false;
        }
        if (itemId == R.id.action_remove) {
            // Handles each name ticked in edit mode. It cancels the running task and resets the
            // stored manga to not downloading, with every chapter at status 0, count 0 and no
            // images. It then empties the manga's folder and drops the name from the list.
            ArrayList<String> listDownload = AppHelper.getInstance().getPrefs(getActivity()).getStringList("DOWNLOAD");
            for (String nameDelete : downloadAdapter.editList) {
                AppHelper.getInstance().cancelTask(nameDelete);
                MangaInfo manga = MangaJsonStore.loadManga(nameDelete);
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
                // The whole path, root included, is stripped of every character other than ASCII
                // letters, digits, _, the Cyrillic а-я and А-Я, /, . and -. For a root made only
                // of kept characters, "One Piece!" gives <root>/OnePiece.
                String storageName = ((AppHelper.storageRootPath + "/" + nameDelete).replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", ""));
                File dirSaveManga = new File(storageName);
                // A name that keeps nothing but / and . would point at the storage root or above
                // it, so its folder is left alone.
                if (!nameDelete.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_-]+", "").isEmpty()) try {
                    // Empties the folder but leaves it in place. A missing folder or any failure
                    // is only logged.
                    // Only a folder inside the storage root is emptied, so a name with ".." leads nowhere else.
                    if (dirSaveManga.getCanonicalPath().startsWith(new File(AppHelper.storageRootPath).getCanonicalPath() + File.separator))
                        FileUtils.cleanDirectory(dirSaveManga);
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
                listDownload.remove(nameDelete);
            }

            // The shortened list is written back once after the loop. The list is then reloaded
            // outside edit mode.
            AppHelper.getInstance().getPrefs(getActivity()).putStringList("DOWNLOAD", listDownload);
            AppHelper.getInstance().setKeepMenu(getContext(), true);
            downloadAdapter.editMode = false;
            mainExecutor.execute(new DownloadLoader(FragmentDownload.this));
        }
        // Runs for every menu item, so any mode change is redrawn.
        downloadAdapter.notifyDataSetChanged();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Runs on each menu rebuild, so the icon keeps the current filter state. A menu without
        // this item is left alone.
        MenuItem itemNew = menu.findItem(R.id.action_update_only);
        if (itemNew != null) {
            itemNew.getIcon().setAlpha(isShowUpdateOnly ? 255 : 100);
        }

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        // Loads only when nothing is shown yet. Otherwise the rows are just redrawn, and a changed
        // DOWNLOAD list appears only through refreshData, a filter toggle or a removal.
        if (arrManga.size() == 0) {
            mainExecutor.execute(new DownloadLoader(FragmentDownload.this));
        } else {
            downloadAdapter.notifyDataSetChanged();
        }
        super.onResume();
    }

    public static FragmentDownload newInstance() {
        return new FragmentDownload();
    }

    /**
     * Reloads the list from preferences. It must not be called after onDestroy has shut the
     * executor down.
     */
    public void refreshData() {
        mainExecutor.execute(new DownloadLoader(FragmentDownload.this));
    }

    /**
     * Holds the fragment weakly, so a queued load does not keep a closed fragment alive. run skips
     * the UI update once the fragment has been collected.
     */
    private class DownloadLoader implements Runnable {

        private WeakReference<FragmentDownload> activityRef;
        private String[] taskArgs;

        public DownloadLoader(FragmentDownload activity, String... args) {
            // With a null fragment, activityRef stays null and run does nothing.
            if (activity != null) activityRef = new WeakReference<>(activity);

            taskArgs = args;
        }

        private ArrayList<MangaInfo> loadMangas(String... params) {
            ArrayList<MangaInfo> loadedMangas = new ArrayList<>();

            try {
                ArrayList<String> listDownload = AppHelper.getInstance().getPrefsHelper().getStringList("DOWNLOAD");
                for (String i : listDownload) {
                    // Names longer than 150 characters are skipped.
                    if (i.length() > 150) {
                        continue;
                    }
                    MangaInfo dto = new MangaInfo();
                    dto.name = i;
                    // The fragment's filter flag is read when the load runs, so a toggle made
                    // before then is honoured.
                    if (activityRef.get().isShowUpdateOnly && !MangaJsonStore.isMangaFlagged(i)) {
                        continue;
                    }
                    loadedMangas.add(dto);
                }

                final SharedPreferences prefs = MyApplication.getContext().getSharedPreferences("MangaTurkishInfo", Context.MODE_PRIVATE);
                // OTHER_SORT 1 sorts by name and 2 by stored date, newest first. Any other value,
                // including the default 3, keeps the DOWNLOAD order, where AddDownload puts the
                // most recently added manga first.
                int sortBy = prefs.getInt("OTHER_SORT", 3);
                switch (sortBy) {
                    case 1:
                        // String.compareTo is case-sensitive, so "Zeta" sorts before "alpha".
                        Collections.sort(loadedMangas, (left, right) -> compareByName(left, right));
                        break;
                    case 2:
                        // All comparisons use one shared current time, so entries without a date
                        // compare equal to each other.
                        final Date now = new Date();
                        Collections.sort(loadedMangas, new Comparator<MangaInfo>() {
                            @Override
                            public int compare(MangaInfo left, MangaInfo right) {
                                // Dates are stored under "DATE-" + name, and a "/" selects the short
                                // form. "05.03.2021, 14:30" and "05/03/21, 14:30" both give 5
                                // March 2021, 14:30. Missing or unparseable dates become the
                                // current time, so those entries sort as newest.
                                String strLatestLeft = prefs.getString("DATE-" + left.name, "");
                                String strLatestRight = prefs.getString("DATE-" + right.name, "");

                                SimpleDateFormat simpleDateFormat;
                                Date dateLeft;
                                try {
                                    simpleDateFormat = (!strLatestLeft.contains("/") ? new SimpleDateFormat("dd.MM.yyyy, HH:mm") : new SimpleDateFormat("dd/MM/yy, HH:mm"));
                                    dateLeft = simpleDateFormat.parse(strLatestLeft);
                                } catch (ParseException ex) {
                                    dateLeft = now;
                                    ex.printStackTrace();
                                }
                                Date dateRight;
                                try {
                                    simpleDateFormat = (!strLatestRight.contains("/") ? new SimpleDateFormat("dd.MM.yyyy, HH:mm") : new SimpleDateFormat("dd/MM/yy, HH:mm"));
                                    dateRight = simpleDateFormat.parse(strLatestRight);
                                } catch (ParseException ex) {
                                    dateRight = now;
                                    ex.printStackTrace();
                                }
                                // Comparing right to left sorts in descending order: a 2021 date
                                // comes before a 2020 date.
                                if (dateRight != null && dateLeft != null) {
                                    return dateRight.compareTo(dateLeft);
                                }
                                return 0;
                            }
                        });
                        break;
                }


            } catch (Throwable e) {
                // Any failure is only logged, and whatever was gathered so far is returned,
                // possibly unsorted.
                e.printStackTrace();
            }

            return loadedMangas;
        }

        @Override
        public void run() {
            // Loading happens on the executor thread. Only applyData runs on the UI thread, where
            // showData touches the views.
            try {
                if (activityRef != null) {
                    FragmentDownload activity = activityRef.get();
                    ArrayList<MangaInfo> response = loadMangas(taskArgs);
                    if (activity != null) {
                        activity.getActivity().runOnUiThread(() -> applyData(activity, response));
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private static int compareByName(MangaInfo left, MangaInfo right) {
            return left.name.compareTo(right.name);
        }

        private static void applyData(FragmentDownload activity, ArrayList<MangaInfo> response) {
            activity.showData(response);
        }
    }
}
