/*
 * Lets a java.util.function.Predicate be used where androidx's Predicate is expected. test casts
 * its argument to ClipData.Item before delegating, so any other type throws ClassCastException,
 * while null passes the cast.
 */
package app.core;

import android.content.ClipData;

import androidx.core.util.Predicate;

public final class PredicateAdapter implements Predicate {
    public final java.util.function.Predicate predicate;

    public PredicateAdapter(java.util.function.Predicate predicate) {
        this.predicate = predicate;
    }

    @Override // androidx.core.util.Predicate
    public final boolean test(Object obj) {
        return this.predicate.test((ClipData.Item) obj);
    }

    @Override // androidx.core.util.Predicate
    public Predicate and(Predicate predicate) {
        return PredicateUtils.and(this, predicate);
    }

    @Override // androidx.core.util.Predicate
    public Predicate negate() {
        return PredicateUtils.wrap(this);
    }

    @Override // androidx.core.util.Predicate
    public Predicate or(Predicate predicate) {
        return PredicateUtils.or(this, predicate);
    }
}
