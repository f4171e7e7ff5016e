/*
 * Lists recently viewed manga names stored under the "RECENT" preference list. A single-thread
 * executor loads the list off the main thread, and the loader posts the result back to the UI
 * thread, which replaces the adapter contents. The update-only toggle reloads the list, keeping
 * only names that MangaJsonStore flags. The clear action empties both the stored list and the
 * shown list. onResume loads the list only when nothing is shown yet, and onDestroy shuts the
 * executor down.
 */
package man.appworld.id.activity;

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

import app.core.MangaJsonStore;
import man.appworld.AppHelper;
import man.appworld.ShadowVerticalSpaceItemDecorator;
import man.appworld.VerticalSpaceItemDecorator;
import man.appworld.id.adapter.MangaAdap;
import man.appworld.module.MangaInfo;

public class FragmentRecent extends Fragment {
    private RecyclerView mangaListView;
    private MangaAdap mangaAdapter;

    private ArrayList<MangaInfo> arrManga;

    private boolean isShowUpdateOnly = false;

    /**
     * Runs on the UI thread. It replaces the contents of the list the adapter already holds, so
     * the adapter needs no new reference.
     */
    private void showData(ArrayList<MangaInfo> mList) {
        arrManga.clear();
        arrManga.addAll(mList);
        mangaAdapter.isLoading = false;
        mangaAdapter.notifyDataSetChanged();
    }

    private void showUpdateOnly() {
        // The rows are emptied and repainted first, so stale rows are not shown while the filtered
        // reload runs.
        arrManga.clear();
        mangaAdapter.cleanData();
        mangaAdapter.notifyDataSetChanged();
        Runnable runnable = new RecentLoader(FragmentRecent.this);
        mainExecutor.execute(runnable);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((Main) activity).onSectionAttached(5);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_history, container, false);
        setHasOptionsMenu(true);
        mangaListView = rootView.findViewById(R.id.recyclerView);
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
        // Full alpha (255) shows that the filter is on and 100 shows it is dimmed;
        // onPrepareOptionsMenu reapplies the same rule when the menu is rebuilt.
        if (item.getItemId() == R.id.action_update_only) {
            isShowUpdateOnly = !isShowUpdateOnly;
            if (isShowUpdateOnly) {
                item.getIcon().setAlpha(255);
            } else {
                item.getIcon().setAlpha(100);
            }
            showUpdateOnly();
        }


        if (item.getItemId() == R.id.action_clear) {
            // Writes an empty list to storage before clearing the screen, so a later reload stays
            // empty.
            AppHelper.getInstance().getPrefs(getActivity()).putStringList("RECENT", new ArrayList<>());
            AppHelper.getInstance().setKeepMenu(getContext(), true);
            arrManga.clear();
            mangaAdapter.notifyDataSetChanged();
        }
        // Both actions fall through to the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        item = menu.findItem(R.id.action_update_only);
        if (item != null) {
            item.getIcon().setAlpha(isShowUpdateOnly ? 255 : 100);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        // Loads only when nothing is shown yet, so returning to a filled screen just repaints it.
        if (arrManga.size() == 0) {
            Runnable runnable = new RecentLoader(FragmentRecent.this);
            mainExecutor.execute(runnable);
        }

        mangaAdapter.notifyDataSetChanged();
        super.onResume();
    }

    /**
     * One worker thread, so loads run one at a time in the order they were submitted.
     */
    private Executor mainExecutor = Executors.newSingleThreadExecutor();

    public static FragmentRecent newInstance() {
        return new FragmentRecent();
    }

    private class RecentLoader implements Runnable {

        private WeakReference<FragmentRecent> fragmentRef;
        private String[] params;

        public RecentLoader(FragmentRecent fragment, String... strings) {
            if (fragment != null) {
                fragmentRef = new WeakReference<>(fragment);
            }
            params = strings;
        }

        private ArrayList<MangaInfo> loadRecentItems(String... args) {
            ArrayList<MangaInfo> mList = new ArrayList<>();
            try {
                ArrayList<String> items = AppHelper.getInstance().getPrefsHelper().getStringList("RECENT");
                MangaInfo info;
                for (String item : items) {
                    // Entries longer than 150 characters are skipped.
                    if (item.length() > 150) {
                        continue;
                    }
                    info = new MangaInfo();
                    info.name = item;
                    // The filter flag is read from the fragment while the loop runs; entries are
                    // kept only when MangaJsonStore flags them.
                    if (fragmentRef.get().isShowUpdateOnly) {
                        if (!MangaJsonStore.isMangaFlagged(item)) {
                            continue;
                        }
                    }
                    mList.add(info);
                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
            return mList;
        }

        @Override
        public void run() {
            try {
                // A loader built with a null fragment has no reference and does nothing.
                if (fragmentRef != null) {
                    FragmentRecent fragment = fragmentRef.get();
                    final ArrayList<MangaInfo> result = loadRecentItems(params);
                    // If the fragment has been collected, the result is dropped.
                    if (fragment != null) {
                        // showData changes the adapter, so it must run on the UI thread.
                        fragment.getActivity().runOnUiThread(() -> updateUi(fragment, result));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private static void updateUi(FragmentRecent fragment, ArrayList<MangaInfo> result) {
            fragment.showData(result);
        }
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
        super.onDestroy();
        ((ExecutorService) mainExecutor).shutdown();
    }

}
