/*
 * Empty interface in app.core that declares no methods or constants.
 */
package app.core;

public interface Type2 {
}
