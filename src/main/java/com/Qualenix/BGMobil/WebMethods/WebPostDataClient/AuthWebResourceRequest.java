package com.Qualenix.BGMobil.WebMethods.WebPostDataClient;

import android.net.Uri;
import android.webkit.WebResourceRequest;

import java.util.Map;

/**
 * The WebView's request, with the URL, method and body that a script bridge caught for it.
 * Everything else is read from the wrapped request.
 */
public class AuthWebResourceRequest implements WebResourceRequest {
    private WebResourceRequest request;
    private Uri url;
    private String method;
    private String postData = null;
    private boolean isBlob = false;
    private boolean useJson = false;

    public AuthWebResourceRequest(WebResourceRequest request) {
        this.request = request;
        this.url = request.getUrl();
        this.method = request.getMethod();
    }

    /**
     * Turns the request into a POST of data to url; useJson says whether data is JSON or a
     * url-encoded form.
     */
    public void setPostData(Uri url, String data, boolean isBlob, boolean useJson) {
        this.url = url;
        this.method = "POST";
        this.postData = data;
        this.isBlob = isBlob;
        this.useJson = useJson;
    }

    public String getPostData() {
        return postData;
    }

    public boolean useJson() {
        return useJson;
    }

    public boolean isBlob() {
        return isBlob;
    }

    @Override
    public Uri getUrl() {
        return url;
    }

    @Override
    public String getMethod() {
        return method;
    }

    @Override
    public boolean isForMainFrame() {
        return request.isForMainFrame();
    }

    @Override
    public boolean isRedirect() {
        return request.isRedirect();
    }

    @Override
    public boolean hasGesture() {
        return request.hasGesture();
    }

    @Override
    public Map<String, String> getRequestHeaders() {
        return request.getRequestHeaders();
    }
}
