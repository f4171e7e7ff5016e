/*
 * Shows the recently opened entries stored under "RECENT" in the app preferences. A single-thread
 * executor runs RecentLoader, which reads that list off the UI thread, builds a MangaInfo for each
 * entry and posts the result through runOnUiThread to showData. onResume starts a load only while
 * the list is empty. The update-only toggle clears the screen and reloads with a filter, and the
 * clear action empties both the stored list and the screen. onDestroy shuts the executor down.
 */
package man.appworld.vi.activity;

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

import app.core.MangaJsonStore;
import man.appworld.AppHelper;
import man.appworld.R;
import man.appworld.ShadowVerticalSpaceItemDecorator;
import man.appworld.VerticalSpaceItemDecorator;
import man.appworld.module.MangaInfo;
import man.appworld.vi.adapter.MangaAdap;

public class FragmentRecent extends Fragment {

    /**
     * When true, the loader keeps only entries that MangaJsonStore reports as flagged.
     */
    private boolean isShowUpdateOnly = false;
    private RecyclerView mangaListView;
    private ArrayList<MangaInfo> arrManga;
    private MangaAdap mangaAdapter;
    /**
     * One worker thread, so loads run one at a time in the order they are queued.
     */
    private Executor mainExecutor = Executors.newSingleThreadExecutor();

    public static FragmentRecent newInstance() {
        return new FragmentRecent();
    }

    /**
     * Runs on the UI thread. It refills the list the adapter was built with instead of replacing
     * it, then clears the loading flag and redraws.
     */
    private void showData(final ArrayList<MangaInfo> data) {
        arrManga.clear();
        arrManga.addAll(data);
        mangaAdapter.isLoading = false;
        mangaAdapter.notifyDataSetChanged();
    }

    /**
     * Empties the screen first, then queues a load that reads isShowUpdateOnly when it runs.
     */
    private void showUpdateOnly() {
        arrManga.clear();
        mangaAdapter.cleanData();
        mangaAdapter.notifyDataSetChanged();
        mainExecutor.execute(new RecentLoader(this));
    }

    /**
     * Requires the host to be Main; reports section 5 to it.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((Main) activity).onSectionAttached(5);
    }

    /**
     * After shutdown the executor takes no new loads; a load already running still posts its
     * result.
     */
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
        View rootView = inflater.inflate(R.layout.fragment_recent, container, false);

        setHasOptionsMenu(true);

        mangaListView = rootView.findViewById(R.id.mangaList);
        arrManga = new ArrayList<>();
        // The adapter is built on arrManga, which showData refills in place.
        mangaAdapter = new MangaAdap(getActivity(), arrManga, -1, null);
        mangaListView.setAdapter(mangaAdapter);
        mangaListView.setLayoutManager(new LinearLayoutManager(getContext()));
        mangaListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 0));
        mangaListView.addItemDecoration(new VerticalSpaceItemDecorator(2));

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        if (itemId == R.id.action_update_only) {
            isShowUpdateOnly = !isShowUpdateOnly;
            // Alpha 255 shows the icon at full strength while the filter is on; 100 dims it while
            // it is off.
            if (isShowUpdateOnly)
                item.getIcon().setAlpha(255);
            else
                item.getIcon().setAlpha(100);
            showUpdateOnly();
        }
        if (itemId == R.id.action_clear) {
            // Stores an empty list and sets the keep-menu flag, then clears the screen, so the
            // next load finds nothing.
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
        // Applies the alpha again after the menu is rebuilt, since the toggle state lives only in
        // isShowUpdateOnly.
        if (item != null)
            item.getIcon().setAlpha(isShowUpdateOnly ? 255 : 100);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {

        // Loads only when the list is empty, so coming back keeps the list already shown; the
        // first resume after onCreateView fills it.
        if (arrManga.size() == 0)
            mainExecutor.execute(new RecentLoader(this));
        mangaAdapter.notifyDataSetChanged();
        super.onResume();
    }

    private static class RecentLoader implements Runnable {

        private String[] extras;
        /**
         * Weak, so a queued or running load does not keep a destroyed fragment in memory.
         */
        private WeakReference<FragmentRecent> recentRef;

        public RecentLoader(FragmentRecent recent, String... extras) {
            // With a null fragment no reference is stored, and run then does nothing.
            if (recent != null)
                this.recentRef = new WeakReference<FragmentRecent>(recent);
            this.extras = extras;
        }

        private static void updateRecentList(final FragmentRecent recent, final ArrayList<MangaInfo> data) {
            recent.showData(data);
        }

        private ArrayList<MangaInfo> loadRecent(String... extras) {
            ArrayList<MangaInfo> list = new ArrayList<MangaInfo>();
            try {
                List<String> tmpList = AppHelper.getInstance().getPrefsHelper().getStringList("RECENT");
                for (String url : tmpList) {
                    // Entries longer than 150 characters are skipped; each kept entry becomes a
                    // MangaInfo whose name is the stored string.
                    if (url.length() > 150)
                        continue;
                    MangaInfo mInfo = new MangaInfo();
                    mInfo.name = url;
                    // In update-only mode, only entries MangaJsonStore reports as flagged are kept.
                    if (recentRef.get().isShowUpdateOnly && !MangaJsonStore.isMangaFlagged(url))
                        continue;
                    list.add(mInfo);
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
            return list;
        }

        @Override
        public void run() {
            try {
                if (this.recentRef != null) {
                    FragmentRecent recent = this.recentRef.get();
                    final ArrayList<MangaInfo> data = loadRecent(extras);
                    // Posts nothing once the fragment has been collected.
                    if (recent != null)
                        recent.getActivity().runOnUiThread(() -> updateRecentList(recent, data));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
