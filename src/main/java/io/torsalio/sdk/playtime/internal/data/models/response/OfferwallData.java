/*
 * Plain data holder with a single public URL field for a response.
 */
package io.torsalio.sdk.playtime.internal.data.models.response;

public class OfferwallData {
    public String url;
}
