/*
 * Writes the fields common to every ad request from a RequestBuilder into one JSON object.
 */
package net.nend.android.internal.request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An ad request as RequestBuilder.build makes it. A product's request adds its own fields by
 * overriding toJson.
 */
public class ApiRequest {
    private final RequestBuilder<?> builder;

    public ApiRequest(RequestBuilder<?> builder) {
        this.builder = builder;
    }

    public JSONObject toJson() throws JSONException {
        // A null among these plain fields leaves its key out, since JSONObject.put with a null
        // value removes the name.
        JSONObject json = new JSONObject()
                .put("platform", builder.platform)
                .put("name", builder.name)
                .put("model", builder.model)
                .put("sdkName", builder.sdkName)
                .put("sdkVersion", builder.sdkVersion)
                .put("timestamp", builder.timestamp);
        // The nested objects are added only when set, each as its own toJson object under device,
        // app and userFeature.
        if (builder.device != null) {
            json.put("device", builder.device.toJson());
        }
        if (builder.appInfo != null) {
            json.put("app", builder.appInfo.toJson());
        }
        if (builder.userFeature != null) {
            json.put("userFeature", builder.userFeature.toJson());
        }
        return json;
    }
}
