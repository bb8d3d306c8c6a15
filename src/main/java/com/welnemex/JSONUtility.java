/*
 * Converts data both ways across the React Native bridge. Gson JSON trees and Java maps become
 * WritableMaps for JavaScript. ReadableMaps become plain Java maps, lists and search requests. Lab
 * colors, spectral curves, filter sets, Bluetooth devices and errors become WritableMaps with
 * fixed keys. convertJsonToMap and convertJsonToArray call each other for nested values, as do the
 * two recursivelyDeconstruct methods, and convert(Map) and convertSpectralScan reuse the JSON path
 * through Gson. The attribute keys k, v, kt and vt written by convert(ProductAttribute) are the
 * ones parseSearchFilters reads back.
 */
package com.welnemex;

import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.welnemex.bluetooth.ConnectionManager;
import com.welnemex.bluetooth.spectro.SpectralPoint;
import com.welnemex.color.BatchedLabColor;
import com.welnemex.color.ColorDelta;
import com.welnemex.color.ColorScan;
import com.welnemex.color.Illuminants;
import com.welnemex.color.LabColor;
import com.welnemex.color.Observer;
import com.welnemex.color.SpectralCurve;
import com.welnemex.error.BluetoothDiscoveryException;
import com.welnemex.error.VariableException;
import com.welnemex.product.LocalProductAttribute;
import com.welnemex.product.ProductAttribute;
import com.welnemex.product.SpectralProductColor;
import com.welnemex.search.ColorSearchTerm;
import com.welnemex.search.ProductSearch;
import com.welnemex.search.SearchFilter;
import com.welnemex.search.SearchFilterSet;
import com.welnemex.therma.controllers.BlueGeckoController;
import com.welnemex.util.VariableUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

public class JSONUtility {


  /**
   * Copies each member of a Gson object into a new native map, recursing through
   * convertJsonToArray for arrays and back into this method for nested objects. Every JSON number
   * is stored as a double, so 3 arrives as 3.0. A member holding JSON null matches none of the
   * three branches, so it is left out of the map entirely rather than written as null.
   */
  public static WritableMap convertJsonToMap(JsonObject jsonObject) {
    WritableMap map = new WritableNativeMap();
    for (String key : jsonObject.keySet()) {
      JsonElement value = jsonObject.get(key);
      if (value.isJsonObject()) {
        map.putMap(key, convertJsonToMap(value.getAsJsonObject()));
      } else if (value.isJsonArray()) {
        map.putArray(key, convertJsonToArray(value.getAsJsonArray()));
      } else if (value.isJsonPrimitive()) {

        JsonPrimitive rawPrim = value.getAsJsonPrimitive();
        if (rawPrim.isBoolean()) {
          map.putBoolean(key, rawPrim.getAsBoolean());
        } else if (rawPrim.isNumber()) {
          map.putDouble(key, rawPrim.getAsNumber().doubleValue());
        } else if (rawPrim.isString()) {
          map.putString(key, rawPrim.getAsString());
        }
      }
    }
    return map;
  }

  /**
   * Array counterpart of convertJsonToMap with the same rules: numbers become doubles, nested
   * values recurse, and JSON null elements are skipped. So [1, null, "x"] yields the two-element
   * array [1.0, "x"], and later elements shift down one index.
   */
  public static WritableArray convertJsonToArray(JsonArray jsonArray) {
    WritableArray array = new WritableNativeArray();
    for (JsonElement value : jsonArray) {
      if (value.isJsonObject()) {
        array.pushMap(convertJsonToMap(value.getAsJsonObject()));
      } else if (value.isJsonArray()) {
        array.pushArray(convertJsonToArray(value.getAsJsonArray()));
      } else if (value.isJsonPrimitive()) {
        JsonPrimitive rawPrim = value.getAsJsonPrimitive();
        if (rawPrim.isBoolean()) {
          array.pushBoolean(rawPrim.getAsBoolean());
        } else if (rawPrim.isNumber()) {
          array.pushDouble(rawPrim.getAsNumber().doubleValue());
        } else if (rawPrim.isString()) {
          array.pushString(rawPrim.getAsString());
        }
      }
    }
    return array;
  }

  /**
   * Recursively deconstructs {@link ReadableMap} to
   * {@link Map}, converting nested maps and arrays as well.
   * @param readableMap map to deconstruct
   * @return deconstructed map
   */
  public static Map<String, Object> recursivelyDeconstructReadableMap(
          ReadableMap readableMap
  ) {
    ReadableMapKeySetIterator iterator = readableMap.keySetIterator();
    // HashMap does not keep the key order of the bridge map.
    Map<String, Object> deconstructedMap = new HashMap<>();

    while (iterator.hasNextKey()) {
      String key = iterator.nextKey();
      ReadableType type = readableMap.getType(key);

      switch (type) {
        // A null entry keeps its key with a null value, so containsKey still reports it.
        case Null:
          deconstructedMap.put(key, null);
          break;
        case Boolean:
          deconstructedMap.put(key, readableMap.getBoolean(key));
          break;
        case Number:
          // Every bridge number comes back as a Double, including integers sent from JavaScript.
          deconstructedMap.put(key, readableMap.getDouble(key));
          break;
        case String:
          deconstructedMap.put(key, readableMap.getString(key));
          break;
        case Map:
          deconstructedMap.put(key, recursivelyDeconstructReadableMap(
                  readableMap.getMap(key)
          ));
          break;
        case Array:
          deconstructedMap.put(key, recursivelyDeconstructReadableArray(
                  readableMap.getArray(key)
          ));
          break;
        default:
          // Reached only for a ReadableType this switch does not list; the whole conversion then
          // fails instead of dropping the key.
          throw new IllegalArgumentException("Could not convert object with key: " + key + ".");
      }

    }

    return deconstructedMap;
  }

  /**
   * Recursively deconstructs {@link ReadableArray} to {@link List}.
   * @param readableArray array to deconstruct
   * @return deconstructed array
   */
  public static List recursivelyDeconstructReadableArray(ReadableArray readableArray) {
    // Capacity is preset to the source size, and add(i, ...) with i counting up from zero appends,
    // so positions match the source array, null entries included.
    List deconstructedList = new ArrayList(readableArray.size());
    for (int i = 0; i < readableArray.size(); i++) {
      ReadableType indexType = readableArray.getType(i);
      switch (indexType) {
        case Null:
          deconstructedList.add(i, null);
          break;
        case Boolean:
          deconstructedList.add(i, readableArray.getBoolean(i));
          break;
        case Number:
          deconstructedList.add(i, readableArray.getDouble(i));
          break;
        case String:
          deconstructedList.add(i, readableArray.getString(i));
          break;
        case Map:
          deconstructedList.add(
                  i,
                  recursivelyDeconstructReadableMap(readableArray.getMap(i))
          );
          break;
        case Array:
          deconstructedList.add(
                  i,
                  recursivelyDeconstructReadableArray(readableArray.getArray(i))
          );
          break;
        default:
          throw new IllegalArgumentException("Could not convert object at index " + i + ".");
      }
    }
    return deconstructedList;
  }

  /**
   * Groups filter descriptors by their k value: each distinct key gets one SearchFilter, and every
   * descriptor with that key is added to it as a LocalProductAttribute. Descriptors
   * {k:"brand",v:"A"}, {k:"brand",v:"B"} and {k:"finish",v:"matte"} give two filters: brand with
   * two attributes and finish with one. The result is the HashMap's values view, so filter order
   * does not follow input order.
   */
  public static Collection<SearchFilter> parseSearchFilters(ReadableMap map, String key) {
    // The array is read from the given key of map, and each of its elements is read as a map with
    // string entries k, v, kt and vt.
    ReadableArray filterDescriptors = map.getArray(key);
    Map<String, SearchFilter> filters = new HashMap<>();
    for (int i = 0; i < filterDescriptors.size(); i++) {
      ReadableMap attrMap = filterDescriptors.getMap(i);
      String fKey = attrMap.getString("k");
      String fValue = attrMap.getString("v");
      String fValueT = attrMap.getString("vt");
      String fKeyT = attrMap.getString("kt");
      LocalProductAttribute attribute = new LocalProductAttribute(fKey, fValue, fKeyT, fValueT, true);

      SearchFilter filter = filters.get(fKey);
      if (filter == null) {
        filter = new SearchFilter(fKey);
        filters.put(fKey, filter);
      }
      filter.add(attribute);
    }
    return filters.values();
  }

  /**
   * Nests the Lab values under "lab" via convert(LabColor). A batched color without a Lab color
   * fails with a NullPointerException carrying the given message instead of producing a partial
   * map.
   */
  public static WritableMap convert(BatchedLabColor batchedLabColor) {
    WritableMap m = Arguments.createMap();
    m.putMap("lab", JSONUtility.convert(Objects.requireNonNull(batchedLabColor.getLabColor(), "unable to serialize batched lab color without lab color")));
    m.putString("batch", batchedLabColor.getBatch());
    m.putString("model", batchedLabColor.getModelID());
    return m;
  }

  /**
   * The illuminant is written with toString and the observer with its enum constant name, so
   * JavaScript receives exactly those texts.
   */
  public static WritableMap convert(LabColor labColor) {
    WritableMap m = Arguments.createMap();
    m.putDouble("L", labColor.getL());
    m.putDouble("a", labColor.getA());
    m.putDouble("b", labColor.getB());
    m.putString("illuminant", labColor.getIlluminant().toString());
    m.putString("observer", labColor.getObserverAngle().name());
    return m;
  }


  /**
   * Goes through a Gson tree and convertJsonToMap, so values are serialized by Gson's rules for
   * their types, every number ends up as a double, and entries that become JSON null are dropped.
   */
  public static WritableMap convert(Map<String, Object> m) {
    return convertJsonToMap(new Gson().toJsonTree(m).getAsJsonObject());
  }

  public static WritableMap convert(ProductAttribute attr) {
    WritableMap m = Arguments.createMap();
    m.putString("k", attr.getKey());
    m.putString("v", attr.getValue());
    m.putString("kt", attr.getTranslatedKey());
    m.putString("vt", attr.getTranslatedValue());
    return m;
  }

  /**
   * Describes a discovered Bluetooth device for JavaScript. It returns null when the LE service
   * has no controller for the device or the controller reports a type not listed below, and the
   * address, serial and name already written are discarded with the map. Each known type adds a
   * model string, the controller's current RSSI and a fixed service UUID string.
   */
  public static WritableMap convert(ConnectionManager connectionManager, BluetoothDevice device) {
    WritableMap m = Arguments.createMap();
    m.putString("peripheral_id", device.getAddress());
    m.putString("serial", VariableUtil.parseSerial(device));
    m.putString("name", device.getName());
    BlueGeckoController controller =  connectionManager.getBluetoothLEService().getBleDevice(device);
    if (controller == null) {
      return null;
    }
    int deviceType = controller.getDeviceType() ;
    // device type codes reported by the controller
    switch (deviceType) {
      case BlueGeckoController.Devices.COLOR_MUSE:
        m.putString("deviceModel", "muse");
        m.putInt("rssi", controller.getRssiStrength());
        m.putString("serviceUUID", "26db67ab-fc40-420a-b080-2ce709bfb7d0");
        break;
      case BlueGeckoController.Devices.SPECTRO:
        m.putString("deviceModel", "spectro");
        m.putInt("rssi", controller.getRssiStrength());
        m.putString("serviceUUID", "89504ca4-c879-446f-a10e-f6c2da131d41");
        break;
      case BlueGeckoController.Devices.COLOR_MUSE_PRO:
        m.putString("deviceModel", "color_muse_pro");
        m.putInt("rssi", controller.getRssiStrength());
        m.putString("serviceUUID", "89504ca4-c879-446f-a10e-f6c2da131d41");
        break;
      case BlueGeckoController.Devices.COLOR_MUSE_2:
        m.putString("deviceModel", "color_muse_2");
        m.putInt("rssi", controller.getRssiStrength());
        m.putString("serviceUUID", "abf3c20a-1306-4221-82f1-d2b6706f86f1");
        break;
      case BlueGeckoController.Devices.S45:
        m.putString("deviceModel", "spectro_3");
        m.putInt("rssi", controller.getRssiStrength());
        m.putString("serviceUUID", "fdd2d66d-9bb4-4ed2-81c3-d1382529dc8a");
        break;
      case BlueGeckoController.Devices.GEN_3:
        m.putString("deviceModel", "color_muse_3");
        m.putInt("rssi", controller.getRssiStrength());
        m.putString("serviceUUID", "146df071-5264-47e9-a436-60ab5faa21d3");
        break;
      default:
        return null;
    }
    return m;
  }

  /**
   * Flattens the selected, available and all filters into three arrays of attribute maps. The
   * SearchFilter grouping itself is not written, but each attribute map keeps its key under k, so
   * entries sharing a filter share that value.
   */
  public static WritableMap convert(SearchFilterSet searchFilterSet) {
    WritableMap m = Arguments.createMap();
    {
      WritableArray selectedFilters = Arguments.createArray();
      Collection<SearchFilter> sfc = searchFilterSet.getSelectedFilters();
      for (SearchFilter sf : sfc) {
        for (ProductAttribute attribute : sf.getAttributes()) {
          selectedFilters.pushMap(convert(attribute));
        }
      }

      m.putArray("selectedFilters", selectedFilters);
    }
    {
      WritableArray availableFilters = Arguments.createArray();
      Collection<SearchFilter> sfc = searchFilterSet.getAvailableFilters();
      for (SearchFilter sf : sfc) {
        for (ProductAttribute attribute : sf.getAttributes()) {
          availableFilters.pushMap(convert(attribute));
        }
      }
      m.putArray("availableFilters", availableFilters);
    }
    {
      WritableArray allFilters = Arguments.createArray();
      for (SearchFilter sf : searchFilterSet.getAllFilters()) {
        for (ProductAttribute attribute : sf.getAttributes()) {
          allFilters.pushMap(convert(attribute));
        }
      }
      m.putArray("allFilters", allFilters);
    }
    m.putBoolean("isInspirationsFilterSet", searchFilterSet.isInspirationsFilterSet());
    return m;
  }


  /**
   * Builds a ProductSearch on the default asynchronous executor of supplyAsync. Any exception
   * thrown inside, such as a null color_search_opts or search_type or a non-numeric subscription
   * or package id, completes the returned future exceptionally rather than reaching the caller
   * directly. limit, skip, color_term, text_term, filter_descriptors and sort_descriptors are
   * optional, while search_type and color_search_opts are read unconditionally.
   */
  public static CompletableFuture<ProductSearch> parseSearchParams(ReadableMap m) {
    return CompletableFuture.supplyAsync(() -> {
      ProductSearch searchParams = new ProductSearch();
      if (m.hasKey("limit")) {
        searchParams.setLimit(m.getInt("limit"));
      }
      if (m.hasKey("skip")) {
        searchParams.setSkip(m.getInt("skip"));
      }

      if (m.hasKey("color_term")) {

        ReadableMap colorTerm = m.getMap("color_term");
        ColorSearchTerm colorSearch = ColorSearch.parse(colorTerm);
        searchParams.setColorSearchTerm(colorSearch);
      }
      {
        // color_search_opts is read even when there is no color term; a null result fails here
        // with a NullPointerException.
        ReadableMap constraints = Objects.requireNonNull(m.getMap("color_search_opts"));
        if (constraints.hasKey("illuminant")) {
          searchParams.setTargetIlluminant(Illuminants.fromString(Objects.requireNonNull(constraints.getString("illuminant"))));
        }
        // A batch key that is present but null is treated like an absent one.
        if (constraints.hasKey("measurement_condition_batch") && !constraints.isNull("measurement_condition_batch")) {
          searchParams.setMeasurementConditionBatch(Objects.requireNonNull(constraints.getString("measurement_condition_batch")));
        }
        if (constraints.hasKey("observer")) {
          searchParams.setTargetObserver(Observer.fromString(Objects.requireNonNull(constraints.getString("observer"))));
        }
        if (constraints.hasKey("delta_e")) {
          // A delta_e name matching no case leaves the delta type of the ProductSearch unchanged.
          switch (Objects.requireNonNull(constraints.getString("delta_e"))) {
            case "de_94_gfx":
              searchParams.setColorDeltaType(ColorDelta.Types.Delta_1994_GraphicArts);
              break;
            case "de_94_textiles":
              searchParams.setColorDeltaType(ColorDelta.Types.DeltaE_1994_Textiles);
              break;
            case "de_cmc_21":
              searchParams.setColorDeltaType(ColorDelta.Types.DeltaCMC_2_1);
              break;
            case "de_cmc_11":
              searchParams.setColorDeltaType(ColorDelta.Types.DeltaCMC_1_1);
              break;
            case "de_2000":
              searchParams.setColorDeltaType(ColorDelta.Types.DeltaE2000);
              break;
            case "de_1976":
              searchParams.setColorDeltaType(ColorDelta.Types.DeltaE_1976);
          }
        }
      }
      if (m.hasKey("text_term")) {
        String text_term = m.getString("text_term");
        searchParams.setSearchTerm(text_term);
      }

      if (m.hasKey("filter_descriptors")) {
        searchParams.setSearchFilters(parseSearchFilters(m, "filter_descriptors"));
      }

      // Inspiration searches default to online and all others to offline. online_mode can override
      // this: "automatic" restores this default, and an unrecognized value leaves it untouched.
      boolean inspirationSearch = m.getString("search_type")
              .equalsIgnoreCase("inspirations");
      boolean preferOnline = inspirationSearch;

      if (m.hasKey("online_mode")) {
        String online_mode = Objects.requireNonNull(m.getString("online_mode"));
        switch (online_mode) {
          case "online":
            preferOnline = true;
            break;
          case "offline":
            preferOnline = false;
            break;
          case "automatic":
            preferOnline = inspirationSearch;
            break;
        }
      }

      searchParams.isInspirationSearch(inspirationSearch);

      ReadableMap constraints = Objects.requireNonNull(m.getMap("color_search_opts"));
      // The id-carrying preferOnline overload is used only when both ids are present; with just
      // one, that id is ignored. The ids arrive as strings and are parsed to long, so "12" becomes
      // 12L and a non-numeric value fails the future.
      if (constraints.hasKey("subscription_id") && constraints.hasKey("package_id")) {
        searchParams.preferOnline(
                preferOnline,
                Long.parseLong(constraints.getString("subscription_id")),
                Long.parseLong(constraints.getString("package_id"))
        );
      } else {
        searchParams.preferOnline(preferOnline);
      }

      if (m.hasKey("sort_descriptors")) {
        // LinkedHashMap keeps the descriptors' order, which is the order the sort keys reach
        // setSortOrder. Keys not in ProductSearch.allSortKeys are dropped. A repeated key keeps
        // its first position but takes the last sort_ascending value: [price true, name false,
        // price false] gives {price=false, name=false}.
        LinkedHashMap<String, Boolean> orderMap = new LinkedHashMap<>();
        ReadableArray sortDescriptors = m.getArray("sort_descriptors");
        List<String> allowedSortKeys = Arrays.asList(ProductSearch.allSortKeys());
        for (int i = 0; i < sortDescriptors.size(); i++) {
          ReadableMap sortDescriptor = sortDescriptors.getMap(i);
          if (allowedSortKeys.contains(sortDescriptor.getString("sort_key"))) {
            orderMap.put(sortDescriptor.getString("sort_key"), sortDescriptor.getBoolean("sort_ascending"));
          }
        }
        searchParams.setSortOrder(orderMap);
      }
      return searchParams;
    });

  }


  /**
   * Encodes the curve as a start wavelength, a step and the intensities only, with the step taken
   * from the first two points: points at 400 and 410 give start 400 and step 10. Later wavelengths
   * are not written, so the output implies point i sits at start + i * step. The curve needs at
   * least two points for get(1).
   */
  public static WritableMap convert(SpectralProductColor spectralColor) {
    WritableMap out = Arguments.createMap();
    SpectralCurve sc = spectralColor.getSpectralCurve();
    out.putInt("start", sc.get(0).getWavelength());
    out.putInt("step", sc.get(1).getWavelength() - sc.get(0).getWavelength());
    WritableArray curve = Arguments.createArray();
    for (SpectralPoint pt : sc) {
      curve.pushDouble(pt.getIntensity());
    }
    out.putArray("curve", curve);
    return out;
  }

  /**
   * Returns the WritableMap from convert(Map) typed as Object; the scan's toMap result takes the
   * Gson path, so its numbers arrive as doubles.
   */
  public static Object convertSpectralScan(ColorScan scan) {
    return convert(scan.toMap());
  }

  /**
   * Always writes code, as a string, and message, substituting no-message-present when the message
   * is null or empty. A BluetoothDiscoveryException gets a data map holding its Android scan error
   * code, which takes precedence over any cause. Any other exception gets a data map only when it
   * has a cause, holding the cause's simple class name and its message or the text null.
   */
  public static WritableMap convert(VariableException exception) {
    WritableMap m = Arguments.createMap();
    m.putString("code", String.valueOf(exception.getCode()));
    String messageText = exception.getMessage();
    m.putString("message", TextUtils.isEmpty(messageText) ? "no-message-present" : messageText);
    if (exception instanceof BluetoothDiscoveryException) {
      WritableMap data = Arguments.createMap();
      data.putInt("android_error_code", ((BluetoothDiscoveryException) exception).getScanError());
      m.putMap("data", data);
    } else if (exception.getCause() != null) {
      WritableMap data = Arguments.createMap();
      data.putString("cause_class", exception.getCause().getClass().getSimpleName());
      data.putString("cause_message", exception.getCause().getMessage() != null ? exception.getCause().getMessage() : "null");
      m.putMap("data", data);
    }
    return m;
  }
}
