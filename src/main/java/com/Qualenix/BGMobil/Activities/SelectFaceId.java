/*
 * Shows the activity_select_face_id layout and nothing more, with no handlers or state of its own.
 */
package com.Qualenix.BGMobil.Activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.Qualenix.BGMobil.R;

public class SelectFaceId extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_face_id);
    }
}
