/* Stand-in for the swipe-to-close library's position enum (slidable activity, not served): the edge
 * the drag starts from. */
package app.core;

public enum HintPosition {
    LEFT
}
