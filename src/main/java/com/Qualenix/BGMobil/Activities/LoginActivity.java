/*
 * Handles PIN login through four one-character boxes that are filled in order. Only the first box
 * is enabled at the start, and each entry enables, focuses and highlights the next box. Filling
 * the fourth box joins the four entries and compares the result with the PIN read from
 * BGDataStorage: a match opens HagActivity, and a mismatch shows an error and resets every box.
 * Delete moves focus back one box. Separate handlers open the reset-PIN screen or the fingerprint
 * screen, and the fingerprint handler picks its extra from the stored touch-ID setting.
 */
package com.Qualenix.BGMobil.Activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.Qualenix.BGMobil.DataStorage.BGDataStorage;
import com.Qualenix.BGMobil.DataStorage.BgData;
import com.Qualenix.BGMobil.R;
import com.Qualenix.BGMobil.utils.CommonFunctions;

public class LoginActivity extends AppCompatActivity {
    public Context mContext;
    CommonFunctions commonFunctions;
    /**
     * Holds the four boxes joined together from the most recent completed attempt, and stays empty
     * until the fourth box first receives a character.
     */
    String pinSelected = "";
    /**
     * Kept as a field so the fourth box's listeners can set and clear the error message.
     */
    TextView errText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Must follow setContentView, because adjustDisplay looks up views in the inflated layout
        // and changes their heights.
        adjustDisplay();

        mContext = this;

        FrameLayout fl = findViewById(R.id.touchFrame);

        commonFunctions = new CommonFunctions();
        // INVISIBLE hides the fingerprint frame but keeps its space in the layout, so the rest of
        // the screen does not shift.
        if (!commonFunctions.DoesPhoneHaveTouchId(mContext)) {
            fl.setVisibility(View.INVISIBLE);
        }

        final EditText pinText1 = findViewById(R.id.pin1);
        final EditText pinText2 = findViewById(R.id.pin2);
        final EditText pinText3 = findViewById(R.id.pin3);
        final EditText pinText4 = findViewById(R.id.pin4);
        errText = findViewById(R.id.errorText);

        //tell default focus is on pin 1
        pinText1.requestFocus();

        // Boxes 2 to 4 start disabled so input can only begin in box 1; each one is enabled by the
        // watcher of the box before it.
        pinText2.setEnabled(false);
        pinText3.setEnabled(false);
        pinText4.setEnabled(false);

        pinText1.setBackgroundResource(R.drawable.focus_box_border_style);
        pinText2.setBackgroundResource(R.drawable.lost_focus_box_border_style);
        pinText3.setBackgroundResource(R.drawable.lost_focus_box_border_style);
        pinText4.setBackgroundResource(R.drawable.lost_focus_box_border_style);

        // Each box gets its own instance of the masking method, so every typed character is drawn
        // as a dot.
        pinText1.setTransformationMethod(new MyPasswordTransformationMethod());
        pinText2.setTransformationMethod(new MyPasswordTransformationMethod());
        pinText3.setTransformationMethod(new MyPasswordTransformationMethod());
        pinText4.setTransformationMethod(new MyPasswordTransformationMethod());

        pinText1.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // onTextChanged runs after the edit is applied, so length 1 means box 1 now holds
                // a character; a cleared box reports 0 and nothing happens.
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
                // Only ACTION_DOWN is handled, so one press is not processed again for its up
                // event. Box 1 is cleared only while box 2 is empty, and returning true consumes
                // the delete so the default handling does not run.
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
                // Delete in an empty box 2 moves focus and the highlight back to box 1; box 1
                // keeps its character and box 2 stays enabled.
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
                // Same backward step as box 2: when box 3 is empty, focus and the highlight move
                // to box 2.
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
                // The fourth character triggers the check; clearing box 4 reports length 0 and
                // skips it.
                if (pinText4.getText().toString().length() == 1) {

                    // Example: boxes holding 1, 2, 3 and 4 give "1234", which must equal the
                    // stored PIN string exactly.
                    pinSelected = pinText1.getText().toString() + pinText2.getText().toString() + pinText3.getText().toString() + pinText4.getText().toString();
                    // The stored PIN is read again on every attempt, so a PIN changed elsewhere
                    // applies to the next try.
                    BgData bgDs = BGDataStorage.getData(mContext);
                    String storedPinCode = bgDs.GetPinCode();
                    if (pinSelected.equals(storedPinCode)) {
                        GotoMobile();
                    } else {
                        errText.setText(R.string.pin_error);
                        // Each box is cleared from 4 down to 1, which fires that box's watcher
                        // with length 0, so no watcher moves focus during the reset.
                        pinText4.setText("");
                        pinText3.setText("");
                        pinText2.setText("");
                        pinText1.setText("");
                        // Focus and the highlight return to box 1, while boxes 2 to 4 stay enabled
                        // from the previous attempt.
                        pinText1.requestFocus();
                        pinText1.setBackgroundResource(R.drawable.focus_box_border_style);
                        pinText2.setBackgroundResource(R.drawable.lost_focus_box_border_style);
                        pinText3.setBackgroundResource(R.drawable.lost_focus_box_border_style);
                        pinText4.setBackgroundResource(R.drawable.lost_focus_box_border_style);

                    }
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
                // Unlike boxes 1 to 3, box 4 acts on every delete press without checking its own
                // length, and it also clears any error message before stepping back to box 3.
                if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN) {
                    errText.setText("");
                    pinText3.requestFocus();
                    // Clearing box 4 fires its watcher with length 0, so no PIN comparison is
                    // made.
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
     * Takes a View so it can be bound as a click handler; it only delegates to GotoMobile.
     */
    public void GotoMobileActivity(View view) {
        GotoMobile();
    }

    /**
     * Opens HagActivity with redirectFromLogin set to true; this activity is not finished, so it
     * stays on the back stack.
     */
    public void GotoMobile() {
        Intent hagAct = new Intent(LoginActivity.this, HagActivity.class);
        hagAct.putExtra("redirectFromLogin", true);
        this.startActivity(hagAct);
    }

    /**
     * Starts the ResetPin screen with no extras.
     */
    public void ResetPinActivity(View view) {
        Intent resetPin = new Intent(LoginActivity.this, ResetPin.class);
        this.startActivity(resetPin);
    }

    /**
     * Exactly one flag is sent: isTouchIdSelected when the stored setting says touch ID is in use,
     * and isFromLoginActivity otherwise.
     */
    public void GotoFingerPrintActivity(View view) {
        Intent fpAct = new Intent(LoginActivity.this, FingerPrintActivity.class);
        BgData bgDs = BGDataStorage.getData(mContext);
        if (bgDs.UseTouchId()) {
            fpAct.putExtra("isTouchIdSelected", true);
            this.startActivity(fpAct);
        } else {
            fpAct.putExtra("isFromLoginActivity", true);
            this.startActivity(fpAct);
        }
    }

    /**
     * density is the display scale factor, not a dpi value, and heights are set in raw pixels. The
     * two checks run in order, so the second overwrites the first: 3.5 gives 150 and 95, 4.5 gives
     * 175 and 100, 4.0 fails the strict second test and gives 150 and 95, and 3.0 keeps the layout
     * heights.
     */
    public void adjustDisplay() {
        TextView tb1 = findViewById(R.id.textBox1);
        TextView errT = findViewById(R.id.errorText);

        DisplayMetrics metrics = this.getResources().getDisplayMetrics();
        float densityDPI = metrics.density;

        if (densityDPI > 3) {
            tb1.getLayoutParams().height = 150;
            errT.getLayoutParams().height = 95;
        }
        if (densityDPI > 4) {
            tb1.getLayoutParams().height = 175;
            errT.getLayoutParams().height = 100;
        }

    }

    /**
     * Replaces the standard password masking with a wrapper that reports the source's length but
     * reads every position as the dot character.
     */
    public class MyPasswordTransformationMethod extends PasswordTransformationMethod {


        @Override
        public CharSequence getTransformation(CharSequence source, View view) {
            return new PasswordCharSequence(source);
        }
        /**
         * Keeps a reference to the source, so length reads the current text on each call.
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
