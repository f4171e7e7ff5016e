/*
 * Marker interface with no methods, so implementing it needs nothing.
 */
package app.core;

public interface Getter {
}
