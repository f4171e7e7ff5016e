/*
 * Value element with constant, type, enabled and read-only queries.
 */
package app.core;

public interface Expression extends ValueElement {
   boolean isConst();

   ExpressionValue<?> getDeclaredType();

   boolean isEnabled();

   boolean isReadOnly();
}
