package app.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;

import man.appworld.AppHelper;
import man.appworld.MyApplication;
import man.appworld.module.MangaInfo;

/**
 * The Russian source (server "MangaRussian"), begun with what AppHelper and AppLifecycleTracker call:
 * its remote config, its name map and the account sync. The scraping follows with the RU screens.
 */
public class AppConfig2 {
    public static final String configUrl = AppHelper.SETTING_CONFIG_URL + "russian.tvt";
    public static final String mapUrl = AppHelper.SETTING_DATA_URL + "map_russian.tvt";
    private static AppConfig2 instance;

    public static AppConfig2 getInstance() {
        if (instance == null) {
            instance = new AppConfig2();
        }
        return instance;
    }

    /**
     * Applies the remote config, one KEY:value a line, to the shared settings in AppHelper.
     */
    public void loadConfig() {
        String config = AppHelper.fetchUrlWithTimeout(configUrl, 5000);
        for (String line : config.split("\n")) {
            int p = line.indexOf(':');
            if (p < 0) {
                continue;
            }
            String value = line.substring(p + 1);
            boolean yes = value.trim().equalsIgnoreCase("YES");
            switch (line.substring(0, p)) {
                case "EXCEPT_LINK": AppHelper.BLOCKED_HOSTS = value; break;
                case "EXCEPT_TEXT": AppHelper.TITLE_MARKER = value; break;
                case "HOST_X_REQUEST": AppHelper.EMPTY_TEXT = value; break;
                case "STRING_CAPCHA": AppHelper.CAPTCHA_PATH = value; break;
                case "STRING_5SECOND": AppHelper.CLOUDFLARE_MARKERS = value; break;
                case "HTTP_ACCEPT": AppHelper.ACCEPT_HEADER = value; break;
                case "HTTP_ACCEPT_LANGUAGE": AppHelper.ACCEPT_ALL = value; break;
                case "CONTAINS_TEXT": AppHelper.HTML_END_MARKER = value; break;
                case "UNCONTAINS_TEXT": AppHelper.MOVING_MESSAGE = value; break;
                case "NUMBER_PAGE": AppHelper.DEFAULT_PAGE_SIZE_TEXT = value; break;
                case "HOST_REPLACE": AppHelper.lastSyncToken = value; break;
                case "SHOW_SPLASH_ADS": AppHelper.adsEnabled = yes; break;
                case "USE_HOST": AppHelper.vipCheckEnabled = yes; break;
                case "USE_INFO_HOST": AppHelper.appLinkEnabled = yes; break;
                case "USE_HOST_UPDATED": AppHelper.commentsEnabled = yes; break;
                case "USE_LIST_HOST": AppHelper.autoUpdateEnabled = yes; break;
                case "USE_HOST_REDIRECT": AppHelper.debugLogging = yes; break;
                case "USE_HOST_WEB": AppHelper.offlineMode = yes; break;
                case "USE_HOME_HOST": AppHelper.readerOverlay = yes; break;
                case "USE_DETAIL_HOST": AppHelper.fullscreenReader = yes; break;
                case "AUTO_SYNC": AppHelper.remoteConfigEnabled = yes; break;
                case "USE_INTERCEPT": AppHelper.darkThemeEnabled = yes; break;
                case "CHECK_VALID_DATA": AppHelper.cloudflareBypass = yes; break;
            }
        }
    }

    /**
     * Imports the account copy on the app's server, then uploads the merged data.
     */
    public void syncAccount(Context context) {
        String email = context.getSharedPreferences("MangaRussianInfo", Context.MODE_PRIVATE).getString("Email", "");
        importPreferences(AppHelper.loadAccountData("MangaRussian", email), null);
        if (AppHelper.backupAccountData("MangaRussian", email)) {
            AppHelper.getInstance().setKeepMenu(context, false);
        }
    }

    /**
     * Merges a backup: the lists, the manga records of listed manga not stored yet, and the
     * settings not set here.
     */
    public void importPreferences(HashMap<String, ?> data, ProgressListener listener) {
        if (data == null) {
            return;
        }
        PrefsHelper prefs = AppHelper.getInstance().getPrefs(MyApplication.getContext());
        String[] lists = {"FAVORITES", "FOLLOW", "BLOCK", "DOWNLOAD", "RECENT"};
        for (String list : lists) {
            AppHelper.getInstance().mergeStringList(data, list);
        }
        if (listener != null) {
            listener.onProgressUpdate(50);
        }
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : data.keySet()) {
            Object value = data.get(key);
            if (prefs.hasKey(key)) {
                continue;
            }
            if (value instanceof Integer) {
                editor.putInt(key, (Integer) value);
            } else if (value instanceof Boolean) {
                editor.putBoolean(key, (Boolean) value);
            } else if (value instanceof String) {
                editor.putString(key, (String) value);
            }
        }
        editor.apply();
        if (listener != null) {
            listener.onProgressUpdate(100);
        }
    }
}
