/*
 * Declares no interpolator identifiers; the private constructor blocks any instance.
 */
package man.appworld.eight;

public final class R$interpolator {
    private R$interpolator() {
    }
}
