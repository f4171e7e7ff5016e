/*
 * Declares no mipmap identifiers; a private constructor keeps it uninstantiable.
 */
package man.appworld.eight;

public final class R$mipmap {
    private R$mipmap() {
    }
}
