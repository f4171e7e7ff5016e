/*
 * Builds the settings screen: a Google sign-in header with library counts and a last-sync date,
 * above a RecyclerView of SettingItem rows handed to SettingAdap. Sign-in, sign-out, account
 * deletion and the sync button all queue work on one shared single-thread executor. SyncTask moves
 * library data between local storage and the account store, and StatsLoader recomputes the counts
 * and folder size, then refreshes or recreates the fragment. Background steps post their view and
 * dialog changes back through runOnUiThread. Rows 11, 12 and 15 of mItems are rewritten by index
 * from several places, so the list order built in onCreateView must hold.
 */
package man.appworld.tr.activity;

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

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.SkuDetails;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.safedk.android.utils.Logger;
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
import man.appworld.module.MangaInfo;
import man.appworld.tr.adapter.SettingAdap;
import man.appworld.tr.service.MangaUpdateService;

import app.core.AdManager;
import app.core.MangaJsonStore;
import app.core.MangaSource;
import app.core.ProgressListener;
import app.core.SettingItem;
import app.core.SuccessCallback;

import org.apache.commons.io.FileUtils;

/**
 * View references and the item list are kept in fields so that the executor tasks, dialogs and
 * callbacks below can reach them after onCreateView returns.
 */
public class FragmentSetting extends Fragment {
	private static final String TAG = "FragmentSetting.SignIn";
	Activity mActivity;
	/**
	 * Set false when a StatsLoader starts and true once its folder-size results are applied.
	 */
	Boolean isLoaded=false;
	/**
	 * Built once in onCreateView. Entries 11 (cache size), 12 (storage info) and 15 (remove-ads
	 * state) are later rewritten in place.
	 */
	ArrayList<SettingItem> mItems=new ArrayList<>();
	SettingAdap mSettingAdapter;
	RecyclerView listSetting;
	private View rootView;
	/**
	 * Header counters, filled by StatsLoader only while an account email is stored.
	 */
	private TextView txtFavorites,txtFollow,txtDownload,txtRecent,txtSyncDate;
	private ImageButton btnSync;
	/**
	 * A single thread, shared by every instance, runs StatsLoader and SyncTask jobs one at a time
	 * in the order they are queued. A StatsLoader queued from onSyncDone therefore starts only
	 * after the current sync has returned.
	 */
	private static Executor settingExecutor = Executors.newSingleThreadExecutor();

	public FragmentSetting() {
	}
	public static FragmentSetting newInstance() {
		return new FragmentSetting();
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 is the one signIn passes when it starts the sign-in intent. Any failure
		// while handling the result is only printed.
		if (requestCode == 1) {
			try{ handleSignInResult(data);}catch(Throwable t){t.printStackTrace();}
		}
	}
	@Override
	public void onAttach(@NonNull Activity activity) {
		// The next line casts the host to Main, so attaching this fragment to any other activity
		// throws ClassCastException. It passes 6 as this section's number.
		super.onAttach(activity);
		((Main) activity).onSectionAttached(6);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.setting_fragment, container, false);
		// Falls back to the helper's current activity when the fragment has no host yet. Every
		// later preference read, dialog and task uses this reference.
		mActivity=getActivity()==null?AppHelper.getInstance().getCurrentActivity():getActivity();
		rootView.findViewById(R.id.main_sign_in_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				signIn();
			}
		});
		rootView.findViewById(R.id.sign_out_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				signOut();
			}
		});
		rootView.findViewById(R.id.btnDelete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				deleteAcc();
			}
		});
        txtFollow=rootView.findViewById(R.id.txtFollow);
        txtFavorites=rootView.findViewById(R.id.txtFavorites);
		txtDownload=rootView.findViewById(R.id.txtDownload);
		txtRecent=rootView.findViewById(R.id.txtRecent);
		txtSyncDate=rootView.findViewById(R.id.txtSyncDate);
		btnSync=rootView.findViewById(R.id.btnSync);
		btnSync.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				YoYo.with(Techniques.Wave).duration(500).playOn(v);
				// Queues an upload-mode sync (signOut false, upload true). It waits behind any
				// StatsLoader or sync already queued.
				settingExecutor.execute(new SyncTask(mActivity,false,true));
			}
		});
		String removeads="";
		SharedPreferences infoPreferences = mActivity.getSharedPreferences("MangaTurkishInfo",Context.MODE_PRIVATE);
		// The price text starts from the last cached value, or "$9.99" if none was cached, so the
		// row still shows a price when billing details are not loaded.
		removeads=infoPreferences.getString("removeads", "$9.99");
		// Storage volumes are looked up only once and kept in a static field.
		if(AppHelper.storageVolumes==null)
			AppHelper.storageVolumes= AppUtils.getStorageVolumes(mActivity);

		// When billing details are present and ads are not removed, the price of the "removeads"
		// product replaces the cached one and is saved for later openings.
		if(!AdManager.adsRemoved && AppHelper.getInstance().skuDetailsList!=null){
			for(SkuDetails sku : AppHelper.getInstance().skuDetailsList){
				String sku_detail =sku.getSku();
				String sku_price =sku.getPrice();
				if (sku_detail.equals("removeads")){
					SharedPreferences.Editor editor=infoPreferences.edit();
					editor.putString("removeads", sku_price);
					editor.apply();
					removeads=sku_price;
				}
			}
		}
		listSetting = rootView.findViewById(R.id.settings_list);
		// The selected source name is uppercased and padded with two spaces, e.g. "abc" becomes
		// "ABC  ".
		String sources = mActivity.getSharedPreferences("RootInfo",Context.MODE_PRIVATE).getString("MANGA-SOURCE","").toUpperCase()+"  ";
		// This order fixes the indexes used elsewhere: 11 is the cache-size row, 12 the storage
		// row and 15 the remove-ads row. The entries with icon 0 and empty strings count toward
		// these positions.
		mItems.add(new SettingItem(R.drawable.ic_smile_header,"Anime World – Best Anime App",""));
		mItems.add(new SettingItem(R.drawable.ic_action_logout,AppHelper.getStringRes(R.string.select_source),sources));
		mItems.add(new SettingItem(0,"",""));
		mItems.add(new SettingItem(R.drawable.ic_orientation,AppHelper.getStringRes(R.string.drawer_item_recent),""));
		mItems.add(new SettingItem(R.drawable.ic_action_screen,AppHelper.getStringRes(R.string.drawer_item_favorites),""));
		mItems.add(new SettingItem(R.drawable.ic_action_theme,AppHelper.getStringRes(R.string.settings_theme),""));
		mItems.add(new SettingItem(R.drawable.ic_adult,AppHelper.getStringRes(R.string.drawer_item_download_queue),""));
		mItems.add(new SettingItem(R.drawable.ic_notif,AppHelper.getStringRes(R.string.drawer_item_offline),""));
		mItems.add(new SettingItem(android.R.drawable.ic_menu_zoom,AppHelper.getStringRes(R.string.drawer_item_search),""));
		mItems.add(new SettingItem(R.drawable.ic_page_number,AppHelper.getStringRes(R.string.drawer_item_recommended),""));
		mItems.add(new SettingItem(0,"",""));
		// Shows "...KB" until StatsLoader replaces the value with the measured folder size.
		mItems.add(new SettingItem(R.drawable.ic_clean_cache,AppHelper.getStringRes(R.string.backup_clean),"...KB"));
		mItems.add(new SettingItem(R.drawable.ic_storage_write,AppHelper.getStringRes(R.string.settings_storage),""));
		// The value is the number of entries in the stored BLOCK list.
		mItems.add(new SettingItem(R.drawable.ic_blocked,AppHelper.getStringRes(R.string.block_list),""+AppHelper.getInstance().getPrefs(mActivity).getStringList("BLOCK").size()));
		mItems.add(new SettingItem(0,"",""));
		// This is index 15 in both branches. The conditional row after it does not move it.
		if(AdManager.adsRemoved)
			mItems.add(new SettingItem(R.drawable.ic_remove_ads,AppHelper.getStringRes(R.string.menu_removeads),"✔"));
		else
			mItems.add(new SettingItem(R.drawable.ic_remove_ads,AppHelper.getStringRes(R.string.menu_removeads),removeads));
		// Added only when an account email is stored, so the rows after it shift by one depending
		// on sign-in, while positions up to 15 stay fixed.
		if(!AppHelper.isBlank(infoPreferences.getString("Email","")))
			mItems.add(new SettingItem(R.drawable.ic_action_donate,AppHelper.getStringRes(R.string.daifuique),""));
		mItems.add(new SettingItem(R.drawable.ic_rate_review,AppHelper.getStringRes(R.string.madefuique),""));
		mItems.add(new SettingItem(R.drawable.ic_share,AppHelper.getStringRes(R.string.faq),""));
		mItems.add(new SettingItem(R.drawable.ic_menu_love,AppHelper.getStringRes(R.string.changelog),""));
		mItems.add(new SettingItem(0,"",""));
		mItems.add(new SettingItem(R.drawable.ic_action_facebook,"Facebook",""));
		mItems.add(new SettingItem(R.drawable.ic_action_contact,AppHelper.getStringRes(R.string.about),""));
		mItems.add(new SettingItem(R.drawable.ic_privacy_policy,AppHelper.getStringRes(R.string.invitefriends),""));
		mItems.add(new SettingItem(R.drawable.az,AppHelper.getStringRes(R.string.rate_us),"4.14.2"));
		mSettingAdapter = new SettingAdap(this,mActivity,R.layout.drawer_list_item,mItems);
		listSetting.setAdapter(mSettingAdapter);
		listSetting.setLayoutManager(new LinearLayoutManager(this.getContext()));
		listSetting.addItemDecoration(new ShadowVerticalSpaceItemDecorator(this.getContext(),DividerItemDecoration.VERTICAL));
		listSetting.addItemDecoration(new VerticalSpaceItemDecorator(2));
		// Counts and folder size are computed off the UI thread. With reload false, the adapter is
		// only notified and the fragment is not recreated.
		settingExecutor.execute(new StatsLoader(mActivity,false));
		return rootView;
	}
	// Instrumented wrapper: logs the call and skips a null intent.
	public static void safedkStartActivityForResult(Fragment fragment, Intent intent, int requestCode) {
		Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/Fragment;->startActivityForResult(Landroid/content/Intent;I)V");
		if (intent == null) {
			return;
		}
		fragment.startActivityForResult(intent, requestCode);
	}
	/**
	 * Starts the Google sign-in intent with request code 1, which onActivityResult matches.
	 */
	private void signIn(){
		safedkStartActivityForResult(this, AppHelper.getInstance().getGoogleSignInClient().getSignInIntent(), 1);
	}
	@Override
	public void onResume() {
		super.onResume();
		// Catches ads that were removed while the fragment was not resumed. Row 15 is updated only
		// if it does not already show the check mark.
		if(AdManager.adsRemoved && !mItems.get(15).value.equalsIgnoreCase("✔")){
			mItems.get(15).value="✔";
			mSettingAdapter.notifyDataSetChanged();
		}
	}
	@Override
	public void onStart() {
		super.onStart();
		SharedPreferences infoPreferences = mActivity.getSharedPreferences("MangaTurkishInfo",Context.MODE_PRIVATE);
		// A stored email counts as signed in: its value is shown as the status text and the
		// signed-in layout is made visible.
		if(infoPreferences.getString("Email","").isEmpty()){
			updateUI(false);
		} else{
			((TextView)rootView.findViewById(R.id.main_sign_in_status)).setText(infoPreferences.getString("Email",""));
			updateUI(true);}
	}
	/**
	 * Re-runs StatsLoader on the shared executor without recreating the fragment.
	 */
	public void refreshData() {settingExecutor.execute(new StatsLoader(mActivity,false));}
	public void removeAds(){
		AppHelper.getInstance().connectBilling(mActivity);
	}
	private void handleSignInResult(Intent result) {
		// On success, the account email and display name are stored in the preferences file that
		// onStart and StatsLoader check, so the app now counts as signed in. The VIP check runs
		// asynchronously and, if it succeeds, marks row 15 on the UI thread. The user is then
		// asked how to combine the data.
		GoogleSignIn.getSignedInAccountFromIntent(result)
				.addOnSuccessListener((task) -> {
					((TextView)rootView.findViewById(R.id.main_sign_in_status)).setText(task.getDisplayName());
					SharedPreferences infoPreferences = mActivity.getSharedPreferences("MangaTurkishInfo",Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = infoPreferences.edit();
					editor.putString("Email", task.getEmail());
					editor.putString("EmailName", task.getDisplayName());
					editor.apply();
					AppHelper.getInstance().checkVipStatusAsync(task.getEmail(), new SuccessCallback() {
						@Override
						public void onSuccess() {
							mActivity.runOnUiThread(() -> {
								mItems.get(15).value="✔";
								mSettingAdapter.notifyDataSetChanged();
							});
						}
					});
					msgDataInfo();
					updateUI(true);
					AppHelper.getInstance().getDriveService(task);
				})
				.addOnFailureListener((exception) -> {
					// On failure, the signed-out layout is shown with a toast and nothing is
					// stored.
					updateUI(false);
					Toast.makeText(mActivity, "Failed to sign in. Please try again!", Toast.LENGTH_LONG).show();
				});
	}
	private void msgDataInfo(){
		// The positive button runs a download sync (upload false), which wipes local folders and
		// preferences and imports the account data. The negative button runs an upload sync, which
		// imports the loaded account data and then backs up the result.
		AlertDialog dialog = new AlertDialog.Builder(mActivity).create();
		dialog.setMessage(AppHelper.getStringRes(R.string.str_sync_ask));
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, AppHelper.getStringRes(R.string.keepall), (dialogInterface, i) -> {
			dialogInterface.dismiss();
			AppHelper.getInstance().setKeepMenu(mActivity,false);
			settingExecutor.execute(new SyncTask(mActivity,false,false));
		});
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, AppHelper.getStringRes(R.string.nothanks), (dialogInterface, i) -> {
			dialogInterface.dismiss();
			AppHelper.getInstance().setKeepMenu(mActivity,false); settingExecutor.execute(new SyncTask(mActivity,false,true));
		});
		dialog.show();
	}

	private void signOut() {
		AlertDialog dialog = new AlertDialog.Builder(mActivity).create();
		dialog.setMessage(AppHelper.getStringRes(R.string.str_signout));
		// Signing out first runs a sign-out sync that backs up the data. The stored email is
		// cleared only in onSyncDone, after that backup succeeded.
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, AppHelper.getStringRes(R.string.str_yes), (dialogInterface, i) -> {
			dialogInterface.dismiss();
			settingExecutor.execute(new SyncTask(mActivity,true,false));
		});
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, AppHelper.getStringRes(R.string.str_no), (dialogInterface, i) -> {
				dialogInterface.dismiss();
			});
		dialog.show();
	}
	private void deleteAcc(){
		AlertDialog dialog = new AlertDialog.Builder(mActivity).create();
		dialog.setMessage(AppHelper.getStringRes(R.string.delete_acc));
		dialog.setButton(DialogInterface.BUTTON_POSITIVE,AppHelper.getStringRes(R.string.str_yes), (dialogInterface, i) -> {
			dialogInterface.dismiss();
			SharedPreferences infoPreferences = mActivity.getSharedPreferences("MangaTurkishInfo",Context.MODE_PRIVATE);
			// Deletion runs on the shared executor, so it waits for any queued sync or stats job
			// and keeps the call off the UI thread.
			settingExecutor.execute(() -> {
			boolean success= AppHelper.deleteAccountData("MangaTurkish",infoPreferences.getString("Email",""));
			mActivity.runOnUiThread(() -> {
			// On failure nothing local changes and the return skips the revoke and sign-out below,
			// so the user stays signed in.
			if(!success){
				AlertDialog dialog1 = new AlertDialog.Builder(mActivity).create();
				dialog1.setTitle("Action failed");
				dialog1.setMessage("Failed to delete account. Please check your connection and try again!");
				dialog1.setButton(DialogInterface.BUTTON_NEGATIVE,"Close",(d, w) -> {d.dismiss();});
				dialog1.show();
				return;
			}
			SharedPreferences.Editor editor=infoPreferences.edit();
			try {
				editor.remove("Email");
				editor.remove("EmailName");
				editor.apply();
				// Clears the remove-ads flag and restores row 15 to the cached price, e.g. "$9.99"
				// when none was cached.
				AppHelper.getInstance().getPrefsHelper().putBoolean("removeads",false); AdManager.adsRemoved=false; mItems.get(15).value=infoPreferences.getString("removeads", "$9.99");
				// cleanData(true) only shows a confirmation dialog. Folders and preferences are
				// wiped only if the user confirms.
				cleanData(true);
				updateUI(false);
			} catch (Throwable t) {
				t.printStackTrace();
			} finally{
				// Runs even if clearing local state throws, so revocation and sign-out still
				// happen once the remote deletion succeeded.
				try{ revokeAccess(); AppHelper.getInstance().getGoogleSignInClient().signOut(); }catch(Throwable t){t.printStackTrace();}
			}
			});
			});
		});
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE,AppHelper.getStringRes(R.string.str_no), (dialogInterface, i) -> {dialogInterface.dismiss();});
		dialog.show();
	}
	private void revokeAccess() {
		try {
			// The signed-out layout is restored when revocation completes, whether it succeeded or
			// failed.
			AppHelper.getInstance().getGoogleSignInClient().revokeAccess()
					.addOnCompleteListener((task) -> {
						updateUI(false);
					});
		}catch(Throwable t){t.printStackTrace();}
	}
	/**
	 * Switches the header between the sign-in button and the signed-in block (imgBack and
	 * layoutSignOut). rootView must already be inflated.
	 */
	private void updateUI(boolean isSigned) {
		if (isSigned){
			rootView.findViewById(R.id.main_sign_in_button).setVisibility(View.GONE);
			rootView.findViewById(R.id.imgBack).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.layoutSignOut).setVisibility(View.VISIBLE);
		} else {
			rootView.findViewById(R.id.main_sign_in_button).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.imgBack).setVisibility(View.GONE);
			rootView.findViewById(R.id.layoutSignOut).setVisibility(View.GONE);
		}
	}

	/**
	 * Runs on the settings executor. It posts the header counts and a spinner to the UI thread,
	 * measures the app folder on the executor thread, then posts the results. Both posts join the
	 * same main-thread queue in order, so loadingDialog is created before the second post
	 * dismisses it.
	 */
	private class StatsLoader implements Runnable{
		private Activity activity; private ProgressDialog loadingDialog;
		private boolean reload;
		public StatsLoader(Activity activity,boolean reload){ this.activity=activity;this.reload=reload; }
		@Override
		public void run() {
			activity.runOnUiThread(() -> {
				isLoaded=false;
					if(!activity.getSharedPreferences("MangaTurkishInfo",Context.MODE_PRIVATE).getString("Email","").isEmpty()){
						try {
							// Each counter is the size of its stored list. A throw leaves the
							// remaining counters unchanged.
							txtFavorites.setText(String.valueOf(AppHelper.getInstance().getPrefs(activity).getStringList("FAVORITES").size()));
							txtFollow.setText(String.valueOf(AppHelper.getInstance().getPrefs(activity).getStringList("FOLLOW").size()));
							txtDownload.setText(String.valueOf(AppHelper.getInstance().getPrefs(activity).getStringList("DOWNLOAD").size()));
							txtRecent.setText(String.valueOf(AppHelper.getInstance().getPrefs(activity).getStringList("RECENT").size()));
							txtSyncDate.setText("["+AppHelper.getInstance().getSyncDate(activity)+"]"); txtSyncDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
						}catch(Throwable t){t.printStackTrace();}
					}
				loadingDialog = new ProgressDialog(activity);
				loadingDialog.setIndeterminate(false);
				loadingDialog.setMessage(AppHelper.getStringRes(R.string.saving));
				loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				loadingDialog.show();
			});
			String[] settingInfo= new String[2];
			try {
				final String storage=AppHelper.getStorageInfoPart(activity,false);
				// The folder measured is the app-named directory under the chosen storage. A
				// missing folder counts as 0 bytes.
				File path=new File(AppHelper.getInstance().buildPath(storage,AppHelper.getStringRes(R.string.app_name)));
				long k=0L;
				if(path.exists())
					k=FileUtils.sizeOfDirectory(path);
				// Commons IO rounds down to whole units, e.g. 5,242,880 bytes shows as "5 MB" and
				// 1,500 bytes as "1 KB".
				settingInfo[0]=FileUtils.byteCountToDisplaySize(k);
				String storageUsage= AppHelper.getInstance().getStorageSpaceText(storage);
				settingInfo[1]= storageUsage==null?"Not Available!":storageUsage;
			}catch(Throwable t){ t.printStackTrace(); }
			activity.runOnUiThread(() -> {
				try {
					isLoaded=true;
					mItems.get(11).value=settingInfo[0];
					mItems.get(12).info=settingInfo[1];
					loadingDialog.dismiss();
					// With reload true, this fragment is replaced by a fresh instance, so
					// onCreateView rebuilds every row. If getActivity() is null here, the
					// exception is caught and printed.
					if(reload){
						FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
						ft.replace(R.id.container, FragmentSetting.newInstance());
						ft.commit();
					} else mSettingAdapter.notifyDataSetChanged();
				}catch(Throwable t){t.printStackTrace();}
			});
		}
	}
	/**
	 * The flags select one of three paths. Sign-out loads, imports, backs up, then signs out.
	 * Upload loads, imports and backs up. Download loads, wipes local data and imports. The task
	 * is its own ProgressListener, so the percentages from importBackup drive the dialog.
	 */
	private class SyncTask implements Runnable, ProgressListener {
		private Activity activity;
		private ProgressDialog progressDialog;
		private boolean upload;
		private boolean signOut;
		public SyncTask(Activity activity,boolean signOut,boolean upload){ this.activity=activity;this.signOut=signOut;this.upload=upload; }

		@Override
		public void run() {
			activity.runOnUiThread(() -> {
				showProgress();
			});
			try {
				// Before syncing, the image lists are cleared for every stored MANGA- entry whose
				// id is not in the DOWNLOAD list. This pass sits inside the loop over DOWNLOAD, so
				// with an empty download list nothing is cleared.
				ArrayList<String> bookIDs=AppHelper.getInstance().getPrefs(activity).getStringList("DOWNLOAD");
				for(String bookID:bookIDs) {
					HashMap<String, ?> libs = (HashMap<String, ?>) AppHelper.getInstance().getPrefs(activity).getAll();
					for (String key : libs.keySet()) {
						if (key.startsWith("MANGA-")) {
							if(!bookIDs.contains(key.replaceFirst("MANGA-",""))) {
								MangaInfo book = MangaJsonStore.parseManga((String) libs.get(key));
								// saveManga is inside the chapter loop, so a book with no chapters
								// is not saved.
								for(int i=0;i<book.chapterList.size();i++) {
									book.chapterList.get(i).imageList.clear();
									MangaJsonStore.saveManga(book);
								}
							}
						}
					}
				}
			}catch(Throwable t){t.printStackTrace();}
			// A failure in the cleanup above is only printed, and the sync below still runs.
			try {
				SharedPreferences infoPreferences = activity.getSharedPreferences("MangaTurkishInfo", Context.MODE_PRIVATE);
				String email=infoPreferences.getString("Email","");
				if(signOut) {
					// Sign-out path: progress goes to 80 after the import. A failed backup shows
					// the failure dialog and returns before onSyncDone, so the account stays
					// signed in.
					HashMap<String, ?> data=AppHelper.loadAccountData("MangaTurkish",email);
					MangaSource.getInstance().importBackup(data, this);
					activity.runOnUiThread(() -> {
						setSavingProgress();
					});
					boolean uploaded= AppHelper.backupAccountData("MangaTurkish", email);
					if(!uploaded){
						activity.runOnUiThread(() -> {
							onSignOutFailed();
						});
						return;
					}
				}
				else {
					// Local folders and all preferences are removed before the import, once the
					// account data is loaded, so on this path only the loaded data remains
					// afterwards. The stored sync date is blanked for that load, as the wipe did, so
					// the account is always read.
					HashMap<String, ?> accountData=null;
					if(!upload){
						// The previous date is kept so it can be restored if loading returns null
						// and the download fails.
						String syncDate=AppHelper.getInstance().getSyncDate(activity);
						AppHelper.getInstance().setSyncDate(activity,"");
						accountData=AppHelper.loadAccountData("MangaTurkish",email);
						if(accountData==null){
							AppHelper.getInstance().setSyncDate(activity,syncDate);
							activity.runOnUiThread(() -> {
								onDownloadFailed();
							});
							return;
						}
						// Whatever sync date is stored after the load is captured here, because
						// the preference clear below would erase it, and it is written back right
						// after.
						syncDate=AppHelper.getInstance().getSyncDate(activity);
						File path=new File(AppHelper.storageRootPath);
						if(path.exists())
							FileUtils.cleanDirectory(path);
						path= new File(AppHelper.currentDownloadPath);
						if(path.exists())
							FileUtils.cleanDirectory(path);
						AppHelper.getInstance().getPrefs(activity).clear();
						AppHelper.getInstance().setSyncDate(activity,syncDate);
					}
					// Both the upload and download paths continue from 10 percent.
					activity.runOnUiThread(()-> {
						startProgress();
					});
					if (upload) {
						// Upload path: the same steps as sign-out, with progress at 80 after the
						// import. A failed backup ends the task through onUploadFailed.
						HashMap<String, ?> data=AppHelper.loadAccountData("MangaTurkish",email);
						MangaSource.getInstance().importBackup(data, this);
						activity.runOnUiThread(()-> {
							onUploadProgress();
						});
						boolean uploaded= AppHelper.backupAccountData("MangaTurkish", email);
						if(!uploaded){
							activity.runOnUiThread(() -> {
								onUploadFailed();
							});
							return;
						}
					}
					else {
						// The download path reuses the data loaded above instead of loading again.
						// The bar shows 40 before importBackup starts reporting.
						HashMap<String,?> data=accountData;
						activity.runOnUiThread(() -> {
							onDownloadProgress();
						});
						MangaSource.getInstance().importBackup(data, this);
					}
				}
				activity.runOnUiThread(() -> {
					setComplete();
				});
			}catch(Throwable t){
				// Any throw on these paths shows the failure dialog, which also restarts the
				// update service, and skips onSyncDone.
				t.printStackTrace(); activity.runOnUiThread(() -> {
					showError();
				});
				return;
			}
			activity.runOnUiThread(() -> {
				onSyncDone();
			});
		}

		/**
		 * Called by importBackup. Each percent is posted to the UI thread and written to the
		 * dialog as is, against the maximum of 100.
		 */
		@Override
		public void onProgressUpdate(int percent) {
			activity.runOnUiThread(() -> {
				setProgressValue(percent);
			});
		}
		private void showProgress(){
			// The update service is stopped while syncing. onSyncDone restarts it on the
			// non-sign-out path, showFailure on a failure.
			if(AppHelper.getInstance().isServiceRunning(MangaUpdateService.class)){
				AppHelper.getInstance().getCurrentActivity().stopService(new Intent(activity, MangaUpdateService.class));
			}
			progressDialog = new ProgressDialog(activity);
			progressDialog.setIndeterminate(false);
			progressDialog.setMax(100);
			// Not cancelable, so the dialog stays until showFailure or onSyncDone dismisses it.
			progressDialog.setCancelable(false);
			progressDialog.setMessage(AppHelper.getStringRes(R.string.please_wait));
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.show();
		}
		private void startProgress(){
			// Fixed milestones: 10 at the start, 40 before a download import, 80 after an upload
			// or sign-out import, 100 at completion. The percentages from importBackup can
			// overwrite them in between.
			progressDialog.setProgress(10);
		}
		private void onUploadProgress(){
			progressDialog.setProgress(80);
		}
		private void onDownloadProgress(){
			progressDialog.setProgress(40);
		}
		private void setProgressValue(int percent){
			progressDialog.setProgress(percent);
		}
		private void setSavingProgress(){
			progressDialog.setProgress(80);
		}
		private void setComplete(){
			progressDialog.setProgress(100);
		}
		/**
		 * All four failure callbacks lead to the same dismissal, service restart and dialog.
		 */
		private void onUploadFailed(){
			showFailure();
		}
		private void onDownloadFailed(){
			showFailure();
		}
		private void onSignOutFailed(){
			showFailure();
		}
		private void showError(){
			showFailure();
		}
		private void showFailure(){
			progressDialog.dismiss();
			restartUpdateService();
			AlertDialog dialog = new AlertDialog.Builder(activity).create();
			dialog.setTitle("Sync Failed");
			dialog.setMessage("Can't synchronize data. Please check your connection and try again!");
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE,"Close",(dialogInterface, i) -> dialogInterface.dismiss());
			dialog.show();
		}
		/**
		 * Runs on the UI thread after setComplete. Sign-out clears the stored email and name,
		 * resets remove-ads and row 15, asks through cleanData(true) whether to wipe local data,
		 * then revokes access and signs out. Otherwise the update service is restarted and a
		 * StatsLoader with reload true recreates the fragment.
		 */
		private void onSyncDone(){
			progressDialog.dismiss();
			SharedPreferences infoPreferences = activity.getSharedPreferences("MangaTurkishInfo",Context.MODE_PRIVATE);
			SharedPreferences.Editor editor=infoPreferences.edit();
			if(signOut) {
				try {
					editor.remove("Email");
					editor.remove("EmailName");
					editor.apply();
					AppHelper.getInstance().getPrefsHelper().putBoolean("removeads",false); AdManager.adsRemoved=false; mItems.get(15).value=infoPreferences.getString("removeads", "$9.99");
					cleanData(true);
					updateUI(false);
				} catch (Throwable t) {
					t.printStackTrace();
				} finally {
					try {
						progressDialog.dismiss();
						revokeAccess();
						AppHelper.getInstance().getGoogleSignInClient().signOut();
					}catch(Throwable t){t.printStackTrace();}
				}
			}
			else {
				restartUpdateService();
				settingExecutor.execute(new StatsLoader(activity,true));
			}
			// Both paths set the keep-menu flag to false.
			AppHelper.getInstance().setKeepMenu(activity,false);
		}

		/**
		 * The update service was stopped in showProgress and is restarted here with the current
		 * favorites and follow lists, but only if nothing else started it meanwhile.
		 */
		private void restartUpdateService() {
			if(!AppHelper.getInstance().isServiceRunning(MangaUpdateService.class)){
				try {
					Intent intent = new Intent(activity, MangaUpdateService.class);
					intent.putStringArrayListExtra("FAVORITES",AppHelper.getInstance().getPrefs(activity).getStringList("FAVORITES"));
					intent.putStringArrayListExtra("FOLLOW",AppHelper.getInstance().getPrefs(activity).getStringList("FOLLOW"));
					activity.startService(intent);
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}
	}
	/**
	 * sign true: after confirmation, both storage folders are emptied on a new thread and all
	 * preferences are cleared on the UI thread. sign false offers three narrower choices. Each
	 * confirmed path ends by queuing a StatsLoader with reload true, which recreates the fragment.
	 */
	public void cleanData(boolean sign) {
			if(sign) {
				AlertDialog dialog = new AlertDialog.Builder(mActivity).create();
				dialog.setMessage(AppHelper.getStringRes(R.string.str_really_delall));
				dialog.setButton(DialogInterface.BUTTON_POSITIVE,AppHelper.getStringRes(R.string.str_yes), (dialog1, whichButton) -> {
					final ProgressDialog pd = ProgressDialog.show(mActivity, null, AppHelper.getStringRes(R.string.please_wait), false);
					new Thread(() -> {
						try {
							File path=new File(AppHelper.storageRootPath);
							if(path.exists())
								FileUtils.cleanDirectory(path);
                        	File d=new File(AppHelper.currentDownloadPath);
                        	if(d.exists())
								FileUtils.cleanDirectory(d);
						} catch (Throwable t) {
							t.printStackTrace();
						} finally {
							mActivity.runOnUiThread(() ->{
								// Runs in finally, so preferences are cleared even when emptying
								// the folders fails.
								AppHelper.getInstance().getPrefs(mActivity).clear();
								pd.dismiss();
								settingExecutor.execute(new StatsLoader(mActivity,true));
							});
						}
					}).start();
				});
				dialog.setButton(DialogInterface.BUTTON_NEGATIVE,AppHelper.getStringRes(R.string.str_no), (dialog1, whichButton) -> dialog1.dismiss());
				dialog.show();
			} else {
				// The choice index maps to the switch below: 0 is local data, 1 the download list,
				// 2 the favorites list.
				CharSequence[] cleanChoice ={AppHelper.getStringRes(R.string.str_clean_local),AppHelper.getStringRes(R.string.str_clean_download_list),AppHelper.getStringRes(R.string.str_clean_favorites_list)};
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(mActivity);
				alertDialog.setTitle(AppHelper.getStringRes(R.string.delete_what));
				alertDialog.setItems(cleanChoice, (dialog, which) -> {
						// The wait dialog is shown before the switch, so every branch, including
						// default, has to dismiss it.
						final ProgressDialog pd = ProgressDialog.show(mActivity, null, AppHelper.getStringRes(R.string.please_wait), false);
					switch (which){
						case 0:
							new Thread(() -> {
								try {
										File path=new File(AppHelper.storageRootPath);
										if(path.exists())
											FileUtils.cleanDirectory(path);
										File d=new File(AppHelper.currentDownloadPath);
										if(d.exists())
											FileUtils.cleanDirectory(d);
								} catch (Throwable t) {
									t.printStackTrace();
								} finally {
									mActivity.runOnUiThread(() ->{
										AppHelper.getInstance().getPrefs(mActivity).clear();
										// Unlike cleanData(true), these choices set the keep-menu
										// flag to true.
										AppHelper.getInstance().setKeepMenu(getContext(),true);
										pd.dismiss();
										settingExecutor.execute(new StatsLoader(mActivity,true));
									});
								}
							}).start();
							break;
						case 1:
							new Thread(() -> {
								try {
                                    // Each downloaded book has its task cancelled, its chapters
                                    // reset to zero status, zero count and no images, and its
                                    // storage blanked before the folders are emptied. The DOWNLOAD
                                    // list itself is emptied afterwards on the UI thread.
                                    for(String bookID:AppHelper.getInstance().getPrefs(mActivity).getStringList("DOWNLOAD")) {
										AppHelper.getInstance().cancelTask(bookID);
										MangaInfo book=MangaJsonStore.loadManga(bookID);
										// Books with no stored record are skipped.
										if(book!=null) {
											book.isDownloading = false;
											for(MangaInfo.ChapterInfo ci:book.chapterList) {
												ci.downloadStatus = 0;
												ci.downloadNumber = 0;
												ci.imageList.clear();
											}
											book.storage="";
											MangaJsonStore.saveManga(book);
										}
									}
									File path=new File(AppHelper.storageRootPath);
									if(path.exists())
										FileUtils.cleanDirectory(path);
                                    File d=new File(AppHelper.currentDownloadPath);
                                    if(d.exists())
										FileUtils.cleanDirectory(d);
								} catch (Throwable t) {
									t.printStackTrace();
								} finally {
									mActivity.runOnUiThread(() ->{
										AppHelper.getInstance().getPrefs(mActivity).putStringList("DOWNLOAD",new ArrayList<String>());
										AppHelper.getInstance().setKeepMenu(getContext(),true);
										pd.dismiss();
										settingExecutor.execute(new StatsLoader(mActivity,true));
									});
								}
							}).start();
							break;
						case 2:
							new Thread(() -> {
								// Only the favorites list is emptied and no files are touched. The
								// thread just posts this work to the UI thread.
								mActivity.runOnUiThread(() ->{
									AppHelper.getInstance().getPrefs(mActivity).putStringList("FAVORITES",new ArrayList<String>());
									AppHelper.getInstance().setKeepMenu(getContext(),true);
									pd.dismiss();
									settingExecutor.execute(new StatsLoader(mActivity,true));
								});
							}).start();
							break;
						// Reached only if the list reports an index outside 0 to 2.
						default:
							pd.dismiss();
							dialog.dismiss(); break;
					}
				});
				alertDialog.setNegativeButton(AppHelper.getStringRes(R.string.cancel), (dialog, whichButton) -> dialog.dismiss());
				alertDialog.show();
			}
	}
}
