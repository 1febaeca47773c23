package valvadex;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.conf.ConfTrace;
import valvadex.lang.conf.ConfObserver;
import valvadex.spring3.WeaveConf;

/**
 * Writes the configuration file that the build names in valvadex.config, and waits until the
 * agent has read it again.
 */
public class TestConf {
    static final Semaphore reloaded = new Semaphore(0);

    static {
        // reading a setting loads its class, so that this observer is added after theirs
        Object[] loaded = {WeaveConf.springboot_undertow_enabled, ConfMTrace.mtrace_enabled, ConfTrace.trace_http_header_ignore_keys};
        ConfObserver.add("test", reloaded::release);
    }

    public static void write(String... lines) throws Exception {
        Path file = Path.of(System.getProperty("valvadex.config"));
        reloaded.drainPermits();
        Path written = Files.write(Path.of(file + ".new"), List.of(lines));
        Files.move(written, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        assertTrue(reloaded.tryAcquire(10, TimeUnit.SECONDS), "configuration not read again");
    }
}
