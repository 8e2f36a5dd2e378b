/*
 * Lets the user grant the service's prerequisites: ignoring battery optimization, drawing overlays
 * and coarse location. onResume checks all three on every resume, so coming back from a settings
 * page or the location dialog re-evaluates them. The buttons only open the system pages or the
 * request and store nothing themselves.
 */
package com.torrodex.autopods.widget;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.torrodex.autopods.AutoService;
import com.torrodex.autopods.R;

/**
 * 权限界面: one button for each permission that is still missing. Once all three are granted the
 * service starts and this screen closes.
 */
public class PermissionWidget extends AppCompatActivity {
    Button batteryButton;
    Button overlayButton;
    Button locationButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.widget_permission);
        batteryButton = findViewById(R.id.batteryButton);
        overlayButton = findViewById(R.id.overlayButton);
        locationButton = findViewById(R.id.locationButton);
        batteryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The package URI points the system page at this app rather than at a list of
                // apps.
                startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + getPackageName())));
            }
        });
        overlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())));
            }
        });
        locationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The request code 1 is not read here; the outcome is picked up by the next
                // onResume check.
                ActivityCompat.requestPermissions(PermissionWidget.this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        boolean isIgnoreBatteryOption = getSystemService(PowerManager.class).isIgnoringBatteryOptimizations(getPackageName());
        boolean isCanDrawOverlays = Settings.canDrawOverlays(this);
        boolean isGrantedLocationInfo = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        // Returning right after finish skips updating the buttons of a screen that is closing.
        if (isIgnoreBatteryOption && isCanDrawOverlays && isGrantedLocationInfo) {
            startService(new Intent(this, AutoService.class));
            finish();
            return;
        }
        // GONE rather than INVISIBLE, so granted rows take no space and only the missing ones
        // remain.
        batteryButton.setVisibility(isIgnoreBatteryOption ? View.GONE : View.VISIBLE);
        overlayButton.setVisibility(isCanDrawOverlays ? View.GONE : View.VISIBLE);
        locationButton.setVisibility(isGrantedLocationInfo ? View.GONE : View.VISIBLE);
    }
}
