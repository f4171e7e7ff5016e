/*
 * Predicate over a single ComponentName. test compares by equals and needs no other state.
 */
package app.core;

import android.content.ComponentName;

import androidx.core.util.Predicate;

/**
 * Matches objects equal to the stored ComponentName; and, or and negate all delegate to
 * PredicateUtils.
 */
public final class ComponentNamePredicate implements Predicate {
    public final ComponentName componentName;

    public ComponentNamePredicate(ComponentName componentName) {
        this.componentName = componentName;
    }

    @Override
    public Predicate and(Predicate predicate) {
        return PredicateUtils.and(this, predicate);
    }

    @Override
    public Predicate negate() {
        return PredicateUtils.wrap(this);
    }

    @Override
    public Predicate or(Predicate predicate) {
        return PredicateUtils.or(this, predicate);
    }

    @Override
    public final boolean test(Object obj) {
        // The cast throws ClassCastException when obj is a non-null object of another type. A
        // mismatch does not yield false.
        return this.componentName.equals((ComponentName) obj);
    }
}
