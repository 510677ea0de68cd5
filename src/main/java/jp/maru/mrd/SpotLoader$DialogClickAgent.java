package jp.maru.mrd;

import java.io.IOException;
import java.io.InputStream;

/**
 * Sends the second click for dialog content. The key parameter is omitted when no content is set.
 */
class SpotLoader$DialogClickAgent extends HttpAgent<String>
    implements Runnable {
    SpotContent _content;
    String _lpURL;
    SpotLoader _parent;
    Spot _spot;

    public String getURLString() {
        if (_content!=null) {
            return (new StringBuilder(String.valueOf(baseURL()))).append(_parent._mediaCode).append("/click2nd.cgi?ucd=").append(SpotLoader._sessionKey).append("&key=").append(_content.getKey()).toString();
        } else {
            return (new StringBuilder(String.valueOf(baseURL()))).append(_parent._mediaCode).append("/click2nd.cgi?ucd=").append(SpotLoader._sessionKey).toString();
        }
    }

    protected String readStream(InputStream inputstream) {
        // A single read of at most 200 bytes, decoded with the platform charset. Longer bodies are
        // cut off.
        byte buffer[] = new byte[200];
        try {
            int length = inputstream.read(buffer);
            return new String(buffer, 0, length);
        }
        catch (IOException exception) {
            exception.printStackTrace();
            return null;
        }
        finally {
            try {
                inputstream.close();
            }
            catch (IOException exception) { }
        }
    }

    public void run() {
        startSending();
        // The response body is unused. The stored _lpURL is reported instead.
        getResult();
        _parent.dialogClickAgentDidReceiveResult(_lpURL, this);
    }
}
