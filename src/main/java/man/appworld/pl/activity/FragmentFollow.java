/*
 * Shows the manga names kept under the "FOLLOW" preference list, letting the user filter to
 * flagged entries, select names in edit mode and remove them. Loading happens in a FollowLoadTask
 * on a single-thread executor. The task reads, filters and sorts the names and posts the result to
 * showData on the UI thread. showData refills arrManga, the list the adapter draws in follow mode.
 * Removal edits only the preference list, empties the displayed rows and queues a reload.
 * onCreateView builds the list and adapter, so it has to run before onResume or any menu handler.
 */
package man.appworld.pl.activity;

import android.annotation.SuppressLint;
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
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import man.appworld.AppHelper;
import man.appworld.MyApplication;
import man.appworld.R;
import man.appworld.ShadowVerticalSpaceItemDecorator;
import man.appworld.VerticalSpaceItemDecorator;
import man.appworld.module.MangaInfo;
import man.appworld.pl.adapter.MangaAdap;

import app.core.MangaJsonStore;

public class FragmentFollow extends Fragment {

    /**
     * Flipped from the menu on the UI thread and read by FollowLoadTask on the executor thread.
     */
    private boolean isShowUpdateOnly = false;
    private MangaAdap mangaAdapter;

    /**
     * The adapter holds this same list object, so it is only ever cleared and refilled; it is null
     * before onCreateView.
     */
    private ArrayList<MangaInfo> arrManga;

    private RecyclerView mangaListView;

    /**
     * A single thread runs the queued loads one at a time, in order; onDestroy shuts it down,
     * after which new loads are rejected.
     */
    private Executor mainExecutor = Executors.newSingleThreadExecutor();

    /**
     * Posted to the UI thread by the load task; isLoading is cleared so the adapter draws the new
     * rows.
     */
    private void showData(ArrayList<MangaInfo> arrData) {
        arrManga.clear();
        arrManga.addAll(arrData);
        mangaAdapter.isLoading = false;
        mangaAdapter.notifyDataSetChanged();
    }

    /**
     * Clears the rows immediately so no stale entries show, then queues a load that reads the
     * current filter value.
     */
    private void showUpdateOnly() {
        arrManga.clear();
        mangaAdapter.cleanData();
        mangaAdapter.notifyDataSetChanged();

        mainExecutor.execute(new FollowLoadTask(this));
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        // The cast to Main throws ClassCastException if any other activity hosts this fragment.
        super.onAttach(activity);
        ((Main) activity).onSectionAttached(3);
    }

    @SuppressLint("ResourceType")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_followlist, container, false);

        // enable action bar item
        setHasOptionsMenu(true);

        mangaListView = rootView.findViewById(R.id.listview_manga);

        arrManga = new ArrayList<>();
        mangaAdapter = new MangaAdap(getActivity(), arrManga, -1, null);
        mangaAdapter.editMode = false;
        // Follow mode is set before setAdapter, so the first layout already uses it.
        mangaAdapter.followMode = true;
        mangaListView.setAdapter(mangaAdapter);

        mangaListView.setLayoutManager(new LinearLayoutManager(getContext()));
        mangaListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 0));
        mangaListView.addItemDecoration(new VerticalSpaceItemDecorator(2));

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Separate ifs test the id; whichever matches, the adapter is redrawn afterwards.
        if (id == R.id.action_update_only) {
            isShowUpdateOnly = !isShowUpdateOnly;
            // Full alpha shows the filter as on and 100 shows it as off, matching
            // onPrepareOptionsMenu.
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

        if (id == R.id.action_remove) {
            // Names are removed from a copy that is read once and saved once. ArrayList.remove
            // takes only the first equal entry, so duplicates leave one copy.
            ArrayList<String> follows = AppHelper.getInstance().getPrefs(FragmentFollow.this.getActivity()).getStringList("FOLLOW");
            for (String s : mangaAdapter.editList) {
                follows.remove(s);
            }
            AppHelper.getInstance().getPrefs(FragmentFollow.this.getActivity()).putStringList("FOLLOW", follows);
            AppHelper.getInstance().setKeepMenu(getContext(), true);
            mangaAdapter.editMode = false;
            mangaAdapter.followMode = true;
            // Rows are cleared before the load is queued, so removed names disappear at once
            // instead of staying until the new list is posted.
            arrManga.clear();
            mangaAdapter.cleanData();
            mangaAdapter.notifyDataSetChanged();

            mainExecutor.execute(new FollowLoadTask(this));
        }

        mangaAdapter.notifyDataSetChanged();

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.action_update_only);
        // Skips the alpha update when the current menu has no filter item.
        if (menuItem != null)
            menuItem.getIcon().setAlpha(isShowUpdateOnly ? 255 : 100);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        // A load is queued whenever the list is empty, including after a load that found no names;
        // the redraw runs either way.
        if (arrManga.size() == 0)
            mainExecutor.execute(new FollowLoadTask(this));
        mangaAdapter.notifyDataSetChanged();

        super.onResume();
    }

    /**
     * Returns a new instance of this fragment.
     */
    public static FragmentFollow newInstance() {
        return new FragmentFollow();
    }

    public FragmentFollow() {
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

    /**
     * Weakly references the fragment and does all reading and sorting on the executor thread. A
     * null fragment makes run do nothing.
     */
    private class FollowLoadTask implements Runnable{

        private WeakReference<FragmentFollow> fragmentRef;
        private String[] params;

        public FollowLoadTask(FragmentFollow fragment, String... params) {
            if (fragment != null)
                fragmentRef = new WeakReference<>(fragment);
            this.params = params;
        }

        /**
         * Builds name-only MangaInfo entries. Any Throwable in reading or sorting is logged, and
         * the partial list is returned.
         */
        private ArrayList<MangaInfo> loadItems(String... params) {
            ArrayList<MangaInfo> ret = new ArrayList<>();
            try {
                ArrayList<String> arrTemp = AppHelper.getInstance().getPrefsHelper().getStringList("FOLLOW");
                for (String temp : arrTemp) {
                    // Entries longer than 150 characters are skipped before any store lookup.
                    if (temp.length() > 150) {
                        // skip overly long entries
                        continue;
                    }
                    MangaInfo cInfo = new MangaInfo();
                    cInfo.name = temp;
                    // With the filter on, only names that MangaJsonStore reports as flagged
                    // survive.
                    if (fragmentRef.get().isShowUpdateOnly && !MangaJsonStore.isMangaFlagged(temp))
                        continue;
                    ret.add(cInfo);
                }
                final SharedPreferences pref = MyApplication.getContext().getSharedPreferences("MangaPolishInfo", Context.MODE_PRIVATE);
                // The default of 3 keeps the stored order, as does any value other than 1 or 2.
                final int inmode = pref.getInt("OTHER_SORT", 3);
                switch (inmode) {
                    case 1: // sort by name
                        // The order is case-sensitive by UTF-16 code unit, so "Zeta" precedes
                        // "alpha".
                        Collections.sort(ret, (source1, source2) -> source1.name.compareTo(source2.name));
                        break;
                    case 2: // sort by update date
                        Collections.sort(ret, new Comparator<MangaInfo>() {
                            // Shared by every comparison in one sort, so missing or unparsable
                            // dates all compare equal and rank above entries with older stored
                            // dates.
                            final Date now = new Date();
                            @Override
                            public int compare(MangaInfo source1, MangaInfo source2) {
                                // A name with no stored time yields "", which fails to parse and
                                // falls back to now.
                                SimpleDateFormat mangaUpdateFormat = new SimpleDateFormat("dd/MM/yy, HH:mm");
                                String timeStr1 = pref.getString(source1.name, "");
                                String timeStr2 = pref.getString(source2.name, "");
                                Date time1 = new Date();
                                Date time2 = new Date();
                                try {
                                    time1 = mangaUpdateFormat.parse(timeStr1);
                                } catch (ParseException e1) {
                                    time1 = now;
                                    e1.printStackTrace();
                                }
                                try {
                                    time2 = mangaUpdateFormat.parse(timeStr2);
                                } catch (ParseException e1) {
                                    time2 = now;
                                    e1.printStackTrace();
                                }

                                if (time2 == null || time1 == null)
                                    return 0;
                                // The swapped arguments give newest first, so "02/01/23, 10:00"
                                // sorts before "31/12/22, 10:00".
                                return time2.compareTo(time1);
                            }
                        });
                        break;
                    case 3: // no sort
                        break;
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            return ret;
        }

        @Override
        public void run() {
            try {
                if (fragmentRef != null)
                {
                    // This strong reference holds the fragment in memory until the load ends.
                    FragmentFollow threadFragment = fragmentRef.get(); // Save local copy
                    ArrayList<MangaInfo> loadedList = loadItems(params);

                    // If getActivity() is null because the fragment has detached, the resulting
                    // exception is caught and logged, and no rows are posted.
                    if (threadFragment != null)
                        threadFragment.getActivity().runOnUiThread(() -> threadFragment.showData(loadedList));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
