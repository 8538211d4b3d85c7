/*
 * Displays the activity_import_texture layout and nothing more: no fields, listeners or lifecycle
 * work beyond onCreate.
 */
package com.calrenor.luckyblock;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class ImportTextureActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_import_texture);
    }

}
