/*
 * Wraps one private SharedPreferences file that every instance shares. Writes use apply, so they
 * are saved to disk asynchronously, yet a read right after still sees the new value in memory.
 */
package io.torsalio.sdk.playtime.internal.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceManager {

    public final SharedPreferences preferences;

    public PreferenceManager(Context context) {
        preferences = context.getSharedPreferences("TorsaLio_OfferWall", Context.MODE_PRIVATE);
    }

    public final void setAgreementAccepted() {
        preferences.edit().putBoolean("AGREEMENT_STATE", true).apply();
    }

    public final void saveString(String key, String string) {
        preferences.edit().putString(key, string).apply();
    }

}
