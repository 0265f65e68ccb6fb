/*
 * Downloads the native config JSON, parses it into a WebConfigElement and reports one outcome to
 * the callback. doInBackground fetches the base URL plus a fixed path with a bearer token. A JSON
 * object reply goes through onReceivedJsonObject, and ParseData feeds a given string through the
 * same parser. Failures become numeric codes that are passed to onError, which picks the callback
 * method.
 */
package com.Qualenix.BGMobil.WebMethods.WebRestServices.WebConfig;

import android.content.Context;

import com.Qualenix.BGMobil.WebMethods.HttpBackgroundService;
import com.Qualenix.BGMobil.WebMethods.ServiceData;
import com.Qualenix.BGMobil.utils.LOGGING;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import org.json.JSONObject;

public class WebConfigDownloader extends HttpBackgroundService {
    private IWebConfigCallback callback;
    private String baseUrl = null;
    /**
     * These tags travel with the data: the download path uses WEBCONFIG_DOWNLOAD and ParseData
     * uses WEBCONFIG_PARSE. The parser itself ignores the tag.
     */
    private static String WEBCONFIG_DOWNLOAD = "web_config_download";
    private static String WEBCONFIG_PARSE = "web_config_parse";
    private String configUrl = "/api/NativeConfig/GetConfig";

    public WebConfigDownloader(Context context, IWebConfigCallback callback) {
        super(context);
        this.callback = callback;
    }

    @Override
    protected ServiceData doInBackground(String... params) {
        try {
            // params[0] is the base URL and params[1] the raw token, which gets the "Bearer "
            // prefix here. The base URL is also kept in the field.
            baseUrl = params[0];
            return getData(baseUrl + configUrl, "Bearer " + params[1], WEBCONFIG_DOWNLOAD);
        } catch (Exception e) {
            LOGGING.LogMessage(getName(), "doInBackground exception:" + e.toString());
        }
        return super.doInBackground(params);
    }

    @Override
    protected void onReceivedJsonString(String result, String tag) {

        // A reply that arrives as a plain string rather than a JSON object counts as broken
        // config, under code 666.
        onError(666, "Error in data:" + result);
    }

    @Override
    protected void onReceivedJsonObject(JSONObject result, String datatype) {
        super.onReceivedJsonObject(result, datatype);
        try {

            GsonBuilder builder = new GsonBuilder();
            builder.setDateFormat("M/d/yy hh:mm a");
            Gson gsonObj = builder.create();
            String jsonString = result.toString();
            WebConfigElement elem = gsonObj.fromJson(jsonString, WebConfigElement.class);
            // A null parse result falls through to code 0 below, and onError reports that as
            // onReceivedWebConfig(null).
            if (elem != null) {
                // The raw JSON text is kept alongside the parsed fields.
                elem.config = jsonString;
                callback.onReceivedWebConfig(elem);
                return;

            }


        } catch (JsonSyntaxException ex) {
            onError(666, ex.toString());
            return;

        } catch (Exception ex) {
            onError(500, ex.toString());
            return;
        }
        //Unkown error
        onError(0, "Unknown error");
    }

    public void ParseData(String data) {
        try {
            LOGGING.LogMessage(getName(), "ParseData: " + data);
            // Text that is not a JSON object throws here and is reported as code 500, not 666.
            JSONObject obj = new JSONObject(data);
            onReceivedJsonObject(obj, WEBCONFIG_PARSE);
        } catch (Exception ex) {
            onError(500, ex.toString());
        }
    }

    @Override
    protected void onError(int resultCode, String errorMsg) {
        super.onError(resultCode, errorMsg);
        // Code 666 goes to onBrokenWebConfig. Code 401, which this class never raises itself, goes
        // to onUrlServiceError. Every other code, including 500 and 0, goes to
        // onReceivedWebConfig(null).
        if (resultCode == 666) {

            callback.onBrokenWebConfig();
        } else if (resultCode == 401) {
            callback.onUrlServiceError(resultCode, errorMsg);
        } else {
            callback.onReceivedWebConfig(null);
        }
    }

    @Override
    protected String getName() {
        return "WebConfigDownloader";
    }
}
