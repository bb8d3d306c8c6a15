/*
 * Holds the credentials, endpoint URLs, package ids and feature options that drive product
 * downloads and search. Instances come from the nested Builder, which demands at least one key and
 * works out offline mode. saveFromJson copies a server JSON response into the fields and persists
 * it as a ConfigurationInfo record in the SDK Realm. loadFromRealm either restores fields from the
 * record matching the developer token, or, when there is no developer token but a full set of
 * direct credentials, writes a new record from the fields. The URL getters fall back to built-in
 * production addresses when nothing was set.
 */
package com.welnemex;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmList;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import okhttp3.HttpUrl;

/**
 * Data class holding configuration information with regards to product download URLS, features and packages and other relevant information to correctly load a filterset.
 */
public class Configuration {
    private static final String PRODUCTION_AUTHENTICATION_URL = "https://gdn.service.example/cas/";
    private static final String PRODUCTION_SEARCH_SERVICE_URL = "https://gdn.service.example/ss/v2/";
    /**
     * Filled by Builder.addProductDownloadURL and extended by loadFromRealm. While it stays empty,
     * getProductDownloadURLS returns the two built-in defaults.
     */
    public final List<String> productDownloadURLS = new ArrayList<>();
    String deviceApiKey;
    String developerToken;
    JsonArray options;
    private String searchServiceUrl;
    /**
     * Each id appears at most once, because addPackageID removes before adding. The head of the
     * list is what getPackageId returns.
     */
    private final LinkedList<Long> packageIds = new LinkedList<>();
    private String platformKey;
    private String sessionToken;
    private long subscriptionId;
    private String authenticationUrl;
    private Context applicationContext;
    private boolean offlineMode;

    /**
     * Saves the given configuration into persistent storage under this current developer token
     *
     * @param configObject a JsonObject
     */
    void saveFromJson(JsonObject configObject) {
        // The developer token is stored on the record so that loadFromRealm can find it later with
        // its api_key query.
        ConfigurationInfo cached = new ConfigurationInfo();
        cached.setDeveloperToken(developerToken);

        // JsonObject.get returns null for a missing member, so a missing b2_access_key,
        // platform_id, session_token, package_id or subscription_id throws NullPointerException.
        // Because the write happens last, a failure here persists nothing.
        String b2Key = configObject.get("b2_access_key")
                .getAsString();

        cached.setAccessKey(b2Key);
        deviceApiKey = b2Key;

        String platformKey = configObject.get("platform_id")
                .getAsString();

        cached.setPlatformId(platformKey);
        this.platformKey = platformKey;

        String sessionToken = configObject.get("session_token")
                .getAsString();

        cached.setSessionToken(sessionToken);
        this.sessionToken = sessionToken;

        // This id goes to the tail of packageIds, so getPackageId may still return an earlier one.
        // For example, with [5] already present, a response id of 7 gives [5, 7], and getPackageId
        // returns 5.
        addPackageID(configObject.get("package_id").getAsLong());
        cached.setPackageId(configObject.get("package_id").getAsLong());

        long subscriptionId = configObject.get("subscription_id")
                .getAsLong();

        cached.setSubscriptionId(subscriptionId);
        this.subscriptionId = subscriptionId;
        // Options are optional. Without them, this.options keeps any value set through the
        // Builder, and the record's options stay unset.
        if (configObject.has("options")) {
            this.options = configObject.getAsJsonArray("options");
            cached.setOptions(this.options.toString());
        }

        cached.setFilters(new RealmList<>());

        // getAsJsonArray yields null when the key is absent, hence the check. These URLs go only
        // into the record, not into productDownloadURLS, until a later loadFromRealm reads them
        // back.
        JsonArray downloadUrls = configObject.getAsJsonArray("product_download_urls");
        if (downloadUrls != null) {
            for (JsonElement downloadURL : downloadUrls) {
                cached.getProductDownloadUrls().add(downloadURL.getAsString());
            }
        }

        // The current endpoint overrides are persisted so that loadFromRealm can restore them.
        cached.setAuthenticationUrl(this.authenticationUrl);
        cached.setSearchServiceUrl(this.searchServiceUrl);

        // try-with-resources closes the Realm instance after the transaction has committed the
        // insert or update.
        try (Realm realm = Realm.getInstance(RealmManager.buildSdkRealmConfig())) {
            realm.executeTransaction(txRealm -> txRealm.insertOrUpdate(cached));
        }
    }

    /**
     * Removing before adding moves an existing id to the tail instead of duplicating it. For
     * example, [3, 5] plus 3 gives [5, 3]. Boxed ids are compared with equals.
     */
    public void addPackageID(Long id) {
        packageIds.remove(id);
        packageIds.add(id);
    }

    boolean isOfflineMode() {
        return offlineMode;
    }

    /**
     * Returns the "data" object of the first option whose feature_id matches. It returns null when
     * there are no options or no option matches. Every option must be a JSON object, or
     * getAsJsonObject throws.
     */
    public JsonObject findFeatureOptions(String featureId) {
        if (options == null) return null;
        for (JsonElement option : this.options) {
            JsonObject object = option.getAsJsonObject();
            if (object.has("feature_id")) {
                if (object.get("feature_id").getAsString().equals(featureId)) {
                    return object.get("data").getAsJsonObject();
                }
            }
        }
        return null;
    }

    public Context getApplicationContext() {
        // Throws if no context was set; Builder always sets one.
        return Objects.requireNonNull(this.applicationContext);
    }

    /**
     * A null or empty override falls back to the production constant. HttpUrl.parse returns null
     * for text it cannot parse.
     */
    public HttpUrl getAuthenticationURL() {
        if (authenticationUrl == null || TextUtils.isEmpty(authenticationUrl)) {
            return HttpUrl.parse(PRODUCTION_AUTHENTICATION_URL);
        }
        return HttpUrl.parse(authenticationUrl);
    }

    /**
     * Gets Saved developer token
     */
    public String getDeveloperToken() {
        return developerToken;
    }

    /**
     * Returns the backing list itself, not a copy.
     */
    public Collection<Long> getPackageIDS() {
        return this.packageIds;
    }

    public long getPackageId() {
        // Throws NoSuchElementException when no package id has been added through the Builder,
        // saveFromJson or loadFromRealm.
        return this.packageIds.getFirst();
    }

    public String getPlatformKey() {
        return platformKey;
    }

    /**
     * Builds a new list on each call. Stored strings that HttpUrl.parse rejects become null
     * entries.
     */
    public List<HttpUrl> getProductDownloadURLS() {
        List<HttpUrl> url = new ArrayList<>();
        if (productDownloadURLS.isEmpty()) {
            // GET DEFAULT URLs
            HttpUrl defaultURL =
                    Objects.requireNonNull(HttpUrl.get(URI.create("https://cdn1.products.example/v1/")));
            HttpUrl secondDefaultURL =
                    Objects.requireNonNull(HttpUrl.get(URI.create("https://cdn2.products.example/product-db-zips/v1/")));
            url.add(defaultURL);
            url.add(secondDefaultURL);
        } else {
            for (String productDownloadURL : productDownloadURLS) {
                url.add(HttpUrl.parse(productDownloadURL));
            }
        }
        return url;
    }

    public HttpUrl getSearchServiceURL() {
        if (searchServiceUrl == null || TextUtils.isEmpty(searchServiceUrl)) {
            return Objects.requireNonNull(HttpUrl.parse(PRODUCTION_SEARCH_SERVICE_URL));
        }
        return Objects.requireNonNull(HttpUrl.parse(searchServiceUrl));
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public long getSubscriptionID() {
        return this.subscriptionId;
    }

    /**
     * True when any option carries the given feature_id, whether or not it has data.
     */
    public boolean hasFeature(String featureName) {
        if (options == null) return false;
        for (JsonElement option : this.options) {
            JsonObject object = option.getAsJsonObject();
            if (object.has("feature_id")) {
                if (object.get("feature_id").getAsString().equals(featureName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns true after restoring a cached record or writing a new one. Returns false when a
     * developer token has no record, when neither branch applies, or when anything throws.
     */
    boolean loadFromRealm() {
        RealmConfiguration configuration = RealmManager.buildSdkRealmConfig();

        try (Realm realm = Realm.getInstance(configuration)) {
            if (!TextUtils.isEmpty(developerToken)) {
                ConfigurationInfo cacheProduct =
                        realm.where(ConfigurationInfo.class)
                                .equalTo("api_key", developerToken)
                                .findFirst();
                if (cacheProduct == null) {
                    return false;
                }

                deviceApiKey = cacheProduct.getAccessKey();
                platformKey = cacheProduct.getPlatformId();
                sessionToken = cacheProduct.getSessionToken();
                subscriptionId = cacheProduct.getSubscriptionId();
                options = new Gson().fromJson(cacheProduct.getOptions(), JsonArray.class);
                // Each successful load appends the cached URLs to whatever the Builder added.
                productDownloadURLS.addAll(cacheProduct.getProductDownloadUrls());

                // Only positive ids are taken. Added at the tail, a Builder-set package id stays
                // first.
                if (cacheProduct.getPackageId() > 0) {
                    this.addPackageID(cacheProduct.getPackageId());
                }
                // An empty cached URL keeps the Builder's override or the production default.
                if (!TextUtils.isEmpty(cacheProduct.getAuthenticationUrl())) {
                    authenticationUrl = cacheProduct.getAuthenticationUrl();
                }
                if (!TextUtils.isEmpty(cacheProduct.getSearchServiceUrl())) {
                    searchServiceUrl = cacheProduct.getSearchServiceUrl();
                }
                return true;
            } else if (subscriptionId > 0 &&
                    !TextUtils.isEmpty(sessionToken) &&
                    !TextUtils.isEmpty(deviceApiKey) &&
                    !TextUtils.isEmpty(platformKey)) {

                // No developer token is set, but subscription id, session token, device key and
                // platform key are all present, so the fields are persisted without server
                // options.
                ConfigurationInfo cached = new ConfigurationInfo();
                cached.setAccessKey(deviceApiKey);
                cached.setPlatformId(platformKey);
                cached.setSessionToken(sessionToken);
                cached.setSubscriptionId(subscriptionId);
                cached.setOptions("{}");
                cached.setFilters(new RealmList<>());
                cached.getProductDownloadUrls().addAll(productDownloadURLS);

                cached.setAuthenticationUrl(authenticationUrl);
                cached.setSearchServiceUrl(searchServiceUrl);

                realm.executeTransaction(realm1 -> realm1.insertOrUpdate(cached));
                return true;
            }
        } catch (Throwable e) {
            // Any failure, including in Realm access, is printed and reported as false.
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Option Builder for the Filterset and Initialization of the requests
     */
    public static final class Builder {
        private final Configuration configuration;

        /**
         * Keeps the application context derived from the given context rather than the context
         * itself.
         */
        public Builder(Context context) {
            this.configuration = new Configuration();
            this.configuration.applicationContext = context.getApplicationContext();
        }

        /**
         * @param productDownloadURL custom product download url to load from
         * @return builder
         */
        public Builder addProductDownloadURL(String productDownloadURL) {
            if (!(productDownloadURL.endsWith(".zip") || productDownloadURL.endsWith("/"))) {
                productDownloadURL = productDownloadURL + "/";
            }

            this.configuration.productDownloadURLS.add(productDownloadURL);
            return this;
        }

        /**
         * Creates Required Configuration to load the requested objects.
         *
         * @return the configuration
         */
        public Configuration create() {
            // Throws only when all four keys are empty; any single one is enough to pass.
            if (TextUtils.isEmpty(configuration.developerToken) && TextUtils.isEmpty(configuration.deviceApiKey) && TextUtils.isEmpty(configuration.platformKey) && TextUtils.isEmpty(configuration.sessionToken)) {
                throw new IllegalArgumentException("Invalid Configuration please specify a key");
            }
            // Offline means no subscription id and no session token. For example, setting only a
            // developer token gives offlineMode true. A later loadFromRealm does not recompute it.
            configuration.offlineMode =
                    (configuration.subscriptionId == 0) &&
                            TextUtils.isEmpty(configuration.sessionToken);

            return this.configuration;
        }

        public Builder setAuthenticationURL(String url) {
            if (!url.endsWith("/")) {
                url = url + "/";
            }
            this.configuration.authenticationUrl = url;
            return this;
        }

        public Builder setDeveloperToken(String developerToken) {
            this.configuration.developerToken = developerToken;
            return this;
        }

        public Builder setDeviceApiKey(String deviceApiKey) {
            this.configuration.deviceApiKey = deviceApiKey;
            return this;
        }

        /**
         * Gson turns each map into a JSON object, the shape that findFeatureOptions and hasFeature
         * read.
         */
        public Builder setOptions(List<Map<String, Object>> options) {
            Gson gson = new Gson();
            this.configuration.options = gson.toJsonTree(options).getAsJsonArray();
            return this;
        }

        /**
         * Repeated calls append ids, and the first one set stays the one getPackageId returns.
         */
        public Builder setPackageID(long packageID) {
            this.configuration.addPackageID(packageID);
            return this;
        }

        public Builder setPlatformKey(String platformKey) {
            this.configuration.platformKey = platformKey;
            return this;
        }

        /**
         * Normalized like the authentication URL, with a trailing slash appended when missing.
         */
        public Builder setSearchServiceURL(String url) {
            if (!url.endsWith("/")) {
                url = url + "/";
            }
            this.configuration.searchServiceUrl = url;
            return this;
        }

        public Builder setSessionToken(String sessionToken) {
            this.configuration.sessionToken = sessionToken;
            return this;
        }

        public Builder setSubscriptionID(long subscriptionID) {
            this.configuration.subscriptionId = subscriptionID;
            return this;
        }

    }


}
