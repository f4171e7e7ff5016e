/*
 * Shows the manga names the user follows as a list, with filter, sort and removal through the
 * options menu. Every load is a FollowLoadTask run on the fragment's single-thread executor. The
 * task reads the names stored under "FOLLOW", skips overlong ones, optionally keeps only flagged
 * titles, and sorts them by the saved preference. It then posts the result to the UI thread, where
 * showData copies it into arrManga, the list the adapter was built on. The update-only flag is
 * flipped by the menu on the UI thread and read by the task when it runs.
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

public class FragmentFollow extends Fragment {

    private RecyclerView mangaListView;
    private ArrayList<MangaInfo> arrManga;
    private MangaAdap mangaAdapter;
    private boolean isShowUpdateOnly = false;
    /**
     * This executor belongs to this fragment instance alone. Its single thread runs queued loads
     * strictly one after another, in the order they were submitted.
     */
    private Executor mainExecutor;

    public FragmentFollow() {
        mainExecutor = Executors.newSingleThreadExecutor();
    }

    /**
     * Produces the followed list off the UI thread. It references the fragment weakly, so a
     * pending task does not keep a destroyed fragment in memory.
     */
    private static class FollowLoadTask implements Runnable {
        private WeakReference<FragmentFollow> fragmentRef;
        private String[] args;

        /**
         * A null fragment leaves the reference null, and run then skips the load entirely.
         */
        public FollowLoadTask(FragmentFollow context, String... params) {
            if (context != null)
                fragmentRef = new WeakReference<>(context);
            args = params;
        }

        /**
         * Any throwable while reading or sorting is printed, and the method returns what it had
         * gathered up to that point. A failure therefore gives a partial, possibly unsorted, or
         * empty list, never an exception.
         */
        private ArrayList<MangaInfo> loadFollows(String... colecao) {
            final String FOLLOW_KEY = "FOLLOW";
            ArrayList<MangaInfo> resultTemp = new ArrayList<>();
            try {

                // caso o nome do manga tenha mais de 150 caracteres ele deve ser excluido
                final int MAX_MANGA_LENGTH = 150;

                ArrayList<String> arrFollow = AppHelper.getInstance().getPrefsHelper().getStringList(FOLLOW_KEY);

                for (Iterator<String> iter = arrFollow.iterator(); iter.hasNext(); ) {
                    String item = iter.next();

                    // The limit is inclusive: a 150-character name stays, and a 151-character name
                    // is dropped.
                    if (item.length() > MAX_MANGA_LENGTH)
                        continue;

                    MangaInfo mangaInfo = new MangaInfo();
                    mangaInfo.name = item;

                    // The fragment's flag is read at run time, so a toggle made before the task
                    // starts takes effect.
                    if (fragmentRef.get().isShowUpdateOnly) {
                        if (MangaJsonStore.isMangaFlagged(item))  // apenas os mangas com bandeira
                            resultTemp.add(mangaInfo);

                    } else {
                        resultTemp.add(mangaInfo);
                    }

                }

                final SharedPreferences prefs = MyApplication.getContext().getSharedPreferences("MangaBrasilInfo", Context.MODE_PRIVATE);

                // 1 means title order and 2 means the date saved under "DATE-" plus each name in
                // these preferences. Every other value, the default 3 included, leaves the stored order
                // unchanged.
                switch (prefs.getInt("OTHER_SORT", 3)) {
                    case 1:
                        // Plain String.compareTo is case-sensitive and compares UTF-16 units, so
                        // uppercase initials sort ahead of lowercase ones.
                        Collections.sort(resultTemp, FollowLoadTask::compareByTitle);
                        break;
                    case 2:
                        Collections.sort(resultTemp, new Comparator<MangaInfo>() {
                            // This is taken once per sort. Every date that fails both formats
                            // becomes this same instant, so those entries tie with each other and
                            // sit ahead of all real past dates.
                            final Date now = new Date();
                            @Override
                            public int compare(MangaInfo o1, MangaInfo o2) {

                                // A stored date such as "Mar 05, 2020" matches the first pattern,
                                // using the default locale's month names. A date such as
                                // "05/03/2020" falls through to the second pattern.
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

                                // The reversed comparison puts later dates first. For "01/02/2019"
                                // against "Mar 05, 2020", d2.compareTo(d1) is positive, so the
                                // 2020 entry moves ahead. A name with no saved date reads as "",
                                // fails both parses, becomes now and sorts to the top.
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
                    FragmentFollow fragment = fragmentRef.get();
                    // The result is handed over only if the fragment was still reachable when run
                    // started. runOnUiThread makes showData run on the main thread.
                    ArrayList<MangaInfo> result = loadFollows(args);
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

        private static void deliverResult(FragmentFollow fragment, ArrayList<MangaInfo> data) {
            fragment.showData(data);
        }
    }

    /**
     * Writes into the list instance the adapter was built with, so the adapter sees the new data.
     * Resetting isLoading before notifying redraws all rows.
     */
    private void showData(ArrayList<MangaInfo> myDataset) {
        arrManga.clear();
        arrManga.addAll(myDataset);
        mangaAdapter.isLoading = false;
        mangaAdapter.notifyDataSetChanged();
    }

    /**
     * Clears the visible rows immediately, so the old unfiltered list is not shown while the
     * reload waits on the executor.
     */
    private void showUpdateOnly() {
        arrManga.clear();
        mangaAdapter.cleanData();
        mangaAdapter.notifyDataSetChanged();
        mainExecutor.execute(new FollowLoadTask(this));
    }

    /**
     * The host activity must be Main, or the cast throws ClassCastException. The value 3 is the
     * section number this screen reports.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((Main) activity).onSectionAttached(
                3);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_follow,
                container, false);

        // This call is what makes the fragment receive onOptionsItemSelected and
        // onPrepareOptionsMenu.
        setHasOptionsMenu(true);

        mangaListView = rootView.findViewById(R.id.mangaList);

        // recycler view
        arrManga = new ArrayList<>();
        // A new empty list and adapter are built on each view creation, so a recreated view starts
        // empty and onResume triggers a load.
        mangaAdapter = new MangaAdap(getActivity(), arrManga, -1, null);
        // editmode
        mangaAdapter.editMode = false;
        // followmode
        mangaAdapter.followMode = true;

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
            // Toggling with XOR flips the flag. Alpha 255 shows the filter as active, and alpha
            // 100 shows it as inactive.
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

        // Drops each name picked in edit mode from the stored list; List.remove removes only the
        // first copy of a repeated name. The list is saved before the reload is queued, so the
        // reload reads the shortened list.
        if (id == R.id.action_remove) {
            ArrayList<String> arrFollow = AppHelper.getInstance().getPrefs(getActivity()).getStringList("FOLLOW");
            for (String name : mangaAdapter.editList) {
                arrFollow.remove(name);
            }
            AppHelper.getInstance().getPrefs(getActivity()).putStringList("FOLLOW", arrFollow);

            AppHelper.getInstance().setKeepMenu(getContext(), true);

            mangaAdapter.editMode = false;
            mangaAdapter.followMode = true;
            // Empties the screen right away, so removed rows vanish before the reload delivers the
            // new list.
            arrManga.clear();
            mangaAdapter.cleanData();
            mangaAdapter.notifyDataSetChanged();
            mainExecutor.execute(new FollowLoadTask(this));
        }

        // This runs for every item, so an edit-mode change shows at once.
        mangaAdapter.notifyDataSetChanged();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.action_update_only);
        // Re-syncs the icon's alpha with the current flag each time the menu is prepared.
        if (item != null) item.getIcon().setAlpha(isShowUpdateOnly ? 255 : 100);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        // Loads only when nothing is shown, so resuming a filled screen keeps its rows. A screen
        // with no followed names, or none matching the filter, reloads on every resume.
        if (arrManga.size() == 0)
            mainExecutor.execute(new FollowLoadTask(this));
        mangaAdapter.notifyDataSetChanged();
        super.onResume();
    }

    public static FragmentFollow newInstance() {
        return new FragmentFollow();
    }

    @Override
    public void onDestroy() {
        ((ExecutorService) mainExecutor).shutdown();
        // Once shut down, the executor still finishes queued loads, but any further execute on it
        // throws RejectedExecutionException.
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
