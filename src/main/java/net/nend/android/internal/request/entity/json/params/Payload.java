/*
 * Groups three JSON objects, the request, response and user info of a video request, and nests
 * them under those names in one JSON object.
 */
package net.nend.android.internal.request.entity.json.params;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The video info of a request: what it asks, what the device keeps, and of its user.
 */
public class Payload {
    private final JSONObject request;
    private final JSONObject response;
    private final JSONObject userInfo;

    private Payload(Builder builder) {
        this.request = builder.request;
        this.response = builder.response;
        this.userInfo = builder.userInfo;
    }

    public JSONObject toJson() throws JSONException {
        // The objects are put by reference, not copied, so later edits to them show in the result;
        // a null object leaves its key out.
        return new JSONObject().put("request", request).put("response", response).put("userInfo", userInfo);
    }

    public static class Builder {
        private JSONObject request;
        private JSONObject response;
        private JSONObject userInfo;

        public Builder setRequest(JSONObject request) {
            this.request = request;
            return this;
        }

        public Builder setResponse(JSONObject response) {
            this.response = response;
            return this;
        }

        public Builder setUserInfo(JSONObject userInfo) {
            this.userInfo = userInfo;
            return this;
        }

        /**
         * Each build takes the builder's objects as they are at that moment.
         */
        public Payload build() {
            return new Payload(this);
        }
    }
}
