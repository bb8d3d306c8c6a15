package com.welnemex;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmField;

/**
 * The configuration received from the authentication service, cached in the SDK realm under the
 * developer token ("api_key") so it can be loaded when the service cannot be reached. "e" and "f"
 * are the stored names of the subscription id and options, the fields RealmManager's migration adds.
 */
public class ConfigurationInfo extends RealmObject {

    /**
     * As the primary key, the developer token allows only one stored configuration per token.
     */
    @PrimaryKey
    @RealmField(name = "api_key")
    private String developerToken;
    private String accessKey;
    private String platformId;
    private String sessionToken;
    /**
     * A primitive, so a configuration that never set it reads 0.
     */
    private long packageId;
    /**
     * Rows already stored use the column name "e", so this name has to stay.
     */
    @RealmField(name = "e")
    private long subscriptionId;
    /**
     * The options JSON array as text.
     */
    @RealmField(name = "f")
    private String options;
    private RealmList<String> filters;
    private String authenticationURL;
    private String searchServiceURL;
    /**
     * This field is initialized and has no setter, so getProductDownloadUrls does not return null
     * on an object created here.
     */
    private RealmList<String> productDownloadURLS = new RealmList<>();

    public void setDeveloperToken(String developerToken) {
        this.developerToken = developerToken;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public void setAccessKey(String accessKey) {
        this.accessKey = accessKey;
    }

    public String getPlatformId() {
        return platformId;
    }

    public void setPlatformId(String platformId) {
        this.platformId = platformId;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    public long getPackageId() {
        return packageId;
    }

    public void setPackageId(long packageId) {
        this.packageId = packageId;
    }

    public long getSubscriptionId() {
        return subscriptionId;
    }

    public void setSubscriptionId(long subscriptionId) {
        this.subscriptionId = subscriptionId;
    }

    public String getOptions() {
        return options;
    }

    public void setOptions(String options) {
        this.options = options;
    }

    public void setFilters(RealmList<String> filters) {
        this.filters = filters;
    }

    /**
     * This returns the list itself, so adding to it changes this configuration.
     */
    public RealmList<String> getProductDownloadUrls() {
        return productDownloadURLS;
    }

    public String getAuthenticationUrl() {
        return authenticationURL;
    }

    public void setAuthenticationUrl(String authenticationURL) {
        this.authenticationURL = authenticationURL;
    }

    public String getSearchServiceUrl() {
        return searchServiceURL;
    }

    public void setSearchServiceUrl(String searchServiceURL) {
        this.searchServiceURL = searchServiceURL;
    }
}
