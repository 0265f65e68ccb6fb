/*
 * Declares one callback that receives a boolean success flag when a fingerprint step completes.
 */
package com.Qualenix.BGMobil.Activities;

public interface IFFingerPrint {
    void CompletedFingerprint(boolean isSuccess);
}
