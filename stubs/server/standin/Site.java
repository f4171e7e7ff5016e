package standin;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One stand-in web site of the stand-in server: the host names it answers for and the pages it renders
 * from the catalogue. A language adds its sites as one class in standin.sites and one line in
 * StandInServer.SITES.
 */
public abstract class Site {

    /** Set by the server before the first request. */
    protected Catalogue catalogue;

    /** Host names (no "www.", the server strips it) that the hosts file and the keystore cover. */
    public abstract List<String> hosts();

    /** The answer to one request, or null for 404. */
    public abstract Page answer(Request rq) throws Exception;

    /** Addresses this site gives a manga, its cover and a chapter, and a chapter's name; the data API's lists use them too. */
    public String mangaLink(Catalogue.Manga m) {
        return null;
    }

    public String coverLink(Catalogue.Manga m) {
        return null;
    }

    public String chapterLink(Catalogue.Manga m, Catalogue.Chapter c) {
        return null;
    }

    public String chapterName(Catalogue.Manga m, Catalogue.Chapter c) {
        return c.title;
    }

    public static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** A whole HTML document; the pages HtmlSource accepts are at least 500 characters long. */
    public static Page html(String title, String body) {
        return new Page(200, "text/html; charset=utf-8", ("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>"
                + esc(title) + "</title></head>\n<body>\n" + body + "\n</body></html>\n").getBytes(StandardCharsets.UTF_8));
    }

    /** One HTTP request as a site sees it: host, decoded path, query and form fields, uploaded files, headers. */
    public static final class Request {
        public final String method, host, path;
        public final Map<String, String> params = new HashMap<>();
        public final Map<String, String> fileNames = new HashMap<>();
        public final Map<String, byte[]> files = new HashMap<>();
        /** The request's headers, names in lower case (cookie, user-agent, referer ...). */
        public final Map<String, String> headers = new HashMap<>();

        Request(String method, String host, String path, String rawQuery, String contentType, byte[] body) {
            this.method = method;
            this.host = host;
            this.path = path;
            parseForm(rawQuery);
            if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
                parseForm(new String(body, StandardCharsets.UTF_8));
            } else if (contentType != null && contentType.startsWith("multipart/form-data")) {
                parseMultipart(body, contentType.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1"));
            }
        }

        public String param(String name) {
            return params.getOrDefault(name, "");
        }

        private void parseForm(String form) {
            if (form == null || form.isEmpty()) return;
            for (String pair : form.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }

        /** Bytes are kept one char each (ISO-8859-1), so uploaded files pass through unchanged. */
        private void parseMultipart(byte[] body, String boundary) {
            for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote("--" + boundary))) {
                int head = part.indexOf("\r\n\r\n");
                String name = attribute(part, "name"), file = attribute(part, "filename");
                if (head < 0 || name == null) continue;
                byte[] data = part.substring(head + 4, Math.max(head + 4, part.length() - 2)).getBytes(StandardCharsets.ISO_8859_1);
                if (file != null) {
                    fileNames.put(name, file);
                    files.put(name, data);
                } else {
                    params.put(name, new String(data, StandardCharsets.UTF_8));
                }
            }
        }

        private static String attribute(String part, String key) {
            Matcher m = Pattern.compile("\\b" + key + "=\"([^\"]*)\"").matcher(part.substring(0, Math.max(0, part.indexOf("\r\n\r\n"))));
            return m.find() ? m.group(1) : null;
        }
    }

    /** One answer: status, content type, body and extra headers. */
    public static final class Page {
        public final int status;
        public final String type;
        public final byte[] body;
        public final Map<String, String> headers = new HashMap<>();

        public Page(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        public static Page text(String text) {
            return new Page(200, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }

        public static Page json(String json) {
            return new Page(200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
        }

        public static Page png(byte[] png) {
            return new Page(200, "image/png", png);
        }
    }
}
