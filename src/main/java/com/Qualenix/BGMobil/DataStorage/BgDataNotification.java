/*
 * Carries a notification's type and two data strings; BgData keeps one instance in memory without
 * saving it.
 */
package com.Qualenix.BGMobil.DataStorage;

public class BgDataNotification {

    public String messageType;
    public String messageData1;
    public String messageData2;

    public BgDataNotification(String messageType, String messageData1, String messageData2) {
        this.messageType = messageType;
        this.messageData1 = messageData1;
        this.messageData2 = messageData2;
    }
}
