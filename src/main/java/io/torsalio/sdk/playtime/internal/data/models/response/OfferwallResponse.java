/*
 * Public-field offerwall response model; WebAppInterface reads offerUrl when opening offers, and
 * offerwallData nests another URL.
 */
package io.torsalio.sdk.playtime.internal.data.models.response;

public class OfferwallResponse {

    public String iconUrl;

    public String footerText;

    public String title;
    public String subtitle;
    public String rewardText;
    public String offerUrl;

    public OfferwallData offerwallData;
}
