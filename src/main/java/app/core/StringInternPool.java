package app.core;

import java.util.concurrent.ConcurrentHashMap;

/**
 * String interner for intern string <br>
 * This is for these strings interned as reference to point to same objects <br>
 */
public final class StringInternPool extends ConcurrentHashMap<String, String> {
    private static final long serialVersionUID = 1L;

    public static final StringInternPool INSTANCE = new StringInternPool();

    private final Object lock = new Object();

    private StringInternPool() {
        // The initial capacity of 180 matches the clear threshold below. Load factor 0.8,
        // concurrency level 4.
        super(180, 0.8f, 4);
    }

    /**
     * Returns the String.intern() result, so reference equality holds even across a clear. A null
     * argument throws from get.
     */
    public String intern(String s) {
        // Try to fetch intern string from the pool
        String pooled = this.get(s);
        if (pooled != null) {
            // Already pooled, return the pooled value
            return pooled;
        }

        // Pool size at least 180, empty the pool for next incoming intern strings
        if (this.size() >= 180) {
            // Re-checked under the lock so concurrent callers clear only once. Puts outside the
            // lock can still push the size past 180 briefly.
            synchronized(this.lock) {
                if (this.size() >= 180) {
                    clear();
                }
            }
        }

        // Intern the string
        pooled = s.intern();

        // Add the intern string to the pool
        this.put(pooled, pooled);
        return pooled;
    }
}
