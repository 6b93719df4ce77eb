package org.fenrenex.util;

import android.app.NotificationChannel;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

import org.fenrenex.trailblazer.android.MainActivity;
import org.fenrenex.trailblazer.android.service.LocationService;

/**
 * Static helpers that forward directly to Android platform calls.
 */
public final class RuntimeUtil$$ExternalSyntheticApiModelOutline0 {
    /**
     * Forwards to the NotificationChannel constructor with id, name and importance.
     */
    public static NotificationChannel m(String str, CharSequence charSequence, int i) {
        return new NotificationChannel(str, charSequence, i);
    }

    /**
     * Registers the receiver on the activity with flags i; returns the first matching sticky
     * intent, or null.
     */
    public static Intent m(MainActivity mainActivity, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, int i) {
        return mainActivity.registerReceiver(broadcastReceiver, intentFilter, i);
    }

    /**
     * Same registration with flags i, made on the location service instead.
     */
    public static Intent m(LocationService locationService, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, int i) {
        return locationService.registerReceiver(broadcastReceiver, intentFilter, i);
    }
}
