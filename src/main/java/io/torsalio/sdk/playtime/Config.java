/*
 * Collects SDK settings through a Builder whose chained setters hold the app ID, secret key, user
 * ID and application context. build() copies them into a Config, whose public fields TorsaLio.init
 * checks, stores and later writes to preferences.
 */
package io.torsalio.sdk.playtime;

import android.content.Context;

/**
 * Values copied from a Builder. external_id is filled from setUserID, and only app_id and context
 * are checked by TorsaLio.init.
 */
public class Config {
    public String app_id;
    public String secret_key;
    public String external_id;
    public Context context;

    /**
     * Copies the builder's values once. Later setter calls on the same Builder do not change a
     * Config that was already built.
     */
    public Config(Builder builder) {
        this.app_id = builder.appId;
        this.secret_key = builder.secretKey;
        this.external_id = builder.userId;
        this.context = builder.applicationContext;
    }

    public static class Builder {
        public String appId;
        public String secretKey;
        public String userId;
        public final Context applicationContext;

        /**
         * The context must not be null, because getApplicationContext is called on it at once. A
         * null context therefore fails here, not in init.
         */
        public Builder(Context context) {
            this.applicationContext = context.getApplicationContext();  // Safe context reference
        }

        public Builder setAppID(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder setSecretKey(String secretKey) {
            this.secretKey = secretKey;
            return this;
        }

        public Builder setUserID(String userId) {
            this.userId = userId;
            return this;
        }



        /**
         * Any value left unset stays null, since build does no checking of its own.
         */
        public Config build() {
            return new Config(this);
        }
    }
}
