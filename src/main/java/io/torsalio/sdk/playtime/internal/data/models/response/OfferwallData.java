/*
 * Plain data holder for a response's URL and the offerwall's primary colour.
 */
package io.torsalio.sdk.playtime.internal.data.models.response;

public class OfferwallData {
    public String url;
    public String primaryColor;
}
