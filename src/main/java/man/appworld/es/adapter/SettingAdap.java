/*
 * Binds a list of SettingItem rows into a settings screen, choosing each row's look and behaviour
 * by its iconRes value. The value decides the controls: a click action, a spinner, a switch or a
 * three-way segment. Most rows read their current value from AppHelper preferences and write the
 * user's change straight back. Some delegate to the hosting FragmentSetting instead: cleanData,
 * removeAds and refreshData. The storage row is the most involved. It builds its spinner from the
 * detected storage volumes, saves a new choice, and can move downloaded files to the new location
 * using two background threads.
 */
package man.appworld.es.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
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
import man.appworld.es.activity.FragmentSetting;
import man.appworld.es.service.NotificationEventReceiver;
import man.appworld.module.SettingHolder;
import man.appworld.AppUtils;

import app.core.AdManager;
import app.core.SettingItem;
import app.core.MangaSpanishSource;

import org.apache.commons.io.FileUtils;

/**
 * RecyclerView adapter over a caller-supplied list of SettingItem rows. The list is held by
 * reference and read by position, including fixed indexes 11, 12 and 14 in the storage and
 * block-list handlers. The field iItemSelected holds the storage spinner index last bound or
 * accepted. Its listener compares each new selection against it, so a repeated or initial
 * selection does nothing.
 */
public class SettingAdap extends RecyclerView.Adapter<SettingHolder> {

    // Global variables
    private int iItemSelected = 0;
    private Activity mActivity;
    private FragmentSetting mFragment;
    private int layoutResourceId;
    private List<SettingItem> menuItems;

    /**
     * Stores the list itself, not a copy, so changes made by the caller or by this adapter show on
     * the next bind. layoutResourceId is the row layout inflated for every holder.
     */
    public SettingAdap(final FragmentSetting mFragment, final Activity mActivity, final int layoutResourceId, final List<SettingItem> data) {
        this.mActivity = mActivity;
        this.mFragment = mFragment;
        this.layoutResourceId = layoutResourceId;
        this.menuItems = data;
    }

    /**
     * A row whose iconRes is 0 counts as disabled. onBindViewHolder hides all of that row's child
     * views, so it shows only its selection background.
     */
    public boolean isEnabled(int position) {

        SettingItem imgItem = menuItems.get(position);

        return imgItem.iconRes != 0;
    }

    /**
     * On bind view holder
     *
     * @param holder   holder
     * @param position position
     */
    @Override
    public void onBindViewHolder(@NonNull final SettingHolder holder, final int position) {

        // Guards against a bind for a position past the end of the list, for example while the
        // list is shrinking before a notify call; the row is then left as it was.
        if (position >= menuItems.size()) return;

        final SettingItem menuItem = menuItems.get(position);
        // A null entry leaves the recycled view untouched rather than throwing.
        if (menuItem == null) return;

        // Everything up to the focus handling runs inside one catch-all block, so one failing row
        // cannot crash the list.
        try {

            // Holders are recycled, so the click listener from the last item bound here is cleared
            // first. Only the icon blocks below that set a new one make the row clickable.
            holder.itemView.setOnClickListener(null);
            // Resets every optional control for the recycled view. Each icon-specific block below
            // then turns on only the controls it uses.
            if (menuItem.iconRes == 0) {

                holder.itemView.setBackgroundResource(R.drawable.default_item_selection_bg);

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

                holder.itemIcon.setImageResource(menuItem.iconRes);
                holder.itemTitle.setText(menuItem.title);
                holder.itemValue.setText(menuItem.value);

                // INVISIBLE rather than GONE keeps the controls' space in the layout. Title rules
                // such as LEFT_OF spinner still have an anchor to measure against.
                holder.btnInfo.setVisibility(View.INVISIBLE);
                holder.storageInfo.setVisibility(View.GONE);
                holder.segmentControl.setVisibility(View.INVISIBLE);
                holder.switchButton.setVisibility(View.INVISIBLE);
                // The old switch listener is removed before any block calls setChecked. Otherwise
                // setting the recycled switch's state would fire the previous item's handler and
                // write its preference.
                holder.switchButton.setOnCheckedChangeListener(null);
                holder.imageButton.setVisibility(View.INVISIBLE);
                holder.spinner.setVisibility(View.INVISIBLE);

            }

            // This row gets a tinted background that the TV focus handler restores later. A click
            // launches the app with the given package name through its launch intent, or opens
            // AppHelper.APPLINK_URL plus that package name when it is not installed.
            if (menuItem.iconRes == R.drawable.st_123) {

                holder.itemView.setBackgroundColor(Color.parseColor("#FFFFCC"));
                holder.itemView.setOnClickListener(v -> {

                    YoYo.with(Techniques.Shake)
                        .duration(500)
                        .playOn(v);

                    try {
                        PackageManager pm = mActivity.getPackageManager();
                        Intent intent = pm.getLaunchIntentForPackage("com.animeworldapp.three");

                        if (intent == null) {
                            // Not installed: open the store page instead
                            Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(AppHelper.APPLINK_URL + "com.animeworldapp.three"));
                            safeStartActivity(mActivity, it);
                        } else
                            safeStartActivity(mActivity, intent);

                    } catch (Throwable t) {
                        // Any failure while resolving or starting the intent is only logged; the
                        // click then has no visible effect.
                        t.printStackTrace();
                    }
                });

            }

            // Asks the fragment to clean data; the false argument is passed as is.
            if (menuItem.iconRes == R.drawable.ic_autorenew) {
                holder.itemView.setOnClickListener(v -> {

                    YoYo.with(Techniques.Shake)
                        .duration(500)
                        .playOn(v);

                    mFragment.cleanData(false);
                });

            }

            // Shows a yes/no dialog. Yes forgets the stored source and restarts at Root; no just
            // closes the dialog.
            if (menuItem.iconRes == R.drawable.logout) {
                holder.itemView.setOnClickListener(v -> {

                    YoYo.with(Techniques.Shake)
                        .duration(500)
                        .playOn(v);

                    AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
                    alertDialog.setMessage(mActivity.getString(R.string.select_source));
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, mActivity.getString(R.string.yes), (dialog, selectedButton) -> {
                        dialog.dismiss();

                        SharedPreferences sharedPreferences = mActivity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
                        SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
                        // Removing MANGA-SOURCE from the RootInfo preferences makes the stored
                        // source choice absent when Root starts again.
                        prefsEditor.remove("MANGA-SOURCE").apply();

                        Intent i = new Intent(mActivity, Root.class);
                        // CLEAR_TASK with NEW_TASK drops the whole current task, and finish()
                        // closes this activity. The back button cannot return to the old settings
                        // screen.
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);

                        safeStartActivity(mActivity, i);
                        mActivity.finish();

                    });

                    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, mActivity.getString(R.string.no), (dialog, selectedButton) -> dialog.dismiss());

                    alertDialog.show();
                });

            }

            // Shows the BLOCK string list from preferences as a dialog of checkboxes. Unticking
            // entries and pressing OK removes them from the stored list.
            if (menuItem.iconRes == R.drawable.bloks) {
                holder.itemView.setOnClickListener(v -> {

                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                    builder.setTitle(mActivity.getString(R.string.blokcedtitle));

                    // Get blocklist from prefs preference
                    ArrayList<String> blockList = AppHelper.getInstance().getPrefs(mActivity).getStringList("BLOCK");
                    // The names are sorted for display only. checkedAnimeNames is indexed in the
                    // same sorted order, so index i in both arrays always refers to the same name.
                    final String[] animeNames = blockList.toArray(new String[0]);
                    Arrays.sort(animeNames);

                    final boolean[] checkedAnimeNames = new boolean[animeNames.length];
                    // Every entry starts ticked, because each one is currently blocked; the dialog
                    // can only unblock.
                    Arrays.fill(checkedAnimeNames, true);

                    // The checkbox callback records each toggle in the array that the OK handler
                    // reads later.
                    builder.setMultiChoiceItems(animeNames, checkedAnimeNames, (dialog, whichButton, isChecked) -> checkedAnimeNames[whichButton] = isChecked);

                    builder.setPositiveButton("OK", (dialog, whichButton) -> {
                        // remove the de-selected animelist from blocklist
                        ArrayList<String> blockList2 = AppHelper.getInstance().getPrefs(mActivity).getStringList("BLOCK");
                        // The list is re-read from preferences at OK time, and each unticked name
                        // is removed by value. Example: stored ["B","A"] shows as A, B; unticking
                        // A stores ["B"] and sets the count to "1".
                        for (int i = 0; i < checkedAnimeNames.length; i++) {
                            if (!checkedAnimeNames[i])
                                blockList2.remove(animeNames[i]);
                        }

                        AppHelper.getInstance().getPrefs(mActivity).putStringList("BLOCK", blockList2);

                        // Writes the new count into the item at index 14 and asks RecyclerView to
                        // rebind the clicked row.
                        SettingItem iCount = menuItems.get(14);
                        iCount.value = "" + blockList2.size();
                        notifyItemRangeChanged(position, 1);
                    });

                    builder.setNegativeButton("Cancel", (dialog, whichButton) -> dialog.dismiss());
                    builder.create().show();
                });
            }

            // Opens a store page. Packages that pass AppHelper.isNotBlacklistedPackage get this
            // app's own details page; other packages open the fixed web URL below.
            if (menuItem.iconRes == R.drawable.st_confirmation) {
                holder.itemView.setOnClickListener(v -> {

                    YoYo.with(Techniques.Shake)
                        .duration(500)
                        .playOn(v);

                    String url;
                    final String packageName = mActivity.getPackageName();

                    if (AppHelper.isNotBlacklistedPackage(packageName)) {
                        try {
                            // Lets launch apps detail to download the app
                            safeStartActivity(mActivity, new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                        } catch (ActivityNotFoundException e) {
                            // The market: scheme has no handler on devices without the store app.
                            // safeStartActivity lets ActivityNotFoundException through, so the
                            // https details page is tried instead.
                            safeStartActivity(mActivity, new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                        }

                    } else {
                        try {
                            url = "https://reader-store.example/?store_name=reader-store";

                            safeStartActivity(mActivity, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        } catch (ActivityNotFoundException e) {
                            // If no app can open the web URL either, the click is only logged.
                            e.printStackTrace();

                        }
                    }
                });
            }

            // Shares the installed package file (the app's sourceDir) with an apk MIME type. Any
            // failure falls back to a plain-text share with the same subject and link.
            if (menuItem.iconRes == R.drawable.st_share) {
                holder.itemView.setOnClickListener(v -> {

                    YoYo.with(Techniques.Shake)
                        .duration(500)
                        .playOn(v);

                    try {
                        String ver = mActivity.getApplicationInfo().sourceDir;

                        Intent share = new Intent(Intent.ACTION_SEND);
                        share.setType("application/vnd.android.package-archive");
                        share.putExtra(Intent.EXTRA_SUBJECT, "Manga World - Best Manga Reader");
                        share.putExtra(Intent.EXTRA_TEXT, "Download latest version at link: https://reader-app.example");
                        share.putExtra(Intent.EXTRA_STREAM,
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                                ? FileProvider.getUriForFile(mActivity, "man.appworld.eight.provider", new File(ver))
                                : Uri.fromFile(new File(ver)));
                        // Lets the receiving app read the content Uri produced by FileProvider.
                        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                        safeStartActivity(mActivity, Intent.createChooser(share, "Share app via"));

                    } catch (Throwable t) {
                        // Reached when building the file Uri or starting the chooser throws; sends
                        // only the text and subject.
                        Intent share = new Intent(Intent.ACTION_SEND);
                        share.setType("text/plain");
                        share.putExtra(Intent.EXTRA_SUBJECT, "Manga World - Best Manga Reader");
                        share.putExtra(Intent.EXTRA_TEXT, "Download latest version at link: https://reader-app.example");
                        safeStartActivity(mActivity, Intent.createChooser(share, "Share app via"));
                    }

                });
            }

            // Opens AppHelper.MORE_APPS_URL in a viewer.
            if (menuItem.iconRes == R.drawable.ic_category_st) {
                holder.itemView.setOnClickListener(v -> {

                    YoYo.with(Techniques.Shake)
                        .duration(500)
                        .playOn(v);

                    safeStartActivity(mActivity, new Intent(Intent.ACTION_VIEW, Uri.parse(AppHelper.MORE_APPS_URL)));
                });
            }

            // The click handler is attached only while AdManager.adsRemoved is false. After ads
            // are removed, the row keeps the null listener from the reset above.
            if (menuItem.iconRes == R.drawable.remove_ads && !AdManager.adsRemoved) {
                holder.itemView.setOnClickListener(v -> {

                    YoYo.with(Techniques.Shake)
                        .duration(500)
                        .playOn(v);

                    mFragment.removeAds();
                });
            }

            // Clicking this row asks AdManager to show an ad in the current activity.
            if (menuItem.iconRes == R.drawable.settingswrong) {
                holder.itemView.setOnClickListener(v -> {

                    YoYo.with(Techniques.Shake)
                        .duration(500)
                        .playOn(v);

                    AdManager.showAd(mActivity);
                });
            }

            // Storage row: shows the info text and an info button that toasts the current storage
            // root. It also fills a spinner with the storage volume paths and preselects the one
            // in use.
            if (menuItem.iconRes == R.drawable.setting_storage) {
                holder.storageInfo.setText(menuItem.info);
                holder.storageInfo.setVisibility(View.VISIBLE);
                holder.spinner.setVisibility(View.VISIBLE);

                holder.btnInfo.setVisibility(View.VISIBLE);
                holder.btnInfo.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake)
                        .duration(500)
                        .playOn(v);

                    Toast.makeText(mActivity, AppHelper.storageRootPath, Toast.LENGTH_SHORT).show();
                });

                // The volume list is shared on AppHelper and is looked up only while it is empty,
                // so later binds reuse the cached entries.
                if (AppHelper.storageVolumes.size() == 0)
                    AppHelper.storageVolumes = AppUtils.getStorageVolumes(mActivity);

                int i = AppHelper.storageVolumes.size();
                String[] list = new String[i];

                // Current storage path, looked up in the list below
                String currentStorage = AppHelper.getStorageInfoPart(mActivity, true);

                // idx ends as the index of the volume whose path equals the current storage path,
                // or stays -1 when no volume matches or the path is null.
                int idx = -1;
                int pos = 0;
                for (AppUtils.StorageEntry sv : AppHelper.storageVolumes) {
                    list[pos] = sv.getPath();

                    if (currentStorage != null && currentStorage.contentEquals(list[pos]))
                        idx = pos;

                    pos++;
                }

                // When the current path matches no volume, it is appended as an extra last entry
                // and selected. Example: volumes [A, B] with current path C gives list [A, B, C]
                // and idx 2.
                if (idx == -1 && currentStorage != null) {
                    String[] list2 = new String[i + 1];

                    // Copy old list into new
                    for (int j = 0; j < i; j++) {
                        list2[j] = list[j];
                    }
                    // Save current path in end of list
                    list2[i] = currentStorage;
                    // Select last element in list
                    idx = i;
                    list = list2;
                }

                // Only a null current path reaches this with idx -1; the first volume is then
                // shown as selected.
                if (idx < 0) {
                    idx = 0;
                }

                ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(mActivity, R.layout.spinner_item2, list);
                spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); // The drop down view
                holder.spinner.setAdapter(spinnerArrayAdapter);

                // Keeps the title to the left of the spinner so long titles do not run under it.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams();
                params.addRule(RelativeLayout.LEFT_OF, R.id.spinner);

                // The selection is set before the listener is attached, and iItemSelected is set
                // to match. A later selection callback for the same index returns at once.
                holder.spinner.setSelection(idx, false);
                iItemSelected = idx;

                // Handles a new storage choice: reject unusable entries, save the new volume, then
                // offer to move existing downloads from the old root.
                holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

                        // Check if new selected storage is same as the current
                        if (pos == iItemSelected) return;

                        // The old root is read here, before saveStorageInfo and setupStoragePaths
                        // below change AppHelper.storageRootPath. It is used later as the copy
                        // source, with storageRootPath as the destination.
                        String storagePath = AppHelper.storageRootPath;

                        // A pos outside the volume list is the appended current-path entry from
                        // bind. With volumes [A, B], pos 2 lands here, so item 12's info becomes
                        // "Not Available!" and item 12 is rebound.
                        if (pos >= AppHelper.storageVolumes.size() || pos < 0) {
                            SettingItem iStorage = menuItems.get(12);
                            iStorage.info = "Not Available!";

                            SettingAdap.this.notifyItemChanged(12);
                        } else {

                            // Check if storage is unavailable
                            AppUtils.StorageEntry entry = AppHelper.storageVolumes.get(pos);
                            // A read-only volume is refused with a message, and item 12 is rebound
                            // without saving the choice.
                            if (entry.readOnly) {
                                AlertDialog alert = new AlertDialog.Builder(mActivity).create();
                                alert.setMessage(mActivity.getString(R.string.s_usb_storage));
                                alert.setButton(AlertDialog.BUTTON_NEGATIVE, "Ok", (dialog, which) -> dialog.dismiss());
                                alert.show();

                                notifyItemChanged(12);
                                return;
                            }

                            // Saves the chosen volume, then sets up the download and cover
                            // folders, under the names given, on the new root.
                            AppHelper.saveStorageInfo(mActivity, entry);
                            AppHelper.setupStoragePaths(mActivity, "MangaSpanish_DL", "MangaSpanish_CV2");

                            // Item 11's value is read as a count; any text not starting with "0"
                            // counts as existing data. Example: "12" shows the move prompt, while
                            // "0" refreshes at once.
                            SettingItem mangaCount = menuItems.get(11);

                            // Offer to move the downloaded data when the count is not zero
                            if (!mangaCount.value.startsWith("0")) {
                                final AlertDialog alert = new AlertDialog.Builder(mActivity).create();
                                alert.setMessage(mActivity.getString(R.string.s_copy));

                                alert.setButton(AlertDialog.BUTTON_POSITIVE, mActivity.getString(R.string.yes), (dialog, which) -> {
                                    dialog.dismiss();
                                    // Lets move the files around.
                                    new Thread(() -> {
                                    // Runs on a worker thread because sizeOfDirectory walks the
                                    // whole old tree. A missing source gives size 0 for the
                                    // free-space check.
                                    File srcDir = new File(storagePath);
                                    long srcSize = 0;
                                    if (srcDir.exists()) {
                                        srcSize = FileUtils.sizeOfDirectory(srcDir);
                                    }
                                    boolean hasSpace = AppHelper.getInstance().hasFreeSpace(srcSize);
                                    if (!hasSpace) {
                                        // Not enough space on the new storage: the user is told,
                                        // and the fragment refreshes after the dialog is closed.
                                        // Files stay at the old location.
                                        mActivity.runOnUiThread(() -> {

                                            final AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
                                            alertDialog.setTitle(mActivity.getString(R.string.update));
                                            alertDialog.setMessage(mActivity.getString(R.string.s_insufficient));
                                            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Ok", (dialog1, which1) -> {
                                                dialog1.dismiss();
                                                mActivity.runOnUiThread(() -> mFragment.refreshData());
                                            });
                                            alertDialog.show();
                                        });

                                    } else mActivity.runOnUiThread(() -> {
                                        // Lets create the progress dialog
                                        final ProgressDialog copyDialog = ProgressDialog.show(mActivity, mActivity.getString(R.string.storage_moving), mActivity.getString(R.string.s_translating), false, false);

                                        // The copy runs on its own thread while a non-cancelable
                                        // progress dialog covers the screen. Every UI change is
                                        // posted back with runOnUiThread.
                                        Thread mythread = new Thread(() -> {

                                            try {
                                                File src = new File(storagePath);
                                                File dst = new File(AppHelper.storageRootPath);

                                                // Copies only when the old and new roots differ,
                                                // ignoring case, and the old one exists. The source
                                                // is deleted only after copyDirectory returns
                                                // without throwing.
                                                if (!storagePath.equalsIgnoreCase(AppHelper.storageRootPath) && src.exists()) {
                                                    FileUtils.copyDirectory(src, dst);
                                                    FileUtils.deleteDirectory(src);
                                                }

                                            } catch (Exception e) {

                                                // Failures are shown as a long toast when the
                                                // exception carries a message, and are always
                                                // logged.
                                                mActivity.runOnUiThread(() -> {
                                                    if (e.getLocalizedMessage() != null)
                                                        Toast.makeText(mActivity, "ERROR: " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                                                });
                                                e.printStackTrace();
                                            } finally {
                                                // Runs whether the move succeeded or not: closes the
                                                // progress dialog, refreshes the fragment, and
                                                // records pos so reselecting this volume does
                                                // nothing.
                                                mActivity.runOnUiThread(() -> {
                                                    copyDialog.dismiss();

                                                    mFragment.refreshData();
                                                    iItemSelected = pos;
                                                });
                                            }
                                        });

                                        mythread.start();
                                    });
                                    }).start();
                                });

                                // Declining the move keeps the files where they are. It still
                                // refreshes and records pos as the accepted selection.
                                alert.setButton(AlertDialog.BUTTON_NEGATIVE, mActivity.getString(R.string.no), (dialog, which) -> {
                                    dialog.dismiss();
                                    AppHelper.getInstance().getActivity(mActivity).runOnUiThread(() -> {
                                        mFragment.refreshData();
                                        iItemSelected = pos;
                                    });
                                });

                                alert.show();

                            } else {
                                // With no existing data there is nothing to move, so only a
                                // refresh is posted. iItemSelected is left unchanged here.
                                AppHelper.getInstance().getActivity(mActivity).runOnUiThread(() -> {
                                    mFragment.refreshData();
                                });
                            }
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {
                    }
                });
            }//setting storage

            // Default-screen row: a spinner of five fixed labels whose index is stored through
            // AppHelper.setDefaultScreen.
            if (menuItem.iconRes == R.drawable.ic_menu_category) {
                holder.spinner.setVisibility(View.VISIBLE);
                // The old listener is removed before the adapter and selection change, so
                // rebinding cannot fire a recycled handler.
                holder.spinner.setOnItemSelectedListener(null);

                String[] list = new String[]{
                    mActivity.getString(R.string.home),
                    mActivity.getString(R.string.option_1),
                    mActivity.getString(R.string.option_2),
                    mActivity.getString(R.string.option_4),
                    mActivity.getString(R.string.option_3)
                };

                ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(mActivity, R.layout.spinner_item2, list);

                spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); // The drop down view
                holder.spinner.setAdapter(spinnerArrayAdapter);

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams();
                params.addRule(RelativeLayout.LEFT_OF, R.id.spinner);

                // The stored index must be within 0 to 4 to match one of the five labels.
                int defaultPos = AppHelper.getInstance().getDefaultScreen(mActivity);
                holder.spinner.setSelection(defaultPos, false);

                holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                        YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(view);

                        // Saves the index as it is, in the order of the labels above.
                        AppHelper.getInstance().setDefaultScreen(mActivity, pos);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {
                    }
                });
            }//default screen

            // Theme row: a spinner over AppHelper's theme labels, preselected with the stored
            // theme index.
            if (menuItem.iconRes == R.drawable.senumu) {
                holder.spinner.setVisibility(View.VISIBLE);
                holder.spinner.setOnItemSelectedListener(null);

                String[] list = AppHelper.getThemeLabels(mActivity);

                ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(mActivity, R.layout.spinner_item2, list);
                spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); // The drop down view
                holder.spinner.setAdapter(spinnerArrayAdapter);

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams();
                params.addRule(RelativeLayout.LEFT_OF, R.id.spinner);

                holder.spinner.setSelection(AppHelper.getInstance().getThemeIndex(mActivity), false);

                holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

                        YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(view);

                        // Acts only when the chosen index differs from the stored one. A callback
                        // for the current theme does not restart the activity.
                        if (AppHelper.getInstance().getThemeIndex(mActivity) != pos) {
                            AppHelper.getInstance().setChangeTheme(mActivity, pos);
                            AppHelper.applyThemeById(mActivity, AppHelper.getInstance().getThemeIndex(mActivity));

                            // Stores the new theme, applies it, sets storageRetryCount to 5, and
                            // relaunches the current activity class so the theme takes effect.
                            AppHelper.storageRetryCount = 5;
                            AppHelper.startActivityAndFinish(mActivity, mActivity.getClass());
                        }

                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {
                    }
                });
            }//button theme

            // Auto-delete switch, shown checked from preferences; each toggle writes the new state
            // back.
            if (menuItem.iconRes == R.drawable.delicon) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams();
                params.addRule(RelativeLayout.LEFT_OF, R.id.switchButton);

                holder.switchButton.setVisibility(View.VISIBLE);
                // setChecked runs while the switch has no listener, so showing the stored state
                // does not write it back.
                holder.switchButton.setChecked(AppHelper.getInstance().isAutoDelete(mActivity));

                holder.switchButton.setOnCheckedChangeListener((buttonView, isChecked) -> {

                    YoYo.with(Techniques.Shake)
                        .duration(500)
                        .playOn(buttonView);

                    AppHelper.getInstance().setAutoDelete(mActivity, isChecked);
                });

            }

            // Page-number switch, read from and written to AppHelper preferences.
            if (menuItem.iconRes == R.drawable.leftrightarr) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams();
                params.addRule(RelativeLayout.LEFT_OF, R.id.switchButton);

                holder.switchButton.setVisibility(View.VISIBLE);
                holder.switchButton.setChecked(AppHelper.getInstance().isPageNumberEnabled(mActivity));
                holder.switchButton.setOnCheckedChangeListener((buttonView, isChecked) -> {

                    YoYo.with(Techniques.Shake)
                        .duration(500)
                        .playOn(buttonView);

                    AppHelper.getInstance().setPageNumber(mActivity, isChecked);
                });

            }//page number

            // Adult-content switch, read from and written to AppHelper preferences.
            if (menuItem.iconRes == R.drawable.setsearch) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams();
                params.addRule(RelativeLayout.LEFT_OF, R.id.switchButton);

                holder.switchButton.setVisibility(View.VISIBLE);
                holder.switchButton.setChecked(AppHelper.getInstance().isAdultContentEnabled(mActivity));
                holder.switchButton.setOnCheckedChangeListener((buttonView, isChecked) -> {

                    YoYo.with(Techniques.Shake)
                        .duration(500)
                        .playOn(buttonView);

                    AppHelper.getInstance().setAdultContent(mActivity, isChecked);
                });
            }//adult

            // Orientation row: a three-way segment for landscape, portrait or sensor. The choice
            // is saved and applied to the current activity at once.
            if (menuItem.iconRes == R.drawable.screenslide) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams();
                params.addRule(RelativeLayout.LEFT_OF, R.id.segment_gravity);

                int orientation = AppHelper.getInstance().getScreenOrientation(mActivity);
                switch (orientation) {
                    case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
                        holder.segmentControl.check(R.id.btnland);
                        break;

                    case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
                        holder.segmentControl.check(R.id.btnport);
                        break;

                    // Any stored orientation other than sensor-landscape or sensor-portrait shows
                    // as the sensor option.
                    default:
                        holder.segmentControl.check(R.id.btnsen);
                        break;
                }

                holder.segmentControl.setVisibility(View.VISIBLE);

                holder.segmentControl.setOnCheckedChangeListener((group, checkedId) -> {

                    YoYo.with(Techniques.Shake)
                        .duration(500)
                        .playOn(group);

                    if (checkedId == R.id.btnland) {
                        AppHelper.getInstance().setScreenOrientation(mActivity, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    } else if (checkedId == R.id.btnport) {
                        AppHelper.getInstance().setScreenOrientation(mActivity, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                    } else if (checkedId == R.id.btnsen) {
                        AppHelper.getInstance().setScreenOrientation(mActivity, ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    }

                    // Reads the value back from preferences and requests it, so the screen turns
                    // without a restart.
                    mActivity.setRequestedOrientation(AppHelper.getInstance().getScreenOrientation(mActivity));
                });
            }//screen orientation

            // Zoom-controls switch, read from and written to AppHelper preferences.
            if (menuItem.iconRes == android.R.drawable.ic_menu_zoom) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams();
                params.addRule(RelativeLayout.LEFT_OF, R.id.switchButton);

                holder.switchButton.setVisibility(View.VISIBLE);
                holder.switchButton.setChecked(AppHelper.getInstance().isZoomControlsEnabled(mActivity));
                holder.switchButton.setOnCheckedChangeListener((buttonView, isChecked) -> {

                    YoYo.with(Techniques.Shake)
                        .duration(500)
                        .playOn(buttonView);

                    AppHelper.getInstance().setZoomControls(mActivity, isChecked);
                });

            }//button zoom

            // Notification switch: turning it on schedules periodic checks, and turning it off
            // cancels them. The state is then saved.
            if (menuItem.iconRes == R.drawable.notificationsicon) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams();
                params.addRule(RelativeLayout.LEFT_OF, R.id.switchButton);

                holder.switchButton.setVisibility(View.VISIBLE);
                holder.switchButton.setChecked(AppHelper.getInstance().isNotificationEnabled(mActivity));
                holder.switchButton.setOnCheckedChangeListener((buttonView, isChecked) -> {

                    YoYo.with(Techniques.Shake)
                        .duration(500)
                        .playOn(buttonView);

                    // SDK_INT above N_MR1 means API 26 or later, which uses scheduled jobs; older
                    // versions use the alarm receiver.
                    if (isChecked) {
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                            // For Android Oreo...
                            MangaSpanishSource.getInstance().scheduleJob(mActivity);

                        } else {
                            // For lower than Android Oreo...
                            NotificationEventReceiver.setupAlarm(mActivity);
                        }
                    } else {
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                            // For Android Oreo...
                            MangaSpanishSource.getInstance().cancelAllJobs(mActivity);
                        } else {
                            // For lower than Android Oreo...
                            NotificationEventReceiver.removeAlarm(mActivity);
                        }
                    }

                    // The preference is written after scheduling, whichever branch ran.
                    AppHelper.getInstance().setNotification(mActivity, isChecked);
                });

            }//button notification

            // Opens AppHelper.DONATE_URL; failures are logged only.
            if (menuItem.iconRes == R.drawable.sndusd) {
                holder.itemView.setOnClickListener(view -> {

                    YoYo.with(Techniques.Shake)
                        .duration(500)
                        .playOn(view);

                    try {
                        safeStartActivity(mActivity, new Intent(Intent.ACTION_VIEW, Uri.parse(AppHelper.DONATE_URL)));
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                });

            }//donation

            // Opens an email chooser addressed to the support address. The subject carries the
            // stored source name and the fixed version text.
            if (menuItem.iconRes == R.drawable.setemailicon) {
                holder.itemView.setOnClickListener(view -> {
                    YoYo.with(Techniques.Shake)
                        .duration(500)
                        .playOn(view);

                    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "support@reader-app.example", null));

                    SharedPreferences sharedPreferences = mActivity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
                    // An empty default leaves the bracket empty when no source name is stored.
                    String sourceName = sharedPreferences.getString("MANGA-SOURCE-NAME", "");

                    intent.putExtra(Intent.EXTRA_SUBJECT, "[MangaWorld-Android][" + sourceName + "] v" + "4.14.2");

                    safeStartActivity(mActivity, Intent.createChooser(intent, "Choose an Email client :"));
                });
            }//email

            // Opens AppHelper.FACEBOOK_PAGE_URL in a viewer; failures are logged only.
            if (menuItem.iconRes == R.drawable.likewebsite) {
                holder.itemView.setOnClickListener(view -> {
                    YoYo.with(Techniques.Shake)
                        .duration(500)
                        .playOn(view);

                    try {
                        safeStartActivity(mActivity, new Intent(Intent.ACTION_VIEW, Uri.parse(AppHelper.FACEBOOK_PAGE_URL)));

                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                });
            }//facebook

            // Opens AppHelper.PRIVACY_POLICY_URL in a viewer; failures are logged only.
            if (menuItem.iconRes == R.drawable.pp) {
                holder.itemView.setOnClickListener(view -> {
                    YoYo.with(Techniques.Shake)
                        .duration(500)
                        .playOn(view);

                    try {
                        safeStartActivity(mActivity, new Intent(Intent.ACTION_VIEW, Uri.parse(AppHelper.PRIVACY_POLICY_URL)));

                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                });
            }//pp

            // Clicking a row with a toggle flips the toggle
            if (menuItem.iconRes == R.drawable.setsearch ||
                menuItem.iconRes == R.drawable.leftrightarr ||
                menuItem.iconRes == android.R.drawable.ic_menu_zoom ||
                menuItem.iconRes == R.drawable.delicon ||
                menuItem.iconRes == R.drawable.notificationsicon) {
                // performClick toggles the switch and fires its change listener, so a click on the
                // row and a click on the switch take the same path.
                holder.itemView.setOnClickListener(view -> holder.switchButton.performClick());
            }

        } catch (Throwable e) {
            // A failure here is logged and swallowed, which can leave the row partly bound. The
            // focus handling below is outside the try, so it is still attached.
            e.printStackTrace();
        }

        //Set TV focus if device is TV
        if (AppHelper.isTelevision()) {
            // On TV devices, the focused row is highlighted in light gray and returns to its own
            // background when it loses focus.
            holder.itemView.setOnFocusChangeListener((view, b) -> {
                // The unfocused colours match those set during bind: the selection drawable for
                // iconRes 0, the tint for st_123, and white for every other row.
                if (b) {
                    view.setBackgroundColor(Color.LTGRAY);
                } else if (menuItem.iconRes == 0) {
                    view.setBackgroundResource(R.drawable.default_item_selection_bg);
                } else if (menuItem.iconRes == R.drawable.st_123) {
                    view.setBackgroundColor(Color.parseColor("#FFFFCC"));
                } else {
                    view.setBackgroundColor(Color.WHITE);
                }
            });
        }
    }

    /**
     * create view holder
     *
     * @param parent   parent
     * @param viewType view type
     * @return the holder that was created or selected
     */
    @Override
    public SettingHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // attachToRoot is false because RecyclerView adds the view itself. Every holder uses the
        // single layout given to the constructor, whatever the view type.
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutResourceId, parent, false);

        return new SettingHolder(mActivity, view);
    }

    @Override
    public int getItemCount() {
        // Reads the size live from the shared list, so the count follows changes made by the
        // caller.
        return this.menuItems.size();
    }

    // Logs the call, then starts the activity when an intent is given
    public static void safeStartActivity(Activity activity, Intent intent) {
        // The log line is written on every call, even when the intent is null.
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        // A null intent is ignored. Exceptions from startActivity, such as
        // ActivityNotFoundException, reach the caller, which is how the store-page fallback above
        // works.
        if (intent == null) return;
        activity.startActivity(intent);
    }
}
