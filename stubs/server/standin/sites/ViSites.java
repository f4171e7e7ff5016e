package standin.sites;

import java.util.Comparator;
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
 * Stand-in for the Vietnamese source's own site (app.core.MangaVietSource template 0, man.appworld.vi),
 * whose host is the placeholder vi-manga.example: the lists /danh-sach and /the-loai/&lt;genre&gt;
 * (?sort=N&amp;page=P, pager .paging .page), the title and author searches /tim-kiem and /tac-gia
 * (?q=..&amp;page=P, pager .paging-new a), the detail page /truyen/&lt;id&gt;, a chapter's pages
 * /truyen/&lt;id&gt;/chuong-&lt;n&gt;, covers and pages as generated pictures. Dates read dd/MM/yyyy HH:mm,
 * the form the app's lists sort by.
 */
public class ViSites extends Site {

    static final String BASE = "https://vi-manga.example";
    static final int PAGE_SIZE = 4;
    static final Map<String, String> STATUS = Map.of("Completed", "Ho\u00e0n th\u00e0nh", "Ongoing", "\u0110ang ti\u1ebfn h\u00e0nh");
    /** The site's sort ids: 0 title, 1 newest, 2 most viewed, anything else latest update. */
    static final Map<String, Comparator<Manga>> ORDER = Map.of("0", Catalogue.BY_TITLE,
            "1", Catalogue.BY_ADDED, "2", Catalogue.BY_VIEWS);

    @Override
    public List<String> hosts() {
        return List.of("vi-manga.example");
    }

    @Override
    public String mangaLink(Manga m) {
        return BASE + "/truyen/" + m.id;
    }

    @Override
    public String coverLink(Manga m) {
        return BASE + "/anh-bia/" + m.id + ".png";
    }

    @Override
    public String chapterLink(Manga m, Chapter c) {
        return BASE + "/truyen/" + m.id + "/chuong-" + c.number;
    }

    @Override
    public String chapterName(Manga m, Chapter c) {
        return "Ch\u01b0\u01a1ng " + c.number;
    }

    @Override
    public Page answer(Request rq) throws Exception {
        String[] parts = rq.path.replaceAll("^/+|/+$", "").split("/");
        Comparator<Manga> order = ORDER.getOrDefault(rq.param("sort"), Catalogue.BY_DATE);
        switch (parts[0]) {
            case "":
            case "danh-sach":
                return listing(rq, "paging", m -> true, order);
            case "the-loai":
                return parts.length < 2 ? null : listing(rq, "paging", m -> m.hasGenre(parts[1]), order);
            case "tim-kiem":
                return listing(rq, "paging-new", m -> m.title.toLowerCase().contains(rq.param("q").toLowerCase()), order);
            case "tac-gia":
                return listing(rq, "paging-new", m -> m.author.equalsIgnoreCase(rq.param("q")), order);
            case "anh-bia": {
                Manga m = parts.length < 2 ? null : catalogue.find(parts[1].replace(".png", ""));
                return m == null ? null : Page.png(Catalogue.picture(m.cover, 0));
            }
            case "trang": {
                Manga m = parts.length < 4 ? null : catalogue.find(parts[1]);
                Chapter c = m == null ? null : m.chapter(parts[2]);
                int page = c == null ? 0 : Integer.parseInt(parts[3].replace(".png", ""));
                return page < 1 || page > c.pages ? null : Page.png(Catalogue.picture(m.cover, page));
            }
            case "truyen": {
                Manga m = parts.length < 2 ? null : catalogue.find(parts[1]);
                if (m == null) return null;
                if (parts.length == 2) return detail(m);
                Chapter c = m.chapter(parts[2].replace("chuong-", ""));
                return c == null ? null : chapter(m, c);
            }
            default:
                return null;
        }
    }

    private String header() {
        StringBuilder nav = new StringBuilder("<div class=\"header\"><a href=\"/\">Truy\u1ec7n tranh</a>\n<ul class=\"nav\">");
        for (String genre : catalogue.manga.stream().flatMap(m -> m.genres.stream()).collect(Collectors.toCollection(TreeSet::new))) {
            nav.append("<li><a href=\"/the-loai/").append(genre.toLowerCase()).append("\">").append(esc(genre)).append("</a></li>");
        }
        return nav.append("</ul></div>\n").toString();
    }

    /**
     * One page of a list: rows of the .list block (its first child is a heading row), each naming
     * a tooltip block with the cover and summary, then the pager.
     */
    private Page listing(Request rq, String pager, Predicate<Manga> filter, Comparator<Manga> order) {
        List<Manga> all = catalogue.select(filter, order);
        int page = rq.param("page").isEmpty() ? 1 : Integer.parseInt(rq.param("page"));
        StringBuilder rows = new StringBuilder("<div class=\"list\">\n<p class=\"heading\"><span>T\u00ean truy\u1ec7n</span><span>Ch\u01b0\u01a1ng</span><span>L\u01b0\u1ee3t xem</span></p>\n");
        StringBuilder tips = new StringBuilder();
        for (Manga m : Catalogue.page(all, page, PAGE_SIZE)) {
            Chapter last = m.latest();
            rows.append("<p><span data-tiptip=\"tip-").append(m.id).append("\"><a href=\"/truyen/").append(m.id).append("\">")
                    .append(esc(m.title)).append("</a></span><span>").append(last == null ? "" : esc(chapterName(m, last)))
                    .append("</span><span>").append(String.format("%,d", m.views).replace(',', '.')).append("</span></p>\n");
            tips.append("<div id=\"tip-").append(m.id).append("\" class=\"tiptip\"><img id=\"tiptip-content-").append(m.id)
                    .append("\" src=\"").append(coverLink(m)).append("\"><b>").append(esc(m.title)).append("</b><div>")
                    .append(esc(m.description)).append("</div></div>\n");
        }
        StringBuilder pages = new StringBuilder("<div class=\"").append(pager).append("\">");
        for (int i = 1; i <= Catalogue.pageCount(all.size(), PAGE_SIZE); i++) {
            pages.append(pager.equals("paging") ? "<span class=\"page\">" + i + "</span>" : "<a href=\"?page=" + i + "\">" + i + "</a>");
        }
        return html("Truy\u1ec7n tranh", header() + rows + "</div>\n" + tips + pages + "</div>");
    }

    private Page detail(Manga m) {
        StringBuilder body = new StringBuilder(header()).append("<div class=\"detail-info\">\n<img class=\"cover\" src=\"/anh-bia/")
                .append(m.id).append(".png\">\n<h1>").append(esc(m.title)).append("</h1>\n<ul>\n<li class=\"author\"><p>T\u00e1c gi\u1ea3</p><p>")
                .append(esc(m.author)).append("</p></li>\n<li class=\"status\"><p>T\u00ecnh tr\u1ea1ng</p><p>")
                .append(STATUS.getOrDefault(m.status, esc(m.status))).append("</p></li>\n<li class=\"kind\"><p>Th\u1ec3 lo\u1ea1i</p><p>");
        for (String genre : m.genres) {
            body.append("<a href=\"/the-loai/").append(genre.toLowerCase()).append("\">").append(esc(genre)).append("</a> ");
        }
        body.append("</p></li>\n<li class=\"views\"><p>L\u01b0\u1ee3t xem</p><p>").append(String.format("%,d", m.views).replace(',', '.'))
                .append("</p></li>\n</ul>\n<div class=\"detail-content\">").append(esc(m.description))
                .append("</div>\n</div>\n<div class=\"list-chapter\"><ul>\n");
        for (Chapter c : m.newestFirst()) {
            body.append("<li><a href=\"/truyen/").append(m.id).append("/chuong-").append(c.number).append("\">").append(esc(chapterName(m, c)))
                    .append("</a><span class=\"date\">").append(c.date.replaceAll("(\\d+)-(\\d+)-(\\d+)", "$3/$2/$1 00:00")).append("</span></li>\n");
        }
        return html(m.title, body.append("</ul></div>").toString());
    }

    private Page chapter(Manga m, Chapter c) {
        StringBuilder body = new StringBuilder(header()).append("<h1>").append(esc(m.title + " " + chapterName(m, c)))
                .append("</h1>\n<div class=\"reading-detail\">\n");
        for (int p = 1; p <= c.pages; p++) {
            body.append("<div class=\"page-chapter\"><img src=\"/trang/").append(m.id).append("/").append(c.number).append("/")
                    .append(p).append(".png\"></div>\n");
        }
        return html(m.title, body.append("</div>").toString());
    }
}
