/*
 * Receives Firebase Cloud Messaging pushes and turns each one into a system notification that
 * opens the Welcome activity, with static helpers to fetch the instance token and subscribe to
 * topics. A message's data payload becomes a JSONObject, which Gson maps onto NotificationData.
 * When a notification payload is also present, the type and two data fields are saved into the
 * app's BgData before the notification is built. Every notification uses the same channel ID,
 * request code and notification ID, so each new push replaces the one already shown.
 */
package com.Qualenix.BGMobil.Service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.Qualenix.BGMobil.Activities.Welcome;
import com.Qualenix.BGMobil.DataStorage.BGDataStorage;
import com.Qualenix.BGMobil.DataStorage.BgData;
import com.Qualenix.BGMobil.DataStorage.BgDataNotification;
import com.Qualenix.BGMobil.R;
import com.Qualenix.BGMobil.utils.LOGGING;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import org.json.JSONObject;

public class BGFirebaseService extends FirebaseMessagingService {
    private static final String LOG_GROUP = "BGFirebaseService";

    /**
     * Filled asynchronously by requestToken once the instance-ID task succeeds; it stays null
     * until then, and getToken does not read it.
     */
    private static String token = null;

    /**
     * Reloaded from BGDataStorage for every message that carries both payloads, so it holds the
     * data loaded for the latest such message.
     */
    private BgData bgData = null;
    /**
     * Set to the application context at the start of each onMessageReceived call.
     */
    public Context mContext = null;

    public BGFirebaseService() {
    }

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        // Only logs the new token; the static token field is not updated here.
        LOGGING.LogMessage(LOG_GROUP, "New Token = " + s);
    }

    /**
     * Starts an asynchronous token fetch and returns at once; the result reaches the static token
     * field only later, inside the completion listener.
     */
    public static void requestToken() {
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            // On failure the field keeps whatever value it had before.
                            LOGGING.LogWarning(LOG_GROUP, "getInstanceId failed" + task.getException().toString());
                            return;
                        }

                        // Get new Instance ID token
                        token = task.getResult().getToken();

                        LOGGING.LogImportant(LOG_GROUP, "getInstanceId token : " + token);
                    }
                });
    }

    public static String getToken() {
        // Reads the token straight from FirebaseInstanceId rather than from the field filled by
        // requestToken.
        return FirebaseInstanceId.getInstance().getToken();
    }

    /**
     * Subscription is asynchronous and its outcome is only logged, so callers get no success or
     * failure signal.
     */
    public static void subscribeToChannel(final String strTopic) {
        FirebaseMessaging.getInstance().subscribeToTopic(strTopic)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        if (task.isSuccessful()) {
                            LOGGING.LogMessage(LOG_GROUP, "Firebase: Subscribed to topic : " + strTopic);
                        }
                        else
                            LOGGING.LogWarning(LOG_GROUP, "Firebase: Failed subscription to topic : " + strTopic);
                    }
                });
    }

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        mContext = getApplicationContext();
        LOGGING.LogImportant(LOG_GROUP, "From: " + remoteMessage.getFrom());

        JSONObject ojsData = null;

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            LOGGING.LogImportant(LOG_GROUP, "Message data payload: " + remoteMessage.getData());
            // FCM data values are strings, so the map becomes a flat JSONObject whose keys Gson
            // later matches against NotificationData's field names.
            ojsData = new JSONObject(remoteMessage.getData());
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null && ojsData != null) {
            bgData = BGDataStorage.getData(mContext);
            String strTitle = remoteMessage.getNotification().getTitle();
            String strBody = remoteMessage.getNotification().getBody();

            // Parsed once here for storage; showNotification parses the same JSON again for
            // display.
            NotificationData notiData = GetNotificationData(ojsData);

            // Only the type and the two data fields are stored; MessageText is used only for the
            // log line in showNotification.
            bgData.SetNotificationData(new BgDataNotification(notiData.MessageType, notiData.MessageData1, notiData.MessageData2));
            LOGGING.LogImportant(LOG_GROUP, "Message Notification Body: " + strBody);
            showNotification(strTitle, strBody, ojsData);
        }
        else if (remoteMessage.getNotification() != null) {
            // A notification without data only opens the app.
            showNotification(remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody(), new JSONObject());
        }
        else {
            showNotification("No title", "no body", ojsData);
        }
    }

    /**
     * Schedule a job using WorkManager.
     */
    private void scheduleJob() {
        OneTimeWorkRequest myWorkRequest = new OneTimeWorkRequest.Builder(MyWorker.class).build();
        WorkManager.getInstance().beginWith(myWorkRequest).enqueue();
    }

    private void handleNow() {
        LOGGING.LogImportant(LOG_GROUP, "Short lived task is done.");
    }

    /**
     * Only logs the token.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(String token) {
        LOGGING.LogMessage(LOG_GROUP, "Send token to server : " + token);
    }

    /**
     * Gson ignores keys with no matching field and leaves missing fields null. For example,
     * {"MessageType":"A","Other":"x"} yields MessageType A and null MessageText, MessageData1 and
     * MessageData2. The date pattern only affects Date fields, and NotificationData has none.
     */
    private NotificationData GetNotificationData(JSONObject jsonObject) {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.setDateFormat("M/d/yy hh:mm a");

        // Create a new Gson instance with Date format
        Gson gson = gsonBuilder.create();

        return gson.fromJson(jsonObject.toString(), NotificationData.class);
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param messageTitle FCM message title received.
     * @param messageBody FCM message body received.
     * @param ojs json object
     */
    private void showNotification(String messageTitle, String messageBody,
                                  JSONObject ojs) {
        // Exceptions from parsing or building, including the one a null ojs from the no-payload
        // branch causes, are caught and logged rather than passed back to onMessageReceived.
        try {
            NotificationData oNoti = GetNotificationData(ojs);
            if (oNoti != null) {
                showNotification(messageTitle, messageBody, oNoti);
            } else {
                LOGGING.LogMessage(LOG_GROUP, "showNotification could not convert notification class: " + ojs.toString());
            }
        }
        catch (JsonSyntaxException e) {
            LOGGING.LogMessage(LOG_GROUP, "showNotification json exception: " + e.toString());
        }
        catch (Exception e2) {
            LOGGING.LogMessage(LOG_GROUP, "showNotification exception: " + e2.toString());
        }
    }


    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param messageTitle FCM message title received.
     * @param messageBody FCM message body received.
     * @param data Notification object to use
     */
    private void showNotification(String messageTitle,  String messageBody, NotificationData data) {
        LOGGING.LogMessage(LOG_GROUP, "showNotification (data) : " + messageTitle + " / " + messageBody + " / " + data.MessageText);
        // FLAG_ACTIVITY_CLEAR_TOP clears any activities above an existing Welcome in the task
        // instead of stacking them under a new copy.
        Intent intent = new Intent(this, Welcome.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 is the same for every notification, and FLAG_ONE_SHOT lets the
        // PendingIntent fire only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);


        // The builder and the channel created below must use the same ID, or the notification is
        // not shown on Android 8.0 and later.
        String channelId = getString(R.string.default_notification_channel_id);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.bg_icon)
                        .setContentTitle(messageTitle)
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose ID already exists is allowed and does not reset the user's
            // settings, so this can run for every notification.
            NotificationChannel channel = new NotificationChannel(channelId,
                    "Channel human readable title",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        // ID 0 is reused for every notification, so a new push replaces the one already on screen
        // instead of adding another.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }


}
