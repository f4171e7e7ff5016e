/*
 * Static event hooks for decoders, input formats, rendered and dropped frames, audio underruns and
 * renderer errors. Every method body is empty: each one ignores its listener and arguments and
 * returns, so calling any of them has no effect and needs no particular call order.
 */
package app.core;

import androidx.annotation.Nullable;

public final class ExoPlayerEvents {
    public static void onAudioDecoderEnabled(com.applovin.exoplayer2.m.n listener, com.applovin.exoplayer2.c.e decoderCounters) {
    }

    public static void onAudioUnderrun(com.applovin.exoplayer2.m.n listener, int bufferSize, long bufferSizeMs) {
    }

    public static void onDecoderInitialized(com.applovin.exoplayer2.m.n listener, String decoderName, long initializedTimestampMs, long initializationDurationMs) {
    }

    public static void onDecoderInputFormatChanged(com.applovin.exoplayer2.m.n listener, com.applovin.exoplayer2.m.o_2 format) {
    }

    public static void onDecoderReleased(com.applovin.exoplayer2.m.n listener, String decoderName) {
    }

    public static void onDroppedFrames(com.applovin.exoplayer2.m.n listener, long count, int timestamp) {
    }

    public static void onRendererError(com.applovin.exoplayer2.m.n listener, Exception exception) {
    }

    public static void onVideoDecoderEnabled(com.applovin.exoplayer2.m.n listener, com.applovin.exoplayer2.c.e decoderCounters) {
    }

    /**
     * Marked deprecated; onVideoInputFormatChanged takes the same format type plus a nullable
     * third argument, and it is just as empty.
     */
    @Deprecated
    public static void onVideoFormatChanged(com.applovin.exoplayer2.m.n listener, com.applovin.exoplayer2.v format) {
    }

    public static void onVideoFrameRendered(com.applovin.exoplayer2.m.n listener, Object output, long renderTimeMs) {
    }

    public static void onVideoInputFormatChanged(com.applovin.exoplayer2.m.n listener, com.applovin.exoplayer2.v format, @Nullable com.applovin.exoplayer2.c.h decoderReuseEvaluation) {
    }
}
