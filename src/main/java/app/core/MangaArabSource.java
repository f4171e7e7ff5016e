/*
 * Fetches title details, chapter lists and page images for a group of Arabic-language manga hosts,
 * and stores the results. Each fetch asks a remote helper service through AppHelper first and
 * scrapes the host's HTML with jsoup only when that yields nothing, choosing the parsing layout
 * from getSourceType, which maps a URL's host to a template number. applyConfig reads a remote
 * line-based config that rewrites the static hosts, URL formats, templates and many AppHelper
 * flags that the other methods read, so settings only take effect for calls made after it runs.
 * getMangaList fills the shared AppHelper.mangaList under a class lock, refreshManga wraps
 * updateManga to detect new chapters, and restoreBackup and syncFromServer merge saved
 * preferences.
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
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import man.appworld.AppHelper;
import man.appworld.HtmlSource;
import man.appworld.MyApplication;
import man.appworld.ar.service.MangaJobService;
import man.appworld.module.MangaInfo;
import man.appworld.module.MangaInfo.ChapterInfo;
import man.appworld.module.MangaInfo.ImageInfo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Nearly all state is static and shared by every instance, so changes made by applyConfig are seen
 * by all callers; getInstance creates one instance lazily on its first call.
 */
public class MangaArabSource {

    public static final String mapFile = AppHelper.SETTING_DATA_URL + "map_arabic.tvt";
    
    /**
     * The %s placeholders take a tag and a sortOptions value, for example formatting with
     * sortOptions[2] ends the path with order:views|; the scheme and host prefix is rewritten by
     * HOST_URL_CHANGE in applyConfig.
     */
    public static String orderUrlFormat = "https://manga.ae/manga/order:%s|";
    public static String tagOrderUrlFormat = "https://manga.ae/manga/tag:%s|order:%s|";
    /**
     * Takes a page number, giving for example page:3.
     */
    public static String pageFormat = "page:%d";
    public static String baseUrl = "https://manga.ae";
    public static String hostUrl = "https://manga.ae";
    public static String mangaUrl = "https://manga.ae/manga";
    /**
     * getPopularTitles formats this with page numbers 1 to 4.
     */
    public static String releaseDateUrlFormat = "https://manga.ae/manga/page:%d|order:release_date";
    public static String searchUrlFormat = "search:%s|";
    /**
     * Regex matching a scheme, "://" and the host characters up to the first slash; applyConfig
     * uses it with replaceFirst, so on the manga URL only the scheme and host are swapped and
     * /manga is kept.
     */
    public static String hostPattern = "(http|https):\\/\\/([\\w\\d\\.-]|:\\/\\/)+";
    /**
     * Holds the host most recently set by HOST_URL_CHANGE; it starts equal to hostUrl.
     */
    public static String currentHost = "https://manga.ae";
    /**
     * Line-based config read by applyConfig.
     */
    public static String arabicFile = AppHelper.SETTING_CONFIG_URL + "arabic.tvt";
    public static List<String> blockedTags = Arrays.asList("18+", "جوشي", "ايتشي", "سينين");
    /**
     * Overwritten by an API_GET_IMAGE config line when that line has a value.
     */
    public static int apiGetImage = 1;
    /**
     * Set from a LINK: config line.
     */
    public static String linkText = "";
    
    /**
     * Index i pairs with listTemplate[i] in getSourceType and with listLinks[i]. Entry 0 holds the
     * value of hostUrl when the class was initialized, so later reassigning hostUrl does not
     * change it; only LIST_MANGA_HOST replaces this array.
     */
    public static String[] hostList = new String[] { hostUrl, "http://gmanga.me", "https://mangaforall.com", "https://mangaae.com" };
    /**
     * getMangaList sends only entry 0 to the list service.
     */
    public static String[] listLinks = new String[] { hostUrl + "/manga", "http://gmanga.me/mangas", "", "" };
    public static String[] arabicGenres = new String[] {
        "أكشن",
        "مغامرة",
        "كوميديا",
        "دراما",
        "خيال",
        "شونين",
        "فوق الطبيعة",
        "فنون قتالية",
        "غموض",
        "دوجينشي",
        "رعب",
        "ميكانيك",
        "إطلاقة واحدة",
        "نفسي",
        "رومانسي",
        "حياة مدرسية",
        "خيال علمي",
        "شوجو",
        "جزء من الحياة",
        "رياضي",
        "مأساة",
        "سينين",
        "تاريخي",
        "ايسكاي",
        "جوشي",
        "ايتشي",
        "ويب تونز",
        "مانهوا كورية",
        "كوميكس",
        "مانجا عربية",
        "مانوا صينية",
        "حريم"
        };
    /**
     * Both genre arrays hold 32 entries.
     */
    public static String[] englishGenres = new String[] {
        "Action",
        "Adventure",
        "Comedy",
        "Drama",
        "Fantasy",
        "Shounen",
        "Supernatural",
        "Martial Arts",
        "Mystery",
        "Doujinshi",
        "Horror",
        "Mecha",
        "One-Shot",
        "Psychological",
        "Romance",
        "School-Life",
        "Sci-fi",
        "Shoujo",
        "Slice-of-Life",
        "Sports",
        "Tragedy",
        "Senin",
        "Historical",
        "Isekai",
        "Josei",
        "Ecchi",
        "Webtoons",
        "Korean-Manhwa",
        "Comics",
        "Arab-Manga",
        "Chinese-Manhua",
        "Harem"
        };
    /**
     * Template numbers chosen per hostList index: 1 and 2 select the dedicated parsing branches in
     * updateManga and getPages, and any other value falls to the default branch. getSourceType
     * reads listTemplate[i] for the matching hostList index, so the two arrays are read in step.
     */
    public static int[] listTemplate = new int[] { 0, 1, 2, 0 };
    /**
     * Returned for unmatched hosts; as 0 it selects the default parsing branch.
     */
    public static int unknownType = 0;
    /**
     * Values for the order placeholder in the URL formats above.
     */
    public static String[] sortOptions = new String[] {
        "english_name|arrange:plus",
        "chapter_count",
        "views",
        "release_date"
        };
    private static MangaArabSource instance;

    public static MangaArabSource getInstance() {
        if (instance == null) {
            instance = new MangaArabSource();
        }
        return instance;
    }

    public static int getSourceType(String url) {
        String baseUrl = AppHelper.extractBaseUrl(url, hostUrl)
                .replace("https", "http")
                .replace("//www.", "//");
        for (int i = 0; i < hostList.length; i++) {
            if (hostList[i].replace("https", "http").replace("//www.", "//")
                    .equalsIgnoreCase(baseUrl)) {
                return listTemplate[i];
            }
        }
        return unknownType;
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    public void cancelJobs(Context context) {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        scheduler.cancelAll();
    }

    /**
     * Reads pages 1–4 of the release-date listing and keeps titles in first-seen order without
     * duplicates. Any failure stops the loop but keeps the titles gathered so far. Returns empty
     * when useHostUpdated is off.
     */
    public ArrayList<String> getPopularTitles() {
        ArrayList<String> titles = new ArrayList<String>();
        if (!AppHelper.useHostUpdated) {
            return titles;
        }
        try {
            for (int i = 1; i < 5; i++) {
                String pageUrl = String.format(Locale.getDefault(),
                        releaseDateUrlFormat, i);
                HtmlSource parser = new HtmlSource(pageUrl);
                Element body = parser.getDocumentFromFetch();
                Elements containers = body.getElementsByClass("mangacontainer");
                for (Element item : containers) {
                    // A container with no element of class manga makes first() return null; the
                    // exception then ends the loop for all remaining pages.
                    String title = item.getElementsByClass("manga").first().text().trim();
                    if (!titles.contains(title)) {
                        titles.add(title);
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return titles;
    }

    /**
     * Refreshes info in place, trying up to three sources in turn: the info service, the detail
     * host's JSON, and finally scraping the page for the host's template. Fields are filled only
     * from non-blank values, so earlier data survives partial answers. It returns at once when
     * info was loaded less than three hours ago and already has chapters.
     */
    public void updateManga(String name, MangaInfo info, String fallbackUrl) {
        // 10800000 ms is three hours (3 × 60 × 60 × 1000).
        if (((System.currentTimeMillis() - info.loadTime) < 10800000L)
                && info.chapterList.size() > 0) {
            return;
        }
        MangaInfo fetched = AppHelper.fetchMangaInfo("MangaArab", name,
                getSourceType(fallbackUrl));
        // Service data is used only when it has chapters and its link lies on one of the hostList
        // domains.
        if (fetched != null && fetched.chapterList != null && fetched.chapterList.size() > 0
                && AppHelper.matchesAnyDomain(hostList, fetched.link)) {
            info.desc = (AppHelper.isBlank(fetched.desc)) ? info.desc : fetched.desc;
            info.rate = (AppHelper.isBlank(fetched.rate)) ? info.rate : fetched.rate;
            info.views = (AppHelper.isBlank(fetched.views)) ? info.views : fetched.views;
            info.genres = (AppHelper.isBlank(fetched.genres)) ? info.genres : fetched.genres;
            info.author = (AppHelper.isBlank(fetched.author)) ? info.author : fetched.author;
            info.imgLink = (AppHelper.isBlank(fetched.imgLink)) ? info.imgLink : fetched.imgLink;
            info.link = (AppHelper.isBlank(fetched.link)) ? info.link : fetched.link;
            info.isNew = false;
            info.updateDate = (AppHelper.isBlank(fetched.updateDate)) ? info.updateDate : fetched.updateDate;
            info.status = (AppHelper.isBlank(fetched.status)) ? info.status : fetched.status;
            info.chapter = (AppHelper.isBlank(fetched.chapter)) ? info.chapter : fetched.chapter;
            info.chapterLink = (AppHelper.isBlank(fetched.chapterLink)) ? info.chapterLink : fetched.chapterLink;
            // loadTime comes from the service, so the freshness check below and later three-hour
            // checks measure from when the service loaded it.
            info.loadTime = fetched.loadTime;
            info.chapterList.clear();
            info.chapterList.addAll(fetched.chapterList);
            // Stale service data is still merged into info, but control falls through so the
            // detail host or scraper can refresh it again.
            if ((System.currentTimeMillis() - fetched.loadTime) < 10800000L) {
                // Saves only when MangaJsonStore reports no stored entry for the name; an existing
                // entry is left as it is.
                if (!MangaJsonStore.hasManga(name)) {
                    MangaJsonStore.saveManga(info);
                }
                return;
            }
        }
        // Snapshot of the current values, which may already include the merged service data; each
        // scraping branch overwrites only the fields it parses and the rest are written back
        // unchanged.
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
        String note = info.note;
        List<ChapterInfo> chapters = new ArrayList<ChapterInfo>();
        String url = fallbackUrl;
        try {
            if (AppHelper.useDetailHost) {
                // DETAIL_VIEW_URL is filled with the source label, the link with spaces encoded,
                // and the name; the fetch below waits up to 20000 ms.
                String detailUrl = String.format(AppHelper.DETAIL_VIEW_URL,
                        "MangaArab", AppHelper.urlEncodeSpaces(info.link),
                        info.name);
                String json = AppHelper.fetchUrlWithTimeout(detailUrl,
                        20000);
                if (json != null && !json.isEmpty()) {
                    MangaInfo data = MangaJsonStore.parseManga(json);
                    // Unlike the service step this also copies note, leaves loadTime alone, and
                    // returns whenever chapters arrive, however old the data.
                    if (data.chapterList != null && data.chapterList.size() > 0) {
                        info.desc = (AppHelper.isBlank(data.desc)) ? info.desc : data.desc;
                        info.rate = (AppHelper.isBlank(data.rate)) ? info.rate : data.rate;
                        info.views = (AppHelper.isBlank(data.views)) ? info.views : data.views;
                        info.genres = (AppHelper.isBlank(data.genres)) ? info.genres : data.genres;
                        info.author = (AppHelper.isBlank(data.author)) ? info.author : data.author;
                        info.imgLink = (AppHelper.isBlank(data.imgLink)) ? info.imgLink : data.imgLink;
                        info.link = (AppHelper.isBlank(data.link)) ? info.link : data.link;
                        info.isNew = false;
                        info.updateDate = (AppHelper.isBlank(data.updateDate)) ? info.updateDate : data.updateDate;
                        info.status = (AppHelper.isBlank(data.status)) ? info.status : data.status;
                        info.chapter = (AppHelper.isBlank(data.chapter)) ? info.chapter : data.chapter;
                        info.chapterLink = (AppHelper.isBlank(data.chapterLink)) ? info.chapterLink : data.chapterLink;
                        info.note = (AppHelper.isBlank(data.note)) ? info.note : data.note;
                        info.chapterList.clear();
                        info.chapterList.addAll(data.chapterList);
                        if (!MangaJsonStore.hasManga(name)) {
                            MangaJsonStore.saveManga(info);
                        }
                        return;
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        String linkUrl = url;
        // A mapped name overrides the fallback URL with the last entry of its array, resolved
        // against hostList at the same position; for a two-entry array, hosts[1] is resolved
        // against hostList[1].
        if (!AppHelper.isBlank(name)
                && AppHelper.chapterNameMap.containsKey(name)) {
            String[] hosts = AppHelper.chapterNameMap.get(name);
            if ((hosts != null) && (hosts.length > 0)) {
                String host = hosts[hosts.length - 1];
                String resolved = AppHelper.resolveUrl(
                        hostList[hosts.length - 1], host);
                linkUrl = resolved;
            }
        }
        // With no link there is nothing to scrape, and info keeps whatever the service step
        // merged.
        if (linkUrl == null || linkUrl.isEmpty()) {
            return;
        }
        int type = getSourceType(linkUrl);
        // Base URL used to resolve the relative cover, chapter and page links below.
        String host = AppHelper.extractBaseUrl(linkUrl, hostUrl);
        if (type == 2) {
            try {
                HtmlSource parser = new HtmlSource(linkUrl);
                Document body = parser.getDocumentFromFetch();
                // the series data is embedded in the page as a script payload
                String script = body.body().html();
                // 21 is the length of "app.PushExtraPayload(", so start points just past the
                // opening parenthesis; if the marker is missing indexOf gives -1, start becomes
                // 20, and the failed parse is caught below.
                int start = script.indexOf("app.PushExtraPayload(") + 21;
                // The payload ends at the first ");" after start.
                int end = script.indexOf(");", start);
                String json = script.substring(start, end);
                JSONObject root = new JSONObject(json);
                JSONObject series = root.getJSONObject("series");
                author = series.getString("author");
                status = series.getString("state");
                desc = series.getString("summary");
                // Genre names are joined with ", " in the order the genres object's keys iterate.
                genres = "";
                JSONObject genresObj = series.getJSONObject("genres");
                Iterator<String> keys = genresObj.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    String value = genresObj.getString(key);
                    if (!genres.isEmpty()) {
                        genres += ", ";
                    }
                    genres += value;
                }
                // The cover from the page is used only when none is known yet; the same rule holds
                // in the other branches.
                if (imgLink == null || imgLink.isEmpty()) {
                    String img = series.getString("photo");
                    img = AppHelper.resolveUrl(host, img);
                    imgLink = img;
                }
                // Cleared so the first chapter's updated_at becomes the title's update date.
                updateDate = "";
                JSONArray array = series.getJSONArray("chapters");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    String date = item.getString("updated_at");
                    int number = item.getInt("number");
                    // Chapter names take the form "<title> : <number>".
                    String title = item.getString("title") + " : " + number;
                    JSONArray translations = item
                            .getJSONArray("translations");
                    // Each chapter links to its first translation's slug; an exception here stops
                    // the loop, but chapters already collected are still applied after the
                    // branches.
                    JSONObject first = translations.getJSONObject(0);
                    String slug = first.getString("slug");
                    String chapLink = AppHelper.resolveUrl(host, slug);
                    if (updateDate.isEmpty()) {
                        updateDate = date;
                    }
                    ChapterInfo chap = new ChapterInfo();
                    chap.name = (title);
                    chap.link = (chapLink);
                    chap.updateDate = (date);
                    chapters.add(chap);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        } else if (type == 1) {
            // Unlike the type 2 branch, this branch and the default one have no catch of their
            // own, so a missing element throws out of updateManga.
            HtmlSource parser = new HtmlSource(linkUrl);
            Document doc = parser.getDocumentFromFetch();
            Element body = doc.body();
            Elements infoElems = body.getElementsByClass("summary");
            // The last element of class summary supplies the description.
            Element infoElem = infoElems.last();
            Elements genresElems = body
                    .getElementsByAttributeValueContaining("href",
                            "/mangas/?category=");
            if (imgLink == null || imgLink.isEmpty()) {
                Elements imgElems = body.getElementsByClass("img-responsive");
                Element img = imgElems.first();
                imgLink = AppHelper.resolveUrl(host, img.attr("src"));
            }
            genres = "";
            for (Element genreElem : genresElems) {
                if (!genres.isEmpty()) {
                    genres += ", ";
                }
                genres += genreElem.text().trim();
            }
            desc = infoElem.text();
            Elements statusElem = body.getElementsByClass("content");
            // The status is taken from the third element with class content.
            status = statusElem.get(2).text().trim();
            // Chapters come from tables whose id starts with collapse_; in each row the first cell
            // is the name, the first link the URL and the last cell the date.
            Elements chaptersElem = doc.getElementsByAttributeValueStarting("id",
                    "collapse_");
            updateDate = "";
            for (Element chapElem : chaptersElem) {
                Elements items = chapElem.getElementsByTag("tr");
                for (Element item : items) {
                    String title = item.getElementsByTag("td").first()
                            .text().trim();
                    String chapLink = item.getElementsByTag("a").first().attr("href");
                    chapLink = AppHelper.resolveUrl(host, chapLink.trim());
                    String chapDate = item.getElementsByTag("td").last()
                            .text().trim();
                    if (updateDate.isEmpty()) {
                        updateDate = chapDate;
                    }
                    ChapterInfo chap = new ChapterInfo();
                    chap.name = (title);
                    chap.link = (chapLink);
                    chap.updateDate = (chapDate);
                    chapters.add(chap);
                }
            }
            // This layout gives no author, so the field is cleared.
            author = "";
        } else {
            HtmlSource parser = new HtmlSource(linkUrl);
            Document doc = parser.getDocumentFromFetch();
            Element body = doc.body();
            Elements infoElems = body
                    .getElementsByClass("manga-details-extended");
            Element infoElem = infoElems.first();
            Element descElem = infoElem.getElementsByTag("h4").last();
            Element genreElem = infoElem.getElementsByTag("ul").first();
            Elements elementsByClass = body
                    .getElementsByClass("manga-details-author");
            // An author is read only when the author block has at least two links; the second
            // link's text is the author and its href goes into note.
            if ((elementsByClass.size() > 0)
                    && (elementsByClass.first().getElementsByTag("a").size() > 1)) {
                Elements authElem = elementsByClass.first().getElementsByTag("a");
                Element auth = authElem.get(1);
                author = auth.text().trim();
                note = auth.attr("href");
            }
            desc = descElem.text();
            genres = genreElem.text();
            Elements statusElem = infoElem.getElementsByTag("h4");
            // In the details block the second h4 holds the status and the last h4 the description.
            status = statusElem.get(1).text().trim();
            if (imgLink == null || imgLink.isEmpty()) {
                Elements imgElems = body.getElementsByClass("manga-cover");
                Element img = imgElems.first();
                imgLink = AppHelper.resolveUrl(host, img.attr("src"));
            }
            Elements chaptersElem = doc.getElementsByClass("new-manga-chapters");
            Element chapElem = chaptersElem.first();
            Elements chapListElems = chapElem.getElementsByTag("li");
            updateDate = "";
            // List items without a link are skipped, and this layout records no chapter dates, so
            // updateDate stays empty unless set below.
            for (Element chapListElem : chapListElems) {
                Element chapElem2 = chapListElem.getElementsByTag("a")
                        .first();
                if (chapElem2 != null) {
                    String title = chapElem2.text().trim();
                    String chapLink = AppHelper.resolveUrl(host,
                            chapElem2.attr("href"));
                    ChapterInfo chap = new ChapterInfo();
                    chap.name = (title);
                    chap.link = (chapLink);
                    chapters.add(chap);
                }
            }
        }
        // An empty scrape keeps the previous chapter list instead of wiping it.
        if (chapters.size() > 0) {
            info.chapterList.clear();
            info.chapterList.addAll(chapters);
        }
        info.desc = (desc);
        info.rate = (rate);
        info.views = (views);
        info.genres = (genres);
        info.author = (author);
        info.imgLink = (imgLink);
        // The stored link becomes the URL actually scraped, which may be the one taken from
        // chapterNameMap.
        info.link = (linkUrl);
        info.updateDate = (updateDate);
        info.status = (status);
        info.note = (note);
        // Stamping the current time starts a new three-hour window for the early return at the
        // top.
        info.loadTime = (System.currentTimeMillis());
        info.isCompleted = AppHelper.matchesReservedLabel(info.status);
        // The first chapter is treated as the latest: its name and link become the title's current
        // chapter, and its date replaces updateDate when not blank.
        if (info.chapterList.size() > 0) {
            chapter = info.chapterList.get(0).name;
            chapterLink = info.chapterList.get(0).link;
            String cDate = info.chapterList.get(0).updateDate;
            if (!AppHelper.isBlank(cDate)) {
                info.updateDate = cDate;
            }
        }
        info.chapter = chapter;
        info.chapterLink = chapterLink;
        // The scraped result is posted to the info service when the USE_INFO_HOST flag is on.
        if (AppHelper.useInfoHost) {
            String data = MangaJsonStore.serializeManga(info);
            AppHelper.postDataInBackground("MangaArab", name,
                    getSourceType(linkUrl), data);
        }
        // Saves only when a name exists, the scrape found chapters and nothing is stored under
        // that name yet.
        if (!AppHelper.isBlank(name) && chapters.size() > 0) {
            if (!MangaJsonStore.hasManga(name)) {
                MangaJsonStore.saveManga(info);
            }
        }
    }

    /**
     * Returns the page images of one chapter, asking the image service first and scraping the
     * chapter page by template when it returns nothing. Each image gets a local file name from
     * name, num and a count starting at 1. After a failure the images gathered so far are still
     * returned, and they are posted to the service when USE_HOST is on, even if the list is empty.
     */
    public List<ImageInfo> getPages(String name, String num, String url) {
        List<ImageInfo> info = AppHelper.fetchImageList("MangaArab", name,
                num, url);
        if (info != null && info.size() > 0) {
            return info;
        }
        info = new ArrayList<ImageInfo>();
        try {
            int type = getSourceType(url);
            String host = AppHelper.extractBaseUrl(url, hostUrl);
            int count = 1;
            if (type == 2) {
                HtmlSource parser = new HtmlSource(url);
                Document body = parser.getDocumentFromFetch();
                Element bodyElem = body.body();
                Element imgList = bodyElem.getElementsByClass("list-unstyled")
                        .first();
                Elements images = imgList.getElementsByTag("img");
                for (Element image : images) {
                    String fileName = name + "/" + num + "/" + count
                            + ".jpg";
                    fileName = fileName.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                    String fileLink = image.attr("src");
                    fileLink = AppHelper.resolveUrl(host, fileLink);
                    ImageInfo imgInfo = new ImageInfo();
                    imgInfo.name = (fileName);
                    imgInfo.link = (fileLink);
                    info.add(imgInfo);
                    count++;
                }
            } else if (type == 1) {
                HtmlSource parser = new HtmlSource(url);
                Document body = parser.getDocumentFromFetch();
                Element bodyElem = body.body();
                String fullHtml = bodyElem.html();
                // 18 is the length of the marker text 1: alphanumSort([" up to and including its
                // quote, so start points at the first image URL; the list ends at the closing "],
                // true), marker.
                int start = fullHtml.indexOf("1: alphanumSort([\"") + 18;
                int end = fullHtml.indexOf("\"], true),", start);
                String imgList = fullHtml.substring(start, end);
                // URLs are separated by "," with surrounding quotes, so splitting on that text
                // leaves bare URLs.
                String[] images = imgList.split("\",\"");
                for (String image : images) {
                    String fileName = name + "/" + num + "/" + count
                            + ".jpg";
                    fileName = fileName.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                    String fileLink = AppHelper.resolveUrl(host, image.trim());
                    ImageInfo imgInfo = new ImageInfo();
                    imgInfo.name = (fileName);
                    imgInfo.link = (fileLink);
                    info.add(imgInfo);
                    count++;
                }
            } else {
                String chapLink = url;
                // The query string is dropped before the /allpages path is resolved against the
                // chapter link.
                if (url.contains("?")) {
                    int index = url.indexOf("?");
                    chapLink = url.substring(0, index);
                }
                String allLink = AppHelper.resolveUrl(chapLink, "/allpages");
                HtmlSource parser = new HtmlSource(allLink);
                Element body = parser.getDocumentFromFetch();
                Elements images = body.getElementsByAttributeValue("id",
                        "showchaptercontainer");
                // too few images on the all-pages view: load the "more" link or the webtoon view instead
                if (images.size() <= 1) {
                    Element link = body.getElementsByClass("morecontrol").first();
                    String href = AppHelper.getElementAttr(link, "href");
                    if (AppHelper.isBlank(href)) {
                        href = AppHelper.resolveUrl(chapLink, "/webtoon");
                    }
                    parser = new HtmlSource(href);
                    body = parser.getDocumentFromFetch();
                    images = body.getElementsByAttributeValue("id",
                            "showchaptercontainer");
                }
                for (Element image : images) {
                    String fileName = name + "/" + num + "/" + count
                            + ".jpg";
                    fileName = fileName.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                    Elements imgElem = image.getElementsByTag("img");
                    String fileLink = imgElem.attr("src");
                    // Page images are resolved against baseUrl rather than the chapter's own host.
                    fileLink = AppHelper.resolveUrl(baseUrl, fileLink);
                    ImageInfo imgInfo = new ImageInfo();
                    imgInfo.name = (fileName);
                    imgInfo.link = (fileLink);
                    info.add(imgInfo);
                    count++;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        if (AppHelper.useHost) {
            String data = MangaJsonStore.serializeImageList(info);
            AppHelper.postDataAsync("MangaArab", name, num, data);
        }
        return info;
    }

    /**
     * mangaLoaded marks a load in progress. Calls here run one at a time on the class lock; other
     * code coordinates only by polling the flag.
     */
    public List<MangaInfo> getMangaList() {
        synchronized (MangaArabSource.class) {
        // another load is running: wait up to two minutes for it
        if ((AppHelper.mangaList.size() == 0)
                && AppHelper.mangaLoaded) {
            int count = 0;
            try {
                // count adds up milliseconds slept, so the wait lasts at most 120 one-second
                // sleeps, or until the flag clears; the list is then returned even if still empty.
                while (count < 120000 && AppHelper.mangaLoaded) {
                    Thread.sleep(1000);
                    count += 1000;
                }
                return AppHelper.mangaList;
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        if (AppHelper.mangaList.size() == 0) {
            // Set before loading and cleared on every path that leaves this block normally, at the
            // two places where it is set false.
            AppHelper.mangaLoaded = true;
            List<MangaInfo> list = new ArrayList<MangaInfo>();
            try {
                if (AppHelper.useListHost) {
                    String listUrl = String.format(AppHelper.MANGA_LIST_URL,
                            "MangaArab", AppHelper.urlEncodeSpaces(listLinks[0]));
                    String json = AppHelper.fetchUrlWithTimeout(listUrl,
                            20000);
                    if (json != null && !json.isEmpty()) {
                        list = MangaJsonStore.parseMangaList(json);
                    }
                    if (list != null && list.size() > 0) {
                        // The HashSet drops duplicates by MangaInfo's own equals and hashCode and
                        // loses the order, so the list is sorted by name afterwards.
                        Set<MangaInfo> mangaSet = new HashSet<MangaInfo>();
                        mangaSet.addAll(list);
                        AppHelper.mangaList.clear();
                        AppHelper.mangaList.addAll(mangaSet);
                        Collections.sort(AppHelper.mangaList,
                                (i1, i2) -> {
                                    return compareByName(i1, i2);
                                });
                        // Titles whose names appear in the BLOCK preference list are removed after
                        // sorting.
                        List<String> blockedNames = AppHelper.getInstance()
                                .getPrefsHelper().getStringList("BLOCK");
                        List<MangaInfo> removeList = new ArrayList<MangaInfo>();
                        for (MangaInfo item : AppHelper.mangaList) {
                            if (blockedNames.contains(item.name)) {
                                removeList.add(item);
                            }
                        }
                        AppHelper.mangaList.removeAll(removeList);
                        AppHelper.mangaLoaded = false;
                        return AppHelper.mangaList;
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            // cacheMap starts empty, so this pass leaves the list empty
            Map<String, List<MangaInfo>> cacheMap = new HashMap<String, List<MangaInfo>>();
            try {
                list = new ArrayList<MangaInfo>();
                // Hosts are visited in hostList order, and a title is kept only if it has a name
                // and a link and no earlier title has the same name ignoring case, so the first
                // host wins.
                for (String host : hostList) {
                    if (cacheMap.containsKey(host)) {
                        List<MangaInfo> items = cacheMap.get(host);
                        for (MangaInfo item : items) {
                            if (item != null
                                    && !AppHelper.isBlank(item.name)) {
                                if (!AppHelper.isBlank(item.link)) {
                                    boolean found = false;
                                    for (MangaInfo old : list) {
                                        if (old.name.equalsIgnoreCase(item.name)) {
                                            found = true;
                                            break;
                                        }
                                    }
                                    if (!found) {
                                        list.add(item);
                                    }
                                }
                            }
                        }
                    }
                }
                Set<MangaInfo> mangaSet = new HashSet<MangaInfo>();
                mangaSet.addAll(list);
                AppHelper.mangaList.clear();
                AppHelper.mangaList.addAll(mangaSet);
                Collections.sort(AppHelper.mangaList, (i1, i2) -> {
                    return compareByTitle(i1, i2);
                });
            } catch (Throwable e) {
                e.printStackTrace();
            }
            try {
                // The block filter runs again for the fallback path, skipped when the BLOCK list
                // is empty.
                List<String> blockedNames = AppHelper.getInstance()
                        .getPrefsHelper().getStringList("BLOCK");
                if (blockedNames.size() > 0) {
                    List<MangaInfo> removeList = new ArrayList<MangaInfo>();
                    for (MangaInfo item : AppHelper.mangaList) {
                        if (blockedNames.contains(item.name)) {
                            removeList.add(item);
                        }
                    }
                    AppHelper.mangaList.removeAll(removeList);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        AppHelper.mangaLoaded = false;
        return AppHelper.mangaList;
        }
    }


    /**
     * Reads the config as lines of KEY:value; every line is checked against every key, and a
     * repeated key lets the later line win. Each substring offset equals the length of its prefix,
     * for example "USE_HOST:YES".substring(9) gives "YES". A flag is true only when its value
     * equals YES ignoring case.
     */
    public void applyConfig() {
        String data = AppHelper.fetchUrlWithTimeout(arabicFile, 5000);
        String[] lines = data.split("\n");
        for (String line : lines) {
            if (line.startsWith("EXCEPT_LINK:")) {
                AppHelper.BLOCKED_HOSTS = line.substring(12);
            }
            if (line.startsWith("EXCEPT_TEXT:")) {
                AppHelper.TITLE_MARKER = line.substring(12);
            }
            if (line.startsWith("USER_AGENT:")) {
                AppHelper.putUserAgent(hostUrl, line.substring(11));
            }
            if (line.startsWith("HOST_X_REQUEST:")) {
                AppHelper.EMPTY_TEXT = line.substring(15);
            }
            if (line.startsWith("STRING_CAPCHA:")) {
                AppHelper.CAPTCHA_PATH = line.substring(14);
            }
            if (line.startsWith("STRING_5SECOND:")) {
                AppHelper.CLOUDFLARE_MARKERS = line.substring(15);
            }
            if (line.startsWith("SHOW_SPLASH_ADS:")) {
                AppHelper.showSplashAds = line.substring(16).equalsIgnoreCase("YES");
            }
            if (line.startsWith("HTTP_ACCEPT:")) {
                AppHelper.ACCEPT_HEADER = line.substring(12);
            }
            if (line.startsWith("HTTP_ACCEPT_LANGUAGE:")) {
                AppHelper.ACCEPT_ALL = line.substring(21);
            }
            if (line.startsWith("USE_HOST:")) {
                AppHelper.useHost = line.substring(9).equalsIgnoreCase("YES");
            }
            if (line.startsWith("USE_INFO_HOST:")) {
                AppHelper.useInfoHost = line.substring(14).equalsIgnoreCase("YES");
            }
            if (line.startsWith("USE_HOST_UPDATED:")) {
                AppHelper.useHostUpdated = line.substring(17).equalsIgnoreCase("YES");
            }
            if (line.startsWith("USE_LIST_HOST:")) {
                AppHelper.useListHost = line.substring(14).equalsIgnoreCase("YES");
            }
            if (line.startsWith("USE_HOST_REDIRECT:")) {
                AppHelper.useHostRedirect = line.substring(18).equalsIgnoreCase("YES");
            }
            if (line.startsWith("USE_HOST_WEB:")) {
                AppHelper.useHostWeb = line.substring(13).equalsIgnoreCase("YES");
            }
            if (line.startsWith("USE_HOME_HOST:")) {
                AppHelper.useHomeHost = line.substring(14).equalsIgnoreCase("YES");
            }
            if (line.startsWith("USE_DETAIL_HOST:")) {
                AppHelper.useDetailHost = line.substring(16).equalsIgnoreCase("YES");
            }
            if (line.startsWith("AUTO_SYNC:")) {
                AppHelper.autoSync = line.substring(10).equalsIgnoreCase("YES");
            }
            if (line.startsWith("API_GET_IMAGE:")) {
                String index = line.substring(14).trim();
                if (index.length() > 0) {
                    apiGetImage = Integer.parseInt(index);
                }
            }
            if (line.startsWith("USE_INTERCEPT:")) {
                AppHelper.useIntercept = line.substring(14).equalsIgnoreCase("YES");
            }
            if (line.startsWith("LIST_MANGA_HOST:")) {
                // Replacing hostList changes which index getSourceType matches, so
                // LIST_MANGA_TEMPLATE is read by the same index.
                hostList = line.substring(16).split(";");
            }
            if (line.startsWith("LIST_MANGA_LINK:")) {
                listLinks = line.substring(16).split(";");
            }
            if (line.startsWith("LIST_MANGA_BLOCK:")) {
                // Config names are added to the saved BLOCK list only when not already there, so
                // the list never gains duplicates from this step.
                List<String> blocks = Arrays.asList(line.substring(17).split(";"));
                if (blocks.size() > 0) {
                    ArrayList<String> list = AppHelper.getInstance().getPrefs(
                            AppHelper.getInstance().getCurrentActivity())
                            .getStringList("BLOCK");
                    for (String blockedName : blocks) {
                        if (!list.contains(blockedName)) {
                            list.add(blockedName);
                        }
                    }
                    AppHelper.getInstance().getPrefs(
                            AppHelper.getInstance().getCurrentActivity())
                            .putStringList("BLOCK", list);
                }
            }
            if (line.startsWith("HOST_FORMAT_OLD:")) {
                // A HOST_FORMAT_OLD line affects host changes only when it appears before the
                // HOST_URL_CHANGE line.
                hostPattern = line.substring(16);
            }
            if (line.startsWith("HOST_URL_CHANGE:")) {
                currentHost = line.substring(16);
                // Only the first pattern match in each URL is replaced; hostList, listLinks and
                // the other formats are left as they are.
                orderUrlFormat = orderUrlFormat.replaceFirst(hostPattern, currentHost);
                tagOrderUrlFormat = tagOrderUrlFormat.replaceFirst(hostPattern, currentHost);
                hostUrl = hostUrl.replaceFirst(hostPattern, currentHost);
                mangaUrl = mangaUrl.replaceFirst(hostPattern, currentHost);
                baseUrl = baseUrl.replaceFirst(hostPattern, currentHost);
                releaseDateUrlFormat = releaseDateUrlFormat.replaceFirst(hostPattern, currentHost);
            }
            if (line.startsWith("LIST_MANGA_TEMPLATE:")) {
                String[] templates = line.substring(20).split(";");
                // The template list is replaced only if every entry parses; one bad number keeps
                // the previous array.
                try {
                    int[] result = new int[templates.length];
                    for (int i = 0; i < templates.length; i++) {
                        result[i] = Integer.parseInt(templates[i]);
                    }
                    listTemplate = result;
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            if (line.startsWith("CONTAINS_TEXT:")) {
                AppHelper.HTML_END_MARKER = line.substring(14);
            }
            if (line.startsWith("UNCONTAINS_TEXT:")) {
                AppHelper.MOVING_MESSAGE = line.substring(16);
            }
            if (line.startsWith("LINK:")) {
                linkText = line.substring(5);
            }
        }
    }

    /**
     * Checks one stored title for a new chapter and returns whether it is now marked new. Titles
     * already new or completed return true without fetching; an empty link, an empty chapter list
     * or any exception returns false.
     */
    public boolean refreshManga(String name) {
        try {
            MangaInfo info = MangaJsonStore.loadManga(name);
            if (info.isNew || info.isCompleted) {
                return true;
            }
            if (info.link.isEmpty()) {
                return false;
            }
            updateManga(name, info, info.link);
            // The latest chapter after updating is compared with the first chapter of the copy
            // loaded from the store; a different name, or no stored chapters, marks the title new
            // and saves it.
            String latestChapter = info.chapterList.get(0).name;
            MangaInfo stored = MangaJsonStore.loadManga(name);
            if (stored.chapterList.size() > 0) {
                if (!latestChapter.isEmpty() && !latestChapter.equalsIgnoreCase(stored.chapterList.get(0).name)) {
                    info = AppHelper.getInstance().mergeMangaInfo(info);
                    info.isNew = true;
                    MangaJsonStore.saveManga(info);
                }
            } else {
                info = AppHelper.getInstance().mergeMangaInfo(info);
                info.isNew = true;
                MangaJsonStore.saveManga(info);
            }
            // The title's update date is recorded even when no new chapter was found.
            AppHelper.saveDate(AppHelper.getInstance()
                    .getCurrentActivity(), name, info.updateDate);
            // True when this check found a new chapter and marked the title new.
            return info.isNew;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Merges a backup map into the preferences and reports progress from 0 to 100 to an optional
     * listener. Unless the keep-menu flag is set, the five name lists are merged first, so the
     * entries they restore also decide which MANGA- entries are accepted below. Progress jumps to
     * 50 after the lists and reaches 100 after the last key.
     */
    public void restoreBackup(HashMap<String, ?> data, ProgressListener listener) {
        if (data == null) {
            return;
        }
        try {
            Context context = MyApplication.getContext();
            if (!AppHelper.getInstance().isKeepMenu(context)) {
                AppHelper.getInstance().mergeStringList(data, "FAVORITES");
                AppHelper.getInstance().mergeStringList(data, "FOLLOW");
                AppHelper.getInstance().mergeStringList(data, "BLOCK");
                AppHelper.getInstance().mergeStringList(data, "DOWNLOAD");
                AppHelper.getInstance().mergeStringList(data, "RECENT");
            }
            if (listener != null) {
                listener.onProgressUpdate(50);
            }
            ArrayList<String> items = AppHelper.getInstance()
                    .getPrefsHelper().getStringList("FAVORITES");
            items.addAll(AppHelper.getInstance().getPrefsHelper()
                    .getStringList("FOLLOW"));
            items.addAll(AppHelper.getInstance().getPrefsHelper()
                    .getStringList("BLOCK"));
            items.addAll(AppHelper.getInstance().getPrefsHelper()
                    .getStringList("DOWNLOAD"));
            items.addAll(AppHelper.getInstance().getPrefsHelper()
                    .getStringList("RECENT"));
            SharedPreferences.Editor editor = AppHelper.getInstance()
                    .getPrefsHelper().edit();
            int count = 0;
            int size = data.keySet().size();
            String[] keys = data.keySet().toArray(new String[0]);
            for (String key : keys) {
                Object value = data.get(key);
                if (key.startsWith("MANGA-")) {
                    // Only titles named in one of the five lists are restored; a stored title is
                    // overwritten only when it is not in DOWNLOAD, and a title not yet stored is
                    // written as raw JSON.
                    if (items.contains(key.replaceFirst("MANGA-", ""))) {
                        String json = (String) value;
                        try {
                            String name = key.replaceFirst("MANGA-", "");
                            ArrayList<String> downloads = AppHelper.getInstance()
                                    .getPrefsHelper().getStringList("DOWNLOAD");
                            if (MangaJsonStore.hasManga(name)) {
                                if (!downloads.contains(name)) {
                                    MangaInfo item = MangaJsonStore.parseManga(json);
                                    if (item != null && !item.name.isEmpty()) {
                                        MangaJsonStore.saveMangaToEditor(item, editor);
                                    }
                                }
                            } else {
                                editor.putString("MANGA-" + name, json);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else if (AppHelper.getInstance().getPrefsHelper() == null
                        || !AppHelper.getInstance().getPrefsHelper().hasKey(key)) {
                    try {
                        // The value's type is found by trying Integer, then Boolean, then String,
                        // each failed cast falling through to the next; values of any other type
                        // are skipped.
                        editor.putInt(key, (Integer) value);
                    } catch (ClassCastException e) {
                        try {
                            editor.putBoolean(key, (Boolean) value);
                        } catch (ClassCastException e2) {
                            try {
                                editor.putString(key, (String) value);
                            } catch (ClassCastException e3) {
                                e3.printStackTrace();
                            }
                        }
                    }
                }
                count++;
                int progress = count * 50;
                // count × 50 / size grows from 0 to 50 and is reported when divisible by 5; with
                // 20 keys, count 2 gives 100 / 20 = 5 and reports 55, while count 1 gives 2 and
                // reports nothing.
                if (progress / size % 5 == 0 && listener != null) {
                    listener.onProgressUpdate(progress / size + 50);
                }
            }
            // commit writes synchronously, so all restored values are stored when this method
            // returns.
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Schedules one job with id 0 that may run after three hours and must run by five; 3 × 60 × 60
     * × 1000 is 10800000 ms. Every earlier job of the app is cancelled first.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public void scheduleJob(Context context) {
        ComponentName serviceName = new ComponentName(context, MangaJobService.class);

        JobInfo.Builder builder = new JobInfo.Builder(0, serviceName);
        builder.setMinimumLatency(3 * 60 * 60 * 1000);
        builder.setOverrideDeadline(5 * 60 * 60 * 1000);

        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        try {
            scheduler.cancelAll();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        scheduler.schedule(builder.build());
    }

    /**
     * Reads the saved account key from the MangaArabInfo preferences, defaulting to empty,
     * restores the account's data without a progress listener, then backs the account up, clearing
     * the keep-menu flag only when the backup reports success.
     */
    public void syncFromServer(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("MangaArabInfo",
                Context.MODE_PRIVATE);
        String email = prefs.getString("Email", "");
        HashMap<String, ?> data = AppHelper.loadAccountData("MangaArab", email);
        restoreBackup(data, null);
        if (AppHelper.backupAccountData("MangaArab", email)) {
            AppHelper.getInstance().setKeepMenu(context, false);
        }
    }

    /**
     * Orders titles by String.compareTo on name, which is case-sensitive.
     */
    private static int compareByName(MangaInfo i1, MangaInfo i2) {
        return i1.name.compareTo(i2.name);
    }

    /**
     * Gives the same ordering as compareByName.
     */
    private static int compareByTitle(MangaInfo i1, MangaInfo i2) {
        return i1.name.compareTo(i2.name);
    }

}
