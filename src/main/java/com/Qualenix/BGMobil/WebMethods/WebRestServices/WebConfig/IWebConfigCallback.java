/*
 * Outcomes reported by a web-config fetch: a parsed config or null, unusable data, or a service
 * error.
 */
package com.Qualenix.BGMobil.WebMethods.WebRestServices.WebConfig;

public interface IWebConfigCallback {

    void onReceivedWebConfig(WebConfigElement config);

    void onBrokenWebConfig();

    void onUrlServiceError(int resultCode, String errorMsg);
}
