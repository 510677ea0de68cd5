/*
 * Holds the user's gender and age, set through Builder, and writes them as a JSON object for ad
 * requests.
 */
package net.nend.android;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the app knows of its user, sent with ad requests to target the ads.
 */
public class NendAdUserFeature {

    public enum Gender {
        MALE(1),
        FEMALE(2);

        /**
         * The number written to the JSON in place of the name: MALE as 1, FEMALE as 2.
         */
        private final int code;

        Gender(int code) {
            this.code = code;
        }
    }

    private final Gender gender;
    private final int age;

    private NendAdUserFeature(Builder builder) {
        this.gender = builder.gender;
        this.age = builder.age;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // Unset fields are left out. With no gender there is no gender key, and an age of 0 or
        // below, which is the Builder's default, writes no age; for example, age 25 alone gives
        // {"age":25}.
        if (gender != null) {
            json.put("gender", gender.code);
        }
        if (age > 0) {
            json.put("age", age);
        }
        return json;
    }

    public static class Builder {
        private Gender gender;
        private int age;

        public Builder setGender(Gender gender) {
            this.gender = gender;
            return this;
        }

        public Builder setAge(int age) {
            this.age = age;
            return this;
        }

        public NendAdUserFeature build() {
            return new NendAdUserFeature(this);
        }
    }
}
