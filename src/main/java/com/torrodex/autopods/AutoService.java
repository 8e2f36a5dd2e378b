/*
 * Runs as a started, not bound, service that keeps one Bluetooth LE scan open until it is
 * destroyed and turns each scan result into earbud state. onMessage drops results that are not the
 * status message or are too weak, decodes the battery nibbles and in-ear bits, and uses the gap
 * since lastMessage to spot a new connection. A new connection shows the overlay popup, fixes
 * whether notifications follow, and registers or unregisters MediaButtonReceiver; every accepted
 * message then refreshes the notification and compares in-ear state with the previous one.
 * showPopup and removePopup share the popup field and the closePopup timer, so at most one overlay
 * is up.
 */
package com.torrodex.autopods;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

import com.torrodex.autopods.Tool.AudioControl;

/**
 * Scans for the earbuds' status message and applies the settings: popup, auto-close,
 * notification, double-tap behaviour, in-ear detection and device filter. Each setting is read
 * when it is used, so a change on the settings screen applies at once.
 */
public class AutoService extends Service {
    /**
     * Channel id created in onCreate and passed to the builder in notify; on Android 8 and later a
     * notification only shows on a channel that exists, so the two must match.
     */
    private static final String CHANNEL = "earbuds";
    /**
     * Set on the first start command; while it is non-null, later start commands do not start a
     * second scan.
     */
    private BluetoothLeScanner scanner;
    private final Handler handler = new Handler(Looper.getMainLooper());
    // Time of the last counted message, -1 before the first
    private long lastMessage = -1;
    // null until the first message
    private Boolean inEarState;
    /**
     * Whether the current connection updates the notification; it is read from showNotification
     * only when a connection starts, so a change to that setting applies from the next connection.
     */
    private boolean notifying;
    /**
     * The overlay currently added to the WindowManager, or null when none is up; removePopup
     * checks it so a view is never removed twice.
     */
    private TextView popup;

    /**
     * One callback instance, so stopScan in onDestroy stops the scan that startScan began with the
     * same object.
     */
    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            onMessage(result);
        }
    };

    /**
     * A single Runnable instance, so removeCallbacks can cancel the pending auto-close before a
     * new popup replaces the old one.
     */
    private final Runnable closePopup = new Runnable() {
        @Override
        public void run() {
            removePopup();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // No binder: the service runs only through start commands.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(CHANNEL, "耳机状态", NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // 只启动一次扫描
        if (scanner == null) {
            BluetoothManager mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            scanner = mBluetoothManager.getAdapter().getBluetoothLeScanner();
            // getBluetoothLeScanner returns null while Bluetooth is off; scanner then stays null,
            // so a later start command tries again.
            if (scanner != null) {
                scanner.startScan(scanCallback);
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed, and the new
        // instance starts the scan again here.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (scanner != null) {
            scanner.stopScan(scanCallback);
        }
        // Also cancels a pending auto-close, so closePopup cannot run after the service is gone.
        removePopup();
        super.onDestroy();
    }

    private void onMessage(ScanResult result) {
        SharedPreferences shared = ((LApplication) getApplication()).getShared();
        // Apple's manufacturer data (company id 76); 0x07 starts the earbuds' status message
        byte[] data = result.getScanRecord() == null ? null : result.getScanRecord().getManufacturerSpecificData(76);
        // The length check covers the reads of bytes 5, 6 and 7 below; null comes from a record
        // without manufacturer data for this id.
        if (data == null || data.length < 8 || data[0] != 0x07) {
            return;
        }
        // 设备过滤: weak signals come from other people's earbuds
        if (shared.getBoolean("deviceFilter", true) && result.getRssi() < -60) {
            return;
        }
        int status = data[5];
        // Bytes are signed, so the mask keeps four bits: 0x89 is -119, -119 >> 4 is -8, and -8 &
        // 0x0F is 8; low is 9.
        int high = (data[6] >> 4) & 0x0F;
        int low = data[6] & 0x0F;
        // Bit 0x20 swaps which half of byte 6 is the left earbud
        boolean flipped = (status & 0x20) != 0;
        String text = "左 " + level(flipped ? low : high) + "  右 " + level(flipped ? high : low)
                + "  充电盒 " + level(data[7] & 0x0F);
        boolean inEar = (status & 0x02) != 0 || (status & 0x08) != 0;

        long now = SystemClock.elapsedRealtime();
        // lastMessage is updated on every accepted message, so a steady stream stays one
        // connection: messages 4 seconds apart share a connection, while a gap of 11 seconds
        // starts a new one.
        boolean isNewConnection = lastMessage < 0 || now - lastMessage >= 10000;
        lastMessage = now;
        if (isNewConnection) {
            if (shared.getBoolean("showWindow", true)) {
                showPopup(text, shared.getInt("widgetCloseTime", 5000));
            }
            notifying = shared.getBoolean("showNotification", true);
            // 双击行为: 下一首 turns the earbuds' media button into next track
            AudioManager mAudioManager = getSystemService(AudioManager.class);
            ComponentName receiver = new ComponentName(this, MediaButtonReceiver.class);
            // The receiver is registered or unregistered only at a new connection, so this setting
            // too is applied once per connection.
            if (shared.getBoolean("clickNext", false)) {
                mAudioManager.registerMediaButtonEventReceiver(receiver);
            } else {
                mAudioManager.unregisterMediaButtonEventReceiver(receiver);
            }
        }
        // Every accepted message reposts the notification with the latest levels, not only the
        // first one.
        if (notifying) {
            notify(text);
        }
        // 入耳检测: taken out pauses, put back plays
        if (shared.getBoolean("inEar", true) && inEarState != null && inEarState != inEar) {
            new AudioControl(this).mediaControl(inEar ? KeyEvent.KEYCODE_MEDIA_PLAY : KeyEvent.KEYCODE_MEDIA_PAUSE);
        }
        // Stored even while the setting is off, so switching it on later compares against the
        // latest state rather than an old one.
        inEarState = inEar;
    }

    /**
     * 0 to 10 are tens of percent; 15 means unknown.
     */
    private static String level(int value) {
        // Example: 8 gives 80%, 10 gives 100%, and 11 to 15 all give --.
        return value <= 10 ? value * 10 + "%" : "--";
    }

    private void showPopup(String text, int closeTime) {
        // Removes any earlier popup and its pending close first, so a new connection never stacks
        // a second overlay.
        removePopup();
        popup = new TextView(this);
        popup.setText(text);
        popup.setTextColor(Color.WHITE);
        popup.setBackgroundColor(Color.DKGRAY);
        popup.setPadding(48, 48, 48, 48);
        popup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removePopup();
            }
        });
        // From Android 8 the overlay type needs the draw-over-apps permission that
        // PermissionWidget asks for; earlier versions use TYPE_PHONE.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
        // Not focusable, so keys and text input keep going to the app underneath while the popup
        // spans the bottom at full width.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT, type, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.BOTTOM;
        getSystemService(WindowManager.class).addView(popup, params);
        // 弹窗自动关闭: -1 leaves it until it is tapped
        if (closeTime != -1) {
            handler.postDelayed(closePopup, closeTime);
        }
    }

    private void removePopup() {
        // Cancelled unconditionally, so a timer left from an earlier popup cannot close a later
        // one.
        handler.removeCallbacks(closePopup);
        if (popup != null) {
            getSystemService(WindowManager.class).removeView(popup);
            popup = null;
        }
    }

    private void notify(String text) {
        // The fixed id 1 makes each call replace the same notification instead of adding one per
        // message.
        getSystemService(NotificationManager.class).notify(1, new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
                .setContentTitle("耳机已连接")
                .setContentText(text)
                .build());
    }
}
