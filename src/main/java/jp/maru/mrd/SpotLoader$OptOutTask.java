package jp.maru.mrd;

/**
 * Opens the opt-out URL through the loader's opener. Failures are only printed, never rethrown.
 */
class SpotLoader$OptOutTask implements Runnable {
    private final SpotLoader _spotLoader;
    private final String _optoutURL;

    SpotLoader$OptOutTask(SpotLoader spotLoader, String optoutURL) {
        this._spotLoader = spotLoader;
        this._optoutURL = optoutURL;
    }

    public void run() {
        if (Config.LOG_LEVEL_> 0) {
            (new StringBuilder("now open url: ")).append(this._optoutURL);
        }
        try {
            this._spotLoader._urlOpener.openURL(this._optoutURL);
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
    }
}
