/*
 * Provides helpers for the React Native bridge. The first group emits named events to JavaScript
 * through DeviceEventEmitter. The second group turns a JavaScript array of device-type names into
 * either a set of controller device codes or a list of Bluetooth LE scan filters keyed by service
 * UUID. Both converters match names exactly and case-sensitively, and they skip names they do not
 * know.
 */
package com.welnemex;

import android.bluetooth.le.ScanFilter;
import android.os.ParcelUuid;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.welnemex.error.VariableException;
import com.welnemex.therma.controllers.BlueGeckoController;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class Utility {

    /**
     * These strings are the event names that JavaScript listeners subscribe to, so renaming one
     * silently breaks those listeners.
     */
    public abstract static class EventNames {
        public static final String BUTTON_PRESS = "didPressButton";
        public static final String REMOTE_DISCONNECTION = "didPeripheralDisconnect";
        public static final String CONNECTION_COMPLETE = "didPeripheralConnect";
        public static final String PRODUCT_DOWNLOAD_PROGRESS = "productDownloadDidUpdate";
        public static final String CONNECTION_STATE_CHANGE = "connectionDidChangeState";
    }

    public static void sendEvent(final ReactContext context, final String type, final WritableMap data) {
        // The event is emitted through the JS-side RCTDeviceEventEmitter module of the given
        // context.
        context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(type, data);
    }

    public static void sendErrorEvent(final ReactContext context, final VariableException ex) {
        // Errors always go out under "didError", with the exception converted to a map by
        // JSONUtility.
        sendEvent(context, "didError", JSONUtility.convert(ex));
    }

    /**
     * Several spellings map to the same code, and the Set removes duplicates. For example,
     * ["muse", "color muse", "spectro"] yields two entries. Unknown names add nothing, so an empty
     * or unrecognised array yields an empty set.
     */
    public static Set<Integer> getDeviceTypes(ReadableArray array) {
        final Set<Integer> set = new HashSet<>();
        for (int i = 0, len = array.size(); i < len; i++) {
            switch (array.getString(i)) {
                case "spectro":
                    set.add(BlueGeckoController.Devices.SPECTRO);
                    break;
                case "muse":
                case "color_muse":
                case "color muse":
                    set.add(BlueGeckoController.Devices.COLOR_MUSE);
                    break;
                case "color_muse_pro":
                case "color-muse-pro":
                case "color muse pro":
                    set.add(BlueGeckoController.Devices.COLOR_MUSE_PRO);
                    break;
                case "color_muse_2":
                    set.add(BlueGeckoController.Devices.COLOR_MUSE_2);
                    break;
            }
        }
        return set;
    }

    /**
     * The builder carries only a service UUID, so each filter matches any advertiser that lists
     * that service.
     */
    private static final ScanFilter.Builder serviceFilter(String uuid) {
        return new ScanFilter.Builder()
                .setServiceUuid(ParcelUuid.fromString(uuid));
    }

    /**
     * Unlike getDeviceTypes, "color_muse_2" has no case here and produces no filter. The list is
     * not deduplicated, so ["muse", "color_muse"] adds two identical filters.
     */
    public static List<ScanFilter> buildScanFilters(ReadableArray array, boolean legacyMuseEnabled) {
        final List<ScanFilter> list = new ArrayList<>();

        for (int i = 0, len = array.size(); i < len; i++) {
            switch (array.getString(i)) {
                case "spectro":
                    list.add(serviceFilter("89504ca4-c879-446f-a10e-f6c2da131d41").build());
                    break ;

                case "muse":
                case "color_muse":
                case "color muse":
                    list.add(serviceFilter("26db67ab-fc40-420a-b080-2ce709bfb7d0").build());
                    break ;

                case "color_muse_pro":
                case "color-muse-pro":
                case "color muse pro":
                    list.add(serviceFilter("ff5b4221-2321-4edc-8946-d53d1fc684e5").build());
                    break;
            }
        }
            return list;
    }

}
