package com.syviza.teleport;

/**
 * Bitcode of the RenderScript script "guided_filter". Real bitcode is made only by the RenderScript compiler,
 * which is not available here, so this holds the shortest form that the RenderScript stand-in accepts:
 * an empty array.
 */
final class GuidedFilterBytecode {
    static byte[] getBitCode32() {
        return new byte[0];
    }

    static byte[] getBitCode64() {
        return new byte[0];
    }
}
