/*
 * Binds a list of SettingItem rows to recycled SettingHolder views and attaches behaviour to each
 * row according to its iconRes: 0 makes a divider, and every other known icon gets a click,
 * switch, segment or spinner handler. Handlers write preferences through AppHelper, call back into
 * the owning FragmentSetting (cleanData, removeAds, refreshData), or start other screens through
 * launchActivity. The storage spinner can move the old storage folder on a background thread, and
 * it shares the iItemSelected field with its listener to tell real changes from repeated
 * selections. Some handlers reach into menuItems by fixed indexes (11, 12, 14), so the caller's
 * list order matters to them.
 */
package man.appworld.ar.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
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
import man.appworld.AppUtils;
import man.appworld.ar.activity.FragmentSetting;
import man.appworld.ar.service.NotificationEventReceiver;
import man.appworld.module.SettingHolder;

import app.core.AdManager;
import app.core.MangaArabSource;
import app.core.SettingItem;

import org.apache.commons.io.FileUtils;

/**
 * RecyclerView adapter whose views come from one layout and whose row kind is chosen only by each
 * item's iconRes value.
 */
public class SettingAdap extends RecyclerView.Adapter<SettingHolder> {

    /**
     * Layout inflated for every row in onCreateViewHolder; it must contain every view
     * SettingHolder exposes, because each bind touches all of them.
     */
    private int layoutResourceId;
    /**
     * List owned by the caller and changed in place by listeners, which write value and info
     * fields at indexes 11, 12 and 14.
     */
    private List<SettingItem> menuItems;
    /**
     * Activity used as the context for dialogs, preferences, toasts and launched intents; several
     * handlers finish or restart it.
     */
    private Activity mActivity;
    /**
     * Fragment that owns this list and is called back to clean data, remove ads and refresh after
     * storage changes.
     */
    private FragmentSetting mFragment;
    /**
     * Spinner index that the storage listener treats as already applied; set when the storage row
     * binds and updated after a copy finishes or is skipped.
     */
    private int iItemSelected = 0;

    /**
     * Stores the references only; no copy of menuItems is made here, so later edits by the caller
     * show up on the next bind.
     */
    public SettingAdap(FragmentSetting fragment, Activity activity, int layoutResourceId, List<SettingItem> menuItems) {
        this.mActivity = activity;
        this.mFragment = fragment;
        this.layoutResourceId = layoutResourceId;
        this.menuItems = menuItems;
    }

    /**
     * Returns false for divider rows, whose iconRes is 0, and true for every other row; it reads
     * the item at position with no bounds check.
     */
    public boolean isEnabled(int position) {
        SettingItem curItem = menuItems.get(position);
        return curItem.iconRes != 0;
    }

    /**
     * Resets every view of the recycled holder before attaching the listeners for this row, since
     * a holder may still carry a previous row's listeners and visibility.
     */
    @Override
    public void onBindViewHolder(@NonNull SettingHolder holder, final int position) {

        // A position past the end leaves the holder as it was instead of throwing.
        if (position >= menuItems.size())
            return;

        // A null entry also leaves the holder untouched, so it keeps whatever the last bind set.
        SettingItem curItem = menuItems.get(position);
        if (curItem == null)
            return;

        // Any exception while binding is printed and the rest of the row setup skipped, so the row
        // can be left half configured.
        try {
            // Clears the click listener from a previous bind, so rows that set none below, such as
            // the remove-ads row once ads are removed, stay inert.
            holder.itemView.setOnClickListener(null);
            // iconRes 0 marks a divider: only the background is shown and every child view is
            // hidden.
            if (curItem.iconRes == 0) {
                //====This is a divider line===
                holder.itemView.setBackgroundResource(R.drawable.home_yellow);
                holder.itemIcon.setVisibility(View.GONE);
                holder.itemTitle.setVisibility(View.GONE);
                holder.itemValue.setVisibility(View.GONE);
                holder.storageInfo.setVisibility(View.GONE);
                holder.btnInfo.setVisibility(View.GONE);
                holder.segmentControl.setVisibility(View.GONE);
                holder.switchButton.setVisibility(View.GONE);
                holder.imageButton.setVisibility(View.GONE);
                holder.spinner.setVisibility(View.GONE);
            }
            else {
                //====This is a menu item ====
                holder.itemView.setBackgroundColor(Color.WHITE);
                // Regular rows show icon, title and value; the extra controls are made INVISIBLE
                // rather than GONE, so they still reserve their space until a branch below shows
                // one.
                holder.itemIcon.setVisibility(View.VISIBLE);
                holder.itemTitle.setVisibility(View.VISIBLE);
                holder.itemValue.setVisibility(View.VISIBLE);
                holder.itemIcon.setImageResource(curItem.iconRes);
                holder.itemTitle.setText(curItem.title);
                holder.itemValue.setText(curItem.value);
                holder.btnInfo.setVisibility(View.INVISIBLE);
                holder.storageInfo.setVisibility(View.GONE);
                holder.segmentControl.setVisibility(View.INVISIBLE);
                holder.switchButton.setVisibility(View.INVISIBLE);
                // The old switch listener is removed before any branch calls setChecked, because
                // setChecked fires the listener and would otherwise write the previous row's
                // preference.
                holder.switchButton.setOnCheckedChangeListener(null);
                holder.imageButton.setVisibility(View.INVISIBLE);
                holder.spinner.setVisibility(View.INVISIBLE);
            }

            //=========Open other app ==========
            if (curItem.iconRes == R.drawable.ic_system_update) {
                // This row keeps a pale yellow background; the TV focus handler at the end
                // restores the same colour when focus leaves.
                holder.itemView.setBackgroundColor(Color.parseColor("#FFFFCC"));
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(v);
                    try {
                        // Launch the app if it is installed, otherwise open its store page
                        final String app2PackageName = "com.animeworldapp.three";
                        // getLaunchIntentForPackage returns null when the package is not installed
                        // on the device.
                        Intent intent = mActivity.getPackageManager().getLaunchIntentForPackage(app2PackageName);
                        // When it is not installed, a view intent on AppHelper.APPLINK_URL
                        // followed by the package name opens its store page instead.
                        if (intent == null) {
                            launchActivity(mActivity, new Intent(Intent.ACTION_VIEW, Uri.parse(AppHelper.APPLINK_URL + app2PackageName)));
                        } else {
                            launchActivity(mActivity, intent);
                        }
                    }
                    catch (Throwable thr) {
                        thr.printStackTrace();
                    }
                });
            }
            //=========Clean Cache ==========
            if (curItem.iconRes == R.drawable.ic_delete) {
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(v);
                    // Passes false to the fragment's cleanData; what the flag controls lives in
                    // the fragment.
                    mFragment.cleanData(false);
                });
            }
            //=========Changing source ==========
            if (curItem.iconRes == R.drawable.ic_change_source) {
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(v);

                    // The dialog asks before changing the source; only the positive button clears
                    // the stored source and restarts the app at Root.
                    AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
                    alertDialog.setMessage(mActivity.getString(R.string.message_source));
                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, mActivity.getString(R.string.label_ok), (dialog, which) -> {
                        dialog.dismiss();
                        // apply() updates the in-memory preferences at once, so Root sees the
                        // removed key even though the disk write has not finished. CLEAR_TOP |
                        // CLEAR_TASK with NEW_TASK starts Root in a fresh task.
                        SharedPreferences.Editor editor = mActivity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).edit();
                        editor.remove("MANGA-SOURCE").apply(); //do not commit, just apply.
                        Intent intent = new Intent(mActivity, Root.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                        launchActivity(mActivity, intent);
                        mActivity.finish();
                    });
                    // Cancel only dismisses, leaving the saved source in place.
                    alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, mActivity.getString(R.string.label_cancel), (dialog, which) -> dialog.dismiss());
                    alertDialog.show();
                });
            }
            //=========Unblock site ==========
            if (curItem.iconRes == R.drawable.ic_web_page) {
                holder.itemView.setOnClickListener(v -> {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                    builder.setTitle(mActivity.getString(R.string.label_remove_block_item));
                    // Reads the stored "BLOCK" string list and copies it into an array for the
                    // dialog; the dialog lists entries in sorted order.
                    String[] arrayWeb = AppHelper.getInstance().getPrefs(mActivity).getStringList("BLOCK").toArray(new String[0]);
                    // Sorting only affects display order; the removal step below works on names,
                    // not positions, so the stored order is kept.
                    Arrays.sort(arrayWeb);
                    boolean[] arrCheck = new boolean[arrayWeb.length];
                    // Every entry starts checked; unchecking one marks it for removal. For a
                    // stored list [y, x], the dialog shows x, y, and unchecking x stores [y] with
                    // a count of 1.
                    Arrays.fill(arrCheck, true);

                    // The listener keeps arrCheck in step with the dialog, so the OK handler can
                    // read the final state from it.
                    builder.setMultiChoiceItems(arrayWeb, arrCheck, (dialog, which, isChecked) -> arrCheck[which] = isChecked);
                    builder.setPositiveButton("OK", (dialog, which) -> {
                        // Re-reads the list from preferences and removes each unchecked name from
                        // it by value.
                        ArrayList<String> arrRemoveItem = AppHelper.getInstance().getPrefs(mActivity).getStringList("BLOCK");
                        for (int i = 0; i < arrCheck.length; i++) {
                            if (!arrCheck[i]) {
                                arrRemoveItem.remove(arrayWeb[i]);
                            }
                        }

                        // Saves the reduced list, then writes its size as text into the item at
                        // index 14 so the row shows the new count.
                        AppHelper.getInstance().getPrefs(mActivity).putStringList("BLOCK", arrRemoveItem);
                        // The count goes into menuItems index 14 while the refresh below uses this
                        // binding's position, so the two must refer to the same row for the new
                        // count to appear.
                        menuItems.get(14).value = arrRemoveItem.size() + "";
                        notifyItemRangeChanged(position, 1);
                    });
                    builder.setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss());
                    builder.create().show();

                });
            }
            //========= Rate Us ==========
            if (curItem.iconRes == R.drawable.ic_action_rate) {
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(v);

                    final String appPackageName = mActivity.getPackageName(); // getPackageName() from Context or Activity object
                    // Packages that AppHelper does not blacklist go to the platform store; the
                    // others open a fixed store web page.
                    if (AppHelper.isNotBlacklistedPackage(appPackageName)) {
                        try {
                            // The market: scheme needs a store app; without one startActivity
                            // throws ActivityNotFoundException, which sends the user to the web
                            // page below.
                            launchActivity(mActivity, new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                        } catch (android.content.ActivityNotFoundException anfe) {
                            // Same store page over https, opened in whatever browser handles it.
                            launchActivity(mActivity, new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                        }
                    }
                    else {
                        try {
                            // For blacklisted packages, a missing handler only prints the stack
                            // trace.
                            launchActivity(mActivity, new Intent(Intent.ACTION_VIEW, Uri.parse("https://store.example/?store_name=reader-store")));
                        } catch (android.content.ActivityNotFoundException anfe) {
                            anfe.printStackTrace();
                        }
                    }
                });
            }
            //========= Share APK ==========
            if (curItem.iconRes == R.drawable.ic_action_share) {
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(v);
                    try {
                        // sourceDir is the path of the installed APK file, which is what gets
                        // shared.
                        final String appPath = mActivity.getApplicationInfo().sourceDir;
                        final String endString = "Download latest version at link: https://readerapp.example";
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("application/vnd.android.package-archive");
                        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Manga World - Best Manga Reader");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, endString);
                        Uri apkUri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N?
                                FileProvider.getUriForFile(mActivity, "man.appworld.eight.provider" , new File(appPath)) :
                                Uri.fromFile(new File(appPath));
                        shareIntent.putExtra(Intent.EXTRA_STREAM, apkUri);
                        // Gives the receiving app read access to the content URI; without it the
                        // target could not open the APK.
                        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        launchActivity(mActivity, Intent.createChooser(shareIntent , "Share app via"));
                    }
                    catch (Throwable thr) {
                        // The fallback shares text only, with no APK.
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        // Reached when anything above fails, for example if the provider authority
                        // is not declared or the file path is not covered by it.
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Manga World - Best Manga Reader");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, "Download latest version at link: https://readerapp.example");
                        launchActivity(mActivity, Intent.createChooser(shareIntent , "Share app via"));
                    }
                });
            }
            //========= More apps ==========
            if (curItem.iconRes == R.drawable.ic_rss) {
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(v);

                    launchActivity(mActivity, new Intent(Intent.ACTION_VIEW, Uri.parse(AppHelper.MORE_APPS_URL)));
                });
            }
            //========= Remove Ads ==========
            if (curItem.iconRes == R.drawable.ic_support && !AdManager.adsRemoved) {
                // Only bound while AdManager.adsRemoved is false; afterwards the row has no click
                // listener, because it was cleared at the start of the bind.
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(v);
                    mFragment.removeAds();
                });
            }
            //=========Donate ==========
            if (curItem.iconRes == R.drawable.ic_action_donate) {
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(v);
                    // Opening the donation flow is delegated entirely to AdManager with this
                    // activity.
                    AdManager.openDonation(mActivity);
                });
            }
            //============Storage Location=========
            if (curItem.iconRes == R.drawable.ic_sd_card) {
                // The storage row shows the item's info text and the volume spinner; the info
                // button shows the current storage root path in a toast.
                holder.storageInfo.setText(curItem.info);
                holder.storageInfo.setVisibility(View.VISIBLE);
                holder.spinner.setVisibility(View.VISIBLE);

                holder.btnInfo.setVisibility(View.VISIBLE);
                // The info button only reports AppHelper.storageRootPath; it changes nothing.
                holder.btnInfo.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(v);
                    Toast.makeText(mActivity, AppHelper.storageRootPath, Toast.LENGTH_SHORT).show();
                });

                // Volumes are scanned once and cached in AppHelper; a later bind reuses the list
                // unless it is empty.
                if (AppHelper.storageVolumes.size() == 0) {
                    AppHelper.storageVolumes = AppUtils.getStorageVolumes(mActivity);
                }

                // The next steps build the spinner entries from the volume paths and find the
                // index of the current storage path among them.
                int iCount = 0;
                final int iStorageCount = AppHelper.storageVolumes.size();
                String[] storeArray = new String[iStorageCount];

                int iCurrentStorageId = -1;
                // The current storage path comes from AppHelper and may be null, in which case no
                // entry can match.
                String currentStorage = AppHelper.getStorageInfoPart(mActivity,true);

                for (final AppUtils.StorageEntry entry: AppHelper.storageVolumes) {
                    storeArray[iCount] = entry.getPath();
                    // contentEquals is an exact, case-sensitive match; a path that differs only in
                    // case is not found here.
                    if (currentStorage!=null && currentStorage.contentEquals(storeArray[iCount])) {
                        iCurrentStorageId = iCount;
                    }
                    iCount++;
                }

                // A current path not found among the volumes is appended as an extra entry and
                // selected. With 2 volumes and no match, the array grows to 3 and index 2 is
                // selected.
                if (iCurrentStorageId == -1 && currentStorage != null) {
                    String[] newStoreArray = new String[iStorageCount+1];
                    for (int i = 0; i < iStorageCount; i++) {
                        newStoreArray[i] = storeArray[i];
                    }
                    newStoreArray[iStorageCount]=currentStorage;
                    storeArray = newStoreArray;
                    iCurrentStorageId = iStorageCount;
                }

                // Negative selection
                if (iCurrentStorageId<0)
                    iCurrentStorageId = 0;

                // Spinner entries are the path strings; the dropdown uses the platform's simple
                // dropdown item layout.
                ArrayAdapter<String> a = new ArrayAdapter<String>(mActivity, R.layout.support_simple_spinner_dropdown_item, storeArray);
                a.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                holder.spinner.setAdapter(a);
                ((RelativeLayout.LayoutParams)holder.itemTitle.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.spinner);
                // Passing false shows the selection without animation; the listener is attached
                // afterwards.
                holder.spinner.setSelection(iCurrentStorageId, false);
                // Recording the shown index here makes onItemSelected return early when the
                // spinner reports the selection it already has.
                iItemSelected = iCurrentStorageId;

                // Listener for a real change of storage volume; its helper methods run the
                // confirm, move and refresh steps in order.
                holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    private void refreshFragmentOnUi() {
                        mFragment.refreshData();
                    }

                    private void refreshFragment() {
                        mFragment.refreshData();
                    }

                    // Closes the low-space warning and refreshes the fragment on the UI thread;
                    // the new storage choice saved earlier stays in place.
                    private void dismissAndRefresh(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        mActivity.runOnUiThread(this::refreshFragmentOnUi);
                    }

                    // Shown when the folder to move would not fit; its single button is the
                    // negative one labelled Ok.
                    private void showConfirmDialog() {
                        AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
                        alertDialog.setTitle(mActivity.getString(R.string.label_general_error));
                        alertDialog.setMessage(mActivity.getString(R.string.label_space_warning));
                        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Ok", (dialog, id) -> dismissAndRefresh(dialog, id));
                        alertDialog.show();
                    }

                    // Errors with no localized message produce no toast; they are still printed by
                    // the caller.
                    private void showError(Exception ex) {
                        if (ex.getLocalizedMessage() != null)
                            Toast.makeText(mActivity, "ERROR: " + ex.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    }

                    // Runs on the UI thread after every move attempt, success or failure, and
                    // records the new index as the applied selection.
                    private void onCopyFinished(ProgressDialog progressDialog, int newSelection) {
                        progressDialog.dismiss();
                        mFragment.refreshData();
                        iItemSelected = newSelection;
                    }

                    // Runs on a background thread; the copy is skipped when the source folder
                    // equals the current root (ignoring case) or does not exist.
                    private void moveDirectory(String srcFolderStr, ProgressDialog progressDialog, int newSelection) {
                        try {
                            File srcFolder = new File(srcFolderStr);
                            // Files are copied in full before the source is deleted, so a copy
                            // failure throws before deleteDirectory and leaves the source folder
                            // in place.
                            if (!srcFolderStr.equalsIgnoreCase(AppHelper.storageRootPath)
                                    && srcFolder.exists()) {
                                //copy all into
                                org.apache.commons.io.FileUtils.copyDirectory(srcFolder, new File(AppHelper.storageRootPath));
                                //clear out
                                org.apache.commons.io.FileUtils.deleteDirectory(srcFolder);
                            }
                        }
                        catch (Exception ex) {
                            // Toasts must be shown on the UI thread, so the error is posted back
                            // to it.
                            mActivity.runOnUiThread(() -> {
                                showError(ex);
                            });
                            ex.printStackTrace();
                        }
                        finally {
                            // The finally block posts onCopyFinished whether or not the copy ran
                            // or failed, so the progress dialog is dismissed in every case.
                            mActivity.runOnUiThread(() -> {
                                onCopyFinished(progressDialog,newSelection);
                            });
                        }
                    }

                    // srcFolderStr is the storage root from before the switch; the move copies it
                    // into whatever AppHelper.storageRootPath holds by the time the thread runs.
                    private void startMove(String srcFolderStr, int newSelection, DialogInterface dialog, int id) {
                        dialog.dismiss();

                        File srcFolder = new File(srcFolderStr);
                        // A missing source counts as size 0, so the free-space check below always
                        // passes for it.
                        long folderSize = srcFolder.exists() ?
                                FileUtils.sizeOfDirectory(srcFolder) :
                                0;

                        // If there is not enough room, the warning dialog is shown instead and no
                        // copy starts.
                        if (!AppHelper.getInstance().hasFreeSpace(folderSize)) {
                            mActivity.runOnUiThread(this::showConfirmDialog);
                            return;
                        }

                        // The progress dialog is non-cancelable and is dismissed only by
                        // onCopyFinished.
                        final ProgressDialog progressDialog = ProgressDialog.show(mActivity,
                                mActivity.getString(R.string.storage_moving),
                                mActivity.getString(R.string.label_copying_started),
                                false, false);

                        // The copy runs off the UI thread so large folders do not block it;
                        // results come back through runOnUiThread.
                        new Thread(() -> moveDirectory(srcFolderStr, progressDialog, newSelection)).start();
                    }

                    // Refreshes the fragment and records the given index as the applied selection.
                    private void onSelectionReverted(int prevSelection) {
                        mFragment.refreshData();
                        iItemSelected = prevSelection;
                    }

                    // The storage choice was already saved before this dialog, so cancelling only
                    // skips the copy; the index passed in, which is the newly chosen one, is
                    // recorded as applied.
                    private void cancelSelection(int prevSelection, DialogInterface dialog, int id) {
                        dialog.dismiss();
                        AppHelper.getInstance().getActivity(mActivity).runOnUiThread(() -> onSelectionReverted(prevSelection));
                    }

                    // Handles a pick in the storage spinner: checks the index, refuses read-only
                    // volumes, saves the new volume and, if there is data, asks whether to copy it
                    // over.
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        // Repeated reports of the selection already applied are ignored, including
                        // the one for the initial selection.
                        if(i == iItemSelected)
                            return;

                        // Read before saveStorageInfo and setupStoragePaths run, so it holds the
                        // root in effect before the switch and serves as the source folder for the
                        // move.
                        String newStoragePath = AppHelper.storageRootPath;

                        // An index beyond the scanned volumes, such as the appended current path,
                        // cannot be saved; the item at index 12 is marked "Not Available!" and
                        // redrawn.
                        if (i >= AppHelper.storageVolumes.size() || i < 0) {
                            menuItems.get(12).info = "Not Available!";
                            notifyItemChanged(12);
                            return;
                        }

                        AppUtils.StorageEntry curEntry = AppHelper.storageVolumes.get(i);
                        // A read-only volume is refused with a warning, and the row is redrawn so
                        // the spinner returns to the saved selection on the next bind.
                        if(curEntry.readOnly) {
                            AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
                            alertDialog.setMessage(mActivity.getString(R.string.label_permission_warning));
                            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Ok", (dialog, id) -> dialog.dismiss());
                            alertDialog.show();
                            notifyItemChanged(12);
                            return;
                        }

                        // Saves the chosen volume and rebuilds the storage paths under it with the
                        // two folder names before any copy begins.
                        AppHelper.saveStorageInfo(mActivity, curEntry);
                        AppHelper.setupStoragePaths(mActivity, "MangaArab_DL", "MangaArab_CV");

                        // The value of the item at index 11 decides whether there is data to move:
                        // text beginning with "0" skips the question and only refreshes.
                        if (!menuItems.get(11).value.startsWith("0")) {
                            AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
                            alertDialog.setMessage(mActivity.getString(R.string.label_copy_start_question));
                            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, mActivity.getString(R.string.label_ok), (dialog, id) -> startMove(newStoragePath, i, dialog, id));
                            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, mActivity.getString(R.string.label_cancel), (dialog, id) -> cancelSelection(i, dialog, id));
                            alertDialog.show();
                        }
                        else {
                            // Nothing to copy, so only the fragment is refreshed; iItemSelected is
                            // left as it was.
                            AppHelper.getInstance().getActivity(mActivity).runOnUiThread(this::refreshFragment);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });
            }
            // Screen-size row: the spinner index is saved as the default screen mode, in the order
            // of the five labels below.
            if(curItem.iconRes == R.drawable.ic_screen_lock_portrait) {
                holder.spinner.setVisibility(View.VISIBLE);
                // The old listener is removed before setAdapter and setSelection, so restoring the
                // saved index does not fire a listener from a previous bind.
                holder.spinner.setOnItemSelectedListener(null);
                String[] arrScreenSize = {
                        mActivity.getString(R.string.label_screen_screen_size_bestfit),
                        mActivity.getString(R.string.label_screen_screen_size_width),
                        mActivity.getString(R.string.label_screen_screen_size_height),
                        mActivity.getString(R.string.label_screen_screen_size_original),
                        mActivity.getString(R.string.label_screen_screen_size_custom) };

                ArrayAdapter<String> a = new ArrayAdapter<String>(mActivity, R.layout.support_simple_spinner_dropdown_item, arrScreenSize);
                a.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                holder.spinner.setAdapter(a);
                ((RelativeLayout.LayoutParams)holder.itemTitle.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.spinner);
                // The saved index must lie within the five entries above for setSelection to show
                // it.
                holder.spinner.setSelection(AppHelper.getInstance().getDefaultScreen(mActivity), false);

                holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        YoYo.with(Techniques.Shake)
                                .duration(500)
                                .playOn(view);
                        AppHelper.getInstance().setDefaultScreen(mActivity, i);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });
            }

            //========= Change theme ==========
            if(curItem.iconRes == R.drawable.ic_theme) {
                holder.spinner.setVisibility(View.VISIBLE);
                // Listener cleared for the same reason as above, before the theme list is set.
                holder.spinner.setOnItemSelectedListener(null);
                String[] arrThemes = AppHelper.getThemeLabels(mActivity);

                ArrayAdapter<String> a = new ArrayAdapter<String>(mActivity, R.layout.support_simple_spinner_dropdown_item, arrThemes);
                a.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                holder.spinner.setAdapter(a);
                ((RelativeLayout.LayoutParams)holder.itemTitle.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.spinner);
                holder.spinner.setSelection(AppHelper.getInstance().getThemeIndex(mActivity), false);

                holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        YoYo.with(Techniques.Shake)
                                .duration(500)
                                .playOn(view);

                        // Acts only when the picked index differs from the saved one, so the
                        // selection restored during binding does not restart the activity.
                        if (AppHelper.getInstance().getThemeIndex(mActivity) != i) {
                            AppHelper.getInstance().setChangeTheme(mActivity, i);
                            AppHelper.applyThemeById(mActivity, AppHelper.getInstance().getThemeIndex(mActivity));
                            // Resets AppHelper's storage retry counter to 5 before the restart.
                            AppHelper.storageRetryCount = 5; //Reset retry count!
                            // Restarts the current activity class so the new theme takes effect on
                            // its views.
                            AppHelper.startActivityAndFinish(mActivity, mActivity.getClass());
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });
            }

            //====== Auto delete ======
            if(curItem.iconRes == R.drawable.ic_image_long_strip) {
                ((RelativeLayout.LayoutParams)holder.itemTitle.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.switchButton);
                holder.switchButton.setVisibility(View.VISIBLE);
                // Set while the listener is still null from the reset above, so showing the saved
                // state writes nothing.
                holder.switchButton.setChecked(AppHelper.getInstance().isAutoDelete(mActivity));
                holder.switchButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(buttonView);
                    AppHelper.getInstance().setAutoDelete(mActivity, isChecked);
                });
            }

            //============Page number
            if (curItem.iconRes == R.drawable.ic_page_number) {
                ((RelativeLayout.LayoutParams)holder.itemTitle.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.switchButton);
                holder.switchButton.setVisibility(View.VISIBLE);
                holder.switchButton.setChecked(AppHelper.getInstance().isPageNumberEnabled(mActivity));
                holder.switchButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(buttonView);
                    AppHelper.getInstance().setPageNumber(mActivity, isChecked);
                });
            }

            //============Adult content
            if (curItem.iconRes == R.drawable.ic_mirror) {
                ((RelativeLayout.LayoutParams)holder.itemTitle.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.switchButton);
                holder.switchButton.setVisibility(View.VISIBLE);
                holder.switchButton.setChecked(AppHelper.getInstance().isAdultContentEnabled(mActivity));
                holder.switchButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(buttonView);
                    AppHelper.getInstance().setAdultContent(mActivity, isChecked);
                });
            }

            //========= Change screen orientation ==========
            if(curItem.iconRes == R.drawable.ic_screen_lock_rotation) {
                ((RelativeLayout.LayoutParams)holder.itemTitle.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.segment_gravity);

                // Anything other than the two sensor landscape and portrait values, including
                // unset, shows the auto button.
                switch (AppHelper.getInstance().getScreenOrientation(mActivity)){
                    case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
                        holder.segmentControl.check(R.id.btnLandscape);
                        break;
                    case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
                        holder.segmentControl.check(R.id.btnPortrait);
                        break;
                    default:
                        holder.segmentControl.check(R.id.btnAutoMode);
                }

                holder.segmentControl.setVisibility(View.VISIBLE);
                // Each choice is stored as an ActivityInfo orientation constant: sensor landscape,
                // sensor portrait, or sensor for auto.
                holder.segmentControl.setOnCheckedChangeListener((group, checkedId) -> {
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(group);

                    if (checkedId == R.id.btnLandscape)
                        AppHelper.getInstance().setScreenOrientation(mActivity, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    else if (checkedId == R.id.btnPortrait)
                        AppHelper.getInstance().setScreenOrientation(mActivity, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                    else if (checkedId == R.id.btnAutoMode)
                        AppHelper.getInstance().setScreenOrientation(mActivity, ActivityInfo.SCREEN_ORIENTATION_SENSOR);

                    // Reads the stored value back and applies it to the activity at once, so the
                    // change takes effect without a restart.
                    mActivity.setRequestedOrientation(AppHelper.getInstance().getScreenOrientation(mActivity));
                });
            }

            //========= Enable/Disable Zoom Controls ==========
            if (curItem.iconRes == android.R.drawable.ic_menu_zoom) {
                ((RelativeLayout.LayoutParams)holder.itemTitle.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.switchButton);
                holder.switchButton.setVisibility(View.VISIBLE);
                holder.switchButton.setChecked(AppHelper.getInstance().isZoomControlsEnabled(mActivity));
                holder.switchButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(buttonView);
                    AppHelper.getInstance().setZoomControls(mActivity, isChecked);
                });
            }

            //========= Enable/Disable Notification ==========
            if (curItem.iconRes == R.drawable.ic_notification) {
                ((RelativeLayout.LayoutParams)holder.itemTitle.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.switchButton);
                holder.switchButton.setVisibility(View.VISIBLE);
                holder.switchButton.setChecked(AppHelper.getInstance().isNotificationEnabled(mActivity));
                holder.switchButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(buttonView);

                    // Above API 25 the check is scheduled as a job through MangaArabSource; older
                    // versions use the alarm set up by NotificationEventReceiver.
                    if (isChecked) {
                        //Enable alarm
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                            MangaArabSource.getInstance().scheduleJob(mActivity);
                        }
                        else {
                            NotificationEventReceiver.setupAlarm(mActivity);
                        }
                    }
                    else {
                        // remove alarm
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                            MangaArabSource.getInstance().cancelJobs(mActivity);
                        }
                        else {
                            NotificationEventReceiver.removeAlarm(mActivity);
                        }
                    }
                    // The preference is saved after the job or alarm has been scheduled or
                    // cancelled.
                    AppHelper.getInstance().setNotification(mActivity, isChecked);
                });
            }

            //========= Donate ==========
            if (curItem.iconRes == R.drawable.ic_donate) {
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(v);
                    try {
                        launchActivity(mActivity, new Intent(Intent.ACTION_VIEW, Uri.parse(AppHelper.DONATE_URL)));
                    }
                    catch (Throwable thr) {
                        thr.printStackTrace();
                    }
                });
            }

            //========= Contact Developer ==========
            if (curItem.iconRes == R.drawable.ic_action_email) {
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(v);

                    // The source name saved under MANGA-SOURCE-NAME goes into the subject line; it
                    // is empty when none is saved.
                    String Source = mActivity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).getString("MANGA-SOURCE-NAME", "");
                    Intent email = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "support@readerapp.example", null));
                    email.putExtra(Intent.EXTRA_SUBJECT, "[MangaWorld-Android][" + Source + "] v4.14.2");
                    launchActivity(mActivity, Intent.createChooser(email, "Choose an Email client :"));
                });
            }

            //========= Facebook Fanpage ==========
            if (curItem.iconRes == R.drawable.ic_facebook) {
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(v);
                    try {
                        launchActivity(mActivity, new Intent(Intent.ACTION_VIEW, Uri.parse(AppHelper.FACEBOOK_PAGE_URL)));
                    }
                    catch (Throwable thr) {
                        thr.printStackTrace();
                    }
                });
            }
            //========= Privacy ==========
            if (curItem.iconRes == R.drawable.ic_privacy) {
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(v);

                    try {
                        launchActivity(mActivity, new Intent(Intent.ACTION_VIEW, Uri.parse(AppHelper.PRIVACY_POLICY_URL)));
                    }
                    catch (Throwable thr) {
                        thr.printStackTrace();
                    }
                });
            }
            //========= Clicking a row with a switch button toggles the switch ==========
            int iconId = curItem.iconRes;
            // Rows with a switch become clickable across the whole row; this runs after the
            // branches above, and none of these rows set another click listener.
            if (iconId == R.drawable.ic_mirror ||
                    iconId == R.drawable.ic_notification ||
                    iconId == android.R.drawable.ic_menu_zoom ||
                    iconId == R.drawable.ic_image_long_strip ||
                    iconId == R.drawable.ic_page_number) {
                // performClick toggles the switch and fires its checked listener, so clicking the
                // row saves the setting just like tapping the switch.
                holder.itemView.setOnClickListener(v -> holder.switchButton.performClick());
            }
        }
        catch (Throwable throwable) {
            // Binding errors are only printed; the TV focus setup below still runs because it is
            // outside the try.
            throwable.printStackTrace();
        }
        //===========Set Focused Item===========
        if (AppHelper.isTelevision()) {
            // On TV, focus is shown by a light grey background; losing focus restores the
            // background chosen during the bind for the row's kind.
            holder.itemView.setOnFocusChangeListener((v, hasFocus) -> {
                if(hasFocus)
                    v.setBackgroundColor(Color.LTGRAY);
                else if (curItem.iconRes == 0)
                    v.setBackgroundResource(R.drawable.home_yellow);
                else if (curItem.iconRes == R.drawable.ic_system_update)
                    v.setBackgroundColor(Color.parseColor("#FFFFCC"));
                else
                    v.setBackgroundColor(Color.WHITE);
            });
        }
    }

    @NonNull
    @Override
    public SettingHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches item views itself; the parent is
        // passed only for layout params.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(layoutResourceId, parent, false);
        return new SettingHolder(mActivity, itemView);
    }

    // Logs the call and starts the activity; a null intent is ignored
    public static void launchActivity(Activity activity, Intent intent) {
        // The log line is written on every call, including the ones where the intent is null.
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }

    @Override
    public int getItemCount() {
        // Counts divider rows too, since they are items of the same list.
        return menuItems.size();
    }

}
