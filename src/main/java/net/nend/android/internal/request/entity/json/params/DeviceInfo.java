/*
 * Describes the device for an ad request: its ids, OS, model, language, orientation, screen,
 * payload, volume, carrier and connection type. The fields are set through Builder and written as
 * the device object by toJson. DeviceInfo keeps the Builder itself rather than copying its fields,
 * so setters called on that builder after build change what toJson later writes.
 */
package net.nend.android.internal.request.entity.json.params;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo {
    private final Builder values;

    private DeviceInfo(Builder builder) {
        this.values = builder;
    }

    public JSONObject toJson() throws JSONException {
        // String and object fields that are null drop out of the JSON, because JSONObject.put with
        // null removes the key. The int fields are always written, as 0 when never set.
        return new JSONObject()
                .put("androidId", values.androidId)
                .put("osType", values.osType)
                .put("osVersion", values.osVersion)
                .put("model", values.model)
                .put("userAgent", values.userAgent)
                .put("language", values.language)
                .put("orientation", values.orientation)
                .put("screen", values.screen == null ? null : values.screen.toJson())
                .put("payload", values.payload == null ? null : values.payload.toJson())
                .put("volume", values.volume)
                .put("carrier", values.carrier)
                .put("connectionType", values.connectionType);
    }

    /** Filled step by step; the DeviceInfo it builds reads it. */
    public static class Builder {
        private String androidId;
        /**
         * osType and orientation are written as the ints given; no range is checked.
         */
        private int osType;
        private String osVersion;
        private String model;
        private String userAgent;
        private String language;
        private int orientation;
        /**
         * Screen and payload are turned into JSON through their own toJson only when toJson runs,
         * so their state at that moment is what gets written.
         */
        private ScreenInfo screen;
        private Payload payload;
        private int volume;
        private String carrier;
        private int connectionType;

        public Builder setAndroidId(String androidId) {
            this.androidId = androidId;
            return this;
        }

        public Builder setOsType(int osType) {
            this.osType = osType;
            return this;
        }

        public Builder setOsVersion(String osVersion) {
            this.osVersion = osVersion;
            return this;
        }

        public Builder setModel(String model) {
            this.model = model;
            return this;
        }

        public Builder setUserAgent(String userAgent) {
            this.userAgent = userAgent;
            return this;
        }

        public Builder setLanguage(String language) {
            this.language = language;
            return this;
        }

        public Builder setOrientation(int orientation) {
            this.orientation = orientation;
            return this;
        }

        public Builder setScreen(ScreenInfo screen) {
            this.screen = screen;
            return this;
        }

        public Builder setPayload(Payload payload) {
            this.payload = payload;
            return this;
        }

        public Builder setVolume(int volume) {
            this.volume = volume;
            return this;
        }

        public Builder setCarrier(String carrier) {
            this.carrier = carrier;
            return this;
        }

        public Builder setConnectionType(int connectionType) {
            this.connectionType = connectionType;
            return this;
        }

        /**
         * Every build call shares this builder, so two DeviceInfos built from it read the same
         * values, which can still change.
         */
        public DeviceInfo build() {
            return new DeviceInfo(this);
        }
    }
}
