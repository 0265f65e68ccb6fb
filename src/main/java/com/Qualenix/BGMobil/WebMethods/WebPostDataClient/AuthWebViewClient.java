/*
 * Lets page script attach request bodies to WebView requests, and lets a subclass serve responses
 * that are rewritten on the way out when they are HTML. The constructor registers two script
 * bridges on the WebView. The final shouldInterceptRequest wraps each request and lets the AJAX
 * bridge and then the form bridge rewrite it. It then hands the request to the overload that
 * subclasses override. When that overload returns a response, its body is read fully and, for
 * HTML, both bridges prepend their scripts into the head.
 */
package com.Qualenix.BGMobil.WebMethods.WebPostDataClient;

import android.content.Context;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.Qualenix.BGMobil.utils.CommonFunctions;
import com.Qualenix.BGMobil.utils.LOGGING;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class AuthWebViewClient extends WebViewClient
{
    private static String LOG_GROUP = AuthWebViewClient.class.getSimpleName();

    private PostAjaxDataJavascriptInterface _postAngularJSInterface = null;
    private PostFormDataJavascriptInterface _postDataJSInterface = null;

    public AuthWebViewClient(WebView inWeb)
    {
        _postAngularJSInterface = new PostAjaxDataJavascriptInterface(this);
        // Each bridge is exposed to page script under the name its GetName returns.
        inWeb.addJavascriptInterface(_postAngularJSInterface, _postAngularJSInterface.GetName());

        _postDataJSInterface = new PostFormDataJavascriptInterface(this);
        inWeb.addJavascriptInterface(_postDataJSInterface, _postDataJSInterface.GetName());
    }

    @Override
    public final WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request)
    {
        AuthWebResourceRequest authRequest = new AuthWebResourceRequest(request);
        // Both bridges see every request, and each changes it only when it recognises it: the AJAX
        // bridge by a marker in the URL, the form bridge by a POST to its stored url.
        _postAngularJSInterface.intercept(authRequest);
        _postDataJSInterface.intercept(authRequest);

        WebResourceResponse response = shouldInterceptRequest(view, authRequest);
        // A null answer is passed straight back, so the WebView loads the request itself.
        if (response == null) return null;

        try
        {
            // Any failure while rewriting arrives here as a RuntimeException, is logged, and ends
            // in null, so the WebView falls back to its own loading.
            return injectIntercept(response, view.getContext());
        }
        catch (Exception ex)
        {
            LOGGING.LogMessage(LOG_GROUP, ex.toString());
        }
        return null;
    }

    private WebResourceResponse injectIntercept(WebResourceResponse inResponse, Context context)
    {
        String encoding = inResponse.getEncoding();
        String mimeType = inResponse.getMimeType();
        InputStream data = injectInterceptToStream(context, inResponse.getData(), mimeType, encoding);
        return new WebResourceResponse(mimeType, encoding, data);
    }

    private InputStream injectInterceptToStream(Context context, InputStream inputStream, String mimetype, String encoding)
    {
        InputStream inStream = null;
        try
        {
            byte[] content = CommonFunctions.consumeInputStream(inputStream);
            if (interceptType(mimetype))
            {
                // A null encoding makes the decoding throw, which ends in the null fallback above.
                String cont = _postAngularJSInterface.enableIntercept(context, content, encoding);
                // The AJAX bridge returns a String, so it is encoded again with the same charset
                // before the form bridge decodes it once more.
                byte[] contByte = cont.getBytes(encoding);
                cont = _postDataJSInterface.enableIntercept(context, contByte, encoding);
                contByte = cont.getBytes(encoding);
                inStream = new ByteArrayInputStream(contByte);
            } else {
                // The original stream has already been drained by the read above, so even
                // untouched bodies need a fresh stream.
                inStream = new ByteArrayInputStream(content);
            }
            return inStream;
        }
        catch (Exception e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    private static boolean interceptType(String contentType)
    {
        // Ignoring other data types then HTML
        if (contentType == null) return false;
        // This is a substring test, so a type such as text/html; charset=utf-8 also matches.
        if ( contentType.contains("text/html") ) return true;
        return false;
    }

    /**
     * This is the hook for subclasses; the base version serves nothing, which leaves every request
     * to the WebView.
     */
    public WebResourceResponse shouldInterceptRequest(WebView view, AuthWebResourceRequest request)
    {
        return null;
    }
}
