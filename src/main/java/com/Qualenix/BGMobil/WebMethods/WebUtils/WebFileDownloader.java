/*
 * Downloads one file in the background and hands its bytes to an optional callback. params[0] is
 * the URL, and params[1] goes to getData unchanged. That is the slot where WebConfigDownloader
 * passes its "Bearer "-prefixed token, so the caller supplies any prefix itself.
 */
package com.Qualenix.BGMobil.WebMethods.WebUtils;

import android.content.Context;

import com.Qualenix.BGMobil.WebMethods.HttpBackgroundService;
import com.Qualenix.BGMobil.WebMethods.ServiceData;
import com.Qualenix.BGMobil.utils.LOGGING;

public class WebFileDownloader extends HttpBackgroundService {
    private IWebFileDownloader callback;
    private String urlString = null;
    private static String DOWNLOADTYPE = "file_download";

    public WebFileDownloader(Context context, IWebFileDownloader callback) {
        super(context);
        this.callback = callback;
    }

    @Override
    protected ServiceData doInBackground(String... params) {
        try {
            // Both params must be present; a shorter array throws, which is logged before falling
            // back to the base class result.
            return getData(params[0], params[1], DOWNLOADTYPE);
        } catch (Exception ex) {
            LOGGING.LogMessage(getName(), "doInBackground exception:" + ex.toString());
        }
        return super.doInBackground(params);
    }

    @Override
    protected void onError(int resultCode, String errorMsg) {
        super.onError(resultCode, errorMsg);
    }

    @Override
    protected void onReceivedData(byte[] data, String tag) {
        // A null callback is allowed, and the downloaded bytes are then dropped.
        if (callback != null) {
            callback.onReceivedFile(data);
        }
    }


    @Override
    protected String getName() {
        return "WebFileDownloader";
    }
}
