/*
 * Turns search results and products into React Native bridge maps and arrays. A list of results is
 * serialized one item at a time, and each result's map embeds its product. The product's "colors"
 * array groups product colors by composition index, and where more than one model@batch pair
 * covers an index it adds measured-color entries built from spectral data or Lab variants.
 * Optional result fields are left out rather than written as null, and timings go to the debug
 * log. All methods are static and keep no state between calls.
 */
package com.welnemex.json;

import android.util.Log;
import android.util.SparseArray;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.welnemex.JSONUtility;
import com.welnemex.bluetooth.ColorInstrument;
import com.welnemex.color.Illuminants;
import com.welnemex.color.LabColor;
import com.welnemex.color.Observer;
import com.welnemex.product.Product;
import com.welnemex.product.ProductAttribute;
import com.welnemex.product.ProductColor;
import com.welnemex.product.SearchResult;
import com.welnemex.product.SpectralProductColor;
import com.welnemex.search.PriorityEntry;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

public class ProductSerializer {
  /**
   * Writes delta_e, matching_lab and input_lab only when present, so a missing value leaves its
   * key absent; matching_batch, matched_color_index and product are always written.
   */
  public static WritableMap serialize(SearchResult searchResult) {
    WritableMap map = Arguments.createMap();
    if (null != searchResult.getDeltaE()) {
      map.putDouble("delta_e", searchResult.getDeltaE());
    }
    if (null != searchResult.getMatchingBatchedLabColor()) {
      map.putMap("matching_lab", JSONUtility.convert(searchResult.getMatchingBatchedLabColor()));
    }
    if (null != searchResult.getInputBatchedLabColor()) {
      map.putMap("input_lab", JSONUtility.convert(searchResult.getInputBatchedLabColor()));
    }
    // The lookup key comes from the result, not from the chain entry, but it is stored inside
    // matching_chain_entry, so it is only sent when a chain entry exists.
    PriorityEntry chainEntry = searchResult.getMatchingPriorityChain();
    if (chainEntry != null) {
      WritableMap matchingChainEntry = Arguments.createMap();
      matchingChainEntry.putString("type", chainEntry.type);
      matchingChainEntry.putString("model", chainEntry.model);
      matchingChainEntry.putString("batch", chainEntry.batch);
      matchingChainEntry.putString("input_batch", chainEntry.inputBatch);
      matchingChainEntry.putString("input_model", chainEntry.inputModel);
      matchingChainEntry.putDouble("priority", chainEntry.priority);
      matchingChainEntry.putString("lookup_key", searchResult.getLookupKey());
      map.putMap("matching_chain_entry", matchingChainEntry);
    }
    map.putString("matching_batch", searchResult.getReferenceBatch());
    map.putInt("matched_color_index", searchResult.getMatchedColorIndex());
    // Resolves to the Product overload below, which builds the nested product map.
    map.putMap("product", serialize(searchResult.getProduct()));
    return map;
  }

  /**
   * Any exception stops the loop, is printed and is thrown on, so a failure never comes back as a
   * shorter array.
   */
  public static WritableArray serialize(List<SearchResult> searchResults) {
    // Timing covers only the loop, and the average uses integer division, e.g. 10 ms over 3
    // results logs 3 avg ms.
    long startTime = System.currentTimeMillis();
    WritableArray response = Arguments.createArray();
    try {
      for (SearchResult result : searchResults) {
        response.pushMap(serialize(result));
      }
    } catch (Exception ex) {
      ex.printStackTrace();
      throw ex;
    }
    long finishTime = System.currentTimeMillis();
    long delta = finishTime - startTime;
    Log.d("Variable-SDK", "serialize took " + delta + " ms");
    // Guards the average against division by zero; an empty list just returns an empty array.
    if (searchResults.size() > 0) {
      Log.d("Variable-SDK", "serialize took " + (delta / searchResults.size()) + " avg ms");
    }
    return response;
  }

  private static final WritableArray serializeCompositions(Product product) {
    WritableArray response = Arguments.createArray();
    // Keyed by composition index, each set holds distinct model@batch strings, so repeated colors
    // from one pair count once; e.g. index 0 with colors M@adjusted, M@b1, M@b1 gets a set of size
    // 2.
    SparseArray<Set<String>> pairsByIndex = new SparseArray<>();
    List<ProductColor> productColors = product.internalProductColors();
    List<SpectralProductColor> spectralColors = product.getSpectralColors();
    for (ProductColor productColor : productColors) {
      Set<String> modelsAndBatches = pairsByIndex.get(productColor.getIndex());
      if (null == modelsAndBatches) {
        modelsAndBatches = new HashSet<>();
        pairsByIndex.put(productColor.getIndex(), modelsAndBatches);
      }
      modelsAndBatches.add(productColor.getModel() + "@" + productColor.getBatch());
    }

    // SparseArray.get looks up by key, not by position, so reading keys 0 to size-1 relies on
    // composition indices running contiguously from 0; e.g. indices 0, 1, 2 give size 3 and every
    // lookup finds a set.
    for (int i = 0; i < pairsByIndex.size(); i++) {
      Set<String> modelsAndBatches = pairsByIndex.get(i);
      WritableMap colorItem = Arguments.createMap();
      long beginFind = System.currentTimeMillis();
      // Takes the first color of this index whose batch is "adjusted" to fill comp, hex, name and
      // lab. If there is none, those keys are left out, and a null adjusted Lab throws from
      // requireNonNull.
      for (ProductColor c : productColors) {
        if (c.getBatch().equals("adjusted") && c.getIndex() == i) {
          colorItem.putInt("comp", c.getIndex());
          colorItem.putString("hex", c.toHex());
          colorItem.putString("name", c.getName());
          colorItem.putMap("lab", JSONUtility.convert(Objects.requireNonNull(c.getAdjustedLabColor())));
          break;
        }
      }
      Log.d("SerializeCompositions", " findAdjustedColor "+(System.currentTimeMillis()-beginFind)+" ms");
      WritableArray measureColors = Arguments.createArray();
      // Fewer than two distinct pairs sends mcs empty, e.g. a set holding only M@adjusted; with
      // two or more, each non-adjusted color of the index may add an entry.
      if (modelsAndBatches.size() < 2) {
        colorItem.putArray("mcs", measureColors);
        response.pushMap(colorItem);
      } else {
        final int colorItemIndex = i;
        // Each non-adjusted color is passed on its own and the boolean result is ignored, so a
        // color that cannot be built simply adds nothing to mcs.
        productColors.stream()
            .filter(
                c -> c.getIndex() == colorItemIndex && !Objects.equals(c.getBatch(), "adjusted"))
              .forEach(c -> serializeMeasureColor(c, productColors, spectralColors, measureColors));

        colorItem.putArray("mcs", measureColors);
        response.pushMap(colorItem);
      }
    }
    return response;
  }

  /**
   * Appends one measured-color map for c. It first tries a spectral color with the same model,
   * batch and index, then the Lab colors sharing those three fields, and returns false when
   * nothing was appended.
   */
  private static boolean serializeMeasureColor(
      ProductColor c, List<ProductColor> productColors, List<SpectralProductColor> spectralColors, WritableArray measureColorsArray) {
    WritableMap measureColor = Arguments.createMap();
    Optional<SpectralProductColor> spectralColorOpt =
      spectralColors.stream()
        .filter(spectralProductColor -> spectralProductColor.getModel().equals(c.getModel()) && spectralProductColor.getBatch().equals(c.getBatch()) && spectralProductColor.getIndex() == c.getIndex())
        .findFirst();

    // With spectral data the primary lab is computed under D50 and the 2° observer. spectrum_labs
    // holds two entries per illuminant, 2° then 10°, in Illuminants declaration order, and the raw
    // spectrum is added as well.
    if (spectralColorOpt.isPresent()) {
      SpectralProductColor spectralColor = spectralColorOpt.get();
      measureColor.putString("batch", c.getBatch());
      measureColor.putString("model", c.getModel());
      measureColor.putMap("lab", JSONUtility.convert(spectralColor.toLab(Illuminants.D50, Observer.TWO_DEGREE)));
      WritableArray fullLabsSet = Arguments.createArray();
      for (Illuminants illuminant : Illuminants.values()) {
        fullLabsSet.pushMap(JSONUtility.convert(spectralColor.toLab(illuminant, Observer.TWO_DEGREE)));
        fullLabsSet.pushMap(JSONUtility.convert(spectralColor.toLab(illuminant, Observer.TEN_DEGREE)));
      }
      measureColor.putArray("spectrum_labs", fullLabsSet);
      measureColor.putMap("spectrum", JSONUtility.convert(spectralColor));
      measureColorsArray.pushMap(measureColor);
      return true;
    }
    // Collects every color sharing c's index, model and batch, including c itself when c comes
    // from productColors, as it does in serializeCompositions.
    List<ProductColor> labVariants = productColors.stream().filter(
      c2 -> Objects.equals(c2.getIndex(), c.getIndex()) &&
        Objects.equals(c2.getModel(), c.getModel()) &&
        Objects.equals(c2.getBatch(), c.getBatch())
    ).toList();
    // A single Lab variant is sent as the lab alone, without spectrum_labs.
    if (labVariants.size() == 1) {
      measureColor.putMap("lab", JSONUtility.convert(c.getLabColor()));
      measureColor.putString("batch", c.getBatch());
      measureColor.putString("model", c.getModel());
      measureColorsArray.pushMap(measureColor);
      return true;
    }
    // The list is empty only when no color in productColors shares c's index, model and batch;
    // this logs and appends nothing.
    if (labVariants.size() == 0) {
      Log.wtf("Variable-SDK", "serialzeMeasureColor encountered a case where unable to build measure color item.");
      return false;
    }
    // With several variants, the D50 2° one becomes the primary lab and every variant, the primary
    // included, goes into spectrum_labs in list order. Without a D50 2° variant nothing is
    // appended and false is returned.
    Optional<ProductColor> primaryVariant = labVariants.stream().filter(c2 -> c2.getLabColor().getIlluminant() == Illuminants.D50 && c2.getLabColor().getObserverAngle() == Observer.TWO_DEGREE).findFirst();
    if (primaryVariant.isPresent()) {
      measureColor.putString("batch", primaryVariant.get().getBatch());
      measureColor.putString("model", primaryVariant.get().getModel());
      measureColor.putMap("lab", JSONUtility.convert(primaryVariant.get().getLabColor()));
      WritableArray fullLabsSet = Arguments.createArray();
      labVariants.forEach(c2 -> fullLabsSet.pushMap(JSONUtility.convert(c2.getLabColor())));
      measureColor.putArray("spectrum_labs", fullLabsSet);
      measureColorsArray.pushMap(measureColor);
      return true;
    }
    return false;
  }


  private static boolean serializeMeasureColorOLD(
    ProductColor c, List<ProductColor> productColors, List<SpectralProductColor> spectralColors, WritableArray measureColorsArray) {

    WritableMap measureColor = Arguments.createMap();
    if (ColorInstrument.isColorMuse(c.getModel())) {
      measureColor.putMap("lab", JSONUtility.convert(c.getLabColor()));
      measureColor.putString("batch", c.getBatch());
      measureColor.putString("model", c.getModel());
      measureColorsArray.pushMap(measureColor);
      return true;
    } else if (ColorInstrument.isColorMusePro(c.getModel())) {
      WritableArray fullLabsSet = Arguments.createArray();
      productColors.stream()
          .filter(c2 -> Objects.equals(c.getBatch(), c2.getBatch()))
          .forEach(
              c2 -> {
                LabColor labColor = c2.getLabColor();
                if (labColor.getIlluminant() == Illuminants.D50 && labColor.getObserverAngle() == Observer.TWO_DEGREE) {
                  measureColor.putMap("lab", JSONUtility.convert(labColor));
                }
                fullLabsSet.pushMap(JSONUtility.convert(labColor));
              });
      measureColor.putString("batch", c.getBatch());
      measureColor.putString("model", c.getModel());
      measureColor.putArray("spectrum_labs", fullLabsSet);
      measureColorsArray.pushMap(measureColor);
      return true;
    } else if (spectralColors != null) {
      spectralColors.stream()
          .filter(
              spectralProductColor ->
                  spectralProductColor.getBatch().equals(c.getBatch())
                      && spectralProductColor.getIndex() == c.getIndex())
          .findFirst()
        .ifPresent(
              spectralColor -> {
                measureColor.putString("batch", c.getBatch());
                measureColor.putString("model", spectralColor.getModel());
                measureColor.putMap("lab", JSONUtility.convert(spectralColor.toLab(Illuminants.D50, Observer.TWO_DEGREE)));
                WritableArray fullLabsSet = Arguments.createArray();
                for (Illuminants illuminant : Illuminants.values()) {
                  fullLabsSet.pushMap(JSONUtility.convert(spectralColor.toLab(illuminant, Observer.TWO_DEGREE)));
                  fullLabsSet.pushMap(JSONUtility.convert(spectralColor.toLab(illuminant, Observer.TEN_DEGREE)));
                }
                measureColor.putArray("spectrum_labs", fullLabsSet);
                measureColor.putMap("spectrum", JSONUtility.convert(spectralColor));
                measureColorsArray.pushMap(measureColor);
              });
      return true;
    }
    Log.e("Variable-SDK", "serialzeMeasureColor encountered a case where unable to build measure color item.");
    return false;
  }

  /**
   * Builds the product map with uuid, hex, the grouped colors, the attributes split into filters
   * and product_attributes, and up to two images.
   */
  public static final WritableMap serialize(Product product) {
    WritableMap map = Arguments.createMap();

    WritableArray filters = Arguments.createArray();
    WritableArray nonFilters = Arguments.createArray();
    WritableArray imgs = Arguments.createArray();

    map.putString("uuid", product.getUUID());
    map.putString("hex", product.toHex());
    map.putArray("colors", serializeCompositions(product));

    // Each attribute goes into exactly one of the two arrays, chosen by isFilterAttribute.
    for (ProductAttribute pa : product.getAttributes()) {
      if (pa.isFilterAttribute()) {
        filters.pushMap(JSONUtility.convert(pa));
      } else {
        nonFilters.pushMap(JSONUtility.convert(pa));
      }
    }

    map.putArray("product_attributes", nonFilters);
    map.putArray("filters", filters);

    List<String> images = product.getImages();
    // The first image goes under "full" and the second under "thumb", each in its own one-key map.
    // Further images are dropped and an empty list gives an empty imgs array; e.g. three images
    // yield [{full: a}, {thumb: b}].
    if (!images.isEmpty()) {
        String[] imageKeys = {"full", "thumb"};
        for (int i = 0; i < Math.min(2, images.size()); i++) {
            WritableMap imageMap = Arguments.createMap();
            imageMap.putString(imageKeys[i], images.get(i));
            imgs.pushMap(imageMap);
        }
    }

    map.putArray("imgs", imgs);

    return map;
  }
}
