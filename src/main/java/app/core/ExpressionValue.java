/*
 * Generic interface with type parameter T and no methods declared.
 */
package app.core;

public interface ExpressionValue<T> {
}
