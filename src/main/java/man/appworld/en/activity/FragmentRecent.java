/*
 * Shows the titles stored under the "RECENT" preference list in a RecyclerView, optionally
 * narrowed to titles that MangaJsonStore reports as flagged. A RecentLoader runs on the fragment's
 * single-thread executor, builds name-only MangaInfo entries and hands them back to the UI thread.
 * There showData refills arrManga, the list the adapter was built on. Loads start from onResume
 * when the list is empty and again each time the filter item is toggled, while the clear item
 * empties both the stored list and the view.
 */
package man.appworld.en.activity;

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
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import man.appworld.AppHelper;
import man.appworld.ShadowVerticalSpaceItemDecorator;
import man.appworld.VerticalSpaceItemDecorator;
import man.appworld.en.adapter.MangaAdap;
import man.appworld.module.MangaInfo;

import app.core.MangaJsonStore;

public class FragmentRecent extends Fragment {

    /**
     * Created in onCreateView and passed to the adapter; showData, the clear action and
     * showUpdateOnly change it in place rather than replacing it.
     */
    private ArrayList<MangaInfo> arrManga;
    private RecyclerView mangaListView;
    private MangaAdap mangaAdapter;
    private boolean isShowUpdateOnly = false;
    /**
     * A single worker thread, so loads run one at a time in the order they were queued.
     */
    private Executor mainExecutor = Executors.newSingleThreadExecutor();

    /**
     * Runs on the UI thread. It replaces the whole list instead of appending, so a reload after a
     * filter toggle does not duplicate entries.
     */
    private void showData(ArrayList<MangaInfo> mangaList) {
        arrManga.clear();
        arrManga.addAll(mangaList);
        mangaAdapter.isLoading = false;
        mangaAdapter.notifyDataSetChanged();
    }

    private class RecentLoader implements Runnable {

        /**
         * Weak so a queued load does not keep a destroyed fragment alive; it stays null for a null
         * fragment, and run then does nothing.
         */
        private WeakReference<FragmentRecent> recentRef;
        private String[] queries;

        public RecentLoader(FragmentRecent fragment, String... queries) {
            if (fragment != null) {
                this.recentRef = new WeakReference<>(fragment);
            }
            this.queries = queries;
        }

        /**
         * Any failure is printed and the titles gathered up to that point are returned.
         */
        private ArrayList<MangaInfo> loadRecent(String... queries) {
            ArrayList<MangaInfo> recentList = new ArrayList<>();
            try {
                List<String> preferences = AppHelper.getInstance().getPrefsHelper().getStringList("RECENT");

                for (String title : preferences) {
                    // Titles over 150 characters are left out of the list.
                    if (title.length() > 150)
                        continue;

                    MangaInfo x = new MangaInfo();
                    x.name = title;
                    // With the filter on, a title is kept only when MangaJsonStore flags it; e.g.
                    // stored titles A and B with only B flagged give a one-entry list.
                    if (recentRef.get().isShowUpdateOnly) {
                        boolean contained = MangaJsonStore.isMangaFlagged(title);
                        if (!contained)
                            continue;
                    }
                    recentList.add(x);
                }
            } catch (Throwable ignored) {
                ignored.printStackTrace();
            }
            return recentList;
        }

        @Override
        public void run() {
            try {
                if (recentRef != null) {
                    FragmentRecent activity = recentRef.get();
                    ArrayList<MangaInfo> recentList = loadRecent(queries);
                    if (activity != null) {
                        activity.getActivity().runOnUiThread(() -> showDataOnUi(activity, recentList));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private static void showDataOnUi(FragmentRecent recentFrag, ArrayList<MangaInfo> recentList) {
            recentFrag.showData(recentList);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((Main) activity).onSectionAttached(5);
    }

    public static FragmentRecent newInstance() {
        return new FragmentRecent();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_latest, container, false);

        setHasOptionsMenu(true);

        mangaListView = rootView.findViewById(R.id.list);
        arrManga = new ArrayList<>();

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
            // Alpha 255 is fully opaque and 100 dimmed, marking whether the filter is on;
            // showUpdateOnly then reloads using the new flag.
            isShowUpdateOnly = !isShowUpdateOnly;
            if (isShowUpdateOnly) {
                item.getIcon().setAlpha(255);
            } else {
                item.getIcon().setAlpha(100);
            }
            showUpdateOnly();
        }

        if (id == R.id.action_clear) {
            // Overwrites the stored list with an empty one, then clears the shown list directly
            // without queuing a load.
            AppHelper.getInstance().getPrefs(getActivity()).putStringList("RECENT", new ArrayList<>());
            AppHelper.getInstance().setKeepMenu(getContext(), true);
            arrManga.clear();
            mangaAdapter.notifyDataSetChanged();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.action_update_only);
        // The icon opacity matches the filter's current state.
        if (menuItem != null)
            menuItem.getIcon().setAlpha(isShowUpdateOnly ? 255 : 100);

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        // Loads only when nothing is shown, so coming back to the fragment keeps the current list.
        if (arrManga.size() == 0) {
            mainExecutor.execute(new RecentLoader(this));
        }
        mangaAdapter.notifyDataSetChanged();
        super.onResume();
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
        ((ExecutorService) mainExecutor).shutdown();
        super.onDestroy();
    }

    private void showUpdateOnly() {
        // Empties both the list and the adapter's own data before queuing the reload, so the view
        // clears while the new list loads.
        this.arrManga.clear();
        this.mangaAdapter.cleanData();
        this.mangaAdapter.notifyDataSetChanged();
        mainExecutor.execute(new RecentLoader(this));
    }
}
