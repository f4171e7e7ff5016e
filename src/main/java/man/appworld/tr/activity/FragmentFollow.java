/*
 * Shows the names stored in the "FOLLOW" preference list as MangaAdap rows in follow mode, with a
 * flagged-only filter, an edit mode and removal of selected names. Each reload submits a
 * FollowLoader to a single-thread executor. The loader builds, filters and sorts the list off the
 * UI thread, then hands it to showData on the main thread. onResume, the menu handlers and
 * showUpdateOnly share arrManga, the adapter and isShowUpdateOnly, and onDestroy shuts the
 * executor down.
 */
package man.appworld.tr.activity;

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

import app.core.MangaJsonStore;
import man.appworld.AppHelper;
import man.appworld.MyApplication;
import man.appworld.ShadowVerticalSpaceItemDecorator;
import man.appworld.VerticalSpaceItemDecorator;
import man.appworld.module.MangaInfo;
import man.appworld.R;
import man.appworld.tr.adapter.MangaAdap;

public class FragmentFollow extends Fragment {
    private MangaAdap mangaAdapter;
    private ArrayList<MangaInfo> arrManga;
    private RecyclerView mangaListView;
    /**
     * Flipped by the update-only menu item. The background loader reads it while building the
     * list, and onPrepareOptionsMenu reads it for the icon alpha.
     */
    private boolean isShowUpdateOnly = false;
    /**
     * A single worker, so reloads queued from onResume, the filter toggle and removal run one
     * after another in the order they were submitted.
     */
    private Executor mainExecutor = Executors.newSingleThreadExecutor();


    /**
     * Casts the host to Main, so attaching to any other activity throws ClassCastException.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((Main) activity).onSectionAttached(3);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(
                R.layout.fragment_follow, container, false);

        // Enables the menu callbacks this fragment relies on for filtering, editing and removal.
        setHasOptionsMenu(true);
        mangaListView = (RecyclerView)rootView.findViewById(R.id.mangaList);
        // A new empty list comes with each rebuilt view, which lets onResume detect that a load is
        // needed.
        arrManga = new ArrayList<>();
        mangaAdapter = new MangaAdap(getActivity(),arrManga,-1,null);
        mangaAdapter.editMode=false;
        mangaAdapter.followMode=true;
        mangaListView.setAdapter(mangaAdapter);
        mangaListView.setLayoutManager(new LinearLayoutManager(getContext()));
        mangaListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 0));
        mangaListView.addItemDecoration(new VerticalSpaceItemDecorator(2));



        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if(id==R.id.action_update_only) {
            // Each tap flips the filter. Full alpha 255 marks it on and 100 dims it, then the rows
            // are cleared and reloaded.
            isShowUpdateOnly = !isShowUpdateOnly;
            if (isShowUpdateOnly) {
                item.getIcon().setAlpha(255);
            } else {
                item.getIcon().setAlpha(100);
            }

            showUpdateOnly();
        }

        if (id == R.id.action_edit) {
            mangaAdapter.editMode=true;

        }

        if (id == R.id.action_cancel) {
            mangaAdapter.editMode=false;

        }

        if(id==R.id.action_remove){
            // Every name selected in editList is removed from the stored FOLLOW list and the list
            // is saved. Only the first equal entry is removed per selected name.
            ArrayList<String> fav = AppHelper.getInstance().getPrefs(getActivity()).getStringList("FOLLOW");
            for(String x : mangaAdapter.editList) {
                fav.remove(x);
            }

            AppHelper.getInstance().getPrefs(getActivity()).putStringList("FOLLOW",fav);
            AppHelper.getInstance().setKeepMenu(getContext(), true);

            mangaAdapter.editMode=false;
            mangaAdapter.followMode=true;
            // The rows are emptied before the reload, so removed names vanish immediately instead
            // of when the load finishes.
            arrManga.clear();
            mangaAdapter.cleanData();
            mangaAdapter.notifyDataSetChanged();
            mainExecutor.execute(new FollowLoader(this));
        }
        // Reached for every menu item, so edit and cancel redraw the rows at once.
        mangaAdapter.notifyDataSetChanged();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu){
        MenuItem menuAction = menu.findItem(R.id.action_update_only);
        if( menuAction != null ) {
            // Sets the alpha again whenever the menu is prepared, so the icon stays in step with
            // isShowUpdateOnly.
            menuAction.getIcon().setAlpha(isShowUpdateOnly ? 255 : 100);
        }
        super.onPrepareOptionsMenu(menu);

    }


    @Override
    public void onResume() {
        // Starts a load only while the list is empty; a list that is already filled is just
        // redrawn.
        if(arrManga.size() == 0  ) {
            mainExecutor.execute(new FollowLoader(this));
        }
        mangaAdapter.notifyDataSetChanged();

        super.onResume();

    }

    public static FragmentFollow newInstance() {
        FragmentFollow fragment = new FragmentFollow();

        return fragment;
    }

    // Loads the followed list in the background and hands it back on the UI thread
    private static class FollowLoader implements Runnable {

        /**
         * A weak reference, so a pending load does not hold a destroyed fragment. It stays null if
         * the loader was built with a null fragment, and then run does nothing.
         */
        private WeakReference<FragmentFollow> fragmentRef;
        private String[] args;

        public FollowLoader(FragmentFollow fragment, String... values){
            if(fragment != null){
                this.fragmentRef = new WeakReference<FragmentFollow>(fragment);

            }
            this.args = values;
        }

        /**
         * Runs on the worker thread. Any Throwable is caught and printed, and whatever was
         * collected before it is returned.
         */
        private ArrayList<MangaInfo> loadFollows(String... values){
            ArrayList<MangaInfo> arrList = new ArrayList<>();
            try {
                ArrayList<String> prefList = AppHelper.getInstance().getPrefsHelper().getStringList("FOLLOW");
                for (String value : prefList) {

                    // Skips names longer than 150 characters.
                    if(value.length()>150) continue;

                    MangaInfo item = new MangaInfo();




                    item.name = value;


                    // With the filter on, only names MangaJsonStore reports as flagged are kept.
                    if(fragmentRef.get().isShowUpdateOnly && !MangaJsonStore.isMangaFlagged(value))
                        continue;
                    arrList.add(item);
                }


                final SharedPreferences prefs;
                prefs=MyApplication.getContext().getSharedPreferences(
                        "MangaTurkishInfo", Context.MODE_PRIVATE);


                // 1: sort by name, 2: sort by stored date, newest first
                int listsort = prefs.getInt("OTHER_SORT", 3);

                // Values other than 1 and 2, including the default 3 when the key is missing, keep
                // the stored order.
                if(listsort == 1) {

                    Collections.sort(arrList, (lhs, rhs) -> {

                        // A case-sensitive code-point comparison, so uppercase names sort ahead of
                        // lowercase ones.
                        return lhs.name.compareTo(rhs.name);
                    });

                } else if(listsort == 2) {


                    // Created once per sort so every missing or unparseable date gets the same
                    // value. Such entries tie with each other and sort before all past dates.
                    final Date now = new Date();
                    Collections.sort(arrList, new Comparator<MangaInfo>() {
                        @Override
                        public int compare(MangaInfo lhs, MangaInfo rhs) {
                            Date date2,date1;

                            // Each name's date is stored under "DATE-" + name in the
                            // "MangaTurkishInfo" prefs (AppHelper.saveDate, Detail).
                            String string1 = prefs.getString("DATE-" + lhs.name, "");
                            String string2 = prefs.getString("DATE-" + rhs.name, "");

                            // Text with a slash is read as "dd/MM/yy, HH:mm", for example
                            // "05/03/21, 14:30"; anything else is read as "dd.MM.yyyy, HH:mm", for
                            // example "05.03.2021, 14:30". Both use the default locale and time
                            // zone.
                            if(string1.contains("/"))
                                try {
                                    date1 = new SimpleDateFormat("dd/MM/yy, HH:mm").parse(string1);
                                } catch (ParseException e1) {
                                    date1 = now;
                                    e1.printStackTrace();
                                }
                            else
                                try {
                                    date1 = new SimpleDateFormat("dd.MM.yyyy, HH:mm").parse(string1);
                                } catch (ParseException e1) {
                                    date1 = now;
                                    e1.printStackTrace();
                                }
                            if(string2.contains("/"))
                                try {
                                    date2 = new SimpleDateFormat("dd/MM/yy, HH:mm").parse(string2);
                                } catch (ParseException e1) {
                                    date2 = now;
                                    e1.printStackTrace();
                                }
                            else
                                try {
                                    date2 = new SimpleDateFormat("dd.MM.yyyy, HH:mm").parse(string2);
                                } catch (ParseException e1) {
                                    date2 = now;
                                    e1.printStackTrace();
                                }
                            if(date1 == null || date2==null) return 0;

                            // Reversed comparison, so newer dates come first. With lhs on
                            // 2020-01-01 and rhs on 2021-03-05, the positive result places rhs
                            // ahead.
                            return date2.compareTo(date1);

                        }
                    });

                }



            } catch (Throwable e) {
                e.printStackTrace();
            }


            return arrList;
        }



        @Override
        public void run() {
            try {
                if(this.fragmentRef != null){
                    // Held as a strong local reference so the fragment stays reachable while
                    // loadFollows reads fragmentRef. If the fragment is already collected, the
                    // load still runs but the result is not delivered.
                    FragmentFollow fragment = this.fragmentRef.get();
                    final ArrayList<MangaInfo> result = loadFollows(this.args);
                    if(fragment != null){
                        // The adapter and RecyclerView may only be touched on the main thread, so
                        // delivery is posted there.
                        fragment.getActivity().runOnUiThread(() -> {
                            deliverResult(fragment, result);
                        });
                    }
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        }

        private static void deliverResult(FragmentFollow fragment,ArrayList<MangaInfo> result){
            fragment.showData(result);
        }
    }


    /**
     * Swaps the contents of arrManga in place and clears the adapter's loading flag before
     * notifying it.
     */
    private void showData(ArrayList<MangaInfo> result){
        arrManga.clear();
        arrManga.addAll(result);
        mangaAdapter.isLoading = false;
        mangaAdapter.notifyDataSetChanged();
    }

    /**
     * Clearing first hides rows the new filter may exclude while the reload runs.
     */
    private void showUpdateOnly() {
        arrManga.clear();
        mangaAdapter.cleanData();
        mangaAdapter.notifyDataSetChanged();
        mainExecutor.execute(new FollowLoader(this));
    }


    /**
     * After shutdown no new loads are accepted, but tasks already queued still run.
     */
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
