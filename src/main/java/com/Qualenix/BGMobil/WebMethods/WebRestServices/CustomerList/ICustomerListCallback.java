/*
 * Receives a customer list download's outcome, tagged with the login environment it came from, or
 * notice that the list was malformed.
 */
package com.Qualenix.BGMobil.WebMethods.WebRestServices.CustomerList;

import com.Qualenix.BGMobil.WebMethods.WebLogin.HagLoginSite;

import java.util.List;

public interface ICustomerListCallback
{
    void onReceivedCustomerList(HagLoginSite.LoginEnvironment loginEnvironment, String environmentCode, List<CustomerElement> customers);
    void onBrokenCustomerList();
}
