/*
 * Runs the download of a stored manga's chapters as a low-priority job in the application's task
 * pool. run reloads the manga and stops early with a toast when the manga is missing, not flagged
 * as downloading, or storage is short. The background job walks the chapters, builds each page
 * list from the settings host or the source site, and fetches missing images in parallel, counting
 * them on the shared chapter object. onPostExecute and the error listener each release the manga's
 * task entry and start the next pending task.
 */
package app.core;

import android.app.Activity;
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

public class ChapterDownloadTask implements Runnable {
    public ChapterDownloadTask(String chapterName) {

        this.chapterName = chapterName;
    }

    @Override
    public void run() {
        // Loads the record saved under chapterName; a missing record or one not flagged as
        // downloading ends the run here.
        MangaInfo manga = MangaJsonStore.loadManga(chapterName);
        if (manga == null || !manga.isDownloading) {
            // A missing record has no name to cancel, so in that case only the next pending task
            // is started.
            if (manga != null) {
                AppHelper.getInstance().cancelTask(manga.name);
            }
            AppHelper.getInstance().startPendingTask();
            AppHelper.getInstance().showToastOnUi("'" + chapterName + "' has some error. Can't download it!");
            return;
        }
        AppHelper appHelper = AppHelper.getInstance();
        // Storage is checked before any work is queued; on a shortage the entry is cancelled and
        // the next pending task starts.
        if (!appHelper.hasEnoughSpace()) {
            AppHelper.getInstance().cancelTask(manga.name);
            AppHelper.getInstance().startPendingTask();
            AppHelper.getInstance().showToastOnUi(AppHelper.getStringRes(R.string.not_enough_storage_space));
            return;
        }
        TaskPool taskPool = MyApplication.getApp().getTaskPool();
        DownloadTask<MangaInfo, MangaInfo> downloadTask = new DownloadTask<MangaInfo, MangaInfo>(new ErrorListener() {
            // On failure the task entry is released, but isDownloading is not cleared in storage.
            @Override
            public void onError(Throwable error) {
                Log.w(getClass().getSimpleName(), "error => " + error);
                AppHelper.getInstance().cancelTask(manga.name);
                AppHelper.getInstance().startPendingTask();
            }
        }) {
            // Shadows the outer manga; it is filled only through setInput, which must run before
            // the task is queued because getKey and doInBackground read it.
            private MangaInfo manga;

            @Override
            public void setInput(MangaInfo input) {
                manga = input;
            }

            @Override
            public String getKey() {
                return this.manga.name;
            }

            @Override
            protected void onPostExecute(MangaInfo result) {
                // result is the manga returned by doInBackground; the flag is cleared and saved
                // even when some chapters are still incomplete.
                if (result != null) {
                    result.isDownloading = false;
                    MangaJsonStore.saveManga(result);
                }
                AppHelper.getInstance().cancelTask(manga.name);
                AppHelper.getInstance().startPendingTask();
            }

            @Override
            protected MangaInfo doInBackground() throws Exception {
                // One HTTP client, built from the manga's link, serves every image download of
                // every chapter.
                OkHttpClient client = AppHelper.getInstance().createHttpClient(manga.link);

                // Chapters are processed from the last list entry to the first.
                for (int chapterIdx = manga.chapterList.size() - 1; chapterIdx >= 0; chapterIdx--) {
                    MangaInfo.ChapterInfo currentChapter = manga.chapterList.get(chapterIdx);
                    // Only chapters with downloadStatus 1 are fetched; a chapter moves to 2 below
                    // only when all its images are counted.
                    if (currentChapter.downloadStatus != 1) {
                        continue;
                    }
                    // imageQueue aliases the chapter's own list, so clearing it and adding host
                    // results rebuild the chapter's page list on each pass.
                    currentChapter.downloadError = "";
                    List<MangaInfo.ImageInfo> imageQueue = currentChapter.imageList;
                    imageQueue.clear();
                    try {
                        // When useHost is set, the settings URL is asked for a cached page list
                        // with a 10-second timeout; any failure is printed and ignored so the
                        // source-site fallback still runs.
                        if (AppHelper.useHost) {
                            String mangaSlug = AppHelper.urlEncodeSpaces(manga.name);
                            String chapterSlug = AppHelper.urlEncodeSpaces(currentChapter.name);
                            String chapterLink = AppHelper.urlEncodeSpaces(currentChapter.link);
                            String apiUrl = String.format(AppHelper.SETTING_GET_URL, "MangaBrasil", mangaSlug, chapterSlug, chapterLink);
                            String vipResponse = AppHelper.fetchUrlWithTimeout(apiUrl, 10000);
                            if (vipResponse != null && !vipResponse.isEmpty()) {
                                List<MangaInfo.ImageInfo> vipImages = MangaJsonStore.parseImageList(vipResponse);
                                if (vipImages != null && vipImages.size() > 0) {
                                    imageQueue.addAll(vipImages);
                                }
                            }
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }

                    // Falls back to the source site when the host returned nothing; the new list
                    // replaces the chapter's list, and found pages are posted back to the host
                    // when useHost is on.
                    if (imageQueue.size() == 0) {
                        imageQueue = MangaBrasilSource.getInstance().getChapterPages(manga.name, currentChapter.name, currentChapter.link);
                        currentChapter.imageList = imageQueue;
                        if (imageQueue.size() > 0 && AppHelper.useHost) {
                            // Keeps only the numeric part after removing the manga name: "One
                            // Piece Chapter 12.5" with manga "One Piece" becomes " Chapter 12.5"
                            // and then "_12.5".
                            String chapterNumber = currentChapter.name.replace(manga.name, "").replaceAll("[^\\d.,]+", "_").replaceAll("_+", "_").trim();
                            String payload = MangaJsonStore.serializeImageList(currentChapter.imageList);
                            AppHelper.postDataAsync("MangaBrasil", manga.name, chapterNumber, payload);
                        }
                    }

                    if (imageQueue.size() != 0) {
                        // downloadNumber counts images that are present, whether they were already
                        // on disk or fetched now, and restarts at 0 on each pass.
                        currentChapter.downloadNumber = 0;
                        String referer = AppHelper.extractBaseUrl(currentChapter.link, manga.link);
                        // A new pool is made per chapter; because its queue is unbounded, at most
                        // CORE_POOL_SIZE threads run and the remaining images wait in the queue.
                        ThreadPoolExecutor executor = new ThreadPoolExecutor(AppHelper.CORE_POOL_SIZE, AppHelper.QUEUE_SIZE, 10, TimeUnit.MINUTES, new LinkedBlockingQueue<>());
                        List<Future> futures = new ArrayList<>();

                        for (MangaInfo.ImageInfo imageItem : imageQueue) {
                            // Images already in storage count as done without a request; the
                            // increment takes the chapter's lock because worker threads increment
                            // the same counter.
                            if (AppHelper.fileExistsInStorage(imageItem.name, AppHelper.storageRootPath)) {
                                synchronized (currentChapter) {
                                    currentChapter.downloadNumber++;
                                }
                            } else {
                                futures.add(executor.submit(() -> {
                                    downloadChapterImage(imageItem, referer, client, currentChapter);
                                }));
                            }
                        }
                        // shutdown refuses new submissions but lets queued downloads finish.
                        executor.shutdown();

                        // get blocks until each download ends; the task body catches every
                        // throwable itself, so get does not surface download errors.
                        for (Future future : futures) {
                            future.get();
                        }

                        boolean allDone = false;
                        while (!allDone) {
                            allDone = true;
                            for (Future future : futures) {
                                allDone &= future.isDone();
                            }
                            if (!allDone) {
                                Thread.sleep(1000);
                            }
                        }

                        // If any image is missing, the status stays 1, so a later run picks the
                        // chapter again.
                        if (currentChapter.downloadNumber == currentChapter.imageList.size()) {
                            currentChapter.downloadStatus = 2;
                        }
                        // Measures the folder named after chapterName under storageRootPath and
                        // saves after each chapter, so progress made so far is kept if a later
                        // chapter fails.
                        manga.storage = AppHelper.getInstance().getStorageSize(AppHelper.storageRootPath + "/" + chapterName);
                        MangaJsonStore.saveManga(manga);
                    }
                }
                return manga;
            }

            // Downloads one image with spaces in its link encoded as %20. A success increments the
            // chapter count under the chapter's lock. A final failure sets an error and shows a
            // toast only when free space has run out.
            private static void downloadChapterImage(MangaInfo.ImageInfo imageItem, String referer, OkHttpClient client, MangaInfo.ChapterInfo currentChapter) {
                try {
                    String imageLink = imageItem.link;
                    imageLink = imageLink.replaceAll(" ", "%20");
                    URL url = new URL(imageLink);
                    boolean downloadSuccess = false;

                    // up to three attempts per image
                    int idx = 1;
                    // Stops at the first successful save.
                    while (downloadSuccess == false && idx <= 3) {
                        downloadSuccess = AppHelper.getInstance().saveImage(url, referer, imageItem.name, AppHelper.storageRootPath, client);
                        idx++;
                    }
                    if (downloadSuccess) {
                        synchronized (currentChapter) {
                            currentChapter.downloadNumber++;
                        }
                    } else {
                        // Other failures leave downloadError empty and the image uncounted.
                        if (!AppHelper.getInstance().hasEnoughSpace()) {
                            currentChapter.downloadError = AppHelper.getStringRes(R.string.not_enough_storage_space);
                            AppHelper.getInstance().getCurrentActivity().runOnUiThread(() -> {
                                showErrorToast();
                            });
                        }
                    }
                } catch (Throwable th) {
                    th.printStackTrace();
                }
            }

            // Reached only from runOnUiThread above, so the toast is built on the UI thread with
            // the current activity as context.
            private static void showErrorToast() {
                int duration = Toast.LENGTH_LONG;
                String errorMsg = AppHelper.getStringRes(R.string.not_enough_storage_space);
                Activity activity = AppHelper.getInstance().getCurrentActivity();
                Toast.makeText(activity, errorMsg, duration).show();
            }
        };
        // The input must be set before queuing, since the anonymous task's own manga field starts
        // out null.
        downloadTask.setInput(manga);
        downloadTask.setPriority(DownloadTask.Priority.LOW);
        taskPool.addTask(downloadTask);
    }

    /**
     * Used both to load the manga record and as the folder name whose size is recorded.
     */
    private String chapterName;
}
