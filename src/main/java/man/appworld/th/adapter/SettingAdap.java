/*
 * Binds the rows of a settings list in a RecyclerView, picking each row's look and behaviour from
 * its icon resource id, so the icon id is what marks a row's kind. onBindViewHolder first resets a
 * recycled holder to a neutral state, then runs one matching branch that attaches click handlers,
 * switches, spinners or a radio group wired to AppHelper preferences, the fragment or outside
 * activities. The storage branch runs a chain of dialogs and worker threads that measure, copy and
 * delete the old data folder, and it coordinates through the shared iItemSelected field. Some
 * handlers also write back into menuItems at fixed positions 11, 12 and 14 and ask the adapter to
 * rebind those rows.
 */
package man.appworld.th.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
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
import man.appworld.th.activity.FragmentSetting;
import man.appworld.th.service.NotificationEventReceiver;

import app.core.AdManager;
import app.core.SettingItem;
import app.core.MangaThaiSite;

import org.apache.commons.io.FileUtils;

public class SettingAdap extends RecyclerView.Adapter<SettingHolder> {
    /**
     * Index of the storage spinner entry last accepted. The storage listener compares each
     * callback against it, so a selection equal to it, including the callback caused by the bind's
     * own setSelection, does nothing. It is written at bind time, after a move finishes and after
     * a cancelled move.
     */
    private int iItemSelected;
    private Activity mActivity;
    /**
     * Receives refreshData, cleanData and removeAds calls from the row handlers. refreshData is
     * how the storage flow redraws the list after a change.
     */
    private FragmentSetting mFragment;
    private int layoutResourceId;
    /**
     * The list the adapter displays. Handlers mutate it in place: the block-list dialog writes the
     * value of item 14, the storage listener writes the info of item 12, and the storage listener
     * reads the value of item 11.
     */
    private List<SettingItem> menuItems;

    /**
     * layoutResId is the row layout inflated for every holder. iItemSelected stays 0 until the storage row
     * is bound.
     */
    public SettingAdap(FragmentSetting fragment, Activity activity, int layoutResId, List<SettingItem> menuItems) {
        this.iItemSelected = 0;
        this.mActivity = activity;
        this.mFragment = fragment;
        this.layoutResourceId = layoutResId;
        this.menuItems = menuItems;
    }

    /**
     * Returns false only for rows whose iconRes is 0, which onBindViewHolder draws as bare gray
     * separators with every child hidden. Any other row counts as enabled.
     */
    public boolean isEnabled(int i) {
        return this.menuItems.get(i).iconRes != 0;
    }

    /**
     * Runs once per visible row and again after each notify call. Because holders are recycled
     * between rows of different kinds, every listener and visibility a branch may set is first
     * cleared or reset before the single matching icon branch applies its own.
     */
    @Override
    public void onBindViewHolder(@NonNull SettingHolder moduleHolder, final int i) {
        // Defensive guard: a position past the end of the list, or a null entry below, leaves the
        // holder exactly as it was recycled.
        if (i >= this.menuItems.size()) {
            return;
        }
        final SettingItem menuItem = this.menuItems.get(i);
        if (menuItem == null) {
            return;
        }
        // Any Throwable raised during binding is printed and ends binding for this row at that
        // point. The TV focus step after the try still runs.
        try {
            // A recycled holder may still carry the previous row's click handler. Without this
            // line, a row with no handler of its own would run someone else's action when tapped.
            moduleHolder.itemView.setOnClickListener(null);
            // An icon id of 0 makes a separator row: gray gradient background, and every child
            // view gone so it takes no space.
            if (menuItem.iconRes == 0) {
                moduleHolder.itemView.setBackgroundResource(R.drawable.gradient_gray_bg);
                moduleHolder.itemIcon.setVisibility(View.GONE);
                moduleHolder.itemTitle.setVisibility(View.GONE);
                moduleHolder.itemValue.setVisibility(View.GONE);
                moduleHolder.storageInfo.setVisibility(View.GONE);
                moduleHolder.btnInfo.setVisibility(View.GONE);
                moduleHolder.segmentControl.setVisibility(View.GONE);
                moduleHolder.switchButton.setVisibility(View.GONE);
                moduleHolder.imageButton.setVisibility(View.GONE);
                moduleHolder.spinner.setVisibility(View.GONE);
            } else {
                // Content rows start white, with icon, title and value shown. Each optional
                // control is hidden so that only the branch below can reveal it.
                moduleHolder.itemView.setBackgroundColor(Color.WHITE);
                moduleHolder.itemIcon.setVisibility(View.VISIBLE);
                moduleHolder.itemTitle.setVisibility(View.VISIBLE);
                moduleHolder.itemValue.setVisibility(View.VISIBLE);
                moduleHolder.itemIcon.setImageResource(menuItem.iconRes);
                moduleHolder.itemTitle.setText(menuItem.title);
                moduleHolder.itemValue.setText(menuItem.value);
                // INVISIBLE, rather than GONE, keeps these controls' space in the layout, while
                // separator rows use GONE.
                moduleHolder.btnInfo.setVisibility(View.INVISIBLE);
                moduleHolder.storageInfo.setVisibility(View.GONE);
                moduleHolder.segmentControl.setVisibility(View.INVISIBLE);
                moduleHolder.switchButton.setVisibility(View.INVISIBLE);
                // Clearing the listener before any branch calls setChecked stops the previous
                // row's handler from firing and saving that row's preference with this row's
                // state.
                moduleHolder.switchButton.setOnCheckedChangeListener(null);
                moduleHolder.imageButton.setVisibility(View.INVISIBLE);
                moduleHolder.spinner.setVisibility(View.INVISIBLE);
            }
            // This row gets its own highlight color, which the TV focus listener restores when
            // focus leaves. A tap opens a fixed package.
            if (menuItem.iconRes == R.drawable.ic_favorite) {
                moduleHolder.itemView.setBackgroundColor(Color.parseColor("#FFFFCC"));
                moduleHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        YoYo.with(Techniques.Shake).duration(500).playOn(view);
                        try {
                            // getLaunchIntentForPackage returns null when that package is not
                            // installed or has no launcher entry. In that case a view intent built
                            // from APPLINK_URL plus the package name is opened instead.
                            Intent launchIntentForPackage = mActivity.getPackageManager().getLaunchIntentForPackage("com.animeworldapp.three");
                            if (launchIntentForPackage == null) {
                        		startActivitySafely(mActivity, new Intent( Intent.ACTION_VIEW,  Uri.parse(AppHelper.APPLINK_URL + "com.animeworldapp.three")));
                            } else {
                                startActivitySafely(mActivity, launchIntentForPackage);
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
            // Delegates to the fragment with false. What the flag selects lives in the fragment.
            if (menuItem.iconRes == R.drawable.ic_menu_delete) {
                moduleHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        YoYo.with(Techniques.Shake).duration(500).playOn(view);
                        mFragment.cleanData(false);
                    }
                });
            }
            // Asks for confirmation before restarting. Cancel only dismisses, so nothing is
            // changed unless the positive button is pressed.
            if (menuItem.iconRes == R.drawable.ic_block) {
                moduleHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        YoYo.with(Techniques.Shake).duration(500).playOn(view);
                        AlertDialog restartDialog = new AlertDialog.Builder(mActivity).create();
                        restartDialog.setMessage(mActivity.getString(R.string.restart_987));
                        restartDialog.setButton(DialogInterface.BUTTON_POSITIVE, mActivity.getString(R.string.otp_6580), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                                // The preference key is removed before Root is launched. apply
                                // writes asynchronously, but the in-memory preferences already
                                // lack the key when Root reads it.
                                mActivity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).edit().remove("MANGA-SOURCE").apply();
                                // CLEAR_TASK needs NEW_TASK. The existing task is cleared, Root
                                // starts afresh, and this activity is finished.
                                Intent intent = new Intent(mActivity, Root.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivitySafely(mActivity, intent);
                                // Finishing here ends the settings activity. The cleared task then
                                // holds only the fresh Root.
                                mActivity.finish();
                            }
                        });
                        restartDialog.setButton(DialogInterface.BUTTON_NEGATIVE, mActivity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        });
                        restartDialog.show();
                    }
                });
            }
            // Opens a dialog with one checkbox per blocked entry. Unlike most rows, this one plays
            // no shake animation on tap.
            if (menuItem.iconRes == R.drawable.ic_no) {
                moduleHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                        builder.setTitle(mActivity.getString(R.string.galleryBlockList));
                        // blockedNames is sorted for display and checked follows that sorted order. Every
                        // entry starts checked, so pressing OK without changes removes nothing. An
                        // empty list gives a dialog with no rows.
                        final String[] blockedNames = AppHelper.getInstance().getPrefs(mActivity).getStringList("BLOCK").toArray(new String[0]);
                        Arrays.sort(blockedNames);
                        final boolean[] checked = new boolean[blockedNames.length];
                        Arrays.fill(checked, true);
                        builder.setMultiChoiceItems(blockedNames, checked, new DialogInterface.OnMultiChoiceClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i, boolean isChecked) {
                                checked[i] = isChecked;
                            }
                        });
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // unchecked entries are removed from the block list
                                ArrayList blockList = AppHelper.getInstance().getPrefs(mActivity).getStringList("BLOCK");
                                // Walks the checked flags, which are indexed by the sorted display
                                // order. Only rows the user unticked are removed, and ticked rows
                                // are left in place.
                                for (int row = 0; row < checked.length; row++) {
                                    if (!checked[row]) {
                                        // Entries are removed by string, not by index, because the
                                        // list re-read from prefs keeps its stored order while
                                        // checked follows the sorted copy. Example: stored [b, a] is
                                        // shown as [a, b], and unchecking row 0 removes "a".
                                        blockList.remove(blockedNames[row]);
                                    }
                                }
                                // The edited list is written back under the same key it was read
                                // from.
                                AppHelper.getInstance().getPrefs(mActivity).putStringList("BLOCK", blockList);
                                // Item 14 shows the remaining count as text. Example: with 3
                                // blocked entries and one row unticked, blockList.size() is 2, so
                                // the value becomes "2".
                                menuItems.get(14).value = "" + blockList.size();
                                // i is the adapter position captured when this row was bound, so
                                // this rebinds that one row.
                                notifyItemRangeChanged(i, 1);
                            }
                        });
                        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        });
                        builder.create().show();
                    }
                });
            }
            // Opens a store page for this app's own package. isNotBlacklistedPackage picks between
            // the app-store route and a fixed web store page.
            if (menuItem.iconRes == R.drawable.ic_rate) {
                moduleHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        YoYo.with(Techniques.Shake).duration(500).playOn(view);
                        String packageName = mActivity.getPackageName();
                        if (AppHelper.isNotBlacklistedPackage(packageName)) {
                            try {
                                // startActivity throws ActivityNotFoundException when no app
                                // handles the market scheme. startActivitySafely lets that
                                // exception through, so the catch can retry with the web details
                                // page.
                                startActivitySafely(mActivity, new Intent( Intent.ACTION_VIEW,  Uri.parse("market://details?id=" + packageName)));
                            } catch (ActivityNotFoundException unused) {
                                startActivitySafely(mActivity, new Intent( Intent.ACTION_VIEW,  Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                            }
                        } else {
                            try {
                                // The other branch has no second fallback. If no app can open the
                                // URL, the exception is printed and nothing opens.
                                startActivitySafely(mActivity, new Intent( Intent.ACTION_VIEW,  Uri.parse("https://store.example/?store_name=demo-store")));
                            } catch (ActivityNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
            if (menuItem.iconRes == R.drawable.ic_menu_share) {
                moduleHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        YoYo.with(Techniques.Shake).duration(500).playOn(view);
                        try {
                            // sourceDir is the path of the installed APK file, which is then
                            // shared as the stream attachment.
                            String apkPath = mActivity.getApplicationInfo().sourceDir;
                            Intent intent = new Intent( Intent.ACTION_SEND);
                            intent.setType("application/vnd.android.package-archive");
                            intent.putExtra( Intent.EXTRA_SUBJECT, "Manga World - Best Manga Reader");
                            intent.putExtra( Intent.EXTRA_TEXT, "Download latest version at link: https://reader-app.example");
                            // From API 24, passing a file URI to another app throws
                            // FileUriExposedException, so a FileProvider content URI is used
                            // there. Older versions get a plain file URI.
                            intent.putExtra( Intent.EXTRA_STREAM, Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? FileProvider.getUriForFile(mActivity, "man.appworld.eight.provider", new File(apkPath)) :  Uri.fromFile(new File(apkPath)));
                            // The grant lets the receiving app read the content URI served by
                            // FileProvider.
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            // getUriForFile throws IllegalArgumentException when the path lies
                            // outside the provider's configured roots. That, or any other
                            // Throwable in the try, falls through to the text-only share below.
                            startActivitySafely(mActivity, Intent.createChooser(intent, "Share app via"));
                        } catch (Throwable unused) {
                            // sharing the APK failed, share only the text
                            Intent textIntent = new Intent( Intent.ACTION_SEND);
                            textIntent.setType("text/plain");
                            textIntent.putExtra( Intent.EXTRA_SUBJECT, "Manga World - Best Manga Reader");
                            textIntent.putExtra( Intent.EXTRA_TEXT, "Download latest version at link: https://reader-app.example");
                            startActivitySafely(mActivity, Intent.createChooser(textIntent, "Share app via"));
                        }
                    }
                });
            }
            // Opens MORE_APPS_URL. Unlike the sibling rows, this call has no catch, so a missing
            // handler surfaces in the bind-level try only if it is thrown during binding, which it
            // is not.
            if (menuItem.iconRes == R.drawable.ic_more) {
                moduleHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        YoYo.with(Techniques.Shake).duration(500).playOn(view);
                        startActivitySafely(mActivity, new Intent( Intent.ACTION_VIEW,  Uri.parse(AppHelper.MORE_APPS_URL)));
                    }
                });
            }
            // The handler is attached only while AdManager.adsRemoved is false. Once ads are
            // removed, the row keeps the null listener set at the top of the bind and does nothing
            // when tapped.
            if (menuItem.iconRes == R.drawable.ic_menu_dontban && !AdManager.adsRemoved) {
                moduleHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        YoYo.with(Techniques.Shake).duration(500).playOn(view);
                        mFragment.removeAds();
                    }
                });
            }
            // Each tap asks AdManager to show an ad in this activity.
            if (menuItem.iconRes == R.drawable.ic_menu_star) {
                moduleHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        YoYo.with(Techniques.Shake).duration(500).playOn(view);
                        AdManager.showAd(mActivity);
                    }
                });
            }
            // The storage row shows info text, an info button and a spinner of storage volumes.
            // Its listener runs the move-data flow whenever a different volume is chosen.
            if (menuItem.iconRes == R.drawable.ic_menu_storage) {
                moduleHolder.storageInfo.setText(menuItem.info);
                moduleHolder.storageInfo.setVisibility(View.VISIBLE);
                moduleHolder.spinner.setVisibility(View.VISIBLE);
                moduleHolder.btnInfo.setVisibility(View.VISIBLE);
                moduleHolder.btnInfo.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        YoYo.with(Techniques.Shake).duration(500).playOn(view);
                        // Shows the current storage root path as a short toast.
                        Toast.makeText(mActivity, AppHelper.storageRootPath, Toast.LENGTH_SHORT).show();
                    }
                });
                // storageVolumes is a static list shared across binds. It is filled from AppUtils
                // only while it is empty, so later binds reuse the first result.
                if (AppHelper.storageVolumes.size() == 0) {
                    AppHelper.storageVolumes = AppUtils.getStorageVolumes(mActivity);
                }
                int size = AppHelper.storageVolumes.size();
                String[] labels = new String[size];
                // Label of the storage currently in use, or null. It is matched against each
                // volume label to find the preselected spinner index.
                String currentLabel = AppHelper.getStorageInfoPart(mActivity, true);
                int selectedIndex = -1;
                int index = 0;
                // Each label is copied in list order, so spinner index k is volume k. Example:
                // volumes [A, B] with currentLabel "B" gives labels [A, B] and selectedIndex 1.
                // When two labels are equal, the last match wins.
                for (AppUtils.StorageEntry entry : AppHelper.storageVolumes) {
                    labels[index] = entry.getLabel();
                    if (currentLabel != null && currentLabel.contentEquals(labels[index])) {
                        selectedIndex = index;
                    }
                    index++;
                }
                // current storage is not among the volumes: append it and select it
                if (selectedIndex == -1 && currentLabel != null) {
                    // Example: volumes [A, B] with currentLabel "C" gives labels [A, B, C] and
                    // selectedIndex 2. That extra index has no volume behind it, which the bounds
                    // check in onItemSelected handles.
                    String[] labelsWithCurrent = new String[(size + 1)];
                    for (int k = 0; k < size; k++) {
                        labelsWithCurrent[k] = labels[k];
                    }
                    labelsWithCurrent[size] = currentLabel;
                    labels = labelsWithCurrent;
                    selectedIndex = size;
                }
                // With no match and no current label, the first entry is preselected. An empty
                // label array also ends here with index 0.
                if (selectedIndex < 0) {
                    selectedIndex = 0;
                }
                // The spinner gets a fresh adapter on every bind, so its entries always reflect
                // the current storageVolumes and the current label.
                ArrayAdapter arrayAdapter = new ArrayAdapter(mActivity, R.layout.spinner, labels);
                arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                moduleHolder.spinner.setAdapter(arrayAdapter);
                ((RelativeLayout.LayoutParams) moduleHolder.itemTitle.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.spinner);
                // Passing false disables the selection animation. The spinner may still report
                // this selection to its listener later.
                moduleHolder.spinner.setSelection(selectedIndex, false);
                // Recording the preselected index here is what makes the listener ignore the
                // callback caused by the setSelection above.
                iItemSelected = selectedIndex;
                // Not cleared before setAdapter, unlike the style and theme rows. The
                // iItemSelected comparison in onItemSelected is what keeps bind-time callbacks
                // from acting.
                moduleHolder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                    }

                    // Wrapper used after the space warning is dismissed.
                    private void refreshFragment() {
                        mFragment.refreshData();
                    }

                    // Shown when the measured size of the old folder does not fit. Its only button
                    // dismisses the dialog and refreshes the fragment.
                    private void showSpaceWarning() {
                        AlertDialog warning = new AlertDialog.Builder(mActivity).create();
                        warning.setTitle(mActivity.getString(R.string.no_free_space_title));
                        warning.setMessage(mActivity.getString(R.string.no_free_space_none));
                        warning.setButton(DialogInterface.BUTTON_NEGATIVE, "Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dismissAndRefresh(dialogInterface, i);
                            }
                        });
                        warning.show();
                    }

                    // Dismisses the dialog, then posts the fragment refresh to the UI thread.
                    private void dismissAndRefresh(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        mActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                refreshFragment();
                            }
                        });
                    }

                    // Reached through runOnUiThread from the worker in moveStorage, because a
                    // Toast has to be shown from the UI thread.
                    private void showCopyError(Exception exc) {
                        // No toast appears when the exception has no message.
                        if (exc.getLocalizedMessage() != null) {
                            Toast.makeText(mActivity, "ERROR: " + exc.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                        }
                    }

                    // Runs on the UI thread after the copy attempt, whether it succeeded or
                    // failed. It closes the progress dialog, refreshes the list and marks index i
                    // as the accepted storage.
                    private void finishMove(ProgressDialog progressDialog, int i) {
                        progressDialog.dismiss();
                        mFragment.refreshData();
                        iItemSelected = i;
                    }

                    // runs on a worker thread: moves the old data folder to the new storage root
                    private void moveStorage(String oldRootPath, final ProgressDialog progressDialog, final int i) {
                        // oldRootPath was captured before the new storage was saved, while
                        // AppHelper.storageRootPath already holds the new root.
                        try {
                            File file = new File(oldRootPath);
                            // Copies only when the roots differ, ignoring case, and the old folder
                            // exists. Example: old "/X/data" and new "/x/DATA" match, so nothing
                            // is copied or deleted.
                            if (!oldRootPath.equalsIgnoreCase(AppHelper.storageRootPath) && file.exists()) {
                                FileUtils.copyDirectory(file, new File(AppHelper.storageRootPath));
                                // Runs only when copyDirectory returned without throwing. A failed
                                // copy jumps to the catch, so the old folder is kept.
                                FileUtils.deleteDirectory(file);
                            }
                        } catch (final Exception e) {
                            mActivity.runOnUiThread(new Runnable() {
                                public void run() {
                                    showCopyError(e);
                                }
                            });
                            e.printStackTrace();
                        } finally {
                            // The finally posts finishMove on every path, so the progress dialog
                            // is always dismissed and the list refreshed, even after an error.
                            mActivity.runOnUiThread(new Runnable() {
                                public void run() {
                                    finishMove(progressDialog, i);
                                }
                            });
                        }
                    }

                    // Positive answer to the move prompt. It dismisses the prompt, then on a new
                    // thread measures the old folder, checks free space and, if there is room,
                    // shows progress and starts the copy.
                    private void confirmMove(final String oldRootPath, final int i, DialogInterface dialogInterface, int which) {
                        dialogInterface.dismiss();
                        // The old tree is measured off the UI thread.
                        new Thread(() -> {
                        File file = new File(oldRootPath);
                        // A missing old folder counts as 0 bytes. sizeOfDirectory walks the whole
                        // tree before the dialog appears.
                        long sizeOfDirectory = file.exists() ? FileUtils.sizeOfDirectory(file) : 0;
                        // When space is short, the warning is posted to the UI thread and the flow
                        // stops. The storage choice saved before the prompt stays in place, and
                        // iItemSelected is not updated on this path.
                        if (!AppHelper.getInstance().hasFreeSpace(sizeOfDirectory)) {
                            mActivity.runOnUiThread(new Runnable() {
                                public void run() {
                                    showSpaceWarning();
                                }
                            });
                            return;
                        }
                        // ProgressDialog.show must run on the UI thread. It is created there, then
                        // the copy itself is handed to a second worker thread so the dialog can
                        // stay responsive.
                        mActivity.runOnUiThread(() -> {
                        final ProgressDialog progressDialog = ProgressDialog.show(mActivity, mActivity.getString(R.string.moving_title), mActivity.getString(R.string.moving_data), false, false);
                        new Thread(new Runnable() {
                            public void run() {
                                moveStorage(oldRootPath, progressDialog, i);
                            }
                        }).start();
                        });
                        }).start();
                    }

                    // Refreshes the list and records i as the accepted index, so the spinner does
                    // not prompt again for the same entry.
                    private void revertSelection(int i) {
                        mFragment.refreshData();
                        iItemSelected = i;
                    }

                    // Negative answer to the move prompt. The saved storage is not restored here:
                    // the data is simply not moved, and the selection i is accepted.
                    private void cancelMove(final int i, DialogInterface dialogInterface, int which) {
                        dialogInterface.dismiss();
                        AppHelper.getInstance().getActivity(mActivity).runOnUiThread(new Runnable() {
                            public void run() {
                                revertSelection(i);
                            }
                        });
                    }

                    // Used by the read-only notice. It only dismisses, with no refresh and no
                    // state change.
                    private static void closeDialog(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }

                    // Runs on the UI thread for each spinner selection, including the bind-time
                    // one. Only a selection different from iItemSelected starts the flow.
                    public void onItemSelected(AdapterView<?> adapterView, View view, final int i, long j) {
                        if (i != iItemSelected) {
                            // Captured before saveStorageInfo and setupStoragePaths run, so it
                            // still names the previous root for the later copy.
                            final String oldRootPath = AppHelper.storageRootPath;
                            // Rejects indexes that have no volume, such as the appended
                            // current-storage label. Example: with 2 volumes, picking index 2
                            // writes "Not Available!" into item 12 and rebinds it.
                            if (i >= AppHelper.storageVolumes.size() || i < 0) {
                                menuItems.get(12).info = "Not Available!";
                                notifyItemChanged(12);
                                return;
                            }
                            AppUtils.StorageEntry entry = AppHelper.storageVolumes.get(i);
                            // A read-only volume cannot hold data. After the notice, item 12 is
                            // rebound, which resets the spinner to the stored selection, and no
                            // storage is saved.
                            if (entry.readOnly) {
                                AlertDialog notSupported = new AlertDialog.Builder(mActivity).create();
                                notSupported.setMessage(mActivity.getString(R.string.not_supported_timeout));
                                notSupported.setButton(DialogInterface.BUTTON_NEGATIVE, "Ok", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        closeDialog(dialogInterface, i);
                                    }
                                });
                                notSupported.show();
                                // iItemSelected is left unchanged, so the rebind's own selection
                                // callback is ignored.
                                notifyItemChanged(12);
                                return;
                            }
                            // The choice is persisted and the paths rebuilt before any data is
                            // moved. This is why the move, space and cancel paths all run with the
                            // new root already in effect.
                            AppHelper.saveStorageInfo(mActivity, entry);
                            AppHelper.setupStoragePaths(mActivity, "MangaThai_DL", "MangaThai_CV");
                            // existing data only needs moving when something is stored
                            if (!menuItems.get(11).value.startsWith("0")) {
                                // A value in item 11 beginning with "0" skips this prompt. Any
                                // other value asks whether to move the existing data to the new
                                // root.
                                AlertDialog moveDialog = new AlertDialog.Builder(mActivity).create();
                                moveDialog.setMessage(mActivity.getString(R.string.restart_198));
                                moveDialog.setButton(DialogInterface.BUTTON_POSITIVE, mActivity.getString(R.string.otp_6580), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialogInterface, int which) {
                                        confirmMove(oldRootPath, i, dialogInterface, which);
                                    }
                                });
                                moveDialog.setButton(DialogInterface.BUTTON_NEGATIVE, mActivity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialogInterface, int which) {
                                        cancelMove(i, dialogInterface, which);
                                    }
                                });
                                moveDialog.show();
                                return;
                            }
                            // With nothing to move, the list is refreshed at once on the
                            // activity's UI thread.
                            AppHelper.getInstance().getActivity(mActivity).runOnUiThread(new Runnable() {
                                public void run() {
                                    refreshFragmentAfterDisplay();
                                }
                            });
                        }
                    }

                    private void refreshFragmentAfterDisplay() {
                        mFragment.refreshData();
                    }
                });
            }
            // Reading-direction spinner. Its index is stored directly as the default screen, so
            // positions 0 to 4 follow the order of screenLabels.
            if (menuItem.iconRes == R.drawable.ic_menu_style) {
                moduleHolder.spinner.setVisibility(View.VISIBLE);
                // The old listener is removed before setAdapter and setSelection, so a recycled
                // spinner does not fire the previous row's handler with this row's values.
                moduleHolder.spinner.setOnItemSelectedListener(null);
                String[] screenLabels = {mActivity.getString(R.string.trainDirectionUp), mActivity.getString(R.string.trainDirectionLeft), mActivity.getString(R.string.trainDirectionRight), mActivity.getString(R.string.trainDirectionDown), mActivity.getString(R.string.comicScoller)};
                ArrayAdapter arrayAdapter2 = new ArrayAdapter(mActivity, R.layout.spinner, screenLabels);
                arrayAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                moduleHolder.spinner.setAdapter(arrayAdapter2);
                ((RelativeLayout.LayoutParams) moduleHolder.itemTitle.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.spinner);
                // The stored index is used as a spinner position. It must be in the range 0 to 4
                // to match the five labels.
                moduleHolder.spinner.setSelection(AppHelper.getInstance().getDefaultScreen(mActivity), false);
                moduleHolder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                    }

                    // Every callback, including the one caused by the bind's setSelection, writes
                    // the index. When nothing changed, that write stores the same value again.
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long j) {
                        YoYo.with(Techniques.Shake).duration(500).playOn(view);
                        AppHelper.getInstance().setDefaultScreen(mActivity, i);
                    }
                });
            }
            // Theme spinner. Its labels and stored index both come from AppHelper, so their order
            // must agree.
            if (menuItem.iconRes == R.drawable.ic_menu_theme) {
                moduleHolder.spinner.setVisibility(View.VISIBLE);
                moduleHolder.spinner.setOnItemSelectedListener(null);
                String[] themeLabels = AppHelper.getThemeLabels(mActivity);
                ArrayAdapter arrayAdapter3 = new ArrayAdapter(mActivity, R.layout.spinner, themeLabels);
                arrayAdapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                moduleHolder.spinner.setAdapter(arrayAdapter3);
                ((RelativeLayout.LayoutParams) moduleHolder.itemTitle.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.spinner);
                moduleHolder.spinner.setSelection(AppHelper.getInstance().getThemeIndex(mActivity), false);
                moduleHolder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                    }

                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long j) {
                        YoYo.with(Techniques.Shake).duration(500).playOn(view);
                        // Comparing against the stored index keeps the bind-time callback, and any
                        // reselection of the current theme, from restarting the activity.
                        if (AppHelper.getInstance().getThemeIndex(mActivity) != i) {
                            AppHelper.getInstance().setChangeTheme(mActivity, i);
                            AppHelper.applyThemeById(mActivity, AppHelper.getInstance().getThemeIndex(mActivity));
                            // Resets this static counter to 5 before the activity's own class is
                            // passed to startActivityAndFinish.
                            AppHelper.storageRetryCount = 5;
                            AppHelper.startActivityAndFinish(mActivity, mActivity.getClass());
                        }
                    }
                });
            }
            // Auto-delete switch. setChecked runs before the listener is attached, so binding does
            // not write the preference back.
            if (menuItem.iconRes == R.drawable.ic_menu_flip) {
                ((RelativeLayout.LayoutParams) moduleHolder.itemTitle.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.switchButton);
                moduleHolder.switchButton.setVisibility(View.VISIBLE);
                moduleHolder.switchButton.setChecked(AppHelper.getInstance().isAutoDelete(mActivity));
                moduleHolder.switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        YoYo.with(Techniques.Shake).duration(500).playOn(compoundButton);
                        AppHelper.getInstance().setAutoDelete(mActivity, isChecked);
                    }
                });
            }
            // Page-number switch. It follows the same order as the other switches: the state is
            // set first, then the listener.
            if (menuItem.iconRes == R.drawable.ic_menu_order) {
                ((RelativeLayout.LayoutParams) moduleHolder.itemTitle.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.switchButton);
                moduleHolder.switchButton.setVisibility(View.VISIBLE);
                moduleHolder.switchButton.setChecked(AppHelper.getInstance().isPageNumberEnabled(mActivity));
                moduleHolder.switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        YoYo.with(Techniques.Shake).duration(500).playOn(compoundButton);
                        AppHelper.getInstance().setPageNumber(mActivity, isChecked);
                    }
                });
            }
            // Adult-content switch. Each toggle saves the new state immediately through AppHelper.
            if (menuItem.iconRes == R.drawable.ic_menu_adult) {
                ((RelativeLayout.LayoutParams) moduleHolder.itemTitle.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.switchButton);
                moduleHolder.switchButton.setVisibility(View.VISIBLE);
                moduleHolder.switchButton.setChecked(AppHelper.getInstance().isAdultContentEnabled(mActivity));
                moduleHolder.switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        YoYo.with(Techniques.Shake).duration(500).playOn(compoundButton);
                        AppHelper.getInstance().setAdultContent(mActivity, isChecked);
                    }
                });
            }
            if (menuItem.iconRes == R.drawable.ic_orientation) {
                ((RelativeLayout.LayoutParams) moduleHolder.itemTitle.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.segment_gravity);
                // The stored value goes straight into setRequestedOrientation, so it is an
                // ActivityInfo orientation constant. Only the two sensor-locked values have their
                // own button, and any other value shows auto.
                switch (AppHelper.getInstance().getScreenOrientation(mActivity)) {
                    case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
                        moduleHolder.segmentControl.check(R.id.landscapeOrientation);
                        break;
                    case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
                        moduleHolder.segmentControl.check(R.id.portaitOrientation);
                        break;
                    default:
                        moduleHolder.segmentControl.check(R.id.autoOrientation);
                        break;
                }
                moduleHolder.segmentControl.setVisibility(View.VISIBLE);
                // check() above runs before this listener is set, so the bind itself does not save
                // an orientation through this row's new handler.
                moduleHolder.segmentControl.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    public void onCheckedChanged(RadioGroup radioGroup, int i) {
                        YoYo.with(Techniques.Shake).duration(500).playOn(radioGroup);
                        if (i == R.id.autoOrientation) {
                            AppHelper.getInstance().setScreenOrientation(mActivity, ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                        } else if (i == R.id.landscapeOrientation) {
                            AppHelper.getInstance().setScreenOrientation(mActivity, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                        } else if (i == R.id.portaitOrientation) {
                            AppHelper.getInstance().setScreenOrientation(mActivity, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                        }
                        // Applies the stored orientation to the current activity right away. A
                        // checked id outside the three buttons saves nothing but still reapplies
                        // the stored value.
                        mActivity.setRequestedOrientation(AppHelper.getInstance().getScreenOrientation(mActivity));
                    }
                });
            }
            // Zoom-controls switch, using the platform's zoom icon as its row id rather than an
            // app drawable.
            if (menuItem.iconRes == android.R.drawable.ic_menu_zoom) {
                ((RelativeLayout.LayoutParams) moduleHolder.itemTitle.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.switchButton);
                moduleHolder.switchButton.setVisibility(View.VISIBLE);
                moduleHolder.switchButton.setChecked(AppHelper.getInstance().isZoomControlsEnabled(mActivity));
                moduleHolder.switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        YoYo.with(Techniques.Shake).duration(500).playOn(compoundButton);
                        AppHelper.getInstance().setZoomControls(mActivity, isChecked);
                    }
                });
            }
            // Notification switch. A toggle schedules or cancels background update checks before
            // saving the flag.
            if (menuItem.iconRes == R.drawable.ic_bell) {
                ((RelativeLayout.LayoutParams) moduleHolder.itemTitle.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.switchButton);
                moduleHolder.switchButton.setVisibility(View.VISIBLE);
                moduleHolder.switchButton.setChecked(AppHelper.getInstance().isNotificationEnabled(mActivity));
                moduleHolder.switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        YoYo.with(Techniques.Shake).duration(500).playOn(compoundButton);
                        // newer Android versions use a scheduled job, older ones an alarm
                        if (isChecked) {
                            // SDK_INT above N_MR1 means API 26 or higher uses the job. API 25 and
                            // below use the alarm receiver, and the same split decides which one
                            // to cancel.
                            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                                MangaThaiSite.getInstance().scheduleUpdateJob(mActivity);
                            } else {
                                NotificationEventReceiver.setupAlarm(mActivity);
                            }
                        } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                            MangaThaiSite.getInstance().cancelJobs(mActivity);
                        } else {
                            NotificationEventReceiver.removeAlarm(mActivity);
                        }
                        // The flag is saved after scheduling or cancelling, whichever branch ran.
                        AppHelper.getInstance().setNotification(mActivity, isChecked);
                    }
                });
            }
            // Opens DONATE_URL. Any Throwable, including a missing handler, is printed and the tap
            // does nothing else.
            if (menuItem.iconRes == R.drawable.ic_menu_heart) {
                moduleHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        YoYo.with(Techniques.Shake).duration(500).playOn(view);
                        try {
                            startActivitySafely(mActivity, new Intent( Intent.ACTION_VIEW,  Uri.parse(AppHelper.DONATE_URL)));
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
            // Opens an email chooser for a mailto URI. The subject tag includes the source name
            // from the RootInfo preferences, or an empty string when none is stored.
            if (menuItem.iconRes == R.drawable.ic_menu_contactus) {
                moduleHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        YoYo.with(Techniques.Shake).duration(500).playOn(view);
                        Intent intent = new Intent( Intent.ACTION_SENDTO,  Uri.fromParts("mailto", "support@reader-app.example", null));
                        intent.putExtra( Intent.EXTRA_SUBJECT, "[MangaWorld-Android][" + mActivity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).getString("MANGA-SOURCE-NAME", "") + "] v4.14.2");
                        startActivitySafely(mActivity, Intent.createChooser(intent, "Choose an Email client :"));
                    }
                });
            }
            // Opens FACEBOOK_PAGE_URL, with the same catch-and-print handling as the donate row.
            if (menuItem.iconRes == R.drawable.ic_menu_facebook) {
                moduleHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        YoYo.with(Techniques.Shake).duration(500).playOn(view);
                        try {
                            startActivitySafely(mActivity, new Intent( Intent.ACTION_VIEW,  Uri.parse(AppHelper.FACEBOOK_PAGE_URL)));
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
            // Opens PRIVACY_POLICY_URL. A failure is printed, not shown to the user.
            if (menuItem.iconRes == R.drawable.ic_menu_protect) {
                moduleHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        YoYo.with(Techniques.Shake).duration(500).playOn(view);
                        try {
                            startActivitySafely(mActivity, new Intent( Intent.ACTION_VIEW,  Uri.parse(AppHelper.PRIVACY_POLICY_URL)));
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
            // tapping a row with a switch toggles the switch
            int iconId = menuItem.iconRes;
            // These five ids are exactly the switch rows above. performClick toggles the switch,
            // which fires its change listener, so tapping the row and tapping the switch save the
            // same way.
            if (iconId == R.drawable.ic_menu_adult || iconId == R.drawable.ic_bell || iconId == android.R.drawable.ic_menu_zoom || iconId == R.drawable.ic_menu_flip || iconId == R.drawable.ic_menu_order) {
                moduleHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        moduleHolder.switchButton.performClick();
                    }
                });
            }
        } catch (Throwable e) {
            // Swallows any binding error so that one bad row does not crash the whole list.
            e.printStackTrace();
        }
        // On TV devices focus takes the place of touch, so the focused row turns gray and goes
        // back to the row's own background when it loses focus.
        if (AppHelper.isTelevision()) {
            // Set on every bind when running on a TV, even if the try above failed part way. The
            // colors mirror the bind rules: separators get the gradient, the highlighted row gets
            // its color, and all other rows get white.
            moduleHolder.itemView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                public void onFocusChange(View view, boolean hasFocus) {
                    if (hasFocus) {
                        view.setBackgroundColor(Color.LTGRAY);
                    } else if (menuItem.iconRes == 0) {
                        view.setBackgroundResource(R.drawable.gradient_gray_bg);
                    } else if (menuItem.iconRes == R.drawable.ic_favorite) {
                        view.setBackgroundColor(Color.parseColor("#FFFFCC"));
                    } else {
                        view.setBackgroundColor(Color.WHITE);
                    }
                }
            });
        }
    }

    /**
     * Inflates the configured row layout against the parent for correct layout params, without
     * attaching it, because RecyclerView attaches the view itself. The holder also receives the
     * activity.
     */
    @Override
    public SettingHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return new SettingHolder(this.mActivity, LayoutInflater.from(viewGroup.getContext()).inflate(this.layoutResourceId, viewGroup, false));
    }

    // startActivity wrapper with SafeDK logging; ignores a null intent
    public static void startActivitySafely(Activity activity,  Intent intent) {
        // Logs every call, including ones with a null intent. Exceptions from startActivity, such
        // as ActivityNotFoundException, pass through to the caller.
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent != null) {
            activity.startActivity(intent);
        }
    }

    /**
     * Row count is the list size. Handlers that change menuItems in place then notify single rows
     * instead of the whole list.
     */
    @Override
    public int getItemCount() {
        return this.menuItems.size();
    }
}
