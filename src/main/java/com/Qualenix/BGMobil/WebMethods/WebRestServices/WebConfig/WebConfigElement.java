/*
 * Gson target for the config JSON: a version number and two string maps. Fields keep their
 * defaults when their keys are absent.
 */
package com.Qualenix.BGMobil.WebMethods.WebRestServices.WebConfig;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

public class WebConfigElement {
    @SerializedName("Version")
    public int version = 0;

    @SerializedName("CacheList")
    public HashMap<String, String> cacheList = null;

    @SerializedName("ConfigList")
    public HashMap<String, String> configList = null;

    /**
     * This field has no SerializedName; WebConfigDownloader fills it with the raw JSON after
     * parsing.
     */
    public String config = null;
}
