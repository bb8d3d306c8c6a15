/*
 * A Lab color for one position in a product's composition, stored in Realm together with its
 * batch, instrument model, illuminant, observer, hex value and share of the composition. Records
 * are built from server JSON by the two JSON constructors or by create, and all three read the Lab
 * channels by the same rule. Records that share the owning product UUID and position are siblings.
 * The one whose batch is "adjusted" is the adjusted color, and the others are measured batches.
 * getAdjustedLabColor and getBatchedLabColors find siblings by opening each configured package's
 * Realm in turn and querying it.
 */
package com.welnemex.search;

import android.graphics.Color;
import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.welnemex.RealmManager;
import com.welnemex.Variable;
import com.welnemex.color.BatchedLabColor;
import com.welnemex.color.ColorDelta;
import com.welnemex.color.Illuminants;
import com.welnemex.color.Lab;
import com.welnemex.color.LabColor;
import com.welnemex.color.Observer;
import com.welnemex.color.SpectralCurve;
import com.welnemex.product.ProductColor;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.annotations.Ignore;
import io.realm.annotations.LinkingObjects;
import io.realm.annotations.RealmClass;
import io.realm.annotations.RealmField;
import io.realm.com_welnemex_search_BatchedLabColorRecordRealmProxyInterface;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

@RealmClass(name = "VRLMBatchedLab")
public class BatchedLabColorRecord extends RealmObject implements BatchedLabColor, ProductColor, com_welnemex_search_BatchedLabColorRecordRealmProxyInterface {

	/**
	 * Batch value that marks the adjusted record of a position. getModelID also returns it for a
	 * record whose model is null.
	 */
	public static final String ADJUSTED_BATCH = "adjusted";

	String owningProductUUID;
	String name;
	String model;
	/**
	 * The three channels are stored in columns named for D50. The Java field names are still the
	 * ones used in queries.
	 */
	@RealmField(name = "d50L")
	float lightness;
	@RealmField(name = "d50A")
	float aChannel;
	@RealmField(name = "d50B")
	float bChannel;
	float percentageMakeup;
	// the products whose productColors hold this record
	@LinkingObjects("productColors")
	@RealmField(name = "products")
	private RealmResults<OfflineProduct> products;
	int owningCompositionDetailPosition;
	String observer;
	String illuminant;
	String hex;
	String batch;

	/**
	 * Not persisted. When setBatchedLabColors has filled it, getBatchedLabColors filters this
	 * in-memory list and skips the database. It is a raw list, so each element is cast to
	 * BatchedLabColorRecord when it is read.
	 */
	@Ignore
	List batchedLabColors;

	@Override
	public double compare(ColorDelta.Types type, LabColor lab2) {
		// Each case passes both colors' L, a and b to ColorDelta, in the order this record then
		// lab2. The 1994 variants differ only in the leading constant, 2 or 1. The CMC variants
		// pass l:c weights of 2:1 or 1:1. Any type not named here falls to delta2000.
		switch (type) {
			case DeltaE_1976:
				return ColorDelta.delta1976(this.getL(), this.getA(), this.getB(),
						lab2.getL(), lab2.getA(), lab2.getB());
			case Delta_1994_GraphicArts:
				return ColorDelta.delta1994(2, this.getL(), this.getA(), this.getB(),
						lab2.getL(), lab2.getA(), lab2.getB());
			case DeltaE_1994_Textiles:
				return ColorDelta.delta1994(1, this.getL(), this.getA(), this.getB(),
						lab2.getL(), lab2.getA(), lab2.getB());
			case DeltaCMC_1_1:
				return ColorDelta.deltaCMC(1.0, 1.0, this.getL(), this.getA(), this.getB(),
						lab2.getL(), lab2.getA(), lab2.getB());
			case DeltaCMC_2_1:
				return ColorDelta.deltaCMC(2.0, 1.0, this.getL(), this.getA(), this.getB(),
						lab2.getL(), lab2.getA(), lab2.getB());
			default:
				return ColorDelta.delta2000(this.getL(), this.getA(), this.getB(),
						lab2.getL(), lab2.getA(), lab2.getB());
		}
	}

	// Realm accessor: owning product UUID
	@Override
	public String realmGet$owningProductUUID() {
		return owningProductUUID;
	}

	@Override
	public String getBatch() {
		return realmGet$batch();
	}

	// Realm accessor: hex color
	@Override
	public String realmGet$hex() {
		return hex;
	}

	@Override
	public com.welnemex.color.Illuminants getIlluminant() {
		// A record with no stored illuminant reads as D50; nothing is written, since a record from
		// the database may only change inside a write transaction.
		return Illuminants.fromString(realmGet$illuminant() == null ? "D50" : realmGet$illuminant());
	}

	// Realm accessor: instrument model
	@Override
	public String realmGet$model() {
		return model;
	}

	// Realm accessor: display name
	@Override
	public String realmGet$name() {
		return name;
	}

	// Realm accessor: position within the owning composition
	@Override
	public int realmGet$owningCompositionDetailPosition() {
		return owningCompositionDetailPosition;
	}

	@Override
	public double getA() {
		// Reads go through the accessor rather than the field, so a record managed by Realm
		// returns its stored value.
		return realmGet$aChannel();
	}

	@Override
	public double getB() {
		return realmGet$bChannel();
	}

	@Override
	public int getIndex() {
		return realmGet$owningCompositionDetailPosition();
	}

	@Override
	public double getL() {
		return realmGet$lightness();
	}

	@Override
	public String getModel() {
		// Both null and empty give "". getModelID below treats only null as special.
		if (TextUtils.isEmpty(realmGet$model())) return "";
		return realmGet$model();
	}

	@Override
	public String getModelID() {
		// Only null maps to "adjusted". An empty model string is returned as it is.
		if (realmGet$model() == null) return ADJUSTED_BATCH;
		return realmGet$model();
	}


	@Override
	public String getName() {
		return this.realmGet$name();
	}

	@Override
	public int toColor() {
		// Color.parseColor throws IllegalArgumentException for a string it cannot parse, such as
		// one without a leading '#'.
		return Color.parseColor(realmGet$hex());
	}

	@Override
	public com.welnemex.color.Observer getObserverAngle() {
		// Same defaulting as the illuminant: an empty observer reads as TWO_DEGREE.
		return Observer.fromString(TextUtils.isEmpty(realmGet$observer()) ? "TWO_DEGREE" : realmGet$observer());
	}

	@Override
	public double getPercentageMakeup() {
		return realmGet$percentageMakeup();
	}

	@Override
	public LabColor getLabColor() {
		return new Lab(realmGet$lightness(), realmGet$aChannel(), realmGet$bChannel(), getIlluminant(), getObserverAngle());
	}

	@Override
	public LabColor getAdjustedLabColor() {
		// An adjusted record is its own adjusted color, so no query is made.
		if (realmGet$batch().equals(ADJUSTED_BATCH)) {
			return new Lab(realmGet$lightness(), realmGet$aChannel(), realmGet$bChannel(), getIlluminant(), getObserverAngle());
		}

		// Packages are searched in configuration order, and the first one holding the adjusted
		// sibling wins. The recursive call on that sibling takes the branch above, so it recurses
		// only once. It returns a plain Lab built from the sibling's values, which stays valid
		// after try-with-resources closes the Realm. The method returns null when no package has
		// the sibling.
		for (Long productId : Variable.instance().getConfiguration().getPackageIDS()) {
			RealmConfiguration rc = RealmManager.getProductRealmConfig(productId);
			try (Realm realm = Realm.getInstance(rc)) {
				BatchedLabColorRecord color = realm
						.where(BatchedLabColorRecord.class)
						.equalTo("owningProductUUID", realmGet$owningProductUUID())
						.equalTo("owningCompositionDetailPosition", realmGet$owningCompositionDetailPosition())
						.equalTo("batch", ADJUSTED_BATCH)
						.findFirst();

				if (color != null) {
					return color.getAdjustedLabColor();
				}
			}
		}
		return null;
	}

	@Override
	public List<BatchedLabColorRecord> getBatchedLabColors(com.welnemex.color.Illuminants illuminants, com.welnemex.color.Observer observer) {

		// Filtering compares the enums reported by getIlluminant and getObserverAngle. A stored
		// element without an illuminant therefore matches D50, and one without an observer matches
		// TWO_DEGREE.
		if (batchedLabColors != null) {
			return (List<BatchedLabColorRecord>) batchedLabColors.stream()
					.filter(ad -> Objects.equals(((BatchedLabColorRecord) ad).getIlluminant(), illuminants)
							&& Objects.equals(((BatchedLabColorRecord) ad).getObserverAngle(), observer))
					.collect(Collectors.toList());
		}

		// Matches non-adjusted siblings whose stored illuminant and observer strings equal the
		// enum names. The first package with any match wins. copyFromRealm detaches the records,
		// so they stay usable once the Realm closes. The method returns null, not an empty list,
		// when no package matches.
		for (Long productId : Variable.instance().getConfiguration().getPackageIDS()) {
			RealmConfiguration rc = RealmManager.getProductRealmConfig(productId);
			try (Realm realm = Realm.getInstance(rc)) {
				RealmResults<BatchedLabColorRecord> result = realm
						.where(BatchedLabColorRecord.class)
						.equalTo("owningProductUUID", realmGet$owningProductUUID())
						.equalTo("owningCompositionDetailPosition", realmGet$owningCompositionDetailPosition())
						.notEqualTo("batch", ADJUSTED_BATCH)
						.equalTo("illuminant", illuminants.name())
						.equalTo("observer", observer.name())
						.findAll();

				if (!result.isEmpty()) {
					return realm.copyFromRealm(result);
				}
			}
		}
		return null;
	}

	public List<BatchedLabColorRecord> getBatchedLabColorList() {
		return batchedLabColors;
	}

	/**
	 * A no-argument constructor that creates an unmanaged record with all fields at their
	 * defaults.
	 */
	public BatchedLabColorRecord() {
		setProducts(null);
	}

	/**
	 * Builds the adjusted record for a position. "hex", "comp" and "lab" must be present: Gson's
	 * get returns null for an absent key, so a missing one throws NullPointerException. "comp" is
	 * read as a whole number and stored as a float, for example 40 becomes 40.0. The model stays
	 * null, so getModelID reports "adjusted".
	 */
	public BatchedLabColorRecord(final String productUuid, final int index, JsonObject adjustedColorJson) {
		setProducts(null);

		// Data
		realmSet$owningProductUUID(productUuid);
		realmSet$hex(adjustedColorJson.get("hex").getAsString());
		realmSet$percentageMakeup(adjustedColorJson.get("comp").getAsInt());
		realmSet$owningCompositionDetailPosition(index);

		// Lab color
		realmSet$batch(ADJUSTED_BATCH);

		JsonObject labJson = adjustedColorJson.get("lab").getAsJsonObject();
		// D50 values are used only when all three keys exist. For example, {"L":52,"a":3,"b":-1}
		// without d50 keys stores 52, 3 and -1. A lab object with d50L but no d50b falls back to
		// L, a and b.
		if (labJson.has("d50L") && labJson.has("d50a") && labJson.has("d50b")) {
			realmSet$lightness(labJson.get("d50L").getAsFloat());
			realmSet$aChannel(labJson.get("d50a").getAsFloat());
			realmSet$bChannel(labJson.get("d50b").getAsFloat());
		} else {
			realmSet$lightness(labJson.get("L").getAsFloat());
			realmSet$aChannel(labJson.get("a").getAsFloat());
			realmSet$bChannel(labJson.get("b").getAsFloat());
		}

		if (labJson.has("illuminant")) {
			realmSet$illuminant(labJson.get("illuminant").getAsString());
		}

		if (labJson.has("observer")) {
			realmSet$observer(labJson.get("observer").getAsString());
		}

		if (adjustedColorJson.has("name")) {
			realmSet$name(adjustedColorJson.get("name").getAsString());
		}
	}

	/**
	 * hex, comp and name always come from adjustedColorJson. Batch, model and the Lab object come
	 * from colorJson when it is non-null. When colorJson is present it must contain "lab".
	 */
	public BatchedLabColorRecord(final String productUuid,
								 final int positionIndex,
								 JsonObject adjustedColorJson,
								 JsonObject colorJson) {

		setProducts(null);

		// Data
		realmSet$owningProductUUID(productUuid);
		realmSet$hex(adjustedColorJson.get("hex").getAsString());
		realmSet$percentageMakeup(adjustedColorJson.get("comp").getAsInt());
		realmSet$owningCompositionDetailPosition(positionIndex);

		// Lab color, taken from the batch data when present
		realmSet$batch(colorJson != null && colorJson.has("batch") ? colorJson.get("batch").getAsString() : ADJUSTED_BATCH);
		realmSet$model(colorJson != null && colorJson.has("model") ? colorJson.get("model").getAsString() : "4.0");

		JsonObject labJson = colorJson != null
				? colorJson.get("lab").getAsJsonObject()
				: adjustedColorJson.get("lab").getAsJsonObject();
		if (labJson.has("d50L") && labJson.has("d50a") && labJson.has("d50b")) {
			realmSet$lightness(labJson.get("d50L").getAsFloat());
			realmSet$aChannel(labJson.get("d50a").getAsFloat());
			realmSet$bChannel(labJson.get("d50b").getAsFloat());
		} else {
			realmSet$lightness(labJson.get("L").getAsFloat());
			realmSet$aChannel(labJson.get("a").getAsFloat());
			realmSet$bChannel(labJson.get("b").getAsFloat());
		}

		if (labJson.has("illuminant")) {
			realmSet$illuminant(labJson.get("illuminant").getAsString());
		}

		if (labJson.has("observer")) {
			realmSet$observer(labJson.get("observer").getAsString());
		}

		if (adjustedColorJson.has("name")) {
			realmSet$name(adjustedColorJson.get("name").getAsString());
		}
	}

	/**
	 * Builds an unmanaged measured-batch record with a makeup of 0 and an empty name. The Lab
	 * channels are read by the same d50-first rule as the constructors.
	 */
	public static BatchedLabColorRecord create(final String productUuid,
			   								   final int positionIndex,
			   								   final String batch,
											   final String model,
									    	   JsonObject labJson) {

		BatchedLabColorRecord batchedLabColorRecord = new BatchedLabColorRecord();
		batchedLabColorRecord.realmSet$owningProductUUID(productUuid);
		batchedLabColorRecord.realmSet$percentageMakeup(0.0F);
		batchedLabColorRecord.realmSet$owningCompositionDetailPosition(positionIndex);
		batchedLabColorRecord.realmSet$batch(batch);
		batchedLabColorRecord.realmSet$model(model);
		batchedLabColorRecord.realmSet$name("");

		if (labJson.has("d50L") && labJson.has("d50a") && labJson.has("d50b")) {
			batchedLabColorRecord.realmSet$lightness(labJson.get("d50L").getAsFloat());
			batchedLabColorRecord.realmSet$aChannel(labJson.get("d50a").getAsFloat());
			batchedLabColorRecord.realmSet$bChannel(labJson.get("d50b").getAsFloat());
		} else {
			batchedLabColorRecord.realmSet$lightness(labJson.get("L").getAsFloat());
			batchedLabColorRecord.realmSet$aChannel(labJson.get("a").getAsFloat());
			batchedLabColorRecord.realmSet$bChannel(labJson.get("b").getAsFloat());
		}

		if (labJson.has("illuminant")) {
			batchedLabColorRecord.realmSet$illuminant(labJson.get("illuminant").getAsString());
		}

		if (labJson.has("observer")) {
			batchedLabColorRecord.realmSet$observer(labJson.get("observer").getAsString());
		}

		// The hex is derived rather than read: the Lab is converted to the record's own stored
		// illuminant and then rendered with toHex. The illuminant and observer must therefore be
		// set before this point.
		Illuminants illuminant = Illuminants.fromString(batchedLabColorRecord.realmGet$illuminant());
		LabColor lab = batchedLabColorRecord.toLab(illuminant);
		batchedLabColorRecord.realmSet$hex(lab.toHex());

		return batchedLabColorRecord;
	}

	// Realm accessor: a* channel
	@Override
	public void realmSet$aChannel(float a) {
		aChannel = a;
	}

	// Realm accessor: b* channel
	@Override
	public void realmSet$bChannel(float b) {
		bChannel = b;
	}

	// Realm accessor: batch name
	@Override
	public void realmSet$batch(String batch) {
		this.batch = batch;
	}

	/**
	 * Setting a non-null list makes getBatchedLabColors filter it instead of querying Realm.
	 */
	public void setBatchedLabColors(List<BatchedLabColorRecord> batchedLabColors) {
		this.batchedLabColors = batchedLabColors;
	}


	// Realm accessor: hex color
	@Override
	public void realmSet$hex(String hex) {
		this.hex = hex;
	}

	// Realm accessor: position within the owning composition
	@Override
	public void realmSet$owningCompositionDetailPosition(int index) {
		this.owningCompositionDetailPosition = index;
	}

	// Realm accessor: illuminant name
	@Override
	public void realmSet$illuminant(String illuminant) {
		this.illuminant = illuminant;
	}

	// Realm accessor: lightness
	@Override
	public void realmSet$lightness(float l) {
		lightness = l;
	}


	// Realm accessor: instrument model
	@Override
	public void realmSet$model(String model) {
		this.model = model;
	}


	// Realm accessor: display name
	@Override
	public void realmSet$name(String name) {
		this.name = name;
	}

	// Realm accessor: observer angle name
	@Override
	public void realmSet$observer(String observerAngle) {
		this.observer = observerAngle;
	}

	// Realm accessor: percentage of the composition
	@Override
	public void realmSet$percentageMakeup(float percentageMakeup) {
		this.percentageMakeup = percentageMakeup;
	}

	// Realm accessor: owning product UUID
	@Override
	public void realmSet$owningProductUUID(String productUuid) {
		this.owningProductUUID = productUuid;
	}

	/**
	 * Every constructor calls this with null. In the first place the field is declared as a
	 * backlink, filled from the products whose productColors hold this record.
	 */
	public void setProducts(RealmResults products) {
		this.products = products;
	}

	@Override
	public RealmResults realmGet$products() {
		return products;
	}

	@Override
	public LabColor toLab(com.welnemex.color.Illuminants illuminant) {
		return getLabColor().toLab(illuminant);
	}

	@Override
	public LabColor toLab(com.welnemex.color.Illuminants illuminant, com.welnemex.color.Observer observer) {
		// No conversion between observer angles is done here, so a different observer gives null.
		// A matching observer gives a conversion to the requested illuminant.
		if (!getObserverAngle().equals(observer)) {
			return null;
		} else {
			return toLab(illuminant);
		}
	}

	@Override
	public String toHex() {
		// Returns the stored hex. It is not recomputed when the Lab channels change.
		return realmGet$hex();
	}


	@Override
	public SpectralCurve getSpectralCurve() {
		// Records hold only Lab values, so there is never a spectral curve.
		return null;
	}

	// Realm accessor: b* channel
	@Override
	public float realmGet$bChannel() {
		return bChannel;
	}

	// Realm accessor: batch name
	@Override
	public String realmGet$batch() {
		return batch;
	}

	// Realm accessor: illuminant name
	@Override
	public String realmGet$illuminant() {
		return illuminant;
	}

	// Realm accessor: a* channel
	@Override
	public float realmGet$aChannel() {
		return aChannel;
	}

	// Realm accessor: lightness
	@Override
	public float realmGet$lightness() {
		return lightness;
	}

	// Realm accessor: observer angle name
	@Override
	public String realmGet$observer() {
		return observer;
	}

	// Realm accessor: percentage of the composition
	@Override
	public float realmGet$percentageMakeup() {
		return percentageMakeup;
	}
}
