package app.core;

import com.google.common.base.Preconditions;

import io.opencensus.trace.SpanContext;

/**
 * Injects a SpanContext into a carrier. A Setter knows how to take a key and a value and add it
 * to the carrier.
 */
public abstract class SpanPropagator {

    /**
     * Shared instance of the propagator that injects nothing.
     */
    private static final NoopPropagator NOOP = new NoopPropagator();

    public abstract <C> void inject(
            SpanContext spanContext, C carrier, SpanPropagator.Setter<C> setter);

    /**
     * Writes a key and a value into a carrier.
     */
    public abstract static class Setter<C> {


        public abstract void set(C carrier, String key, String value);
    }

    private static final class NoopPropagator extends SpanPropagator {

        @Override
        public <C> void inject(SpanContext spanContext, C carrier, Setter<C> setter) {
            // Only checks the three arguments for null; nothing is ever written to the carrier.
            Preconditions.checkNotNull(spanContext, "spanContext");
            Preconditions.checkNotNull(carrier, "carrier");
            Preconditions.checkNotNull(setter, "setter");
        }

    }
}
