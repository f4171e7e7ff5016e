/*
 * Static helpers over androidx Predicate. and, or and wrap return combinator objects, testAnd and
 * testOr evaluate two predicates with Java's short-circuit operators, and isEqualTo, isNull and
 * equal cover equality checks.
 */
package app.core;

import android.annotation.SuppressLint;

import androidx.core.util.Predicate;

import java.util.Objects;

public final class PredicateUtils<T> {
    @SuppressLint({"MissingNullability"})
    public static Predicate and(Predicate predicate, @SuppressLint({"MissingNullability"}) Predicate predicate2) {
        // Only predicate2 is null-checked; a null first predicate is passed on as it is.
        Objects.requireNonNull(predicate2);
        return new CombinedPredicate(predicate, predicate2);
    }

    @SuppressLint({"MissingNullability"})
    public static Predicate or(Predicate predicate, @SuppressLint({"MissingNullability"}) Predicate predicate2) {
        Objects.requireNonNull(predicate2);
        return new AlternativePredicate(predicate, predicate2);
    }

    @SuppressLint({"MissingNullability"})
    public static Predicate wrap(Predicate predicate) {
        // Builds a NegatedPredicate, whereas not below delegates to the predicate's own negate.
        return new NegatedPredicate(predicate);
    }

    public static boolean testOr(Predicate predicate, Predicate predicate2, Object obj) {
        // The second predicate is not tested once the first returns true.
        return predicate.test(obj) || predicate2.test(obj);
    }

    public static boolean testNot(Predicate predicate, Object obj) {
        return !predicate.test(obj);
    }

    @SuppressLint({"MissingNullability"})
    public static <T> Predicate<T> isEqualTo(@SuppressLint({"MissingNullability"}) Object obj) {
        // A null target maps to the shared NullPredicate.INSTANCE; anything else gets its own
        // EqualsPredicate.
        return obj == null ? NullPredicate.INSTANCE : new EqualsPredicate(obj);
    }

    @SuppressLint({"MissingNullability"})
    public static <T> Predicate<T> not(@SuppressLint({"MissingNullability"}) Predicate<? super T> predicate) {
        Objects.requireNonNull(predicate);
        return (Predicate<T>) predicate.negate();
    }

    public static boolean testAnd(Predicate predicate, Predicate predicate2, Object obj) {
        return predicate.test(obj) && predicate2.test(obj);
    }

    public static boolean isNull(Object obj) {
        return Objects.isNull(obj);
    }

    /**
     * obj must be non-null because equals is called on it; obj2 may be null.
     */
    public static boolean equal(Object obj, Object obj2) {
        return obj.equals(obj2);
    }
}
