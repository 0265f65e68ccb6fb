/*
 * Collects helpers used across the app: locale switching, query and cookie parsing, WebView cookie
 * access, Base64 decoding, package version lookup, fingerprint checks, random hex strings, stream
 * reading and string replacement. Cookie helpers go through the process-wide CookieManager, so a
 * value written by setCookie is read back by getCookie for the same url.
 */
package com.Qualenix.BGMobil.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.webkit.CookieManager;

import androidx.core.content.ContextCompat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Locale;
import java.util.Random;

public class CommonFunctions {

    private String prefName;
    private FingerprintManager fingerprintManager;

    /**
     * Reads the deprecated locale field of the current configuration, which is the field
     * setAppLocale changes.
     */
    public Locale getAppLocale(Resources appResources)
    {
        Configuration configuration = appResources.getConfiguration();
        return configuration.locale;
    }

    /**
     * The language code is lowercased before the Locale is built, so "EN" becomes "en". Only the
     * given Resources object is updated.
     */
    @SuppressWarnings("deprecation")
    public static void setAppLocale(String newLanguage, Resources appResources)
    {
        DisplayMetrics displayMetrics = appResources.getDisplayMetrics();
        Configuration configuration = appResources.getConfiguration();
        configuration.setLocale(new Locale(newLanguage.toLowerCase()));
        appResources.updateConfiguration(configuration, displayMetrics);
    }

    /**
     * Any case of "en" maps to "en-GB". Every other code, null included, maps to "nb-NO".
     */
    public static String GetWebLocale(String languageCode) {
        if (languageCode != null) {
            if (languageCode.equalsIgnoreCase("en")) {
                return "en-GB";
            }
        }
        return "nb-NO";
    }

    /**
     * Splits on "&" and then at the first "="; null input gives an empty bundle. Parts without an
     * "=" are stored with the value " ". For example, "a=b=c" gives a="b=c".
     */
    public static Bundle decodeUrl(String s) {
        Bundle params = new Bundle();
        if (s != null) {
            String array[] = s.split("&");
            for (String parameter : array) {
                String v[] = parameter.split("=", 2);
                if(v.length == 2){
                    // URLDecoder turns "+" into a space and decodes %xx escapes in both the key
                    // and the value.
                    params.putString(URLDecoder.decode(v[0]),
                            URLDecoder.decode(v[1]));
                }else{
                    params.putString(URLDecoder.decode(v[0]), " ");
                }

            }
        }
        return params;
    }

    /**
     * Any decode failure, such as invalid Base64, returns null instead of throwing.
     */
    public static String DecodeBase64(String encodedString){
        try
        {
            byte[] inputBuffer  = Base64.decode(encodedString, Base64.DEFAULT);
            return new String(inputBuffer, "UTF-8");
        }
        catch(Exception ex) {
            return null;
        }
    }

    public static boolean IsStringNullOrEmpty(String stringToCheck) {

        return (stringToCheck == null) || stringToCheck.isEmpty();
    }


    /**
     * Example: "a=1; b=2" gives a="1" and b="2", because keys are trimmed after the split on ";".
     */
    public static Bundle parseCookies(String str) {
        return decodeString(str, ";");
    }

    /**
     * Every pair is followed by breaker, the last one included, so {a=1} with ";" gives "a=1;".
     * Pair order follows the Bundle's key set.
     */
    public static String encodeCookies(Bundle parameters, String breaker) {
        String result = "";
        for (String key : parameters.keySet()) {
            result += key + "=" + parameters.getString(key) + breaker;
        }
        return result;
    }

    /**
     * setCookie takes one cookie at a time and replaces the one of the same name, so only the named
     * entry is written; the url's other cookies stay as they are.
     */
    public static void setCookie(String url, String name, String value) {
        CookieManager manager = CookieManager.getInstance();
        Bundle param = new Bundle();
        param.putString(name, value);
        manager.setCookie(url, encodeCookies(param, ";"));
    }

    /**
     * Returns null when the url has no cookies or has none with that key.
     */
    public static String getCookie(String url, String key)
    {
        String value = null;
        CookieManager manager = CookieManager.getInstance();
        String cookies = manager.getCookie(url);

        if(cookies!=null) {
            Bundle param = parseCookies(cookies);
            value = param.getString(key);
        }

        return value;
    }


    /**
     * Each pair is split at its first "=". Only keys in two-part pairs are trimmed; values are kept
     * as they are, leading spaces, "=" and "+" included.
     */
    private static Bundle decodeString(String str, String param) {
        Bundle params = new Bundle();
        if (str != null) {
            String array[] = str.split(param);
            for (String parameter : array) {
                String v[] = parameter.split("=", 2);
                if(v.length == 2){
                    params.putString(URLDecoder.decode(v[0]).trim(),
                            v[1]);
                }else{
                    params.putString(URLDecoder.decode(v[0]), " ");
                }
            }
        }
        return params;
    }

    /**
     * Every "fbconnect" becomes "http" so that URL can parse the scheme. Query and fragment
     * parameters are merged, and a key present in both takes the fragment's value because putAll
     * overwrites. A malformed url gives an empty Bundle.
     */
    public static Bundle parseUrl(String url) {
        url = url.replace("fbconnect", "http");
        try {
            URL u = new URL(url);
            Bundle b = decodeUrl(u.getQuery());
            b.putAll(decodeUrl(u.getRef()));
            return b;
        } catch (MalformedURLException e) {
            return new Bundle();
        }
    }

    /**
     * Needs API 23 or later, detected hardware, the fingerprint permission granted and at least
     * one enrolled fingerprint. If any of these is missing, the result is false.
     */
    public boolean DoesPhoneHaveTouchId(Context context) {
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            fingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
            if( fingerprintManager == null) {
                return false;
            }
            return (fingerprintManager.isHardwareDetected() && (ContextCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED) && fingerprintManager.hasEnrolledFingerprints());
        }

        return false;
    }

    /**
     * Returns null when the package lookup fails; the version footer then shows no version.
     */
    public String GetVersion(Context context) {
        try
        {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return null;
        }
    }

    /**
     * Returns 0 when the lookup fails, and the version footer treats 0 as no build.
     */
    public int GetBuildNumber(Context context) {
        try
        {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return 0;
        }
    }

    /**
     * Each random int adds one to eight hex digits, so the loop appends until the buffer is long
     * enough and then cuts it to numchars. A numchars of 0 gives an empty string.
     */
    public String getRandomHexString(int numchars){
        Random r = new Random();
        StringBuffer sb = new StringBuffer();
        while(sb.length() < numchars){
            sb.append(Integer.toHexString(r.nextInt()));
        }

        return sb.toString().substring(0, numchars);
    }

    /**
     * Reads in 1024-byte chunks until the end of the stream and leaves the stream open for the
     * caller to close. An IOException from read passes through.
     */
    public static byte[] consumeInputStream(InputStream aInputStream) throws IOException {
        ByteArrayOutputStream bis = new ByteArrayOutputStream();
        byte[] b = new byte[1024];
        int readLen;
        while ((readLen = aInputStream.read(b)) != -1){
            bis.write(b, 0, readLen);
        }

        return bis.toByteArray();
    }

    /* Replace all instances of one String in another
    @param source
               the source string
    @param target
               the target string
    @param usingIC
               ignore case
    */
    public static String replaceAll(String source, String target, String replacement, boolean usingIC) {
        // A null source gives null. A null or empty target, or one longer than source, returns
        // source unchanged.
        if (source == null) {
            return null;
        }
        if (target == null || target.length() == 0) {
            return source;
        }
        if (target.length() > source.length()) {
            return source;
        }

        int counter = 0;
        String thesubstr;

        // After a replacement the scan skips past the inserted text, so replacement text that
        // contains the target is not rescanned. Example: "aaa" with "a" replaced by "ba" becomes
        // "bababa".
        while (counter < source.length()) {
            if (source.substring(counter).length() >= target.length()) {
                thesubstr = source.substring(counter, counter + target.length());
                if (usingIC) {
                    if (thesubstr.equalsIgnoreCase(target)) {
                        source = source.substring(0, counter) + replacement + source.substring(counter + target.length());
                        counter += replacement.length();
                    } else {
                        counter++;
                    }
                } else {
                    if (thesubstr.equals(target)) {
                        source = source.substring(0, counter) + replacement + source.substring(counter + target.length());
                        counter += replacement.length();
                    } else {
                        counter++;
                    }
                }
            } else {
                break;
            }
        }
        return source;
    }
}
