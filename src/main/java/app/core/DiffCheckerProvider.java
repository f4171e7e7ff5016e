package app.core;

import java.util.Objects;

/**
 * Makes the shared DiffChecker: items and contents are the same when they are equal.
 */
public final class DiffCheckerProvider {
    public static final DiffCheckerProvider shared = new DiffCheckerProvider();

    public DiffChecker create() {
        return new DiffChecker() {
            @Override
            public boolean areItemsSame(ItemType sequence, ItemType sequence2) {
                return Objects.equals(sequence, sequence2);
            }

            @Override
            public boolean areContentsSame(ItemType sequence, ItemType sequence2) {
                return Objects.equals(sequence, sequence2);
            }
        };
    }
}
