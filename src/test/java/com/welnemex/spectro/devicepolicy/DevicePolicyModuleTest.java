/*
 * Sets one active device admin and one user restriction on Robolectric's shadow services, then
 * calls DevicePolicy.getDevicePolicyInfo through the JavaScript host. It compares the whole
 * resolved JSON, so the field order and every flag are checked at once.
 */
package com.welnemex.spectro.devicepolicy;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Process;
import android.os.UserManager;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.JavaScriptHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DevicePolicyModuleTest {

    @Test
    public void getDevicePolicyInfoReportsAdminsAndBluetoothRestrictions() {
        Context context = RuntimeEnvironment.getApplication();
        // Registers exactly one admin, whose package should appear in adminPackages and set
        // activeAdminCount to 1.
        shadowOf((DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setActiveAdmin(new ComponentName("com.example.mdm", "com.example.mdm.Admin"));
        // Only sharing is restricted, for the current user, so only disallowBluetoothSharing
        // should read true.
        shadowOf((UserManager) context.getSystemService(Context.USER_SERVICE))
                .setUserRestriction(Process.myUserHandle(), UserManager.DISALLOW_BLUETOOTH_SHARING, true);

        // The host sends calls as the JavaScript side would and gives back JSON holding the call
        // name and either resolve or reject.
        JavaScriptHost host = JavaScriptHost.of((ReactApplication) context);

        assertEquals("{\"call\":\"DevicePolicy.getDevicePolicyInfo\",\"resolve\":{\"hasActiveAdmins\":true,"
                        + "\"activeAdminCount\":1,\"disallowBluetooth\":false,\"disallowBluetoothSharing\":true,"
                        + "\"disallowConfigBluetooth\":false,\"adminPackages\":[\"com.example.mdm\"]}}",
                host.call("DevicePolicy", "getDevicePolicyInfo", "[]").await(5000).toString());
    }
}
