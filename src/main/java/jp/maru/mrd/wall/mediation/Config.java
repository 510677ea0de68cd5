/*
 * Reads config.properties from the classpath next to this class once, when the class is first
 * used, and fixes the server base URL and log level as constants for the rest of the package. A
 * missing or unreadable file is ignored, and the defaults apply.
 */
package jp.maru.mrd.wall.mediation;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

abstract class Config {
    protected static final String BASE_URL_DEFAULT = "http://adserver.example/";
    protected static final int LOG_LEVEL_DEFAULT = 0;
    protected final static String LOG_TAG_ = "jp.maru.mrd.wall.mediation";
    /**
     * Never negative. A negative value in the file becomes 0, and a value that is not an integer
     * keeps the default 0, so "-3" gives 0 and "abc" gives 0.
     */
    protected final static int LOG_LEVEL_;

    static {
        Properties prop = new Properties();
        InputStream in = null;
        try {
            in = Config.class.getResourceAsStream("config.properties");
            prop.load(in);
        } catch (Exception e) {
            // Nothing to do.
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException ioe) {
                // Nothing to do.
            }
        }

        // The loader appends "mediation/<code>/a" directly to this value, so a configured BASE_URL
        // needs its trailing slash.
        String tempBaseUrl = prop.getProperty("BASE_URL");
        if (tempBaseUrl == null) {
            tempBaseUrl = BASE_URL_DEFAULT;
        }
        BASE_URL_ = tempBaseUrl;

        final String LOG_LEVEL_key = "LOG_LEVEL";
        String tempLogLevel = prop.getProperty(LOG_LEVEL_key);
        int tempLogLevelValue = LOG_LEVEL_DEFAULT;
        if (tempLogLevel != null) {
            try {
                tempLogLevelValue = Integer.parseInt(tempLogLevel);
                if (tempLogLevelValue < 0) {
                    tempLogLevelValue = 0;
                }
            } catch (NumberFormatException nfe) {
                // Nothing to do.
            }
        }
        LOG_LEVEL_ = tempLogLevelValue;
    }

    protected final static String BASE_URL_;
    public final static String VERSION = "1.1.2";
}
