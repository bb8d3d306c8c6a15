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
import io.realm.p;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

@RealmClass(name = "VRLMBatchedLab")
public class BatchedLabColorRecord extends RealmObject implements BatchedLabColor, ProductColor, p {

	public static final String ADJUSTED_BATCH = "adjusted";

	String owningProductUUID;
	String name;
	String model;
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
	private RealmResults<OfflineProduct> realmResults;
	int owningCompositionDetailPosition;
	String observer;
	String illuminant;
	String hex;
	String batch;

	@Ignore
	List batchedLabColors;

	@Override
	public double compare(ColorDelta.Types type, LabColor lab2) {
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
	public String d() {
		return owningProductUUID;
	}

	@Override
	public String getBatch() {
		return a();
	}

	// Realm accessor: hex color
	@Override
	public String e() {
		return hex;
	}

	@Override
	public com.welnemex.color.Illuminants getIlluminant() {
		// A record with no stored illuminant reads as D50; nothing is written, since a record from
		// the database may only change inside a write transaction.
		return Illuminants.fromString(i() == null ? "D50" : i());
	}

	// Realm accessor: instrument model
	@Override
	public String b() {
		return model;
	}

	// Realm accessor: display name
	@Override
	public String f() {
		return name;
	}

	// Realm accessor: position within the owning composition
	@Override
	public int g() {
		return owningCompositionDetailPosition;
	}

	@Override
	public double getA() {
		return j();
	}

	@Override
	public double getB() {
		return h();
	}

	@Override
	public int getIndex() {
		return g();
	}

	@Override
	public double getL() {
		return k();
	}

	@Override
	public String getModel() {
		if (TextUtils.isEmpty(b())) return "";
		return b();
	}

	@Override
	public String getModelID() {
		// A missing model is reported as the adjusted batch name so it lines up with matrix
		// entries keyed by "adjusted".
		if (b() == null) return ADJUSTED_BATCH;
		return b();
	}


	@Override
	public String getName() {
		return this.f();
	}

	@Override
	public int toColor() {
		return Color.parseColor(e());
	}

	@Override
	public com.welnemex.color.Observer getObserverAngle() {
		// Same defaulting as the illuminant: an empty observer reads as TWO_DEGREE.
		return Observer.fromString(TextUtils.isEmpty(l()) ? "TWO_DEGREE" : l());
	}

	@Override
	public double getPercentageMakeup() {
		return m();
	}

	@Override
	public LabColor getLabColor() {
		return new Lab(k(), j(), h(), getIlluminant(), getObserverAngle());
	}

	@Override
	public LabColor getAdjustedLabColor() {
		// Throws if batch is null. An adjusted record is its own reference; any other looks up the
		// adjusted sibling with the same product and position in each configured package.
		if (a().equals(ADJUSTED_BATCH)) {
			return new Lab(k(), j(), h(), getIlluminant(), getObserverAngle());
		}

		for (Long productId : Variable.instance().getConfiguration().getPackageIDS()) {
			RealmConfiguration rc = RealmManager.getProductRealmConfig(productId);
			try (Realm realm = Realm.getInstance(rc)) {
				BatchedLabColorRecord color = realm
						.where(BatchedLabColorRecord.class)
						.equalTo("owningProductUUID", d())
						.equalTo("owningCompositionDetailPosition", g())
						.equalTo("batch", ADJUSTED_BATCH)
						.findFirst();

				if (color != null) {
					// The sibling found has batch "adjusted", so this recursion stops after one
					// level.
					return color.getAdjustedLabColor();
				}
			}
		}
		return null;
	}

	@Override
	public List<BatchedLabColorRecord> getBatchedLabColors(com.welnemex.color.Illuminants illuminants, com.welnemex.color.Observer observer) {

		// An in-memory list set through setBatchedLabColors takes precedence over the database and
		// is only filtered, never queried.
		if (batchedLabColors != null) {
			return (List<BatchedLabColorRecord>) batchedLabColors.stream()
					.filter(ad -> Objects.equals(((BatchedLabColorRecord) ad).getIlluminant(), illuminants)
							&& Objects.equals(((BatchedLabColorRecord) ad).getObserverAngle(), observer))
					.collect(Collectors.toList());
		}

		for (Long productId : Variable.instance().getConfiguration().getPackageIDS()) {
			RealmConfiguration rc = RealmManager.getProductRealmConfig(productId);
			try (Realm realm = Realm.getInstance(rc)) {
				RealmResults<BatchedLabColorRecord> result = realm
						.where(BatchedLabColorRecord.class)
						.equalTo("owningProductUUID", d())
						.equalTo("owningCompositionDetailPosition", g())
						.notEqualTo("batch", ADJUSTED_BATCH)
						.equalTo("illuminant", illuminants.name())
						.equalTo("observer", observer.name())
						.findAll();

				if (!result.isEmpty()) {
					// Copied out of Realm because the instance is closed when the try block ends;
					// the first package with any match wins.
					return realm.copyFromRealm(result);
				}
			}
		}
		return null;
	}

	public List<BatchedLabColorRecord> getBatchedLabColorList() {
		return batchedLabColors;
	}

	public BatchedLabColorRecord() {
		setRealmResults(null);
	}

	public BatchedLabColorRecord(final String productUuid, final int index, JsonObject adjustedColorJson) {
		setRealmResults(null);

		// Data
		c(productUuid);
		e(adjustedColorJson.get("hex").getAsString());
		b(adjustedColorJson.get("comp").getAsInt());
		a(index);

		// Lab color
		a(ADJUSTED_BATCH);

		JsonObject labJson = adjustedColorJson.get("lab").getAsJsonObject();
		if (labJson.has("d50L") && labJson.has("d50a") && labJson.has("d50b")) {
			d(labJson.get("d50L").getAsFloat());
			a(labJson.get("d50a").getAsFloat());
			c(labJson.get("d50b").getAsFloat());
		} else {
			d(labJson.get("L").getAsFloat());
			a(labJson.get("a").getAsFloat());
			c(labJson.get("b").getAsFloat());
		}

		if (labJson.has("illuminant")) {
			f(labJson.get("illuminant").getAsString());
		}

		if (labJson.has("observer")) {
			g(labJson.get("observer").getAsString());
		}

		if (adjustedColorJson.has("name")) {
			d(adjustedColorJson.get("name").getAsString());
		}
	}

	public BatchedLabColorRecord(final String productUuid,
								 final int positionIndex,
								 JsonObject adjustedColorJson,
								 JsonObject colorJson) {

		setRealmResults(null);

		// Data
		c(productUuid);
		e(adjustedColorJson.get("hex").getAsString());
		b(adjustedColorJson.get("comp").getAsInt());
		a(positionIndex);

		// Lab color, taken from the batch data when present
		a(colorJson != null && colorJson.has("batch") ? colorJson.get("batch").getAsString() : ADJUSTED_BATCH);
		// Model defaults to "4.0" when the batch data gives none.
		b(colorJson != null && colorJson.has("model") ? colorJson.get("model").getAsString() : "4.0");

		// Lab values come from the batch data when it is given, otherwise from the adjusted
		// colour.
		JsonObject labJson = colorJson != null
				? colorJson.get("lab").getAsJsonObject()
				: adjustedColorJson.get("lab").getAsJsonObject();
		// D50 values are preferred when all three are present; a partial set falls back to the
		// plain L, a and b.
		if (labJson.has("d50L") && labJson.has("d50a") && labJson.has("d50b")) {
			d(labJson.get("d50L").getAsFloat());
			a(labJson.get("d50a").getAsFloat());
			c(labJson.get("d50b").getAsFloat());
		} else {
			d(labJson.get("L").getAsFloat());
			a(labJson.get("a").getAsFloat());
			c(labJson.get("b").getAsFloat());
		}

		if (labJson.has("illuminant")) {
			f(labJson.get("illuminant").getAsString());
		}

		if (labJson.has("observer")) {
			g(labJson.get("observer").getAsString());
		}

		if (adjustedColorJson.has("name")) {
			d(adjustedColorJson.get("name").getAsString());
		}
	}

	public static BatchedLabColorRecord create(final String productUuid,
			   								   final int positionIndex,
			   								   final String batch,
											   final String model,
									    	   JsonObject compObject) {

		BatchedLabColorRecord batchedLabColorRecord = new BatchedLabColorRecord();
		batchedLabColorRecord.c(productUuid);
		// Percentage is fixed at 0 and the name at "" for records built from raw batch data.
		batchedLabColorRecord.b(0.0F);
		batchedLabColorRecord.a(positionIndex);
		batchedLabColorRecord.a(batch);
		batchedLabColorRecord.b(model);
		batchedLabColorRecord.d("");

		JsonObject labJson = compObject;
		if (labJson.has("d50L") && labJson.has("d50a") && labJson.has("d50b")) {
			batchedLabColorRecord.d(labJson.get("d50L").getAsFloat());
			batchedLabColorRecord.a(labJson.get("d50a").getAsFloat());
			batchedLabColorRecord.c(labJson.get("d50b").getAsFloat());
		} else {
			batchedLabColorRecord.d(labJson.get("L").getAsFloat());
			batchedLabColorRecord.a(labJson.get("a").getAsFloat());
			batchedLabColorRecord.c(labJson.get("b").getAsFloat());
		}

		if (labJson.has("illuminant")) {
			batchedLabColorRecord.f(labJson.get("illuminant").getAsString());
		}

		if (labJson.has("observer")) {
			batchedLabColorRecord.g(labJson.get("observer").getAsString());
		}

		// Hex is derived from the Lab values, so the illuminant must be set beforehand.
		Illuminants illuminant = Illuminants.fromString(batchedLabColorRecord.i());
		LabColor lab = batchedLabColorRecord.toLab(illuminant);
		batchedLabColorRecord.e(lab.toHex());

		return batchedLabColorRecord;
	}

	// Realm accessor: a* channel
	@Override
	public void a(float a) {
		aChannel = a;
	}

	// Realm accessor: b* channel
	@Override
	public void c(float b) {
		bChannel = b;
	}

	// Realm accessor: batch name
	@Override
	public void a(String batch) {
		this.batch = batch;
	}

	public void setBatchedLabColors(List<BatchedLabColorRecord> batchedLabColors) {
		this.batchedLabColors = batchedLabColors;
	}


	// Realm accessor: hex color
	@Override
	public void e(String hex) {
		this.hex = hex;
	}

	// Realm accessor: position within the owning composition
	@Override
	public void a(int index) {
		this.owningCompositionDetailPosition = index;
	}

	// Realm accessor: illuminant name
	@Override
	public void f(String illuminant) {
		this.illuminant = illuminant;
	}

	// Realm accessor: lightness
	@Override
	public void d(float l) {
		lightness = l;
	}


	// Realm accessor: instrument model
	@Override
	public void b(String model) {
		this.model = model;
	}


	// Realm accessor: display name
	@Override
	public void d(String name) {
		this.name = name;
	}

	// Realm accessor: observer angle name
	@Override
	public void g(String observerAngle) {
		this.observer = observerAngle;
	}

	// Realm accessor: percentage of the composition
	@Override
	public void b(float percentageMakeup) {
		this.percentageMakeup = percentageMakeup;
	}

	// Realm accessor: owning product UUID
	@Override
	public void c(String productUuid) {
		this.owningProductUUID = productUuid;
	}

	public void setRealmResults(RealmResults realmResults) {
		this.realmResults = realmResults;
	}

	@Override
	public RealmResults c() {
		return realmResults;
	}

	@Override
	public LabColor toLab(com.welnemex.color.Illuminants illuminant) {
		return getLabColor().toLab(illuminant);
	}

	@Override
	public LabColor toLab(com.welnemex.color.Illuminants illuminant, com.welnemex.color.Observer observer) {
		// Returns null when the requested observer differs from the stored one, since no observer
		// conversion is done.
		if (!getObserverAngle().equals(observer)) {
			return null;
		} else {
			return toLab(illuminant);
		}
	}

	@Override
	public String toHex() {
		return e();
	}


	@Override
	public SpectralCurve getSpectralCurve() {
		return null;
	}

	// Realm accessor: b* channel
	@Override
	public float h() {
		return bChannel;
	}

	// Realm accessor: batch name
	@Override
	public String a() {
		return batch;
	}

	// Realm accessor: illuminant name
	@Override
	public String i() {
		return illuminant;
	}

	// Realm accessor: a* channel
	@Override
	public float j() {
		return aChannel;
	}

	// Realm accessor: lightness
	@Override
	public float k() {
		return lightness;
	}

	// Realm accessor: observer angle name
	@Override
	public String l() {
		return observer;
	}

	// Realm accessor: percentage of the composition
	@Override
	public float m() {
		return percentageMakeup;
	}
}
