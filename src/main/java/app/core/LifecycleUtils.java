/*
 * Returns owner.getLifecycle() as is; a null owner throws NullPointerException.
 */
package app.core;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistryOwner;

public final class LifecycleUtils {
    @NonNull
    public static Lifecycle getLifecycleOf(LifecycleRegistryOwner owner) {
        return owner.getLifecycle();
    }
}
