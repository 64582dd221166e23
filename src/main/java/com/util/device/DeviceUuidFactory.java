/*
 * Gives the device one random UUID, created on first request and kept in the private device_id
 * preferences file.
 */
package com.util.device;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * 设备唯一标识，首次生成后保存在SharedPreferences中，之后每次都返回同一个
 */
public class DeviceUuidFactory {

    private static final String PREFS_FILE = "device_id";
    private static final String PREFS_DEVICE_ID = "device_id";

    private final SharedPreferences mSharedPreferences;

    private DeviceUuidFactory(Context context) {
        mSharedPreferences = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
    }

    /**
     * Creates a new object on every call. All instances read the same preferences, so they return
     * the same id.
     */
    public static DeviceUuidFactory getInstance(Context context) {
        return new DeviceUuidFactory(context);
    }

    public UUID getDeviceUuid() {
        String id = mSharedPreferences.getString(PREFS_DEVICE_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            // apply updates the in-memory value at once and writes to disk in the background.
            mSharedPreferences.edit().putString(PREFS_DEVICE_ID, id).apply();
        }
        return UUID.fromString(id);
    }
}
