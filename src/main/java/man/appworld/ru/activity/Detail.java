/*
 * Shows one manga's details: the cover, status, genres, author, views or rating, the description,
 * the chapter list and a comment page. The manga starts as the static AppHelper.currentManga. If
 * that is gone it is read back from the "CurrentManga" preferences, and it is then merged with
 * stored data through mergeMangaInfo. onCreate fills the header at once and, when a network is
 * available, queues a ChapterLoader. The loader refreshes a copy of the manga on a worker thread
 * and hands it back to showData on the UI thread. The loadDataInfo runnable polls download
 * progress every 30 seconds while a download runs, and the download button's Integer tag holds its
 * state: 0 idle, 1 running, 2 pending.
 */
package man.appworld.ru.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import man.appworld.AppHelper;
import man.appworld.MyWebView;
import man.appworld.MyWebViewClient;
import man.appworld.R;
import man.appworld.ShadowVerticalSpaceItemDecorator;
import man.appworld.VerticalSpaceItemDecorator;
import man.appworld.module.MangaInfo;
import man.appworld.ru.adapter.DetailAdap;
import com.nhaarman.supertooltips.ToolTip;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import app.core.AdManager;
import app.core.MangaRussianSource;
import app.core.RussianDownloadTask;
import com.r0adkll.slidr.model.SlidrConfig;
import com.r0adkll.slidr.Slidr;
import com.r0adkll.slidr.model.SlidrPosition;
import app.core.ImageLoaderTask;
import app.core.MangaJsonStore;
import app.core.TouchFeedbackListener;

import org.apache.commons.io.FileUtils;

/**
 * Created through the manifest, so it has no constructor arguments; everything it shows comes from
 * the static AppHelper state and the JSON store.
 */
public class Detail extends AppCompatActivity {
	/**
	 * Read once when the activity is constructed; it is null when the static field was lost, and
	 * onCreate then restores it before the first merge. Most methods below replace it with the
	 * result of mergeMangaInfo.
	 */
	private MangaInfo manga = AppHelper.currentManga;
	private DetailAdap detailAdapter;
	/**
	 * Passed to the adapter constructor; nothing in this class assigns it again, so the adapter
	 * always gets -1 here.
	 */
	private int selected_position = -1;
	/**
	 * True while the list is scrolling, or after the activity has scrolled to the last read
	 * chapter. It keeps that scroll from repeating and holds back the pending refresh in
	 * onScrolled.
	 */
	private boolean isScroll = false;
	private String htmlComment;
	private MyWebView webComment;
	/**
	 * A pending adapter refresh that the scroll listener carries out and then clears.
	 */
	private boolean isNotifyData = false;
	private ToolTipRelativeLayout toolTipRelativeLayout;
	/**
	 * Created on the thread that constructs the activity, so loadDataInfo's repeats run on the UI
	 * thread.
	 */
	private Handler mHandler = new Handler();
	/**
	 * True until the first onResume ends, so the merge and storage check in onResume only happen
	 * on later resumes.
	 */
	private boolean isInit = true;
	/**
	 * The one progress dialog shared by the main comment view and any pop-up windows; each page
	 * start dismisses the old dialog before showing a new one.
	 */
	private ProgressDialog mProgress;

	private ImageView imgManga;
	private ImageView imgStatus;
	private TextView txtUpdate;
	private TextView txtManga;
	private TextView txtGenres;
	private TextView txtChapters;
	private TextView txtAuthor;
	private TextView txtViews;
	private TextView txtDesc;
	private TextView txtStorage;
	private TextView txtPercent;
	private LinearLayout layoutChapter;
	private LinearLayout layoutComment;
	private TextView lblChapter;
	private TextView lblComment;
	private TextView lblCommentCount;

	private RelativeLayout webLayout;
	private RecyclerView lstDetail;
	private ImageButton btnStorage;
	private ImageButton btnSearchByAuthor;
	private ImageButton btnShowFullDesc;
	private ImageButton btnDownload;

	/**
	 * Finds the views and wires the storage and download buttons. It must run after
	 * setContentView, and before any other method touches these fields.
	 */
	private void initPage() {
		// get control instance
		imgManga = findViewById(R.id.img_manga);
		imgStatus = findViewById(R.id.imgStatus);
		txtUpdate = findViewById(R.id.txt_update);
		txtManga = findViewById(R.id.txt_manga);
		txtGenres = findViewById(R.id.txt_genres);
		txtChapters = findViewById(R.id.txt_chapters);
		txtAuthor = findViewById(R.id.txt_author);
		txtViews = findViewById(R.id.txt_views);
		txtDesc = findViewById(R.id.txt_desc);
		txtStorage = findViewById(R.id.txt_storage);
		txtPercent = findViewById(R.id.txt_percent);
		lstDetail = findViewById(R.id.lst_detail);
		btnStorage = findViewById(R.id.btn_storage);
		btnDownload = findViewById(R.id.btn_download);
		btnShowFullDesc = findViewById(R.id.btn_show_full_desc);
		btnSearchByAuthor = findViewById(R.id.btn_search_by_author);

		layoutChapter = findViewById(R.id.layoutChapter);
		layoutComment = findViewById(R.id.layoutComment);

		lblChapter = findViewById(R.id.lblChapter);
		lblComment = findViewById(R.id.lblComment);
		lblCommentCount = findViewById(R.id.tvCommentCount);

		webLayout = findViewById(R.id.webView2Layout);
		webComment = findViewById(R.id.webComment);
		// A WebView paints white by default; a transparent background lets the themed layout show
		// behind the comment page.
		webComment.setBackgroundColor(Color.TRANSPARENT);

		btnStorage.setOnTouchListener(new TouchFeedbackListener());
		btnDownload.setOnTouchListener(new TouchFeedbackListener());

		// Opens a three-way dialog: yes wipes every downloaded file and resets all chapter states,
		// the neutral button removes only chapters marked read, and no just closes it.
		btnStorage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				YoYo.with(Techniques.Wave).duration(500).playOn(v);
				AlertDialog.Builder builder = new AlertDialog.Builder(Detail.this);
				AlertDialog alertDialog = builder.create();
				alertDialog.setMessage(AppHelper.getStringRes(R.string.confirm_delete_manga_content));
				alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, AppHelper.getStringRes(R.string.yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// This manga's task is cancelled before its folder is emptied, and then
						// the next queued task may start.
						AppHelper.getInstance().cancelTask(manga.name);
						AppHelper.getInstance().startPendingTask();

						// reset status --> normal
						MangaInfo mangaToDeactivate = MangaJsonStore.loadManga(manga.name);
						// The reset is applied to the stored record rather than the in-memory
						// manga; the UI copy is refreshed from the store in the runnable at the
						// end. A null result means nothing was stored, and the reset is skipped.
						if (mangaToDeactivate != null) {
							mangaToDeactivate.isDownloading = false;
							for (MangaInfo.ChapterInfo curChap : mangaToDeactivate.chapterList) {
								curChap.downloadStatus = 0;
								curChap.downloadNumber = 0;
								curChap.imageList.clear();
							}
							mangaToDeactivate.storage = "";
							mangaToDeactivate.loadTime = 0;
							MangaJsonStore.saveManga(mangaToDeactivate);
						}

						// delete all files if exists
						String mangaPath = AppHelper.storageRootPath + "/" + manga.name;
						// Removes every character that is not an ASCII letter, a digit, an
						// underscore, a Cyrillic letter in the ranges а-я or А-Я, '/', '.' or '-'.
						// For example, the name "Наруто: Часть 1" becomes "НарутоЧасть1". The
						// filter is applied to the whole path.
						mangaPath = mangaPath.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
						File mangaFolder = new File(mangaPath);
						try {
							// cleanDirectory empties the folder but keeps it. The folder must
							// resolve to a path strictly inside the storage root, so the root
							// itself, or a path that ".." sends elsewhere, is left alone.
							if (isUnderStorageRoot(mangaFolder)) {
								FileUtils.cleanDirectory(mangaFolder);
							}
						} catch (Throwable ex) {
							Log.e("cleanDirectory", ex.getMessage());
							ex.printStackTrace();
						}

						// modify DOWNLOAD array
						ArrayList<String> downloadingMangaArray = AppHelper.getInstance().getPrefs(Detail.this).getStringList("DOWNLOAD");
						downloadingMangaArray.remove(manga.name);
						AppHelper.getInstance().getPrefs(Detail.this).putStringList("DOWNLOAD", downloadingMangaArray);
						AppHelper.getInstance().setKeepMenu(getApplicationContext(), true);

						// The folder size is recomputed off the UI thread from the same filtered
						// path that was just cleaned.
						AppHelper.lowPriorityExecutor.execute(new AppHelper.StorageSizeLoader(txtStorage, manga.name, mangaPath));

						// mergeMangaInfo pulls in the reset that was just saved, so the adapter
						// redraws every chapter as not downloaded.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								manga = AppHelper.getInstance().mergeMangaInfo(manga);
								detailAdapter.notifyDataSetChanged();
							}
						});
					}
				});
				// Deletes the folder of each chapter marked read; unread chapters and the manga
				// folder itself are kept.
				alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, AppHelper.getStringRes(R.string.confirm_delete_read_chapter), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// delete read content
						for (MangaInfo.ChapterInfo chapter : manga.chapterList) {
							if (chapter.isRead) {
								// The same character filter as in the full wipe is applied, so the
								// path matches the folder name that was stripped on save.
								String chapterPath = AppHelper.storageRootPath + "/" + manga.name + "/" + chapter.name;
								chapterPath = chapterPath.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
								File chapterFolder = new File(chapterPath);
								try {
									// Only a chapter folder inside the manga's own folder is removed.
									if (isUnderStorageRoot(chapterFolder) && chapterFolder.getCanonicalPath().startsWith(new File((AppHelper.storageRootPath + "/" + manga.name).replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "")).getCanonicalPath() + File.separator)) {
										FileUtils.deleteDirectory(chapterFolder);
									}
								} catch (Throwable ex) {
									ex.printStackTrace();
								}
							}
						}

						// get new folder size
						String storageSize = "";
						// If anything below throws, storageSize stays "" and is saved that way,
						// and loadDataInfo later treats it as unknown and recomputes it.
						String mangaPath = AppHelper.storageRootPath + "/" + manga.name;
						try {
							mangaPath = mangaPath.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
							File downloadFolder = new File(mangaPath);
							long bytes = 0;
							if (downloadFolder.exists()) {
								bytes = FileUtils.sizeOfDirectory(downloadFolder);
							}
							// commons-io rounds down to whole units: 1536000 bytes gives "1 MB",
							// and an empty or missing folder gives "0 bytes", the text
							// loadDataInfo checks for.
							storageSize = FileUtils.byteCountToDisplaySize(bytes);
						} catch (Throwable ex) {
							ex.printStackTrace();
						}

						// update chapter status in manga file
						manga = AppHelper.getInstance().mergeMangaInfo(manga);
						// This runs after a fresh merge, so the reset applies to the latest stored
						// chapter states. It uses each chapter's isRead from that merged copy.
						for (MangaInfo.ChapterInfo curChap : manga.chapterList) {
							if (curChap.isRead) {
								curChap.downloadStatus = 0;
								curChap.downloadNumber = 0;
								curChap.imageList.clear();
							}
						}
						manga.storage = storageSize;
						manga.loadTime = 0;
						MangaJsonStore.saveManga(manga);
						runOnUiThread(() -> {
							txtStorage.setText(manga.storage);
							detailAdapter.notifyDataSetChanged();
						});
					}
				});
				alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, AppHelper.getStringRes(R.string.no), (dialog, which) -> dialog.dismiss());
				alertDialog.show();
			}
		});

		// The tag must already be set before the first click; onCreate sets it in every branch.
		// With tag 0 the button starts a download, and with tag 1 or 2 it cancels.
		btnDownload.setOnClickListener(v -> {
			YoYo.with(Techniques.Wave).duration(500).playOn(v);
			if ((Integer) btnDownload.getTag() == 0) {
				AdManager.showAd(Detail.this);
				// The static field is how AddDownload receives the manga; its result comes back in
				// onActivityResult.
				AppHelper.currentManga = AppHelper.getInstance().mergeMangaInfo(manga);
				startActivityForResult(new Intent(Detail.this, AddDownload.class), 0);
			} else {
				// change image button
				btnDownload.setImageResource(R.drawable.ic_file_download_white_24dp);
				// The tag goes back to 0 together with the icon, so the next click opens
				// AddDownload again.
				btnDownload.setTag(0);

				AppHelper.getInstance().cancelTask(manga.name);
				AppHelper.getInstance().startPendingTask();

				// Only the stored record's isDownloading flag is cleared here; chapter states and
				// files are kept, unlike the storage button's full wipe.
				MangaInfo storedManga = MangaJsonStore.loadManga(manga.name);
				if (storedManga != null) {
					storedManga.isDownloading = false;
					MangaJsonStore.saveManga(storedManga);
				}
			}
		});
	}

	/**
	 * Compares canonical paths, which resolve ".." and symbolic links. The root gets a trailing
	 * separator, so the root itself and a sibling such as "root2" both return false. An
	 * IOException, or a null root path (new File(null) throws), also returns false.
	 */
	private static boolean isUnderStorageRoot(File target) {
		try {
			String root = new File(AppHelper.storageRootPath).getCanonicalPath();
			String prefix = root.endsWith(File.separator) ? root : root + File.separator;
			return target.getCanonicalPath().startsWith(prefix);
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * Any request code is accepted. RESULT_OK, which comes from AddDownload, starts a
	 * RussianDownloadTask. After that, if the manga is marked downloading, the button shows
	 * pending (tag 2, spinner) or running (tag 1, pause) and polling starts.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == Activity.RESULT_OK) {
			manga.isDownloading = true;
			AppHelper.getInstance().startTask(manga.name, new RussianDownloadTask(manga.name));
			AdManager.loadAds(Detail.this);
		}

		// This check also runs when AddDownload was cancelled, so a download that was already
		// running still gets its icon refreshed.
		if (manga.isDownloading) {
			if (AppHelper.getInstance().isTaskPending(manga.name)) {
				btnDownload.setTag(2);
				btnDownload.setImageResource(R.drawable.ic_spinner_black_24dp);
			} else {
				// already downloading
				btnDownload.setImageResource(R.drawable.ic_pause_white_24dp);
				btnDownload.setTag(1);
			}
			// Calling the runnable directly starts the 30-second polling chain; the runnable first
			// removes any queued copy, so two chains never run side by side.
			loadDataInfo.run();
		}
	}

	/**
	 * Runs on the UI thread after ChapterLoader has copied its result in. It merges with the
	 * store, applies the adult filter, refreshes the header, and moves the list to the last
	 * chapter read.
	 */
	private void showData() {
		manga = AppHelper.getInstance().mergeMangaInfo(manga);
		// Opening the detail page clears the "new" mark, and the change is saved right away,
		// before the filter below can empty the shown chapter list.
		manga.isNew = false;
		MangaJsonStore.saveManga(manga);

		// Only runs when genres are present and adult content is off. Any adult genre found as a
		// case-insensitive substring marks the manga; clearing the list hides every chapter, while
		// the store keeps them because of the save above.
		if (!AppHelper.isBlank(manga.genres) && !AppHelper.getInstance().isAdultContentEnabled(AppHelper.getInstance().getCurrentActivity())) {
			boolean isAdultManga = false;
			for (String adultGenre : MangaRussianSource.adultGenres) {
				if (AppHelper.containsIgnoreCase(manga.genres, adultGenre)) {
					isAdultManga = true;
				}
			}
			if (isAdultManga) {
				Toast.makeText(AppHelper.getInstance().getCurrentActivity(), AppHelper.getStringRes(R.string.cannot_display_adult_content), Toast.LENGTH_LONG).show();
				manga.chapterList.clear();
			}
		}

		// The adapter is told about the new or emptied list before the header views below are
		// updated.
		detailAdapter.notifyDataSetChanged();

		AppHelper.normalExecutor.execute(new ImageLoaderTask(imgManga, manga.link, manga.imgLink, manga.name + ".jpg", AppHelper.currentDownloadPath, "1"));
		if (AppHelper.getStringRes(R.string.manga_status_completed).equalsIgnoreCase(manga.status)) {
			imgStatus.setImageResource(R.drawable.ic_complete_status_24dp);
		} else {
			imgStatus.setImageResource(R.drawable.ic_cloud_logo_complete_24dp);
		}

		if (manga.updateDate != null && !manga.updateDate.isEmpty()) {
			txtUpdate.setVisibility(View.VISIBLE);
			txtUpdate.setText(manga.updateDate);
		} else {
			txtUpdate.setVisibility(View.INVISIBLE);
		}

		// This uses the list size after the filter, so a filtered manga shows "0" chapters.
		txtChapters.setText(manga.chapterList.size() + " " + AppHelper.getStringRes(R.string.chapter_name).toLowerCase());
		txtGenres.setText(manga.genres);
		txtAuthor.setText(manga.author);
		txtDesc.setText(manga.desc);
		txtDesc.setMovementMethod(new ScrollingMovementMethod());

		// 100 characters is the cut-off: an 80-character description hides the expand button.
		// INVISIBLE keeps its space in the layout, unlike GONE, which the author button uses.
		if (manga.desc.length() < 100) {
			btnShowFullDesc.setVisibility(View.INVISIBLE);
		} else {
			btnShowFullDesc.setVisibility(View.VISIBLE);
		}

		if (manga.author.isEmpty()) {
			btnSearchByAuthor.setVisibility(View.GONE);
		} else {
			btnSearchByAuthor.setVisibility(View.VISIBLE);
		}

		// genres & author can be long --> only one line & scroll
		txtGenres.setSingleLine();
		txtGenres.setSelected(true);
		txtAuthor.setSingleLine();
		txtAuthor.setSelected(true);

		AppHelper.normalExecutor.execute(new ImageLoaderTask(imgManga, manga.link, manga.imgLink, manga.name + ".jpg", AppHelper.currentDownloadPath, "1"));
		// In these preferences, "DATE-" plus the name keeps the update date last seen, and the
		// bare manga name holds the name of the last chapter read.
		SharedPreferences settings = getSharedPreferences("MangaRussianInfo", Context.MODE_PRIVATE);
		settings.edit().putString("DATE-" + manga.name, manga.updateDate).apply();

		String lastChapterName = settings.getString(manga.name, "");
		if (!lastChapterName.isEmpty()) {
			// Finds the index of the first chapter whose name matches, ignoring case. In [Ch3,
			// Ch2, Ch1], "ch2" gives 1. When nothing matches, the loop ends at the list size,
			// which skips the scroll but is still passed to setSelectedPos.
			int lastChapterPosition = 0;
			for (MangaInfo.ChapterInfo curChap : manga.chapterList) {
				if (curChap.name.equalsIgnoreCase(lastChapterName)) {
					break;
				}
				lastChapterPosition++;
			}
			// isScroll limits this to one automatic scroll until it is reset by refreshData,
			// onResume or the end of a scroll.
			if (lastChapterPosition < manga.chapterList.size() && !isScroll) {
				lstDetail.smoothScrollToPosition(lastChapterPosition);
				isScroll = true;
			}
			detailAdapter.setSelectedPos(lastChapterPosition);
		}

		detailAdapter.isLoading = false;

		// The scroll listener carries out this refresh on its next onScrolled call while the list
		// is not scrolling.
		isNotifyData = true;
	}

	/**
	 * A single thread runs ChapterLoaders one at a time, in the order they were queued; onDestroy
	 * shuts it down.
	 */
	private Executor detailExecutor = Executors.newSingleThreadExecutor();
	/**
	 * Fetches chapter data for a copy of the manga on the executor thread, recounts which
	 * downloaded images exist on disk, and then posts the copy to the UI thread.
	 */
	private class ChapterLoader implements Runnable {
		/**
		 * run checks this reference, so a result for an activity that is gone or finishing is
		 * dropped instead of shown.
		 */
		private WeakReference<Detail> activityRef;
		private String[] sources;
		private MangaInfo manga;

		public ChapterLoader(Detail activity, String... source) {
			if (activity != null) {
				activityRef = new WeakReference<>(activity);
			}

			// A copy: the load changes it on the worker thread, so the list the adapter reads is
			// left alone until showDataOnUi hands the result over on the UI thread.
			manga = MangaJsonStore.parseManga(MangaJsonStore.serializeManga(activityRef.get().manga));
			// Only the first source is used in loadChapterStatus; an empty array makes source[0]
			// throw, the exception is caught, and the chapter list comes back unchanged.
			sources = source;
		}

		/**
		 * Works on the copy only. When anything throws, the list is returned in whatever state the
		 * loop had reached.
		 */
		private List<MangaInfo.ChapterInfo> loadChapterStatus(String... source) {
			try {
				String curSource = source[0];

				MangaRussianSource.getInstance().loadMangaInfo(manga.name, manga, curSource);
				// Local files are only recounted for manga on the "DOWNLOAD" list; for any other
				// manga, storage is set to "".
				if (AppHelper.getInstance().getPrefsHelper().getStringList("DOWNLOAD").contains(manga.name)) {
					for (MangaInfo.ChapterInfo curChapter : manga.chapterList) {
						// A chapter marked complete is first demoted to 1, so it stays 2 only if
						// the count below finds every image again.
						if (curChapter.downloadStatus == 2) {
							curChapter.downloadStatus = 1;
						}

						// For example, with 20 listed images of which 20 are found, downloadNumber
						// is 20 and the status becomes 2; with 12 found, downloadNumber is 12 and
						// the status stays 1 or 0. An empty image list gives 0 and never 2.
						int count = 0;
						for (MangaInfo.ImageInfo imageInfo : curChapter.imageList) {
							String imgFullPath = AppHelper.findLocalFile(imageInfo.name, AppHelper.storageRootPath);
							if (imgFullPath != null) {
								count++;
							}
						}

						curChapter.downloadNumber = count;
						if (count > 0 && count == curChapter.imageList.size()) {
							curChapter.downloadStatus = 2;
						}

						// A chapter with no recorded progress whose folder still exists under the
						// manga's folder counts as started, and that marks the whole manga as
						// downloading.
						if (curChapter.downloadStatus == 0 &&
								AppHelper.fileExistsInStorage(manga.name + "/" + curChapter.name, AppHelper.storageRootPath)) {
							curChapter.downloadStatus = 1;
							manga.isDownloading = true;
						}
					}
					manga.storage = AppHelper.getInstance().getStorageSize(AppHelper.storageRootPath + "/" + manga.name);
				} else {
					manga.storage = "";
				}
				return manga.chapterList;
			} catch (Throwable ex) {
				ex.printStackTrace();
			}
			return manga.chapterList;
		}

		@Override
		public void run() {
			// A null reference means the loader was built without an activity, and it does
			// nothing. Otherwise the load runs first, and the activity is checked again only
			// afterwards, because the load can take long enough for the activity to finish.
			if (activityRef != null) {
				loadChapterStatus(sources);
				final Detail detail = activityRef.get();
				if (detail != null && !detail.isFinishing() && !detail.isDestroyed()) {
					detail.runOnUiThread(() -> showDataOnUi(detail, manga));
				}
			}
		}

		/**
		 * Runs on the UI thread, so the adapter never sees the list while it is being changed. The
		 * current list is emptied, copyMangaFields takes the loaded values, and showData merges,
		 * saves and redraws.
		 */
		private static void showDataOnUi(Detail detail, MangaInfo loaded) {
			detail.manga.chapterList.clear();
			AppHelper.getInstance().copyMangaFields(detail.manga, loaded);
			detail.showData();
		}
	}

	public void searchByAuthor(View view) {
		YoYo.with(Techniques.Wave).duration(500).playOn(view);
		// SearchByAuthor reads the author from this static field, while the link travels in the
		// intent.
		AppHelper.lastAuthor = manga.author;
		Intent i = new Intent(Detail.this, SearchByAuthor.class);
		// the author's page, which MangaRussianSource keeps in note
		i.putExtra("AuthorLink", manga.note);
		startActivity(i);
	}

	/**
	 * Reschedules itself every 30 000 ms while the manga is downloading, and onPause cancels it.
	 * When the manga is not downloading it clears the percentage and returns the button to idle
	 * (tag 0), which ends the chain.
	 */
	private Runnable loadDataInfo = new Runnable() {
		@Override
		public void run() {
			// Removing the queued copy first lets onResume and onActivityResult call run directly
			// without starting a second chain.
			mHandler.removeCallbacks(loadDataInfo);
			if (manga.isDownloading) {
				manga = AppHelper.getInstance().mergeMangaInfo(manga);
				// The percentage is computed off the UI thread from the freshly merged manga.
				AppHelper.lowPriorityExecutor.execute(new AppHelper.PercentTextUpdater(txtPercent, manga));
				mHandler.postDelayed(loadDataInfo, 30000L);
			} else {
				txtPercent.setText("");
				btnDownload.setImageResource(R.drawable.ic_file_download_white_24dp);
				btnDownload.setTag(0);
			}

			// An empty size, or commons-io's "0 bytes", counts as unknown and is measured again;
			// any other cached value is shown as it is.
			if (manga.storage.isEmpty() || manga.storage.contentEquals("0 bytes")) {
				AppHelper.lowPriorityExecutor.execute(new AppHelper.StorageSizeLoader(txtStorage, manga.name, AppHelper.storageRootPath + "/" + manga.name));
			} else {
				txtStorage.setText(manga.storage);
			}
		}
	};

	/**
	 * Clears the scroll flag so the next showData or onResume may scroll again, flags a list
	 * refresh, merges the stored state, and measures the storage folder again.
	 */
	public void refreshData () {
		isScroll = false;
		isNotifyData = true;
		manga = AppHelper.getInstance().mergeMangaInfo(manga);
		AppHelper.lowPriorityExecutor.execute(new AppHelper.StorageSizeLoader(txtStorage, manga.name, AppHelper.storageRootPath + "/" + manga.name));
		detailAdapter.notifyDataSetChanged();
	}

	/**
	 * The order matters: the theme is applied before setContentView, initPage runs before any view
	 * field is used, and the manga is restored before the first merge reads it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppHelper.applyThemeById(this, AppHelper.getInstance().getThemeIndex(Detail.this));
		setContentView(R.layout.activity_detail);

		// A null source code means the static state was lost. The source is read from the
		// "RootInfo" preferences in lower case, with "" when absent, and the locale is set from
		// it.
		if (AppHelper.currentSourceCode == null) {
			String source = getSharedPreferences("RootInfo", Context.MODE_PRIVATE).getString("MANGA-SOURCE", "").toLowerCase();
			AppHelper.setLocale(getApplicationContext(), source);
			AppHelper.currentSourceCode = source;
		}
		// These static names are set before any getPrefs call below, so every AppHelper
		// preferences lookup from here on uses the MangaRussian stores.
		AppHelper.prefsName = "MangaRussianInfo";
		AppHelper.DEFAULT_PREFS_NAME = "MangaRussian_preferences";

		// Lets the user close the activity by dragging from the left edge, within the first 10% of
		// the width; the black scrim fades from 0.8 alpha to clear as the page slides.
		Slidr.attach(this, new SlidrConfig.Builder()
				.position(SlidrPosition.LEFT)
				.sensitivity(1.0f)
				.scrimColor(Color.BLACK)
				.scrimStartAlpha(0.8f)
				.scrimEndAlpha(0f)
				.velocityThreshold(2400f)
				.distanceThreshold(0.25f)
				.edge(true)
				.edgeSize(0.1f)
				.build());

		initPage();
		lblChapter.setText(AppHelper.getStringRes(R.string.chapter_name));
		lblComment.setText(AppHelper.getStringRes(R.string.comment_name));

		// onRestoreData only fills the manga when a saved bundle exists.
		if (manga == null) {
			onRestoreData(savedInstanceState);
		}

		manga = AppHelper.getInstance().mergeMangaInfo(manga);
		// Only the title shown has "&amp;" turned back into "&"; the action bar and all stored
		// keys keep the raw name.
		txtManga.setText(manga.name.replaceAll("&amp;","&"));
		txtGenres.setText(manga.genres);
		txtAuthor.setText(manga.author);
		txtChapters.setText(manga.chapterList.size() + " " + AppHelper.getStringRes(R.string.chapter_name).toLowerCase());
		txtViews.setText(manga.views);
		if (!AppHelper.isBlank(manga.views)) {
			if (!AppHelper.isBlank(manga.views)) {
				try {
					// Keeps only the digits, so "12 345 просмотров" becomes "12345". No digits at
					// all, or more than a long can hold, makes Long.valueOf throw; the exception
					// is caught, and the raw views text set above stays.
					String tmpText = manga.views.replaceAll("[^\\d]", "");
					// Groups by threes using the default locale's separator; with US symbols,
					// 1234567 gives "1,234,567".
					DecimalFormat formatter = new DecimalFormat("#,###,###");
					txtViews.setText(formatter.format(Long.valueOf(tmpText)) + " views");
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			} else if (!AppHelper.isBlank(manga.rate)) {
				String tmpText = AppHelper.formatRatingStars(manga.rate);
				txtViews.setText(tmpText);
			}
		} else {
			// When there is no view count, the rating is shown as stars instead, if one exists.
			if (!AppHelper.isBlank(manga.rate)) {
				String tmpText = AppHelper.formatRatingStars(manga.rate);
				txtViews.setText(tmpText);
			}
		}
		// A placeholder until a StorageSizeLoader or the cached size from loadDataInfo replaces
		// it.
		txtStorage.setText("...KB");
		if (manga.updateDate != null && !manga.updateDate.isEmpty()) {
			txtUpdate.setVisibility(View.VISIBLE);
			txtUpdate.setText(manga.updateDate);
		} else {
			txtUpdate.setVisibility(View.INVISIBLE);
		}
		txtDesc.setText(manga.desc);

		if (manga.desc.length() < 100) {
			btnShowFullDesc.setVisibility(View.INVISIBLE);
		} else {
			btnShowFullDesc.setVisibility(View.VISIBLE);
		}

		if (manga.author.isEmpty()) {
			btnSearchByAuthor.setVisibility(View.GONE);
		} else {
			btnSearchByAuthor.setVisibility(View.VISIBLE);
		}

		if (!AppHelper.isBlank(manga.imgLink)) {
			AppHelper.normalExecutor.execute(new ImageLoaderTask(imgManga, manga.link, manga.imgLink, manga.name + ".jpg", AppHelper.currentDownloadPath, "1"));
		}
		if (AppHelper.getStringRes(R.string.manga_status_completed).equalsIgnoreCase(manga.status)) {
			imgStatus.setImageResource(R.drawable.ic_complete_status_24dp);
		} else {
			imgStatus.setImageResource(R.drawable.ic_cloud_logo_complete_24dp);
		}

		// The adapter receives the merged manga object. Later code that swaps manga for a new
		// merge result tells the adapter through notifyDataSetChanged.
		detailAdapter = new DetailAdap(Detail.this, manga, selected_position);

		lstDetail.setAdapter(detailAdapter);
		lstDetail.setLayoutManager(new LinearLayoutManager(this));
		lstDetail.addItemDecoration(new ShadowVerticalSpaceItemDecorator(this, 0));
		lstDetail.addItemDecoration(new VerticalSpaceItemDecorator(2));
		lstDetail.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
				// The pending refresh is only applied while the list is not scrolling, and once
				// applied the flag is cleared so it runs once.
				if (isNotifyData && !isScroll) {
					detailAdapter.notifyDataSetChanged();
					isNotifyData = false;
				}
			}

			@Override
			public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
				// Any state other than idle, whether dragging or settling, counts as scrolling.
				isScroll = newState != RecyclerView.SCROLL_STATE_IDLE;
			}
		});

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(manga.name);

		// Without a network, the list shows only the merged stored data, and showData never runs
		// for this visit.
		if (AppHelper.isNetworkAvailable(Detail.this)) {
			detailExecutor.execute(new ChapterLoader(Detail.this, manga.link));
		}

		txtDesc.setMovementMethod(new ScrollingMovementMethod());

		// Sets the tag in every branch, which the cast in the download click handler relies on. 2
		// means pending, 1 means running, 0 means idle.
		if (manga.isDownloading) {
			if (AppHelper.getInstance().isTaskPending(manga.name)) {
				btnDownload.setTag(2);
				btnDownload.setImageResource(R.drawable.ic_spinner_black_24dp);
			} else {
				// already downloading
				btnDownload.setImageResource(R.drawable.ic_pause_white_24dp);
				btnDownload.setTag(1);
			}
		} else {
			btnDownload.setImageResource(R.drawable.ic_file_download_white_24dp);
			btnDownload.setTag(0);
		}

		// Spaces become hyphens, e.g. "One Piece" gives ".../MangaRussian/One-Piece". The same page
		// URL is built in initDataComment, so the comment count and the comment thread refer to
		// the same page.
		String url = AppHelper.HTTP_HOME_URL + "MangaRussian/" + manga.name.replaceAll(" ", "-");
		// The loader calls back off the UI thread, so the label is updated through runOnUiThread
		// and stays hidden until a count arrives.
		AppHelper.lowPriorityExecutor.execute(new AppHelper.FacebookCommentsLoader(url, comments -> this.runOnUiThread(() -> {
			lblCommentCount.setVisibility(View.VISIBLE);
			lblCommentCount.setText(comments);
		})));
	}

	/**
	 * Runs each time the comment tab is shown: it configures the WebView, installs the clients,
	 * and loads the comments page for this manga.
	 */
	public void initDataComment () {
		WebSettings settings = webComment.getSettings();
		// Cookies, including third-party ones on Lollipop and later, are accepted for the comment
		// view.
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			cookieManager.setAcceptThirdPartyCookies(webComment, true);
		}
		settings.setJavaScriptEnabled(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setSupportMultipleWindows(true);
		settings.setBuiltInZoomControls(true);
		settings.setDomStorageEnabled(true);
		webComment.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		settings.setLoadWithOverviewMode(true);
		settings.setUseWideViewPort(true);
		// Pages served over HTTPS may not load HTTP content.
		settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
		settings.setSupportZoom(true);
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			webComment.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_BOUND, true);
		}
		webComment.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

		// Every page start replaces the shared progress dialog; onProgressChanged dismisses it.
		webComment.setWebViewClient(new MyWebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				try {
					if (mProgress != null) {
						mProgress.dismiss();
					}
					// Not indeterminate, and cancelable, so the user can dismiss it with Back. It
					// is attached to whatever activity AppHelper reports as current.
					mProgress = ProgressDialog.show(AppHelper.getInstance().getCurrentActivity(), null, AppHelper.getStringRes(R.string.loading_data), false, true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		// Handles pop-up windows that the page opens, since multiple windows are enabled above.
		webComment.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onCloseWindow(WebView window) {
				// Closing a pop-up removes and destroys its view, hides the keyboard, and shows
				// the main comment view again.
				webLayout.removeView(window);
				InputMethodManager imm = (InputMethodManager) AppHelper.getInstance().getCurrentActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(window.getWindowToken(), 0);
				window.destroy();

				webComment.setVisibility(View.VISIBLE);
				webComment.requestFocus();
			}

			// Opens a pop-up in a new full-size view stacked inside webLayout, while the main view
			// is hidden.
			@Override
			public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
				WebView newWindow = new MyWebView(AppHelper.getInstance().getCurrentActivity());
				newWindow.getSettings().setJavaScriptEnabled(true);
				newWindow.getSettings().setSupportZoom(true);
				newWindow.getSettings().setBuiltInZoomControls(true);
				newWindow.getSettings().setDomStorageEnabled(true);
				newWindow.getSettings().setLoadWithOverviewMode(true);
				newWindow.getSettings().setUseWideViewPort(true);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					newWindow.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_BOUND, true);
				}
				newWindow.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

				newWindow.setWebViewClient(new MyWebViewClient() {
					@Override
					public void onPageStarted(WebView view, String url, Bitmap favicon) {
						try {
							if (mProgress != null) {
								mProgress.dismiss();
							}
							mProgress = ProgressDialog.show(AppHelper.getInstance().getCurrentActivity(), null, AppHelper.getStringRes(R.string.loading_data), false, true);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
				// The pop-up reuses this chrome client, so its own pop-ups and its close request
				// are handled by the same code.
				newWindow.setWebChromeClient(this);
				newWindow.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
				// Index 0 places it first in webLayout's children; the main view is set to GONE
				// just below, so the pop-up is what shows.
				webLayout.addView(newWindow, 0);
				newWindow.requestFocus();
				webComment.setVisibility(View.GONE);

				// The WebView hands over a WebViewTransport in resultMsg.obj. Setting the new view
				// and sending the message tells it to load the pop-up there, and returning true
				// reports that a window was created.
				WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
				transport.setWebView(newWindow);
				resultMsg.sendToTarget();
				return true;
			}

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// Only a complete load closes the dialog; a page that never reaches 100 leaves it
				// open until the user cancels it.
				if (newProgress == 100) {
					if (mProgress != null) {
						mProgress.dismiss();
					}
				}
			}
		});

		// Maps the language to a country part: "vi" gives "vi_VN", "zh" gives "zh_CN", and other
		// codes repeat in upper case, e.g. "th" gives "th_TH", and "ar" gives "ar_AR".
		String lang = AppHelper.currentSourceCode.toUpperCase();
		// Arabic is already "AR" after the upper-casing.
		if (lang.equalsIgnoreCase("AR")) {
			lang = "AR";
		}
		if (lang.equalsIgnoreCase("VI")) {
			lang = "VN";
		} else if (lang.equalsIgnoreCase("ZH")) {
			lang = "CN";
		}

		// For example, source "vi" gives "vi_VN".
		final String locale = AppHelper.currentSourceCode.toLowerCase() + "_" + lang;
		// The same page URL that onCreate uses for the comment count.
		String url = AppHelper.HTTP_HOME_URL + "MangaRussian/" + manga.name.replaceAll(" ", "-");

		try {
			// The whole URL is encoded so it can sit inside another URL: ':' becomes "%3A" and '/'
			// becomes "%2F". If encoding fails, the unencoded URL is used.
			url = URLEncoder.encode(url, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// The format's three placeholders are filled in order: the page URL twice, then the
		// locale.
		htmlComment = String.format(AppHelper.FB_COMMENTS_URL, url, url, locale);
		webComment.loadUrl(htmlComment);
	}

	/**
	 * When the activity receives the orientation change itself, it switches to the matching ad
	 * layout; any other orientation value leaves the ads as they are.
	 */
	@Override
	public void onConfigurationChanged(@NonNull Configuration newConfig) {
		super.onConfigurationChanged (newConfig);

		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			AdManager.showLandscapeAd(Detail.this);
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			AdManager.showPortraitAd(Detail.this);
		}
	}

	/**
	 * The icons and checked state reflect whether the manga is on the "FAVORITES" and "FOLLOW"
	 * lists; onOptionsItemSelected uses the checked state as the toggle.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.customdetailmenu, menu);

		ArrayList<String> favoritesList = AppHelper.getInstance().getPrefs(Detail.this).getStringList("FAVORITES");
		if (favoritesList.contains(manga.name)) {
			MenuItem item = menu.findItem(R.id.action_favorite);
			item.setIcon(R.drawable.ic_star_white_24dp);
			item.setChecked(true);
		}

		ArrayList<String> followList = AppHelper.getInstance().getPrefs(Detail.this).getStringList("FOLLOW");
		if (followList.contains(manga.name)) {
			MenuItem item = menu.findItem(R.id.action_follow);
			item.setIcon(R.drawable.ic_bookmark_white_24dp);
			item.setChecked(true);
		}

		return true;
	}

	/**
	 * Frees the ads and the comment view, and stops the loader executor from taking new work.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		AdManager.destroy(Detail.this);

		// A ChapterLoader that is already running still finishes after shutdown, but its run then
		// finds the activity destroyed and posts nothing.
		AppHelper.getInstance().releaseWebView(webComment);
		((ExecutorService) detailExecutor).shutdown();
		finishAndRemoveTask();
	}

	/**
	 * Home goes back, and favorite and follow each toggle the manga's entry in their preference
	 * list.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// close this activity and return to previous activity (if there is any)
				try {
					// The catch handles the IllegalStateException that onBackPressed may throw by
					// finishing the activity.
					super.onBackPressed();
				} catch (IllegalStateException ex) {
					finish();
				}
				return true;
			case R.id.action_favorite:
				// Removing an entry only edits the preference list; the stored manga record stays.
				if (item.isChecked()) {
					item.setIcon(R.drawable.ic_star_border_white_24dp);
					item.setChecked(false);

					// update favorites list
					ArrayList<String> favoritesList = AppHelper.getInstance().getPrefs(Detail.this).getStringList("FAVORITES");
					favoritesList.remove(manga.name);
					AppHelper.getInstance().getPrefs(Detail.this).putStringList("FAVORITES", favoritesList);
					AppHelper.getInstance().setKeepMenu(Detail.this, true);
				} else {
					item.setIcon(R.drawable.ic_star_white_24dp);
					item.setChecked(true);

					// update favorites list
					ArrayList<String> favoritesList = AppHelper.getInstance().getPrefs(Detail.this).getStringList("FAVORITES");
					// Removing before adding keeps one entry per name and puts it first: adding
					// "B" to ["A","B"] gives ["B","A"].
					favoritesList.remove(manga.name);
					favoritesList.add(0, manga.name);
					AppHelper.getInstance().getPrefs(Detail.this).putStringList("FAVORITES", favoritesList);

					// A chapter list the adult filter emptied is not saved over the stored one.
					if (!manga.chapterList.isEmpty() || !MangaJsonStore.hasManga(manga.name)) {
						MangaJsonStore.saveManga(manga);
					}
				}

				return true;
			case R.id.action_follow:
				if (item.isChecked()) {
					item.setIcon(R.drawable.ic_bookmark_border_white_24dp);
					item.setChecked(false);

					// update follow list
					ArrayList<String> followList = AppHelper.getInstance().getPrefs(Detail.this).getStringList("FOLLOW");
					followList.remove(manga.name);
					AppHelper.getInstance().getPrefs(Detail.this).putStringList("FOLLOW", followList);
					AppHelper.getInstance().setKeepMenu(Detail.this, true);
				} else {
					item.setIcon(R.drawable.ic_bookmark_white_24dp);
					item.setChecked(true);

					// update follow list
					ArrayList<String> followList = AppHelper.getInstance().getPrefs(Detail.this).getStringList("FOLLOW");
					// The same remove-then-insert-at-0 ordering as favorites, so the most recently
					// followed manga comes first.
					followList.remove(manga.name);
					followList.add(0, manga.name);
					AppHelper.getInstance().getPrefs(Detail.this).putStringList("FOLLOW", followList);

					// A chapter list the adult filter emptied is not saved over the stored one.
					if (!manga.chapterList.isEmpty() || !MangaJsonStore.hasManga(manga.name)) {
						MangaJsonStore.saveManga(manga);
					}
				}

				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// activity not visible --> need to stop refresh data
		mHandler.removeCallbacks(loadDataInfo);
	}

	/**
	 * Refreshes the ad layout and the list, starts the download poll, re-reads storage on later
	 * resumes, applies the saved orientation, and scrolls to the last chapter read.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			AdManager.showPortraitAd(Detail.this);
		} else {
			AdManager.showLandscapeAd(Detail.this);
		}

		// Clearing the flag allows one automatic scroll to the last read chapter on every resume.
		isScroll = false;
		detailAdapter.notifyDataSetChanged();
		// Restarts the poll that onPause cancelled.
		loadDataInfo.run();

		if (!isInit) {
			manga = AppHelper.getInstance().mergeMangaInfo(manga);
			if (manga.storage.isEmpty() || manga.storage.contentEquals("0 bytes")) {
				AppHelper.lowPriorityExecutor.execute(new AppHelper.StorageSizeLoader(txtStorage, manga.name, AppHelper.storageRootPath + "/" + manga.name));
			} else {
				txtStorage.setText(manga.storage);
			}
		}
		isInit = false;

		try {
			// Any failure to apply the saved orientation is caught, so the rest of the resume goes
			// on.
			setRequestedOrientation(AppHelper.getInstance().getScreenOrientation(this));
		} catch (Throwable ex) {
			ex.printStackTrace();
		}

		// With no chapters, which includes a list emptied by the adult filter, there is nothing to
		// scroll to.
		if (manga.chapterList.size() == 0) {
			return;
		}

		SharedPreferences settings = getSharedPreferences("MangaRussianInfo", Context.MODE_PRIVATE);
		String lastChapterName = settings.getString(manga.name, "");
		if (!lastChapterName.isEmpty()) {
			// The same search as in showData: for [Ch3, Ch2, Ch1] and "ch2" it gives 1, and no
			// match gives the list size.
			int lastChapterPosition = 0;
			for (MangaInfo.ChapterInfo curChap : manga.chapterList) {
				if (curChap.name.equalsIgnoreCase(lastChapterName)) {
					break;
				}
				lastChapterPosition++;
			}

			try {
				if (lastChapterPosition < manga.chapterList.size() && !isScroll) {
					lstDetail.smoothScrollToPosition(lastChapterPosition);
					isScroll = true;
				}
				detailAdapter.setSelectedPos(lastChapterPosition);
				isNotifyData = true;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * The manga is too large for the bundle, so it is saved as JSON in the "CurrentManga"
	 * preferences. The bundle only carries the two storage paths and the ad flag.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		String mangaString = MangaJsonStore.serializeManga(manga);
		getSharedPreferences("CurrentManga", Context.MODE_PRIVATE).edit()
				.putString("MangaInfo", mangaString)
				.apply();
		outState.putString("COVER_PATH", AppHelper.currentDownloadPath);
		outState.putString("STORE_PATH", AppHelper.storageRootPath);
		outState.putBoolean("DisableAds", AdManager.adsRemoved);
		// Always call the superclass so it can save the view hierarchy state
		super.onSaveInstanceState(outState);
	}

	/**
	 * Restores static state after the process is recreated, and does nothing without a saved
	 * bundle. The manga is only parsed when it is still null, and missing path keys set the static
	 * paths to null.
	 */
	public void onRestoreData(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			if (manga == null) {
				manga = MangaJsonStore.parseManga(getSharedPreferences("CurrentManga", Context.MODE_PRIVATE).getString("MangaInfo", ""));
			}
			AppHelper.currentDownloadPath = savedInstanceState.getString("COVER_PATH");
			AppHelper.storageRootPath = savedInstanceState.getString("STORE_PATH");
			// Only ever sets the flag to true; a saved false leaves the current value.
			if (savedInstanceState.getBoolean("DisableAds", false)) {
				AdManager.adsRemoved = true;
			}
		}
	}

	/**
	 * Click handler that scrolls smoothly to the first chapter.
	 */
	public void gotoTop (View view) {
		YoYo.with(Techniques.Wave).duration(500).playOn(view);
		if (lstDetail != null) {
			lstDetail.smoothScrollToPosition(0);
		}
	}

	public void gotoBottom (View view) {
		YoYo.with(Techniques.Wave).duration(500).playOn(view);
		try {
			if (lstDetail != null) {
				// An empty list gives position -1; any exception the scroll throws is caught.
				lstDetail.smoothScrollToPosition(manga.chapterList.size() - 1);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Marks the chapter tab with the accent color and the comment tab with the background color,
	 * shows the list in place of the comment view, and hides the keyboard. A null view is allowed
	 * and skips the animation.
	 */
	public void showChapter (View view) {
		Resources.Theme theme = getTheme();
		TypedValue TVcolorAccent = new TypedValue();
		TypedValue TVwindowBackground = new TypedValue();
		// With resolveRefs true, a theme attribute that points to a color resource is followed, so
		// data holds the final color.
		theme.resolveAttribute(R.attr.colorAccent, TVcolorAccent, true);
		theme.resolveAttribute(R.attr.backgroundColor, TVwindowBackground, true);
		int colorAccent = TVcolorAccent.data;
		int colorBackground = TVwindowBackground.data;

		if (view != null) {
			YoYo.with(Techniques.Shake).duration(500).playOn(view);
		}
		layoutChapter.setBackgroundColor(colorAccent);
		layoutComment.setBackgroundColor(colorBackground);
		// INVISIBLE keeps the comment view's layout and its loaded page; showComment later reloads
		// it anyway.
		webComment.setVisibility(View.INVISIBLE);
		lstDetail.setVisibility(View.VISIBLE);

		View view2 = this.getCurrentFocus();
		if (view2 != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view2.getWindowToken(), 0);
		}
	}

	/**
	 * The mirror of showChapter. It calls initDataComment on every tap, so the comments page is
	 * reloaded each time the tab is shown.
	 */
	public void showComment (View view) {
		Resources.Theme theme = getTheme();
		TypedValue TVcolorAccent = new TypedValue();
		TypedValue TVwindowBackground = new TypedValue();
		theme.resolveAttribute(R.attr.colorAccent, TVcolorAccent, true);
		theme.resolveAttribute(R.attr.backgroundColor, TVwindowBackground, true);
		int colorAccent = TVcolorAccent.data;
		int colorBackground = TVwindowBackground.data;

		if (view != null) {
			YoYo.with(Techniques.Shake).duration(500).playOn(view);
		}
		layoutChapter.setBackgroundColor(colorBackground);
		layoutComment.setBackgroundColor(colorAccent);
		webComment.setVisibility(View.VISIBLE);
		lstDetail.setVisibility(View.INVISIBLE);

		initDataComment();
	}

	/**
	 * Shows the full description in a tooltip anchored to the tapped view.
	 */
	public void showDescription (View view) {
		YoYo.with(Techniques.Wave).duration(500).playOn(view);
		// Tooltips from an earlier tap are removed first; on the first tap the field is still
		// null, and nothing is removed.
		if (toolTipRelativeLayout != null) {
			toolTipRelativeLayout.removeAllViews();
		}
		toolTipRelativeLayout = findViewById(R.id.tooltip_desc);
		ToolTip toolTipBuilder = new ToolTip()
				.withText(manga.desc)
				.withColor(Color.DKGRAY)
				.withShadow()
				.withAnimationType(ToolTip.AnimationType.FROM_TOP);
		toolTipRelativeLayout.showToolTipForView(toolTipBuilder, view);
	}

	/**
	 * Shows the cover in a tooltip at least as large as the chapter list.
	 */
	public void showImageFull (View view) {
		YoYo.with(Techniques.Wave).duration(500).playOn(view);
		// Inflated without a parent because the tooltip supplies the container.
		@SuppressLint("InflateParams") View customView = getLayoutInflater().inflate(R.layout.cover_image, null);

		if (toolTipRelativeLayout != null) {
			toolTipRelativeLayout.removeAllViews();
		}
		toolTipRelativeLayout = findViewById(R.id.tooltip_desc);
		ToolTip toolTipBuilder = new ToolTip()
				.withContentView(customView)
				.withColor(Color.DKGRAY)
				.withShadow()
				.withAnimationType(ToolTip.AnimationType.FROM_TOP);

		ImageView imgCover = customView.findViewById(R.id.imgCover);
		// The minimum size copies the list's current size, so the cover fills at least that area.
		imgCover.setMinimumWidth(lstDetail.getWidth());
		imgCover.setMinimumHeight(lstDetail.getHeight());
		AppHelper.normalExecutor.execute(new ImageLoaderTask(imgCover, manga.link, manga.imgLink, manga.name + ".jpg", AppHelper.currentDownloadPath, "1"));

		toolTipRelativeLayout.showToolTipForView(toolTipBuilder, view);
	}
}
