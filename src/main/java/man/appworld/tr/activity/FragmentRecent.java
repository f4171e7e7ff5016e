/*
 * Shows the manga names stored in the "RECENT" string list, loading them on a background thread
 * and posting the result back to the UI thread. RecentLoader reads the list, drops over-long
 * entries and, when the update-only filter is on, keeps only the entries MangaJsonStore flags. A
 * load starts when the fragment resumes with an empty list or when the filter is toggled, and the
 * clear action empties both the stored list and the screen.
 */
package man.appworld.tr.activity;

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
import man.appworld.module.MangaInfo;
import man.appworld.R;
import man.appworld.tr.adapter.MangaAdap;

public class FragmentRecent extends Fragment {
    private MangaAdap mangaAdapter;
    private ArrayList<MangaInfo> arrManga;
    private boolean isShowUpdateOnly = false;

    private RecyclerView mangaListView;

    /**
     * A single worker thread, so queued loads run one after another; onDestroy shuts it down.
     */
    private Executor mainExecutor = Executors.newSingleThreadExecutor();

    public static FragmentRecent newInstance() {

        return new FragmentRecent();
    }

    /**
     * Reaches the fragment through a weak reference, and run does nothing when that reference is
     * null.
     */
    private class RecentLoader implements Runnable {
        private WeakReference<FragmentRecent> fragmentRef;
        private String[] args;

        public RecentLoader(FragmentRecent fragment, String... params) {
            if (fragment != null)
                fragmentRef = new WeakReference<>(fragment);
            args = params;
        }

        @Override
        public void run() {
            try {
                if (fragmentRef != null) {
                    FragmentRecent fragment = fragmentRef.get();
                    // Runs on the executor thread. If the fragment has lost its activity, the
                    // resulting exception is caught below and the result is dropped.
                    final ArrayList<MangaInfo> result = loadRecent(args);
                    // update UI on UI thread
                    if (fragment != null)
                        fragment.getActivity().runOnUiThread(() -> updateFragment(fragment, result));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private static void updateFragment(FragmentRecent pf, ArrayList<MangaInfo> result) {
            pf.showData(result);
        }

        private ArrayList<MangaInfo> loadRecent(String... args) {
            // Reads the stored recent entries, skipping overlong ones
            ArrayList<MangaInfo> list = new ArrayList<>();
            try {
                AppHelper appHelper = AppHelper.getInstance();
                String setting = "RECENT";
                for (String savedInfo : appHelper.getPrefsHelper().getStringList(setting)) {
                    // Entries longer than 150 characters are skipped and never shown.
                    if (savedInfo.length() > 150)
                        continue;
                    MangaInfo manga = new MangaInfo();
                    // Only the name is filled in, since the stored list holds nothing but names.
                    manga.name = savedInfo;
                    // The update-only filter is read at load time, so toggling it needs a fresh
                    // load. With the filter on, only entries that MangaJsonStore flags are kept.
                    if (fragmentRef.get().isShowUpdateOnly && !MangaJsonStore.isMangaFlagged(savedInfo))
                        continue;
                    // Any Throwable raised during the loop ends it, and the entries gathered so
                    // far are still returned.
                    list.add(manga);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            return list;
        }
    }


    @Override
    public void onAttach(Activity activity) {
        // The host must be Main, which is then told that section 5 is attached; any other activity
        // fails here with a ClassCastException.
        super.onAttach(activity);
        ((Main) activity).onSectionAttached(5);

    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_favlist, container,
                false);
        setHasOptionsMenu(true);

        mangaListView = (RecyclerView) rootView
                .findViewById(R.id.recycle_view);
        arrManga = new ArrayList<>();
        // The adapter wraps arrManga, so the list changes made in showData and the clear action
        // show after a notify call.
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
            // The icon is fully opaque at 255 when the filter is on and dimmed to 100 when it is
            // off, and then the list reloads under the new setting.
            isShowUpdateOnly = !isShowUpdateOnly;
            if (isShowUpdateOnly)
                item.getIcon().setAlpha(255);
            else
                item.getIcon().setAlpha(100);
            showUpdateOnly();
        }
        if (itemId == R.id.action_clear) {
            // Writes an empty list to storage and clears the screen; no load is queued, so an
            // empty list stays empty.
            AppHelper.getInstance().getPrefs(getActivity()).putStringList("RECENT", new ArrayList<String>());
            AppHelper.getInstance().setKeepMenu(getContext(), true);
            arrManga.clear();
            mangaAdapter.notifyDataSetChanged();
        }
        // Every item, including the two handled here, also goes on to the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.action_update_only);
        // Every menu preparation sets the icon to the alpha of the current filter state.
        if (item != null)
            item.getIcon().setAlpha(isShowUpdateOnly ? 255 : 100);
        super.onPrepareOptionsMenu(menu);
    }


    /**
     * Replaces the displayed rows with the loaded ones and clears the adapter's loading state.
     */
    private void showData(ArrayList<MangaInfo> listMangas) {
        arrManga.clear();
        arrManga.addAll(listMangas);
        mangaAdapter.isLoading = false;
        mangaAdapter.notifyDataSetChanged();
    }


    private void showUpdateOnly() {
        // The old rows are cleared before the reload is queued, so they do not linger while the
        // filtered list loads.
        arrManga.clear();
        mangaAdapter.cleanData();
        mangaAdapter.notifyDataSetChanged();
        mainExecutor.execute(new RecentLoader(this));
    }

    @Override
    public void onResume() {
        // A list that already has rows is not reloaded on resume; entries added elsewhere appear
        // only after an empty list or a filter toggle.
        if (arrManga.size() == 0)
            mainExecutor.execute(new RecentLoader(this));
        mangaAdapter.notifyDataSetChanged();
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * shutdown lets a queued load finish but rejects any new task after this point.
     */
    @Override
    public void onDestroy() {
        ((ExecutorService) mainExecutor).shutdown();
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
