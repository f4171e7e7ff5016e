/*
 * Declares no transition identifiers; the private constructor prevents any instance.
 */
package man.appworld.eight;

public final class R$transition {
    private R$transition() {
    }
}
