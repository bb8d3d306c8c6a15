/*
 * Stand-in for the server's product database build: writes a package's products as a product
 * realm (<package>.realm) with the Realm stand-in, through the project's own Product.create.
 */
package stubs.server;

import com.google.gson.JsonObject;
import com.welnemex.product.LocalProductAttribute;
import com.welnemex.product.LocalProductImage;
import com.welnemex.product.OfflineSpectralColor;
import com.welnemex.product.Product;
import com.welnemex.search.BatchedLabColorRecord;
import com.welnemex.search.OfflineProduct;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.annotations.RealmModule;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

final class ProductRealmFile {

    /** RealmManager's schema version of product realms. */
    private static final long SCHEMA_VERSION = 13;

    @RealmModule(classes = {OfflineProduct.class, BatchedLabColorRecord.class, LocalProductAttribute.class,
            LocalProductImage.class, OfflineSpectralColor.class})
    static class ServedProductModule {
    }

    static byte[] build(long packageId, List<JsonObject> products) throws IOException {
        File dir = Files.createTempDirectory("vp-dbs-" + packageId).toFile();
        File file = new File(dir, packageId + ".realm");
        try {
            RealmConfiguration config = new RealmConfiguration.Builder().directory(dir).name(file.getName())
                    .schemaVersion(SCHEMA_VERSION).modules(new ServedProductModule()).build();
            try (Realm realm = Realm.getInstance(config)) {
                realm.executeTransaction(r -> {
                    for (JsonObject product : products) {
                        r.insertOrUpdate((OfflineProduct) Product.create(product));
                    }
                });
            }
            return Files.readAllBytes(file.toPath());
        } finally {
            File[] files = dir.listFiles();
            if (files != null) {
                for (File f : files) f.delete();
            }
            dir.delete();
        }
    }
}
