/*
 * Holds the app's package name, version and jump URL, set through Builder, and writes them as the
 * app object of an ad request.
 */
package net.nend.android.internal.request.entity.json.params;

import org.json.JSONException;
import org.json.JSONObject;

public class AppInfo {
    private final String packageName;
    private final String version;
    private final String jumpUrl;

    private AppInfo(Builder builder) {
        this.packageName = builder.packageName;
        this.version = builder.version;
        this.jumpUrl = builder.jumpUrl;
    }

    public JSONObject toJson() throws JSONException {
        // Unset fields are left out of the JSON, since JSONObject.put with a null value removes
        // the key; for example, setting only a package name gives a JSON object with the
        // packageName key alone.
        return new JSONObject().put("packageName", packageName).put("version", version).put("jumpUrl", jumpUrl);
    }

    public static class Builder {
        private String packageName;
        private String version;
        private String jumpUrl;

        public Builder setPackageName(String packageName) {
            this.packageName = packageName;
            return this;
        }

        public Builder setVersion(String version) {
            this.version = version;
            return this;
        }

        public Builder setJumpUrl(String jumpUrl) {
            this.jumpUrl = jumpUrl;
            return this;
        }

        /**
         * Each call makes a new AppInfo from the builder's current values.
         */
        public AppInfo build() {
            return new AppInfo(this);
        }
    }
}
