package com.garvelin;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
