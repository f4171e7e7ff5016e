/*
 * Declares no identifiers; the private constructor only prevents instantiating this holder.
 */
package man.appworld.eight;

public final class R$animator {
    private R$animator() {
    }
}
