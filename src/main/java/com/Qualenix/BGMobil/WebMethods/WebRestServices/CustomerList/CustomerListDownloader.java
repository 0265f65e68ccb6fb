/*
 * Downloads a customer list for a chosen login environment and reports it through an
 * ICustomerListCallback, tagged with that environment. The caller names the environment, the file
 * path appended to that environment's site url, and an environment code that is echoed back
 * unchanged. doInBackground falls back to the base class when the environment has no site or the
 * lookup throws. Gson turns the JSON array into CustomerElement objects. Malformed JSON ends in
 * onBrokenCustomerList, and any other failure ends in onReceivedCustomerList with the environment
 * but a null code and list.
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

public class CustomerListDownloader extends HttpBackgroundService
{
    /**
     * This is the same service name string that the auth list downloader uses.
     */
    private static String CUSTOMERLIST_SERVICENAME = "web_customerlist_download_";

    private ICustomerListCallback callback = null;
    private String webFile;
    private HagLoginSite.LoginEnvironment loginEnvironment;
    private String environmentCode;

    public CustomerListDownloader(Context context, String in_webFile, HagLoginSite.LoginEnvironment in_loginEnvironment, String in_environmentCode, ICustomerListCallback in_cb)
    {
        super(context);
        loginEnvironment = in_loginEnvironment;
        webFile = in_webFile;
        environmentCode = in_environmentCode;
        callback = in_cb;
    }

    public static void Download(Context context, String in_webFile, HagLoginSite.LoginEnvironment in_loginEnvironment, String in_environmentCode, ICustomerListCallback in_cb)
    {
        CustomerListDownloader downloader = new CustomerListDownloader(context, in_webFile, in_loginEnvironment, in_environmentCode, in_cb);
        downloader.execute();
    }

    @Override
    protected ServiceData doInBackground(String... params)
    {
        try
        {
            HagLoginSite hagLoginSite = HagLoginSiteHandler.GetInstance().GetHagLogin(loginEnvironment);
            if (hagLoginSite != null)
            {
                // webFile is appended as given, with no separator added between it and the site
                // url.
                String url = hagLoginSite.url + webFile;
                return getData(url, null, CUSTOMERLIST_SERVICENAME);
            }
        } catch (Exception ex)
        {
            LOGGING.LogMessage(getName(), "doInBackground exception:" + ex.toString());
        }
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

            List<CustomerElement> customerElements = gson.fromJson(string, new TypeToken<ArrayList<CustomerElement>>()
            {
            }.getType());
            if (customerElements != null) {
                // environmentCode is only carried through to the callback and is never used to
                // build the request.
                callback.onReceivedCustomerList(loginEnvironment, environmentCode, customerElements);
                return;
            }
        } catch (JsonSyntaxException jse)
        {
            onError(666, jse.toString());
            return;
        } catch (Exception ex)
        {
            onError(500, ex.toString());
            return;
        }
        // This is reached when Gson yields null, for instance on empty input.
        onError(0, "Unknown error");
    }

    @Override
    protected void onError(int errorCode, String errorString)
    {
        super.onError(errorCode, errorString);
        if (errorCode == 666)
        {
            callback.onBrokenCustomerList();
        } else
        {
            // The environment is still passed, so the callback can tell which download failed,
            // while the code and the list are null.
            callback.onReceivedCustomerList(loginEnvironment, null, null);
        }
    }

    @Override
    protected String getName()
    {
        return CustomerListDownloader.class.getSimpleName();
    }
}
