/*
 * Declares no members; implementing types gain no methods from it.
 */
package app.core;

public interface Parameter {
}
