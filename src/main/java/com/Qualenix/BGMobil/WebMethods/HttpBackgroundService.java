/*
 * Base AsyncTask for HTTP calls. The request methods block, so they belong in doInBackground,
 * whose base version returns null. The ServiceData they return reaches onPostExecute on the main
 * thread, which maps its error code to onError or passes the body to onReceivedData. The body is
 * parsed as a JSON object for onReceivedJsonObject, falling back to onReceivedJsonString, and a
 * null body goes to onReceivedEmptyObject; subclasses override these hooks. Each request first
 * looks its URL path up in WebCache, and every fresh result is offered back to the cache.
 */
package com.Qualenix.BGMobil.WebMethods;

import android.content.Context;
import android.os.AsyncTask;

import com.Qualenix.BGMobil.WebMethods.WebUtils.WebCache;
import com.Qualenix.BGMobil.WebMethods.WebUtils.WebCacheElement;
import com.Qualenix.BGMobil.utils.AppConfig;
import com.Qualenix.BGMobil.utils.LOGGING;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import javax.net.ssl.SSLHandshakeException;

import okhttp3.MediaType;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpBackgroundService  extends AsyncTask<String, Void, ServiceData> {
    private static String SEND_METHOD_POST = "POST";
    private static String SEND_METHOD_GET = "GET";

    /**
     * Used for the WebCache instance and the debug-user lookup.
     */
    private Context ctx = null;

    public static String CONTENT_TYPE_FORM = "application/x-www-form-urlencoded";
    public static String CONTENT_TYPE_JSON = "application/json";

    public HttpBackgroundService(Context ctxToUse) {
        super();
        ctx = ctxToUse;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }


    /**
     * Empty by default; a subclass overrides it to use a JSON object response.
     */
    protected void onReceivedJsonObject(JSONObject jsonResult, String callType) {

    }
    /**
     * A null body goes to onReceivedEmptyObject; otherwise the bytes are decoded with the platform
     * default charset and parsed. For example, {"ok":true} reaches onReceivedJsonObject, while
     * [1,2] or plain text raises JSONException and goes to onReceivedJsonString.
     */
    protected void onReceivedData(byte[] dataAsBytes, String callType) {
        if(dataAsBytes == null) {
            onReceivedEmptyObject(callType);
        } else {
            String strData = new String(dataAsBytes);

            try {
                JSONObject jsonObject = new JSONObject(strData);
                LOGGING.LogMessage("HttpBackgroundService:" + getName(), "onReceivedData => onReceivedJsonObject:" + requestUrl);
                onReceivedJsonObject(jsonObject, callType);
            }
            catch (JSONException e) {
                // A JSONException thrown inside a subclass's onReceivedJsonObject also lands in
                // this string fallback.
                LOGGING.LogMessage("HttpBackgroundService:" + getName(), "onReceivedData => onReceivedJsonString:" + requestUrl);
                onReceivedJsonString(strData, callType);
            }
            catch (Exception e2) {
                LOGGING.LogError("HttpBackgroundService:" + getName(), "Exception => onReceivedData:" + e2.toString());
                // Any other exception, from parsing or from the subclass handler, is reported as
                // error 408.
                onError(408, "Json convert error");
            }
        }
    }
    /**
     * By default, a body that is not a JSON object counts as an error and is reported with code
     * 666 and the text; subclasses that expect plain text or arrays override this.
     */
    protected void onReceivedJsonString(String strJson, String callType) {
        onError(666,"onReceivedData => onReceivedJsonString:" + strJson);
    }
    protected void onReceivedEmptyObject(String callType) {

    }

    /**
     * Written by performPostCall on the background thread and read by onReceivedData on the main
     * thread, only for log text.
     */
    private String requestUrl;

    /**
     * Only logs by default; subclasses override it to react to failures.
     */
    protected void onError(int HttpResponseCode, String strMessage) {
        LOGGING.LogWarning(getName(), "onError : Code = " + HttpResponseCode + " => " + strMessage);
    }

    protected String getName() { return "HttpBackgroundService"; }

    @Override
    protected ServiceData doInBackground(String... params) {
        // Returning null here makes onPostExecute report error 408 unless a subclass overrides
        // this method.
        return null;
    }

    @Override
    protected void onPostExecute(ServiceData data) {
        super.onPostExecute(data);

        if(data != null) {
            // Codes 1 to 4 are failures; any other errorCode value falls to the default branch and
            // is treated as a received body.
            switch (data.errorCode) {
                case ERROR_SSL_HANDSHAKE:
                    onError(525,"SSL Handshake Failed");
                    break;
                case ERROR_UNKNOWN_EXCEPTION:
                    onError(408,"Unknown error occured");
                    break;
                // The status code itself becomes the onError code; for example, a 404 response
                // calls onError(404, "Page returned : 404").
                case ERROR_HTTP_RETURNCODE:
                    if(data.httpReturnCode == 400)
                        onError(400, "Page returned : " + data.httpReturnCode);
                    else
                        onError(data.httpReturnCode, "Page returned : "  + data.httpReturnCode);
                    break;
                case ERROR_HTTP_COULDNOTCONNECT:
                    onError(408, "Could not connect to server");
                    break;
                default:
                    onReceivedData(data.data, data.callType);
                    break;
            }
        }
        else
            onError(408,"Service data is null");
    }

    /**
     * These instance constants can serve as case labels because they are final ints with constant
     * initializers.
     */
    private final int ERROR_SSL_HANDSHAKE = 1;
    private final int ERROR_UNKNOWN_EXCEPTION = 2;
    private final int ERROR_HTTP_RETURNCODE = 3;
    private final int ERROR_HTTP_COULDNOTCONNECT = 4;

    MediaType MEDIA_TYPE = MediaType.parse("application/json");

    /**
     * All four request methods share performPostCall. The JSON variants send application/json,
     * postData sends a form body, and getData sends a GET with no body.
     */
    public ServiceData postJsonData(String urlParameter, String userPass, JSONObject oParams, String callType) {
        return performPostCall(urlParameter, SEND_METHOD_POST, userPass, oParams.toString(), callType, CONTENT_TYPE_JSON);
    }
    public ServiceData postJsonData(String urlParameter, String userPass, String strData, String callType) {
        return performPostCall(urlParameter, SEND_METHOD_POST, userPass, strData, callType, CONTENT_TYPE_JSON);
    }
    public ServiceData postData(String urlParameter, String userPass, String strData, String callType) {
        return performPostCall(urlParameter, SEND_METHOD_POST, userPass, strData, callType, CONTENT_TYPE_FORM);
    }
    public ServiceData getData(String urlParameter, String userPass, String callType) {
        return performPostCall(urlParameter, SEND_METHOD_GET, userPass, null, callType, CONTENT_TYPE_FORM);
    }
    /**
     * Blocks until the response is read, so it must run off the main thread, where Android would
     * throw NetworkOnMainThreadException. A null callType is replaced by getName().
     */
    private ServiceData performPostCall(String requestURL, String sendMethod, String userPass, String strData, String callType, String contentType ) {
        HttpURLConnection urlConnection = null;

        if(callType == null)
            callType = getName();

        ServiceData serviceData = new ServiceData(callType);

        String response = "";
        String strPath = "";

        try {
            requestUrl = requestURL;
            URL url = new URL(requestURL);
            strPath = url.getPath();

            // The lookup passes only the URL path, without query or body; a hit returns the stored
            // status and bytes without opening a connection.
            WebCacheElement cachedData = WebCache.GetInstance(ctx).GetElementFromCache(strPath);
            if(cachedData != null) {
                try {
                    LOGGING.LogMessage("Mobil", "Load resource from cache : " + url);
                    serviceData.httpReturnCode = cachedData.statusCode;
                    serviceData.data = cachedData.data;
                    return serviceData;
                } catch (Exception e) {

                }
            }

            urlConnection = (HttpURLConnection) url.openConnection();

            // The identity comparison matches because every caller passes the SEND_METHOD_POST
            // constant itself; only a POST with a body enables output.
            if(strData != null && sendMethod == SEND_METHOD_POST) {
                urlConnection.setDoOutput(true);
            }
            urlConnection.setRequestMethod(sendMethod);
            urlConnection.setRequestProperty("Accept-Charset", "UTF-8");

            urlConnection.setRequestProperty("Content-Type", contentType );
            // userPass is sent as the whole Authorization header value, and the log line below
            // prints <hidden> in its place.
            if (userPass != null)
                urlConnection.setRequestProperty("Authorization",userPass);

            String debug_user = AppConfig.GetDebugUser(ctx);
            if(debug_user != null) {
                urlConnection.setRequestProperty("LOCALUSER",debug_user);
            }

            LOGGING.LogImportant(  "HttpBackgroundService:" + getName(), "Url: " + requestURL + " (Data: " + strData + ") (Authorization:" + (userPass != null ? "<hidden>" : null) + ")");
            // Connect and read each get 15 seconds; exceeding either throws
            // SocketTimeoutException, which maps to ERROR_HTTP_COULDNOTCONNECT.
            urlConnection.setReadTimeout(15000); // milliseconds
            urlConnection.setConnectTimeout(15000); // milliseconds
            urlConnection.connect();

            // The body is written only for a POST with data, after connect().
            if(strData != null && sendMethod == SEND_METHOD_POST) {
                DataOutputStream dataOutputStream = new DataOutputStream(urlConnection.getOutputStream());
                dataOutputStream.writeBytes(strData);
                dataOutputStream.flush();
                dataOutputStream.close();
            }

            // Only 200 counts as success; any other status, including other 2xx codes, is recorded
            // as ERROR_HTTP_RETURNCODE together with the server's reason text.
            serviceData.httpReturnCode = urlConnection.getResponseCode();
            if (serviceData.httpReturnCode == 200) {
                try {
                    // Retrieve the response body as an InputStream.
                    serviceData.data = GetData(urlConnection.getInputStream());
                    response = urlConnection.getResponseMessage();
                } catch (IOException e) {
                    // A failure while reading the body marks the call as an unknown error but
                    // keeps the 200 status.
                    serviceData.errorCode = ERROR_UNKNOWN_EXCEPTION;
                    e.printStackTrace();
                } finally {
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                }
            }
            else {
                response = urlConnection.getResponseMessage();
                LOGGING.LogImportant(  "HttpBackgroundService:" + getName(), "Error[" + serviceData.httpReturnCode + "] message: " + response);
                serviceData.errorCode = ERROR_HTTP_RETURNCODE;
            }
        } catch (SSLHandshakeException e) {
            // TLS or certificate failures map to code 525 in onPostExecute.
            serviceData.errorCode = ERROR_SSL_HANDSHAKE;
            e.printStackTrace();
            LOGGING.LogError("HttpBackgroundService:" + getName(), "SSL handshake error : " + requestURL);
        } catch (SocketTimeoutException e) {
            // Timeouts map to 408 with the could-not-connect message.
            serviceData.errorCode = ERROR_HTTP_COULDNOTCONNECT;
            e.printStackTrace();
            LOGGING.LogWarning("HttpBackgroundService:" + getName(), "Could not connect to : " + requestURL);
        } catch (Exception e) {
            // Anything else, including a malformed URL, maps to 408 with the unknown-error
            // message.
            serviceData.errorCode = ERROR_UNKNOWN_EXCEPTION;
            e.printStackTrace();
            LOGGING.LogError("HttpBackgroundService:" + getName(), "Unknown exception : " + requestURL);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        // Runs after every outcome that did not come from the cache, passing the path, status,
        // reason text and body. If the URL could not be parsed, the path is still empty; whether
        // an entry is stored is up to WebCache.
        WebCache.GetInstance(ctx).AutoAddToCache(strPath, serviceData.httpReturnCode, response, null, null, serviceData.data);

        return serviceData;
    }

    /**
     * Reads the whole stream into memory in chunks of at most 1024 bytes until read returns -1;
     * for example, a 2500-byte body takes at least three reads.
     */
    private byte[] GetData(InputStream inputStream) throws IOException {
        // create a buffered input version of the input stream; we will use
        // this instead of the unbuffered input stream
        BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);

        ByteArrayOutputStream outStream = new ByteArrayOutputStream(); // init stream to write file into
        byte[] buf = new byte[1024];
        int read;
        while ((read = bufferedInputStream.read(buf, 0, buf.length)) != -1)
            outStream.write(buf, 0, read);
        outStream.flush();

        return outStream.toByteArray();
    }
}
