/*
 * Shows the web portal in a WebView once the stored login data has been checked, and sends portal
 * traffic through an OkHttp client that adds the bearer token. onCreate reads the stored data,
 * builds the HTTP client and WebView settings, and installs a CameraWebHandler and an anonymous
 * AuthWebViewClient. It then clears all cookies and calls loadWebPage only when that finishes.
 * Navigation goes through shouldOverrideUrlLoading into loadCustomUrl, which applies WebRoute
 * rewrites and headers, while portal requests are fetched again in shouldInterceptRequest with
 * loop blocking and WebCache caching. Load, HTTP and fetch failures reach ShowError through the
 * OnHandleErrorCode overloads, and attachments come back through onReceivedFile into a PDF view.
 */
package com.Qualenix.BGMobil.Activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;

import com.Qualenix.BGMobil.DataStorage.BGDataStorage;
import com.Qualenix.BGMobil.DataStorage.BgData;
import com.Qualenix.BGMobil.DataStorage.BgDataNotification;
import com.Qualenix.BGMobil.R;
import com.Qualenix.BGMobil.Service.BGFirebaseService;
import com.Qualenix.BGMobil.WebMethods.CameraWebHandler;
import com.Qualenix.BGMobil.WebMethods.WebInterceptor.WebEncodeInterceptor;
import com.Qualenix.BGMobil.WebMethods.WebPostDataClient.AuthWebResourceRequest;
import com.Qualenix.BGMobil.WebMethods.WebPostDataClient.AuthWebViewClient;
import com.Qualenix.BGMobil.WebMethods.WebRestServices.Notification.INotificationTokenCallback;
import com.Qualenix.BGMobil.WebMethods.WebRestServices.Notification.NotificationTokenHandler;
import com.Qualenix.BGMobil.WebMethods.WebRestServices.WebConfig.WebConfigHandler;
import com.Qualenix.BGMobil.WebMethods.WebUtils.IWebFileDownloader;
import com.Qualenix.BGMobil.WebMethods.WebUtils.WebCache;
import com.Qualenix.BGMobil.WebMethods.WebUtils.WebFileDownloader;
import com.Qualenix.BGMobil.WebMethods.WebUtils.WebRoute;
import com.Qualenix.BGMobil.WebMethods.WebUtils.WebRouteElement;
import com.Qualenix.BGMobil.common.SessionHandler;
import com.Qualenix.BGMobil.utils.AppConfig;
import com.Qualenix.BGMobil.utils.CommonFunctions;
import com.Qualenix.BGMobil.utils.LOGGING;
import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.util.FitPolicy;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Receives downloaded attachment bytes through IWebFileDownloader.onReceivedFile, and is told
 * through INotificationTokenCallback when the push token was accepted so it can be stored.
 */
public class MobilWebActivity extends SessionHandler implements IWebFileDownloader, INotificationTokenCallback {

    private static final String WEB_ERROR = "android_bgm_log_web_error";

    /**
     * Custom error codes for OnHandleErrorCode; WebViewClient's own ERROR_ constants are negative,
     * so these positive values never collide with them in its switch.
     */
    public static final int WEBERROR_WEBROUTE = 1337;
    public static final int WEBERROR_HTTP_PROTOCOL = 1338;
    /**
     * Header name that loadCustomUrl adds to routed loads; the request overload of
     * OnHandleErrorCode looks for it to relabel a failure as WEBERROR_WEBROUTE.
     */
    public static final String WEBROUTE_HEADER = "WebRouteRedirect";

    public Context mContext;
    private OkHttpClient httpClient;
    /**
     * onPageFinished tests the lower-cased page URL with contains(authURL), so this value must
     * stay lower case to match; loadWebPage appends it to the web URL for the first load.
     */
    public String authURL = "/account/auth2";
    /**
     * Stored login data that supplies the web URL, access token, locale and any pending
     * notification to onCreate and loadWebPage.
     */
    private BgData bgData;
    private BgData bgCustomerData;
    /**
     * Last URL passed to WebView.loadUrl by loadCustomUrl, after any route rewrite; onBackPressed
     * decides from it whether going back is allowed.
     */
    private String mainPageUrl;
    /**
     * Lets the anonymous client and Runnable reach the activity, because inside them this refers
     * to the inner object.
     */
    private MobilWebActivity myActivity = this;
    /**
     * Last URL seen by shouldInterceptRequest and how many times in a row it arrived; this drives
     * the loop block.
     */
    private Pair<String, Integer> lastUrl;
    private CameraWebHandler cameraWebHandler = null;
    /**
     * Base web URL; navigations that do not start with it are taken over by loadCustomUrl, and
     * isOwnWebUrl compares against it.
     */
    private String myUrl = null;
    /**
     * Full Authorization header value, "Bearer " followed by the access token, sent on fetched
     * requests, own-host loads and attachment downloads.
     */
    private String authData;
    /**
     * Token read in HandleNotificationToken and kept until onReceivedWebNotificationId stores it
     * in BgData.
     */
    public String notificationToken;
    private NotificationTokenHandler notificationTokenHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mobil_web);
        mContext = this;
        bgCustomerData = BGDataStorage.getData(this);
        final ProgressBar progressBar = findViewById(R.id.progressBar);
        // The progress bar stays visible until the first onPageFinished hides it.
        progressBar.setVisibility(View.VISIBLE);
        PDFView pdfView = findViewById(R.id.pdfView);
        // The PDF view and its return button stay hidden until onReceivedFile shows a downloaded
        // attachment.
        pdfView.setVisibility(View.INVISIBLE);
        FloatingActionButton btn = findViewById(R.id.btnGoToExpense);
        btn.hide();

        //? Check for data
        bgData = BGDataStorage.getData(this);
        // Without usable data the method returns before the client, WebView and cookie reset are
        // set up, so no page is ever loaded.
        if (bgData == null || !bgData.HasData()) {
            ShowError(R.string.error_failed_to_load_data, "Mobil: Failed to load BGData", null);
            return;
        } else {
            myUrl = bgData.GetWebUrl();
            authData = "Bearer " + bgData.GetAccessToken();
            // Shares the base URL with WebRoute and the header with CameraWebHandler through its
            // static field, so both must be set before any page loads.
            WebRoute.GetInstance().SetMyUrl(myUrl);
            CameraWebHandler.authKey = authData;
        }

        // OkHttp's own disk cache is turned off so only WebCache caches responses; the 120-second
        // limits bound how long a blocking execute in shouldInterceptRequest can hold its thread.
        OkHttpClient.Builder httpBuilder = new OkHttpClient.Builder()
                .cache(null)
                .addInterceptor(new WebEncodeInterceptor())
                .connectTimeout(120L, TimeUnit.SECONDS)
                .readTimeout(120L, TimeUnit.SECONDS)
                .writeTimeout(120L, TimeUnit.SECONDS);

        httpClient = httpBuilder.build();

        WebView myWebView = findViewById(R.id.webviewMobil);
        WebSettings webSettings = myWebView.getSettings();
        webSettings.setAppCacheEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSaveFormData(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSupportZoom(true);
        webSettings.setGeolocationEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setAllowUniversalAccessFromFileURLs(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setDomStorageEnabled(true);

        // The chrome client keeps filePathCallback and cameraPhotoPath, which onActivityResult
        // later fills in and clears.
        cameraWebHandler = new CameraWebHandler(this);
        myWebView.setWebChromeClient(cameraWebHandler);

        // AuthWebViewClient hands shouldInterceptRequest an AuthWebResourceRequest, which exposes
        // the method, post body and the JSON and blob flags used below.
        myWebView.setWebViewClient(new AuthWebViewClient(myWebView) {

            @Override
            public void onReceivedError(final WebView view, WebResourceRequest request, WebResourceError error) {
                // A null error is still reported, with code 0 and an empty title.
                if (error != null) {
                    OnHandleErrorCode(request, error.getErrorCode(), error.getDescription().toString());
                } else {
                    OnHandleErrorCode(request, 0, "");
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    OnHandleErrorCode(failingUrl, errorCode, description);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                // Failed subresources such as images or scripts are only logged; only main-frame
                // HTTP errors reach the error screen.
                if (!request.isForMainFrame()) {
                    LOGGING.LogWarning("Mobil", "Ignore resource error : " + request.getUrl().toString());
                    return;
                }
                try {
                    if (errorResponse != null) {
                        OnHandleErrorCode(request, errorResponse.getStatusCode(), errorResponse.getReasonPhrase());
                    } else {
                        OnHandleErrorCode(request, 0, "");
                    }
                } catch (Exception ex) {
                    // If reading the status throws, the failure is reported with an empty URL and
                    // code 0.
                    OnHandleErrorCode("", 0, ex.toString());
                }
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                LOGGING.LogMessage("Mobil", "onReceivedSslError : " + handler.toString() + "error:" + error);

                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                String message = "SSL Certificate error.";
                // Known primary errors get a specific text; any other code keeps the generic "SSL
                // Certificate error." message.
                switch (error.getPrimaryError()) {
                    case SslError.SSL_UNTRUSTED:
                        message = "The certificate authority is not trusted.";
                        break;
                    case SslError.SSL_EXPIRED:
                        message = "The certificate has expired.";
                        break;
                    case SslError.SSL_IDMISMATCH:
                        message = "The certificate Hostname mismatch.";
                        break;
                    case SslError.SSL_NOTYETVALID:
                        message = "The certificate is not yet valid.";
                        break;
                }
                final String fullMessage = message;

                builder.setTitle("SSL Certificate Error");
                builder.setMessage(fullMessage);
                // Choosing cancel aborts the load through handler.cancel() and then shows the
                // internal fetch-failed error with the certificate message.
                builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();
                        ShowError(R.string.error_web_fetchfailed_internal, "SSL error", fullMessage);
                    }
                });
                final AlertDialog dialog = builder.create();
                dialog.show();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                LOGGING.LogMessage("Mobil", "onPageStarted->Webview loading URL: " + url);
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                LOGGING.LogMessage("Mobil", "onPageFinished->Webview URL: " + url);
                super.onPageFinished(view, url);

                /* INITIAL LOGIN: WEB SIDE */
                if (url.toLowerCase().contains(authURL)) {
                    HandleNotificationToken();
                }

                if (loadQueue != null) {
                    loadQueue.remove(url);
                }
                // Stop the animation
                progressBar.setVisibility(View.INVISIBLE);

                WebView myWebView = findViewById(R.id.webviewMobil);
                if (myWebView != null) {
                    // Runs after every finished page, so data the page kept in localStorage does
                    // not carry over to the next page load.
                    myWebView.evaluateJavascript("localStorage.clear();", null);
                }
            }

            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String newUrl) {
                try {
                    LOGGING.LogMessage("Mobil", "shouldOverrideUrlLoading: " + newUrl);
                    // LOGOUT
                    if (newUrl.toLowerCase().contains("/account/logout")) {
                        GotoLogout();
                        return true;
                    }
                    // ATTACHMENT
                    else if (newUrl.toLowerCase().contains("/getformattachment")) {
                        // Downloads the attachment with the bearer header in the background; the
                        // bytes come back through onReceivedFile.
                        new WebFileDownloader(mContext, myActivity).execute(newUrl, authData);
                        return true;
                    }
                    else if (!newUrl.startsWith(myUrl))
                    {
                        loadCustomUrl(newUrl);
                        return true;
                    }
                } catch (Exception ex) {
                    LOGGING.LogMessage("Mobil", "shouldOverrideUrlLoading[23]");
                    // Any exception shows the internal error and then falls through to return
                    // false, so the WebView still loads the URL.
                    ShowError(R.string.error_web_fetchfailed_internal, "shouldOverrideUrlLoading[23]", newUrl);
                }
                return false;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String newUrl = "";
                try {
                    newUrl = request.getUrl().toString();
                    LOGGING.LogMessage("Mobil", "shouldOverrideUrlLoading: " + newUrl);

                    // LOGOUT
                    if (newUrl.toLowerCase().contains("/account/logout")) {
                        GotoLogout();
                        return true;
                    }
                    else if (!request.isRedirect() && request.isForMainFrame() && !newUrl.startsWith(myUrl)) {
                        loadCustomUrl(newUrl);
                        return true;
                    }
                    // ATTACHMENT
                    else if (request.isForMainFrame() && newUrl.toLowerCase().contains("/getformattachment")) {
                        // The attachment is downloaded only for main-frame requests; subframe
                        // requests fall through to the WebView.
                        new WebFileDownloader(mContext, myActivity).execute(request.getUrl().toString(), authData);
                        return true;
                    }
                } catch (Exception ex) {
                    LOGGING.LogMessage("Mobil", "Mobil:shouldOverrideUrlLoading:" + newUrl);
                    ShowError(R.string.error_web_fetchfailed_internal, "Mobil:shouldOverrideUrlLoading", newUrl);
                }
                return false;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, final AuthWebResourceRequest request) {
                try {
                    Uri uri = request.getUrl();
                    final String http_url = uri.toString();
                    String key = uri.getPath();

                    // Only URLs containing "hrportal." or AppConfig.LOCALHOST_URL are fetched
                    // here; every other request goes to the parent client unchanged.
                    if (http_url != null && !http_url.contains("hrportal.") && !http_url.contains(AppConfig.LOCALHOST_URL)) {
                        return super.shouldInterceptRequest(view, request);
                    }

                    // LOOP BLOCK + CACHING
                    if (lastUrl != null && lastUrl.first.equalsIgnoreCase(http_url)) {
                        lastUrl = new Pair<String, Integer>(lastUrl.first, lastUrl.second + 1);
                    } else {
                        lastUrl = new Pair<String, Integer>(http_url, 1);
                    }
                    if (lastUrl != null && lastUrl.second > 5) {
                        LOGGING.LogMessage("Mobil", "Loop block : " + http_url);
                        ShowError(R.string.error_web_fetchfailed_loopblock, "shouldInterceptRequest:LoopBlock", http_url);
                        return null;
                    }
                    // CACHING
                    WebCache wc = WebCache.GetInstance(mContext);
                    WebResourceResponse response = wc.GetFromCache(key);
                    if (response != null) {
                        LOGGING.LogMessage("Mobil", "Load resource from cache : " + http_url);
                        return response;
                    }
                    // END CACHING
                    Request.Builder requestBuilder = new Request.Builder();
                    requestBuilder.url(http_url.trim());
                    // Every request fetched here carries the bearer header, which the WebView
                    // would not add to its own subresource requests.
                    requestBuilder.addHeader("Authorization", authData);

                    String local_user = AppConfig.GetDebugUser(mContext);
                    if (local_user != null) {
                        requestBuilder.addHeader("LOCALUSER", local_user);
                    }

                    // POST bodies are rebuilt from the captured post data, and a missing body
                    // becomes "{}"; JSON requests go out as application/json, and other requests
                    // are decoded into a Bundle and sent as multipart form fields.
                    if (request.getMethod().equalsIgnoreCase("POST")) {
                        String postData = request.getPostData();
                        if (postData == null)
                            postData = "{}";
                        String method = "";
                        if (request.useJson()) {
                            MediaType JSON = MediaType.parse("application/json; charset=utf-8");
                            RequestBody body = RequestBody.create(JSON, postData);
                            method = "JSON";
                            requestBuilder.post(body);
                        } else {
                            Bundle bundle = CommonFunctions.decodeUrl(postData);
                            MultipartBody.Builder multipartBuilder = new MultipartBody.Builder();
                            multipartBuilder.setType(MultipartBody.FORM);
                            for (String paramKey : bundle.keySet()) {
                                multipartBuilder.addFormDataPart(paramKey, bundle.getString(paramKey));
                            }

                            method = "x-www-form-urlencoded";
                            requestBuilder.post(multipartBuilder.build());
                        }
                        if (request.isBlob()) {
                            LOGGING.LogMessage("Mobil", "postBlobData : " + http_url + " TYPE: " + request.getMethod());
                        } else {
                            LOGGING.LogMessage("Mobil", "postData : " + http_url + " TYPE: " + request.getMethod() + " METHOD:" + method + " Data:" + postData);
                        }
                    } else {
                        // Any non-POST method is built without a body and so goes out as OkHttp's
                        // default GET.
                        LOGGING.LogMessage("Mobil", "loadResource : " + http_url + " TYPE: " + request.getMethod());
                    }
                    long start_time = System.nanoTime();
                    final Response webResponse = httpClient.newCall(requestBuilder.build()).execute();
                    long end_time = System.nanoTime();
                    double duration_ms = (end_time - start_time) / 1e6;
                    // Only slow calls are logged; for example, 1.5 s gives 1500000000 ns / 1e6 =
                    // 1500.0 ms, which is at least 1000, so a warning with "1500.0ms" is written.
                    if (duration_ms >= 1000) {
                        LOGGING.LogWarning("Mobil", String.format("loadResource %s done ( %.1fms )", http_url, duration_ms));
                    }
                    WebRouteElement route = WebRoute.GetInstance().GetRoute(http_url);
                    // A routed URL is not served from this response; the navigation is posted to
                    // the UI thread through loadCustomUrl, and returning null lets the WebView
                    // make its own request.
                    if (route != null) {
                        LOGGING.LogWarning("Mobil", "Redirect: " + http_url);
                        myActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loadCustomUrl(http_url);
                            }
                        });
                        webResponse.close();
                        return null;
                    }
                    // A 404 response is closed and null is returned, so the WebView fetches the
                    // URL itself.
                    if (webResponse.code() == 404) {
                        webResponse.close();
                        return null;
                    }
                    String message = webResponse.message();
                    // WebResourceResponse rejects an empty reason phrase, and HTTP/2 responses
                    // often have none, so "OK" is used instead.
                    if (message == null || message.isEmpty()) {
                        message = "OK";
                    }

                    Map<String, String> headers = new HashMap<String, String>();
                    String mime = null;
                    // Copies each header name with one value into the map; Content-Type is cut to
                    // its lower-cased media type, so "application/json; charset=utf-8" keeps
                    // "application/json", while any other type such as "image/png" leaves mime
                    // null.
                    for (String headerKey : webResponse.headers().names()) {
                        String headerValue = webResponse.headers().get(headerKey);
                        if (headerKey.equalsIgnoreCase("Content-Type")) {
                            mime = headerValue.split(";")[0].toLowerCase();
                            // Only a JSON content type is passed on to the WebView
                            switch (mime) {
                                case "application/pdf":
                                    mime = null;
                                    break;
                                case "application/json":
                                    break;
                                default:
                                    mime = null;
                            }
                        }
                        headers.put(headerKey, headerValue);
                    }
                    // Main-frame responses are always declared as HTML, whatever Content-Type the
                    // server sent.
                    if (request.isForMainFrame()) {
                        mime = "text/html";
                    }
                    ResponseBody body = webResponse.body();
                    wc = WebCache.GetInstance(mContext);
                    if (wc != null) {
                        // When WebCache accepts the body it reads the stream, and the response is
                        // then served from the cached copy.
                        if (wc.AutoAddToCache(key, webResponse.code(), message, mime, "utf-8", body.byteStream())) {
                            response = wc.GetFromCache(key);
                            if (response != null) {
                                return response;
                            }
                        }
                    }

                    // Without a cache entry, the body stream is handed straight to the WebView
                    // with a fixed utf-8 charset.
                    return new WebResourceResponse(mime,
                            "utf-8",
                            webResponse.code(),
                            message,
                            headers,
                            body.byteStream());
                } catch (UnknownHostException ex) {
                    OnHandleErrorCode(request.getUrl().toString(), WebViewClient.ERROR_HOST_LOOKUP, ex.toString());
                    return null;
                } catch (Exception ex) {
                    OnHandleErrorCode(request.getUrl().toString(), 0, ex.toString());
                    return null;
                }
            }
        });

        final CookieManager cookieManager = CookieManager.getInstance();
        // Third-party cookies are accepted, and all cookies are removed first; loadWebPage runs
        // only in the removal callback, so the first load never sends cookies from an earlier
        // session.
        cookieManager.setAcceptThirdPartyCookies(myWebView, true);

        cookieManager.removeAllCookies(new ValueCallback<Boolean>() {

            @Override
            public void onReceiveValue(Boolean value) {
                loadWebPage();
            }

        });
    }

    @Override
    public void onBackPressed() {
        WebView myWebView = findViewById(R.id.webviewMobil);
        if (myWebView != null && mainPageUrl != null) {
            if (!mainPageUrl.contains("hrportal.")) {
                myWebView.goBack();
            }
        }
    }

    /**
     * Returns early when WebConfigHandler says notifications are off; otherwise it reads fresh
     * stored data and uploads the Firebase token, and the handler reports success to
     * onReceivedWebNotificationId through this callback.
     */
    public void HandleNotificationToken() {
        if (!WebConfigHandler.GetInstance().IsNotificationsEnabled()) {
            return;
        }
        BgData data = BGDataStorage.getData(mContext);
        if (data != null) {
            notificationToken = BGFirebaseService.getToken();

            data.GetNotificationToken();
            if (notificationToken != null) {
                notificationTokenHandler = new NotificationTokenHandler(mContext, this, data.GetWebUrl(), data.GetAccessToken());
                notificationTokenHandler.SaveToken(notificationToken);
            } else {
                LOGGING.LogMessage("Mobil", "HandleNotificationToken: No need to update token for user");
            }
        } else {
            LOGGING.LogWarning("Mobil", "HandleNotificationToken: No BgData available.");
        }
    }

    @Override
    public void onReceivedWebNotificationId() {
        BgData data = BGDataStorage.getData(mContext);
        if (data != null) {
            if (notificationToken != null) {
                data.SetNotificationToken(notificationToken);
            }
        }
    }

    /**
     * Hides the PDF and its button so the WebView underneath is visible again.
     */
    public void onGotoExpensePressed(View v) {
        PDFView pdfView = findViewById(R.id.pdfView);
        if (pdfView != null) {
            pdfView.setVisibility(View.INVISIBLE);
        }
        FloatingActionButton btn = findViewById(R.id.btnGoToExpense);
        btn.hide();
    }

    /**
     * Opens LoginActivity on top; this activity is not finished here.
     */
    public void GotoLogout() {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
    }

    private HashMap<String, String> loadQueue = null;

    private void loadCustomUrl(String url) {
        WebView myWebView = findViewById(R.id.webviewMobil);
        Map<String, String> extraHeaders = new HashMap<>();
        WebRouteElement route = WebRoute.GetInstance().GetRoute(url);
        if (route != null) {
            String finalUrl;
            if (!route.IsFullURL) {
                finalUrl = CommonFunctions.replaceAll(url, route.SourceUrl, route.DestinationUrl, true);
                LOGGING.LogMessage("Mobil", "loadWebPage:Redirect[" + route.Purpose + "] " + route.SourceUrl + " => " + route.DestinationUrl);
            } else {
                finalUrl = route.DestinationUrl;
                LOGGING.LogMessage("Mobil", "loadWebPage:Redirect[" + route.Purpose + "] " + url + " => " + route.DestinationUrl);
            }
            if (!finalUrl.toLowerCase().startsWith("https://")) {
                OnHandleErrorCode(finalUrl, WEBERROR_HTTP_PROTOCOL, "WebRoute is not a valid URL");
                return;
            }
            url = finalUrl;

            extraHeaders.put(WEBROUTE_HEADER, route.Purpose);
        }

        String local_user = AppConfig.GetDebugUser(mContext);
        if (local_user != null) {
            extraHeaders.put("LOCALUSER", local_user);
        }
        mainPageUrl = url;
        // The bearer header goes only to routed URLs and to URLs on the own host, scheme and port.
        if (route != null || isOwnWebUrl(url)) {
            extraHeaders.put("Authorization", authData);
        }
        myWebView.loadUrl(url, extraHeaders);
        LOGGING.LogMessage("Mobil", "loadWebPage : " + url);
    }

    private boolean isOwnWebUrl(String url) {
        if (myUrl == null || url == null) {
            return false;
        }
        Uri own = Uri.parse(myUrl);
        Uri target = Uri.parse(url);
        return own.getHost() != null
                && own.getHost().equalsIgnoreCase(target.getHost())
                && own.getScheme() != null
                && own.getScheme().equalsIgnoreCase(target.getScheme())
                && own.getPort() == target.getPort();
    }

    public void loadWebPage() {
        String lang = CommonFunctions.GetWebLocale(bgData.GetLocale());
        BgDataNotification notif = bgData.GetNotificationData();
        if (notif == null) {
            loadCustomUrl(bgData.GetWebUrl() + authURL + "?userLanguage=" + lang);
        } else
        {
            loadCustomUrl(bgData.GetWebUrl() + "/account/shownotification?category=" + Uri.encode(notif.messageType) + "&data1=" + Uri.encode(notif.messageData1) + "&data2=" + Uri.encode(notif.messageData2));
        }
    }

    /**
     * A null request is reported with an empty URL and no route check; otherwise the request
     * headers are scanned case-insensitively for WEBROUTE_HEADER, which loadCustomUrl sets on
     * routed loads.
     */
    private void OnHandleErrorCode(WebResourceRequest request, int error_code, final String title) {
        String url = "";
        if (request == null) {
            OnHandleErrorCode(url, error_code, title);
            return;
        }

        boolean webRouteHeaderFound = false;
        for (Map.Entry<String, String> entry : request.getRequestHeaders().entrySet()) {
            if (entry.getKey().equalsIgnoreCase(MobilWebActivity.WEBROUTE_HEADER)) {
                webRouteHeaderFound = true;
            }
        }

        if (request.getUrl() != null && request.getUrl().toString() != null) {
            url = request.getUrl().toString();
        }
        OnHandleErrorCode(url, error_code, title, webRouteHeaderFound);
    }

    private void OnHandleErrorCode(String url, int error_code, final String title) {
        OnHandleErrorCode(url, error_code, title, false);
    }

    /**
     * The route flag replaces the code first, then in debug builds a cleartext block replaces it
     * with WEBERROR_HTTP_PROTOCOL; codes the switch does not list, such as 0 or an HTTP 500, leave
     * reason null when ShowError is called.
     */
    private void OnHandleErrorCode(String url, int error_code, final String title, boolean isWebRouteURL) {
        LOGGING.LogWarning("Mobil", "OnHandleErrorCode : " + url + " ( " + error_code + " => " + title + " )");
        String reason = null;
        if (isWebRouteURL) {
            LOGGING.LogWarning("Mobil", "OnHandleErrorCode : URL detected as WebRoute redirect");
            error_code = WEBERROR_WEBROUTE;
        }
        if (AppConfig.IsDebug() && title.equals("net::ERR_CLEARTEXT_NOT_PERMITTED")) {
            LOGGING.LogWarning("Mobil", "OnHandleErrorCode : Turn on HTTP protocol in config file OR fix to HTTPS");
            error_code = WEBERROR_HTTP_PROTOCOL;
        }

        switch (error_code) {
            case WebViewClient.ERROR_TOO_MANY_REQUESTS:
                reason = "ERROR_TOO_MANY_REQUESTS";
                break;
            case WebViewClient.ERROR_TIMEOUT:
                reason = "ERROR_TIMEOUT";
                break;
            case WebViewClient.ERROR_BAD_URL:
                reason = "ERROR_BAD_URL";
                break;
            case WebViewClient.ERROR_HOST_LOOKUP:
                reason = "ERROR_HOST_LOOKUP";
                break;
            case WEBERROR_HTTP_PROTOCOL:
                reason = "WEBERROR_HTTP_PROTOCOL";
                break;
            case WEBERROR_WEBROUTE:
                reason = "WEBERROR_WEBROUTE";
                break;
            case WebViewClient.ERROR_UNKNOWN:
                reason = "ERROR_UNKNOWN";
                break;
        }

        ShowError(R.string.error_web_fetchfailed, reason, url);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        LOGGING.LogMessage("Mobil", "onActivityResult : " + resultCode);

        if(requestCode == CameraWebHandler.INPUT_FILE_REQUEST_CODE) {
            if (cameraWebHandler != null && cameraWebHandler.filePathCallback != null) {
                Uri[] results = null;

                // Check that the result code is good.
                if(resultCode == RESULT_OK) {
                    if(intent == null || intent.getDataString() == null) {
                        // No data: the picture was taken with the camera, use the saved file.
                        if (cameraWebHandler.cameraPhotoPath != null) {
                            results = new Uri[]{Uri.parse(cameraWebHandler.cameraPhotoPath)};
                        }
                    } else {
                        // The data contains information about the picked file.
                        String dataString = intent.getDataString();
                        if(dataString != null) {
                            results = new Uri[]{Uri.parse(dataString)};
                        }
                    }
                }

                cameraWebHandler.filePathCallback.onReceiveValue(results);
                // The callback is called once and then cleared; the WebView will not open another
                // chooser until the pending callback has been answered.
                cameraWebHandler.filePathCallback = null;
                return;
            }
        }
        // Do not handle results
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onReceivedFile(byte[] data) {
        PDFView pdfView = findViewById(R.id.pdfView);
        if (pdfView != null) {
            pdfView.setVisibility(View.VISIBLE);
            pdfView
                    .fromBytes(data)
                    .defaultPage(0)
                    .pageFitPolicy(FitPolicy.BOTH)
                    .load();
            FloatingActionButton btn = findViewById(R.id.btnGoToExpense);
            if (btn != null) {
                btn.show();
            }
        }
    }
}
