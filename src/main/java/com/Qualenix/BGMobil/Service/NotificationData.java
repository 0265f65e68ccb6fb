/*
 * Holds the fields Gson reads from a push message's data payload, each JSON key mapped to its
 * same-named string field.
 */
package com.Qualenix.BGMobil.Service;

import com.google.gson.annotations.SerializedName;

public class NotificationData {
    @SerializedName("MessageType")  public String MessageType;
    @SerializedName("MessageText")  public String MessageText;
    @SerializedName("MessageData1") public String MessageData1;
    @SerializedName("MessageData2") public String MessageData2;
}
