/*
 * Hosts a WalkingTimesFragment as its single fragment.
 */
package org.jalmeno.yar.walkydoggy.ui;

import android.app.Fragment;

public class WalkingTimesActivity extends SingleFragmentActivity {
    @Override
    protected Fragment createFragment() {
        return new WalkingTimesFragment();
    }
}
