/*
 * Holds one product as a Realm object and exposes it through the Product interface. The JSON
 * constructor reads "uuid" and "hex" from the root, flattens the "imgs" array into key/URL image
 * records and copies optional sort values from the "sorts" object. Color, attribute and filter
 * lists come from the caller ready-made. toMap rebuilds a JSON-shaped map from the stored fields.
 * getProductColors keeps only the "adjusted" batch, while internalProductColors returns every
 * stored color.
 */
package com.welnemex.search;

import android.graphics.Color;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.welnemex.util.JsonArrayUtils;
import com.welnemex.color.Illuminants;
import com.welnemex.color.LabColor;
import com.welnemex.color.RGB;
import com.welnemex.product.LocalProductAttribute;
import com.welnemex.product.LocalProductImage;
import com.welnemex.product.OfflineSpectralColor;
import com.welnemex.product.Product;
import com.welnemex.product.ProductAttribute;
import com.welnemex.product.ProductColor;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;
import io.realm.annotations.RealmField;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.val;

/**
 * Realm stores this class under the name "VRLMOfflineProduct", so renaming the Java class does not
 * change the stored schema name.
 */
@RealmClass(name = "VRLMOfflineProduct")
public class OfflineProduct extends RealmObject implements Product {

    /**
     * Indexed for query speed. The field is public but is also read through isInspiration.
     */
    @Index
    @RealmField(name = "isInspiration")
    public boolean inspiration;
    /**
     * As the Realm primary key, each stored product needs a distinct uuid. The JSON constructor
     * fills it from the root "uuid".
     */
    @PrimaryKey
    String uuid;
    String name;
    /**
     * Parsed by Color.parseColor in toColor and toLab, so it must be in a format that parseColor
     * accepts, such as "#FF0000".
     */
    String hex;
    /**
     * hue, saturation and brightness are sort values copied from "sorts". Each stays 0 when its
     * key is absent.
     */
    int hue;
    int saturation;
    int brightness;
    String code;
    /**
     * A sort value that defaults to 0.0 when "sorts" has no "vendorOrder".
     */
    double vendorOrder;
    /**
     * Null unless the JSON had an "imgs" array or setImageList was called. getImages and toMap
     * check for this.
     */
    RealmList<LocalProductImage> images;
    @RealmField(name = "filters")
    RealmList<LocalProductAttribute> filters;
    RealmList<LocalProductAttribute> attributes;
    /**
     * Holds color records of every batch. Callers choose between the filtered getProductColors and
     * the unfiltered internalProductColors.
     */
    RealmList<BatchedLabColorRecord> productColors;
    /**
     * The JSON constructor never sets this, so it stays null until setSpectralColorList is called.
     */
    RealmList<OfflineSpectralColor> spectralColors;

    /**
     * The three lists are stored as passed, not copied. Both "uuid" and "hex" must be present, and
     * so must the "sorts" object, because its has checks run on the result of getAsJsonObject.
     */
    public OfflineProduct(JsonObject productObject, RealmList<BatchedLabColorRecord> productColors, RealmList<LocalProductAttribute> attributeList, RealmList<LocalProductAttribute> filterList) {
        setFilterList(filterList);

        // Root
        val jsonObject  = productObject.getAsJsonObject();
        this.setUuid(jsonObject.get("uuid").getAsString());
        this.setHex(jsonObject.get("hex").getAsString());

        // Images
        if (jsonObject.has("imgs")) {
            this.setImageList(new RealmList<LocalProductImage>());
            // Each array element is an object, and each of its keys becomes one image. For
            // example, [{"thumb":"u1","full":"u2"}] yields two images, thumb→u1 and full→u2.
            for (JsonElement imageElement : jsonObject.getAsJsonArray("imgs")) {
                val imgObject = imageElement.getAsJsonObject();
                for (val key : imgObject.keySet()) {
                    this.getImageList().add(new LocalProductImage(key, imgObject.get(key).getAsString()));
                }
            }
        }

        // Sorts
        val sortsObj = jsonObject.getAsJsonObject("sorts");

        // Set hue
        if (sortsObj.has("hue")) {
            // Only keys present in "sorts" are applied. Missing ones keep their defaults of 0,
            // null or 0.0.
            this.setHueAngle(sortsObj.get("hue").getAsInt());
        }
        if (sortsObj.has("saturation")) {
            this.setSaturationInteger(sortsObj.get("saturation").getAsInt());
        }
        if (sortsObj.has("brightness")) {
            this.setBrightnessInteger(sortsObj.get("brightness").getAsInt());
        }
        if (sortsObj.has("name")) {
            this.setName(sortsObj.get("name").getAsString());
        }
        if (sortsObj.has("code")) {
            this.setCode(sortsObj.get("code").getAsString());
        }
        if (sortsObj.has("vendorOrder")) {
            this.setVendorOrder(sortsObj.get("vendorOrder").getAsDouble());
        }
        this.setProductColorList(productColors);
        this.setAttributeList(attributeList);
    }

    /**
     * Realm needs a public no-argument constructor to create instances when it reads them.
     */
    public OfflineProduct() {
    }

    public String getHex() {
        return hex;
    }

    public void setHex(String hexValue) {
        this.hex = hexValue;
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        name = value;
    }

    public int getHue() {
        return hue;
    }

    @Override
    public List<LocalProductAttribute> getAttributes() {
        return this.getAttributeList();
    }

    @Override
    public List<String> getImages() {
        // Returns a new list of URLs in stored order. The image keys are dropped.
        val imgs = new ArrayList<String>();
        // A product built from data without images has no image list.
        if (this.getImageList() != null) {
            (((RealmList<LocalProductImage>) this.getImageList())).forEach( (img) -> {
                imgs.add(img.getUrl());
            });
        }

        return imgs;
    }

    /**
     * Returns all product colors tagged with the string "adjusted"
     * @return the adjusted product colors
     */
    @Override
    public List<BatchedLabColorRecord> getProductColors() {
        // Builds a new list, and the stored list is left unchanged. Each record's batch must be
        // non-null, because equals is called on it.
        val productColors = new ArrayList<BatchedLabColorRecord>();
        (((RealmList<BatchedLabColorRecord>) this.getProductColorList())).forEach( (color) -> {
            if(color.getBatch().equals("adjusted"))
                productColors.add(color);
        });

        return productColors;
    }

    @Override
    public List<OfflineSpectralColor> getSpectralColors() {
        return this.getSpectralColorList();
    }

    @Override
    public String getUUID() {
        return getUuid();
    }

    @Override
    public List<ProductColor> internalProductColors() {
        // Returns a copy of all stored colors with no batch filtering, unlike getProductColors.
        return new ArrayList<>((RealmList<BatchedLabColorRecord>) this.getProductColorList());
    }

    @Override
    public int toColor() {
        // parseColor throws IllegalArgumentException if the hex string is in a format it does not
        // recognise.
        return Color.parseColor(getHex());
    }

    @Override
    public String toHex() {
        return getHex();
    }

    public LabColor toLab(Illuminants illuminant) {
        // Converts the parsed color to RGB, then to Lab, then calls toLab with the requested
        // illuminant.
        return new RGB(toColor()).toLAB().toLab(illuminant);
    }

    @Override
    public Map<String, Object> toMap() {
        // Mirrors the JSON shape that the constructor reads, with the addition of "colors".
        // Attributes are split into "filters" and "product_attributes" by isFilterAttribute, and
        // both lists are filled from getAttributes.
        Map<String, Object> map = new HashMap<>();
        List<Map<String, Object>> filters = new ArrayList<>();
        List<Map<String, Object>> attributes = new ArrayList<>();
        List<Map<String, String>> imgs = new ArrayList<>();

        map.put("uuid", getUuid());
        map.put("hex", getHex());
        // The lists are put into the map while still empty. The map holds references, so the
        // entries added later appear in the result.
        map.put("product_attributes", attributes);
        map.put("filters", filters);

        for (ProductAttribute attribute : this.getAttributes()) {
            if (attribute.isFilterAttribute()) {
                filters.add(attribute.toMap());
            } else {
                attributes.add(attribute.toMap());
            }
        }

        // "sorts" is a Gson JsonObject, not a Map. A null name or code is added as JSON null by
        // addProperty.
        JsonObject sorts = new JsonObject();
        sorts.addProperty("vendorOrder",getVendorOrder());
        sorts.addProperty("hue",getHue());
        sorts.addProperty("saturation",getSaturation());
        sorts.addProperty("brightness",getBrightness());
        sorts.addProperty("name",getName());
        sorts.addProperty("code",getCode());

        // Set sorts
        map.put("sorts", sorts);
        map.put("colors", JsonArrayUtils.colorsOf(this));
        map.put("imgs", imgs);

        // Like getImages, this checks for a null image list.
        if (this.getImageList() != null) {
            for (LocalProductImage image : (RealmList<LocalProductImage>) this.getImageList()) {
                // Each image becomes its own one-entry map. Input [{"thumb":"u1","full":"u2"}]
                // therefore comes back as [{"thumb":"u1"},{"full":"u2"}].
                val dict = new HashMap<String, String>();
                dict.put(image.getKey(), image.getUrl());
                imgs.add(dict);
            }
        }

        return map;
    }

    public void setVendorOrder(double vendorOrder) {
        this.vendorOrder = vendorOrder;
    }

    public RealmList<LocalProductAttribute> getFilters() {
        return getFilterList();
    }

    /**
     * The raw RealmList getters and setters accept any element type. Callers rely on the typed
     * fields to hold the right records.
     */
    public RealmList getFilterList() {
        return filters;
    }

    public void setFilterList(RealmList filters) {
        this.filters = filters;
    }

    public double getVendorOrder() {
        return vendorOrder;
    }

    public RealmList getAttributeList() {
        return attributes;
    }

    public void setAttributeList(RealmList attributes) {
        this.attributes = attributes;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String value) {
        this.uuid = value;
    }

    public RealmList getSpectralColorList() {
        return spectralColors;
    }

    public void setSpectralColorList(RealmList spectralColors) {
        this.spectralColors = spectralColors;
    }

    public boolean isInspiration() {
        return inspiration;
    }

    public void setInspiration(boolean inspiration) {
        this.inspiration = inspiration;
    }

    public RealmList getImageList() {
        return images;
    }

    public void setImageList(RealmList images) {
        this.images = images;
    }

    public int getBrightness() {
        return brightness;
    }

    public void setBrightnessInteger(int brightness) {
        this.brightness = brightness;
    }

    public void setHueAngle(int hue) {
        this.hue = hue;
    }

    public int getSaturation() {
        return saturation;
    }

    public void setSaturationInteger(int saturation) {
        this.saturation = saturation;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public RealmList getProductColorList() {
        return productColors;
    }

    public void setProductColorList(RealmList productColors) {
        this.productColors = productColors;
    }
}
