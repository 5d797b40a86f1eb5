package com.garvelin.aacdecoder;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
