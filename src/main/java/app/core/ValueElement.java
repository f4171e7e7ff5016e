/*
 * Empty interface in app.core; it declares no methods or constants.
 */
package app.core;

public interface ValueElement {
}
