package com.welnemex.bluetooth;

import com.welnemex.color.Lab;
import com.welnemex.color.Observer;

public interface LabConverter {
    /**
     * Converts a Lab color for the given observer
     * @param baseLab The native color
     * @param targetObserver The intended observer (2 or 10 degree)
     * @return The resulting LAB color
     */
    Lab convert(Lab baseLab, Observer targetObserver);

    /**
     * Takes an XYZ triple under D65 and returns it adapted by this converter.
     */
    double[] adapt(double[] d65XYZ);
}
