/*
 * Base activity that shows errors, reports them to Firebase Analytics, toggles a progress bar and
 * fills a version footer. ShowError first sends the failure to analytics and then opens
 * ErrorActivity with the resolved message. The analytics path uses the context stored in onCreate,
 * so errors must be shown after creation. Every value sent to analytics is capped at 100
 * characters, and long ones are split across numbered keys.
 */
package com.Qualenix.BGMobil.common;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.Qualenix.BGMobil.Activities.ErrorActivity;
import com.Qualenix.BGMobil.DataStorage.BGDataStorage;
import com.Qualenix.BGMobil.DataStorage.BgData;
import com.Qualenix.BGMobil.R;
import com.Qualenix.BGMobil.WebMethods.WebRestServices.WebConfig.WebConfigHandler;
import com.Qualenix.BGMobil.utils.AppConfig;
import com.Qualenix.BGMobil.utils.CommonFunctions;
import com.google.firebase.analytics.FirebaseAnalytics;

public class CommonActivity extends AppCompatActivity {

    /**
     * Caps each analytics value. LogEntry cuts longer values and LogLongEntry splits them.
     */
    private static final int FIREBASE_LOG_LENGTH    = 100;
    private static final String LOG_ERROR           = "android_bgm_log_error";

    private Context mContext;
    private CommonFunctions commonFunctions = new CommonFunctions();
    private ProgressBar progressBar;

    private BgData bgCustomerData;
    private FirebaseAnalytics bgFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed by the analytics path, which reads stored data and the Firebase instance through
        // this context.
        mContext = this;
    }

    public void ReportError(String url, String customErrorCode, String customErrorMessage) {
    }

    /**
     * messageId is a string resource id. errorMessage goes only to analytics, never to the error
     * screen.
     */
    public void ShowError(int messageId, String url, String errorMessage)
    {
        LogErrorInAnalytics(url, errorMessage);

        Intent intent = new Intent(this, ErrorActivity.class);

        String errorMessageString = getString(messageId);
        if (errorMessageString != null) {
            intent.putExtra("errormessage", errorMessageString);
        }
        startActivity(intent);
    }


    private String GetErrorLogname(String baseString) {
        if (AppConfig.IsDebug()) {
            return "dev_" + baseString;
        }
        return baseString;
    }

    /**
     * Does nothing when analytics is disabled in the web config. The user-property writes inside
     * LogEntry and LogLongEntry also run in debug builds; only logEvent is skipped there.
     */
    private void LogErrorInAnalytics(String url, String errorMessage) {
        if (!WebConfigHandler.GetInstance().IsGoogleAnalyticsEnabled()) {
            return;
        }

        String logName = GetErrorLogname(LOG_ERROR);

        bgCustomerData = BGDataStorage.getData(mContext);
        String customerName = bgCustomerData.GetWebUrl();

        bgFirebaseAnalytics = FirebaseAnalytics.getInstance(mContext);

        Bundle bundle = new Bundle();
        LogEntry(bgFirebaseAnalytics, bundle, "customer", customerName);
        LogLongEntry(bgFirebaseAnalytics,bundle,  "message", errorMessage);
        LogEntry(bgFirebaseAnalytics, bundle, "version", GetVersionNumber());
        LogEntry(bgFirebaseAnalytics, bundle, "os", "Android");
        LogLongEntry(bgFirebaseAnalytics, bundle, "weburl", url );

        if (!AppConfig.IsDebug()) {
            bgFirebaseAnalytics.logEvent(logName, bundle);
        }
    }

    /**
     * Null values are skipped. A longer value keeps only its first 100 characters, so a
     * 130-character string is stored as its first 100.
     */
    private void LogEntry(FirebaseAnalytics firebaseAnalytics, Bundle bundle, String key, String values) {
        if (values != null) {
            if (values.length() > FIREBASE_LOG_LENGTH) {
                values = values.substring(0, FIREBASE_LOG_LENGTH);
            }

            bundle.putString(key, values);
            firebaseAnalytics.setUserProperty(key, values);
        }
    }

    /**
     * Strings under 100 characters go to key plus "1". Longer ones fill key1 to key3 with
     * 100-character slices, and anything past 300 characters is dropped. Example: 250 characters
     * give message1 (0-99), message2 (100-199) and message3 (200-249).
     */
    private void LogLongEntry(FirebaseAnalytics firebaseAnalytics, Bundle bundle, String key, String values) {
        if (values != null) {
            if (values.length() < FIREBASE_LOG_LENGTH) {
                LogEntry(firebaseAnalytics, bundle, key + "1", values);
            }
            else {
                int size = values.length();

                // Split into at most three numbered chunks of FIREBASE_LOG_LENGTH characters
                for(int index=0; index < 3; index++) {
                    if (size > index * FIREBASE_LOG_LENGTH) {
                        int endPos = (index + 1) * FIREBASE_LOG_LENGTH;

                        if (endPos > size) {
                            endPos = size;
                        }

                        String subSection = values.substring(index * FIREBASE_LOG_LENGTH, endPos);

                        String newKey = key + (index + 1);
                        bundle.putString(newKey, subSection);
                        firebaseAnalytics.setUserProperty(newKey, subSection);
                    }
                }
            }
        }
    }


    /**
     * Looks the bar up on every call, so it works with whichever layout is set. A layout without
     * that id is ignored.
     */
    protected void ShowProgressBar()
    {
        progressBar = findViewById(R.id.progressBar);

        if(progressBar !=null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }


    /**
     * INVISIBLE keeps the bar's space in the layout.
     */
    protected void HideProgressBar()
    {
        progressBar = findViewById(R.id.progressBar);

        if(progressBar !=null) {
            progressBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Example: version 1.2 and build 34 give "Version: 1.2 Build: 34". Build 0, which
     * GetBuildNumber returns on failure, is left out. A null version leaves the text starting with
     * " Build:".
     */
    protected void updateVersionNumber() {
        TextView versionView = findViewById(R.id.footerVersion);

        if(versionView != null) {
            String version = GetVersionNumber();
            int build = commonFunctions.GetBuildNumber(this);

            String text = "";
            if (version != null) {
                text = "Version: " + version;
            }

            if (build != 0) {
                text += " Build: " + build;
            }

            if (AppConfig.IsDebug()) {
                text += " (Debug)";
            }

            versionView.setText(text);
        }
    }
    protected String GetVersionNumber() {
        return commonFunctions.GetVersion(this);
    }

}
