/*
 * Builds the Realm configurations for three stores: an encrypted SDK realm holding
 * ConfigurationInfo, an unencrypted realm per product named after its id, and an encrypted device
 * realm holding ChromaModuleInfo and AlignmentUnification. Product configurations are cached per
 * id and the device configuration is built once, so repeat calls return the same objects; the SDK
 * configuration is rebuilt on every call. All three use schema version 13 and the same
 * RealmSchemaMigration, whose steps check for their class or field first, so the migration fits
 * whichever store is opened.
 */
package com.welnemex;

import com.welnemex.bluetooth.AlignmentUnification;
import com.welnemex.bluetooth.ChromaModuleInfo;
import com.welnemex.product.LocalProductAttribute;
import com.welnemex.product.LocalProductImage;
import com.welnemex.product.OfflineSpectralColor;
import com.welnemex.search.BatchedLabColorRecord;
import com.welnemex.search.OfflineProduct;
import com.welnemex.util.VariableUtil;

import io.realm.DynamicRealm;
import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmMigration;
import io.realm.RealmObjectSchema;
import io.realm.RealmSchema;
import io.realm.annotations.RealmModule;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds the realm RealmConfiguration instances
 */
public class RealmManager {
    /**
     * Realm table names.
     */
    public static abstract class RealmTableNames {
        /**
         * Target class names that the migration renames older product-realm classes to.
         */
        public static final String spectrumTable = "VRLMSpectrum";
        public static final String batchedLabTable = "VRLMBatchedLab";
        public static final String offlineProductTable = "VRLMOfflineProduct";

        public static final String productKvTable = "VRLMProductKV";

        public static final String productImageTable = "VRLMProductImage";
    }


  /**
   * Only probes the product realm by reading one OfflineProduct when deleteRealmOnError is true.
   * Any exception is printed and the realm file deleted, so the product download is required again.
   */
  public static void openAndCheckRealm(long productId, boolean deleteRealmOnError) {
    if (deleteRealmOnError)
    {
      RealmConfiguration config = RealmManager.getProductRealmConfig(productId);
      // getProductRealmConfig returns the cached object, so this is the same configuration as
      // config. Try-with-resources closes the realm before the catch block runs, so deleteRealm
      // gets a file with this instance already closed.
      try (Realm realm = Realm.getInstance(RealmManager.getProductRealmConfig(productId))) {
        realm.where(OfflineProduct.class).findFirst();
      } catch (Exception e) {
        e.printStackTrace();
        Realm.deleteRealm(config);
      }
    }
  }

    /**
     * Raw map keyed by the product id boxed to Long; containsKey, get and put all box the same
     * way, so lookups match.
     */
    private final static Map realmConfigurations = new HashMap();

    /**
     * Unlike the product and device configurations, this one is not cached: each call returns a
     * new configuration for sdk.realm.
     */
    static RealmConfiguration buildSdkRealmConfig() {
       return new RealmConfiguration.Builder()
               .name("sdk.realm")
               .schemaVersion(13)
               .encryptionKey(VariableUtil.getRealmKey())
               .modules(new SdkRealmModule())
               .migration(new RealmSchemaMigration()).build();
    }

  @RealmModule(classes = {ConfigurationInfo.class}, library = true)
  public static class SdkRealmModule {
  }

  public static String realmFileName(long productId) {
    // Product id 42 gives 42.realm, the name that getProductRealmConfig passes to the builder.
    return String.format("%s.realm", productId);
  }

  public static File realmFile(long productId) {
    File filesDir = Variable.instance().getConfiguration().getApplicationContext().getFilesDir();
    return new File(filesDir, realmFileName(productId));
  }

    /**
     * Returns a configuration previously used to open products, or a new one if one does not already
     * exist
     * @param productId product to use config with
     * @return new realm configuration for product
     */
    public static RealmConfiguration getProductRealmConfig(long productId) {
        // The first call for an id builds and stores the configuration, and later calls return
        // that same object. No encryption key is set, unlike the SDK and device realms.
        if (realmConfigurations.containsKey(productId))
            return (RealmConfiguration) realmConfigurations.get(productId);
        RealmConfiguration config = new RealmConfiguration.Builder()
                .name(realmFileName(productId))
                .schemaVersion(13)
                .modules(new ProductRealmModule())
                .migration(new RealmSchemaMigration())
                .build();
        realmConfigurations.put(productId, config);
        return config;
    }

    // Realm Modules
    @RealmModule(classes = {OfflineSpectralColor.class, OfflineProduct.class, LocalProductImage.class, BatchedLabColorRecord.class, LocalProductAttribute.class}, library = true)
    private final static class ProductRealmModule {
    }

    private static RealmConfiguration deviceConfiguration = null;

    /**
     * Returns the configuration of the encrypted device realm,
     * created on first use.
     *
     * @return a valid RealmConfiguration
     */
    public static RealmConfiguration getDeviceRealmConfig() {
        // Built on first use and then reused, so the realm key is read only at that first call.
        if (deviceConfiguration == null) {
            deviceConfiguration = new RealmConfiguration.Builder()
                    .name("deviceConfiguration.dat")
                    .encryptionKey(VariableUtil.getRealmKey())
                    .modules(new DeviceRealmModule())
                    .migration(new RealmSchemaMigration())
                    .schemaVersion(13).build();
        }
        return deviceConfiguration;
    }

    @RealmModule(classes = {ChromaModuleInfo.class, AlignmentUnification.class}, library = true)
    public static class DeviceRealmModule {

    }

    /**
     * Migrates older realm schemas to the current one
     */
    final static class RealmSchemaMigration implements RealmMigration {

        @Override
        public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
            RealmSchema schema;

            {
                // this is a config info table
                schema = realm.getSchema();
                // Adds fields e and f when absent; the block is skipped in realms without
                // ConfigurationInfo.
                RealmObjectSchema configurationInfo = schema.get("ConfigurationInfo");
                if (configurationInfo != null) {
                    if (!configurationInfo.hasField("e")) {
                        configurationInfo.addField("e", long.class);
                    }
                    if (!configurationInfo.hasField("f")) {
                        configurationInfo.addField("f", String.class);
                    }
                }
            }


            {
                // Renames the old product class names to the names in RealmTableNames. A class
                // already renamed is no longer found under its old name, so it is left alone.
                schema = realm.getSchema();
                if (schema.contains("OfflineSpectralColor")) {
                    schema.rename("OfflineSpectralColor", RealmTableNames.spectrumTable);
                }
                if (schema.contains("OfflineBatchedLabColor")) {
                    schema.rename("OfflineBatchedLabColor", RealmTableNames.batchedLabTable);
                }
                if (schema.contains("LocalProductDetail")) {
                    schema.rename("LocalProductDetail", RealmTableNames.offlineProductTable);
                }
                if (schema.contains("LocalProductAttribute")) {
                    schema.rename("LocalProductAttribute", RealmTableNames.productKvTable);
                }
                if (schema.contains("LocalProductImage")) {
                    schema.rename("LocalProductImage", RealmTableNames.productImageTable);
                }

            }

            {
                schema = realm.getSchema();
                // Runs only in a realm holding __ChromaModuleInfo, which drops lastUpdatedAt and
                // gains the two newer fields.
                if (schema.contains("__ChromaModuleInfo")) {
                    RealmObjectSchema chromaModuleInfo = schema.get("__ChromaModuleInfo");
                    if (chromaModuleInfo.hasField("lastUpdatedAt")) {
                        chromaModuleInfo.removeField("lastUpdatedAt");
                    }
                    if (!chromaModuleInfo.hasField("tfliteLastUpdatedAt")) {
                        chromaModuleInfo.addField("tfliteLastUpdatedAt", long.class);
                    }
                    if (!chromaModuleInfo.hasField("spectroDeviceJSON")) {
                        chromaModuleInfo.addField("spectroDeviceJSON", String.class);
                    }
                }
            }

            {
                schema = realm.getSchema();
                // productDownloadURLS is added as a list of strings, unlike the two single string
                // URL fields.
                if (schema.contains("ConfigurationInfo")) {
                    RealmObjectSchema configurationInfo = schema.get("ConfigurationInfo");
                    if (!configurationInfo.hasField("authenticationURL")) {
                        configurationInfo.addField("authenticationURL", String.class);
                    }
                    if (!configurationInfo.hasField("searchServiceURL")) {
                        configurationInfo.addField("searchServiceURL", String.class);
                    }
                    if (!configurationInfo.hasField("productDownloadURLS")) {
                        configurationInfo.addRealmListField("productDownloadURLS", String.class);
                    }
                }
            }
        }
    }

}
