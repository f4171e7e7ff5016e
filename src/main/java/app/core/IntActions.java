/*
 * Three static methods taking an index. Each body is empty, so calls have no effect.
 */
package app.core;

public class IntActions {
    public static void runFirst(int index) {
    }

    public static void runSecond(int index) {
    }

    public static void runThird(int index) {
    }
}
