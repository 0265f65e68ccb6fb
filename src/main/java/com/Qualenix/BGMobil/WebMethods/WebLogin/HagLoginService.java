package com.Qualenix.BGMobil.WebMethods.WebLogin;

import android.content.Context;
import android.os.Bundle;

import com.Qualenix.BGMobil.WebMethods.HttpBackgroundService;
import com.Qualenix.BGMobil.WebMethods.ServiceData;

import org.json.JSONObject;

import java.util.Iterator;

/**
 * Posts a form to the login site's token or revoke URL and reports the JSON answer to
 * IHagLoginCallback. Run with execute(url, formParameters, callType), where callType is LOGIN or
 * LOGOUT.
 */
public class HagLoginService extends HttpBackgroundService {
    public static final String LOGIN = "login";
    public static final String LOGOUT = "logout";

    private IHagLoginCallback callback;

    public HagLoginService(Context context, IHagLoginCallback callback) {
        super(context);
        this.callback = callback;
    }

    @Override
    protected ServiceData doInBackground(String... params) {
        return postData(params[0], null, params[1], params[2]);
    }

    /**
     * callType is the very constant the call was made with, so callers may compare it with ==.
     */
    @Override
    protected void onReceivedJsonObject(JSONObject jsonResult, String callType) {
        Bundle bundle = new Bundle();
        Iterator<String> keys = jsonResult.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            bundle.putString(key, jsonResult.optString(key));
        }
        bundle.putString("calltype", callType);
        callback.onUrlServiceComplete(bundle);
    }

    @Override
    protected void onError(int HttpResponseCode, String strMessage) {
        super.onError(HttpResponseCode, strMessage);
        callback.onUrlServiceError(HttpResponseCode, strMessage);
    }

    @Override
    protected String getName() {
        return "HagLoginService";
    }
}
