/*
 * Builds each row of a settings list from a shared list of SettingItem values, choosing the row's
 * widgets and handlers by the item's icon resource id. onBindViewHolder first resets a recycled
 * row to a banner or plain layout. It then attaches the handler for that icon: a link, a dialog, a
 * switch, a segmented control or a spinner that writes a preference through AppHelper. The storage
 * spinner is the most involved path: it saves the new root, asks whether to move old data, and
 * copies it on background threads with UI updates posted back through runOnUiThread. Some handlers
 * write into menuItems at fixed positions and call the owning fragment to refresh.
 */
package man.appworld.id.adapter;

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

import man.appworld.AppHelper;
import man.appworld.AppUtils;
import man.appworld.AppUtils.StorageEntry;
import man.appworld.Root;
import man.appworld.id.activity.FragmentSetting;
import man.appworld.id.service.NotificationEventReceiver;
import man.appworld.module.SettingHolder;

import app.core.AdManager;
import app.core.MangaIndoSource;
import app.core.SettingItem;

import org.apache.commons.io.FileUtils;

public class SettingAdap extends RecyclerView.Adapter<SettingHolder> {
    /**
     * Index of the storage volume currently applied in the storage spinner; onItemSelected
     * compares against it to ignore callbacks that report the row's existing choice.
     */
    private int iItemSelected = 0;
    /**
     * Owning fragment, called back for cache cleaning, ad removal and refreshData after storage
     * changes.
     */
    private FragmentSetting mFragment;
    private Activity mActivity;
    /**
     * Layout inflated for every row in onCreateViewHolder, whatever the item type.
     */
    private int layoutResourceId;
    /**
     * Shared item list; handlers mutate entries in place by fixed position (11, 12 and 14) as well
     * as by the bound position.
     */
    private List<SettingItem> menuItems;

    public SettingAdap(FragmentSetting fragmentSetting, Activity activity, int layoutResId, List<SettingItem> items) {
        this.mActivity = activity;
        this.mFragment = fragmentSetting;
        this.layoutResourceId = layoutResId;
        this.menuItems = items;
    }

    /**
     * Rows whose icon resource is 0 are banner separators and report as not enabled; every other
     * row reports enabled.
     */
    public boolean isEnabled(int position) {
        return this.menuItems.get(position).iconRes != 0;
    }

    /**
     * Recycled holders keep widgets, listeners and layout rules from whatever row they showed
     * before, so every pass first resets visibility and listeners, then applies the per-icon
     * branches below. Several branches can match one icon (a switch row also matches the whole-row
     * click near the end), and later branches overwrite earlier listeners. Any Throwable inside is
     * caught and printed, leaving the row partly bound instead of crashing the list.
     */
    @Override
    public void onBindViewHolder(@NonNull final SettingHolder holder, final int position) {
        // Guards against a position beyond the current list, for example when the list shrank
        // before a pending bind ran.
        if (position >= this.menuItems.size()) {
            return;
        }
        final SettingItem item = this.menuItems.get(position);
        if (item == null) {
            return;
        }
        try {
            // Clears the click handler left from the previous row this holder showed; only the
            // branches below that match this icon set a new one.
            holder.itemView.setOnClickListener(null);
            // An icon id of 0 marks a banner row: only the bordered background is shown and every
            // widget is removed from layout with GONE.
            if (item.iconRes == 0) {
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
                holder.itemIcon.setImageResource(item.iconRes);
                holder.itemTitle.setText(item.title);
                holder.itemValue.setText(item.value);
                // Optional widgets are INVISIBLE rather than GONE, so they still take space and
                // the title and value keep the same positions on every normal row.
                holder.btnInfo.setVisibility(View.INVISIBLE);
                holder.storageInfo.setVisibility(View.GONE);
                holder.segmentControl.setVisibility(View.INVISIBLE);
                holder.switchButton.setVisibility(View.INVISIBLE);
                // The checked listener is detached before any branch calls setChecked, otherwise
                // restoring the stored state would fire the listener left from the previous row.
                holder.switchButton.setOnCheckedChangeListener(null);
                holder.imageButton.setVisibility(View.INVISIBLE);
                holder.spinner.setVisibility(View.INVISIBLE);
            }
            // The header row gets its own tinted background and opens a fixed companion package:
            // its launch intent if installed, otherwise a store link built from APPLINK_URL plus
            // that package name.
            if (item.iconRes == R.drawable.ic_smile_header) {
                holder.itemView.setBackgroundColor(Color.parseColor("#FFFFCC"));
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        YoYo.with(Techniques.Shake).duration(500).playOn(v);
                        try {
                            Intent restart = mActivity.getPackageManager().getLaunchIntentForPackage("com.animeworldapp.three");
                            if (restart == null) {
                                startActivitySafely(mActivity, new Intent(Intent.ACTION_VIEW, Uri.parse(AppHelper.APPLINK_URL + "com.animeworldapp.three")));
                            } else {
                                startActivitySafely(mActivity, restart);
                            }
                        } catch (Throwable ex) {
                            ex.printStackTrace();
                        }
                    }
                });
            }
            // Cache cleaning is delegated to the fragment; the false argument is passed through
            // unchanged.
            if (item.iconRes == R.drawable.ic_clean_cache) {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        YoYo.with(Techniques.Shake).duration(500).playOn(v);
                        mFragment.cleanData(false);
                    }
                });
            }
            // Logout needs confirmation. On yes, it drops the stored MANGA-SOURCE preference,
            // restarts Root as a fresh task with the back stack cleared, and finishes this
            // activity.
            if (item.iconRes == R.drawable.ic_action_logout) {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        YoYo.with(Techniques.Shake).duration(500).playOn(v);
                        AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
                        alertDialog.setMessage(mActivity.getString(R.string.logout_message));
                        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, mActivity.getString(R.string.yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                mActivity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).edit().remove("MANGA-SOURCE").apply();
                                Intent intent = new Intent(mActivity, Root.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivitySafely(mActivity, intent);
                                mActivity.finish();
                            }
                        });
                        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, mActivity.getString(R.string.no), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        alertDialog.show();
                    }
                });
            }
            // Manages the blocked list held in preferences under the BLOCK key, shown as a
            // multi-choice dialog in which every entry starts checked.
            if (item.iconRes == R.drawable.ic_blocked) {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                        builder.setTitle(mActivity.getString(R.string.blocked_manga_title));
                        // The displayed array is a sorted copy, so dialog indices follow the
                        // sorted order, not the stored order. The check array runs parallel to it.
                        final String[] list = AppHelper.getInstance().getPrefs(mActivity).getStringList("BLOCK").toArray(new String[0]);
                        Arrays.sort(list);
                        final boolean[] check = new boolean[list.length];
                        Arrays.fill(check, true);
                        builder.setMultiChoiceItems(list, check, new DialogInterface.OnMultiChoiceClickListener() {
                            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                // Only records the toggle; nothing is saved until OK, so Cancel
                                // leaves the stored list untouched.
                                check[which] = isChecked;
                            }
                        });
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Re-reads the stored list and removes each unchecked name. For
                                // example, stored [b, a, c] shows as [a, b, c]; unchecking b
                                // leaves check [true, false, true], so b is removed, the saved
                                // list has 2 entries and item 14 shows "2".
                                ArrayList<String> listKeep = AppHelper.getInstance().getPrefs(mActivity).getStringList("BLOCK");
                                for (int i = 0; i < check.length; i++) {
                                    if (!check[i]) {
                                        listKeep.remove(list[i]);
                                    }
                                }
                                AppHelper.getInstance().getPrefs(mActivity).putStringList("BLOCK", listKeep);
                                // The remaining count is written into the item at position 14,
                                // while the notify call refreshes the row that was clicked.
                                menuItems.get(14).value = "" + listKeep.size();
                                notifyItemRangeChanged(position, 1);
                            }
                        });
                        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        builder.create().show();
                    }
                });
            }
            if (item.iconRes == R.drawable.ic_rate_review) {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        YoYo.with(Techniques.Shake).duration(500).playOn(v);
                        String packName = mActivity.getPackageName();
                        if (AppHelper.isNotBlacklistedPackage(packName)) {
                            try {
                                startActivitySafely(mActivity, new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + packName)));
                            } catch (ActivityNotFoundException e) {
                                startActivitySafely(mActivity, new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=" + packName)));
                            }
                        } else {
                            try {
                                startActivitySafely(mActivity, new Intent("android.intent.action.VIEW", Uri.parse("https://manga-world.en.aptoide.com/?store_name=bds-store")));
                            } catch (ActivityNotFoundException e2) {
                                e2.printStackTrace();
                            }
                        }
                    }
                });
            }
            // Shares the installed APK itself. On any failure (no provider, no handler, unreadable
            // path) the catch falls back to a plain-text share with the same subject and link.
            if (item.iconRes == R.drawable.ic_share) {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        YoYo.with(Techniques.Shake).duration(500).playOn(v);
                        try {
                            String pathApk = mActivity.getApplicationInfo().sourceDir;
                            Intent intent = new Intent("android.intent.action.SEND");
                            intent.setType("application/vnd.android.package-archive");
                            intent.putExtra("android.intent.extra.SUBJECT", "Manga World - Best Manga Reader");
                            intent.putExtra("android.intent.extra.TEXT", "Download latest version at link: https://download.example");
                            intent.putExtra("android.intent.extra.STREAM", Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? FileProvider.getUriForFile(mActivity, "man.appworld.eight.provider", new File(pathApk)) : Uri.fromFile(new File(pathApk)));
                            // Grants the receiving app read access to the content URI for the
                            // duration of the share.
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            startActivitySafely(mActivity, Intent.createChooser(intent, "Share app via"));
                        } catch (Throwable th) {
                            Intent textIntent = new Intent("android.intent.action.SEND");
                            textIntent.setType("text/plain");
                            textIntent.putExtra("android.intent.extra.SUBJECT", "Manga World - Best Manga Reader");
                            textIntent.putExtra("android.intent.extra.TEXT", "Download latest version at link: https://download.example");
                            startActivitySafely(mActivity, Intent.createChooser(textIntent, "Share app via"));
                        }
                    }
                });
            }
            if (item.iconRes == R.drawable.ic_menu_love) {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        YoYo.with(Techniques.Shake).duration(500).playOn(v);
                        startActivitySafely(mActivity, new Intent("android.intent.action.VIEW", Uri.parse(AppHelper.MORE_APPS_URL)));
                    }
                });
            }
            // The click is only attached while ads are still shown; once adsRemoved is true the
            // row stays but does nothing.
            if (item.iconRes == R.drawable.ic_remove_ads && !AdManager.adsRemoved) {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        YoYo.with(Techniques.Shake).duration(500).playOn(v);
                        mFragment.removeAds();
                    }
                });
            }
            // The settings-icon row only triggers an ad display through AdManager.
            if (item.iconRes == R.drawable.ic_setting) {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        YoYo.with(Techniques.Shake).duration(500).playOn(v);
                        AdManager.showAd(mActivity);
                    }
                });
            }
            // Storage row: shows the current storage info, a button that toasts the root path, and
            // a spinner listing the known storage volumes.
            if (item.iconRes == R.drawable.ic_storage_write) {
                holder.storageInfo.setText(item.info);
                holder.storageInfo.setVisibility(View.VISIBLE);
                holder.spinner.setVisibility(View.VISIBLE);
                holder.btnInfo.setVisibility(View.VISIBLE);
                holder.btnInfo.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        YoYo.with(Techniques.Shake).duration(500).playOn(v);
                        Toast.makeText(mActivity, AppHelper.storageRootPath, Toast.LENGTH_SHORT).show();
                    }
                });
                // The volume list is cached in AppHelper and only rebuilt when empty, so a later
                // bind reuses the earlier scan.
                if (AppHelper.storageVolumes.size() == 0) {
                    AppHelper.storageVolumes = AppUtils.getStorageVolumes(mActivity);
                }
                String[] spinnerItems = new String[AppHelper.storageVolumes.size()];
                int selectIndex = -1, index = 0;
                // Matches the stored storage path against each volume path to find which spinner
                // entry to preselect.
                String currentPath = AppHelper.getStorageInfoPart(mActivity, true);
                for (StorageEntry eachEntry : AppHelper.storageVolumes) {
                    spinnerItems[index] = eachEntry.getPath();
                    if (currentPath != null && currentPath.contentEquals(spinnerItems[index])) {
                        selectIndex = index;
                    }
                    index++;
                }
                // When the stored path is not among the volumes, it is appended as an extra last
                // entry and preselected. For example, volumes [/a, /b] with current path /c give
                // [/a, /b, /c] and index 2.
                if (selectIndex == -1 && currentPath != null) {
                    // Add our storage path in list
                    String[] extendedItems = new String[spinnerItems.length + 1];
                    for (int i = 0; i < spinnerItems.length; i++) extendedItems[i] = spinnerItems[i];
                    extendedItems[spinnerItems.length] = currentPath;
                    spinnerItems = extendedItems;
                    selectIndex = spinnerItems.length - 1;
                }
                // With no current path and no match, the index is still -1 and is clamped to the
                // first entry.
                selectIndex = (selectIndex < 0) ? 0 : selectIndex;
                ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(mActivity, R.layout.spinner_item_new, spinnerItems);
                spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                holder.spinner.setAdapter(spinnerArrayAdapter);
                ((RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.spinner);
                // The selection is set without animation and recorded in iItemSelected before the
                // listener is attached. If the spinner later reports this same index, the guard in
                // onItemSelected ignores it instead of starting a storage change.
                holder.spinner.setSelection(selectIndex, false);
                iItemSelected = selectIndex;
                holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, final int pos, long id) {
                        // Re-selecting the already applied entry does nothing; this also absorbs
                        // the callback a spinner fires for its initial selection.
                        if (pos == iItemSelected) {
                            return;
                        }
                        // Captured before the new storage is saved, so it still names the previous
                        // root when the move and the size check run later.
                        final String oldPath = AppHelper.storageRootPath;
                        // If invalid value
                        if ((pos >= AppHelper.storageVolumes.size()) || (pos < 0)) {
                            // Positions outside the volume list, including an appended current
                            // path at index size(), cannot be applied; item 12 is marked
                            // unavailable and redrawn.
                            menuItems.get(12).info = "Not Available!";
                            notifyItemChanged(12);
                            return;
                        }
                        // Get selected path
                        StorageEntry selectedStorage = AppHelper.storageVolumes.get(pos);
                        // A read-only volume is refused with a message; the row is redrawn to show
                        // the stored choice again, and nothing is saved.
                        if (selectedStorage.readOnly) {
                            // This storage in use, don't apply it
                            AlertDialog notAvailMsg = new AlertDialog.Builder(mActivity).create();
                            notAvailMsg.setMessage(mActivity.getString(R.string.alert_storage_not_avail));
                            notAvailMsg.setButton(AlertDialog.BUTTON_NEGATIVE, "Ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            notAvailMsg.show();
                            notifyItemChanged(12);
                            return;
                        }
                        // Save the new storage info
                        AppHelper.saveStorageInfo(mActivity, selectedStorage);
                        // The new root is saved and the download and cover subfolders are set up
                        // under it before any data is moved, so later reads of storageRootPath
                        // give the new location.
                        AppHelper.setupStoragePaths(mActivity, "MangaIndo_DL", "MangaIndo_CV");
                        // Ask about moving old data unless item 11 shows zero
                        if (!menuItems.get(11).value.startsWith("0")) {
                            // Display confirm dialog box do we want to move current storage
                            AlertDialog msgDialog = new AlertDialog.Builder(mActivity).create();
                            msgDialog.setMessage(mActivity.getString(R.string.alert_move_storage));
                            msgDialog.setButton(AlertDialog.BUTTON_POSITIVE, mActivity.getString(R.string.yes), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // Measuring the old directory can walk many files, so it runs
                                    // on a worker thread and posts dialogs back to the UI thread.
                                    new Thread(() -> {
                                    // Get the old storage size
                                    long storageSize = 0L;
                                    File dirOld = new File(oldPath);
                                    if(dirOld.exists()) {
                                        // The size of the old directory is measured on a
                                        // background thread. It stays 0 if the old directory
                                        // does not exist.
                                        storageSize = FileUtils.sizeOfDirectory(dirOld);
                                    }
                                    // If we don't have enough space for old data
                                    if (!AppHelper.getInstance().hasFreeSpace(storageSize)) {
                                        // Not enough free space for the old data: the new root
                                        // stays saved, nothing is copied, and the fragment
                                        // refreshes after the message is dismissed.
                                        mActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                AlertDialog notAvailMsg = new AlertDialog.Builder(mActivity).create();
                                                notAvailMsg.setTitle(mActivity.getString(R.string.storage_not_enough_space_title));
                                                notAvailMsg.setMessage(mActivity.getString(R.string.alert_storage_not_enough_space));
                                                notAvailMsg.setButton(AlertDialog.BUTTON_NEGATIVE, "Ok", new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                        mActivity.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                mFragment.refreshData();
                                                            }
                                                        });
                                                    }
                                                });
                                                notAvailMsg.show();
                                            }
                                        });
                                        return;
                                    }
                                    // The progress dialog must be created on the UI thread, so the
                                    // copy is started from there on a second worker thread.
                                    mActivity.runOnUiThread(() -> {
                                    // Display progress dialog for copy & delete old storage
                                    final ProgressDialog nDialog = android.app.ProgressDialog.show(mActivity, mActivity.getString(R.string.hold_on_please),
                                            mActivity.getString(R.string.moving_storage), false, false);
                                    new Thread(new Runnable() {
                                        public void run() {
                                            try {
                                                File dirOld = new File(oldPath);
                                                // Skips the move when the old and new roots are the
                                                // same path, compared case-insensitively, or when
                                                // the old directory no longer exists.
                                                if (!oldPath.equalsIgnoreCase(AppHelper.storageRootPath) && dirOld.exists()) {
                                                    File dirNew = new File(AppHelper.storageRootPath);
                                                    // Copy comes first and delete second. If
                                                    // copyDirectory throws, the delete is skipped and
                                                    // the old data stays in place.
                                                    FileUtils.copyDirectory(dirOld, dirNew);
                                                    FileUtils.deleteDirectory(dirOld);
                                                }
                                            } catch (final Exception e) {
                                                mActivity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (e.getLocalizedMessage() != null)
                                                            android.widget.Toast.makeText(mActivity, "ERROR: " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                                                    }
                                                });
                                                e.printStackTrace();
                                            } finally {
                                                // Runs on success and on failure: closes the
                                                // progress dialog, refreshes the list and only then
                                                // records pos as the applied volume.
                                                mActivity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        nDialog.dismiss();
                                                        mFragment.refreshData();
                                                        iItemSelected = pos;
                                                    }
                                                });
                                            }
                                        }
                                    }).start();
                                    });
                                    }).start();
                                }
                            });
                            // Declining the move keeps the new root without copying anything; the
                            // list is refreshed and pos recorded.
                            msgDialog.setButton(AlertDialog.BUTTON_NEGATIVE, mActivity.getString(R.string.no), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    AppHelper.getInstance().getActivity(mActivity).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mFragment.refreshData();
                                            iItemSelected = pos;
                                        }
                                    });
                                }
                            });
                            msgDialog.show();
                        } else {
                            // This path runs when item 11's value starts with "0": nothing is
                            // offered for moving and the list is only refreshed. iItemSelected is
                            // not updated here.
                            AppHelper.getInstance().getActivity(mActivity).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mFragment.refreshData();
                                }
                            });
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
            }
            // Default screen mode spinner with five fixed labels; the chosen position is stored as
            // an index into this array, so the order of the labels matters.
            if (item.iconRes == R.drawable.ic_action_screen) {
                holder.spinner.setVisibility(View.VISIBLE);
                // The old listener is removed before setAdapter and setSelection, so a listener
                // from a previous row does not receive this row's selection changes.
                holder.spinner.setOnItemSelectedListener(null);
                String[] spinnerArray = new String[]{mActivity.getString(R.string.default_unchanged), mActivity.getString(R.string.default_fit),
                        mActivity.getString(R.string.default_fit_sticky), mActivity.getString(R.string.default_fit_with_width),
                        mActivity.getString(R.string.default_stretch)};
                ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(mActivity, R.layout.spinner_item_new, spinnerArray);
                spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                holder.spinner.setAdapter(spinnerArrayAdapter);
                ((RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.spinner);
                // The stored index is used directly as the spinner position, so it must lie within
                // the five labels.
                holder.spinner.setSelection(AppHelper.getInstance().getDefaultScreen(mActivity), false);
                holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                        YoYo.with(Techniques.Shake).duration(500).playOn(view);
                        AppHelper.getInstance().setDefaultScreen(mActivity, pos);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
            }
            // Theme spinner; labels come from AppHelper, and positions are theme indices.
            if (item.iconRes == R.drawable.ic_action_theme) {
                holder.spinner.setVisibility(View.VISIBLE);
                holder.spinner.setOnItemSelectedListener(null);
                String[] spinnerArray = AppHelper.getThemeLabels(mActivity);
                ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(mActivity, R.layout.spinner_item_new, spinnerArray);
                spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                holder.spinner.setAdapter(spinnerArrayAdapter);
                ((RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.spinner);
                holder.spinner.setSelection(AppHelper.getInstance().getThemeIndex(mActivity), false);
                holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                        YoYo.with(Techniques.Shake).duration(500).playOn(view);
                        // Returns early when the chosen index equals the stored one, so a callback
                        // that only reports the current theme does not restart the activity.
                        if (AppHelper.getInstance().getThemeIndex(mActivity) == pos) return;
                        // Stores the new index, applies the theme read back from storage, sets
                        // storageRetryCount to 5, then restarts this activity class so the theme
                        // takes effect.
                        AppHelper.getInstance().setChangeTheme(mActivity, pos);
                        AppHelper.applyThemeById(mActivity, AppHelper.getInstance().getThemeIndex(mActivity));
                        AppHelper.storageRetryCount = 5;
                        AppHelper.startActivityAndFinish(mActivity, mActivity.getClass());
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
            }
            // Switch rows reposition the title beside the switch and show its stored state before
            // attaching a listener that writes each toggle straight to preferences.
            if (item.iconRes == R.drawable.ic_auto_delete) {
                ((RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.switchButton);
                holder.switchButton.setVisibility(View.VISIBLE);
                holder.switchButton.setChecked(AppHelper.getInstance().isAutoDelete(mActivity));
                holder.switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        YoYo.with(Techniques.Shake).duration(500).playOn(buttonView);
                        AppHelper.getInstance().setAutoDelete(mActivity, isChecked);
                    }
                });
            }
            if (item.iconRes == R.drawable.ic_page_number) {
                ((RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.switchButton);
                holder.switchButton.setVisibility(View.VISIBLE);
                holder.switchButton.setChecked(AppHelper.getInstance().isPageNumberEnabled(mActivity));
                holder.switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        YoYo.with(Techniques.Shake).duration(500).playOn(buttonView);
                        AppHelper.getInstance().setPageNumber(mActivity, isChecked);
                    }
                });
            }
            if (item.iconRes == R.drawable.ic_adult) {
                ((RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.switchButton);
                holder.switchButton.setVisibility(View.VISIBLE);
                holder.switchButton.setChecked(AppHelper.getInstance().isAdultContentEnabled(mActivity));
                holder.switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        YoYo.with(Techniques.Shake).duration(500).playOn(buttonView);
                        AppHelper.getInstance().setAdultContent(mActivity, isChecked);
                    }
                });
            }
            // The orientation row has three buttons; the stored value selects which one starts
            // checked.
            if (item.iconRes == R.drawable.ic_orientation) {
                ((RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.segment_gravity);
                // Stored SENSOR_LANDSCAPE and SENSOR_PORTRAIT check their buttons. Any other value,
                // including SENSOR, checks auto mode.
                switch (AppHelper.getInstance().getScreenOrientation(mActivity)) {
                    case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
                        holder.segmentControl.check(R.id.btnLandscape);
                        break;
                    case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
                        holder.segmentControl.check(R.id.btnPortrait);
                        break;
                    default:
                        holder.segmentControl.check(R.id.btnAutoMode);
                        break;
                }
                holder.segmentControl.setVisibility(View.VISIBLE);
                // Each checked button maps to a sensor-based orientation constant. The value is
                // stored first, then read back and applied to the current activity, so the
                // activity follows what was saved.
                holder.segmentControl.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    public void onCheckedChanged(RadioGroup group, int id) {
                        YoYo.with(Techniques.Shake).duration(500).playOn(group);
                        if (id == R.id.btnLandscape) {
                            AppHelper.getInstance().setScreenOrientation(mActivity, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                        } else if (id == R.id.btnPortrait) {
                            AppHelper.getInstance().setScreenOrientation(mActivity, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                        } else if (id == R.id.btnAutoMode) {
                            AppHelper.getInstance().setScreenOrientation(mActivity, ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                        }
                        mActivity.setRequestedOrientation(AppHelper.getInstance().getScreenOrientation(mActivity));
                    }
                });
            }
            if (item.iconRes == android.R.drawable.ic_menu_zoom) {
                ((RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.switchButton);
                holder.switchButton.setVisibility(View.VISIBLE);
                holder.switchButton.setChecked(AppHelper.getInstance().isZoomControlsEnabled(mActivity));
                holder.switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        YoYo.with(Techniques.Shake).duration(500).playOn(buttonView);
                        AppHelper.getInstance().setZoomControls(mActivity, isChecked);
                    }
                });
            }
            // Enabling notifications schedules the periodic update check, and disabling cancels
            // it, before the preference itself is saved.
            if (item.iconRes == R.drawable.ic_notif) {
                ((RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.switchButton);
                holder.switchButton.setVisibility(View.VISIBLE);
                holder.switchButton.setChecked(AppHelper.getInstance().isNotificationEnabled(mActivity));
                holder.switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        YoYo.with(Techniques.Shake).duration(500).playOn(buttonView);
                        if (isChecked) {
                            // Schedule start autoupdate check
                            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                                // Above N_MR1 the check is scheduled as a job through
                                // MangaIndoSource; older versions use an alarm from
                                // NotificationEventReceiver.
                                MangaIndoSource.getInstance().scheduleUpdateJob(mActivity);
                            } else {
                                NotificationEventReceiver.setupAlarm(mActivity);
                            }
                        } else {
                            // Cancel autoupdate check service
                            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                                MangaIndoSource.getInstance().cancelScheduledJobs(mActivity);
                            } else {
                                NotificationEventReceiver.removeAlarm(mActivity);
                            }
                        }
                        AppHelper.getInstance().setNotification(mActivity, isChecked);
                    }
                });
            }
            // Donate, Facebook and privacy rows each open a fixed URL from AppHelper; a missing
            // browser or any other failure is only printed.
            if (item.iconRes == R.drawable.ic_action_donate) {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        YoYo.with(Techniques.Shake).duration(500).playOn(v);
                        try {
                            startActivitySafely(mActivity, new Intent("android.intent.action.VIEW", Uri.parse(AppHelper.DONATE_URL)));
                        } catch (Throwable th) {
                            th.printStackTrace();
                        }
                    }
                });
            }
            // Opens a mail chooser addressed to the support address. The subject carries the
            // stored source name (empty if none) and a fixed app version tag.
            if (item.iconRes == R.drawable.ic_action_contact) {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        YoYo.with(Techniques.Shake).duration(500).playOn(v);
                        Intent intent = new Intent("android.intent.action.SENDTO", Uri.fromParts("mailto", "support@mail.example", null));
                        intent.putExtra("android.intent.extra.SUBJECT", "[MangaWorld-Android][" + mActivity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).getString("MANGA-SOURCE-NAME", "") + "] v4.14.2");
                        startActivitySafely(mActivity, Intent.createChooser(intent, "Choose an Email client :"));
                    }
                });
            }
            if (item.iconRes == R.drawable.ic_action_facebook) {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        YoYo.with(Techniques.Shake).duration(500).playOn(v);
                        try {
                            startActivitySafely(mActivity, new Intent("android.intent.action.VIEW", Uri.parse(AppHelper.FACEBOOK_PAGE_URL)));
                        } catch (Throwable th) {
                            th.printStackTrace();
                        }
                    }
                });
            }
            if (item.iconRes == R.drawable.ic_privacy_policy) {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        YoYo.with(Techniques.Shake).duration(500).playOn(v);
                        try {
                            startActivitySafely(mActivity, new Intent("android.intent.action.VIEW", Uri.parse(AppHelper.PRIVACY_POLICY_URL)));
                        } catch (Throwable th) {
                            th.printStackTrace();
                        }
                    }
                });
            }
            // For every switch row, tapping anywhere on the row clicks the switch. This toggles it
            // and fires the same checked listener set above.
            if (item.iconRes == R.drawable.ic_adult
            || item.iconRes == R.drawable.ic_notif
            || item.iconRes == android.R.drawable.ic_menu_zoom
            || item.iconRes == R.drawable.ic_auto_delete
            || item.iconRes == R.drawable.ic_page_number
            ) {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        holder.switchButton.performClick();
                    }
                });
            }
        } catch (Throwable file) {
            file.printStackTrace();
        }
        // On TV, focus loss restores the row's own background: the banner, the yellow row or white.
        if (AppHelper.isTelevision()) {
            // On TV, a focused row turns light gray. On focus loss it returns to the background
            // chosen at bind time, so the checks mirror the banner and header cases above.
            holder.itemView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        v.setBackgroundColor(Color.LTGRAY);
                    } else if (item.iconRes == 0) {
                        v.setBackgroundResource(R.drawable.into_border_banner);
                    } else if (item.iconRes == R.drawable.ic_smile_header) {
                        v.setBackgroundColor(Color.parseColor("#FFFFCC"));
                    } else {
                        v.setBackgroundColor(Color.WHITE);
                    }
                }
            });
        }
    }

    @NonNull
    @Override
    public SettingHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row inflates the same layout given to the constructor; viewType is not consulted,
        // and per-row differences come only from onBindViewHolder.
        View row = LayoutInflater.from(parent.getContext()).inflate(this.layoutResourceId, parent, false);
        return new SettingHolder(this.mActivity, row);
    }

    /**
     * Logs a fixed marker line, ignores a null intent and otherwise starts it directly. An intent
     * that no app handles still throws ActivityNotFoundException, which is why several callers
     * wrap it in try/catch.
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
        // Counts banner rows too, so positions match menuItems indices one to one, which the
        // fixed-index writes rely on.
        return this.menuItems.size();
    }
}
