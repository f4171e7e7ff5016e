/*
 * Declares no font identifiers; the private constructor stops instantiation.
 */
package man.appworld.eight;

public final class R$font {
    private R$font() {
    }
}
