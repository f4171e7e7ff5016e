/*
 * Declares no plurals identifiers; the private constructor blocks creating instances.
 */
package man.appworld.eight;

public final class R$plurals {
    private R$plurals() {
    }
}
