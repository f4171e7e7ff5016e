/*
 * Builds manga data for a group of reading sites listed in hosts by scraping their HTML with
 * jsoup: the full title list, one title's details and chapters, a chapter's page images, and
 * recently updated titles. Each host index lines up across hosts, listLinks and listTemplates, and
 * the template number picks which page layout parser runs. applyConfig can replace those arrays,
 * the URL formats and many AppHelper flags from a remote config, so it needs to run before the
 * loaders for its values to apply. loadMangaList fills AppHelper.mangaList, which refreshManga
 * then reads for template-1 links. syncManga builds on refreshManga to mark titles with new
 * chapters, and importPreferences and syncFromCloud merge account data into local preferences.
 */
package app.core;

import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.annotation.RequiresApi;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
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

import man.appworld.AppHelper;
import man.appworld.HtmlSource;
import man.appworld.MyApplication;
import man.appworld.R;
import man.appworld.module.MangaInfo;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import man.appworld.id.service.MangaJobService;

/**
 * Holds almost all of its state in static fields, so every instance, including the one from
 * getInstance, reads the same hosts, templates and URL formats.
 */
public class MangaIndoSource
{
	public static final String mapFile = AppHelper.SETTING_DATA_URL+"map_indo.tvt";
	private static MangaIndoSource instance = null;
	/**
	 * Creates the instance on the first call and returns that same object on later calls.
	 */
	public static MangaIndoSource getInstance()
	{
		if(instance == null)
			instance = new MangaIndoSource();
		return instance;
	}
	
	/**
	 * Parallel to genreSlugs: the name at index i belongs with the slug at index i, for example
	 * "Gender Bender" with "gender-bender".
	 */
	public static final String[] genreNames = new String[] {"4-Koma","Action","Adult","Adventure","Comedy","Cooking","Demons","Drama","Ecchi","Fantasy","Game","Gender Bender","Harem","Historical","Horror","Isekai","Josei","Lolicon","Magic","Martial Arts","Mature","Mecha","Military","Music","Mystery","Oneshot","Psychological","Romance","School","School Life","Sci-Fi","Seinen","Shoujo","Shoujo Ai","Shounen","Shounen Ai","Slice of Life","Smut","Sports","Super Power","Supernatural","Thriller","Tragedy","Vampire","Webtoon","Webtoons","Yaoi","Yuri"};
	public static final String[] genreSlugs = new String[] {"4-koma","action","adult","adventure","comedy","cooking","demons","drama","ecchi","fantasy","game","gender-bender","harem","historical","horror","isekai","josei","lolicon","magic","martial-arts","mature","mecha","military","music","mystery","oneshot","psychological","romance","school","school-life","sci-fi","seinen","shoujo","shoujo-ai","shounen","shounen-ai","slice-of-life","smut","sports","super-power","supernatural","thriller","tragedy","vampire","webtoon","webtoons","yaoi","yuri"};

    /**
     * Remote config file that applyConfig reads line by line as KEY:value pairs.
     */
    public static final String indoFile = AppHelper.SETTING_CONFIG_URL+"indo.tvt";
	public static final String[] emptyNames = new String[0];
	public static final String[] statusNames = new String[] { "Completed", "Ongoing"};
	public static final String[] sortOptions = new String[] { "title", "update", "latest", "popular" };
	public static final List<String> adultGenres = Arrays.asList("18+","Josei","Adult","Seinen","Hentai","Mature","Smut");

	/**
	 * Takes a page number (%d), then five strings in order: author, status, type, genre and sort
	 * order. applyConfig's HOST_URL_CHANGE swaps its scheme and host part.
	 */
	public static String searchUrlFormat = "https://komikcast.me/daftar-komik/page/%d/?title=&author=%s&status=%s&type=%s&genre[]=%s&order=%s";
	public static String coverUrlFormat = "https://www.komikid.com/uploads/manga/%s/cover/cover_250x350.jpg";
	/**
	 * Its only placeholder is the page number; getUpdateTitles fills it with 1 and 2.
	 */
	public static String updateUrlFormat = "https://komikcast.me/daftar-komik/page/%d/?order=update";
	public static String baseUrl = "https://komikcast.me";
	public static String urlPattern = "(http|https):\\/\\/([\\w\\d\\.-]|:\\/\\/)+";
	public static String defaultHost = "https://komikcast.me";
	public static String extraText = "";
	public static String link = "";

	/**
	 * Index i here goes with listLinks[i] and listTemplates[i]. loadListPage keys its results by
	 * this string, and refreshManga resolves chapterNameMap links against the host at the same
	 * index.
	 */
	public static String[] hosts = new String[]{ "https://komikcast.me", "https://www.komikid.com", "https://www.komikgue.com",
			"https://otakusave.com", "https://www.komikstation.com", "https://komikindo.co", "https://www.pecintakomik.net", "https://www.pecintakomik.com" };
	/**
	 * The first entry is built from baseUrl when the class loads, so a later change to baseUrl in
	 * applyConfig does not alter it. Only a LIST_MANGA_LINK line can.
	 */
	public static String[] listLinks = new String[]{ baseUrl + "/daftar-komik/?list", "https://www.komikid.com/changeMangaList?type=text", "https://www.komikgue.com/changeMangaList?type=text",
			"https://otakusave.com/komik-list/", "https://www.komikstation.com/daftar-komik/", "https://komikindo.co/manga-list/?list", "https://www.pecintakomik.net/daftar-manga/?list", "" };
    /**
     * Layout number per host index: 0 is the fallback parser in each switch, and 1 to 5 are the
     * named branches. defaultTemplate applies to any URL whose host is not listed.
     */
    public static int[] listTemplates = new int[]{ 5, 0, 0, 2, 4, 4, 1, 1 };
	public static int defaultTemplate = 5;

	static public int getSiteType(String url)
	{
		String baseUrl = AppHelper.extractBaseUrl(url, MangaIndoSource.baseUrl).replace("https","http").replace("//www.", "//");
		for(int i=0; i<hosts.length; i++)
			if(hosts[i].replace("https","http").replace("//www.", "//").equalsIgnoreCase(baseUrl)) {
				return listTemplates[i];
			}
		return defaultTemplate;
	}

	/**
	 * Fetches the list page for one host index, parses it with that host's template, and stores
	 * the titles under the host string. It runs on pool threads, so result must accept concurrent
	 * writes. Any exception, such as a missing container element, is printed and nothing is stored
	 * for that host, so the merge in loadMangaList skips it.
	 */
	private static void loadListPage(int hostId, Map result) {
		String host = "";
		try {
			List<MangaInfo> mangas = new ArrayList<>();
			host = hosts[hostId];
			String url = listLinks[hostId];
			Element doc = new HtmlSource(url).getDocumentFromFetch().body();

			// Template 2: anchors with class zeebuy inside the element with id abtext. The "Bahasa
			// Indonesia" text is removed from each name before trimming.
			if(listTemplates[hostId] == 2)
			{
				for(Element div : doc.getElementById("abtext").getElementsByClass("zeebuy"))
				{
					MangaInfo ho = new MangaInfo();
					ho.name = div.text().replace("Bahasa Indonesia", "").trim();
					ho.link = div.attr("href").trim();
					ho.link = AppHelper.resolveUrl(host, ho.link);
					if(!AppHelper.isBlank(ho.name))
						mangas.add(ho);

				}
			}
			else if(listTemplates[hostId] == 1)
			{
				// Template 1: any element with class series, taking the title from its text and
				// the link from its href.
				for(Element div : doc.getElementsByClass("series"))
				{
					MangaInfo ho = new MangaInfo();
					ho.name = div.text().trim();
					ho.link = div.attr("href").trim();
					ho.link = AppHelper.resolveUrl(host, ho.link);
					if(!AppHelper.isBlank(ho.name))
						mangas.add(ho);
				}
			}
			else if(listTemplates[hostId] == 3)
			{
				// Template 3 looks in the first soralist block, falls back to the first
				// daftarkomik block, and resolves links against host + "/manga/".
				Element listDaft = doc.getElementsByClass("soralist").first();
				if(listDaft == null)
					listDaft = doc.getElementsByClass("daftarkomik").first();
				for(Element div : listDaft.getElementsByClass("series"))
				{
					MangaInfo ho = new MangaInfo();
					ho.name = div.text().trim();
					ho.link = div.attr("href").trim();
					ho.link = AppHelper.resolveUrl(host+"/manga/", ho.link);
					if(!AppHelper.isBlank(ho.name))
						mangas.add(ho);
				}
			}
			else if(listTemplates[hostId] == 4 || listTemplates[hostId] == 5)
			{
				// Templates 4 and 5 share this parser. The fallback container is list-update, and
				// links resolve against the bare host.
				Element listDaft = doc.getElementsByClass("soralist").first();
				if(listDaft == null)
					listDaft = doc.getElementsByClass("list-update").first();

                for(Element div : listDaft.getElementsByClass("series"))
				{
					MangaInfo ho = new MangaInfo();
					ho.name = div.text().trim();
					ho.link = div.attr("href").trim();
					ho.link = AppHelper.resolveUrl(host, ho.link);
					if(!AppHelper.isBlank(ho.name))
						mangas.add(ho);
				}
			}
			else
			{
				// Every other template number, 0 included, reads each anchor inside each
				// manga-list element and resolves it against host + "/manga/".
				for(Element div : doc.getElementsByClass("manga-list"))
				{
					for(Element mng : div.getElementsByTag("a"))
					{
						MangaInfo ho = new MangaInfo();
						ho.name = mng.text().trim();
						ho.link = mng.attr("href").trim();
						ho.link = AppHelper.resolveUrl(host+"/manga/", ho.link);
						if(!AppHelper.isBlank(ho.name))
							mangas.add(ho);
					}
				}
			}

			// Stored only when parsing finished without an exception. Entries with blank names
			// have already been dropped.
			result.put(host, mangas);

		} catch(Throwable ex){ ex.printStackTrace(); }
	}

	/**
	 * Needs API 23 for the typed getSystemService call. cancelAll removes every job this app has
	 * registered, including the one from scheduleUpdateJob.
	 */
	@RequiresApi(api = Build.VERSION_CODES.M)
    public void cancelScheduledJobs(Context appContext) {
		JobScheduler jobScheduler = appContext.getSystemService(JobScheduler.class);
		jobScheduler.cancelAll();
	}

	/**
	 * Returns an empty list unless the useHostUpdated flag is on. Otherwise it reads the title
	 * attribute of the first anchor in each list-update_item on update pages 1 and 2, keeping the
	 * first-seen order and skipping repeats. If a page fails, the loop stops and returns what it
	 * has; a failure on page 2 returns page 1's titles.
	 */
	public ArrayList<String> getUpdateTitles()
	{
		ArrayList<String> titles = new ArrayList<>();
		if(!AppHelper.useHostUpdated)
			return titles;

		// Two pages: p takes the values 1 and 2.
		for(int p=1; p<3; p++)
			try
			{
				String surl = String.format(Locale.getDefault(), updateUrlFormat, p);
				HtmlSource html = new HtmlSource(surl);

				Element doc = html.getDocumentFromFetch();
				for(Element div : doc.getElementsByClass("list-update_item"))
				{
					String item = div.getElementsByTag("a").first().attr("title").trim();
					if(!titles.contains(item))
						titles.add(item);
				}
			} catch(Throwable ex) { ex.printStackTrace(); break; }

		return titles;
	}

	/**
	 * Fills result in up to three stages, stopping at the first that succeeds. First it checks the
	 * stored JSON from fetchMangaInfo and returns if that is under three hours old. Next it tries
	 * the detail API when useDetailHost is on. Last it scrapes the title page using the host's
	 * template. Fields the chosen source leaves blank keep their earlier values. link0 is the page
	 * to scrape unless chapterNameMap or the global list supplies another.
	 */
	public void refreshManga(String mangaName, MangaInfo result, String link0)
	{
		// check site need update
		if(System.currentTimeMillis() - result.loadTime < 10800000L && result.chapterList.size() > 0)
		{
			// Skips all work when the last load was under three hours ago (10,800,000 ms) and
			// chapters are already present.
			return;
		}

		// check from json
		MangaInfo json = AppHelper.fetchMangaInfo("MangaIndo", mangaName, this.getSiteType(link0));
		// Stored JSON is used only if it has chapters and its link is on one of the configured
		// hosts.
		if(json != null && json.chapterList != null && json.chapterList.size() > 0 && AppHelper.matchesAnyDomain(hosts, json.link))
		{
			result.desc = AppHelper.isBlank(json.desc)?result.desc:json.desc;
			result.rate = AppHelper.isBlank(json.rate)?result.rate:json.rate;
			result.views = AppHelper.isBlank(json.views)?result.views:json.views;
			result.genres = AppHelper.isBlank(json.genres)?result.genres:json.genres;
			result.author = AppHelper.isBlank(json.author)?result.author:json.author;
			result.imgLink = AppHelper.isBlank(json.imgLink)?result.imgLink:json.imgLink;
			result.link = AppHelper.isBlank(json.link)?result.link:json.link;
			result.isNew = false;
			result.updateDate = AppHelper.isBlank(json.updateDate)?result.updateDate:json.updateDate;
			result.status = AppHelper.isBlank(json.status)?result.status:json.status;
			result.chapter = AppHelper.isBlank(json.chapter)?result.chapter:json.chapter;
			result.chapterLink = AppHelper.isBlank(json.chapterLink)?result.chapterLink:json.chapterLink;
			// Copies the stored load time rather than now, so the freshness check just below
			// measures the age of the stored data.
			result.loadTime = json.loadTime;
			result.chapterList.clear();
			result.chapterList.addAll(json.chapterList);

			// Stored data under three hours old ends the call, saving to MangaJsonStore only if
			// the title is not there yet. Older data stays merged into result and becomes the
			// fallback for the stages below.
			if(System.currentTimeMillis() - json.loadTime < 10800000L)
			{
				if(!MangaJsonStore.hasManga(mangaName))
					MangaJsonStore.saveManga(result);
				return;
			}
		}

		// Locals start from the current values, so a parser that finds no value for a field writes
		// the old value back at the end.
		String desc = result.desc;
		String rate= result.rate;
		String views = result.views;
		String genres = result.genres;
		String author = result.author;
		String picLink = result.imgLink;
		String updateDate = result.updateDate;
		String mangaStatus = result.status;
		String chapter = result.chapter;
		String chapterLink = result.chapterLink;

		// The trimmed name is the key for chapterNameMap, the global list lookup and the store
		// checks below.
		final String name = mangaName.trim();
		List<MangaInfo.ChapterInfo> cl = new ArrayList<>();

		// firstly attempt by Json-API
		try {
			// The detail API is queried with result.link, not link0, and a 20-second timeout. On
			// success this branch copies non-blank fields and returns without setting loadTime, so
			// the three-hour check at the top still sees the older time.
			if(AppHelper.useDetailHost) {
                String path = String.format(AppHelper.DETAIL_VIEW_URL, "MangaIndo", AppHelper.urlEncodeSpaces(result.link), result.name);
                String html = AppHelper.fetchUrlWithTimeout(path, 20000);
                if(html != null && !html.isEmpty())
                {
                    MangaInfo tempManga = MangaJsonStore.parseManga(html);
                    if(tempManga.chapterList != null && tempManga.chapterList.size() > 0) {
                        result.desc = AppHelper.isBlank(tempManga.desc)?result.desc:tempManga.desc;
                        result.rate = AppHelper.isBlank(tempManga.rate)?result.rate:tempManga.rate;
                        result.views = AppHelper.isBlank(tempManga.views)?result.views:tempManga.views;
                        result.genres = AppHelper.isBlank(tempManga.genres)?result.genres:tempManga.genres;
                        result.author = AppHelper.isBlank(tempManga.author)?result.author:tempManga.author;
                        result.imgLink = AppHelper.isBlank(tempManga.imgLink)?result.imgLink:tempManga.imgLink;
                        result.link = AppHelper.isBlank(tempManga.link)?result.link:tempManga.link;
                        result.isNew = false;
                        result.updateDate = AppHelper.isBlank(tempManga.updateDate)?result.updateDate:tempManga.updateDate;
                        result.status = AppHelper.isBlank(tempManga.status)?result.status:tempManga.status;
                        result.chapter = AppHelper.isBlank(tempManga.chapter)?result.chapter:tempManga.chapter;
                        result.chapterLink = AppHelper.isBlank(tempManga.chapterLink)?result.chapterLink:tempManga.chapterLink;
                        result.chapterList.clear();
                        result.chapterList.addAll(tempManga.chapterList);
                        if(!MangaJsonStore.hasManga(name))
                            MangaJsonStore.saveManga(result);
                        return;
                    }
                }
            }
		} catch (Throwable ex) { ex.printStackTrace(); }

		// use the mapped chapter link when known
		String link = link0;
		// A mapped entry overrides link0. Its last element is the path, and the array length picks
		// the host. An array of length 2, for example, resolves vl[1] against hosts[1].
		if(!AppHelper.isBlank(name) && AppHelper.chapterNameMap.containsKey(name))
		{
			String[] vl = AppHelper.chapterNameMap.get(name);
			if(vl != null && vl.length > 0)
			{
				String surl = vl[vl.length-1];
				link = AppHelper.resolveUrl(hosts[vl.length-1], surl);
			}
		}
		// With no link to scrape, result keeps whatever the JSON stage merged in.
		if(link == null || link.isEmpty()) return;

		// recheck url
		int template = this.getSiteType(link);

		// For template 1, a case-insensitive name match in the global list replaces the link, and
		// the template is worked out again because that entry may be on another host.
		if(template == 1) {
			for(MangaInfo mng : AppHelper.mangaList)
				if(mng.name.equalsIgnoreCase(name))
				{
					link = mng.link;
					template = this.getSiteType(link);
					break;
				}
		}

		// Base URL that relative image and chapter links are resolved against.
		final String sourceUrl = AppHelper.extractBaseUrl(link, baseUrl);
		// Template 5 parser. Status starts as the COMPLETED string resource and changes only if a
		// Status line appears.
		if(template == 5) //-- > 5.komikcast.me
		{
			Document doc1 = new HtmlSource(link).getDocumentFromFetch();
			Element doc = doc1.body();
			Element mngGen = doc.getElementsByClass("komik_info-content-genre").first();

			mangaStatus = AppHelper.getStringRes(R.string.COMPLETED);
			for (Element item : doc.getElementsByAttributeValueStarting("class", "komik_info-content-info")) {
				// Info lines have the form "Key: value", and the greedy ".*:" drops everything up
				// to the last colon, so "Status: Ongoing" gives "Ongoing".
				String info = item.text().trim();
				if (info.startsWith("Status"))
					mangaStatus = info.replaceAll(".*:", "").trim();
				if (info.startsWith("Author"))
					author = info.replaceAll(".*:", "").trim();
				if (info.startsWith("Updated on"))
					updateDate = info.replaceAll(".*:", "").trim();
			}
			Element mngDesc = doc.getElementsByClass("desc").first();
			if (mngDesc == null)
				mngDesc = doc.getElementsByClass("komik_info-description-sinopsis").first();

			desc = AppHelper.getElementText(mngDesc, "");
			genres = AppHelper.getElementText(mngGen, "");
			// The cover is taken from the page only when no image link is known yet.
			if (AppHelper.isBlank(picLink))
				picLink = AppHelper.resolveUrl(sourceUrl, doc.getElementsByClass("komik_info-content-thumbnail").first().getElementsByTag("img").first().attr("src"));

			for (Element div1 : doc1.getElementsByClass("komik_info-chapters-item")) {
				Element div = div1.getElementsByClass("chapter-link-item").first();
				Element divUpd = div1.getElementsByClass("chapter-link-time").first();

				// ownText leaves out child elements' text, so the chapter name excludes nested
				// labels.
				String chName = div.ownText();
				String chLink = AppHelper.resolveUrl(sourceUrl, div.attr("href"));
				String chUpdate = divUpd.text();

				MangaInfo.ChapterInfo ci = new MangaInfo.ChapterInfo();
				ci.name = chName;
				ci.link = chLink;
				ci.updateDate = chUpdate;
				cl.add(ci);
			}

		}
		else if(template == 4) //-- > 4.komikstation / komikindo.co
		{
			// Template 4 parser. The description comes from the articleBody element, and status,
			// author and genres from the span lines in the infox block.
			Document doc1 = new HtmlSource(link).getDocumentFromFetch();
			Element doc = doc1.body();
			Element mngDesc = doc.getElementsByClass("desc").first().getElementsByAttributeValueMatching("itemprop", "articleBody").first();

			mangaStatus = AppHelper.getStringRes(R.string.COMPLETED);
			for(Element item : doc.getElementsByClass("infox").first().getElementsByClass("spe").first().getElementsByTag("span"))
			{
				String info = item.text().trim();
				if(info.startsWith("Status"))
					mangaStatus = info.replaceAll(".*:", "").trim();
				if(info.startsWith("Author"))
					author = info.replaceAll(".*:", "").trim();
				if(info.startsWith("Genres"))
					genres = info.replaceAll(".*:", "").trim();
			}
			// When the page has no articleBody element, the previous description is kept.
			desc = (mngDesc!=null)?mngDesc.text().trim():desc;
			Element tempDiv = doc.getElementsByClass("thumb").first();
			if(AppHelper.isBlank(picLink))
				picLink = AppHelper.resolveUrl(sourceUrl, tempDiv.getElementsByTag("img").first().attr("src"));

			// Chapters come from the last element with class cl, or from the first bxcl block if
			// there is none.
			Element div = doc.getElementsByClass("cl").last();
			if(div == null) div = doc.getElementsByClass("bxcl").first();
			for(Element a : div.getElementsByTag("li"))
			{
				a = a.getElementsByTag("a").first();
				String chName = a.ownText();
				String chLink = AppHelper.resolveUrl(sourceUrl, a.attr("href"));

				MangaInfo.ChapterInfo ci = new MangaInfo.ChapterInfo();
				ci.name = chName;
				ci.link = chLink;
				cl.add(ci);
			}

		}
		else if(template == 3)
		{
			// Template 3 parser. Image and chapter links resolve against the base plus "/manga/".
			Document doc1 = new HtmlSource(link).getDocumentFromFetch();
			Element doc = doc1.body();

			if(doc.getElementsByClass("rm").size() > 0) {
				// The greedy replaceFirst removes everything through the last "Perhatian:". A
				// leading copy of the title is then cut, so a description starting with the name
				// loses that prefix.
				String desc1 = doc.getElementsByClass("rm").first().text().replaceFirst(".*Perhatian:","").trim();
				desc = desc1.startsWith(name)?desc1.substring(name.length()).trim():desc1;
			}

			mangaStatus = AppHelper.getStringRes(R.string.COMPLETED);
			for(Element item : doc.getElementsByClass("listinfo").first().getElementsByTag("li"))
			{
				String info = item.text().trim();
				if(info.startsWith("Status"))
					mangaStatus = info.replaceAll(".*:", "").trim();
				if(info.startsWith("Author"))
					author = info.replaceAll(".*:", "").trim();
				if(info.startsWith("Genres"))
					genres = info.replaceAll(".*:", "").trim();
			}
			if(AppHelper.isBlank(picLink))
				picLink = AppHelper.resolveUrl(sourceUrl+"/manga/", doc.getElementsByClass("imgdesc").first().getElementsByTag("img").first().attr("src"));

			Element div = doc1.getElementsByClass("cl").first();
			for(Element a : div.getElementsByTag("li"))
			{
				a = a.getElementsByTag("a").first();
				String chName = a.ownText();
				String chLink0 = a.attr("href");
				String chLink = AppHelper.resolveUrl(sourceUrl+"/manga/", chLink0);

				MangaInfo.ChapterInfo ci = new MangaInfo.ChapterInfo();
				ci.name = chName;
				ci.link = chLink;
				cl.add(ci);
			}

		}
		else if(template == 2) // -- > 2.otakusave.com
		{
			// Template 2 parser. Info paragraphs are matched by exact prefixes, and the genres
			// prefix includes a space before its colon.
			Document doc1 = new HtmlSource(link).getDocumentFromFetch();
			Element doc = doc1.body();

			if(doc.getElementsByClass("sinopx").size() > 0)
				desc = doc.getElementsByClass("sinopx").first().getElementsByTag("p").first().text().replaceFirst(".*:","").trim();

			mangaStatus = AppHelper.getStringRes(R.string.COMPLETED);
			for(Element item : doc.getElementsByClass("set").first().getElementsByTag("p"))
			{
				String info = item.text().trim();
				if(info.startsWith("Status:"))
					mangaStatus = info.replace("Status:", "").trim();
				if(info.startsWith("Author:"))
					author = info.replace("Author:", "").trim();
				if(info.startsWith("Views:")) {
					// Formats digit groups with the default locale's grouping separator, so
					// "Views: 1234567" becomes "1,234,567 views". Text that is not a number gives
					// "0 views".
					try{ long v = Long.valueOf(info.replace("Views:", "").trim()); views = new DecimalFormat("#,###,###").format(v) + " views";
					} catch (Exception ex) { views = "0 views";}
				}
				if(info.startsWith("Genres :"))
					genres = info.replace("Genres :", "").trim();
			}
			if(AppHelper.isBlank(picLink))
				picLink = AppHelper.resolveUrl(sourceUrl, doc.getElementsByClass("animeinfo").first().getElementsByTag("img").first().attr("src"));

			Element div = doc1.getElementsByClass("epl").first();
			for(Element a : div.getElementsByTag("li"))
			{
				a = a.getElementsByTag("a").first();
				String chName = a.ownText();
				String chLink = AppHelper.resolveUrl(sourceUrl, a.attr("href"));

				MangaInfo.ChapterInfo ci = new MangaInfo.ChapterInfo();
				ci.name = chName;
				ci.link = chLink;
				cl.add(ci);
			}

		}
		else if(template == 1) // -- > 1.pecintakomik
		{
			// Template 1 parser. Unlike the other templates, it always replaces the cover from the
			// page, even when one is already known.
			HtmlSource html = new HtmlSource(link);
			Element doc = html.getDocumentFromFetch();

			Elements listInfo = doc.getElementsByClass("listinfo").first().getElementsByTag("tr");
			Element mangaImg = doc.getElementsByClass("infomangus").first().getElementsByTag("img").first();

			Element mangaDesc = doc.getElementsByClass("desc").first();
			Element mangaRate = doc.getElementsByClass("rtg").first();
			if(mangaRate != null) mangaRate = mangaRate.getElementsByTag("span").last();
			// The rating comes from the last span in rtg as "x/10". A Score row in the info table
			// below overrides it.
			picLink = AppHelper.resolveUrl(sourceUrl, mangaImg.attr("src"));
			desc = mangaDesc.text().trim();
			if(mangaRate != null)
			{
				rate = mangaRate.text().trim() + "/10";
			}

			for(Element item : listInfo)
			{
				String info = item.text().trim();
				// Labels are matched with or without a colon; both forms are removed, and the rest
				// is trimmed.
				if(info.startsWith("Penulis:") || info.startsWith("Author"))
					author = info.replace("Penulis:", "").replace("Author","").trim();
				if(info.startsWith("Genre:") || info.startsWith("Genres"))
					genres = info.replace("Genre:", "").replace("Genres","").trim();
				if(info.startsWith("Status:") || info.startsWith("Status"))
					mangaStatus = info.replace("Status:", "").replace("Status","").trim();
				if(info.startsWith("Score"))
					rate = info.replace("Score","").trim();
			}
			// Each chapter row needs an anchor and a dt element; the dt text becomes the chapter's
			// update date.
			Element listChapters = doc.getElementsByClass("bxcl").last();
			for(Element item : listChapters.getElementsByTag("li"))
			{
				Element chEl = item.getElementsByTag("a").first();
				Element dtEl = item.getElementsByClass("dt").first();
				String chName = chEl.text().trim();
				String chLink = AppHelper.resolveUrl(sourceUrl, chEl.attr("href"));
				String chUpdt = dtEl.text().trim();

				MangaInfo.ChapterInfo ci = new MangaInfo.ChapterInfo();
				ci.name = chName;
				ci.link = chLink;
				ci.updateDate = chUpdt;
				cl.add(ci);
			}
			
		}
		else {  // 0. mirror -- > 0.komikid.com
			// Fallback parser for template 0 and any unknown number. Status defaults to the first
			// label element's text, or to COMPLETED if there is none.
			Document doc1 = new HtmlSource(link).getDocumentFromFetch();
			Element doc = doc1.body();

			if(doc.getElementsByClass("well").size() > 0)
				desc = doc.getElementsByClass("well").first().text().replaceFirst(".*:","").trim();
			mangaStatus = doc.getElementsByClass("label").size()>0?doc.getElementsByClass("label").first().text().trim():AppHelper.getStringRes(R.string.COMPLETED);
			Elements dl = doc.getElementsByClass("dl-horizontal").first().children();
			// dl-horizontal holds dt and dd pairs, so a value is the next child at i + 1. The try
			// inside the loop keeps one bad pair, such as a dt that has no following sibling, from
			// stopping the rest.
			for(int i=0; i<dl.size(); i++)
			{
				try {
					Element dt = dl.get(i);
					if(dt.tagName().equalsIgnoreCase("dt")) {
						String txt = dt.text();
						if (txt.startsWith("Status"))
							mangaStatus = dl.get(i + 1).text().trim();
						if (txt.startsWith("Author(s)"))
							author = dl.get(i + 1).text().trim();
						if (txt.startsWith("Penayangan"))
							views = dl.get(i + 1).text().trim();
						if (txt.startsWith("Kategori") || txt.startsWith("Genre"))
							genres = dl.get(i + 1).text().trim();
					}
					// Any child whose HTML contains an author-list link replaces author with its
					// text, even after a dt pair has set it.
					if (dt.html().contains("/manga-list/author/"))
						author = dt.text().trim();

				} catch (Throwable ex) { ex.printStackTrace(); }
			}
			picLink = AppHelper.resolveUrl(sourceUrl, doc.getElementsByClass("img-responsive").first().attr("src"));

			Elements divs = doc1.getElementsByClass("chapter-title-rtl");
			if(divs.size() == 0) divs = doc.getElementsByClass("chapter");
			Elements chapterDates = doc.getElementsByClass("date-chapter-title-rtl");
			if (chapterDates.size() == 0) chapterDates = doc.getElementsByClass("date");
			// The page's update date is the first date element's text.
			updateDate = (chapterDates.size() > 0) ? chapterDates.first().text().trim() : updateDate;

			for(int i=0; i<divs.size(); i++)
			{
				Element div = divs.get(i);
				Element a = div.getElementsByTag("a").first();
				String chName = a.text().trim();
				String chLink = AppHelper.resolveUrl(sourceUrl+"/manga/", a.attr("href"));
				// Dates are paired with chapters by position. A chapter beyond the last date gets
				// an empty date.
				String chUpdt = (i < chapterDates.size())?chapterDates.get(i).text().trim():"";

				MangaInfo.ChapterInfo ci = new MangaInfo.ChapterInfo();
				ci.name = chName;
				ci.link = chLink;
				ci.updateDate = chUpdt;
				cl.add(ci);
			}
		}
        // An empty scrape keeps the previous chapter list instead of clearing it.
        if(cl.size() > 0) {
            result.chapterList.clear();
            result.chapterList.addAll(cl);
        }

		result.desc = desc;
		result.rate = rate;
		result.views = views;
		result.genres = genres;
		result.author = author;
		result.imgLink = picLink;
		result.link = link;
		result.updateDate = updateDate;
		result.status = mangaStatus;
		// Sets the load time only after a scrape; it drives the three-hour check on the next call.
		result.loadTime = System.currentTimeMillis();
		// isCompleted follows the status text as judged by AppHelper.matchesReservedLabel.
		result.isCompleted = AppHelper.matchesReservedLabel(result.status);
		// The first chapter in page order sets chapter and chapterLink, and its date, when not
		// blank, replaces the title's update date.
		if(result.chapterList.size() > 0) {
            chapter = result.chapterList.get(0).name;
            chapterLink = result.chapterList.get(0).link;
            String chUpdate = result.chapterList.get(0).updateDate;
            if(!AppHelper.isBlank(chUpdate))
                result.updateDate = chUpdate;
        }
		result.chapter = chapter;
		result.chapterLink = chapterLink;

        // Sends the serialized result with the template of the final link. The JSON stage's
        // fetchMangaInfo lookup takes a template too, from link0.
        if(AppHelper.useInfoHost) {
            String data = MangaJsonStore.serializeManga(result);
            AppHelper.postDataInBackground("MangaIndo", name, this.getSiteType(link), data);
        }

        // caching manga
		if(!AppHelper.isBlank(name) && cl.size() > 0 && !MangaJsonStore.hasManga(name))
			MangaJsonStore.saveManga(result);
	}
	
	public List<MangaInfo.ImageInfo> loadPages(String docPath, String nodeId, String directLink)
	{
		// An API list with at least one image is returned as is, with no scraping and no upload.
		List<MangaInfo.ImageInfo> cached = AppHelper.fetchImageList("MangaIndo", docPath, nodeId, directLink);
		if(cached != null && cached.size() > 0)
			return cached;
		
		List<MangaInfo.ImageInfo> results = new ArrayList<>();
		try
		{
			String sourceUrl = AppHelper.extractBaseUrl(directLink, baseUrl);
			int template = this.getSiteType(directLink);
			int iNumber = 0;
			// Templates 5, 4 and 3 share the readerarea layout, with main-reading-area as the
			// fallback. data-src is preferred over src for lazily loaded images.
			if(template == 5 || template == 4 || template == 3)
			{
				HtmlSource html = new HtmlSource(directLink);
				Document doc1 = html.getDocumentFromFetch();
				Element div = doc1.getElementById("readerarea");
				if(div == null) div = doc1.getElementsByClass("main-reading-area").first();
				for(Element img : div.getElementsByTag("img"))
				{
					String iLink = img.attr("data-src").trim();
					if(iLink.isEmpty()) iLink = img.attr("src").trim();
					// Skips empty links and two known placeholder file names. Because iNumber goes
					// up only after this check, kept pages are numbered without gaps.
					if(iLink.isEmpty() || iLink.endsWith("komikind.net.png") || iLink.endsWith("pub/300x250.png")) continue;
					iNumber++;
					// Local file name docPath/nodeId/n.jpg, with every character outside word
					// characters, two escaped Unicode letter ranges, digits, underscore, slash,
					// dot and hyphen removed. For example, "My Manga/Ch 1/3.jpg" becomes
					// "MyManga/Ch1/3.jpg".
					String iName = docPath + "/" + nodeId + "/" + iNumber + ".jpg";
					iName = iName.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
					iLink = AppHelper.resolveUrl(sourceUrl, iLink);

					MangaInfo.ImageInfo pi = new MangaInfo.ImageInfo();
					pi.name = iName;
					pi.link = iLink.trim();
					pi.iNum = iNumber;
					results.add(pi);
				}
			} else if(template == 2)
			{
				HtmlSource html = new HtmlSource(directLink);
				Element doc1 = html.getDocumentFromFetch().body();
				// Template 2 takes every img inside the element with id content, with no
				// filtering. If that element is missing, the result is empty.
				if(doc1.getElementById("content") != null)
				for(Element img : doc1.getElementById("content").getElementsByTag("img"))
				{
					iNumber++;
					String iName = docPath + "/" + nodeId + "/" + iNumber + ".jpg";
					iName = iName.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
					String iLink = img.attr("src").trim();
					iLink = AppHelper.resolveUrl(sourceUrl, iLink);

					MangaInfo.ImageInfo pi = new MangaInfo.ImageInfo();
					pi.name = iName;
					pi.link = iLink.trim();
					pi.iNum = iNumber;
					results.add(pi);
				}
			} else if(template == 1)
			{
				HtmlSource html = new HtmlSource(directLink);
				Document doc1 = html.getDocumentFromFetch();
				// Template 1 keeps only images whose class contains "wp-image-" and not
				// "lazyload".
				Element div = doc1.body().getElementsByClass("maincontent").first();
				for(Element img : div.getElementsByTag("img"))
					if(img.className().contains("wp-image-") && !img.className().contains("lazyload"))
					{
						iNumber++;
						String iName = docPath + "/" + nodeId + "/" + iNumber + ".jpg";
						iName = iName.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
						String iLink = img.attr("data-src").trim();
						if(iLink.isEmpty()) iLink = img.attr("src").trim();
						iLink = AppHelper.resolveUrl(sourceUrl, iLink);

						MangaInfo.ImageInfo pi = new MangaInfo.ImageInfo();
						pi.name = iName;
						pi.link = iLink.trim();
						pi.iNum = iNumber;
						results.add(pi);
					}
			} else
			{
				HtmlSource html = new HtmlSource(directLink);
				Element doc1 = html.getDocumentFromFetch().body();

				// The fallback layout reads img-responsive images inside the element with id all
				// and skips one placeholder ending. Links resolve against base + "/manga/".
				if(doc1.getElementById("all") != null)
				for (Element img1 : doc1.getElementById("all").getElementsByClass("img-responsive")) {
					String iLink = img1.attr("data-src").trim();
					if(iLink.isEmpty()) iLink = img1.attr("src").trim();
					if(iLink.isEmpty() || iLink.endsWith("nontonanime.id.jpg")) continue;
					iNumber++;
					String iName = docPath + "/" + nodeId + "/" + iNumber + ".jpg";
					iName = iName.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
					iLink = AppHelper.resolveUrl(sourceUrl + "/manga/", iLink);

					MangaInfo.ImageInfo pi = new MangaInfo.ImageInfo();
					pi.name = iName;
					pi.link = iLink.trim();
					pi.iNum = iNumber;
					results.add(pi);
				}
			}
			
		} catch(Throwable ex) { ex.printStackTrace(); }

		// upload data to api
		if(AppHelper.useHost)
			AppHelper.postDataAsync("MangaIndo", docPath, nodeId, MangaJsonStore.serializeImageList(results));
		return results;
	}

	/**
	 * Fills AppHelper.mangaList only when it is empty. It tries the list API first, then crawls
	 * every list page in parallel, merges the results by name, sorts them, and removes blocked
	 * titles. A list that is already filled is returned unchanged.
	 */
	public List<MangaInfo> loadMangaList()
	{
		synchronized (MangaIndoSource.class) {
		// Calls here run one at a time on the class lock. mangaLoaded marks a load in progress; a
		// caller that finds the list empty while it is set polls once a second for up to 120 s,
		// then returns the list as it is, which may still be empty.
		if(AppHelper.mangaList.size() == 0 && AppHelper.mangaLoaded)
			try
			{
				// patient counts the milliseconds slept so far.
				int patient = 0;
				while(patient < 120000 && AppHelper.mangaLoaded) { Thread.sleep(1000); patient+=1000; }
				return AppHelper.mangaList;

			} catch (Throwable ex) { ex.printStackTrace(); }

		if(AppHelper.mangaList.size() == 0)
		{
			// Marks a load in progress. The API path and the final line both clear it.
			AppHelper.mangaLoaded = true;
			try {
				// load json api by customized
				if(AppHelper.useListHost) {
                    // Asks the list API, using the first list link as the site key, with a
                    // 20-second timeout. A missing, empty or unparsable answer falls through to
                    // crawling.
                    String siteUrl = String.format(AppHelper.MANGA_LIST_URL, "MangaIndo", AppHelper.urlEncodeSpaces(listLinks[0]));
                    String value1 = AppHelper.fetchUrlWithTimeout(siteUrl, 20000);
                    if (value1 != null && !value1.isEmpty()) {
                        List<MangaInfo> temp = MangaJsonStore.parseMangaList(value1);
                        if (temp != null && temp.size() > 0) {
                            // Duplicates are removed as MangaInfo's equals and hashCode define
                            // them. The sort that follows fixes the order the HashSet scrambles.
                            Set<MangaInfo> distinctList = new HashSet<MangaInfo>();
                            distinctList.addAll(temp);
                            AppHelper.mangaList.clear();
                            AppHelper.mangaList.addAll(distinctList);
                            Collections.sort(AppHelper.mangaList, (t1, t2) -> compareByTitle(t1, t2));

                            // Titles whose exact name appears in the BLOCK preference list are
                            // dropped.
                            List<String> banList = AppHelper.getInstance().getPrefsHelper().getStringList("BLOCK");
                            List<MangaInfo> removeList = new ArrayList<>();
                            for (MangaInfo mho : AppHelper.mangaList) {
                                if (banList.contains(mho.name))
                                    removeList.add(mho);
                            }
                            AppHelper.mangaList.removeAll(removeList);
                            AppHelper.mangaLoaded = false;
                            return AppHelper.mangaList;
                        }
                    }
                }
			} catch (Throwable ex) { ex.printStackTrace(); }

			// A ConcurrentHashMap, because several pool threads put their host's list at the same
			// time.
			Map<String, List<MangaInfo>> mapList = new ConcurrentHashMap<>();

			//1. crawling data
			try {
				// With an unbounded queue, a ThreadPoolExecutor creates no threads beyond the core
				// size, so at most CORE_POOL_SIZE list pages load at once.
				ThreadPoolExecutor executor = new ThreadPoolExecutor(AppHelper.CORE_POOL_SIZE, AppHelper.QUEUE_SIZE, 1L, TimeUnit.MINUTES, new LinkedBlockingQueue<Runnable>());
				for (int i = 0; i < listLinks.length; i++) {
					final int idInt = i;
					executor.execute(() -> {
						loadListPage(idInt, mapList);
					});
				}
				executor.shutdown();
				// Waits at most three minutes. Hosts that have not finished by then are absent
				// from mapList at merge time.
				executor.awaitTermination(3, TimeUnit.MINUTES);

			} catch(InterruptedException ex) { ex.printStackTrace(); }

			//2. determine duplicate, update to main list manga
			try {
				List<MangaInfo> merged = new ArrayList<>();
				// Merges in hosts order, so the earliest host wins a title. If "One Piece" comes
				// from hosts[0] and "one piece" from hosts[3], only the first is kept, because
				// names are compared case-insensitively. Entries with a blank name or link are
				// dropped.
				for (String src : MangaIndoSource.hosts)
					if(mapList.containsKey(src)) {
						for (MangaInfo item : mapList.get(src)) {
							if (item == null || AppHelper.isBlank(item.name) || AppHelper.isBlank(item.link)) continue;
							boolean found = false;
							for (MangaInfo listed : merged)
								if (listed.name.equalsIgnoreCase(item.name)) {
									found = true;
									break;
								}
							if (!found)
								merged.add(item);
						}
					}
				Set<MangaInfo> distinctList = new HashSet<MangaInfo>();
				distinctList.addAll(merged);
				AppHelper.mangaList.clear();
				AppHelper.mangaList.addAll(distinctList);
				// Sorted by String.compareTo on names, which is case-sensitive: "Zeta" comes
				// before "alpha".
				Collections.sort(AppHelper.mangaList, (t1, t2) -> compareTitlesForSort(t1, t2));

			} catch(Throwable ex){ ex.printStackTrace(); }

			//3. removing blocked manga
			try {
                // The block list is read after the merge so blocked titles never reach the
                // returned list.
                List<String> banList = AppHelper.getInstance().getPrefsHelper().getStringList("BLOCK");
                if(banList.size() > 0) {
                    List<MangaInfo> removeList = new ArrayList<>();
                    for(MangaInfo mho : AppHelper.mangaList) {
                        if(banList.contains(mho.name))
                            removeList.add(mho);
                    }
                    AppHelper.mangaList.removeAll(removeList);
                }
            } catch(Throwable ex){ ex.printStackTrace(); }
		}

		// Clears the in-progress mark on every path except the API one, which clears it before its
		// own return.
		AppHelper.mangaLoaded = false;
		return AppHelper.mangaList;
		}
	}

	/**
	 * Compares names with String.compareTo, so uppercase letters sort before lowercase ones.
	 */
	private static int compareByTitle(MangaInfo t1, MangaInfo t2) {
		return t1.name.compareTo(t2.name);
	}

	/**
	 * Same ordering as compareByTitle; the crawl path sorts with this one.
	 */
	private static int compareTitlesForSort(MangaInfo t1, MangaInfo t2) {
		return t1.name.compareTo(t2.name);
	}
	
	public void applyConfig()
	{
		// Fetches the config with a 5-second timeout. Lines are applied in file order, so a later
		// line for the same key overrides an earlier one.
		String result = AppHelper.fetchUrlWithTimeout(indoFile, 5000);
		String[] lines = result.split("\n");
		for(String itm : lines)
		{
			if(itm.startsWith("EXCEPT_LINK:")) AppHelper.BLOCKED_HOSTS =itm.substring("EXCEPT_LINK:".length());
			if(itm.startsWith("EXCEPT_TEXT:")) AppHelper.TITLE_MARKER =itm.substring("EXCEPT_TEXT:".length());
			if(itm.startsWith("USER_AGENT:")) AppHelper.putUserAgent(baseUrl, itm.substring("USER_AGENT:".length()));
			if(itm.startsWith("HOST_X_REQUEST:")) AppHelper.EMPTY_TEXT =itm.substring("HOST_X_REQUEST:".length());
			if(itm.startsWith("STRING_CAPCHA:")) AppHelper.CAPTCHA_PATH =itm.substring("STRING_CAPCHA:".length());
			if(itm.startsWith("STRING_5SECOND:")) AppHelper.CLOUDFLARE_MARKERS =itm.substring("STRING_5SECOND:".length());
			// Each flag becomes true only for "YES" in any case; any other value sets it to false.
			if(itm.startsWith("SHOW_SPLASH_ADS:")) AppHelper.showSplashAds =itm.substring("SHOW_SPLASH_ADS:".length()).equalsIgnoreCase("YES");
			if(itm.startsWith("HTTP_ACCEPT:")) AppHelper.ACCEPT_HEADER = itm.substring("HTTP_ACCEPT:".length());
			if(itm.startsWith("HTTP_ACCEPT_LANGUAGE:")) AppHelper.ACCEPT_ALL = itm.substring("HTTP_ACCEPT_LANGUAGE:".length());
			if(itm.startsWith("USE_HOST:")) AppHelper.useHost =itm.substring("USE_HOST:".length()).equalsIgnoreCase("YES");
			if(itm.startsWith("USE_INFO_HOST:")) AppHelper.useInfoHost =itm.substring("USE_INFO_HOST:".length()).equalsIgnoreCase("YES");
			if(itm.startsWith("USE_HOST_UPDATED:")) AppHelper.useHostUpdated =itm.substring("USE_HOST_UPDATED:".length()).equalsIgnoreCase("YES");
			if(itm.startsWith("USE_LIST_HOST:")) AppHelper.useListHost =itm.substring("USE_LIST_HOST:".length()).equalsIgnoreCase("YES");
			if(itm.startsWith("USE_HOST_REDIRECT:")) AppHelper.useHostRedirect =itm.substring("USE_HOST_REDIRECT:".length()).equalsIgnoreCase("YES");
			if(itm.startsWith("USE_HOST_WEB:")) AppHelper.useHostWeb =itm.substring("USE_HOST_WEB:".length()).equalsIgnoreCase("YES");
			if(itm.startsWith("USE_HOME_HOST:")) AppHelper.useHomeHost =itm.substring("USE_HOME_HOST:".length()).equalsIgnoreCase("YES");
			if(itm.startsWith("USE_DETAIL_HOST:")) AppHelper.useDetailHost =itm.substring("USE_DETAIL_HOST:".length()).equalsIgnoreCase("YES");
			if(itm.startsWith("AUTO_SYNC:")) AppHelper.autoSync =itm.substring("AUTO_SYNC:".length()).equalsIgnoreCase("YES");
			// Replaces the host and link arrays from semicolon-separated lists. They are read by
			// index together with listTemplates, so the three lists should have matching lengths
			// and order.
			if(itm.startsWith("LIST_MANGA_HOST:")) MangaIndoSource.hosts = itm.substring("LIST_MANGA_HOST:".length()).split(";");
			if(itm.startsWith("LIST_MANGA_LINK:")) MangaIndoSource.listLinks = itm.substring("LIST_MANGA_LINK:".length()).split(";");
			if(itm.startsWith("LIST_MANGA_BLOCK:"))
			{
				// New blocked names are appended to the BLOCK preference list without duplicates,
				// and the merged list is written back.
				List<String> blockedNames = Arrays.asList(itm.substring("LIST_MANGA_BLOCK:".length()).split(";"));
				if(blockedNames.size() > 0)
				{
					ArrayList<String> blockList = AppHelper.getInstance().getPrefs(AppHelper.getInstance().getCurrentActivity()).getStringList("BLOCK");
					for (String blockedName : blockedNames)
						if (!blockList.contains(blockedName))
							blockList.add(blockedName);
					AppHelper.getInstance().getPrefs(AppHelper.getInstance().getCurrentActivity()).putStringList("BLOCK", blockList);
				}
			}
            // Because lines are processed in order, a HOST_FORMAT_OLD line must come before
            // HOST_URL_CHANGE for the new pattern to be used in the rewrite.
            if(itm.startsWith("HOST_FORMAT_OLD:")) MangaIndoSource.urlPattern = itm.substring("HOST_FORMAT_OLD:".length());
            if(itm.startsWith("HOST_URL_CHANGE:")) {
                MangaIndoSource.defaultHost = itm.substring("HOST_URL_CHANGE:".length());
                // Only the first match in each of these three strings changes. hosts and listLinks
                // are left as they were.
                searchUrlFormat = searchUrlFormat.replaceFirst(urlPattern, defaultHost);
                baseUrl = baseUrl.replaceFirst(urlPattern, defaultHost);
                updateUrlFormat = updateUrlFormat.replaceFirst(urlPattern, defaultHost);
            }
            if(itm.startsWith("LIST_MANGA_TEMPLATE:"))
			{
				// All-or-nothing: one entry that is not a number throws before the assignment, so
				// the previous templates stay.
				String[] vlls = itm.substring("LIST_MANGA_TEMPLATE:".length()).split(";");
				try {
					int[] llli = new int[vlls.length];
					for (int k = 0; k < vlls.length; k++)
						llli[k] = Integer.parseInt(vlls[k]);
					MangaIndoSource.listTemplates = llli;
					
				} catch(Throwable ex){ ex.printStackTrace(); }
			}
            if(itm.startsWith("CONTAINS_TEXT:")) AppHelper.HTML_END_MARKER =itm.substring("CONTAINS_TEXT:".length());
            if(itm.startsWith("UNCONTAINS_TEXT:")) AppHelper.MOVING_MESSAGE =itm.substring("UNCONTAINS_TEXT:".length());
            // Stored in the static link field; nothing else in this class reads it.
            if(itm.startsWith("LINK:")) MangaIndoSource.link =itm.substring("LINK:".length());
		}

	}

	/**
	 * Returns whether the entry is marked new: at once for entries already marked new or
	 * completed, else when this sync found a new first chapter. An empty chapter list after the
	 * refresh throws and ends in false.
	 */
	public boolean syncManga(String title)
	{
		try
		{
			// Loads the stored record; refreshing it below updates this same object.
			MangaInfo mh = MangaJsonStore.loadManga(title);
			// Records already marked new or completed are not refreshed.
			if(mh.isNew || mh.isCompleted)
				return true;

			// find manga
			if(mh.link.isEmpty()) return false;
			// This may return early from a fresh cache, and then the chapter comparison below uses
			// the cached list.
			this.refreshManga(title, mh, mh.link);

			//compare to last updated
			String lastChapter = mh.chapterList.get(0).name;

			// The stored copy is read before any save in this call: it still holds the chapters
			// from before this sync.
			MangaInfo stored = MangaJsonStore.loadManga(title);
			if (stored.chapterList.size() > 0) {
				// A non-empty first chapter name that differs from the stored one, ignoring case,
				// means a new chapter. The record is merged through AppHelper and saved with the
				// new mark.
				if (!lastChapter.isEmpty() && !lastChapter.equalsIgnoreCase(stored.chapterList.get(0).name)) {
					mh = AppHelper.getInstance().mergeMangaInfo(mh);
					mh.isNew = true; // set new mark

					MangaJsonStore.saveManga(mh);
				}
			} else {
				// A stored record with no chapters is marked new after any successful refresh.
				mh = AppHelper.getInstance().mergeMangaInfo(mh);
				mh.isNew = true; // set new mark

				MangaJsonStore.saveManga(mh);
			}

			//save date
			AppHelper.saveDate(AppHelper.getInstance().getCurrentActivity(), title, mh.updateDate);
			return mh.isNew;

		} catch(Throwable ex){ ex.printStackTrace(); }
		return false;
	}

	public void importPreferences(HashMap<String, ?> map, ProgressListener listener)
	{
		// Passing null does nothing. syncFromCloud relies on this when no account data loads.
		if(map == null)
			return;

		try {
			// The five name lists are merged only when the keep-menu flag is off. Progress reaches
			// 50 after this step, and the key loop covers 50 to 100.
			if (!AppHelper.getInstance().isKeepMenu(MyApplication.getContext())) {
                AppHelper.getInstance().mergeStringList(map, "FAVORITES");
                AppHelper.getInstance().mergeStringList(map, "FOLLOW");
                AppHelper.getInstance().mergeStringList(map, "BLOCK");
                AppHelper.getInstance().mergeStringList(map, "DOWNLOAD");
                AppHelper.getInstance().mergeStringList(map, "RECENT");
            }
			if(listener != null)
				listener.onProgressUpdate(50);

			// collect names from all records
			ArrayList<String> nameList = AppHelper.getInstance().getPrefsHelper().getStringList("FAVORITES");
			nameList.addAll(AppHelper.getInstance().getPrefsHelper().getStringList("FOLLOW"));
			nameList.addAll(AppHelper.getInstance().getPrefsHelper().getStringList("BLOCK"));
			nameList.addAll(AppHelper.getInstance().getPrefsHelper().getStringList("DOWNLOAD"));
			nameList.addAll(AppHelper.getInstance().getPrefsHelper().getStringList("RECENT"));

			// convert data from remote to app
			SharedPreferences.Editor prefs = AppHelper.getInstance().getPrefsHelper().edit();
			// numItm is at least 1 whenever the loop runs, so the progress division below cannot
			// divide by zero.
			int numItm = map.keySet().size();
			int counter = 0;
			String[] list = map.keySet().toArray(new String[0]);
			for (String key : list) {
				Object val = map.get(key);
				// A MANGA-<name> value is stored JSON for that title. A title already stored is
				// replaced only if it is not in the DOWNLOAD list; otherwise the raw string is
				// written.
				if(key.startsWith("MANGA-")) {
					if(nameList.contains(key.replaceFirst("MANGA-", ""))) {
						String value = (String) val;
						try {
							String itemKey = key.replaceFirst("MANGA-", "");
							ArrayList<String> downloadList = AppHelper.getInstance().getPrefsHelper().getStringList("DOWNLOAD");
							if(MangaJsonStore.hasManga(itemKey)) {
								// keep stored data if it is in the download list
								if(!downloadList.contains(itemKey)) {
									// The replacement is parsed and written through the shared
									// editor, and only when it has a non-empty name.
									MangaInfo mhTemp = MangaJsonStore.parseManga(value);
									if (mhTemp != null && !mhTemp.name.isEmpty()) {
										MangaJsonStore.saveMangaToEditor(mhTemp, prefs);
									}
								}
							} else {
								prefs.putString("MANGA-" + itemKey, value);
							}
						} catch (Exception ex) { ex.printStackTrace(); }
					}

				} else {
					// Other keys are added only when missing locally, so existing settings win.
					// The type is found by trying int, then boolean, then String casts. A value of
					// any other type fails all three and is skipped.
					if (AppHelper.getInstance().getPrefsHelper() == null || !AppHelper.getInstance().getPrefsHelper().hasKey(key)) {
						try {
							prefs.putInt(key, (int) val);
						} catch (ClassCastException ex) {
							try {
								prefs.putBoolean(key, (boolean) val);
							} catch (ClassCastException ex2) {
								try {
									prefs.putString(key, (String) val);
								} catch (ClassCastException ex3) {
									ex3.printStackTrace();
								}
							}
						}
					}
				}

				// Reports progress when the step lands on a multiple of 5. With 20 keys, key 2
				// gives 100 / 20 = 5 and reports 55, key 3 gives 150 / 20 = 7 and reports nothing,
				// and key 4 reports 60.
				counter++;
				int num1 = counter * 50;
				if(((num1 / numItm)%5 == 0) && (listener != null))
					listener.onProgressUpdate(num1 / numItm + 50);
			}
			// commit writes all edits at once, synchronously. An exception before this line leaves
			// them unwritten.
			prefs.commit();
		} catch(Exception ex){ ex.printStackTrace(); }
	}

    @RequiresApi(api = Build.VERSION_CODES.M)
	public void scheduleUpdateJob(Context context)
	{
		// Targets MangaJobService with job id 0.
		ComponentName serviceName = new ComponentName(context, MangaJobService.class);
		JobInfo.Builder builder = new JobInfo.Builder(0, serviceName);
		// Runs no sooner than three hours (10,800,000 ms) and no later than five hours (18,000,000
		// ms) after scheduling, once only, since the job is not periodic.
		builder.setMinimumLatency(10800000L);
		builder.setOverrideDeadline(18000000L);

		JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
		// Cancels every job of this app first, so only this one is pending after the schedule
		// call.
		try { jobScheduler.cancelAll();
		} catch (Throwable ex){ ex.printStackTrace(); }

		jobScheduler.schedule(builder.build());
	}

	public void syncFromCloud(Context context)
	{
		// The account email is read from the MangaIndoInfo preferences. A missing value passes an
		// empty string to both account calls.
		SharedPreferences pref = context.getSharedPreferences("MangaIndoInfo", Activity.MODE_PRIVATE);
		String emailText = pref.getString("Email", "");
		// The loaded map is imported with no progress listener. A null map makes importPreferences
		// return without changes.
		HashMap<String, ?> strMap1 = AppHelper.loadAccountData("MangaIndo", emailText);
        importPreferences(strMap1, null);
        // After a successful backup, the keep-menu flag is cleared, so the next import merges the
        // five name lists again.
        if(AppHelper.backupAccountData("MangaIndo", emailText))
            AppHelper.getInstance().setKeepMenu(context, false);
	}
}
