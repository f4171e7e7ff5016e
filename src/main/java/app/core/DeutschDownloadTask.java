/*
 * Downloads the images of a stored manga's marked chapters in the background and records progress.
 * run loads the manga by item name. It stops with a toast and a pending-queue advance when the
 * manga is missing, not flagged as downloading, or storage is short. Otherwise it builds a
 * low-priority DownloadTask and hands it to the app's task pool. The task gathers each chapter's
 * image list, downloads missing images in parallel, counts successes on the shared chapter object
 * and saves the manga after every chapter.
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

public class DeutschDownloadTask implements Runnable {
    private String itemName;

    public DeutschDownloadTask(String itemName) {
        this.itemName = itemName;
    }

    @Override
    public void run() {
        final MangaInfo manga = MangaJsonStore.loadManga(itemName);
        // A null manga has no name to cancel, so only the pending queue is advanced. A manga that
        // exists but is not downloading is also cancelled.
        if (manga == null || !manga.isDownloading) {
            if (manga != null) {
                AppHelper.getInstance().cancelTask(manga.name);
            }
            AppHelper.getInstance().startPendingTask();
            AppHelper.getInstance().showToastOnUi("'" + itemName + "' has some error. Can't download it!");
            return;
        }

        if (!AppHelper.getInstance().hasEnoughSpace()) {
            AppHelper.getInstance().cancelTask(manga.name);
            AppHelper.getInstance().startPendingTask();
            AppHelper.getInstance().showToastOnUi(AppHelper.getStringRes(R.string.not_enough_storage_space));
            return;
        }

        TaskPool taskPool = MyApplication.getApp().getTaskPool();
        // On error the task is cancelled by manga name and the next pending task is started, the
        // same cleanup that onPostExecute performs.
        DownloadTask<MangaInfo, MangaInfo> task = new DownloadTask<MangaInfo, MangaInfo>(new ErrorListener() {
            @Override
            public void onError(Throwable error) {
                Log.w(getClass().getSimpleName(), "error => " + error);
                AppHelper.getInstance().cancelTask(manga.name);
                AppHelper.getInstance().startPendingTask();
            }
        }) {
            // Set only through setInput. getKey, doInBackground and onPostExecute all read it, so
            // setInput must run before the task is added to the pool.
            private MangaInfo manga;

            @Override
            protected void onPostExecute(MangaInfo result) {
                // A null result skips the save but still cancels and advances the queue. The
                // downloading flag is cleared only on a non-null result.
                if (result != null) {
                    result.isDownloading = false;
                    MangaJsonStore.saveManga(result);
                }
                AppHelper.getInstance().cancelTask(manga.name);
                AppHelper.getInstance().startPendingTask();
            }

            private static void showErrorToast() {
                Toast.makeText(AppHelper.getInstance().getCurrentActivity(), AppHelper.getStringRes(R.string.not_enough_storage_space), Toast.LENGTH_LONG).show();
            }

            // Tries the direct image URL first, then falls back to the proxy URL, up to three attempts in total.
            private static void downloadImage(MangaInfo.ImageInfo image, MangaInfo.ChapterInfo chapter, OkHttpClient client) {
                try {
                    String imageUrl = AppHelper.escapeUrlChars(image.link);
                    boolean downloaded = false;
                    // Attempt 1 uses the escaped direct link. Each failure swaps in the proxy URL,
                    // so attempts 2 and 3 both hit the proxy. The loop ends early on the first
                    // success.
                    for (int attempt = 1; !downloaded && attempt <= 3; ++attempt) {
                        downloaded = AppHelper.getInstance().saveImage(new URL(imageUrl), chapter.link, image.name, AppHelper.storageRootPath, client);
                        if (downloaded) {
                            continue;
                        }
                        imageUrl = String.format(AppHelper.IMAGE_PROXY_URL, AppHelper.urlEncodeSpaces(image.link), AppHelper.urlEncodeSpaces(chapter.link));
                    }
                    if (downloaded) {
                        // Several pool threads call this for one chapter, so the counter increment
                        // is locked on the chapter.
                        synchronized (chapter) {
                            chapter.downloadNumber += 1;
                        }
                    } else if (!AppHelper.getInstance().hasEnoughSpace()) {
                        chapter.downloadError = AppHelper.getStringRes(R.string.not_enough_storage_space);
                        AppHelper.getInstance().getCurrentActivity().runOnUiThread(() -> showErrorToast());
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }

            @Override
            protected MangaInfo doInBackground() throws Exception {
                final OkHttpClient client = AppHelper.getInstance().createHttpClient(manga.link);
                // Chapters are walked from the last list index down to 0. Only those with
                // downloadStatus 1 are processed.
                for (int chapterIndex = manga.chapterList.size() - 1; chapterIndex >= 0; chapterIndex--) {
                    final MangaInfo.ChapterInfo chapter = manga.chapterList.get(chapterIndex);
                    if (chapter.downloadStatus != 1) {
                        continue;
                    }
                    // Error text and images are reset so that a retry starts from an empty list.
                    chapter.downloadError = "";
                    chapter.imageList.clear();
                    try {
                        // When the host is enabled, the image list is first requested from the
                        // host service with the encoded manga name, chapter name and chapter link.
                        // Any failure is printed and ignored.
                        if (AppHelper.useHost) {
                            final String[] parts = new String[]{AppHelper.urlEncodeSpaces(manga.name), AppHelper.urlEncodeSpaces(chapter.name), AppHelper.urlEncodeSpaces(chapter.link)};
                            final String parsedUrl = String.format(AppHelper.SETTING_GET_URL, "MangaDeutsch", parts[0], parts[1], parts[2]);
                            final String response = AppHelper.fetchUrlWithTimeout(parsedUrl, 20000);
                            if (response != null && !response.isEmpty()) {
                                final List<MangaInfo.ImageInfo> images = MangaJsonStore.parseImageList(response);
                                if (images != null && images.size() > 0) {
                                    chapter.imageList.addAll(images);
                                }
                            }
                        }
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }
                    // An empty list falls back to the source. If that is also empty the chapter is
                    // skipped, leaving its status unchanged.
                    if (chapter.imageList.size() == 0) {
                        chapter.imageList = MangaDeutschSource.getInstance().loadPageImages(manga.name, chapter.name, chapter.link);
                        if (chapter.imageList.size() <= 0) {
                            continue;
                        }
                        if (AppHelper.useHost) {
                            // The manga name is removed and each run of other characters becomes
                            // one underscore. For manga "Foo" and chapter "Foo 12.5", " 12.5"
                            // becomes "_12.5".
                            final String chapterPath = chapter.name.replace(manga.name, "").replaceAll("[^\\d.,]+", "_").replaceAll("_+", "_").trim();
                            final String serialized = MangaJsonStore.serializeImageList(chapter.imageList);
                            AppHelper.postDataAsync("MangaDeutsch", manga.name, chapterPath, serialized);
                        }
                    }

                    // A new pool is built for each chapter. It is shut down below once all of that
                    // chapter's images have been submitted.
                    final ThreadPoolExecutor tp = new ThreadPoolExecutor(AppHelper.CORE_POOL_SIZE, AppHelper.QUEUE_SIZE, 10L, TimeUnit.MINUTES, new LinkedBlockingQueue<>());
                    final List<Future<?>> futureList = new ArrayList<>();
                    // The count restarts at 0. Files already in storage are counted without
                    // download, so only missing images are submitted.
                    chapter.downloadNumber = 0;
                    for (final MangaInfo.ImageInfo image : chapter.imageList) {
                        if (!AppHelper.fileExistsInStorage(image.name, AppHelper.storageRootPath)) {
                            futureList.add(tp.submit(() -> {
                                downloadImage(image, chapter, client);
                            }));
                        } else {
                            synchronized (chapter) {
                                ++chapter.downloadNumber;
                            }
                        }
                    }
                    // shutdown still runs queued tasks. get then blocks until each one finishes.
                    tp.shutdown();
                    for (Future<?> f : futureList) {
                        f.get();
                    }
                    boolean allDone = false;
                    while (!allDone) {
                        allDone = true;
                        for (Future<?> f : futureList) {
                            allDone &= f.isDone();
                        }
                        if (!allDone) {
                            Thread.sleep(1000L);
                        }
                    }
                    // Status 2 is set only when every image was either present or downloaded.
                    // Otherwise the chapter keeps status 1.
                    if (chapter.downloadNumber == chapter.imageList.size()) {
                        chapter.downloadStatus = 2;
                    }
                    // Storage size and progress are saved after every chapter, so completed
                    // chapters persist even if a later one fails.
                    manga.storage = AppHelper.getInstance().getStorageSize(AppHelper.storageRootPath + "/" + DeutschDownloadTask.this.itemName);
                    MangaJsonStore.saveManga(manga);
                }
                return manga;
            }

            @Override
            public void setInput(MangaInfo task) {
                this.manga = task;
            }

            @Override
            public String getKey() {
                return manga.name;
            }
        };
        // The input is set before the task is queued, because the pool may call getKey or run it
        // right away.
        task.setInput(manga);
        task.setPriority(DownloadTask.Priority.LOW);
        taskPool.addTask(task);
    }
}
