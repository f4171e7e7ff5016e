/*
 * Static helper that returns the given multimap's fG() result unchanged, as a raw Collection.
 */
package app.core;

import java.util.Collection;

public final class MultimapValues<K, V> {
    public static Collection valuesOf(com.applovin.exoplayer2.common.a.h multimap) {
        return multimap.fG();
    }
}
