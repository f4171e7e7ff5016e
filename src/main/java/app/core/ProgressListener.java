/*
 * Single callback through which a caller reports progress as an int percent.
 */
package app.core;

public interface ProgressListener {
    void onProgressUpdate(int percent);
}
