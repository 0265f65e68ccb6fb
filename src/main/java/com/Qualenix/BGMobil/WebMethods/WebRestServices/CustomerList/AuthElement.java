package com.Qualenix.BGMobil.WebMethods.WebRestServices.CustomerList;

import com.google.gson.annotations.SerializedName;

/**
 * Entry of the auth list, mapped from JSON by Gson
 */
public class AuthElement
{
    /**
     * Keys absent from the JSON leave the field null.
     */
    @SerializedName("auth")
    public String auth = null;
    @SerializedName("domain")
    public String domain = null;
    @SerializedName("url")
    public String url = null;
    @SerializedName("redirecturl")
    public String redirecturl = null;
    @SerializedName("key")
    public String key = null;
}
