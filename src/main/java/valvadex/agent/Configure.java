package valvadex.agent;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Properties;

import valvadex.lang.conf.ConfObserver;

/**
 * The agent configuration: a Java properties file named by the system property valvadex.config,
 * valvadex.conf in the working directory by default. No file means every default. A daemon thread
 * reads the file again when it changes, then runs every ConfObserver.
 */
public class Configure {
    private static Configure instance;

    private final File file = new File(System.getProperty("valvadex.config", "valvadex.conf"));
    private volatile Properties props = new Properties();
    private long last_modified;

    public static synchronized Configure getInstance() {
        if (instance == null) {
            instance = new Configure();
            instance.reload();
            Thread watcher = new Thread(instance::watch, "valvadex-conf");
            watcher.setDaemon(true);
            watcher.start();
        }
        return instance;
    }

    /**
     * Reads the file when its modification time has changed; answers whether it did.
     */
    private boolean reload() {
        long modified = file.lastModified();
        if (modified == last_modified) {
            return false;
        }
        last_modified = modified;
        Properties loaded = new Properties();
        if (file.isFile()) {
            try (Reader in = new FileReader(file)) {
                loaded.load(in);
            } catch (IOException e) {
                Logger.println("Configure", "cannot read " + file, e);
            }
        }
        props = loaded;
        return true;
    }

    private void watch() {
        while (true) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                return;
            }
            if (reload()) {
                ConfObserver.run();
            }
        }
    }

    public String getValue(String key, String def) {
        return props.getProperty(key, def).trim();
    }

    public boolean getBoolean(String key, boolean def) {
        return Boolean.parseBoolean(getValue(key, String.valueOf(def)));
    }

    public int getInt(String key, int def) {
        try {
            return Integer.parseInt(getValue(key, ""));
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
