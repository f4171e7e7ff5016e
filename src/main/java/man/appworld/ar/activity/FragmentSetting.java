/*
 * Runs the settings screen: it builds a list of setting rows, shows account counters and storage
 * use, and drives Google sign-in, account sync, sign-out, account deletion and local data
 * clearing. Background work goes through one static single-thread executor, so each SyncTask and
 * StatsLoadTask runs one at a time in the order it was queued, and posts its UI changes back with
 * runOnUiThread. A sync stops the update service and restores or backs up the account data. Then
 * finishSync either clears the local account, or restarts the service and queues a StatsLoadTask
 * that replaces this fragment with a fresh instance. Several methods write rows by position: index
 * 11 is app memory, 12 is clean data and 16 is remove ads.
 */
package man.appworld.ar.activity;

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
import man.appworld.ar.adapter.SettingAdap;
import man.appworld.ar.service.MangaUpdateService;
import man.appworld.module.MangaInfo;

import app.core.AdManager;
import app.core.MangaArabSource;
import app.core.MangaJsonStore;
import app.core.ProgressListener;
import app.core.SettingItem;
import app.core.SuccessCallback;

import org.apache.commons.io.FileUtils;

public class FragmentSetting extends Fragment {
    @SuppressWarnings("unused")
    private static final String TAG = "FragmentSetting.SignIn";
    private View rootView;
    Activity mActivity;
    private TextView txtFavorites, txtFollow, txtDownload, txtRecent, txtSyncDate;
    private ImageButton btnSync;
    RecyclerView listSetting;
    SettingAdap mSettingAdapter;
    /**
     * Rows are kept in display order, so the positions written elsewhere (11, 12, 16) depend on
     * the order of the adds in onCreateView.
     */
    ArrayList<SettingItem> mItems = new ArrayList<>();
    /**
     * The executor is static, so every instance of this fragment shares its single worker thread.
     * A sync queued behind a stats load waits for that load to finish, and the reverse holds too.
     */
    private static Executor settingExecutor = Executors.newSingleThreadExecutor();
    /**
     * Set to false on the UI thread when a StatsLoadTask starts, and set to true when that task
     * writes its results into the rows.
     */
    Boolean isLoaded = false;

    /**
     * Asks for confirmation, then deletes the remote account data for the stored email on the
     * shared executor. Because of that, the deletion waits behind any sync already queued. On
     * success it clears the local account the same way the sign-out branch of finishSync does; on
     * failure it only shows an error dialog.
     */
    private void deleteAcc() {
        AlertDialog dialog = new AlertDialog.Builder(mActivity).create();
        dialog.setMessage(AppHelper.getStringRes(R.string.dialog_Delete_Email));
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, AppHelper.getStringRes(R.string.dialog_yes), (dialog1, which) -> {
            dialog1.dismiss();
            SharedPreferences cache = mActivity.getSharedPreferences("MangaArabInfo", Activity.MODE_PRIVATE);
            settingExecutor.execute(() -> {
            Boolean delSuccess = AppHelper.deleteAccountData("MangaArab", cache.getString("Email", ""));
            // deleteAccountData runs on the executor thread, so the outcome goes back to the main
            // thread before any dialog or view is touched.
            mActivity.runOnUiThread(() -> {
            if (!delSuccess) {
                AlertDialog delDialog = new AlertDialog.Builder(mActivity).create();
                delDialog.setTitle("Action failed");
                delDialog.setMessage("Failed to delete account. Please check your connection and try again!");
                delDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Close", (dialog11, which1) -> dialog11.dismiss());
                delDialog.show();
            } else {
                SharedPreferences.Editor editor = cache.edit();
                try {
                    editor.remove("Email");
                    editor.remove("EmailName");
                    editor.apply();
                    // Ad removal is tied to the account, so it is switched off both in prefs and
                    // in the static AdManager flag.
                    AppHelper.getInstance().getPrefsHelper().putBoolean("removeads", false);
                    AdManager.adsRemoved = false;
                    // Row 16 goes back to showing a price: the one cached under "removeads", or
                    // "$9.99" if none is cached.
                    mItems.get(16).value = cache.getString("removeads", "$9.99");
                    // cleanData(true) only opens another confirmation dialog. Local files and
                    // prefs are wiped only if the user also confirms that dialog.
                    cleanData(true);
                    updateUI(false);
                } catch (Throwable e) {
                    e.printStackTrace();
                } finally {
                    // Because this is in a finally block, revoking Google access and signing out
                    // still happen when the local cleanup above throws.
                    try {
                        revokeAccess();
                        AppHelper.getInstance().getGoogleSignInClient().signOut();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }
            });
            });
        });

        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, AppHelper.getStringRes(R.string.dialog_no), (dialog12, which) -> dialog12.dismiss());
        dialog.show();
    }

    /**
     * The Task listeners run once the sign-in intent is resolved. On success, the email and
     * display name go into the MangaArabInfo prefs, which onStart and both tasks read to decide
     * whether a user is signed in. On failure, only the sign-in button is shown again.
     */
    private void handleSignInResult(Intent data) {
        GoogleSignIn.getSignedInAccountFromIntent(data)
                .addOnSuccessListener(account -> {
                    // The display name is shown here. onStart later replaces it with the stored
                    // email address.
                    TextView email = rootView.findViewById(R.id.iduser);
                    email.setText(account.getDisplayName());
                    SharedPreferences cache = mActivity.getSharedPreferences("MangaArabInfo", Activity.MODE_PRIVATE);
                    SharedPreferences.Editor editor = cache.edit();
                    editor.putString("Email", account.getEmail());
                    editor.putString("EmailName", account.getDisplayName());
                    editor.apply();
                    // The VIP check is asynchronous, so its callback switches to the UI thread
                    // before it marks row 16 with a tick and refreshes the list.
                    AppHelper.getInstance().checkVipStatusAsync(account.getEmail(), new SuccessCallback() {
                        @Override
                        public void onSuccess() {
                            mActivity.runOnUiThread(() -> {
                                mItems.get(16).value = "✔";
                                mSettingAdapter.notifyDataSetChanged();
                            });
                        }
                    });
                    // The sync choice is offered only after the email has been written, because
                    // SyncTask reads the email from those prefs.
                    msgDataInfo();
                    updateUI(true);
                    AppHelper.getInstance().getDriveService(account);
                }).addOnFailureListener(e -> {
            updateUI(false);
            Toast.makeText(mActivity, "Failed to sign in. Please try again!", Toast.LENGTH_LONG).show();
        });
    }

    /**
     * Offers two sync modes. The "all" button queues a full sync (reload false): it loads the
     * account data and wipes local files and prefs before restoring. The "new data" button queues
     * a reload sync: it restores, then backs up, without clearing anything.
     */
    private void msgDataInfo() {
        AlertDialog dialog = new AlertDialog.Builder(mActivity).create();
        dialog.setMessage(AppHelper.getStringRes(R.string.dialog_Sync_Data));
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, AppHelper.getStringRes(R.string.dialog_all), (dialog13, which) -> {
            dialog13.dismiss();
            // The keep-menu flag is cleared here before either sync. finishSync clears it again
            // when the sync completes.
            AppHelper.getInstance().setKeepMenu(mActivity, false);
            Runnable task = new SyncTask(mActivity, false, false);
            settingExecutor.execute(task);
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, AppHelper.getStringRes(R.string.dialog_New_Data), (dialog14, which) -> {
            dialog14.dismiss();
            AppHelper.getInstance().setKeepMenu(mActivity, false);
            Runnable task = new SyncTask(mActivity, false, true);
            settingExecutor.execute(task);
        });
        dialog.show();
    }

    /**
     * addOnCompleteListener fires on both success and failure, so the sign-out controls are hidden
     * however the revoke ends. Only exceptions thrown while starting the call are caught here.
     */
    private void revokeAccess() {
        try {
            AppHelper.getInstance().getGoogleSignInClient().revokeAccess()
                    .addOnCompleteListener(task -> updateUI(false));
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Confirming queues a SyncTask with signOut true. That task restores the account data and
     * backs it up before finishSync drops the local account. A failed backup leaves the user
     * signed in.
     */
    private void signOut() {
        AlertDialog dialog = new AlertDialog.Builder(mActivity).create();
        dialog.setMessage(AppHelper.getStringRes(R.string.dialog_SignOut));
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, AppHelper.getStringRes(R.string.dialog_yes), (dialog15, which) -> {
            dialog15.dismiss();
            Runnable task = new SyncTask(mActivity, true, false);
            settingExecutor.execute(task);
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, AppHelper.getStringRes(R.string.dialog_no), (dialog16, which) -> dialog16.dismiss());
        dialog.show();
    }

    /**
     * Swaps between the sign-in button and the signed-in container with its sign-out control. It
     * touches rootView, so every caller runs it on the UI thread.
     */
    private void updateUI(boolean isSignedIn) {
        if (isSignedIn) {
            rootView.findViewById(R.id.sign_in_button).setVisibility(View.GONE);
            rootView.findViewById(R.id.signin_out_container).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.sign_out_acc).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.sign_in_button).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.signin_out_container).setVisibility(View.GONE);
            rootView.findViewById(R.id.sign_out_acc).setVisibility(View.GONE);
        }
    }

    /**
     * Runs one sync on the shared executor. It also serves as the ProgressListener that
     * restoreBackup reports to. With signOut true, reload is ignored: the task restores then backs
     * up. With reload true, it restores then backs up. With both false, it loads, wipes local
     * data, then restores.
     */
    private class SyncTask implements Runnable, ProgressListener {
        /**
         * Created inside the first runnable posted to the main thread. The task posts its later
         * dialog updates after that runnable, so they find the dialog already set.
         */
        private ProgressDialog progressDialog;
        private Activity activity;
        private boolean signOut, reload;

        public SyncTask(Activity activity, boolean signOut, boolean reload) {
            this.activity = activity;
            this.signOut = signOut;
            this.reload = reload;
        }

        @Override
        public void run() {
            // Hiển thị progress dialog trên main thread
            activity.runOnUiThread(() -> {
                // The update service stays stopped during the sync. finishSync starts it again on
                // the non-sign-out path and the failure dialog after a failed sync, only if it is not
                // already running.
                if (AppHelper.getInstance().isServiceRunning(MangaUpdateService.class))
                    AppHelper.getInstance().getCurrentActivity().stopService(new Intent(activity, MangaUpdateService.class));

                progressDialog = new ProgressDialog(activity);
                progressDialog.setIndeterminate(false);
                progressDialog.setMax(100);
                progressDialog.setCancelable(false);
                progressDialog.setMessage(AppHelper.getStringRes(R.string.pd_wait));
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.show();
            });
            try {
                // For each entry in DOWNLOAD, this pass scans every prefs key. For MANGA- keys
                // whose id is not in DOWNLOAD, it clears the image lists of every chapter and
                // saves the manga. Example: with DOWNLOAD ["a"], "MANGA-b" is emptied and
                // "MANGA-a" is left alone. The pass repeats once per entry, and an empty DOWNLOAD
                // list skips it entirely.
                ArrayList<String> download = AppHelper.getInstance().getPrefs(activity).getStringList("DOWNLOAD");
                for (String s : download) {
                    // The values of MANGA- keys are read as JSON strings for
                    // MangaJsonStore.parseManga. A value of any other type fails the cast and ends
                    // this cleanup through the catch.
                    HashMap<String, ?> allEntries = (HashMap<String, ?>) AppHelper.getInstance().getPrefs(activity).getAll();
                    for (String key : allEntries.keySet()) {
                        if (key.startsWith("MANGA-") && !download.contains(key.replaceFirst("MANGA-", ""))) {
                            MangaInfo data = MangaJsonStore.parseManga((String) allEntries.get(key));
                            for (int i = 0; i < data.chapterList.size(); i++) {
                                data.chapterList.get(i).imageList.clear();
                                MangaJsonStore.saveManga(data);
                            }
                        }
                    }

                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            try {
                SharedPreferences cache = activity.getSharedPreferences("MangaArabInfo", Activity.MODE_PRIVATE);
                String email = cache.getString("Email", "");
                if (signOut) {
                    // On sign-out, the remote data is restored locally first and then backed up
                    // again, so the remote copy is written before the local account is dropped.
                    HashMap<String, ?> data = AppHelper.loadAccountData("MangaArab", email);
                    MangaArabSource.getInstance().restoreBackup(data, this);
                    activity.runOnUiThread(() -> progressDialog.setProgress(80));
                    // If the backup fails, run returns here before finishSync, so the email stays
                    // in the prefs and the user stays signed in.
                    boolean saved = AppHelper.backupAccountData("MangaArab", email);
                    if (!saved) {
                        activity.runOnUiThread(() -> {
                            progressDialog.dismiss();
                            showFailureDialog();
                        });
                        return;
                    }
                } else {
                    // Full sync: the account data is loaded first, and the files under both
                    // storage roots and all prefs are cleared only when that load is not null.
                    // The sync date that the load stored is kept across the clear.
                    HashMap<String, ?> fullData = reload ? null : AppHelper.loadAccountData("MangaArab", email);
                    if (!reload && fullData != null) {
                        String syncDate = AppHelper.getInstance().getSyncDate(activity);
                        File storageRoot = new File(AppHelper.storageRootPath);
                        if (storageRoot.exists())
                            FileUtils.cleanDirectory(storageRoot);
                        File downloadFolder = new File(AppHelper.currentDownloadPath);
                        if (downloadFolder.exists())
                            FileUtils.cleanDirectory(downloadFolder);
                        AppHelper.getInstance().getPrefs(activity).clear();
                        AppHelper.getInstance().setSyncDate(activity, syncDate);
                    }

                    // Both non-sign-out modes pass through progress 10 after the optional wipe and
                    // before any restore work.
                    activity.runOnUiThread(() -> progressDialog.setProgress(10));

                    // The reload mode follows the same restore-then-backup steps as sign-out. The
                    // two differ only in what finishSync does afterwards.
                    if (reload) {
                        HashMap<String, ?> data = AppHelper.loadAccountData("MangaArab", email);
                        MangaArabSource.getInstance().restoreBackup(data, this);
                        activity.runOnUiThread(() -> progressDialog.setProgress(80));
                        boolean saved = AppHelper.backupAccountData("MangaArab", email);
                        if (!saved) {
                            activity.runOnUiThread(() -> {
                                progressDialog.dismiss();
                                showFailureDialog();
                            });
                            return;
                        }
                    } else {
                        HashMap<String, ?> data = fullData;
                        // A null load counts as a failed sync. finishSync is not reached; the
                        // failure dialog restarts the update service.
                        if (data == null) {
                            activity.runOnUiThread(() -> {
                                progressDialog.dismiss();
                                showFailureDialog();
                            });

                            return;
                        }


                        // Set to 40 before restoring. restoreBackup can then move the bar through
                        // onProgressUpdate.
                        activity.runOnUiThread(() -> progressDialog.setProgress(40));

                        MangaArabSource.getInstance().restoreBackup(data, this);
                    }
                }
                // 100 is reached only when the chosen branch finishes without returning early or
                // throwing.
                activity.runOnUiThread(() -> progressDialog.setProgress(100));
            } catch (Throwable e) {
                // Any exception, including one from cleanDirectory or restoreBackup, dismisses the
                // progress dialog, shows the failure dialog and skips finishSync.
                e.printStackTrace();
                activity.runOnUiThread(() -> {
                    progressDialog.dismiss();
                    showFailureDialog();
                });
                return;
            }
            // finishSync dismisses dialogs and updates views, so it is posted to the main thread.
            activity.runOnUiThread(() -> finishSync());
        }

        /**
         * Each caller posts this to the UI thread. It restarts the update service first, because
         * run stopped it and finishSync is not reached after a failure.
         */
        private void showFailureDialog() {
            restartUpdateService();
            AlertDialog dialog = new AlertDialog.Builder(activity).create();
            dialog.setTitle("Sync Failed");
            dialog.setMessage("Can't synchronize data. Please check your connection and try again!");
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Close", (dialog17, which) -> dialog17.dismiss());
            dialog.show();
        }

        /**
         * On sign-out, it removes the stored email, resets ad removal and row 16, offers the local
         * data wipe, revokes access and signs out. Otherwise it restarts the update service and
         * queues a StatsLoadTask with recreate true. Both paths clear the keep-menu flag.
         */
        private void finishSync() {
            progressDialog.dismiss();
            SharedPreferences cache = activity.getSharedPreferences("MangaArabInfo", Activity.MODE_PRIVATE);
            if (signOut) {
                SharedPreferences.Editor editor = cache.edit();
                try {
                    editor.remove("Email");
                    editor.remove("EmailName");
                    editor.apply();
                    AppHelper.getInstance().getPrefsHelper().putBoolean("removeads", false);
                    AdManager.adsRemoved = false;
                    mItems.get(16).value = cache.getString("removeads", "$9.99");
                    cleanData(true);
                    updateUI(false);
                } catch (Throwable e) {
                    e.printStackTrace();
                } finally {
                    try {
                        // The progress dialog was already dismissed at the top of this method.
                        // Calling dismiss on a dialog that is no longer showing has no effect.
                        progressDialog.dismiss();
                        revokeAccess();
                        AppHelper.getInstance().getGoogleSignInClient().signOut();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            } else {
                restartUpdateService();
                // recreate true makes the stats load end by replacing this fragment, so the rows
                // are rebuilt from the prefs the sync just restored.
                settingExecutor.execute(new StatsLoadTask(activity, true));
            }
            AppHelper.getInstance().setKeepMenu(activity, false);
        }

        /**
         * The update service was stopped in run and is restarted here with the current
         * favorites and follow lists, but only if nothing else started it meanwhile.
         */
        private void restartUpdateService() {
            // The service receives the FAVORITES and FOLLOW lists as they are after the sync,
            // passed as string-list extras.
            if (!AppHelper.getInstance().isServiceRunning(MangaUpdateService.class)) try {
                Intent intent = new Intent(activity, MangaUpdateService.class);
                intent.putStringArrayListExtra("FAVORITES", AppHelper.getInstance().getPrefs(activity).getStringList("FAVORITES"));
                intent.putStringArrayListExtra("FOLLOW", AppHelper.getInstance().getPrefs(activity).getStringList("FOLLOW"));
                activity.startService(intent);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onProgressUpdate(int uploadProgress) {
            activity.runOnUiThread(() -> progressDialog.setProgress(uploadProgress));
        }
    }

    /**
     * Refreshes the stats in three steps. A first UI post fills the counters, but only when an
     * email is stored, and shows a spinner. The worker thread then measures the app folder and the
     * free space. A second UI post writes rows 11 and 12, closes the spinner, and either replaces
     * the fragment or refreshes the list.
     */
    private class StatsLoadTask implements Runnable {
        private ProgressDialog loadDialog;
        private Activity activity;
        private boolean recreate;

        /**
         * The reload argument is stored as recreate. When true, the load replaces the fragment
         * instead of refreshing the adapter.
         */
        public StatsLoadTask(Activity activity, boolean reload) {
            this.activity = activity;
            this.recreate = reload;
        }

        @Override
        public void run() {
            activity.runOnUiThread(() -> {
                isLoaded = false;
                SharedPreferences cache = activity.getSharedPreferences("MangaArabInfo", Activity.MODE_PRIVATE);
                String email = cache.getString("Email", "");
                if (!email.isEmpty()) try {
                    // Each counter is the size of a string list held in the prefs under FAVORITES,
                    // FOLLOW, DOWNLOAD or RECENT.
                    txtFavorites.setText(String.valueOf(AppHelper.getInstance().getPrefs(activity).getStringList("FAVORITES").size()));
                    txtFollow.setText(String.valueOf(AppHelper.getInstance().getPrefs(activity).getStringList("FOLLOW").size()));
                    txtDownload.setText(String.valueOf(AppHelper.getInstance().getPrefs(activity).getStringList("DOWNLOAD").size()));
                    txtRecent.setText(String.valueOf(AppHelper.getInstance().getPrefs(activity).getStringList("RECENT").size()));
                    txtSyncDate.setText("[" + AppHelper.getInstance().getSyncDate(activity) + "]");
                    txtSyncDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                loadDialog = new ProgressDialog(activity);
                loadDialog.setIndeterminate(false);
                loadDialog.setMessage(AppHelper.getStringRes(R.string.pd_loading));
                loadDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                loadDialog.show();
            });
            // If the size query throws, both entries stay null, and row 11 and row 12 receive
            // null.
            long usage = 0;
            String[] result = new String[2];
            try {
                String path = AppHelper.getStorageInfoPart(activity, false);
                // The measured folder is the one named after the app, under the storage path from
                // getStorageInfoPart. If it is missing, usage is 0.
                File storage = new File(AppHelper.getInstance().buildPath(path, AppHelper.getStringRes(R.string.app_name)));
                usage = storage.exists() ? FileUtils.sizeOfDirectory(storage) : 0;
                // Formats the size in whole units, rounded down. Example: 1,536,000 bytes is 1.46
                // MiB, which displays as "1 MB".
                result[0] = FileUtils.byteCountToDisplaySize(usage);
                result[1] = AppHelper.getInstance().getStorageSpaceText(path);
                if (result[1] == null) result[1] = "Not Available!";
            } catch (Throwable e) {
                e.printStackTrace();
            }

            activity.runOnUiThread(() -> {
                try {
                    isLoaded = true;
                    mItems.get(11).value = result[0];
                    mItems.get(12).info = result[1];
                    loadDialog.dismiss();
                    if (recreate) {
                        // getActivity() is used here rather than the stored activity. If the
                        // fragment has been detached, the resulting exception is caught and logged
                        // below.
                        FragmentManager fm = getActivity().getSupportFragmentManager();
                        FragmentTransaction ft = fm.beginTransaction();
                        // A new instance starts with an empty row list, so its onCreateView
                        // rebuilds every row from the current prefs.
                        Fragment f = FragmentSetting.newInstance();
                        ft.replace(R.id.container, f);
                        ft.commit();
                    } else mSettingAdapter.notifyDataSetChanged();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            });
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((Main) activity).onSectionAttached(6);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.frag_settings2, container, false);

        // Falls back to AppHelper's current activity when getActivity() returns null. The dialogs
        // and tasks below all use mActivity.
        mActivity = getActivity() == null ? AppHelper.getInstance().getCurrentActivity() : getActivity();
        rootView.findViewById(R.id.sign_in_button).setOnClickListener(v -> signIn());
        rootView.findViewById(R.id.sign_out_button).setOnClickListener(v -> signOut());
        rootView.findViewById(R.id.btnDelete).setOnClickListener(v -> deleteAcc());
        txtFavorites = rootView.findViewById(R.id.txtFavoritesNumber);
        txtFollow = rootView.findViewById(R.id.txtFollowNumber);
        txtDownload = rootView.findViewById(R.id.txtDownloadNumber);
        txtRecent = rootView.findViewById(R.id.txtRecentNumber);
        txtSyncDate = rootView.findViewById(R.id.txtSyncDate);
        btnSync = rootView.findViewById(R.id.btnSync);
        // A quick sync in reload mode: restore, then back up, with no local wipe. The wave
        // animation lasts 500 ms and runs while the task waits on the executor.
        btnSync.setOnClickListener(view -> {
            YoYo.with(Techniques.Wave)
                    .duration(500)
                    .playOn(view);
            Runnable task = new SyncTask(mActivity, false, true);
            settingExecutor.execute(task);
        });
        SharedPreferences cache = mActivity.getSharedPreferences("MangaArabInfo", Activity.MODE_PRIVATE);
        // The remove-ads price starts from the cached value, or "$9.99". It is replaced by the
        // billing price when product details are loaded and ads are not removed, and the new price
        // is cached for later resets.
        String removeadsPrice = cache.getString("removeads", "$9.99");
        // The storage volumes are looked up once and kept in a static field for later screens.
        if (AppHelper.storageVolumes == null)
            AppHelper.storageVolumes = AppUtils.getStorageVolumes(mActivity);


        if (!AdManager.adsRemoved && AppHelper.getInstance().skuDetailsList != null) {
            for (SkuDetails skuDetails : AppHelper.getInstance().skuDetailsList) {
                String sku = skuDetails.getSku();
                String price = skuDetails.getPrice();
                if (sku.equals("removeads")) {
                    SharedPreferences.Editor editor = cache.edit();
                    editor.putString("removeads", price);
                    editor.apply();
                    removeadsPrice = price;
                }
            }
        }
        listSetting = rootView.findViewById(R.id.list_slider_menu2);
        // The source name from RootInfo is shown upper-cased with two trailing spaces. Example:
        // "abc" shows as "ABC  ".
        String sourceName = mActivity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).getString("MANGA-SOURCE", "").toUpperCase() + "  ";
        // Rows with icon 0 and empty text (indices 2, 10, 15 and the one before Facebook) act as
        // separators between groups.
        mItems.add(new SettingItem(R.drawable.ic_system_update, "Anime World \u2013 Best Anime App", ""));
        mItems.add(new SettingItem(R.drawable.ic_change_source, AppHelper.getStringRes(R.string.setting_sources), sourceName));
        mItems.add(new SettingItem(0, "", ""));
        mItems.add(new SettingItem(R.drawable.ic_screen_lock_rotation, AppHelper.getStringRes(R.string.setting_Genre), ""));
        mItems.add(new SettingItem(R.drawable.ic_screen_lock_portrait, AppHelper.getStringRes(R.string.setting_Status), ""));
        mItems.add(new SettingItem(R.drawable.ic_theme, AppHelper.getStringRes(R.string.setting_Tag), ""));
        mItems.add(new SettingItem(R.drawable.ic_mirror, AppHelper.getStringRes(R.string.setting_Recent), ""));
        mItems.add(new SettingItem(R.drawable.ic_notification, AppHelper.getStringRes(R.string.setting_History), ""));
        mItems.add(new SettingItem(android.R.drawable.ic_menu_zoom, AppHelper.getStringRes(R.string.setting_Search), ""));
        mItems.add(new SettingItem(R.drawable.ic_page_number, AppHelper.getStringRes(R.string.setting_Categories), ""));
        mItems.add(new SettingItem(0, "", ""));
        // "...KB" is a placeholder until StatsLoadTask writes the measured size into this row,
        // index 11.
        mItems.add(new SettingItem(R.drawable.ic_delete, AppHelper.getStringRes(R.string.setting_AppMemory), "...KB"));
        mItems.add(new SettingItem(R.drawable.ic_sd_card, AppHelper.getStringRes(R.string.setting_Clean_Data), ""));
        mItems.add(new SettingItem(R.drawable.ic_image_long_strip, AppHelper.getStringRes(R.string.setting_BlockList), ""));
        mItems.add(new SettingItem(R.drawable.ic_web_page, AppHelper.getStringRes(R.string.setting_BlockedExt), "" + AppHelper.getInstance().getPrefs(mActivity).getStringList("BLOCK").size()));
        mItems.add(new SettingItem(0, "", ""));
        // Index 16: a tick when ads are removed, otherwise the price. deleteAcc, finishSync,
        // onResume and the VIP callback rewrite this row by index.
        if (AdManager.adsRemoved)
            mItems.add(new SettingItem(R.drawable.ic_support, AppHelper.getStringRes(R.string.setting_RemoveAds), "✔"));
        else
            mItems.add(new SettingItem(R.drawable.ic_support, AppHelper.getStringRes(R.string.setting_RemoveAds), removeadsPrice));
        // This row exists only when an email is stored. It comes after index 16, so only the rows
        // below it shift by one.
        if (!AppHelper.isBlank(cache.getString("Email", "")))
            mItems.add(new SettingItem(R.drawable.ic_donate, AppHelper.getStringRes(R.string.setting_LogIn), ""));
        mItems.add(new SettingItem(R.drawable.ic_action_rate, AppHelper.getStringRes(R.string.setting_Password), ""));
        mItems.add(new SettingItem(R.drawable.ic_action_share, AppHelper.getStringRes(R.string.setting_Pin), ""));
        mItems.add(new SettingItem(R.drawable.ic_rss, AppHelper.getStringRes(R.string.setting_Maintain), ""));
        mItems.add(new SettingItem(0, "", ""));
        mItems.add(new SettingItem(R.drawable.ic_facebook, "Facebook", ""));
        mItems.add(new SettingItem(R.drawable.ic_action_email, AppHelper.getStringRes(R.string.setting_Github), ""));
        mItems.add(new SettingItem(R.drawable.ic_privacy, AppHelper.getStringRes(R.string.setting_Rate), ""));
        mItems.add(new SettingItem(R.drawable.ic_about, AppHelper.getStringRes(R.string.setting_About), "4.14.2"));

        mSettingAdapter = new SettingAdap(this, mActivity, R.layout.settings_list_item, mItems);

        listSetting.setAdapter(mSettingAdapter);
        listSetting.setLayoutManager(new LinearLayoutManager(getContext()));
        listSetting.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 1));
        listSetting.addItemDecoration(new VerticalSpaceItemDecorator(2));
        // The first stats load has recreate false, so it fills the rows and refreshes the adapter
        // without replacing the fragment.
        settingExecutor.execute(new StatsLoadTask(mActivity, false));
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Picks up an ad removal that happened while the screen was away, such as after the
        // billing flow, and marks row 16 without rebuilding the list.
        if (AdManager.adsRemoved && !mItems.get(16).value.equalsIgnoreCase("✔")) {
            mItems.get(16).value = "✔";
            mSettingAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        SharedPreferences cache = mActivity.getSharedPreferences("MangaArabInfo", Activity.MODE_PRIVATE);
        // Signed-in state here depends only on whether an email is stored in MangaArabInfo, not on
        // a live Google session.
        if (cache.getString("Email", "").isEmpty()) {
            updateUI(false);
        } else {
            TextView email = rootView.findViewById(R.id.iduser);
            email.setText(cache.getString("Email", ""));
            updateUI(true);
        }
    }

    public static FragmentSetting newInstance() {
        return new FragmentSetting();
    }

    // Logs the call and skips it when there is no intent to start
    public static void startActivityForResultChecked(Fragment fragment, Intent intent, int requestCode) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/Fragment;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent == null) {
            return;
        }
        // signIn passes request code 1, which is the only code onActivityResult handles.
        fragment.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is not checked. A cancelled or failed sign-in reaches the failure
        // listener in handleSignInResult instead.
        if (requestCode == 1) {
            try {
                handleSignInResult(data);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    private void signIn() {
        startActivityForResultChecked(this, AppHelper.getInstance().getGoogleSignInClient().getSignInIntent(), 1);
    }

    /**
     * Queues a stats reload that refreshes the rows in place, behind any task already on the
     * executor.
     */
    public void refreshData() {
        settingExecutor.execute(new StatsLoadTask(mActivity, false));
    }

    public void removeAds() {
        // Only opens the billing connection. onResume then shows the tick on row 16 once
        // AdManager.adsRemoved is true.
        AppHelper.getInstance().connectBilling(mActivity);

    }

    /**
     * With true, it asks for confirmation, then wipes both storage folders and every pref. With
     * false, it offers three choices: pins, downloads or favorites. Every path that runs ends by
     * queuing a StatsLoadTask with recreate true, which replaces this fragment.
     */
    public void cleanData(boolean isSignedDel) {
        if (isSignedDel) {
            AlertDialog dialog = new AlertDialog.Builder(mActivity).create();
            dialog.setMessage(AppHelper.getStringRes(R.string.dialog_Delete_Data));
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, AppHelper.getStringRes(R.string.dialog_yes), (dialog18, which) -> {
                final ProgressDialog progressDialog = ProgressDialog.show(mActivity, null, AppHelper.getStringRes(R.string.pd_wait), false, false);
                // The file deletion runs on a plain thread, not on settingExecutor, so it can
                // overlap a task already queued there.
                new Thread(() -> {
                    try {
                        File storageRoot = new File(AppHelper.storageRootPath);
                        if (storageRoot.exists())
                            FileUtils.cleanDirectory(storageRoot);
                        File downloadFolder = new File(AppHelper.currentDownloadPath);
                        if (downloadFolder.exists())
                            FileUtils.cleanDirectory(downloadFolder);

                    } catch (Throwable e) {
                        e.printStackTrace();
                    } finally {
                        // Because this is in a finally block, the prefs are cleared and the stats
                        // reload is queued even when the folder cleanup throws.
                        mActivity.runOnUiThread(() -> {
                            AppHelper.getInstance().getPrefs(mActivity).clear();
                            progressDialog.dismiss();
                            settingExecutor.execute(new StatsLoadTask(mActivity, true));
                        });
                    }
                }).start();
            });
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, AppHelper.getStringRes(R.string.dialog_no), (dialog19, which) -> dialog19.dismiss());
            dialog.show();
        } else {
            // Choice 0 wipes both folders and all prefs. Choice 1 resets downloads only. Choice 2
            // empties the favorites list. The first two also set the keep-menu flag to true.
            CharSequence[] options = {AppHelper.getStringRes(R.string.cdsOptionPins), AppHelper.getStringRes(R.string.cdsOptionDownloads), AppHelper.getStringRes(R.string.cdsOptionFavorites)};
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle(AppHelper.getStringRes(R.string.cdsTitle));
            builder.setItems(options, (dialog110, which) -> {
                // The progress dialog opens before the switch, and each branch dismisses it once
                // its work finishes.
                final ProgressDialog progressDialog = ProgressDialog.show(mActivity, null, AppHelper.getStringRes(R.string.pd_wait), false, false);
                switch (which) {
                    case 0:
                        new Thread(() -> {
                            try {
                                File storageRoot = new File(AppHelper.storageRootPath);
                                if (storageRoot.exists())
                                    FileUtils.cleanDirectory(storageRoot);
                                File downloadFolder = new File(AppHelper.currentDownloadPath);
                                if (downloadFolder.exists())
                                    FileUtils.cleanDirectory(downloadFolder);

                            } catch (Throwable e) {
                                e.printStackTrace();
                            } finally {
                                mActivity.runOnUiThread(() -> {
                                    AppHelper.getInstance().getPrefs(mActivity).clear();
                                    AppHelper.getInstance().setKeepMenu(getContext(), true);
                                    progressDialog.dismiss();
                                    settingExecutor.execute(new StatsLoadTask(mActivity, true));
                                });
                            }
                        }).start();
                        break;

                    case 1:
                        new Thread(() -> {
                            try {
                                // Each download is cancelled, and its stored manga is reset: not
                                // downloading, chapter counters zeroed, images cleared, storage
                                // blank. Only after that are the folders emptied.
                                ArrayList<String> download = AppHelper.getInstance().getPrefs(mActivity).getStringList("DOWNLOAD");
                                for (String s : download) {
                                    AppHelper.getInstance().cancelTask(s);
                                    MangaInfo data = MangaJsonStore.loadManga(s);
                                    // Entries with no stored manga are skipped. Their download is
                                    // still cancelled above.
                                    if (data != null) {
                                        data.isDownloading = false;
                                        for (MangaInfo.ChapterInfo c : data.chapterList) {
                                            c.downloadStatus = 0;
                                            c.downloadNumber = 0;
                                            c.imageList.clear();
                                        }
                                        data.storage = "";
                                        MangaJsonStore.saveManga(data);

                                    }
                                }
                                File storageRoot = new File(AppHelper.storageRootPath);
                                if (storageRoot.exists())
                                    FileUtils.cleanDirectory(storageRoot);
                                File downloadFolder = new File(AppHelper.currentDownloadPath);
                                if (downloadFolder.exists())
                                    FileUtils.cleanDirectory(downloadFolder);

                            } catch (Throwable e) {
                                e.printStackTrace();
                            } finally {
                                mActivity.runOnUiThread(() -> {
                                    // The DOWNLOAD list is emptied in the finally block, so it is
                                    // cleared even when the reset or the file deletion failed
                                    // partway.
                                    AppHelper.getInstance().getPrefs(mActivity).putStringList("DOWNLOAD", new ArrayList<String>());
                                    AppHelper.getInstance().setKeepMenu(getContext(), true);
                                    progressDialog.dismiss();
                                    settingExecutor.execute(new StatsLoadTask(mActivity, true));
                                });
                            }
                        }).start();

                        break;

                    case 2:
                        new Thread(() -> {
                            // Nothing in this branch runs off the main thread. The thread only
                            // posts the update that empties the favorites list.
                            mActivity.runOnUiThread(() -> {
                                AppHelper.getInstance().getPrefs(mActivity).putStringList("FAVORITES", new ArrayList<String>());
                                AppHelper.getInstance().setKeepMenu(getContext(), true);
                                progressDialog.dismiss();
                                settingExecutor.execute(new StatsLoadTask(mActivity, true));
                            });
                        }).start();

                        break;

                    default:
                        progressDialog.dismiss();
                        dialog110.dismiss();
                }
            });
            builder.setNegativeButton(AppHelper.getStringRes(R.string.dialog_Cancel), (dialog111, which) -> dialog111.dismiss());
            builder.show();
        }
    }
}
