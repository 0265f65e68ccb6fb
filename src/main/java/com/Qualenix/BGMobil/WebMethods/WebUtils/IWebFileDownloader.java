/*
 * Receives the bytes of a finished file download.
 */
package com.Qualenix.BGMobil.WebMethods.WebUtils;

public interface IWebFileDownloader {
    void onReceivedFile(byte[] data);
}
