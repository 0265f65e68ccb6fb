/*
 * Robolectric tests of sign-in through HagActivity against the StandInServer that
 * AppHost.newDevice returns for each test. The authorize page is checked for its URL and cookies.
 * An authorization code is then expected to end in stored tokens, a downloaded config and
 * PinSelectActivity, while launches marked redirectFromLogin use the stored refresh token and
 * stored config instead. Other tests check how refusals, denials, the gotoNative link and error
 * codes choose the next screen, and call HagLoginService directly to see which callback it uses.
 * The server's request log lets tests count config downloads.
 */
package com.Qualenix.BGMobil;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.Qualenix.BGMobil.Activities.CustomerActivity;
import com.Qualenix.BGMobil.Activities.ErrorActivity;
import com.Qualenix.BGMobil.Activities.HagActivity;
import com.Qualenix.BGMobil.Activities.MobilWebActivity;
import com.Qualenix.BGMobil.Activities.PinSelectActivity;
import com.Qualenix.BGMobil.Activities.SessionExpiredActivity;
import com.Qualenix.BGMobil.Activities.Welcome;
import com.Qualenix.BGMobil.DataStorage.BGDataStorage;
import com.Qualenix.BGMobil.DataStorage.BgData;
import com.Qualenix.BGMobil.WebMethods.WebLogin.HagLoginService;
import com.Qualenix.BGMobil.WebMethods.WebLogin.HagLoginSite;
import com.Qualenix.BGMobil.WebMethods.WebLogin.HagLoginSiteHandler;
import com.Qualenix.BGMobil.WebMethods.WebLogin.IHagLoginCallback;
import com.Qualenix.BGMobil.WebMethods.WebRestServices.WebConfig.WebConfigHandler;
import com.Qualenix.BGMobil.WebMethods.WebUtils.WebRoute;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = AppHost.newDevice();
    }

    /**
     * Launches HagActivity with redirectFromLogin set to true, the path the tests expect to sign
     * in from the stored refresh token rather than show the authorize page.
     */
    private HagActivity openFromLogin() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HagActivity.class).putExtra("redirectFromLogin", true);
        return Robolectric.buildActivity(HagActivity.class, intent).setup().get();
    }

    @Test
    public void codeFromTheAuthorizePageGivesTokensConfigAndPinChoice() throws Exception {
        HagActivity hag = AppHost.chooseCustomer(AppHost.openCustomerList(), "Demo Bedrift AS");
        String authorize = shadowOf((WebView) hag.findViewById(R.id.webviewHag)).getLastLoadedUrl();
        // The authorize URL must start at this server's address, so the login site the app uses
        // resolves to the local server.
        assertTrue(authorize, authorize.startsWith(server.url() + HagActivity.HAG_APP_OAUTH_URL + "?client_id="));
        // BGMOBIL is the state the server echoes on its redirect and the one the denial test sends
        // back.
        assertTrue(authorize, authorize.endsWith("&state=BGMOBIL"));
        // The login site gets each of the app's cookies, the authorize URL whole among them.
        List<String> cookies = Arrays.asList(CookieManager.getInstance().getCookie(server.url()).split("; "));
        for (String cookie : new String[]{"nativeBGM=1", "nativeLanguage=en", "nativePrefix=demo", "LoginURL=" + authorize}) {
            assertTrue(cookies.toString(), cookies.contains(cookie));
        }

        AppHost.authorize(hag);
        AppHost.next(hag, PinSelectActivity.class);
        BgData data = BGDataStorage.getData(hag);
        assertNotNull(data.GetAccessToken());
        assertNotNull(data.GetRefreshToken());
        // The stored config is JSON text. This customer's server entry has MOBIL_NOTIFIKASJONER
        // set to J, which IsNotificationsEnabled is expected to follow.
        assertTrue(data.GetConfig().contains("\"MOBIL_NOTIFIKASJONER\":\"J\""));
        // Log entries carry the whole request URI, so this matches only a GetConfig request sent
        // with no query string.
        assertTrue(server.requests().contains("GET /hrportal.demo/api/NativeConfig/GetConfig"));
        assertTrue(WebConfigHandler.GetInstance().IsNotificationsEnabled());
        // The config's BGTID_WEB is the portal URL plus /bgtid, and a page under it is expected to
        // have a route.
        assertNotNull(WebRoute.GetInstance().GetRoute(server.url() + "/hrportal.demo/bgtid/page"));
    }

    @Test
    public void fromLoginTheStoredRefreshTokenSignsInAndTheStoredConfigOpensThePortal() throws Exception {
        AppHost.signIn("Demo Bedrift AS");
        BgData data = BGDataStorage.getData(RuntimeEnvironment.getApplication());
        // The server removes a refresh token once it is used, so later sign-ins work only from the
        // new token the app stores; the not-equals check sees that swap.
        String oldRefreshToken = data.GetRefreshToken();
        // Counted before and after: an equal count shows the redirectFromLogin path reused the
        // stored config instead of downloading it again.
        int configDownloads = count("GET /hrportal.demo/api/NativeConfig/GetConfig");

        HagActivity hag = openFromLogin();
        AppHost.next(hag, MobilWebActivity.class);
        assertNotEquals(oldRefreshToken, data.GetRefreshToken());
        assertEquals(configDownloads, count("GET /hrportal.demo/api/NativeConfig/GetConfig"));
    }

    @Test
    public void refusedRefreshTokenOpensSessionExpired() throws Exception {
        AppHost.signIn("Demo Bedrift AS");
        // The server never issued this token, so it answers 400 invalid_grant, which the app is
        // expected to treat as an ended session.
        BGDataStorage.getData(RuntimeEnvironment.getApplication()).SetRefreshToken("revoked-or-unknown");
        AppHost.next(openFromLogin(), SessionExpiredActivity.class);
    }

    @Test
    public void deniedSignInClearsTokensAndShowsTheError() throws Exception {
        HagActivity hag = AppHost.chooseCustomer(AppHost.openCustomerList(), "Demo Bedrift AS");
        BgData data = BGDataStorage.getData(hag);
        // Set to "old" so that the null checks below show the denial cleared a token that was
        // present.
        data.SetAccessToken("old");
        HagLoginSite site = HagLoginSiteHandler.GetInstance().GetHagLogin(HagLoginSite.LoginEnvironment.Production);

        // An OAuth denial in the form the login site would send it: the redirect URL with
        // error=access_denied and the app's state.
        assertTrue(AppHost.redirect(hag, site.redirectUrl + "?error=access_denied&state=BGMOBIL"));
        ErrorActivity error = AppHost.next(hag, ErrorActivity.class);
        assertEquals("Sign-in was cancelled or could not be completed.", ((TextView) error.findViewById(R.id.errorMessage)).getText().toString());
        assertNull(data.GetAccessToken());
        assertNull(data.GetRefreshToken());
    }

    @Test
    public void gotoNativeOpensTheCustomerListAndBackOpensWelcome() throws Exception {
        HagActivity hag = AppHost.chooseCustomer(AppHost.openCustomerList(), "Nordlys Helse");
        assertTrue(AppHost.redirect(hag, server.url() + "/hrportal.nordlys/gotoNative"));
        AppHost.next(hag, CustomerActivity.class);
        hag.onBackPressed();
        AppHost.next(hag, Welcome.class);
    }

    @Test
    public void serviceErrorsOpenTheirScreens() throws Exception {
        HagActivity hag = AppHost.chooseCustomer(AppHost.openCustomerList(), "Demo Bedrift AS");
        // 401 is checked alone because it leads to SessionExpiredActivity; each status in the
        // table leads to ErrorActivity with its own message.
        hag.onUrlServiceError(401, "refused");
        AppHost.next(hag, SessionExpiredActivity.class);
        String[][] errors = {{"500", "The sign-in service failed."}, {"408", "Could not reach the server. Check your connection."},
                {"525", "A secure connection to the server failed."}};
        for (String[] error : errors) {
            hag.onUrlServiceError(Integer.parseInt(error[0]), "failed");
            ErrorActivity screen = AppHost.next(hag, ErrorActivity.class);
            assertEquals(error[1], ((TextView) screen.findViewById(R.id.errorMessage)).getText().toString());
        }
    }

    @Test
    public void loginServiceReportsTheAnswerOrTheStatus() throws Exception {
        HagLoginSite site = HagLoginSiteHandler.GetInstance().GetHagLogin(HagLoginSite.LoginEnvironment.Production);
        String tokenUrl = site.url + HagActivity.HAG_APP_OAUTH_TOKEN_URL;
        String form = "grant_type=refresh_token&client_id=" + site.clientId + "&client_secret=" + site.clientSecret + "&refresh_token=";
        int closedPort;
        // Binding port 0 gets a free port, and closing the socket at once leaves nothing listening
        // there, so the connection fails and the service is expected to report 408.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }

        // The callback gets only the status: 400, from the server's invalid_grant answer for an
        // unknown token.
        List<Object> results = call(tokenUrl, form + "unknown");
        assertEquals(List.of(400), results);
        results = call("http://127.0.0.1:" + closedPort + HagActivity.HAG_APP_OAUTH_TOKEN_URL, form + "unknown");
        assertEquals(List.of(408), results);

        AppHost.signIn("Fjordvik Bygg AS");
        String refreshToken = BGDataStorage.getData(RuntimeEnvironment.getApplication()).GetRefreshToken();
        // With a token from a real sign-in, the service calls onUrlServiceComplete with a Bundle
        // of the server's JSON fields; calltype is the same LOGIN string object that was passed to
        // execute.
        Bundle answer = (Bundle) call(tokenUrl, form + refreshToken).get(0);
        assertSame(HagLoginService.LOGIN, answer.getString("calltype"));
        assertFalse(answer.getString("access_token").isEmpty());
        assertEquals("bearer", answer.getString("token_type"));
    }

    /**
     * Runs one HagLoginService request and waits until either callback has added its result, a
     * Bundle on success or the Integer status on error. The list is returned as soon as it is
     * non-empty, and the tests expect exactly one element.
     */
    private List<Object> call(String url, String form) throws InterruptedException {
        List<Object> results = new ArrayList<>();
        new HagLoginService(RuntimeEnvironment.getApplication(), new IHagLoginCallback() {
            @Override
            public void onUrlServiceComplete(Bundle b) {
                results.add(b);
            }

            @Override
            public void onUrlServiceError(int statusCode, String error) {
                results.add(statusCode);
            }
        }).execute(url, form, HagLoginService.LOGIN);
        AppHost.waitUntil(() -> !results.isEmpty());
        return results;
    }

    private int count(String request) {
        int count = 0;
        for (String r : server.requests()) {
            count += r.equals(request) ? 1 : 0;
        }
        return count;
    }
}
