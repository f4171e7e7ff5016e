/*
 * Builds the settings screen, shows counts and storage sizes for the signed-in account, and drives
 * Google sign-in, sign-out, account deletion and the sync of local preferences with the account
 * copy. Sync and info loading run as SyncTask and LoadInfoTask on one static single-thread
 * executor, so they never overlap and run in the order they were queued; each posts its dialog and
 * list changes back with runOnUiThread. Sign-in goes signIn, then onActivityResult with request
 * code 1, then handleSignInResult, which asks through msgDataInfo whether to restore or keep local
 * data and queues a SyncTask. A finished non-sign-out sync queues a reloading LoadInfoTask that
 * replaces this fragment with a fresh instance. The list entries in mItems are shared state
 * addressed by fixed position: 11 holds the data size, 12 the free-space text and 16 the
 * remove-ads offer.
 */
package man.appworld.pl.activity;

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
import man.appworld.pl.adapter.SettingAdap;
import man.appworld.pl.service.MangaUpdateService;

import app.core.AdManager;
import app.core.MangaJsonStore;
import app.core.MangaPolishSource;
import app.core.ProgressListener;
import app.core.SettingItem;
import app.core.SuccessCallback;

import org.apache.commons.io.FileUtils;

/**
 * UI component for setting.
 */
public class FragmentSetting extends Fragment {
	private static final String TAG = "FragmentSetting.SignIn";
	RecyclerView listSetting;
	Activity mActivity;
	SettingAdap mSettingAdapter;

	/**
	 * Set to false when loading starts and to true once the sizes have been written into the list.
	 */
	Boolean isLoaded = false;

	/**
	 * Positions are fixed by the order in onCreateView, and other methods address entries 11, 12
	 * and 16 by index, so an entry inserted before position 16 moves them all.
	 */
	ArrayList<SettingItem> mItems = new ArrayList<SettingItem>();
	private View rootView;
	private TextView txtFavorites, txtFollow, txtDownload, txtRecent, txtSyncDate;
	private ImageButton btnSync;

	/**
	 * Static, so every instance of this fragment shares one queue; a task queued from inside a
	 * running task, such as the LoadInfoTask from finishSync, starts only after the current one
	 * returns.
	 */
	private static Executor settingExecutor = Executors.newSingleThreadExecutor();

	/**
	 * After confirmation, the server-side deletion runs on the executor and its result is handled
	 * on the UI thread. On success the local account keys and the remove-ads grant are dropped,
	 * and the Google session is revoked and signed out in a finally block, so that step runs even
	 * if the clean-up threw.
	 */
	private void deleteAcc() {
		AlertDialog dialog = new AlertDialog.Builder(mActivity).create();
		dialog.setMessage(AppHelper.getStringRes(R.string.delete_backup_confirm));
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, AppHelper.getStringRes(R.string.ok), (dialog1, which) -> {
			dialog1.dismiss();

			// Call API to delete account info
			SharedPreferences sharedPref = mActivity.getSharedPreferences("MangaPolishInfo",
					Context.MODE_PRIVATE);
			settingExecutor.execute(() -> {
			// With no stored account the email argument is the empty string.
			Boolean deleteAllAccData = AppHelper.deleteAccountData("MangaPolish", sharedPref.getString("Email", ""));
			mActivity.runOnUiThread(() -> {
			if (!deleteAllAccData) {
				AlertDialog errorDialog = new AlertDialog.Builder(mActivity).create();
				errorDialog.setTitle("Action failed");
				errorDialog.setMessage("Failed to delete account. Please check your connection and try again!");
				errorDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Close", (errorInterface, i1) -> errorInterface.dismiss());
				errorDialog.show();
			} else {
				// Clean local account data on app.
				SharedPreferences.Editor editor = sharedPref.edit();
				try {
					editor.remove("Email");
					editor.remove("EmailName");
					editor.apply();

					// Revoke the Remove ADs feature
					AppHelper.getInstance().getPrefsHelper().putBoolean("removeads", false);
					AdManager.adsRemoved = false;

					// Remove Removed ADs indicator from this offer
					mItems.get(16).value = sharedPref.getString("removeads", "$9.99");

					// Clean All Data on this Device and Storage
					cleanData(true);
					// Reload UI into default
					updateUI(false);

				} catch (Throwable ex) {
					ex.printStackTrace();
				} finally {
					try {
						revokeAccess();
						AppHelper.getInstance().getGoogleSignInClient().signOut();
					} catch (Throwable t) {
						t.printStackTrace();
					}

				}
			}
			});
			});
		});
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, AppHelper.getStringRes(R.string.no),
				(dialog1, which) -> dialog1.dismiss());
		dialog.show();
	}

	/**
	 * On success the email and display name are stored under "MangaPolishInfo", a VIP check is
	 * started whose success marks entry 16, and the restore-or-keep dialog is shown. On failure
	 * the signed-out layout comes back with a toast.
	 */
	private void handleSignInResult(Intent result) {
		GoogleSignIn.getSignedInAccountFromIntent(result)
				.addOnSuccessListener(googleAccount -> {
					new StringBuilder().append("Signed in as ").append(googleAccount.getEmail());

					((TextView) rootView.findViewById(R.id.txtEmail)).setText(googleAccount.getDisplayName());

					// save user email to preferences
					SharedPreferences sharedPref = mActivity.getSharedPreferences("MangaPolishInfo",
							Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = sharedPref.edit();
					editor.putString("Email", googleAccount.getEmail());
					editor.putString("EmailName", googleAccount.getDisplayName());
					editor.apply();

					AppHelper.getInstance().checkVipStatusAsync(googleAccount.getEmail(), new SuccessCallback() {
						@Override
						public void onSuccess() {
							// The list and adapter are touched only after the callback is posted
							// to the UI thread.
							mActivity.runOnUiThread(() -> {
								mItems.get(16).value = "✔";
								mSettingAdapter.notifyDataSetChanged();
							});
						}
					});
					msgDataInfo();
					updateUI(true);

					AppHelper.getInstance().getDriveService(googleAccount);
				})
				.addOnFailureListener(exception -> {
					updateUI(false);

					Toast.makeText(mActivity, "Failed to sign in. Please try again!", Toast.LENGTH_LONG).show();
				});
	}

	public static FragmentSetting newInstance() {
		return new FragmentSetting();
	}

	/**
	 * Restore runs SyncTask with resetLocal false, which wipes local files and preferences and
	 * imports the account copy. Keep local runs it with resetLocal true, which keeps local data,
	 * imports the account copy through importPreferences and then backs the result up.
	 */
	private void msgDataInfo() {
		AlertDialog dialog = new AlertDialog.Builder(mActivity).create();
		dialog.setMessage(AppHelper.getStringRes(R.string.sync_has_backup));
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, AppHelper.getStringRes(R.string.sync_restore),
				(dialog1, which) -> {
					dialog1.dismiss();
					AppHelper.getInstance().setKeepMenu(mActivity, false);
					settingExecutor.execute(new SyncTask(mActivity, false, false));
				});
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, AppHelper.getStringRes(R.string.sync_keep_local), (dialog1, which) -> {
			dialog1.dismiss();
			AppHelper.getInstance().setKeepMenu(mActivity, false);
			settingExecutor.execute(new SyncTask(mActivity, false, true));
		});
		dialog.show();
	}

	/**
	 * When the revoke task completes, the signed-out layout is restored; exceptions thrown while
	 * starting the call are only logged.
	 */
	private void revokeAccess() {
		try {
			AppHelper.getInstance().getGoogleSignInClient().revokeAccess().addOnCompleteListener(task1 -> updateUI(false));
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	private void signIn() {
		// Request code 1 is the value onActivityResult routes to handleSignInResult.
		startActivityForResult(AppHelper.getInstance().getGoogleSignInClient().getSignInIntent(), 1);
	}

	/**
	 * Confirmed sign-out runs SyncTask with deleteAccount true: account data is imported and
	 * backed up first, and only then does finishSync drop the local account and data.
	 */
	private void signOut() {
		AlertDialog dialog = new AlertDialog.Builder(mActivity).create();
		dialog.setMessage(AppHelper.getStringRes(R.string.sign_out_confirm));
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, AppHelper.getStringRes(R.string.ok), (dialog1, which) -> {
			dialog1.dismiss();
			settingExecutor.execute(new SyncTask(mActivity, true, false));
		});
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, AppHelper.getStringRes(R.string.no),
				(dialog1, which) -> dialog1.dismiss());
		dialog.show();
	}

	/**
	 * Synchronizes local data with the user's account.
	 *
	 */
	private class SyncTask implements Runnable, ProgressListener {

		/**
		 * deleteAccount selects the sign-out path; resetLocal matters only when deleteAccount is
		 * false and keeps local data instead of replacing it.
		 */
		private boolean deleteAccount, resetLocal;

		private Activity activity;
		/**
		 * Created on the UI thread by the first post in run; later posts from the executor thread
		 * queue behind it on the main looper, so they find it already set.
		 */
		private ProgressDialog progressDialog;

		public SyncTask(Activity act, boolean del, boolean reset){
			activity = act;
			deleteAccount = del;
			resetLocal = reset;
		}

		/**
		 * The update service is stopped before any data changes. finishSync starts it again on the
		 * non-sign-out paths, showSyncError on a failure.
		 */
		private void showProgressDialog() {
			if (AppHelper.getInstance().isServiceRunning(MangaUpdateService.class)) {
				AppHelper.getInstance().getCurrentActivity().stopService(new Intent(activity, MangaUpdateService.class));
			}
			progressDialog = new ProgressDialog(activity);
			progressDialog.setIndeterminate(false);
			// The fixed steps set later are 10, 40, 80 and 100.
			progressDialog.setMax(100);
			// Not cancelable, so only the code closes it: each exit of run ends in showSyncError
			// or finishSync, and both dismiss it.
			progressDialog.setCancelable(false);
			progressDialog.setMessage(AppHelper.getStringRes(R.string.please_wait));
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.show();
		}

		/**
		 * The four failure hooks all end here; the update service is restarted because
		 * showProgressDialog stopped it.
		 */
		private void showSyncError() {
			progressDialog.dismiss();
			restartUpdateService();
			AlertDialog dialog = new AlertDialog.Builder(activity).create();
			dialog.setTitle("Sync Failed");
			dialog.setMessage("Can't synchronize data. Please check your connection and try again!");
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Close", (dialogInterface, which) -> dialogInterface.dismiss());
			dialog.show();
		}

		/**
		 * On the sign-out path the account keys and remove-ads grant are dropped, local data
		 * cleaning is offered, and the Google session is revoked; the update service is not
		 * restarted there. Otherwise the service restarts and a reloading LoadInfoTask is queued.
		 */
		private void finishSync() {
			progressDialog.dismiss();

			// Remove email in the preferences.
			SharedPreferences sharedPref = activity.getSharedPreferences("MangaPolishInfo",
					Context.MODE_PRIVATE);

			SharedPreferences.Editor editor = sharedPref.edit();
			if (deleteAccount) {
				try {
					editor.remove("Email");
					editor.remove("EmailName");
					editor.apply();

					// Revoke the Remove ADs feature
					AppHelper.getInstance().getPrefsHelper().putBoolean("removeads", false);
					AdManager.adsRemoved = false;

					// Remove Removed ADs indicator from this offer
					mItems.get(16).value = sharedPref.getString("removeads", "$9.99");

					// Clean All Data on this Device and Storage
					cleanData(true);
					// Reload UI into default
					updateUI(false);
				} catch (Throwable ex) {
					ex.printStackTrace();
				} finally {
					try {
						progressDialog.dismiss();
						revokeAccess();
						AppHelper.getInstance().getGoogleSignInClient().signOut();
					} catch (Throwable t) {
						t.printStackTrace();
					}

				}
			}
			else {
				// Start service manga updating
				restartUpdateService();

				// With reload true, showSizes replaces this fragment with a new instance, so the
				// list is rebuilt from the imported preferences.
				settingExecutor.execute(new LoadInfoTask(activity, true));
			}

			AppHelper.getInstance().setKeepMenu(activity, false);
		}

		/**
		 * The update service was stopped in showProgressDialog and is restarted here with the current
		 * favorites and follow lists, but only if nothing else started it meanwhile.
		 */
		private void restartUpdateService() {
			if (!AppHelper.getInstance().isServiceRunning(MangaUpdateService.class)) {
				try {
					Intent intent = new Intent(activity, MangaUpdateService.class);
					// The lists are read at restart time, so after an import they hold the
					// imported values.
					intent.putStringArrayListExtra("FAVORITES", AppHelper.getInstance().getPrefs(activity).getStringList("FAVORITES"));
					intent.putStringArrayListExtra("FOLLOW", AppHelper.getInstance().getPrefs(activity).getStringList("FOLLOW"));

					activity.startService(intent);
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}

		@Override
		public void run() {
			// Posted first so the dialog exists before any later progress post; run carries on at
			// once without waiting for it to appear.
			activity.runOnUiThread(this::showProgressDialog);

			// A failure while trimming stored image lists is only logged and the sync continues. A
			// value under a "MANGA-" key that is not a stored manga throws here and ends the
			// trimming.
			try {
				ArrayList<String> lsDownloads = AppHelper.getInstance().getPrefs(activity).getStringList("DOWNLOAD");
				// The whole key scan repeats once per DOWNLOAD entry; with an empty DOWNLOAD list
				// the body never runs and nothing is trimmed.
				for (String download: lsDownloads) {
					HashMap<String, ?> prefsMap = (HashMap<String, ?>) AppHelper.getInstance().getPrefs(activity).getAll();
					for (String mangaStrKey : prefsMap.keySet()) {
						if (mangaStrKey.startsWith("MANGA-")) {

							// Clear stored pictures when the entry is not in the downloads list
							if (!lsDownloads.contains(mangaStrKey.replaceFirst("MANGA-", ""))){
								MangaInfo mangaDelete = MangaJsonStore.parseManga((String) prefsMap.get(mangaStrKey));
								for (int j = 0; j < mangaDelete.chapterList.size(); j++) {
									mangaDelete.chapterList.get(j).imageList.clear();

									MangaJsonStore.saveManga(mangaDelete);
								}
							}
						}
					}
				}
			}
			catch (Throwable t) {
				t.printStackTrace();
			}

			try {
				SharedPreferences sharedPref = activity.getSharedPreferences("MangaPolishInfo",
						Context.MODE_PRIVATE);
				String email = sharedPref.getString("Email", "");

				// Sign-out path: the account copy is imported with this task as the progress
				// listener, then the local data is backed up; if the backup fails, the error
				// dialog is shown and the local account stays in place.
				if (deleteAccount) {
					MangaPolishSource.getInstance().importPreferences(AppHelper.loadAccountData("MangaPolish", email), this);

					activity.runOnUiThread(this::setProgressTo80AfterLoad);

					//Backup customized data now
					if (!AppHelper.backupAccountData("MangaPolish", email)) {
						activity.runOnUiThread(this::onSignOutFailed);
						return;
					}
				}
				else{
					// The account copy is loaded first, and the wipe happens only once it is loaded.
					// The stored sync date is blanked for that load, as the wipe did, so the account
					// is always read.
					HashMap accountMap = null;
					if (!resetLocal) {
						// Kept so that a failed load can put the date back and leave local data
						// untouched.
						String syncDate = AppHelper.getInstance().getSyncDate(activity);
						AppHelper.getInstance().setSyncDate(activity, "");
						accountMap = AppHelper.loadAccountData("MangaPolish", email);
						if (accountMap == null) {
							AppHelper.getInstance().setSyncDate(activity, syncDate);
							activity.runOnUiThread(this::onMissingData);
							return;
						}
						// The date as it stands after the load is written back once the local
						// preferences are cleared.
						syncDate = AppHelper.getInstance().getSyncDate(activity);
						// Clean All downloaded comics (pictures)
						File directory = new File(AppHelper.storageRootPath);
						// cleanDirectory removes the contents of the folder but keeps the folder
						// itself.
						if (directory.exists())
							FileUtils.cleanDirectory(directory);
						File currDirectory = new File(AppHelper.currentDownloadPath);
						if (currDirectory.exists())
							FileUtils.cleanDirectory(currDirectory);
						// Remove all local Data
						AppHelper.getInstance().getPrefs(activity).clear();
						AppHelper.getInstance().setSyncDate(activity, syncDate);
					}

					// Progress runs 10 after the wipe, 40 before the import, the import's own
					// updates through onProgressUpdate, and 100 at the end.
					activity.runOnUiThread(this::setProgressTo10);

					if (resetLocal) {

						MangaPolishSource.getInstance().importPreferences(AppHelper.loadAccountData("MangaPolish", email), this);

						activity.runOnUiThread(this::setProgressTo80AfterSignIn);

						//Backup local data after reset here
						if (!AppHelper.backupAccountData("MangaPolish", email)) {
							activity.runOnUiThread(this::onSyncFailed);
							return;
						}
					}
					// Import the account data only
					else {
						HashMap outMap = accountMap;
						if (outMap == null) {
							activity.runOnUiThread(this::onMissingData);
							return;
						}

						activity.runOnUiThread(this::setProgressTo40);

						MangaPolishSource.getInstance().importPreferences(outMap, this);
					}

				}
				// Any throwable in this block, including one from the import or wipe, ends in
				// onRunFailed instead of onSyncSuccess.
				activity.runOnUiThread(this::completeProgress);
			} catch (Throwable t) {
				t.printStackTrace();
				activity.runOnUiThread(this::onRunFailed);
				return;
			}

			activity.runOnUiThread(this::onSyncSuccess);
		}

		private void setProgressValue(int progress) {
			progressDialog.setProgress(progress);
		}

		private void setProgressTo40() {
			progressDialog.setProgress(40);
		}

		private void setProgressTo10() {
			progressDialog.setProgress(10);
		}

		private void setProgressTo80AfterLoad() {
			progressDialog.setProgress(80);
		}

		private void setProgressTo80AfterSignIn() {
			progressDialog.setProgress(80);
		}

		private void completeProgress() {
			progressDialog.setProgress(100);
		}

		private void onSignOutFailed() {
			showSyncError();
		}

		private void onSyncFailed() {
			showSyncError();
		}

		private void onMissingData() {
			showSyncError();
		}

		private void onRunFailed() {
			showSyncError();
		}

		private void onSyncSuccess() {
			finishSync();
		}

		@Override
		public void onProgressUpdate(int newProgress) {
			activity.runOnUiThread(() -> setProgressValue(newProgress));
		}
	}

	/**
	 * Measures the app folder on the chosen storage and the free-space text off the UI thread,
	 * then writes them into entries 11 and 12 and either refreshes the adapter or replaces the
	 * fragment.
	 */
	private class LoadInfoTask implements Runnable {

		private boolean reloadUi;
		private Activity activity;
		private ProgressDialog loadingDialog;

		public LoadInfoTask(Activity act, boolean reload){
			activity = act;
			reloadUi = reload;
		}

		private void showLoading(){
			isLoaded = false;
			SharedPreferences sharedPref = activity.getSharedPreferences("MangaPolishInfo",
					Context.MODE_PRIVATE);

			// The counts are refreshed only when an account email is stored; otherwise the views
			// keep whatever they already show.
			if (!sharedPref.getString("Email", "").isEmpty()) {
				// Show the counts of the user's saved lists
				try {
					txtFavorites.setText(String.valueOf(AppHelper.getInstance().getPrefs(activity).getStringList("FAVORITES").size()));
					txtFollow.setText(String.valueOf(AppHelper.getInstance().getPrefs(activity).getStringList("FOLLOW").size()));
					txtDownload.setText(String.valueOf(AppHelper.getInstance().getPrefs(activity).getStringList("DOWNLOAD").size()));
					txtRecent.setText(String.valueOf(AppHelper.getInstance().getPrefs(activity).getStringList("RECENT").size()));
					// Shown in brackets, for example "[" + date + "]", at 10sp.
					txtSyncDate.setText("[" + AppHelper.getInstance().getSyncDate(activity) + "]");
					txtSyncDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f);
				}
				catch (Throwable t) {
					t.printStackTrace();
				}
			}

			loadingDialog = new ProgressDialog(activity);
			loadingDialog.setIndeterminate(false);
			loadingDialog.setMessage(AppHelper.getStringRes(R.string.loading_progress));
			loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			loadingDialog.show();
		}

		/**
		 * An entry that run did not reach before a throw is still null here and is written into
		 * the list as null.
		 */
		private void showSizes(String[] outStr){
			try {
				isLoaded = true;
				mItems.get(11).value = outStr[0];
				mItems.get(12).info = outStr[1];	//Available storage
				loadingDialog.dismiss();
				if (reloadUi) {
					// The new instance runs onCreateView again, which queues a LoadInfoTask with
					// reload false, so reloading does not repeat.
					FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
					transaction.replace(R.id.container, FragmentSetting.newInstance());
					// Commit the transaction
					transaction.commit();
				}
				else
					mSettingAdapter.notifyDataSetChanged();
			}
			catch (Throwable t){
				t.printStackTrace();
			}
		}

		@Override
		public void run() {
			activity.runOnUiThread(this::showLoading);

			String[] outStr = new String[2];
			try {
				String storagePath = AppHelper.getStorageInfoPart(activity, false);
				String sysPath = AppHelper.getInstance().buildPath(storagePath, AppHelper.getStringRes(R.string.app_name));
				File dir = new File(sysPath);
				// A missing folder counts as 0 bytes; byteCountToDisplaySize rounds down, so 1536
				// bytes shows as "1 KB" and 0 as "0 bytes".
				long size = dir.exists()?FileUtils.sizeOfDirectory(dir):0;
				String outValue = FileUtils.byteCountToDisplaySize(size);
				outStr[0] = outValue;

				String output = AppHelper.getInstance().getStorageSpaceText(storagePath);	//Available storage
				// A null result from getStorageSpaceText is shown as "Not Available!".
				outStr[1] = output==null?"Not Available!":output;
			}
			catch (Throwable t){
				t.printStackTrace();
			}

			activity.runOnUiThread(() -> showSizes(outStr));
		}
	}

	/**
	 * true hides the sign-in button and shows the user management and sign-out layouts; false does
	 * the reverse.
	 */
	private void updateUI(boolean signIn) {
		if (signIn) {
			rootView.findViewById(R.id.btnSignIn).setVisibility(View.GONE);
			rootView.findViewById(R.id.layoutUserManagement).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.layoutSignOut).setVisibility(View.VISIBLE);
		} else {
			rootView.findViewById(R.id.btnSignIn).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.layoutUserManagement).setVisibility(View.GONE);
			rootView.findViewById(R.id.layoutSignOut).setVisibility(View.GONE);
		}
	}

	/**
	 * With true, after confirmation, the download folders are emptied on a new thread, then all
	 * local preferences are cleared and the screen reloads. With false, a choice list is offered:
	 * item 0 wipes the folders and all preferences, item 1 resets every downloaded manga and
	 * empties DOWNLOAD, and item 2 empties only FAVORITES.
	 */
	public void cleanData(boolean bCleanAll) {
		if (bCleanAll) {
			AlertDialog confirmDialog = new AlertDialog.Builder(mActivity).create();
			confirmDialog.setMessage(AppHelper.getStringRes(R.string.sync_confirm));
			confirmDialog.setButton(DialogInterface.BUTTON_POSITIVE, AppHelper.getStringRes(R.string.ok),
					(dialog12, which) -> {
						ProgressDialog progressCleaning2 = ProgressDialog.show(mActivity, null,
								AppHelper.getStringRes(R.string.please_wait), false, false);

						//clean data
						Thread runThread = new Thread(() -> {
							try {
								// Clean All downloaded comics (pictures)
								File directory = new File(AppHelper.storageRootPath);
								if (directory.exists())
									FileUtils.cleanDirectory(directory);
								File currDirectory = new File(AppHelper.currentDownloadPath);
								if (currDirectory.exists())
									FileUtils.cleanDirectory(currDirectory);
							} catch (Throwable t) {
								t.printStackTrace();
							} finally {
								// In finally, so preferences are cleared and the screen reloads
								// even when deleting files threw.
								mActivity.runOnUiThread(() -> {
									// Remove all local Data
									AppHelper.getInstance().getPrefs(mActivity).clear();

									progressCleaning2.dismiss();

									settingExecutor.execute(new LoadInfoTask(mActivity, true));
								});
							}
						});
						runThread.start();
					});
			confirmDialog.setButton(DialogInterface.BUTTON_NEGATIVE, AppHelper.getStringRes(R.string.no),
					(dialog13, which) -> dialog13.dismiss());
			confirmDialog.show();
		} else {
			final CharSequence[] items = {
					AppHelper.getStringRes(R.string.clean_data_cache), AppHelper.getStringRes(R.string.clean_data_downloads),
					AppHelper.getStringRes(R.string.clean_data_all)
			};
			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
			builder.setTitle(AppHelper.getStringRes(R.string.clean_data_title));
			builder.setItems(items, (dialog, item) -> {
				ProgressDialog progressCleaning = ProgressDialog.show(mActivity, null,
						AppHelper.getStringRes(R.string.please_wait), false, false);

				switch (item) {
					case 0: {
						Thread thread3 = new Thread(() -> {
							try {
								// Clean All downloaded comics (pictures)
								File directory = new File(AppHelper.storageRootPath);
								if (directory.exists())
									FileUtils.cleanDirectory(directory);
								File currDirectory = new File(AppHelper.currentDownloadPath);
								if (currDirectory.exists())
									FileUtils.cleanDirectory(currDirectory);
							} catch (Throwable t) {
								t.printStackTrace();
							} finally {
								mActivity.runOnUiThread(() -> {
									// Remove all local Data
									AppHelper.getInstance().getPrefs(mActivity).clear();

									AppHelper.getInstance().setKeepMenu(getContext(), true);

									progressCleaning.dismiss();

									settingExecutor.execute(new LoadInfoTask(mActivity, true));
								});
							}
						});
						thread3.start();
						break;
					}
					case 1: {
						Thread thread2 = new Thread(() -> {
							try {
								// Reset the download state of every downloaded manga
								for (String mangaKey : AppHelper.getInstance().getPrefs(mActivity).getStringList("DOWNLOAD")) {
									// Any task for the key is cancelled before its saved download
									// state is reset.
									AppHelper.getInstance().cancelTask(mangaKey);
									MangaInfo manga = MangaJsonStore.loadManga(mangaKey);
									if (manga != null) {
										manga.isDownloading = false;
										for (MangaInfo.ChapterInfo chapter : manga.chapterList) {
											chapter.downloadNumber = 0;
											chapter.downloadStatus = 0;
											chapter.imageList.clear();
										}
										// Together with the cleared counters, statuses and image
										// lists, this leaves the manga as if never downloaded.
										manga.storage = "";
										MangaJsonStore.saveManga(manga);
									}
								}
								// Clean All downloaded comics (pictures)
								File directory = new File(AppHelper.storageRootPath);
								if (directory.exists())
									FileUtils.cleanDirectory(directory);
								File currDirectory = new File(AppHelper.currentDownloadPath);
								if (currDirectory.exists())
									FileUtils.cleanDirectory(currDirectory);
							} catch (Throwable t) {
								t.printStackTrace();
							} finally {
								mActivity.runOnUiThread(() -> {
									// Empty the downloads list
									AppHelper.getInstance().getPrefs(mActivity).putStringList("DOWNLOAD", new ArrayList<>());

									AppHelper.getInstance().setKeepMenu(getContext(), true);

									progressCleaning.dismiss();

									settingExecutor.execute(new LoadInfoTask(mActivity, true));
								});
							}
						});

						thread2.start();
						break;
					}
					case 2:
						// The new thread only posts back, so all of this case runs on the UI
						// thread.
						Thread thread1 = new Thread(() -> mActivity.runOnUiThread(() -> {
							// Empty the favorites list
							AppHelper.getInstance().getPrefs(mActivity).putStringList("FAVORITES", new ArrayList<>());

							AppHelper.getInstance().setKeepMenu(getContext(), true);

							progressCleaning.dismiss();

							settingExecutor.execute(new LoadInfoTask(mActivity, true));

						}));
						thread1.start();

						break;
					default:
						progressCleaning.dismiss();
						dialog.dismiss();
				}
			});
			builder.setNegativeButton(AppHelper.getStringRes(R.string.cancel), (dialog1, which) -> dialog1.dismiss());
			builder.show();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflates the layout, wires the account buttons, caches storage volumes on first use,
		// picks the remove-ads label, builds the fixed list and queues the first size load.
		rootView = inflater.inflate(R.layout.fragment_setting, container, false);

		// Falls back to the helper's current activity when the fragment is not attached to one.
		if (getActivity() == null)
			mActivity = AppHelper.getInstance().getCurrentActivity();
		else
			mActivity = getActivity();

		rootView.findViewById(R.id.btnSignIn).setOnClickListener(view -> signIn());
		rootView.findViewById(R.id.btnSignOut).setOnClickListener(view -> signOut());
		rootView.findViewById(R.id.btnDeleteAcc).setOnClickListener(view -> deleteAcc());

		txtFavorites = rootView.findViewById(R.id.txtFavorites);
		txtFollow = rootView.findViewById(R.id.txtFollow);
		txtDownload = rootView.findViewById(R.id.txtDownload);
		txtRecent = rootView.findViewById(R.id.txtRecent);
		txtSyncDate = rootView.findViewById(R.id.txtSyncDate);

		btnSync = rootView.findViewById(R.id.btnSync);
		btnSync.setOnClickListener(view -> {
			YoYo.with(Techniques.Wave)
					.duration(500)
					.playOn(view);

			// The sync button runs the keep-local sync, the same path as the keep-local choice in
			// msgDataInfo.
			settingExecutor.execute(new SyncTask(mActivity, false, true));
		});

		SharedPreferences sharedPref = mActivity.getSharedPreferences("MangaPolishInfo",
				Context.MODE_PRIVATE);
		// Cached price from an earlier billing lookup, or "$9.99" if none was stored.
		String removeADValue = sharedPref.getString("removeads", "$9.99");

		if (AppHelper.storageVolumes == null) {
			// Get the available external storage volumes
			AppHelper.storageVolumes = AppUtils.getStorageVolumes(mActivity);
		}

		// While ads are not removed, the "removeads" price from the billing details replaces the
		// cached one and is stored for later screens.
		if (!AdManager.adsRemoved) {
			if (AppHelper.getInstance().skuDetailsList != null) {
				for (SkuDetails skuDetails: AppHelper.getInstance().skuDetailsList) {
					String skuId = skuDetails.getSku();
					String price = skuDetails.getPrice();
					if (skuId.equals("removeads")) {
						SharedPreferences.Editor editor = sharedPref.edit();
						editor.putString("removeads", price);
						editor.apply();

						removeADValue = price;
					}
				}
			}
		}

		listSetting = rootView.findViewById(R.id.listSetting);
		// For example, a stored source "abc" is shown as "ABC  "; no stored source gives just the
		// two spaces.
		String src = mActivity.getSharedPreferences("RootInfo",
				Context.MODE_PRIVATE).getString("MANGA-SOURCE", "").toUpperCase() + "  ";
		mItems.clear();
		mItems.add(new SettingItem(R.drawable.ic_smile_header, "Anime World – Best Anime App", ""));
		mItems.add(new SettingItem(R.drawable.ic_action_logout, AppHelper.getStringRes(R.string.settings_manga_source), src));
		mItems.add(new SettingItem(0, "", ""));
		mItems.add(new SettingItem(R.drawable.ic_orientation, AppHelper.getStringRes(R.string.settings_orientation), ""));
		mItems.add(new SettingItem(R.drawable.ic_action_screen, AppHelper.getStringRes(R.string.settings_default_screen), ""));
		mItems.add(new SettingItem(R.drawable.ic_action_theme, AppHelper.getStringRes(R.string.settings_theme), ""));
		mItems.add(new SettingItem(R.drawable.ic_adult, AppHelper.getStringRes(R.string.settings_adult), ""));
		mItems.add(new SettingItem(R.drawable.ic_notif, AppHelper.getStringRes(R.string.settings_notifications), ""));
		mItems.add(new SettingItem(android.R.drawable.ic_menu_zoom, AppHelper.getStringRes(R.string.settings_zoom), ""));
		mItems.add(new SettingItem(R.drawable.ic_page_number, AppHelper.getStringRes(R.string.settings_page_number), ""));
		mItems.add(new SettingItem(0, "", ""));
		mItems.add(new SettingItem(R.drawable.ic_clean_cache, AppHelper.getStringRes(R.string.settings_clean_data), "...KB"));
		mItems.add(new SettingItem(R.drawable.ic_storage_write, AppHelper.getStringRes(R.string.settings_storage), ""));
		mItems.add(new SettingItem(R.drawable.ic_auto_delete, AppHelper.getStringRes(R.string.settings_auto_delete), ""));
		mItems.add(new SettingItem(R.drawable.ic_blocked, AppHelper.getStringRes(R.string.settings_block_list), AppHelper.getInstance().getPrefs(mActivity).getStringList("BLOCK").size() + ""));
		mItems.add(new SettingItem(0, "", ""));
		if (AdManager.adsRemoved) {
			mItems.add(new SettingItem(R.drawable.ic_remove_ads, AppHelper.getStringRes(R.string.settings_remove_ads), "✔"));
		} else {
			mItems.add(new SettingItem(R.drawable.ic_remove_ads, AppHelper.getStringRes(R.string.settings_remove_ads), removeADValue));
		}
		// Added after entry 16 only when an account email is stored, so it shifts the later
		// entries but not the indexed ones.
		if (!AppHelper.isBlank(sharedPref.getString("Email", ""))) {
			mItems.add(new SettingItem(R.drawable.ic_action_donate, AppHelper.getStringRes(R.string.settings_donate), ""));
		}
		mItems.add(new SettingItem(R.drawable.ic_rate_review, AppHelper.getStringRes(R.string.settings_rate), ""));
		mItems.add(new SettingItem(R.drawable.ic_share, AppHelper.getStringRes(R.string.settings_share), ""));
		mItems.add(new SettingItem(R.drawable.ic_menu_love, AppHelper.getStringRes(R.string.settings_more_apps), ""));
		mItems.add(new SettingItem(0, "", ""));
		mItems.add(new SettingItem(R.drawable.ic_action_facebook, "Facebook", ""));
		mItems.add(new SettingItem(R.drawable.ic_action_contact, AppHelper.getStringRes(R.string.settings_send_feedback), ""));
		mItems.add(new SettingItem(R.drawable.ic_privacy_policy, AppHelper.getStringRes(R.string.settings_privacy), ""));
		mItems.add(new SettingItem(R.drawable.ic_about, AppHelper.getStringRes(R.string.settings_version), "4.14.2"));

		mSettingAdapter = new SettingAdap(this, mActivity,
				R.layout.setting_item, mItems);
		listSetting.setAdapter(mSettingAdapter);
		listSetting.setLayoutManager(new LinearLayoutManager(getContext()));
		listSetting.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 1));
		listSetting.addItemDecoration(new VerticalSpaceItemDecorator(2));

		// The first load uses reload false, so sizes go into this list in place.
		settingExecutor.execute(new LoadInfoTask(mActivity, false));

		return rootView;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		((Main) activity).onSectionAttached(6);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 1:
				// Errors from handling the sign-in result are only logged.
				try {
					handleSignInResult(data);
				} catch (Throwable t) {
					t.printStackTrace();
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Refreshes counts and sizes in place without replacing the fragment.
	 */
	public void refreshData() {
		settingExecutor.execute(new LoadInfoTask(mActivity, false));
	}

	public void removeAds() {
		AppHelper.getInstance().connectBilling(mActivity);
	}

	@Override
	public void onStart() {
		super.onStart();
		SharedPreferences sharedPref = mActivity.getSharedPreferences("MangaPolishInfo",
				Context.MODE_PRIVATE);
		// The layout follows whether an email is stored; when signed in, the stored email is
		// shown.
		if (sharedPref.getString("Email", "").isEmpty()) {
			updateUI(false);
		} else {
			((TextView) rootView.findViewById(R.id.txtEmail)).setText(sharedPref.getString("Email", ""));
			updateUI(true);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Marks entry 16 when ads were removed while the screen was away, and refreshes the
		// adapter only if the mark was not already there.
		if (AdManager.adsRemoved) {
			if (!mItems.get(16).value.equalsIgnoreCase("✔")) {
				mItems.get(16).value = "✔";
				mSettingAdapter.notifyDataSetChanged();
			}
		}
	}
}
