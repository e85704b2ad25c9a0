// Stand-in for Firebase Performance Monitoring: a named trace; start and stop do nothing.
package com.google.firebase.perf.metrics;

public class Trace {
    private final String name;

    public Trace(String name) {
        this.name = name;
    }

    public void start() {
    }

    public void stop() {
    }

    public String getName() {
        return name;
    }
}
