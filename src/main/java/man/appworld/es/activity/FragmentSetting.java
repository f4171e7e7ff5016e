/*
 * A settings screen built as a fragment: it shows a list of setting rows, handles Google sign-in,
 * sign-out and account deletion, wipes local manga data on request, and syncs preferences with
 * stored account data. Slow work runs on one static single-thread executor (LoadTask, SyncTask,
 * account deletion) or on ad-hoc threads (file cleanup), and every UI change is posted back with
 * runOnUiThread. The shared state is mItems, whose rows at fixed positions 11, 12 and 16 are
 * rewritten by the load, sync and account flows, plus the "MangaSpanishInfo" preferences, where a
 * non-empty "Email" means signed in. onCreateView must run before onStart, onResume or any task,
 * because those use rootView, mActivity, mItems and the adapter that it sets up.
 */
package man.appworld.es.activity;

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

import app.core.AdManager;
import app.core.MangaJsonStore;
import app.core.MangaSpanishSource;
import app.core.ProgressListener;
import app.core.SettingItem;
import app.core.SuccessCallback;

import man.appworld.AppHelper;
import man.appworld.AppUtils;
import man.appworld.ShadowVerticalSpaceItemDecorator;
import man.appworld.VerticalSpaceItemDecorator;
import man.appworld.es.adapter.SettingAdap;
import man.appworld.es.service.MangaUpdateService;
import man.appworld.module.MangaInfo;

import org.apache.commons.io.FileUtils;

/**
 * Finished flows often end by queueing a LoadTask with refreshFragment true, which swaps this
 * instance for a fresh one in R.id.container.
 */
public class FragmentSetting extends Fragment {
    private static final String TAG = "FragmentSetting.SignIn";
    RecyclerView listSetting;
    Activity mActivity;
    /**
     * Set to false when a LoadTask shows its spinner, and to true once that task has written the
     * measured sizes into the rows.
     */
    Boolean isLoaded = false;
    /**
     * Rows bound to SettingAdap. Their order is fixed by onCreateView, so code elsewhere addresses
     * rows 11, 12 and 16 by index; inserting rows before 16 would break those writes.
     */
    ArrayList<SettingItem> mItems = new ArrayList<>();
    SettingAdap mSettingAdapter;
    private View rootView;
    private TextView txtFavorites;
    private TextView txtFollow;
    private TextView txtDownload;
    private TextView txtRecent;
    private TextView txtSyncDate;
    private ImageButton btnSync;
    /**
     * Static, so it is shared by every instance of this fragment. Load and sync tasks run one at a
     * time in submission order, and a SyncTask queued behind a LoadTask waits for it to finish.
     */
    private static Executor settingExecutor = Executors.newSingleThreadExecutor();

    /**
     * Asks for confirmation. On yes, the stored Email is sent to deleteAccountData off the main
     * thread, and then, on the UI thread, either the local sign-in state is cleared or an error
     * dialog is shown.
     */
    private void deleteAcc() {
        final AlertDialog alertDialog = new AlertDialog.Builder(this.mActivity).create();
        alertDialog.setMessage(AppHelper.getStringRes(R.string.fmsg_del_acc));
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, AppHelper.getStringRes(R.string.label_yes), (dialog, which) -> {
            dialog.dismiss();
            // The preferences are captured here so that both the background deletion and the
            // UI-thread cleanup use the same object.
            SharedPreferences mPrefs = mActivity.getSharedPreferences("MangaSpanishInfo", Context.MODE_PRIVATE);
            settingExecutor.execute(() -> {
            // If no Email is stored, the empty string is passed as it is.
            boolean deleted = AppHelper.deleteAccountData("MangaSpanish", mPrefs.getString("Email", ""));
            mActivity.runOnUiThread(() -> {
            if (deleted) {
                SharedPreferences.Editor editor = mPrefs.edit();
                try {
                    editor.remove("Email");
                    editor.remove("EmailName");
                    editor.apply();
                    // The ad-removal flag is reset both in persistent prefs and in the static
                    // AdManager field, so that every screen sees ads as not removed.
                    AppHelper.getInstance().getPrefsHelper().putBoolean("removeads", false);
                    AdManager.adsRemoved = false;
                    // Entry 16 is the remove-ads item
                    mItems.get(16).value = mPrefs.getString("removeads", "$9.99");
                    // cleanData(true) only opens its own confirmation dialog; the files are wiped
                    // only if the user agrees there, while the sign-in keys above are already
                    // removed.
                    cleanData(true);
                    updateUI(false);
                } catch (Throwable e) {
                    e.printStackTrace();
                } finally {
                    // In finally, so access is revoked and the client signed out even when the
                    // local cleanup above throws.
                    try {
                        revokeAccess();
                        AppHelper.getInstance().getGoogleSignInClient().signOut();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // On failure the prefs are left untouched, so the user stays signed in locally.
                AlertDialog.Builder errorDialogBuilder = new AlertDialog.Builder(this.mActivity);
                AlertDialog errorDialog = errorDialogBuilder.create();
                errorDialog.setTitle("Action failed");
                errorDialog.setMessage("Failed to delete account. Please check your connection and try again!");
                errorDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Close", (dialog1, which1) -> dialog1.dismiss());
                errorDialog.show();
            }
            });
            });
        });

        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, AppHelper.getStringRes(R.string.label_no), (dialog, which) -> dialog.dismiss());

        alertDialog.show();
    }

    /**
     * Parses the sign-in result. On success it stores Email and EmailName, shows the display name,
     * starts a VIP check, offers the import or reset choice and switches to the signed-in layout.
     * On failure it shows the sign-in button and a toast.
     */
    private void handleSignInResult(Intent completedTask) {
        GoogleSignIn.getSignedInAccountFromIntent(completedTask).addOnSuccessListener(googleAccount -> {
            // Shows the display name here, while onStart later fills the same view with the email
            // address.
            TextView t = rootView.findViewById(R.id.txtEmail);
            t.setText(googleAccount.getDisplayName());
            SharedPreferences mPrefs = mActivity.getSharedPreferences("MangaSpanishInfo", Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsEditor = mPrefs.edit();
            prefsEditor.putString("Email", googleAccount.getEmail());
            prefsEditor.putString("EmailName", googleAccount.getDisplayName());
            prefsEditor.apply();
            // On success the row gets its tick on the UI thread and the list is refreshed.
            AppHelper.getInstance().checkVipStatusAsync(googleAccount.getEmail(), new SuccessCallback() {
                @Override
                public void onSuccess() {
                    mActivity.runOnUiThread(() -> {
                        mItems.get(16).value = "\u2714";
                        mSettingAdapter.notifyDataSetChanged();
                    });
                }
            });
            // The import dialog is shown before the layout switch; both run on the UI thread, so
            // the user sees the signed-in controls behind the dialog.
            msgDataInfo();
            updateUI(true);
            // Requests the Drive service for this account; its result is not used here.
            AppHelper.getInstance().getDriveService(googleAccount);
        }).addOnFailureListener(e -> {
            updateUI(false);
            Toast.makeText(mActivity, "Failed to sign in. Please try again!", Toast.LENGTH_LONG).show();
        });
    }

    /**
     * Both buttons run SyncTask with signOut false. Positive passes reset=false: account data is
     * loaded first, and local files and prefs are wiped only if data was found, then imported.
     * Negative passes reset=true: nothing is wiped, and account data is imported over the current
     * prefs and then backed up.
     */
    private void msgDataInfo() {
        final AlertDialog alertDialog = new AlertDialog.Builder(this.mActivity).create();
        alertDialog.setMessage(AppHelper.getStringRes(R.string.fmsg_import));
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, AppHelper.getStringRes(R.string.import_sync), (dialog, which) -> {
            dialog.dismiss();
            // Clears the keep-menu flag before the sync starts; finishTask clears it again when
            // the sync succeeds.
            AppHelper.getInstance().setKeepMenu(mActivity, false);
            settingExecutor.execute(new SyncTask(mActivity, false, false));
        });

        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, AppHelper.getStringRes(R.string.import_reset), (dialog, which) -> {
            dialog.dismiss();
            AppHelper.getInstance().setKeepMenu(mActivity, false);
            settingExecutor.execute(new SyncTask(mActivity, false, true));
        });

        alertDialog.show();
    }

    /**
     * Revokes access, then shows the signed-out layout when the request completes. An exception
     * thrown while starting the request is only logged, and the layout is not switched in that
     * case.
     */
    private void revokeAccess() {
        try {
            AppHelper.getInstance().getGoogleSignInClient().revokeAccess().addOnCompleteListener(task -> updateUI(false));
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void signIn() {
        // Request code 1 is the one that onActivityResult routes to handleSignInResult.
        startActivityForResult(AppHelper.getInstance().getGoogleSignInClient().getSignInIntent(), 1);
    }

    /**
     * On yes, queues SyncTask(signOut=true, reset=false). That task loads and imports the account
     * data and then backs it up. Only after a successful backup does finishTask remove Email and
     * sign out, so a failed backup keeps the user signed in.
     */
    private void signOut() {
        final AlertDialog alertDialog = new AlertDialog.Builder(this.mActivity).create();
        alertDialog.setMessage(AppHelper.getStringRes(R.string.fmsg_logout));
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, AppHelper.getStringRes(R.string.label_yes),
                (dialog, which) -> {
                    dialog.dismiss();
                    settingExecutor.execute(new SyncTask(mActivity, true, false));
                });

        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, AppHelper.getStringRes(R.string.label_no), (dialog, which) -> dialog.dismiss());
        alertDialog.show();
    }

    /**
     * true hides the sign-in button and shows the account management and sign-out sections; false
     * does the reverse.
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
     * With isSignOut true, a confirmation wipes the storage root and download folders, clears
     * prefs and rebuilds the fragment. With false, a picker offers three narrower cleanups.
     */
    public void cleanData(boolean isSignOut) {
        if (isSignOut) {
            final AlertDialog alertDialog = new AlertDialog.Builder(this.mActivity).create();
            alertDialog.setMessage(AppHelper.getStringRes(R.string.fmsg_clean_act));
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, AppHelper.getStringRes(R.string.label_yes), (dialog, which) -> {
                final ProgressDialog progressDialog = ProgressDialog.show(mActivity, null, AppHelper.getStringRes(R.string.msg_process), false, false);

                // File deletion runs on a new thread. The prefs clear and the reload sit in
                // finally on the UI thread, so they happen even when a deletion throws.
                new Thread(() -> {
                    try {
                        File f = new File(AppHelper.storageRootPath);
                        if (f.exists()) {
                            FileUtils.cleanDirectory(f);
                        }

                        File dirs = new File(AppHelper.currentDownloadPath);
                        if (dirs.exists()) {
                            FileUtils.cleanDirectory(dirs);
                        }

                    } catch (Throwable e) {
                        e.printStackTrace();
                    } finally {
                        mActivity.runOnUiThread(() -> {
                            AppHelper.getInstance().getPrefs(mActivity).clear();
                            progressDialog.dismiss();
                            // refreshFragment true makes the LoadTask replace this fragment with a
                            // new instance once it has measured storage.
                            settingExecutor.execute(new LoadTask(mActivity, true));
                        });
                    }
                }).start();
            });

            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, AppHelper.getStringRes(R.string.label_no), (dialog, which) -> dialog.dismiss());
            alertDialog.show();
        } else {
            // The array order sets the `which` index handled by the switch below: 0 for all data,
            // 1 for downloads, 2 for favorites.
            final CharSequence[] items = {AppHelper.getStringRes(R.string.gc_all),
                    AppHelper.getStringRes(R.string.gc_dl),
                    AppHelper.getStringRes(R.string.gc_fav)};


            AlertDialog.Builder builder = new AlertDialog.Builder(this.mActivity);
            builder.setTitle(AppHelper.getStringRes(R.string.label_gc));
            builder.setItems(items, (dialog, which) -> {
                // The progress dialog is opened before the branch is chosen, and each case
                // dismisses it on the UI thread when done.
                final ProgressDialog progressDialog = ProgressDialog.show(mActivity, null, AppHelper.getStringRes(R.string.msg_process), false, false);
                switch (which) {
                    case 0:
                        new Thread(() -> {
                            try {
                                File f = new File(AppHelper.storageRootPath);
                                if (f.exists()) {
                                    FileUtils.cleanDirectory(f);
                                }

                                File dirs = new File(AppHelper.currentDownloadPath);
                                if (dirs.exists()) {
                                    FileUtils.cleanDirectory(dirs);
                                }

                            } catch (Throwable e) {
                                e.printStackTrace();
                            } finally {
                                mActivity.runOnUiThread(() -> {
                                    AppHelper.getInstance().getPrefs(mActivity).clear();
                                    // Unlike the sign-out wipe, every picker choice sets keep-menu
                                    // to true before the reload.
                                    AppHelper.getInstance().setKeepMenu(getContext(), true);
                                    progressDialog.dismiss();
                                    settingExecutor.execute(new LoadTask(mActivity, true));
                                });
                            }
                        }).start();
                        break;

                    case 1:
                        new Thread(() -> {
                            try {
                                // For each downloaded id, the running task is cancelled and the
                                // stored manga is reset to a not-downloaded state before the files
                                // are deleted. The DOWNLOAD list is emptied in finally.
                                ArrayList<String> downloadList = AppHelper.getInstance().getPrefs(mActivity).getStringList("DOWNLOAD");

                                for (String id : downloadList) {
                                    AppHelper.getInstance().cancelTask(id);
                                    // An id with no stored manga is skipped here, but it was still
                                    // cancelled and is still dropped when the list is emptied.
                                    MangaInfo manga = MangaJsonStore.loadManga(id);
                                    if (manga != null) {
                                        manga.isDownloading = false;
                                        for (MangaInfo.ChapterInfo chapter : manga.chapterList) {
                                            // Status 0, count 0, no images and an empty storage
                                            // path put each chapter back to its state before any
                                            // download.
                                            chapter.downloadStatus = 0;
                                            chapter.downloadNumber = 0;
                                            chapter.imageList.clear();
                                        }
                                        manga.storage = "";
                                        MangaJsonStore.saveManga(manga);
                                    }
                                }

                                File f = new File(AppHelper.storageRootPath);
                                if (f.exists()) {
                                    FileUtils.cleanDirectory(f);
                                }
                                File dirs = new File(AppHelper.currentDownloadPath);
                                if (dirs.exists()) {
                                    FileUtils.cleanDirectory(dirs);
                                }

                            } catch (Throwable e) {
                                e.printStackTrace();
                            } finally {
                                mActivity.runOnUiThread(() -> {
                                    AppHelper.getInstance().getPrefs(mActivity).putStringList("DOWNLOAD", new ArrayList<>());
                                    AppHelper.getInstance().setKeepMenu(getContext(), true);
                                    progressDialog.dismiss();
                                    settingExecutor.execute(new LoadTask(mActivity, true));
                                });
                            }
                        }).start();
                        break;

                    case 2:
                        // Only the FAVORITES list is reset and no files are touched. The new
                        // thread immediately posts all of its work to the UI thread.
                        new Thread(() -> mActivity.runOnUiThread(() -> {
                            AppHelper.getInstance().getPrefs(mActivity).putStringList("FAVORITES", new ArrayList<>());
                            AppHelper.getInstance().setKeepMenu(getContext(), true);
                            progressDialog.dismiss();
                            settingExecutor.execute(new LoadTask(mActivity, true));
                        })).start();
                        break;

                    // Only reached for an index outside the three items. Both the progress dialog
                    // and the picker are dismissed.
                    default:
                        progressDialog.dismiss();
                        dialog.dismiss();
                }
            });
            builder.setNegativeButton(AppHelper.getStringRes(R.string.label_cancel), (dialog, id) -> dialog.dismiss());
            builder.show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not checked, so every result for request 1 goes to handleSignInResult. Any
        // exception thrown while it handles the intent is logged here.
        if (requestCode == 1) {
            try {
                handleSignInResult(data);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        // The host activity must be Main, or this cast throws ClassCastException. The argument 6
        // is passed through unchanged.
        super.onAttach(activity);
        ((Main) activity).onSectionAttached(6);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_setting, container, false);
        // Falls back to the activity tracked by AppHelper when the fragment is not attached yet.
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
        // Plays a 500 ms wave animation on the button and queues a sync with reset=true, so local
        // data is kept and account data is imported over it.
        btnSync.setOnClickListener(v -> {
            YoYo.with(Techniques.Wave)
                    .duration(500)
                    .playOn(v);

            settingExecutor.execute(new SyncTask(mActivity, false, true));
        });

        SharedPreferences priceInfo = mActivity.getSharedPreferences("MangaSpanishInfo", Context.MODE_PRIVATE);

        // This default price is shown until billing details supply the real one.
        String priceAdsRemove = priceInfo.getString("removeads", "$9.99");

        // Storage volumes are computed once and cached in a static field, so later views reuse
        // them.
        if (AppHelper.storageVolumes == null) {
            AppHelper.storageVolumes = AppUtils.getStorageVolumes(mActivity);
        }

        // The price is refreshed only while ads are still shown. The saved value is what deleteAcc
        // and sign-out later restore into row 16.
        if (!AdManager.adsRemoved) {
            if (AppHelper.getInstance().skuDetailsList != null) {
                for (SkuDetails details : AppHelper.getInstance().skuDetailsList) {
                    String sku = details.getSku();
                    String price = details.getPrice();
                    if (sku.equals("removeads")) {
                        SharedPreferences.Editor editor = priceInfo.edit();
                        editor.putString("removeads", price);
                        editor.apply();

                        priceAdsRemove = price;
                    }
                }
            }
        }


        listSetting = rootView.findViewById(R.id.listSetting);

        SharedPreferences mPrefs = mActivity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
        // The value is upper-cased and padded with two spaces; with no stored source the row shows
        // just the two spaces.
        String zd = mPrefs.getString("MANGA-SOURCE", "").toUpperCase() + "  ";

        // onCreateView can run again on the same instance when the view is recreated. Without this
        // clear, rows would duplicate and the fixed indices would point at the wrong entries.
        mItems.clear();
        mItems.add(new SettingItem(R.drawable.st_123, "Anime World \u2013 Best Anime App", ""));
        mItems.add(new SettingItem(R.drawable.logout, AppHelper.getStringRes(R.string.action_comic_type), zd));

        // Rows built with icon 0 and empty text sit at positions 2, 10 and 15, and one more
        // follows the feedback row.
        mItems.add(new SettingItem(0, "", ""));
        mItems.add(new SettingItem(R.drawable.screenslide, AppHelper.getStringRes(R.string.action_import), ""));
        mItems.add(new SettingItem(R.drawable.ic_menu_category, AppHelper.getStringRes(R.string.action_export), ""));
        mItems.add(new SettingItem(R.drawable.senumu, AppHelper.getStringRes(R.string.action_dpath), ""));
        mItems.add(new SettingItem(R.drawable.setsearch, AppHelper.getStringRes(R.string.action_view_log), ""));
        mItems.add(new SettingItem(R.drawable.notificationsicon, AppHelper.getStringRes(R.string.action_source), ""));
        mItems.add(new SettingItem(android.R.drawable.ic_menu_zoom, AppHelper.getStringRes(R.string.action_diff), ""));
        mItems.add(new SettingItem(R.drawable.leftrightarr, AppHelper.getStringRes(R.string.action_lang), ""));

        // Entries 11 and 12 are filled in by LoadTask
        mItems.add(new SettingItem(0, "", ""));
        mItems.add(new SettingItem(R.drawable.ic_autorenew, AppHelper.getStringRes(R.string.settings_clean_data), "...KB"));
        mItems.add(new SettingItem(R.drawable.setting_storage, AppHelper.getStringRes(R.string.action_move), ""));
        mItems.add(new SettingItem(R.drawable.delicon, AppHelper.getStringRes(R.string.action_sche), ""));
        // Shows the number of entries in the BLOCK list.
        mItems.add(new SettingItem(R.drawable.bloks, AppHelper.getStringRes(R.string.action_block), "" + AppHelper.getInstance().getPrefs(mActivity).getStringList("BLOCK").size()));

        mItems.add(new SettingItem(0, "", ""));
        // Row 16 shows a tick when ads are removed and the price otherwise; onResume turns it into
        // a tick if removal happens later.
        if (AdManager.adsRemoved) {
            mItems.add(new SettingItem(R.drawable.remove_ads, AppHelper.getStringRes(R.string.action_removds), "\u2714"));
        } else {
            mItems.add(new SettingItem(R.drawable.remove_ads, AppHelper.getStringRes(R.string.action_removds), priceAdsRemove));
        }

        // The account row exists only while an Email is stored, so every row after 16 moves by one
        // with sign-in state. Rows 11, 12 and 16 come before it and keep their positions.
        if (!AppHelper.isBlank(priceInfo.getString("Email", ""))) {
            mItems.add(new SettingItem(R.drawable.sndusd, AppHelper.getStringRes(R.string.action_acc), ""));
        }

        mItems.add(new SettingItem(R.drawable.st_confirmation, AppHelper.getStringRes(R.string.action_apk), ""));
        mItems.add(new SettingItem(R.drawable.st_share, AppHelper.getStringRes(R.string.action_invite), ""));
        mItems.add(new SettingItem(R.drawable.ic_category_st, AppHelper.getStringRes(R.string.action_feedback), ""));

        mItems.add(new SettingItem(0, "", ""));
        mItems.add(new SettingItem(R.drawable.likewebsite, "Facebook", ""));
        mItems.add(new SettingItem(R.drawable.setemailicon, AppHelper.getStringRes(R.string.action_contact), ""));
        mItems.add(new SettingItem(R.drawable.pp, AppHelper.getStringRes(R.string.action_pp), ""));
        mItems.add(new SettingItem(R.drawable.ic_document, AppHelper.getStringRes(R.string.action_version), "4.14.2"));

        // The adapter receives this fragment as well as the activity and the row list it renders.
        mSettingAdapter = new SettingAdap(this, mActivity, R.layout.item_setting, mItems);

        listSetting.setAdapter(mSettingAdapter);
        listSetting.setLayoutManager(new LinearLayoutManager(getContext()));

        // Two decorations are stacked: the shadow spacer first, then a plain vertical spacer.
        ShadowVerticalSpaceItemDecorator itemDecorationN = new ShadowVerticalSpaceItemDecorator(getContext(), 1);
        listSetting.addItemDecoration(itemDecorationN);

        final VerticalSpaceItemDecorator itemDecoration = new VerticalSpaceItemDecorator(2);
        listSetting.addItemDecoration(itemDecoration);

        // The first load passes refreshFragment false, so it only notifies the adapter instead of
        // replacing the fragment.
        settingExecutor.execute(new LoadTask(mActivity, false));

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Ads may have been removed through billing while the screen was away. Comparing against
        // the tick avoids a redundant refresh.
        if (AdManager.adsRemoved && !mItems.get(16).value.equalsIgnoreCase("\u2714")) {
            mItems.get(16).value = "\u2714";
            mSettingAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Picks the layout from the stored Email. The address is shown here, whereas a fresh
        // sign-in shows the display name.
        SharedPreferences info = mActivity.getSharedPreferences("MangaSpanishInfo", Context.MODE_PRIVATE);
        if (info.getString("Email", "").isEmpty()) {
            updateUI(false);
        } else {
            TextView t = rootView.findViewById(R.id.txtEmail);
            t.setText(info.getString("Email", ""));
            updateUI(true);
        }
    }

    public static FragmentSetting newInstance() {
        return new FragmentSetting();
    }

    /**
     * Runs on settingExecutor. It posts the loading state, measures the app folder size and the
     * free-space text off the main thread, then writes row 11's value and row 12's info on the UI
     * thread and either refreshes the list or replaces the fragment.
     */
    private class LoadTask implements Runnable {
        private Activity activity;
        private ProgressDialog progressDialog;
        private boolean refreshFragment;

        public LoadTask(Activity activity, boolean refreshFragment) {
            this.activity = activity;
            this.refreshFragment = refreshFragment;
        }

        /**
         * Runs on the UI thread. When signed in, it fills the four list counts and the bracketed
         * sync date, then opens a spinner.
         */
        private void showLoadingState() {
            isLoaded = false;
            SharedPreferences info = activity.getSharedPreferences("MangaSpanishInfo", Context.MODE_PRIVATE);
            if (!info.getString("Email", "").isEmpty()) {
                try {
                    // Each count is the size of the stored id list under that key; any error here
                    // is logged and the spinner still opens.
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

            // Assigned on the UI thread. The later dismiss is posted from the same worker thread
            // after this method was posted, so the main looper runs this method first and the
            // field is already set.
            progressDialog = new ProgressDialog(activity);
            progressDialog.setIndeterminate(false);
            progressDialog.setMessage(AppHelper.getStringRes(R.string.msg_loading));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }

        @Override
        public void run() {
            activity.runOnUiThread(this::showLoadingState);

            // info[0] holds the folder size and info[1] the free-space text. If the measuring
            // throws first, the slots stay null and the rows receive null.
            final String[] info = new String[2];

            try {
                final String storageLocation = AppHelper.getStorageInfoPart(activity, false);
                final String appFolder = AppHelper.getInstance().buildPath(storageLocation, AppHelper.getStringRes(R.string.app_name));
                File m = new File(appFolder);
                long size = 0L;
                if (m.exists()) {
                    // A missing folder counts as size 0, which commons-io formats as "0 bytes".
                    size = FileUtils.sizeOfDirectory(m);
                }
                info[0] = FileUtils.byteCountToDisplaySize(size);

                final String spaceText = AppHelper.getInstance().getStorageSpaceText(storageLocation);
                // A null space text is shown as "Not Available!".
                info[1] = spaceText == null ? "Not Available!" : spaceText;
            } catch (Throwable e) {
                e.printStackTrace();
            }

            activity.runOnUiThread(() -> {
                try {
                    isLoaded = true;
                    mItems.get(11).value = info[0];
                    mItems.get(12).info = info[1];
                    progressDialog.dismiss();

                    // The replacement uses getActivity() rather than the captured activity. The
                    // new instance then runs onCreateView and queues its own LoadTask(false).
                    if (refreshFragment) {
                        Fragment newFragment = FragmentSetting.newInstance();
                        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                        transaction.replace(R.id.container, newFragment);
                        transaction.commit();
                    } else {
                        mSettingAdapter.notifyDataSetChanged();
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            });
        }
    }

    /**
     * Runs on settingExecutor and reports progress as a ProgressListener. It stops the update
     * service, prunes stored manga images, moves account data according to signOut and reset, and
     * ends in finishTask or in a failure dialog.
     */
    private class SyncTask implements Runnable, ProgressListener {
        private Activity activity;
        private ProgressDialog progressDialog;
        private boolean signOut;
        private boolean reset;

        public SyncTask(Activity activity, boolean signOut, boolean reset) {
            this.activity = activity;
            this.signOut = signOut;
            this.reset = reset;
        }

        private void showProgressDialog() {
            // The update service is stopped for the duration of the sync. finishTask restarts it
            // with FAVORITES and FOLLOW unless signing out; showFailedDialog restarts it too.
            if (AppHelper.getInstance().isServiceRunning(MangaUpdateService.class)) {
                AppHelper.getInstance().getCurrentActivity().stopService(new Intent(activity, MangaUpdateService.class));
            }

            // Not cancelable, so the bar stays up until finishTask or showFailedDialog dismisses
            // it.
            progressDialog = new ProgressDialog(activity);

            progressDialog.setIndeterminate(false);
            // Max 100 matches the fixed steps 10, 40, 80 and 100 set by run and the values relayed
            // from importPreferences.
            progressDialog.setMax(100);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(AppHelper.getStringRes(R.string.msg_process));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.show();
        }

        /**
         * Dismisses the bar and restarts the update service. Any files or prefs already wiped by
         * run stay wiped.
         */
        private void showFailedDialog() {
            progressDialog.dismiss();
            restartUpdateService();

            AlertDialog alertDialog = new AlertDialog.Builder(this.activity).create();
            alertDialog.setTitle("Sync Failed");
            alertDialog.setMessage("Can't synchronize data. Please check your connection and try again!");
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Close", (dialog, which) -> dialog.dismiss());
            alertDialog.show();
        }

        /**
         * On sign-out, clears the account keys and ad state and then signs out of Google.
         * Otherwise it restarts the update service and rebuilds the fragment. Keep-menu is cleared
         * in both cases.
         */
        private void finishTask() {
            progressDialog.dismiss();
            SharedPreferences prefs = activity.getSharedPreferences("MangaSpanishInfo", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();

            if (signOut) {
                try {
                    editor.remove("Email");
                    editor.remove("EmailName");
                    editor.apply();
                    AppHelper.getInstance().getPrefsHelper().putBoolean("removeads", false);
                    AdManager.adsRemoved = false;
                    // Uses the same stored-price fallback as deleteAcc.
                    mItems.get(16).value = prefs.getString("removeads", "$9.99");

                    // Only asks the user; sign-out goes ahead whether or not local data is wiped.
                    cleanData(true);
                    FragmentSetting.this.updateUI(false);
                } catch (Throwable e) {
                    e.printStackTrace();
                } finally {
                    try {
                        progressDialog.dismiss();
                        FragmentSetting.this.revokeAccess();
                        AppHelper.getInstance().getGoogleSignInClient().signOut();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            } else {
                restartUpdateService();

                // The update service is restarted before the fragment is rebuilt with fresh sizes
                // and counts.
                settingExecutor.execute(new LoadTask(activity, true));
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
                    intent.putStringArrayListExtra("FAVORITES", AppHelper.getInstance().getPrefs(activity).getStringList("FAVORITES"));
                    intent.putStringArrayListExtra("FOLLOW", AppHelper.getInstance().getPrefs(activity).getStringList("FOLLOW"));
                    activity.startService(intent);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void run() {
            // Posted before any work, so the bar exists before later posted progress updates run
            // on the main looper.
            activity.runOnUiThread(this::showProgressDialog);
            try {
                // Pruning step: for stored "MANGA-" entries whose id is not in DOWNLOAD, chapter
                // image lists are cleared and saved, and this is repeated once per DOWNLOAD entry.
                // Example: DOWNLOAD ["a"] with MANGA-a and MANGA-b stored clears only b. An empty
                // DOWNLOAD list skips the step. Errors are logged and the sync continues.
                ArrayList<String> itemsToRemove = AppHelper.getInstance().getPrefs(activity).getStringList("DOWNLOAD");

                for (String favsId : itemsToRemove) {
                    HashMap<String, ?> keys = (HashMap<String, ?>) AppHelper.getInstance().getPrefs(activity).getAll();

                    for (String entry : keys.keySet()) {
                        if (entry.startsWith("MANGA-")) {
                            if (!itemsToRemove.contains(entry.replaceFirst("MANGA-", ""))) {
                                MangaInfo manga = MangaJsonStore.parseManga((String) keys.get(entry));
                                for (int i = 0; i < manga.chapterList.size(); i++) {
                                    manga.chapterList.get(i).imageList.clear();
                                    MangaJsonStore.saveManga(manga);
                                }
                            }
                        }
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

            try {
                SharedPreferences prefs = activity.getSharedPreferences("MangaSpanishInfo", Context.MODE_PRIVATE);
                // The empty string is used when no account is stored.
                String email = prefs.getString("Email", "");

                // Sign-out path: the account data is loaded and imported and then backed up. If
                // the backup fails, the failure dialog appears and finishTask never runs, so the
                // user stays signed in.
                if (signOut) {
                    HashMap<String, ?> importMap = AppHelper.loadAccountData("MangaSpanish", email);
                    MangaSpanishSource.getInstance().importPreferences(importMap, this);
                    activity.runOnUiThread(() -> advanceToEighty());
                    if (!AppHelper.backupAccountData("MangaSpanish", email)) {
                        activity.runOnUiThread(() -> reportSignOutError());
                        return;
                    }
                } else {
                    // Without reset, the account data is read first, and local files and prefs are
                    // wiped only once that read has found data.
                    HashMap<String, ?> accountMap = reset ? null : AppHelper.loadAccountData("MangaSpanish", email);
                    // With no account data found, the task stops before anything local is deleted.
                    if (!reset && accountMap == null) {
                        activity.runOnUiThread(() -> reportNoData());
                        return;
                    }
                    if (!reset) {
                        File file = new File(AppHelper.storageRootPath);
                        if (file.exists()) {
                            FileUtils.cleanDirectory(file);
                        }

                        File dirs = new File(AppHelper.currentDownloadPath);
                        if (dirs.exists()) {
                            FileUtils.cleanDirectory(dirs);
                        }

                        AppHelper.getInstance().getPrefs(activity).clear();
                    }

                    // The bar reaches 10 after the optional wipe.
                    activity.runOnUiThread(() -> progressToTen());

                    // Reset path: nothing local was wiped; account data is imported over the
                    // current prefs and then backed up, and a failed backup ends in the failure
                    // dialog.
                    if (reset) {
                        HashMap<String, ?> prefsMap = AppHelper.loadAccountData("MangaSpanish", email);
                        MangaSpanishSource.getInstance().importPreferences(prefsMap, this);
                        activity.runOnUiThread(() -> advanceToEightyAfterSync());
                        if (!AppHelper.backupAccountData("MangaSpanish", email)) {
                            activity.runOnUiThread(() -> reportSyncError());
                            return;
                        }
                    } else {
                        HashMap<String, ?> prefsMap = accountMap;
                        if (prefsMap == null) {
                            activity.runOnUiThread(() -> reportNoData());
                            return;
                        }

                        // The bar reaches 40, then importPreferences may move it further through
                        // onProgressUpdate.
                        activity.runOnUiThread(() -> progressToForty());
                        MangaSpanishSource.getInstance().importPreferences(prefsMap, this);
                    }
                }

                // Only reached when no branch above returned early; the bar hits 100 and
                // finishTask runs next.
                activity.runOnUiThread(() -> completeProgress());
            } catch (Throwable e) {
                // Any throwable in the transfer shows the failure dialog and skips finishTask.
                // Files and prefs wiped before the error stay wiped.
                e.printStackTrace();
                activity.runOnUiThread(() -> handleFailure());
                return;
            }
            activity.runOnUiThread(() -> finishSync());
        }

        /**
         * This helper and those below are posted through runOnUiThread from run, so they touch the
         * dialog only on the UI thread.
         */
        private void completeProgress() {
            progressDialog.setProgress(100);
        }

        private void handleFailure() {
            showFailedDialog();
        }

        /**
         * Both the sign-out and reset paths set the bar to 80 once the import is done.
         */
        private void advanceToEighty() {
            progressDialog.setProgress(80);
        }

        private void finishSync() {
            finishTask();
        }

        private void reportSignOutError() {
            showFailedDialog();
        }

        private void progressToTen() {
            progressDialog.setProgress(10);
        }

        private void progressToForty() {
            progressDialog.setProgress(40);
        }

        private void advanceToEightyAfterSync() {
            progressDialog.setProgress(80);
        }

        private void reportSyncError() {
            showFailedDialog();
        }

        private void reportNoData() {
            showFailedDialog();
        }

        /**
         * Sets the bar to a value reported during the import.
         */
        private void updateProgress(int progress) {
            progressDialog.setProgress(progress);
        }

        /**
         * Called from inside importPreferences on the worker thread, so the value is posted to the
         * UI thread before it reaches the bar.
         */
        @Override
        public void onProgressUpdate(int progress) {
            activity.runOnUiThread(() -> updateProgress(progress));
        }
    }

    /**
     * Re-measures storage and refreshes the rows in place, without replacing the fragment.
     */
    public void refreshData() {
        settingExecutor.execute(new LoadTask(mActivity, false));
    }

    /**
     * Only starts the billing connection. Row 16 shows the tick once AdManager.adsRemoved is set
     * and onResume runs.
     */
    public void removeAds() {
        AppHelper.getInstance().connectBilling(mActivity);
    }
}
