/*
 * Asks the user to type again, in four one-character boxes, the PIN passed in through the "code"
 * intent extra, and checks the two against each other. Each box's text watcher enables and focuses
 * the next box once it holds one character. Each box's key listener moves focus back on backspace,
 * so entry runs from box 1 to box 4 with one box highlighted at a time. When box 4 gets its
 * character, the four texts are joined and compared. A match stores the PIN in BgData and moves
 * on, while a mismatch goes back to PinSelectActivity with an error flag.
 */
package com.Qualenix.BGMobil.Activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.Qualenix.BGMobil.DataStorage.BGDataStorage;
import com.Qualenix.BGMobil.DataStorage.BgData;
import com.Qualenix.BGMobil.R;
import com.Qualenix.BGMobil.utils.CommonFunctions;

public class PinVerifyActivity extends AppCompatActivity {

    /**
     * Set to the activity itself in onCreate, then used for the storage lookup and the touch ID
     * check.
     */
    public Context mContext;
    CommonFunctions commonFunctions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin_verify);
        this.mContext = this;
        this.commonFunctions = new CommonFunctions();

        Intent extras = getIntent();
        // The caller must supply this extra, because box 4's watcher calls equals on it and a
        // missing extra leaves it null.
        final String pinSelected = extras.getStringExtra("code");

        final EditText pinText1 = findViewById(R.id.pin1);
        final EditText pinText2 = findViewById(R.id.pin2);
        final EditText pinText3 = findViewById(R.id.pin3);
        final EditText pinText4 = findViewById(R.id.pin4);
        final TextView errText = findViewById(R.id.errorText);

        final ProgressBar progressBar = findViewById(R.id.progressBar);

        // Only box 1 starts focused and enabled. Each later box is enabled by the previous box's
        // watcher, so digits can only be entered in order.
        pinText1.requestFocus();
        pinText2.setEnabled(false);
        pinText3.setEnabled(false);
        pinText4.setEnabled(false);

        // Exactly one box carries the focus border at any time; every watcher and key listener
        // below resets all the borders it touches to keep this so.
        pinText1.setBackgroundResource(R.drawable.focus_box_border_style);
        pinText2.setBackgroundResource(R.drawable.lost_focus_box_border_style);
        pinText3.setBackgroundResource(R.drawable.lost_focus_box_border_style);
        pinText4.setBackgroundResource(R.drawable.lost_focus_box_border_style);

        // Set the Transformation method to one that enforces the dots
        pinText1.setTransformationMethod(new MyPasswordTransformationMethod());
        pinText2.setTransformationMethod(new MyPasswordTransformationMethod());
        pinText3.setTransformationMethod(new MyPasswordTransformationMethod());
        pinText4.setTransformationMethod(new MyPasswordTransformationMethod());

        // Asks for the soft keyboard to be shown with the window, so typing can start at once in
        // box 1.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        pinText1.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The watcher fires on every change but acts only at exactly one character, so
                // clearing the box back to empty does nothing here. At one character it clears the
                // error text and passes focus and the highlight to box 2.
                if (pinText1.getText().toString().length() == 1) {
                    errText.setText("");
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
                // Backspace in box 1 clears it and consumes the key only while box 2 is empty.
                // Otherwise the key is not consumed and goes on to normal editing.
                if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN)
                    if (pinText2.getText().toString().length() == 0) {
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
                // This is the same step as box 1's watcher, one box further on: at one character
                // box 3 is enabled and focused, and boxes 1 and 2 lose their highlight.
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
                // Backspace here clears this box and moves focus and highlight back to the
                // previous box; the key is not consumed. Only the press acts, as its release
                // reaches the box that has focus by then.
                if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN) {
                    // Focus moves before the text is cleared. The clear then fires box 2's watcher
                    // with a length of zero, which it ignores, so focus does not jump forward
                    // again.
                    pinText1.requestFocus();
                    pinText2.setText("");
                    pinText1.setBackgroundResource(R.drawable.focus_box_border_style);
                    pinText2.setBackgroundResource(R.drawable.lost_focus_box_border_style);
                    pinText3.setBackgroundResource(R.drawable.lost_focus_box_border_style);
                    pinText4.setBackgroundResource(R.drawable.lost_focus_box_border_style);
                }
                return false;
            }
        });


        pinText3.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // At one character box 4 is enabled and focused, and the other three boxes lose
                // their highlight.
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
                // This works like box 2's backspace, one step later: focus and the highlight
                // return to box 3's neighbour, box 2, box 3 is cleared, and the key is not
                // consumed.
                if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN) {
                    pinText2.requestFocus();
                    pinText3.setText("");
                    pinText2.setBackgroundResource(R.drawable.focus_box_border_style);
                    pinText1.setBackgroundResource(R.drawable.lost_focus_box_border_style);
                    pinText3.setBackgroundResource(R.drawable.lost_focus_box_border_style);
                    pinText4.setBackgroundResource(R.drawable.lost_focus_box_border_style);
                }
                return false;
            }
        });

        pinText4.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Reaching one character in the last box is the only thing that starts
                // verification of the whole PIN.
                if (pinText4.getText().toString().length() == 1) {
                    //Verification of PIN.
                    String pinVerify = pinText1.getText().toString() + pinText2.getText().toString() + pinText3.getText().toString() + pinText4.getText().toString();
                    // The four box texts are joined in order, so "1", "2", "3", "4" gives "1234",
                    // and this string must equal the chosen PIN exactly, case and length included.
                    if (pinSelected.equals(pinVerify)) {
                        // On a match the joined PIN is saved through BgData before leaving;
                        // Welcome later treats an empty stored PIN code as setup not done.
                        BgData bgData = BGDataStorage.getData(mContext);
                        bgData.SetPinCode(pinVerify);
                        GotoFingerPrintActivity();
                    } else {
                        // On a mismatch the progress bar is shown, and a 10-second timer ticking
                        // once a second does nothing until it finishes and hides the bar again.
                        // PinSelectActivity is started at once without waiting for the timer.
                        progressBar.setVisibility(View.VISIBLE);
                        new CountDownTimer(10000, 1000) {
                            public void onTick(long millisUntilFinished) {
                            }

                            public void onFinish() {
                                progressBar.setVisibility(View.INVISIBLE);
                            }
                        }.start();
                        GotoPinSelectActivity();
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
                // Backspace in box 4 clears it, moves focus and the highlight to box 3, and lets
                // the key event go on.
                if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN) {
                    pinText3.requestFocus();
                    pinText4.setText("");
                    pinText3.setBackgroundResource(R.drawable.focus_box_border_style);
                    pinText1.setBackgroundResource(R.drawable.lost_focus_box_border_style);
                    pinText2.setBackgroundResource(R.drawable.lost_focus_box_border_style);
                    pinText4.setBackgroundResource(R.drawable.lost_focus_box_border_style);
                }
                return false;
            }
        });

    }

    /**
     * Opens FingerPrintActivity when the device reports touch ID support, and otherwise opens
     * MobilWebActivity directly. Unlike Welcome's method of the same name, it sets no
     * "isTouchIdSelected" extra.
     */
    public void GotoFingerPrintActivity() {
        CommonFunctions commonFunctions = new CommonFunctions();
        if (commonFunctions.DoesPhoneHaveTouchId(mContext)) {
            Intent i = new Intent(this, FingerPrintActivity.class);
            startActivity(i);
        } else {
            GotoMobileActivity();
        }
    }

    public void GotoMobileActivity() {
        Intent i = new Intent(this, MobilWebActivity.class);
        startActivity(i);
    }

    /**
     * Sends the user back to choose a PIN, with the boolean extra "isError" set to true.
     */
    public void GotoPinSelectActivity() {
        Intent i = new Intent(this, PinSelectActivity.class);
        i.putExtra("isError", true);
        startActivity(i);
    }

    /**
     * Masks the text by wrapping it in a sequence that reads as '.' at every position, while its
     * length still follows the typed text.
     */
    public class MyPasswordTransformationMethod extends PasswordTransformationMethod {

        @Override
        public CharSequence getTransformation(CharSequence source, View view) {
            return new PasswordCharSequence(source);
        }

        private class PasswordCharSequence implements CharSequence {
            private CharSequence mSource;
            /**
             * The mask character returned for every position.
             */
            private char BIGGER_DOT = '.';

            public PasswordCharSequence(CharSequence source) {
                mSource = source; // Store char sequence
            }

            /**
             * Ignores the index and always returns the mask, so every typed digit is shown as '.'.
             */
            public char charAt(int index) {
                return BIGGER_DOT;
            }

            /**
             * The length matches the source, so one dot is drawn for each typed character.
             */
            public int length() {
                return mSource.length(); // Return default
            }

            /**
             * Delegates to the source, so a subsequence holds the real characters and not dots.
             */
            public CharSequence subSequence(int start, int end) {
                return mSource.subSequence(start, end); // Return default
            }
        }
    }
}
