/*
 * Statistics screen that shows StatisticsFragment in the single-fragment container.
 */
package org.jalmeno.yar.walkydoggy.ui;

import android.app.Fragment;

public class StatisticsActivity extends SingleFragmentActivity {
    @Override
    protected Fragment createFragment() {
        return new StatisticsFragment();
    }
}
