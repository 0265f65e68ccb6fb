package com.Qualenix.BGMobil.WebMethods.WebLogin;

/**
 * One OAuth login site: where to sign in, where it redirects back to, the cookie domain and the
 * app's client credentials there.
 */
public class HagLoginSite {

    /**
     * BgData stores the id, so ids must stay stable.
     */
    public enum LoginEnvironment {
        Production(0),
        LocalHost(1);

        private final int id;

        LoginEnvironment(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }

        /**
         * An unknown id falls back to Production, the default of a new customer.
         */
        public static LoginEnvironment fromId(int id) {
            for (LoginEnvironment environment : values()) {
                if (environment.id == id) {
                    return environment;
                }
            }
            return Production;
        }
    }

    public LoginEnvironment environment;
    public String url;
    public String redirectUrl;
    public String urlSuffix;
    public String clientId;
    public String clientSecret;

    public HagLoginSite(LoginEnvironment environment, String url, String urlSuffix, String clientId, String clientSecret) {
        this.environment = environment;
        this.url = url;
        // HagActivity treats a redirect to this page without a code as a failed sign-in.
        this.redirectUrl = url + "/wa/mobile.html";
        this.urlSuffix = urlSuffix;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
    }
}
