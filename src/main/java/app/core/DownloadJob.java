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
 * The Arabic download job (man.appworld.ar Main, Detail, DownloadAdap): loads the stored manga by
 * name and, if it is still marked as downloading, queues a low-priority task that saves the pages
 * of its chapters marked for download (status 1) into storage, page lists from
 * MangaArabSource.getPages.
 */
public class DownloadJob implements Runnable {

    private String mangaName;

    public DownloadJob(String name) {
        this.mangaName = name;
    }

    /** Saves one page with up to three attempts and counts it on the chapter. */
    private static void downloadImage(MangaInfo.ImageInfo imageInfo, MangaInfo.ChapterInfo chapter, OkHttpClient client) {
        try {
            URL imageUrl = new URL(imageInfo.link.replaceAll(" ", "%20"));
            boolean success = false;
            for (int retry = 1; !success && retry <= 3; retry++) {
                success = AppHelper.getInstance().saveImage(imageUrl, chapter.link, imageInfo.name, AppHelper.storageRootPath, client);
            }
            if (success) {
                // Pages of one chapter are saved in parallel.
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
    public void run() {
        MangaInfo manga = MangaJsonStore.loadManga(mangaName);
        if (manga == null || !manga.isDownloading) {
            AppHelper.getInstance().cancelTask(manga != null ? manga.name : mangaName);
            AppHelper.getInstance().startPendingTask();
            AppHelper.getInstance().showToastOnUi("'" + mangaName + "' has some error. Can't download it!");
            return;
        }
        // Checked before any work; the next pending task is started so the queue keeps moving.
        if (!AppHelper.getInstance().hasEnoughSpace()) {
            AppHelper.getInstance().cancelTask(manga.name);
            AppHelper.getInstance().startPendingTask();
            AppHelper.getInstance().showToastOnUi(AppHelper.getStringRes(R.string.download_space_msg));
            return;
        }

        DownloadTask<MangaInfo, MangaInfo> downloadTask = new DownloadTask<MangaInfo, MangaInfo>(new ErrorListener() {
            @Override
            public void onError(Throwable e) {
                Log.w(getClass().getSimpleName(), "error => " + e);
                AppHelper.getInstance().cancelTask(manga.name);
                AppHelper.getInstance().startPendingTask();
            }
        }) {
            private MangaInfo manga;

            @Override
            protected void onPostExecute(MangaInfo result) {
                // Clears the downloading flag, then frees the slot and starts the next pending task.
                if (result != null) {
                    result.isDownloading = false;
                    MangaJsonStore.saveManga(result);
                }
                AppHelper.getInstance().cancelTask(manga.name);
                AppHelper.getInstance().startPendingTask();
            }

            @Override
            protected MangaInfo doInBackground() throws Exception {
                OkHttpClient client = AppHelper.getInstance().createHttpClient(manga.link);
                // Oldest chapter first: the list holds the newest at index 0.
                for (int i = manga.chapterList.size() - 1; i >= 0; i--) {
                    MangaInfo.ChapterInfo chapter = manga.chapterList.get(i);
                    if (chapter.downloadStatus != 1) continue;
                    chapter.downloadError = "";
                    // The source asks the data API first and scrapes the site when it has none.
                    chapter.imageList = MangaArabSource.getInstance().getPages(manga.name, chapter.name, chapter.link);
                    // A chapter with no pages is skipped and keeps status 1.
                    if (chapter.imageList.size() == 0) continue;

                    // Pages already in storage count at once, the rest as their downloads succeed.
                    chapter.downloadNumber = 0;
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
                    // Blocks until every page of the chapter is done.
                    try {
                        for (Future<?> future : futureList) {
                            future.get();
                        }
                    } finally {
                        poolExecutor.shutdown();
                    }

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
        // The input must be set before the task is added, since getKey and doInBackground read it.
        downloadTask.setInput(manga);
        downloadTask.setPriority(DownloadTask.Priority.LOW);
        MyApplication.getApp().getTaskPool().addTask(downloadTask);
    }
}
