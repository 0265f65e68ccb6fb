/*
 * Every request is logged and then routed by path in handle. authorize issues a code bound to the
 * client and redirect_uri; token trades that code, or a refresh token, for a new access and
 * refresh token; portal answers only for access tokens in the issued set. Codes and refresh tokens
 * are removed when used, so each works once and a refresh always brings a new refresh token, while
 * access tokens stay valid until revoked. The customer table is static, while codes, tokens and
 * the request log belong to one instance.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in, on this machine, for the servers the app talks to, which can't be reached here:
 * - the login site: OAuth authorize (redirects to redirect_uri with a fresh code and the state),
 *   token (for an issued code or refresh token, refused otherwise), revoke, and the customer list
 *   files that res/raw/native_auth.json names;
 * - the customer portals it lists, at <url>/hrportal.<prefix>: /api/NativeConfig/GetConfig,
 *   /api/NotificationToken/*, account pages, POST endpoints that answer from the body they
 *   receive, and /getformattachment (a PDF); only for a bearer token it issued, 401 otherwise.
 * Every answer is computed from the request and the codes and tokens it issued.
 */
public final class StandInServer {
    /**
     * The stand-in's customers per list file: name, prefix, hidden, code, notifications and
     * analytics setting (J/N).
     */
    private static final Map<String, String[][]> CUSTOMER_LISTS = new HashMap<>();

    static {
        CUSTOMER_LISTS.put("/wa/native_customers.json", new String[][]{
                {"Demo Bedrift AS", "demo", null, null, "J", "J"},
                {"Fjordvik Bygg AS", "fjordvik", null, null, "N", "N"},
                {"Nordlys Helse", "nordlys", null, null, "J", "N"},
                {"Lukket Kunde AS", "lukket", "true", null, "N", "N"},
                {"Prosjekt Polaris", "polaris", null, "polaris7", "N", "J"}});
        CUSTOMER_LISTS.put("/wa/native_customers_test.json", new String[][]{
                {"Testkunde AS", "testkunde", null, null, "J", "J"}});
    }

    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;
    private final Map<String, String> clientSecrets = new ConcurrentHashMap<>();
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    private final Set<String> accessTokens = ConcurrentHashMap.newKeySet();
    private final Set<String> refreshTokens = ConcurrentHashMap.newKeySet();
    private final Map<String, String> notificationTokens = new ConcurrentHashMap<>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    private StandInServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static StandInServer start() throws IOException {
        return new StandInServer();
    }

    public void stop() {
        server.stop(0);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Lets an OAuth client sign users in, as registering the app at the login site does.
     */
    public void registerClient(String clientId, String clientSecret) {
        clientSecrets.put(clientId, clientSecret);
    }

    /**
     * The push token last stored for the user of an access token, or null.
     */
    public String notificationToken(String accessToken) {
        return notificationTokens.get(accessToken);
    }

    /**
     * "METHOD path?query" of every request received, oldest first, as a server's access log.
     */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            String path = exchange.getRequestURI().getPath();
            if (path.endsWith("/oauth/authorize")) {
                authorize(exchange);
            } else if (path.endsWith("/oauth/token")) {
                token(exchange);
            } else if (path.endsWith("/oauth/revoke")) {
                revoke(exchange);
            } else if (path.startsWith("/wa/")) {
                customerList(exchange, path);
            } else if (path.startsWith("/hrportal.") && path.indexOf('/', 1) > 0) {
                int slash = path.indexOf('/', 1);
                portal(exchange, path.substring("/hrportal.".length(), slash), path.substring(slash));
            } else {
                send(exchange, 404, "text/plain", "Not found: " + path);
            }
        } catch (RuntimeException e) {
            send(exchange, 500, "text/plain", e.toString());
        } finally {
            exchange.close();
        }
    }

    private void authorize(HttpExchange exchange) throws IOException {
        Map<String, String> query = decodeForm(exchange.getRequestURI().getRawQuery());
        String clientId = query.get("client_id");
        String redirectUri = query.get("redirect_uri");
        if (!clientSecrets.containsKey(clientId) || !"code".equals(query.get("response_type"))
                || redirectUri == null || !redirectUri.startsWith(url() + "/")) {
            send(exchange, 400, "text/plain", "invalid_request");
            return;
        }
        String code = newSecret();
        codes.put(code, clientId + " " + redirectUri);
        String location = redirectUri + (redirectUri.contains("?") ? "&" : "?") + "code=" + code
                + "&state=" + URLEncoder.encode(query.getOrDefault("state", ""), "UTF-8");
        exchange.getResponseHeaders().set("Location", location);
        send(exchange, 302, "text/plain", "");
    }

    private void token(HttpExchange exchange) throws IOException {
        Map<String, String> form = decodeForm(readBody(exchange));
        String clientId = form.get("client_id");
        if (clientId == null || !form.getOrDefault("client_secret", "").equals(clientSecrets.get(clientId))) {
            send(exchange, 401, "application/json", "{\"error\":\"invalid_client\"}");
            return;
        }
        boolean granted;
        String grantType = form.getOrDefault("grant_type", "");
        if (grantType.equals("authorization_code")) {
            String code = form.getOrDefault("code", "");
            granted = (clientId + " " + form.get("redirect_uri")).equals(codes.remove(code));
        } else if (grantType.equals("refresh_token")) {
            granted = refreshTokens.remove(form.getOrDefault("refresh_token", ""));
        } else {
            granted = false;
        }
        if (!granted) {
            send(exchange, 400, "application/json", "{\"error\":\"invalid_grant\"}");
            return;
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("access_token", newToken(accessTokens));
        answer.addProperty("refresh_token", newToken(refreshTokens));
        answer.addProperty("token_type", "bearer");
        // expires_in promises 3600 seconds, but nothing here ever expires an access token, refresh
        // token or code, whereas an OAuth 2.0 server stops accepting a token after its lifetime.
        answer.addProperty("expires_in", 3600);
        answer.addProperty("scope", form.get("scope"));
        send(exchange, 200, "application/json", answer.toString());
    }

    private void revoke(HttpExchange exchange) throws IOException {
        Map<String, String> form = decodeForm(readBody(exchange));
        String token = form.getOrDefault("token", "");
        boolean revoked = refreshTokens.remove(token) | accessTokens.remove(token);
        send(exchange, 200, "application/json", "{\"revoked\":" + revoked + "}");
    }

    private void customerList(HttpExchange exchange, String path) throws IOException {
        String[][] customers = CUSTOMER_LISTS.get(path);
        if (customers == null) {
            send(exchange, 404, "text/plain", "Not found: " + path);
            return;
        }
        List<Map<String, String>> list = new ArrayList<>();
        for (String[] customer : customers) {
            Map<String, String> element = new HashMap<>();
            element.put("name", customer[0]);
            element.put("prefix", customer[1]);
            element.put("weburl", url() + "/hrportal." + customer[1]);
            element.put("hidden", customer[2]);
            element.put("code", customer[3]);
            element.put("auth", "Production");
            list.add(element);
        }
        send(exchange, 200, "application/json", gson.toJson(list));
    }

    private void portal(HttpExchange exchange, String prefix, String path) throws IOException {
        String[] customer = findCustomer(prefix);
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String accessToken = authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : "";
        if (customer == null) {
            send(exchange, 404, "text/plain", "No portal: " + prefix);
            return;
        }
        if (!accessTokens.contains(accessToken)) {
            send(exchange, 401, "text/plain", "Unauthorized");
            return;
        }

        String portalUrl = url() + "/hrportal." + prefix;
        String method = exchange.getRequestMethod();
        if (path.equals("/api/NativeConfig/GetConfig")) {
            Map<String, String> configList = new HashMap<>();
            configList.put("MOBIL_NOTIFIKASJONER", customer[4]);
            configList.put("GOOGLE_ANALYTICS_CONFIGURATION", customer[5]);
            configList.put("BGTID_WEB", portalUrl + "/bgtid");
            configList.put("BGTID_NATIVE", "https://" + exchange.getRequestHeaders().getFirst("Host") + "/hrportal." + prefix + "/native");
            Map<String, Object> config = new HashMap<>();
            config.put("Version", 1);
            config.put("CacheList", new HashMap<String, String>());
            config.put("ConfigList", configList);
            send(exchange, 200, "application/json", gson.toJson(config));
        } else if (path.startsWith("/api/NotificationToken/") && method.equals("POST")) {
            JsonObject body = gson.fromJson(readBody(exchange), JsonObject.class);
            String newToken = path.endsWith("/UpdateToken") ? body.get("NewToken").getAsString() : body.get("NotificationToken").getAsString();
            notificationTokens.put(accessToken, newToken);
            send(exchange, 200, "application/json", "{\"NotificationToken\":\"" + newToken + "\"}");
        } else if (path.equalsIgnoreCase("/getformattachment")) {
            exchange.getResponseHeaders().set("Content-Type", "application/pdf");
            sendBytes(exchange, 200, pdf("Attachment " + exchange.getRequestURI().getRawQuery()));
        } else if (method.equals("POST")) {
            JsonObject echo = new JsonObject();
            echo.addProperty("path", path);
            echo.addProperty("contentType", exchange.getRequestHeaders().getFirst("Content-Type"));
            echo.addProperty("body", readBody(exchange));
            send(exchange, 200, "application/json", echo.toString());
        } else if (path.endsWith(".js")) {
            send(exchange, 200, "application/javascript", "// " + prefix + path + "\n");
        } else {
            // Answers in UTF-8 when asked to, else in HTTP's default ISO-8859-1.
            String acceptCharset = exchange.getRequestHeaders().getFirst("Accept-Charset");
            Charset charset = acceptCharset != null && acceptCharset.toUpperCase().contains("UTF-8") ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1;
            Map<String, String> query = decodeForm(exchange.getRequestURI().getRawQuery());
            String html = "<html><head><title>" + customer[0] + "</title></head><body><h1>" + customer[0] + "</h1>"
                    + "<p>Side: " + path + "</p><p>Språk: " + query.getOrDefault("userLanguage", "nb-NO") + "</p></body></html>";
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=" + charset.name());
            sendBytes(exchange, 200, html.getBytes(charset));
        }
    }

    private static String[] findCustomer(String prefix) {
        for (String[][] customers : CUSTOMER_LISTS.values()) {
            for (String[] customer : customers) {
                if (customer[1].equals(prefix)) {
                    return customer;
                }
            }
        }
        return null;
    }

    /**
     * A one-page PDF that shows the given text.
     */
    private static byte[] pdf(String text) {
        String content = "BT /F1 18 Tf 72 720 Td (" + text.replace("(", "").replace(")", "") + ") Tj ET";
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.length; i++) {
            offsets.add(pdf.length());
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) {
            pdf.append(String.format("%010d 00000 n \n", offset));
        }
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    private String newSecret() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder secret = new StringBuilder();
        for (byte b : bytes) {
            secret.append(String.format("%02x", b));
        }
        return secret.toString();
    }

    private String newToken(Set<String> issued) {
        String token = newSecret();
        issued.add(token);
        return token;
    }

    private static Map<String, String> decodeForm(String form) throws IOException {
        Map<String, String> values = new HashMap<>();
        if (form != null) {
            for (String pair : form.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    values.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
                }
            }
        }
        return values;
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int read; (read = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, read);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=utf-8");
        sendBytes(exchange, status, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void sendBytes(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
