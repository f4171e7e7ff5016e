/*
 * Binds each row of a settings RecyclerView and picks the row's look and behaviour from the item's
 * icon resource id. onBindViewHolder first resets every control of the recycled holder: separator
 * rows (icon 0) hide everything, and other rows show icon, title and value with the extras hidden.
 * A chain of separate icon checks then attaches click handlers, spinners, switches or a segment
 * control, which read and write settings through AppHelper. Several handlers call back into the
 * owning FragmentSetting and write into fixed positions of the shared menuItems list before asking
 * the adapter to redraw. The storage row runs a background size check and then a copy-and-delete
 * move while a progress dialog is shown.
 */
package man.appworld.ru.adapter;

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
import com.safedk.android.utils.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import man.appworld.Root;
import man.appworld.AppHelper;
import man.appworld.module.SettingHolder;
import man.appworld.AppUtils;
import man.appworld.ru.activity.FragmentSetting;
import man.appworld.ru.service.NotificationEventReceiver;

import app.core.AdManager;
import app.core.SettingItem;
import app.core.MangaRussianSource;

import org.apache.commons.io.FileUtils;

public class SettingAdap extends RecyclerView.Adapter<SettingHolder> {

	
    /**
     * Layout inflated for every row in onCreateViewHolder; no view types are distinguished, so one
     * layout must hold every control a row may need.
     */
    private  int layoutResourceId;
    /**
     * Held by reference, not copied. Handlers write value and info into the items at indices 11,
     * 12 and 14, so the order of the list matters to them.
     */
    private	List<SettingItem> menuItems;
	private Activity mActivity;
	private FragmentSetting mFragment;
	
	/**
	 * Spinner index of the storage entry currently in use. The storage listener ignores a pick
	 * equal to it, so the callback a spinner may deliver for the selection set during binding does
	 * not start a move.
	 */
	private int iItemSelected = 0;

	public SettingAdap(final FragmentSetting fragment, Activity activity, int layoutResourceId, List<SettingItem> objects) {
		
        this.mActivity = activity;
		this.mFragment = fragment;
        this.layoutResourceId = layoutResourceId;
        this.menuItems = objects;
        
	}

	@Override
	public void onBindViewHolder(@NonNull SettingHolder holder, int position) {
		// Guards against a bind for a position past the end of the list, which would otherwise
		// throw from get.
		if (position >= menuItems.size()) return;
		SettingItem item = menuItems.get(position);
		if (item == null) return;
		// Any throwable inside is printed and the rest of the binding is skipped. The TV focus
		// listener below still runs because it sits outside this try.
		try {
			// Holders are recycled, so a click handler left from another row must be cleared; rows
			// that match no icon check below stay unclickable.
			holder.itemView.setOnClickListener(null);
			// An icon of 0 marks a separator row: only the separator background is shown.
			if (item.iconRes == 0) {
				holder.itemView.setBackgroundResource(R.drawable.setting_seperator);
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
				// INVISIBLE keeps each extra control's space in the layout, while GONE frees it;
				// each matching branch below makes its own control visible again.
				holder.btnInfo.setVisibility(View.INVISIBLE);
				holder.storageInfo.setVisibility(View.GONE);
				holder.segmentControl.setVisibility(View.INVISIBLE);
				holder.switchButton.setVisibility(View.INVISIBLE);
				// The old listener is removed before any later setChecked, so rebinding a recycled
				// switch cannot fire another row's listener and write its setting.
				holder.switchButton.setOnCheckedChangeListener(null);
				holder.imageButton.setVisibility(View.INVISIBLE);
				holder.spinner.setVisibility(View.INVISIBLE);
			}
			// This row opens the named app when it is installed; otherwise it opens
			// AppHelper.APPLINK_URL with the package name appended.
			if (item.iconRes == R.drawable.manga_world) {
				holder.itemView.setBackgroundColor(Color.parseColor("#FFFFCC"));
				holder.itemView.setOnClickListener(v -> {
					YoYo.with(Techniques.Shake).duration(500).playOn(v);
					try {
						Intent intent = mActivity.getPackageManager().getLaunchIntentForPackage("com.animeworldapp.three");
						// getLaunchIntentForPackage returns null when no launchable activity
						// exists for the package.
						if (intent == null) {
							intent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppHelper.APPLINK_URL + "com.animeworldapp.three"));
							startActivitySafely(mActivity, intent);
						} else {
							startActivitySafely(mActivity, intent);
						}
					} catch (Throwable t) {
						t.printStackTrace();
					}
				});
			}
			if (item.iconRes == R.drawable.ic_remove) {
				holder.itemView.setOnClickListener(v -> {
					YoYo.with(Techniques.Shake).duration(500).playOn(v);
					mFragment.cleanData(false);
				});
			}
			if (item.iconRes == R.drawable.change_source) {
				holder.itemView.setOnClickListener(v -> {
					YoYo.with(Techniques.Shake).duration(500).playOn(v);
					AlertDialog sourceDialog = new AlertDialog.Builder(mActivity).create();
					sourceDialog.setMessage(mActivity.getString(R.string.DIALOG_CHANGE_SOURCE_MESSAGE));
					sourceDialog.setButton(DialogInterface.BUTTON_POSITIVE, mActivity.getString(R.string.DIALOG_YES_BUTTON), (dialog, id) -> {
						dialog.dismiss();
						// The stored source key is dropped before Root is restarted, so Root
						// starts without the previously chosen source.
						mActivity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).edit().remove("MANGA-SOURCE").apply();
						Intent intent = new Intent(mActivity, Root.class);
						// These flags clear the current task, so Root becomes its only activity;
						// finish then closes this screen as well.
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivitySafely(mActivity, intent);
						mActivity.finish();
					});
					sourceDialog.setButton(DialogInterface.BUTTON_NEGATIVE, mActivity.getString(R.string.DIALOG_NO_BUTTON), (dialog, id) -> {
						dialog.dismiss();
					});
					sourceDialog.show();
				});
			}
			if (item.iconRes == R.drawable.block_genre) {
				holder.itemView.setOnClickListener(v -> {
					AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
					builder.setTitle(mActivity.getString(R.string.SETTING_BLOCK_GENRE_TITLE));
					
					// The dialog lists the stored block list sorted alphabetically, with every
					// entry ticked; unticking an entry and pressing OK removes it from the list.
					String[] temp = AppHelper.getInstance().getPrefs(mActivity).getStringList("BLOCK").toArray(new String[0]);
					Arrays.sort(temp);
					String[] arr = Arrays.copyOf(temp, temp.length);
					// The listener writes each tick change into this array; OK reads it by index
					// against arr. Example: stored ["Horror","Comedy"] is shown as
					// ["Comedy","Horror"]; unticking index 0 removes "Comedy" and leaves a size of
					// 1.
					boolean[] checkedItems = new boolean[arr.length];
					Arrays.fill(checkedItems, true);
					builder.setMultiChoiceItems(arr, checkedItems, (dialog, which, isChecked) -> {
						checkedItems[which] = isChecked;
					});
					builder.setPositiveButton("OK", (dialog, which) -> {
						// The list is read again at OK time and entries are removed by value, so
						// the stored order need not match the sorted order shown.
						ArrayList<String> blockList = AppHelper.getInstance().getPrefs(mActivity).getStringList("BLOCK");
						for (int i = 0; i < checkedItems.length; i++) {
							if (!checkedItems[i]) {
								blockList.remove(arr[i]);
							}
						}
						AppHelper.getInstance().getPrefs(mActivity).putStringList("BLOCK", blockList);
						// The count goes into the item at index 14 while the bound position is
						// redrawn; the count shown changes only while this row is at index 14.
						menuItems.get(14).value = "" + blockList.size();
						notifyItemRangeChanged(position, 1);
					});
					builder.setNegativeButton("Cancel", (dialog, id) -> {
						dialog.dismiss();
					});
					builder.create().show();
				});
			}
			if (item.iconRes == R.drawable.ic_rate) {
				holder.itemView.setOnClickListener(v -> {
					YoYo.with(Techniques.Shake).duration(500).playOn(v);
					String appPackageName = mActivity.getPackageName();
					// The package check decides between a store page for this package and a fixed
					// web page.
					if (AppHelper.isNotBlacklistedPackage(appPackageName)) {
						try {
							// startActivitySafely does not catch, so an ActivityNotFoundException
							// from a missing market handler reaches the catch below, which retries
							// with the web URL.
							startActivitySafely(mActivity, new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
									+ appPackageName)));
						} catch (android.content.ActivityNotFoundException anfe) {
							startActivitySafely(mActivity, new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id="
									+ appPackageName)));
						}
					} else {
						try {
							startActivitySafely(mActivity, new Intent(Intent.ACTION_VIEW, Uri.parse("https://app-store.example/?store_name=sample-store")));
						} catch (android.content.ActivityNotFoundException anfe) {
							anfe.printStackTrace();
						}
					}
				});
			}
			if (item.iconRes == R.drawable.ic_share) {
				holder.itemView.setOnClickListener(v -> {
					YoYo.with(Techniques.Shake).duration(500).playOn(v);
					try {
						// sourceDir is the installed APK path. From Android N on, it is shared as
						// a content URI through FileProvider with the authority shown; older
						// versions get a file URI.
						String apkPublicSourceDir = mActivity.getApplicationInfo().sourceDir;
						Intent shareFile = new Intent(Intent.ACTION_SEND);
						shareFile.setType("application/vnd.android.package-archive");
						shareFile.putExtra(Intent.EXTRA_SUBJECT, "Manga World - Best Manga Reader");
						shareFile.putExtra(Intent.EXTRA_TEXT, "Download latest version at link: https://app-home.example");
						shareFile.putExtra(Intent.EXTRA_STREAM, Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? FileProvider.getUriForFile(mActivity, "man.appworld.eight.provider", new File(apkPublicSourceDir)) : Uri.fromFile(new File(apkPublicSourceDir)));
						// The read grant lets the receiving app open the content URI.
						shareFile.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						startActivitySafely(mActivity, Intent.createChooser(shareFile, "Share app via"));

					} catch (Throwable t) {
						// If building or starting the APK share throws, a text-only share without
						// the attachment is offered instead.
						Intent shareFile = new Intent(Intent.ACTION_SEND);
						shareFile.setType("text/plain");
						shareFile.putExtra(Intent.EXTRA_SUBJECT, "Manga World - Best Manga Reader");
						shareFile.putExtra(Intent.EXTRA_TEXT, "Download latest version at link: https://app-home.example");
						startActivitySafely(mActivity, Intent.createChooser(shareFile, "Share app via"));
					}
				});
			}
			
			if (item.iconRes == R.drawable.ic_more) {
				holder.itemView.setOnClickListener(v -> {
					YoYo.with(Techniques.Shake).duration(500).playOn(v);
					startActivitySafely(mActivity, new Intent(Intent.ACTION_VIEW, Uri.parse(AppHelper.MORE_APPS_URL)));
				});
			}
			// This row is clickable only while AdManager.adsRemoved is false.
			if (item.iconRes == R.drawable.ic_ads && AdManager.adsRemoved == false) {
				holder.itemView.setOnClickListener(v -> {
					YoYo.with(Techniques.Shake).duration(500).playOn(v);
					mFragment.removeAds();
				});
			}
			if (item.iconRes == R.drawable.no_ad_icon) {
				holder.itemView.setOnClickListener(v -> {
					YoYo.with(Techniques.Shake).duration(500).playOn(v);
					AdManager.showAd(mActivity);
				});
			}
			if (item.iconRes == R.drawable.ic_storage) {
				// The storage row shows its info text, an info button that toasts the current root
				// path, and a spinner of storage volumes.
				holder.storageInfo.setText(item.info);
				holder.storageInfo.setVisibility(View.VISIBLE);
				holder.spinner.setVisibility(View.VISIBLE);
				holder.btnInfo.setVisibility(View.VISIBLE);
				holder.btnInfo.setOnClickListener(v -> {
					YoYo.with(Techniques.Shake).duration(500).playOn(v);
					Toast.makeText(mActivity, AppHelper.storageRootPath, Toast.LENGTH_SHORT).show();
				});
				// The volume list is cached in AppHelper and is filled on the first bind that
				// finds it empty.
				int len = AppHelper.storageVolumes.size();

				if (len == 0) {
					AppHelper.storageVolumes = AppUtils.getStorageVolumes(mActivity);
					len = AppHelper.storageVolumes.size();
				}

				// -1 means the current storage label has not been matched yet.
				int curPos = -1;
				String[] items = new String[len];
				// Label of the storage in use; it is matched against the volume labels by exact
				// content.
				String pathTitle = AppHelper.getStorageInfoPart(mActivity, true);

				int i = 0;
				for (AppUtils.StorageEntry entry : AppHelper.storageVolumes) {
					items[i] = entry.getLabel();
					if (pathTitle != null && pathTitle.contentEquals(items[i]))
						curPos = i;
					i++;
				}
				// the current path is not among the known volumes: append it and select it
				if (curPos == -1 && pathTitle != null) {
					// Example: volumes ["A","B"] and a current label "C" give items ["A","B","C"]
					// with curPos 2; positions past the volume list are handled by the else branch
					// in the listener.
					String[] strings = new String[len + 1];
					for (int k = 0; k < len; k++) {
						strings[k] = items[k];
					}
					items = strings;
					items[len] = pathTitle;
					curPos = len;
				}
				// With no match and no label, the first entry is selected.
				if (curPos < 0) curPos = 0;

				ArrayAdapter<String> adapter = new ArrayAdapter<String>(mActivity, R.layout.sherlock_spinner_item, items);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				holder.spinner.setAdapter(adapter);

				((RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.spinner);
				// The selection is set without animation before the listener is attached, and
				// iItemSelected records it so the guard in onItemSelected skips it.
				holder.spinner.setSelection(curPos, false);
				iItemSelected = curPos;
				holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
						if (pos == iItemSelected) return;
						// The old root is captured here because saveStorageInfo and
						// setupStoragePaths below change AppHelper.storageRootPath; the move
						// copies from this captured path.
						String storageRootPath = AppHelper.storageRootPath;
						if (pos < AppHelper.storageVolumes.size() && pos >= 0) {
							AppUtils.StorageEntry entry = AppHelper.storageVolumes.get(pos);
							// A read-only volume is refused. Rebinding position 12 resets the
							// spinner to the storage in use while that position is this row.
							if (entry.readOnly) {
								AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
								alertDialog.setMessage(mActivity.getString(R.string.dialog_storage_mount_alert_msg));
								alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Ok", (dialog, which) -> {
									dialog.dismiss();
								});
								alertDialog.show();
								notifyItemChanged(12);
								return;
							}
							// The new volume is saved and the paths are rebuilt with these folder
							// names; from here on AppHelper.storageRootPath names the new
							// location.
							AppHelper.saveStorageInfo(mActivity, entry);
							AppHelper.setupStoragePaths(mActivity, "MangaRussian_DL", "MangaRussian_CV2");
							// If the value of item 11 starts with "0", nothing is moved and the
							// fragment only refreshes. Otherwise the user is asked whether to move
							// the existing files.
							if (menuItems.get(11).value.startsWith("0")) {
								AppHelper.getInstance().getActivity(mActivity).runOnUiThread(() -> {
									mFragment.refreshData();
								});
							} else {
								AlertDialog moveDialog = new AlertDialog.Builder(mActivity).create();
								moveDialog.setMessage(mActivity.getString(R.string.DIALOG_MOVE_TOFOLDER_MESSAGE));
								moveDialog.setButton(DialogInterface.BUTTON_POSITIVE, mActivity.getString(R.string.DIALOG_YES_BUTTON), (dialog, which) -> {
									dialog.dismiss();
									// The old tree is measured off the UI thread.
									new Thread(() -> {
									// sizeOfDirectory walks the whole old tree, which is why this
									// runs on a worker thread; the size stays 0 when the old
									// folder is missing.
									File mangaDownloadDir = new File(storageRootPath);
									long totalSize = 0;
									if (mangaDownloadDir.exists()) {
										totalSize = FileUtils.sizeOfDirectory(mangaDownloadDir);
									}
									// Without enough free space only the move is skipped. The new
									// storage is already saved, so the refresh after the error
									// shows the new location.
									if (AppHelper.getInstance().hasFreeSpace(totalSize) == false) {
										mActivity.runOnUiThread(() -> {
											AlertDialog alert = new AlertDialog.Builder(mActivity).create();
											alert.setTitle(mActivity.getString(R.string.DIALOG_ERROR));
											alert.setMessage(mActivity.getString(R.string.DIALOG_ERROR_INSUFFICIENT_SPACE_MESSAGE));
											alert.setButton(DialogInterface.BUTTON_NEGATIVE, "Ok", (dialog1, id1) -> {
												dialog1.dismiss();
												mActivity.runOnUiThread(() -> {
													mFragment.refreshData();
												});
											});
											alert.show();
										});
									} else {
										mActivity.runOnUiThread(() -> {
										// The last argument makes the progress dialog
										// non-cancelable, so it stays until the finally block
										// dismisses it.
										ProgressDialog progressDialog = ProgressDialog.show(mActivity, mActivity.getString(R.string.DIALOG_MOVEFILE_WAITTING_TITLE), mActivity.getString(R.string.DIALOG_MOVE_TOFOLDER_WAITTING_MESSAGE), false, false);
										// move the downloaded files from the old storage to the new one
										Thread thread = new Thread(() -> {
											// Files are copied only when the root really changed
											// (compared ignoring case) and the old folder exists.
											// Because copyDirectory throws before deleteDirectory
											// runs, a failed copy leaves the old files in place.
											try {
												if (!storageRootPath.equalsIgnoreCase(AppHelper.storageRootPath) && mangaDownloadDir.exists() == true) {
													FileUtils.copyDirectory(mangaDownloadDir, new File(AppHelper.storageRootPath));
													FileUtils.deleteDirectory(mangaDownloadDir);
												}
											} catch (Exception e) {
												mActivity.runOnUiThread(() -> {
													// An exception with no message shows no toast but is
													// still printed.
													if (e.getLocalizedMessage() != null) {
														Toast.makeText(mActivity, "ERROR: " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
													}
												});
												e.printStackTrace();
											} finally {
												// Whatever the outcome, the dialog is closed, the
												// fragment refreshed and the new index recorded on
												// the UI thread, because views are touched.
												mActivity.runOnUiThread(() -> {
													progressDialog.dismiss();
													mFragment.refreshData();
													iItemSelected = pos;
												});
											}
										});
										thread.start();
										});
									}
									}).start();
								});
								// Declining keeps the new storage without moving files, and still
								// records the index so the same pick is not handled again.
								moveDialog.setButton(DialogInterface.BUTTON_NEGATIVE, mActivity.getString(R.string.DIALOG_NO_BUTTON), (dialog, which) -> {
									dialog.dismiss();
									AppHelper.getInstance().getActivity(mActivity).runOnUiThread(() -> {
										mFragment.refreshData();
										iItemSelected = pos;
									});
								});
								moveDialog.show();
							}
						} else {
							// Positions outside the volume list, such as an appended current path,
							// cannot be switched to; row 12 is marked and redrawn instead.
							menuItems.get(12).info = "Not Available!";
							notifyItemChanged(12);
						}
					}

					public void onNothingSelected(AdapterView<?> adapterView) {
					}
				});
			}
			if (item.iconRes == R.drawable.ic_def_screen) {
				holder.spinner.setVisibility(View.VISIBLE);
				// The listener is cleared before setAdapter and setSelection, so a listener left
				// on a recycled spinner does not fire with this row's entries.
				holder.spinner.setOnItemSelectedListener(null);
				int len = 5;
				// Five fixed entries; the stored default screen is the spinner position, so this
				// order must match the indices that getDefaultScreen and setDefaultScreen use.
				String[] items = new String[len];
				items[0] = mActivity.getString(R.string.SETTING_MAIN_MENU_TITLE);
				items[1] = mActivity.getString(R.string.SETTING_POPULAR_MANGA_TITLE);
				items[2] = mActivity.getString(R.string.SETTING_NEW_MANGA_TITLE);
				items[3] = mActivity.getString(R.string.SETTING_UPDATE_MANGA_TITLE);
				items[4] = mActivity.getString(R.string.SETTING_COMPLETED_MANGA_TITLE);

				ArrayAdapter<String> adapter = new ArrayAdapter<String>(mActivity, R.layout.sherlock_spinner_item, items);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				holder.spinner.setAdapter(adapter);
				((RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.spinner);
				// The selection is set without animation before the listener below is attached.
				holder.spinner.setSelection(AppHelper.getInstance().getDefaultScreen(mActivity), false);
				holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
						YoYo.with(Techniques.Shake).duration(500).playOn(view);
						AppHelper.getInstance().setDefaultScreen(mActivity, pos);
					}

					public void onNothingSelected(AdapterView<?> adapterView) {
					}
				});
			}
			if (item.iconRes == R.drawable.ic_theme) {
				holder.spinner.setVisibility(View.VISIBLE);
				holder.spinner.setOnItemSelectedListener(null);
				String[] items = AppHelper.getThemeLabels(mActivity);

				ArrayAdapter<String> adapter = new ArrayAdapter<String>(mActivity, R.layout.sherlock_spinner_item, items);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				holder.spinner.setAdapter(adapter);
				((RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.spinner);
				holder.spinner.setSelection(AppHelper.getInstance().getThemeIndex(mActivity), false);
				holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
						YoYo.with(Techniques.Shake).duration(500).playOn(view);
						// The theme is changed only when the chosen index differs from the stored
						// one, so a callback for the index set during binding does nothing.
						if (AppHelper.getInstance().getThemeIndex(mActivity) != pos) {
							AppHelper.getInstance().setChangeTheme(mActivity, pos);
							AppHelper.applyThemeById(mActivity, AppHelper.getInstance().getThemeIndex(mActivity));
							AppHelper.storageRetryCount = 5;
							// The current activity class is restarted so the new theme takes
							// effect.
							AppHelper.startActivityAndFinish(mActivity, mActivity.getClass());
						}
					}

					public void onNothingSelected(AdapterView<?> adapterView) {
					}
				});
			}
			if (item.iconRes == R.drawable.rotate_icon) {
				((RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.switchButton);
				holder.switchButton.setVisibility(View.VISIBLE);
				holder.switchButton.setChecked(AppHelper.getInstance().isAutoDelete(mActivity));
				holder.switchButton.setOnCheckedChangeListener((button, isChecked) -> {
					YoYo.with(Techniques.Shake).duration(500).playOn(button);
					AppHelper.getInstance().setAutoDelete(mActivity, isChecked);
				});
			}
			if (item.iconRes == R.drawable.page_number) {
				((RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.switchButton);
				holder.switchButton.setVisibility(View.VISIBLE);
				holder.switchButton.setChecked(AppHelper.getInstance().isPageNumberEnabled(mActivity));
				holder.switchButton.setOnCheckedChangeListener((button, isChecked) -> {
					YoYo.with(Techniques.Shake).duration(500).playOn(button);
					AppHelper.getInstance().setPageNumber(mActivity, isChecked);
				});
			}
			if (item.iconRes == R.drawable.ic_adult_content) {
				((RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.switchButton);
				holder.switchButton.setVisibility(View.VISIBLE);
				holder.switchButton.setChecked(AppHelper.getInstance().isAdultContentEnabled(mActivity));
				holder.switchButton.setOnCheckedChangeListener((button, isChecked) -> {
					YoYo.with(Techniques.Shake).duration(500).playOn(button);
					AppHelper.getInstance().setAdultContent(mActivity, isChecked);
				});
			}
			if (item.iconRes == R.drawable.ic_orientation) {
				((RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.segment_gravity);
				// Any stored value other than the two sensor constants is shown as the sensor
				// choice.
				int orientation = AppHelper.getInstance().getScreenOrientation(mActivity);
				switch (orientation) {
					case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
						holder.segmentControl.check(R.id.landscape);
						break;
					case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
						holder.segmentControl.check(R.id.portrait);
						break;
					default:
						holder.segmentControl.check(R.id.sensor);
						break;
				}
				holder.segmentControl.setVisibility(View.VISIBLE);
				// The chosen orientation is saved and then read back and applied to the activity
				// at once.
				holder.segmentControl.setOnCheckedChangeListener((group, checkedId) -> {
					YoYo.with(Techniques.Shake).duration(500).playOn(group);
					if (checkedId == R.id.landscape) {
						AppHelper.getInstance().setScreenOrientation(mActivity, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
					} else if (checkedId == R.id.portrait) {
						AppHelper.getInstance().setScreenOrientation(mActivity, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
					} else if (checkedId == R.id.sensor) {
						AppHelper.getInstance().setScreenOrientation(mActivity, ActivityInfo.SCREEN_ORIENTATION_SENSOR);
					}
					mActivity.setRequestedOrientation(AppHelper.getInstance().getScreenOrientation(mActivity));
				});
			}
			if (item.iconRes == android.R.drawable.ic_menu_zoom) {
				((RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.switchButton);
				holder.switchButton.setVisibility(View.VISIBLE);
				holder.switchButton.setChecked(AppHelper.getInstance().isZoomControlsEnabled(mActivity));
				holder.switchButton.setOnCheckedChangeListener((button, isChecked) -> {
					YoYo.with(Techniques.Shake).duration(500).playOn(button);
					AppHelper.getInstance().setZoomControls(mActivity, isChecked);
				});
			}
			if (item.iconRes == R.drawable.ic_notification) {
				((RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.switchButton);
				holder.switchButton.setVisibility(View.VISIBLE);
				holder.switchButton.setChecked(AppHelper.getInstance().isNotificationEnabled(mActivity));
				holder.switchButton.setOnCheckedChangeListener((button, isChecked) -> {
					YoYo.with(Techniques.Shake).duration(500).playOn(button);

					// Turning notifications on schedules the update work and turning them off
					// cancels it; the preference is saved after either path.
					if (isChecked) {
						// API 26 and above use MangaRussianSource scheduling; older versions use the alarm
						// in NotificationEventReceiver.
						if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
							MangaRussianSource.getInstance().scheduleUpdateJob(mActivity);
						}
						else {
							NotificationEventReceiver.setupAlarm(mActivity);
						}
					} else {
						if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
							MangaRussianSource.getInstance().cancelNotification(mActivity);
						}
						else {
							NotificationEventReceiver.removeAlarm(mActivity);
						}
					}
					// The setting is saved after scheduling or cancelling, so a throw in those
					// calls leaves the stored value unchanged.
					AppHelper.getInstance().setNotification(mActivity, isChecked);
				});
			}
			if (item.iconRes == R.drawable.ic_donate) {
				holder.itemView.setOnClickListener(v -> {
					YoYo.with(Techniques.Shake).duration(500).playOn(v);
					try {
						startActivitySafely(mActivity, new Intent(Intent.ACTION_VIEW, Uri.parse(AppHelper.DONATE_URL)));
					} catch (Throwable t) {
						t.printStackTrace();
					}
				});
			}
			if (item.iconRes == R.drawable.ic_about) {
				holder.itemView.setOnClickListener(v -> {
					YoYo.with(Techniques.Shake).duration(500).playOn(v);
					// Feedback e-mail through a chooser; the subject includes the source name
					// stored in preferences, or nothing when none is stored.
					Intent Email = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
							"mailto", "feedback@mail.example", null));
					String source = mActivity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).getString("MANGA-SOURCE-NAME", "");
					Email.putExtra(Intent.EXTRA_SUBJECT,
							"[MangaWorld-Android][" + source + "] v4.14.2");
					startActivitySafely(mActivity, Intent.createChooser(Email, "Choose an Email client :"));
				});
			}
			if (item.iconRes == R.drawable.ic_fan_page) {
				holder.itemView.setOnClickListener(v -> {
					YoYo.with(Techniques.Shake).duration(500).playOn(v);
					try {
						startActivitySafely(mActivity, new Intent(Intent.ACTION_VIEW, Uri.parse(AppHelper.FACEBOOK_PAGE_URL)));
					} catch (Throwable t) {
						t.printStackTrace();
					}
				});
			}
			if (item.iconRes == R.drawable.ic_privacy) {
				holder.itemView.setOnClickListener(v -> {
					YoYo.with(Techniques.Shake).duration(500).playOn(v);
					try {
						startActivitySafely(mActivity, new Intent(Intent.ACTION_VIEW, Uri.parse(AppHelper.PRIVACY_POLICY_URL)));
					} catch (Throwable t) {
						t.printStackTrace();
					}
				});
			}

			// rows with a switch toggle it when the whole row is clicked
			if (item.iconRes == R.drawable.ic_adult_content ||
					item.iconRes == R.drawable.ic_notification ||
					item.iconRes == android.R.drawable.ic_menu_zoom ||
					item.iconRes == R.drawable.rotate_icon ||
					item.iconRes == R.drawable.page_number) {
				// A click anywhere on a switch row calls performClick on the switch, which toggles
				// it and runs the checked-change listener set above.
				holder.itemView.setOnClickListener(v -> {
					holder.switchButton.performClick();
				});
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}

		// On TV the focused row is highlighted; losing focus restores the row's own background.
		if (AppHelper.isTelevision()) {
			// Focus turns the row light grey; losing focus restores the background that binding
			// gave it, by the same icon rules.
			holder.itemView.setOnFocusChangeListener((v, hasFocus) -> {
				if(hasFocus){
					v.setBackgroundColor(Color.LTGRAY);
				}else if (item.iconRes == 0) {
					v.setBackgroundResource(R.drawable.setting_seperator);
				}else if (item.iconRes == R.drawable.manga_world) {
					v.setBackgroundColor(Color.parseColor("#FFFFCC"));
				}else{
					v.setBackgroundColor(Color.WHITE);
				}
			});
		}
	}

	/**
	 * Returns false only for separator rows (icon 0); a position outside the list throws from get.
	 */
	public boolean isEnabled(int position) {
		if (menuItems.get(position).iconRes == 0) return false;
		return true;
	}

	@Override
	public SettingHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		// attachToRoot is false because RecyclerView adds the row view itself.
		View view = inflater.inflate(layoutResourceId, parent, false);
		return new SettingHolder(mActivity, view);
	}

	/**
	 * Logs a fixed marker through the imported Logger, then returns without launching when the
	 * intent is null. Exceptions from startActivity reach the caller, which is why several callers
	 * catch ActivityNotFoundException or Throwable.
	 */
	public static void startActivitySafely(Activity mActivity,Intent intent) {
		Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");if (intent == null) return;
		mActivity.startActivity(intent);
	}

	@Override 
	public int getItemCount() {
		// Separator rows count as items, so the count equals the full size of menuItems.
		return menuItems.size();
	}

}
