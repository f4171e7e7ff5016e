/*
 * Shows the titles stored in the FOLLOW preference list in a RecyclerView. FollowLoader runs on a
 * single-thread executor: it reads the stored names and, in updates-only mode, keeps only those
 * MangaJsonStore reports as flagged. It then sorts them by the OTHER_SORT setting and hands the
 * list to the UI thread, where showData refills the adapter's list in place. Loads are queued on
 * resume while the list is empty, on each updates-only toggle, and after removing selected titles.
 * onCreateView must have run first, since it creates the list and the adapter that every load
 * writes into.
 */
package man.appworld.th.activity;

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
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import man.appworld.AppHelper;
import man.appworld.MyApplication;
import man.appworld.ShadowVerticalSpaceItemDecorator;
import man.appworld.VerticalSpaceItemDecorator;
import man.appworld.module.MangaInfo;
import man.appworld.th.adapter.MangaAdap;

import app.core.MangaJsonStore;

public class FragmentFollow extends Fragment {

    /**
     * The adapter reads this same object, so it is cleared and refilled instead of reassigned, and
     * only from UI-thread code.
     */
    private ArrayList<MangaInfo> arrManga;
    private RecyclerView mangaListView;
    /**
     * Changed from the menu and read by the loader off the UI thread; the new value applies to the
     * next queued load.
     */
    private boolean isShowUpdateOnly = false;
    private MangaAdap mangaAdapter;
    /**
     * A single worker runs loads strictly one after another, so the last load queued is the last
     * to refill the list.
     */
    private Executor mainExecutor = Executors.newSingleThreadExecutor();

    /**
     * Called on the UI thread with a freshly built list. It copies the items into arrManga so the
     * adapter's reference stays valid, clears the loading flag, and redraws.
     */
    private void showData(ArrayList<MangaInfo> arrNew) {
        arrManga.clear();
        arrManga.addAll(arrNew);
        mangaAdapter.isLoading = false;
        mangaAdapter.notifyDataSetChanged();
    }

    /**
     * Clears the shown rows before queueing the reload, so titles from the previous filter do not
     * linger while it runs.
     */
    private void showUpdateOnly() {
        arrManga.clear();
        mangaAdapter.cleanData();
        mangaAdapter.notifyDataSetChanged();
        FollowLoader followLoader = new FollowLoader(this);
        mainExecutor.execute(followLoader);
    }

    /**
     * Loads the followed titles off the UI thread, holding the fragment only through a weak
     * reference.
     */
    private class FollowLoader implements Runnable {
        private WeakReference<FragmentFollow> followRef;
        private String[] queries;

        public FollowLoader(FragmentFollow fragment, String... query) {
            if (fragment != null) {
                followRef = new WeakReference<>(fragment);
            }
            this.queries = query;
        }

        /**
         * Returns a new list rather than touching the fragment's list. Names longer than 150
         * characters are skipped. A throwable anywhere is printed, and the items gathered before
         * it are returned unsorted or partly built, rather than being rethrown.
         */
        private ArrayList<MangaInfo> loadItems(String... query) {
            ArrayList<MangaInfo> arrManga = new ArrayList<MangaInfo>();
            MangaInfo mangaInfo;

            try {
                ArrayList<String> mangas = AppHelper.getInstance().getPrefsHelper().getStringList("FOLLOW");

                for (String item : mangas) {
                    if (item.length() > 150) {
                        continue;
                    }

                    mangaInfo = new MangaInfo();
                    mangaInfo.name = item;

                    // in "updates only" mode, keep only flagged titles
                    if (!followRef.get().isShowUpdateOnly || MangaJsonStore.isMangaFlagged(mangaInfo.name))
                        arrManga.add(mangaInfo);
                }

                Context context = MyApplication.getContext();
                final SharedPreferences prefs = context.getSharedPreferences("MangaThaiInfo", Context.MODE_PRIVATE);
                // A value of 1 sorts by title and 2 sorts by stored date. Anything else, the
                // default 3 included, leaves the stored order.
                int sortIndex = prefs.getInt("OTHER_SORT", 3);

                if (sortIndex == 1) {
                    // Ordinal String.compareTo, so uppercase titles sort before lowercase ones:
                    // "Zeta" comes before "alpha".
                    Collections.sort(arrManga, (o1, o2) -> compareByTitle(o1, o2));
                } else if (sortIndex == 2) {
                    // One shared instant for every date that fails to parse, so those titles
                    // compare equal to each other.
                    final Date now = new Date();
                    Collections.sort(arrManga, new Comparator<MangaInfo>() {
                        @Override
                        public int compare(MangaInfo mangaInfo1, MangaInfo mangaInfo2) {
                            // Each title's date string is looked up in the MangaThaiInfo
                            // preferences under the title itself.
                            SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy");
                            String s2 = prefs.getString(mangaInfo1.name, "");
                            String s1 = prefs.getString(mangaInfo2.name, "");
                            Date left;
                            Date right;

                            try {
                                left = sdf.parse(s2);
                            } catch (ParseException e) {
                                left = now;
                                e.printStackTrace();
                            }

                            try {
                                right = sdf.parse(s1);
                            } catch (ParseException e) {
                                right = now;
                                e.printStackTrace();
                            }

                            // The result is reversed to put newest dates first: if the first
                            // title's date is earlier, right.compareTo(left) is positive and the
                            // second title moves ahead. Titles whose date did not parse count as
                            // now and sort ahead of all past dates.
                            if (right != null && left != null)
                                return right.compareTo(left);

                            return 0;
                        }
                    });
                }
            } catch (Throwable th) {
                th.printStackTrace();
            }

            return arrManga;
        }

        /**
         * Reads the fragment once, loads on the executor thread, and posts the list to the UI
         * thread only if the fragment was reachable when the run began. Exceptions are printed and
         * the current rows are kept.
         */
        @Override
        public void run() {
            try {
                if (followRef != null) {
                    FragmentFollow fragment = followRef.get();
                    final ArrayList<MangaInfo> arrNew = loadItems(queries);
                    if (fragment != null) {
                        fragment.getActivity().runOnUiThread(() -> updateUi(fragment, arrNew));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private static int compareByTitle(MangaInfo mangaInfo1, MangaInfo mangaInfo2) {
            return mangaInfo1.name.compareTo(mangaInfo2.name);
        }

        private static void updateUi(FragmentFollow fragment, ArrayList<MangaInfo> arrNew) {
            fragment.showData(arrNew);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        // Casting to Main fails for any other host activity; section 3 is reported on attach.
        super.onAttach(activity);
        ((Main) activity).onSectionAttached(3);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.activity_follow, container, false);
        // Lets the fragment receive the options menu callbacks handled below.
        setHasOptionsMenu(true);

        mangaListView = rootView.findViewById(R.id.gv_manga_main);
        arrManga = new ArrayList<MangaInfo>();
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
        final int itemId = item.getItemId();
        if (itemId == R.id.action_update_only) {
            // XOR with true toggles the flag. The icon is opaque (255) when on and dimmed (100)
            // when off, and the list is reloaded so the filter applies.
            isShowUpdateOnly ^= true;
            if (isShowUpdateOnly) item.getIcon().setAlpha(255);
            else item.getIcon().setAlpha(100);
            showUpdateOnly();
        }

        // Only the adapter flag changes here; the notifyDataSetChanged at the end redraws rows in
        // edit mode.
        if (itemId == R.id.action_edit) {
            mangaAdapter.editMode = true;
        }

        if (itemId == R.id.action_cancel) {
            mangaAdapter.editMode = false;
        }

        // Takes every name in the adapter's editList out of the stored FOLLOW list and saves it;
        // List.remove drops only the first occurrence of each name. The rows are cleared at once
        // and then reloaded from storage, so the removed titles disappear before the reload
        // finishes.
        if (itemId == R.id.action_remove) {
            ArrayList<String> mangas = AppHelper.getInstance().getPrefs(getActivity()).getStringList("FOLLOW");
            for (String manga : mangaAdapter.editList) {
                mangas.remove(manga);
            }

            AppHelper.getInstance().getPrefs(getActivity()).putStringList("FOLLOW", mangas);
            AppHelper.getInstance().setKeepMenu(getContext(), true);

            mangaAdapter.editMode = false;
            mangaAdapter.followMode = true;
            arrManga.clear();
            mangaAdapter.cleanData();
            mangaAdapter.notifyDataSetChanged();
            FollowLoader followLoader = new FollowLoader(this);
            mainExecutor.execute(followLoader);
        }
        // Reached for every menu item, handled here or not.
        mangaAdapter.notifyDataSetChanged();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        // After shutdown a queued load still finishes, but no new load can be submitted.
        super.onDestroy();
        ((ExecutorService) mainExecutor).shutdown();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Keeps the toggle's icon alpha in step with isShowUpdateOnly whenever the menu is
        // prepared again.
        MenuItem moreAll = menu.findItem(R.id.action_update_only);
        if (moreAll != null) moreAll.getIcon().setAlpha(isShowUpdateOnly ? 255 : 100);
        super.onPrepareOptionsMenu(menu);
    }

    public static FragmentFollow newInstance() {
        return new FragmentFollow();
    }

    @Override
    public void onResume() {

        // Reloads only when nothing is shown, so a filled list survives a pause and resume. An
        // empty result is fetched again on every resume.
        if (arrManga.size() == 0) {
            FollowLoader followLoader = new FollowLoader(this);
            mainExecutor.execute(followLoader);
        }
        mangaAdapter.notifyDataSetChanged();

        super.onResume();
    }

}
