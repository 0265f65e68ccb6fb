/*
 * Sends push-notification tokens to the server as JSON and tells the caller when a reply arrives.
 * SaveToken or UpdateToken builds a small JSON body and passes an operation name and that body to
 * execute, which hands both to doInBackground as params. The body is then posted to the base URL,
 * the fixed path and the operation name, with a bearer header built from the stored token. A reply
 * with data fires the callback, which receives no payload.
 */
package com.Qualenix.BGMobil.WebMethods.WebRestServices.Notification;

import android.content.Context;

import com.Qualenix.BGMobil.WebMethods.HttpBackgroundService;
import com.Qualenix.BGMobil.WebMethods.ServiceData;
import com.Qualenix.BGMobil.utils.LOGGING;

import org.json.JSONObject;

public class NotificationTokenHandler extends HttpBackgroundService {

    private INotificationTokenCallback callback;
    private String authToken;
    private String baseUrl;
    private String configUrl = "/api/NotificationToken/";

    public NotificationTokenHandler(Context context, INotificationTokenCallback callback, String baseUrl, String authToken) {
        super(context);
        this.callback = callback;
        this.baseUrl = baseUrl;
        this.authToken = authToken;
    }

    /**
     * The body looks like {"OldToken":…,"NewToken":…}. If building the JSON throws, the error is
     * only logged and no request is started.
     */
    public void UpdateToken(String oldToken, String newToken) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("OldToken", oldToken);
            obj.put("NewToken", newToken);
            execute("UpdateToken", obj.toString());

        } catch (Exception e) {
            LOGGING.LogMessage(getName(), "doInBackground exception:" + e.toString());
        }
    }

    /**
     * The body looks like {"NotificationToken":…} and is sent under the operation name
     * PostNotification.
     */
    public void SaveToken(String token) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("NotificationToken", token);
            execute("PostNotification", obj.toString());

        } catch (Exception e) {
            LOGGING.LogMessage(getName(), "doInBackground exception:" + e.toString());
        }
    }

    @Override
    protected ServiceData doInBackground(String... params) {
        try {
            // params[0] is the operation name and params[1] the JSON body, in the order given to
            // execute. With base URL B and operation UpdateToken, the request goes to
            // B/api/NotificationToken/UpdateToken.
            String operation = params[0];
            return postJsonData(baseUrl + configUrl + operation, "Bearer " + authToken, params[1], null);
        } catch (Exception e) {
            LOGGING.LogMessage(getName(), "doInBackground exception:" + e.toString());
        }
        return super.doInBackground(params);
    }


    @Override
    protected void onReceivedData(byte[] data, String tag) {
        // The callback fires for any received data; the response bytes themselves are not read.
        callback.onReceivedWebNotificationId();
    }


    @Override
    protected String getName() {
        return "NotificationTokenHandler";
    }
}
