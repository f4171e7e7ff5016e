package standin;

import java.util.List;

/**
 * Stand-in for Facebook's comments plugin page (www.facebook.com/plugins/feedback.php), which the app
 * reads for the comment count of a page (AppHelper.FacebookCommentsLoader) and cannot reach here. No
 * comments exist, so every page's count is 0. Without an answer the loader falls back to a WebView
 * load, which never finishes under Robolectric and keeps a thread of the app's executors for good.
 */
public class FacebookPlugin extends Site {

    @Override
    public List<String> hosts() {
        return List.of("facebook.com", "www.facebook.com");
    }

    @Override
    public Page answer(Request rq) {
        return rq.path.equals("/plugins/feedback.php") ? html("Comments", "<script>var data = {\"commentCount\":0,\"totalCount\":0,\"href\":\""
                + esc(rq.param("href")) + "\"};</script>") : null;
    }
}
