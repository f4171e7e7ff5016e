package man.appworld.ar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import man.appworld.AppHelper;
import man.appworld.R;
import man.appworld.StandInServerRule;
import man.appworld.ar.activity.FragmentNavDrawer;
import man.appworld.ar.activity.Main;

/**
 * Checks the Main screen's comments section for the Arabic source. Six steps down the drawer open
 * a WebView loaded with the comments page, whose data-href is the app's home URL plus the source
 * name. Both that WebView and a popup window it creates must refuse mixed content.
 */
@RunWith(RobolectricTestRunner.class)
public class CommentJobTest {
    @ClassRule
    public static final StandInServerRule SERVER = new StandInServerRule();
    @org.junit.Rule public final StandInServerRule.Settled settled = new StandInServerRule.Settled();

    /** The WebView shows nothing under Robolectric; what is checked is the page it is given. */
    @Test
    public void commentLoadsTheFacebookCommentsPageOfTheArabicSource() {
        ArabicApp.start();
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        FragmentNavDrawer drawer = (FragmentNavDrawer) main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        // Six steps down from the drawer's starting selection reach the comments entry.
        for (int i = 0; i < 6; i++) drawer.scrollAndSelectDown();
        drawer.openSelected();
        ArabicApp.waitUntil("the comments", () -> main.findViewById(R.id.webView) != null);
        String url = shadowOf((WebView) main.findViewById(R.id.webView)).getLastLoadedUrl();
        assertTrue(url, url.startsWith("https://api.example/view_fbcomments.php?"));
        // The target address is URL-encoded with UTF-8 as a query value, so its encoded form is
        // what must appear in the loaded URL.
        assertTrue(url, url.contains("data-href=" + URLEncoder.encode(AppHelper.HTTP_HOME_URL + "MangaArab", StandardCharsets.UTF_8)));
        // Neither the page nor a sign-in popup loads plain-http parts into their secure pages.
        WebView web = main.findViewById(R.id.webView);
        WebView.WebViewTransport transport = web.new WebViewTransport();
        // The popup is requested the way a sign-in link asks for one: a user-gesture window, whose
        // new WebView the chrome client hands back through the transport in the message.
        shadowOf(web).getWebChromeClient().onCreateWindow(web, false, true, Message.obtain(new Handler(Looper.getMainLooper()), 0, transport));
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.getSettings().getMixedContentMode());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, transport.getWebView().getSettings().getMixedContentMode());
    }
}
