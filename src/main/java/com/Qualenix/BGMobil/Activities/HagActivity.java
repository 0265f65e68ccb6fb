/*
 * Runs an OAuth authorization-code login inside a WebView, then loads a web configuration and
 * moves on to the next screen. onCreate sets up the WebView and a client that watches navigation
 * to the login site or its redirect URL and reads state, code and error from those URLs. It then
 * clears all cookies, sets its own cookies, and starts one of three paths: a localhost config
 * load, a refresh-token exchange, or loading the authorize page. Token requests go through
 * hagLoginService, which reports to onUrlServiceComplete; that method stores the tokens and calls
 * DownloadWebConfig, whose callbacks open the PIN or mobile web screen. Most failure paths go
 * through GotoErrorPage, which clears the stored tokens before showing the error.
 */
package com.Qualenix.BGMobil.Activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.Qualenix.BGMobil.DataStorage.BGDataStorage;
import com.Qualenix.BGMobil.DataStorage.BgData;
import com.Qualenix.BGMobil.R;
import com.Qualenix.BGMobil.WebMethods.WebLogin.HagLoginService;
import com.Qualenix.BGMobil.WebMethods.WebLogin.HagLoginSite;
import com.Qualenix.BGMobil.WebMethods.WebLogin.HagLoginSiteHandler;
import com.Qualenix.BGMobil.WebMethods.WebLogin.IHagLoginCallback;
import com.Qualenix.BGMobil.WebMethods.WebRestServices.Notification.NotificationTokenHandler;
import com.Qualenix.BGMobil.WebMethods.WebRestServices.WebConfig.IWebConfigCallback;
import com.Qualenix.BGMobil.WebMethods.WebRestServices.WebConfig.WebConfigDownloader;
import com.Qualenix.BGMobil.WebMethods.WebRestServices.WebConfig.WebConfigElement;
import com.Qualenix.BGMobil.WebMethods.WebRestServices.WebConfig.WebConfigHandler;
import com.Qualenix.BGMobil.WebMethods.WebUtils.WebCache;
import com.Qualenix.BGMobil.WebMethods.WebUtils.WebRoute;
import com.Qualenix.BGMobil.common.CommonActivity;
import com.Qualenix.BGMobil.utils.AppConfig;
import com.Qualenix.BGMobil.utils.CommonFunctions;
import com.Qualenix.BGMobil.utils.LOGGING;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;

import java.net.URLEncoder;

/**
 * Acts as the callback target for both the token service (login and logout results) and the config
 * downloader (parsed or broken config).
 */
public class HagActivity extends CommonActivity implements IHagLoginCallback, IWebConfigCallback{
    /**
     * Log tag used by most log calls here; a few calls log under "Hag", "HAG" or "Mobil" instead.
     */
    private static final String GROUP_NAME="HAG";

    /**
     * Sent as the scope parameter in the authorize, code-exchange and refresh requests.
     */
    public static final String REST_SCOPE = "mail";
    public static final String[] HAG_SCOPE =
    {
        "mail"
    };

    /**
     * Each path is appended to hagLoginSite.url to build a full endpoint; authorize, token and
     * revoke are used by the methods below.
     */
    public static final String HAG_APP_OAUTH_URL = "/https/api/rest/v3.0/oauth/authorize";
    public static final String HAG_APP_OAUTH_TOKEN_URL = "/https/api/rest/v3.0/oauth/token";
    public static final String HAG_APP_OAUTH_REVOKETOKEN_URL = "/https/api/rest/v3.0/oauth/revoke";
    public static final String HAG_APP_OAUTH_CUSTOMERINFO_URL = "/https/api/rest/v3.0/me";

    private WebView wvLogin;
    private HagLoginService hagLoginService;
    private Context mContext;
    private NotificationTokenHandler notificationTokenHandler;
    private HagLoginSite hagLoginSite;
    /**
     * Set to true in onCreate and cleared by the first error URL that mentions "password" or
     * "error", so only that first URL opens an error page; later ones are just loaded.
     */
    private boolean showBlank;
    private CommonFunctions commonFunctions = new CommonFunctions();
    private WebConfigDownloader webConfigDownloader;
    private String customerName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hag);

        mContext=this;
        // Reset for every creation of the activity, so each login attempt can show one generic
        // error page again.
        showBlank=true;
        final ProgressBar progressBar = findViewById(R.id.progressBar);
        wvLogin = findViewById(R.id.webviewHag);
        WebSettings webSettings = wvLogin.getSettings();
        // No app cache and LOAD_NO_CACHE, so login pages come from the network;
        // shouldInterceptRequest can still serve resources from WebCache.
        webSettings.setAppCacheEnabled(false);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSaveFormData(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSupportZoom(true);
        webSettings.setGeolocationEnabled(true);
        // File access is allowed, but the next two settings stop file URLs from reading other
        // files or reaching other origins.
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setUseWideViewPort(true);
        webSettings.setDomStorageEnabled(true);

        // The client decides, for each navigation, whether to exchange a code, show an error, or
        // let the page load.
        wvLogin.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                String url = request.getUrl().toString();
                // Only main-frame failures end the login; failed subresources such as images or
                // scripts are logged and ignored.
                if (!request.isForMainFrame())
                {
                    LOGGING.LogWarning(GROUP_NAME,"Ignore resource error : "+url);
                    return;
                }

                String logMessage="HAG:onReceivedError1 : "+error.getDescription();
                LOGGING.LogMessage(GROUP_NAME,logMessage + " => " + url);
                GotoErrorPage(R.string.error_web_fetchfailed, logMessage, url);
            }

            @Override
            public void onReceivedError (WebView view, int errorCode, String description, String failingUrl)
            {
                // This older callback carries no frame information, so a failing URL that contains
                // ".png" is taken as a resource error and ignored; any other failure opens the
                // error page.
                if (failingUrl.contains(".png"))
                {
                    LOGGING.LogWarning(GROUP_NAME,"[Android6] Ignore resource error : "+failingUrl);
                    return;
                }

                LOGGING.LogMessage(GROUP_NAME,"[Android6] onReceivedError : "+ description);
                GotoErrorPage(R.string.error_web_fetchfailed,"[Android6] onReceivedError : "+ description, failingUrl);
            }

            @Override
            public void onReceivedHttpError (WebView view, WebResourceRequest request, WebResourceResponse errorResponse)
            {
                String url = request.getUrl().toString();
                // Stays 0; it appears only in the fallback message used when errorResponse is
                // null.
                int statusCode=0;
                String logMessage="onReceivedHttpError ["+statusCode+"]";
                if (errorResponse!=null)
                {
                    logMessage="onReceivedError : (Status:"+errorResponse.getStatusCode()+")"+errorResponse.getReasonPhrase();
                }

                LOGGING.LogMessage(GROUP_NAME, logMessage + " => " + url);
                // The HTTP error is logged before this check, so failures of subresources are
                // still recorded even though they don't end the login.
                if (!request.isForMainFrame())
                {
                    LOGGING.LogMessage("Mobil","Ignore resource error : "+url);
                    return;
                }

                GotoErrorPage(R.string.error_web_fetchfailed_internal,logMessage, url);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, final WebResourceRequest request) {
                try
                {
                    Uri uri = request.getUrl();
                    String url=uri.toString();

                    // A request containing "/gotoNative" opens CustomerActivity; returning null
                    // means the WebView still loads the request in the usual way.
                    if( url.contains( "/gotoNative" ) )
                    {
                        GotoCustomerActivity();
                        return null;
                    }

                    //Return from cache
                    WebCache cache=WebCache.GetInstance( mContext );
                    // The cache is looked up by path only, so a matching path is served whatever
                    // host it was requested from.
                    WebResourceResponse cache_data = cache.GetFromCache(uri.getPath());
                    if( cache_data!=null )
                    {
                        //We found data in cache. Return it:
                        LOGGING.LogMessage("Mobil","Load resource from cache : "+url);
                        return cache_data;
                    }
                } catch (Exception e) {
                }
                // Any exception during the lookup is swallowed, and the request falls through to
                // the default network load.
                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView wView, String url) {
                try
                {
                    boolean bAllowMoreProcessing = true;
                    // Only URLs under the login site or the redirect URL are parsed; any other URL
                    // keeps bAllowMoreProcessing true, is loaded by hand, and the method returns
                    // true.
                    if (url.startsWith(hagLoginSite.url) || url.startsWith(hagLoginSite.redirectUrl)) {
                        // The OAuth reply can carry its parameters in the fragment; turning "#"
                        // into "?" lets parseUrl read, for example,
                        // "...redirect#code=abc&state=BGMOBIL" as code=abc and state=BGMOBIL.
                        url = url.replace("#", "?");
                        Bundle values = commonFunctions.parseUrl(url);

                        String error = null;
                        // The state must equal "BGMOBIL" (case ignored), the value
                        // authenticateUserWithCode sends. With any other or no state, returning
                        // false lets the WebView load the URL itself.
                        if( values.getString("state")!=null && values.getString("state").equalsIgnoreCase("BGMOBIL") )
                        {
                            // "error" is read first; "error_description" is used only when "error"
                            // is absent.
                            if (values.containsKey("error"))
                                error = values.getString("error");
                            if (error == null)
                                error = values.containsKey("error_description") ? values.getString("error_description") : null;

                            for( String key : values.keySet() )
                                LOGGING.LogMessage( GROUP_NAME, " Key : " + key + " => " + values.get(key));

                            if (error == null)
                            {
                                // A code with no error means authorization succeeded. Returning
                                // true stops the redirect page from loading while the code is
                                // exchanged for tokens.
                                if (values.getString("code") != null)
                                {
                                    ShowProgressBar();
                                    String code = values.getString("code");
                                    getTokenFromCode(code);
                                    return true;
                                }
                                else
                                {
                                    // No code and no error on the mobile page means the redirect
                                    // arrived without authorization, so loading stops there.
                                    if (url.contains("/wa/mobile.html"))
                                    {
                                        GotoErrorPage(R.string.error_hag_noauth, "Error in HAG redirect", url);
                                        bAllowMoreProcessing = false;
                                    }
                                }
                            }
                            else if (error.equals("access_denied") || error.equals("OAuthAccessDeniedException"))
                            {
                                GotoErrorPage(R.string.error_hag_logout_404, "HAG:OAuthAccessDeniedException", error);
                                bAllowMoreProcessing = false;
                            }
                            else if( url.contains("password") && url.contains("error") )
                            {
                                if (showBlank)
                                {
                                    showBlank = false;
                                    if (url.contains("method"))
                                        GotoErrorPage(R.string.error_logonme_noauthfound,"LogOnMe: Failed to reset passord (1)", url);
                                    else
                                        GotoErrorPage(R.string.error_logonme_generic,"LogOnMe: Failed to reset passord (2)", url);
                                }
                            }
                            else if( url.contains("error") )
                            {
                                //Treat as generic error
                                if( showBlank )
                                {
                                    showBlank = false;
                                    GotoErrorPage( R.string.web_error_unknown, "HAG: Unknown error", url );
                                }
                            }
                            else
                            {
                                GotoErrorPage(R.string.error_hag_logout_404,"HAG: Load main url failed", url);
                                bAllowMoreProcessing = false;
                            }
                        }
                        else
                            return false;
                    }

                    // Still true for URLs outside the login site and for the once-only error
                    // branches, so those URLs are loaded by hand; true is returned either way.
                    if (bAllowMoreProcessing)
                        wView.loadUrl(url);

                    return true;
                } catch (Exception e) {
                    LOGGING.LogMessage("HAG", "APi 23 : ");
                    ShowError( R.string.error_web_fetchfailed_internal,"Mobil:Failed to fetch url", url);
                    return false;
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView wView, WebResourceRequest request) {
                LOGGING.LogMessage(GROUP_NAME,"shouldOverrideUrlLoading : " + request.getUrl().toString());

                boolean bAllowMoreProcessing = true;
                String url = request.getUrl().toString();

                // Checked case-insensitively and before the login-site test, so this error path
                // applies to URLs on any host.
                if( url.toLowerCase().contains("/error/logonmeurl") )
                {
                    GotoErrorPage(R.string.error_hag_passworderror,"LogOnMe:Failed to go back to HAG",url);
                    return true;
                }

                if( url.contains( "/gotoNative" ) )
                {
                    GotoCustomerActivity();
                    return true;
                }
                // Also checked before the login-site test; an invalid-prefix redirect from any
                // host shows its error and is not loaded.
                if (url.contains("/invalidprefix")) {
                    GotoErrorPage(R.string.error_hag_invalidprefix, "HAG:Error in redirect (2)", url);
                    bAllowMoreProcessing = false;
                }
                else
                {
                    // Same state and error rules as the String overload above; the extra step is
                    // the layout swap after a code is found.
                    if( url.startsWith(hagLoginSite.url) || url.startsWith(hagLoginSite.redirectUrl) )
                {
                    url = url.replace("#", "?");
                    Bundle values = commonFunctions.parseUrl(url);

                    String error = null;
                    if( values.getString("state")!=null && values.getString("state").equalsIgnoreCase("BGMOBIL") )
                    {
                        if( values.containsKey("error") )
                            error = values.getString("error");
                        if( error==null )
                            error = values.containsKey("error_description") ? values.getString("error_description"):null;

                        for( String key : values.keySet() )
                            LOGGING.LogMessage( GROUP_NAME, " Key : " + key + " => " + values.get(key));

                        if( error==null )
                        {
                            if( values.getString("code") !=null )
                            {
                                 ShowProgressBar();

                                 String code = values.getString("code");
                                getTokenFromCode(code);

                                // Progressbar takes care of WebView
                                Handler handler = new Handler();
                                // About 10 ms later the content view becomes activity_hag_login,
                                // taking the WebView off screen while the token request runs; the
                                // progress bar is shown again because the layout was replaced.
                                handler.postDelayed( new Runnable() {
                                    @Override
                                    public void run() {
                                        setContentView(R.layout.activity_hag_login);
                                        ShowProgressBar();
                                    }
                                }, 10);
                                // The redirect page carrying the code is not loaded by hand.
                                bAllowMoreProcessing = false;
                            }
                            else
                            {
                                if (url.contains("/wa/mobile.html"))
                                {
                                    GotoErrorPage(R.string.error_hag_noauth, "HAG:Error in redirect (2)", url);
                                    bAllowMoreProcessing = false;
                                }
                            }
                        }
                        else
                        {
                            if( error.equals("access_denied") || error.equals("OAuthAccessDeniedException") )
                            {
                                GotoErrorPage(R.string.error_hag_logout_404, "HAG: Could not load main page (2)", url);
                                bAllowMoreProcessing = false;
                            }
                            else
                            {
                                if( url.contains("password") && url.contains("error") )
                                {
                                    if (showBlank)
                                    {
                                        showBlank = false;
                                        if (url.contains("method"))
                                            GotoErrorPage(R.string.error_logonme_noauthfound,"LogOnMe:Failed to reset passord", url);
                                        else
                                            GotoErrorPage(R.string.error_logonme_generic,"LogOnMe:Failed to reset passord. Unknown method", url);
                                    }
                                }
                                else if( url.contains("error") )
                                {
                                    //Treat as generic error
                                    if( showBlank )
                                    {
                                        showBlank = false;
                                        GotoErrorPage( R.string.web_error_unknown, "HAG:Unknown error occured", url );
                                    }
                                }
                                else
                                {
                                    GotoErrorPage(R.string.error_hag_logout_404, "HAG:Could not load main page", url);
                                    bAllowMoreProcessing = false;
                                }
                            }
                        }
                    }
                    else
                        return false;
                }
                }

                // Reached for URLs outside the login site and for the once-only error branches;
                // the URL is loaded here and true is returned, so the WebView does not load it a
                // second time.
                if( bAllowMoreProcessing )
                {
                    wView.loadUrl( url );
                }
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                LOGGING.LogMessage("Hag","onPageStarted->Webview loading URL: " + url);

                // No "#" swap is done here, so only errors in the query string are caught at page
                // start; errors in the fragment are left to shouldOverrideUrlLoading.
                if (url.startsWith(hagLoginSite.url) || url.startsWith(hagLoginSite.redirectUrl) )
                {
                    Bundle values = commonFunctions.parseUrl(url);
                    String error = null;
                    if( values.containsKey("error") )
                        error = values.getString("error");
                    if( error==null )
                        error = values.containsKey("error_description") ? values.getString("error_description"):null;

                    // Any error parameter on a login-site page opens the error page, and the
                    // progress bar is not shown for that page.
                    if( error!=null )
                    {
                        LOGGING.LogMessage("Hag","onPageStarted->Error : "+url);
                        GotoErrorPage( R.string.error_hag_logout_404, "HAG:onPageStarted:404", url );
                        return;
                    }
                }
                super.onPageStarted(view, url, favicon);
                // progressBar is the view found in activity_hag during onCreate; it shows while a
                // page loads and onPageFinished hides it again.
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                LOGGING.LogMessage("Hag","onPageFinished->Webview URL: " + url);
                super.onPageFinished(view, url);

                progressBar.setVisibility(View.INVISIBLE);
            }
        });

        // The login site is chosen by the stored login environment; a null result or empty client
        // credentials stop the flow below.
        BgData data = BGDataStorage.getData(mContext);
        hagLoginSite=HagLoginSiteHandler.GetInstance().GetHagLogin( data.GetLoginEnvironment() );
        // Needs a non-null hagLoginSite because the back-button check reads its environment name.
        if( hagLoginSite!=null )
            SetBackButtonVisibility(hagLoginSite.environment.name());

        // Returning here before any request means the client above stays installed but nothing is
        // ever loaded into the WebView.
        if( hagLoginSite==null || hagLoginSite.clientId.isEmpty() || hagLoginSite.clientSecret.isEmpty() )
        {
            GotoErrorPage(R.string.error_hag_missingdata,"HAG:No ClientID/Secret set", null);
            return;
        }

        // The service reports back to onUrlServiceComplete or onUrlServiceError on this activity.
        hagLoginService = new HagLoginService( mContext, this );
        final String language = data.GetLocale();
        final String prefix = data.GetPrefix();

        // Only when both debug mode and localhost apply are the stored tokens overwritten with
        // random values: a fixed seven-character prefix plus 20 random hex characters.
        Boolean isLocalHost=AppConfig.IsLocalhost(mContext);
        if( AppConfig.IsDebug() )
        {
            if( isLocalHost )
            {
                data.SetRefreshToken("FAKER00"+commonFunctions.getRandomHexString(20));
                data.SetAccessToken("FAKEA00"+commonFunctions.getRandomHexString(20));
            }
        }

        final CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptThirdPartyCookies(wvLogin, true);
        // All cookies are removed first. The app cookies and the start of the login are placed
        // inside the completion callback, so the removal can't wipe them and no page loads before
        // they are set.
        cookieManager.removeAllCookies( new ValueCallback<Boolean>()
        {
            @Override
            public void onReceiveValue(final Boolean val)
            {
                // The leading dot sets each cookie for the site's domain suffix, so every host
                // under that suffix receives the native flag, language and prefix.
                commonFunctions.setCookie( "."+hagLoginSite.urlSuffix, "nativeBGM", "1");
                commonFunctions.setCookie( "."+hagLoginSite.urlSuffix, "nativeLanguage", language);
                // The prefix cookie is set only when a prefix is stored.
                if( prefix!=null )
                    commonFunctions.setCookie( "."+hagLoginSite.urlSuffix,"nativePrefix", prefix);

                if( isLocalHost )
                    loginToLocalhost();
                else
                {
                    // Storage is read again at this point. A stored refresh token goes through the
                    // refresh grant; an empty or null one goes through the browser authorize flow.
                    String refresh_token = BGDataStorage.getData(mContext).GetRefreshToken();
                    if (!commonFunctions.IsStringNullOrEmpty(refresh_token))
                    {
                        ShowProgressBar();
                        getAccessTokenFromRefreshToken(refresh_token);

                        // Progressbar takes care of WebView
                        Handler handler = new Handler();
                        // Same delayed swap to activity_hag_login as after a code, so the WebView
                        // is hidden while the refresh request runs.
                        handler.postDelayed( new Runnable() {
                            @Override
                            public void run() {
                                setContentView(R.layout.activity_hag_login);
                                ShowProgressBar();
                            }
                        }, 10);
                    }
                    else
                    {
                        ShowProgressBar();
                        authenticateUserWithCode();
                    }
                }
            }
        });
    }

    /**
     * Skips OAuth entirely; after about 10 ms it swaps to the login layout and downloads the
     * config with whatever tokens are stored, including the random ones set in onCreate.
     */
    private void loginToLocalhost()
    {
        // Progressbar takes care of WebView
        Handler handler = new Handler();
        handler.postDelayed( new Runnable() {
            @Override
            public void run() {
                setContentView(R.layout.activity_hag_login);
                ShowProgressBar();
                DownloadWebConfig();
            }
        }, 10);
    }

    private void authenticateUserWithCode() {
        try
        {
            // Only redirect_uri is URL-encoded; the server is expected to redirect to it with code
            // and the same state, which the WebView client then checks.
            String url = hagLoginSite.url + HAG_APP_OAUTH_URL + "?client_id=" + hagLoginSite.clientId + "&response_type=code&scope=" + REST_SCOPE + "&redirect_uri=" + URLEncoder.encode(hagLoginSite.redirectUrl, "UTF-8") + "&state=BGMOBIL";

            // Stores the full authorize URL as a "LoginURL" cookie on the login site before
            // loading it.
            commonFunctions.setCookie( hagLoginSite.url, "LoginURL", url);
            LOGGING.LogMessage(GROUP_NAME, "Authenticate User URL: " + url);
            wvLogin.loadUrl(url);
        }
        catch(Exception e)
        {
            authenticateUserWithCode();       //Try again
        }
    }

    private void getTokenFromCode(String code) {
        try
        {
            // The code goes to the token endpoint with the LOGIN call type, so on success
            // onUrlServiceComplete stores both tokens and goes on to the config download.
            String token_url = hagLoginSite.url + HAG_APP_OAUTH_TOKEN_URL;
            String urlParameters = "grant_type=authorization_code" +
                    "&scope=" + REST_SCOPE + "&client_id=" + hagLoginSite.clientId +
                    "&client_secret=" + hagLoginSite.clientSecret +
                    "&code=" + code +
                    "&redirect_uri=" + URLEncoder.encode(hagLoginSite.redirectUrl, "UTF-8") +
                    "&state=BGMOBIL";

            hagLoginService.execute(token_url, urlParameters, HagLoginService.LOGIN);
        }
        catch(Exception e)
        {
            // If the request can't be built, the flow restarts at the authorize page.
            authenticateUserWithCode();       //Try again
        }

    }

    private void getAccessTokenFromRefreshToken(String refreshToken) {

        try
        {
            // Uses the same token endpoint and LOGIN call type as the code exchange, so a
            // refreshed token pair follows the same path on to the config download.
            String token_url = hagLoginSite.url + HAG_APP_OAUTH_TOKEN_URL;

            String urlParameters = "grant_type=refresh_token" +
                    "&scope=" + REST_SCOPE + "&client_id=" + hagLoginSite.clientId +
                    "&client_secret=" + hagLoginSite.clientSecret +
                    "&refresh_token=" + URLEncoder.encode(refreshToken, "UTF-8") +
                    "&redirect_uri=" + URLEncoder.encode(hagLoginSite.url, "UTF-8") +
                    "&state=BGMOBIL";

            hagLoginService.execute(token_url, urlParameters, HagLoginService.LOGIN);
        }
        catch(Exception e)              //Try again
        {
            // Any failure while building the request falls back to the full authorize flow in the
            // WebView.
            authenticateUserWithCode();
        }
    }

    private void revokeToken() {

        try
        {
            //Logout procedure.
            BgData data = BGDataStorage.getData(mContext);
            String refreshToken = data.GetRefreshToken();
            // Sends the stored refresh token to the revoke endpoint with the LOGOUT call type, so
            // on success onUrlServiceComplete opens Welcome.
            String token_url = hagLoginSite.url + HAG_APP_OAUTH_REVOKETOKEN_URL;

            String urlParameters = "token=" + refreshToken +
                    "&token_type_hint=Refresh_Token&client_id=" + hagLoginSite.clientId +
                    "&client_secret=" + hagLoginSite.clientSecret;

            hagLoginService.execute(token_url, urlParameters, HagLoginService.LOGOUT);
        }
        catch(Exception e)
        {
            authenticateUserWithCode();       //Try again
        }
    }

    /**
     * A stored config is parsed locally with no network call; without one, the config is fetched
     * from the stored web URL using the access token. The downloader is given this activity as its
     * callback.
     */
    public void DownloadWebConfig()
    {
        BgData data=BGDataStorage.getData(mContext);
        if( data!=null )
        {
            webConfigDownloader=new WebConfigDownloader(mContext,this);
            if( data.GetConfig()!=null )
                webConfigDownloader.ParseData(data.GetConfig());
            else
            {
                ShowProgressBar();
                // ProgressBar takes care of WebView
                Handler handler = new Handler();
                // The download layout is swapped in about 10 ms later, after execute has already
                // been called on the line below.
                handler.postDelayed( new Runnable() {
                    @Override
                    public void run() {
                        setContentView(R.layout.activity_hag_download);
                        ShowProgressBar();
                    }
                }, 10);
                webConfigDownloader.execute(data.GetWebUrl(),data.GetAccessToken());
            }
        }
        else
        {
            //This shouldn't happen, as we have just set the data in this activity:
            onReceivedWebConfig(null);
        }
    }

    @Override
    public void onBrokenWebConfig() {
        BgData data=BGDataStorage.getData(mContext);
        if( data!=null )
            data.SetConfig(null);

        if (!getIntent().getBooleanExtra("redirectFromLogin", false))
            GotoPinSelectActivity();
        else
            GotoMobileActivity();
    }

    @Override
    public void onReceivedWebConfig(WebConfigElement config) {
        // The config is stored, handed to WebConfigHandler and applied to the routes only when
        // both the element and its config are non-null; a null config still leads to navigation
        // below.
        if( config!=null && config.config!=null )
        {
            BgData data=BGDataStorage.getData(mContext);
            if( data!=null )
                data.SetConfig(config.config);

            WebConfigHandler.GetInstance().SetConfig(config.configList);
            WebRoute.GetInstance().UpdateFromConfig( config );
        }

        // A missing or false "redirectFromLogin" extra leads to PIN selection; true goes straight
        // to the mobile web screen.
        if (!getIntent().getBooleanExtra("redirectFromLogin", false))
            GotoPinSelectActivity();
        else
            GotoMobileActivity();
    }

    public void GotoPinSelectActivity() {
        Intent pinSelectIntent = new Intent(this, PinSelectActivity.class);
        startActivity(pinSelectIntent);
    }

    public void GotoMobileActivity() {
        Intent mobileActivity = new Intent(this, MobilWebActivity.class);
        startActivity(mobileActivity);
    }

    private void GotoWelcomeActivity()
    {
        Intent welcomeActivity=new Intent(this, Welcome.class);
        startActivity(welcomeActivity);
    }

    private void GotoCustomerActivity()
    {
        Intent customerActivity=new Intent(this, CustomerActivity.class);
        startActivity(customerActivity);
    }

    /**
     * Back always opens Welcome instead of the previous screen, including while the login page is
     * showing.
     */
    @Override
    public void onBackPressed() {
        GotoWelcomeActivity();
    }

    @Override
    public void onUrlServiceComplete(Bundle b) {
        String callType = b.getString("calltype");
        // LOGIN results store both tokens from the bundle and then load the config; LOGOUT results
        // open Welcome; any other call type is ignored.
        if (callType == HagLoginService.LOGIN)
        {
            BgData data=BGDataStorage.getData(mContext);
            if( data!=null )
            {
                data.SetRefreshToken(b.getString("refresh_token"));
                data.SetAccessToken(b.getString("access_token"));
            }

            //Download the WebConfig.
            DownloadWebConfig();
        } else if (callType == HagLoginService.LOGOUT) {
            Intent intent = new Intent(this, Welcome.class);
            startActivity(intent);
        }
    }

    @Override
    public void onUrlServiceError(int statusCode, String error) {
        // 400, 401 and 403 open the session-expired screen; 500, 408 and 525 show matching errors
        // through ShowError without clearing tokens; any other code is only logged.
        switch( statusCode )
        {
            case 400:
            case 401:
            case 403:
                GotoSessionExpiredPage();
                break;
            case 500:
                super.ShowError(R.string.error_hag_logout_500, "HAG:urlServiceError 500", error);
                break;
            case 408:
                super.ShowError(R.string.error_network, "HAG:urlServiceError", error);
                break;
            case 525:
                super.ShowError(R.string.error_network_ssl, "HAG:SSL Handshake", error);
                break;
        }

        LOGGING.LogMessage("Hag","onUrlServiceError ["+statusCode+"] "+error);
    }

    /**
     * Clearing both tokens means the next onCreate finds no refresh token and starts the authorize
     * flow instead of retrying the failed token.
     */
    public void GotoErrorPage( int id, String err, String url )
    {
        //Clean storage:
        BgData data = BGDataStorage.getData(mContext);
        data.SetRefreshToken( null );
        data.SetAccessToken( null );

        super.ShowError(id,err,url);
    }

    /**
     * Used for 400, 401 and 403 token-service errors; it opens the screen without clearing the
     * stored tokens.
     */
    public void GotoSessionExpiredPage() {
        Intent expiredActivity = new Intent(this, SessionExpiredActivity.class);
        startActivity(expiredActivity);
    }

    /**
     * Opens CustomerActivity, the same screen a "/gotoNative" URL leads to.
     */
    public void onGotoCustomerListPressed(View view) {
        Intent customerActivity = new Intent(this, CustomerActivity.class);
        startActivity(customerActivity);
    }

    public void SetBackButtonVisibility(String environment)
    {
        // The back-to-list button stays visible only when the environment name contains "openid"
        // (case ignored); it is looked up in whichever layout is set at call time, which is
        // activity_hag when onCreate calls this.
        if( !environment.toLowerCase().contains("openid"))
        {
            ExtendedFloatingActionButton floatingActionButton = findViewById(R.id.btnBackToCustomerList);
            floatingActionButton.hide();
        }
    }

}
