/*
 * Acts as the WebView's Chrome client for the app's web portal. When built, it asks for camera
 * permission, and on one Android release for all-files storage access. It answers page permission
 * requests and opens attachment pop-ups with the stored authorization key. File inputs get a
 * chooser that offers camera capture or any openable file; the result returns to the parent
 * activity under INPUT_FILE_REQUEST_CODE. There, filePathCallback is the callback WebView waits on
 * and cameraPhotoPath names the file the camera was told to write.
 */
package com.Qualenix.BGMobil.WebMethods;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.icu.text.SimpleDateFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Gravity;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.Qualenix.BGMobil.DataStorage.BGDataStorage;
import com.Qualenix.BGMobil.R;
import com.Qualenix.BGMobil.utils.AppConfig;
import com.Qualenix.BGMobil.utils.LOGGING;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class CameraWebHandler extends WebChromeClient {
    /**
     * Pending callback from the current file input; WebView expects it to be invoked once, with
     * null when nothing is chosen.
     */
    public ValueCallback<Uri[]> filePathCallback;
    /**
     * A file: URI string for the temp image handed to the camera app, set only when that file was
     * created.
     */
    public String cameraPhotoPath;
    public static int INPUT_FILE_REQUEST_CODE = 1;
    private Context mContext = null;
    private Activity parentActivity;
    /**
     * Sent as the Authorization header when an attachment pop-up is loaded; it is assigned from
     * outside this class.
     */
    public static String authKey = null;

    /**
     * The permission requests run from the constructor, so creating this client can show system
     * permission dialogs right away.
     */
    public CameraWebHandler(Activity parentActivityToUse) {
        parentActivity = parentActivityToUse;
        filePathCallback = null;
        cameraPhotoPath = null;
        mContext = parentActivity.getBaseContext();
        RequestCameraPermissions();
        // VERSION_CODES.R is API 30; the storage request is made only on that exact level, and
        // only if the app is not already an external storage manager.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.R && !Environment.isExternalStorageManager()) {
            RequestStoragePermissions();
        }
    }

    private void RequestCameraPermissions() {
        final String permCAM = Manifest.permission.CAMERA;

        int cameraPermission = parentActivity.checkSelfPermission(permCAM);

        // --- check which permissions are not granted yet
        ArrayList<String> reqPermissions = new ArrayList<>();
        if(cameraPermission != PackageManager.PERMISSION_GRANTED) reqPermissions.add(permCAM);

        // --- are some permissions not granted yet?
        if (!reqPermissions.isEmpty()) {
            // --- request missing permissions
            parentActivity.requestPermissions(reqPermissions.toArray(new String[reqPermissions.size()]), 111);
        }
    }

    /**
     * Asks for all-files access with request code 1; it is called only from the constructor under
     * the API 30 check.
     */
    private void RequestStoragePermissions() {
        final String storage_permission = Manifest.permission.MANAGE_EXTERNAL_STORAGE;
        int writePermission = parentActivity.checkSelfPermission(storage_permission);

        // --- check which permissions are not granted yet
        ArrayList<String> reqPermissions2 = new ArrayList<>();
        // storage
        if(writePermission != PackageManager.PERMISSION_GRANTED) reqPermissions2.add(storage_permission);

        // --- are some permissions not granted yet?
        if (!reqPermissions2.isEmpty()) {
            // --- request missing permissions
            parentActivity.requestPermissions(reqPermissions2.toArray(new String[reqPermissions2.size()]), 1);
        }
    }

    @Override
    public void onPermissionRequest(final PermissionRequest request) {
        LOGGING.LogMessage("Mobil", "onPermissionRequest");

        parentActivity.runOnUiThread(new Runnable() {
            public void run(){
                LOGGING.LogMessage("Mobil", "onPermissionRequest:run");
                request.grant(request.getResources());
            }
        });
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
        // The new WebView has JavaScript enabled, but it is handed to the pop-up only when the
        // link passes both checks below.
        WebView newWebView = new WebView(view.getContext());
        newWebView.getSettings().setJavaScriptEnabled(true);

        // The hit test on the opening view gives the link target when the window came from a
        // tapped link.
        WebView.HitTestResult htr = view.getHitTestResult();

        // A window opened from script has no link, so no extra.
        String newUrl = htr.getExtra();

        // The key goes only to the portal's own host.
        Uri portal = Uri.parse(BGDataStorage.getData(mContext).GetWebUrl());
        // The path test lowercases the URL, so any casing of GetFormAttachment matches. The host
        // test ignores case and fails when the saved portal URL has no host. For example, the same
        // path on another host never gets the Authorization header.
        if (newUrl != null && newUrl.toLowerCase().contains("/getformattachment")
                && portal.getHost() != null && portal.getHost().equalsIgnoreCase(Uri.parse(newUrl).getHost())) {
            // Handing the new WebView to the transport in resultMsg is what makes it the target of
            // the pop-up.
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(newWebView);
            Map<String, String> apiCall = new HashMap<String, String>();
            apiCall.put("Authorization", CameraWebHandler.authKey);
            String debug_user = AppConfig.GetDebugUser(mContext);
            // LOCALUSER is added only when AppConfig returns a debug user.
            if(debug_user != null) {
                apiCall.put("LOCALUSER",debug_user);
            }

            newWebView.loadUrl(newUrl, apiCall);
        }
        // Returning false makes the pop-up WebView load links and redirects itself instead of
        // passing them to another app.
        newWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return false;
            }
        });

        // Downloads started in the pop-up go through the system DownloadManager, carrying the
        // page's cookies and user agent so the server sees the same session.
        newWebView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                try {
                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                    String cookie = CookieManager.getInstance().getCookie(url);
                    request.addRequestHeader("Cookie", cookie);
                    request.addRequestHeader("User-Agent", userAgent);
                    request.allowScanningByMediaScanner();
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    // Every download gets this fixed notification title, whatever file the server
                    // sends.
                    request.setTitle("BGExpense.pdf");
                    DownloadManager dmManager = (DownloadManager) newWebView.getContext().getSystemService(Context.DOWNLOAD_SERVICE);
                    dmManager.enqueue(request);
                    Toast toast = Toast.makeText(newWebView.getContext(), R.string.download_success, Toast.LENGTH_LONG);
                    // Shown near the top of the screen, 20 pixels down.
                    toast.setGravity(Gravity.TOP, 0, 20);
                    toast.show();
                } catch (Exception e) {
                    // Any failure while building or enqueuing the request shows the failure toast
                    // instead of escaping the WebView callback.
                    Toast.makeText(newWebView.getContext(), R.string.download_unsuccess, Toast.LENGTH_LONG).show();
                }
            }
        });

        return true;
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        LOGGING.LogMessage("Mobil", "onShowFileChooser");

        // A callback still pending from an earlier chooser is completed with null first, because
        // WebView waits for each one to be answered.
        if (this.filePathCallback != null) {
            this.filePathCallback.onReceiveValue(null);
        }
        this.filePathCallback = filePathCallback;

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // resolveActivity returns null when no app handles image capture, which leaves only the
        // file picker.
        if (takePictureIntent.resolveActivity(parentActivity.getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
                LOGGING.LogMessage("Mobil", "Unable to create Image File");
            }

            // Continue only if the File was successfully created
            if (photoFile != null) {
                cameraPhotoPath = "file:" + photoFile.getAbsolutePath();
                // The authority is the package name plus .fileprovider; it must match a
                // FileProvider declared with that authority, or getUriForFile throws.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".fileprovider", photoFile));
                // Grants the camera app read and write access to the content URI for this intent
                // only.
                takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                // Nulling the intent drops camera capture from the chooser when there is no file
                // to receive the photo.
                takePictureIntent = null;
            }
        }

        Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
        contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
        contentSelectionIntent.setType("*/*");

        Intent[] intentArray;
        if (takePictureIntent != null) {
            intentArray = new Intent[]{takePictureIntent};
        } else {
            intentArray = new Intent[0];
        }

        // The chooser shows the any-type file picker with the camera intent as an extra option;
        // with the empty array only the picker remains.
        Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
        chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
        chooserIntent.putExtra(Intent.EXTRA_TITLE, parentActivity.getString(R.string.request_camera));
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

        // The result arrives in the parent activity's onActivityResult with
        // INPUT_FILE_REQUEST_CODE.
        parentActivity.startActivityForResult(chooserIntent, INPUT_FILE_REQUEST_CODE);

        // Returning true commits this client to invoking filePathCallback later.
        return true;
    }

    /**
     * Builds names such as JPEG_yyyyMMdd_HHmmss_ followed by random digits from createTempFile and
     * .jpg. It returns null when creation fails, and onShowFileChooser then drops the camera
     * option.
     */
    private File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir;

        // Above Q, meaning API 30 and up, the shared Pictures folder is used; on API 29 and below,
        // the app's own external Pictures folder is used.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

        } else {
            storageDir = parentActivity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        }

        File image = null;
        try {
            image = File.createTempFile(imageFileName,  /* prefix */
                    ".jpg",         /* suffix */
                    storageDir      /* directory */
            );
        } catch (Exception e) {
            LOGGING.LogMessage("CAMERA", "exception : " + e.toString());
        }
        return image;
    }
}
