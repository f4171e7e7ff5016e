/*
 * Declares an empty interface; implementing classes gain no methods and owe none.
 */
package app.core;

public interface AdLoadable {
}
