/*
 * Screen that shows SettingsFragment in its content area; startSettingsActivity opens it from
 * another activity.
 */
package org.fenrenex.trailblazer.android.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The settings screen: shows SettingsFragment.
 */
public class SettingsActivity extends Activity {

    public static void startSettingsActivity(Activity parent) {
        parent.startActivity(new Intent(parent, SettingsActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the fragment itself, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
        }
    }
}
