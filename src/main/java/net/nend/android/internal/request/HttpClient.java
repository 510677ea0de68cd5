/*
 * Performs one blocking HTTP exchange with HttpURLConnection and returns the status code plus the
 * raw body bytes. An optional JSON body is sent as UTF-8. Failures are not thrown: they are logged
 * and returned as an HttpResponse with a null body.
 */
package net.nend.android.internal.request;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import net.nend.android.internal.utilities.ErrorCode;
import net.nend.android.internal.utilities.NendLog;

import org.json.JSONObject;

public class HttpClient {

    public static HttpResponse send(String url,
                                    String method,
                                    JSONObject body,
                                    boolean directInputStream) {
        OutputStream os = null;
        InputStream is = null;
        HttpURLConnection defaultConnection = null;
        // Stays 500 if an IOException happens before the server status is read, for example when
        // the connection fails.
        int responseCode = 500;
        try {
            defaultConnection = (HttpURLConnection) (new URL(url).openConnection());
            defaultConnection.setRequestMethod(method);
            // Ten-second limits for connecting and for each read.
            defaultConnection.setReadTimeout(10000);
            defaultConnection.setConnectTimeout(10000);
            defaultConnection.setDoInput(true);
            defaultConnection.setUseCaches(false);
            // Without a body, no output stream is opened and no JSON headers are sent.
            if (body != null) {
                defaultConnection.setRequestProperty("Content-Type", "application/json");
                defaultConnection.setRequestProperty("Accept", "application/json");
                defaultConnection.setDoOutput(true);
                os = defaultConnection.getOutputStream();
                os.write(body.toString().getBytes("UTF-8"));
                os.flush();
            }

            defaultConnection.connect();

            responseCode = defaultConnection.getResponseCode();
            // With directInputStream, an error status makes getInputStream throw. The catch then
            // returns the real status code, already stored, with a null body. The other path reads
            // the error stream instead.
            if (directInputStream) {
                is = defaultConnection.getInputStream();
            } else {
                is = getResponseStream(defaultConnection);
            }

            return new HttpResponse(responseCode, StreamUtils.readBytes(is));
        } catch (IOException e) {
            NendLog.logError(ErrorCode.ERR_HTTP_REQUEST, e);
            return new HttpResponse(responseCode, null);
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    NendLog.logError(ErrorCode.ERR_HTTP_REQUEST, e);
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    NendLog.logError(ErrorCode.ERR_HTTP_REQUEST, e);
                }
            }
            if (defaultConnection != null) {
                defaultConnection.disconnect();
            }
        }
    }

    // Falls back to the error stream when the server answers with an error status
    private static InputStream getResponseStream(HttpURLConnection connection) {
        try {
            // getErrorStream can return null when there is no error body, and readBytes then
            // yields a null body.
            return connection.getInputStream();
        } catch (IOException e) {
            return connection.getErrorStream();
        }
    }
}
