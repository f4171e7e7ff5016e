package app.core;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.ext.SdkExtensions;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Unifies access to SdkExtensions across releases
 */
public final class SdkExtensionsCompat {

    public static final Version INSTANCE = new Version(null);

    /**
     * Gets SdkExtension version on Android 11 and later, zero for other versions
     */
    @SuppressLint("WrongConstant")
    public static final int getExtensionVersion() {
        return INSTANCE.readSdkExtensionVersion();
    }

    public static final class Version {

        private Version() {
        }

        /**
         * The marker argument is ignored. This is the only public way to construct Version.
         */
        public Version(DefaultConstructorMarker marker) {
            this();
        }

        @SuppressLint("WrongConstant")
        public final int readSdkExtensionVersion() {
            final int sdk_int = Build.VERSION.SDK_INT;
            if (sdk_int < Build.VERSION_CODES.R) {
                // SdkExtensions does not exists
                return 0;
            } else {
                try {
                    // Any failure collapses to 0, so callers cannot tell an unsupported device
                    // from an error.
                    return SdkExtensions.getExtensionVersion(1000000);
                } catch (Exception e) {
                    // Any exception, returns 0
                    return 0;
                }
            }
        }
    }

}
