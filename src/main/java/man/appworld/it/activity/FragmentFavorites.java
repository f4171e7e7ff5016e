/*
 * Shows the user's favorites list in a RecyclerView. A FavoritesLoader run on a single background
 * thread reads the "FAVORITES" name list, optionally keeps only flagged names, sorts it by a
 * stored mode, and posts the result to the UI thread. There, showData refills the list that the
 * adapter shares. onCreateView must run before onResume or any menu action, because those use the
 * list and the adapter that it creates. The menu toggles the flag filter, switches the adapter's
 * edit mode, or removes the names that were picked in edit mode.
 */
package man.appworld.it.activity;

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
import man.appworld.ShadowVerticalSpaceItemDecorator;
import man.appworld.VerticalSpaceItemDecorator;
import man.appworld.R;
import man.appworld.it.adapter.MangaAdap;
import man.appworld.module.MangaInfo;

import app.core.MangaJsonStore;

public class FragmentFavorites extends Fragment{

    private RecyclerView mangaListView;
    private MangaAdap mangaAdapter;
    /**
     * This is the same list instance that is handed to the adapter, so it is refilled in place;
     * assigning a new list here would leave the adapter holding the old one.
     */
    private ArrayList<MangaInfo> arrManga;
    /**
     * With only one worker thread, loads queued by onResume, the filter toggle and removal run one
     * after another in the order they were submitted.
     */
    private Executor mainExecutor = Executors.newSingleThreadExecutor();

    /**
     * When true, the loader keeps only names for which MangaJsonStore.isMangaFlagged returns true.
     */
    private boolean isShowUpdateOnly = false;

    // Weak Reference
    private class FavoritesLoader implements Runnable {

        // Declare a WeakReference
        private WeakReference<FragmentFavorites> fragmentRef;

        // Properties
        private String[] args;

        // Constructor
        public FavoritesLoader(FragmentFavorites target, String... args){
            // With a null target, fragmentRef stays null and run does nothing.
            if(target != null)
                fragmentRef = new WeakReference<>(target);
            this.args = args;
        }

        // Execute in the background
        private ArrayList<MangaInfo> loadItems(String... args){

            ArrayList<MangaInfo> items = new ArrayList<>();
            // get favorites
            try {
                // Any exception while reading, filtering or sorting is caught below, and whatever
                // items were collected so far are returned.
                ArrayList<String> list = AppHelper.getInstance().getPrefsHelper().getStringList("FAVORITES");

                for (String name : list) {
                    // Over-long names never appear; for example, a 151-character entry is skipped
                    // before any further check.
                    if(name.length() > 150){
                        continue;
                    }

                    MangaInfo mi = new MangaInfo();
                    mi.name = name;

                    // The filter flag is read through the weak reference, on the background
                    // thread, once for each name.
                    if(fragmentRef.get().isShowUpdateOnly && !MangaJsonStore.isMangaFlagged(name))
                        continue;

                    items.add(mi);
                }
                final SharedPreferences prefs = MyApplication.getContext().getSharedPreferences("MangaItalianoInfo", Context.MODE_PRIVATE);
                // The sort mode defaults to 3 when unset; only modes 1 and 2 reorder the list, and
                // any other value keeps the stored order.
                int sort = prefs.getInt("OTHER_SORT", 3);
                switch(sort){
                    case(1):
                        // The name comparison uses String.compareTo, so it is case-sensitive; for
                        // example, "Zeta" sorts before "alpha".
                        Collections.sort(items, (mi1, mi2) -> mi1.name.compareTo(mi2.name));
                        break;
                    case(2):
                        // A single timestamp is shared by every comparison, so all entries with
                        // unparseable dates compare equal to each other.
                        final Date now = new Date();
                        Collections.sort(items, new Comparator<MangaInfo>() {
                            @Override
                            public int compare(MangaInfo mi1, MangaInfo mi2) {
                                SimpleDateFormat df = new SimpleDateFormat("MMM dd, yyyy");
                                // Each name's date is read from the key "DATE-" plus the name, in
                                // the form of "Mar 05, 2020" under the default locale; a missing
                                // key yields "", which fails to parse.
                                String date1 = prefs.getString("DATE-" + mi1.name, "");
                                String date2 = prefs.getString("DATE-" + mi2.name, "");
                                Date date_1 = null;
                                Date date_2 = null;
                                try {
                                    date_1 = df.parse(date1);
                                } catch (ParseException e) {
                                    date_1 = now;
                                    e.printStackTrace();
                                }
                                try {
                                    date_2 = df.parse(date2);
                                } catch (ParseException e) {
                                    date_2 = now;
                                    e.printStackTrace();
                                }
                                // The reversed comparison puts the newest first: with A on Jan 01
                                // and B on Feb 01, it returns a positive value, so B sorts before
                                // A.
                                if(date_1 != null && date_2 != null)
                                    return date_2.compareTo(date_1);
                                else return 0;
                            }
                        });
                        break;
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            return items;
        }

        @Override
        public void run(){
            try {
                if(fragmentRef != null){
                    // The fragment is fetched before the load; if it has already been collected,
                    // the load still runs but nothing is posted.
                    FragmentFavorites target = fragmentRef.get();
                    ArrayList<MangaInfo> data = loadItems(args);
                    // The result goes to the UI thread because showData touches the adapter and
                    // the RecyclerView.
                    if(target != null)
                        target.getActivity().runOnUiThread(()->showOnUi(target, data));
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        // Execute in UI thread
        private static void showOnUi(FragmentFavorites target, ArrayList<MangaInfo> data){
            target.showData(data);
        }
    }

    // Display data
    private void showData(ArrayList<MangaInfo> list){
        // Clearing and then refilling keeps the list reference that the adapter holds; isLoading
        // is cleared before the notify so that the redraw shows the loaded state.
        arrManga.clear();
        arrManga.addAll(list);
        mangaAdapter.isLoading = false;
        mangaAdapter.notifyDataSetChanged();
    }

    // Display Update Only data
    private void showUpdateOnly(){
        // The rows are emptied at once, so the old rows are not shown while the filtered load
        // runs.
        arrManga.clear();
        mangaAdapter.cleanData();
        mangaAdapter.notifyDataSetChanged();
        mainExecutor.execute(new FavoritesLoader(this));
    }

    @Override
    public void onAttach(Activity activity) {
        // The host must be a Main activity, which is told that this is section 2.
        super.onAttach(activity);
        ((Main) activity).onSectionAttached(2);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_favorites, container, false);
        // This is required for onPrepareOptionsMenu and onOptionsItemSelected to be called for
        // this fragment.
        setHasOptionsMenu(true);
        mangaListView = rootView.findViewById(R.id.mangaList);
        // A fresh empty list is made on each view creation, which onResume's size check treats as
        // needing a load.
        arrManga = new ArrayList<>();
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
        int id = item.getItemId();

        if(id == R.id.action_update_only){
            // Each tap flips the flag, sets the icon to full alpha (255) when the filter is on or
            // dimmed (100) when it is off, then reloads.
            isShowUpdateOnly = !isShowUpdateOnly;
            if(isShowUpdateOnly)
                item.getIcon().setAlpha(255);
            else
                item.getIcon().setAlpha(100);
            showUpdateOnly();
        }

        if(id == R.id.action_edit){
            mangaAdapter.editMode = true;
        }
        if(id == R.id.action_cancel){
            mangaAdapter.editMode = false;
        }
        if (id == R.id.action_remove) {
            // Each name collected in editList is removed from the stored list; List.remove drops
            // only the first match, so a name stored twice keeps one copy.
            ArrayList<String> list = AppHelper.getInstance().getPrefs(getActivity()).getStringList("FAVORITES");
            for(String it : mangaAdapter.editList){
                list.remove(it);
            }
            AppHelper.getInstance().getPrefs(getActivity()).putStringList("FAVORITES", list);
            AppHelper.getInstance().setKeepMenu(getContext(), true);
            mangaAdapter.editMode = false;
            mangaAdapter.favoriteMode = true;
            // The reload queues behind any running load; the old rows stay visible until it
            // finishes.
            mainExecutor.execute(new FavoritesLoader(this));
        }

        // This runs for every menu id, so edit and cancel changes to editMode are redrawn.
        mangaAdapter.notifyDataSetChanged();

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu){
        MenuItem viewItem = menu.findItem(R.id.action_update_only);
        // This keeps the icon in step with the flag whenever the menu is rebuilt.
        if(viewItem != null){
            // Sets the alpha from isShowUpdateOnly whenever the menu is prepared.
            viewItem.getIcon().setAlpha(isShowUpdateOnly ? 255 : 100);
        }

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        // A load is queued only when the list is empty, so coming back keeps the current rows,
        // while an empty result reloads on every resume.
        if(arrManga.size() == 0)
            mainExecutor.execute(new FavoritesLoader(this));
        mangaAdapter.notifyDataSetChanged();
        super.onResume();
    }

    public FragmentFavorites() {

    }

    public static FragmentFavorites newInstance() {
        return new FragmentFavorites();
    }

    @Override
    public void onDestroy() {
        // The cast holds because the field is always built by newSingleThreadExecutor; tasks
        // already queued still run, but new ones are refused.
        super.onDestroy();
        ((ExecutorService) mainExecutor).shutdown();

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
