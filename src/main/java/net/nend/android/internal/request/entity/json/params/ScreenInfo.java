/*
 * Holds a screen's width, height and dpi, set through the fluent Builder and fixed once built, and
 * writes them as a JSON object with the keys width, height and dpi.
 */
package net.nend.android.internal.request.entity.json.params;

import org.json.JSONException;
import org.json.JSONObject;

public class ScreenInfo {
    private final int width;
    private final int height;
    private final int dpi;

    private ScreenInfo(Builder builder) {
        this.width = builder.width;
        this.height = builder.height;
        this.dpi = builder.dpi;
    }

    public JSONObject toJson() throws JSONException {
        return new JSONObject().put("width", width).put("height", height).put("dpi", dpi);
    }

    /**
     * Any setter left uncalled leaves its field at 0, so calling build() alone yields a screen of
     * 0 by 0 at 0 dpi.
     */
    public static class Builder {
        private int width;
        private int height;
        private int dpi;

        public Builder setWidth(int width) {
            this.width = width;
            return this;
        }

        public Builder setHeight(int height) {
            this.height = height;
            return this;
        }

        public Builder setDpi(int dpi) {
            this.dpi = dpi;
            return this;
        }

        public ScreenInfo build() {
            return new ScreenInfo(this);
        }
    }
}
