/*
 * Callback for a failed task; download tasks hand one to DownloadTask.
 */
package app.core;

public interface ErrorListener {
    void onError(Throwable error);
}
