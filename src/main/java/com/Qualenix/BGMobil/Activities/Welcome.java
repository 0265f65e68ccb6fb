/*
 * Entry screen that decides from stored BgData whether the user is new or returning. First it
 * stops any session timer, shows the version, installs the Google security provider on older
 * Android, and creates the notification channel. It then stores data from a BGMobNotification
 * launch intent and requests a Firebase token. With no refresh token or an empty PIN, it wipes the
 * stored data and shows a language picker whose choice sets the app locale and relabels the
 * screen. Otherwise it routes the user to fingerprint or login.
 */
package com.Qualenix.BGMobil.Activities;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.Qualenix.BGMobil.DataStorage.BGDataStorage;
import com.Qualenix.BGMobil.DataStorage.BgData;
import com.Qualenix.BGMobil.DataStorage.BgDataNotification;
import com.Qualenix.BGMobil.R;
import com.Qualenix.BGMobil.Service.BGFirebaseService;
import com.Qualenix.BGMobil.common.CommonActivity;
import com.Qualenix.BGMobil.common.SessionHandler;
import com.Qualenix.BGMobil.utils.CommonFunctions;
import com.Qualenix.BGMobil.utils.LOGGING;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;

public class Welcome extends CommonActivity {
    public Context mContext;
    CommonFunctions commonFunctions;
    private BgData bgData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Stop existing session timer
        SessionHandler.stopTimer();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        this.commonFunctions = new CommonFunctions();
        this.mContext = this;

        LOGGING.LogImportant("Welcome", "Initiate welcome page ");
        updateVersionNumber();
        updateGoogleSecurity();

        bgData = BGDataStorage.getData(mContext);

        // Notification channels exist only from Android 8.0. Creating one on every launch is
        // allowed, because recreating a channel with the same id does not add a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = getString(R.string.default_notification_channel_id);
            String channelName = getString(R.string.default_notification_channel_name);
            NotificationManager notificationManager =
                    getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(new NotificationChannel(channelId,
                    channelName, NotificationManager.IMPORTANCE_LOW));
        }

        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            String sender = extras.getString("Sender");
            // Only extras whose "Sender" equals "BGMobNotification", ignoring case, are treated as
            // a notification launch; their three message fields are stored through BgData.
            if (sender != null && sender.equalsIgnoreCase("BGMobNotification")) {
                String messageType = extras.getString("MessageType");
                String messageData1 = extras.getString("MessageData1");
                String messageData2 = extras.getString("MessageData2");
                BgDataNotification bgDataNotification = new BgDataNotification(messageType, messageData1, messageData2);
                bgData.SetNotificationData(bgDataNotification);
            }

            // Every extra is logged, whether or not it came from a notification.
            for (String key : getIntent().getExtras().keySet()) {
                Object value = getIntent().getExtras().get(key);
                LOGGING.LogMessage("WELCOME", "Key: " + key + " Value: " + value);
            }
        }
        BGFirebaseService.requestToken();

        // A null or empty refresh token, or an empty PIN code, counts as setup not done. All
        // stored data is deleted before the first-time screen is shown.
        if (CommonFunctions.IsStringNullOrEmpty(bgData.GetRefreshToken()) || bgData.GetPinCode().isEmpty()) {
            bgData.DeleteData();

            final TextView textWelcome = findViewById(R.id.textWelcome);
            final TextView textLabel = findViewById(R.id.textView3);
            final TextView textInfo = findViewById(R.id.textView4);
            final Button btnText = findViewById(R.id.btnStart);
            RadioGroup radioGroup = findViewById(R.id.radioLanguage);

            // The checks match a substring of the current locale's text. A locale containing
            // neither "nb" nor "en" leaves no button checked and the locale unchanged.
            if (commonFunctions.getAppLocale(getResources()).toString().contains("nb")) {
                radioGroup.check(R.id.radio_norsk);
                setAppLocale("nb");
            }
            if (commonFunctions.getAppLocale(getResources()).toString().contains("en")) {
                radioGroup.check(R.id.radio_engelsk);
                setAppLocale("en");
            }

            radioGroup.setOnCheckedChangeListener(
                    new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(RadioGroup group, int checkedId) {
                            // A checked id other than the two language buttons changes no locale,
                            // but the labels below are still reloaded.
                            switch (checkedId) {
                                case R.id.radio_norsk:
                                    setAppLocale("nb");
                                    break;
                                case R.id.radio_engelsk:
                                    setAppLocale("en");
                                    break;
                            }
                            // Labels already on screen keep their old text, so each one is set
                            // again from its resource after the locale changes.
                            textWelcome.setText(R.string.welcome);
                            textLabel.setText(R.string.choose_language);
                            textInfo.setText(R.string.welcome_text);
                            btnText.setText(R.string.get_started);
                        }
                    });

        } else {
            if (bgData.GetWebUrl() != null) {
                LOGGING.LogImportant("Welcome", "Web url : " + bgData.GetWebUrl());
            }

            // The fingerprint screen needs both device support and the stored UseTouchId choice;
            // any other returning user goes to LoginActivity.
            if (commonFunctions.DoesPhoneHaveTouchId(mContext) && bgData.UseTouchId()) {
                GotoFingerPrintActivity();
            } else {
                GotoLoginActivity();
            }
        }
    }

    /**
     * On API 24 and lower, a repairable Play services problem shows the system error notification.
     * Unavailable Play services are logged as a message, and any other exception is logged as an
     * error. None of these stops the screen.
     */
    private void updateGoogleSecurity() {
        // Workaround for API 24 and lower.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N) {
            try {
                ProviderInstaller.installIfNeeded(this);
            } catch (GooglePlayServicesRepairableException e) {
                GoogleApiAvailability.getInstance().showErrorNotification(mContext, e.getConnectionStatusCode());
            } catch (GooglePlayServicesNotAvailableException e) {
                LOGGING.LogMessage("Welcome", "Failed to install play provider ");
            } catch (Exception e) {
                LOGGING.LogError("Welcome", "Failed to install play provider ");
            }
        }
    }

    /**
     * Applies the locale to this activity's resources and saves the code in BgData, so the choice
     * is kept as well as shown.
     */
    private void setAppLocale(String localeCode) {
        CommonFunctions.setAppLocale(localeCode, getResources());
        BgData bgData = BGDataStorage.getData(mContext);
        bgData.SetLocale(localeCode);
    }

    /**
     * Takes a View, as a layout click handler does, and only forwards to GotoCustomerActivity.
     */
    public void GotoHagActivity(View v) {
        GotoCustomerActivity();
    }

    public void GotoLoginActivity() {
        Intent i = new Intent(this, LoginActivity.class);
        startActivity(i);
    }

    /**
     * Adds the extra "isTouchIdSelected" set to true, which PinVerifyActivity's route to
     * FingerPrintActivity does not set.
     */
    public void GotoFingerPrintActivity() {
        Intent i = new Intent(this, FingerPrintActivity.class);
        i.putExtra("isTouchIdSelected", true);
        startActivity(i);
    }

    public void GotoCustomerActivity() {
        Intent i = new Intent(this, CustomerActivity.class);
        startActivity(i);
    }
}
