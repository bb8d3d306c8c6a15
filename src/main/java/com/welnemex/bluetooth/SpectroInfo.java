/*
 * Static helpers over the JSON configuration a device sends. buildOutputSpaces turns each
 * "output_spaces" entry into a DeviceModelInfo. The getters filter that list either to native
 * spaces, used for spectral curves and Lab, or to the lowest-numbered priority group of gloss
 * spaces, used for averaged values. addUvComputations edits that configuration in place. Other
 * helpers read the stored ChromaModuleInfo version and write gloss calibration data and scan
 * counts to the device Realm inside a transaction.
 */
package com.welnemex.bluetooth;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.welnemex.RealmManager;
import com.welnemex.bluetooth.spectro.SpectroModel.AnnStage;
import com.welnemex.bluetooth.spectro.SpectroModel.DeviceModelInfo;
import com.welnemex.color.GlossMeasurement;
import com.welnemex.color.Illuminants;
import com.welnemex.color.LabColor;
import com.welnemex.color.Observer;
import com.welnemex.color.SpectralCurve;
import com.welnemex.util.Version;

import io.realm.Realm;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.OptionalDouble;
import java.util.stream.Collectors;

public class SpectroInfo {
	/**
	 * Falls back to a default "0.0.0" version when there is no module or raw JSON, or it has no
	 * "version" object, or cannot be read.
	 */
	static Version parseVersion(ChromaModuleInfo chroma) {
		if (chroma != null && chroma.realmGet$rawJson() != null) {
			try (InputStreamReader inputStream = new InputStreamReader(new ByteArrayInputStream(chroma.realmGet$rawJson()))) {
				Gson gson = new GsonBuilder().create();
				JsonObject parsed = gson.fromJson(inputStream, JsonObject.class);
				if (parsed != null && parsed.has("version")) {
					JsonObject version = parsed.getAsJsonObject("version");
					// The argument order descr, version, name matches the default below.
					return new Version(version.get("descr").getAsString(),
							version.get("version").getAsString(),
							version.get("name").getAsString());
				}
			} catch (IOException | JsonParseException e) {
				e.printStackTrace();
			}
		}
		return new Version("description", "0.0.0", "default");
	}

	public static List<DeviceModelInfo> getPrimaryOutputSpaces(JsonObject deviceConfiguration) {
		Map<Integer, List<DeviceModelInfo>> spacesByPriority = getOutputSpaces(deviceConfiguration).stream()
				.filter(DeviceModelInfo::isGloss)
				.collect(Collectors.groupingBy(DeviceModelInfo::getPriority));
		// Taking the smallest key keeps every gloss space that shares the top priority: priorities
		// 2, 1, 1 yield the two spaces with priority 1. With no gloss spaces the map is empty, the
		// MAX_VALUE lookup finds nothing and an empty list is returned.
		Integer topPriority = spacesByPriority.keySet().stream().sorted().findFirst().orElse(Integer.MAX_VALUE);
		List<DeviceModelInfo> outputSpaces = spacesByPriority.get(topPriority);

		if (outputSpaces == null) {
			outputSpaces = new ArrayList<>();
		}

		return outputSpaces;
	}

	public static List<DeviceModelInfo> buildOutputSpaces(JsonObject deviceConfiguration) {
		// Returns null when "output_spaces" is absent or not an array; the two public getters turn
		// that into a NullPointerException with a message.
		if (deviceConfiguration.has("output_spaces")) {
            JsonElement outputs = deviceConfiguration.get("output_spaces");
			if (outputs.isJsonArray()) {
				List<DeviceModelInfo> models = new ArrayList<>();
				JsonArray output_spaces = outputs.getAsJsonArray();
				JsonObject ann_structures = deviceConfiguration.getAsJsonObject("ann_structure");
				String serial = deviceConfiguration.get("serial").getAsString();
				for (int i = 0; i < output_spaces.size(); i++) {
					JsonObject output_space = output_spaces.get(i).getAsJsonObject();
					// Each space uses the top-level "model_number" unless it has its own
					// "model_id"; all spaces share the serial and the ann_structure object.
					String model_id = deviceConfiguration.get("model_number").getAsString();
					if (output_space.has("model_id")) {
						model_id = output_space.get("model_id").getAsString();
					}
					DeviceModelInfo info = new DeviceModelInfo(serial, model_id, output_space, ann_structures);
					models.add(info);
				}
				return models;
			}
		}
		return null;
	}

	/**
	 * @param deviceConfiguration json configuration object received from the device
	 * @return a list of the native output spaces.
	 */
	public static List<DeviceModelInfo> getFilteredOutputSpaces(JsonObject deviceConfiguration) {
		return Objects.requireNonNull(buildOutputSpaces(deviceConfiguration), "Output Spaces is missing in device package.")
				.stream().filter(DeviceModelInfo::isNative)
				.collect(Collectors.toList());
	}

	/**
	 * @param deviceConfiguration json configuration object received from the device
	 * @return a list of all output spaces
	 */
	public static List<DeviceModelInfo> getOutputSpaces(JsonObject deviceConfiguration) {
		return Objects.requireNonNull(buildOutputSpaces(deviceConfiguration), "Output Spaces is missing in device package.");
	}

	/**
	 * Looks up the stored module by serial; without one, parseVersion gives the default version.
	 */
	public static Version parseAnnVersion(String serial) {
		try (Realm realm = Realm.getInstance(RealmManager.getDeviceRealmConfig())) {
			ChromaModuleInfo info = realm.where(ChromaModuleInfo.class)
					.equalTo("serialNumber", serial).findFirst();
			return parseVersion(info);
		}
	}

	public static SpectralCurve averageCurve(String batch, JsonObject deviceConfiguration) {
		// One curve per native output space for the given batch, averaged by
		// SpectralCurve.average.
		return SpectralCurve.average(SpectroInfo.getFilteredOutputSpaces(deviceConfiguration).stream()
				.map((it) -> it.toSpectralCurve(batch))
				.collect(Collectors.toList()));
	}

	public static final float getGlossReferenceCorrection(DeviceModelInfo outputSpaceInfo) {
		// Reads additional_info.gen2_gloss_wp_bp.gloss_ref_correction, so the space must carry
		// that nested object.
		JsonObject additionalInfo = outputSpaceInfo.requireAdditionalInfo();
		JsonObject whiteBlackInfo = additionalInfo.getAsJsonObject("gen2_gloss_wp_bp");
		return whiteBlackInfo.get("gloss_ref_correction").getAsFloat();
	}

	static void saveGlossCalibration(ChromaModuleInfo chromaModuleInfo,
	                                 float[] deviceSpecificValues,
	                                 GlossMeasurement ambientMeasurement,
	                                 int[] rawValues
	) {

		// A fresh CalibrationData replaces any earlier one, so the ambient fields stay at their
		// defaults when no ambient measurement is given.
		ChromaModuleInfo.CalibrationData calibrationData = new ChromaModuleInfo.CalibrationData();
		calibrationData.correctionFactor = deviceSpecificValues;
		calibrationData.uvValues = rawValues;

		if (ambientMeasurement != null) {
			calibrationData.measurementName = ambientMeasurement.getID();
			calibrationData.ambientSense = ambientMeasurement.getAmbientSense();
			calibrationData.glossFactor = ambientMeasurement.getAmbientGloss();
			calibrationData.measurementScale = ambientMeasurement.getGloss();
		}

		try (Realm realm = Realm.getInstance(RealmManager.getDeviceRealmConfig())) {
			// The setter runs inside the transaction so the change is also allowed if
			// chromaModuleInfo is a managed Realm object; insertOrUpdate then writes it.
			realm.executeTransaction((transactionRealm) -> {
				chromaModuleInfo.setCalibrationData(calibrationData);
				transactionRealm.insertOrUpdate(chromaModuleInfo);
			});
		}
	}

	static boolean saveScanCount(ChromaModuleInfo moduleInfo, ScanCount counts) {
		ChromaModuleInfo.ChromaState chromaState = moduleInfo.getCorrections();
		// Computed from the stored state before the new counts are written. It is true when
		// nothing was stored or the incoming last-calibration count is higher: stored 40 and
		// incoming 55 give true, while 55 and 55 give false. The counts are saved either way.
		boolean newCounts = chromaState == null || chromaState.scanCount == null
				|| chromaState.scanCount.getLastCalibrationScanCount() < counts.getLastCalibrationScanCount();
		try (Realm realm = Realm.getInstance(RealmManager.getDeviceRealmConfig())) {
			realm.executeTransaction((transactionRealm) -> {
				moduleInfo.setScanCount(counts);
				transactionRealm.insertOrUpdate(moduleInfo);
			});
		}
		return newCounts;
	}

	public static LabColor computeLab(
			String batch,
			Illuminants illuminant,
			Observer observer,
			JsonObject deviceConfiguration
	) {
		// Converts the averaged native curve to Lab for the chosen illuminant and observer.
		return averageCurve(batch, deviceConfiguration).toLab(illuminant, observer);
	}

    public static Float averageValue(String key, JsonObject deviceConfiguration) {
        // Averages the key over the primary gloss spaces that have it, then divides by 100: values
        // 80 and 90 give 85 and return 0.85. Returns null when no space has the key.
        OptionalDouble avg = SpectroInfo.getPrimaryOutputSpaces(deviceConfiguration).stream()
                .map((spaceInfo) -> {
					JsonObject info = spaceInfo.getAdditionalInfo();
					if (info != null && info.has(key)) {
	                    return info.get(key).getAsDouble();
                    }
					return null;
                })
				.filter(Objects::nonNull)
                .mapToDouble(Double::doubleValue)
                .average();
		if (avg.isPresent()) {
			return (float) avg.getAsDouble() / 100.F;
		} else {
			return null;
		}
	}

	public static void addUvComputations(JsonObject deviceConfiguration) {
		// Edits deviceConfiguration in place. For each output space with additional_info.uv_wp_bp,
		// every ann stage in its ann_order whose prepend mode is PREDICTED_GU_AND_RAW_UV gets a
		// uv_normalized_v1 entry appended to custom_computations. Each call appends, so running it
		// twice on the same object leaves two entries per stage.
		if (deviceConfiguration.has("output_spaces")) {
            JsonElement outputs = deviceConfiguration.get("output_spaces");
			if (outputs.isJsonArray()) {
				JsonArray output_spaces = outputs.getAsJsonArray();
				JsonObject ann_structures = deviceConfiguration.getAsJsonObject("ann_structure");
				for (int i = 0; i < output_spaces.size(); i++) {
                    JsonObject output_space = output_spaces.get(i).getAsJsonObject();
					if (!output_space.has("additional_info")) {
						continue;
					}
					JsonObject additional_info = output_space.getAsJsonObject("additional_info");
					if (!additional_info.has("uv_wp_bp")) {
						continue;
					}
                    JsonArray ann_order = output_space.getAsJsonArray("ann_order");
                    for (int j = 0; j < ann_order.size(); j++) {
						JsonObject ann_structure = ann_structures.getAsJsonObject(ann_order.get(j).getAsString());
						// A stage without "prepend_data_value" counts as NONE; only the single
						// case below acts.
						AnnStage.PrependMode prependMode = ann_structure.has("prepend_data_value")
								? AnnStage.parsePrependMode(ann_structure.get("prepend_data_value"))
								: AnnStage.PrependMode.NONE;
						switch (prependMode) {
							case PREDICTED_GU_AND_RAW_UV:
								JsonObject computation = new JsonObject();
								computation.addProperty("relative_evaluation", "first");          // which input values to use
								computation.add("supporting_data", additional_info.get("uv_wp_bp"));     // uv to normalize with
								computation.addProperty("algorithm_name", "uv_normalized_v1");    // algorithm type
								computation.addProperty("ann_order_name", ann_order.get(j).getAsString()); // name of the ann stage
								computation.addProperty("run_on_correction", true);
								JsonArray computations;
								if (additional_info.has("custom_computations")) {
									computations = additional_info.getAsJsonArray("custom_computations");
								} else {
									computations = new JsonArray();
								}
								computations.add(computation);
								// Adding the array back is needed when it was just created; when
								// it already existed, this stores the same array again.
								additional_info.add("custom_computations", computations);
								break;
						}
					}
				}
			}
		}
	}
}
