/*
 * Turns an HttpResponse into a typed model. It checks the status, decodes the body to text, parses
 * it as a JSON object and hands that object to the subclass's parse.
 */
package net.nend.android.internal.request;

import net.nend.android.internal.exception.AdRequestException;
import net.nend.android.internal.utilities.ErrorCode;
import net.nend.android.internal.utilities.RequestQueue;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonResponseHandler<V> implements RequestQueue.ResponseListener<V> {

    protected JsonResponseHandler() {
    }

    @Override
    public V makeResponse(byte[] response) {
        return null;
    }

    @Override
    public V parseResponse(final HttpResponse response) {
        final int statusCode = response.getStatusCode();
        final String json = toText(response.getBody());
        // Any status other than the success code throws AdRequestException carrying the status and
        // the body text. A null or empty body is carried as "".
        if (ErrorCode.SUCCESS.getCode() != statusCode) {
            throw new AdRequestException(statusCode, json);
        }
        try {
            return parse(new JSONObject(json));
        } catch (JSONException e) {
            // Malformed JSON surfaces as IllegalArgumentException around the parse error, kept
            // apart from AdRequestException for status errors.
            throw new IllegalArgumentException(e);
        }
    }

    protected abstract V parse(JSONObject json);

    private String toText(final byte[] response) {
        // Decodes with the platform default charset.
        return response == null || response.length == 0 ? "" : new String(response);
    }
}
