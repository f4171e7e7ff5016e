/*
 * Shows the recently opened titles stored under the "RECENT" preference as a list, optionally
 * narrowed to the entries MangaJsonStore reports as flagged. Each read runs on a single background
 * executor through RecentLoader, which reaches the fragment only through a weak reference and
 * posts its result back to showData with runOnUiThread. onResume starts a load only when the list
 * is empty. The update-only menu action toggles the filter and reloads, and the clear action
 * empties both the stored list and the view.
 */
package man.appworld.pl.activity;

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
import man.appworld.pl.adapter.MangaAdap;

import app.core.MangaJsonStore;

public class FragmentRecent extends Fragment {
    /**
     * The same list instance is handed to MangaAdap in onCreateView, and every refresh changes it
     * in place instead of replacing it.
     */
    private ArrayList<MangaInfo> arrManga;
    private MangaAdap mangaAdapter;
    private RecyclerView mangaListView;
    /**
     * When true, loads keep only flagged titles; it is toggled from the options menu and read by
     * the background loader.
     */
    private boolean isShowUpdateOnly = false;
    /**
     * One worker thread, so loads run in the order they are queued; it is shut down in onDestroy,
     * after which it accepts no new tasks.
     */
    private Executor mainExecutor = Executors.newSingleThreadExecutor();

    /**
     * Runs on the UI thread. It replaces the whole contents with the freshly loaded list, clears
     * the adapter's loading flag and redraws every row.
     */
    private void showData(final ArrayList<MangaInfo> list) {
        this.arrManga.clear();
        this.arrManga.addAll(list);
        mangaAdapter.isLoading = false;
        mangaAdapter.notifyDataSetChanged();
    }

    /**
     * Empties the list and the adapter and redraws at once, so rows from the previous filter
     * disappear before the background reload finishes; that reload reads the new isShowUpdateOnly
     * value.
     */
    private void showUpdateOnly() {
        arrManga.clear();
        mangaAdapter.cleanData();
        mangaAdapter.notifyDataSetChanged();
        mainExecutor.execute(new RecentLoader(this));
    }

    /**
     * Background task that holds the fragment only weakly, so a load finishing after the fragment
     * is gone posts nothing.
     */
    private class RecentLoader implements Runnable {
        private WeakReference<FragmentRecent> fragmentRef;
        private String[] queries;

        public RecentLoader(FragmentRecent fragmentRecent, String... strArr) {
            if (fragmentRecent != null) {
                this.fragmentRef = new WeakReference<>(fragmentRecent);
            }
            this.queries = strArr;
        }

        /**
         * Builds one MangaInfo per stored name, keeping the stored order. Example: stored names A
         * and B, with update-only on and only B flagged, give a list holding just B. Any exception
         * ends the loop, and the names gathered so far are returned.
         */
        private ArrayList<MangaInfo> loadRecentManga(String... strArr) {
            ArrayList<MangaInfo> arrayList = new ArrayList<>();
            try {
                for (String str : AppHelper.getInstance().getPrefsHelper().getStringList("RECENT")) {
                    // Overlong entries are skipped
                    if (str.length() > 150) {
                        continue;
                    }
                    MangaInfo mangaInfo = new MangaInfo();
                    mangaInfo.name = str;
                    // In update-only mode, keep only flagged entries
                    if (this.fragmentRef.get().isShowUpdateOnly && !MangaJsonStore.isMangaFlagged(str)) {
                        continue;
                    }
                    arrayList.add(mangaInfo);
                }
            } catch (Throwable th) {
                th.printStackTrace();
            }
            return arrayList;
        }

        @Override
        public void run() {
            try {
                if (this.fragmentRef != null) {
                    final FragmentRecent fragmentRecent = this.fragmentRef.get();
                    final ArrayList<MangaInfo> loadRecentManga = loadRecentManga(this.queries);
                    if (fragmentRecent != null) {
                        // The list is handed to showData on the UI thread. If getActivity returns
                        // null here, the call throws, the catch below only logs it, and the result
                        // is dropped.
                        fragmentRecent.getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                RecentLoader.showResultOnUi(fragmentRecent, loadRecentManga);
                            }
                        });
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private static void showResultOnUi(FragmentRecent fragmentRecent, ArrayList<MangaInfo> arrayList) {
            fragmentRecent.showData(arrayList);
        }
    }

    @Override
    public void onAttach(final Activity activity) {
        // The host must be a Main, since the activity is cast to it after the superclass call and
        // given a fixed section number.
        super.onAttach(activity);
        ((Main) activity).onSectionAttached(5);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View inflate = layoutInflater.inflate(R.layout.fragment_recent, viewGroup, false);
        // Needed so the menu callbacks below are called for this fragment.
        setHasOptionsMenu(true);
        mangaListView = inflate.findViewById(R.id.mangaList);
        arrManga = new ArrayList<>();
        mangaAdapter = new MangaAdap(getActivity(), arrManga, -1, null);
        mangaListView.setAdapter(mangaAdapter);
        mangaListView.setLayoutManager(new LinearLayoutManager(getContext()));
        mangaListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 0));
        mangaListView.addItemDecoration(new VerticalSpaceItemDecorator(2));
        return inflate;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == R.id.action_update_only) {
            // The compound ^= flips the flag, and the if tests the new value. On shows the icon
            // fully opaque (255), off dims it (100), and the list then reloads with the new
            // filter.
            if (this.isShowUpdateOnly ^= true) {
                menuItem.getIcon().setAlpha(255);
            } else {
                menuItem.getIcon().setAlpha(100);
            }
            showUpdateOnly();
        }
        if (itemId == R.id.action_clear) {
            // Overwrites the stored recent list with an empty one, so later loads return nothing
            // until new entries are stored. It then empties the visible list without a reload.
            AppHelper.getInstance().getPrefs(getActivity()).putStringList(
                    "RECENT",
                    new ArrayList<>()
            );
            AppHelper.getInstance().setKeepMenu(getContext(), true);
            arrManga.clear();
            mangaAdapter.notifyDataSetChanged();
        }
        // Both actions fall through to the superclass result rather than reporting the event as
        // handled here.
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem findItem = menu.findItem(R.id.action_update_only);

        if (findItem != null) {
            // Every menu preparation sets the icon to match isShowUpdateOnly.
            findItem.getIcon().setAlpha(isShowUpdateOnly ? 255 : 100);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        // Loads only when nothing is shown yet, so coming back to the fragment keeps the current
        // rows; the redraw below runs either way.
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
