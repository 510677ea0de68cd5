package jp.maru.mrd;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;

/**
 * Requests the click URL for one spot index. The redirect target is reported as the landing page
 * URL.
 */
class SpotLoader$ClickAgent extends HttpAgent<String>
    implements Runnable {
    SpotContent _contentBeforeWaitingClickResponse;
    SpotLoader$_HandlerWithIndex _handlex;
    int _index;
    Runnable _onEndAction;
    SpotLoader _parent;
    Spot _spot;

    public String getURLString() {
        return (new StringBuilder(String.valueOf(baseURL()))).append(_parent._mediaCode).append("/click.cgi?ucd=").append(SpotLoader._sessionKey).append("&idx=").append(_index).toString();
    }

    /**
     * Redirects are not followed, so the Location header itself is read.
     */
    protected boolean shouldRedirectAutomatically() {
        return false;
    }

    protected boolean isStatusLineValid(StatusLine statusLine) {
        int statusCode = statusLine.getStatusCode();
        // Only 301 and 302 are accepted as valid.
        return statusCode == 301 || statusCode == 302;
    }

    protected String readContentFromResponse(HttpResponse httpresponse) {
        Header headers[] = httpresponse.getHeaders("Location");
        if (headers != null && headers.length != 0) {
            // The first Location header wins. None at all gives null, which run reports as
            // failure.
            return headers[0].getValue();
        } else {
            return null;
        }
    }

    public void run() {
        _parent.subtaskStarted(this);
        startSending();
        String lpURL = getResult();
        if (Config.LOG_LEVEL_> 0) {
            (new StringBuilder("clickent(")).append(getURLString()).append(") \n lpURL: ").append(lpURL);
        }
        if (lpURL != null) {
            _parent.clickAgentDidReceiveLpUrl(lpURL, this);
        } else {
            _parent.clickAgentDidFailToReceiveLpUrl(this);
        }
    }
}
