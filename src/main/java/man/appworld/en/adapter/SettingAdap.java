/*
 * Binds a list of settings rows into a RecyclerView, and picks each row's behaviour by its icon
 * resource. Rows with icon 0 render as header banners, and each recognised icon gets its own click
 * action, switch, segmented control or spinner. onBindViewHolder first resets every control on the
 * recycled holder, then runs a chain of icon checks that wire only the controls that row needs,
 * reading and writing preferences through AppHelper and handing cache cleaning, ad removal and
 * refresh to the owning FragmentSetting. The storage spinner is the most involved path: switching
 * volumes can move downloaded files on background threads, with results posted back to the UI
 * thread, and iItemSelected is shared across bindings to tell real switches from the spinner
 * reporting its current selection. Intents launched from the row handlers go through
 * startActivitySafely, apart from the theme restart, which uses AppHelper.
 */
package man.appworld.en.adapter;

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
import man.appworld.en.activity.FragmentSetting;
import man.appworld.en.service.NotificationEventReceiver;
import man.appworld.module.SettingHolder;
import man.appworld.AppUtils;

import app.core.AdManager;
import app.core.SettingItem;
import app.core.MangaEnglishSource;

import org.apache.commons.io.FileUtils;

/**
 * The adapter keeps the caller's list reference, not a copy, so values changed here (the block
 * count, storage info) are the same objects the caller holds, and a notify call is needed before
 * the screen shows them.
 */
public class SettingAdap extends RecyclerView.Adapter<SettingHolder> {
    /**
     * Host activity, used as the context for every dialog, toast, preference read and intent
     * launch below.
     */
    private Activity mActivity;
    /**
     * Owning fragment, called back for cache cleaning, ad removal and data refresh after storage
     * changes.
     */
    private FragmentSetting mFragment;
    /**
     * Spinner position of the storage volume treated as current. It is set at bind time and after
     * a completed or declined move, and onItemSelected ignores any callback equal to it, so the
     * spinner reporting its own initial selection does not start a switch.
     */
    private int iItemSelected = 0;
    private int layoutResourceId;
    /**
     * Rows in display order. Some handlers address fixed positions in this list (11, 12 and 14)
     * instead of the bound position, so reordering the list changes which rows they read and
     * update.
     */
    private List<SettingItem> menuItems;

    public SettingAdap(FragmentSetting fragment, Activity activity, int layoutResourceId2, List<SettingItem> settingItems) {
        this.mActivity = activity;
        this.mFragment = fragment;
        this.layoutResourceId = layoutResourceId2;
        this.menuItems = settingItems;
    }

    /**
     * Header rows (icon 0) report as not enabled, and every row with an icon reports as enabled.
     * This is a plain method, not a RecyclerView override, so it has an effect only where
     * something calls it.
     */
    public boolean isEnabled(int i) {
        return menuItems.get(i).iconRes != 0;
    }
    
    @Override
    @NonNull
    public SettingHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // attachToRoot is false because RecyclerView attaches item views itself; the parent is
        // still passed so the layout's params are resolved against it.
        return new SettingHolder(mActivity, LayoutInflater.from(viewGroup.getContext()).inflate(layoutResourceId, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(@NonNull SettingHolder settingHolder, final int i) {
        // Positions past the end of the list and null entries return early and leave whatever the
        // recycled holder last showed.
        if (i >= menuItems.size()) return;
        final SettingItem settingItem = menuItems.get(i);
        if (settingItem == null) return;
        try {
            // Holders are recycled, so the previous row's click action is dropped first; rows that
            // set no listener below have none.
            settingHolder.itemView.setOnClickListener(null);
            // Header rows hide every control and show only the banner background.
            if (settingItem.iconRes == 0) {
                settingHolder.itemView.setBackgroundResource(R.drawable.into_border_banner);
                settingHolder.itemIcon.setVisibility(View.GONE);
                settingHolder.itemTitle.setVisibility(View.GONE);
                settingHolder.itemValue.setVisibility(View.GONE);
                settingHolder.storageInfo.setVisibility(View.GONE);
                settingHolder.btnInfo.setVisibility(View.GONE);
                settingHolder.segmentControl.setVisibility(View.GONE);
                settingHolder.switchButton.setVisibility(View.GONE);
                settingHolder.imageButton.setVisibility(View.GONE);
                settingHolder.spinner.setVisibility(View.GONE);
            } else {
                // The same colour the TV focus handler restores.
                settingHolder.itemView.setBackgroundColor(Color.WHITE);
                settingHolder.itemIcon.setVisibility(View.VISIBLE);
                settingHolder.itemTitle.setVisibility(View.VISIBLE);
                settingHolder.itemValue.setVisibility(View.VISIBLE);
                settingHolder.itemIcon.setImageResource(settingItem.iconRes);
                settingHolder.itemTitle.setText(settingItem.title);
                settingHolder.itemValue.setText(settingItem.value);
                settingHolder.btnInfo.setVisibility(View.INVISIBLE);
                settingHolder.storageInfo.setVisibility(View.GONE);
                settingHolder.segmentControl.setVisibility(View.INVISIBLE);
                settingHolder.switchButton.setVisibility(View.INVISIBLE);
                // The checked-change listener is removed before any setChecked call below.
                // Otherwise setting the state on a recycled switch would fire the previous row's
                // listener and write that row's preference.
                settingHolder.switchButton.setOnCheckedChangeListener(null);
                settingHolder.imageButton.setVisibility(View.INVISIBLE);
                settingHolder.spinner.setVisibility(View.INVISIBLE);
            }
            // This highlighted row opens an installed app when the package manager returns a
            // launch intent for its package. Otherwise it opens a page for that package built from
            // AppHelper.APPLINK_URL.
            if (settingItem.iconRes == R.drawable.ic_smile_header) {
                settingHolder.itemView.setBackgroundColor(Color.parseColor("#FFFFCC"));
                settingHolder.itemView.setOnClickListener(view -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(view);
                    try {
                        Intent launchIntentForPackage = mActivity.getPackageManager().getLaunchIntentForPackage("com.animeworldapp.three");
                        if (launchIntentForPackage == null) {
                            startActivitySafely(mActivity, new Intent(Intent.ACTION_VIEW, Uri.parse(AppHelper.APPLINK_URL + "com.animeworldapp.three")));
                        } else {
                            startActivitySafely(mActivity, launchIntentForPackage);
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                });
            }
            if (settingItem.iconRes == R.drawable.ic_clean_cache) {
                settingHolder.itemView.setOnClickListener(view -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(view);
                    // Cleaning is handled by the fragment.
                    mFragment.cleanData(false);
                });
            }
            // After confirmation, the stored source is cleared: the MANGA-SOURCE entry is removed
            // from the RootInfo preferences, Root is started with CLEAR_TASK and NEW_TASK so the
            // existing back stack is dropped, and this activity finishes.
            if (settingItem.iconRes == R.drawable.ic_action_logout) {
                settingHolder.itemView.setOnClickListener(view -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(view);
                    AlertDialog confirmDialog = new AlertDialog.Builder(mActivity).create();
                    confirmDialog.setMessage(mActivity.getString(R.string.change_source_confirm));
                    confirmDialog.setButton(DialogInterface.BUTTON_POSITIVE, mActivity.getString(R.string.ok), (dialogInterface, which) -> {
                        dialogInterface.dismiss();
                        // apply writes to disk asynchronously but updates the in-memory
                        // preferences at once, so Root sees the key removed when it starts.
                        mActivity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).edit().remove("MANGA-SOURCE").apply();
                        startActivitySafely(mActivity, new Intent(mActivity, Root.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK));
                        mActivity.finish();
                    });
                    // The negative button only closes the dialog and leaves the source unchanged.
                    confirmDialog.setButton(DialogInterface.BUTTON_NEGATIVE, mActivity.getString(R.string.no), (dialogInterface, which) -> dialogInterface.dismiss());
                    confirmDialog.show();
                });
            }
            // Opens a multi-choice dialog of blocked entries from the BLOCK string list, all
            // checked at first; unchecking an entry and pressing OK unblocks it.
            if (settingItem.iconRes == R.drawable.ic_blocked) {
                settingHolder.itemView.setOnClickListener(view -> {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                    builder.setTitle(mActivity.getString(R.string.settings_block_list));
                    // The entries are sorted for display. checkedItems indexes this sorted array, not the
                    // stored list, which is why removal below goes by value.
                    String[] strings = AppHelper.getInstance().getPrefs(mActivity).getStringList("BLOCK").toArray(new String[0]);
                    Arrays.sort(strings);
                    boolean[] checkedItems = new boolean[strings.length];
                    Arrays.fill(checkedItems, true);
                    // Each toggle only updates checkedItems in place; nothing is saved until OK.
                    builder.setMultiChoiceItems(strings, checkedItems, (dialog, id, isChecked) -> checkedItems[id] = isChecked);
                    builder.setPositiveButton("OK", (dialog, id) -> {
                        // The list is read from preferences again when OK is pressed, and
                        // unchecked names are removed by value. Example: stored [b, a] is shown as
                        // [a, b]; unchecking index 0 removes "a", leaving [b] and a count of 1.
                        // ArrayList.remove(Object) drops only the first match, so a name stored
                        // twice loses one copy.
                        ArrayList<String> stringList = AppHelper.getInstance().getPrefs(mActivity).getStringList("BLOCK");
                        for (int id2 = 0; id2 < checkedItems.length; id2++) {
                            if (!checkedItems[id2]) {
                                stringList.remove(strings[id2]);
                            }
                        }
                        AppHelper.getInstance().getPrefs(mActivity).putStringList("BLOCK", stringList);
                        // Writes the remaining count as text into the item at position 14, then
                        // re-binds the tapped position so its views are refreshed from the list.
                        menuItems.get(14).value = "" + stringList.size();
                        notifyItemRangeChanged(i, 1);
                    });
                    builder.setNegativeButton("Cancel", (dialog, id) -> dialog.dismiss());
                    builder.create().show();
                });
            }
            // When AppHelper.isNotBlacklistedPackage accepts this package name, the store's
            // market: scheme is tried first. startActivitySafely catches nothing, so a device
            // without a store app throws ActivityNotFoundException here, and the catch opens the
            // same listing as a web URL. Otherwise a fixed web store address is opened.
            if (settingItem.iconRes == R.drawable.ic_rate_review) {
                settingHolder.itemView.setOnClickListener(view -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(view);
                    String packageName = mActivity.getPackageName();
                    if (AppHelper.isNotBlacklistedPackage(packageName)) {
                        try {
                            startActivitySafely(mActivity, new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                        } catch (android.content.ActivityNotFoundException unused) {
                            startActivitySafely(mActivity, new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                        }
                    } else {
                        try {
                            startActivitySafely(mActivity, new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://store.example/?store_name=sample-store")));
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
            if (settingItem.iconRes == R.drawable.ic_share) {
                settingHolder.itemView.setOnClickListener(view -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(view);
                    try {
                        // sourceDir is the path of the installed base APK, which is sent as the
                        // attachment.
                        String apkPath = mActivity.getApplicationInfo().sourceDir;
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("application/vnd.android.package-archive");
                        intent.putExtra(Intent.EXTRA_SUBJECT, "Manga World - Best Manga Reader");
                        intent.putExtra(Intent.EXTRA_TEXT, "Download latest version at link: https://app.example");
                        intent.putExtra(Intent.EXTRA_STREAM, Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? FileProvider.getUriForFile(mActivity, "man.appworld.eight.provider", new File(apkPath)) : Uri.fromFile(new File(apkPath)));
                        // Lets the receiving app read the content URI.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivitySafely(mActivity, Intent.createChooser(intent, "Share app via"));
                    } catch (Throwable e) {
                        // Any failure, for example FileProvider rejecting a path it does not
                        // cover, falls back to sharing the text alone.
                        Intent textIntent = new Intent(Intent.ACTION_SEND);
                        textIntent.setType("text/plain");
                        textIntent.putExtra(Intent.EXTRA_SUBJECT, "Manga World - Best Manga Reader");
                        textIntent.putExtra(Intent.EXTRA_TEXT, "Download latest version at link: https://app.example");
                        startActivitySafely(mActivity, Intent.createChooser(textIntent, "Share app via"));
                    }
                });
            }
            if (settingItem.iconRes == R.drawable.ic_menu_love) {
                settingHolder.itemView.setOnClickListener(view -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(view);
                    // Opens the fixed AppHelper.MORE_APPS_URL address.
                    startActivitySafely(mActivity, new Intent(Intent.ACTION_VIEW, Uri.parse(AppHelper.MORE_APPS_URL)));
                });
            }
            // Once AdManager.adsRemoved is set, this row gets no click listener, because the
            // listener was already cleared at the start of binding.
            if (settingItem.iconRes == R.drawable.ic_remove_ads && !AdManager.adsRemoved) {
                settingHolder.itemView.setOnClickListener(view -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(view);
                    mFragment.removeAds();
                });
            }
            if (settingItem.iconRes == R.drawable.ic_setting) {
                settingHolder.itemView.setOnClickListener(view -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(view);
                    // This row opens AdManager's remove-ads dialog.
                    AdManager.showRemoveAdsDialog(mActivity);
                });
            }
            if (settingItem.iconRes == R.drawable.ic_storage_write) {
                // The storage row shows the volume info text, the volume spinner and an info
                // button.
                settingHolder.storageInfo.setText(settingItem.info);
                settingHolder.storageInfo.setVisibility(View.VISIBLE);
                settingHolder.spinner.setVisibility(View.VISIBLE);
                settingHolder.btnInfo.setVisibility(View.VISIBLE);
                settingHolder.btnInfo.setOnClickListener(view -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(view);
                    // The info button shows the current storage root path as a toast.
                    Toast.makeText(mActivity, AppHelper.storageRootPath, Toast.LENGTH_SHORT).show();
                });
                // Volumes are scanned once and kept in AppHelper.storageVolumes; the scan runs
                // again only while that list is empty.
                if (AppHelper.storageVolumes.size() == 0) {
                    AppHelper.storageVolumes = AppUtils.getStorageVolumes(mActivity);
                }
                String[] arrayList = new String[AppHelper.storageVolumes.size()];
                // Labels are the volume paths, and the current storage path is matched against
                // them. contentEquals compares characters exactly, so a path that differs in case
                // or by a trailing slash is not matched.
                String currentPath = AppHelper.getStorageInfoPart(mActivity, true);
                int position = -1;
                int counter = 0;
                for (AppUtils.StorageEntry item : AppHelper.storageVolumes) {
                    arrayList[counter] = item.getPath();
                    if (currentPath != null && currentPath.contentEquals(arrayList[counter])) {
                        position = counter;
                    }
                    counter++;
                }
                // The current path is not among the scanned volumes: append it and select it
                if (position == -1 && currentPath != null) {
                    // Example: volumes [A, B] with current path C give labels [A, B, C] and
                    // position 2. That extra label has no StorageEntry behind it, which is why
                    // onItemSelected checks the index against storageVolumes.size().
                    String[] temp = new String[counter + 1];
                    for (int temp_index = 0; temp_index < counter; temp_index++) {
                        temp[temp_index] = arrayList[temp_index];
                    }
                    temp[counter] = currentPath;
                    arrayList = temp;
                    position = counter;
                }
                // With no current path and no match, the first volume is selected.
                if (position < 0) position = 0;
                ArrayAdapter arrayAdapter = new ArrayAdapter<>(mActivity, R.layout.support_simple_spinner_dropdown_item, arrayList);
                arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                settingHolder.spinner.setAdapter(arrayAdapter);
                ((RelativeLayout.LayoutParams) settingHolder.itemTitle.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.spinner);
                // Selection is set without animation, and iItemSelected takes the same position.
                // When the spinner later reports this selection to the listener, the callback sees
                // no change and does nothing.
                settingHolder.spinner.setSelection(position, false);
                iItemSelected = position;
                settingHolder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                    }

                    @Override
                    public void onItemSelected(AdapterView<?> av, View view, int storagePosition, long lo) {
                        // Only a position different from the recorded one starts a switch.
                        if (storagePosition != iItemSelected) {
                            // sPath is read before saveStorageInfo and setupStoragePaths run, so
                            // it holds the root in effect before the switch; the copy step later
                            // compares it with AppHelper.storageRootPath as read afterwards.
                            final String sPath = AppHelper.storageRootPath;
                            if (storagePosition < AppHelper.storageVolumes.size() && storagePosition >= 0) {
                                AppUtils.StorageEntry selectedStorage = AppHelper.storageVolumes.get(storagePosition);
                                // A read-only volume is refused with a dialog before anything is
                                // saved, and the item at position 12 is re-bound.
                                if (selectedStorage.readOnly) {
                                    AlertDialog iDialog = new AlertDialog.Builder(mActivity).create();
                                    iDialog.setMessage(mActivity.getString(R.string.storage_unavailable));
                                    iDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Ok", (dialogInterface, id) -> dialogInterface.dismiss());
                                    iDialog.show();
                                    notifyItemChanged(12);
                                    return;
                                }
                                // The new volume is saved and the paths are set up before the user
                                // confirms any move. If the user declines below, the new volume
                                // stays selected and no files move.
                                AppHelper.saveStorageInfo(mActivity, selectedStorage);
                                AppHelper.setupStoragePaths(mActivity, "MangaOnline_DL", "MangaOnline_CV2");
                                // The value text of the item at position 11 is checked: if it
                                // starts with "0", the move dialog is skipped and only a refresh
                                // runs.
                                if (menuItems.get(11).value.startsWith("0")) {
                                    AppHelper.getInstance().getActivity(mActivity).runOnUiThread(() -> refreshFromCallback());
                                } else {
                                    final AlertDialog confirmDialog = new AlertDialog.Builder(mActivity).create();
                                    confirmDialog.setMessage(mActivity.getString(R.string.storage_move_confirm));
                                    confirmDialog.setButton(DialogInterface.BUTTON_POSITIVE, mActivity.getString(R.string.ok), (dialogInterface, id) -> {
                                        dialogInterface.dismiss();
                                        // The old tree is measured off the UI thread.
                                        new Thread(() -> {
                                        File oldStorage = new File(sPath);
                                        // sizeOfDirectory walks the whole old tree; a missing tree
                                        // counts as 0 bytes.
                                        long dirSize = oldStorage.exists() ? FileUtils.sizeOfDirectory(oldStorage) : 0L;
                                        // When hasFreeSpace rejects the size, the user is told on
                                        // the UI thread, no files move, and the fragment refresh
                                        // waits until that dialog is dismissed.
                                        if (!AppHelper.getInstance().hasFreeSpace(dirSize)) {
                                            mActivity.runOnUiThread(() -> {
                                                android.app.AlertDialog myAlertDialog = new android.app.AlertDialog.Builder(mActivity).create();
                                                myAlertDialog.setTitle(mActivity.getString(R.string.storage_no_space_title));
                                                myAlertDialog.setMessage(mActivity.getString(R.string.storage_no_space_message));
                                                myAlertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Ok", (dialogInterface1, id1) -> {
                                                    dialogInterface1.dismiss();
                                                    mActivity.runOnUiThread(() -> refreshFromCallback());
                                                });
                                                myAlertDialog.show();
                                            });
                                            return;
                                        }
                                        mActivity.runOnUiThread(() -> {
                                        // The progress dialog is created on the UI thread and
                                        // cannot be cancelled. The copy runs on a second worker
                                        // thread, and its finally block is the only place that
                                        // dismisses the dialog.
                                        final ProgressDialog mProgressDialog = ProgressDialog.show(mActivity, mActivity.getString(R.string.storage_moving), mActivity.getString(R.string.please_wait), false, false);
                                        // Move the downloaded files from the old storage root to the new one
                                        new Thread(() -> {
                                            try {
                                                File oldStorage2 = new File(sPath);
                                                // The copy happens only when the old and new roots
                                                // differ, ignoring case. The old tree is deleted
                                                // only after copyDirectory returns without throwing,
                                                // so a failed copy leaves the originals in place.
                                                if (!sPath.equalsIgnoreCase(AppHelper.storageRootPath)) {
                                                    if (oldStorage2.exists()) {
                                                        FileUtils.copyDirectory(oldStorage2, new File(AppHelper.storageRootPath));
                                                        FileUtils.deleteDirectory(oldStorage2);
                                                    }
                                                }
                                            } catch (Exception e) {
                                                // The error toast is posted only when the exception
                                                // carries a message.
                                                mActivity.runOnUiThread(() -> {
                                                    if (e.getLocalizedMessage() != null) {
                                                        Toast.makeText(mActivity, "ERROR: " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                                                    }
                                                });
                                                e.printStackTrace();
                                            } finally {
                                                // Runs after success and failure alike. It dismisses
                                                // the dialog, refreshes the fragment, and records
                                                // the new position so later callbacks for it are
                                                // ignored.
                                                mActivity.runOnUiThread(() -> {
                                                    mProgressDialog.dismiss();
                                                    mFragment.refreshData();
                                                    iItemSelected = storagePosition;
                                                });
                                            }
                                        }).start();
                                        });
                                        }).start();
                                    });
                                    // Declining keeps the volume already saved above, refreshes,
                                    // and records the new position without moving any files.
                                    confirmDialog.setButton(DialogInterface.BUTTON_NEGATIVE, mActivity.getString(R.string.no), (dialogInterface, id) -> {
                                        dialogInterface.dismiss();
                                        AppHelper.getInstance().getActivity(mActivity).runOnUiThread(() -> refreshFromUi(storagePosition));
                                    });
                                    confirmDialog.show();
                                }
                            } else {
                                // The appended current-path label has no StorageEntry, so choosing
                                // it writes "Not Available!" into the info of the item at position
                                // 12 and re-binds that item.
                                menuItems.get(12).info = "Not Available!";
                                notifyItemChanged(12);
                            }
                        }
                    }

                    // Refreshes the fragment and records the given position as current.
                    // refreshFromCallback, used on the no-data and no-space paths, refreshes but
                    // leaves iItemSelected as it was.
                    private void refreshFromUi(int storagePosition) {
                        mFragment.refreshData();
                        iItemSelected = storagePosition;
                    }

                    private void refreshFromCallback() {
                        mFragment.refreshData();
                    }
                });
            }
            // The stored default screen is an index into these five labels in this fixed order:
            // home 0, favorites 1, follow 2, download 3, recent 4.
            if (settingItem.iconRes == R.drawable.ic_action_screen) {
                settingHolder.spinner.setVisibility(View.VISIBLE);
                // The listener is cleared before setAdapter and setSelection, so a listener left
                // on the recycled spinner by another row does not receive those changes.
                settingHolder.spinner.setOnItemSelectedListener(null);
                String[] strings = {mActivity.getString(R.string.drawer_home), mActivity.getString(R.string.drawer_favorites), mActivity.getString(R.string.drawer_follow), mActivity.getString(R.string.drawer_download), mActivity.getString(R.string.drawer_recent)};
                ArrayAdapter screenAdapter = new ArrayAdapter<>(mActivity, R.layout.support_simple_spinner_dropdown_item, strings);
                screenAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                settingHolder.spinner.setAdapter(screenAdapter);
                ((RelativeLayout.LayoutParams) settingHolder.itemTitle.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.spinner);
                settingHolder.spinner.setSelection(AppHelper.getInstance().getDefaultScreen(mActivity), false);
                settingHolder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                    }

                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long j) {
                        YoYo.with(Techniques.Shake).duration(500).playOn(view);
                        // Every reported selection is stored as the default screen index,
                        // including the initial one when the spinner reports it.
                        AppHelper.getInstance().setDefaultScreen(mActivity, i);
                    }
                });
            }
            if (settingItem.iconRes == R.drawable.ic_action_theme) {
                settingHolder.spinner.setVisibility(View.VISIBLE);
                settingHolder.spinner.setOnItemSelectedListener(null);
                // Theme labels come from AppHelper, and the spinner position is used directly as
                // the theme index.
                String[] themeLabels = AppHelper.getThemeLabels(mActivity);
                ArrayAdapter themeAdapter = new ArrayAdapter<>(mActivity, R.layout.support_simple_spinner_dropdown_item, themeLabels);
                themeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                settingHolder.spinner.setAdapter(themeAdapter);
                ((RelativeLayout.LayoutParams) settingHolder.itemTitle.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.spinner);
                settingHolder.spinner.setSelection(AppHelper.getInstance().getThemeIndex(mActivity), false);
                settingHolder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                    }

                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long j) {
                        YoYo.with(Techniques.Shake).duration(500).playOn(view);
                        // Comparing with the stored index keeps the spinner's report of its
                        // initial selection from restarting the activity. A real change is stored,
                        // applied through applyThemeById, and then the activity is restarted.
                        if (AppHelper.getInstance().getThemeIndex(mActivity) != i) {
                            AppHelper.getInstance().setChangeTheme(mActivity, i);
                            AppHelper.applyThemeById(mActivity, AppHelper.getInstance().getThemeIndex(mActivity));
                            AppHelper.storageRetryCount = 5;
                            AppHelper.startActivityAndFinish(mActivity, mActivity.getClass());
                        }
                    }
                });
            }
            // Switch rows follow one pattern: the title is laid out left of the switch, the
            // checked state is read from AppHelper before the listener is attached, and each
            // toggle writes straight back through the matching setter.
            if (settingItem.iconRes == R.drawable.ic_auto_delete) {
                ((RelativeLayout.LayoutParams) settingHolder.itemTitle.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.switchButton);
                settingHolder.switchButton.setVisibility(View.VISIBLE);
                settingHolder.switchButton.setChecked(AppHelper.getInstance().isAutoDelete(mActivity));
                settingHolder.switchButton.setOnCheckedChangeListener((compoundButton, b) -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(compoundButton);
                    AppHelper.getInstance().setAutoDelete(mActivity, b);
                });
            }
            if (settingItem.iconRes == R.drawable.ic_page_number) {
                ((RelativeLayout.LayoutParams) settingHolder.itemTitle.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.switchButton);
                settingHolder.switchButton.setVisibility(View.VISIBLE);
                settingHolder.switchButton.setChecked(AppHelper.getInstance().isPageNumberEnabled(mActivity));
                settingHolder.switchButton.setOnCheckedChangeListener((compoundButton, b) -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(compoundButton);
                    AppHelper.getInstance().setPageNumber(mActivity, b);
                });
            }
            if (settingItem.iconRes == R.drawable.ic_adult) {
                ((RelativeLayout.LayoutParams) settingHolder.itemTitle.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.switchButton);
                settingHolder.switchButton.setVisibility(View.VISIBLE);
                settingHolder.switchButton.setChecked(AppHelper.getInstance().isAdultContentEnabled(mActivity));
                settingHolder.switchButton.setOnCheckedChangeListener((compoundButton, b) -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(compoundButton);
                    AppHelper.getInstance().setAdultContent(mActivity, b);
                });
            }
            // The stored orientation maps to a segment: sensor landscape to Landscape, sensor
            // portrait to Portrait, and any other value to Auto.
            if (settingItem.iconRes == R.drawable.ic_orientation) {
                ((RelativeLayout.LayoutParams) settingHolder.itemTitle.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.segment_gravity);
                int currentOrientation = AppHelper.getInstance().getScreenOrientation(mActivity);
                if (currentOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
                    settingHolder.segmentControl.check(R.id.btnLandscape);
                } else if (currentOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
                    settingHolder.segmentControl.check(R.id.btnPortrait);
                } else {
                    settingHolder.segmentControl.check(R.id.btnAutoMode);
                }
                settingHolder.segmentControl.setVisibility(View.VISIBLE);
                // Each segment id maps to one ActivityInfo constant; an id matching none of them
                // stores nothing but still re-applies the stored value.
                settingHolder.segmentControl.setOnCheckedChangeListener((radioGroup, checkedId) -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(radioGroup);
                    if (checkedId == R.id.btnPortrait) {
                        AppHelper.getInstance().setScreenOrientation(mActivity, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                    } else if (checkedId == R.id.btnAutoMode) {
                        AppHelper.getInstance().setScreenOrientation(mActivity, ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    } else if (checkedId == R.id.btnLandscape) {
                        AppHelper.getInstance().setScreenOrientation(mActivity, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    }
                    // The value is read back from AppHelper and applied to the activity
                    // immediately, so the new orientation takes effect without a restart.
                    mActivity.setRequestedOrientation(AppHelper.getInstance().getScreenOrientation(mActivity));
                });
            }
            if (settingItem.iconRes == android.R.drawable.ic_menu_zoom) {
                ((RelativeLayout.LayoutParams) settingHolder.itemTitle.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.switchButton);
                settingHolder.switchButton.setVisibility(View.VISIBLE);
                settingHolder.switchButton.setChecked(AppHelper.getInstance().isZoomControlsEnabled(mActivity));
                settingHolder.switchButton.setOnCheckedChangeListener((compoundButton, b) -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(compoundButton);
                    AppHelper.getInstance().setZoomControls(mActivity, b);
                });
            }
            if (settingItem.iconRes == R.drawable.ic_notif) {
                ((RelativeLayout.LayoutParams) settingHolder.itemTitle.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.switchButton);
                settingHolder.switchButton.setVisibility(View.VISIBLE);
                settingHolder.switchButton.setChecked(AppHelper.getInstance().isNotificationEnabled(mActivity));
                settingHolder.switchButton.setOnCheckedChangeListener((compoundButton, b) -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(compoundButton);
                    if (b) {
                        // API 26 and above use the MangaEnglishSource path; 25 and below schedule through
                        // NotificationEventReceiver alarms.
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                            MangaEnglishSource.getInstance().startNotifications(mActivity);
                        } else {
                            NotificationEventReceiver.setupAlarm(mActivity);
                        }
                    } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                        MangaEnglishSource.getInstance().stopNotifications(mActivity);
                    } else {
                        NotificationEventReceiver.removeAlarm(mActivity);
                    }
                    // The preference is stored after scheduling or cancelling, both when enabling
                    // and when disabling.
                    AppHelper.getInstance().setNotification(mActivity, b);
                });
            }
            if (settingItem.iconRes == R.drawable.ic_action_donate) {
                settingHolder.itemView.setOnClickListener(view -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(view);
                    try {
                        // Opens the fixed AppHelper.DONATE_URL address; any error is only logged.
                        startActivitySafely(mActivity, new Intent(Intent.ACTION_VIEW, Uri.parse(AppHelper.DONATE_URL)));
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                });
            }
            if (settingItem.iconRes == R.drawable.ic_action_contact) {
                settingHolder.itemView.setOnClickListener(view -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(view);
                    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "feedback@app.example", null));
                    // The mail subject carries the selected source's name from the RootInfo
                    // preferences, empty when none is stored, followed by a fixed version tag.
                    intent.putExtra(Intent.EXTRA_SUBJECT, "[MangaWorld-Android][" + mActivity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).getString("MANGA-SOURCE-NAME", "") + "] v4.14.2");
                    startActivitySafely(mActivity, Intent.createChooser(intent, "Choose an Email client :"));
                });
            }
            if (settingItem.iconRes == R.drawable.ic_action_facebook) {
                settingHolder.itemView.setOnClickListener(view -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(view);
                    try {
                        // Opens the fixed AppHelper.FACEBOOK_PAGE_URL address; any error is only
                        // logged.
                        startActivitySafely(mActivity, new Intent(Intent.ACTION_VIEW, Uri.parse(AppHelper.FACEBOOK_PAGE_URL)));
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                });
            }
            if (settingItem.iconRes == R.drawable.ic_privacy_policy) {
                settingHolder.itemView.setOnClickListener(view -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(view);
                    try {
                        // Opens the fixed AppHelper.PRIVACY_POLICY_URL address; any error is only
                        // logged.
                        startActivitySafely(mActivity, new Intent(Intent.ACTION_VIEW, Uri.parse(AppHelper.PRIVACY_POLICY_URL)));
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                });
            }
            // Tapping a switch row toggles its switch
            if (settingItem.iconRes == R.drawable.ic_adult || settingItem.iconRes == R.drawable.ic_notif || settingItem.iconRes == android.R.drawable.ic_menu_zoom || settingItem.iconRes == R.drawable.ic_auto_delete || settingItem.iconRes == R.drawable.ic_page_number) {
                // Set after the switch wiring above, so for these icons it is the row's only click
                // listener. performClick toggles the switch, which fires its checked-change
                // listener and saves the value.
                settingHolder.itemView.setOnClickListener(view -> settingHolder.switchButton.performClick());
            }
        } catch (Throwable e) {
            // An exception during binding is logged and leaves the row partly set up; the TV focus
            // listener below is still installed.
            e.printStackTrace();
        }
        // On TV the focused row is shown light gray; losing focus restores the row's own background.
        if (AppHelper.isTelevision()) {
            settingHolder.itemView.setOnFocusChangeListener((v, hasFocus) -> {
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
     * Logs a fixed marker string, ignores a null intent, and otherwise calls startActivity
     * directly. It catches nothing, so ActivityNotFoundException and other launch errors reach the
     * caller, which the rate handler's web fallback relies on.
     */
    public static void startActivitySafely(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }

    @Override
    public int getItemCount() {
        // Counts every row, headers included.
        return menuItems.size();
    }
}
