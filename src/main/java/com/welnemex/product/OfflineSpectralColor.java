/*
 * Stores one measured spectrum as a Realm row. Product.create takes it from the "spectrum" object
 * of a colour measurement and tags it with the product UUID, composition position, batch and
 * model. Each colour getter rebuilds a SpectralCurve from the stored samples and delegates to it,
 * so the sample list, start and step are the only colour data kept.
 */
package com.welnemex.product;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.welnemex.color.Illuminants;
import com.welnemex.color.LabColor;
import com.welnemex.color.Observer;
import com.welnemex.color.SpectralCurve;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.RealmClass;

/**
 * A product colour's spectrum as stored in the product database: the curve's samples from its start
 * wavelength at a fixed step, rebuilt as a SpectralCurve when read.
 */
@RealmClass(name = "VRLMSpectrum")
public class OfflineSpectralColor extends RealmObject implements SpectralProductColor {

    /**
     * Together with the position, this ties the spectrum to one colour of one product; getIndex
     * returns the position.
     */
    private String owningProductUUID;
    private int owningCompositionDetailPosition;
    private String batch;
    private String model;
    private int start;
    private int step;
    /**
     * Sample i lies at start + step·i. For example, start 400 and step 10 put sample 3 at 430.
     */
    private RealmList<Double> curve;

    public OfflineSpectralColor() {
    }

    /**
     * @param spectrumJson {start, step, curve[]}
     */
    public OfflineSpectralColor(String productUuid, int index, String batch, String model, JsonObject spectrumJson) {
        this.owningProductUUID = productUuid;
        this.owningCompositionDetailPosition = index;
        this.batch = batch;
        this.model = model;
        // spectrumJson must hold start, step and a curve array. A missing member comes back from
        // get as null, and reading it throws here.
        this.start = spectrumJson.get("start").getAsInt();
        this.step = spectrumJson.get("step").getAsInt();
        this.curve = new RealmList<>();
        for (JsonElement value : spectrumJson.getAsJsonArray("curve")) {
            curve.add(value.getAsDouble());
        }
    }

    @Override
    public String getModel() {
        return model;
    }

    @Override
    public int getIndex() {
        return owningCompositionDetailPosition;
    }

    @Override
    public String getBatch() {
        return batch;
    }

    @Override
    public String getModelID() {
        // Returns the model string itself, the same value getModel gives.
        return model;
    }

    @Override
    public LabColor getLabColor() {
        // Builds a new curve on each call; no Lab value is cached.
        return getSpectralCurve().getLabColor();
    }

    @Override
    public SpectralCurve getSpectralCurve() {
        // The Realm list of boxed Doubles is copied into the double[] that SpectralCurve takes.
        double[] samples = new double[curve.size()];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = curve.get(i);
        }
        return new SpectralCurve(batch, model, samples, start, step);
    }

    @Override
    public LabColor toLab(Illuminants illuminant, Observer observer) {
        return getSpectralCurve().toLab(illuminant, observer);
    }
}
