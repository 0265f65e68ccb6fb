/*
 * Answers web requests from memory instead of the network by building android.webkit responses
 * from stored bytes. At construction it loads bundled raw resources into a list keyed by
 * lowercased path, and AutoAddToCache can append downloaded responses later. GetFromCache wraps a
 * matching entry in a WebResourceResponse. Lookups scan the list in insertion order, ignore case
 * and stop at the first match. The shared instance from GetInstance keeps the context of its first
 * call, which FillCache needs to open resources.
 */
package com.Qualenix.BGMobil.WebMethods.WebUtils;

import android.content.Context;
import android.os.Build;
import android.webkit.WebResourceResponse;

import com.Qualenix.BGMobil.R;
import com.Qualenix.BGMobil.utils.AppConfig;
import com.Qualenix.BGMobil.utils.LOGGING;
import com.google.android.gms.common.util.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class WebCache {
    private static WebCache instance;
    /**
     * Entries are appended and searched linearly, and only RemoveFromCache takes any out, so the
     * list keeps growing as AutoAddToCache adds paths.
     */
    private List<WebCacheElement> cache;
    private Context context;

    /**
     * The constructor is public, so callers can also create separate caches beside the shared
     * instance. Each construction reads every bundled resource below into memory.
     */
    public WebCache(Context context) {
        this.context = context;
        cache = new ArrayList<>();
        FillCache();
    }

    /**
     * The context from the first call is kept. Later calls return the same object and ignore their
     * argument.
     */
    public static WebCache GetInstance(Context context) {
        if (instance == null) {
            instance = new WebCache(context);
        }
        return instance;
    }

    /**
     * Keys are plain path strings, and a lookup matches only when the caller passes the same path
     * in any letter case. Insertion lowercases them, so "/Scripts/postLoad" is stored as
     * "/scripts/postload".
     */
    public void FillCache() {

        //JavaScript
        AddResourceToCache("/scripts/Angular/angular.min.js", R.raw.js_angular_min);
        AddResourceToCache("/scripts/Angular/angular-animate.min.js", R.raw.js_angular_animate_min);
        AddResourceToCache("/scripts/Angular/angular-aria.min.js", R.raw.js_angular_aria_min);
        AddResourceToCache("/scripts/Angular/angular-locale_nb-NO.js", R.raw.js_angular_locale_nb_no);
        AddResourceToCache("/scripts/Angular/angular-route.min.js", R.raw.js_angular_route_min);
        AddResourceToCache("/scripts/Angular/angular-touch.min.js", R.raw.js_angular_touch_min);
        AddResourceToCache("/scripts/Angular/angular-element-validator.js", R.raw.js_angular_element_validator);
        AddResourceToCache("/scripts/Angular/ng-modal.js", R.raw.js_ng_modal);

        // Extensionless paths like these are only ever added here, because ShouldCache rejects a
        // path with no dot, so AutoAddToCache can never add them.
        AddResourceToCache("/scripts/angular-bundle", R.raw.js_angular_bundle);
        AddResourceToCache("/scripts/jquery", R.raw.js_jquery);
        AddResourceToCache("/scripts/jquery-ui-bundle", R.raw.js_jquery_ui_bundle);
        AddResourceToCache("/scripts/jquery-ui-datepicker-bundle", R.raw.js_jquery_ui_datepicker_bundle);
        AddResourceToCache("/Scripts/postLoad", R.raw.js_postload);
        AddResourceToCache("/scripts/imagezoom", R.raw.js_imagezoom);
        AddResourceToCache("/scripts/common", R.raw.js_common);
        AddResourceToCache("/scripts/timepicker-bundle", R.raw.js_timepicker_bundle);


        //StyleFiles
        AddCssToCache("/Content/scss/style", R.raw.css_style);
        AddCssToCache("/Content/scss/ng-modal.css", R.raw.css_ng_modal);
        AddCssToCache("/Content/css/jquery-ui.css", R.raw.css_jquery_ui);
        AddCssToCache("/content/css/jquery-ui/jquery-ui-bundle", R.raw.css_jquery_ui_bundle);
        AddCssToCache("/style/timepicker-bundle", R.raw.css_timepicker_bundle);
        AddCssToCache("/style/angular-bundle", R.raw.css_angular_bundle);
        AddCssToCache("/style/imagezoom", R.raw.css_imagezoom);


        //Fonts
        AddResourceToCache("/Content/fonts/ss-gizmo.woff", R.raw.font_ss_gizmo);
        AddResourceToCache("/Content/fonts/icomoon-qualenix.woff", R.raw.font_icomoon_qualenix);

        //Images
        AddImageToCache("/Content/fav/android-chrome-48x48.png", R.raw.img_android_chrome_48x48);
        AddImageToCache("/Content/fav/android-chrome-144x144.png", R.raw.img_android_chrome_144x144);
        AddImageToCache("/Content/fav/android-chrome-36x36.png", R.raw.img_android_chrome_36x36);
        AddImageToCache("/Content/fav/android-chrome-72x72.png", R.raw.img_android_chrome_72x72);
        AddImageToCache("/Content/fav/android-chrome-192x192.png", R.raw.img_android_chrome_192x192);
        AddImageToCache("/Content/fav/android-chrome-96x96.png", R.raw.img_android_chrome_96x96);
        AddImageToCache("/Content/fav/favicon.png", R.raw.img_favicon);
        AddImageToCache("/Content/fav/favicon-16x16.png", R.raw.img_favicon_16x16);
        AddImageToCache("/Content/fav/favicon-194x194.png", R.raw.img_favicon_194x194);
        AddImageToCache("/Content/fav/favicon-32x32.png", R.raw.img_favicon_32x32);
        AddImageToCache("/Content/fav/favicon-96x96.png", R.raw.img_favicon_96x96);

        //Kindis
        AddCssToCache("/Kindis/Triton/css/triton/qualenix.css", R.raw.tid_css_qualenix);
        AddCssToCache("/Kindis/Triton/css/fonts/fontawesome/css/font-awesome.css", R.raw.tid_css_font_awesome);
        AddCssToCache("/Kindis/Triton/css/triton/webfonts/ss-gizmo.css", R.raw.tid_css_ss_gizmo);
        AddCssToCache("/Kindis/Triton/css/triton/style.css", R.raw.tid_css_style);

        AddResourceToCache("/Kindis/triton/css/fonts/fontawesome/fonts/fontawesome-webfont.woff2", R.raw.tid_font_fontawesome_webfont);
        AddResourceToCache("/Kindis/js/script.js", R.raw.tid_js_script);
        AddResourceToCache("/Kindis/triton/css/fonts/icomoon-qualenix.woff", R.raw.tid_font_icomoon_qualenix);
        AddResourceToCache("/Kindis/js/LocationChecker.js", R.raw.tid_js_locationchecker);

        AddResourceToCache("/Kindis/triton/js/jquery-1.10.2.min.js", R.raw.tid_js_jquery_1_10_2_min);
        AddResourceToCache("/Kindis/jquery/js/jquery-ui-1.10.3.custom.min.js", R.raw.tid_js_jquery_ui_1_10_3_custom_min);

        // This JSON entry also gets no MIME type, only the UTF-8 encoding.
        AddResourceToCache("/wa/native_auth.json", R.raw.native_auth);


        AppConfig.IsDebug();


    }

    //region Add to cache methods

    private void AddResourceToCache(String url, int fileId) {
        // A null MIME type is passed on to WebResourceResponse unchanged.
        AddWebResourceToCache(url, fileId, null, "UTF-8");
    }

    private void AddCssToCache(String url, int fileId) {
        AddWebResourceToCache(url, fileId, "text/css", "UTF-8");
    }

    private void AddImageToCache(String url, int fileId) {
        AddWebResourceToCache(url, fileId, "image/png", null);
    }

    /**
     * The last parameter is stored as the response encoding, despite its name. If the resource
     * cannot be read, a warning is logged and the element is still added with null data.
     */
    private void AddWebResourceToCache(String url, int fileId, String mimeType, String contentType) {
        WebCacheElement cacheElement = new WebCacheElement();
        cacheElement.webfileName = url.toLowerCase();
        cacheElement.encoding = contentType;
        cacheElement.mimeType = mimeType;
        cacheElement.statusCode = 200; //OK
        cacheElement.reasonPhrase = "OK";
        // Only bundled entries get this header; auto-added entries keep the empty map. The header
        // reaches the response only on API 21 and up.
        cacheElement.responseHeaders.put("Access-Control-Allow-Origin", "*");

        try {
            InputStream is = context.getResources().openRawResource(fileId);
            cacheElement.data = IOUtils.toByteArray(is);
            is.close();

        } catch (Exception ex) {
            LOGGING.LogWarning("Mobil", "getWebResourceResponseFromAsset failed : " + cacheElement.webfileName + " => " + ex.toString());
        }

        cache.add(cacheElement);
    }

    /**
     * Accepts only 2xx codes and paths whose text after the last dot is js, woff, css, json, png
     * or jpg, matched case-sensitively. For example, ("/a/b.css", 200) gives true, while
     * ("/a/b.CSS", 200) gives false. ("/a/b.css?v=2", 200) gives false because the suffix is
     * "css?v=2", and any 304 gives false.
     */
    private boolean ShouldCache(String url, int statusCode) {
        if (statusCode < 200 || statusCode >= 300) {
            LOGGING.LogWarning("Mobil", "Not cache file. Download was not successful : " + url + " => Status:" + statusCode);
            return false;
        }

        // split takes a regex, hence the escaped dot, and it drops trailing empty parts. So
        // "/scripts/jquery" and "/a/file." both give one part and return false with no log, and
        // "/v1.2/file" yields the suffix "2/file".
        String[] fileNameArr = url.split("\\.");

        if (fileNameArr.length > 1) {
            String fileType = fileNameArr[fileNameArr.length - 1];

            switch (fileType) {
                case "js":
                case "woff":
                case "css":
                case "json":
                case "png":
                case "jpg":
                    return true;
            }
            LOGGING.LogWarning("Mobil", "Not cache file. Wrong filetype : " + url + " => FileType:" + fileType);
        }


        return false;
    }

    /**
     * Returns true when the URL passes ShouldCache and is either already cached or now stored, so
     * true does not mean this call added it. The stream is read only for a new URL. A read failure
     * logs a warning and returns false without adding anything.
     */
    public boolean AutoAddToCache(String url, int statusCode, String reason, String mimeType, String contentType, InputStream inputStream) {

        if (!ShouldCache(url, statusCode)) {
            return false;
        }

        try {
            if (!IsInCache(url)) {

                WebCacheElement cacheElement = new WebCacheElement();
                cacheElement.webfileName = url.toLowerCase();
                cacheElement.encoding = contentType;
                cacheElement.mimeType = mimeType;
                cacheElement.statusCode = statusCode;
                cacheElement.reasonPhrase = reason;
                cacheElement.data = IOUtils.toByteArray(inputStream);
                cache.add(cacheElement);
            }
            return true;
        } catch (Exception ex) {
            LOGGING.LogWarning("Mobil", "AutoAddToCache failed : " + url + " => " + ex.toString());
            return false;
        }
    }

    /**
     * Follows the same rules as the stream overload, but stores the buffer array itself, so later
     * writes to it show in cached responses. Nothing here catches exceptions.
     */
    public boolean AutoAddToCache(String url, int statusCode, String reason, String mimeType, String contentType, byte[] buffer) {
        if (!ShouldCache(url, statusCode)) {
            return false;
        }

        if (!IsInCache(url)) {
            WebCacheElement cacheElement = new WebCacheElement();
            cacheElement.webfileName = url.toLowerCase();
            cacheElement.encoding = contentType;
            cacheElement.mimeType = mimeType;
            cacheElement.statusCode = statusCode;
            cacheElement.reasonPhrase = reason;
            cacheElement.data = buffer;
            cache.add(cacheElement);
        }
        return true;
    }

    //endregion

    //region Availabilty methods

    public WebCacheElement GetElementFromCache(String url) {

        WebCacheElement selectedElement = null;
        url = url.toLowerCase();

        // The scan returns the first match or null. For example, "/SCRIPTS/JQUERY" finds the entry
        // stored as "/scripts/jquery".
        for (WebCacheElement element : cache) {
            if (element.webfileName.equalsIgnoreCase(url)) {
                selectedElement = element;
                break;
            }
        }

        return selectedElement;
    }

    /**
     * Returns null both when nothing matches and when the matching entry cannot be turned into a
     * response, so callers cannot tell the two apart.
     */
    public WebResourceResponse GetFromCache(String url) {
        WebCacheElement cacheElement = GetElementFromCache(url);

        if (cacheElement != null) {
            return getWebResourceResponseFromElement(cacheElement);
        }

        return null;
    }

    public void RemoveFromCache(String url) {
        url = url.toLowerCase();

        for (WebCacheElement element : cache) {
            if (element.webfileName.equalsIgnoreCase(url)) {
                // Breaking right after the remove ends the for-each before its iterator touches
                // the changed list. Only the first matching entry is removed.
                cache.remove(element);
                break;
            }
        }
    }

    /**
     * Both AutoAddToCache overloads call this to avoid a second entry for the same path in any
     * letter case.
     */
    private boolean IsInCache(String url) {
        return GetElementFromCache(url) != null;
    }

    //endregion

    //region Get Response from cacheElement

    public WebResourceResponse getWebResourceResponseFromElement(WebCacheElement cacheElement) {
        try {
            // A null data array, left by a failed resource read, throws here; the catch logs it
            // and returns null.
            ByteArrayInputStream byteStream = new ByteArrayInputStream(cacheElement.data);
            // Status code, reason phrase and headers exist only in the API 21 constructor. Older
            // devices receive only the MIME type, encoding and data.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                return new WebResourceResponse(cacheElement.mimeType, cacheElement.encoding, cacheElement.statusCode, cacheElement.reasonPhrase, cacheElement.responseHeaders, byteStream);
            } else {
                return new WebResourceResponse(cacheElement.mimeType, cacheElement.encoding, byteStream);
            }
        } catch (Exception ex) {
            LOGGING.LogWarning("Mobil", "getWebResourceResponseFromAsset failed : " + cacheElement.webfileName + " => " + ex.toString());
            return null;
        }
    }

    //endregion
}
