package jp.maru.mrd;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Settings of the package: values from the config.properties resource beside this class, else the
 * defaults below. BASE_URL is where every request of the loaders goes.
 */
abstract class Config {
    protected static final String BASE_URL_DEFAULT = "http://spotads.example/";
    protected static final int LOG_LEVEL_DEFAULT = 0;
    protected final static String BASE_URL_;
    protected final static int LOG_LEVEL_;

    static {
        Properties prop = new Properties();
        InputStream in = Config.class.getResourceAsStream("config.properties");
        try {
            if (in != null) {
                prop.load(in);
                in.close();
            }
        } catch (IOException e) {
            // The defaults stay.
        }
        BASE_URL_ = prop.getProperty("BASE_URL", BASE_URL_DEFAULT);
        int logLevel = LOG_LEVEL_DEFAULT;
        try {
            logLevel = Math.max(0, Integer.parseInt(prop.getProperty("LOG_LEVEL", String.valueOf(LOG_LEVEL_DEFAULT))));
        } catch (NumberFormatException e) {
            // The default stays.
        }
        LOG_LEVEL_ = logLevel;
    }
}
