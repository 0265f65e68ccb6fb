package com.Qualenix.BGMobil;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import androidx.core.content.FileProvider;

import com.Qualenix.BGMobil.Activities.CustomerActivity;
import com.Qualenix.BGMobil.Activities.HagActivity;
import com.Qualenix.BGMobil.Activities.MobilWebActivity;
import com.Qualenix.BGMobil.Activities.PinSelectActivity;
import com.Qualenix.BGMobil.Activities.PinVerifyActivity;
import com.Qualenix.BGMobil.Activities.Welcome;

import com.Qualenix.BGMobil.DataStorage.BGDataStorage;
import com.Qualenix.BGMobil.WebMethods.WebLogin.HagLoginSite;
import com.Qualenix.BGMobil.WebMethods.WebLogin.HagLoginSiteHandler;
import com.Qualenix.BGMobil.WebMethods.WebRestServices.WebConfig.WebConfigHandler;
import com.Qualenix.BGMobil.WebMethods.WebUtils.WebCache;
import com.Qualenix.BGMobil.WebMethods.WebUtils.WebRoute;
import com.Qualenix.BGMobil.utils.AppConfig;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.AndroidKeyStoreProvider;
import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part: what the platform and the outside world give the app. It installs the keystore
 * stand-in, starts the stand-in server once and points the Production login site at it, and lets
 * tests start the app as a new process, on a new device, and follow its screens.
 */
public final class AppHost {
    private static StandInServer server;

    private AppHost() {
    }

    public static synchronized StandInServer start() throws Exception {
        AndroidKeyStoreProvider.install();
        if (server == null) {
            server = StandInServer.start();
            System.setProperty(AppConfig.PRODUCTION_LOGIN_URL_PROPERTY, server.url());
            HagLoginSite site = HagLoginSiteHandler.GetInstance().GetHagLogin(HagLoginSite.LoginEnvironment.Production);
            server.registerClient(site.clientId, site.clientSecret);
        }
        return server;
    }

    /**
     * A new device: no keys, and the app's process started afresh.
     */
    public static StandInServer newDevice() throws Exception {
        AndroidKeyStoreProvider.wipe();
        newProcess();
        return start();
    }

    /**
     * Ends the app's process and starts a new one: its in-memory state is dropped, and the
     * manifest's content providers are created, as the platform does before any screen opens.
     */
    @SuppressWarnings("unchecked")
    public static void newProcess() throws Exception {
        for (Class<?> type : new Class<?>[]{BGDataStorage.class, WebCache.class, WebConfigHandler.class, WebRoute.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        FirebaseApp.clearInstancesForTest();
        FirebaseInstanceId.clearInstancesForTest();
        Field fileProviderPaths = FileProvider.class.getDeclaredField("sCache");
        fileProviderPaths.setAccessible(true);
        ((Map<?, ?>) fileProviderPaths.get(null)).clear();

        Context context = RuntimeEnvironment.getApplication();
        PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PROVIDERS);
        for (ProviderInfo provider : info.providers) {
            Robolectric.buildContentProvider((Class<ContentProvider>) Class.forName(provider.name)).create(provider);
        }
    }

    /**
     * Runs the main looper until the condition holds, so background work can report back.
     */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /**
     * Waits for the screen that from starts next, and opens it.
     */
    public static <T extends Activity> T next(Activity from, Class<T> expected) throws InterruptedException {
        Intent intent = nextIntent(from);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /**
     * Welcome on a new install, then "Get started": the customer list once all its parts loaded.
     */
    public static CustomerActivity openCustomerList() throws Exception {
        Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
        welcome.findViewById(R.id.btnStart).performClick();
        CustomerActivity customers = next(welcome, CustomerActivity.class);
        waitUntil(() -> customers.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE);
        return customers;
    }

    /**
     * Taps the customer's row: the sign-in screen, with the authorize page loading.
     */
    public static HagActivity chooseCustomer(CustomerActivity customers, String name) throws Exception {
        ListView list = customers.findViewById(R.id.customerList);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (((Button) row.findViewById(R.id.name)).getText().toString().equals(name)) {
                row.findViewById(R.id.name).performClick();
                HagActivity hag = next(customers, HagActivity.class);
                waitUntil(() -> shadowOf((WebView) hag.findViewById(R.id.webviewHag)).getLastLoadedUrl() != null);
                return hag;
            }
        }
        throw new AssertionError("No customer " + name);
    }

    /**
     * What the WebView does with the authorize page: fetches it and hands the login site's
     * redirect to the web view client.
     */
    public static void authorize(HagActivity hag) throws Exception {
        WebView webView = hag.findViewById(R.id.webviewHag);
        HttpURLConnection connection = (HttpURLConnection) new URL(shadowOf(webView).getLastLoadedUrl()).openConnection();
        connection.setInstanceFollowRedirects(false);
        assertEquals(302, connection.getResponseCode());
        redirect(hag, connection.getHeaderField("Location"));
    }

    public static boolean redirect(HagActivity hag, String url) {
        WebView webView = hag.findViewById(R.id.webviewHag);
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request(url, "GET", true));
    }

    /**
     * A new user's sign-in from the app's start, up to the PIN choice.
     */
    public static PinSelectActivity signIn(String customer) throws Exception {
        HagActivity hag = chooseCustomer(openCustomerList(), customer);
        authorize(hag);
        return next(hag, PinSelectActivity.class);
    }

    /**
     * Types the digits into the screen's four PIN boxes, one box each.
     */
    public static void typePin(Activity activity, String pin) {
        int[] boxes = {R.id.pin1, R.id.pin2, R.id.pin3, R.id.pin4};
        for (int i = 0; i < 4; i++) {
            ((EditText) activity.findViewById(boxes[i])).setText(pin.substring(i, i + 1));
        }
    }

    /**
     * Sign-in, then PIN 1234 chosen and repeated: the confirmation screen, about to go on.
     */
    public static PinVerifyActivity choosePin(String customer) throws Exception {
        PinSelectActivity select = signIn(customer);
        typePin(select, "1234");
        PinVerifyActivity verify = next(select, PinVerifyActivity.class);
        typePin(verify, "1234");
        return verify;
    }

    /**
     * Sign-in and PIN setup on a phone without a fingerprint sensor: the portal screen.
     */
    public static MobilWebActivity openPortal(String customer) throws Exception {
        return next(choosePin(customer), MobilWebActivity.class);
    }

    /**
     * A request as the WebView hands it to its client.
     */
    public static WebResourceRequest request(String url, String method, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return method; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    public static Intent nextIntent(Activity from) throws InterruptedException {
        final Intent[] started = new Intent[1];
        waitUntil(() -> (started[0] = startedScreen(from)) != null);
        return started[0];
    }

    /**
     * The next screen started since the last look, or null; the platform's permission dialogs
     * (CameraWebHandler asks for the camera) are passed over.
     */
    public static Intent startedScreen(Activity from) {
        Intent intent;
        do {
            intent = shadowOf(from).getNextStartedActivity();
        } while (intent != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction()));
        return intent;
    }
}
