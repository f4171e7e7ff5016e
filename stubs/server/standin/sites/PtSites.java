package standin.sites;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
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
 * Stand-in for the Brazilian source's main site mangahosted.com (app.core.MangaBrasilSource template 0,
 * man.appworld.pt) and its image host img-host.filestatic2.xyz: the lists /mangas/mais-visualizados,
 * /mangas/atualizacoes, /mangas/novos and /mangas/&lt;genre&gt; (each with /page/N), the author list
 * /mangas?l=&lt;author&gt;&amp;page=N, the search /find/&lt;words&gt;, the detail page /manga/&lt;id&gt;,
 * a chapter /manga/&lt;id&gt;/&lt;n&gt; (its pages in a script array), covers and pages as generated
 * pictures.
 */
public class PtSites extends Site {

    static final String BASE = "https://mangahosted.com";
    static final String IMAGES = "https://img-host.filestatic2.xyz";
    static final int PAGE_SIZE = 4;
    /** The site shows the catalogue's genres under their Portuguese names. */
    static final Map<String, String> GENRES = Map.ofEntries(Map.entry("Action", "Ação"), Map.entry("Adventure", "Aventura"),
            Map.entry("Fantasy", "Fantasia"), Map.entry("Comedy", "Comédia"), Map.entry("Mystery", "Mistério"),
            Map.entry("Historical", "Histórico"), Map.entry("Supernatural", "Sobrenatural"), Map.entry("School-Life", "Escolar"),
            Map.entry("Sci-fi", "Ficção"), Map.entry("Slice-of-Life", "Slice of Life"));
    static final Map<String, Comparator<Manga>> LISTS = Map.of("mais-visualizados", Catalogue.BY_VIEWS,
            "atualizacoes", Catalogue.BY_DATE, "novos", Comparator.comparing((Manga m) -> m.chapters.get(0).date).reversed());

    @Override
    public List<String> hosts() {
        return List.of("mangahosted.com", "img-host.filestatic2.xyz");
    }

    @Override
    public String mangaLink(Manga m) {
        return BASE + "/manga/" + m.id;
    }

    @Override
    public String coverLink(Manga m) {
        return IMAGES + "/covers/" + m.id + ".png";
    }

    @Override
    public String chapterLink(Manga m, Chapter c) {
        return BASE + "/manga/" + m.id + "/" + c.number;
    }

    static String genre(String g) {
        return GENRES.getOrDefault(g, g);
    }

    /** The address form of a genre name: "Ação" gives "acao", "Slice of Life" "slice-of-life". */
    static String slug(String g) {
        return Normalizer.normalize(genre(g), Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase().replace(' ', '-');
    }

    /** dd/MM/yyyy, as the site writes dates. */
    static String date(String iso) {
        String[] d = iso.split("-");
        return d[2] + "/" + d[1] + "/" + d[0];
    }

    @Override
    public Page answer(Request rq) throws Exception {
        String[] parts = rq.path.replaceAll("^/+|/+$", "").split("/");
        if (rq.host.startsWith("img-host")) {
            Manga m = catalogue.find(parts[parts.length > 1 ? 1 : 0].replace(".png", ""));
            if (m == null) return null;
            if (parts[0].equals("covers")) return Page.png(Catalogue.picture(m.cover, 0));
            Chapter c = parts.length == 4 ? m.chapter(parts[2]) : null;
            int page = c == null ? 0 : Integer.parseInt(parts[3].replace(".png", ""));
            return page < 1 || page > c.pages ? null : Page.png(Catalogue.picture(m.cover, page));
        }
        if (parts[0].isEmpty()) return listing("mais-visualizados", 1);
        if (parts[0].equals("mangas") && parts.length == 1) {
            String author = rq.param("l");
            int page = rq.param("page").isEmpty() ? 1 : Integer.parseInt(rq.param("page"));
            return authorList(author, page);
        }
        if (parts[0].equals("mangas")) return listing(parts[1], parts.length == 4 ? Integer.parseInt(parts[3]) : 1);
        if (parts[0].equals("find") && parts.length == 2) return search(URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
        Manga m = parts[0].equals("manga") && parts.length > 1 ? catalogue.find(parts[1]) : null;
        if (m == null) return null;
        if (parts.length == 2) return detail(m);
        Chapter c = m.chapter(parts[2]);
        return c == null ? null : chapter(m, c);
    }

    private String header() {
        StringBuilder nav = new StringBuilder("<div class=\"navbar\"><a href=\"" + BASE + "/\">Manga Host</a>\n<ul class=\"generos\">");
        for (String g : catalogue.manga.stream().flatMap(m -> m.genres.stream()).map(PtSites::genre).collect(Collectors.toCollection(TreeSet::new))) {
            nav.append("<li><a href=\"").append(BASE).append("/mangas/").append(slug(g)).append("\">").append(esc(g)).append("</a></li>");
        }
        return nav.append("</ul></div>\n").toString();
    }

    private static String pager(String self, int count, String cls, String format) {
        StringBuilder b = new StringBuilder("<div class=\"" + cls + "\">");
        for (int i = 1; i <= count; i++) {
            b.append("<a href=\"").append(self).append(String.format(format, i)).append("\">").append(i).append("</a> ");
        }
        return b.append("</div>\n").toString();
    }

    /** A list page: one of the three orders, or the titles of a genre, newest first. */
    private Page listing(String key, int page) {
        Predicate<Manga> filter = LISTS.containsKey(key) ? m -> true : m -> m.genres.stream().anyMatch(g -> slug(g).equals(key));
        List<Manga> all = catalogue.select(filter, LISTS.getOrDefault(key, Catalogue.BY_DATE));
        StringBuilder body = new StringBuilder(header());
        for (Manga m : Catalogue.page(all, page, PAGE_SIZE)) {
            body.append("<div class=\"manga-block w-row\">\n<img data-path=\"/covers/").append(m.id).append(".png\" alt=\"")
                    .append(esc(m.title)).append("\">\n<h3><a href=\"/manga/").append(m.id).append("\">").append(esc(m.title))
                    .append("</a></h3>\n<div class=\"text-block-3\">").append(m.views).append("</div>\n<a href=\"")
                    .append(mangaLink(m)).append("\">").append(esc(m.status)).append("</a>\n</div>\n");
        }
        body.append(pager(BASE + "/mangas/" + key, Catalogue.pageCount(all.size(), PAGE_SIZE), "wp-pagenavi", "/page/%d"));
        return html("Mangás - Manga Host", body.toString());
    }

    private Page authorList(String author, int page) {
        List<Manga> all = catalogue.select(m -> m.author.equalsIgnoreCase(author), Catalogue.BY_TITLE);
        StringBuilder body = new StringBuilder(header()).append("<ul class=\"line-list\">\n");
        for (Manga m : Catalogue.page(all, page, PAGE_SIZE)) {
            body.append("<li><img src=\"").append(coverLink(m)).append("\"><a class=\"manga-item-title\" href=\"/manga/")
                    .append(m.id).append("\">").append(esc(m.title)).append("</a></li>\n");
        }
        body.append("</ul>\n").append(pager(BASE + "/mangas?l=" + author.replace(' ', '+'), Catalogue.pageCount(all.size(), PAGE_SIZE), "pager-list-left", "&page=%d"));
        return html(author + " - Manga Host", body.toString());
    }

    private Page search(String words) {
        String q = words.replace('+', ' ').trim().toLowerCase();
        StringBuilder body = new StringBuilder(header()).append("<table class=\"table-search\">\n");
        for (Manga m : catalogue.select(m -> m.title.toLowerCase().contains(q), Catalogue.BY_TITLE)) {
            body.append("<tr><td><img data-path=\"/covers/").append(m.id).append(".png\"></td><td><h4 class=\"entry-title\"><a href=\"/manga/")
                    .append(m.id).append("\">").append(esc(m.title)).append("</a></h4><div class=\"entry-content\">")
                    .append(esc(m.description)).append("</div></td></tr>\n");
        }
        return html("Busca - Manga Host", body.append("</table>").toString());
    }

    private Page detail(Manga m) {
        StringBuilder body = new StringBuilder(header()).append("<div class=\"w-row\">\n<img class=\"image-3\" data-path=\"/covers/")
                .append(m.id).append(".png\">\n<div class=\"text-block-3\">").append(m.views).append("</div>\n<div class=\"w-col w-col-7\">\n<ul><li>Autor: ")
                .append(esc(m.author)).append("</li><li>Status: ").append(esc(m.status)).append("</li></ul>\n<div class=\"tags\">");
        for (String g : m.genres) {
            body.append("<a href=\"/mangas/").append(slug(g)).append("\">").append(esc(genre(g))).append("</a>");
        }
        body.append("</div>\n<div class=\"paragraph\"><p>Summary: ").append(esc(m.description)).append("</p></div>\n</div>\n</div>\n<div class=\"chapters\">\n");
        for (Chapter c : m.newestFirst()) {
            body.append("<div class=\"cap\"><div class=\"pop-title\">").append(c.number).append("</div><div class=\"pop-content\"><small>Adicionado em ")
                    .append(date(c.date)).append("</small> <a href=\"").append(chapterLink(m, c)).append("\">Ler</a></div></div>\n");
        }
        return html(m.title + " - Manga Host", body.append("</div>").toString());
    }

    private Page chapter(Manga m, Chapter c) {
        StringBuilder images = new StringBuilder();
        for (int p = 1; p <= c.pages; p++) {
            images.append(p > 1 ? ", " : "").append("\"<img src='").append(IMAGES).append("/pages/").append(m.id).append("/")
                    .append(c.number).append("/").append(p).append(".png'>\"");
        }
        return html(m.title + " " + c.number, header() + "<h1>" + esc(m.title) + " #" + c.number + "</h1>\n<div class=\"read-slideshow\"></div>\n"
                + "<script>var images = [" + images + "];</script>");
    }
}
