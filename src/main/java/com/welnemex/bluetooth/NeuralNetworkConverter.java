/*
 * Runs a small fully connected network, loaded from Gson-exposed fields, to turn a Lab color into
 * a corrected one. convert scales Lab into the 0 to 1 range, predict picks the sub-network for the
 * observer, and forward passes the values layer by layer. Each neuron takes a dot product plus
 * bias and runs it through its layer's activation. adapt runs the same forward pass on this object
 * with raw XYZ input.
 */
package com.welnemex.bluetooth;

import com.google.gson.annotations.Expose;
import app.util.MatrixUtils;
import com.welnemex.color.Lab;
import com.welnemex.color.Observer;

import java.util.ArrayList;
import java.util.List;

/**
 * Lab converter backed by a small feed-forward neural network deserialized with Gson.
 */
public class NeuralNetworkConverter implements LabConverter {

    /**
     * Optional per-observer sub-networks; when one is absent, predict uses this object's own
     * layers.
     */
    @Expose
    public NeuralNetworkConverter degree_order_10;
    @Expose
    public NeuralNetworkConverter degree_order_2;
    @Expose
    public List<List<Double>> biasWeights = new ArrayList<>();
    /**
     * shape.get(i) is the neuron count of layer i. Layer 0 is the input, so entry i−1 of weights
     * and of biasWeights feeds layer i.
     */
    @Expose
    public List<Integer> shape = new ArrayList<>();
    @Expose
    public List<String> layerTypes = new ArrayList<>();
    @Expose
    public List<List<double[]>> weights = new ArrayList<>();

    /**
     * Picks the sub-network for the observer; each falls back to this object when its
     * degree_order_10 or degree_order_2 is absent.
     */
    private double[] predict(final double[] labArray, Observer observer) {
        double[] output = null;
        NeuralNetworkConverter model;

        switch (observer) {
            case TEN_DEGREE:
                model = degree_order_10 != null ? degree_order_10 : this;
                output = forward(model, labArray);
                break;
            case TWO_DEGREE:
            default:
                model = degree_order_2 != null ? degree_order_2 : this;

                if (model != null) {
                    output = forward(model, labArray);
                }
                break;
        }

        return output;
    }

    private static double[] forward(NeuralNetworkConverter model, double[] input) {
        double[] inputs = input;
        double[] outputs = null;

        // Starts at layer 1 because layer 0 is the input; with one layer type or none, the loop
        // never runs and null is returned.
        for (int i = 1; i < model.layerTypes.size(); i++) {
            List<Double> bias = model.biasWeights.get(i - 1);
            List<double[]> weights = model.weights.get(i - 1);
            int numOutputs = model.shape.get(i);
            String type = model.layerTypes.get(i);

            double[] out = new double[numOutputs];
            for (int j = 0; j < numOutputs; j++) {
                // Row j holds one weight per output of the previous layer.
                double[] weightRow = weights.get(j);
                double sum = MatrixUtils.dotProduct(weightRow, inputs) + bias.get(j);
                out[j] = model.activate(type, sum);
            }
            outputs = inputs = out;
        }
        return outputs;
    }

    private double activate(String layerType, double x) {
        switch (layerType) {
            case "SigmoidLayer":
                return 1.0 / (1.0 + Math.exp(-x));
            case "TanhLayer":
                return Math.tanh(x);
            case "GaussianLayer":
                return Math.exp(-x * x);
            case "LinearLayer":
                // passed through unchanged
                return x;
            case "ReluLayer":
                return Math.max(x, 0);
            // Unknown layer types pass values through unchanged, as LinearLayer does.
            default:
                return x;
        }
    }

    @Override
    public Lab convert(Lab lab, Observer observer) {
        //scale inputs to 0 - 1
        double[] labArray = lab.toArray();
        // L in 0 to 100 becomes L/100, and a and b in −128 to 128 become (v+128)/256; e.g. L 50, a
        // 0, b −64 give 0.5, 0.5, 0.25.
        labArray[0] /= 100;
        labArray[1] = (labArray[1] + 128) / 256;
        labArray[2] = (labArray[2] + 128) / 256;
        double[] labArrayAdjusted = predict(labArray, observer);
        return new Lab(labArrayAdjusted, lab.getIlluminant(), observer);
    }

    @Override
    public double[] adapt(double[] xyz) {
        // The XYZ input goes unscaled through this object's own layers, without the per-observer
        // sub-networks.
        return forward(this, xyz);
    }

}
