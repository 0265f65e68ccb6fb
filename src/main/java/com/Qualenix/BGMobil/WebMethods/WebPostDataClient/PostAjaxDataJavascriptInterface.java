/*
 * Carries AJAX request bodies from page script to the intercepted request. enableIntercept
 * prepends a script from the asset postajaxintercept.html into the page head. Page script then
 * calls customAjax with an id and a body. Requests whose URL holds one of the two markers are
 * rewritten by intercept. The URL is split on the marker: the part before it is the real target,
 * and the part after it is the id whose stored body is attached and then dropped.
 */
package com.Qualenix.BGMobil.WebMethods.WebPostDataClient;

import android.content.Context;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;

import com.Qualenix.BGMobil.utils.CommonFunctions;
import com.Qualenix.BGMobil.utils.LOGGING;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

class PostAjaxDataJavascriptInterface
{
    private AuthWebViewClient mWebViewClient = null;
    /**
     * Because it is static, the asset is read once per process and shared by every instance; it is
     * decoded with the platform default charset.
     */
    private static String interceptHeader = null;
    /**
     * It is written on the script bridge thread and read on the interception thread, hence the
     * synchronized map; its keys are whatever ids page script chooses.
     */
    private Map<String, String> ajaxRequestContents = Collections.synchronizedMap(new HashMap<String, String>());
    private final String MARKER = "AJAXINTERCEPT";
    /**
     * Neither marker contains the other, so the two URL checks in intercept never both match.
     */
    private final String BLOBMARKER = "AJAXBLOBINTERCEPT";

    public PostAjaxDataJavascriptInterface(AuthWebViewClient authWebViewClient)
    {
        mWebViewClient = authWebViewClient;
    }

    public String enableIntercept(Context context, byte[] content, String encoding) throws IOException
    {
        if (interceptHeader == null)
        {
            byte[] inter = CommonFunctions.consumeInputStream(context.getAssets().open( "postajaxintercept.html" ) );
            interceptHeader = new String(inter);
        }

        // Bytes are decoded with the response's own encoding.
        Document doc = Jsoup.parse(new String(content, encoding));
        doc.outputSettings().prettyPrint(true);
        Elements elements = doc.getElementsByTag("head");
        if (elements.size() > 0)
        {
            // Only the first head element gets the script, placed before its existing children.
            elements.get(0).prepend(interceptHeader);
        }
        return doc.toString();
    }

    @JavascriptInterface
    public void customAjax(String id, String data)
    {
        addAjaxRequest(id, data);
    }

    void addAjaxRequest(String id, String data)
    {
        ajaxRequestContents.put(id, data);
    }

    public AuthWebResourceRequest intercept(AuthWebResourceRequest request)
    {
        if (isAjaxRequest(request))
        {
            String body = getRequestBody(request);
            Uri originalUri = getOriginalRequestUri(request, MARKER);
            // Plain AJAX bodies pass false as the third argument, and the blob branch below passes
            // true.
            request.setPostData(originalUri, body, false, true);
            LOGGING.LogMessage(GetName(), "Ajax Request : " + originalUri.toString());
        }
        else if (isAjaxBlobRequest(request))
        {
            String body = getRequestBody(request);
            Uri originalUri = getOriginalRequestUri(request, BLOBMARKER);
            request.setPostData(originalUri, body, true, true);
            LOGGING.LogMessage(GetName(), "Ajax BlobRequest : " + originalUri.toString());
        }
        return request;
    }

    private String getRequestBody(WebResourceRequest request)
    {
        String id = getAjaxRequestID(request);
        return getAjaxRequestBodyByID(id);
    }

    private boolean isAjaxRequest(WebResourceRequest request)
    {
        return request.getUrl().toString().contains(MARKER);
    }

    private boolean isAjaxBlobRequest(WebResourceRequest request)
    {
        return request.getUrl().toString().contains(BLOBMARKER);
    }

    private String getAjaxRequestID(WebResourceRequest request)
    {
        if (isAjaxRequest(request))
        {
            String[] segments = getUrlSegments(request, MARKER);
            // For a URL ending in saveAJAXINTERCEPT7, the split gives the target before the marker
            // and 7 as the id, so the id must follow the marker.
            return segments[1];
        } else if (isAjaxBlobRequest(request))
        {
            String[] segments = getUrlSegments(request, BLOBMARKER);
            return segments[1];
        }
        return null;
    }

    private Uri getOriginalRequestUri(WebResourceRequest request, String strMarker)
    {
        String[] segments = getUrlSegments(request, strMarker);
        return Uri.parse(segments[0]);
    }

    private String getAjaxRequestBodyByID(String strId)
    {
        // Each body is handed out once, and an id that was never stored or was already taken
        // yields null.
        String result = ajaxRequestContents.get(strId);
        ajaxRequestContents.remove(strId);
        return result;
    }

    private String[] getUrlSegments(WebResourceRequest request, String strMarker)
    {
        String urlString = request.getUrl().toString();
        // split treats the marker as a regular expression, but both markers are plain letters, so
        // they match literally.
        return urlString.split(strMarker);
    }

    public String GetName()
    {
        return "PostAjaxDataJavascriptInterface";
    }
}
