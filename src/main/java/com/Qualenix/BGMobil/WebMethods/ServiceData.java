package com.Qualenix.BGMobil.WebMethods;

/**
 * Result of one HttpBackgroundService call. errorCode stays 0 when the call succeeded; callType is
 * the tag the call was made with and is handed back unchanged.
 */
public class ServiceData {
    public int errorCode;
    public int httpReturnCode;
    public byte[] data;
    public String callType;

    public ServiceData(String callType) {
        this.callType = callType;
    }
}
