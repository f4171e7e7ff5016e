/*
 * Writes a span context into a carrier as one X-Cloud-Trace-Context header. inject checks its
 * three arguments for null, then builds a value of the form trace id in lowercase hex, a slash,
 * the span id as an unsigned decimal, and ";o=" followed by 1 or 0 for the sampled flag.
 */
package app.core;

import com.google.common.base.Preconditions;
import com.google.common.primitives.UnsignedLongs;

import io.opencensus.trace.SpanContext;
import io.opencensus.trace.SpanId;
import io.opencensus.trace.TraceOptions;
import io.opencensus.trace.Tracestate;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;

final class CloudTraceFormat extends SpanPropagator {
    static final List<String> FIELDS = Collections.singletonList("X-Cloud-Trace-Context");
    static final int VERSION = 3;
    static final TraceOptions TRACE_CONFIG = TraceOptions.builder().setIsSampled(true).build();
    static final TraceOptions DEFAULT_TRACE_CONFIG = TraceOptions.DEFAULT;
    private static final Tracestate DEFAULT_OPTIONS = Tracestate.builder().build();

    /**
     * The 8 span id bytes go into a fresh 8-byte buffer, and getLong(0) reads them back big-endian
     * from the absolute start. The position left after put does not matter here.
     */
    private static long spanIdToLong(SpanId spanId) {
        ByteBuffer buffer = ByteBuffer.allocate(8).put(spanId.getBytes());
        return buffer.getLong(0);
    }

    @Override
    public <C> void inject(SpanContext spanContext, C c, Setter<C> setter) {
        Preconditions.checkNotNull(spanContext, "spanContext");
        Preconditions.checkNotNull(setter, "setter");
        Preconditions.checkNotNull(c, "carrier");
        StringBuilder output = new StringBuilder();
        output.append(spanContext.getTraceId().toLowerBase16());
        output.append('/');
        long spanId = spanIdToLong(spanContext.getSpanId());
        // The span id's top bit may be set, making the long negative. Printing it as unsigned
        // keeps it a non-negative decimal, so bytes ff..ff give 18446744073709551615, not -1.
        output.append(UnsignedLongs.toString(spanId));
        output.append(';');
        output.append("o=");
        // Only the sampled bit of the trace options is written. Any other option bits are dropped.
        output.append((spanContext.getTraceOptions().isSampled() ? "1" : "0"));

        setter.set(c, "X-Cloud-Trace-Context", output.toString());
    }
}
