/*
 * Shows the recently opened manga names stored under the "RECENT" preference list as a scrolling
 * list. Loading runs on a single background thread through RecentLoader, which reads the list,
 * applies the update-only filter and posts the result back to the UI thread, where showData
 * refills the adapter's list. Loads are queued on resume when the list is empty and whenever the
 * filter is toggled. The clear action empties the stored list, and the executor is shut down when
 * the fragment is destroyed.
 */
package man.appworld.it.activity;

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
import man.appworld.R;
import man.appworld.ShadowVerticalSpaceItemDecorator;
import man.appworld.VerticalSpaceItemDecorator;
import man.appworld.it.adapter.MangaAdap;
import man.appworld.module.MangaInfo;

import app.core.MangaJsonStore;

public class FragmentRecent extends Fragment {

    /**
     * The list object handed to the adapter; it is refilled in place, never reassigned after
     * onCreateView.
     */
    private ArrayList<MangaInfo> arrManga;

    private MangaAdap mangaAdapter;
    private RecyclerView mangaListView;
    /**
     * Read by RecentLoader on the background thread to decide which stored names are kept.
     */
    private boolean isShowUpdateOnly = false;
    /**
     * One worker thread, so queued loads run one at a time in the order they were submitted.
     */
    private Executor mainExecutor =
            Executors.newSingleThreadExecutor();

    /**
     * Runs on the UI thread; clearing before adding replaces the rows rather than appending to the
     * previous load.
     */
    private void showData(ArrayList<MangaInfo> values) {
        arrManga.clear();
        arrManga.addAll(values);
        mangaAdapter.isLoading = false;
        mangaAdapter.notifyDataSetChanged();
    }

    /**
     * Empties the list and adapter at once so stale rows vanish while the filtered reload runs in
     * the background.
     */
    private void showUpdateOnly() {

        arrManga.clear();
        mangaAdapter.cleanData();
        mangaAdapter.notifyDataSetChanged();
        mainExecutor.execute(new RecentLoader(this));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((Main) activity).onSectionAttached(5);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        final View rootView = inflater.inflate(R.layout.fragment_recent, container, false);
        setHasOptionsMenu(true);

        mangaListView = rootView.findViewById(R.id.mangaList);

        arrManga = new ArrayList<MangaInfo>();
        mangaAdapter = new MangaAdap(getActivity(), arrManga, -1, null);

        mangaListView.setAdapter(mangaAdapter);
        mangaListView.setLayoutManager(new LinearLayoutManager(getContext()));
        mangaListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 0));
        mangaListView.addItemDecoration(new VerticalSpaceItemDecorator(2));

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Toggling flips the flag, dims the icon to alpha 100 when off or shows it fully at 255
        // when on, then reloads with the new filter.
        if (id == R.id.action_update_only) {

            isShowUpdateOnly = !isShowUpdateOnly;
            if (isShowUpdateOnly) {
                item.getIcon().setAlpha(255);

            } else {
                item.getIcon().setAlpha(100);
            }
            showUpdateOnly();
        }
        // Stores an empty list under the same "RECENT" key the loader reads, so later loads return
        // nothing until new entries are saved.
        if (id == R.id.action_clear) {

            ArrayList<String> arrMangaSaved = new ArrayList<>();

            AppHelper.getInstance().getPrefs(getActivity()).putStringList("RECENT", arrMangaSaved);
            AppHelper.getInstance().setKeepMenu(getContext(), true);
            arrManga.clear();
            mangaAdapter.notifyDataSetChanged();


        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem showAllItem = menu.findItem(R.id.action_update_only);
        if (showAllItem != null) {
            // Each time the menu is prepared, the icon follows the filter state.
            showAllItem.getIcon().setAlpha(isShowUpdateOnly ? 255 : 100);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        // Loads only when nothing is shown yet, such as on first display or after a clear, so
        // returning to a filled list does not reload it.
        if (arrManga.size() == 0) {
            mainExecutor.execute(new RecentLoader(this));
        }
        mangaAdapter.notifyDataSetChanged();
        super.onResume();
    }

    public static FragmentRecent newInstance() {
        return new FragmentRecent();
    }

    @Override
    public void onDestroy() {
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

    /**
     * Holds the fragment weakly so a queued load does not keep a destroyed fragment alive.
     */
    private class RecentLoader implements Runnable {
        private WeakReference<FragmentRecent> recentRef;
        private String[] queryArgs;

        /**
         * With a null fragment, recentRef stays null and run does nothing.
         */
        public RecentLoader(FragmentRecent recent, String... qryArgs) {
            if (recent != null) {
                recentRef = new WeakReference<>(recent);
            }
            queryArgs = qryArgs;
        }

        /**
         * Names longer than 150 characters are skipped; for example, a 151-character entry never
         * appears. Any failure while reading is printed and the names gathered so far are
         * returned.
         */
        private ArrayList<MangaInfo> loadRecentList(String... args) {

            ArrayList<MangaInfo> arrManga2 = new ArrayList<MangaInfo>();
            try {
                for (String mangaS : AppHelper.getInstance().getPrefsHelper().getStringList("RECENT")) {

                    if (mangaS.length() > 150) {
                        continue;
                    }
                    MangaInfo mi = new MangaInfo();
                    mi.name = mangaS;
                    // With the filter off every entry is kept; with it on, only entries that
                    // MangaJsonStore flags are kept.
                    if ((recentRef.get().isShowUpdateOnly && MangaJsonStore.isMangaFlagged(mangaS)) || !recentRef.get().isShowUpdateOnly) {
                        arrManga2.add(mi);
                    }

                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            return arrManga2;
        }

        @Override
        public void run() {
            try {
                if (recentRef != null) {
                    final FragmentRecent recent = recentRef.get();
                    final ArrayList<MangaInfo> arr = loadRecentList(queryArgs);
                    if (recent != null) {
                        // Adapter changes must happen on the UI thread, so the result is handed
                        // over there; nothing is posted if the fragment was already collected.
                        recent.getActivity().runOnUiThread(() -> updateList(recent, arr));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private static void updateList(final FragmentRecent recent, final ArrayList<MangaInfo> arr) {
            recent.showData(arr);
        }
    }
}
