/*
 * Shows the user's followed list, using the same loading and menu flow as the favorites screen but
 * backed by the "FOLLOW" name list. A FollowLoader on a single background thread collects the
 * names, drops over-long ones, applies the optional flag filter and the stored sort mode, and then
 * hands the result to the UI thread. There, showData replaces the contents of the list that is
 * shared with the adapter. Removing names writes the reduced list back and empties the view before
 * it reloads. The view must be created before onResume or any menu handling, because both rely on
 * the list and the adapter.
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

public class FragmentFollow extends Fragment{

    private RecyclerView mangaListView;
    private MangaAdap mangaAdapter;
    /**
     * This list is shared with the adapter, so it is changed in place rather than reassigned.
     */
    private ArrayList<MangaInfo> arrManga;
    /**
     * There is a single worker thread, so queued reloads finish in submission order.
     */
    private Executor mainExecutor = Executors.newSingleThreadExecutor();

    /**
     * When set, the loader drops every name for which MangaJsonStore.isMangaFlagged returns false.
     */
    private boolean isShowUpdateOnly = false;

    // Weak Reference
    private class FollowLoader implements Runnable {

        // Declare a WeakReference
        private WeakReference<FragmentFollow> fragmentRef;

        // Properties
        private String[] args;

        // Constructor
        public FollowLoader(FragmentFollow target, String... args){
            // If no fragment is given, the weak reference is never set and run returns without
            // loading.
            if(target != null)
                fragmentRef = new WeakReference<>(target);
            this.args = args;
        }

        // Execute in the background
        private ArrayList<MangaInfo> loadItems(String... args){
            final ArrayList<MangaInfo> items = new ArrayList<>();
            // get followed
            try {
                // Names are read from the "FOLLOW" string list; any failure below is caught, and
                // the items gathered up to that point are returned.
                ArrayList<String> list = AppHelper.getInstance().getPrefsHelper().getStringList("FOLLOW");

                for (String name : list) {
                    // Entries longer than 150 characters are skipped before any other check.
                    if(name.length() > 150){
                        continue;
                    }

                    MangaInfo mi = new MangaInfo();
                    mi.name = name;

                    // The filter flag is read from the fragment on this background thread, once
                    // for each name.
                    if(fragmentRef.get().isShowUpdateOnly && !MangaJsonStore.isMangaFlagged(name))
                        continue;

                    items.add(mi);
                }
                final SharedPreferences prefs = MyApplication.getContext().getSharedPreferences("MangaItalianoInfo", Context.MODE_PRIVATE);
                // When nothing is stored, mode 3 is used, which matches neither case, so the
                // stored order is kept.
                int sort = prefs.getInt("OTHER_SORT", 3);
                switch(sort){
                    case(1):
                        Collections.sort(items, (s1, s2) -> {
                            // The order is by name and is case-sensitive, so uppercase letters
                            // sort before lowercase.
                            return s1.name.compareTo(s2.name);
                        });
                        break;
                    case(2):
                        // Every unparseable date becomes this same instant, so such entries tie
                        // with each other.
                        final Date now = new Date();
                        Collections.sort(items, new Comparator<MangaInfo>() {
                            @Override
                            public int compare(MangaInfo mi1, MangaInfo mi2) {
                                SimpleDateFormat df = new SimpleDateFormat("MMM dd, yyyy");
                                // Dates come from the "DATE-" plus the name keys with
                                // default-locale month names; an absent key gives "", which fails
                                // to parse and counts as now.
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
                                // The arguments are swapped to sort newest first; a Feb 01 entry
                                // comes before a Jan 01 entry.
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
                    // The reference is resolved before the load; a collected fragment means the
                    // result is dropped.
                    FragmentFollow target = fragmentRef.get();
                    final ArrayList<MangaInfo> data = loadItems(args);
                    if(target != null) {
                        // The adapter and the view may only be touched on the main thread, so the
                        // result is posted there.
                        target.getActivity().runOnUiThread(() -> {
                            // Display data
                            showOnUi(target, data);
                        });
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        // Execute in UI thread
        private static void showOnUi(FragmentFollow target, ArrayList<MangaInfo> data){
            target.showData(data);
        }
    }

    // Display data
    private void showData(ArrayList<MangaInfo> list){
        // Refilling in place lets the adapter see the new rows; isLoading is turned off before the
        // redraw.
        arrManga.clear();
        arrManga.addAll(list);
        mangaAdapter.isLoading = false;
        mangaAdapter.notifyDataSetChanged();
    }

    // Display Update Only data
    private void showUpdateOnly(){
        // The current rows are cleared first so that unfiltered entries do not stay on screen
        // during the reload.
        arrManga.clear();
        mangaAdapter.cleanData();
        mangaAdapter.notifyDataSetChanged();
        mainExecutor.execute(new FollowLoader(this));
    }

    @Override
    public void onAttach(Activity activity) {
        // The host activity must be a Main, which is told that this is section 3.
        super.onAttach(activity);
        ((Main) activity).onSectionAttached(3);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_follow, container, false);
        // Without this call, the fragment would get none of the options-menu callbacks below.
        setHasOptionsMenu(true);
        mangaListView = rootView.findViewById(R.id.mangaList);
        // Each view creation starts with an empty list, so the following onResume triggers a load.
        arrManga = new ArrayList<>();
        // followMode is set next to mark this adapter for the followed list.
        mangaAdapter = new MangaAdap(getActivity(), arrManga, -1, null);
        mangaAdapter.editMode = false;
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

        if(id == R.id.action_update_only){
            // The flag is flipped, the icon is set to 255 alpha when the filter is on or 100 when
            // it is off, and the list is reloaded.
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
            // Every name picked in editList is removed once from the stored list; a duplicate
            // entry leaves one copy behind.
            ArrayList<String> list = AppHelper.getInstance().getPrefs(getActivity()).getStringList("FOLLOW");
            for(String it : mangaAdapter.editList){
                list.remove(it);
            }
            AppHelper.getInstance().getPrefs(getActivity()).putStringList("FOLLOW", list);
            AppHelper.getInstance().setKeepMenu(getContext(), true);
            mangaAdapter.editMode = false;
            mangaAdapter.followMode = true;
            // Unlike the favorites screen, the rows are emptied before the reload, so the removed
            // names disappear at once.
            arrManga.clear();
            mangaAdapter.cleanData();
            mangaAdapter.notifyDataSetChanged();
            mainExecutor.execute(new FollowLoader(this));
        }

        // This runs for every menu id, so edit-mode changes are redrawn.
        mangaAdapter.notifyDataSetChanged();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu){
        MenuItem viewItem = menu.findItem(R.id.action_update_only);
        // The icon alpha is re-synced with the flag each time the menu is prepared.
        if(viewItem != null){
            // Sets the alpha from isShowUpdateOnly when the menu is prepared.
            viewItem.getIcon().setAlpha(isShowUpdateOnly ? 255 : 100);
        }

        super.onPrepareOptionsMenu(menu);
    }


    @Override
    public void onResume() {
        // A load is queued only when nothing is shown; an empty followed list reloads on every
        // resume.
        if(arrManga.size() == 0)
            mainExecutor.execute(new FollowLoader(this));
        mangaAdapter.notifyDataSetChanged();
        super.onResume();
    }

    public FragmentFollow() {

    }

    public static FragmentFollow newInstance() {
        return new FragmentFollow();
    }

    @Override
    public void onDestroy() {
        // The field always holds a single-thread executor, so the cast succeeds; queued loads
        // still run, but new submissions are refused.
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
