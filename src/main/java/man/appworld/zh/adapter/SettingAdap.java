/*
 * Binds each row of a settings list to a SettingHolder view and attaches the behaviour for that
 * row, telling rows apart by the icon resource of their SettingItem. Each bind first resets every
 * control in the recycled holder. A per-icon block then shows the switch, spinner, segmented radio
 * group or info button the row needs and wires its listeners. Those listeners read and write
 * preferences through AppHelper, start intents through safeStartActivity, or call back into the
 * fragment through cleanData, removeAds and refreshData. The storage row is the most involved:
 * picking a new volume saves it, can move the old data tree on worker threads behind a progress
 * dialog, and uses the shared iItemSelected field to ignore repeat selections. Some listeners also
 * write into menuItems at fixed indices 11, 12 and 14.
 */
package man.appworld.zh.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import man.appworld.R;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.safedk.android.utils.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import man.appworld.Root;
import man.appworld.AppHelper;
import man.appworld.module.SettingHolder;
import man.appworld.AppUtils;
import man.appworld.zh.activity.FragmentSetting;
import man.appworld.zh.service.NotificationEventReceiver;

import app.core.AdManager;
import app.core.MangaChineseSource;
import app.core.SettingItem;

import org.apache.commons.io.FileUtils;

/**
 * Keeps the fragment and activity it was created with. The activity is the Context for every
 * dialog, toast, intent and preference access, and the fragment receives the actions that reload
 * or clear data.
 */
public class SettingAdap extends RecyclerView.Adapter<SettingHolder>{
    /**
     * The row layout inflated for every holder in onCreateViewHolder. All rows share this one
     * layout, so each row's look comes only from the visibility changes made in onBindViewHolder.
     */
    private int layoutResourceId;
    private FragmentSetting mFragment;
    private Activity mActivity;
    private List<SettingItem> menuItems;
    /**
     * Index of the storage spinner entry last treated as current. It is shared by the whole
     * adapter, not kept per holder. The storage listener returns early when a selection equals it,
     * so the callback a spinner reports for the entry it already shows does nothing.
     */
    private int iItemSelected = 0;

    /**
     * Stores the arguments as they are given; data becomes the backing list that getItemCount,
     * isEnabled and the listeners below read and change.
     */
    public SettingAdap(FragmentSetting fragment, Activity context,
            int layoutResourceId, List<SettingItem> data) {
        this.mActivity = context;
        this.mFragment = fragment;
        this.layoutResourceId = layoutResourceId;
        this.menuItems = data;
    }

    @Override
    public void onBindViewHolder(@NonNull SettingHolder holder, final int position) {
        // A position past the end, or a null item, returns before any reset, so a recycled holder
        // keeps whatever it showed for its previous row.
        if (position >= menuItems.size()) return;
        SettingItem settingItem = menuItems.get(position);
        if (settingItem == null) return;
        // Any exception thrown while binding is printed and swallowed, which can leave the row
        // partly set up. The TV focus listener after this block is still attached.
        try {
            // an item without icon is shown as a divider
            holder.itemView.setOnClickListener(null);
            // Holders are recycled, so every bind resets all controls before the per-icon blocks
            // turn on what their row needs. A divider hides everything with GONE so it takes no
            // space. Normal rows use INVISIBLE for unused widgets, so those widgets keep their
            // place in the RelativeLayout.
            if (settingItem.iconRes == 0) {
                holder.itemView.setBackgroundResource(R.drawable.into_border_banner);
                holder.itemIcon.setVisibility(View.GONE);
                holder.itemTitle.setVisibility(View.GONE);
                holder.itemValue.setVisibility(View.GONE);
                holder.storageInfo.setVisibility(View.GONE);
                holder.btnInfo.setVisibility(View.GONE);
                holder.segmentControl.setVisibility(View.GONE);
                holder.switchButton.setVisibility(View.GONE);
                holder.imageButton.setVisibility(View.GONE);
                holder.spinner.setVisibility(View.GONE);
            } else {
                holder.itemView.setBackgroundColor(Color.WHITE);
                holder.itemIcon.setVisibility(View.VISIBLE);
                holder.itemTitle.setVisibility(View.VISIBLE);
                holder.itemValue.setVisibility(View.VISIBLE);
                holder.itemIcon.setImageResource(settingItem.iconRes);
                holder.itemTitle.setText(settingItem.title);
                holder.itemValue.setText(settingItem.value);
                holder.btnInfo.setVisibility(View.INVISIBLE);
                holder.storageInfo.setVisibility(View.GONE);
                holder.segmentControl.setVisibility(View.INVISIBLE);
                holder.switchButton.setVisibility(View.INVISIBLE);
                // Clearing the switch listener here matters because the later setChecked calls
                // would otherwise fire the listener left over from this holder's previous row and
                // write that row's preference.
                holder.switchButton.setOnCheckedChangeListener(null);
                holder.imageButton.setVisibility(View.INVISIBLE);
                holder.spinner.setVisibility(View.INVISIBLE);
            }

            // the items are told apart by their icon resource
            if (settingItem.iconRes == R.drawable.ic_smile_header) {
                // Promotion row with a tinted background. A tap opens a fixed package through its
                // launch intent if it is installed; otherwise it opens a view intent built from
                // AppHelper.APPLINK_URL plus that package name. Any throwable, including a missing
                // handler, is only printed.
                holder.itemView.setBackgroundColor(Color.parseColor("#FFFFCC"));
                holder.itemView.setOnClickListener((View v) -> {
                    YoYo.with(Techniques.Shake).duration(500L).playOn(v);
                    try{
                        Intent intent = mActivity.getPackageManager()
                                .getLaunchIntentForPackage("com.animeworldapp.three");
                        if (intent == null) {
                            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppHelper.APPLINK_URL + "com.animeworldapp.three"));
                            safeStartActivity(mActivity, intent);
                        } else safeStartActivity(mActivity, intent);
                    } catch (Throwable e){
                        e.printStackTrace();
                    }
                });
            }

            // Clearing the cache is delegated to the fragment; the row only plays the shake
            // animation first.
            if (settingItem.iconRes == R.drawable.ic_clean_cache) {
                holder.itemView.setOnClickListener((View v) -> {
                    YoYo.with(Techniques.Shake).duration(500L).playOn(v);
                    mFragment.cleanData(false);
                });
            }
            // Change-source row. On confirmation it removes MANGA-SOURCE from the RootInfo
            // preferences and restarts Root in a cleared task, so the back stack is discarded.
            if (settingItem.iconRes == R.drawable.ic_action_logout) {
                holder.itemView.setOnClickListener((View v) -> {
                    YoYo.with(Techniques.Shake).duration(500L).playOn(v);
                    AlertDialog dialog = new AlertDialog.Builder(mActivity).create();
                    dialog.setMessage(mActivity.getString(R.string.change_source_confirm));
                    dialog.setButton(DialogInterface.BUTTON_POSITIVE, mActivity.getString(R.string.ok),
                            (DialogInterface dialog1, int which) -> {
                                dialog1.dismiss();
                        SharedPreferences.Editor sharedEditor = mActivity.getSharedPreferences("RootInfo",
                                Context.MODE_PRIVATE).edit();
                        // apply updates the in-memory preferences at once and writes to disk
                        // later, so Root, which starts next, already sees the key removed.
                        sharedEditor.remove("MANGA-SOURCE").apply();
                        Intent intent = new Intent(mActivity, Root.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                        safeStartActivity(mActivity, intent);
                        // Finishing this activity after starting Root keeps the user from
                        // returning to a settings screen that belongs to the old source.
                        mActivity.finish();
                    });

                    dialog.setButton(DialogInterface.BUTTON_NEGATIVE, mActivity.getString(R.string.no),
                            (DialogInterface dialog12, int which) -> dialog12.dismiss());
                    dialog.show();
                });
            }

            // Block-list row: a multi-choice dialog lists the names stored under BLOCK, all
            // checked at first; unchecking a name marks it for removal when OK is pressed.
            if (settingItem.iconRes == R.drawable.ic_blocked) {
                holder.itemView.setOnClickListener((View v) -> {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                    builder.setTitle(mActivity.getString(R.string.settings_block_list));
                    // add a list
                    ArrayList<String> list = AppHelper.getInstance().getPrefs(mActivity).getStringList("BLOCK");
                    String[] blockedNames = list.toArray(new String[0]);
                    // Sorting only changes display order. Removal later goes by name, not by
                    // index, so it still hits the right entry. Example: stored [b, a] shows as [a,
                    // b]; unchecking row 0 removes "a" and leaves [b].
                    Arrays.sort(blockedNames);
                    // One flag per shown name, all starting true. The choice listener overwrites a
                    // flag each time the user taps that name.
                    final boolean[] checkedItems = new boolean[blockedNames.length];
                    Arrays.fill(checkedItems, true);
                    builder.setMultiChoiceItems(blockedNames, checkedItems, (DialogInterface dialog1, int which, boolean isChecked) -> checkedItems[which] = isChecked);
                    // add OK and Cancel buttons
                    builder.setPositiveButton("OK", (DialogInterface dialog1, int which) -> {
                        // user clicked OK
                        ArrayList<String> blockList = AppHelper.getInstance().getPrefs(mActivity).getStringList("BLOCK");

                        // The list is read again when OK is pressed and names are removed by
                        // value. ArrayList.remove(Object) drops only the first match, so a name
                        // stored twice keeps one copy.
                        for (int ii = 0; ii < checkedItems.length; ii++) {
                            if (!checkedItems[ii]) blockList.remove(blockedNames[ii]);
                        }

                        // Writes the reduced list back under the same BLOCK key, so an empty list
                        // is saved when every name is unchecked.
                        AppHelper.getInstance().getPrefs(mActivity).putStringList("BLOCK", blockList);
                        // The new count goes into the item at index 14 while the refresh targets
                        // this row's position. The display updates only when both refer to the
                        // same row.
                        menuItems.get(14).value = "" + blockList.size();
                        notifyItemRangeChanged(position, 1);
                    });

                    builder.setNegativeButton("Cancel", (DialogInterface dialog12, int which) -> dialog12.dismiss());
                    // create and show the alert dialog
                    AlertDialog dialog = builder.create();
                    dialog.show();
                });
            }

            // Rate row. For a package that passes isNotBlacklistedPackage, it tries the market
            // scheme first. startActivity throws ActivityNotFoundException when nothing handles
            // that scheme, and the store web page is then opened instead. Other packages open a
            // fixed store link.
            if (settingItem.iconRes == R.drawable.ic_rate_review) {
                holder.itemView.setOnClickListener((View v) -> {
                    YoYo.with(Techniques.Shake).duration(500L).playOn(v);
                    String appPackageName = mActivity.getPackageName();
                    if (AppHelper.isNotBlacklistedPackage(appPackageName)) {
                        try {
                            safeStartActivity(mActivity, new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                        } catch (android.content.ActivityNotFoundException anfe) {
                            safeStartActivity(mActivity, new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id="
                                    + appPackageName)));
                        }
                    } else {
                        try {
                            safeStartActivity(mActivity,
                                    new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("https://store.reader-app.example/?store_name=reader-store")));
                        } catch (android.content.ActivityNotFoundException anfe) {
                            anfe.printStackTrace();
                        }
                    }
                });
            }

            // Share row: sends the installed APK at applicationInfo.sourceDir as a stream, with a
            // subject and a text link.
            if (settingItem.iconRes == R.drawable.ic_share) {
                holder.itemView.setOnClickListener((View v) -> {
                    YoYo.with(Techniques.Shake).duration(500L).playOn(v);
                    try {
                        File fileWithinMyDir = new File(mActivity.getApplicationInfo().sourceDir);
                        Intent intentShareFile = new Intent(Intent.ACTION_SEND);
                        intentShareFile.setType("application/vnd.android.package-archive");
                        intentShareFile.putExtra(Intent.EXTRA_SUBJECT, "Manga World - Best Manga Reader");
                        intentShareFile.putExtra(Intent.EXTRA_TEXT, "Download latest version at link: https://reader-app.example");
                        Uri apkURI = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                                FileProvider.getUriForFile(mActivity, "man.appworld.eight.provider", fileWithinMyDir)
                                : Uri.fromFile(fileWithinMyDir);
                        intentShareFile.putExtra(Intent.EXTRA_STREAM, apkURI);
                        // Grants the receiving app read access to the content URI; without it the
                        // receiver could not open the APK stream.
                        intentShareFile.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        safeStartActivity(mActivity, Intent.createChooser(intentShareFile, "Share app via"));
                    } catch (Throwable e) {
                        // Any failure in the APK share, such as a provider mismatch or no handler,
                        // falls back to a plain-text share that carries only the subject and link.
                        Intent sendIntent = new Intent();
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Manga World - Best Manga Reader");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, "Download latest version at link: https://reader-app.example");
                        sendIntent.setAction(Intent.ACTION_SEND);
                        safeStartActivity(mActivity, Intent.createChooser(sendIntent, "Share app via"));
                    }
                });
            }

            // Opens AppHelper.MORE_APPS_URL with no catch of its own, so a missing handler is only
            // caught by the outer try if it throws during the click.
            if (settingItem.iconRes == R.drawable.ic_menu_love) {
                holder.itemView.setOnClickListener((View v) -> {
                    YoYo.with(Techniques.Shake).duration(500L).playOn(v);
                    safeStartActivity(mActivity, new Intent(Intent.ACTION_VIEW,
                            Uri.parse(AppHelper.MORE_APPS_URL)));
                });
            }

            if (settingItem.iconRes == R.drawable.ic_remove_ads) {
                // The click listener is attached only while ads are not removed. Otherwise the row
                // keeps the null listener set during the reset and does nothing when tapped.
                if (!AdManager.adsRemoved) {
                    holder.itemView.setOnClickListener((View v) -> {
                        YoYo.with(Techniques.Shake).duration(500L).playOn(v);
                        mFragment.removeAds();
                    });
                }
            }

            // This row calls AdManager.showAd with the activity.
            if (settingItem.iconRes == R.drawable.ic_setting) {
                holder.itemView.setOnClickListener((View v) -> {
                    YoYo.with(Techniques.Shake).duration(500L).playOn(v);
                    AdManager.showAd(mActivity);
                });
            }

            // Storage row: shows the info text, an info button that toasts the current storage
            // root, and a spinner of storage volumes.
            if (settingItem.iconRes == R.drawable.ic_storage_write) {
                holder.storageInfo.setText(settingItem.info);
                holder.storageInfo.setVisibility(View.VISIBLE);
                holder.spinner.setVisibility(View.VISIBLE);
                holder.btnInfo.setVisibility(View.VISIBLE);
                holder.btnInfo.setOnClickListener((View v) -> {
                    YoYo.with(Techniques.Shake).duration(500L).playOn(v);
                    Toast.makeText(mActivity, AppHelper.storageRootPath, Toast.LENGTH_SHORT).show();
                });

                // The volume list is a static field on AppHelper that is filled only while it is
                // empty. Later binds reuse the same list, so volumes mounted afterwards do not
                // appear until it is cleared elsewhere.
                if (AppHelper.storageVolumes.size() == 0) {
                    AppHelper.storageVolumes = AppUtils.getStorageVolumes(mActivity);
                }

                int iSize = AppHelper.storageVolumes.size();
                String[] storageItems = new String[iSize];
                int itemPosition = -1;
                int ii = 0;
                // The saved storage path. It is compared by exact content with each volume path to
                // find the entry to preselect.
                String strContains = AppHelper.getStorageInfoPart(mActivity, true);

                for (AppUtils.StorageEntry item : AppHelper.storageVolumes) {
                    storageItems[ii] = item.getPath();

                    if (strContains != null && strContains.contentEquals(storageItems[ii])) {
                        itemPosition = ii;
                    }
                    ii++;
                }
                // When the saved path matches no volume, it is appended as an extra last entry and
                // preselected. Example: two volumes and a saved path elsewhere give three entries
                // with index 2 selected. A null path with no match falls to index 0 below.
                if ((itemPosition == -1) && (strContains != null)) {
                    String[] storageList = new String[iSize + 1];
                    for (ii = 0; ii < iSize; ii++) {
                        storageList[ii] = storageItems[ii];
                    }
                    storageList[iSize] = strContains;
                    storageItems = storageList;
                    itemPosition = storageItems.length - 1;
                }
                if (itemPosition < 0) itemPosition = 0;

                // The spinner adapter is rebuilt on every bind from the current array, so the
                // appended entry reflects the saved path at bind time.
                ArrayAdapter<String> adapter = new ArrayAdapter<>(mActivity, R.layout.support_simple_spinner_dropdown_item, storageItems);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                holder.spinner.setAdapter(adapter);
                ((RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.spinner);
                // Sets the selection without animation, then records the same index in
                // iItemSelected. The callback the spinner reports for this entry then returns at
                // the first check in onItemSelected.
                holder.spinner.setSelection(itemPosition, false);
                iItemSelected = itemPosition;
                holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    // OK handler of the no-space warning: closes the dialog and reloads the
                    // fragment's data on the UI thread.
                    private void dismissAndRefresh(DialogInterface dialog,  int which) {
                        dialog.dismiss();
                        mActivity.runOnUiThread(this::refreshAfterSelection);
                    }

                    // Shown when the space check fails. By then the new volume has already been
                    // saved and the paths set up, and nothing is copied.
                    private void showStorageWarning() {
                        AlertDialog dialog = new AlertDialog.Builder(mActivity).create();
                        dialog.setTitle(mActivity.getString(R.string.storage_no_space_title));
                        dialog.setMessage(mActivity.getString(R.string.storage_no_space_message));
                        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Ok", this::dismissAndRefresh);
                        dialog.show();
                    }

                    // A message is shown only when the exception has a localized message;
                    // otherwise the failure is only printed.
                    private void showCopyError(Exception e) {
                        if (e.getLocalizedMessage() != null)
                            Toast.makeText(mActivity, "ERROR: " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    }

                    // Runs on the UI thread after the copy, whether it succeeded or failed,
                    // because it is posted from the finally block. It closes the progress dialog,
                    // reloads the fragment's data and records the chosen index.
                    private void onCopyFinished(ProgressDialog dialog, int initialItemPosition) {
                        dialog.dismiss();
                        mFragment.refreshData();
                        iItemSelected = initialItemPosition;
                    }

                    // Runs on a worker thread. It copies the old tree into
                    // AppHelper.storageRootPath, which setupStoragePaths has already pointed at
                    // the new volume, and deletes the source only after the copy returns normally.
                    // A failed copy leaves the source in place. The move is skipped when both
                    // paths are equal ignoring case or the source no longer exists.
                    private void copyAndDeleteDirectory(final String path, ProgressDialog dialog, int initialItemPosition) {
                        try {
                            File src = new File(path);
                            if (!path.equalsIgnoreCase(AppHelper.storageRootPath) && src.exists()) {
                                File dest = new File(AppHelper.storageRootPath);
                                FileUtils.copyDirectory(src, dest);
                                FileUtils.deleteDirectory(src);
                            }
                        } catch (Exception e) {
                            mActivity.runOnUiThread(() -> showCopyError(e));
                            e.printStackTrace();
                        } finally {
                            mActivity.runOnUiThread(() -> onCopyFinished(dialog, initialItemPosition));
                        }
                    }

                    // Two threads are used. The outer one measures the old tree and checks free
                    // space; if there is room, it posts to the UI thread to show a progress dialog
                    // that is neither indeterminate nor cancelable, and that UI block starts the
                    // copying thread.
                    private void confirmMoveStorage(final String currentStorageRootPath, final int initialItemPosition, DialogInterface dialog, int which) {
                        dialog.dismiss();

                        // The old tree is measured off the UI thread.
                        new Thread(() -> {
                        // A missing old directory counts as zero bytes, which is then passed to
                        // the free-space check.
                        long totalSpaceRequired = 0;
                        File currentStorageDir = new File(currentStorageRootPath);
                        if (currentStorageDir.exists()) {
                            totalSpaceRequired = FileUtils.sizeOfDirectory(currentStorageDir);
                        }

                        if (!AppHelper.getInstance().hasFreeSpace(totalSpaceRequired)) {
                            mActivity.runOnUiThread(this::showStorageWarning);
                            return;
                        }

                        // The dialog is created on the UI thread because views may only be touched
                        // there; the copy itself is started from within that block so it runs only
                        // after the dialog exists.
                        mActivity.runOnUiThread(() -> {
                        final ProgressDialog dlgProgress = ProgressDialog.show(mActivity,
                                mActivity.getString(R.string.storage_moving),
                                mActivity.getString(R.string.please_wait),
                                false, false);

                        Thread thread = new Thread(() -> copyAndDeleteDirectory(currentStorageRootPath, dlgProgress, initialItemPosition));
                        thread.start();
                        });
                        }).start();
                    }

                    // Reloads the fragment's data and records the chosen index, so a later
                    // callback reporting this same entry is ignored.
                    private void onStorageSelectionDone(final int initialItemPosition) {
                        mFragment.refreshData();
                        iItemSelected = initialItemPosition;
                    }

                    // Handler for declining the move: closes the dialog and refreshes on the UI
                    // thread. The new volume stays saved and the old data stays where it was.
                    private void revertStorageSelection(final int initialItemPosition, DialogInterface dialog, int which) {
                        dialog.dismiss();
                        AppHelper.getInstance().getActivity(mActivity).runOnUiThread(() -> onStorageSelectionDone(initialItemPosition));
                    }

                    // Order of steps: ignore a repeat; capture the old root; reject an
                    // out-of-range or read-only entry; save the new volume; then either ask to
                    // move existing data or just refresh.
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // Returns for the entry recorded as current, which covers the callback
                        // triggered by setSelection during bind.
                        if (position == iItemSelected) return;
                        // The old root is captured before saveStorageInfo and setupStoragePaths
                        // change AppHelper.storageRootPath, because the move needs it as its
                        // source.
                        String currentStorageRootPath = AppHelper.storageRootPath;

                        // Any index at or past the volume count lands here, including the saved
                        // path appended during bind. Example: two volumes plus an appended path;
                        // picking index 2 gives 2 >= 2, so row 12 shows "Not Available!".
                        if (position >= AppHelper.storageVolumes.size() || position < 0) {
                            menuItems.get(12).info = "Not Available!";
                            notifyItemChanged(12);
                            return;
                        }

                        final int initialItemPosition = position;
                        AppUtils.StorageEntry item = AppHelper.storageVolumes.get(position);
                        // A read-only volume is refused with a dialog, and row 12 is rebound.
                        // iItemSelected is left unchanged.
                        if (item.readOnly) {
                            AlertDialog dialog = new AlertDialog.Builder(mActivity).create();
                            dialog.setMessage(mActivity.getString(R.string.storage_unavailable));
                            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Ok", ((DialogInterface dialogInterface, int which) -> dialogInterface.dismiss()));
                            dialog.show();
                            notifyItemChanged(12);
                            return;
                        }

                        // The new volume is saved and the paths rebuilt with the two folder names
                        // before any confirmation, so both answers to the dialog below leave the
                        // new storage in effect.
                        AppHelper.saveStorageInfo(mActivity, item);
                        AppHelper.setupStoragePaths(mActivity, "MangaChinese_DL", "MangaChinese_CV");

                        // A value in row 11 starting with "0" is taken as no existing data, so the
                        // move prompt is skipped and only a refresh is posted.
                        if (!menuItems.get(11).value.startsWith("0")) {
                            AlertDialog dialog = new AlertDialog.Builder(mActivity).create();
                            dialog.setMessage(mActivity.getString(R.string.storage_move_confirm));
                            dialog.setButton(DialogInterface.BUTTON_POSITIVE, mActivity.getString(R.string.ok),
                                    (DialogInterface dialog1, int which) -> confirmMoveStorage(currentStorageRootPath, initialItemPosition, dialog1, which));
                            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, mActivity.getString(R.string.no),
                                    (DialogInterface dialog1, int which) -> revertStorageSelection(initialItemPosition, dialog1, which));
                            dialog.show();
                        } else {
                            AppHelper.getInstance().getActivity(mActivity).runOnUiThread(this::refreshAfterCancel);
                        }
                    }

                    // Both refresh helpers only reload the fragment's data; they are used as
                    // method references from the dialog handler and the no-data path.
                    private void refreshAfterSelection() {
                        mFragment.refreshData();
                    }

                    private void refreshAfterCancel() {
                        mFragment.refreshData();
                    }

                    // Nothing to do when the spinner loses its selection.
                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {}
                });
            }

            // Default-screen spinner. The array order defines the stored value, so index 0 is home
            // and index 4 is recent; reordering it changes what saved indices mean.
            if (settingItem.iconRes == R.drawable.ic_action_screen) {
                holder.spinner.setVisibility(View.VISIBLE);
                // The old listener is cleared before the adapter and selection change, so they
                // cannot trigger the listener of this holder's previous row.
                holder.spinner.setOnItemSelectedListener(null);
                String[] items = {mActivity.getString(R.string.drawer_home),
                        mActivity.getString(R.string.drawer_favorites),
                        mActivity.getString(R.string.drawer_follow),
                        mActivity.getString(R.string.drawer_download),
                        mActivity.getString(R.string.drawer_recent)
                };
                ArrayAdapter<String> adapter = new ArrayAdapter<>(mActivity, R.layout.support_simple_spinner_dropdown_item, items);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                holder.spinner.setAdapter(adapter);
                ((RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.spinner);
                holder.spinner.setSelection(AppHelper.getInstance().getDefaultScreen(mActivity), false);
                holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // A callback reporting the entry already shown simply rewrites the same
                        // index.
                        YoYo.with(Techniques.Shake).duration(500L).playOn(view);
                        AppHelper.getInstance().setDefaultScreen(mActivity, position);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {}
                });
            }

            // Theme spinner. Its labels come from AppHelper.getThemeLabels, and the stored theme
            // index is used as the spinner position.
            if (settingItem.iconRes == R.drawable.ic_action_theme) {
                holder.spinner.setVisibility(View.VISIBLE);
                holder.spinner.setOnItemSelectedListener(null);
                String[] items = AppHelper.getThemeLabels(mActivity);
                ArrayAdapter<String> adapter = new ArrayAdapter<>(mActivity, R.layout.support_simple_spinner_dropdown_item, items);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                holder.spinner.setAdapter(adapter);
                ((RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.spinner);
                holder.spinner.setSelection(AppHelper.getInstance().getThemeIndex(mActivity), false);
                holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        YoYo.with(Techniques.Shake).duration(500L).playOn(view);
                        // The comparison keeps the restart from looping. After restart the spinner
                        // reports the now-stored index, which matches, so nothing is applied
                        // again.
                        if (AppHelper.getInstance().getThemeIndex(mActivity) != position) {
                            AppHelper.getInstance().setChangeTheme(mActivity, position);
                            // The theme is applied from the value read back after saving, and the
                            // activity is then restarted with the new theme.
                            AppHelper.applyThemeById(mActivity, AppHelper.getInstance().getThemeIndex(mActivity));
                            AppHelper.storageRetryCount = 5;
                            // restart the current activity
                            AppHelper.startActivityAndFinish(mActivity, mActivity.getClass());
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
            }

            // Auto-delete switch. The stored value is shown with setChecked before the listener is
            // attached, so showing it does not write it back.
            if (settingItem.iconRes == R.drawable.ic_auto_delete) {
                ((RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.switchButton);
                holder.switchButton.setVisibility(View.VISIBLE);
                holder.switchButton.setChecked(AppHelper.getInstance().isAutoDelete(mActivity));
                holder.switchButton.setOnCheckedChangeListener((v, isChecked) -> {
                    YoYo.with(Techniques.Shake).duration(500L).playOn(v);
                    AppHelper.getInstance().setAutoDelete(mActivity, isChecked);
                });
            }

            // Page-number switch, wired the same way: show the stored state first, then save each
            // change.
            if (settingItem.iconRes == R.drawable.ic_page_number) {
                ((RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.switchButton);
                holder.switchButton.setVisibility(View.VISIBLE);
                holder.switchButton.setChecked(AppHelper.getInstance().isPageNumberEnabled(mActivity));
                holder.switchButton.setOnCheckedChangeListener((button, isChecked) -> {
                    YoYo.with(Techniques.Shake).duration(500L).playOn(button);
                    AppHelper.getInstance().setPageNumber(mActivity, isChecked);
                });
            }

            // Adult-content switch, wired the same way: show the stored state first, then save
            // each change.
            if (settingItem.iconRes == R.drawable.ic_adult) {
                ((RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.switchButton);
                holder.switchButton.setVisibility(View.VISIBLE);
                holder.switchButton.setChecked(AppHelper.getInstance().isAdultContentEnabled(mActivity));
                holder.switchButton.setOnCheckedChangeListener((button, isChecked) -> {
                    YoYo.with(Techniques.Shake).duration(500L).playOn(button);
                    AppHelper.getInstance().setAdultContent(mActivity, isChecked);
                });
            }

            // Orientation row: the radio group is checked from the stored value before it becomes
            // visible and gets its listener.
            if (settingItem.iconRes == R.drawable.ic_orientation) {
                ((RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.segment_gravity);
                // Stored value to button: SENSOR_LANDSCAPE selects check_landscape (Landscape),
                // SENSOR_PORTRAIT selects check_portrait (Portrait), and anything else selects
                // check_reverse_landscape (Auto).
                switch (AppHelper.getInstance().getScreenOrientation(mActivity)) {
                    case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
                        holder.segmentControl.check(R.id.check_landscape);
                        break;
                    case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
                        holder.segmentControl.check(R.id.check_portrait);
                        break;
                    default:
                        holder.segmentControl.check(R.id.check_reverse_landscape);
                }

                holder.segmentControl.setVisibility(View.VISIBLE);
                // The orientation listener is attached after check() runs, so the initial check
                // does not fire it here.
                holder.segmentControl.setOnCheckedChangeListener((RadioGroup group, int checkedId) -> {
                    YoYo.with(Techniques.Shake).duration(500L).playOn(group);
                    // check_reverse_landscape (Auto) stores SCREEN_ORIENTATION_SENSOR, not a fixed value.
                    if (checkedId == R.id.check_landscape) AppHelper.getInstance().setScreenOrientation(mActivity, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                        else if (checkedId == R.id.check_portrait)
                            AppHelper.getInstance().setScreenOrientation(mActivity, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                        else if (checkedId == R.id.check_reverse_landscape) AppHelper.getInstance().setScreenOrientation(mActivity, ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    // The orientation is applied at once by reading back the value just stored, so
                    // this activity follows the new setting without a restart.
                    mActivity.setRequestedOrientation(AppHelper.getInstance().getScreenOrientation(mActivity));
                });
            }

            // Zoom-controls switch, wired like the other switches: show the stored state first,
            // then save each change.
            if (settingItem.iconRes == android.R.drawable.ic_menu_zoom) {
                ((RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.switchButton);
                holder.switchButton.setVisibility(View.VISIBLE);
                holder.switchButton.setChecked(AppHelper.getInstance().isZoomControlsEnabled(mActivity));
                holder.switchButton.setOnCheckedChangeListener((button, isChecked) -> {
                    YoYo.with(Techniques.Shake).duration(500L).playOn(button);
                    AppHelper.getInstance().setZoomControls(mActivity, isChecked);
                });
            }

            // Notification switch. Above API 25 (N_MR1), updates are scheduled or cancelled as
            // jobs through MangaChineseSource; on older versions an alarm is set up or removed
            // through NotificationEventReceiver. The flag is saved after either path.
            if (settingItem.iconRes == R.drawable.ic_notif) {
                ((RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.switchButton);
                holder.switchButton.setVisibility(View.VISIBLE);
                holder.switchButton.setChecked(AppHelper.getInstance().isNotificationEnabled(mActivity));
                holder.switchButton.setOnCheckedChangeListener((button, isChecked) -> {
                    YoYo.with(Techniques.Shake).duration(500L).playOn(button);
                    if (isChecked) {
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1)
                            MangaChineseSource.getInstance().scheduleUpdateJob(mActivity);
                        else NotificationEventReceiver.setupAlarm(mActivity);
                    } else {
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1)
                            MangaChineseSource.getInstance().cancelJobs(mActivity);
                        else NotificationEventReceiver.removeAlarm(mActivity);
                    }

                    AppHelper.getInstance().setNotification(mActivity, isChecked);
                });
            }

            // Opens AppHelper.DONATE_URL; a throwable from starting the activity is only printed.
            if (settingItem.iconRes == R.drawable.ic_action_donate) {
                holder.itemView.setOnClickListener((View v) -> {
                    YoYo.with(Techniques.Shake).duration(500L).playOn(v);
                    try {
                        safeStartActivity(mActivity, new Intent(Intent.ACTION_VIEW, Uri.parse(AppHelper.DONATE_URL)));
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                });
            }

            // Contact row: builds a mailto intent whose subject includes the MANGA-SOURCE-NAME
            // preference, or an empty part when it is not set, and lets the user choose a mail
            // client.
            if (settingItem.iconRes == R.drawable.ic_action_contact) {
                holder.itemView.setOnClickListener((View v) -> {
                    YoYo.with(Techniques.Shake).duration(500L).playOn(v);
                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                            "mailto", "support@reader-app.example", null));
                    SharedPreferences sharedPreferences = mActivity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
                    String strEmailSubject =  "[MangaWorld-Android]["
                            + sharedPreferences.getString("MANGA-SOURCE-NAME", "")
                            + "] v4.14.2";
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, strEmailSubject);
                    safeStartActivity(mActivity, Intent.createChooser(emailIntent, "Choose an Email client :"));
                });
            }

            // Opens AppHelper.FACEBOOK_PAGE_URL; a throwable from starting the activity is only
            // printed.
            if (settingItem.iconRes == R.drawable.ic_action_facebook) {
                holder.itemView.setOnClickListener((View v) -> {
                    YoYo.with(Techniques.Shake).duration(500L).playOn(v);
                    try {
                        safeStartActivity(mActivity, new Intent(Intent.ACTION_VIEW, Uri.parse(AppHelper.FACEBOOK_PAGE_URL)));
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                });
            }

            // Opens AppHelper.PRIVACY_POLICY_URL; a throwable from starting the activity is only
            // printed.
            if (settingItem.iconRes == R.drawable.ic_privacy_policy) {
                holder.itemView.setOnClickListener((View v) -> {
                    YoYo.with(Techniques.Shake).duration(500L).playOn(v);
                    try {
                        safeStartActivity(mActivity, new Intent(Intent.ACTION_VIEW, Uri.parse(AppHelper.PRIVACY_POLICY_URL)));
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                });
            }

            int imageResource = settingItem.iconRes;
            // For the five switch rows, a tap anywhere on the row clicks the switch. That toggles
            // it and fires the change listener set above, so the row and the switch save the same
            // way.
            if ((imageResource == R.drawable.ic_adult) || (imageResource == R.drawable.ic_notif) ||
                    (imageResource == android.R.drawable.ic_menu_zoom) || (imageResource == R.drawable.ic_auto_delete) ||
                    (imageResource == R.drawable.ic_page_number)) {
                holder.itemView.setOnClickListener(view -> holder.switchButton.performClick());
            }
        } catch (Throwable t) { t.printStackTrace(); } // Avoid crashes

        // On TV the focused row turns light gray. On focus loss it gets back the background it
        // was bound with: the divider resource, the tinted promotion row, else white.
        if (AppHelper.isTelevision()) {
            // The row's background is chosen again from the captured item on each focus loss,
            // because the light gray set on focus would otherwise stay.
            holder.itemView.setOnFocusChangeListener((View v, boolean hasFocus) -> {
                if (hasFocus) {
                    v.setBackgroundColor(Color.LTGRAY);
                } else if (settingItem.iconRes == 0) {
                    v.setBackgroundResource(R.drawable.into_border_banner);
                } else if (settingItem.iconRes == R.drawable.ic_smile_header) {
                    v.setBackgroundColor(Color.parseColor("#FFFFCC"));
                } else {
                    v.setBackgroundColor(Color.WHITE);
                }
            });
        }
    }

    /**
     * Divider rows, which have no icon, report false. A position outside the list throws
     * IndexOutOfBoundsException from List.get.
     */
    public boolean isEnabled(int position) {
        return (menuItems.get(position).iconRes != 0);
    }

    /**
     * Every view type gets the same row layout, inflated with attachToRoot false because
     * RecyclerView attaches the view itself. The holder also receives the activity.
     */
    @Override
    public SettingHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // inflate item row
        View view = LayoutInflater.from(parent.getContext())
                .inflate(layoutResourceId, parent, false);
        // return viewHolder object
        return new SettingHolder(mActivity, view);
    }

    /**
     * Logs a fixed message through Logger, ignores a null intent, and otherwise calls
     * startActivity directly. A missing handler still throws ActivityNotFoundException, which is
     * why several callers wrap it in try.
     */
    public static void safeStartActivity(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }

    /**
     * The count includes divider rows, because they are ordinary items with iconRes 0.
     */
    @Override
    public int getItemCount() {
        return menuItems.size();
    }
}
