// Stand-in for the AATKit ad SDK: the settings passed to AATKit.init.
package com.intentsoftware.addapptr;

import android.app.Application;

public class AATKitConfiguration {
    private final Application application;
    private AATKit.Delegate delegate;
    private int testModeAccountId;

    public AATKitConfiguration(Application application) {
        this.application = application;
    }

    public AATKit.Delegate getDelegate() {
        return delegate;
    }

    public void setDelegate(AATKit.Delegate delegate) {
        this.delegate = delegate;
    }

    public int getTestModeAccountId() {
        return testModeAccountId;
    }

    public void setTestModeAccountId(int testModeAccountId) {
        this.testModeAccountId = testModeAccountId;
    }
}
