package com.welnemex.product;

import io.realm.RealmObject;
import io.realm.annotations.RealmClass;

/**
 * A product image URL with its key ("full", "thumb", ...) as stored in the product database.
 */
@RealmClass(name = "VRLMProductImage")
public class LocalProductImage extends RealmObject {

    private String key;
    private String url;

    /**
     * Realm needs a public no-argument constructor.
     */
    public LocalProductImage() {
    }

    public LocalProductImage(String key, String url) {
        this.key = key;
        this.url = url;
    }

    public String getKey() {
        return key;
    }

    public String getUrl() {
        return url;
    }
}
