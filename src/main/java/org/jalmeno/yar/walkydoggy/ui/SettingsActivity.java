/*
 * Settings screen that shows SettingsFragment in the single-fragment container.
 */
package org.jalmeno.yar.walkydoggy.ui;

import android.app.Fragment;

public class SettingsActivity extends SingleFragmentActivity {

    @Override
    protected Fragment createFragment() {
        return new SettingsFragment();
    }
}
