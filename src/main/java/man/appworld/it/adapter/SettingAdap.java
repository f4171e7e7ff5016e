/*
 * Binds a list of settings rows to a RecyclerView and turns each row into a control chosen by the
 * row's icon resource id: a separator, a tap action, a switch, a spinner or a segmented button
 * group. Every bind resets the recycled holder's visibility and listeners, then applies each
 * matching icon branch in turn. Most handlers read and write settings through AppHelper, open
 * external intents through startActivitySafely, or call back into the owning FragmentSetting for
 * cleanup, ad removal and refresh. The storage row shares the iItemSelected field with its spinner
 * listener, and it moves data on background threads. It returns to the UI thread for dialogs, the
 * progress indicator and the final refresh.
 */
package man.appworld.it.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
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

import man.appworld.AppHelper;
import man.appworld.AppUtils;
import man.appworld.Root;
import man.appworld.it.activity.FragmentSetting;
import man.appworld.it.service.NotificationEventReceiver;
import man.appworld.module.SettingHolder;

import app.core.AdManager;
import app.core.SettingItem;
import app.core.MangaItalianoSource;

import org.apache.commons.io.FileUtils;

public class SettingAdap extends RecyclerView.Adapter<SettingHolder> {

    /**
     * Owning screen; its cleanData, removeAds and refreshData methods are called from the row
     * handlers.
     */
    private FragmentSetting mFragment;
    private Activity mActivity;
    private int layoutResourceId;
    private List<SettingItem> menuItems;
    /**
     * Spinner position of the storage row that was last applied; the storage listener ignores a
     * selection equal to it and sets it again once a move finishes or is declined.
     */
    private int iItemSelected = 0;

    /**
     * The item list is stored as given, not copied, so when a handler changes an item's value or
     * info, the caller's list changes too, and notifyItemChanged redraws from it.
     */
    public SettingAdap(FragmentSetting fragment, final Activity activity, int layoutResourceId, List<SettingItem> items) {
        mActivity = activity;
        mFragment = fragment;
        this.layoutResourceId = layoutResourceId;
        this.menuItems = items;
    }

    @Override
    public SettingHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // attachToRoot is false because the RecyclerView attaches the row itself; parent is passed
        // only so the layout params resolve against it.
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutResourceId, parent, false);
        return new SettingHolder(mActivity, view);
    }

    /**
     * A row counts as enabled only when it has an icon; rows with iconRes 0 are drawn as
     * separators by onBindViewHolder.
     */
    public boolean isEnabled(int position) {
        return menuItems.get(position).iconRes != 0;
    }

    @Override
    public void onBindViewHolder(@NonNull SettingHolder holder, int position) {
        // Out-of-range positions and null items leave the holder as it was instead of throwing.
        if(position>=menuItems.size()) {
            return;
        }
        SettingItem item = menuItems.get(position);
        if(item == null) {
            return;
        }
        try {
            // Holders are recycled, so the click listener is cleared first; otherwise a row with
            // no tap action could keep the action of the row the holder showed before.
            holder.itemView.setOnClickListener(null);
            // iconRes 0 marks a separator: every child control is hidden and only the separator
            // drawable remains.
            if (item.iconRes == 0) {
                holder.itemView.setBackgroundResource(R.drawable.item_separator);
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

                // Optional controls are set INVISIBLE, which keeps their layout space, and the
                // icon branches below turn on only the one a row needs; storageInfo is GONE so it
                // takes no space unless the storage row shows it.
                holder.btnInfo.setVisibility(View.INVISIBLE);
                holder.storageInfo.setVisibility(View.GONE);
                holder.segmentControl.setVisibility(View.INVISIBLE);
                holder.switchButton.setVisibility(View.INVISIBLE);
                // The old checked listener is dropped before any branch calls setChecked, so
                // restoring a saved value does not run the previous row's handler.
                holder.switchButton.setOnCheckedChangeListener(null);
                holder.imageButton.setVisibility(View.INVISIBLE);
                holder.spinner.setVisibility(View.INVISIBLE);
            }
            // The header row gets its own tinted background; a tap opens the hard-coded package if
            // it is installed, otherwise it views APPLINK_URL with that package name appended.
            if (item.iconRes == R.drawable.ic_smile_header) {
                holder.itemView.setBackgroundColor(Color.parseColor("#FFFFCC"));
                holder.itemView.setOnClickListener(v ->
                {
                    YoYo.with(Techniques.Shake).duration(500).playOn(v);
                    try {
                        String packageName = "com.animeworldapp.three";

                        PackageManager manager = mActivity.getPackageManager();
                        // getLaunchIntentForPackage returns null when the package is not installed
                        // or has no launcher activity, and that null selects the link fallback.
                        Intent intent = manager.getLaunchIntentForPackage(packageName);
                        if (intent == null) {
                            intent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(AppHelper.APPLINK_URL + packageName));
                            startActivitySafely(mActivity, intent);
                        } else {
                            startActivitySafely(mActivity, intent);
                        }
                    }
                    catch (Throwable e){
                        e.printStackTrace();
                    }
                });
            }
            if (item.iconRes == R.drawable.ic_clean_cache) {
                holder.itemView.setOnClickListener(v ->
                {
                    YoYo.with(Techniques.Shake).duration(500).playOn(v);
                    // The false argument is passed straight to the fragment's cleanData; its
                    // meaning is decided there.
                    mFragment.cleanData(false);
                });
            }
            if (item.iconRes == R.drawable.ic_action_logout) {
                holder.itemView.setOnClickListener(v ->
                {
                    YoYo.with(Techniques.Shake).duration(500).playOn(v);

                    final AlertDialog alertDialog;
                    alertDialog = new AlertDialog.Builder(mActivity).create();

                    alertDialog.setMessage(mActivity.getString(R.string.question_restart_to_change_source));
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, mActivity.getString(R.string.button_yes), (dialog, which) ->
                    {
                        dialog.dismiss();
                        // Dropping MANGA-SOURCE from the RootInfo preferences comes before the
                        // restart, so Root starts without a saved source.
                        mActivity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).edit().remove("MANGA-SOURCE").apply();
                        Intent intent = new Intent(mActivity, Root.class);
                        // CLEAR_TASK together with NEW_TASK removes the current task's activities
                        // before Root starts, and finish() also ends this activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivitySafely(mActivity, intent);
                        mActivity.finish();
                    });

                    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, mActivity.getString(R.string.button_no), (dialog, which) -> dialog.dismiss());
                    alertDialog.show();
                });
            }
            if (item.iconRes == R.drawable.ic_blocked) {
                holder.itemView.setOnClickListener(v ->
                {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                    builder.setTitle(mActivity.getString(R.string.action_clear_blacklist));

                    // Items are sorted for display, and each starts checked; unchecking an entry
                    // marks it for removal from the BLOCK list.
                    final List<String> strBlacklist = AppHelper.getInstance().getPrefs(mActivity).getStringList("BLOCK");
                    final String[] items = strBlacklist.toArray(new String[0]);
                    Arrays.sort(items);
                    final boolean[] checkedItems = new boolean[items.length];
                    Arrays.fill(checkedItems, true);

                    // checkedItems is updated in place, so the OK handler reads the choices the
                    // user left at the moment they confirm.
                    builder.setMultiChoiceItems(items, checkedItems, (dialog, which, isChecked) -> {
                        checkedItems[which] = isChecked;
                    });


                    builder.setPositiveButton("OK", (dialog, which) -> {
                        // The list is read again from preferences and only the unchecked names are
                        // removed from it. For example, BLOCK [b, a] shows as [a, b]; unchecking b
                        // saves [a], and the count shown becomes 1.
                        ArrayList<String> lstNew = AppHelper.getInstance().getPrefs(mActivity).getStringList("BLOCK");
                        for (int i = 0; i < checkedItems.length; i++) {
                            if (!checkedItems[i]) {
                                lstNew.remove(items[i]);
                            }
                        }
                        AppHelper.getInstance().getPrefs(mActivity).putStringList("BLOCK", lstNew);
                        // The new count is written as text into the value of the item at index 14,
                        // and the row is then redrawn.
                        menuItems.get(14).value = lstNew.size() + "";
                        notifyItemRangeChanged(position, 1);
                    });

                    builder.setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss());

                    AlertDialog dialog = builder.create();
                    dialog.show();
                });
            }
            if (item.iconRes == R.drawable.ic_rate_review) {
                holder.itemView.setOnClickListener(v ->
                {
                    YoYo.with(Techniques.Shake).duration(500).playOn(v);
                    String packageName = mActivity.getPackageName();
                    if(AppHelper.isNotBlacklistedPackage(packageName)) {
                        try {
                            startActivitySafely(mActivity, new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + packageName)));
                        } catch (android.content.ActivityNotFoundException anfe) {
                            startActivitySafely(mActivity,
                                    new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                        }
                    } else {
                        try {
                            startActivitySafely(mActivity, new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://apps.example/?store_name=sample")));
                        } catch (android.content.ActivityNotFoundException anfe) {
                            anfe.printStackTrace();
                        }
                    }
                });
            }
            if (item.iconRes == R.drawable.ic_share) {
                holder.itemView.setOnClickListener(v ->
                {
                    YoYo.with(Techniques.Shake).duration(500).playOn(v);
                    try {
                        // The installed APK path is shared as the stream. From API 24 it goes
                        // through the FileProvider authority as a content URI, and older versions
                        // use a file URI. The read-grant flag lets the receiving app open it.
                        String source = mActivity.getApplicationInfo().sourceDir;
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("application/vnd.android.package-archive");
                        intent.putExtra(Intent.EXTRA_SUBJECT, "Manga World - Best Manga Reader");
                        intent.putExtra(Intent.EXTRA_TEXT, "Download latest version at link: https://app.example");
                        Uri apkUri = null;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            apkUri = FileProvider.getUriForFile(mActivity, "man.appworld.eight.provider", new File(source));
                        } else {
                            apkUri = Uri.fromFile(new File(source));
                        }
                        intent.putExtra(Intent.EXTRA_STREAM, apkUri);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivitySafely(mActivity, Intent.createChooser(intent, "Share app via"));
                    } catch (Throwable t) {
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_SUBJECT, "Manga World - Best Manga Reader");
                        intent.putExtra(Intent.EXTRA_TEXT, "Download latest version at link: https://app.example");
                        startActivitySafely(mActivity, Intent.createChooser(intent, "Share app via"));
                    }
                });
            }
            if (item.iconRes == R.drawable.ic_menu_love) {
                holder.itemView.setOnClickListener(v ->
                {
                    YoYo.with(Techniques.Shake).duration(500).playOn(v);
                    startActivitySafely(mActivity, new Intent(Intent.ACTION_VIEW,
                            Uri.parse(AppHelper.MORE_APPS_URL)));
                });
            }
            if (item.iconRes == R.drawable.ic_remove_ads) {
                // When ads are already removed, no listener is set, and because the listener was
                // cleared at the start of the bind, tapping the row does nothing.
                if (!AdManager.adsRemoved) {
                    holder.itemView.setOnClickListener(v ->
                    {
                        YoYo.with(Techniques.Shake).duration(500).playOn(v);
                        mFragment.removeAds();
                    });
                }
            }
            if (item.iconRes == R.drawable.ic_setting) {
                holder.itemView.setOnClickListener(v ->
                {
                    YoYo.with(Techniques.Shake).duration(500).playOn(v);
                    AdManager.showRemoveAdsDialog(mActivity);
                });
            }
            // The storage row shows the stored info text, an info button that toasts the current
            // root path, and a spinner of storage volumes.
            if (item.iconRes == R.drawable.ic_storage_write) {
                holder.storageInfo.setText(item.info);
                holder.storageInfo.setVisibility(View.VISIBLE);
                holder.spinner.setVisibility(View.VISIBLE);
                holder.btnInfo.setVisibility(View.VISIBLE);
                holder.btnInfo.setOnClickListener(view -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(view);
                    Toast.makeText(mActivity, AppHelper.storageRootPath, Toast.LENGTH_SHORT).show();
                });
                //get storage volumes..
                if (AppHelper.storageVolumes.size() == 0) {
                    // Volumes are looked up only while the static list is empty, so later binds
                    // reuse the list that was found first.
                    AppHelper.storageVolumes = AppUtils.getStorageVolumes(mActivity);
                }
                //build spinner data
                int selectedPos = -1;
                // entries holds one path per volume, in the same order as storageVolumes, so a
                // spinner position is also an index into that list.
                String[] entries = new String[AppHelper.storageVolumes.size()];
                String currentSetting =AppHelper.getStorageInfoPart(mActivity, true);
                int count = 0;
                for (AppUtils.StorageEntry entry : AppHelper.storageVolumes) {
                    entries[count] = entry.getPath();
                    if (currentSetting != null && currentSetting.contentEquals(entries[count])) {
                        selectedPos = count;
                    }
                    count++;
                }
                // If the saved path matches no volume, it is appended as an extra last entry and
                // selected. For example, volumes [A, B] with a saved path C give entries [A, B, C]
                // and position 2.
                if (selectedPos == -1) {
                    //not in the list ?
                    if (currentSetting != null) {
                        String[] saveEntries = entries;
                        entries = new String[saveEntries.length + 1];
                        for (int i = 0; i < saveEntries.length; i++) {
                            entries[i] = saveEntries[i];
                        }
                        entries[entries.length - 1] = currentSetting;
                        selectedPos = entries.length - 1;
                    }
                }
                // With no match and no saved path, the first entry is selected.
                if (selectedPos < 0) {
                    selectedPos = 0;
                }
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(mActivity, R.layout.xan_simple_spinner_item, entries);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                holder.spinner.setAdapter(adapter);
                ((RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams()).addRule(RelativeLayout.LEFT_OF,R.id.spinner);
                // The selection is set without animation and stored in iItemSelected, so the
                // listener's first callback for this position returns early and does not start a
                // move.
                holder.spinner.setSelection(selectedPos,false);
                iItemSelected = selectedPos;
                holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long l) {
                        if(pos==iItemSelected) return;
                        // The current root is read before the new volume is saved and the paths
                        // are set up, so the copy thread can later compare it with storageRootPath
                        // as the old folder.
                        String currentPath = AppHelper.storageRootPath;
                        // A position past the volume list can only be the appended saved-path
                        // entry; the info of item 12 is set to Not Available and that row is
                        // redrawn.
                        if(pos >= AppHelper.storageVolumes.size() || pos < 0){
                            menuItems.get(12).info="Not Available!";
                            notifyItemChanged(12);
                            return;
                        }
                        AppUtils.StorageEntry selectedPath = AppHelper.storageVolumes.get(pos);
                        //check for locked state..
                        if(selectedPath.readOnly){
                            final AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
                            alertDialog.setMessage(mActivity.getString(R.string.question_unlock_storage));
                            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Ok", (dialog, which) -> {
                                dialog.dismiss();
                            });
                            alertDialog.show();
                            notifyItemChanged(12);
                            return;
                        }

                        // The chosen volume is saved and the download and cover folders are set up
                        // under it before any data is moved.
                        AppHelper.saveStorageInfo(mActivity, selectedPath);
                        AppHelper.setupStoragePaths(mActivity, "MangaItaliano_DL", "MangaItaliano_CV2");
                        // a size value starting with "0" means there is no stored data to move
                        if(!menuItems.get(11).value.startsWith("0")) {
                            final AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
                            alertDialog.setMessage(mActivity.getString(R.string.question_move_data));
                            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, mActivity.getString(R.string.button_yes), (dialog, which) -> {
                                dialog.dismiss();
                                // The old folder is measured off the UI thread.
                                new Thread(() -> {
                                // dataSize stays 0 when the old folder is missing, and
                                // hasFreeSpace is then asked about 0 bytes.
                                File fDataFolder = new File(currentPath);
                                long dataSize = 0;
                                if(fDataFolder.exists()) {
                                    dataSize = FileUtils.sizeOfDirectory(fDataFolder);
                                }
                                // When there is not enough free space, an OK-only dialog is shown
                                // on the UI thread, nothing is copied, and the fragment refreshes
                                // when the dialog is closed.
                                if (!AppHelper.getInstance().hasFreeSpace(dataSize)) {
                                    mActivity.runOnUiThread(() -> {
                                        final AlertDialog alertDialog1 = new AlertDialog.Builder(mActivity).create();
                                        alertDialog1.setTitle(mActivity.getString(R.string.move_files_title));
                                        alertDialog1.setMessage(mActivity.getString(R.string.move_files_message));
                                        alertDialog1.setButton(AlertDialog.BUTTON_NEGATIVE, "Ok",
                                                (dialog1, which1) -> {
                                                    dialog1.dismiss();
                                                    mActivity.runOnUiThread(() -> mFragment.refreshData());
                                                });
                                        alertDialog1.show();
                                    });
                                    return;
                                }
                                mActivity.runOnUiThread(() -> {
                                // The progress dialog cannot be cancelled, so it stays until the
                                // finally block dismisses it.
                                final ProgressDialog progDialog = ProgressDialog.show(mActivity, mActivity.getString(R.string.copying_files), mActivity.getString(R.string.copying_files_info), false, false);
                                //run a thread to copy data
                                Thread copyDataThread = new Thread(() -> {
                                    try {
                                        File orgDir = new File(currentPath);
                                        // Copying happens only when the old and new roots differ,
                                        // ignoring case, and the old folder exists; otherwise the
                                        // thread goes straight to finally.
                                        if (!currentPath.equalsIgnoreCase(AppHelper.storageRootPath) && orgDir.exists()) {
                                            File targetDir = new File(AppHelper.storageRootPath);
                                            // The old folder is deleted only after copyDirectory
                                            // returns; if the copy throws, the delete is skipped
                                            // and the error message is shown as a toast.
                                            FileUtils.copyDirectory(orgDir, targetDir);
                                            FileUtils.deleteDirectory(orgDir);
                                        }
                                    } catch (Exception e) {
                                        mActivity.runOnUiThread(new Runnable() {
                                            public void run() {
                                                if (e.getLocalizedMessage() != null) {
                                                    Toast.makeText(mActivity, "ERROR: " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                                                }
                                            }

                                            ;
                                        });
                                        e.printStackTrace();
                                    } finally {
                                        // Whether or not the copy succeeded, the dialog is
                                        // dismissed, the screen is refreshed and pos is recorded
                                        // as the applied selection, all on the UI thread.
                                        mActivity.runOnUiThread(() -> {
                                            progDialog.dismiss();
                                            mFragment.refreshData();
                                            iItemSelected = pos;
                                        });
                                    }
                                });
                                copyDataThread.start();
                                });
                                }).start();
                            });
                            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, mActivity.getString(R.string.button_no), (dialog, which) -> {
                                dialog.dismiss();
                                AppHelper.getInstance().getActivity(mActivity).runOnUiThread(() -> {
                                    mFragment.refreshData();
                                    iItemSelected = pos;
                                });
                            });
                            alertDialog.show();
                        } else {
                            // A size value starting with 0 means no data to move, so only a
                            // refresh follows the switch.
                            AppHelper.getInstance().getActivity(mActivity).runOnUiThread(() -> mFragment.refreshData());
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                    }
                });
            }
            if (item.iconRes == R.drawable.ic_action_screen) {
                holder.spinner.setVisibility(View.VISIBLE);
                // The listener is removed before setAdapter and setSelection, so filling the
                // spinner does not save a value through an earlier listener.
                holder.spinner.setOnItemSelectedListener(null);
                String[] entries = {mActivity.getString(R.string.theme_default), mActivity.getString(R.string.theme_light), mActivity.getString(R.string.theme_dark), mActivity.getString(R.string.theme_dim), mActivity.getString(R.string.theme_red)};
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(mActivity, R.layout.xan_simple_spinner_item, entries);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                holder.spinner.setAdapter(adapter);
                ((RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams()).addRule(RelativeLayout.LEFT_OF,R.id.spinner);
                // getDefaultScreen returns the spinner index stored by setDefaultScreen, so the
                // five labels above must keep their order.
                holder.spinner.setSelection(AppHelper.getInstance().getDefaultScreen(mActivity),false);
                holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        YoYo.with(Techniques.Shake).duration(500).playOn(view);
                        // Every selection callback saves the index, including one for the position
                        // that was just restored.
                        AppHelper.getInstance().setDefaultScreen(mActivity, i);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                    }
                });
            }
            if (item.iconRes == R.drawable.ic_action_theme) {
                holder.spinner.setVisibility(View.VISIBLE);
                holder.spinner.setOnItemSelectedListener(null);
                String[] entries = AppHelper.getThemeLabels(mActivity);
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(mActivity, R.layout.xan_simple_spinner_item, entries);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                holder.spinner.setAdapter(adapter);
                ((RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams()).addRule(RelativeLayout.LEFT_OF,R.id.spinner);
                holder.spinner.setSelection(AppHelper.getInstance().getThemeIndex(mActivity),false);
                holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        YoYo.with(Techniques.Shake).duration(500).playOn(view);
                        // The theme is applied only when the index really changes. The activity
                        // then restarts through startActivityAndFinish, and storageRetryCount is
                        // reset to 5 before it does.
                        if (AppHelper.getInstance().getThemeIndex(mActivity) != i) {
                            AppHelper.getInstance().setChangeTheme(mActivity, i);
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
            if (item.iconRes == R.drawable.ic_auto_delete) {
                ((RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams()).addRule(RelativeLayout.LEFT_OF,R.id.switchButton);
                // Each switch row puts the title to the left of the switch and restores the saved
                // state before it attaches its listener, so the restore does not write the value
                // back.
                holder.switchButton.setVisibility(View.VISIBLE);
                holder.switchButton.setChecked(AppHelper.getInstance().isAutoDelete(mActivity));
                // Toggling saves the new value at once; there is no confirm step.
                holder.switchButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(buttonView);
                    AppHelper.getInstance().setAutoDelete(mActivity, isChecked);
                });
            }
            if (item.iconRes == R.drawable.ic_page_number) {
                ((RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams()).addRule(RelativeLayout.LEFT_OF,R.id.switchButton);
                holder.switchButton.setVisibility(View.VISIBLE);
                holder.switchButton.setChecked(AppHelper.getInstance().isPageNumberEnabled(mActivity));
                holder.switchButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(buttonView);
                    AppHelper.getInstance().setPageNumber(mActivity, isChecked);
                });
            }
            if (item.iconRes == R.drawable.ic_adult) {
                ((RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams()).addRule(RelativeLayout.LEFT_OF,R.id.switchButton);
                holder.switchButton.setVisibility(View.VISIBLE);
                holder.switchButton.setChecked(AppHelper.getInstance().isAdultContentEnabled(mActivity));
                holder.switchButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(buttonView);
                    AppHelper.getInstance().setAdultContent(mActivity, isChecked);
                });
            }
            if (item.iconRes == R.drawable.ic_orientation) {
                ((RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams()).addRule(RelativeLayout.LEFT_OF,R.id.segment_gravity);

                // Saved orientations map to a button, and any value other than sensor landscape or
                // sensor portrait selects auto mode.
                switch (AppHelper.getInstance().getScreenOrientation(mActivity)) {
                    case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
                        holder.segmentControl.check(R.id.btnLandscape);
                        break;
                    case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
                        holder.segmentControl.check(R.id.btnPortrait);
                        break;
                    case ActivityInfo.SCREEN_ORIENTATION_SENSOR:
                    default:
                        holder.segmentControl.check(R.id.btnAutoMode);
                        break;
                }
                holder.segmentControl.setVisibility(View.VISIBLE);
                // Each checked button saves the matching ActivityInfo constant. The value is then
                // read back and applied to the activity at once.
                holder.segmentControl.setOnCheckedChangeListener((radioGroup, checkedId) -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(radioGroup);
                    if (checkedId == R.id.btnLandscape) {
                        AppHelper.getInstance().setScreenOrientation(mActivity, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    } else if (checkedId == R.id.btnPortrait){
                        AppHelper.getInstance().setScreenOrientation(mActivity, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                    }else if(checkedId == R.id.btnAutoMode) {
                        AppHelper.getInstance().setScreenOrientation(mActivity, ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    }
                    // Reading the value back means the orientation applied is the one that was
                    // stored, not the raw button id.
                    mActivity.setRequestedOrientation(AppHelper.getInstance().getScreenOrientation(mActivity));
                });
            }
            if (item.iconRes == android.R.drawable.ic_menu_zoom) {
                ((RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams()).addRule(RelativeLayout.LEFT_OF,R.id.switchButton);
                holder.switchButton.setVisibility(View.VISIBLE);
                holder.switchButton.setChecked(AppHelper.getInstance().isZoomControlsEnabled(mActivity));
                holder.switchButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(buttonView);
                    AppHelper.getInstance().setZoomControls(mActivity, isChecked);
                });
            }

            if (item.iconRes == R.drawable.ic_notif) {
                ((RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams()).addRule(RelativeLayout.LEFT_OF,R.id.switchButton);
                holder.switchButton.setVisibility(View.VISIBLE);
                holder.switchButton.setChecked(AppHelper.getInstance().isNotificationEnabled(mActivity));
                holder.switchButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(buttonView);
                    if (isChecked) {
                        // SDK_INT above 25 means API 26 or later, which schedules through
                        // MangaItalianoSource. Older versions use NotificationEventReceiver's alarm. The
                        // preference is written after scheduling or cancelling.
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                            MangaItalianoSource.getInstance().scheduleUpdateJob(mActivity);
                        } else {
                            NotificationEventReceiver.setupAlarm(mActivity);
                        }
                    } else {
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                            MangaItalianoSource.getInstance().cancelScheduledJobs(mActivity);
                        } else {
                            NotificationEventReceiver.removeAlarm(mActivity);
                        }
                    }
                    AppHelper.getInstance().setNotification(mActivity, isChecked);

                });
            }
            if (item.iconRes == R.drawable.ic_action_donate) {
                holder.itemView.setOnClickListener(v ->
                {
                    YoYo.with(Techniques.Shake).duration(500).playOn(v);
                    try {
                        startActivitySafely(mActivity, new Intent(Intent.ACTION_VIEW,
                                Uri.parse(AppHelper.DONATE_URL)));
                    }
                    catch (Throwable e){
                        e.printStackTrace();
                    }
                });
            }
            if (item.iconRes == R.drawable.ic_action_contact) {
                holder.itemView.setOnClickListener(v ->
                {
                    YoYo.with(Techniques.Shake).duration(500).playOn(v);
                    // The subject carries the stored source name (empty when none is saved) so
                    // incoming messages can be sorted by source.
                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                            "mailto", "support@contact.example", null));

                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "[MangaWorld-Android]["
                            + mActivity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).getString("MANGA-SOURCE-NAME", "")
                            + "] v4.14.2");
                    startActivitySafely(mActivity, Intent.createChooser(emailIntent, "Choose an Email client :"));
                });
            }
            if (item.iconRes == R.drawable.ic_action_facebook) {
                holder.itemView.setOnClickListener(v ->
                {
                    YoYo.with(Techniques.Shake).duration(500).playOn(v);
                    try {
                        // Any throwable from opening the page, including a missing handler, is
                        // caught and printed so the tap cannot crash the list.
                        startActivitySafely(mActivity, new Intent(Intent.ACTION_VIEW,
                                Uri.parse(AppHelper.FACEBOOK_PAGE_URL)));
                    }
                    catch (Throwable e){
                        e.printStackTrace();
                    }
                });
            }
            if (item.iconRes == R.drawable.ic_privacy_policy) {
                holder.itemView.setOnClickListener(v ->
                {
                    YoYo.with(Techniques.Shake).duration(500).playOn(v);
                    try {
                        startActivitySafely(mActivity, new Intent(Intent.ACTION_VIEW,
                                Uri.parse(AppHelper.PRIVACY_POLICY_URL)));
                    }
                    catch (Throwable e){
                        e.printStackTrace();
                    }
                });
            }
            // For switch rows, a tap anywhere on the row is forwarded to the switch, and
            // performClick toggles it and runs its checked listener.
            if (item.iconRes == R.drawable.ic_adult || item.iconRes == R.drawable.ic_notif || item.iconRes == android.R.drawable.ic_menu_zoom || item.iconRes == R.drawable.ic_auto_delete || item.iconRes == R.drawable.ic_page_number) {
                holder.itemView.setOnClickListener(v -> holder.switchButton.performClick());
            }
        }catch (final Throwable e){
            e.printStackTrace();
        }
        // On TV devices the focused row is highlighted in light gray and gets its own background
        // (separator, yellow row or white) again when focus leaves.
        if (AppHelper.isTelevision()) {
            // This is set outside the try, so TV focus highlighting is attached even when a branch
            // above threw. The captured item picks the background to restore.
            holder.itemView.setOnFocusChangeListener((view, b) -> {
                if(b){
                    view.setBackgroundColor(Color.LTGRAY);
                } else if (item.iconRes == 0) {
                    view.setBackgroundResource(R.drawable.item_separator);
                } else if (item.iconRes == R.drawable.ic_smile_header) {
                    view.setBackgroundColor(Color.parseColor("#FFFFCC"));
                } else {
                    view.setBackgroundColor(Color.WHITE);
                }
            });

        }
    }

    /**
     * Static helper used by all the row handlers to start intents; a null intent is ignored, and
     * any exception from startActivity reaches the caller.
     */
    public static void startActivitySafely(Activity activity, Intent intent) {
        // A marker line is logged before the null check, so it appears for every call, including
        // ones that start nothing.
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }

    @Override
    public int getItemCount() {
        // The count includes separator rows, because each item, whether a separator or a setting,
        // takes one position.
        return menuItems.size();
    }

}
