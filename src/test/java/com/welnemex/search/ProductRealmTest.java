/*
 * Writes three products into a Realm file, copies that file into the app's files directory and
 * opens it with RealmSearchProvider, then checks the search provider and the serializer against
 * it. Setup builds the file with a configuration limited to the product classes, closes it, and
 * copies it under the name that RealmManager gives package 42. The provider is created only after
 * the copy, so it finds the file in place. The tests then cover filter listing, text search with
 * sort order and filters, inspiration search, colour search by measured batch and adjusted colour,
 * and product serialization.
 */
package com.welnemex.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.welnemex.ColorSearch;
import com.welnemex.RealmManager;
import com.welnemex.color.Illuminants;
import com.welnemex.json.ProductSerializer;
import com.welnemex.product.LocalProductAttribute;
import com.welnemex.product.LocalProductImage;
import com.welnemex.product.OfflineSpectralColor;
import com.welnemex.product.Product;
import com.welnemex.product.SearchResult;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.annotations.RealmModule;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * A product database written as the product service builds it, placed where the download puts it,
 * and searched by the local search provider with each kind of query it makes.
 */
@RunWith(RobolectricTestRunner.class)
public class ProductRealmTest {
    /**
     * Package number that names the Realm file both where it is built and where the provider reads
     * it; the provider is built with the same number, so the two names always agree.
     */
    private static final long PACKAGE = 42;
    /**
     * Lenient JSON with single quotes and unquoted keys, which Gson's JsonParser accepts. The
     * products are p-red (vendorOrder 2, one image, batch b1, finish matt), p-brick (vendorOrder
     * 3, no images or batches, finish gloss) and p-sky (vendorOrder 1, family blue, the only one
     * in category Inspirations).
     */
    private static final String PRODUCTS = "["
            + "{uuid:'p-red', hex:'#C03030', sorts:{name:'Barn Red', vendorOrder:2}, imgs:[{full:'http://127.0.0.1/r.png'}],"
            + " colors:[{comp:0, hex:'#C03030', name:'Barn Red', lab:{L:45, a:55, b:30, illuminant:'D50', observer:'TWO_DEGREE'},"
            + "  mcs:[{batch:'b1', model:'4.0', lab:{L:45.5, a:54, b:30, illuminant:'D50', observer:'TWO_DEGREE'}}]}],"
            + " product_attributes:[{k:'brand', v:'acme', kt:'Brand', vt:'Acme'}],"
            + " filters:[{k:'family', v:'red', kt:'Family', vt:'Red'}, {k:'finish', v:'matt', kt:'Finish', vt:'Matt'}]},"
            + "{uuid:'p-brick', hex:'#A04030', sorts:{name:'Brick', vendorOrder:3},"
            + " colors:[{comp:0, hex:'#A04030', name:'Brick', lab:{L:42, a:50, b:28, illuminant:'D50', observer:'TWO_DEGREE'}}],"
            + " filters:[{k:'family', v:'red', kt:'Family', vt:'Red'}, {k:'finish', v:'gloss', kt:'Finish', vt:'Gloss'}]},"
            + "{uuid:'p-sky', hex:'#7090D0', sorts:{name:'Sky', vendorOrder:1},"
            + " colors:[{comp:0, hex:'#7090D0', name:'Sky', lab:{L:60, a:0, b:-30, illuminant:'D50', observer:'TWO_DEGREE'}}],"
            + " filters:[{k:'family', v:'blue', kt:'Family', vt:'Blue'}, {k:'category', v:'Inspirations', kt:'Category', vt:'Inspirations'}]}]";

    /**
     * Limits the written schema to these five classes, so the built file holds only the product
     * tables that the provider opens.
     */
    @RealmModule(classes = {OfflineProduct.class, BatchedLabColorRecord.class, LocalProductAttribute.class,
            LocalProductImage.class, OfflineSpectralColor.class})
    static class ServedProductModule {
    }

    private Context context;
    private RealmSearchProvider provider;

    @Before
    public void writeAndPlaceProductRealm() throws Exception {
        context = RuntimeEnvironment.getApplication();
        Realm.init(context);
        File built = new File(context.getCacheDir(), "built");
        // The file is written in a separate cache folder and then copied, so the provider opens a
        // file it did not create itself.
        RealmConfiguration server = new RealmConfiguration.Builder().directory(built).name(RealmManager.realmFileName(PACKAGE))
                .schemaVersion(13).modules(new ServedProductModule()).build();
        // The try-with-resources closes the instance before the file is copied below.
        try (Realm realm = Realm.getInstance(server)) {
            realm.executeTransaction(r -> {
                for (JsonElement product : JsonParser.parseString(PRODUCTS).getAsJsonArray()) {
                    // Product.create returns a Product; the cast throws ClassCastException if the
                    // factory builds a type other than OfflineProduct.
                    r.insertOrUpdate((OfflineProduct) Product.create(product.getAsJsonObject()));
                }
            });
        }
        // Files.copy without options fails if the target already exists, so this depends on each
        // test starting with an empty files directory.
        Files.copy(new File(built, RealmManager.realmFileName(PACKAGE)).toPath(),
                new File(context.getFilesDir(), RealmManager.realmFileName(PACKAGE)).toPath());
        provider = new RealmSearchProvider(PACKAGE);
    }

    /**
     * Builds a one-value filter whose display key and value are the same as the raw key and value.
     */
    private static SearchFilter filter(String key, String value) {
        return new SearchFilter(key, Collections.singletonList(new LocalProductAttribute(key, value, key, value, true)));
    }

    /**
     * Keeps result order, so the assertions below also check how results are sorted.
     */
    private static List<String> uuids(List<SearchResult> results) {
        List<String> uuids = new ArrayList<>();
        results.forEach(result -> uuids.add(result.getProduct().getUUID()));
        return uuids;
    }

    @Test
    public void filtersAndTextSearch() {
        Map<String, Collection<String>> all = new TreeMap<>();
        // Sorted maps and sets make the toString comparison independent of the provider's order;
        // fetchAllFilters gives raw values (lowercase) over all three products.
        provider.fetchAllFilters(false, null).forEach(f -> all.put(f.getKey(), new TreeSet<>(f.getValues())));
        assertEquals("{category=[Inspirations], family=[blue, red], finish=[gloss, matt]}", all.toString());
        Map<String, Collection<String>> withRed = new TreeMap<>();
        // With family=red only p-red and p-brick remain, so category drops out and finish has both
        // their values; this call gives display values (capitalised).
        provider.fetchFilters(false, Collections.singletonList(filter("family", "red"))).forEach((k, v) -> withRed.put(k, new TreeSet<>(v)));
        assertEquals("{family=[Red], finish=[Gloss, Matt]}", withRed.toString());
        Map<String, Collection<String>> ofInspirations = new TreeMap<>();
        // The inspiration flag limits the filters to p-sky, the one product in category
        // Inspirations.
        provider.fetchFilters(true, null).forEach((k, v) -> ofInspirations.put(k, new TreeSet<>(v)));
        assertEquals("{category=[Inspirations], family=[Blue]}", ofInspirations.toString());

        ProductSearch search = new ProductSearch();
        // Mixed case and a leading asterisk still match both red-family products and not p-sky, as
        // the next assertion shows.
        search.setSearchTerm("*rEd");
        // A LinkedHashMap keeps sort keys in insertion order; false means descending, so p-brick
        // (vendorOrder 3) comes before p-red (2).
        LinkedHashMap<String, Boolean> byVendorOrderDescending = new LinkedHashMap<>();
        byVendorOrderDescending.put("Vendor Order", false);
        search.setSortOrder(byVendorOrderDescending);
        assertEquals(List.of("p-brick", "p-red"), uuids(provider.searchText(search)));
        // Adding finish=matt drops p-brick, whose finish is gloss.
        search.setSearchFilters(Collections.singletonList(filter("finish", "matt")));
        assertEquals(List.of("p-red"), uuids(provider.searchText(search)));

        ProductSearch inspirations = new ProductSearch();
        // With no search term, the inspiration flag alone returns only p-sky.
        inspirations.isInspirationSearch(true);
        assertEquals(List.of("p-sky"), uuids(provider.searchText(inspirations)));
    }

    /**
     * The measured batch matches the red product; the brick product, which has only an adjusted
     * colour, is found by the adjusted pass; the blue product is left out by the filter.
     */
    @Test
    public void colorSearch() {
        // The query colour equals p-red's batch b1 reading (45.5, 54, 30 at D50 and two degrees).
        // It is sent both as the adjusted colour and as the batched reading.
        WritableMap lab = Arguments.createMap();
        lab.putDouble("L", 45.5);
        lab.putDouble("a", 54);
        lab.putDouble("b", 30);
        lab.putString("illuminant", "D50");
        lab.putString("observer", "TWO_DEGREE");
        WritableMap batched = Arguments.createMap();
        batched.putString("batch", "b1");
        batched.putString("model", "4.0");
        batched.putMap("lab", lab);
        WritableArray batchedLabs = Arguments.createArray();
        batchedLabs.pushMap(batched);
        WritableMap term = Arguments.createMap();
        term.putMap("adjusted_lab", lab);
        term.putArray("batched_labs", batchedLabs);

        ProductSearch search = new ProductSearch();
        search.setColorSearchTerm(ColorSearch.parse(term));
        // The family=red filter keeps p-sky out of the colour results.
        search.setSearchFilters(Collections.singletonList(filter("family", "red")));
        search.isInspirationSearch(false);
        List<SearchResult> results = provider.searchColor(search, context);
        // p-red's batch matches the query exactly, while p-brick's colour differs by (3.5, 4, 2)
        // in L, a and b, so p-brick ranks second.
        assertEquals(List.of("p-red", "p-brick"), uuids(results));
        // getReferenceBatch names the reading that matched: the batch name, or "adjusted" for the
        // adjusted pass.
        assertEquals("b1", results.get(0).getReferenceBatch());
        assertEquals("adjusted", results.get(1).getReferenceBatch());

        // aimed at D65/2°, for which the reading has no batch: the D50/2° batch still matches
        search.setTargetIlluminant(Illuminants.D65);
        // The same search object is reused, with only the target illuminant changed.
        results = provider.searchColor(search, context);
        assertEquals(List.of("p-red", "p-brick"), uuids(results));
        assertEquals("b1", results.get(0).getReferenceBatch());
    }

    @Test
    public void serializingKeepsAProductWithoutImagesAndFailsRatherThanDropResults() {
        Product brick = Product.create(JsonParser.parseString(PRODUCTS).getAsJsonArray().get(1).getAsJsonObject());
        // The brick product has no imgs in its JSON, yet the serializer still writes an empty imgs
        // array.
        assertEquals(0, ProductSerializer.serialize(brick).getArray("imgs").size());

        // Unlike p-brick, p-grey has comp 1, no vendorOrder and no filters. Serializing a list
        // that holds it throws for the whole list rather than returning the list without it.
        Product second = Product.create(JsonParser.parseString("{uuid:'p-grey', hex:'#808080', sorts:{name:'Grey'},"
                + " colors:[{comp:1, hex:'#808080', name:'Grey', lab:{L:50, a:0, b:0, illuminant:'D50', observer:'TWO_DEGREE'}}]}").getAsJsonObject());
        assertThrows(NullPointerException.class,
                () -> ProductSerializer.serialize(List.of(new SearchResult(brick, 0), new SearchResult(second, 0))));
    }
}
