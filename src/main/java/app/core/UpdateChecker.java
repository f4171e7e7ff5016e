/*
 * Builds its settings through chained setters, then start() spawns a new thread that fetches
 * updateUrl, parses the JSON and compares the published version with the installed versionName.
 * Every outcome goes to the listener from that worker thread, not the UI thread.
 */
package app.core;

import android.content.Context;

import org.json.JSONObject;

import java.net.URL;

import man.appworld.AppHelper;

/**
 * Reads the published version from a JSON file ({"latestVersion": "x.y.z", "url": "..."}) on a
 * worker thread and tells the listener whether it is newer than the installed version.
 */
public class UpdateChecker {
    /**
     * Gets exactly one call per check: onUpdateResult on success, or onError on a failed fetch or
     * parse.
     */
    public interface Listener {
        void onUpdateResult(UpdateInfo update, Boolean isUpdateAvailable);

        void onError(ErrorInfo error);
    }

    private final Context context;
    private Listener listener;
    private FileFormat format = FileFormat.JSON;
    private String updateUrl;

    public UpdateChecker(Context context) {
        this.context = context;
    }

    public UpdateChecker setListener(Listener listener) {
        this.listener = listener;
        return this;
    }

    public UpdateChecker setFormat(FileFormat format) {
        this.format = format;
        return this;
    }

    public UpdateChecker setUpdateUrl(String updateUrl) {
        this.updateUrl = updateUrl;
        return this;
    }

    public void start() {
        new Thread(this::check).start();
    }

    private void check() {
        String json = AppHelper.fetchUrl(updateUrl);
        // An empty or blank fetch result is reported as NETWORK_NOT_AVAILABLE, and the check ends
        // there.
        if (AppHelper.isBlank(json)) {
            listener.onError(ErrorInfo.NETWORK_NOT_AVAILABLE);
            return;
        }
        UpdateInfo update;
        boolean isNewer;
        // Any failure here is reported as JSON_ERROR: a missing key, a malformed URL or an unknown
        // package name.
        try {
            JSONObject object = new JSONObject(json);
            update = new UpdateInfo(object.getString("latestVersion"), new URL(object.getString("url")));
            String installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            // Both strings go through AppHelper.parseVersionNumber, and only a strictly greater
            // number counts, so equal versions give false.
            isNewer = AppHelper.parseVersionNumber(update.getVersion()) > AppHelper.parseVersionNumber(installed);
        } catch (Throwable t) {
            listener.onError(ErrorInfo.JSON_ERROR);
            return;
        }
        listener.onUpdateResult(update, isNewer);
    }
}
