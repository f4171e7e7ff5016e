/*
 * Combines two predicates by passing both, with the tested value, to PredicateUtils.testAnd. The
 * and, or and negate methods build new predicates through PredicateUtils with this instance as the
 * operand.
 */
package app.core;

import androidx.core.util.Predicate;

public final class CombinedPredicate implements Predicate {
    public final Predicate first;
    public final Predicate second;

    public CombinedPredicate(Predicate first, Predicate second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public Predicate and(Predicate predicate) {
        return PredicateUtils.and(this, predicate);
    }

    @Override
    public final boolean test(Object t) {
        return PredicateUtils.testAnd(this.first, this.second, t);
    }

    @Override
    public Predicate negate() {
        return PredicateUtils.wrap(this);
    }

    @Override
    public Predicate or(Predicate predicate) {
        return PredicateUtils.or(this, predicate);
    }
}
