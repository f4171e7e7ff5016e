/*
 * Abstract Runnable with no members of its own, serving as a shared task type.
 */
package man.appworld.zh.common;

abstract class BackgroundTask implements Runnable {
}
