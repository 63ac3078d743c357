package com.selrato.gm.mobiletool;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
