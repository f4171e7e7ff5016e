/*
 * Loads an image into an ImageView on a worker thread, trying local files before the network. It
 * posts a loading drawable, then decodes the file from the given path, the storage root or the
 * activity cache directory. If none of these yields a bitmap, it downloads with a referrer, then
 * without one, then from a thumbnail URL, and decodes the saved file. View updates are posted to
 * the view and skipped once the weakly held view is gone, and any exception ends in the error
 * drawable.
 */
package app.core;

import android.graphics.Bitmap;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.net.URL;

import man.appworld.AppHelper;
import man.appworld.R;

public class ArabImageLoadTask implements Runnable {

  /**
   * Held weakly so a pending task does not keep a discarded view in memory, which is why each show
   * method checks for null.
   */
  private WeakReference<ImageView> imageViewRef;
  private String referrer = null;
  private String[] args;

  public ArabImageLoadTask(ImageView imageView, String referrer, String... strings) {
    this.imageViewRef = new WeakReference<>(imageView);
    this.referrer = referrer;
    this.args = strings;
  }

  @Override
  public void run() {
    try {
      // Posted before any disk or network work, so the loading drawable appears while the rest
      // runs off the view's thread.
      imageViewRef.get().post(() -> showLoadingImage());

      // args[0] is the URL and args[1] the file name; a missing path becomes "", and a missing or
      // non-"1" fourth argument picks the scaled loader over the full decode.
      String url = args[0];
      String filename = args[1];
      String path = args.length > 2 ? args[2] : "";
      boolean decodeBitmap = args.length > 3 ? "1".equalsIgnoreCase(args[3]) : false;

      Bitmap bitmap = decodeBitmap ? AppHelper.getInstance().loadBitmap(filename, path) :
              AppHelper.getInstance().loadScaledBitmap(filename, path);

      // Retries at the storage root unless the path already is that root, compared ignoring case.
      if (bitmap == null && !path.equalsIgnoreCase(AppHelper.storageRootPath)) {
        bitmap = decodeBitmap ? AppHelper.getInstance().loadBitmap(filename, AppHelper.storageRootPath) :
                AppHelper.getInstance().loadScaledBitmap(filename, AppHelper.storageRootPath);
      }
      // Reached only when both the given path and the storage root are empty.
      if (bitmap == null && path.isEmpty() && AppHelper.storageRootPath.isEmpty()) {
        // Fall back to the cache directory, also used for the download below
        path = AppHelper.getInstance().getCurrentActivity().getCacheDir().getPath();

        bitmap = decodeBitmap ? AppHelper.getInstance().loadBitmap(filename, path) :
                AppHelper.getInstance().loadScaledBitmap(filename, path);
      }

      if (bitmap != null) {
        // Copied to a final local because bitmap is reassigned above and the lambda cannot capture
        // it.
        Bitmap bitmap_ = bitmap;

        imageViewRef.get().post(() -> showBitmap(bitmap_));
        return;
      }

      url = AppHelper.escapeUrlChars(url);
      // After escaping, a doubled slash before images is collapsed, e.g. host//images/a.jpg
      // becomes host/images/a.jpg.
      url = url.replace("//images/", "/images/");

      boolean downloaded = false;
      if (!AppHelper.isBlank(url)) {
        // Stored in the field, so a later run of the same task keeps this default.
        if (referrer == null)
          referrer = MangaArabSource.hostUrl;

        downloaded = AppHelper.getInstance().saveImageWithReferer(new URL(url), referrer, filename, path);
      }

      if (!downloaded && !AppHelper.isBlank(url))
        downloaded = AppHelper.getInstance().saveImageFromUrl(new URL(url), filename, path);

      if (!downloaded) {
        // The id is the file name with ".jpg" removed, e.g. "42.jpg" gives "42"; the thumbnail is
        // fetched only when it is not blank.
        final String id = filename.replace(".jpg", "");
        final String thumb = AppHelper.getInstance().fetchThumbnail(id);

        if (!AppHelper.isBlank(thumb))
          downloaded = AppHelper.getInstance().saveImageFromUrl(new URL(thumb), filename, path);
      }

      if (downloaded) {
        // Rereads from path, which may be the cache directory chosen above.
        bitmap = decodeBitmap ? AppHelper.getInstance().loadBitmap(filename, path) :
                AppHelper.getInstance().loadScaledBitmap(filename, path);

        final Bitmap bitmap_ = bitmap;
        imageViewRef.get().post(() -> showLoadedBitmap(bitmap_));
      } else {
        imageViewRef.get().post(() -> showErrorImage());
      }
    } catch (Throwable e) {
      // Any failure, including a malformed URL, ends with the error drawable if the view still
      // exists.
      e.printStackTrace();
      ImageView view = imageViewRef.get();
      if (view != null)
        view.post(() -> showErrorImage());
    }
  }

  private void showLoadingImage() {
    ImageView view = imageViewRef.get();
    if (view != null)
      view.setImageResource(R.drawable.loading);
  }

  private void showBitmap(Bitmap bitmap) {
    ImageView view = imageViewRef.get();
    if (view != null)
      view.setImageBitmap(bitmap);
  }

  private void showLoadedBitmap(Bitmap bitmap) {
    ImageView view = imageViewRef.get();
    if (view != null)
      view.setImageBitmap(bitmap);
  }

  private void showErrorImage() {
    ImageView view = imageViewRef.get();
    if (view != null)
      view.setImageResource(R.drawable.ic_error_image);
  }
}
