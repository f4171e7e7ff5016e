package app.core;

import android.graphics.Bitmap;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.net.URL;

import man.appworld.AppHelper;
import man.appworld.R;

/**
 * Thai cover and image loader, run on AppHelper's executors. args are the URL, the file name, an
 * optional directory, and an optional flag where "1" selects loadBitmap over loadScaledBitmap. It
 * shows a placeholder, then the stored file (given directory, storage root, then the cache
 * directory when both are empty), else downloads it with the referer (the Thai site when none is
 * given), plainly, or through the data API's thumbnail, and shows it or an error image. View
 * updates are posted to the view, which is held weakly.
 */
public class ImageLoadTask implements Runnable {

    private WeakReference<ImageView> imageViewRef;
    private String referrer;
    private String[] args;

    public ImageLoadTask(ImageView imageView, String referrer, String... strings) {
        this.imageViewRef = new WeakReference<>(imageView);
        this.referrer = referrer;
        this.args = strings;
    }

    private Bitmap load(String filename, String path, boolean fullSize) {
        return fullSize ? AppHelper.getInstance().loadBitmap(filename, path) : AppHelper.getInstance().loadScaledBitmap(filename, path);
    }

    @Override
    public void run() {
        try {
            imageViewRef.get().post(() -> {
                ImageView view = imageViewRef.get();
                if (view != null)
                    view.setImageResource(R.drawable.loading);
            });

            String url = args[0];
            String filename = args[1];
            String path = args.length > 2 ? args[2] : "";
            boolean fullSize = args.length > 3 && "1".equalsIgnoreCase(args[3]);

            Bitmap bitmap = load(filename, path, fullSize);
            if (bitmap == null && !path.equalsIgnoreCase(AppHelper.storageRootPath)) {
                bitmap = load(filename, AppHelper.storageRootPath, fullSize);
            }
            if (bitmap == null && path.isEmpty() && AppHelper.storageRootPath.isEmpty()) {
                // The cache directory, also used for the download below.
                path = AppHelper.getInstance().getCurrentActivity().getCacheDir().getPath();
                bitmap = load(filename, path, fullSize);
            }
            if (bitmap == null) {
                url = AppHelper.escapeUrlChars(url).replace("//images/", "/images/");
                boolean downloaded = false;
                if (!AppHelper.isBlank(url)) {
                    downloaded = AppHelper.getInstance().saveImageWithReferer(new URL(url), referrer == null ? MangaThaiSite.homeUrl : referrer, filename, path);
                }
                if (!downloaded && !AppHelper.isBlank(url)) {
                    downloaded = AppHelper.getInstance().saveImageFromUrl(new URL(url), filename, path);
                }
                if (!downloaded) {
                    String thumb = AppHelper.getInstance().fetchThumbnail(filename.replace(".jpg", ""));
                    if (!AppHelper.isBlank(thumb)) {
                        downloaded = AppHelper.getInstance().saveImageFromUrl(new URL(thumb), filename, path);
                    }
                }
                if (!downloaded) {
                    imageViewRef.get().post(() -> {
                        ImageView view = imageViewRef.get();
                        if (view != null)
                            view.setImageResource(R.drawable.ic_error_image);
                    });
                    return;
                }
                bitmap = load(filename, path, fullSize);
            }
            final Bitmap shown = bitmap;
            imageViewRef.get().post(() -> {
                ImageView view = imageViewRef.get();
                if (view != null)
                    view.setImageBitmap(shown);
            });
        } catch (Throwable e) {
            e.printStackTrace();
            ImageView view = imageViewRef.get();
            if (view != null) {
                view.post(() -> view.setImageResource(R.drawable.ic_error_image));
            }
        }
    }
}
