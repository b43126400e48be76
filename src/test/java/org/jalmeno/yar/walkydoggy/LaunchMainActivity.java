/*
 * Starts the app the way the launcher does. It asks the package manager for the launch intent,
 * loads the activity class the intent names, and runs it through setup and visible. It then walks
 * the window's view tree depth first and prints every visible, non-empty text; a hidden view is
 * skipped together with all its children.
 */
package org.jalmeno.yar.walkydoggy;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start in its host: Robolectric launches the manifest's launcher activity as Android
 * would, and the texts the screen then shows are printed. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchMainActivity {

    @Test
    @SuppressWarnings("unchecked")
    public void launch() throws Exception {
        Intent launch = Device.app().getPackageManager().getLaunchIntentForPackage(Device.app().getPackageName());
        // The unchecked cast holds because the launcher component named in the manifest is an
        // Activity subclass.
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().visible().get();
        System.out.println("Started " + launcher.getSimpleName() + "; the screen shows:");
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
