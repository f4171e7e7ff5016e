/*
 * Builds the settings screen: a fixed list of setting rows, Google sign-in controls, per-list
 * counts and storage figures, and it runs account sync and data cleanup behind confirmation
 * dialogs. Background work goes to one shared single-thread executor. SyncTask loads, restores and
 * backs up account data, and LoadStatsTask measures the app folder and storage space; each posts
 * its dialog and list updates back to the UI thread. The rows live in mItems, and later code
 * writes fixed positions 11, 12 and 16, so row order in onCreateView must stay in step. Many
 * cleanup and sync paths end by queuing a LoadStatsTask with reload set, which swaps in a new
 * instance of this fragment.
 */
package man.appworld.it.activity;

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
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import app.core.AdManager;
import app.core.MangaJsonStore;
import app.core.ProgressListener;
import app.core.SettingItem;
import app.core.MangaItalianoSource;
import app.core.SuccessCallback;
import man.appworld.AppHelper;
import man.appworld.AppUtils;
import man.appworld.ShadowVerticalSpaceItemDecorator;
import man.appworld.VerticalSpaceItemDecorator;
import man.appworld.it.adapter.SettingAdap;
import man.appworld.it.service.MangaUpdateService;
import man.appworld.module.MangaInfo;

import org.apache.commons.io.FileUtils;

public class FragmentSetting extends Fragment {
  private static final String TAG = "FragmentSetting.SignIn";
  /**
   * Host activity, set in onCreateView from getActivity() or, when that is null, from AppHelper's
   * current activity. Every dialog and background task uses it, so nothing here works before
   * onCreateView has run.
   */
  Activity mActivity;
  /**
   * Setting rows in display order. Other code indexes this list directly: 11 is the clean-data
   * row, 12 the storage row and 16 the remove-ads row. Adding or moving a row before index 16
   * sends those writes to the wrong rows.
   */
  ArrayList<SettingItem> mItems;
  SettingAdap mSettingAdapter;
  RecyclerView listSetting;
  private View rootView;
  /**
   * Set false when a LoadStatsTask shows its spinner and true when its results are written into
   * the rows; nothing in this class reads it.
   */
  Boolean isLoaded;
  // One worker thread, shared by every instance, makes each SyncTask finish before a later
  // LoadStatsTask reads storage and list sizes.
  private static Executor settingExecutor = Executors.newSingleThreadExecutor();
  private ImageButton btnSync;
  private TextView txtFavorites, txtFollow, txtDownload, txtRecent, txtSyncDate;

  /**
   * Starts with an empty row list; rows are added in onCreateView.
   */
  public FragmentSetting() {
    this.isLoaded = Boolean.FALSE;
    this.mItems = new ArrayList<>();
  }

  public static FragmentSetting newInstance() {
    return new FragmentSetting();
  }

  /**
   * Asks for confirmation, then deletes the account data stored under the email saved in
   * MangaItalianoInfo. The delete runs on the setting executor, so it waits behind any queued sync
   * or stats task.
   */
  private void deleteAcc() {
    AlertDialog dialog = new AlertDialog.Builder(mActivity).create();
    dialog.setMessage(AppHelper.getStringRes(R.string.delete_backup_confirm));
    dialog.setButton(AlertDialog.BUTTON_POSITIVE, AppHelper.getStringRes(R.string.ok), (dialogInterface, i) -> {
      dialogInterface.dismiss();
      final SharedPreferences prefs = mActivity.getSharedPreferences("MangaItalianoInfo", Context.MODE_PRIVATE);
      final String accountEmail = prefs.getString("Email", "");
      // This request runs on the setting executor; its result is handled on the UI thread.
      settingExecutor.execute(() -> {
      boolean deleted = AppHelper.deleteAccountData("MangaItaliano", accountEmail);
      mActivity.runOnUiThread(() -> {
      // On failure the stored email and the sign-in stay as they were, and only an error dialog is
      // shown.
      if (!deleted) {
        AlertDialog dialog1 = new AlertDialog.Builder(mActivity).create();
        dialog1.setTitle("Action failed");
        dialog1.setMessage("Failed to delete account. Please check your connection and try again!");
        dialog1.setButton(AlertDialog.BUTTON_NEGATIVE, "Close", (dialogInterface1, i1) -> dialogInterface1.dismiss());
        dialog1.show();
        return;
      }
      // Local sign-out: forgets the account and drops the remove-ads entitlement. Row 16 then
      // shows the price saved by onCreateView, or $9.99 if none was saved.
      final SharedPreferences.Editor editor = prefs.edit();
      try {
        editor.remove("Email");
        editor.remove("EmailName");
        editor.apply();
        AppHelper.getInstance().getPrefsHelper().putBoolean("removeads", false);
        AdManager.adsRemoved = false;
        mItems.get(16).value = prefs.getString("removeads", "$9.99");
        // cleanData(true) only asks whether to wipe local data; the wipe itself waits for the
        // user's answer.
        cleanData(true);
        updateUI(false);
      } catch (Throwable e1) {
        e1.printStackTrace();
      } finally {
        // Runs even if the local reset threw, so the Google session is still revoked and signed
        // out after a successful delete.
        try {
          revokeAccess();
          AppHelper.getInstance().getGoogleSignInClient().signOut();
        } catch (Throwable e2) {
          e2.printStackTrace();
        }
      }
      });
      });
    });
    dialog.setButton(AlertDialog.BUTTON_NEGATIVE, AppHelper.getStringRes(R.string.no), (dialogInterface, i) -> dialogInterface.dismiss());
    dialog.show();
  }

  /**
   * Completes the sign-in started by signIn; the result intent arrives through onActivityResult
   * with request code 1.
   */
  private void handleSignInResult(Intent intent) {
    GoogleSignIn.getSignedInAccountFromIntent(intent).addOnSuccessListener(googleSignInAccount -> {
      TextView tvName = rootView.findViewById(R.id.txtEmail);
      tvName.setText(googleSignInAccount.getDisplayName());
      // Email and display name are stored in MangaItalianoInfo, the same file that onStart,
      // LoadStatsTask and SyncTask read to decide whether a user is signed in.
      final SharedPreferences prefs = mActivity.getSharedPreferences("MangaItalianoInfo", Context.MODE_PRIVATE);
      final SharedPreferences.Editor editor = prefs.edit();
      editor.putString("Email", googleSignInAccount.getEmail());
      editor.putString("EmailName", googleSignInAccount.getDisplayName());
      editor.apply();
      // Updates row 16 on the UI thread when the async check succeeds and refreshes the list.
      AppHelper.getInstance().checkVipStatusAsync(googleSignInAccount.getEmail(), new SuccessCallback() {
        @Override
        public void onSuccess() {
          mActivity.runOnUiThread(() -> {
            mItems.get(16).value = "\u2714";
            mSettingAdapter.notifyDataSetChanged();
          });
        }
      });
      // Right after sign-in the user chooses between restoring the account backup and keeping
      // local data; see msgDataInfo.
      msgDataInfo();
      updateUI(true);
      AppHelper.getInstance().getDriveService(googleSignInAccount);
    }).addOnFailureListener(e1 -> {
      updateUI(false);
      Toast.makeText(mActivity, "Failed to sign in. Please try again!", Toast.LENGTH_LONG).show();
    });
  }

  /**
   * Both choices queue a SyncTask with logout false. Restore passes refresh false, which clears
   * local data and replaces it with the account copy. Keep-local passes refresh true, the same
   * mode the sync button uses.
   */
  private void msgDataInfo() {
    AlertDialog dialog = new AlertDialog.Builder(mActivity).create();
    dialog.setMessage(AppHelper.getStringRes(R.string.sync_has_backup));
    dialog.setButton(AlertDialog.BUTTON_POSITIVE, AppHelper.getStringRes(R.string.sync_restore), (dialogInterface, i) -> {
      dialogInterface.dismiss();
      AppHelper.getInstance().setKeepMenu(mActivity, false);
      settingExecutor.execute(new SyncTask(mActivity, false, false));
    });
    dialog.setButton(AlertDialog.BUTTON_NEGATIVE, AppHelper.getStringRes(R.string.sync_keep_local), (dialogInterface, i) -> {
      dialogInterface.dismiss();
      AppHelper.getInstance().setKeepMenu(mActivity, false);
      settingExecutor.execute(new SyncTask(mActivity, false, true));
    });
    dialog.show();
  }

  /**
   * The completion listener hides the account controls whether the revoke succeeded or failed.
   */
  private void revokeAccess() {
    try {
      AppHelper.getInstance().getGoogleSignInClient().revokeAccess().addOnCompleteListener(task -> updateUI(false));
    } catch (Throwable e1) {
      e1.printStackTrace();
    }
  }

  /**
   * A SyncTask with logout set first restores and backs up the account data once more, and only
   * signs out in applyResult after that backup succeeds.
   */
  private void signOut() {
    AlertDialog dialog = new AlertDialog.Builder(mActivity).create();
    dialog.setMessage(AppHelper.getStringRes(R.string.sign_out_confirm));
    dialog.setButton(AlertDialog.BUTTON_POSITIVE, AppHelper.getStringRes(R.string.ok), (dialogInterface, i) -> {
      dialogInterface.dismiss();
      settingExecutor.execute(new SyncTask(mActivity, true, false));
    });
    dialog.setButton(AlertDialog.BUTTON_NEGATIVE, AppHelper.getStringRes(R.string.no), (dialogInterface, i) -> dialogInterface.dismiss());
    dialog.show();
  }

  /**
   * Logged out shows only the sign-in button; logged in hides it and shows the account management
   * and sign-out sections instead.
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
   * Wipes local data. With quick set, a single confirmation clears the storage root and current
   * download folders and all preferences from getPrefs; otherwise the user picks one of three
   * cleanup choices. Each path ends with a LoadStatsTask with reload set, which rebuilds this
   * screen.
   */
  public void cleanData(boolean quick) {
    if (quick) {
      AlertDialog dialog = new AlertDialog.Builder(mActivity).create();
      dialog.setMessage(AppHelper.getStringRes(R.string.sync_confirm));
      dialog.setButton(AlertDialog.BUTTON_POSITIVE, AppHelper.getStringRes(R.string.ok), (dialogInterface, i) -> {
        final ProgressDialog progressDialog = ProgressDialog.show(mActivity, null, AppHelper.getStringRes(R.string.please_wait), false, false);
        // File deletion runs on its own thread, not on the setting executor. The prefs clear and
        // the stats reload are posted back to the UI thread once the deletion finishes or fails.
        new Thread(() -> {
          File manga;
          try {
            manga = new File(AppHelper.storageRootPath);
            if (manga.exists()) FileUtils.cleanDirectory(manga);
            manga = new File(AppHelper.currentDownloadPath);
            if (manga.exists()) FileUtils.cleanDirectory(manga);
          } catch (Throwable e) {
            e.printStackTrace();
          } finally {
            mActivity.runOnUiThread(() -> {
              AppHelper.getInstance().getPrefs(mActivity).clear();
              progressDialog.dismiss();
              // Queued only after the deletion thread is done, so the folder size measured next
              // reflects the cleanup.
              settingExecutor.execute(new LoadStatsTask(mActivity, true));
            });
          }
        }).start();
      });
      dialog.setButton(AlertDialog.BUTTON_NEGATIVE, AppHelper.getStringRes(R.string.no), (dialogInterface, i) -> dialogInterface.dismiss());
      dialog.show();
    } else {
      // Item indexes map to the switch below: 0 is the cache choice, 1 the downloads choice and 2
      // the third choice.
      final CharSequence[] items = {AppHelper.getStringRes(R.string.clean_data_cache), AppHelper.getStringRes(R.string.clean_data_downloads), AppHelper.getStringRes(R.string.clean_data_all)};
      AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
      builder.setTitle(AppHelper.getStringRes(R.string.clean_data_title));
      builder.setItems(items, (dialogInterface, item) -> {
        final ProgressDialog progressDialog = ProgressDialog.show(mActivity, null, AppHelper.getStringRes(R.string.please_wait), false, false);
        switch (item) {
          // Clears the same two folders and all preferences as the quick path, and also sets the
          // keep-menu flag.
          case 0:
            new Thread(() -> {
              try {
                File manga = new File(AppHelper.storageRootPath);
                if (manga.exists()) FileUtils.cleanDirectory(manga);
                manga = new File(AppHelper.currentDownloadPath);
                if (manga.exists()) FileUtils.cleanDirectory(manga);
              } catch (Throwable e1) {
                e1.printStackTrace();
              } finally {
                mActivity.runOnUiThread(() -> {
                  AppHelper.getInstance().getPrefs(mActivity).clear();
                  AppHelper.getInstance().setKeepMenu(getContext(), true);
                  progressDialog.dismiss();
                  settingExecutor.execute(new LoadStatsTask(mActivity, true));
                });
              }
            }).start();
            break;
          // Download cleanup: each id in the DOWNLOAD list has its task cancelled and its stored
          // manga reset before the folders are wiped.
          case 1:
            new Thread(() -> {
              try {
                // cancel all tasks download and change status to None download
                ArrayList<String> downloadList = AppHelper.getInstance().getPrefs(mActivity).getStringList("DOWNLOAD");
                for (String hashtagMangaId : downloadList) {
                  AppHelper.getInstance().cancelTask(hashtagMangaId);
                  MangaInfo mangaInfo = MangaJsonStore.loadManga(hashtagMangaId);
                  // An id with no stored manga is skipped after its task has been cancelled.
                  if (mangaInfo != null) {
                    mangaInfo.isDownloading = false;
                    // Each chapter's download status and count go to 0 and its image list is
                    // emptied. Storage becomes empty, so the manga no longer points at the folders
                    // wiped below.
                    for (MangaInfo.ChapterInfo info : mangaInfo.chapterList) {
                      info.downloadStatus = 0;
                      info.downloadNumber = 0;
                      info.imageList.clear();
                    }
                    mangaInfo.storage = "";
                    MangaJsonStore.saveManga(mangaInfo);
                  }
                }
                File manga = new File(AppHelper.storageRootPath);
                if (manga.exists()) FileUtils.cleanDirectory(manga);
                manga = new File(AppHelper.currentDownloadPath);
                if (manga.exists()) FileUtils.cleanDirectory(manga);
              } catch (Throwable e2) {
                e2.printStackTrace();
              } finally {
                mActivity.runOnUiThread(() -> {
                  // The DOWNLOAD list is emptied in the finally block, so it is reset even if a
                  // manga failed to load or save midway.
                  AppHelper.getInstance().getPrefs(mActivity).putStringList("DOWNLOAD", new ArrayList<>());
                  AppHelper.getInstance().setKeepMenu(getContext(), true);
                  progressDialog.dismiss();
                  settingExecutor.execute(new LoadStatsTask(mActivity, true));
                });
              }
            }).start();
            break;
          // Only empties the FAVORITES list and deletes no files; the thread just hands the work
          // back to the UI thread.
          case 2:
            new Thread(() -> mActivity.runOnUiThread(() -> {
              AppHelper.getInstance().getPrefs(mActivity).putStringList("FAVORITES", new ArrayList<>());
              AppHelper.getInstance().setKeepMenu(getContext(), true);
              progressDialog.dismiss();
              settingExecutor.execute(new LoadStatsTask(mActivity, true));
            })).start();
            break;
          // Reached only for an index outside the three choices; it closes the progress dialog
          // opened above.
          default:
            progressDialog.dismiss();
            dialogInterface.dismiss();
            break;
        }
      });
      builder.setNegativeButton(AppHelper.getStringRes(R.string.cancel), (dialogInterface, i) -> dialogInterface.dismiss());
      builder.show();
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Request code 1 is the code signIn passes; results with any other code are ignored.
    if (requestCode == 1) {
      try {
        handleSignInResult(data);
      } catch (Throwable e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * The host must be Main, because the cast fails for any other activity; section 6 tells it which
   * screen is showing.
   */
  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    ((Main) activity).onSectionAttached(6);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle state) {
    rootView = inflater.inflate(R.layout.fragment_setting, viewGroup, false);
    // Falls back to AppHelper's current activity when the fragment is not yet attached.
    mActivity = getActivity() != null ? getActivity() : AppHelper.getInstance().getCurrentActivity();

    // sign In
    rootView.findViewById(R.id.btnSignIn).setOnClickListener(view -> signIn());
    // sign Out
    rootView.findViewById(R.id.btnSignOut).setOnClickListener(view -> signOut());
    // delete account information
    rootView.findViewById(R.id.btnDeleteAcc).setOnClickListener(view -> deleteAcc());
    // items count
    txtFavorites = rootView.findViewById(R.id.txtFavorites);
    txtFollow = rootView.findViewById(R.id.txtFollow);
    txtDownload = rootView.findViewById(R.id.txtDownload);
    txtRecent = rootView.findViewById(R.id.txtRecent);
    txtSyncDate = rootView.findViewById(R.id.txtSyncDate);
    // button sync
    btnSync = rootView.findViewById(R.id.btnSync);
    // The sync button runs a refresh-mode SyncTask. Account data is restored through restoreBackup
    // without clearing local data first, then backed up again.
    btnSync.setOnClickListener(view -> {
      YoYo.with(Techniques.Wave).duration(500).playOn(view);
      settingExecutor.execute(new SyncTask(mActivity, false, true));
    });
    // purchase store version information
    final SharedPreferences prefs = mActivity.getSharedPreferences("MangaItalianoInfo", Context.MODE_PRIVATE);
    // Price label for the remove-ads row: the last price stored in MangaItalianoInfo, or $9.99 if
    // none was ever stored.
    String sItemVip = prefs.getString("removeads", "$9.99");
    // Storage volumes are looked up only if AppHelper has none cached yet.
    if (AppHelper.storageVolumes == null) AppHelper.storageVolumes = AppUtils.getStorageVolumes(mActivity);
    // When billing details are loaded and ads are not removed, the price of the removeads product
    // replaces the label and is saved to prefs. A later launch without billing data then still
    // shows that price in row 16.
    if (!AdManager.adsRemoved) {
      if (AppHelper.getInstance().skuDetailsList != null) {
        for (SkuDetails itemDetails : AppHelper.getInstance().skuDetailsList) {
          final String sku = itemDetails.getSku();
          final String price = itemDetails.getPrice();
          if (sku.equals("removeads")) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("removeads", price);
            editor.apply();
            sItemVip = price;
          }
        }
      }
    }

    listSetting = rootView.findViewById(R.id.listSetting);
    // The current source from RootInfo, upper-cased with two trailing spaces; for example, a
    // stored abc becomes "ABC  ". A missing entry leaves just the two spaces.
    final String sRootInfo = mActivity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).getString("MANGA-SOURCE", "").toUpperCase() + "  ";
    mItems.add(new SettingItem(R.drawable.ic_smile_header, "Anime World \u2013 Best Anime App", ""));
    mItems.add(new SettingItem(R.drawable.ic_action_logout, AppHelper.getStringRes(R.string.settings_manga_source), sRootInfo));
    // Rows with icon 0 and empty text separate the groups, here and at indexes 10 and 15 and after
    // the more-apps row.
    mItems.add(new SettingItem(0, "", ""));
    mItems.add(new SettingItem(R.drawable.ic_orientation, AppHelper.getStringRes(R.string.settings_orientation), ""));
    mItems.add(new SettingItem(R.drawable.ic_action_screen, AppHelper.getStringRes(R.string.settings_default_screen), ""));
    mItems.add(new SettingItem(R.drawable.ic_action_theme, AppHelper.getStringRes(R.string.settings_theme), ""));
    mItems.add(new SettingItem(R.drawable.ic_adult, AppHelper.getStringRes(R.string.settings_adult), ""));
    mItems.add(new SettingItem(R.drawable.ic_notif, AppHelper.getStringRes(R.string.settings_notifications), ""));
    mItems.add(new SettingItem(android.R.drawable.ic_menu_zoom, AppHelper.getStringRes(R.string.settings_zoom), ""));
    mItems.add(new SettingItem(R.drawable.ic_page_number, AppHelper.getStringRes(R.string.settings_page_number), ""));
    mItems.add(new SettingItem(0, "", ""));
    // Index 11; its ...KB placeholder is replaced by the measured app folder size in
    // LoadStatsTask.showStats.
    mItems.add(new SettingItem(R.drawable.ic_clean_cache, AppHelper.getStringRes(R.string.settings_clean_data), "...KB"));
    // Index 12; its info text receives the storage space text from LoadStatsTask.
    mItems.add(new SettingItem(R.drawable.ic_storage_write, AppHelper.getStringRes(R.string.settings_storage), ""));
    mItems.add(new SettingItem(R.drawable.ic_auto_delete, AppHelper.getStringRes(R.string.settings_auto_delete), ""));
    // Shows the number of entries in the BLOCK list, counted once when the view is built.
    mItems.add(new SettingItem(R.drawable.ic_blocked, AppHelper.getStringRes(R.string.settings_block_list), "" + AppHelper.getInstance().getPrefs(mActivity).getStringList("BLOCK").size()));
    mItems.add(new SettingItem(0, "", ""));
    // Index 16, the row that deleteAcc, onResume, handleSignInResult and applyResult rewrite: a
    // check mark when ads are removed, otherwise the price label.
    if (AdManager.adsRemoved)
      mItems.add(new SettingItem(R.drawable.ic_remove_ads, AppHelper.getStringRes(R.string.settings_remove_ads), "\u2714"));
    else
      mItems.add(new SettingItem(R.drawable.ic_remove_ads, AppHelper.getStringRes(R.string.settings_remove_ads), sItemVip));
    // The donate row exists only for a signed-in user, so every later row sits one index lower
    // when signed out; no code here addresses those later rows by index.
    if (!AppHelper.isBlank(prefs.getString("Email", "")))
      mItems.add(new SettingItem(R.drawable.ic_action_donate, AppHelper.getStringRes(R.string.settings_donate), ""));
    mItems.add(new SettingItem(R.drawable.ic_rate_review, AppHelper.getStringRes(R.string.settings_rate), ""));
    mItems.add(new SettingItem(R.drawable.ic_share, AppHelper.getStringRes(R.string.settings_share), ""));
    mItems.add(new SettingItem(R.drawable.ic_menu_love, AppHelper.getStringRes(R.string.settings_more_apps), ""));
    mItems.add(new SettingItem(0, "", ""));
    mItems.add(new SettingItem(R.drawable.ic_action_facebook, "Facebook", ""));
    mItems.add(new SettingItem(R.drawable.ic_action_contact, AppHelper.getStringRes(R.string.settings_send_feedback), ""));
    mItems.add(new SettingItem(R.drawable.ic_privacy_policy, AppHelper.getStringRes(R.string.settings_privacy), ""));
    mItems.add(new SettingItem(R.drawable.ic_about, AppHelper.getStringRes(R.string.settings_version), "4.14.2"));

    // The adapter gets the same mItems list, so row values changed later appear after
    // notifyDataSetChanged.
    mSettingAdapter = new SettingAdap(this, mActivity, R.layout.setting_item, mItems);
    listSetting.setAdapter(mSettingAdapter);
    listSetting.setLayoutManager(new LinearLayoutManager(getContext()));
    listSetting.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 1));
    listSetting.addItemDecoration(new VerticalSpaceItemDecorator(2));
    // The first stats load runs with reload false, so it refreshes the list in place instead of
    // replacing the fragment.
    settingExecutor.execute(new LoadStatsTask(mActivity, false));
    return rootView;
  }

  @Override
  public void onResume() {
    super.onResume();
    // Covers ads removed while the screen was paused: the row switches to a check mark, and the
    // list is redrawn only when the value actually changed.
    if (AdManager.adsRemoved) {
      // update button to purchased
      if (!mItems.get(16).value.equalsIgnoreCase("\u2714")) {
        mItems.get(16).value = "\u2714";
        mSettingAdapter.notifyDataSetChanged();
      }
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    final SharedPreferences prefs = mActivity.getSharedPreferences("MangaItalianoInfo", Context.MODE_PRIVATE);
    // Signed-in state depends only on a non-empty stored email. The header shows the email here,
    // but the display name right after a fresh sign-in.
    if (prefs.getString("Email", "").isEmpty()) updateUI(false);
    else {
      TextView txtName = rootView.findViewById(R.id.txtEmail);
      txtName.setText(prefs.getString("Email", ""));
      updateUI(true);
    }
  }

  /**
   * A null intent is ignored rather than passed to startActivityForResult.
   */
  public static void startActivityForResultSafely(Fragment fragment, Intent intent, int requestCode) {
    Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/Fragment;->startActivityForResult(Landroid/content/Intent;I)V");
    if (intent == null) {
      return;
    }
    fragment.startActivityForResult(intent, requestCode);
  }

  /**
   * Request code 1 routes the result back through onActivityResult to handleSignInResult.
   */
  private void signIn() {
    startActivityForResultSafely(this, AppHelper.getInstance().getGoogleSignInClient().getSignInIntent(), 1);
  }

  /**
   * Re-measures storage and refreshes the list counts without rebuilding the fragment.
   */
  public void refreshData() {
    settingExecutor.execute(new LoadStatsTask(mActivity, false));
  }

  /**
   * Only starts the billing connection through AppHelper; row 16 becomes a check mark on a later
   * onResume once AdManager.adsRemoved is set.
   */
  public void removeAds() {
    AppHelper.getInstance().connectBilling(mActivity);
  }

  /**
   * Runs on the setting executor and shows restore progress in a horizontal dialog. Logout syncs
   * and then signs out; refresh restores through restoreBackup and backs up again; with neither
   * flag, local data is replaced by the account backup. Every dialog call is posted with
   * runOnUiThread and runs in posting order, so showProgress creates progressDialog before any
   * later update touches it.
   */
  private class SyncTask implements Runnable, ProgressListener {
    private Activity activity;
    private boolean logout, refresh;
    private ProgressDialog progressDialog;

    public SyncTask(Activity activity, boolean logout, boolean refresh) {
      this.activity = activity;
      this.logout = logout;
      this.refresh = refresh;
    }

    @Override
    public void run() {
      // Also stops the update service, which restartUpdateService starts again on failure or on a
      // non-logout success.
      activity.runOnUiThread(this::showProgress);

      // delete extra data
      try {
        // loop through all data (data leak)
        final ArrayList<String> downloadIDs = AppHelper.getInstance().getPrefs(activity).getStringList("DOWNLOAD");
        // For each DOWNLOAD id, every stored MANGA- entry whose id is not in the list has all of
        // its chapter image lists emptied and is saved. For example, with DOWNLOAD = [a], MANGA-b
        // is trimmed and MANGA-a is kept. An empty DOWNLOAD list runs no pass, and an exception
        // here skips only this cleanup, not the sync.
        for (String download : downloadIDs) {
          HashMap<String, ?> keys = (HashMap<String, ?>) AppHelper.getInstance().getPrefs(activity).getAll();
          for (Map.Entry<String, ?> entry : keys.entrySet()) {
            String key = entry.getKey();
            if (key.startsWith("MANGA-") && !downloadIDs.contains(key.replaceFirst("MANGA-", ""))) {
              MangaInfo mangaInfo = MangaJsonStore.parseManga((String) entry.getValue());
              for (int i = 0; i < mangaInfo.chapterList.size(); i++) {
                mangaInfo.chapterList.get(i).imageList.clear();
                MangaJsonStore.saveManga(mangaInfo);
              }
            }
          }
        }
      } catch (Throwable e1) {
        e1.printStackTrace();
      }

      try {
        // get email account
        final SharedPreferences prefs = activity.getSharedPreferences("MangaItalianoInfo", Context.MODE_PRIVATE);
        String accountEmail = prefs.getString("Email", "");

        // read and parse account data
        if (logout) {
          // Logout mode loads and restores the account data, backs it up again, and reaches
          // applyResult, which signs out, only after a successful backup.
          final HashMap<String, ?> mangaList = AppHelper.loadAccountData("MangaItaliano", accountEmail);
          MangaItalianoSource.getInstance().restoreBackup(mangaList, this);
          activity.runOnUiThread(() -> progressDialog.setProgress(80));
          // A failed backup shows the sync error and leaves the user signed in.
          if (!AppHelper.backupAccountData("MangaItaliano", accountEmail))
            activity.runOnUiThread(this::showAccountError);
          else {
            activity.runOnUiThread(this::finishProgress);
            activity.runOnUiThread(this::finishSuccess);
          }
        } else {
          // Without refresh, the account data is read first, and the local cache and preferences
          // are cleared only once that read has found data.
          HashMap<String, ?> accountMap = refresh ? null : AppHelper.loadAccountData("MangaItaliano", accountEmail);
          if (!refresh && accountMap == null) {
            activity.runOnUiThread(this::showNoDataError);
            return;
          }
          if (!refresh) {
            // clean up all old cache
            File manga = new File(AppHelper.storageRootPath);
            if (manga.exists()) FileUtils.cleanDirectory(manga);
            manga = new File(AppHelper.currentDownloadPath);
            if (manga.exists()) FileUtils.cleanDirectory(manga);
            // clear preferences, keeping the sync date the account read stored
            String syncDate = AppHelper.getInstance().getSyncDate(activity);
            AppHelper.getInstance().getPrefs(activity).clear();
            AppHelper.getInstance().setSyncDate(activity, syncDate);
          }
          // Progress marks are 10 after setup, 40 before a restore-mode restore, 80 after a
          // refresh or logout restore, and 100 on success. restoreBackup reports the values in
          // between through onProgressUpdate.
          activity.runOnUiThread(() -> progressDialog.setProgress(10));
          // get account data
          if (refresh) {
            final HashMap<String, ?> syncList = AppHelper.loadAccountData("MangaItaliano", accountEmail);
            MangaItalianoSource.getInstance().restoreBackup(syncList, this);
            activity.runOnUiThread(() -> progressDialog.setProgress(80));
            // In refresh mode a failed backup ends with the sync error and queues no stats reload.
            if (!AppHelper.backupAccountData("MangaItaliano", accountEmail)) {
              activity.runOnUiThread(this::showDataError);
              return;
            }
          } else {
            HashMap<String, ?> syncList = accountMap;
            if (syncList != null) {
              activity.runOnUiThread(() -> progressDialog.setProgress(40));
              MangaItalianoSource.getInstance().restoreBackup(syncList, this);
            } else {
              activity.runOnUiThread(this::showNoDataError);
              return;
            }
          }
          activity.runOnUiThread(this::finishProgress);
          activity.runOnUiThread(this::finishSuccess);
        }
      } catch (Throwable e1) {
        // Any exception, including a failed folder wipe in restore mode, leads to the sync error
        // dialog and a restart of the update service.
        e1.printStackTrace();
        activity.runOnUiThread(this::handleFailure);
      }
    }

    private void finishProgress() {
      progressDialog.setProgress(100);
    }

    private void handleFailure() {
      showSyncError();
    }

    /**
     * Shared end for every failure path: it closes the progress dialog, restarts the update
     * service stopped in showProgress and shows an error with a Close button.
     */
    private void showSyncError() {
      progressDialog.dismiss();
      restartUpdateService();
      AlertDialog dialog = new AlertDialog.Builder(activity).create();
      dialog.setTitle("Sync Failed");
      dialog.setMessage("Can't synchronize data. Please check your connection and try again!");
      dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Close", (dialogInterface, i) -> dialogInterface.dismiss());
      dialog.show();
    }

    private void updateProgress(int progress) {
      progressDialog.setProgress(progress);
    }

    private void finishSuccess() {
      applyResult();
    }

    private void showAccountError() {
      showSyncError();
    }

    private void showDataError() {
      showSyncError();
    }

    private void showNoDataError() {
      showSyncError();
    }

    /**
     * Success end. Logout clears the stored account, resets the remove-ads state and row 16,
     * offers the quick data wipe and revokes Google access. The other modes restart the update
     * service and queue a LoadStatsTask that rebuilds the fragment.
     */
    private void applyResult() {
      progressDialog.dismiss();
      // update menus
      final SharedPreferences prefs = activity.getSharedPreferences("MangaItalianoInfo", Context.MODE_PRIVATE);
      final SharedPreferences.Editor editor = prefs.edit();
      if (logout) {
        try {
          editor.remove("Email");
          editor.remove("EmailName");
          editor.apply();
          AppHelper.getInstance().getPrefsHelper().putBoolean("removeads", false);
          AdManager.adsRemoved = false;
          mItems.get(16).value = prefs.getString("removeads", "$9.99");
          cleanData(true);
          updateUI(false);
        } catch (Throwable e1) {
          e1.printStackTrace();
        } finally {
          try {
            progressDialog.dismiss();
            revokeAccess();
            AppHelper.getInstance().getGoogleSignInClient().signOut();
          } catch (Throwable e2) {
            e2.printStackTrace();
          }
        }
      } else {
        restartUpdateService();
        settingExecutor.execute(new LoadStatsTask(activity, true));
      }
      // The keep-menu flag is cleared in both branches, as msgDataInfo also does before it queues
      // a sync.
      AppHelper.getInstance().setKeepMenu(activity, false);
    }

    /**
     * The update service was stopped in showProgress and is restarted here with the current
     * favorites and follow lists, but only if nothing else started it meanwhile.
     */
    private void restartUpdateService() {
      if (!AppHelper.getInstance().isServiceRunning(MangaUpdateService.class)) {
        try {
          Intent intentUpdate = new Intent(activity, MangaUpdateService.class);
          intentUpdate.putStringArrayListExtra("FAVORITES", AppHelper.getInstance().getPrefs(activity).getStringList("FAVORITES"));
          intentUpdate.putStringArrayListExtra("FOLLOW", AppHelper.getInstance().getPrefs(activity).getStringList("FOLLOW"));
          activity.startService(intentUpdate);
        } catch (Throwable e1) {
          e1.printStackTrace();
        }
      }
    }

    /**
     * Runs on the UI thread as the task's first step; the dialog it creates is the one every later
     * progress update and dismiss uses.
     */
    private void showProgress() {
      if (AppHelper.getInstance().isServiceRunning(MangaUpdateService.class)) {
        AppHelper.getInstance().getCurrentActivity().stopService(new Intent(activity, MangaUpdateService.class));
      }
      progressDialog = new ProgressDialog(activity);
      progressDialog.setIndeterminate(false);
      progressDialog.setMax(100);
      progressDialog.setCancelable(false);
      progressDialog.setMessage(AppHelper.getStringRes(R.string.please_wait));
      progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
      progressDialog.show();
    }

    /**
     * Receives the percentages from restoreBackup and posts each one to the UI thread, so it can
     * be called from any thread.
     */
    @Override
    public void onProgressUpdate(int percent) {
      activity.runOnUiThread(() -> updateProgress(percent));
    }
  }

  /**
   * Measures the app folder and storage space on the setting executor while a spinner is shown.
   * With reload false it refreshes the list in place. With reload true it replaces this fragment
   * in R.id.container with a new instance, whose own onCreateView queues another load with reload
   * false.
   */
  private class LoadStatsTask implements Runnable {
    private Activity activity;
    private boolean reload;
    private ProgressDialog progressDialog;

    public LoadStatsTask(Activity activity, boolean reload) {
      this.activity = activity;
      this.reload = reload;
    }

    @Override
    public void run() {
      activity.runOnUiThread(this::showLoading);
      // Slot 0 holds the app folder size and slot 1 the storage text; if measuring throws, the
      // slots not yet filled stay null and are written to the rows as null.
      String[] sValues = new String[2];
      try {
        // The app folder is the app name under the path from getStorageInfoPart; a missing folder
        // counts as 0 bytes.
        final String sFolder = AppHelper.getStorageInfoPart(activity, false);
        final String sDir = AppHelper.getInstance().buildPath(sFolder, AppHelper.getStringRes(R.string.app_name));
        File folder = new File(sDir);
        long capacity = 0L;
        if (folder.exists()) capacity = FileUtils.sizeOfDirectory(folder);
        // The commons-io helper rounds down to whole units; for example, 1,536,000 bytes is about
        // 1.46 MB and shows as 1 MB.
        sValues[0] = FileUtils.byteCountToDisplaySize(capacity);
        final String sUsed = AppHelper.getInstance().getStorageSpaceText(sFolder);
        // A null storage text is shown as Not Available!.
        sValues[1] = sUsed == null ? "Not Available!" : sUsed;
      } catch (Throwable e1) {
        e1.printStackTrace();
      }
      activity.runOnUiThread(() -> showStats(sValues));
    }

    /**
     * Writes the folder size into row 11 and the storage text into row 12, then closes the
     * spinner. showLoading was posted first, so that dialog already exists here.
     */
    private void showStats(String[] params) {
      try {
        isLoaded = Boolean.TRUE;
        mItems.get(11).value = params[0];
        mItems.get(12).info = params[1];
        progressDialog.dismiss();
        if (reload) {
          // Needs an attached fragment: after detach getActivity() is null, and the exception is
          // caught and printed, so the current fragment stays in place.
          FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
          FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
          fragmentTransaction.replace(R.id.container, FragmentSetting.newInstance());
          fragmentTransaction.commit();
        } else {
          mSettingAdapter.notifyDataSetChanged();
        }
      } catch (Throwable e1) {
        e1.printStackTrace();
      }
    }

    /**
     * List counts and the bracketed sync date are refreshed only for a signed-in user; the spinner
     * is shown either way.
     */
    private void showLoading() {
      isLoaded = Boolean.FALSE;
      // refresh count
      final SharedPreferences prefs = activity.getSharedPreferences("MangaItalianoInfo", Context.MODE_PRIVATE);
      if (prefs.getString("Email", "").isEmpty()) {
        // do nothing
      } else {
        try {
          txtFavorites.setText(String.valueOf(AppHelper.getInstance().getPrefs(activity).getStringList("FAVORITES").size()));
          txtFollow.setText(String.valueOf(AppHelper.getInstance().getPrefs(activity).getStringList("FOLLOW").size()));
          txtDownload.setText(String.valueOf(AppHelper.getInstance().getPrefs(activity).getStringList("DOWNLOAD").size()));
          txtRecent.setText(String.valueOf(AppHelper.getInstance().getPrefs(activity).getStringList("RECENT").size()));
          txtSyncDate.setText("[" + AppHelper.getInstance().getSyncDate(activity) + "]");
          txtSyncDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f);
        } catch (Throwable e1) {
          e1.printStackTrace();
        }
      }
      progressDialog = new ProgressDialog(activity);
      progressDialog.setIndeterminate(false);
      progressDialog.setMessage(AppHelper.getStringRes(R.string.loading_progress));
      progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
      progressDialog.show();
    }
  }
}
