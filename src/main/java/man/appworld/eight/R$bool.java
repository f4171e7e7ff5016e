/*
 * Declares no boolean identifiers; its private constructor blocks creating instances.
 */
package man.appworld.eight;

public final class R$bool {
    private R$bool() {
    }
}
