/*
 * Describes a selectable customer: its name, code, prefix, authentication and web addresses, and
 * login environment. All of these are set once through the constructor, and getCustomerName
 * returns the name.
 */
package com.Qualenix.BGMobil.DataStorage;

import com.Qualenix.BGMobil.WebMethods.WebLogin.HagLoginSite;

public class CustomerData {
    public String prefix;
    public String authUrl;
    public String name;
    public String code;
    public String webUrl;
    public HagLoginSite.LoginEnvironment loginEnvironment;

    public CustomerData (String name, String prefix, String authUrl, String webUrl, HagLoginSite.LoginEnvironment loginEnvironment, String code) {
        this.name = name;
        this.prefix = prefix;
        this.authUrl = authUrl;
        this.webUrl = webUrl;
        this.loginEnvironment = loginEnvironment;
        this.code = code;
    }

    public String getCustomerName() {
        return name;
    }
}
