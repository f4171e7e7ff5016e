/*
 * Loads one Vietnamese manga source's remote settings, manga details and chapter page images, and
 * merges backup data into local preferences. Each link goes to a template by its host through
 * getHostTemplate: template 8 reads the JSON API, and every other host is scraped as HTML with
 * Jsoup. fetchMangaInfo and getChapterPages first try records kept on the app's server, then fetch
 * the site, and upload what they found when the AppHelper flags allow it. The static URL fields
 * and the AppHelper flags are shared state: loadConfig sets the flags, and the fetch methods read
 * them on every call.
 */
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
import man.appworld.R;
import man.appworld.module.MangaInfo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import man.appworld.vi.service.MangaJobService;

/**
 * The Vietnamese source (server "MangaViet", prefs "MangaVietInfo"), not an analytics SDK. Its own
 * HTML site at baseUrl is template 0, MangaDex (through ChapterFetcher) is template 8. The screens
 * build their list, search and author URLs from the fields below and switch on sourceId.
 */
public class MangaVietSource {
    /**
     * Read by loadConfig, which applies each KEY:value line of this file to the shared settings.
     */
    public static final String configUrl = AppHelper.SETTING_CONFIG_URL + "viet.tvt";
    public static final String mapUrl = AppHelper.SETTING_DATA_URL + "map_viet.tvt";
    /**
     * Created by the first getInstance call and then held in this static field.
     */
    private static MangaVietSource instance;

    /**
     * "0": the site at baseUrl, "8": MangaDex, anything else: the site at altBaseUrl. The remote
     * config sets it with USE_HOME_TEMPLATE.
     */
    public static String sourceId = "0";

    /**
     * The URL fields below copy this value when the class initializes, so assigning baseUrl later
     * changes neither homeUrl nor hostUrls.
     */
    public static String baseUrl = "https://vi-manga.example";
    public static String altBaseUrl = "https://vi-comic.example";

    /**
     * The list URLs end where the screens append the page number. sortQueryFormat takes the int
     * stored as MANGA_SORT; 5 is the site's own order, latest update first.
     */
    public static String homeUrl = baseUrl + "/danh-sach";
    public static String homeUrlByCategory = baseUrl + "/the-loai/%s";
    /**
     * For example, homeUrl + String.format(sortQueryFormat, 5) + 2 gives baseUrl +
     * "/danh-sach?sort=5&page=2".
     */
    public static String sortQueryFormat = "?sort=%d&page=";
    public static String searchUrlSite0 = baseUrl + "/tim-kiem?q=%s&page=";
    public static String AUTHOR_SEARCH_URL = baseUrl + "/tac-gia?q=%s&page=";

    /**
     * The other site takes a category and a sort key, indexed by the same MANGA_SORT int.
     */
    public static String altListUrlFormat = altBaseUrl + "/tim-truyen/%s?sort=%s&page=";
    public static String searchUrlDefault = altBaseUrl + "/tim-truyen?keyword=%s&page=";
    /**
     * Six keys, so the MANGA_SORT index used with this array must be 0 to 5.
     */
    public static String[] altSortKeys = {"name", "new", "views", "follow", "comment", "update"};

    /**
     * Drawer categories, [title, link] by index: titlesEn/linksEn for site "0", titlesAlt/linksAlt
     * for the other site.
     */
    public static String[] titlesEn = {"Action", "Adventure", "Comedy", "Drama", "Fantasy", "Historical", "Horror", "Mecha", "Mystery", "Romance", "School Life", "Sci-fi", "Slice of Life", "Supernatural"};
    public static String[] linksEn = {"action", "adventure", "comedy", "drama", "fantasy", "historical", "horror", "mecha", "mystery", "romance", "school-life", "sci-fi", "slice-of-life", "supernatural"};
    public static String[] titlesAlt = {"H\u00e0nh \u0111\u1ed9ng", "Phi\u00eau l\u01b0u", "H\u00e0i h\u01b0\u1edbc", "Ch\u00ednh k\u1ecbch", "Gi\u1ea3 t\u01b0\u1edfng", "L\u1ecbch s\u1eed", "Kinh d\u1ecb", "Mecha", "Trinh th\u00e1m", "Ng\u00f4n t\u00ecnh", "H\u1ecdc \u0111\u01b0\u1eddng", "Khoa h\u1ecdc", "\u0110\u1eddi th\u01b0\u1eddng", "Si\u00eau nhi\u00ean"};
    /**
     * This is the same array object as linksEn, so a change to an element through either name
     * shows in both.
     */
    public static String[] linksAlt = linksEn;

    /**
     * Each host's index is shared with hostTemplates.
     */
    public static String[] hostUrls = {baseUrl, "https://mangadex.org"};
    public static int[] hostTemplates = {0, 8};
    /**
     * Returned by getHostTemplate when no entry of hostUrls matches the link's host.
     */
    public static int defaultTemplate = 0;
    /**
     * The %s is the chapter id, which getChapterPages takes from the last path segment of the
     * chapter link.
     */
    public static String chapterApiUrl = "https://api.mangadex.org/at-home/server/%s?forcePort443=false";

    /**
     * Arrays.asList gives a fixed-size list, so add or remove calls on it throw
     * UnsupportedOperationException.
     */
    public static final List<String> adultGenres = Arrays.asList("18+", "Adult", "Ecchi", "Hentai", "Mature", "Smut");

    /**
     * The null check and the assignment are not synchronized.
     */
    public static MangaVietSource getInstance() {
        if (instance == null) {
            instance = new MangaVietSource();
        }
        return instance;
    }

    public static int getHostTemplate(String link) {
        String host = AppHelper.extractBaseUrl(link, baseUrl);
        host = host.replace("https", "http").replace("//www.", "//");

        for (int i = 0; i < hostUrls.length; i++) {
            String hostBase = hostUrls[i].replace("https", "http").replace("//www.", "//");
            if (hostBase.equalsIgnoreCase(host)) {
                return hostTemplates[i];
            }
        }
        return defaultTemplate;
    }

    /**
     * Applies the remote config, one KEY:value a line, to the shared settings in AppHelper.
     */
    public void loadConfig() {
        // 5000 is the timeout argument. The text is then read one line at a time.
        String config = AppHelper.fetchUrlWithTimeout(configUrl, 5000);
        for (String line : config.split("\n")) {
            int p = line.indexOf(':');
            if (p < 0) {
                continue;
            }
            // String settings keep the value untrimmed. Only USE_HOME_TEMPLATE and the YES flags
            // trim it, so a trailing "\r" still reads as YES.
            String value = line.substring(p + 1);
            boolean yes = value.trim().equalsIgnoreCase("YES");
            // The key is not trimmed, so " USE_HOST" matches no case. Unknown keys are ignored,
            // and for a repeated key the last line wins.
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
                // Changes which site the screens use on their next read of sourceId. The URL
                // fields built earlier stay as they are.
                case "USE_HOME_TEMPLATE": sourceId = value.trim(); break;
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
     * Titles on the first two pages of site 0's latest-update list, or an empty list when
     * useHostUpdated is off.
     */
    public ArrayList<String> getUpdatedTitles() {
        ArrayList<String> result = new ArrayList<>();
        if (!AppHelper.useHostUpdated) {
            return result;
        }
        // Pages 1 and 2 only.
        for (int page = 1; page < 3; page++) {
            try {
                // Sort 5 is the site's latest-update order. The page number is appended after
                // "page=".
                Document document = new HtmlSource(homeUrl + String.format(sortQueryFormat, 5) + page, baseUrl).getDocumentFromFetch();
                for (Element row : document.getElementsByClass("list").first().getElementsByTag("p")) {
                    Element title = row.getElementsByTag("a").first();
                    // Titles are deduplicated by trimmed text, and order of first appearance is
                    // kept.
                    if (title != null && !result.contains(title.text().trim())) {
                        result.add(title.text().trim());
                    }
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
                // A failure on page 2 keeps the titles already collected from page 1.
                break;
            }
        }
        return result;
    }

    /**
     * Tries, in order: the cached result, the app server's record, the detail-view record, and
     * then a fresh fetch by host template. Only the fresh fetch reaches the common write-back at
     * the end. Fields the fetch does not find keep the values that result already had.
     */
    public void fetchMangaInfo(String key, MangaInfo result, final String requestedLink) {
        // Details fetched within the last 3 hours are reused when chapters are already loaded.
        if (System.currentTimeMillis() - result.loadTime < 3 * 60 * 60 * 1000 && result.chapterList.size() > 0) {
            return;
        }

        MangaInfo infoApi = AppHelper.fetchMangaInfo("MangaViet", key, getHostTemplate(requestedLink));
        // The remote record is used only when it has chapters and its link lies on one of hostUrls.
        if (infoApi != null && infoApi.chapterList != null && infoApi.chapterList.size() > 0 && AppHelper.matchesAnyDomain(hostUrls, infoApi.link)) {
            takeRecord(result, infoApi);
            result.loadTime = infoApi.loadTime;
            // A server record older than 3 hours stays in result as the starting values, and the
            // method goes on to fetch fresh data.
            if (System.currentTimeMillis() - infoApi.loadTime < 3 * 60 * 60 * 1000) {
                if (!MangaJsonStore.hasManga(key)) {
                    MangaJsonStore.saveManga(result);
                }
                return;
            }
        }

        // The locals start from result, so the write-back below keeps old values for anything the
        // fetch leaves out or fails on.
        List<MangaInfo.ChapterInfo> data = new ArrayList<>();
        String description = result.desc;
        String views = result.views;
        String genres = result.genres;
        String author = result.author;
        String image = result.imgLink;
        String lastUpdate = result.updateDate;
        String status = result.status;
        String lastChapterName = result.chapter;
        String lastChapterLink = result.chapterLink;
        String mangaLink = requestedLink;
        // Trimmed only after the server lookup above, which used the untrimmed key.
        key = key.trim();

        try {
            // A detail-view record with chapters replaces scraping entirely.
            if (AppHelper.useDetailHost) {
                // Built from result.link with spaces encoded, so it uses the link that takeRecord
                // may just have replaced.
                String fetchUrl = String.format(AppHelper.DETAIL_VIEW_URL, "MangaViet", AppHelper.urlEncodeSpaces(result.link), result.name);
                String json = AppHelper.fetchUrlWithTimeout(fetchUrl, 20000);
                if (json != null && !json.isEmpty()) {
                    MangaInfo apiManga = MangaJsonStore.parseManga(json);
                    if (apiManga != null && apiManga.chapterList != null && apiManga.chapterList.size() > 0) {
                        takeRecord(result, apiManga);
                        if (!MangaJsonStore.hasManga(key)) {
                            MangaJsonStore.saveManga(result);
                        }
                        return;
                    }
                }
            }

            // The name map can point the manga at another address: the last path of its entry,
            // on the host of the same index.
            if (!AppHelper.isBlank(key) && AppHelper.chapterNameMap.containsKey(key)) {
                // With an entry of length 2, the link becomes links[1] resolved against
                // hostUrls[1]. An entry longer than hostUrls is ignored.
                String[] links = AppHelper.chapterNameMap.get(key);
                if (links != null && links.length > 0 && links.length <= hostUrls.length) {
                    mangaLink = AppHelper.resolveUrl(hostUrls[links.length - 1], links[links.length - 1]);
                }
            }
            // Returns before the write-back, so result keeps only what the steps above set.
            if (AppHelper.isBlank(mangaLink)) {
                return;
            }

            // Relative cover, chapter and image links are resolved against this host.
            String domain = AppHelper.extractBaseUrl(mangaLink, baseUrl);
            switch (getHostTemplate(mangaLink)) {
                case 8: {
                    // This template fills result directly, so its values are copied into the locals
                    // that the common write-back below stores.
                    ChapterFetcher.loadMangadexDetails(result, mangaLink, "vi");
                    data.addAll(result.chapterList);
                    description = result.desc;
                    views = result.views;
                    genres = result.genres;
                    author = result.author;
                    image = result.imgLink;
                    mangaLink = result.link;
                    lastUpdate = result.updateDate;
                    status = result.status;
                    lastChapterName = result.chapter;
                    lastChapterLink = result.chapterLink;
                }
                break;
                default: {
                    Document document = new HtmlSource(mangaLink, domain).getDocumentFromFetch();
                    Element info = document.getElementsByClass("detail-info").first();

                    // Throws when the page has no "detail-info" block or no cover, and the catch
                    // below then keeps the old values.
                    image = AppHelper.resolveUrl(domain, info.getElementsByClass("cover").first().attr("src"));
                    description = AppHelper.getElementText(info.getElementsByClass("detail-content").first(), description);
                    // Each row is a label paragraph followed by a value paragraph.
                    for (Element row : info.getElementsByTag("li")) {
                        // The last paragraph of a row is its value, and the label paragraph comes
                        // before it.
                        Element value = row.getElementsByTag("p").last();
                        if (row.hasClass("author")) {
                            author = value.text().trim();
                        } else if (row.hasClass("kind")) {
                            genres = AppHelper.joinHtmlChildren(value, ", ", genres);
                        } else if (row.hasClass("views")) {
                            views = value.text().trim();
                        } else if (row.hasClass("status")) {
                            // "Hoàn thành" (finished) is stored as the app's completed label.
                            status = AppHelper.getStringRes(value.text().trim().equalsIgnoreCase("Ho\u00e0n th\u00e0nh") ? R.string.status_completed : R.string.status_ongoing);
                        }
                    }

                    // Newest chapter first, as the site lists them.
                    for (Element item : document.getElementsByClass("list-chapter").first().getElementsByTag("li")) {
                        Element chapterLink = item.getElementsByTag("a").first();
                        MangaInfo.ChapterInfo chapter = new MangaInfo.ChapterInfo();
                        chapter.name = chapterLink.text().trim();
                        chapter.link = AppHelper.resolveUrl(domain, chapterLink.attr("href"));
                        chapter.updateDate = AppHelper.getElementText(item.getElementsByClass("date").first(), "");
                        data.add(chapter);
                    }
                }
                break;
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }

        // An empty fetch leaves the old chapter list in place instead of clearing it.
        if (data.size() > 0) {
            result.chapterList.clear();
            result.chapterList.addAll(data);
        }

        result.desc = description;
        result.views = views;
        result.genres = genres;
        result.author = author;
        result.imgLink = image;
        // May now be the address taken from chapterNameMap instead of requestedLink.
        result.link = mangaLink;
        result.isNew = false;
        result.updateDate = lastUpdate;
        result.status = status;
        // Stamped even when the fetch failed, so for the next 3 hours the early return skips
        // refetching whenever chapters exist.
        result.loadTime = System.currentTimeMillis();
        result.isCompleted = AppHelper.matchesReservedLabel(result.status);

        // Element 0 is the latest chapter.
        if (result.chapterList.size() > 0) {
            lastChapterName = result.chapterList.get(0).name;
            lastChapterLink = result.chapterList.get(0).link;
            if (!AppHelper.isBlank(result.chapterList.get(0).updateDate)) {
                result.updateDate = result.chapterList.get(0).updateDate;
            }
        }
        result.chapter = lastChapterName;
        result.chapterLink = lastChapterLink;

        // The template is worked out again from the final link, which may differ from
        // requestedLink after the name map.
        if (AppHelper.useInfoHost) {
            AppHelper.postDataInBackground("MangaViet", key, getHostTemplate(mangaLink), MangaJsonStore.serializeManga(result));
        }

        // Saves only the first time a manga is stored. checkAndUpdate is the caller that
        // overwrites an existing record.
        if (!AppHelper.isBlank(key) && data.size() > 0 && !MangaJsonStore.hasManga(key)) {
            MangaJsonStore.saveManga(result);
        }
    }

    /**
     * Takes a record's chapters and its non-blank fields, so blank values never erase local ones.
     */
    private static void takeRecord(MangaInfo result, MangaInfo record) {
        result.desc = AppHelper.isBlank(record.desc) ? result.desc : record.desc;
        result.rate = AppHelper.isBlank(record.rate) ? result.rate : record.rate;
        result.views = AppHelper.isBlank(record.views) ? result.views : record.views;
        result.genres = AppHelper.isBlank(record.genres) ? result.genres : record.genres;
        result.author = AppHelper.isBlank(record.author) ? result.author : record.author;
        result.imgLink = AppHelper.isBlank(record.imgLink) ? result.imgLink : record.imgLink;
        result.link = AppHelper.isBlank(record.link) ? result.link : record.link;
        result.updateDate = AppHelper.isBlank(record.updateDate) ? result.updateDate : record.updateDate;
        result.status = AppHelper.isBlank(record.status) ? result.status : record.status;
        result.chapter = AppHelper.isBlank(record.chapter) ? result.chapter : record.chapter;
        result.chapterLink = AppHelper.isBlank(record.chapterLink) ? result.chapterLink : record.chapterLink;
        result.isNew = false;
        result.chapterList.clear();
        result.chapterList.addAll(record.chapterList);
    }

    /**
     * The page images of one chapter, by the chapter link's host template. Each image's name is
     * "manga/chapter/n.jpg" stripped of characters a file name cannot hold.
     */
    public List<MangaInfo.ImageInfo> getChapterPages(String mangaName, String chapterName, final String chapterUrl) {
        List<MangaInfo.ImageInfo> pages = new ArrayList<>();
        // A list already on the server is returned as it is, with no fetch and no upload.
        List<MangaInfo.ImageInfo> stored = AppHelper.fetchImageList("MangaViet", mangaName, chapterName, chapterUrl);
        if (stored != null && stored.size() > 0) {
            return stored;
        }

        try {
            String domain = AppHelper.extractBaseUrl(chapterUrl, baseUrl);
            switch (getHostTemplate(chapterUrl)) {
                case 8: {
                    // The at-home server names the image host and the chapter's files.
                    String chapterId = chapterUrl.replaceAll(".*/", "");
                    // The response supplies the image host in "baseUrl", the folder in
                    // "chapter.hash" and the file names in "chapter.data".
                    JSONObject server = new JSONObject(new HtmlSource(String.format(chapterApiUrl, chapterId)).getHtml(false));
                    JSONObject chapter = server.getJSONObject("chapter");
                    String folder = AppHelper.resolveUrl(server.getString("baseUrl") + "/data", chapter.getString("hash"));
                    JSONArray files = chapter.getJSONArray("data");
                    for (int i = 0; i < files.length(); i++) {
                        MangaInfo.ImageInfo info = new MangaInfo.ImageInfo();
                        // Every run of characters outside ASCII word characters, Cyrillic letters,
                        // "/", "." and "-" is removed. Java's \w is ASCII-only here, so "My Manga"
                        // and "Ch 1" give "MyManga/Ch1/1.jpg".
                        info.name = (mangaName + "/" + chapterName + "/" + (i + 1) + ".jpg").replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                        info.link = AppHelper.resolveUrl(folder, files.getString(i)).trim();
                        // Page numbers start at 1, in the API's file order.
                        info.iNum = i + 1;
                        pages.add(info);
                    }
                }
                break;
                default: {
                    Document document = new HtmlSource(chapterUrl, domain).getDocumentFromFetch();
                    int index = 0;
                    // Blocks without an img are skipped before index is increased, so page numbers
                    // stay 1, 2, 3 with no gaps.
                    for (Element image : document.getElementsByClass("page-chapter")) {
                        Element img = image.getElementsByTag("img").first();
                        if (img == null) {
                            continue;
                        }
                        index++;
                        MangaInfo.ImageInfo info = new MangaInfo.ImageInfo();
                        info.name = (mangaName + "/" + chapterName + "/" + index + ".jpg").replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                        info.link = AppHelper.resolveUrl(domain, img.attr("src"));
                        info.iNum = index;
                        pages.add(info);
                    }
                }
                break;
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }

        // Only a non-empty list is uploaded, so a failed fetch stores nothing on the server.
        if (AppHelper.useHost && pages.size() > 0) {
            AppHelper.postDataAsync("MangaViet", mangaName, chapterName, MangaJsonStore.serializeImageList(pages));
        }
        return pages;
    }

    /**
     * For a followed manga, refreshes its details and marks it new when its latest chapter changed.
     * A manga already new or completed returns true without fetching; a failure returns false.
     */
    public boolean checkAndUpdate(final String key) {
        // Every failure, including a missing record or link, is caught below and returns false.
        try {
            MangaInfo mangaInfo = MangaJsonStore.loadManga(key);
            if (mangaInfo.isNew || mangaInfo.isCompleted) {
                return true;
            }
            if (mangaInfo.link.isEmpty()) {
                return false;
            }
            // The name of the first stored chapter, which is the newest, or "" when the record has
            // none.
            String oldChapter = mangaInfo.chapterList.size() > 0 ? mangaInfo.chapterList.get(0).name : "";
            fetchMangaInfo(key, mangaInfo, mangaInfo.link);

            // fetchMangaInfo does not overwrite a stored record, so the newest chapter is compared
            // with the stored one here and the record saved with the result.
            boolean isNew = mangaInfo.chapterList.size() == 0 || !mangaInfo.chapterList.get(0).name.equalsIgnoreCase(oldChapter);
            MangaInfo stored = AppHelper.getInstance().mergeMangaInfo(mangaInfo);
            stored.isNew = isNew;
            MangaJsonStore.saveManga(stored);
            // Stores the refreshed update date under this manga's key.
            AppHelper.saveDate(MyApplication.getContext(), key, stored.updateDate);
            return isNew;
        } catch (Throwable ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Merges a backup: the lists, the manga records of listed manga, and the settings not set
     * here. Progress goes from 50 to 100.
     */
    public void syncData(HashMap<String, ?> data, ProgressListener listener) {
        // Progress runs from 50 to 100 only, and nothing is reported when data is null.
        if (data == null) {
            return;
        }
        try {
            PrefsHelper prefs = AppHelper.getInstance().getPrefsHelper();
            // Incoming list entries are merged only when no local change waits for upload.
            if (!AppHelper.getInstance().isKeepMenu(MyApplication.getContext())) {
                for (String list : new String[]{"FAVORITES", "FOLLOW", "BLOCK", "DOWNLOAD", "RECENT"}) {
                    AppHelper.getInstance().mergeStringList(data, list);
                }
            }
            if (listener != null) {
                listener.onProgressUpdate(50);
            }

            // Built after the merge, so manga added by the incoming lists also get their records.
            // Duplicates across lists do not matter for contains.
            ArrayList<String> listed = prefs.getStringList("FAVORITES");
            listed.addAll(prefs.getStringList("FOLLOW"));
            listed.addAll(prefs.getStringList("BLOCK"));
            listed.addAll(prefs.getStringList("DOWNLOAD"));
            listed.addAll(prefs.getStringList("RECENT"));
            ArrayList<String> downloads = prefs.getStringList("DOWNLOAD");

            SharedPreferences.Editor editor = prefs.edit();
            int total = data.size();
            int index = 0;
            for (String key : data.keySet()) {
                Object value = data.get(key);
                // Record keys are "MANGA-" + name. The prefix holds no regex metacharacters, so
                // replaceFirst removes it literally.
                if (key.startsWith("MANGA-")) {
                    String name = key.replaceFirst("MANGA-", "");
                    // A stored record is replaced only when the manga is not downloaded here.
                    if (listed.contains(name) && value instanceof String && !downloads.contains(name)) {
                        editor.putString(key, (String) value);
                    }
                } else if (!prefs.hasKey(key)) {
                    if (value instanceof Integer) {
                        editor.putInt(key, (Integer) value);
                    } else if (value instanceof Boolean) {
                        editor.putBoolean(key, (Boolean) value);
                    } else if (value instanceof String) {
                        editor.putString(key, (String) value);
                    }
                }
                index++;
                // With 20 entries, index 2 gives 2*50/20 = 5, and 5 % 5 == 0, so 55 is reported.
                // Index 1 gives 2, so nothing is reported.
                if (listener != null && index * 50 / total % 5 == 0) {
                    listener.onProgressUpdate(index * 50 / total + 50);
                }
            }
            // One synchronous commit writes all the imported records and settings together.
            editor.commit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Schedules the update check (job 0, MangaJobService) in 3 to 5 hours, replacing any job this
     * app has scheduled.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public void scheduleNotifications(Context context) {
        // Job id 0. Latency is 10,800,000 ms (3 h) and the deadline 18,000,000 ms (5 h).
        JobInfo.Builder builder = new JobInfo.Builder(0, new ComponentName(context, MangaJobService.class));
        builder.setMinimumLatency(3 * 60 * 60 * 1000);
        builder.setOverrideDeadline(5 * 60 * 60 * 1000);
        JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
        try {
            // cancelAll removes every job of this app, not only id 0. Its failure is caught, so
            // scheduling still goes ahead.
            jobScheduler.cancelAll();
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        jobScheduler.schedule(builder.build());
    }

    /**
     * Cancels every scheduled job of this app.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public void cancelNotifications(Context context) {
        context.getSystemService(JobScheduler.class).cancelAll();
    }

    /**
     * Imports the account copy on the app's server, then uploads the merged data.
     */
    public void syncAccount(Context context) {
        // The account is the "Email" string in the "MangaVietInfo" preferences, with "" when none
        // is stored.
        String email = context.getSharedPreferences("MangaVietInfo", Context.MODE_PRIVATE).getString("Email", "");
        // A null listener means no progress is reported.
        syncData(AppHelper.loadAccountData("MangaViet", email), null);
        // The keep flag is cleared only after a successful upload. After a failure it stays set,
        // so the next syncData still leaves the local lists unmerged.
        if (AppHelper.backupAccountData("MangaViet", email)) {
            AppHelper.getInstance().setKeepMenu(context, false);
        }
    }
}
