/*
 * Compares ItemType values by identity and content; defaultInstance is built once, when the
 * interface initializes.
 */
package app.core;

public interface DiffChecker {
    DiffChecker defaultInstance = DiffCheckerProvider.shared.create();

    boolean areItemsSame(ItemType sequence, ItemType sequence2);

    boolean areContentsSame(ItemType sequence, ItemType sequence2);

    public interface KeyMatcher {
        boolean matches(ItemKey col, ItemKey col2);
    }
}
