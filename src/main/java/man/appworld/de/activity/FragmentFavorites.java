/*
 * Shows the user's favorite manga as a list of names read from the "FAVORITES" string list in the
 * app prefs. FavoritesLoader runs on a single-thread executor and builds one MangaInfo per stored
 * name. When the update-only toggle is on, it keeps only flagged names, then sorts by the
 * "OTHER_SORT" preference and posts the list back to the UI thread, where showData replaces the
 * contents of arrManga. onCreateView must run first, because it creates arrManga and the adapter
 * that onResume, the menu handlers and showData use. Menu actions flip the filter, enter or leave
 * edit mode, or delete the selected names and reload.
 */
package man.appworld.de.activity;

import man.appworld.R;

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
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.core.MangaJsonStore;
import man.appworld.AppHelper;
import man.appworld.MyApplication;
import man.appworld.ShadowVerticalSpaceItemDecorator;
import man.appworld.VerticalSpaceItemDecorator;
import man.appworld.de.adapter.MangaAdap;
import man.appworld.module.MangaInfo;

public class FragmentFavorites extends Fragment {
    private RecyclerView mangaListView;
    private MangaAdap mangaAdapter;
    /**
     * The adapter shares this list by reference; it is cleared and refilled only on the UI thread,
     * in showUpdateOnly and showData.
     */
    private ArrayList<MangaInfo> arrManga;
    /**
     * When true, the loader drops each name that MangaJsonStore does not report as flagged; it is
     * read from the worker thread.
     */
    private boolean isShowUpdateOnly = false;
    /**
     * One worker thread, so loads queued by resume, the filter toggle and removal run one after
     * another in queue order.
     */
    private Executor mainExecutor = Executors.newSingleThreadExecutor();

    public FragmentFavorites() {
    }

    /**
     * Reached through FavoritesLoader.applyResult on the UI thread; it replaces rather than
     * appends, so each load shows its full result and ends the adapter's loading state.
     */
    private void showData(ArrayList<MangaInfo> results) {
        arrManga.clear();
        arrManga.addAll(results);
        mangaAdapter.isLoading = false;
        mangaAdapter.notifyDataSetChanged();
    }

    /**
     * Empties the visible rows at once, then queues a reload that reads the new isShowUpdateOnly
     * value.
     */
    private void showUpdateOnly() {
        arrManga.clear();
        mangaAdapter.cleanData();
        mangaAdapter.notifyDataSetChanged();
        mainExecutor.execute(new FavoritesLoader(this));
    }

    @Override
    public void onAttach(Activity activity) {
        // The next line casts the host to Main to report section 2, so the fragment must be hosted
        // by Main.
        super.onAttach(activity);
        ((Main) activity).onSectionAttached(2);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_favorites, container, false);
        this.setHasOptionsMenu(true);
        this.mangaListView = rootView.findViewById(R.id.mangaList);
        this.arrManga = new ArrayList<>();
        mangaAdapter = new MangaAdap(getActivity(), arrManga, -1, null);
        mangaAdapter.editMode = false;
        mangaAdapter.favoriteMode = true;
        mangaListView.setAdapter(mangaAdapter);
        mangaListView.setLayoutManager(new LinearLayoutManager(getContext()));
        mangaListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 0));
        mangaListView.addItemDecoration(new VerticalSpaceItemDecorator(2));
        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.action_update_only) {
            // Each tap flips the filter: the icon is drawn at full opacity (255) while filtering
            // and dimmed to 100 otherwise, and the list reloads either way.
            this.isShowUpdateOnly = !this.isShowUpdateOnly;
            if (this.isShowUpdateOnly) {
                item.getIcon().setAlpha(255);
            } else {
                item.getIcon().setAlpha(100);
            }
            showUpdateOnly();
        }
        if (itemId == R.id.action_edit) {
            mangaAdapter.editMode = true;
        }
        if (itemId == R.id.action_cancel) {
            mangaAdapter.editMode = false;
        }

        // Deletes the names selected in editList from the stored list; ArrayList.remove drops only
        // the first match, so a name stored twice keeps one copy. The old rows stay on screen
        // until showData replaces them.
        if (itemId == R.id.action_remove) {
            ArrayList<String> list = AppHelper.getInstance().getPrefs(getActivity()).getStringList("FAVORITES");
            for (String name : mangaAdapter.editList) {
                list.remove(name);
            }

            AppHelper.getInstance().getPrefs(getActivity()).putStringList("FAVORITES", list);
            AppHelper.getInstance().setKeepMenu(getContext(), true);

            mangaAdapter.editMode = false;
            mangaAdapter.favoriteMode = true;
            mainExecutor.execute(new FavoritesLoader(this));
        }
        // Runs for every menu item, so editMode changes from edit or cancel are redrawn at once.
        mangaAdapter.notifyDataSetChanged();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Reapplies the icon opacity whenever the menu is rebuilt, so the icon matches
        // isShowUpdateOnly.
        MenuItem item = menu.findItem(R.id.action_update_only);
        if (item != null) {
            item.getIcon().setAlpha(this.isShowUpdateOnly ? 255 : 100);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        // Loads only while nothing is shown, so a filled list is not reloaded on return; an empty
        // favorites list is requested again on each resume.
        if (arrManga.size() == 0) {
            mainExecutor.execute(new FavoritesLoader(this));
        }
        mangaAdapter.notifyDataSetChanged();
        super.onResume();
    }

    public static FragmentFavorites newInstance() {
        return new FragmentFavorites();
    }

    @Override
    public void onDestroy() {
        ((ExecutorService) mainExecutor).shutdown();
        // After the executor shutdown just above, loads already queued still run, but the executor
        // accepts no new tasks.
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

    private class FavoritesLoader implements Runnable {
        /**
         * The fragment is reached only through this reference; it stays null when the fragment
         * passed in was null, and run then does nothing.
         */
        private WeakReference<FragmentFavorites> fragmentRef;
        private String[] urls;

        public FavoritesLoader(FragmentFavorites fragment, String... objects) {
            if (fragment != null) {
                this.fragmentRef = new WeakReference<>(fragment);
            }
            this.urls = objects;
        }

        /**
         * Runs on the worker thread; on any Throwable, it prints the error and returns the entries
         * gathered so far, possibly unsorted.
         */
        private ArrayList<MangaInfo> loadManga(String... params) {
            ArrayList<MangaInfo> localList = new ArrayList();
            try {
                List<String> list = AppHelper.getInstance().getPrefsHelper().getStringList("FAVORITES");
                for (String name : list) {
                    // Names longer than 150 characters are skipped, so a 151-character entry never
                    // appears.
                    if (name.length() <= 150) {
                        MangaInfo mangaInfo = new MangaInfo();
                        mangaInfo.name = name;

                        // In update-only mode keep just the flagged entries
                        if (fragmentRef.get().isShowUpdateOnly) {
                            if (MangaJsonStore.isMangaFlagged(name)) {
                                localList.add(mangaInfo);
                            }
                        } else {
                            localList.add(mangaInfo);
                        }
                    }
                }

                final SharedPreferences prefs = MyApplication.getContext().getSharedPreferences("MangaDeutschInfo", Context.MODE_PRIVATE);
                // A missing key reads as 3: option 1 sorts by name, option 2 sorts by stored date
                // newest first, and any other value keeps the stored order.
                int sortOption = prefs.getInt("OTHER_SORT", 3);
                if (sortOption == 1) {
                    // String.compareTo compares UTF-16 code units, so the order is case-sensitive:
                    // "Zeta" sorts before "alpha".
                    Collections.sort(localList, (a1, a2) -> FavoritesLoader.compareTitles(a1, a2));
                } else if (sortOption == 2) {
                    // One current time for the whole sort keeps the comparator consistent.
                    final Date now = new Date();
                    Collections.sort(localList, new Comparator<MangaInfo>() {
                        @Override
                        public int compare(MangaInfo arg0, MangaInfo arg1) {
                            Date left;
                            Date right;
                            // Each name's date is stored in the same prefs under "DATE-" + name:
                            // month abbreviation, two-digit day, four-digit year, parsed in the
                            // default locale. A missing or unparseable value becomes the current
                            // time, so that entry sorts as newest.
                            SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy");
                            String leftText = prefs.getString("DATE-" + arg0.name, "");
                            String rightText = prefs.getString("DATE-" + arg1.name, "");
                            try {
                                left = sdf.parse(leftText);
                            } catch (ParseException e) {
                                left = now;
                                e.printStackTrace();
                            }
                            try {
                                right = sdf.parse(rightText);
                            } catch (ParseException e) {
                                right = now;
                                e.printStackTrace();
                            }
                            if (right == null || left == null) {
                                return 0;
                            }
                            // The reversed comparison puts later dates first: if arg0's date is
                            // after arg1's, the result is negative and arg0 comes first.
                            return right.compareTo(left);
                        }
                    });
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            return localList;
        }

        @Override
        public void run() {
            try {
                if (this.fragmentRef != null) {
                    FragmentFavorites fragment = this.fragmentRef.get();
                    ArrayList<MangaInfo> result = loadManga(this.urls);
                    if (fragment != null) {
                        // showData touches arrManga and the adapter, so the result is posted to
                        // the main thread rather than applied on the executor thread.
                        fragment.getActivity().runOnUiThread(() -> FavoritesLoader.applyResult(fragment, result));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private static int compareTitles(MangaInfo a1, MangaInfo a2) {
            return a1.name.compareTo(a2.name);
        }

        private static void applyResult(FragmentFavorites fragment, ArrayList results) {
            fragment.showData(results);
        }
    }

}
