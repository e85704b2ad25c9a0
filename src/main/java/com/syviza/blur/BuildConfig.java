package com.syviza.blur;

/** Build settings of this variant. */
public final class BuildConfig {
    public static final String FLAVOR = "main";
    public static final String BUILD_TYPE = "release";
}
