package com.Qualenix.BGMobil.WebMethods.WebLogin;

import android.os.Bundle;

/**
 * Receives the result of a HagLoginService call.
 */
public interface IHagLoginCallback {
    /**
     * The fields of the JSON answer as strings, plus "calltype" holding the call's constant.
     */
    void onUrlServiceComplete(Bundle b);

    void onUrlServiceError(int statusCode, String error);
}
