/*
 * Declares no integer identifiers; its private constructor prevents creating instances.
 */
package man.appworld.eight;

public final class R$integer {
    private R$integer() {
    }
}
