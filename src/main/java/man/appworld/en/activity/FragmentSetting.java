/*
 * Builds the settings screen as a list of SettingItem rows and drives account sign-in, cloud
 * backup sync, sign-out, account deletion and local data cleanup from it. Slow work runs on one
 * static single-thread executor shared by every instance, so StorageSizeTask and SyncTask runs are
 * queued one after another, and each posts its dialogs and row updates back through runOnUiThread.
 * StorageSizeTask fills the clean-data and storage rows (indices 11 and 12) and can replace the
 * fragment with a new instance to rebuild the list. SyncTask stops the update service, imports or
 * backs up the account data stored under the signed-in email, and on success either resets the
 * account state or re-measures storage. Sign-in results arrive through onActivityResult with
 * request code 1 and lead to a restore-or-keep-local choice that starts a SyncTask.
 */
package man.appworld.en.activity;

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
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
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

import man.appworld.ShadowVerticalSpaceItemDecorator;
import man.appworld.VerticalSpaceItemDecorator;
import man.appworld.AppHelper;
import man.appworld.AppUtils;
import man.appworld.en.adapter.SettingAdap;
import man.appworld.en.service.MangaUpdateService;
import man.appworld.module.MangaInfo;

import app.core.AdManager;
import app.core.MangaJsonStore;
import app.core.ProgressListener;
import app.core.SettingItem;
import app.core.MangaEnglishSource;
import app.core.SuccessCallback;

import org.apache.commons.io.FileUtils;

public class FragmentSetting extends Fragment {
	/**
	 * Host activity used for dialogs, preferences and service calls; set in onCreateView, falling
	 * back to the app's current activity when getActivity() returns null.
	 */
	Activity mActivity;
	private View rootView;
	/**
	 * Rows shown by the list. Other methods address rows by fixed index: 11 is clean data, 12 is
	 * storage and 16 is remove ads.
	 */
	ArrayList<SettingItem> mItems = new ArrayList<>();
	SettingAdap mSettingAdapter;
	RecyclerView listSetting;
	Boolean isLoaded = false;
	/**
	 * Static and single-threaded, so tasks submitted here from any instance run in submission
	 * order and never run concurrently with one another.
	 */
	private static Executor settingExecutor = Executors.newSingleThreadExecutor();

	private TextView txtDownload;
	private TextView txtFavorites;
	private TextView txtFollow;
	private TextView txtRecent;
	private TextView txtSyncDate;
	private ImageButton btnSync;
	private static final String TAG = "FragmentSetting.SignIn";

	public FragmentSetting() {
	}

	public static FragmentSetting newInstance() {
		return new FragmentSetting();
	}

	/**
	 * Measures the app's download folder and storage usage off the UI thread and writes the
	 * results into rows 11 and 12. With reloadFragment set it swaps in a new FragmentSetting
	 * instead of only refreshing the adapter.
	 */
	private class StorageSizeTask implements Runnable {

		private Activity activity;
		private ProgressDialog progress;
		private boolean reloadFragment;

		public StorageSizeTask(Activity activity, boolean reloadFragment) {

			this.activity = activity;
			this.reloadFragment = reloadFragment;
		}

		/**
		 * Runs on the UI thread before measuring. It fills the favorites, follow, download and
		 * recent counters and the sync date only when an email is stored, then shows a spinner
		 * that applyResults dismisses.
		 */
		private void showLoadingAndStats() {
			isLoaded = false;

			final SharedPreferences prefs = activity.getSharedPreferences("MangaOnlineInfo", Context.MODE_PRIVATE);
			if (!prefs.getString("Email", "").isEmpty()) {
				try {
					txtFavorites.setText(String.valueOf(AppHelper.getInstance().getPrefs(activity).getStringList("FAVORITES").size()));
					txtFollow.setText(String.valueOf(AppHelper.getInstance().getPrefs(activity).getStringList("FOLLOW").size()));
					txtDownload.setText(String.valueOf(AppHelper.getInstance().getPrefs(activity).getStringList("DOWNLOAD").size()));
					txtRecent.setText(String.valueOf(AppHelper.getInstance().getPrefs(activity).getStringList("RECENT").size()));
					txtSyncDate.setText("[" + AppHelper.getInstance().getSyncDate(activity) + "]");
					txtSyncDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
				} catch (Throwable ex) {
					ex.printStackTrace();
				}
			}

			progress = new ProgressDialog(activity);
			progress.setIndeterminate(false);
			progress.setMessage(AppHelper.getStringRes(R.string.loading_progress));
			progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progress.show();
		}

		/**
		 * Runs on the UI thread after measuring. Entries of result stay null if measuring threw,
		 * and those nulls are written into the rows as they are.
		 */
		private void applyResults(final String[] result) {
			try {
				isLoaded = true;

				// The clean-data row's value shows the download size, and the storage row's info
				// shows the usage text.
				mItems.get(11).value = result[0];
				mItems.get(12).info = result[1];

				progress.dismiss();

				// The new instance rebuilds every row in onCreateView and measures again with
				// reloadFragment false, so the replacement happens once per request.
				if (reloadFragment) {
					final FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
					final FragmentTransaction transaction = fragmentManager.beginTransaction();
					transaction.replace(R.id.container, FragmentSetting.newInstance());
					transaction.commit();
				} else {
					mSettingAdapter.notifyDataSetChanged();
				}
			} catch (Throwable ex) {
				ex.printStackTrace();
			}
		}

		/**
		 * Posts the stats and spinner, measures on the executor thread, then posts applyResults.
		 * Both posts enter the UI thread queue in order, so the spinner exists before applyResults
		 * dismisses it.
		 */
		@Override
		public void run() {

			activity.runOnUiThread(() -> showLoadingAndStats());

			final String[] result = new String[2];
			try {
				// The measured folder is the app-named directory under the download root returned
				// by getStorageInfoPart.
				String downloadRootPath = AppHelper.getStorageInfoPart(activity, false);
				String downloadPath = AppHelper.getInstance().buildPath(downloadRootPath, AppHelper.getStringRes(R.string.app_name));
				File downloadPathDir = new File(downloadPath);

				// sizeOfDirectory sums every file below the folder, and byteCountToDisplaySize
				// rounds down to whole units: for example, 1,572,864 bytes gives "1 MB", and a
				// missing folder gives "0 bytes".
				result[0] = FileUtils.byteCountToDisplaySize(downloadPathDir.exists() ? FileUtils.sizeOfDirectory(downloadPathDir) : 0);

				String usage = AppHelper.getInstance().getStorageSpaceText(downloadRootPath);
				// A null usage text is replaced so the storage row shows a readable message.
				if (usage == null) {
					usage = "Not Available!";
				}
				result[1] = usage;
			} catch (Throwable ex) {
				ex.printStackTrace();
			}

			activity.runOnUiThread(() -> applyResults(result));
		}
	}


	/**
	 * Synchronises local preferences with the account data stored for the signed-in email.
	 * signingOut selects the sign-out path. Otherwise, fullSync true imports the cloud data
	 * without clearing local data and uploads the result, and fullSync false replaces local data
	 * with the cloud copy. Import progress arrives through the ProgressListener callback.
	 */
	private class SyncTask implements Runnable, ProgressListener {

		private Activity activity;
		private ProgressDialog progress;
		private boolean signingOut;
		private boolean fullSync;

		public SyncTask(Activity activity, boolean signingOut, boolean fullSync) {
			this.activity = activity;
			this.signingOut = signingOut;
			this.fullSync = fullSync;
		}

		/**
		 * Runs on the UI thread at the start of run. It stops the update service if it is running,
		 * then shows a non-cancelable 0–100 bar that is dismissed by finishSync or by
		 * showSyncFailed.
		 */
		private void showProgressDialog() {
			// Stop service
			if (AppHelper.getInstance().isServiceRunning(MangaUpdateService.class))	{
				AppHelper.getInstance().getCurrentActivity().stopService(new Intent(activity, MangaUpdateService.class));
			}

			progress = new ProgressDialog(activity);
			progress.setIndeterminate(false);
			progress.setMax(100);
			progress.setCancelable(false);
			progress.setMessage(AppHelper.getStringRes(R.string.please_wait));
			progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progress.show();
		}

		/**
		 * The fixed progress steps are 10 after preparation, 40 once restore data is found, 80
		 * after an import plus backup, and 100 before finishSync; onProgressUpdate may set values
		 * in between.
		 */
		private void setProgressStart() {
			progress.setProgress(10);
		}

		private void setProgressAfterCloudSync() {
			progress.setProgress(80);
		}

		/**
		 * All four failure handlers show the same dialog through showSyncFailed.
		 */
		private void handleAccountError() {
			showSyncFailed();
		}

		private void handleCloudError() {
			showSyncFailed();
		}

		private void handleMissingData() {
			showSyncFailed();
		}

		private void setProgressHalf() {
			progress.setProgress(40);
		}

		private void handleSyncError() {
			showSyncFailed();
		}

		/**
		 * Static helper used as the Close button action; it ignores the button id.
		 */
		private static void dismissDialog(final DialogInterface dialog, final int id) {
			dialog.dismiss();
		}

		/**
		 * Ends a failed sync by dismissing the bar and restarting the update service stopped in
		 * showProgressDialog, because finishSync is not reached on this path.
		 */
		private void showSyncFailed() {
			progress.dismiss();
			restartUpdateService();

			AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
			alertDialog.setTitle("Sync Failed");
			alertDialog.setMessage("Can't synchronize data. Please check your connection and try again!");
			alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Close", (di, i) -> dismissDialog(di, i));
			alertDialog.show();
		}

		private void setProgressValue(int progressValue) {
			progress.setProgress(progressValue);
		}

		private void setProgressComplete() {
			progress.setProgress(100);
		}

		private void setProgressAfterAccountSync() {
			progress.setProgress(80);
		}

		private void onSyncComplete() {
			finishSync();
		}

		/**
		 * Runs on the executor thread. Step one trims cached page lists of mangas that are not
		 * downloaded, and step two runs the chosen sync path. Any throw in step two shows the
		 * failure dialog, and only a path that reaches the end calls onSyncComplete.
		 */
		@Override
		public void run() {
			activity.runOnUiThread(() -> showProgressDialog());

			try {
				// For each manga stored under a MANGA- preference key whose name is not in
				// DOWNLOAD, every chapter's image list is emptied and saved. The scan repeats once
				// per DOWNLOAD entry, an empty DOWNLOAD list skips it, and errors here are only
				// logged without stopping the sync.
				final ArrayList<String> downList = AppHelper.getInstance().getPrefs(activity).getStringList("DOWNLOAD");
				for (String mangaKey : downList) {
					MangaInfo mangaInfo;
					final HashMap<String, ?> prefsMap = (HashMap<String, ?>) AppHelper.getInstance().getPrefs(activity).getAll();
					for (String key : prefsMap.keySet()) {
						if (key.startsWith("MANGA-")) {
							if (!downList.contains(key.replaceFirst("MANGA-", ""))) {
								mangaInfo = MangaJsonStore.parseManga((String) prefsMap.get(key));
								for (int i = 0; i < mangaInfo.chapterList.size(); i++) {
									mangaInfo.chapterList.get(i).imageList.clear();
									MangaJsonStore.saveManga(mangaInfo);
								}
							}
						}
					}
				}
			} catch (Throwable ex) {
				ex.printStackTrace();
			}

			try {

				SharedPreferences logInfo = activity.getSharedPreferences("MangaOnlineInfo", Context.MODE_PRIVATE);
				String accountName = logInfo.getString("Email", "");

				if (signingOut) {

					// Sign-out path: the cloud copy is imported into local preferences and the
					// combined data is backed up, both before finishSync removes the account
					// locally.
					MangaEnglishSource.getInstance().importPreferences(AppHelper.loadAccountData("MangaOnline", accountName), this);

					activity.runOnUiThread(() -> setProgressAfterAccountSync());

					// A failed backup ends the run here with the failure dialog, and the stored
					// email stays in place because finishSync is never reached.
					if (!AppHelper.backupAccountData("MangaOnline", accountName)) {
						activity.runOnUiThread(() -> handleAccountError());
						return;
					}
				} else {

					// This path loads the account data first and wipes local storage and all
					// preferences only when that data is not null.
					HashMap accountData = fullSync ? null : AppHelper.loadAccountData("MangaOnline", accountName);
					if (!fullSync && accountData != null) {
						// cleanDirectory deletes the contents but keeps the directories. Local
						// data is wiped only after the cloud copy loaded, so a failed load leaves
						// it intact.
						File rootDir = new File(AppHelper.storageRootPath);
						if (rootDir.exists()) {
							FileUtils.cleanDirectory(rootDir);
						}

						File dstDir = new File(AppHelper.currentDownloadPath);
						if (dstDir.exists()) {
							FileUtils.cleanDirectory(dstDir);
						}

						AppHelper.getInstance().getPrefs(activity).clear();
					}

					activity.runOnUiThread(() -> setProgressStart());

					// Keep-local path: load and import the cloud data without clearing local data
					// first, then upload the result.
					if (fullSync) {
						MangaEnglishSource.getInstance().importPreferences(AppHelper.loadAccountData("MangaOnline", accountName), this);

						activity.runOnUiThread(() -> setProgressAfterCloudSync());

						if (!AppHelper.backupAccountData("MangaOnline", accountName)) {
							activity.runOnUiThread(() -> handleCloudError());
							return;
						}
					} else {
						// Restore path: a null cloud copy ends in the failure dialog with local
						// data untouched. Otherwise local data was already wiped above and the
						// cloud copy is imported.
						if (accountData != null) {
							activity.runOnUiThread(() -> setProgressHalf());
						} else {
							activity.runOnUiThread(() -> handleMissingData());
							return;
						}
						
						MangaEnglishSource.getInstance().importPreferences(accountData, this);
					}
				}

				activity.runOnUiThread(() -> setProgressComplete());
			} catch (Throwable ex) {
				// Any throw in the sync paths, including from cleanDirectory, leads to the failure
				// dialog.
				ex.printStackTrace();
				activity.runOnUiThread(() -> handleSyncError());
				return;
			}

			activity.runOnUiThread(() -> onSyncComplete());
		}

		/**
		 * Called by importPreferences, possibly off the UI thread, so each value is posted to the
		 * UI thread.
		 */
		@Override
		public void onProgressUpdate(int progressValue) {
			activity.runOnUiThread(() -> setProgressValue(progressValue));
		}

		/**
		 * Runs on the UI thread after a successful sync. Sign-out clears the stored email and the
		 * ads-removed flag, resets row 16 to the cached price, asks to wipe local data and signs
		 * out. The other paths restart the update service and re-measure with a fragment reload.
		 */
		private void finishSync() {
			progress.dismiss();

			SharedPreferences logInfo = activity.getSharedPreferences("MangaOnlineInfo", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = logInfo.edit();

			if (signingOut) {
				try {
					// Clear preferences after logout
					// But still keep removeads
					editor.remove("Email");
					editor.remove("EmailName");
					editor.apply();

					AppHelper.getInstance().getPrefsHelper().putBoolean("removeads", false);
					AdManager.adsRemoved = false;

					// Row 16 falls back to the localized price cached in onCreateView, or to the
					// built-in default when none was cached.
					mItems.get(16).value = logInfo.getString("removeads", "$9.99");

					// Clear data after logout
					cleanData(true);
					// cleanData(true) only opens a confirmation dialog, so the wipe happens later
					// and only if confirmed, while the sign-in button is shown right away.
					updateUI(false);
				} catch (Throwable ex) {
					ex.printStackTrace();
				} finally {
					// Runs even if the cleanup threw, so access is revoked and the client signed
					// out either way; revokeAccess also resets the buttons when it completes.
					try {
						progress.dismiss();
						revokeAccess();
						AppHelper.getInstance().getGoogleSignInClient().signOut();
					} catch (Throwable ex) {
						ex.printStackTrace();
					}
				}
			} else {
				// The service is restarted only on a successful non-sign-out sync; after sign-out
				// it stays stopped.
				restartUpdateService();

				settingExecutor.execute(new StorageSizeTask(activity, true));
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
					Intent updateIntent = new Intent(activity, MangaUpdateService.class);
					updateIntent.putStringArrayListExtra("FAVORITES", AppHelper.getInstance().getPrefs(activity).getStringList("FAVORITES"));
					updateIntent.putStringArrayListExtra("FOLLOW", AppHelper.getInstance().getPrefs(activity).getStringList("FOLLOW"));
					// If starting throws, the error is only logged and the sync outcome is
					// unchanged.
					activity.startService(updateIntent);
				} catch (Throwable ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	/**
	 * On success, stores the email and display name in MangaOnlineInfo, starts an async VIP check
	 * that ticks row 16, asks whether to restore or keep local data, shows the account controls
	 * and calls getDriveService with the account. On failure, shows the sign-in button and a
	 * toast.
	 */
	private void handleSignInResult(Intent intent) {

		Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(intent);
		task
				.addOnSuccessListener(googleAccount -> {
					((TextView) rootView.findViewById(R.id.txtEmail)).setText(googleAccount.getDisplayName());

					SharedPreferences logInfo = mActivity.getSharedPreferences("MangaOnlineInfo", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = logInfo.edit();
					editor.putString("Email", googleAccount.getEmail());
					editor.putString("EmailName", googleAccount.getDisplayName());
					editor.apply();

					AppHelper.getInstance().checkVipStatusAsync(googleAccount.getEmail(), new SuccessCallback() {

						@Override
						public void onSuccess() {
							// The callback may arrive off the UI thread, so the row change and
							// adapter refresh are posted.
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

	/**
	 * Restore starts a SyncTask that replaces local data with the backup; keep-local starts one
	 * that imports the backup into local data and uploads. Both clear the keep-menu flag first.
	 */
	private void msgDataInfo() {

		AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();

		alertDialog.setMessage(AppHelper.getStringRes(R.string.sync_has_backup));

		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, AppHelper.getStringRes(R.string.sync_restore), (di, i) -> {
			di.dismiss();
			AppHelper.getInstance().setKeepMenu(mActivity, false);
			settingExecutor.execute(new SyncTask(mActivity, false, false));
		});

		alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, AppHelper.getStringRes(R.string.sync_keep_local), (di, i) -> {
			di.dismiss();
			AppHelper.getInstance().setKeepMenu(mActivity, false);
			settingExecutor.execute(new SyncTask(mActivity, false, true));
		});

		alertDialog.show();
	}

	/**
	 * The completion listener runs whether revoking succeeds or fails and resets the buttons to
	 * the signed-out state.
	 */
	private void revokeAccess() {
		try {
			AppHelper.getInstance().getGoogleSignInClient().revokeAccess().addOnCompleteListener(task -> updateUI(false));
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * After confirmation, queues the sign-out SyncTask, which backs up before finishSync clears
	 * the account.
	 */
	private void signOut() {
		AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();

		alertDialog.setMessage(AppHelper.getStringRes(R.string.sign_out_confirm));

		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, AppHelper.getStringRes(R.string.ok), (di, i) -> {
			di.dismiss();
			settingExecutor.execute(new SyncTask(mActivity, true, false));
		});
		alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, AppHelper.getStringRes(R.string.no), (di, i) -> {
			di.dismiss();
		});
		alertDialog.show();
	}

	/**
	 * Toggles the sign-in button against the account-management and sign-out sections; rootView
	 * must already be inflated.
	 */
	private void updateUI(boolean signedIn) {
		if (signedIn) {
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
	 * With hasAccount, confirms and then wipes both storage folders plus all preferences. Without
	 * it, offers three choices: 0 wipes folders and preferences, 1 resets the download state of
	 * each downloaded manga and wipes folders, 2 empties FAVORITES. Each ends by dismissing a
	 * spinner and re-measuring with a fragment reload.
	 */
	public void cleanData(boolean hasAccount) {

		if (hasAccount) {
			AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
			alertDialog.setMessage(AppHelper.getStringRes(R.string.sync_confirm));
			alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, AppHelper.getStringRes(R.string.ok), (dialog, which) -> {
				final ProgressDialog progress = ProgressDialog.show(mActivity, null, AppHelper.getStringRes(R.string.please_wait), false, false);
				// Runs on a new thread rather than settingExecutor, so it is not ordered after
				// queued tasks. The finally block clears preferences even if deleting files threw.
				new Thread(() -> {
					try {
						File rootDir = new File(AppHelper.storageRootPath);
						if (rootDir.exists()) {
							FileUtils.cleanDirectory(rootDir);
						}

						File dstDir = new File(AppHelper.currentDownloadPath);
						if (dstDir.exists()) {
							FileUtils.cleanDirectory(dstDir);
						}
					} catch (Throwable ex) {
						ex.printStackTrace();
					} finally {
						mActivity.runOnUiThread(() -> {
							AppHelper.getInstance().getPrefs(mActivity).clear();
							progress.dismiss();

							settingExecutor.execute(new StorageSizeTask(mActivity, true));
						});
					}
				}).start();
			});
			alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, AppHelper.getStringRes(R.string.no), (dialog, which) -> {
				dialog.dismiss();
			});
			alertDialog.show();
		} else {
			final CharSequence[] items = {AppHelper.getStringRes(R.string.clean_data_cache), AppHelper.getStringRes(R.string.clean_data_downloads), AppHelper.getStringRes(R.string.clean_data_all)};

			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
			builder.setTitle(AppHelper.getStringRes(R.string.clean_data_title));
			builder.setItems(items, (dialog, item) -> {
				// The spinner is created before the switch, so every branch, including default,
				// dismisses it.
				final ProgressDialog progress = ProgressDialog.show(mActivity, null, AppHelper.getStringRes(R.string.please_wait), false, false);
				switch (item) {
					case 0:
						new Thread(() -> {
							try {
								File rootDir = new File(AppHelper.storageRootPath);
								if (rootDir.exists()) {
									FileUtils.cleanDirectory(rootDir);
								}

								File dstDir = new File(AppHelper.currentDownloadPath);
								if (dstDir.exists()) {
									FileUtils.cleanDirectory(dstDir);
								}
							} catch (Throwable ex) {
								ex.printStackTrace();
							} finally {
								mActivity.runOnUiThread(() -> {
									AppHelper.getInstance().getPrefs(mActivity).clear();
									AppHelper.getInstance().setKeepMenu(getContext(), true);
									progress.dismiss();

									settingExecutor.execute(new StorageSizeTask(mActivity, true));
								});
							}
						}).start();
						break;
					case 1:
						new Thread(() -> {
							try {
								ArrayList<String> downList = AppHelper.getInstance().getPrefs(mActivity).getStringList("DOWNLOAD");
								// For each downloaded manga: cancel its running task, then clear
								// isDownloading, each chapter's status, count and image list, and
								// the storage field before the files are deleted.
								for (String mangaKey : downList) {
									AppHelper.getInstance().cancelTask(mangaKey);
									MangaInfo manga = MangaJsonStore.loadManga(mangaKey);
									if (manga != null) {
										manga.isDownloading = false;
										for (MangaInfo.ChapterInfo chapter : manga.chapterList) {
											chapter.downloadStatus = 0;
											chapter.downloadNumber = 0;
											chapter.imageList.clear();
										}
										manga.storage = "";

										MangaJsonStore.saveManga(manga);
									}
								}

								File rootDir = new File(AppHelper.storageRootPath);
								if (rootDir.exists()) {
									FileUtils.cleanDirectory(rootDir);
								}

								File dstDir = new File(AppHelper.currentDownloadPath);
								if (dstDir.exists()) {
									FileUtils.cleanDirectory(dstDir);
								}
							} catch (Throwable ex) {
								ex.printStackTrace();
							} finally {
								mActivity.runOnUiThread(() -> {
									// Only DOWNLOAD is reset here; other preference lists are
									// kept, unlike choice 0.
									AppHelper.getInstance().getPrefs(mActivity).putStringList("DOWNLOAD", new ArrayList<>());
									AppHelper.getInstance().setKeepMenu(getContext(), true);
									progress.dismiss();

									settingExecutor.execute(new StorageSizeTask(mActivity, true));
								});
							}
						}).start();
						break;
					case 2:
						// Only FAVORITES is emptied and no files are touched; the thread only hops
						// back to the UI thread.
						new Thread(() -> mActivity.runOnUiThread(() -> {
							AppHelper.getInstance().getPrefs(mActivity).putStringList("FAVORITES", new ArrayList<>());
							AppHelper.getInstance().setKeepMenu(getContext(), true);
							progress.dismiss();

							settingExecutor.execute(new StorageSizeTask(mActivity, true));
						})).start();
						break;
					// Not reachable with the three listed choices; it would dismiss the spinner
					// and the list.
					default:
						progress.dismiss();
						dialog.dismiss();
						break;
				}
			});
			builder.setNegativeButton(AppHelper.getStringRes(R.string.cancel), (dialog, which) -> {
				dialog.dismiss();
			});
			builder.show();
		}
	}

	/**
	 * Re-measures storage without reloading the fragment, so only the adapter is refreshed.
	 */
	public void refreshData() {
		settingExecutor.execute(new StorageSizeTask(mActivity, false));
	}

	/**
	 * Row 16 switches to the tick later in onResume once AdManager.adsRemoved is set.
	 */
	public void removeAds() {
		AppHelper.getInstance().connectBilling(mActivity);
	}

	/**
	 * The host must be a Main, which is told that section 6 is attached; any other activity type
	 * throws ClassCastException.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		((Main) activity).onSectionAttached(6);
	}

	/**
	 * Inflates the layout, wires the buttons, caches the localized remove-ads price, builds the
	 * rows in a fixed order and starts a storage measurement without reload.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_setting, container, false);
		mActivity = getActivity() == null ? AppHelper.getInstance().getCurrentActivity() : getActivity();

		rootView.findViewById(R.id.btnSignIn).setOnClickListener(v -> signIn());

		rootView.findViewById(R.id.btnSignOut).setOnClickListener(v -> signOut());

		rootView.findViewById(R.id.btnDeleteAcc).setOnClickListener(v -> deleteAcc());

		txtFavorites = rootView.findViewById(R.id.txtFavorites);
		txtFollow = rootView.findViewById(R.id.txtFollow);
		txtDownload = rootView.findViewById(R.id.txtDownload);
		txtRecent = rootView.findViewById(R.id.txtRecent);
		txtSyncDate = rootView.findViewById(R.id.txtSyncDate);
		btnSync = rootView.findViewById(R.id.btnSync);

		btnSync.setOnClickListener(btn -> {
			YoYo.with(Techniques.Wave)
					.duration(500)
					.playOn(btn);

			// The sync button runs the keep-local sync: import the backup, then upload.
			settingExecutor.execute(new SyncTask(mActivity, false, true));
		});

		SharedPreferences logInfo = mActivity.getSharedPreferences("MangaOnlineInfo", Context.MODE_PRIVATE);

		String priceTxt = logInfo.getString("removeads", "$9.99");

		// Storage volumes are looked up once and kept in a static field for later calls.
		if (AppHelper.storageVolumes == null) {
			AppHelper.storageVolumes = AppUtils.getStorageVolumes(mActivity);
		}

		// When ads are not removed and billing details are loaded, the "removeads" product price
		// is stored in MangaOnlineInfo, so later fallbacks such as after sign-out show the
		// localized price instead of the default.
		if (!AdManager.adsRemoved) {
			// Get local price remove ads
			if (AppHelper.getInstance().skuDetailsList != null) {
				for (final SkuDetails skuDetails : AppHelper.getInstance().skuDetailsList) {
					final String sku = skuDetails.getSku();
					final String price = skuDetails.getPrice();
					if (sku.equals("removeads")) {
						final SharedPreferences.Editor editor = logInfo.edit();
						editor.putString("removeads", price);
						editor.apply();

						priceTxt = price;
					}
				}
			}
		}

		listSetting = rootView.findViewById(R.id.listSetting);

		// The stored source name is shown in upper case followed by two spaces.
		final String mangaRoot = mActivity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).getString("MANGA-SOURCE", "").toUpperCase();

		// Rows must keep their order: rows 11, 12 and 16 are addressed by index elsewhere, and
		// rows with icon 0 and empty text act as separators. The optional donate row comes after
		// row 16, so it shifts only later rows.
		mItems.clear();
		mItems.add(new SettingItem(R.drawable.ic_smile_header, "Anime World – Best Anime App", ""));
		mItems.add(new SettingItem(R.drawable.ic_action_logout, AppHelper.getStringRes(R.string.settings_manga_source), mangaRoot + "  "));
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
		// The block-list row shows the number of BLOCK entries as text.
		mItems.add(new SettingItem(R.drawable.ic_blocked, AppHelper.getStringRes(R.string.settings_block_list), AppHelper.getInstance().getPrefs(mActivity).getStringList("BLOCK").size() + ""));
		mItems.add(new SettingItem(0, "", ""));
		if (AdManager.adsRemoved) {
			mItems.add(new SettingItem(R.drawable.ic_remove_ads, AppHelper.getStringRes(R.string.settings_remove_ads), "✔"));
		} else {
			mItems.add(new SettingItem(R.drawable.ic_remove_ads, AppHelper.getStringRes(R.string.settings_remove_ads), priceTxt));
		}

		if (!AppHelper.isBlank(logInfo.getString("Email", ""))) {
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

		// The adapter gets this same mItems list, so index writes followed by notifyDataSetChanged
		// show up in the list.
		mSettingAdapter = new SettingAdap(this, mActivity, R.layout.setting_item, mItems);

		listSetting.setAdapter(mSettingAdapter);
		listSetting.setLayoutManager(new LinearLayoutManager(getContext()));
		listSetting.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 1));
		listSetting.addItemDecoration(new VerticalSpaceItemDecorator(2));

		// Fills rows 11 and 12 in the background; reloadFragment is false, so only the adapter
		// refreshes.
		settingExecutor.execute(new StorageSizeTask(mActivity, false));
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Show the purchased mark once ads are removed
		if (AdManager.adsRemoved && !mItems.get(16).value.equalsIgnoreCase("✔")) {
			// Covers purchases completed while away: the tick is set only when row 16 does not
			// show it yet.
			mItems.get(16).value = "✔";
			mSettingAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Shows the stored email, not the display name set at sign-in, and toggles the account
	 * controls by whether an email is stored.
	 */
	@Override
	public void onStart() {
		super.onStart();

		final SharedPreferences logInfo = mActivity.getSharedPreferences("MangaOnlineInfo", Context.MODE_PRIVATE);
		if (logInfo.getString("Email", "").isEmpty()) {
			updateUI(false);
		} else {
			((TextView) rootView.findViewById(R.id.txtEmail)).setText(logInfo.getString("Email", ""));
			updateUI(true);
		}
	}

	/**
	 * After confirmation, deletes the backup on settingExecutor. On failure it shows an error and
	 * keeps the account; on success it clears the account state the way sign-out does, without a
	 * backup first.
	 */
	private void deleteAcc() {
		AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();

		alertDialog.setMessage(AppHelper.getStringRes(R.string.delete_backup_confirm));

		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, AppHelper.getStringRes(R.string.ok), (di, i) -> {
			di.dismiss();

			final SharedPreferences logInfo = mActivity.getSharedPreferences("MangaOnlineInfo", Context.MODE_PRIVATE);
			String accName = logInfo.getString("Email", "");
			// Queued behind any running sync, since the executor is single-threaded.
			settingExecutor.execute(() -> {
			boolean result = AppHelper.deleteAccountData("MangaOnline", accName);
			mActivity.runOnUiThread(() -> {
			if (!result) {
				AlertDialog errorDialog = new AlertDialog.Builder(mActivity).create();
				errorDialog.setTitle("Action failed");
				errorDialog.setMessage("Failed to delete account. Please check your connection and try again!");
				errorDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Close", (dialog, which) -> {
					dialog.dismiss();
				});
				errorDialog.show();
				return;
			}

			final SharedPreferences.Editor editor = logInfo.edit();
			try {
				editor.remove("Email");
				editor.remove("EmailName");
				editor.apply();

				AppHelper.getInstance().getPrefsHelper().putBoolean("removeads", false);
				AdManager.adsRemoved = false;

				mItems.get(16).value = logInfo.getString("removeads", "$9.99");

				// Clear data after logout
				cleanData(true);
				updateUI(false);
			} catch (Throwable ex) {
				ex.printStackTrace();
			} finally {
				try {
					revokeAccess();
					AppHelper.getInstance().getGoogleSignInClient().signOut();
				} catch (Throwable ex) {
					ex.printStackTrace();
				}
			}
			});
			});
		});
		alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, AppHelper.getStringRes(R.string.no), (di, i) -> {
			di.dismiss();
		});
		alertDialog.show();
	}

	/**
	 * Only request code 1, used by signIn, is handled; errors while handling it are logged and
	 * dropped.
	 */
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, Intent intent) {
		switch (requestCode) {
			case 1://signIn
				try {
					handleSignInResult(intent);
				} catch (Throwable ex) {
					ex.printStackTrace();
				}
				break;
		}
	}

	// Starts the activity only when there is an intent to start
	public static void safeStartActivityForResult(Fragment fragment, Intent intent, int requestCode) {
		// The call is logged before the null check, so it is logged even when nothing starts.
		Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/Fragment;->startActivityForResult(Landroid/content/Intent;I)V");
		if (intent == null) {
			return;
		}
		fragment.startActivityForResult(intent, requestCode);
	}

	private void signIn() {
		// Request code 1 must match the case in onActivityResult.
		safeStartActivityForResult(this, AppHelper.getInstance().getGoogleSignInClient().getSignInIntent(), 1);
	}
}
