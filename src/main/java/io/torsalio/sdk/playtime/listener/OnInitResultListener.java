/*
 * Implemented by the host app; TorsaLio.init reports through it whether the offerwall is ready.
 */
package io.torsalio.sdk.playtime.listener;

public interface OnInitResultListener {
    void onSuccess();

    void onFailed(String message);
}
