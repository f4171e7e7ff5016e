/*
 * Binds a list of SettingItem rows into a RecyclerView, choosing each row's widgets and its click,
 * switch, spinner or segment handlers by comparing its iconRes with drawable ids. Setting values
 * are read from and written back through AppHelper, while cleaning data, removing ads and
 * refreshing are handed to the owning FragmentSetting. The storage row does the most work: it
 * builds a chooser from the known storage volumes and saves the one picked. On confirmation it
 * checks free space and copies the old data folder to the new root on background threads, posting
 * dialogs and refreshes back to the UI thread. Handlers read row 11 and write display text into
 * rows 12 and 13 of the shared list, then rebind those rows.
 */
package man.appworld.tr.adapter;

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

import app.core.AdManager;
import app.core.MangaSource;
import app.core.SettingItem;

import man.appworld.AppHelper;
import man.appworld.AppUtils;
import man.appworld.Root;
import man.appworld.module.SettingHolder;
import man.appworld.tr.activity.FragmentSetting;
import man.appworld.tr.service.NotificationEventReceiver;

import org.apache.commons.io.FileUtils;

/**
 * Settings list adapter. Each row's widgets and actions are chosen by its iconRes, and a row
 * whose iconRes is 0 is drawn as a bare separator.
 */
public class SettingAdap extends RecyclerView.Adapter<SettingHolder> {

    /**
     * Owning settings fragment; row handlers call its cleanData, removeAds and refreshData.
     */
    private FragmentSetting mFragment;
    /**
     * Used as the Context for dialogs, toasts and preferences, and to start other activities; the
     * change-source row finishes it and a theme change restarts it.
     */
    private Activity mActivity;
    /**
     * Layout inflated for every row in onCreateViewHolder, whatever kind of row it becomes.
     */
    private int layoutResourceId;
    /**
     * Index the storage spinner currently reflects. Binding sets it to the shown index, and the
     * listener returns at once for a callback reporting that same index. It changes again when a
     * move finishes or is declined.
     */
    private int iItemSelected=0;
    /**
     * Held by reference, not copied: handlers write value and info into its items, so the caller's
     * list sees those changes.
     */
    private List<SettingItem> menuItems;

    /**
     * Only stores its collaborators; nothing is inflated or bound until RecyclerView asks.
     */
    public SettingAdap(FragmentSetting fragment,Activity activity, int layout,List<SettingItem> menuItems){
        this.mActivity=activity;
        this.mFragment=fragment;
        this.layoutResourceId=layout;
        this.menuItems=menuItems;
    }

    /**
     * Separator rows (iconRes 0) report as disabled, so only real setting rows count as
     * selectable.
     */
    public boolean isEnabled(int position) {
        return menuItems.get(position).iconRes != 0;
    }

    /**
     * Resets the recycled holder to a default look, then runs the setup block for whichever id
     * equals iconRes. Each id is tested with its own if, and the switch-row block near the end
     * adds a row click on top of the switch setup done earlier.
     */
    @Override
    public void onBindViewHolder(final @NonNull SettingHolder holder, final int position) {
        // A position past the end of the list leaves the holder as it was, with no handlers
        // changed.
        if(position>=menuItems.size())
            return;

        final SettingItem menu=menuItems.get(position);
        // A null item also returns before the TV focus listener below, so that row keeps whatever
        // listeners the recycled holder had.
        if(menu == null)
            return;


        // One catch covers the whole setup: any Throwable is printed and the rest of this row's
        // setup is skipped, but the TV focus listener after the block is still attached.
        try {
            // Holders are recycled, so a click listener left by a previous row is removed first; a
            // row matching none of the ids below stays unclickable.
            holder.itemView.setOnClickListener(null);
            // DEFAULTS
            if (menu.iconRes == 0) {
                // Separator rows show only the banner border background; every widget is hidden.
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
                // Real rows start white; the header row below overrides this with its own color.
                holder.itemView.setBackgroundColor(Color.WHITE);
                holder.itemIcon.setVisibility(View.VISIBLE);
                holder.itemTitle.setVisibility(View.VISIBLE);
                holder.itemValue.setVisibility(View.VISIBLE);
                holder.itemIcon.setImageResource(menu.iconRes);
                holder.itemTitle.setText(menu.title);
                holder.itemValue.setText(menu.value);
                // need to HIDE all the others
                holder.btnInfo.setVisibility(View.INVISIBLE);
                holder.storageInfo.setVisibility(View.GONE);
                holder.segmentControl.setVisibility(View.INVISIBLE);
                holder.switchButton.setVisibility(View.INVISIBLE);
                // Clearing the listener before any setChecked below keeps a recycled holder's old
                // listener from firing and saving another row's setting while the check state is
                // restored.
                holder.switchButton.setOnCheckedChangeListener(null);
                holder.imageButton.setVisibility(View.INVISIBLE);
                holder.spinner.setVisibility(View.INVISIBLE);
            }


            // The header row gets a pale background, and a tap opens another app when it is
            // installed, or a store page for it when it is not.
            if (menu.iconRes == R.drawable.ic_smile_header) {
                holder.itemView.setBackgroundColor(Color.parseColor("#FFFFCC"));
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(v);
                    try {
                        // getLaunchIntentForPackage returns null when no launchable package of
                        // that name is installed, which selects the VIEW intent on APPLINK_URL
                        // plus the package name.
                        Intent launchIntent = mActivity.getPackageManager().getLaunchIntentForPackage("com.animeworldapp.three");
                        if(null == launchIntent){
                            safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(mActivity,new Intent(Intent.ACTION_VIEW, Uri.parse(AppHelper.APPLINK_URL + "com.animeworldapp.three")));
                        }
                        else{
                            safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(mActivity,launchIntent);
                        }
                    } catch (Throwable e){e.printStackTrace();}
                });
            }

            if (menu.iconRes == R.drawable.ic_clean_cache) {
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(v);
                    // Cache cleaning is left to the fragment, called with false.
                    mFragment.cleanData(false);
                });
            }
            if (menu.iconRes == R.drawable.ic_action_logout) {
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(v);
                    // Asks for confirmation before dropping the chosen source.
                    AlertDialog alert = new AlertDialog.Builder(mActivity).create();
                    alert.setMessage(mActivity.getString(R.string.change_source_confirm));
                    alert.setButton(DialogInterface.BUTTON_POSITIVE, mActivity.getString(R.string.ok), (dialog, which) -> {
                        dialog.dismiss();
                        // Removing MANGA-SOURCE and relaunching Root with CLEAR_TASK and NEW_TASK
                        // drops the whole back stack, so Root starts with no stored source;
                        // finish() closes this activity as well.
                        SharedPreferences prefs = mActivity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
                        prefs.edit().remove("MANGA-SOURCE").apply();
                        Intent intent = new Intent(mActivity, Root.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                        safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(mActivity,intent);
                        mActivity.finish();
                    });
                    alert.setButton(DialogInterface.BUTTON_NEGATIVE, mActivity.getString(R.string.no), (dialog, which) -> dialog.dismiss());
                    alert.show();
                });
            }
            if (menu.iconRes == R.drawable.ic_blocked) {
                holder.itemView.setOnClickListener(v -> {
                    // Lists the stored BLOCK entries sorted and all checked; unchecking an entry
                    // marks it for removal when OK is pressed.
                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                    builder.setTitle(mActivity.getResources().getString(R.string.settings_block_list));
                    ArrayList<String> blacklist = AppHelper.getInstance().getPrefs(mActivity).getStringList("BLOCK");
                    String[] itemsArray = blacklist.toArray(new String[0]);
                    Arrays.sort(itemsArray);
                    // checkedItems is shared by the multi-choice callback and the OK handler, and
                    // its indexes follow the sorted itemsArray, not the stored order.
                    boolean[] checkedItems = new boolean[itemsArray.length];
                    Arrays.fill(checkedItems, true);
                    builder.setMultiChoiceItems(itemsArray, checkedItems, (dialog, which, isChecked) -> {
                        checkedItems[which] = isChecked;
                    });
                    builder.setPositiveButton("OK", (dialog, which) -> {
                        // The list is read again and entries are removed by value, so the stored
                        // order is kept and the sort does not matter; remove(Object) drops one
                        // occurrence for each unchecked entry, so two equal names with both
                        // unchecked are both removed.
                        ArrayList<String> filteredFavs = AppHelper.getInstance().getPrefs(mActivity).getStringList("BLOCK");
                        for (int i = 0; i < checkedItems.length; i++) {
                            if (!checkedItems[i]) {
                                filteredFavs.remove(itemsArray[i]);
                            }
                        }
                        AppHelper.getInstance().getPrefs(mActivity).putStringList("BLOCK", filteredFavs);
                        // The block-list row, index 13, shows the remaining count. For example,
                        // 5 stored names with 2 unchecked writes "3".
                        menuItems.get(13).value = "" + filteredFavs.size();
                        // Rebinds only the clicked row.
                        notifyItemRangeChanged(position, 1);
                    });
                    // Cancel discards any unchecked marks and leaves the stored list unchanged.
                    builder.setNegativeButton("Cancel", (dialog, which) -> {
                        dialog.dismiss();
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                });
            }

            if (menu.iconRes == R.drawable.ic_rate_review) {
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(v);
                    final String appPackageName = mActivity.getPackageName();
                    // For a package that passes isNotBlacklistedPackage, the market: scheme is
                    // tried first; if no activity handles it, ActivityNotFoundException from the
                    // launcher helper falls through to the web details page for the same id. Any
                    // other package opens a fixed store page instead, and a missing handler there
                    // is only printed.
                    if (AppHelper.isNotBlacklistedPackage(appPackageName)) {
                        try {
                            safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(mActivity,new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                        } catch (android.content.ActivityNotFoundException anfe) {
                            safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(mActivity,new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                        }
                    } else {
                        try {
                            safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(mActivity,new Intent(Intent.ACTION_VIEW, Uri.parse("https://store.example/?store_name=app-store")));
                        } catch (android.content.ActivityNotFoundException anfe) {
                            anfe.printStackTrace();
                        }
                    }
                });
            }
            if (menu.iconRes == R.drawable.ic_share) {
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(v);
                    try {
                        String strMessage = "Manga World - Best Manga Reader";
                        String downloadMessage = "Download latest version at link: https://app.example";
                        // sourceDir is the installed APK's path, so the app file itself is
                        // attached to the share.
                        String path = mActivity.getApplicationInfo().sourceDir;
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("application/vnd.android.package-archive");
                        intent.putExtra(Intent.EXTRA_SUBJECT, strMessage);
                        intent.putExtra(Intent.EXTRA_TEXT, downloadMessage);
                        Uri uri = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                                ? FileProvider.getUriForFile(mActivity, "man.appworld.eight.provider", new File(path))
                                : Uri.fromFile(new File(path));
                        intent.putExtra(Intent.EXTRA_STREAM, uri);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(mActivity,Intent.createChooser(intent, "Share app via"));
                    } catch (Throwable tIndex) {
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_SUBJECT, "Manga World - Best Manga Reader");
                        intent.putExtra(Intent.EXTRA_TEXT, "Download latest version at link: https://app.example");
                        safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(mActivity,Intent.createChooser(intent, "Share app via"));
                    }
                });
            }

            // Opens MORE_APPS_URL in whatever app handles VIEW for it.
            if (menu.iconRes == R.drawable.ic_menu_love) {
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(v);
                    safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(mActivity,new Intent(Intent.ACTION_VIEW, Uri.parse(AppHelper.MORE_APPS_URL)));
                });
            }

            if (menu.iconRes == R.drawable.ic_remove_ads) {
                // Once adsRemoved is set, no listener is attached, and because of the reset at the
                // top of the bind, tapping the row does nothing.
                if (!AdManager.adsRemoved) {
                    holder.itemView.setOnClickListener(v -> {
                        YoYo.with(Techniques.Shake).duration(500).playOn(v);
                        mFragment.removeAds();
                    });
                }
            }

            if (menu.iconRes == R.drawable.ic_setting) {
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(v);
                    // This row only shows an ad through AdManager.showAd.
                    AdManager.showAd(mActivity);
                });
            }

            if (menu.iconRes == R.drawable.ic_storage_write) {
                // Shows the row's info text, which the listener below replaces with "Not
                // Available!" for an unusable choice.
                holder.storageInfo.setText(menu.info);
                holder.storageInfo.setVisibility(View.VISIBLE);

                // The storage chooser is shown.
                holder.spinner.setVisibility(View.VISIBLE);

                // The info button toasts the current root path.
                holder.btnInfo.setVisibility(View.VISIBLE);
                holder.btnInfo.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(v);
                    Toast.makeText(mActivity,AppHelper.storageRootPath,Toast.LENGTH_SHORT).show();
                });

                // The chooser lists the storage volume paths.
                if(AppHelper.storageVolumes.size()==0)
                    AppHelper.storageVolumes = AppUtils.getStorageVolumes(mActivity);

                // Builds the chooser labels from volume paths and finds which one equals the
                // folder in use.
                int mSize = AppHelper.storageVolumes.size();
                String[] mStoragePaths = new String[mSize];

                // Matched with contentEquals, an exact, case-sensitive comparison of characters.
                String currentFolder= AppHelper.getStorageInfoPart(mActivity,true);
                int idx=-1,i=0;
                for (AppUtils.StorageEntry mStorage : AppHelper.storageVolumes) {
                    mStoragePaths[i] = mStorage.getPath();
                    if(null != currentFolder && currentFolder.contentEquals(mStoragePaths[i]))
                        idx = i;
                    i++;
                }

                // A current folder that matches no volume is appended as an extra entry and
                // selected. Example: volumes A and B with current folder C give [A, B, C] and idx
                // 2; a current folder equal to B gives idx 1 with nothing appended.
                if(idx == -1 && null != currentFolder) {
                    mSize = mSize + 1;
                    String[] mStoragePaths2 = new String[mSize];
                    for (i = 0; i < mStoragePaths.length; i++)
                        mStoragePaths2[i] = mStoragePaths[i];
                    mStoragePaths2[mSize-1] = currentFolder;
                    mStoragePaths = mStoragePaths2;
                    // select the current folder appended at the end
                    idx = mSize - 1;
                }
                // A null current folder leaves idx at -1, so the first volume is shown.
                if (idx < 0) idx = 0;

                ArrayAdapter<String> adapterStorage = new ArrayAdapter<>(mActivity, R.layout.support_simple_spinner_dropdown_item, mStoragePaths);
                adapterStorage.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                holder.spinner.setAdapter(adapterStorage);

                // Anchors the title's right edge to the spinner's left so a long title stops
                // before the chooser.
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams();
                lp.addRule(RelativeLayout.LEFT_OF, R.id.spinner);

                // Selecting without animation and recording the same index in iItemSelected lets
                // the listener ignore the callback for this initial selection.
                holder.spinner.setSelection(idx, false);
                iItemSelected = idx;
                holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    // Used by the low-space warning: after dismissal the fragment refreshes on the
                    // UI thread.
                    private void dismissThenRefresh(DialogInterface dialog, int which){
                        dialog.dismiss();
                        mActivity.runOnUiThread(() -> refreshOnDismiss());
                    }

                    private void showStorageWarning(){
                        AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
                        alertDialog.setTitle(mActivity.getString(R.string.storage_no_space_title));
                        alertDialog.setMessage(mActivity.getString(R.string.storage_no_space_message));
                        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Ok", (dialog, which) -> dismissThenRefresh(dialog, which));
                        alertDialog.show();
                    }

                    // An exception with no message shows no toast; the caller still prints the
                    // stack trace.
                    private void showMoveError(Exception ex){
                       if(ex.getLocalizedMessage() != null)
                           Toast.makeText(mActivity, "ERROR: " + ex.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    }

                    // Runs on the UI thread after every move attempt, successful or not, closing
                    // the progress dialog and refreshing the settings.
                    private void finishMove(ProgressDialog progressDialog, int position){
                        progressDialog.dismiss();
                        mFragment.refreshData();
                        iItemSelected = position;
                    }

                    // Runs on a worker thread; the UI parts are posted back through runOnUiThread.
                    private void moveDirectory(String oldStoragePath, ProgressDialog progressDialog, int position){
                        try {
                            // we should start copying manga source data
                            File srcDIR = new File(oldStoragePath);
                            // The copy is skipped when the old path equals the new root ignoring
                            // case, or when the old folder is gone. The delete runs only if
                            // copyDirectory returns normally, so a failed copy leaves the source
                            // in place.
                            if(!oldStoragePath.equalsIgnoreCase(AppHelper.storageRootPath) && srcDIR.exists()) {
                                FileUtils.copyDirectory(srcDIR, new File(AppHelper.storageRootPath));
                                FileUtils.deleteDirectory(srcDIR);
                            }
                        } catch (Exception ex) {
                            mActivity.runOnUiThread(() -> showMoveError(ex));
                            ex.printStackTrace();
                        } finally {
                            // In finally, so the non-cancelable progress dialog is closed even
                            // after an error.
                            mActivity.runOnUiThread(() -> finishMove(progressDialog,position));
                        }
                    }

                    // Handles OK on the move prompt.
                    private void confirmMove(String oldStoragePath, int position, DialogInterface dialog, int which){
                        // The free-space check runs off the UI thread before the worker starts. A
                        // missing source counts as 0 bytes.
                        dialog.dismiss();
                        new Thread(() -> {
                        // part2: move check to make sure we have enough disk-space
                        File srcDIR = new File(oldStoragePath);
                        long sourceSize = 0;
                        if(srcDIR.exists())
                            sourceSize = FileUtils.sizeOfDirectory(srcDIR);
                        // Example: a missing source gives 0 bytes, so the move proceeds whenever
                        // hasFreeSpace accepts 0.
                        if(!AppHelper.getInstance().hasFreeSpace(sourceSize)) {
                            mActivity.runOnUiThread(() -> showStorageWarning());
                            return;
                        }
                        // The progress dialog must be created on the UI thread; the copy then runs
                        // on a second worker so the UI thread stays free while the dialog is up.
                        mActivity.runOnUiThread(() -> {
                        // The two false arguments make it determinate and not cancelable, so the
                        // user cannot close it before finishMove does.
                        ProgressDialog progressDialog = ProgressDialog.show(mActivity, mActivity.getString(R.string.storage_moving), mActivity.getString(R.string.please_wait), false, false);
                        new Thread(() -> moveDirectory(oldStoragePath,progressDialog,position)).start();
                        });
                        }).start();
                    }

                    // Refreshes the fragment and records the chosen index so it is not handled
                    // again.
                    private void applySelection(int position){
                        mFragment.refreshData();
                        iItemSelected = position;
                    }

                    // Handles No on the move prompt: the storage saved in onItemSelected stays in
                    // effect and no data is copied.
                    private void cancelSelection(int position, DialogInterface dialog, int which){
                        dialog.dismiss();
                        AppHelper.getInstance().getActivity(mActivity).runOnUiThread(() -> applySelection(position));
                    }

                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // Ignores callbacks for the index already applied, including the one after
                        // setSelection during binding.
                        if (position == iItemSelected) return;
                        // Captured before saveStorageInfo below, so a later move still knows where
                        // the data used to be.
                        String oldStoragePath = AppHelper.storageRootPath;
                        // Only real volume indexes are accepted; the appended current-folder entry
                        // lies past the end. Example: with two volumes plus an appended folder,
                        // picking index 2 marks row 12 "Not Available!" and rebinds it.
                        if(position<AppHelper.storageVolumes.size() && position>=0) {
                            AppUtils.StorageEntry storage = AppHelper.storageVolumes.get(position);
                            // A read-only volume is refused before anything is saved; rebinding
                            // row 12 puts the chooser back on the stored selection.
                            if(storage.readOnly){
                                AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
                                alertDialog.setMessage(mActivity.getString(R.string.storage_unavailable));
                                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Ok", (dialog, which) -> dismiss(dialog, which));
                                alertDialog.show();
                                notifyItemChanged(12);
                                return;
                            }
                            // The new volume is saved and its paths set up before the user is
                            // asked about moving, so the choice takes effect even when the move is
                            // declined.
                            AppHelper.saveStorageInfo(mActivity, storage);
                            AppHelper.setupStoragePaths(mActivity,"MangaTurkish_DL","MangaTurkish_CV");

                            // When row 11's value text starts with "0", no move is offered and the
                            // fragment just refreshes.
                            if(menuItems.get(11).value.startsWith("0")) {
                                AppHelper.getInstance().getActivity(mActivity).runOnUiThread(() -> refreshFragmentData());
                                return;
                            }
                        }
                        else{
                            menuItems.get(12).info = "Not Available!";
                            notifyItemChanged(12);
                            return;
                        }

                        // Otherwise asks whether to move the data from oldStoragePath to the new
                        // root.
                        AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
                        alertDialog.setMessage(mActivity.getString(R.string.storage_move_confirm));
                        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, mActivity.getString(R.string.ok), (dialog, which) -> confirmMove(oldStoragePath,position,dialog,which));
                        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, mActivity.getString(R.string.no), (dialog, which) -> cancelSelection(position,dialog,which));
                        alertDialog.show();
                    }

                    // Dismiss-only handler for the read-only warning.
                    private static void dismiss(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }

                    // Refresh run after the low-space warning is closed.
                    private void refreshOnDismiss(){
                        mFragment.refreshData();
                    }

                    // Refresh used when no move prompt is needed.
                    private void refreshFragmentData(){
                        mFragment.refreshData();
                    }
                    // Nothing to do when the selection is cleared.
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
            }
            // Default start screen chooser; the stored value is an index into these five labels,
            // in this order, so 0 means the first label.
            if (menu.iconRes == R.drawable.ic_action_screen) {
                holder.spinner.setVisibility(View.VISIBLE);
                // Cleared before setAdapter and setSelection so a listener left by a recycled
                // storage or theme row does not react to the new adapter.
                holder.spinner.setOnItemSelectedListener(null);
                String[] authName = new String[]{mActivity.getString(R.string.drawer_home), mActivity.getString(R.string.drawer_favorites), mActivity.getString(R.string.drawer_follow), mActivity.getString(R.string.drawer_download), mActivity.getString(R.string.drawer_recent)};
                ArrayAdapter<String> adapterService = new ArrayAdapter<>(mActivity, R.layout.support_simple_spinner_dropdown_item, authName);
                adapterService.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                holder.spinner.setAdapter(adapterService);

                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams();
                lp.addRule(RelativeLayout.LEFT_OF, R.id.spinner);
                int idx = AppHelper.getInstance().getDefaultScreen(mActivity);
                holder.spinner.setSelection(idx, false);
                holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        YoYo.with(Techniques.Shake).duration(500).playOn(view);
                        AppHelper.getInstance().setDefaultScreen(mActivity, position);
                    }
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
            }
            // Theme chooser built from getThemeLabels, with the selection taken from the stored
            // theme index.
            if (menu.iconRes == R.drawable.ic_action_theme) {
                holder.spinner.setVisibility(View.VISIBLE);
                holder.spinner.setOnItemSelectedListener(null);
                String[] authName = AppHelper.getThemeLabels(mActivity);
                ArrayAdapter<String> adapterService = new ArrayAdapter<>(mActivity, R.layout.support_simple_spinner_dropdown_item, authName);
                adapterService.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                holder.spinner.setAdapter(adapterService);
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams();
                lp.addRule(RelativeLayout.LEFT_OF, R.id.spinner);
                int themeIdx = AppHelper.getInstance().getThemeIndex(mActivity);
                holder.spinner.setSelection(themeIdx, false);
                holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        YoYo.with(Techniques.Shake).duration(500).playOn(view);
                        // save theme setting first
                        if(AppHelper.getInstance().getThemeIndex(mActivity)!=position) {
                            AppHelper.getInstance().setChangeTheme(mActivity, position);
                            // Applies the theme by reading back the index just stored, not the raw
                            // position.
                            AppHelper.applyThemeById(mActivity, AppHelper.getInstance().getThemeIndex(mActivity));
                            AppHelper.storageRetryCount=5;
                            // change the app theme if different
                            AppHelper.startActivityAndFinish(mActivity, mActivity.getClass());
                        }
                    }
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
            }
            // Auto-delete switch; setChecked runs after the reset cleared the old listener, so
            // binding does not save anything.
            if (menu.iconRes == R.drawable.ic_auto_delete) {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams();
                lp.addRule(RelativeLayout.LEFT_OF, R.id.switchButton);
                holder.switchButton.setVisibility(View.VISIBLE);
                holder.switchButton.setChecked(AppHelper.getInstance().isAutoDelete(mActivity));
                holder.switchButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(buttonView);
                    AppHelper.getInstance().setAutoDelete(mActivity, isChecked);
                });
            }
            // Page-number switch, bound the same way as the other switch rows.
            if (menu.iconRes == R.drawable.ic_page_number) {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams();
                lp.addRule(RelativeLayout.LEFT_OF, R.id.switchButton);
                holder.switchButton.setVisibility(View.VISIBLE);
                holder.switchButton.setChecked(AppHelper.getInstance().isPageNumberEnabled(mActivity));
                holder.switchButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(buttonView);
                    AppHelper.getInstance().setPageNumber(mActivity, isChecked);
                });
            }
            // Adult-content switch, bound the same way as the other switch rows.
            if (menu.iconRes == R.drawable.ic_adult) {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams();
                lp.addRule(RelativeLayout.LEFT_OF, R.id.switchButton);
                holder.switchButton.setVisibility(View.VISIBLE);
                holder.switchButton.setChecked(AppHelper.getInstance().isAdultContentEnabled(mActivity));
                holder.switchButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(buttonView);
                    AppHelper.getInstance().setAdultContent(mActivity, isChecked);
                });
            }
            // The stored orientation picks the segment button; SENSOR or any other stored value
            // falls to the auto button.
            if (menu.iconRes == R.drawable.ic_orientation) {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams();
                lp.addRule(RelativeLayout.LEFT_OF, R.id.segment_gravity);
                int mScreenOrientation = AppHelper.getInstance().getScreenOrientation(mActivity);
                switch (mScreenOrientation) {
                    case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
                        holder.segmentControl.check(R.id.b_landscape);
                        break;
                    case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
                        holder.segmentControl.check(R.id.b_portrait);
                        break;
                    default:
                        holder.segmentControl.check(R.id.b_auto);
                        break;
                }
                holder.segmentControl.setVisibility(View.VISIBLE);
                // The chosen orientation is saved, then read back and applied to this activity at
                // once.
                holder.segmentControl.setOnCheckedChangeListener((group, checkedId) -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(group);
                    if (checkedId == R.id.b_landscape) {
                        AppHelper.getInstance().setScreenOrientation(mActivity, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    } else if (checkedId == R.id.b_portrait) {
                        AppHelper.getInstance().setScreenOrientation(mActivity, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                    } else if (checkedId == R.id.b_auto) {
                        AppHelper.getInstance().setScreenOrientation(mActivity, ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    }
                    mActivity.setRequestedOrientation(AppHelper.getInstance().getScreenOrientation(mActivity));
                });
            }
            // Zoom-controls switch, bound the same way as the other switch rows.
            if (menu.iconRes == android.R.drawable.ic_menu_zoom) {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams();
                lp.addRule(RelativeLayout.LEFT_OF, R.id.switchButton);
                holder.switchButton.setVisibility(View.VISIBLE);
                holder.switchButton.setChecked(AppHelper.getInstance().isZoomControlsEnabled(mActivity));
                holder.switchButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(buttonView);
                    AppHelper.getInstance().setZoomControls(mActivity, isChecked);
                });
            }

            // Notification switch: turning it on or off also schedules or cancels the background
            // update.
            if (menu.iconRes == R.drawable.ic_notif) {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams();
                lp.addRule(RelativeLayout.LEFT_OF, R.id.switchButton);
                holder.switchButton.setVisibility(View.VISIBLE);
                holder.switchButton.setChecked(AppHelper.getInstance().isNotificationEnabled(mActivity));
                holder.switchButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(buttonView);
                    if (isChecked){
                        // Above N_MR1 means API 26 or later, where the update runs as a job
                        // through MangaSource; older versions use an alarm through
                        // NotificationEventReceiver. The preference is saved after scheduling or
                        // cancelling.
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1)
                            MangaSource.getInstance().scheduleUpdateJob(mActivity);
                        else
                            NotificationEventReceiver.setupAlarm(mActivity);
                    }
                    else{
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1)
                            MangaSource.getInstance().cancelJobs(mActivity);
                        else
                            NotificationEventReceiver.removeAlarm(mActivity);
                    }
                    AppHelper.getInstance().setNotification(mActivity, isChecked);
                });
            }
            // Opens DONATE_URL; any failure to start it is printed.
            if (menu.iconRes == R.drawable.ic_action_donate) {
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(v);
                    try {
                        safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(mActivity,new Intent(Intent.ACTION_VIEW, Uri.parse(AppHelper.DONATE_URL)));
                    } catch (Throwable e){e.printStackTrace();}
                });
            }

            if (menu.iconRes == R.drawable.ic_action_contact) {
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(v);
                    // mailto intent whose subject carries the source name from RootInfo, or an
                    // empty string when none is stored.
                    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "support@app.example", null));
                    intent.putExtra(Intent.EXTRA_SUBJECT, "[MangaWorld-Android][" + mActivity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).getString("MANGA-SOURCE-NAME", "") + "] v4.14.2");
                    safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(mActivity,Intent.createChooser(intent, "Choose an Email client :"));
                });
            }

            // Opens FACEBOOK_PAGE_URL; any failure to start it is printed.
            if (menu.iconRes == R.drawable.ic_action_facebook) {
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(v);
                    try {
                        safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(mActivity,new Intent(Intent.ACTION_VIEW, Uri.parse(AppHelper.FACEBOOK_PAGE_URL)));
                    } catch (Throwable e){e.printStackTrace();}
                });
            }

            // Opens PRIVACY_POLICY_URL; any failure to start it is printed.
            if (menu.iconRes == R.drawable.ic_privacy_policy) {
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(v);
                    try {
                        safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(mActivity,new Intent(Intent.ACTION_VIEW, Uri.parse(AppHelper.PRIVACY_POLICY_URL)));
                    } catch (Throwable e){e.printStackTrace();}
                });
            }

            // For these five switch rows, a tap anywhere on the row calls performClick on the
            // switch, which toggles it and runs the same listener as a direct tap.
            if(menu.iconRes == R.drawable.ic_adult
                    || menu.iconRes == R.drawable.ic_notif
                    || menu.iconRes == android.R.drawable.ic_menu_zoom
                    || menu.iconRes == R.drawable.ic_auto_delete
                    || menu.iconRes == R.drawable.ic_page_number)
            {
                holder.itemView.setOnClickListener(v -> {
                    holder.switchButton.performClick();
                });
            }
        } catch (Throwable t){t.printStackTrace();}
        // On TV devices, rows are moved by focus rather than touch, so focus is shown by the
        // background color; losing focus restores the row's own background.
        if(AppHelper.isTelevision())
            holder.itemView.setOnFocusChangeListener((view, b) -> {
                // make sure we change background if gets focus
                if(b)
                    view.setBackgroundColor(Color.LTGRAY);
                else if (menu.iconRes == 0)
                    view.setBackgroundResource(R.drawable.into_border_banner);
                else if (menu.iconRes == R.drawable.ic_smile_header)
                    view.setBackgroundColor(Color.parseColor("#FFFFCC"));
                else
                    view.setBackgroundColor(Color.WHITE);
            });
    }

    /**
     * Every row uses the same layout; it is inflated with the parent for layout params but not
     * attached, since RecyclerView adds it.
     */
    @Override
    public SettingHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(layoutResourceId, parent, false);
        return new SettingHolder(mActivity,view);
    }

    @Override
    public int getItemCount() {
        // Counts separator rows too, since they are ordinary items with iconRes 0.
        return menuItems.size();
    }

    /**
     * Logs a fixed call-trace line, returns on a null intent and otherwise starts it.
     * ActivityNotFoundException from startActivity reaches the caller, which the rate row's
     * web-page fallback relies on.
     */
    static public void safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) return;
        activity.startActivity(intent);
    }
}
