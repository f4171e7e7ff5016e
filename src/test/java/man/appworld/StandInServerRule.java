package man.appworld;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.locks.LockSupport;

import org.junit.rules.ExternalResource;

import standin.StandInServer;

/**
 * JUnit glue for the stand-in server (stubs/server): a test that fetches pages declares
 * {@code @ClassRule public static final StandInServerRule SERVER = new StandInServerRule();}
 * and the server is started once per test JVM.
 */
public class StandInServerRule extends ExternalResource {
    @Override
    protected void before() {
        StandInServer.start();
    }

    /** The headers of the last request the server got for a host, read from the server's own copy. */
    @SuppressWarnings("unchecked")
    public static Map<String, String> lastHeaders(String host) throws Exception {
        return (Map<String, String>) ClassLoader.getSystemClassLoader().loadClass(StandInServer.class.getName())
                .getMethod("lastHeaders", String.class).invoke(null, host);
    }

    /** Makes an account ("<server>/<email>") VIP on the server's copy: the VIP list is empty otherwise. */
    public static void addVip(String account) throws Exception {
        ClassLoader.getSystemClassLoader().loadClass(StandInServer.class.getName()).getMethod("addVip", String.class).invoke(null, account);
    }

    /**
     * A job test declares {@code @org.junit.Rule public final StandInServerRule.Settled settled = new StandInServerRule.Settled();}
     * next to SERVER (a method rule runs in Robolectric's sandbox, where the app's AppHelper is): each test
     * ends only once AppHelper's executors are idle and the main looper has been idled after them, so no
     * result of its loads reaches the next test. A load that never ends here (a WebView nothing answers)
     * is waited for 10 s at most.
     */
    public static class Settled extends ExternalResource {
        @Override
        protected void after() {
            for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; LockSupport.parkNanos(20_000_000)) {
                boolean idle = idle();
                shadowOf(Looper.getMainLooper()).idle();
                if (idle && idle()) return;
            }
        }

        static boolean idle() {
            ThreadPoolExecutor low = (ThreadPoolExecutor) AppHelper.lowPriorityExecutor;
            return low.getQueue().isEmpty() && low.getActiveCount() == 0 && ((ThreadPoolExecutor) AppHelper.normalExecutor).getActiveCount() == 0
                    && ((ThreadPoolExecutor) AppHelper.highPriorityExecutor).getActiveCount() == 0;
        }
    }
}
