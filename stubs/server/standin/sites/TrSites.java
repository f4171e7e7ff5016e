package standin.sites;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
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
 * Stand-in for the Turkish source's first host puzzmos.com (app.core.MangaSource template 0,
 * man.appworld.tr), the one its code reads by plain fetch: the directory
 * /directory?type=paging&amp;genre=G&amp;status=S&amp;sorting=name|views|lastUpdate&amp;sorting-type=ASC|DESC&amp;Sayfa=N
 * (also ?author=A), the whole list /directory?type=text, the detail page /manga/&lt;id&gt;, a
 * chapter's pages /manga/&lt;id&gt;/&lt;n&gt;, covers and pages as generated pictures. Genres and
 * statuses are shown under the Turkish names the app's drawer sends.
 */
public class TrSites extends Site {

    static final String BASE = "https://puzzmos.com";
    static final int PAGE_SIZE = 4;
    static final Map<String, String> STATUS = Map.of("Completed", "Tamamlandı", "Ongoing", "Devam Ediyor");
    static final Map<String, String> GENRES = Map.ofEntries(Map.entry("Action", "Aksiyon"), Map.entry("Adventure", "Macera"),
            Map.entry("Fantasy", "Fantastik"), Map.entry("Drama", "Dram"), Map.entry("Romance", "Romantizm"),
            Map.entry("Slice-of-Life", "Günlük Yaşam"), Map.entry("Mecha", "Robotlar"), Map.entry("Sci-fi", "Bilim Kurgu"),
            Map.entry("Comedy", "Komedi"), Map.entry("School-Life", "Okul Hayatı"), Map.entry("Supernatural", "Doğa Üstü"),
            Map.entry("Mystery", "Gizem"), Map.entry("Horror", "Korku"), Map.entry("Historical", "Tarihi"));

    @Override
    public List<String> hosts() {
        return List.of("puzzmos.com");
    }

    @Override
    public String mangaLink(Manga m) {
        return BASE + "/manga/" + m.id;
    }

    @Override
    public String coverLink(Manga m) {
        return BASE + "/covers/" + m.id + ".png";
    }

    @Override
    public String chapterLink(Manga m, Chapter c) {
        return BASE + "/manga/" + m.id + "/" + c.number;
    }

    @Override
    public String chapterName(Manga m, Chapter c) {
        return "Bölüm " + c.number + " - " + c.title;
    }

    static String genre(String g) {
        return GENRES.getOrDefault(g, g);
    }

    static String status(Manga m) {
        return STATUS.getOrDefault(m.status, m.status);
    }

    /** "2024-01-05" as the site writes it, "05.01.2024, 00:00". */
    static String date(Chapter c) {
        String[] ymd = c.date.split("-");
        return ymd[2] + "." + ymd[1] + "." + ymd[0] + ", 00:00";
    }

    /** 98210 as "98.210". */
    static String views(Manga m) {
        return String.format("%,d", m.views).replace(',', '.');
    }

    @Override
    public Page answer(Request rq) throws Exception {
        String[] parts = rq.path.replaceAll("^/+|/+$", "").split("/");
        if (parts[0].isEmpty() || parts[0].equals("directory")) {
            return rq.param("type").equals("text") ? textList() : directory(rq);
        }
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
        Manga m = parts[0].equals("manga") && parts.length > 1 ? catalogue.find(parts[1]) : null;
        if (m == null) return null;
        if (parts.length == 2) return detail(m);
        Chapter c = m.chapter(parts[2]);
        return c == null ? null : chapter(m, c);
    }

    private String header() {
        StringBuilder nav = new StringBuilder("<div class=\"navbar\"><a href=\"" + BASE + "/\">Puzzmos Manga</a>\n<ul class=\"genres\">");
        for (String g : catalogue.manga.stream().flatMap(m -> m.genres.stream()).map(TrSites::genre).collect(Collectors.toCollection(TreeSet::new))) {
            nav.append("<li><a href=\"").append(BASE).append("/directory?type=paging&genre=")
                    .append(URLEncoder.encode(g, StandardCharsets.UTF_8)).append("\">").append(esc(g)).append("</a></li>");
        }
        return nav.append("</ul></div>\n").toString();
    }

    /** The paged directory: genre, status and author filters, one of three sort fields and its direction. */
    private Page directory(Request rq) {
        String genre = rq.param("genre"), author = rq.param("author");
        // The app sends statuses already encoded once more ("Devam%2520Ediyor"), so they are decoded again.
        String status = URLDecoder.decode(rq.param("status"), StandardCharsets.UTF_8);
        Predicate<Manga> filter = m -> (genre.isEmpty() || m.genres.stream().anyMatch(g -> genre(g).equalsIgnoreCase(genre)))
                && (status.isEmpty() || status(m).equalsIgnoreCase(status))
                && (author.isEmpty() || m.author.equalsIgnoreCase(author));
        // Ascending orders: by name A to Z, by views fewest first, by last update oldest first.
        Comparator<Manga> order = Map.of("name", Catalogue.BY_TITLE, "views", Catalogue.BY_VIEWS.reversed())
                .getOrDefault(rq.param("sorting"), Catalogue.BY_DATE.reversed());
        if (rq.param("sorting-type").equals("DESC")) order = order.reversed();
        List<Manga> all = catalogue.select(filter, order);
        int page = rq.param("Sayfa").isEmpty() ? 1 : Integer.parseInt(rq.param("Sayfa"));
        StringBuilder body = new StringBuilder(header()).append("<div class=\"row\">\n");
        for (Manga m : Catalogue.page(all, page, PAGE_SIZE)) {
            Chapter last = m.latest();
            body.append("<span class=\"thumbnail\" manga-slug=\"").append(m.id).append("\">\n<a href=\"").append(mangaLink(m))
                    .append("\"><img src=\"").append(coverLink(m)).append("\"></a>\n<div class=\"media-body\">\n<a href=\"")
                    .append(mangaLink(m)).append("\">").append(esc(m.title)).append("</a>\n<small>")
                    .append(last == null ? "" : esc(chapterName(m, last))).append("</small>\n<span>")
                    .append(esc(m.genres.stream().map(TrSites::genre).collect(Collectors.joining(", ")))).append("</span>\n<span>")
                    .append(views(m)).append(" okunma</span>\n<a href=\"").append(BASE).append("/directory?author=")
                    .append(URLEncoder.encode(m.author, StandardCharsets.UTF_8)).append("\">").append(esc(m.author)).append("</a>\n</div>\n</span>\n");
        }
        body.append("</div>\n<ul class=\"pagination\">");
        for (int i = 1; i <= Catalogue.pageCount(all.size(), PAGE_SIZE); i++) {
            body.append("<li><a href=\"#\" data-page=\"").append(i).append("\">").append(i).append("</a></li>");
        }
        return html("Puzzmos Manga - Seri Listesi", body.append("</ul>").toString());
    }

    /** Every manga by name, as the list that MangaSource.loadMangaList reads. */
    private Page textList() {
        StringBuilder body = new StringBuilder(header()).append("<div class=\"text-list\">\n");
        for (Manga m : catalogue.select(x -> true, Catalogue.BY_TITLE)) {
            body.append("<div data-toggle=\"mangapop\" manga-slug=\"").append(m.id).append("\"><a href=\"/manga/").append(m.id)
                    .append("\">").append(esc(m.title)).append("</a></div>\n");
        }
        return html("Puzzmos Manga - Seri Listesi", body.append("</div>").toString());
    }

    private Page detail(Manga m) {
        StringBuilder body = new StringBuilder(header()).append("<div class=\"row\">\n<div class=\"col-md-3\"><img class=\"thumbnail manga-cover\" src=\"")
                .append(coverLink(m)).append("\"></div>\n<div class=\"col-md-9\">\n<h1>").append(esc(m.title))
                .append("</h1>\n<p><strong>Tanıtım</strong> ").append(esc(m.description))
                .append("</p>\n<table><tr><td>Yazar</td><td>Tür</td><td>Durum</td><td>Okunma</td></tr>\n<tr><td>")
                .append(esc(m.author)).append("</td><td>").append(esc(m.genres.stream().map(TrSites::genre).collect(Collectors.joining(", "))))
                .append("</td><td>").append(status(m)).append("</td><td>").append(views(m)).append("</td></tr></table>\n</div>\n</div>\n<table id=\"bolumler\">\n");
        for (Chapter c : m.newestFirst()) {
            body.append("<tr><td><a href=\"").append(chapterLink(m, c)).append("\">").append(esc(chapterName(m, c)))
                    .append("</a></td><td>").append(date(c)).append("</td><td>Puzzmos</td></tr>\n");
        }
        return html(m.title, body.append("</table>").toString());
    }

    private Page chapter(Manga m, Chapter c) {
        StringBuilder body = new StringBuilder(header()).append("<h1>").append(esc(m.title + " " + chapterName(m, c)))
                .append("</h1>\n<div class=\"chapter-content\">\n");
        for (int p = 1; p <= c.pages; p++) {
            body.append("<img src=\"").append(BASE).append("/pages/").append(m.id).append("/").append(c.number).append("/")
                    .append(p).append(".png\">\n");
        }
        return html(m.title, body.append("</div>").toString());
    }
}
