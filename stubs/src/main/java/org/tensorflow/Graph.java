// Stand-in for the TensorFlow inference engine: a graph that only keeps the imported bytes.
package org.tensorflow;

public final class Graph {
    private byte[] graphDef;

    /** Keeps a copy of the bytes; throws IllegalArgumentException when they are empty. */
    public void importGraphDef(byte[] graphDef) {
        if (graphDef.length == 0) {
            throw new IllegalArgumentException("Empty graph definition");
        }
        this.graphDef = graphDef.clone();
    }
}
