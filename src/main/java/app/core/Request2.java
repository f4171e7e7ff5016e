/*
 * Has no members, so implementing it adds no methods or behaviour.
 */
package app.core;

public interface Request2 {
}
