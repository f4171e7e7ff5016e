/*
 * Shows the manga names saved in the "FOLLOW" preference list in a RecyclerView, with loading done
 * on a background thread. onCreateView sets up the list and an adapter in follow mode. onResume,
 * the update-only toggle and removal each queue a FollowLoader on a single-thread executor. The
 * loader reads the names, applies the MangaJsonStore flag filter when it is on, sorts by the
 * OTHER_SORT preference and posts the list to showData on the UI thread. arrManga is given to the
 * adapter once and then refilled in place. The executor is shut down in onDestroy, so loads can
 * only be queued before that.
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

public class FragmentFollow extends Fragment {

    /**
     * Handed to MangaAdap in onCreateView; after that it is cleared and refilled, never replaced.
     */
    private ArrayList<MangaInfo> arrManga;
    private RecyclerView mangaListView;
    private MangaAdap mangaAdapter;
    /**
     * Toggled from the menu and read by the loader on the executor thread. onPrepareOptionsMenu
     * uses it to draw the icon at alpha 255 when on and 100 when off.
     */
    private boolean isShowUpdateOnly = false;
    /**
     * One worker thread runs queued loads strictly in order. showData clears first, so the last
     * load to finish wins.
     */
    private Executor mainExecutor = Executors.newSingleThreadExecutor();

    /**
     * Clears the shown rows and the adapter's data before the filtered load, so the old set does
     * not linger while the new one loads.
     */
    private void showUpdateOnly() {
        arrManga.clear();
        mangaAdapter.cleanData();
        mangaAdapter.notifyDataSetChanged();

        mainExecutor.execute(new FragmentFollow.FollowLoader(this));
    }

    public static FragmentFollow newInstance() {
        return new FragmentFollow();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((Main) activity).onSectionAttached(3);
    }

    /**
     * The list and the adapter exist only after this runs, which every other method here relies
     * on.
     */
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle bundle) {
        View view = inflater.inflate(R.layout.fragment_follow, container, false);
        setHasOptionsMenu(true);
        mangaListView = view.findViewById(R.id.mangaList);
        this.arrManga = new ArrayList();
        this.mangaAdapter = new MangaAdap(getActivity(), arrManga, -1, null);
        this.mangaAdapter.editMode = false;
        // followMode is set again after a removal so the adapter stays in follow presentation.
        this.mangaAdapter.followMode = true;

        mangaListView.setAdapter(this.mangaAdapter);
        mangaListView.setLayoutManager(new LinearLayoutManager(getContext()));
        mangaListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 0));
        mangaListView.addItemDecoration(new VerticalSpaceItemDecorator(2));
        return view;
    }

    /**
     * The ids differ, so only one branch can match. The final notifyDataSetChanged redraws rows
     * for every item, including edit and cancel.
     */
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId == R.id.action_update_only) {
            // XOR with true inverts the flag.
            isShowUpdateOnly = (isShowUpdateOnly ^ true);
            if (isShowUpdateOnly) {
                menuItem.getIcon().setAlpha(255);
            } else {
                menuItem.getIcon().setAlpha(100);
            }
            showUpdateOnly();
        }

        if (itemId == R.id.action_cancel) {
            mangaAdapter.editMode = false;
        }
        if (itemId == R.id.action_edit) {
            mangaAdapter.editMode = true;
        }

        // Every name selected in editList is removed from the stored FOLLOW list, which is then
        // saved. ArrayList.remove(Object) deletes one occurrence per call, so a duplicated name
        // leaves one copy behind.
        if (itemId == R.id.action_remove) {
            ArrayList<String> follows = AppHelper.getInstance().getPrefs(getActivity()).getStringList("FOLLOW");
            for (String name: mangaAdapter.editList) {
                follows.remove(name);
            }
            AppHelper.getInstance().getPrefs(getActivity()).putStringList("FOLLOW", follows);
            AppHelper.getInstance().setKeepMenu(getContext(), true);
            // Leaves edit mode before reloading so the rows are not drawn with the old selection.
            mangaAdapter.editMode = false;
            mangaAdapter.followMode = true;

            // Clears the rows at once, so removed names disappear before the reload finishes.
            arrManga.clear();
            mangaAdapter.cleanData();
            mangaAdapter.notifyDataSetChanged();

            mainExecutor.execute(new FragmentFollow.FollowLoader(this));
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
        // Reloads only while the list is empty, so resuming keeps existing rows. An empty FOLLOW
        // list triggers a load on each resume.
        if(arrManga.size() == 0) {
            mainExecutor.execute(new FragmentFollow.FollowLoader(this));
        }

        mangaAdapter.notifyDataSetChanged();
        super.onResume();
    }

    /**
     * Queued work still finishes after shutdown, but later execute calls are rejected.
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
     * Called on the UI thread. It replaces the rows wholesale and clears the adapter's loading
     * state.
     */
    private void showData(ArrayList<MangaInfo> data) {
        arrManga.clear();
        arrManga.addAll(data);
        mangaAdapter.isLoading = false;
        mangaAdapter.notifyDataSetChanged();
    }

    /**
     * The fragment is held weakly so a pending load does not keep a destroyed fragment in memory.
     */
    private class FollowLoader implements Runnable {
        private WeakReference<FragmentFollow> fragmentRef;
        private String[] urls;

        public FollowLoader(FragmentFollow fragmentFollow, String... urls) {
            // A null fragment leaves fragmentRef null, and run then returns without loading.
            if (fragmentFollow != null) {
                this.fragmentRef = new WeakReference(fragmentFollow);
            }
            this.urls = urls;
        }

        @Override
        public void run() {
            try {
                if (this.fragmentRef != null) {
                    // Keeping a strong local from here keeps the fragment reachable until the
                    // result is posted.
                    final FragmentFollow fragment = fragmentRef.get();
                    final ArrayList<MangaInfo> list = loadFavorites(this.urls);
                    if (fragment != null) {
                        fragment.getActivity().runOnUiThread(() -> showOnUi(fragment, list));
                    }
                }
            } catch (Exception e) {
                // Any exception is printed and the UI is left as it was.
                e.printStackTrace();
            }
        }

        private ArrayList<MangaInfo> loadFavorites(String... strArr) {
            ArrayList<MangaInfo> arrayList = new ArrayList<>();

            try {
                List<String> follows = AppHelper.getInstance().getPrefsHelper().getStringList("FOLLOW");

                for (String s : follows) {
                    // Entries longer than 150 characters are ignored.
                    if (s.length() > 150) continue;
                    MangaInfo mangaInfo = new MangaInfo();
                    mangaInfo.name = s;

                    //show update only
                    if(fragmentRef.get().isShowUpdateOnly) {
                        // With the filter on, only names flagged in MangaJsonStore remain.
                        if(!MangaJsonStore.isMangaFlagged(s))
                            continue;
                    }
                    arrayList.add(mangaInfo);
                }

                // Sorting is wrapped separately, so an error there still returns the filtered,
                // unsorted names.
                try {
                    SharedPreferences prefs = MyApplication.getContext().getSharedPreferences("MangaIndoInfo", Context.MODE_PRIVATE);
                    // The default of 3 selects no sort, keeping the order in which names were
                    // stored.
                    int other_sort = prefs.getInt("OTHER_SORT", 3);
                    // By Name
                    if (other_sort == 1) {
                        // Case-sensitive String order: "Zeta" comes before "alpha", since
                        // uppercase letters sort first.
                        Collections.sort(arrayList, (a, b) -> compareByTitle(a, b));
                    }

                    // By Date
                    if (other_sort == 2) {
                        final Date now = new Date();
                        Collections.sort(arrayList, new Comparator<MangaInfo>() {
                            @Override
                            public int compare(final MangaInfo a, final MangaInfo b) {
                                // A fresh formatter is built on each compare call. Month names
                                // follow the device's default locale.
                                SimpleDateFormat sdf = new SimpleDateFormat("dd MMM. yyyy");
                                // Dates live in the MangaIndoInfo preferences under the manga
                                // name. An absent key yields "", which does not parse.
                                String d1 = prefs.getString(a.name, "");
                                String d2 = prefs.getString(b.name, "");
                                Date date1, date2;
                                try {
                                    date1 = sdf.parse(d1);
                                } catch (ParseException e) {
                                    // A date that cannot be parsed is treated as the current time,
                                    // placing the entry among the newest.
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

                                // Comparing b to a gives descending order, so the most recent date
                                // comes first.
                                return date2.compareTo(date1);
                            }
                        });
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            } catch (Throwable t) {
                // On an outer failure, the names gathered so far are returned.
                t.printStackTrace();
            }
            return arrayList;
        }

        /**
         * Orders entries by name alone, with the case-sensitivity shown above.
         */
        private static int compareByTitle(MangaInfo a, MangaInfo b) {
            return a.name.compareTo(b.name);
        }

        /**
         * showData touches the adapter, so run posts this call to the UI thread.
         */
        private static void showOnUi(FragmentFollow fragment, ArrayList list) {
            fragment.showData(list);
        }
    }
}
