/*
 * Shows the stored "FOLLOW" name list in a RecyclerView, with the same load path as the favorites
 * screen. FollowLoader reads the names on a single-thread executor and skips any longer than 150
 * characters. With the update filter on, it keeps only names MangaJsonStore flags and sorts by
 * "OTHER_SORT"; showData then replaces the rows on the UI thread. The list and adapter come from
 * onCreateView, which showData, onResume and the menu handlers depend on. Menu actions toggle the
 * filter or edit mode, or remove the selected entries, clear the rows and reload.
 */
package man.appworld.ar.activity;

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
import java.util.Iterator;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import man.appworld.AppHelper;
import man.appworld.MyApplication;
import man.appworld.ShadowVerticalSpaceItemDecorator;
import man.appworld.VerticalSpaceItemDecorator;
import man.appworld.ar.adapter.MangaAdap;
import man.appworld.module.MangaInfo;

import app.core.MangaJsonStore;

public class FragmentFollow extends Fragment {

    /**
     * Flipped by the update-only menu item; FollowLoader reads it from its worker thread, and
     * onPrepareOptionsMenu reads it for the icon alpha.
     */
    private boolean isShowUpdateOnly = false;
    private RecyclerView mangaListView;
    /**
     * The adapter holds this same object, so it is only ever cleared and refilled in place; a new
     * list here would leave the adapter showing the old one.
     */
    private ArrayList<MangaInfo> arrManga;
    private MangaAdap mangaAdapter;

    /**
     * A single worker thread, so loads queued by resume, filter toggles and removals run in order,
     * one at a time; shut down in onDestroy.
     */
    private Executor mainExecutor;

    public FragmentFollow() {
        mainExecutor = Executors.newSingleThreadExecutor();
    }

    /**
     * Runs on the UI thread via FollowLoader.applyResult and replaces all rows, so consecutive
     * reloads never stack duplicates; isLoading is cleared for the adapter.
     */
    private void showData(ArrayList<MangaInfo> newData) {
        arrManga.clear();
        arrManga.addAll(newData);
        this.mangaAdapter.isLoading =  false;
        this.mangaAdapter.notifyDataSetChanged();
    }

    /**
     * Empties the rows first so the unfiltered list vanishes at once, then queues a reload, since
     * filtering only happens in FollowLoader.
     */
    private void showUpdateOnly() {
        this.arrManga.clear();
        this.mangaAdapter.cleanData();
        this.mangaAdapter.notifyDataSetChanged();
        mainExecutor.execute(new FollowLoader(this));
    }

    /**
     * Hosting activity must be Main, otherwise the cast throws.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((Main) activity).onSectionAttached(3);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup
            container, Bundle savedInstanceState) {

        View view;
        view = inflater.inflate(R.layout.fragment_follow, container, false);
        // Required for this fragment to receive onOptionsItemSelected and onPrepareOptionsMenu
        // callbacks.
        setHasOptionsMenu(true);
        mangaListView =  view.findViewById(R.id.mangaList);

        this.arrManga = new ArrayList<>();
        this.mangaAdapter = new MangaAdap(getActivity(), arrManga, -1, null);
        this.mangaAdapter.editMode = false;
        this.mangaAdapter.followMode = true;
        mangaListView.setAdapter(mangaAdapter);
        mangaListView.setLayoutManager(new LinearLayoutManager(getContext()));

        mangaListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(FragmentFollow.this.getContext(), 0));
        mangaListView.addItemDecoration(new VerticalSpaceItemDecorator(2));

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The id is compared against each action in separate ifs. The notifyDataSetChanged below
        // runs whichever item was chosen, and that redraw makes the edit and cancel mode changes
        // visible.
        final int id = item.getItemId();

        if (id == R.id.action_update_only) {
            isShowUpdateOnly = !isShowUpdateOnly;

            // highlight the icon while the update filter is on
            if(isShowUpdateOnly) {
                item.getIcon().setAlpha(255);
            } else {
                item.getIcon().setAlpha(100);
            }

            // The toggled flag takes effect only when the new loader reads it.
            showUpdateOnly();
        }

        if (id == R.id.action_edit) {
            this.mangaAdapter.editMode = true;
        }

        if (id == R.id.action_cancel) {
            this.mangaAdapter.editMode = false;
        }

        // Removes each URL selected in editList from the stored list and saves it before queuing
        // the loader, so the reload reads the shortened list. List.remove takes out one matching
        // entry per selected URL.
        if (id == R.id.action_remove) {
            ArrayList<String> followList = AppHelper.getInstance().getPrefs(getActivity()).getStringList("FOLLOW");

            for (Iterator<String> iter = this.mangaAdapter.editList.iterator(); iter.hasNext(); ) {
                String mangaUrl = iter.next();
                followList.remove(mangaUrl);
            }

            AppHelper.getInstance().getPrefs(getActivity()).putStringList("FOLLOW", followList);

            AppHelper.getInstance().setKeepMenu(getContext(), true);

            this.mangaAdapter.editMode = false;
            this.mangaAdapter.followMode = true;
            // Clearing the rows and the adapter data before reloading removes the deleted entries
            // from view at once, instead of after the load finishes.
            this.arrManga.clear();
            this.mangaAdapter.cleanData();
            this.mangaAdapter.notifyDataSetChanged();

            mainExecutor.execute(new FollowLoader(this));
        }

        this.mangaAdapter.notifyDataSetChanged();

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu (Menu menu){
        // Guarded because findItem yields null when the inflated menu lacks this item.
        MenuItem itemUpdated = menu.findItem (R.id.action_update_only);
        if(itemUpdated != null) {
            // The filter icon is dimmed (alpha 100 of 255) while the filter is off.
            itemUpdated.getIcon().setAlpha(isShowUpdateOnly ? 255 : 100);
        }
        super.onPrepareOptionsMenu (menu);
    }

    @Override
    public void onResume() {

        // Reloads only when nothing is shown, such as the first resume after onCreateView or after
        // an empty result; otherwise the existing rows are just redrawn.
        if (arrManga.size() == 0)
            mainExecutor.execute(new FollowLoader(this));

        this.mangaAdapter.notifyDataSetChanged();
        super.onResume();
    }


    public static FragmentFollow newInstance() {
        return new FragmentFollow();
    }

    @Override
    public void onDestroy() {
        // The check always passes for the executor made in the constructor; shutdown lets queued
        // work finish and refuses new tasks.
        if (mainExecutor instanceof ExecutorService) {
            ((ExecutorService) mainExecutor).shutdown();
        }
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
     * Keeps only a weak reference to the fragment; the read, filter and sort run on the executor
     * thread, and the rows are posted to the UI thread.
     */
    private class FollowLoader implements Runnable {

        private WeakReference<FragmentFollow> fragmentRef;
        String[] params;

        public FollowLoader(FragmentFollow fragment, String... args) {
            if (null != fragment)
                fragmentRef = new WeakReference<>(fragment);
            params = args;
        }

        /**
         * Each MangaInfo gets only its name. Any Throwable, from reading, filtering or sorting, is
         * printed, and whatever was collected is returned.
         */
        private ArrayList<MangaInfo> loadFollows(String...params) {
            ArrayList<MangaInfo> followList = new ArrayList<>();

            try {
                ArrayList<String> arrManga = AppHelper.getInstance().getPrefsHelper().getStringList("FOLLOW");

                for (String strName: arrManga) {

                    // A 151-character name, for example, is skipped before the filter is
                    // consulted.
                    if (strName.length() > 150) {
                        continue;
                    }

                    MangaInfo mangaInfo = new MangaInfo();
                    mangaInfo.name = strName;

                    // The filter flag is read through the weak reference on the worker thread.
                    // With the filter on, only names MangaJsonStore flags are kept.
                    if (!fragmentRef.get().isShowUpdateOnly || MangaJsonStore.isMangaFlagged(strName)) {
                        followList.add(mangaInfo);
                    }
                }

                final SharedPreferences prefs = MyApplication.getContext().getSharedPreferences("MangaArabInfo", Context.MODE_PRIVATE);
                // The default of 3 matches no case, so unsorted stored order is used until a sort
                // is chosen.
                int nSort = prefs.getInt("OTHER_SORT", 3);
                switch(nSort) {
                    case 1: // sort by name
                        // Case-sensitive code-unit order, so uppercase names sort before
                        // lowercase: "Zeta" before "alpha".
                        Collections.sort(followList, (o1,  o2) -> compareByTitle(o1, o2));
                        break;
                    case 2: // sort by stored date, newest first
                        // One shared instant for every unreadable date, so those entries tie with
                        // one another.
                        final Date now = new Date();
                        Collections.sort(followList, new Comparator<MangaInfo>() {
                            public int compare(MangaInfo o1, MangaInfo o2) {

                                // Dates are stored in this prefs file under "DATE-" + name, for
                                // example "2021 ,Mar 07". A missing or unparsable date counts as
                                // now, so that entry sorts among the newest.
                                final SimpleDateFormat sdf = new SimpleDateFormat("yyyy ,MMM dd");
                                final String firstDate = prefs.getString("DATE-" + o1.name, "");
                                final String secondDate = prefs.getString("DATE-" + o2.name, "");

                                Date date1;
                                try {
                                    date1 = sdf.parse(firstDate);
                                } catch (ParseException e) {
                                    date1 = now;
                                    e.printStackTrace();
                                }

                                Date date2 = null;
                                try {
                                    date2 = sdf.parse(secondDate);
                                } catch (ParseException e) {
                                    date2 = now;
                                    e.printStackTrace();
                                }

                                // Comparing date2 to date1 reverses natural order: "2021 ,Mar 07"
                                // sorts before "2020 ,Jan 01".
                                if (date2 != null && date1 != null)
                                    return date2.compareTo(date1);

                                return 0;
                            }
                        });
                        break;
                }
            } catch (Throwable ex){
                ex.printStackTrace();
            }
            return followList;
        }

        private static int compareByTitle(MangaInfo o1, MangaInfo o2) {
            return o1.name.compareTo(o2.name);
        }

        private static void applyResult(final FragmentFollow fragment, ArrayList<MangaInfo> mangaList) {
            fragment.showData(mangaList);
        }

        @Override
        public void run() {
            try {
                // Null only when the loader was constructed without a fragment, in which case
                // nothing runs.
                if (null != fragmentRef) {

                    FragmentFollow fragment = fragmentRef.get();

                    // Holding the fragment in a local during the load keeps the weak reference
                    // inside loadFollows from being cleared.
                    final ArrayList<MangaInfo> mangaList = loadFollows(params);
                    if (fragment != null) {
                        // A detached fragment returns a null activity; the exception is caught
                        // below and these rows are never shown.
                        fragment.getActivity().runOnUiThread(() -> applyResult(fragment, mangaList));
                    }
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

}
