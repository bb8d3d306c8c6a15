/*
 * Corrects a Lab color by subtracting offsets recorded at reference samples near it. For each
 * input, findNearestNeighbors scores every sample with CIEDE2000 and keeps the five closest
 * through insertNearest. interpolate then picks one of three cases by the closest distance. Under
 * 0.5 the nearest sample's offset is used alone, over 10 the color passes through unchanged, and
 * in between the five offsets are averaged with weights of one over distance. The converter only
 * reads the sample list, and adapt is not supported.
 */
package com.welnemex.bluetooth;

import com.welnemex.color.ColorDelta;
import com.welnemex.color.Lab;
import com.welnemex.color.Observer;

import java.util.List;

/**
 * Corrects Lab values by subtracting the offsets of the nearest reference samples,
 * weighted by their inverse CIEDE2000 distance.
 */
@Deprecated
class NearestNeighborConverter implements LabConverter {

    /**
     * Raw list of ReferenceSample entries, cast back on each access.
     */
    private final List samples;

    public NearestNeighborConverter(List<ReferenceSample> samples){
        this.samples = samples;
    }

    private static void findNearestNeighbors(double[] lab, double[] distances, int[] indices, List samples) {
        // All five slots start at distance 100 with index 0, so a sample is kept only if it is
        // closer than 100; any slot left unfilled stays at 100 and points to index 0.
        double[] workingDistances = new double[]{ 100, 100, 100, 100, 100 };
        int[] workingIndices = new int[5];

        // counter is the sample's position in the list and is stored as its index.
        int counter = 0;
        for(NearestNeighborConverter.ReferenceSample current : (List<NearestNeighborConverter.ReferenceSample>) samples)    {
            double deltaCalculation = ColorDelta.delta2000(
                    lab[0],
                    lab[1],
                    lab[2],
                    current.sampleL,
                    current.sampleA,
                    current.sampleB);
            insertNearest(workingDistances, workingIndices, counter, deltaCalculation);
            counter++;
        }

        for(int i = 0; i < 5; i++)   {
            distances[i] = workingDistances[i];
            indices[i] = workingIndices[i];
        }
    }

    private double[] interpolate(double[] lab) {
        double[] distances = new double[5];
        int[] indices = new int[5];

        findNearestNeighbors(lab, distances, indices, samples);

        double newL;
        double newA;
        double newB;

        // Closest distance under 0.5: only that sample's offset is used, e.g. L 50 with offset 1.2
        // gives 48.8.
        if(distances[0] < 0.5)  {
            int numCentroid = indices[0];
            NearestNeighborConverter.ReferenceSample ref = (NearestNeighborConverter.ReferenceSample) samples.get(numCentroid);
            newL = lab[0] - ref.offsetL;
            newA = lab[1] - ref.offsetA;
            newB = lab[2] - ref.offsetB;
        }else if(distances[0] > 10) {
            newL = lab[0];
            newA = lab[1];
            newB = lab[2];
        }else{
            // All five slots take part here, and any unfilled slot still counts at distance 100
            // with index 0.
            NearestNeighborConverter.ReferenceSample neighbor0 = (NearestNeighborConverter.ReferenceSample) samples.get(indices[0]);
            NearestNeighborConverter.ReferenceSample neighbor1 = (NearestNeighborConverter.ReferenceSample) samples.get(indices[1]);
            NearestNeighborConverter.ReferenceSample neighbor2 = (NearestNeighborConverter.ReferenceSample) samples.get(indices[2]);
            NearestNeighborConverter.ReferenceSample neighbor3 = (NearestNeighborConverter.ReferenceSample) samples.get(indices[3]);
            NearestNeighborConverter.ReferenceSample neighbor4 = (NearestNeighborConverter.ReferenceSample) samples.get(indices[4]);

            // Weights are inverse distances, e.g. distances 1 and 2 give weights 1 and 0.5, so the
            // first offset counts twice as much. Distances are at least 0.5 here, so no weight
            // exceeds 2.
            double w0 = 1 / distances[0];
            double w1 = 1 / distances[1];
            double w2 = 1 / distances[2];
            double w3 = 1 / distances[3];
            double w4 = 1 / distances[4];

            newL = lab[0];
            newL -= (neighbor0.offsetL * w0 + neighbor1.offsetL * w1 + neighbor2.offsetL * w2 + neighbor3.offsetL * w3 + neighbor4.offsetL * w4) / (w0 + w1 + w2 + w3 + w4);

            newA = lab[1];
            newA -= (neighbor0.offsetA * w0 + neighbor1.offsetA * w1 + neighbor2.offsetA * w2 + neighbor3.offsetA * w3 + neighbor4.offsetA * w4) / (w0 + w1 + w2 + w3 + w4);

            newB = lab[2];
            newB -= (w0 * neighbor0.offsetB + w1 * neighbor1.offsetB + w2 * neighbor2.offsetB + w3 * neighbor3.offsetB + w4 * neighbor4.offsetB) / (w0 + w1 + w2 + w3 + w4);
        }

        return new double[]{newL, newA, newB};
    }

    /**
     * Keeps the distances sorted in ascending order. The new entry goes into the first slot it
     * beats, the later entries shift down one and the fifth drops off. A tie does not displace an
     * equal entry, so earlier samples win ties.
     */
    private static void insertNearest(double[] distances, int[] indices, int newIdx, double newDistance) {
        if (newDistance < distances[0]) {
            distances[4] = distances[3];
            distances[3] = distances[2];
            distances[2] = distances[1];
            distances[1] = distances[0];
            distances[0] = newDistance;
            indices[4] = indices[3];
            indices[3] = indices[2];
            indices[2] = indices[1];
            indices[1] = indices[0];
            indices[0] = newIdx;
        } else if (newDistance < distances[1]) {
            distances[4] = distances[3];
            distances[3] = distances[2];
            distances[2] = distances[1];
            distances[1] = newDistance;
            indices[4] = indices[3];
            indices[3] = indices[2];
            indices[2] = indices[1];
            indices[1] = newIdx;
        } else if (newDistance < distances[2]) {
            distances[4] = distances[3];
            distances[3] = distances[2];
            distances[2] = newDistance;
            indices[4] = indices[3];
            indices[3] = indices[2];
            indices[2] = newIdx;
        } else if (newDistance < distances[3]) {
            distances[4] = distances[3];
            distances[3] = newDistance;
            indices[4] = indices[3];
            indices[3] = newIdx;
        } else if (newDistance < distances[4]) {
            distances[4] = newDistance;
            indices[4] = newIdx;
        }
    }

    @Override
    public Lab convert(Lab lab, Observer observer) {
        // The observer does not affect the correction; it is only attached to the result, together
        // with the input's illuminant.
        double[] labValues = lab.toArray();
        double[] newLabValues = interpolate(labValues);

        return new Lab(newLabValues, lab.getIlluminant(), observer);
    }

    @Override
    public double[] adapt(double[] xyz) {
        // Not supported by this converter; every call throws RuntimeException.
        throw new RuntimeException("Method not implemented for Nearest Neighbor. Dev Error???");
    }

    /**
     * Reference Lab value together with the offset to subtract near it.
     */
    @Deprecated
    public static class ReferenceSample    {
        /**
         * Boxed Floats unbox when used, so a sample made with the empty constructor and never
         * filled throws NullPointerException when it is compared or applied.
         */
        private Float sampleL;
        private Float sampleA;
        private Float sampleB;
        private Float offsetL;
        private Float offsetA;
        private Float offsetB;

        public ReferenceSample() {
        }

        public ReferenceSample(Float sampleL, Float sampleA, Float sampleB, Float offsetL, Float offsetA, Float offsetB) {
            this.sampleL = sampleL;
            this.sampleA = sampleA;
            this.sampleB = sampleB;
            this.offsetL = offsetL;
            this.offsetA = offsetA;
            this.offsetB = offsetB;
        }
    }
}
