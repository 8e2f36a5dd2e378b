package com.torrodex.autopods;

import android.app.Application;
import android.content.SharedPreferences;

import androidx.appcompat.app.AppCompatDelegate;

public class LApplication extends Application {
    private SharedPreferences shared;

    @Override
    public void onCreate() {
        super.onCreate();
        // 夜间模式: true 跟随系统, false 日间模式
        if (getShared().getBoolean("nightMode", true)) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }
    }

    /**
     * The app's one SharedPreferences, shared by the settings screen, the service and the receivers.
     */
    public SharedPreferences getShared() {
        if (shared == null) {
            shared = getSharedPreferences("setting", MODE_PRIVATE);
        }
        return shared;
    }
}
