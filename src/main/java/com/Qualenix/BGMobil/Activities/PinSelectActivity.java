/*
 * Collects a new PIN in four one-character boxes, chaining focus as the login screen does: only
 * the first box starts enabled, and each entry enables, focuses and highlights the next box.
 * Filling the fourth box joins the four entries and passes them as the code extra to
 * PinVerifyActivity, and this screen makes no comparison of its own. The screen applies the stored
 * locale before setting its title and description. It shows a verification error when started with
 * isError, and the back key does nothing.
 */
package com.Qualenix.BGMobil.Activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.Qualenix.BGMobil.DataStorage.BGDataStorage;
import com.Qualenix.BGMobil.R;
import com.Qualenix.BGMobil.utils.CommonFunctions;

public class PinSelectActivity extends AppCompatActivity {
    public Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin_select);
        mContext = this;

        // The locale saved in BGDataStorage is applied to the resources first; the title and
        // description are then set from string resources rather than left as setContentView
        // inflated them.
        String locName = BGDataStorage.getData(this).GetLocale();
        Resources resources = getResources();
        CommonFunctions.setAppLocale(locName, resources);

        TextView title = findViewById(R.id.textPinTitle);
        title.setText(R.string.set_pin_code);

        TextView des = findViewById(R.id.textPinDesc);
        des.setText(R.string.pin_text);

        final EditText pinText1 = findViewById(R.id.pin1);
        final EditText pinText2 = findViewById(R.id.pin2);
        final EditText pinText3 = findViewById(R.id.pin3);
        final EditText pinText4 = findViewById(R.id.pin4);
        TextView errText = findViewById(R.id.errorText);

        //tell default focus is on pin 1
        pinText1.requestFocus();

        // Only box 1 accepts input at first; each later box is enabled by the watcher of the box
        // before it.
        pinText2.setEnabled(false);
        pinText3.setEnabled(false);
        pinText4.setEnabled(false);

        pinText1.setBackgroundResource(R.drawable.focus_box_border_style);
        pinText2.setBackgroundResource(R.drawable.lost_focus_box_border_style);
        pinText3.setBackgroundResource(R.drawable.lost_focus_box_border_style);
        pinText4.setBackgroundResource(R.drawable.lost_focus_box_border_style);

        // Each box has its own transformation instance, so every typed character is drawn as a
        // dot.
        pinText1.setTransformationMethod(new MyPasswordTransformationMethod());
        pinText2.setTransformationMethod(new MyPasswordTransformationMethod());
        pinText3.setTransformationMethod(new MyPasswordTransformationMethod());
        pinText4.setTransformationMethod(new MyPasswordTransformationMethod());

        // Defaults to false, so the error text appears only when the caller passes isError as
        // true.
        boolean isError = getIntent().getBooleanExtra("isError", false);

        if(isError){
            errText.setText(R.string.pin_verify_error);
        }

        // Asks for the soft keyboard to be shown when the window opens, so entry can start without
        // tapping a box.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        pinText1.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs after the change is applied: length 1 means box 1 has just received a
                // character, and a cleared box reports 0 and is ignored.
                if (pinText1.getText().toString().length() == 1) {
                    pinText2.setEnabled(true);
                    pinText2.requestFocus();
                    pinText2.setBackgroundResource(R.drawable.focus_box_border_style);
                    pinText1.setBackgroundResource(R.drawable.lost_focus_box_border_style);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });


        pinText1.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the down event of a delete is handled. Box 1 is cleared only while box 2 is
                // empty, and returning true consumes the key so the default handling is skipped.
                if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN && pinText2.getText().toString().length() == 0) {
                    pinText1.requestFocus();
                    pinText1.setText("");
                    return true;
                }
                return false;
            }
        });

        pinText2.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (pinText2.getText().toString().length() == 1) {
                    pinText3.setEnabled(true);
                    pinText3.requestFocus();

                    pinText3.setBackgroundResource(R.drawable.focus_box_border_style);
                    pinText2.setBackgroundResource(R.drawable.lost_focus_box_border_style);
                    pinText1.setBackgroundResource(R.drawable.lost_focus_box_border_style);

                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        pinText2.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // An empty box 2 hands focus and the highlight back to box 1 without clearing box
                // 1's character.
                if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN && pinText2.getText().toString().length() == 0) {
                    pinText1.requestFocus();
                    pinText2.setText("");

                    pinText1.setBackgroundResource(R.drawable.focus_box_border_style);
                    pinText2.setBackgroundResource(R.drawable.lost_focus_box_border_style);
                    pinText3.setBackgroundResource(R.drawable.lost_focus_box_border_style);
                    pinText4.setBackgroundResource(R.drawable.lost_focus_box_border_style);

                    return true;
                }
                return false;
            }
        });

        pinText3.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                getCurrentFocus();
                if (pinText3.getText().toString().length() == 1) {
                    pinText4.setEnabled(true);
                    pinText4.requestFocus();
                    pinText4.setBackgroundResource(R.drawable.focus_box_border_style);
                    pinText2.setBackgroundResource(R.drawable.lost_focus_box_border_style);
                    pinText3.setBackgroundResource(R.drawable.lost_focus_box_border_style);
                    pinText1.setBackgroundResource(R.drawable.lost_focus_box_border_style);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        pinText3.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Same backward step for box 3: when it is empty, focus and the highlight move to
                // box 2.
                if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN && pinText3.getText().toString().length() == 0) {
                    pinText2.requestFocus();
                    pinText3.setText("");

                    pinText2.setBackgroundResource(R.drawable.focus_box_border_style);
                    pinText1.setBackgroundResource(R.drawable.lost_focus_box_border_style);
                    pinText3.setBackgroundResource(R.drawable.lost_focus_box_border_style);
                    pinText4.setBackgroundResource(R.drawable.lost_focus_box_border_style);

                    return true;
                }
                return false;
            }
        });

        pinText4.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Completing box 4 builds the PIN, so 5, 0, 7 and 1 become "5071". The boxes keep
                // their contents after the handoff.
                if (pinText4.getText().toString().length() == 1) {
                    String pin = pinText1.getText().toString() + pinText2.getText().toString() + pinText3.getText().toString() + pinText4.getText().toString();
                    GotoVerifyPinActivity(pin);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        pinText4.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Any delete press in box 4 clears it and steps back to box 3, without first
                // checking the box's length.
                if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN) {
                    pinText3.requestFocus();
                    // Clearing box 4 fires its watcher with length 0, so no new verify screen is
                    // started.
                    pinText4.setText("");

                    pinText3.setBackgroundResource(R.drawable.focus_box_border_style);
                    pinText1.setBackgroundResource(R.drawable.lost_focus_box_border_style);
                    pinText2.setBackgroundResource(R.drawable.lost_focus_box_border_style);
                    pinText4.setBackgroundResource(R.drawable.lost_focus_box_border_style);

                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Left empty, so the back key does not close this screen.
     */
    @Override
    public void onBackPressed() {
    }
    /**
     * Starts PinVerifyActivity with the entered PIN under the code key; this activity is not
     * finished and stays on the back stack.
     */
    public void GotoVerifyPinActivity(String code) {
        Intent gotoVerifyActivity = new Intent(PinSelectActivity.this, PinVerifyActivity.class);
        gotoVerifyActivity.putExtra("code", code);
        this.startActivity(gotoVerifyActivity);
    }

    /**
     * Same masking as the login screen: the wrapper reports the source's length while every
     * character reads as the dot.
     */
    public class MyPasswordTransformationMethod extends PasswordTransformationMethod {
        @Override
        public CharSequence getTransformation(CharSequence source, View view) {
            return new PasswordCharSequence(source);
        }

        /**
         * Keeps a reference to the source, so length reflects the text at each call.
         */
        private class PasswordCharSequence implements CharSequence {
            private char BIGGER_DOT = '.';
            private CharSequence mSource;

            public PasswordCharSequence(CharSequence source) {
                mSource = source; // Store char sequence
            }

            public char charAt(int index) {
                return BIGGER_DOT; // Every character is shown as the dot
            }

            public int length() {
                return mSource.length(); // Return default
            }

            public CharSequence subSequence(int start, int end) {
                return mSource.subSequence(start, end); // Return default
            }
        }
    }
}
