// Stand-in for the TensorFlow inference engine: a fake segmentation. From the fed
// "inputs/images" [1, H, W, 3] it makes 960x1200 outputs (input rows 40..1239): "person" is
// r, g, b, a per pixel, "hair" and "skin_and_lips" the alpha alone; alpha is 1 where the pixel's
// colour differs from the input's top-left pixel, else 0.
package org.tensorflow.contrib.android;

import org.tensorflow.Graph;

import java.util.HashMap;
import java.util.Map;

public class TensorFlowInferenceInterface {
    private static final String INPUT = "inputs/images";
    private static final int OUT_WIDTH = 960;
    private static final int OUT_HEIGHT = 1200;
    private static final int TOP = 40;

    private final Map<String, float[]> inputs = new HashMap<>();
    private final Map<String, long[]> inputDims = new HashMap<>();
    private final Map<String, float[]> outputs = new HashMap<>();
    private int runs;

    public TensorFlowInferenceInterface(Graph graph) {
        if (graph == null) {
            throw new IllegalArgumentException("graph is null");
        }
    }

    /** Keeps a copy of src and its dims under name. */
    public void feed(String name, float[] src, long... dims) {
        inputs.put(name, src.clone());
        inputDims.put(name, dims.clone());
    }

    public void run(String[] outputNames) {
        float[] in = inputs.get(INPUT);
        long[] dims = inputDims.get(INPUT);
        if (in == null) {
            throw new IllegalStateException("Nothing fed to " + INPUT);
        }
        if (dims.length != 4 || dims[0] != 1 || dims[3] != 3 || dims[1] < TOP + OUT_HEIGHT
                || dims[2] < OUT_WIDTH || (long) in.length != dims[1] * dims[2] * 3) {
            throw new IllegalArgumentException("Unexpected input shape for " + INPUT);
        }
        int width = (int) dims[2];
        float[] rgba = new float[OUT_WIDTH * OUT_HEIGHT * 4];
        float[] alpha = new float[OUT_WIDTH * OUT_HEIGHT];
        float r0 = in[0], g0 = in[1], b0 = in[2];
        for (int y = 0; y < OUT_HEIGHT; y++) {
            for (int x = 0; x < OUT_WIDTH; x++) {
                int src = ((y + TOP) * width + x) * 3;
                int dst = y * OUT_WIDTH + x;
                float r = in[src], g = in[src + 1], b = in[src + 2];
                float a = (r != r0 || g != g0 || b != b0) ? 1.0f : 0.0f;
                rgba[dst * 4] = r;
                rgba[dst * 4 + 1] = g;
                rgba[dst * 4 + 2] = b;
                rgba[dst * 4 + 3] = a;
                alpha[dst] = a;
            }
        }
        outputs.clear();
        for (String name : outputNames) {
            switch (name) {
                case "person":
                    outputs.put(name, rgba);
                    break;
                case "hair":
                case "skin_and_lips":
                    outputs.put(name, alpha.clone());
                    break;
                default:
                    throw new IllegalArgumentException("Unknown output " + name);
            }
        }
        runs++;
    }

    /** Copies min(dst.length, output length) values of the named output of the last run. */
    public void fetch(String name, float[] dst) {
        float[] out = outputs.get(name);
        if (out == null) {
            throw new IllegalArgumentException("Output " + name + " was not produced by the last run");
        }
        System.arraycopy(out, 0, dst, 0, Math.min(dst.length, out.length));
    }

    public String getStatString() {
        return "TensorFlow stand-in: " + runs + " run(s)";
    }
}
