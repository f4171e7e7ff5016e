/*
 * Static notify methods, one per player event, each taking a listener of type an.d followed by
 * that event's data. Every method body is empty, so no call reaches the listener, changes state or
 * returns anything. Callers can invoke any of them in any order with no effect.
 */
package app.core;

import androidx.annotation.Nullable;

import com.applovin.exoplayer2.ak;
import com.applovin.exoplayer2.am;
import com.applovin.exoplayer2.an;
import com.applovin.exoplayer2.g.a_2;

import java.util.List;

public final class PlayerListenerEvents {
    /**
     * The boolean parameter is named mute. Nothing reads it.
     */
    public static void notifyDeviceVolumeChanged(an.d playerListener, boolean mute) {
    }

    public static void notifyIsPlayingChanged(an.d playerListener, boolean isPlaying) {
    }

    public static void notifySkipSilenceChanged(an.d playerListener, boolean enabled) {
    }

    public static void notifyPlaybackSpeedChanged(an.d playerListener, float value) {
    }

    public static void notifySurfaceSizeChanged(an.d playerListener, int width, int height) {
    }

    /**
     * Takes playWhenReady first and the int second. Compare notifyPlayWhenReadyChanged below,
     * which takes the int first and the boolean second.
     */
    public static void notifyPlayerStateChanged(an.d playerListener, boolean playWhenReady, int playbackState) {
    }

    public static void notifyTracksChanged(an.d playerListener, List list) {
    }

    /**
     * Same value types as notifyPlayerStateChanged but in reverse order, so arguments passed
     * positionally must match this order.
     */
    public static void notifyPlayWhenReadyChanged(an.d playerListener, int playbackState, boolean playWhenReady) {
    }

    public static void notifyCues(an.d playerListener, an.a listenerSet) {
    }

    public static void notifyRenderedFirstFrame(an.d playerListener) {
    }

    public static void notifyTimelineUpdated(an.d playerListener, com.applovin.exoplayer2.ba timeline, int reason) {
    }

    public static void notifyPlaylistMetadataChanged(an.d playerListener, am metadata) {
    }

    public static void notifyMediaItemChanged(an.d playerListener, @Nullable ak payload) {
    }

    public static void notifyShuffleModeChanged(an.d playerListener, int shuffleMode) {
    }

    public static void notifyRepeatModeChanged(an.d playerListener, int playbackState) {
    }

    public static void notifyVolumeChanged(an.d playerListener, com.applovin.exoplayer2.o_2 event) {
    }

    public static void notifyAudioAttributesChanged(an.d playerListener, com.applovin.exoplayer2.m.o_2 format) {
    }

    public static void notifyMediaLoad(an.d playerListener, com.applovin.exoplayer2.h.ad track, com.applovin.exoplayer2.j.h playerMessage) {
    }

    public static void notifyMetadata(an.d playerListener, a_2 metadata) {
    }

    /**
     * Receives the player itself as well as the listener, unlike most methods here, which take
     * only event values.
     */
    public static void notifyTimelineChanged(an.d playerListener, an player, an.c timelineDiff) {
    }

    /**
     * Takes an old and a new position of type an.e plus an int reason, and ignores all of them.
     */
    public static void notifyPositionDiscontinuity(an.d playerListener, an.e oldPosition, an.e newPosition, int reason) {
    }

    public static void notifyMediaMetadataChanged(an.d playerListener, ak metadata) {
    }

    public static void notifyPlaybackParametersChanged(an.d playerListener, com.applovin.exoplayer2.ac acVar) {
    }

    /**
     * The error argument may be null, and an int reason travels with it.
     */
    public static void notifyPlayerError(an.d playerListener, @Nullable com.applovin.exoplayer2.ab abVar, int reason) {
    }

    public static void notifyPlaybackStateChanged(an.d playerListener, int playbackState) {
    }

    public static void notifyLoadingChanged(an.d playerListener, boolean isLoading) {
    }
}
