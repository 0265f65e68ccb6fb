/*
 * Robolectric tests that hand RemoteMessage bundles straight to
 * BGFirebaseService.onMessageReceived and follow what happens next. The data is saved through
 * BGDataStorage, and a notification is posted whose tap opens Welcome. MobilWebActivity afterwards
 * loads a shownotification page built from that message. Welcome's launch with notification extras
 * is checked for creating the channel and saving those extras. The RecordingAnalytics shadow,
 * registered for the whole class, collects FirebaseAnalytics calls in one static list; the last
 * test reads it to see that HagActivity errors are logged before sign-in and not after signing in
 * to a customer whose config turns analytics off.
 */
package com.Qualenix.BGMobil;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.Qualenix.BGMobil.Activities.ErrorActivity;
import com.Qualenix.BGMobil.Activities.HagActivity;
import com.Qualenix.BGMobil.Activities.MobilWebActivity;
import com.Qualenix.BGMobil.Activities.PinSelectActivity;
import com.Qualenix.BGMobil.Activities.Welcome;
import com.Qualenix.BGMobil.DataStorage.BGDataStorage;
import com.Qualenix.BGMobil.DataStorage.BgDataNotification;
import com.Qualenix.BGMobil.Service.BGFirebaseService;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PushTest.RecordingAnalytics.class)
public class PushTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /**
     * Lets the test see what reaches FirebaseAnalytics, and passes every call on to it.
     */
    @Implements(FirebaseAnalytics.class)
    public static class RecordingAnalytics {
        /**
         * Static because Robolectric makes a shadow per FirebaseAnalytics instance and the tests
         * want every instance's calls in one place; it therefore outlives each test, which is why
         * setUp clears it. Entries read "event paramCount" or "property=value".
         */
        static final List<String> calls = new ArrayList<>();
        @RealObject
        private FirebaseAnalytics real;

        @Implementation
        protected void logEvent(String name, Bundle params) {
            // Only the event name and the number of parameter keys are kept, so an error event
            // whose bundle has seven keys is recorded as "android_bgm_log_error 7".
            calls.add(name + " " + params.keySet().size());
            // The @Direct methods of Analytics run FirebaseAnalytics' own body; calling
            // real.logEvent here would be routed back into this shadow and recurse.
            reflector(Analytics.class, real).logEvent(name, params);
        }

        @Implementation
        protected void setUserProperty(String name, String value) {
            calls.add(name + "=" + value);
            reflector(Analytics.class, real).setUserProperty(name, value);
        }
    }

    @ForType(FirebaseAnalytics.class)
    interface Analytics {
        @Direct
        void logEvent(String name, Bundle params);

        @Direct
        void setUserProperty(String name, String value);
    }

    @Before
    public void setUp() throws Exception {
        AppHost.newDevice();
        RecordingAnalytics.calls.clear();
    }

    /**
     * Builds one flat Bundle as FCM delivers it. With withNotification, gcm.n.e set to 1 makes
     * RemoteMessage.getNotification() return the gcm.n title and body; without it the message
     * carries only the data keys.
     */
    private static RemoteMessage message(boolean withNotification) {
        Bundle bundle = new Bundle();
        bundle.putString("from", "000000000000");
        if (withNotification) {
            bundle.putString("gcm.n.e", "1");
            bundle.putString("gcm.n.title", "Lønnsslipp");
            bundle.putString("gcm.n.body", "Lønnsslippen for desember er klar");
        }
        // These data keys shape the page opened later: MessageType Lonn, MessageData1 2026-12 and
        // MessageData2 7 become category=Lonn&data1=2026-12&data2=7 in the URL the first test
        // checks.
        bundle.putString("MessageType", "Lonn");
        bundle.putString("MessageText", "Lønnsslippen er klar");
        bundle.putString("MessageData1", "2026-12");
        bundle.putString("MessageData2", "7");
        return new RemoteMessage(bundle);
    }

    @Test
    public void aPushMessageIsStoredNotifiedAndOpensInThePortal() throws Exception {
        AppHost.openPortal("Demo Bedrift AS");
        // setupService builds the service and runs onCreate; onMessageReceived is then called
        // directly on the test thread, without FCM.
        Robolectric.setupService(BGFirebaseService.class).onMessageReceived(message(true));

        BgDataNotification stored = BGDataStorage.getData(app).GetNotificationData();
        assertEquals("Lonn", stored.messageType);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.default_notification_channel_id), notification.getChannelId());
        assertEquals("Lønnsslipp", shadowOf(notification).getContentTitle().toString());
        // The tap opens Welcome. The MobilWebActivity below is started with no extras, yet it is
        // expected to load the page for this message.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Welcome.class.getName(), tap.getComponent().getClassName());

        WebView webView = Robolectric.buildActivity(MobilWebActivity.class).setup().get().findViewById(R.id.webviewMobil);
        AppHost.waitUntil(() -> shadowOf(webView).getLastLoadedUrl() != null);
        assertTrue(shadowOf(webView).getLastLoadedUrl().endsWith("/account/shownotification?category=Lonn&data1=2026-12&data2=7"));
    }

    @Test
    public void aMessageWithoutNotificationGetsTheFallback() {
        Robolectric.setupService(BGFirebaseService.class).onMessageReceived(message(false));
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("No title", shadowOf(notification).getContentTitle().toString());
        assertEquals("no body", shadowOf(notification).getContentText().toString());

        // A notification without data is shown with its own title.
        Bundle bundle = new Bundle();
        bundle.putString("gcm.n.e", "1");
        bundle.putString("gcm.n.title", "Velkommen");
        Robolectric.setupService(BGFirebaseService.class).onMessageReceived(new RemoteMessage(bundle));
        notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Velkommen", shadowOf(notification).getContentTitle().toString());
    }

    @Test
    public void welcomeMakesTheChannelAndStoresNotificationExtras() {
        // Welcome is launched with Sender BGMobNotification and the message extras; setup alone is
        // expected to create the channel and copy MessageType and MessageData2 into BGDataStorage.
        Intent launch = new Intent(app, Welcome.class).putExtra("Sender", "BGMobNotification")
                .putExtra("MessageType", "Reise").putExtra("MessageData1", "a").putExtra("MessageData2", "b");
        Robolectric.buildActivity(Welcome.class, launch).setup();
        assertNotNull(notifications.getNotificationChannel(app.getString(R.string.default_notification_channel_id)));
        BgDataNotification stored = BGDataStorage.getData(app).GetNotificationData();
        assertEquals("Reise", stored.messageType);
        assertEquals("b", stored.messageData2);
    }

    @Test
    public void errorsReachAnalyticsUnlessTheCustomerTurnedItOff() throws Exception {
        // Before sign-in no config says otherwise, so errors are logged.
        HagActivity hag = AppHost.chooseCustomer(AppHost.openCustomerList(), "Fjordvik Bygg AS");
        // 250 characters: message1 is expected to hold 100 of them and message3 the last 50, which
        // fits 100-character pieces, 100 + 100 + 50 = 250.
        String longError = "x".repeat(250);
        hag.onUrlServiceError(500, longError);
        AppHost.next(hag, ErrorActivity.class);
        List<String> calls = RecordingAnalytics.calls;
        assertTrue(calls.toString(), calls.contains("message1=" + "x".repeat(100)));
        assertTrue(calls.toString(), calls.contains("message3=" + "x".repeat(50)));
        assertTrue(calls.toString(), calls.contains("os=Android"));
        assertTrue(calls.toString(), calls.contains("android_bgm_log_error 7"));

        // This customer's config turns analytics off.
        AppHost.authorize(hag);
        AppHost.next(hag, PinSelectActivity.class);
        // Drops the calls made so far, sign-in's included, so the empty check sees only what the
        // second error causes.
        calls.clear();
        hag.onUrlServiceError(500, longError);
        AppHost.next(hag, ErrorActivity.class);
        assertEquals(List.of(), calls);
    }
}
