/*
 * Plain holder for one customer's login and configuration values, whose public fields BgData reads
 * and writes directly; a new instance starts with empty strings and the Production environment.
 */
package com.Qualenix.BGMobil.DataStorage;

import com.Qualenix.BGMobil.WebMethods.WebLogin.HagLoginSite;

public class BgDataCustomer {
    public String customerName = "";
    public String refreshToken = "";
    public String accessToken = "";
    public String configString;
    public String webUrl = "";
    public String prefix = "";
    public String notificationToken;
    public HagLoginSite.LoginEnvironment loginEnvironment;

    public BgDataCustomer() {
        loginEnvironment = HagLoginSite.LoginEnvironment.Production;
    }
}
