/*
 * Downloads the chapters of one stored manga that are marked for download: it looks the manga up
 * by name and queues a low-priority task on the application's task pool. run checks the saved
 * record and free space, then builds the task. The task's background step fills each chapter's
 * image list from the host server or from MangaChineseSource, downloads missing images in parallel
 * and saves the record after each chapter. Whether the task fails, finishes or is refused, the
 * manga's task is cancelled in AppHelper and the next pending task is started, so the queue keeps
 * moving.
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

public class ChineseDownloadTask implements Runnable{

    /**
     * Name used to reload the manga record and to build the path of its storage folder.
     */
    private String mangaName;

    public ChineseDownloadTask(String name){
        this.mangaName = name;
    }

    @Override
    public void run() {
        // Reads the saved state rather than a caller's copy, so a manga no longer marked
        // downloading is refused below.
        MangaInfo manga = MangaJsonStore.loadManga(mangaName);
        if (manga != null && manga.isDownloading) {
            // Checked before queueing, so no work is scheduled when storage is already short;
            // cancelling and then starting the next pending task keeps the queue from stalling.
            if (!AppHelper.getInstance().hasEnoughSpace()){
                AppHelper.getInstance().cancelTask(manga.name);
                AppHelper.getInstance().startPendingTask();
                AppHelper.getInstance().showToastOnUi(AppHelper.getStringRes(R.string.download_space_msg));
                return;
            }

            TaskPool taskPool = MyApplication.getApp().getTaskPool();

            // The error listener uses the manga loaded above, not the task's own field, which
            // holds the same record once setInput runs.
            DownloadTask<MangaInfo, MangaInfo> downloadTask = new DownloadTask<MangaInfo, MangaInfo>(new ErrorListener() {
                @Override
                public void onError(Throwable e) {
                    Log.w(getClass().getSimpleName(), "error => " + e);
                    AppHelper.getInstance().cancelTask(manga.name);
                    AppHelper.getInstance().startPendingTask();
                }
            }) {
                // Shadows the outer local of the same name; setInput sets it, and getKey,
                // doInBackground and onPostExecute read it, so setInput must run first.
                private MangaInfo manga;

                private static void showErrorToast(){
                    Toast.makeText(AppHelper.getInstance().getCurrentActivity(), AppHelper.getStringRes(R.string.download_space_msg), Toast.LENGTH_LONG).show();
                }

                // Runs on pool threads, several at once for one chapter, which is why the counter
                // update locks on the chapter.
                private static void downloadImage(MangaInfo.ImageInfo imageInfo, MangaInfo.ChapterInfo chapter, OkHttpClient client){
                    try {
                        // Only spaces are escaped; every other character is passed to URL
                        // unchanged.
                        String link = imageInfo.link.replaceAll(" ", "%20");
                        URL imageUrl = new URL(link);
                        boolean success = false;
                        // retry runs from 1 to 3, so saveImage is tried at most three times and
                        // stops at the first success.
                        int retry = 1;
                        while (!success && retry <= 3) {
                            success = AppHelper.getInstance().saveImage(imageUrl, chapter.link, imageInfo.name, AppHelper.storageRootPath, client);
                            retry++;
                        }
                        if (success) {
                            synchronized (chapter) {
                                chapter.downloadNumber++;
                            }
                        }
                        else {
                            // A failure is recorded only when storage is short; other failures
                            // leave downloadError empty and keep the count below the image total.
                            if (!AppHelper.getInstance().hasEnoughSpace()){
                                chapter.downloadError = AppHelper.getStringRes(R.string.download_space_msg);

                                AppHelper.getInstance().getCurrentActivity().runOnUiThread(()-> {
                                    showErrorToast();
                                });
                            }
                        }
                    } catch (Throwable throwable){
                        throwable.printStackTrace();
                    }

                }


                @Override
                protected void onPostExecute(MangaInfo result) {
                    // A null result leaves the stored record untouched; clearing isDownloading and
                    // saving marks the manga as no longer in progress.
                    if (result != null) {
                        result.isDownloading = false;
                        MangaJsonStore.saveManga(result);
                    }

                    // Runs for both null and non-null results, so the next pending download is
                    // started either way.
                    AppHelper.getInstance().cancelTask(manga.name);
                    AppHelper.getInstance().startPendingTask();
                }

                @Override
                protected MangaInfo doInBackground() throws Exception {
                    OkHttpClient client = AppHelper.getInstance().createHttpClient(manga.link);

                    // Walks the chapters from the last index down to zero, so later list entries
                    // are handled first.
                    int size = manga.chapterList.size() - 1;
                    for (int i = size; i >= 0; i--){
                        MangaInfo.ChapterInfo chapter = manga.chapterList.get(i);
                        // Only chapters with status 1 are processed; their status becomes 2 below
                        // once every image is counted.
                        if (chapter.downloadStatus == 1) {
                            chapter.downloadError = "";

                            // At first load data from server
                            chapter.imageList.clear();
                            try {
                                    // The host lookup is tried first; an exception, a timeout or
                                    // an empty reply leaves the list empty, so the source fallback
                                    // below runs.
                                    if (AppHelper.useHost) {
                                        String encodedMangaName = AppHelper.urlEncodeSpaces(manga.name);
                                        String encodedChapterName = AppHelper.urlEncodeSpaces(chapter.name);
                                        String encodedDefaultChapterLink = AppHelper.urlEncodeSpaces(chapter.link);

                                        String getUrl = String.format(AppHelper.SETTING_GET_URL, "MangaChinese", encodedMangaName, encodedChapterName, encodedDefaultChapterLink);

                                        // Implement timeout logic
                                        int timeoutMillis = 10000;                // Set timeout to 10 seconds.
                                        // Waits at most ten seconds; a null or empty reply counts
                                        // as no data.
                                        String jsonData = AppHelper.fetchUrlWithTimeout(getUrl, timeoutMillis);
                                        if (jsonData != null && !jsonData.isEmpty()) {
                                            // Parse the response into the image list
                                            List<MangaInfo.ImageInfo> loadedImageInfoList = MangaJsonStore.parseImageList(jsonData);
                                            if (loadedImageInfoList != null && loadedImageInfoList.size() > 0) {
                                                chapter.imageList.addAll(loadedImageInfoList);
                                            }
                                        }
                                    }
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }


                            if (chapter.imageList.size() == 0) {
                                // Replaces the list object rather than adding to the cleared one.
                                chapter.imageList = MangaChineseSource.getInstance().loadPageImages(manga.name, chapter.name, chapter.link);

                                if (chapter.imageList.size() > 0) {

                                    if (AppHelper.useHost) {
                                        // Now make post request to the server
                                        String formattedChapterName = chapter.name.replace(manga.name, "").replaceAll("[^\\d.,]+", "_").replaceAll("_+", "_").trim();
                                        String imagesJson = MangaJsonStore.serializeImageList(chapter.imageList);
                                        // Posted without waiting, so the download goes ahead
                                        // whether or not the post succeeds.
                                        AppHelper.postDataAsync("MangaChinese", manga.name, formattedChapterName, imagesJson);
                                    }
                                }
                            }

                            // A chapter with no images is skipped, so its status stays 1.
                            if (chapter.imageList.size() == 0) {
                                continue;
                            }

                            // Recounted from zero on each pass; files already on disk are counted
                            // without downloading, so a resumed chapter fetches only the missing
                            // images.
                            chapter.downloadNumber = 0;

                            // A new pool is created for each chapter; because the queue is
                            // unbounded, tasks beyond the core threads wait in the queue instead
                            // of starting more threads.
                            ThreadPoolExecutor poolExecutor = new ThreadPoolExecutor(AppHelper.CORE_POOL_SIZE, AppHelper.QUEUE_SIZE, 10, TimeUnit.MINUTES, new LinkedBlockingQueue<>());
                            List<Future> futureList = new ArrayList<>();
                            for (MangaInfo.ImageInfo imageInfo: chapter.imageList) {
                                if (AppHelper.fileExistsInStorage(imageInfo.name, AppHelper.storageRootPath)) {
                                    synchronized (chapter) {
                                        chapter.downloadNumber++;
                                    }
                                } else {
                                    Future future = poolExecutor.submit(() -> {
                                        downloadImage(imageInfo, chapter, client);
                                    });

                                    futureList.add(future);
                                }
                            }
                            // Stops new submissions; downloads already queued still run.
                            poolExecutor.shutdown();

                            // this line will block the execution
                            for (Future future: futureList) {
                                // Blocks until each download ends; downloadImage catches its own
                                // errors, so a throw here would mainly come from an interruption,
                                // which leaves doInBackground.
                                future.get();
                            }

                            boolean isCompleted = false;
                            while (!isCompleted) {
                                isCompleted = true;
                                for (Future future: futureList) {
                                    isCompleted &= future.isDone();
                                }
                                if (!isCompleted) {
                                    Thread.sleep(1000);
                                }
                            }

                            // Images that failed every retry keep the count short, so the status
                            // stays 1.
                            if (chapter.downloadNumber == chapter.imageList.size()) {
                                chapter.downloadStatus = 2;
                            }
                            // Uses the outer mangaName for the folder under the storage root.
                            manga.storage = AppHelper.getInstance().getStorageSize((AppHelper.storageRootPath + "/") + mangaName);

                            // Saved after each chapter, so progress survives if a later chapter
                            // stops the task.
                            MangaJsonStore.saveManga(manga);
                        }
                    }
                    // This value becomes the result handed to onPostExecute.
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
            // Must run before addTask, because getKey and the background step read the field it
            // sets.
            downloadTask.setInput(manga);
            downloadTask.setPriority(DownloadTask.Priority.LOW);
            taskPool.addTask(downloadTask);
        } else {
            // Reached when no record is stored or the record is not marked downloading; the
            // requested name is used when the record is missing.
            AppHelper.getInstance().cancelTask(manga != null ? manga.name : mangaName);
            AppHelper.getInstance().startPendingTask();
            AppHelper.getInstance().showToastOnUi("'" + mangaName + "' has some error. Can't download it!");
        }

    }
}
