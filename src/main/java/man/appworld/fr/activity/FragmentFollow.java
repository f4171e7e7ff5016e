/*
 * Shows the manga the user follows in a list, built off the main thread and delivered back to the
 * UI thread. A loader reads the follow string list from preferences, drops overlong names, keeps
 * only flagged names when the updates-only filter is on, sorts by the stored choice and passes the
 * result to showData, which refills the list shared with the adapter. Menu actions toggle the
 * filter, enter or leave edit mode, and remove selected names from storage, emptying the list
 * before queuing a reload. Loads run one at a time on a single-thread executor that is shut down
 * in onDestroy.
 */
package man.appworld.fr.activity;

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
import man.appworld.fr.adapter.MangaAdap;
import man.appworld.module.MangaInfo;

import app.core.MangaJsonStore;

/**
 * Fragment for the follow section; on attach it reports section number 3 to the hosting Main
 * activity.
 */
public class FragmentFollow extends Fragment {


    private RecyclerView mangaListView;

    private MangaAdap mangaAdapter;



    /**
     * Shared with the adapter from onCreateView onward; every refresh clears and refills this
     * instance rather than replacing it, so the adapter keeps pointing at current data.
     */
    private ArrayList<MangaInfo> arrManga;


    /**
     * Updates-only filter, flipped by the menu and read from the loader's worker thread during
     * filtering.
     */
    private boolean isShowUpdateOnly = false;


    /**
     * Single worker thread, so overlapping requests from onResume, the filter toggle and removal
     * queue up and run in order.
     */
    private Executor mainExecutor = Executors.newSingleThreadExecutor();
    /**
     * Builds the followed list in the background; the weak reference lets the fragment be
     * collected even while a load is pending.
     */
    private class FollowLoader implements Runnable {


        private String[] args;
        private WeakReference<FragmentFollow> fragmentRef;
        public FollowLoader(FragmentFollow fragment, String... args) {
            if (fragment != null) {
                this.fragmentRef = new WeakReference<FragmentFollow>(fragment);
            }

            this.args = args;
        }

        /**
         * Produces the filtered and sorted list; any throwable is printed and the items gathered
         * so far, possibly none, are returned.
         */
        private ArrayList<MangaInfo> loadItems(String... args) {


            ArrayList<MangaInfo> arrItem = new ArrayList<MangaInfo>();

            try {
                ArrayList<String> arrFW = AppHelper.getInstance().getPrefsHelper().getStringList("FOLLOW");
                for (String mangaName : arrFW) {

                    // Entries over 150 characters are skipped outright.
                    if (mangaName.length() > 150) {
                        continue;
                    }
                    MangaInfo item = new MangaInfo();
                    item.name = mangaName;


                    // With the filter enabled, a name the store does not flag is left out.
                    if (fragmentRef.get().isShowUpdateOnly) {

                        if (!MangaJsonStore.isMangaFlagged(mangaName)) {
                            // not has update

                            continue;
                        }


                    }

                    arrItem.add(item);
                }

                final SharedPreferences prefs = MyApplication.getContext().getSharedPreferences("MangaFrenchInfo", Context.MODE_PRIVATE);



                // 1 sorts by name, 2 by saved timestamp newest first; any other value, including
                // the default 3, leaves the stored order as is.
                int sort = prefs.getInt("OTHER_SORT", 3);



                if (sort == 1) {



                    Collections.sort(arrItem, (lhs, rhs) -> {
                        // Case-sensitive String ordering, so capitalised names sort ahead of
                        // lowercase ones.
                        return lhs.name.compareTo(rhs.name);
                    });

                }

                else if (sort == 2) {
                    // One shared fallback instant for the whole sort, so all unparsable entries
                    // compare equal to each other.
                    final Date now = new Date();
                    Collections.sort(arrItem, new Comparator<MangaInfo>() {
                        @Override
                        public int compare(MangaInfo left, MangaInfo right) {

                            SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yy, HH:mm");

                            // Each manga's timestamp is stored under its own name as the key in
                            // this preferences file.
                            String timeStampLeft = prefs.getString(left.name, "");


                            String timeStampRight = prefs.getString(right.name, "");

                            Date dateLeft;

                            try {
                                dateLeft = formatter.parse(timeStampLeft);
                            } catch (ParseException e) {
                                // Unparsable text is treated as now, so such entries end up before
                                // all correctly dated ones.
                                dateLeft = now;
                                e.printStackTrace();
                            }


                            Date dateRight ;

                            try {
                                dateRight = formatter.parse(timeStampRight);
                            } catch (ParseException e) {
                                dateRight = now;
                                e.printStackTrace();
                            }

                            if (dateRight == null || dateLeft == null) {
                                return 0;
                            }



                            // Right compared to left gives descending order: a 14:30 entry
                            // precedes a 14:00 entry from the same day.
                            return dateRight.compareTo(dateLeft);
                        }
                    });
                }
            } catch (Throwable ex) {

                ex.printStackTrace();
            }


            return arrItem;
        }

        @Override
        public void run() {
            try {
                if (this.fragmentRef != null) {
                    FragmentFollow fragment = this.fragmentRef.get();
                    // The list is built here on the worker thread; only the finished result
                    // reaches the UI thread.
                    ArrayList<MangaInfo> arrItems = this.loadItems(args);
                    // A fragment that has been collected gets no update, and the loaded list is
                    // simply discarded.
                    if (fragment != null) {
                        // List and adapter updates are posted to the main thread, where
                        // RecyclerView changes must happen.
                        fragment.getActivity().runOnUiThread(() -> {
                            FollowLoader.updateUi(fragment, arrItems);
                        });
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        private static void updateUi(FragmentFollow fragment, ArrayList<MangaInfo> arrItems) {
            fragment.showData(arrItems);
        }


    }

    /**
     * Swaps the list contents for the new items in place, then clears the adapter's loading flag
     * so the rows are drawn.
     */
    private void showData(ArrayList<MangaInfo> arrItems) {


        this.arrManga.clear();


        this.arrManga.addAll(arrItems);



        this.mangaAdapter.isLoading = false;

        this.mangaAdapter.notifyDataSetChanged();




    }

    /**
     * Clears both the list and the adapter data at once so stale rows disappear, then queues a
     * reload using the current filter.
     */
    private void showUpdateOnly() {

        this.arrManga.clear();
        this.mangaAdapter.cleanData();
        this.mangaAdapter.notifyDataSetChanged();

        mainExecutor.execute(new FollowLoader(this));


    }


    public FragmentFollow() {
    }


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

        // Required for the menu callbacks below to be called for this fragment.
        setHasOptionsMenu(true);

        mangaListView = rootView.findViewById(R.id.mangaList);

        arrManga = new ArrayList<MangaInfo>();


        // Declare an adapter and bind to recyclerview
        mangaAdapter = new MangaAdap(getActivity(), arrManga, -1,
                null);

        mangaAdapter.editMode = false;
        // Edit mode starts off; the menu handlers switch editMode and followMode later on.
        mangaAdapter.followMode = true;

        mangaListView.setAdapter(mangaAdapter);

        // bind to recyclerview
        mangaListView.setLayoutManager(new LinearLayoutManager(getContext()));

        mangaListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(
                getContext(), 0));

        mangaListView.addItemDecoration(new VerticalSpaceItemDecorator(2));


        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Four independent switches test the same id; only one can match, and all paths finish
        // with a redraw and the superclass call.
        switch (item.getItemId()) {
            case R.id.action_update_only:




                // Toggle the filter, match the icon brightness to it, then reload.
                isShowUpdateOnly = !isShowUpdateOnly;

                if (isShowUpdateOnly) {
                    // show icon with color
                    item.getIcon().setAlpha(255);

                } else {
                    // dim icon
                    item.getIcon().setAlpha(100);


                }

                this.showUpdateOnly();
                break;
        }


        switch (item.getItemId()) {
            case R.id.action_edit:
                this.mangaAdapter.editMode = true;

                break;
        }

        switch (item.getItemId()) {
            case R.id.action_cancel:

                this.mangaAdapter.editMode = false;

                break;
        }

        switch (item.getItemId()) {
            case R.id.action_remove:
                // Loads the stored follow list, removes each name picked in edit mode and saves it
                // back; remove takes out only the first match and skips names that are absent.
                ArrayList<String> arrFav =
                        AppHelper.getInstance().getPrefs(getActivity()).getStringList("FOLLOW");

                for (String editItem : mangaAdapter.editList) {
                    arrFav.remove(editItem);
                }

                AppHelper.getInstance().getPrefs(getActivity()).putStringList("FOLLOW", arrFav);


                AppHelper.getInstance().setKeepMenu(getContext(), true);



                this.mangaAdapter.editMode = false;
                this.mangaAdapter.followMode = true;

                // Unlike a plain reload, the rows are cleared here first, so the list shows empty
                // until the loader posts the updated data.
                this.arrManga.clear();
                this.mangaAdapter.cleanData();
                this.mangaAdapter.notifyDataSetChanged();


                mainExecutor.execute(new FollowLoader(this));


                break;
        }


        this.mangaAdapter.notifyDataSetChanged();
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        // The toggle icon follows the updates-only filter every time the menu is prepared.
        MenuItem item = menu.findItem(R.id.action_update_only);
        if (item != null) {
            // full alpha when on, dim icon when off
            item.getIcon().setAlpha(isShowUpdateOnly ? 255 : 100);
        }

        super.onPrepareOptionsMenu(menu);
    }



    @Override
    public void onResume() {


        // Reload only when nothing is shown yet, so resuming with data already on screen keeps it
        // without a new load.
        if (arrManga.size() == 0) {

            this.mainExecutor.execute(new FollowLoader(this));


        }

        this.mangaAdapter.notifyDataSetChanged();


        super.onResume();

    }


    public static FragmentFollow newInstance() {

        return new FragmentFollow();
    }

    @Override
    public void onDestroy() {
        // Shuts down only when the field really is an ExecutorService; tasks already queued still
        // finish, new ones are refused.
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


}
