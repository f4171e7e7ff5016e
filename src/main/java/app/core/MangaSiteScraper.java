/*
 * Scrapes French manga hosts for three results: the full title list, one manga's details and
 * chapters, and the image URLs of one chapter. It also reads a remote settings file that rewrites
 * the host tables and switches, and it handles background jobs and account import. Every scraping
 * path takes a URL and maps its origin through hostTypeOf to a template number, stored in
 * hostTypes at the same index as the host in mangaHosts, and that number selects the parser. State
 * is shared through static fields here and in AppHelper (mangaList, mangaLoaded and the feature
 * switches), and parseSettings sets many of the values the scrapers read.
 */
package app.core;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.CookieManager;

import androidx.annotation.RequiresApi;

import java.text.DecimalFormat;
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
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import man.appworld.AppHelper;
import man.appworld.HtmlSource;
import man.appworld.MyApplication;
import man.appworld.R;
import man.appworld.fr.service.MangaJobService;
import man.appworld.module.MangaInfo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.internal.StringUtil;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/** Scrapes manga lists, manga details and chapter images from the configured French hosts. */
public class MangaSiteScraper {
    /**
     * The single shared instance returned by getInstance. The class declares no instance fields,
     * so every instance behaves the same.
     */
    private static MangaSiteScraper instance;
    /**
     * The remote settings file read by parseSettings, with one KEY:value line per setting.
     */
    public static final String frenchPath = AppHelper.SETTING_CONFIG_URL + "french.tvt";
    public static final String mapFrenchPath = AppHelper.SETTING_DATA_URL + "map_french.tvt";

    // Hosts and URL formats; several of them can be replaced by the remote settings file
    public static String bentomangaHost = "https://www.bentomanga.com";
    /**
     * A semicolon-separated list of origins. A URL that starts with any of them has its origin
     * swapped for bentomangaHost through hostPattern, in updateMangaDetails, in fetchPageImages
     * and in parseSettings. The HOST_LIST_OLD setting replaces it.
     */
    public static String oldHostList = "https://www.japanread.net;https://www.japanread.cc";
    /**
     * Matches a scheme, then "://", then the run of letters, digits, dots and hyphens that forms
     * the host. The match ends at the first slash of the path, so replaceFirst swaps only the
     * origin and keeps the path and query. The HOST_FORMAT_OLD setting replaces it.
     */
    public static String hostPattern = "(http|https):\\/\\/([\\w\\d\\.-]|:\\/\\/)+";
    /**
     * Template-9 chapter URLs are moved to this origin before their images are fetched. The
     * HOST_URL_CHANGE_9 setting replaces it.
     */
    public static String ninemangaHost = "https://fr.ninemanga.com";
    /**
     * Template-1 pages are read from this origin: updateMangaDetails and fetchPageImages move
     * template-1 URLs onto it. The HOST_LICENSE setting replaces it.
     */
    public static String japscanHost = "https://www.japscan.lol";
    /**
     * The base against which template-1 image paths are resolved. The HOST_IMG_LICENSE setting
     * replaces it.
     */
    public static String japscanImageHost = "https://c.japscan.lol";
    /**
     * The template number used for the home screen. parseSettings first sets it from
     * USE_HOME_TEMPLATE, then overrides it with the first entry of listHomeTemplate whose host is
     * reachable.
     */
    public static String homeTemplate = "3";
    /**
     * Semicolon-separated template numbers that parseSettings tries in order when it picks
     * homeTemplate.
     */
    public static String listHomeTemplate = "3;4;9";
    /**
     * The %s takes a sort key and the %d a result limit. A HOST_URL_CHANGE line rewrites its
     * origin.
     */
    public static String bentomangaListFormat = "https://www.bentomanga.com/manga_list?order_by=%s&limit=%d";
    public static String bentomangaRootUrl = bentomangaHost;
    /**
     * The fallback base for extractBaseUrl when a URL yields no base of its own. It is also the
     * base against which template-3 list links are resolved. A HOST_URL_CHANGE line rewrites it.
     */
    public static String mainReferer = bentomangaHost;
    /**
     * The first %s is an id and the second a type. HOST_API replaces the whole format, and
     * HOST_URL_CHANGE rewrites only its origin.
     */
    public static String bentomangaApiFormat = "https://www.bentomanga.com/api/?id=%s&type=%s";
    public static String searchParam = "&search=";
    public static String statusParam = "&status=";
    public static String categoriesParam = "&withCategories=";
    /**
     * 27 entries: "#" followed by the letters A to Z.
     */
    public static final List<String> alphabetLetters = Arrays.asList("#", "A",
            "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N",
            "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z");
    public static String bentomangaArtistFormat = "https://www.bentomanga.com/manga_list?artists_name=%s&limit=%d";
    /**
     * The only %d is the result limit. mangaListLinks[0] starts as this same format, and
     * loadMangaList strips the %d before it fetches that link.
     */
    public static String bentomangaLatestFormat = "https://www.bentomanga.com/manga_list?order_by=update&limit=%d";
    public static String scantradHost = "https://manga-scantrad.io";
    public static String scantradRootUrl = scantradHost;
    /**
     * The %d is the page number. fetchLatestTitleNames reads pages 1 and 2.
     */
    public static String scantradLatestFormat = "https://manga-scantrad.io/manga/page/%d/?m_orderby=latest";
    public static String[] ninemangaIndexUrls = new String[]{"https://fr.ninemanga.com/category/index", "https://fr.ninemanga.com/list/New-Update/", "https://fr.ninemanga.com/list/New-Book/"};
    public static String[] ninemangaCategoryUrls = new String[]{"https://fr.ninemanga.com/category/completed", "https://fr.ninemanga.com/category/updated"};
    public static String ninemangaNameSearchUrl = "https://fr.ninemanga.com/search/?name_sel=begin&wd=";
    public static String ninemangaKeywordSearchUrl = "https://fr.ninemanga.com/search/?wd=";
    public static String ninemangaCategoryBase = "https://fr.ninemanga.com/category/";
    /**
     * The update listing that fetchLatestTitleNames reads as its third source.
     */
    public static String ninemangaNewUpdateUrl = "https://fr.ninemanga.com/list/New-Update/";
    public static final List<String> adultGenres = Arrays.asList("16", "Josei",
            "Ecchi", "Seinen", "Hentai", "Mature", "Smut", "Adult", "Adulte");
    public static final String[] statusCodes = {"1", "2"};
    public static final String[] statusLabels = {"En Cours", "Terminé"};
    /**
     * Holds 43 labels, the same number of entries as genreCodes.
     */
    public static String[] bentomangaGenres = new String[]{"4-koma", "Action",
            "Adulte", "Amitié", "Amour", "Arts martiaux", "Aventure",
            "Boys Love", "Combat", "Comédie", "Drame", "Ecchi", "Fantastique",
            "Futanari", "Gender Bender", "Guerre", "Harem", "Historique",
            "Horreur", "Josei", "Mature", "Mecha", "Mystère", "One Shot",
            "Parodie", "Policier", "Psychologique", "Romance",
            "Science-fiction", "Seinen", "Shôjo", "Shôjo Ai", "Shônen",
            "Shônen Ai", "Smut", "Sports", "Surnaturel", "Tragédie",
            "Tranches de vie", "Vie scolaire", "Webtoons", "Yaoi", "Yuri"};
    public static String[] genreCodes = new String[]{"43", "1", "27", "20",
            "21", "7", "3", "44", "6", "5", "4", "12", "16", "45", "29", "8",
            "22", "15", "19", "13", "30", "18", "31", "32", "42", "17", "33",
            "9", "25", "11", "10", "26", "2", "35", "37", "14", "38", "39",
            "36", "34", "40", "24", "41"};
     public static String[] sortOrders = new String[]{"name", "top", "views", "update"};
     /**
      * Six placeholders, in order: page number, search text, genre slug, author, a status fragment
      * such as an entry of scantradStatusParams, and the sort key. Each status fragment starts
      * with "&", so it becomes its own query parameter right after the author value.
      */
     public static String scantradSearchFormat = "https://manga-scantrad.io/page/%d/?s=%s&post_type=wp-manga&genre[]=%s&op=&author=%s%s&m_orderby=%s";
     public static final String[] scantradStatusParams = {"&status[]=on-going",
            "&status[]=end"};
    public static final String[] scantradStatusLabels = {"En Cours", "Terminé"};
    public static String[] scantradGenres = new String[]{"Action", "Adulte",
            "Amitié", "Amour", "Arts Martiaux", "Aventure", "Combat",
            "Comédie", "comedy", "Doujinshi", "Drame", "Ecchi", "Fantaisie",
            "Fantastique", "Gender Bender", "Guerre", "Harem", "Hentai",
            "Historique", "Horreur", "isekaï", "Josei", "Mature", "Mecha",
            "Mystère", "One Shot", "Parodie", "Policier", "Psychologique",
            "Realité Virtuel", "Romance", "Science-fiction", "Seinen",
            "Shôjo", "Shôjo Ai", "Shonen", "Shônen Ai", "Smut", "Sports",
            "Surnaturel", "Tragédie", "Tranches de vie", "Vie scolaire",
            "Webtoons", "Yaoi", "Yuri"};
    /**
     * 46 entries. Each position holds the lowercase, unaccented, hyphenated form of the label at
     * the same position in scantradGenres; for example, index 4 pairs "Arts Martiaux" with
     * "arts-martiaux".
     */
    public static String[] scantradGenreSlugs = new String[]{"action",
            "adulte", "amitie", "amour", "arts-martiaux", "aventure", "combat",
            "comedie", "comedy", "doujinshi", "drame", "ecchi", "fantaisie",
            "fantastique", "gender-bender", "guerre", "harem", "hentai",
            "historique", "horreur", "isekai", "josei", "mature", "mecha",
            "mystere", "one-shot", "parodie", "policier", "psychologique",
            "realite-virtuel", "romance", "science-fiction", "seinen", "shojo",
            "shojo-ai", "shonen", "shonen-ai", "smut", "sports", "surnaturel",
            "tragedie", "tranches-de-vie", "vie-scolaire", "webtoons", "yaoi",
            "yuri"};
    public static String[] scantradSortOrders = new String[]{"alphabet",
            "trending", "rating", "latest"};
    public static String ninemangaHostBase = "https://fr.ninemanga.com";
    /**
     * Concatenated once, when the class loads. Later changes to ninemangaHostBase or ninemangaHost
     * do not alter it.
     */
    public static String ninemangaAuthorSearchUrl = ninemangaHostBase + "/search/?author=";
    /**
     * Labels are matched exactly as written, so case variants such as "ComÉDie" and "ComéDie" are
     * separate entries.
     */
    public static final List<String> ninemangaGenres = Arrays.asList("Action",
            "Adulte", "Adventure", "Amitié", "Amour", "Anges", "Animaux",
            "Apprentissage", "Arts Martiaux", "Assassinat", "Autre Monde",
            "Aventure", "Baseball", "Campagne", "Chasseur", "Chasseur De Prime",
            "Club", "ComÉDie", "Combats", "ComéDie", "Comedy", "Cooking",
            "Cosmos", "Crime", "Crossdressing", "Cyborgs", "Danse",
            "DéLinquant", "DéLinquants", "DéMons", "Dieux / DéEsses", "Donjon",
            "Doujin", "Doujinshi", "Dragons", "Drama", "Drame", "Dystopie",
            "Ecchi", "éChec", "Ecole", "Enfer", "Erotique", "Espace", "Esprit",
            "Famille", "Fantastique", "Fantasy", "FantôMes", "Fruit",
            "Full Color", "Gang", "Gangster", "Gastronomie", "Gay-Lesbien",
            "Gender Bender", "Genderswap", "Global-Manga", "Gore", "Guerre",
            "HarcèLement", "Harem", "Histoire", "Histoires Courtes", "Historical",
            "Historique", "Homosexualité", "Horreur", "Horror", "Humour",
            "Idols", "Isekai", "Jeu", "Jeunesse", "Jeux VidéO", "Josei", "Loli",
            "LycéE", "Mafia", "Magical Girls", "Magie", "Mariage", "Mature",
            "Mecha", "Mechas", "MéDecine", "Medical", "Militaire", "Monstres",
            "Musique", "MystÈRe", "MystèRe", "Mystery", "Nature", "Nostalgie",
            "Nourriture", "One Shot", "Oneshot", "Otaku", "Paranormal", "Parodie",
            "Philosophical", "Pirates", "Plaisir", "Police", "Policier",
            "Politique", "Post-Apocalypse", "Post-Apocalyptique", "Pouvoirs",
            "Psychological", "Psychologie", "Psychologique", "Quotidien",
            "RéIncarnation", "Reverse Harem", "RêVes", "Robots", "Roi", "Romance",
            "Sadique", "Samurai", "School Life", "Sci-Fi", "Science-Fiction",
            "Seinen", "Serviteur", "Shogi", "Shojo", "Shojo Ai", "Shonen",
            "Shonen Ai", "Shoujo Ai", "Shounen Ai", "Slice Of Life", "Smut",
            "Social", "SociéTé", "Sport", "Sports", "Suicide", "Super Pouvoirs",
            "Superhero", "Surnaturel", "Survivre", "Suspense", "Tennis",
            "Thriller", "Time Travel", "Tournois", "TragéDie", "Tragedy",
            "Tragique", "Tranche De Vie", "Travestissement", "Vampires",
            "Vengeance", "Video Games", "Vie Scolaire", "Voyage", "Voyage Temporel",
            "Webcomic", "Webtoon", "Wuxia", "Yakuza", "Yaoi", "Yokai", "Yonkoma",
            "Yuri", "Zombies");
    /**
     * Puts the completed label first, the reverse of the order in statusLabels.
     */
    public static final String[] ninemangaStatusLabels = {"Terminé", "En Cours"};
    /**
     * Built from ninemangaHostBase when the class loads, like ninemangaAuthorSearchUrl, so later
     * host changes do not reach it.
     */
    public static final String[] ninemangaCompletedUrls = {
            ninemangaHostBase + "/category/completed",
            ninemangaHostBase + "/category/updated"};
    /**
     * Set from API_GET_IMAGE in parseSettings. It stays at its current value when the setting's
     * value is blank.
     */
    public static int apiGetImageMode = 1;
    /**
     * Set from the LINK setting in parseSettings.
     */
    public static String linkText = "";

    // Known hosts; each one has a list link and a template type at the same index
    public static String[] mangaHosts = new String[]{"https://www.bentomanga.com",
            "https://manga-scantrad.io", "https://fr.ninemanga.com",
            "https://www.japscan.lol", "https://www.scan-fr.co",
            "https://www.lelscan-vf.com", "https://www.frscan.me",
            "https://www.mangakawaii.com", "https://www.japscan.to",
            "https://www.japscan.cc", "https://www.japscan.co",
            "https://www.japscan.com", "https://www.mangakawaii.to",
            "https://www.scan-fr.cc", "https://www.japanread.net",
            "https://www.japanread.cc", "https://manga-scantrad.net"};
    // Pages listing all mangas of a host; empty entries are skipped
    public static String[] mangaListLinks = new String[]{bentomangaLatestFormat,
            "https://manga-scantrad.io/manga/", "https://fr.ninemanga.com/search/?wd=",
            "https://www.japscan.lol/mangas/",
            "https://www.scan-fr.co/changeMangaList?type=text",
            "https://www.lelscan-vf.com/changeMangaList?type=text",
            "https://www.frscan.me/changeMangaList?type=text",
            "https://www.mangakawaii.com/changeMangaList?type=text", "", "", "",
            "", "", "", "", "", ""};
    /**
     * The template number for each host, at the same index as in mangaHosts; updateMangaDetails
     * has parsers for templates 0, 1, 2, 3, 4 and 9. hostTypeOf and hostForType index this array
     * with mangaHosts indices. When the settings replace either array, this one must be at least
     * as long as mangaHosts.
     */
    public static int[] hostTypes = new int[]{3, 4, 9, 1, 2, 2, 2, 0, 1, 1, 1,
            1, 0, 2, 3, 3, 4};
    /**
     * hostTypeOf returns this for any origin not found in mangaHosts, so URLs from unknown hosts
     * are parsed with template 4.
     */
    public static int defaultHostType = 4;

    /** Returns the first host configured for the given type, or the fallback. */
    public static String hostForType(int hostType, String fallback) {
        // Scans in array order and returns on the first match. With the default tables, type 0
        // yields the host at index 7 and never the one at index 12. The fallback is returned when
        // no host has the requested type.
        for (int index = 0; index < mangaHosts.length; index++) {
            if (hostType == hostTypes[index]) {
                return mangaHosts[index];
            }
        }
        return fallback;
    }

    public static MangaSiteScraper getInstance() {
        // Created on the first call and reused on every later call.
        if (instance == null) {
            instance = new MangaSiteScraper();
        }
        return instance;
    }

    /** Returns the template type of the host the URL belongs to, or the default type. */
    public static int hostTypeOf(String url) {
        String baseUrl =
                AppHelper.extractBaseUrl(url, mainReferer)
                        .replace("https", "http")
                        .replace("//www.", "//");

        // Each known host gets the same normalisation before a case-insensitive comparison. The
        // first host that compares equal decides the type, read from hostTypes at that index.
        for (int index = 0; index < mangaHosts.length; index++) {
            if (mangaHosts[index]
                    .replace("https", "http")
                    .replace("//www.", "//")
                    .equalsIgnoreCase(baseUrl)) {
                return hostTypes[index];
            }
        }

        return defaultHostType;
    }

    // Resolves one Japscan reader page: the dropdown value leads to a page whose image URL is read.
    private static void addImage(
            Elements selectOptions, int targetIndex, String mangaName, String chapterName, List images) {
        // The option value is a page path, resolved against japscanHost. The text read from that
        // page, fetched with japscanImageHost, is the image path, which is then resolved against
        // the same image host.
        String pageValue = selectOptions.get(targetIndex).attr("value");
        String absolutPageValue = AppHelper.resolveUrl(japscanHost, pageValue);
        String filePath =
                new HtmlSource(absolutPageValue)
                        .getTextFromPage(japscanImageHost);
        String finalFilePath = AppHelper.resolveUrl(japscanImageHost, filePath);
        // The caller adds option 0, the chapter's first page, itself. So option index i becomes
        // page i + 1, with the file name i + 1.jpg.
        int pageNumber = targetIndex + 1;
        String fileName =
                (mangaName + "/" + chapterName + "/" + pageNumber + ".jpg")
                        .replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
        MangaInfo.ImageInfo imageInfo = new MangaInfo.ImageInfo();
        imageInfo.name = fileName;
        imageInfo.link = finalFilePath;
        imageInfo.iNum = pageNumber;
        // This runs on pool threads, so the list passed in must accept concurrent adds;
        // fetchPageImages passes a synchronized list.
        images.add(imageInfo);
    }

    // Collects manga entries from one page of a post listing. `isNewHost` loads the page through the
    // script-aware loader instead of a plain fetch. Blank titles are skipped.
    private static void collectPostTitles(
            boolean isNewHost, String pageUrl, List out) {
        // Runs as a pool task. Any failure on this page is printed and the page adds nothing,
        // while the other pages still fill the shared list.
        try {
            // With isNewHost set, the page goes through the script loader, which is given the
            // post-title class. Otherwise the page is parsed from a plain fetch.
            Element pageData =
                    isNewHost
                            ? new HtmlSource(pageUrl).getDocumentForScript("post-title font-title")
                            : new HtmlSource(pageUrl).getDocumentFromFetch();
            Iterator<Element> postIterator =
                    pageData.getElementsByClass("post-title font-title").iterator();
            while (postIterator.hasNext()) {
                Element linkElement = postIterator.next().getElementsByTag("a").first();
                String linkText = AppHelper.getElementText(linkElement, "");
                String linkHref = AppHelper.getElementAttr(linkElement, "href");
                MangaInfo mangaInfo = new MangaInfo();
                mangaInfo.name = linkText.trim();
                mangaInfo.link = linkHref;
                // Links are stored as found and are not resolved against a host.
                if (!AppHelper.isBlank(mangaInfo.name)) {
                    out.add(mangaInfo);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    // Collects manga cards from one list page. Each card holds the title header and the link.
    // Empty titles are skipped.
    private static void collectMangaHeaders(String pageUrl, List out) {
        // Reads one page of the template-3 list. Like collectPostTitles, it runs as a pool task
        // and prints and ignores any failure.
        try {
            Document pageData = new HtmlSource(pageUrl).getDocumentFromFetch();
            Iterator mangaIterator =
                    pageData
                            .getElementById("mangas_content")
                            .getElementsByClass("manga")
                            .iterator();
            while (mangaIterator.hasNext()) {
                Element manga = (Element) mangaIterator.next();
                Element mangaHeader = manga.getElementsByClass("manga_header").first();
                Element mangaAnchor = manga.getElementsByTag("a").first();
                String mangaTitle = AppHelper.getElementText(mangaHeader, "");
                String mangaLink = AppHelper.getElementAttr(mangaAnchor, "href");
                // Resolved against mainReferer rather than against the page's own host.
                String mangaLinkBase =
                        AppHelper.resolveUrl(mainReferer, mangaLink);
                MangaInfo mangaInfo = new MangaInfo();
                mangaInfo.name = mangaTitle.trim();
                mangaInfo.link = mangaLinkBase;
                if (!AppHelper.isBlank(mangaInfo.name)) {
                    out.add(mangaInfo);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /** Collects manga entries from a list page made of cover images linking to the mangas. */
    private static void collectImageLinks(String url, String fallback, List out) {
        // Each img-fluid image sits inside the manga link, and the link's parent holds the title
        // text. So the href is read one level up and the name two levels up.
        try {
            Document document = new HtmlSource(url).getDocumentFromFetch();
            Iterator<Element> iterator =
                    document.body()
                            .getElementsByClass("img-fluid")
                            .iterator();
            while (iterator.hasNext()) {
                Element imgLink = iterator.next().parent();
                MangaInfo mangaInfo = new MangaInfo();
                mangaInfo.name = imgLink.parent().text().trim();
                mangaInfo.link = imgLink.attr("href").trim();
                // Relative hrefs are resolved against the fallback, which is the host URL passed
                // in by the caller.
                mangaInfo.link =
                        AppHelper.resolveUrl(fallback, mangaInfo.link);
                if (!AppHelper.isBlank(mangaInfo.name)) {
                    out.add(mangaInfo);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    // Schedules the background manga job after cancelling all pending jobs.
    @RequiresApi(api = Build.VERSION_CODES.M)
    public void scheduleMangaJob(Context context) {
        // Builds job id 0 for MangaJobService.
        ComponentName serviceName = new ComponentName(context, MangaJobService.class);
        JobInfo.Builder jobBuilder = new JobInfo.Builder(0, serviceName);
        // The job runs no earlier than 3 hours (10,800,000 ms) and no later than 5 hours
        // (18,000,000 ms) after it is scheduled.
        jobBuilder.setMinimumLatency(10800000L);
        jobBuilder.setOverrideDeadline(18000000L);
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        try {
            // cancelAll removes every job this app has scheduled, not only id 0. A failure here is
            // printed and scheduling still goes ahead.
            scheduler.cancelAll();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        scheduler.schedule(jobBuilder.build());
    }

    // Imports the account data stored under the saved email, then backs it up again; on success the
    // keep-menu flag is cleared.
    public void syncAccount(Context context) {
        // The email comes from the MangaFrenchInfo preferences and is "" when none was saved.
        String email = context.getSharedPreferences("MangaFrenchInfo", Context.MODE_PRIVATE).getString("Email", "");
        HashMap retrieveAllDataPostMap = AppHelper.loadAccountData("MangaFrench", email);
        // The loaded map is imported without a progress listener. importPreferences returns at
        // once for a null map, and the backup below still runs.
        importPreferences(retrieveAllDataPostMap, null);
        boolean putAllDataPostResult = AppHelper.backupAccountData("MangaFrench", email);
        if (putAllDataPostResult) {
            // The keep-menu flag is cleared only when the backup reports success.
            // importPreferences merges the shelf lists only while that flag is unset.
            AppHelper.getInstance().setKeepMenu(context, false);
        }
    }

    // Cancels all scheduled jobs.
    @RequiresApi(api = Build.VERSION_CODES.M)
    public void cancelJobs(Context context) {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        // Removes every job this app has scheduled, including the one set by scheduleMangaJob.
        scheduler.cancelAll();
    }

    /**
     * Reads the latest update pages of three hosts and returns the titles found, without duplicates.
     */
    public ArrayList<String> fetchLatestTitleNames() {
        // Titles keep first-seen order: page 1 before page 2, and the hosts in the order below.
        // contains skips exact duplicates, so a title read as empty is stored once, as "".
        ArrayList<String> seen = new ArrayList<>();
        // With the switch off, no page is fetched and the empty list is returned.
        if (!AppHelper.useHostUpdated) return seen;

        // manga-scantrad
        for (int page = 1; page < 3; page++) {
            // Reads pages 1 and 2. A failure on page 1 skips page 2 for this host through the
            // break, but the next host is still tried.
            try {
                String url = String.format(Locale.getDefault(), scantradLatestFormat, page);
                Document doc = new HtmlSource(url).getDocumentFromFetch();
                Iterator<Element> it = doc.getElementsByClass("col-6 col-md-3 badge-pos-1").iterator();
                while (it.hasNext()) {
                    Element link = it.next().getElementsByTag("a").first();
                    // The title comes from the link's title attribute, not from its text.
                    String title = AppHelper.getElementAttr(link, "title");
                    if (!seen.contains(title)) seen.add(title);
                }
            } catch (Throwable e) {
                e.printStackTrace();
                break;
            }
        }

        // bentomanga
        for (int page = 1; page < 3; page++) {
            try {
                // The loop value fills the only %d of bentomangaLatestFormat.
                String url = String.format(Locale.getDefault(), bentomangaLatestFormat, page);
                Document doc = new HtmlSource(url).getDocumentFromFetch();
                Iterator<Element> it = doc.getElementsByClass("col-12 col-lg-6 border-bottom my-3").iterator();
                while (it.hasNext()) {
                    String title = AppHelper.getElementText(
                            it.next().getElementsByClass("ml-1 text-truncate font-weight-bold").first(),
                            "");
                    if (!seen.contains(title)) seen.add(title);
                }
            } catch (Throwable e) {
                e.printStackTrace();
                break;
            }
        }

        // fr.ninemanga
        try {
            Document doc = new HtmlSource(ninemangaNewUpdateUrl).getDocumentFromFetch();
            // Only the first direlist block is read. A page without one throws, the exception is
            // printed below, and the titles gathered so far are returned.
            Elements items = doc.getElementsByClass("direlist").first().getElementsByClass("bookinfo");
            for (Element item : items) {
                String title = AppHelper.getElementText(item.getElementsByClass("bookname").first(), "");
                if (!seen.contains(title)) seen.add(title);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return seen;
    }

    /**
     * Fills in the details and chapter list of a manga, taken from the cache, the remote detail
     * host or the manga's own site. Data younger than three hours is not reloaded.
     */
    public void updateMangaDetails(String mangaName, MangaInfo mangaInfo, String urlString, boolean hasScript) {
        // Returns without work when the data was loaded less than 3 hours (10,800,000 ms) ago and
        // a chapter list exists. An object whose loadTime is 0 always continues past this check.
        if (System.currentTimeMillis() - mangaInfo.loadTime < 10800000L
                && mangaInfo.chapterList.size() > 0) {
            return;
        }
        // Step 1: try the cached copy first
        MangaInfo dbData = AppHelper.fetchMangaInfo("MangaFrench", mangaName, hostTypeOf(urlString));
        // The cached copy is used only when it has chapters and matchesAnyDomain accepts its link
        // against the current mangaHosts.
        if (dbData != null && dbData.chapterList != null
                && dbData.chapterList.size() > 0
                && AppHelper.matchesAnyDomain(mangaHosts, dbData.link)) {
            // Each field is taken from the cache only when the cached value is not blank, so a
            // blank cached field never wipes a known value.
            mangaInfo.desc = AppHelper.isBlank(dbData.desc) ? mangaInfo.desc : dbData.desc;
            mangaInfo.rate = AppHelper.isBlank(dbData.rate) ? mangaInfo.rate : dbData.rate;
            mangaInfo.views = AppHelper.isBlank(dbData.views) ? mangaInfo.views : dbData.views;
            mangaInfo.genres = AppHelper.isBlank(dbData.genres) ? mangaInfo.genres : dbData.genres;
            mangaInfo.author = AppHelper.isBlank(dbData.author) ? mangaInfo.author : dbData.author;
            mangaInfo.imgLink = AppHelper.isBlank(dbData.imgLink) ? mangaInfo.imgLink : dbData.imgLink;
            mangaInfo.link = AppHelper.isBlank(dbData.link) ? mangaInfo.link : dbData.link;
            mangaInfo.isNew = false;
            mangaInfo.updateDate = AppHelper.isBlank(dbData.updateDate) ? mangaInfo.updateDate : dbData.updateDate;
            mangaInfo.status = AppHelper.isBlank(dbData.status) ? mangaInfo.status : dbData.status;
            mangaInfo.chapter = AppHelper.isBlank(dbData.chapter) ? mangaInfo.chapter : dbData.chapter;
            mangaInfo.chapterLink = AppHelper.isBlank(dbData.chapterLink) ? mangaInfo.chapterLink : dbData.chapterLink;
            // loadTime comes from the cache. An old cache entry therefore stays old and falls
            // through to the remote and scraping steps below, with these values as the starting
            // point.
            mangaInfo.loadTime = dbData.loadTime;
            mangaInfo.chapterList.clear();
            mangaInfo.chapterList.addAll(dbData.chapterList);
            if (System.currentTimeMillis() - dbData.loadTime < 10800000L) {
                // Cached data is less than three hours old
                if (!MangaJsonStore.hasManga(mangaName)) {
                    MangaJsonStore.saveManga(mangaInfo);
                }
                return;
            }
        }
        // Every field starts from its current value, so a parser that does not find an item keeps
        // what the cache or the caller supplied. The branches below overwrite only what they read,
        // with the few fixed resets noted where they happen.
        String tempMangaGenre = mangaInfo.genres;
        String tempMangaAutor = mangaInfo.author;
        String tempMangaRate = mangaInfo.rate;
        String tempMangaViews = mangaInfo.views;
        String tempMangaImageUrl = mangaInfo.imgLink;
        String tempMangaDescription = mangaInfo.desc;
        String tempMangaLastChapterName = mangaInfo.chapter;
        String tempMangaLastChapterUrl = mangaInfo.chapterLink;
        String tempMangaUpdatedTime = mangaInfo.updateDate;
        String tempMangaStatus = mangaInfo.status;

        // The trimmed name is the key for the local store, the list lookup and the chapter-name
        // map. The cache lookup above used the untrimmed name.
        String trimmedName = mangaName.trim();
        // Collects the scraped chapters. It replaces mangaInfo.chapterList only if it ends up
        // non-empty, so a failed scrape keeps the old list.
        List<MangaInfo.ChapterInfo> chapters = new ArrayList<>();

        // Step 2: try the remote detail host
        try {
            // DETAIL_VIEW_URL receives the source name, the current link with its spaces encoded,
            // and the display name. The request times out after 20,000 ms.
            if (AppHelper.useDetailHost) {
                String remoteUrl = String.format(AppHelper.DETAIL_VIEW_URL,
                        "MangaFrench", AppHelper.urlEncodeSpaces(mangaInfo.link), mangaInfo.name);
                String jsonResponse = AppHelper.fetchUrlWithTimeout(remoteUrl, 20000);
                if (jsonResponse != null && !jsonResponse.isEmpty()) {
                    MangaInfo remoteManga = MangaJsonStore.parseManga(jsonResponse);
                    // An answer without chapters is ignored and scraping continues. The same
                    // happens after any exception, which the catch below prints.
                    if (remoteManga.chapterList != null && remoteManga.chapterList.size() > 0) {
                        mangaInfo.desc = AppHelper.isBlank(remoteManga.desc) ? mangaInfo.desc : remoteManga.desc;
                        mangaInfo.rate = AppHelper.isBlank(remoteManga.rate) ? mangaInfo.rate : remoteManga.rate;
                        mangaInfo.views = AppHelper.isBlank(remoteManga.views) ? mangaInfo.views : remoteManga.views;
                        mangaInfo.genres = AppHelper.isBlank(remoteManga.genres) ? mangaInfo.genres : remoteManga.genres;
                        mangaInfo.author = AppHelper.isBlank(remoteManga.author) ? mangaInfo.author : remoteManga.author;
                        mangaInfo.imgLink = AppHelper.isBlank(remoteManga.imgLink) ? mangaInfo.imgLink : remoteManga.imgLink;
                        mangaInfo.link = AppHelper.isBlank(remoteManga.link) ? mangaInfo.link : remoteManga.link;
                        mangaInfo.isNew = false;
                        mangaInfo.updateDate = AppHelper.isBlank(remoteManga.updateDate) ? mangaInfo.updateDate : remoteManga.updateDate;
                        mangaInfo.status = AppHelper.isBlank(remoteManga.status) ? mangaInfo.status : remoteManga.status;
                        mangaInfo.chapter = AppHelper.isBlank(remoteManga.chapter) ? mangaInfo.chapter : remoteManga.chapter;
                        mangaInfo.chapterLink = AppHelper.isBlank(remoteManga.chapterLink) ? mangaInfo.chapterLink : remoteManga.chapterLink;
                        // The remote copy replaces the chapter list wholesale, and the method
                        // returns before any scraping.
                        mangaInfo.chapterList.clear();
                        mangaInfo.chapterList.addAll(remoteManga.chapterList);
                        if (!MangaJsonStore.hasManga(trimmedName)) {
                            MangaJsonStore.saveManga(mangaInfo);
                        }
                        return;
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // Step 3: scrape the manga's site; an unreachable host is swapped for the link found in the manga list
        String resolvedHostUrl = urlString;
        // Only URLs of templates 1 and 3 are checked for reachability. An unreachable one is
        // replaced by the link of the list entry whose name matches, ignoring case. If no entry
        // matches, the URL stays as given.
        if ((hostTypeOf(urlString) == 1 || hostTypeOf(urlString) == 3)
                && !AppHelper.isReachable(urlString)) {
            if (AppHelper.mangaList.size() == 0) {
                // The full list is loaded first when it is still empty. This can fetch every
                // host's list pages and wait on them.
                loadMangaList();
            }
            try {
                Iterator<MangaInfo> iterator = AppHelper.mangaList.iterator();
                while (true) {
                    if (!iterator.hasNext()) {
                        break;
                    }
                    MangaInfo listedManga = iterator.next();
                    if (listedManga.name.equalsIgnoreCase(trimmedName)) {
                        resolvedHostUrl = listedManga.link;
                        break;
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        // The chapter-name map can override the URL. Its array is indexed like mangaHosts, and the
        // last path is resolved against the host at the same index: a three-entry array resolves
        // its third path against mangaHosts[2].
        if (!AppHelper.isBlank(trimmedName) && AppHelper.chapterNameMap.containsKey(trimmedName)) {
            String[] hostInfo =
                    AppHelper.chapterNameMap.get(trimmedName);
            if (hostInfo != null && hostInfo.length > 0) {
                String lastPath = hostInfo[hostInfo.length - 1];
                resolvedHostUrl =
                        AppHelper.resolveUrl(
                                mangaHosts[hostInfo.length - 1],
                                lastPath);
            }
        }
        if (resolvedHostUrl != null && !resolvedHostUrl.isEmpty()) {
            // If the URL starts with any origin in oldHostList, its origin is replaced by
            // bentomangaHost and the path is kept. This happens before the template is chosen.
            String[] oldHosts = oldHostList.split(";");
            boolean onOldHost = false;
            int length = oldHosts.length;
            int oldHostIndex = 0;
            while (true) {
                if (oldHostIndex < length) {
                    if (resolvedHostUrl.startsWith(oldHosts[oldHostIndex])) {
                        onOldHost = true;
                        break;
                    } else {
                        oldHostIndex++;
                    }
                } else {
                    break;
                }
            }
            if (onOldHost) {
                resolvedHostUrl =
                        resolvedHostUrl.replaceFirst(
                                hostPattern,
                                bentomangaHost);
            }

            // The template is taken after every rewrite, so a URL moved to bentomangaHost is
            // parsed with that host's template.
            int hostType = hostTypeOf(resolvedHostUrl);
            // The origin used to resolve relative cover and chapter links in templates 2, 3 and 4.
            String rootUrl = AppHelper.extractBaseUrl(resolvedHostUrl, mainReferer);
            if (hostType == 4) {
                Element doc;
                // With hasScript the page goes through the script loader, which is given the
                // chapter class; otherwise it is fetched plainly. loadMangaDetails passes false
                // and syncMangaState passes true.
                if (hasScript) {
                    doc =
                            new HtmlSource(resolvedHostUrl)
                                    .getDocumentForScript("wp-manga-chapter  ");
                } else {
                    doc =
                            new HtmlSource(resolvedHostUrl).getDocumentFromFetch();
                }
                Element container = doc.getElementsByClass("description-summary").first();
                Element imageLink = doc.getElementsByClass("summary_image").first();
                // The summary_image element must exist, or this line throws. No try block
                // surrounds this scraping step, so the exception reaches the caller.
                Element image = imageLink.getElementsByTag("img").first();
                Elements mangaDetails =
                        doc.getElementsByClass("post-content_item");
                Element rateElement =
                        doc.getElementsByClass("score font-meta total_votes").first();
                if (image != null) {
                    // Lazy-loaded covers keep their URL in data-src, so src is used only when
                    // data-src is blank.
                    String imageUrl = AppHelper.getElementAttr(image, "data-src");
                    if (AppHelper.isBlank(imageUrl)) {
                        imageUrl = AppHelper.getElementAttr(image, "src");
                    }
                    tempMangaImageUrl =
                            AppHelper.resolveUrl(rootUrl, imageUrl);
                }
                for (int detailIndex = 0; detailIndex < mangaDetails.size(); detailIndex++) {
                    Element detail = mangaDetails.get(detailIndex);
                    String itemText = detail.text().trim();
                    if (itemText.startsWith("Rank")) {
                        // For a row reading "Rank 12th, it has 3.4K monthly views", the label is
                        // removed and everything up to "it has " is dropped, which leaves "3.4K
                        // monthly views".
                        tempMangaViews =
                                itemText.replace("Rank", "")
                                        .trim()
                                        .replaceAll(".*it has ", "")
                                        .trim();
                    }
                    if (itemText.startsWith("Genre(s)")) {
                        tempMangaGenre =
                                itemText.replace("Genre(s)", "")
                                        .trim();
                    }
                    if (itemText.startsWith("Author(s)")) {
                        tempMangaAutor =
                                itemText.replace("Author(s)", "")
                                        .trim();
                    }
                }
                // The rating text gets a "/5" suffix. When the text comes back empty, the rating
                // is just "/5".
                tempMangaRate = AppHelper.getElementText(rateElement, "") + "/5";
                tempMangaDescription = AppHelper.getElementText(container, "");
                // Every element whose class contains wp-manga-chapter counts as a chapter row.
                // Rows without an anchor are skipped.
                Elements linkElements =
                        doc.getElementsByAttributeValueContaining(
                                "class", "wp-manga-chapter");
                for (int linkIndex = 0; linkIndex < linkElements.size(); linkIndex++) {
                    Element link = linkElements.get(linkIndex);
                    Element linkTag = link.getElementsByTag("a").first();
                    if (linkTag != null) {
                        Element dateTag = link.getElementsByClass("chapter-release-date").first();
                        String name = linkTag.text().trim();
                        String hrefLink = AppHelper.resolveUrl(rootUrl, linkTag.attr("href").trim());
                        // A missing or empty release date is stored as "new".
                        String dateText = AppHelper.getElementText(dateTag, "new");
                        if (dateText.isEmpty()) {
                            dateText = "new";
                        }
                        MangaInfo.ChapterInfo chapterItem = new MangaInfo.ChapterInfo();
                        chapterItem.name = name;
                        chapterItem.link = hrefLink;
                        chapterItem.updateDate = dateText;
                        chapters.add(chapterItem);
                    }
                }
            } else if (hostType == 3) {
                Document doc = new HtmlSource(resolvedHostUrl).getDocumentFromFetch();
                // Detail fields are read only when the show container exists; the chapter list
                // below is read either way.
                Element container = doc.getElementById("container_manga_show");
                if (container != null) {
                    Element image = container.getElementsByTag("img").first();
                    Element categoriesElement =
                            container.getElementsByClass("component-manga-categories")
                                    .first();
                    Element rateElement = container.getElementById("avg_rate");
                    Element viewsElement = container.getElementById("component-countviews");
                    Element descElement = container.getElementsByClass("datas_synopsis").first();
                    Element authorElement = container.getElementsByClass("datas_more-authors-people").first();
                    Element statusElement = container.getElementsByClass("datas_more-status-data").first();
                    // The container's first img must exist, since its src is the cover.
                    tempMangaImageUrl = AppHelper.resolveUrl(rootUrl, image.attr("src").trim());
                    tempMangaGenre = AppHelper.getElementText(categoriesElement, "");
                    // Ratings on this template are out of 10, so "/10" is appended.
                    tempMangaRate =
                            AppHelper.getElementText(rateElement, "") + "/10";
                    tempMangaViews = AppHelper.getElementText(viewsElement, "");
                    tempMangaDescription = AppHelper.getElementText(descElement, "");
                    tempMangaStatus = AppHelper.getElementText(statusElement, "");
                    tempMangaAutor = AppHelper.getElementText(authorElement, "");
                }
                // The first div-chapters block must exist. Its chapter rows are the elements whose
                // class starts with div-item.
                Elements elements = doc.getElementsByClass("div-chapters").first()
                        .getElementsByAttributeValueStarting("class", "div-item");
                Element nextPage = doc.getElementsByClass("paginator").first();
                // The number of chapter pages comes from the paginator's data-max_limit; a missing
                // or non-numeric value leaves one page. With 3, page 0 is the document already
                // loaded, and "?limit=1" and "?limit=2" are fetched next.
                int pagingLimit = 1;
                if (nextPage != null) {
                    String dAttr = AppHelper.getElementAttr(nextPage, "data-max_limit");
                    if (StringUtil.isNumeric(dAttr)) {
                        pagingLimit = Integer.parseInt(dAttr);
                    }
                }
                for (int pageIndex = 0; pageIndex < pagingLimit; pageIndex++) {
                    if (pageIndex > 0) {
                        String pageUrl = resolvedHostUrl + "?limit=" + pageIndex;
                        Document newPageDoc = new HtmlSource(pageUrl).getDocumentFromFetch();
                        elements = newPageDoc.getElementsByClass("div-chapters").first()
                                .getElementsByAttributeValueStarting("class", "div-item");
                    }
                    for (Element item : elements) {
                        Element chapterLink = item.getElementsByTag("a").first();
                        if (chapterLink != null) {
                            // The anchor's first child holds the chapter number and its second the
                            // title. The stored name ends up as the title text, while the number
                            // text is used in the known-chapter comparison below.
                            Element numberElement = chapterLink.child(0);
                            Element titleElement = chapterLink.child(1);
                            Element timeAgo = item.getElementsByClass("component-chapter-date").first();
                            String chapterName = AppHelper.getElementText(numberElement, "");
                            String chapterTitle = AppHelper.getElementText(titleElement, "");
                            String url = AppHelper.resolveUrl(rootUrl, AppHelper.getElementAttr(chapterLink, "href"));
                            String timeAgoText = timeAgo.text().trim();
                            MangaInfo.ChapterInfo chapterItem = new MangaInfo.ChapterInfo();
                            chapterItem.name = chapterName;
                            chapterItem.link = url;
                            chapterItem.name = chapterTitle;
                            chapterItem.updateDate = timeAgoText;
                            // Reached the newest known chapter: keep the known list and stop paging
                            if (mangaInfo.chapterList.size() > 0
                                    && (chapterName.equalsIgnoreCase(mangaInfo.chapterList.get(0).name)
                                        && url.equalsIgnoreCase(mangaInfo.chapterList.get(0).link))) {
                                // Index 0 of the stored list is the newest known chapter, so every
                                // row from here on is already known. The old list is appended
                                // whole after the new rows, and setting pageIndex to pagingLimit
                                // ends the outer loop after the break.
                                chapters.addAll(mangaInfo.chapterList);
                                pageIndex = pagingLimit;
                                break;
                            }
                            chapters.add(chapterItem);
                        }
                    }
                }
            } else if (hostType == 2) {
                Document doc =
                        new HtmlSource(resolvedHostUrl).getDocumentFromFetch();
                Element body = doc.body();
                // The first dl-horizontal block must exist. Its children alternate dt labels and
                // dd values, which the loop below reads.
                Elements mangaDetails =
                        body.getElementsByClass("dl-horizontal")
                                .first()
                                .children();
                // When a cover is already known, only a missing description is fetched. Otherwise
                // both the cover and the description are read from the page.
                if (mangaInfo.imgLink != null && !mangaInfo.imgLink.isEmpty()) {
                    if (tempMangaDescription.isEmpty()) {
                        Element element =
                                body.getElementsByClass("well").first();
                        if (element != null) {
                            // replaceAll removes the localized summary label, treating it as a
                            // regular expression. The literal accented heading is then removed as
                            // well.
                            tempMangaDescription =
                                    element.text()
                                            .replaceAll(
                                                    AppHelper.getStringRes(
                                                            R.string.summary_label),
                                                    "")
                                            .trim()
                                            .replace("R\u00e9sum\u00e9", "")
                                            .trim();
                        }
                    }
                } else {
                    Element image =
                            body.getElementsByClass("img-responsive")
                                    .first();
                    Element element =
                            body.getElementsByClass("well")
                                    .first();
                    // Spaces in src are encoded as %20 before the URL is resolved.
                    tempMangaImageUrl =
                            AppHelper.resolveUrl(
                                    rootUrl,
                                    image.attr("src")
                                            .trim()
                                            .replaceAll(" ", "%20"));
                    if (element != null) {
                        tempMangaDescription =
                                element.text()
                                        .replaceAll(
                                                AppHelper.getStringRes(
                                                        R.string.summary_label),
                                                "")
                                        .trim()
                                        .replace("R\u00e9sum\u00e9", "")
                                        .trim();
                    }
                }
                // On this template these three start from fixed defaults rather than previous
                // values: views "0", genre "None" and an empty author.
                tempMangaViews = "0";
                tempMangaGenre = "None";
                tempMangaAutor = "";
                for (int index = 0; index < mangaDetails.size(); index++) {
                    try {
                        // For each dt whose text starts with a known label, the value is the text
                        // of the next child. A dt at the end makes get(index + 1) throw; the
                        // exception is printed and the loop moves on.
                        if (mangaDetails.get(index).tagName().equalsIgnoreCase("dt")) {
                            String itemText = mangaDetails.get(index).text();
                            if (itemText.startsWith("Vues")) {
                                tempMangaViews =
                                        mangaDetails.get(index + 1).text();
                            }
                            if (itemText.startsWith("Auteur(s)")) {
                                tempMangaAutor =
                                        mangaDetails
                                                .get(index + 1)
                                                .text();
                            }
                            tempMangaGenre =
                                    itemText.startsWith(
                                            "Cat\u00e9gories")
                                            ? mangaDetails
                                            .get(index + 1)
                                            .text()
                                            : tempMangaGenre;
                            if (itemText.startsWith("Statut")) {
                                tempMangaStatus =
                                        mangaDetails
                                                .get(index + 1)
                                                .text();
                            }
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
                try {
                    // Keeps only the digits and formats them with grouping. For example, "12 345
                    // vues" becomes 12345, shown as "12,345 vues" in an English locale, because
                    // DecimalFormat uses the default locale's separator. With no digits,
                    // Long.valueOf throws and views stay as the empty digit string.
                    tempMangaViews =
                            tempMangaViews.replaceAll("[^\\d]", "");
                    DecimalFormat formatter =
                            new DecimalFormat("#,###,###");
                    tempMangaViews =
                            formatter.format(
                                    Long.valueOf(tempMangaViews))
                                    + " vues";
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                try {
                    // The first date element on the page gives the update time. The same try
                    // covers the chapter list, so a missing date or list stops all chapter parsing
                    // for this template.
                    tempMangaUpdatedTime =
                            body.getElementsByAttributeValueContaining(
                                    "class",
                                    "date-chapter-title-rtl")
                                    .first()
                                    .text();
                    Element chapterList =
                            doc.getElementsByAttributeValueContaining(
                                    "class", "chapters")
                                    .first();
                    Iterator<Element> it =
                            chapterList.getElementsByTag("li").iterator();
                    while (it.hasNext()) {
                        Element item = it.next();
                        if (item.getElementsByTag("a").size() != 0) {
                            String name =
                                    item.getElementsByTag("a")
                                            .first()
                                            .text()
                                            .trim();
                            String url = AppHelper.resolveUrl(rootUrl,
                                            item.getElementsByTag("a")
                                                    .first()
                                                    .attr("href"));
                            // A list item that has a link but no date element throws here, which
                            // ends the loop with the chapters collected so far.
                            String timeAgo = item.getElementsByAttributeValueContaining(
                                    "class", "date-chapter-title-rtl").first().text();
                            MangaInfo.ChapterInfo chapterItem = new MangaInfo.ChapterInfo();
                            chapterItem.name = name;
                            chapterItem.link = url;
                            chapterItem.updateDate = timeAgo;
                            chapters.add(chapterItem);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (hostType == 1) {
                // Moves the URL onto japscanHost and changes a "/mangas/" path segment to
                // "/manga/".
                resolvedHostUrl =
                        resolvedHostUrl.replaceFirst(hostPattern, japscanHost)
                                .replace("/mangas/", "/manga/");
                String japscanRootUrl = AppHelper.extractBaseUrl(resolvedHostUrl,
                        japscanHost);
                // Load the host once to obtain its cookies
                if (AppHelper.isBlank(
                        AppHelper.cookieStore.get(japscanRootUrl))) {
                    // With no stored cookie for the root, the root page is fetched once and its
                    // WebView cookies are copied into the cookie store. The stored cookies are
                    // then restored into CookieManager and flushed before the detail page is
                    // requested.
                    new HtmlSource(japscanRootUrl).getDocumentFromFetch();
                    AppHelper.syncCookiesFromWebView(japscanRootUrl);
                }
                AppHelper.restoreCookies(japscanRootUrl);
                CookieManager.getInstance().flush();
                Element body =
                        new HtmlSource(resolvedHostUrl).getDocumentFromFetch().body();
                // The main container and its first img must exist, and so must
                // list-group-item-primary and chapters_list below; a missing one throws to the
                // caller.
                Element container = body.getElementById("main");
                Element image =
                        container.getElementsByTag("img").first();
                Elements mangaDetails =
                        container.getElementsByClass("mb-2");
                Element descElement =
                        body.getElementsByClass("list-group-item-primary")
                                .first();
                tempMangaImageUrl =
                        AppHelper.resolveUrl(japscanRootUrl,
                                image.attr("src").trim());
                for (int detailIndex = 0; detailIndex < mangaDetails.size(); detailIndex++) {
                    Element detail = mangaDetails.get(detailIndex);
                    String itemText = detail.text().trim();
                    // Rows are matched by their label prefix, colon included, and the label is
                    // removed from the stored value.
                    if (itemText.startsWith("Statut:")) {
                        tempMangaStatus =
                                itemText.replace("Statut:", "").trim();
                    }
                    if (itemText.startsWith("Genre(s):")) {
                        tempMangaGenre =
                                itemText.replace("Genre(s):", "").trim();
                    }
                    if (itemText.startsWith("Auteur(s):")) {
                        tempMangaAutor =
                                itemText.replace("Auteur(s):", "").trim();
                    }
                }
                tempMangaDescription = descElement.text().trim();
                Elements linkElements =
                        body.getElementById("chapters_list").getElementsByTag("a");
                for (int linkIndex = 0; linkIndex < linkElements.size(); linkIndex++) {
                    Element link = linkElements.get(linkIndex);
                    MangaInfo.ChapterInfo chapterItem = new MangaInfo.ChapterInfo();
                    chapterItem.name = link.ownText().trim();
                    chapterItem.link = AppHelper.resolveUrl(japscanRootUrl,
                            link.attr("href"));
                    // The date is the float-right element beside the link, inside the link's
                    // parent. A row without it throws to the caller.
                    chapterItem.updateDate = link.parent().getElementsByClass("float-right").first().text().trim();
                    chapters.add(chapterItem);
                }
                // Views are cleared on this template.
                tempMangaViews = "";
            } else if (hostType == 0) {
                // The URL's origin is replaced by the first host configured for template 0, so a
                // link from any template-0 mirror is read from that host. rootUrl is used when no
                // host has template 0.
                String scandriptHost = hostForType(0, rootUrl);
                resolvedHostUrl =
                        resolvedHostUrl.replaceFirst(
                                hostPattern, scandriptHost);
                Document doc =
                        new HtmlSource(resolvedHostUrl).getDocumentFromFetch();
                Element body = doc.body();
                Element image =
                        body.getElementsByClass("manga__cover")
                                .first();
                Element descElement =
                        body.getElementsByClass("info-desc__content")
                                .first();
                Element rateElement =
                        body.getElementsByClass("manga-rating__value")
                                .first();
                Elements mangaDetails =
                        body.getElementsByClass("info-list__row");
                // Lazy covers use data-src, with src as the fallback when it is blank. Spaces are
                // encoded before the URL is resolved.
                String lazyImageUrl = image.attr("data-src");
                tempMangaImageUrl =
                        AppHelper.resolveUrl(scandriptHost,
                                        (AppHelper.isBlank(lazyImageUrl) ? image.attr("src") : lazyImageUrl).replaceAll(" ",
                                                "%20"));
                if (descElement != null) {
                    tempMangaDescription = descElement.text().replaceAll(AppHelper.getStringRes(R.string.summary_label), "").trim();
                }
                // The rating keeps its previous value when the element is missing; otherwise "/5"
                // is appended to its text.
                tempMangaRate = rateElement != null ? rateElement.text().trim() + "/5" : tempMangaRate;
                // The author starts empty here rather than from its previous value.
                tempMangaAutor = "";
                for (int detailIndex = 0; detailIndex < mangaDetails.size(); detailIndex++) {
                    String viewTag = mangaDetails.get(detailIndex).text();
                    if (viewTag.startsWith("Vues")) {
                        tempMangaViews = viewTag.replace("Vues", "").trim();
                    }
                    if (viewTag.startsWith("Auteur(s)")) {
                        tempMangaAutor =
                                viewTag.replace("Auteur(s)", "").trim();
                    }
                    if (viewTag.startsWith("Genres")) {
                        tempMangaGenre =
                                viewTag.replace("Genres", "").trim();
                    }
                    if (viewTag.startsWith("Statut")) {
                        tempMangaStatus = viewTag.replace("Statut", "").trim();
                    }
                }
                try {
                    // As in template 2, the first date element gives the update time, and a
                    // failure stops chapter parsing with the chapters collected so far.
                    tempMangaUpdatedTime = body.getElementsByClass("chapter-item__date").first().text();
                    Element chapterList = doc.getElementsByClass("chapters-list").first();
                    for (Element item : chapterList.children()) {
                        if (item.getElementsByTag("a").size() != 0) {
                            Element link = item.getElementsByTag("a").first();
                            String name = link.text().trim();
                            String url = AppHelper.resolveUrl(scandriptHost,
                                            link.attr("href"));
                            String timeAgo = item.getElementsByClass("chapter-item__date").first().text();
                            MangaInfo.ChapterInfo chapterItem = new MangaInfo.ChapterInfo();
                            chapterItem.name = name;
                            chapterItem.link = url;
                            chapterItem.updateDate = timeAgo;
                            chapters.add(chapterItem);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (hostType == 9) {
                // ChapterFetcher parses template 9 and writes into mangaInfo directly. Its values
                // are copied into the locals so that the shared code below writes them back
                // unchanged.
                ChapterFetcher.parseSiteDetails(mangaInfo, resolvedHostUrl);
                // chapters receives the same chapter objects, so the clear and addAll below leave
                // the list holding them again.
                chapters.addAll(mangaInfo.chapterList);
                tempMangaDescription = mangaInfo.desc;
                tempMangaRate = mangaInfo.rate;
                tempMangaViews = mangaInfo.views;
                tempMangaGenre = mangaInfo.genres;
                tempMangaAutor = mangaInfo.author;
                tempMangaImageUrl = mangaInfo.imgLink;
                resolvedHostUrl = mangaInfo.link;
                tempMangaUpdatedTime = mangaInfo.updateDate;
                tempMangaStatus = mangaInfo.status;
                tempMangaLastChapterName = mangaInfo.chapter;
                tempMangaLastChapterUrl = mangaInfo.chapterLink;
            }
            if (chapters.size() > 0) {
                mangaInfo.chapterList.clear();
                mangaInfo.chapterList.addAll(chapters);
            }
            // All scraped fields are written together, and loadTime is set to now, so the 3-hour
            // check at the top skips the next call.
            mangaInfo.desc = tempMangaDescription;
            mangaInfo.rate = tempMangaRate;
            mangaInfo.views = tempMangaViews;
            mangaInfo.genres = tempMangaGenre;
            mangaInfo.author = tempMangaAutor;
            mangaInfo.imgLink = tempMangaImageUrl;
            mangaInfo.link = resolvedHostUrl;
            mangaInfo.updateDate = tempMangaUpdatedTime;
            mangaInfo.status = tempMangaStatus;
            mangaInfo.loadTime = System.currentTimeMillis();
            // isCompleted is set by whether matchesReservedLabel accepts the status text.
            mangaInfo.isCompleted = AppHelper.matchesReservedLabel(mangaInfo.status);
            if (mangaInfo.chapterList.size() > 0) {
                // The newest chapter, at index 0, gives the last chapter name and link. Its date
                // replaces the update date when it is not blank.
                tempMangaLastChapterName = mangaInfo.chapterList.get(0).name;
                tempMangaLastChapterUrl = mangaInfo.chapterList.get(0).link;
                String newUpdateTime = mangaInfo.chapterList.get(0).updateDate;
                if (!AppHelper.isBlank(newUpdateTime)) {
                    mangaInfo.updateDate = newUpdateTime;
                }
            }
            mangaInfo.chapter = tempMangaLastChapterName;
            mangaInfo.chapterLink = tempMangaLastChapterUrl;
            // With the info-host switch on, the serialized result is posted together with the
            // template of the final URL.
            if (AppHelper.useInfoHost) {
                String mangaInfoJson = MangaJsonStore.serializeManga(mangaInfo);
                AppHelper.postDataInBackground("MangaFrench", trimmedName,
                        hostTypeOf(resolvedHostUrl),
                        mangaInfoJson);
            }
            // Saves locally only for a non-blank name, a non-empty scrape and no existing entry,
            // so this method never updates an entry that already exists.
            if (!AppHelper.isBlank(trimmedName)
                    && chapters.size() > 0
                    && !MangaJsonStore.hasManga(trimmedName)) {
                MangaJsonStore.saveManga(mangaInfo);
            }
        }
    }

    /** Returns the image list of a chapter, from the cache host or by scraping the chapter page. */
    public List<MangaInfo.ImageInfo> fetchPageImages(String mangaName, String chapterName, String url) {
        // A non-empty list from the cache host is returned directly; nothing is scraped or posted.
        List<MangaInfo.ImageInfo> captchaVip = AppHelper.fetchImageList("MangaFrench", mangaName, chapterName, url);
        if (captchaVip != null && captchaVip.size() > 0) {
            return captchaVip;
        }
        // Filled from several threads on some hosts
        List<MangaInfo.ImageInfo> images = Collections.synchronizedList(new ArrayList<>());
        // Any failure while scraping is printed, and the images gathered up to that point are
        // posted and returned.
        try {
            // The same old-host rewrite as in updateMangaDetails: the origin becomes
            // bentomangaHost when the URL starts with any entry of oldHostList.
            String[] oldHosts = oldHostList.split(";");
            boolean resolvePath = false;
            int length = oldHosts.length;
            int path = 0;
            while (true) {
                if (path >= length) {
                    break;
                }
                if (url.startsWith(oldHosts[path])) {
                    resolvePath = true;
                    break;
                }
                path++;
            }
            if (resolvePath) {
                url = url.replaceFirst(hostPattern, bentomangaHost);
            }
            String rootUrl = AppHelper.extractBaseUrl(url, mainReferer);
            int hostType = hostTypeOf(url);
            if (hostType == 4) {
                // The first reading-content block must exist. Its img tags are the pages, in
                // document order.
                Iterator<Element> it = new HtmlSource(url).getDocumentFromFetch().body().getElementsByClass("reading-content").first().getElementsByTag("img").iterator();

                int index = 0;
                while (it.hasNext()) {
                    Element image = it.next();
                    // index counts every image, including ones isAllowedUrl rejects, so names
                    // follow document position. With three images and the second rejected, the
                    // kept pages are 1.jpg and 3.jpg.
                    index++;
                    String imageUrl = image.attr("data-src").trim();
                    if (imageUrl.isEmpty()) {
                        imageUrl = image.attr("src").trim();
                    }
                    String finalImageUrl = AppHelper.resolveUrl(rootUrl, imageUrl);
                    String fileName = (mangaName + "/" + chapterName + "/" + index + ".jpg").replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                    if (AppHelper.isAllowedUrl(finalImageUrl)) {
                        MangaInfo.ImageInfo imageInfo = new MangaInfo.ImageInfo();
                        imageInfo.name = fileName;
                        imageInfo.link = finalImageUrl;
                        imageInfo.iNum = index;
                        images.add(imageInfo);
                    }
                }
            } else if (hostType == 3) {
                // The html of the result fetched with the "/api/?id" argument is parsed as JSON.
                // Each entry of page_array is resolved against baseImagesUrl and then against
                // rootUrl.
                String haystack = new HtmlSource(url).getResult("/api/?id").html;
                JSONObject jsonObject = new JSONObject(haystack);
                String newRootUrl = AppHelper.resolveUrl(rootUrl, jsonObject.getString("baseImagesUrl"));
                JSONArray jsonArray = jsonObject.getJSONArray("page_array");
                for (int i = 0; i < jsonArray.length(); i++) {
                    String pageName = jsonArray.getString(i).trim();
                    // Numbering starts at 0 here, so the first page is 0.jpg with iNum 0.
                    String filePath = (mangaName + "/" + chapterName + "/" + i + ".jpg").replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                    String finalFilePath = AppHelper.resolveUrl(rootUrl, AppHelper.resolveUrl(newRootUrl, pageName));
                    MangaInfo.ImageInfo imageInfo = new MangaInfo.ImageInfo();
                    imageInfo.name = filePath;
                    imageInfo.link = finalFilePath;
                    imageInfo.iNum = i;
                    images.add(imageInfo);
                }
            } else if (hostType == 2) {
                Document doc = new HtmlSource(url).getDocumentFromFetch();
                Element body = doc.body();
                Element all = body.getElementById("all");
                Iterator<Element> it = all.getElementsByTag("img").iterator();

                int index = 0;
                while (it.hasNext()) {
                    Element image = it.next();
                    index++;
                    String imageUrl = image.attr("data-src").trim();
                    if (imageUrl.isEmpty()) {
                        imageUrl = image.attr("src").trim();
                    }
                    String finalImageUrl = AppHelper.resolveUrl(rootUrl, imageUrl);
                    String fileName = (mangaName + "/" + chapterName + "/" + index + ".jpg").replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                    // Images whose URL contains "/lelsc/IM_" are left out, as is any URL that
                    // isAllowedUrl rejects. The index still advances for them.
                    if (!finalImageUrl.contains("/lelsc/IM_") && AppHelper.isAllowedUrl(finalImageUrl)) {
                        MangaInfo.ImageInfo imageInfo = new MangaInfo.ImageInfo();
                        imageInfo.name = fileName;
                        imageInfo.link = finalImageUrl;
                        imageInfo.iNum = index;
                        images.add(imageInfo);
                    }
                }
            } else if (hostType == 1) {
                // The origin is swapped for japscanHost. The result's html is the reader page, and
                // result.url is used as the first image path.
                String japscanUrl = url.replaceFirst(hostPattern, japscanHost);
                HtmlSource.Result result = new HtmlSource(japscanUrl).loadContent(japscanImageHost);
                Document doc = Jsoup.parse(result.html);

                String imagePath = result.url;
                String firstFilePath = AppHelper.resolveUrl(japscanImageHost, imagePath);
                // The first page is added directly as 1.jpg with iNum 1. addImage resolves option
                // indices 1 and up.
                String firstFileName = (mangaName + "/" + chapterName + "/1.jpg").replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                MangaInfo.ImageInfo firstImage = new MangaInfo.ImageInfo();
                firstImage.name = firstFileName;
                firstImage.link = firstFilePath;
                firstImage.iNum = 1;
                images.add(firstImage);
                Elements pageOptions = doc.getElementById("pages").getElementsByTag("option");
                // The remaining pages are resolved in parallel
                ThreadPoolExecutor taskPool = new ThreadPoolExecutor(AppHelper.CORE_POOL_SIZE, Integer.MAX_VALUE, 3L, TimeUnit.MINUTES, new LinkedBlockingQueue<>());
                for (int i = 1; i < pageOptions.size(); i++) {
                    final int optionIndex = i;
                    taskPool.execute(() -> addImage(pageOptions, optionIndex, mangaName, chapterName, images));
                }
                // shutdown lets the queued pages finish. awaitTermination blocks for at most 5
                // minutes before the sort.
                taskPool.shutdown();
                taskPool.awaitTermination(5L, TimeUnit.MINUTES);
                // Orders the list by index, first page first, as the other hosts give it. The
                // pool threads add pages in completion order, so without this sort the order is
                // arbitrary.
                Collections.sort(images, (first, second) -> first.iNum - second.iNum);

                // Incomplete chapters are dropped
                if (images.size() < pageOptions.size()) {
                    // A complete chapter holds pageOptions.size() images: the first page plus one
                    // for each option from index 1. With 20 options and one failed page, 19 images
                    // are present and all of them are discarded.
                    images.clear();
                }
            } else if (hostType == 9) {
                // ChapterFetcher fetches template 9 after the URL is moved to ninemangaHost.
                images.addAll(ChapterFetcher.fetchPagesParallel(
                        mangaName, chapterName,
                        url.replaceFirst(hostPattern, ninemangaHost)));
            } else {
                // Any other template, 0 included, uses the first host configured for that type and
                // reads the img tags inside #all.
                String hostUrl = hostForType(hostType, rootUrl);
                String pageUrl = url.replaceFirst(hostPattern, hostUrl);
                Element content = new HtmlSource(pageUrl).getDocumentFromFetch().body();
                Elements pageImages = content.getElementById("all").getElementsByTag("img");
                // If the first image has no data-src, the URLs are taken from the raw HTML
                // instead.
                if (pageImages.first() == null || AppHelper.isBlank(pageImages.first().attr("data-src"))) {
                    // The image URLs are only present in the page's scripts
                    String html = content.html();
                    int startUrl = html.indexOf("\"data-src\", \"");
                    int imageIndex = 0;
                    int endUrl;
                    for (; startUrl > 0; startUrl = html.indexOf("\"data-src\", \"", endUrl)) {
                        // 13 is the length of the searched marker (quote, data-src, quote, comma,
                        // space, quote), so startUrl lands on the URL's first character. The URL
                        // runs to the next double quote. The scan resumes from that quote and
                        // stops when indexOf returns -1.
                        startUrl += 13;
                        endUrl = html.indexOf("\"", startUrl);
                        imageIndex++;
                        String imageUrl = AppHelper.resolveUrl(hostUrl, html.substring(startUrl, endUrl).trim());
                        String filePath = (mangaName + "/" + chapterName + "/" + imageIndex + ".jpg").replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                        if (AppHelper.isAllowedUrl(imageUrl)) {
                            MangaInfo.ImageInfo imageInfo = new MangaInfo.ImageInfo();
                            imageInfo.name = filePath;
                            imageInfo.link = imageUrl;
                            imageInfo.iNum = imageIndex;
                            images.add(imageInfo);
                        }
                    }
                } else {
                    // Otherwise each img's data-src is used, numbered from 1. Rejected URLs still
                    // use up a number.
                    int imageIndex = 0;
                    for (Element image : pageImages) {
                        imageIndex++;
                        String imageUrl = AppHelper.resolveUrl(hostUrl, image.attr("data-src").trim());
                        String filePath = (mangaName + "/" + chapterName + "/" + imageIndex + ".jpg").replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                        if (AppHelper.isAllowedUrl(imageUrl)) {
                            MangaInfo.ImageInfo imageInfo = new MangaInfo.ImageInfo();
                            imageInfo.name = filePath;
                            imageInfo.link = imageUrl;
                            imageInfo.iNum = imageIndex;
                            images.add(imageInfo);
                        }
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // With the switch on, the list is serialized and posted, even when it is empty because
        // scraping failed.
        if (AppHelper.useHost) {
            String genres = MangaJsonStore.serializeImageList(images);
            AppHelper.postDataAsync("MangaFrench", mangaName, chapterName, genres
            );
        }
        return images;
    }

    // Builds the list of all mangas: from the remote list host if enabled, else by scraping every
    // host's list pages. Titles are merged by name and blocked titles are removed.
    public List<MangaInfo> loadMangaList() {
        // The whole method holds the class lock, so only one list load runs at a time. Other
        // callers block until the load finishes, then see the filled list.
        synchronized (MangaSiteScraper.class) {
        // An empty list with mangaLoaded still set means a load is flagged as running. The loop
        // polls once a second for up to 120,000 ms (two minutes), then returns the list as it
        // stands, which may still be empty. An exception while sleeping falls through to a fresh
        // load.
        if (AppHelper.mangaList.size() == 0 && AppHelper.mangaLoaded) {
            // Another call is loading the list: wait up to two minutes for it
            int elapsedTime = 0;
            int maxWaitTime = 120000;
            try {
                while (elapsedTime < maxWaitTime && AppHelper.mangaLoaded) {
                    Thread.sleep(1000L);
                    elapsedTime += 1000;
                }
                return AppHelper.mangaList;
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        if (AppHelper.mangaList.size() == 0) {
            // Marks the load as running. The flag is cleared on the early return below and at the
            // end of the method.
            AppHelper.mangaLoaded = true;
            try {
                if (AppHelper.useListHost) {
                    // MANGA_LIST_URL receives the source name and the first list link with its
                    // spaces encoded. The request times out after 20,000 ms.
                    String remoteUrl =
                            String.format(AppHelper.MANGA_LIST_URL,
                                    "MangaFrench",
                                    AppHelper.urlEncodeSpaces(mangaListLinks[0]));
                    String remoteResponse =
                            AppHelper.fetchUrlWithTimeout(remoteUrl,
                                    20000);
                    if (remoteResponse != null && !remoteResponse.isEmpty()) {
                        List<MangaInfo> remoteMangaList = MangaJsonStore.parseMangaList(remoteResponse);
                        if (remoteMangaList != null && remoteMangaList.size() > 0) {
                            // Passing the list through a HashSet drops entries that MangaInfo's
                            // equals treats as the same. The list is then sorted by name with
                            // case-sensitive compareTo.
                            Set<MangaInfo> mangaSet = new HashSet<>();
                            mangaSet.addAll(remoteMangaList);
                            AppHelper.mangaList.clear();
                            AppHelper.mangaList.addAll(mangaSet);
                            Collections.sort(AppHelper.mangaList, (first, second) -> first.name.compareTo(second.name));
                            // Blocked names are matched exactly against entry names, and matching
                            // entries are removed.
                            List blockedItems = AppHelper.getInstance().getPrefsHelper().getStringList("BLOCK");
                            List blockedItemsToRemove = new ArrayList();
                            for (MangaInfo entry : AppHelper.mangaList) {
                                if (blockedItems.contains(entry.name)) {
                                    blockedItemsToRemove.add(entry);
                                }
                            }
                            AppHelper.mangaList.removeAll(blockedItemsToRemove);
                            AppHelper.mangaLoaded = false;
                            // This path clears mangaLoaded and returns before any host is scraped.
                            return AppHelper.mangaList;
                        }
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            // Maps each host URL to the list scraped from it. It is filled host by host, then
            // merged in mangaHosts order below.
            Map hostMangaListMap = new HashMap();
            for (int hostIndex = 0; hostIndex < mangaListLinks.length; hostIndex++) {
                try {
                    // Filled from several threads on some hosts
                    List<MangaInfo> hostMangaList = Collections.synchronizedList(new ArrayList<>());
                    String hostUrl = mangaHosts[hostIndex];
                    // Removing %d turns a format into a plain URL, so mangaListLinks[0], a limit
                    // format, ends with an empty limit value. Hosts with an empty link are
                    // skipped.
                    String listUrl = mangaListLinks[hostIndex].replace("%d", "");
                    if (!AppHelper.isBlank(listUrl)) {
                        Element doc =
                                new HtmlSource(listUrl).getDocumentFromFetch();
                        int remoteTemplate = hostTypes[hostIndex];
                        // The template picks the parser. Template 1 reads cover-image links with
                        // numeric paging, 2 reads every anchor on the page, 3 reads manga cards
                        // with paginator paging, and 4 reads post titles with /page/N/ paging. Any
                        // other number reads every anchor, like template 2.
                        if (remoteTemplate != 1) {
                            if (remoteTemplate != 2) {
                                if (remoteTemplate != 3) {
                                    if (remoteTemplate == 4) {
                                        boolean isNewTemplate = false;
                                        // When a plain fetch shows no post titles, the page is
                                        // reloaded through the script loader, and the pooled pages
                                        // are then loaded the same way.
                                        if (doc.getElementsByClass("post-title font-title").size() == 0) {
                                            doc = new HtmlSource(listUrl).getDocumentForScript("post-title font-title");
                                            isNewTemplate = true;
                                        }
                                        // With an unbounded queue, no thread beyond CORE_POOL_SIZE
                                        // is started, whatever the second argument.
                                        ThreadPoolExecutor postExecutor = new ThreadPoolExecutor(AppHelper.CORE_POOL_SIZE, AppHelper.QUEUE_SIZE, 1L, TimeUnit.MINUTES, new LinkedBlockingQueue<>());
                                        // The page count comes from the last-page link's href,
                                        // with everything up to "/page/" and any slashes removed:
                                        // ".../page/57/" yields 57. A missing pagination block
                                        // throws, and the host is skipped.
                                        String paginationHtml = doc.getElementsByClass("wp-pagenavi").first().getElementsByClass("last").first().attr("href").replaceAll(".*/page/", "").replace("/", "");
                                        // At least 200 pages are requested
                                        int maxPage = 200;
                                        // The count can only raise the floor: 57 keeps 200 pages
                                        // and 350 gives 350. Pages 2 to maxPage are queued either
                                        // way.
                                        if (StringUtil.isNumeric(paginationHtml)) {
                                            int lastPage = Integer.parseInt(paginationHtml);
                                            if (200 < lastPage) {
                                                maxPage = lastPage;
                                            }
                                        }
                                        Iterator<Element> postIterator = doc.getElementsByClass("post-title font-title").iterator();

                                        while (postIterator.hasNext()) {
                                            Element linkElement = postIterator.next().getElementsByTag("a").first();
                                            String mangaTitle = AppHelper.getElementText(linkElement, "");
                                            String mangaHrefLink = AppHelper.getElementAttr(linkElement, "href");
                                            MangaInfo mangaItem = new MangaInfo();
                                            mangaItem.name = mangaTitle.trim();
                                            mangaItem.link = mangaHrefLink;
                                            if (!AppHelper.isBlank(mangaItem.name)) {
                                                hostMangaList.add(mangaItem);
                                            }
                                        }
                                        for (int i = 2; i <= maxPage; i++) {
                                            // Each page URL is the list URL plus "page/N/", so the
                                            // list URL must end with a slash.
                                            String pageUrl = listUrl + "page/" + i + "/";
                                            final boolean finalIsNewTemplate = isNewTemplate;
                                            postExecutor.execute(() -> collectPostTitles(finalIsNewTemplate, pageUrl, hostMangaList));
                                        }
                                        postExecutor.shutdown();
                                        // Waits up to 5 minutes for the queued pages. Whatever
                                        // they have added by then is stored for this host.
                                        postExecutor.awaitTermination(5L, TimeUnit.MINUTES);
                                    } else {
                                        for (Element anchor : doc.getElementsByTag("a")) {
                                            MangaInfo mangaInfo = new MangaInfo();
                                            mangaInfo.name = anchor.text().trim();
                                            mangaInfo.link = anchor.attr("href").trim();
                                            // Anchors without an href are skipped, and relative
                                            // hrefs are resolved against the host.
                                            if (!mangaInfo.link.isEmpty()) {
                                                mangaInfo.link = AppHelper.resolveUrl(hostUrl, mangaInfo.link);
                                                if (!AppHelper.isBlank(mangaInfo.name)) {
                                                    hostMangaList.add(mangaInfo);
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    ThreadPoolExecutor headerExecutor = new ThreadPoolExecutor(AppHelper.CORE_POOL_SIZE, AppHelper.QUEUE_SIZE, 1L, TimeUnit.MINUTES, new LinkedBlockingQueue<>());
                                    // The page count comes from the paginator's data-max_limit. It
                                    // stays at 1 when the value is missing, non-numeric or below
                                    // 2.
                                    int pageCount = 1;
                                    Element nextPageElement = doc.getElementsByClass("paginator").first();
                                    if (nextPageElement != null) {
                                        String maxLimit = AppHelper.getElementAttr(nextPageElement, "data-max_limit");
                                        if (StringUtil.isNumeric(maxLimit)) {
                                            pageCount = Integer.parseInt(maxLimit);
                                            if (1 >= pageCount) {
                                                pageCount = 1;
                                            }
                                        }
                                    }
                                    Iterator<Element> mangaItemIterator = doc.getElementById("mangas_content").getElementsByClass("manga").iterator();
                                    while (mangaItemIterator.hasNext()) {
                                        Element mangaElement = mangaItemIterator.next();
                                        Element mangaHeader = mangaElement.getElementsByClass("manga_header").first();
                                        Element mangaAnchor = mangaElement.getElementsByTag("a").first();
                                        String mangaTitle = AppHelper.getElementText(mangaHeader, "");
                                        String mangaHrefLink = AppHelper.getElementAttr(mangaAnchor, "href");
                                        String mangaLinkVip = AppHelper.resolveUrl(mainReferer, mangaHrefLink);
                                        MangaInfo mangaItem = new MangaInfo();
                                        mangaItem.name = mangaTitle.trim();
                                        mangaItem.link = mangaLinkVip;
                                        if (!AppHelper.isBlank(mangaItem.name)) {
                                            hostMangaList.add(mangaItem);
                                        }
                                    }
                                    // Page URLs are the list URL with the number appended, from 2
                                    // up to pageCount - 1. With data-max_limit 5, pages 2, 3 and 4
                                    // are queued.
                                    for (int i = 2; i < pageCount; i++) {
                                        String pageUrl = listUrl + i;
                                        headerExecutor.execute(() -> collectMangaHeaders(pageUrl, hostMangaList));
                                    }
                                    headerExecutor.shutdown();
                                    headerExecutor.awaitTermination(5L, TimeUnit.MINUTES);
                                }
                            } else {
                                for (Element urlElement : doc.getElementsByTag("a")) {
                                    MangaInfo mangaInfo = new MangaInfo();
                                    mangaInfo.name = urlElement.text().trim();
                                    mangaInfo.link = urlElement.attr("href").trim();
                                    if (!mangaInfo.link.isEmpty()) {
                                        mangaInfo.link =
                                                AppHelper.resolveUrl(hostUrl, mangaInfo.link);
                                        if (!AppHelper.isBlank(mangaInfo.name)) {
                                            hostMangaList.add(mangaInfo);
                                        }
                                    }
                                }
                            }
                        } else {
                            ThreadPoolExecutor imageLinkExecutor = new ThreadPoolExecutor(AppHelper.CORE_POOL_SIZE, AppHelper.QUEUE_SIZE, 1L, TimeUnit.MINUTES, new LinkedBlockingQueue<>());
                            // The highest all-digit page-link text on the first page sets
                            // lastPage: links reading 1, 2, 3 and 40 give 40. Non-numeric links
                            // such as arrows are ignored.
                            Iterator<Element> pageIterator = doc.getElementsByClass("page-link").iterator();
                            int lastPage = 1;

                            while (pageIterator.hasNext()) {
                                String pagingItem = pageIterator.next().text().trim();
                                if (!pagingItem.isEmpty() && TextUtils.isDigitsOnly(pagingItem) && lastPage < Integer.valueOf(pagingItem).intValue()) {
                                    lastPage = Integer.valueOf(pagingItem);
                                }
                            }

                            Iterator<Element> imageIterator = doc.getElementsByClass("img-fluid").iterator();

                            while (imageIterator.hasNext()) {
                                Element imageLink = imageIterator.next().parent();
                                MangaInfo mangaInfo = new MangaInfo();
                                mangaInfo.name = imageLink.parent().text().trim();
                                mangaInfo.link = imageLink.attr("href").trim();
                                mangaInfo.link = AppHelper.resolveUrl(hostUrl, mangaInfo.link);
                                if (!AppHelper.isBlank(mangaInfo.name)) {
                                    hostMangaList.add(mangaInfo);
                                }
                            }

                            // The last page's paginator may reveal further pages
                            Iterator<Element> lastPageIterator = (new HtmlSource(listUrl + lastPage)).getDocumentFromFetch().body().getElementsByClass("page-link").iterator();

                            // The last page found so far is fetched, and its links can raise
                            // lastPage. If this fetch throws, the host is skipped and nothing from
                            // it is kept.
                            while (lastPageIterator.hasNext()) {
                                String pagingItem = lastPageIterator.next().text().trim();
                                if (!pagingItem.isEmpty() && TextUtils.isDigitsOnly(pagingItem) && lastPage < Integer.valueOf(pagingItem).intValue()) {
                                    lastPage = Integer.valueOf(pagingItem);
                                }
                            }
                            for (int i = 2; i <= lastPage; i++) {
                                // Page URLs use the raw mangaListLinks entry with the number
                                // appended, not the listUrl with %d removed. Pages 2 to lastPage
                                // are queued.
                                final String newUrl = mangaListLinks[hostIndex] + i;
                                imageLinkExecutor.execute(() -> collectImageLinks(newUrl, hostUrl, hostMangaList));
                            }
                            imageLinkExecutor.shutdown();
                            imageLinkExecutor.awaitTermination(5L, TimeUnit.MINUTES);
                        }
                        // Only hosts that reach this line take part in the merge; a host whose
                        // parsing throws is left out.
                        hostMangaListMap.put(hostUrl, hostMangaList);
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

            try {
                List mergedMangaList = new ArrayList();
                // The merge walks mangaHosts in order. When two hosts list the same name, compared
                // ignoring case, the entry from the earlier host is kept. Entries with a blank
                // name or link are dropped.
                for (String mangaHost : mangaHosts) {
                    if (hostMangaListMap.containsKey(mangaHost)) {
                        for (MangaInfo mangaEntry : (List<MangaInfo>) hostMangaListMap.get(mangaHost)) {
                            if (mangaEntry != null && !AppHelper.isBlank(mangaEntry.name) && !AppHelper.isBlank(mangaEntry.link)) {
                                boolean idExists = false;
                                Iterator mergedIterator = mergedMangaList.iterator();
                                while (true) {
                                    if (mergedIterator.hasNext()) {
                                        if (((MangaInfo) mergedIterator.next()).name.equalsIgnoreCase(mangaEntry.name)) {
                                            idExists = true;
                                            break;
                                        }
                                    } else {
                                        break;
                                    }
                                }
                                if (!idExists) {
                                    mergedMangaList.add(mangaEntry);
                                }
                            }
                        }
                    }
                }
                // As on the remote path, the merged list goes through a HashSet and is then sorted
                // by name.
                Set mergedSet = new HashSet();
                mergedSet.addAll(mergedMangaList);
                AppHelper.mangaList.clear();
                AppHelper.mangaList.addAll(mergedSet);
                Collections.sort(AppHelper.mangaList, (first, second) -> first.name.compareTo(second.name));
            } catch (Throwable e) {
                e.printStackTrace();
            }
            try {
                // As on the remote path, blocked names are removed by exact match.
                List blockedNames = AppHelper.getInstance().getPrefsHelper().getStringList("BLOCK");
                if (blockedNames.size() > 0) {
                    List itemsToRemove = new ArrayList();
                    for (MangaInfo listedManga : AppHelper.mangaList) {
                        if (blockedNames.contains(listedManga.name)) {
                            itemsToRemove.add(listedManga);
                        }
                    }
                    AppHelper.mangaList.removeAll(itemsToRemove);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        // Every path except the two early returns ends here. It clears mangaLoaded and returns the
        // shared list itself, not a copy.
        AppHelper.mangaLoaded = false;
        return AppHelper.mangaList;
        }
    }

    /**
     * Downloads the remote settings file and applies its keys: hosts, URL formats, templates,
     * request headers and feature switches.
     */
    public void parseSettings() {
        // The file is fetched with a 5,000 ms timeout and read line by line. Each line is tested
        // against every key, and a key's value is everything after its colon.
        String frenchContent = AppHelper.fetchUrlWithTimeout(MangaSiteScraper.frenchPath, 5000);
        for (String token : frenchContent.split("\n")) {
            if (token.startsWith("EXCEPT_LINK:")) {
                AppHelper.BLOCKED_HOSTS = token.substring("EXCEPT_LINK:".length());
            }
            if (token.startsWith("EXCEPT_TEXT:")) {
                AppHelper.TITLE_MARKER = token.substring("EXCEPT_TEXT:".length());
            }
            if (token.startsWith("USER_AGENT:")) {
                String userAgent = token.substring("USER_AGENT:".length());
                // The user agent is registered for the current mainReferer, so a HOST_URL_CHANGE
                // line later in the file does not move it.
                AppHelper.putUserAgent(MangaSiteScraper.mainReferer, userAgent);
            }
            if (token.startsWith("HOST_X_REQUEST:")) {
                AppHelper.EMPTY_TEXT = token.substring("HOST_X_REQUEST:".length());
            }
            if (token.startsWith("STRING_CAPCHA:")) {
                AppHelper.CAPTCHA_PATH = token.substring("STRING_CAPCHA:".length());
            }
            if (token.startsWith("STRING_5SECOND:")) {
                AppHelper.CLOUDFLARE_MARKERS = token.substring("STRING_5SECOND:".length());
            }
            if (token.startsWith("USE_HOME_TEMPLATE:")) {
                MangaSiteScraper.homeTemplate = token.substring("USE_HOME_TEMPLATE:".length());
            }
            if (token.startsWith("LIST_HOME_TEMPLATE:")) {
                MangaSiteScraper.listHomeTemplate = token.substring("LIST_HOME_TEMPLATE:".length());
            }
            if (token.startsWith("NUMBER_PAGE:")) {
                AppHelper.DEFAULT_PAGE_SIZE_TEXT = token.substring("NUMBER_PAGE:".length());
            }
            if (token.startsWith("HOST_REPLACE:")) {
                AppHelper.hostReplace = token.substring("HOST_REPLACE:".length());
            }
            if (token.startsWith("SHOW_SPLASH_ADS:")) {
                // A switch is on only when its value equals YES, ignoring case; any other value
                // turns it off.
                AppHelper.showSplashAds = token.substring("SHOW_SPLASH_ADS:".length())
                        .equalsIgnoreCase("YES");
            }
            if (token.startsWith("HTTP_ACCEPT:")) {
                AppHelper.ACCEPT_HEADER = token.substring("HTTP_ACCEPT:".length());
            }
            if (token.startsWith("HTTP_ACCEPT_LANGUAGE:")) {
                AppHelper.ACCEPT_ALL = token.substring("HTTP_ACCEPT_LANGUAGE:".length());
            }
            if (token.startsWith("USE_HOST:")) {
                AppHelper.useHost = token.substring("USE_HOST:".length())
                        .equalsIgnoreCase("YES");
            }
            if (token.startsWith("USE_INFO_HOST:")) {
                AppHelper.useInfoHost = token.substring("USE_INFO_HOST:".length())
                        .equalsIgnoreCase("YES");
            }
            if (token.startsWith("USE_HOST_UPDATED:")) {
                AppHelper.useHostUpdated = token.substring("USE_HOST_UPDATED:".length())
                        .equalsIgnoreCase("YES");
            }
            if (token.startsWith("USE_LIST_HOST:")) {
                AppHelper.useListHost = token.substring("USE_LIST_HOST:".length())
                        .equalsIgnoreCase("YES");
            }
            if (token.startsWith("USE_HOST_REDIRECT:")) {
                AppHelper.useHostRedirect = token.substring("USE_HOST_REDIRECT:".length())
                        .equalsIgnoreCase("YES");
            }
            if (token.startsWith("USE_HOST_WEB:")) {
                AppHelper.useHostWeb = token.substring("USE_HOST_WEB:".length())
                        .equalsIgnoreCase("YES");
            }
            if (token.startsWith("USE_HOME_HOST:")) {
                AppHelper.useHomeHost = token.substring("USE_HOME_HOST:".length())
                        .equalsIgnoreCase("YES");
            }
            if (token.startsWith("USE_DETAIL_HOST:")) {
                AppHelper.useDetailHost = token.substring("USE_DETAIL_HOST:".length())
                        .equalsIgnoreCase("YES");
            }
            if (token.startsWith("AUTO_SYNC:")) {
                AppHelper.autoSync = token.substring("AUTO_SYNC:".length())
                        .equalsIgnoreCase("YES");
            }
            if (token.startsWith("API_GET_IMAGE:")) {
                // A blank value keeps the current mode.
                String apiImageVal = token.substring("API_GET_IMAGE:".length()).trim();
                if (apiImageVal.length() > 0) {
                    apiGetImageMode = Integer.parseInt(apiImageVal);
                }
            }
            if (token.startsWith("USE_INTERCEPT:")) {
                AppHelper.useIntercept = token.substring("USE_INTERCEPT:".length())
                        .equalsIgnoreCase("YES");
            }
            if (token.startsWith("HOST_LIST_OLD:")) {
                MangaSiteScraper.oldHostList = token.substring("HOST_LIST_OLD:".length());
            }
            if (token.startsWith("CHECK_VALID_DATA:")) {
                AppHelper.checkValidData = token.substring("CHECK_VALID_DATA:".length())
                        .equalsIgnoreCase("YES");
            }
            if (token.startsWith("HOST_FORMAT_OLD:")) {
                // hostPattern and oldHostList are read when a HOST_URL_CHANGE line is handled, so
                // their lines must come earlier in the file to apply to that rewrite.
                MangaSiteScraper.hostPattern = token.substring("HOST_FORMAT_OLD:".length());
            }
            if (token.startsWith("HOST_URL_CHANGE_9:")) {
                MangaSiteScraper.ninemangaHost = token.substring("HOST_URL_CHANGE_9:".length());
            }
            if (token.startsWith("HOST_URL_CHANGE:")) {
                // Moves the host and each derived URL field to the new origin through hostPattern.
                // searchParam holds no origin, so hostPattern leaves it unchanged.
                String newBentomangaHost = token.substring("HOST_URL_CHANGE:".length());
                MangaSiteScraper.bentomangaHost = newBentomangaHost;
                MangaSiteScraper.bentomangaListFormat = MangaSiteScraper.bentomangaListFormat
                        .replaceFirst(MangaSiteScraper.hostPattern, newBentomangaHost);
                MangaSiteScraper.bentomangaRootUrl = MangaSiteScraper.bentomangaRootUrl
                        .replaceFirst(MangaSiteScraper.hostPattern,
                                MangaSiteScraper.bentomangaHost);
                MangaSiteScraper.mainReferer = MangaSiteScraper.mainReferer
                        .replaceFirst(MangaSiteScraper.hostPattern,
                                MangaSiteScraper.bentomangaHost);
                MangaSiteScraper.bentomangaApiFormat = MangaSiteScraper.bentomangaApiFormat
                        .replaceFirst(MangaSiteScraper.hostPattern,
                                MangaSiteScraper.bentomangaHost);
                MangaSiteScraper.searchParam = MangaSiteScraper.searchParam
                        .replaceFirst(MangaSiteScraper.hostPattern,
                                MangaSiteScraper.bentomangaHost);
                MangaSiteScraper.bentomangaArtistFormat = MangaSiteScraper.bentomangaArtistFormat
                        .replaceFirst(MangaSiteScraper.hostPattern,
                                MangaSiteScraper.bentomangaHost);
                MangaSiteScraper.bentomangaLatestFormat = MangaSiteScraper.bentomangaLatestFormat
                        .replaceFirst(MangaSiteScraper.hostPattern,
                                MangaSiteScraper.bentomangaHost);
                // Example: if oldHostList lists two origins, a mangaHosts or mangaListLinks entry
                // starting with either one is moved to the new origin. hostTypeOf then finds the
                // new origin with the entry's original template.
                String[] oldHostsSet = MangaSiteScraper.oldHostList.split(";");
                for (int oldHostIndex = 0; oldHostIndex < oldHostsSet.length; oldHostIndex++) {
                    for (int mangaHostsIndex = 0; mangaHostsIndex < MangaSiteScraper.mangaHosts.length; mangaHostsIndex++) {
                        if (MangaSiteScraper.mangaHosts[mangaHostsIndex].startsWith(oldHostsSet[oldHostIndex])) {
                            MangaSiteScraper.mangaHosts[mangaHostsIndex] = MangaSiteScraper.mangaHosts[mangaHostsIndex]
                                    .replaceFirst(MangaSiteScraper.hostPattern,
                                            MangaSiteScraper.bentomangaHost);
                        }
                    }
                    for (int listLinksIndex = 0; listLinksIndex < MangaSiteScraper.mangaListLinks.length; listLinksIndex++) {
                        if (MangaSiteScraper.mangaListLinks[listLinksIndex].startsWith(oldHostsSet[oldHostIndex])) {
                            MangaSiteScraper.mangaListLinks[listLinksIndex] = MangaSiteScraper.mangaListLinks[listLinksIndex]
                                    .replaceFirst(MangaSiteScraper.hostPattern,
                                            MangaSiteScraper.bentomangaHost);
                        }
                    }
                }
            }
            if (token.startsWith("HOST_API:")) {
                MangaSiteScraper.bentomangaApiFormat = token.substring("HOST_API:".length());
            }
            if (token.startsWith("HOST_LICENSE:")) {
                MangaSiteScraper.japscanHost = token.substring("HOST_LICENSE:".length());
            }
            if (token.startsWith("HOST_IMG_LICENSE:")) {
                MangaSiteScraper.japscanImageHost = token.substring("HOST_IMG_LICENSE:".length());
            }
            if (token.startsWith("LIST_MANGA_HOST:")) {
                // Replaces the whole host array. The link and template arrays are matched by
                // index, so LIST_MANGA_LINK and LIST_MANGA_TEMPLATE must list the same hosts in
                // the same order.
                MangaSiteScraper.mangaHosts = token.substring("LIST_MANGA_HOST:".length()).split(";");
            }
            if (token.startsWith("LIST_MANGA_LINK:")) {
                MangaSiteScraper.mangaListLinks = token.substring("LIST_MANGA_LINK:".length()).split(";");
            }
            if (token.startsWith("LIST_MANGA_BLOCK:")) {
                // Each listed name missing from the stored BLOCK list is added, and the list is
                // written back; loadMangaList removes these names from the manga list.
                List blockedNames = Arrays.asList(token.substring("LIST_MANGA_BLOCK:".length()).split(";"));
                if (blockedNames.size() > 0) {
                    ArrayList blockElements = AppHelper.getInstance().getPrefs(AppHelper.getInstance().getCurrentActivity()).getStringList("BLOCK");
                    Iterator it = blockedNames.iterator();

                    while (it.hasNext()) {
                        String name = (String) it.next();
                        if (!blockElements.contains(name)) {
                            blockElements.add(name);
                        }
                    }
                    AppHelper.getInstance().getPrefs(AppHelper.getInstance().getCurrentActivity()).putStringList("BLOCK", blockElements);
                }
            }
            if (token.startsWith("LIST_MANGA_TEMPLATE:")) {
                String[] templateArr = token.substring("LIST_MANGA_TEMPLATE:".length()).split(";");
                try {
                    // The new array is assigned only after every entry parses, so a single
                    // non-numeric entry leaves hostTypes unchanged.
                    int[] parsedTypes = new int[templateArr.length];
                    for (int i = 0; i < parsedTypes.length; i++) {
                        parsedTypes[i] = Integer.parseInt(templateArr[i]);
                    }
                    MangaSiteScraper.hostTypes = parsedTypes;
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            if (token.startsWith("CONTAINS_TEXT:")) {
                AppHelper.HTML_END_MARKER = token.substring("CONTAINS_TEXT:".length());
            }
            if (token.startsWith("UNCONTAINS_TEXT:")) {
                AppHelper.MOVING_MESSAGE = token.substring("UNCONTAINS_TEXT:".length());
            }
            if (token.startsWith("LINK:")) {
                MangaSiteScraper.linkText = token.substring("LINK:".length());
            }
        }
        // The home template is the first listed one whose host is reachable
        String[] templates = listHomeTemplate.split(";");
        // For "3;4;9" the template-3 host is checked first. A template with no configured host
        // gets "" and is skipped, and a non-numeric entry is printed and skipped. If no listed
        // template has a reachable host, homeTemplate keeps its earlier value.
        for (String template : templates) {
            try {
                String templateHost =
                        hostForType(Integer.parseInt(template), "");
                if (!AppHelper.isBlank(templateHost) && AppHelper.isReachable(templateHost)) {
                    homeTemplate = template;
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Reloads a stored manga and flags it when its newest chapter changed.
    public boolean syncMangaState(String mangaName) {
        try {
            // Any exception, such as a stored manga with no chapters after the update, is printed
            // and the result is false.
            MangaInfo manga = MangaJsonStore.loadManga(mangaName);
            // Mangas already marked new or completed are not refreshed, and the method reports
            // true for them.
            if (manga.isNew || manga.isCompleted) {
                return true;
            } else if (manga.link.isEmpty()) {
                return false;
            } else {
                // hasScript is true, so template-4 pages go through the script loader.
                // updateMangaDetails saves only when the store has no entry under the name, so
                // when an entry exists, the copy loaded below still holds the previous chapters.
                updateMangaDetails(mangaName, manga, manga.link, true);
                String lastChapterName = manga.chapterList.get(0).name;

                MangaInfo storedManga = MangaJsonStore.loadManga(mangaName);
                if (storedManga.chapterList.size() > 0) {
                    // A different first chapter name, compared ignoring case, means a new chapter:
                    // the manga is merged with existing data, flagged new and saved. A stored copy
                    // with no chapters also counts as new.
                    if (!lastChapterName.isEmpty() && !lastChapterName.equalsIgnoreCase(storedManga.chapterList.get(0).name)) {
                        manga = AppHelper.getInstance().mergeMangaInfo(manga);
                        manga.isNew = true;
                        MangaJsonStore.saveManga(manga);
                    }
                } else {
                    manga = AppHelper.getInstance().mergeMangaInfo(manga);
                    manga.isNew = true;
                    MangaJsonStore.saveManga(manga);
                }
                // The update date is saved under the name whether or not the manga became new.
                AppHelper.saveDate(AppHelper.getInstance().getCurrentActivity(), mangaName, manga.updateDate);
                // Whether this sync marked the manga new.
                return manga.isNew;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    // Restores account data: the shelves, the stored manga entries and the plain preference values.
    public void importPreferences(HashMap<String, ?> allDataPost, ProgressListener listener) {
        // A null map returns before anything is read or written.
        if (allDataPost == null) return;

        try {
            // The five shelf lists are merged only while the keep-menu flag is unset; syncAccount
            // clears that flag after a successful backup.
            if (!AppHelper.getInstance().isKeepMenu(MyApplication.getContext())) {
                AppHelper.getInstance().mergeStringList(allDataPost, "FAVORITES");
                AppHelper.getInstance().mergeStringList(allDataPost, "FOLLOW");
                AppHelper.getInstance().mergeStringList(allDataPost, "BLOCK");
                AppHelper.getInstance().mergeStringList(allDataPost, "DOWNLOAD");
                AppHelper.getInstance().mergeStringList(allDataPost, "RECENT");
            }
            if (listener != null) {
                // Progress runs in two halves: 50 after the shelves, then 50 plus the share of
                // keys processed.
                listener.onProgressUpdate(50);
            }

            // The union of the five shelves, after the merge, decides which MANGA- entries are
            // restored. Entries for titles on no shelf are skipped.
            List<String> existingTitles = AppHelper.getInstance().getPrefsHelper().getStringList("FAVORITES");
            existingTitles.addAll(AppHelper.getInstance().getPrefsHelper().getStringList("FOLLOW"));
            existingTitles.addAll(AppHelper.getInstance().getPrefsHelper().getStringList("BLOCK"));
            existingTitles.addAll(AppHelper.getInstance().getPrefsHelper().getStringList("DOWNLOAD"));
            existingTitles.addAll(AppHelper.getInstance().getPrefsHelper().getStringList("RECENT"));

            // All writes go to one editor and are stored by the single commit at the end. An
            // exception that reaches the outer catch therefore discards every staged change.
            SharedPreferences.Editor editor = AppHelper.getInstance().getPrefsHelper().edit();
            int totalKeys = allDataPost.keySet().size();
            int processed = 0;

            for (String key : allDataPost.keySet().toArray(new String[0])) {
                Object value = allDataPost.get(key);

                if (key.startsWith("MANGA-")) {
                    String titleFromKey = key.replaceFirst("MANGA-", "");
                    if (existingTitles.contains(titleFromKey)) {
                        String rawJson = (String) value;
                        try {
                            String cleanTitle = key.replaceFirst("MANGA-", "");
                            List<String> downloads = AppHelper.getInstance().getPrefsHelper().getStringList("DOWNLOAD");

                            // A stored manga is replaced unless it is downloaded; a missing one is stored as is
                            boolean isExisting = MangaJsonStore.hasManga(cleanTitle);
                            // A manga already stored locally is replaced by the parsed copy unless
                            // it is on the DOWNLOAD shelf. A title not yet stored gets the raw
                            // JSON under its MANGA- key.
                            if (isExisting) {
                                if (!downloads.contains(cleanTitle)) {
                                    MangaInfo parsedInfo = MangaJsonStore.parseManga(rawJson);
                                    if (parsedInfo != null && !parsedInfo.name.isEmpty()) {
                                        MangaJsonStore.saveMangaToEditor(parsedInfo, editor);
                                    }
                                }
                            } else {
                                editor.putString("MANGA-" + cleanTitle, rawJson);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // Other preference values are restored unless already set locally
                    if (AppHelper.getInstance().getPrefsHelper() == null || !AppHelper.getInstance().getPrefsHelper().hasKey(key)) {
                        try {
                            editor.putInt(key, (Integer) value);
                        } catch (ClassCastException notInt) {
                            try {
                                editor.putBoolean(key, (Boolean) value);
                            } catch (ClassCastException notBoolean) {
                                try {
                                    editor.putString(key, (String) value);
                                } catch (ClassCastException notString) {
                                    notString.printStackTrace();
                                }
                            }
                        }
                    }
                }

                processed++;
                // Uses integer division. With 20 keys, 2 processed gives 5, reported as 55, while
                // 3 processed gives 7, which is not reported. With 3 keys the values are 16, 33
                // and 50, so only 100 is reported. An empty map never enters the loop, so no
                // division by zero occurs.
                int percent = (processed * 50) / totalKeys;
                if (percent % 5 == 0 && listener != null) {
                    listener.onProgressUpdate(percent + 50);
                }
            }

            // commit writes synchronously and returns only after the preferences are stored.
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Calls updateMangaDetails with hasScript false, so template-4 detail pages are fetched
     * plainly rather than through the script loader.
     */
    public void loadMangaDetails(String mangaName, MangaInfo mangaInfo, String urlString) {
        updateMangaDetails(mangaName, mangaInfo, urlString, false);
    }
}
