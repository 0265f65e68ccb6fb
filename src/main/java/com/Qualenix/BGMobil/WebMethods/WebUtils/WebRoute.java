/*
 * Resolves a URL to a route from two ordered lists: fixed routes built by the constructor and
 * dynamic routes added from configuration. GetRoute lowercases the url, tries dynamic routes by
 * prefix, then static routes by substring, and returns the first match or null. SetMyUrl rewrites
 * route fields that still equal the MY_NATIVE_URL placeholder. GetInstance hands out one shared
 * instance, and routes are changed in place, so an element already returned reflects later
 * updates.
 */
package com.Qualenix.BGMobil.WebMethods.WebUtils;

import com.Qualenix.BGMobil.WebMethods.WebRestServices.WebConfig.WebConfigElement;
import com.Qualenix.BGMobil.utils.LOGGING;

import java.util.ArrayList;
import java.util.List;

public class WebRoute {

    private static String MY_NATIVE_URL = "MY_NATIVE_URL";

    private String myNativeUrl ;

    private static WebRoute instance;

    private List<WebRouteElement> staticRoutes;
    private List<WebRouteElement> dynamicRoutes;

    public WebRoute() {
        myNativeUrl = MY_NATIVE_URL;
        staticRoutes = new ArrayList<>();
        dynamicRoutes = new ArrayList<>();
        AddStaticRoutes();
    }

    /**
     * Created lazily on the first call and reused after that.
     */
    public static WebRoute GetInstance() {
        if (instance == null) {
            instance = new WebRoute();
        }
        return instance;
    }

    /**
     * Only fields still equal to the placeholder change, so once a route has been set, a later
     * call leaves it alone.
     */
    public void SetMyUrl(String url) {
        for (WebRouteElement route : dynamicRoutes) {
            if (route.SourceUrl.equals(MY_NATIVE_URL)) {
                route.SourceUrl = url;
                LOGGING.LogMessage("WebRoute", "Update dynamic route : " + route.Purpose + ":" + route.SourceUrl + " => " + route.DestinationUrl);
            }

            if (route.DestinationUrl.equals(MY_NATIVE_URL)) {
                route.DestinationUrl = url;
                LOGGING.LogMessage("WebRoute", "Update dynamic route : " + route.Purpose + ":" + route.SourceUrl + " => " + route.DestinationUrl);
            }
        }

        for (WebRouteElement route : staticRoutes) {
            if (route.SourceUrl.equals(MY_NATIVE_URL)) {
                route.SourceUrl = url;
                LOGGING.LogMessage("WebRoute", "Update static route : [" + route.Purpose + "] " + route.SourceUrl + " => " + route.DestinationUrl);
            }

            if (route.DestinationUrl.equals(MY_NATIVE_URL)) {
                route.DestinationUrl = url;
                LOGGING.LogMessage("WebRoute", "Update static route : [" + route.Purpose + "] " + route.SourceUrl + " => " + route.DestinationUrl);
            }
        }
    }

    public void AddStaticRoutes() {
        AddStaticBgTidRoute("Demo", "https://web-demo.example", "https://native-demo.example");
        AddStaticBgTidRoute("CustomerA", "https://web-a.example", "https://native-a.example");
        AddStaticBgTidRoute("CustomerB", "https://web-b.example", "https://native-b.example");
        AddStaticBgTidRoute("CustomerC", "https://web-c.example", "https://native-c.example");
        AddStaticBgTidRoute("CustomerD", "https://web-d.example", "https://native-d.example");
        AddStaticBgTidRoute("CustomerE", "https://web-e.example", "https://native-e.example");

        // GetRoute matches this path anywhere in the url, so it applies on any host. Its
        // destination stays the placeholder until SetMyUrl runs. It is the only route with the
        // full-URL flag set.
        AddStaticRoute("BGTid => BGMobil", "/kindis/mobil/account/redirectToSalary", myNativeUrl, true);
    }


    /**
     * Example: "Demo" gives a route named "Demo" plus the fixed suffix, with urlWeb as the source
     * and urlNative as the destination.
     */
    private void AddStaticBgTidRoute(String tidCustomerName, String urlWeb, String urlNative) {
        String routeName = tidCustomerName + " : BGMobil => BGTid";
        AddStaticRoute(routeName, urlWeb, urlNative, false);
    }

    private void AddStaticRoute(String name, String source, String destination, boolean isFullUrl) {
        LOGGING.LogMessage("WebRoute", "Add Static route : " + source + " => " + destination);
        staticRoutes.add(new WebRouteElement(name, source, destination, isFullUrl));
    }

    /**
     * Keeps one dynamic route per lowercased source. A repeated source overwrites the existing
     * entry's purpose and destination instead of adding a second entry.
     */
    private void AddDynamicRoute(String name, String source, String destination) {
        String lowerSource = source.toLowerCase();
        for (WebRouteElement webRouteElement : dynamicRoutes) {
            if (lowerSource.equals(webRouteElement.SourceUrl)) {
                webRouteElement.Purpose = name;
                webRouteElement.DestinationUrl = destination;
                LOGGING.LogMessage("WebRoute", "Update Dynamic route : " + source + " => " + destination);
                return;
            }
        }

        LOGGING.LogMessage("WebRoute", "Add Dynamic route : " + source + " => " + destination);
        dynamicRoutes.add(new WebRouteElement(name, lowerSource, destination, false));
    }

    public WebRouteElement GetRoute(String url) {
        url = url.toLowerCase();

        for(WebRouteElement elem : dynamicRoutes) {
            if (url.startsWith(elem.SourceUrl) ) {
                return elem;
            }
        }

        for(WebRouteElement elem : staticRoutes) {
            if (url.contains(elem.SourceUrl) ) {
                return elem;
            }
        }

        return null;
    }

    /**
     * config itself must not be null. Both values must be non-empty; otherwise the dynamic routes
     * stay as they are.
     */
    public void UpdateFromConfig(WebConfigElement config) {
        if (config.configList != null) {
            String urlWebsite  = config.configList.get("BGTID_WEB");
            String urlNative = config.configList.get("BGTID_NATIVE");

            if (urlWebsite != null && !urlWebsite.isEmpty() && urlNative != null && !urlNative.isEmpty()) {
                String routeName = "BGMobil -> BGTid";
                AddDynamicRoute(routeName, urlWebsite, urlNative);
            }
        }
    }
}
