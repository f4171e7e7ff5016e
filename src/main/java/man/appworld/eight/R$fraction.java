/*
 * Declares no fraction identifiers; only a private constructor blocking instances.
 */
package man.appworld.eight;

public final class R$fraction {
    private R$fraction() {
    }
}
