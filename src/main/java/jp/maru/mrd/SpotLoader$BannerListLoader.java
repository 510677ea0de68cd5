package jp.maru.mrd;

import android.util.Base64;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.apache.http.client.methods.HttpGet;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Fetches banner metadata for the requested spot indices and parses the XML reply into content
 * stubs, at most one per index.
 */
class SpotLoader$BannerListLoader extends HttpAgent<SpotLoader$SpotContentStub[]> {
    private final int _indices[];
    SpotLoader _parent;
    private String _mediaCode;

    protected SpotLoader$BannerListLoader(int indices[], String mediaCode) {
        _indices = indices;
        _mediaCode = mediaCode;
    }

    public String getURLString() {
        // The capacity is only a hint. For example, indices {3, 12} produce "&idx=3&idx=12".
        StringBuilder indexParams = new StringBuilder(6 * _indices.length);
        for (int i = 0; i < _indices.length; i++) {
            (indexParams.append("&idx=")).append(_indices[i]);
        }

        return (new StringBuilder(String.valueOf(baseURL()))).append(_mediaCode).append("/mbget.cgi?size=114x114&ucd=").append(SpotLoader._sessionKey).append(indexParams.toString()).toString();
    }

    protected HttpGet makeHttpGet() {
        HttpGet httpget = super.makeHttpGet();
        // Attributes go in a header, not the URL. A null or empty map adds no header.
        HashMap userAttributes = _parent.getUserAttributes();
        if (userAttributes==null == false) {
            Object keys[] = userAttributes.keySet().toArray();
            if (keys.length > 0) {
                // comma separated list of Base64 encoded "key=value" pairs
                StringBuilder builder = new StringBuilder();
                boolean first = true;
                for (int j = 0; j < keys.length; j++) {
                    Object key = keys[j];
                    // Each pair is key=value, e.g. "age=30". A null value yields "age=null".
                    String pair = (new StringBuilder(String.valueOf((String)key))).append("=").append(userAttributes.get(key)).toString();
                    if (first) {
                        first = false;
                    } else {
                        builder.append(",");
                    }
                    // Flag 2 is Base64.NO_WRAP, so no line breaks end up inside the header value.
                    String encoded = Base64.encodeToString(pair.getBytes(), 2);
                    builder.append(encoded);
                }

                httpget.addHeader("X-Mrd-User-Attributes", new String(builder));
            }
        }
        return httpget;
    }

    protected SpotLoader$SpotContentStub[] readStream(InputStream inputstream) {
        XmlPullParser parser = Xml.newPullParser();
        // Sized for one stub per requested index. readStream trims it to the parsed count.
        SpotLoader$SpotContentStub stubs[] = new SpotLoader$SpotContentStub[_indices.length];
        int count = 0;
        try {
            parser.setInput(inputstream, "UTF-8");
            count = parseXMLIntoStubs(parser, stubs);
        }
        catch (Exception exception) {
            exception.printStackTrace();
            count = 0;
        }
        if (stubs.length > count) {
            SpotLoader$SpotContentStub trimmed[] = new SpotLoader$SpotContentStub[count];
            System.arraycopy(stubs, 0, trimmed, 0, count);
            return trimmed;
        } else {
            return stubs;
        }
    }

    private int parseXMLIntoStubs(XmlPullParser parser, SpotLoader$SpotContentStub stubs[]) throws XmlPullParserException, IOException {
        // Names of open elements. depth indexes the innermost one, and is -1 outside the root.
        String tagStack[] = new String[8];
        int eventType = parser.getEventType();
        int depth = -1;
        int count = 0;
        SpotLoader$SpotContentStub stub = null;
        String imageBase = null;
        // Event 1 is END_DOCUMENT. 2 and 3 are START_TAG and END_TAG.
        for (; eventType != 1; eventType = parser.next()) {
            if (Config.LOG_LEVEL_>2) {
                (new StringBuilder("xml eventType:")).append(eventType);
            }
            switch (eventType) {
            default:
                break;

            case 2: // START_TAG
                tagStack[++depth] = parser.getName();
                if (tagStack[depth].equals("content")) {
                    // A content element opened while a stub is pending starts no new stub.
                    if (stub == null) {
                        stub = new SpotLoader$SpotContentStub();
                        // idx must be present and numeric, otherwise parseInt throws.
                        stub.idx_ = Integer.parseInt(getAttrInParserForName(parser, "idx"));
                        stub.key_=getAttrInParserForName(parser, "key");
                        if (Config.LOG_LEVEL_>0) {
                            (new StringBuilder(" new content key:")).append(stub.key_).append(",idx:").append(stub.idx_);
                        }
                    }
                } else
                if (tagStack[depth].equals("imgbase")) {
                    // Must come before relative paths, which take the image base seen so far.
                    imageBase = getAttrInParserForName(parser, "href");
                } else
                if (tagStack[depth].equals("effect")) {
                    if (getAttrInParserForName(parser, "class").equals("paper_rollup") && getAttrInParserForName(parser, "for").equals("spot")) {
                        stub.hasEffect_=true;
                    }
                } else
                if (tagStack[depth].equals("path")) {
                    String prefix = "";
                    String name = getAttrInParserForName(parser, "name");
                    // Moves to the element's text, so that text event never reaches the switch.
                    parser.next();
                    String text = parser.getText();
                    // relative paths are resolved against the image base
                    if (text.indexOf("http://") != 0 && text.indexOf("https://") != 0) {
                        prefix = imageBase;
                    }
                    // r300x250 becomes the expand URL and imgSmall the spot URL. Other names are
                    // ignored.
                    if (name.equals("r300x250")) {
                        stub.expandURL_=(new StringBuilder(String.valueOf(prefix))).append(text).toString();
                    } else
                    if (name.equals("imgSmall")) {
                        stub.spotURL_=(new StringBuilder(String.valueOf(prefix))).append(text).toString();
                    }
                } else
                if (tagStack[depth].equals("text")) {
                    String name = getAttrInParserForName(parser, "name");
                    parser.next();
                    String text = parser.getText();
                    if (name.equals("title")) {
                        stub.title_=text;
                    } else
                    if (name.equals("alt")) {
                        stub.alt_=text;
                    }
                }
                break;

            case 3: // END_TAG
                if (tagStack[depth].equals("content") && stub==null== false) {
                    // Each stub starts its own request as soon as its content element closes,
                    // before the rest of the list is parsed.
                    stubs[count++] = stub;
                    stub.startSending();
                    stub= null;
                }
                tagStack[depth--] = null;
                break;
            }
        }

        return count;
    }

    /**
     * Returns null when the attribute is missing.
     */
    private static String getAttrInParserForName(XmlPullParser parser, String name) {
        int attributeCount = parser.getAttributeCount();
        for (int j = 0; j < attributeCount; j++) {
            if (name.equals(parser.getAttributeName(j))) {
                return parser.getAttributeValue(j);
            }
        }

        return null;
    }
}
