/*
 * The private constructor leaves INSTANCE as the only instance. The URI-and-map overload hands
 * this factory and both arguments to ExtractorsFactoryDefaults, while the no-argument overload
 * returns the library call's array directly.
 */
package app.core;

import android.net.Uri;

import com.applovin.exoplayer2.e.h_2;

import java.util.Map;

public final class FixedExtractorsFactory implements com.applovin.exoplayer2.e.l {
    public static final FixedExtractorsFactory INSTANCE = new FixedExtractorsFactory();

    private FixedExtractorsFactory() {
    }

    @Override // com.applovin.exoplayer2.e.l
    public h_2[] a(Uri uri, Map map) {
        return ExtractorsFactoryDefaults.createExtractors(this, uri, map);
    }

    @Override // com.applovin.exoplayer2.e.l
    public final h_2[] createExtractors() {
        return com.applovin.exoplayer2.e.i.e.a();
    }
}
