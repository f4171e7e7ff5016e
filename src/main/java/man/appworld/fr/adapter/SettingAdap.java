/*
 * Binds a list of SettingItem rows into a RecyclerView settings screen, choosing each row's
 * widgets and behaviour from its iconRes drawable id. A row with iconRes 0 is drawn as a bare
 * banner separator. Every other row shows icon, title and value, then gets the controls its id
 * calls for: a click action, a switch, a spinner or a segmented orientation control. Preferences
 * are read and written through AppHelper's singleton, while cleanup, ad removal and refreshing are
 * handed to the owning FragmentSetting. The storage spinner shares the iItemSelected field with
 * its listener and can move the download folder on background threads.
 */
package man.appworld.fr.adapter;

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

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import man.appworld.AppHelper;
import man.appworld.AppUtils;
import man.appworld.Root;
import man.appworld.fr.activity.FragmentSetting;
import man.appworld.fr.service.NotificationEventReceiver;
import man.appworld.module.SettingHolder;

import app.core.AdManager;
import app.core.MangaSiteScraper;
import app.core.SettingItem;

import org.apache.commons.io.FileUtils;

public class SettingAdap extends RecyclerView.Adapter<SettingHolder> {

    /**
     * Used for every dialog, intent launch, preference access and UI-thread post made by the row
     * handlers.
     */
    private Activity mActivity;
    /**
     * Receives the cleanData, removeAds and refreshData calls, so the fragment decides how the
     * list is rebuilt after an action.
     */
    private FragmentSetting mFragment;
    /**
     * Kept by reference: the adapter reads it on each bind and writes into the items at indexes 12
     * and 14 from dialog and spinner callbacks.
     */
    private List<SettingItem> menuItems;
    /**
     * The same layout is inflated for every row whatever its kind; each bind then shows or hides
     * the widgets inside it.
     */
    private int layoutResourceId;
    /**
     * Index of the storage spinner entry currently in effect, set when the storage row is bound
     * and again after a move or a declined move. The listener compares against it to ignore
     * selections that change nothing.
     */
    private int iItemSelected = 0;

    /**
     * Only stores references; the list is not copied, so later edits to it show after a notify
     * call.
     */
    public SettingAdap(FragmentSetting fragment, Activity act, int layoutResId, List<SettingItem> items) {
        mActivity = act;
        mFragment = fragment;

        this.layoutResourceId = layoutResId;
        this.menuItems = items;
    }

    /**
     * Banner rows, whose iconRes is 0, report false and all other rows true.
     */
    public boolean isEnabled(int i) {
        return menuItems.get(i).iconRes != 0;
    }

    @Override
    public void onBindViewHolder(@NonNull final SettingHolder holder, final int position) {
        // Guards against a position past the end of the list, so a stale bind leaves the holder
        // untouched.
        if (position >= menuItems.size())
            return;

        final SettingItem settingItem = menuItems.get(position);
        if (settingItem == null)
            return;

        // All row setup runs inside one catch-all, so an exception in any branch is only logged,
        // leaving the row partly bound, and the TV focus setup below still runs.
        try {
            // Holders are recycled between rows, so the previous row's click listener must be
            // dropped first; otherwise a banner or switch row could keep, for example, the restart
            // action.
            holder.itemView.setOnClickListener(null);
            // A banner row hides every child view and keeps only the bordered background.
            if (settingItem.iconRes == 0) {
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

                holder.itemIcon.setImageResource(settingItem.iconRes);
                holder.itemTitle.setText(settingItem.title);
                holder.itemValue.setText(settingItem.value);

                // INVISIBLE keeps each control's layout space while hidden, whereas storageInfo is
                // GONE and collapses; the matching branches below make the needed control visible
                // again.
                holder.btnInfo.setVisibility(View.INVISIBLE);
                holder.storageInfo.setVisibility(View.GONE);
                holder.segmentControl.setVisibility(View.INVISIBLE);
                holder.switchButton.setVisibility(View.INVISIBLE);
                // Clears the listener left by a recycled holder before any branch calls
                // setChecked, so setting the switch's state during binding never writes a
                // preference.
                holder.switchButton.setOnCheckedChangeListener(null);
                holder.imageButton.setVisibility(View.INVISIBLE);
                holder.spinner.setVisibility(View.INVISIBLE);
            }

            // The header row gets its own tint. A click opens a fixed package when it is
            // installed, or a store link for it when it is not.
            if (settingItem.iconRes == R.drawable.ic_smile_header) {
                holder.itemView.setBackgroundColor(Color.parseColor("#FFFFCC"));
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(v);
                    try {
                        // getLaunchIntentForPackage returns null when no such package is
                        // installed, which selects the store-link branch.
                        Intent launchIntent = mActivity.getPackageManager().getLaunchIntentForPackage("com.animeworldapp.three");
                        if (launchIntent == null) {
                            mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppHelper.APPLINK_URL + "com.animeworldapp.three")));
                        } else {
                            mActivity.startActivity(launchIntent);
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                });
            }

            //  Clear cache
            if (settingItem.iconRes == R.drawable.ic_clean_cache) {
                // The cleanup itself, and what the false argument selects, live in the fragment.
                holder.itemView.setOnClickListener(v -> {
                   YoYo.with(Techniques.Shake).duration(500).playOn(v);
                   mFragment.cleanData(false);
                });
            }

            //  Restart app
            if (settingItem.iconRes == R.drawable.ic_action_logout) {
                // Asks for confirmation first; only the positive button clears the saved source
                // and relaunches Root.
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(v);
                    AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
                    alertDialog.setMessage(mActivity.getString(R.string.change_source_confirm));
                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, mActivity.getString(R.string.ok), (dialog, which) -> {
                        dialog.dismiss();


                        // MANGA-SOURCE is cleared before Root is relaunched. CLEAR_TASK together
                        // with NEW_TASK and CLEAR_TOP drops the current activity stack, and
                        // finish() closes this screen.
                        SharedPreferences settings = mActivity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
                        settings.edit().remove("MANGA-SOURCE").apply();

                        Intent intent = new Intent(mActivity, Root.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                        mActivity.startActivity(intent);
                        mActivity.finish();

                    });
                    // Declining only closes the dialog and leaves the stored source in place.
                    alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, mActivity.getString(R.string.no), (dialog, which) -> dialog.dismiss());
                    alertDialog.show();
                });
            }

            //  Set blocks
            if (settingItem.iconRes == R.drawable.ic_blocked) {
                // Shows the stored BLOCK list as a multi-choice dialog in which every entry starts
                // checked; unchecking an entry and pressing OK removes it from the list.
                holder.itemView.setOnClickListener(v -> {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                    builder.setTitle(mActivity.getString(R.string.settings_block_list));

                    ArrayList<String> blocksList = AppHelper.getInstance().getPrefs(mActivity).getStringList("BLOCK");
                    String[] items = blocksList.toArray(new String[0]);
                    // Entries are sorted for display only; removal below works by value, so the
                    // sorted order need not match the stored one.
                    Arrays.sort(items);

                    boolean[] checkedItems = new boolean[items.length];
                    // All boxes start checked, so OK with no changes writes back the same list. An
                    // empty list gives an empty dialog.
                    Arrays.fill(checkedItems, true);

                    // The lambda writes into the array captured from this click, so each dialog
                    // keeps its own check state.
                    builder.setMultiChoiceItems(items, checkedItems, (dialog, which, isChecked) -> checkedItems[which] = isChecked);
                    builder.setPositiveButton("OK", (dialog, which) -> {
                        // The list is read again at OK time rather than reused, so the removals
                        // apply to whatever is stored at that moment.
                        ArrayList<String> blocksLst = AppHelper.getInstance().getPrefs(mActivity).getStringList("BLOCK");
                        for (int i = 0; i < checkedItems.length; i++) {
                            // ArrayList.remove(Object) drops only the first equal entry, so of two
                            // duplicate names one unchecked entry removes one copy.
                            if (!checkedItems[i])
                                blocksLst.remove(items[i]);
                        }

                        AppHelper.getInstance().getPrefs(mActivity).putStringList("BLOCK", blocksLst);
                        // Writes the new count into the item at index 14, then rebinds only the
                        // row at this bind's position; with 3 entries and one unchecked, the value
                        // becomes "2".
                        menuItems.get(14).value = "" + blocksLst.size();
                        notifyItemRangeChanged(position, 1);
                    });
                    builder.setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss());

                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                });
            }

            //  Rate us
            if (settingItem.iconRes == R.drawable.ic_rate_review) {
                // Opens the app's own store listing when AppHelper accepts the package name,
                // otherwise a separate store page.
                holder.itemView.setOnClickListener(v -> {
                   YoYo.with(Techniques.Shake).duration(500).playOn(v);
                   String appPackageName = mActivity.getPackageName();

                   if (AppHelper.isNotBlacklistedPackage(appPackageName)) {
                       try {
                           // The market scheme is handled by an installed store app; when none
                           // handles it, startActivity throws ActivityNotFoundException and the
                           // web listing is opened instead.
                           mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                       } catch (ActivityNotFoundException anfe) {
                           mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                       }
                   } else {
                       try {
                           // In this branch a failed launch is only logged and nothing else is
                           // shown.
                           mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://appstore.example/?store_name=app-store")));
                       } catch (ActivityNotFoundException anfe) {
                           anfe.printStackTrace();
                       }
                   }
                });
            }

            //  Share app
            if (settingItem.iconRes == R.drawable.ic_share) {
                // Shares the installed APK file together with a download message; if building or
                // starting that share fails, a text-only share with the same message is sent.
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(v);
                    String message = "Download latest version at link: https://app.example";
                    try {
                        // sourceDir is the path of the installed APK, which is attached as the
                        // stream.
                        String filePublicSource = mActivity.getApplicationInfo().sourceDir;

                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("application/vnd.android.package-archive");
                        intent.putExtra(Intent.EXTRA_SUBJECT, "Manga World - Best Manga Reader");
                        intent.putExtra(Intent.EXTRA_TEXT, message);
                        Uri apkURI;
                        // From API 24 on, passing a file URI to another app throws
                        // FileUriExposedException, so a content URI from the FileProvider
                        // authority is used; older versions accept the plain file URI.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            apkURI = FileProvider.getUriForFile(mActivity, "man.appworld.eight.provider", new File(filePublicSource));
                        } else {
                            apkURI = Uri.fromFile(new File(filePublicSource));
                        }
                        intent.putExtra(Intent.EXTRA_STREAM, apkURI);
                        // Lets the receiving app read the content URI without holding its own
                        // storage permission.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                        mActivity.startActivity(Intent.createChooser(intent, "Share app via"));
                    } catch (Throwable e) {
                        Intent share = new Intent(Intent.ACTION_SEND);
                        share.setType("text/plain");
                        share.putExtra(Intent.EXTRA_SUBJECT, "Manga World - Best Manga Reader");
                        share.putExtra(Intent.EXTRA_TEXT, message);
                        mActivity.startActivity(Intent.createChooser(share, "Share app via"));
                    }
                });
            }

            //  More apps
            if (settingItem.iconRes == R.drawable.ic_menu_love) {
                holder.itemView.setOnClickListener(v -> {
                   YoYo.with(Techniques.Shake).duration(500).playOn(v);
                    // Opens the more-apps URL held by AppHelper in whatever app handles
                    // ACTION_VIEW.
                    mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppHelper.MORE_APPS_URL)));
                });
            }

            //  Remove ads
            if (settingItem.iconRes == R.drawable.ic_remove_ads && !AdManager.adsRemoved) {
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(v);
                    mFragment.removeAds();
                });
            }

            //  Remove ads dialog
            if (settingItem.iconRes == R.drawable.ic_setting) {
                // Shows AdManager's remove-ads dialog rather than starting the purchase directly.
                holder.itemView.setOnClickListener(v -> {
                   YoYo.with(Techniques.Shake).duration(500).playOn(v);
                    AdManager.showRemoveAdsDialog(mActivity);
                });
            }

            //  Show storage info
            if (settingItem.iconRes == R.drawable.ic_storage_write) {
                // The storage row shows extra info text, an info button that toasts the current
                // root path, and a spinner of storage volumes.
                holder.storageInfo.setText(settingItem.info);
                holder.storageInfo.setVisibility(View.VISIBLE);
                holder.spinner.setVisibility(View.VISIBLE);
                holder.btnInfo.setVisibility(View.VISIBLE);

                holder.btnInfo.setOnClickListener(v -> {
                   YoYo.with(Techniques.Shake).duration(500).playOn(v);
                   Toast.makeText(mActivity, AppHelper.storageRootPath, Toast.LENGTH_SHORT).show();
                });

                // The volume list is filled lazily on the first bind that finds it empty and is
                // then reused from AppHelper.
                if (AppHelper.storageVolumes.size() == 0)
                    AppHelper.storageVolumes = AppUtils.getStorageVolumes(mActivity);

                // -1 marks that no entry has yet matched the current root path.
                int defaultValue = -1;
                int count = AppHelper.storageVolumes.size();
                String[] entries = new String[count];

                // Current storage root path; it may be null, which is handled below.
                String rootPath = AppHelper.getStorageInfoPart(mActivity, true);
                int ii = 0;

                for (AppUtils.StorageEntry entry : AppHelper.storageVolumes) {
                    entries[ii] = entry.getPath();
                    // The entry equal to the current root becomes the spinner's starting
                    // selection.
                    if (rootPath != null && rootPath.contentEquals(entries[ii]))
                        defaultValue = ii;
                    ii++;
                }
                // A root path that matches no volume is appended as an extra entry and selected:
                // with volumes [A, B] and root C, entries become [A, B, C] and defaultValue is 2.
                if (defaultValue == -1 && rootPath != null) {
                    defaultValue = count;
                    ii = 0;
                    String[] newEntries = new String[count + 1];
                    for (String str : entries) {
                        newEntries[ii] = str;
                        ii++;
                    }
                    newEntries[count] = rootPath;
                    entries = newEntries;
                }
                // With a null root and no match, the first entry is selected.
                if (defaultValue < 0) {
                    defaultValue = 0;
                }
                // The array adapter fills the spinner with the entries built above.
                ArrayAdapter<String> listSource = new ArrayAdapter<>(mActivity, R.layout.support_simple_spinner_dropdown_item, entries);
                listSource.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                holder.spinner.setAdapter(listSource);
                ((RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.spinner);

                // iItemSelected is synced with the selection made here, so the callback the
                // spinner sends for its starting selection is ignored by the guard below.
                holder.spinner.setSelection(defaultValue, false);
                iItemSelected = defaultValue;

                holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        // Re-picking the entry already in effect does nothing, so no dialog or
                        // move starts.
                        if (i == iItemSelected)
                            return;

                        // Captured before saveStorageInfo and setupStoragePaths run, so it still
                        // names the folder the data would be moved from.
                        String oldPath = AppHelper.storageRootPath;

                        // Only real volumes can be chosen; the appended root-path entry falls to
                        // the else branch.
                        if (i < AppHelper.storageVolumes.size() && i >= 0) {

                            AppUtils.StorageEntry storageEntry = AppHelper.storageVolumes.get(i);
                            // A read-only volume is refused with a dialog, and rebinding row 12
                            // rebuilds that row's spinner from the stored root path.
                            if (storageEntry.readOnly) {
                                AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
                                alertDialog.setMessage(mActivity.getString(R.string.storage_unavailable));
                                alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Ok", (dialog, which) -> dialog.dismiss());
                                alertDialog.show();
                                notifyItemChanged(12);
                                return;
                            }

                            // The new volume is saved and the paths set up before any move; the
                            // copy below treats AppHelper.storageRootPath as its target.
                            AppHelper.saveStorageInfo(mActivity, storageEntry);
                            AppHelper.setupStoragePaths(mActivity, "MangaFrench_DL", "MangaFrench_CV2");
                            // Reads the size shown on item 11: "0 MB" gives 0 and no move is
                            // offered, while "12 MB" gives 1 and the move dialog is shown.
                            int dataSize = menuItems.get(11).value.startsWith("0") ? 0 : 1;
                            if (dataSize != 0) {
                                AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
                                alertDialog.setMessage(mActivity.getString(R.string.storage_move_confirm));
                                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, mActivity.getString(R.string.ok), (dialog, which) -> {
                                    dialog.dismiss();

                                    // oldDirSize is the size of the old directory; hasFreeSpace is
                                    // then asked whether that many bytes fit. The
                                    // directory is walked off the UI thread.
                                    new Thread(() -> {
                                    // A missing old folder counts as 0 bytes, which is passed to
                                    // hasFreeSpace as the needed size.
                                    long oldDirSize = 0;
                                    File inSourceDir = new File(oldPath);

                                    if (inSourceDir.exists())
                                        oldDirSize = FileUtils.sizeOfDirectory(inSourceDir);

                                    // With enough free space, a progress dialog is shown on the UI
                                    // thread and the copy runs on a second worker thread;
                                    // otherwise the no-space dialog is shown.
                                    if (AppHelper.getInstance().hasFreeSpace(oldDirSize)) mActivity.runOnUiThread(() -> {
                                        // Indeterminate and not cancelable, so the user waits
                                        // until the finally block dismisses it.
                                        ProgressDialog progressDialog = ProgressDialog.show(mActivity, mActivity.getString(R.string.storage_moving), mActivity.getString(R.string.please_wait), false, false);

                                        new Thread(() -> {
                                            try {
                                                File inSourceDir1 = new File(oldPath);
                                                // Nothing is copied when the new root equals the old
                                                // path, ignoring case, or when the old folder no
                                                // longer exists.
                                                if (!oldPath.equalsIgnoreCase(AppHelper.storageRootPath) && inSourceDir1.exists()) {

                                                    // Copies first and deletes after, so if the copy
                                                    // throws, the old folder is not deleted.
                                                    FileUtils.copyDirectory(inSourceDir1, new File(AppHelper.storageRootPath));
                                                    FileUtils.deleteDirectory(inSourceDir1);
                                                }
                                            } catch (Exception e) {
                                                // A toast is shown only when the exception carries a
                                                // message; the stack trace is logged either way.
                                                mActivity.runOnUiThread(() -> {
                                                    if (e.getLocalizedMessage() != null)
                                                        Toast.makeText(mActivity, "ERROR: " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                                                });

                                                e.printStackTrace();
                                            } finally {
                                                // Runs after success or failure alike: it dismisses
                                                // the progress dialog, refreshes the fragment and
                                                // records the new index as current.
                                                mActivity.runOnUiThread(() -> {
                                                    progressDialog.dismiss();
                                                    mFragment.refreshData();
                                                    iItemSelected = i;
                                                });
                                            }
                                        }).start();

                                    }); else {
                                        // Shown when hasFreeSpace rejects the old folder's size;
                                        // closing it only refreshes the fragment, and
                                        // iItemSelected is left as it was.
                                        mActivity.runOnUiThread(() -> {
                                            AlertDialog alertDialog1 = new AlertDialog.Builder(mActivity).create();
                                            alertDialog1.setTitle(mActivity.getString(R.string.storage_no_space_title));
                                            alertDialog1.setMessage(mActivity.getString(R.string.storage_no_space_message));
                                            alertDialog1.setButton(DialogInterface.BUTTON_NEGATIVE, "Ok", (dialog1, which1) -> {
                                                dialog1.dismiss();
                                                mActivity.runOnUiThread(() -> {
                                                    mFragment.refreshData();
                                                });
                                            });
                                            alertDialog1.show();
                                        });
                                    }
                                    }).start();
                                });
                                // Declining skips only the copy; the new volume was already saved
                                // and set up above, so the fragment is refreshed and the new index
                                // recorded.
                                alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, mActivity.getString(R.string.no), (dialog, which) -> {
                                    dialog.dismiss();
                                    AppHelper.getInstance().getActivity(mActivity).runOnUiThread(() -> {
                                        mFragment.refreshData();
                                        iItemSelected = i;
                                    });
                                });
                                alertDialog.show();
                            } else {
                                // With no data to move, the fragment is only refreshed;
                                // iItemSelected is not updated on this path.
                                AppHelper.getInstance().getActivity(mActivity).runOnUiThread(() -> mFragment.refreshData());
                            }

                        } else {
                            // An index outside the volume list, meaning the appended root-path
                            // entry, marks item 12's info as unavailable and rebinds it.
                            menuItems.get(12).info = "Not Available!";
                            notifyItemChanged(12);
                        }

                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });

            }

            //  Default screen
            if (settingItem.iconRes == R.drawable.ic_action_screen) {
                // The old listener is dropped before the adapter and selection are set, so binding
                // does not store a screen choice through a recycled holder's listener.
                holder.spinner.setVisibility(View.VISIBLE);
                holder.spinner.setOnItemSelectedListener(null);

                // The five labels are in a fixed order, and the chosen index 0 to 4 is stored as
                // it is, so this order must match the one getDefaultScreen and setDefaultScreen
                // use.
                String[] entries = new String[5];
                entries[0] = mActivity.getString(R.string.drawer_home);
                entries[1] = mActivity.getString(R.string.drawer_favorites);
                entries[2] = mActivity.getString(R.string.drawer_follow);
                entries[3] = mActivity.getString(R.string.drawer_download);
                entries[4] = mActivity.getString(R.string.drawer_recent);
                ArrayAdapter<String> listSource = new ArrayAdapter<>(mActivity, R.layout.support_simple_spinner_dropdown_item, entries);
                listSource.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                holder.spinner.setAdapter(listSource);
                ((RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.spinner);

                int pos = AppHelper.getInstance().getDefaultScreen(mActivity);
                holder.spinner.setSelection(pos, false);

                holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        YoYo.with(Techniques.Shake).duration(500).playOn(view);
                        // Every selection callback saves its index, including one that repeats the
                        // stored value.
                        AppHelper.getInstance().setDefaultScreen(mActivity, i);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });
            }

            //  Adult content
            if (settingItem.iconRes == R.drawable.ic_adult) {
                ((RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.switchButton);
                // setChecked runs before the new listener is attached and after the old one was
                // cleared, so showing the saved state writes nothing.
                holder.switchButton.setVisibility(View.VISIBLE);
                holder.switchButton.setChecked(AppHelper.getInstance().isAdultContentEnabled(mActivity));

                holder.switchButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(buttonView);
                    AppHelper.getInstance().setAdultContent(mActivity, isChecked);
                });
            }

            //  Theme
            if (settingItem.iconRes == R.drawable.ic_action_theme) {
                // Same setup as the default-screen spinner, but filled with AppHelper's theme
                // labels.
                holder.spinner.setVisibility(View.VISIBLE);
                holder.spinner.setOnItemSelectedListener(null);

                String[] entries = AppHelper.getThemeLabels(mActivity);
                ArrayAdapter<String> listSource = new ArrayAdapter<>(mActivity, R.layout.support_simple_spinner_dropdown_item, entries);
                listSource.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                holder.spinner.setAdapter(listSource);
                ((RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.spinner);

                int pos = AppHelper.getInstance().getThemeIndex(mActivity);
                holder.spinner.setSelection(pos, false);

                holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        YoYo.with(Techniques.Shake).duration(500).playOn(view);
                        // The restart rebinds this row, and the spinner reports the stored index
                        // again; comparing with the stored theme first keeps that callback from
                        // restarting the activity in a loop.
                        if (AppHelper.getInstance().getThemeIndex(mActivity) != i) {
                            AppHelper.getInstance().setChangeTheme(mActivity, i);
                            AppHelper.applyThemeById(mActivity, AppHelper.getInstance().getThemeIndex(mActivity));
                            AppHelper.storageRetryCount = 5;
                            // Saves the theme, applies it, and relaunches the current activity
                            // class so its views are built with the new theme.
                            AppHelper.startActivityAndFinish(mActivity, mActivity.getClass());
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });
            }

            //  Zoom Controls
            if (settingItem.iconRes == android.R.drawable.ic_menu_zoom) {
                ((RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.switchButton);
                holder.switchButton.setVisibility(View.VISIBLE);
                // Same pattern as the adult switch, for the zoom-controls preference.
                holder.switchButton.setChecked(AppHelper.getInstance().isZoomControlsEnabled(mActivity));

                holder.switchButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(buttonView);

                    AppHelper.getInstance().setZoomControls(mActivity, isChecked);
                });
            }

            //  Enable Notifications
            if (settingItem.iconRes == R.drawable.ic_notif) {
                ((RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.switchButton);
                holder.switchButton.setVisibility(View.VISIBLE);
                // The switch starts from the saved notification flag.
                holder.switchButton.setChecked(AppHelper.getInstance().isNotificationEnabled(mActivity));

                holder.switchButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(buttonView);
                    if (isChecked) {
                        // Above API 25 notifications are scheduled as a job through
                        // MangaSiteScraper; on older versions an alarm is set through
                        // NotificationEventReceiver, and turning the switch off cancels the same
                        // mechanism.
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1)
                            MangaSiteScraper.getInstance().scheduleMangaJob(mActivity);
                        else
                            NotificationEventReceiver.setupAlarm(mActivity);
                    } else {
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1)
                            MangaSiteScraper.getInstance().cancelJobs(mActivity);
                        else
                            NotificationEventReceiver.removeAlarm(mActivity);
                    }
                    // The flag is saved after scheduling or cancelling, and is saved whichever
                    // branch ran.
                    AppHelper.getInstance().setNotification(mActivity, isChecked);
                });
            }

            // Auto delete
            if (settingItem.iconRes == R.drawable.ic_auto_delete) {
                ((RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.switchButton);
                holder.switchButton.setVisibility(View.VISIBLE);
                // The switch shows the saved auto-delete flag; toggling it only stores the new
                // flag.
                holder.switchButton.setChecked(AppHelper.getInstance().isAutoDelete(mActivity));

                holder.switchButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(buttonView);
                    AppHelper.getInstance().setAutoDelete(mActivity, isChecked);
                });
            }

            //  Orientation Mode
            if (settingItem.iconRes == R.drawable.ic_orientation) {
                ((RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.segment_gravity);

                // Landscape and portrait map to their buttons; any other stored value, including
                // SCREEN_ORIENTATION_SENSOR, checks the auto button.
                int currentScreenOrientation = AppHelper.getInstance().getScreenOrientation(mActivity);
                switch (currentScreenOrientation) {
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
                // Each button stores its sensor-based orientation constant; an id matching no
                // button stores nothing.
                holder.segmentControl.setOnCheckedChangeListener((group, checkedId) -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(group);
                    if (checkedId == R.id.btnLandscape) {
                        AppHelper.getInstance().setScreenOrientation(mActivity, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    } else if (checkedId == R.id.btnPortrait) {
                        AppHelper.getInstance().setScreenOrientation(mActivity, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                    } else if (checkedId == R.id.btnAutoMode) {
                        AppHelper.getInstance().setScreenOrientation(mActivity, ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    }

                    // Reads the value back and applies it to the current activity at once, so the
                    // change shows without a restart.
                    mActivity.setRequestedOrientation(AppHelper.getInstance().getScreenOrientation(mActivity));
                });
            }

            //  Page number
            if (settingItem.iconRes == R.drawable.ic_page_number) {
                ((RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.switchButton);
                holder.switchButton.setVisibility(View.VISIBLE);
                // Same switch pattern, for the page-number preference.
                holder.switchButton.setChecked(AppHelper.getInstance().isPageNumberEnabled(mActivity));

                holder.switchButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(buttonView);
                    AppHelper.getInstance().setPageNumber(mActivity, isChecked);
                });
            }

            //  Donate
            if (settingItem.iconRes == R.drawable.ic_action_donate) {
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(v);
                    try {
                        // A failed launch, for example when no app handles the URL, is only
                        // logged.
                        mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppHelper.DONATE_URL)));
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                });
            }

            //  Send feedback
            if (settingItem.iconRes == R.drawable.ic_action_contact) {
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(v);
                    // Opens an email composer through a chooser, addressed to a fixed feedback
                    // mailbox.
                    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "feedback@mail.example", null));
                    // The subject carries the name of the saved manga source, or nothing between
                    // the brackets when none is stored.
                    intent.putExtra(Intent.EXTRA_SUBJECT, "[MangaWorld-Android][" + mActivity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).getString("MANGA-SOURCE-NAME", "") + "] v4.14.2");
                    mActivity.startActivity(Intent.createChooser(intent, "Choose an Email client :"));
                });
            }

            //  Facebook Page
            if (settingItem.iconRes == R.drawable.ic_action_facebook) {
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(v);
                    try {
                        // Opens the social page URL from AppHelper; failures are only logged.
                        mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppHelper.FACEBOOK_PAGE_URL)));
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                });
            }

            //  Privacy Policy
            if (settingItem.iconRes == R.drawable.ic_privacy_policy) {
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(v);
                    try {
                        // Opens the privacy policy URL from AppHelper; failures are only logged.
                        mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppHelper.PRIVACY_POLICY_URL)));
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                });
            }

            // A click on a switch row toggles its switch
            if (settingItem.iconRes == R.drawable.ic_adult
                    || settingItem.iconRes == R.drawable.ic_notif
                    || settingItem.iconRes == android.R.drawable.ic_menu_zoom
                    || settingItem.iconRes == R.drawable.ic_auto_delete
                    || settingItem.iconRes == R.drawable.ic_page_number) {
                // performClick toggles the switch and fires its checked-change listener, so
                // tapping anywhere on a switch row saves the setting like tapping the switch
                // itself.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        holder.switchButton.performClick();
                    }
                });
            }

        } catch (Throwable e) {
            // Bind errors are logged and the row keeps whatever state it reached.
            e.printStackTrace();
        }

        // TV devices have no touch, so focus is shown with a grey background. Losing focus
        // restores the row's own background.
        if (AppHelper.isTelevision()) {
            // Each bind attaches a new focus listener to the holder, so it always uses the current
            // row's iconRes when restoring the background.
            holder.itemView.setOnFocusChangeListener((view, b) -> {
                if (b) {
                    view.setBackgroundColor(Color.LTGRAY);
                } else if (settingItem.iconRes == 0) {
                    view.setBackgroundResource(R.drawable.into_border_banner);
                } else if (settingItem.iconRes == R.drawable.ic_smile_header) {
                    view.setBackgroundColor(Color.parseColor("#FFFFCC"));
                } else {
                    view.setBackgroundColor(Color.WHITE);
                }
            });
        }

    }

    @NonNull
    @Override
    public SettingHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent is passed so
        // the layout's params are resolved.
        View row = LayoutInflater.from(parent.getContext()).inflate(layoutResourceId, parent, false);
        // The holder gets the activity along with the inflated row view.
        return new SettingHolder(mActivity, row);
    }

    @Override
    public int getItemCount() {
        // Each list entry, banner rows included, is one row.
        return menuItems.size();
    }
}
