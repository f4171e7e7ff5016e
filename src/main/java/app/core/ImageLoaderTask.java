/*
 * Fills an ImageView with an image, preferring local files over the network. After posting a
 * placeholder it looks in the given directory, then in AppHelper.storageRootPath, then in the
 * activity cache when both of those are empty. Failing that, it downloads into the chosen path
 * with a referer, then without one, then through a fetched thumbnail URL, and reads the file back.
 * All view updates go through View.post, and the view is held weakly so the task does not keep it
 * alive; failures post the error image.
 */
package app.core;

import man.appworld.R;

import android.graphics.Bitmap;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.net.URL;

import man.appworld.AppHelper;

public class ImageLoaderTask implements Runnable {
    private String[] args;
    /**
     * Held weakly so the view can be collected mid-task; every show helper re-reads it and does
     * nothing once it is gone.
     */
    private WeakReference<ImageView> imageViewRef;
    private String referer;

    /**
     * args needs at least the URL and the file name; with fewer, run throws and the catch posts
     * the error image.
     */
    public ImageLoaderTask(ImageView imageView, String referer, String... args) {
        this.imageViewRef = new WeakReference<>(imageView);
        this.referer = referer;
        this.args = args;
    }

    @Override // java.lang.Runnable
    public void run() {
        try {
            this.imageViewRef.get().post(new Runnable() {
                @Override // java.lang.Runnable
                public final void run() {
                    ImageLoaderTask.this.showPlaceholder();
                }
            });
            Bitmap bitmap = null;
            String url = this.args[0];
            String fileName = this.args[1];
            String directory = this.args.length > 2 ? this.args[2] : "";
            // For example {url, "p.jpg", "/data/x", "1"} loads full size from /data/x, while {url,
            // "p.jpg"} uses directory "" and the scaled loader. Any flag other than "1", compared
            // ignoring case, also means scaled.
            boolean fullSize = this.args.length > 3 ? "1".equalsIgnoreCase(this.args[3]) : false;
            if (fullSize) {
                bitmap = AppHelper.getInstance().loadBitmap(fileName, directory);
            } else {
                bitmap = AppHelper.getInstance().loadScaledBitmap(fileName, directory);
            }
            // The root is searched only if the directory differs from it, ignoring case, so the
            // same place is not read twice.
            if (bitmap == null && !directory.equalsIgnoreCase(AppHelper.storageRootPath)) {
                if (fullSize) {
                    bitmap = AppHelper.getInstance().loadBitmap(fileName, AppHelper.storageRootPath);
                } else {
                    bitmap = AppHelper.getInstance().loadScaledBitmap(fileName, AppHelper.storageRootPath);
                }
            }
            // path starts as the directory rather than the root, so downloads below are saved
            // there even when the root was searched too.
            String path = str3OrDefault(directory);
            // Without any storage location, fall back to the app's cache directory
            if (bitmap == null && path.isEmpty() && AppHelper.storageRootPath.isEmpty()) {
                path = AppHelper.getInstance().getCurrentActivity().getCacheDir().getPath();
                if (fullSize) {
                    bitmap = AppHelper.getInstance().loadBitmap(fileName, path);
                } else {
                    bitmap = AppHelper.getInstance().loadScaledBitmap(fileName, path);
                }
            }
            if (bitmap != null) {
                final Bitmap loadedBitmap = bitmap;
                this.imageViewRef.get().post(new Runnable() {
                    @Override // java.lang.Runnable
                    public final void run() {
                        ImageLoaderTask.this.showBitmap(loadedBitmap);
                    }
                });
                return;
            }
            // Escaping runs first, then each doubled slash before images is collapsed, so
            // "host//images/a.png" becomes "host/images/a.png".
            String imageUrl = AppHelper.escapeUrlChars(url).replace("//images/", "/images/");
            boolean downloaded = false;
            if (!AppHelper.isBlank(imageUrl)) {
                // A null referer is replaced by a fixed default and written back to the field, so
                // a second run of this task uses it too.
                String currentReferer = this.referer;
                if (currentReferer == null) {
                    currentReferer = "https://lectortmo.com";
                }
                this.referer = currentReferer;
                downloaded = AppHelper.getInstance().saveImageWithReferer(new URL(imageUrl), this.referer, fileName, path);
            }
            // Falls back to a plain download when the referer download fails.
            if (!downloaded && !AppHelper.isBlank(imageUrl)) {
                downloaded = AppHelper.getInstance().saveImageFromUrl(new URL(imageUrl), fileName, path);
            }
            if (!downloaded) {
                // The thumbnail lookup key drops every ".jpg" from the file name, so "c12.jpg"
                // becomes "c12".
                String thumbnail = AppHelper.getInstance().fetchThumbnail(fileName.replace(".jpg", ""));
                if (!AppHelper.isBlank(thumbnail)) {
                    downloaded = AppHelper.getInstance().saveImageFromUrl(new URL(thumbnail), fileName, path);
                }
            }
            if (downloaded) {
                if (fullSize) {
                    // The file is read back from path with the same full-size or scaled loader
                    // that was chosen for the local lookup.
                    bitmap = AppHelper.getInstance().loadBitmap(fileName, path);
                } else {
                    bitmap = AppHelper.getInstance().loadScaledBitmap(fileName, path);
                }
                final Bitmap downloadedBitmap = bitmap;
                this.imageViewRef.get().post(new Runnable() {
                    @Override // java.lang.Runnable
                    public final void run() {
                        ImageLoaderTask.this.showDownloadedBitmap(downloadedBitmap);
                    }
                });
                return;
            }
            this.imageViewRef.get().post(new Runnable() {
                @Override // java.lang.Runnable
                public final void run() {
                    ImageLoaderTask.this.showErrorImage();
                }
            });
        } catch (Throwable e) {
            // Any exception ends the task after the trace is printed, with the error image.
            e.printStackTrace();
            // The view is checked here because a collected view makes the unguarded get() calls
            // above throw; in that case nothing is posted.
            ImageView view = this.imageViewRef.get();
            if (view != null) {
                view.post(new Runnable() {
                    @Override // java.lang.Runnable
                    public final void run() {
                        ImageLoaderTask.this.showErrorImage();
                    }
                });
            }
        }
    }

    private static String str3OrDefault(String directory) {
        return directory;
    }

    private void showPlaceholder() {
        ImageView view = this.imageViewRef.get();
        if (view != null)
            view.setImageResource(R.drawable.tile_bg);
    }

    private void showBitmap(Bitmap bitmap) {
        ImageView view = this.imageViewRef.get();
        if (view != null)
            view.setImageBitmap(bitmap);
    }

    private void showDownloadedBitmap(Bitmap bitmap) {
        ImageView view = this.imageViewRef.get();
        if (view != null)
            view.setImageBitmap(bitmap);
    }

    private void showErrorImage() {
        ImageView view = this.imageViewRef.get();
        if (view != null)
            view.setImageResource(R.drawable.exclamation);
    }
}
