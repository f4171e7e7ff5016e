/*
 * Binds a list of settings rows to recycled row views, giving each row its widgets and actions
 * according to its icon resource id, which is the only thing used to tell rows apart.
 * onBindViewHolder first resets a recycled row to a neutral state: a title layout for icon 0,
 * otherwise icon, title and value with all extra widgets hidden. Then each matching icon check
 * adds a click action, a switch, a segmented control or a spinner. Settings are read from and
 * written to AppHelper and shared preferences. Outside work is delegated to the owning fragment,
 * and activities are launched through startActivitySafely. The storage row can also move the
 * download folder on background threads and later report back on the UI thread.
 */
package man.appworld.pt.adapter;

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
import java.util.List;

import man.appworld.Root;
import man.appworld.AppHelper;
import man.appworld.module.SettingHolder;
import man.appworld.pt.activity.FragmentSetting;
import man.appworld.pt.service.NotificationEventReceiver;
import man.appworld.AppUtils;

import app.core.AdManager;
import app.core.SettingItem;
import app.core.MangaBrasilSource;

import org.apache.commons.io.FileUtils;

/**
 * Adapter whose rows are SettingItem entries; a row's behaviour is chosen by comparing its iconRes
 * with fixed drawable ids, so two items sharing an icon get the same actions.
 */
public class SettingAdap extends RecyclerView.Adapter<SettingHolder> {
    /**
     * Owning fragment; rows call back into it for cleanData, removeAds and refreshData.
     */
    private FragmentSetting mFragment;
    private Activity mActivity;
    /**
     * Layout inflated for every row; it must contain all the widgets SettingHolder looks up,
     * because every row hides or shows the same set.
     */
    private int layoutResourceId;
    /**
     * The caller's list itself, not a copy, so the value and info fields changed here are the same
     * objects the caller holds.
     */
    private List<SettingItem> menuItems;
    /**
     * Index of the storage spinner entry last applied. It is set at bind and after a finished or
     * cancelled move, and lets onItemSelected ignore a callback for the entry already in use.
     */
    private int iItemSelected = 0;

    /**
     * Stores references only; nothing is bound until the RecyclerView asks for views.
     */
    public SettingAdap(FragmentSetting mFragment, Activity activity, int layoutResourceId, List<SettingItem> menuItems) {
        this.mActivity = activity;
        this.mFragment = mFragment;
        this.layoutResourceId = layoutResourceId;
        this.menuItems = menuItems;
    }

    /**
     * Rows with iconRes 0 are section titles and report false; every other row reports true.
     */
    public boolean isEnabled(int position) {
        return !(menuItems.get(position).iconRes == 0);
    }

    /**
     * Inflates the row with attachToRoot false because RecyclerView adds the view to its parent
     * itself; the holder gets the activity as well.
     */
    @NonNull
    @Override
    public SettingHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(layoutResourceId, parent, false);
        return new SettingHolder(mActivity, view);
    }

    /**
     * Rebuilds a row in three stages. It resets the recycled view, runs every icon check so the
     * matching ones add widgets and listeners, and on a television adds a focus highlight. The
     * checks are separate ifs, not else-ifs, so a row can pick up more than one block: the switch
     * rows match once for their switch and again at the end for the row click.
     */
    @Override
        public void onBindViewHolder(@NonNull SettingHolder holder, final int position) {
            // Guards against a position past the end if the list shrank before this bind ran.
            if (position >= menuItems.size()) {
                return;
            }

            final SettingItem que = menuItems.get(position);
            if (que == null) {
                return;
            }

            // Any Throwable during binding is printed and swallowed, leaving the row part bound
            // instead of crashing the list; the television focus code below lies outside this try
            // and still runs.
            try{

                // Clears a click listener left from whatever row this view showed before; rows
                // that set no listener below, such as the no-ads row once ads are removed, stay
                // unclickable.
                holder.itemView.setOnClickListener(null);
                // Section title rows hide every child so only the title background is shown.
                if (que.iconRes == 0) {
                    holder.itemView.setBackgroundResource(R.drawable.section_title_bg);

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

                    holder.itemIcon.setImageResource(que.iconRes);
                    holder.itemTitle.setText(que.title);
                    holder.itemValue.setText(que.value);

                    holder.btnInfo.setVisibility(View.INVISIBLE);
                    holder.storageInfo.setVisibility(View.GONE);
                    holder.segmentControl.setVisibility(View.INVISIBLE);
                    holder.switchButton.setVisibility(View.INVISIBLE);
                    // Detached before any setChecked call below, so restoring a recycled switch
                    // does not fire the previous row's listener and write its setting.
                    holder.switchButton.setOnCheckedChangeListener(null);
                    holder.imageButton.setVisibility(View.INVISIBLE);
                    holder.spinner.setVisibility(View.INVISIBLE);
                }
                // Highlighted row that opens a fixed other package. If it is installed, its launch
                // intent is used; if not, an app link built from AppHelper.APPLINK_URL and the
                // package name is opened instead.
                if(que.iconRes==R.drawable.ic_novel_app)
                {
                    holder.itemView.setBackgroundColor(Color.parseColor("#FFFFCC"));
                    holder.itemView.setOnClickListener(v -> {
                        YoYo.with(Techniques.Shake)
                                .duration(500)
                                .playOn(v);
                        try{
                            // getLaunchIntentForPackage returns null when the package is not
                            // installed, and that null is what picks the link branch.
                            Intent intent = mActivity.getPackageManager().getLaunchIntentForPackage("com.animeworldapp.three");
                            if(intent == null)
                            {
                                intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(AppHelper.APPLINK_URL + "com.animeworldapp.three"));
                                startActivitySafely(mActivity, intent);
                            }
                            else
                            {
                                startActivitySafely(mActivity, intent);
                            }
                        }
                        catch (Throwable e){
                            e.printStackTrace();
                        }
                    });
                }
                // Hands cleaning to the fragment; the false argument is passed through unchanged.
                if (que.iconRes == R.drawable.setting_clean) {
                    holder.itemView.setOnClickListener(v -> {
                        YoYo.with(Techniques.Shake)
                                .duration(500)
                                .playOn(v);
                        mFragment.cleanData(false);
                    });
                }
                // Asks for confirmation before logging out. On OK it removes the stored
                // MANGA-SOURCE key from the RootInfo preferences and restarts Root as a fresh
                // task.
                if (que.iconRes == R.drawable.setting_logout) {
                    holder.itemView.setOnClickListener(v -> {
                        YoYo.with(Techniques.Shake)
                                .duration(500)
                                .playOn(v);
                        final AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
                        alertDialog.setMessage(mActivity.getString(R.string.isLogout));
                        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, mActivity.getString(R.string.doOk), (dialog, which) -> {
                            dialog.dismiss();
                            // apply writes the preference asynchronously; the in-memory value is
                            // already removed before Root starts and reads it.
                            SharedPreferences preferences = mActivity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
                            preferences.edit().remove("MANGA-SOURCE").apply();
                            // CLEAR_TASK together with NEW_TASK empties the back stack, so Back
                            // from Root cannot return to these settings; finish also closes the
                            // current activity.
                            Intent mIntent = new Intent(mActivity, Root.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivitySafely(mActivity, mIntent);
                            mActivity.finish();
                        });
                        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, mActivity.getString(R.string.doCancel), (dialog, which) -> dialog.dismiss());
                        alertDialog.show();
                    });
                }
                // Edits the BLOCK string list. Entries are shown sorted and all pre-checked, and
                // unchecking one removes it from the list. For example, a stored list of b and a
                // is shown as a then b; unchecking a saves a list of b alone and sets the value of
                // item 14 to 1.
                if (que.iconRes == R.drawable.setting_hidden) {
                    holder.itemView.setOnClickListener(v -> {
                        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                        builder.setTitle(mActivity.getString(R.string.DOM_NGUON));
                        ArrayList<String> arrayList = AppHelper.getInstance().getPrefs(mActivity).getStringList("BLOCK");
                        // Sorting changes only the copy shown in the dialog, which is why the
                        // removal below goes by name rather than by index.
                        final String[] mangaList = arrayList.toArray(new String[0]);
                        java.util.Arrays.sort(mangaList);
                        final boolean[] checkedItems = new boolean[mangaList.length];
                        java.util.Arrays.fill(checkedItems, true);
                        // The boolean array is shared with the dialog and holds the live check
                        // state that the OK handler reads.
                        builder.setMultiChoiceItems(mangaList, checkedItems, (dialog, which, isChecked) -> checkedItems[which] = isChecked);
                        builder.setPositiveButton("OK", (dialog, which) -> {
                            // Reads the list again at OK time, so names added to BLOCK elsewhere
                            // while the dialog was open are kept; only unchecked names are
                            // removed.
                            ArrayList<String> blockList = AppHelper.getInstance().getPrefs(mActivity).getStringList("BLOCK");
                            for(int i=0; i<checkedItems.length; i++) {
                                if(!checkedItems[i])blockList.remove(mangaList[i]);
                            }
                            AppHelper.getInstance().getPrefs(mActivity).putStringList("BLOCK", blockList);
                            // The value written is the remaining count as text, stored on the item
                            // at index 14; this row's own position is then redrawn.
                            menuItems.get(14).value = ""+blockList.size();
                            notifyItemRangeChanged(position, 1);
                        });
                        builder.setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss());
                        builder.create().show();
                    });
                }
                // Opens the app's own store page. A market: URI is tried first and, if no activity
                // handles it, a web details URL for the same package name. Packages that AppHelper
                // reports as blacklisted get a fixed store URL instead.
                if (que.iconRes == R.drawable.setting_update) {
                    holder.itemView.setOnClickListener(v -> {
                        YoYo.with(Techniques.Shake)
                                .duration(500)
                                .playOn(v);
                        String packageName = mActivity.getPackageName();
                        if(AppHelper.isNotBlacklistedPackage(packageName)) {
                            try {
                                startActivitySafely(mActivity, new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                            } catch (android.content.ActivityNotFoundException anfe) {
                                startActivitySafely(mActivity, new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                            }
                        } else {
                            try {
                                startActivitySafely(mActivity, new Intent(Intent.ACTION_VIEW, Uri.parse("https://reader-store.example/?store_name=sample-store")));
                            } catch (ActivityNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
                // Shares the installed APK through a chooser, with a subject and a text line.
                if (que.iconRes == R.drawable.setting_share) {
                    holder.itemView.setOnClickListener(v -> {
                        YoYo.with(Techniques.Shake).duration(500).playOn(v);
                        try {
                            // sourceDir is the path of the APK this app was installed from.
                            String apkPath = mActivity.getApplicationInfo().sourceDir;
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("application/vnd.android.package-archive");
                            intent.putExtra(Intent.EXTRA_SUBJECT, "Manga World - Best Manga Reader");
                            intent.putExtra(Intent.EXTRA_TEXT, "Download latest version at link: https://reader-app.example");
                            Uri apkURI =
                                    (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                                            ? FileProvider.getUriForFile(mActivity, "man.appworld.eight.provider",
                                            new File(apkPath))
                                            : Uri.fromFile(new File(apkPath));
                            intent.putExtra(Intent.EXTRA_STREAM, apkURI);
                            // Lets the receiving app read the content Uri without holding storage
                            // permission.
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            Intent shareIntent = Intent.createChooser(intent, "Share app via");
                            startActivitySafely(mActivity, shareIntent);
                        } catch (Throwable e) {
                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Manga World - Best Manga Reader");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, "Download latest version at link: https://reader-app.example");
                            startActivitySafely(mActivity, Intent.createChooser(shareIntent, "Share app via"));
                        }
                    });
                }
                if (que.iconRes == R.drawable.setting_more_app) {
                    holder.itemView.setOnClickListener(v -> {
                        YoYo.with(Techniques.Shake).duration(500).playOn(v);
                        startActivitySafely(mActivity, new Intent(Intent.ACTION_VIEW, Uri.parse(AppHelper.MORE_APPS_URL)));
                    });
                }
                // The click action is set only while ads are not removed; otherwise the row keeps
                // the null listener from the reset above.
                if (que.iconRes == R.drawable.setting_no_ads) {
                    if (!AdManager.adsRemoved) {
                        holder.itemView.setOnClickListener(v -> {
                            YoYo.with(Techniques.Shake)
                                    .duration(500)
                                    .playOn(v);
                            mFragment.removeAds();
                        });
                    }
                }
                // Calls AdManager.initialize again with the activity.
                if (que.iconRes == R.drawable.setting_reset) {
                    holder.itemView.setOnClickListener(v -> {
                        YoYo.with(Techniques.Shake).duration(500).playOn(v);
                        AdManager.initialize(mActivity);
                    });
                }
                // Storage row: shows the current info text, a button that toasts the storage root
                // path, and a spinner of storage volumes. The spinner selects the entry matching
                // the path AppHelper reports.
                if (que.iconRes == R.drawable.setting_data) {
                    holder.storageInfo.setText(que.info);
                    holder.storageInfo.setVisibility(View.VISIBLE);
                    holder.spinner.setVisibility(View.VISIBLE);
                    holder.btnInfo.setVisibility(View.VISIBLE);
                    holder.btnInfo.setOnClickListener((v) -> {
                        YoYo.with(Techniques.Shake)
                                .duration(500)
                                .playOn(v);
                        Toast.makeText(mActivity, AppHelper.storageRootPath, Toast.LENGTH_SHORT).show();
                    });
                    // The volume list is cached in AppHelper and only filled when it is empty, so
                    // later binds reuse it.
                    if(AppHelper.storageVolumes.size()==0) {
                        AppHelper.storageVolumes = AppUtils.getStorageVolumes(mActivity);
                    }
                    // Finds the volume whose label equals the path from getStorageInfoPart. For
                    // example, with labels A and B and that path equal to B, defaultPos is 1.
                    int defaultPos = -1;
                    int iIndex = 0;
                    String[] labels = new String[AppHelper.storageVolumes.size()];
                    String closestPath = AppHelper.getStorageInfoPart(mActivity, true);
                    for (AppUtils.StorageEntry storageEntry : AppHelper.storageVolumes) {
                        labels[iIndex] = storageEntry.getLabel();
                        if (closestPath != null && closestPath.contentEquals(labels[iIndex])) {
                            defaultPos = iIndex;
                        }
                        iIndex++;
                    }
                    // If no label matched but a path exists, that path is added as an extra last
                    // entry and selected. With labels A and B and path C, the labels become A, B,
                    // C and defaultSpinner is 2. This entry has no matching volume, so selecting
                    // it takes the Not Available branch below.
                    int defaultSpinner = defaultPos;
                    if(defaultSpinner==-1 && closestPath!=null) {
                        String[] newList = new String[labels.length+1];
                        for(iIndex=0; iIndex<labels.length; iIndex++) {
                            newList[iIndex] = labels[iIndex];
                        }
                        newList[iIndex++] = closestPath;
                        labels = newList;
                        defaultSpinner = labels.length-1;
                    }
                    // With no match and a null path defaultSpinner stays -1, so the first entry is
                    // used.
                    if(defaultSpinner<0) defaultSpinner = 0;
                    ArrayAdapter<String> adapter = new ArrayAdapter<>(mActivity, R.layout.storage_spinner_item, labels);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    holder.spinner.setAdapter(adapter);
                    // Keeps the title to the left of the spinner so long titles do not run under
                    // it; the same rule is added for the other widget rows below.
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams();
                    params.addRule(RelativeLayout.LEFT_OF, R.id.spinner);
                    // Selection and iItemSelected are both set before the listener is attached, so
                    // the callback the Spinner sends for its starting selection matches
                    // iItemSelected and returns early.
                    holder.spinner.setSelection(defaultSpinner, false);
                    iItemSelected = defaultSpinner;
                    holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, final View view, final int position, long id) {
                            if(position == iItemSelected) {
                                // Selecting the current entry again changes nothing
                                return;
                            }
                            // Captures the current root before saveStorageInfo and
                            // setupStoragePaths run, so the move below can compare the old root
                            // with whatever AppHelper.storageRootPath holds afterwards.
                            final String storageRootPath = AppHelper.storageRootPath;
                            // Only real volumes can be chosen; the appended path entry has an
                            // index equal to the volume count and goes to the else branch.
                            if (position < AppHelper.storageVolumes.size() && position >= 0) {
                                AppUtils.StorageEntry storageEntry;
                                storageEntry = AppHelper.storageVolumes.get(position);
                                // Read-only volumes cannot take the data: it shows a message and
                                // rebinds the item at index 12. If that is this storage row, the
                                // rebind puts the spinner back on the entry the saved state gives.
                                if(storageEntry.readOnly) {
                                    final AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
                                    alertDialog.setMessage(mActivity.getString(R.string.migrateNotAvailable));
                                    alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Ok", (dialog, which) -> dismissDialog(dialog, which));
                                    alertDialog.show();
                                    notifyItemChanged(12);
                                    return;
                                }
                                // The new volume is saved and paths rebuilt before any files move,
                                // and even if the user then cancels the transfer dialog.
                                AppHelper.saveStorageInfo(mActivity, storageEntry);
                                AppHelper.setupStoragePaths(mActivity, "MangaBrasil_DL", "MangaBrasil_CV2");
                                // Offers to move existing downloads only when the value of item 11
                                // does not start with 0. A value such as 0 skips the dialog and
                                // just refreshes the fragment.
                                if(!menuItems.get(11).value.startsWith("0")) {
                                    final AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
                                    alertDialog.setMessage(mActivity.getString(R.string.dirCheckTransfer));
                                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, mActivity.getString(R.string.doOk), (dialog, which) -> {
                                        dialog.dismiss();

                                        // Sizing a directory can be slow, so it runs off the UI
                                        // thread. A missing old root counts as 0 bytes, so the
                                        // free-space check runs with 0.
                                        new Thread(() -> {
                                        File currentDL = new File(storageRootPath);
                                        long directorySize = 0;
                                        if (currentDL.exists()) {
                                            directorySize = FileUtils.sizeOfDirectory(currentDL);
                                        }
                                        // When space is short it shows an error on the UI thread
                                        // and refreshes once dismissed. Nothing is copied and
                                        // iItemSelected stays unchanged.
                                        if (!AppHelper.getInstance().hasFreeSpace(directorySize)) {
                                            mActivity.runOnUiThread(() -> {
                                                final AlertDialog alertDialog1 = new AlertDialog.Builder(mActivity).create();
                                                alertDialog1.setTitle(mActivity.getString(R.string.error));
                                                alertDialog1.setMessage(mActivity.getString(R.string.notEnoughSpace));
                                                alertDialog1.setButton(DialogInterface.BUTTON_NEGATIVE, "Ok", (dialog1, i) -> {
                                                    dialog1.dismiss();
                                                    mActivity.runOnUiThread(() -> mFragment.refreshData());
                                                });
                                                alertDialog1.show();
                                            });
                                            return;
                                        }
                                        mActivity.runOnUiThread(() -> {
                                        // The progress dialog is created on the UI thread, and its
                                        // two false arguments make it determinate-style and not
                                        // cancelable, so the user waits for the copy.
                                        final ProgressDialog progressDialog = ProgressDialog.show(mActivity, mActivity.getString(R.string.migrateUpdating), mActivity.getString(R.string.loadingWait), false, false);
                                        Thread initThread = new Thread(() -> {
                                            try {
                                                File file = new File(storageRootPath);
                                                // Copies the old tree into the new root and then
                                                // deletes the old one. This is skipped when the two
                                                // paths are equal ignoring case, or when the old one
                                                // does not exist.
                                                if (!storageRootPath.equalsIgnoreCase(AppHelper.storageRootPath) && file.exists()) {
                                                    FileUtils.copyDirectory(file, new File(AppHelper.storageRootPath));
                                                    FileUtils.deleteDirectory(file);
                                                }
                                            } catch (Exception e) {
                                                mActivity.runOnUiThread(() -> {
                                                    if (e.getLocalizedMessage() != null) {
                                                        Toast.makeText(mActivity, "ERROR: " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                                                    }
                                                });
                                                e.printStackTrace();
                                            } finally {
                                                mActivity.runOnUiThread(() -> {
                                                    progressDialog.dismiss();
                                                    mFragment.refreshData();
                                                    iItemSelected = position;
                                                });
                                            }
                                        });
                                        initThread.start();
                                        });
                                        }).start();
                                    });
                                    // Cancel keeps the new storage setting without moving files,
                                    // then refreshes and records the position.
                                    alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, mActivity.getString(R.string.doCancel), (dialog, which) -> {
                                        dialog.dismiss();
                                        AppHelper.getInstance().getActivity(mActivity).runOnUiThread(() -> {
                                            mFragment.refreshData();
                                            iItemSelected = position;
                                        });
                                    });
                                    alertDialog.show();
                                }
                                else {
                                    AppHelper.getInstance().getActivity(mActivity).runOnUiThread(() -> {
                                        mFragment.refreshData();
                                    });
                                }
                            }
                            else {
                                menuItems.get(12).info="Not Available!";
                                notifyItemChanged(12);
                            }
                        }

                        private void dismissDialog(DialogInterface dialog, int arg1) {
                            dialog.dismiss();
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> arg0) {
                            // Do nothing
                        }
                    });
                }
                // Default start screen chooser with five labels. The spinner index is what
                // getDefaultScreen returns and what setDefaultScreen stores, so the label order
                // here fixes the meaning of each stored number.
                if (que.iconRes == R.drawable.defaultscreen) {
                    holder.spinner.setVisibility(View.VISIBLE);
                    // Removes a recycled listener before setAdapter and setSelection so restoring
                    // the selection cannot write the previous row's setting.
                    holder.spinner.setOnItemSelectedListener(null);
                    String[] screenLabels = {
                            mActivity.getString(R.string.manga),
                            mActivity.getString(R.string.anime),
                            mActivity.getString(R.string.movie),
                            mActivity.getString(R.string.tvshow),
                            mActivity.getString(R.string.doram)
                    };
                    ArrayAdapter<String> adp = new ArrayAdapter<>(mActivity, R.layout.storage_spinner_item, screenLabels);
                    adp.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    holder.spinner.setAdapter(adp);
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams();
                    params.addRule(RelativeLayout.LEFT_OF, R.id.spinner);
                    // animate false selects without an animation; the Spinner may still report
                    // this first selection, which then just stores the same index again.
                    holder.spinner.setSelection(AppHelper.getInstance().getDefaultScreen(mActivity), false);
                    holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            YoYo.with(Techniques.Shake)
                                    .duration(500)
                                    .playOn(view);
                            AppHelper.getInstance().setDefaultScreen(mActivity, position);
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> arg0) {
                            // Do nothing
                        }
                    });
                }
                // Theme chooser; labels come from AppHelper.getThemeLabels and the index is stored
                // through setChangeTheme.
                if (que.iconRes == R.drawable.color_view) {
                    holder.spinner.setVisibility(View.VISIBLE);
                    holder.spinner.setOnItemSelectedListener(null);

                    String[] themeLabels = AppHelper.getThemeLabels(mActivity);
                    ArrayAdapter<String> adp = new ArrayAdapter<>(mActivity, R.layout.storage_spinner_item, themeLabels);
                    adp.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                    holder.spinner.setAdapter(adp);
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams();
                    params.addRule(RelativeLayout.LEFT_OF, R.id.spinner);
                    holder.spinner.setSelection(AppHelper.getInstance().getThemeIndex(mActivity), false);
                    holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            YoYo.with(Techniques.Shake)
                                    .duration(500)
                                    .playOn(view);
                            // Restarts only on a real change, so the callback for the starting
                            // selection, which equals the stored index, does nothing.
                            if (AppHelper.getInstance().getThemeIndex(mActivity) != position) {
                                AppHelper.getInstance().setChangeTheme(mActivity, position);
                                // Applies the index read back from storage rather than the raw
                                // position, then sets storageRetryCount to 5 and recreates the
                                // current activity class so the new theme takes effect.
                                AppHelper.applyThemeById(mActivity,
                                        AppHelper.getInstance().getThemeIndex(mActivity));

                                AppHelper.storageRetryCount = 5;
                                AppHelper.startActivityAndFinish(mActivity, mActivity.getClass());
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> arg0) {
                            // Do nothing
                        }
                    });
                }
                // Auto-delete-read toggle; the switch shows the stored flag and each change is
                // written straight back through setAutoDelete.
                if (que.iconRes == R.drawable.setting_auto_delete_read) {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams();
                    params.addRule(RelativeLayout.LEFT_OF, R.id.switchButton);
                    holder.switchButton.setVisibility(View.VISIBLE);
                    holder.switchButton.setChecked(AppHelper.getInstance().isAutoDelete(mActivity));
                    holder.switchButton.setOnCheckedChangeListener((view, isChecked) -> {
                        YoYo.with(Techniques.Shake)
                                .duration(500)
                                .playOn(view);
                        AppHelper.getInstance().setAutoDelete(mActivity, isChecked);
                    });
                }
                // Page-number toggle, bound the same way: stored flag in, each change written back
                // through setPageNumber.
                if (que.iconRes == R.drawable.ic_action_pagenumber) {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams();
                    params.addRule(RelativeLayout.LEFT_OF, R.id.switchButton);
                    holder.switchButton.setVisibility(View.VISIBLE);
                    holder.switchButton.setChecked(AppHelper.getInstance().isPageNumberEnabled(mActivity));
                    holder.switchButton.setOnCheckedChangeListener((view, isChecked) -> {
                        YoYo.with(Techniques.Shake)
                                .duration(500)
                                .playOn(view);
                        AppHelper.getInstance().setPageNumber(mActivity, isChecked);
                    });
                }
                // Toggle backed by isAdultContentEnabled and setAdultContent, bound like the other
                // switches.
                if (que.iconRes == R.drawable.setting_fucked) {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams();
                    params.addRule(RelativeLayout.LEFT_OF, R.id.switchButton);
                    holder.switchButton.setVisibility(View.VISIBLE);
                    holder.switchButton.setChecked(AppHelper.getInstance().isAdultContentEnabled(mActivity));
                    holder.switchButton.setOnCheckedChangeListener((view, isChecked) -> {
                        YoYo.with(Techniques.Shake)
                                .duration(500)
                                .playOn(view);
                        AppHelper.getInstance().setAdultContent(mActivity, isChecked);
                    });
                }
                // Three-way orientation control. Stored sensor-landscape and sensor-portrait
                // values check their buttons; any other stored value checks Auto.
                if (que.iconRes == R.drawable.ic_action_viewmode) {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams();
                    params.addRule(RelativeLayout.LEFT_OF, R.id.segment_gravity);
                    int orientation = AppHelper.getInstance().getScreenOrientation(mActivity);
                    switch (orientation) {
                        case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE: {
                            holder.segmentControl.check(R.id.btnLandscape);
                            break;
                        }
                        case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT: {
                            holder.segmentControl.check(R.id.btnPortrait);
                            break;
                        }
                        default: {
                            holder.segmentControl.check(R.id.btnAutoMode);
                            break;
                        }
                    }
                    holder.segmentControl.setVisibility(View.VISIBLE);
                    // Stores the chosen orientation, then reads it back and applies it to this
                    // activity at once.
                    holder.segmentControl.setOnCheckedChangeListener((group, checkedId) -> {
                        YoYo.with(Techniques.Shake)
                                .duration(500)
                                .playOn(group);
                        if (checkedId == R.id.btnLandscape) {
                            AppHelper.getInstance().setScreenOrientation(mActivity, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                        } else if (checkedId == R.id.btnPortrait) {
                            AppHelper.getInstance().setScreenOrientation(mActivity, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                        } else if (checkedId == R.id.btnAutoMode) {
                            AppHelper.getInstance().setScreenOrientation(mActivity, ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                        }
                        mActivity.setRequestedOrientation(AppHelper.getInstance().getScreenOrientation(mActivity));
                    });
                }
                // Zoom-controls toggle, stored through setZoomControls.
                if (que.iconRes == android.R.drawable.ic_menu_zoom) {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams();
                    params.addRule(RelativeLayout.LEFT_OF, R.id.switchButton);
                    holder.switchButton.setVisibility(View.VISIBLE);
                    holder.switchButton.setChecked(AppHelper.getInstance().isZoomControlsEnabled(mActivity));
                    holder.switchButton.setOnCheckedChangeListener((view, isChecked) -> {
                        YoYo.with(Techniques.Shake)
                                .duration(500)
                                .playOn(view);
                        AppHelper.getInstance().setZoomControls(mActivity, isChecked);
                    });
                }
                // Notification toggle. Above API 25 it schedules or cancels jobs through
                // MangaBrasilSource; on older versions it sets or removes an alarm through
                // NotificationEventReceiver. The flag is saved only after that call returns.
                if (que.iconRes == R.drawable.setting_notification) {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams();
                    params.addRule(RelativeLayout.LEFT_OF, R.id.switchButton);
                    holder.switchButton.setVisibility(View.VISIBLE);
                    holder.switchButton.setChecked(AppHelper.getInstance().isNotificationEnabled(mActivity));
                    holder.switchButton.setOnCheckedChangeListener((view, isChecked) -> {
                        YoYo.with(Techniques.Shake)
                                .duration(500)
                                .playOn(view);
                        if (isChecked) {
                            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                                MangaBrasilSource.getInstance().scheduleJob(mActivity);
                            } else {
                                NotificationEventReceiver.setupAlarm(mActivity);
                            }
                        } else {
                            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                                MangaBrasilSource.getInstance().cancelJobs(mActivity);
                            } else {
                                NotificationEventReceiver.removeAlarm(mActivity);
                            }
                        }
                        AppHelper.getInstance().setNotification(mActivity, isChecked);
                    });
                }
                // Opens AppHelper.DONATE_URL in a viewer; a missing handler or any other error is
                // only printed.
                if (que.iconRes == R.drawable.setting_devs) {
                    holder.itemView.setOnClickListener(v -> {
                        YoYo.with(Techniques.Shake).duration(500).playOn(v);
                        try {
                            startActivitySafely(mActivity, new Intent(Intent.ACTION_VIEW, Uri.parse(AppHelper.DONATE_URL)));
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    });
                }
                // Opens an email chooser with a mailto address and a subject that includes the
                // stored MANGA-SOURCE-NAME, which is empty when not set.
                if (que.iconRes == R.drawable.setting_contact) {
                    holder.itemView.setOnClickListener(v -> {
                        YoYo.with(Techniques.Shake)
                                .duration(500)
                                .playOn(v);
                        Intent sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "support@reader-app.example", null));
                        String source = mActivity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).getString("MANGA-SOURCE-NAME", "");
                        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "[MangaWorld-Android]["+source+"] v4.14.2");
                        startActivitySafely(mActivity, Intent.createChooser(sendIntent, "Choose an Email client :"));
                    });
                }
                // Opens AppHelper.FACEBOOK_PAGE_URL; failures are printed.
                if (que.iconRes == R.drawable.setting_fanpage) {
                    holder.itemView.setOnClickListener(v -> {
                        YoYo.with(Techniques.Shake).duration(500).playOn(v);
                        try {
                            startActivitySafely(mActivity, new Intent(Intent.ACTION_VIEW, Uri.parse(AppHelper.FACEBOOK_PAGE_URL)));
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    });
                }
                // Opens AppHelper.PRIVACY_POLICY_URL; failures are printed.
                if (que.iconRes == R.drawable.setting_privacy_policy) {
                    holder.itemView.setOnClickListener(v -> {
                        YoYo.with(Techniques.Shake).duration(500).playOn(v);
                        try {
                            startActivitySafely(mActivity, new Intent(Intent.ACTION_VIEW, Uri.parse(AppHelper.PRIVACY_POLICY_URL)));
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    });
                }
                // For the five switch rows, a tap anywhere on the row toggles the switch, and its
                // checked listener above then saves the new state.
                if (que.iconRes == R.drawable.setting_fucked
                ||  que.iconRes == R.drawable.setting_notification
                ||  que.iconRes == android.R.drawable.ic_menu_zoom
                ||  que.iconRes == R.drawable.setting_auto_delete_read
                ||  que.iconRes == R.drawable.ic_action_pagenumber) {
                    holder.itemView.setOnClickListener(v -> {
                        holder.switchButton.performClick();
                    });
                }
            } catch(Throwable e){
                e.printStackTrace();
            }
            // On television, focus draws a light-grey highlight, and losing focus restores the
            // same background this bind chose. If a new background rule is added above, it must be
            // added here too.
            if (AppHelper.isTelevision()) {
                holder.itemView.setOnFocusChangeListener((v, hasFocus) -> {
                    if (hasFocus) {
                        v.setBackgroundColor(Color.LTGRAY);
                    } else if (que.iconRes == 0) {
                        v.setBackgroundResource(R.drawable.section_title_bg);
                    } else if (que.iconRes == R.drawable.ic_novel_app) {
                        v.setBackgroundColor(Color.parseColor("#FFFFCC"));
                    } else {
                        v.setBackgroundColor(Color.WHITE);
                    }
                });
            }
        }

    /**
     * Logs a fixed message through the imported Logger, then starts the activity. A null intent is
     * ignored, but ActivityNotFoundException from startActivity reaches the caller, which is why
     * several callers wrap it in try.
     */
    public static void startActivitySafely(Activity context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) return;
        context.startActivity(intent);
    }

    /**
     * Counts every item, section titles included.
     */
    @Override
    public int getItemCount() {
        return menuItems.size();
    }
}
