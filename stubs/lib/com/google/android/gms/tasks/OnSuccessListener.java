/* Stand-in for the Tasks API of Google Play services (com.google.android.gms.tasks): a Task that is
 * already complete, with a result or an exception, and calls its listeners at once. */
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
