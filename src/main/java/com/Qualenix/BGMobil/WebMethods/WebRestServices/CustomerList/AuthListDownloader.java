/*
 * Downloads the auth list and reports it through an IAuthListCallback. Download builds a
 * downloader and runs it. doInBackground looks up the production login site and fetches
 * /wa/native_auth.json below its url, falling back to the base class when no site is found or the
 * lookup throws. Gson maps the JSON array to AuthElement objects, which are passed on. Malformed
 * JSON leads to onBrokenAuthList, and any other failure leads to onReceivedAuthList with null.
 */
package com.Qualenix.BGMobil.WebMethods.WebRestServices.CustomerList;

import android.content.Context;

import com.Qualenix.BGMobil.WebMethods.HttpBackgroundService;
import com.Qualenix.BGMobil.WebMethods.ServiceData;
import com.Qualenix.BGMobil.WebMethods.WebLogin.HagLoginSite;
import com.Qualenix.BGMobil.WebMethods.WebLogin.HagLoginSiteHandler;
import com.Qualenix.BGMobil.utils.LOGGING;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class AuthListDownloader extends HttpBackgroundService
{
    /**
     * This is the same service name string that the customer list downloader uses.
     */
    private static String CUSTOMERLIST_SERVICENAME = "web_customerlist_download_";
    private static String WEB_FILE = "/wa/native_auth.json";

    private IAuthListCallback callback = null;

    public AuthListDownloader(Context context, IAuthListCallback in_cb)
    {
        super(context);
        callback = in_cb;
    }

    public static void Download(Context context, IAuthListCallback in_cb)
    {
        AuthListDownloader downloader = new AuthListDownloader(context, in_cb);
        downloader.execute();
    }

    @Override
    protected ServiceData doInBackground(String... params)
    {
        try
        {
            HagLoginSite hagLoginSite = HagLoginSiteHandler.GetInstance().GetHagLogin(HagLoginSite.LoginEnvironment.Production);
            if (hagLoginSite != null)
            {
                String url = hagLoginSite.url + WEB_FILE;
                return getData(url, null, CUSTOMERLIST_SERVICENAME);
            }
        } catch (Exception ex)
        {
            LOGGING.LogMessage(getName(), "doInBackground exception:" + ex.toString());
        }
        // This is reached when no production site exists or building the request threw, and
        // whatever the base class returns decides the outcome.
        return super.doInBackground(params);
    }

    @Override
    protected void onReceivedJsonString(String string, String location)
    {
        try
        {
            GsonBuilder gsonBuilder = new GsonBuilder();
            gsonBuilder.setDateFormat("M/d/yy hh:mm a");
            Gson gson = gsonBuilder.create();

            List<AuthElement> authElements = gson.fromJson(string, new TypeToken<ArrayList<AuthElement>>()
            {
            }.getType());
            // Gson returns null for empty input, which falls through to the code 0 error below.
            if (authElements != null) {
                callback.onReceivedAuthList(authElements);
                return;
            }
        } catch (JsonSyntaxException jse)
        {
            // 666 is the code that onError reads as a broken list.
            onError(666, jse.toString());
            return;
        } catch (Exception ex)
        {
            onError(500, ex.toString());
            return;
        }
        onError(0, "Unknown error");
    }

    @Override
    protected void onError(int errorCode, String errorString)
    {
        super.onError(errorCode, errorString);
        // Only 666 means broken; 500, 0 or any other code yields a null list, so callers must
        // handle null.
        if (errorCode == 666)
        {
            callback.onBrokenAuthList();
        } else
        {
            callback.onReceivedAuthList(null);
        }
    }

    @Override
    protected String getName()
    {
        return AuthListDownloader.class.getSimpleName();
    }
}
