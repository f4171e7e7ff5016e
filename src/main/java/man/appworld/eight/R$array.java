/*
 * Declares no array identifiers; the private constructor prevents creating an instance.
 */
package man.appworld.eight;

public final class R$array {
    private R$array() {
    }
}
