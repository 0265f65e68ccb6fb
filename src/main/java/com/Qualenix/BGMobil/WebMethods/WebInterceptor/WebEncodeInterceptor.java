package com.Qualenix.BGMobil.WebMethods.WebInterceptor;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Asks the portal for UTF-8 answers, the encoding MobilWebActivity hands every answer to the
 * WebView with (HttpBackgroundService asks the same of its servers).
 */
public class WebEncodeInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request().newBuilder()
                .header("Accept-Charset", "UTF-8")
                .build();
        return chain.proceed(request);
    }
}
