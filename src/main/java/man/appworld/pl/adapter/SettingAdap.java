/*
 * Binds a list of settings rows to SettingHolder views and decides, for each row, which widgets it
 * shows and what a tap, switch, spinner or segmented control does. onBindViewHolder first resets
 * every widget and clears the old click listener, because holders are recycled. It then runs a
 * chain of independent checks on the row's icon resource, and each matching branch adds its own
 * widgets and handlers. Most actions write preferences through AppHelper, open external intents,
 * or call back into the owning FragmentSetting to clean data, remove ads or rebuild the list. The
 * storage row saves a new root and can size, copy and delete the old folder on worker threads,
 * then returns to the UI thread to refresh. The adapter-wide field iItemSelected holds the last
 * applied storage choice, so repeated selection callbacks for the same index are ignored.
 */
package man.appworld.pl.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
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

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import man.appworld.Root;
import man.appworld.AppHelper;
import man.appworld.module.SettingHolder;
import man.appworld.pl.activity.FragmentSetting;
import man.appworld.pl.service.NotificationEventReceiver;
import man.appworld.AppUtils;

import app.core.AdManager;
import app.core.SettingItem;
import app.core.MangaPolishSource;

import org.apache.commons.io.FileUtils;

/**
 * Binds the settings list, where each row's `iconRes` resource picks its widgets and click behaviour.
 * Rows are matched by icon id, not by position, except where a fixed index into `menuItems` is
 * used below.
 */
public class SettingAdap extends RecyclerView.Adapter<SettingHolder> {
    /**
     * Host activity. It serves as the context for dialogs, toasts, preferences and startActivity,
     * and it is finished when the source setting is reset.
     */
    private Activity mActivity;
    /**
     * Owning settings screen. Handlers call its cleanData, removeAds and refreshData so that it
     * can do the work and rebuild this list.
     */
    private FragmentSetting mFragment;
    /**
     * The caller's list, held by reference, not copied here. The block and storage handlers change
     * the entries at fixed indices 14, 11 and 12 in place, so those rows must stay at those
     * positions.
     */
    private List<SettingItem> menuItems;
    /**
     * Layout inflated for every row, whatever its kind; the per-row differences come only from
     * widget visibility set during binding.
     */
    private int layoutResourceId;
    /**
     * Spinner index of the storage choice last applied. It is rewritten on every bind of the
     * storage row, so the spinner's first selection callback matches it and returns early instead
     * of starting a move.
     */
    private int iItemSelected = 0;
    /**
     * Keeps references only. Nothing is read from the list until binding, so the caller can still
     * fill or change it before the first layout.
     */
    public SettingAdap(FragmentSetting fragment, Activity activity, int layoutResourceId, List<SettingItem> menuItems) {
        this.mActivity = activity;
        this.mFragment = fragment;
        this.layoutResourceId = layoutResourceId;
        this.menuItems = menuItems;
    }

    @Override
    public SettingHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false because RecyclerView attaches the row itself; passing
        // the parent still gives the root view its layout params.
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutResourceId, parent, false);
        // The holder gets the activity rather than the parent's context, so any context use inside
        // it ties to the host activity.
        return new SettingHolder(mActivity, view);
    }

    /**
     * Not an adapter override. It reports false for rows whose iconRes is 0, which are the banner
     * separators that binding strips of every widget.
     */
    public boolean isEnabled(int position) {
        return menuItems.get(position).iconRes != 0;
    }

    @Override
    public void onBindViewHolder(@NonNull final SettingHolder vh, final int position) {
        // Guards against a stale position past the end of the list, for example after the list
        // shrank but before a notify call; the holder is then left as it was.
        if (position >= menuItems.size()) {
            return;
        }

        final SettingItem item = menuItems.get(position);
        // A null row returns before the reset below, so the holder keeps whatever it showed last.
        if (item == null) return;

        // Any exception while binding one row is caught and printed, so the rest of the list still
        // binds; the TV focus setup after the catch runs either way.
        try {
            // Cleared first because holders are recycled. Without this, a row with no tap action
            // could keep the handler of a different setting; each matching branch below sets its
            // own again.
            vh.itemView.setOnClickListener(null);
            // An icon of 0 marks a separator: it gets only the banner background, and every widget
            // is GONE so it takes no space.
            if (item.iconRes == 0) {
                vh.itemView.setBackgroundResource(R.drawable.into_border_banner);
                vh.itemIcon.setVisibility(View.GONE);
                vh.itemTitle.setVisibility(View.GONE);
                vh.itemValue.setVisibility(View.GONE);
                vh.storageInfo.setVisibility(View.GONE);
                vh.btnInfo.setVisibility(View.GONE);
                vh.segmentControl.setVisibility(View.GONE);
                vh.switchButton.setVisibility(View.GONE);
                vh.imageButton.setVisibility(View.GONE);
                vh.spinner.setVisibility(View.GONE);
            }
            else {
                // Ordinary rows show icon, title and value. The optional controls are INVISIBLE
                // rather than GONE, so they keep their layout space for the rules that place the
                // title to their left, while storageInfo is GONE until the storage branch shows
                // it.
                vh.itemView.setBackgroundColor(Color.WHITE);
                vh.itemIcon.setVisibility(View.VISIBLE);
                vh.itemTitle.setVisibility(View.VISIBLE);
                vh.itemValue.setVisibility(View.VISIBLE);
                vh.itemIcon.setImageResource(item.iconRes);
                vh.itemTitle.setText(item.title);
                vh.itemValue.setText(item.value);
                vh.btnInfo.setVisibility(View.INVISIBLE);
                vh.storageInfo.setVisibility(View.GONE);
                vh.segmentControl.setVisibility(View.INVISIBLE);
                vh.switchButton.setVisibility(View.INVISIBLE);
                // Dropped before any setChecked call in the switch branches below; otherwise
                // rebinding a recycled holder would fire the previous row's handler and write its
                // preference.
                vh.switchButton.setOnCheckedChangeListener(null);
                vh.imageButton.setVisibility(View.INVISIBLE);
                vh.spinner.setVisibility(View.INVISIBLE);
            }

            // The header row also gets a pale background. A tap starts the other app if it is
            // installed, and otherwise opens its link built from AppHelper.APPLINK_URL.
            if (item.iconRes == R.drawable.ic_smile_header) {
                vh.itemView.setBackgroundColor(Color.parseColor("#FFFFCC"));
                vh.itemView.setOnClickListener((View view) -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(view);
                    try {
                        // getLaunchIntentForPackage returns null when that package is not
                        // installed, and that null is what selects the link fallback.
                        Intent intent = mActivity.getPackageManager().getLaunchIntentForPackage("com.animeworldapp.three");
                        if (intent == null) {
                            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppHelper.APPLINK_URL + "com.animeworldapp.three"));
                            mActivity.startActivity(intent);
                        } else {
                            mActivity.startActivity(intent);
                        }
                    }
                    catch(Throwable t) {
                        // Any failure, such as no activity able to handle the link, is only
                        // printed; the tap then does nothing visible beyond the shake.
                        t.printStackTrace();
                    }
                });
            }

            if (item.iconRes == R.drawable.ic_clean_cache) {
                vh.itemView.setOnClickListener((View view) -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(view);
                    // The actual cleaning is done by the fragment; this row only forwards the tap
                    // with the argument false.
                    mFragment.cleanData(false);
                });
            }


            // Change Website
            if (item.iconRes == R.drawable.ic_action_logout) {
                // A confirmed reset removes the saved MANGA-SOURCE key and restarts Root in a new
                // task. CLEAR_TASK with NEW_TASK drops the existing back stack, and finish()
                // closes this activity, so nothing still runs on the old source.
                vh.itemView.setOnClickListener((View view) -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(view);
                    AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
                    alertDialog.setMessage(mActivity.getString(R.string.change_source_confirm));
                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, mActivity.getString(R.string.ok),
                        (dialog, which) -> {
                            dialog.dismiss();
                            // apply() writes the preference asynchronously but updates the
                            // in-memory value at once, so Root, started next, reads the key as
                            // already removed.
                            mActivity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).edit().remove("MANGA-SOURCE").apply();
                            Intent intent = new Intent(mActivity, Root.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                            mActivity.startActivity(intent);
                            mActivity.finish();
                        });

                    alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, mActivity.getString(R.string.no),
                        (dialog, which) -> dialog.dismiss());
                    alertDialog.show();
                });
            }

            // Block Manga
            if (item.iconRes == R.drawable.ic_blocked) {
                vh.itemView.setOnClickListener((View view) -> {
                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(mActivity);
                    builder.setTitle(mActivity.getString(R.string.settings_block_list));
                    // The stored list is copied to an array and sorted only for display. The
                    // checked indices therefore refer to this sorted array, not to the stored
                    // order, which is why the OK handler removes entries by value.
                    final String[] inputList = AppHelper.getInstance().getPrefs(mActivity).getStringList("BLOCK").toArray(new String[0]);
                    Arrays.sort(inputList);
                    boolean[] checked = new boolean[inputList.length];
                    // Every entry starts checked, meaning kept; only entries the user unchecks are
                    // removed. With an empty block list the dialog shows no items and OK changes
                    // nothing.
                    Arrays.fill(checked, true);
                        // The listener writes each toggle into the captured checked array, which
                        // the OK handler reads later.
                        builder.setMultiChoiceItems(inputList, checked, (dialog, which, isChecked) -> checked[which] = isChecked);

                    builder.setPositiveButton("OK", (dialog, which) -> {
                        // The list is read again from preferences when OK is pressed. Each
                        // unchecked name is removed by value, and remove(Object) drops only the
                        // first equal element. Example: stored [C, A, B] is shown as [A, B, C];
                        // unchecking B leaves [C, A] stored in its original order.
                        ArrayList<String> data = AppHelper.getInstance().getPrefs(mActivity).getStringList("BLOCK");
                        for (int i = 0; i < checked.length; i++) {
                            if (!checked[i]) {
                                data.remove(inputList[i]);
                            }
                        }
                        AppHelper.getInstance().getPrefs(mActivity).putStringList("BLOCK", data);
                        // The new count goes into the value of the entry at fixed index 14. The
                        // range notify then redraws the position this row was bound at, so the
                        // displayed count updates only if that is the same row.
                        menuItems.get(14).value = "" + data.size();
                        notifyItemRangeChanged(position, 1);
                    });
                    builder.setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss());
                    android.app.AlertDialog dialog = builder.create();
                    dialog.show();
                });
            }

            // Rate Application
            if (item.iconRes == R.drawable.ic_rate_review) {


                // When isNotBlacklistedPackage passes, the market: URI opens an installed store
                // app, and the https page is the fallback if no app handles it. Otherwise a fixed
                // alternate store link is opened, and a missing handler there is only printed.
                vh.itemView.setOnClickListener(view -> {

                    YoYo.with(Techniques.Shake).duration(500).playOn(view);
                    String appPackageName = mActivity.getPackageName();
                    if(AppHelper.isNotBlacklistedPackage(appPackageName)){
                        try {
                            mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                        } catch (android.content.ActivityNotFoundException anfe) {
                            mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                        }

                    }else{
                        try {
                            mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://store.example/?store_name=sample-store")));
                        } catch (android.content.ActivityNotFoundException anfe) {
                            anfe.printStackTrace();
                        }
                    }
                });

            }

            // Share App
            if (item.iconRes == R.drawable.ic_share) {
                // Shares the installed APK file itself, taken from ApplicationInfo.sourceDir, with
                // a subject and a download link as extra text.
                vh.itemView.setOnClickListener((View view) -> {

                    YoYo.with(Techniques.Shake).duration(500).playOn(view);

                    try {
                        Intent shareIntent = new Intent("android.intent.action.SEND");

                        File sourceApkFile;
                        shareIntent.setType("application/vnd.android.package-archive");
                        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Manga World - Best Manga Reader");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, "Download latest version at link: https://comicreader.example");
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            sourceApkFile = new File(mActivity.getApplicationInfo().sourceDir);
                            // The authority must match a provider declared for this app. If it
                            // does not, getUriForFile throws, and the catch below sends the
                            // text-only share instead.
                            Uri apkURI = FileProvider.getUriForFile(mActivity, "man.appworld.eight.provider", sourceApkFile);
                            shareIntent.putExtra(Intent.EXTRA_STREAM, apkURI);
                        } else {

                            sourceApkFile = new File(mActivity.getApplicationInfo().sourceDir);
                            Uri apkURI = Uri.fromFile(sourceApkFile);
                            shareIntent.putExtra(Intent.EXTRA_STREAM, apkURI);
                        }
                        // Lets the receiving app read the content URI; without this grant it could
                        // not open the APK stream.
                        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        mActivity.startActivity(Intent.createChooser(shareIntent, "Share app via"));
                    }
                    catch (Throwable t) {
                        // Fall back to sharing the text only
                        Intent shareIntent = new Intent("android.intent.action.SEND");
                        // The fallback shares plain text with the same subject and link, so the
                        // share still works when the file cannot be attached.
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Manga World - Best Manga Reader");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, "Download latest version at link: https://comicreader.example");
                        mActivity.startActivity(Intent.createChooser(shareIntent, "Share app via"));
                    }
                });
            }

            // More App
            if (item.iconRes == R.drawable.ic_menu_love) {
                vh.itemView.setOnClickListener((View view) -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(view);
                    // No try here: if no activity can open MORE_APPS_URL, the exception reaches
                    // the click dispatch rather than this method's catch, which covered only
                    // binding.
                    mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppHelper.MORE_APPS_URL)));
                });
            }

            // Remove Ads
            if (item.iconRes == R.drawable.ic_remove_ads && !AdManager.adsRemoved) {
                // The tap handler is attached only while AdManager.adsRemoved is false. Once ads
                // are removed, the row keeps the null listener set during the reset, so a tap does
                // nothing.
                vh.itemView.setOnClickListener((View view) -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(view);
                    mFragment.removeAds();
                });
            }

            if (item.iconRes == R.drawable.ic_setting) {
                vh.itemView.setOnClickListener((View view) -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(view);
                    // Opens AdManager's remove-ads dialog. This branch, unlike the one above, does
                    // not check adsRemoved.
                    AdManager.showRemoveAdsDialog(mActivity);
                });
            }

            // Change Storage Path
            if (item.iconRes == R.drawable.ic_storage_write) {
                // The storage row shows its info text, the volume spinner and an info button; the
                // button toasts the current root path.
                vh.storageInfo.setText(item.info);
                vh.storageInfo.setVisibility(View.VISIBLE);
                vh.spinner.setVisibility(View.VISIBLE);
                vh.btnInfo.setVisibility(View.VISIBLE);

                vh.btnInfo.setOnClickListener((View view) -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(view);
                    Toast.makeText(mActivity, AppHelper.storageRootPath, Toast.LENGTH_SHORT).show();
                });

                // The volume list is cached in the static AppHelper.storageVolumes and filled only
                // while it is empty, so every later bind reuses the same entries.
                if (AppHelper.storageVolumes.size() == 0) {
                    AppHelper.storageVolumes = AppUtils.getStorageVolumes(mActivity);
                }

                int iPartsCount = AppHelper.storageVolumes.size();
                String[] data = new String[iPartsCount], dataTrim = null;
                int i = 0;
                int iItem = -1;

                // The current storage path may be null. In that case no volume matches it and no
                // extra entry is appended.
                String sCurrentPath = AppHelper.getStorageInfoPart(mActivity, true);

                // The spinner index of the current path is found with an exact, case-sensitive
                // string comparison against each volume path.
                for (AppUtils.StorageEntry part : AppHelper.storageVolumes) {
                    data[i] = part.getPath();
                    if (sCurrentPath != null && sCurrentPath.contentEquals(data[i]))
                        iItem = i;
                    i++;
                }

                // A current path that matches no volume is appended as the last entry and
                // selected. Example: volumes [/a, /b] with current /c give [/a, /b, /c] and index
                // 2. That extra index equals storageVolumes.size(), so choosing it later goes to
                // the out-of-range branch in onItemSelected.
                if (iItem == -1 && sCurrentPath != null) {
                    // Append the current path and select it
                    iPartsCount++;
                    dataTrim = new String[iPartsCount];
                    for (int j = 0; j < iPartsCount - 1; j++) {
                        dataTrim[j] = data[j];
                    }
                    dataTrim[iPartsCount - 1] = sCurrentPath;
                    iItem = iPartsCount - 1;
                }
                else {
                    dataTrim = data;
                }

                // If there is no current path and no match, the first volume is shown as selected.
                if (iItem < 0) {
                    iItem = 0;
                }

                ArrayAdapter<String> ddAdapter = new ArrayAdapter<>(mActivity, R.layout.support_simple_spinner_dropdown_item, dataTrim);
                ddAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                vh.spinner.setAdapter(ddAdapter);

                RelativeLayout.LayoutParams layout1 = (RelativeLayout.LayoutParams) vh.itemTitle.getLayoutParams();
                // The rule is added to the title's existing layout params, so a long title stops
                // at the spinner instead of running under it.
                layout1.addRule(RelativeLayout.LEFT_OF, R.id.spinner);

                // Selects without animation. The spinner may still deliver a selection callback
                // for this index after layout, which iItemSelected, set next, turns into an early
                // return.
                vh.spinner.setSelection(iItem, false);

                iItemSelected = iItem;

                vh.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
                    private void refreshFragment() {
                        mFragment.refreshData();
                    }

                    private void refreshFragmentDeferred() {
                        mFragment.refreshData();
                    }

                    // Shown when the measured size of the old folder exceeds free space. No copy
                    // happens, and OK only refreshes the list on the UI thread; the new path has
                    // already been saved by then.
                    private void showCopyWarning() {
                        AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
                        alertDialog.setTitle(mActivity.getString(R.string.storage_no_space_title));
                        alertDialog.setMessage(mActivity.getString(R.string.storage_no_space_message));
                        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Ok",
                            (dialog, which) -> {
                                dialog.dismiss();
                                mActivity.runOnUiThread(this::refreshFragment);
                            });
                        alertDialog.show();
                    }

                    // Shows a toast only when the exception has a message; otherwise the error is
                    // only printed by the caller.
                    private void showCopyError(Exception e) {
                        if(e.getLocalizedMessage() != null)
                            Toast.makeText(mActivity, "ERROR: " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    }

                    // Runs on the UI thread after every move attempt, whether it failed or not,
                    // because the caller posts it from a finally block. It closes the progress
                    // dialog, refreshes the fragment and records the chosen index.
                    private void finishCopy(ProgressDialog progress, int pos) {
                        progress.dismiss();
                        mFragment.refreshData();
                        iItemSelected = pos;
                    }

                    // Runs on a worker thread. It copies the whole old folder into the current
                    // AppHelper.storageRootPath, which the save and setup calls in onItemSelected
                    // are expected to have set to the new root, and then deletes the old folder.
                    // It is skipped when the two paths are equal, ignoring case, or the old path
                    // does not exist. If the copy throws, the delete is not reached, so the old
                    // files remain.
                    private void moveDirectory(String sOldPath, ProgressDialog progress, int position) {
                        try {
                            File oldPath = new File(sOldPath);
                            if (!sOldPath.equalsIgnoreCase(AppHelper.storageRootPath) && oldPath.exists()) {
                                FileUtils.copyDirectory(oldPath, new File(AppHelper.storageRootPath));
                                FileUtils.deleteDirectory(oldPath);
                            }
                        }
                        catch(Exception e){
                            mActivity.runOnUiThread(() -> showCopyError(e));
                            e.printStackTrace();
                        }
                        finally {
                            mActivity.runOnUiThread(() -> finishCopy(progress, position));
                        }
                    }

                    // The size of the old folder is measured on one worker thread, and then the
                    // free-space check runs on that same thread. The code hops to the UI thread
                    // because the ProgressDialog must be created there, and from there a second
                    // worker does the copy. A missing old folder gives a size of 0.
                    private void confirmMove (String sOldPath, int position, DialogInterface dialog, int button) {
                        dialog.dismiss();

                        new Thread(() -> {
                        File oldPath = new File(sOldPath);
                        long size = 0;

                        if (oldPath.exists()) {
                            size = FileUtils.sizeOfDirectory(oldPath);
                        }

                        if(!AppHelper.getInstance().hasFreeSpace(size)) {
                            mActivity.runOnUiThread(this::showCopyWarning);
                        }
                        else mActivity.runOnUiThread(() -> {
                            ProgressDialog progress = ProgressDialog.show(mActivity, mActivity.getString(R.string.storage_moving), mActivity.getString(R.string.please_wait), false, false);
                            new Thread(() -> moveDirectory(sOldPath, progress, position)).start();
                        });
                        }).start();
                    }

                    // Refreshes the list and records the chosen position; it is used when the user
                    // declines the move.
                    private void applySelection(int position) {
                        mFragment.refreshData();
                        iItemSelected = position;
                    }

                    // Declining keeps the new storage location already saved in onItemSelected but
                    // moves no files, so existing data stays under the old path.
                    private void cancelSelection(int position, DialogInterface dialog, int id) {
                        dialog.dismiss();
                        AppHelper.getInstance().getActivity(mActivity).runOnUiThread(() -> applySelection(position));
                    }

                    private void dismissDialog(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }

                    // Each handled change saves the chosen volume first, and only then asks about
                    // moving the data. A read-only volume or an out-of-range index saves nothing
                    // and redraws the entry at index 12 instead.
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                        // Ignores the callback for the index that is already applied, including
                        // the one the spinner sends after setSelection during binding.
                        if (position == iItemSelected) return;

                        // The old root is captured before the save and setup calls below change
                        // the storage settings. It is the source folder for any later move.
                        String sOldPath = AppHelper.storageRootPath;
                        if(position < AppHelper.storageVolumes.size() && position >= 0) {
                            AppUtils.StorageEntry entry = AppHelper.storageVolumes.get(position);
                            // A read-only volume is refused with a message. Redrawing the entry at
                            // fixed index 12 rebinds the spinner from the saved path, which moves
                            // the shown selection back.
                            if(entry.readOnly) {
                                AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
                                alertDialog.setMessage(mActivity.getString(R.string.storage_unavailable));
                                alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Ok", (dialog, id) -> dismissDialog(dialog, id));
                                alertDialog.show();
                                notifyItemChanged(12);
                            }
                            else {
                                // Saves the chosen volume, then rebuilds the storage paths with
                                // these two folder names; the move below relies on storageRootPath
                                // reflecting the new volume.
                                AppHelper.saveStorageInfo(mActivity, entry);
                                AppHelper.setupStoragePaths(mActivity, "MangaPolish_DL", "MangaPolish_CV");
                                // A move is offered only when the value text of the entry at fixed
                                // index 11 does not start with "0"; otherwise the list is simply
                                // refreshed on the UI thread.
                                if (!menuItems.get(11).value.startsWith("0")) {
                                    AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
                                    alertDialog.setMessage(mActivity.getString(R.string.storage_move_confirm));
                                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, mActivity.getString(R.string.ok),
                                        (dialog, id) -> confirmMove(sOldPath, position, dialog, id));

                                    alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, mActivity.getString(R.string.no),
                                        (dialog, id) -> cancelSelection(position, dialog, id));
                                    alertDialog.show();

                                }
                                else {
                                    AppHelper.getInstance().getActivity(mActivity).runOnUiThread(this::refreshFragmentDeferred);
                                }
                            }
                        }
                        else {
                            // An index with no volume behind it, such as the appended current
                            // path, marks the entry at fixed index 12 as not available and redraws
                            // it.
                            menuItems.get(12).info = "Not Available!";
                            notifyItemChanged(12);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                    }
                });
            }

            // Spinner for the start screen. The stored preference is the index into these five
            // labels, so reordering the array changes what saved values mean.
            if (item.iconRes == R.drawable.ic_action_screen) {
                vh.spinner.setVisibility(View.VISIBLE);
                // The old listener is removed before setAdapter and setSelection, so rebinding a
                // recycled holder does not pass this row's values to another row's handler.
                vh.spinner.setOnItemSelectedListener(null);

                String[] data = {mActivity.getString(R.string.drawer_home), mActivity.getString(R.string.drawer_favorites), mActivity.getString(R.string.drawer_follow), mActivity.getString(R.string.drawer_download), mActivity.getString(R.string.drawer_recent)};
                ArrayAdapter<String> ddAdapter = new ArrayAdapter<>(mActivity, R.layout.support_simple_spinner_dropdown_item, data);
                ddAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                vh.spinner.setAdapter(ddAdapter);

                RelativeLayout.LayoutParams layout1 = (RelativeLayout.LayoutParams) vh.itemTitle.getLayoutParams();
                layout1.addRule(RelativeLayout.LEFT_OF, R.id.spinner);
                // The saved index must lie in 0 to 4 to match the five labels above.
                vh.spinner.setSelection(AppHelper.getInstance().getDefaultScreen(mActivity), false);
                vh.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View  view, int position, long id) {
                        YoYo.with(Techniques.Shake).duration(500).playOn(view);
                        // Saves the selected index. The callback after binding rewrites the value
                        // already stored.
                        AppHelper.getInstance().setDefaultScreen(mActivity, position);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                    }
                });
            }

            // Choose Theme
            if (item.iconRes == R.drawable.ic_action_theme) {
                // Spinner for the theme, filled from AppHelper.getThemeLabels; the saved theme
                // index picks the initial entry.
                vh.spinner.setVisibility(View.VISIBLE);
                vh.spinner.setOnItemSelectedListener(null);

                String[] data = AppHelper.getThemeLabels(mActivity);
                ArrayAdapter<String> ddAdapter = new ArrayAdapter<>(mActivity, R.layout.support_simple_spinner_dropdown_item, data);
                ddAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                vh.spinner.setAdapter(ddAdapter);

                RelativeLayout.LayoutParams layout1 = (RelativeLayout.LayoutParams) vh.itemTitle.getLayoutParams();
                layout1.addRule(RelativeLayout.LEFT_OF, R.id.spinner);
                vh.spinner.setSelection(AppHelper.getInstance().getThemeIndex(mActivity), false);
                vh.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View  view, int position, long id) {
                        YoYo.with(Techniques.Shake).duration(500).playOn(view);
                        // Acts only when the index actually changes, so the callback fired after
                        // binding does not restart the activity. A real change saves the theme,
                        // applies it, and restarts this activity so the new theme takes effect.
                        if (AppHelper.getInstance().getThemeIndex(mActivity) != position) {
                            AppHelper.getInstance().setChangeTheme(mActivity, position);
                            AppHelper.applyThemeById(mActivity, AppHelper.getInstance().getThemeIndex(mActivity));
                            AppHelper.storageRetryCount = 5;
                            AppHelper.startActivityAndFinish(mActivity, mActivity.getClass());
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                    }
                });
            }


            // Enable/Disable Autodelete Status
            if (item.iconRes == R.drawable.ic_auto_delete) {

                // Toggle row. The title is placed left of the switch, and the switch shows the
                // saved flag before its listener is attached, so setting it does not write the
                // preference.
                RelativeLayout.LayoutParams layout1 = (RelativeLayout.LayoutParams) vh.itemTitle.getLayoutParams();
                layout1.addRule(RelativeLayout.LEFT_OF, R.id.switchButton);
                vh.switchButton.setVisibility(View.VISIBLE);
                vh.switchButton.setChecked(AppHelper.getInstance().isAutoDelete(mActivity));
                vh.switchButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(buttonView);
                    AppHelper.getInstance().setAutoDelete(mActivity, isChecked);
                });
            }

            if (item.iconRes == R.drawable.ic_page_number) {
                RelativeLayout.LayoutParams layout1 = (RelativeLayout.LayoutParams) vh.itemTitle.getLayoutParams();
                layout1.addRule(RelativeLayout.LEFT_OF, R.id.switchButton);
                vh.switchButton.setVisibility(View.VISIBLE);
                vh.switchButton.setChecked(AppHelper.getInstance().isPageNumberEnabled(mActivity));
                vh.switchButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(buttonView);
                    AppHelper.getInstance().setPageNumber(mActivity, isChecked);
                });
            }

            // Adult Content
            if (item.iconRes == R.drawable.ic_adult) {
                RelativeLayout.LayoutParams layout1 = (RelativeLayout.LayoutParams) vh.itemTitle.getLayoutParams();
                layout1.addRule(RelativeLayout.LEFT_OF, R.id.switchButton);
                vh.switchButton.setVisibility(View.VISIBLE);
                vh.switchButton.setChecked(AppHelper.getInstance().isAdultContentEnabled(mActivity));
                vh.switchButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(buttonView);
                    AppHelper.getInstance().setAdultContent(mActivity, isChecked);
                });
            }

            // The three segments map to sensor landscape, sensor portrait and sensor; any other
            // saved orientation value shows Auto.
            if (item.iconRes == R.drawable.ic_orientation) {

                RelativeLayout.LayoutParams layout1 = (RelativeLayout.LayoutParams) vh.itemTitle.getLayoutParams();
                layout1.addRule(RelativeLayout.LEFT_OF, R.id.segment_gravity);

                int iItem = AppHelper.getInstance().getScreenOrientation(mActivity);

                switch (iItem) {
                    case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
                        vh.segmentControl.check(R.id.btnLandscape);
                        break;
                    case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
                        vh.segmentControl.check(R.id.btnPortrait);
                        break;
                    default:
                        vh.segmentControl.check(R.id.btnAutoMode);
                        break;
                }

                vh.segmentControl.setVisibility(View.VISIBLE);
                // Each change saves the new orientation and applies it at once by reading the
                // saved value back into setRequestedOrientation.
                vh.segmentControl.setOnCheckedChangeListener((group, checkedId) -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(group);
                    if (checkedId == R.id.btnLandscape) {
                        AppHelper.getInstance().setScreenOrientation(mActivity, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    } else if (checkedId == R.id.btnPortrait) {
                        AppHelper.getInstance().setScreenOrientation(mActivity, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                    }
                    else if (checkedId == R.id.btnAutoMode) {
                        AppHelper.getInstance().setScreenOrientation(mActivity, ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    }
                    mActivity.setRequestedOrientation(AppHelper.getInstance().getScreenOrientation(mActivity));
                });
            }

            // Enable Zooming
            if (item.iconRes == android.R.drawable.ic_menu_zoom) {
                RelativeLayout.LayoutParams layout1 = (RelativeLayout.LayoutParams) vh.itemTitle.getLayoutParams();
                layout1.addRule(RelativeLayout.LEFT_OF, R.id.switchButton);
                vh.switchButton.setVisibility(View.VISIBLE);
                vh.switchButton.setChecked(AppHelper.getInstance().isZoomControlsEnabled(mActivity));
                vh.switchButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(buttonView);
                    AppHelper.getInstance().setZoomControls(mActivity, isChecked);
                });
            }

            // Enable Manga Update Notification
            if (item.iconRes == R.drawable.ic_notif) {
                // Turning notifications on or off also schedules or cancels the background check;
                // the flag is saved after that work.
                RelativeLayout.LayoutParams layout1 = (RelativeLayout.LayoutParams) vh.itemTitle.getLayoutParams();
                layout1.addRule(RelativeLayout.LEFT_OF, R.id.switchButton);
                vh.switchButton.setVisibility(View.VISIBLE);
                vh.switchButton.setChecked(AppHelper.getInstance().isNotificationEnabled(mActivity));
                vh.switchButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(buttonView);
                    if (isChecked) {
                        // N_MR1 is API 25, so this branch covers Android 8.0 and later, which use
                        // jobs through MangaPolishSource; older versions use the alarm set by
                        // NotificationEventReceiver.
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                            MangaPolishSource.getInstance().scheduleJob(mActivity);
                        }
                        else {
                            NotificationEventReceiver.setupAlarm(mActivity);
                        }
                    }
                    else {
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                            MangaPolishSource.getInstance().cancelJobs(mActivity);
                        }
                        else {
                            NotificationEventReceiver.removeAlarm(mActivity);
                        }
                    }
                    AppHelper.getInstance().setNotification(mActivity, isChecked);
                });
            }

            // Buy Me Beer
            if (item.iconRes == R.drawable.ic_action_donate) {
                vh.itemView.setOnClickListener((View view) -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(view);
                    try {
                        mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppHelper.DONATE_URL)));
                    }
                    catch (Throwable t) {
                        t.printStackTrace();
                    }
                });
            }

            // Contact Me
            if (item.iconRes == R.drawable.ic_action_contact) {
                vh.itemView.setOnClickListener((View view) -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(view);
                    // The email subject includes the saved source name, which is empty when none
                    // is stored, and a fixed version label; the chooser lets the user pick the
                    // mail app.
                    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "support@helpdesk.example", null));
                    intent.putExtra(Intent.EXTRA_SUBJECT, "[MangaWorld-Android][" +
                        mActivity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).getString("MANGA-SOURCE-NAME", "") +"] v4.14.2");
                    mActivity.startActivity(Intent.createChooser(intent, "Choose an Email client :"));
                });
            }

            // Like MangaWorld on Facebook
            if (item.iconRes == R.drawable.ic_action_facebook) {
                vh.itemView.setOnClickListener((View view) -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(view);
                    try {
                        mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppHelper.FACEBOOK_PAGE_URL)));
                    }
                    catch (Throwable t) {
                        t.printStackTrace();
                    }
                });
            }

            // Open privacy policy
            if (item.iconRes == R.drawable.ic_privacy_policy) {
                vh.itemView.setOnClickListener((View view) -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(view);
                    try {
                        mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppHelper.PRIVACY_POLICY_URL)));
                    }
                    catch (Throwable t) {
                        t.printStackTrace();
                    }
                });
            }

            // For these switch rows, a tap anywhere on the row clicks the switch, which toggles it
            // and runs its own listener, so the preference is saved there. The orientation row is
            // not listed, so it keeps no row tap.
            if (item.iconRes == R.drawable.ic_adult ||
                    item.iconRes == R.drawable.ic_notif ||
                    item.iconRes == android.R.drawable.ic_menu_zoom ||
                    item.iconRes == R.drawable.ic_auto_delete ||
                    item.iconRes == R.drawable.ic_page_number) {
                vh.itemView.setOnClickListener((View view) -> vh.switchButton.performClick());
            }
        }
        catch (Throwable t) {
            // Only printed, so one failing row leaves the holder partly bound instead of stopping
            // the list.
            t.printStackTrace();
        }

        // On TV, focus is shown as a light grey background. On losing focus, each kind of row gets
        // back the same background that binding gave it, so these colors must be kept in step with
        // the ones set above.
        if (AppHelper.isTelevision()) {
            vh.itemView.setOnFocusChangeListener((view, b) -> {
                if (b) {
                    view.setBackgroundColor(Color.LTGRAY);
                } else if (item.iconRes == 0) {
                    view.setBackgroundResource(R.drawable.into_border_banner);
                } else if (item.iconRes == R.drawable.ic_smile_header) {
                    view.setBackgroundColor(Color.parseColor("#FFFFCC"));
                } else {
                    view.setBackgroundColor(Color.WHITE);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // Counts every row, including the separators that show no widgets.
        return menuItems.size();
    }
}
