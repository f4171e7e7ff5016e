/*
 * Shows the manga names saved in the "FAVORITES" preference list in a RecyclerView and loads them
 * off the UI thread. onCreateView builds the list, its adapter and the item decorations. onResume,
 * the update-only toggle and removal each queue a FavoritesLoader on the single-thread executor.
 * The loader reads the names, optionally keeps only the flagged ones, sorts them by the saved
 * OTHER_SORT choice and passes the result back to the UI thread through showData. arrManga is
 * handed to the adapter once and then refilled in place. onDestroy shuts the executor down, so new
 * loads can only be queued while the fragment exists.
 */
package man.appworld.id.activity;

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
import man.appworld.id.adapter.MangaAdap;
import man.appworld.module.MangaInfo;

public class FragmentFavorites extends Fragment {
    /**
     * Created in onCreateView and handed to MangaAdap; after that it is only cleared and refilled,
     * never reassigned.
     */
    private ArrayList<MangaInfo> arrManga;
    private RecyclerView mangaListView;
    private MangaAdap mangaAdapter;
    /**
     * Flipped by the update-only menu item and read on the executor thread by the loader.
     * onPrepareOptionsMenu also uses it to redraw the icon at alpha 255 when on and 100 when off.
     */
    private boolean isShowUpdateOnly = false;
    /**
     * A single thread runs the loads one at a time in queue order. Because showData clears the
     * list first, the last load to finish decides what is shown.
     */
    private Executor mainExecutor = Executors.newSingleThreadExecutor();

    /**
     * Empties both the list and the adapter's data before queuing the load, so rows from the other
     * filter state are not shown while the new load runs.
     */
    private void showUpdateOnly() {
        arrManga.clear();
        mangaAdapter.cleanData();
        mangaAdapter.notifyDataSetChanged();

        mainExecutor.execute(new FragmentFavorites.FavoritesLoader(this));
    }

    public static FragmentFavorites newInstance() {
        return new FragmentFavorites();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((Main) activity).onSectionAttached(2);
    }

    /**
     * arrManga and mangaAdapter are created only here, so every later method that touches them
     * depends on the view having been created first.
     */
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle bundle) {
        View view = inflater.inflate(R.layout.fragment_favorites, container, false);
        setHasOptionsMenu(true);
        mangaListView = view.findViewById(R.id.mangaList);
        this.arrManga = new ArrayList();
        this.mangaAdapter = new MangaAdap(getActivity(), arrManga, -1, null);
        this.mangaAdapter.editMode = false;
        // favoriteMode set here and again after a removal keeps the adapter in its favorites
        // presentation.
        this.mangaAdapter.favoriteMode = true;

        mangaListView.setAdapter(this.mangaAdapter);
        mangaListView.setLayoutManager(new LinearLayoutManager(getContext()));
        mangaListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 0));
        mangaListView.addItemDecoration(new VerticalSpaceItemDecorator(2));
        return view;
    }

    /**
     * Each branch tests a different id, so at most one of them runs. The notifyDataSetChanged at
     * the end runs for every item, which redraws rows after edit mode is switched on or off.
     */
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId == R.id.action_update_only) {
            // XOR with true flips the flag.
            isShowUpdateOnly = (isShowUpdateOnly ^ true);
            if (isShowUpdateOnly) {
                menuItem.getIcon().setAlpha(255);
            } else {
                menuItem.getIcon().setAlpha(100);
            }
            showUpdateOnly();
        }

        if (itemId == R.id.action_edit) {
            mangaAdapter.editMode = true;
        }
        if (itemId == R.id.action_cancel) {
            mangaAdapter.editMode = false;
        }
        // Reads the stored list, drops every name checked in the adapter's editList, and writes
        // the list back. ArrayList.remove(Object) deletes only the first match, so a name stored
        // twice keeps one copy.
        if (itemId == R.id.action_remove) {
            ArrayList<String> favorites = AppHelper.getInstance().getPrefs(getActivity()).getStringList("FAVORITES");
            for (String name: mangaAdapter.editList) {
                favorites.remove(name);
            }
            AppHelper.getInstance().getPrefs(getActivity()).putStringList("FAVORITES", favorites);
            AppHelper.getInstance().setKeepMenu(getContext(), true);
            // Leaving edit mode before the reload keeps the rows from being redrawn with selection
            // state from the old list.
            mangaAdapter.editMode = false;
            mangaAdapter.favoriteMode = true;

            // Unlike showUpdateOnly, the old rows are not cleared here; they stay visible until
            // showData replaces them.
            mainExecutor.execute(new FragmentFavorites.FavoritesLoader(this));
        }

        mangaAdapter.notifyDataSetChanged();
        return super.onOptionsItemSelected(menuItem);
    }

    public void onPrepareOptionsMenu(final Menu menu) {
        final MenuItem item = menu.findItem(R.id.action_update_only);
        if (item != null) {
            item.getIcon().setAlpha(isShowUpdateOnly ? 255 : 100);
        }

        super.onPrepareOptionsMenu(menu);
    }

    public void onResume() {
        // Loads only when nothing is shown yet, so returning to the fragment keeps the current
        // rows. An empty favorites list is reloaded on every resume.
        if(arrManga.size() == 0) {
            mainExecutor.execute(new FragmentFavorites.FavoritesLoader(this));
        }

        mangaAdapter.notifyDataSetChanged();
        super.onResume();
    }

    /**
     * After shutdown, a load already queued still runs, but any later execute call is rejected by
     * the executor.
     */
    public void onDestroy() {
        super.onDestroy();
        ((ExecutorService) mainExecutor).shutdown();
    }

    public void onDestroyView() {
        super.onDestroyView();
    }

    public void onDetach() {
        super.onDetach();
    }

    /**
     * Runs on the UI thread. It replaces the contents rather than appending, then turns off the
     * adapter's loading state.
     */
    private void showData(ArrayList<MangaInfo> data) {
        arrManga.clear();
        arrManga.addAll(data);
        mangaAdapter.isLoading = false;
        mangaAdapter.notifyDataSetChanged();
    }

    /**
     * Holds the fragment through a WeakReference, so a queued load does not keep a destroyed
     * fragment in memory.
     */
    private class FavoritesLoader implements Runnable {
        private WeakReference<FragmentFavorites> fragmentRef;
        private String[] urls;

        public FavoritesLoader(FragmentFavorites fragmentFavorites, String... urls) {
            // With a null fragment, fragmentRef stays null and run does nothing.
            if (fragmentFavorites != null) {
                this.fragmentRef = new WeakReference(fragmentFavorites);
            }
            this.urls = urls;
        }

        @Override
        public void run() {
            try {
                if (this.fragmentRef != null) {
                    // The strong local reference keeps the fragment alive from this point until
                    // the result is posted.
                    final FragmentFavorites fragment = fragmentRef.get();
                    final ArrayList<MangaInfo> list = loadFavorites(this.urls);

                    if (fragment != null) {
                        fragment.getActivity().runOnUiThread(() -> showOnUi(fragment, list));
                    }
                }
            } catch (Exception e) {
                // Any exception is printed and the load ends without touching the UI.
                e.printStackTrace();
            }
        }

        private ArrayList<MangaInfo> loadFavorites(String... strArr) {
            ArrayList<MangaInfo> arrayList = new ArrayList<>();

            try {
                List<String> favorites = AppHelper.getInstance().getPrefsHelper().getStringList("FAVORITES");

                for (String s : favorites) {
                    // Names longer than 150 characters are skipped.
                    if (s.length() > 150) continue;
                    MangaInfo mangaInfo = new MangaInfo();
                    mangaInfo.name = s;

                    //show update only
                    if(fragmentRef.get().isShowUpdateOnly) {
                        // When the filter is on, only names that MangaJsonStore flags are kept.
                        if(!MangaJsonStore.isMangaFlagged(s))
                            continue;
                    }
                    arrayList.add(mangaInfo);
                }

                // The sort has its own try, so a sorting failure still returns the filtered list
                // in its stored order.
                try {
                    SharedPreferences prefs = MyApplication.getContext().getSharedPreferences("MangaIndoInfo", Context.MODE_PRIVATE);
                    // The default 3 matches neither branch below, so the stored order is kept
                    // unless 1 or 2 has been saved.
                    int other_sort = prefs.getInt("OTHER_SORT", 3);
                    // By Name
                    if (other_sort == 1) {
                        // Plain String.compareTo is case-sensitive, so "Zeta" sorts before "alpha"
                        // because uppercase letters come first.
                        Collections.sort(arrayList, (a, b) -> compareByTitle(a, b));
                    }

                    // By Date
                    if (other_sort == 2) {
                        final Date now = new Date();
                        Collections.sort(arrayList, new Comparator<MangaInfo>() {
                            @Override
                            public int compare(final MangaInfo a, final MangaInfo b) {
                                // A new formatter is built for every comparison. It parses month
                                // names in the device's default locale.
                                SimpleDateFormat sdf = new SimpleDateFormat("dd MMM. yyyy");
                                // The date text is read from the same MangaIndoInfo preferences,
                                // keyed by the manga name. A missing key gives "", which fails to
                                // parse.
                                String d1 = prefs.getString(a.name, "");
                                String d2 = prefs.getString(b.name, "");
                                Date date1, date2;
                                try {
                                    date1 = sdf.parse(d1);
                                } catch (ParseException e) {
                                    // An unparseable date counts as the current time, so such
                                    // entries sort together with the newest ones.
                                    date1 = now;
                                    e.printStackTrace();
                                }
                                try {
                                    date2 = sdf.parse(d2);
                                } catch (ParseException e) {
                                    date2 = now;
                                    e.printStackTrace();
                                }
                                if(date1 == null || date2 == null)
                                    return 0;

                                // The operands are reversed, so a later date sorts earlier and the
                                // list runs newest first.
                                return date2.compareTo(date1);
                            }
                        });
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            } catch (Throwable t) {
                // An outer failure returns whatever names were collected before it happened.
                t.printStackTrace();
            }
            return arrayList;
        }

        /**
         * Orders entries by name only; see the case-sensitivity note above.
         */
        private static int compareByTitle(MangaInfo a, MangaInfo b) {
            return a.name.compareTo(b.name);
        }

        /**
         * Posted to the UI thread by run, because showData touches the adapter.
         */
        private static void showOnUi(FragmentFavorites fragment, ArrayList list) {
            fragment.showData(list);
        }
    }
}
