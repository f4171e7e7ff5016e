/*
 * Declares no xml identifiers; its private constructor blocks instantiating the class.
 */
package man.appworld.eight;

public final class R$xml {
    private R$xml() {
    }
}
