/*
 * Shows and edits the app's settings, and decides at start-up whether to open the permission
 * screen or start the background service. onCreate first checks that battery optimization is
 * ignored for the app, that it may draw over other apps and that coarse location is granted; if
 * any of these is missing it opens PermissionWidget, otherwise it starts AutoService. It then
 * makes sure every setting key exists in the application's shared preferences and puts each stored
 * value into its label. Each of the eight setting buttons opens a PanelBuilder list, and the
 * picked item is written back to the preferences and shown in the label. Picking a night-mode
 * option ends the app's processes so that the new value is read on the next launch.
 */
package com.torrodex.autopods;

import android.Manifest;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.torrodex.autopods.Tool.AudioControl;
import com.torrodex.autopods.Tool.PanelBuilder;
import com.torrodex.autopods.widget.PermissionWidget;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings screen; all of its state lives in the shared preferences and the label views, and it
 * has no fields of its own.
 */
public final class MainActivity extends AppCompatActivity {
    /**
     * Builds the whole screen in one pass: the permission and service check, then first-run
     * defaults and labels, then one click listener per setting button.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // This preferences object and the final label views below are captured by every click
        // listener, so a pick writes to the same store that the start-up code read.
        SharedPreferences shared = ((LApplication) this.getApplication()).getShared();
        final TextView showWindowTextSub = findViewById(R.id.showWindowTextSub);
        final TextView widgetCloseTimeTextSub = findViewById(R.id.widgetCloseTimeTextSub);
        final TextView showNotificationTextSub = findViewById(R.id.showNotificationTextSub);
        final TextView clickNextTextSub = findViewById(R.id.clickNextTextSub);
        final TextView nightTextSub = findViewById(R.id.nightTextSub);
        final TextView autoStartTextSub = findViewById(R.id.autoStartTextSub);
        final TextView inEarTextSub = findViewById(R.id.inEarTextSub);
        final TextView deviceFilterTextSub = findViewById(R.id.deviceFilterTextSub);

        // Any exception from the system-service calls in this block is shown as a toast and does
        // not stop onCreate, so the settings UI is still built even if the permission check fails.
        try {
            // 检查蓝牙状态与BLE支持
            BluetoothManager mBluetoothManager = (BluetoothManager) this.getSystemService(Context.BLUETOOTH_SERVICE);
            // mBluetoothAdapter is null when the device has no Bluetooth adapter; the check below
            // then does nothing.
            BluetoothAdapter mBluetoothAdapter = mBluetoothManager.getAdapter();
            if (mBluetoothAdapter != null
                    && (!mBluetoothAdapter.isEnabled() || mBluetoothAdapter.getBluetoothLeScanner() != null)) {
                getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
            }
            // 是否对App进行了电池优化
            boolean isIgnoreBatteryOption = this.getSystemService(PowerManager.class).isIgnoringBatteryOptimizations(this.getPackageName());
            // App是否具有显示在其他应用程序之上的权限
            boolean isCanDrawOverlays = Settings.canDrawOverlays(this);
            // Coarse location is the third condition; together with the battery and overlay flags,
            // all three must be true before the service is started directly.
            boolean isGrantedLocationInfo = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            // 有至少一个未授权成立则跳转权限界面
            if (!isIgnoreBatteryOption || !isCanDrawOverlays || !isGrantedLocationInfo) {
                // 权限界面
                startActivity(new Intent(this, PermissionWidget.class));
            } else {
                // 启动服务
                startService(new Intent(this, AutoService.class));
            }
        } catch (Exception e) {
            // A failed check shows the exception text as a toast; in that case neither
            // PermissionWidget nor AutoService is started from here.
            Toast.makeText(this, e + "", Toast.LENGTH_SHORT).show();
        }

        // Each setting key is written with its default on first run. commit() writes
        // synchronously, so the value can be read straight away by the getBoolean call that
        // follows.
        if (!shared.contains("showWindow")) {
            shared.edit().putBoolean("showWindow", true).commit();
        }
        // A label is only changed when the stored value differs from the default; otherwise the
        // text set by the layout stays. For example, showWindow=false sets the "从不" label.
        if (!shared.getBoolean("showWindow", true)) {
            showWindowTextSub.setText("从不");
        }

        if (!shared.contains("showNotification")) {
            shared.edit().putBoolean("showNotification", true).commit();
        }
        if (!shared.getBoolean("showNotification", true)) {
            showNotificationTextSub.setText("从不");
        }

        if (!shared.contains("clickNext")) {
            shared.edit().putBoolean("clickNext", false).commit();
        }
        // The default passed here is true, but the key was just written as false if it was
        // missing, so a first run leaves the label unchanged.
        if (shared.getBoolean("clickNext", true)) {
            clickNextTextSub.setText("下一首");
        }
        // nightMode defaults to true, the "跟随系统" option; only false changes the label, to "日间模式".
        if (!shared.contains("nightMode")) {
            shared.edit().putBoolean("nightMode", true).commit();
        }

        if (!shared.getBoolean("nightMode", true)) {
            nightTextSub.setText("日间模式");
        }
        if (!shared.contains("autoStart")) {
            shared.edit().putBoolean("autoStart", true).commit();
        }

        if (!shared.getBoolean("autoStart", true)) {
            autoStartTextSub.setText("否");
        }
        if (!shared.contains("deviceFilter")) {
            shared.edit().putBoolean("deviceFilter", true).commit();
        }

        if (!shared.getBoolean("deviceFilter", true)) {
            deviceFilterTextSub.setText("否");
        }
        if (!shared.contains("inEar")) {
            shared.edit().putBoolean("inEar", true).commit();
        }

        if (!shared.getBoolean("inEar", true)) {
            inEarTextSub.setText("否");
        }
        // widgetCloseTime is stored in milliseconds; -1 is the value the close-time picker writes
        // for its "从不" option.
        if (!shared.contains("widgetCloseTime")) {
            shared.edit().putInt("widgetCloseTime", 5000).commit();
        }

        // Only 5000, 10000 and -1 map to a label; any other stored int leaves the layout's text as
        // it is.
        if (shared.getInt("widgetCloseTime", 5000) == 5000) {
            widgetCloseTimeTextSub.setText("5秒后");
        } else if (shared.getInt("widgetCloseTime", 5000) == 10000) {
            widgetCloseTimeTextSub.setText("10秒后");
        } else if (shared.getInt("widgetCloseTime", 5000) == -1) {
            widgetCloseTimeTextSub.setText("从不");
        }
        Button showWindowButton = findViewById(R.id.showWindowButton);
        // Every setting button follows the same pattern: build an option list, open an ITEM panel,
        // and handle the pick in a listener that writes the preference with commit() and then
        // updates the label.
        showWindowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The option strings are also the values the listener compares against, so
                    // changing the text of an option here means changing the matching equals()
                    // check too.
                    ArrayList<String> showWindowList = new ArrayList<String>() {
                        {
                            add("连接时");
                            add("从不");
                        }
                    };
                    // A new panel and option list are built on each click, so nothing from an
                    // earlier pick is carried over.
                    PanelBuilder builder = new PanelBuilder(MainActivity.this, PanelBuilder.PanelType.ITEM);
                    builder.setTitle("打开弹窗");
                    builder.setStringList(showWindowList);
                    builder.setItemPickListener(new PanelBuilder.ItemPickListener() {
                        @Override
                        public void clickItemEvent(String content, int position) {
                            // Any option other than "连接时" is stored as false, so with this
                            // two-item list the second item means never.
                            if (content.equals("连接时")) {
                                shared.edit().putBoolean("showWindow", true).commit();
                                showWindowTextSub.setText("连接时");
                            } else {
                                shared.edit().putBoolean("showWindow", false).commit();
                                showWindowTextSub.setText("从不");
                            }
                        }
                    });
                    builder.show();
                } catch (Exception e) {
                    Toast.makeText(MainActivity.this, e + "", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Same pattern as the window setting, but for the showNotification key, with "连接时" as the
        // only option stored as true.
        Button showNotificationButton = findViewById(R.id.showNotificationButton);
        showNotificationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    ArrayList<String> showNotificationList = new ArrayList<String>() {
                        {
                            add("连接时");
                            add("从不");
                        }
                    };
                    PanelBuilder builder = new PanelBuilder(MainActivity.this, PanelBuilder.PanelType.ITEM);
                    builder.setTitle("打开状态栏通知");
                    builder.setStringList(showNotificationList);
                    builder.setItemPickListener(new PanelBuilder.ItemPickListener() {
                        @Override
                        public void clickItemEvent(String content, int position) {
                            if (content.equals("连接时")) {
                                shared.edit().putBoolean("showNotification", true).commit();
                                showNotificationTextSub.setText("连接时");
                            } else {
                                shared.edit().putBoolean("showNotification", false).commit();
                                showNotificationTextSub.setText("从不");
                            }
                        }
                    });
                    builder.show();
                } catch (Exception e) {
                    Toast.makeText(MainActivity.this, e + "", Toast.LENGTH_SHORT).show();
                }
            }
        });

        Button clickNextButton = findViewById(R.id.clickNextButton);
        clickNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    ArrayList<String> clickNextList = new ArrayList<String>() {
                        {
                            add("播放暂停");
                            add("下一首");
                        }
                    };
                    // The first option, "播放暂停", stores clickNext=false and the second stores true,
                    // which matches the start-up labelling, where only true changes the label.
                    PanelBuilder builder = new PanelBuilder(MainActivity.this, PanelBuilder.PanelType.ITEM);
                    builder.setTitle("双击行为");
                    builder.setStringList(clickNextList);
                    builder.setItemPickListener(new PanelBuilder.ItemPickListener() {
                        @Override
                        public void clickItemEvent(String content, int position) {
                            new AudioControl(MainActivity.this).mediaControl(KeyEvent.KEYCODE_MEDIA_NEXT);
                            if (content.equals("播放暂停")) {
                                shared.edit().putBoolean("clickNext", false).commit();
                                clickNextTextSub.setText("播放暂停");
                            } else {
                                shared.edit().putBoolean("clickNext", true).commit();
                                clickNextTextSub.setText("下一首");
                            }
                        }
                    });
                    builder.show();
                } catch (Exception e) {
                    Toast.makeText(MainActivity.this, e + "", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Three options map to the three close-time values the start-up code knows: 5000, 10000
        // and -1.
        Button widgetCloseTimeButton = findViewById(R.id.widgetCloseTimeButton);
        widgetCloseTimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    ArrayList<String> widgetCloseTimeList = new ArrayList<String>() {
                        {
                            add("5秒后");
                            add("10秒后");
                            add("从不");
                        }
                    };
                    PanelBuilder builder = new PanelBuilder(MainActivity.this, PanelBuilder.PanelType.ITEM);
                    builder.setTitle("弹窗自动关闭");
                    builder.setStringList(widgetCloseTimeList);
                    builder.setItemPickListener(new PanelBuilder.ItemPickListener() {
                        @Override
                        public void clickItemEvent(String content, int position) {
                            // An unmatched string writes nothing, but the label is still set to it
                            // below.
                            if (content.equals("5秒后")) {
                                shared.edit().putInt("widgetCloseTime", 5000).commit();
                            } else if (content.equals("10秒后")) {
                                shared.edit().putInt("widgetCloseTime", 10000).commit();
                            } else if (content.equals("从不")) {
                                shared.edit().putInt("widgetCloseTime", -1).commit();
                            }
                            // The picked option text is shown as is; this matches the start-up
                            // labels because both use the same strings.
                            widgetCloseTimeTextSub.setText(content);
                        }
                    });
                    builder.show();
                } catch (Exception e) {
                    Toast.makeText(MainActivity.this, e + "", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Unlike the other settings, this pick ends the app, so the stored value is only applied
        // on the next launch.
        Button nightModeButton = findViewById(R.id.nightModeButton);
        nightModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    ArrayList<String> nightModeList = new ArrayList<String>() {
                        {
                            add("日间模式");
                            add("跟随系统");
                        }
                    };
                    PanelBuilder builder = new PanelBuilder(MainActivity.this, PanelBuilder.PanelType.ITEM);
                    builder.setTitle("夜间模式");
                    builder.setStringList(nightModeList);
                    builder.setItemPickListener(new PanelBuilder.ItemPickListener() {
                        @Override
                        public void clickItemEvent(String content, int position) {
                            if (content.equals("日间模式")) {
                                shared.edit().putBoolean("nightMode", false).commit();
                            } else if (content.equals("跟随系统")) {
                                shared.edit().putBoolean("nightMode", true).commit();
                            }
                            nightTextSub.setText(content);
                            // The preference is committed before this call, so the new value
                            // survives when the process is ended.
                            killAppProcess();
                        }
                    });
                    builder.show();
                    // This toast appears when the panel opens, before anything is picked, telling
                    // the user to restart the app.
                    Toast.makeText(MainActivity.this, "请重启app", Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    Toast.makeText(MainActivity.this, e + "", Toast.LENGTH_SHORT).show();
                }
            }
        });
        // The start-on-boot flag is only stored here; nothing in this file reads it apart from the
        // label.
        Button autoStartButton = findViewById(R.id.autoStartButton);
        autoStartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    ArrayList<String> autoStartList = new ArrayList<String>() {
                        {
                            add("是");
                            add("否");
                        }
                    };
                    PanelBuilder builder = new PanelBuilder(MainActivity.this, PanelBuilder.PanelType.ITEM);
                    builder.setTitle("开机时自启动");
                    builder.setStringList(autoStartList);
                    builder.setItemPickListener(new PanelBuilder.ItemPickListener() {
                        @Override
                        public void clickItemEvent(String content, int position) {
                            if (content.equals("是")) {
                                shared.edit().putBoolean("autoStart", true).commit();
                            } else if (content.equals("否")) {
                                shared.edit().putBoolean("autoStart", false).commit();
                            }
                            autoStartTextSub.setText(content);
                        }
                    });
                    builder.show();
                } catch (Exception e) {
                    Toast.makeText(MainActivity.this, e + "", Toast.LENGTH_SHORT).show();
                }
            }
        });
        // In-ear detection follows the same two-option "是"/"否" pattern; only an exact match writes
        // the key.
        Button inEarButton = findViewById(R.id.inEarButton);
        inEarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    ArrayList<String> inEarList = new ArrayList<String>() {
                        {
                            add("是");
                            add("否");
                        }
                    };
                    PanelBuilder builder = new PanelBuilder(MainActivity.this, PanelBuilder.PanelType.ITEM);
                    builder.setTitle("入耳检测");
                    builder.setStringList(inEarList);
                    builder.setItemPickListener(new PanelBuilder.ItemPickListener() {
                        @Override
                        public void clickItemEvent(String content, int position) {
                            if (content.equals("是")) {
                                shared.edit().putBoolean("inEar", true).commit();
                            } else if (content.equals("否")) {
                                shared.edit().putBoolean("inEar", false).commit();
                            }
                            inEarTextSub.setText(content);
                        }
                    });
                    builder.show();
                } catch (Exception e) {
                    Toast.makeText(MainActivity.this, e + "", Toast.LENGTH_SHORT).show();
                }
            }
        });
        // The device-filter choice is stored under deviceFilter with the same "是"/"否" mapping as
        // the two settings above.
        Button deviceFilterButton = findViewById(R.id.deviceFilterButton);
        deviceFilterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    ArrayList<String> deviceFilterList = new ArrayList<String>() {
                        {
                            add("是");
                            add("否");
                        }
                    };
                    PanelBuilder builder = new PanelBuilder(MainActivity.this, PanelBuilder.PanelType.ITEM);
                    builder.setTitle("设备过滤");
                    builder.setStringList(deviceFilterList);
                    builder.setItemPickListener(new PanelBuilder.ItemPickListener() {
                        @Override
                        public void clickItemEvent(String content, int position) {
                            // Only "是" and "否" change the stored value; the label is updated from
                            // the content in any case.
                            if (content.equals("是")) {
                                shared.edit().putBoolean("deviceFilter", true).commit();
                            } else if (content.equals("否")) {
                                shared.edit().putBoolean("deviceFilter", false).commit();
                            }
                            deviceFilterTextSub.setText(content);
                        }
                    });
                    builder.show();
                } catch (Exception e) {
                    Toast.makeText(MainActivity.this, e + "", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Ends the app: it kills every process in the running-process list except its own first, then
     * its own pid, and finally calls System.exit(0).
     */
    public void killAppProcess() {
        ActivityManager mActivityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // getRunningAppProcesses gives the running processes the system reports to this caller;
        // each entry carries the pid used below.
        List<ActivityManager.RunningAppProcessInfo> mList = mActivityManager.getRunningAppProcesses();
        // The current pid is skipped in this loop, so this process is not killed until every other
        // listed process has been.
        for (ActivityManager.RunningAppProcessInfo processInfo : mList)
            if (processInfo.pid != android.os.Process.myPid())
                android.os.Process.killProcess(processInfo.pid);
        // Killing this process last means the loop above has finished before it ends.
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }
}
