/*
 * Builds the settings screen: a list of setting rows, Google account controls (sign-in, sign-out,
 * account deletion, server sync) and local data-clearing actions. Background work runs on one
 * static single-thread executor shared by all instances, so a settings load and a sync never
 * overlap. Each task posts its dialogs and results back with runOnUiThread. LoadSettingsTask
 * measures the app folder and free space into rows 11 and 12 of mItems. SyncTask moves favorites
 * between the account store and local data, then either clears the account (sign-out) or reloads
 * the screen. Rows are reached by fixed index, so the add order in onCreateView must stay as it
 * is.
 */
package man.appworld.zh.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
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
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.SkuDetails;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.tasks.Task;
import com.safedk.android.utils.Logger;
import man.appworld.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import app.core.AdManager;
import app.core.MangaChineseSource;
import app.core.MangaJsonStore;
import app.core.ProgressListener;
import app.core.SettingItem;
import app.core.SuccessCallback;
import man.appworld.ShadowVerticalSpaceItemDecorator;
import man.appworld.VerticalSpaceItemDecorator;
import man.appworld.AppHelper;
import man.appworld.AppUtils;
import man.appworld.module.MangaInfo;
import man.appworld.zh.adapter.SettingAdap;
import man.appworld.zh.service.MangaUpdateService;

import org.apache.commons.io.FileUtils;

public class FragmentSetting extends Fragment {

	private final static String TAG = "FragmentSetting.SignIn";

	Activity mActivity;
	/**
	 * Set to false when a load starts and to true when its sizes arrive; only LoadSettingsTask
	 * writes it in this class.
	 */
	Boolean isLoaded = false;
	private View rootView;

	SettingAdap mSettingAdapter;
	RecyclerView listSetting;
	/**
	 * Backing list of the adapter. onCreateView clears and refills it, and other methods write
	 * rows 11 (space used), 12 (storage info) and 16 (remove-ads price or check mark) by position.
	 */
	ArrayList<SettingItem> mItems = new ArrayList<>();
	private TextView txtDownload, txtFavorites, txtFollow, txtRecent, txtSyncDate;
	private ImageButton btnSync;
	/**
	 * Static, so every FragmentSetting instance, including the fresh one a reload creates, queues
	 * onto this same thread; tasks run one after another in submission order.
	 */
	private static Executor settingExecutor = Executors.newSingleThreadExecutor();

	/**
	 * Computes storage figures off the UI thread, between a spinner shown first and dismissed at
	 * the end. With reloadFragment true it swaps in a new fragment instead of refreshing the list,
	 * which rebuilds every row from preferences.
	 */
	private class LoadSettingsTask implements Runnable {
		private Activity activity;
		private ProgressDialog loadingDialog;
		private boolean reloadFragment;

		public LoadSettingsTask(Activity activity, boolean reloadFragment) {
			this.activity = activity;
			this.reloadFragment = reloadFragment;
		}

		@Override
		public void run() {
			// Posted rather than called inline because run executes on the executor thread, while
			// showLoading touches views and creates a dialog.
			activity.runOnUiThread(() -> showLoading());
			// Both slots stay null if measuring throws; onSizesLoaded is still posted, so the
			// spinner is always dismissed.
			final String[] sizes = new String[2];
			try {
				String current_root_directory = AppHelper.getStorageInfoPart(activity, false);
				String appPath = AppHelper.getInstance().buildPath(current_root_directory, AppHelper.getStringRes(R.string.app_name));
				File appDir = new File(appPath);
				// A missing app folder counts as 0 bytes. byteCountToDisplaySize rounds down to
				// whole units, so 1,572,864 bytes shows as "1 MB".
				sizes[0] = FileUtils.byteCountToDisplaySize(appDir.exists() ? FileUtils.sizeOfDirectory(appDir) : 0);
				String ret = AppHelper.getInstance().getStorageSpaceText(current_root_directory);
				sizes[1] = (ret != null) ? ret : "Not Available!";
			} catch (Throwable t) {
				t.printStackTrace();
			}
			// Reached after success or failure alike, since the catch above only logs.
			activity.runOnUiThread(() -> onSizesLoaded(sizes));
		}

		private void showLoading() {
			isLoaded = false;
			SharedPreferences accountPref = activity.getSharedPreferences("MangaChineseInfo", Context.MODE_PRIVATE);
			String email = accountPref.getString("Email", "");
			// The counters are filled only while an email is stored; sign-out and account deletion
			// remove that key, so the counters then keep whatever text they had.
			if (!email.isEmpty()) {
				try {
					// Each counter is the size of the matching string list in the app preferences,
					// e.g. three favorite titles show "3".
					txtFavorites.setText(String.valueOf(AppHelper.getInstance().getPrefs(activity).getStringList("FAVORITES").size()));
					txtFollow.setText(String.valueOf(AppHelper.getInstance().getPrefs(activity).getStringList("FOLLOW").size()));
					txtDownload.setText(String.valueOf(AppHelper.getInstance().getPrefs(activity).getStringList("DOWNLOAD").size()));
					txtRecent.setText(String.valueOf(AppHelper.getInstance().getPrefs(activity).getStringList("RECENT").size()));
					txtSyncDate.setText("[" + AppHelper.getInstance().getSyncDate(activity) + "]");
					txtSyncDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
			loadingDialog = new ProgressDialog(activity);
			loadingDialog.setIndeterminate(false);
			loadingDialog.setMessage(AppHelper.getStringRes(R.string.updating));
			// Style 0 is the spinner style, so the progress value is never shown for this dialog.
			loadingDialog.setProgressStyle(0);
			loadingDialog.show();
		}

		private void onSizesLoaded(String[] sizes) {
			try {
				isLoaded = true;
				// Index 11 is the space-used row and 12 the save-location row, counting from
				// onCreateView's order: 0 header, 1 source, 2 blank, 3 to 9 settings, 10 blank,
				// then 11 and 12.
				mItems.get(11).value = sizes[0];
				mItems.get(12).info = sizes[1];
				loadingDialog.dismiss();
				// The fresh fragment's onCreateView queues another LoadSettingsTask with
				// reloadFragment false, so a reload ends after one more measuring pass instead of
				// looping.
				if (reloadFragment) {
					FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
					FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
					fragmentTransaction.replace(R.id.container, newInstance());
					fragmentTransaction.commit();
				} else {
					mSettingAdapter.notifyDataSetChanged();
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}

	/**
	 * Runs one sync pass: signingOut picks the sign-out path, and fullSync picks between importing
	 * into existing data with a backup and a wipe followed by an import. The task is also the
	 * ProgressListener handed to importFavorites, so progress reported there moves the horizontal
	 * bar.
	 */
	private class SyncTask implements Runnable, ProgressListener {
		private Activity activity;
		private ProgressDialog progressDialog;
		private boolean signingOut, fullSync;

		public SyncTask(Activity activity, boolean signingOut, boolean fullSync) {
			this.activity = activity;
			this.signingOut = signingOut;
			this.fullSync = fullSync;
		}

		@Override
		public void onProgressUpdate(int progress) {
			// importFavorites calls this on the executor thread, so the bar is updated through a
			// post.
			activity.runOnUiThread(() -> updateProgress(progress));
		}



		@Override
		public void run() {
			// Posts to the main thread run in order, so the dialog created here exists before any
			// later progress post reaches progressDialog.
			activity.runOnUiThread(this::showProgress);
			try {
				// For each stored "MANGA-" key whose title is not in the download list, the stored
				// manga is parsed and every chapter's image list is cleared and saved. The scan
				// runs once per download-list entry, and not at all when that list is empty.
				ArrayList<String> downloadList = AppHelper.getInstance().getPrefs(activity).getStringList("DOWNLOAD");
				for (String title : downloadList) {
					HashMap<String, ?> mangaMap = (HashMap<String, ?>) AppHelper.getInstance().getPrefs(activity).getAll();
					for (String key : mangaMap.keySet()) {
						if (key.startsWith("MANGA-")) {
							// A key "MANGA-Foo" is compared as "Foo" against the download titles;
							// downloaded titles keep their image lists.
							if (downloadList.contains(key.replaceFirst("MANGA-", ""))) {
								continue;
							}
							MangaInfo mangaInfo = MangaJsonStore.parseManga((String) mangaMap.get(key));
							for (int i = 0; i < mangaInfo.chapterList.size(); i++) {
								mangaInfo.chapterList.get(i).imageList.clear();
								MangaJsonStore.saveManga(mangaInfo);
							}
						}
					}
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
			// Any throw in this block ends in onRunError. Each early return also skips
			// markComplete and onSyncDone, so finishSync runs only when every step passes.
			try {
				SharedPreferences accountPrefs = activity.getSharedPreferences("MangaChineseInfo", Context.MODE_PRIVATE);
				String email = accountPrefs.getString("Email", "");
				// Sign-out first imports the account's stored data, then backs it up; the account
				// keys are removed later in finishSync.
				if (signingOut) {
					HashMap<String, ?> map = AppHelper.loadAccountData("MangaChinese", email);
					MangaChineseSource.getInstance().importFavorites(map, this);
					activity.runOnUiThread(this::progressAt80);
					// A failed backup shows the error and returns before finishSync, so the
					// account stays signed in.
					if (!AppHelper.backupAccountData("MangaChinese", email)) {
						activity.runOnUiThread(this::onAccountSyncFailed);
						return;
					}
				} else {
					// A plain sync wipes the downloaded files and the whole data store, so the
					// imported server data replaces local data rather than merging with it. The
					// wipe runs only once the account data is loaded; the stored sync date is
					// blanked for that load, as the wipe did, so the account is always read.
					HashMap<String, ?> accountData = null;
					if (!fullSync) {
						String syncDate = AppHelper.getInstance().getSyncDate(activity);
						AppHelper.getInstance().setSyncDate(activity, "");
						accountData = AppHelper.loadAccountData("MangaChinese", email);
						if (accountData == null) {
							// On a failed load the old date is restored, and nothing has been
							// deleted yet.
							AppHelper.getInstance().setSyncDate(activity, syncDate);
							activity.runOnUiThread(this::onMapMissing);
							return;
						}
						// Re-read after the load so the date stored at that point is put back
						// after the preference clear below.
						syncDate = AppHelper.getInstance().getSyncDate(activity);
						File storageDir = new File(AppHelper.storageRootPath);
						if (storageDir.exists()) {
							FileUtils.cleanDirectory(storageDir);
						}
						File downloadDir = new File(AppHelper.currentDownloadPath);
						if (downloadDir.exists()) {
							FileUtils.cleanDirectory(downloadDir);
						}
						AppHelper.getInstance().getPrefs(activity).clear();
						AppHelper.getInstance().setSyncDate(activity, syncDate);
					}
					activity.runOnUiThread(this::progressAt10);
					// Full sync keeps local data, imports the account data into it, then backs the
					// result up to the account.
					if (fullSync) {
						HashMap<String, ?> map2 = AppHelper.loadAccountData("MangaChinese", email);
						MangaChineseSource.getInstance().importFavorites(map2, this);
						activity.runOnUiThread(this::progressAt80AfterLogin);
						if (!AppHelper.backupAccountData("MangaChinese", email)) {
							activity.runOnUiThread(this::onSyncFailedAfterLogin);
							return;
						}
					} else {
						HashMap<String, ?> map3 = accountData;
						// Loaded and checked for null before the wipe above. The other branches pass
						// it straight to importFavorites.
						if (map3 == null) {
							activity.runOnUiThread(this::onMapMissing);
							return;
						}
						// Plain sync imports into the data store that was just wiped.
						activity.runOnUiThread(this::progressAt40);
						MangaChineseSource.getInstance().importFavorites(map3, this);
					}
				}
				// The bar is set to 100 before finishSync dismisses it.
				activity.runOnUiThread(this::markComplete);
			} catch (Throwable t2) {
				t2.printStackTrace();
				activity.runOnUiThread(this::onRunError);
				return;
			}
			activity.runOnUiThread(this::onSyncDone);
		}

		private void onSyncDone() {
			finishSync();
		}

		private void onAccountSyncFailed() {
			showSyncError();
		}

		private void progressAt10() {
			progressDialog.setProgress(10);
		}

		private void progressAt80AfterLogin() {
			progressDialog.setProgress(80);
		}

		private void onSyncFailedAfterLogin() {
			showSyncError();
		}

		private void onMapMissing() {
			showSyncError();
		}

		private void progressAt40() {
			progressDialog.setProgress(40);
		}

		private void markComplete() {
			progressDialog.setProgress(100);;
		}

		private void onRunError() {
			showSyncError();
		}

		/**
		 * Shared handler for the Close button of the error alert.
		 */
		private static void dismissDialog(DialogInterface di, int i) {
			di.dismiss();
		}

		private void updateProgress(int progress) {
			progressDialog.setProgress(progress);
		}

		private void progressAt80() {
			progressDialog.setProgress(80);
		}

		/**
		 * Common failure path: it closes the bar, restarts the update service that showProgress
		 * stopped, and shows an alert with a Close button.
		 */
		private void showSyncError() {
			progressDialog.dismiss();
			restartUpdateService();
			AlertDialog dlgAlert = new AlertDialog.Builder(activity).create();
			dlgAlert.setTitle("Sync Failed");
			dlgAlert.setMessage("Can't synchronize data. Please check your connection and try again!");
			dlgAlert.setButton(Dialog.BUTTON_NEGATIVE, "Close", (di, i) -> dismissDialog(di, i));
			dlgAlert.show();
		}

		/**
		 * Runs on the UI thread after a successful pass. Sign-out drops the stored account keys,
		 * resets the remove-ads state, offers local data clearing, then revokes access and signs
		 * out. Other passes restart the update service and queue a reloading LoadSettingsTask, so
		 * the counters and rows show the imported data.
		 */
		private void finishSync() {
			progressDialog.dismiss();
			SharedPreferences accountPrefs = activity.getSharedPreferences("MangaChineseInfo", Context.MODE_PRIVATE);
			SharedPreferences.Editor accountEditor = accountPrefs.edit();
			if (signingOut) {
				try {
					accountEditor.remove("Email");
					accountEditor.remove("EmailName");
					accountEditor.apply();
					AppHelper.getInstance().getPrefsHelper().putBoolean("removeads", false);
					AdManager.adsRemoved = false;
					// Row 16 falls back to "$9.99" when onCreateView never cached a store price.
					mItems.get(16).value = accountPrefs.getString("removeads", "$9.99");
					// With true, cleanData only shows a confirmation; the wipe runs only if the
					// user accepts it.
					cleanData(true);
					updateUI(false);
				} catch (Throwable t) {
					t.printStackTrace();
				} finally {
					// Revocation and sign-out are tried even when the reset steps above throw.
					try {
						progressDialog.dismiss();
						revokeAccess();
						AppHelper.getInstance().getGoogleSignInClient()
								.signOut();
					} catch (Throwable t) {
						t.printStackTrace();
					}
				}
			} else {
				restartUpdateService();
				settingExecutor.execute(new LoadSettingsTask(activity, true));
			}
			AppHelper.getInstance().setKeepMenu(activity, false);
		}

		/**
		 * The update service was stopped in showProgress and is restarted here with the current
		 * favorites and follow lists, but only if nothing else started it meanwhile.
		 */
		private void restartUpdateService() {
			if (!AppHelper.getInstance().isServiceRunning(MangaUpdateService.class)) {
				try {
					Intent updateIntent = new Intent(activity, MangaUpdateService.class);
					updateIntent.putStringArrayListExtra("FAVORITES", AppHelper.getInstance().getPrefs(activity).getStringList("FAVORITES"));
					updateIntent.putStringArrayListExtra("FOLLOW", AppHelper.getInstance().getPrefs(activity).getStringList("FOLLOW"));
					activity.startService(updateIntent);
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}

		private void showProgress() {
			// The update service is stopped for the length of the sync and restarted in finishSync
			// on a non-sign-out success, and in showSyncError after a failure.
			if (AppHelper.getInstance().isServiceRunning(MangaUpdateService.class)) {
				AppHelper.getInstance().getCurrentActivity().stopService(new Intent(activity, MangaUpdateService.class));
			}
			progressDialog = new ProgressDialog(activity);
			progressDialog.setIndeterminate(false);
			progressDialog.setMax(100);
			// Not cancelable, so the user cannot close the bar mid-sync; style 1 is the horizontal
			// bar with a range of 0 to 100.
			progressDialog.setCancelable(false);
			progressDialog.setMessage(AppHelper.getStringRes(R.string.loading));
			progressDialog.setProgressStyle(1);
			progressDialog.show();
		}
	}

	/**
	 * Asks for confirmation, then deletes the account's stored data on the shared executor. On
	 * success it resets local account state as sign-out does, but without importing or backing up
	 * first. On failure it shows an alert.
	 */
	private void deleteAcc() {
		AlertDialog dlgAlert = new AlertDialog.Builder(mActivity).create();
		dlgAlert.setMessage(AppHelper.getStringRes(R.string.prompt_delacc_message));
		dlgAlert.setButton(Dialog.BUTTON_POSITIVE, AppHelper.getStringRes(R.string.delete), (di, i) -> {
			di.dismiss();
			SharedPreferences accountPrefs = mActivity.getSharedPreferences("MangaChineseInfo", Context.MODE_PRIVATE);
			// The email is read on the UI thread before queueing. The delete call waits behind any
			// load or sync already queued on the executor.
			String email = accountPrefs.getString("Email", "");
			settingExecutor.execute(() -> {
			boolean deleted = AppHelper.deleteAccountData("MangaChinese", email);
			mActivity.runOnUiThread(() -> {
			if (deleted) {
				SharedPreferences.Editor accountEditor = accountPrefs.edit();
				try {
					accountEditor.remove("Email");
					accountEditor.remove("EmailName");
					accountEditor.apply();
					AppHelper.getInstance().getPrefsHelper().putBoolean("removeads", false);
					AdManager.adsRemoved = false;
					// Row 16 goes back to the cached store price, or "$9.99" if none was cached.
					mItems.get(16).value = accountPrefs.getString("removeads", "$9.99");
					cleanData(true);
                    updateUI(false);
				} catch (Throwable t) {
					t.printStackTrace();
				} finally {
					try {
						revokeAccess();
						AppHelper.getInstance().getGoogleSignInClient().signOut();
					} catch (Throwable t) {
						t.printStackTrace();
					}
				}
			} else {
				AlertDialog dlgAlert2 = new AlertDialog.Builder(mActivity).create();
				dlgAlert2.setTitle("Action failed");
				dlgAlert2.setMessage("Failed to delete account. Please check your connection and try again!");
				dlgAlert2.setButton(Dialog.BUTTON_NEGATIVE, "Close", (dlg, which) -> dlg.dismiss());
				dlgAlert2.show();
			}
			});
			});
		});
		dlgAlert.setButton(Dialog.BUTTON_NEGATIVE, AppHelper.getStringRes(R.string.cancel), (di, i) -> di.dismiss());
		dlgAlert.show();
	}

	/**
	 * Reads the Google sign-in result. On success it shows the display name, stores the email and
	 * name under "MangaChineseInfo", starts a VIP check, asks which sync to run and shows the
	 * signed-in controls. On failure it shows the sign-in button and a toast.
	 */
	private void handleSignInResult(Intent data) {
		Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
		task.addOnSuccessListener(account -> {
            ((TextView)rootView.findViewById(R.id.txtEmail)).setText(account.getDisplayName());
            SharedPreferences.Editor accountEditor = mActivity.getSharedPreferences("MangaChineseInfo", 0).edit();
            accountEditor.putString("Email", account.getEmail());
            accountEditor.putString("EmailName", account.getDisplayName());
            accountEditor.apply();
            // The check runs asynchronously, and only its success callback marks row 16 with a
            // check mark.
            AppHelper.getInstance().checkVipStatusAsync(account.getEmail(), new SuccessCallback() {
                @Override
                public void onSuccess() {
                    // The row gets its check mark on the UI thread and the list is refreshed.
                    mActivity.runOnUiThread(() -> {
                        mItems.get(16).value = "✔";
                        mSettingAdapter.notifyDataSetChanged();
                    });
                }
            });msgDataInfo();
            updateUI(true);
            AppHelper.getInstance().getDriveService(account);
        })
                .addOnFailureListener(e -> {
                    // Failure leaves any stored account keys untouched and only resets the visible
                    // controls.
                    updateUI(false);
                    Toast.makeText(mActivity, "Failed to sign in. Please try again!", Toast.LENGTH_LONG).show();
                });
	}

	/**
	 * Asks which sync to run after sign-in. The positive button starts a plain sync, which wipes
	 * local data and imports the server data. The negative button starts a full sync, which
	 * imports into local data and then backs up. Both clear the keep-menu flag before queueing.
	 */
	private void msgDataInfo() {
		AlertDialog dlgAlert = new AlertDialog.Builder(mActivity).create();
		dlgAlert.setMessage(AppHelper.getStringRes(R.string.prompt_sync_message));
		dlgAlert.setButton(Dialog.BUTTON_POSITIVE, AppHelper.getStringRes(R.string.prompt_sync_server_data), (di, i) -> {
			di.dismiss();
			AppHelper.getInstance().setKeepMenu(mActivity, false);
			settingExecutor.execute(new SyncTask(mActivity, false, false));
		});
		dlgAlert.setButton(Dialog.BUTTON_NEGATIVE, AppHelper.getStringRes(R.string.full_sync_with_server), (di, i) -> {
			di.dismiss();
			AppHelper.getInstance().setKeepMenu(mActivity, false);
			settingExecutor.execute(new SyncTask(mActivity, false, true));
		});
		dlgAlert.show();
	}

	/**
	 * Revocation is asynchronous. The completion listener fires on success or failure and hides
	 * the account controls either way.
	 */
	private void revokeAccess() {
		try {
			AppHelper.getInstance().getGoogleSignInClient()
					.revokeAccess()
					.addOnCompleteListener(task -> updateUI(false));
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Confirms and then queues a sign-out SyncTask, so the account data is imported and backed up
	 * before finishSync removes the local account keys.
	 */
	private void signOut() {
		AlertDialog dlgAlert = new AlertDialog.Builder(mActivity).create();
		dlgAlert.setMessage(AppHelper.getStringRes(R.string.prompt_signout_message));
		dlgAlert.setButton(Dialog.BUTTON_POSITIVE, AppHelper.getStringRes(R.string.delete), (di, i) -> {
			di.dismiss();
			settingExecutor.execute(new SyncTask(mActivity, true, false));
		});
		dlgAlert.setButton(Dialog.BUTTON_NEGATIVE, AppHelper.getStringRes(R.string.cancel), (di, i) -> di.dismiss());
		dlgAlert.show();
	}

	/**
	 * Toggles between the sign-in button and the two account layouts; only visibility changes.
	 */
	private void updateUI(boolean isLoggedIn) {
        if (isLoggedIn) {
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
	 * With true, a single confirmation wipes the storage and download folders and clears all
	 * preferences. With false, a three-option chooser lets the user delete everything, reset only
	 * downloads, or empty favorites. Each path ends by queueing a reloading LoadSettingsTask.
	 */
	public void cleanData(boolean isDelete) {
		if (isDelete) {
			AlertDialog dlgAlert = new AlertDialog.Builder(mActivity).create();
			dlgAlert.setMessage(AppHelper.getStringRes(R.string.prompt_clear_local_message));
			dlgAlert.setButton(Dialog.BUTTON_POSITIVE, AppHelper.getStringRes(R.string.delete), (di, i) -> {
					// Non-cancelable spinner. The finally block posts the preference clear,
					// dismiss and reload, so they happen even if a folder wipe throws.
					final ProgressDialog progressDialog = ProgressDialog.show(mActivity, null, AppHelper.getStringRes(R.string.loading), false, false);
					new Thread(() -> {
						try {
							File storageDir = new File(AppHelper.storageRootPath);
							if (storageDir.exists()) {
								FileUtils.cleanDirectory(storageDir);
							}
							File downloadDir = new File(AppHelper.currentDownloadPath);
							if (downloadDir.exists()) {
								FileUtils.cleanDirectory(downloadDir);
							}
						} catch (Throwable t) {
							t.printStackTrace();
						} finally {
							mActivity.runOnUiThread(() -> {
								AppHelper.getInstance().getPrefs(mActivity).clear();
								progressDialog.dismiss();
								settingExecutor.execute(new LoadSettingsTask(mActivity, true));
							});
						}
					}).start();
				});
			dlgAlert.setButton(Dialog.BUTTON_NEGATIVE, AppHelper.getStringRes(R.string.cancel), (di, i) -> di.dismiss());
			dlgAlert.show();
			return;
		}
		// The position of each entry is the switch case below: 0 deletes everything, 1 resets
		// downloads, 2 empties favorites.
		CharSequence[] items = {AppHelper.getStringRes(R.string.settings_delete_file), AppHelper.getStringRes(R.string.settings_clean), AppHelper.getStringRes(R.string.settings_clean_favorite)};
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle(AppHelper.getStringRes(R.string.settings_delete_title));
		builder.setItems(items, (dialog, item) -> {
			final ProgressDialog progressDialog = ProgressDialog.show(mActivity, null, AppHelper.getStringRes(R.string.loading), false, false);
			switch (item) {
				case 0:
					new Thread(() -> {
						try {
							File storageDir = new File(AppHelper.storageRootPath);
							if (storageDir.exists()) {
								FileUtils.cleanDirectory(storageDir);
							}
							File downloadDir =new File(AppHelper.currentDownloadPath);
							if (downloadDir.exists()) {
								FileUtils.cleanDirectory(downloadDir);
							}
						} catch (Throwable t) {
							t.printStackTrace();
						} finally {
							mActivity.runOnUiThread(() -> {
								// Preferences are cleared on the UI thread after the files are
								// gone.
								AppHelper.getInstance().getPrefs(mActivity).clear();
                                AppHelper.getInstance().setKeepMenu(getContext(), true);
								progressDialog.dismiss();
								settingExecutor.execute(new LoadSettingsTask(mActivity, true));
							});
						}
					}).start();
					break;
				case 1:
					new Thread(() -> {
						try {
							// For each downloaded title, its running task is cancelled and its
							// stored record is reset to not downloaded, with status, count, images
							// and storage path cleared, before the folders are wiped.
							ArrayList<String> mRestored = AppHelper.getInstance().getPrefs(mActivity).getStringList("DOWNLOAD");
							for (String title : mRestored) {
								AppHelper.getInstance().cancelTask(title);
								MangaInfo mInfo = MangaJsonStore.loadManga(title);
								// Titles with no stored record are skipped.
								if (mInfo != null) {
									mInfo.isDownloading = false;
									for (MangaInfo.ChapterInfo child : mInfo.chapterList) {
										child.downloadStatus = 0;
										child.downloadNumber = 0;
										child.imageList.clear();
									}
									mInfo.storage = "";
									MangaJsonStore.saveManga(mInfo);
								}
							}
							File storageDir = new File(AppHelper.storageRootPath);
							if (storageDir.exists()) {
								FileUtils.cleanDirectory(storageDir);
							}
							File downloadDir = new File(AppHelper.currentDownloadPath);
							if (downloadDir.exists()) {
								FileUtils.cleanDirectory(downloadDir);
							}
						} catch (Throwable t) {
							t.printStackTrace();
						} finally {
							mActivity.runOnUiThread(() -> {
								// Only the download list is emptied; favorites and other lists are
								// kept.
								AppHelper.getInstance().getPrefs(mActivity).putStringList("DOWNLOAD", new ArrayList<>());
                                AppHelper.getInstance().setKeepMenu(getContext(), true);
								progressDialog.dismiss();
								settingExecutor.execute(new LoadSettingsTask(mActivity, true));
							});
						}
					}).start();
					break;
				case 2:
					// The worker thread only posts back; emptying favorites runs on the UI thread.
					new Thread(() -> {
						mActivity.runOnUiThread(() -> {
							ArrayList<String> _filterData = new ArrayList<>();
							AppHelper.getInstance().getPrefs(mActivity).putStringList("FAVORITES", _filterData);
							AppHelper.getInstance().setKeepMenu(getContext(), true);
							progressDialog.dismiss();
							settingExecutor.execute(new LoadSettingsTask(mActivity, true));
						});
					}).start();
					break;
				default:
					progressDialog.dismiss();
					dialog.dismiss();
					break;
			}
		});
		builder.setNegativeButton(AppHelper.getStringRes(R.string.dialog_cancel), (dialog, which) -> dialog.dismiss());
		builder.show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 is the one signIn passes, so only sign-in results reach
		// handleSignInResult.
		if (requestCode == 1) {
			try {
				handleSignInResult(data);
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		((Main) activity).onSectionAttached(6);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_setting, container, false);
		// Falls back to AppHelper's current activity when the fragment is not yet attached.
		mActivity = getActivity() == null ? AppHelper.getInstance().getCurrentActivity() : getActivity();
		rootView.findViewById(R.id.btnSignIn).setOnClickListener(view -> signIn());
		rootView.findViewById(R.id.btnSignOut).setOnClickListener(view -> signOut());
		rootView.findViewById(R.id.btnDeleteAcc).setOnClickListener(view -> deleteAcc());
		txtFavorites = rootView.findViewById(R.id.txtFavorites);
		txtFollow = rootView.findViewById(R.id.txtFollow);
		txtDownload = rootView.findViewById(R.id.txtDownload);
		txtRecent = rootView.findViewById(R.id.txtRecent);
		txtSyncDate = rootView.findViewById(R.id.txtSyncDate);
		btnSync = rootView.findViewById(R.id.btnSync);
		btnSync.setOnClickListener(v -> {
			YoYo.with(Techniques.Wave).duration(500).playOn(v);
			settingExecutor.execute(new SyncTask(mActivity, false, true));
		});
		SharedPreferences accountPrefs = mActivity.getSharedPreferences("MangaChineseInfo", 0);
		String tmpRemoveAds = accountPrefs.getString("removeads", "$9.99");
		if (AppHelper.storageVolumes == null) {
			AppHelper.storageVolumes = AppUtils.getStorageVolumes(mActivity);
		}
		// Runs only while ads are shown and the store list has loaded. The price of the
		// "removeads" product is cached in preferences, so later screens and the sign-out reset
		// show it.
		if (!AdManager.adsRemoved && AppHelper.getInstance().skuDetailsList != null) {
			for (SkuDetails skuDetails : AppHelper.getInstance().skuDetailsList) {
				String sku = skuDetails.getSku();
				String price = skuDetails.getPrice();
				if (sku.equals("removeads")) {
					SharedPreferences.Editor accountEditor = accountPrefs.edit();
					accountEditor.putString("removeads", price);
					accountEditor.apply();
					tmpRemoveAds = price;
				}
			}
		}
		listSetting = rootView.findViewById(R.id.listSetting);
		SharedPreferences pref = mActivity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
		// The stored source name is upper-cased and padded with two spaces; it is blank when
		// nothing is stored.
		String findRoot = pref.getString("MANGA-SOURCE", "").toUpperCase();
		String serverSource = findRoot + "  ";
		mItems.clear();
		mItems.add(new SettingItem(R.drawable.ic_smile_header, "Anime World – Best Anime App", ""));
		mItems.add(new SettingItem(R.drawable.ic_action_logout, AppHelper.getStringRes(R.string.settings_manga_source), serverSource));
		// make empty line here
		mItems.add(new SettingItem(0, "", ""));
		mItems.add(new SettingItem(R.drawable.ic_orientation, AppHelper.getStringRes(R.string.members_title), ""));
		mItems.add(new SettingItem(R.drawable.ic_action_screen, AppHelper.getStringRes(R.string.settings_recommend), ""));
		mItems.add(new SettingItem(R.drawable.ic_action_theme, AppHelper.getStringRes(R.string.settings_reading_view), ""));
		mItems.add(new SettingItem(R.drawable.ic_adult, AppHelper.getStringRes(R.string.settings_set), ""));
		mItems.add(new SettingItem(R.drawable.ic_notif, AppHelper.getStringRes(R.string.theme_setting), ""));
		mItems.add(new SettingItem(android.R.drawable.ic_menu_zoom, AppHelper.getStringRes(R.string.settings_view_8), ""));
		mItems.add(new SettingItem(R.drawable.ic_page_number, AppHelper.getStringRes(R.string.settings_volume_view), ""));
		// make empty line here
		mItems.add(new SettingItem(0, "", ""));
		mItems.add(new SettingItem(R.drawable.ic_clean_cache, AppHelper.getStringRes(R.string.settings_memory), "...KB"));
		mItems.add(new SettingItem(R.drawable.ic_storage_write, AppHelper.getStringRes(R.string.settings_save_location), ""));
		mItems.add(new SettingItem(R.drawable.ic_auto_delete, AppHelper.getStringRes(R.string.settings_delete), ""));
		mItems.add(new SettingItem(R.drawable.ic_blocked, AppHelper.getStringRes(R.string.blacklists), "" + AppHelper.getInstance().getPrefs(mActivity).getStringList("BLOCK").size()));
		// make empty line here
		mItems.add(new SettingItem(0, "", ""));
		// This is row 16, the index other methods overwrite with a price or a check mark.
		if (AdManager.adsRemoved) {
			mItems.add(new SettingItem(R.drawable.ic_remove_ads, AppHelper.getStringRes(R.string.removeads), "✔"));
		} else {
			mItems.add(new SettingItem(R.drawable.ic_remove_ads, AppHelper.getStringRes(R.string.removeads), tmpRemoveAds));
		}
		// This optional row comes after row 16, so the fixed indices used elsewhere stay valid
		// whether or not an email is stored.
		if (!AppHelper.isBlank(accountPrefs.getString("Email", ""))) {
			mItems.add(new SettingItem(R.drawable.ic_action_donate, AppHelper.getStringRes(R.string.clear_data), ""));
		}
		mItems.add(new SettingItem(R.drawable.ic_rate_review, AppHelper.getStringRes(R.string.settings_review), ""));
		mItems.add(new SettingItem(R.drawable.ic_share, AppHelper.getStringRes(R.string.settings_share), ""));
		mItems.add(new SettingItem(R.drawable.ic_menu_love, AppHelper.getStringRes(R.string.feedback), ""));
		// make empty line here
		mItems.add(new SettingItem(0, "", ""));
		mItems.add(new SettingItem(R.drawable.ic_action_facebook, "Facebook", ""));
		mItems.add(new SettingItem(R.drawable.ic_action_contact, AppHelper.getStringRes(R.string.settings_send_feedback), ""));
		mItems.add(new SettingItem(R.drawable.ic_privacy_policy, AppHelper.getStringRes(R.string.settings_tos), ""));
		mItems.add(new SettingItem(R.drawable.ic_prev, AppHelper.getStringRes(R.string.settings_licence), "4.14.2"));
		mSettingAdapter = new SettingAdap(this, mActivity, R.layout.card_setting, mItems);
		listSetting.setAdapter(mSettingAdapter);
		listSetting.setLayoutManager(new LinearLayoutManager(getContext()));
		listSetting.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 1));
		listSetting.addItemDecoration(new VerticalSpaceItemDecorator(2));
		// The first load only refreshes the list; a reload here would replace the fragment it is
		// building.
		settingExecutor.execute(new LoadSettingsTask(mActivity, false));
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Marks row 16 when ads were removed while the screen was away, for example by a purchase.
		if (AdManager.adsRemoved && !mItems.get(16).value.equalsIgnoreCase("✔")) {
			mItems.get(16).value = "✔";
			mSettingAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		SharedPreferences accountPrefs = mActivity.getSharedPreferences("MangaChineseInfo", Context.MODE_PRIVATE);
		String email = accountPrefs.getString("Email", "");
		// With an email stored it shows the address, whereas a fresh sign-in shows the display
		// name.
		if (email.isEmpty()) {
			updateUI(false);
		} else {
			((TextView)rootView.findViewById(R.id.txtEmail)).setText(accountPrefs.getString("Email", ""));
			updateUI(true);
		}
	}

	public static FragmentSetting newInstance() {
		return new FragmentSetting();
	}

    /**
     * Logs the call through the imported Logger, does nothing for a null intent, and otherwise
     * starts the activity for a result on the given fragment.
     */
    public static void safedk_Fragment_startActivityForResult_6fd6bf7695baae8f1a141a4d4340bbe1(Fragment fragment, Intent intent, int requestCode) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/Fragment;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent == null) {
            return;
        }
        fragment.startActivityForResult(intent, requestCode);
    }

	private void signIn() {
        GoogleSignInClient gsClient = AppHelper.getInstance().getGoogleSignInClient();
        Intent intent = gsClient.getSignInIntent();
        // Request code 1 routes the result to handleSignInResult in onActivityResult.
        safedk_Fragment_startActivityForResult_6fd6bf7695baae8f1a141a4d4340bbe1(this, intent, 1);
    }

	/**
	 * Queues a load that refreshes rows in place; it runs after any task already queued.
	 */
	public void refreshData () {
		settingExecutor.execute(new LoadSettingsTask(mActivity, false));
	}

	/**
	 * Hands billing to AppHelper. Row 16 is updated later by onResume once adsRemoved is set.
	 */
	public void removeAds() {
		AppHelper.getInstance().connectBilling(mActivity);
	}
}
