/*
 * Drives the settings screen, its pick panels and the permission screen under Robolectric. grant
 * sets the three permission states through shadows before the activity under test is built. A pick
 * goes through open, which taps a row's button and builds the itemWidget that PanelBuilder.show
 * started, then taps a list row and waits for the panel to finish, since it closes from a worker
 * thread. Results are checked in the shared preferences and in the row labels MainActivity shows.
 */
package com.torrodex.autopods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import com.torrodex.autopods.Tool.PanelBuilder;
import com.torrodex.autopods.widget.PermissionWidget;
import com.torrodex.autopods.widget.itemWidget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
    private final LApplication app = (LApplication) RuntimeEnvironment.getApplication();
    private final SharedPreferences shared = app.getShared();

    /**
     * Package-private and static so AppLauncher can set the same states; location is granted or
     * denied explicitly, so an earlier call's grant does not carry over.
     */
    static void grant(boolean battery, boolean overlay, boolean location) {
        LApplication app = (LApplication) RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), battery);
        ShadowSettings.setCanDrawOverlays(overlay);
        if (location) {
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        } else {
            shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void assertLabels(MainActivity main, String... labels) {
        // One id per setting row, in the order of the labels passed in; labels must hold at least
        // eight entries.
        int[] ids = {R.id.showWindowTextSub, R.id.widgetCloseTimeTextSub, R.id.showNotificationTextSub, R.id.clickNextTextSub,
                R.id.nightTextSub, R.id.autoStartTextSub, R.id.inEarTextSub, R.id.deviceFilterTextSub};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(labels[i], text(main, ids[i]));
        }
    }

    /** Runs the main looper until the activity finishes; itemWidget closes from a worker thread. */
    private static void waitFinished(Activity activity) throws InterruptedException {
        // At most 100 rounds of a 10 ms sleep, giving the worker thread real time to run, then 100
        // ms of looper time; the assert below fails if the panel is still open after that.
        for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(activity.isFinishing());
    }

    /** Taps the row's button and returns the panel that PanelBuilder.show started. */
    private static itemWidget open(MainActivity main, int buttonId) {
        main.findViewById(buttonId).performClick();
        // The tap must start the itemWidget panel; any other activity fails the class-name check.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(itemWidget.class.getName(), intent.getComponent().getClassName());
        // Built from that very intent, so the extras PanelBuilder.show put in reach the panel.
        return Robolectric.buildActivity(itemWidget.class, intent).setup().get();
    }

    private static void pick(MainActivity main, int buttonId, int row) throws InterruptedException {
        itemWidget panel = open(main, buttonId);
        ListView list = panel.findViewById(R.id.list_view);
        // Rows are zero-based children of the list, so row 1 is the second choice.
        list.getChildAt(row).performClick();
        waitFinished(panel);
    }

    @Test
    public void firstLaunchStoresDefaultsAndShowsTheirLabelsThenStartsService() {
        grant(true, true, true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // These labels appear with nothing stored beforehand; the checks after confirm that all
        // eight defaults were written.
        assertLabels(main, "连接时", "5秒后", "连接时", "播放暂停", "跟随系统", "是", "是", "是");
        assertEquals(8, shared.getAll().size());
        assertEquals(5000, shared.getInt("widgetCloseTime", 0));
        assertFalse(shared.getBoolean("clickNext", true));
        assertTrue(shared.getBoolean("nightMode", false) && shared.getBoolean("showWindow", false));
        // With all permissions granted no permission screen opens and the service is started
        // directly.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(AutoService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void storedValuesShowTheirLabels() {
        grant(true, true, true);
        // Every key holds its non-default value, so each label must switch to its other text.
        shared.edit().putBoolean("showWindow", false).putBoolean("showNotification", false).putBoolean("clickNext", true)
                .putBoolean("nightMode", false).putBoolean("autoStart", false).putBoolean("inEar", false)
                .putBoolean("deviceFilter", false).putInt("widgetCloseTime", 10000).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertLabels(main, "从不", "10秒后", "从不", "下一首", "日间模式", "否", "否", "否");
    }

    @Test
    public void anyMissingPermissionOpensPermissionScreenInstead() {
        // Only location missing is enough to redirect to PermissionWidget, and the service is not
        // started.
        grant(true, true, false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(PermissionWidget.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void pickStoresValueAndSetsLabel() throws InterruptedException {
        grant(true, true, true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Row 1 of the auto-start panel stores false; row 2 of the close-time panel stores -1, the
        // value AutoService treats as closing only on tap.
        pick(main, R.id.autoStartButton, 1);
        assertFalse(shared.getBoolean("autoStart", true));
        assertEquals("否", text(main, R.id.autoStartTextSub));
        pick(main, R.id.widgetCloseTimeButton, 2);
        assertEquals(-1, shared.getInt("widgetCloseTime", 0));
        assertEquals("从不", text(main, R.id.widgetCloseTimeTextSub));
    }

    @Test
    public void doubleTapPickStoresAndSendsOneNextKey() throws InterruptedException {
        grant(true, true, true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        pick(main, R.id.clickNextButton, 1);
        assertTrue(shared.getBoolean("clickNext", false));
        assertEquals("下一首", text(main, R.id.clickNextTextSub));
        // Two broadcasts follow the pick and the second carries MEDIA_NEXT, so choosing next track
        // sends one next key as it is stored.
        assertEquals(2, shadowOf(app).getBroadcastIntents().size());
        KeyEvent key = shadowOf(app).getBroadcastIntents().get(1).getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        assertEquals(KeyEvent.KEYCODE_MEDIA_NEXT, key.getKeyCode());
    }

    @Test
    public void backgroundTapOrBackClosesPanelWithoutPick() throws InterruptedException {
        grant(true, true, true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        itemWidget panel = open(main, R.id.inEarButton);
        assertEquals("入耳检测", text(panel, R.id.title));
        assertEquals(2, ((ListView) panel.findViewById(R.id.list_view)).getCount());
        // Tapping the panel background closes it without a pick, so inEar keeps its default true
        // and its label stays 是.
        panel.findViewById(R.id.contentView).performClick();
        waitFinished(panel);
        panel = open(main, R.id.inEarButton);
        // Back closes the panel the same way, with no pick.
        panel.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        waitFinished(panel);
        assertTrue(shared.getBoolean("inEar", false));
        assertEquals("是", text(main, R.id.inEarTextSub));
    }

    @Test
    public void panelRecreatedInANewProcessClosesInsteadOfCrashing() {
        // A new process has the constant as declared: no list and no listener
        PanelBuilder.PanelType.ITEM.setStringList(null);
        PanelBuilder.PanelType.ITEM.setItemPickListener(null);
        Intent intent = new Intent(app, itemWidget.class).putExtra("type", PanelBuilder.PanelType.ITEM);
        // Finishing during setup is the expected outcome when the constant has no list and no
        // listener.
        assertTrue(Robolectric.buildActivity(itemWidget.class, intent).setup().get().isFinishing());
    }

    @Test
    public void storedNightModeChoosesDayOrSystemAtLaunch() {
        shared.edit().putBoolean("nightMode", false).commit();
        // onCreate is called again by hand because the application was created before the
        // preference changed; it reads nightMode on each call.
        app.onCreate();
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        shared.edit().putBoolean("nightMode", true).commit();
        app.onCreate();
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void permissionScreenOpensEachPageAndStartsServiceOnceAllGranted() {
        // Battery and location missing, overlay granted: only the overlay button is hidden.
        grant(false, true, false);
        ActivityController<PermissionWidget> controller = Robolectric.buildActivity(PermissionWidget.class).setup();
        PermissionWidget screen = controller.get();
        assertEquals(View.GONE, screen.findViewById(R.id.overlayButton).getVisibility());
        screen.findViewById(R.id.batteryButton).performClick();
        Intent page = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, page.getAction());
        // package: plus this app's package name, so the page targets this app.
        assertEquals("package:com.torrodex.autopods", page.getDataString());
        screen.findViewById(R.id.overlayButton).performClick();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(screen).getNextStartedActivity().getAction());
        screen.findViewById(R.id.locationButton).performClick();
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        // No service yet, since onResume found permissions missing.
        assertNull(shadowOf(app).getNextStartedService());
        grant(true, true, true);
        // Pausing then resuming re-runs the check, as coming back from the system pages would;
        // with all three granted it starts the service and finishes.
        controller.pause().resume();
        assertEquals(AutoService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
