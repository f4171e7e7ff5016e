/*
 * Turns manga sources into the app's MangaInfo, ChapterInfo and ImageInfo objects. Chapter images
 * come from two places. One is an HTML chapter page, read from its viewer images or else from a
 * script object. The other is the main site's paginated view, where each page is fetched as a task
 * on a thread pool and added to one shared list, which is then sorted by page index. Listing and
 * search methods build MangaInfo lists: they drop titles on the BLOCK preference list, flag titles
 * in FAVORITES and skip links already in the caller's list or the new result. The detail methods
 * change the given MangaInfo in place and replace its chapter list only when at least one chapter
 * was parsed. All methods but parseSiteDetails catch failures and return or keep what was gathered
 * so far.
 */
package app.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import man.appworld.AppHelper;
import man.appworld.HtmlSource;
import man.appworld.R;
import man.appworld.module.MangaInfo;
import man.appworld.module.MangaInfo.ChapterInfo;
import man.appworld.module.MangaInfo.ImageInfo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Scrapes chapter pages, listing pages and manga details from Mangadex (JSON API),
 * Bato (HTML) and an HTML manga site.
 */
public class ChapterFetcher {

    /**
     * Public and non-final, so any code can replace or edit entries; it holds 25 names, the same
     * count as TAG_IDS below.
     */
    public static String[] GENRES = new String[]{
            "Action", "Adventure", "Boys' Love", "Comedy", "Crime",
            "Drama", "Fantasy", "Girls' Love", "Historical", "Horror",
            "Isekai", "Magical Girls", "Mecha", "Medical", "Mystery",
            "Philosophical", "Psychological", "Romance", "Sci-Fi", "Slice of Life",
            "Sports", "Superhero", "Thriller", "Tragedy", "Wuxia"};

    // Mangadex tag ids
    public static String[] TAG_IDS = new String[]{
            "391b0423-d847-456f-aff0-8b0cfc03066b",
            "87cc87cd-a395-47af-b27a-93258283bbc6",
            "5920b825-4181-4a17-beeb-9918b0ff7a30",
            "4d32cc48-9f00-4cca-9b5a-a839f0764984",
            "5ca48985-9a9d-4bd8-be29-80dc0303db72",
            "b9af3a63-f058-46de-a9a0-e0c13906197a",
            "cdc58593-87dd-415e-bbc0-2ec27bf404cc",
            "a3c67850-4684-404e-9b7f-c69850ee5da6",
            "33771934-028e-4cb3-8744-691e866a923e",
            "cdad7e68-1419-41dd-bdce-27753074a640",
            "ace04997-f6bd-436e-b261-779182193d3d",
            "81c836c9-914a-4eca-981a-560dad663e73",
            "50880a9d-5440-4732-9afb-8f457127e836",
            "c8cbe35b-1b2b-4a3f-9c37-db84c4514856",
            "ee968100-4191-4968-93d3-f82d72be7e46",
            "b1e97889-25b4-4258-b28b-cd7f4d28ea9b",
            "3b60b75c-a2d7-4860-ab56-05f391bb889c",
            "423e2eae-a7a2-4a8b-ac03-a8351462d71d",
            "256c8bd9-4904-4360-bf4f-508a76d67183",
            "e5301a23-ebd9-49dd-a0cb-2add944c7fe9",
            "69964a64-2f90-4d33-beeb-f3ed2875eb4c",
            "7064a261-a137-4d3a-8848-2d385de3a99c",
            "07251805-a27e-4d59-b488-f0bfbec15168",
            "f8f62932-27da-4fe4-8ee1-6779a8c5edba",
            "acc803a4-c95a-4c22-86fc-eb6b582d82a2"
    };

    // sort order options sent as query params to Mangadex
    public static String[] SORT_ORDERS = new String[]{"[title]=asc", "[rating]=desc", "[latestUploadedChapter]=desc"};

    /**
     * Parses a Bato chapter page and returns its images with resolved URLs and local paths.
     */
    public static ArrayList<ImageInfo> parseBatoPages(String mangaSlug, String chapterSlug, String chapterUrl) {
        // Filled in page order; if a fetch or parse throws partway, the catch below returns
        // whatever pages were already added.
        ArrayList<ImageInfo> pageList = new ArrayList<>();
        try {
            // The chapter URL and a fallback root are passed so that relative image sources below
            // can be resolved against this base.
            String base = AppHelper.extractBaseUrl(chapterUrl, "https://bato.to");
            HtmlSource source = new HtmlSource(chapterUrl);
            Document document = source.getDocumentFromFetch();
            Element bodyElement = document.body();

            // Primary: look for imgs inside the 'viewer' div
            Element viewerDiv = bodyElement.getElementById("viewer");
            // 1-based page counter shared by both passes; it advances only when an image is kept,
            // so skipped images leave no gaps in numbering.
            int pageIndex = 1;
            if (viewerDiv != null) {
                for (Element img : bodyElement.getElementById("viewer").getElementsByTag("img")) {
                    // Builds the local path manga/chapter/N.jpg, then removes every run of
                    // characters other than ASCII word characters, Cyrillic letters, digits,
                    // underscore, slash, dot and hyphen, e.g. "One Piece/Ch 1/3.jpg" becomes
                    // "OnePiece/Ch1/3.jpg".
                    String localPath = (mangaSlug + "/" + chapterSlug + "/" + pageIndex + ".jpg")
                            .replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                    // Lazy-loaded images keep the real URL in data-src, so src is only the
                    // fallback; an img with neither is skipped and takes no page number.
                    String srcUrl = img.attr("data-src").trim();
                    if (AppHelper.isBlank(srcUrl)) srcUrl = img.attr("src").trim();
                    if (!AppHelper.isBlank(srcUrl)) {
                        String resolvedUrl = AppHelper.resolveUrl(base, srcUrl);
                        ImageInfo image = new ImageInfo();
                        image.name = localPath;
                        image.link = resolvedUrl.trim();
                        image.iNum = pageIndex;
                        pageList.add(image);
                        pageIndex++;
                    }
                }
            }

            // Fallback: extract image URLs from the embedded JS var
            if (pageList.size() == 0) {
                // The fallback searches the serialized HTML as plain text, taking the object
                // literal from "var images = {" up to the next "};".
                String pageHtml = document.outerHtml();
                int jsStart = pageHtml.indexOf("var images = {");
                // 14 is the length of "var images = {", so the block begins right after the
                // opening brace.
                if (jsStart > 0) jsStart += 14;
                int jsEnd = pageHtml.indexOf("};", jsStart);
                String jsBlock = pageHtml.substring(jsStart, jsEnd);

                int urlStart = jsBlock.indexOf("https://");
                while (urlStart > 0) {
                    int urlEnd = jsBlock.indexOf("\"", urlStart);
                    String localPath = (mangaSlug + "/" + chapterSlug + "/" + pageIndex + ".jpg")
                            .replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                    String resolvedUrl = AppHelper.resolveUrl(base, jsBlock.substring(urlStart, urlEnd).trim());
                    ImageInfo image = new ImageInfo();
                    image.name = localPath;
                    image.link = resolvedUrl.trim();
                    image.iNum = pageIndex;
                    pageList.add(image);
                    pageIndex++;
                    urlStart = jsBlock.indexOf("https://", urlEnd);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return pageList;
    }

    /**
     * Fetches pages from the main site in parallel using a thread pool.
     */
    public static ArrayList<ImageInfo> fetchPagesParallel(String mangaSlug, String chapterSlug, String chapterUrl) {
        // Shared by all batch tasks, which add to it while holding its lock; it is read back under
        // the same lock before sorting.
        ArrayList<ImageInfo> allPages = new ArrayList<>();
        try {
            // rewrite the URL to request DEFAULT_PAGE_SIZE_TEXT images per page
            chapterUrl = !chapterUrl.contains("-10-1.html")
                    ? chapterUrl.replaceAll("\\.html.*", "-" + AppHelper.DEFAULT_PAGE_SIZE_TEXT + "-1.html")
                    : chapterUrl.replaceAll("-10-1\\.html.*", "-" + AppHelper.DEFAULT_PAGE_SIZE_TEXT + "-1.html");

            // chapterUrl now points at page 1 of the sized view, e.g. with a page size text of
            // "10", ".../c5.html" became ".../c5-10-1.html" and ".../c5-10-1.html?x" lost its
            // query.
            HtmlSource source = new HtmlSource(chapterUrl);
            Element pageDoc = source.getDocumentFromFetch();

            // retry with different fetch methods until the total image count is found
            int totalPages = 0;
            // Up to five tries to read the image total, first from the pic_download text and then
            // from the last chnav link. A positive count sets attempt to 10, which ends the loop.
            // Otherwise, attempts 0 to 3 refetch the page for the next pass with getCheckedHtml,
            // getDocumentFromFetch, getDocumentDefault and getDocumentFromSource(true), in that
            // order.
            for (int attempt = 0; attempt <= 4; attempt++) {
                try {
                    // The greedy ".* " keeps only the text after the last space, e.g. "Page 1 of
                    // 38" gives "38"; text that is not a number throws and is logged.
                    totalPages = Integer.valueOf(pageDoc.getElementsByClass("pic_download").first()
                            .ownText().trim().replaceAll(".* ", ""));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // A count of 0 or 1 counts as not found, so the last link of the last chnav bar is
                // tried instead.
                if (totalPages <= 1) {
                    try {
                        totalPages = Integer.valueOf(pageDoc.getElementsByClass("chnav").last()
                                .getElementsByTag("a").last().text());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (totalPages > 0) attempt = 10;
                if (attempt <= 3) {
                    if (attempt == 0) pageDoc = Jsoup.parse(new HtmlSource(chapterUrl).getCheckedHtml());
                    else if (attempt == 1) pageDoc = new HtmlSource(chapterUrl).getDocumentFromFetch();
                    else if (attempt == 2) pageDoc = new HtmlSource(chapterUrl).getDocumentDefault();
                    else pageDoc = new HtmlSource(chapterUrl).getDocumentFromSource(true);
                }
            }

            // Core size comes from CORE_POOL_SIZE; threads idle for three minutes may end, and
            // tasks wait in the linked queue.
            ThreadPoolExecutor executor = new ThreadPoolExecutor(
                    AppHelper.CORE_POOL_SIZE, Integer.MAX_VALUE, 3, TimeUnit.MINUTES,
                    new LinkedBlockingQueue<>());

            List<Future> futures = new ArrayList<>();
            // offset is the number of images before a task's page and page is the 1-based page of
            // the sized view; each loop round submits one task.
            int offset = 0;
            int page = 1;
            while (offset < totalPages) {
                // Copied into effectively final locals because the lambda cannot capture
                // chapterUrl and offset, which change every round.
                String pageUrl = chapterUrl;
                int finalOffset = offset;
                Future f = executor.submit(() ->
                        fetchPageBatch(pageUrl, finalOffset, mangaSlug, chapterSlug, allPages));
                futures.add(f);
                // E.g. 38 images with a page size text of "10" gives tasks at offsets 0, 10, 20
                // and 30; the URL's trailing number goes -10-1.html, -10-2.html, -10-3.html,
                // -10-4.html.
                offset += Integer.parseInt(AppHelper.DEFAULT_PAGE_SIZE_TEXT);
                page++;
                if (offset < totalPages) {
                    chapterUrl = chapterUrl.replaceAll("\\d+\\.html", page + ".html");
                }
            }
            // Stops the executor from accepting new tasks; already submitted tasks keep running.
            executor.shutdown();

            // Waits up to three minutes per task in submission order, and a task that times out is
            // cancelled with interruption. An ExecutionException from a failed task goes to the
            // outer catch, which returns the list unsorted.
            for (Future f : futures) {
                try {
                    f.get(3, TimeUnit.MINUTES);
                } catch (TimeoutException e) {
                    f.cancel(true);
                }
            }

            // Then checks once a second, at most 30 times, until every future reports done;
            // cancelled futures count as done.
            boolean allDone = false;
            int attempts = 0;
            while (!allDone && attempts < 30) {
                allDone = true;
                for (Future f : futures) {
                    allDone &= f.isDone();
                }
                if (!allDone) {
                    Thread.sleep(1000);
                    attempts++;
                }
            }

            // Copies under the lock so that a late task cannot change the list while it is sorted;
            // batches land in completion order, so sorting by iNum restores page order.
            synchronized (allPages) {
                ArrayList<ImageInfo> sortedPages = new ArrayList<>(allPages);
                Collections.sort(sortedPages, (a, b) -> compareByIndex(a, b));
                return sortedPages;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // Reached only after a failure; returns the batches added so far, in completion order.
        return allPages;
    }

    /**
     * Reads one page of the sized view and adds its images, numbered from offset + 1, to results.
     * The whole batch is dropped if any image URL fails isAllowedUrl or equals the one before it
     * (ignoring case), and the page is then refetched with the next method, for up to five passes.
     * If every pass fails, nothing is added.
     */
    private static void fetchPageBatch(String chapterUrl, int offset, String mangaSlug, String chapterSlug, ArrayList<ImageInfo> results) {
        HtmlSource source = new HtmlSource(chapterUrl);
        Document doc = source.getDocumentFromFetch();
        Elements imageBoxes = doc.body().getElementsByClass("pic_box");
        // retry with a different fetch method until a usable batch is found
        for (int attempt = 0; attempt <= 4; attempt++) {
            try {
                ArrayList<ImageInfo> batch = new ArrayList<>();
                // E.g. offset 20 numbers this page's images 21, 22, 23 and on, matching their
                // place in the whole chapter.
                int imageIndex = offset + 1;
                String lastUrl = "";
                for (Element box : imageBoxes) {
                    String localPath = (mangaSlug + "/" + chapterSlug + "/" + imageIndex + ".jpg")
                            .replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                    String imgUrl = box.getElementsByTag("img").first().attr("src");
                    // replace the image host with the configured one if set
                    if (!AppHelper.hostReplace.isEmpty()) {
                        imgUrl = imgUrl.replaceFirst("(http:\\/\\/|https:\\/\\/)[^\\/]*\\/", AppHelper.hostReplace);
                    }
                    ImageInfo image = new ImageInfo();
                    image.name = localPath;
                    image.link = imgUrl;
                    image.iNum = imageIndex;
                    // A disallowed URL or a repeat of the previous image clears everything
                    // gathered for this pass, so only a fully valid page is stored.
                    if (!AppHelper.isAllowedUrl(imgUrl)) {
                        batch.clear();
                        break;
                    }
                    if (lastUrl.equalsIgnoreCase(imgUrl)) {
                        batch.clear();
                        break;
                    }
                    imageIndex++;
                    batch.add(image);
                    lastUrl = imgUrl;
                }
                if (batch.size() > 0) {
                    // When checkValidData is set, the batch is serialized to JSON and sent through
                    // fetchRemoteText, and only images decoded from a non-blank reply are stored.
                    // A blank reply stores nothing and leads to another pass.
                    if (AppHelper.checkValidData) {
                        String imagesJson = AppHelper.fetchRemoteText(MangaJsonStore.serializeImageList(batch));
                        if (!AppHelper.isBlank(imagesJson)) {
                            List<ImageInfo> decoded = MangaJsonStore.parseImageList(imagesJson);
                            // batches run on several threads and share the result list
                            synchronized (results) {
                                results.addAll(decoded);
                            }
                            // Setting attempt to 10 skips the refetch below and ends the retry
                            // loop.
                            attempt = 10;
                        }
                    } else {
                        synchronized (results) {
                            results.addAll(batch);
                        }
                        attempt = 10;
                    }
                }
                // Attempts 0 to 3 refetch with a different HtmlSource method for the next pass;
                // the fifth pass fetches nothing new.
                if (attempt <= 3) {
                    if (attempt == 0) doc = Jsoup.parse(new HtmlSource(chapterUrl).getCheckedHtml());
                    else if (attempt == 1) doc = new HtmlSource(chapterUrl).getDocumentFromFetch();
                    else if (attempt == 2) doc = new HtmlSource(chapterUrl).getDocumentDefault();
                    else doc = new HtmlSource(chapterUrl).getDocumentFromSource(true);
                    // Searches the whole document, whereas the first fetch searched only the body.
                    imageBoxes = doc.getElementsByClass("pic_box");
                }
            } catch (Throwable e) {
                // An exception is logged and the loop moves on to the next attempt; because the
                // refetch above was skipped, that pass reuses the same elements.
                e.printStackTrace();
            }
        }
    }

    /**
     * Queries the Mangadex REST API for manga matching the given filters.
     */
    public static List<MangaInfo> searchMangadex(List<MangaInfo> existing, String langFilter, String orderFilter, int page) {
        List<MangaInfo> results = new ArrayList<>();
        try {
            // Title lists from preferences; blocking and the favorite flag both match the exact
            // English title.
            List favorites = AppHelper.getInstance().getPrefsHelper().getStringList("FAVORITES");
            List blocked = AppHelper.getInstance().getPrefsHelper().getStringList("BLOCK");
            // lastMangaId and lastTitle are global state read here; when non-empty they add an
            // included-tag filter and a URL-escaped title filter.
            String includeTag = !AppHelper.lastMangaId.isEmpty() ? "&includedTags[]=" + AppHelper.lastMangaId : "";
            String titleFilter = !AppHelper.lastTitle.isEmpty() ? "&title=" + AppHelper.escapeUrlChars(AppHelper.lastTitle) : "";
            // 32 results per API page, so page 1 asks for offset 0 and page 3 for offset 64.
            int offset = (page - 1) * 32;
            // orderFilter is appended right after "&order", e.g. "[rating]=desc" from SORT_ORDERS
            // gives "&order[rating]=desc"; langFilter fills one availableTranslatedLanguage value.
            String apiUrl = String.format(
                    "https://api.mangadex.org/manga?limit=%d&offset=%d&hasAvailableChapters=true&availableTranslatedLanguage[]=%s&includes[]=cover_art%s%s&order%s",
                    32, offset, langFilter, titleFilter, includeTag, orderFilter);
            HtmlSource source = new HtmlSource(apiUrl);
            String rawJson = source.getHtml(false);
            // drop the attributes of embedded chapter entries
            rawJson = rawJson.replaceAll("\"chapter\",\"attributes\":\\{[^\\{]*\\}", "\"chapter\"");
            JSONObject root = new JSONObject(rawJson);
            JSONArray dataArray = root.getJSONArray("data");
            for (int i = 0; i < dataArray.length(); i++) {
                JSONObject item = dataArray.getJSONObject(i);
                JSONObject attributes = item.getJSONObject("attributes");
                String mangaId = item.optString("id");
                // optString gives an empty string when "en" is absent, but a missing title or
                // description object throws, ending the search with the results gathered so far.
                String title = attributes.getJSONObject("title").optString("en");
                String description = attributes.getJSONObject("description").optString("en");
                // The link is the public title page built from the id; later dedupe and
                // loadMangadexDetails rely on this title/<id> form.
                String chapterUrl = String.format("https://mangadex.org/title/%s", mangaId);
                if (!blocked.contains(title)) {
                    MangaInfo manga = new MangaInfo();
                    manga.name = title;
                    manga.link = chapterUrl;
                    manga.desc = description;
                    manga.isFavorites = favorites.contains(title);
                    // Dedupes by exact link, first against the caller's list and then against
                    // results added earlier in this call.
                    boolean alreadyShown = false;
                    for (MangaInfo listed : existing) {
                        if (listed.link.contentEquals(manga.link)) { alreadyShown = true; break; }
                    }
                    if (!alreadyShown) {
                        for (MangaInfo result : results) {
                            if (result.link.contentEquals(manga.link)) { alreadyShown = true; break; }
                        }
                        if (!alreadyShown) {
                            results.add(manga);
                        }
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return results;
    }

    /**
     * Scrapes a listing page from the main site and returns a list of MangaInfo entries.
     */
    public static List<MangaInfo> parseListingPage(String[] args, ArrayList<MangaInfo> existing) {
        List<MangaInfo> results = new ArrayList<>();
        try {
            List favorites = AppHelper.getInstance().getPrefsHelper().getStringList("FAVORITES");
            List blocked = AppHelper.getInstance().getPrefsHelper().getStringList("BLOCK");
            // args[0] is the listing URL stem and args[1] is an optional page number; e.g.
            // {".../list", "3"} gives ".../list_3.html" and a "/search/" stem gives
            // "...&page=3.html".
            String pageNum = "1.html";
            if (args.length >= 2) pageNum = args[1] + ".html";
            String listingUrl = args[0] + "_" + pageNum;
            // search-type URLs use a different separator before the page number
            if (args[0].contains("/search/")) {
                listingUrl = args[0] + "&page=" + pageNum;
            }
            // The base resolves relative links, covers and chapter URLs, and for New-Update pages
            // it is also fetched as the home page.
            String base = AppHelper.extractBaseUrl(listingUrl, AppHelper.SITE_ROOT);
            HtmlSource src = new HtmlSource(listingUrl);
            Document doc = src.getDocumentFromFetch();
            // Each bookinfo row in the first direlist block is one manga; a page without direlist
            // throws, and the catch returns what was gathered.
            for (Element row : doc.getElementsByClass("direlist").first().getElementsByClass("bookinfo")) {
                Element coverImg = row.getElementsByTag("img").first();
                Element titleLink = row.getElementsByClass("bookname").first();
                Element desc = row.getElementsByTag("p").first();
                Element latestChap = row.getElementsByClass("chaptername").first();
                Element statusSpan = row.getElementsByTag("span").first();
                String title = AppHelper.getElementText(titleLink, "");
                String mangaUrl = AppHelper.getElementAttr(titleLink, "href");
                // Rows lacking either a title or a link are skipped before any other field is
                // read.
                if (!AppHelper.isBlank(mangaUrl) && !AppHelper.isBlank(title)) {
                    String mangaPageUrl = AppHelper.resolveUrl(base, mangaUrl);
                    String description = AppHelper.getElementText(desc, "");
                    String chapterDesc = AppHelper.getElementText(latestChap, "");
                    String chapterPageUrl = AppHelper.resolveUrl(base, AppHelper.getElementAttr(latestChap, "href"));
                    // Prefers the lazy-load data-src for the cover and falls back to src.
                    String coverUrl = AppHelper.getElementAttr(coverImg, "data-src");
                    if (coverUrl.isEmpty()) coverUrl = AppHelper.getElementAttr(coverImg, "src");
                    String resolvedCover = AppHelper.resolveUrl(base, coverUrl);
                    String status = AppHelper.getElementText(statusSpan, "");
                    // Blocked titles are dropped only after their fields are read, so block-listed
                    // rows still need valid markup.
                    if (blocked.contains(title)) continue;
                    MangaInfo manga = new MangaInfo();
                    manga.name = title;
                    manga.link = mangaPageUrl;
                    manga.desc = description;
                    manga.genres = "";
                    manga.chapter = chapterDesc;
                    manga.chapterLink = chapterPageUrl;
                    manga.imgLink = resolvedCover;
                    manga.status = status;
                    manga.isFavorites = favorites.contains(title);
                    // A stored copy from MangaJsonStore with a non-empty link replaces the scraped
                    // entry, and the scraped fields, including isFavorites, are discarded.
                    MangaInfo stored = MangaJsonStore.loadManga(title);
                    if (stored != null && !stored.link.isEmpty()) manga = stored;
                    boolean alreadyShown = false;
                    for (MangaInfo listed : existing) {
                        if (listed.link.contentEquals(manga.link)) { alreadyShown = true; break; }
                    }
                    if (!alreadyShown) {
                        for (MangaInfo result : results) {
                            if (result.link.contentEquals(manga.link)) { alreadyShown = true; break; }
                        }
                        if (!alreadyShown) {
                            results.add(manga);
                        }
                    }
                }
            }
            // the homepage has an extra "new update" section, read along with the first page
            if (pageNum.equals("1.html") && listingUrl.contains("/New-Update/")) {
                Element updateSection = new HtmlSource(base).getDocumentFromFetch().getElementsByClass("homeupdate").first();
                for (Element link : updateSection.getElementsByClass("show_book_desc")) {
                    String title = AppHelper.getElementText(link, "");
                    String mangaUrl = AppHelper.resolveUrl(base, AppHelper.getElementAttr(link, "href"));
                    if (blocked.contains(title)) continue;
                    MangaInfo manga = new MangaInfo();
                    manga.name = title;
                    manga.link = mangaUrl;
                    manga.isFavorites = favorites.contains(title);
                    MangaInfo stored = MangaJsonStore.loadManga(title);
                    if (stored != null && !stored.link.isEmpty()) manga = stored;
                    boolean alreadyShown = false;
                    for (MangaInfo listed : existing) {
                        if (listed.link.contentEquals(manga.link)) { alreadyShown = true; break; }
                    }
                    if (!alreadyShown) {
                        for (MangaInfo result : results) {
                            if (result.link.contentEquals(manga.link)) { alreadyShown = true; break; }
                        }
                        if (!alreadyShown) {
                            results.add(manga);
                        }
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return results;
    }

    /**
     * Fills in detail for a Mangadex manga: title, description, status, tags, author, cover URL and chapter list
     * (the chapters translated into langFilter, as in searchMangadex).
     */
    public static void loadMangadexDetails(MangaInfo manga, String mangaUrl, String langFilter) {
        try {
            List<ChapterInfo> chapters = new ArrayList<>();
            // extract the Mangadex UUID from the URL
            String mangaId = mangaUrl.replaceAll(".*title/", "").replaceAll("/.*", "");
            if (mangaId.isEmpty() || !mangaId.contains("-")) return;

            String infoUrl = String.format(
                    "https://api.mangadex.org/manga/%s?includes[]=artist&includes[]=author&includes[]=cover_art", mangaId);
            HtmlSource infoSrc = new HtmlSource(infoUrl);
            String infoJson = infoSrc.getHtml(false);
            // A missing required key such as data, attributes, tags or relationships throws; the
            // catch logs it, and fields already set stay changed.
            JSONObject data = new JSONObject(infoJson).getJSONObject("data");
            JSONObject attrs = data.getJSONObject("attributes");
            manga.name = attrs.getJSONObject("title").optString("en");
            manga.desc = attrs.getJSONObject("description").optString("en");
            manga.chapter = attrs.optString("lastChapter");
            manga.status = attrs.optString("status");
            // Tag names are appended to the existing genres text, joined by ", ", so any earlier
            // text is kept in front.
            JSONArray tags = attrs.getJSONArray("tags");
            for (int i = 0; i < tags.length(); i++) {
                String tagName = tags.getJSONObject(i).getJSONObject("attributes").getJSONObject("name").optString("en");
                if (!manga.genres.isEmpty()) manga.genres = manga.genres + ", ";
                manga.genres = manga.genres + tagName;
            }
            // If several author or cover_art relationships appear, the last one of each type wins;
            // the cover URL joins the id and the cover fileName.
            JSONArray relationships = data.getJSONArray("relationships");
            for (int i = 0; i < relationships.length(); i++) {
                JSONObject rel = relationships.getJSONObject(i);
                if (rel.optString("type").equalsIgnoreCase("author")) {
                    manga.author = rel.getJSONObject("attributes").optString("name");
                }
                if (rel.optString("type").equalsIgnoreCase("cover_art")) {
                    manga.imgLink = String.format("https://uploads.mangadex.org/covers/%s/%s", mangaId,
                            rel.getJSONObject("attributes").optString("fileName"));
                }
            }

            // chapter feed in the caller's language, up to 500 chapters in one request
            String feedUrl = String.format(
                    "https://api.mangadex.org/manga/%s/feed?translatedLanguage[]=%s&limit=500&includes[]=scanlation_group&includes[]=user&order[volume]=desc&order[chapter]=desc&offset=0",
                    mangaId, langFilter);
            // One request of up to 500 chapters, newest volume and chapter first; chapters past
            // that limit are not fetched.
            HtmlSource feedSrc = new HtmlSource(feedUrl);
            String feedJson = feedSrc.getHtml(false);
            JSONArray chapterArr = new JSONObject(feedJson).getJSONArray("data");
            for (int i = 0; i < chapterArr.length(); i++) {
                JSONObject chapObj = chapterArr.getJSONObject(i);
                JSONObject chapAttrs = chapObj.getJSONObject("attributes");
                // Chapters whose number is null or reads "<null>" use their title as the name
                // instead.
                String chapNum = chapAttrs.optString("chapter");
                if (chapAttrs.isNull("chapter") || chapNum.equalsIgnoreCase("<null>")) {
                    chapNum = chapAttrs.getString("title");
                }
                String chapPageUrl = String.format("https://mangadex.org/chapter/%s", chapObj.getString("id"));
                String chapUrl = AppHelper.resolveUrl("https://mangadex.org", chapPageUrl);
                // Cuts everything from the first "T", keeping only the date part of the timestamp.
                String dateStr = chapAttrs.getString("updatedAt").replaceAll("T.*", "");
                ChapterInfo chapter = new ChapterInfo();
                chapter.name = chapNum;
                chapter.link = chapUrl;
                chapter.updateDate = dateStr;
                // A page list is built only when the attributes carry both hash and data. Each
                // file name is joined to the hash under the uploads data path. Pages here are
                // numbered from 0, while the HTML parsers number from 1.
                if (chapAttrs.has("hash") && chapAttrs.has("data")) {
                    String chapHash = chapAttrs.getString("hash");
                    List<ImageInfo> chapImages = new ArrayList<>();
                    JSONArray imgFiles = chapAttrs.getJSONArray("data");
                    for (int j = 0; j < imgFiles.length(); j++) {
                        // The local path uses the manga name and chapter name through the same
                        // character filter as the other parsers.
                        String localPath = (manga.name + "/" + chapNum + "/" + j + ".jpg")
                                .replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                        String imgUrl = String.format("https://uploads.mangadex.org/data/%s/%s",
                                chapHash, imgFiles.getString(j));
                        ImageInfo image = new ImageInfo();
                        image.name = localPath;
                        image.link = imgUrl.trim();
                        image.iNum = j;
                        chapImages.add(image);
                    }
                    chapter.imageList = chapImages;
                }
                chapters.add(chapter);
            }
            // An empty or failed feed leaves the existing chapter list untouched.
            if (chapters.size() > 0) {
                manga.chapterList.clear();
                manga.chapterList.addAll(chapters);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills in detail for a main-site manga: category, author, description, status, cover and chapter list.
     */
    public static void parseSiteDetails(MangaInfo manga, String mangaUrl) {
        List<ChapterInfo> chapters = new ArrayList<>();
        String base = AppHelper.extractBaseUrl(mangaUrl, AppHelper.SITE_ROOT);
        HtmlSource src = new HtmlSource(mangaUrl);
        Document doc = src.getDocumentFromFetch();
        Element body = doc.body();

        // Nothing here is caught, so a page lacking the message list, bookintro block, red status
        // element or itemprop image throws to the caller.
        Element summaryUl = body.getElementsByClass("message").first();
        Elements summaryItems = summaryUl.getElementsByTag("li");
        Element synopsis = body.getElementsByClass("bookintro").first().getElementsByTag("p").last();
        Element statusEl = body.getElementsByClass("message").first().getElementsByClass("red").first();
        Element coverPic = body.getElementsByAttributeValue("itemprop", "image").first();

        // default category
        manga.genres = "Adult";
        String updateStr = "";
        // Summary lines are matched against localized label prefixes from string resources; the
        // label is removed and the rest is kept. Without a genres line, the "Adult" default stays.
        for (Element item : summaryItems) {
            String line = item.text().trim();
            if (line.startsWith(AppHelper.getStringRes(R.string.genres_label)))
                manga.genres = line.replace(AppHelper.getStringRes(R.string.genres_label), "").trim();
            if (line.startsWith(AppHelper.getStringRes(R.string.author)))
                manga.author = line.replace(AppHelper.getStringRes(R.string.author), "").trim();
        }

        if (synopsis != null) {
            manga.desc = synopsis.text().replace(AppHelper.getStringRes(R.string.summary_label), "").trim();
        }
        // ownText leaves out text from child elements inside the status element.
        manga.status = statusEl.ownText();
        manga.link = mangaUrl;
        String coverUrl = coverPic.attr("src").trim();
        manga.imgLink = AppHelper.resolveUrl(base, coverUrl);

        // When the page has no silde block, the same URL is fetched again with "?waring=1" and
        // that list is used; if the reply still lacks it, the call throws.
        Elements chapterElements = body.getElementsByClass("silde");
        if (chapterElements.size() == 0) {
            chapterElements = new HtmlSource(mangaUrl + "?waring=1").getDocumentFromFetch().body().getElementsByClass("silde").first().getElementsByTag("li");
        } else {
            chapterElements = body.getElementsByClass("silde").first().getElementsByTag("li");
        }

        // Each li is one chapter: the name comes from its first link, the URL from its last link,
        // and the date from the own text of its last span.
        for (Element item : chapterElements) {
            if (updateStr.isEmpty()) {
                updateStr = item.getElementsByTag("span").last().ownText();
            }
            Element linkEl = item.getElementsByTag("a").last();
            String chapName = item.getElementsByTag("a").first().text();
            String chapHref = AppHelper.resolveUrl(base, linkEl.attr("href"));
            String chapDate = item.getElementsByTag("span").last().ownText();
            ChapterInfo chapter = new ChapterInfo();
            chapter.name = chapName;
            chapter.link = chapHref;
            chapter.updateDate = chapDate;
            chapters.add(chapter);
        }

        // Replaces the chapter list only when the page yielded chapters, so an empty list keeps
        // the previous chapters.
        if (chapters.size() > 0) {
            manga.chapterList.clear();
            manga.chapterList.addAll(chapters);
        }
    }

    /**
     * Orders images by ascending iNum by plain subtraction, e.g. pages 3 and 7 give -4, so page 3
     * sorts first.
     */
    private static int compareByIndex(ImageInfo first, ImageInfo second) {
        return first.iNum - second.iNum;
    }
}
