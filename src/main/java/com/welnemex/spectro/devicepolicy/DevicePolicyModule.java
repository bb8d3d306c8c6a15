/*
 * Reports device-administration state to JavaScript as one map: how many device admin components
 * are active and their package names, plus three Bluetooth user restrictions for the current user.
 * The single bridge method reads everything from the system services and resolves its promise
 * once, or rejects it with DEVICE_POLICY_ERROR if any step throws.
 */
package com.welnemex.spectro.devicepolicy;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.os.UserManager;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.util.List;

public class DevicePolicyModule extends ReactContextBaseJavaModule {
    public DevicePolicyModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "DevicePolicy";
    }

    @ReactMethod
    public void getDevicePolicyInfo(Promise promise) {
        try {
            Context context = getReactApplicationContext();
            WritableMap result = Arguments.createMap();
            DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);

            // A missing service and a null admin list are both folded into null here, so the
            // count, flag and package array below fall back to zero, false and an empty array.
            List<ComponentName> admins = dpm != null ? dpm.getActiveAdmins() : null;
            result.putBoolean("hasActiveAdmins", admins != null && !admins.isEmpty());
            result.putInt("activeAdminCount", admins != null ? admins.size() : 0);

            // The three flags stay false unless the restrictions bundle sets them, so a missing
            // UserManager, a null bundle or an absent key all report no restriction.
            boolean disallowBluetooth = false;
            boolean disallowBluetoothSharing = false;
            boolean disallowConfigBluetooth = false;

            if (userManager != null) {
                Bundle restrictions = userManager.getUserRestrictions();
                if (restrictions != null) {
                    disallowBluetooth = restrictions.getBoolean(UserManager.DISALLOW_BLUETOOTH, false);
                    disallowBluetoothSharing = restrictions.getBoolean(UserManager.DISALLOW_BLUETOOTH_SHARING, false);
                    disallowConfigBluetooth = restrictions.getBoolean(UserManager.DISALLOW_CONFIG_BLUETOOTH, false);
                }
            }

            result.putBoolean("disallowBluetooth", disallowBluetooth);
            result.putBoolean("disallowBluetoothSharing", disallowBluetoothSharing);
            result.putBoolean("disallowConfigBluetooth", disallowConfigBluetooth);

            WritableArray adminPackages = Arguments.createArray();
            if (admins != null) {
                // One entry per active admin component; two components from the same package push
                // that package name twice, so the array can hold duplicates.
                for (ComponentName admin : admins) {
                    adminPackages.pushString(admin.getPackageName());
                }
            }
            result.putArray("adminPackages", adminPackages);

            promise.resolve(result);
        } catch (Exception e) {
            promise.reject("DEVICE_POLICY_ERROR", e.getMessage(), e);
        }
    }
}
