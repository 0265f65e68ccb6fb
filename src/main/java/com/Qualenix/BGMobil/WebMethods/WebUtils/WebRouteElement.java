/*
 * Holds one route's data: a purpose label, a source that is lowercased here so it matches
 * GetRoute's lowercased url, a destination kept as given, and a full-URL flag.
 */
package com.Qualenix.BGMobil.WebMethods.WebUtils;

public class WebRouteElement {

    public String Purpose;
    public String SourceUrl;
    public String DestinationUrl;
    public boolean IsFullURL;

    public WebRouteElement(String purpose, String source, String destination, boolean isFullUrl) {
        Purpose = purpose;
        SourceUrl = source.toLowerCase();
        DestinationUrl = destination;
        IsFullURL = isFullUrl;
    }
}
