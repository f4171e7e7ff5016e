/*
 * Loads manga titles, details, chapter lists and page images for one Italian catalogue spread over
 * several hosts, and keeps the app's preferences and scheduled job in step with it. Each host in
 * hostList has an integer template type at the same index of hostTypes, and getHostType maps a
 * link to that type. updateMangaInfo and loadPages use the type to pick a parsing branch, after
 * first trying a remotely cached copy through AppHelper. loadMangaList fills the shared
 * AppHelper.mangaList under a class-wide lock. applyRemoteConfig rewrites many of the mutable
 * static fields below from a line-based config file, so calls made after it see the new hosts,
 * URLs and flags.
 */
package app.core;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.Html;

import androidx.annotation.RequiresApi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import man.appworld.AppHelper;
import man.appworld.HtmlSource;
import man.appworld.MyApplication;
import man.appworld.it.service.MangaJobService;
import man.appworld.module.MangaInfo;
import man.appworld.module.MangaInfo.ChapterInfo;
import man.appworld.module.MangaInfo.ImageInfo;

import org.apache.commons.text.StringEscapeUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Nearly all state lives in public static fields shared by every caller and every thread. The
 * instance returned by getInstance has no fields of its own and only gives access to the methods.
 */
public class MangaItalianoSource {
    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static MangaItalianoSource instance;
    public static final String mapFile = AppHelper.SETTING_DATA_URL + "map_italian.tvt";
    /**
     * Fetched and parsed line by line in applyRemoteConfig.
     */
    public static final String italianFile = AppHelper.SETTING_CONFIG_URL + "italian.tvt";
    /**
     * Letter buckets for an index view: one "0-9" bucket followed by the letters A to Z, 27
     * entries in all.
     */
    public static final List<String> indexLetters = Arrays.asList("0-9", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z");
    /**
     * Template type, as a string, of the host used for the home screen. applyRemoteConfig may set
     * it from USE_HOME_TEMPLATE and then replace it with the first reachable entry of
     * listTemplate.
     */
    public static String homeTemplate = "1";
    /**
     * Semicolon-separated template types that applyRemoteConfig tries in order. With "1;0;9" it
     * checks the host of type 1 first, then type 0, then type 9.
     */
    public static String listTemplate = "1;0;9";
    /**
     * Regex that matches a scheme plus host prefix, and is used with replaceFirst to swap hosts
     * while keeping the path. The character class accepts no "/", so on searchUrl the match ends
     * just before "/search/", and only that part is replaced. HOST_FORMAT_OLD in the config can
     * replace it.
     */
    public static String hostPattern = "(http|https):\\/\\/([\\w\\d\\.-]|:\\/\\/)+";
    /**
     * Replacement host for the fields built on mangaWorldBaseUrl. It is set by the
     * HOST_URL_CHANGE_1 config line.
     */
    public static String mangaWorldHost = "https://www.mangaworld.bz";
    /**
     * Host that loadPages writes into type-9 chapter URLs before handing them to ChapterFetcher.
     * It is set by HOST_URL_CHANGE_9.
     */
    public static String ninemangaHost = "https://it.ninemanga.com";
    public static final List<String> adultGenres = Arrays.asList("Ecchi", "Josei", "Adult", "Seinen", "Hentai", "Maturo", "Smut");
    /**
     * String.format template whose %d is the page number.
     */
    public static String mangaWorldPageUrl = "https://www.mangaworld.bz/?page=%d";
    /**
     * Format arguments in order: keyword, genre, status and sort as strings, then the page number
     * as %d.
     */
    public static String mangaWorldSearchUrl = "https://www.mangaworld.bz/archive?keyword=%s&genre=%s&status=%s&sort=%s&page=%d";
    public static String mangaWorldBaseUrl = "https://www.mangaworld.bz";
    public static String mangaWorldCdnUrl = "https://cdn.mangaworld.bz";
    public static String mangaWorldAuthorUrl = "https://www.mangaworld.bz/archive?author=%s&sort=%s&page=%d";
    /**
     * Index 0 is an empty sort value, which leaves the sort parameter blank in the URLs above.
     */
    public static String[] sortOptions = new String[]{"", "newest", "most_read", "a-z"};
    /**
     * Aligned by index with statusCodes: "In pausa" maps to the third code.
     */
    public static List<String> statusNames = Arrays.asList("Finito", "In corso", "In pausa");
    /**
     * The third entry carries two extra status parameters, so choosing it puts three status
     * filters into the query string at once.
     */
    public static String[] statusCodes = new String[]{"completed", "ongoing", "dropped&status=paused&status=canceled"};
    /**
     * Display names aligned by index with genreSlugs, 36 entries each. For example "Slice of Life"
     * at index 28 pairs with "slice-of-life".
     */
    public static final List<String> genreNamesIt = Arrays.asList("Adulti", "Arti Marziali", "Avventura", "Azione", "Commedia", "Doujinshi", "Drammatico", "Ecchi", "Fantasy", "Gender Bender", "Harem", "Hentai", "Horror", "Josei",
            "Lolicon", "Maturo", "Mecha", "Mistero", "Psicologico", "Romantico", "Sci-fi", "Scolastico", "Seinen", "Shotacon", "Shoujo", "Shoujo Ai", "Shounen", "Shounen Ai",
            "Slice of Life", "Smut", "Soprannaturale", "Sport", "Storico", "Tragico", "Yaoi", "Yuri");
    public static final List<String> genreSlugs = Arrays.asList("adulti", "arti-marziali", "avventura", "azione", "commedia", "doujinshi", "drammatico", "ecchi", "fantasy", "gender-bender", "harem", "hentai", "horror", "josei",
            "lolicon", "maturo", "mecha", "mistero", "psicologico", "romantico", "sci-fi", "scolastico", "seinen", "shotacon", "shoujo", "shoujo-ai", "shounen", "shounen-ai",
            "slice-of-life", "smut", "soprannaturale", "sport", "storico", "tragico", "yaoi", "yuri");
    /**
     * Four column headings, aligned by index with listSortCodes.
     */
    public static String[] columnTitles = {"Titolo Manga", "Visite", "Capitoli", "Ultimo Capitolo"};
    /**
     * Sort code strings for the four columns above. The first one carries a leading minus sign.
     */
    public static String[] listSortCodes = {"-0", "1", "2", "3"};
    /**
     * 34 genre names, aligned by index with the 34 query fragments in genreCategoryParams.
     */
    public static final List<String> genreNamesAlt = Arrays.asList("Avventura", "Azione", "Bara", "Commedia", "Demenziale", "Dounshinji", "Drama", "Ecchi", "Fantasy", "Harem", "Hentai", "Horror", "Josei",
            "Magico", "Mecha", "Misteri", "Musica", "Psicologico", "Raccolta", "Romantico", "Sci-Fi", "Scolastico", "Seinen", "Sentimentale", "Shota", "Shoujo", "Shounen",
            "Sovrannaturale", "Splatter", "Sportivo", "Storico", "Vita Quotidiana", "Yaoi", "Yuri");
    /**
     * Each entry is a complete query-string fragment, including its leading "&", that can be
     * appended to a URL as it is.
     */
    public static final List<String> genreCategoryParams = Arrays.asList("&categoriesInc=4e70ea8cc092255ef70073d3",
            "&categoriesInc=4e70ea8cc092255ef70073c3", "&categoriesInc=4e70ea90c092255ef70074b7",
            "&categoriesInc=4e70ea8cc092255ef70073d0", "&categoriesInc=4e70ea8fc092255ef7007475",
            "&categoriesInc=4e70ea93c092255ef70074e4", "&categoriesInc=4e70ea8cc092255ef70073f9",
            "&categoriesInc=4e70ea8cc092255ef70073cd", "&categoriesInc=4e70ea8cc092255ef70073c4",
            "&categoriesInc=4e70ea8cc092255ef70073d1", "&categoriesInc=4e70ea90c092255ef700749a",
            "&categoriesInc=4e70ea8cc092255ef70073ce", "&categoriesInc=4e70ea90c092255ef70074bd",
            "&categoriesInc=4e70ea93c092255ef700751b", "&categoriesInc=4e70ea8cc092255ef70073ef",
            "&categoriesInc=4e70ea8dc092255ef700740a", "&categoriesInc=4e70ea8fc092255ef7007456",
            "&categoriesInc=4e70ea8ec092255ef7007439", "&categoriesInc=4e70ea90c092255ef70074ae",
            "&categoriesInc=4e70ea8cc092255ef70073c5", "&categoriesInc=4e70ea8cc092255ef70073e4",
            "&categoriesInc=4e70ea8cc092255ef70073e5", "&categoriesInc=4e70ea8cc092255ef70073ea",
            "&categoriesInc=4e70ea8dc092255ef7007432", "&categoriesInc=4e70ea90c092255ef70074b8",
            "&categoriesInc=4e70ea8dc092255ef7007421", "&categoriesInc=4e70ea8cc092255ef70073c6",
            "&categoriesInc=4e70ea8cc092255ef70073c7", "&categoriesInc=4e70ea99c092255ef70075a3",
            "&categoriesInc=4e70ea8dc092255ef7007426", "&categoriesInc=4e70ea8cc092255ef70073f4",
            "&categoriesInc=4e70ea8ec092255ef700743f", "&categoriesInc=4e70ea8cc092255ef70073de",
            "&categoriesInc=4e70ea9ac092255ef70075d1");
    /**
     * Must be declared before indexUrls and statusUrls, because their static initializers read it.
     * Moved below them, it would still be null there and the URLs would start with "null".
     */
    public static String ninemangaBase = "https://it.ninemanga.com";
    /**
     * Three listing URLs built from ninemangaBase. HOST_URL_CHANGE_9 rebuilds them from the new
     * base.
     */
    public static String[] indexUrls = new String[]{ninemangaBase + "/category/index", ninemangaBase + "/list/New-Update/", ninemangaBase + "/list/New-Book/"};
    public static String[] statusUrls = new String[]{ninemangaBase + "/category/completed", ninemangaBase + "/category/updated"};
    /**
     * authorSearchUrl, searchUrl, categoryUrl and newUpdateUrl are not derived from ninemangaBase,
     * so HOST_URL_CHANGE_9 rewrites each of them separately with hostPattern.
     */
    public static String authorSearchUrl = "https://it.ninemanga.com/search/?author=";
    public static String nameSearchUrl = ninemangaBase + "/search/?name_sel=begin&wd=";
    public static String searchUrl = "https://it.ninemanga.com/search/?wd=";
    public static String categoryUrl = "https://it.ninemanga.com/category/";
    public static String newUpdateUrl = "https://it.ninemanga.com/list/New-Update/";
    public static final List<String> englishGenres = Arrays.asList("Action", "Adult", "Adventure", "Americano", "Autoriale", "Avventura", "Azione", "Bara", "Cartoon", "Comedy", "Comico", "Commedia", "Demenziale", "Doujinshi", "Dounshinji", "Drama", "Ecchi", "Fantasy", "Gender Bender", "Giallo", "Green", "Harem", "Hentai",
            "Historical", "Horror", "Humor", "Josei", "Magico", "Manga", "Martial Arts", "Mature", "Maturo", "Mecha", "Misteri", "Musica", "Mystery", "Poliziesco", "Psicologico", "Psychological", "Raccolta", "Realistico",
            "Romance", "Romantico", "School Life", "Sci-Fi", "Scolastico", "Seinen", "Sentimentale", "Shota", "Shoujo", "Shounen", "Slice Of Life", "Smut", "Sovrannaturale", "Splatter", "Sportivo", "Sports", "Storico",
            "Supereroistico", "Supernatural", "Thriller", "Tragedia", "Tragedy", "Vita Quotidiana", "Yaoi", "Yuri");
    public static String ninemangaMirror = "a8.ninemanga.com";
    /**
     * Set from the COOKIE config line; it is true only for a value of "YES" in any letter case.
     */
    public static boolean useCookie = false;
    public static String mirrorHost = "a8.ninemanga.com";
    /**
     * Set from the IMAGE_TEXT config line.
     */
    public static String imageHost = "mangadogs.com";
    /**
     * Set from the USE_HOST_API config line.
     */
    public static boolean useHostApi = false;
    public static boolean flagOne = false;
    public static boolean flagTwo = false;
    public static boolean flagThree = false;
    /**
     * Set from API_GET_IMAGE when that line's value is not blank.
     */
    public static int imageApiLimit = 1;
    public static String mapDir = "";
    /**
     * Set from the LINK config line.
     */
    public static String dataDir = "";
    /**
     * Candidate hosts for a title. The index is shared with hostSearchLinks and hostTypes, so all
     * three arrays must keep the same order and length. Index 0 copies mangaWorldBaseUrl at class
     * load; later changes to that field do not change this element.
     */
    public static String[] hostList = {mangaWorldBaseUrl, "https://mangaeden.com", "https://it.ninemanga.com", "http://it.addfunny.com",
            "https://hastareader.com", "http://readonline.nifteam.info", "https://mangaworld.in",
            "https://mangaworld.tv"};
    /**
     * Listing link for each host at the same index. Index 0 is the one sent to the list host in
     * loadMangaList. Empty entries make loadMangaList's worker return without adding a list.
     */
    public static String[] hostSearchLinks = {mangaWorldBaseUrl + "/?s=%s&post_type=wp-manga", "https://mangaeden.com",
            "https://it.ninemanga.com/search/?wd=", "http://it.addfunny.com/search/?wd=",
            "https://hastareader.com/slide/search/", "http://readonline.nifteam.info/slide/search/", "", ""};
    /**
     * Template type of each host at the same index. Type 9 appears twice, so two hosts share the
     * type-9 parsing branch, and getHostByType(9, ...) returns the first of them, at index 2.
     */
    public static int[] hostTypes = {1, 0, 9, 9, 3, 3, 1, 1};
    /**
     * Type returned by getHostType when a link matches none of the listed hosts.
     */
    public static int defaultHostType = 1;
    public static String extraStateV = "";
    public static String sortOrder = "";

    /**
     * Scans the hosts in order and returns the first whose type equals the argument, or def when
     * none matches. It relies on hostTypes being at least as long as hostList. For type 1 it
     * returns index 0, because index 0 comes first even though indexes 6 and 7 also have type 1.
     */
    public static String getHostByType(int type, String def) {
        int i = 0;
        while (i < hostList.length) {
            if (type == hostTypes[i]) {
                return hostList[i];
            }
            i++;
        }
        return def;
    }

    /**
     * Lazy singleton; the first caller creates the instance.
     */
    public static MangaItalianoSource getInstance() {
        if (instance == null) {
            instance = new MangaItalianoSource();
        }
        return instance;
    }

    public static int getHostType(String link) {
        String base = AppHelper.extractBaseUrl(link, "https://mangaeden.com").replace("https", "http").replace("//www.", "//");
        for (int i = 0; i < hostList.length; i++) {
            if (hostList[i].replace("https", "http").replace("//www.", "//").equalsIgnoreCase(base)) {
                return hostTypes[i];
            }
        }
        return defaultHostType;
    }

    /**
     * Cancels every pending job of this app's JobScheduler, not only the one created by
     * scheduleUpdateJob. getSystemService(Class) needs API 23, hence the annotation.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public void cancelScheduledJobs(Context ctx) {
        JobScheduler scheduler = ctx.getSystemService(JobScheduler.class);
        scheduler.cancelAll();
    }

    /**
     * Collects titles from two home pages. The result is empty when useHostUpdated is off.
     * Duplicates keep their first position.
     */
    public ArrayList<String> fetchTitleNames() {
        // Each source has its own try block, so a failure on the first page still lets the second
        // page add its titles.
        ArrayList<String> titles = new ArrayList<>();
        if (!AppHelper.useHostUpdated) {
            return titles;
        }
        try {
            HtmlSource source = new HtmlSource("https://www.mangaeden.com/it/");
            Document doc = source.getDocumentFromFetch();
            // first() returns null when the page lacks the block; the next call then throws and
            // the catch below ends this source.
            Element home = doc.getElementsByClass("thumbNews").first();
            Iterator<Element> items = home.getElementsByClass("mangaUrl").iterator();
            while (items.hasNext()) {
                Element item = items.next();
                String text = item.text().trim();
                // Linear contains keeps the first occurrence and its position, at a cost that
                // grows with the square of the number of titles.
                if (!titles.contains(text)) {
                    titles.add(text);
                }
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
        try {
            HtmlSource source = new HtmlSource(MangaItalianoSource.newUpdateUrl);
            Document doc = source.getDocumentFromFetch();
            Element home = doc.getElementsByClass("direlist").first();
            Iterator<Element> items = home.getElementsByClass("bookinfo").iterator();
            while (items.hasNext()) {
                Element item = items.next();
                // The title comes from the first "bookname" element inside each item, rather than
                // from the item's whole text as on the first page.
                String text = item.getElementsByClass("bookname").first().text().trim();
                if (!titles.contains(text)) {
                    titles.add(text);
                }
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
        return titles;
    }

    /**
     * Fills info in place, in order: an early exit while the data is fresh; a remote cached copy;
     * an optional detail host; then scraping the title's page with the branch for its host type.
     * Later stages run only when earlier ones returned nothing usable. defaultLink is used when
     * the title has no entry in AppHelper.chapterNameMap.
     */
    public void updateMangaInfo(String name, MangaInfo info, String defaultLink) {
        // 3600000 * 3 is 10,800,000 ms, three hours. A title loaded two hours ago that already has
        // chapters returns at once with no network call; an empty chapter list always goes on.
        if (System.currentTimeMillis() - info.loadTime < 3600000 * 3 && info.chapterList.size() > 0) {
            return;
        }
        // Remote cache lookup, keyed by source name, title and the host type of defaultLink.
        MangaInfo cachedInfo = AppHelper.fetchMangaInfo("MangaItaliano", name, getHostType(defaultLink));
        // The cached copy is used only when it has chapters and its link is on one of the known
        // hosts.
        if (cachedInfo != null && cachedInfo.chapterList != null && cachedInfo.chapterList.size() > 0 && AppHelper.matchesAnyDomain(hostList, cachedInfo.link)) {
            // Each field keeps its current value when the cached one is blank, so a sparse cache
            // entry never erases known data.
            info.desc = AppHelper.isBlank(cachedInfo.desc) ? info.desc : cachedInfo.desc;
            info.rate = AppHelper.isBlank(cachedInfo.rate) ? info.rate : cachedInfo.rate;
            info.views = AppHelper.isBlank(cachedInfo.views) ? info.views : cachedInfo.views;
            info.genres = AppHelper.isBlank(cachedInfo.genres) ? info.genres : cachedInfo.genres;
            info.author = AppHelper.isBlank(cachedInfo.author) ? info.author : cachedInfo.author;
            info.imgLink = AppHelper.isBlank(cachedInfo.imgLink) ? info.imgLink : cachedInfo.imgLink;
            info.link = AppHelper.isBlank(cachedInfo.link) ? info.link : cachedInfo.link;
            info.isNew = false;
            info.updateDate = AppHelper.isBlank(cachedInfo.updateDate) ? info.updateDate : cachedInfo.updateDate;
            info.status = AppHelper.isBlank(cachedInfo.status) ? info.status : cachedInfo.status;
            info.chapter = AppHelper.isBlank(cachedInfo.chapter) ? info.chapter : cachedInfo.chapter;
            info.chapterLink = AppHelper.isBlank(cachedInfo.chapterLink) ? info.chapterLink : cachedInfo.chapterLink;
            // loadTime comes from the cache, so the three-hour window below is measured from when
            // that copy was made, not from now.
            info.loadTime = cachedInfo.loadTime;
            info.chapterList.clear();
            info.chapterList.addAll(cachedInfo.chapterList);
            // A fresh copy is saved locally only when the title is not yet stored, then ends the
            // call. A stale copy falls through to scraping, and the values merged above become the
            // defaults captured next.
            if (System.currentTimeMillis() - cachedInfo.loadTime < 3600000 * 3) {
                if (!MangaJsonStore.hasManga(name)) {
                    MangaJsonStore.saveManga(info);
                }
                return;
            }
        }
        // Snapshot of the current values. Each scraping branch overwrites only what it finds, and
        // the tail writes all of them back, so anything not found keeps its earlier value.
        String desc = info.desc;
        String rate = info.rate;
        String views = info.views;
        String genres = info.genres;
        String author = info.author;
        String imgLink = info.imgLink;
        String updateDate = info.updateDate;
        String status = info.status;
        String chapter = info.chapter;
        String chapterLink = info.chapterLink;
        String trimmedName = name.trim();
        List<ChapterInfo> list = new ArrayList<>();
        try {
            if (AppHelper.useDetailHost) {
                // The format arguments are the source name, the title link with its spaces
                // encoded, and the display name.
                String html = String.format(AppHelper.DETAIL_VIEW_URL, "MangaItaliano", AppHelper.urlEncodeSpaces(info.link), info.name);
                // The request has a 20-second timeout; a null or empty reply skips to scraping.
                html = AppHelper.fetchUrlWithTimeout(html, 20000);
                if (!(html == null || html.isEmpty())) {
                    MangaInfo detail = MangaJsonStore.parseManga(html);
                    // Accepted only with a non-empty chapter list. loadTime is not set on this
                    // path, so the three-hour check at the top of the method does not stop the
                    // next call.
                    if (detail.chapterList != null && detail.chapterList.size() > 0) {
                        info.desc = AppHelper.isBlank(detail.desc) ? info.desc : detail.desc;
                        info.rate = AppHelper.isBlank(detail.rate) ? info.rate : detail.rate;
                        info.views = AppHelper.isBlank(detail.views) ? info.views : detail.views;
                        info.genres = AppHelper.isBlank(detail.genres) ? info.genres : detail.genres;
                        info.author = AppHelper.isBlank(detail.author) ? info.author : detail.author;
                        info.imgLink = AppHelper.isBlank(detail.imgLink) ? info.imgLink : detail.imgLink;
                        info.link = AppHelper.isBlank(detail.link) ? info.link : detail.link;
                        info.isNew = false;
                        info.updateDate = AppHelper.isBlank(detail.updateDate) ? info.updateDate : detail.updateDate;
                        info.status = AppHelper.isBlank(detail.status) ? info.status : detail.status;
                        info.chapter = AppHelper.isBlank(detail.chapter) ? info.chapter : detail.chapter;
                        info.chapterLink = AppHelper.isBlank(detail.chapterLink) ? info.chapterLink : detail.chapterLink;
                        info.chapterList.clear();
                        info.chapterList.addAll(detail.chapterList);
                        if (!MangaJsonStore.hasManga(trimmedName)) {
                            MangaJsonStore.saveManga(info);
                        }
                        return;
                    }
                }
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
        String[] entry = null;
        // A blank name never looks up the map, and the page is taken from defaultLink.
        if (!AppHelper.isBlank(trimmedName) && AppHelper.chapterNameMap.containsKey(trimmedName)) {
            entry = AppHelper.chapterNameMap.get(trimmedName);
        }
        String mangaLink;
        if (entry != null && entry.length > 0) {
            // the last known link of the title, resolved against the host at the same position
            mangaLink = AppHelper.resolveUrl(hostList[entry.length - 1], entry[entry.length - 1]);
        } else {
            mangaLink = defaultLink;
        }
        // Without a link nothing is fetched and nothing is written back: info keeps whatever the
        // cache stage put in it.
        if (mangaLink != null && !mangaLink.isEmpty()) {
            try {
                // Base URL of the page, used below to turn relative image and chapter links into
                // absolute ones.
                String glink = AppHelper.extractBaseUrl(mangaLink, "https://mangaeden.com");
                int type = getHostType(mangaLink);
                // Type 0: genres and author are cut out of the text of the right-hand column with
                // greedy regexes. For "Autore X Artista Y Genere Azione Tipo Manga", the genres
                // become "Azione". The author step first removes everything up to "Autore", then
                // from "Artista" on, leaving "X" after trimming.
                if (type == 0) {
                    HtmlSource source = new HtmlSource(mangaLink);
                    Document doc = source.getDocumentFromFetch();
                    Element main = doc.body();
                    Element descElement = main.getElementById("mangaDescription");
                    Element image = main.getElementsByClass("mangaImage2").size() > 0 ? main.getElementsByClass("mangaImage2").first().getElementsByTag("img").first() : null;
                    desc = descElement.text();
                    genres = main.getElementById("rightContent").text().replaceAll(".*Genere", "").replaceAll("Tipo.*", "").trim();
                    author = main.getElementById("rightContent").text().replaceAll(".*Autore", "").replaceAll("Artista.*", "").replaceAll("Genere.*", "").trim();
                    if (image != null) {
                        imgLink = image.attr("src");
                        imgLink = AppHelper.resolveUrl(glink, imgLink);
                    }
                    // Rows are read in page order. The tail treats row 0 as the latest chapter, so
                    // the first row also supplies updateDate when none is known yet.
                    Iterator<Element> rows = doc.getElementsByTag("table").first().getElementsByTag("tbody").first().getElementsByTag("tr").iterator();
                    while (rows.hasNext()) {
                        Element row = rows.next();
                        Element anchor = row.getElementsByTag("a").first();
                        Element date = row.getElementsByClass("chapterDate").last();
                        if (updateDate.isEmpty()) {
                            updateDate = date.text();
                        }
                        String chapName = anchor.text();
                        // Chapter links of this type are always resolved against the fixed default
                        // base, not against glink.
                        String chapLink = AppHelper.resolveUrl("https://mangaeden.com", anchor.attr("href"));
                        String chapDate = date.text();
                        ChapterInfo ci = new ChapterInfo();
                        ci.name = chapName;
                        ci.link = chapLink;
                        ci.updateDate = chapDate;
                        list.add(ci);
                    }
                } else if (type == 9) {
                    ChapterFetcher.parseSiteDetails(info, mangaLink);
                    list.addAll(info.chapterList);
                    desc = info.desc;
                    rate = info.rate;
                    views = info.views;
                    genres = info.genres;
                    author = info.author;
                    imgLink = info.imgLink;
                    mangaLink = info.link;
                    updateDate = info.updateDate;
                    status = info.status;
                    chapter = info.chapter;
                    chapterLink = info.chapterLink;
                } else if (type == 3) {
                    HtmlSource source = new HtmlSource(mangaLink);
                    Document doc = source.getDocumentFromFetch();
                    imgLink = doc.getElementsByClass("thumbnail").first().getElementsByTag("img").first().attr("src");
                    String[] infos = doc.getElementsByClass("info").last().html().split("<br>");
                    for (String infoLine : infos) {
                        String infoText = Html.fromHtml(infoLine).toString();
                        if (infoText.startsWith("Author") || infoText.startsWith("Autore")) {
                            author = infoText.replaceFirst(".*:", "").trim();
                        }
                        if (infoText.startsWith("Synopsis") || infoText.startsWith("Trama")) {
                            desc = infoText.replaceFirst(".*:", "").trim();
                        }
                    }
                    Iterator<Element> rows = doc.getElementsByClass("list").first().getElementsByClass("element").iterator();
                    while (rows.hasNext()) {
                        Element row = rows.next();
                        Element anchor = row.getElementsByTag("a").first();
                        Element date = row.getElementsByClass("meta_r").first();
                        // The bracket expression is one character class, so the regex keeps only
                        // digits and the characters + ( ) | . ? and drops everything else.
                        // "Chapter 12.5" becomes "12.5", giving "Capitolo 12.5".
                        String chapName = "Capitolo " + anchor.text().trim().replaceAll("[^\\d+(()|(\\.\\d+)?)]", "");
                        String chapLink = anchor.attr("href");
                        chapLink = AppHelper.resolveUrl(AppHelper.extractBaseUrl(mangaLink, "https://mangaeden.com"), chapLink);
                        // Keeps only the text after the last space of the element's own text.
                        String chapDate = date.ownText().replaceAll(".* ", "");
                        if (updateDate.isEmpty()) {
                            updateDate = chapDate;
                        }
                        ChapterInfo ci = new ChapterInfo();
                        ci.name = chapName;
                        ci.link = chapLink;
                        ci.updateDate = chapDate;
                        list.add(ci);
                    }
                } else if (type == 4) {
                    HtmlSource source = new HtmlSource(mangaLink);
                    Document doc = source.getDocumentFromFetch();
                    Element cover = doc.getElementsByClass("text-center img-responsive img-rounded").first();
                    imgLink = cover.attr("src");
                    imgLink = AppHelper.resolveUrl(AppHelper.extractBaseUrl(mangaLink, "https://mangaeden.com"), imgLink);
                    for (String detailLine : AppHelper.stripHtml(doc.getElementsByClass("col-xs-8 col-md-8").first().html()).split("\n")) {
                        if (detailLine.startsWith("Autore")) {
                            author = detailLine.replaceFirst(".*:", "").trim();
                        }
                        if (detailLine.startsWith("Genere")) {
                            genres = detailLine.replaceFirst(".*:", "").trim();
                        }
                        if (detailLine.startsWith("Stato pubblicazione")) {
                            status = detailLine.replaceFirst(".*:", "").trim();
                        }
                    }
                    // The "Leggi altro" link text is removed from the description.
                    desc = doc.getElementsByClass("col-xs-12 col-md-12 hspace10").first().text().replace("Leggi altro", "").trim();
                    Iterator<Element> trs = doc.getElementsByClass("table-striped table-last table table-responsive").first().getElementsByTag("tr").iterator();
                    while (trs.hasNext()) {
                        Element anchor = trs.next().getElementsByTag("a").first();
                        if (anchor != null) {
                            String chapName = anchor.text().trim();
                            String chapLink = anchor.attr("href");
                            chapLink = AppHelper.resolveUrl(AppHelper.extractBaseUrl(mangaLink, "https://mangaeden.com"), chapLink);
                            ChapterInfo ci = new ChapterInfo();
                            ci.name = chapName;
                            ci.link = chapLink;
                            list.add(ci);
                        }
                    }
                } else if (type == 5) {
                    HtmlSource source = new HtmlSource(mangaLink);
                    Document doc = source.getDocumentFromFetch();
                    Element cover = doc.getElementsByClass("summary_image").first().getElementsByTag("img").first();
                    Element genresElement = doc.getElementsByClass("genres-content").first();
                    Element authorElement = doc.getElementsByClass("author-content").first();
                    Element summary = doc.getElementsByClass("summary__content").first();
                    imgLink = cover.attr("src");
                    imgLink = AppHelper.resolveUrl(AppHelper.extractBaseUrl(mangaLink, "https://mangaeden.com"), imgLink);
                    desc = summary.text().trim();
                    author = authorElement.text().trim();
                    genres = genresElement.text().trim();
                    for (Element row : doc.getElementsByClass("wp-manga-chapter ")) {
                        Element link = row.getElementsByTag("a").first();
                        if (link == null) {
                            continue;
                        }
                        Element date = row.getElementsByClass("chapter-release-date").first();
                        String chapName = link.text().trim();
                        String chapLink = link.attr("href");
                        chapLink = AppHelper.resolveUrl(AppHelper.extractBaseUrl(mangaLink, "https://mangaeden.com"), chapLink);
                        String chapDate = date.text().trim();
                        // An empty release date is stored as "oggi".
                        if (chapDate.isEmpty()) {
                            chapDate = "oggi";
                        }
                        ChapterInfo ci = new ChapterInfo();
                        ci.name = chapName;
                        ci.link = chapLink;
                        ci.updateDate = chapDate;
                        list.add(ci);
                    }
                } else {
                    HtmlSource source = new HtmlSource(mangaLink);
                    Document doc = source.getDocumentFromFetch();
                    Element cover = doc.getElementsByClass("comic-info").first().getElementsByTag("img").first();
                    Element descElement = doc.getElementById("noidungm");
                    Iterator<Element> metaRows = doc.getElementsByClass("meta-data").first().children().iterator();
                    while (metaRows.hasNext()) {
                        Element t = metaRows.next();
                        String linfo = AppHelper.getElementText(t, "");
                        if (linfo.startsWith("Generi:")) {
                            genres = linfo.replaceAll(".*:", "");
                        }
                        if (linfo.startsWith("Stato:")) {
                            status = linfo.replaceAll(".*:", "");
                        }
                        if (linfo.startsWith("Autore:")) {
                            author = linfo.replaceAll(".*:", "");
                        }
                        // Runs after the plain-text match above for the same label, so the value
                        // built from the child elements, joined with spaces and trimmed, is the
                        // one that remains.
                        if (linfo.startsWith("Generi:")) {
                            genres = AppHelper.joinHtmlChildren(t, " ", "").replaceAll(".*:", "").trim();
                        }
                    }
                    desc = AppHelper.getElementText(descElement, "");
                    // getElementText and getElementAttr take a default, "" here, as the value for
                    // a missing element or attribute.
                    imgLink = AppHelper.getElementAttr(cover, "src");
                    imgLink = AppHelper.resolveUrl(glink, imgLink);
                    Iterator<Element> chapterIterator = doc.getElementsByClass("chapters-wrapper").first().getElementsByClass("chapter").iterator();
                    while (chapterIterator.hasNext()) {
                        Element anchor = chapterIterator.next().getElementsByTag("a").first();
                        if (anchor == null) {
                            continue;
                        }
                        Element span = anchor.getElementsByTag("span").first();
                        Element date = anchor.getElementsByClass("chap-date").first();
                        String chapName = AppHelper.getElementText(span, "");
                        String chapLink = AppHelper.resolveUrl(glink, AppHelper.getElementAttr(anchor, "href"));
                        String chapDate = AppHelper.getElementText(date, "");
                        ChapterInfo ci = new ChapterInfo();
                        ci.name = chapName;
                        ci.link = chapLink;
                        ci.updateDate = chapDate;
                        list.add(ci);
                    }
                }
            } catch (Throwable th) {
                th.printStackTrace();
            }
            // The old chapter list is replaced only when this scrape found chapters; an empty
            // result keeps the previous list.
            if (list.size() > 0) {
                info.chapterList.clear();
                info.chapterList.addAll(list);
            }
            info.desc = desc;
            info.rate = rate;
            info.views = views;
            info.genres = genres;
            info.author = author;
            info.imgLink = imgLink;
            info.link = mangaLink;
            info.updateDate = updateDate;
            info.status = status;
            // Set to now even when scraping failed. With chapters still present from earlier, the
            // next call within three hours therefore returns early.
            info.loadTime = System.currentTimeMillis();
            info.isCompleted = AppHelper.matchesReservedLabel(info.status);
            // The first chapter is treated as the latest: it supplies chapter, chapterLink and,
            // when it has a date, updateDate.
            if (info.chapterList.size() > 0) {
                chapter = info.chapterList.get(0).name;
                chapterLink = info.chapterList.get(0).link;
                String upd = info.chapterList.get(0).updateDate;
                if (!AppHelper.isBlank(upd)) {
                    info.updateDate = upd;
                }
            }
            info.chapter = chapter;
            info.chapterLink = chapterLink;
            if (AppHelper.useInfoHost) {
                String data = MangaJsonStore.serializeManga(info);
                // The upload is keyed by the host type of the final link, which the type-9 branch
                // may have changed.
                AppHelper.postDataInBackground("MangaItaliano", trimmedName, getHostType(mangaLink), data);
            }
            // Saved locally only for a non-blank name, when this scrape found chapters and the
            // title is not stored yet.
            if (!AppHelper.isBlank(trimmedName) && list.size() > 0 && !MangaJsonStore.hasManga(trimmedName)) {
                MangaJsonStore.saveManga(info);
            }
        }
    }

    /**
     * Returns the page images of one chapter, or an empty list. A non-empty remote cached list
     * wins. Otherwise the branch for the URL's host type reads the image links. Each page is named
     * name/chapter/N.jpg with N counting from 1, and a page count that does not match the number
     * of images collected discards the whole result.
     */
    public List<ImageInfo> loadPages(String name, String chapter, String url) {
        List<ImageInfo> cached = AppHelper.fetchImageList("MangaItaliano", name, chapter, url);
        if (cached != null && cached.size() > 0) {
            return cached;
        }
        List<ImageInfo> result = new ArrayList<>();
        int pagesCount;
        try {
            String baseUrl = AppHelper.extractBaseUrl(url, "https://mangaeden.com");
            int type = getHostType(url);
            if (type == 0) {
                HtmlSource source = new HtmlSource(url);
                String html = source.getDocumentFromFetch().body().html();
                pagesCount = 0;
                int start2 = 1;
                // Type 0: scans the raw HTML for each `"fs": "//` marker. Adding 7 skips `"fs":
                // "`, so start2 lands on the "//" of a protocol-relative link, which is resolved
                // against baseUrl. Each link ends at the next `", "`.
                while (html.indexOf("\"fs\": \"//", start2) > 0) {
                    start2 = html.indexOf("\"fs\": \"//", start2) + 7;
                    int end2 = html.indexOf("\", \"", start2);
                    pagesCount++;
                    // The file name keeps word characters, the Cyrillic ranges, digits, "_", "/",
                    // "." and "-". A title "One Piece!" with chapter "10" gives
                    // "OnePiece/10/1.jpg" for page 1.
                    String page = (name + "/" + chapter + "/" + pagesCount + ".jpg").replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                    String imgLink = AppHelper.resolveUrl(baseUrl, html.substring(start2, end2));
                    ImageInfo ii = new ImageInfo();
                    ii.name = page;
                    ii.link = imgLink;
                    ii.iNum = pagesCount;
                    result.add(ii);
                }
            } else if (type == 9) {
                // Type 9: the chapter URL's host is first replaced with the current ninemangaHost
                // through hostPattern.
                result.addAll(ChapterFetcher.fetchPagesParallel(name, chapter, url.replaceFirst(hostPattern, ninemangaHost)));
                pagesCount = result.size();
            } else if (type == 3) {
                HtmlSource source = new HtmlSource(url);
                String html = source.getDocumentFromFetch().body().html();
                pagesCount = 0;
                int start = 1;
                // Type 3: the marker `"url":"` is 7 characters long, and each link ends at the
                // next `","`. JSON-escaped "\/" sequences become "/".
                while (html.indexOf("\"url\":\"", start) > 0) {
                    start = html.indexOf("\"url\":\"", start) + 7;
                    int end = html.indexOf("\",\"", start);
                    pagesCount++;
                    String name2 = (name + "/" + chapter + "/" + pagesCount + ".jpg").replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                    String imgLink = AppHelper.resolveUrl(baseUrl, html.substring(start, end).replaceAll("\\\\/", "/"));
                    ImageInfo ii2 = new ImageInfo();
                    ii2.name = name2;
                    ii2.link = imgLink;
                    ii2.iNum = pagesCount;
                    result.add(ii2);
                }
            } else if (type == 4) {
                HtmlSource source = new HtmlSource(url);
                String html = source.getDocumentFromFetch().body().html();
                pagesCount = 0;
                int start2 = 1;
                // Type 4: the marker `{"image":"` is 10 characters long, and each link is cut and
                // unescaped as in type 3.
                while (html.indexOf("{\"image\":\"", start2) > 0) {
                    start2 = html.indexOf("{\"image\":\"", start2) + 10;
                    int end2 = html.indexOf("\",\"", start2);
                    pagesCount++;
                    String page = (name + "/" + chapter + "/" + pagesCount + ".jpg").replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                    String imgLink = AppHelper.resolveUrl(baseUrl, html.substring(start2, end2).replaceAll("\\\\/", "/"));
                    ImageInfo ii3 = new ImageInfo();
                    ii3.name = page;
                    ii3.link = imgLink;
                    ii3.iNum = pagesCount;
                    result.add(ii3);
                }
            } else if (type == 5) {
                HtmlSource source = new HtmlSource(url);
                String html = source.getDocumentFromFetch().body().html();
                // Type 5: all links sit in one quoted JavaScript array. A missing token gives an
                // empty result with a count of 0.
                String token = "chapter_preloaded_images = [\"";
                int start = html.indexOf(token);
                if (start > 0) {
                    start += token.length();
                    int end = html.indexOf("\"]", start);
                    String[] imgs = html.substring(start, end).split("\",\"");
                    int curPage = 1;
                    for (String img : imgs) {
                        String page = (name + "/" + chapter + "/" + curPage + ".jpg").replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                        String link2 = AppHelper.resolveUrl(baseUrl, StringEscapeUtils.unescapeJava(img).replaceAll("\\\\/", "/"));
                        ImageInfo ii4 = new ImageInfo();
                        ii4.name = page;
                        ii4.link = link2;
                        ii4.iNum = curPage;
                        result.add(ii4);
                        curPage++;
                    }
                    pagesCount = result.size();
                } else {
                    pagesCount = 0;
                }
            } else {
                // Default branch: "?style=list" is appended unless already present, so that all
                // pages appear in one document.
                String pageUrl = !url.contains("?style=list") ? url + "?style=list" : url;
                HtmlSource source = new HtmlSource(pageUrl);
                Document doc = source.getDocumentFromFetch();
                Elements images = doc.body().getElementById("page").getElementsByTag("img");
                pagesCount = images.size();
                try {
                    int curPage = 1;
                    Iterator<Element> it = images.iterator();
                    while (it.hasNext()) {
                        Element image = it.next();
                        String page = (name + "/" + chapter + "/" + curPage + ".jpg").replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                        // data-src is preferred, and src is used only when it is blank.
                        String imgLink2 = AppHelper.getElementAttr(image, "data-src");
                        if (AppHelper.isBlank(imgLink2)) {
                            imgLink2 = AppHelper.getElementAttr(image, "src");
                        }
                        imgLink2 = AppHelper.resolveUrl(baseUrl, imgLink2);
                        ImageInfo ii5 = new ImageInfo();
                        ii5.name = page;
                        ii5.link = imgLink2;
                        ii5.iNum = curPage;
                        result.add(ii5);
                        curPage++;
                    }
                } catch (Throwable th) {
                    th.printStackTrace();
                }
            }
        } catch (Throwable th) {
            th.printStackTrace();
            // With nothing collected, result and pagesCount are both 0, so the check below passes
            // and an empty list is returned; with useHost on, it is also uploaded.
            pagesCount = 0;
        }
        // Ensures a partial chapter is never returned. With 20 images found but a failure after
        // 12, 12 differs from 20 and the result is empty.
        if (pagesCount != result.size()) return new ArrayList<>();
        if (AppHelper.useHost) {
            String data = MangaJsonStore.serializeImageList(result);
            AppHelper.postDataAsync("MangaItaliano", name, chapter, data);
        }
        return result;
    }

    /**
     * Loads the full title list into the shared AppHelper.mangaList, once per process. Later calls
     * return the same list object while it is non-empty. The class lock makes concurrent callers
     * run one after another, and AppHelper.mangaLoaded marks a load in progress.
     */
    public List<MangaInfo> loadMangaList() {
        synchronized (MangaItalianoSource.class) {
        if (AppHelper.mangaList.size() == 0 && AppHelper.mangaLoaded) {
            // another load is running: wait up to two minutes for it
            try {
                int i = 0;
                // Polls every 1000 ms, at most 120 times.
                while (i < 120000 && AppHelper.mangaLoaded) {
                    Thread.sleep(1000);
                    i += 1000;
                }
                return AppHelper.mangaList;
            } catch (Throwable th) {
                th.printStackTrace();
            }
        }
        if (AppHelper.mangaList.size() == 0) {
            // Set before any network work; it is cleared before the returns of both loading paths
            // below.
            AppHelper.mangaLoaded = true;
            try {
                if (AppHelper.useListHost) {
                    // The first listing link is sent, with its spaces encoded, to the list host;
                    // the reply is parsed as JSON. The timeout is 20 seconds.
                    String htmls = AppHelper.fetchUrlWithTimeout(String.format(AppHelper.MANGA_LIST_URL, "MangaItaliano", AppHelper.urlEncodeSpaces(hostSearchLinks[0])), 20000);
                    if (!(htmls == null || htmls.isEmpty())) {
                        List<MangaInfo> list = MangaJsonStore.parseMangaList(htmls);
                        if (list != null && list.size() > 0) {
                            // The HashSet drops entries that MangaInfo's equality treats as the
                            // same. The sort that follows restores a stable order, comparing names
                            // with case-sensitive String.compareTo.
                            Set<MangaInfo> set = new HashSet<>();
                            set.addAll(list);
                            AppHelper.mangaList.clear();
                            AppHelper.mangaList.addAll(set);
                            Collections.sort(AppHelper.mangaList, (p1, p2) -> p1.name.compareTo(p2.name));
                            // Names saved under the BLOCK preference are removed by exact name
                            // match.
                            List<String> blocks = AppHelper.getInstance().getPrefsHelper().getStringList("BLOCK");
                            List<MangaInfo> temp = new ArrayList<>();
                            for (MangaInfo mi : AppHelper.mangaList) {
                                if (blocks.contains(mi.name)) {
                                    temp.add(mi);
                                }
                            }
                            AppHelper.mangaList.removeAll(temp);
                            AppHelper.mangaLoaded = false;
                            return AppHelper.mangaList;
                        }
                    }
                }
            } catch (Throwable th) {
                th.printStackTrace();
            }
            // Synchronized because several pool threads call put at the same time.
            Map<String, List<MangaInfo>> listsByHost = Collections.synchronizedMap(new HashMap<>());
            try {
                int nCoreThreads = AppHelper.CORE_POOL_SIZE;
                int maxConcurrentTasks = AppHelper.QUEUE_SIZE;
                // With an unbounded LinkedBlockingQueue the pool never grows beyond its core
                // threads, so maxConcurrentTasks takes effect only when the queue refuses work.
                // Idle threads beyond the core time out after one minute.
                ThreadPoolExecutor ex = new ThreadPoolExecutor(nCoreThreads, maxConcurrentTasks, 1, TimeUnit.MINUTES, new LinkedBlockingQueue<Runnable>());
                int index = 0;
                while (index < hostSearchLinks.length) {
                    // Only hosts whose template type is 2 get a scraping task.
                    if (hostTypes[index] == 2) {
                        final int finalIndex = index;
                        Runnable r = new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    List<MangaInfo> list = new ArrayList<>();
                                    String host = hostList[finalIndex];
                                    String link = hostSearchLinks[finalIndex];
                                    if (AppHelper.isBlank(link)) {
                                        return;
                                    }
                                    HtmlSource htmlSource = new HtmlSource(link);
                                    String htmls = htmlSource.fetchHtmlDefault();
                                    Document doc = Jsoup.parse(htmls);
                                    Element mb = doc.body();
                                    int type = hostTypes[finalIndex];
                                    // templates 1 and 3 collect nothing from this page
                                    if (type != 1 && type != 3) {
                                        // Every anchor on the page becomes a candidate title.
                                        // Empty hrefs are skipped, relative links are resolved
                                        // against the host, and blank names are dropped.
                                        for (Element e : mb.getElementsByTag("a")) {
                                            MangaInfo mi = new MangaInfo();
                                            mi.name = e.text().trim();
                                            mi.link = e.attr("href").trim();
                                            if (mi.link.isEmpty()) {
                                                continue;
                                            }
                                            mi.link = AppHelper.resolveUrl(host, mi.link);
                                            if (!AppHelper.isBlank(mi.name)) {
                                                list.add(mi);
                                            }
                                        }
                                    }
                                    // Results are keyed by host string, so two identical entries
                                    // in hostList share one map slot.
                                    listsByHost.put(host, list);
                                } catch (Throwable th) {
                                    th.printStackTrace();
                                }
                            }
                        };
                        ex.execute(r);
                    }
                    index++;
                }
                ex.shutdown();
                // Waits at most three minutes. A task still running after that is not waited for,
                // and its list appears in the map only if it finishes before the merge reads it.
                ex.awaitTermination(3, TimeUnit.MINUTES);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            try {
                List<MangaInfo> merged = new ArrayList<>();
                // Hosts are merged in hostList order, so when names clash the title from the
                // earlier host wins, ignoring case. For "Naruto" from index 2 and "NARUTO" from
                // index 5, only the index-2 entry is kept.
                for (String host : hostList) {
                    if (listsByHost.containsKey(host)) {
                        List<MangaInfo> list = listsByHost.get(host);
                        for (MangaInfo mi : list) {
                            if (mi != null && !AppHelper.isBlank(mi.name) && !AppHelper.isBlank(mi.link)) {
                                boolean found = false;
                                for (MangaInfo m : merged) {
                                    if (m.name.equalsIgnoreCase(mi.name)) {
                                        found = true;
                                        break;
                                    }
                                }

                                if (!found) {
                                    merged.add(mi);
                                }
                            }
                        }
                    }
                }
                Set<MangaInfo> set = new HashSet<>();
                set.addAll(merged);
                AppHelper.mangaList.clear();
                AppHelper.mangaList.addAll(set);
                Collections.sort(AppHelper.mangaList, (p1, p2) -> p1.name.compareTo(p2.name));
            } catch (Throwable th) {
                th.printStackTrace();
            }
            try {
                List<String> blocks = AppHelper.getInstance().getPrefsHelper().getStringList("BLOCK");
                // Same block filtering as on the list-host path.
                if (blocks.size() > 0) {
                    List<MangaInfo> temp = new ArrayList<>();
                    for (MangaInfo mi : AppHelper.mangaList) {
                        if (blocks.contains(mi.name)) {
                            temp.add(mi);
                        }
                    }
                    AppHelper.mangaList.removeAll(temp);
                }
            } catch (Throwable th) {
                th.printStackTrace();
            }
        }
        AppHelper.mangaLoaded = false;
        return AppHelper.mangaList;
        }
    }

    /**
     * Reads the remote config as KEY:value lines and applies each recognized key to a static field
     * here or in AppHelper; a later line with the same key overrides an earlier one. Values are
     * the rest of the line after the key and are not trimmed, except for API_GET_IMAGE. Flags
     * become true only for "YES" in any letter case. After the loop, homeTemplate is chosen from
     * listTemplate by host reachability.
     */
    public void applyRemoteConfig() {
        String htmls = AppHelper.fetchUrlWithTimeout(italianFile, 5000);
        String[] ss = htmls.split("\n");
        // Every line is tested against every key. The colon in each key keeps keys that share a
        // stem apart: "HTTP_ACCEPT_LANGUAGE:x" does not match "HTTP_ACCEPT:", and
        // "USE_HOST_API:YES" does not match "USE_HOST:".
        for (String s : ss) {
            int index;
            if (s.startsWith("EXCEPT_LINK:")) {
                index = "EXCEPT_LINK:".length();
                AppHelper.BLOCKED_HOSTS = s.substring(index);
            }
            if (s.startsWith("EXCEPT_TEXT:")) {
                index = "EXCEPT_TEXT:".length();
                AppHelper.TITLE_MARKER = s.substring(index);
            }
            if (s.startsWith("USER_AGENT:")) {
                index = "USER_AGENT:".length();
                // The user agent is stored under the fixed default base URL.
                AppHelper.putUserAgent("https://mangaeden.com", s.substring(index));
            }
            if (s.startsWith("HOST_X_REQUEST:")) {
                index = "HOST_X_REQUEST:".length();
                AppHelper.EMPTY_TEXT = s.substring(index);
            }
            if (s.startsWith("STRING_CAPCHA:")) {
                index = "STRING_CAPCHA:".length();
                AppHelper.CAPTCHA_PATH = s.substring(index);
            }
            if (s.startsWith("STRING_5SECOND:")) {
                index = "STRING_5SECOND:".length();
                AppHelper.CLOUDFLARE_MARKERS = s.substring(index);
            }
            if (s.startsWith("USE_HOME_TEMPLATE:")) {
                index = "USE_HOME_TEMPLATE:".length();
                homeTemplate = s.substring(index);
            }
            // Sets the order of template types tried after the loop.
            if (s.startsWith("LIST_HOME_TEMPLATE:")) {
                index = "LIST_HOME_TEMPLATE:".length();
                listTemplate = s.substring(index);
            }
            if (s.startsWith("COOKIE:")) {
                index = "COOKIE:".length();
                useCookie = s.substring(index).equalsIgnoreCase("YES");
            }
            if (s.startsWith("NUMBER_PAGE:")) {
                index = "NUMBER_PAGE:".length();
                AppHelper.DEFAULT_PAGE_SIZE_TEXT = s.substring(index);
            }
            if (s.startsWith("HOST_REPLACE:")) {
                index = "HOST_REPLACE:".length();
                AppHelper.hostReplace = s.substring(index);
            }
            if (s.startsWith("IMAGE_TEXT:")) {
                index = "IMAGE_TEXT:".length();
                imageHost = s.substring(index);
            }
            if (s.startsWith("SHOW_SPLASH_ADS:")) {
                index = "SHOW_SPLASH_ADS:".length();
                AppHelper.showSplashAds = s.substring(index).equalsIgnoreCase("YES");
            }
            if (s.startsWith("HTTP_ACCEPT:")) {
                index = "HTTP_ACCEPT:".length();
                AppHelper.ACCEPT_HEADER = s.substring(index);
            }
            if (s.startsWith("HTTP_ACCEPT_LANGUAGE:")) {
                index = "HTTP_ACCEPT_LANGUAGE:".length();
                AppHelper.ACCEPT_ALL = s.substring(index);
            }
            if (s.startsWith("USE_HOST:")) {
                index = "USE_HOST:".length();
                AppHelper.useHost = s.substring(index).equalsIgnoreCase("YES");
            }
            if (s.startsWith("USE_INFO_HOST:")) {
                index = "USE_INFO_HOST:".length();
                AppHelper.useInfoHost = s.substring(index).equalsIgnoreCase("YES");
            }
            if (s.startsWith("USE_HOST_UPDATED:")) {
                index = "USE_HOST_UPDATED:".length();
                AppHelper.useHostUpdated = s.substring(index).equalsIgnoreCase("YES");
            }
            if (s.startsWith("USE_LIST_HOST:")) {
                index = "USE_LIST_HOST:".length();
                AppHelper.useListHost = s.substring(index).equalsIgnoreCase("YES");
            }
            if (s.startsWith("USE_HOST_REDIRECT:")) {
                index = "USE_HOST_REDIRECT:".length();
                AppHelper.useHostRedirect = s.substring(index).equalsIgnoreCase("YES");
            }
            if (s.startsWith("USE_DETAIL_HOST:")) {
                index = "USE_DETAIL_HOST:".length();
                AppHelper.useDetailHost = s.substring(index).equalsIgnoreCase("YES");
            }
            if (s.startsWith("AUTO_SYNC:")) {
                index = "AUTO_SYNC:".length();
                AppHelper.autoSync = s.substring(index).equalsIgnoreCase("YES");
            }
            if (s.startsWith("USE_HOST_API:")) {
                index = "USE_HOST_API:".length();
                useHostApi = s.substring(index).equalsIgnoreCase("YES");
            }
            if (s.startsWith("HOST_X_REQUEST:")) {
                index = "HOST_X_REQUEST:".length();
                AppHelper.EMPTY_TEXT = s.substring(index);
            }
            if (s.startsWith("API_GET_IMAGE:")) {
                index = "API_GET_IMAGE:".length();
                String aS = s.substring(index).trim();
                // The value must be a decimal integer. A blank value keeps the current limit.
                if (aS.length() > 0) {
                    imageApiLimit = (int) Integer.parseInt(aS);
                }
            }
            if (s.startsWith("USE_INTERCEPT:")) {
                index = "USE_INTERCEPT:".length();
                AppHelper.useIntercept = s.substring(index).equalsIgnoreCase("YES");
            }
            if (s.startsWith("TEXT:")) {
                index = "TEXT:".length();
                AppHelper.TITLE_MARKER = s.substring(index);
            }
            // hostPattern is used by both HOST_URL_CHANGE keys, so HOST_FORMAT_OLD must come
            // before them in the file to affect their rewrites.
            if (s.startsWith("HOST_FORMAT_OLD:")) {
                index = "HOST_FORMAT_OLD:".length();
                hostPattern = s.substring(index);
            }
            // Moves every URL for the type-9 family to the new host. Fields holding a full URL
            // keep their path and swap only the part matched by hostPattern, while the index,
            // status and name-search URLs are rebuilt from the new base.
            if (s.startsWith("HOST_URL_CHANGE_9:")) {
                index = "HOST_URL_CHANGE_9:".length();
                ninemangaHost = s.substring(index);
                authorSearchUrl = authorSearchUrl.replaceFirst(hostPattern, ninemangaHost);
                ninemangaBase = ninemangaBase.replaceFirst(hostPattern, ninemangaHost);
                indexUrls = new String[]{ninemangaBase + "/category/index", ninemangaBase + "/list/New-Update/", ninemangaBase + "/list/New-Book/"};
                statusUrls = new String[]{ninemangaBase + "/category/completed", ninemangaBase + "/category/updated"};
                nameSearchUrl = ninemangaBase + "/search/?name_sel=begin&wd=";
                searchUrl = searchUrl.replaceFirst(hostPattern, ninemangaHost);
                categoryUrl = categoryUrl.replaceFirst(hostPattern, ninemangaHost);
                newUpdateUrl = newUpdateUrl.replaceFirst(hostPattern, ninemangaHost);
            }
            // Rewrites the author, page, search and base fields for the type-1 family with the
            // same host swap.
            if (s.startsWith("HOST_URL_CHANGE_1:")) {
                index = "HOST_URL_CHANGE_1:".length();
                mangaWorldHost = s.substring(index);
                mangaWorldAuthorUrl = mangaWorldAuthorUrl.replaceFirst(hostPattern, mangaWorldHost);
                mangaWorldPageUrl = mangaWorldPageUrl.replaceFirst(hostPattern, mangaWorldHost);
                mangaWorldSearchUrl = mangaWorldSearchUrl.replaceFirst(hostPattern, mangaWorldHost);
                mangaWorldBaseUrl = mangaWorldBaseUrl.replaceFirst(hostPattern, mangaWorldHost);
                mangaWorldAuthorUrl = mangaWorldAuthorUrl.replaceFirst(hostPattern, mangaWorldHost);
            }
            if (s.startsWith("CHECK_VALID_DATA:")) {
                index = "CHECK_VALID_DATA:".length();
                AppHelper.checkValidData = s.substring(index).equalsIgnoreCase("YES");
            }
            if (s.startsWith("LIST_MANGA_HOST:")) {
                index = "LIST_MANGA_HOST:".length();
                // LIST_MANGA_HOST, LIST_MANGA_LINK and LIST_MANGA_TEMPLATE replace arrays that
                // other methods index together, so the three lines must list the same hosts in the
                // same order.
                hostList = s.substring(index).split(";");
            }
            if (s.startsWith("LIST_MANGA_LINK:")) {
                index = "LIST_MANGA_LINK:".length();
                hostSearchLinks = s.substring(index).split(";");
            }
            if (s.startsWith("LIST_MANGA_BLOCK:")) {
                index = "LIST_MANGA_BLOCK:".length();
                // The block names are added to the stored BLOCK list without duplicates, and the
                // list is written back.
                List<String> list = Arrays.asList(s.substring(index).split(";"));
                if (list.size() > 0) {
                    List<String> blocks = AppHelper.getInstance().getPrefs(AppHelper.getInstance().getCurrentActivity()).getStringList("BLOCK");
                    for (String b : list) {
                        if (!blocks.contains(b)) {
                            blocks.add(b);
                        }
                    }
                    AppHelper.getInstance().getPrefs(AppHelper.getInstance().getCurrentActivity()).putStringList("BLOCK", blocks);
                }
            }
            if (s.startsWith("LIST_MANGA_TEMPLATE:")) {
                index = "LIST_MANGA_TEMPLATE:".length();
                // Parsed into a local array that replaces hostTypes only when every entry parses.
                // "1;0;x" throws on the third value and leaves the old array in place.
                String[] values = s.substring(index).split(";");
                try {
                    int[] hostTypes = new int[values.length];
                    for (int i = 0; i < values.length; i++) {
                        hostTypes[i] = Integer.parseInt(values[i]);
                    }
                    MangaItalianoSource.hostTypes = hostTypes;
                } catch (Throwable th) {
                    th.printStackTrace();
                }
            }
            if (s.startsWith("CONTAINS_TEXT:")) {
                index = "CONTAINS_TEXT:".length();
                AppHelper.HTML_END_MARKER = s.substring(index);
            }
            if (s.startsWith("UNCONTAINS_TEXT:")) {
                index = "UNCONTAINS_TEXT:".length();
                AppHelper.MOVING_MESSAGE = s.substring(index);
            }
            if (s.startsWith("LINK:")) {
                index = "LINK:".length();
                dataDir = s.substring(index);
            }
        }
        // use the first listed template whose host is reachable
        String[] templates = listTemplate.split(";");
        for (String template : templates) {
            try {
                // An unknown type yields "" and is skipped, and an entry that does not parse is
                // skipped too. With "1;0;9", if the type-1 host is unreachable and the type-0 host
                // responds, homeTemplate becomes "0". If none responds, homeTemplate keeps its
                // earlier value.
                String host = getHostByType(Integer.parseInt(template), "");
                if (!AppHelper.isBlank(host) && AppHelper.isReachable(host)) {
                    homeTemplate = template;
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * For a followed title, refreshes its details and flags it new when the latest chapter
     * changed, and answers whether it is flagged new. Titles already new or completed return true
     * without fetching; any failure returns false.
     */
    public boolean refreshManga(String name) {
        try {
            // The stored copy of the title.
            MangaInfo info = MangaJsonStore.loadManga(name);
            if (!info.isNew && !info.isCompleted) {
                if (info.link.isEmpty()) {
                    return false;
                }
                // Updates this in-memory copy. updateMangaInfo saves only titles not yet stored,
                // so the stored copy keeps its older chapters for the comparison below.
                updateMangaInfo(name, info, info.link);
                // An empty chapter list after the update throws here, and the catch returns false.
                String lastChapter = info.chapterList.get(0).name;
                MangaInfo reloaded = MangaJsonStore.loadManga(name);
                if (reloaded.chapterList.size() > 0) {
                    // A first chapter whose name differs from the stored one means a new chapter
                    // arrived. For example, "Capitolo 12" now against a stored "Capitolo 11" flags
                    // the title.
                    if (!lastChapter.isEmpty() && !lastChapter.equalsIgnoreCase(reloaded.chapterList.get(0).name)) {
                        info = AppHelper.getInstance().mergeMangaInfo(info);
                        info.isNew = true;
                        MangaJsonStore.saveManga(info);
                    }
                } else {
                    info = AppHelper.getInstance().mergeMangaInfo(info);
                    info.isNew = true;
                    MangaJsonStore.saveManga(info);
                }
                AppHelper.saveDate(AppHelper.getInstance().getCurrentActivity(), name, info.updateDate);
                // True when this refresh marked the title new.
                return info.isNew;
            }
            return true;
        } catch (Throwable th) {
            th.printStackTrace();
            return false;
        }
    }

    /**
     * Restores a backup map into preferences and reports progress to the listener from 0 to 100.
     * While isKeepMenu is false, the five name lists are merged first, then progress 50 is
     * reported. After that, title records and other settings are written through one editor and
     * committed at the end. A null map does nothing.
     */
    public void restoreBackup(HashMap<String, ?> hashMap, ProgressListener listener) {
        if (hashMap == null) {
            return;
        }
        try {
            if (!AppHelper.getInstance().isKeepMenu(MyApplication.getContext())) {
                AppHelper.getInstance().mergeStringList(hashMap, "FAVORITES");
                AppHelper.getInstance().mergeStringList(hashMap, "FOLLOW");
                AppHelper.getInstance().mergeStringList(hashMap, "BLOCK");
                AppHelper.getInstance().mergeStringList(hashMap, "DOWNLOAD");
                AppHelper.getInstance().mergeStringList(hashMap, "RECENT");
            }
            if (listener != null) {
                listener.onProgressUpdate(50);
            }
            // Union of all five lists after the merge. A title record is restored only when its
            // name appears in one of them.
            List<String> lists = AppHelper.getInstance().getPrefsHelper().getStringList("FAVORITES");
            lists.addAll(AppHelper.getInstance().getPrefsHelper().getStringList("FOLLOW"));
            lists.addAll(AppHelper.getInstance().getPrefsHelper().getStringList("BLOCK"));
            lists.addAll(AppHelper.getInstance().getPrefsHelper().getStringList("DOWNLOAD"));
            lists.addAll(AppHelper.getInstance().getPrefsHelper().getStringList("RECENT"));
            SharedPreferences.Editor editor = AppHelper.getInstance().getPrefsHelper().edit();
            int size = hashMap.keySet().size();
            String[] array = hashMap.keySet().toArray(new String[0]);
            int length = array.length;
            int done = 0;
            for (int i = 0; i < length; i += 1) {
                String key = array[i];
                Object value = hashMap.get(key);
                // Keys of the form "MANGA-<name>" hold a title's JSON.
                if (key.startsWith("MANGA-")) {
                    if (lists.contains(key.replaceFirst("MANGA-", ""))) {
                        String json = (String) value;
                        try {
                            String mangaName = key.replaceFirst("MANGA-", "");
                            List<String> downlist = AppHelper.getInstance().getPrefsHelper().getStringList("DOWNLOAD");
                            // An existing stored title is overwritten from the backup only when it
                            // is not in DOWNLOAD. A title not yet stored gets the raw JSON as it
                            // is.
                            if (MangaJsonStore.hasManga(mangaName)) {
                                if (!downlist.contains(mangaName)) {
                                    MangaInfo mi = MangaJsonStore.parseManga(json);
                                    if (mi != null && !mi.name.isEmpty()) {
                                        MangaJsonStore.saveMangaToEditor(mi, editor);
                                    }
                                }
                            } else {
                                editor.putString("MANGA-" + mangaName, json);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else if (AppHelper.getInstance().getPrefsHelper() == null || !AppHelper.getInstance().getPrefsHelper().hasKey(key)) {
                    try {
                        // The value is tried as an Integer, then a Boolean, then a String. Any
                        // other type fails all three casts, is printed and skipped.
                        editor.putInt(key, ((Integer) value).intValue());
                    } catch (ClassCastException unused) {
                        try {
                            editor.putBoolean(key, ((Boolean) value).booleanValue());
                        } catch (ClassCastException unused2) {
                            try {
                                editor.putString(key, (String) value);
                            } catch (ClassCastException e2) {
                                e2.printStackTrace();
                            }
                        }
                    }
                }
                done++;
                // Progress runs from 50 to 100 and is reported whenever the integer percentage of
                // the second half is a multiple of 5. With 20 keys, done = 2 gives 100 / 20 = 5
                // and reports 55, while done = 1 gives 2 and reports nothing. An empty map never
                // enters the loop, so size is never 0 here.
                int progress = done * 50;
                if ((progress / size) % 5 == 0 && listener != null) {
                    listener.onProgressUpdate((progress / size) + 50);
                }
            }
            // commit writes synchronously and returns only after the values are stored.
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    public void scheduleUpdateJob(Context ctx) {
        ComponentName componentName = new ComponentName(ctx, MangaJobService.class);
        // Job id 0 with MangaJobService as the component. The job has no periodic setting, so it
        // runs once per scheduling.
        JobInfo.Builder builder = new JobInfo.Builder(0, componentName);
        // Runs no sooner than 3 hours (10,800,000 ms) and no later than 5 hours (18,000,000 ms)
        // from now.
        builder.setMinimumLatency(3600000 * 3);
        builder.setOverrideDeadline(3600000 * 5);
        JobScheduler scheduler = ctx.getSystemService(JobScheduler.class);
        try {
            // Cancels all pending jobs first, so this job is the only one left pending.
            scheduler.cancelAll();
        } catch (Throwable th) {
            th.printStackTrace();
        }
        scheduler.schedule(builder.build());
    }

    public void syncAccount(Context context) {
        // Account key from the app's private "MangaItalianoInfo" preferences. It is "" when no
        // email has been saved.
        String email = context.getSharedPreferences("MangaItalianoInfo", Context.MODE_PRIVATE).getString("Email", "");
        final HashMap<String, ?> data = AppHelper.loadAccountData("MangaItaliano", email);
        // Remote data is restored before the backup, so the backup already contains the merged
        // state. A null result makes restoreBackup return without changes.
        restoreBackup(data, null);
        boolean done = AppHelper.backupAccountData("MangaItaliano", email);
        if (done) {
            // Cleared only after a successful backup. With the flag off, the next restoreBackup
            // merges the five name lists again.
            AppHelper.getInstance().setKeepMenu(context, false);
        }
    }
}
