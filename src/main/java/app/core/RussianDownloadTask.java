/*
 * run first checks that the stored manga loads, is still flagged as downloading and that storage
 * has room; otherwise it frees the task slot, starts the next pending task and shows a toast. If
 * the checks pass, it builds an anonymous DownloadTask, gives it the manga and adds it to the
 * application's task pool. That task's doInBackground fetches each chapter's page list, downloads
 * missing pages on a per-chapter thread pool and saves the manga after each chapter, while
 * onPostExecute clears the flag and frees the slot. Page counts are shared between pool threads
 * under the chapter's lock.
 */
package app.core;

import android.util.Log;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import man.appworld.AppHelper;
import man.appworld.MyApplication;
import man.appworld.R;
import man.appworld.module.MangaInfo;

import okhttp3.OkHttpClient;

/**
 * The RU download of one manga (started by AppHelper.startTask under the manga's name): loads the
 * stored manga and, only if it is still marked as downloading, queues a low-priority task that saves
 * the pages of its chapters with status 1 into storage, through MangaRussianSource.getChapterImages.
 */
public class RussianDownloadTask implements Runnable {

    /**
     * Name the task was started under; it also names the storage folder whose size is recorded
     * after each chapter.
     */
    private String mangaName;

    public RussianDownloadTask(String name) {
        this.mangaName = name;
    }

    @Override
    public void run() {
        MangaInfo manga = MangaJsonStore.loadManga(mangaName);
        if (manga == null || !manga.isDownloading) {
            // When the manga cannot be loaded, the slot is released under the name passed in
            // instead.
            AppHelper.getInstance().cancelTask(manga != null ? manga.name : mangaName);
            AppHelper.getInstance().startPendingTask();
            AppHelper.getInstance().showToastOnUi("'" + mangaName + "' has some error. Can't download it!");
            return;
        }
        if (!AppHelper.getInstance().hasEnoughSpace()) {
            AppHelper.getInstance().cancelTask(manga.name);
            AppHelper.getInstance().startPendingTask();
            AppHelper.getInstance().showToastOnUi(AppHelper.getStringRes(R.string.download_space_msg));
            return;
        }
        // On error the slot is released as in onPostExecute, so a failed task does not block the
        // pending ones.
        DownloadTask<MangaInfo, MangaInfo> downloadTask = new DownloadTask<MangaInfo, MangaInfo>(e -> {
            Log.w("RussianDownloadTask", "error => " + e);
            AppHelper.getInstance().cancelTask(manga.name);
            AppHelper.getInstance().startPendingTask();
        }) {
            // Shadows the outer manga; it is filled only through setInput, so every override here
            // reads this copy.
            private MangaInfo manga;

            // Tries the save up to three times; a failure that coincides with low storage records
            // the error on the chapter, and any exception is swallowed so its future completes
            // normally.
            private void downloadImage(MangaInfo.ImageInfo imageInfo, MangaInfo.ChapterInfo chapter, OkHttpClient client) {
                try {
                    // Only spaces are encoded before the URL is built.
                    URL imageUrl = new URL(imageInfo.link.replaceAll(" ", "%20"));
                    boolean success = false;
                    for (int retry = 1; !success && retry <= 3; retry++) {
                        success = AppHelper.getInstance().saveImage(imageUrl, chapter.link, imageInfo.name, AppHelper.storageRootPath, client);
                    }
                    if (success) {
                        // Several pool threads finish pages of the same chapter, so the counter is
                        // updated under the chapter's lock.
                        synchronized (chapter) {
                            chapter.downloadNumber++;
                        }
                    } else if (!AppHelper.getInstance().hasEnoughSpace()) {
                        chapter.downloadError = AppHelper.getStringRes(R.string.download_space_msg);
                        AppHelper.getInstance().showToastOnUi(chapter.downloadError);
                    }
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }

            @Override
            protected void onPostExecute(MangaInfo result) {
                if (result != null) {
                    // The cleared flag is stored, so a later RussianDownloadTask for this manga
                    // stops at the check in run.
                    result.isDownloading = false;
                    MangaJsonStore.saveManga(result);
                }
                AppHelper.getInstance().cancelTask(manga.name);
                AppHelper.getInstance().startPendingTask();
            }

            @Override
            protected MangaInfo doInBackground() throws Exception {
                // One client, built for the manga's link, is shared by every page request.
                OkHttpClient client = AppHelper.getInstance().createHttpClient(manga.link);
                // oldest chapter first
                for (int i = manga.chapterList.size() - 1; i >= 0; i--) {
                    MangaInfo.ChapterInfo chapter = manga.chapterList.get(i);
                    // Only chapters with status 1 are fetched; all others are skipped untouched.
                    if (chapter.downloadStatus != 1) {
                        continue;
                    }
                    // Clears an error left from an earlier attempt.
                    chapter.downloadError = "";
                    chapter.imageList = MangaRussianSource.getInstance().getChapterImages(manga.name, chapter.name, chapter.link);
                    // a chapter without pages keeps status 1
                    if (chapter.imageList.size() == 0) {
                        continue;
                    }
                    // pages already in storage count at once, the others as they are saved
                    chapter.downloadNumber = 0;
                    // A new pool per chapter; with the unbounded queue, extra pages wait in the
                    // queue rather than adding threads beyond the core size.
                    ThreadPoolExecutor poolExecutor = new ThreadPoolExecutor(AppHelper.CORE_POOL_SIZE, AppHelper.QUEUE_SIZE, 10, TimeUnit.MINUTES, new LinkedBlockingQueue<>());
                    List<Future<?>> futureList = new ArrayList<>();
                    for (MangaInfo.ImageInfo imageInfo : chapter.imageList) {
                        if (AppHelper.fileExistsInStorage(imageInfo.name, AppHelper.storageRootPath)) {
                            synchronized (chapter) {
                                chapter.downloadNumber++;
                            }
                        } else {
                            futureList.add(poolExecutor.submit(() -> downloadImage(imageInfo, chapter, client)));
                        }
                    }
                    // Stops new submissions while the queued pages still run to completion.
                    poolExecutor.shutdown();
                    // Waits for every page before the count is compared, so the chapter's status
                    // reflects all attempts.
                    for (Future<?> future : futureList) {
                        future.get();
                    }
                    // For example, 20 pages with 5 already stored and 14 saved give 19, so the
                    // chapter stays at status 1 and is fetched again on a later run of this task.
                    if (chapter.downloadNumber == chapter.imageList.size()) {
                        chapter.downloadStatus = 2;
                    }
                    // saved after each chapter, so progress survives if a later chapter fails
                    manga.storage = AppHelper.getInstance().getStorageSize(AppHelper.storageRootPath + "/" + mangaName);
                    MangaJsonStore.saveManga(manga);
                }
                return manga;
            }

            @Override
            public void setInput(MangaInfo input) {
                manga = input;
            }

            @Override
            public String getKey() {
                return manga.name;
            }
        };
        // the input must be set before the task is queued: getKey and doInBackground read it
        downloadTask.setInput(manga);
        downloadTask.setPriority(DownloadTask.Priority.LOW);
        MyApplication.getApp().getTaskPool().addTask(downloadTask);
    }
}
