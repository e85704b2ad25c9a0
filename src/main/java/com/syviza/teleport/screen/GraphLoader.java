/*
 * Builds a TensorFlow graph from the serialized graph definition in the app asset graph.af,
 * reading it fully into memory before importing it. Any failure, checked or not, propagates
 * unchanged through sneakyThrow.
 */
package com.syviza.teleport.screen;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.tensorflow.Graph;

public final class GraphLoader {

    public static final Preloader Companion = new Preloader();

    public final Graph loadGraph(AssetManager assetManager, byte[] hash) {
        try (InputStream messageStream = assetManager.open("graph.af")) {
            Graph graph = new Graph();
            // Read the whole asset into memory
            ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.max(8192, messageStream.available()));
            // Copies in 8192-byte chunks until read returns -1; the buffer starts at available()
            // bytes when that is larger, sparing regrowth.
            byte[] chunk = new byte[8192];
            int read;
            while ((read = messageStream.read(chunk)) >= 0) {
                buffer.write(chunk, 0, read);
            }
            // Import needs the complete bytes, so it runs only after the stream is drained.
            graph.importGraphDef(buffer.toByteArray());
            return graph;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Rethrows any throwable without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased, so the original exception object is thrown as is.
        throw (T) thrown;
    }

    public static final class Preloader {
        private Preloader() {}

        public final void warmUp(Context context) {
        }
    }
}
