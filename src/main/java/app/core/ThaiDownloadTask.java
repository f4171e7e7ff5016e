/*
 * Bridges a manga name to the shared TaskPool. run checks the stored state and free space on the
 * calling thread, then queues an anonymous DownloadTask. That task walks the chapters, sends each
 * chapter's missing pages to a new thread pool, waits for them and saves progress. Afterwards
 * onPostExecute or onError frees the slot through cancelTask and startPendingTask. onError reads
 * run's local manga, while doInBackground, getKey and onPostExecute read the task's own field set
 * by setInput.
 */
package app.core;

import android.util.Log;
import android.widget.Toast;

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
 * Thai download job, started by AppHelper.startTask with the manga's name: loads the stored manga
 * and, only if it is still marked as downloading, queues a low-priority task that saves the pages
 * of its pending chapters (downloadStatus 1) into storage. The page list of a chapter comes from
 * MangaThaiSite.getChapterPages, which asks the data server first when that is enabled.
 */
public class ThaiDownloadTask implements Runnable {

    /**
     * Used to load the manga, to build the storage path measured after each chapter, and in the
     * error toast.
     */
    private String mangaName;

    public ThaiDownloadTask(String name) {
        this.mangaName = name;
    }

    @Override
    public void run() {
        // The state is read from the store when run executes, not when the job was created.
        MangaInfo manga = MangaJsonStore.loadManga(mangaName);
        // A missing manga or one no longer marked downloading frees its slot and shows an error.
        if (manga != null && manga.isDownloading) {
            // Space is checked once, up front. If space is low, the slot is freed, the next
            // pending job is started and no task is queued.
            if (!AppHelper.getInstance().hasEnoughSpace()) {
                AppHelper.getInstance().cancelTask(manga.name);
                AppHelper.getInstance().startPendingTask();
                AppHelper.getInstance().showToastOnUi(AppHelper.getStringRes(R.string.download_space_msg));
                return;
            }

            TaskPool taskPool = MyApplication.getApp().getTaskPool();

            // Frees the slot only: unlike onPostExecute, it neither clears isDownloading nor saves
            // the manga.
            DownloadTask<MangaInfo, MangaInfo> downloadTask = new DownloadTask<MangaInfo, MangaInfo>(new ErrorListener() {
                @Override
                public void onError(Throwable e) {
                    Log.w(getClass().getSimpleName(), "error => " + e);
                    AppHelper.getInstance().cancelTask(manga.name);
                    AppHelper.getInstance().startPendingTask();
                }
            }) {
                // Shadows run's local variable and is set only through setInput.
                private MangaInfo manga;

                private static void showErrorToast() {
                    Toast.makeText(AppHelper.getInstance().getCurrentActivity(), AppHelper.getStringRes(R.string.download_space_msg), Toast.LENGTH_LONG).show();
                }

                private static void downloadImage(MangaInfo.ImageInfo imageInfo, MangaInfo.ChapterInfo chapter, OkHttpClient client) {
                    // Every throwable is caught here, so a page's future completes normally even
                    // when its download fails.
                    try {
                        URL imageUrl = new URL(imageInfo.link.replaceAll(" ", "%20"));
                        boolean success = false;
                        // Up to three attempts; the chapter page is the referer.
                        for (int retry = 1; !success && retry <= 3; retry++) {
                            success = AppHelper.getInstance().saveImage(imageUrl, chapter.link, imageInfo.name, AppHelper.storageRootPath, client);
                        }
                        if (success) {
                            // Several pages of one chapter finish on different threads.
                            synchronized (chapter) {
                                chapter.downloadNumber++;
                            }
                        } else if (!AppHelper.getInstance().hasEnoughSpace()) {
                            chapter.downloadError = AppHelper.getStringRes(R.string.download_space_msg);
                            // A Toast has to be shown on the UI thread.
                            AppHelper.getInstance().getCurrentActivity().runOnUiThread(() -> showErrorToast());
                        }
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }
                }

                @Override
                protected void onPostExecute(MangaInfo result) {
                    // result is the task's manga. Saving it with the flag cleared makes a later
                    // run take the error branch.
                    if (result != null) {
                        result.isDownloading = false;
                        MangaJsonStore.saveManga(result);
                    }
                    AppHelper.getInstance().cancelTask(manga.name);
                    AppHelper.getInstance().startPendingTask();
                }

                @Override
                protected MangaInfo doInBackground() throws Exception {
                    // One client, built from the manga's link, is shared by every page download.
                    OkHttpClient client = AppHelper.getInstance().createHttpClient(manga.link);

                    // Oldest chapter first: the list is newest first.
                    for (int i = manga.chapterList.size() - 1; i >= 0; i--) {
                        MangaInfo.ChapterInfo chapter = manga.chapterList.get(i);
                        // Only chapters with status 1 are downloaded. Status 2 is set below once
                        // every page is counted.
                        if (chapter.downloadStatus != 1) {
                            continue;
                        }
                        chapter.downloadError = "";
                        // Replaces any previous page list. MangaThaiSite decides whether the pages
                        // come from the data server.
                        chapter.imageList = MangaThaiSite.getInstance().getChapterPages(manga.name, chapter.name, chapter.link);
                        // A chapter with no pages is skipped and keeps status 1.
                        if (chapter.imageList.size() == 0) {
                            continue;
                        }

                        // Files already in storage count at once, the rest as their downloads succeed.
                        chapter.downloadNumber = 0;
                        // With an unbounded queue, ThreadPoolExecutor never grows past
                        // CORE_POOL_SIZE threads.
                        ThreadPoolExecutor poolExecutor = new ThreadPoolExecutor(AppHelper.CORE_POOL_SIZE, AppHelper.QUEUE_SIZE, 10, TimeUnit.MINUTES, new LinkedBlockingQueue<>());
                        List<Future<?>> futureList = new ArrayList<>();
                        for (MangaInfo.ImageInfo imageInfo : chapter.imageList) {
                            // Existence is checked by page name under the storage root.
                            if (AppHelper.fileExistsInStorage(imageInfo.name, AppHelper.storageRootPath)) {
                                synchronized (chapter) {
                                    chapter.downloadNumber++;
                                }
                            } else {
                                futureList.add(poolExecutor.submit(() -> downloadImage(imageInfo, chapter, client)));
                            }
                        }
                        // Each get waits in turn, so every download has ended after the loop. The
                        // finally block shuts the pool down even when a wait is interrupted.
                        try {
                            for (Future<?> future : futureList) {
                                future.get();
                            }
                        } finally {
                            poolExecutor.shutdown();
                        }

                        // For example, 20 pages with 15 already stored, 4 saved and 1 failed give
                        // 19, so the chapter keeps status 1 and is tried again on a later run.
                        if (chapter.downloadNumber == chapter.imageList.size()) {
                            chapter.downloadStatus = 2;
                        }
                        // Saved after each chapter, so progress survives if later chapters fail.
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
            // Set before queuing, since getKey and doInBackground both read the field.
            downloadTask.setInput(manga);
            // TaskPool runs LOW tasks at the minimum thread priority.
            downloadTask.setPriority(DownloadTask.Priority.LOW);
            taskPool.addTask(downloadTask);
        } else {
            // manga may be null here, so the requested name is used instead.
            AppHelper.getInstance().cancelTask(manga != null ? manga.name : mangaName);
            AppHelper.getInstance().startPendingTask();
            AppHelper.getInstance().showToastOnUi("'" + mangaName + "' has some error. Can't download it!");
        }
    }
}
