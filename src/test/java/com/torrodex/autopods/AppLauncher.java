package com.torrodex.autopods;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric, its host here: the manifest's application, then the launcher
 * activity, with the three permissions granted (none with -Dpermissions=none). Prints the settings
 * screen and what start-up opened. Run by the README's start command; the test command leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void launch() {
        Application app = RuntimeEnvironment.getApplication();
        boolean granted = !"none".equals(System.getProperty("permissions"));
        SettingsScreenTest.grant(granted, granted, granted);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        ViewGroup scroll = (ViewGroup) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        ViewGroup rows = (ViewGroup) scroll.getChildAt(0);
        for (int i = 0; i < rows.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) rows.getChildAt(i);
            System.out.println(((TextView) row.getChildAt(0)).getText() + "    " + ((TextView) row.getChildAt(1)).getText());
        }
        Intent opened = shadowOf(main).getNextStartedActivity();
        if (opened == null) {
            opened = shadowOf(app).getNextStartedService();
        }
        System.out.println("opened: " + (opened == null ? "nothing" : opened.getComponent().getShortClassName()));
    }
}
