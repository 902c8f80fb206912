/*
 * Hosts the settings fragment as the activity's whole content.
 */
package com.quateren.www.quateren;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.hud.SettingsFragment;

public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the fragment itself, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .commit();
        }
    }
}
