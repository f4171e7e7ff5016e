package app.core;

import android.graphics.Bitmap;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.net.URL;

import man.appworld.AppHelper;
import man.appworld.R;

/**
 * Cover loader of the pl screens (after ArabImageLoadTask). args are the URL, the file name, an
 * optional directory, and an optional flag where "1" selects loadBitmap over loadScaledBitmap.
 * The image comes from local storage, else it is downloaded (with the referer, then plain, then
 * the thumbnail the data API knows) and shown, or an error image. The view is held weakly.
 */
public class PolishCoverLoadTask implements Runnable {
  private WeakReference<ImageView> imageViewRef;
  private String referrer;
  private String[] args;

  public PolishCoverLoadTask(ImageView imageView, String referrer, String... strings) {
    this.imageViewRef = new WeakReference<>(imageView);
    this.referrer = referrer;
    this.args = strings;
  }

  private static Bitmap load(String filename, String path, boolean decodeBitmap) {
    return decodeBitmap ? AppHelper.getInstance().loadBitmap(filename, path)
            : AppHelper.getInstance().loadScaledBitmap(filename, path);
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
      boolean decodeBitmap = args.length > 3 && "1".equalsIgnoreCase(args[3]);

      // Lookup order: the given path, then the storage root, then the cache directory, used only
      // when both are empty (the download below then writes there too).
      Bitmap bitmap = load(filename, path, decodeBitmap);
      if (bitmap == null && !path.equalsIgnoreCase(AppHelper.storageRootPath)) {
        bitmap = load(filename, AppHelper.storageRootPath, decodeBitmap);
      }
      if (bitmap == null && path.isEmpty() && AppHelper.storageRootPath.isEmpty()) {
        path = AppHelper.getInstance().getCurrentActivity().getCacheDir().getPath();
        bitmap = load(filename, path, decodeBitmap);
      }

      if (bitmap == null) {
        url = AppHelper.escapeUrlChars(url);
        boolean downloaded = false;
        if (!AppHelper.isBlank(url)) {
          // Without a referrer, the download uses the first Polish host as the referer.
          if (referrer == null)
            referrer = MangaPolishSource.hostUrls[0];
          downloaded = AppHelper.getInstance().saveImageWithReferer(new URL(url), referrer, filename, path);
          if (!downloaded)
            downloaded = AppHelper.getInstance().saveImageFromUrl(new URL(url), filename, path);
        }
        // Last, the thumbnail the data API knows, looked up by the file name minus ".jpg".
        if (!downloaded) {
          String thumb = AppHelper.getInstance().fetchThumbnail(filename.replace(".jpg", ""));
          if (!AppHelper.isBlank(thumb))
            downloaded = AppHelper.getInstance().saveImageFromUrl(new URL(thumb), filename, path);
        }
        if (!downloaded) {
          imageViewRef.get().post(() -> {
            ImageView view = imageViewRef.get();
            if (view != null)
              view.setImageResource(R.drawable.ic_error_image);
          });
          return;
        }
        bitmap = load(filename, path, decodeBitmap);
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
      if (view != null)
        view.post(() -> view.setImageResource(R.drawable.ic_error_image));
    }
  }
}
