/*
 * Runnable that fills an ImageView from a local image file and downloads the file first when no
 * copy is found. run does its disk and network work on the calling thread and posts every view
 * change through View.post: first a placeholder, then either the loaded bitmap or an error image.
 * The view is held weakly, and each posted helper re-reads the reference and does nothing once it
 * is cleared.
 */
package app.core;

import android.graphics.Bitmap;
import android.widget.ImageView;

import man.appworld.AppHelper;
import man.appworld.R;

import java.lang.ref.WeakReference;
import java.net.URL;

public class ChineseImageLoadTask implements Runnable {
    private WeakReference<ImageView> imageViewRef;
    private String referrer;
    private String[] urls;

    public ChineseImageLoadTask(ImageView imageView, String referrer, String... urls) {
        this.imageViewRef = new WeakReference<>(imageView);
        this.referrer = referrer;
        this.urls = urls;
    }

    @Override
    public void run() {
        try {
            // The placeholder is posted before any disk or network work, so the view changes at
            // once.
            imageViewRef.get().post(() -> this.showDefaultImage());
            // urls is positional: [0] remote link, [1] file name, optional [2] storage directory
            // (default empty), optional [3] rotate flag, which is true only for "1". Fewer than
            // two entries throw here and end in the catch. Example: {link, "p.jpg"} gives
            // storagePath "" and rotate false.
            String appImageLink = this.urls[0];
            String appImagePath = this.urls[1];
            String storagePath = this.urls.length > 2 ? this.urls[2] : "";
            boolean rotate = this.urls.length > 3 ? "1".equalsIgnoreCase(this.urls[3]) : false;

            Bitmap appImage = null;
            // Rotate selects loadBitmap, otherwise loadScaledBitmap, and every later load repeats
            // the same choice.
            appImage = (rotate) ? AppHelper.getInstance().loadBitmap(appImagePath, storagePath)
                    : AppHelper.getInstance().loadScaledBitmap(appImagePath, storagePath);
            // Second try in the shared root directory, skipped when that is the directory just
            // tried.
            if (appImage == null && !storagePath.equalsIgnoreCase(AppHelper.storageRootPath)) {
                appImage = (rotate) ? AppHelper.getInstance().loadBitmap(appImagePath, AppHelper.storageRootPath)
                        : AppHelper.getInstance().loadScaledBitmap(appImagePath, AppHelper.storageRootPath);
            }
            // This runs only when both directories are empty; storagePath is reassigned, so any
            // download below also saves into the cache directory.
            if (appImage == null && storagePath.isEmpty() && AppHelper.storageRootPath.isEmpty()) {
                // fall back to the app's cache directory
                storagePath = AppHelper.getInstance().getCurrentActivity().getCacheDir().getPath();
                appImage = (rotate) ? AppHelper.getInstance().loadBitmap(appImagePath, storagePath)
                        : AppHelper.getInstance().loadScaledBitmap(appImagePath, storagePath);
            }
            if (appImage != null) {
                Bitmap finalImg = appImage;
                imageViewRef.get().post(() -> this.setBitmapFromCache(finalImg));
                return;
            }

            boolean fileCreated = false;
            // Escaping runs before the blank check; the replace turns host//images/a.jpg into
            // host/images/a.jpg.
            String appImageUrl = AppHelper.escapeUrlChars(appImageLink).replace("//images/", "/images/");
            if (!AppHelper.isBlank(appImageUrl)) {
                // A null referrer gets a fixed default, so a non-blank URL is first tried with a
                // referrer.
                if (this.referrer == null)
                    this.referrer = "http://en.dm5.com";
                URL url = new URL(appImageUrl);
                fileCreated = AppHelper.getInstance().saveImageWithReferer(url, this.referrer, appImagePath,
                        storagePath);
            }
            // This is a plain download without a referrer. It runs when the referrer download
            // failed.
            if (!fileCreated && !AppHelper.isBlank(appImageUrl)) {
                URL url = new URL(appImageUrl);
                fileCreated = AppHelper.getInstance().saveImageFromUrl(url, appImagePath, storagePath);
            }
            if (!fileCreated) {
                // fall back to a thumbnail URL looked up by the image name
                String appImageThumbnail = AppHelper.getInstance()
                        .fetchThumbnail(appImagePath.replace(".jpg", ""));
                if (!AppHelper.isBlank(appImageThumbnail)) {
                    URL url = new URL(appImageThumbnail);
                    fileCreated = AppHelper.getInstance().saveImageFromUrl(url, appImagePath, storagePath);
                }
            }
            if (fileCreated) {
                // Reloads from storagePath, where each download above saved the file, not from the
                // root directory.
                appImage = (rotate) ? AppHelper.getInstance().loadBitmap(appImagePath, storagePath)
                        : AppHelper.getInstance().loadScaledBitmap(appImagePath, storagePath);
                final Bitmap bitmap = appImage;
                imageViewRef.get().post(() -> this.setBitmapAfterDownload(bitmap));
            } else {
                imageViewRef.get().post(() -> this.showErrorImage());
            }

        } catch (Throwable e) {
            // Any failure ends the task here with the error image.
            e.printStackTrace();
            // The reference is read once and null-checked, so a cleared view ends the task without
            // posting.
            ImageView view = imageViewRef.get();
            if (view != null)
                view.post(() -> this.showErrorImage());
        }
    }

    private void showDefaultImage() {
        ImageView view = imageViewRef.get();
        if (view != null)
            view.setImageResource(R.drawable.vibrant_new);
    }

    private void setBitmapFromCache(Bitmap bitmap) {
        ImageView view = imageViewRef.get();
        if (view != null)
            view.setImageBitmap(bitmap);
    }

    private void setBitmapAfterDownload(Bitmap bitmap) {
        ImageView view = imageViewRef.get();
        if (view != null)
            view.setImageBitmap(bitmap);
    }

    private void showErrorImage() {
        ImageView view = imageViewRef.get();
        if (view != null)
            view.setImageResource(R.drawable.bg_pic_box);
    }
}
