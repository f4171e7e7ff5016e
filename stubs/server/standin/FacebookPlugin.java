package standin;

import java.util.List;

/**
 * Stand-in for Facebook's comments plugin page (www.facebook.com/plugins/feedback.php), which the app
 * reads for the comment count of a page (AppHelper.FacebookCommentsLoader) and cannot reach here. A
 * manga's page (href "&lt;home&gt;&lt;server&gt;/&lt;title, spaces as dashes&gt;") has the catalogue's comment count
 * of that manga; other pages and manga without one have 0. Without an answer the loader falls back to a
 * WebView load, which never finishes under Robolectric and keeps a thread of the app's executors for good.
 */
public class FacebookPlugin extends Site {

    @Override
    public List<String> hosts() {
        return List.of("facebook.com", "www.facebook.com");
    }

    @Override
    public Page answer(Request rq) {
        if (!rq.path.equals("/plugins/feedback.php")) return null;
        String[] path = rq.param("href").replaceFirst("^\\w+://[^/]*/", "").split("/");
        long count = path.length != 2 ? 0 : catalogue.manga.stream().filter(m -> m.title.replace(' ', '-').equals(path[1]))
                .mapToLong(m -> m.comments).findFirst().orElse(0);
        return html("Comments", "<script>var data = {\"commentCount\":" + count + ",\"totalCount\":" + count + ",\"href\":\""
                + esc(rq.param("href")) + "\"};</script>");
    }
}
