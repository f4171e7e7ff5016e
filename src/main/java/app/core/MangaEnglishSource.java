package app.core;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.annotation.RequiresApi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import man.appworld.AppHelper;
import man.appworld.HtmlSource;
import man.appworld.MyApplication;
import man.appworld.module.MangaInfo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import man.appworld.en.service.MangaJobService;

/**
 * The English source (server "MangaOnline"): the addresses, lists and sort orders the EN screens
 * build their pages from, a manga's details and a chapter's pages by the template of its host
 * (9 ninemanga, 8 mangadex, 10 bato), the update check and its job, the remote config, the name
 * map and the account sync.
 */
public class MangaEnglishSource {
    public static final String configUrl = AppHelper.SETTING_CONFIG_URL + "english.tvt";
    public static final String mapUrl = AppHelper.SETTING_DATA_URL + "map_english.tvt";
    private static MangaEnglishSource instance;

    /**
     * sourceNames, sourceIds and sourcePaths are parallel: index i of each is one host, its
     * template and its search address. A blank search address keeps the host out of the search
     * over all sources, which asks only template 9 hosts.
     */
    public static String[] sourceNames = {"https://en.ninemanga.com", "https://en.addfunny.com", "https://mangadex.org", "https://bato.to"};
    public static int[] sourceIds = {9, 9, 8, 10};
    public static String[] sourcePaths = {sourceNames[0] + "/search/?wd=", sourceNames[1] + "/search/?wd=", "", ""};
    /**
     * Template of a host that is not in sourceNames.
     */
    public static int defaultSiteId = 9;
    public static String chapterApiUrl = "https://api.mangadex.org/at-home/server/%s?forcePort443=false";

    /**
     * On, Home, Search and SearchByAuthor list from the ninemanga pages through
     * ChapterFetcher.parseListingPage, and the drawer offers NAV_ITEMS_MANGADEX; off, they read
     * the site's own pages under SITE_URL and the drawer offers NAV_ITEMS_BATO.
     */
    public static boolean mangadexMode = true;
    /**
     * The reader intercepts template 9 pages from this API level on and sends template 1 images
     * through the image proxy below it.
     */
    public static int sdkThreshold = Build.VERSION_CODES.N;
    /**
     * The host whose user agent the reader's WebView sends.
     */
    public static String userAgentType = sourceNames[0];

    /**
     * The ninemanga lists the home sort menu picks from; a page is the address plus "_N.html".
     */
    public static String[] MANGADEX_SORTS = {sourceNames[0] + "/category/index", sourceNames[0] + "/list/New-Update/", sourceNames[0] + "/list/New-Book/"};
    /**
     * The drawer's completed and ongoing lists, in its row order.
     */
    public static String[] statusUrls = {sourceNames[0] + "/category/completed", sourceNames[0] + "/category/updated"};
    public static String categoryUrl = sourceNames[0] + "/category/";
    public static String searchBeginUrl = sourceNames[0] + "/search/?name_sel=begin&wd=";
    public static String mangadexBase = sourceNames[0] + "/search/?wd=";
    public static String searchAuthorUrl = sourceNames[0] + "/search/?author=";
    public static final List<String> NAV_ITEMS_MANGADEX = Arrays.asList("Action", "Adventure", "Comedy", "Drama", "Fantasy",
            "Historical", "Horror", "Josei", "Mecha", "Mystery", "Romance", "School Life", "Sci-fi", "Seinen", "Shoujo",
            "Shounen", "Slice Of Life", "Sports", "Supernatural", "Tragedy");
    /**
     * A manga with one of these genres shows no chapters while adult content is off.
     */
    public static final List<String> adultGenres = Arrays.asList("18+", "Josei", "Adult", "Seinen", "Hentai", "Mature", "Smut");
    public static final List<String> EXTRA_NAV_ITEMS = Arrays.asList("0-9", "A", "B", "C", "D", "E", "F", "G", "H", "I",
            "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z");

    /**
     * The site's own pages, read while mangadexMode is off. Its address is a placeholder: no
     * sibling source names an English host for these pages.
     */
    public static String SITE_URL = "https://mangaonline.example";
    /**
     * A list is BASE_URL + the drawer's path + a sort key; later pages put "N.html" before the
     * "?".
     */
    public static String BASE_URL = SITE_URL + "/directory/";
    public static String siteBase = SITE_URL + "/search?title=";
    public static String[] SORT_KEYS = {"?az", "?latest", "?rating"};
    /**
     * The site's own genre list; the drawer turns a name into its path.
     */
    public static final List<String> NAV_ITEMS_BATO = NAV_ITEMS_MANGADEX;

    public static MangaEnglishSource getInstance() {
        if (instance == null) {
            instance = new MangaEnglishSource();
        }
        return instance;
    }

    /**
     * The template of a link's host, compared without scheme and "www.".
     */
    public static int getSiteId(String link) {
        String host = AppHelper.extractBaseUrl(link, sourceNames[0]).replace("https", "http").replace("//www.", "//");
        for (int i = 0; i < sourceNames.length; i++) {
            if (sourceNames[i].replace("https", "http").replace("//www.", "//").equalsIgnoreCase(host)) {
                return sourceIds[i];
            }
        }
        return defaultSiteId;
    }

    /**
     * Fills result from, in order: the app's server copy, the detail service, and the page of the
     * link (or of the name map's link) by its host's template. Details loaded less than three
     * hours ago are kept.
     */
    public void fetchMangaInfo(String key, MangaInfo result, String link) {
        if (System.currentTimeMillis() - result.loadTime < 3 * 60 * 60 * 1000 && result.chapterList.size() > 0) {
            return;
        }

        MangaInfo remote = AppHelper.fetchMangaInfo("MangaOnline", key, getSiteId(link));
        if (remote != null && remote.chapterList != null && remote.chapterList.size() > 0 && AppHelper.matchesAnyDomain(sourceNames, remote.link)) {
            mergeRemote(result, remote);
            result.loadTime = remote.loadTime;
            if (System.currentTimeMillis() - remote.loadTime < 3 * 60 * 60 * 1000) {
                if (!MangaJsonStore.hasManga(key)) {
                    MangaJsonStore.saveManga(result);
                }
                return;
            }
        }

        key = key.trim();
        try {
            if (AppHelper.useDetailHost) {
                String json = AppHelper.fetchUrlWithTimeout(String.format(AppHelper.DETAIL_VIEW_URL, "MangaOnline", AppHelper.urlEncodeSpaces(result.link), result.name), 20000);
                if (json != null && !json.isEmpty()) {
                    MangaInfo detail = MangaJsonStore.parseManga(json);
                    if (detail.chapterList != null && detail.chapterList.size() > 0) {
                        mergeRemote(result, detail);
                        if (!MangaJsonStore.hasManga(key)) {
                            MangaJsonStore.saveManga(result);
                        }
                        return;
                    }
                }
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }

        // A mapped name replaces the link; the map entry's length picks the host it resolves on.
        if (!AppHelper.isBlank(key) && AppHelper.chapterNameMap.containsKey(key)) {
            String[] links = AppHelper.chapterNameMap.get(key);
            if (links != null && links.length > 0) {
                link = AppHelper.resolveUrl(sourceNames[links.length - 1], links[links.length - 1]);
            }
        }
        if (AppHelper.isBlank(link)) {
            return;
        }

        int chapters = -1;
        try {
            switch (getSiteId(link)) {
                case 8:
                    ChapterFetcher.loadMangadexDetails(result, link, "en");
                    break;
                case 10:
                    parseBatoDetails(result, link);
                    break;
                default:
                    ChapterFetcher.parseSiteDetails(result, link);
                    break;
            }
            chapters = result.chapterList.size();
        } catch (Throwable ex) {
            ex.printStackTrace();
        }

        result.isNew = false;
        result.loadTime = System.currentTimeMillis();
        result.isCompleted = AppHelper.matchesReservedLabel(result.status);
        // The first chapter is the latest one.
        if (result.chapterList.size() > 0) {
            MangaInfo.ChapterInfo latest = result.chapterList.get(0);
            result.chapter = latest.name;
            result.chapterLink = latest.link;
            if (!AppHelper.isBlank(latest.updateDate)) {
                result.updateDate = latest.updateDate;
            }
        }

        if (AppHelper.useInfoHost) {
            AppHelper.postDataInBackground("MangaOnline", key, getSiteId(link), MangaJsonStore.serializeManga(result));
        }
        if (!AppHelper.isBlank(key) && chapters > 0 && !MangaJsonStore.hasManga(key)) {
            MangaJsonStore.saveManga(result);
        }
    }

    /**
     * Takes each non-blank field of the copy from the app's server and its chapters.
     */
    private static void mergeRemote(MangaInfo result, MangaInfo remote) {
        result.desc = AppHelper.isBlank(remote.desc) ? result.desc : remote.desc;
        result.rate = AppHelper.isBlank(remote.rate) ? result.rate : remote.rate;
        result.views = AppHelper.isBlank(remote.views) ? result.views : remote.views;
        result.genres = AppHelper.isBlank(remote.genres) ? result.genres : remote.genres;
        result.author = AppHelper.isBlank(remote.author) ? result.author : remote.author;
        result.imgLink = AppHelper.isBlank(remote.imgLink) ? result.imgLink : remote.imgLink;
        result.link = AppHelper.isBlank(remote.link) ? result.link : remote.link;
        result.isNew = false;
        result.updateDate = AppHelper.isBlank(remote.updateDate) ? result.updateDate : remote.updateDate;
        result.status = AppHelper.isBlank(remote.status) ? result.status : remote.status;
        result.chapter = AppHelper.isBlank(remote.chapter) ? result.chapter : remote.chapter;
        result.chapterLink = AppHelper.isBlank(remote.chapterLink) ? result.chapterLink : remote.chapterLink;
        result.chapterList.clear();
        result.chapterList.addAll(remote.chapterList);
    }

    /**
     * A bato title page: ".detail-set" with the cover, the "Authors:", "Genres:" and "Status:"
     * items and the summary, then the chapter rows of ".main .flex-md-row" (link, date in the last
     * "i").
     */
    private static void parseBatoDetails(MangaInfo manga, String link) {
        String domain = AppHelper.extractBaseUrl(link, sourceNames[3]);
        Document document = new HtmlSource(link).getDocumentFromFetch();
        Element detail = document.body().getElementsByClass("detail-set").first();
        for (Element attr : detail.getElementsByClass("attr-item")) {
            String item = attr.text().trim();
            if (item.startsWith("Authors:")) {
                manga.author = item.replace("Authors:", "").trim();
            }
            if (item.startsWith("Genres:")) {
                manga.genres = item.replace("Genres:", "").trim();
            }
            if (item.startsWith("Status:")) {
                manga.status = item.replace("Status:", "").trim();
            }
        }
        Element summary = detail.getElementsByTag("pre").first();
        if (summary != null && detail.text().contains("Summary:")) {
            manga.desc = summary.text().trim();
        }
        Element cover = detail.getElementsByClass("attr-cover").first();
        if (cover != null) {
            Element img = cover.getElementsByTag("img").first();
            manga.imgLink = AppHelper.resolveUrl(domain, (img != null ? img : cover).attr("src").replaceAll(" ", "%20"));
        }
        List<MangaInfo.ChapterInfo> chapters = new ArrayList<>();
        for (Element row : document.getElementsByClass("main").first().getElementsByClass("flex-md-row")) {
            Element chapterLink = row.getElementsByTag("a").first();
            MangaInfo.ChapterInfo chapter = new MangaInfo.ChapterInfo();
            chapter.name = chapterLink.text().trim();
            chapter.link = AppHelper.resolveUrl(domain, chapterLink.attr("href"));
            chapter.updateDate = row.getElementsByTag("i").last().text().trim();
            chapters.add(chapter);
        }
        manga.link = link;
        if (chapters.size() > 0) {
            manga.chapterList.clear();
            manga.chapterList.addAll(chapters);
        }
    }

    /**
     * A chapter's pages, from the app's server when it has them, else from the chapter's page by
     * its host's template; scraped pages are shared back when the server keeps them.
     */
    public List<MangaInfo.ImageInfo> loadChapterImages(String mangaName, String chapterName, String link) {
        List<MangaInfo.ImageInfo> pages = AppHelper.fetchImageList("MangaOnline", mangaName, chapterName, link);
        if (pages != null && pages.size() > 0) {
            return pages;
        }

        pages = new ArrayList<>();
        try {
            switch (getSiteId(link)) {
                case 8: {
                    // The at-home server answers {"baseUrl", "chapter": {"hash", "data": [files]}}.
                    String chapterId = link.replaceAll(".*/", "");
                    JSONObject server = new JSONObject(new HtmlSource(String.format(chapterApiUrl, chapterId)).getHtml(false));
                    JSONObject chapter = server.getJSONObject("chapter");
                    String base = server.getString("baseUrl") + "/data/" + chapter.getString("hash") + "/";
                    JSONArray files = chapter.getJSONArray("data");
                    for (int i = 0; i < files.length(); i++) {
                        MangaInfo.ImageInfo image = new MangaInfo.ImageInfo();
                        image.name = (mangaName + "/" + chapterName + "/" + (i + 1) + ".jpg").replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                        image.link = base + files.getString(i);
                        image.iNum = i + 1;
                        pages.add(image);
                    }
                    break;
                }
                case 10:
                    pages.addAll(ChapterFetcher.parseBatoPages(mangaName, chapterName, link));
                    break;
                default:
                    pages.addAll(ChapterFetcher.fetchPagesParallel(mangaName, chapterName, link));
                    break;
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }

        if (AppHelper.useHost) {
            AppHelper.postDataAsync("MangaOnline", mangaName, chapterName, MangaJsonStore.serializeImageList(pages));
        }
        return pages;
    }

    /**
     * Titles on the ninemanga update list, which the update check looks at first; empty unless
     * the remote config turns the list on.
     */
    public ArrayList<String> getUpdatedTitles() {
        ArrayList<String> titles = new ArrayList<>();
        if (!AppHelper.useHostUpdated) {
            return titles;
        }
        try {
            Document document = new HtmlSource(MANGADEX_SORTS[1]).getDocumentFromFetch();
            for (Element book : document.getElementsByClass("direlist").first().getElementsByClass("bookinfo")) {
                String title = book.getElementsByClass("bookname").first().text().trim();
                if (!titles.contains(title)) {
                    titles.add(title);
                }
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        return titles;
    }

    /**
     * Reloads a stored manga's details and marks it new when its latest chapter differs from the
     * stored one. Returns whether the manga is new, or true at once for one already new or
     * completed.
     */
    public boolean checkMangaUpdate(String key) {
        try {
            MangaInfo manga = MangaJsonStore.loadManga(key);
            if (manga.isNew || manga.isCompleted) {
                return true;
            }
            if (manga.link.isEmpty()) {
                return false;
            }

            fetchMangaInfo(key, manga, manga.link);
            String latest = manga.chapterList.get(0).name;
            MangaInfo stored = MangaJsonStore.loadManga(key);
            if (stored.chapterList.size() == 0 || (!latest.isEmpty() && !latest.equalsIgnoreCase(stored.chapterList.get(0).name))) {
                manga = AppHelper.getInstance().mergeMangaInfo(manga);
                manga.isNew = true;
                MangaJsonStore.saveManga(manga);
            }
            AppHelper.saveDate(AppHelper.getInstance().getCurrentActivity(), key, manga.updateDate);
            return manga.isNew;
        } catch (Throwable ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Schedules the update check: job 0 runs MangaJobService three to five hours from now. Every
     * job of the app is cancelled first.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public void startNotifications(Context context) {
        JobInfo.Builder builder = new JobInfo.Builder(0, new ComponentName(context, MangaJobService.class));
        builder.setMinimumLatency(3 * 60 * 60 * 1000);
        builder.setOverrideDeadline(5 * 60 * 60 * 1000);
        JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
        try {
            jobScheduler.cancelAll();
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        jobScheduler.schedule(builder.build());
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    public void stopNotifications(Context context) {
        context.getSystemService(JobScheduler.class).cancelAll();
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
                case "HOST_REPLACE": AppHelper.hostReplace = value; break;
                case "SHOW_SPLASH_ADS": AppHelper.showSplashAds = yes; break;
                case "USE_HOST": AppHelper.useHost = yes; break;
                case "USE_INFO_HOST": AppHelper.useInfoHost = yes; break;
                case "USE_HOST_UPDATED": AppHelper.useHostUpdated = yes; break;
                case "USE_LIST_HOST": AppHelper.useListHost = yes; break;
                case "USE_HOST_REDIRECT": AppHelper.useHostRedirect = yes; break;
                case "USE_HOST_WEB": AppHelper.useHostWeb = yes; break;
                case "USE_HOME_HOST": AppHelper.useHomeHost = yes; break;
                case "USE_DETAIL_HOST": AppHelper.useDetailHost = yes; break;
                case "AUTO_SYNC": AppHelper.autoSync = yes; break;
                case "USE_INTERCEPT": AppHelper.useIntercept = yes; break;
                case "CHECK_VALID_DATA": AppHelper.checkValidData = yes; break;
            }
        }
    }

    /**
     * Imports the account copy on the app's server, then uploads the merged data.
     */
    public void syncAccount(Context context) {
        String email = context.getSharedPreferences("MangaOnlineInfo", Context.MODE_PRIVATE).getString("Email", "");
        importPreferences(AppHelper.loadAccountData("MangaOnline", email), null);
        if (AppHelper.backupAccountData("MangaOnline", email)) {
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
