/*
 * Public-field offerwall response model; WebAppInterface reads offerUrl when opening offers, and
 * offerwallData nests another URL and the primary colour.
 */
package io.torsalio.sdk.playtime.internal.data.models.response;

public class OfferwallResponse {

    public String iconUrl;

    public String footerText;

    public String title;
    public String subtitle;
    public String rewardText;
    public String offerUrl;

    public String token;
    public String webviewLink;
    public String policyLink;
    public String termsLink;
    public String currencyName;
    public String currencyIcon;

    public OfferwallData offerwallData;
}
