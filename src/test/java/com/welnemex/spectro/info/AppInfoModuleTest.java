/*
 * Calls the AppInfo native module through the JavaScript host and checks its constants, the legacy
 * token lookup and the stored inspection history. The inputs are arranged beforehand in the
 * installer package manager and in default SharedPreferences.
 */
package com.welnemex.spectro.info;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.JavaScriptHost;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppInfoModuleTest {

    /**
     * JUnit creates a new instance for each test, so these fields are set up again before every
     * test.
     */
    private final Application application = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(application);
    private final JavaScriptHost host = JavaScriptHost.of((ReactApplication) application);

    /**
     * Waits up to five seconds and returns only the resolved value as JSON text.
     */
    private String call(String method, String args) {
        return host.call("AppInfo", method, args).await(5000).get("resolve").toString();
    }

    @Test
    public void constantsGiveAppNameScreenVersionsAndInstaller() {
        // Sets the installer before getConstants; the installer-dependent values asserted below
        // are read with this installer in place.
        application.getPackageManager().setInstallerPackageName(application.getPackageName(), "com.tencent.mtt");

        JsonObject constants = host.call("AppInfo", "getConstants", "[]").await(5000).getAsJsonObject("resolve");
        JsonObject info = constants.getAsJsonObject("info");

        assertEquals("com.welnemex.sw", constants.get("package_name").getAsString());
        assertEquals("Spectro", info.get("appName").getAsString());
        assertEquals("normal", info.getAsJsonObject("screen_metrics").get("screen").getAsString());
        assertEquals("medium", info.getAsJsonObject("screen_metrics").get("density").getAsString());
        // Version name and build number as the module reports them for this build.
        assertEquals("14.7.5.27", info.get("appVersion").getAsString());
        assertEquals(1407050213, info.get("appBuild").getAsInt());
        assertEquals("com.tencent.mtt", info.get("installer_package_name").getAsString());
        assertEquals(true, info.get("isChinaTarget").getAsBoolean());
        assertEquals(true, info.get("can_auto_update").getAsBoolean());
    }

    @Test
    public void fetchLegacyTokenGivesTheSignedInUserOnly() {
        // With no stored user, the result is an empty object.
        assertEquals("{}", call("fetchLegacyToken", "[]"));

        // A user named Anonymous still gets an empty object, even though a session key is stored.
        prefs.edit().putString("com.welnemex.accounts.prefs.current_user", "{\"u\":\"Anonymous\"}")
                .putString("com.welnemex.accounts.prefs.web_service_session_key", "token-1").commit();
        assertEquals("{}", call("fetchLegacyToken", "[]"));

        // Once the user has an email, the result pairs the stored session key (as cctoken) with
        // that email.
        prefs.edit().putString("com.welnemex.accounts.prefs.current_user", "{\"u\":\"ann@example.com\"}").commit();
        assertEquals("{\"cctoken\":\"token-1\",\"email\":\"ann@example.com\"}", call("fetchLegacyToken", "[]"));
    }

    @Test
    public void fetchInspectionHistoryGivesTheStoredInspectionsOfThatEmail() {
        // History is stored under "inspections_" plus the email and comes back as stored; an email
        // with no entry gives an empty array.
        prefs.edit().putString("inspections_ann@example.com", "[{\"room\":\"kitchen\",\"lab\":[52.5,1,-3]}]").commit();

        assertEquals("[{\"room\":\"kitchen\",\"lab\":[52.5,1,-3]}]",
                call("fetchInspectionHistory", "[{\"email\":\"ann@example.com\"}]"));
        assertEquals("[]", call("fetchInspectionHistory", "[{\"email\":\"bob@example.com\"}]"));
    }
}
