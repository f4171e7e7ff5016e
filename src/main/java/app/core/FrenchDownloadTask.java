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
 * The fr download task (after ChineseDownloadTask): loads the stored manga by name and, if it is
 * still marked as downloading, queues a low-priority task that saves the pages of every chapter
 * marked 1 (picked in AddDownload) into storage, through MangaSiteScraper.fetchPageImages.
 */
public class FrenchDownloadTask implements Runnable {

    private String mangaName;

    public FrenchDownloadTask(String name) {
        this.mangaName = name;
    }

    @Override
    public void run() {
        MangaInfo manga = MangaJsonStore.loadManga(mangaName);
        if (manga != null && manga.isDownloading) {
            if (!AppHelper.getInstance().hasEnoughSpace()) {
                AppHelper.getInstance().cancelTask(manga.name);
                AppHelper.getInstance().startPendingTask();
                AppHelper.getInstance().showToastOnUi(AppHelper.getStringRes(R.string.download_space_msg));
                return;
            }

            // On error the slot is released as in onPostExecute, so a failed task does not block
            // the pending ones.
            DownloadTask<MangaInfo, MangaInfo> downloadTask = new DownloadTask<MangaInfo, MangaInfo>(e -> {
                Log.w(FrenchDownloadTask.class.getSimpleName(), "error => " + e);
                AppHelper.getInstance().cancelTask(manga.name);
                AppHelper.getInstance().startPendingTask();
            }) {
                private MangaInfo manga;

                @Override
                protected void onPostExecute(MangaInfo result) {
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
                    // Chapters are walked from the oldest (last index) to the newest.
                    for (int i = manga.chapterList.size() - 1; i >= 0; i--) {
                        MangaInfo.ChapterInfo chapter = manga.chapterList.get(i);
                        if (chapter.downloadStatus != 1) continue;
                        chapter.downloadError = "";
                        chapter.imageList = MangaSiteScraper.getInstance().fetchPageImages(manga.name, chapter.name, chapter.link);
                        // A chapter with no pages keeps status 1.
                        if (chapter.imageList.size() == 0) continue;

                        // Files already in storage count at once, the rest as they are saved.
                        chapter.downloadNumber = 0;
                        ThreadPoolExecutor poolExecutor = new ThreadPoolExecutor(AppHelper.CORE_POOL_SIZE, AppHelper.QUEUE_SIZE, 10, TimeUnit.MINUTES, new LinkedBlockingQueue<>());
                        List<Future<?>> futureList = new ArrayList<>();
                        for (MangaInfo.ImageInfo imageInfo : chapter.imageList) {
                            if (AppHelper.fileExistsInStorage(imageInfo.name, AppHelper.storageRootPath)) {
                                synchronized (chapter) {
                                    chapter.downloadNumber++;
                                }
                            } else {
                                futureList.add(poolExecutor.submit(() -> saveImage(imageInfo, chapter, client)));
                            }
                        }
                        // Blocks until every page of the chapter is done; an interrupt (cancel)
                        // ends the task here.
                        try {
                            for (Future<?> future : futureList) future.get();
                        } finally {
                            poolExecutor.shutdown();
                        }

                        if (chapter.downloadNumber == chapter.imageList.size()) {
                            chapter.downloadStatus = 2;
                        }
                        // Saved after each chapter, so progress survives a later failure.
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
            downloadTask.setInput(manga);
            downloadTask.setPriority(DownloadTask.Priority.LOW);
            MyApplication.getApp().getTaskPool().addTask(downloadTask);
        } else {
            AppHelper.getInstance().cancelTask(manga != null ? manga.name : mangaName);
            AppHelper.getInstance().startPendingTask();
            AppHelper.getInstance().showToastOnUi("'" + mangaName + "' has some error. Can't download it!");
        }
    }

    /**
     * Up to three attempts per page. The count is raised under the chapter's lock, since the pages
     * of a chapter are saved on several threads.
     */
    private static void saveImage(MangaInfo.ImageInfo imageInfo, MangaInfo.ChapterInfo chapter, OkHttpClient client) {
        try {
            URL imageUrl = new URL(imageInfo.link.replaceAll(" ", "%20"));
            boolean success = false;
            for (int retry = 1; !success && retry <= 3; retry++) {
                success = AppHelper.getInstance().saveImage(imageUrl, chapter.link, imageInfo.name, AppHelper.storageRootPath, client);
            }
            if (success) {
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
}
