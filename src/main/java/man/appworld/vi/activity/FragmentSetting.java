/*
 * Builds the settings screen: a list of setting rows, an account panel for Google sign-in, and
 * counters for favorites, follows, downloads and recent items. Background work runs one task at a
 * time on a single shared executor. StatsLoadTask measures the app folder and the storage space
 * and writes the results into list rows. SyncTask trims stored manga data, loads account data,
 * passes it to the manga source's syncData, and in two of its three modes backs the account data
 * up again. Both tasks post their dialogs and view changes back to the UI thread. Sign-in,
 * sign-out, account deletion and cleanData start this work, and most of it ends in a stats reload
 * that replaces the fragment.
 */
package man.appworld.vi.activity;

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
import man.appworld.module.MangaInfo;
import man.appworld.vi.adapter.SettingAdap;
import man.appworld.vi.service.MangaUpdateService;

import app.core.AdManager;
import app.core.MangaVietSource;
import app.core.MangaJsonStore;
import app.core.ProgressListener;
import app.core.SettingItem;
import app.core.SuccessCallback;

import org.apache.commons.io.FileUtils;

/**
 * Rows are addressed by position: index 11 holds the app data size, 12 the storage space info and
 * 16 the remove-ads price or check mark, so rows added before index 16 in onCreateView must keep
 * their order.
 */
public class FragmentSetting extends Fragment {
    private static final String TAG = "FragmentSetting.SignIn";

    private View rootView;
    private ImageButton btnSync;
    /**
     * Backing list for the adapter; separator rows with icon 0 and empty text count toward the
     * fixed indexes used across the class.
     */
    ArrayList<SettingItem> mItems = new ArrayList<>();
    private TextView txtSyncDate;
    private TextView txtFavorites;
    private TextView txtFollow;
    private TextView txtDownload;
    private TextView txtRecent;
    SettingAdap mSettingAdapter;
    /**
     * Set false when a stats load shows its dialog and true once its results are written into the
     * rows.
     */
    Boolean isLoaded = false;
    /**
     * Static and single-threaded, so every StatsLoadTask, SyncTask and account deletion queued
     * from any instance of this fragment runs one after another, never in parallel.
     */
    private static Executor settingExecutor = Executors.newSingleThreadExecutor();
    RecyclerView listSetting;
    /**
     * Host activity, or AppHelper's current activity when the fragment has none yet; used for
     * preferences, dialogs and posting work to the UI thread.
     */
    Activity mActivity;

    public static FragmentSetting newInstance() {
        return new FragmentSetting();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((Main) activity).onSectionAttached(6);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(
                R.layout.fragment_setting, container, false);

        // Falls back to AppHelper's current activity when getActivity returns null.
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

        // Manual sync runs SyncTask with signOut false and fromCloud true, the mode that loads,
        // syncs and backs up account data without wiping anything local.
        btnSync.setOnClickListener(v -> {
            YoYo.with(Techniques.Wave).duration(500).playOn(v);
            settingExecutor.execute(new SyncTask(FragmentSetting.this.mActivity, false, true));
        });

        // Holds the signed-in Email and EmailName and the last known remove-ads price; the price
        // falls back to $9.99 until billing has reported one.
        SharedPreferences userPref = mActivity.getSharedPreferences("MangaVietInfo", Context.MODE_PRIVATE);
        String removeadsValue = userPref.getString("removeads", "$9.99");

        // AppHelper.storageVolumes is static, so the volumes are looked up once and reused by
        // later fragment instances.
        if (AppHelper.storageVolumes == null) {
            AppHelper.storageVolumes = AppUtils.getStorageVolumes(mActivity);
        }

        // Only while ads are still shown and billing details are loaded: the price of the SKU with
        // id removeads replaces the cached one, so the row shows the store price and later opens
        // reuse it even before billing answers.
        if (!AdManager.adsRemoved && AppHelper.getInstance().skuDetailsList != null) {
            for (SkuDetails sku : AppHelper.getInstance().skuDetailsList) {
                String id = sku.getSku();
                String price = sku.getPrice();

                if (id.equals("removeads")) {
                    SharedPreferences.Editor et = userPref.edit();
                    et.putString("removeads", price);
                    et.apply();
                    removeadsValue = price;
                }
            }
        }

        listSetting = rootView.findViewById(R.id.listSetting);
        SharedPreferences getMangaSource = mActivity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE);

        // Empty when no source has been chosen; shown upper-cased with two trailing spaces, so abc
        // appears as ABC followed by two spaces.
        String source = getMangaSource.getString("MANGA-SOURCE", "");
        mItems.add(new SettingItem(R.drawable.ic_monetization, "Anime World \u2013 Best Anime App", ""));
        mItems.add(new SettingItem(R.drawable.ic_plugin_off, AppHelper.getStringRes(R.string.settings_manga_source), source.toUpperCase() + "  "));

        // Separator row; adding or removing any row above index 16 changes which rows indexes 11,
        // 12 and 16 point to.
        mItems.add(new SettingItem(0, "", ""));
        mItems.add(new SettingItem(R.drawable.ic_orientation, AppHelper.getStringRes(R.string.settings_release_notes), ""));
        mItems.add(new SettingItem(R.drawable.ic_settings_launcher, AppHelper.getStringRes(R.string.settings_reset), ""));
        mItems.add(new SettingItem(R.drawable.ic_app_theme, AppHelper.getStringRes(R.string.settings_app_shortcuts), ""));
        mItems.add(new SettingItem(R.drawable.ic_extra, AppHelper.getStringRes(R.string.settings_add_to_home), ""));
        mItems.add(new SettingItem(R.drawable.ic_enable_download, AppHelper.getStringRes(R.string.settings_enable_updates), ""));
        mItems.add(new SettingItem(android.R.drawable.ic_menu_zoom, AppHelper.getStringRes(R.string.settings_reset_app_size), ""));
        mItems.add(new SettingItem(R.drawable.ic_page_number, AppHelper.getStringRes(R.string.settings_update_history), ""));

        mItems.add(new SettingItem(0, "", ""));
        // Index 11; the placeholder value is replaced with the folder size by
        // StatsLoadTask.setResults.
        mItems.add(new SettingItem(R.drawable.ic_delete, AppHelper.getStringRes(R.string.settings_app_data_used), "...KB"));
        // Index 12; StatsLoadTask stores the storage space text in this row's info field, not its
        // value.
        mItems.add(new SettingItem(R.drawable.ic_storage, AppHelper.getStringRes(R.string.settings_cleaning_data), ""));
        mItems.add(new SettingItem(R.drawable.ic_app_settings, AppHelper.getStringRes(R.string.settings_ignore_list), ""));
        // Value is the count of entries in the BLOCK list, so three blocked entries show 3.
        mItems.add(new SettingItem(R.drawable.ic_blocked, AppHelper.getStringRes(R.string.settings_blocked_list), "" + AppHelper.getInstance().getPrefs(mActivity).getStringList("BLOCK").size()));

        mItems.add(new SettingItem(0, "", ""));
        // Index 16: a check mark when ads are removed, otherwise the price; onResume, the VIP
        // check after sign-in, sign-out and account deletion rewrite this row's value later.
        if (AdManager.adsRemoved) {
            mItems.add(new SettingItem(R.drawable.ic_remove_ads, AppHelper.getStringRes(R.string.settings_remove_ads), "\u2714"));
        } else {
            mItems.add(new SettingItem(R.drawable.ic_remove_ads, AppHelper.getStringRes(R.string.settings_remove_ads), removeadsValue));
        }

        // The cloud sync row is added only when an email is stored and comes after index 16, so it
        // shifts only the rows below it.
        if (!AppHelper.isBlank(userPref.getString("Email", "")))
            mItems.add(new SettingItem(R.drawable.ic_donate, AppHelper.getStringRes(R.string.account_cloudsync), ""));

        mItems.add(new SettingItem(R.drawable.ic_review, AppHelper.getStringRes(R.string.settings_app_versions), ""));
        mItems.add(new SettingItem(R.drawable.ic_share, AppHelper.getStringRes(R.string.settings_compatibility), ""));
        mItems.add(new SettingItem(R.drawable.ic_apps, AppHelper.getStringRes(R.string.settings_send_to_friends), ""));

        mItems.add(new SettingItem(0, "", ""));
        mItems.add(new SettingItem(R.drawable.ic_fb_page, "Facebook", ""));
        mItems.add(new SettingItem(R.drawable.ic_mail, AppHelper.getStringRes(R.string.settings_rate_us), ""));
        mItems.add(new SettingItem(R.drawable.ic_policy, AppHelper.getStringRes(R.string.settings_feedback), ""));
        mItems.add(new SettingItem(R.drawable.ic_about, AppHelper.getStringRes(R.string.settings_about_us), "4.14.2"));

        mSettingAdapter = new SettingAdap(this, mActivity, R.layout.list_item_favorite, mItems);
        listSetting.setAdapter(mSettingAdapter);
        listSetting.setLayoutManager(new LinearLayoutManager(getContext()));

        listSetting.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 1));
        listSetting.addItemDecoration(new VerticalSpaceItemDecorator(2));

        // First stats load, without replacing the fragment; it fills rows 11 and 12 and, when
        // signed in, the account counters.
        settingExecutor.execute(new StatsLoadTask(mActivity, false));
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Covers a purchase finished while the screen was away: if ads are now removed but row 16
        // still shows a price, the row switches to the check mark on the UI thread.
        if (AdManager.adsRemoved && !mItems.get(16).value.equalsIgnoreCase("\u2714")) {
            mActivity.runOnUiThread(() -> {
                mItems.get(16).value = "\u2714";
                mSettingAdapter.notifyDataSetChanged();
            });
            mSettingAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Shows either the sign-in button or the account and sign-out panels, never both.
     */
    private void updateUI(boolean isSignedIn) {
        if (isSignedIn) {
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
     * Both UI steps are posted from the same background thread, so the UI thread runs setPreRun
     * before setResults and setResults always finds the dialog that setPreRun created.
     */
    private class StatsLoadTask implements Runnable {
        private Activity activity;
        private ProgressDialog loadingDialog;
        /**
         * When true, the finished load replaces this fragment with a new instance instead of only
         * refreshing the list, so every row is rebuilt from preferences.
         */
        private boolean reloadFragment;

        public StatsLoadTask(Activity activity, boolean reloadFragment) {
            this.activity = activity;
            this.reloadFragment = reloadFragment;
        }

        @Override
        public void run() {
            activity.runOnUiThread(this::setPreRun);

            String[] stats = new String[2];

            // Cache size
            try {
                // The size counted is that of the folder named after the app under the storage
                // root; a missing folder counts as 0 bytes.
                String storageRootPath = AppHelper.getStorageInfoPart(activity, false);
                String storageRootPath_ = AppHelper.getInstance().buildPath(storageRootPath, AppHelper.getStringRes(R.string.app_name));
                File storageRootFile = new File(storageRootPath_);
                long sizeInBytes = storageRootFile.exists() ? FileUtils.sizeOfDirectory(storageRootFile) : 0;
                // Commons IO rounds down to whole units, so 1536 bytes shows as 1 KB.
                stats[0] = FileUtils.byteCountToDisplaySize(sizeInBytes);

                String storageInfo = AppHelper.getInstance().getStorageSpaceText(storageRootPath);
                // A null space text becomes a fixed message so row 12 never shows null from this
                // lookup.
                if (storageInfo == null) {
                    storageInfo = "Not Available!";
                }

                stats[1] = storageInfo;
            } catch (Throwable ignored) {
                ignored.printStackTrace();
            }

            activity.runOnUiThread(() -> setResults(stats));
        }

        private void setPreRun() {
            isLoaded = false;

            // Counters and sync date are filled only for a signed-in user, that is, a non-empty
            // stored Email; otherwise the views keep what they showed.
            if (!activity.getSharedPreferences("MangaVietInfo", Context.MODE_PRIVATE).getString("Email", "").isEmpty()) {
                try {
                    txtFavorites.setText(String.valueOf(AppHelper.getInstance().getPrefs(activity).getStringList("FAVORITES").size()));
                    txtFollow.setText(String.valueOf(AppHelper.getInstance().getPrefs(activity).getStringList("FOLLOW").size()));
                    txtDownload.setText(String.valueOf(AppHelper.getInstance().getPrefs(activity).getStringList("DOWNLOAD").size()));
                    txtRecent.setText(String.valueOf(AppHelper.getInstance().getPrefs(activity).getStringList("RECENT").size()));

                    String rawDate = AppHelper.getInstance().getSyncDate(activity);
                    txtSyncDate.setText("[" + rawDate + "]");
                    txtSyncDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }

            // Spinner that setResults dismisses once the stats are written.
            loadingDialog = new ProgressDialog(activity);
            loadingDialog.setIndeterminate(false);
            loadingDialog.setMessage(AppHelper.getStringRes(R.string.settings_dialog_stats_load));
            loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            loadingDialog.show();
        }

        private void setResults(String[] stats) {
            try {
                isLoaded = true;

                // Row 11 gets the size as its value, row 12 the storage text as its info.
                mItems.get(11).value = stats[0];
                mItems.get(12).info = stats[1];

                loadingDialog.dismiss();

                if (reloadFragment) {
                    // Replaces the fragment in the container with a new instance, whose
                    // onCreateView queues another stats load with reloadFragment false.
                    FragmentTransaction tx = getActivity().getSupportFragmentManager().beginTransaction();
                    tx.replace(R.id.container, FragmentSetting.newInstance());
                    tx.commit();
                } else {
                    mSettingAdapter.notifyDataSetChanged();
                }
            } catch (Throwable ignored) {
                ignored.printStackTrace();
            }
        }
    }

    /**
     * Runs one account sync and doubles as the progress listener for syncData. signOut true loads,
     * syncs and backs up, then logs out; fromCloud true does the same without logging out; both
     * false restores the account, wiping local folders and preferences first. Every outcome ends
     * on the UI thread in finishSync or showSyncError.
     */
    private class SyncTask implements Runnable, ProgressListener {
        private ProgressDialog progressDialog;
        private Activity activity;
        private boolean signOut;
        private boolean fromCloud;

        public SyncTask(Activity activity, boolean signOut, boolean fromCloud) {
            this.activity = activity;
            this.signOut = signOut;
            this.fromCloud = fromCloud;
        }

        @Override
        public void run() {
            // Posted first, so the dialog exists before any progress update from this thread
            // reaches the UI thread.
            activity.runOnUiThread(this::showProgressDialog);

            // Delete unused data
            try {
                // Every preference key starting with MANGA- whose id, such as abc for MANGA-abc,
                // is not in the DOWNLOAD list is parsed, and its chapters' image lists are emptied
                // and stored again. The pass runs once per DOWNLOAD entry, so with an empty
                // DOWNLOAD list nothing is trimmed.
                ArrayList<String> downloadData = AppHelper.getInstance().getPrefs(activity).getStringList("DOWNLOAD");
                for (String s : downloadData) {
                    HashMap<String, ?> allPrefs = (HashMap<String, ?>) AppHelper.getInstance().getPrefs(activity).getAll();

                    for (String key : allPrefs.keySet()) {
                        if (key.startsWith("MANGA-")) {
                            if (!downloadData.contains(key.replaceFirst("MANGA-", ""))) {
                                MangaInfo mangaInfo = MangaJsonStore.parseManga((String) allPrefs.get(key));

                                for (int i = 0; i < mangaInfo.chapterList.size(); i++) {
                                    mangaInfo.chapterList.get(i).imageList.clear();
                                    MangaJsonStore.saveManga(mangaInfo);
                                }
                            }
                        }
                    }
                }
            } catch (Throwable throwable) {
                // A failure while trimming is only printed; the sync goes on.
                throwable.printStackTrace();
            }

            try {
                SharedPreferences userPref = activity.getSharedPreferences("MangaVietInfo", Context.MODE_PRIVATE);
                // Empty when no one is signed in, and passed as is to the account calls.
                String mailID = userPref.getString("Email", "");

                // Sign-out mode never sets the 10 percent step; progress jumps to 80 after
                // syncData, and a failed backup ends the task in the error dialog, leaving the
                // stored identity in place.
                if (signOut) {
                    HashMap<String, ?> syncData = AppHelper.loadAccountData("MangaViet", mailID);

                    MangaVietSource.getInstance().syncData(syncData, this);

                    activity.runOnUiThread(this::setProgressLoaded);

                    if (!AppHelper.backupAccountData("MangaViet", mailID)) {
                        activity.runOnUiThread(this::showSignInError);
                        return;
                    }
                } else {
                    // This wipe of both storage folders and all preferences happens only once the
                    // account data is loaded. The stored sync date is blanked for that load, as the
                    // wipe did, so the account is always read.
                    HashMap<String, ?> accountData = null;
                    if (!fromCloud) {
                        String syncDate = AppHelper.getInstance().getSyncDate(activity);
                        AppHelper.getInstance().setSyncDate(activity, "");
                        accountData = AppHelper.loadAccountData("MangaViet", mailID);
                        // With no account data the old sync date is put back and nothing local is
                        // wiped.
                        if (accountData == null) {
                            AppHelper.getInstance().setSyncDate(activity, syncDate);
                            activity.runOnUiThread(this::showNoDataError);
                            return;
                        }
                        // Read again after the load, so whatever date it left is written back
                        // after the preference clear below.
                        syncDate = AppHelper.getInstance().getSyncDate(activity);
                        String storageRootPath = AppHelper.storageRootPath;
                        File storageRootFile = new File(storageRootPath);
                        if (storageRootFile.exists()) {
                            FileUtils.cleanDirectory(storageRootFile);
                        }

                        String currentDownloadPath = AppHelper.currentDownloadPath;
                        File currentDownloadFile = new File(currentDownloadPath);
                        if (currentDownloadFile.exists()) {
                            FileUtils.cleanDirectory(currentDownloadFile);
                        }

                        AppHelper.getInstance().getPrefs(activity).clear();
                        AppHelper.getInstance().setSyncDate(activity, syncDate);
                    }

                    // Reached in both remaining modes; for a restore only after the local wipe has
                    // finished.
                    activity.runOnUiThread(this::setProgressStart);

                    if (fromCloud) {
                        HashMap<String, ?> syncData = AppHelper.loadAccountData("MangaViet", mailID);

                        MangaVietSource.getInstance().syncData(syncData, this);

                        activity.runOnUiThread(this::setProgressUploaded);

                        // A failed backup shows the error dialog and skips finishSync.
                        if (!AppHelper.backupAccountData("MangaViet", mailID)) {
                            activity.runOnUiThread(this::showDownloadError);
                            return;
                        }
                    } else {
                        // Restore reuses the data loaded before the wipe instead of loading it a
                        // second time.
                        HashMap<String, ?> syncData = accountData;
                        activity.runOnUiThread(this::setProgressFetched);

                        MangaVietSource.getInstance().syncData(syncData, this);
                    }
                }

                activity.runOnUiThread(this::setProgressComplete);
            } catch (Throwable throwable) {
                throwable.printStackTrace();
                activity.runOnUiThread(this::onRunError);
                return;
            }

            activity.runOnUiThread(this::onSyncDone);
        }

        private void showProgressDialog() {
            // The update service is stopped before syncing. finishSync starts it again unless this
            // is a sign-out; showSyncError starts it again after a failure.
            if (AppHelper.getInstance().isServiceRunning(MangaUpdateService.class)) {
                Activity mainActivity = AppHelper.getInstance().getCurrentActivity();
                mainActivity.stopService(new Intent(activity, MangaUpdateService.class));
            }

            // Horizontal bar from 0 to 100 that cannot be cancelled, so it stays until finishSync
            // or showSyncError dismisses it.
            progressDialog = new ProgressDialog(activity);
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(100);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(AppHelper.getStringRes(R.string.settings_dialog_load));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.show();
        }

        private void showSyncError() {
            progressDialog.dismiss();
            restartUpdateService();

            // One fixed message serves every failure kind.
            AlertDialog errorDialog = new AlertDialog.Builder(activity).create();
            errorDialog.setTitle("Sync Failed");
            errorDialog.setMessage("Can't synchronize data. Please check your connection and try again!");
            errorDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Close", (dialog, d) -> dialog.dismiss());
            errorDialog.show();
        }

        /**
         * Runs on the UI thread after a successful sync, in every mode.
         */
        private void finishSync() {
            progressDialog.dismiss();

            SharedPreferences userPref = activity.getSharedPreferences("MangaVietInfo", Context.MODE_PRIVATE);
            SharedPreferences.Editor et = userPref.edit();

            // Sign-out clears the stored identity and the remove-ads state, puts the cached price
            // back into row 16, then asks through cleanData(true) whether to wipe the cache.
            if (signOut) {
                try {
                    et.remove("Email");
                    et.remove("EmailName");
                    et.apply();

                    AppHelper.getInstance().getPrefsHelper().putBoolean("removeads", false);
                    AdManager.adsRemoved = false;

                    // Falls back to $9.99 when billing has never reported a price.
                    mItems.get(16).value = userPref.getString("removeads", "$9.99");    // price
                    cleanData(true);
                    updateUI(false);
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                } finally {
                    // Revoke and Google sign-out run even when the local reset above threw.
                    try {
                        progressDialog.dismiss();
                        revokeAccess();
                        AppHelper.getInstance().getGoogleSignInClient().signOut();
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }
                }
            } else {
                // Other modes restart the update service and reload the stats with the fragment
                // replaced, so the screen shows the synced data.
                restartUpdateService();

                // Finish
                settingExecutor.execute(new StatsLoadTask(activity, true));
            }

            // Both branches clear the keep-menu flag for the activity.
            AppHelper.getInstance().setKeepMenu(activity, false);
        }

        /**
         * The update service was stopped in showProgressDialog and is restarted here with the current
         * favorites and follow lists, but only if nothing else started it meanwhile.
         */
        private void restartUpdateService() {
            if (!AppHelper.getInstance().isServiceRunning(MangaUpdateService.class)) {
                try {
                    Intent service = new Intent(activity, MangaUpdateService.class);
                    service.putStringArrayListExtra("FAVORITES", AppHelper.getInstance().getPrefs(activity).getStringList("FAVORITES"));
                    service.putStringArrayListExtra("FOLLOW", AppHelper.getInstance().getPrefs(activity).getStringList("FOLLOW"));
                    activity.startService(service);
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
        }

        @Override
        public void onProgressUpdate(int percentage) {
            // Called with this task as listener from the background thread; the change is posted
            // because the dialog belongs to the UI thread.
            activity.runOnUiThread(() -> setProgress(percentage));
        }

        private void setProgress(int progress) {
            progressDialog.setProgress(progress);
        }

        /**
         * Fixed checkpoints: 10 after setup, 40 once restore data is in hand, 80 after a sync that
         * is followed by a backup, 100 at the end; any percentages syncData reports go through the
         * same setProgress.
         */
        private void setProgressStart() {
            setProgress(10);
        }

        private void setProgressFetched() {
            setProgress(40);
        }

        private void setProgressLoaded() {
            setProgress(80);
        }

        private void setProgressUploaded() {
            setProgress(80);
        }

        private void setProgressComplete() {
            setProgress(100);
        }

        private void onSyncDone() {
            finishSync();
        }

        private void onRunError() {
            // Each failure handler ends in the same dialog and service restart; the separate names
            // only mark where the failure came from.
            showSyncError();
        }

        private void showNoDataError() {
            showSyncError();
        }

        private void showDownloadError() {
            showSyncError();
        }

        private void showSignInError() {
            showSyncError();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on each return to the screen, so a sign-in or sign-out made elsewhere shows up;
        // here the panel shows the stored email, while a fresh sign-in shows the display name.
        SharedPreferences userPref = mActivity.getSharedPreferences("MangaVietInfo", Context.MODE_PRIVATE);
        if (userPref.getString("Email", "").isEmpty())
            updateUI(false);
        else {
            TextView name = rootView.findViewById(R.id.txtEmail);
            name.setText(userPref.getString("Email", ""));
            updateUI(true);
        }
    }

    private void signIn() {
        // Start your sign-in
        Intent intent = AppHelper.getInstance().getGoogleSignInClient().getSignInIntent();
        safedk_Fragment_startActivityForResult_6fd6bf7695baae8f1a141a4d4340bbe1(this, intent, 1);
    }

    /**
     * Logs the call, then starts the activity for a result; a null intent is ignored without
     * starting anything.
     */
    public static void safedk_Fragment_startActivityForResult_6fd6bf7695baae8f1a141a4d4340bbe1(androidx.fragment.app.Fragment fragment, Intent intent, int requestCode) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/Fragment;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent == null) {
            return;
        }
        fragment.startActivityForResult(intent, requestCode);
    }

    /**
     * Stats reload that keeps this fragment instance and only refreshes the list.
     */
    public void refreshData() {
        settingExecutor.execute(new StatsLoadTask(mActivity, false));
    }

    public void removeAds() {
        // Connects billing for the host activity to start the remove-ads purchase flow.
        AppHelper.getInstance().connectBilling(mActivity);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the sign-in request started by signIn is handled; a failure while handling it is
        // printed.
        if (requestCode == 1) {
            try {
                handleSignInResult(data);
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
    }

    /**
     * On success the email and display name are stored, the VIP check may mark row 16, and
     * msgDataInfo asks which sync mode to run. On failure the signed-out panel is shown with a
     * toast.
     */
    private void handleSignInResult(Intent data) {
        GoogleSignIn.getSignedInAccountFromIntent(data)
                .addOnSuccessListener(googleAccount -> {
                    TextView name = rootView.findViewById(R.id.txtEmail);
                    name.setText(googleAccount.getDisplayName());

                    SharedPreferences userPref = mActivity.getSharedPreferences("MangaVietInfo", Context.MODE_PRIVATE);
                    SharedPreferences.Editor et = userPref.edit();
                    et.putString("Email", googleAccount.getEmail());
                    et.putString("EmailName", googleAccount.getDisplayName());
                    et.apply();

                    // Update data
                    AppHelper.getInstance().checkVipStatusAsync(googleAccount.getEmail(), new SuccessCallback() {
                        @Override
                        public void onSuccess() {
                            mActivity.runOnUiThread(() -> {
                                mItems.get(16).value = "\u2714";
                                mSettingAdapter.notifyDataSetChanged();
                            });
                        }
                    });

                    msgDataInfo();

                    // Update UI
                    updateUI(true);

                    GoogleSignInAccount account = googleAccount;

                    AppHelper.getInstance().getDriveService(account);
                })
                .addOnFailureListener(exception -> {
                    updateUI(false);
                    Toast.makeText(mActivity, "Failed to sign in. Please try again!", Toast.LENGTH_LONG).show();
                });
    }

    /**
     * Nothing happens until the user confirms; the negative button only closes the dialog.
     */
    private void deleteAcc() {
        AlertDialog deleteDialog = new AlertDialog.Builder(mActivity).create();

        deleteDialog.setMessage(AppHelper.getStringRes(R.string.del_acc_msg));
        deleteDialog.setButton(AlertDialog.BUTTON_POSITIVE, AppHelper.getStringRes(R.string.del_acc_positive), (dialog, which) -> {
            dialog.dismiss();

            SharedPreferences userPref = mActivity.getSharedPreferences("MangaVietInfo", Context.MODE_PRIVATE);
            // The request runs on the settings thread and its result is handled on the UI thread.
            // On failure an error is shown and nothing local changes.
            settingExecutor.execute(() -> {
            boolean isReqSuccess = AppHelper.deleteAccountData("MangaViet", userPref.getString("Email", ""));

            mActivity.runOnUiThread(() -> {
            if (!isReqSuccess) {
                AlertDialog errorDialog = new AlertDialog.Builder(mActivity).create();

                errorDialog.setTitle("Action failed");
                errorDialog.setMessage("Failed to delete account. Please check your connection and try again!");
                errorDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Close", (d, e) -> d.dismiss());
                errorDialog.show();

                return;
            }

            // After a successful delete the local reset mirrors finishSync's sign-out branch:
            // identity removed, remove-ads reset, price restored to row 16, cache wipe prompt,
            // then revoke and sign-out even if the reset threw.
            SharedPreferences.Editor et = userPref.edit();

            try {
                et.remove("Email");
                et.remove("EmailName");
                et.apply();

                AppHelper.getInstance().getPrefsHelper().putBoolean("removeads", false);
                AdManager.adsRemoved = false;

                mItems.get(16).value = userPref.getString("removeads", "$9.99");    // price
                cleanData(true);
                updateUI(false);
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            } finally {
                try {
                    revokeAccess();
                    AppHelper.getInstance().getGoogleSignInClient().signOut();
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
            });
            });
        });
        deleteDialog.setButton(AlertDialog.BUTTON_NEGATIVE, AppHelper.getStringRes(R.string.del_acc_negative), (dialog, which) -> dialog.dismiss());
        deleteDialog.show();
    }

    /**
     * Shown after sign-in: the positive button restores from the account with SyncTask(false,
     * false), wiping local data first, and the negative button syncs with SyncTask(false, true),
     * keeping local data. Both clear the keep-menu flag first.
     */
    private void msgDataInfo() {
        AlertDialog signOutDialog = new AlertDialog.Builder(mActivity).create();

        signOutDialog.setMessage(AppHelper.getStringRes(R.string.signout_success_msg));
        signOutDialog.setButton(AlertDialog.BUTTON_POSITIVE, AppHelper.getStringRes(R.string.signout_positive), (dialog, which) -> {
            dialog.dismiss();
            AppHelper.getInstance().setKeepMenu(mActivity, false);

            settingExecutor.execute(new SyncTask(mActivity, false, false));
        });
        signOutDialog.setButton(AlertDialog.BUTTON_NEGATIVE, AppHelper.getStringRes(R.string.signout_negative), (dialog, which) -> {
            dialog.dismiss();
            AppHelper.getInstance().setKeepMenu(mActivity, false);

            settingExecutor.execute(new SyncTask(mActivity, false, true));
        });
        signOutDialog.show();
    }

    /**
     * Whatever the revoke outcome, the completion listener switches the panel to signed-out; a
     * throw while starting the revoke is only printed.
     */
    private void revokeAccess() {
        try {
            AppHelper.getInstance().getGoogleSignInClient().revokeAccess()
                    .addOnCompleteListener(task -> {
                        updateUI(false);
                    });
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * Confirmed sign-out runs SyncTask in sign-out mode; the identity is removed only if that sync
     * and its backup succeed.
     */
    private void signOut() {
        AlertDialog signOutDialog = new AlertDialog.Builder(mActivity).create();

        signOutDialog.setMessage(AppHelper.getStringRes(R.string.account_dialog_signout));
        signOutDialog.setButton(AlertDialog.BUTTON_POSITIVE, AppHelper.getStringRes(R.string.del_acc_positive), (dialog, which) -> {
            dialog.dismiss();
            settingExecutor.execute(new SyncTask(mActivity, true, false));
        });
        signOutDialog.setButton(AlertDialog.BUTTON_NEGATIVE, AppHelper.getStringRes(R.string.del_acc_negative), (dialog, which) -> dialog.dismiss());
        signOutDialog.show();
    }

    // Clean storage data !
    public void cleanData(boolean justCache) {
        if (justCache) {
            AlertDialog removeCacheDialog = new AlertDialog.Builder(mActivity).create();
            removeCacheDialog.setMessage(AppHelper.getStringRes(R.string.cleanup_confirm_msg));
            removeCacheDialog.setButton(AlertDialog.BUTTON_POSITIVE, AppHelper.getStringRes(R.string.del_acc_positive), (dialog0, which0) -> {

                // Spinner without cancel, dismissed in the finally step whether or not the wipe
                // threw.
                ProgressDialog progressDialog = ProgressDialog.show(mActivity, null, AppHelper.getStringRes(R.string.settings_dialog_load), false, false);

                new Thread(() -> {
                    try {
                        String storageRootPath = AppHelper.storageRootPath;
                        File storageRootFile = new File(storageRootPath);
                        if (storageRootFile.exists()) {
                            FileUtils.cleanDirectory(storageRootFile);
                        }

                        String currentDownloadPath = AppHelper.currentDownloadPath;
                        File currentDownloadFile = new File(currentDownloadPath);
                        if (currentDownloadFile.exists()) {
                            FileUtils.cleanDirectory(currentDownloadFile);
                        }
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    } finally {
                        mActivity.runOnUiThread(() -> {
                            // Preferences are cleared even if a folder wipe failed, since this
                            // runs in finally.
                            AppHelper.getInstance().getPrefs(mActivity).clear();

                            progressDialog.dismiss();
                            settingExecutor.execute(new StatsLoadTask(mActivity, true));
                        });
                    }
                }).start();
            });
            removeCacheDialog.setButton(AlertDialog.BUTTON_NEGATIVE, AppHelper.getStringRes(R.string.del_acc_negative), (dialog0, which0) -> dialog0.dismiss());
            removeCacheDialog.show();
        } else {
            CharSequence[] cleanUpItems = new CharSequence[]{
                    AppHelper.getStringRes(R.string.cleanup_cache),
                    AppHelper.getStringRes(R.string.cleanup_download),
                    AppHelper.getStringRes(R.string.cleanup_favorites)
            };

            AlertDialog.Builder multiChoiceDialog = new AlertDialog.Builder(mActivity);
            multiChoiceDialog.setTitle(AppHelper.getStringRes(R.string.cleanup_dialog_title));
            multiChoiceDialog.setItems(cleanUpItems, (dialog, which) -> {
                ProgressDialog progressDialog = ProgressDialog.show(mActivity, null, AppHelper.getStringRes(R.string.settings_dialog_load), false, false);
                // which is the tapped item: 0 cache, 1 downloads, 2 favorites, matching the order
                // of cleanUpItems.
                switch (which) {
                    case 0: {
                        new Thread(() -> {
                            try {
                                String storageRootPath = AppHelper.storageRootPath;
                                File storageRootFile = new File(storageRootPath);
                                if (storageRootFile.exists()) {
                                    FileUtils.cleanDirectory(storageRootFile);
                                }

                                String currentDownloadPath = AppHelper.currentDownloadPath;
                                File currentDownloadFile = new File(currentDownloadPath);
                                if (currentDownloadFile.exists()) {
                                    FileUtils.cleanDirectory(currentDownloadFile);
                                }
                            } catch (Throwable throwable) {
                                throwable.printStackTrace();
                            } finally {
                                mActivity.runOnUiThread(() -> {
                                    AppHelper.getInstance().getPrefs(mActivity).clear();
                                    // Unlike the justCache path, the list choices set the
                                    // keep-menu flag to true.
                                    AppHelper.getInstance().setKeepMenu(getContext(), true);

                                    progressDialog.dismiss();
                                    settingExecutor.execute(new StatsLoadTask(mActivity, true));
                                });
                            }
                        }).start();
                        break;
                    }
                    case 1: {
                        new Thread(() -> {
                            try {
                                // Each listed download is cancelled, then its stored manga is
                                // reset to not downloading, with every chapter's status, count and
                                // image list cleared and its storage emptied, before the folders
                                // are wiped.
                                ArrayList<String> downloadList = AppHelper.getInstance().getPrefs(mActivity).getStringList("DOWNLOAD");
                                for (String o : downloadList) {
                                    AppHelper.getInstance().cancelTask(o);

                                    MangaInfo mangaInfo = MangaJsonStore.loadManga(o);
                                    // Entries whose manga cannot be loaded are skipped but still
                                    // cancelled.
                                    if (mangaInfo != null) {
                                        mangaInfo.isDownloading = false;

                                        for (MangaInfo.ChapterInfo chapterInfo : mangaInfo.chapterList) {
                                            chapterInfo.downloadStatus = 0;
                                            chapterInfo.downloadNumber = 0;
                                            chapterInfo.imageList.clear();
                                        }

                                        mangaInfo.storage = "";
                                        MangaJsonStore.saveManga(mangaInfo);
                                    }
                                }

                                String storageRootPath = AppHelper.storageRootPath;
                                File storageRootFile = new File(storageRootPath);
                                if (storageRootFile.exists()) {
                                    FileUtils.cleanDirectory(storageRootFile);
                                }

                                String currentDownloadPath = AppHelper.currentDownloadPath;
                                File currentDownloadFile = new File(currentDownloadPath);
                                if (currentDownloadFile.exists()) {
                                    FileUtils.cleanDirectory(currentDownloadFile);
                                }
                            } catch (Throwable throwable) {
                                throwable.printStackTrace();
                            } finally {
                                mActivity.runOnUiThread(() -> {
                                    // The DOWNLOAD list is emptied even when a step above threw.
                                    AppHelper.getInstance().getPrefs(mActivity)
                                            .putStringList("DOWNLOAD", new ArrayList<>());
                                    AppHelper.getInstance().setKeepMenu(getContext(), true);

                                    progressDialog.dismiss();
                                    settingExecutor.execute(new StatsLoadTask(mActivity, true));
                                });
                            }
                        }).start();
                        break;
                    }
                    case 2:
                        // Only preferences change here; the work is posted to the UI thread, where
                        // the spinner is also dismissed.
                        new Thread(() -> {
                            mActivity.runOnUiThread(() -> {
                                AppHelper.getInstance().getPrefs(mActivity).putStringList("FAVORITES", new ArrayList<>());
                                AppHelper.getInstance().setKeepMenu(getContext(), true);

                                progressDialog.dismiss();
                                settingExecutor.execute(new StatsLoadTask(mActivity, true));
                            });
                        }).start();
                        break;
                    // setItems offers only three items, so this branch only closes the spinner and
                    // the dialog.
                    default:
                        progressDialog.dismiss();
                        dialog.dismiss();
                        break;
                }
            });
            multiChoiceDialog.setNegativeButton(AppHelper.getStringRes(R.string.cleanup_cancel), (dialog, which) -> dialog.dismiss());
            multiChoiceDialog.show();
        }
    }
}
