/*
 * Declares a callback with one no-argument method, onSuccess, that returns nothing.
 */
package app.core;

public interface SuccessCallback {
    void onSuccess();
}
