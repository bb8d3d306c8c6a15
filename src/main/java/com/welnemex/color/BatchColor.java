/*
 * Tags a Lab colour with a batch id and a model id so it can be passed around as a
 * BatchedLabColor; the batch and model getters return what the constructor was given, while every
 * colour value, conversion, comparison and map comes from the wrapped Lab. No spectral curve is
 * held.
 */
package com.welnemex.color;

import com.google.gson.JsonObject;

import java.util.Map;

/**
 * A Lab colour tagged with the batch and model it belongs to; every colour call goes to the Lab.
 */
public class BatchColor implements BatchedLabColor {

    private final String batch;
    private final String model;
    private final LabColor lab;

    public BatchColor(String batch, String model, LabColor lab) {
        this.batch = batch;
        this.model = model;
        this.lab = lab;
    }

    /**
     * Builds the Lab from the JSON object, so the object needs the keys the Lab JSON constructor
     * reads.
     */
    public BatchColor(String batch, String model, JsonObject labJson) {
        this(batch, model, new Lab(labJson));
    }

    @Override
    public String getBatch() {
        return batch;
    }

    @Override
    public String getModelID() {
        return model;
    }

    @Override
    public LabColor getLabColor() {
        return lab;
    }

    @Override
    public SpectralCurve getSpectralCurve() {
        // Always null, since only the Lab is kept; callers that want a curve must check for null.
        return null;
    }

    /**
     * A Lab colour cannot be moved to another observer, so that gives null.
     */
    @Override
    public LabColor toLab(Illuminants illuminant, Observer observer) {
        // The observer must be the Lab's own; when it matches, only the illuminant changes,
        // through lab.toLab.
        if (observer != lab.getObserverAngle()) {
            return null;
        }
        return lab.toLab(illuminant);
    }

    @Override
    public double getL() {
        return lab.getL();
    }

    @Override
    public double getA() {
        return lab.getA();
    }

    @Override
    public double getB() {
        return lab.getB();
    }

    @Override
    public Illuminants getIlluminant() {
        return lab.getIlluminant();
    }

    @Override
    public Observer getObserverAngle() {
        return lab.getObserverAngle();
    }

    @Override
    public LabColor toLab(Illuminants illuminant) {
        return lab.toLab(illuminant);
    }

    @Override
    public double compare(ColorDelta.Types type, LabColor other) {
        // The wrapped Lab is the first colour, so for the asymmetric formulas this colour is the
        // reference.
        return lab.compare(type, other);
    }

    @Override
    public int toColor() {
        return lab.toColor();
    }

    @Override
    public String toHex() {
        return lab.toHex();
    }

    @Override
    public Map<String, Object> toMap() {
        return lab.toMap();
    }
}
