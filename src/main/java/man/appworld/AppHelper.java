/*
 * Central static helper for the reader app. It holds shared configuration (remote endpoint
 * templates, feature flags, cookie and user-agent maps, storage paths, loaded manga tables) and
 * offers string, URL, HTTP, storage, preference, billing, sign-in and update utilities over that
 * state. Order matters: initPreferences runs applyMangaSource, which sets prefsName and
 * mangaSourceUrl from the stored source code, before building the shared PrefsHelper;
 * setupStoragePaths fills storageRootPath, which the image and file methods fall back to. Cookies
 * move between the WebView CookieManager and cookieStore, keyed by the scheme-plus-host string
 * from extractBaseUrl, and the OkHttp clients from createHttpClient read and write both. Instance
 * methods go through the lazily built singleton from getInstance and reach the foreground activity
 * through MyApplication.
 */
package man.appworld;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.ViewConfiguration;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.security.ProviderInstaller;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.javanet.GoogleNetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.Drive;
import com.safedk.android.utils.Logger;
import com.shurajcodx.appratingdialog.AppRatingDialog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import app.core.UpdateInfo;
import app.core.FileFormat;
import app.core.PrefsHelper;
import app.core.AdManager;
import app.core.SuccessCallback;
import app.core.DownloadTask;
import app.core.ErrorInfo;
import app.core.UpdateChecker;
import app.core.DriveHelper;
import app.core.MangaEnglishSource;
import app.core.MangaItalianoSource;
import app.core.MangaPolishSource;
import app.core.MangaBrasilSource;
import app.core.MangaRussianSource;
import app.core.MangaThaiSite;
import app.core.MangaJsonStore;
import app.core.MangaSource;
import net.lingala.zip4j.ZipFile;
import app.core.MangaChineseSource;
import net.lingala.zip4j.model.enums.CompressionLevel;
import app.core.MangaDeutschSource;
import net.lingala.zip4j.model.enums.CompressionMethod;
import app.core.MangaVietSource;
import app.core.MangaSpanishSource;
import app.core.MangaSiteScraper;
import net.lingala.zip4j.model.ZipParameters;
import app.core.MangaIndoSource;
import app.core.MangaArabSource;

import man.appworld.module.MangaInfo;

import okhttp3.CipherSuite;
import okhttp3.ConnectionSpec;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.TlsVersion;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.safety.Safelist;

public class AppHelper {
    /**
     * Singleton built on the first getInstance call and then kept for the life of the process;
     * every instance method below is reached through it.
     */
    private static AppHelper instance;
    public static String ACCEPT_HEADER = "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,image/apng,*/*;q=0.8,application/signed-exchange;v=b3";
    public static String ACCEPT_ALL = "*";
    public static String currentSourceCode;
    public static String CAPTCHA_PATH = "/cdn-cgi/l/chk_captcha;__cf_chl_captcha_tk__";
    public static String CLOUDFLARE_MARKERS = "DDoS protection by ;cf-browser-verification;challenge-form;/recaptcha/api/fallback?;Cloudflare Ray ID";
    public static String FB_APP_ID = "YOUR_FACEBOOK_APP_ID";
    public static String HTTP_HOME_URL = "http://reader-site.example/";
    public static String HTTPS_HOME_URL = "https://reader-site.example/";
    public static String FACEBOOK_PAGE_URL = "https://facebook.com/examplepage";
    public static String PRIVACY_POLICY_URL = "https://data.api.example/privacy-policy.html";
    public static String SITE_ROOT = "https://reader-site.example";
    /**
     * The endpoint templates with %s or %d slots are filled with String.format, and the arguments
     * must match the slot order and type; for example HOME_VIEW_URL takes a String, a String and
     * then an int page.
     */
    public static String SPLASH_ADS_URL = "https://api.example/get_splash_ads.php?package=%s&version=%s";
    public static String APPLINK_URL = "https://api.example/get_applink.php?type=anime&package=";
    public static String MORE_APPS_URL = "https://api.example/get_moreapp.php";
    public static String VIEW_SOURCE_URL = "https://api.example/viewsource.php?url=";
    public static String WEB_CONTENT_URL = "https://api.example/get_webcontent.php?url=%s&cookies=%s&script=%s&contains=%s";
    public static String IMAGE_PROXY_URL = "https://api.example/get_image.php?url=%s&referer=%s";
    public static String IMAGE_COVER_URL = "https://api.example/get_image_cover.php?query=%s&type=manga";
    public static String WEBVIEW_URL = "https://api.example/webview.php?url=";
    /**
     * The account templates take the server name first and the account name second;
     * loadAccountData, deleteAccountData and isAccountExpired fill them in that order.
     */
    public static String PUT_ACCOUNT_URL = "https://api.example/put_data_account.php";
    public static String DELETE_ACCOUNT_URL = "https://api.example/delete_data_account.php?server=%s&acc=%s";
    public static String GET_ACCOUNT_URL = "https://api.example/get_data_account.php?server=%s&acc=%s";
    public static String ACCOUNT_DATE_URL = "https://api.example/get_account_date.php?server=%s&acc=%s";
    public static String CHECK_VIP_URL = "https://api.example/check_account_vip.php?server=%s&acc=%s";
    public static String DONATE_URL = "https://api.example/donate_app.php";
    public static String FB_COMMENTS_URL = "https://api.example/view_fbcomments.php?data-like=%s&data-href=%s&country-code=%s";
    public static String SETTING_URL = "https://data.api.example/Setting/";
    public static String SETTING_DATA_URL = "https://data.api.example/Setting/Data/";
    public static String SETTING_CONFIG_URL = "https://data.api.example/Setting/Config/";
    public static String SETTING_EMAIL_URL = "https://data.api.example/Setting/Email/%s.vtt";
    public static String VALID_DATA_URL = "https://data.api.example/valid_data.php";
    /**
     * Slots are server, manga, chapter and url: fetchMangaInfo passes "data-info-" plus an index
     * as the chapter with an empty url, while fetchImageList passes the encoded chapter name and
     * chapter URL.
     */
    public static String SETTING_GET_URL = "https://data.api.example/get_setting.php?server=%s&manga=%s&chapter=%s&url=%s&package=man.appworld.eight&version=4.14.2";
    public static String DETAIL_VIEW_URL = "https://data.api.example/detailview.php?server=%s&ios=0&url=%s&manga=%s";
    public static String HOME_VIEW_URL = "https://data.api.example/homeview.php?server=%s&ios=0&params=%s&page=%d";
    public static String SEARCH_VIEW_URL = "https://data.api.example/searchview.php?server=%s&ios=0&params=%s&page=%d&query=%s";
    public static String MANGA_LIST_URL = "https://data.api.example/mangalist.php?server=%s&ios=0&url=%s";
    public static String PUT_SETTING_URL = "https://data.api.example/put_setting.php";
    public static String COMMENT_COUNT_URL = "https://data.api.example/get_comment_count.php?url=";
    public static String FIND_MANGA_URL = "https://data.api.example/find_manga.php?server=%s&manga=%s";
    public static int MAX_PREVIEW_ITEMS = 7;
    /**
     * Semicolon-separated host fragments checked by isAllowedUrl; while this stays blank no URL is
     * refused on these grounds.
     */
    public static String BLOCKED_HOSTS = "";
    public static String EMPTY_TEXT = "";
    public static String TITLE_MARKER = "<title>Garden Manage";
    public static String HTML_END_MARKER = "</html>";
    public static String MOVING_MESSAGE = "Moving.....";
    public static String DEFAULT_PAGE_SIZE_TEXT = "10";
    public static String hostReplace = "";
    public static boolean showSplashAds = true;
    public static boolean checkValidData = false;
    /**
     * Gates fetchImageList: while false it returns null without any network call.
     */
    public static boolean useHost = false;
    /**
     * Gates fetchMangaInfo: while false it returns null without any network call.
     */
    public static boolean coreFeatureEnabled = true;
    public static boolean useInfoHost = false;
    public static boolean useHostUpdated = false;
    public static boolean useHostRedirect = false;
    public static boolean useHostWeb = false;
    public static boolean useListHost = false;
    public static boolean useHomeHost = false;
    public static boolean useDetailHost = false;
    public static boolean useIntercept = true;
    public static boolean autoSync = false;
    public static boolean betaFeatures = false;
    public static int storageRetryCount = 0;
    public static String COMMENTS_PREFS = "CommentsInfo";
    /**
     * Name of the SharedPreferences file used by the preference fallbacks, saveDate and the
     * storage-info readers and writers; applyMangaSource replaces it per source, and
     * checkVipStatus derives an account name by removing "Info" (e.g. "MangaVietInfo" becomes
     * "MangaViet").
     */
    public static String prefsName = "DefaultInfo";
    public static String DEFAULT_PREFS_NAME = "Default_preferences";
    /**
     * Shared across the singleton; created and initialised by initPreferences, dropped by
     * reloadPreferences, and lazily rebuilt by getPrefs or getPrefsHelper when null.
     */
    private static PrefsHelper prefsHelper;
    public static Map<String, String> cookieStore = Collections.synchronizedMap(new HashMap<String, String>());
    /**
     * Per-base-URL user-agent overrides read by getUserAgentFor; a plain HashMap, unlike
     * cookieStore.
     */
    public static Map<String, String> userAgentMap = new HashMap<String, String>();
    public static boolean mangaLoaded = false;
    public static ArrayList<MangaInfo> mangaList = new ArrayList<MangaInfo>();
    /**
     * Remote text file parsed by loadMangaSourceData; applyMangaSource swaps it for the selected
     * source's map file.
     */
    public static String mangaSourceUrl = SETTING_DATA_URL + "map_all.tvt";
    /**
     * Key is the text before the first "->" on a map-file line; the value is the whole split, so
     * index 0 repeats the key.
     */
    public static Map<String, String[]> chapterNameMap = new HashMap<String, String[]>();
    public static String lastCookieHost = "";
    public static String lastTitle = "";
    public static String lastAuthor = "";
    public static String lastSearchQuery = "";
    public static String lastMangaId = "";
    public static String lastChapterId = "";
    public static String lastPageUrl = "";
    public static man.appworld.module.MangaInfo currentManga;
    /**
     * Both paths stay empty until setupStoragePaths runs; methods that fall back to
     * storageRootPath return false or null while it is empty.
     */
    public static String storageRootPath = "";
    public static String currentDownloadPath = "";
    /**
     * Temporary folder for the account backup and restore archives, including the fixed name
     * AccData.bak.
     */
    public static String tempDirPath = System.getProperty("java.io.tmpdir");
    public static List<AppUtils.StorageEntry> storageVolumes;
    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    /**
     * Clamped to 2..5: one core gives 2, four cores give 4, eight cores give 5.
     */
    public static final int CORE_POOL_SIZE = Math.max(2, Math.min(CPU_COUNT, 5));
    /**
     * Used as each pool's maximum size, e.g. 800 on eight cores.
     */
    public static final int QUEUE_SIZE = CPU_COUNT * 100;
    /**
     * Each factory numbers its threads from 1 and sets its own priority, so thread names show
     * which pool created them.
     */
    private static final ThreadFactory LOW_PRIORITY_FACTORY = new ThreadFactory() {
        private final AtomicInteger counter = new AtomicInteger(1);

        public Thread newThread(final Runnable r) {
            final Thread result = new Thread(r, "LowPriorityThread #" + counter.getAndIncrement());
            result.setPriority(Thread.MIN_PRIORITY);
            return result;
        }
    };
    private static final ThreadFactory NORMAL_PRIORITY_FACTORY = new ThreadFactory() {
        private final AtomicInteger counter = new AtomicInteger(1);

        public Thread newThread(final Runnable r) {
            final Thread result = new Thread(r, "NormalPriorityThread #" + counter.getAndIncrement());
            result.setPriority(Thread.NORM_PRIORITY);
            return result;
        }
    };
    private static final ThreadFactory HIGH_PRIORITY_FACTORY = new ThreadFactory() {
        private final AtomicInteger counter = new AtomicInteger(1);

        public Thread newThread(final Runnable r) {
            final Thread result = new Thread(r, "HighPriorityThread #" + counter.getAndIncrement());
            result.setPriority(Thread.MAX_PRIORITY);
            return result;
        }
    };
    /**
     * One queue is shared by all three pools, so a task given to any executor can be taken by an
     * idle worker of any pool and runs at that pool's priority; as the queue accepts up to
     * Integer.MAX_VALUE items, a pool adds threads beyond CORE_POOL_SIZE only once it refuses an
     * item.
     */
    private static final BlockingQueue<Runnable> taskQueue = new LinkedBlockingQueue<Runnable>(Integer.MAX_VALUE);
    /**
     * Idle threads above the core count end after 30 seconds; core threads stay alive.
     */
    public static final Executor lowPriorityExecutor = new ThreadPoolExecutor(CORE_POOL_SIZE, QUEUE_SIZE, 30, TimeUnit.SECONDS, taskQueue, LOW_PRIORITY_FACTORY);
    public static final Executor normalExecutor = new ThreadPoolExecutor(CORE_POOL_SIZE, QUEUE_SIZE, 30, TimeUnit.SECONDS, taskQueue, NORMAL_PRIORITY_FACTORY);
    public static final Executor highPriorityExecutor = new ThreadPoolExecutor(CORE_POOL_SIZE, QUEUE_SIZE, 30, TimeUnit.SECONDS, taskQueue, HIGH_PRIORITY_FACTORY);
    /**
     * startTask and startPendingTask start a thread only while countActiveTasks is below this,
     * e.g. below 4 when the core size is 5.
     */
    private static final int maxActiveTasks = CORE_POOL_SIZE - 1;
    /**
     * Task key to its Thread; startTask adds entries, cancelTask removes them, and threads left in
     * NEW state here wait for startPendingTask.
     */
    private static Map<String, Thread> runningTasks = new HashMap<String, Thread>();
    /**
     * Filled by the SKU query in initBilling; stays null until that query answers.
     */
    public List<SkuDetails> skuDetailsList;
    /**
     * Null until initBilling or connectBilling; initBilling's disconnect handler sets it back to
     * null, which makes handlePurchase return at once.
     */
    private BillingClient billingClient;
    /**
     * Built once by getDriveService and reused for any later account passed in.
     */
    private DriveHelper driveService;
    public GoogleSignInClient signInClient;

    public static AppHelper getInstance() {
        if (instance == null) {
            instance = new AppHelper();
        }
        return instance;
    }

    /**
     * Ten-second timeout with no referer; any failure yields the empty string from fetchPageBody.
     */
    public static String fetchUrl(String urlString) {
        return fetchPageBody(urlString, "", 10000);
    }

    public static String fetchUrlWithTimeout(String urlString, int timeout) {
        return fetchPageBody(urlString, "", timeout);
    }

    /**
     * -------------------------StringUtil----------------------------------
     */

    //Tìm các đoạn khớp với regex
    public static String findRegexMatch(String sourceStr, String regexStr) {
        // Returns the first whole match (group 0) only, since the loop returns on its first pass;
        // no match gives "", e.g. source "v 1.2.3" with regex \d+ gives "1".
        String temp;

        Pattern pattern = Pattern.compile(regexStr);
        Matcher matcher = pattern.matcher(sourceStr);

        temp = "";
        while (matcher.find()) {
            temp = matcher.group(0);
            return temp;
        }
        return temp;
    }


    //Tìm đoạn trong sourceStr theo remove và add
    public static String substringBetween(String sourceStr, String startMarker, String endMarker, boolean isIncludeStr) {
        // Without isIncludeStr the markers are cut off, with it they are kept: "a[bc]d" with "["
        // and "]" gives "bc" or "[bc]"; a missing start or end marker gives "".
        int startIndex, endIndex;
        startIndex = sourceStr.indexOf(startMarker);
        if (startIndex < 0) {
            return "";
        }
        if (!isIncludeStr) {
            startIndex += startMarker.length();
        }
        // The end marker is searched from startIndex, so it only counts when it appears after the
        // start marker (after its end when markers are excluded).
        endIndex = sourceStr.indexOf(endMarker, startIndex);
        if (endIndex <= 0) {
            return "";
        }
        if (isIncludeStr) {
            endIndex += endMarker.length();
        }
        return sourceStr.substring(startIndex, endIndex);
    }

    //Kiểm tra kết nối đến url
    public static boolean checkUrlReachable(String urlToCheck, String referer) {
        // Sends a HEAD request with the cookies stored for the referer's base URL and reports 200,
        // 403 and 503 as reachable; any other status, a blank URL or any exception gives false.
        try {
            if (isBlank(urlToCheck)) {
                return false;
            }
            // Without a referer the checked URL's own base URL picks the stored cookies.
            String refererUrl = isBlank(referer) ? urlToCheck : referer;
            String baseUrl = extractBaseUrl(refererUrl, "");
            // The stored cookie string "a=1; b=2" becomes the map {a=1, b=2} for Jsoup.
            Map<String, String> headers = parseQueryMap(cookieStore.get(baseUrl), ";");
            Connection conn = Jsoup.connect(urlToCheck)
                    .userAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/81.0.4044.138 Safari/537.36")
                    .method(Connection.Method.HEAD)
                    .cookies(headers)
                    .ignoreHttpErrors(true)
                    .followRedirects(true)
                    .ignoreContentType(true)
                    .timeout(10000);
            if (!isBlank(referer))
                conn.referrer(referer);
            Connection.Response response = conn.execute();
            // Redirects are followed and HTTP errors do not throw, so this is the status of the
            // final response.
            return response.statusCode() == 200 || response.statusCode() == 503 || response.statusCode() == 403;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The key falls back to SITE_ROOT when url is blank or not http; the in-memory entry is
     * blanked and an empty cookie string is written to the WebView store for the same key.
     */
    public static void clearCookiesFor(String url) {
        String key = extractBaseUrl(url, SITE_ROOT);
        cookieStore.put(key, "");
        CookieSyncManager.getInstance().startSync();
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setCookie(key, "");
        // flush writes the WebView cookie store to persistent storage.
        CookieManager.getInstance().flush();
    }

    /**
     * Pairs without "=" or with an empty name or value are skipped, and only the text between the
     * first and second "=" is kept, so "a=b=c" gives a -> b; delimiter is a regex; blank text
     * gives an empty map.
     */
    public static Map<String, String> parseQueryMap(String text, String delimiter) {
        Map<String, String> map = new HashMap<>();
        if (isBlank(text)) {
            return map;
        }
        for (String item : text.split(delimiter)) {
            String[] pair = item.split("=");
            if (pair.length > 1) {
                String key = pair[0].trim();
                String value = pair[1].trim();
                if (!key.isEmpty() && !value.isEmpty()) {
                    map.put(key, value);
                }
            }
        }
        return map;
    }

    /**
     * Turns relative date text into a formatted date: text with either of the first two markers
     * becomes today's date in pattern; otherwise the third marker takes the first number as days
     * ago; otherwise text with ":" loses its time and gains the current two-digit year; anything
     * else is returned unchanged.
     */
    public static String parseRelativeDate(String dateText, String pattern) {
        try {
            if (!dateText.contains("ph\u00fat") && !dateText.contains("gi\u1edd")) {
                if (dateText.contains("ng\u00e0y")) {
                    // Only the first number is used, so "3" in the text subtracts three days from
                    // today before formatting with pattern.
                    Matcher matcher = Pattern.compile("\\d+").matcher(dateText);
                    if (matcher.find()) {
                        String days = matcher.group();
                        Calendar calendar = Calendar.getInstance();
                        calendar.add(Calendar.DAY_OF_MONTH, -Integer.parseInt(days));
                        Date time = calendar.getTime();
                        dateText = new SimpleDateFormat(pattern, Locale.getDefault()).format(time);
                    }
                } else if (dateText.contains(":")) {
                    // A time such as "14:30" is removed and the remaining day/month text gets "/"
                    // plus the two-digit current year appended.
                    String dayMonth = dateText.replaceAll("\\d+:\\d+", "").trim();
                    String year = new SimpleDateFormat("yy", Locale.getDefault()).format(new Date());
                    dateText = String.format(Locale.getDefault(), "%s/%s", dayMonth, year);
                }
            } else {
                dateText = new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date());
            }
        } catch (Exception e) {
            // Any exception, such as an invalid pattern or no match on a null text, leaves
            // dateText as it was last assigned.
            e.printStackTrace();
        }
        return dateText;
    }

    /**
     * Drops every non-digit and groups the rest by thousands in the default locale: "12345 views"
     * gives "12,345", or "12,345 views" with suffix "views"; no digits or a value past Long's
     * range gives "".
     */
    public static String formatNumber(String text, String suffix) {
        if (isBlank(text)) {
            return "";
        }
        try {
            String digits = text.replaceAll("[^\\d]", "");
            DecimalFormat format = new DecimalFormat("#,###,###");
            if (isBlank(suffix)) {
                return format.format(Long.valueOf(digits));
            }
            return format.format(Long.valueOf(digits)) + " " + suffix;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Only these four characters are percent-encoded; everything else, including existing "%"
     * sequences, is left as is.
     */
    public static String escapeUrlChars(String url) {
        return url.replace("'", "%27").replace(",", "%2C").replace("!", "%21").replace(" ", "%20");
    }

    // Parses "x/y" ratings; a single number is taken as a score out of 5
    public static float parseRating(String rating) {
        // Worked values: "4.5/10" gives 0.45, "8/2/2" gives 2.0, and "4" alone gives 4/5 = 0.8;
        // blank or non-numeric parts give 0.
        if (isBlank(rating)) {
            return 0.0F;
        }
        try {
            String[] parts = rating.split("/");
            // Float.MIN_VALUE marks that no part has been read; the first part sets result and
            // each later part divides it.
            float result = Float.MIN_VALUE;
            for (int i = 0; i < parts.length; i++) {
                float value = Float.valueOf(parts[i].trim());
                if (result == Float.MIN_VALUE) {
                    result = value;
                } else {
                    result /= value;
                }
            }
            return parts.length == 1 ? result / 5.0F : result;
        } catch (Throwable t) {
            return 0.0F;
        }
    }

    public static String formatRatingStars(String rating) {
        if (isBlank(rating)) {
            return "0.0 \u2606\u2606\u2606\u2606\u2606";
        }
        // parseRating yields a 0..1 fraction for normal input, so this rescales to a 0..5 score,
        // e.g. "7/10" gives 3.5.
        float score = parseRating(rating) * 5.0F;
        // The English locale keeps "." as the decimal mark regardless of the device language, e.g.
        // "3.5 ".
        String prefix = String.format(new Locale("en"), "%.01f ", Float.valueOf(score));
        // Filled stars equal the rounded score, so 3.5 rounds to four; any rounded value outside 0
        // to 4, negatives included, takes the default branch with five filled stars.
        switch (Math.round(score)) {
            case 0:
                return prefix + "\u2606\u2606\u2606\u2606\u2606";
            case 1:
                return prefix + "\u2605\u2606\u2606\u2606\u2606";
            case 2:
                return prefix + "\u2605\u2605\u2606\u2606\u2606";
            case 3:
                return prefix + "\u2605\u2605\u2605\u2606\u2606";
            case 4:
                return prefix + "\u2605\u2605\u2605\u2605\u2606";
            default:
                return prefix + "\u2605\u2605\u2605\u2605\u2605";
        }
    }

    /**
     * The separator goes only between parts, so ("-", "a", "b") gives "a-b" and no parts give "";
     * a null part is appended as "null".
     */
    public static String joinStrings(String separator, String... parts) {
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            if (builder.length() > 0) {
                builder.append(separator);
            }
            builder.append(part);
        }
        return builder.toString();
    }

    /**
     * Upper-cases the first character of each piece: "one piece" with " " gives "One Piece";
     * separator is split as a regex but appended literally, and an empty piece, such as from two
     * separators in a row, makes charAt(0) throw.
     */
    public static String capitalizeWords(String text, String separator) {
        String[] words = text.split(separator);
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < words.length; i++) {
            buffer.append(Character.toUpperCase(words[i].charAt(0)));
            buffer.append(words[i].substring(1));
            if (i < words.length - 1) {
                buffer.append(separator);
            }
        }
        return buffer.toString().trim();
    }

    /**
     * -------------------------UrlUtils----------------------------------
     */
    public static String extractBaseUrl(String url, String baseUrl) {
        int p;
        try {
            if (!isBlank(url) && url.startsWith("http")) {
                p = url.indexOf("/", 10);
                int q = url.indexOf("?", 10);
                if (p <= 0 || (p > q && q > 0))
                    p = q;
                if (p > 0)
                    return url.substring(0, p);
                return url;
            }
        } catch (Throwable e) {
        }
        return baseUrl;
    }

    /**
     * replaceAll changes every occurrence in the string, including ones inside query parameters; a
     * null flag throws on unboxing.
     */
    public static String toggleHttps(String url, Boolean isHttpsType) {
        if (isHttpsType)
            return url.replaceAll("http://", "https://");
        else
            return url.replaceAll("https://", "http://");
    }

    /**
     * Joins path onto baseUrl by the form of path; a blank or null path gives "" and an absolute
     * http path is returned as is.
     */
    public static String resolveUrl(String baseUrl, String path) {
        if (path != null && !path.trim().isEmpty()) {
            String res = path.trim();
            if (res.startsWith("http")) {
                return res;
            }
            // Only the two dots are removed, so "../x" becomes "/x" and is then joined at the base
            // as a root-relative path, not one level up.
            if (res.startsWith("../")) {
                res = res.substring(2);
            }
            if (res.startsWith("//")) {
                if (baseUrl.startsWith("http:")) {
                    return "http:" + res;
                }
                return "https:" + res;
            }
            if (res.startsWith("/")) {
                if (baseUrl.endsWith("/")) {
                    return baseUrl.substring(0, baseUrl.length() - 1) + res;
                }
                return baseUrl + res;
            }
            if (res.startsWith("?")) {
                return baseUrl.replaceAll("\\?.*", "") + res;
            }
            // Plain relative names are appended with exactly one slash between base and name.
            if (baseUrl.endsWith("/")) {
                return baseUrl + res;
            }
            return baseUrl + "/" + res;
        }
        return "";
    }

    public static void clearCookiesForUrls(String[] urls) {
        // Empties the whole in-memory store, not just the given URLs; only the WebView cookies of
        // the listed URLs are overwritten.
        cookieStore.clear();
        CookieSyncManager.getInstance().startSync();
        CookieManager.getInstance().setAcceptCookie(true);
        for (String url : urls)
            CookieManager.getInstance().setCookie(url, "");
        CookieManager.getInstance().flush();
    }

    /**
     * The first pass keeps only br, p and li tags and pretty-prints them onto their own lines; the
     * second pass removes every remaining tag with pretty printing off.
     */
    public static String stripHtml(String html) {
        return Jsoup.clean(
                Jsoup.clean(html, "", Safelist.none().addTags("br", "p", "li"),
                        new Document.OutputSettings().prettyPrint(true)), "", Safelist.none(), new Document.OutputSettings().prettyPrint(false));
    }

    public static boolean matchesAnyDomain(String[] array, String str) {
        String baseUrl = extractBaseUrl(str, "");
        if (isBlank(baseUrl)) {
            return false;
        }
        String host = baseUrl.replaceAll(".*//", "");
        for (String domain : array) {
            if (containsIgnoreCase(domain, host)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies the stored cookies for url's base back into the WebView store one ";"-separated piece
     * at a time; nothing happens when none are stored. syncCookiesFromWebView goes the other way.
     */
    public static void restoreCookies(String url) {
        String key = extractBaseUrl(url, SITE_ROOT);
        String cookies = cookieStore.get(key);
        if (!isBlank(cookies)) {
            CookieSyncManager.getInstance().startSync();
            CookieManager.getInstance().setAcceptCookie(true);
            for (String cookie : cookies.split(";"))
                CookieManager.getInstance().setCookie(key, cookie);
            CookieManager.getInstance().flush();
        }
    }

    /**
     * Replaces the stored string for url's base with the WebView's full cookie string; when the
     * WebView has none, the stored entry is left untouched.
     */
    public static void syncCookiesFromWebView(String url) {
        CookieManager.getInstance().flush();
        String key = extractBaseUrl(url, SITE_ROOT);
        if (CookieManager.getInstance().getCookie(key) != null) {
            String cookieStr = CookieManager.getInstance().getCookie(key);
            cookieStore.put(key, cookieStr);
        }
    }



    /**
     * -------------------------HttpUtils----------------------------------
     */
    public static String fetchPageBody(String url, String refererUrl, int timeout) {
        // Returns the response body, or "" on any failure; non-2xx statuses throw inside Jsoup and
        // also give "", and bodies past 10 MB are truncated by the body-size limit.
        String res = "";
        try {
            Connection conn = Jsoup.connect(url)
                    .userAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/81.0.4044.138 Safari/537.36")
                    .ignoreContentType(true)
                    .maxBodySize(10 * 1024 * 1024)
                    .timeout(timeout);
            if (!isBlank(refererUrl)) {
                conn.referrer(refererUrl);
            }
            // ignoreContentType lets JSON and plain-text responses through instead of only HTML.
            res = conn.execute().body();
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return res;
    }

    /**
     * Falls back to the same desktop browser user-agent string used by the Jsoup requests in this
     * class.
     */
    public static String getUserAgentFor(String url) {
        String key = extractBaseUrl(url, SITE_ROOT);
        return userAgentMap.containsKey(key) ? userAgentMap.get(key) : "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/81.0.4044.138 Safari/537.36";
    }

    /**
     * The put alone replaces any earlier agent stored for the same base URL.
     */
    public static void putUserAgent(String url, String userAgent) {
        String key = extractBaseUrl(url, SITE_ROOT);
        if (userAgentMap.containsKey(key))
            userAgentMap.remove(key);
        userAgentMap.put(key, userAgent);
    }

    /**
     * Returns true when the installed version is not greater than the published one; first the
     * store page is scraped, then, if that fails, the app's own config file is read; a true result
     * also stores ValidData=true in the RootInfo preferences.
     */
    public boolean isAppUpToDate(Context context) {
        boolean hasUpdated = false;
        SharedPreferences rootPrefs = context.getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
        try {
            String appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            String pageSource = Jsoup.connect("https://play.google.com/store/apps/details?id=" + context.getPackageName() + "&hl=en")
                    .userAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/81.0.4044.138 Safari/537.36")
                    .timeout(10000)
                    .referrer("http://www.google.com")
                    .get().outerHtml();
            // Takes the first quoted x.y.z string on the store page, e.g. "\"4.14.2\"" gives
            // 4.14.2.
            String latestVersion = findRegexMatch(pageSource, "\"\\d+\\.\\d+\\.\\d+\"");
            // No match becomes "0", so any installed version above 0 fails this first check.
            latestVersion = !isBlank(latestVersion) ? latestVersion.replaceAll("\"", "") : "0";
            if (parseVersionNumber(appVersion) <= parseVersionNumber(latestVersion))
                hasUpdated = true;
        } catch (Throwable c) {
            c.printStackTrace();
        }
        // The second check runs only when the store comparison did not succeed, including when it
        // threw.
        if (!hasUpdated) {
            try {
                String appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                // Installed versions with more than three dot parts return true at once, which
                // also skips the ValidData write below.
                if (appVersion.split("\\.").length > 3) {
                    return true;
                }
                // The config file must hold a bare version; an empty or failed fetch makes
                // parseVersionNumber throw and the check stays false.
                String latestVersion = fetchUrl(SETTING_CONFIG_URL + "MangaWorld.tvt");
                if (parseVersionNumber(appVersion) <= parseVersionNumber(latestVersion))
                    hasUpdated = true;
            } catch (Throwable c) {
                c.printStackTrace();
            }
        }

        if (hasUpdated) {
            //Write prefs data
            SharedPreferences.Editor editor = rootPrefs.edit();
            editor.putBoolean("ValidData", true);
            editor.apply();
        }
        return hasUpdated;
    }

    /**
     * Packs dot parts in base 100 from the right: "4.14.2" gives (4*100+14)*100+2 = 41402; a part
     * of 100 or more spills into the next place, so "1.100" and "2.0" both give 200; non-numeric
     * parts throw NumberFormatException.
     */
    public static long parseVersionNumber(String versionStr) {
        String newVersionStr = versionStr.trim();
        if (newVersionStr.contains(".")) {
            int p = newVersionStr.lastIndexOf(".");
            return parseVersionNumber(newVersionStr.substring(0, p)) * 100
                    + parseVersionNumber(newVersionStr.substring(p + 1));
        } else
            return Long.valueOf(newVersionStr);
    }

    /**
     * True for any connected active network of any type, false only when none is connected, and
     * true when the check itself throws.
     */
    public static boolean isNetworkAvailable(Context context) {
        try {
            ConnectivityManager connectivityManager = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
                if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI
                        || activeNetworkInfo.getType() == ConnectivityManager.TYPE_ETHERNET)
                    return true;
                if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE)
                    return true;
                return true;
            }
            return false;
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return true;
    }

    /**
     * True when either the television or the leanback system feature is present.
     */
    public static boolean isTelevision() {
        try {
            if (!MyApplication.getContext().getPackageManager().hasSystemFeature("android.hardware.type.television")
                    && !MyApplication.getContext().getPackageManager().hasSystemFeature("android.software.leanback")) {
                return false;
            }
            return true;
        } catch (Throwable t) {
            t.printStackTrace();
            return false;
        }
    }

    /**
     * Returns true only when the response body text contains "Success"; IOExceptions give false,
     * while other runtime errors reach the caller.
     */
    public static boolean deleteAccountData(String serverName, String accountName) {
        String urlPath = String.format(DELETE_ACCOUNT_URL, serverName, accountName);
        try {
            // get throws for non-2xx statuses, which lands in the catch and gives false.
            if (Jsoup.connect(urlPath).get().body().text().contains("Success")) {
                return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Takes all preference entries, strips "MANGA-" entries down to chapter metadata, serializes
     * the map to AccData.bak, zips it and uploads it as "<account>.zip"; true only when the reply
     * contains "Successful", which also records the sync date.
     */
    public static boolean backupAccountData(String serverName, String accountName) {
        HashMap prefsMap = (HashMap) getInstance().getPrefsHelper().getAll();
        try {
            // Looping over a copied key array keeps the iteration separate from the puts made
            // inside the loop.
            String[] keys = (String[]) prefsMap.keySet().toArray(new String[0]);
            for (String key : keys) {
                if (key.startsWith("MANGA-")) {
                    MangaInfo rawData = MangaJsonStore.parseManga((String) prefsMap.get(key));
                    // Only name, English name, link, new flag and chapters survive in the uploaded
                    // copy of each manga.
                    MangaInfo data = new MangaInfo();
                    data.name = rawData.name;
                    data.nameEn = rawData.nameEn;
                    data.link = rawData.link;
                    data.isNew = rawData.isNew;
                    data.chapterList = rawData.chapterList;
                    for (MangaInfo.ChapterInfo item : data.chapterList) {
                        // The chapters are shared with rawData, so clearing their image lists
                        // removes image data from every uploaded chapter.
                        item.imageList.clear();
                    }
                    prefsMap.put(key, MangaJsonStore.serializeManga(data));
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        try {
            // A random archive name gives each backup a fresh zip, while AccData.bak is the fixed
            // name loadAccountData looks for after extracting.
            File outputPath = new File(tempDirPath, UUID.randomUUID().toString());
            File fileData = new File(tempDirPath, "AccData.bak");
            OutputStream outStream = new FileOutputStream(fileData);
            ObjectOutput objectOutput = new ObjectOutputStream(outStream);
            objectOutput.writeObject(prefsMap);
            objectOutput.flush();
            objectOutput.close();
            outStream.flush();
            outStream.close();
            // DEFLATE at the highest level; the archive is created on disk by addFile.
            ZipParameters zipParams = new ZipParameters();
            zipParams.setCompressionMethod(CompressionMethod.DEFLATE);
            zipParams.setCompressionLevel(CompressionLevel.ULTRA);
            ZipFile zipArchive = new ZipFile(outputPath);
            zipArchive.addFile(fileData, zipParams);
            String rep = Jsoup.connect(PUT_ACCOUNT_URL)
                    .maxBodySize(100 * 1024 * 1024)
                    .data("server", serverName)
                    .data("key", "YOUR_UPLOAD_KEY")
                    .data("userfile", accountName + ".zip", new FileInputStream(outputPath))
                    .post()
                    .body()
                    .text();
            if (rep.contains("Successful")) {
                // Stored with the default DateFormat so isAccountExpired can parse it back with
                // the same formatter.
                AppHelper.getInstance().setSyncDate(AppHelper.getInstance().getCurrentActivity(), DateFormat.getDateTimeInstance().format(new Date()));
                // Both files are only scheduled for deletion at process exit, and only after a
                // successful upload.
                fileData.deleteOnExit();
                outputPath.deleteOnExit();
                return true;
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return false;
    }

    /**
     * Fire-and-forget POST on a new thread; the "data-info-" + position name matches what
     * fetchMangaInfo requests with the same index, and the reply and any error are ignored apart
     * from a stack trace.
     */
    public static void postDataInBackground(final String serverName, final String accountName, final int position, final String data) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Jsoup.connect(PUT_SETTING_URL)
                            .maxBodySize(100 * 1024 * 1024)
                            .data("server", serverName)
                            .data("manga", accountName)
                            .data("chapter", "data-info-" + position)
                            .data("json_data", data)
                            .ignoreContentType(true)
                            .timeout(10000)
                            .post();
                } catch (Throwable c) {
                    c.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Same as postDataInBackground except the caller chooses the chapter field name.
     */
    public static void postDataAsync(final String serverName, final String accountName, final String dataName, final String data) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Jsoup.connect(PUT_SETTING_URL)
                            .maxBodySize(100 * 1024 * 1024)
                            .data("server", serverName)
                            .data("manga", accountName)
                            .data("chapter", dataName)
                            .data("json_data", data)
                            .ignoreContentType(true)
                            .timeout(10000)
                            .post();
                } catch (Throwable c) {
                    c.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Posts content and returns the reply text; on any failure the input comes back unchanged, so
     * callers see the same value either way.
     */
    public static String fetchRemoteText(String content) {
        try {
            content = Jsoup.connect(VALID_DATA_URL)
                    .data("json_data", content)
                    .ignoreContentType(true)
                    .timeout(10000)
                    .post()
                    .body()
                    .text();
        } catch (Throwable c) {
            c.printStackTrace();
        }
        return content;
    }

    /**
     * -------------------------AndroidUtils----------------------------------
     */

    public static int getNavigationBarSize(Context context) {
        // Returns 0 when the device has a hardware menu or back key; otherwise reads the platform
        // dimen by name, and a missing resource also gives 0.
        int h = 0;
        boolean hasMenuKey = ViewConfiguration.get(context).hasPermanentMenuKey();
        boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
        if (!hasMenuKey && !hasBackKey) {
            Resources resources = context.getResources();
            int orientation = resources.getConfiguration().orientation;
            // Large screens read the height or its landscape variant; smaller screens read the
            // height in portrait and navigation_bar_width in landscape.
            if (isLargeScreen(context)) {
                int resourceId = resources.getIdentifier(orientation == Configuration.ORIENTATION_PORTRAIT ? "navigation_bar_height" : "navigation_bar_height_landscape", "dimen", "android");
                if (resourceId > 0) {
                    h = resources.getDimensionPixelSize(resourceId);
                }
                return h;
            }
            int resourceId = resources.getIdentifier(orientation == Configuration.ORIENTATION_PORTRAIT ? "navigation_bar_height" : "navigation_bar_width", "dimen", "android");
            if (resourceId > 0) {
                h = resources.getDimensionPixelSize(resourceId);
            }
        }
        return h;
    }

    /**
     * Reads the platform status_bar_height dimen by name; 0 when that resource is not found.
     */
    public static int getStatusBarSize(Context context) {
        int h = 0;
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            h = resources.getDimensionPixelSize(resourceId);
        }
        return h;
    }

    /**
     * Walks the ContextWrapper chain to the first Activity; a context outside the chain, or a
     * chain ending in a non-wrapper, falls back to the current activity.
     */
    public Activity getActivity(Context context) {
        if (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            } else {
                return getActivity(((ContextWrapper) context).getBaseContext());
            }
        }

        return getCurrentActivity();
    }

    /**
     * Bottom margin is the seekbar_margin dimen plus margin dp in pixels, e.g. 20 at density 2.0
     * adds 40 px; other margins are reset to 0, and the layout params must be RelativeLayout ones
     * or the cast throws.
     */
    public static void setSeekBarMargin(Activity activity, SeekBar seekBar, int margin) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) seekBar.getLayoutParams();
        int bottomMargin = activity.getResources().getDimensionPixelSize(R.dimen.seekbar_margin);
        layoutParams.setMargins(0, 0, 0, bottomMargin + (int) (margin * activity.getResources().getDisplayMetrics().density));
        seekBar.setLayoutParams(layoutParams);
    }

    /**
     * Array index equals the theme id of applyThemeById, e.g. index 4 is the grey label and id 4
     * applies ThemeNoActionBar.
     */
    public static String[] getThemeLabels(Context context) {
        return new String[]{context.getString(R.string.theme_label_red), context.getString(R.string.theme_label_yellow), context.getString(R.string.theme_label_green),
                context.getString(R.string.theme_label_teal), context.getString(R.string.theme_label_grey), context.getString(R.string.theme_label_blue),
                context.getString(R.string.theme_label_indigo), context.getString(R.string.theme_label_deep_purple), context.getString(R.string.theme_label_purple),
                context.getString(R.string.theme_label_pink), context.getString(R.string.theme_label_black)};
    }

    /**
     * Case-insensitive equality with the localized completed-status string; blank text gives
     * false.
     */
    public static boolean matchesReservedLabel(String text) {
        if (isBlank(text)) {
            return false;
        }
        return text.equalsIgnoreCase(MyApplication.getContext().getString(R.string.status_completed));
    }

    /**
     * setTheme must run before the activity inflates its views to take effect; ids outside 0..10
     * use the red theme.
     */
    public static void applyThemeById(Context activity, int id) {
        switch (id) {
            case 0:
                activity.setTheme(R.style.RedTheme);
                break;
            case 1:
                activity.setTheme(R.style.YellowTheme);
                break;
            case 2:
                activity.setTheme(R.style.GreenTheme);
                break;
            case 3:
                activity.setTheme(R.style.TealTheme);
                break;
            case 4:
                activity.setTheme(R.style.ThemeNoActionBar);
                break;
            case 5:
                activity.setTheme(R.style.BlueTheme);
                break;
            case 6:
                activity.setTheme(R.style.IndigoTheme);
                break;
            case 7:
                activity.setTheme(R.style.DeepPurpleTheme);
                break;
            case 8:
                activity.setTheme(R.style.PurpleTheme);
                break;
            case 9:
                activity.setTheme(R.style.PinkTheme);
                break;
            case 10:
                activity.setTheme(R.style.FullscreenTheme);
                break;
            default:
                activity.setTheme(R.style.RedTheme);
                break;
        }
    }

    /**
     * Stored under "DATE-" plus key in the current prefsName file; a null context is ignored.
     */
    public static void saveDate(Context context, String key, String date) {
        if (context != null) {
            try {
                context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().putString("DATE-" + key, date).apply();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }



    /**
     * -------------------------BitmapUtils----------------------------------
     */

    public static int calculateSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        // Takes the smaller rounded ratio so the decoded image stays at least the requested size:
        // 800x1200 (height x width) for 100x100 gives ratios 8 and 12, so 8.
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);
            // A ratio can round to 0 when only one side exceeds the request, e.g. height 40 for
            // 100; BitmapFactory treats values below 1 as 1.
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }
        return inSampleSize;
    }

    /**
     * Returns a downscaled bitmap near 100x100, or null when no storage path is known, the file is
     * missing or decoding fails.
     */
    public Bitmap loadScaledBitmap(String fileName, String storagePath) {
        String defaultPath = storageRootPath;
        if (storagePath == null || storagePath.isEmpty()) {
            storagePath = defaultPath;
        }
        Bitmap bitmap = null;
        try {
            if (!storagePath.isEmpty()) {
                // Removes every character outside letters, digits, "_", "/", ".", "-" and the
                // listed Cyrillic range, so files must be saved under the same cleaned name, as
                // saveImage does.
                String cleanName = fileName.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                if (new File(storagePath + "/" + cleanName).exists()) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // The first decode reads only the image size, the second decodes pixels with
                    // the computed sample size.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(storagePath + "/" + cleanName, options);
                    options.inSampleSize = calculateSampleSize(options, 100, 100);
                    options.inJustDecodeBounds = false;
                    bitmap = BitmapFactory.decodeFile(storagePath + "/" + cleanName, options);
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Same lookup as loadScaledBitmap but decodes at full size.
     */
    public Bitmap loadBitmap(String fileName, String storagePath) {
        String defaultPath = storageRootPath;
        if (storagePath == null || storagePath.isEmpty()) {
            storagePath = defaultPath;
        }
        Bitmap bitmap = null;
        try {
            if (!storagePath.isEmpty()) {
                String cleanName = fileName.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                if (new File(storagePath + "/" + cleanName).exists()) {
                    bitmap = BitmapFactory.decodeFile(storagePath + "/" + cleanName);
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return bitmap;
    }



    /**
     * -------------------------AppUtils----------------------------------
     */

    public static boolean fileExistsInStorage(String fileName, String storagePath) {
        // Looks in storagePath first and then in storageRootPath; an empty fileName tests the
        // directory itself, as setupStoragePaths does.
        String filePath = TextUtils.isEmpty(storagePath) ? AppHelper.storageRootPath : storagePath;
        fileName = fileName.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
        File path = new File(filePath + "/" + fileName);
        if (!path.exists() && !filePath.equals(AppHelper.storageRootPath)) {
            path = new File(AppHelper.storageRootPath + "/" + fileName);
        }
        return path.exists();
    }

    /**
     * Downloads the account archive only when isAccountExpired returns true, extracts AccData.bak
     * and deserializes it into a map; returns null when not needed or on any failure.
     */
    public static HashMap<String, ?> loadAccountData(String serverName, String accountName) {
        HashMap accountData = null;
        try {
            if (!isAccountExpired(serverName, accountName))
                return null;
            String urlPath = String.format(AppHelper.GET_ACCOUNT_URL, serverName, accountName);
            URL url = new URL(urlPath);
            URLConnection urlConnection = url.openConnection();
            urlConnection.setConnectTimeout(10000);
            InputStream zipStream = urlConnection.getInputStream();
            // The Last-Modified header becomes the new sync date, so the next isAccountExpired
            // compares against it; 0 means the header was absent.
            long date = urlConnection.getLastModified();
            if (date > 0) {
                AppHelper.getInstance().setSyncDate(AppHelper.getInstance().getCurrentActivity(), DateFormat.getDateTimeInstance().format(new Date(date)));
            }
            File file = new File(tempDirPath, UUID.randomUUID().toString());
            FileUtils.copyInputStreamToFile(zipStream, file);
            zipStream.close();
            ZipFile zipFile = new ZipFile(file);
            // A valid zip is extracted into the temp folder and its AccData.bak is read; otherwise
            // the downloaded file itself is read as the serialized map.
            if (zipFile.isValidZipFile()) {
                zipFile.extractAll(tempDirPath);
                file.deleteOnExit();
                file = new File(tempDirPath, "AccData.bak");
            }
            FileInputStream in = new FileInputStream(file);
            ObjectInputStream objectInput = createAccountDataInput(in);
            accountData = (HashMap) objectInput.readObject();
            objectInput.close();
            in.close();

        } catch (Throwable t) {
            t.printStackTrace();
        }
        return accountData;
    }

    /**
     * Class names accepted while reading account data; java.lang.Number is listed because reading
     * an Integer or Long also resolves its superclass descriptor.
     */
    private static final List<String> ACCOUNT_DATA_CLASSES = Arrays.asList(
            "java.util.HashMap", "java.util.LinkedHashMap", "java.util.HashSet", "java.util.LinkedHashSet",
            "java.lang.String", "java.lang.Boolean", "java.lang.Integer", "java.lang.Long",
            "java.lang.Float", "java.lang.Double", "java.lang.Number");

    private static ObjectInputStream createAccountDataInput(InputStream in) throws IOException {
        return new ObjectInputStream(in) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                // Any class outside the list throws InvalidClassException, which ends the read and
                // makes loadAccountData return null.
                if (!ACCOUNT_DATA_CLASSES.contains(desc.getName())) {
                    throw new InvalidClassException(desc.getName(), "Unsupported class in account data");
                }
                return super.resolveClass(desc);
            }
        };
    }

    /**
     * True when no local sync date exists (empty or "None") or the server's date is over ten
     * minutes later than the local one; a parse failure leaves false once a local date exists.
     */
    private static boolean isAccountExpired(String serverName, String accountName) {
        boolean isExpired = true;
        String urlPath = String.format(AppHelper.ACCOUNT_DATE_URL, serverName, accountName);
        String date = fetchUrl(urlPath);
        // Server dates use this fixed pattern, while local dates must be in the default DateFormat
        // form written by setSyncDate.
        SimpleDateFormat dateSync = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        String localDateStr = AppHelper.getInstance().getSyncDate(MyApplication.getContext());
        if (!localDateStr.isEmpty() && !localDateStr.equalsIgnoreCase("None")) {
            isExpired = false;
            try {
                Date serverDate = dateSync.parse(date);
                Date localDate = DateFormat.getDateTimeInstance().parse(localDateStr);
                long diff = serverDate.getTime() - localDate.getTime();
                // 600000 ms is ten minutes: a server date of 10:20:00 against a local 10:05:00
                // differs by 15 minutes, so expired.
                if (diff > 600000L)
                    isExpired = true;
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        return isExpired;
    }

    /**
     * Returns the record posted as "data-info-" + index for this source and manga, or null when
     * the core flag is off, the reply is empty or parsing fails.
     */
    public static man.appworld.module.MangaInfo fetchMangaInfo(String sourceName, String mangaName, int index) {
        man.appworld.module.MangaInfo rep = null;
        if (!coreFeatureEnabled)
            return rep;
        try {
            String url = String.format(AppHelper.SETTING_GET_URL,
                    sourceName, AppHelper.urlEncodeSpaces(mangaName),
                    "data-info-" + index, "");
            String json = fetchUrlWithTimeout(url, 10000);
            if (json != null && !json.isEmpty()) {
                rep = MangaJsonStore.parseManga(json);
            }
        } catch (Throwable c) {
            c.printStackTrace();
        }
        return rep;
    }

    /**
     * Returns the image list only when it is non-empty and its first entry has a link; null
     * otherwise, including when useHost is off.
     */
    public static List<MangaInfo.ImageInfo> fetchImageList(String sourceName, String mangaName, String chapterName, String chapterUrl) {
        if (!useHost) {
            return null;
        }
        try {
            String json = fetchUrlWithTimeout(String.format(SETTING_GET_URL, sourceName, urlEncodeSpaces(mangaName),
                    urlEncodeSpaces(chapterName), urlEncodeSpaces(chapterUrl)), 10000);
            if (json != null && !json.isEmpty()) {
                List<MangaInfo.ImageInfo> list = MangaJsonStore.parseImageList(json);
                if (list != null && list.size() > 0 && !isBlank(list.get(0).link)) {
                    return list;
                }
            }
        } catch (Throwable c) {
            c.printStackTrace();
        }
        return null;
    }

    /**
     * Form-encodes and then turns "+" into "%20": "a b+c" gives "a%20b%2Bc", since a literal plus
     * is already "%2B".
     */
    public static String urlEncodeSpaces(String str) {
        String res = str;
        try {
            res = URLEncoder.encode(str, "UTF-8").replaceAll("\\+", "%20");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            res = str.replaceAll(" ", "%20");
        }
        return res;
    }

    //Kiểm tra đường link bị block hay không
    public static boolean isAllowedUrl(String url) {
        // Entries are lower-cased but the URL is not, so matching is against the URL as given; an
        // empty entry between two semicolons matches every URL.
        if (!BLOCKED_HOSTS.trim().isEmpty()) {
            String[] blockedHosts = BLOCKED_HOSTS.trim().split(";");
            for (String host : blockedHosts) {
                if (url.contains(host.toLowerCase()))
                    return false;
            }
        }
        // After the block list, the URL must still pass Android's URLUtil validity check.
        return URLUtil.isValidUrl(url);
    }

    /**
     * Same lookup as fileExistsInStorage but returns the full path found, or null.
     */
    public static String findLocalFile(String filePath, String storagePath) {
        String path = TextUtils.isEmpty(storagePath) ? AppHelper.storageRootPath : storagePath;
        filePath = filePath.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
        File objFile = new File(path + "/" + filePath);
        if (!objFile.exists() && !path.equals(AppHelper.storageRootPath)) {
            path = AppHelper.storageRootPath;
            objFile = new File(path + "/" + filePath);
        }
        if (objFile.exists())
            return path + "/" + filePath;
        return null;
    }

    //Kiểm tra tài khoản dùng bản trả phí hay ko
    private void checkVipStatus(String dataName, SuccessCallback callback) {
        try {
            // The first template slot gets the account name derived from prefsName; dataName fills
            // the second slot.
            String accountName = prefsName.replace("Info", "");
            String urlPath = String.format(AppHelper.CHECK_VIP_URL, accountName, dataName);
            String res = fetchUrl(urlPath);
            // Only an exact "vip" reply, ignoring case, stores the ad-free flag and calls back, on
            // the worker thread that runs this.
            if (res.equalsIgnoreCase("vip")) {
                getPrefsHelper().putBoolean("removeads", true);
                AdManager.adsRemoved = true;
                if (callback != null) {
                    callback.onSuccess();
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private static void moveFilesToDirectory(String dstPath) {
        try {
            File oldPath = new File("");
            if (oldPath.exists()) {
                FileUtils.moveDirectoryToDirectory(oldPath, new File(dstPath), true);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * A missing destination receives the whole source directory; otherwise each child is moved
     * into it as a directory, and a child that cannot be moved that way, such as one already
     * present there, throws IOException, is printed and stays.
     */
    private static void moveDirectoryContents(String srcPath, String dstPath) {
        try {
            File srcDir = new File(srcPath);
            if (srcDir.exists()) {
                File dstDir = new File(dstPath);
                if (!dstDir.exists()) {
                    FileUtils.moveDirectory(srcDir, dstDir);
                } else {
                    for (File child : srcDir.listFiles()) {
                        try {
                            FileUtils.moveDirectoryToDirectory(child, dstDir, true);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the existing file at once when the name is already in Downloads; a new download goes
     * to a "_tmp" file first and takes the final name only when complete; null on failure.
     */
    private String downloadToDownloads(URL url, String fileName) {
        try {
            File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                    .toString());
            File tempFile = new File(dir, fileName + "_tmp");
            File file = new File(dir, fileName);
            if (file.exists()) {
                return file.getAbsolutePath();
            }
            FileUtils.copyURLToFile(url, tempFile);
            FileUtils.moveFile(tempFile, file);
            return file.getAbsolutePath();
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }
    }



    /**
     * -------------------------Dialog & Message----------------------------------
     */

    public static void showRatingDialog(Activity activity) {
        // Skipped for the one package name excluded by isNotBlacklistedPackage; otherwise a
        // five-star dialog preset to five stars is shown.
        if (!isNotBlacklistedPackage(activity.getPackageName()))
            return;
        try {
            AppRatingDialog.Builder builder = new AppRatingDialog.Builder(activity);
            builder.setNumberOfStars(5);
            builder.setDefaultRating(5);
            builder.create().show();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public static void startActivityAndFinish(Activity activity, Class actClass) {
        safeStartActivity(activity, new Intent(activity, actClass));
        // The new activity is started first, then this activity and those below it with the same
        // affinity are finished.
        activity.finishAffinity();
    }

    /**
     * Needs a current activity; the toast is posted to that activity's UI thread.
     */
    public void showToastOnUi(String message) {
        getCurrentActivity().runOnUiThread(() -> showToast(message));
    }

    private void showToast(String message) {
        Toast.makeText(getCurrentActivity(), message, Toast.LENGTH_LONG).show();
    }

    public void releaseWebView(WebView webView) {
        // A weak reference lets the WebView be collected if it goes away before the queued
        // runnable runs.
        WeakReference<WebView> reference = new WeakReference<>(webView);
        getCurrentActivity().runOnUiThread(() -> destroyWebView(reference));
    }

    private static void destroyWebView(WeakReference<WebView> reference) {
        if (reference.get() != null) {
            try {
                // Clients are removed first so the blank-page load and teardown below do not call
                // back into app code.
                reference.get().setWebViewClient(null);
                reference.get().setWebChromeClient(null);
                reference.get().clearCache(false);
                reference.get().onPause();
                reference.get().stopLoading();
                reference.get().loadUrl("about:blank");
                reference.get().clearHistory();
                reference.get().removeAllViews();
                reference.get().freeMemory();
                reference.get().destroyDrawingCache();
                // destroy comes last because a WebView must not be used after it.
                reference.get().destroy();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }



    /**
     * -------------------------SystemUtil----------------------------------
     */

    public static void safeStartActivity(Activity activity, Intent intent) {
        // Logs a fixed line through Logger before starting; a null intent is ignored.
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null){
            return;
        }
        activity.startActivity(intent);
    }

    /**
     * Uses the application context, or the current activity when that context is null.
     */
    public static String getStringRes(int resId) {
        if (MyApplication.getContext() != null)
            return MyApplication.getContext().getString(resId);
        else
            return MyApplication.getApp().getCurrentActivity().getString(resId);
    }

    /**
     * True for large and extra-large screen layouts.
     */
    public static boolean isLargeScreen(Context context) {
        try {
            return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Applies language to the given context's resources and sets the default locale; a null
     * context uses the application context, a non-null one also updates the application context
     * first; blank language changes nothing.
     */
    public static Context setLocale(Context context, String language) {
        if (isBlank(language))
            return context;
        try {
            if (context == null) {
                context = MyApplication.getContext();
            } else {
                setLocaleOnAppContext(language);
            }
            String localeStr = language.toLowerCase();
            // Java's Locale uses the legacy code "in" for Indonesian, so "id" is mapped before
            // building the Locale.
            if (localeStr.equalsIgnoreCase("id"))
                localeStr = "in";
            Resources res = context.getResources();
            DisplayMetrics dm = res.getDisplayMetrics();
            Configuration conf = res.getConfiguration();
            Locale myLocale = new Locale(localeStr);
            int currentSdk = Build.VERSION.SDK_INT;
            conf.setLocale(myLocale);
            Locale.setDefault(myLocale);
            res.updateConfiguration(conf, dm);
            if (currentSdk >= Build.VERSION_CODES.N) {
                context.createConfigurationContext(conf);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }

        // Returns the context passed in (or the application context), not the context from
        // createConfigurationContext.
        return context;
    }

    /**
     * Same locale update as setLocale, applied only to the application context's resources.
     */
    public static Context setLocaleOnAppContext(String language) {
        if (isBlank(language))
            return MyApplication.getContext();
        try {
            String localeStr = language.toLowerCase();
            if (localeStr.equalsIgnoreCase("id"))
                localeStr = "in";
            Resources res = MyApplication.getContext().getResources();
            DisplayMetrics dm = res.getDisplayMetrics();
            android.content.res.Configuration conf = res.getConfiguration();
            Locale myLocale = new Locale(localeStr);
            int currentSdk = Build.VERSION.SDK_INT;
            conf.setLocale(myLocale);
            Locale.setDefault(myLocale);
            res.updateConfiguration(conf, dm);
            if (currentSdk >= Build.VERSION_CODES.N) {
                MyApplication.getContext().createConfigurationContext(conf);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return MyApplication.getContext();
    }

    /**
     * Only a PURCHASED "removeads" item turns ads off and stores the flag; pending purchases are
     * left for a later update, and nothing runs when billingClient is null.
     */
    private void handlePurchase(Purchase purchase) {
        if (billingClient == null)
            return;
        if (purchase.getSkus().contains("removeads")) {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                AdManager.adsRemoved = true;
                getPrefsHelper().putBoolean("removeads", true);
                // Each unacknowledged purchase is acknowledged once through the current client;
                // the result is ignored in onAcknowledged.
                if (!purchase.isAcknowledged()) {
                    AcknowledgePurchaseParams acknowledgePurchaseParams =
                            AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .build();
                    billingClient.acknowledgePurchase(acknowledgePurchaseParams, result -> onAcknowledged(result));
                }
            }
        }
    }

    /**
     * Any thread already under the key is cancelled and replaced; the new thread is registered
     * first and started only when fewer than maxActiveTasks unfinished DownloadTasks exist,
     * otherwise it waits in NEW state for startPendingTask.
     */
    public void startTask(String key, final Runnable runnable) {
        if (runningTasks.containsKey(key)){
            cancelTask(key);
        }
        try {
            Thread thread = new Thread(runnable);
            thread.setPriority(Thread.MIN_PRIORITY);
            runningTasks.put(key, thread);
            int activeCount = countActiveTasks();
            if (activeCount < maxActiveTasks) {
                thread.start();
            }
        } catch (Throwable c) {
            c.printStackTrace();
        }
    }

    /**
     * Interrupts the thread if it is still alive, which it has to notice itself, cancels every
     * pool DownloadTask found for the key, and removes the key.
     */
    public void cancelTask(String key) {
        try {
            Thread thread = runningTasks.get(key);
            if (thread != null && thread.getState() != Thread.State.TERMINATED) {
                thread.interrupt();
            }
            for (DownloadTask task : MyApplication.getApp().getTaskPool().findTasks(key)) {
                task.cancel();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        runningTasks.remove(key);
    }

    /**
     * True only while the registered thread has not been started (NEW); a null entry is removed
     * and reported as not pending.
     */
    public boolean isTaskPending(String key) {
        if (runningTasks.containsKey(key)) {
            Thread thread = runningTasks.get(key);
            if (thread != null) {
                return thread.getState() == Thread.State.NEW;
            }
            runningTasks.remove(key);
        }
        return false;
    }

    public boolean isTaskAbsent(String key) {
        return !runningTasks.containsKey(key);
    }

    /**
     * Starts at most one waiting thread per call, chosen in HashMap iteration order, not insertion
     * order.
     */
    public void startPendingTask() {
        int activeCount = countActiveTasks();
        if (activeCount < maxActiveTasks) {
            for (Thread thread : runningTasks.values()) {
                try {
                    if (thread.getState() == Thread.State.NEW) {
                        thread.start();
                        break;
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }
    }

    /**
     * Counts DownloadTasks in the application pool that have not FINISHED, not the threads in
     * runningTasks.
     */
    private static int countActiveTasks() {
        int res = 0;
        Collection<DownloadTask> tasks = MyApplication.getApp().getTaskPool().getTasks();
        for (DownloadTask task : tasks) {
            if (task.getState() != DownloadTask.TaskState.FINISHED) {
                ++res;
            }
        }
        return res;
    }

    /**
     * Runs the network check on the low-priority pool so the caller's thread is not blocked.
     */
    public void checkVipStatusAsync(String dataName, SuccessCallback callback) {
        lowPriorityExecutor.execute(() -> checkVipStatus(dataName, callback));
    }

    /**
     * Builds a billing client whose purchase updates go to onPurchasesUpdated; once setup succeeds
     * it fetches the "removeads" details and replays existing purchases, so a previous purchase
     * turns ads off again on start.
     */
    public void initBilling(Context context) {
        try {
            billingClient = BillingClient.newBuilder(context)
                    .setListener((billingResult, list) -> onPurchasesUpdated(billingResult, list)).enablePendingPurchases().build();
            billingClient.startConnection(new BillingClientStateListener() {

                @Override
                public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        // The billing client is ready. You can query purchases here.
                        final List<String> skuList = new ArrayList<String>();
                        skuList.add("removeads");
                        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
                        billingClient.querySkuDetailsAsync(params.build(),
                                (result, list) -> storeSkuDetails(result, list));
                        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP,
                                (result, list) -> handleExistingPurchases(result, list));
                    }
                }

                private void storeSkuDetails(BillingResult billingResult, List list) {
                    skuDetailsList = list;
                }

                private void handleExistingPurchases(BillingResult billingResult, List list) {
                    // Each existing purchase goes through handlePurchase, which also acknowledges
                    // any left unacknowledged.
                    final ArrayList<Purchase> purchases = new ArrayList<>(list);
                    for (Purchase purchase : purchases) {
                        handlePurchase(purchase);
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    // Clearing the client makes later handlePurchase calls return at once until
                    // initBilling or connectBilling runs again.
                    billingClient = null;
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

/**
 * applyMangaSource runs first, so prefsName and DEFAULT_PREFS_NAME already hold the chosen
 * source's names when the PrefsHelper is created and initialised.
 */
public void initPreferences(Context context) {
    try {
        applyMangaSource();
    } catch (Throwable ex) {
        ex.printStackTrace();
    }
    if (prefsHelper == null)
        prefsHelper = new PrefsHelper(context);
    // init runs on every call, also when the helper already existed.
    prefsHelper.init(context);
    try {
        // The ad-free flag is restored from preferences before the WebView cookie settings are
        // enabled.
        AdManager.adsRemoved = prefsHelper.getBoolean("removeads");
        CookieSyncManager.createInstance(context);
        CookieManager.setAcceptFileSchemeCookies(true);
        CookieManager.getInstance().setAcceptCookie(true);
    } catch (Throwable ex) {
        ex.printStackTrace();
    }
}

    /**
     * Dropping the helper forces initPreferences to build a new one with the current source's
     * names.
     */
    public void reloadPreferences(Context context) {
        prefsHelper = null;
        initPreferences(context);
    }

/**
 * Reads the "MANGA-SOURCE" code from RootInfo, ignoring case, and sets the map file and preference
 * names for that source; an empty or unknown code leaves the current values, which start as
 * map_all and DefaultInfo.
 */
protected void applyMangaSource() {
    String sourceCode;
    if (MyApplication.getContext() != null)
        sourceCode = MyApplication.getContext().getSharedPreferences("RootInfo", Context.MODE_PRIVATE).getString("MANGA-SOURCE", "");
    else
        sourceCode = MyApplication.getApp().getCurrentActivity().getSharedPreferences("RootInfo", Context.MODE_PRIVATE).getString("MANGA-SOURCE", "");
    if (sourceCode.equalsIgnoreCase("AR")) {
        mangaSourceUrl = MangaArabSource.mapFile;
        prefsName = "MangaArabInfo";
        DEFAULT_PREFS_NAME = "MangaArab_preferences";
    }
    if (sourceCode.equalsIgnoreCase("DE")) {
        mangaSourceUrl = MangaDeutschSource.mapUrl;
        prefsName = "MangaDeutschInfo";
        DEFAULT_PREFS_NAME = "MangaDeutsch_preferences";
    }
    if (sourceCode.equalsIgnoreCase("EN")) {
        mangaSourceUrl = MangaEnglishSource.mapUrl;
        prefsName = "MangaOnlineInfo";
        DEFAULT_PREFS_NAME = "MangaOnline_preferences";
    }
    if (sourceCode.equalsIgnoreCase("ES")) {
        mangaSourceUrl = MangaSpanishSource.mapDataPath;
        prefsName = "MangaSpanishInfo";
        DEFAULT_PREFS_NAME = "MangaSpanish_preferences";
    }
    if (sourceCode.equalsIgnoreCase("FR")) {
        mangaSourceUrl = MangaSiteScraper.mapFrenchPath;
        prefsName = "MangaFrenchInfo";
        DEFAULT_PREFS_NAME = "MangaFrench_preferences";
    }
    if (sourceCode.equalsIgnoreCase("ID")) {
        mangaSourceUrl = MangaIndoSource.mapFile;
        prefsName = "MangaIndoInfo";
        DEFAULT_PREFS_NAME = "MangaIndo_preferences";
    }
    if (sourceCode.equalsIgnoreCase("IT")) {
        mangaSourceUrl = MangaItalianoSource.mapFile;
        prefsName = "MangaItalianoInfo";
        DEFAULT_PREFS_NAME = "MangaItaliano_preferences";
    }
    if (sourceCode.equalsIgnoreCase("PL")) {
        mangaSourceUrl = MangaPolishSource.mapConfigUrl;
        prefsName = "MangaPolishInfo";
        DEFAULT_PREFS_NAME = "MangaPolish_preferences";
    }
    if (sourceCode.equalsIgnoreCase("PT")) {
        mangaSourceUrl = MangaBrasilSource.mapConfigUrl;
        prefsName = "MangaBrasilInfo";
        DEFAULT_PREFS_NAME = "MangaBrasil_preferences";
    }
    if (sourceCode.equalsIgnoreCase("TH")) {
        mangaSourceUrl = MangaThaiSite.mapFileUrl;
        prefsName = "MangaThaiInfo";
        DEFAULT_PREFS_NAME = "MangaThai_preferences";
    }
    if (sourceCode.equalsIgnoreCase("TR")) {
        mangaSourceUrl = MangaSource.mapConfigFileUrl;
        prefsName = "MangaTurkishInfo";
        DEFAULT_PREFS_NAME = "MangaTurkish_preferences";
    }
    if (sourceCode.equalsIgnoreCase("RU")) {
        mangaSourceUrl = MangaRussianSource.mapUrl;
        prefsName = "MangaRussianInfo";
        DEFAULT_PREFS_NAME = "MangaRussian_preferences";
    }

    if (sourceCode.equalsIgnoreCase("VI")) {
        mangaSourceUrl = MangaVietSource.mapUrl;
        prefsName = "MangaVietInfo";
        DEFAULT_PREFS_NAME = "MangaViet_preferences";
    }

    if (sourceCode.equalsIgnoreCase("ZH")) {
        mangaSourceUrl = MangaChineseSource.mapDataUrl;
        prefsName = "MangaChineseInfo";
        DEFAULT_PREFS_NAME = "MangaChinese_preferences";
    }
}

    /**
     * Clears the manga list, runs the selected source's config loader, then fetches the map file
     * and fills chapterNameMap from its lines.
     */
    public void loadMangaSourceData() {
        mangaList.clear();
        try {
            String sourceCode = "";
            if (MyApplication.getContext() != null)
                sourceCode = MyApplication.getContext().getSharedPreferences("RootInfo", Context.MODE_PRIVATE).getString("MANGA-SOURCE", "");
            else
                sourceCode = MyApplication.getApp().getCurrentActivity().getSharedPreferences("RootInfo", Context.MODE_PRIVATE).getString("MANGA-SOURCE", "");
            if (sourceCode.equalsIgnoreCase("AR")) {
                MangaArabSource.getInstance().applyConfig();
            }
            if (sourceCode.equalsIgnoreCase("DE")) {
                MangaDeutschSource.getInstance().loadConfig();
            }
            if (sourceCode.equalsIgnoreCase("EN")) {
                MangaEnglishSource.getInstance().loadConfig();
            }
            if (sourceCode.equalsIgnoreCase("ES")) {
                MangaSpanishSource.getInstance().loadConfig();
            }
            if (sourceCode.equalsIgnoreCase("FR")) {
                MangaSiteScraper.getInstance().parseSettings();
            }
            if (sourceCode.equalsIgnoreCase("ID")) {
                MangaIndoSource.getInstance().applyConfig();
            }
            if (sourceCode.equalsIgnoreCase("IT")) {
                MangaItalianoSource.getInstance().applyRemoteConfig();
            }
            if (sourceCode.equalsIgnoreCase("PL")) {
                MangaPolishSource.getInstance().loadConfig();
            }
            if (sourceCode.equalsIgnoreCase("PT")) {
                MangaBrasilSource.getInstance().loadConfig();
            }
            if (sourceCode.equalsIgnoreCase("TH")) {
                MangaThaiSite.getInstance().loadRemoteConfig();
            }
            if (sourceCode.equalsIgnoreCase("TR")) {
                MangaSource.getInstance().loadRemoteConfig();
            }
            if (sourceCode.equalsIgnoreCase("RU")) {
                MangaRussianSource.getInstance().loadConfig();
            }
            if (sourceCode.equalsIgnoreCase("VI")) {
                MangaVietSource.getInstance().loadConfig();
            }
            if (sourceCode.equalsIgnoreCase("ZH")) {
                MangaChineseSource.getInstance().applyRemoteConfig();
            }
            String text = fetchUrl(mangaSourceUrl);
            // The table is cleared only when the fetch returned text, so a failed fetch keeps the
            // previous entries.
            if (text.length() > 0)
                chapterNameMap.clear();
            // A line "key->a->b" is stored as key -> [key, a, b]; lines without "->" are skipped
            // and a later duplicate key overwrites an earlier one.
            for (String chapter : text.split("\n")) {
                String[] chapterInfo = chapter.split("->");
                if (chapterInfo.length > 1) {
                    chapterNameMap.put(chapterInfo[0], chapterInfo);
                }
            }
        } catch (Throwable c) {
            c.printStackTrace();
        }
    }

    /**
     * OK with a list handles each purchase and shows the success dialog; a user cancel shows
     * nothing; any other result, including OK with a null list, shows the failure dialog.
     */
    private void showPurchaseResult(Activity activity, BillingResult billingResult, List list) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
            for (Object purchase : list) {
                handlePurchase((Purchase) purchase);
            }
            AlertDialog message = new AlertDialog.Builder(activity).create();
            message.setMessage("You have bought the \"RemoveAds\". Excellent choice!");
            message.setButton(AlertDialog.BUTTON_NEGATIVE, "Ok", (dialog, which) -> dismissDialog(dialog, which));
            message.show();
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            // Handle an error caused by a user cancelling the purchase flow.
        } else {
            // Handle any other error codes.
            AlertDialog message = new AlertDialog.Builder(activity).create();
            message.setMessage("Failed to purchase the \"RemoveAds\".");
            message.setButton(AlertDialog.BUTTON_NEGATIVE, "Close", (dialog, which) -> dismissCloseDialog(dialog, which));
            message.show();
        }
    }

    /**
     * Replaces any existing client with one whose updates show result dialogs on activity, then
     * queries the "removeads" details and launches the purchase flow once setup succeeds.
     */
    public void connectBilling(Activity activity) {
        PurchasesUpdatedListener purchaseUpdateListener = (billingResult, list) -> showPurchaseResult(activity, billingResult, list);
        // The old connection is ended before billingClient is overwritten.
        if (billingClient != null)
            billingClient.endConnection();
        billingClient = BillingClient.newBuilder(activity)
                .setListener(purchaseUpdateListener).enablePendingPurchases().build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    final List<String> skuList = new ArrayList<String>();
                    skuList.add("removeads");
                    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                    params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
                    billingClient.querySkuDetailsAsync(params.build(),
                            (result, list) -> launchPurchaseFlow(activity, result, list));
                }
            }

            private void launchPurchaseFlow(Activity activity, BillingResult billingResult, List list) {
                if (list == null || list.size() == 0)
                    return;
                // The first returned SKU is bought; an empty or null details list leaves without a
                // purchase flow.
                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails((SkuDetails) list.get(0)).build();
                billingClient.launchBillingFlow(activity, billingFlowParams);
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Unlike initBilling, a disconnect here shows a dialog and keeps the client.
                AlertDialog message = new AlertDialog.Builder(activity).create();
                message.setMessage("Can't connect to Google Play service. Please check your internet & try again!");
                message.setButton(AlertDialog.BUTTON_NEGATIVE, "Close", (dialog, which) -> closeDialog(dialog, which));
                message.show();
            }

            private static void closeDialog(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Built once with an ID-token request for the app's client id and the email scope, then
     * reused.
     */
    public GoogleSignInClient getGoogleSignInClient() {
        if (signInClient == null) {
            GoogleSignInOptions gso =
                    new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                            .requestIdToken(MyApplication.getContext().getString(R.string.android_client_id))
                            .requestScopes(new Scope("email"))
                            .requestEmail()
                            .build();
            signInClient = GoogleSignIn.getClient(MyApplication.getContext(), gso);
        }
        return signInClient;
    }

    /**
     * Returns the cached helper when one exists, otherwise needs an account; the drive.file scope
     * limits access to files the app created or opened; null when no account is given or the
     * transport cannot be built.
     */
    public DriveHelper getDriveService(GoogleSignInAccount googleAccount) {
        if (driveService != null) {
            return driveService;
        }
        if (googleAccount == null)
            return null;
        GoogleAccountCredential credential =
                GoogleAccountCredential.usingOAuth2(
                        MyApplication.getContext(), Collections.singleton("https://www.googleapis.com/auth/drive.file"));
        credential.setSelectedAccount(googleAccount.getAccount());
        try {
            Drive googleDriveService =
                    new Drive.Builder(
                            GoogleNetHttpTransport.newTrustedTransport(),
                            JacksonFactory.getDefaultInstance(),
                            credential)
                            .setApplicationName("ComicReader")
                            .build();
            driveService = new DriveHelper(googleDriveService);
        } catch (Throwable c){
            c.printStackTrace();
        }
        return driveService;
    }

    private static void onAcknowledged(BillingResult billingResult) {
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private static void dismissCloseDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Routes successful purchase updates from initBilling's client through handlePurchase; other
     * results are ignored.
     */
    private void onPurchasesUpdated(BillingResult billingResult, List list) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
            for (Object purchase : list) {
                handlePurchase((Purchase) purchase);
            }
        }
    }

    /**
     * On current Android versions getRunningServices lists only the caller's own services; false
     * on any error or no activity.
     */
    public boolean isServiceRunning(Class<?> serviceClass) {
        try {
            ActivityManager manager = (ActivityManager) getCurrentActivity().getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (serviceClass.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return false;
    }

    //Storage
    public static void setupStoragePaths(Context context, String str, String defaultPath) {
        // Builds the private download path under the cache folder and the public root from the
        // saved or first detected storage volume, then sets currentDownloadPath and
        // storageRootPath at the end; str is the sub-folder placed under the public path.
        String privPath = getInstance().buildPath(context.getCacheDir().getAbsolutePath(), getStringRes(R.string.app_name), defaultPath);
        boolean hasStoragePermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Before Android M the storage permission is granted at install, so the flag stays
            // true.
            hasStoragePermission = (context.checkSelfPermission(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                    PackageManager.PERMISSION_GRANTED);
        }
        String publicPath = "";
        String[] storagePaths = AppHelper.getStorageInfoParts(context);
        // With no valid saved "label:path", the first detected volume is saved and used; no volume
        // shows a toast and leaves the public path empty.
        if (storagePaths == null) {
            // No saved storage info yet: collect the storage volumes
            storageVolumes = AppUtils.getStorageVolumes(context);
            if (storageVolumes.isEmpty()) {
                Toast.makeText(context, "SD-Card not available. Please check!", Toast.LENGTH_LONG).show();
            } else {
                AppUtils.StorageEntry storageInfo = storageVolumes.get(0);
                saveStorageInfo(context, storageInfo);
                publicPath = getInstance().buildPath(storageInfo.path, getStringRes(R.string.app_name), str);
            }
        } else {
            // A saved path is used directly and a toast warns when its directory does not exist.
            if (storagePaths.length > 1) {
                publicPath = getInstance().buildPath(storagePaths[1]
                        , getStringRes(R.string.app_name), str);
                if (!fileExistsInStorage("", storagePaths[1]))
                    Toast.makeText(context, storagePaths[0] + " not available. Please check!", Toast.LENGTH_LONG).show();
            }
            // The volume list is refreshed on a low-priority thread so this path does not wait for
            // it.
            Thread thread = new Thread(() -> loadStorageVolumes(context));
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.start();
        }
        // With write permission, a path inside the app-specific "/Android/data/<package>/files"
        // folder is moved to the same place on the volume root, e.g.
        // "/storage/emulated/0/Android/data/pkg/files/App" becomes "/storage/emulated/0/App".
        if (hasStoragePermission && containsIgnoreCase(publicPath, "/Android/data/")) {
            String newPublicRootPath = publicPath.replace("/Android/data/" + context.getPackageName() + "/files", "");
            SharedPreferences rootPref = context.getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
            // The StorageCheck flag limits the background file move to the first run that reaches
            // this point.
            if (!rootPref.getBoolean("StorageCheck", false)) {
                String finalRootPath = publicPath;
                Thread thread = new Thread(() -> moveStorageFiles(finalRootPath, newPublicRootPath, context, rootPref));
                thread.setPriority(Thread.NORM_PRIORITY);
                thread.start();
            }
            publicPath = newPublicRootPath;
        }
        currentDownloadPath = privPath;
        storageRootPath = publicPath;
    }

    private static void loadStorageVolumes(Context context) {
        storageVolumes = AppUtils.getStorageVolumes(context);
    }

    /**
     * Moves the app's old folder and, except for the excluded package, the folders of two fixed
     * package names into the new root; StorageCheck is set afterwards whatever the move results
     * were.
     */
    private static void moveStorageFiles(String oldPath, String newPath, Context context, SharedPreferences rootPref) {
        moveDirectoryContents(oldPath, newPath);
        if (AppHelper.isNotBlacklistedPackage(context.getPackageName())) {
            for (String packageItem : Arrays.asList("xyz.appworld.manga_fiveteen"
                    , "xyz.appworld.manga_sixteen")) {
                String srcPath = oldPath.replace(context.getPackageName(), packageItem);
                moveDirectoryContents(srcPath, newPath);
            }
        }
        rootPref.edit().putBoolean("StorageCheck", true).apply();
    }

    /**
     * delimiter is a regex; each word is matched case-insensitively anywhere in sourceStr, and
     * blank input on either side gives false.
     */
    public static boolean containsAnyOf(String sourceStr, String words, String delimiter) {
        if (isBlank(sourceStr)) {
            return false;
        }
        if (isBlank(words)) {
            return false;
        }
        String[] wordList = words.split(delimiter);
        for (String word : wordList) {
            if (containsIgnoreCase(sourceStr, word)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each getter below reads the PrefsHelper value when the key exists there and otherwise the
     * same key from the prefsName SharedPreferences file with its own default; here the default is
     * true.
     */
    public boolean isAdultContentEnabled(Context context) {
        if (getPrefs(context) != null && getPrefs(context).hasKey("Adult-Content"))
            return getPrefs(context).getBoolean("Adult-Content");
        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getBoolean("Adult-Content", true);
    }



    /**
     * -------------------------MangaStorage----------------------------------
     */
    public void setAdultContent(Context context, boolean isShowAdult) {
        // getPrefs builds the helper from context when needed, so setters work before any getter
        // has run.
        getPrefs(context).putBoolean("Adult-Content", isShowAdult);
    }

    public boolean isPageNumberEnabled(Context context) {
        if (getPrefs(context) != null && getPrefs(context).hasKey("Page-Number"))
            return getPrefs(context).getBoolean("Page-Number");
        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getBoolean("Page-Number", true);
    }

    /**
     * Default speed is 0 when neither store holds the key.
     */
    public int getAutoSpeed(Context context) {
        if (getPrefs(context) != null && getPrefs(context).hasKey("Auto-Speed"))
            return getPrefs(context).getInt("Auto-Speed");
        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getInt("Auto-Speed", 0);
    }

    /**
     * Auto-scroll defaults to off.
     */
    public boolean isAutoScroll(Context context) {
        if (getPrefs(context) != null && getPrefs(context).hasKey("Auto-Scroll"))
            return getPrefs(context).getBoolean("Auto-Scroll");
        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getBoolean("Auto-Scroll", false);
    }

    /**
     * Auto-delete defaults to off.
     */
    public boolean isAutoDelete(Context context) {
        if (getPrefs(context) != null && getPrefs(context).hasKey("Auto-Delete"))
            return getPrefs(context).getBoolean("Auto-Delete");
        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getBoolean("Auto-Delete", false);
    }

    public void setAutoDelete(Context context, boolean value) {
        getPrefs(context).putBoolean("Auto-Delete", value);
    }

    public void setAutoSpeed(Context context, int data) {
        getPrefs(context).putInt("Auto-Speed", data);
    }

    public void setAutoScroll(Context context, boolean data) {
        getPrefs(context).putBoolean("Auto-Scroll", data);
    }

    //Bật/Tắt page number
    public void setPageNumber(Context context, boolean isShow) {
        getPrefs(context).putBoolean("Page-Number", isShow);
    }

    /**
     * Default screen index is 0 when unset.
     */
    public int getDefaultScreen(Context context) {
        if (getPrefs(context) != null && getPrefs(context).hasKey("Default-Screen"))
            return getPrefs(context).getInt("Default-Screen");
        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getInt("Default-Screen", 0);
    }

    public void setDefaultScreen(Context context, int value) {
        getPrefs(context).putInt("Default-Screen", value);
    }

    /**
     * Unlike the others this reads through getPrefsHelper, which needs a current activity; the
     * fallback is sensor-driven orientation.
     */
    public int getScreenOrientation(Context context) {
        if (getPrefsHelper() != null && getPrefsHelper().hasKey("Screen-Orientation"))
            return getPrefsHelper().getInt("Screen-Orientation");
        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getInt("Screen-Orientation", ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    public void setScreenOrientation(Context context, int value) {
        getPrefsHelper().putInt("Screen-Orientation", value);
    }

    /**
     * Theme index defaults to 0, the red theme of applyThemeById.
     */
    public int getThemeIndex(Context context) {
        if (getPrefs(context) != null && getPrefs(context).hasKey("Change-Theme"))
            return getPrefs(context).getInt("Change-Theme");
        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getInt("Change-Theme", 0);
    }

    public void setChangeTheme(Context context, int value) {
        getPrefs(context).putInt("Change-Theme", value);
    }

    //Setting Variable
    public boolean isNotificationEnabled(Context context) {
        // Notifications default to on.
        if (getPrefs(context) != null && getPrefs(context).hasKey("Notification"))
            return getPrefs(context).getBoolean("Notification");
        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getBoolean("Notification", true);
    }

    public void setNotification(Context context, boolean value) {
        getPrefs(context).putBoolean("Notification", value);
    }

    public void setKeepMenu(Context context, boolean value) {
        getPrefs(context).putBoolean("Keep-Menu", value);
    }

    /**
     * Keep-menu defaults to off.
     */
    public boolean isKeepMenu(Context context) {
        if (getPrefs(context) != null && getPrefs(context).hasKey("Keep-Menu"))
            return getPrefs(context).getBoolean("Keep-Menu");
        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getBoolean("Keep-Menu", false);
    }

    /**
     * Empty when never synced; isAccountExpired treats empty or "None" as no local sync.
     */
    public String getSyncDate(Context context) {
        if (getPrefs(context) != null && getPrefs(context).hasKey("SyncDate"))
            return getPrefs(context).getString("SyncDate");
        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getString("SyncDate", "");
    }

    /**
     * Callers store DateFormat.getDateTimeInstance strings, the form isAccountExpired parses.
     */
    public void setSyncDate(Context context, String date) {
        getPrefs(context).putString("SyncDate", date);
    }

    public void setZoomControls(Context context, boolean value) {
        getPrefs(context).putBoolean("Zoom-Controls", value);
    }

    /**
     * Read mode defaults to 0.
     */
    public int getReadMode(Context context) {
        if (getPrefs(context) != null && getPrefs(context).hasKey("Read-Mode"))
            return getPrefs(context).getInt("Read-Mode");
        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getInt("Read-Mode", 0);
    }

    public void setReadMode(Context context, int value) {
        getPrefs(context).putInt("Read-Mode", value);
    }

    /**
     * Zoom controls default to off.
     */
    public boolean isZoomControlsEnabled(Context context) {
        if (getPrefs(context) != null && getPrefs(context).hasKey("Zoom-Controls"))
            return getPrefs(context).getBoolean("Zoom-Controls");
        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getBoolean("Zoom-Controls", false);
    }

    /**
     * Splits the string under key by a three-character separator and appends each new item of at
     * most 100 characters after the existing list, skipping duplicates; a missing key does nothing
     * and a non-String value is caught.
     */
    public void mergeStringList(Map<String, ?> map, String key) {
        try {
            if (!map.containsKey(key)) {
                return;
            }
            String value = (String) map.get(key);
            ArrayList<String> list = getPrefsHelper().getStringList(key);
            for (String item : TextUtils.split(value, "\u201a\u2017\u201a")) {
                if (item.length() <= 100 && !list.contains(item)) {
                    list.add(item);
                }
            }
            getPrefsHelper().putStringList(key, list);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Builds the shared helper from the given context when it is missing.
     */
    public PrefsHelper getPrefs(Context context) {
        if (prefsHelper == null)
            initPreferences(context);
        return prefsHelper;
    }

    /**
     * Builds the helper only when a current activity exists, so it can return null.
     */
    public PrefsHelper getPrefsHelper() {
        if (prefsHelper == null && getCurrentActivity() != null)
            initPreferences(getCurrentActivity());
        return prefsHelper;
    }

    public Activity getCurrentActivity() {
        return MyApplication.getApp().getCurrentActivity();
    }

    /**
     * Read-only media counts as not mounted, like every other state except MEDIA_MOUNTED.
     */
    private boolean isExternalStorageMounted() {
        boolean isMounted;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            isMounted = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can only read the media
            isMounted = false;
        } else {
            // Something else is wrong. It may be one of many other states, but all we need
            //  to know is we can neither read nor write
            isMounted = false;
        }
        return isMounted;
    }

    /**
     * Cleans each part with the same character filter as the file methods and joins with single
     * slashes: ("/sdcard/", "App", "Manga 1") gives "/sdcard/App/Manga1".
     */
    public String buildPath(String... parts) {
        // A blank first part becomes "/data/data/<package>", written into the caller's array when
        // one was passed.
        if (isBlank(parts[0])) {
            // Set default
            parts[0] = "/data/data/" + getCurrentActivity().getPackageName();
            String finalStr = parts[0];
            new Thread(() -> moveFilesToDirectory(finalStr));
        }
        StringBuffer res = new StringBuffer();
        for (String part : parts) {
            String cleanPart = part.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
            // No slash is added when the part already starts with one or the result is empty or
            // ends with one.
            if (cleanPart.startsWith("/") || res.length() == 0 || res.toString().endsWith("/"))
                res.append(cleanPart);
            else
                res.append("/" + cleanPart);
        }
        return res.toString();
    }

    /**
     * Storage-Info holds "label:path"; true returns the label, false the path; null when unset or
     * malformed, and a path containing ":" is cut at that colon.
     */
    public static String getStorageInfoPart(Context context, boolean isGetString) {
        try {
            String res = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getString("Storage-Info", null);
            if (res != null) {
                return isGetString ? res.split(":")[0] : res.split(":")[1];
            }
            return null;
        } catch (Throwable t) {
            // Missing or malformed storage info yields null
        }
        return null;
    }

    /**
     * Human-readable recursive size of the directory, "0 bytes" when it does not exist, or "" on
     * error.
     */
    public String getStorageSize(String path) {
        String res = "";
        try {
            String cleanPath = path.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
            File file = new File(cleanPath);
            res = FileUtils.byteCountToDisplaySize(file.exists() ? FileUtils.sizeOfDirectoryAsBigInteger(file) : BigInteger.ZERO);
        } catch (Throwable t) {
            t.printStackTrace();
            if (t.getLocalizedMessage() != null) {
                Log.e("LoadStorage", t.getLocalizedMessage());
            }
        }
        return res;
    }

    /**
     * Formats "available / total" for the file system holding path; StatFs throws for an invalid
     * path.
     */
    public String getStorageSpaceText(String path) {
        StatFs stat = new StatFs(path);
        long availableBytes = stat.getAvailableBytes();
        long totalBytes = stat.getTotalBytes();
        return FileUtils.byteCountToDisplaySize(availableBytes) + " / " + FileUtils.byteCountToDisplaySize(totalBytes);
    }

    /**
     * COMMON
     **/
    public static boolean isBlank(final String comparableString) {
        // Null, empty and whitespace-only strings are all blank.
        return comparableString == null || comparableString.trim().isEmpty();
    }

    /**
     * False only for one fixed package name, compared ignoring case.
     */
    public static boolean isNotBlacklistedPackage(String packageName) {
        return !packageName.equalsIgnoreCase("com.mangaworld.online_reader");
    }

    /**
     * Returns the split only when there are exactly two parts, so a path containing ":" counts as
     * no saved info.
     */
    public static String[] getStorageInfoParts(Context context) {
        try {
            String res = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getString("Storage-Info", null);
            if (res != null && res.split(":").length == 2)
                return res.split(":");
        } catch (Throwable t) {
        }
        return null;
    }

    /**
     * Writes the "label:path" form read by getStorageInfoPart and getStorageInfoParts.
     */
    public static void saveStorageInfo(Context context, AppUtils.StorageEntry info) {
        SharedPreferences mySharedPreferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor myEditor = mySharedPreferences.edit();
        myEditor.putString("Storage-Info", info.getLabel() + ":" + info.path);
        myEditor.apply();
    }

    public static void saveNothing(String saveFolder, String url) {
    }

    public static boolean isReachable(String url) {
        return checkUrlReachable(url, null);
    }

    /**
     * Scans candidate start positions from the last one backwards, checks the first character in
     * lower and upper case, then compares the region ignoring case: "Hello World" and "WORLD"
     * match at position 6; null or empty on either side gives false.
     */
    public static boolean containsIgnoreCase(String str, String val) {
        if (str == null || str.isEmpty() || val == null || val.isEmpty()) {
            return false;
        }
        int valLen = val.length();
        char start = Character.toLowerCase(val.charAt(0));
        char start2 = Character.toUpperCase(val.charAt(0));
        for (int pos = str.length() - valLen; pos >= 0; ) {
            char c = str.charAt(pos);
            if (c == start || c == start2) {
                CharSequence region = str.subSequence(pos, pos + valLen);
                if (region.toString().regionMatches(true, 0, val, 0, valLen)) {
                    return true;
                }
            }
            pos--;
        }
        return false;
    }

    /**
     * Equality ignoring case against each element; a null element throws.
     */
    public static boolean arrayContainsIgnoreCase(String[] array, String val) {
        for (String s : array) {
            if (s.equalsIgnoreCase(val)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null element gives "" rather than throwing.
     */
    public static String getElementAttr(Element e, String attrName) {
        if (e == null)
            return "";
        return e.attr(attrName).trim();
    }

    /**
     * Runs the element's text through Html.fromHtml, using the mode-taking overload from Android
     * N; a null element returns defaultVal.
     */
    public static String getElementText(Element e, String defaultVal) {
        if (e == null)
            return defaultVal;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(e.text().trim(), Html.FROM_HTML_MODE_LEGACY).toString();
        } else {
            return Html.fromHtml(e.text().trim()).toString();
        }
    }

    /**
     * Children whose converted text is blank are skipped, so no empty entries or doubled
     * delimiters appear.
     */
    public static String joinHtmlChildren(Element e, String delimiter, String defaultVal) {
        if (e == null)
            return defaultVal;
        String res = "";
        for (Element sub : e.children()) {
            String item;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                item = Html.fromHtml(sub.text().trim(), Html.FROM_HTML_MODE_LEGACY).toString();
            } else {
                item = Html.fromHtml(sub.text().trim()).toString();
            }
            if (!isBlank(item)) {
                if (!isBlank(res))
                    res += delimiter;
                res += item;
            }
        }
        return res;
    }

    /**
     * Checks the saved storage path; false when media is not mounted, no path is saved (StatFs
     * then throws), or on error; the free bytes must exceed total strictly.
     */
    public boolean hasFreeSpace(long total) {
        try {
            if (!isExternalStorageMounted()) {
                return false;
            }
            StatFs stat = new StatFs(getStorageInfoPart(getCurrentActivity(), false));
            long availableBytes = stat.getAvailableBytes();
            return availableBytes > total;
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return false;
    }

    /**
     * Same check with a fixed 1000-byte threshold.
     */
    public boolean hasEnoughSpace() {
        try {
            if (!isExternalStorageMounted()) {
                return false;
            }
            StatFs stat = new StatFs(getStorageInfoPart(getCurrentActivity(), false));
            long availableBytes = stat.getAvailableBytes();
            return availableBytes > 1000L;
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return false;
    }

    /**
     * -------------------------Images----------------------------------
     */
    public boolean saveImage(URL url, String referer, String fileName, String storagePath, OkHttpClient client) {
        // Resolves the storage folder (storageRootPath when none is given), creates it and any
        // sub-folder named in fileName, then delegates to downloadImage; false on any failure.
        String defaultPath = storageRootPath;
        if (storagePath == null || storagePath.isEmpty()) {
            storagePath = defaultPath;
        }
        if (storagePath.isEmpty()) {
            return false;
        }
        try {
            File dir = new File(storagePath);
            if (!dir.exists() && !dir.mkdirs()) {
                return false;
            }
            String cleanName = fileName.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
            // A cleaned name like "Manga1/Chap1/001.jpg" needs "Manga1/Chap1" created under the
            // storage folder first.
            if (cleanName.contains("/")) {
                String subPath = cleanName.substring(0, cleanName.lastIndexOf("/"));
                File subDir = new File(storagePath + "/" + subPath);
                if (!subDir.exists() && !subDir.mkdirs()) {
                    return false;
                }
            }
            return downloadImage(url, referer, new File(storagePath + "/" + cleanName), client);
        } catch (Throwable t) {
            t.printStackTrace();
            return false;
        }
    }

    /**
     * Plain download with no referer and the default client.
     */
    public boolean saveImageFromUrl(URL url, String fileName, String storagePath) {
        return saveImage(url, null, fileName, storagePath, null);
    }

    public boolean saveImageWithReferer(URL url, String referer, String fileName, String storagePath) {
        return saveImage(url, referer, fileName, storagePath, null);
    }

    public boolean saveImageWithClient(URL url, String fileName, String storagePath, OkHttpClient client) {
        return saveImage(url, null, fileName, storagePath, client);
    }

    /**
     * Without a referer the URL is first copied directly and kept only if it decodes as an image;
     * otherwise, or with a referer, it is fetched through HtmlSource with the referer and client;
     * errors from the second path reach the caller.
     */
    public boolean downloadImage(URL url, String referer, File file, OkHttpClient client) throws Exception {
        if (isBlank(referer)) {
            try {
                File tempFile = new File(file.getAbsolutePath() + ".download");
                FileUtils.copyURLToFile(url, tempFile);
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(tempFile.getAbsolutePath(), options);
                // A bounds-only decode reads the header; outWidth and outHeight stay -1 when the
                // data is not an image.
                if (options.outWidth != -1 && options.outHeight != -1) {
                    FileUtils.moveFile(tempFile, file);
                    return true;
                }
            } catch (Throwable t) {
                Log.e("saveToExternalStorage", t.getMessage());
            }
        }
        // The ".download" suffix keeps a partial or non-image file from taking the final name.
        File tempFile = new File(file.getAbsolutePath() + ".download");
        InputStream inputStream = new HtmlSource(url.toString(), referer).openStreamWithClient(client);
        BufferedInputStream bufferedInput = new BufferedInputStream(inputStream);
        BufferedOutputStream bufferedOutput = new BufferedOutputStream(new FileOutputStream(tempFile));
        byte[] buffer = new byte[1024];
        while (true) {
            int read = bufferedInput.read(buffer);
            if (read == -1) {
                break;
            }
            bufferedOutput.write(buffer, 0, read);
        }
        bufferedInput.close();
        bufferedOutput.close();
        // Keep the file only when it decodes as an image
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(tempFile.getAbsolutePath(), options);
        // FileUtils.moveFile throws when the target already exists; a failed decode leaves the
        // temporary file in place and returns false.
        if (options.outWidth != -1 && options.outHeight != -1) {
            FileUtils.moveFile(tempFile, file);
            return true;
        }
        return false;
    }

    /**
     * -------------------------Network----------------------------------
     */
    public OkHttpClient createHttpClient(String url) {
        // 60-second timeouts, a cookie jar tied to url's site, TLS setup and no automatic retry;
        // null when building fails.
        try {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            TimeUnit unit = TimeUnit.SECONDS;
            builder.connectTimeout(60L, unit);
            builder.callTimeout(60L, unit);
            builder.readTimeout(60L, unit);
            builder.writeTimeout(60L, unit);
            builder.cookieJar(new CookieJar() {
                CookieManager cookieManager = CookieManager.getInstance();
                String baseUrl;

                {
                    // The base URL is fixed when the client is built, so every request through it
                    // uses that one site's cookies whatever host it targets.
                    baseUrl = AppHelper.extractBaseUrl(url, "");
                }

                @Override
                public List<Cookie> loadForRequest(HttpUrl httpUrl) {
                    ArrayList<Cookie> list = new ArrayList<>();
                    if (cookieManager.getCookie(baseUrl) != null) {
                        // The WebView cookie string is split on "," or ";" and each piece parsed
                        // against the request URL; pieces that do not parse are dropped.
                        String[] parts = cookieManager.getCookie(baseUrl).split("[,;]");
                        for (int i = 0; i < parts.length; i++) {
                            if (Cookie.parse(httpUrl, parts[i].trim()) != null) {
                                list.add(Cookie.parse(httpUrl, parts[i].trim()));
                            }
                        }
                    }
                    if (!isBlank(cookieStore.get(baseUrl))) {
                        String[] parts = cookieStore.get(baseUrl).split(";");
                        for (String part : parts) {
                            String[] pair = part.trim().split("=");
                            // Stored pairs without "=" are skipped and get the request host as
                            // domain; a name present in both sources is sent twice.
                            if (!isBlank(pair[0]) && pair.length > 1) {
                                list.add(new Cookie.Builder().domain(httpUrl.host()).name(pair[0]).value(pair[1]).build());
                            }
                        }
                    }
                    return list;
                }

                @Override
                public void saveFromResponse(HttpUrl httpUrl, List<Cookie> list) {
                    // A missing entry starts from "", so the first appended piece makes the string
                    // begin with ";".
                    String cookies = cookieStore.get(baseUrl);
                    if (cookies == null) {
                        cookies = "";
                    }
                    Iterator<Cookie> iterator = list.iterator();
                    while (iterator.hasNext()) {
                        // Every ";" piece of the rendered cookie, attributes such as path
                        // included, is appended unless already contained: "a=1" plus "b=2; path=/"
                        // gives "a=1;b=2;path=/", and a new value "a=2" is added beside "a=1".
                        for (String part : iterator.next().toString().split(";")) {
                            if (!isBlank(part) && !cookies.contains(part.trim())) {
                                cookies = cookies + ";" + part.trim();
                            }
                        }
                    }
                    // The same merged string goes to the WebView store and cookieStore.
                    cookieManager.setCookie(baseUrl, cookies);
                    cookieStore.put(baseUrl, cookies);
                }
            });
            configureTls(builder, getCurrentActivity());
            return builder.retryOnConnectionFailure(false).build();
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }
    }

    private void configureTls(OkHttpClient.Builder builder, Activity activity) {
        try {
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore loads the system's default trusted certificates.
            trustManagerFactory.init((KeyStore) null);
            TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
            // Asks Google Play services to install an updated security provider before the TLS
            // context is built.
            ProviderInstaller.installIfNeeded(activity);
            SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
            sslContext.init(null, trustManagers, new SecureRandom());
            builder.sslSocketFactory(sslContext.getSocketFactory(), (X509TrustManager) trustManagers[0]);
            // On Android 5.1 and lower the first spec lists TLS 1.0 to 1.2 and four ECDHE suites,
            // followed by the compatible and cleartext fallbacks.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
                ConnectionSpec spec = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                        .tlsVersions(TlsVersion.TLS_1_2, TlsVersion.TLS_1_1, TlsVersion.TLS_1_0)
                        .cipherSuites(CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256,
                                CipherSuite.TLS_ECDHE_ECDSA_WITH_CHACHA20_POLY1305_SHA256,
                                CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA,
                                CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA).build();
                List<ConnectionSpec> specs = new ArrayList<>();
                specs.add(spec);
                specs.add(ConnectionSpec.COMPATIBLE_TLS);
                specs.add(ConnectionSpec.CLEARTEXT);
                builder.connectionSpecs(specs);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * -------------------------Update----------------------------------
     */
    public void checkForUpdate(Activity activity) {
        // Fetches "<SITE_ROOT>/<package>-changelog.json" and, when an update exists, handles it on
        // a worker thread; errors from the checker are ignored.
        UpdateChecker updateChecker = new UpdateChecker(activity);
        updateChecker.setListener(new UpdateChecker.Listener() {
            // Ignored when the activity is finishing; not cancelable, so the user must pick Update
            // or Dismiss.
            private static void showStoreUpdateDialog(Activity activity, String message, String link) {
                if (activity.isFinishing()) {
                    return;
                }
                AlertDialog dialog = new AlertDialog.Builder(activity).create();
                dialog.setTitle(activity.getString(R.string.update_title));
                dialog.setMessage(message);
                dialog.setCancelable(false);
                dialog.setButton(AlertDialog.BUTTON_POSITIVE, "Update", (di, which) -> openStoreLink(activity, link, di, which));
                dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Dismiss", (di, which) -> dismissStoreDialog(di, which));
                dialog.show();
            }

            private static void installApk(Activity activity, String path, DialogInterface dialog, int which) {
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Android N and later require a content URI from FileProvider for another app to
                // open the file; the authority must match the provider declared for the app.
                intent.setDataAndType(FileProvider.getUriForFile(activity, "man.appworld.eight.provider", new File(path)),
                        "application/vnd.android.package-archive");
                startActivityChecked(activity, intent);
            }

            private static void showApkUpdateDialog(Activity activity, String message, String path) {
                if (activity.isFinishing()) {
                    return;
                }
                AlertDialog dialog = new AlertDialog.Builder(activity).create();
                dialog.setTitle(activity.getString(R.string.update_title));
                dialog.setMessage(message);
                dialog.setCancelable(false);
                dialog.setButton(AlertDialog.BUTTON_POSITIVE, "Update", (di, which) -> installApk(activity, path, di, which));
                dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Dismiss", (di, which) -> dismissApkDialog(di, which));
                dialog.show();
            }

            // Runs off the UI thread because the APK download blocks; each dialog is posted back
            // to the activity's UI thread.
            private void processUpdate(UpdateInfo update, Activity activity) {
                URL url = update.getUrl();
                String link = url.toString();
                String message = String.format(activity.getString(R.string.update_message), update.getVersion(),
                        activity.getString(R.string.app_name));
                // Links that are not store links are treated as direct APK downloads, e.g. saved
                // as "<package>_4.15.apk" with spaces and curly quotes removed.
                if (!link.contains("play.google.com") && !link.contains("market://")) {
                    // Not a store link: download the APK and offer to install it
                    String apkName = (activity.getPackageName() + "_" + update.getVersion() + ".apk").replaceAll(" ", "")
                            .replaceAll("[\u201c\u201d]", "");
                    // downloadToDownloads returns an existing file, so an APK of the same version
                    // already in Downloads is reused without downloading.
                    String path = AppHelper.this.downloadToDownloads(url, apkName);
                    if (path != null) {
                        activity.runOnUiThread(() -> showApkUpdateDialog(activity, message, path));
                    }
                    return;
                }
                activity.runOnUiThread(() -> showStoreUpdateDialog(activity, message, link));
            }

            @Override
            public void onUpdateResult(UpdateInfo update, Boolean isUpdateAvailable) {
                if (!isUpdateAvailable) {
                    return;
                }
                new Thread(() -> processUpdate(update, activity)).start();
            }

            private static void openStoreLink(Activity activity, String link, DialogInterface dialog, int which) {
                startActivityChecked(activity, new Intent("android.intent.action.VIEW", Uri.parse(link)));
            }

            private static void dismissStoreDialog(DialogInterface dialog, int which) {
                dialog.dismiss();
            }

            private static void dismissApkDialog(DialogInterface dialog, int which) {
                dialog.dismiss();
            }

            public static void startActivityChecked(Activity activity, Intent intent) {
                Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
                if (intent == null) {
                    return;
                }
                activity.startActivity(intent);
            }

            @Override
            public void onError(ErrorInfo error) {
            }
        });
        updateChecker.setFormat(FileFormat.JSON).setUpdateUrl(SITE_ROOT + "/" + activity.getPackageName() + "-changelog.json");
        updateChecker.start();
    }

    /**
     * -------------------------MangaInfo----------------------------------
     */
    public MangaInfo mergeToRemote(MangaInfo mangaInfo) {
        // The stored copy becomes the result: it gets all of mangaInfo's chapters when it has
        // none, otherwise each stored chapter matched by name fills an empty image list, takes the
        // read flag, and takes the download status while its own is 0; no stored copy returns
        // mangaInfo.
        MangaInfo res = MangaJsonStore.loadManga(mangaInfo.name);
        if (res == null || res.name.isEmpty()) {
            return mangaInfo;
        }
        if (res.chapterList.size() == 0) {
            res.chapterList.addAll(mangaInfo.chapterList);
        } else {
            for (int i = 0; i < res.chapterList.size(); i++) {
                MangaInfo.ChapterInfo info = res.chapterList.get(i);
                for (MangaInfo.ChapterInfo srcInfo : mangaInfo.chapterList) {
                    if (info.name.contentEquals(srcInfo.name)) {
                        if (info.imageList.size() == 0)
                            info.imageList.addAll(srcInfo.imageList);
                        if (srcInfo.isRead)
                            info.isRead = true;
                        if (info.downloadStatus == 0)
                            info.downloadStatus = srcInfo.downloadStatus;
                        break;
                    }
                }
            }
        }

        return res;
    }

    /**
     * Mirror of mergeToRemote with mangaInfo as the result, filled from the stored copy chapter by
     * chapter in the same way.
     */
    public MangaInfo mergeFromRemote(MangaInfo mangaInfo) {
        MangaInfo res = MangaJsonStore.loadManga(mangaInfo.name);
        if (res == null || res.name.isEmpty()) {
            return mangaInfo;
        }
        if (mangaInfo.chapterList.size() == 0) {
            mangaInfo.chapterList.addAll(res.chapterList);
        } else {
            for (int i = 0; i < mangaInfo.chapterList.size(); i++) {
                MangaInfo.ChapterInfo srcInfo = mangaInfo.chapterList.get(i);
                for (MangaInfo.ChapterInfo info : res.chapterList) {
                    if (srcInfo.name.contentEquals(info.name)) {
                        if (srcInfo.imageList.size() == 0)
                            srcInfo.imageList.addAll(info.imageList);
                        if (info.isRead)
                            srcInfo.isRead = true;
                        if (srcInfo.downloadStatus == 0)
                            srcInfo.downloadStatus = info.downloadStatus;
                        break;
                    }
                }
            }
        }
        return mangaInfo;
    }

    /**
     * Blank text fields come from the stored copy, while the downloading, favorite and storage
     * values always do; matched chapters are replaced by the stored chapter objects carrying
     * mangaInfo's update date and link; null input or name returns as is.
     */
    public MangaInfo mergeMangaInfo(MangaInfo mangaInfo) {
        if (mangaInfo != null && mangaInfo.name != null) {
            MangaInfo localInfo = MangaJsonStore.loadManga(mangaInfo.name);
            if (localInfo == null || localInfo.name.isEmpty()) {
                return mangaInfo;
            }
            mangaInfo.link = isBlank(mangaInfo.link) ? localInfo.link : mangaInfo.link;
            mangaInfo.author = isBlank(mangaInfo.author) ? localInfo.author : mangaInfo.author;
            mangaInfo.genres = isBlank(mangaInfo.genres) ? localInfo.genres : mangaInfo.genres;
            mangaInfo.desc = isBlank(mangaInfo.desc) ? localInfo.desc : mangaInfo.desc;
            mangaInfo.imgLink = isBlank(mangaInfo.imgLink) ? localInfo.imgLink : mangaInfo.imgLink;
            mangaInfo.isDownloading = localInfo.isDownloading;
            mangaInfo.isFavorites = localInfo.isFavorites;
            mangaInfo.storage = localInfo.storage;
            if (mangaInfo.chapterList.size() == 0) {
                mangaInfo.chapterList.addAll(localInfo.chapterList);
            } else {
                for (int i = 0; i < mangaInfo.chapterList.size(); i++) {
                    MangaInfo.ChapterInfo info = mangaInfo.chapterList.get(i);
                    for (MangaInfo.ChapterInfo localInfo2 : localInfo.chapterList) {
                        // Swapping in the stored chapter keeps its read and download state while
                        // the fresh link and date are copied onto it.
                        if (info.name.contentEquals(localInfo2.name)) {
                            localInfo2.updateDate = info.updateDate;
                            localInfo2.link = info.link;
                            mangaInfo.chapterList.set(i, localInfo2);
                            break;
                        }
                    }
                }
            }
            return mangaInfo;
        }
        return mangaInfo;
    }

    /**
     * Copies every listed field from srcManga, then merges chapters like mergeMangaInfo, so
     * matched chapter objects of srcManga are modified and shared with mangaInfo.
     */
    public void copyMangaFields(MangaInfo mangaInfo, MangaInfo srcManga) {
        mangaInfo.mangaId = srcManga.mangaId;
        mangaInfo.name = srcManga.name;
        mangaInfo.link = srcManga.link;
        mangaInfo.genres = srcManga.genres;
        mangaInfo.author = srcManga.author;
        mangaInfo.score = srcManga.score;
        mangaInfo.category = srcManga.category;
        mangaInfo.desc = srcManga.desc;
        mangaInfo.rate = srcManga.rate;
        mangaInfo.nameEn = srcManga.nameEn;
        mangaInfo.chapter = srcManga.chapter;
        mangaInfo.chapterLink = srcManga.chapterLink;
        mangaInfo.imgLink = srcManga.imgLink;
        mangaInfo.views = srcManga.views;
        mangaInfo.rate = srcManga.rate;
        mangaInfo.note = srcManga.note;
        mangaInfo.storage = srcManga.storage;
        mangaInfo.updateDate = srcManga.updateDate;
        mangaInfo.status = srcManga.status;
        mangaInfo.isDownloading = srcManga.isDownloading;
        mangaInfo.isFavorites = srcManga.isFavorites;
        mangaInfo.loadTime = srcManga.loadTime;
        mangaInfo.isCompleted = srcManga.isCompleted;
        mangaInfo.isNew = srcManga.isNew;
        if (mangaInfo.chapterList.size() == 0) {
            mangaInfo.chapterList.addAll(srcManga.chapterList);
        } else {
            for (int i = 0; i < mangaInfo.chapterList.size(); i++) {
                MangaInfo.ChapterInfo info = mangaInfo.chapterList.get(i);
                for (MangaInfo.ChapterInfo srcInfo : srcManga.chapterList) {
                    if (info.name.contentEquals(srcInfo.name)) {
                        srcInfo.updateDate = info.updateDate;
                        srcInfo.link = info.link;
                        mangaInfo.chapterList.set(i, srcInfo);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Asks the cover service for a JSON reply and returns its thumbnail when status is "success",
     * prefixing protocol-relative links with "https:"; "" on failure, with a five-second timeout.
     */
    public String fetchThumbnail(String mangaName) {
        String rep = "";
        try {
            String url = String.format(AppHelper.IMAGE_COVER_URL,
                    java.net.URLEncoder.encode(mangaName, "UTF-8"));
            String json = Jsoup.connect(url).ignoreContentType(true)
                    .timeout(5000).execute().body();
            JSONObject object = new JSONObject(json);
            String status = object.getString("status");
            if (status.equalsIgnoreCase("success")) {
                rep = object.getString("thumbnail");
                if (rep.startsWith("//"))
                    rep = "https:" + rep;
            }
        } catch (Throwable c) {
            c.printStackTrace();
        }
        return rep;
    }

    /**
     * Loads the comment count for one article on a worker thread and passes it to the callback on
     * that thread, caching it in the comments preferences for ten minutes.
     */
    public static class FacebookCommentsLoader implements Runnable {
        private String articleUrl;
        private LoadCallback callback;

        public FacebookCommentsLoader(String articleUrl, LoadCallback callback) {
            this.articleUrl = articleUrl;
            this.callback = callback;
        }

        public void run() {
            String reps = "";
            try {
                SharedPreferences commentsPref = MyApplication.getContext().getSharedPreferences(
                        COMMENTS_PREFS, Context.MODE_PRIVATE);
                // Entries are "count" + separator + load time in ms; the default "0" with time 0
                // is always stale, so the first run fetches.
                String cachedEntry = commentsPref.getString(articleUrl, "0‚‗‚0");
                String cachedReps = "";
                try {
                    String[] cachedParts = cachedEntry.split("‚‗‚");
                    cachedReps = cachedParts[0];
                    long lastLoad = Long.parseLong(cachedParts[1]);
                    long diff = System.currentTimeMillis() - lastLoad;
                    // 1000 * 60 * 10 ms is ten minutes; a fresher entry is returned without any
                    // request.
                    if (diff < 1000 * 60 * 10) {
                        //cache time: 10 minutes
                        callback.onResult(cachedReps);
                        return;
                    }
                } catch (Exception t) {
                    t.printStackTrace();
                }
                String fbUrl = "https://www.facebook.com/plugins/feedback.php?href=" + URLEncoder.encode(articleUrl) +
                        "&locale=en_US&numposts=1&version=v11.0";
                Document doc = null;
                try {
                    doc = Jsoup.connect(fbUrl)
                            .get();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
                String source = doc == null ? "" : doc.outerHtml();
                try {
                    int pos = source.indexOf(",\"totalCount\":");
                    if (pos <= 0) {
                        source = new HtmlSource(fbUrl).getHtmlFromLoad();
                    }
                    if (pos > 0) {
                        // 14 is the length of the marker ,"totalCount": so a page holding
                        // ,"totalCount":12, yields "12".
                        pos += 14;
                        int next = source.indexOf(",", pos);
                        if (pos > 0 && next > 0 && pos < next)
                            reps = source.substring(pos, next);
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }
                // With no count from the page, the app's comment-count service is asked instead.
                if (reps.isEmpty())
                    reps = AppHelper.fetchUrl(AppHelper.COMMENT_COUNT_URL +
                            URLEncoder.encode(articleUrl));
                // Only a non-empty count is cached; otherwise the older cached value, possibly
                // "0", is passed to the callback, and an exception outside the inner blocks ends
                // without any callback.
                if (!reps.isEmpty()) {
                    commentsPref.edit().putString(articleUrl, reps + "‚‗‚" + System.currentTimeMillis())
                            .apply();
                    cachedReps = reps;
                }
                callback.onResult(cachedReps);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    /**
     * One-shot signal between threads: signal sets the flag and wakes one waiter, and awaitSignal
     * waits until the flag is set and then resets it, so a signal sent before the wait is not
     * lost.
     */
    public static class SignalLock {
        private boolean isReleased;

        public synchronized void signal() {
            isReleased = true;
            notify();
        }

        /**
         * An interrupt is printed and the wait continues until the flag is set.
         */
        public synchronized void awaitSignal() {
            while (!isReleased) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            isReleased = false;
        }
    }

    public interface LoadCallback {
        void onResult(String data);
    }

    /**
     * Computes the size of the folder in params[0] on a worker thread and posts it to the TextView
     * if that view is still referenced; an empty result leaves the text as it is.
     */
    public static class StorageSizeLoader implements Runnable {
        private WeakReference<TextView> text;
        private String mangaName;
        private String storageSize;
        private String[] params;

        public StorageSizeLoader(TextView text, String mangaName, String... params) {
            this.text = new WeakReference<>(text);
            this.mangaName = mangaName;
            this.params = params;
        }

        @Override
        public void run() {
            try {
                storageSize = AppHelper.getInstance().getStorageSize(params[0]);
            } catch (Throwable t) {
                t.printStackTrace();
            }

            if (text != null && text.get() != null) {
                text.get().post(() -> applySize());
            }
        }

        private void applySize() {
            if (storageSize != null && !storageSize.isEmpty()) {
                text.get().setText(storageSize);
            }
        }
    }

    /**
     * Counts chapters with non-zero download status and those with status 2, then shows the
     * integer percentage: 3 of 7 gives 300/7 = 42%.
     */
    public static class PercentTextUpdater implements Runnable {
        private WeakReference<TextView> text;
        private man.appworld.module.MangaInfo mangaInfo;

        public PercentTextUpdater(TextView text, man.appworld.module.MangaInfo mangaInfo) {
            this.text = new WeakReference<>(text);
            this.mangaInfo = mangaInfo;
        }

        @Override
        public void run() {
            try {
                int totalCount = 0;
                int totalComplete = 0;
                if (mangaInfo != null) {
                    for (man.appworld.module.MangaInfo.ChapterInfo chapterInfo : mangaInfo.chapterList) {
                        if (chapterInfo.downloadStatus != 0) {
                            totalCount += 1;
                            if (chapterInfo.downloadStatus == 2)
                                totalComplete += 1;
                        }
                    }
                }
                // No counted chapters, or a null manga, shows "0%".
                final String percentText = (totalCount > 0) ? ((totalComplete * 100 / totalCount) + "%") : "0%";
                if (text != null && text.get() != null) {
                    text.get().post(() -> setPercentText(percentText));
                }
            } catch (Throwable t) {
                t.printStackTrace();
                if (t.getLocalizedMessage() != null)
                    Log.e("LoadPercent", t.getLocalizedMessage());
            }
        }

        private void setPercentText(String txt) {
            text.get().setText(txt);
        }
    }

    /**
     * Loads the stored manga by name, shows "<loading>: done/total <storage label>" and the
     * percentage, then queues a StorageSizeLoader for storageRootPath/mangaName into progressText.
     */
    public static class ProgressTextUpdater implements Runnable {
        private WeakReference<TextView> text;
        private WeakReference<TextView> subText;
        private WeakReference<TextView> progressText;
        private String mangaName;

        public ProgressTextUpdater(TextView text, TextView subText, TextView progressText, String mangaName) {
            this.text = new WeakReference<>(text);
            this.subText = new WeakReference<>(subText);
            this.progressText = new WeakReference<>(progressText);
            this.mangaName = mangaName;
        }

        @Override
        public void run() {
            try {
                // Defaults shown when the manga cannot be loaded or has no counted chapters.
                String[] mArgs = new String[]{": 0/0 ", "0%"};
                try {
                    man.appworld.module.MangaInfo mangaInfo = MangaJsonStore.loadManga(mangaName);
                    int totalCount = 0;
                    int totalComplete = 0;
                    for (man.appworld.module.MangaInfo.ChapterInfo chapterInfo : mangaInfo.chapterList) {
                        if (chapterInfo.downloadStatus != 0) {
                            totalCount += 1;
                            if (chapterInfo.downloadStatus == 2)
                                totalComplete += 1;
                        }
                    }
                    // Integer division again: 5 of 8 downloaded chapters give ": 5/8 " and 62%.
                    mArgs[0] = ": " + totalComplete + "/" + totalCount + " ";
                    if (totalCount > 0) {
                        mArgs[1] = (totalComplete * 100 / totalCount) + "%";
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }
                final String progressText = MyApplication.getContext().getString(R.string.loading)
                        + mArgs[0]
                        + MyApplication.getContext().getString(R.string.lblStorage).toLowerCase();
                final TextView localText = text.get();
                final TextView localSubText = subText.get();
                if (localText != null && localSubText != null) {
                    localText.post(() -> setTexts(localText, progressText, localSubText, mArgs));
                    if (this.progressText.get() != null) {
                        // The size lookup runs only when both main views are still alive and the
                        // progress view is still referenced.
                        AppHelper.lowPriorityExecutor.execute(new AppHelper.StorageSizeLoader(this.progressText.get(),
                                mangaName,
                                storageRootPath + "/" + mangaName));
                    }
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        private static void setTexts(TextView localText, String progressText, TextView localSubText, String[] mArgs) {
            localText.setText(progressText);
            localSubText.setText(mArgs[1]);
        }
    }
}
