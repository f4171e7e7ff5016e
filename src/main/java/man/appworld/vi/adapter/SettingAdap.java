/*
 * Builds the settings screen as a RecyclerView list, where each SettingItem's iconRes decides
 * which controls a row shows and what a click, switch, segment or spinner does. onBindViewHolder
 * first resets every control of the recycled holder, then runs a chain of iconRes checks that
 * attach listeners. Those listeners start activities through the static start helper, write
 * preferences through AppHelper, or call back into the FragmentSetting through cleanData,
 * removeAds and refreshData. The storage spinner shares iItemSelected with its listener, so
 * picking the volume already in use does nothing. Moving data to a new volume runs on background
 * threads, and results are posted back to the UI thread.
 */
package man.appworld.vi.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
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
import man.appworld.vi.activity.FragmentSetting;
import man.appworld.vi.service.NotificationEventReceiver;

import app.core.AdManager;
import app.core.SettingItem;
import app.core.MangaVietSource;

import org.apache.commons.io.FileUtils;

/**
 * The adapter keeps the list it is given by reference and edits item value and info fields in
 * place. An edit only shows on screen after a notify call for that position.
 */
public class SettingAdap extends RecyclerView.Adapter<SettingHolder> {

    /**
     * Used for every dialog, intent, preference read and runOnUiThread call, so the adapter must
     * not outlive this activity.
     */
    private Activity mActivity;
    /**
     * The listeners read or write fixed positions 11, 12 and 14, so the order of rows in this list
     * matters to them.
     */
    private List<SettingItem> menuItems;
    /**
     * Spinner index of the storage volume now in use. It is set each time the storage row is bound
     * and again after a move finishes or is declined. onItemSelected ignores this position, which
     * also absorbs the callback a spinner can fire for its initial setSelection.
     */
    private int iItemSelected = 0;
    /**
     * Inflated for every row, so all rows share one layout and differ only in which controls are
     * shown.
     */
    private int layoutResourceId;
    /**
     * Receives the cleanData, removeAds and refreshData calls made from row actions.
     */
    private FragmentSetting mFragment;

    /**
     * Only stores references; rows are built later, when RecyclerView calls onCreateViewHolder and
     * onBindViewHolder.
     */
    public SettingAdap(FragmentSetting fragment, Activity activity, int layoutResourceId, List<SettingItem> menuItems) {
        this.mActivity = activity;
        this.mFragment = fragment;
        this.layoutResourceId = layoutResourceId;
        this.menuItems = menuItems;
    }

    /**
     * iconRes 0 marks a divider row, which is shown without controls. The position must lie within
     * menuItems.
     */
    public boolean isEnabled(int position) {
        // A null element, which onBindViewHolder tolerates, makes this line throw
        // NullPointerException.
        final SettingItem settingItem = menuItems.get(position);
        return settingItem.iconRes != 0;
    }

    /**
     * Binding happens in three stages: reset the holder for a divider or normal row, then attach
     * the behaviour for the matching iconRes, then on TV add a focus highlight. Several iconRes
     * checks can match the same row, and later ones override earlier listeners. The switch rows
     * depend on this, because their row-click handler is set last.
     */
    @Override
    public void onBindViewHolder(@NonNull final SettingHolder holder, final int p) {
        // A position past the end of the list returns without binding, so the holder keeps
        // whatever it showed before.
        if (p >= menuItems.size()) return;
        final SettingItem settingItem = menuItems.get(p);
        if (settingItem == null) return;
        try {
            // Holders are recycled and only some branches set a click listener. Clearing it first
            // stops a row from keeping the action of the row that was bound into the holder
            // before.
            holder.itemView.setOnClickListener(null);
            // init
            if (settingItem.iconRes == 0) {
                // A divider row uses a drawable background and hides every control, so it shows no
                // text and takes no clicks.
                holder.itemView.setBackgroundResource(R.drawable.divider_setting);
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
                // Normal rows hide their optional controls with INVISIBLE rather than GONE, so the
                // title keeps its layout; only the matching branch below makes one of them
                // visible.
                holder.itemView.setBackgroundColor(android.graphics.Color.WHITE);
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
                // The old listener is removed before any branch calls setChecked. Otherwise
                // restoring the stored state on a recycled holder would fire the previous row's
                // listener and write the wrong preference.
                holder.switchButton.setOnCheckedChangeListener(null);
                holder.imageButton.setVisibility(View.INVISIBLE);
                holder.spinner.setVisibility(View.INVISIBLE);
            }

            // set default action
            if (settingItem.iconRes == R.drawable.ic_monetization) {
                // This fixed highlight color is the same one the TV focus handler restores when
                // focus leaves this row.
                holder.itemView.setBackgroundColor(Color.parseColor("#FFFFCC"));
                holder.itemView.setOnClickListener(view -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(view);
                    try {
                        // If the package is installed, its launch intent is started. If not,
                        // getLaunchIntentForPackage returns null and the store link is built from
                        // APPLINK_URL plus the package name. Any Throwable, such as no activity
                        // for the link, is only printed.
                        Intent intent = mActivity.getPackageManager().getLaunchIntentForPackage("com.animeworldapp.three");
                        if (intent != null) {
                            safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(mActivity,intent);
                        } else {
                            safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(mActivity,new Intent(Intent.ACTION_VIEW, Uri.parse(AppHelper.APPLINK_URL + "com.animeworldapp.three")));
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                });
            }
            if (settingItem.iconRes == R.drawable.ic_delete) {
                holder.itemView.setOnClickListener(view -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(view);
                    // Clearing is handed to the fragment. The false argument is passed as-is and
                    // its meaning is set by cleanData.
                    mFragment.cleanData(false);
                });
            }
            if (settingItem.iconRes == R.drawable.ic_plugin_off) {
                holder.itemView.setOnClickListener(view -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(view);
                    // Asks for confirmation first. On yes, the saved source key is removed and
                    // Root starts in a cleared task, so no screen built with the old source stays
                    // on the back stack; this activity then finishes. On no, the dialog just
                    // closes.
                    final AlertDialog dialog = new AlertDialog.Builder(mActivity)
                            .create();
                    dialog.setMessage(mActivity.getString(R.string.menu_switch_source_info));
                    dialog.setButton(AlertDialog.BUTTON_POSITIVE, mActivity.getString(R.string.init_yes_btn),
                            (dialog1, which) -> {
                                dialog1.dismiss();
                                // reset manga source
                                SharedPreferences prefs =
                                        mActivity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
                                // apply writes to disk asynchronously, but the removal is visible
                                // at once to reads through the same SharedPreferences, so Root
                                // sees no saved source.
                                prefs.edit().remove("MANGA-SOURCE").apply();
                                Intent mStartActivity = new Intent(mActivity, Root.class)
                                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                                safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(mActivity,mStartActivity);
                                mActivity.finish();
                            });
                    dialog.setButton(AlertDialog.BUTTON_NEGATIVE, mActivity.getString(R.string.init_no_btn),
                            (dialog12, which) -> dialog12.dismiss());
                    dialog.show();
                });
            }
            if (settingItem.iconRes == R.drawable.ic_blocked) {
                holder.itemView.setOnClickListener(view -> {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                    builder.setTitle(mActivity.getString(R.string.menu_blocked_genres));
                    // The dialog lists the stored "BLOCK" names, sorted for display, with every
                    // entry checked at first; unchecking an entry marks it to be unblocked.
                    String[] arrData = AppHelper.getInstance().getPrefs(mActivity).getStringList("BLOCK").toArray(new String[0]);
                    Arrays.sort(arrData);
                    final boolean[] checked = new boolean[arrData.length];
                    Arrays.fill(checked, true);
                    // The dialog's listener writes into the same checked array that the OK handler
                    // reads, so that array is the only state the dialog keeps.
                    builder.setMultiChoiceItems(arrData, checked, (dialog, which, isChecked) -> checked[which] = isChecked);
                    builder.setPositiveButton("OK", (dialog, which) -> {
                        // OK reloads the list from preferences and removes each unchecked name by
                        // value. Because the display copy was sorted, indexes in checked refer to
                        // arrData and not to arrList. Example: stored [b, a] is shown as [a, b];
                        // unchecking index 1 removes "b" and saves [a].
                        ArrayList<String> arrList = AppHelper.getInstance().getPrefs(mActivity).getStringList("BLOCK");
                        for (int i1 = 0; i1 < checked.length; i1++) {
                            if (!checked[i1]) {
                                arrList.remove(arrData[i1]);
                            }
                        }
                        AppHelper.getInstance().getPrefs(mActivity).putStringList("BLOCK", arrList);
                        // The new count is written as text into row 14's value and the list is
                        // told to rebind. Cancel leaves the preference unchanged.
                        menuItems.get(14).value = arrList.size() + "";
                        notifyItemRangeChanged(p, 1);
                    });
                    builder.setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss());
                    AlertDialog dialog = builder.create();
                    dialog.show();
                });
            }
            if (settingItem.iconRes == R.drawable.ic_review) {
                holder.itemView.setOnClickListener(view -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(view);
                    String packageName = mActivity.getPackageName();
                    // For allowed package names, the market: scheme opens a store app. If no app
                    // handles it, startActivity throws ActivityNotFoundException and the web store
                    // page opens instead. Other package names open a fixed web address, and a
                    // failure there is only printed.
                    if (AppHelper.isNotBlacklistedPackage(packageName)) {
                        try {
                            safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(mActivity,new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                        } catch (ActivityNotFoundException anfe) {
                            safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(mActivity,new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                        }
                    } else {
                        try {
                            safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(mActivity,new Intent(Intent.ACTION_VIEW, Uri.parse("https://apps-store.example/?store_name=demo-store")));
                        } catch (ActivityNotFoundException anfe) {
                            anfe.printStackTrace();
                        }
                    }
                });
            }
            if (settingItem.iconRes == R.drawable.ic_share) {
                holder.itemView.setOnClickListener(view -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(view);
                    try {
                        // Shares the installed APK from sourceDir together with a fixed subject
                        // and text. From Android N on, passing a file: Uri out of the app throws
                        // FileUriExposedException, so a FileProvider content Uri is used instead.
                        // Its authority must match a provider declared for this app. The read
                        // grant flag lets the chosen app open the file.
                        String pathToApk = mActivity.getApplicationInfo().sourceDir;
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("application/vnd.android.package-archive");
                        intent.putExtra(Intent.EXTRA_SUBJECT, "Manga World - Best Manga Reader");
                        intent.putExtra(Intent.EXTRA_TEXT, "Download latest version at link: https://download-site.example");
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            Uri photoURI = FileProvider.getUriForFile(mActivity, "man.appworld.eight.provider", new File(pathToApk));
                            intent.putExtra(Intent.EXTRA_STREAM, photoURI);
                        } else {
                            Uri apkLink = Uri.fromFile(new File(pathToApk));
                            intent.putExtra(Intent.EXTRA_STREAM, apkLink);
                        }
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(mActivity,Intent.createChooser(intent, "Share app via"));
                    } catch (Throwable t) {
                        // Any failure, for example FileProvider rejecting a path outside its
                        // configured roots, falls back to a plain-text share with the same subject
                        // and link.
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_SUBJECT, "Manga World - Best Manga Reader");
                        intent.putExtra(Intent.EXTRA_TEXT, "Download latest version at link: https://download-site.example");
                        safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(mActivity,Intent.createChooser(intent, "Share app via"));
                    }
                });
            }
            if (settingItem.iconRes == R.drawable.ic_apps) {
                holder.itemView.setOnClickListener(view -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(view);
                    // Opens MORE_APPS_URL without a catch, so a missing browser surfaces as an
                    // exception from the start helper.
                    safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(mActivity,new Intent(Intent.ACTION_VIEW, Uri.parse(AppHelper.MORE_APPS_URL)));
                });
            }
            // The listener is attached only while ads are not yet removed. Once
            // AdManager.adsRemoved is true, this row has no click action, because the listener was
            // cleared at the top of binding.
            if (settingItem.iconRes == R.drawable.ic_remove_ads && !AdManager.adsRemoved) {
                holder.itemView.setOnClickListener(view -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(view);
                    mFragment.removeAds();
                });
            }
            if (settingItem.iconRes == R.drawable.ic_webview) {
                holder.itemView.setOnClickListener(view -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(view);
                    // Hands the activity to AdManager.showAd; this row does nothing else.
                    AdManager.showAd(mActivity);
                });
            }
            if (settingItem.iconRes == R.drawable.ic_storage) {
                // The storage row shows its info text, a volume spinner, and an info button that
                // toasts the current storageRootPath.
                holder.storageInfo.setText(settingItem.info);
                holder.storageInfo.setVisibility(View.VISIBLE);
                holder.spinner.setVisibility(View.VISIBLE);
                holder.btnInfo.setVisibility(View.VISIBLE);
                holder.btnInfo.setOnClickListener(view -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(view);
                    Toast.makeText(mActivity, AppHelper.storageRootPath, Toast.LENGTH_SHORT).show();
                });

                // detect static path
                if (AppHelper.storageVolumes.size() == 0)
                    AppHelper.storageVolumes = AppUtils.getStorageVolumes(mActivity);

                // Spinner labels come from AppHelper.storageVolumes, which is loaded once through
                // AppUtils if the cached list is empty. static_index finds the label equal to the
                // saved path returned by getStorageInfoPart(mActivity, true).
                String[] arr_volumes = new String[AppHelper.storageVolumes.size()];
                String volumePath = AppHelper.getStorageInfoPart(mActivity, true);
                int static_index = -1;
                int idx = 0;
                for (AppUtils.StorageEntry m : AppHelper.storageVolumes) {
                    arr_volumes[idx] = m.getPath();
                    if (volumePath != null && volumePath.contentEquals(arr_volumes[idx])) {
                        static_index = idx;
                    }
                    idx++;
                }
                // add static path to list
                if (static_index == -1 && volumePath != null) {
                    // A saved path that is not among the detected volumes is added as one extra
                    // label at the end so the spinner can still show it. Example: volumes [A, B]
                    // and saved path C give labels [A, B, C] with static_index 2. That extra label
                    // has no StorageEntry behind it.
                    String[] arr_all_paths = new String[idx + 1];
                    for (int i1 = 0; i1 < idx; i1++) {
                        arr_all_paths[i1] = arr_volumes[i1];
                    }
                    arr_all_paths[arr_all_paths.length - 1] = volumePath;
                    arr_volumes = arr_all_paths;
                    static_index = arr_volumes.length - 1;
                }
                // With no saved path, nothing matches and the first volume is shown.
                if (static_index < 0) static_index = 0;
                ArrayAdapter<String> adapter = new ArrayAdapter<>(mActivity,
                        R.layout.spinner_item_layout,
                        arr_volumes);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                holder.spinner.setAdapter(adapter);
                ((RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.spinner);
                // Passing false skips the selection animation. iItemSelected gets the same index,
                // so a callback for this initial selection returns early in the listener.
                holder.spinner.setSelection(static_index, false);
                iItemSelected = static_index;
                holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, final View view, final int position, long id) {
                        if (position == iItemSelected) {
                            return;
                        }
                        // The old root is captured before saveStorageInfo and setupStoragePaths
                        // change AppHelper.storageRootPath, so the copy below knows which folder
                        // to move from.
                        String old_path = AppHelper.storageRootPath;
                        if (position < AppHelper.storageVolumes.size() && position >= 0) {
                            AppUtils.StorageEntry entry = AppHelper.storageVolumes.get(position);
                            // A read-only volume is refused with a message and row 12 is rebound.
                            // The saved entry and iItemSelected stay unchanged.
                            if (entry.readOnly) {
                                final AlertDialog dialog = new AlertDialog.Builder(mActivity).create();
                                dialog.setMessage(mActivity.getString(R.string.init_ext_locked));
                                dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Ok", (dialog1, which) -> dialog1.dismiss());
                                dialog.show();
                                notifyItemChanged(12);
                            } else {
                                // The new entry is saved first, then the paths are rebuilt under
                                // it with the two folder names. From here on, storageRootPath
                                // points at the new volume.
                                AppHelper.saveStorageInfo(mActivity, entry);
                                AppHelper.setupStoragePaths(mActivity, "MangaViet_DL", "MangaViet_CV");
                                // If row 11's value starts with anything other than "0", the user
                                // is asked whether to move the existing data. A value starting
                                // with "0" skips the prompt and only refreshes the fragment.
                                if (!menuItems.get(11).value.startsWith("0")) {
                                    final AlertDialog dialog = new AlertDialog.Builder(mActivity).create();
                                    dialog.setMessage(mActivity.getString(R.string.menu_switch_storage_info));
                                    dialog.setButton(AlertDialog.BUTTON_POSITIVE, mActivity.getString(R.string.init_yes_btn), (dialog12, which) -> {
                                        dialog12.dismiss();
                                        // The old tree is measured off the UI thread.
                                        new Thread(() -> {
                                        // The old folder's size in bytes is measured here, or 0 if
                                        // the folder does not exist. hasFreeSpace is then asked
                                        // whether the new location can take that amount.
                                        File oldFolder = new File(old_path);
                                        long oldSize = oldFolder.exists() ? FileUtils.sizeOfDirectory(oldFolder) : 0L;
                                        // the new location must be able to hold the moved data
                                        if (!AppHelper.getInstance().hasFreeSpace(oldSize)) {
                                            // If there is not enough space, a message is shown on
                                            // the UI thread and the return leaves all files where
                                            // they are. The volume choice saved above stays in
                                            // place, and OK only refreshes the fragment.
                                            mActivity.runOnUiThread(() -> {
                                                final AlertDialog spaceDialog = new AlertDialog.Builder(mActivity).create();
                                                spaceDialog.setTitle(mActivity.getString(R.string.storage_no_space_title));
                                                spaceDialog.setMessage(mActivity.getString(R.string.storage_no_space_message));
                                                spaceDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Ok", (dialog14, which1) -> {
                                                    dialog14.dismiss();
                                                    mActivity.runOnUiThread(() -> mFragment.refreshData());
                                                });
                                                spaceDialog.show();
                                            });
                                            return;
                                        }
                                        mActivity.runOnUiThread(() -> {
                                        // The progress dialog is indeterminate and cannot be
                                        // cancelled, and it is shown on the UI thread. A further
                                        // thread does the copy and delete, so the old tree is
                                        // deleted only after copyDirectory returns without
                                        // throwing.
                                        final ProgressDialog progressDialog = ProgressDialog.show(mActivity,
                                                mActivity.getString(R.string.init_copy_title),
                                                mActivity.getString(R.string.init_copy_content), false, false);
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    File oldLocation = new File(old_path);
                                                    // No copy happens when the old and new roots are
                                                    // equal ignoring case, or when the old folder does
                                                    // not exist.
                                                    if (!old_path.equalsIgnoreCase(AppHelper.storageRootPath)
                                                            && oldLocation.exists()) {
                                                        FileUtils.copyDirectory(oldLocation, new File(AppHelper.storageRootPath));
                                                        FileUtils.deleteDirectory(oldLocation);
                                                    }
                                                } catch (Exception e) {
                                                    mActivity.runOnUiThread(() -> {
                                                        // A toast appears only for exceptions that carry a
                                                        // message. The stack trace is printed either way.
                                                        if (e.getLocalizedMessage() != null)
                                                            Toast.makeText(mActivity, "ERROR: " + e.getLocalizedMessage(),
                                                                    Toast.LENGTH_LONG).show();
                                                    });
                                                    e.printStackTrace();
                                                } finally {
                                                    // finally always dismisses the dialog, refreshes the
                                                    // fragment and records the position, even after a
                                                    // failed copy. That way the same spinner position
                                                    // does not start the move again.
                                                    mActivity.runOnUiThread(() -> {
                                                        progressDialog.dismiss();
                                                        mFragment.refreshData();
                                                        iItemSelected = position;
                                                    });
                                                }
                                            }
                                        }).start();
                                        });
                                        }).start();
                                    });
                                    // Declining keeps the files where they are but accepts the new
                                    // volume. The fragment is refreshed and the position is
                                    // recorded.
                                    dialog.setButton(AlertDialog.BUTTON_NEGATIVE, mActivity.getString(R.string.init_no_btn), (dialog13, which) -> {
                                        dialog13.dismiss();
                                        AppHelper.getInstance().getActivity(mActivity).runOnUiThread(() -> {
                                            mFragment.refreshData();
                                            iItemSelected = position;
                                        });
                                    });
                                    dialog.show();
                                } else {
                                    AppHelper.getInstance().getActivity(mActivity).runOnUiThread(() ->
                                            mFragment.refreshData());
                                }
                            }
                        } else {
                            // Positions with no StorageEntry, such as the extra saved-path label,
                            // mark row 12 as "Not Available!" and rebind it, without changing any
                            // saved setting.
                            menuItems.get(12).info = "Not Available!";
                            notifyItemChanged(12);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
            }
            if (settingItem.iconRes == R.drawable.ic_settings_launcher) {
                // The five labels are fixed, and their order must match the index that
                // getDefaultScreen returns and setDefaultScreen stores. The listener is cleared
                // before the adapter and selection are set, so no old listener sees those changes.
                holder.spinner.setVisibility(View.VISIBLE);
                holder.spinner.setOnItemSelectedListener(null);
                String[] items = new String[]{
                        mActivity.getString(R.string.title_fragment_favorites),
                        mActivity.getString(R.string.title_fragment_bookmark),
                        mActivity.getString(R.string.title_fragment_download),
                        mActivity.getString(R.string.title_fragment_browse),
                        mActivity.getString(R.string.title_fragment_collections)
                };
                ArrayAdapter<String> adapter = new ArrayAdapter<>(mActivity,
                        R.layout.spinner_item_layout, items);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                holder.spinner.setAdapter(adapter);
                ((RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.spinner);
                // A callback fired for this initial selection only stores the same index again, so
                // it does no harm.
                holder.spinner.setSelection(AppHelper.getInstance().getDefaultScreen(mActivity), false);
                holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int i, long id) {
                        YoYo.with(Techniques.Shake).duration(500).playOn(view);
                        AppHelper.getInstance().setDefaultScreen(mActivity, i);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
            }
            // theme
            if (settingItem.iconRes == R.drawable.ic_app_theme) {
                // Theme labels and the current index both come from AppHelper. Their order must
                // match for the right label to be selected.
                holder.spinner.setVisibility(View.VISIBLE);
                holder.spinner.setOnItemSelectedListener(null);
                String[] themeLabels = AppHelper.getThemeLabels(mActivity);
                ArrayAdapter<String> adapter1 = new ArrayAdapter<>(mActivity,
                        R.layout.spinner_item_layout, themeLabels);
                adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                holder.spinner.setAdapter(adapter1);
                ((RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.spinner);
                holder.spinner.setSelection(AppHelper.getInstance().getThemeIndex(mActivity), false);

                holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        YoYo.with(Techniques.Shake).duration(500).playOn(view);
                        // Choosing the current theme returns early, which also absorbs a callback
                        // from the initial setSelection. Any other choice is saved, applied, and
                        // the current activity class is restarted so the theme takes effect.
                        if (AppHelper.getInstance().getThemeIndex(mActivity) == position) return;
                        AppHelper.getInstance().setChangeTheme(mActivity, position);
                        AppHelper.applyThemeById(mActivity, AppHelper.getInstance().getThemeIndex(mActivity));
                        // AppHelper.storageRetryCount is set to 5 just before the restart.
                        AppHelper.storageRetryCount = 5;
                        AppHelper.startActivityAndFinish(mActivity, mActivity.getClass());
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
            }
            if (settingItem.iconRes == R.drawable.ic_app_settings) {
                ((RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.switchButton);
                holder.switchButton.setVisibility(View.VISIBLE);
                holder.switchButton.setChecked(AppHelper.getInstance().isAutoDelete(mActivity));
                holder.switchButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(buttonView);
                    AppHelper.getInstance().setAutoDelete(mActivity, isChecked);
                });
            }
            if (settingItem.iconRes == R.drawable.ic_page_number) {
                ((RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.switchButton);
                holder.switchButton.setVisibility(View.VISIBLE);
                holder.switchButton.setChecked(AppHelper.getInstance().isPageNumberEnabled(mActivity));
                holder.switchButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(buttonView);
                    AppHelper.getInstance().setPageNumber(mActivity, isChecked);
                });
            }
            if (settingItem.iconRes == R.drawable.ic_extra) {
                ((RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.switchButton);
                holder.switchButton.setVisibility(View.VISIBLE);
                holder.switchButton.setChecked(AppHelper.getInstance().isAdultContentEnabled(mActivity));
                holder.switchButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(buttonView);
                    AppHelper.getInstance().setAdultContent(mActivity, isChecked);
                });
            }
            if (settingItem.iconRes == R.drawable.ic_orientation) {
                ((RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.segment_gravity);
                // Stored sensor landscape checks "horizon", sensor portrait checks "vertical"
                // (Portrait), and any other value checks "horizon_reverse" (Auto).
                switch (AppHelper.getInstance().getScreenOrientation(mActivity)) {
                    case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
                        holder.segmentControl.check(R.id.horizon);
                        break;
                    case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
                        holder.segmentControl.check(R.id.vertical);
                        break;
                    default:
                        holder.segmentControl.check(R.id.horizon_reverse);
                        break;
                }
                holder.segmentControl.setVisibility(View.VISIBLE);
                // After saving the choice, the orientation is requested from the stored value read
                // back, so the screen follows the choice at once.
                holder.segmentControl.setOnCheckedChangeListener((RadioGroup group, int checkedId) -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(group);
                    if (checkedId == R.id.horizon) {
                        AppHelper.getInstance().setScreenOrientation(mActivity, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    } else if (checkedId == R.id.horizon_reverse) {
                        // "horizon_reverse" (Auto) stores SCREEN_ORIENTATION_SENSOR, which lets
                        // the sensor choose the orientation.
                        AppHelper.getInstance().setScreenOrientation(mActivity, ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    } else if (checkedId == R.id.vertical) {
                        AppHelper.getInstance().setScreenOrientation(mActivity, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                    }
                    mActivity.setRequestedOrientation(AppHelper.getInstance().getScreenOrientation(mActivity));
                });
            }
            if (settingItem.iconRes == android.R.drawable.ic_menu_zoom) {
                ((RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.switchButton);
                holder.switchButton.setVisibility(View.VISIBLE);
                holder.switchButton.setChecked(AppHelper.getInstance().isZoomControlsEnabled(mActivity));
                holder.switchButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(buttonView);
                    AppHelper.getInstance().setZoomControls(mActivity, isChecked);
                });
            }
            if (settingItem.iconRes == R.drawable.ic_enable_download) {
                ((RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.switchButton);
                holder.switchButton.setVisibility(View.VISIBLE);
                holder.switchButton.setChecked(AppHelper.getInstance().isNotificationEnabled(mActivity));
                holder.switchButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(buttonView);
                    if (isChecked) {
                        // Above N_MR1, that is API 26 and later, notifications are scheduled
                        // through MangaVietSource; older versions use the alarm from
                        // NotificationEventReceiver.
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                            MangaVietSource.getInstance().scheduleNotifications(mActivity);
                        } else {
                            NotificationEventReceiver.setupAlarm(mActivity);
                        }
                    } else {
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                            MangaVietSource.getInstance().cancelNotifications(mActivity);
                        } else {
                            NotificationEventReceiver.removeAlarm(mActivity);
                        }
                    }
                    // The saved flag always matches the switch, whichever scheduling path ran.
                    AppHelper.getInstance().setNotification(mActivity, isChecked);
                });
            }
            if (settingItem.iconRes == R.drawable.ic_donate) {
                holder.itemView.setOnClickListener(view -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(view);
                    try {
                        // Opens DONATE_URL; any Throwable, including no app to handle it, is only
                        // printed.
                        safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(mActivity,new Intent(Intent.ACTION_VIEW, Uri.parse(AppHelper.DONATE_URL)));
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                });
            }
            if (settingItem.iconRes == R.drawable.ic_mail) {
                holder.itemView.setOnClickListener(view -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(view);
                    // ACTION_SENDTO with a mailto Uri limits the chooser to mail apps. The subject
                    // joins a fixed tag, the saved source name (empty if none is saved) and a
                    // fixed version label.
                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO,
                            Uri.fromParts("mailto", "feedback@support.example", null));
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT,
                            "[MangaWorld-Android]["
                                    + mActivity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).getString("MANGA-SOURCE-NAME", "")
                                    + "] v4.14.2");
                    safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(mActivity,Intent.createChooser(emailIntent, "Choose an Email client :"));
                });
            }
            if (settingItem.iconRes == R.drawable.ic_fb_page) {
                holder.itemView.setOnClickListener(view -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(view);
                    try {
                        // Opens the page URL constant; any failure is only printed.
                        safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(mActivity,new Intent(Intent.ACTION_VIEW, Uri.parse(AppHelper.FACEBOOK_PAGE_URL)));
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                });
            }
            if (settingItem.iconRes == R.drawable.ic_policy) {
                holder.itemView.setOnClickListener(view -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(view);
                    try {
                        // Opens PRIVACY_POLICY_URL; any failure is only printed.
                        safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(mActivity,new Intent(Intent.ACTION_VIEW, Uri.parse(AppHelper.PRIVACY_POLICY_URL)));
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                });
            }

            // rows with a switch toggle it when the row itself is clicked
            if (settingItem.iconRes == R.drawable.ic_extra
                    || settingItem.iconRes == R.drawable.ic_enable_download
                    || settingItem.iconRes == android.R.drawable.ic_menu_zoom
                    || settingItem.iconRes == R.drawable.ic_app_settings
                    || settingItem.iconRes == R.drawable.ic_page_number) {
                // performClick toggles the switch and fires its OnCheckedChangeListener, so a row
                // click and a direct toggle take the same path. None of these rows had an earlier
                // click listener to replace.
                holder.itemView.setOnClickListener(view -> holder.switchButton.performClick());
            }

        } catch (Throwable t) {
            // An exception anywhere above is printed and the row stays partly bound; the TV focus
            // handler below is still attached.
            t.printStackTrace();
        }
        // On TV the row is moved with focus rather than touched, so focus is shown by a gray
        // background, and the row's own background returns when focus leaves.
        if (AppHelper.isTelevision()) {
            // Gaining focus shows a gray background. Losing focus restores the background this row
            // was bound with: the divider drawable, the highlight color, or white.
            holder.itemView.setOnFocusChangeListener((view, b) -> {
                if (b) {
                    view.setBackgroundColor(Color.LTGRAY);
                } else if (settingItem.iconRes == 0) {
                    view.setBackgroundResource(R.drawable.divider_setting);
                } else if (settingItem.iconRes == R.drawable.ic_monetization) {
                    view.setBackgroundColor(Color.parseColor("#FFFFCC"));
                } else {
                    view.setBackgroundColor(Color.WHITE);
                }
            });
        }
    }

    @Override
    public SettingHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // attachToRoot is false because RecyclerView attaches the view itself; the parent is
        // passed only so layout parameters resolve.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(layoutResourceId, viewGroup, false);
        return new SettingHolder(mActivity, view);
    }

    /**
     * Logs a fixed message through Logger.d, does nothing for a null intent, and otherwise calls
     * startActivity. Exceptions such as ActivityNotFoundException are not caught here and reach
     * the caller, which is why some callers wrap the call.
     */
    public static void safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }

        activity.startActivity(intent);

    }

    @Override
    public int getItemCount() {
        // The count includes divider rows and any null entries; null entries are counted but left
        // unbound.
        return menuItems.size();
    }
}
