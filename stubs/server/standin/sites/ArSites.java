package standin.sites;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import standin.Catalogue;
import standin.Catalogue.Chapter;
import standin.Catalogue.Manga;
import standin.Site;

/**
 * Stand-in for the Arabic source's site manga.ae (app.core.MangaArabSource, man.appworld.ar): the
 * listing /manga/order:X|tag:G|search:Q|author:A|page:N (any of them, any order) with paging and the
 * four sort orders, the detail page /&lt;id&gt;/, a chapter's pages /&lt;id&gt;/&lt;n&gt;/allpages (also
 * /webtoon and the chapter address itself), covers and pages as generated pictures.
 */
public class ArSites extends Site {

    static final String BASE = "https://manga.ae";
    static final int PAGE_SIZE = 4;

    @Override
    public List<String> hosts() {
        return List.of("manga.ae");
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
        return c.number + " - " + c.title;
    }

    static String path(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }

    @Override
    public Page answer(Request rq) throws Exception {
        String[] parts = rq.path.replaceAll("^/+|/+$", "").split("/");
        if (parts[0].isEmpty() || parts[0].equals("manga")) return listing(parts.length > 1 ? parts[1] : "");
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
        return c == null ? null : chapter(m, c);
    }

    private String header() {
        StringBuilder nav = new StringBuilder("<div class=\"header\"><a href=\"" + BASE + "/\">مانجا العرب</a>\n<ul class=\"genres\">");
        for (String genre : catalogue.manga.stream().flatMap(m -> m.genres.stream()).collect(Collectors.toCollection(TreeSet::new))) {
            nav.append("<li><a href=\"").append(BASE).append("/manga/tag:").append(path(genre)).append("|order:release_date\">")
                    .append(esc(genre)).append("</a></li>");
        }
        return nav.append("</ul></div>\n").toString();
    }

    /** The list page: filters and order from the "key:value|..." part, cut into pages. */
    private Page listing(String query) {
        Map<String, String> q = new HashMap<>();
        for (String item : query.split("\\|")) {
            String[] kv = item.split(":", 2);
            q.put(kv[0], kv.length > 1 ? kv[1] : "");
        }
        Predicate<Manga> filter = m -> (!q.containsKey("tag") || m.hasGenre(q.get("tag")))
                && (!q.containsKey("author") || m.author.equalsIgnoreCase(q.get("author")))
                && (!q.containsKey("search") || m.title.toLowerCase().contains(q.get("search").toLowerCase()));
        Comparator<Manga> order = Map.of("english_name", Catalogue.BY_TITLE, "chapter_count", Catalogue.BY_CHAPTERS,
                "views", Catalogue.BY_VIEWS).getOrDefault(q.getOrDefault("order", ""), Catalogue.BY_DATE);
        List<Manga> all = catalogue.select(filter, order);
        int page = q.containsKey("page") ? Integer.parseInt(q.get("page")) : 1;
        String self = BASE + "/manga/" + query.replaceAll("\\|?page:\\d+", "").replaceAll("^\\|", "");
        StringBuilder body = new StringBuilder(header());
        for (Manga m : Catalogue.page(all, page, PAGE_SIZE)) {
            Chapter last = m.latest();
            body.append("<div class=\"mangacontainer\">\n<a href=\"").append(mangaLink(m)).append("\"><img src=\"")
                    .append(coverLink(m)).append("\" alt=\"").append(esc(m.title)).append("\"></a>\n<div class=\"details\">")
                    .append(esc(m.description)).append("</div>\n<a class=\"manga\" href=\"").append(mangaLink(m)).append("\">")
                    .append(esc(m.title)).append("</a>\n<div class=\"details\">")
                    .append(last == null ? "" : "<a class=\"chapter\" href=\"" + chapterLink(m, last) + "\">" + esc(chapterName(m, last)) + "</a>")
                    .append("</div>\n</div>\n");
        }
        body.append("<div class=\"pagination\">");
        for (int i = 1; i <= Catalogue.pageCount(all.size(), PAGE_SIZE); i++) {
            body.append("<a href=\"").append(self).append(self.endsWith("/") ? "" : "|").append("page:").append(i).append("\">")
                    .append(i).append("</a> ");
        }
        return html("مانجا العرب - قائمة المانجا", body.append("</div>").toString());
    }

    private Page detail(Manga m) {
        StringBuilder body = new StringBuilder(header()).append("<div class=\"manga-details\">\n<img class=\"manga-cover\" src=\"")
                .append(coverLink(m)).append("\">\n<div class=\"manga-details-author\"><a href=\"").append(BASE)
                .append("/\">مانجا العرب</a> <a href=\"").append(BASE).append("/manga/author:").append(path(m.author)).append("\">")
                .append(esc(m.author)).append("</a></div>\n<div class=\"manga-details-extended\">\n<h4>").append(esc(m.title))
                .append("</h4>\n<h4>").append(esc(m.status)).append("</h4>\n<ul><li>");
        for (int i = 0; i < m.genres.size(); i++) {
            body.append(i > 0 ? ", " : "").append("<a href=\"").append(BASE).append("/manga/tag:").append(path(m.genres.get(i)))
                    .append("\">").append(esc(m.genres.get(i))).append("</a>");
        }
        body.append("</li></ul>\n<h4>").append(esc(m.description)).append("</h4>\n</div>\n<div class=\"new-manga-chapters\"><ul>\n");
        for (Chapter c : m.newestFirst()) {
            body.append("<li><a href=\"").append(chapterLink(m, c)).append("\">").append(esc(chapterName(m, c))).append("</a></li>\n");
        }
        return html(m.title, body.append("</ul></div>\n</div>").toString());
    }

    private Page chapter(Manga m, Chapter c) {
        StringBuilder body = new StringBuilder(header()).append("<h1>").append(esc(m.title + " " + chapterName(m, c))).append("</h1>\n");
        for (int p = 1; p <= c.pages; p++) {
            body.append("<div id=\"showchaptercontainer\"><img src=\"").append(BASE).append("/pages/").append(m.id).append("/")
                    .append(c.number).append("/").append(p).append(".png\"></div>\n");
        }
        return html(m.title, body.toString());
    }
}
