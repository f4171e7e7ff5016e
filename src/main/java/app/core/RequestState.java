package app.core;

/**
 * Declares nothing, so implementing types inherit no methods at all.
 */
public interface RequestState {
}
