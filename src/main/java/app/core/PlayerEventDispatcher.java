/*
 * Static methods named after player listener callbacks, each taking the listener as its first
 * argument. Every body is empty, so calling any of them neither notifies the listener nor reads
 * its other arguments.
 */
package app.core;

import androidx.annotation.Nullable;

import com.applovin.exoplayer2.ak;
import com.applovin.exoplayer2.am;
import com.applovin.exoplayer2.an;

/**
 * Final, with only static members and no fields, so it keeps no state between calls.
 */
public final class PlayerEventDispatcher {

    public static  void onTimelineChanged(an.b listener, an timeline, an.c reason) {
    }
    public static  void onMediaItemChanged(an.b listener, ak mediaItem) {
    }
    public static  void onPositionDiscontinuity(an.b listener, an.e oldPosition, an.e newPosition, int reason) {
    }
    public static  void onPlaybackStateChanged(an.b listener, int state) {
    }
    /**
     * Deprecated, like onPlayerStateChanged, onSeekProcessed and onLoadingChanged; all four are as
     * empty as the rest, so moving callers off them changes no behavior.
     */
    @Deprecated
    public static  void onLegacyPlayWhenReadyChanged(an.b listener, boolean playWhenReady, int reason) {
    }
    public static  void onPlayWhenReadyChanged(an.b listener, boolean playWhenReady, int reason) {
    }
    public static  void onPlaybackSuppressionReasonChanged(an.b listener, int playbackSuppressionReason) {
    }
    public static  void onIsPlayingChanged(an.b listener, boolean isPlaying) {
    }
    public static  void onRepeatModeChanged(an.b listener, int repeatMode) {
    }
    public static  void onShuffleModeEnabledChanged(an.b listener, boolean shuffleModeEnabled) {
    }
    /**
     * The error may be null, as its annotation allows; the empty body accepts it.
     */
    public static  void onPlayerError(an.b listener, @Nullable com.applovin.exoplayer2.ab error, int i) {
    }
    @Deprecated
    public static  void onPlayerStateChanged(an.b listener, int playbackState) {
    }
    public static  void onIsLoadingChanged(an.b listener, boolean isLoading) {
    }
    public static  void onAvailableCommandsChanged(an.b listener, an.a availableCommands) {
    }
    public static  void onTracksChanged(an.b listener, com.applovin.exoplayer2.ba tracks, int reason) {
    }
    public static  void onMediaMetadataChanged(an.b listener, @Nullable ak mediaMetadata) {
    }
    public static  void onPlaylistMetadataChanged(an.b listener, am playlistMetadata) {
    }
    @Deprecated
    public static  void onSeekProcessed(an.b listener) {
    }
    /**
     * The media source and track selections are ignored; no media data is read.
     */
    public static  void onMediaLoaded(final an.b listener, final com.applovin.exoplayer2.h.ad mediaSource, final com.applovin.exoplayer2.j.h trackSelections) {
    }
    public static  void onPlaybackParametersChanged(final an.b listener, final com.applovin.exoplayer2.ac playbackParameters) {
    }
    @Deprecated
    public static  void onLoadingChanged(final an.b listener, final boolean b) {
    }
}
