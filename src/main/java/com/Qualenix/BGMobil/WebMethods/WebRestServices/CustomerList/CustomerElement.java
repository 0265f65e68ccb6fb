/*
 * Holds one customer entry as Gson maps it from a JSON object; each field takes the key in its
 * annotation, and a key absent from the JSON leaves the field null.
 */
package com.Qualenix.BGMobil.WebMethods.WebRestServices.CustomerList;

import com.google.gson.annotations.SerializedName;

/**
 * Entry of the customer list, mapped from JSON by Gson
 */
public class CustomerElement
{
    @SerializedName("name")
    public String name = null;
    @SerializedName("prefix")
    public String prefix = null;
    @SerializedName("weburl")
    public String weburl = null;
    @SerializedName("hidden")
    public String hidden = null;
    @SerializedName("code")
    public String code = null;
    @SerializedName("auth")
    public String auth = null;
}
