/*
 * Loads manga details, chapter lists and page image links from several sites, and keeps a shared
 * manga list plus saved preferences up to date. A URL's host is matched against the `rating` host
 * list, and `templateIndexes` turns that position into the parsing branch used by
 * `refreshMangaInfo` and `loadPageImages`. `refreshMangaInfo` tries a stored copy first, then a
 * remote detail service, then scrapes the page. It writes the merged result back into the caller's
 * `MangaInfo` and into `MangaJsonStore`. `applyRemoteConfig` overwrites `AppHelper` flags and this
 * class's static host, search and template arrays, so calls made before it use the built-in
 * defaults.
 */
package app.core;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.widget.Toast;

import androidx.annotation.RequiresApi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import man.appworld.AppHelper;
import man.appworld.HtmlSource;
import man.appworld.MyApplication;
import man.appworld.module.MangaInfo;
import man.appworld.zh.service.MangaJobService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Nearly all state is static and shared by every caller; `getInstance` creates the single instance
 * lazily on first use.
 */
public class MangaChineseSource {
	private static MangaChineseSource instance;
	public static MangaChineseSource getInstance() { if (instance == null) { instance = new MangaChineseSource(); } return instance; }
	/**
	 * Plain-text configuration file read line by line by `applyRemoteConfig`, with a 5 second
	 * timeout.
	 */
	public static final String chineseDataUrl = AppHelper.SETTING_CONFIG_URL + "chinese.tvt";
	public static final String mapDataUrl = AppHelper.SETTING_DATA_URL + "map_chinese.tvt";
	public static final String[] emptyPair = new String[]{"", ""};
	public static final List<String> adultGenres = Arrays.asList("18+", "Josei", "Adult", "Seinen", "Hentai", "Mature", "Smut");
	public static String description = "";
	public static String firstChapterName = "";
	public static boolean firstChapterLink = false;
	/**
	 * Set from the "LINK:" line in `applyRemoteConfig`.
	 */
	public static String coverUrl = "";
	/**
	 * Host list, matched by position with `searchUrls` and `templateIndexes`. `refreshMangaInfo`
	 * also picks an entry by the length of a `chapterNameMap` value. `applyRemoteConfig` replaces
	 * it from "LIST_MANGA_HOST:".
	 */
	public static String[] rating = new String[]{"http://en.dm5.com", "https://www.manhuagui.com", "https://www.dmzj.com", "https://manhua.dmzj.com"};
	/**
	 * Only index 0 is read here, by `loadMangaList`. It is replaced from "LIST_MANGA_LINK:".
	 */
	public static String[] searchUrls = new String[]{"http://en.dm5.com/search?title=%s&language=1&t=0&ft=0&time=0&by=0&page=", "https://www.manhuagui.com/s/%s.html", "https://www.dmzj.com/dynamic/o_search/index", "https://manhua.dmzj.com"};
	/**
	 * Branch number for each `rating` position. With the defaults, branch 2 is never chosen by
	 * `findSiteIndex`. It must be at least as long as `rating`, or a match at a later position
	 * goes out of bounds.
	 */
	public static int[] templateIndexes = new int[]{0, 1, 3, 4};
	/**
	 * Hosts that match no `rating` entry fall back to branch 0.
	 */
	public static int unknownSite = 0;
	public static String[] adultTypeIds = new String[]{"2", "10", "18"};
	/**
	 * Paired by position with `genreIds`; both arrays hold 22 entries, and the first id is "0".
	 */
	public static String[] genreNames = new String[]{"全部", "热血", "恋爱", "校园", "百合", "耽美", "冒险", "后宫", "科幻", "战争", "悬疑", "推理", "搞笑", "奇幻", "魔法", "恐怖", "神鬼", "历史", "同人", "运动", "绅士", "机甲"};
	public static String[] genreIds = new String[]{"0", "31", "26", "1", "3", "27", "2", "8", "25", "12", "17", "33", "37", "14", "15", "29", "20", "4", "30", "34", "36", "40"};
	// Maps a URL's host to the parsing template of the matching site
	public static int findSiteIndex(String url) {
		String normalized = AppHelper.extractBaseUrl(url, "http://en.dm5.com").replace("https", "http").replace("//www.", "//");
		// The first matching position wins, and the comparison ignores case.
		for (int i = 0; i < rating.length; ++i) { if (rating[i].replace("https", "http").replace("//www.", "//").equalsIgnoreCase(normalized)) { return templateIndexes[i]; } }
		return unknownSite;
	}
	@RequiresApi(api = Build.VERSION_CODES.M)
	public void cancelJobs(Context context) { context.getSystemService(JobScheduler.class).cancelAll(); }
	/**
	 * Returns an empty list when `useHostUpdated` is off. Any failure is logged and returns the
	 * titles gathered so far. Titles keep response order, with later duplicates dropped.
	 */
	public ArrayList<String> fetchUpdatedTitles() {
		ArrayList<String> titles = new ArrayList<String>();
		if (!AppHelper.useHostUpdated) { return titles; }
		try {
			// `ignoreContentType` lets Jsoup accept the non-HTML (JSON) response instead of
			// rejecting it. The body text is then parsed as JSON. At most 100 items are requested.
			String response = Jsoup.connect("http://en.dm5.com/dm5.ashx?tagid=&areaid=0&sort=2&status=0&usergroup=0&pay=-1&char=&action=getclasscomics&pagesize=100").userAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/81.0.4044.138 Safari/537.36").ignoreContentType(true).get().body().text();
			JSONArray items = new JSONObject(response).getJSONArray("UpdateComicItems");
			for (int i = 0; i < items.length(); ++i) { String title = ((JSONObject) items.get(i)).getString("Title"); if (!titles.contains(title)) { titles.add(title); } }
		} catch (Throwable st) { st.printStackTrace(); }
		return titles;
	}
	/**
	 * Mutates `manga` in place and saves it to the store only when its id is absent there.
	 * `chapterLink` may be replaced by a mapped link before scraping.
	 */
	public void refreshMangaInfo(String mangaId, MangaInfo manga, String chapterLink) {
		// Data loaded less than three hours ago is still fresh
		if (System.currentTimeMillis() - manga.loadTime < 10800000L && manga.chapterList.size() > 0) { return; }
		// Looks up the stored copy by source name, the id as passed, and the branch of the link
		// given by the caller.
		MangaInfo fromStore = AppHelper.fetchMangaInfo("MangaChinese", mangaId, findSiteIndex(chapterLink));
		// A stored copy is used only if it has chapters and its link belongs to one of the known
		// hosts.
		if (fromStore != null && fromStore.chapterList != null && fromStore.chapterList.size() > 0 && AppHelper.matchesAnyDomain(MangaChineseSource.rating, fromStore.link)) {
			// Each field is taken from the stored copy only when non-blank, so a blank stored
			// value never erases a known one; the same rule applies in the remote branch below.
			manga.desc = AppHelper.isBlank(fromStore.desc) ? manga.desc : fromStore.desc;
			manga.rate = AppHelper.isBlank(fromStore.rate) ? manga.rate : fromStore.rate;
			manga.views = AppHelper.isBlank(fromStore.views) ? manga.views : fromStore.views;
			manga.genres = AppHelper.isBlank(fromStore.genres) ? manga.genres : fromStore.genres;
			manga.author = AppHelper.isBlank(fromStore.author) ? manga.author : fromStore.author;
			manga.imgLink = AppHelper.isBlank(fromStore.imgLink) ? manga.imgLink : fromStore.imgLink;
			manga.link = AppHelper.isBlank(fromStore.link) ? manga.link : fromStore.link;
			manga.isNew = false;
			manga.updateDate = AppHelper.isBlank(fromStore.updateDate) ? manga.updateDate : fromStore.updateDate;
			manga.status = AppHelper.isBlank(fromStore.status) ? manga.status : fromStore.status;
			manga.chapter = AppHelper.isBlank(fromStore.chapter) ? manga.chapter : fromStore.chapter;
			manga.chapterLink = AppHelper.isBlank(fromStore.chapterLink) ? manga.chapterLink : fromStore.chapterLink;
			// Copying `loadTime` makes the age test below measure the stored copy. A stale copy
			// falls through to a fresh scrape that starts from these merged values.
			manga.loadTime = fromStore.loadTime;
			manga.chapterList.clear();
			manga.chapterList.addAll(fromStore.chapterList);
			if (System.currentTimeMillis() - fromStore.loadTime < 10800000L) {
				if (!MangaJsonStore.hasManga(mangaId)) { MangaJsonStore.saveManga(manga); }
				return;
			}
		}
		// These snapshots are the defaults every scraping branch starts from. Each branch
		// overwrites a value only when it finds the element. If a branch throws partway, the
		// values assigned before the failure are kept and the rest stay as snapshotted.
		String originalDesc = manga.desc;
		String originalRate = manga.rate;
		String originalViews = manga.views;
		String originalGenres = manga.genres;
		String originalAuthor = manga.author;
		String originalImgLink = manga.imgLink;
		String originalUpdateDate = manga.updateDate;
		String originalStatus = manga.status;
		String originalChapter = manga.chapter;
		String originalChapterLink = manga.chapterLink;
		// The store lookup above used the id as passed; every later use sees the trimmed id.
		mangaId = mangaId.trim();
		String desc = originalDesc;
		String rate = originalRate;
		String views = originalViews;
		String genres = originalGenres;
		String author = originalAuthor;
		String imgLink = originalImgLink;
		String updateDate = originalUpdateDate;
		String status = originalStatus;
		String chapter = originalChapter;
		String chapterLinkStr = originalChapterLink;
		// Filled by the scraping branch and swapped into `manga.chapterList` only if non-empty, so
		// a failed scrape keeps the old list.
		List<MangaInfo.ChapterInfo> chapters = new ArrayList<MangaInfo.ChapterInfo>();
		try {
			// Remote detail service with a 20 second timeout. A response with chapters is merged
			// field by field and ends the method, without stamping a new `loadTime` or scraping.
			// Any error falls through to the mapped-link and scraping steps.
			if (AppHelper.useDetailHost) {
				String detailResponse = AppHelper.fetchUrlWithTimeout(String.format(AppHelper.DETAIL_VIEW_URL, "MangaChinese", AppHelper.urlEncodeSpaces(manga.link), manga.name), 20000);
				if (detailResponse != null && !detailResponse.isEmpty()) {
					MangaInfo remote = MangaJsonStore.parseManga(detailResponse);
					if (remote.chapterList != null && remote.chapterList.size() > 0) {
						manga.desc = AppHelper.isBlank(remote.desc) ? manga.desc : remote.desc;
						manga.rate = AppHelper.isBlank(remote.rate) ? manga.rate : remote.rate;
						manga.views = AppHelper.isBlank(remote.views) ? manga.views : remote.views;
						manga.genres = AppHelper.isBlank(remote.genres) ? manga.genres : remote.genres;
						manga.author = AppHelper.isBlank(remote.author) ? manga.author : remote.author;
						manga.imgLink = AppHelper.isBlank(remote.imgLink) ? manga.imgLink : remote.imgLink;
						manga.link = AppHelper.isBlank(remote.link) ? manga.link : remote.link;
						manga.isNew = false;
						manga.updateDate = AppHelper.isBlank(remote.updateDate) ? manga.updateDate : remote.updateDate;
						manga.status = AppHelper.isBlank(remote.status) ? manga.status : remote.status;
						manga.chapter = AppHelper.isBlank(remote.chapter) ? manga.chapter : remote.chapter;
						manga.chapterLink = AppHelper.isBlank(remote.chapterLink) ? manga.chapterLink : remote.chapterLink;
						manga.chapterList.clear();
						manga.chapterList.addAll(remote.chapterList);
						if (!MangaJsonStore.hasManga(mangaId)) { MangaJsonStore.saveManga(manga); }
						return;
					}
				}
			}
		} catch (Throwable err) { err.printStackTrace(); }
		// A mapped entry overrides the caller's link. Its last element is the path, and the array
		// length picks the host. For example, a 2-element entry resolves against `rating[1]`. The
		// entry length must not exceed `rating.length`.
		if (!AppHelper.isBlank(mangaId) && AppHelper.chapterNameMap.containsKey(mangaId)) {
			String[] parts = AppHelper.chapterNameMap.get(mangaId);
			if (parts != null && parts.length > 0) {
				String path = parts[parts.length - 1];
				chapterLink = AppHelper.resolveUrl(rating[parts.length - 1], path);
			}
		}
		// With no link to scrape, the merged values are left as they are and nothing is stamped or
		// saved.
		if (chapterLink == null || chapterLink.isEmpty()) { return; }
		int siteIndex = findSiteIndex(chapterLink);
		String siteBase = AppHelper.extractBaseUrl(chapterLink, "http://en.dm5.com");
		if (siteIndex == 0) {
			try {
				String cookie = AppHelper.cookieStore.get(siteBase);
				if (cookie == null) { cookie = ""; }
				// Appends the adult-content cookie to this host's stored cookie. The `contains`
				// check keeps repeated refreshes from adding it twice. The store is updated before
				// the sync and fetch that follow.
				if (!cookie.contains(";isAdult=1")) { cookie = cookie + ";isAdult=1"; }
				AppHelper.cookieStore.put(siteBase, cookie);
				AppHelper.syncCookiesFromWebView(chapterLink);
				Document doc = new HtmlSource(chapterLink).getDocumentFromFetch();
				Element body = doc.body();
				Element cover = body.getElementsByClass("cover").first();
				Element meta = body.getElementsByClass("info").first();
				// The info, title and cover lookups below are not null-checked. A missing element
				// throws, the catch logs it, and values assigned so far are kept. Only the
				// description box tolerates absence.
				Element roleBox = meta.getElementsByClass("content").first();
				Element titleBlock = meta.getElementsByClass("title").first().getElementsByTag("span").first();
				Element rateEl = meta.getElementsByClass("title").first().getElementsByClass("score").first();
				if (roleBox != null) { desc = roleBox.text().trim(); }
				Elements metas = body.getElementsByClass("block");
				// Rating is the count of matched star elements out of ten; four matches give
				// "4/10".
				rate = titleBlock.getElementsByClass("star active").size() + "/10";
				imgLink = cover.getElementsByTag("img").first().attr("src").trim();
				views = rateEl.text().trim();
				for (Element block : metas) {
					String text = block.text().trim();
					// Each label prefix with its full-width colon is removed and the remaining
					// text kept.
					if (text.startsWith("题材：")) { genres = text.replace("题材：", "").trim(); }
					if (text.startsWith("状态：")) { status = text.replace("状态：", "").trim(); }
				}
				try {
					// The greedy ".* " keeps only the text after the last space: "a b c" gives
					// "c". A failure here is logged and does not stop the chapter parse.
					updateDate = body.getElementsByClass("detail-list-title").first().getElementsByTag("span").last().text().trim().replaceAll(".* ", "");
				} catch (Throwable dateErr) { dateErr.printStackTrace(); }
				// The page's warning text is posted to the UI thread because a Toast must be shown
				// from it.
				if (body.getElementsByClass("warning-bar").size() > 0) {
					final String msg = body.getElementsByClass("warning-bar").first().text().trim();
					AppHelper.getInstance().getCurrentActivity().runOnUiThread(new Runnable() {
						public void run() { Toast.makeText(AppHelper.getInstance().getCurrentActivity(), msg, Toast.LENGTH_LONG).show(); }
					});
				}
				// Chapter name comes from a `title` child when present, otherwise from the whole
				// anchor text. The first chapter's `tip` time fills `updateDate` only if it is
				// still blank. A missing list element throws and leaves `chapters` empty.
				for (Element li : doc.getElementById("chapterlistload").getElementsByTag("a")) {
					Element titleBox = li.getElementsByClass("title").first();
					Element timeBox = li.getElementsByClass("tip").first();
					String name = li.text(); String link = AppHelper.resolveUrl(siteBase, li.attr("href"));
					if (titleBox != null) { name = titleBox.text().trim(); }
					String time = timeBox != null ? timeBox.text().trim() : "";
					if (AppHelper.isBlank(updateDate)) { updateDate = time; }
					MangaInfo.ChapterInfo ci = new MangaInfo.ChapterInfo();
					ci.name = name; ci.link = link; ci.updateDate = time;
					chapters.add(ci);
				}
			} catch (Throwable er) { er.printStackTrace(); }
		} else if (siteIndex == 1) {
			try {
				Document doc = new HtmlSource(chapterLink).getDocumentFromFetch();
				Element body = doc.body();
				Element cover = body.getElementsByClass("hcover").first().getElementsByTag("img").first();
				Element info = body.getElementsByClass("detail-list cf").first();
				Element statusElement = info.getElementsByClass("status").first().child(0);
				Elements details = info.getElementsByTag("li");
				Element descEl = body.getElementById("intro-all");
				imgLink = AppHelper.resolveUrl(siteBase, cover.attr("src"));
				try {
					// Keeps the text after the last "comic/" and drops slashes, so
					// ".../comic/123/" gives "123".
					String idPart = chapterLink.replaceAll(".*comic/", "").replace("/", "");
					JSONObject obj = new JSONObject(new HtmlSource("https://www.manhuagui.com/tools/vote.ashx?act=get&bid=" + idPart).fetchHtmlDefault()).getJSONObject("data");
					int s1 = obj.getInt("s1"), s2 = obj.getInt("s2"), s3 = obj.getInt("s3"), s4 = obj.getInt("s4"), s5 = obj.getInt("s5");
					// Weighted average of the one- to five-star vote counts
					int votes = s1 + s2 + s3 + s4 + s5;
					// For counts 0,0,1,1,2 there are 4 votes and the weighted sum is 3+4+10=17,
					// giving "4.25/5". With no votes the previous rate is kept, avoiding division
					// by zero.
					if (votes > 0) { rate = (s1 + 2 * s2 + 3 * s3 + 4 * s4 + 5 * s5) / (float) votes + "/5"; }
				} catch (Throwable localErr) { localErr.printStackTrace(); }
				for (Element d : details) {
					for (Element row : d.children()) {
						String t = row.text().trim();
						// The greedy ".*：" removes everything through the last full-width colon in
						// the row.
						if (t.startsWith("漫画剧情：")) { genres = t.replaceAll(".*：", "").trim(); }
						if (t.startsWith("漫画作者：")) { author = t.replaceAll(".*：", "").trim(); }
					}
				}
				// Needs at least two spans: the first holds the status, the second the update
				// date, and the anchor text is the latest chapter.
				if (statusElement != null && statusElement.getElementsByTag("span").size() > 1) {
					status = statusElement.getElementsByTag("span").first().text().trim();
					updateDate = statusElement.getElementsByTag("span").get(1).text().trim();
					chapter = statusElement.getElementsByTag("a").text().trim();
				}
				desc = descEl.text().trim();
				for (Element li : doc.getElementById("chapter-list-1").getElementsByTag("li")) {
					Element a = li.getElementsByTag("a").first();
					String name = a.attr("title").trim();
					String link = AppHelper.resolveUrl(siteBase, a.attr("href").trim());
					// All digits in the title are joined, so "Vol 2 Ch 15" gives 215. A title with
					// no digits gets 0. A digit run beyond int range throws, ending the loop with
					// the chapters read so far left unsorted.
					String num = name.replaceAll("[^\\d]", "");
					MangaInfo.ChapterInfo ci = new MangaInfo.ChapterInfo();
					ci.name = name; ci.link = link; ci.iNum = num.isEmpty() ? 0 : Integer.valueOf(num);
					chapters.add(ci);
				}
				// Sorts by descending `iNum`. The subtraction cannot overflow because both numbers
				// come from digit strings and are never negative.
				Collections.sort(chapters, new Comparator<MangaInfo.ChapterInfo>() { public int compare(MangaInfo.ChapterInfo lhs, MangaInfo.ChapterInfo rhs) { return rhs.iNum - lhs.iNum; } });
			} catch (Throwable er) { er.printStackTrace(); }
		} else if (siteIndex == 2) {
			try {
				Document doc = new HtmlSource(chapterLink).getDocumentFromFetch();
				Element cover = doc.getElementsByClass("info_pic").first().getElementsByTag("img").first();
				Elements meta = doc.getElementsByClass("xinxi").first().getElementsByTag("span");
				Element preDesc = doc.getElementById("comic-description");
				Element head = doc.getElementsByClass("zhangjie_top").first();
				imgLink = AppHelper.resolveUrl(siteBase, cover.attr("src"));
				for (Element d : meta) {
					String t = d.text().trim();
					if (t.startsWith("类别：")) { genres = t.replaceAll(".*：", "").trim(); }
					if (t.startsWith("作者：")) { author = t.replaceAll(".*：", "").trim(); }
					// Click counts go through `formatNumber` with no suffix.
					if (t.startsWith("点击：")) { views = t.replaceAll(".*：", "").trim(); views = AppHelper.formatNumber(views, ""); }
				}
				desc = preDesc.text().trim();
				chapter = head.getElementsByTag("a").text().trim();
				// Update date is the last paragraph's text after its final space.
				updateDate = head.getElementsByTag("p").last().text().trim().replaceAll(".* ", "").trim();
				for (Element li : doc.getElementsByClass("cy_plist").first().getElementsByTag("li")) {
					Element a = li.getElementsByTag("a").first();
					// `ownText` leaves out text inside nested elements of the anchor.
					String name = a.ownText();
					String link = AppHelper.resolveUrl(siteBase, a.attr("href"));
					MangaInfo.ChapterInfo ci = new MangaInfo.ChapterInfo();
					ci.name = name; ci.link = link;
					chapters.add(ci);
				}
			} catch (Throwable er) { er.printStackTrace(); }
		} else if (siteIndex == 3) {
			try {
				Document doc = new HtmlSource(chapterLink).getDocumentDefault();
				Element cover = doc.getElementsByClass("comic_i_img").first().getElementsByTag("img").first();
				Element score = doc.getElementById("scorData");
				Elements meta = doc.getElementsByClass("comic_deCon").first().getElementsByTag("li");
				Element descEl = doc.getElementsByClass("comic_deCon_d").first();
				Element head = doc.getElementsByClass("zj_list_head").first().getElementsByClass("zj_list_head_dat").first();
				imgLink = AppHelper.resolveUrl(siteBase, cover.attr("src"));
				rate = score.text().trim() + "/10";
				for (Element li : meta) {
					String t = li.text().trim();
					if (t.startsWith("类型：")) { genres = t.replaceAll(".*：", "").trim(); }
					if (t.startsWith("作者：")) { author = t.replaceAll(".*：", "").trim(); }
					if (t.startsWith("状态：")) { status = t.replaceAll(".*：", "").trim(); }
					if (t.startsWith("点击：")) { views = t.replaceAll(".*：", "").trim(); views = AppHelper.formatNumber(views, ""); }
				}
				desc = descEl.text().trim();
				// Keeps only digits and hyphens from the list header text.
				updateDate = head.text().replaceAll("[^\\d-]", "").trim();
				for (Element li : doc.getElementsByClass("list_con_li autoHeight").first().getElementsByTag("li")) {
					Element a = li.getElementsByTag("a").first();
					String name = a.text().trim();
					String link = AppHelper.resolveUrl(siteBase, a.attr("href"));
					// The date is the part of the anchor's title attribute after its last space.
					// The first non-blank date fills `updateDate` if it is still blank.
					String date = a.attr("title").trim().replaceAll(".* ", "");
					if (AppHelper.isBlank(updateDate)) { updateDate = date; }
					MangaInfo.ChapterInfo ci = new MangaInfo.ChapterInfo();
					ci.name = name; ci.link = link; ci.updateDate = date;
					chapters.add(ci);
				}
			} catch (Throwable er) { er.printStackTrace(); }
		} else if (siteIndex == 4) {
			try {
				Document doc = new HtmlSource(chapterLink).getDocumentDefault();
				Element cover = doc.getElementsByClass("comic_i_img").first().getElementsByTag("img").first();
				Elements infoRows = doc.getElementsByClass("anim-main_list").first().getElementsByTag("tr");
				Element descEl = doc.getElementsByClass("line_height_content").first();
				imgLink = AppHelper.resolveUrl(siteBase, cover.attr("src"));
				for (Element row : infoRows) {
					String t = row.text().trim();
					if (t.startsWith("分类：")) { genres = t.replaceAll(".*：", "").trim(); }
					if (t.startsWith("作者：")) { author = t.replaceAll(".*：", "").trim(); }
					if (t.startsWith("状态：")) { status = t.replaceAll(".*：", "").trim(); }
					// Popularity gets the "℃" suffix when formatted.
					if (t.startsWith("人气：")) { views = t.replaceAll(".*：", "").trim(); views = AppHelper.formatNumber(views, "℃"); }
					// Two passes: text after the last full-width colon, then text after the last
					// space.
					if (t.startsWith("最新收录：")) { updateDate = t.replaceAll(".*：", "").trim(); updateDate = updateDate.replaceAll(".* ", "").trim(); }
				}
				desc = descEl.text().trim();
				// Entries are read from the last down to index 1, so chapters come out in reverse
				// page order. With one item or none, no chapter is added.
				Elements items = doc.getElementsByClass("cartoon_online_border").first().getElementsByTag("li");
				// The first list entry is skipped
				for (int i = items.size() - 1; i > 0; --i) {
					Element a = items.get(i).getElementsByTag("a").first();
					String name = a.text().trim();
					String link = AppHelper.resolveUrl(siteBase, a.attr("href"));
					MangaInfo.ChapterInfo ci = new MangaInfo.ChapterInfo();
					ci.name = name; ci.link = link;
					chapters.add(ci);
				}
			} catch (Throwable er) { er.printStackTrace(); }
		}
		if (chapters.size() > 0) { manga.chapterList.clear(); manga.chapterList.addAll(chapters); }
		// These assignments run even when every branch failed, so scraped-or-default values and
		// the possibly remapped link always land on `manga`. `loadTime` is stamped regardless, so
		// the three-hour check at the top skips the next call whenever the chapter list is
		// non-empty.
		manga.desc = desc; manga.rate = rate; manga.views = views; manga.genres = genres; manga.author = author;
		manga.imgLink = imgLink; manga.link = chapterLink; manga.updateDate = updateDate; manga.status = status;
		manga.loadTime = System.currentTimeMillis();
		// Completion is derived from the status text alone.
		manga.isCompleted = AppHelper.matchesReservedLabel(manga.status);
		// The first list entry is treated as the current chapter. Its date, when non-blank,
		// replaces the page-level update date.
		if (manga.chapterList.size() > 0) {
			chapter = manga.chapterList.get(0).name;
			chapterLinkStr = manga.chapterList.get(0).link;
			String first = manga.chapterList.get(0).updateDate;
			if (!AppHelper.isBlank(first)) { manga.updateDate = first; }
		}
		manga.chapter = chapter;
		manga.chapterLink = chapterLinkStr;
		// The upload is keyed by the branch of the final link, which may differ from the branch
		// used for the store lookup at the top.
		if (AppHelper.useInfoHost) { String json = MangaJsonStore.serializeManga(manga); AppHelper.postDataInBackground("MangaChinese", mangaId, findSiteIndex(chapterLink), json); }
		// Saves only with a non-blank id, a non-empty scrape, and no existing stored entry; an
		// existing stored copy is not overwritten here.
		if (!AppHelper.isBlank(mangaId) && chapters.size() > 0) { if (!MangaJsonStore.hasManga(mangaId)) { MangaJsonStore.saveManga(manga); } }
	}
	/**
	 * A non-empty cached list is returned as is. Branch 2 has no image parser, so it yields an
	 * empty list unless cached.
	 */
	public List<MangaInfo.ImageInfo> loadPageImages(String mangaId, String chapterId, String chapterLink) {
		List<MangaInfo.ImageInfo> cached = AppHelper.fetchImageList("MangaChinese", mangaId, chapterId, chapterLink);
		if (cached != null && cached.size() > 0) { return cached; }
		List<MangaInfo.ImageInfo> images = new ArrayList<MangaInfo.ImageInfo>();
		try {
			String baseUrl = AppHelper.extractBaseUrl(chapterLink, "http://en.dm5.com");
			int siteIndex = findSiteIndex(chapterLink);
			if (siteIndex == 0) {
				// Every host spelling is rewritten to the "m." subdomain before fetching.
				chapterLink = chapterLink.replace("en.dm5.com", "m.dm5.com").replace("www.dm5.com", "m.dm5.com").replace("://dm5.com", "://m.dm5.com");
				Document doc = new HtmlSource(chapterLink).getDocumentFromFetch();
				// The image list sits in the first packed "eval" script
				for (Element script : doc.body().getElementsByTag("script")) {
					String body = script.html().trim();
					if (!body.startsWith("eval")) { continue; }
					// Drops the leading "eval" (four characters) so the remaining packed script
					// can be unpacked.
					body = body.substring(4);
					body = ScriptUnpacker.unpack(body);
					// Removes everything through the last "['" and from the first "']" onward,
					// then splits on "','". Unpacked text "x=['a','b'];" gives [a, b].
					String[] parts = body.replaceAll(".*\\['", "").replaceAll("'\\].*", "").split("','");
					for (int i = 0; i < parts.length; ++i) {
						// Local name is `mangaId/chapterId/i.jpg` with characters outside the
						// allowed class removed. Numbering starts at 0 in this branch but at 1 in
						// the others.
						String name = (mangaId + "/" + chapterId + "/" + i + ".jpg").replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
						String link = parts[i];
						MangaInfo.ImageInfo ii = new MangaInfo.ImageInfo();
						ii.name = name; ii.link = link; ii.iNum = i;
						images.add(ii);
					}
					// Only the first eval script is used.
					break;
				}
			} else if (siteIndex == 1) {
				// `getPageImages` returns paths separated by ';'. Each is resolved against the
				// chapter's host and numbered from 1. An empty result still splits into one empty
				// entry.
				int iNum = 1;
				for (String page : new HtmlSource(chapterLink).getPageImages().split(";")) {
					String name = (mangaId + "/" + chapterId + "/" + iNum + ".jpg").replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
					String link = AppHelper.resolveUrl(baseUrl, page.trim());
					MangaInfo.ImageInfo ii = new MangaInfo.ImageInfo();
					ii.name = name; ii.link = link.trim(); ii.iNum = iNum++;
					images.add(ii);
				}
			} else if (siteIndex == 3) {
				int iNum = 1;
				for (String page : new HtmlSource(chapterLink).getPageImages().split(";")) {
					String name = (mangaId + "/" + chapterId + "/" + iNum + ".jpg").replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
					String link = AppHelper.resolveUrl(baseUrl, page.trim());
					MangaInfo.ImageInfo ii = new MangaInfo.ImageInfo();
					ii.name = name; ii.link = link.trim(); ii.iNum = iNum++;
					images.add(ii);
				}
			} else if (siteIndex == 4) {
				int iNum = 1;
				for (String page : new HtmlSource(chapterLink).getPageImages().split(";")) {
					String name = (mangaId + "/" + chapterId + "/" + iNum + ".jpg").replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
					String link = AppHelper.resolveUrl(baseUrl, page.trim());
					MangaInfo.ImageInfo ii = new MangaInfo.ImageInfo();
					ii.name = name; ii.link = link.trim(); ii.iNum = iNum++;
					images.add(ii);
				}
			}
		} catch (Throwable er) { er.printStackTrace(); }
		// The list is uploaded whenever `useHost` is on, even if empty.
		if (AppHelper.useHost) { AppHelper.postDataAsync("MangaChinese", mangaId, chapterId, MangaJsonStore.serializeImageList(images)); }
		return images;
	}
	/**
	 * `AppHelper.mangaLoaded` marks a load in progress, and the class lock means only one call at
	 * a time runs this body. When the list is already non-empty it is returned unchanged.
	 */
	public List<MangaInfo> loadMangaList() {
		synchronized (MangaChineseSource.class) {
		// An empty list with the flag set means an earlier load has not finished. Once the flag
		// clears, or after about 120 one-second polls, the list is returned in whatever state it
		// is in.
		if (AppHelper.mangaList.size() == 0 && AppHelper.mangaLoaded) {
			try {
				// Another load is running: wait up to two minutes for it
				int elapsed = 0;
				while (elapsed < 120000 && AppHelper.mangaLoaded) { Thread.sleep(1000L); elapsed += 1000; }
				return AppHelper.mangaList;
			} catch (Throwable st) { st.printStackTrace(); }
		}
		if (AppHelper.mangaList.size() == 0) {
			AppHelper.mangaLoaded = true;
			try {
				if (AppHelper.useListHost) {
					// The first search URL, with spaces encoded, identifies the list request to
					// the remote list service; the timeout is 20 seconds.
					String query = AppHelper.urlEncodeSpaces(MangaChineseSource.searchUrls[0]);
					String listUrl = String.format(AppHelper.MANGA_LIST_URL, "MangaChinese", query);
					String response = AppHelper.fetchUrlWithTimeout(listUrl, 20000);
					if (response != null && !response.isEmpty()) {
						List<MangaInfo> items = MangaJsonStore.parseMangaList(response);
						if (items != null && items.size() > 0) {
							// Duplicates are removed by `MangaInfo` equality. Names are then
							// sorted case-sensitively, and exact-name matches in the stored BLOCK
							// list are removed.
							Set<MangaInfo> dedup = new HashSet<MangaInfo>(items);
							AppHelper.mangaList.clear(); AppHelper.mangaList.addAll(dedup);
							Collections.sort(AppHelper.mangaList, (a, b) -> a.name.compareTo(b.name));
							List<String> blocked = AppHelper.getInstance().getPrefsHelper().getStringList("BLOCK");
							List<MangaInfo> toRemove = new ArrayList<MangaInfo>();
							for (MangaInfo m : AppHelper.mangaList) { if (blocked.contains(m.name)) { toRemove.add(m); } }
							AppHelper.mangaList.removeAll(toRemove);
							// The flag must be cleared before this early return or later callers
							// would wait on it.
							AppHelper.mangaLoaded = false;
							return AppHelper.mangaList;
						}
					}
				}
			} catch (Throwable th) { th.printStackTrace(); }
			Map<String, List<MangaInfo>> all = new HashMap<String, List<MangaInfo>>();
			try {
				List<MangaInfo> combined = new ArrayList<MangaInfo>();
				// Merges per-host lists in `rating` order. An item missing a name or link is
				// skipped. For names equal ignoring case, the first one seen wins.
				for (String site : MangaChineseSource.rating) {
					if (all.containsKey(site)) {
						for (MangaInfo item : all.get(site)) {
							if (item == null || AppHelper.isBlank(item.name) || AppHelper.isBlank(item.link)) { continue; }
							boolean found = false;
							for (MangaInfo ex : combined) { if (ex.name.equalsIgnoreCase(item.name)) { found = true; break; } }
							if (!found) { combined.add(item); }
						}
					}
				}
				Set<MangaInfo> dedup = new HashSet<MangaInfo>(); dedup.addAll(combined);
				AppHelper.mangaList.clear(); AppHelper.mangaList.addAll(dedup);
				Collections.sort(AppHelper.mangaList, (a, b) -> a.name.compareTo(b.name));
			} catch (Throwable er) { er.printStackTrace(); }
			try {
				List<String> blocked = AppHelper.getInstance().getPrefsHelper().getStringList("BLOCK");
				// Removes titles whose exact name is in the stored BLOCK list.
				if (blocked.size() > 0) {
					List<MangaInfo> toRemove = new ArrayList<MangaInfo>();
					for (MangaInfo m : AppHelper.mangaList) { if (blocked.contains(m.name)) { toRemove.add(m); } }
					AppHelper.mangaList.removeAll(toRemove);
				}
			} catch (Throwable er) { er.printStackTrace(); }
		}
		// Cleared on every path that reaches the end, including after the wait above.
		AppHelper.mangaLoaded = false;
		return AppHelper.mangaList;
		}
	}
	public void applyRemoteConfig() {
		// Each line is "KEY:value". The value is taken with a substring whose length equals the
		// prefix, so "USE_HOST:yes" gives "yes". A key that appears more than once keeps its last
		// value.
		String[] lines = AppHelper.fetchUrlWithTimeout(chineseDataUrl, 5000).split("\n");
		for (String line : lines) {
			if (line.startsWith("EXCEPT_LINK:")) { AppHelper.BLOCKED_HOSTS = line.substring(12); }
			if (line.startsWith("EXCEPT_TEXT:")) { AppHelper.TITLE_MARKER = line.substring(12); }
			// The user agent is stored for the default host only.
			if (line.startsWith("USER_AGENT:")) { AppHelper.putUserAgent("http://en.dm5.com", line.substring(11)); }
			if (line.startsWith("HOST_X_REQUEST:")) { AppHelper.EMPTY_TEXT = line.substring(15); }
			if (line.startsWith("STRING_CAPCHA:")) { AppHelper.CAPTCHA_PATH = line.substring(14); }
			if (line.startsWith("STRING_5SECOND:")) { AppHelper.CLOUDFLARE_MARKERS = line.substring(15); }
			// Flag values count as true only when equal to "YES", ignoring case; any other text
			// turns the flag off.
			if (line.startsWith("SHOW_SPLASH_ADS:")) { AppHelper.showSplashAds = line.substring(16).equalsIgnoreCase("YES"); }
			if (line.startsWith("HTTP_ACCEPT:")) { AppHelper.ACCEPT_HEADER = line.substring(12); }
			if (line.startsWith("HTTP_ACCEPT_LANGUAGE:")) { AppHelper.ACCEPT_ALL = line.substring(21); }
			if (line.startsWith("USE_HOST:")) { AppHelper.useHost = line.substring(9).equalsIgnoreCase("YES"); }
			if (line.startsWith("USE_INFO_HOST:")) { AppHelper.useInfoHost = line.substring(14).equalsIgnoreCase("YES"); }
			if (line.startsWith("USE_HOST_UPDATED:")) { AppHelper.useHostUpdated = line.substring(17).equalsIgnoreCase("YES"); }
			if (line.startsWith("USE_LIST_HOST:")) { AppHelper.useListHost = line.substring(14).equalsIgnoreCase("YES"); }
			if (line.startsWith("USE_HOST_REDIRECT:")) { AppHelper.useHostRedirect = line.substring(18).equalsIgnoreCase("YES"); }
			if (line.startsWith("USE_HOST_WEB:")) { AppHelper.useHostWeb = line.substring(13).equalsIgnoreCase("YES"); }
			if (line.startsWith("USE_HOME_HOST:")) { AppHelper.useHomeHost = line.substring(14).equalsIgnoreCase("YES"); }
			if (line.startsWith("USE_DETAIL_HOST:")) { AppHelper.useDetailHost = line.substring(16).equalsIgnoreCase("YES"); }
			if (line.startsWith("AUTO_SYNC:")) { AppHelper.autoSync = line.substring(10).equalsIgnoreCase("YES"); }
			if (line.startsWith("USE_INTERCEPT:")) { AppHelper.useIntercept = line.substring(14).equalsIgnoreCase("YES"); }
			// Replacing `rating`, `searchUrls` or `templateIndexes` changes how `findSiteIndex`
			// maps hosts from then on.
			if (line.startsWith("LIST_MANGA_HOST:")) { rating = line.substring(16).split(";"); }
			if (line.startsWith("LIST_MANGA_LINK:")) { searchUrls = line.substring(16).split(";"); }
			// Names are added to the stored BLOCK list, skipping ones already present.
			if (line.startsWith("LIST_MANGA_BLOCK:")) {
				List<String> blocked = Arrays.asList(line.substring(17).split(";"));
				if (blocked.size() > 0) {
					ArrayList<String> stored = AppHelper.getInstance().getPrefs(AppHelper.getInstance().getCurrentActivity()).getStringList("BLOCK");
					for (String b : blocked) { if (!stored.contains(b)) { stored.add(b); } }
					AppHelper.getInstance().getPrefs(AppHelper.getInstance().getCurrentActivity()).putStringList("BLOCK", stored);
				}
			}
			if (line.startsWith("LIST_MANGA_TEMPLATE:")) {
				// All-or-nothing: one non-integer entry is logged and leaves the previous template
				// array in place.
				String[] parts = line.substring(20).split(";");
				try { int[] idx = new int[parts.length]; for (int i = 0; i < parts.length; ++i) { idx[i] = Integer.parseInt(parts[i]); } templateIndexes = idx; } catch (Throwable er) { er.printStackTrace(); }
			}
			if (line.startsWith("CONTAINS_TEXT:")) { AppHelper.HTML_END_MARKER = line.substring(14); }
			if (line.startsWith("UNCONTAINS_TEXT:")) { AppHelper.MOVING_MESSAGE = line.substring(16); }
			if (line.startsWith("LINK:")) { coverUrl = line.substring(5); }
		}
	}
	/**
	 * Returns true at once for a manga already flagged new or completed, and false when it has no
	 * link. Any exception, including an empty chapter list after refresh, returns false.
	 */
	public boolean syncMangaStatus(String key) {
		try {
			MangaInfo manga = MangaJsonStore.loadManga(key);
			if (manga.isNew || manga.isCompleted) { return true; }
			if (manga.link.isEmpty()) { return false; }
			refreshMangaInfo(key, manga, manga.link);
			// Read after the refresh, so this is the freshly scraped first chapter. It is compared
			// with the first chapter of the copy reloaded from the store, which `refreshMangaInfo`
			// writes only when the key was absent.
			String oldChapter = manga.chapterList.get(0).name;
			MangaInfo updated = MangaJsonStore.loadManga(key);
			if (updated.chapterList.size() > 0) {
				// A blank current name never marks the manga new; a different first chapter does.
				if (!oldChapter.isEmpty() && !oldChapter.equalsIgnoreCase(updated.chapterList.get(0).name)) {
					manga = AppHelper.getInstance().mergeMangaInfo(manga);
					manga.isNew = true;
					MangaJsonStore.saveManga(manga);
				}
			} else {
				// A stored copy without chapters is always marked new.
				manga = AppHelper.getInstance().mergeMangaInfo(manga);
				manga.isNew = true;
				MangaJsonStore.saveManga(manga);
			}
			// Records the update date under the key whether or not anything changed.
			AppHelper.saveDate(AppHelper.getInstance().getCurrentActivity(), key, manga.updateDate);
			return manga.isNew;
		} catch (Throwable th) { th.printStackTrace(); return false; }
	}
	/**
	 * `docs` maps preference keys to values. Progress is reported as 50 after the list merge, then
	 * from 50 to 100 across the keys.
	 */
	public void importFavorites(HashMap<String, ?> docs, ProgressListener listener) {
		if (docs == null) { return; }
		try {
			// The five named lists are merged only while the keep-menu setting is off.
			if (!AppHelper.getInstance().isKeepMenu(MyApplication.getContext())) {
				AppHelper.getInstance().mergeStringList(docs, "FAVORITES");
				AppHelper.getInstance().mergeStringList(docs, "FOLLOW");
				AppHelper.getInstance().mergeStringList(docs, "BLOCK");
				AppHelper.getInstance().mergeStringList(docs, "DOWNLOAD");
				AppHelper.getInstance().mergeStringList(docs, "RECENT");
			}
			if (listener != null) { listener.onProgressUpdate(50); }
			// Union of all five lists, duplicates allowed, used to decide which stored manga
			// entries to import.
			ArrayList<String> followed = AppHelper.getInstance().getPrefsHelper().getStringList("FAVORITES");
			followed.addAll(AppHelper.getInstance().getPrefsHelper().getStringList("FOLLOW"));
			followed.addAll(AppHelper.getInstance().getPrefsHelper().getStringList("BLOCK"));
			followed.addAll(AppHelper.getInstance().getPrefsHelper().getStringList("DOWNLOAD"));
			followed.addAll(AppHelper.getInstance().getPrefsHelper().getStringList("RECENT"));
			SharedPreferences.Editor editor = AppHelper.getInstance().getPrefsHelper().edit();
			int total = docs.keySet().size();
			int processed = 0;
			// Iterates over a copy of the key set.
			for (String key : docs.keySet().toArray(new String[0])) {
				Object val = docs.get(key);
				// Only manga whose id appears in one of the five lists are imported. A stored
				// entry not in DOWNLOAD is replaced by the parsed import. A stored entry in
				// DOWNLOAD is left alone. An absent entry gets the raw JSON.
				if (key.startsWith("MANGA-")) {
					if (followed.contains(key.replaceFirst("MANGA-", ""))) {
						String mangaJson = (String) val;
						try {
							String mangaId = key.replaceFirst("MANGA-", "");
							ArrayList<String> downloads = AppHelper.getInstance().getPrefsHelper().getStringList("DOWNLOAD");
							if (MangaJsonStore.hasManga(mangaId)) {
								if (!downloads.contains(mangaId)) {
									MangaInfo hydrated = MangaJsonStore.parseManga(mangaJson);
									if (hydrated != null && !hydrated.name.isEmpty()) { MangaJsonStore.saveMangaToEditor(hydrated, editor); }
								}
							} else { editor.putString("MANGA-" + mangaId, mangaJson); }
						} catch (Exception ex) { ex.printStackTrace(); }
					}
				} else if (AppHelper.getInstance().getPrefsHelper() == null || !AppHelper.getInstance().getPrefsHelper().hasKey(key)) {
					// Tries int, then boolean, then string by cast. A value of another type is
					// logged and skipped.
					try { editor.putInt(key, (Integer) val); } catch (ClassCastException cce) {
						try { editor.putBoolean(key, (Boolean) val); } catch (ClassCastException cce2) {
							try { editor.putString(key, (String) val); } catch (ClassCastException cce3) { cce3.printStackTrace(); }
						}
					}
				}
				// Second half of the progress covers the stored keys
				processed++;
				// The bar advances only when the integer percentage is a multiple of 5. With 20
				// keys, the 4th gives 4*50/20 = 10, which reports 60. With no keys the loop never
				// runs, so `total` is never a divisor.
				int scaled = processed * 50;
				if (scaled / total % 5 == 0 && listener != null) { listener.onProgressUpdate(scaled / total + 50); }
			}
			// All writes are committed together at the end. An exception escaping the loop skips
			// the commit.
			editor.commit();
		} catch (Exception ex) { ex.printStackTrace(); }
	}
	@RequiresApi(api = Build.VERSION_CODES.M)
	public void scheduleUpdateJob(Context context) {
		// Job id 0, run between 3 hours (minimum latency) and 5 hours (override deadline) from
		// now.
		JobInfo.Builder builder = new JobInfo.Builder(0, new ComponentName(context, MangaJobService.class));
		builder.setMinimumLatency(10800000L); builder.setOverrideDeadline(18000000L);
		JobScheduler scheduler = context.getSystemService(JobScheduler.class);
		// Clears every job first so only this one remains. A failure here is logged and scheduling
		// still goes ahead.
		try { scheduler.cancelAll(); } catch (Throwable st) { st.printStackTrace(); }
		scheduler.schedule(builder.build());
	}
	public void syncFromServer(Context context) {
		// The account key defaults to an empty string when none is saved.
		String email = context.getSharedPreferences("MangaChineseInfo", Context.MODE_PRIVATE).getString("Email", "");
		importFavorites(AppHelper.loadAccountData("MangaChinese", email), null);
		// A successful backup clears the keep-menu flag, so later imports merge the five lists
		// again.
		if (AppHelper.backupAccountData("MangaChinese", email)) { AppHelper.getInstance().setKeepMenu(context, false); }
	}
}
