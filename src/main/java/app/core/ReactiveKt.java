package app.core;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;
import kotlin.jvm.functions.Function0;

public final class ReactiveKt {
    public static Lazy lazy(Function0 initializer) {
        return LazyKt.lazy(initializer);
    }

    public static Lazy lazy(LazyThreadSafetyMode mode, Function0 initializer) {
        return LazyKt.lazy(mode, initializer);
    }

    /**
     * Stays qualified with LazyKt, since an unqualified call would invoke this method itself.
     */
    public static Lazy lazyOf(Object value) {
        return LazyKt.lazyOf(value);
    }
}
