/*
 * Two static hooks for pause and skip-silence changes; both bodies are empty, so calls do nothing.
 */
package app.core;

public final class ExoSessionEvents {
    public static void setPlaybackPaused(com.applovin.exoplayer2.q.a listener, boolean paused) {
    }

    public static void setSkipSilenceEnabled(com.applovin.exoplayer2.q.a listener, boolean skipSilenceEnabled) {
    }
}
