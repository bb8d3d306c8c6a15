/*
 * Exposes the SDK to JavaScript as the native module "VariableColor". start builds a Configuration
 * from a JS map, initializes Variable, and then resolves with whether the inspirations filter set
 * has any keys. The download methods manage product packages through their own ProductManager
 * instances and report progress as events. The filter and search methods hand off to FilterManager
 * and ProductSearch and resolve with JSON-converted results. The static variable field is set only
 * when start succeeds, and isDownloadRequired reads it.
 */
package com.welnemex;

import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.welnemex.json.ProductSerializer;
import com.welnemex.search.ProductManager;
import com.welnemex.search.ProductSearch;
import com.welnemex.util.CancelableTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import okhttp3.HttpUrl;

public class VariableColorModule extends ReactContextBaseJavaModule {

    private static final boolean DEBUG = false;

    public static final String TAG = "Variable-SDK";
    /**
     * Static, so it is shared by every module instance; it stays null until start succeeds.
     */
    static Variable variable;
    /**
     * Holds only the most recent download, so starting another one overwrites the reference and
     * cancelDownload can then cancel only the newer task.
     */
    private CancelableTask downloadTask;


    @Override
    public String getName() {
        return "VariableColor";
    }

    public VariableColorModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    // React Native EventEmitter boilerplate
    @ReactMethod
    public void addListener(String eventName) {
    }

    @ReactMethod
    public void removeListeners(Integer count) {
    }



    @ReactMethod
    public void recompute(final ReadableMap json, final Promise promise) {
        // Forwards the call to the ColorInstrumentModule registered alongside this module, and
        // that module settles the promise.
        getReactApplicationContext().getNativeModule(ColorInstrumentModule.class).recompute(json, promise);
    }


    @ReactMethod
    public void start(final ReadableMap json, final Promise promise) {
        // Only keys present in the map are applied; any missing key keeps the Builder's default.
        final Configuration.Builder builder = new Configuration.Builder(getReactApplicationContext());

        if (json.hasKey("developer_key")) {
            builder.setDeveloperToken(json.getString("developer_key"));
        }

        if (json.hasKey("device_api_key")) {
            builder.setDeviceApiKey(json.getString("device_api_key"));
        }

        if (json.hasKey("session_token")) {
            builder.setSessionToken(json.getString("session_token"));
        }

        if (json.hasKey("subscription_id")) {
            builder.setSubscriptionID(json.getInt("subscription_id"));
        }

        if (json.hasKey("platform_id")) {
            builder.setPlatformKey(json.getString("platform_id"));
        }

        if (json.hasKey("package_id")) {
            builder.setPackageID(json.getInt("package_id"));
        }

        if (json.hasKey("urls")) {
            final ReadableMap urls = Objects.requireNonNull(json.getMap("urls"));
            if (urls.hasKey("auth_service")) {
                builder.setAuthenticationURL(urls.getString("auth_service"));
            }

            if (urls.hasKey("product_download")) {
                final ReadableArray productDownload = urls.getArray("product_download");
                for (int i = 0; i < productDownload.size(); i++) {
                    // The URLs are added in array order.
                    builder.addProductDownloadURL(productDownload.getString(i));
                }
            }

            if (urls.hasKey("search_service")) {
                builder.setSearchServiceURL(urls.getString("search_service"));
            }
        }

        if(json.hasKey("options")) {
            builder.setOptions(JSONUtility.recursivelyDeconstructReadableArray(json.getArray("options")));
        }

        // An initialization failure rejects the promise with the VariableException. On success,
        // has_inspirations is true only when the inspirations set has at least one key; with zero
        // keys it is false, and a failed fetch also rejects.
        Variable.initialize(builder.create(), v -> {
            variable = v;
            FilterManager.instance()
                    .fetchFilterSet(true, null)
                    .thenAccept((set) -> {
                        final boolean hasInspirations = set.getAvailableKeys().size() > 0;
                        final WritableMap result = Arguments.createMap();
                        result.putBoolean("has_inspirations", hasInspirations);
                        promise.resolve(result);
                    })
                    .exceptionally((e) -> {
                        promise.reject(e);
                        return null;
                    });
        }, promise::reject);
    }

    @ReactMethod
    public void download(final ReadableMap json, final Promise promise) {
        // Here package_id is a string parsed with Long.parseLong, whereas start reads it as an
        // int; a non-numeric value throws NumberFormatException before any download starts.
        final String packageId = Objects.requireNonNull(json.getString("package_id"), "expected package_id parameter");

        // A fresh ProductManager is built for each call, separate from the one held by Variable.
        downloadTask = new ProductManager(getReactApplicationContext(),
                Long.parseLong(packageId),
                parseUrls(Objects.requireNonNull(json.getArray("urls"), "missing urls parameter"))
        ).download(new ProductManager.DownloadListener() {
            @Override
            public void onProgress(int progress) {
                // Each progress value is sent as a productDownloadDidUpdate event with the payload
                // {"progress": n}.
                final WritableMap map = Arguments.createMap();
                map.putInt("progress", progress);
                Utility.sendEvent(getReactApplicationContext(), Utility.EventNames.PRODUCT_DOWNLOAD_PROGRESS, map);
            }

            @Override
            public void onComplete(boolean success) {
                // The promise resolves with null only when success is true; rejection comes
                // through the error callback passed after the listener.
                downloadTask = null;
                if (success)
                    promise.resolve(null);
            }
        }, promise::reject);
    }

    @ReactMethod
    public void cancelDownload() {
        // Does nothing when no download is tracked, and clearing the reference makes a second call
        // do nothing as well.
        if (downloadTask != null) {
            downloadTask.cancel();
            downloadTask = null;
        }
    }

    private List<HttpUrl> parseUrls(final ReadableArray urls) {
        final List<HttpUrl> addressList = new ArrayList<>();
        for (int i = 0; i < urls.size(); i++)
            addressList.add(HttpUrl.parse(urls.getString(i)));
        return addressList;
    }

    /**
     * Requires start to have succeeded, because it dereferences the static variable.
     */
    @ReactMethod
    public void isDownloadRequired(final ReadableMap json, final Promise promise) {
        final String packageId = Objects.requireNonNull(json.getString("package_id"), "expected package_id parameter");
        final long pkg = Long.parseLong(packageId);

        //add the package id to the configuration
        variable.getConfiguration().addPackageID(pkg);

        final ProductManager productManager = new ProductManager(getReactApplicationContext(),
                pkg,
                parseUrls(Objects.requireNonNull(json.getArray("urls"), "missing urls parameter"))
        );
        final WritableMap map = Arguments.createMap();
        // Resolves with the map {"should_update": boolean}.
        map.putBoolean("should_update", productManager.isDownloadRequired());
        promise.resolve(map);
    }

    @ReactMethod
    public void fetchProductsFilterSet(final ReadableMap json, final Promise promise) {
        // Passing false together with the JS parameters selects the product filter set, whereas
        // the inspirations variant below passes true and null.
        FilterManager.instance()
                .fetchFilterSet(false, json)
                .thenAccept((set -> {
                    promise.resolve(JSONUtility.convert(set));
                }))
                .exceptionally((e) -> {
                    promise.reject(e);
                    return null;
                });
    }

    @ReactMethod
    public void fetchInspirationsFilterSet(final Promise promise) {
        FilterManager.instance()
                .fetchFilterSet(true, null)
                .thenAccept((set -> {
                    promise.resolve(JSONUtility.convert(set));
                }))
                .exceptionally((e) -> {
                    promise.reject(e);
                    return null;
                });
    }

    @ReactMethod
    public void selectFilter(final ReadableMap operation, final ReadableMap filterSet, final Promise promise) {
        // Select and deselect share performFilterOperation and differ only in the final flag.
        FilterManager.instance().performFilterOperation(operation, filterSet, true).thenAccept((set) -> {
            promise.resolve(JSONUtility.convert(set));
        }).exceptionally((e) -> {
            promise.reject(e);
            return null;
        });
    }

    @ReactMethod
    public void deselectFilter(final ReadableMap operation, final ReadableMap filterSet, final Promise promise) {
        FilterManager.instance().performFilterOperation(operation, filterSet, false).thenAccept((set) -> {
            // When deselecting empties an inspirations set, the full inspirations set is fetched
            // and returned instead of the empty one. Failures in that nested fetch are handled by
            // its own handler, not by the one below.
            if (filterSet.getBoolean("isInspirationsFilterSet") && set.getSelectedFilters().isEmpty()) {
                fetchInspirationsFilterSet(promise);
                return;
            }
            promise.resolve(JSONUtility.convert(set));
        }).exceptionally((e) -> {
            promise.reject(e);
            return null;
        });
    }

    @ReactMethod
    public void search(final ReadableMap paramsMap, final Promise promise) {
        // Each stage feeds the next: parse the parameters, run the search, serialize, then
        // resolve. A failure at any stage rejects with code "SEARCH_ERROR".
        JSONUtility.parseSearchParams(paramsMap)
                .thenApply((ProductSearch::execute))
                .thenApply(ProductSerializer::serialize)
                .thenAccept(promise::resolve)
                .exceptionally((e) -> {
                    Log.e(TAG, "search error", e);
                    promise.reject("SEARCH_ERROR", e.getMessage(), e);
                    return null;
                });
    }

}
