/*
 * Callback contract for a finished token upload; its single method carries no data.
 */
package com.Qualenix.BGMobil.WebMethods.WebRestServices.Notification;

public interface INotificationTokenCallback {
    void onReceivedWebNotificationId();
}
