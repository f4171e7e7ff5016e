/*
 * Loads a saved manga, checks that it is marked as downloading and that storage suffices, then
 * builds a low-priority DownloadTask and hands it to the application's task pool. In the
 * background the task walks the chapter list from last to first. For each chapter with status 1 it
 * gets the image list from the shared host or from the source, downloads missing images on a
 * per-chapter thread pool, and saves the manga after each chapter. The no-space exit, the
 * invalid-manga exit, the error listener and onPostExecute each cancel the manga's task in
 * AppHelper and start the next pending task, so queued downloads keep moving.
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
 * Runnable that queues a background download of every chapter with status 1 of the manga stored
 * under mangaName.
 */
public class EnglishDownloadTask implements Runnable {

    /**
     * Used both as the key for loading the saved manga and as the folder name when the storage
     * size is recomputed after each chapter.
     */
    private String mangaName;

    public EnglishDownloadTask(String name) {
        this.mangaName = name;
    }

    @Override
    public void run() {
        MangaInfo manga = MangaJsonStore.loadManga(this.mangaName);
        if (manga != null && manga.isDownloading) {
            // Checked before anything is queued, so a full disk ends this manga's turn at once and
            // passes the slot to the next pending task.
            if (!AppHelper.getInstance().hasEnoughSpace()) {
                AppHelper.getInstance().cancelTask(manga.name);
                AppHelper.getInstance().startPendingTask();
                AppHelper.getInstance().showToastOnUi(AppHelper.getStringRes(R.string.not_enough_storage_space));
                return;
            }
            TaskPool taskPool = MyApplication.getApp().getTaskPool();
            // The listener captures the outer local manga, not the inner field below, so it can
            // cancel the right task even if setInput was never reached.
            DownloadTask<MangaInfo, MangaInfo> task = new DownloadTask<MangaInfo, MangaInfo>(new ErrorListener() {
                @Override
                public void onError(Throwable throwable) {
                    Log.w(getClass().getSimpleName(), "error => " + throwable);
                    AppHelper.getInstance().cancelTask(manga.name);
                    AppHelper.getInstance().startPendingTask();
                }
            }) {
                // Set by setInput before the task is added to the pool; getKey and onPostExecute
                // both dereference it, so setInput must run first.
                private MangaInfo manga;

                private static void showErrorToast() {
                    Toast.makeText(AppHelper.getInstance().getCurrentActivity(), AppHelper.getStringRes(R.string.not_enough_storage_space), Toast.LENGTH_LONG).show();
                }

                // Any Throwable is caught and printed, so a failing image never fails its future
                // or stops the rest of the chapter.
                private static void downloadChapterImage(final MangaInfo.ImageInfo image, final MangaInfo.ChapterInfo chapter, final OkHttpClient httpClient) {
                    try {
                        String downloadUrl = AppHelper.escapeUrlChars(image.link);
                        boolean downloadSuccess = false;
                        int retry = 1;
                        // Up to three attempts: attempt 1 uses the escaped direct link; if it
                        // fails, the URL switches to the proxy format, so attempts 2 and 3 both go
                        // through the proxy.
                        while (!downloadSuccess && retry <= 3) {
                            downloadSuccess = AppHelper.getInstance().saveImage(new URL(downloadUrl), chapter.link, image.name, AppHelper.storageRootPath, httpClient);
                            if (!downloadSuccess) {
                                // After a failed attempt, retry through the fallback URL.
                                downloadUrl = String.format(AppHelper.IMAGE_PROXY_URL, AppHelper.urlEncodeSpaces(image.link), AppHelper.urlEncodeSpaces(chapter.link));
                            }
                            retry = retry + 1;
                        }
                        if (downloadSuccess) {
                            // Several pool threads finish images of the same chapter at once, so
                            // the shared counter is bumped under the chapter's lock.
                            synchronized (chapter) {
                                chapter.downloadNumber++;
                            }
                        } else if (!AppHelper.getInstance().hasEnoughSpace()) {
                            chapter.downloadError = AppHelper.getStringRes(R.string.not_enough_storage_space);
                            AppHelper.getInstance().getCurrentActivity().runOnUiThread(() -> showErrorToast());
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }

                @Override
                protected void onPostExecute(MangaInfo data) {
                    // A null result skips the save, but the task is still cancelled and the next
                    // one started.
                    if (data != null) {
                        data.isDownloading = false;
                        MangaJsonStore.saveManga(data);
                    }
                    AppHelper.getInstance().cancelTask(this.manga.name);
                    AppHelper.getInstance().startPendingTask();
                }

                @Override
                protected MangaInfo doInBackground() throws Exception {
                    OkHttpClient httpClient = AppHelper.getInstance().createHttpClient(manga.link);
                    // Chapters are visited from the last list entry to the first.
                    for (int i = manga.chapterList.size() - 1; i >= 0; i--) {
                        MangaInfo.ChapterInfo chapter = manga.chapterList.get(i);
                        if (chapter.downloadStatus == 1) {
                            // Clearing the error and the image list keeps an earlier attempt's
                            // state from mixing with this one.
                            chapter.downloadError = "";
                            chapter.imageList.clear();
                            boolean allDone = false;
                            // Try the shared image list first.
                            try {
                                if (AppHelper.useHost) {
                                    String mangaName = AppHelper.urlEncodeSpaces(manga.name);
                                    String chapterName = AppHelper.urlEncodeSpaces(chapter.name);
                                    String chapterLink = AppHelper.urlEncodeSpaces(chapter.link);
                                    String response = AppHelper.fetchUrlWithTimeout(String.format(AppHelper.SETTING_GET_URL, "MangaOnline", mangaName, chapterName,
                                            chapterLink), 10000);
                                    if (response != null && !response.isEmpty()) {
                                        List<MangaInfo.ImageInfo> images = MangaJsonStore.parseImageList(response);
                                        if (images != null && images.size() > 0) {
                                            chapter.imageList.addAll(images);
                                        }
                                    }
                                }
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                            // Otherwise read the list from the source and share it.
                            if (chapter.imageList.size() == 0 && (chapter.imageList = MangaEnglishSource.getInstance().loadChapterImages(manga.name, chapter.name, chapter.link)).size() > 0 && AppHelper.useHost) {
                                // Example: manga "Naruto", chapter "Naruto Chapter 12.5" gives "
                                // Chapter 12.5", then "_12.5" after runs of non-digit characters
                                // become one underscore.
                                String chapterKey = chapter.name.replace(manga.name, "").replaceAll("[^\\d.,]+", "_").replaceAll("_+", "_")
                                        .trim();
                                String imagesText = MangaJsonStore.serializeImageList(chapter.imageList);
                                AppHelper.postDataAsync("MangaOnline", manga.name, chapterKey, imagesText);
                            }
                            if (chapter.imageList.size() != 0) {
                                chapter.downloadNumber = 0;
                                // With an unbounded queue, no threads beyond the core size are
                                // created; extra images wait in the queue.
                                ThreadPoolExecutor executor = new ThreadPoolExecutor(AppHelper.CORE_POOL_SIZE, AppHelper.QUEUE_SIZE,
                                        10L, TimeUnit.MINUTES, new LinkedBlockingQueue<>());
                                List<Future<?>> futures = new ArrayList<>();
                                for (MangaInfo.ImageInfo image : chapter.imageList) {
                                    // Images already on disk count as done without a download, so
                                    // a resumed chapter can still reach the full count.
                                    if (AppHelper.fileExistsInStorage(image.name, AppHelper.storageRootPath)) {
                                        synchronized (chapter) {
                                            chapter.downloadNumber++;
                                        }
                                        continue;
                                    }
                                    futures.add(executor.submit(() -> {
                                        downloadChapterImage(image, chapter, httpClient);
                                    }));
                                }
                                try {
                                    // get blocks until each image task ends; the shutdown in
                                    // finally releases the pool's threads even if waiting throws.
                                    for (Future<?> future : futures) {
                                        future.get();
                                    }
                                    while (!allDone) {
                                        allDone = true;
                                        for (Future<?> future : futures) {
                                            allDone &= future.isDone();
                                        }
                                        if (!allDone) {
                                            Thread.sleep(1000L);
                                        }
                                    }
                                } finally {
                                    executor.shutdown();
                                }
                                // Example: 20 images with 19 counted leaves status 1, so the
                                // chapter is retried on a later run.
                                if (chapter.downloadNumber == chapter.imageList.size()) {
                                    chapter.downloadStatus = 2;
                                }
                                // Storage size is recomputed and the manga saved after every
                                // chapter, so progress survives if a later chapter fails.
                                manga.storage = AppHelper.getInstance().getStorageSize(AppHelper.storageRootPath + "/" + EnglishDownloadTask.this.mangaName);
                                MangaJsonStore.saveManga(manga);
                            }
                        }
                    }
                    return manga;
                }

                @Override
                public void setInput(MangaInfo manga) {
                    this.manga = manga;
                }

                @Override
                public String getKey() {
                    return this.manga.name;
                }
            };
            // Must come before addTask, because the pool may call getKey, which reads manga.name.
            task.setInput(manga);
            task.setPriority(DownloadTask.Priority.LOW);
            taskPool.addTask(task);
        } else {
            // Reached when the manga could not be loaded or is not marked as downloading.
            if (manga != null) {
                AppHelper.getInstance().cancelTask(manga.name);
            }
            AppHelper.getInstance().startPendingTask();
            AppHelper.getInstance().showToastOnUi("'" + this.mangaName + "' has some error. Can't download it!");
        }
    }
}
