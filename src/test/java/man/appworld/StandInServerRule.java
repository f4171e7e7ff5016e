package man.appworld;

import java.util.Map;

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
}
