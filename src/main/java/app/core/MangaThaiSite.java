/*
 * Scrapes manga lists, manga details, chapter lists and chapter page images from a set of
 * configured hosts, choosing an HTML parser by the template number that getSiteIndex maps each
 * host to. Most reads first try a remote service (fetchMangaInfo, the detail, list and image-list
 * endpoints) when the matching AppHelper flag is on, and fall back to fetching pages and parsing
 * them with jsoup. The static URL fields, the hosts, listLinks and listTemplates arrays and many
 * AppHelper flags are shared mutable state that loadRemoteConfig rewrites from a remote text file,
 * so its values only take effect for scraping calls made after it runs. Results are merged into
 * MangaInfo objects, kept through MangaJsonStore and optionally posted back, while checkUpdated,
 * importPreferences and the job methods build update checks, preference import and background
 * scheduling on top of that.
 */
package app.core;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.RequiresApi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import man.appworld.HtmlSource;
import man.appworld.MyApplication;
import man.appworld.module.MangaInfo;
import man.appworld.th.service.MangaJobService;

import org.apache.commons.text.StringEscapeUtils;
import org.jsoup.internal.StringUtil;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.select.Elements;

public class MangaThaiSite {

    /**
     * Remote key/value text file read by loadRemoteConfig; each line is one KEY:value pair.
     */
    public static final String infoFileUrl = man.appworld.AppHelper.SETTING_CONFIG_URL + "thai.tvt";

    /**
     * Genre names grouped as adult. Arrays.asList gives a fixed-size list, so add or remove on it
     * throws UnsupportedOperationException.
     */
    public static final List<String> adultGenres = Arrays.asList("18+", "Josei", "Adult", "Seinen", "Hentai", "Mature", "Smut");

    public static final String mapFileUrl = man.appworld.AppHelper.SETTING_DATA_URL + "map_thai.tvt";

    /**
     * Matches the scheme and host at the start of a URL and stops at the first slash of the path,
     * because slash is not in the character class. loadRemoteConfig uses it with replaceFirst to
     * swap hosts, and a HOST_FORMAT_OLD line can replace it.
     */
    public static String hostPattern = "(http|https):\\/\\/([\\w\\d\\.-]|:\\/\\/)+";
    /**
     * These URL fields start on the default host. A HOST_URL_CHANGE config line swaps the
     * scheme-and-host prefix of each one except pathFormat. categoryUrlFormat, searchUrlFormat and
     * authorUrlFormat take a %s argument, and updatedUrlFormat takes a %d page number, which
     * getUpdatedTitles passes.
     */
    public static String baseUrl = "https://www.niceoppai.net";
    public static String listUrl = "https://www.niceoppai.net/manga_list/all/any/";
    public static String categoryUrlFormat = "https://www.niceoppai.net/manga_list/category/%s/";
    public static String updatedUrlFormat = "https://www.niceoppai.net/manga_list/all/any/last-updated/%d";
    public static String pathFormat = "%s/";
    public static String homeUrl = "https://www.niceoppai.net";
    public static String defaultHost = "https://www.niceoppai.net";
    public static String searchUrlFormat = "https://www.niceoppai.net/manga_list/search/%s/";
    public static String authorUrlFormat = "https://www.niceoppai.net/manga_list/author/%s/";

    public static String cachedUrl = "";
    /**
     * Set from the LINK: line of the remote config; it stays empty when that line is absent.
     */
    public static String linkText = "";

    /**
     * Position i here pairs with listLinks[i] and listTemplates[i]. The three arrays are read at
     * the same index, so they must keep the same length and order when the remote config replaces
     * any of them. The order also decides which host wins when merged listings hold the same
     * title.
     */
    public static String[] hosts = {"https://www.niceoppai.net", "https://www.mangasubthai.com", "http://www.oremanga.com", "http://www.kingsmanga.net", "https://www.manga-online.co"};
    /**
     * Entry 0 carries a %s placeholder and is sent URL-encoded to the remote list service. It is
     * built from defaultHost when the class loads, so a later HOST_URL_CHANGE does not rewrite it.
     */
    public static String[] listLinks = {defaultHost + "/manga_list/search/%s/", "https://www.mangasubthai.com/?s=a-to-z", "http://www.oremanga.com", "http://www.kingsmanga.net/manga-directory/", "https://www.manga-online.co/manga-genre/manga/"};

    /**
     * Template returned by getSiteIndex when a link matches no host, so unknown hosts go through
     * the template-0 parsers.
     */
    public static int defaultSiteIndex = 0;
    /**
     * Template number per host, not the host's index. It picks the parser branch in
     * updateMangaInfo, getChapterPages and getMangaList. With the defaults, hosts[1] is parsed as
     * template 3 and hosts[4] as template 5.
     */
    public static int[] listTemplates = {0, 3, 2, 1, 5};

    /**
     * genreNames holds the same entries in the same order, so the two arrays must be edited
     * together to stay aligned by index.
     */
    public static String[] genres = {"Action", "Adult", "Adventure", "Comedy", "Cooking", "Croosover", "Dojin", "Doujinshi", "Drama", "Ecchi", "Fantasy", "Gender Bender", "Harem", "Historical", "Horror", "Josei", "Lolicon", "Manhua", "Manhwa", "Martial Arts", "Mature", "Mecha", "Mitsuru Inoue", "Mystery", "One Shot", "Psychological", "Romance", "School Life", "School-Life", "Sci-fi", "Seinen", "Shoujo", "Shoujo Ai", "Shounen", "Shounen Ai", "Slice of Life", "Sport", "Sports", "Superhero", "Supernatural", "Tragedy", "Webtoons", "Yaoi", "Yuri", "Zombie"};
    public static String[] genreNames = {"Action", "Adult", "Adventure", "Comedy", "Cooking", "Croosover", "Dojin", "Doujinshi", "Drama", "Ecchi", "Fantasy", "Gender Bender", "Harem", "Historical", "Horror", "Josei", "Lolicon", "Manhua", "Manhwa", "Martial Arts", "Mature", "Mecha", "Mitsuru Inoue", "Mystery", "One Shot", "Psychological", "Romance", "School Life", "School-Life", "Sci-fi", "Seinen", "Shoujo", "Shoujo Ai", "Shounen", "Shounen Ai", "Slice of Life", "Sport", "Sports", "Superhero", "Supernatural", "Tragedy", "Webtoons", "Yaoi", "Yuri", "Zombie"};
    /**
     * Sort keys in listing form; they are not read elsewhere in this class.
     */
    public static String[] sortOrders = {"name-az", "most-popular", "top-rating", "last-updated"};

    private static MangaThaiSite instance = null;

    /**
     * Creates the single instance on the first call and returns the same object afterwards.
     */
    public static MangaThaiSite getInstance() {
        if (instance == null) {
            instance = new MangaThaiSite();
        }
        return instance;
    }

    /**
     * Maps a link to the parser template of its host rather than to the host's position in hosts.
     */
    public static int getSiteIndex(String link) {
        link = man.appworld.AppHelper.extractBaseUrl(link, defaultHost).replace("https", "http").replace("//www.", "//");
        for (int i = 0; i < hosts.length; i++) {
            if (hosts[i].replace("https", "http").replace("//www.", "//").equalsIgnoreCase(link)) {
                // Returns the template at the matching position. A host found at position 2 yields
                // listTemplates[2], which is 2 with the defaults.
                return listTemplates[i];
            }
        }
        return defaultSiteIndex;
    }

    /**
     * Reads one page of the paged reader and appends its one or two images to the shared list.
     * getChapterPages calls it from pool threads, so the list passed in must be synchronized.
     */
    private static void addPageImage(String pLink, String siteName, String mangaId, int pageIndex, List<MangaInfo.ImageInfo> images) {
        try {
            HtmlSource source = new HtmlSource(pLink);
            Element body = source.getDocumentFromFetch().body();
            // Total image count of the chapter, taken from the number of option entries in the
            // page selector.
            int imgSize = body.getElementsByClass("cbo_wpm_pag").first().getElementsByTag("option").size();
            int imgIndex;

            // Image in the prw block; on a reader page reached with pageIndex N it is image N.
            Node imgElemt = body.getElementsByClass("prw").first().getElementsByTag("img").first();

            String ipath = (siteName + "/" + mangaId + "/" + pageIndex + ".jpg");
            // Keeps word characters, Cyrillic letters, digits, underscore, slash, dot and dash,
            // and removes everything else. For example, site "My Site", id "a b" and page 3 give
            // "MySite/ab/3.jpg".
            ipath = ipath.replaceAll("[^\\w\u0430-\u044F\u0410-\u042F0-9_/.-]+", "");

            String ilink = imgElemt.attr("src");

            MangaInfo.ImageInfo imageInfo = new MangaInfo.ImageInfo();
            imageInfo.name = ipath;
            imageInfo.link = ilink;
            imageInfo.iNum = pageIndex;
            images.add(imageInfo);

            // The page's second image exists only when more images follow. With 7 images, page 5
            // adds images 5 and 6, while page 7 adds image 7 alone.
            if (pageIndex < imgSize) {
                imgIndex = pageIndex + 1;
                imgElemt = body.getElementById("sct_content").getElementsByTag("img").last();

                ipath = (siteName + "/" + mangaId + "/" + imgIndex + ".jpg");
                ipath = ipath.replaceAll("[^\\w\u0430-\u044F\u0410-\u042F0-9_/.-]+", "");

                ilink = imgElemt.attr("src");

                imageInfo = new MangaInfo.ImageInfo();
                imageInfo.name = ipath;
                imageInfo.link = ilink;
                imageInfo.iNum = imgIndex;
                images.add(imageInfo);
            }

        } catch (Throwable e) {
            // A failed fetch or parse adds nothing for this page. getChapterPages then sees fewer
            // images than expected and returns an empty list.
            e.printStackTrace();
        }
    }

    /**
     * getSystemService(Class) needs API 23. cancelAll removes every job this app has scheduled,
     * not only the update job.
     */
    @RequiresApi(api = 23)
    public void cancelJobs(Context context) {
        JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
        jobScheduler.cancelAll();
    }

    /**
     * Returns title texts from the first two pages of the last-updated listing, without
     * duplicates, in first-seen order. It returns an empty list when useHostUpdated is off. If
     * page 2 fails, the titles already read from page 1 are kept.
     */
    public ArrayList<String> getUpdatedTitles() {
        ArrayList<String> results = new ArrayList<>();
        if (!man.appworld.AppHelper.useHostUpdated) {
            return results;
        }
        try {
            int maxPages = 2;
            for (int i = 1; i < maxPages + 1; i++) {
                Elements items;
                String pLink = String.format(Locale.getDefault(), updatedUrlFormat, i);
                HtmlSource source = new HtmlSource(pLink);
                // The whole fetched document is searched, not only its body, for entries with
                // class nde.
                Element body = source.getDocumentFromFetch();
                items = body.getElementsByClass("nde");

                for (Element item : items) {
                    // Each title is the text of the last anchor in its entry. An entry with no
                    // anchor throws NullPointerException, which ends the remaining entries and
                    // pages and keeps only the titles gathered so far.
                    String result = item.getElementsByTag("a").last().text().trim();
                    if (!results.contains(result)) {
                        results.add(result);
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return results;
    }

    /**
     * Refreshes mangaInfo in place from, in order: a recent copy from the remote info service, the
     * remote detail service, and finally a scrape of the host page picked by template. The object
     * is mutated rather than returned, so callers read the result from the same instance.
     */
    public void updateMangaInfo(String mangaId, MangaInfo mangaInfo, String pLink) {

        // Three hours is 1000*60*60*3 = 10,800,000 ms. A manga loaded within that window that
        // already has chapters is left untouched.
        if (System.currentTimeMillis() - mangaInfo.loadTime < (1000*60*60*3) && mangaInfo.chapterList.size() > 0) {
            return;
        }

        // The remote copy is used only when it has chapters and its link belongs to one of the
        // configured hosts. Only non-blank remote fields overwrite local ones, and the chapter
        // list is replaced whole.
        MangaInfo mInfo = man.appworld.AppHelper.fetchMangaInfo("MangaThai", mangaId, getSiteIndex(pLink));
        if (mInfo != null && mInfo.chapterList != null && mInfo.chapterList.size() > 0 && man.appworld.AppHelper.matchesAnyDomain(hosts, mInfo.link)) {
            mangaInfo.desc = man.appworld.AppHelper.isBlank(mInfo.desc) ? mangaInfo.desc : mInfo.desc;
            mangaInfo.rate = man.appworld.AppHelper.isBlank(mInfo.rate) ? mangaInfo.rate : mInfo.rate;
            mangaInfo.views = man.appworld.AppHelper.isBlank(mInfo.views) ? mangaInfo.views : mInfo.views;
            mangaInfo.genres = man.appworld.AppHelper.isBlank(mInfo.genres) ? mangaInfo.genres : mInfo.genres;
            mangaInfo.author = man.appworld.AppHelper.isBlank(mInfo.author) ? mangaInfo.author : mInfo.author;
            mangaInfo.imgLink = man.appworld.AppHelper.isBlank(mInfo.imgLink) ? mangaInfo.imgLink : mInfo.imgLink;
            mangaInfo.link = man.appworld.AppHelper.isBlank(mInfo.link) ? mangaInfo.link : mInfo.link;
            mangaInfo.isNew = false;
            mangaInfo.updateDate = man.appworld.AppHelper.isBlank(mInfo.updateDate) ? mangaInfo.updateDate : mInfo.updateDate;
            mangaInfo.status = man.appworld.AppHelper.isBlank(mInfo.status) ? mangaInfo.status : mInfo.status;
            mangaInfo.chapter = man.appworld.AppHelper.isBlank(mInfo.chapter) ? mangaInfo.chapter : mInfo.chapter;
            mangaInfo.chapterLink = man.appworld.AppHelper.isBlank(mInfo.chapterLink) ? mangaInfo.chapterLink : mInfo.chapterLink;
            // loadTime is copied from the remote copy rather than set to now, so the freshness
            // check below judges the remote data's age.
            mangaInfo.loadTime = mInfo.loadTime;
            mangaInfo.chapterList.clear();
            mangaInfo.chapterList.addAll(mInfo.chapterList);
            // A remote copy older than three hours is still merged, but scraping continues,
            // starting from the merged values as its defaults.
            if (System.currentTimeMillis() - mInfo.loadTime < (1000*60*60*3)) {
                if (!MangaJsonStore.hasManga(mangaId)) {
                    MangaJsonStore.saveManga(mangaInfo);
                }
                return;
            }
        }

        // Locals start from the current values, so a field the chosen parser does not read, or
        // fails to read, keeps its old value when written back at the end.
        String desc = mangaInfo.desc;
        String rate = mangaInfo.rate;
        String views = mangaInfo.views;
        String genres = mangaInfo.genres;
        String author = mangaInfo.author;
        String imgLink = mangaInfo.imgLink;
        String updateDate = mangaInfo.updateDate;
        String status = mangaInfo.status;
        String chapter = mangaInfo.chapter;
        String chapterLink = mangaInfo.chapterLink;
        String chapterName;
        // The trimmed id is the key for chapterNameMap and MangaJsonStore lookups in the rest of
        // this method.
        String key = mangaId.trim();

        String url = null;

        List<MangaInfo.ChapterInfo> chapterList = new ArrayList<>();
        int siteIndex;
        Elements chapterElmts;
        Elements elmts;
        Document elemt;
        Element element;

        try {

            // This path runs only when useDetailHost is set, with a 20-second timeout. It
            // returns early only when the parsed result has chapters. Otherwise the site is
            // scraped.
            if (man.appworld.AppHelper.useDetailHost) {
                String detailResp = man.appworld.AppHelper.fetchUrlWithTimeout(String.format(man.appworld.AppHelper.DETAIL_VIEW_URL, "MangaThai", man.appworld.AppHelper.urlEncodeSpaces(mangaInfo.link), mangaInfo.name), 20000);
                if (detailResp != null && !detailResp.isEmpty()) {
                    MangaInfo manga = MangaJsonStore.parseManga(detailResp);
                    if (manga.chapterList != null && manga.chapterList.size() > 0) {
                        mangaInfo.desc = man.appworld.AppHelper.isBlank(manga.desc) ? mangaInfo.desc : manga.desc;
                        mangaInfo.rate = man.appworld.AppHelper.isBlank(manga.rate) ? mangaInfo.rate : manga.rate;
                        mangaInfo.views = man.appworld.AppHelper.isBlank(manga.views) ? mangaInfo.views : manga.views;
                        mangaInfo.genres = man.appworld.AppHelper.isBlank(manga.genres) ? mangaInfo.genres : manga.genres;
                        mangaInfo.author = man.appworld.AppHelper.isBlank(manga.author) ? mangaInfo.author : manga.author;
                        mangaInfo.imgLink = man.appworld.AppHelper.isBlank(manga.imgLink) ? mangaInfo.imgLink : manga.imgLink;
                        mangaInfo.link = man.appworld.AppHelper.isBlank(manga.link) ? mangaInfo.link : manga.link;
                        mangaInfo.isNew = false;
                        mangaInfo.updateDate = man.appworld.AppHelper.isBlank(manga.updateDate) ? mangaInfo.updateDate : manga.updateDate;
                        mangaInfo.status = man.appworld.AppHelper.isBlank(manga.status) ? mangaInfo.status : manga.status;
                        mangaInfo.chapter = man.appworld.AppHelper.isBlank(manga.chapter) ? mangaInfo.chapter : manga.chapter;
                        mangaInfo.chapterLink = man.appworld.AppHelper.isBlank(manga.chapterLink) ? mangaInfo.chapterLink : manga.chapterLink;
                        mangaInfo.chapterList.clear();
                        mangaInfo.chapterList.addAll(manga.chapterList);
                        if (!MangaJsonStore.hasManga(key)) {
                            MangaJsonStore.saveManga(mangaInfo);
                        }
                        return;
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        String[] siteLinks;
        // chapterNameMap can point the id at a link on another host. The last link in its array is
        // resolved against the host at that same position in hosts.
        if (!man.appworld.AppHelper.isBlank(key) && man.appworld.AppHelper.chapterNameMap.containsKey(key)
                && (siteLinks = man.appworld.AppHelper.chapterNameMap.get(key)) != null && siteLinks.length > 0) {
            String siteLink = siteLinks[siteLinks.length - 1];
            // Example: an array of two links resolves siteLinks[1] against hosts[1]. The array
            // length therefore picks the host, and an array longer than hosts throws
            // ArrayIndexOutOfBoundsException.
            url = man.appworld.AppHelper.resolveUrl(hosts[siteLinks.length - 1], siteLink);
        } else {
            // Without a mapping, the link passed by the caller is scraped.
            url = pLink;
        }

        // With no usable URL nothing below runs and mangaInfo keeps whatever the earlier steps
        // set.
        if (url != null && !url.isEmpty()) {
            try {
                String host = man.appworld.AppHelper.extractBaseUrl(url, defaultHost);
                // siteIndex here is the template number, so the branches below follow
                // listTemplates rather than host order.
                siteIndex = getSiteIndex(url);
                if (siteIndex == 0) {
                    elemt = new HtmlSource(url).getDocumentFromFetch();
                    element = elemt.body();
                    // The description is the first p inside det in mng_ifo, with the escaped label
                    // prefix removed.
                    desc = element.getElementsByClass("mng_ifo").first().getElementsByClass("det").first().getElementsByTag("p").first().text();
                    desc = desc.replace("\u0e49\u0e2d\u0e21\u0e39\u0e25\u0e2d\u0e22\u0e48\u0e32\u0e07\u0e22\u0e48\u0e2d:", "").trim();
                    // Status is the own text of the tenth p (index 9). The greedy pattern ".*:"
                    // then removes everything up to the last colon, so "label: value" becomes
                    // "value".
                    status = element.getElementsByClass("mng_ifo").first().getElementsByClass("det").first().getElementsByTag("p").get(9).ownText().trim();
                    status = status.replaceAll(".*:", "").trim();
                    // The author comes from the first link whose href contains the author listing
                    // path; without one, author keeps its earlier value.
                    Element authorElmt = element.getElementsByAttributeValueContaining("href", "/manga_list/author/").first();
                    if (authorElmt != null) {
                        author = authorElmt.text().trim();
                    }

                    // on this site the update date comes from the chapter list only
                    updateDate = "";
                    try {
                        // The first page of the chapter list holds li items. Items without an
                        // anchor are skipped, and the first date seen becomes updateDate.
                        chapterElmts = elemt.getElementsByClass("lst").first().getElementsByTag("li");
                        for (Element chapterElmt : chapterElmts) {
                            Element linkElmt = chapterElmt.getElementsByTag("a").first();
                            if (linkElmt == null)
                                continue;
                            chapterName = linkElmt.attr("title");
                            String chapterHref = linkElmt.attr("href");
                            String chapterDate = chapterElmt.getElementsByClass("dte").first().ownText();
                            if (updateDate.isEmpty()) {
                                updateDate = chapterDate;
                            }
                            MangaInfo.ChapterInfo chapterInfo = new MangaInfo.ChapterInfo();
                            chapterInfo.name = chapterName;
                            chapterInfo.link = chapterHref;
                            chapterInfo.updateDate = chapterDate;
                            chapterList.add(chapterInfo);
                        }

                        // Extra chapter pages are read only when the first page listed some
                        // chapters.
                        if (chapterElmts.size() > 0) {
                            elmts = element.getElementsByClass("pgg").first().getElementsByTag("a");
                            // With more than three pager anchors, the first anchor and the last
                            // two are dropped. For example, 6 anchors leave 3 to fetch, and the
                            // rest are fetched only if the first of them links to a chapter-list
                            // page.
                            if (elmts.size() > 3) {
                                elmts.remove(0);
                                elmts.remove(elmts.last());
                                elmts.remove(elmts.last());
                                if (elmts.first().attr("href").contains("chapter-list")) {
                                    for (Element pageLinkElmt : elmts) {
                                        String elmtUrl = pageLinkElmt.attr("href");
                                        // Each extra page is fetched one after another, and its
                                        // chapters are appended after those already collected in
                                        // pager order.
                                        elemt = new HtmlSource(elmtUrl).getDocumentFromFetch();
                                        chapterElmts = elemt.getElementsByClass("lst").first().getElementsByTag("li");
                                        for (Element chapterElmt : chapterElmts) {
                                            Element linkElmt = chapterElmt.getElementsByTag("a").first();
                                            if (linkElmt == null)
                                                continue;
                                            chapterName = linkElmt.attr("title");
                                            String chapterHref = linkElmt.attr("href");
                                            String chapterDate = chapterElmt.getElementsByClass("dte").first().ownText();
                                            if (updateDate.isEmpty()) {
                                                updateDate = chapterDate;
                                            }
                                            MangaInfo.ChapterInfo chapterInfo = new MangaInfo.ChapterInfo();
                                            chapterInfo.name = chapterName;
                                            chapterInfo.link = chapterHref;
                                            chapterInfo.updateDate = chapterDate;
                                            chapterList.add(chapterInfo);
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Throwable e) {
                        // A failure in the chapter pages keeps the chapters gathered before it.
                        // The description, status and author read above stay set.
                        e.printStackTrace();
                    }
                } else if (siteIndex == 1) {
                    elemt = new HtmlSource(url).getDocumentFromFetch();
                    element = elemt.body();
                    // The description is read from the second panel-body only when there are more
                    // than two of them. Otherwise desc keeps its earlier value.
                    if (element.getElementsByClass("panel-body").size() > 2) {
                        Element descElmt = element.getElementsByClass("panel-body").get(1).getElementsByTag("p").first();
                        if (descElmt == null) {
                            desc = "";
                        } else {
                            desc = descElmt.text().trim();
                        }
                    }

                    // Every tr of the first table with an anchor is a chapter. Rows without one,
                    // such as a header row, are skipped by the null check.
                    for (Element rowElmt : elemt.getElementsByTag("table").first().getElementsByTag("tr")) {
                        Element linkElmt = rowElmt.getElementsByTag("a").first();
                        // The date is the own text of the row's last cell. updateDate is set from
                        // it only if updateDate was empty, because it starts with the stored
                        // value.
                        Element dateElmt = rowElmt.getElementsByTag("td").last();
                        if (linkElmt == null)
                            continue;
                        chapterName = linkElmt.ownText().trim();
                        String chapterHref = man.appworld.AppHelper.resolveUrl(host, linkElmt.attr("href"));
                        String chapterDate = dateElmt.ownText().trim();
                        if (updateDate.isEmpty()) {
                            updateDate = chapterDate;
                        }
                        MangaInfo.ChapterInfo chapterInfo = new MangaInfo.ChapterInfo();
                        chapterInfo.name = chapterName;
                        chapterInfo.link = chapterHref;
                        chapterInfo.updateDate = chapterDate;
                        chapterList.add(chapterInfo);
                    }
                } else if (siteIndex == 2) {
                    // This template reads the cover image, the description block and a paged
                    // chapter index.
                    element = new HtmlSource(url).getDocumentFromFetch().body();

                    imgLink = element.getElementsByClass("ore-category-cover").first().getElementsByTag("img").first().attr("src").trim();
                    // The description HTML is stripped to text and split into lines. Lines
                    // containing the first escaped label give genres, lines containing the second
                    // give the author, and desc is overwritten on every line, so it ends as the
                    // last line.
                    String data = man.appworld.AppHelper.stripHtml(element.getElementsByClass("ore-category-description").first().html());

                    for (String descRaw : data.split("\n")) {
                        if (descRaw.contains("\u0e41\u0e19\u0e27 :")) {
                            genres = descRaw.replace("\u0e41\u0e19\u0e27 :", "").trim();
                        }
                        if (descRaw.contains("\u0e1c\u0e39\u0e49\u0e41\u0e15\u0e48\u0e07 :")) {
                            author = descRaw.replace("\u0e1c\u0e39\u0e49\u0e41\u0e15\u0e48\u0e07 :", "").trim();
                        }
                        desc = descRaw.trim();
                    }

                    // The highest numeric pager label is taken as the last page, and non-numeric
                    // labels are ignored. With no numeric labels it stays 1.
                    int maxPage = 1;
                    for (Element pageElmt : element.getElementsByClass("pages").first().getElementsByTag("a")) {
                        String sPage = pageElmt.text();
                        if (StringUtil.isNumeric(sPage)) {
                            int page = Integer.parseInt(sPage);
                            if (maxPage < page) {
                                maxPage = page;
                            }
                        }
                    }
                    // Estimated chapter count, taking 20 chapters per listing page. Five pages
                    // give 100.
                    maxPage = maxPage * 20;

                    // Stored chapters are reused only when the first one links to this same
                    // template. Otherwise the list is cleared so chapters from a different host
                    // parser are not mixed in.
                    List<MangaInfo.ChapterInfo> oldChaps = new ArrayList<>();
                    if (MangaJsonStore.hasManga(key)) {
                        MangaInfo minfo = MangaJsonStore.loadManga(key);
                        oldChaps = minfo.chapterList;
                        if (oldChaps.size() > 0 && getSiteIndex(oldChaps.get(0).link) != 2) {
                            oldChaps.clear();
                        }
                    }

                    // only fetch the list pages that are not covered by the stored chapters
                    String urlFormat = url.replace("-1-", "-%d-");
                    // Only pages beyond the stored chapters are fetched. Example: 100 estimated
                    // with 37 stored gives ceil(63 / 20.0) = 4, so pages 1 to 4. When the stored
                    // count reaches the estimate, caps is 0 or less and no page is fetched. Page
                    // URLs are made by replacing "-1-" in the URL with the page number.
                    int caps = (int) Math.ceil((maxPage-oldChaps.size())/20.0);

                    // With an unbounded LinkedBlockingQueue, tasks beyond the core thread count
                    // wait in the queue instead of starting extra threads.
                    final ThreadPoolExecutor executor = new ThreadPoolExecutor(man.appworld.AppHelper.CORE_POOL_SIZE, man.appworld.AppHelper.QUEUE_SIZE, 1, TimeUnit.MINUTES, new LinkedBlockingQueue<Runnable>());
                    // Pool threads add to this list concurrently, so it is wrapped in a
                    // synchronized list.
                    final List<MangaInfo.ChapterInfo> capsList = Collections.synchronizedList(new ArrayList<>());

                    try {
                        for (int i = 1; i <= caps; i++) {
                            final String pageUrl = String.format(urlFormat, i);
                            executor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // Each thread item has an id starting with normalthread_.
                                        // The numeric rest of that id becomes iNum and is used to
                                        // order chapters. A non-numeric id or an item without a
                                        // small date throws and ends that page's task.
                                        for (Element item : new HtmlSource(pageUrl).getDocumentFromFetch().body().getElementsByAttributeValueStarting("id", "normalthread_")) {
                                            Element elmtInfo = item.getElementsByTag("a").first();
                                            Element elmtDate = item.getElementsByTag("small").first();
                                            if (elmtInfo == null)
                                                continue;
                                            String capsTitle = elmtInfo.text().trim();
                                            String capsLink = man.appworld.AppHelper.resolveUrl(host, elmtInfo.attr("href"));
                                            String capsDate = elmtDate.text().trim();
                                            String capsId = item.attr("id").replace("normalthread_", "").trim();
                                            MangaInfo.ChapterInfo chapterInfo = new MangaInfo.ChapterInfo();
                                            chapterInfo.name = capsTitle;
                                            chapterInfo.link = capsLink;
                                            chapterInfo.updateDate = capsDate;
                                            chapterInfo.iNum = Integer.parseInt(capsId);
                                            capsList.add(chapterInfo);
                                        }
                                    } catch (Throwable e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }

                        // shutdown lets queued pages finish. awaitTermination blocks for up to 5
                        // minutes, and pages still running after that do not reach the sort below.
                        executor.shutdown();
                        executor.awaitTermination(5, TimeUnit.MINUTES);
                    } catch (Throwable e) {
                        e.printStackTrace();
                        // Interruption, or any other failure while submitting or waiting, drops
                        // every fetched chapter, so only the stored chapters remain.
                        capsList.clear();
                    }

                    List<MangaInfo.ChapterInfo> sortedCaps = new ArrayList<>(capsList);
                    Collections.sort(sortedCaps, new Comparator<MangaInfo.ChapterInfo>() {
                        @Override
                        public int compare(MangaInfo.ChapterInfo chapterInfo, MangaInfo.ChapterInfo item) {
                            // Sorts by iNum from highest to lowest, so the newest thread id comes
                            // first.
                            return item.iNum - chapterInfo.iNum;
                        }
                    });

                    // New chapters are taken until one has the same name, ignoring case, as the
                    // stored first chapter. Example: sorted new C, B, A with stored first B adds
                    // C, stops, then appends the stored B, A and the rest.
                    for (MangaInfo.ChapterInfo chapterInfo : sortedCaps) {
                        if (oldChaps.size() > 0 && chapterInfo.name.equalsIgnoreCase(oldChaps.get(0).name)) {
                            break;
                        }
                        chapterList.add(chapterInfo);
                    }

                    if (oldChaps.size() > 0) {
                        chapterList.addAll(oldChaps);
                    }
                    // The first chapter's date becomes updateDate; with no chapters the earlier
                    // value stays.
                    updateDate = chapterList.size() > 0 ? chapterList.get(0).updateDate : updateDate;
                } else if (siteIndex == 3) {
                    elemt = new HtmlSource(url).getDocumentFromFetch();
                    element = elemt.body();
                    // Description, cover and views come from the first element of each class; a
                    // missing element throws and leaves the defaults in place.
                    desc = element.getElementsByClass("text-warning").first().text().trim();
                    imgLink = element.getElementsByClass("img-responsive").first().attr("src");
                    imgLink = man.appworld.AppHelper.resolveUrl(host, imgLink);
                    views = element.getElementsByClass("pull-right").first().text().trim();

                    // Among the info children, the one whose text starts with the escaped label
                    // gives the status; a later match overwrites an earlier one.
                    for (Element infoElmt : element.getElementsByClass("col-lg-9 col-sm-8 col-xs-12").first().children()) {
                        String data = infoElmt.text();
                        if (data.startsWith("\u0e2a\u0e16\u0e32\u0e19\u0e30 :")) {
                            status = data.replace("\u0e2a\u0e16\u0e32\u0e19\u0e30 :", "").trim();
                        }
                    }

                    for (Element rowElmt : elemt.getElementsByClass("table-responsive").first().getElementsByTag("tr")) {
                        Element linkElmt = rowElmt.getElementsByTag("a").first();
                        if (linkElmt == null)
                            continue;
                        chapterName = linkElmt.ownText().trim();
                        String chapterHref = man.appworld.AppHelper.resolveUrl(host, linkElmt.attr("href"));
                        // The chapter date is the own text of the row's second cell.
                        String chapterDate = rowElmt.getElementsByTag("td").get(1).ownText().trim();
                        if (updateDate.isEmpty()) {
                            updateDate = chapterDate;
                        }
                        MangaInfo.ChapterInfo chapterInfo = new MangaInfo.ChapterInfo();
                        chapterInfo.name = chapterName;
                        chapterInfo.link = chapterHref;
                        chapterInfo.updateDate = chapterDate;
                        chapterList.add(chapterInfo);
                    }
                } else if (siteIndex == 4) {
                    elemt = new HtmlSource(url).getDocumentFromFetch();
                    element = elemt.body();
                    imgLink = element.getElementsByClass("img-responsive").first().attr("src");
                    imgLink = man.appworld.AppHelper.resolveUrl(host, imgLink);

                    // each <dt> label is followed by its value in the next child
                    int i = 0;
                    // i counts every child, dt and dd alike, so get(i + 1) is the element right
                    // after the current dt.
                    for (Element infoElmt : element.getElementsByClass("dl-horizontal").first().children()) {
                        try {
                            if (infoElmt.tagName().equalsIgnoreCase("dt")) {
                                String data = infoElmt.text();
                                if (data.startsWith("Status")) {
                                    // A dt starting with Status takes the text of the next child
                                    // as status.
                                    status = element.getElementsByClass("dl-horizontal").first().children().get(i + 1).text().trim();
                                }
                                if (data.startsWith("Rating")) {
                                    // Rating is read from the content attribute of an
                                    // itemprop="average" element inside the value, with "/5"
                                    // appended, so "4.2" becomes "4.2/5". Without that element,
                                    // rate keeps its earlier value.
                                    Node ratingElmt = element.getElementsByClass("dl-horizontal").first().children().get(i + 1).getElementsByAttributeValue("itemprop", "average").first();
                                    if(ratingElmt != null)
                                        rate = ratingElmt.attr("content").trim() + "/5";
                                }
                                if (data.startsWith("\u0e41\u0e19\u0e30\u0e19\u0e33\u0e01\u0e32\u0e23\u0e4c\u0e15\u0e39\u0e19")) {
                                    desc = element.getElementsByClass("dl-horizontal").first().children().get(i + 1).text().trim();
                                }
                            }
                        } catch (Throwable throwable) {
                            // A failure on one label is caught here, so the remaining labels are
                            // still read.
                            throwable.printStackTrace();
                        }

                        i++;
                    }

                    // Chapters are li items under chapters, with the date in a pull-right element.
                    for (Element rowElmt : elemt.getElementsByClass("chapters").first().getElementsByTag("li")) {
                        Element linkElmt = rowElmt.getElementsByTag("a").first();
                        Element dateElmt = rowElmt.getElementsByClass("pull-right").first();
                        if (linkElmt == null)
                            continue;
                        chapterName = linkElmt.ownText().trim();
                        String chapterHref = man.appworld.AppHelper.resolveUrl(host, linkElmt.attr("href"));
                        String chapterDate = dateElmt.ownText().trim();
                        if (updateDate.isEmpty()) {
                            updateDate = chapterDate;
                        }
                        MangaInfo.ChapterInfo chapterInfo = new MangaInfo.ChapterInfo();
                        chapterInfo.name = chapterName;
                        chapterInfo.link = chapterHref;
                        chapterInfo.updateDate = chapterDate;
                        chapterList.add(chapterInfo);
                    }
                } else if (siteIndex == 5) {
                    elemt = new HtmlSource(url).getDocumentFromFetch();
                    element = elemt.body();
                    // Description, cover from data-src and rating come from fixed classes. The
                    // rating score text gets "/5" appended.
                    desc = element.getElementsByClass("summary__content").first().text().trim();
                    imgLink = element.getElementsByClass("summary_image").first().getElementsByTag("img").first().attr("data-src");
                    imgLink = man.appworld.AppHelper.resolveUrl(host, imgLink);
                    rate = element.getElementsByClass("post-total-rating").first().getElementsByClass("score").first().text().trim() + "/5";

                    // Labelled info items are matched by prefix, and the label word is removed, so
                    // "Status Ongoing" gives "Ongoing".
                    for (Element infoElmt : element.getElementsByClass("summary_content").first().getElementsByClass("post-content_item")) {
                        String data = infoElmt.text();
                        if (data.startsWith("Status")) {
                            status = data.replace("Status", "").trim();
                        }
                        if (data.startsWith("Author(s)")) {
                            author = data.replace("Author(s)", "").trim();
                        }
                        if (data.startsWith("Genre(s)")) {
                            genres = data.replace("Genre(s)", "").trim();
                        }
                    }

                    // the chapter entries are walked from the last one to the first
                    chapterElmts = elemt.getElementsByClass("listing-chapters_wrap").first().getElementsByClass("wp-manga-chapter");
                    // Walking in reverse makes the last chapter element on the page the first list
                    // entry, and its date the first updateDate set when updateDate was empty.
                    for (int size = chapterElmts.size(); size > 0; size--) {
                        Element rowElmt = chapterElmts.get(size - 1);
                        Element linkElmt = rowElmt.getElementsByTag("a").first();
                        Element dateElmt = rowElmt.getElementsByClass("chapter-release-date").first();
                        if (linkElmt == null)
                            continue;
                        chapterName = linkElmt.ownText().trim();
                        String chapterHref = man.appworld.AppHelper.resolveUrl(host, linkElmt.attr("href"));
                        String chapterDate = dateElmt.ownText().trim();
                        if (updateDate.isEmpty()) {
                            updateDate = chapterDate;
                        }

                        MangaInfo.ChapterInfo chapterInfo = new MangaInfo.ChapterInfo();
                        chapterInfo.name = chapterName;
                        chapterInfo.link = chapterHref;
                        chapterInfo.updateDate = chapterDate;
                        chapterList.add(chapterInfo);
                    }
                }
            } catch (Throwable e) {
                // Any parse failure lands here. Chapters and fields read before it are kept and
                // written back below.
                e.printStackTrace();
            }

            // The chapter list is replaced only when scraping found chapters, so a failed scrape
            // keeps the earlier list.
            if (chapterList.size() > 0) {
                mangaInfo.chapterList.clear();
                mangaInfo.chapterList.addAll(chapterList);
            }
            // Fields are written back unconditionally; unread ones still hold the values copied at
            // the start.
            mangaInfo.desc = desc;
            mangaInfo.rate = rate;
            mangaInfo.views = views;
            mangaInfo.genres = genres;
            mangaInfo.author = author;
            mangaInfo.imgLink = imgLink;
            // link becomes the URL actually scraped, which may be the chapterNameMap link rather
            // than pLink.
            mangaInfo.link = url;
            mangaInfo.updateDate = updateDate;
            mangaInfo.status = status;
            // loadTime becomes now, so a later call within three hours returns at the first check
            // if chapters exist.
            mangaInfo.loadTime = System.currentTimeMillis();
            // isCompleted is derived from the final status; checkUpdated returns true at once for
            // completed manga.
            mangaInfo.isCompleted = man.appworld.AppHelper.matchesReservedLabel(mangaInfo.status);
            // The first chapter defines the latest chapter, its link and, when not blank, the
            // update date, overriding the date chosen during parsing.
            if (mangaInfo.chapterList.size() > 0) {
                chapter = mangaInfo.chapterList.get(0).name;
                chapterLink = mangaInfo.chapterList.get(0).link;
                if (!man.appworld.AppHelper.isBlank(mangaInfo.chapterList.get(0).updateDate))
                    mangaInfo.updateDate = mangaInfo.chapterList.get(0).updateDate;
            }
            mangaInfo.chapter = chapter;
            mangaInfo.chapterLink = chapterLink;
            // Posts the serialized info only when useInfoHost is set, keyed by the template
            // number of the scraped URL.
            if (man.appworld.AppHelper.useInfoHost) {
                String data = MangaJsonStore.serializeManga(mangaInfo);
                man.appworld.AppHelper.postDataInBackground("MangaThai", key, getSiteIndex(url), data);
            }

            // Saves only when the key is not blank, this scrape found chapters and nothing is
            // stored under the key yet, so an existing stored copy is not overwritten here.
            if (!man.appworld.AppHelper.isBlank(key) && chapterList.size() > 0 && !MangaJsonStore.hasManga(key)) {
                MangaJsonStore.saveManga(mangaInfo);
            }
        }
    }

    /**
     * Returns the chapter's images with names siteName/mangaId/N.jpg, N counting from 1. A cached
     * list from the remote image service is returned first when it has entries. The result is an
     * empty list when the images found differ in number from the expected count.
     */
    public List<MangaInfo.ImageInfo> getChapterPages(String siteName, String mangaId, String pLink) {

        List<MangaInfo.ImageInfo> cachedImages = man.appworld.AppHelper.fetchImageList("MangaThai", siteName, mangaId, pLink);
        if (cachedImages != null && cachedImages.size() > 0) {
            return cachedImages;
        }

        // Synchronized: the paged reader's pages are added from several threads (addPageImage).
        List<MangaInfo.ImageInfo> images = Collections.synchronizedList(new ArrayList<>());
        String host;
        int siteIndex;
        int imgSize = 0;
        int index;
        Elements imgElements;
        Element elemt;
        try {
            host = man.appworld.AppHelper.extractBaseUrl(pLink, defaultHost);
            siteIndex = getSiteIndex(pLink);
            // Template 0 has two layouts. If image-container exists, every image is on one page;
            // otherwise a paged reader is walked.
            if (siteIndex == 0) {
                Element body = new HtmlSource(pLink).getDocumentFromFetch();

                elemt = body.getElementById("image-container");
                if (elemt != null) {
                    index = 1;
                    for (Element element : elemt.getElementsByTag("img")) {
                        String ipath = (siteName + "/" + mangaId + "/" + index + ".jpg");
                        ipath = ipath.replaceAll("[^\\w\u0430-\u044F\u0410-\u042F0-9_/.-]+", "");

                        String ilink = element.attr("src");
                        ilink = man.appworld.AppHelper.resolveUrl(host, ilink.trim());

                        MangaInfo.ImageInfo imageInfo = new MangaInfo.ImageInfo();
                        imageInfo.name = ipath;
                        imageInfo.link = ilink.trim();
                        imageInfo.iNum = index;
                        images.add(imageInfo);

                        index++;
                    }
                    imgSize = images.size();
                } else {
                    // every reader page shows two images; the remaining pages are loaded in parallel
                    imgSize = body.getElementsByClass("cbo_wpm_pag").first().getElementsByTag("option").size();

                    // imgSize is the page selector's option count, taken as the total image count.
                    // This first page supplies image 1 from the prw block and image 2 from the
                    // last image in sct_content.
                    Node imgElemt = body.getElementsByClass("prw").first().getElementsByTag("img").first();

                    String ipath = (siteName + "/" + mangaId + "/" + 1 + ".jpg");
                    ipath = ipath.replaceAll("[^\\w\u0430-\u044F\u0410-\u042F0-9_/.-]+", "");

                    String ilink = imgElemt.attr("src");

                    MangaInfo.ImageInfo imageInfo = new MangaInfo.ImageInfo();
                    imageInfo.name = ipath;
                    imageInfo.link = ilink;
                    imageInfo.iNum = 1;
                    images.add(imageInfo);

                    imgElemt = body.getElementById("sct_content").getElementsByTag("img").last();

                    ipath = siteName + "/" + mangaId + "/" + 2 + ".jpg";
                    ipath = ipath.replaceAll("[^\\w\u0430-\u044F\u0410-\u042F0-9_/.-]+", "");

                    ilink = imgElemt.attr("src");

                    imageInfo = new MangaInfo.ImageInfo();
                    imageInfo.name = ipath;
                    imageInfo.link = ilink;
                    imageInfo.iNum = 2;
                    images.add(imageInfo);

                    final ThreadPoolExecutor executor = new ThreadPoolExecutor(man.appworld.AppHelper.CORE_POOL_SIZE, man.appworld.AppHelper.QUEUE_SIZE, 1, TimeUnit.MINUTES, new LinkedBlockingQueue<Runnable>());

                    // Reader pages are reached at odd positions starting from 3. With imgSize 7,
                    // tasks fetch pages 3, 5 and 7, which add images 3 to 7.
                    for (int i = 3; i <= imgSize; i += 2) {
                        int pageIndex = i;
                        // A link ending in chap/ with i = 5 becomes chap/5/; a link without a
                        // trailing slash gets one first.
                        String pLink2 = pLink + (pLink.endsWith("/") ? "" : "/") + i + "/";
                        executor.execute(() -> addPageImage(pLink2, siteName, mangaId, pageIndex, images));
                    }

                    executor.shutdown();
                    // Waits up to one minute. Pages unfinished by then add nothing, so the count
                    // check below fails and the result is empty. Finished tasks add entries in
                    // completion order, so list order can differ from iNum order.
                    executor.awaitTermination(1, TimeUnit.MINUTES);
                }
            } else if (siteIndex == 1) {
                // All img elements in the first post-content block are the pages, in document
                // order.
                imgElements = new HtmlSource(pLink).getDocumentFromFetch().body().getElementsByClass("post-content").first().getElementsByTag("img");

                index = 1;
                for (Element imgElement : imgElements) {
                    String ipath = (siteName + "/" + mangaId + "/" + index + ".jpg");
                    ipath = ipath.replaceAll("[^\\w\u0430-\u044F\u0410-\u042F0-9_/.-]+", "");

                    String ilink = man.appworld.AppHelper.resolveUrl(host, imgElement.attr("src").trim());

                    MangaInfo.ImageInfo imageInfo = new MangaInfo.ImageInfo();
                    imageInfo.name = ipath;
                    imageInfo.link = ilink.trim();
                    imageInfo.iNum = index;
                    images.add(imageInfo);

                    index++;
                }
                imgSize = images.size();
            } else if (siteIndex == 2) {
                // Images in the manga_alphabet element are the pages in document order. A page
                // without that id throws and gives an empty result.
                imgElements = new HtmlSource(pLink).getDocumentFromFetch().body().getElementById("manga_alphabet").getElementsByTag("img");

                index = 1;
                for (Element imgElement : imgElements) {
                    String ipath = (siteName + "/" + mangaId + "/" + index + ".jpg");
                    ipath = ipath.replaceAll("[^\\w\u0430-\u044F\u0410-\u042F0-9_/.-]+", "");

                    String ilink = man.appworld.AppHelper.resolveUrl(host, imgElement.attr("src").trim());

                    MangaInfo.ImageInfo imageInfo = new MangaInfo.ImageInfo();
                    imageInfo.name = ipath;
                    imageInfo.link = ilink.trim();
                    imageInfo.iNum = index;
                    images.add(imageInfo);

                    index++;
                }
                imgSize = images.size();
            } else if (siteIndex == 3) {
                // ask the site to show all pages of the chapter at once
                String cookie = man.appworld.AppHelper.cookieStore.get(host);
                if (cookie == null) {
                    cookie = "";
                }
                // Removing both settings first leaves exactly one. For example,
                // "a=1;configPageView=page" becomes "a=1;configPageView=all", and a missing cookie
                // becomes ";configPageView=all". The result is stored under the host before the
                // page is fetched.
                cookie = cookie.replace(";configPageView=page", "");
                cookie = cookie.replace(";configPageView=all", "");
                cookie = cookie + ";configPageView=all";
                man.appworld.AppHelper.cookieStore.put(host, cookie);

                Element body = new HtmlSource(pLink).getDocumentFromFetch().body();

                index = 1;
                // Page images are the elements named img_page, in document order.
                imgElements = body.getElementsByAttributeValue("name", "img_page");
                for (Element element : imgElements) {
                    String ipath = (siteName + "/" + mangaId + "/" + index + ".jpg");
                    ipath = ipath.replaceAll("[^\\w\u0430-\u044F\u0410-\u042F0-9_/.-]+", "");

                    String ilink = element.attr("src");
                    ilink = man.appworld.AppHelper.resolveUrl(host, ilink.trim());

                    MangaInfo.ImageInfo imageInfo = new MangaInfo.ImageInfo();
                    imageInfo.name = ipath;
                    imageInfo.link = ilink.trim();
                    imageInfo.iNum = index;
                    images.add(imageInfo);

                    index++;
                }
                imgSize = images.size();
            } else if (siteIndex == 4) {
                Element body = new HtmlSource(pLink).getDocumentFromFetch().body();

                index = 1;
                imgElements = body.getElementsByClass("img-manga");
                for (Element element : imgElements) {
                    String ipath = (siteName + "/" + mangaId + "/" + index + ".jpg");
                    ipath = ipath.replaceAll("[^\\w\u0430-\u044F\u0410-\u042F0-9_/.-]+", "");

                    // The lazy-load data-src attribute is preferred and src is the fallback; jsoup
                    // returns an empty string for a missing attribute.
                    String ilink = element.attr("data-src");
                    if (ilink == null || ilink.isEmpty())
                        ilink = element.attr("src");
                    ilink = man.appworld.AppHelper.resolveUrl(host, ilink).trim();

                    MangaInfo.ImageInfo imageInfo = new MangaInfo.ImageInfo();
                    imageInfo.name = ipath;
                    imageInfo.link = ilink.trim();
                    imageInfo.iNum = index;
                    images.add(imageInfo);

                    index++;
                }
                imgSize = images.size();
            } else if (siteIndex == 5) {

                // the image links are embedded in the page script as a JSON-like object
                String chapter_data = new HtmlSource(pLink).getDocumentFromFetch().outerHtml();

                index = 1;
                // The object after the chapter_preloaded_images marker is cut out between its
                // first "{" and the next "}". If the marker is missing, start stays -1, substring
                // throws, and the catch leaves imgSize at 0 with no images.
                int start = chapter_data.indexOf("chapter_preloaded_images");
                if(start > 0){
                    start = chapter_data.indexOf("{", start) + 1;
                }
                int end = chapter_data.indexOf("}", start);
                chapter_data = chapter_data.substring(start, end);

                for (String item : chapter_data.split("\",\"")) {
                    // Items are split on "," between quoted values. The greedy ".*:\"" removes
                    // everything up to the last colon-quote, and the trailing quote is removed.
                    // Example: "1":"a.jpg" gives a.jpg; a colon inside a link followed by a
                    // backslash is not a colon-quote, so the link survives.
                    String ilink = item.replaceAll(".*:\"", "").replaceAll("\"\\s*$", "");
                    String ipath = (siteName + "/" + mangaId + "/" + index + ".jpg");
                    ipath = ipath.replaceAll("[^\\w\u0430-\u044F\u0410-\u042F0-9_/.-]+", "");

                    // unescapeJava undoes backslash escapes in the script text before the link is
                    // resolved against the host.
                    ilink = man.appworld.AppHelper.resolveUrl(host, StringEscapeUtils.unescapeJava(ilink)).trim();

                    MangaInfo.ImageInfo imageInfo = new MangaInfo.ImageInfo();
                    imageInfo.name = ipath;
                    imageInfo.link = ilink;
                    imageInfo.iNum = index;
                    images.add(imageInfo);

                    index++;
                }
                imgSize = images.size();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // In most branches imgSize is set from images.size() after the loop, so this mainly
        // catches the paged reader and failures that stop a branch part way. Partial results give
        // an empty list rather than a chapter with gaps.
        if (imgSize != images.size()) {
            return new ArrayList<>();
        }
        // The image list is posted only when useHost is set.
        if (man.appworld.AppHelper.useHost) {
            // A list that passes the count check is posted, including an empty one when both
            // counts are 0.
            man.appworld.AppHelper.postDataAsync("MangaThai", siteName, mangaId, MangaJsonStore.serializeImageList(images));
        }
        return images;
    }

    /**
     * Fills and returns the shared AppHelper.mangaList. The whole body holds the class lock, and
     * AppHelper.mangaLoaded marks a load in progress. A non-empty list is returned without
     * reloading.
     */
    public List<MangaInfo> getMangaList() {
        synchronized (MangaThaiSite.class) {
        // With an empty list and the flag set, this call polls once a second for up to 120 seconds
        // until the flag clears. It then returns the shared list, whatever it holds, and leaves
        // the flag alone.
        if (man.appworld.AppHelper.mangaList.size() == 0 && man.appworld.AppHelper.mangaLoaded) {
            int waitTime = 0;
            try {
                while (waitTime < 120000 && man.appworld.AppHelper.mangaLoaded) {
                    Thread.sleep(1000);
                    waitTime = waitTime + 1000;
                }
                return man.appworld.AppHelper.mangaList;
            } catch (Throwable e) {
                // If sleeping is interrupted, the code falls through and, with the list still
                // empty, starts a load itself.
                e.printStackTrace();
            }
        }

        if (man.appworld.AppHelper.mangaList.size() == 0) {
            // Otherwise this call takes the loading role. The remote list is tried first when
            // useListHost is set, and every host listing is scraped only if that gives
            // nothing.
            man.appworld.AppHelper.mangaLoaded = true;
            try {
                if (man.appworld.AppHelper.useListHost) {
                    // The remote list request carries the URL-encoded listLinks[0] with a 20000 ms
                    // timeout argument. The remote list is used only if it parses to at least one
                    // entry.
                    String listResp = man.appworld.AppHelper.fetchUrlWithTimeout(String.format(man.appworld.AppHelper.MANGA_LIST_URL, "MangaThai", man.appworld.AppHelper.urlEncodeSpaces(listLinks[0])), 20000);
                    if (listResp != null && !listResp.isEmpty()) {
                        final List<MangaInfo> mangaInfos = MangaJsonStore.parseMangaList(listResp);

                        if (mangaInfos != null && mangaInfos.size() > 0) {
                            // Duplicates are removed with MangaInfo's own equals and hashCode. The
                            // list is sorted afterwards because a HashSet keeps no order.
                            Set<MangaInfo> mangaSet = new HashSet<>();
                            mangaSet.addAll(mangaInfos);
                            man.appworld.AppHelper.mangaList.clear();
                            man.appworld.AppHelper.mangaList.addAll(mangaSet);
                            // String.compareTo is case-sensitive, so every uppercase initial sorts
                            // before any lowercase one; "Zeta" comes before "alpha".
                            Collections.sort(man.appworld.AppHelper.mangaList, (a, b) -> a.name.compareTo(b.name));

                            // Blocked titles are removed by exact, case-sensitive name match
                            // against the stored BLOCK list.
                            List<String> blockList = man.appworld.AppHelper.getInstance().getPrefsHelper().getStringList("BLOCK");
                            List<MangaInfo> mangaToRemove = new ArrayList<>();
                            for (MangaInfo mangaInfo : man.appworld.AppHelper.mangaList) {
                                if (blockList.contains(mangaInfo.name)) {
                                    mangaToRemove.add(mangaInfo);
                                }
                            }
                            man.appworld.AppHelper.mangaList.removeAll(mangaToRemove);
                            // The flag is cleared before this early return, as at the end of the
                            // method.
                            man.appworld.AppHelper.mangaLoaded = false;
                            return man.appworld.AppHelper.mangaList;
                        }
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            // Pool threads write here concurrently, one entry per host. A host whose task throws
            // stores nothing.
            final Map<String, List<MangaInfo>> listMs = new ConcurrentHashMap<>();
            try {
                final ThreadPoolExecutor executor = new ThreadPoolExecutor(man.appworld.AppHelper.CORE_POOL_SIZE, man.appworld.AppHelper.QUEUE_SIZE, 1, TimeUnit.MINUTES, new LinkedBlockingQueue<Runnable>());

                for (int i = 0; i < listLinks.length; i++) {
                    // Templates 0 and 4 have no listing parser here, so those hosts contribute
                    // nothing to a scraped list.
                    if (listTemplates[i] == 0 || listTemplates[i] == 4)
                        continue;
                    final int index = i;
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                List<MangaInfo> listM = new ArrayList<>();
                                String curDomain = hosts[index];
                                String pLink = listLinks[index];
                                Element body = new HtmlSource(pLink).getDocumentFromFetch().body();
                                switch (listTemplates[index]) {
                                    // Any template other than 1, 2, 3 and 5 uses the same parsing
                                    // as 5. Links inside manga-list blocks are resolved against
                                    // the host plus "/manga/".
                                    default:
                                        for (Element listElement : body.getElementsByClass("manga-list")) {
                                            for (Element element : listElement.getElementsByTag("a")) {
                                                MangaInfo mangaInfo = new MangaInfo();
                                                mangaInfo.name = element.text().trim();
                                                mangaInfo.link = element.attr("href").trim();
                                                mangaInfo.link = man.appworld.AppHelper.resolveUrl(curDomain + "/manga/", mangaInfo.link);
                                                if (man.appworld.AppHelper.isBlank(mangaInfo.name))
                                                    continue;
                                                listM.add(mangaInfo);
                                            }
                                        }
                                        break;
                                    case 1:
                                        for (Element element : body.getElementsByClass("col-md-3")) {
                                            // The first anchor of each col-md-3 block is the title
                                            // link. A block without one throws at text(), which
                                            // ends this host's task, so none of its titles are
                                            // stored.
                                            element = element.getElementsByTag("a").first();
                                            MangaInfo mangaInfo = new MangaInfo();
                                            mangaInfo.name = element.text().trim();
                                            mangaInfo.link = element.attr("href").trim();
                                            mangaInfo.link = man.appworld.AppHelper.resolveUrl(curDomain, mangaInfo.link);
                                            if (man.appworld.AppHelper.isBlank(mangaInfo.name))
                                                continue;
                                            listM.add(mangaInfo);
                                        }
                                        break;
                                    case 2:
                                        // Each alphabet-list entry gives one title from its first
                                        // anchor; a missing anchor ends the task as in case 1.
                                        for (Element listElement : body.getElementsByClass("ore-manga-alphabet-list-show")) {
                                            Element element = listElement.getElementsByTag("a").first();
                                            MangaInfo mangaInfo = new MangaInfo();
                                            mangaInfo.name = element.text().trim();
                                            mangaInfo.link = element.attr("href").trim();
                                            mangaInfo.link = man.appworld.AppHelper.resolveUrl(curDomain, mangaInfo.link);
                                            if (man.appworld.AppHelper.isBlank(mangaInfo.name))
                                                continue;
                                            listM.add(mangaInfo);
                                        }
                                        break;
                                    case 3:
                                        // Only anchors inside the first panel-body are taken; a
                                        // page without that class throws and contributes nothing.
                                        for (Element element : body.getElementsByClass("panel-body").first().getElementsByTag("a")) {
                                            MangaInfo mangaInfo = new MangaInfo();
                                            mangaInfo.name = element.text().trim();
                                            mangaInfo.link = element.attr("href").trim();
                                            mangaInfo.link = man.appworld.AppHelper.resolveUrl(curDomain, mangaInfo.link);
                                            if (man.appworld.AppHelper.isBlank(mangaInfo.name))
                                                continue;
                                            listM.add(mangaInfo);
                                        }
                                        break;
                                    case 5:
                                        for (Element listElement : body.getElementsByClass("manga-list")) {
                                            for (Element element : listElement.getElementsByTag("a")) {
                                                MangaInfo mangaInfo = new MangaInfo();
                                                mangaInfo.name = element.text().trim();
                                                mangaInfo.link = element.attr("href").trim();
                                                mangaInfo.link = man.appworld.AppHelper.resolveUrl(curDomain + "/manga/", mangaInfo.link);
                                                if (man.appworld.AppHelper.isBlank(mangaInfo.name))
                                                    continue;
                                                listM.add(mangaInfo);
                                            }
                                        }
                                        break;
                                }
                                listMs.put(curDomain, listM);
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }

                executor.shutdown();
                // Waits up to three minutes. The merge below reads whatever the map holds at that
                // moment, so a host still loading is left out of this list.
                executor.awaitTermination(3, TimeUnit.MINUTES);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            try {
                // merge the lists in host order, skipping titles already present
                List<MangaInfo> mangaList = new ArrayList<>();
                // Merging in hosts order means the first host to list a title, ignoring case,
                // keeps its entry. For example, the same name from hosts[1] and hosts[3] keeps the
                // hosts[1] link. Entries with a blank name or link are dropped.
                for (String host : hosts) {
                    if (listMs.containsKey(host)) {
                        List<MangaInfo> mangas = listMs.get(host);
                        for (MangaInfo mangaInfo : mangas) {
                            if (mangaInfo == null)
                                continue;
                            if (man.appworld.AppHelper.isBlank(mangaInfo.name) || man.appworld.AppHelper.isBlank(mangaInfo.link))
                                continue;
                            boolean found = false;
                            for (MangaInfo listedManga : mangaList) {
                                if (listedManga.name.equalsIgnoreCase(mangaInfo.name)) {
                                    found = true;
                                    break;
                                }
                            }
                            if (!found) {
                                mangaList.add(mangaInfo);
                            }
                        }
                    }
                }
                // The set removes duplicates by MangaInfo equality after the name check, and the
                // sort restores name order as in the remote path.
                Set<MangaInfo> mangas = new HashSet<>();
                mangas.addAll(mangaList);
                man.appworld.AppHelper.mangaList.clear();
                man.appworld.AppHelper.mangaList.addAll(mangas);
                Collections.sort(man.appworld.AppHelper.mangaList, (a, b) -> a.name.compareTo(b.name));
            } catch (Throwable e) {
                e.printStackTrace();
            }
            try {
                // The block filter is applied only when the stored BLOCK list has entries, with
                // the same exact name match as in the remote path.
                List<String> blockList = man.appworld.AppHelper.getInstance().getPrefsHelper().getStringList("BLOCK");
                if (blockList.size() > 0) {
                    List<MangaInfo> mangaToRemove = new ArrayList<>();
                    for (MangaInfo mangaInfo : man.appworld.AppHelper.mangaList) {
                        if (blockList.contains(mangaInfo.name)) {
                            mangaToRemove.add(mangaInfo);
                        }
                    }
                    man.appworld.AppHelper.mangaList.removeAll(mangaToRemove);
                }

            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        // Reached after a scrape or when the list was already filled, so the flag is cleared on
        // every path except the early wait return.
        man.appworld.AppHelper.mangaLoaded = false;
        return man.appworld.AppHelper.mangaList;
        }
    }

    /**
     * Applies a remote KEY:value text file line by line to static fields of this class and
     * AppHelper. Keys missing from the file keep their current values, and a key that repeats
     * takes its last value.
     */
    public void loadRemoteConfig() {
        String response = man.appworld.AppHelper.fetchUrlWithTimeout(infoFileUrl, 5000);
        // Lines are split on \n only, so values keep any trailing \r. Each substring offset equals
        // its prefix length; for example, "USE_HOST:" is 9 characters.
        for (String data : response.split("\n")) {
            if (data.startsWith("EXCEPT_LINK:"))
                man.appworld.AppHelper.BLOCKED_HOSTS = data.substring(12);

            if (data.startsWith("EXCEPT_TEXT:"))
                man.appworld.AppHelper.TITLE_MARKER = data.substring(12);

            if (data.startsWith("USER_AGENT:"))
                man.appworld.AppHelper.putUserAgent(defaultHost, data.substring(11));

            if (data.startsWith("HOST_X_REQUEST:"))
                man.appworld.AppHelper.EMPTY_TEXT = data.substring(15);

            if (data.startsWith("STRING_CAPCHA:"))
                man.appworld.AppHelper.CAPTCHA_PATH = data.substring(14);

            if (data.startsWith("STRING_5SECOND:"))
                man.appworld.AppHelper.CLOUDFLARE_MARKERS = data.substring(15);

            // Yes/no keys become true only for YES in any case; any other value, including an
            // empty one, sets false.
            if (data.startsWith("SHOW_SPLASH_ADS:"))
                man.appworld.AppHelper.showSplashAds = data.substring(16).equalsIgnoreCase("YES");

            if (data.startsWith("HTTP_ACCEPT:"))
                man.appworld.AppHelper.ACCEPT_HEADER = data.substring(12);

            if (data.startsWith("HTTP_ACCEPT_LANGUAGE:"))
                man.appworld.AppHelper.ACCEPT_ALL = data.substring(21);

            if (data.startsWith("USE_HOST:"))
                man.appworld.AppHelper.useHost = data.substring(9).equalsIgnoreCase("YES");

            if (data.startsWith("USE_INFO_HOST:"))
                man.appworld.AppHelper.useInfoHost = data.substring(14).equalsIgnoreCase("YES");

            if (data.startsWith("USE_HOST_UPDATED:"))
                man.appworld.AppHelper.useHostUpdated = data.substring(17).equalsIgnoreCase("YES");

            if (data.startsWith("USE_LIST_HOST:"))
                man.appworld.AppHelper.useListHost = data.substring(14).equalsIgnoreCase("YES");

            // Must appear before HOST_URL_CHANGE in the file, because lines are applied in order
            // and the rewrite below uses the current pattern.
            if (data.startsWith("HOST_FORMAT_OLD:"))
                hostPattern = data.substring(16);

            // Each URL field has its leading scheme and host replaced with the new baseUrl.
            // replaceFirst reads $ and \ in baseUrl as replacement syntax. hosts and listLinks are
            // not rewritten here and follow only their own keys.
            if (data.startsWith("HOST_URL_CHANGE:")) {
                baseUrl = data.substring(16);
                listUrl = listUrl.replaceFirst(hostPattern, baseUrl);
                categoryUrlFormat = categoryUrlFormat.replaceFirst(hostPattern, baseUrl);
                updatedUrlFormat = updatedUrlFormat.replaceFirst(hostPattern, baseUrl);
                homeUrl = homeUrl.replaceFirst(hostPattern, baseUrl);
                defaultHost = defaultHost.replaceFirst(hostPattern, baseUrl);
                searchUrlFormat = searchUrlFormat.replaceFirst(hostPattern, baseUrl);
                authorUrlFormat = authorUrlFormat.replaceFirst(hostPattern, baseUrl);
            }

            if (data.startsWith("USE_HOST_REDIRECT:"))
                man.appworld.AppHelper.useHostRedirect = data.substring(18).equalsIgnoreCase("YES");

            if (data.startsWith("USE_HOST_WEB:"))
                man.appworld.AppHelper.useHostWeb = data.substring(13).equalsIgnoreCase("YES");

            if (data.startsWith("USE_HOME_HOST:"))
                man.appworld.AppHelper.useHomeHost = data.substring(14).equalsIgnoreCase("YES");

            if (data.startsWith("USE_DETAIL_HOST:"))
                man.appworld.AppHelper.useDetailHost = data.substring(16).equalsIgnoreCase("YES");

            if (data.startsWith("AUTO_SYNC:"))
                man.appworld.AppHelper.autoSync = data.substring(10).equalsIgnoreCase("YES");

            // New hosts change getSiteIndex matches and merge order. listLinks and listTemplates
            // should arrive with the same count so indexes stay paired.
            if (data.startsWith("LIST_MANGA_HOST:"))
                hosts = data.substring(16).split(";");

            if (data.startsWith("LIST_MANGA_LINK:"))
                listLinks = data.substring(16).split(";");

            if (data.startsWith("LIST_MANGA_BLOCK:")) {
                // Names are added to the stored BLOCK list in file order, skipping names already
                // present, and the list is written back through the prefs of the current activity.
                List<String> blockedNames = Arrays.asList(data.substring(17).split(";"));
                if (blockedNames.size() > 0) {
                    List<String> blockList = man.appworld.AppHelper.getInstance().getPrefs(man.appworld.AppHelper.getInstance().getCurrentActivity()).getStringList("BLOCK");
                    for (String blockedName : blockedNames) {
                        if (!blockList.contains(blockedName)) {
                            blockList.add(blockedName);
                        }
                    }
                    man.appworld.AppHelper.getInstance().getPrefs(man.appworld.AppHelper.getInstance().getCurrentActivity()).putStringList("BLOCK", blockList);
                }
            }

            if (data.startsWith("LIST_MANGA_TEMPLATE:")) {
                // All-or-nothing: one non-integer entry, as in "1;x;3", throws, and the previous
                // template array stays in use.
                String[] datas = data.substring(20).split(";");
                try {
                    int[] templates = new int[datas.length];
                    for (int i = 0; i < datas.length; i++) {
                        templates[i] = Integer.parseInt(datas[i]);
                    }
                    listTemplates = templates;
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

            if (data.startsWith("CONTAINS_TEXT:"))
                man.appworld.AppHelper.HTML_END_MARKER = data.substring(14);

            if (data.startsWith("UNCONTAINS_TEXT:"))
                man.appworld.AppHelper.MOVING_MESSAGE = data.substring(16);

            if (data.startsWith("LINK:"))
                linkText = data.substring(5);
        }
    }

    /**
     * Returns true at once for a manga already marked new or completed, and false when it has no
     * link. Otherwise it refreshes the manga and compares the first chapter name with the stored
     * copy. If they differ, or the stored copy has no chapters, it saves a merged copy marked new
     * and returns true. If the refresh leaves no chapters, get(0) throws and the result is false.
     */
    public boolean checkUpdated(String id) {
        try {
            MangaInfo mangaInfo = MangaJsonStore.loadManga(id);
            if (mangaInfo.isNew || mangaInfo.isCompleted)
                return true;
            if (mangaInfo.link.isEmpty())
                return false;
            // Refreshes the loaded object in place. If it was loaded within three hours and has
            // chapters, nothing changes, the names compare equal and the result is false.
            updateMangaInfo(id, mangaInfo, mangaInfo.link);
            String chapter = mangaInfo.chapterList.get(0).name;
            // The stored copy is loaded again so the refreshed first chapter can be compared with
            // what was kept before.
            MangaInfo minfo = MangaJsonStore.loadManga(id);
            if (minfo.chapterList.size() > 0) {
                // A changed name, ignoring case, marks the manga new after mergeMangaInfo and
                // saves it. An empty refreshed name is never treated as a change.
                if (!chapter.isEmpty() && !chapter.equalsIgnoreCase(minfo.chapterList.get(0).name)) {
                    mangaInfo = man.appworld.AppHelper.getInstance().mergeMangaInfo(mangaInfo);
                    mangaInfo.isNew = true;
                    MangaJsonStore.saveManga(mangaInfo);
                }
            } else {
                mangaInfo = man.appworld.AppHelper.getInstance().mergeMangaInfo(mangaInfo);
                mangaInfo.isNew = true;
                MangaJsonStore.saveManga(mangaInfo);
            }
            // The update date is recorded for the id on every path that gets here, whether or not
            // the manga turned out new.
            man.appworld.AppHelper.saveDate(man.appworld.AppHelper.getInstance().getCurrentActivity(), id, mangaInfo.updateDate);
            return mangaInfo.isNew;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Merges backed-up preferences into the local store. Progress goes to the listener from 50 up
     * to 100, and all writes go through one editor committed at the end.
     */
    public void importPreferences(HashMap<String, ?> importPrefs, ProgressListener listener) {
        if (importPrefs == null)
            return;
        boolean isRefreshSetting = true;
        try {
            // When the keep-menu flag is set, the five lists are not merged from the import.
            // syncFromPreferences clears that flag after a successful backup.
            isRefreshSetting &= man.appworld.AppHelper.getInstance().isKeepMenu(MyApplication.getContext());
            if (!isRefreshSetting) {
                man.appworld.AppHelper.getInstance().mergeStringList(importPrefs, "FAVORITES");
                man.appworld.AppHelper.getInstance().mergeStringList(importPrefs, "FOLLOW");
                man.appworld.AppHelper.getInstance().mergeStringList(importPrefs, "BLOCK");
                man.appworld.AppHelper.getInstance().mergeStringList(importPrefs, "DOWNLOAD");
                man.appworld.AppHelper.getInstance().mergeStringList(importPrefs, "RECENT");
            }
            // Reports 50 once the list merge step is done, before any per-key work.
            if (listener != null) {
                listener.onProgressUpdate(50);
            }
            // Ids from the five lists, after any merge. A MANGA- entry is imported only if its id
            // appears in one of them; duplicate ids are harmless because only contains is used.
            List<String> keySet = man.appworld.AppHelper.getInstance().getPrefsHelper().getStringList("FAVORITES");
            keySet.addAll(man.appworld.AppHelper.getInstance().getPrefsHelper().getStringList("FOLLOW"));
            keySet.addAll(man.appworld.AppHelper.getInstance().getPrefsHelper().getStringList("BLOCK"));
            keySet.addAll(man.appworld.AppHelper.getInstance().getPrefsHelper().getStringList("DOWNLOAD"));
            keySet.addAll(man.appworld.AppHelper.getInstance().getPrefsHelper().getStringList("RECENT"));
            SharedPreferences.Editor editor = man.appworld.AppHelper.getInstance().getPrefsHelper().edit();
            int size = importPrefs.keySet().size();
            int i = 0;
            // Iterates over a copy of the key set, so the import map is not walked through its
            // live view.
            for (String key : importPrefs.keySet().toArray(new String[0])) {
                Object val = importPrefs.get(key);
                if (key.startsWith("MANGA-")) {
                    if (keySet.contains(key.replaceFirst("MANGA-", ""))) {
                        // A MANGA- value that is not a String throws ClassCastException, caught
                        // below for that key alone.
                        String data = (String) val;
                        try {
                            String id = key.replaceFirst("MANGA-", "");
                            ArrayList<String> downloads = man.appworld.AppHelper.getInstance().getPrefsHelper().getStringList("DOWNLOAD");
                            // A stored manga is replaced by the parsed import unless it is in
                            // DOWNLOAD, so downloaded entries keep their local data. Otherwise the
                            // raw imported string is written as is.
                            if (MangaJsonStore.hasManga(id)) {
                                if (!downloads.contains(id)) {
                                    MangaInfo mInfo = MangaJsonStore.parseManga(data);
                                    if (mInfo != null && !mInfo.name.isEmpty()) {
                                        MangaJsonStore.saveMangaToEditor(mInfo, editor);
                                    }
                                }
                            } else {
                                editor.putString("MANGA-" + id, data);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else if (man.appworld.AppHelper.getInstance().getPrefsHelper() == null || !man.appworld.AppHelper.getInstance().getPrefsHelper().hasKey(key)) {
                    // the value type is unknown, so try int, then boolean, then string
                    try {
                        // Other value types, such as long, float or string sets, fail all three
                        // casts and are skipped after the trace. A null value passes the cast, but
                        // unboxing it throws NullPointerException, which only the outer catch
                        // takes, so the loop stops and commit is skipped.
                        editor.putInt(key, (Integer) val);
                    } catch (ClassCastException e) {
                        try {
                            editor.putBoolean(key, (Boolean) val);
                        } catch (ClassCastException e1) {
                            try {
                                editor.putString(key, (String) val);
                            } catch (ClassCastException e2) {
                                e2.printStackTrace();
                            }
                        }
                    }
                }
                i++;
                // Percent is integer arithmetic on i times 50. With 20 keys, key 1 gives 50/20 = 2
                // and no report, key 2 gives 100/20 = 5 and reports 55, and the last key reports
                // 100. With 3 keys, only the last key reports.
                int percent = i * 50;
                if ((percent / size) % 5 == 0) {
                    if (listener != null) {
                        listener.onProgressUpdate((50 + (percent / size)));
                    }
                }
            }
            // commit writes synchronously on the calling thread; nothing is written if an
            // exception escapes before this line.
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Schedules one run of MangaJobService after other jobs of this app are cancelled.
     */
    @RequiresApi(api = 23)
    public void scheduleUpdateJob(Context context) {
        ComponentName comp = new ComponentName(context, MangaJobService.class);
        // Job id 0 and no constraints; the job is one-shot, not periodic.
        JobInfo.Builder builder = new JobInfo.Builder(0, comp);
        // Earliest run after 3 hours (10,800,000 ms); the deadline forces a run by 5 hours
        // (18,000,000 ms).
        builder.setMinimumLatency(1000*60*60*3);
        builder.setOverrideDeadline(1000*60*60*5);
        JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);

        try {
            // A failure to cancel is only printed, and scheduling still goes ahead.
            jobScheduler.cancelAll();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        jobScheduler.schedule(builder.build());
    }

    /**
     * Pulls account data saved under the stored Email, which defaults to an empty string, and
     * imports it without progress reports.
     */
    public void syncFromPreferences(Context context) {
        SharedPreferences infoPrefs = context.getSharedPreferences("MangaThaiInfo", Context.MODE_PRIVATE);
        String userName = infoPrefs.getString("Email", "");
        HashMap<String, ?> importPrefs = man.appworld.AppHelper.loadAccountData("MangaThai", userName);
        importPreferences(importPrefs, null);
        // A successful backup clears the keep-menu flag, so the next importPreferences call also
        // merges the five lists.
        if (man.appworld.AppHelper.backupAccountData("MangaThai", userName)) {
            man.appworld.AppHelper.getInstance().setKeepMenu(context, false);
        }
    }
}
