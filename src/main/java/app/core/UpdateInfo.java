/*
 * Immutable pair of a published version string and its download URL, built by UpdateChecker from
 * the update JSON.
 */
package app.core;

import java.net.URL;

public class UpdateInfo {
    private final String version;
    private final URL url;

    public UpdateInfo(String version, URL url) {
        this.version = version;
        this.url = url;
    }

    public String getVersion() {
        return version;
    }

    public URL getUrl() {
        return url;
    }
}
