/*
 * Shows the saved follow list as manga rows, loaded off the main thread. onCreateView builds a
 * MangaAdap around arrManga. onResume, the update-only toggle and removal each queue a
 * FavoritesLoader on a single-thread executor. The loader reads the "FAVORITES" string list from
 * preferences, filters and sorts it, then posts the result to the UI thread, where showData
 * refills arrManga in place. The loader holds the fragment only weakly, reads its isShowUpdateOnly
 * flag from the worker thread, and the executor is shut down in onDestroy.
 */
package man.appworld.vi.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import man.appworld.AppHelper;
import man.appworld.MyApplication;
import man.appworld.R;
import man.appworld.ShadowVerticalSpaceItemDecorator;
import man.appworld.VerticalSpaceItemDecorator;
import man.appworld.module.MangaInfo;
import man.appworld.vi.adapter.MangaAdap;

import app.core.MangaJsonStore;

public class FragmentFavorites extends Fragment {

    /**
     * When true, loadList keeps only names that MangaJsonStore.isMangaFlagged accepts; toggled on
     * the UI thread and read on the executor thread.
     */
    private boolean isShowUpdateOnly = false;
    private RecyclerView mangaListView;
    private ArrayList<MangaInfo> arrManga;
    private MangaAdap mangaAdapter;
    /**
     * A single worker thread, so queued loads run one at a time in the order they were submitted.
     */
    private Executor mainExecutor = Executors.newSingleThreadExecutor();

    private static class FavoritesLoader implements Runnable {
        private String[] filters;
        /**
         * Weak so that a queued or running load does not keep the fragment in memory; stays null
         * when the constructor gets a null fragment, and then run does nothing.
         */
        private WeakReference<FragmentFavorites> fragmentRef;

        public FavoritesLoader(FragmentFavorites fragmentFavorites, String... filters) {
            if (fragmentFavorites != null) {
                this.fragmentRef = new WeakReference<>(fragmentFavorites);
            }
            this.filters = filters;
        }

        @Override
        public void run() {
            try {
                WeakReference<FragmentFavorites> ref =
                        this.fragmentRef;
                if (ref != null) {
                    FragmentFavorites myFragment = ref.get();
                    // The fragment is taken from the reference before loading, so if it has been
                    // collected by now the loaded list is simply not shown.
                    ArrayList<MangaInfo> mangaList = loadList(filters);
                    if (myFragment != null) {
                        // showData changes the adapter's contents, so the result is posted to the
                        // UI thread rather than applied on the worker.
                        myFragment.getActivity().runOnUiThread(() -> showResult(myFragment, mangaList));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private static int compareByName(MangaInfo mangaItem, MangaInfo mangaItem2) {
            return mangaItem.name.compareTo(mangaItem2.name);
        }

        private static void showResult(FragmentFavorites myFragment, ArrayList<MangaInfo> mangaList) {
            myFragment.showData(mangaList);
        }

        /**
         * Builds MangaInfo items that carry only a name. Any Throwable is logged, and the items
         * gathered so far are returned, so the caller always gets a list, possibly empty.
         */
        private ArrayList<MangaInfo> loadList(String... filters) {
            ArrayList<MangaInfo> list = new ArrayList<>();
            try {
                ArrayList<String> favoriteList = AppHelper.getInstance().getPrefsHelper().getStringList("FAVORITES");
                for (String mangaName : favoriteList) {
                    // Names longer than 150 characters are dropped and never shown.
                    if (mangaName.length() > 150) {
                        continue;
                    }
                    MangaInfo manga = new MangaInfo();
                    manga.name = mangaName;
                    // In update-only mode an unflagged name is skipped after its item is built, so
                    // it never reaches the list.
                    if (fragmentRef.get().isShowUpdateOnly && !MangaJsonStore.isMangaFlagged(mangaName)) {
                        continue;
                    }
                    list.add(manga);
                }
                SharedPreferences sharedPreferences = MyApplication.getContext().getSharedPreferences("MangaVietInfo", Context.MODE_PRIVATE);
                // 1: by name, 2: by saved date, newest first
                int sortType = sharedPreferences.getInt("OTHER_SORT", 3);
                if (sortType != 1) {
                    if (sortType == 2) {
                        final Date now = new Date();
                        Collections.sort(list, new Comparator<MangaInfo>() {
                            @Override
                            public int compare(MangaInfo mangaItem, MangaInfo mangaItem2) {
                                // Saved dates are kept in the same preferences under "DATE-" plus
                                // the manga name, in this format.
                                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
                                // A name with no saved date reads as "", which fails to parse and
                                // falls back to now.
                                String date1Str = sharedPreferences.getString("DATE-" + mangaItem.name, "");
                                String date2Str = sharedPreferences.getString("DATE-" + mangaItem2.name, "");
                                Date date1;
                                try {
                                    date1 = simpleDateFormat.parse(date1Str);
                                } catch (ParseException e) {
                                    // Using one shared now for every failed parse makes undated
                                    // entries equal to each other and newer than any dated one.
                                    // Example: A dated 01/02/2020 10:00 and B undated give
                                    // compare(A, B) = now.compareTo(A's date) > 0, so B sorts
                                    // ahead of A.
                                    date1 = now;
                                    e.printStackTrace();
                                }
                                Date date2;
                                try {
                                    date2 = simpleDateFormat.parse(date2Str);
                                } catch (ParseException e2) {
                                    date2 = now;
                                    e2.printStackTrace();
                                }
                                if (date2 == null || date1 == null) {
                                    return 0;
                                }
                                // The arguments are reversed so that later dates come first.
                                return date2.compareTo(date1);
                            }
                        });
                    }
                } else {
                        // Plain String.compareTo is case-sensitive, so "Zeta" sorts before
                        // "alpha".
                        Collections.sort(list, (mangaItem, mangaItem2) -> compareByName(mangaItem, mangaItem2));
                }
            } catch (Throwable th) {
                th.printStackTrace();
            }
            return list;
        }
    }

    /**
     * Refills the same list object that was handed to MangaAdap instead of replacing the
     * reference, then clears the adapter's loading flag and redraws.
     */
    private void showData(ArrayList<MangaInfo> list) {
        this.arrManga.clear();
        this.arrManga.addAll(list);
        this.mangaAdapter.isLoading = false;
        this.mangaAdapter.notifyDataSetChanged();
    }

    /**
     * Empties both the list and the adapter's data before the reload, so rows from the previous
     * mode are not shown while the loader runs.
     */
    private void showUpdateOnly() {
        this.arrManga.clear();
        this.mangaAdapter.cleanData();
        this.mangaAdapter.notifyDataSetChanged();
        this.mainExecutor.execute(new FavoritesLoader(this));
    }

    @Override
    public void onAttach(Activity activity) {
        // The host activity must be a Main, or this cast throws; it is told section 2.
        super.onAttach(activity);
        ((Main) activity).onSectionAttached(2);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = layoutInflater.inflate(R.layout.fragment_favorites, viewGroup, false);
        setHasOptionsMenu(true);
        RecyclerView recyclerView = view.findViewById(R.id.mangaList);
        this.mangaListView = recyclerView;
        ArrayList<MangaInfo> mangaItems = new ArrayList<>();
        this.arrManga = mangaItems;
        // arrManga and the adapter are built from the same mangaItems list, which showData later
        // refills.
        this.mangaAdapter = new MangaAdap(getActivity(), mangaItems, -1, null);
        MangaAdap mangaAdap = this.mangaAdapter;
        mangaAdap.editMode = false;
        mangaAdap.favoriteMode = true;
        this.mangaListView.setAdapter(mangaAdap);
        this.mangaListView.setLayoutManager(new LinearLayoutManager(getContext()));
        this.mangaListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 0));
        this.mangaListView.addItemDecoration(new VerticalSpaceItemDecorator(2));
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == R.id.action_update_only) {
            // Full opacity marks update-only mode as on, and 100 dims the icon when it is off; the
            // list is then reloaded under the new filter.
            this.isShowUpdateOnly = !this.isShowUpdateOnly;
            if (this.isShowUpdateOnly) {
                menuItem.getIcon().setAlpha(255);
            } else {
                menuItem.getIcon().setAlpha(100);
            }
            showUpdateOnly();
        }
        if (itemId == R.id.action_edit) {
            this.mangaAdapter.editMode = true;
        }
        if (itemId == R.id.action_cancel) {
            this.mangaAdapter.editMode = false;
        }
        if (itemId == R.id.action_remove) {
            // Each name in the adapter's editList is removed from the saved list once, taking its
            // first occurrence, and the result is written back. The rows on screen stay until the
            // reload reaches showData.
            ArrayList<String> savedList = AppHelper.getInstance().getPrefs(getActivity()).getStringList("FAVORITES");
            Iterator<String> it = this.mangaAdapter.editList.iterator();
            while (it.hasNext()) {
                savedList.remove(it.next());
            }
            AppHelper.getInstance().getPrefs(getActivity()).putStringList("FAVORITES", savedList);
            AppHelper.getInstance().setKeepMenu(getContext(), true);
            this.mangaAdapter.editMode = false;
            this.mangaAdapter.favoriteMode = true;
            this.mainExecutor.execute(new FavoritesLoader(this));
        }
        // Runs for every menu item, so a switch into or out of edit mode also redraws the rows.
        this.mangaAdapter.notifyDataSetChanged();
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem findItem = menu.findItem(R.id.action_update_only);
        if (findItem != null) {
            // Each time the menu is prepared the icon shows whether isShowUpdateOnly is on.
            findItem.getIcon().setAlpha(isShowUpdateOnly ? 255 : 100);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        // Loads only while the list is empty, so a return to this fragment keeps rows already
        // shown; an empty favorites list is queried again on every resume.
        if (this.arrManga.size() == 0) {
            this.mainExecutor.execute(new FavoritesLoader(this));
        }
        this.mangaAdapter.notifyDataSetChanged();
        super.onResume();
    }

    public static FragmentFavorites newInstance() {
        return new FragmentFavorites();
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
