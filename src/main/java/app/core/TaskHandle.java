/*
 * Adds no members to Request2, so a TaskHandle works wherever a Request2 is expected.
 */
package app.core;

public interface TaskHandle extends Request2 {
}
