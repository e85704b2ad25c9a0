/* Empty stand-in for the tensorflow_inference native library: SegmentationModel only calls
 * System.loadLibrary("tensorflow_inference"); the fake inference runs in Java, so nothing is
 * needed here. */
