/*
 * Drives AutoService under Robolectric by feeding hand-built scan results straight into the
 * callback the service registered, then reads the outcome from shadows: overlay views, the posted
 * notification, media-key broadcasts and started services. advance moves the main looper's clock,
 * which both the popup's auto-close and the 10-second connection gap depend on. Tests commit
 * preference changes before sending, because onMessage reads each setting when it handles a
 * message.
 */
package com.torrodex.autopods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.session.MediaSessionLegacyHelper;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AutoServiceTest {
    private final LApplication app = (LApplication) RuntimeEnvironment.getApplication();
    private final SharedPreferences shared = app.getShared();
    private BluetoothAdapter adapter;
    private ScanCallback callback;

    /**
     * Bluetooth must be enabled or the scanner is null and no callback is registered; the
     * assertion fixes that exactly one scan was started.
     */
    @Before
    public void startService() {
        adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        Robolectric.buildService(AutoService.class).create().startCommand(0, 1);
        assertEquals(1, shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().size());
        // Kept so send can call onScanResult directly, the same path a real scan result takes into
        // onMessage.
        callback = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
    }

    /** An earbuds status message: type 0x07, then status, battery and case bytes at 5, 6 and 7. */
    private void send(int type, int status, int battery, int rssi) {
        // The case byte 0x0F leaves a case level of 15, so every expected text ends in --.
        byte[] payload = {(byte) type, 0x19, 0x01, 0x0E, 0x20, (byte) status, (byte) battery, 0x0F, 0x00, 0x00};
        // Seven header bytes come before the payload: 10 + 7 gives 17 bytes in all.
        byte[] bytes = new byte[payload.length + 7];
        // The length byte counts what follows it in its structure, payload.length + 3 = 13 here,
        // so ScanRecord.parseFromBytes yields the payload as manufacturer data for id 76, the id
        // onMessage reads.
        byte[] header = {0x02, 0x01, 0x06, (byte) (payload.length + 3), (byte) 0xFF, 0x4C, 0x00};
        System.arraycopy(header, 0, bytes, 0, 7);
        System.arraycopy(payload, 0, bytes, 7, payload.length);
        ScanResult result = new ScanResult(adapter.getRemoteDevice("AA:BB:CC:DD:EE:FF"), ScanRecord.parseFromBytes(bytes), rssi, 0);
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
    }

    private List<View> popups() {
        // Views currently added through the WindowManager; removePopup's removeView takes a popup
        // out of this list.
        return ((ShadowWindowManagerImpl) shadowOf(app.getSystemService(WindowManager.class))).getViews();
    }

    private String notificationText() {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // android.text is the extra that setContentText fills; null means nothing was posted.
        return shadowOf(manager).getAllNotifications().isEmpty() ? null
                : shadowOf(manager).getAllNotifications().get(0).extras.getCharSequence("android.text").toString();
    }

    private static void advance(long millis) {
        // Runs the main-looper tasks due within the span and moves the clock with it, which
        // closePopup and the gap check in onMessage both rely on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The media keys broadcast so far, each as "down 127" or "up 127". */
    private List<String> mediaKeys() {
        List<String> keys = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // Assumes every recorded broadcast carries a key event, which holds in the tests that
            // call this.
            KeyEvent key = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            keys.add((key.getAction() == KeyEvent.ACTION_DOWN ? "down " : "up ") + key.getKeyCode());
        }
        return keys;
    }

    private static List<String> press(int... keyCodes) {
        List<String> keys = new ArrayList<>();
        for (int keyCode : keyCodes) {
            keys.add("down " + keyCode);
            keys.add("up " + keyCode);
        }
        return keys;
    }

    @Test
    public void newConnectionShowsDecodedBatteryInPopupAndNotificationUntilCloseTime() {
        // 0x89 splits into 8 and 9, giving left 80% and right 90% with status 0x00.
        send(0x07, 0x00, 0x89, -50);
        assertEquals(1, popups().size());
        assertEquals("左 80%  右 90%  充电盒 --", ((TextView) popups().get(0)).getText().toString());
        assertEquals("左 80%  右 90%  充电盒 --", notificationText());
        advance(4000);
        // At 4 seconds the gap is under 10, so only the notification changes: bit 0x20 swaps the
        // sides and no second popup appears.
        send(0x07, 0x20, 0x89, -50);
        assertEquals("左 90%  右 80%  充电盒 --", notificationText());
        // At 5 seconds the default widgetCloseTime of 5000 removes the popup; the message at 4
        // seconds did not restart that timer.
        advance(1000);
        assertTrue(popups().isEmpty());
        // At 15 seconds the gap since the last message is 11 seconds, so the next message starts a
        // new connection and a popup shows again.
        advance(10000);
        send(0x07, 0x20, 0x89, -50);
        assertEquals("左 90%  右 80%  充电盒 --", ((TextView) popups().get(0)).getText().toString());
    }

    @Test
    public void popupStaysAtMinusOneUntilTapped() {
        shared.edit().putInt("widgetCloseTime", -1).commit();
        send(0x07, 0x00, 0x89, -50);
        // A minute passes and nothing closes it, because -1 skips postDelayed.
        advance(60000);
        assertEquals(1, popups().size());
        // The popup's click listener is the only way it goes away here.
        popups().get(0).performClick();
        assertTrue(popups().isEmpty());
    }

    @Test
    public void noPopupNorNotificationWhenTurnedOff() {
        shared.edit().putBoolean("showWindow", false).putBoolean("showNotification", false).commit();
        send(0x07, 0x00, 0x89, -50);
        assertTrue(popups().isEmpty());
        assertEquals(null, notificationText());
    }

    @Test
    public void otherMessagesAndWeakSignalsAreIgnoredWhileFilterIsOn() {
        // Type 0x10 fails the first-byte check and -80 is below the -60 threshold, so neither
        // message counts.
        send(0x10, 0x00, 0x89, -50);
        send(0x07, 0x00, 0x89, -80);
        assertTrue(popups().isEmpty());
        shared.edit().putBoolean("deviceFilter", false).commit();
        // With the filter off the same weak message is accepted and opens a connection.
        send(0x07, 0x00, 0x89, -80);
        assertEquals(1, popups().size());
    }

    @Test
    public void takingOutPausesAndPuttingBackPlaysWhileInEarIsOn() {
        // The first message only records in-ear; out after in sends pause, in after out (here
        // through bit 0x08) sends play, and with inEar off the last change sends nothing.
        send(0x07, 0x02, 0x89, -50);
        send(0x07, 0x00, 0x89, -50);
        send(0x07, 0x08, 0x89, -50);
        shared.edit().putBoolean("inEar", false).commit();
        send(0x07, 0x00, 0x89, -50);
        assertEquals(press(KeyEvent.KEYCODE_MEDIA_PAUSE, KeyEvent.KEYCODE_MEDIA_PLAY), mediaKeys());
    }

    @Test
    public void mediaButtonRegistrationFollowsDoubleTapSettingOnNewConnection() throws Exception {
        // Reads the helper's private session map by reflection; the test takes its size as the
        // number of registered media-button receivers.
        Field sessions = MediaSessionLegacyHelper.class.getDeclaredField("mSessions");
        sessions.setAccessible(true);
        Map<?, ?> registered = (Map<?, ?>) sessions.get(MediaSessionLegacyHelper.getHelper(app));
        shared.edit().putBoolean("clickNext", true).commit();
        send(0x07, 0x00, 0x89, -50);
        assertEquals(1, registered.size());
        shared.edit().putBoolean("clickNext", false).commit();
        // Without this 10-second wait the next message would belong to the same connection and the
        // registration would not be revisited.
        advance(10000);
        send(0x07, 0x00, 0x89, -50);
        assertTrue(registered.isEmpty());
    }

    @Test
    public void mediaButtonPressFromOutsideLeadsToOneNextPress() {
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            // A HEADSETHOOK down and up, sent as a press coming from outside the app.
            app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                    .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, KeyEvent.KEYCODE_HEADSETHOOK)));
        }
        // A bounded run, so that a key that loops back fails here instead of running forever
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // The expected list is the two injected broadcasts followed by exactly one down-up pair of
        // MEDIA_NEXT.
        assertEquals(press(KeyEvent.KEYCODE_HEADSETHOOK, KeyEvent.KEYCODE_MEDIA_NEXT), mediaKeys());
    }

    @Test
    public void bootStartsServiceOnlyWhenAutoStartIsOn() {
        // Clears starts recorded earlier so only those caused by these boot broadcasts are seen.
        shadowOf(app).clearStartedServices();
        shared.edit().putBoolean("autoStart", false).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Gives the main looper time to deliver the broadcast to BootReceiver.
        advance(100);
        assertEquals(null, shadowOf(app).getNextStartedService());
        shared.edit().putBoolean("autoStart", true).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        advance(100);
        assertEquals(AutoService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
