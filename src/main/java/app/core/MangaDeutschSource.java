/*
 * Acts as the German manga source: it maps site links to numeric host types and fills manga
 * details, chapter lists, page image lists and the full title list, picking an HTML parser by host
 * type. Each loader first asks a remote service when its flag (useDetailHost, useListHost and so
 * on) allows, then falls back to scraping with Jsoup. When the matching flag is set, scraped
 * results are posted back. The mutable static URLs and the parallel arrays hostNames,
 * linkTemplates and hostTypes are shared state that loadConfig rewrites from a remote text config,
 * so lookups made before loadConfig runs use the built-in defaults. The class also schedules a
 * background sync job, detects new chapters and restores backed-up preferences.
 */
package app.core;

import static man.appworld.AppHelper.*;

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
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import man.appworld.AppHelper;
import man.appworld.HtmlSource;
import man.appworld.MyApplication;
import man.appworld.R;
import man.appworld.de.service.MangaJobService;
import man.appworld.module.MangaInfo;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class MangaDeutschSource {
    /**
     * Created lazily by getInstance. All other state is static, so every caller shares it.
     */
    private static MangaDeutschSource instance;
    /**
     * Holds a host type as text. loadConfig sets it from USE_HOME_TEMPLATE, then may replace it
     * with the first reachable type listed in listTemplate.
     */
    public static String homeTemplate = "9";
    public static String hostPattern = "(http|https):\\/\\/([\\w\\d\\.-]|:\\/\\/)+";
    /**
     * Replacement host set by HOST_URL_CHANGE. refreshMangaInfo rewrites type 9 detail links onto
     * it before parsing.
     */
    public static String currentHost = "https://de.ninemanga.com";
    /**
     * Separate replacement host used only for type 9 chapter image links in loadPageImages, set by
     * HOST_URL_CHANGE_9 independently of currentHost.
     */
    public static String host9Url = "https://de.ninemanga.com";
    public static String categoryIndexUrl = "https://de.ninemanga.com/category/index";
    public static String categoryUrl = "https://de.ninemanga.com/category/";
    public static String hotListUrl = "https://de.ninemanga.com/list/Hot-Book/";
    public static String newUpdateUrl = "https://de.ninemanga.com/list/New-Update/";
    public static String baseUrl = "https://de.ninemanga.com";

    public static final String configUrl = SETTING_CONFIG_URL + "german.tvt";
    /**
     * Built once from baseUrl when the class loads. A later change to baseUrl does not reach these
     * arrays, so loadConfig rebuilds them after a host change.
     */
    public static String[] statusUrls = {baseUrl + "/category/completed", baseUrl + "/category/updated"};
    public static String[] listUrls = {categoryIndexUrl, baseUrl + "/list/New-Update/", baseUrl + "/list/New-Book/"};
    public static final List<String> genres = Arrays.asList("Abenteuer", "Action", "Alltagsdrama", "Comedy", "D\u00e4Monen",
            "Doujinshi", "Drama", "Ecchi", "Erotik", "Fantasy", "Gender Bender", "Harem", "Historisch",
            "Horror", "Isekai", "Josei", "Kampfsport", "Kartenspiel", "Kom\u00f6Die", "Magie", "Mecha",
            "Milit\u00e4R", "Musik", "Mystery", "Romance", "Romanze", "Schule", "Sci-Fi", "Seinen", "Shoujo",
            "Shounen", "Slice Of Life", "Spiel", "Sport", "Super Kr\u00e4Fte", "Thriller", "Tragedy", "Vampire",
            "Videospiel", "Yaoi");

    public static final List<String> alphabet = Arrays.asList("0-9", "A", "B", "C", "D", "E", "F", "G", "H",
            "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z");

    /**
     * Derived from baseUrl at class load and rebuilt by HOST_URL_CHANGE.
     */
    public static String searchBeginUrl = baseUrl + "/search/?name_sel=begin&wd=";
    public static String searchUrl = "https://de.ninemanga.com/search/?wd=";
    public static String authorSearchUrl = "https://de.ninemanga.com/search/?author=";

    public static String mirrorHost = "a8.ninemanga.com";
    /**
     * Both cookie flags are true only when the matching config value equals YES, ignoring case.
     */
    public static boolean cookieEnabled = false;
    public static boolean resetCookie = false;
    public static final String mapUrl = SETTING_DATA_URL + "map_german.tvt";
    public static String imageTextHost = "mangadogs.com";
    public static String listTemplate = "";
    public static String hostListOld = "https://de.ninemanga.com";

    /**
     * Default values are kept unless the config supplies a non-empty number for HOST_TIMEOUT,
     * HOST_PROGRESS or API_GET_IMAGE.
     */
    public static int hostTimeout = 5000;
    public static int hostProgressLimit = 50;
    public static int apiGetImage = 1;
    public static int pageCounter = 1;
    public static final List<String> adultTags = Arrays.asList("18+", "Josei", "Adult", "Seinen", "Hentai", "Mature", "Smut");
    public static String extraText = "";
    public static String linkUrl = "";
    /**
     * hostNames, linkTemplates and hostTypes are parallel arrays: index i describes one site. The
     * loops over hostNames.length read hostTypes[i], so hostTypes needs at least as many entries
     * as hostNames. loadConfig replaces each array on its own.
     */
    public static String[] hostNames = {baseUrl, "https://manga-tube.me", "https://de.addfunny.com"};
    public static String[] linkTemplates = {baseUrl + "/search/?wd=%s", "https://manga-tube.me/ajax", "https://de.addfunny.com/search/?wd=%s"};
    /**
     * The type decides the parser. 9 goes to ChapterFetcher, 3 to the series-details layout, and
     * any other value to the generic layout. loadMangaList only scrapes entries of type 2.
     */
    public static int[] hostTypes = {9, 3, 9};
    public static int defaultHostType = 9;

    /**
     * Returns the first host whose type equals the argument. With the defaults, type 9 gives the
     * first host, type 3 gives the second, and type 5 gives defaultValue.
     */
    public static String getHostByType(int type, String defaultValue) {
        for (int i = 0; i < hostNames.length; i += 1) {
            if (type == hostTypes[i]) {
                return hostNames[i];
            }
        }

        return defaultValue;
    }

    /**
     * Returns the same instance after the first call.
     */
    public static MangaDeutschSource getInstance() {
        if (instance == null) {
            instance = new MangaDeutschSource();
        }

        return instance;
    }

    public static int getHostType(String url) {
        String realHost = extractBaseUrl(url, baseUrl).replace("https", "http").replace("//www.", "//");

        for (int i = 0; i < hostNames.length; i += 1) {
            if (hostNames[i].replace("https", "http").replace("//www.", "//").equalsIgnoreCase(realHost)) {
                return hostTypes[i];
            }
        }

        return defaultHostType;
    }

    /**
     * JobScheduler.cancelAll cancels every job this app has scheduled, not only the sync job.
     * Fetching the service by class needs API level M.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public void cancelScheduledSync(Context context) {
        JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
        jobScheduler.cancelAll();
    }

    /**
     * Returns the distinct trimmed titles from the new-update list page, in order of first
     * appearance. The list is empty when useHostUpdated is off.
     */
    public ArrayList<String> fetchUpdatedTitles() {
        ArrayList<String> mangaNames = new ArrayList<>();

        if (!useHostUpdated) {
            return mangaNames;
        }

        try {
            String url = newUpdateUrl;
            // When the page has no "direlist" block, first() returns null and the next call
            // throws. The catch below then returns the titles gathered so far, which is none.
            Element messages = new HtmlSource(url).getDocumentFromFetch().getElementsByClass("direlist").first();
            ArrayList<Element> mangaDetails = messages.getElementsByClass("bookinfo");

            for (Element el : mangaDetails) {
                String name = el.getElementsByClass("bookname").first().text().trim();

                // The linear contains check keeps the first occurrence of each title.
                if (!mangaNames.contains(name)) {
                    mangaNames.add(name);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return mangaNames;
    }

    /**
     * Updates mangaInfo in place, trying sources in order. It returns early when the data is
     * fresh, then tries the remote cached info, then the detail service, then scrapes the page
     * chosen by host type. Only the scraping path sets loadTime to now and can post the result.
     */
    public void refreshMangaInfo(String name, MangaInfo mangaInfo, String link) {
        // 3 * 60 * 60 * 1000 = 10,800,000 ms, or three hours. The method returns early only when
        // the data is younger than that and already has chapters.
        if (System.currentTimeMillis() - mangaInfo.loadTime < 3 * 60 * 60 * 1000 && mangaInfo.chapterList.size() > 0) {
            return;
        }

        // The remote result is used only when it has chapters and its link lies on one of the
        // known host domains.
        MangaInfo fetchInfo = fetchMangaInfo("MangaDeutsch", name, getHostType(link));
        if (fetchInfo != null && fetchInfo.chapterList != null && fetchInfo.chapterList.size() > 0 && matchesAnyDomain(hostNames, fetchInfo.link)) {
            // Each field is overwritten only by a non-blank fetched value, so blanks never erase
            // existing data.
            mangaInfo.desc = isBlank(fetchInfo.desc) ? mangaInfo.desc : fetchInfo.desc;
            mangaInfo.rate = isBlank(fetchInfo.rate) ? mangaInfo.rate : fetchInfo.rate;
            mangaInfo.views = isBlank(fetchInfo.views) ? mangaInfo.views : fetchInfo.views;
            mangaInfo.genres = isBlank(fetchInfo.genres) ? mangaInfo.genres : fetchInfo.genres;
            mangaInfo.author = isBlank(fetchInfo.author) ? mangaInfo.author : fetchInfo.author;
            mangaInfo.imgLink = isBlank(fetchInfo.imgLink) ? mangaInfo.imgLink : fetchInfo.imgLink;
            mangaInfo.link = isBlank(fetchInfo.link) ? mangaInfo.link : fetchInfo.link;
            mangaInfo.isNew = false;
            mangaInfo.updateDate = isBlank(fetchInfo.updateDate) ? mangaInfo.updateDate : fetchInfo.updateDate;
            mangaInfo.status = isBlank(fetchInfo.status) ? mangaInfo.status : fetchInfo.status;
            mangaInfo.chapter = isBlank(fetchInfo.chapter) ? mangaInfo.chapter : fetchInfo.chapter;
            mangaInfo.chapterLink = isBlank(fetchInfo.chapterLink) ? mangaInfo.chapterLink : fetchInfo.chapterLink;
            // loadTime comes from the remote copy. If that copy is over three hours old, the check
            // below falls through to a fresh load that starts from the merged values.
            mangaInfo.loadTime = fetchInfo.loadTime;
            mangaInfo.chapterList.clear();
            mangaInfo.chapterList.addAll(fetchInfo.chapterList);

            if (System.currentTimeMillis() - fetchInfo.loadTime < 3 * 60 * 60 * 1000) {
                // Stores the manga only when the store has no entry under this name. Existing
                // entries are not overwritten here.
                if (!MangaJsonStore.hasManga(name)) {
                    MangaJsonStore.saveManga(mangaInfo);
                }

                return;
            }
        }

        // Snapshot of the current values. Each scraper branch overwrites only what it parses, so
        // unparsed fields are written back unchanged at the end.
        String desc = mangaInfo.desc;
        String rate = mangaInfo.rate;
        String views = mangaInfo.views;
        String mangaGenre = mangaInfo.genres;
        String author = mangaInfo.author;
        String imgLink = mangaInfo.imgLink;
        String updateDate = mangaInfo.updateDate;
        String status = mangaInfo.status;
        String chapter = mangaInfo.chapter;
        String chapterLink = mangaInfo.chapterLink;
        // Trimmed only after the remote lookup above, so the later map lookup and saves use the
        // trimmed name.
        name = name.trim();
        List<MangaInfo.ChapterInfo> chapterList = new ArrayList<>();

        try {
            // Asks the detail service with a 20000 timeout, passing the space-encoded link and the
            // untrimmed stored name.
            if (useDetailHost) {
                String html = fetchUrlWithTimeout(String.format(DETAIL_VIEW_URL, "MangaDeutsch", urlEncodeSpaces(mangaInfo.link), mangaInfo.name), 20000);

                if (html != null && !html.isEmpty()) {
                    MangaInfo remoteManga = MangaJsonStore.parseManga(html);
                    if (remoteManga.chapterList != null && remoteManga.chapterList.size() > 0) {
                        mangaInfo.desc = isBlank(remoteManga.desc) ? mangaInfo.desc : remoteManga.desc;
                        mangaInfo.rate = isBlank(remoteManga.rate) ? mangaInfo.rate : remoteManga.rate;
                        mangaInfo.views = isBlank(remoteManga.views) ? mangaInfo.views : remoteManga.views;
                        mangaInfo.genres = isBlank(remoteManga.genres) ? mangaInfo.genres : remoteManga.genres;
                        mangaInfo.author = isBlank(remoteManga.author) ? mangaInfo.author : remoteManga.author;
                        mangaInfo.imgLink = isBlank(remoteManga.imgLink) ? mangaInfo.imgLink : remoteManga.imgLink;
                        mangaInfo.link = isBlank(remoteManga.link) ? mangaInfo.link : remoteManga.link;
                        mangaInfo.isNew = false;
                        mangaInfo.updateDate = isBlank(remoteManga.updateDate) ? mangaInfo.updateDate : remoteManga.updateDate;
                        mangaInfo.status = isBlank(remoteManga.status) ? mangaInfo.status : remoteManga.status;
                        mangaInfo.chapter = isBlank(remoteManga.chapter) ? mangaInfo.chapter : remoteManga.chapter;
                        mangaInfo.chapterLink = isBlank(remoteManga.chapterLink) ? mangaInfo.chapterLink : remoteManga.chapterLink;
                        mangaInfo.chapterList.clear();
                        mangaInfo.chapterList.addAll(remoteManga.chapterList);

                        if (!MangaJsonStore.hasManga(name)) {
                            MangaJsonStore.saveManga(mangaInfo);
                        }

                        // Returning here skips scraping and leaves loadTime at its previous value.
                        return;
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // A chapterNameMap entry overrides the link. Its last element is resolved against the host
        // at the same index: an array of two entries uses its second entry against hostNames[1].
        if (!isBlank(name) && chapterNameMap.containsKey(name)) {
            String[] nameList = chapterNameMap.get(name);

            if (nameList != null && nameList.length > 0) {
                link = nameList[nameList.length - 1];
                link = resolveUrl(hostNames[nameList.length - 1], link);
            }
        }

        // With no usable link, the method stops and mangaInfo keeps whatever earlier steps merged
        // into it.
        if (link == null || link.isEmpty()) {
            return;
        }

        // Base used to resolve relative chapter and image links found on the page.
        String realHost = extractBaseUrl(link, baseUrl);
        int realType = getHostType(link);

        // Type 9 pages are parsed by ChapterFetcher into mangaInfo itself, with the link's scheme
        // and host replaced by currentHost. The locals are then copied back so the shared
        // assignments below keep those values.
        if (realType == 9) {
            ChapterFetcher.parseSiteDetails(mangaInfo, link.replaceFirst(hostPattern, currentHost));
            chapterList.addAll(mangaInfo.chapterList);
            desc = mangaInfo.desc;
            rate = mangaInfo.rate;
            views = mangaInfo.views;
            mangaGenre = mangaInfo.genres;
            author = mangaInfo.author;
            imgLink = mangaInfo.imgLink;
            link = mangaInfo.link;
            updateDate = mangaInfo.updateDate;
            status = mangaInfo.status;
            chapter = mangaInfo.chapter;
            chapterLink = mangaInfo.chapterLink;
        } else if (realType == 3) {
            String html = new HtmlSource(link).getHtmlDefault();
            Document doc = Jsoup.parse(html);
            Element body = doc.body();
            Element detailsTable = body.getElementsByClass("series-details").first();
            ArrayList<Element> detailItems = detailsTable.getElementsByTag("li");
            Element descElement = body.getElementsByClass("series-footer").first().getElementsByTag("p").first();
            // Reset so a page without a "Genre:" line yields an empty genre instead of the old
            // one.
            mangaGenre = "";

            for (Element t : detailItems) {
                String sText = t.text().trim();

                // Each detail line is matched by its German label prefix, and the value is what
                // follows the label, trimmed.
                if (sText.startsWith("Genre:")) {
                    mangaGenre = sText.replace("Genre:", "").trim();
                }

                if (sText.startsWith("Autor:")) {
                    author = sText.replace("Autor:", "").trim();
                }

                if (sText.startsWith("Aufrufe:")) {
                    views = sText.replace("Aufrufe:", "").trim();
                }

                if (sText.startsWith("Status (Scanlation):")) {
                    status = sText.replace("Status (Scanlation):", "").trim();
                    // Status words are capitalised with a space as the separator.
                    status = capitalizeWords(status, " ");
                }
            }

            if (descElement != null) {
                // The localised summary label is stripped out of the description text.
                desc = descElement.text().replace(getStringRes(R.string.summary_label), "").trim();
            }

            Element chapterDiv = doc.getElementById("chapter");
            Elements chapterRows = chapterDiv.getElementsByTag("li");
            // Reset so the first chapter row's date becomes the manga's update date.
            updateDate = "";

            for (Element row : chapterRows) {
                // Rows need at least two anchors, because the second one holds the chapter name
                // and link.
                if (row.getElementsByTag("a").size() < 2) {
                    continue;
                }

                Element anchor = row.getElementsByTag("a").get(1);
                String chapterName = anchor.text();
                String chapterUrl = resolveUrl(realHost, anchor.attr("href"));
                // ownText takes only the element's direct text and skips any child elements' text.
                String chapterDate = row.getElementsByClass("chapter-date").last().ownText();

                if (updateDate.isEmpty()) {
                    updateDate = chapterDate;
                }

                MangaInfo.ChapterInfo info = new MangaInfo.ChapterInfo();
                info.name = chapterName;
                info.link = chapterUrl;
                info.updateDate = chapterDate;
                chapterList.add(info);
            }
        } else {
            String html = new HtmlSource(link).getHtmlDefault();
            Document doc = Jsoup.parse(html);
            Element body = doc.body();
            Element image = body.getElementsByClass("img-responsive").first();
            Element descElement = body.getElementsByClass("well").first().getElementsByTag("p").first();
            Element lastChapterAnchor = body.getElementsByClass("chapter-title-rtl").first().getElementsByTag("a").first();
            Element detailList = body.getElementsByClass("dl-horizontal").first();
            desc = descElement.text();
            chapter = lastChapterAnchor.text();

            // A chapter name starting with "#" gets a prefix, so "#12" becomes "Capítulo #12".
            if (chapter.startsWith("#")) {
                chapter = "Cap\u00edtulo " + chapter;
            }

            chapterLink = resolveUrl(realHost, lastChapterAnchor.attr("href"));
            imgLink = image.attr("src");

            for (int i = 0; i < detailList.children().size(); i += 1) {
                Element label = detailList.children().get(i);

                if (label.text().trim().equalsIgnoreCase("Categor\u00edas")) {
                    mangaGenre = detailList.children().get(i + 1).text();
                }

                if (label.text().trim().equalsIgnoreCase("Estado")) {
                    status = detailList.children().get(i + 1).text();

                    // Known English status words are replaced by localised resource strings. Any
                    // other status text is kept as it is.
                    if (status.equalsIgnoreCase("Ongoing")) {
                        status = getStringRes(R.string.card_status);
                    }

                    if (status.equalsIgnoreCase("Complete")) {
                        status = getStringRes(R.string.card_ended);
                    }
                }

                if (label.text().trim().equalsIgnoreCase("Autor(es)")) {
                    author = detailList.children().get(i + 1).text();
                }

                if (label.text().trim().equalsIgnoreCase("Visitas")) {
                    // The visit count keeps the page text with a " visitas" suffix added.
                    views = detailList.children().get(i + 1).text() + " visitas";
                }
            }

            Element dateElement = body.getElementsByClass("date-chapter-title-rtl").first();
            updateDate = dateElement.text().trim();
            // Chapters are read from the first "chapters" block. Rows without any anchor are
            // skipped.
            Elements divChapters = doc.getElementsByClass("chapters").first().getElementsByTag("li");

            for (Element row : divChapters) {
                if (row.getElementsByTag("a").size() == 0) {
                    continue;
                }

                Element anchor = row.getElementsByTag("a").first();
                // descAnchor is the same element as anchor, so a chapter's desc always equals its trimmed name
                // before the prefix is added.
                Element descAnchor = row.getElementsByTag("a").first();
                String chapterName = anchor.text().trim();

                if (chapterName.startsWith("#")) {
                    chapterName = "Cap\u00edtulo " + chapterName;
                }

                String chapterDesc = descAnchor.text().trim();
                String chapterUrl = resolveUrl(realHost, anchor.attr("href"));
                // Each row must carry a date element, or first() returns null and the next call
                // throws.
                String chapterDate = row.getElementsByClass("date-chapter-title-rtl").first().text().trim();
                MangaInfo.ChapterInfo info = new MangaInfo.ChapterInfo();
                info.name = chapterName;
                info.desc = chapterDesc;
                info.link = chapterUrl;
                info.updateDate = chapterDate;
                chapterList.add(info);
            }
        }

        // The stored chapter list is replaced only when scraping found chapters. Otherwise the
        // previous list stays.
        if (chapterList.size() > 0) {
            mangaInfo.chapterList.clear();
            mangaInfo.chapterList.addAll(chapterList);
        }

        // Writes back every snapshot local, whether parsed above or left as it was.
        mangaInfo.desc = desc;
        mangaInfo.rate = rate;
        mangaInfo.views = views;
        mangaInfo.genres = mangaGenre;
        mangaInfo.author = author;
        mangaInfo.imgLink = imgLink;
        mangaInfo.link = link;
        mangaInfo.updateDate = updateDate;
        mangaInfo.status = status;
        // Setting loadTime to now makes the check at the top skip refreshes for the next three
        // hours, as long as chapters exist.
        mangaInfo.loadTime = System.currentTimeMillis();
        // Marks the manga completed when its status matches the reserved label.
        mangaInfo.isCompleted = matchesReservedLabel(mangaInfo.status);

        // Index 0 is treated as the newest chapter. Its name and link replace the scraped latest
        // chapter, and its date is used only when non-blank.
        if (mangaInfo.chapterList.size() > 0) {
            chapter = mangaInfo.chapterList.get(0).name;
            chapterLink = mangaInfo.chapterList.get(0).link;
            String date = mangaInfo.chapterList.get(0).updateDate;

            if (!isBlank(date)) {
                mangaInfo.updateDate = date;
            }
        }

        mangaInfo.chapter = chapter;
        mangaInfo.chapterLink = chapterLink;

        // When useInfoHost is on, shares the merged result in the background under the host type
        // of the final link.
        if (useInfoHost) {
            String content = MangaJsonStore.serializeManga(mangaInfo);
            postDataInBackground("MangaDeutsch", name, getHostType(link), content);
        }

        // Stores locally only when this pass scraped chapters and no entry exists yet under the
        // name.
        if (!isBlank(name) && chapterList.size() > 0 && !MangaJsonStore.hasManga(name)) {
            MangaJsonStore.saveManga(mangaInfo);
        }
    }

    /**
     * Returns the page images of a chapter. It takes the remote list when that list is non-empty,
     * otherwise scrapes by host type, and posts a scraped list back when useHost is on. Any
     * failure yields an empty list.
     */
    public List<MangaInfo.ImageInfo> loadPageImages(String mangaName, String chapterName, String linkImage) {
        List<MangaInfo.ImageInfo> list = fetchImageList("MangaDeutsch", mangaName, chapterName, linkImage);
        // Set to the list size only after a parse completes. An exception resets it to zero, so
        // the size check below discards a partial list: five images added before an error give 0
        // != 5 and an empty result.
        int realLen = 0;

        if (list != null && list.size() > 0) {
            return list;
        }

        list = new ArrayList<>();

        try {
            int i = 0;
            String realHost = extractBaseUrl(linkImage, baseUrl);
            int realType = getHostType(linkImage);

            if (realType == 9) {
                // Type 9 links are moved onto host9Url before the pages are fetched in parallel.
                list.addAll(ChapterFetcher.fetchPagesParallel(mangaName, chapterName, linkImage.replaceFirst(hostPattern, host9Url)));
                realLen = list.size();
            } else if (realType == 3) {
                String res = new HtmlSource(linkImage).getHtmlDefault();
                Document document = Jsoup.parse(res);
                Element element = document.body();
                String html = element.html();
                // "img_path: '" is 11 characters, so the image base starts at startPos + 11 and
                // runs up to the next single quote.
                int startPos = html.indexOf("img_path: '");
                int endPos = html.indexOf("'", startPos + 12);
                String image = html.substring(startPos + 11, endPos);
                // "\"file_name\":\"" is 13 characters. Each match is skipped past by 13 to read
                // the file name up to the next double quote.
                startPos = html.indexOf("\"file_name\":\"", startPos);

                // The loop stops when no further marker is found, because indexOf returns -1.
                while (startPos > 0) {
                    startPos += 13;
                    endPos = html.indexOf("\"", startPos);
                    String file = html.substring(startPos, endPos);
                    String link = image + file;
                    // Produces names like mangaName/chapterName/1.jpg. The regex drops everything
                    // except ASCII word characters, Cyrillic letters, digits, "_", "/", "." and
                    // "-", so "Dämonen" becomes "Dmonen".
                    String name = mangaName + "/" + chapterName + "/" + (i + 1) + ".jpg";
                    name = name.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                    MangaInfo.ImageInfo info = new MangaInfo.ImageInfo();
                    info.name = name;
                    info.link = link;
                    info.iNum = i + 1;
                    list.add(info);
                    i += 1;
                    startPos = html.indexOf("\"file_name\":\"", endPos);

                    // Stop once the next file name is missing or too far away to belong to this list
                    if (startPos - endPos > 255 || startPos < endPos) {
                        startPos = -1;
                    }
                }

                realLen = list.size();
            } else {
                String res = new HtmlSource(linkImage).getHtmlDefault();
                Document document = Jsoup.parse(res);
                Element element = document.body();
                // Images are taken from the element with id "all". Each link comes from data-src
                // and is resolved against the page's host.
                Element content = element.getElementById("all");
                Elements images = content.getElementsByTag("img");

                for (Element img : images) {
                    String name = mangaName + "/" + chapterName + "/" + (i + 1) + ".jpg";
                    name = name.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                    String imgLink = img.attr("data-src").trim();
                    imgLink = resolveUrl(realHost, imgLink);
                    MangaInfo.ImageInfo info = new MangaInfo.ImageInfo();
                    info.name = name;
                    info.link = imgLink;
                    info.iNum = i + 1;
                    list.add(info);
                    i += 1;
                }

                realLen = list.size();
            }
        } catch (Throwable e) {
            e.printStackTrace();
            realLen = 0;
        }

        // Empty result whenever an exception cut parsing short.
        if (realLen != list.size()) {
            return new ArrayList<>();
        }

        if (useHost) {
            String content = MangaJsonStore.serializeImageList(list);
            postDataAsync("MangaDeutsch", mangaName, chapterName, content);
        }

        return list;
    }

    /**
     * Uses mangaLoaded as a load-in-progress flag. Only the caller that wins claimLoad builds the
     * list. Another caller that finds the list empty during a load polls once per second for up to
     * 120 seconds (120000 counted in 1000 steps), then returns the list as it stands. Every other
     * caller gets the current list straight away.
     */
    public List<MangaInfo> loadMangaList() {
        boolean loading = claimLoad();
        if (!loading && mangaList.size() == 0 && mangaLoaded) {
            try {
                int count = 0;

                while (count < 120000 && mangaLoaded) {
                    Thread.sleep(1000);
                    count += 1000;
                }

                return mangaList;
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        if (loading) {
            mangaLoaded = true;

            try {
                String mangaListText = "";

                // Fast path: the list service's result is deduplicated through a HashSet using
                // MangaInfo's equality, sorted by name, filtered against BLOCK, and the flag is
                // released before returning.
                if (useListHost) {
                    mangaListText = fetchUrlWithTimeout(String.format(MANGA_LIST_URL, "MangaDeutsch", urlEncodeSpaces(linkTemplates[0])), 20000);

                    if (mangaListText != null && !mangaListText.isEmpty()) {
                        final List<MangaInfo> tempList = MangaJsonStore.parseMangaList(mangaListText);

                        if (tempList != null && tempList.size() > 0) {
                            Set<MangaInfo> allManga = new HashSet<>();
                            allManga.addAll(tempList);
                            mangaList.clear();
                            mangaList.addAll(allManga);
                            Collections.sort(mangaList, (lhs, rhs) -> compareByTitle(lhs, rhs));
                            List<String> list = AppHelper.getInstance().getPrefsHelper().getStringList("BLOCK");
                            List<MangaInfo> removeList = new ArrayList<>();

                            for (MangaInfo m : mangaList) {
                                if (list.contains(m.name)) {
                                    removeList.add(m);
                                }
                            }

                            mangaList.removeAll(removeList);
                            mangaLoaded = false;
                            return mangaList;
                        }
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

            // Synchronized because the worker tasks insert into this map concurrently.
            final Map<String, List<MangaInfo>> listMap = Collections.synchronizedMap(new HashMap<String, List<MangaInfo>>());

            try {
                // The queue has no bound, so the pool keeps to its core size. Extra tasks wait in
                // the queue instead of starting new threads.
                ThreadPoolExecutor mExecutor = new ThreadPoolExecutor(AppHelper.CORE_POOL_SIZE, AppHelper.QUEUE_SIZE, 1,
                        TimeUnit.MINUTES,
                        new LinkedBlockingQueue<Runnable>());

                for (int i = 0; i < linkTemplates.length; i += 1) {
                    // Only type 2 entries are scraped. The loop runs over linkTemplates' length
                    // and reads hostTypes at the same index.
                    if (hostTypes[i] != 2) {
                        continue;
                    }

                    final int pos = i;
                    mExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                List<MangaInfo> mangaList = new ArrayList<>();
                                String realHost = MangaDeutschSource.hostNames[pos];
                                String hUrl = MangaDeutschSource.linkTemplates[pos];

                                if (isBlank(hUrl)) {
                                    return;
                                }

                                Document document = Jsoup.parse(new HtmlSource(hUrl).fetchHtmlDefault());
                                Element body = document.body();
                                int realType = hostTypes[pos];

                                if (realType == 2) {
                                    Elements chapterList = body.getElementsByTag("a");

                                    // Every anchor with a non-empty href and non-blank text
                                    // becomes an entry, with its link resolved against the site
                                    // host.
                                    for (Element ee : chapterList) {
                                        MangaInfo info = new MangaInfo();
                                        info.name = ee.text().trim();
                                        info.link = ee.attr("href").trim();

                                        if (info.link.isEmpty()) {
                                            continue;
                                        }

                                        info.link = resolveUrl(realHost, info.link);

                                        if (!isBlank(info.name)) {
                                            mangaList.add(info);
                                        }
                                    }
                                } else if (realType != 1 && realType != 3) {
                                    Elements genreList = body.getElementsByTag("a");

                                    for (Element ee : genreList) {
                                        MangaInfo info = new MangaInfo();
                                        info.name = ee.text().trim();
                                        info.link = ee.attr("href").trim();

                                        if (info.link.isEmpty()) {
                                            continue;
                                        }

                                        info.link = resolveUrl(realHost, info.link);

                                        if (!isBlank(info.name)) {
                                            mangaList.add(info);
                                        }
                                    }
                                }

                                // Results are keyed by host name, so two entries with the same
                                // host name keep only the last one to finish.
                                listMap.put(realHost, mangaList);
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }

                mExecutor.shutdown();
                // Waits at most three minutes. A task still running after that may add to listMap
                // after the merge below has already read it.
                mExecutor.awaitTermination(3, TimeUnit.MINUTES);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            try {
                List<MangaInfo> cList = new ArrayList<>();

                // Merges in hostNames order, so on a case-insensitive name clash the earlier host
                // wins: "Naruto" from the first host is kept and a later "naruto" is dropped.
                for (String realHost : hostNames) {
                    if (listMap.containsKey(realHost)) {
                        for (MangaInfo info : listMap.get(realHost)) {
                            if (info == null || isBlank(info.name) || isBlank(info.link)) {
                                continue;
                            }

                            boolean isDup = false;

                            for (MangaInfo cu : cList) {
                                if (cu.name.equalsIgnoreCase(info.name)) {
                                    isDup = true;
                                    break;
                                }
                            }

                            if (!isDup) {
                                cList.add(info);
                            }
                        }
                    }
                }

                // The HashSet also drops entries that MangaInfo's equality treats as the same,
                // then the list is sorted by name.
                Set<MangaInfo> mList = new HashSet<>();
                mList.addAll(cList);
                mangaList.clear();
                mangaList.addAll(mList);
                Collections.sort(mangaList, (lhs, rhs) -> compareByName(lhs, rhs));
            } catch (Throwable e) {
                e.printStackTrace();
            }

            try {
                List<String> list = AppHelper.getInstance().getPrefsHelper().getStringList("BLOCK");

                if (list.size() > 0) {
                    List<MangaInfo> removeList = new ArrayList<>();

                    for (MangaInfo m : mangaList) {
                        // Blocked names must match exactly, including case, because this uses
                        // List.contains.
                        if (list.contains(m.name)) {
                            removeList.add(m);
                        }
                    }

                    mangaList.removeAll(removeList);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        // Releases the claim. While the list is non-empty, claimLoad will not let another load
        // start.
        if (loading) {
            mangaLoaded = false;
        }

        return mangaList;
    }

    /**
     * Reads a line-based "KEY:value" config and strips each prefix by its length, colon included.
     * Values are not trimmed unless noted. A repeated key keeps its last value, and prefixes never
     * collide because each includes the colon. A null fetch result makes split throw out of this
     * method.
     */
    public void loadConfig() {
        String config = fetchUrlWithTimeout(configUrl, 5000);
        String[] split = config.split("\n");

        for (String s : split) {
            if (s.startsWith("EXCEPT_LINK:")) {
                BLOCKED_HOSTS = s.substring(12);
            }

            if (s.startsWith("EXCEPT_TEXT:")) {
                TITLE_MARKER = s.substring(12);
            }

            if (s.startsWith("USER_AGENT:")) {
                putUserAgent(baseUrl, s.substring(11));
            }

            if (s.startsWith("HOST_X_REQUEST:")) {
                EMPTY_TEXT = s.substring(15);
            }

            if (s.startsWith("STRING_CAPCHA:")) {
                CAPTCHA_PATH = s.substring(14);
            }

            if (s.startsWith("STRING_5SECOND:")) {
                CLOUDFLARE_MARKERS = s.substring(15);
            }

            if (s.startsWith("USE_HOME_TEMPLATE:")) {
                homeTemplate = s.substring(18);
            }

            if (s.startsWith("LIST_HOME_TEMPLATE:")) {
                listTemplate = s.substring(19);
            }

            // Boolean keys are true only for YES, ignoring case. Any other value, including an
            // empty one, gives false.
            if (s.startsWith("COOKIE:")) {
                cookieEnabled = s.substring(7).equalsIgnoreCase("YES");
            }

            if (s.startsWith("RESET_COOKIE:")) {
                resetCookie = s.substring(13).equalsIgnoreCase("YES");
            }

            if (s.startsWith("NUMBER_PAGE:")) {
                DEFAULT_PAGE_SIZE_TEXT = s.substring(12);
            }

            if (s.startsWith("HOST_REPLACE:")) {
                hostReplace = s.substring(13);
            }

            if (s.startsWith("IMAGE_TEXT:")) {
                imageTextHost = s.substring(11);
            }

            if (s.startsWith("SHOW_SPLASH_ADS:")) {
                showSplashAds = s.substring(16).equalsIgnoreCase("YES");
            }

            if (s.startsWith("HTTP_ACCEPT:")) {
                ACCEPT_HEADER = s.substring(12);
            }

            if (s.startsWith("HTTP_ACCEPT_LANGUAGE:")) {
                ACCEPT_ALL = s.substring(21);
            }

            if (s.startsWith("USE_HOST:")) {
                useHost = s.substring(9).equalsIgnoreCase("YES");
            }

            if (s.startsWith("USE_INFO_HOST:")) {
                useInfoHost = s.substring(14).equalsIgnoreCase("YES");
            }

            if (s.startsWith("USE_HOST_UPDATED:")) {
                useHostUpdated = s.substring(17).equalsIgnoreCase("YES");
            }

            if (s.startsWith("USE_LIST_HOST:")) {
                useListHost = s.substring(14).equalsIgnoreCase("YES");
            }

            if (s.startsWith("USE_HOST_REDIRECT:")) {
                useHostRedirect = s.substring(18).equalsIgnoreCase("YES");
            }

            if (s.startsWith("USE_HOST_WEB:")) {
                useHostWeb = s.substring(13).equalsIgnoreCase("YES");
            }

            if (s.startsWith("USE_HOME_HOST:")) {
                useHomeHost = s.substring(14).equalsIgnoreCase("YES");
            }

            if (s.startsWith("USE_DETAIL_HOST:")) {
                useDetailHost = s.substring(16).equalsIgnoreCase("YES");
            }

            if (s.startsWith("AUTO_SYNC:")) {
                autoSync = s.substring(10).equalsIgnoreCase("YES");
            }

            if (s.startsWith("HOST_X_REQUEST:")) {
                EMPTY_TEXT = s.substring(15);
            }

            if (s.startsWith("HOST_TIMEOUT:")) {
                String timeout = s.substring(13).trim();

                if (timeout.length() > 0) {
                    // Integer.parseInt throws on non-numeric text, which ends loadConfig and
                    // leaves the remaining lines unread.
                    hostTimeout = Integer.parseInt(timeout);
                }
            }

            if (s.startsWith("HOST_PROGRESS:")) {
                String timeout = s.substring(14).trim();

                if (timeout.length() > 0) {
                    hostProgressLimit = Integer.parseInt(timeout);
                }
            }

            if (s.startsWith("API_GET_IMAGE:")) {
                String timeout = s.substring(14).trim();

                if (timeout.length() > 0) {
                    apiGetImage = Integer.parseInt(timeout);
                }
            }

            if (s.startsWith("USE_INTERCEPT:")) {
                useIntercept = s.substring(14).equalsIgnoreCase("YES");
            }

            // Both TEXT: and EXCEPT_TEXT: set TITLE_MARKER, so whichever comes later in the file
            // wins.
            if (s.startsWith("TEXT:")) {
                TITLE_MARKER = s.substring(5);
            }

            if (s.startsWith("CONTAINS_TEXT:")) {
                HTML_END_MARKER = s.substring(14);
            }

            if (s.startsWith("UNCONTAINS_TEXT:")) {
                MOVING_MESSAGE = s.substring(16);
            }

            // The first shared cookie is stored under baseUrl. Each later line is appended to that
            // value after a ";".
            if (s.startsWith("COOKIE_SHARE:")) {
                if (cookieStore.size() == 0) {
                    cookieStore.put(baseUrl, s.substring(13));
                } else {
                    cookieStore.put(baseUrl, cookieStore.get(baseUrl) + ";" + s.substring(13));
                }
            }

            // HOST_URL_CHANGE uses the pattern current at its line, so a new pattern must appear
            // earlier in the file to apply to it.
            if (s.startsWith("HOST_FORMAT_OLD:")) {
                hostPattern = s.substring(16);
            }

            if (s.startsWith("HOST_URL_CHANGE_9:")) {
                host9Url = s.substring(18);
            }

            // Moves the derived URLs onto the new host and rebuilds the concatenated ones from the
            // new baseUrl. hostNames, linkTemplates and host9Url are not changed here.
            if (s.startsWith("HOST_URL_CHANGE:")) {
                currentHost = s.substring(16);
                categoryIndexUrl = categoryIndexUrl.replaceFirst(hostPattern, currentHost);
                categoryUrl = categoryUrl.replaceFirst(hostPattern, currentHost);
                hotListUrl = hotListUrl.replaceFirst(hostPattern, currentHost);
                baseUrl = baseUrl.replaceFirst(hostPattern, currentHost);
                statusUrls = new String[]{baseUrl + "/category/completed", baseUrl + "/category/updated"};
                listUrls = new String[]{categoryIndexUrl, baseUrl + "/list/New-Update/", baseUrl + "/list/New-Book/"};
                searchBeginUrl = baseUrl + "/search/?name_sel=begin&wd=";
                searchUrl = searchUrl.replaceFirst(hostPattern, currentHost);
                authorSearchUrl = authorSearchUrl.replaceFirst(hostPattern, currentHost);
                newUpdateUrl = newUpdateUrl.replaceFirst(hostPattern, currentHost);
            }

            if (s.startsWith("HOST_LIST_OLD:")) {
                hostListOld = s.substring(14);
            }

            if (s.startsWith("CHECK_VALID_DATA:")) {
                checkValidData = s.substring(17).equalsIgnoreCase("YES");
            }

            // Split on ";". The count can differ from hostTypes, which comes from its own key.
            if (s.startsWith("LIST_MANGA_HOST:")) {
                hostNames = s.substring(16).split(";");
            }

            if (s.startsWith("LIST_MANGA_LINK:")) {
                linkTemplates = s.substring(16).split(";");
            }

            // Adds each listed name to the persisted BLOCK list, skipping names already there, and
            // saves the list back.
            if (s.startsWith("LIST_MANGA_BLOCK:")) {
                List<String> blackList = Arrays.asList(s.substring(17).split(";"));

                if (blackList.size() > 0) {
                    List<String> list = AppHelper.getInstance().getPrefs(AppHelper.getInstance().getCurrentActivity()).getStringList("BLOCK");

                    for (String u : blackList) {
                        if (!list.contains(u)) {
                            list.add(u);
                        }
                    }

                    AppHelper.getInstance().getPrefs(AppHelper.getInstance().getCurrentActivity()).putStringList("BLOCK", list);
                }
            }

            // All or nothing: if any entry fails to parse, as in "9;3;x", hostTypes keeps its
            // previous value.
            if (s.startsWith("LIST_MANGA_TEMPLATE:")) {
                String type = s.substring(20);
                String[] types = type.split(";");

                try {
                    int[] typesInt = new int[types.length];

                    for (int i = 0; i < types.length; i += 1) {
                        typesInt[i] = Integer.parseInt(types[i]);
                    }

                    hostTypes = typesInt;
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

            if (s.startsWith("CONTAINS_TEXT:")) {
                HTML_END_MARKER = s.substring(14);
            }

            if (s.startsWith("UNCONTAINS_TEXT:")) {
                MOVING_MESSAGE = s.substring(16);
            }

            if (s.startsWith("LINK:")) {
                linkUrl = s.substring(5);
            }
        }

        // Picks the first listed type that maps to a reachable host. With the default empty
        // listTemplate, the single empty entry fails to parse, the error is caught, and
        // homeTemplate stays unchanged.
        String[] templateType = listTemplate.split(";");

        for (String type : templateType) {
            try {
                String realHost = getHostByType(Integer.parseInt(type), "");

                if (!isBlank(realHost) && isReachable(realHost)) {
                    homeTemplate = type;
                    break;
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    /**
     * Reports whether the stored manga now counts as new. It returns true at once for a manga
     * already marked new or completed. Otherwise it refreshes the manga and compares the newest
     * chapter name against the stored copy.
     */
    public boolean checkMangaUpdate(String mangaName) {
        try {
            MangaInfo info = MangaJsonStore.loadManga(mangaName), storedInfo;

            if (info.isNew || info.isCompleted) {
                return true;
            }

            if (info.link.isEmpty()) {
                return false;
            }

            refreshMangaInfo(mangaName, info, info.link);
            // Throws when the refresh left no chapters. The catch then makes the method return
            // false.
            String lastName = info.chapterList.get(0).name;
            // Reloaded from the store so it holds the saved chapter list. refreshMangaInfo saves
            // only when no entry exists, so an existing saved list keeps the old first chapter for
            // this comparison.
            storedInfo = MangaJsonStore.loadManga(mangaName);

            if (storedInfo.chapterList.size() > 0) {
                // Chapter names are compared ignoring case. A changed first chapter merges the
                // info, marks it new and saves it.
                if (!lastName.isEmpty() && !lastName.equalsIgnoreCase(storedInfo.chapterList.get(0).name)) {
                    info = AppHelper.getInstance().mergeMangaInfo(info);
                    info.isNew = true;
                    MangaJsonStore.saveManga(info);
                }
            } else {
                info = AppHelper.getInstance().mergeMangaInfo(info);
                info.isNew = true;
                MangaJsonStore.saveManga(info);
            }

            // Records the update date under the manga's name, whether or not it changed.
            saveDate(AppHelper.getInstance().getCurrentActivity(), mangaName, info.updateDate);
            // Whether this check marked the manga new; the update services notify for it.
            return info.isNew;
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Restores a backup map into preferences. Unless keep-menu is set, the five name lists are
     * merged first, then progress reports 50. Next, each entry is written through one editor, with
     * progress rising from 50 towards 100, and everything is committed once at the end.
     */
    public void restoreBackup(HashMap<String, ?> prefsEntries, ProgressListener progressListener) {
        if (prefsEntries == null) {
            return;
        }

        try {
            if (!AppHelper.getInstance().isKeepMenu(MyApplication.getContext())) {
                AppHelper.getInstance().mergeStringList(prefsEntries, "FAVORITES");
                AppHelper.getInstance().mergeStringList(prefsEntries, "FOLLOW");
                AppHelper.getInstance().mergeStringList(prefsEntries, "BLOCK");
                AppHelper.getInstance().mergeStringList(prefsEntries, "DOWNLOAD");
                AppHelper.getInstance().mergeStringList(prefsEntries, "RECENT");
            }

            if (progressListener != null) {
                progressListener.onProgressUpdate(50);
            }

            ArrayList<String> menuList = AppHelper.getInstance().getPrefsHelper().getStringList("FAVORITES");
            menuList.addAll(AppHelper.getInstance().getPrefsHelper().getStringList("FOLLOW"));
            menuList.addAll(AppHelper.getInstance().getPrefsHelper().getStringList("BLOCK"));
            menuList.addAll(AppHelper.getInstance().getPrefsHelper().getStringList("DOWNLOAD"));
            menuList.addAll(AppHelper.getInstance().getPrefsHelper().getStringList("RECENT"));
            SharedPreferences.Editor editor = AppHelper.getInstance().getPrefsHelper().edit();
            // An empty map skips the loop, so the division by processLimit below never runs with
            // zero.
            int processLimit = prefsEntries.keySet().size();
            int i = 0;

            for (String key : prefsEntries.keySet().toArray(new String[0])) {
                Object value = prefsEntries.get(key);

                // Manga entries are restored only for names on one of the five lists. A stored
                // manga is overwritten only when it is not in DOWNLOAD, and an unknown one is
                // stored as the raw JSON.
                if (key.startsWith("MANGA-")) {
                    if (menuList.contains(key.replaceFirst("MANGA-", ""))) {
                        String json = (String) value;

                        try {
                            String name = key.replaceFirst("MANGA-", "");
                            ArrayList<String> selected = AppHelper.getInstance().getPrefsHelper().getStringList("DOWNLOAD");

                            if (MangaJsonStore.hasManga(name)) {
                                if (!selected.contains(name)) {
                                    MangaInfo info = MangaJsonStore.parseManga(json);

                                    if (info != null && !info.name.isEmpty()) {
                                        MangaJsonStore.saveMangaToEditor(info, editor);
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
                        // Tries Integer, then Boolean, then String. Any other type, such as Long
                        // or Float, fails every cast and the entry is skipped after logging.
                        editor.putInt(key, (Integer) value);
                    } catch (ClassCastException e) {
                        try {
                            editor.putBoolean(key, (Boolean) value);
                        } catch (ClassCastException e1) {
                            try {
                                editor.putString(key, (String) value);
                            } catch (ClassCastException e2) {
                                e2.printStackTrace();
                            }
                        }
                    }
                }

                i += 1;

                // Integer math: with 200 keys, i = 20 gives 1000 / 200 = 5, and 5 % 5 == 0 reports
                // 55. i = 21 also gives 5 and reports 55 again.
                int percent = i * 50;

                if (percent / processLimit % 5 == 0 && progressListener != null) {
                    progressListener.onProgressUpdate(50 + percent / processLimit);
                }
            }

            // commit writes synchronously, so everything becomes visible only after the whole
            // loop.
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancels every job this app has scheduled, then schedules job 0 to run once, after at least
     * 10,800,000 ms (three hours) and no later than 18,000,000 ms (five hours). The builder sets
     * no periodic interval.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public void scheduleSync(Context context) {
        ComponentName serviceName = new ComponentName(context,
                MangaJobService.class);
        JobInfo.Builder builder = new JobInfo.Builder(0, serviceName).setMinimumLatency(10800000L);
        builder.setOverrideDeadline(18000000L);
        JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);

        try {
            jobScheduler.cancelAll();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        jobScheduler.schedule(builder.build());
    }

    /**
     * Reads the saved email, which defaults to empty, restores the account backup without progress
     * reporting, then uploads a new backup. The keep-menu flag is cleared only when that upload
     * reports success.
     */
    public void syncAccount(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("MangaDeutschInfo", Context.MODE_PRIVATE);
        String email = prefs.getString("Email", "");

        restoreBackup(loadAccountData("MangaDeutsch", email), null);

        if (backupAccountData("MangaDeutsch", email)) {
            AppHelper.getInstance().setKeepMenu(context, false);
        }
    }

    /**
     * String.compareTo orders by character code and is case-sensitive, so "Zeta" sorts before
     * "alpha". A null name throws.
     */
    private static int compareByTitle(MangaInfo obj1, MangaInfo obj2) {
        return obj1.name.compareTo(obj2.name);
    }

    /**
     * Synchronized on the class, so the empty-list check and the flag set happen as one step for
     * every caller of this method. It returns true only for the caller that starts a load.
     */
    private static synchronized boolean claimLoad() {
        if (mangaList.size() == 0 && !mangaLoaded) {
            mangaLoaded = true;
            return true;
        }

        return false;
    }

    /**
     * Same ordinal, case-sensitive order as compareByTitle.
     */
    private static int compareByName(MangaInfo obj1, MangaInfo obj2) {
        return obj1.name.compareTo(obj2.name);
    }
}
