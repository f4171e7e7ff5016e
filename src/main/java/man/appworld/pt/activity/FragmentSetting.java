/*
 * Builds the settings screen: a list of setting rows, a Google sign-in panel with counts of saved
 * lists, and background jobs that sync, restore, back up, delete or wipe the user's local and
 * account data. Every long job runs on one static single-thread executor, so InfoLoader and
 * SyncTask runs from any instance queue up and never overlap, and each one posts its dialogs and
 * row updates back to the UI thread. Sign-in goes from signIn through onActivityResult to
 * handleSignInResult, which stores the email in the MangaBrasilInfo prefs and then offers a
 * restore or upload SyncTask. Rows are addressed by fixed index (11 the data size, 12 the storage
 * usage, 16 the remove-ads price or tick), so the order built in onCreateView must be kept.
 */
package man.appworld.pt.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.SkuDetails;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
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
import man.appworld.module.MangaInfo;
import man.appworld.pt.adapter.SettingAdap;
import man.appworld.pt.service.MangaUpdateService;
import man.appworld.AppUtils;

import app.core.AdManager;
import app.core.SuccessCallback;
import app.core.SettingItem;
import app.core.ProgressListener;
import app.core.MangaBrasilSource;
import app.core.MangaJsonStore;

import org.apache.commons.io.FileUtils;

public class FragmentSetting extends Fragment {

    /**
     * The activity used for every dialog, prefs read and runOnUiThread call; it is set in
     * onCreateView and falls back to the helper's current activity when getActivity() returns
     * null.
     */
    Activity mActivity;
    private View rootView;
    private TextView txtFavorites, txtFollow, txtDownload, txtRecent, txtSyncDate;
    private ImageButton btnSync;
    SettingAdap mSettingAdapter;
    /**
     * Set to false while an InfoLoader shows its spinner and to true once it has written the size
     * rows.
     */
    Boolean isLoaded = false;
    /**
     * Rows in display order. Other methods index into this list by position (11, 12, 16), so
     * inserting a row at or before index 16 moves those targets.
     */
    ArrayList<SettingItem> mItems = new ArrayList<>();
    RecyclerView listSetting;
    /**
     * Static and single-threaded, so every instance shares it. A sync queued from one screen and
     * an InfoLoader queued by the next screen run strictly one after the other, in submission
     * order.
     */
    private static Executor settingExecutor = Executors.newSingleThreadExecutor();
    private static final String TAG = "FragmentSetting.SignIn";

    public static FragmentSetting newInstance() {
        return new FragmentSetting();
    }

    /**
     * Turns the sign-in result intent into an account. On success it shows and stores the names,
     * checks VIP status in the background and asks how to sync. On failure it shows the sign-in
     * button again with a toast.
     */
    private void handleSignInResult(Intent completedTask) {
        GoogleSignIn.getSignedInAccountFromIntent(completedTask).addOnSuccessListener(new OnSuccessListener<GoogleSignInAccount>() {

            @Override
            public void onSuccess(GoogleSignInAccount googleSignInAccount) {
                // The panel shows the display name here, while onStart shows the stored email
                // address instead.
                TextView emailText = rootView.findViewById(R.id.emailText);
                emailText.setText(googleSignInAccount.getDisplayName());
                // Email is the key the rest of the class tests to decide whether a user is signed
                // in; an empty value means signed out.
                SharedPreferences sharedPreferences = mActivity.getSharedPreferences("MangaBrasilInfo", Context.MODE_PRIVATE);
                Editor prefsEditor = sharedPreferences.edit();
                prefsEditor.putString("Email", googleSignInAccount.getEmail());
                prefsEditor.putString("EmailName", googleSignInAccount.getDisplayName());
                prefsEditor.apply();
                // The VIP callback may arrive off the UI thread, which is why the list and adapter
                // are only touched inside runOnUiThread.
                AppHelper.getInstance().checkVipStatusAsync(googleSignInAccount.getEmail(), new SuccessCallback() {
                    @Override
                    public void onSuccess() {
                        // Row 16 shows the tick at once.
                        mActivity.runOnUiThread(() -> {
                            mItems.get(16).value = "\u2714";
                            mSettingAdapter.notifyDataSetChanged();
                        });
                    }
                });
                // The sync choice dialog opens before the panel switches to signed-in and before
                // the Drive service is requested. The chosen SyncTask is only queued, so it runs
                // after any job already on the executor.
                msgDataInfo();
                updateUI(true);
                AppHelper.getInstance().getDriveService(googleSignInAccount);
            }
        }).addOnFailureListener(new OnFailureListener() {

            @Override
            public void onFailure(@NonNull Exception e) {
                updateUI(false);
                Toast.makeText(mActivity, "Failed to sign in. Please try again!", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Asks whether the server copy or the local copy wins. Positive builds SyncTask(false, false),
     * the restore path that wipes local files and prefs and then imports the account. Negative
     * builds SyncTask(false, true), the refresh path that imports the account and then backs up
     * the merged result.
     */
    private void msgDataInfo() {
        final AlertDialog dlg = new AlertDialog.Builder(mActivity).create();
        dlg.setMessage(AppHelper.getStringRes(R.string.app_data_info_1));
        dlg.setButton(DialogInterface.BUTTON_POSITIVE, AppHelper.getStringRes(R.string.dl_have_data_on_server), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                AppHelper.getInstance().setKeepMenu(mActivity, false);
                settingExecutor.execute(new SyncTask(mActivity, false, false));
            }
        });
        dlg.setButton(DialogInterface.BUTTON_NEGATIVE, AppHelper.getStringRes(R.string.upload_all_data_to_server), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                AppHelper.getInstance().setKeepMenu(mActivity, false);
                settingExecutor.execute(new SyncTask(mActivity, false, true));
            }
        });
        dlg.show();
    }

    /**
     * Revokes the app's Google access and hides the account panel once the call completes, whether
     * it succeeded or not. A throw while starting the call is only logged, and the panel stays as
     * it was.
     */
    private void revokeAccess() {
        try {
            AppHelper.getInstance().getGoogleSignInClient().revokeAccess()
                    .addOnCompleteListener(new OnCompleteListener<Void>() {

                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            updateUI(false);
                        }
                    });
        } catch (Throwable error) {
            error.printStackTrace();
        }
    }

    /**
     * Logs the call and then starts the intent for a result. A null intent is dropped silently, so
     * no result arrives and the panel stays unchanged.
     */
    public static void safeStartActivityForResult(Fragment fragment, Intent intent, int requestCode) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/Fragment;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent == null) {
            return;
        }
        fragment.startActivityForResult(intent, requestCode);
    }

    private void signIn() {
        // Request code 1 is the value onActivityResult matches to route the result into
        // handleSignInResult.
        safeStartActivityForResult(this, AppHelper.getInstance().getGoogleSignInClient().getSignInIntent(), 1);
    }

    /**
     * Sign-out is confirmed first. Yes queues SyncTask(true, false), which imports and backs up
     * the account before the local account is dropped; Cancel leaves everything as it was.
     */
    private void signOut() {
        final AlertDialog dlg = new AlertDialog.Builder(mActivity).create();
        dlg.setMessage(AppHelper.getStringRes(R.string.app_signout_info));
        dlg.setButton(DialogInterface.BUTTON_POSITIVE, AppHelper.getStringRes(R.string.dl_yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                settingExecutor.execute(new SyncTask(mActivity, true, false));
            }
        });
        dlg.setButton(DialogInterface.BUTTON_NEGATIVE, AppHelper.getStringRes(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dlg.show();
    }

    /**
     * Switches between the sign-in button and the user-info and sign-out panels. Both branches set
     * all three views, so the layout never shows both states at once.
     */
    private void updateUI(boolean isSignIn) {
        if (isSignIn) {
            rootView.findViewById(R.id.btnSignIn).setVisibility(View.GONE);
            rootView.findViewById(R.id.userInfoLayout).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.signOutLayout).setVisibility(View.VISIBLE);
            return;
        }
        rootView.findViewById(R.id.btnSignIn).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.userInfoLayout).setVisibility(View.GONE);
        rootView.findViewById(R.id.signOutLayout).setVisibility(View.GONE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not checked here; the task in handleSignInResult decides success or
        // failure. Anything thrown while handling it is logged and the panel stays unchanged.
        if (requestCode == 1) {
            try {
                handleSignInResult(data);
            } catch (Throwable error) {
                error.printStackTrace();
            }
        }
    }

    /**
     * Refreshes the numbers on screen in three steps. A UI-thread step fills the list counts and
     * shows a spinner. A worker step measures the app's data folder and storage space. A final
     * UI-thread step writes rows 11 and 12, then either redraws the list or, with replaceFragment
     * set, swaps in a new FragmentSetting so every row is rebuilt from current prefs.
     */
    private class InfoLoader implements Runnable {

        private ProgressDialog progressDialog;
        private Activity activity;
        private boolean replaceFragment;

        public InfoLoader(Activity activity, boolean replaceFragment) {
            this.activity = activity;
            this.replaceFragment = replaceFragment;
        }

        /**
         * Runs on the UI thread. The counts are the sizes of the FAVORITES, FOLLOW, DOWNLOAD and
         * RECENT string lists. They are written only when an email is stored, so a signed-out user
         * keeps whatever the layout shows.
         */
        private void showLoadingState() {
            FragmentSetting.this.isLoaded = Boolean.valueOf(false);
            SharedPreferences prefs = this.activity.getSharedPreferences("MangaBrasilInfo", Context.MODE_PRIVATE);
            String currentEmail = prefs.getString("Email", "");
            if (!currentEmail.isEmpty()) {
                try {
                    FragmentSetting.this.txtFavorites.setText(String.valueOf(AppHelper.getInstance().getPrefs(this.activity).getStringList("FAVORITES").size()));
                    FragmentSetting.this.txtFollow.setText(String.valueOf(AppHelper.getInstance().getPrefs(this.activity).getStringList("FOLLOW").size()));
                    FragmentSetting.this.txtDownload.setText(String.valueOf(AppHelper.getInstance().getPrefs(this.activity).getStringList("DOWNLOAD").size()));
                    FragmentSetting.this.txtRecent.setText(String.valueOf(AppHelper.getInstance().getPrefs(this.activity).getStringList("RECENT").size()));
                    // The sync date is wrapped in square brackets and shrunk to 10sp. If reading
                    // any count throws, the error is logged and the remaining counts are skipped.
                    FragmentSetting.this.txtSyncDate.setText("[" + AppHelper.getInstance().getSyncDate(this.activity) + "]");
                    FragmentSetting.this.txtSyncDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10.0F);
                } catch (Throwable error) {
                    error.printStackTrace();
                }
            }
            // The dialog is built here, on the UI thread, rather than in the constructor; the
            // worker reaches it only through the runnable it posts later.
            this.progressDialog = new ProgressDialog(this.activity);
            this.progressDialog.setIndeterminate(false);
            this.progressDialog.setMessage(AppHelper.getStringRes(R.string.msg_wait_till_info_loaded));

            this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            this.progressDialog.show();
        }

        @Override
        public void run() {
            // Run from the executor thread, so this is posted rather than run at once. The
            // finishing runnable is posted later to the same main queue, so progressDialog is
            // assigned before it is dismissed.
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    InfoLoader.this.showLoadingState();
                }
            });

            // Slot 0 holds the formatted size of the app folder and slot 1 the storage usage text.
            // If a step throws, the slots not yet filled stay null and are written to the rows as
            // null.
            final String[] info = new String[2];
            try {
                // The folder measured is the app-name directory under this storage part, and the
                // same storage part is passed to getStorageSpaceText for the usage line.
                String storagePart = AppHelper.getStorageInfoPart(this.activity, false);
                String dataPath = AppHelper.getInstance().buildPath(storagePart, AppHelper.getStringRes(R.string.app_name));
                File fileDb = new File(dataPath);
                long size = 0;
                // A missing folder counts as zero bytes, which byteCountToDisplaySize formats as
                // "0 bytes". A folder of 1,572,864 bytes shows as "1 MB" because the library
                // rounds down to whole units.
                if (fileDb.exists()) {
                    size = FileUtils.sizeOfDirectory(fileDb);
                }
                info[0] = FileUtils.byteCountToDisplaySize(size);
                String storageUsage = AppHelper.getInstance().getStorageSpaceText(storagePart);
                String usageResult = storageUsage;
                // A null usage text becomes the fixed message, so row 12 does not come out blank
                // in that case.
                if (storageUsage == null) {
                    usageResult = "Not Available!";
                }
                info[1] = usageResult;
            } catch (Throwable error) {
                error.printStackTrace();
            }
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        FragmentSetting.this.isLoaded = Boolean.valueOf(true);
                        // Row 11 is the clean-data row, whose value shows the size; row 12 is the
                        // storage-path row, whose info line shows the space text.
                        FragmentSetting.this.mItems.get(11).value = info[0];
                        FragmentSetting.this.mItems.get(12).info = info[1];
                        InfoLoader.this.progressDialog.dismiss();
                        // The replacement fragment runs its own onCreateView, which queues another
                        // InfoLoader with replaceFragment false, so each request causes one
                        // replacement and no loop.
                        if (InfoLoader.this.replaceFragment) {
                            FragmentTransaction transaction = FragmentSetting.this.getActivity().getSupportFragmentManager().beginTransaction();
                            transaction.replace(R.id.container, FragmentSetting.newInstance());
                            transaction.commit();
                            return;
                        }
                        // Only the redraw path notifies the adapter; after a replace, the old list
                        // is thrown away.
                        FragmentSetting.this.mSettingAdapter.notifyDataSetChanged();
                    } catch (Throwable error) {
                        error.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * The cast means the host activity must be Main; any other host throws ClassCastException
     * here. The host is told that section 6 is attached.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        ((Main) activity).onSectionAttached(6);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The fragment_category layout holds this screen's views, and every findViewById below
        // expects its ids.
        this.rootView = inflater.inflate(R.layout.fragment_category, container, false);
        // getActivity() can be null here; in that case the helper's tracked current activity is
        // used for prefs, dialogs and threads.
        this.mActivity = getActivity() == null ? AppHelper.getInstance().getCurrentActivity() : getActivity();
        this.rootView.findViewById(R.id.btnSignIn).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                FragmentSetting.this.signIn();
            }
        });
        this.rootView.findViewById(R.id.signOut).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                FragmentSetting.this.signOut();
            }
        });
        this.rootView.findViewById(R.id.settingGDriveCleanDelLogs).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                FragmentSetting.this.deleteAcc();
            }
        });
        txtFavorites = this.rootView.findViewById(R.id.txtFavorites);
        txtFollow = this.rootView.findViewById(R.id.txtFollow);
        txtDownload = this.rootView.findViewById(R.id.txtDownload);
        txtRecent = this.rootView.findViewById(R.id.txtRecent);
        txtSyncDate = this.rootView.findViewById(R.id.txtSyncDate);
        btnSync = rootView.findViewById(R.id.btnSync);
        // Sync button: plays a wave animation, then queues SyncTask(false, true), the refresh path
        // that imports the account and backs it up again.
        btnSync.setOnClickListener(new OnClickListener() {
            public void onClick(final View v) {
                YoYo.with(Techniques.Wave).duration(500).playOn(v);
                settingExecutor.execute(new SyncTask(mActivity, false, true));
            }
        });
        SharedPreferences sharedPreferences = this.mActivity.getSharedPreferences("MangaBrasilInfo", Context.MODE_PRIVATE);
        // The remove-ads price starts from the last cached value and defaults to "$9.99" when none
        // is cached.
        String dollarSign = sharedPreferences.getString("removeads", "$9.99");
        // Storage volumes are looked up once and kept in a static field that the whole app shares.
        if (AppHelper.storageVolumes == null) {
            AppHelper.storageVolumes = AppUtils.getStorageVolumes(this.mActivity);
        }
        // While ads are shown, a loaded "removeads" SKU overrides the cached price and is saved,
        // so later screens show it even before billing details load again. With no details loaded,
        // the cached price stands.
        if (!AdManager.adsRemoved) {
            if (AppHelper.getInstance().skuDetailsList != null) {
                for (SkuDetails skuDetails : AppHelper.getInstance().skuDetailsList) {
                    String sku = skuDetails.getSku();
                    String price = skuDetails.getPrice();
                    if (sku.equals("removeads")) {
                        Editor sharedEditor = sharedPreferences.edit();
                        sharedEditor.putString("removeads", price);
                        sharedEditor.apply();
                        dollarSign = price;
                    }
                }
            }
        }
        this.listSetting = this.rootView.findViewById(R.id.listSetting);
        SharedPreferences rootsetting = this.mActivity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
        // The current source name is uppercased and padded with two spaces for display; an empty
        // source gives just the two spaces.
        String mangasource = (rootsetting.getString("MANGA-SOURCE", "")).toUpperCase() + "  ";

        // Cleared first because mItems belongs to the fragment instance, and onCreateView can run
        // again on the same instance when its view is recreated.
        this.mItems.clear();
        this.mItems.add(new SettingItem(R.drawable.ic_novel_app, "Anime World \u2013 Best Anime App", ""));
        this.mItems.add(new SettingItem(R.drawable.setting_logout, AppHelper.getStringRes(R.string.menu_switch_source), mangasource));
        // Entries with icon 0 and empty text are separators. They count toward indexes, so index
        // 11 is the clean-data row, 12 the storage path and 16 remove-ads.
        this.mItems.add(new SettingItem(0, "", ""));
        this.mItems.add(new SettingItem(R.drawable.ic_action_viewmode, AppHelper.getStringRes(R.string.mode_night), ""));
        this.mItems.add(new SettingItem(R.drawable.defaultscreen, AppHelper.getStringRes(R.string.wifi_only), ""));
        this.mItems.add(new SettingItem(R.drawable.color_view, AppHelper.getStringRes(R.string.menu_remove_info), ""));
        this.mItems.add(new SettingItem(R.drawable.setting_fucked, AppHelper.getStringRes(R.string.menu_other_setting), ""));
        this.mItems.add(new SettingItem(R.drawable.setting_notification, AppHelper.getStringRes(R.string.menu_user_agent), ""));
        this.mItems.add(new SettingItem(android.R.drawable.ic_menu_zoom, AppHelper.getStringRes(R.string.download_resolution), ""));
        this.mItems.add(new SettingItem(R.drawable.ic_action_pagenumber, AppHelper.getStringRes(R.string.remove_water_mark_sub_title), ""));
        this.mItems.add(new SettingItem(0, "", ""));
        // "...KB" is shown until InfoLoader writes the measured size into this row.
        this.mItems.add(new SettingItem(R.drawable.setting_clean, AppHelper.getStringRes(R.string.clean_data), "...KB"));
        this.mItems.add(new SettingItem(R.drawable.setting_data, AppHelper.getStringRes(R.string.select_storage_path), ""));
        this.mItems.add(new SettingItem(R.drawable.setting_auto_delete_read, AppHelper.getStringRes(R.string.clean_data_browser), ""));
        // The value is the number of entries in the BLOCK list, counted once when the view is
        // built.
        this.mItems.add(new SettingItem(R.drawable.setting_hidden, AppHelper.getStringRes(R.string.clear_my_list_menu), String.valueOf(AppHelper.getInstance().getPrefs(this.mActivity).getStringList("BLOCK").size())));
        this.mItems.add(new SettingItem(0, "", ""));
        // Row 16 shows a tick once ads are removed, and otherwise the price worked out above.
        if (AdManager.adsRemoved) {
            this.mItems.add(new SettingItem(R.drawable.setting_no_ads, AppHelper.getStringRes(R.string.dl_remove_ads), "\u2714"));
        } else {
            this.mItems.add(new SettingItem(R.drawable.setting_no_ads, AppHelper.getStringRes(R.string.dl_remove_ads), dollarSign));
        }
        // The account row is added only when an email is stored. It sits after row 16, so the
        // fixed indexes stay valid either way.
        if (!AppHelper.isBlank(sharedPreferences.getString("Email", ""))) {
            this.mItems.add(new SettingItem(R.drawable.setting_devs, AppHelper.getStringRes(R.string.account), ""));
        }
        this.mItems.add(new SettingItem(R.drawable.setting_update, AppHelper.getStringRes(R.string.rate_info), ""));
        this.mItems.add(new SettingItem(R.drawable.setting_share, AppHelper.getStringRes(R.string.app_title_more_app), ""));
        this.mItems.add(new SettingItem(R.drawable.setting_more_app, AppHelper.getStringRes(R.string.menu_sub_monAndroid), ""));
        this.mItems.add(new SettingItem(0, "", ""));
        this.mItems.add(new SettingItem(R.drawable.setting_fanpage, "Facebook", ""));
        this.mItems.add(new SettingItem(R.drawable.setting_contact, AppHelper.getStringRes(R.string.menu_help), ""));
        this.mItems.add(new SettingItem(R.drawable.setting_privacy_policy, AppHelper.getStringRes(R.string.menu_info_more_version), ""));
        this.mItems.add(new SettingItem(R.drawable.releaseinfo, AppHelper.getStringRes(R.string.action_about), "4.14.2"));

        // The adapter gets this fragment and the same list object, so changes made to mItems show
        // up after notifyDataSetChanged.
        this.mSettingAdapter = new SettingAdap(this, this.mActivity, R.layout.setting_item, this.mItems);
        this.listSetting.setAdapter(this.mSettingAdapter);
        this.listSetting.setLayoutManager(new LinearLayoutManager(getContext()));
        // Both decorators are added on each view creation, but a new RecyclerView is inflated each
        // time, so they don't pile up.
        this.listSetting.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 1));
        this.listSetting.addItemDecoration(new VerticalSpaceItemDecorator(2));

        // First load of the size and storage rows; with replaceFragment false it only redraws the
        // list.
        this.settingExecutor.execute(new InfoLoader(this.mActivity, false));
        return this.rootView;
    }

    @Override
    public void onResume() {//onStart() sonrasi cagriliyor
        super.onResume();
        if (AdManager.adsRemoved) {
            if (!this.mItems.get(16).value.equalsIgnoreCase("\u2714")) {
                this.mItems.get(16).value = "\u2714";
                this.mSettingAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Restores the account panel from prefs on each start. With no stored email the panel is
     * hidden; otherwise the email text is set and the panel shown.
     */
    @Override
    public void onStart() {
        super.onStart();

        SharedPreferences prefs = this.mActivity.getSharedPreferences("MangaBrasilInfo", Context.MODE_PRIVATE);
        String currentEmail = prefs.getString("Email", "");
        if (currentEmail.isEmpty()) {
            updateUI(false);
            return;
        }


        ((TextView) this.rootView.findViewById(R.id.emailText)).setText(prefs.getString("Email", ""));
        updateUI(true);
    }

    /**
     * Deletes the account's server data after confirmation. The email is read on the UI thread,
     * the delete runs on the shared executor, and the outcome is handled back on the UI thread.
     * Success resets the local account the same way sign-out does; failure shows an error and
     * leaves the account signed in.
     */
    private void deleteAcc() {
        final AlertDialog dlg = new AlertDialog.Builder(this.mActivity).create();
        dlg.setMessage(AppHelper.getStringRes(R.string.del_all_acc));
        dlg.setButton(DialogInterface.BUTTON_POSITIVE, AppHelper.getStringRes(R.string.dl_yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                SharedPreferences prefs = FragmentSetting.this.mActivity.getSharedPreferences("MangaBrasilInfo", Context.MODE_PRIVATE);
                String account = prefs.getString("Email", "");
                settingExecutor.execute(() -> {
                // The executor thread waits for this call's boolean result, and jobs queued after
                // it run only afterwards.
                boolean deleted = AppHelper.deleteAccountData("MangaBrasil", account);
                FragmentSetting.this.mActivity.runOnUiThread(() -> {
                if (deleted) {
                    Editor editor = prefs.edit();
                    try {
                        editor.remove("Email");
                        editor.remove("EmailName");
                        editor.apply();
                        // The removeads flag is cleared both in the helper prefs and in AdManager,
                        // and row 16 falls back to the cached price so the buy option shows again.
                        AppHelper.getInstance().getPrefsHelper().putBoolean("removeads", false);
                        AdManager.adsRemoved = false;
                        FragmentSetting.this.mItems.get(16).value = prefs.getString("removeads", "$9.99");
                        // cleanData(true) only opens its confirmation dialog; local files and
                        // prefs are wiped only if the user agrees.
                        cleanData(true);
                        updateUI(false);
                    } catch (Throwable error2) {
                        error2.printStackTrace();
                    } finally {
                        // In finally so that Google access is revoked and the client signed out
                        // even if the local reset above throws.
                        try {
                            revokeAccess();
                            AppHelper.getInstance().getGoogleSignInClient().signOut();
                        } catch (Throwable error) {
                            error.printStackTrace();
                        }
                    }
                    return;
                }
                // Reached only when the delete returned false; no local state has changed.
                final AlertDialog dlg = new AlertDialog.Builder(FragmentSetting.this.mActivity).create();
                dlg.setTitle("Action failed");
                dlg.setMessage("Failed to delete account. Please check your connection and try again!");
                dlg.setButton(DialogInterface.BUTTON_NEGATIVE, "Close", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                dlg.show();
                });
                });
            }
        });
        dlg.setButton(DialogInterface.BUTTON_NEGATIVE, AppHelper.getStringRes(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dlg.show();
    }

    /**
     * Queued on the shared executor, so it waits behind any sync already running.
     */
    public void refreshData() {
        this.settingExecutor.execute(new InfoLoader(this.mActivity, false));
    }

    /**
     * Background sync whose mode is set by the flags. isSignOut: download, import, back up, then
     * drop the local account (progress 80, then 100). isRefresh: download, import, back up (10,
     * 80, 100). Neither: wipe local files and prefs, then download and import (10, 40, 100).
     * importPreferences also reports progress through onProgressUpdate.
     */
    private class SyncTask implements Runnable, ProgressListener {

        /**
         * Created on the UI thread in showProgressDialog. Every other use is posted to the UI
         * thread after that, so it is set by the time it is used.
         */
        private ProgressDialog progressDialog;
        private Activity activity;
        /**
         * isRefresh is checked only when isSignOut is false; with isSignOut true the sign-out path
         * runs no matter what isRefresh holds.
         */
        private boolean isRefresh;
        private boolean isSignOut;

        public SyncTask(Activity activity, boolean isSignOut, boolean isRefresh) {
            this.activity = activity;
            this.isSignOut = isSignOut;
            this.isRefresh = isRefresh;
        }

        /**
         * Called by importPreferences on the worker thread; the dialog is only touched on the UI thread.
         */
        @Override
        public void onProgressUpdate(final int progress) {
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SyncTask.this.updateProgress(progress);
                }
            });
        }

        /**
         * The shared end for every failed run: restarts the update service stopped at the start,
         * then shows the error. Prefs and files stay as the failed step left them.
         */
        private void showSyncError() {
            this.progressDialog.dismiss();
            restartUpdateService();
            AlertDialog dlg = new AlertDialog.Builder(this.activity).create();
            dlg.setTitle("Sync Failed");
            dlg.setMessage("Can't synchronize data. Please check your connection and try again!");
            dlg.setButton(DialogInterface.BUTTON_NEGATIVE, "Close", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            dlg.show();
        }

        /**
         * Runs on the UI thread after a run that completed every step. Sign-out clears the stored
         * account, resets the ads state, asks whether to wipe local data and revokes Google
         * access. The other paths restart the update service and queue an InfoLoader that replaces
         * this screen with a fresh one. Both end by clearing the keep-menu flag.
         */
        private void finishSync() {
            this.progressDialog.dismiss();
            SharedPreferences prefs = this.activity.getSharedPreferences("MangaBrasilInfo", Context.MODE_PRIVATE);
            Editor editor = prefs.edit();
            if (this.isSignOut) {
                try {
                    editor.remove("Email");
                    editor.remove("EmailName");
                    editor.apply();
                    AppHelper.getInstance().getPrefsHelper().putBoolean("removeads", false);
                    AdManager.adsRemoved = false;
                    // Row 16 goes back to the cached price so the buy option shows again.
                    FragmentSetting.this.mItems.get(16).value = prefs.getString("removeads", "$9.99");
                    FragmentSetting.this.cleanData(true);
                    FragmentSetting.this.updateUI(false);
                } catch (Throwable error2) {
                    error2.printStackTrace();
                } finally {
                    try {
                        // The dialog was already dismissed at the top, and dismissing a dialog
                        // that isn't showing does nothing.
                        this.progressDialog.dismiss();
                        FragmentSetting.this.revokeAccess();
                        AppHelper.getInstance().getGoogleSignInClient().signOut();
                    } catch (Throwable error) {
                        error.printStackTrace();
                    }
                }
            } else {
                restartUpdateService();
                // replaceFragment true rebuilds every row from the imported prefs, since counts,
                // the source name and the block count may all have changed.
                FragmentSetting.this.settingExecutor.execute(new InfoLoader(this.activity, true));
            }
            AppHelper.getInstance().setKeepMenu(this.activity, false);
        }

        /**
         * The update service was stopped in showProgressDialog and is restarted here with the current
         * favorites and follow lists, but only if nothing else started it meanwhile.
         */
        private void restartUpdateService() {
            if (!AppHelper.getInstance().isServiceRunning(MangaUpdateService.class)) {
                try {
                    // The service gets the current FAVORITES and FOLLOW lists as string array list
                    // extras; if starting it throws, the error is only logged.
                    Intent updateIntent = new Intent(this.activity, MangaUpdateService.class);
                    updateIntent.putStringArrayListExtra("FAVORITES", AppHelper.getInstance().getPrefs(activity).getStringList("FAVORITES"));
                    updateIntent.putStringArrayListExtra("FOLLOW", AppHelper.getInstance().getPrefs(activity).getStringList("FOLLOW"));
                    activity.startService(updateIntent);
                } catch (Throwable error){
                    error.printStackTrace();
                }
            }
        }

        private void showProgressDialog() {
            // The update service is stopped for the whole sync. The non-sign-out branch of
            // finishSync starts it again, and showSyncError on a failure.
            if (AppHelper.getInstance().isServiceRunning(MangaUpdateService.class)) {
                AppHelper.getInstance().getCurrentActivity().stopService(new Intent(this.activity, MangaUpdateService.class));
            }
            this.progressDialog = new ProgressDialog(this.activity);
            this.progressDialog.setIndeterminate(false);
            // A max of 100 lets the step helpers set plain percentages. setCancelable(false) keeps
            // back presses and outside taps from closing the dialog while files and prefs are
            // replaced.
            this.progressDialog.setMax(100);
            this.progressDialog.setCancelable(false);
            this.progressDialog.setMessage(AppHelper.getStringRes(R.string.msg_wait_for_processing));

            this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            this.progressDialog.show();
        }

        @Override
        public void run() {
            // Posted first, so the dialog exists before any progress runnable posted later by this
            // run or by importPreferences.
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SyncTask.this.showProgressDialog();
                }
            });
            try {
                // Before any sync step, for each entry in DOWNLOAD, every stored MANGA- entry
                // whose url is not in DOWNLOAD is parsed, has its chapters' image lists emptied
                // and is saved again; downloaded titles keep their images. With an empty DOWNLOAD
                // list nothing is touched. Any error here is logged and the sync goes on.
                ArrayList<String> listDownload = AppHelper.getInstance().getPrefs(activity).getStringList("DOWNLOAD");
                for (String url : listDownload) {
                    HashMap<String, ?> listObject = (HashMap) AppHelper.getInstance().getPrefs(activity).getAll();
                    for (String key : listObject.keySet()) {
                        if (key.startsWith("MANGA-")) {
                            // The key without its MANGA- prefix is the url checked against the
                            // DOWNLOAD list; for example, key MANGA-x keeps its images only when x
                            // is listed.
                            if(!listDownload.contains(key.replaceFirst("MANGA-", ""))){
                                MangaInfo mangaInfo = MangaJsonStore.parseManga((String) listObject.get(key));
                                for (int j = 0; j < mangaInfo.chapterList.size(); j++) {
                                    mangaInfo.chapterList.get(j).imageList.clear();
                                    MangaJsonStore.saveManga(mangaInfo);
                                }
                            }
                        }
                    }
                }
            } catch (Throwable error) {
                error.printStackTrace();
            }
            try {
                SharedPreferences prefs = this.activity.getSharedPreferences("MangaBrasilInfo", Context.MODE_PRIVATE);
                String account = prefs.getString("Email", "");
                // Sign-out path: imports the server copy into local prefs, then backs up the
                // merged state, all before finishSync drops the account.
                if (this.isSignOut) {
                    HashMap resultData = AppHelper.loadAccountData("MangaBrasil", account);
                    MangaBrasilSource.getInstance().importPreferences(resultData, this);
                    this.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            SyncTask.this.markHalfway();
                        }
                    });
                    // A failed backup ends the run with the error dialog. finishSync does not run,
                    // so the user stays signed in.
                    if (!AppHelper.backupAccountData("MangaBrasil", account)) {
                        this.activity.runOnUiThread(new Runnable() {
                            public void run() {
                                SyncTask.this.onSignInFailed();
                            }
                        });
                        return;
                    }
                } else {
                    // Restore path: the server copy is fetched first, and local folders and all
                    // app prefs are cleared only once it is fetched. The stored sync date is
                    // blanked for that fetch, as the clear did, so the account is always read.
                    HashMap restoreData = null;
                    if (!this.isRefresh) {
                        String syncDate = AppHelper.getInstance().getSyncDate(activity);
                        AppHelper.getInstance().setSyncDate(activity, "");
                        restoreData = AppHelper.loadAccountData("MangaBrasil", account);
                        if (restoreData == null) {
                            AppHelper.getInstance().setSyncDate(activity, syncDate);
                            this.activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    SyncTask.this.onMapMissing();
                                }
                            });
                            return;
                        }
                        // The date is read again after the fetch, and that value is the one
                        // written back once the prefs are cleared below.
                        syncDate = AppHelper.getInstance().getSyncDate(activity);
                        // cleanDirectory empties each folder but keeps the folder itself; a
                        // missing folder is skipped.
                        File fileStorage = new File(AppHelper.storageRootPath);
                        if (fileStorage.exists()) {
                            FileUtils.cleanDirectory(fileStorage);
                        }

                        File folderDownload = new File(AppHelper.currentDownloadPath);
                        if (folderDownload.exists()) {
                            FileUtils.cleanDirectory(folderDownload);
                        }

                        // All helper prefs are cleared after the folders, then the sync date read
                        // above is written back.
                        AppHelper.getInstance().getPrefs(activity).clear();
                        AppHelper.getInstance().setSyncDate(activity, syncDate);
                    }
                    this.activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            SyncTask.this.startProgress();
                        }
                    });
                    // Refresh path: imports the account over local data, marks 80, then backs up.
                    // A failed backup shows the error and skips finishSync.
                    if (this.isRefresh) {
                        HashMap resultData = AppHelper.loadAccountData("MangaBrasil", account);
                        MangaBrasilSource.getInstance().importPreferences(resultData, this);
                        this.activity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                SyncTask.this.markSyncProgress();
                            }
                        });
                        if (!AppHelper.backupAccountData("MangaBrasil", account)) {
                            this.activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    SyncTask.this.onSyncFailed();
                                }
                            });
                            return;
                        }
                    } else {
                        HashMap resultData = restoreData;
                        // A null result ends the restore with the error dialog, so importPreferences
                        // never receives null on this path.
                        if (resultData == null) {
                            this.activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    SyncTask.this.onMapMissing();
                                }
                            });
                            return;
                        }
                        // Restore path: 40 is shown before the import, after which
                        // importPreferences moves the bar itself through onProgressUpdate.
                        this.activity.runOnUiThread(new Runnable() {
                            public void run() {
                                SyncTask.this.markQuarter();
                            }
                        });
                        MangaBrasilSource.getInstance().importPreferences(resultData, this);
                    }
                }
                // Reached by every path that didn't return early; 100 is shown just before
                // finishSync is posted.
                this.activity.runOnUiThread(new Runnable() {
                    public void run() {
                        SyncTask.this.completeProgress();
                    }
                });
            } catch (Throwable error) {
                error.printStackTrace();
                this.activity.runOnUiThread(new Runnable() {
                    public void run() {
                        SyncTask.this.showFailure();
                    }
                });
                return;
            }
            this.activity.runOnUiThread(new Runnable() {
                public void run() {
                    SyncTask.this.onSyncDone();
                }
            });
        }

        /**
         * These helpers run only on the UI thread, through posted runnables. Each one either sets
         * a fixed bar position or hands off to showSyncError or finishSync.
         */
        private void updateProgress(int progress) {
            this.progressDialog.setProgress(progress);
        }

        private void markHalfway() {
            this.progressDialog.setProgress(80);
        }

        /**
         * Used when the sign-out backup fails.
         */
        private void onSignInFailed() {
            showSyncError();
        }

        private void markQuarter() {
            this.progressDialog.setProgress(40);
        }

        private void markSyncProgress() {
            this.progressDialog.setProgress(80);
        }

        /**
         * Used when the refresh backup fails.
         */
        private void onSyncFailed() {
            showSyncError();
        }

        private void startProgress() {
            this.progressDialog.setProgress(10);
        }

        /**
         * Used when the restore fetch returns null.
         */
        private void onMapMissing() {
            showSyncError();
        }

        private void completeProgress() {
            this.progressDialog.setProgress(100);
        }

        /**
         * Used when anything in run throws.
         */
        private void showFailure() {
            showSyncError();
        }

        /**
         * Posted last, by a run that completed every step.
         */
        private void onSyncDone() {
            finishSync();
        }
    }

    /**
     * Opens the billing connection on the stored activity. The purchase outcome is not handled
     * here; once AdManager.adsRemoved is set, onResume ticks row 16.
     */
    public void removeAds() {
        AppHelper.getInstance().connectBilling(this.mActivity);
    }


    /**
     * With true: confirm, then empty the storage and download folders and clear every helper pref.
     * With false: offer three partial clears. Each wipe the user carries out ends by rebuilding
     * the screen through an InfoLoader with replaceFragment set.
     */
    public void cleanData(boolean account) {
        if (account) {
            final AlertDialog dlg = new AlertDialog.Builder(this.mActivity).create();
            dlg.setMessage(AppHelper.getStringRes(R.string.clean_data_info_2));
            dlg.setButton(DialogInterface.BUTTON_POSITIVE, AppHelper.getStringRes(R.string.dl_yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Shown before the thread starts and dismissed from its finally block, so it
                    // closes even when deleting files fails; the last false makes it
                    // non-cancelable.
                    final ProgressDialog progressDialog = ProgressDialog.show(FragmentSetting.this.mActivity, null, AppHelper.getStringRes(R.string.msg_wait_for_processing), false, false);
                    final ProgressDialog progressDialog2 = progressDialog;
                    new Thread() {
                        public void run() {
                            try {
                                File fileImageCdn = new File(AppHelper.storageRootPath);
                                if (fileImageCdn.exists()) {
                                    FileUtils.cleanDirectory(fileImageCdn);
                                }
                                File fileImageCdn1 = new File(AppHelper.currentDownloadPath);
                                if (fileImageCdn1.exists()) {
                                    FileUtils.cleanDirectory(fileImageCdn1);
                                }
                            } catch (Throwable error) {
                                error.printStackTrace();
                            } finally {
                                // Prefs are cleared on the UI thread after the folders, whether or
                                // not the folder wipe succeeded.
                                FragmentSetting.this.mActivity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        AppHelper.getInstance().getPrefs(FragmentSetting.this.mActivity).clear();
                                        progressDialog2.dismiss();
                                        FragmentSetting.this.settingExecutor.execute(new InfoLoader(FragmentSetting.this.mActivity, true));
                                    }
                                });
                            }
                        }
                    }.start();
                }
            });
            dlg.setButton(DialogInterface.BUTTON_NEGATIVE, AppHelper.getStringRes(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            dlg.show();
            return;
        }
        // The option order sets the which values: 0 wipes files and all prefs, 1 resets downloads,
        // 2 clears history.
        CharSequence[] options = new CharSequence[]{AppHelper.getStringRes(R.string.cache_data), AppHelper.getStringRes(R.string.cache_download), AppHelper.getStringRes(R.string.clean_history_menu)};
        Builder builder = new Builder(this.mActivity);
        builder.setTitle(AppHelper.getStringRes(R.string.clear_data_detail));
        builder.setItems(options, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The spinner opens before the switch on which, so every case, default included,
                // has to dismiss it.
                final ProgressDialog progressDialog = ProgressDialog.show(FragmentSetting.this.mActivity, null, AppHelper.getStringRes(R.string.msg_wait_for_processing), false, false);
                final ProgressDialog progressDialog2 = progressDialog;
                final DialogInterface dialogInterface = dialog;
                switch (which) {
                    case 0:
                        new Thread() {
                            public void run() {
                                try {
                                    File folderStorage = new File(AppHelper.storageRootPath);
                                    if (folderStorage.exists()) {
                                        FileUtils.cleanDirectory(folderStorage);
                                    }
                                    File folderDownload = new File(AppHelper.currentDownloadPath);
                                    if (folderDownload.exists()) {
                                        FileUtils.cleanDirectory(folderDownload);
                                    }
                                } catch (Throwable error) {
                                    error.printStackTrace();
                                } finally {
                                    FragmentSetting.this.mActivity.runOnUiThread(new Runnable() {
                                        public void run() {
                                            AppHelper.getInstance().getPrefs(FragmentSetting.this.mActivity).clear();
                                            // Unlike the account wipe, each of these choices sets
                                            // keep-menu to true before rebuilding the screen.
                                            AppHelper.getInstance().setKeepMenu(FragmentSetting.this.getContext(), true);
                                            progressDialog2.dismiss();
                                            FragmentSetting.this.settingExecutor.execute(new InfoLoader(FragmentSetting.this.mActivity, true));
                                        }
                                    });
                                }
                            }
                        }.start();
                        return;
                    case 1:
                        new Thread() {
                            public void run() {
                                try {
                                    // Each listed download has its task cancelled by url. Its
                                    // stored record, when one loads, is reset: not downloading,
                                    // every chapter's status and count set to 0, images dropped
                                    // and storage left blank.
                                    ArrayList<String> listDownload = AppHelper.getInstance().getPrefs(FragmentSetting.this.mActivity).getStringList("DOWNLOAD");
                                    for (String url : listDownload) {
                                        AppHelper.getInstance().cancelTask(url);
                                        MangaInfo mangaInfo = MangaJsonStore.loadManga(url);
                                        if (mangaInfo != null) {
                                            mangaInfo.isDownloading = false;
                                            for (int j = 0; j < mangaInfo.chapterList.size(); j++) {
                                                mangaInfo.chapterList.get(j).downloadStatus = 0;
                                                mangaInfo.chapterList.get(j).downloadNumber = 0;
                                                mangaInfo.chapterList.get(j).imageList.clear();
                                            }
                                            mangaInfo.storage = "";
                                            MangaJsonStore.saveManga(mangaInfo);
                                        }
                                    }
                                    // The folders are emptied only after every record is reset. An
                                    // error in the loop skips the wipe, but the finally block
                                    // still runs.
                                    File folderStorage = new File(AppHelper.storageRootPath);
                                    if (folderStorage.exists()) {
                                        FileUtils.cleanDirectory(folderStorage);
                                    }
                                    File folderDownload = new File(AppHelper.currentDownloadPath);
                                    if (folderDownload.exists()) {
                                        FileUtils.cleanDirectory(folderDownload);
                                    }
                                } catch (Throwable error) {
                                    error.printStackTrace();
                                } finally {
                                    FragmentSetting.this.mActivity.runOnUiThread(new Runnable() {
                                        public void run() {
                                            // The DOWNLOAD list is emptied on the UI thread even
                                            // when the work above failed.
                                            AppHelper.getInstance().getPrefs(FragmentSetting.this.mActivity).putStringList("DOWNLOAD", new ArrayList());
                                            AppHelper.getInstance().setKeepMenu(FragmentSetting.this.getContext(), true);
                                            progressDialog2.dismiss();
                                            FragmentSetting.this.settingExecutor.execute(new InfoLoader(FragmentSetting.this.mActivity, true));
                                        }
                                    });
                                }
                            }
                        }.start();
                        return;
                    // Only the RECENT (history) list is emptied; no files are touched.
                    case 2:
                        new Thread() {
                            public void run() {

                                FragmentSetting.this.mActivity.runOnUiThread(new Runnable() {


                                    public void run() {
                                        AppHelper.getInstance().getPrefs(FragmentSetting.this.mActivity).putStringList("RECENT", new ArrayList());
                                        AppHelper.getInstance().setKeepMenu(FragmentSetting.this.getContext(), true);
                                        progressDialog2.dismiss();
                                        FragmentSetting.this.settingExecutor.execute(new InfoLoader(FragmentSetting.this.mActivity, true));
                                    }
                                });
                            }
                        }.start();
                        return;
                    // Any other value closes both the spinner and the chooser without changing any
                    // data.
                    default:
                        progressDialog.dismiss();
                        dialogInterface.dismiss();
                        return;
                }
            }
        });
        builder.setNegativeButton(AppHelper.getStringRes(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }
}
