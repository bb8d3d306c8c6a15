/*
 * Outcome of one verification scan: its name, pass flag, dE, the scan itself and the reference
 * curve. toMap writes the same keys that the JsonObject constructor reads.
 */
package com.welnemex.bluetooth;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.welnemex.color.ColorScan;
import com.welnemex.color.SpectralCurve;

import java.util.HashMap;
import java.util.Map;

public class VerificationCheckResult<T extends ColorScan> {
	private final String name;
	private final boolean withinTolerance;
	/**
	 * Stored as given; withinTolerance is a separate input and is not derived from dE here.
	 */
	private final double dE;
    private final T scan;
	private final SpectralCurve referenceCurve;

	public VerificationCheckResult(
			String name,
			T scan,
			SpectralCurve referenceCurve,
			boolean withinTolerance, double dE) {
	    this.name = name;
		this.scan = scan;
		this.referenceCurve = referenceCurve;
		this.withinTolerance = withinTolerance;
		this.dE = dE;
	}

	public T getScan() {
		return scan;
	}

	public double getdE() {
		return dE;
	}

	public boolean isWithinTolerance() {return withinTolerance;}

	public Map<String, Object> toMap() {
		Map<String, Object> ret = new HashMap<>();
		ret.put("scan", scan.toMap());
		ret.put("did_pass", withinTolerance);
		ret.put("de", dE);
		ret.put("name", name);
		ret.put("reference_curve", referenceCurve.toMap());
		return ret;
	}

    @Override
    public String toString() {
        return "VerificationCheckResult{" +
                "scan=" + scan +
                ", did_pass=" + withinTolerance +
                ", de=" + dE +
                ", name='" + name + '\'' +
                ", reference_curve=" + referenceCurve +
                '}';
    }

    public VerificationCheckResult(JsonObject result) {
        this.name = result.get("name").getAsString();
		this.withinTolerance = result.get("did_pass").getAsBoolean();
		this.dE = result.get("de").getAsDouble();
        // The scan is rebuilt from its JSON text and cast unchecked to T. It must be set first
        // because the reference curve takes the scan's native batch and model.
        this.scan = (T) ColorScan.create(new Gson().toJson(result.get("scan")));
		this.referenceCurve = new SpectralCurve(
				this.scan.getNativeBatch(),
				this.scan.getModel(),
				result.getAsJsonObject("reference_curve"));
    }
}
