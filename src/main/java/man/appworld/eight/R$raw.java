/*
 * Declares no raw resource identifiers; the private constructor prevents instances.
 */
package man.appworld.eight;

public final class R$raw {
    private R$raw() {
    }
}
