package com.welnemex.product;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.welnemex.search.BatchedLabColorRecord;
import com.welnemex.search.OfflineProduct;

import io.realm.RealmList;

import java.util.List;
import java.util.Map;

/**
 * A product of a package: its colours (per composition position, the "adjusted" colour and the
 * colours measured in each batch), spectra, attributes and images.
 */
public interface Product {
    String getUUID();

    String toHex();

    int toColor();

    /**
     * Every attribute, filter attributes included.
     */
    List<? extends ProductAttribute> getAttributes();

    List<String> getImages();

    /**
     * The "adjusted" colours.
     */
    List<? extends ProductColor> getProductColors();

    <T extends SpectralProductColor> List<T> getSpectralColors();

    /**
     * The colours of every batch.
     */
    List<ProductColor> internalProductColors();

    Map<String, Object> toMap();

    /**
     * Builds a product from its JSON, the form OfflineProduct.toMap writes and the search service
     * returns: {uuid, hex, sorts{...}, imgs[{key:url}], colors[{comp, hex, name, lab,
     * mcs[{batch, model, lab, spectrum_labs[lab...]?, spectrum{start, step, curve}?}]}],
     * product_attributes[{k, v, kt, vt}], filters[{k, v, kt, vt}]}. A measured colour gives one
     * colour record per lab of spectrum_labs, else one for its lab. Filters are attributes too;
     * a product whose category filter holds "Inspirations" is an inspiration.
     */
    static Product create(JsonObject json) {
        // uuid is required; every list below is optional.
        String uuid = json.get("uuid").getAsString();
        RealmList<BatchedLabColorRecord> colors = new RealmList<>();
        RealmList<OfflineSpectralColor> spectra = new RealmList<>();
        if (json.has("colors")) {
            for (JsonElement colorElement : json.getAsJsonArray("colors")) {
                JsonObject color = colorElement.getAsJsonObject();
                int index = color.get("comp").getAsInt();
                // The adjusted colour of a position is added before that position's batch colours.
                colors.add(new BatchedLabColorRecord(uuid, index, color));
                if (!color.has("mcs")) {
                    continue;
                }
                for (JsonElement measuredElement : color.getAsJsonArray("mcs")) {
                    JsonObject measured = measuredElement.getAsJsonObject();
                    String batch = measured.get("batch").getAsString();
                    // A measured colour without a model counts as model "4.0".
                    String model = measured.has("model") ? measured.get("model").getAsString() : "4.0";
                    if (measured.has("spectrum_labs")) {
                        for (JsonElement lab : measured.getAsJsonArray("spectrum_labs")) {
                            // When spectrum_labs is present, it gives one record per lab in place
                            // of the single record below.
                            colors.add(BatchedLabColorRecord.create(uuid, index, batch, model, lab.getAsJsonObject()));
                        }
                    } else {
                        colors.add(new BatchedLabColorRecord(uuid, index, color, measured));
                    }
                    // This is independent of spectrum_labs, so one measured colour can give both
                    // lab records and a spectrum.
                    if (measured.has("spectrum")) {
                        spectra.add(new OfflineSpectralColor(uuid, index, batch, model, measured.getAsJsonObject("spectrum")));
                    }
                }
            }
        }

        RealmList<LocalProductAttribute> attributes = new RealmList<>();
        RealmList<LocalProductAttribute> filters = new RealmList<>();
        boolean inspiration = false;
        // product_attributes are read first, so plain attributes come before filter ones in the
        // attributes list.
        for (String listName : new String[]{"product_attributes", "filters"}) {
            if (!json.has(listName)) {
                continue;
            }
            boolean isFilter = listName.equals("filters");
            for (JsonElement attributeElement : json.getAsJsonArray(listName)) {
                JsonObject attribute = attributeElement.getAsJsonObject();
                // k, v, kt and vt are all required, and a missing one throws.
                LocalProductAttribute localAttribute = new LocalProductAttribute(attribute.get("k").getAsString(),
                        attribute.get("v").getAsString(), attribute.get("kt").getAsString(),
                        attribute.get("vt").getAsString(), isFilter);
                // Every filter is also added here, so getAttributes includes the filters.
                attributes.add(localAttribute);
                if (isFilter) {
                    filters.add(localAttribute);
                    // |= keeps the flag true once any filter has matched. Key and value must match
                    // exactly, case included.
                    inspiration |= localAttribute.getKey().equals("category") && localAttribute.getValue().equals("Inspirations");
                }
            }
        }

        OfflineProduct product = new OfflineProduct(json, colors, attributes, filters);
        // Spectra and the inspiration flag are set after construction, because the constructor
        // does not take them.
        product.setSpectralColorList(spectra);
        product.setInspiration(inspiration);
        return product;
    }
}
