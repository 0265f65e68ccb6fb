/*
 * Callback that SessionHandler's inactivity timer calls to log a session out.
 */
package com.Qualenix.BGMobil.common;

public interface LogoutListener
{
    void onSessionLogout();
}
