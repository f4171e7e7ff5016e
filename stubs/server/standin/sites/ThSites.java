package standin.sites;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import standin.Catalogue;
import standin.Catalogue.Chapter;
import standin.Catalogue.Manga;
import standin.Site;

/**
 * Stand-in for the Thai source's first site niceoppai.net (app.core.MangaThaiSite template 0,
 * man.appworld.th): the listing /manga_list/&lt;all/any | category/G | search/Q | author/A&gt;/&lt;sort&gt;/&lt;page&gt;
 * (sorts name-az, most-popular, top-rating = most chapters, last-updated) with its pager, the detail page
 * /&lt;id&gt;/, and the paged chapter reader /&lt;id&gt;/&lt;n&gt;/ and /&lt;id&gt;/&lt;n&gt;/&lt;k&gt;/ (pages k and k+1, with the page
 * selector), covers and pages as generated pictures.
 */
public class ThSites extends Site {

    static final String BASE = "https://www.niceoppai.net";
    static final int PAGE_SIZE = 4;
    static final Map<String, Comparator<Manga>> SORTS = Map.of("name-az", Catalogue.BY_TITLE, "most-popular", Catalogue.BY_VIEWS,
            "top-rating", Catalogue.BY_CHAPTERS, "last-updated", Catalogue.BY_DATE);

    /** The app calls the site with "www.", which the hosts file and the keystore need too. */
    @Override
    public List<String> hosts() {
        return List.of("niceoppai.net", "www.niceoppai.net");
    }

    @Override
    public String mangaLink(Manga m) {
        return BASE + "/" + m.id + "/";
    }

    @Override
    public String coverLink(Manga m) {
        return BASE + "/covers/" + m.id + ".png";
    }

    @Override
    public String chapterLink(Manga m, Chapter c) {
        return BASE + "/" + m.id + "/" + c.number + "/";
    }

    @Override
    public String chapterName(Manga m, Chapter c) {
        return m.title + " " + c.number;
    }

    /** The author part of the site's author addresses: "Rin Aoki" is "rin-aoki". */
    static String slug(String s) {
        return s.toLowerCase().replace(" ", "-");
    }

    @Override
    public Page answer(Request rq) throws Exception {
        String[] parts = rq.path.replaceAll("^/+|/+$", "").split("/");
        if (parts[0].isEmpty()) return listing(new String[]{"manga_list", "all", "any"});
        if (parts[0].equals("manga_list")) return parts.length < 3 ? null : listing(parts);
        if (parts[0].equals("covers")) {
            Manga m = catalogue.find(parts[1].replace(".png", ""));
            return m == null ? null : Page.png(Catalogue.picture(m.cover, 0));
        }
        if (parts[0].equals("pages") && parts.length == 4) {
            Manga m = catalogue.find(parts[1]);
            Chapter c = m == null ? null : m.chapter(parts[2]);
            int page = Integer.parseInt(parts[3].replace(".png", ""));
            return c == null || page < 1 || page > c.pages ? null : Page.png(Catalogue.picture(m.cover, page));
        }
        Manga m = catalogue.find(parts[0]);
        if (m == null) return null;
        if (parts.length == 1) return detail(m);
        Chapter c = m.chapter(parts[1]);
        return c == null ? null : reader(m, c, parts.length > 2 ? Integer.parseInt(parts[2]) : 1);
    }

    /** The site's menu: home and one link a genre of the catalogue. */
    private String header() {
        StringBuilder nav = new StringBuilder("<div id=\"hdr\"><a href=\"" + BASE + "/\">Niceoppai</a>\n<ul class=\"mnu\">");
        catalogue.manga.stream().flatMap(m -> m.genres.stream()).distinct().sorted().forEach(g -> nav.append("<li><a href=\"")
                .append(BASE).append("/manga_list/category/").append(g).append("/\">").append(esc(g)).append("</a></li>"));
        return nav.append("</ul></div>\n").toString();
    }

    /** parts: manga_list, kind, value[, sort[, page]]. */
    private Page listing(String[] parts) {
        String kind = parts[1], value = parts[2];
        Predicate<Manga> filter = m -> switch (kind) {
            case "category" -> m.hasGenre(value);
            case "search" -> m.title.toLowerCase().contains(value.toLowerCase());
            case "author" -> slug(m.author).equals(slug(value));
            default -> true;
        };
        String sort = parts.length > 3 ? parts[3] : "last-updated";
        List<Manga> all = catalogue.select(filter, SORTS.getOrDefault(sort, Catalogue.BY_DATE));
        int page = parts.length > 4 ? Integer.parseInt(parts[4]) : 1;
        String self = BASE + "/manga_list/" + kind + "/" + URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20") + "/" + sort + "/";
        StringBuilder body = new StringBuilder(header()).append("<div id=\"sct_content\">\n");
        for (Manga m : Catalogue.page(all, page, PAGE_SIZE)) {
            body.append("<div class=\"nde\"><div class=\"cvr\"><a href=\"").append(mangaLink(m)).append("\"><img src=\"").append(coverLink(m))
                    .append("\" alt=\"").append(esc(m.title + " - " + String.join(", ", m.genres))).append("\"></a></div>\n<div class=\"det\">")
                    .append("<span class=\"vws\">").append(new DecimalFormat("#,###").format(m.views)).append(" views</span> ")
                    .append("<a class=\"ttl\" href=\"").append(mangaLink(m)).append("\">").append(esc(m.title)).append("</a></div></div>\n");
        }
        body.append("<ul class=\"pgg\">");
        for (int i = 1; i <= Catalogue.pageCount(all.size(), PAGE_SIZE); i++) {
            body.append("<li><a href=\"").append(self).append(i).append("\">").append(i).append("</a></li>");
        }
        return html("Niceoppai - Manga List", body.append("</ul>\n</div>").toString());
    }

    /** The manga page: ten info paragraphs (description first, status tenth) and the chapter list, newest first. */
    private Page detail(Manga m) {
        Chapter last = m.latest();
        StringBuilder body = new StringBuilder(header()).append("<div class=\"mng_ifo\"><div class=\"det\">\n<p>").append(esc(m.description)).append("</p>\n")
                .append("<p>ชื่อเรื่อง: ").append(esc(m.title)).append("</p>\n")
                .append("<p>ผู้แต่ง: <a href=\"").append(BASE).append("/manga_list/author/").append(slug(m.author)).append("/\">")
                .append(esc(m.author)).append("</a></p>\n")
                .append("<p>แนว: ").append(esc(String.join(", ", m.genres))).append("</p>\n")
                .append("<p>ยอดวิว: ").append(m.views).append("</p>\n")
                .append("<p>ตอนล่าสุด: ").append(last == null ? "" : esc(chapterName(m, last))).append("</p>\n")
                .append("<p>อัพเดท: ").append(last == null ? "" : last.date).append("</p>\n")
                .append("<p>ตอนทั้งหมด: ").append(m.chapters.size()).append("</p>\n")
                .append("<p>ภาษา: ไทย</p>\n")
                .append("<p>สถานะ: ").append(esc(m.status)).append("</p>\n</div></div>\n<div class=\"lst\"><ul>\n");
        for (Chapter c : m.newestFirst()) {
            body.append("<li><a title=\"").append(esc(chapterName(m, c))).append("\" href=\"").append(chapterLink(m, c)).append("\"><b>")
                    .append(esc(chapterName(m, c))).append("</b></a> <span class=\"dte\">").append(c.date).append("</span></li>\n");
        }
        return html(m.title, body.append("</ul></div>\n<div class=\"pgg\"></div>").toString());
    }

    /** Reader page k of a chapter: its page selector, image k in .prw and image k+1 last in #sct_content. */
    private Page reader(Manga m, Chapter c, int k) {
        if (k < 1 || k > c.pages) return null;
        StringBuilder body = new StringBuilder(header()).append("<h1>").append(esc(chapterName(m, c))).append("</h1>\n<select class=\"cbo_wpm_pag\">");
        for (int p = 1; p <= c.pages; p++) body.append("<option value=\"").append(p).append("\">").append(p).append("</option>");
        body.append("</select>\n<div id=\"sct_content\">\n<div class=\"prw\"><img src=\"").append(pageLink(m, c, k)).append("\"></div>\n");
        if (k < c.pages) body.append("<div><img src=\"").append(pageLink(m, c, k + 1)).append("\"></div>\n");
        return html(m.title, body.append("</div>").toString());
    }

    private String pageLink(Manga m, Chapter c, int p) {
        return BASE + "/pages/" + m.id + "/" + c.number + "/" + p + ".png";
    }
}
