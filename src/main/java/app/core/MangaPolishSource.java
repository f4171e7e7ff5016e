/*
 * Scrapes several manga hosts for a Polish-language catalogue and writes its results into shared
 * AppHelper state: getMangaList fills AppHelper.mangaList, loadMangaDetails fills one MangaInfo
 * with metadata and chapters, and getChapterPages returns a chapter's image list. Each of these
 * picks a parsing branch from an integer template. The template comes from matching a link's host
 * against hostUrls and reading hostTemplates at the same index, so hostUrls, listUrls and
 * hostTemplates are read as aligned arrays. Before scraping, each path first asks a remote list,
 * detail or image service when the matching AppHelper flag is on, and several paths post their
 * results back. loadConfig can replace the host arrays, the chapter API address and those flags,
 * so calls made before it run on the built-in defaults.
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
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import man.appworld.AppHelper;
import man.appworld.HtmlSource;
import man.appworld.MyApplication;
import man.appworld.R;
import man.appworld.module.MangaInfo;
import man.appworld.pl.service.MangaJobService;
import app.core.ProgressListener;
import app.core.ChapterFetcher;
import app.core.MangaJsonStore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Every field is static, so the object handed out by getInstance carries no state of its own and
 * only gives callers access to the instance methods.
 */
public class MangaPolishSource {

    /**
     * Hosts in template order: hostUrls[i] pairs with listUrls[i] and hostTemplates[i]. loadConfig
     * can replace each of the three arrays from a ';'-separated config line.
     */
    public static String[] hostUrls = {"https://mangadex.org", "https://bato.to", "http://dracaena.webd.pl"};
    /**
     * One list source per host. Entry 0 is a format string that takes a page size and an offset,
     * entry 1 gets the page number appended, and the empty entry 2 makes fetchListInto skip that
     * host without storing a result.
     */
    public static String[] listUrls = {"https://api.mangadex.org/chapter?limit=%d&offset=%d&translatedLanguage[]=pl&includes[]=manga&order[readableAt]=desc", "https://bato.to/browse?langs=pl&page=", ""};

    public static final String mapConfigUrl = AppHelper.SETTING_DATA_URL + "map_polish.tvt";

    /**
     * Template 8 image-server lookup. The %s takes the chapter id that getChapterPages cuts from
     * the end of the chapter link, and the config line MANGA_CHAPTER_API replaces the whole
     * string.
     */
    public static String chapterApiUrl = "https://api.mangadex.org/at-home/server/%s?forcePort443=false";

    /**
     * Template number per host. It picks the switch branch in fetchListInto, loadMangaDetails and
     * getChapterPages, so a host's list, detail and page parsing always share one template.
     */
    public static int[] hostTemplates = {8, 10, 4};

    /**
     * Returned by getHostTemplate when no entry of hostUrls matches, so links on unknown hosts go
     * through the template 8 branches.
     */
    public static int defaultTemplate = 8;

    /**
     * Read by loadConfig with a five-second timeout.
     */
    public static final String configUrl = AppHelper.SETTING_CONFIG_URL + "polish.tvt";

    /**
     * Created on the first getInstance call and reused after that.
     */
    private static MangaPolishSource instance;

    public static String defaultText = "";

    /**
     * Set from the LINK: line of the config.
     */
    public static String firstChapterUrl = "";

    public static String firstChapterName = "";

    /**
     * Built with Arrays.asList, so the list has a fixed size: reading and set work, while add or
     * remove throw UnsupportedOperationException.
     */
    public static final List<String> adultGenres = Arrays.asList("18", "Josei", "Adult", "Seinen", "Hentai", "Mature", "Smut");

    /**
     * Returns the one shared object, creating it on the first call.
     */
    public static MangaPolishSource getInstance() {
        if (instance == null) {
            instance = new MangaPolishSource();
        }

        return instance;
    }

    public static int getHostTemplate(String link) {
        String host = AppHelper.extractBaseUrl(link, "https://mangadex.org");
        host = host.replace("https", "http").replace("//www.", "//");

        // hostTemplates is read with hostUrls' index, so a configured hostTemplates array shorter
        // than hostUrls throws here for a match past its end.
        for (int i = 0; i < hostUrls.length; i++) {
            String hostBase = hostUrls[i].replace("https", "http").replace("//www.", "//");
            if (hostBase.equalsIgnoreCase(host)) {
                return hostTemplates[i];
            }
        }
        return defaultTemplate;
    }


    /**
     * genreNames and genreIds both hold 25 entries and line up by index.
     */
    public static String[] genreNames = {"Action", "Adventure", "Boys' Love", "Comedy", "Crime", "Drama", "Fantasy", "Girls' Love", "Historical", "Horror", "Isekai", "Magical Girls", "Mecha", "Medical", "Mystery", "Philosophical", "Psychological", "Romance", "Sci-Fi", "Slice of Life", "Sports", "Superhero", "Thriller", "Tragedy", "Wuxia"};
    public static String[] genreIds = {"391b0423-d847-456f-aff0-8b0cfc03066b", "87cc87cd-a395-47af-b27a-93258283bbc6", "5920b825-4181-4a17-beeb-9918b0ff7a30", "4d32cc48-9f00-4cca-9b5a-a839f0764984", "5ca48985-9a9d-4bd8-be29-80dc0303db72", "b9af3a63-f058-46de-a9a0-e0c13906197a", "cdc58593-87dd-415e-bbc0-2ec27bf404cc", "a3c67850-4684-404e-9b7f-c69850ee5da6", "33771934-028e-4cb3-8744-691e866a923e", "cdad7e68-1419-41dd-bdce-27753074a640", "ace04997-f6bd-436e-b261-779182193d3d", "81c836c9-914a-4eca-981a-560dad663e73", "50880a9d-5440-4732-9afb-8f457127e836", "c8cbe35b-1b2b-4a3f-9c37-db84c4514856", "ee968100-4191-4968-93d3-f82d72be7e46", "b1e97889-25b4-4258-b28b-cd7f4d28ea9b", "3b60b75c-a2d7-4860-ab56-05f391bb889c", "423e2eae-a7a2-4a8b-ac03-a8351462d71d", "256c8bd9-4904-4360-bf4f-508a76d67183", "e5301a23-ebd9-49dd-a0cb-2add944c7fe9", "69964a64-2f90-4d33-beeb-f3ed2875eb4c", "7064a261-a137-4d3a-8848-2d385de3a99c", "07251805-a27e-4d59-b488-f0bfbec15168", "f8f62932-27da-4fe4-8ee1-6779a8c5edba", "acc803a4-c95a-4c22-86fc-eb6b582d82a2"};

    /**
     * Appended after "order" in the title list URL of ChapterFetcher.searchMangadex: "order" +
     * "[title]=asc" gives "order[title]=asc".
     */
    public static String[] sortOrders = {"[title]=asc", "[rating]=desc", "[latestUploadedChapter]=desc"};

    /**
     * Scrapes the list source at one index and stores the titles found under that host's URL in
     * the shared result map. It runs on a worker thread from getMangaList. An entry is put only
     * when the method reaches the end, so an exception thrown in a branch before that leaves the
     * host out of the map.
     */
    private static void fetchListInto(int index, final Map result) {
        try {
            // Collects this host's items and is handed to result only after the branch finishes.
            final List<MangaInfo> listData = new ArrayList();
            final String hostUrl = MangaPolishSource.hostUrls[index];
            String listUrl = MangaPolishSource.listUrls[index];

            // A blank list URL returns before result.put, and getMangaList's containsKey check
            // then skips this host.
            if (AppHelper.isBlank(listUrl)) {
                return;
            }

            // Indexed together with listUrls, so the two arrays must stay the same length. An
            // index past the end of hostTemplates throws into the outer catch, and nothing is
            // stored for this host.
            int hostTemplate = MangaPolishSource.hostTemplates[index];

            Element body;
            switch (hostTemplate) {
                // Template 0 reads elements marked data-toggle="mangapop" and takes the name from
                // the first anchor's own text, without its child elements.
                case 0: {
                    Document document = new HtmlSource(listUrl).getDocumentFromFetch();

                    for (Element item : document.getElementsByAttributeValue("data-toggle", "mangapop")) {
                        MangaInfo info = new MangaInfo();
                        info.name = item.getElementsByTag("a").first().ownText().trim();
                        info.link = item.getElementsByTag("a").first().attr("href");
                        // The link is checked before the name, so an anchor without href is
                        // dropped even when it has a title.
                        if (AppHelper.isBlank(info.link)) {
                            continue;
                        }

                        // Relative hrefs are resolved against the host, so stored links are
                        // absolute whatever form the page uses.
                        info.link = AppHelper.resolveUrl(hostUrl, info.link);

                        if (!AppHelper.isBlank(info.name)) {
                            listData.add(info);
                        }
                    }
                }
                break;
                case 1: {
                    Document document = new HtmlSource(listUrl).getDocumentFromFetch();
                    // Template 1 reads only the anchors inside the element with id "list". Without
                    // that element, body is null and the loop throws into the outer catch, so this
                    // host stores nothing.
                    body = document.getElementById("list");

                    for (Element item : body.getElementsByTag("a")) {
                        MangaInfo info = new MangaInfo();
                        info.name = item.text().trim();
                        info.link = item.attr("href").trim();
                        if (AppHelper.isBlank(info.link)) {
                            continue;
                        }

                        info.link = AppHelper.resolveUrl(hostUrl, info.link);

                        if (!AppHelper.isBlank(info.name)) {
                            listData.add(info);
                        }
                    }
                }
                break;
                // Cases 2 and 3 still reach result.put with an empty list, so the host appears in
                // the map with no titles.
                case 2:
                case 3:
                    // nothing is listed for these templates
                    break;
                // Template 4 takes every anchor on the page, navigation links included, and
                // filters them only by having both an href and a text.
                case 4: {
                    Document document = new HtmlSource(listUrl).getDocumentFromFetch();

                    for (Element item : document.getElementsByTag("a")) {
                        MangaInfo info = new MangaInfo();
                        info.name = item.text().trim();
                        info.link = item.attr("href").trim();
                        if (AppHelper.isBlank(info.link)) {
                            continue;
                        }

                        info.link = AppHelper.resolveUrl(hostUrl, info.link);

                        if (!AppHelper.isBlank(info.name)) {
                            listData.add(info);
                        }
                    }
                }
                break;
                // Template 10 walks browse pages from page 1 upward, appending the page number to
                // the list URL.
                case 10: {
                    boolean hasResults = true;
                    for (int page = 1; hasResults; page++) {
                        try {
                            String url = listUrl + page;
                            HtmlSource fetcher = new HtmlSource(url);
                            Document document = fetcher.getDocumentFromFetch();

                            // hasResults becomes true again only when an item with both a link and
                            // a name is added. A page made only of unusable items therefore ends
                            // the walk just like an empty page.
                            hasResults = false;
                            for (Element item : document.getElementsByClass("item-title")) {
                                MangaInfo info = new MangaInfo();
                                info.name = item.text().trim();
                                info.link = item.attr("href").trim();
                                if (AppHelper.isBlank(info.link)) {
                                    continue;
                                }

                                info.link = AppHelper.resolveUrl(hostUrl, info.link);

                                if (!AppHelper.isBlank(info.name)) {
                                    listData.add(info);
                                    hasResults = true;
                                }
                            }
                        } catch (Exception e) {
                            // A fetch or parse failure ends paging, but titles from earlier pages
                            // stay in listData and still reach result.put.
                            break;
                        }
                    }
                }
                break;
                // Template 8 pages through a JSON chapter feed 100 entries at a time and turns
                // each chapter's related manga into one title entry.
                case 8: {
                    boolean hasResults = true;
                    for (int page = 0; hasResults; page++) {
                        try {
                            // The two %d slots take the page size and the offset. Page 0 gives
                            // limit 100, offset 0; page 2 gives limit 100, offset 200.
                            String url = String.format(listUrl, 100, page * 100);
                            HtmlSource fetcher = new HtmlSource(url);
                            String html = fetcher.getHtml(false);

                            JSONObject objResult = new JSONObject(html);

                            JSONArray arrResult = objResult.getJSONArray("data");

                            for (int i = 0; i < arrResult.length(); i++) {
                                JSONObject objFirst = arrResult.getJSONObject(i);
                                JSONArray jsonRelation = objFirst.getJSONArray("relationships");

                                // Starts from relationship 1. The loop then reassigns objRelation
                                // for each entry and stops at the first one whose type is "manga",
                                // so with no such entry the last relationship is used. With an
                                // empty relationships array, optJSONObject(1) gives null and the
                                // optString call below throws, which the inner catch turns into
                                // the end of paging.
                                JSONObject objRelation = jsonRelation.optJSONObject(1);

                                for (int j = 0; j < jsonRelation.length(); j++) {
                                    objRelation = jsonRelation.getJSONObject(j);
                                    if (objRelation.optString("type").equalsIgnoreCase("manga")) {
                                        break;
                                    }
                                }

                                String mangaId = objRelation.optString("id");

                                // getJSONObject throws when the relationship has no attributes or
                                // title object. That exception ends paging for this page and all
                                // later ones.
                                JSONObject objAttributes = objRelation.getJSONObject("attributes");
                                JSONObject objTitle = objAttributes.getJSONObject("title");

                                // Only the "en" title is read. optString returns "" when it is
                                // absent, and the blank-name check below then drops the entry.
                                String name = objTitle.optString("en");
                                // The link is built from the manga id, not taken from the feed.
                                // Many chapters of one manga therefore give the same name and
                                // link.
                                String listLink = String.format("https://mangadex.org/title/%s", mangaId);

                                MangaInfo mangaInfo = new MangaInfo();
                                mangaInfo.name = name;
                                mangaInfo.link = listLink;
                                if (AppHelper.isBlank(mangaInfo.link)) {
                                    continue;
                                }

                                mangaInfo.link = AppHelper.resolveUrl(hostUrl, mangaInfo.link);

                                if (!AppHelper.isBlank(mangaInfo.name)) {
                                    // Duplicates are found by case-insensitive name over
                                    // everything collected so far, so a manga with many recent
                                    // chapters is listed once. The scan is linear per item.
                                    boolean exists = false;
                                    for (MangaInfo info : listData) {
                                        if (info.name.equalsIgnoreCase(mangaInfo.name)) {
                                            exists = true;
                                            break;
                                        }
                                    }

                                    if (!exists) {
                                        listData.add(mangaInfo);
                                    }
                                }
                            }
                            // Only a page with zero data entries stops the walk. A full page made
                            // entirely of duplicates continues to the next offset.
                            hasResults = arrResult.length() != 0;
                        } catch (Exception e) {
                            break;
                        }
                    }
                }
                break;
                // Any other template, including an unrecognised number, treats every anchor on the
                // page as a title.
                default: {
                    Document document = new HtmlSource(listUrl).getDocumentFromFetch();

                    for (Element item : document.getElementsByTag("a")) {
                        MangaInfo info = new MangaInfo();
                        info.name = item.text().trim();
                        info.link = item.attr("href").trim();
                        if (AppHelper.isBlank(info.link)) {
                            continue;
                        }

                        info.link = AppHelper.resolveUrl(hostUrl, info.link);

                        if (!AppHelper.isBlank(info.name)) {
                            listData.add(info);
                        }
                    }
                }
                break;
            }

            // Reached only when no exception escaped the branch above. Stored under hostUrl, which
            // getMangaList later uses as the lookup key.
            result.put(hostUrl, listData);
        } catch (Throwable ex) {
            // Errors are printed and swallowed, so a failing host only shows up as a missing map
            // entry.
            ex.printStackTrace();
        }
    }

    /**
     * getSystemService(Class) exists from API 23 on, hence the annotation.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public void cancelJobs(Context context) {
        JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
        // cancelAll removes every job this app has scheduled, including the one created by
        // scheduleJob.
        jobScheduler.cancelAll();
    }

    /**
     * Returns titles from the update pages, or an empty list when useHostUpdated is off.
     */
    public ArrayList<String> getUpdatedTitles() {
        ArrayList<String> result = new ArrayList();
        if (!AppHelper.useHostUpdated) {
            return result;
        }

        // Reads update pages 1 and 2 only.
        for (int page = 1; page < 3; page++) {
            try {
                String updateUrl = String.format(Locale.getDefault(), "https://mangadex.org/updates/%d", page);

                // Strips any existing display-language and filter-language pairs from the stored
                // cookie, with or without a space after "=", and then appends fixed values for
                // both. For example, "a=1;mangadex_display_lang=2" becomes "a=1" before the
                // append. The pattern removes a single digit only.
                String cookie = AppHelper.isBlank(AppHelper.cookieStore.get("https://mangadex.org")) ? "" : AppHelper.cookieStore.get("https://mangadex.org").replaceAll(";mangadex_display_lang=(| )\\d", "").replaceAll(";mangadex_filter_langs=(| )\\d", "");
                cookie += ";mangadex_display_lang=3;mangadex_filter_langs=3";

                // Written back to the shared cookie store before the fetch below.
                AppHelper.cookieStore.put("https://mangadex.org", cookie);

                HtmlSource htmlSource = new HtmlSource(updateUrl);
                Document document = htmlSource.getDocumentFromFetch();

                // If the stored cookie no longer holds the filter entry after the fetch, the pair
                // is appended to whatever is stored now and the page is fetched a second time.
                if (!AppHelper.cookieStore.get("https://mangadex.org").contains("mangadex_filter_langs")) {
                    cookie = AppHelper.cookieStore.get("https://mangadex.org") + ";mangadex_display_lang=3;mangadex_filter_langs=3";

                    AppHelper.cookieStore.put("https://mangadex.org", cookie);
                    document = new HtmlSource(updateUrl).getDocumentFromFetch();
                }

                document.body();

                // Only the first element with class "table-sm" is read. Without one, the loop
                // below throws and the catch ends paging.
                Element table = document.getElementsByClass("table-sm").first();

                for (Element row : table.getElementsByTag("tr")) {
                    // Rows without a cell whose class contains "manga_title" are skipped, which
                    // leaves out header rows.
                    Element cell = row.getElementsByAttributeValueContaining("class", "manga_title").first();

                    if (cell == null) {
                        continue;
                    }

                    String item = cell.text().trim();

                    // Deduplicates by exact, case-sensitive text and keeps first-seen order.
                    if (!result.contains(item)) {
                        result.add(item);
                    }
                }
            } catch (Throwable ex) {
                // Any failure stops further pages, but titles already collected are still
                // returned.
                ex.printStackTrace();
                break;
            }
        }

        return result;
    }

    /**
     * Refreshes result in place. It tries, in this order, a remote info record, the detail service
     * and then scraping the host page. It writes the found values back, posts them to the info
     * service when enabled, and saves the entry when it is not stored yet. key is the stored
     * entry's name, and requestedLink is the page to scrape when no mapped link overrides it.
     */
    public void loadMangaDetails(String key, MangaInfo result, final String requestedLink) {
        // Age of the last load in milliseconds. A loadTime of 0 makes the age huge, so such an
        // entry is always refreshed.
        long time = System.currentTimeMillis() - result.loadTime;
        // 3 * 60 * 60 * 1000 = 10,800,000 ms. Nothing is fetched only when the last load is under
        // three hours old and chapters are already present.
        if (time < 3 * 60 * 60 * 1000 && result.chapterList.size() > 0) {
            return;
        }

        MangaInfo infoApi = AppHelper.fetchMangaInfo("MangaPolish", key, getHostTemplate(requestedLink));

        // The remote record is used only if it has chapters and its link belongs to one of
        // hostUrls' domains, so records for other hosts are ignored.
        if (infoApi != null && infoApi.chapterList != null && infoApi.chapterList.size() > 0 && AppHelper.matchesAnyDomain(hostUrls, infoApi.link)) {
            // Each field keeps result's value when the remote one is blank, so a partial record
            // does not erase known data.
            result.desc = AppHelper.isBlank(infoApi.desc) ? result.desc : infoApi.desc;
            result.rate = AppHelper.isBlank(infoApi.rate) ? result.rate : infoApi.rate;
            result.views = AppHelper.isBlank(infoApi.views) ? result.views : infoApi.views;
            result.genres = AppHelper.isBlank(infoApi.genres) ? result.genres : infoApi.genres;
            result.author = AppHelper.isBlank(infoApi.author) ? result.author : infoApi.author;
            result.imgLink = AppHelper.isBlank(infoApi.imgLink) ? result.imgLink : infoApi.imgLink;
            result.link = AppHelper.isBlank(infoApi.link) ? result.link : infoApi.link;
            result.isNew = false;
            result.updateDate = AppHelper.isBlank(infoApi.updateDate) ? result.updateDate : infoApi.updateDate;
            result.status = AppHelper.isBlank(infoApi.status) ? result.status : infoApi.status;
            result.chapter = AppHelper.isBlank(infoApi.chapter) ? result.chapter : infoApi.chapter;
            result.chapterLink = AppHelper.isBlank(infoApi.chapterLink) ? result.chapterLink : infoApi.chapterLink;
            // loadTime is copied from the record, so the record's own age decides below whether to
            // scrape.
            result.loadTime = infoApi.loadTime;
            result.chapterList.clear();
            result.chapterList.addAll(infoApi.chapterList);

            // A record under three hours old is final: it is saved if the key is not stored yet,
            // and the method returns. An older record falls through, and its merged values become
            // the starting values for the scrape.
            if (System.currentTimeMillis() - infoApi.loadTime < 3 * 60 * 60 * 1000) {
                if (!MangaJsonStore.hasManga(key)) {
                    MangaJsonStore.saveManga(result);
                }
                return;
            }
        }

        // Collects freshly scraped chapters. It replaces result.chapterList below only when it
        // ends up non-empty.
        List<MangaInfo.ChapterInfo> data = new ArrayList();

        // The locals start from result's current values, so a field that the chosen branch does
        // not find, or a branch that throws, keeps its old value when the locals are written back.
        String description = result.desc;
        String rate = result.rate;
        String views = result.views;
        String genres = result.genres;
        String author = result.author;
        String imgLink = result.imgLink;
        String lastUpdate = result.updateDate;
        String status = result.status;
        String lastChapterName = result.chapter;
        String lastChapterLink = result.chapterLink;
        String mangaLink = requestedLink;

        // Trimmed only after the remote lookups above, which therefore used the key as passed in.
        key = key.trim();

        try {
            boolean fullScreeenReader = AppHelper.useDetailHost;
            String detailView = AppHelper.DETAIL_VIEW_URL;

            // When useDetailHost is on, the detail service is asked first with a 20-second
            // timeout. A reply with chapters is merged field by field and the method returns, so
            // no scraping happens.
            if (fullScreeenReader) {
                // The format takes the source name, the stored link with spaces encoded, and the
                // manga name.
                String fetchUrl = String.format(detailView, "MangaPolish", AppHelper.urlEncodeSpaces(result.link), result.name);
                String defaultHost = AppHelper.fetchUrlWithTimeout(fetchUrl, 20000);

                if (defaultHost != null && !defaultHost.isEmpty()) {
                    MangaInfo apiManga = MangaJsonStore.parseManga(defaultHost);

                    if (apiManga.chapterList != null && apiManga.chapterList.size() > 0) {
                        result.desc = AppHelper.isBlank(apiManga.desc) ? result.desc : apiManga.desc;
                        result.rate = AppHelper.isBlank(apiManga.rate) ? result.rate : apiManga.rate;
                        result.views = AppHelper.isBlank(apiManga.views) ? result.views : apiManga.views;
                        result.genres = AppHelper.isBlank(apiManga.genres) ? result.genres : apiManga.genres;
                        result.author = AppHelper.isBlank(apiManga.author) ? result.author : apiManga.author;
                        result.imgLink = AppHelper.isBlank(apiManga.imgLink) ? result.imgLink : apiManga.imgLink;
                        result.link = AppHelper.isBlank(apiManga.link) ? result.link : apiManga.link;
                        result.isNew = false;
                        result.updateDate = AppHelper.isBlank(apiManga.updateDate) ? result.updateDate : apiManga.updateDate;
                        result.status = AppHelper.isBlank(apiManga.status) ? result.status : apiManga.status;
                        result.chapter = AppHelper.isBlank(apiManga.chapter) ? result.chapter : apiManga.chapter;
                        result.chapterLink = AppHelper.isBlank(apiManga.chapterLink) ? result.chapterLink : apiManga.chapterLink;
                        result.chapterList.clear();
                        result.chapterList.addAll(apiManga.chapterList);

                        if (!MangaJsonStore.hasManga(key)) {
                            MangaJsonStore.saveManga(result);
                        }
                        return;
                    }
                }
            }

            // A mapped entry for this name overrides the requested link. The last link in the
            // array is used and resolved against the host at the same position, so a two-link
            // entry uses links[1] with hostUrls[1].
            if (!AppHelper.isBlank(key) && AppHelper.chapterNameMap.containsKey(key)) {
                String[] links = AppHelper.chapterNameMap.get(key);
                if (links != null && links.length > 0) {
                    mangaLink = links[links.length - 1];
                    mangaLink = AppHelper.resolveUrl(hostUrls[links.length - 1], mangaLink);
                }
            }
            // With no link left there is nothing to scrape, and result keeps only what the remote
            // merge may already have set.
            if (AppHelper.isBlank(mangaLink)) {
                return;
            }

            // The template is taken from the final link. domain is its base URL and is used to
            // resolve relative cover and chapter URLs.
            int direction = getHostTemplate(mangaLink);
            String domain = AppHelper.extractBaseUrl(mangaLink, "https://mangadex.org");
            switch (direction) {
                case 0: {
                    HtmlSource fetcher = new HtmlSource(mangaLink);

                    Document document = fetcher.getDocumentFromFetch();
                    Element body = document.body();

                    Element thumbnail = body.getElementsByClass("thumbnail").first();
                    // The description comes from the first paragraph of the "col-lg-8 col-sm-8"
                    // block. The genre text comes from the last cell of the page's first table.
                    Element desc = body.getElementsByClass("col-lg-8 col-sm-8").first().getElementsByTag("p").first();
                    Element tag = body.getElementsByTag("table").first().getElementsByTag("td").last();
                    genres = tag.text().trim();

                    imgLink = AppHelper.resolveUrl("https://mangadex.org", thumbnail.attr("src").replaceAll(" ", "%20"));

                    // once the cover is read, this template stores no update date
                    lastUpdate = "";

                    if (desc != null) {
                        // Removes the localised summary label from the description text.
                        // replaceAll reads the label as a regular expression.
                        description = desc.text().replaceAll(AppHelper.getStringRes(R.string.summary_label), "").trim();
                    }

                    Element author1 = body.getElementsByAttributeValueContaining("href", "manga-artist-").first();
                    if (author1 != null) {
                        // Cuts trailing domain-like suffixes from the author name. The longer
                        // suffix is removed before ".pl", which would otherwise leave part of it
                        // behind.
                        author = author1.text().trim().replace(".skanlacje.pl", "").replace(".pl", "").replace(".wordpress.com", "");
                    }

                    // One chapter per row of the "table table-hover" table, named by the row's
                    // first anchor. A row without an anchor throws into the outer catch.
                    Element tab = document.getElementsByClass("table table-hover").first();

                    for (Element record : tab.getElementsByTag("tr")) {
                        String chapTitle = record.getElementsByTag("a").first().text().trim();
                        String chapUrl = record.getElementsByTag("a").first().attr("href");

                        chapUrl = AppHelper.resolveUrl(domain, chapUrl);

                        MangaInfo.ChapterInfo info = new MangaInfo.ChapterInfo();
                        info.name = chapTitle;
                        info.link = chapUrl;
                        data.add(info);
                    }
                }
                break;
                case 1: {
                    Document document = new HtmlSource(mangaLink).getDocumentDefault();
                    Element body = document.body();

                    Element thumbnail = body.getElementsByClass("about-image").first();

                    // The "about" block is reduced to text lines and read by label prefix. A later
                    // matching line overwrites an earlier one, and the value keeps the text after
                    // the label, leading space included: "Autor: X" gives " X".
                    for (String line : AppHelper.stripHtml(body.getElementById("about").html()).split("\n")) {
                        line = line.trim();

                        if (line.startsWith("Gatunki:")) {
                            genres = line.replace("Gatunki:", "");
                        }

                        if (line.startsWith("Gatunek:")) {
                            genres = line.replace("Gatunek:", "");
                        }

                        if (line.startsWith("Autor:")) {
                            author = line.replace("Autor:", "");
                        }

                        if (line.startsWith("Synopsis:")) {
                            description = line.replace("Synopsis:", "");
                        }

                        if (line.startsWith("Opis:")) {
                            description = line.replace("Opis:", "");
                        }
                    }

                    // The cover's spaces are encoded as %20 before the URL is resolved against the
                    // domain.
                    imgLink = thumbnail.attr("src").replaceAll(" ", "%20");

                    imgLink = AppHelper.resolveUrl(domain, imgLink);

                    Element tab = document.getElementById("chapter-list");
                    Elements tags1 = tab.getElementsByTag("a");

                    for (Element tag : tags1) {
                        String chapTitle = tag.text().trim();
                        String chapUrl = tag.attr("href");

                        chapUrl = AppHelper.resolveUrl(domain, chapUrl);

                        MangaInfo.ChapterInfo info = new MangaInfo.ChapterInfo();
                        info.name = chapTitle;
                        info.link = chapUrl;
                        data.add(info);
                    }

                    // The page's chapter order is reversed, so the last chapter link on the page
                    // becomes index 0, which later sets result.chapter and chapterLink.
                    Collections.reverse(data);
                }
                break;
                case 2: {
                    Document document = new HtmlSource(mangaLink).getDocumentDefault();
                    // Template 2 works inside the first "content" block. The first image there is
                    // the cover, and the first table holds labelled lines for genre, author and
                    // status.
                    Element body = document.body().getElementsByClass("content").first();

                    Element thumbnail = body.getElementsByTag("img").first();

                    Element info = body.getElementsByTag("table").first();
                    for (String line : AppHelper.stripHtml(info.html()).split("\n")) {
                        line = line.trim();

                        if (line.startsWith("Gatunek:")) {
                            genres = line.replace("Gatunek:", "");
                        }

                        if (line.startsWith("Autor:")) {
                            author = line.replace("Autor:", "");
                        }

                        if (line.startsWith("Status:")) {
                            status = line.replace("Status:", "");
                        }
                    }

                    // Without a "desc" element this throws into the outer catch, and the locals
                    // read so far are still written back.
                    description = body.getElementsByClass("desc").first().text();

                    imgLink = thumbnail.attr("src").replaceAll(" ", "%20");

                    imgLink = AppHelper.resolveUrl(domain, imgLink);

                    Elements elements = document.getElementsByClass("download-chapter");

                    // Chapters come from rows inside "download-chapter" blocks. Rows without an
                    // anchor are skipped, and the title comes from the row's "col-1" cell.
                    for (Element e : elements) {
                        for (Element row : e.getElementsByTag("tr")) {
                            if (row.getElementsByTag("a").size() == 0) {
                                continue;
                            }

                            String chapTitle = row.getElementsByClass("col-1").first().text().trim();
                            String chapUrl = row.getElementsByTag("a").first().attr("href");

                            chapUrl = AppHelper.resolveUrl(domain, chapUrl);

                            MangaInfo.ChapterInfo info_1 = new MangaInfo.ChapterInfo();
                            info_1.name = chapTitle;
                            info_1.link = chapUrl;
                            data.add(info_1);
                        }
                    }

                    // Reversed for the same reason as in template 1: the last row on the page
                    // becomes index 0.
                    Collections.reverse(data);
                }
                break;
                case 4: {
                    HtmlSource fetcher = new HtmlSource(mangaLink);

                    Document document = fetcher.getDocumentFromFetch();

                    Element body = document.body();

                    if (body.getElementsByClass("well").size() > 0) {
                        // Everything up to the last colon is removed from the "well" text. For
                        // example, "Summary: a: b" becomes " b" and then "b" after trim.
                        description = body.getElementsByClass("well").first().text().replaceFirst(".*:", "").trim();
                    }

                    // Status is set in three steps: the localised "ongoing" default, then the
                    // first "label" element, then a "Status" dt entry, each one overriding the
                    // previous.
                    status = AppHelper.getStringRes(R.string.status_ongoing);

                    if (body.getElementsByClass("label").size() > 0) {
                        status = body.getElementsByClass("label").first().text().trim();
                    }

                    Elements elements = body.getElementsByClass("dl-horizontal");

                    // Children of the first "dl-horizontal" list alternate dt and dd, so the value
                    // for a dt label is read from the next child at i + 1.
                    Elements chapterElements = elements.first().children();
                    for (int i = 0; i < chapterElements.size(); i++) {
                        // Each child is handled in its own try, so a dt in last place, which has
                        // no i + 1, only prints an error and the rest of the loop continues.
                        try {
                            Element item = chapterElements.get(i);
                            String element = item.tagName();

                            if (element.equalsIgnoreCase("dt")) {
                                String titleTag = item.text();
                                if (titleTag.startsWith("Status")) {
                                    status = chapterElements.get(i + 1).text().trim();
                                }
                                if (titleTag.startsWith("Author(s)")) {
                                    author = chapterElements.get(i + 1).text().trim();
                                }
                                if (titleTag.startsWith("Penayangan")) {
                                    views = chapterElements.get(i + 1).text().trim();
                                }
                                if (titleTag.startsWith("Kategori")) {
                                    genres = chapterElements.get(i + 1).text().trim();
                                }
                            }

                            String itemHtml = item.html();
                            // Any child whose HTML contains an author-list path replaces author
                            // with that child's whole text, even after a "Author(s)" entry set it.
                            if (itemHtml.contains("/manga-list/author/")) {
                                author = item.text().trim();
                            }
                        } catch (Throwable ex) {
                            ex.printStackTrace();
                        }
                    }
                    imgLink = body.getElementsByClass("img-responsive").first().attr("src");

                    imgLink = AppHelper.resolveUrl(domain, imgLink);

                    // Chapter titles are read from the whole document and dates from the body, and
                    // the two are paired by index. A title without a matching date gets "".
                    Elements chapterTitles = document.getElementsByClass("chapter-title-rtl");
                    Elements chapterDates = body.getElementsByClass("date-chapter-title-rtl");
                    if (chapterDates.size() > 0) {
                        // The first date on the page becomes lastUpdate.
                        lastUpdate = chapterDates.first().text().trim();
                    }

                    for (int i = 0; i < chapterTitles.size(); i++) {
                        Element chapterLink = chapterTitles.get(i).getElementsByTag("a").first();
                        String chapTitle = chapterLink.ownText();
                        // Chapter links are resolved against the domain plus "/manga/", unlike the
                        // other templates, which use the bare domain.
                        String chapUrl = AppHelper.resolveUrl(domain + "/manga/", chapterLink.attr("href"));
                        String chapDate = i < chapterDates.size() ? chapterDates.get(i).text().trim() : "";

                        MangaInfo.ChapterInfo chapterInfo = new MangaInfo.ChapterInfo();
                        chapterInfo.name = chapTitle;
                        chapterInfo.link = chapUrl;
                        chapterInfo.updateDate = chapDate;
                        data.add(chapterInfo);
                    }
                }
                break;
                case 8: {
                    // ChapterFetcher writes straight into result. The copies below are needed
                    // because result's fields are overwritten from the locals after the switch.
                    ChapterFetcher.loadMangadexDetails(result, mangaLink, "pl");

                    // data gets the fetched chapters, so the chapterList replacement below keeps
                    // them instead of skipping the update.
                    data.addAll(result.chapterList);
                    description = result.desc;
                    rate = result.rate;
                    views = result.views;
                    genres = result.genres;
                    author = result.author;
                    imgLink = result.imgLink;
                    mangaLink = result.link;
                    lastUpdate = result.updateDate;
                    status = result.status;
                    lastChapterName = result.chapter;
                    lastChapterLink = result.chapterLink;
                }
                break;
                case 10: {
                    Document document = new HtmlSource(mangaLink).getDocumentFromFetch();
                    Element body = document.body();

                    // Everything except the chapter list is read from the first "detail-set"
                    // block. Without that block this throws into the outer catch.
                    final Element detailSet = body.getElementsByClass("detail-set").first();

                    Element thumbnail = detailSet.getElementsByClass("attr-cover").first();
                    Elements elements = detailSet.getElementsByClass("attr-item");

                    for (Element it : elements) {
                        String item = it.text().trim();
                        if (item.startsWith("Authors:")) {
                            author = item.replace("Authors:", "");
                        }

                        if (item.startsWith("Genres:")) {
                            genres = item.replace("Genres:", "");
                        }

                        if (item.startsWith("Status:")) {
                            status = item.replace("Status:", "");
                        }
                    }

                    Element descriptions = detailSet.getElementsByTag("pre").first();

                    // The pre element is used as the description only when the block's text
                    // contains "Summary:".
                    if (descriptions != null && detailSet.text().contains("Summary:")) {
                        description = descriptions.text().trim();
                    }

                    // Without a cover block the stored cover stays; a block without an img gives
                    // its own src.
                    String coverUrl = thumbnail == null ? imgLink : thumbnail.getElementsByTag("img").size() <= 0 ? thumbnail.attr("src") : thumbnail.getElementsByTag("img").first().attr("src");
                    imgLink = coverUrl.replaceAll(" ", "%20");

                    imgLink = AppHelper.resolveUrl(domain, imgLink);

                    // Each "flex-md-row" element inside the first "main" block is one chapter: its
                    // first anchor gives the title and link, and its last i element gives the
                    // date. A missing anchor or date throws into the outer catch.
                    elements = document.getElementsByClass("main").first().getElementsByClass("flex-md-row");

                    for (Element node : elements) {
                        Element elementLink = node.getElementsByTag("a").first();
                        Element dateRelease = node.getElementsByTag("i").last();
                        String itemTitle = elementLink.text().trim();
                        String itemUrl = elementLink.attr("href");
                        itemUrl = AppHelper.resolveUrl(domain, itemUrl);
                        String itemDate = dateRelease.text().trim();

                        MangaInfo.ChapterInfo chapterInfo = new MangaInfo.ChapterInfo();
                        chapterInfo.name = itemTitle;
                        chapterInfo.link = itemUrl;
                        chapterInfo.updateDate = itemDate;
                        data.add(chapterInfo);
                    }
                }
                break;
                default: {
                    Document document = new HtmlSource(mangaLink).getDocumentDefault();
                    Element body = document.body();

                    Element thumbnail = body.getElementsByClass("thumbnail").first();

                    // Labelled lines of the first "info" block are read like template 1's "about"
                    // block. "Genres:" and "Gatunek:" both set genres, and a later line wins.
                    for (String line : AppHelper.stripHtml(body.getElementsByClass("info").first().html()).split("\n")) {
                        line = line.trim();

                        if (line.startsWith("Genres:")) {
                            genres = line.replace("Genres:", "");
                        }

                        if (line.startsWith("Gatunek:")) {
                            genres = line.replace("Gatunek:", "");
                        }

                        if (line.startsWith("Author:")) {
                            author = line.replace("Author:", "");
                        }

                        if (line.startsWith("Synopsis:")) {
                            description = line.replace("Synopsis:", "");
                        }

                        if (line.startsWith("Opis:")) {
                            description = line.replace("Opis:", "");
                        }
                    }

                    if (thumbnail != null) {
                        // The cover is the first img inside the thumbnail, or the thumbnail's own
                        // src when it has no img. Without a thumbnail the old cover stays.
                        Element resultFirst = thumbnail.getElementsByTag("img").size() > 0 ? thumbnail.getElementsByTag("img").first() : thumbnail;
                        imgLink = resultFirst.attr("src").replaceAll(" ", "%20");

                        imgLink = AppHelper.resolveUrl(domain, imgLink);
                    }

                    Elements elements = document.getElementsByClass("element");

                    for (Element node : elements) {
                        Element titleAnchor = node.getElementsByClass("title").first().getElementsByTag("a").first();
                        String chapTitle = titleAnchor.text().trim();
                        String chapUrl = titleAnchor.attr("href");
                        chapUrl = AppHelper.resolveUrl(domain, chapUrl);
                        // The greedy pattern drops everything up to the last ", ", so "a, b, c"
                        // becomes "c".
                        String chapDate = node.getElementsByClass("meta_r").first().text();
                        chapDate = chapDate.replaceAll(".*, ", "");

                        // lastUpdate starts from result.updateDate, so it is taken from the first
                        // chapter only when that value is empty.
                        if (lastUpdate.isEmpty()) {
                            lastUpdate = chapDate;
                        }

                        MangaInfo.ChapterInfo chapterInfo = new MangaInfo.ChapterInfo();
                        chapterInfo.name = chapTitle;
                        chapterInfo.link = chapUrl;
                        chapterInfo.updateDate = chapDate;
                        data.add(chapterInfo);
                    }
                }
            }
        } catch (Throwable ex) {
            // Parse failures are printed only. Whatever the locals hold at this point is still
            // written back below.
            ex.printStackTrace();
        }

        // Existing chapters are kept when nothing new was scraped.
        if (data.size() > 0) {
            result.chapterList.clear();
            result.chapterList.addAll(data);
        }

        result.desc = description;
        result.rate = rate;
        result.views = views;
        result.genres = genres;
        result.author = author;
        result.imgLink = imgLink;
        result.link = mangaLink;
        result.isNew = false;
        result.updateDate = lastUpdate;
        result.status = status;
        // loadTime is stamped even when scraping failed, so the three-hour skip at the top applies
        // to the next call only when chapters exist.
        result.loadTime = System.currentTimeMillis();
        // isCompleted is derived from the status text just written.
        result.isCompleted = AppHelper.matchesReservedLabel(result.status);

        // The chapter at index 0 becomes the latest chapter, and its non-blank date overrides
        // updateDate.
        if (result.chapterList.size() > 0) {
            lastChapterName = result.chapterList.get(0).name;
            lastChapterLink = result.chapterList.get(0).link;
            String chapterKr = result.chapterList.get(0).updateDate;

            if (!AppHelper.isBlank(chapterKr)) {
                result.updateDate = chapterKr;
            }
        }

        result.chapter = lastChapterName;
        result.chapterLink = lastChapterLink;

        // The merged record is posted to the info service under the key and the template of the
        // final link.
        if (AppHelper.useInfoHost) {
            String json = MangaJsonStore.serializeManga(result);
            AppHelper.postDataInBackground("MangaPolish", key, getHostTemplate(mangaLink), json);
        }

        // Only a new entry with freshly scraped chapters is saved here. Entries already stored are
        // changed in memory only.
        if (!AppHelper.isBlank(key) && data.size() > 0 && !MangaJsonStore.hasManga(key)) {
            MangaJsonStore.saveManga(result);
        }
    }

    /**
     * Builds the page image list for one chapter. mangaLink and key only name the files and key
     * the remote store, while string is the chapter URL that is actually fetched.
     */
    public List<MangaInfo.ImageInfo> getChapterPages(String mangaLink, String key, final String string) {
        final List<MangaInfo.ImageInfo> books = new ArrayList();
        // A stored image list is returned as is, and no page is fetched.
        List<MangaInfo.ImageInfo> dbResult = AppHelper.fetchImageList("MangaPolish", mangaLink, key, string);
        if (dbResult != null && dbResult.size() > 0) {
            return dbResult;
        }

        try {
            // Both the template and the domain come from the chapter URL, so a chapter on another
            // host is parsed with that host's branch.
            String domain = AppHelper.extractBaseUrl(string, "https://mangadex.org");
            int direction = getHostTemplate(string);

            switch (direction) {
                case 0: {
                    // The read_type=1 cookie is first sent as a raw header. When no
                    // "chapter-content" block appears, a second request sends it through Jsoup's
                    // cookie API.
                    Document document1 = Jsoup.connect(string).header("Cookie", "read_type=1").timeout(60000).get();
                    Element body = document1.body();

                    if (body.getElementsByClass("chapter-content").size() == 0) {
                        document1 = Jsoup.connect(string).cookie("read_type", "1").timeout(60000).get();
                        body = document1.body();
                    }

                    // Images come from "chapter-content", or else from the first
                    // "swiper-container". When neither exists this throws, and an empty list is
                    // returned.
                    Elements images = body.getElementsByClass("chapter-content").size() > 0 ? body.getElementsByClass("chapter-content").first().getElementsByTag("img") : body.getElementsByClass("swiper-container").first().getElementsByTag("img");

                    int index = 0;
                    for (Element image : images) {
                        // Incremented before use, so numbering starts at 1.
                        index++;
                        String imgUrl = AppHelper.resolveUrl(domain, image.attr("src"));

                        // Characters other than word characters, Cyrillic letters, digits, '_',
                        // '/', '.' and '-' are removed. For example, "a b:c/1/2.jpg" becomes
                        // "abc/1/2.jpg".
                        String fileName = (mangaLink + "/" + key + "/" + index + ".jpg").replaceAll("[^\\wа-яА-Я0-9_/.-]+", "");

                        MangaInfo.ImageInfo info = new MangaInfo.ImageInfo();
                        info.name = fileName;
                        info.link = imgUrl;
                        info.iNum = index;
                        books.add(info);

                    }
                }
                break;
                case 1: {
                    HtmlSource fetcher = new HtmlSource(string);
                    Document document = fetcher.getDocumentFromFetch();
                    Element body = document.body();

                    // The page count is the number of options in the "page-list" select, and each
                    // page holds one image.
                    int count = body.getElementsByAttributeValue("name", "page-list").first().getElementsByTag("option").size();

                    Element image = body.getElementsByClass("reader-img").first();

                    // Page 1 comes from the document already fetched, and its src is used
                    // unresolved.
                    String fileName = (mangaLink + "/" + key + "/1.jpg").replaceAll("[^\\wа-яА-Я0-9_/.-]+", "");
                    String imgUrl = image.attr("src");

                    MangaInfo.ImageInfo info = new MangaInfo.ImageInfo();
                    info.name = fileName;
                    info.link = imgUrl;
                    info.iNum = 1;
                    books.add(info);

                    // With an unbounded LinkedBlockingQueue the pool never grows beyond
                    // CORE_POOL_SIZE threads. Tasks wait in the queue instead.
                    final ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(AppHelper.CORE_POOL_SIZE, AppHelper.QUEUE_SIZE, 1, TimeUnit.MINUTES, new LinkedBlockingQueue<Runnable>());
                    final List<MangaInfo.ImageInfo> pages = Collections.synchronizedList(new ArrayList<MangaInfo.ImageInfo>());

                    for (int p = 2; p <= count; p++) {
                        // The page number is appended as a path segment with a trailing slash, and
                        // a slash is added first if needed. For example, chapter ".../c" and page
                        // 3 give ".../c/3/".
                        final String url = string + (string.endsWith("/") ? "" : "/") + p + "/";

                        final int paging = p;
                        threadPoolExecutor.execute(new Runnable() {

                            @Override
                            public void run() {
                                try {
                                    HtmlSource fetcher = new HtmlSource(url);
                                    Document document = fetcher.getDocumentFromFetch();

                                    Element body = document.body();

                                    Element image = body.getElementsByClass("reader-img").first();

                                    String fileName = (mangaLink + "/" + key + "/" + paging + ".jpg").replaceAll("[^\\wа-яА-Я0-9_/.-]+", "");
                                    String imgUrl = image.attr("src");

                                    MangaInfo.ImageInfo info = new MangaInfo.ImageInfo();
                                    info.name = fileName;
                                    info.link = imgUrl;
                                    info.iNum = paging;
                                    // A shared synchronized list, because several pool threads add
                                    // pages at once. Pages land in finishing order, and iNum
                                    // carries each page's number.
                                    pages.add(info);
                                } catch (Throwable ex) {
                                    ex.printStackTrace();
                                }
                            }

                        });
                    }

                    threadPoolExecutor.shutdown();
                    // Waits at most one minute. Pages still running then, and pages whose fetch
                    // failed, are missing from the result.
                    threadPoolExecutor.awaitTermination(1, TimeUnit.MINUTES);
                    // Iterating a synchronizedList has to hold its lock, and addAll iterates over
                    // pages.
                    synchronized (pages) {
                        books.addAll(pages);
                    }
                }
                break;
                case 2:
                    // no pages are read for this template
                    break;
                case 4: {
                    HtmlSource fetcher = new HtmlSource(string);
                    Document document = fetcher.getDocumentFromFetch();
                    Element body = document.body();

                    Elements images;

                    // Only images inside the "all" element are read. Without it, the list stays
                    // empty.
                    if (body.getElementById("all") != null) {
                        images = body.getElementById("all").getElementsByClass("img-responsive");

                        int index = 1;
                        for (Element image : images) {
                            String fileName = (mangaLink + "/" + key + "/" + index + ".jpg").replaceAll("[^\\wа-яА-Я0-9_/.-]+", "");
                            // data-src is preferred over src, and an image with neither is
                            // skipped. index advances only for kept images, so the numbers have no
                            // gaps.
                            String imgUrl = image.attr("data-src").trim();
                            if (AppHelper.isBlank(imgUrl)) {
                                imgUrl = image.attr("src").trim();
                            }

                            if (AppHelper.isBlank(imgUrl)) {
                                continue;
                            }

                            imgUrl = AppHelper.resolveUrl(domain + "/manga/", imgUrl);

                            MangaInfo.ImageInfo info = new MangaInfo.ImageInfo();
                            info.name = fileName;
                            info.link = imgUrl.trim();
                            info.iNum = index;
                            books.add(info);
                            index++;
                        }
                    }
                }
                break;
                case 8: {
                    // The chapter id is everything after the last '/'.
                    String chapterId = string.replaceAll(".*/", "");
                    Document document = new HtmlSource(String.format(chapterApiUrl, chapterId)).getDocumentFromFetch();

                    // The reply is read as document text. A quote directly before " {" or after "}
                    // " is removed, so an object sent as a quoted string parses as JSON.
                    String data = document.text().replaceAll("\"[ ]\\{", "{").replaceAll("\\}[ ]\"", "}").trim();

                    JSONObject dataJob = new JSONObject(data);
                    JSONObject dataChapter = dataJob.getJSONObject("chapter");

                    String baseUrl = dataJob.getString("baseUrl");
                    String chapterHash = dataChapter.getString("hash");

                    String listImageUrl = baseUrl + "/data";
                    // Image files sit under the server's data path, followed by the chapter hash.
                    listImageUrl = AppHelper.resolveUrl(listImageUrl, chapterHash);

                    JSONArray listImages = dataChapter.getJSONArray("data");
                    for (int i = 0; i < listImages.length(); i++) {
                        // Unlike the other branches, numbering here starts at 0 for both the file
                        // name and iNum.
                        String fileName = (mangaLink + "/" + key + "/" + i + ".jpg").replaceAll("[^\\wа-яА-Я0-9_/.-]+", "");
                        String fullImageUrl = AppHelper.resolveUrl(listImageUrl, listImages.getString(i));

                        MangaInfo.ImageInfo info = new MangaInfo.ImageInfo();
                        info.name = fileName;
                        info.link = fullImageUrl.trim();
                        info.iNum = i;
                        books.add(info);
                    }
                }
                break;
                case 10:
                    books.addAll(ChapterFetcher.parseBatoPages(mangaLink, key, string));
                    break;
                default: {
                    // The reader URL is forced to end in "/page/1", the only page this branch
                    // fetches.
                    String url = !string.endsWith("/page/1") ? string + "/page/1" : string;

                    Document document = new HtmlSource(url).getDocumentDefault();
                    Element body = document.body();
                    String bodyHtml = body.html();
                    int page = 0;
                    // image URLs are read from the "url":"http... entries of the page script
                    for (int index = bodyHtml.indexOf("\"url\":\"http:", 1); index > 1; index = bodyHtml.indexOf("\"url\":\"http:", index)) {
                        page++;
                        // Skips the seven characters of "url":", so the substring starts at the
                        // address and runs to the next quote. For example, "url":"http:A" gives
                        // http:A.
                        index += 7;
                        String imgUrl = AppHelper.resolveUrl(domain, bodyHtml.substring(index, bodyHtml.indexOf("\"", index)));
                        String fileName = (mangaLink + "/" + key + "/" + page + ".jpg").replaceAll("[^\\wа-яА-Я0-9_/.-]+", "");

                        MangaInfo.ImageInfo info = new MangaInfo.ImageInfo();
                        info.name = fileName;
                        info.link = imgUrl;
                        info.iNum = page;
                        books.add(info);
                    }
                }
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }

        if (AppHelper.useHost) {
            // The list is posted whenever useHost is on, even when it is empty.
            AppHelper.postDataAsync("MangaPolish", mangaLink, key, MangaJsonStore.serializeImageList(books));
        }

        return books;
    }

    private static int compareByTitle(MangaInfo a1, MangaInfo a2) {
        // String.compareTo is case-sensitive, so uppercase sorts before lowercase: "Zeta" comes
        // before "alpha".
        return a1.name.compareTo(a2.name);
    }

    private static int compareByTitleSorted(MangaInfo a1, MangaInfo a2) {
        // Gives the same ordering as compareByTitle.
        return a1.name.compareTo(a2.name);
    }

    /**
     * Returns the shared manga list, filling it when empty. Blocked titles are removed, and
     * mangaLoaded is cleared on every path that finishes loading. Calls here run one at a time on
     * the class lock.
     */
    public List<MangaInfo> getMangaList() {
        synchronized (MangaPolishSource.class) {
        // If another load has set mangaLoaded and the list is still empty, the flag is polled once
        // a second, up to 120 times (two minutes). The list is then returned as is, possibly
        // empty, and the class lock is held the whole time.
        if (AppHelper.mangaList.size() == 0 && AppHelper.mangaLoaded) {
            try {
                for (int i = 0; i < 2 * 60 * 1000 && AppHelper.mangaLoaded; i += 1000) {
                    Thread.sleep(1000);
                }

                return AppHelper.mangaList;
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        if (AppHelper.mangaList.size() == 0) {
            // Marks the load as running for later callers that find the list empty.
            AppHelper.mangaLoaded = true;
            try {
                // The prepared list service is tried only when useListHost is on. It is
                // keyed by the first list URL, and the per-host scrape runs only if it yields
                // nothing.
                if (AppHelper.useListHost) {
                    String apiListUrl = String.format(AppHelper.MANGA_LIST_URL, "MangaPolish", AppHelper.urlEncodeSpaces(listUrls[0]));
                    String apiJson = AppHelper.fetchUrlWithTimeout(apiListUrl, 20000);
                    if (apiJson != null && !apiJson.isEmpty()) {
                        List<MangaInfo> apiList = MangaJsonStore.parseMangaList(apiJson);
                        if (apiList != null && apiList.size() > 0) {
                            // The HashSet deduplicates by MangaInfo's equals and hashCode and
                            // loses order. The sort that follows restores alphabetical order.
                            Set<MangaInfo> set = new HashSet<>();
                            set.addAll(apiList);
                            AppHelper.mangaList.clear();
                            AppHelper.mangaList.addAll(set);
                            Collections.sort(AppHelper.mangaList, (a1, a2) -> {
                                return compareByTitle(a1, a2);
                            });

                            // Blocked titles are matched by exact name.
                            List<String> blocks = AppHelper.getInstance().getPrefsHelper().getStringList("BLOCK");
                            List<MangaInfo> removeData = new ArrayList();
                            for (MangaInfo info : AppHelper.mangaList) {
                                if (blocks.contains(info.name)) {
                                    removeData.add(info);
                                }
                            }
                            AppHelper.mangaList.removeAll(removeData);

                            AppHelper.mangaLoaded = false;
                            return AppHelper.mangaList;
                        }
                    }
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
            }

            // Synchronized because fetchListInto writes to it from several pool threads.
            final Map<String, List<MangaInfo>> cacheResult = Collections.synchronizedMap(new HashMap<String, List<MangaInfo>>());

            try {
                ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(AppHelper.CORE_POOL_SIZE, AppHelper.QUEUE_SIZE, 1, TimeUnit.MINUTES,
                        new LinkedBlockingQueue<Runnable>());

                // One task per list URL. Each task puts its host's titles under that host's URL.
                for (int i = 0; i < listUrls.length; i++) {
                    final int index = i;

                    threadPoolExecutor.execute(() -> {
                        fetchListInto(index, cacheResult);
                    });
                }

                threadPoolExecutor.shutdown();
                // Waits at most ten minutes. A host that has not finished by then is missing from
                // cacheResult.
                threadPoolExecutor.awaitTermination(10, TimeUnit.MINUTES);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            try {
                List<MangaInfo> listData = new ArrayList();

                // Results are merged in hostUrls order, and on a case-insensitive name match the
                // earlier host's entry wins.
                for (String hostUrl : hostUrls) {
                    if (!cacheResult.containsKey(hostUrl)) {
                        continue;
                    }

                    List<MangaInfo> listTemp = cacheResult.get(hostUrl);

                    for (MangaInfo info : listTemp) {
                        // Entries without a name or link are skipped, so a single bad entry does
                        // not drop the whole host.
                        if (info == null || AppHelper.isBlank(info.name) || AppHelper.isBlank(info.link)) {
                            continue;
                        }

                        boolean exists = false;

                        for (MangaInfo item : listData) {
                            if (item.name.equalsIgnoreCase(info.name)) {
                                exists = true;
                                break;
                            }
                        }

                        if (!exists) {
                            listData.add(info);
                        }
                    }
                }

                Set<MangaInfo> set = new HashSet();
                set.addAll(listData);
                AppHelper.mangaList.clear();
                AppHelper.mangaList.addAll(set);

                Collections.sort(AppHelper.mangaList, (a1, a2) ->
                {
                    return compareByTitleSorted(a1, a2);
                });
            } catch (Throwable ex) {
                ex.printStackTrace();
            }

            try {
                List<String> blocks = AppHelper.getInstance().getPrefsHelper().getStringList("BLOCK");
                // Removes titles whose exact names appear in the BLOCK preference list.
                if (blocks.size() > 0) {
                    List<MangaInfo> removeData = new ArrayList();
                    for (MangaInfo info : AppHelper.mangaList) {
                        if (blocks.contains(info.name)) {
                            removeData.add(info);
                        }
                    }
                    AppHelper.mangaList.removeAll(removeData);
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }

        // Cleared on every path that reaches here, including when the list was already filled and
        // nothing was loaded.
        AppHelper.mangaLoaded = false;
        return AppHelper.mangaList;
        }
    }

    /**
     * Applies a downloaded "KEY:value" text config. Each line is checked against every known
     * prefix, and a key that appears twice keeps the value of its later line.
     */
    public void loadConfig() {
        // Fetched with a five-second timeout.
        String config = AppHelper.fetchUrlWithTimeout(configUrl, 5000);
        for (String line : config.split("\n")) {
            if (line.startsWith("EXCEPT_LINK:")) {
                AppHelper.BLOCKED_HOSTS = line.substring("EXCEPT_LINK:".length());
            }

            if (line.startsWith("EXCEPT_TEXT:")) {
                AppHelper.TITLE_MARKER = line.substring("EXCEPT_TEXT:".length());
            }

            if (line.startsWith("USER_AGENT:")) {
                AppHelper.putUserAgent("https://mangadex.org", line.substring("USER_AGENT:".length()));
            }

            if (line.startsWith("HOST_X_REQUEST:")) {
                AppHelper.EMPTY_TEXT = line.substring("HOST_X_REQUEST:".length());
            }

            if (line.startsWith("STRING_CAPCHA:")) {
                AppHelper.CAPTCHA_PATH = line.substring("STRING_CAPCHA:".length());
            }

            if (line.startsWith("STRING_5SECOND:")) {
                AppHelper.CLOUDFLARE_MARKERS = line.substring("STRING_5SECOND:".length());
            }

            if (line.startsWith("SHOW_SPLASH_ADS:")) {
                // Flags are true only for "YES" in any letter case. Any other value turns the flag
                // off.
                AppHelper.showSplashAds = line.substring("SHOW_SPLASH_ADS:".length()).equalsIgnoreCase("YES");
            }

            if (line.startsWith("HTTP_ACCEPT:")) {
                AppHelper.ACCEPT_HEADER = line.substring("HTTP_ACCEPT:".length());
            }

            if (line.startsWith("HTTP_ACCEPT_LANGUAGE:")) {
                AppHelper.ACCEPT_ALL = line.substring("HTTP_ACCEPT_LANGUAGE:".length());
            }

            if (line.startsWith("USE_HOST:")) {
                AppHelper.useHost = line.substring("USE_HOST:".length()).equalsIgnoreCase("YES");
            }

            if (line.startsWith("USE_INFO_HOST:")) {
                AppHelper.useInfoHost = line.substring("USE_INFO_HOST:".length()).equalsIgnoreCase("YES");
            }

            if (line.startsWith("USE_HOST_UPDATED:")) {
                AppHelper.useHostUpdated = line.substring("USE_HOST_UPDATED:".length()).equalsIgnoreCase("YES");
            }

            if (line.startsWith("USE_LIST_HOST:")) {
                AppHelper.useListHost = line.substring("USE_LIST_HOST:".length()).equalsIgnoreCase("YES");
            }

            if (line.startsWith("USE_HOST_REDIRECT:")) {
                AppHelper.useHostRedirect = line.substring("USE_HOST_REDIRECT:".length()).equalsIgnoreCase("YES");
            }

            if (line.startsWith("USE_HOST_WEB:")) {
                AppHelper.useHostWeb = line.substring("USE_HOST_WEB:".length()).equalsIgnoreCase("YES");
            }

            if (line.startsWith("USE_HOME_HOST:")) {
                AppHelper.useHomeHost = line.substring("USE_HOME_HOST:".length()).equalsIgnoreCase("YES");
            }

            if (line.startsWith("USE_DETAIL_HOST:")) {
                AppHelper.useDetailHost = line.substring("USE_DETAIL_HOST:".length()).equalsIgnoreCase("YES");
            }

            if (line.startsWith("AUTO_SYNC:")) {
                AppHelper.autoSync = line.substring("AUTO_SYNC:".length()).equalsIgnoreCase("YES");
            }

            if (line.startsWith("MANGA_CHAPTER_API:")) {
                chapterApiUrl = line.substring("MANGA_CHAPTER_API:".length());
            }

            if (line.startsWith("LIST_MANGA_HOST:")) {
                // Replaces the host list. Lengths and order must match LIST_MANGA_LINK and
                // LIST_MANGA_TEMPLATE, because all three are read by one index.
                hostUrls = line.substring("LIST_MANGA_HOST:".length()).split(";");
            }

            if (line.startsWith("LIST_MANGA_LINK:")) {
                listUrls = line.substring("LIST_MANGA_LINK:".length()).split(";");
            }

            if (line.startsWith("LIST_MANGA_BLOCK:")) {
                // Names from the config are added to the stored BLOCK list, skipping ones already
                // in it, and the list is saved back.
                List<String> temp = Arrays.asList(line.substring("LIST_MANGA_BLOCK:".length()).split(";"));
                if (temp.size() > 0) {
                    List<String> blocks = AppHelper.getInstance().getPrefs(AppHelper.getInstance().getCurrentActivity()).getStringList("BLOCK");
                    for (String item : temp) {
                        if (!blocks.contains(item)) {
                            blocks.add(item);
                        }
                    }

                    AppHelper.getInstance().getPrefs(AppHelper.getInstance().getCurrentActivity()).putStringList("BLOCK", blocks);
                }
            }

            if (line.startsWith("LIST_MANGA_TEMPLATE:")) {
                // The whole line is parsed before hostTemplates is replaced, so one non-number
                // such as in "8;10;x" keeps the old array.
                String[] temp = line.substring("LIST_MANGA_TEMPLATE:".length()).split(";");
                try {
                    int[] arr = new int[temp.length];
                    for (int i = 0; i < temp.length; i++) {
                        String item = temp[i];
                        arr[i] = Integer.parseInt(item);
                    }

                    hostTemplates = arr;
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
            }

            if (line.startsWith("CONTAINS_TEXT:")) {
                AppHelper.HTML_END_MARKER = line.substring("CONTAINS_TEXT:".length());
            }

            if (line.startsWith("UNCONTAINS_TEXT:")) {
                AppHelper.MOVING_MESSAGE = line.substring("UNCONTAINS_TEXT:".length());
            }

            // startsWith checks from the first character, so "LIST_MANGA_LINK:" lines never match
            // this prefix.
            if (line.startsWith("LINK:")) {
                firstChapterUrl = line.substring("LINK:".length());
            }
        }
    }

    /**
     * Reports whether a stored entry has a new chapter. New or completed entries return true at
     * once. Others are refreshed, compared with the stored copy and marked new and saved when the
     * first chapter differs. Any exception gives false.
     */
    public boolean checkAndUpdate(final String key) {
        try {
            MangaInfo mangaInfo = MangaJsonStore.loadManga(key);

            // Entries already marked new, or finished, count as updated and are not fetched.
            if (!mangaInfo.isNew && !mangaInfo.isCompleted) {
                if (mangaInfo.link.isEmpty()) {
                    return false;
                }

                // Refreshes mangaInfo in place with its own link as the requested page.
                loadMangaDetails(key, mangaInfo, mangaInfo.link);

                // Read after the refresh, so this is the newly fetched first chapter.
                String oldChapter = mangaInfo.chapterList.get(0).name;

                // Read back from the store, which loadMangaDetails saves only for keys not stored
                // yet.
                MangaInfo newInfo = MangaJsonStore.loadManga(key);

                if (newInfo.chapterList.size() > 0) {
                    // Marks the entry new when the refreshed first chapter's name differs from the
                    // stored one, ignoring case. An empty refreshed name never counts as a change.
                    if (!oldChapter.isEmpty() && !oldChapter.equalsIgnoreCase(newInfo.chapterList.get(0).name)) {
                        mangaInfo = AppHelper.getInstance().mergeMangaInfo(mangaInfo);
                        mangaInfo.isNew = true;
                        MangaJsonStore.saveManga(mangaInfo);
                    }
                } else {
                    // A stored copy without chapters also marks the entry new.
                    mangaInfo = AppHelper.getInstance().mergeMangaInfo(mangaInfo);
                    mangaInfo.isNew = true;
                    MangaJsonStore.saveManga(mangaInfo);
                }

                // The entry's update date is saved whether or not it changed.
                AppHelper.saveDate(AppHelper.getInstance().getCurrentActivity(), key, mangaInfo.updateDate);

                // Whether this check marked the entry new.
                return mangaInfo.isNew;
            }

            return true;
        } catch (Throwable ex) {
            ex.printStackTrace();
            return false;
        }
    }


    /**
     * Imports a backup map in two halves. The stored name lists are merged first, reported as 50
     * percent. Then manga records and plain settings are written through one editor, with progress
     * running up to 100.
     */
    public void importPreferences(HashMap<String, ?> data, ProgressListener lu) {
        if (data == null) {
            return;
        }

        try {
            // The five name lists are merged only when the keep-menu flag is off. syncAccount
            // clears that flag after a successful backup.
            if (!AppHelper.getInstance().isKeepMenu(MyApplication.getContext())) {
                AppHelper.getInstance().mergeStringList(data, "FAVORITES");
                AppHelper.getInstance().mergeStringList(data, "FOLLOW");
                AppHelper.getInstance().mergeStringList(data, "BLOCK");
                AppHelper.getInstance().mergeStringList(data, "DOWNLOAD");
                AppHelper.getInstance().mergeStringList(data, "RECENT");
            }

            if (lu != null) {
                lu.onProgressUpdate(50);
            }

            // Names from all five lists decide which "MANGA-" records are imported.
            ArrayList<String> list = AppHelper.getInstance().getPrefsHelper().getStringList("FAVORITES");
            list.addAll(AppHelper.getInstance().getPrefsHelper().getStringList("FOLLOW"));
            list.addAll(AppHelper.getInstance().getPrefsHelper().getStringList("BLOCK"));
            list.addAll(AppHelper.getInstance().getPrefsHelper().getStringList("DOWNLOAD"));
            list.addAll(AppHelper.getInstance().getPrefsHelper().getStringList("RECENT"));

            SharedPreferences.Editor editor = AppHelper.getInstance().getPrefsHelper().edit();
            int total = data.keySet().size();
            int index = 0;
            for (String key : data.keySet().toArray(new String[]{})) {
                Object object = data.get(key);

                // Records are keyed "MANGA-" plus the name. Only records for names in the lists
                // above are imported.
                if (key.startsWith("MANGA-")) {
                    if (list.contains(key.replaceFirst("MANGA-", ""))) {
                        String mangaObj = (String) object;
                        try {
                            key = key.replaceFirst("MANGA-", "");

                            ArrayList<String> downloadList = AppHelper.getInstance().getPrefsHelper().getStringList("DOWNLOAD");

                            // A stored record is replaced only when it is not in the download
                            // list, and only when the incoming JSON parses with a non-empty name.
                            // A record not stored yet is written as its raw JSON.
                            if (MangaJsonStore.hasManga(key)) {
                                if (!downloadList.contains(key)) {
                                    MangaInfo newManga = MangaJsonStore.parseManga(mangaObj);
                                    if (newManga != null && !newManga.name.isEmpty()) {
                                        MangaJsonStore.saveMangaToEditor(newManga, editor);
                                    }
                                }
                            } else {
                                editor.putString("MANGA-" + key, mangaObj);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                } else if (AppHelper.getInstance().getPrefsHelper() == null || !AppHelper.getInstance().getPrefsHelper().hasKey(key)) {
                    try {
                        // Other keys are written only when not already present, tried as Integer,
                        // then Boolean, then String. A value of any other type is printed and
                        // skipped.
                        editor.putInt(key, (Integer) object);
                    } catch (ClassCastException ex) {
                        try {
                            editor.putBoolean(key, (Boolean) object);
                        } catch (ClassCastException ex0) {
                            try {
                                editor.putString(key, (String) object);
                            } catch (ClassCastException ex1) {
                                ex1.printStackTrace();
                            }
                        }
                    }
                }


                index++;

                // Maps the second half from 50 to 100 and reports when the integer step is a
                // multiple of 5. With 20 keys, key 2 gives 100 / 20 = 5 and reports 55, while key
                // 1 gives 2 and reports nothing.
                int percent = index * 50;
                if (percent / total % 5 == 0 && lu != null) {
                    lu.onProgressUpdate(percent / total + 50);
                }
            }

            // All writes are committed together at the end, so an exception before this point
            // writes none of them.
            editor.commit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    public void scheduleJob(Context context) {
        ComponentName serviceName = new ComponentName(context, MangaJobService.class);
        // Uses job id 0 for the update service.
        JobInfo.Builder builder = new JobInfo.Builder(0, serviceName);
        // A one-shot job that runs no sooner than three hours (10,800,000 ms) and no later than
        // five hours (18,000,000 ms) from now.
        builder.setMinimumLatency(3 * 60 * 60 * 1000);
        builder.setOverrideDeadline(5 * 60 * 60 * 1000);

        JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
        try {
            // Every earlier job of this app is cancelled first. A failure there is only printed
            // and does not stop the scheduling.
            jobScheduler.cancelAll();
        } catch (Throwable ex) {
            ex.printStackTrace();
        }

        jobScheduler.schedule(builder.build());
    }

    public void syncAccount(Context activity) {
        // The email is read from the "MangaPolishInfo" preferences and is "" when none is saved.
        SharedPreferences sharePre = activity.getSharedPreferences("MangaPolishInfo", Context.MODE_PRIVATE);
        String email = sharePre.getString("Email", "");

        // Account data is imported before the backup, with no progress listener.
        importPreferences(AppHelper.loadAccountData("MangaPolish", email), null);

        // A successful backup clears the keep-menu flag, so the next importPreferences merges the
        // name lists again.
        if (AppHelper.backupAccountData("MangaPolish", email)) {
            AppHelper.getInstance().setKeepMenu(activity, false);
        }
    }

}
