/*
 * Shows the main layout and handles two keys: Back steps back through a web view's history when it
 * can, and Enter calls ValidatePhonenumber and is consumed.
 */
package com.Qualenix.BGMobil.Activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckedTextView;

import androidx.appcompat.app.AppCompatActivity;

import com.Qualenix.BGMobil.R;

public class MainActivity extends AppCompatActivity {
    public Context mContext;
    public Activity mActivity;

    WebView myWebView;
    public Bundle tokenParameters;
    Button toolBarBtn;
    CheckedTextView ctv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        mContext = this;
        mActivity = this;

        tokenParameters = null;

        setContentView(R.layout.activity_main);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed only when the web view exists and has history; otherwise it goes to the
        // superclass, as does every key other than Enter.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && myWebView != null && myWebView.canGoBack()) {
            myWebView.goBack();
            return true;
        }
        // The enter key is consumed after the call, so it never reaches the default handler.
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            ValidatePhonenumber("123");
            return true;

        }
        return super.onKeyDown(keyCode, event);
    }

    public void ValidatePhonenumber(String rowid) {
    }
}
