/*
 * Exposes app facts to JavaScript: constants built from the package manager, build config and
 * screen configuration, plus promise-based lookups of data kept in the default shared preferences
 * by an account store and an inspection store. The constants hold an info map (screen metrics,
 * installer, update and region flags, name, version) and a fixed package name; the two screen
 * helpers feed getScreenMetrics, which getConstants nests under screen_metrics. The preference
 * readers resolve empty results rather than rejecting when nothing is stored.
 */
package com.welnemex.spectro.info;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.welnemex.JSONUtility;
import com.welnemex.spectro.BuildConfig;
import com.welnemex.spectro.R;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

public class AppInfoModule extends ReactContextBaseJavaModule {
    public AppInfoModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "AppInfo";
    }

    /**
     * Empty; it exists so JavaScript listener registration on this module succeeds, and this
     * module emits no events.
     */
    @ReactMethod
    public void addListener(String eventName) {
    }

    @ReactMethod
    public void removeListeners(Integer count) {
    }


    /**
     * Returns the stored current-user record parsed as a JSON object, or null when the preference
     * key is absent; a stored string that is not valid JSON makes Gson throw, and the exception
     * reaches the caller.
     */
    @Nullable
    private static JsonObject getLegacyUser(Context context) {
        final SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(context);
        final String current_user_prefs_name = "com.welnemex.accounts.prefs.current_user";
        final String currentUserInJson = prefs.getString(current_user_prefs_name, null);

        if (currentUserInJson == null) {
            return null;
        }

        return new Gson().fromJson(currentUserInJson, JsonObject.class);
    }

    @ReactMethod
    public void fetchLegacyToken(Promise promise) {
        final SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(getReactApplicationContext());

        WritableMap resp = Arguments.createMap();

        JsonObject legacyUser = getLegacyUser(getReactApplicationContext());

        // Each early exit resolves the same empty map, so JavaScript sees no keys when there is no
        // stored user, the user has no u field, or the user is Anonymous.
        if (legacyUser == null) {
            promise.resolve(resp);
            return;
        }

        if (!legacyUser.has("u")) {
            promise.resolve(resp);
            return;
        }

        String email = legacyUser.get("u").getAsString();
        if (email.equals("Anonymous")) {
            promise.resolve(resp);
            return;
        }

        // The token is optional: an email with no stored session key still resolves, with just the
        // email field.
        String token = prefs.getString("com.welnemex.accounts.prefs.web_service_session_key", null);

        if (token != null) {
            resp.putString("cctoken", token);
        }
        resp.putString("email", email);
        promise.resolve(resp);
    }

    @ReactMethod
    public void fetchInspectionHistory(ReadableMap data, Promise promise) {
        final ReactApplicationContext context = this.getReactApplicationContext();

        // Without a context there are no preferences to read, so an empty array is resolved
        // instead of rejecting.
        if (context == null) {
            promise.resolve(Arguments.createArray());
            return;
        }

        final SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(context);
        // History is stored per user as a JSON array string under inspections_ plus the email; the
        // [] default makes an unknown email resolve to an empty array.
        final String inspections = prefs.getString("inspections_" + data.getString("email"), "[]");

        final WritableArray resp = JSONUtility.convertJsonToArray(
                new Gson().fromJson(inspections, JsonArray.class));
        promise.resolve(resp);
    }

    /**
     * Only exact bucket values match, so densities such as 480 or 213 fall through to other.
     */
    private String getScreenDensity() {
        final int densityDpi = getReactApplicationContext().getResources().getDisplayMetrics().densityDpi;
        if (densityDpi == DisplayMetrics.DENSITY_HIGH) {
            return SCREEN_METRICS_CONSTANT.DENSITY_HIGH;
        } else if (densityDpi == DisplayMetrics.DENSITY_MEDIUM) {
            return SCREEN_METRICS_CONSTANT.DENSITY_MEDIUM;
        } else if (densityDpi == DisplayMetrics.DENSITY_LOW) {
            return SCREEN_METRICS_CONSTANT.DENSITY_LOW;
        } else if (densityDpi == DisplayMetrics.DENSITY_XHIGH) {
            return SCREEN_METRICS_CONSTANT.DENSITY_XHIGH;
        } else {
            return SCREEN_METRICS_CONSTANT.DENSITY_OTHER;
        }
    }

    /**
     * Masking isolates the size bits of screenLayout from its other layout flags; a normal-size
     * screen gives SCREENLAYOUT_SIZE_NORMAL after masking and maps to normal, while an undefined
     * size maps to other.
     */
    private String getScreenSize() {
        final int screenLayout = getReactApplicationContext().getResources().getConfiguration().screenLayout;

        if ((screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            return SCREEN_METRICS_CONSTANT.SIZE_XLARGE;
        } else if ((screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
            return SCREEN_METRICS_CONSTANT.SIZE_LARGE;
        } else if ((screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
            return SCREEN_METRICS_CONSTANT.SIZE_NORMAL;
        } else if ((screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) {
            return SCREEN_METRICS_CONSTANT.SIZE_SMALL;
        } else {
            return SCREEN_METRICS_CONSTANT.SIZE_OTHER;
        }
    }

    private Map<String, Object> getScreenMetrics() {
        Map<String, Object> map = new HashMap<>();
        map.put(SCREEN_METRICS_CONSTANT.SIZE, getScreenSize());
        map.put(SCREEN_METRICS_CONSTANT.DENSITY, getScreenDensity());
        return map;
    }

    @Nullable
    @Override
    public Map<String, Object> getConstants() {
        // The result has two keys, info holding appInfoMap and package_name holding the fixed
        // name; every value is computed fresh on each call.
        final ReactApplicationContext ctx = getReactApplicationContext();
        final Map<String, Object> appInfoMap = new HashMap<>();
        final PackageManager pm = ctx.getPackageManager();
        final String pkgName = ctx.getPackageName();
        final String tencentBrowserPkgName = "com.tencent.mtt";
        String installerPackageName = null;

        appInfoMap.put("screen_metrics", getScreenMetrics());
        // True only when the recorded installer is exactly com.tencent.mtt; a null installer gives
        // false.
        appInfoMap.put("isChinaTarget", tencentBrowserPkgName.equals(
                pm.getInstallerPackageName(pkgName)));
        appInfoMap.put("appName", getReactApplicationContext().getString(R.string.app_name));
        appInfoMap.put("theme", "sherwin");

        appInfoMap.put("casPlatformID", "YOUR_CAS_PLATFORM_ID");

        appInfoMap.put("appVersion", BuildConfig.VERSION_NAME);
        appInfoMap.put("appBuild", BuildConfig.VERSION_CODE);

        // If the installer lookup throws, installerPackageName stays null, and the finally block
        // still writes both keys, so the map always carries them.
        try {
            installerPackageName = pm.getInstallerPackageName(pkgName);

            appInfoMap.put("installer_package_name", installerPackageName);
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            appInfoMap.put("installer_package_name", installerPackageName);

            // Auto-update is reported as allowed for every installer except the Play Store, a null
            // installer included; a sideloaded install with no recorded installer gives true.
            appInfoMap.put(
                    "can_auto_update",
                    !GOOGLE_PLAY_IDENTIFIER.equals(installerPackageName));
        }

        final Map<String, Object> constants = new HashMap<>();

        constants.put(KEY_APP_INFO_CONSTANT, appInfoMap);
        constants.put(PACKAGE_NAME_CONSTANT, PKG_NAME);

        return constants;
    }

    /**
     * Installer name compared against to decide can_auto_update.
     */
    private static final String GOOGLE_PLAY_IDENTIFIER = "com.android.vending";
    private static final String KEY_APP_INFO_CONSTANT = "info";
    private static final String PACKAGE_NAME_CONSTANT = "package_name";
    /**
     * Reported as package_name regardless of the runtime package name read in getConstants.
     */
    private static final String PKG_NAME = "com.welnemex.sw";

    /**
     * Keys and values of the screen_metrics map: SIZE and DENSITY are the keys, the rest are the
     * strings the two screen helpers return.
     */
    private static class SCREEN_METRICS_CONSTANT {
        static final String SIZE = "screen";
        static final String DENSITY = "density";

        static final String SIZE_XLARGE = "xlarge";
        static final String SIZE_LARGE = "large";
        static final String SIZE_NORMAL = "normal";
        static final String SIZE_SMALL = "small";
        static final String SIZE_OTHER = "other";

        static final String DENSITY_HIGH = "high";
        static final String DENSITY_MEDIUM = "medium";
        static final String DENSITY_LOW = "low";
        static final String DENSITY_XHIGH = "xhigh";
        static final String DENSITY_OTHER = "other";
    }
}
