/*
 * Looks up the package's launch intent, starts that activity through setup under Robolectric, and
 * prints one line for each view in its content tree whose id passes the filter in print.
 */
package com.norveren.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the manifest's launcher activity under Robolectric and prints the views of its first
 * screen. Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The class name comes from the launch intent's component; a launcher class that is not an
        // Activity makes asSubclass throw ClassCastException.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        System.out.println("Started " + launcher.getSimpleName());
        print(activity.findViewById(android.R.id.content), activity);
    }

    private static void print(View view, Activity activity) {
        // Only ids above 0x7f000000 are printed, which skips NO_ID (-1) and every lower id; the
        // children of a skipped view are still visited.
        if (view.getId() != View.NO_ID && view.getId() > 0x7f000000) {
            String line = activity.getResources().getResourceEntryName(view.getId()) + " (" + view.getClass().getSimpleName() + ")";
            if (view instanceof TextView) {
                TextView tv = (TextView) view;
                // A null hint prints as empty quotes instead of the word null.
                line += " text=\"" + tv.getText() + "\" hint=\"" + (tv.getHint() == null ? "" : tv.getHint()) + "\"";
            }
            // INVISIBLE and GONE views both get the [hidden] suffix.
            System.out.println(line + (view.getVisibility() == View.VISIBLE ? "" : " [hidden]"));
        }
        // Walks depth-first, in child order, so the output follows the layout nesting.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), activity);
            }
        }
    }
}
