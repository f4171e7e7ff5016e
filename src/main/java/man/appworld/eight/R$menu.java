/*
 * Declares no menu identifiers; the private constructor prevents instantiation.
 */
package man.appworld.eight;

public final class R$menu {
    private R$menu() {
    }
}
