/*
 * Records labelled timestamps with native heap figures, logs them at debug level on dump, and
 * opens Android system trace sections along the way. The constructor takes the first split. Each
 * addSplit closes the current trace section and opens one named after its label. dump closes the
 * last section, logs each label with the gap since the previous split and then the total since
 * construction, and empties both lists, so a second dump finds no times and throws
 * NoSuchElementException.
 */
package com.syviza.teleport.logging;

import android.os.Debug;
import android.os.SystemClock;
import android.os.Trace;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.NoSuchElementException;

public final class TimingLogger {
    private final String name;
    private final ArrayList<String> labels;
    private final ArrayList<Long> times;

    public TimingLogger(String name) {
        this.name = name;
        labels = new ArrayList<>();
        times = new ArrayList<>();
        //System tracing
        Trace.beginSection("Logger started");
        // This first split anchors both the per-split gaps and the total time reported by dump.
        addSplit(name + " started");
    }

    public final void dump() {
        Trace.endSection();
        for (int index = 0; index < labels.size(); index++) {
            String message = labels.get(index);
            if (index > 0) {
                // Gap between consecutive splits: splits at 1000 and 1250 elapsed milliseconds log
                // "label 250ms", and the first label has no gap.
                message = message + " " + (getTimes().get(index) - getTimes().get(index - 1)) + "ms";
            }
            LogUtils.logDebugTagged(getName(), message);
        }
        if (times.isEmpty()) {
            throw new NoSuchElementException();
        }
        // The total is measured from the first split, made at construction.
        LogUtils.logDebugTagged(name,
                "Total time " + (SystemClock.elapsedRealtime() - times.get(0)) + "ms");
        labels.clear();
        times.clear();
    }

    public final String getName() {
        return name;
    }

    public final ArrayList<Long> getTimes() {
        return times;
    }

    public final void addSplit(String log) {
        Trace.endSection();
        Trace.beginSection(log);
        // 1048576 is 1024 squared, turning byte counts into mebibytes.
        double nativeHeapSize = Debug.getNativeHeapSize() / 1048576.0;
        double nativeHeapFreeSize = Debug.getNativeHeapFreeSize() / 1048576.0;
        double usedMemInMB = (double) Debug.getNativeHeapAllocatedSize() / 1048576;
        DecimalFormat df = new DecimalFormat();
        df.setMaximumFractionDigits(2);
        // Fixing both fraction bounds at 2 prints 3.5 as "3.50".
        df.setMinimumFractionDigits(2);
        labels.add(log + " \n Allocated " + df.format(usedMemInMB) + "Mb free" + df.format(nativeHeapFreeSize)
                + "Mb total " + df.format(nativeHeapSize));
        times.add(SystemClock.elapsedRealtime());
    }
}
