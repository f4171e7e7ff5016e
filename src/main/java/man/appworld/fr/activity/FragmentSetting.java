/*
 * Builds and runs the settings screen: a RecyclerView of setting rows, the Google sign-in state,
 * account stats, and the dialogs for cleaning local data and syncing it with an account backup.
 * Click handlers pass slow work to one static single-thread executor, which runs either
 * LoadInfoTask (measures the app folder and free space, then refreshes rows 11 and 12) or SyncTask
 * (imports, restores or backs up account data behind a progress dialog). Both tasks post their
 * dialogs and results back with runOnUiThread. Several paths address rows by fixed list position,
 * chiefly index 16 for the remove-ads row. Sign-in runs from signIn through onActivityResult to
 * handleSignInResult, which saves the email in the MangaFrenchInfo preferences that onStart,
 * loadStats and the sync code read back.
 */
package man.appworld.fr.activity;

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
import man.appworld.fr.adapter.SettingAdap;
import man.appworld.fr.service.MangaUpdateService;
import man.appworld.module.MangaInfo;

import app.core.AdManager;
import app.core.MangaJsonStore;
import app.core.MangaSiteScraper;
import app.core.ProgressListener;
import app.core.SettingItem;
import app.core.SuccessCallback;

import org.apache.commons.io.FileUtils;

/**
 * The fragment must be hosted by Main (see onAttach). When a task replaces it with newInstance(),
 * onCreateView runs again and rebuilds every row from the current preferences.
 */
public class FragmentSetting extends Fragment {

    private static final String TAG = "FragmentSetting.SignIn";

    /**
     * Inflated layout. updateUI, onStart and the sign-in listener look their views up through it,
     * so they need onCreateView to have run first.
     */
    private View rootView;
    // List
    RecyclerView listSetting;

    // Adapter.
    SettingAdap mSettingAdapter;

    // Activity.
    Activity mActivity;

    // Load Status: [Yes - true], [No - false].
    Boolean isLoaded = false;

    // A list that displays in the Recyclerview.
    ArrayList<SettingItem> mItems = new ArrayList<>();

    /**
     * Account stat labels. LoadInfoTask.loadStats fills them only while an email is saved;
     * otherwise they keep whatever the layout gives them.
     */
    private TextView txtFavorites;
    private TextView txtFollow;
    private TextView txtDownload;
    private TextView txtRecent;
    private TextView txtSyncDate;
    private ImageButton btnSync;

    /**
     * Static and single-threaded, so all LoadInfoTask and SyncTask runs from every instance of
     * this fragment execute one at a time, in the order they were submitted. A LoadInfoTask queued
     * by finishSync therefore runs after the sync that queued it.
     */
    private static Executor settingExecutor = Executors.newSingleThreadExecutor();

    /**
     * Used by LoadInfoTask when recreate is true to swap in a fresh instance, which rebuilds the
     * whole list.
     */
    public static FragmentSetting newInstance() {
        return new FragmentSetting();
    }

    /**
     * The cast requires the host activity to be Main; 6 is the section number passed to it.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((Main) activity).onSectionAttached(6);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is not attached here (attachToRoot false) because the fragment manager adds it
        // to the container itself.
        rootView = inflater.inflate(R.layout.fragment_setting, container, false);

        // Initialize activity.
        mActivity = getActivity() == null ? AppHelper.getInstance().getCurrentActivity() : getActivity();

        // Login or logout account.
        rootView.findViewById(R.id.btnSignIn).setOnClickListener(v -> signIn());
        // Sign-out and account deletion each open a confirmation dialog first; nothing happens
        // until OK is pressed.
        rootView.findViewById(R.id.btnSignOut).setOnClickListener(v -> signOut());
        rootView.findViewById(R.id.btnDeleteAcc).setOnClickListener(v -> deleteAcc());

        // These labels are only assigned here, so LoadInfoTask must not run before this point. The
        // first run is queued at the end of this method.
        txtFavorites = rootView.findViewById(R.id.txtFavorites);
        txtFollow = rootView.findViewById(R.id.txtFollow);
        txtDownload = rootView.findViewById(R.id.txtDownload);
        txtRecent = rootView.findViewById(R.id.txtRecent);
        txtSyncDate = rootView.findViewById(R.id.txtSyncDate);

        btnSync = rootView.findViewById(R.id.btnSync);

        // Sync data with the database.
        btnSync.setOnClickListener(
                v -> {
                    // The wave animation is only visual feedback; the sync is queued right after
                    // it, without waiting for the animation.
                    YoYo.with(Techniques.Wave).duration(500).playOn(v);
                    // deleteAccount false and keepLocal true: import account data, then back up
                    // local data, without wiping anything on the device.
                    settingExecutor.execute(new SyncTask(mActivity, false, true));
                }
        );

        // The same preferences file holds the saved Email, EmailName and the cached remove-ads
        // price.
        SharedPreferences prefs = mActivity.getSharedPreferences("MangaFrenchInfo", Context.MODE_PRIVATE);
        // The cached price is shown until billing details arrive; before any purchase query has
        // succeeded this is the "$9.99" default.
        String priceAds = prefs.getString("removeads", "$9.99");

        // Storage volumes are looked up once and kept in a static field for the rest of the
        // process.
        if (AppHelper.storageVolumes == null) {
            AppHelper.storageVolumes = AppUtils.getStorageVolumes(mActivity);
        }

        // Only runs while ads are still shown and billing SKU details have loaded. The matching
        // "removeads" SKU overwrites the cached price, so later openings show the real price even
        // before billing answers again.
        if (!AdManager.adsRemoved && AppHelper.getInstance().skuDetailsList != null) {
            for (SkuDetails skuDetails : AppHelper.getInstance().skuDetailsList) {
                String sku = skuDetails.getSku();
                String price = skuDetails.getPrice();
                if (sku.equals("removeads")) {
                    SharedPreferences.Editor e = prefs.edit();
                    e.putString("removeads", price);
                    e.apply();
                    priceAds = price;
                }
            }
        }

        // Config a setting list for the Recyclerview.
        listSetting = rootView.findViewById(R.id.listSetting);

        // Add items to the setting list.
        String sourceName = mActivity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).getString("MANGA-SOURCE", "").toUpperCase() + "  ";
        // The list is a field that outlives the view. onCreateView can run again on the same
        // instance, and without the clear every row would be added twice.
        mItems.clear();
        // Row positions matter: code elsewhere writes to index 11 (cleaned data size), 12 (storage
        // info) and 16 (remove ads). Entries with icon 0 and empty text sit at 2, 10 and 15.
        mItems.add(new SettingItem(R.drawable.ic_smile_header, "Anime World – Best Anime App", ""));
        // The source name is upper-cased and padded with two spaces; an unset source gives just
        // the two spaces.
        mItems.add(new SettingItem(R.drawable.ic_action_logout, AppHelper.getStringRes(R.string.settings_manga_source), sourceName));
        mItems.add(new SettingItem(0, "", ""));
        mItems.add(new SettingItem(R.drawable.ic_orientation, AppHelper.getStringRes(R.string.settings_orientation), ""));
        mItems.add(new SettingItem(R.drawable.ic_action_screen, AppHelper.getStringRes(R.string.settings_default_screen), ""));
        mItems.add(new SettingItem(R.drawable.ic_action_theme, AppHelper.getStringRes(R.string.settings_theme), ""));
        mItems.add(new SettingItem(R.drawable.ic_adult, AppHelper.getStringRes(R.string.settings_adult), ""));
        mItems.add(new SettingItem(R.drawable.ic_notif, AppHelper.getStringRes(R.string.settings_notifications), ""));
        mItems.add(new SettingItem(android.R.drawable.ic_menu_zoom, AppHelper.getStringRes(R.string.settings_zoom), ""));
        mItems.add(new SettingItem(R.drawable.ic_page_number, AppHelper.getStringRes(R.string.settings_page_number), ""));
        mItems.add(new SettingItem(0, "", ""));
        // Placeholder value until LoadInfoTask writes the measured folder size into this row
        // (index 11).
        mItems.add(new SettingItem(R.drawable.ic_clean_cache, AppHelper.getStringRes(R.string.settings_clean_data), "..." + "KB"));
        mItems.add(new SettingItem(R.drawable.ic_storage_write, AppHelper.getStringRes(R.string.settings_storage), ""));
        mItems.add(new SettingItem(R.drawable.ic_auto_delete, AppHelper.getStringRes(R.string.settings_auto_delete), ""));
        // Shows the number of entries in the BLOCK list; an empty list shows "0".
        mItems.add(new SettingItem(R.drawable.ic_blocked, AppHelper.getStringRes(R.string.settings_block_list), "" + AppHelper.getInstance().getPrefs(mActivity).getStringList("BLOCK").size()));
        mItems.add(new SettingItem(0, "", ""));
        // Index 16 shows ✔ when ads are already removed, otherwise the price. onResume,
        // handleSignInResult, deleteAcc and finishSync all rewrite this row.
        if (AdManager.adsRemoved) {
            mItems.add(new SettingItem(R.drawable.ic_remove_ads, AppHelper.getStringRes(R.string.settings_remove_ads), "✔"));
        } else {
            mItems.add(new SettingItem(R.drawable.ic_remove_ads, AppHelper.getStringRes(R.string.settings_remove_ads), priceAds));
        }
        // The donate row exists only while an email is saved, so every row after index 16 shifts
        // by one with the sign-in state. Only positions up to 16 are fixed.
        if (!AppHelper.isBlank(prefs.getString("Email", ""))) {
            mItems.add(new SettingItem(R.drawable.ic_action_donate, AppHelper.getStringRes(R.string.settings_donate), ""));
        }
        mItems.add(new SettingItem(R.drawable.ic_rate_review, AppHelper.getStringRes(R.string.settings_rate), ""));
        mItems.add(new SettingItem(R.drawable.ic_share, AppHelper.getStringRes(R.string.settings_share), ""));
        mItems.add(new SettingItem(R.drawable.ic_menu_love, AppHelper.getStringRes(R.string.settings_more_apps), ""));
        mItems.add(new SettingItem(0, "", ""));
        mItems.add(new SettingItem(R.drawable.ic_action_facebook, "Facebook", ""));
        mItems.add(new SettingItem(R.drawable.ic_action_contact, AppHelper.getStringRes(R.string.settings_send_feedback), ""));
        mItems.add(new SettingItem(R.drawable.ic_privacy_policy, AppHelper.getStringRes(R.string.settings_privacy), ""));
        // The version text is a literal here and is not read from the package info.
        mItems.add(new SettingItem(R.drawable.ic_about, AppHelper.getStringRes(R.string.settings_version), "4.14.2"));

        // Initialize the setting adapter using items.
        mSettingAdapter = new SettingAdap(this, mActivity, R.layout.setting_item, mItems);

        // Bind adapter to the Recyclerview.
        listSetting.setAdapter(mSettingAdapter);
        // The shadow decorator and the 2-unit vertical spacer are both applied, in that order, to
        // every row.
        listSetting.setLayoutManager(new LinearLayoutManager(getContext()));
        listSetting.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 1));
        listSetting.addItemDecoration(new VerticalSpaceItemDecorator(2));

        // Load folder size and storage info.
        settingExecutor.execute(new LoadInfoTask(mActivity, false));

        // Return the view.
        return rootView;
    }

    /**
     * Covers a purchase that finished while this screen was in the background: if ads are now
     * removed but row 16 still shows a price, it is switched to ✔ and redrawn.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Index 16 is the remove-ads row, because the donate row (the only conditional one) comes
        // after it.
        if (AdManager.adsRemoved && !mItems.get(16).value.equalsIgnoreCase("✔")) {
            mActivity.runOnUiThread(() -> {
                mItems.get(16).value = "✔";
                mSettingAdapter.notifyDataSetChanged();
            });
            mSettingAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Runs on every start, so the sign-in buttons follow the saved Email even after it changed on
     * another screen. An empty email counts as signed out.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Update user email if an account is logged in.
        SharedPreferences prefs = mActivity.getSharedPreferences("MangaFrenchInfo", Context.MODE_PRIVATE);
        if (prefs.getString("Email", "").isEmpty()) {
            updateUI(false);
        } else {
            ((TextView) rootView.findViewById(R.id.txtEmail)).setText(prefs.getString("Email", ""));
            updateUI(true);
        }
    }

    // [Google] SignIn option.
    private void signIn() {
        // The shared sign-in client builds the intent. Request code 1 is the only code
        // onActivityResult handles.
        Intent signInIntent = AppHelper.getInstance().getGoogleSignInClient().getSignInIntent();
        safeStartActivityForResult(this, signInIntent, 1);
    }

    /**
     * Static helper: a null intent is ignored silently, and otherwise the fragment's own
     * startActivityForResult is used, so the result comes back to this fragment's
     * onActivityResult.
     */
    public static void safeStartActivityForResult(Fragment fragment, Intent intent, int i) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/Fragment;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent == null) {
            return;
        }
        fragment.startActivityForResult(intent, i);
    }

    // [Google] SignOut option.
    private void signOut() {
        // Ask for confirmation before signing out.
        AlertDialog alert = new AlertDialog.Builder(mActivity).create();
        // Confirming queues SyncTask with deleteAccount true. It imports and backs up account
        // data, then finishSync clears the saved email, resets ad removal, offers to wipe local
        // data and signs out.
        alert.setMessage(AppHelper.getStringRes(R.string.sign_out_confirm));
        alert.setButton(DialogInterface.BUTTON_POSITIVE, AppHelper.getStringRes(R.string.ok), (dialog, which) -> {
                    // Dismiss dialog.
                    dialog.dismiss();
                    settingExecutor.execute(new SyncTask(mActivity, true, false));
                }
        );
        alert.setButton(DialogInterface.BUTTON_NEGATIVE, AppHelper.getStringRes(R.string.no), (dialog, which) -> dialog.dismiss());
        alert.show();
    }

    /**
     * Unlike sign-out, this deletes the account's remote data and makes no backup first. The user
     * is asked to confirm before anything happens.
     */
    private void deleteAcc() {
        // Ask if deleting account and related data.
        AlertDialog alert = new AlertDialog.Builder(mActivity).create();
        alert.setMessage(AppHelper.getStringRes(R.string.delete_backup_confirm));
        alert.setButton(DialogInterface.BUTTON_POSITIVE, AppHelper.getStringRes(R.string.ok), (dialog, which) -> {
                    dialog.dismiss();
                    // Email is read on the worker thread when the task runs, not when the dialog
                    // opens; an unchanged preference gives the same value.
                    SharedPreferences prefs = mActivity.getSharedPreferences("MangaFrenchInfo", Context.MODE_PRIVATE);
                    // Call [Delete account] request off the UI thread.
                    settingExecutor.execute(() -> {
                    // The network request runs on the shared executor, so it waits behind any sync
                    // or info task already queued.
                    boolean success = AppHelper.deleteAccountData("MangaFrench", prefs.getString("Email", ""));
                    // The outcome is handled on the main thread because it edits the list and
                    // dialogs.
                    mActivity.runOnUiThread(() -> {
                    if (success) {
                        SharedPreferences.Editor e = prefs.edit();
                        try {
                            // Remove saved email from the user defaults.
                            e.remove("Email");
                            e.remove("EmailName");
                            e.apply();
                            // Remove Ad(s).
                            AppHelper.getInstance().getPrefsHelper().putBoolean("removeads", false);
                            AdManager.adsRemoved = false;
                            // Changing the value alone does not redraw; the redraw comes from the
                            // LoadInfoTask that cleanData queues once the user confirms.
                            mItems.get(16).value = prefs.getString("removeads", "$9.99");
                            // Remove local data.
                            cleanData(true);
                            // Update UI.
                            updateUI(false);
                        } catch (Throwable th) {
                            th.printStackTrace();
                        } finally {
                            // The finally block revokes access and signs out even if resetting
                            // local state threw, so the Google session never outlives the deleted
                            // account.
                            try {
                                // Revoke access before sign out.
                                revokeAccess();
                                AppHelper.getInstance().getGoogleSignInClient().signOut();
                            } catch (Throwable th) {
                                th.printStackTrace();
                            }
                        }
                    } else {
                        // On failure the saved email, ad state and local data are all left
                        // untouched.
                        AlertDialog failedDialog = new AlertDialog.Builder(mActivity).create();
                        failedDialog.setTitle("Action failed");
                        failedDialog.setMessage("Failed to delete account. Please check your connection and try again!");
                        failedDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Close", (dialog1, which1) -> dialog1.dismiss());
                        failedDialog.show();
                    }
                    });
                    });
                }
        );
        alert.setButton(DialogInterface.BUTTON_NEGATIVE, AppHelper.getStringRes(R.string.no), (dialog, which) -> dialog.dismiss());
        alert.show();
    }

    /**
     * The revoke is asynchronous; addOnCompleteListener fires on success and on failure alike, so
     * the account controls get hidden either way. A synchronous throw is only printed.
     */
    private void revokeAccess() {
        try {
            AppHelper.getInstance().getGoogleSignInClient().revokeAccess()
                    .addOnCompleteListener(task -> updateUI(false));
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * The result code is not checked; handleSignInResult reads the outcome from the task built
     * from the intent. Any throwable is printed so a bad result cannot crash the screen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            if (requestCode == 1) {
                handleSignInResult(data);
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    // [Google] Handle result from SignIn option.
    private void handleSignInResult(Intent completedTask) {
        // Task listeners added without an executor run on the main thread, so they can touch views
        // directly.
        GoogleSignIn.getSignedInAccountFromIntent(completedTask)
                .addOnSuccessListener(account -> {
                    ((TextView) rootView.findViewById(R.id.txtEmail)).setText(account.getDisplayName());

                    // Saving Email here is what makes onStart, loadStats and SyncTask treat the
                    // user as signed in.
                    SharedPreferences prefs = mActivity.getSharedPreferences("MangaFrenchInfo", Context.MODE_PRIVATE);
                    SharedPreferences.Editor e = prefs.edit();
                    e.putString("Email", account.getEmail());
                    e.putString("EmailName", account.getDisplayName());
                    // apply() updates the in-memory preferences at once, so the SyncTask started
                    // from msgDataInfo below already reads the new Email.
                    e.apply();

                    // The VIP check runs asynchronously, and only its success path changes
                    // anything: row 16 becomes ✔, set on the main thread before redrawing.
                    AppHelper.getInstance().checkVipStatusAsync(account.getEmail(), new SuccessCallback() {
                        @Override
                        public void onSuccess() {
                            mActivity.runOnUiThread(() -> {
                                mItems.get(16).value = "✔";
                                mSettingAdapter.notifyDataSetChanged();
                            });
                        }
                    });

                    // Ask to sync data with the database.
                    msgDataInfo();

                    // Update UI.
                    updateUI(true);

                    // Called last, after the UI already shows the signed-in state.
                    AppHelper.getInstance().getDriveService(account);
                })
                .addOnFailureListener(exception -> {
                    // A cancelled or failed sign-in only resets the buttons and shows a toast; no
                    // preferences are written.
                    updateUI(false);
                    Toast.makeText(mActivity, "Failed to sign in. Please try again!", Toast.LENGTH_LONG).show();
                });
    }

    // Backup or restore data from the database.
    private void msgDataInfo() {
        // Ask if backup local data to the database.
        AlertDialog alert = new AlertDialog.Builder(mActivity).create();
        // Positive means restore: keepLocal is false, so account data replaces local data.
        // Negative means keep local: keepLocal is true, so account data is imported and local data
        // backed up.
        alert.setMessage(AppHelper.getStringRes(R.string.sync_has_backup));
        alert.setButton(DialogInterface.BUTTON_POSITIVE, AppHelper.getStringRes(R.string.sync_restore), (dialog, which) -> {
            // Dismiss dialog.
            dialog.dismiss();
            // The keep-menu flag is cleared before the sync starts; finishSync clears it again
            // when the sync ends.
            AppHelper.getInstance().setKeepMenu(mActivity, false);
            settingExecutor.execute(new SyncTask(mActivity, false, false));
        });
        alert.setButton(DialogInterface.BUTTON_NEGATIVE, AppHelper.getStringRes(R.string.sync_keep_local), (dialog, which) -> {
            // Dismiss dialog.
            dialog.dismiss();
            AppHelper.getInstance().setKeepMenu(mActivity, false);
            settingExecutor.execute(new SyncTask(mActivity, false, true));
        });
        alert.show();
    }

    /**
     * The sign-in button and the two account layouts are always set to opposite visibility, so
     * exactly one state shows.
     */
    private void updateUI(boolean isSignIn) {
        // Update the visibility of buttons.
        if (isSignIn) {
            rootView.findViewById(R.id.btnSignIn).setVisibility(View.GONE); // Sign In
            rootView.findViewById(R.id.layoutUserManagement).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.layoutSignOut).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.btnSignIn).setVisibility(View.VISIBLE); // Sign In
            rootView.findViewById(R.id.layoutUserManagement).setVisibility(View.GONE);
            rootView.findViewById(R.id.layoutSignOut).setVisibility(View.GONE);
        }
    }

    // Data and save info.
    private class LoadInfoTask implements Runnable {

        // Activity and progress dialog.
        private Activity activity;
        /**
         * Created by loadStats on the main thread and dismissed in onInfoLoaded. Both run on the
         * main thread in the order run() posts them.
         */
        private ProgressDialog progressDialog;
        /**
         * When true, the fragment is replaced after loading so every row is rebuilt (block count,
         * price, donate row). When false, only rows 11 and 12 are redrawn.
         */
        private boolean recreate;

        /**
         * The activity is passed in rather than read from the fragment, so the task can still post
         * to it if the fragment's view has changed by the time it runs.
         */
        public LoadInfoTask(Activity activity, boolean recreate) {
            this.activity = activity;
            this.recreate = recreate;
        }

        /**
         * Runs on the main thread before the measurement. isLoaded goes back to true in
         * onInfoLoaded, so it is false exactly while a load is in flight.
         */
        private void loadStats() {
            // Update data info.
            isLoaded = false;

            SharedPreferences prefs = activity.getSharedPreferences("MangaFrenchInfo", Context.MODE_PRIVATE);
            // The stats need a signed-in user. A failure in any of them is printed, and the
            // spinner below is still shown.
            if (!prefs.getString("Email", "").isEmpty()) {
                try {
                    txtFavorites.setText(String.valueOf(AppHelper.getInstance().getPrefs(activity).getStringList("FAVORITES").size()));
                    txtFollow.setText(String.valueOf(AppHelper.getInstance().getPrefs(activity).getStringList("FOLLOW").size()));
                    txtDownload.setText(String.valueOf(AppHelper.getInstance().getPrefs(activity).getStringList("DOWNLOAD").size()));
                    txtRecent.setText(String.valueOf(AppHelper.getInstance().getPrefs(activity).getStringList("RECENT").size()));
                    txtSyncDate.setText("[" + AppHelper.getInstance().getSyncDate(activity) + "]");
                    // Text size 10 is in scaled pixels, so it follows the user's font-size
                    // setting.
                    txtSyncDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                } catch (Throwable th) {
                    th.printStackTrace();
                }
            }

            // Initialize and display [Loading] dialog.
            progressDialog = new ProgressDialog(activity);
            // Spinner style with indeterminate false: the dialog shows no numbers, just the
            // loading message until dismissed.
            progressDialog.setIndeterminate(false);
            progressDialog.setMessage(AppHelper.getStringRes(R.string.loading_progress));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }

        /**
         * Runs on the main thread after the measurement. Any throwable (for example while
         * replacing the fragment) is printed and swallowed.
         */
        private void onInfoLoaded(String[] info) {
            try {
                isLoaded = true;
                // Row 11's value gets the size text and row 12's info field gets the free-space
                // text; these are different fields of SettingItem.
                mItems.get(11).value = info[0];
                mItems.get(12).info = info[1];
                // Dismiss [Loading] dialog.
                progressDialog.dismiss();
                if (recreate) {
                    // Reload current fragment.
                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    // Replacing the fragment in R.id.container runs onCreateView on a new
                    // instance, which also queues another LoadInfoTask with recreate false.
                    ft.replace(R.id.container, newInstance());
                    ft.commit();
                } else {
                    // Set new value for each item.
                    mSettingAdapter.notifyDataSetChanged();
                }
            } catch (Throwable th) {
                th.printStackTrace();
            }
        }

        /**
         * Both runOnUiThread calls come from the executor thread, so they are queued in order: the
         * dialog from loadStats exists before onInfoLoaded dismisses it.
         */
        @Override
        public void run() {
            // Display [Loading] dialog.
            activity.runOnUiThread(this::loadStats);

            // Load image folder size and storage info.
            long size = 0;
            // If anything below throws, the unfilled entries stay null and are passed on to
            // onInfoLoaded as they are.
            String[] info = new String[2];
            try {
                String sdCard = AppHelper.getStorageInfoPart(activity, false);
                // The measured folder is named after the app_name string, under the storage path
                // from getStorageInfoPart.
                String folderPath = AppHelper.getInstance().buildPath(sdCard, AppHelper.getStringRes(R.string.app_name));
                File folder = new File(folderPath);
                if (folder.exists()) {
                    // A missing folder counts as size 0, which displays as "0 bytes".
                    size = FileUtils.sizeOfDirectory(folder);
                }
                // Commons IO rounds down to whole units: 1,536,000 bytes is about 1.46 MB and
                // displays as "1 MB".
                info[0] = FileUtils.byteCountToDisplaySize(size);
                String available = AppHelper.getInstance().getStorageSpaceText(sdCard);
                // A null free-space text becomes "Not Available!" so row 12 always gets a string
                // here.
                if (available == null) {
                    available = "Not Available!";
                }
                info[1] = available;
            } catch (Throwable th) {
                th.printStackTrace();
            }

            // Update the setting list.
            activity.runOnUiThread(() -> onInfoLoaded(info));
        }
    }

    /**
     * Public entry point to remeasure and redraw rows 11 and 12 without rebuilding the fragment.
     */
    public void refreshData() {
        settingExecutor.execute(new LoadInfoTask(mActivity, false));
    }

    /**
     * isOnline true is the account path (from deleteAcc and finishSync): one confirmation, then a
     * full wipe. false offers a menu of three partial cleans.
     */
    public void cleanData(boolean isOnline) {
        if (isOnline) {
            // Ask if deleting all data on devices.
            AlertDialog alert = new AlertDialog.Builder(mActivity).create();
            alert.setMessage(AppHelper.getStringRes(R.string.sync_confirm));
            alert.setButton(DialogInterface.BUTTON_POSITIVE, AppHelper.getStringRes(R.string.ok), (dialog, which) -> {
                        // Show progress dialog.
                        ProgressDialog progressDialog = ProgressDialog.show(mActivity, null,
                                AppHelper.getStringRes(R.string.please_wait), false, false);

                        // Delete all folders on storage.
                        new Thread(() -> {
                            try {
                                // Delete all folders in the root folder.
                                File root = new File(AppHelper.storageRootPath);
                                if (root.exists()) {
                                    FileUtils.cleanDirectory(root);
                                }

                                // Delete all folders in the default folder.
                                File download = new File(AppHelper.currentDownloadPath);
                                if (download.exists()) {
                                    FileUtils.cleanDirectory(download);
                                }
                            } catch (Throwable th) {
                                th.printStackTrace();
                            } finally {
                                // Runs whether deletion succeeded or not. The preference store is
                                // cleared on the main thread, then the info task rebuilds the
                                // fragment.
                                mActivity.runOnUiThread(() -> {
                                    // Clear all data.
                                    AppHelper.getInstance().getPrefs(mActivity).clear();
                                    // Dismiss progress dialog.
                                    progressDialog.dismiss();
                                    // Update data info.
                                    settingExecutor.execute(new LoadInfoTask(mActivity, true));
                                });
                            }
                        }).start();
                    }
            );
            alert.setButton(DialogInterface.BUTTON_NEGATIVE, AppHelper.getStringRes(R.string.no), (dialog, which) -> dialog.dismiss());
            alert.show();
        } else {
            // Setup list of clean actions.
            CharSequence[] options = {
                    AppHelper.getStringRes(R.string.clean_data_cache),
                    AppHelper.getStringRes(R.string.clean_data_downloads),
                    AppHelper.getStringRes(R.string.clean_data_all)
            };
            // Initialize and display [Clean] dialog.
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle(AppHelper.getStringRes(R.string.clean_data_title));
            // which is the index into options: 0 cache, 1 downloads, 2 all. Each case shows a
            // progress dialog, works off the main thread, and ends by queueing a LoadInfoTask with
            // recreate true.
            builder.setItems(options, (dialog, which) -> {
                // Show progress dialog.
                ProgressDialog progressDialog = ProgressDialog.show(mActivity, null,
                        AppHelper.getStringRes(R.string.please_wait), false, false);
                switch (which) {
                    // Besides emptying both folders, this case clears the whole preference store,
                    // not only cached images, and sets the keep-menu flag.
                    case 0: // Clean image cache.
                        new Thread(() -> {
                            try {
                                // Delete all folders in the root folder.
                                File root = new File(AppHelper.storageRootPath);
                                if (root.exists()) {
                                    FileUtils.cleanDirectory(root);
                                }

                                // Delete all folders in the default folder.
                                File download = new File(AppHelper.currentDownloadPath);
                                if (download.exists()) {
                                    FileUtils.cleanDirectory(download);
                                }
                            } catch (Throwable th) {
                                th.printStackTrace();
                            } finally {
                                mActivity.runOnUiThread(() -> {
                                    // Clear all data.
                                    AppHelper.getInstance().getPrefs(mActivity).clear();
                                    AppHelper.getInstance().setKeepMenu(getContext(), true);
                                    // Dismiss progress dialog.
                                    progressDialog.dismiss();
                                    // Update data info.
                                    settingExecutor.execute(new LoadInfoTask(mActivity, true));
                                });
                            }
                        }).start();
                        break;
                    // For every URL in DOWNLOAD: its task is cancelled, and its stored manga
                    // record is reset (not downloading, every chapter's status and count set to 0,
                    // image list emptied, storage cleared) and saved back.
                    case 1: // Clean download.
                        new Thread(() -> {
                            try {
                                // Delete all manga that are downloading.
                                for (String url : AppHelper.getInstance().getPrefs(mActivity).getStringList("DOWNLOAD")) {
                                    // Cancel all download tasks.
                                    AppHelper.getInstance().cancelTask(url);
                                    // Reset all downloading.
                                    MangaInfo mangaInfo = MangaJsonStore.loadManga(url);
                                    // A URL with no stored record is only cancelled.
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

                                // Delete all folders in the root folder.
                                File root = new File(AppHelper.storageRootPath);
                                if (root.exists()) {
                                    FileUtils.cleanDirectory(root);
                                }

                                // Delete all folders in the default folder.
                                File download = new File(AppHelper.currentDownloadPath);
                                if (download.exists()) {
                                    FileUtils.cleanDirectory(download);
                                }
                            } catch (Throwable th) {
                                th.printStackTrace();
                            } finally {
                                mActivity.runOnUiThread(() -> {
                                    // Clear all data.
                                    AppHelper.getInstance().getPrefs(mActivity).putStringList("DOWNLOAD", new ArrayList<>());
                                    AppHelper.getInstance().setKeepMenu(getContext(), true);
                                    // Dismiss progress dialog.
                                    progressDialog.dismiss();
                                    // Update data info.
                                    settingExecutor.execute(new LoadInfoTask(mActivity, true));
                                });
                            }
                        }).start();
                        break;
                    // Touches no files; only the FAVORITES list is emptied. The thread exists only
                    // to post that work back to the main thread.
                    case 2: // Clean favorite.
                        new Thread(() -> {
                            // Clear all data.
                            mActivity.runOnUiThread(() -> {
                                AppHelper.getInstance().getPrefs(mActivity).putStringList("FAVORITES", new ArrayList<>());
                                AppHelper.getInstance().setKeepMenu(getContext(), true);
                                // Dismiss progress dialog.
                                progressDialog.dismiss();
                                // Update data info.
                                settingExecutor.execute(new LoadInfoTask(mActivity, true));
                            });
                        }).start();
                        break;
                    // Indices outside 0 to 2 never do any work; this branch only closes both
                    // dialogs.
                    default:
                        // Dismiss progress dialog.
                        progressDialog.dismiss();
                        // Dismiss [Clean] dialog.
                        dialog.dismiss();
                }
            });
            // Set [Cancel] button.
            builder.setNegativeButton(AppHelper.getStringRes(R.string.cancel), (dialog, which) -> dialog.dismiss());
            // Show the [Clean] dialog.
            builder.show();
        }
    }

    /**
     * Only opens the billing connection; the purchased state is picked up later through
     * AdManager.adsRemoved (see onResume).
     */
    public void removeAds() {
        AppHelper.getInstance().connectBilling(mActivity);
    }

    private class SyncTask implements Runnable, ProgressListener {

        // Activity and progress dialog.
        private Activity activity;
        /**
         * Created by showProgressDialog on the main thread. Every later progress update and
         * dismissal is also posted there after it, so it exists when they run.
         */
        private ProgressDialog progressDialog;
        // Sign out after syncing.
        private boolean deleteAccount;
        // Backup or restore data.
        private boolean keepLocal;

        /**
         * The callers use three combinations: (false, true) for the sync button and keep-local;
         * (false, false) for restore after sign-in; (true, false) for sign-out.
         */
        public SyncTask(Activity activity, boolean deleteAccount, boolean keepLocal) {
            this.activity = activity;
            this.deleteAccount = deleteAccount;
            this.keepLocal = keepLocal;
        }

        /**
         * Runs on the main thread before any sync work. The update service is stopped first;
         * finishSync on the non-delete path and showSyncFailed start it again. The dialog cannot be
         * cancelled and counts to 100.
         */
        private void showProgressDialog() {
            // Stop current downloading services.
            if (AppHelper.getInstance().isServiceRunning(MangaUpdateService.class)) {
                AppHelper.getInstance().getCurrentActivity().stopService(new Intent(activity, MangaUpdateService.class));
            }
            // Initialize and display [Syncing] dialog.
            progressDialog = new ProgressDialog(activity);
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(100);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(AppHelper.getStringRes(R.string.please_wait));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.show();
        }

        /**
         * Runs on the shared executor. Each early return posts a failure dialog first, so the
         * progress dialog is always dismissed on the main thread.
         */
        @Override
        public void run() {
            // Display [Syncing] dialog.
            activity.runOnUiThread(this::showProgressDialog);

            try {
                // Remove chapter files of downloading items.
                ArrayList<String> favorites = AppHelper.getInstance().getPrefs(activity).getStringList("DOWNLOAD");
                for (String url : favorites) {
                    // Remove manga with urls.
                    HashMap<String, ?> allEntries = (HashMap<String, ?>) AppHelper.getInstance().getPrefs(activity).getAll();
                    for (String id : allEntries.keySet()) {
                        if (id.startsWith("MANGA-") && !favorites.contains(id.replaceFirst("MANGA-", ""))) {
                            MangaInfo mangaInfo = MangaJsonStore.parseManga((String) allEntries.get(id));
                            for (int i = 0; i < mangaInfo.chapterList.size(); i++) {
                                // Remove downloading chapter.
                                mangaInfo.chapterList.get(i).imageList.clear();
                                MangaJsonStore.saveManga(mangaInfo);
                            }
                        }
                    }
                }
            } catch (Throwable th) {
                // A failure in this cleanup, for example an unreadable record, is only printed and
                // the sync continues.
                th.printStackTrace();
            }

            try {
                SharedPreferences sharedPrefs = activity.getSharedPreferences("MangaFrenchInfo", Context.MODE_PRIVATE);
                // An absent Email gives an empty string, which is passed to the account calls
                // unchanged.
                String email = sharedPrefs.getString("Email", "");
                HashMap<String, ?> onlinePrefs;
                // Sign-out path: the account data is imported into local data (progress from
                // importPreferences, then 80), then local data is backed up. A failed backup stops
                // the sync before the sign-out in finishSync.
                if (deleteAccount) {
                    // Import account data.
                    MangaSiteScraper.getInstance().importPreferences(AppHelper.loadAccountData("MangaFrench", email), this);
                    // Update data info.
                    activity.runOnUiThread(this::setProgressEighty);
                    // Back up local data to the account.
                    if (!AppHelper.backupAccountData("MangaFrench", email)) {
                        activity.runOnUiThread(this::onDownloadFailed);
                        return;
                    }
                } else {
                    // Remove preferences and folder data if restore data.
                    // In restore mode, the account data is fetched first, and local files and
                    // preferences are removed only once it has loaded.
                    onlinePrefs = keepLocal ? null : AppHelper.loadAccountData("MangaFrench", email);
                    // Both folders are emptied and the preference store cleared only when
                    // restoring with account data in hand.
                    if (!keepLocal && onlinePrefs != null) {
                        // Delete all folders in the root folder.
                        File root = new File(AppHelper.storageRootPath);
                        if (root.exists()) {
                            FileUtils.cleanDirectory(root);
                        }

                        // Delete all folders in the default folder.
                        File download = new File(AppHelper.currentDownloadPath);
                        if (download.exists()) {
                            FileUtils.cleanDirectory(download);
                        }

                        // The sync date that loading the account data stored is kept.
                        String syncDate = AppHelper.getInstance().getSyncDate(activity);
                        AppHelper.getInstance().getPrefs(activity).clear();
                        AppHelper.getInstance().setSyncDate(activity, syncDate);
                    }
                    // Update data info.
                    activity.runOnUiThread(this::setProgressTen);

                    // Keep-local path: progress goes 10, then importPreferences' own updates, then
                    // 80, then the backup. A failed backup posts the failure dialog and skips
                    // finishSync.
                    if (keepLocal) {
                        // Import account data.
                        MangaSiteScraper.getInstance().importPreferences(AppHelper.loadAccountData("MangaFrench", email), this);
                        // Update data info.
                        activity.runOnUiThread(this::setProgressEightyAfterFetch);
                        // Back up local data to the account.
                        if (!AppHelper.backupAccountData("MangaFrench", email)) {
                            activity.runOnUiThread(this::onBackupFailed);
                            return;
                        }
                    } else {
                        // Check data loaded.
                        if (onlinePrefs == null) {
                            // Null account data ends the sync with the failure dialog and skips
                            // finishSync; the failure dialog restarts the update service stopped in
                            // showProgressDialog.
                            activity.runOnUiThread(this::onEmptyResult);
                            return;
                        }

                        // Update data info.
                        activity.runOnUiThread(this::setProgressForty);

                        // Import account data.
                        MangaSiteScraper.getInstance().importPreferences(onlinePrefs, this);
                    }
                }

                // Complete progress.
                activity.runOnUiThread(this::completeProgress);
            } catch (Throwable th) {
                // Any throwable, including a failed folder wipe or a failed import, ends the sync
                // with the failure dialog and skips finishSync.
                th.printStackTrace();
                // Show [Sync Failed] dialog.
                activity.runOnUiThread(this::handleFailure);
                return;
            }

            // Reached only when no early return or throwable happened, so finishSync runs only
            // after a full sync.
            activity.runOnUiThread(this::onRunComplete);
        }

        /**
         * Shared by every failure exit: dismisses the progress dialog, restarts the update service
         * stopped in showProgressDialog, and shows a dialog the user can only close.
         */
        private void showSyncFailed() {
            // Dismiss progress dialog.
            progressDialog.dismiss();
            restartUpdateService();
            // Show [Sync Failed] dialog.
            AlertDialog alert = new AlertDialog.Builder(activity).create();
            alert.setTitle("Sync Failed");
            alert.setMessage("Can't synchronize data. Please check your connection and try again!");
            alert.setButton(DialogInterface.BUTTON_NEGATIVE, "Close", (dialog1, which1) -> dialog1.dismiss());
            alert.show();
        }

        /**
         * Runs on the main thread after a successful sync. The sign-out path clears the account
         * like deleteAcc does; the other paths restart the update service and rebuild the fragment
         * from the new data.
         */
        private void finishSync() {
            progressDialog.dismiss();
            SharedPreferences prefs = activity.getSharedPreferences("MangaFrenchInfo", Context.MODE_PRIVATE);
            if (deleteAccount) {
                try {
                    // Remove saved email from the user defaults.
                    SharedPreferences.Editor e = prefs.edit();
                    e.remove("Email");
                    e.remove("EmailName");
                    e.apply();
                    // Remove Ad(s).
                    AppHelper.getInstance().getPrefsHelper().putBoolean("removeads", false);
                    AdManager.adsRemoved = false;
                    // Row 16 falls back to the cached price, or "$9.99" if none is stored.
                    mItems.get(16).value = prefs.getString("removeads", "$9.99");
                    // Remove local data.
                    cleanData(true);
                    // Update UI.
                    updateUI(false);
                } catch (Throwable th) {
                    th.printStackTrace();
                } finally {
                    // Revoke and sign-out run even if the reset above threw.
                    try {
                        progressDialog.dismiss();
                        // Revoke access before sign out.
                        revokeAccess();
                        AppHelper.getInstance().getGoogleSignInClient().signOut();
                    } catch (Throwable th) {
                        th.printStackTrace();
                    }
                }
            } else {
                // Start the update service if it is not running.
                restartUpdateService();
                // Update data info.
                settingExecutor.execute(new LoadInfoTask(activity, true));
            }
            // Runs on both paths, so the keep-menu flag is always false after a successful sync.
            AppHelper.getInstance().setKeepMenu(activity, false);
        }

        /**
         * The update service was stopped in showProgressDialog and is restarted here with the current
         * favorites and follow lists, but only if nothing else started it meanwhile.
         */
        private void restartUpdateService() {
            if (!AppHelper.getInstance().isServiceRunning(MangaUpdateService.class)) {
                // Execute background service to update chapters.
                try {
                    Intent updateIntent = new Intent(activity, MangaUpdateService.class);
                    updateIntent.putStringArrayListExtra("FAVORITES", AppHelper.getInstance().getPrefs(activity).getStringList("FAVORITES"));
                    updateIntent.putStringArrayListExtra("FOLLOW", AppHelper.getInstance().getPrefs(activity).getStringList("FOLLOW"));
                    activity.startService(updateIntent);
                } catch (Throwable th) {
                    th.printStackTrace();
                }
            }
        }

        /**
         * The dialog is a view, so every update is posted to the main thread regardless of which
         * thread importPreferences reports from.
         */
        @Override
        public void onProgressUpdate(int progress) {
            activity.runOnUiThread(() -> updateProgress(progress));
        }

        private void updateProgress(int progress) {
            progressDialog.setProgress(progress);
        }

        /**
         * The fixed checkpoints are 10 after the restore wipe, 40 before the restore import, 80
         * after an import on the backup paths, and 100 on completion.
         */
        private void setProgressEighty() {
            progressDialog.setProgress(80);
        }

        private void setProgressTen() {
            progressDialog.setProgress(10);
        }

        private void setProgressForty() {
            progressDialog.setProgress(40);
        }

        private void setProgressEightyAfterFetch() {
            progressDialog.setProgress(80);
        }

        /**
         * Null account data, a failed backup and a thrown error all end in showSyncFailed. These
         * wrappers exist only as separate method references for the runOnUiThread calls.
         */
        private void onEmptyResult() {
            showSyncFailed();
        }

        private void onBackupFailed() {
            showSyncFailed();
        }

        private void onDownloadFailed() {
            showSyncFailed();
        }

        /**
         * Posted last by run(), after completeProgress, so the bar reaches 100 before finishSync
         * dismisses it.
         */
        private void onRunComplete() {
            finishSync();
        }

        /**
         * The progress dialog's maximum was set to 100, so this fills the bar.
         */
        private void completeProgress() {
            progressDialog.setProgress(100);
        }

        /**
         * Reached from the catch in run().
         */
        private void handleFailure() {
            showSyncFailed();
        }
    }
}
