/*
 * Declares an empty interface; implementing it requires no methods and adds no behavior.
 */
package app.core;

public interface ItemType {
}
