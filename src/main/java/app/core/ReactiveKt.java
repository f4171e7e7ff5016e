package app.core;

public final class ReactiveKt extends LazySupport {
    public static LazyValue lazy(ValueProvider initializer) {
        return LazyJvmSupport.lazy(initializer);
    }

    public static LazyValue lazy(ThreadSafetyMode mode, ValueProvider initializer) {
        return LazyJvmSupport.lazy(mode, initializer);
    }

    /**
     * Stays qualified with LazySupport, since an unqualified call would invoke this method itself.
     */
    public static LazyValue lazyOf(Object value) {
        return LazySupport.lazyOf(value);
    }
}
