/*
 * Shows the recently viewed manga names kept in the "RECENT" string list of the app preferences.
 * Loading runs as a LoadRecentTask on a single-thread executor owned by this fragment: it reads
 * the list off the main thread and hands the result to showData on the UI thread. The update-only
 * menu toggle reloads the list and keeps only names that MangaJsonStore reports as flagged. The
 * clear action empties the stored list. The host must be Main, which is told section 5 on attach.
 */
package man.appworld.th.activity;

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
import man.appworld.module.MangaInfo;
import man.appworld.th.adapter.MangaAdap;

import app.core.MangaJsonStore;

public class FragmentRecent extends Fragment {
    private RecyclerView mangaListView;

    private MangaAdap mangaAdapter;

    private ArrayList<MangaInfo> arrManga;

    /**
     * One background thread per fragment instance, so loads run one at a time in the order they
     * were queued; onDestroy shuts it down.
     */
    private Executor mainExecutor;
    /**
     * When true, loads keep only flagged names; the flag also sets the alpha of the toggle icon.
     */
    private boolean isShowUpdateOnly;

    {
        isShowUpdateOnly = false;
        mainExecutor = Executors.newSingleThreadExecutor();
    }

    /**
     * Clears what is shown, then queues a fresh load, which reads the filter flag when it runs.
     */
    private void showUpdateOnly() {
        arrManga.clear();
        mangaAdapter.cleanData();
        mangaAdapter.notifyDataSetChanged();
        mainExecutor.execute(new LoadRecentTask(FragmentRecent.this));
    }

    /**
     * Refills the list given to the adapter in place instead of replacing the list object; it is
     * called on the UI thread.
     */
    private void showData(ArrayList<MangaInfo> data) {
        arrManga.clear();
        arrManga.addAll(data);
        mangaAdapter.isLoading = false;
        mangaAdapter.notifyDataSetChanged();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((Main) activity).onSectionAttached(5);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_recent, container, false);
        setHasOptionsMenu(true);
        mangaListView = rootView.findViewById(R.id.mangaList);

        arrManga = new ArrayList<MangaInfo>();
        mangaAdapter = new MangaAdap(getActivity(), arrManga, -1, null);
        mangaListView.setAdapter(mangaAdapter);
        mangaListView.setLayoutManager(new LinearLayoutManager(getContext()));
        mangaListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(),0));
        mangaListView.addItemDecoration(new VerticalSpaceItemDecorator(2));

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_update_only) {
            isShowUpdateOnly = !isShowUpdateOnly;

            // Alpha 255 is fully opaque for on; 100 dims the icon for off.
            if (isShowUpdateOnly == true) {
                item.getIcon().setAlpha(255);
            } else {
                item.getIcon().setAlpha(100);
            }
            showUpdateOnly();
        }

        if (id == R.id.action_clear) {
            // Stores an empty list under "RECENT" so later loads also find nothing; the screen is
            // cleared without a reload.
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
            // Keeps the icon in step with the flag whenever the menu is prepared.
            item.getIcon().setAlpha(isShowUpdateOnly ? 255 : 100);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        // Loads only when nothing is shown, so an empty result, including an empty filtered one,
        // is reloaded on every resume.
        if (arrManga.size() == 0) {
            mainExecutor.execute(new LoadRecentTask(FragmentRecent.this));
        }
        mangaAdapter.notifyDataSetChanged();
        super.onResume();
    }

    private class LoadRecentTask implements Runnable {
        /**
         * A weak reference, so a queued task does not hold on to the fragment.
         */
        private WeakReference<FragmentRecent> fragmentRef;
        private String[] args;
        public LoadRecentTask(FragmentRecent fragment, String... args) {
            if (fragment != null) {
                fragmentRef = new WeakReference<FragmentRecent>(fragment);
            }
            this.args = args;
        }
        @Override
        public void run() {
            try {
                if (fragmentRef != null) {
                    final FragmentRecent fragment = fragmentRef.get();
                    final ArrayList<MangaInfo> recentList = loadRecentItems(args);
                    // Delivery is skipped if the fragment has been collected; any exception in
                    // loading or delivery is printed and dropped.
                    if (fragment != null) {
                        fragment.getActivity().runOnUiThread(() -> deliverToUi(fragment, recentList));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private void deliverToUi(FragmentRecent fragment,
                                 ArrayList<MangaInfo> data) {
            fragment.showData(data);
        }

        private ArrayList<MangaInfo> loadRecentItems(String... args) {
            ArrayList<MangaInfo> mangaList = new ArrayList<MangaInfo>();
            try {
                for (String manga : AppHelper.getInstance().getPrefsHelper().getStringList("RECENT")) {
                    // Names longer than 150 characters are skipped.
                    if (manga.length() > 150) {
                        continue;
                    }

                    MangaInfo mangaInfo = new MangaInfo();
                    mangaInfo.name = manga;

                    // The filter flag is read on the background thread when the task runs. While
                    // it is on, only names that MangaJsonStore reports as flagged are kept.
                    if (fragmentRef.get().isShowUpdateOnly == false) {
                        mangaList.add(mangaInfo);
                    } else {
                        if (MangaJsonStore.isMangaFlagged(mangaInfo.name)) {
                            mangaList.add(mangaInfo);
                        }
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            return mangaList;
        }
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
}
