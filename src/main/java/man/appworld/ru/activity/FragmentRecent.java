/*
 * Shows the manga names stored in the "RECENT" string list, or only the names MangaJsonStore flags
 * when update-only mode is on. LoadRecentTask reads the list on a single background thread and
 * posts the result to showData on the UI thread. onResume loads only when the shown list is empty.
 * The update-only toggle clears the list and reloads it, and the clear action empties the stored
 * list.
 */
package man.appworld.ru.activity;

import man.appworld.R;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import man.appworld.AppHelper;
import man.appworld.ShadowVerticalSpaceItemDecorator;
import man.appworld.VerticalSpaceItemDecorator;
import man.appworld.module.MangaInfo;
import man.appworld.ru.adapter.MangaAdap;

import app.core.MangaJsonStore;

public class FragmentRecent extends Fragment {
    private RecyclerView mangaListView;
    private MangaAdap mangaAdapter;
    private ArrayList<MangaInfo> arrManga;
    private boolean isShowUpdateOnly = false;
    /**
     * One thread, so loads run one after another in the order they are queued; onDestroy shuts it
     * down.
     */
    private Executor mainExecutor = Executors.newSingleThreadExecutor();

    /**
     * Refills the list the adapter was built with and ends the adapter's loading state.
     */
    private void showData(ArrayList<MangaInfo> listData) {
        arrManga.clear();
        arrManga.addAll(listData);
        mangaAdapter.isLoading = false;
        mangaAdapter.notifyDataSetChanged();
    }

    /**
     * Clears both the list and the adapter's data first, so the new result replaces the old rows;
     * the task reads isShowUpdateOnly when it runs.
     */
    private void showUpdateOnly() {
        arrManga.clear();
        mangaAdapter.cleanData();
        mangaAdapter.notifyDataSetChanged();
        mainExecutor.execute(new LoadRecentTask(FragmentRecent.this));
    }

    public FragmentRecent() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((Main) activity).onSectionAttached(5);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_manga, container, false);
        setHasOptionsMenu(true);
        mangaListView = rootView.findViewById(R.id.lv_Manga);
        // onResume reads this list, so the view must be built first.
        arrManga = new ArrayList<>();
        mangaAdapter = new MangaAdap(getActivity(), arrManga, -1, null);
        mangaListView.setAdapter(mangaAdapter);
        mangaListView.setLayoutManager(new LinearLayoutManager(getContext()));
        mangaListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 0));
        mangaListView.addItemDecoration(new VerticalSpaceItemDecorator(2));
        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem mi) {
        final int id = mi.getItemId();
        if (id == R.id.action_update_only) {
            // The icon shows alpha 255 when the filter is on and 100 when it is off;
            // onPrepareOptionsMenu reapplies this when the menu is rebuilt.
            isShowUpdateOnly = !isShowUpdateOnly;
            if (isShowUpdateOnly) mi.getIcon().setAlpha(255);
            else mi.getIcon().setAlpha(100);
            showUpdateOnly();
        }
        if (id == R.id.action_clear) {
            // Stores an empty list under "RECENT", then empties the shown rows directly without a
            // reload.
            AppHelper.getInstance().getPrefs(getActivity()).putStringList("RECENT", new ArrayList<>());
            AppHelper.getInstance().setKeepMenu(getContext(), true);
            arrManga.clear();
            mangaAdapter.notifyDataSetChanged();
        }

        // Both actions still fall through to the superclass.
        return super.onOptionsItemSelected(mi);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem update = menu.findItem(R.id.action_update_only);
        if (update != null) update.getIcon().setAlpha(isShowUpdateOnly ? 255 : 100);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        // Loads only when nothing is shown, so returning to the screen keeps the current rows.
        if (arrManga.size() == 0) {
            mainExecutor.execute(new LoadRecentTask(FragmentRecent.this));
        }
        mangaAdapter.notifyDataSetChanged();
        super.onResume();
    }

    public static FragmentRecent newInstance() {
        return new FragmentRecent();
    }

    private class LoadRecentTask implements Runnable {
        /**
         * Weak, so a queued task does not keep a closed fragment in memory.
         */
        private WeakReference<FragmentRecent> fragmentRef;
        private String[] args;

        public LoadRecentTask(FragmentRecent f, String... args) {
            if (f != null) fragmentRef = new WeakReference<>(f);
            this.args = args;
        }

        private ArrayList<MangaInfo> loadRecentManga(String... args) {
            ArrayList<MangaInfo> listData = new ArrayList<>();
            try {
                for (String manga : AppHelper.getInstance().getPrefsHelper().getStringList("RECENT")) {
                    // Names longer than 150 characters are skipped.
                    if (manga.length() > 150) continue;
                    MangaInfo mi = new MangaInfo();
                    mi.name = manga;
                    // The filter is read when the task runs, so a toggle made while it waits in
                    // the queue still applies.
                    if (fragmentRef.get().isShowUpdateOnly) {
                        if (MangaJsonStore.isMangaFlagged(manga))
                            listData.add(mi);
                    } else {
                        listData.add(mi);
                    }
                }
            } catch (Throwable e) {
                // A failure stops the loop, and the rows gathered so far are still returned.
                e.printStackTrace();
            }
            return listData;
        }

        @Override
        public void run() {
            try {
                if (fragmentRef != null) {
                    FragmentRecent fragment = fragmentRef.get();
                    ArrayList<MangaInfo> listData = loadRecentManga(args);
                    // Posts only if the fragment can still be reached.
                    if (fragment != null) {
                        fragment.getActivity().runOnUiThread(() -> showOnUiThread(fragment, listData));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        private static void showOnUiThread(FragmentRecent fragmentRecent, ArrayList<MangaInfo> listData) {
            fragmentRecent.showData(listData);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ((ExecutorService) mainExecutor).shutdown();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
