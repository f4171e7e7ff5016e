/*
 * Lists the names stored under FOLLOW in a RecyclerView, and its options menu filters, edits and
 * removes them. FollowLoader runs on a private single-thread executor: it reads the names, applies
 * the flagged-only filter and the sort mode kept in shared preferences, and posts the result to
 * the UI thread for showData. showData replaces the contents of arrManga, the list the adapter was
 * built with, so both must exist from onCreateView before any load finishes.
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
 * Shows the names in the stored FOLLOW list, optionally narrowed to entries MangaJsonStore flags, and
 * lets the user remove selected entries.
 */
public class FragmentFollow extends Fragment {
	private RecyclerView mangaListView;
	/**
	 * Built in onCreateView and shared with the adapter; loads refill it in place rather than
	 * swapping the field.
	 */
	private ArrayList<MangaInfo> arrManga;
	private MangaAdap mangaAdapter;
	/**
	 * Flipped by the menu on the UI thread, and read by FollowLoader on the executor thread.
	 */
	private boolean isShowUpdateOnly = false;
    /**
     * A single worker runs queued loads strictly one at a time, in submission order.
     */
    private Executor mainExecutor = Executors.newSingleThreadExecutor();

	/**
	 * Clears the adapter's loading flag along with swapping in the new entries, then redraws.
	 */
	private void showData(ArrayList<MangaInfo> data)
	{
		arrManga.clear();
		arrManga.addAll(data);
		mangaAdapter.isLoading = false;
		mangaAdapter.notifyDataSetChanged();
	}
	
	//-----------------------------------------------------------------------
	// Loads the list in the background
	//-----------------------------------------------------------------------
	private class FollowLoader implements Runnable {

		/**
		 * Null when the constructor got no fragment, which makes run a no-op.
		 */
		private WeakReference<FragmentFollow> followRef;
		private String[] args;

		public FollowLoader(FragmentFollow loder,String... args) {

			if(loder != null)
				followRef = new WeakReference<>(loder);

			this.args = args;

		}

		/**
		 * On any error the exception is printed and the entries gathered so far are returned,
		 * possibly unsorted.
		 */
		private ArrayList<MangaInfo> loadFollows(String... args)
		{

			ArrayList<MangaInfo> data = new ArrayList<>();

			try {

				ArrayList<String> follow = AppHelper.getInstance().getPrefsHelper().getStringList("FOLLOW");

				for(String manga: follow)
				{

					// Skip entries longer than 150 characters
					if(manga.length() > 150){
						continue;
					}

					MangaInfo info = new MangaInfo();
					info.name = manga;

					// When filtering, only names MangaJsonStore reports as flagged survive; the
					// filter runs before sorting.
					if(followRef.get().isShowUpdateOnly && !MangaJsonStore.isMangaFlagged(manga))
						continue;

					data.add(info);
				}

				final SharedPreferences prefs = MyApplication.getContext().getSharedPreferences("MangaOnlineInfo", Context.MODE_PRIVATE);
				int otherSearch = prefs.getInt("OTHER_SORT", 3); // 1 - byName ,2 - by Date,3 - none
				// Taken once per load, so every entry lacking a parsable date is treated as dated
				// at the same moment.
				final Date now = new Date();

				if(otherSearch == 1)
					Collections.sort(data, (MangaInfo lhs, MangaInfo rhs) -> compareByTitle(lhs,rhs));
				else if(otherSearch == 2)
					Collections.sort(data, new Comparator<MangaInfo>() {
						@Override
						public int compare(MangaInfo lhs, MangaInfo rhs) {

							// Reads "DATE-" plus the name from MangaOnlineInfo; a missing key
							// yields the empty string, parsing throws, and the date stays at now.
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

							// rhs is compared against lhs, so later dates come first: a later rhs
							// gives a positive result and lhs sorts after it. Two missing dates
							// both equal now and tie at 0.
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
		 * Case-sensitive String ordering: uppercase ASCII letters all sort before lowercase ones,
		 * so "Zeta" precedes "alpha".
		 */
		private static int compareByTitle(MangaInfo lhs, MangaInfo rhs) {
			return lhs.name.compareTo(rhs.name);
		}

		private  static  void deliverResults(FragmentFollow loder,ArrayList<MangaInfo> result)
		{
			loder.showData(result);
		}

		@Override
		public void run() {

			try
			{

				if (followRef != null) {

					// Held strongly for the length of the load; if the fragment is already gone,
					// the result is never delivered.
					final FragmentFollow follow = followRef.get();
					final ArrayList<MangaInfo> result = loadFollows(args);

					// The adapter may only be updated on the UI thread, so delivery goes through
					// the activity.
					if(follow != null)
						follow.getActivity().runOnUiThread(() -> deliverResults(follow,result));
				}

			}catch (Exception e)
			{
				e.printStackTrace();
			}

		}
	}
	
	/**
	 * Returns a new instance of this fragment.
	 */
	public static FragmentFollow newInstance() {
		return new FragmentFollow();
	}

	@Override
	public void onAttach(Activity activity) {
		// Requires Main as the host activity, and reports section 3 as attached.
		super.onAttach(activity);

		((Main) activity).onSectionAttached(3);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_follow, container, false);
		setHasOptionsMenu(true);
		mangaListView = rootView.findViewById(R.id.mangaList);
		// A fresh view begins empty, so the next onResume queues a load.
		arrManga = new ArrayList<>();
		mangaAdapter = new MangaAdap(getActivity(), arrManga, -1, null);
		mangaAdapter.editMode = false;
		mangaAdapter.followMode = true ;
		mangaListView.setAdapter(mangaAdapter);
		mangaListView.setLayoutManager(new LinearLayoutManager(getContext()));
		mangaListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(),0));
		mangaListView.addItemDecoration(new VerticalSpaceItemDecorator(2));
		return rootView;
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // These id checks are separate, and the adapter is redrawn after any of them.
        int id = item.getItemId();

        if(id == R.id.action_update_only)
        {
            // XOR flips the flag; the icon alpha becomes 255 while filtering and 100 otherwise.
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

			// Every selected name removes its first stored match from FOLLOW, and the shortened
			// list is saved.
			ArrayList<String> list = AppHelper.getInstance().getPrefs(getActivity()).getStringList("FOLLOW");

			for (String item2 : mangaAdapter.editList)
				list.remove(item2);

			AppHelper.getInstance().getPrefs(getActivity()).putStringList("FOLLOW", list);

			AppHelper.getInstance().setKeepMenu(getContext(), true);
            mangaAdapter.editMode = false;
            mangaAdapter.followMode = true;
            // The screen and the adapter's data are cleared before the reload, so the removed
            // entries disappear at once.
            arrManga.clear();
            mangaAdapter.cleanData();
            mangaAdapter.notifyDataSetChanged();
            mainExecutor.execute(new FollowLoader(this));
        }

        mangaAdapter.notifyDataSetChanged();
        return super.onOptionsItemSelected(item);
    }

    private void showUpdateOnly()
    {

        // Empties the shown list first; the filtered entries appear only when the queued load
        // reaches showData.
        arrManga.clear();
        mangaAdapter.cleanData();
        mangaAdapter.notifyDataSetChanged();
        mainExecutor.execute(new FollowLoader(this));

    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        MenuItem item = menu.findItem(R.id.action_update_only);

        // Alpha reflects the current filter state on every menu preparation.
        if(item != null)
            item.getIcon().setAlpha(isShowUpdateOnly ? 255 : 100);

        super.onPrepareOptionsMenu(menu);
    }

	/**
	 * shutdown needs the ExecutorService cast; queued loads still finish, but any later execute
	 * call is rejected.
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

    @Override
    public void onResume(){

		// Only an empty list triggers a load, so resuming a populated screen keeps what it shows.
		if(arrManga.size() == 0)
			mainExecutor.execute(new FollowLoader(this));

        mangaAdapter.notifyDataSetChanged();
        super.onResume();
    }

}
