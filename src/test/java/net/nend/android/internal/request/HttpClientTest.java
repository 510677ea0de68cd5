/*
 * Calls HttpClient.send directly against the server, covering a GET page, a JSON POST that gets
 * 403, a 404 read both ways and a refused connection. The last argument decides whether an error
 * status still gives a body.
 */
package net.nend.android.internal.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import adserver.AdServerStub;

@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {
    static String base;

    @BeforeClass
    public static void startServer() throws Exception {
        base = AdServerStub.start();
    }

    @Test
    public void sendReturnsStatusAndBody() throws Exception {
        // The server answers html/a.html with 200 and a page that names "a.html".
        HttpResponse page = HttpClient.send(base + "html/a.html", "GET", null, true);
        assertEquals(200, page.getStatusCode());
        assertTrue(new String(page.getBody()).contains("a.html"));

        JSONObject json = new JSONObject().put("apiKey", "revoked");
        // With false, the 403 body is still read, so the server's "apiKey revoked" message comes
        // back.
        HttpResponse posted = HttpClient.send(base + "nend/ad", "POST", json, false);
        assertEquals(403, posted.getStatusCode());
        assertTrue(new String(posted.getBody()).contains("revoked"));
    }

    @Test
    public void errorStatusBodyOnlyWithoutDirectStream() {
        // html/none lacks the .html ending, so the server's fallback gives 404 with the body "no
        // html/none"; that body is returned with false and is null with true.
        assertEquals("no html/none", new String(HttpClient.send(base + "html/none", "GET", null, false).getBody()));
        HttpResponse direct = HttpClient.send(base + "html/none", "GET", null, true);
        assertEquals(404, direct.getStatusCode());
        assertNull(direct.getBody());
    }

    @Test
    public void ioFailureGivesNullBody() {
        // Port 1 refuses the connection, and send reports this as status 500 with no body instead
        // of throwing.
        HttpResponse refused = HttpClient.send("http://127.0.0.1:1/", "GET", null, false);
        assertEquals(500, refused.getStatusCode());
        assertNull(refused.getBody());
    }
}
