/*
 * Mutable holder for one cached response: path key, MIME type, encoding, status, reason, headers
 * and body bytes.
 */
package com.Qualenix.BGMobil.WebMethods.WebUtils;

import java.util.HashMap;
import java.util.Map;

public class WebCacheElement {
    public String webfileName;
    public String mimeType;
    public String encoding;
    public int statusCode;
    public String reasonPhrase;
    public Map<String, String> responseHeaders;
    public byte[] data;

    public WebCacheElement() {
        // The header map is created here so callers can put headers without a null check.
        responseHeaders = new HashMap<>();
    }
}
