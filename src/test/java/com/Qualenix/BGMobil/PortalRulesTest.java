/*
 * Robolectric unit tests of the portal rules that run without the full portal screen: which files
 * `WebCache` keeps, how `AuthWebViewClient` keeps a page's own charset while adding its bridge
 * script, and how `WebRoute` picks a destination for a URL. Each test builds its own object and
 * checks results for chosen inputs. For the routes, configured entries match only when the URL
 * starts with the configured address, while built-in entries match anywhere in the URL.
 */
package com.Qualenix.BGMobil;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.Qualenix.BGMobil.WebMethods.WebPostDataClient.AuthWebResourceRequest;
import com.Qualenix.BGMobil.WebMethods.WebPostDataClient.AuthWebViewClient;
import com.Qualenix.BGMobil.WebMethods.WebRestServices.WebConfig.WebConfigElement;
import com.Qualenix.BGMobil.WebMethods.WebUtils.WebCache;
import com.Qualenix.BGMobil.WebMethods.WebUtils.WebRoute;
import com.Qualenix.BGMobil.WebMethods.WebUtils.WebRouteElement;
import com.Qualenix.BGMobil.utils.CommonFunctions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PortalRulesTest {
    @Test
    public void webCacheKeepsSuccessfulFilesOfListedTypes() {
        WebCache cache = new WebCache(RuntimeEnvironment.getApplication());
        byte[] body = {1};
        // A favicon is found before anything has been added, and lookups ignore case: "/a/app.js"
        // is added and then found as "/A/APP.JS".
        assertNotNull(cache.GetFromCache("/Content/fav/FAVICON.png"));
        assertTrue(cache.AutoAddToCache("/a/app.js", 200, "OK", null, null, body));
        assertNotNull(cache.GetFromCache("/A/APP.JS"));
        // A 404 answer is not cached.
        assertFalse(cache.AutoAddToCache("/a/missing.js", 404, "Not found", null, null, body));
        // A second .js file is refused, so a script extension alone is not enough to be cached.
        assertFalse(cache.AutoAddToCache("/a/APP2.JS", 200, "OK", null, null, body));
        // The auth page is never cached, even with a 200 answer.
        assertFalse(cache.AutoAddToCache("/account/auth2", 200, "OK", null, null, body));
        assertNull(cache.GetFromCache("/a/missing.js"));
        cache.RemoveFromCache("/a/app.js");
        assertNull(cache.GetFromCache("/a/app.js"));
    }

    @Test
    public void bridgeScriptsKeepThePagesOwnEncoding() throws Exception {
        WebView view = new WebView(RuntimeEnvironment.getApplication());
        // Overrides the `AuthWebResourceRequest` form of the call so that it serves a fixed page.
        // The outer call at the line below checks what the client makes of that page.
        AuthWebViewClient client = new AuthWebViewClient(view) {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, AuthWebResourceRequest request) {
                // Encoded as ISO-8859-1, so the "å" is a single byte that UTF-8 decoding would not
                // read back correctly.
                byte[] page = "<html><head></head><body>Språk</body></html>".getBytes(StandardCharsets.ISO_8859_1);
                return new WebResourceResponse("text/html", "ISO-8859-1", new ByteArrayInputStream(page));
            }
        };
        WebResourceResponse response = client.shouldInterceptRequest(view, AppHost.request("https://portal.example/", "GET", true));
        String page = new String(CommonFunctions.consumeInputStream(response.getData()), StandardCharsets.ISO_8859_1);
        // The bridge script has been added, and "Språk" survives when the body is read with the
        // charset the page was served in.
        assertTrue(page, page.contains("PostFormDataJavascriptInterface") && page.contains("Språk"));
    }

    @Test
    public void webRoutesMatchByPrefixFromConfigAndBySubstringBuiltIn() {
        WebRoute routes = new WebRoute();
        WebConfigElement config = new WebConfigElement();
        config.configList = new HashMap<>();
        config.configList.put("BGTID_WEB", "https://Tid.example/web");
        // With only `BGTID_WEB` configured there is no route yet; `BGTID_NATIVE` must also be set.
        routes.UpdateFromConfig(config);
        assertNull(routes.GetRoute("https://tid.example/web/page"));

        config.configList.put("BGTID_NATIVE", "https://native.example/a");
        routes.UpdateFromConfig(config);
        // A second update replaces the destination rather than adding a route, so "/b" wins. The
        // host is matched without regard to case.
        config.configList.put("BGTID_NATIVE", "https://native.example/b");
        routes.UpdateFromConfig(config);
        WebRouteElement route = routes.GetRoute("https://TID.example/web/page");
        assertEquals("https://native.example/b", route.DestinationUrl);
        // The configured address appears only in the middle of this URL, so it doesn't match:
        // configured routes match by prefix.
        assertNull(routes.GetRoute("https://other.example/https://tid.example/web"));

        routes.SetMyUrl("https://mine.example");
        // The built-in salary redirect matches by substring anywhere in the URL and sends the
        // whole URL to the address set with `SetMyUrl`.
        route = routes.GetRoute("https://any.example/Kindis/Mobil/Account/RedirectToSalary?x=1");
        assertEquals("https://mine.example", route.DestinationUrl);
        assertTrue(route.IsFullURL);
        // A built-in route that exists with no config at all.
        assertEquals("https://native-demo.example", routes.GetRoute("https://web-demo.example/x").DestinationUrl);
    }
}
