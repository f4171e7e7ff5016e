/*
 * Renders the settings list and wires each row's controls. Each bind first resets a recycled row's
 * children and listeners to a known state. It then attaches the controls for the single row kind
 * that matches the item's icon id. Clicks open dialogs or external intents, write preferences
 * through AppHelper, or call back into the FragmentSetting through cleanData, removeAds and
 * refreshData. The storage row is the most involved: it offers a spinner of storage volumes, saves
 * the chosen volume, and can copy the old data directory on a worker thread while a progress
 * dialog shows, posting results back to the UI thread. Some handlers address rows by fixed indexes
 * into menuItems (11, 12 and 14), so the order of that list is part of the contract with the
 * caller.
 */
package man.appworld.de.adapter;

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

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import man.appworld.R;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import man.appworld.AppHelper;
import man.appworld.AppUtils;
import man.appworld.Root;
import man.appworld.de.activity.FragmentSetting;
import man.appworld.de.service.NotificationEventReceiver;
import man.appworld.module.SettingHolder;

import app.core.AdManager;
import app.core.MangaDeutschSource;
import app.core.SettingItem;

import org.apache.commons.io.FileUtils;

/**
 * Adapter for the settings list. Each row's controls and click behaviour are chosen by comparing
 * SettingItem.iconRes with drawable resource ids, so an item's icon doubles as its key. An icon of 0
 * marks a plain separator row with every child hidden.
 */
public class SettingAdap extends RecyclerView.Adapter<SettingHolder> {
    /**
     * Receives callbacks from row handlers: cleanData, removeAds and refreshData, the last used to
     * redraw after storage or data changes.
     */
    private FragmentSetting mFragment;
    private Activity mActivity;
    /**
     * Layout inflated for every row in onCreateViewHolder; every row kind shares it and differs
     * only in which children are shown.
     */
    private int layoutResourceId;
    /**
     * The caller's list itself is stored, not a copy, so handlers that change an entry's value or
     * info change the caller's data too, and then ask for a redraw.
     */
    private List<SettingItem> menuItems;
    /**
     * Spinner index whose selection event the storage listener ignores. It starts at 0, is set on
     * each bind of the storage row, and is moved to the new index after a finished move or a
     * cancelled prompt.
     */
    private int iItemSelected = 0;

    /**
     * Keeps references only; no views are created until the RecyclerView asks for holders.
     */
    public SettingAdap(FragmentSetting frg, Activity ac, int layoutResId, List<SettingItem> t) {
        mActivity = ac;
        mFragment = frg;
        layoutResourceId = layoutResId;
        menuItems = t;
    }

    /**
     * Not an override of RecyclerView.Adapter, so callers must check it themselves. It returns
     * false only for separator rows, e.g. an item with iconRes 0 gives false and any other icon
     * gives true.
     */
    public boolean isEnabled(int position) {
        return (menuItems.get(position).iconRes!=0);
    }

    /**
     * Binding runs in three stages: reset the row, apply the branch for the item's icon id, then
     * on TV attach focus handling. Several branches can match one item, and the last listener set
     * on the row wins.
     */
    @Override
    // called to display data at specified position
    public void onBindViewHolder(@NonNull SettingHolder holder, int position) {
        // A position past the end of the list leaves the row with whatever it showed before.
        if (position > menuItems.size() - 1) {
            return;
        }
        final SettingItem settingItem = menuItems.get(position);
        // A null entry is skipped in the same way, and it gets no TV focus listener either.
        if (settingItem == null) return;

        // Any Throwable while binding is printed and swallowed, so one bad row cannot stop the
        // list from drawing. The TV focus handling after the try block still runs.
        try {

            // Holders are recycled, so the click handler of a row that was bound before would
            // otherwise survive. Only the matching branches below set a new one, which leaves rows
            // such as the storage row with no row click at all.
            holder.itemView.setOnClickListener(null);
            // Separator rows hide every child and show only the border background.
            if (settingItem.iconRes== 0) {
                holder.itemView.setBackgroundResource(R.drawable.border_view);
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
                // Content rows show icon, title and value. The optional controls are set INVISIBLE
                // rather than GONE so they keep their space in the layout, while storageInfo is
                // GONE and takes no space unless the storage row shows it.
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
                // Clearing the switch listener before any branch calls setChecked keeps a recycled
                // listener from writing the previous row's preference.
                holder.switchButton.setOnCheckedChangeListener(null);
                holder.imageButton.setVisibility(View.INVISIBLE);
                holder.spinner.setVisibility(View.INVISIBLE);


            }
            // Promotion row for the companion app
            if (settingItem.iconRes== R.drawable.ic_discount_24dp) {
                // The promotion row gets its own tint, which the TV focus handler restores when
                // the row loses focus.
                holder.itemView.setBackgroundColor(Color.parseColor("#FFFFCC"));

                holder.itemView.setOnClickListener((view) -> {
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(view);
                    // The package manager returns a launch intent only when that package is
                    // installed. With a null intent the store page is opened instead, using
                    // AppHelper.APPLINK_URL followed by the package name.
                    Intent i = null;
                    try {
                        i = mActivity.getPackageManager().getLaunchIntentForPackage("com.animeworldapp.three");
                        if (i == null)
                            mActivity.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(AppHelper.APPLINK_URL + "com.animeworldapp.three")));
                        else
                            mActivity.startActivity(i);
                    } catch (Throwable ex) {
                        // A missing activity for either intent is printed rather than crashing the
                        // click.
                        ex.printStackTrace();
                    }

                });
            }

            // ON CLICK CLEAN VIEW
            if (settingItem.iconRes == R.drawable.ic_cleaning_services_24dp) {
                holder.itemView.setOnClickListener((view) -> {
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(view);
                    // The fragment does the cleaning; this row only forwards the click with the
                    // flag false.
                    mFragment.cleanData(false);
                });
            }


            // ON CLICK CHANGE SOURCE
            if (settingItem.iconRes == R.drawable.ic_change_source_24dp) {
                holder.itemView.setOnClickListener((view) -> {
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(view);
                    // The change takes effect only after confirmation. OK clears the stored
                    // source, while Cancel just closes the dialog and keeps everything as it was.
                    AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
                    alertDialog.setMessage(mActivity.getString(R.string.dialog_confirm_clear_data_message));
                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, mActivity.getString(R.string.dialog_ok_btn), (dialog, which) -> {
                        dialog.dismiss();

                        // Same preference file and key family that the feedback row reads
                        // MANGA-SOURCE-NAME from.
                        SharedPreferences pre = mActivity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = pre.edit();
                        editor.remove("MANGA-SOURCE");
                        // apply writes to disk in the background, but the in-memory preferences
                        // already lack the key, so the restarted Root activity in this process
                        // sees it removed.
                        editor.apply();

                        // Restart so the source change takes effect.
                        Intent intent = new Intent(mActivity, Root.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                        // The flags start Root in a fresh task and drop the existing back stack;
                        // finish then closes this activity as well.
                        mActivity.startActivity(intent);
                        mActivity.finish();
                    });

                    alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, mActivity.getString(R.string.dialog_cancel_btn), (dialog, which) -> {
                        dialog.dismiss();
                    });
                    alertDialog.show();
                });
            }



            if (settingItem.iconRes == R.drawable.ic_block_24dp) {
                // Row click shows a multi-choice dialog listing the stored BLOCK entries. Every
                // entry starts checked, and unchecking one and pressing OK removes it from the
                // stored list.
                holder.itemView.setOnClickListener((view) -> {

                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                    builder.setTitle(mActivity.getString(R.string.title_whitelist_ads));

                    ArrayList<String> blockList = AppHelper.getInstance().getPrefs(mActivity).getStringList("BLOCK");
                    // Sorting affects only the order shown. The checkedItems indexes follow this
                    // sorted array, which is why entries are later removed by value and not by
                    // index into the stored list.
                    final String[] listItems = blockList.toArray(new String[0]);
                    Arrays.sort(listItems);

                    final boolean[] checkedItems = new boolean[listItems.length];
                    // All entries start checked, so pressing OK without changes removes nothing.
                    Arrays.fill(checkedItems, Boolean.TRUE);

                    builder.setMultiChoiceItems(listItems, checkedItems, (dialogInterface, which, isChecked) -> {
                        // The callback just records each toggle; nothing is stored until OK.
                        checkedItems[which] = isChecked;
                    });

                    builder.setPositiveButton("OK", (dialogInterface, which) -> {

                        // The list is read again at OK time and entries are removed by string.
                        // Example: stored [b, a] is shown as [a, b]; unchecking the second box
                        // removes "b", leaving [a].
                        ArrayList<String> urlsSaveInDb = AppHelper.getInstance().getPrefs(mActivity).getStringList("BLOCK");
                        for (int i = 0; i < checkedItems.length; i++) {
                            if (!checkedItems[i]) {
                                urlsSaveInDb.remove(listItems[i]);
                            }
                        }
                        AppHelper.getInstance().getPrefs(mActivity).putStringList("BLOCK", urlsSaveInDb);
                        // The new count is written as text into the item at index 14, and the row
                        // bound at this position is redrawn.
                        menuItems.get(14).value = "" + urlsSaveInDb.size();
                        notifyItemRangeChanged(position, 1);

                    });

                    // Cancel closes the dialog with the stored list untouched.
                    builder.setNegativeButton("Cancel", (dialog, i) -> dialog.dismiss());
                    AlertDialog mDialog = builder.create();
                    mDialog.show();
                });
            }

            // ON CLICK RATE APP
            if (settingItem.iconRes== R.drawable.ic_star_purple_24dp) {
                holder.itemView.setOnClickListener((view) -> {
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(view);
                    // The package name chooses the store target: a package that passes
                    // isNotBlacklistedPackage goes to the market page, any other to the fixed
                    // store address.
                    String appPackageName = mActivity.getPackageName(); // getPackageName() from Context or Activity object
                    if (AppHelper.isNotBlacklistedPackage(appPackageName)) {
                        try {
                            // The market: scheme needs a store app. When none handles it,
                            // ActivityNotFoundException switches to the web page for the same
                            // package.
                            mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                        } catch (ActivityNotFoundException anfe) {
                            mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                        }
                    } else {
                        try {
                            // A missing handler for this address is only printed.
                            mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://store.example/?store_name=app-store")));
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            //SHARE BUTTON
            if (settingItem.iconRes== R.drawable.ic_share_24dp) {
                holder.itemView.setOnClickListener((view) -> {
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(view);

                    try {

                        // sourceDir is the path of the installed APK, which is sent as the shared
                        // file.
                        String sourceDir = mActivity.getApplicationInfo().sourceDir;
                        Intent sw = new Intent(Intent.ACTION_SEND);
                        // The package archive MIME type lets receivers treat the stream as an
                        // installable file; subject and text give a download link as well.
                        sw.setType("application/vnd.android.package-archive");
                        sw.putExtra(Intent.EXTRA_SUBJECT, "Manga World - Best Manga Reader");
                        sw.putExtra(Intent.EXTRA_TEXT, "Download latest version at link: " + "https://app.example");

                        // Share the installed APK file itself

                        Uri apkFileUri;
                        // From Android N on, passing a file: URI in an intent throws
                        // FileUriExposedException, so a FileProvider content URI is used. Its
                        // authority must match a provider declared in the manifest, otherwise
                        // getUriForFile throws.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            apkFileUri = FileProvider.getUriForFile(mActivity, "man.appworld.eight.provider", new File(sourceDir));

                        } else {
                            apkFileUri = Uri.fromFile(new File(sourceDir));

                        }
                        sw.putExtra(Intent.EXTRA_STREAM, apkFileUri);
                        // Grants the receiving app read access to the content URI for this share.
                        sw.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        mActivity.startActivity(Intent.createChooser(sw, "Share app via"));
                    } catch (Throwable ex) {
                        // Any failure while building the file share, such as a path the provider
                        // does not cover, falls back to sharing only the text and link.
                        Intent sw = new Intent(Intent.ACTION_SEND);
                        sw.setType("text/plain");
                        sw.putExtra(Intent.EXTRA_SUBJECT, "Manga World - Best Manga Reader");
                        sw.putExtra(Intent.EXTRA_TEXT, "Download latest version at link: " + "https://app.example");
                        mActivity.startActivity(Intent.createChooser(sw, "Share app via"));
                    }
                });
            }
            // ON CLICK WEBVIEW
            if (settingItem.iconRes== R.drawable.sync) {
                holder.itemView.setOnClickListener((view) -> {
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(view);
                    // Opens AppHelper.MORE_APPS_URL in whichever app handles the view intent.
                    mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppHelper.MORE_APPS_URL)));
                });
            }

            // REMOVE ADS BUTTON
            if (settingItem.iconRes== R.drawable.ic_no_ads_24dp && !AdManager.adsRemoved) {
                // AdManager.adsRemoved is read at bind time, so the row becomes clickable only
                // when it is bound while ads are still on.
                holder.itemView.setOnClickListener((view) -> {
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(view);
                    // The purchase or removal flow itself belongs to the fragment.
                    mFragment.removeAds();
                });
            }

            // Ad settings row
            if (settingItem.iconRes == R.drawable.ic_setting) {
                holder.itemView.setOnClickListener((view) -> {
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(view);
                    // Forwards the click to AdManager with the current activity.
                    AdManager.showAd(mActivity);
                });
            }

            // ON CLICK FEEDBACK BUTTON
            if (settingItem.iconRes ==R.drawable.ic_help_24dp) {
                holder.itemView.setOnClickListener((view) -> {
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(view);

                    // A mailto URI built from parts targets the feedback address. The chooser lets
                    // the user pick a mail client.
                    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                            "mailto", "feedback@mail.example", null));
                    // The subject holds a fixed tag, the stored source name in brackets and a
                    // version label. With no name stored, the default "" gives empty brackets.
                    intent.putExtra(Intent.EXTRA_SUBJECT, "[MangaWorld-Android]"
                            +"["+mActivity.getSharedPreferences("RootInfo",Context.MODE_PRIVATE).getString(
                            "MANGA-SOURCE-NAME","") +"]"+ " v4.14.2" );
                    mActivity.startActivity(Intent.createChooser(intent, "Choose an Email client :"));
                });
            }

            // PRIVACY BUTTON
            if (settingItem.iconRes == R.drawable.ic_privacy_24dp) {
                holder.itemView.setOnClickListener((view) -> {
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(view);

                    try {
                        // Failures to open the privacy page are printed, not shown to the user.
                        mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppHelper.PRIVACY_POLICY_URL)));
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }
                });
            }

            // ON CLICK GITHUB BUTTON
            if (settingItem.iconRes ==R.drawable.ic_github_24dp) {
                holder.itemView.setOnClickListener((view) -> {
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(view);
                    try {
                        // Opens AppHelper.FACEBOOK_PAGE_URL; any failure is printed.
                        mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppHelper.FACEBOOK_PAGE_URL)));
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }
                });
            }

            // ON CLICK COFFEE BUTTON
            if (settingItem.iconRes == R.drawable.ic_coffee_24dp) {
                holder.itemView.setOnClickListener((view) -> {
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(view);

                    try {
                        // Opens AppHelper.DONATE_URL; any failure is printed.
                        mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppHelper.DONATE_URL)));
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }
                });
            }
            // Storage row: shows the item's info text, an info button and a spinner of storage
            // locations. Choosing a location saves it and may move the existing data there.
            if (settingItem.iconRes ==R.drawable.ic_storage_24dp) {
                holder.storageInfo.setText(settingItem.info);
                holder.storageInfo.setVisibility(View.VISIBLE);
                holder.spinner.setVisibility(View.VISIBLE);
                holder.btnInfo.setVisibility(View.VISIBLE);
                // Only the info button gets a listener; this row sets no row click.
                holder.btnInfo.setOnClickListener((view) -> {
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(view);

                    // Shows the current storage root path briefly.
                    Toast.makeText(mActivity, AppHelper.storageRootPath,Toast.LENGTH_SHORT).show();
                });

                // The volume list is cached in a static field of AppHelper and only filled when it
                // is empty, so later binds reuse the first result.
                if (AppHelper.storageVolumes.size() == 0) {
                    AppHelper.storageVolumes = AppUtils.getStorageVolumes(mActivity);
                }

                String[] temp = new String[AppHelper.storageVolumes.size()];
                int index = 0;

                // Looks up the saved storage path so it can be matched against the volume paths
                // below.
                String currentPath = AppHelper.getStorageInfoPart(mActivity, true);
                int currentIndex = -1;
                for (AppUtils.StorageEntry se : AppHelper.storageVolumes) {
                    temp[index] = se.getPath();
                    // contentEquals needs an exact, case-sensitive match of the whole path; a null
                    // current path matches nothing.
                    if (currentPath != null && currentPath.contentEquals(temp[index])) {
                        currentIndex = index;
                    }
                    index++;
                }

                // current path not among the volumes: append it as an extra choice
                if (currentIndex == -1 && currentPath != null) {
                    // A saved path that is not among the volumes is appended as one extra entry
                    // and selected. Example: volumes [A, B] with current C give [A, B, C] and
                    // index 2. storageVolumes still has two entries, so choosing index 2 later
                    // lands in the range check below.
                    final String[] temp2 = new String[temp.length + 1];

                    for (int i = 0; i < temp.length; i++) {
                        temp2[i] = temp[i];
                    }
                    temp2[temp.length] = currentPath;

                    currentIndex = temp2.length - 1;

                    temp = temp2;
                }
                // When nothing matched and there is no current path, the first volume is selected.
                if (currentIndex < 0) currentIndex = 0;


                // Entries are plain path strings in the spinner's own item layout.
                ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(mActivity, R.layout.simple_spinner_item, temp);
                spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                holder.spinner.setAdapter(spinnerArrayAdapter);
                ((RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.spinner);

                // Passing false avoids the animation. iItemSelected gets the same index so that
                // the listener ignores the selection event the spinner can report for this initial
                // value.
                holder.spinner.setSelection(currentIndex, false);
                iItemSelected = currentIndex;

                holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                        // Reselecting the entry already marked in iItemSelected is also ignored,
                        // not only the first event.
                        if (position == iItemSelected) {
                            //skip the first time
                            return;
                        }

                        // The old root is captured before saveStorageInfo and setupStoragePaths
                        // run, because a move copies from it.
                        String old = AppHelper.storageRootPath;

                        // Indexes outside storageVolumes, such as the appended extra path, mark
                        // the item at index 12 as unavailable and redraw it; nothing is saved.
                        if (position >= AppHelper.storageVolumes.size() || position < 0) {
                            menuItems.get(12).info = "Not Available!";
                            notifyItemChanged(12);
                            return;
                        }

                        // From here on the spinner index equals the volume index, because temp was
                        // built in the same order as storageVolumes.
                        AppUtils.StorageEntry se = AppHelper.storageVolumes.get(position);

                        // A read-only volume is refused with a dialog and the item at index 12 is
                        // redrawn; the saved storage stays as it was.
                        if (se.readOnly) {
                            AlertDialog ad = new AlertDialog.Builder(mActivity).create();
                            ad.setMessage(mActivity.getString(R.string.err_msg_cant_write_dir));
                            ad.setButton(DialogInterface.BUTTON_NEGATIVE, "Ok", (di, ii) -> {
                                dismissDialog(di, ii);
                            });
                            ad.show();
                            notifyItemChanged(12);
                            return;
                        }
                        // The chosen volume is saved first, then the paths for the two data
                        // folders are set up under it. Only after that is the user asked about
                        // moving data.
                        AppHelper.saveStorageInfo(mActivity, se);
                        AppHelper.setupStoragePaths(mActivity, "MangaDeutsch_DL", "MangaDeutsch_CV2");

                        // The item at index 11 decides whether to prompt: a value whose text
                        // starts with "0" skips the prompt and only refreshes the fragment.
                        if (!menuItems.get(11).value.startsWith("0")) {
                            AlertDialog ad = new AlertDialog.Builder(mActivity).create();
                            ad.setMessage(mActivity.getString(R.string.alert_message_data_move_select_drive));
                            ad.setButton(DialogInterface.BUTTON_POSITIVE, mActivity.getString(R.string.dialog_ok_btn) , (dialog,ii) ->{
                                // OK starts the move from the captured old root to the newly saved
                                // location.
                                this.startDataMove(old, position, dialog, ii);
                            });
                            ad.setButton(DialogInterface.BUTTON_NEGATIVE, mActivity.getString(R.string.dialog_cancel_btn), (di, ii) -> {
                                // Cancel keeps the new location saved without moving data,
                                // refreshes the fragment and marks this index as current.
                                this.revertSelection(position, di, ii);
                            });
                            ad.show();
                        } else {
                            // Runs on the UI thread of the activity returned by AppHelper.
                            AppHelper.getInstance().getActivity(mActivity).runOnUiThread(() -> reloadFragmentAfterSwitch());
                        }
                    }

                    // Closes the read-only warning; the index argument is not used.
                    private void dismissDialog(DialogInterface dialog, int i) {
                        dialog.dismiss();
                    }

                    // Asks the fragment to rebuild its data after a switch that needed no move.
                    private void reloadFragmentAfterSwitch() {
                        mFragment.refreshData();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parentView) {
                    }

                    // Closes the prompt, then on the UI thread refreshes the fragment and records
                    // the new index.
                    private void revertSelection(int position, DialogInterface dialog, int ii) {
                        dialog.dismiss();
                        AppHelper.getInstance().getActivity(mActivity).runOnUiThread(() -> {
                            refreshSelection(position);
                        });
                    }

                    // Setting iItemSelected means the spinner event for this index is ignored from
                    // now on.
                    private void refreshSelection(int position) {
                        mFragment.refreshData();
                        iItemSelected = position;
                    }

                    // Runs in the dialog's click callback, so the size check below happens on the
                    // UI thread before the worker starts.
                    private void startDataMove(String old, int position, DialogInterface dialog, int ii) {
                        dialog.dismiss();
                        File f = new File(old);
                        // A missing old directory counts as 0 bytes.
                        long sz = (f.exists() ? FileUtils.sizeOfDirectory(f) : 0);

                        // When hasFreeSpace reports too little room for sz bytes, a notice is
                        // shown and nothing is copied; the new location stays saved.
                        if (!AppHelper.getInstance().hasFreeSpace(sz)) {
                            mActivity.runOnUiThread(() -> showConfirmDialog());
                            return;
                        }

                        // The progress dialog is shown before the thread starts and cannot be
                        // cancelled by the user; finishMove dismisses it.
                        ProgressDialog dialog2 = ProgressDialog.show(mActivity, mActivity.getString(R.string.please_wait), mActivity.getString(R.string.moving_data_msg_txt), false, false);
                        // Copying can be slow, so it runs on a plain worker thread instead of the
                        // UI thread.
                        Thread t = new Thread(() -> moveDataDirectory(old, dialog2, position));
                        t.start();
                    }

                    // Offers only an OK button, which refreshes the fragment data.
                    private void showConfirmDialog() {
                        AlertDialog ad = new AlertDialog.Builder(mActivity).create();
                        ad.setTitle(mActivity.getString(R.string.alert_title_no_space_left));
                        ad.setMessage(mActivity.getString(R.string.alert_message_no_space_left_decide_continue));
                        ad.setButton(DialogInterface.BUTTON_NEGATIVE, "Ok", (dialog,ii) ->{
                            dialog.dismiss();
                            mActivity.runOnUiThread(() -> reloadFragmentData());
                        });
                        ad.show();
                    }

                    private void reloadFragmentData() {
                        mFragment.refreshData();
                    }

                    // Runs on the worker thread. The copy is skipped when the old path equals the
                    // new root ignoring case, or when the old directory does not exist.
                    private void moveDataDirectory(String old, ProgressDialog dialog, int position) {
                        try {
                            File f = new File(old);
                            if (!old.equalsIgnoreCase(AppHelper.storageRootPath) && (f.exists())) {
                                // The old directory is deleted only after copyDirectory returns
                                // without throwing, so a failed copy leaves the source in place.
                                FileUtils.copyDirectory(f, new File(AppHelper.storageRootPath));
                                FileUtils.deleteDirectory(f);
                            }
                        } catch (Exception ex) {
                            // Failures are posted as a toast before finishMove is posted, so on
                            // the UI thread the error appears first.
                            mActivity.runOnUiThread(() -> showError(ex));
                            ex.printStackTrace();
                        } finally {
                            // finally ensures the progress dialog is dismissed and the fragment
                            // refreshed whether or not the move succeeded.
                            mActivity.runOnUiThread(() -> finishMove(dialog, position));
                        }
                    }

                    // Runs on the UI thread; records the chosen index so its spinner event is
                    // ignored after the refresh.
                    private void finishMove(ProgressDialog dialog, int position) {
                        dialog.dismiss();
                        mFragment.refreshData();
                        iItemSelected = position;
                    }

                    // A failure without a message produces no toast.
                    private void showError(Exception ex) {
                        if (ex.getLocalizedMessage() != null) {
                            Toast.makeText(mActivity, "ERROR: " + ex.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }

            // Spinner row with five fixed labels; the chosen index is read from getDefaultScreen
            // and stored with setDefaultScreen.
            if (settingItem.iconRes ==R.drawable.app_lang) {
                holder.spinner.setVisibility(View.VISIBLE);
                // The listener is removed before the adapter and selection change, so a recycled
                // listener cannot fire for this row's setup.
                holder.spinner.setOnItemSelectedListener(null);
                final String[] temp = new String[]{mActivity.getString(R.string.setting_label_follow_label),
                        mActivity.getString(R.string.setting_label_simplified_chinese),
                        mActivity.getString(R.string.setting_label_traditional_chinese),
                        mActivity.getString(R.string.setting_label_english), mActivity.getString(R.string.setting_label_indonesian_label)};
                ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(mActivity, R.layout.simple_spinner_item, temp);
                spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                holder.spinner.setAdapter(spinnerArrayAdapter);
                ((RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.spinner);
                // The stored index must be within 0 to 4 to match one of the five labels.
                holder.spinner.setSelection(AppHelper.getInstance().getDefaultScreen(mActivity), false);
                holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                        YoYo.with(Techniques.Shake)
                                .duration(500)
                                .playOn(selectedItemView);
                        // Every reported selection is stored, including the one the spinner can
                        // report after layout, which just writes the same index again.
                        AppHelper.getInstance().setDefaultScreen(mActivity, position);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parentView) {
                    }

                });
            }

            // Spinner row listing the theme labels from AppHelper; the selection comes from the
            // stored theme index.
            if (settingItem.iconRes ==R.drawable.ic_show_age_restricted_chapter_24dp) {
                holder.spinner.setVisibility(View.VISIBLE);
                holder.spinner.setOnItemSelectedListener(null);

                final String[] temp = AppHelper.getThemeLabels(mActivity);

                ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(mActivity, R.layout.simple_spinner_item, temp);
                spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                holder.spinner.setAdapter(spinnerArrayAdapter);
                ((RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.spinner);
                holder.spinner.setSelection(AppHelper.getInstance().getThemeIndex(mActivity), false);
                holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                        YoYo.with(Techniques.Shake)
                                .duration(500)
                                .playOn(selectedItemView);

                        // Only a different index applies a new theme, so the initial selection
                        // event changes nothing. A change stores the index, applies it, and
                        // restarts the current activity class so the theme takes effect.
                        if (AppHelper.getInstance().getThemeIndex(mActivity) != position) {
                            AppHelper.getInstance().setChangeTheme(mActivity, position);
                            AppHelper.applyThemeById(mActivity, AppHelper.getInstance().getThemeIndex(mActivity));
                            // Set before the restart, in the same order as the surrounding calls.
                            AppHelper.storageRetryCount = 5;
                            AppHelper.startActivityAndFinish(mActivity, mActivity.getClass());
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parentView) {
                    }

                });
            }

            // AUTO CHANGE ORIENTATION VIEW
            if (settingItem.iconRes ==R.drawable.ic_screen_lock_landscape_24dp) {
                ((RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.switchButton);
                // The checked state is set while no listener is attached (it was cleared during
                // reset), so showing the stored value does not write it back.
                holder.switchButton.setVisibility(View.VISIBLE);
                holder.switchButton.setChecked(AppHelper.getInstance().isAutoDelete(mActivity));
                holder.switchButton.setOnCheckedChangeListener((view, arg) -> {
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(view);
                    // Every toggle is stored at once through setAutoDelete.
                    AppHelper.getInstance().setAutoDelete(mActivity, arg);
                });
            }

            // SWITCH TRANSITION BUTTON
            if (settingItem.iconRes ==R.drawable.ic_effect_transition_24dp) {
                ((RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.switchButton);
                holder.switchButton.setVisibility(View.VISIBLE);
                // Shows the stored page-number setting; toggles store it through setPageNumber.
                holder.switchButton.setChecked(AppHelper.getInstance().isPageNumberEnabled(mActivity));
                holder.switchButton.setOnCheckedChangeListener((view, arg) -> {
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(view);
                    AppHelper.getInstance().setPageNumber(mActivity, arg);
                });
            }

            if (settingItem.iconRes ==R.drawable.ic_ad_disable_24dp) {
                ((RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.switchButton);
                holder.switchButton.setVisibility(View.VISIBLE);
                // Shows the stored adult-content setting; toggles store it through
                // setAdultContent.
                holder.switchButton.setChecked(AppHelper.getInstance().isAdultContentEnabled(mActivity));
                holder.switchButton.setOnCheckedChangeListener((view, arg) -> {
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(view);

                    AppHelper.getInstance().setAdultContent(mActivity, arg);
                });
            }

            // SCREEN ORIENTATION
            if (settingItem.iconRes ==R.drawable.ic_screen_rotation_24dp) {
                ((RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.segment_gravity);
                // Maps the stored orientation to a segment button. SCREEN_ORIENTATION_SENSOR and
                // any unlisted value both select the auto button.
                int orientation = AppHelper.getInstance().getScreenOrientation(mActivity);
                switch (orientation) {
                    case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
                        holder.segmentControl.check(R.id.btnLandscape);
                        break;
                    case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
                        holder.segmentControl.check(R.id.btnPortrait);
                        break;

                    case ActivityInfo.SCREEN_ORIENTATION_SENSOR:
                        holder.segmentControl.check(R.id.btnAutoMode);
                        break;

                    default:
                        holder.segmentControl.check(R.id.btnAutoMode);
                        break;
                }
                // The segment control is shown only on this row; the reset leaves it invisible
                // elsewhere.
                holder.segmentControl.setVisibility(View.VISIBLE);
                holder.segmentControl.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                        YoYo.with(Techniques.Shake)
                                .duration(500)
                                .playOn(group);
                        // Each button stores the matching ActivityInfo orientation; an unknown id
                        // stores nothing.
                        if (checkedId == R.id.btnLandscape) {
                            AppHelper.getInstance().setScreenOrientation(mActivity, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                        } else if (checkedId == R.id.btnPortrait) {
                            AppHelper.getInstance().setScreenOrientation(mActivity, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                        } else if (checkedId == R.id.btnAutoMode) {
                            AppHelper.getInstance().setScreenOrientation(mActivity, ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                        }
                        // Reads the stored value back and applies it at once to the current
                        // activity.
                        mActivity.setRequestedOrientation(AppHelper.getInstance().getScreenOrientation(mActivity));
                    }
                });
            }

            // ZOOM SWITCH
            if (settingItem.iconRes == android.R.drawable.ic_menu_zoom) {
                ((RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.switchButton);
                holder.switchButton.setVisibility(View.VISIBLE);
                // Shows the stored zoom-controls setting; toggles store it through
                // setZoomControls.
                holder.switchButton.setChecked(AppHelper.getInstance().isZoomControlsEnabled(mActivity));
                holder.switchButton.setOnCheckedChangeListener((view, arg) -> {
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(view);
                    AppHelper.getInstance().setZoomControls(mActivity, arg);
                });
            }

            // NOTIFICATION SWITCH: schedules or cancels the background check
            if (settingItem.iconRes ==R.drawable.ic_flash_24dp) {

                ((RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.switchButton);
                holder.switchButton.setVisibility(View.VISIBLE);
                // Shows whether notifications are stored as enabled.
                holder.switchButton.setChecked(AppHelper.getInstance().isNotificationEnabled(mActivity));
                holder.switchButton.setOnCheckedChangeListener((view, arg) -> {
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(view);

                    if (arg) {
                        // Above N_MR1 the periodic check is scheduled through MangaDeutschSource;
                        // on older versions an alarm is set through NotificationEventReceiver.
                        // Turning off cancels through the same path.
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                            MangaDeutschSource.getInstance().scheduleSync(mActivity);
                        } else {
                            NotificationEventReceiver.setupAlarm(mActivity);
                        }
                    } else {
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                            MangaDeutschSource.getInstance().cancelScheduledSync(mActivity);
                        } else {
                            NotificationEventReceiver.removeAlarm(mActivity);
                        }

                    }
                    // The preference is stored after scheduling or cancelling, for both on and
                    // off.
                    AppHelper.getInstance().setNotification(mActivity, arg);
                });
            }

            // Rows with a switch: a click on the row toggles the switch
            if (settingItem.iconRes ==R.drawable.ic_ad_disable_24dp || settingItem.iconRes ==R.drawable.ic_flash_24dp
                    || settingItem.iconRes == android.R.drawable.ic_menu_zoom
                    || settingItem.iconRes ==R.drawable.ic_screen_lock_landscape_24dp
                    || settingItem.iconRes ==R.drawable.ic_effect_transition_24dp) {
                // performClick toggles the switch and fires its change listener, so tapping the
                // row and tapping the switch take the same path.
                holder.itemView.setOnClickListener((view) -> {
                    holder.switchButton.performClick();
                });
            }

        } catch (Throwable ex) {

            // Binding errors are only printed; the row keeps whatever state was set before the
            // failure.
            ex.printStackTrace();
        }

        // On TV the focus highlight overrides the background set above. Losing focus restores
        // the row's own background: the separator border, the tinted promotion row, else white.
        if (AppHelper.isTelevision()) {
            // The listener captures the item bound now, so the background restored on focus loss
            // is the one for this item until the row is bound again.
            holder.itemView.setOnFocusChangeListener((view, hasFocus) -> {
                if (hasFocus) {
                    view.setBackgroundColor(Color.LTGRAY);
                } else if (settingItem.iconRes == 0) {
                    view.setBackgroundResource(R.drawable.border_view);
                } else if (settingItem.iconRes == R.drawable.ic_discount_24dp) {
                    view.setBackgroundColor(Color.parseColor("#FFFFCC"));
                } else {
                    view.setBackgroundColor(Color.WHITE);
                }
            });
        }
    }

    @Override
    public SettingHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the view itself; parent is passed so
        // the layout's params are resolved.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(layoutResourceId, parent, false);
        // The holder gets the activity as well as the inflated view.
        return new SettingHolder(mActivity, v);
    }

    @Override
    public int getItemCount() {
        // The count includes separator rows, since they are list entries too.
        return  menuItems.size();
    }
}
