package com.Qualenix.BGMobil.WebMethods.WebPostDataClient;

import android.content.Context;
import android.net.Uri;
import android.webkit.JavascriptInterface;

import com.Qualenix.BGMobil.utils.CommonFunctions;
import com.Qualenix.BGMobil.utils.LOGGING;

import java.io.IOException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

/**
 * Holds the last form body sent by page script and attaches it to the next POST request to the
 * form's url. The bridge thread sets it and the interception thread takes it, each in one step.
 */
public class PostFormDataJavascriptInterface
{
    private static String LOG_GROUP = "PostDataJavaScriptInterface";
    /**
     * Static, so the asset is read once and shared by all instances.
     */
    private static String interceptHeader = null;
    private PostData postData = null;

    /**
     * The client argument is not kept.
     */
    public PostFormDataJavascriptInterface(AuthWebViewClient authWebViewClient)
    {

    }

    public String enableIntercept(Context context, byte[] content, String encoding) throws IOException
    {
        if (interceptHeader == null)
        {
            byte[] inter = CommonFunctions.consumeInputStream(context.getAssets().open( "postformintercept.html" ) );
            interceptHeader = new String(inter);
        }

        Document doc = Jsoup.parse(new String(content, encoding));
        doc.outputSettings().prettyPrint(true);
        Elements elements = doc.getElementsByTag("head");
        if (elements.size() > 0)
        {
            elements.get(0).prepend(interceptHeader);
        }
        return doc.toString();
    }

    @JavascriptInterface
    public synchronized void processFormData(String url, String data)
    {
        // Form data may hold credentials, so only the url is logged
        LOGGING.LogMessage(LOG_GROUP, "Url:" + url);
        // Only one form is pending at a time. A later call replaces an unconsumed earlier one.
        postData = new PostData();
        postData.url = url;
        postData.data = data;
    }

    public synchronized AuthWebResourceRequest intercept(AuthWebResourceRequest request)
    {
        // Non-POST requests, and POSTs to other urls, pass through untouched.
        if (request.getMethod().equalsIgnoreCase("POST"))
        {
            if (postData != null && request.getUrl().toString().equals(postData.url))
            {
                Uri url = request.getUrl();
                request.setPostData(url, postData.data, false, false);
                LOGGING.LogMessage(GetName(), "PostData Request : " + url.toString());
                // Cleared so the body goes to exactly one request.
                postData = null;
            }
        }
        return request;
    }

    public String GetName()
    {
        return "PostFormDataJavascriptInterface";
    }

    private class PostData
    {
        String url;
        String data;
    }
}
