/*
 * Stores a measured spectrum both as raw values and as a list of wavelength points, and integrates
 * it into Lab with illuminant power and observer matching functions. Start and step are not kept
 * as fields but recovered from the first two points, so getStep and toLab need at least two
 * points. Curves can be averaged sample by sample, written to a map and rebuilt from JSON.
 */
package com.welnemex.color;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.welnemex.bluetooth.spectro.ColorMatchingFunctions;
import com.welnemex.bluetooth.spectro.SpectralPoint;

import app.util.MatrixUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SpectralCurve extends ArrayList<SpectralPoint> implements BatchedColor {
    private final String batch;
    private final String model;
    private final double[] spectrum;

    public SpectralCurve(String batch, String model, double[] spectrum, int startWavelength, int step) {
        // End is the last sample, e.g. start 400, step 10 and 31 samples gives 700.
        int endWavelength = startWavelength + step * Math.max(spectrum.length - 1, 0);
        // Start must lie in 340..830 and not after the end, which happens only with a negative
        // step; the end must not pass 830.
        if (startWavelength < 340 || startWavelength > 830 || startWavelength > endWavelength) {
            throw new IllegalArgumentException("Invalid Starting Wavelength");
        }
        if (endWavelength > 830) {
            throw new IllegalArgumentException("Invalid Ending Wavelength");
        }

        this.spectrum = spectrum;
        this.batch = batch;
        this.model = model;

        for (int i = 0; i < this.spectrum.length; i++) {
            this.add(new SpectralPoint(i * step + startWavelength, (float) this.spectrum[i]));
        }
    }

    /**
     * Returns null for an empty list. Each curve needs at least as many samples as the first,
     * whose length, batch, model, start and step the result takes; e.g. [1, 3] and [3, 5] average
     * to [2, 4].
     */
    public static SpectralCurve average(List<SpectralCurve> data) {
        if (data.isEmpty()) {
            return null;
        } else {
            //Track total for each point
            double[] totalCurve = new double[data.get(0).spectrum.length];
            SpectralCurve dataCurve = data.get(0);
            for (int index = 0; index < totalCurve.length; index++) {
                for (SpectralCurve curve : data) {
                    totalCurve[index] += curve.spectrum[index];
                }
                //Divide by total number of points
                totalCurve[index] = totalCurve[index] / data.size();
            }
            return new SpectralCurve(dataCurve.batch, dataCurve.model, totalCurve, dataCurve.getWavelengthStart(), dataCurve.getStep());
        }
    }

    private static double[] interpolate(double[] data, int size) {
        double[] output = new double[size];
        for (int index = 0; index < size; index++) {
            // Even slots copy source sample index/2 and odd slots take the midpoint of their
            // neighbours, so [1, 3, 5] at size 5 becomes [1, 2, 3, 4, 5].
            if (index % 2 == 0) {
                output[index] = data[index / 2];
            } else {
                output[index] = (data[(index - 1) / 2] + data[(index + 1) / 2]) / 2.0;
            }
        }
        return output;
    }

    @Override
    public String getBatch() {
        return batch;
    }

    @Override
    public LabColor getLabColor() {
        return null;
    }

    @Override
    public String getModelID() {
        return model;
    }

    public double[] getRawData() {
        return spectrum;
    }

    @Override
    public SpectralCurve getSpectralCurve() {
        return this;
    }

    public int getStep() {
        // Needs at least two points; get(1) throws on shorter curves.
        return this.get(1).getWavelength() - this.get(0).getWavelength();
    }

    public int getWavelengthEnd() {
        return this.get(this.size() - 1).getWavelength();
    }

    public int getWavelengthStart() {
        return this.get(0).getWavelength();
    }

    @Override
    public LabColor toLab(Illuminants targetIlluminant, Observer observer) {
        double[] curve = this.spectrum;

        int startWavelength = this.get(0).getWavelength();
        int step = this.get(1).getWavelength() - startWavelength;

        switch (targetIlluminant) {
            // For F2, F7 and F11 the curve is resampled to 2n-1 points and read at a 5 nm step.
            case F2:
            case F7:
            case F11:
                curve = interpolate(curve, curve.length * 2 - 1);
                step = 5;
                break;
        }

        int sampleCount = curve.length;
        // Offset into the tables in steps from 340 nm, e.g. start 400 at step 10 gives 6, and at
        // the 5 nm step 12.
        int startingPoint = (startWavelength - 340) / step;
        double[] power = ColorMatchingFunctions.getIlluminantPower(targetIlluminant, startingPoint, sampleCount);
        double[] xm = ColorMatchingFunctions.getObserverFunction(0, observer, startingPoint, sampleCount, step);
        double[] ym = ColorMatchingFunctions.getObserverFunction(1, observer, startingPoint, sampleCount, step);
        double[] zm = ColorMatchingFunctions.getObserverFunction(2, observer, startingPoint, sampleCount, step);

        // The normaliser is the sum of ȳ times power, so a curve of all ones gives Y = 1 before
        // scaling, or 100 after.
        double[] normScale = MatrixUtils.multiplyElementwise(ym, power);

        // curve * power = curveLXYZ
        double[] curveLXYZ = MatrixUtils.multiplyElementwise(curve, power);
        double[] xCurve = MatrixUtils.multiplyElementwise(curveLXYZ, xm);
        double[] yCurve = MatrixUtils.multiplyElementwise(curveLXYZ, ym);
        double[] zCurve = MatrixUtils.multiplyElementwise(curveLXYZ, zm);

        double norm = MatrixUtils.sum(normScale);
        double dataX = MatrixUtils.sum(xCurve) / norm;
        double dataY = MatrixUtils.sum(yCurve) / norm;
        double dataZ = MatrixUtils.sum(zCurve) / norm;

        return new XYZ(dataX * 100.0, dataY * 100.0, dataZ * 100.0, targetIlluminant, observer).toLab();
    }

    public Map<String, Object> toMap() {
        // HashMap gives no key order, and "curve" holds the spectrum array itself.
        HashMap<String, Object> outData = new HashMap<>();
        outData.put("start", this.getWavelengthStart());
        outData.put("step", this.getStep());
        outData.put("curve", this.getRawData());
        return outData;
    }

    public SpectralCurve(String batch, String model, JsonObject json) {
        // Builds the same points as the other constructor from the start, step and curve keys,
        // without the wavelength range checks.
        this.batch = batch;
        this.model = model;

        int startWavelength = json.get("start").getAsInt();
        int step = json.get("step").getAsInt();
        JsonArray curveData = json.get("curve").getAsJsonArray();

        spectrum = new double[curveData.size()];

        for (int i = 0; i < spectrum.length; i++) {
            spectrum[i] = curveData.get(i).getAsDouble();
            this.add(new SpectralPoint(i * step + startWavelength, (float) spectrum[i]));
        }
    }
}
