/*
 * Loads the user's favourite manga names into a list and lets the user filter, reorder and remove
 * them. Each load is a FavoritesLoadTask run on the fragment's single-thread executor. The task
 * reads the names stored under "FAVORITES", drops overlong ones, optionally keeps only flagged
 * titles, sorts them by the saved preference, and posts the result to the UI thread. There,
 * showData refills arrManga, the list the adapter was built on. The update-only flag is shared
 * state: the menu flips it on the UI thread and the task reads it when it runs.
 */
package man.appworld.pt.activity;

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

import app.core.MangaJsonStore;
import man.appworld.AppHelper;
import man.appworld.MyApplication;
import man.appworld.ShadowVerticalSpaceItemDecorator;
import man.appworld.VerticalSpaceItemDecorator;
import man.appworld.module.MangaInfo;
import man.appworld.R;
import man.appworld.pt.adapter.MangaAdap;

public class FragmentFavorites extends Fragment {

    private RecyclerView mangaListView;
    private ArrayList<MangaInfo> arrManga;
    private MangaAdap mangaAdapter;
    private boolean isShowUpdateOnly = false;
    /**
     * Each fragment instance creates its own executor in the constructor. Because it has a single
     * thread, queued loads run one at a time in the order they were submitted.
     */
    private Executor mainExecutor;

    public FragmentFavorites() {
        mainExecutor = Executors.newSingleThreadExecutor();
    }

    /**
     * Builds the favourites list off the UI thread. It holds the fragment only weakly, so a queued
     * or running task does not keep a destroyed fragment alive.
     */
    private static class FavoritesLoadTask implements Runnable {
        private WeakReference<FragmentFavorites> fragmentRef;
        private String[] args;

        /**
         * When no fragment is given, the reference stays null and run does nothing.
         */
        public FavoritesLoadTask(FragmentFavorites context, String... params) {
            if (context != null)
                fragmentRef = new WeakReference<>(context);
            args = params;
        }

        /**
         * Any throwable during reading or sorting is printed, and the names collected so far are
         * returned. A failure therefore yields a partial, possibly unsorted, or empty list instead
         * of an exception.
         */
        private ArrayList<MangaInfo> loadFavorites(String... colecao) {
            final String FAVORITES_KEY = "FAVORITES";
            ArrayList<MangaInfo> resultTemp = new ArrayList<>();
            try {
                // caso o nome do manga tenha mais de 150 caracteres ele deve ser excluido
                final int MAX_MANGA_LENGTH = 150;

                ArrayList<String> arrFavorites = AppHelper.getInstance().getPrefsHelper().getStringList(FAVORITES_KEY);

                for (Iterator<String> iter = arrFavorites.iterator(); iter.hasNext(); ) {
                    String item = iter.next();

                    // A name of exactly 150 characters is kept; one of 151 or more is skipped.
                    if (item.length() > MAX_MANGA_LENGTH)
                        continue;

                    MangaInfo mangaInfo = new MangaInfo();
                    mangaInfo.name = item;

                    // The flag is read from the fragment when the task runs, so a toggle made
                    // before the task starts is honoured.
                    if (fragmentRef.get().isShowUpdateOnly) {
                        if (MangaJsonStore.isMangaFlagged(item))  // apenas os mangas com bandeira
                            resultTemp.add(mangaInfo);

                    } else {
                        resultTemp.add(mangaInfo);
                    }
                }

                final SharedPreferences prefs = MyApplication.getContext().getSharedPreferences("MangaBrasilInfo", Context.MODE_PRIVATE);

                // A value of 1 sorts by title and 2 sorts by the date saved under "DATE-" plus each
                // name in these same preferences. Any other value, including the default 3, keeps the stored
                // order.
                switch (prefs.getInt("OTHER_SORT", 3)) {
                    case 1:
                        // String.compareTo is case-sensitive and compares UTF-16 units, so "Zeta"
                        // sorts before "alpha".
                        Collections.sort(resultTemp, FavoritesLoadTask::compareByTitle);
                        break;
                    case 2:
                        Collections.sort(resultTemp, new Comparator<MangaInfo>() {
                            // This is captured once when the comparator is built. Every
                            // unparseable date maps to this same instant, so such entries compare
                            // equal to each other and ahead of any real past date.
                            final Date now = new Date();
                            @Override
                            public int compare(MangaInfo o1, MangaInfo o2) {

                                // Each stored date is tried first in the month-name form, such as
                                // "Mar 05, 2020", then in the day/month/year form, such as
                                // "05/03/2020". The month names follow the device's default
                                // locale.
                                SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy");
                                SimpleDateFormat sdf_old = new SimpleDateFormat("dd/MM/yyyy");

                                String a = prefs.getString("DATE-" + o1.name, "");
                                String b = prefs.getString("DATE-" + o2.name, "");

                                Date d1;

                                try {
                                    d1 = sdf.parse(a);
                                } catch (ParseException e2) {
                                    try {
                                        d1 = sdf_old.parse(a);
                                    } catch (ParseException e) {
                                        d1 = now;
                                        e2.printStackTrace();
                                    }
                                }

                                Date d2;

                                try {
                                    d2 = sdf.parse(b);
                                } catch (ParseException e2) {
                                    try {
                                        d2 = sdf_old.parse(b);
                                    } catch (ParseException e) {
                                        d2 = now;
                                        e2.printStackTrace();
                                    }

                                }

                                // d2.compareTo(d1) reverses the natural order. Comparing "Mar 05,
                                // 2020" with "01/02/2019" gives a negative value, so the 2020
                                // entry comes first. A name with no saved date reads as "", fails
                                // both parses, becomes now and lands at the top.
                                return (d1 == null || d2 == null) ? 0 : d2.compareTo(d1); // newest first
                            }
                        });
                        break;
                }


            } catch (Throwable e) {
                e.printStackTrace();
            }

            return resultTemp;
        }

        @Override
        public void run() {

            try {
                if (fragmentRef != null) {
                    FragmentFavorites fragment = fragmentRef.get();
                    // The result is delivered only if the fragment was still reachable when run
                    // began. runOnUiThread posts the delivery so that showData touches the adapter
                    // on the main thread.
                    ArrayList<MangaInfo> result = loadFavorites(args);
                    // runOnUiThread
                    if (fragment != null) fragment.getActivity().runOnUiThread(() -> deliverResult(fragment, result));
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private static int compareByTitle(MangaInfo o1, MangaInfo o2) {
            return o1.name.compareTo(o2.name);
        }

        private static void deliverResult(FragmentFavorites fragment, ArrayList<MangaInfo> data) {
            fragment.showData(data);
        }
    }

    /**
     * Refills the same list object the adapter holds instead of replacing it, so the adapter sees
     * the new rows. It clears isLoading before notifying so that every row is redrawn.
     */
    private void showData(ArrayList<MangaInfo> myDataset) {
        arrManga.clear();
        arrManga.addAll(myDataset);
        mangaAdapter.isLoading = false;
        mangaAdapter.notifyDataSetChanged();
    }

    /**
     * Empties the list and the adapter at once, so stale rows disappear while the filtered reload
     * is still queued.
     */
    private void showUpdateOnly() {
        arrManga.clear();
        mangaAdapter.cleanData();
        mangaAdapter.notifyDataSetChanged();
        mainExecutor.execute(new FavoritesLoadTask(this));
    }

    /**
     * The host activity must be Main, or the cast throws ClassCastException. The value 2 is the
     * section number this screen reports.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((Main) activity).onSectionAttached(
                2);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_favorites,
                container, false);

        // This is required for onOptionsItemSelected and onPrepareOptionsMenu to be called for
        // this fragment.
        setHasOptionsMenu(true);

        mangaListView = rootView.findViewById(R.id.mangaList);

        // recycler view
        arrManga = new ArrayList<>();
        // Each view creation builds a fresh empty list and adapter, so a recreated view starts
        // empty and onResume reloads it.
        mangaAdapter = new MangaAdap(getActivity(), arrManga, -1, null);
        // editmode
        mangaAdapter.editMode = false;
        // favoritemode
        mangaAdapter.favoriteMode = true;

        mangaListView.setAdapter(mangaAdapter);
        mangaListView.setLayoutManager(new LinearLayoutManager(getContext()));

        ShadowVerticalSpaceItemDecorator itemDecoration = new ShadowVerticalSpaceItemDecorator(getContext(), 0);
        mangaListView.addItemDecoration(itemDecoration);
        mangaListView.addItemDecoration(new VerticalSpaceItemDecorator(2));

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {// Handle item selection
        int id = item.getItemId();
        if (id == R.id.action_update_only) {
            // XOR with true flips the flag. Full alpha marks the filter as on, and alpha 100 marks
            // it as off.
            isShowUpdateOnly ^= true;
            if (isShowUpdateOnly)
                item.getIcon().setAlpha(255);
            else
                item.getIcon().setAlpha(100);
            showUpdateOnly();
        }

        if (id == R.id.action_edit) {
            mangaAdapter.editMode = true;
        }

        if (id == R.id.action_cancel) {
            mangaAdapter.editMode = false;
        }

        // Removes from the stored list each name selected in edit mode; List.remove drops only the
        // first copy of a duplicate name. The shortened list is written back before the reload is
        // queued, so the reload sees it.
        if (id == R.id.action_remove) {
            ArrayList<String> arrFavoritos = AppHelper.getInstance().getPrefs(getActivity()).getStringList("FAVORITES");
            for (String name : mangaAdapter.editList) {
                arrFavoritos.remove(name);
            }
            AppHelper.getInstance().getPrefs(getActivity()).putStringList("FAVORITES", arrFavoritos);
            AppHelper.getInstance().setKeepMenu(getContext(), true);
            mangaAdapter.editMode = false;
            mangaAdapter.favoriteMode = true;
            mainExecutor.execute(new FavoritesLoadTask(this));
        }

        // This runs for every menu item, so an edit-mode change redraws the rows at once.
        mangaAdapter.notifyDataSetChanged();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.action_update_only);
        // Keeps the icon in step with the current flag each time the menu is prepared.
        if (item != null) item.getIcon().setAlpha(isShowUpdateOnly ? 255 : 100);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        // Loads only while the list is empty, so returning to a filled screen keeps its rows. A
        // screen with no favourites, or none matching the filter, reloads on every resume.
        if (arrManga.size() == 0)
            mainExecutor.execute(new FavoritesLoadTask(this));
        mangaAdapter.notifyDataSetChanged();
        super.onResume();
    }

    public static FragmentFavorites newInstance() {
        return new FragmentFavorites();
    }

    @Override
    public void onDestroy() {
        ((ExecutorService) mainExecutor).shutdown();
        // After shutdown, loads already queued still finish, but any later execute on this
        // executor throws RejectedExecutionException.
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
