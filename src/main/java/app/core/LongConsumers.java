/*
 * Chains two LongConsumers so each value goes to first and then to second; if first throws, second
 * does not see that value.
 */
package app.core;

import java.util.Objects;
import java.util.function.LongConsumer;

public final class LongConsumers {
    public static LongConsumer andThen(final LongConsumer first, final LongConsumer second) {
        // Checked at creation, so a null second fails here rather than on the first accept.
        Objects.requireNonNull(second);
        return new LongConsumer() {
            @Override // java.util.function.LongConsumer
            public final void accept(long value) {
                LongConsumers.acceptBoth(first, second, value);
            }
        };
    }

    public static void acceptBoth(LongConsumer first, LongConsumer second, long value) {
        first.accept(value);
        second.accept(value);
    }
}
