package app.core;

import android.graphics.Bitmap;
import android.widget.ImageView;

import man.appworld.AppHelper;
import man.appworld.R;

import java.lang.ref.WeakReference;
import java.net.URL;

/**
 * Cover loader of the it screens (after ChineseImageLoadTask): shows a placeholder, loads the image
 * from local storage, else downloads it (with the referer, then plain, then the thumbnail the data
 * API knows) and shows it, or an error image. The view is held weakly.
 */
public class ImageFetchTask implements Runnable {
    private WeakReference<ImageView> imageViewRef;
    private String referrer;
    private String[] urls;

    /**
     * urls[0] is the remote link and urls[1] the file name. urls[2] is an optional storage
     * directory; urls[3] "1" selects the full-size loadBitmap instead of loadScaledBitmap.
     */
    public ImageFetchTask(ImageView imageView, String referrer, String... urls) {
        this.imageViewRef = new WeakReference<>(imageView);
        this.referrer = referrer;
        this.urls = urls;
    }

    private Bitmap load(String fileName, String storagePath, boolean full) {
        return full ? AppHelper.getInstance().loadBitmap(fileName, storagePath)
                : AppHelper.getInstance().loadScaledBitmap(fileName, storagePath);
    }

    @Override
    public void run() {
        try {
            imageViewRef.get().post(() -> {
                ImageView view = imageViewRef.get();
                if (view != null)
                    view.setImageResource(R.drawable.vibrant_new);
            });
            String imageLink = this.urls[0];
            String fileName = this.urls[1];
            String storagePath = this.urls.length > 2 ? this.urls[2] : "";
            boolean full = this.urls.length > 3 && "1".equalsIgnoreCase(this.urls[3]);

            Bitmap image = load(fileName, storagePath, full);
            if (image == null && !storagePath.equalsIgnoreCase(AppHelper.storageRootPath)) {
                image = load(fileName, AppHelper.storageRootPath, full);
            }
            // The cache directory is used only when no storage folder is set up; the download
            // below then writes there too.
            if (image == null && storagePath.isEmpty() && AppHelper.storageRootPath.isEmpty()) {
                storagePath = AppHelper.getInstance().getCurrentActivity().getCacheDir().getPath();
                image = load(fileName, storagePath, full);
            }
            if (image == null) {
                boolean fileCreated = false;
                String imageUrl = AppHelper.escapeUrlChars(imageLink);
                if (!AppHelper.isBlank(imageUrl)) {
                    if (this.referrer == null)
                        this.referrer = MangaItalianoSource.mangaWorldBaseUrl;
                    fileCreated = AppHelper.getInstance().saveImageWithReferer(new URL(imageUrl), this.referrer, fileName, storagePath);
                    if (!fileCreated)
                        fileCreated = AppHelper.getInstance().saveImageFromUrl(new URL(imageUrl), fileName, storagePath);
                }
                if (!fileCreated) {
                    // The thumbnail is looked up by the file name without ".jpg".
                    String thumbnail = AppHelper.getInstance().fetchThumbnail(fileName.replace(".jpg", ""));
                    if (!AppHelper.isBlank(thumbnail))
                        fileCreated = AppHelper.getInstance().saveImageFromUrl(new URL(thumbnail), fileName, storagePath);
                }
                if (!fileCreated) {
                    imageViewRef.get().post(() -> {
                        ImageView view = imageViewRef.get();
                        if (view != null)
                            view.setImageResource(R.drawable.bg_pic_box);
                    });
                    return;
                }
                image = load(fileName, storagePath, full);
            }
            final Bitmap bitmap = image;
            imageViewRef.get().post(() -> {
                ImageView view = imageViewRef.get();
                if (view != null)
                    view.setImageBitmap(bitmap);
            });
        } catch (Throwable e) {
            e.printStackTrace();
            ImageView view = imageViewRef.get();
            if (view != null)
                view.post(() -> view.setImageResource(R.drawable.bg_pic_box));
        }
    }
}
