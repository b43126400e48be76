/*
 * Base for screens that show one fragment. RoboGuice applies the activity_single_fragment layout
 * named by @ContentView. onCreate places the subclass's createFragment() result into
 * R.id.container.
 */
package org.jalmeno.yar.walkydoggy.ui;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;

import org.jalmeno.yar.walkydoggy.R;

import roboguice.activity.RoboActionBarActivity;
import roboguice.inject.ContentView;

@ContentView(R.layout.activity_single_fragment)
public abstract class SingleFragmentActivity extends RoboActionBarActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final FragmentManager fragmentManager = getFragmentManager();
        // After a configuration change the framework restores the earlier fragment into the
        // container. A new fragment is added only when none is found, so two never stack.
        final Fragment existingFragment = fragmentManager.findFragmentById(R.id.container);
        if (existingFragment == null) {
            fragmentManager.beginTransaction().add(R.id.container, createFragment()).commit();
        }
    }

    protected abstract Fragment createFragment();

}
