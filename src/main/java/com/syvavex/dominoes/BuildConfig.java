package com.syvavex.dominoes;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
