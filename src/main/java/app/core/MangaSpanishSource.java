/*
 * Scrapes, caches and refreshes manga details, chapter lists and page images for a
 * Spanish-language catalogue spread over several hosts, each tied to a layout template number.
 * getTemplateIndex maps a URL's host to that number, and updateMangaInfo and getPageImages branch
 * on it to parse fetched HTML with Jsoup. Both first try remote services switched on by AppHelper
 * flags. Results go into the caller's MangaInfo and are persisted through MangaJsonStore, and
 * getMangaList fills the list shared in AppHelper. loadConfig rewrites the static host, URL and
 * template tables from a remote key–value file, so other methods only see those values after it
 * has run.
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import man.appworld.AppHelper;
import man.appworld.HtmlSource;
import man.appworld.MyApplication;
import man.appworld.R;
import man.appworld.module.MangaInfo;
import man.appworld.es.service.MangaJobService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.select.Elements;

public class MangaSpanishSource
{
	/**
	 * Remote key–value file read line by line in loadConfig.
	 */
	public static final String spanishDataPath = AppHelper.SETTING_CONFIG_URL + "spanish.tvt";

	public static final List<String> types = Arrays.asList("MANGA", "MANHUA", "MANHWA", "NOVELA", "PROPIO", "OTRO");
	/**
	 * genres and genreIds both hold 40 entries, so any index valid in one is valid in the other.
	 */
	public static final List<String> genres = Arrays.asList("Acción", "Apocalíptico", "Artes Marciales", "Aventura", "Ciencia Ficción", "Comedia", "Cyberpunk", "Demonios", "Deportes", "Drama", "Ecchi", "Fantasía", "Gender Bender", "Gore", "Harem", "Histórico", "Horror", "Magia", "Mecha", "Militar", "Misterio", "Musical", "Parodia", "Policial", "Psicológico", "Realidad Virtual", "Recuentos de la vida", "Reencarnación", "Romance", "Samurai", "Sobrenatural", "Super Poderes", "Supervivencia", "Suspense", "Thiller", "Tragedia", "Vampiros", "Vida Escolar", "Yaoi (Soft)", "Yuri (Soft)");
	public static final List<String> genreIds = Arrays.asList("1", "24", "33", "2", "14", "3", "37", "41", "16", "4", "6", "7", "35", "23", "19", "27", "10", "8", "20", "28", "11", "38", "39", "29", "12", "36", "5", "22", "13", "34", "9", "31", "21", "15", "30", "25", "32", "26", "18", "17");
	public static final List<String> genreAliases = Arrays.asList("4-Koma", "AccióN", "Action", "Adult", "Adulto", "Adventure", "ApocalíPtico", "Artes Marciales", "Aventura", "BL (Boys Love)", "Ciencia FiccióN", "Comedia", "Comedy", "Demonios", "Deportes", "Doujinshi", "Drama", "Ecchi", "Escolar", "Fantacia", "FantasíA", "Fantasy", "Gender Bender", "GL (Girls Love)", "Gore", "Harem", "Hentai", "Historical", "HistóRico", "Horror", "Josei", "Maduro", "Magia", "Martial Arts", "Mecha", "Militar", "Misterio", "Musical", "Mystery", "One-Shot", "Parodia", "Policial", "PsicolóGico", "Psychological", "Realidad Virtual", "Recuentos De La Vida", "ReencarnacióN", "Romance", "Samurai", "School Life", "Sci-Fi", "Seinen", "Shojo", "Shojo Ai", "Shojo-Ai (Yuri Soft)", "Shonen", "Shonen-Ai", "Shonen-Ai (Yaoi Soft)", "Shoujo Ai", "Shoujo-Ai", "Shounen", "Shounen Ai", "Slice Of Life", "Sobrenatural", "Sports", "Super Poderes", "Supernatural", "Supervivencia", "Suspense", "Thiller", "Tragedia", "Tragedy", "Vampiros", "Vida Cotidiana", "Vida Escolar", "Webtoon", "Yaoi", "Yaoi (Soft)", "Yuri", "Yuri (Soft)");
	/**
	 * The first four entries are query suffixes that pick a sort field and direction. The last is
	 * a full API address that ends in "page=" and expects a page number appended.
	 */
	public static final String[] sortOrders = {"&sortDir=asc&sortedBy=nombre", "&sortDir=desc&sortedBy=puntuacion", "&sortDir=desc&sortedBy=numVistos", "&sortDir=desc&sortedBy=fechaCreacion", "https://lectortmo.com/api/v1/subidas?itemsPerPage=50&ultimasFilter=&page="};
	public static final List<String> adultGenres = Arrays.asList("Adulto", "Adult", "Boys Love", "Josei", "Hentai", "Maduro", "Seinen", "Ecchi", "Yaoi", "Smut");
	public static final List<String> alphabetIndex = Arrays.asList("0-9", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z");

	public static final String mapDataPath = AppHelper.SETTING_DATA_URL + "map_spanish.tvt";

	/**
	 * Regex for a URL's scheme and host part: letters, digits, dots, hyphens and "://". Used with
	 * replaceFirst so a URL keeps its path while its host is swapped for host or altHost.
	 * loadConfig can replace it with HOST_FORMAT_OLD.
	 */
	public static String hostPattern = "(http|https):\\/\\/([\\w\\d\\.-]|:\\/\\/)+";
	/**
	 * updateMangaInfo substitutes host into template-9 detail URLs, and HOST_URL_CHANGE replaces
	 * it. altHost is substituted into template-9 chapter URLs in getPageImages and is set by
	 * HOST_URL_CHANGE_9.
	 */
	public static String host = "https://es.ninemanga.com";
	public static String altHost = "https://es.ninemanga.com";
	/**
	 * These URLs are built from host when the class loads. They only follow a later host change
	 * because loadConfig rebuilds them on HOST_URL_CHANGE.
	 */
	public static String authorSearchUrl = host + "/search/?author=";
	public static String baseUrl = host + "";
	public static String[] listUrls = {baseUrl + "/category/index", baseUrl + "/list/New-Update/", baseUrl + "/list/New-Book/"};
	public static String[] statusUrls = {baseUrl + "/category/completed", baseUrl + "/category/updated"};
	public static String beginSearchUrl = baseUrl + "/search/?name_sel=begin&wd=";
	public static String searchUrl = host + "/search/?wd=";
	public static String categoryUrl = host + "/category/";
	public static String newUpdateUrl = host + "/list/New-Update/";
	public static String unusedText = "";

	public static String mirrorHost = "a8.ninemanga.com";
	public static boolean cookieEnabled = false;
	public static boolean resetCookie = false;
	public static String imageHost = "mangadogs.com";
	public static String oldListHost = "https://es.ninemanga.com";
	/**
	 * Semicolon-separated path fragments. parseChapterItem uses them to tell direct reader links
	 * apart, and template 4 in getPageImages passes them to getTextWithScript.
	 */
	public static String loadingPaths = "/viewer/;/news/;/mnews/;/view_uploads/";

	/**
	 * Defaults kept unless loadConfig reads a non-blank HOST_TIMEOUT, HOST_PROGRESS or
	 * API_GET_IMAGE value.
	 */
	public static int hostTimeout = 5000;
	public static int hostProgress = 50;
	public static int apiGetImage = 1;
	public static int defaultPage = 1;
	public static String fallbackText = "";
	public static String link = "";

	/**
	 * hosts, linkTemplates and templateLengths are read by position. getTemplateIndex returns
	 * templateLengths[i] for the i where hosts matched, so each entry pairs with the host at the
	 * same index. With the defaults, the first host maps to 4 and the second to 9.
	 */
	public static String[] hosts = {"https://lectortmo.com", "https://es.ninemanga.com", "https://es.addfunny.com", "https://tumangaonline.site", "https://www.kumanga.com", "http://mangadoor.com", "http://tumangaonline.co", "https://lectormanga.com", "https://tumangaonline.me", "https://tmofans.com", "https://visortmo.com"};
	public static String[] linkTemplates = {"https://lectortmo.com/library?title=%s&page=", "https://es.ninemanga.com/search/?wd=%s", "https://es.addfunny.com/search/?wd=%s", "https://tumangaonline.site/changeMangaList?type=text", "https://www.kumanga.com/backend/ajax/searchengine.php", "http://mangadoor.com/changeMangaList?type=text", "", "", "", "", ""};
	public static int[] templateLengths = {4, 9, 9, 2, 5, 2, 2, 4, 4, 4, 4};
	/**
	 * Returned by getTemplateIndex when no host matches; 9 routes parsing to ChapterFetcher.
	 */
	public static int defaultTemplate = 9;

	private static MangaSpanishSource instance;
	/**
	 * Creates the single instance lazily on the first call and returns the same object afterwards.
	 */
	public static MangaSpanishSource getInstance()
	{
		if(instance == null) {
			instance = new MangaSpanishSource();
		}
		return instance;
	}

	public static int getTemplateIndex(String url)
	{
		String baseUrl = AppHelper.extractBaseUrl(url, "https://lectortmo.com").replace("https", "http").replace("//www.", "//");
		for(int i = 0; i < hosts.length; i++) {
			if(hosts[i].replace("https", "http").replace("//www.", "//").equalsIgnoreCase(baseUrl)) {
				return templateLengths[i];
			}
		}
		return MangaSpanishSource.defaultTemplate;
	}

	/**
	 * Needs API 23. cancelAll removes every job this app has registered with JobScheduler, not
	 * only the one scheduleJob creates.
	 */
	@RequiresApi(api = 23)
	public void cancelAllJobs(Context context)
	{
		JobScheduler sheduler = (JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
		sheduler.cancelAll();
	}

	/**
	 * Returns an empty list unless useHostUpdated was set by loadConfig. Titles come from each
	 * "bookinfo" entry of the update listing and are added only once. If parsing fails partway,
	 * the titles collected so far are still returned.
	 */
	public ArrayList<String> fetchBookNames()
	{
		ArrayList<String> results = new ArrayList<>();
		if(!AppHelper.useHostUpdated) {
			return results;
		}
		try {
			String url = MangaSpanishSource.newUpdateUrl;
			Element elist = new HtmlSource(url).getDocumentFromFetch().getElementsByClass("direlist").first();
			ArrayList<Element> children = elist.getElementsByClass("bookinfo");
			for(Element child : children) {
				String title = child.getElementsByClass("bookname").first().text().trim();
				if(!results.contains(title)) {
					results.add(title);
				}
			}
		} catch(Throwable e) {
			e.printStackTrace();
		}
		return results;
	}
	
	/**
	 * Fills mangaInfo in stages, each of which may end the method. First a recent cache check,
	 * then a remote record, then a detail service, then scraping the page chosen by template
	 * number. url is the store key, and host is the page address scraped when no name mapping
	 * overrides it. Later stages start from the fields earlier stages merged in.
	 */
	public void updateMangaInfo(String url, MangaInfo mangaInfo, String host)
	{
		// Details fetched less than three hours ago are kept as they are
		if((System.currentTimeMillis() - mangaInfo.loadTime) < 3 * 3600000 && mangaInfo.chapterList.size() > 0) {
			return;
		}
		// Remote record, looked up with the template number of the given host.
		MangaInfo remoteManga = AppHelper.fetchMangaInfo("MangaSpanish", url, this.getTemplateIndex(host));
		// Used only if it has chapters and its link's domain is one of hosts.
		if(remoteManga != null && remoteManga.chapterList != null && remoteManga.chapterList.size() > 0 && AppHelper.matchesAnyDomain(MangaSpanishSource.hosts, remoteManga.link)) {
			// Each field is replaced only when the remote value is non-blank, so existing data is
			// never blanked by a sparse record.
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
			// loadTime is copied from the remote record, so the freshness test below measures the
			// age of the remote data, not of this call.
			mangaInfo.loadTime = remoteManga.loadTime;
			mangaInfo.chapterList.clear();
			mangaInfo.chapterList.addAll(remoteManga.chapterList);
			// A remote record older than three hours still leaves its merged fields in place, but
			// control falls through so the page is scraped again.
			boolean valid = (System.currentTimeMillis() - remoteManga.loadTime) < 3 * 3600000;
			if(valid) {
				// Saves only when nothing is stored under url; an existing stored record is not
				// overwritten here.
				if(!MangaJsonStore.hasManga(url)) {
					MangaJsonStore.saveManga(mangaInfo);
				}
				return;
			}
		}
		// Snapshot of the current fields. Each template branch overwrites only the locals it can
		// parse, and all of them are written back together after the branches.
		String description = mangaInfo.desc;
		String loadPoint = mangaInfo.rate;
		String votes = mangaInfo.views;
		String category = mangaInfo.genres;
		String artists = mangaInfo.author;
		String cover = mangaInfo.imgLink;
		String lastUpdate = mangaInfo.updateDate;
		String state = mangaInfo.status;
		String title = mangaInfo.chapter;
		String source = mangaInfo.chapterLink;
		// The trimmed url doubles as the MangaJsonStore key and the name sent to remote services.
		String name = url.trim();
		List<MangaInfo.ChapterInfo> chapterList = new ArrayList<>();
		try {
			// Optional detail service, which has a 20-second timeout. Its JSON reply is merged the
			// same way and ends the method only when it carries chapters. Any failure here is
			// printed and scraping continues.
			if(AppHelper.useDetailHost) {
				String raw = AppHelper.fetchUrlWithTimeout(String.format(AppHelper.DETAIL_VIEW_URL, "MangaSpanish", AppHelper.urlEncodeSpaces(mangaInfo.link), mangaInfo.name), 20000);
				if(raw != null && !raw.isEmpty()) {
					MangaInfo parsed = MangaJsonStore.parseManga(raw);
					if(parsed.chapterList != null && parsed.chapterList.size() > 0) {
						mangaInfo.desc = AppHelper.isBlank(parsed.desc) ? mangaInfo.desc : parsed.desc;
						mangaInfo.rate = AppHelper.isBlank(parsed.rate) ? mangaInfo.rate : parsed.rate;
						mangaInfo.views = AppHelper.isBlank(parsed.views) ? mangaInfo.views : parsed.views;
						mangaInfo.genres = AppHelper.isBlank(parsed.genres) ? mangaInfo.genres : parsed.genres;
						mangaInfo.author = AppHelper.isBlank(parsed.author) ? mangaInfo.author : parsed.author;
						mangaInfo.imgLink = AppHelper.isBlank(parsed.imgLink) ? mangaInfo.imgLink : parsed.imgLink;
						mangaInfo.link = AppHelper.isBlank(parsed.link) ? mangaInfo.link : parsed.link;
						mangaInfo.isNew = false;
						mangaInfo.updateDate = AppHelper.isBlank(parsed.updateDate) ? mangaInfo.updateDate : parsed.updateDate;
						mangaInfo.status = AppHelper.isBlank(parsed.status) ? mangaInfo.status : parsed.status;
						mangaInfo.chapter = AppHelper.isBlank(parsed.chapter) ? mangaInfo.chapter : parsed.chapter;
						mangaInfo.chapterLink = AppHelper.isBlank(parsed.chapterLink) ? mangaInfo.chapterLink : parsed.chapterLink;
						mangaInfo.chapterList.clear();
						mangaInfo.chapterList.addAll(parsed.chapterList);
						if(!MangaJsonStore.hasManga(name)) {
							MangaJsonStore.saveManga(mangaInfo);
						}
						return;
					}
				}
			}
		} catch(Throwable w) {
			w.printStackTrace();
		}
		// The parameter host hides the static field of the same name, which is why the static one
		// is always written with the class name below.
		String resolvedUrl = host;
		// A chapterNameMap entry overrides the page address. Its last element is the slug, and the
		// host is taken from hosts at the index equal to the entry's length minus one. For
		// example, a two-element entry joins hosts[1] with the second element.
		if(!AppHelper.isBlank(name) && AppHelper.chapterNameMap.containsKey(name)) {
			String[] parts = AppHelper.chapterNameMap.get(name);
			if(parts != null && parts.length > 0) {
				String slug = parts[parts.length - 1];
				resolvedUrl = AppHelper.resolveUrl(MangaSpanishSource.hosts[parts.length - 1], slug);
			}
		}
		// Without an address nothing is fetched and mangaInfo keeps what the earlier stages
		// merged.
		if(resolvedUrl == null || resolvedUrl.isEmpty()) {
			return;
		}
		int templateIndex = this.getTemplateIndex(resolvedUrl);
		// Reached only when the matched templateLengths entry is zero or negative. Library and API
		// paths of an older site are then rewritten onto the first host's library path and the
		// template is looked up again.
		if(templateIndex <= 0) {
			resolvedUrl = resolvedUrl.replaceAll(".*tumangaonline\\.com/biblioteca/mangas/", "https://lectortmo.com/library/manga/");

			if(resolvedUrl.contains("tumangaonline.com/api/v1/mangas/")) {
				resolvedUrl = resolvedUrl.replaceAll(".*tumangaonline\\.com/api/v1/mangas/", "https://lectortmo.com/library/manga/").replaceAll("/capitulos\\?.*", "/");
				// The slug is built from the store key. For example, "-My Hero!-" loses its outer
				// hyphens to become "My Hero!", drops characters other than word characters,
				// spaces and hyphens to become "My Hero", then becomes "my-hero". The double "--"
				// replacements shrink runs of hyphens.
				String slugName = name.startsWith("-") ? name.substring(1) : name;
				if(slugName.endsWith("-")) {
					slugName = slugName.substring(0, slugName.length() - 1);
				}
				resolvedUrl = resolvedUrl + slugName.replaceAll("[^- \\w\\d]+", "").replaceAll(" ", "-").toLowerCase().replaceAll("--", "-").replaceAll("--", "-");
			}
			templateIndex = this.getTemplateIndex(resolvedUrl);
		}
		// Base address used to resolve relative links in every branch below.
		String siteUrl = AppHelper.extractBaseUrl(resolvedUrl, "https://lectortmo.com");
		if(templateIndex == 9) {
			// Template 9 is parsed by ChapterFetcher on the same host with host swapped in. Its
			// results are then read back from mangaInfo into the locals.
			ChapterFetcher.parseSiteDetails(mangaInfo, resolvedUrl.replaceFirst(MangaSpanishSource.hostPattern, MangaSpanishSource.host));
			// The chapters are copied into the local list because mangaInfo.chapterList is cleared
			// and refilled from that list at the end; without the copy they would be lost.
			chapterList.addAll(mangaInfo.chapterList);
			description = mangaInfo.desc;
			loadPoint = mangaInfo.rate;
			votes = mangaInfo.views;
			category = mangaInfo.genres;
			artists = mangaInfo.author;
			cover = mangaInfo.imgLink;
			resolvedUrl = mangaInfo.link;
			lastUpdate = mangaInfo.updateDate;
			state = mangaInfo.status;
			title = mangaInfo.chapter;
			source = mangaInfo.chapterLink;
		} else if(templateIndex == 2 || templateIndex == 3) {
			Document doc = (new HtmlSource(resolvedUrl)).getDocumentFromFetch();
			Element page = doc.body();
			Element imageElement = page.getElementsByClass("img-responsive").first();
			Element summaryElement = page.getElementsByClass("well").first();
			Element chLink = page.getElementsByClass("chapter-title-rtl").first();
			Element metaList = page.getElementsByClass("dl-horizontal").first();
			// The first "chapter-title-rtl" anchor is taken as the latest chapter.
			Element chA = chLink.getElementsByTag("a").first();
			if(summaryElement != null) {
				description = summaryElement.getElementsByTag("p").first().text();
			}
			String chName = chA.text();
			// Bare numbers such as "#12" become "Capítulo #12"; other names are kept.
			title = chName.startsWith("#") ? "Capítulo " + chName : chName;
			source = AppHelper.resolveUrl(siteUrl, chA.attr("href"));
			cover = imageElement.attr("src");
			// The list children alternate label and value, so a matched label at i takes its value
			// from i + 1.
			for(int i = 0; i < metaList.children().size(); i++) {
				Element dt = metaList.children().get(i);
				if(dt.text().trim().equalsIgnoreCase("Categorías")) {
					category = metaList.children().get(i + 1).text();
				}
				if(dt.text().trim().equalsIgnoreCase("Estado")) {
					state = metaList.children().get(i + 1).text();
					// English status words are replaced with localised string resources; any other
					// text is kept as shown.
					if(state.equalsIgnoreCase("Ongoing")) {
						state = AppHelper.getStringRes(R.string.card_status);
					}
					if(state.equalsIgnoreCase("Complete")) {
						state = AppHelper.getStringRes(R.string.card_ended);
					}
				}
				if(dt.text().trim().equalsIgnoreCase("Autor(es)")) {
					artists = metaList.children().get(i + 1).text();
				}
				if(dt.text().trim().equalsIgnoreCase("Visitas")) {
					votes = metaList.children().get(i + 1).text() + " visitas";
				}
			}
			lastUpdate = page.getElementsByClass("date-chapter-title-rtl").first().text().trim();
			Element chList = doc.getElementsByClass("chapters").first();
			ArrayList<Element> chItems = chList.getElementsByTag("li");
			for(Element li : chItems) {
				if(li.getElementsByTag("a").size() == 0) continue;
				Element textE = li.getElementsByTag("a").first();
				// Same anchor as textE, so desc holds the anchor text without the "Capítulo "
				// prefix added to name.
				Element textE2 = li.getElementsByTag("a").first();
				String chText = textE.text().trim();
				if(chText.startsWith("#")) {
					chText = "Capítulo " + chText;
				}
				String chText2 = textE2.text().trim();
				String chLink2 = AppHelper.resolveUrl(siteUrl, textE.attr("href"));
				String chDate = li.getElementsByClass("date-chapter-title-rtl").first().text().trim();
				MangaInfo.ChapterInfo chapter = new MangaInfo.ChapterInfo();
				chapter.name = chText;
				chapter.desc = chText2;
				chapter.link = chLink2;
				chapter.updateDate = chDate;
				chapterList.add(chapter);
			}
		} else if(templateIndex == 4) {
			Document doc = (new HtmlSource(resolvedUrl)).getDocumentFromFetch();
			Element page = doc.body();
			Node art1 = page.getElementsByClass("book-thumbnail ").first();
			Element art2 = page.getElementsByClass("element-description").first();
			if(art2 != null && art1 != null) {
				Element statusT1 = page.getElementsByClass("book-status").first();
				ArrayList<Element> elements = page.getElementsByClass("badge badge-primary py-2 px-4 mx-1 my-2");
				Element voteT1 = page.getElementsByClass("element-header-bar-element-number").first();
				Element artT1 = page.getElementsByClass("card-title text-truncate").first();
				description = art2.text();
				cover = art1.attr("src");
				if(artT1 != null) {
					artists = artT1.text().replace(", ", " ").trim();
				}
				// Only "Finalizado" maps to completed. Any other text, or a missing element,
				// counts as ongoing.
				String statT = statusT1 != null ? statusT1.text().trim() : state;
				state = "Finalizado".equalsIgnoreCase(statT) ? AppHelper.getStringRes(R.string.status_completed) : AppHelper.getStringRes(R.string.status_ongoing);
				// Genres are cleared only when badges exist, so a page without badges keeps the
				// earlier genres. Each badge is appended with a trailing space.
				if(elements.size() > 0) {
					category = "";
				}
				for(Element el : elements) {
					category += el.text().trim() + " ";
				}
				if(voteT1 != null) {
					votes = voteT1.text().trim();
					// Expands counts such as "1.2K" or "3M" to whole numbers
					try {
						// The last character is cut before parsing. "1.2K" gives 1.2 × 1000 =
						// 1200. A plain "123" parses as 12, matches neither suffix and stays
						// "123". Text that won't parse is kept unchanged.
						float rate = Float.valueOf(votes.substring(0, votes.length() - 1));
						if(votes.endsWith("K")) {
							votes = String.valueOf((int) (rate * 1000));
						} else if(votes.endsWith("M")) {
							votes = String.valueOf((int) (rate * 1000000));
						}
					} catch(Throwable e2) {
						e2.printStackTrace();
					}
				}
			} else {
				Element imageT1 = page.getElementsByClass("img-fluid").first();
				Element descT1 = page.getElementsByClass("col-12 mt-2").first();
				ArrayList<Element> elements = page.getElementsByClass("col-12 col-sm-9").first().getElementsByAttributeValueContaining("href", "genders");
				if(elements.size() > 0) {
					category = "";
				}
				for(Element el : elements) {
					category += el.text().trim() + " ";
				}
				cover = imageT1.attr("src");
				description = descT1.text();
			}
			// Chapter containers and title elements are paired by index. When no "chapter-list"
			// container exists, the whole body is treated as one item with the first title, which
			// suits a single-chapter page.
			ArrayList<Element> chapList = doc.getElementsByAttributeValueContaining("class", "list-group list-group-flush chapter-list");
			Elements titList = page.getElementsByAttributeValueContaining("class", "col-10 text-truncate");
			if(titList.size() == 0) {
				titList = page.getElementsByAttributeValueContaining("class", "col-10 col-md-11");
			}
			if(chapList.size() == 0) {
				parseChapterItem(resolvedUrl, chapterList, siteUrl, page, titList.first());
			}
			for(int ch = 0; ch < chapList.size(); ch++) {
				parseChapterItem(resolvedUrl, chapterList, siteUrl, chapList.get(ch), titList.get(ch));
			}
		} else if(templateIndex == 5) {
			Document doc = (new HtmlSource(resolvedUrl)).getDocumentFromFetch();
			Element page = doc.body();
			String docHtml = doc.root().outerHtml();
			Node topElement = page.getElementsByClass("img-responsive").first();
			Element tab1 = page.getElementsByClass("tab-content").first().getElementById("tab1");
			Element tab2 = page.getElementsByClass("tab-content").first().getElementById("tab2");
			Element sinopsisList = tab1.getElementsByTag("p").first();
			Element ratingItem = page.getElementsByClass("h1_container").first().getElementsByTag("small").last();
			description = sinopsisList.text();
			cover = topElement.attr("src");
			// The rating is the last "small" text in the header plus "/10", for example "8.5/10".
			loadPoint = ratingItem.ownText().trim() + "/10";
			for(int j = 0; j < tab2.children().size(); j++) {
				Element field = tab2.children().get(j);
				String info = field.text().trim();
				if(info.startsWith("Autor:")) {
					artists = info.replace("Autor:", "").trim();
				}
				if(info.startsWith("Estado:")) {
					state = info.replace("Estado:", "").trim();
				}
			}
			int pageCount;
			try {
				// 15 is the length of the marker "'pagination',1,", so the number runs from just
				// after it to the next comma. Any parse failure falls back to 1.
				int start = docHtml.indexOf("'pagination',1,") + 15;
				int end = docHtml.indexOf(",", start);
				pageCount = Integer.parseInt(docHtml.substring(start, end));
			} catch(Throwable r) {
				r.printStackTrace();
				pageCount = 1;
			}
			// Stored chapters are reused only when the first one's link still maps to template 5;
			// otherwise the whole list is fetched again.
			List<MangaInfo.ChapterInfo> oldChapters = new ArrayList<>();
			if(MangaJsonStore.hasManga(name)) {
				oldChapters = MangaJsonStore.loadManga(name).chapterList;
				if(oldChapters.size() > 0) {
					int oldTemplate = this.getTemplateIndex(oldChapters.get(0).link);
					if(oldTemplate != 5) {
						oldChapters.clear();
					}
				}
			}
			// Only the list pages not covered by the stored chapters are fetched, ten chapters per page
			pageCount = (int) Math.ceil((pageCount - oldChapters.size()) / 10.0d);
			// Core size is twice AppHelper.CORE_POOL_SIZE. Because the LinkedBlockingQueue is
			// unbounded, ThreadPoolExecutor never adds threads past the core size, and extra pages
			// wait in the queue.
			ThreadPoolExecutor pool = new ThreadPoolExecutor(AppHelper.CORE_POOL_SIZE * 2, Integer.MAX_VALUE, 3, TimeUnit.MINUTES, new LinkedBlockingQueue<Runnable>());
			ArrayList<MangaInfo.ChapterInfo> listC = new ArrayList<>();
			try {
				// With a pagination value of 45 and 20 stored chapters, ceil(25 / 10) = 3, so
				// pages 1 to 3 are fetched. If the stored chapters cover everything, the count is
				// zero or less and no page is fetched.
				for(int i = 1; i <= pageCount; i++) {
					// Page 1 uses the address as is. For page 3, an address with "/p/1/" gets
					// "/p/3/". Otherwise everything up to the last "/" is kept and "/p/3/" is
					// appended, so ".../manga/x/" becomes ".../manga/x/p/3/".
					String link_v = i > 1 ? (resolvedUrl.contains("/p/1/") ? resolvedUrl.replace("/p/1/", "/p/" + i + "/") : resolvedUrl.substring(0, resolvedUrl.lastIndexOf("/")) + "/p/" + i + "/") : resolvedUrl;
					final int page0 = i;
					final String base = siteUrl;
					final String listURL = link_v;
					pool.execute(() -> parseListPage(listURL, page0, base, listC));
				}
				pool.shutdown();
				// Waits until every page task finishes or five minutes pass, whichever comes
				// first.
				pool.awaitTermination(5, TimeUnit.MINUTES);
			} catch(Throwable r) {
				r.printStackTrace();
				synchronized(listC) {
					listC.clear();
				}
			}
			synchronized(listC) {
				// Sorted by iNum ascending, which restores page-then-position order regardless of
				// which thread finished first.
				Collections.sort(listC, MangaSpanishSource::compareChapters);
				for(MangaInfo.ChapterInfo c : listC) {
					// Stops at the first chapter named like the newest stored one, so only
					// chapters before it are added and the stored list is appended after them.
					if(oldChapters.size() > 0 && c.name.equalsIgnoreCase(oldChapters.get(0).name)) {
						break;
					}
					chapterList.add(c);
				}
			}
			if(oldChapters.size() > 0) {
				chapterList.addAll(oldChapters);
			}
		}
		
		// The chapter list is replaced only when something was parsed. The other fields are always
		// written back from the locals, which default to their earlier values.
		if(chapterList.size() > 0) {
			mangaInfo.chapterList.clear();
			mangaInfo.chapterList.addAll(chapterList);
		}
		mangaInfo.desc = description;
		mangaInfo.rate = loadPoint;
		mangaInfo.views = votes;
		mangaInfo.genres = category;
		mangaInfo.author = artists;
		mangaInfo.imgLink = cover;
		mangaInfo.link = resolvedUrl;
		mangaInfo.updateDate = lastUpdate;
		mangaInfo.status = state;
		// The cache check at the top of this method uses this timestamp.
		mangaInfo.loadTime = System.currentTimeMillis();
		// Derived from the final status text, so scraped status words decide completion.
		mangaInfo.isCompleted = AppHelper.matchesReservedLabel(mangaInfo.status);
		// The newest chapter is the first list entry. Its date replaces updateDate only when
		// non-blank.
		if(mangaInfo.chapterList.size() > 0) {
			title = mangaInfo.chapterList.get(0).name;
			source = mangaInfo.chapterList.get(0).link;
			String ct = mangaInfo.chapterList.get(0).updateDate;
			if(!AppHelper.isBlank(ct)) {
				mangaInfo.updateDate = ct;
			}
		}
		mangaInfo.chapter = title;
		mangaInfo.chapterLink = source;
		// Sends the serialised record under the store key with the final address's template
		// number.
		if(AppHelper.useInfoHost) {
			String data = MangaJsonStore.serializeManga(mangaInfo);
			AppHelper.postDataInBackground("MangaSpanish", name, MangaSpanishSource.getTemplateIndex(resolvedUrl), data);
		}
		// Persists only new records with chapters; an existing stored record is left as it was.
		if(!AppHelper.isBlank(name) && chapterList.size() > 0 && !MangaJsonStore.hasManga(name)) {
			MangaJsonStore.saveManga(mangaInfo);
		}
	}

	/**
	 * Orders chapters by iNum ascending using subtraction, which suits the small positive numbers
	 * parseListPage assigns.
	 */
	private static int compareChapters(MangaInfo.ChapterInfo first, MangaInfo.ChapterInfo second)
	{
		return first.iNum - second.iNum;
	}
	
	/**
	 * Returns the image list for one chapter. A remote list is tried first, then the chapter page
	 * is scraped by template number. A scrape that fails midway returns an empty list rather than
	 * a partial one.
	 */
	public List<MangaInfo.ImageInfo> getPageImages(String mangaName, String chapterTitle, String chapterUrl)
	{
		List<MangaInfo.ImageInfo> images = AppHelper.fetchImageList("MangaSpanish", mangaName, chapterTitle, chapterUrl);
        if(images != null && images.size() > 0) {
            return images;
        }
		images = new ArrayList<>();
		int pageNum;
		try {
			String url = chapterUrl;
			String siteUrl = AppHelper.extractBaseUrl(url, "https://lectortmo.com");
			int templateIndex = MangaSpanishSource.getTemplateIndex(url);
			if(templateIndex == 9) {
				// Template 9 chapter URLs are moved onto altHost before ChapterFetcher loads the
				// pages.
				url = url.replaceFirst(MangaSpanishSource.hostPattern, MangaSpanishSource.altHost);
                images.addAll(ChapterFetcher.fetchPagesParallel(mangaName, chapterTitle, url));
                pageNum = images.size();
			} else if(templateIndex == 2 || templateIndex == 3) {
				HtmlSource connect = new HtmlSource(url);
				String html = connect.getHtmlDefault();
				Document doc = Jsoup.parse(html);
				Element page = doc.body();
				// Images sit under the element with id "all" and carry their address in
				// "data-src".
				ArrayList<Element> scans = page.getElementById("all").getElementsByTag("img");
				int index = 1;
				for(Element scan : scans) {
					// File names keep ASCII word characters, Cyrillic letters, digits, "_", "/",
					// "." and "-". Everything else is dropped, so "Capítulo 5" becomes "Captulo5".
					String name = (mangaName + "/" + chapterTitle + "/" + index + ".jpg").replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
					String imgUrl = AppHelper.resolveUrl(siteUrl, scan.attr("data-src").trim());
					MangaInfo.ImageInfo image = new MangaInfo.ImageInfo();
					image.name = name;
					image.link = imgUrl;
					image.iNum = index;
					images.add(image);
					index++;
				}
				pageNum = images.size();
			} else if(templateIndex == 4) {
				// Template 4 links may be direct reader paths or the combined form that
				// parseChapterItem builds.
				String link = url;
				// A link with the separator holds the page address and the script that opens the chapter
				if(link.contains("‚‗‚")) {
					String[] vals = link.split("‚‗‚");
					String script = "javascript:setTimeout(function(){ " + vals[1] + " }, 1000);";
					HtmlSource source = new HtmlSource(vals[0]);
					// Loads the page, runs the script and returns text that getTextWithScript
					// derives using loadingPaths.
					String v = source.getTextWithScript(loadingPaths, script);
					if(v.contains("&")) {
						// When the result carries a query, it is cut back to the path starting at
						// the first matching reader prefix, and everything from "&" on is dropped.
						v = v.replaceAll(".*/viewer/", "/viewer/").replaceAll(".*/news/", "/news/").replaceAll(".*/mnews/", "/mnews/").replaceAll("&.*", "").trim();
					}
					link = AppHelper.resolveUrl(siteUrl, v);
				}
				if(!AppHelper.isBlank(link)) {
                    String cascadeUrl = link;

                    // A ".../paginated/4" address becomes ".../cascade", asking for the view that
                    // shows all pages at once.
                    String cascadeLink = cascadeUrl.replaceAll("/paginated.*", "/cascade");

                    HtmlSource connect = new HtmlSource(cascadeLink, cascadeUrl);
                    String html = connect.getHtmlDefault();
                    Document doc = Jsoup.parse(html);
                    Element page = doc.body();
					// If the page offers a "Cascada" link, that page is fetched instead and
					// replaces the document read above.
					Node cascade = page.getElementsByAttributeValue("title", "Cascada").first();
					if(cascade != null) {
                        String cascadeHref = cascade.attr("href").trim();
                        connect = new HtmlSource(cascadeHref, siteUrl);
                        html = connect.getHtmlDefault();
                        doc = Jsoup.parse(html);
                        page = doc.body();
                    }
					Element container = page.getElementById("main-container");
                    // Newer pages put images in "main-container"/"img-container" and older ones in
                    // "viewer-container"/"viewer-img".
                    ArrayList<Element> scans = container != null ? container.getElementsByClass("img-container") : page.getElementById("viewer-container").getElementsByClass("viewer-img");
					int index = 1;
					for(Element scan : scans) {
						Node image = scan.getElementsByTag("img").first();
						String name = (mangaName + "/" + chapterTitle + "/" + index + ".jpg").replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
						// The address is taken from "data-original", then "data-src", then "src",
						// using the first non-blank one.
						String src = image.attr("data-original").trim();
						if(AppHelper.isBlank(src)) {
							src = image.attr("data-src").trim();
						}
						if(AppHelper.isBlank(src)) {
							src = image.attr("src").trim();
						}
						String imgUrl = AppHelper.resolveUrl(siteUrl, src);
						MangaInfo.ImageInfo info = new MangaInfo.ImageInfo();
						info.name = name;
						info.link = imgUrl;
						info.iNum = index;
						images.add(info);
						index++;
					}
					pageNum = images.size();
				} else {
					pageNum = 0;
				}
			} else if(templateIndex == 5) {
				HtmlSource connect = new HtmlSource(url);
				String html = connect.getHtmlDefault();
                // 10 is the length of "var pUrl=[", so the slice is the array body up to "];". It
                // is wrapped in brackets again to parse as a JSON array of objects with "imgURL".
                int start = html.indexOf("var pUrl=[") + 10;
                int end = html.indexOf("];", start);
                JSONArray array = new JSONArray("[" + html.substring(start, end) + "]");
                for(int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);
                    String name = (mangaName + "/" + chapterTitle + "/" + (i + 1) + ".jpg").replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                    String imgUrl = AppHelper.resolveUrl(siteUrl, obj.getString("imgURL"));
                    MangaInfo.ImageInfo image = new MangaInfo.ImageInfo();
                    image.name = name;
                    image.link = imgUrl;
                    image.iNum = i + 1;
                    images.add(image);
                }
                pageNum = images.size();
			} else {
				pageNum = 0;
			}
		} catch(Throwable e) {
			e.printStackTrace();
			pageNum = 0;
		}
		// Each branch sets pageNum to the image count only after finishing. A failure after some
		// images were added leaves pageNum at 0, the counts differ, and the partial list is
		// discarded.
		if(pageNum != images.size()) {
			return new ArrayList<>();
		}
		// Any list reaching here is sent when useHost is set, including an empty one.
		if(AppHelper.useHost) {
			AppHelper.postDataAsync("MangaSpanish", mangaName, chapterTitle, MangaJsonStore.serializeImageList(images));
		}
		return images;
	}
	
	/**
	 * Fills and returns AppHelper.mangaList under a lock on this class. It prefers the remote list
	 * service and removes names on the "BLOCK" list. mangaLoaded marks a load in progress and is
	 * cleared on every normal return.
	 */
	public List<MangaInfo> getMangaList()
	{
		synchronized(MangaSpanishSource.class) {
		// Another caller is already loading the list: wait up to two minutes for it
		if(AppHelper.mangaList.size() == 0 && AppHelper.mangaLoaded) {
			try {
				int wait = 0;
				// Polls once a second for at most 120 seconds, then returns the list as it stands,
				// even if it is still empty.
				while(wait < 120000 && AppHelper.mangaLoaded) {
					Thread.sleep(1000);
					wait += 1000;
				}
				return AppHelper.mangaList;
			} catch(Throwable e) {
				e.printStackTrace();
			}
		}
		if(AppHelper.mangaList.size() == 0) {
			// Marks the load as started so that a call finding an empty list waits instead of
			// loading again.
			AppHelper.mangaLoaded = true;
			try {
				if(AppHelper.useListHost) {
					// The list service is asked with the first link template as its key.
					String raw = AppHelper.fetchUrlWithTimeout(String.format(AppHelper.MANGA_LIST_URL, "MangaSpanish", AppHelper.urlEncodeSpaces(MangaSpanishSource.linkTemplates[0])), 20000);
                    if(raw != null && !raw.isEmpty()) {
                        List<MangaInfo> parsed = MangaJsonStore.parseMangaList(raw);
                        if(parsed != null && parsed.size() > 0) {
                            // A HashSet drops duplicates as MangaInfo's equality defines them. It
                            // also loses order, so the list is sorted by name afterwards.
                            Set<MangaInfo> hashSet = new HashSet<>();
                            hashSet.addAll(parsed);
                            AppHelper.mangaList.clear();
                            AppHelper.mangaList.addAll(hashSet);
                            Collections.sort(AppHelper.mangaList, MangaSpanishSource::compareByUrl);
                            List<String> deletes = (List<String>) AppHelper.getInstance().getPrefsHelper().getStringList("BLOCK");
                            List<MangaInfo> removes = new ArrayList<>();
                            for(MangaInfo item : AppHelper.mangaList) {
                                if(deletes.contains(item.name)) {
                                    removes.add(item);
                                }
                            }
                            AppHelper.mangaList.removeAll(removes);
                            // Cleared before this early return, since the final reset below is
                            // skipped.
                            AppHelper.mangaLoaded = false;
                            return AppHelper.mangaList;
                        }
                    }
				}
			} catch(Throwable e) {
				e.printStackTrace();
			}
			// Without a remote list, the shared list keeps its contents and only blocked names are
			// removed.
			try {
				List<String> deletes = (List<String>)AppHelper.getInstance().getPrefsHelper().getStringList("BLOCK");
				if(deletes.size() > 0) {
					List<MangaInfo> removes = new ArrayList<>();
					for(MangaInfo item : AppHelper.mangaList) {
						if(deletes.contains(item.name)) {
							removes.add(item);
						}
					}
					AppHelper.mangaList.removeAll(removes);
				}
			} catch(Throwable e) {
				e.printStackTrace();
			}
		}
		AppHelper.mangaLoaded = false;
		return AppHelper.mangaList;
		}
	}
	
	/**
	 * Compares names, not URLs, giving ascending order by String.compareTo.
	 */
	private static int compareByUrl(MangaInfo self, MangaInfo other)
	{
		return self.name.compareTo(other.name);
	}

	/**
	 * Refreshes one stored manga and returns true when it is, or becomes, marked new. Records
	 * already new or completed return true without any fetch. Any failure, including an empty
	 * chapter list, returns false.
	 */
	public boolean refreshManga(String name)
	{
		try {
			MangaInfo mangaInfo = MangaJsonStore.loadManga(name);
			if(mangaInfo.isNew || mangaInfo.isCompleted) {
				return true;
			}
			if(!mangaInfo.link.isEmpty()) {
				updateMangaInfo(name, mangaInfo, mangaInfo.link);
				// Read after updateMangaInfo, so this is the freshly fetched first chapter. The
				// stored copy loaded next still holds the previous one, because updateMangaInfo
				// saves only records not yet stored.
				String oldFirst = mangaInfo.chapterList.get(0).name;
				MangaInfo stored = MangaJsonStore.loadManga(name);
				if(stored.chapterList.size() > 0) {
					String newFirst = stored.chapterList.get(0).name;
					// A changed first chapter marks the merged record new and saves it, which also
					// stores the fresh chapters.
					if(!oldFirst.isEmpty() && !oldFirst.equalsIgnoreCase(newFirst)) {
						mangaInfo = AppHelper.getInstance().mergeMangaInfo(mangaInfo);
                        mangaInfo.isNew = true;
                        MangaJsonStore.saveManga(mangaInfo);
					}
				} else {
					mangaInfo = AppHelper.getInstance().mergeMangaInfo(mangaInfo);
                    mangaInfo.isNew = true;
                    MangaJsonStore.saveManga(mangaInfo);
				}
				AppHelper.saveDate(AppHelper.getInstance().getCurrentActivity(), name, mangaInfo.updateDate);
				// True when this check marked the manga new.
				return mangaInfo.isNew;
			}
		} catch(Throwable e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Imports a backup map into preferences and reports progress from 0 to 100 to an optional
	 * listener. The named lists are merged first, and that half is reported as 50. Each key then
	 * adds to the second half. All writes go through one editor and are committed together at the
	 * end.
	 */
	public void importPreferences(HashMap<String, ?> data, ProgressListener listener)
	{
		if(data == null) {
			return;
		}
		try {
			Context context =  MyApplication.getContext();
			// The lists are merged only when the keep-menu setting is off.
			boolean badge2 = !AppHelper.getInstance().isKeepMenu(context);
			if(badge2) {
				AppHelper.getInstance().mergeStringList(data, "FAVORITES");
				AppHelper.getInstance().mergeStringList(data, "FOLLOW");
				AppHelper.getInstance().mergeStringList(data, "BLOCK");
				AppHelper.getInstance().mergeStringList(data, "DOWNLOAD");
				AppHelper.getInstance().mergeStringList(data, "RECENT");
			}
			if(listener != null) {
				listener.onProgressUpdate(50);
			}
			// Names from all five lists decide which "MANGA-" records are imported; other records
			// are skipped.
			ArrayList<String> savedNames = AppHelper.getInstance().getPrefsHelper().getStringList("FAVORITES");
			savedNames.addAll(AppHelper.getInstance().getPrefsHelper().getStringList("FOLLOW"));
			savedNames.addAll(AppHelper.getInstance().getPrefsHelper().getStringList("BLOCK"));
			savedNames.addAll(AppHelper.getInstance().getPrefsHelper().getStringList("DOWNLOAD"));
			savedNames.addAll(AppHelper.getInstance().getPrefsHelper().getStringList("RECENT"));
			SharedPreferences.Editor editor = AppHelper.getInstance().getPrefsHelper().edit();
			int count = data.keySet().size();
			int i = 0;
			for(String key : data.keySet().toArray(new String[] {})) {
				Object value = data.get(key);
				if(key.startsWith("MANGA-")) {
					if(savedNames.contains(key.replaceFirst("MANGA-", ""))) {
						try {
							String mangaJson = (String)value;
                            String name = key.replaceFirst("MANGA-", "");
                            ArrayList<String> downloads = AppHelper.getInstance().getPrefsHelper().getStringList("DOWNLOAD");
                            // A record already stored is replaced by the backup only when the
                            // manga is not on the download list, so downloaded data is kept. A
                            // missing record is written as the raw backup JSON.
                            if(MangaJsonStore.hasManga(name)) {
                                if(!downloads.contains(name)) {
                                    MangaInfo mangaInfo = MangaJsonStore.parseManga(mangaJson);
                                    if(mangaInfo != null && !mangaInfo.name.isEmpty()) {
                                        MangaJsonStore.saveMangaToEditor(mangaInfo, editor);
                                    }
                                }
                            } else {
                                editor.putString("MANGA-" + name, mangaJson);
                            }
						} catch(Exception e) {
							e.printStackTrace();
						}
					}
				} else if(AppHelper.getInstance().getPrefsHelper() == null || !AppHelper.getInstance().getPrefsHelper().hasKey(key)) {
					try {
						editor.putInt(key, (Integer) value);
					} catch(ClassCastException e) {
						try {
							editor.putBoolean(key, (Boolean) value);
						} catch(ClassCastException e2) {
							try {
								editor.putString(key, (String) value);
							} catch(ClassCastException e3) {
								e3.printStackTrace();
							}
						}
					}
				}
				i ++;
				// With 10 keys, the first gives 50 / 10 = 5, which passes the multiple-of-5 test,
				// so 55 is reported. The second reports 60, and so on up to 100.
				int j = i * 50;
				if(j / count % 5 == 0 && listener != null) {
					listener.onProgressUpdate(j / count + 50);
				}
			}
			editor.commit();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Needs API 23. Schedules job 0 for the job service to run no sooner than 3 hours (10,800,000
	 * ms) and no later than 5 hours (18,000,000 ms). Every existing job is cancelled first, so
	 * only this one remains.
	 */
	@RequiresApi(api = 23)
	public void scheduleJob(Context context)
	{
		ComponentName component = new ComponentName(context, MangaJobService.class);
		JobInfo.Builder builder = new JobInfo.Builder(0, component);
		builder.setMinimumLatency(10800000L);
		builder.setOverrideDeadline(18000000L);
		JobScheduler scheduler = context.getSystemService(JobScheduler.class);
		try {
			scheduler.cancelAll();
		} catch(Throwable e) {
			e.printStackTrace();
		}
		scheduler.schedule(builder.build());
	}

	/**
	 * Imports the account data stored for the saved email, then clears the keep-menu setting if
	 * the account backup call succeeds.
	 */
	public void restoreBackup(Context context)
	{
		String email = context.getSharedPreferences("MangaSpanishInfo", Context.MODE_PRIVATE).getString("Email", "");
		importPreferences(AppHelper.loadAccountData("MangaSpanish", email), null);
		if(AppHelper.backupAccountData("MangaSpanish", email)) {
			AppHelper.getInstance().setKeepMenu(context, false);
		}
	}
	
	/**
	 * Each line has the form "KEY:value", and the substring index equals the key's length, so
	 * "HOST_TIMEOUT:8000" gives "8000". Keys are checked in a fixed order for every line, and a
	 * key repeated later in the file overrides an earlier one. Unknown lines are ignored.
	 */
	public void loadConfig()
	{
		String data = AppHelper.fetchUrlWithTimeout(MangaSpanishSource.spanishDataPath, 5000);
		for(String line : data.split("\n")) {
			if(line.startsWith("EXCEPT_LINK:")) {
				AppHelper.BLOCKED_HOSTS = line.substring(12);
			}
			if(line.startsWith("EXCEPT_TEXT:")) {
				AppHelper.TITLE_MARKER = line.substring(12);
			}
			if(line.startsWith("USER_AGENT:")) {
				AppHelper.putUserAgent("https://lectortmo.com", line.substring(11));
			}
			if(line.startsWith("HOST_X_REQUEST:")) {
				AppHelper.EMPTY_TEXT = line.substring(15);
			}
			if(line.startsWith("STRING_CAPCHA:")) {
				AppHelper.CAPTCHA_PATH = line.substring(14);
			}
			if(line.startsWith("STRING_5SECOND:")) {
				AppHelper.CLOUDFLARE_MARKERS = line.substring(15);
			}
			if(line.startsWith("COOKIE:")) {
				// Only "YES", ignoring case, turns these flags on; any other value turns them off.
				MangaSpanishSource.cookieEnabled = line.substring(7).equalsIgnoreCase("YES");
			}
			if(line.startsWith("RESET_COOKIE:")) {
				MangaSpanishSource.resetCookie = line.substring(13).equalsIgnoreCase("YES");
			}
			if(line.startsWith("NUMBER_PAGE:")) {
				AppHelper.DEFAULT_PAGE_SIZE_TEXT = line.substring(12);
			}
			if(line.startsWith("HOST_REPLACE:")) {
				AppHelper.hostReplace = line.substring(13);
			}
			if(line.startsWith("IMAGE_TEXT:")) {
				MangaSpanishSource.imageHost = line.substring(11);
			}
			if(line.startsWith("SHOW_SPLASH_ADS:")) {
				AppHelper.showSplashAds = line.substring(16).equalsIgnoreCase("YES");
			}
			if(line.startsWith("HTTP_ACCEPT:")) {
				AppHelper.ACCEPT_HEADER = line.substring(12);
			}
			if(line.startsWith("HTTP_ACCEPT_LANGUAGE:")) {
				AppHelper.ACCEPT_ALL = line.substring(21);
			}
			if(line.startsWith("USE_HOST:")) {
				AppHelper.useHost = line.substring(9).equalsIgnoreCase("YES");
			}
			if(line.startsWith("USE_INFO_HOST:")) {
				AppHelper.useInfoHost = line.substring(14).equalsIgnoreCase("YES");
			}
			if(line.startsWith("USE_HOST_UPDATED:")) {
				AppHelper.useHostUpdated = line.substring(17).equalsIgnoreCase("YES");
			}
			if(line.startsWith("USE_LIST_HOST:")) {
				AppHelper.useListHost = line.substring(14).equalsIgnoreCase("YES");
			}
			if(line.startsWith("USE_HOST_REDIRECT:")) {
				AppHelper.useHostRedirect = line.substring(18).equalsIgnoreCase("YES");
			}
			if(line.startsWith("USE_HOST_WEB:")) {
				AppHelper.useHostWeb = line.substring(13).equalsIgnoreCase("YES");
			}
			if(line.startsWith("USE_HOME_HOST:")) {
				AppHelper.useHomeHost = line.substring(14).equalsIgnoreCase("YES");
			}
			if(line.startsWith("USE_DETAIL_HOST:")) {
				AppHelper.useDetailHost = line.substring(16).equalsIgnoreCase("YES");
			}
			if(line.startsWith("AUTO_SYNC:")) {
				AppHelper.autoSync = line.substring(10).equalsIgnoreCase("YES");
			}
			if(line.startsWith("HOST_X_REQUEST:")) {
				AppHelper.EMPTY_TEXT = line.substring(15);
			}
			if(line.startsWith("HOST_TIMEOUT:")) {
				// A blank value keeps the current number.
				String val = line.substring(13).trim();
				if(val.length() > 0) {
					hostTimeout = Integer.parseInt(val);
				}
			}
			if(line.startsWith("HOST_PROGRESS:")) {
				String val = line.substring(14).trim();
				if(val.length() > 0) {
       		     	hostProgress = Integer.parseInt(val);
       	 		}
			}
			if(line.startsWith("API_GET_IMAGE:")) {
				String val = line.substring(14).trim();
				if(val.length() > 0) {
       		     	apiGetImage = Integer.parseInt(val);
       	 		}
			}
			if(line.startsWith("USE_INTERCEPT:")) {
				AppHelper.useIntercept = line.substring(14).equalsIgnoreCase("YES");
			}
            // EXCEPT_TEXT and TEXT both set TITLE_MARKER, so whichever line comes later in the
            // file wins.
            if(line.startsWith("TEXT:")) {
                AppHelper.TITLE_MARKER = line.substring(5);
			}
            if(line.startsWith("COOKIE_SHARE:")) {
				// The first shared cookie is stored under baseUrl. Later ones are appended to that
				// entry with ";".
				if(AppHelper.cookieStore.size() == 0) {
					AppHelper.cookieStore.put(MangaSpanishSource.baseUrl, line.substring(13));
				} else {
					AppHelper.cookieStore.put(MangaSpanishSource.baseUrl, AppHelper.cookieStore.get(MangaSpanishSource.baseUrl) + ";" + line.substring(13));
				}
			}
			// The pattern only affects HOST_URL_CHANGE if this line comes earlier in the file,
			// because the substitutions use the pattern current at that moment.
			if(line.startsWith("HOST_FORMAT_OLD:")) {
				MangaSpanishSource.hostPattern = line.substring(16);
			}
			if(line.startsWith("HOST_URL_CHANGE_9:")) {
				MangaSpanishSource.altHost = line.substring(18);
			}
			// URLs built from baseUrl are rebuilt outright, and the rest have their host part
			// swapped with hostPattern.
			if(line.startsWith("HOST_URL_CHANGE:")) {
				MangaSpanishSource.host = line.substring(16);
				MangaSpanishSource.authorSearchUrl = MangaSpanishSource.authorSearchUrl.replaceFirst(MangaSpanishSource.hostPattern, MangaSpanishSource.host);
				MangaSpanishSource.baseUrl = MangaSpanishSource.baseUrl.replaceFirst(MangaSpanishSource.hostPattern, MangaSpanishSource.host);
				MangaSpanishSource.listUrls = new String[] {baseUrl + "/category/index", baseUrl + "/list/New-Update/", baseUrl + "/list/New-Book/"};
				MangaSpanishSource.statusUrls = new String[] {baseUrl + "/category/completed", baseUrl + "/category/updated"};
				MangaSpanishSource.beginSearchUrl = baseUrl + "/search/?name_sel=begin&wd=";
				MangaSpanishSource.searchUrl = MangaSpanishSource.searchUrl.replaceFirst(MangaSpanishSource.hostPattern, MangaSpanishSource.host);
				MangaSpanishSource.categoryUrl = MangaSpanishSource.categoryUrl.replaceFirst(MangaSpanishSource.hostPattern, MangaSpanishSource.host);
				MangaSpanishSource.newUpdateUrl = MangaSpanishSource.newUpdateUrl.replaceFirst(MangaSpanishSource.hostPattern, MangaSpanishSource.host);
			}
			if(line.startsWith("HOST_LIST_OLD:")) {
				MangaSpanishSource.oldListHost = line.substring(14);
			}
			if(line.startsWith("URL_LOADING_PATH:")) {
				MangaSpanishSource.loadingPaths = line.substring(17);
			}
            if(line.startsWith("CHECK_VALID_DATA:")) {
                AppHelper.checkValidData = line.substring(17).equalsIgnoreCase("YES");
            }
			// Replacing hosts changes what getTemplateIndex matches. Its entries still pair by
			// position with templateLengths and linkTemplates.
			if(line.startsWith("LIST_MANGA_HOST:")) {
				MangaSpanishSource.hosts = line.substring(16).split(";");
			}
			if(line.startsWith("LIST_MANGA_LINK:")) {
				MangaSpanishSource.linkTemplates = line.substring(16).split(";");
			}
            // Names are added to the saved "BLOCK" list without duplicates. getMangaList then
            // filters them out.
            if(line.startsWith("LIST_MANGA_BLOCK:")) {
                List<String> blockedNames = Arrays.asList(line.substring(17).split(";"));
                if(blockedNames.size() > 0) {
                    ArrayList<String> blockList = AppHelper.getInstance().getPrefs(AppHelper.getInstance().getCurrentActivity()).getStringList("BLOCK");
                    for(String item : blockedNames) {
                        if(!blockList.contains(item)) {
                            blockList.add(item);
                        }
                    }
                    AppHelper.getInstance().getPrefs(AppHelper.getInstance().getCurrentActivity()).putStringList("BLOCK", blockList);
                }
            }
            // The array is swapped in only after every entry parses, so one bad number leaves the
            // previous lengths whole.
            if(line.startsWith("LIST_MANGA_TEMPLATE:")) {
                try {
                    String[] array = line.substring(20).split(";");
                    int[] lengths = new int[array.length];
                    for(int i = 0; i < array.length; i++) {
                        lengths[i] = Integer.parseInt(array[i]);
                    }
                    MangaSpanishSource.templateLengths = lengths;
                } catch(Throwable e) {
                    e.printStackTrace();
                }
			}
			if(line.startsWith("CONTAINS_TEXT:")) {
				AppHelper.HTML_END_MARKER = line.substring(14);
			}
			if(line.startsWith("UNCONTAINS_TEXT:")) {
				AppHelper.MOVING_MESSAGE = line.substring(16);
			}
            if(line.startsWith("LINK:")) {
                MangaSpanishSource.link = line.substring(5);
            }
		}
	}

    /**
     * Parses one chapter-list page into the shared list. It runs on pool threads, so all additions
     * are synchronized on listC. A failing page is printed and adds nothing.
     */
    private static void parseListPage(String listURL, int page, String siteUrl, ArrayList<MangaInfo.ChapterInfo> listC)
    {
        try {
            HtmlSource connect = new HtmlSource(listURL);
            String html = connect.getHtmlDefault();
            Document doc = Jsoup.parse(html);
            Element page1 = doc.body();
            Element list = page1.getElementById("accordion");
            ArrayList<Element> items = list.children();
            // Ten chapters per page: page 3 numbers its items from 21, so sorting by iNum restores
            // the overall order.
            int index = (page - 1) * 10 + 1;
            for(Element item : items) {
                Node link = item.getElementsByClass("media-body").first().getElementsByTag("a").first();
                String title = item.getElementsByClass("c_title").first().text().trim();
                if(title.startsWith("#")) {
                    title = "Capítulo " + title;
                }
                // Links are moved from the "manga/c/" path to "manga/leer/" before being resolved.
                String source = AppHelper.resolveUrl(siteUrl, link.attr("href").replace("manga/c/", "manga/leer/"));
                // The anchor's title attribute is stored as the chapter date.
                String date = link.attr("title");
                MangaInfo.ChapterInfo chapter = new MangaInfo.ChapterInfo();
                chapter.name = title;
                chapter.link = source;
                chapter.updateDate = date;
                chapter.iNum = index++;
                // Pages are parsed on several threads into the same list
                synchronized(listC) {
                    listC.add(chapter);
                }
            }
        } catch(Throwable e) {
            e.printStackTrace();
        }
    }

	/**
	 * Adds one chapter built from a list item and its title element; an item without
	 * "list-group-item" adds nothing.
	 */
	private static void parseChapterItem(String url, List<MangaInfo.ChapterInfo> list, String siteUrl, Element item, Element titleElement)
    {
        Element listItem = item.getElementsByClass("list-group-item").first();
		if(listItem == null) {
		    return;
        }
        String name = titleElement != null ? titleElement.text().trim() : "One Shot";
        // A missing title becomes "One Shot". Names starting with "#" or shorter than 5 characters
        // get the prefix, so "12" becomes "Capítulo 12".
        if(name.startsWith("#") || name.length() < 5) {
            name = "Capítulo " + name;
        }
        // The last anchor carries the link. In the combined form, its onclick text is cut to start
        // at "submit", after a separator and a script line added before it.
        Node anchor = listItem.getElementsByTag("a").last();
        String link = anchor != null ? AppHelper.resolveUrl(siteUrl, anchor.attr("href").trim()) : "";
        // Links that are not direct reader paths are stored as page URL plus the script that submits the chapter form
        String source = anchor != null && !AppHelper.containsAnyOf(link, loadingPaths, ";") ? url + "‚‗‚window.checkVisible = function() {return true};" + anchor.attr("onclick").trim().replaceAll(".*submit", "submit") : link;
        // The badge text is stored as the chapter's date, or an empty string without a badge.
        Element badge = listItem.getElementsByClass("badge badge-primary p-2").first();
        String title = badge != null ? badge.text().trim() : "";
        MangaInfo.ChapterInfo chapterInfo = new MangaInfo.ChapterInfo();
        chapterInfo.name = name;
        chapterInfo.link = source;
        chapterInfo.updateDate = title;
        list.add(chapterInfo);
    }
}
