/*
 * Tests the SDK's Realm storage under Robolectric. It checks that Configuration saves and loads
 * the authentication reply in the encrypted sdk.realm, keyed by developer token. It checks that
 * default product download URLs use https, and that realms written at schema version 12 migrate on
 * opening. setUp must set up the realm keys and initialise Realm before any configuration or realm
 * is opened, since every later step reads VariableUtil.getRealmKey or calls Realm.getInstance.
 */
package com.welnemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.google.gson.JsonParser;
import com.welnemex.product.LocalProductAttribute;
import com.welnemex.util.VariableUtil;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;
import io.realm.annotations.RealmField;
import io.realm.annotations.RealmModule;
import io.realm.exceptions.RealmFileException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import okhttp3.HttpUrl;

@RunWith(RobolectricTestRunner.class)
public class RealmManagerTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        VariableUtil.setupKeys(context);
        Realm.init(context);
    }

    /**
     * Each call builds a new Configuration for the token, so loadFromRealm reads back only what an
     * earlier save stored.
     */
    private Configuration configuration(String developerToken) {
        return new Configuration.Builder(context).setDeveloperToken(developerToken).create();
    }

    /**
     * The authentication reply is cached in the encrypted SDK realm under the developer token: a
     * second reply replaces the first, and the file cannot be read without the key.
     */
    @Test
    public void configurationIsCachedInTheEncryptedSdkRealm() {
        configuration("dev-1").saveFromJson(JsonParser.parseString("{b2_access_key:'b2-old', platform_id:'p1',"
                + " session_token:'s-old', package_id:7, subscription_id:3}").getAsJsonObject());
        configuration("dev-1").saveFromJson(JsonParser.parseString("{b2_access_key:'b2', platform_id:'p1',"
                + " session_token:'s', package_id:8, subscription_id:4, options:[{feature_id:'curves'}],"
                + " product_download_urls:['http://127.0.0.1/p/']}").getAsJsonObject());

        Configuration loaded = configuration("dev-1");
        assertTrue(loaded.loadFromRealm());
        assertEquals("s", loaded.getSessionToken());
        assertEquals(4, loaded.getSubscriptionID());
        assertEquals(8, loaded.getPackageId());
        assertEquals("p1", loaded.getPlatformKey());
        assertTrue(loaded.hasFeature("curves"));
        assertEquals("http://127.0.0.1/p/", loaded.getProductDownloadURLS().get(0).toString());
        // A token that was never saved finds no record, so loadFromRealm returns false.
        assertFalse(configuration("other-developer").loadFromRealm());
        try (Realm realm = Realm.getInstance(RealmManager.buildSdkRealmConfig())) {
            // The two saves under dev-1 leave a single ConfigurationInfo row.
            assertEquals(1, realm.where(ConfigurationInfo.class).findAll().size());
        }

        File sdkRealm = new File(context.getFilesDir(), "sdk.realm");
        byte[] otherKey = VariableUtil.getRealmKey().clone();
        // Flipping the lowest bit of the first byte gives a key that differs from the real one in
        // a single bit.
        otherKey[0] ^= 1;
        for (RealmConfiguration.Builder withoutTheKey : new RealmConfiguration.Builder[]{
                new RealmConfiguration.Builder(), new RealmConfiguration.Builder().encryptionKey(otherKey)}) {
            try {
                // Opening is tried first with no key and then with the altered key. Each attempt
                // must throw RealmFileException. An open that succeeds reaches fail(), whose
                // AssertionError is not caught here.
                Realm.getInstance(withoutTheKey.name(sdkRealm.getName()).schemaVersion(13).modules(new RealmManager.SdkRealmModule()).build());
                fail("opened " + sdkRealm + " without its key");
            } catch (RealmFileException expected) {
            }
        }
    }

    @Test
    public void defaultProductDownloadUrlsUseHttps() {
        // A configuration built with only a session token uses the default download URLs, and each
        // one must be https.
        for (HttpUrl url : new Configuration.Builder(context).setSessionToken("s").create().getProductDownloadURLS()) {
            assertTrue(url.toString(), url.isHttps());
        }
    }

    /**
     * Declares the ConfigurationInfo table as schema version 12 stored it, with the developer
     * token as primary key in the api_key column and no subscription or options fields. This lets
     * the migration test write an old record.
     */
    @RealmClass(name = "ConfigurationInfo")
    public static class ConfigurationInfoVersion12 extends RealmObject {
        @PrimaryKey
        @RealmField(name = "api_key")
        String developerToken;
        String accessKey;
        String platformId;
        String sessionToken;
        long packageId;
        RealmList<String> filters;
    }

    /**
     * Limits the version-12 realm to this one table.
     */
    @RealmModule(classes = {ConfigurationInfoVersion12.class})
    static class SdkModuleVersion12 {
    }

    /**
     * Realms written by older versions are brought to the current schema: the SDK realm's
     * configuration record gains its fields, and legacy product tables get their current names with
     * their objects kept.
     */
    @Test
    public void migrationBringsOldRealmsToTheCurrentSchema() throws Exception {
        // The old file is encrypted with the same realm key and named sdk.realm, so the SDK opens
        // it at its current version and has to migrate it.
        RealmConfiguration oldSdk = new RealmConfiguration.Builder().name("sdk.realm").schemaVersion(12)
                .encryptionKey(VariableUtil.getRealmKey()).modules(new SdkModuleVersion12()).build();
        try (Realm realm = Realm.getInstance(oldSdk)) {
            ConfigurationInfoVersion12 info = new ConfigurationInfoVersion12();
            info.developerToken = "dev-2";
            info.sessionToken = "s12";
            info.packageId = 5;
            realm.executeTransaction(r -> r.insertOrUpdate(info));
        }
        Configuration loaded = configuration("dev-2");
        assertTrue(loaded.loadFromRealm());
        assertEquals("s12", loaded.getSessionToken());
        assertEquals(5, loaded.getPackageId());
        // Fields missing at version 12 come back as 0 for the subscription and null for the
        // options.
        assertEquals(0, loaded.getSubscriptionID());
        assertNull(loaded.options);

        // Writes a product realm file for package 5 at schema version 12, holding one
        // LocalProductAttribute object, in place of a file written by an older version.
        File productRealm = new File(context.getFilesDir(), RealmManager.realmFileName(5));
        Files.write(productRealm.toPath(), ("{format:'realm-stand-in/1', schemaVersion:12, classes:[{name:'LocalProductAttribute',"
                + " primaryKey:'kvHash', nextKey:2, fields:{kvHash:'string', key:'string', val:'string', keyTranslated:'string',"
                + " valTranslated:'string', isFilter:'bool'}, objects:[{'@key':1, kvHash:'finish=matt', key:'finish', val:'matt',"
                + " keyTranslated:'Finish', valTranslated:'Matt', isFilter:true}]}]}").getBytes(StandardCharsets.UTF_8));
        // Opening through the product realm configuration migrates the table, and the object must
        // still be found by its kvHash with its translated value kept.
        try (Realm realm = Realm.getInstance(RealmManager.getProductRealmConfig(5))) {
            LocalProductAttribute attribute = realm.where(LocalProductAttribute.class).equalTo("kvHash", "finish=matt").findFirst();
            assertEquals("Matt", attribute.getTranslatedValue());
        }
    }
}
