/*
 * Receives the auth list download's outcome: a list, null, or notice of a broken list.
 */
package com.Qualenix.BGMobil.WebMethods.WebRestServices.CustomerList;

import java.util.List;

public interface IAuthListCallback
{
    void onReceivedAuthList(List<AuthElement> auths);
    void onBrokenAuthList();
}
