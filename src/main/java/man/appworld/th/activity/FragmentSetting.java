/*
 * Runs the settings screen: it lists app options in a RecyclerView, shows local library counts and
 * storage use, and manages a Google sign-in whose account data is backed up, restored or deleted
 * through AppHelper. Slow work runs on one shared single-thread executor. SyncTask moves account
 * data between the device and the account. StorageInfoLoader measures storage and then either
 * redraws the list or replaces this fragment with a fresh one. Both post every view and dialog
 * change back to the UI thread, and several steps write into mItems by fixed position (11, 12 and
 * 16), so they rely on the order in which onCreateView builds that list.
 */
package man.appworld.th.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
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
import man.appworld.module.MangaInfo;
import man.appworld.th.adapter.SettingAdap;
import man.appworld.th.service.MangaUpdateService;

import app.core.AdManager;
import app.core.MangaJsonStore;
import app.core.MangaThaiSite;
import app.core.ProgressListener;
import app.core.SettingItem;
import app.core.SuccessCallback;

import org.apache.commons.io.FileUtils;

public class FragmentSetting extends Fragment {
    private static final String TAG = "FragmentSetting.SignIn";
    RecyclerView listSetting;
    Activity mActivity;
    /**
     * Set false while StorageInfoLoader is measuring and true once its result has been applied to
     * the rows.
     */
    Boolean isLoaded = false;
    SettingAdap mSettingAdapter;
    /**
     * Rows of the settings list in display order. Positions up to 16 are fixed by onCreateView,
     * and code in this class updates rows 11, 12 and 16 by index.
     */
    ArrayList<SettingItem> mItems = new ArrayList<>();
    private View rootView;
    private TextView txtFavorites;
    private TextView txtFollow;
    private TextView txtDownload;
    private TextView txtRecent;
    private TextView txtSyncDate;
    private ImageButton btnSync;
    /**
     * Static, so every instance of this fragment shares one worker thread. Sync, storage and
     * deletion tasks therefore run one at a time in the order they were submitted, even after
     * applyStorageInfo swaps in a new instance.
     */
    private static Executor settingExecutor = Executors.newSingleThreadExecutor();

    public FragmentSetting() {
    }

    /**
     * Asks for confirmation, then sends the account deletion for the stored Email on the executor.
     * On success it clears the stored sign-in, resets the ad-free state, puts the stored price
     * back on row 16, offers the local reset through cleanData(true) and shows the signed-out
     * controls. The revoke and sign-out in the finally block run even if those steps throw. On
     * failure only an error dialog appears and nothing local changes.
     */
    private void deleteAcc() {
        AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
        alertDialog.setMessage(AppHelper.getStringRes(R.string.mgr_setting_delete_acc_inst));
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, AppHelper.getStringRes(R.string.mgr_str_ok), (d, w) -> {
            d.dismiss();
            SharedPreferences p = mActivity.getSharedPreferences("MangaThaiInfo", Context.MODE_PRIVATE);
            // The request runs off the UI thread; its result is handled back on it.
            settingExecutor.execute(() -> {
            // An empty string is sent as the email when no Email is stored.
            boolean done = AppHelper.deleteAccountData("MangaThai", p.getString("Email", ""));
            mActivity.runOnUiThread(() -> {
            if (done) {
                SharedPreferences.Editor editor = p.edit();
                try {
                    editor.remove("Email");
                    editor.remove("EmailName");
                    editor.apply();
                    AppHelper.getInstance().getPrefsHelper().putBoolean("removeads", false);
                    AdManager.adsRemoved = false;
                    // Row 16 is the ad-free row. Without a cached billing price it shows the
                    // "$9.99" default, as in onCreateView.
                    mItems.get(16).value = p.getString("removeads", "$9.99");
                    cleanData(true);
                    updateUI(false);
                } catch (Throwable th) {
                    th.printStackTrace();
                } finally {
                    try {
                        revokeAccess();
                        AppHelper.getInstance().getGoogleSignInClient().signOut();
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }
                }
            } else {
                AlertDialog alert11 = new AlertDialog.Builder(mActivity).create();
                alert11.setTitle("Action failed");
                alert11.setMessage("Failed to delete account. Please check your connection and try again!");
                alert11.setButton(AlertDialog.BUTTON_NEGATIVE, "Close", (d1, w1) -> d1.dismiss());
                alert11.show();
            }
            });
            });
        });
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, AppHelper.getStringRes(R.string.mgr_str_cancel), (dialog, which) -> dialog.dismiss());
        alertDialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the one signIn uses, so only the Google sign-in result reaches
        // handleSignInResult. Any exception from it is printed and the screen is left as it was.
        if (requestCode == 1) {
            try {
                handleSignInResult(data);
            } catch (Throwable th) {
                th.printStackTrace();
            }
        }
    }

    /**
     * On success it shows the display name and stores Email and EmailName for later starts. It
     * then starts the VIP check, offers restore or keep through msgDataInfo and switches to the
     * signed-in controls before requesting the Drive service. On failure it shows the sign-in
     * button again with a toast.
     */
    private void handleSignInResult(Intent completedTask) {
        GoogleSignIn.getSignedInAccountFromIntent(completedTask).addOnSuccessListener(account -> {
            new StringBuilder().append("Signed in as ").append(account.getEmail());
            ((TextView) rootView.findViewById(R.id.txtEmail)).setText(account.getDisplayName());
            SharedPreferences mangaThaiInfo = mActivity.getSharedPreferences("MangaThaiInfo", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = mangaThaiInfo.edit();
            editor.putString("Email", account.getEmail());
            editor.putString("EmailName", account.getDisplayName());
            editor.apply();
            // The VIP check finishes asynchronously. On success row 16 shows the check mark.
            AppHelper.getInstance().checkVipStatusAsync(account.getEmail(), new SuccessCallback() {
                @Override
                public void onSuccess() {
                    // The row value is set on whatever thread runs the callback; only the redraw
                    // is posted to the UI thread.
                    mItems.get(16).value = "✔";
                    mActivity.runOnUiThread(() -> mSettingAdapter.notifyDataSetChanged());
                }
            });
            msgDataInfo();
            updateUI(true);
            AppHelper.getInstance().getDriveService(account);
        }).addOnFailureListener(e -> {
            updateUI(false);
            Toast toast = Toast.makeText(mActivity, "Failed to sign in. Please try again!", Toast.LENGTH_LONG);
            toast.show();
        });
    }

    /**
     * Restore runs SyncTask with resync false, which loads the account data, wipes local files and
     * preferences and imports it. Keep runs it with resync true, which imports the account data
     * without a wipe and then backs the result up to the account.
     */
    private void msgDataInfo() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        AlertDialog alertDialog = builder.create();
        alertDialog.setMessage(AppHelper.getStringRes(R.string.mgr_setting_message_backup_restore));
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, AppHelper.getStringRes(R.string.mgr_setting_restore_profile), (d, w) -> {
            d.dismiss();
            AppHelper.getInstance().setKeepMenu(mActivity, false);
            settingExecutor.execute(new SyncTask(mActivity, false, false));
        });
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, AppHelper.getStringRes(R.string.mgr_setting_keep_profile), (d, w) -> {
            d.dismiss();
            AppHelper.getInstance().setKeepMenu(mActivity, false);
            settingExecutor.execute(new SyncTask(mActivity, false, true));
        });
        alertDialog.show();
    }

    private void revokeAccess() {
        try {
            // The completion listener fires on success and failure alike, so the sign-in button is
            // shown again either way.
            AppHelper.getInstance().getGoogleSignInClient().revokeAccess().addOnCompleteListener(task -> updateUI(false));
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * Confirming runs SyncTask in sign-out mode. The sign-in is only cleared locally by finishSync
     * after the backup succeeds; otherwise the error dialog appears and the user stays signed in.
     */
    private void signOut() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        AlertDialog alertDialog = builder.create();
        alertDialog.setMessage(AppHelper.getStringRes(R.string.mgr_setting_sign_out_inst));
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, AppHelper.getStringRes(R.string.mgr_str_ok), (d, w) -> {
            d.dismiss();
            settingExecutor.execute(new SyncTask(mActivity, true, false));
        });
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, AppHelper.getStringRes(R.string.mgr_str_cancel), (dialog, which) -> dialog.dismiss());
        alertDialog.show();
    }

    /**
     * Signed in hides the sign-in button and shows the account management and sign-out panels;
     * signed out does the opposite.
     */
    private void updateUI(boolean isSigned) {
        if (isSigned) {
            rootView.findViewById(R.id.btnSignIn).setVisibility(View.GONE);
            rootView.findViewById(R.id.layoutUserManagement).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.layoutSignOut).setVisibility(View.VISIBLE);
            return;
        }
        rootView.findViewById(R.id.btnSignIn).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.layoutUserManagement).setVisibility(View.GONE);
        rootView.findViewById(R.id.layoutSignOut).setVisibility(View.GONE);
    }

    /**
     * With isReset true it asks once, then wipes both storage folders and clears all preferences.
     * With isReset false it offers three choices: position 0 does the same full wipe, position 1
     * clears only downloads and position 2 empties the favorites list. Any other position just
     * closes the menu. Every path ends by reloading storage info with refresh on, which replaces
     * this fragment with a new instance.
     */
    public void cleanData(boolean isReset) {
        if (isReset) {
            AlertDialog alert1 = new AlertDialog.Builder(mActivity).create();
            alert1.setMessage(AppHelper.getStringRes(R.string.mgr_setting_message_reset));
            alert1.setButton(AlertDialog.BUTTON_POSITIVE, AppHelper.getStringRes(R.string.mgr_str_ok), (d, w) -> {
                // The last argument makes this progress dialog non-cancelable, so it stays until
                // the UI-thread step in the finally block dismisses it.
                ProgressDialog progress = ProgressDialog.show(mActivity, null, AppHelper.getStringRes(R.string.mgr_setting_progress_message_clean_data), false, false);
                new Thread(() -> {
                    try {
                        File delFile = new File(AppHelper.storageRootPath);
                        if (delFile.exists()) {
                            org.apache.commons.io.FileUtils.cleanDirectory(delFile);
                        }
                        File delFile2 = new File(AppHelper.currentDownloadPath);
                        if (delFile2.exists()) {
                            org.apache.commons.io.FileUtils.cleanDirectory(delFile2);
                        }
                    } catch (Throwable th) {
                        th.printStackTrace();
                    } finally {
                        // The finally block runs even when a folder can't be cleaned, so
                        // preferences are still cleared and the dialog still closes.
                        mActivity.runOnUiThread(() -> {
                            AppHelper.getInstance().getPrefs(mActivity).clear();
                            progress.dismiss();
                            settingExecutor.execute(new StorageInfoLoader(mActivity, true));
                        });
                    }
                }).start();
            });
            alert1.setButton(AlertDialog.BUTTON_NEGATIVE, AppHelper.getStringRes(R.string.mgr_str_cancel), (d, w) -> d.dismiss());
            alert1.show();
            return;
        }
        CharSequence[] charSequenceArr = {AppHelper.getStringRes(R.string.mgr_setting_clean_data), AppHelper.getStringRes(R.string.mgr_setting_clean_download), AppHelper.getStringRes(R.string.mgr_setting_clean_followed)};
        AlertDialog.Builder alert2 = new AlertDialog.Builder(mActivity);
        alert2.setTitle(AppHelper.getStringRes(R.string.mgr_setting_clean_caption));
        alert2.setItems(charSequenceArr, (d, position) -> {
            final ProgressDialog progress = ProgressDialog.show(mActivity, null, AppHelper.getStringRes(R.string.mgr_setting_progress_message_clean_data), false, false);
            if (position == 0) {
                new Thread(() -> {
                    try {
                        File delFile = new File(AppHelper.storageRootPath);
                        if (delFile.exists()) {
                            org.apache.commons.io.FileUtils.cleanDirectory(delFile);
                        }
                        File delFile2 = new File(AppHelper.currentDownloadPath);
                        if (delFile2.exists()) {
                            org.apache.commons.io.FileUtils.cleanDirectory(delFile2);
                        }
                    } catch (Throwable th) {
                        th.printStackTrace();
                    } finally {
                        mActivity.runOnUiThread(() -> {
                            AppHelper.getInstance().getPrefs(mActivity).clear();
                            // Unlike the reset path, the choices from this menu also set the
                            // keep-menu flag to true.
                            AppHelper.getInstance().setKeepMenu(getContext(), true);
                            progress.dismiss();
                            settingExecutor.execute(new StorageInfoLoader(mActivity, true));
                        });
                    }
                }).start();
            } else if (position != 1) {
                if (position != 2) {
                    progress.dismiss();
                    d.dismiss();
                    return;
                }
                // The new thread only posts back to the UI thread, so the FAVORITES write itself
                // happens there.
                new Thread(() -> mActivity.runOnUiThread(() -> {
                    AppHelper.getInstance().getPrefs(mActivity).putStringList("FAVORITES", new ArrayList<>());
                    AppHelper.getInstance().setKeepMenu(getContext(), true);
                    progress.dismiss();
                    settingExecutor.execute(new StorageInfoLoader(mActivity, true));
                })).start();
            } else {
                new Thread(() -> {
                    try {
                        // Each tracked download is cancelled first so it stops writing. Its stored
                        // record is then reset to status 0 and count 0, with empty image lists and
                        // empty storage, so the saved record no longer points at the files deleted
                        // below. Ids with no stored record are skipped.
                        for (String mangaId : AppHelper.getInstance().getPrefs(mActivity).getStringList("DOWNLOAD")) {
                            AppHelper.getInstance().cancelTask(mangaId);
                            MangaInfo info = MangaJsonStore.loadManga(mangaId);
                            if (info != null) {
                                info.isDownloading = false;
                                for (MangaInfo.ChapterInfo chap : info.chapterList) {
                                    chap.downloadStatus = 0;
                                    chap.downloadNumber = 0;
                                    chap.imageList.clear();
                                }
                                info.storage = "";
                                MangaJsonStore.saveManga(info);
                            }
                        }
                        File delFile = new File(AppHelper.storageRootPath);
                        if (delFile.exists()) {
                            org.apache.commons.io.FileUtils.cleanDirectory(delFile);
                        }
                        File delFile2 = new File(AppHelper.currentDownloadPath);
                        if (delFile2.exists()) {
                            org.apache.commons.io.FileUtils.cleanDirectory(delFile2);
                        }
                    } catch (Throwable th) {
                        th.printStackTrace();
                    } finally {
                        mActivity.runOnUiThread(() -> {
                            // DOWNLOAD is emptied in the finally block, so the list is cleared
                            // even when resetting records or deleting files failed partway.
                            AppHelper.getInstance().getPrefs(mActivity).putStringList("DOWNLOAD", new ArrayList<>());
                            AppHelper.getInstance().setKeepMenu(getContext(), true);
                            progress.dismiss();
                            settingExecutor.execute(new StorageInfoLoader(mActivity, true));
                        });
                    }
                }).start();
            }
        });
        alert2.setNegativeButton(AppHelper.getStringRes(R.string.mgr_str_close), (d, w) -> d.dismiss());
        alert2.show();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((Main) activity).onSectionAttached(6);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setting, container, false);
        rootView = view;
        // Falls back to AppHelper's current activity when getActivity() returns null.
        mActivity = this.getActivity() == null ? AppHelper.getInstance().getCurrentActivity() : getActivity();
        view.findViewById(R.id.btnSignIn).setOnClickListener(v -> signIn());
        view.findViewById(R.id.btnSignOut).setOnClickListener(v -> signOut());
        view.findViewById(R.id.btnDeleteAcc).setOnClickListener(v -> deleteAcc());
        txtFavorites = view.findViewById(R.id.txtFavorites);
        txtFollow = view.findViewById(R.id.txtFollow);
        txtDownload = view.findViewById(R.id.txtDownload);
        txtRecent = view.findViewById(R.id.txtRecent);
        txtSyncDate = view.findViewById(R.id.txtSyncDate);
        btnSync = view.findViewById(R.id.btnSync);
        // The sync button plays a short wave animation and then runs the keep-local resync path.
        btnSync.setOnClickListener(v -> {
            YoYo.with(Techniques.Wave).duration(500).playOn(v);
            settingExecutor.execute(new SyncTask(mActivity, false, true));
        });
        SharedPreferences sharedPreferences = mActivity.getSharedPreferences("MangaThaiInfo", Context.MODE_PRIVATE);
        // The ad-free price starts as the last cached value, or "$9.99" if none. It is replaced by
        // the live price of the "removeads" product when billing details are loaded and ads are
        // not yet removed, and that live price is cached for later starts.
        String price = sharedPreferences.getString("removeads", "$9.99");
        // Storage volumes are looked up once and kept in a static field on AppHelper.
        if (AppHelper.storageVolumes == null) {
            AppHelper.storageVolumes = AppUtils.getStorageVolumes(mActivity);
        }
        if (!AdManager.adsRemoved && AppHelper.getInstance().skuDetailsList != null) {
            for (SkuDetails skuDetails : AppHelper.getInstance().skuDetailsList) {
                String productId = skuDetails.getSku();
                String title = skuDetails.getPrice();
                if (productId.equals("removeads")) {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("removeads", title);
                    editor.apply();
                    price = title;
                }
            }
        }
        listSetting = view.findViewById(R.id.listSetting);
        String currentSource = mActivity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).getString("MANGA-SOURCE", "");
        // The order below fixes the indices. Row 11 is the misc information row whose value gets
        // the folder size, row 12 is backup and restore whose info gets the free-space text, and
        // row 16 is the ad-free row. Spacer rows use icon 0 and empty text.
        mItems.add(new SettingItem(R.drawable.ic_favorite, "Anime World – Best Anime App", ""));
        // Shows the stored source name in upper case with two trailing spaces, or just the spaces
        // when none is stored.
        mItems.add(new SettingItem(R.drawable.ic_block, AppHelper.getStringRes(R.string.mgr_setting_item_current_source), currentSource.toUpperCase() + "  "));
        mItems.add(new SettingItem(0, "", ""));
        mItems.add(new SettingItem(R.drawable.ic_orientation, AppHelper.getStringRes(R.string.mgr_str_library), ""));
        mItems.add(new SettingItem(R.drawable.ic_menu_style, AppHelper.getStringRes(R.string.mgr_str_downloads), ""));
        mItems.add(new SettingItem(R.drawable.ic_menu_theme, AppHelper.getStringRes(R.string.mgr_str_import_export), ""));
        mItems.add(new SettingItem(R.drawable.ic_menu_adult, AppHelper.getStringRes(R.string.mgr_str_storage_location), ""));
        mItems.add(new SettingItem(R.drawable.ic_bell, AppHelper.getStringRes(R.string.mgr_str_history), ""));
        mItems.add(new SettingItem(android.R.drawable.ic_menu_zoom, AppHelper.getStringRes(R.string.mgr_str_image_pref), ""));
        mItems.add(new SettingItem(R.drawable.ic_menu_order, AppHelper.getStringRes(R.string.mgr_str_clean_data), ""));
        mItems.add(new SettingItem(0, "", ""));
        mItems.add(new SettingItem(R.drawable.ic_menu_delete, AppHelper.getStringRes(R.string.mgr_setting_item_misc_information), "...KB"));
        mItems.add(new SettingItem(R.drawable.ic_menu_storage, AppHelper.getStringRes(R.string.mgr_str_backup_restore), ""));
        mItems.add(new SettingItem(R.drawable.ic_menu_flip, AppHelper.getStringRes(R.string.mgr_str_local_account), ""));
        // Shows how many entries the BLOCK list holds.
        mItems.add(new SettingItem(R.drawable.ic_no, AppHelper.getStringRes(R.string.mgr_str_block), AppHelper.getInstance().getPrefs(mActivity).getStringList("BLOCK").size() + ""));
        mItems.add(new SettingItem(0, "", ""));
        if (AdManager.adsRemoved) {
            mItems.add(new SettingItem(R.drawable.ic_menu_dontban, AppHelper.getStringRes(R.string.mgr_str_ads_free), "✔"));
        } else {
            mItems.add(new SettingItem(R.drawable.ic_menu_dontban, AppHelper.getStringRes(R.string.mgr_str_ads_free), price));
        }
        // The VIP row exists only when signed in, so it and every row after it shift by one. Only
        // rows up to 16 have a fixed position.
        if (!AppHelper.isBlank(sharedPreferences.getString("Email", ""))) {
            mItems.add(new SettingItem(R.drawable.ic_menu_heart, AppHelper.getStringRes(R.string.mgr_str_vip), ""));
        }
        mItems.add(new SettingItem(R.drawable.ic_rate, AppHelper.getStringRes(R.string.mgr_str_rate), ""));
        mItems.add(new SettingItem(R.drawable.ic_menu_share, AppHelper.getStringRes(R.string.mgr_str_contact), ""));
        mItems.add(new SettingItem(R.drawable.ic_more, AppHelper.getStringRes(R.string.mgr_str_copyright), ""));
        mItems.add(new SettingItem(0, "", ""));
        mItems.add(new SettingItem(R.drawable.ic_menu_facebook, "Facebook", ""));
        mItems.add(new SettingItem(R.drawable.ic_menu_contactus, AppHelper.getStringRes(R.string.mgr_str_telegram), ""));
        mItems.add(new SettingItem(R.drawable.ic_menu_protect, AppHelper.getStringRes(R.string.mgr_str_status), ""));
        mItems.add(new SettingItem(R.drawable.ic_info, AppHelper.getStringRes(R.string.mgr_str_version), "4.14.2"));
        mSettingAdapter = new SettingAdap(this, mActivity, R.layout.fragment_setting_item, mItems);
        listSetting.setAdapter(mSettingAdapter);
        listSetting.setLayoutManager(new LinearLayoutManager(getContext()));
        listSetting.addItemDecoration(new ShadowVerticalSpaceItemDecorator(this.getContext(), 1));
        listSetting.addItemDecoration(new VerticalSpaceItemDecorator(2));
        // Row 11 shows "...KB" until this loader fills in the measured size. Refresh is false, so
        // the list is only redrawn.
        settingExecutor.execute(new StorageInfoLoader(mActivity, false));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The purchase can finish outside this screen. On return the ad-free row switches to the
        // check mark once; later resumes skip the redraw because the value already matches.
        if (AdManager.adsRemoved && !mItems.get(16).value.equalsIgnoreCase("✔")) {
            mItems.get(16).value = "✔";
            mSettingAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The stored Email decides which controls show. The text field here gets the email
        // address, whereas handleSignInResult puts the display name there.
        SharedPreferences sharedMangaThai = mActivity.getSharedPreferences("MangaThaiInfo", Context.MODE_PRIVATE);
        String email = sharedMangaThai.getString("Email", "");
        if (email.isEmpty()) {
            updateUI(false);
            return;
        }
        ((TextView) rootView.findViewById(R.id.txtEmail)).setText(sharedMangaThai.getString("Email", ""));
        updateUI(true);
    }

    public static FragmentSetting newInstance() {
        return new FragmentSetting();
    }

    // Logs the call and skips it when there is no intent to start
    public static void startActivityForResultSafely(Fragment fragment, Intent intent, int requestCode) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/Fragment;->startActivityForResult(Landroid/content/Intent;I)V");
        // With a null intent nothing is started, so onActivityResult never fires for that request.
        if (intent == null) {
            return;
        }
        fragment.startActivityForResult(intent, requestCode);
    }

    private void signIn() {
        // Request code 1 ties the result to the check in onActivityResult.
        Intent signInIntent = AppHelper.getInstance().getGoogleSignInClient().getSignInIntent();
        startActivityForResultSafely(this, signInIntent, 1);
    }

    public void refreshData() {
        // Reloads counts and storage figures without replacing the fragment.
        settingExecutor.execute(new StorageInfoLoader(mActivity, false));
    }

    public void removeAds() {
        AppHelper.getInstance().connectBilling(mActivity);
    }

    /**
     * Runs one sync in one of three modes. Sign-out (signingOut true) imports account data, backs
     * it up and then clears the sign-in. Restore (both flags false) loads account data, wipes
     * local data and imports it. Resync (resync true) imports without wiping and then backs up.
     * Every UI step is posted to the activity's UI thread, and each failure path ends in
     * showSyncError.
     */
    private class SyncTask implements Runnable, ProgressListener {
        private Activity activity;
        private boolean signingOut;
        private boolean resync;
        private ProgressDialog progressDialog;

        public SyncTask(Activity act, boolean isSignOut, boolean isResync) {
            this.activity = act;
            this.signingOut = isSignOut;
            this.resync = isResync;
        }

        @Override
        public void run() {
            // This is posted before any other UI step, and the UI thread runs posted tasks in
            // order, so progressDialog exists before any setProgress call reaches it.
            activity.runOnUiThread(this::showProgressDialog);
            try {
                // For each id in the DOWNLOAD list, every stored MANGA- entry whose id is not
                // downloaded is parsed and saved with its chapter image lists emptied. With an
                // empty DOWNLOAD list the outer loop doesn't run. A failure here is printed and
                // the sync still goes on.
                final ArrayList<String> list = AppHelper.getInstance().getPrefs(activity).getStringList("DOWNLOAD");
                for (String id : list) {
                    HashMap<String, ?> keys = (HashMap) AppHelper.getInstance().getPrefs(activity).getAll();
                    for (String key : keys.keySet()) {
                        if (key.startsWith("MANGA-") && !list.contains(key.replaceFirst("MANGA-", ""))) {
                            final MangaInfo manga = MangaJsonStore.parseManga((String) keys.get(key));
                            for (int i = 0; i < manga.chapterList.size(); i++) {
                                manga.chapterList.get(i).imageList.clear();
                                MangaJsonStore.saveManga(manga);
                            }
                        }
                    }
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
            try {
                SharedPreferences mangaThaiInfo = activity.getSharedPreferences("MangaThaiInfo", Context.MODE_PRIVATE);
                String email = mangaThaiInfo.getString("Email", "");
                // Progress runs as follows: sign-out goes through the import callbacks, then 80,
                // then 100; restore goes 10, 40, the import callbacks, then 100; resync goes 10,
                // the import callbacks, 80, then 100.
                if (this.signingOut) {
                    MangaThaiSite.getInstance().importPreferences(AppHelper.loadAccountData("MangaThai", email), this);
                    activity.runOnUiThread(this::setProgress80);
                    // A false backup result stops the task before finishSync, so the user stays
                    // signed in and the error dialog shows.
                    if (!AppHelper.backupAccountData("MangaThai", email)) {
                        activity.runOnUiThread(this::onSignOutFailed);
                        return;
                    }
                } else {
                    // On the restore path, the account data is loaded first; only when it was found
                    // are local files and preferences wiped, so only that data remains.
                    HashMap<String, ?> data = resync ? null : AppHelper.loadAccountData("MangaThai", email);
                    if (!resync && data == null) {
                        activity.runOnUiThread(this::onDataMissing);
                        return;
                    }
                    if (!resync) {
                        // Clear downloaded files and local preferences before restoring
                        File delFile = new File(AppHelper.storageRootPath);
                        if (delFile.exists()) {
                            org.apache.commons.io.FileUtils.cleanDirectory(delFile);
                        }
                        File delFile2 = new File(AppHelper.currentDownloadPath);
                        if (delFile2.exists()) {
                            org.apache.commons.io.FileUtils.cleanDirectory(delFile2);
                        }
                        // Clearing preferences would also lose the sync date, so it is read first
                        // and written back right after.
                        String syncDate = AppHelper.getInstance().getSyncDate(activity);
                        AppHelper.getInstance().getPrefs(activity).clear();
                        AppHelper.getInstance().setSyncDate(activity, syncDate);
                    }
                    activity.runOnUiThread(this::setProgress10);
                    if (resync) {
                        MangaThaiSite.getInstance().importPreferences(AppHelper.loadAccountData("MangaThai", email), this);
                        activity.runOnUiThread(this::onRestoreProgress);
                        if (!AppHelper.backupAccountData("MangaThai", email)) {
                            activity.runOnUiThread(this::onRestoreFailed);
                            return;
                        }
                    } else {
                        // Loaded above, before the wipe. A null result ends the task with the error
                        // dialog and no import.
                        if (data == null) {
                            activity.runOnUiThread(this::onDataMissing);
                            return;
                        }
                        activity.runOnUiThread(this::setProgress40);
                        MangaThaiSite.getInstance().importPreferences(data, this);
                    }
                }
                activity.runOnUiThread(this::setProgress100);
            } catch (Throwable ex) {
                ex.printStackTrace();
                activity.runOnUiThread(this::onError);
                return;
            }
            activity.runOnUiThread(this::onSyncDone);
        }

        private void setProgress10() {
            progressDialog.setProgress(10);
        }

        private void onRestoreProgress() {
            progressDialog.setProgress(80);
        }

        private void onRestoreFailed() {
            showSyncError();
        }

        private void onDataMissing() {
            showSyncError();
        }

        private void setProgress40() {
            progressDialog.setProgress(40);
        }

        private void setProgress100() {
            progressDialog.setProgress(100);
        }

        private void onError() {
            showSyncError();
        }

        private void onSyncDone() {
            finishSync();
        }

        private void onSignOutFailed() {
            showSyncError();
        }

        private void setProgress80() {
            progressDialog.setProgress(80);
        }

        /**
         * In sign-out mode it clears the stored sign-in, resets the ad-free state and row 16,
         * offers the local reset and signs out of Google. In the other modes it restarts the
         * update service and reloads storage info with refresh on. In every mode the keep-menu
         * flag is set to false last.
         */
        private void finishSync() {
            progressDialog.dismiss();
            SharedPreferences p = activity.getSharedPreferences("MangaThaiInfo", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = p.edit();
            if (this.signingOut) {
                try {
                    editor.remove("Email");
                    editor.remove("EmailName");
                    editor.apply();
                    AppHelper.getInstance().getPrefsHelper().putBoolean("removeads", false);
                    AdManager.adsRemoved = false;
                    mItems.get(16).value = p.getString("removeads", "$9.99");
                    cleanData(true);
                    updateUI(false);
                } catch (Throwable th) {
                    th.printStackTrace();
                } finally {
                    try {
                        progressDialog.dismiss();
                        revokeAccess();
                        AppHelper.getInstance().getGoogleSignInClient().signOut();
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }
                }
            } else {
                restartUpdateService();
                settingExecutor.execute(new StorageInfoLoader(activity, true));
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
                    final Intent updateIntent = new Intent(activity, MangaUpdateService.class);
                    updateIntent.putStringArrayListExtra("FAVORITES", AppHelper.getInstance().getPrefs(activity).getStringList("FAVORITES"));
                    updateIntent.putStringArrayListExtra("FOLLOW", AppHelper.getInstance().getPrefs(activity).getStringList("FOLLOW"));
                    activity.startService(updateIntent);
                } catch (Throwable th) {
                    th.printStackTrace();
                }
            }
        }

        private void showProgressDialog() {
            // The update service is stopped for the duration of the sync. finishSync starts it
            // again with the current FAVORITES and FOLLOW lists, except when signing out, and
            // showSyncError on a failure.
            if (AppHelper.getInstance().isServiceRunning(MangaUpdateService.class)) {
                // The service is stopped through AppHelper's current activity, not the activity
                // given to this task.
                AppHelper.getInstance().getCurrentActivity().stopService(new Intent(activity, MangaUpdateService.class));
            }
            // A horizontal bar from 0 to 100 that the user can't cancel; only finishSync or
            // showSyncError dismisses it.
            progressDialog = new ProgressDialog(this.activity);
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(100);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(AppHelper.getStringRes(R.string.mgr_setting_progress_message_clean_data));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.show();
        }

        private void showSyncError() {
            // Every failure path of run lands here. It closes the progress bar and restarts the
            // update service the same way finishSync does before showing a retry message.
            progressDialog.dismiss();
            restartUpdateService();
            AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
            alertDialog.setTitle("Sync Failed");
            alertDialog.setMessage("Can't synchronize data. Please check your connection and try again!");
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Close", (di, s) -> di.dismiss());
            alertDialog.show();
        }

        private void setProgress(int percent) {
            progressDialog.setProgress(percent);
        }

        @Override
        public void onProgressUpdate(int percent) {
            activity.runOnUiThread(() -> SyncTask.this.setProgress(percent));
        }
    }

    /**
     * Measures the app folder size and the free-space text off the UI thread, showing the account
     * counts and a spinner first and applying the result afterwards. With refresh on, it replaces
     * this fragment with a new instance, which rebuilds the list and starts another loader with
     * refresh off.
     */
    private class StorageInfoLoader implements Runnable {
        private Activity activity;
        private ProgressDialog loadingDialog;
        private boolean refreshFragment;

        public StorageInfoLoader(Activity act, boolean refresh) {
            this.activity = act;
            this.refreshFragment = refresh;
        }

        @Override
        public void run() {
            activity.runOnUiThread(this::showStats);
            String[] info = new String[2];
            try {
                boolean done = false;
                String part = AppHelper.getStorageInfoPart(activity, done);
                String name = AppHelper.getInstance().buildPath(part, AppHelper.getStringRes(R.string.app_name));
                File saveFile = new File(name);
                // info[0] is the size of the app_name folder under the chosen storage part,
                // formatted by commons-io. A 2048-byte folder gives "2 KB", and a missing folder
                // gives "0 bytes".
                info[0] = FileUtils.byteCountToDisplaySize(saveFile.exists() ? FileUtils.sizeOfDirectory(saveFile) : 0);
                String usage = AppHelper.getInstance().getStorageSpaceText(part);
                if (usage == null) {
                    usage = "Not Available!";
                }
                info[1] = usage;
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
            activity.runOnUiThread(() -> StorageInfoLoader.this.applyStorageInfo(info));
        }

        private void showStats() {
            // The counts and sync date are written only when an Email is stored; otherwise those
            // fields keep their previous text.
            isLoaded = false;
            final SharedPreferences p = activity.getSharedPreferences("MangaThaiInfo", Context.MODE_PRIVATE);
            final String email = p.getString("Email", "");
            if (!email.isEmpty()) {
                try {
                    txtFavorites.setText(String.valueOf(AppHelper.getInstance().getPrefs(activity).getStringList("FAVORITES").size()));
                    txtFollow.setText(String.valueOf(AppHelper.getInstance().getPrefs(activity).getStringList("FOLLOW").size()));
                    txtDownload.setText(String.valueOf(AppHelper.getInstance().getPrefs(activity).getStringList("DOWNLOAD").size()));
                    txtRecent.setText(String.valueOf(AppHelper.getInstance().getPrefs(activity).getStringList("RECENT").size()));
                    txtSyncDate.setText("[" + AppHelper.getInstance().getSyncDate(activity) + "]");
                    txtSyncDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                } catch (Throwable th) {
                    th.printStackTrace();
                }
            }
            // The spinner stays until applyStorageInfo dismisses it. Unlike SyncTask's dialog, it
            // is not set non-cancelable.
            loadingDialog = new ProgressDialog(activity);
            loadingDialog.setIndeterminate(false);
            loadingDialog.setMessage(AppHelper.getStringRes(R.string.setting_progress_message_loading));
            loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            loadingDialog.show();
        }

        private void applyStorageInfo(String[] info) {
            try {
                isLoaded = true;
                mItems.get(11).value = info[0];
                mItems.get(12).info = info[1];
                loadingDialog.dismiss();
                if (refreshFragment) {
                    // The replacement goes into R.id.container through the host's fragment
                    // manager, using getActivity() rather than the activity passed to this loader.
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.container, FragmentSetting.newInstance());
                    fragmentTransaction.commit();
                } else {
                    mSettingAdapter.notifyDataSetChanged();
                }
            } catch (Throwable th) {
                th.printStackTrace();
            }
        }
    }
}
