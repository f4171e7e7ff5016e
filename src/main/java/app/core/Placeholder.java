/*
 * Empty package-private class whose only member is a package-private no-argument constructor.
 */
package app.core;

class Placeholder {
    Placeholder() {
    }
}
