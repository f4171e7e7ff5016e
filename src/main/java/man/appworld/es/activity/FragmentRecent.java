/*
 * Shows the recently opened manga list, reading names from the "RECENT" preference list on a
 * single background thread and posting them to the UI thread. onResume starts a load when nothing
 * is shown; the update-only menu item toggles a filter and reloads, keeping only names
 * MangaJsonStore reports as flagged; the clear item empties the stored list and the screen.
 * RecentLoader holds the fragment only through a weak reference and delivers results through
 * showData, which refills arrManga in place. The executor is shut down in onDestroy.
 */
package man.appworld.es.activity;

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

import app.core.MangaJsonStore;
import man.appworld.AppHelper;
import man.appworld.ShadowVerticalSpaceItemDecorator;
import man.appworld.VerticalSpaceItemDecorator;
import man.appworld.R;
import man.appworld.es.adapter.MangaAdap;
import man.appworld.module.MangaInfo;

public class FragmentRecent extends Fragment {

    /**
     * The list handed to MangaAdap; after onCreateView it is only changed with clear and addAll,
     * never reassigned.
     */
    private ArrayList<MangaInfo> arrManga;
    /**
     * Read by the loader thread while filtering, so a toggle affects the load it triggers.
     */
    private boolean isShowUpdateOnly = false;
    private RecyclerView mangaListView;
    private MangaAdap mangaAdapter;
    /**
     * One worker thread, so loads run one at a time in the order submitted.
     */
    private Executor mainExecutor = null;

    public FragmentRecent() {
        mainExecutor = Executors.newSingleThreadExecutor();
    }

    private void showData(ArrayList<MangaInfo> arrayList) {
        // Replaces the whole content and clears the adapter's loading flag before refreshing.
        arrManga.clear();
        arrManga.addAll(arrayList);
        mangaAdapter.isLoading = false;
        mangaAdapter.notifyDataSetChanged();
    }

    private void showUpdateOnly() {
        // Empties the screen first, then reloads using the filter value just set.
        arrManga.clear();
        mangaAdapter.cleanData();
        mangaAdapter.notifyDataSetChanged();
        mainExecutor.execute(new RecentLoader(FragmentRecent.this));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((Main) activity).onSectionAttached(5);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_recent,
                container, false);
        setHasOptionsMenu(true);
        mangaListView = v.findViewById(R.id.mangaList);
        arrManga = new ArrayList<MangaInfo>();
        mangaAdapter = new MangaAdap(getActivity(), arrManga, -1, null);
        mangaListView.setAdapter(mangaAdapter);
        mangaListView.setLayoutManager(new LinearLayoutManager(getContext()));
        mangaListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 0));
        mangaListView.addItemDecoration(new VerticalSpaceItemDecorator(2));
        return v;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();

        if (itemId == R.id.action_update_only) {
            // The icon is drawn fully opaque (255) when the filter is on and dimmed (100) when
            // off.
            isShowUpdateOnly =!isShowUpdateOnly;
            if (isShowUpdateOnly) {
                item.getIcon().setAlpha(255);
            } else {
                item.getIcon().setAlpha(100);
            }
            showUpdateOnly();
        }

        if (itemId == R.id.action_clear) {
            // Stores an empty list, so later loads find no entries.
            AppHelper.getInstance().getPrefs(getActivity()).putStringList("RECENT", new ArrayList<String>());
            AppHelper.getInstance().setKeepMenu(getContext(),true);
            arrManga.clear();
            mangaAdapter.notifyDataSetChanged();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem mGo = menu.findItem(R.id.action_update_only);
        if (mGo != null) {
            // The icon shows the filter state each time the menu is prepared.
            mGo.getIcon().setAlpha(isShowUpdateOnly ? 255 : 100);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        // Loads only when nothing is shown, so returning to a filled list does not reload it.
        if (arrManga.size() == 0) {
            mainExecutor.execute(new RecentLoader(FragmentRecent.this));
        }
        mangaAdapter.notifyDataSetChanged();
        super.onResume();
    }

    public static FragmentRecent newInstance() {
        return new FragmentRecent();
    }

    private class RecentLoader implements Runnable {
        private WeakReference<FragmentRecent> recentRef;
        private String[] extraArgs;
        /**
         * With a null fragment recentRef stays null and run does nothing.
         */
        public RecentLoader(FragmentRecent recent, String... params) {
            if (recent != null) {
                recentRef = new WeakReference<>(recent);
            }
            this.extraArgs = params;
        }

        private ArrayList<MangaInfo> loadRecentList(String... args) {
            ArrayList<MangaInfo> dataList = new ArrayList<>();
            try {
                ArrayList<String> recentList = AppHelper.getInstance()
                        .getPrefsHelper().getStringList("RECENT");
                MangaInfo mangaInfo;
                for (String m : recentList) {
                    mangaInfo = new MangaInfo();
                    // Names longer than 150 characters are skipped.
                    if (m.length() > 150) {
                        continue;
                    }
                    mangaInfo.name = m;
                    // only flagged entries when the update filter is on
                    if (recentRef.get().isShowUpdateOnly) {
                        if (!MangaJsonStore.isMangaFlagged(m)) {
                            continue;
                        }
                    }
                    dataList.add(mangaInfo);
                }
            } catch (Throwable tr) {
                tr.printStackTrace();
            }
            return dataList;
        }

        @Override
        public void run() {
            try {
                if (recentRef != null) {
                    FragmentRecent lastRef = recentRef.get();
                    // Loading runs on the executor thread; only publishing goes back to the UI
                    // thread.
                    final ArrayList<MangaInfo> arrManga = loadRecentList(this.extraArgs);
                    if (lastRef != null) {
                        lastRef .getActivity().runOnUiThread(() -> FragmentRecent.RecentLoader.publishList(lastRef, arrManga));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private static void publishList(FragmentRecent ref, ArrayList<MangaInfo> data) {
            ref.showData(data);
        }
    }

    @Override
    public void onDestroy() {
        ((ExecutorService) mainExecutor).shutdown();
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
