/*
 * Interpolates linearly as floats. Fraction 0.25 from 10 to 20 gives 10 + 0.25 × 10 = 12.5.
 */
package app.core;

import android.animation.TypeEvaluator;

public class NumberEvaluator implements TypeEvaluator<Number> {
    @Override
    public Float evaluate(float fraction, Number startValue, Number endValue) {
        float start = startValue.floatValue();
        return start + fraction * (endValue.floatValue() - start);
    }
}
