/*
 * Robolectric tests of the portal screen, `MobilWebActivity`, and the WebView clients it installs.
 * In `setUp` each test runs setup through to the portal against a local test server, keeps the
 * WebView's shadow and the stored data, and waits for the first load. `fetch` and `callBridge`
 * drive the WebViewClient and the JavaScript bridges the way the WebView and page script would.
 * The tests then check the loaded URLs and headers, the page bodies, the requests the server
 * recorded, and the screens that open. Push tokens come from the `DevicePushToken` shadow, which
 * `@Config` registers for every test.
 */
package com.Qualenix.BGMobil;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.Qualenix.BGMobil.Activities.ErrorActivity;
import com.Qualenix.BGMobil.Activities.LoginActivity;
import com.Qualenix.BGMobil.Activities.MobilWebActivity;
import com.Qualenix.BGMobil.DataStorage.BGDataStorage;
import com.Qualenix.BGMobil.DataStorage.BgData;
import com.Qualenix.BGMobil.DataStorage.BgDataNotification;
import com.Qualenix.BGMobil.utils.CommonFunctions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.StandInServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PortalTest.DevicePushToken.class)
public class PortalTest {
    /**
     * The push token Google's servers gave this device; they can't be reached here.
     */
    @Implements(FirebaseInstanceId.class)
    public static class DevicePushToken {
        @Implementation
        protected String getToken() {
            return "device-push-token";
        }
    }

    private StandInServer server;
    private MobilWebActivity portal;
    private WebView webView;
    private ShadowWebView shadowWebView;
    private String webUrl;
    private BgData data;

    @Before
    public void setUp() throws Exception {
        // The server returned here records each request the portal makes, and the tests count and
        // search those requests.
        server = AppHost.newDevice();
        portal = AppHost.openPortal("Demo Bedrift AS");
        webView = portal.findViewById(R.id.webviewMobil);
        shadowWebView = shadowOf(webView);
        data = BGDataStorage.getData(portal);
        webUrl = data.GetWebUrl();
        // The first page load starts asynchronously, so the tests wait for it before checking
        // URLs.
        AppHost.waitUntil(() -> shadowWebView.getLastLoadedUrl() != null);
    }

    private WebViewClient client() {
        return shadowWebView.getWebViewClient();
    }

    /**
     * Runs the client's request interception as the WebView would. It returns the body decoded as
     * UTF-8, or null when the client leaves the request to the WebView.
     */
    private String fetch(String url, String method, boolean mainFrame) throws Exception {
        WebResourceResponse response = client().shouldInterceptRequest(webView, AppHost.request(url, method, mainFrame));
        return response == null ? null : new String(CommonFunctions.consumeInputStream(response.getData()), StandardCharsets.UTF_8);
    }

    /**
     * Looks up the object registered under the bridge's name and calls its two-string method by
     * reflection, as page script would.
     */
    private void callBridge(String name, String method, String... args) throws Exception {
        Object bridge = shadowWebView.getJavascriptInterface(name);
        Method call = bridge.getClass().getMethod(method, String.class, String.class);
        call.setAccessible(true);
        call.invoke(bridge, (Object[]) args);
    }

    @Test
    public void loadsTheAuthPageWithTheTokenInTheUsersLanguageOrTheNotification() throws Exception {
        // The first load is the auth page, with the language as a query parameter and the access
        // token as a bearer header.
        assertEquals(webUrl + "/account/auth2?userLanguage=en-GB", shadowWebView.getLastLoadedUrl());
        assertEquals("Bearer " + data.GetAccessToken(), shadowWebView.getLastAdditionalHttpHeaders().get("Authorization"));

        // Locale "nb" becomes "nb-NO" in the URL of a portal opened afterwards.
        data.SetLocale("nb");
        ShadowWebView norwegian = shadowOf((WebView) Robolectric.buildActivity(MobilWebActivity.class).setup().get().findViewById(R.id.webviewMobil));
        AppHost.waitUntil(() -> norwegian.getLastLoadedUrl() != null);
        assertEquals(webUrl + "/account/auth2?userLanguage=nb-NO", norwegian.getLastLoadedUrl());

        // Stored notification data replaces the auth page. Its three fields become `category`,
        // `data1` and `data2` in the URL.
        data.SetNotificationData(new BgDataNotification("Lonn", "2026-12", "7"));
        ShadowWebView notified = shadowOf((WebView) Robolectric.buildActivity(MobilWebActivity.class).setup().get().findViewById(R.id.webviewMobil));
        AppHost.waitUntil(() -> notified.getLastLoadedUrl() != null);
        assertEquals(webUrl + "/account/shownotification?category=Lonn&data1=2026-12&data2=7", notified.getLastLoadedUrl());
    }

    @Test
    public void portalPagesAreFetchedWithTheTokenInUtf8AndGetTheBridgeScripts() throws Exception {
        String page = fetch(webUrl + "/account/auth2?userLanguage=nb-NO", "GET", true);
        assertTrue(page, page.contains("<h1>Demo Bedrift AS</h1>"));
        assertTrue(page, page.contains("Språk: nb-NO"));
        // Both bridge scripts are added inside `<head>` and before `<title>`, so they are in place
        // before the page's own script runs.
        int head = page.indexOf("<head>");
        assertTrue(page, page.indexOf("PostAjaxDataJavascriptInterface.customAjax") > head);
        assertTrue(page, page.indexOf("PostFormDataJavascriptInterface.processFormData") > head);
        assertTrue(page.indexOf("PostFormDataJavascriptInterface") < page.indexOf("<title>"));
        // Pages outside the portal are left to the WebView.
        assertNull(fetch(server.url() + "/wa/mobile.html", "GET", true));
    }

    @Test
    public void bridgedPostsReachThePortalWithTheirBodies() throws Exception {
        // Script posts body 17 through the bridge. The page then requests the URL with
        // "AJAXINTERCEPT17" appended, and the portal receives a POST to "/api/expense/save"
        // carrying the stored JSON body.
        callBridge("PostAjaxDataJavascriptInterface", "customAjax", "17", "{\"amount\":125}");
        String answer = fetch(webUrl + "/api/expense/saveAJAXINTERCEPT17", "POST", false);
        assertTrue(answer, answer.contains("\"path\":\"/api/expense/save\""));
        assertTrue(answer, answer.contains("application/json"));
        assertTrue(answer, answer.contains("{\\\"amount\\\":125}"));

        // Stores a form body for this one URL.
        callBridge("PostFormDataJavascriptInterface", "processFormData", webUrl + "/expense/form", "name=Ola+Nordmann&amount=12");
        // A POST to another url, such as a page's own call, doesn't get the form's body.
        answer = fetch(webUrl + "/api/expense/list", "POST", false);
        assertFalse(answer, answer.contains("Ola Nordmann"));
        // A main-frame POST to the form's URL is sent as multipart form data with the stored
        // fields.
        answer = fetch(webUrl + "/expense/form", "POST", true);
        assertTrue(answer, answer.contains("multipart/form-data"));
        assertTrue(answer, answer.contains("Ola Nordmann"));
        // The form body went to that one request.
        answer = fetch(webUrl + "/expense/form", "POST", true);
        assertFalse(answer, answer.contains("Ola Nordmann"));
    }

    @Test
    public void cachedPathsAreAnsweredFromWebCacheAndTheSixthSameRequestIsBlocked() throws Exception {
        String script = webUrl + "/scripts/app.js";
        // The script is answered five times, yet the server sees it only once, because the other
        // answers come from the cache. The sixth identical request gets no answer and opens the
        // error screen.
        for (int i = 0; i < 5; i++) {
            assertEquals("// demo/scripts/app.js\n", fetch(script, "GET", false));
        }
        assertEquals(1, server.requests().stream().filter(r -> r.equals("GET /hrportal.demo/scripts/app.js")).count());
        assertNull(fetch(script, "GET", false));
        ErrorActivity error = AppHost.next(portal, ErrorActivity.class);
        assertEquals("The page kept reloading and was stopped.", ((TextView) error.findViewById(R.id.errorMessage)).getText().toString());
    }

    @Test
    public void aRoutedUrlIsReloadedAtItsDestination() throws Exception {
        // A routed URL is not loaded where it was asked for. The WebView reloads it at its
        // destination on the same host, with the route header set.
        assertNull(fetch(webUrl + "/bgtid/lonn", "GET", true));
        AppHost.waitUntil(() -> shadowWebView.getLastLoadedUrl().endsWith("/lonn"));
        String host = Uri.parse(webUrl).getAuthority();
        assertEquals("https://" + host + "/hrportal.demo/native/lonn", shadowWebView.getLastLoadedUrl());
        assertEquals("BGMobil -> BGTid", shadowWebView.getLastAdditionalHttpHeaders().get(MobilWebActivity.WEBROUTE_HEADER));
    }

    @Test
    public void logoutForeignUrlsAndFailedLoads() throws Exception {
        // The logout URL is taken over and leads to the login screen.
        assertTrue(client().shouldOverrideUrlLoading(webView, AppHost.request(webUrl + "/Account/Logout", "GET", true)));
        AppHost.next(portal, LoginActivity.class);

        // A URL outside the portal is loaded in the WebView without the access token.
        assertTrue(client().shouldOverrideUrlLoading(webView, AppHost.request("https://help.example/faq", "GET", true)));
        assertEquals("https://help.example/faq", shadowWebView.getLastLoadedUrl());
        assertNull(shadowWebView.getLastAdditionalHttpHeaders().get("Authorization"));

        // A failed load opens the error screen with a general message.
        client().onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", webUrl + "/account/auth2");
        ErrorActivity error = AppHost.next(portal, ErrorActivity.class);
        assertEquals("The page could not be loaded.", ((TextView) error.findViewById(R.id.errorMessage)).getText().toString());

        // A certificate the WebView doesn't trust: the page isn't loaded, whatever is tapped.
        List<String> answers = new ArrayList<>();
        // Records which choice reached the handler, so the test can show that only cancel was
        // called.
        SslErrorHandler handler = new SslErrorHandler() {
            public void proceed() { answers.add("proceed"); }
            public void cancel() { answers.add("cancel"); }
        };
        client().onReceivedSslError(webView, handler, new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, webUrl));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog has no button to proceed, so the only way out is to cancel, which leads to
        // the error screen.
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.next(portal, ErrorActivity.class);
        assertEquals(List.of("cancel"), answers);
    }

    @Test
    public void attachmentsAreDownloadedWithTheTokenAndShownUntilBack() throws Exception {
        View pdfView = portal.findViewById(R.id.pdfView);
        FloatingActionButton back = portal.findViewById(R.id.btnGoToExpense);
        assertEquals(View.INVISIBLE, pdfView.getVisibility());

        // An attachment link is taken over, downloaded from the portal with the token and shown in
        // the PDF view, and the back button appears.
        assertTrue(client().shouldOverrideUrlLoading(webView, AppHost.request(webUrl + "/getformattachment?id=7", "GET", true)));
        AppHost.waitUntil(() -> pdfView.getVisibility() == View.VISIBLE);
        assertTrue(server.requests().contains("GET /hrportal.demo/getformattachment?id=7"));
        assertTrue(back.isOrWillBeShown());

        // Back hides the PDF view and the button again.
        back.performClick();
        assertEquals(View.INVISIBLE, pdfView.getVisibility());
        assertTrue(back.isOrWillBeHidden());

        // A new window for a link to an attachment loads it with the token, on the portal's host
        // alone; one opened from script has no link.
        assertEquals("Bearer " + data.GetAccessToken(), newWindowHeaders(webUrl + "/getformattachment?id=8").get("Authorization"));
        // A link on another host loads nothing, and neither does a window with no link.
        assertNull(newWindowHeaders("https://files.example/getformattachment?id=8"));
        assertNull(newWindowHeaders(null));
    }

    /**
     * Opens a new window from a hit on the link, as the WebView does; the headers the attachment
     * was loaded with, or null when nothing was loaded.
     */
    private Map<String, String> newWindowHeaders(String link) {
        // The hit test result stands for a tap on a link with this URL, which is what
        // `onCreateWindow` reads.
        shadowWebView.setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, link));
        WebView.WebViewTransport transport = webView.new WebViewTransport();
        // The client must accept the new window. Whether it put a WebView into the transport shows
        // whether anything was loaded.
        assertTrue(shadowWebView.getWebChromeClient().onCreateWindow(webView, false, true, Message.obtain(null, 0, transport)));
        return transport.getWebView() == null ? null : shadowOf(transport.getWebView()).getLastAdditionalHttpHeaders();
    }

    @Test
    public void finishingTheAuthPagePostsThePushTokenAndStoresTheAnswer() throws Exception {
        // Finishing the auth page sends the push token in the background, so the test waits until
        // a token has been stored.
        client().onPageFinished(webView, webUrl + "/account/auth2?userLanguage=en-GB");
        AppHost.waitUntil(() -> data.GetNotificationToken() != null);
        assertEquals("device-push-token", data.GetNotificationToken());
        // The server recorded the token under the user's access token.
        assertEquals("device-push-token", server.notificationToken(data.GetAccessToken()));
    }

    @Test
    public void theFileChooserResultIsHandedToThePage() throws Exception {
        // A one-slot array holds the callback's result, because a lambda can only assign into an
        // effectively final reference.
        Uri[][] chosen = new Uri[1][];
        ValueCallback<Uri[]> callback = value -> chosen[0] = value;
        // As on a phone, the shared folders lie in external storage, and a camera app is there.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // Registers a camera app, so that an image capture intent resolves and the chooser can
        // offer it.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        shadowOf(portal.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // Returning true means the client has taken the callback and will answer it.
        assertTrue(shadowWebView.getWebChromeClient().onShowFileChooser(webView, callback, null));

        // The chooser wraps a `GET_CONTENT` intent and offers the camera capture as an extra
        // choice.
        ShadowActivity.IntentForResult chooser = shadowOf(portal).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // The camera app gets the picture's file as the app's own content URI, as another app may
        // be handed no file URI.
        Intent capture = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output is a content URI that the app shares with the camera app.
        assertEquals("content", output.getScheme());
        Uri file = Uri.parse("content://media/external/file/12");
        // The file chosen in the chooser's result is handed to the page's callback as a
        // one-element array.
        shadowOf(portal).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[]{file}, chosen[0]);
    }
}
