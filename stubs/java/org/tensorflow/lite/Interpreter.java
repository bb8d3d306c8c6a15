/*
 * Stand-in for TensorFlow Lite's (LiteRT's) org.tensorflow.lite.Interpreter, whose runtime is an
 * Android native library. It reads the model, a .tflite flatbuffer, for the shapes of the first
 * subgraph's output tensors, and fills each output from the input of the same index (row-major,
 * cut or padded with zeros to the output's size). It runs no inference.
 */
package org.tensorflow.lite;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class Interpreter implements AutoCloseable {

    public static class Options {
        /**
         * Ignored here, while TensorFlow Lite uses it as the inference thread count.
         */
        public Options setNumThreads(int numThreads) {
            return this;
        }

        /**
         * Ignored here, while TensorFlow Lite enables the NNAPI delegate.
         */
        public Options setUseNNAPI(boolean useNNAPI) {
            return this;
        }
    }

    private Tensor[] outputTensors;

    public Interpreter(ByteBuffer model, Options options) {
        ByteBuffer buffer = model.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        if (buffer.limit() < 8 || buffer.getInt(4) != 0x334C4654) { // file identifier "TFL3"
            throw new IllegalArgumentException("The model is not a valid Flatbuffer buffer");
        }
        // Model.subgraphs (field 2) -> first SubGraph -> tensors (field 0) and outputs (field 2)
        int subgraph = vectorTable(buffer, field(buffer, buffer.getInt(0), 2), 0);
        int tensors = field(buffer, subgraph, 0);
        int outputs = field(buffer, subgraph, 2);
        outputTensors = new Tensor[buffer.getInt(outputs)];
        for (int i = 0; i < outputTensors.length; i++) {
            int tensor = vectorTable(buffer, tensors, buffer.getInt(outputs + 4 + 4 * i));
            int shape = field(buffer, tensor, 0);
            int[] dims = new int[shape < 0 ? 0 : buffer.getInt(shape)];
            for (int d = 0; d < dims.length; d++) {
                dims[d] = buffer.getInt(shape + 4 + 4 * d);
            }
            outputTensors[i] = new Tensor(dims);
        }
    }

    /** Position of the vector, string or table that field {@code index} of the table refers to; -1 if absent. */
    private static int field(ByteBuffer buffer, int table, int index) {
        int vtable = table - buffer.getInt(table);
        int entry = 4 + 2 * index;
        if (entry >= buffer.getShort(vtable)) {
            return -1;
        }
        int offset = buffer.getShort(vtable + entry);
        if (offset == 0) {
            return -1;
        }
        int position = table + offset;
        return position + buffer.getInt(position);
    }

    private static int vectorTable(ByteBuffer buffer, int vector, int index) {
        int element = vector + 4 + 4 * index;
        return element + buffer.getInt(element);
    }

    public Tensor getOutputTensor(int outputIndex) {
        return outputTensors[outputIndex];
    }

    public void runForMultipleInputsOutputs(Object[] inputs, Map<Integer, Object> outputs) {
        for (Map.Entry<Integer, Object> output : outputs.entrySet()) {
            List<Float> values = new ArrayList<>();
            flatten(inputs[Math.min(output.getKey(), inputs.length - 1)], values);
            fill(output.getValue(), values, new int[]{0});
        }
    }

    /**
     * Only float arrays work; a ByteBuffer input fails the cast here, though TensorFlow Lite
     * accepts one.
     */
    private static void flatten(Object array, List<Float> values) {
        if (array instanceof float[]) {
            for (float value : (float[]) array) {
                values.add(value);
            }
        } else {
            for (Object row : (Object[]) array) {
                flatten(row, values);
            }
        }
    }

    private static void fill(Object array, List<Float> values, int[] next) {
        if (array instanceof float[]) {
            float[] row = (float[]) array;
            for (int i = 0; i < row.length; i++, next[0]++) {
                row[i] = next[0] < values.size() ? values.get(next[0]) : 0f;
            }
        } else {
            for (Object row : (Object[]) array) {
                fill(row, values, next);
            }
        }
    }

    @Override
    public void close() {
        outputTensors = null;
    }
}
