package com.garvelin.aacencoder;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
