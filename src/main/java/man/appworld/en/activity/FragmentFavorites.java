/*
 * Lists the names stored under FAVORITES in a RecyclerView, and its options menu filters, edits
 * and removes them. Loading runs on a private single-thread executor. FavoritesLoader reads the
 * names, skips over-long ones, applies the flagged-only filter and the sort chosen in shared
 * preferences, then posts the result to the UI thread, where showData refills the list the adapter
 * was given. Loads rely on arrManga and mangaAdapter, which are set up in onCreateView.
 */
package man.appworld.en.activity;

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
import man.appworld.en.adapter.MangaAdap;
import man.appworld.module.MangaInfo;

import app.core.MangaJsonStore;

/**
 * Shows the names in the stored FAVORITES list, optionally narrowed to entries MangaJsonStore flags,
 * and lets the user remove selected entries.
 */
public class FragmentFavorites extends Fragment {

	private RecyclerView mangaListView;
	/**
	 * The list handed to the adapter in onCreateView; showData refills it in place, so the field
	 * keeps pointing at that same list.
	 */
	private ArrayList<MangaInfo> arrManga;
	private MangaAdap mangaAdapter;
	/**
	 * Toggled on the UI thread by the menu, and read by FavoritesLoader on the executor thread
	 * while it builds the list.
	 */
	private boolean isShowUpdateOnly = false;
	/**
	 * One worker thread, so loads queued by the menu, showUpdateOnly and onResume run one after
	 * another in the order submitted.
	 */
	private Executor mainExecutor = Executors.newSingleThreadExecutor();

	//-----------------------------------------------------------------------
	// Loads the list in the background
	//-----------------------------------------------------------------------
	private class FavoritesLoader implements Runnable {

		/**
		 * Stays null when no fragment is passed, and run then does nothing.
		 */
		private WeakReference<FragmentFavorites> favoritesRef;
		private String[] args;

		public FavoritesLoader(FragmentFavorites loder,String... args) {

			if(loder != null)
				favoritesRef = new WeakReference<>(loder);

			this.args = args;

		}

		/**
		 * Any error is printed, and whatever was collected up to that point is returned, possibly
		 * unsorted.
		 */
		private ArrayList<MangaInfo> loadFavorites(String... args)
		{
			ArrayList<MangaInfo> data = new ArrayList<>();

			try {

				ArrayList<String> favorites = AppHelper.getInstance().getPrefsHelper().getStringList("FAVORITES");

				for(String manga: favorites)
				{

					if(manga.length() > 150){
						continue;
					}

					MangaInfo info = new MangaInfo();
					info.name = manga;

					// With the filter on, a name is kept only if MangaJsonStore reports it
					// flagged; with it off, every name of 150 characters or fewer is kept.
					if(favoritesRef.get().isShowUpdateOnly && !MangaJsonStore.isMangaFlagged(manga))
						continue;

					data.add(info);
				}

				final SharedPreferences prefs = MyApplication.getContext().getSharedPreferences("MangaOnlineInfo", Context.MODE_PRIVATE);
				int otherSearch = prefs.getInt("OTHER_SORT", 3); // 1 - byName ,2 - by Date,3 - none
				// One timestamp is shared by every comparison, so any entry without a parsable
				// stored date sorts as if dated at the start of this load.
				final Date now = new Date();

				if(otherSearch == 1)
					Collections.sort(data,(MangaInfo lhs, MangaInfo rhs) -> compareByTitle(lhs,rhs));
				else if(otherSearch == 2)
					Collections.sort(data, new Comparator<MangaInfo>() {
						@Override
						public int compare(MangaInfo lhs, MangaInfo rhs) {

							// Dates come from the keys "DATE-" plus the name in MangaOnlineInfo; a
							// missing key gives the empty string, which fails to parse and leaves
							// the value at now.
							SimpleDateFormat formate = new SimpleDateFormat("MMM dd, yyyy");
							String dateLhsStr = prefs.getString("DATE-" + lhs.name, "");
							String dateRhsStr = prefs.getString("DATE-" + rhs.name, "");

							Date dateLhs = now,dateRhs = now;
							int dut = 0;

							try {
								dateLhs = formate.parse(dateLhsStr);
							} catch (ParseException e) {
								e.printStackTrace();
							}

							try {
								dateRhs = formate.parse(dateRhsStr);
							} catch (ParseException e) {
								e.printStackTrace();
							}

							// The reversed compare sorts newest first: if rhs is dated later than
							// lhs, the result is positive and lhs moves after it. Two undated
							// entries both equal now and compare as 0.
							if(dateRhs != null && dateLhs != null)
								dut = dateRhs.compareTo(dateLhs);

							return dut;
						}
					});

			} catch (Throwable e) {
				e.printStackTrace();
			}

			return data;
		}

		/**
		 * Plain String ordering is case-sensitive, so every uppercase ASCII letter sorts before
		 * any lowercase one: "Zeta" comes before "alpha".
		 */
		private static int compareByTitle(MangaInfo lhs, MangaInfo rhs) {
			return lhs.name.compareTo(rhs.name);
		}

		@Override
		public void run() {

			try
			{

				if (favoritesRef != null) {

					// A strong reference is taken before loading, so the fragment stays reachable
					// for the whole load; if it was already collected, the result is dropped.
					final FragmentFavorites favoritesReference = favoritesRef.get();
					final ArrayList<MangaInfo> result = loadFavorites(args);

					// showData touches the adapter, so the result is applied on the activity's UI
					// thread, not on the executor thread.
					if(favoritesReference != null)
						favoritesReference.getActivity().runOnUiThread(() -> deliverResults(favoritesReference,result));

				}

			}catch(Exception e)
			{
				e.printStackTrace();
			}

		}

		private static void deliverResults(FragmentFavorites loder, ArrayList<MangaInfo> result) {
			loder.showData(result);
		}
	}

	/**
	 * Replaces the shown entries with a finished load, then clears the adapter's loading flag
	 * before the redraw.
	 */
	private void showData(ArrayList<MangaInfo> data)
	{
		arrManga.clear();
		arrManga.addAll(data);
		mangaAdapter.isLoading = false;
		mangaAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Returns a new instance of this fragment.
	 */
	public static FragmentFavorites newInstance() {
		return new FragmentFavorites();
	}

	@Override
	public void onAttach(Activity activity) {
		// The host activity must be a Main; it is told that section 2 is attached.
		super.onAttach(activity);
		((Main) activity).onSectionAttached(2);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_favorite, container, false);
		setHasOptionsMenu(true);
		mangaListView = rootView.findViewById(R.id.manga_list);
		// Each new view starts with an empty list, so the onResume that follows queues a load.
		arrManga = new ArrayList<>();
		mangaAdapter = new MangaAdap(getActivity(), arrManga, -1, null);
		mangaAdapter.editMode = false;
		mangaAdapter.favoriteMode = true ;
		mangaListView.setAdapter(mangaAdapter);
		mangaListView.setLayoutManager(new LinearLayoutManager(getContext()));
		mangaListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(),0));
		mangaListView.addItemDecoration(new VerticalSpaceItemDecorator(2));
		return rootView;
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The checks below are independent, and whichever item was chosen, the adapter is redrawn
        // at the end.
        int id = item.getItemId();

        if(id == R.id.action_update_only)
        {
            // XOR with true flips the flag. The icon is then fully opaque while filtering and
            // faded to 100 of 255 when not.
            isShowUpdateOnly ^= true;

            if(isShowUpdateOnly)
                item.getIcon().setAlpha(255);
            else
                item.getIcon().setAlpha(100);

            showUpdateOnly();
        }

		if(item.getItemId() == R.id.action_edit)
			mangaAdapter.editMode = true;

		if(item.getItemId() == R.id.action_cancel)
			mangaAdapter.editMode = false;

        if(item.getItemId() == R.id.action_remove) {

            // Each name selected in the adapter removes one matching entry from the stored list,
            // which is then written back; ArrayList.remove drops only the first match.
            ArrayList<String> list =
					AppHelper.getInstance().getPrefs(getActivity()).getStringList("FAVORITES");

            for (String item2 : mangaAdapter.editList)
                list.remove(item2);

			AppHelper.getInstance().getPrefs(getActivity()).putStringList("FAVORITES", list);

			AppHelper.getInstance().setKeepMenu(getContext(), true);

            mangaAdapter.editMode = false;
            mangaAdapter.favoriteMode = true;
            // The old entries stay on screen until this reload reaches showData.
            mainExecutor.execute(new FavoritesLoader(this));
        }

        mangaAdapter.notifyDataSetChanged();
        return super.onOptionsItemSelected(item);
    }

    private void showUpdateOnly()
    {
        // The shown list is emptied before the filtered load is queued, so the screen stays blank
        // until showData delivers.
        arrManga.clear();
        mangaAdapter.cleanData();
        mangaAdapter.notifyDataSetChanged();
		mainExecutor.execute(new FavoritesLoader(this));
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        MenuItem item = menu.findItem(R.id.action_update_only);

        // The icon follows the current filter state each time the menu is prepared.
        if(item != null)
            item.getIcon().setAlpha(isShowUpdateOnly ? 255 : 100);

        super.onPrepareOptionsMenu(menu);
    }

    /**
     * The field is typed as Executor, so it is cast to reach shutdown. Loads already queued still
     * run, and later execute calls are rejected.
     */
    @Override
	public void onDestroy(){
		((ExecutorService) mainExecutor).shutdown();
		super.onDestroy();
	}

	@Override
	public void onDestroyView(){
		super.onDestroyView();
	}

	@Override
	public void onDetach(){
		super.onDetach();
	}

    //force refresh
    @Override
    public void onResume(){

		// A load is queued only while nothing is shown, so returning to a filled screen keeps its
		// entries without rereading preferences.
		if(arrManga.size() == 0)
			mainExecutor.execute(new FavoritesLoader(this));

        mangaAdapter.notifyDataSetChanged();
        super.onResume();
    }

}
