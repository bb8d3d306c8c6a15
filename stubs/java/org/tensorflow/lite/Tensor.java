/*
 * Stand-in for TensorFlow Lite's (LiteRT's) org.tensorflow.lite.Tensor, whose runtime is an
 * Android native library: one tensor of a model read by the Interpreter stand-in, with its shape.
 */
package org.tensorflow.lite;

public final class Tensor {
    private final int[] shape;

    Tensor(int[] shape) {
        this.shape = shape;
    }

    public int[] shape() {
        return shape.clone();
    }
}
