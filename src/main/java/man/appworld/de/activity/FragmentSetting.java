/*
 * Settings screen that builds a fixed-order list of setting rows, shows the Google account panel,
 * and runs its slow work on one static single-thread executor. SettingLoader measures the cache
 * folder and free space off the UI thread and writes them into rows 11 and 12. SyncTask stops the
 * update service, loads, restores or backs up the account data, then either restarts the service
 * and reloads the screen or clears the local account. Rows are addressed by position: index 16 is
 * always the remove-ads row, holding either a price or "✔", and sign-in, sign-out, deletion and
 * onResume all rewrite it. A reload replaces this fragment with a new instance, whose onCreateView
 * rebuilds every row.
 */
package man.appworld.de.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.SkuDetails;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import man.appworld.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import man.appworld.AppHelper;
import man.appworld.AppUtils;
import man.appworld.ShadowVerticalSpaceItemDecorator;
import man.appworld.VerticalSpaceItemDecorator;
import man.appworld.de.adapter.SettingAdap;
import man.appworld.de.service.MangaUpdateService;
import man.appworld.module.MangaInfo;

import app.core.AdManager;
import app.core.MangaDeutschSource;
import app.core.MangaJsonStore;
import app.core.ProgressListener;
import app.core.SettingItem;
import app.core.SuccessCallback;

import org.apache.commons.io.FileUtils;

public class FragmentSetting extends Fragment
{
	private static final String TAG = "FragmentSetting.SignIn";
	private TextView txtFavorites;
	private TextView txtFollow;
	private TextView txtDownload;
	private TextView txtRecent;
	private TextView txtSyncDate;
	private ImageButton btnSync;
	RecyclerView listSetting;
	Activity 	 mActivity;
	SettingAdap  mSettingAdapter;
	/**
	 * Set to false when SettingLoader starts its UI step and true once its results are applied.
	 */
	Boolean 	 isLoaded = false;
	private View rootView;
	/**
	 * Rebuilt in onCreateView in a fixed order, with spacer rows at 2, 10 and 15, so indices 11,
	 * 12 and 16 always hold the cache, storage and remove-ads rows.
	 */
	ArrayList<SettingItem> mItems = new ArrayList<>();
	/**
	 * Static, so every instance shares one worker thread and queued loaders and sync tasks run one
	 * at a time in submission order.
	 */
	private static Executor settingExecutor = Executors.newSingleThreadExecutor();

	public static FragmentSetting newInstance()
	{
		return new FragmentSetting();
	}

	/**
	 * Request code 1 is the only code onActivityResult handles, so both must change together.
	 */
	private void signIn()
	{
		Intent signInIntent = AppHelper.getInstance().getGoogleSignInClient().getSignInIntent();
		startActivityForResult(signInIntent, 1);
	}

	/**
	 * Deletion needs a confirmed dialog. Local sign-out happens only after the remote delete
	 * reports success; on failure an error dialog is shown and the local account is left as it
	 * was.
	 */
	private void deleteAcc()
	{
		final AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
		alertDialog.setMessage(AppHelper.getStringRes(R.string.acc_delete_msg));
		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, AppHelper.getStringRes(R.string.str_ok),
				(dialog, which) -> {
					dialog.dismiss();
					// The saved email is the account key passed to the remote delete; an unset
					// email is passed as "".
					SharedPreferences sharedPreferences = mActivity.getSharedPreferences("MangaDeutschInfo", Context.MODE_PRIVATE);
					String email = sharedPreferences.getString("Email", "");
					// The delete runs on its own thread, and its result returns through
					// runOnUiThread because the steps after it touch dialogs and views.
					new Thread(() -> {
					boolean deleted = AppHelper.deleteAccountData("MangaDeutsch", email);
					mActivity.runOnUiThread(() -> {
					if(!deleted) {
						AlertDialog alert = new AlertDialog.Builder(mActivity).create();
						alert.setTitle("Action failed");
						alert.setMessage("Failed to delete account. Please check your connection and try again!");
						alert.setButton(AlertDialog.BUTTON_NEGATIVE, "Close", (dialog1, which1) -> dialog1.dismiss());
						alert.show();
						// This return comes before the try, so a failed delete does not revoke
						// access or sign out.
						return;
					}
					SharedPreferences.Editor editor = sharedPreferences.edit();
					try
					{
						editor.remove("Email");
						editor.remove("EmailName");
						editor.apply();

						AppHelper.getInstance().getPrefsHelper().putBoolean("removeads", false);
						AdManager.adsRemoved = false;

						// Row 16 goes back to the stored price string from onCreateView, or
						// "$9.99" when none was saved.
						mItems.get(16).value = sharedPreferences.getString("removeads", "$9.99");
						// With true, cleanData only shows a confirmation; the local folders and
						// prefs are wiped only if the user accepts it.
						cleanData(true);
						updateUI(false);
					}
					catch (Throwable e)
					{
						e.printStackTrace();
					}
					finally
					{
						// Revoke and sign-out sit in finally, so they still run when the local
						// cleanup above throws.
						try
						{
							FragmentSetting.this.revokeAccess();
							AppHelper.getInstance().getGoogleSignInClient().signOut();
						}
						catch (Throwable e)
						{
							e.printStackTrace();
						}
					}
					});
					}).start();
				}
		);
		alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, AppHelper.getStringRes(R.string.str_cancel),
				(dialog, which) -> dialog.dismiss()
		);
		alertDialog.show();
	}

	private void signOut()
	{
		final AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
		alertDialog.setMessage(AppHelper.getStringRes(R.string.acc_signout_msg));
		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, AppHelper.getStringRes(R.string.str_ok),
				(dialog, which) -> {
					dialog.dismiss();
					// signingOut = true makes SyncTask restore and back up the account data first;
					// the local account is cleared only in onSyncFinished, and a failed backup
					// stops before that.
					settingExecutor.execute(new SyncTask(mActivity, true, false));
				}
		);
		alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, AppHelper.getStringRes(R.string.str_cancel),
				(dialog, which) -> dialog.dismiss()
		);
		alertDialog.show();
	}

	private void revokeAccess()
	{
		try
		{
			// The listener fires on success and on failure alike, so the signed-out layout is
			// shown either way; only exceptions thrown synchronously reach the catch.
			AppHelper.getInstance().getGoogleSignInClient().revokeAccess()
					.addOnCompleteListener(task -> FragmentSetting.this.updateUI(false));
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Asked right after sign-in. Yes queues a replacing sync (local data wiped, then account data
	 * restored); No queues a full sync that restores account data over the local data and backs up
	 * the result.
	 */
	private void msgDataInfo()
	{
		final AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
		alertDialog.setMessage(AppHelper.getStringRes(R.string.acc_sync_data));
		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, AppHelper.getStringRes(R.string.str_yes),
				(dialog, which) -> {
					dialog.dismiss();
					AppHelper.getInstance().setKeepMenu(mActivity, false);
					settingExecutor.execute(new SyncTask(mActivity, false, false));
				}
		);
		alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, AppHelper.getStringRes(R.string.str_no),
				(dialog, which) -> {
					dialog.dismiss();
					AppHelper.getInstance().setKeepMenu(mActivity, false);
					settingExecutor.execute(new SyncTask(mActivity, false, true));
				}
		);
		alertDialog.show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Any failure while reading the sign-in result is printed and the UI is left unchanged.
		if (requestCode == 1)
		{
			try {
				Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
				handleSignInResult(task);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	private void handleSignInResult(Task<GoogleSignInAccount> completedTask)
	{
		// On success the display name goes into txtEmail, while onStart later writes the email
		// address into the same view.
		completedTask.addOnSuccessListener(account -> {
			((TextView) rootView.findViewById(R.id.txtEmail)).setText(account.getDisplayName());

			SharedPreferences prefs = mActivity.getSharedPreferences("MangaDeutschInfo", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("Email", account.getEmail());
			editor.putString("EmailName", account.getDisplayName());
			editor.apply();

			// Only the success callback is handled: it marks row 16 "✔" on the UI thread and
			// refreshes the list.
			AppHelper.getInstance().checkVipStatusAsync(account.getEmail(), new SuccessCallback() {
				@Override
				public void onSuccess() {
					mActivity.runOnUiThread(() -> {
						mItems.get(16).value = "✔";
						mSettingAdapter.notifyDataSetChanged();
					});
				}
			});

			// The sync question is shown only after the email is stored, because every SyncTask
			// reads the account from the "Email" pref.
			FragmentSetting.this.msgDataInfo();
			FragmentSetting.this.updateUI(true);
			AppHelper.getInstance().getDriveService(account);
		}).addOnFailureListener(exception -> {
			FragmentSetting.this.updateUI(false);
			Toast.makeText(mActivity, "Failed to sign in. Please try again!", Toast.LENGTH_LONG).show();
		});
	}

	private void updateUI(boolean isSignedIn)
	{
		if (isSignedIn)
		{
			rootView.findViewById(R.id.btnSignIn).setVisibility(View.GONE);
			rootView.findViewById(R.id.layoutUserManagement).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.layoutSignOut).setVisibility(View.VISIBLE);
		}
		else
		{
			rootView.findViewById(R.id.btnSignIn).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.layoutUserManagement).setVisibility(View.GONE);
			rootView.findViewById(R.id.layoutSignOut).setVisibility(View.GONE);
		}
	}

	/**
	 * Casts the host to Main, so attaching to any other Activity throws ClassCastException.
	 */
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		((Main) activity).onSectionAttached(6);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		rootView = inflater.inflate(R.layout.fragment_setting, container, false);
		// Falls back to AppHelper's current activity when the fragment has no host yet, so every
		// later dialog and pref read has a context.
		mActivity = getActivity() == null ? AppHelper.getInstance().getCurrentActivity() : getActivity();
		rootView.findViewById(R.id.btnSignIn).setOnClickListener(view -> FragmentSetting.this.signIn());
		rootView.findViewById(R.id.btnSignOut).setOnClickListener(view -> FragmentSetting.this.signOut());
		rootView.findViewById(R.id.btnDeleteAcc).setOnClickListener(view -> FragmentSetting.this.deleteAcc());
		txtFavorites  = rootView.findViewById(R.id.txtFavorites);
		txtFollow = rootView.findViewById(R.id.txtFollow);
		txtDownload   = rootView.findViewById(R.id.txtDownload);
		txtRecent   = rootView.findViewById(R.id.txtRecent);
		txtSyncDate  = rootView.findViewById(R.id.txtSyncDate);
		btnSync  = rootView.findViewById(R.id.btnSync);
		btnSync.setOnClickListener(view -> {
			YoYo.with(Techniques.Wave).duration(500).playOn(view);
			// The sync button always queues a full sync without asking: account data restored over
			// local data, then backed up.
			FragmentSetting.this.settingExecutor.execute(new SyncTask(mActivity, false, true));
		});
		SharedPreferences prefs = mActivity.getSharedPreferences("MangaDeutschInfo", Context.MODE_PRIVATE);
		// Starts from the last saved price, or "$9.99" on first run, and is replaced below when
		// billing details are already loaded.
		String removeAds = prefs.getString("removeads", "$9.99");
		// Storage volumes are looked up only once and kept in a static field.
		if (AppHelper.storageVolumes == null) {
			AppHelper.storageVolumes = AppUtils.getStorageVolumes(mActivity);
		}
		// When ads are still on and the SKU list is loaded, the "removeads" price is saved and
		// shown. For example, a SKU "removeads" priced "€2.99" makes row 16 show "€2.99", and that
		// value is still there when the SKU list is not loaded yet.
		if (!AdManager.adsRemoved && AppHelper.getInstance().skuDetailsList != null) {
			for (SkuDetails skuDetail : AppHelper.getInstance().skuDetailsList) {
				String productId = skuDetail.getSku();
				String price = skuDetail.getPrice();
				if (productId.equals("removeads")) {
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("removeads", price);
					editor.apply();
					removeAds = price;
				}
			}
		}
		listSetting = rootView.findViewById(R.id.listSetting);
		// The source name is upper-cased with two trailing spaces; an unset source gives just "
		// ".
		String source = mActivity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).getString("MANGA-SOURCE", "").toUpperCase() + "  ";
		// The list is cleared first because a retained fragment can create its view again, and
		// appending would shift the fixed indices.
		mItems.clear();
		mItems.add(new SettingItem(R.drawable.ic_discount_24dp, "Anime World – Best Anime App", ""));
		mItems.add(new SettingItem(R.drawable.ic_change_source_24dp, AppHelper.getStringRes(R.string.setting_resource), source));
		// An icon of 0 with empty text marks a spacer row.
		mItems.add(new SettingItem(0, "", ""));
		mItems.add(new SettingItem(R.drawable.ic_screen_rotation_24dp, AppHelper.getStringRes(R.string.setting_target), ""));
		mItems.add(new SettingItem(R.drawable.app_lang, AppHelper.getStringRes(R.string.setting_engine), ""));
		mItems.add(new SettingItem(R.drawable.ic_show_age_restricted_chapter_24dp, AppHelper.getStringRes(R.string.setting_openwith), ""));
		mItems.add(new SettingItem(R.drawable.ic_ad_disable_24dp, AppHelper.getStringRes(R.string.str_setting), ""));
		mItems.add(new SettingItem(R.drawable.ic_flash_24dp, AppHelper.getStringRes(R.string.setting_blocked), ""));
		mItems.add(new SettingItem(android.R.drawable.ic_menu_zoom, AppHelper.getStringRes(R.string.setting_language), ""));
		mItems.add(new SettingItem(R.drawable.ic_effect_transition_24dp, AppHelper.getStringRes(R.string.setting_adblocker), ""));
		mItems.add(new SettingItem(0, "", ""));
		// "...KB" is a placeholder until SettingLoader writes the measured cache size into this
		// row.
		mItems.add(new SettingItem(R.drawable.ic_cleaning_services_24dp, AppHelper.getStringRes(R.string.setting_cachedata), "...KB"));
		mItems.add(new SettingItem(R.drawable.ic_storage_24dp, AppHelper.getStringRes(R.string.setting_tools), ""));
		mItems.add(new SettingItem(R.drawable.ic_screen_lock_landscape_24dp, AppHelper.getStringRes(R.string.setting_storage), ""));
		// Shows the number of entries in the BLOCK list, e.g. "3" for three blocked items.
		mItems.add(new SettingItem(R.drawable.ic_block_24dp, AppHelper.getStringRes(R.string.settings_blocked_list), "" + AppHelper.getInstance().getPrefs(mActivity).getStringList("BLOCK").size()));
		mItems.add(new SettingItem(0, "", ""));
		if (AdManager.adsRemoved)
			mItems.add(new SettingItem(R.drawable.ic_no_ads_24dp, AppHelper.getStringRes(R.string.setting_adsremove), "✔"));
		else
			mItems.add(new SettingItem(R.drawable.ic_no_ads_24dp, AppHelper.getStringRes(R.string.setting_adsremove), removeAds));

		// The subscriptions row is added only when signed in. It comes after index 16, so the
		// fixed indices stay put and only later rows shift by one.
		if (!AppHelper.isBlank(prefs.getString("Email", ""))) {
			mItems.add(new SettingItem(R.drawable.ic_coffee_24dp, AppHelper.getStringRes(R.string.settings_subscriptions), ""));
		}

		mItems.add(new SettingItem(R.drawable.ic_star_purple_24dp, AppHelper.getStringRes(R.string.settings_manual_backup), ""));
		mItems.add(new SettingItem(R.drawable.ic_share_24dp, AppHelper.getStringRes(R.string.settings_delete_data), ""));
		mItems.add(new SettingItem(R.drawable.sync, AppHelper.getStringRes(R.string.setting_cleardata), ""));
		mItems.add(new SettingItem(0, "", ""));
		mItems.add(new SettingItem(R.drawable.ic_github_24dp, "Facebook", ""));
		mItems.add(new SettingItem(R.drawable.ic_help_24dp, AppHelper.getStringRes(R.string.setting_rate), ""));
		mItems.add(new SettingItem(R.drawable.ic_privacy_24dp, AppHelper.getStringRes(R.string.setting_share), ""));
		mItems.add(new SettingItem(R.drawable.ic_about, AppHelper.getStringRes(R.string.appinfo), "4.14.2"));
		mSettingAdapter = new SettingAdap(this, mActivity, R.layout.setting_item, mItems);
		listSetting.setAdapter(mSettingAdapter);
		listSetting.setLayoutManager(new LinearLayoutManager(getContext()));
		listSetting.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 1));
		listSetting.addItemDecoration(new VerticalSpaceItemDecorator(2));
		// The first load uses reload = false, so its results update this list in place instead of
		// replacing the fragment.
		settingExecutor.execute(new SettingLoader(mActivity, false));
		return rootView;
	}

	public void removeAds()
	{
		AppHelper.getInstance().connectBilling(mActivity);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Picks up a change of AdManager.adsRemoved made while the fragment was not resumed, and
		// only redraws when row 16 is not already "✔".
		if (AdManager.adsRemoved && !mItems.get(16).value.equalsIgnoreCase("✔")) {
			mItems.get(16).value = "✔";
			mSettingAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();
		SharedPreferences prefs = mActivity.getSharedPreferences("MangaDeutschInfo", Context.MODE_PRIVATE);
		// The stored email alone decides which account layout is shown when the fragment starts.
		if (prefs.getString("Email", "").isEmpty()) {
			FragmentSetting.this.updateUI(false);
		}
		else {
			((TextView) rootView.findViewById(R.id.txtEmail)).setText(prefs.getString("Email", ""));
			FragmentSetting.this.updateUI(true);
		}
	}

	public void refreshData()
	{
		settingExecutor.execute(new SettingLoader(mActivity, false));
	}

	/**
	 * Runs on the executor thread. prepareUi is posted to the UI thread first, the sizes are
	 * measured here, and applyResults is posted last, so the progress dialog created in prepareUi
	 * exists before applyResults dismisses it.
	 */
	private class SettingLoader implements Runnable
	{
		/**
		 * When true, the finished load replaces the whole fragment instead of refreshing the list.
		 */
		private boolean reload;
		private Activity activity;
		private ProgressDialog progressDialog;

		public SettingLoader(Activity activity, boolean isReload)
		{
			this.activity = activity;
			this.reload = isReload;
		}

		private void prepareUi()
		{
			FragmentSetting.this.isLoaded = false;
			SharedPreferences prefs = activity.getSharedPreferences("MangaDeutschInfo", Context.MODE_PRIVATE);
			// The account counters are filled in only when an email is stored; otherwise they keep
			// their previous text.
			if (!prefs.getString("Email", "").isEmpty()) {
				try
				{
					FragmentSetting.this.txtFavorites.setText(String.valueOf(AppHelper.getInstance().getPrefs(activity).getStringList("FAVORITES").size()));
					FragmentSetting.this.txtFollow.setText(String.valueOf(AppHelper.getInstance().getPrefs(activity).getStringList("FOLLOW").size()));
					FragmentSetting.this.txtDownload.setText(String.valueOf(AppHelper.getInstance().getPrefs(activity).getStringList("DOWNLOAD").size()));
					FragmentSetting.this.txtRecent.setText(String.valueOf(AppHelper.getInstance().getPrefs(activity).getStringList("RECENT").size()));
					FragmentSetting.this.txtSyncDate.setText("[" + AppHelper.getInstance().getSyncDate(activity) + "]");
					FragmentSetting.this.txtSyncDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10.0f);
				}
				catch (Throwable e)
				{
					e.printStackTrace();
				}
			}
			progressDialog = new ProgressDialog(activity);
			progressDialog.setIndeterminate(false);
			progressDialog.setMessage(AppHelper.getStringRes(R.string.mesg_loading));
			// Style 0 is the spinner style, since the measurement gives no progress.
			progressDialog.setProgressStyle(0);
			progressDialog.show();
		}

		private void applyResults(String[] sizes)
		{
			try
			{
				FragmentSetting.this.isLoaded = true;
				// An entry of sizes stays null if the measurement threw before reaching it, and
				// that null is what goes into the row.
				FragmentSetting.this.mItems.get(11).value = sizes[0];
				FragmentSetting.this.mItems.get(12).info = sizes[1];
				progressDialog.dismiss();

				// On reload a fresh FragmentSetting replaces this one in R.id.container. It
				// rebuilds every row and runs its own loader, so the values set above only matter
				// on the non-reload path.
				if (reload) {
					FragmentTransaction fragTrans = FragmentSetting.this.getActivity().getSupportFragmentManager().beginTransaction();
					fragTrans.replace(R.id.container, FragmentSetting.newInstance());
					fragTrans.commit();
					return;
				}
				FragmentSetting.this.mSettingAdapter.notifyDataSetChanged();
			}
			catch (Throwable e)
			{
				e.printStackTrace();
			}
		}

		@Override
		public void run()
		{
			activity.runOnUiThread(() -> prepareUi());
			// A two-element array so the lambda posted at the end can read results filled in by
			// the try block.
			String[] sizes = new String[2];
			try
			{
				// The cache figure is the size of the folder named after the app inside the chosen
				// storage path.
				String storagePath = AppHelper.getStorageInfoPart(activity, false);
				File resFile = new File(AppHelper.getInstance().buildPath(storagePath, AppHelper.getStringRes(R.string.app_name)));
				// A missing folder counts as 0 bytes. Commons IO rounds down to whole units, so
				// 1,572,864 bytes is shown as "1 MB".
				long cacheSize = resFile.exists() ? FileUtils.sizeOfDirectory(resFile) : 0;
				sizes[0] = FileUtils.byteCountToDisplaySize(cacheSize);
				String storageAvailable = AppHelper.getInstance().getStorageSpaceText(storagePath);
				// A null free-space text is shown as "Not Available!".
				sizes[1] = storageAvailable == null ? "Not Available!" : storageAvailable;
			}
			catch (Throwable e)
			{
				e.printStackTrace();
			}
			activity.runOnUiThread(() -> applyResults(sizes));
		}
	}

	/**
	 * With showMsg true, a confirmation wipes both content folders and all prefs. With false, a
	 * three-choice list clears the cache, the downloads or the favorites. Every choice ends by
	 * queuing a reloading SettingLoader, which replaces the fragment.
	 */
	public void cleanData(boolean showMsg)
	{
		if (showMsg)
		{
			final AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
			alertDialog.setMessage(AppHelper.getStringRes(R.string.setting_deletedata_msg));
			alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, AppHelper.getStringRes(R.string.str_ok),
					(dialog, which) ->
					{
						// This dialog cannot be cancelled, so it stays until the cleanup thread
						// dismisses it.
						final ProgressDialog loadingDialog = ProgressDialog.show(mActivity, null, AppHelper.getStringRes(R.string.tips_delete), false, false);
						new Thread(() ->
						{
							try
							{
								File resFile = new File(AppHelper.storageRootPath);
								if (resFile.exists())
									FileUtils.cleanDirectory(resFile);
								resFile = new File(AppHelper.currentDownloadPath);
								if (resFile.exists())
									FileUtils.cleanDirectory(resFile);
							}
							catch (Throwable e)
							{
								e.printStackTrace();
							}
							finally
							{
								// The prefs are cleared and the reload is queued in finally, so
								// they still run when a folder wipe throws.
								mActivity.runOnUiThread(() ->
								{
									AppHelper.getInstance().getPrefs(mActivity).clear();
									loadingDialog.dismiss();
									settingExecutor.execute(new SettingLoader(mActivity, true));
								});
							}
						}).start();
					}
			);
			alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, AppHelper.getStringRes(R.string.str_cancel),
					(dialog, which) -> dialog.dismiss()
			);
			alertDialog.show();
		}
		else
		{
			CharSequence[] items = new CharSequence[]{
					AppHelper.getStringRes(R.string.setting_delete_cache),
					AppHelper.getStringRes(R.string.setting_delete),
					AppHelper.getStringRes(R.string.setting_delete_fav),
			};
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);
			alertDialogBuilder.setTitle(AppHelper.getStringRes(R.string.setting_cleardata_title));
			// The index of the tapped item picks the switch case: 0 cache, 1 downloads, 2
			// favorites.
			alertDialogBuilder.setItems(items, (dialog, which) ->
			{
				// The loading dialog is shown before the choice is known, so every case has to
				// dismiss it.
				final ProgressDialog loadingDialog = ProgressDialog.show(mActivity, null, AppHelper.getStringRes(R.string.tips_delete), false, false);
				switch (which)
				{
					// Clears both folders and then every pref, the same work as the confirmation
					// path, and also calls setKeepMenu with true.
					case 0:
						new Thread(() ->
						{
							try {
								File resFile = new File(AppHelper.storageRootPath);
								if (resFile.exists())
									FileUtils.cleanDirectory(resFile);
								resFile = new File(AppHelper.currentDownloadPath);
								if (resFile.exists())
									FileUtils.cleanDirectory(resFile);
							} catch (Throwable e) {
								e.printStackTrace();
							} finally {
								mActivity.runOnUiThread(() ->
								{
									AppHelper.getInstance().getPrefs(mActivity).clear();
									AppHelper.getInstance().setKeepMenu(getContext(), true);
									loadingDialog.dismiss();
									settingExecutor.execute(new SettingLoader(mActivity, true));
								});
							}
						}).start();
						break;
					case 1:
						new Thread(() ->
						{
							try {
								// Each listed download has its task cancelled, and its stored
								// manga is reset: no longer downloading, every chapter's status
								// and count set to 0, image list emptied, storage set to "". Ids
								// with no stored manga are skipped.
								ArrayList<String> downloadList = AppHelper.getInstance().getPrefs(mActivity).getStringList("DOWNLOAD");
								for (String id : downloadList) {
									AppHelper.getInstance().cancelTask(id);
									MangaInfo mi = MangaJsonStore.loadManga(id);
									if (mi != null) {
										mi.isDownloading = false;
										for (MangaInfo.ChapterInfo cb : mi.chapterList) {
											cb.downloadStatus = 0;
											cb.downloadNumber = 0;
											cb.imageList.clear();
										}
										mi.storage = "";
										MangaJsonStore.saveManga(mi);
									}
								}
								File resFile = new File(AppHelper.storageRootPath);
								if (resFile.exists())
									FileUtils.cleanDirectory(resFile);
								resFile = new File(AppHelper.currentDownloadPath);
								if (resFile.exists())
									FileUtils.cleanDirectory(resFile);
							} catch (Throwable e) {
								e.printStackTrace();
							} finally {
								mActivity.runOnUiThread(() ->
								{
									// The DOWNLOAD list is emptied on the UI thread only after the
									// folders are wiped, and it still happens if the loop above
									// threw.
									AppHelper.getInstance().getPrefs(mActivity).putStringList("DOWNLOAD", new ArrayList<String>());
									AppHelper.getInstance().setKeepMenu(getContext(), true);
									loadingDialog.dismiss();
									settingExecutor.execute(new SettingLoader(mActivity, true));
								});
							}
						}).start();
						break;
					case 2:
						new Thread(() ->
						{
							// Only a pref is rewritten here, so all of the work is posted straight
							// to the UI thread.
							mActivity.runOnUiThread(() ->
							{
								AppHelper.getInstance().getPrefs(mActivity).putStringList("FAVORITES", new ArrayList<String>());
								AppHelper.getInstance().setKeepMenu(getContext(), true);
								loadingDialog.dismiss();
								settingExecutor.execute(new SettingLoader(mActivity, true));
							});
						}).start();
						break;
					// With only three items, the default case is reached only for an index outside
					// 0–2; it closes both dialogs.
					default:
						loadingDialog.dismiss();
						dialog.dismiss();
						break;
				}
			});
			alertDialogBuilder.setNegativeButton(AppHelper.getStringRes(R.string.str_close), (dialog, which) -> dialog.dismiss());
			alertDialogBuilder.show();
		}
	}

	/**
	 * Three modes, set in the constructor. Signing out: load account data, restore it, back it up,
	 * then clear the local account. Full sync: the same load, restore and backup, then reload.
	 * Replace (neither flag): load account data, wipe local folders and prefs, restore. It is also
	 * the ProgressListener that restoreBackup reports to.
	 */
	private class SyncTask implements Runnable, ProgressListener
	{
		/**
		 * When true, onSyncFinished clears the stored account and signs out instead of reloading.
		 */
		private boolean signingOut;
		/**
		 * Read only when signingOut is false: true restores and backs up without wiping, false
		 * wipes before restoring.
		 */
		private boolean fullSync;
		private ProgressDialog progressDialog;
		private Activity activity;

		public SyncTask(Activity activity, boolean isSignedOut, boolean isFullSync)
		{
			this.activity = activity;
			this.signingOut = isSignedOut;
			this.fullSync = isFullSync;
		}

		private void showProgressDialog()
		{
			// MangaUpdateService is stopped so it is not running while the sync rewrites stored
			// data. onSyncFinished restarts it on the non-sign-out path, showSyncError on a failure.
			if (AppHelper.getInstance().isServiceRunning(MangaUpdateService.class)) {
				Context context = AppHelper.getInstance().getCurrentActivity();
				context.stopService(new Intent(activity, MangaUpdateService.class));
			}
			// Style 1 is the horizontal bar with max 100. The dialog cannot be cancelled because
			// run moves it to 10, 40, 80 and 100, and restoreBackup adds its own values in
			// between.
			progressDialog = new ProgressDialog(activity);
			progressDialog.setIndeterminate(false);
			progressDialog.setMax(100);
			progressDialog.setCancelable(false);
			progressDialog.setMessage(AppHelper.getStringRes(R.string.tips_delete));
			progressDialog.setProgressStyle(1);
			progressDialog.show();
		}

		/**
		 * Every failure path ends here and restarts the update service that showProgressDialog
		 * stopped, since onSyncFinished is not reached after a failure.
		 */
		private void showSyncError()
		{
			progressDialog.dismiss();
			restartUpdateService();
			AlertDialog alert = new AlertDialog.Builder(activity).create();
			alert.setTitle("Sync Failed");
			alert.setMessage("Can't synchronize data. Please check your connection and try again!");
			alert.setButton(AlertDialog.BUTTON_NEGATIVE, "Close", SyncTask::dismissDialog);
			alert.show();
		}

		private void onSyncFinished()
		{
			progressDialog.dismiss();
			SharedPreferences prefs = activity.getSharedPreferences("MangaDeutschInfo", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			// The sign-out path repeats the local cleanup from deleteAcc: email and name removed,
			// removeads flag reset, row 16 back to the stored price, wipe confirmation offered,
			// signed-out layout shown.
			if (signingOut) {
				try {
					editor.remove("Email");
					editor.remove("EmailName");
					editor.apply();
					AppHelper.getInstance().getPrefsHelper().putBoolean("removeads", false);
					AdManager.adsRemoved = false;
					mItems.get(16).value = prefs.getString("removeads", "$9.99");
					FragmentSetting.this.cleanData(true);
					FragmentSetting.this.updateUI(false);
				} catch (Throwable e) {
					e.printStackTrace();
				} finally {
					// Revoke and sign-out are in finally, so they run even when the cleanup above
					// throws.
					try {
						progressDialog.dismiss();
						FragmentSetting.this.revokeAccess();
						AppHelper.getInstance().getGoogleSignInClient().signOut();
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
			}
			else {
				// The service is restarted only here, after a sync that did not sign out, and the
				// reloading loader that follows replaces this fragment.
				restartUpdateService();
				// load lại setting
				FragmentSetting.this.settingExecutor.execute(new SettingLoader(activity, true));
			}
			// Runs on both paths, after signing out as well as after queuing the reload.
			AppHelper.getInstance().setKeepMenu(activity, false);
		}

		/**
		 * The update service was stopped in showProgressDialog and is restarted here with the current
		 * favorites and follow lists, but only if nothing else started it meanwhile.
		 */
		private void restartUpdateService()
		{
			// The check means a service that was already started again is not started twice.
			if (!AppHelper.getInstance().isServiceRunning(MangaUpdateService.class)) {
				try {
					Intent service = new Intent(activity, MangaUpdateService.class);
					// The service gets the favorites and follow lists as they are after the sync,
					// not the ones from before it was stopped.
					service.putStringArrayListExtra("FAVORITES", AppHelper.getInstance().getPrefs(activity).getStringList("FAVORITES"));
					service.putStringArrayListExtra("FOLLOW", AppHelper.getInstance().getPrefs(activity).getStringList("FOLLOW"));
					activity.startService(service);
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}

		@Override
		public void run()
		{
			// This is only posted, so the work below can start before the dialog exists; every
			// later progress update is also posted, and so runs after it.
			activity.runOnUiThread(this::showProgressDialog);

			// Clear cached chapter images of stored manga entries
			try
			{
				ArrayList<String> lstDownload = AppHelper.getInstance().getPrefs(activity).getStringList("DOWNLOAD");
				// The scan of all prefs sits inside the loop over DOWNLOAD, so it runs only when
				// at least one download is listed.
				for (String downloadId : lstDownload)
				{
					// Stored entries with the "MANGA-" prefix hold the manga as JSON. A parse
					// failure is caught below and skips the rest of the cleanup.
					HashMap<String, ?> all = (HashMap<String, ?>) AppHelper.getInstance().getPrefs(activity).getAll();
					for (String key : all.keySet())
					{
						// A key such as "MANGA-42" is touched only when "42" is not in DOWNLOAD;
						// downloaded manga keep their image lists.
						if (key.startsWith("MANGA-") && !lstDownload.contains(key.replaceFirst("MANGA-", "")))
						{
							MangaInfo mi = MangaJsonStore.parseManga((String) all.get(key));
							for (int i = 0; i < mi.chapterList.size(); i++) {
								mi.chapterList.get(i).imageList.clear();
								MangaJsonStore.saveManga(mi);
							}
						}
					}
				}
			}
			catch (Throwable e)
			{
				e.printStackTrace();
			}

			// Tải backup data
			try
			{
				// The account key for every load and backup below is the stored email, read once
				// here.
				SharedPreferences prefs = activity.getSharedPreferences("MangaDeutschInfo", Context.MODE_PRIVATE);
				String account = prefs.getString("Email", "");
				if (signingOut)
				{
					// Sign-out restores the account data and backs it up before onSyncFinished
					// clears the local account; if the backup fails, the error dialog is shown and
					// the account stays signed in.
					HashMap<String, ?> data = AppHelper.loadAccountData("MangaDeutsch", account);
					MangaDeutschSource.getInstance().restoreBackup(data, this);
					activity.runOnUiThread(() -> progressDialog.setProgress(80));
					if(!AppHelper.backupAccountData("MangaDeutsch", account)) {
						activity.runOnUiThread(this::showSyncError);
						return;
					}
				}
				else
				{
					// Only the replace path wipes the content folders and all prefs, and only once
					// the account data is loaded. The stored sync date is blanked for that load,
					// as the wipe did, so the account is always read.
					HashMap<String, ?> accountData = null;
					if (!fullSync)
					{
						// The current sync date is saved so it can be put back if the load fails,
						// leaving local data and date as they were.
						String syncDate = AppHelper.getInstance().getSyncDate(activity);
						AppHelper.getInstance().setSyncDate(activity, "");
						accountData = AppHelper.loadAccountData("MangaDeutsch", account);
						// A null load stops before anything is wiped.
						if (accountData == null) {
							AppHelper.getInstance().setSyncDate(activity, syncDate);
							activity.runOnUiThread(this::showSyncError);
							return;
						}
						// The sync date is read again after the load, and that value is written
						// back once the prefs are cleared below.
						syncDate = AppHelper.getInstance().getSyncDate(activity);
						String inRes = AppHelper.storageRootPath;
						File resFile = new File(inRes);
						if (resFile.exists())
							FileUtils.cleanDirectory(resFile);
						resFile = new File(AppHelper.currentDownloadPath);
						if (resFile.exists())
							FileUtils.cleanDirectory(resFile);
						AppHelper.getInstance().getPrefs(activity).clear();
						AppHelper.getInstance().setSyncDate(activity, syncDate);
					}
					// The bar moves to 10 on both non-sign-out paths; the replace path has already
					// wiped the local data by this point.
					activity.runOnUiThread(() -> progressDialog.setProgress(10));
					// A full sync loads the account again, because the load above ran only for the
					// replace path.
					if (fullSync)
					{
						HashMap<String, ?> data = AppHelper.loadAccountData("MangaDeutsch", account);
						MangaDeutschSource.getInstance().restoreBackup(data, this);
						activity.runOnUiThread(() -> progressDialog.setProgress(80));
						if(!AppHelper.backupAccountData("MangaDeutsch", account)) {
							activity.runOnUiThread(this::showSyncError);
							return;
						}
					}
					else {
						// The replace path reuses the data loaded before the wipe and does not
						// back up afterwards.
						HashMap<String, ?> data = accountData;
						activity.runOnUiThread(() -> progressDialog.setProgress(40));
						MangaDeutschSource.getInstance().restoreBackup(data, this);
					}
				}
				// The bar reaches 100 only when every step above finished without throwing.
				activity.runOnUiThread(this::progressAt100);
			} catch (Throwable e) {
				e.printStackTrace();
				// Any exception, including a failed folder wipe after the load, shows the error
				// dialog and returns, so onSyncFinished is not called.
				activity.runOnUiThread(this::handleFailure);
				return;
			}
			activity.runOnUiThread(this::finishSync);
		}

		private void progressAt100() {
			progressDialog.setProgress(100);
		}

		private void handleFailure() {
			SyncTask.this.showSyncError();
		}

		private static void dismissDialog(DialogInterface dialog, int which) {
			dialog.dismiss();
		}

		/**
		 * restoreBackup is called from the executor thread with this task as listener, so each
		 * value is posted to the UI thread before it reaches the dialog.
		 */
		@Override
		public void onProgressUpdate(int current) {
			activity.runOnUiThread(() -> updateProgress(current));
		}

		private void updateProgress(int i) {
			progressDialog.setProgress(i);
		}

		private void finishSync() {
			SyncTask.this.onSyncFinished();
		}
	}
}
