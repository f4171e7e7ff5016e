/*
 * Lists recently opened titles. A single background thread reads the "RECENT" string list, builds
 * a MangaInfo for each title, and posts the result to the UI thread, where showData replaces the
 * contents of the list the adapter draws from. Loading starts in onResume when the list is empty
 * and again each time the update-only filter is toggled, while the clear action empties the stored
 * list. The executor is shut down in onDestroy.
 */
package man.appworld.pt.activity;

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
import man.appworld.pt.adapter.MangaAdap;

import app.core.MangaJsonStore;

/**
 * Shows recently opened titles from the "RECENT" string list, optionally only those MangaJsonStore has
 * flagged.
 */
public class FragmentRecent extends Fragment {

    public static FragmentRecent newInstance() {
        return new FragmentRecent();
    }
    private RecyclerView mangaListView;
    private MangaAdap mangaAdapter;
    private ArrayList<MangaInfo> arrManga;
    private boolean isShowUpdateOnly = false;
    /**
     * A single thread, so loads run one at a time in the order they are submitted.
     */
    private Executor mainExecutor = Executors.newSingleThreadExecutor();


    public FragmentRecent() {
    }

    /**
     * Must run on the UI thread, because it changes the adapter's list and notifies it; it also
     * ends the adapter's loading state.
     */
    private void showData(ArrayList<MangaInfo> arrayList) {
        arrManga.clear();
        arrManga.addAll(arrayList);
        mangaAdapter.isLoading = false;
        mangaAdapter.notifyDataSetChanged();
    }

    /**
     * Empties the shown rows and the adapter's own data first, so that nothing stale is visible
     * while the reload runs.
     */
    private void showUpdateOnly() {
        arrManga.clear();
        mangaAdapter.cleanData();
        mangaAdapter.notifyDataSetChanged();
        mainExecutor.execute(new RecentLoadTask(this));
    }


    private class RecentLoadTask implements Runnable {


        /**
         * Held weakly, so a queued task does not keep a destroyed fragment in memory.
         */
        private WeakReference<FragmentRecent> recentRef;
        private String[] args;

        public RecentLoadTask(FragmentRecent fragRecent, String... args) {
            if (fragRecent != null) {
                recentRef = new WeakReference<>(fragRecent);
            }
            this.args = args;
        }


        /**
         * Titles longer than 150 characters are skipped. The filter flag is read from the fragment
         * on each title. Any error stops the loop and returns the titles gathered so far; for
         * example, with the filter off, the list "A", a 200-character title, "B" yields A and B.
         */
        private ArrayList<MangaInfo> loadRecent(String... args) {
            ArrayList<MangaInfo> recentList = new ArrayList<>();
            try {
                for (String recentManga : AppHelper.getInstance().getPrefsHelper().getStringList("RECENT")) {
                    if (recentManga.length() > 150) {
                        continue;
                    }
                    MangaInfo mangaInfo = new MangaInfo();
                    mangaInfo.name = recentManga;
                    if (recentRef.get().isShowUpdateOnly) {
                        if (MangaJsonStore.isMangaFlagged(recentManga)) {
                            recentList.add(mangaInfo);
                        }
                    } else {
                        recentList.add(mangaInfo);

                    }
                }

            } catch (Throwable tx) {
                tx.printStackTrace();
            }

            return recentList;

        }

        @Override
        public void run() {
            try {
                if (recentRef != null) {
                    FragmentRecent fragment = recentRef.get();
                    ArrayList<MangaInfo> arrData = loadRecent(args);
                    // The result is posted only while the fragment is still reachable.
                    if (fragment != null) {
                        fragment.getActivity().runOnUiThread(() -> {
                            postShowData(fragment, arrData);
                        });
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }

        private static void postShowData(final FragmentRecent fragment, final ArrayList<MangaInfo> arrData) {

            fragment.showData(arrData);
        }
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((Main) activity).onSectionAttached(5);



    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        View rootView = inflater.inflate(R.layout.frm_recent, container, false);
        setHasOptionsMenu(true);

        mangaListView = rootView.findViewById(R.id.manga_listview);

        arrManga = new ArrayList<>();

        // The adapter draws from arrManga, so showData's changes to that list appear on the next
        // notify.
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
        if (id == R.id.action_update_only) {

            isShowUpdateOnly = !isShowUpdateOnly;
            if (isShowUpdateOnly) {
                // A fully opaque icon (255) marks the filter as on, and a dimmed one (100) marks
                // it as off.
                item.getIcon().setAlpha(255);
            } else {
                item.getIcon().setAlpha(100);
            }
            showUpdateOnly();
        }

        if (id == R.id.action_clear) {
            // Writes an empty "RECENT" list to storage and then clears the rows on screen.
            AppHelper.getInstance().getPrefs(getActivity()).putStringList("RECENT", new ArrayList<String>());
            AppHelper.getInstance().setKeepMenu(getContext(), true);
            arrManga.clear();
            mangaAdapter.notifyDataSetChanged();
        }

        return super.onOptionsItemSelected(item);

    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.action_update_only);
        if (item != null) {
            // Reapplies the filter's icon alpha when the menu is rebuilt, so the icon matches
            // isShowUpdateOnly.
            item.getIcon().setAlpha(isShowUpdateOnly ? 255 : 100);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        // Rows already shown are kept when the fragment returns. An empty result triggers a fresh
        // load on every resume.
        if (arrManga.size() == 0) {
            mainExecutor.execute(new RecentLoadTask(this));
        }
        mangaAdapter.notifyDataSetChanged();
        super.onResume();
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

}
