/*
 * Builds the settings screen: a fixed list of setting rows, a Google account header, and account
 * backup, restore and local-data cleanup. onCreateView fills mItems, binds it to a SettingAdap,
 * and queues an InfoLoader. The loader measures the app's storage folder off the UI thread and
 * writes the results into rows 11 and 12. Sign-in returns through onActivityResult (request code
 * 1) to handleSignInResult, which stores the e-mail and offers a restore or a keep-local sync. A
 * SyncTask runs that sync with a progress dialog, then finishSync either tears down the account
 * state on sign-out or restarts the update service and reloads the fragment. The static
 * single-thread settingExecutor runs every InfoLoader, SyncTask and account deletion one after
 * another.
 */
package man.appworld.id.activity;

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
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import man.appworld.ShadowVerticalSpaceItemDecorator;
import man.appworld.VerticalSpaceItemDecorator;
import man.appworld.AppHelper;
import man.appworld.AppUtils;
import man.appworld.id.adapter.SettingAdap;
import man.appworld.id.service.MangaUpdateService;
import man.appworld.module.MangaInfo;

import app.core.AdManager;
import app.core.ProgressListener;
import app.core.SettingItem;
import app.core.SuccessCallback;
import app.core.MangaIndoSource;
import app.core.MangaJsonStore;

import org.apache.commons.io.FileUtils;

public class FragmentSetting  extends Fragment {
    private static final String TAG = "FragmentSetting.SignIn";
    RecyclerView listSetting;
    /**
     * Host activity used by all dialogs and preference reads. onCreateView falls back to
     * AppHelper's current activity when getActivity() is still null.
     */
    Activity mActivity;
    private TextView txtFavorites, txtFollow, txtDownload, txtRecent, txtSyncDate;
    private View rootView;
    private ImageButton btnSync;

    /**
     * Row positions are fixed and other methods index them directly: 11 is the clean-data row (its
     * value gets the folder size), 12 the storage row (its info gets the device text), and 16 the
     * remove-ads row. Inserting or removing a row before index 16 silently shifts these targets.
     */
    ArrayList<SettingItem> mItems = new ArrayList<>();
    SettingAdap mSettingAdapter;

    /**
     * Set to false when InfoLoader shows its dialog and back to true when the loaded info has been
     * written into the rows.
     */
    Boolean isLoaded = false;

    /**
     * Static, so all fragment instances share one queue. A task queued while another runs waits
     * for it; for example, the InfoLoader that finishSync queues starts only after its SyncTask's
     * run has returned.
     */
    private static Executor settingExecutor = Executors.newSingleThreadExecutor();

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1 is the request code that signIn passes to startActivityForResult. Any exception while
        // reading the result is printed and dropped, leaving the UI unchanged.
        if (requestCode == 1) {
            try {
                handleSignInResult(data);
            }catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        // The cast below requires the host to be Main; any other activity throws
        // ClassCastException here. Index 6 is the value this screen reports to the host.
        super.onAttach(activity);
        ((Main) activity).onSectionAttached(6);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_setting, container, false);
        mActivity = (getActivity() == null ? AppHelper.getInstance().getCurrentActivity() : getActivity());

        rootView.findViewById(R.id.btnSignIn).setOnClickListener(view -> signIn());

        rootView.findViewById(R.id.btnSignOut).setOnClickListener(view -> signOut());

        rootView.findViewById(R.id.btnDeleteAcc).setOnClickListener(view -> deleteAcc());

        txtFavorites = rootView.findViewById(R.id.txtFavorites);
        txtFollow = rootView.findViewById(R.id.txtFollow);
        txtDownload = rootView.findViewById(R.id.txtDownload);
        txtRecent = rootView.findViewById(R.id.txtRecent);
        txtSyncDate = rootView.findViewById(R.id.txtSyncDate);
        btnSync = rootView.findViewById(R.id.btnSync);
        // The sync button uses the keep-local combination (signingOut=false, clearData=true): it
        // imports the stored account data and then uploads a backup. This is the same path as the
        // negative button in msgDataInfo.
        btnSync.setOnClickListener(view -> {
            YoYo.with(Techniques.Wave).duration(500).playOn(view);
            settingExecutor.execute(new SyncTask(mActivity, false, true));
        });

        // "MangaIndoInfo" holds the account e-mail, display name and the cached remove-ads price.
        // The other preferences go through AppHelper.getPrefs.
        SharedPreferences sharePrefInfo = mActivity.getSharedPreferences("MangaIndoInfo", Context.MODE_PRIVATE);
        // "$9.99" is only the fallback until billing details have once supplied a real price,
        // which the loop below caches under "removeads".
        String prise = sharePrefInfo.getString("removeads", "$9.99");
        // Storage volumes are looked up once and kept in the static AppHelper field for later
        // screens.
        if (AppHelper.storageVolumes == null) {
            AppHelper.storageVolumes = AppUtils.getStorageVolumes(mActivity);
        }

        // Runs only when ads are still shown and billing has already delivered SKU details. Only
        // the SKU "removeads" updates the stored and displayed price.
        if (!AdManager.adsRemoved && AppHelper.getInstance().skuDetailsList != null) {
            List<SkuDetails> listSKU = AppHelper.getInstance().skuDetailsList;
            for (SkuDetails details: listSKU) {
                String sku = details.getSku();
                String price = details.getPrice();
                if (sku.equals("removeads")) {
                    SharedPreferences.Editor editor = sharePrefInfo.edit();
                    editor.putString("removeads", price);
                    editor.apply();
                    prise = price;
                }
            }
        }

        listSetting = rootView.findViewById(R.id.listSetting);

        // An upper-cased source name followed by two spaces; with no stored source the value is
        // just the two spaces.
        String curSource = mActivity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).getString("MANGA-SOURCE", "").toUpperCase() + "  ";

        mItems.add(new SettingItem(R.drawable.ic_smile_header, "Anime World \u2013 Best Anime App", ""));
        mItems.add(new SettingItem(R.drawable.ic_action_logout, AppHelper.getStringRes(R.string.settings_manga_source), curSource));
        // Entries with icon 0 and empty texts sit between groups of rows; three more follow at
        // indices 10, 15 and the one after "more apps".
        mItems.add(new SettingItem(0, "", ""));
        mItems.add(new SettingItem(R.drawable.ic_orientation,AppHelper.getStringRes(R.string.settings_orientation), ""));
        mItems.add(new SettingItem(R.drawable.ic_action_screen, AppHelper.getStringRes(R.string.settings_default_screen), ""));
        mItems.add(new SettingItem(R.drawable.ic_action_theme, AppHelper.getStringRes(R.string.settings_theme), ""));
        mItems.add(new SettingItem(R.drawable.ic_adult, AppHelper.getStringRes(R.string.settings_adult), ""));
        mItems.add(new SettingItem(R.drawable.ic_notif, AppHelper.getStringRes(R.string.settings_notifications), ""));
        mItems.add(new SettingItem(android.R.drawable.ic_menu_zoom, AppHelper.getStringRes(R.string.settings_zoom), ""));
        mItems.add(new SettingItem(R.drawable.ic_page_number, AppHelper.getStringRes(R.string.settings_page_number), ""));
        mItems.add(new SettingItem(0, "", ""));
        // "...KB" is a placeholder until InfoLoader writes the measured folder size into this row
        // (index 11).
        mItems.add(new SettingItem(R.drawable.ic_clean_cache, AppHelper.getStringRes(R.string.settings_clean_data), "...KB"));
        mItems.add(new SettingItem(R.drawable.ic_storage_write, AppHelper.getStringRes(R.string.settings_storage), ""));
        mItems.add(new SettingItem(R.drawable.ic_auto_delete, AppHelper.getStringRes(R.string.settings_auto_delete), ""));
        // Shows how many entries the BLOCK list holds, e.g. "3" for three blocked items.
        mItems.add(new SettingItem(R.drawable.ic_blocked, AppHelper.getStringRes(R.string.settings_block_list), "" + AppHelper.getInstance().getPrefs(mActivity).getStringList("BLOCK").size()));
        mItems.add(new SettingItem(0, "", ""));

        // This is row 16 either way: a check mark once ads are removed, otherwise the price
        // string.
        if (AdManager.adsRemoved) {
            mItems.add(new SettingItem(R.drawable.ic_remove_ads, AppHelper.getStringRes(R.string.settings_remove_ads),"\u2714"));
        } else {
            mItems.add(new SettingItem(R.drawable.ic_remove_ads, AppHelper.getStringRes(R.string.settings_remove_ads), prise));
        }

        // The donate row is added only for a signed-in user, so every row after it moves down by
        // one. No code addresses rows past 16 by index.
        if (!AppHelper.isBlank(sharePrefInfo.getString("Email", ""))) {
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

        mSettingAdapter = new SettingAdap(this, mActivity, R.layout.setting_item, mItems);
        listSetting.setAdapter(mSettingAdapter);

        listSetting.setLayoutManager(new LinearLayoutManager(getContext()));
        // Two decorations are stacked: a shadow-style spacer with argument 1 and a plain vertical
        // spacer with argument 2.
        listSetting.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(),1));
        listSetting.addItemDecoration(new VerticalSpaceItemDecorator(2));

        // The first load uses replaceFragment=false, so the results refresh the adapter in place
        // instead of swapping fragments.
        settingExecutor.execute(new InfoLoader(mActivity, false));

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Ads can be removed while this screen is paused, for example by a purchase. On return,
        // row 16 is switched to the check mark, and the adapter is refreshed only when the value
        // actually changed.
        if (AdManager.adsRemoved && !mItems.get(16).value.equalsIgnoreCase("\u2714")) {
            mItems.get(16).value = "\u2714";
            mSettingAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The header layout follows the stored e-mail: an empty value shows the sign-in button,
        // anything else shows the account layouts with the address.
        SharedPreferences sharePrefInfo = mActivity.getSharedPreferences("MangaIndoInfo", Context.MODE_PRIVATE);
        if (sharePrefInfo.getString("Email", "").isEmpty()) {
            updateUI(false);
        } else {
            TextView emailName = rootView.findViewById(R.id.txtEmail);
            emailName.setText(sharePrefInfo.getString("Email", ""));
            updateUI(true);
        }
    }

    public static FragmentSetting newInstance() {
        return new FragmentSetting();
    }

    /**
     * Loads the storage figures for the list on settingExecutor. With replaceFragment true it
     * commits a fresh FragmentSetting instead of refreshing the adapter; the cleanup and sync code
     * use this after wiping data.
     */
    private class InfoLoader implements Runnable {
        private Activity activity;
        private ProgressDialog progressDialog;
        private boolean replaceFragment;

        public InfoLoader(Activity activity, boolean replaceFragment) {
            this.activity = activity;
            this.replaceFragment = replaceFragment;
        }

        @Override
        public void run() {
            // runOnUiThread from this worker thread posts to the UI queue in order, so
            // showLoadingDialog runs before the applyLoadedInfo posted below and progressDialog
            // exists when it is dismissed.
            activity.runOnUiThread(this::showLoadingDialog);
            // If anything below throws before an entry is assigned, that entry stays null and null
            // is written into the row.
            final String[] infos = new String[2];

            try {
                String storageInfo = AppHelper.getStorageInfoPart(activity, false);
                String dirStorage = AppHelper.getInstance().buildPath(storageInfo, AppHelper.getStringRes(R.string.app_name));
                File file = new File(dirStorage);
                // The size of the app-name folder on the chosen storage. For 1536000 bytes
                // byteCountToDisplaySize gives "1 MB", because it rounds down to whole units; a
                // missing folder gives "0 bytes".
                infos[0] = FileUtils.byteCountToDisplaySize(file.exists() ? FileUtils.sizeOfDirectory(file) : 0L);

                String deviceName = AppHelper.getInstance().getStorageSpaceText(storageInfo);
                infos[1] = (deviceName == null ? "Not Available!" : deviceName);
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
            activity.runOnUiThread(() -> applyLoadedInfo(infos));
        }

        /**
         * Runs on the UI thread. For a signed-in user it first refreshes the four list counters
         * and the sync date in the account header, then shows a spinner dialog.
         */
        private void showLoadingDialog() {
            isLoaded = false;
            SharedPreferences sharePrefInfo = activity.getSharedPreferences("MangaIndoInfo", Context.MODE_PRIVATE);
            String email = sharePrefInfo.getString("Email", "");
            if (!email.isEmpty()) {
                try {
                    txtFavorites.setText(String.valueOf(AppHelper.getInstance().getPrefs(activity).getStringList("FAVORITES").size()));
                    txtFollow.setText(String.valueOf(AppHelper.getInstance().getPrefs(activity).getStringList("FOLLOW").size()));
                    txtDownload.setText(String.valueOf(AppHelper.getInstance().getPrefs(activity).getStringList("DOWNLOAD").size()));
                    txtRecent.setText(String.valueOf(AppHelper.getInstance().getPrefs(activity).getStringList("RECENT").size()));
                    // The sync date is shown in square brackets at 10sp.
                    txtSyncDate.setText("[" + AppHelper.getInstance().getSyncDate(activity) + "]");
                    txtSyncDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10.0f);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            progressDialog = new ProgressDialog(activity);
            progressDialog.setIndeterminate(false);
            progressDialog.setMessage(AppHelper.getStringRes(R.string.loading_progress));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }

        /**
         * Runs on the UI thread after the measurements. If replaceFragment is set while the
         * fragment is detached, getActivity() returns null and the exception is printed by the
         * catch; the dialog has already been dismissed by then.
         */
        private void applyLoadedInfo(String[] infos) {
            try {
                isLoaded = true;
                mItems.get(11).value = infos[0];
                mItems.get(12).info = infos[1];
                progressDialog.dismiss();
                if (replaceFragment) {
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.container, FragmentSetting.newInstance());
                    fragmentTransaction.commit();
                } else {
                    mSettingAdapter.notifyDataSetChanged();
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * signingOut and clearData choose one of three flows. (true,false) imports the stored account
     * data and uploads it before sign-out. (false,true), the keep-local flow, imports and uploads.
     * (false,false), the restore flow, loads the backup first, then wipes local files and
     * preferences and imports it.
     */
    private class SyncTask implements Runnable, ProgressListener {
        private Activity activity;
        private boolean signingOut;
        private boolean clearData;
        private ProgressDialog progressDialog;

        public SyncTask(Activity activity, boolean signingOut, boolean clearData) {
            this.activity = activity;
            this.signingOut = signingOut;
            this.clearData = clearData;
        }

        @Override
        public void run() {
            activity.runOnUiThread(this::showProgressDialog);

            try {
                // The first stage clears chapter image lists from stored manga entries that are
                // not downloaded. For a key "MANGA-abc" whose slug "abc" is not in DOWNLOAD, every
                // chapter's imageList is cleared and saved. The key scan repeats once per DOWNLOAD
                // entry, so with an empty DOWNLOAD list nothing is cleared. Errors are printed and
                // the sync continues.
                ArrayList<String> datas = AppHelper.getInstance().getPrefs(activity).getStringList("DOWNLOAD");
                for (String slug : datas) {
                    Map<String, ?> prefs = AppHelper.getInstance().getPrefs(activity).getAll();
                    for (String key : prefs.keySet()) {
                        if (key.startsWith("MANGA-") && !datas.contains(key.replaceFirst("MANGA-", ""))) {
                            MangaInfo info = MangaJsonStore.parseManga((String) prefs.get(key));
                            for (int c = 0; c < info.chapterList.size(); c++) {
                                info.chapterList.get(c).imageList.clear();
                                MangaJsonStore.saveManga(info);
                            }
                        }
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

            try {
                SharedPreferences sharePrefInfo = activity.getSharedPreferences("MangaIndoInfo", Context.MODE_PRIVATE);
                String email = sharePrefInfo.getString("Email", "");

                final HashMap<String, ?> prefData;
                if (signingOut) {
                    prefData = AppHelper.loadAccountData("MangaIndo", email);
                    // This task is passed as the ProgressListener, so the import can move the bar
                    // through onProgressUpdate.
                    MangaIndoSource.getInstance().importPreferences(prefData, this);
                    activity.runOnUiThread(this::markServerContacted);

                    // On upload failure run returns before completeSync, so finishSync never runs.
                    // The e-mail stays stored and the user stays signed in.
                    boolean uploadOk = AppHelper.backupAccountData("MangaIndo", email);
                    if (!uploadOk) {
                        activity.runOnUiThread(this::showSyncFailed);
                        return;
                    }
                } else {
                    // clearData=false: the account data is loaded first; only when it was found are
                    // both directories and the whole store erased, so it is imported into an empty
                    // store.
                    HashMap<String, ?> accountData = clearData ? null : AppHelper.loadAccountData("MangaIndo", email);
                    if (!clearData && accountData == null) {
                        activity.runOnUiThread(this::showLoadFailed);
                        return;
                    }
                    if (!clearData) {
                        File file = new File(AppHelper.storageRootPath);
                        if (file.exists()) {
                            FileUtils.cleanDirectory(file);
                        }

                        File dirDownload = new File(AppHelper.currentDownloadPath);
                        if (dirDownload.exists()) {
                            FileUtils.cleanDirectory(dirDownload);
                        }

                        // The sync date is read before the preference store is cleared and written
                        // back right after, so a restore keeps it.
                        String syncDate = AppHelper.getInstance().getSyncDate(activity);
                        AppHelper.getInstance().getPrefs(activity).clear();
                        AppHelper.getInstance().setSyncDate(activity, syncDate);
                    }

                    activity.runOnUiThread(this::markStarted);

                    // Keep-local flow: progress goes 10, then 80 after the import, and a failed
                    // upload ends at the error dialog without reaching 100.
                    if (clearData) {
                        prefData = AppHelper.loadAccountData("MangaIndo", email);
                        MangaIndoSource.getInstance().importPreferences(prefData, this);
                        activity.runOnUiThread(this::markUploaded);

                        boolean uploadOk = AppHelper.backupAccountData("MangaIndo", email);
                        if (!uploadOk) {
                            activity.runOnUiThread(this::showUploadFailed);
                            return;
                        }
                    } else {
                        prefData = accountData;
                        // Only this path checks for null, before the store is cleared above.
                        if (prefData == null) {
                            activity.runOnUiThread(this::showLoadFailed);
                            return;
                        }
                        activity.runOnUiThread(this::markHalfway);
                        MangaIndoSource.getInstance().importPreferences(prefData, this);
                    }
                }

                activity.runOnUiThread(this::markDone);
            } catch (Throwable e) {
                e.printStackTrace();
                activity.runOnUiThread(this::onSyncException);
                return;
            }

            // Reached only when every stage succeeded; finishSync then runs on the UI thread.
            activity.runOnUiThread(this::completeSync);
        }

        private void showProgressDialog() {
            // The update service is stopped for the whole sync. finishSync starts it again on the
            // non-sign-out path, showSyncError on a failure.
            if (AppHelper.getInstance().isServiceRunning(MangaUpdateService.class)) {
                // The stop request goes through AppHelper's current activity, while
                // restartUpdateService starts the service from this task's activity.
                AppHelper.getInstance().getCurrentActivity().stopService(new Intent(activity, MangaUpdateService.class));
            }

            // The dialog is not cancelable and uses a 0–100 bar. The markers below set fixed
            // steps, and the import can set values in between.
            progressDialog = new ProgressDialog(activity);
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(100);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(AppHelper.getStringRes(R.string.please_wait));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.show();
        }

        @Override
        public void onProgressUpdate(int percent) {
            activity.runOnUiThread(() -> setProgressValue(percent));
        }

        /**
         * Shared by every failure path. It dismisses the bar, restarts the update service, and
         * shows a single Close button.
         */
        private void showSyncError() {
            progressDialog.dismiss();
            restartUpdateService();
            AlertDialog.Builder alert = new AlertDialog.Builder(activity);
            AlertDialog dialog = alert.create();
            dialog.setTitle("Sync Failed");
            dialog.setMessage("Can't synchronize data. Please check your connection and try again!");
            dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Close", (d, which) -> dismissDialog(d, which));
            dialog.show();
        }

        /**
         * Sign-out branch: removes the e-mail keys, resets the remove-ads flag, and puts the
         * cached price back into row 16. cleanData(true) only opens its confirmation dialog, so
         * Google revoke and sign-out in the finally block go ahead whether the user wipes data or
         * not.
         */
        private void finishSync() {
            progressDialog.dismiss();
            SharedPreferences sharePrefInfo = activity.getSharedPreferences("MangaIndoInfo", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharePrefInfo.edit();

            if (signingOut) {
                try {
                    editor.remove("Email");
                    editor.remove("EmailName");
                    editor.apply();
                    AppHelper.getInstance().getPrefsHelper().putBoolean("removeads", false);
                    AdManager.adsRemoved = false;
                    mItems.get(16).value = sharePrefInfo.getString("removeads", "$9.99");
                    cleanData(true);
                    updateUI(false);
                } catch (Throwable e) {
                    e.printStackTrace();
                } finally {
                    try {
                        progressDialog.dismiss();
                        revokeAccess();
                        AppHelper.getInstance().getGoogleSignInClient().signOut();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            } else {
                restartUpdateService();
                // Queued on the same single-thread executor, so this reload starts only after the
                // current run() has returned. replaceFragment=true rebuilds the screen from the
                // restored preferences.
                settingExecutor.execute(new InfoLoader(activity, true));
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
                    Intent service = new Intent(activity, MangaUpdateService.class);
                    service.putStringArrayListExtra("FAVORITES", AppHelper.getInstance().getPrefs(activity).getStringList("FAVORITES"));
                    service.putStringArrayListExtra("FOLLOW", AppHelper.getInstance().getPrefs(activity).getStringList("FOLLOW"));
                    activity.startService(service);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }

        private void onSyncException() {
            showSyncError();
        }

        private static void dismissDialog(DialogInterface d, int which) {
            d.dismiss();
        }

        /**
         * Fixed progress steps: 10 once the flow starts (after the wipe in the restore flow), 40
         * before the restore import, 80 after an import and before its upload, and 100 when the
         * account stage succeeds.
         */
        private void markServerContacted() {
            progressDialog.setProgress(80);
        }

        private void showSyncFailed() {
            showSyncError();
        }

        private void markStarted() {
            progressDialog.setProgress(10);
        }

        private void markUploaded() {
            progressDialog.setProgress(80);
        }

        private void showUploadFailed() {
            showSyncError();
        }

        private void showLoadFailed() {
            showSyncError();
        }

        private void markHalfway() {
            progressDialog.setProgress(40);
        }

        private void markDone() {
            progressDialog.setProgress(100);
        }

        private void setProgressValue(int percent) {
            progressDialog.setProgress(percent);
        }

        private void completeSync() {
            finishSync();
        }
    }


    /**
     * Toggles the three header views together: signed in hides the sign-in button and shows the
     * user-management and sign-out layouts, signed out does the reverse.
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
     * The completion listener switches the header to signed-out whether the revoke succeeded or
     * failed.
     */
    private void revokeAccess() {
        try {
            AppHelper.getInstance().getGoogleSignInClient().revokeAccess()
                    .addOnCompleteListener(task -> {
                        updateUI(false);
                    });
        }catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shown after a successful sign-in. Restore queues the (false,false) flow, which replaces
     * local data with the stored backup. Keep local queues (false,true), which imports and
     * uploads. Both first reset the keep-menu flag.
     */
    private void msgDataInfo() {
        AlertDialog.Builder alert = new AlertDialog.Builder(mActivity);
        AlertDialog dialog = alert.create();
        dialog.setMessage(AppHelper.getStringRes(R.string.sync_has_backup));
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, AppHelper.getStringRes(R.string.sync_restore), (d, which) -> {
            d.dismiss();
            AppHelper.getInstance().setKeepMenu(mActivity, false);
            settingExecutor.execute(new SyncTask(mActivity, false, false));
        });
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, AppHelper.getStringRes(R.string.sync_keep_local), (d, which) -> {
            d.dismiss();
            AppHelper.getInstance().setKeepMenu(mActivity, false);
            settingExecutor.execute(new SyncTask(mActivity, false, true));
        });
        dialog.show();
    }

    /**
     * Only the OK button queues the sign-out SyncTask (true,false); the actual sign-out happens in
     * its finishSync after a successful upload.
     */
    private void signOut() {
        AlertDialog.Builder alert = new AlertDialog.Builder(mActivity);
        AlertDialog dialog = alert.create();
        dialog.setMessage(AppHelper.getStringRes(R.string.sign_out_confirm));
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, AppHelper.getStringRes(R.string.ok), (d, which) -> {
            d.dismiss();
            settingExecutor.execute(new SyncTask(mActivity, true, false));
        });
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, AppHelper.getStringRes(R.string.no), (d, which) -> d.dismiss());
        dialog.show();
    }

    /**
     * Request code 1 ties the result to onActivityResult.
     */
    private void signIn() {
        Intent signInIntent = AppHelper.getInstance().getGoogleSignInClient().getSignInIntent();
        FragmentSetting.safedk_Fragment_startActivityForResult_6fd6bf7695baae8f1a141a4d4340bbe1(this, signInIntent, 1);
    }

    /**
     * Logs the call and returns without starting anything when the intent is null; otherwise it
     * starts the activity for a result with the given request code.
     */
    public static void safedk_Fragment_startActivityForResult_6fd6bf7695baae8f1a141a4d4340bbe1(Fragment fragment, Intent intent, int requestCode) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/Fragment;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent == null) {
            return;
        }
        fragment.startActivityForResult(intent, requestCode);
    }

    /**
     * On success it stores the e-mail and display name, then starts an async VIP check whose
     * success marks row 16 with the check mark on the UI thread. It then opens the restore choice,
     * shows the signed-in header, and hands the account to getDriveService. On failure only the
     * header and a toast change.
     */
    private void handleSignInResult(Intent data) {
        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
        task.addOnSuccessListener(googleSignInAccount -> {
            TextView emailName = rootView.findViewById(R.id.txtEmail);
            emailName.setText(googleSignInAccount.getDisplayName());
            SharedPreferences.Editor editor = mActivity.getSharedPreferences("MangaIndoInfo", Context.MODE_PRIVATE).edit();
            editor.putString("Email", googleSignInAccount.getEmail());
            editor.putString("EmailName", googleSignInAccount.getDisplayName());
            editor.apply();

            AppHelper.getInstance().checkVipStatusAsync(googleSignInAccount.getEmail(), new SuccessCallback() {
                @Override
                public void onSuccess() {
                    mActivity.runOnUiThread(() -> {
                        mItems.get(16).value = "\u2714";
                        mSettingAdapter.notifyDataSetChanged();
                    });
                }
            });

            msgDataInfo();
            updateUI(true);
            AppHelper.getInstance().getDriveService(googleSignInAccount);
        }).addOnFailureListener(e -> {
            updateUI(false);
            Toast.makeText(mActivity, "Failed to sign in. Please try again!", Toast.LENGTH_LONG).show();
        });
    }

    /**
     * Queues an in-place reload on the shared executor, behind any task already queued.
     */
    public void refreshData() {
        settingExecutor.execute(new InfoLoader(mActivity, false));
    }

    public void removeAds() {
        AppHelper.getInstance().connectBilling(mActivity);
    }

    /**
     * After confirmation the remote data is deleted on the executor. On failure only an error
     * dialog is shown and local state is untouched. On success the same local teardown as sign-out
     * in finishSync follows, but without uploading a backup first.
     */
    private void deleteAcc() {
        AlertDialog.Builder alert = new AlertDialog.Builder(mActivity);
        AlertDialog dialog = alert.create();
        dialog.setMessage(AppHelper.getStringRes(R.string.delete_backup_confirm));
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, AppHelper.getStringRes(R.string.ok), (d, which) -> {
            d.dismiss();
            SharedPreferences sharePrefInfo = mActivity.getSharedPreferences("MangaIndoInfo", Context.MODE_PRIVATE);
            String email = sharePrefInfo.getString("Email", "");
            settingExecutor.execute(() -> {
            boolean done = AppHelper.deleteAccountData("MangaIndo", email);
            mActivity.runOnUiThread(() -> {
            if (!done) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                AlertDialog dialog1 = builder.create();
                dialog1.setTitle("Action failed");
                dialog1.setMessage("Failed to delete account. Please check your connection and try again!");
                dialog1.setButton(AlertDialog.BUTTON_NEGATIVE, "Close", (d1, which1) -> d1.dismiss());
                dialog1.show();
                return;
            }

            SharedPreferences.Editor edit = sharePrefInfo.edit();

            try {
                edit.remove("Email");
                edit.remove("EmailName");
                edit.apply();
                AppHelper.getInstance().getPrefsHelper().putBoolean("removeads", false);
                AdManager.adsRemoved = false;
                mItems.get(16).value = sharePrefInfo.getString("removeads", "$9.99");
                cleanData(true);
                updateUI(false);
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                try {
                    revokeAccess();
                    AppHelper.getInstance().getGoogleSignInClient().signOut();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            });
            });
        });
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, AppHelper.getStringRes(R.string.no), (d, which) -> d.dismiss());
        dialog.show();
    }

    /**
     * force=true asks once and then wipes both storage folders and clears the whole preference
     * store. force=false offers three choices; which index maps to a case in the switch below, not
     * to the label order.
     */
    public void cleanData(boolean force) {
        if (force) {
            AlertDialog.Builder alert = new AlertDialog.Builder(mActivity);
            AlertDialog dialog = alert.create();
            dialog.setMessage(AppHelper.getStringRes(R.string.sync_confirm));
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, AppHelper.getStringRes(R.string.ok), (DialogInterface.OnClickListener) (d, which) -> {
                // The arguments false,false make the wait dialog non-indeterminate and not
                // cancelable, so only the finally block below dismisses it.
                final ProgressDialog progressDialog = ProgressDialog.show(mActivity, null, AppHelper.getStringRes(R.string.please_wait), false, false);
                new Thread(() -> {
                    try {
                        File file = new File(AppHelper.storageRootPath);
                        if (file.exists()) {
                            FileUtils.cleanDirectory(file);
                        }
                        File dirDownload = new File(AppHelper.currentDownloadPath);
                        if (dirDownload.exists()) {
                            FileUtils.cleanDirectory(dirDownload);
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    } finally {
                        // The finally block runs even when a folder cannot be cleaned, so the
                        // preferences are still cleared, the dialog closes, and the screen is
                        // rebuilt.
                        mActivity.runOnUiThread(() -> {
                            AppHelper.getInstance().getPrefs(mActivity).clear();
                            progressDialog.dismiss();
                            settingExecutor.execute(new InfoLoader(mActivity, true));
                        });
                    }
                }).start();
            });

            dialog.setButton(AlertDialog.BUTTON_NEGATIVE, AppHelper.getStringRes(R.string.no), (DialogInterface.OnClickListener) (d, which) -> d.dismiss());
            dialog.show();
        } else {
            final CharSequence[] dataOption = {
                    AppHelper.getStringRes(R.string.clean_data_cache),
                    AppHelper.getStringRes(R.string.clean_data_downloads),
                    AppHelper.getStringRes(R.string.clean_data_all)
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle(AppHelper.getStringRes(R.string.clean_data_title));
            builder.setItems(dataOption, (dialog, which) -> {
                final ProgressDialog progressDialog = ProgressDialog.show(mActivity,
                        null,
                        AppHelper.getStringRes(R.string.please_wait), false, false);
                // 0 wipes both folders and clears all preferences. 1 resets every downloaded
                // manga, wipes the folders and empties DOWNLOAD. 2 only sets FAVORITES to an empty
                // list and leaves files in place.
                switch (which) {
                    case 1:
                        new Thread(() -> {
                            try {
                                ArrayList<String> datas = AppHelper.getInstance().getPrefs(mActivity).getStringList("DOWNLOAD");
                                for (String slug : datas) {
                                    // The slug's task is cancelled before its stored record is
                                    // reset and the folders are wiped.
                                    AppHelper.getInstance().cancelTask(slug);
                                    MangaInfo info = MangaJsonStore.loadManga(slug);
                                    if (info != null) {
                                        info.isDownloading = false;
                                        for (MangaInfo.ChapterInfo ch : info.chapterList) {
                                            // Each chapter goes back to status 0 with a download
                                            // count of 0 and no images, and the manga's storage is
                                            // set to an empty string.
                                            ch.downloadStatus = 0;
                                            ch.downloadNumber = 0;
                                            ch.imageList.clear();
                                        }
                                        info.storage = "";
                                        MangaJsonStore.saveManga(info);
                                    }
                                }

                                File file = new File(AppHelper.storageRootPath);
                                if (file.exists()) {
                                    FileUtils.cleanDirectory(file);
                                }

                                File dirDownload = new File(AppHelper.currentDownloadPath);
                                if (dirDownload.exists()) {
                                    FileUtils.cleanDirectory(dirDownload);
                                }

                            } catch (Throwable e) {
                                e.printStackTrace();
                            } finally {
                                mActivity.runOnUiThread(() -> {
                                    // DOWNLOAD is emptied on the UI thread after the files are
                                    // gone, even when the loop above threw partway.
                                    AppHelper.getInstance().getPrefs(mActivity).putStringList("DOWNLOAD", new ArrayList<>());
                                    AppHelper.getInstance().setKeepMenu(getContext(), true);
                                    progressDialog.dismiss();
                                    settingExecutor.execute(new InfoLoader(mActivity, true));
                                });
                            }
                        }). start();
                        break;
                    case 0:
                        new Thread(() -> {
                            try {
                                File file = new File(AppHelper.storageRootPath);
                                if (file.exists()) {
                                    FileUtils.cleanDirectory(file);
                                }

                                File dirDownload = new File(AppHelper.currentDownloadPath);
                                if (dirDownload.exists()) {
                                    FileUtils.cleanDirectory(dirDownload);
                                }
                            } catch (Throwable e) {
                                e.printStackTrace();
                            } finally {
                                mActivity.runOnUiThread(() -> {
                                    AppHelper.getInstance().getPrefs(mActivity).clear();
                                    AppHelper.getInstance().setKeepMenu(getContext(), true);
                                    progressDialog.dismiss();
                                    settingExecutor.execute(new InfoLoader(mActivity, true));
                                });
                            }
                        }).start();
                        break;
                    case 2:
                        // This thread only posts back to the UI thread, so the FAVORITES reset
                        // runs there.
                        new Thread(() -> {
                            mActivity.runOnUiThread(() -> {
                                AppHelper.getInstance().getPrefs(mActivity).putStringList("FAVORITES", new ArrayList<>());
                                AppHelper.getInstance().setKeepMenu(getContext(), true);
                                progressDialog.dismiss();
                                settingExecutor.execute(new InfoLoader(mActivity, true));
                            });
                        }).start();
                        break;
                    // Not reached from the three-item list; it closes both dialogs.
                    default:
                        progressDialog.dismiss();
                        dialog.dismiss();
                        break;
                }
            });
            // Cancel closes the choice list without starting a wait dialog.
            builder.setNegativeButton(AppHelper.getStringRes(R.string.cancel), (dialog, which) -> dialog.dismiss());
            builder.show();
        }
    }
}
