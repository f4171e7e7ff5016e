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
 * Stand-in for the Indonesian source's site komikcast.me (app.core.MangaIndoSource template 5, its
 * default host, man.appworld.id): the listing /daftar-komik/[page/N/]?title=&amp;author=&amp;status=&amp;type=
 * &amp;genre[]=&amp;order= (four sort orders, status and genre filters, paging; an author search also
 * carries the "utao" entries SearchByAuthor reads), the full list /daftar-komik/?list, the detail
 * page /komik/&lt;id&gt;/, a chapter's reader page /chapter/&lt;id&gt;-chapter-&lt;n&gt;/, covers and
 * pages as generated pictures.
 */
public class IdSites extends Site {

    static final String BASE = "https://komikcast.me";
    static final int PAGE_SIZE = 4;

    @Override
    public List<String> hosts() {
        return List.of("komikcast.me");
    }

    @Override
    public String mangaLink(Manga m) {
        return BASE + "/komik/" + m.id + "/";
    }

    @Override
    public String coverLink(Manga m) {
        return BASE + "/covers/" + m.id + ".png";
    }

    @Override
    public String chapterLink(Manga m, Chapter c) {
        return BASE + "/chapter/" + m.id + "-chapter-" + c.number + "/";
    }

    @Override
    public String chapterName(Manga m, Chapter c) {
        return "Chapter " + c.number;
    }

    @Override
    public Page answer(Request rq) throws Exception {
        String[] parts = rq.path.replaceAll("^/+|/+$", "").split("/");
        switch (parts[0]) {
            case "daftar-komik":
                if (rq.params.containsKey("list")) return fullList();
                return listing(rq, parts.length > 2 && parts[1].equals("page") ? Integer.parseInt(parts[2]) : 1);
            case "covers": {
                Manga m = catalogue.find(parts[1].replace(".png", ""));
                return m == null ? null : Page.png(Catalogue.picture(m.cover, 0));
            }
            case "pages": {
                Manga m = catalogue.find(parts[1]);
                Chapter c = m == null ? null : m.chapter(parts[2]);
                int page = Integer.parseInt(parts[3].replace(".png", ""));
                return c == null || page < 1 || page > c.pages ? null : Page.png(Catalogue.picture(m.cover, page));
            }
            case "komik": {
                Manga m = catalogue.find(parts[1]);
                return m == null ? null : detail(m);
            }
            case "chapter": {
                String id = parts[1].replaceFirst("-chapter-[^-]+$", "");
                Manga m = catalogue.find(id);
                Chapter c = m == null ? null : m.chapter(parts[1].substring(id.length() + "-chapter-".length()));
                return c == null ? null : chapter(m, c);
            }
            default:
                return null;
        }
    }

    private String header() {
        StringBuilder nav = new StringBuilder("<div class=\"header\"><a href=\"" + BASE + "/\">Komikcast</a>\n<ul class=\"genres\">");
        for (String genre : catalogue.manga.stream().flatMap(m -> m.genres.stream()).collect(Collectors.toCollection(TreeSet::new))) {
            nav.append("<li><a href=\"").append(BASE).append("/daftar-komik/?genre[]=").append(slug(genre)).append("\">")
                    .append(esc(genre)).append("</a></li>");
        }
        return nav.append("</ul></div>\n").toString();
    }

    static String slug(String genre) {
        return genre.toLowerCase().replace(' ', '-');
    }

    /** The filtered, sorted listing cut into pages; the site's own search parameter "title" is honoured too. */
    private Page listing(Request rq, int page) {
        String title = rq.param("title").toLowerCase(), author = rq.param("author"), status = rq.param("status"),
                genre = rq.param("genre[]");
        Predicate<Manga> filter = m -> m.title.toLowerCase().contains(title)
                && (author.isEmpty() || m.author.equalsIgnoreCase(author))
                && (status.isEmpty() || m.status.equalsIgnoreCase(status))
                && (genre.isEmpty() || m.genres.stream().anyMatch(g -> slug(g).equals(genre)));
        Comparator<Manga> order = Map.of("title", Catalogue.BY_TITLE, "latest", Catalogue.BY_ADDED, "popular", Catalogue.BY_VIEWS)
                .getOrDefault(rq.param("order"), Catalogue.BY_DATE);
        List<Manga> all = catalogue.select(filter, order);
        StringBuilder body = new StringBuilder(header()).append("<div class=\"list-update_items\">\n");
        List<Manga> shown = Catalogue.page(all, page, PAGE_SIZE);
        for (Manga m : shown) {
            Chapter last = m.latest();
            body.append("<div class=\"list-update_item\"><a href=\"").append(mangaLink(m)).append("\" title=\"").append(esc(m.title))
                    .append("\">\n<div class=\"list-update_item-image\"><img src=\"").append(coverLink(m)).append("\"></div>\n")
                    .append("<div class=\"list-update_item-info\"><h3 class=\"title\">").append(esc(m.title)).append("</h3>\n")
                    .append("<div class=\"other\"><div class=\"chapter\">").append(last == null ? "" : esc(chapterName(m, last)))
                    .append("</div><div class=\"rating\"><div class=\"numscore\">").append(rating(m))
                    .append("</div></div></div></div></a></div>\n");
        }
        body.append("</div>\n");
        if (!author.isEmpty()) {
            // The author page as SearchByAuthor reads it.
            for (Manga m : shown) {
                Chapter last = m.latest();
                body.append("<div class=\"utao\"><div class=\"uta\"><div class=\"imgu\"><a href=\"").append(mangaLink(m))
                        .append("\" title=\"").append(esc(m.title)).append("\"><img src=\"").append(coverLink(m)).append("\"></a></div>\n")
                        .append("<div class=\"luf\"><span class=\"ath\">").append(esc(m.author)).append("</span><span class=\"gee\">")
                        .append(esc(String.join(", ", m.genres))).append("</span>\n<div class=\"boxttx\"><a href=\"")
                        .append(last == null ? "" : chapterLink(m, last)).append("\">").append(last == null ? "" : esc(chapterName(m, last)))
                        .append("</a></div><span class=\"date\">").append(last == null ? "" : last.date).append("</span></div></div></div>\n");
            }
        }
        body.append("<div class=\"pagination\">");
        for (int i = 1; i <= Catalogue.pageCount(all.size(), PAGE_SIZE); i++) {
            body.append("<a class=\"page-numbers\" href=\"").append(BASE).append("/daftar-komik/page/").append(i).append("/\">")
                    .append(i).append("</a> ");
        }
        return html("Daftar Komik - Komikcast", body.append("</div>").toString());
    }

    /** A score out of 10 from the views, e.g. 98210 views give "8.3". */
    static String rating(Manga m) {
        return String.format(java.util.Locale.ROOT, "%.1f", 5 + Math.min(5.0, m.views / 30000.0));
    }

    private Page fullList() {
        StringBuilder body = new StringBuilder(header()).append("<div class=\"soralist\">\n");
        for (Manga m : catalogue.select(x -> true, Catalogue.BY_TITLE)) {
            body.append("<a class=\"series\" href=\"").append(mangaLink(m)).append("\">").append(esc(m.title)).append("</a>\n");
        }
        return html("Daftar Komik - Komikcast", body.append("</div>").toString());
    }

    private Page detail(Manga m) {
        Chapter last = m.latest();
        StringBuilder body = new StringBuilder(header()).append("<div class=\"komik_info\">\n<div class=\"komik_info-content-thumbnail\"><img src=\"")
                .append(coverLink(m)).append("\"></div>\n<h1 class=\"komik_info-content-body-title\">").append(esc(m.title))
                .append("</h1>\n<div class=\"komik_info-content-genre\">");
        for (int i = 0; i < m.genres.size(); i++) {
            body.append(i > 0 ? ", " : "").append("<a class=\"genre-item\" href=\"").append(BASE).append("/daftar-komik/?genre[]=")
                    .append(slug(m.genres.get(i))).append("\">").append(esc(m.genres.get(i))).append("</a>");
        }
        body.append("</div>\n<span class=\"komik_info-content-info\"><b>Status:</b> ").append(esc(m.status))
                .append("</span>\n<span class=\"komik_info-content-info\"><b>Author:</b> ").append(esc(m.author))
                .append("</span>\n<span class=\"komik_info-content-info-release\"><b>Updated on:</b> ")
                .append(last == null ? "" : last.date).append("</span>\n<div class=\"komik_info-description-sinopsis\"><p>")
                .append(esc(m.description)).append("</p></div>\n<ul class=\"komik_info-chapters-wrapper\">\n");
        for (Chapter c : m.newestFirst()) {
            body.append("<li class=\"komik_info-chapters-item\"><a class=\"chapter-link-item\" href=\"").append(chapterLink(m, c))
                    .append("\">").append(esc(chapterName(m, c))).append("</a><div class=\"chapter-link-time\">").append(c.date)
                    .append("</div></li>\n");
        }
        return html(m.title + " - Komikcast", body.append("</ul>\n</div>").toString());
    }

    private Page chapter(Manga m, Chapter c) {
        StringBuilder body = new StringBuilder(header()).append("<h1>").append(esc(m.title + " " + chapterName(m, c)))
                .append("</h1>\n<div id=\"readerarea\">\n");
        for (int p = 1; p <= c.pages; p++) {
            body.append("<img src=\"").append(BASE).append("/pages/").append(m.id).append("/").append(c.number).append("/")
                    .append(p).append(".png\">\n");
        }
        return html(m.title, body.append("</div>").toString());
    }
}
