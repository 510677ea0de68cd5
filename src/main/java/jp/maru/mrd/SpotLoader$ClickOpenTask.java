package jp.maru.mrd;

/**
 * Runs after a click produced a landing page URL. Expanded content keeps the URL on the handler.
 * Other content lets the loader decide whether to open it.
 */
class SpotLoader$ClickOpenTask implements Runnable {
    private final SpotLoader _spotLoader;
    private final SpotLoader$ClickAgent _clickAgent;
    private final String _interURL;
    private final SpotLoader _lock;
    private final Runnable _onEndAction;
    private final String _url;

    SpotLoader$ClickOpenTask(SpotLoader spotLoader, String interURL, SpotLoader$ClickAgent clickAgent, SpotLoader lock, String url, Runnable onEndAction) {
        this._spotLoader = spotLoader;
        this._interURL = interURL;
        this._clickAgent = clickAgent;
        this._lock = lock;
        this._url = url;
        this._onEndAction = onEndAction;
    }

    public void run() {
        if (Config.LOG_LEVEL_> 0) {
            (new StringBuilder("now open url: ")).append(this._interURL);
        }
        try {
            // Content with an expand URL never opens a URL here. The check before opening repeats
            // this condition with the opposite result.
            if (_clickAgent._contentBeforeWaitingClickResponse.getExpandURL()!=null) {
                synchronized (this._lock) {
                    // only store the landing page URL if the handler still shows the same content and phase
                    if (_clickAgent._contentBeforeWaitingClickResponse== _clickAgent._handlex._content && _clickAgent._index == _clickAgent._handlex.getIndexCurrentPhase()) {
                        _clickAgent._handlex._lpURL=this._url;
                    }
                }
            }
            // Runs before any URL is opened, whether or not the URL was stored.
            if (this._onEndAction != null) {
                this._onEndAction.run();
            }
            if (_clickAgent._contentBeforeWaitingClickResponse.getExpandURL()==null && this._spotLoader.willOpenURL(this._url, this._clickAgent._spot)) {
                this._spotLoader._urlOpener.openURL(this._interURL);
            }
            // Skipped when any earlier step throws.
            CvStorage.addSession(SpotLoader._sessionKey,this._spotLoader._appContext);
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
    }
}
