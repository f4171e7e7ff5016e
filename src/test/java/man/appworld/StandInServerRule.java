package man.appworld;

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
}
